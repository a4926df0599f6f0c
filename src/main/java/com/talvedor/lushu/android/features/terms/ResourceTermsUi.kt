/*
 * Builds the Jetpack Compose pieces used around a purchase: a list of legal-document links, a
 * digital-content purchase notice, a consent checkbox row and a confirmation dialog.
 * ResourceLegalLinks turns each document into a button that either passes its URL to a caller
 * callback or launches an external viewer. DigitalPurchaseDisclosure and PurchaseTermsDialog both
 * stack a notice, a set of links and a consent row. Nothing here keeps state: checked flags come
 * in from callers, and changes go back out through onCheckedChange. In the dialog, the continue
 * button works only while state.accepted is true.
 */
package com.talvedor.lushu.android.features.terms

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

/**
 * Draws one full-width text button per document, in list order, and an empty list draws an empty
 * column; the content colour comes from LocalContentColor so the buttons match the surrounding
 * text instead of the default button colour.
 */
@Composable
fun ResourceLegalLinks(
    documents: List<LegalDocument> = resourceLegalDocuments,
    onOpenDocument: ((String) -> Unit)? = null
) {
    // Read here during composition because the click lambda runs later, outside composition, where
    // a CompositionLocal cannot be read.
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // Each button's test tag is legal_ plus the text after the last slash of the URL, so a URL
        // ending in /refund.html is tagged legal_refund.html.
        documents.forEach { document ->
            TextButton(
                onClick = {
                    val callback = onOpenDocument
                    if (callback != null) {
                        // A supplied callback takes precedence, so no intent is fired and the
                        // caller decides how the URL is opened.
                        callback(document.url)
                    } else {
                        // Without a handler, open the document in an external browser.
                        try {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(document.url))
                            )
                        } catch (_: ActivityNotFoundException) {
                            // startActivity throws ActivityNotFoundException when no app can view
                            // the URL; it is caught here and an error message asking the user to
                            // install a browser is shown instead.
                            OperationFeedbackCenter.show("暂时无法打开协议，请安装浏览器后重试", OperationFeedbackType.Error)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("legal_${document.url.substringAfterLast('/')}"),
                colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current)
            ) {
                Text(document.title, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Stateless: the box only changes when the caller stores the value from onCheckedChange and passes
 * it back as checked.
 */
@Composable
fun DigitalPurchaseDisclosure(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "购买须知：本商品为数字内容，开通后即可查看，不适用七日无理由退货。付费内容仅支持在平头路书 App 及小程序内查看，" +
                "App 支持离线下载（仅限 App 内无网查看），不提供文件导出、打印或纸质资料。一个账号同一时间仅可在一台设备" +
                "登录 App。7日内且未使用的可申请退款，扣除10%手续费；已查看、已离线下载或已加入会员群即视为已使用，不予退款。" +
                "华住会等合作权益为赠送权益，以合作期为准。",
            modifier = Modifier.testTag("digital_purchase_notice"),
            style = MaterialTheme.typography.bodyLarge
        )
        // Keeps only the documents whose title exactly matches one of the three listed titles, in
        // their order in resourceLegalDocuments. No onOpenDocument is passed, so these links
        // always open externally.
        ResourceLegalLinks(
            documents = resourceLegalDocuments.filter {
                it.title in setOf(
                    "用户服务协议",
                    "内容使用与授权规则",
                    "付费产品退订规则"
                )
            }
        )
        // The whole row is toggleable, so tapping the text also flips consent. The Checkbox gets a
        // null handler so it takes no separate clicks, and accessibility services announce the row
        // as a single checkbox.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(checked, role = Role.Checkbox, onValueChange = onCheckedChange)
                .testTag("digital_purchase_consent"),
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(checked = checked, onCheckedChange = null)
            Text(
                "我已阅读并同意《用户服务协议》《隐私政策》（V2026.11）",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge
            )
        }
        Text(
            "当前页面仅供协议功能预览，暂不支持购买。",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Uses the same whole-row toggle pattern as the disclosure, with a 48dp minimum height as a touch
 * target. The enabled flag disables both the row toggle and the box, and tag lets tests address
 * each use separately.
 */
@Composable
fun VersionedTermsCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    tag: String,
    enabled: Boolean = true
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(
            "我已阅读并同意《用户服务协议》《隐私政策》（V2026.11）",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
fun PurchaseTermsDialog(
    state: PurchaseConsentState,
    onCheckedChange: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onOpenDocument: (String) -> Unit
) {
    // A back press, an outside tap and the cancel button all call onDismiss. The confirm button is
    // disabled until state.accepted, so onConfirm cannot run before consent is given.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = state.accepted,
                modifier = Modifier.testTag("purchase_terms_confirm")
            ) { Text("继续") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("购买协议确认") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The notice appears only for digital content, while the links and checkbox are
                // always shown; the column scrolls so the longer content still fits inside the
                // dialog.
                if (state.digitalContent) {
                    Text(
                        "购买须知：本商品为数字内容，开通后即可查看，不适用七日无理由退货。付费内容仅支持在平头路书 App 及小程序内查看，" +
                            "App 支持离线下载（仅限 App 内无网查看），不提供文件导出、打印或纸质资料。一个账号同一时间仅可在一台设备" +
                            "登录 App。7日内且未使用的可申请退款，扣除10%手续费；已查看、已离线下载或已加入会员群即视为已使用，不予退款。" +
                            "华住会等合作权益为赠送权益，以合作期为准。",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Passes onOpenDocument through, so tapping a link here never starts an external
                // activity and the caller opens the URL.
                ResourceLegalLinks(documents = primaryLegalDocuments, onOpenDocument = onOpenDocument)
                VersionedTermsCheckbox(
                    checked = state.accepted,
                    onCheckedChange = onCheckedChange,
                    tag = "purchase_terms_consent"
                )
            }
        }
    )
}
