package com.talvedor.lushu.android.features.privacy

/**
 * In-app copy for the consent-withdrawal flow.
 *
 * The confirm body warns that withdrawal signs the current account out and
 * closes the app, and the failure copy distinguishes a failed sign-out from a
 * failed local consent write.
 */
object PrivacyWithdrawCopy {
    /** Settings list-row title. */
    const val ROW_TITLE = "撤回隐私政策同意"

    /** Confirmation-dialog title. */
    const val CONFIRM_TITLE = "撤回隐私政策同意"

    /** Confirmation-dialog body. */
    const val CONFIRM_BODY =
        "撤回后我们将停止收集、使用您的个人信息，当前账号会退出登录，应用将关闭。" +
            "再次打开时需重新阅读并同意《隐私政策》才能继续使用。"

    /** Confirmation-dialog confirm action. */
    const val CONFIRM_ACTION = "确认撤回"

    /** Clearing the local consent state failed. */
    const val STORE_FAILED = "撤回失败，请重试"

    /** Sign-out failed before anything was cleared. */
    const val SIGN_OUT_FAILED = "退出登录失败，未能撤回，请重试"
}
