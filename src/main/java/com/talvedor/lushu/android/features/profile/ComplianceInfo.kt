package com.talvedor.lushu.android.features.profile

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

/**
 * Company, copyright and ICP filing details shown in the profile
 * compliance footer.
 */
object ComplianceInfo {
    /** Developer company line. */
    const val COMPANY_LINE = "开发公司：示例集团"

    /** Copyright notice. */
    const val COPYRIGHT_LINE = "Copyright © 2026 示例集团"

    /** ICP filing number for the service. */
    const val ICP_NUMBER = "苏ICP备2022023908号-5A"

    /** The Ministry of Industry and Information Technology filing query URL. */
    const val ICP_QUERY_URL = "https://beian.miit.gov.cn/"

    /** Message shown when the ICP query URL cannot be opened. */
    const val ICP_OPEN_FAILED = "未找到可打开网页的浏览器"

    /**
     * Opens the Ministry of Industry and Information Technology filing
     * query page in a browser.
     *
     * On failure the error is routed to
     * [OperationFeedbackCenter] so it appears in the standard feedback
     * chain rather than crashing.
     */
    fun openIcpQuery(context: Context) {
        // runCatching traps any throwable, including ActivityNotFoundException when no app handles
        // the URL. Every failure therefore shows the same no-browser message.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, such as an
            // application context.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(ICP_QUERY_URL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure {
            OperationFeedbackCenter.show(
                ICP_OPEN_FAILED,
                OperationFeedbackType.Error,
            )
        }
    }
}
