/*
 * Checks that comment images resolve only to the API's comment-image endpoint, that comment text
 * is limited by code points, and how commenter identity and preview rights are derived.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PoiCommentRulesTest {
    @Test
    fun ownerImagesResolveOnlyToTheOwnerEndpoint() {
        val api = "http://localhost:8080/api/"
        val images = "https://img.example/lx-images/"
        // A relative path directly under the poi-cons folder maps to its file name on the
        // endpoint.
        assertEquals("http://localhost:8080/api/app/poi-comments/images/a_1.png", PoiOwnerImagePath.endpoint("/poi-cons/a_1.png", api, images))
        // An absolute URL under the configured image base is accepted the same way.
        assertEquals("http://localhost:8080/api/app/poi-comments/images/b.jpg", PoiOwnerImagePath.endpoint("https://img.example/lx-images/poi-cons/b.jpg", api, images))
        // A ".." segment is rejected instead of normalized.
        assertNull(PoiOwnerImagePath.endpoint("/poi-cons/../secret.png", api, images))
        // The same folder on another host is rejected.
        assertNull(PoiOwnerImagePath.endpoint("https://evil.example/poi-cons/b.jpg", api, images))
        // A nested subfolder is rejected, so only a single file name directly under the folder
        // passes.
        assertNull(PoiOwnerImagePath.endpoint("/poi-cons/x/y.png", api, images))
    }

    @Test
    fun commentsAreCutAtTwoHundredCodePointsAndIdentitiesMasked() {
        // Each emoji is one code point but two UTF-16 chars, so 201 emoji are cut to 200 code
        // points, which is 400 chars.
        assertEquals(200, PoiCommentRequest.codePointCount(PoiCommentRequest.limitContent("😀".repeat(201))))
        // An all-digit four-character suffix is shown as a tail number.
        assertEquals("尾号 1234", RoutePoiComment("1", "c", "", null, null, "1234").displayIdentity)
        // A suffix containing a non-digit falls back to the generic user name.
        assertEquals("路书用户", RoutePoiComment("1", "c", "", null, null, "12a4").displayIdentity)
        // A cancelled comment cannot be previewed.
        assertEquals(false, MyPoiCommentMapper.map(kotlinx.serialization.json.Json.parseToJsonElement("""{"list":[{"id":"1","status":"CANCELLED"}]}""")).items.single().canPreview)
    }
}
