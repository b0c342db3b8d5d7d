package com.synerel.betting.tips.football.basketball

import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import tipsbackend.TipsBackend

/** Purchases as Google Play reports them to MainActivity (onPurchasesUpdated) and their verification. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private lateinit var uid: String
    private lateinit var main: MainActivity
    private var tokens = 0

    @Before
    fun start() {
        Host.start()
        uid = Host.signedInUser()
        main = startMain()
    }

    private fun token(paid: Boolean) = "$uid-${++tokens}".also { if (paid) TipsBackend.markPaid(it) }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun bought(sku: String, token: String) = Purchase(JSONObject().put("productId", sku)
        .put("purchaseToken", token).put("purchaseState", 1).put("acknowledged", false).toString(), "sig")

    private fun value(key: String) = FirebaseDatabase.getInstance().reference.child("users/$uid/$key").currentValue()

    /** Reports the purchase with no banner showing and returns the banner its verification brings up. */
    private fun verify(sku: String, token: String): List<String> {
        main.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>("com.tapadoo.alerter.Alerter")?.performClick()
        main.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(bought(sku, token)))
        Host.waitUntil("alert") { Host.alert(main).isNotEmpty() }
        return Host.alert(main)
    }

    /** No Play Store here: the rebuilt client can't connect, so the routing after setup can't run, only its failure. */
    @Test
    fun purchaseOnNotReadyClientRebuildsIt() {
        val field = MainActivity::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
        for (sku in listOf("dia100", "htft-3m")) {
            val before = field.get(main)
            ShadowToast.reset()
            main.purchase(sku)
            Host.idle()
            assertNotSame(before, field.get(main))
            assertEquals("Hata oluştu", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun coinPackIsVerifiedAndCredited() {
        assertEquals(listOf("Success", "Your coins have been added to your account."), verify("dia100", token(paid = true)))
        assertEquals(100L, (value("credit") as Number).toLong())
    }

    @Test
    fun subscriptionIsVerifiedThenRenewed() {
        assertEquals(listOf("Success", "Your subscription is active. Thank you!"), verify("htft-3m", token(paid = true)))
        assertTrue((value("htft") as Number).toLong() > System.currentTimeMillis() / 1000 + 80 * 86400)
        assertEquals("htft-3m", value("htft_sku"))
        assertEquals(listOf("Success", "Your subscription has been renewed."), verify("htft-3m", token(paid = true)))
    }

    @Test
    fun eachReplyShowsItsMessage() {
        val connection = listOf("Error", "Connection error. Please check your internet connection.")
        val unknown = listOf("Error", "An unknown error occurred.")
        val cases = listOf(
            Triple("htft-1m", {}, listOf("Error", "Your subscription could not be verified.")), // unpaid token
            Triple("htft-1m", { TipsBackend.replyOnce("verify_sub", """{"status":"set_to_zero"}""") },
                listOf("Info", "Your subscription has ended.")),
            Triple("htft-1m", { TipsBackend.replyOnce("verify_sub", "{}") }, unknown),
            Triple("htft-1m", { TipsBackend.replyOnce("verify_sub", "not json") }, connection),
            Triple("htft-1m", { TipsBackend.failOnce("verify_sub") }, connection),
            Triple("dia500", {}, unknown), // unpaid token
            Triple("dia500", { TipsBackend.failOnce("verify_purchase") }, unknown),
        )
        for ((sku, setUp, expected) in cases) {
            setUp()
            assertEquals("$sku $expected", expected, verify(sku, token(paid = false)))
        }
        assertEquals(0L, (value("credit") as Number).toLong())
    }

    @Test
    fun otherResultsShowNothingOrTheErrorToast() {
        main.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), listOf(bought("htft-1m", token(paid = true))))
        main.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        Host.idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(Host.alert(main).isEmpty())
        main.onPurchasesUpdated(result(BillingResponseCode.ERROR), null)
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }
}
