/*
 * Checks three profile-tab flows of MainActivity: a member's hotel booking, the return from the
 * comments page, and confirming a web login by scanning its QR code. Each test starts signed out
 * and signs in through signedIn, and writes backend State directly under its lock where a test
 * needs data. find walks the view tree for platform views, a WebView and a BarcodeView, that the
 * Compose matchers cannot see. page makes the web page's own HTTP calls against
 * AppConfig.API_BASE_URL. The QR test hands a decoded result to the scanner's private callback, so
 * no camera frames are needed.
 */
package com.talvedor.lushu.android

import android.Manifest
import android.app.Application
import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.backend.BackendServer
import com.talvedor.lushu.backend.Comment
import com.talvedor.lushu.backend.Images
import com.talvedor.lushu.backend.State
import com.talvedor.lushu.backend.User
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** 我的 and home entries through MainActivity: the member's hotel booking, 我的留言, and the web login. */
class ProfileHotelCommentsWebLoginTest : AppScreens() {
    /**
     * Off, so signedIn can launch through start() after a test has seeded State.
     */
    override val launchAtStart = false

    /**
     * True when no node contains the text anywhere in its label.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    /**
     * Depth-first: the view itself is checked first, then each child in order, and the first match
     * is returned.
     */
    private fun <V : View> find(type: Class<V>, view: View): V? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(type, view.getChildAt(it)) }
        else -> null
    }

    /** Starts signed out and signs in from 我的 with the code the stand-in sent. */
    private fun signedIn(phone: String) {
        start()
        signIn(phone)
    }

    @Test fun aMembersHotelEntryReachesAvailabilityAndOpensTheBookingPageWithItsAddress() {
        val phone = "13800138210"
        // The user is created in State with a fresh id, and given membership, before the app signs
        // in as that user.
        synchronized(State) { State.users[phone] = User(State.id(), phone) }
        BackendServer.grantMembership(phone)
        signedIn(phone)
        // 华住会 shows on 我的 only once the availability came back from the stand-in.
        waitFor("华住会")
        compose.onNodeWithText("华住会").performScrollTo().performClick()
        waitFor("确定共享")
        compose.onNodeWithText("确定共享").performClick()
        waitFor("填写真实姓名")
        compose.onNode(hasSetTextAction()).performTextInput("张三")
        compose.onNodeWithText("提交").performClick()
        waitFor("页面由华住提供")
        // Moves the Compose clock on by 3 s and then checks that the notice is still shown.
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        assertFalse(gone("页面由华住提供"))
        // Reads the URL last loaded into the WebView found in the window; this is null when there
        // is no WebView.
        val url = activity { a -> find(WebView::class.java, a.window.decorView)?.let { shadowOf(it).lastLoadedUrl } }
        // Comparing with true makes a null URL fail as well as a wrong prefix.
        assertEquals(true, url?.startsWith("https://htravelserver.huazhu.com/authentication/basicLogin?cardId=LS2026&"))
    }

    @Test fun backFromMyCommentsReturnsToTheProfileAndTheCommentsImageShows() {
        val phone = "13800138211"
        signedIn(phone)
        synchronized(State) {
            // Seeds a PENDING_REVIEW comment by this user on the first POI, with one uploaded 8 by
            // 8 PNG as its image.
            val image = State.upload("comments", Images.png("comment", 8, 8))
            State.comments += Comment(State.id(), State.pois.keys.first(), State.users.getValue(phone).id, "路书用户0211", "路过很美", listOf(image), "PENDING_REVIEW", "2026-01-01 10:00:00")
        }
        compose.onNodeWithText("我的留言").performScrollTo().performClick()
        // The page counts as showing the comment once an image with the 留言配图 description exists.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("留言配图").fetchSemanticsNodes().isNotEmpty() }
        activity { it.onBackPressedDispatcher.onBackPressed() }
        // Waits until the comments page has left the tree, then for the profile's own entry; the
        // activity must still be running, so Back only closed the page.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("my_poi_comments")).fetchSemanticsNodes().isEmpty() }
        waitFor("扫码登录网页")
        assertFalse(activity { it.isFinishing })
    }

    /** The web page's side of the login: its calls to the stand-in's web/login-challenges. */
    private fun page(method: String, path: String) =
        (URI(AppConfig.API_BASE_URL).resolve("/web/login-challenges$path").toURL().openConnection() as HttpURLConnection).run {
            requestMethod = method
            Json.parseToJsonElement(inputStream.bufferedReader().readText()).jsonObject.getValue("data").jsonObject
        }

    @Test fun aStandInChallengesCodeScannedOnTheProfileIsConfirmed() {
        // The phone's back camera, with its permission granted.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        signedIn("13800138212")
        // The web page asks the stand-in for a login code, as a computer's browser would.
        val challenge = page("POST", "")
        val code = challenge.getValue("confirmationCode").jsonPrimitive.content
        compose.onNodeWithText("扫码登录网页").performScrollTo().performClick()
        // The camera's decoder hands the QR code's text to the scanner's callback.
        val qr = challenge.getValue("qr").jsonPrimitive.content
        var scanner: BarcodeView? = null
        // Searches the view tree on the main thread at each poll until the scanner's BarcodeView
        // exists.
        compose.waitUntil(10_000) { scenario!!.onActivity { scanner = find(BarcodeView::class.java, it.window.decorView) }; scanner != null }
        // Reads BarcodeView's private callback field by reflection, so this depends on the library
        // keeping that field name.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scanner) as BarcodeCallback
        // A QR result carrying the challenge's text, with no raw bytes, no result points and no
        // source image.
        callback.barcodeResult(BarcodeResult(Result(qr, null, null, BarcodeFormat.QR_CODE), null))
        waitFor("确认网页登录")
        // The confirmation screen must show the same code the challenge returned to the web side.
        waitFor(code)
        compose.onNodeWithText("确认登录").performScrollTo().performClick()
        waitFor("已确认，请回电脑继续")
        // After confirming in the app, the web side's GET on the challenge id must read APPROVED.
        assertEquals("APPROVED", page("GET", "/" + challenge.getValue("challengeId").jsonPrimitive.content).getValue("state").jsonPrimitive.content)
    }
}
