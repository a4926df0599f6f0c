/*
 * Tests the offline package downloader, read policy, page state and management view model under
 * Robolectric, so real file paths and preferences exist. One manifest for route 7, holding a
 * single three-byte track file, is shared by all the tests. Downloads run through downloadOnIo
 * with an injected fetch lambda, so each test picks the body or throws an HTTP error and checks
 * the resulting outcome. The update test saves a package through OfflineDownloadedPackageStore and
 * reads the view model's state flow after each check.
 */
package com.talvedor.lushu.android.features.offline

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO
import com.talvedor.lushu.android.core.network.AppDownloadPackageManifestDTO
import com.talvedor.lushu.android.core.network.DownloadPackageFileCategory
import com.talvedor.lushu.android.core.network.NativeReadFailure
import com.talvedor.lushu.android.core.network.NativeReadResult
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class OfflinePackageRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The declared size is 3, so the three-byte body used below passes the size check. The test
     * expects it to fail the checksum against this digest.
     */
    private val routeFile = AppDownloadPackageFileDTO(
        DownloadPackageFileCategory.TRACK, null, "/app/routes/7/download-package/files/route.json", 3, "0".repeat(64),
    )
    /**
     * The update test copies this manifest with version v2 to act as a newer release than the
     * stored v1.
     */
    private val manifest = AppDownloadPackageManifestDTO(7, "v1", "g", "v1", "SHA-256", 1, 3, listOf(routeFile))

    /**
     * Every argument except fetch is fixed, and all the predicates return true, so only the fetch
     * lambda varies between calls.
     */
    private fun download(fetch: suspend (String) -> ResponseBody) = runBlocking {
        OfflinePackageDownloader.downloadOnIo(
            context, 7, "线路", 9, manifest, listOf(routeFile), "acct", { true }, 0L, { _, _ -> }, fetch,
            { _, _ -> true }, { _, _ -> true },
        )
    }

    /**
     * Always returns HTTP 403. The envelope code in the JSON body is the only thing that differs
     * between calls, so the outcome mapping must read that body code.
     */
    private fun envelope(code: Int): Nothing = throw HttpException(
        Response.error<Any>(403, """{"code":$code,"msg":"x"}""".toResponseBody("application/json".toMediaType())),
    )

    @Test
    fun fileFailuresMapToOutcomesAndLeaveNoTempBytes() {
        // The counter shows that a checksum mismatch is fetched exactly OFFLINE_FILE_MAX_ATTEMPTS
        // times before it surfaces as the checksum failure message.
        var calls = 0
        val badChecksum = download { calls++; "abc".toResponseBody(null) }
        assertEquals(OfflinePackageDownloadResult.Failure(OFFLINE_MSG_CHECKSUM_FAILURE), badChecksum)
        assertEquals(OFFLINE_FILE_MAX_ATTEMPTS, calls)
        // Envelope code 10033 maps to NoEntitlement. The version-changed constant maps to
        // ManifestVersionChanged, and 23301 maps to the bad-request message.
        assertEquals(OfflinePackageDownloadResult.NoEntitlement, download { envelope(10033) })
        assertEquals(OfflinePackageDownloadResult.ManifestVersionChanged, download { envelope(OFFLINE_MANIFEST_VERSION_CHANGED_CODE) })
        assertEquals(OfflinePackageDownloadResult.Failure(OFFLINE_MSG_BAD_REQUEST), download { envelope(23301) })
        // After all these failed downloads the temp root is empty, so partial bytes are removed on
        // failure.
        assertTrue(offlineTempRoot(context).listFiles().orEmpty().isEmpty())
    }

    @Test
    fun readPolicyGatesAccountAndExpiry() {
        val access = OfflineAccessSnapshot(entitled = true, accessState = "ROUTE", endAt = "2025-01-01 00:00:00", free = false)
        val pkg = OfflineDownloadedPackage(1, "t", "v", downloadedAtEpochMillis = 0, formatVersion = 2, accountKey = "a", access = access)
        // parseEndAt turns the endAt string into a value on the same scale as the now argument of
        // evaluate.
        val deadline = OfflineReadPolicy.parseEndAt("2025-01-01 00:00:00")!!
        // The deadline itself is still Allowed, and one unit later is EXPIRED, so expiry starts
        // strictly after endAt.
        assertEquals(OfflineReadDecision.Allowed, OfflineReadPolicy.evaluate(pkg, true, "a", deadline))
        assertEquals(OfflineReadDecision.Denied(OfflineDenyReason.EXPIRED), OfflineReadPolicy.evaluate(pkg, true, "a", deadline + 1))
        // With now at 0, expiry cannot apply, so the denial comes from the differing account key
        // b.
        assertEquals(OfflineReadDecision.Denied(OfflineDenyReason.ACCOUNT_MISMATCH), OfflineReadPolicy.evaluate(pkg, true, "b", 0))
        // Format version 1 is refused as legacy even with the matching account, while the
        // package's own version 2 passes.
        assertEquals(OfflineReadDecision.Denied(OfflineDenyReason.LEGACY_FORMAT), OfflineReadPolicy.evaluate(pkg.copy(formatVersion = 1), true, "a", 0))
        // The expiry text keeps only the date part of endAt.
        assertEquals("2025-01-01", offlineExpiryDateText(access.endAt))
    }

    @Test
    fun manifestReplyDrivesThePageState() {
        val page = OfflineDownloadPageState("线路", true, emptyList(), wifiConnected = true, deviceFreeBytes = 0, isLoadingManifest = true)
        // A track file and a tile file in the same manifest collapse into one ROUTE_TILES item.
        val loaded = page.afterManifestResponse(manifest.copy(files = listOf(routeFile, routeFile.copy(category = DownloadPackageFileCategory.TILE, path = "/t.png"))), null, false)
        assertEquals(listOf(OfflinePackageItemKind.ROUTE_TILES), loaded.items.map { it.kind })
        // With the last flag set, the issue is LOGIN_EXPIRED even though a valid manifest was
        // supplied.
        assertEquals(OfflineManifestIssue.LOGIN_EXPIRED, page.afterManifestResponse(manifest, null, true).manifestIssue)
        // A NoEntitlement outcome becomes a manifest-level issue and empties the item list. A
        // Failure only puts its message into downloadIssue.
        val locked = loaded.afterDownloadOutcome(OfflinePackageDownloadResult.NoEntitlement)
        assertEquals(OfflineManifestIssue.NO_ENTITLEMENT, locked.manifestIssue)
        assertTrue(locked.items.isEmpty())
        assertEquals("x", loaded.afterDownloadOutcome(OfflinePackageDownloadResult.Failure("x")).downloadIssue)
    }

    @Test
    fun updateCheckOutcomes() = runBlocking {
        // The package is saved under the account key that bindFromProfile returns, so the first
        // checks pass the account test.
        val account = OfflineAccountBinding.bindFromProfile(context, "13800000000") { true }!!
        OfflineDownloadedPackageStore.save(context, OfflineDownloadedPackage(7, "t", "v1", downloadedAtEpochMillis = 0, formatVersion = 2, accountKey = account))
        val vm = OfflineManagementViewModel(context as Application)
        // Runs one update check with an injected manifest reader and token supplier, then reads
        // the versionCheck of the single stored route. The defaults give a v2 manifest and the
        // token APP_t.
        suspend fun checked(token: String = "APP_t", reply: NativeReadResult<AppDownloadPackageManifestDTO> = NativeReadResult.Success(manifest.copy(version = "v2"))) =
            vm.checkForUpdateAndAwait(7, { _, _ -> reply }, { token }).let { vm.state.value.routes.single().versionCheck }
        // A v2 reply against the stored v1 reports UPDATE_AVAILABLE.
        assertEquals(OfflineVersionCheck.UPDATE_AVAILABLE, checked())
        // A reply for route 8 does not match stored route 7 and reports UNAVAILABLE.
        assertEquals(OfflineVersionCheck.UNAVAILABLE, checked(reply = NativeReadResult.Success(manifest.copy(routeId = 8))))
        // Failure code 10033 maps to NO_ENTITLEMENT, as it does in the downloader.
        assertEquals(OfflineVersionCheck.NO_ENTITLEMENT, checked(reply = NativeReadResult.Failure(NativeReadFailure(10033, "", null, null))))
        // The bare token t gives LOGIN_EXPIRED, where APP_t passed.
        assertEquals(OfflineVersionCheck.LOGIN_EXPIRED, checked(token = "t"))
        // Rebinding the stored package to another account key makes the same v2 reply report
        // ACCOUNT_MISMATCH.
        OfflineDownloadedPackageStore.save(context, OfflineDownloadedPackageStore.list(context).single().copy(accountKey = "other"))
        assertEquals(OfflineVersionCheck.ACCOUNT_MISMATCH, checked())
    }
}
