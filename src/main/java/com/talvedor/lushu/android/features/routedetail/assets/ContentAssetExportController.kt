/*
 * Exports a route asset (the PDF or the original map) in two phases: prepare checks the save
 * policy and downloads the source into a temporary file, the UI opens a picker, and finish checks
 * the policy and source again before saving to the chosen destination. Every suspend method
 * captures the current Scope and an operation number, and each await is followed by a check
 * against both. After bind, close, an account change or a newer operation, that check fails, so
 * stale results are dropped or raised as CancellationException. The expected order is bind,
 * optionally refresh, then prepare, pickerLaunched and finish; close discards everything.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.features.routedetail.access.ContentAssetSecurityConfig
import com.talvedor.lushu.android.features.routedetail.access.MapAssetDelivery
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ContentAssetExportController(
    private val port: ContentAssetExportPort,
) {
    /**
     * current() compares scopes by reference, so a new Scope with equal values still makes work
     * that captured the old one stale.
     */
    private class Scope(
        val id: Int,
        val kind: ContentAssetExportKind,
        val token: String,
        val eligible: Boolean,
    )

    /**
     * Null means unbound, and every suspend method returns early in that case.
     */
    @Volatile private var scope: Scope? = null
    /**
     * Generation counter for policy reads: a read whose number no longer matches when it completes
     * is discarded.
     */
    private var policyRead = 0L
    /**
     * Advanced by each prepare and finish and by close, so the continue callbacks given to
     * download and save turn false for superseded work.
     */
    @Volatile private var operation = 0L
    /**
     * Temporary downloaded file held between prepare and finish, and deleted by finish or close.
     */
    private var prepared: ContentAssetFile? = null
    /**
     * Insertion-ordered, so first() is the oldest picker result already handled.
     */
    private val consumedPickerIds = LinkedHashSet<String>()
    private val mutable = MutableStateFlow(ContentAssetExportState())
    val state: StateFlow<ContentAssetExportState> = mutable

    fun bind(guideId: Int, kind: ContentAssetExportKind, eligible: Boolean) {
        // A missing token becomes an empty string. A blank token forces eligibility off; for
        // example, eligible=true with token "" gives Scope.eligible=false.
        val token = port.readAccountToken().orEmpty()
        val existing = scope
        // Binding again with identical values keeps in-flight work and the prepared file.
        if (existing != null &&
            existing.id == guideId &&
            existing.kind == kind &&
            existing.token == token &&
            existing.eligible == eligible
        ) return
        // Closing first deletes the old prepared file and advances both counters before the new
        // scope is set.
        close()
        scope = Scope(guideId, kind, token, eligible && token.isNotBlank())
    }

    fun invalidatePolicy() {
        // A refresh that is running then fails its read check and returns without writing state.
        policyRead += 1
        mutable.value = mutable.value.copy(checking = false, allowed = false, policyKnown = false)
    }

    suspend fun refresh() {
        val captured = scope ?: return
        if (!current(captured) || !captured.eligible) return
        // Claims a new generation, so a later refresh or invalidatePolicy supersedes this one.
        val read = ++policyRead
        mutable.value = mutable.value.copy(checking = true, allowed = false, policyKnown = false)
        try {
            val config = RouteAssetMapper.securityResponse(port.readPolicy())
            if (!current(captured) || read != policyRead) return
            val allowed = config.allows(captured.kind)
            // The returned source is ignored; if this read throws, the catch marks the policy
            // unknown.
            if (allowed) port.readSource(captured.id, captured.kind, captured.token, config.mapAssetDelivery)
            if (!current(captured) || read != policyRead) return
            mutable.value = mutable.value.copy(
                checking = false,
                allowed = allowed,
                policyKnown = config.verifiedSavePolicy &&
                    (captured.kind != ContentAssetExportKind.ORIGINAL_MAP || config.mapAssetDelivery != MapAssetDelivery.UNKNOWN),
                message = if (mutable.value.busy || mutable.value.receipt != null) mutable.value.message else null,
            )
        } catch (error: Exception) {
            // Cancellation is rethrown so coroutine cancellation propagates and no state is
            // written.
            if (error is CancellationException) throw error
            if (!current(captured) || read != policyRead) return
            mutable.value = mutable.value.copy(
                checking = false,
                allowed = false,
                policyKnown = false,
                message = if (mutable.value.busy || mutable.value.receipt != null) mutable.value.message else null,
            )
        }
    }

    suspend fun prepare() {
        val captured = scope ?: return
        // At most one prepared file exists, so calling again while busy or already prepared does
        // nothing.
        if (!current(captured) || !captured.eligible || mutable.value.busy || prepared != null) return
        val op = ++operation
        mutable.value = mutable.value.copy(busy = true, message = "正在准备原文件…", receipt = null)
        var downloaded: ContentAssetFile? = null
        try {
            // The policy is read before and after the source, so a change between the two reads is
            // caught.
            val policy = requirePolicy(captured, op)
            val source = port.readSource(captured.id, captured.kind, captured.token, policy.mapAssetDelivery)
            requireCurrent(captured, op)
            val verifiedPolicy = requirePolicy(captured, op)
            var exportSource = source
            // A legacy map source may only be upgraded to authenticated delivery.
            if (captured.kind == ContentAssetExportKind.ORIGINAL_MAP && source.delivery != verifiedPolicy.mapAssetDelivery) {
                // Only LEGACY to AUTHENTICATED is accepted; any other mismatch, such as an
                // AUTHENTICATED source under a LEGACY policy, fails.
                if (source.delivery != MapAssetDelivery.LEGACY ||
                    verifiedPolicy.mapAssetDelivery != MapAssetDelivery.AUTHENTICATED
                ) throw ContentAssetExportFailure("文件服务已更新，请重新保存")
                exportSource = port.readSource(
                    captured.id,
                    captured.kind,
                    captured.token,
                    MapAssetDelivery.AUTHENTICATED,
                )
                if (requirePolicy(captured, op).mapAssetDelivery != MapAssetDelivery.AUTHENTICATED) {
                    throw ContentAssetExportFailure("文件服务暂不可用，请稍后重试")
                }
            }
            downloaded = try {
                // The lambda tells download whether to continue; it turns false after close, a
                // rebind, an account change or a newer operation.
                port.download(exportSource, captured.token) { current(captured) && operation == op }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Retry a failed legacy map download through authenticated delivery.
                if (
                    captured.kind != ContentAssetExportKind.ORIGINAL_MAP ||
                    exportSource.delivery != MapAssetDelivery.LEGACY ||
                    requirePolicy(captured, op).mapAssetDelivery != MapAssetDelivery.AUTHENTICATED
                ) throw error
                exportSource = port.readSource(
                    captured.id,
                    captured.kind,
                    captured.token,
                    MapAssetDelivery.AUTHENTICATED,
                )
                if (requirePolicy(captured, op).mapAssetDelivery != MapAssetDelivery.AUTHENTICATED) {
                    throw ContentAssetExportFailure("文件服务暂不可用，请稍后重试")
                }
                port.download(exportSource, captured.token) { current(captured) && operation == op }
            }
            requireCurrent(captured, op)
            // Stored only after the final currency check; otherwise the catch deletes the download
            // instead.
            prepared = downloaded
            // A random id ties this document to one picker round trip. The name is built from the
            // route id, the kind and the downloaded extension.
            val document = ContentAssetDocument(
                id = UUID.randomUUID().toString(),
                name = "线路${captured.id}-${if (captured.kind == ContentAssetExportKind.PDF) "全程攻略" else "原图"}.${downloaded.extension}",
                mime = downloaded.mime,
            )
            mutable.value = mutable.value.copy(busy = false, document = document, message = null)
        } catch (error: Exception) {
            // Non-null only if a download finished, so a later failure never leaves the temporary
            // file behind.
            downloaded?.file?.delete()
            if (error is CancellationException) throw error
            // Only the operation that is still current reports its failure.
            if (current(captured) && operation == op) {
                mutable.value = mutable.value.copy(
                    checking = false,
                    allowed = false,
                    policyKnown = false,
                    busy = false,
                    message = failureMessage(error),
                )
            }
        }
    }

    fun pickerLaunched(id: String) {
        val document = mutable.value.document
        // Clears launchPicker so the UI opens the picker once per document.
        if (document != null && document.id == id) mutable.value = mutable.value.copy(document = document.copy(launchPicker = false))
    }

    suspend fun finish(id: String?, destination: String?) {
        // A repeated delivery of the same picker result returns at once.
        if (id?.let { it in consumedPickerIds } == true) return
        if (id != null) {
            consumedPickerIds += id
            // The history is capped at 64 by dropping the oldest entry.
            if (consumedPickerIds.size > 64) consumedPickerIds.remove(consumedPickerIds.first())
        }
        val captured = scope
        val completedFile = prepared
        if (id == null || id != mutable.value.document?.id || completedFile == null || captured == null || !current(captured)) {
            // Stale picker result: discard whatever the picker created.
            destination?.let { port.removeDestination(it) }
            return
        }
        if (mutable.value.busy) return
        // A null destination means the picker was cancelled, so the prepared file is discarded.
        if (destination == null) {
            completedFile.file.delete()
            prepared = null
            mutable.value = mutable.value.copy(document = null, message = "已取消保存")
            return
        }
        // Starting a new operation makes the prepare callbacks stale.
        val op = ++operation
        mutable.value = mutable.value.copy(busy = true, document = null, message = "正在保存文件…")
        try {
            try {
                val verifiedPolicy = requirePolicy(captured, op)
                // The delivery mode must still match the one the file was downloaded with.
                if (captured.kind == ContentAssetExportKind.ORIGINAL_MAP &&
                    verifiedPolicy.mapAssetDelivery != completedFile.source.delivery
                ) throw ContentAssetExportFailure("文件服务已更新，请重新保存")
                val latest = port.readSource(captured.id, captured.kind, captured.token, verifiedPolicy.mapAssetDelivery)
                requireCurrent(captured, op)
                // Relies on the source's equality: any change since download aborts the save.
                if (latest != completedFile.source) throw ContentAssetExportFailure("原文件已更新，请重新保存")
                if (captured.kind == ContentAssetExportKind.ORIGINAL_MAP &&
                    requirePolicy(captured, op).mapAssetDelivery != completedFile.source.delivery
                ) throw ContentAssetExportFailure("文件服务已更新，请重新保存")
                val receipt = port.save(completedFile, destination) { current(captured) && operation == op }
                requireCurrent(captured, op)
                mutable.value = mutable.value.copy(busy = false, message = receipt.message, receipt = receipt)
            } catch (error: Exception) {
                // On any failure, including cancellation, the destination the picker created is
                // removed.
                port.removeDestination(destination)
                if (error is CancellationException) throw error
                if (current(captured) && operation == op) {
                    mutable.value = mutable.value.copy(
                        checking = false,
                        allowed = false,
                        policyKnown = false,
                        busy = false,
                        message = failureMessage(error),
                    )
                }
            }
        } finally {
            // The temporary file is deleted whether the save succeeds or fails. prepared is
            // cleared only if it still refers to this file.
            completedFile.file.delete()
            if (prepared === completedFile) prepared = null
        }
    }

    private suspend fun requirePolicy(captured: Scope, op: Long): ContentAssetSecurityConfig {
        // Advancing policyRead supersedes any running refresh, and this read itself fails if
        // another read or invalidatePolicy intervenes.
        val read = ++policyRead
        mutable.value = mutable.value.copy(checking = true, allowed = false, policyKnown = false)
        val config = RouteAssetMapper.securityResponse(port.readPolicy())
        requireCurrent(captured, op)
        if (read != policyRead) throw ContentAssetExportFailure("保存设置正在更新，请重试")
        // State is published before the checks below throw, so the UI shows the policy even when
        // it rejects the export.
        mutable.value = mutable.value.copy(
            checking = false,
            allowed = config.allows(captured.kind),
            policyKnown = config.verifiedSavePolicy,
        )
        // Checks run in order: verification, then map delivery, then permission for the kind; the
        // first to fail picks the message.
        if (!config.verifiedSavePolicy) throw ContentAssetExportFailure("暂时无法确认保存设置，请重试")
        if (captured.kind == ContentAssetExportKind.ORIGINAL_MAP &&
            config.mapAssetDelivery == MapAssetDelivery.UNKNOWN
        ) throw ContentAssetExportFailure("文件服务暂不可用，请稍后重试")
        if (!config.allows(captured.kind)) throw ContentAssetExportFailure("暂时无法保存，请稍后再试")
        return config
    }

    fun close() {
        scope = null
        // Advancing both counters makes every outstanding check fail. consumedPickerIds is kept,
        // so late duplicate results are still ignored.
        operation++
        policyRead++
        prepared?.file?.delete()
        prepared = null
        mutable.value = ContentAssetExportState()
    }

    private fun current(captured: Scope): Boolean =
        scope === captured && port.readAccountToken().orEmpty() == captured.token

    private fun requireCurrent(captured: Scope, op: Long) {
        // Throwing CancellationException makes the callers' catch blocks rethrow it without
        // writing state.
        if (!current(captured) || operation != op) throw CancellationException("Asset scope changed")
    }

    private fun failureMessage(error: Exception): String =
        (error as? ContentAssetExportFailure)?.userMessage ?: "暂时无法保存，请检查网络或保存位置后重试"

}
