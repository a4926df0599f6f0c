/*
 * Closed set of payment UI events, so a when over WeChatPayUiEvent can be exhaustive without an
 * else branch.
 */
package com.talvedor.lushu.android.features.payment

sealed interface WeChatPayUiEvent {
    /**
     * isError defaults to false, so a plain notice needs only its text.
     */
    data class Message(val text: String, val isError: Boolean = false) : WeChatPayUiEvent
    data class Launch(val params: WeChatPayLaunchParams) : WeChatPayUiEvent
    data class Verified(val result: WeChatPayVerification) : WeChatPayUiEvent
    data class ConfirmReservation(val confirmation: ReservationPaymentConfirmation) : WeChatPayUiEvent
    data object ConfirmCommerce : WeChatPayUiEvent
}
