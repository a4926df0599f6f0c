/*
 * Gives each payment feedback state the tone the UI shows for it.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.ui.components.OperationFeedbackType

sealed interface WeChatPayFeedback {
    val tone: OperationFeedbackType

    data object Pending : WeChatPayFeedback {
        override val tone: OperationFeedbackType = OperationFeedbackType.Pending
    }

    data class Settled(val paid: Boolean) : WeChatPayFeedback {
        /**
         * Computed from paid on each read, so a settled unpaid result shows the error tone rather
         * than success.
         */
        override val tone: OperationFeedbackType
            get() = if (paid) OperationFeedbackType.Success else OperationFeedbackType.Error
    }
}
