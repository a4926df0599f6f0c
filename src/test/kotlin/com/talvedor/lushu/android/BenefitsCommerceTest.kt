/*
 * Drives the benefits tab and the partner purchase screens of MainActivity through Compose test
 * actions, each test first signing in with a phone number no other test in this file uses.
 * BenefitsCommerceScreens adds navigation helpers on top of the AppScreens helpers tab, waitFor,
 * waitForTag and signIn. A test signs in, may change backend State directly, navigates with those
 * helpers, and then waits on texts or tags. Most checks are simply that a wait finishes within its
 * timeout. One test reads Commerce.orders under the State lock. CommerceRegionPurchaseTest reuses
 * the same helpers in a class of its own.
 */
package com.talvedor.lushu.android

import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import com.talvedor.lushu.backend.Commerce
import com.talvedor.lushu.backend.State
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Benefits and the partner purchase, signed in inside the app, through MainActivity. */
abstract class BenefitsCommerceScreens : AppScreens() {
    /**
     * Waits for the product's tag, scrolls the tab's scrollable node until that tag is reached,
     * then clicks it, so the click lands on a node that is on screen; onNode(hasScrollAction())
     * needs exactly one scrollable node on the tab.
     */
    protected fun openBenefit(id: Int) {
        tab("福利")
        waitForTag("benefit_product_$id")
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("benefit_product_$id"))
        compose.onNodeWithTag("benefit_product_$id").performClick()
    }

    // 福利 › 更早的福利 › the partner named [title].
    protected fun openOlderBenefit(title: String) {
        tab("福利")
        waitFor("更早的福利")
        compose.onNodeWithText("更早的福利").performClick()
        // The older list loads only after its entry is clicked, so the partner's title is waited
        // for before it is clicked.
        waitFor(title)
        compose.onNodeWithText(title).performClick()
    }

    // The partner with a physical product, to its purchase page.
    protected fun openPartnerPurchase() {
        openOlderBenefit("车载应急救援包")
        // The purchase page counts as open once its submit button's tag is in the tree.
        waitForTag("commerce_submit_purchase")
    }
}

class BenefitsCommerceTest : BenefitsCommerceScreens() {
    @Test fun afterSigningInABenefitDetailLoadsWithTheBackendsWords() {
        signIn("13800138100")
        // No membership is granted here, so the detail shows the backend's texts that gate the
        // claim; the claim test below grants membership first and gets 立即领取 instead.
        openBenefit(802)
        waitFor("开通永久会员后可领取")
        waitFor("开通会员后领取")
    }

    @Test fun profileAndOrdersOpenTheUsersBenefits() {
        signIn("13800138101")
        compose.onNodeWithText("我的福利").performScrollTo().performClick()
        // A new account has no benefit records, so both the profile entry and the orders page's
        // 福利订单 filter show the same empty message.
        waitFor("还没有福利记录")
        activity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("全部订单").performScrollTo().performClick()
        waitFor("福利订单")
        compose.onNodeWithText("福利订单").performClick()
        waitFor("还没有福利记录")
    }

    @Test fun aPartnerFromTheOlderBenefitsReachesItsPurchase() {
        signIn("13800138102")
        openPartnerPurchase()
        compose.onNodeWithText("车载应急救援包").assertExists()
    }

    @Test fun aClaimOpenedFromItsBenefitsDetailShowsItsCode() {
        signIn("13800138103")
        // Membership is written straight into backend State after sign-in and before the detail
        // opens, so the detail is loaded with it.
        State.grantMembership("13800138103")
        openBenefit(802)
        waitFor("立即领取")
        compose.onNodeWithTag("commerce_field_姓名").performTextInput("张三")
        compose.onNodeWithTag("commerce_field_联系电话").performTextInput("13800138103")
        compose.onNodeWithText("立即领取").performClick()
        // 查看 is enabled once the claim's submit (with its eligibility refresh) has finished.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("查看") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one node with the text 查看; performScrollTo brings it on screen
        // before the click.
        compose.onNode(hasText("查看")).performScrollTo().performClick()
        waitFor("复制券码")
    }

