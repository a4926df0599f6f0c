/*
 * Drives ContentAssetExportController through a fake port. The port serves a save policy with a
 * chosen config contract, a fixed source and a temporary three-byte PDF, and its save records the
 * destination. The controller is called in the order bind, refresh, prepare, finish, and its state
 * flow is read after each step.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.features.routedetail.access.MapAssetDelivery
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentAssetExportControllerTest {
    /**
     * contract is written into the policy JSON on every read, so one class serves both the
     * verified case and the unverified one.
     */
    private class FakePort(var contract: Int) : ContentAssetExportPort {
        val saved = mutableListOf<String>()
        override suspend fun readPolicy() = BackendResponse(
            code = 0,
            data = Json.parseToJsonElement("""{"configContract":$contract,"savePolicyAvailable":true,"pdfSaveEnabled":true,"routeMapOriginalSaveEnabled":false}"""),
        )
        override fun readAccountToken() = "token"
        override suspend fun readSource(guideId: Int, kind: ContentAssetExportKind, token: String, delivery: MapAssetDelivery) =
            ContentAssetSource(guideId, kind, watermarkText = "lushu")
        /**
         * Each download call creates a new temporary file and reports 3 bytes and two pages.
         */
        override suspend fun download(source: ContentAssetSource, token: String, current: () -> Boolean) =
            ContentAssetFile(source, File.createTempFile("guide", ".pdf"), "application/pdf", "pdf", 3, "abc", pages = 2)
        /**
         * Every save adds its destination, so the list shows how many saves reached the port.
         */
        override suspend fun save(file: ContentAssetFile, destination: String, current: () -> Boolean) =
            ContentAssetSaveReceipt(file.bytes, file.sha256, null, null, file.pages).also { saved += destination }
        override suspend fun removeDestination(destination: String) {}
    }

    @Test
    fun nothingIsSavedWithoutAVerifiedPolicy() = runBlocking {
        val port = FakePort(contract = 1)
        val controller = ContentAssetExportController(port)
        controller.bind(7, ContentAssetExportKind.PDF, eligible = true)
        controller.refresh()
        // With contract 1 the policy is not allowed. prepare then makes no document, sets the
        // retry message and saves nothing.
        assertFalse(controller.state.value.allowed)
        controller.prepare()
        assertNull(controller.state.value.document)
        assertEquals("暂时无法确认保存设置，请重试", controller.state.value.message)
        assertTrue(port.saved.isEmpty())
    }

    @Test
    fun aVerifiedPdfIsPreparedThenSavedOnce() = runBlocking {
        val port = FakePort(contract = 2)
        val controller = ContentAssetExportController(port)
        controller.bind(7, ContentAssetExportKind.PDF, eligible = true)
        controller.refresh()
        assertTrue(controller.state.value.allowed && controller.state.value.policyKnown)
        controller.prepare()
        val document = requireNotNull(controller.state.value.document)
        // The name joins route number 7 with the full-guide label and the pdf extension.
        assertEquals("线路7-全程攻略.pdf", document.name)
        // A second finish for the same document is ignored, so only the first destination is
        // saved.
        controller.finish(document.id, "content://picked")
        controller.finish(document.id, "content://again")
        assertEquals(listOf("content://picked"), port.saved)
        // The message reports the two pages taken from the save receipt.
        assertEquals("已保存 PDF · 共 2 页", controller.state.value.message)
    }
}
