/*
 * A user-facing error that asks the user to log in again and check their orders.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.core.network.UserFacingMessageException

class PaymentAccountChanged : UserFacingMessageException("账号有变化，请重新登录后到「我的订单」查看订单状态")
