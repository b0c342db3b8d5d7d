/*
 * Checks which product id each shop control passes to MainActivity.purchase, read from the
 * "testRun" log through bought. It also checks that active subscriptions make a control refuse
 * with a toast instead. Home.open and Home.tab give the activity and its shop fragment.
 * Subscription buttons go through the purchaseDialog fragment, coin packs through
 * purchaseWandDialog, and the two packet buttons buy directly.
 */
package com.synerel.betting.tips.football.basketball

import android.view.View
import androidx.fragment.app.DialogFragment
import com.synerel.betting.tips.football.basketball.Home.v
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @Before
    fun start() = Host.start()

    /** The ids MainActivity.purchase got (it logs each under "testRun") while [tap] ran. */
    private fun bought(tap: () -> Unit): List<String> {
        // The log is cleared first so that the list holds only the ids logged while tap ran.
        // Host.idle lets work posted by the tap log as well. An empty list means nothing was
        // bought.
        ShadowLog.clear()
        tap()
        Host.idle()
        return ShadowLog.getLogsForTag("testRun").map { it.msg }
    }

    /**
     * The nullable cast returns null when no fragment with that tag is attached, which the refusal
     * checks rely on.
     */
    private fun MainActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun shopButtonsBuyTheirProducts() {
        Host.signedInUser()
        val main = Home.open()
        val shop = Home.tab(main, R.id.shopBtn)
        for ((button, period, sku) in listOf(Triple(R.id.ovunBtn, R.id.monthlyBtn, "ovun-1m"),
                Triple(R.id.htftBtn, R.id.threeMonthBtn, "htft-3m"), Triple(R.id.oddsBtn, R.id.sixMonthBtn, "odds-6m"),
                Triple(R.id.platBtn, R.id.yearlyBtn, "plat-1y"))) {
            Home.tap(shop.v(button))
            assertEquals(listOf(sku), bought { main.dialog("purchaseDialog")!!.v<View>(period).performClick() })
            // Choosing a period must also dismiss the dialog, so the next product opens a fresh
            // one.
            assertNull(main.dialog("purchaseDialog"))
        }
        for ((button, sku) in listOf(R.id.purchase100 to "dia100", R.id.purchase500 to "dia500",
                R.id.purchase1000 to "dia1000", R.id.purchase5000 to "dia5000", R.id.purchase10000 to "dia10000")) {
            Home.tap(shop.v(R.id.buyDiamondBtn))
            assertEquals(listOf(sku), bought { main.dialog("purchaseWandDialog")!!.v<View>(button).performClick() })
        }
        assertEquals(listOf("packet1"), bought { shop.v<View>(R.id.packet1btn).performClick() })
        assertEquals(listOf("packet2"), bought { shop.v<View>(R.id.packet2btn).performClick() })
    }

    @Test
    fun activeSubscriptionsRefuseWhatTheyCover() {
        // ovun gets the time from Home.later() as its end, which the test treats as a running
        // subscription.
        val uid = Host.signedInUser(ovun = Home.later())
        val main = Home.open()
        val shop = Home.tab(main, R.id.shopBtn)
        fun refused(button: Int, message: Int) {
            assertEquals(listOf<String>(), bought { shop.v<View>(button).performClick() })
            assertNull(main.dialog("purchaseDialog"))
            assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast())
        }
        refused(R.id.ovunBtn, R.string.alreadySub)
        // While ovun is active, packet2 is refused but packet1 can still be bought. After plat is
        // also set to run, platBtn and packet1 are refused as well.
        refused(R.id.packet2btn, R.string.alreadySubPacket)
        assertEquals(listOf("packet1"), bought { shop.v<View>(R.id.packet1btn).performClick() })
        // The record changes after startup, and the idle gives the app time to see the new plat
        // value before the next refusals are checked.
        Home.db.child("users/$uid/plat").setValue(Home.later())
        Host.idle()
        refused(R.id.platBtn, R.string.alreadySub)
        refused(R.id.packet1btn, R.string.alreadySubPacket)
    }
}
