/*
 * Buys from the shop end to end. start signs in a user, opens MainActivity and switches to the
 * shop tab. buy taps a product and a period, optionally tells PlayStore to take payment, and
 * returns the Alerter banner that follows. Results are read back from the user's database record
 * through value, and subscription end times are compared with six months from now by
 * sixMonthsAhead. TipsBackend.replyOnce and failOnce script one server reply per verification, so
 * each reply can be matched to the banner it causes.
 */
package com.synerel.betting.tips.football.basketball

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.google.firebase.database.FirebaseDatabase
import com.synerel.betting.tips.football.basketball.Home.v
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tipsbackend.TipsBackend
import java.time.ZonedDateTime

/** Buying from the shop through the Play Store stand-in, verification with the server, and the check at start. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * Set fresh by start before every test. uid is the key of the signed-in user's record under
     * users/.
     */
    private lateinit var uid: String
    private lateinit var main: MainActivity
    private lateinit var shop: Fragment

    @Before
    fun start() {
        Host.start()
        uid = Host.signedInUser()
        main = startMain()
        shop = Home.tab(main, R.id.shopBtn)
    }

    /**
     * Reads users/<user>/<key> from the database. user defaults to this test's signed-in user, so
     * another user's record can be read by passing that user's id.
     */
    private fun value(key: String, user: String = uid) =
        FirebaseDatabase.getInstance().reference.child("users/$user/$key").currentValue()

    /**
     * Accepts an end time up to one day (86400 seconds) away from now plus six months, so small
     * delays in verification don't matter. For example, a value 3600 seconds past that point
     * passes. seconds must be a Number holding epoch seconds, or the cast throws.
     */
    private fun sixMonthsAhead(seconds: Any?) = assertTrue(
        Math.abs((seconds as Number).toLong() - ZonedDateTime.now().plusMonths(6).toEpochSecond()) < 86400)

    /**
     * Taps [button] in the shop and [choice] in the dialog it opens, with no banner showing; when [paid], a test's own
     * call first makes the store take payment. Returns the banner that follows (none when unpaid).
     */
    private fun buy(button: Int, choice: Int, paid: Boolean = true): List<String> {
        // A banner left by an earlier buy is tapped away first, found by the Alerter tag in the
        // content view. Otherwise the wait below would end at once on the old banner and return
        // its texts.
        main.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>("com.tapadoo.alerter.Alerter")?.performClick()
        if (paid) PlayStore.payNextFlow()
        Home.tap(shop.v(button))
        // The coin button opens a different dialog fragment from the subscription buttons, so the
        // tag depends on which button was tapped.
        val dialog = if (button == R.id.buyDiamondBtn) "purchaseWandDialog" else "purchaseDialog"
        (main.supportFragmentManager.findFragmentByTag(dialog) as DialogFragment).v<View>(choice).performClick()
        // An unpaid flow produces no banner, so it only idles instead of waiting for one. The
        // returned list is then empty.
        if (paid) Host.waitUntil("banner") { Host.alert(main).isNotEmpty() } else Host.idle()
        return Host.alert(main)
    }

    @Test
    fun unpaidFlowBuysNothing() {
        ShadowToast.reset()
        assertEquals(listOf<String>(), buy(R.id.htftBtn, R.id.sixMonthBtn, paid = false))
        assertNull(ShadowToast.getTextOfLatestToast())
        // Without payment the record keeps its starting values: htft stays 0 and htft_sku stays
        // "0".
        assertEquals(0L, (value("htft") as Number).toLong())
        assertEquals("0", value("htft_sku"))
    }

    @Test
    fun paidSubscriptionIsVerified() {
        assertEquals(listOf("Success", "Your subscription is active. Thank you!"), buy(R.id.htftBtn, R.id.sixMonthBtn))
        sixMonthsAhead(value("htft"))
        assertEquals("htft-6m", value("htft_sku"))
    }

    @Test
    fun paidCoinPackIsCreditedAndConsumed() {
        assertEquals(listOf("Success", "Your coins have been added to your account."),
            buy(R.id.buyDiamondBtn, R.id.purchase500))
        assertEquals(500L, (value("credit") as Number).toLong())
        // A coin pack must be consumed after it is credited. The store's purchase history for
        // INAPP is queried through a new client, and owned is set by the callback while Host.idle
        // runs. It must come back as an empty list, not null.
        var owned: List<Purchase>? = null
        BillingClient.newBuilder(main).setListener { _, _ -> }.build()
            .queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { _, purchases -> owned = purchases }
        Host.idle()
        assertEquals(listOf<Purchase>(), owned)
    }

    /** The device's Play account bought htft-6m (through the app, as another user); this user's record names it, expired. */
    @Test
    fun expiredSubscriptionInStoreHistoryIsReverifiedAtStart() {
        // This first buy puts htft-6m into the store's history under the first user. A second user
        // is then seeded with htft set to 1 (already over) and with the second sku slot naming
        // htft-6m.
        buy(R.id.htftBtn, R.id.sixMonthBtn)
        val user = Host.signedInUser(htft = 1, skus = listOf("0", "htft-6m", "0", "0"))
        // The log is cleared so that only the new MainActivity's "Checked" entry is counted.
        ShadowLog.clear()
        val later = startMain()
        Host.waitUntil("banner") { Host.alert(later).isNotEmpty() }
        assertEquals(listOf("Success", "Your subscription is active. Thank you!"), Host.alert(later))
        assertTrue("Checked" in ShadowLog.getLogsForTag("Subscription: ").map { it.msg })
        sixMonthsAhead(value("htft", user))
    }

    @Test
    fun eachReplyShowsItsMessage() {
        val connection = listOf("Error", "Connection error. Please check your internet connection.")
        val unknown = listOf("Error", "An unknown error occurred.")
        val subscription = R.id.htftBtn to R.id.monthlyBtn
        val coins = R.id.buyDiamondBtn to R.id.purchase500
        val cases = listOf(
            Triple(subscription, { TipsBackend.replyOnce("verify_sub", """{"status":"error"}""") },
                listOf("Error", "Your subscription could not be verified.")),
            Triple(subscription, { TipsBackend.replyOnce("verify_sub", """{"status":"set_to_zero"}""") },
                listOf("Info", "Your subscription has ended.")),
            Triple(subscription, { TipsBackend.replyOnce("verify_sub", """{"status":"renew_ok"}""") },
                listOf("Success", "Your subscription has been renewed.")),
            Triple(subscription, { TipsBackend.replyOnce("verify_sub", "{}") }, unknown),
            Triple(subscription, { TipsBackend.replyOnce("verify_sub", "not json") }, connection),
            Triple(subscription, { TipsBackend.failOnce("verify_sub") }, connection),
            Triple(coins, { TipsBackend.replyOnce("verify_purchase", """{"status":"error"}""") }, unknown),
            Triple(coins, { TipsBackend.failOnce("verify_purchase") }, unknown),
        )
        // Each case scripts the next backend reply before buying. Because buy first taps away the
        // previous banner, each expected list is compared with the banner of its own purchase
        // only.
        for ((product, setUp, expected) in cases) {
            setUp()
            assertEquals(expected, buy(product.first, product.second))
        }
        // None of the scripted replies grants anything, so credit and htft both stay at 0 after
        // all eight purchases.
        assertEquals(0L, (value("credit") as Number).toLong())
        assertEquals(0L, (value("htft") as Number).toLong())
    }

    /** Response codes that only the store sends: an owned item is acknowledged, an error shows the toast. */
    @Test
    fun ownedItemIsAcknowledgedAndErrorShowsToast() {
        // Builds a BillingResult carrying only a response code, as the store's listener would
        // receive it.
        fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
        ShadowToast.reset()
        ShadowLog.clear()
        // ITEM_ALREADY_OWNED with a purchase list leads to exactly one "Checked" log entry, with
        // no toast and no banner.
        main.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), listOf(Purchase("htft-1m", "owned")))
        Host.idle()
        assertEquals(listOf("Checked"), ShadowLog.getLogsForTag("Subscription: ").map { it.msg })
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(Host.alert(main).isEmpty())
        // ERROR with a null purchase list shows the "Error" toast without the looper running.
        main.onPurchasesUpdated(result(BillingResponseCode.ERROR), null)
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }
}