    @Test fun aSecondOrderOfAPaidBenefitIsCreatedAfterTheFirst() {
        signIn("13800138105")
        openBenefit(803)
        // Two rounds on one product, each with its own SKU and phone, so every round can check for
        // its own order.
        listOf("10GB" to "13800138105", "30GB" to "13800138106").forEach { (sku, phone) ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("提交订单") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(sku, substring = true).performClick()
            compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("commerce_field_联系电话"))
            compose.onNodeWithTag("commerce_field_联系电话").performTextInput(phone)
            compose.onNodeWithText("提交订单").performClick()
            // Orders are read under the State lock. The wait needs exactly one match, so if a
            // round's submit created two orders with that phone the wait never ends and the test
            // times out; after round one, only the first phone's order counts.
            compose.waitUntil(10_000) { synchronized(State) { Commerce.orders.count { it.productId == 803 && it.fields["PHONE"] == phone } } == 1 }
        }
        // After both orders, no notice may say that the last submit's result is still unconfirmed.
        compose.onNodeWithText("上次提交结果待确认", substring = true).assertDoesNotExist()
    }

    @Test fun aPartnerReservationsDetailOpensThePartnersPurchasePage() {
        signIn("13800138107")
        openOlderBenefit("西宁租车八五折")
        waitFor("下一步")
        // These inputs carry no test tags, so each is found by its label text together with the
        // ability to take text.
        compose.onNode(hasText("姓名") and hasSetTextAction()).performTextInput("张三")
        compose.onNode(hasText("手机号") and hasSetTextAction()).performTextInput("13800138107")
        compose.onNode(hasText("地址") and hasSetTextAction()).performTextInput("西宁市城西区 1 号")
        compose.onNodeWithText("下一步").performClick()
        waitFor("预约详情")
        waitFor("查看福利")
        compose.onNodeWithText("查看福利").performClick()
        // The partner's signup page, which finds the application just made.
        waitFor("福利申请")
        waitFor("查看已提交申请")
        // Starting another application leaves the one just found.
        compose.onNodeWithText("新建申请").performClick()
        // Passes only once no node shows 查看已提交申请 any more.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("查看已提交申请").fetchSemanticsNodes().isEmpty() }
    }
}

/** In a class (and so a JVM) of its own: after the other cases in one JVM the SKU sheet never showed. */
class CommerceRegionPurchaseTest : BenefitsCommerceScreens() {
    @Test fun aPartnerPurchaseTakesAnAddressFromTheRegionPickerAndItsOrderCanBeCancelled() {
        signIn("13800138104")
        openPartnerPurchase()
        // The first submit opens the SKU sheet; the ¥198 option is chosen and confirmed, and the
        // second submit then moves on to the address step.
        compose.onNodeWithTag("commerce_submit_purchase").performClick()
        waitFor("¥198")
        compose.onNodeWithText("¥198", substring = true).performClick()
        compose.onNodeWithTag("commerce_confirm_specification").performClick()
        compose.onNodeWithTag("commerce_submit_purchase").performClick()
        waitForTag("commerce_add_address")
        compose.onNodeWithTag("commerce_add_address").performClick()
        compose.onNodeWithTag("commerce_field_收件人").performTextInput("张三")
        compose.onNodeWithTag("commerce_field_收件电话").performTextInput("13800138104")
        compose.onNodeWithTag("commerce_region_entry").performClick()
        // The sheet is a window of its own, which Robolectric lays out again, once the regions
        // have loaded, only as frames pass on its clock.
        compose.waitUntil(10_000) {
            // Each poll moves the main looper on by 16 ms, which lets the sheet's frames run,
            // before looking for the list again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            compose.onAllNodes(hasTestTag("commerce_region_list")).fetchSemanticsNodes().isNotEmpty()
        }
        // The three region tags are picked in this order; each is scrolled into view inside the
        // region list before it is clicked.
        listOf("510000", "513300", "513337").forEach {
            compose.onNodeWithTag("commerce_region_list").performScrollToNode(hasTestTag("commerce_region_$it"))
            compose.onNodeWithTag("commerce_region_$it").performClick()
        }
        compose.onNodeWithTag("commerce_region_confirm").performClick()
        compose.onNodeWithTag("commerce_field_详细地址").performTextInput("香格里拉镇 8 号")
        compose.onNodeWithTag("commerce_save_address").performClick()
        waitFor("四川省 甘孜藏族自治州 稻城县")
        // The editor shows the picked region as well; the purchase page is back once its consent shows.
        waitForTag("commerce_terms_consent")
        // The terms consent is ticked before the final submit; the order it creates then offers
        // 取消订单.
        compose.onNodeWithTag("commerce_terms_consent").performClick()
        compose.onNodeWithTag("commerce_submit_purchase").performClick()
        waitFor("取消订单")
        compose.onNodeWithText("取消订单").performScrollTo().performClick()
        // Cancelling asks for confirmation, and the order's status becomes 已取消.
        compose.onNodeWithText("确定").performClick()
        waitFor("已取消")
    }
}
