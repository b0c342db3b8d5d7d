/*
 * Runs the free, paid, VIP and won tip pages under Robolectric against the in-memory TipsBackend,
 * which serves six tips to a page and "null_data" past the end. Each test signs a user in through
 * Host and opens the main screen through Home. It then drives the lists by scrolling, swiping and
 * tapping, and checks rows, dialogs and stored coins and expiries. replyOnce, failOnce and
 * slowOnce change only the next matching request, so each must be armed just before the action
 * whose reply it should replace.
 */
package com.synerel.betting.tips.football.basketball

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.synerel.betting.tips.football.basketball.Home.v
import com.synerel.betting.tips.football.basketball.adapters.RCAdapterWon
import com.synerel.betting.tips.football.basketball.pages.FreeFragment
import com.synerel.betting.tips.football.basketball.pages.ShopFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tipsbackend.TipsBackend

@RunWith(RobolectricTestRunner::class)
class TipPagesTest {
    @Before
    fun start() = Host.start()

    /**
     * Waits, under the text's own name, until a dialog shows that text; every error-dialog check
     * goes through this.
     */
    private fun shows(text: String) = Host.waitUntil(text) { text in Host.dialogTexts() }

    @Test
    fun freeTipsPageOnAndRefresh() {
        Host.signedInUser()
        val free = Home.page(Home.open()) as FreeFragment
        val list = free.v<RecyclerView>(R.id.RCview)
        val more = free.v<View>(R.id.loadingMore)
        // Six rows is one full backend page. Eight rows after scrolling means page 2 held two
        // tips, so page 3 starts at index 12, past the end, and gets "null_data".
        Home.waitRows(list, 6)
        assertTrue(Host.texts(Home.row(list, 0)).containsAll(listOf("Riverton Rovers", "Harbor City FC", "Home win", "1.85")))
        Home.scrollToEnd(list)
        Home.waitRows(list, 8)
        assertTrue(Home.firstShown(list) > 0) // page 2 is added below, not from the top
        Home.scrollToEnd(list) // page 3: null_data
        // The footer is still visible while page 3 is loading. Only the "null_data" answer hides
        // it, and the later scroll must not bring it back.
        assertEquals(View.VISIBLE, more.visibility)
        Host.waitUntil("null_data") { more.visibility == View.GONE }
        Home.scrollToEnd(list)
        assertEquals(View.GONE, more.visibility)
        // A refresh must start the list again from page 1, with six rows and then eight, rather
        // than keep the pages already loaded.
        Home.refresh(free.v(R.id.swiperefresh))
        Home.waitRows(list, 6)
        Home.scrollToEnd(list)
        Home.waitRows(list, 8)
    }

    @Test
    fun freeTipsFailureAndBadReplyOfferRetry() {
        Host.signedInUser()
        val main = Home.open()
        val free = Home.page(main) as FreeFragment
        val list = free.v<RecyclerView>(R.id.RCview)
        Home.waitRows(list, 6)
        // The next getFreeData (page 2) gets a body that is not JSON, so parsing fails and the
        // error dialog with Retry appears.
        TipsBackend.replyOnce("getFreeData", "<html>")
        Home.scrollToEnd(list)
        shows(main.getString(R.string.errorGet))
        Host.clickDialogButton(main.getString(R.string.retry))
        // After Retry the test waits for the full-page loader to go, then scrolls again to reach
        // eight rows.
        Host.waitUntil("page 1") { free.v<View>(R.id.loadingLayout).visibility == View.GONE }
        Home.scrollToEnd(list)
        Home.waitRows(list, 8)
        // A broken status line makes OkHttp call onFailure, which shows the same errorGet dialog
        // as a parse failure.
        TipsBackend.failOnce("getFreeData")
        Home.refresh(free.v(R.id.swiperefresh))
        shows(main.getString(R.string.errorGet))
        Host.clickDialogButton(main.getString(R.string.retry))
        Home.waitRows(list, 6)
    }

    @Test
    fun paidTipBoughtOpensAndCostsItsPrice() {
        val uid = Host.signedInUser(credit = 30)
        val main = Home.open()
        val list = Home.tab(main, R.id.paidBtn).v<RecyclerView>(R.id.RCviewPaid)
        Home.waitRows(list, 4)
        val row = Home.row(list, 0)
        // The first paid row is still locked, showing its price of 20 against the user's 30 coins.
        assertTrue(Host.texts(row).containsAll(listOf("Locked", "20")))
        Home.tap(row.findViewById(R.id.buyLy))
        assertTrue("Spend 20 coins to open this tip?" in Host.dialogTexts())
        Host.clickDialogButton("OK")
        Host.waitUntil("tip open") { "Correct score 2-1" in Host.texts(list) }
        assertEquals("Correct Score", Home.row(list, 0).findViewById<TextView>(R.id.cattext).text.toString())
        // The backend's buy deducts the price from users/<uid>/credit: 30 - 20 = 10. The header
        // coin label must show the same figure.
        assertEquals(10L, Home.db.child("users/$uid/credit").currentValue())
        assertEquals("10", main.findViewById<TextView>(R.id.userCoin).text.toString())
    }

    @Test
    fun paidTipRefusedWhenFinishedOrTooDear() {
        Host.signedInUser(credit = 10)
        val main = Home.open()
        val paid = Home.tab(main, R.id.paidBtn)
        val list = paid.v<RecyclerView>(R.id.RCviewPaid)
        Home.waitRows(list, 4)
        // This one-tip reply replaces the next paid page, so after the refresh the list holds a
        // single row, and the test expects it to count as finished.
        TipsBackend.replyOnce("getPaidData", Home.reply(Home.tip(9, 20, "1", result = 2)))
        Home.refresh(paid.v(R.id.swiperefreshpaid))
        Home.waitRows(list, 1)
        Home.tap(Home.row(list, 0).findViewById(R.id.buyLy))
        shows(main.getString(R.string.gameFinished))
        Host.clickDialogButton("OK")
        Home.refresh(paid.v(R.id.swiperefreshpaid))
        Home.waitRows(list, 4)
        Home.tap(Home.row(list, 2).findViewById(R.id.buyLy)) // 50 coins
        Host.clickDialogButton("OK")
        // buy answers "no_credit" because 10 coins is less than the 50 the tip costs.
        shows(main.getString(R.string.noCredit))
        Host.clickDialogButton("OK")
        // Confirming the no-credit dialog is expected to switch to the shop page.
        assertTrue(Home.page(main) is ShopFragment)
        assertFalse(main.findViewById<View>(R.id.shopBtn).isEnabled)
    }

    @Test
    fun vipPageNewsAndSectionGates() {
        // htft is set 7200 s before later() and plat is left unset. The backend reads a missing
        // expiry as 0, so both sections count as lapsed while ovun and twoh stay open.
        val uid = Host.signedInUser(ovun = Home.later(), twoh = Home.later(), htft = Home.later() - 7200)
        val main = Home.open()
        val vip = Home.tab(main, R.id.vipBtn)
        val list = vip.v<RecyclerView>(R.id.RCviewNews)
        Home.waitRows(list, 6)
        assertTrue(Host.texts(Home.row(list, 0)).containsAll(listOf("Riverton Rovers sign a new goalkeeper before the cup tie", "NEW")))
        Home.scrollToEnd(list)
        Home.waitRows(list, 8)
        assertTrue(Home.firstShown(list) > 0)
        // Returns the vip_id passed to VipActivity, or null when the tap started no activity.
        fun open(button: Int): Int? {
            Home.tap(vip.v(button))
            val intent = shadowOf(main).nextStartedActivity ?: return null
            assertEquals(VipActivity::class.java.name, intent.component!!.className)
            return intent.getIntExtra("vip_id", -1)
        }
        assertEquals(0, open(R.id.ovunBtn))
        // The odds button's section is gated by the twoh expiry, which the backend maps to
        // getOddsData.
        assertEquals(2, open(R.id.oddsBtn))
        for (button in listOf(R.id.htftBtn, R.id.mvipBtn)) {
            assertNull(open(button))
            shows(main.getString(R.string.vipSectionDes))
            Host.clickDialogButton("OK")
        }
        Home.db.child("users/$uid/htft").setValue(Home.later())
        Home.db.child("users/$uid/plat").setValue(Home.later())
        Host.idle()
        assertEquals(1, open(R.id.htftBtn))
        assertEquals(3, open(R.id.mvipBtn))
    }

    @Test
    fun vipSectionsShowTheirTitleAndTips() {
        Host.signedInUser(ovun = Home.later(), htft = Home.later(), twoh = Home.later(), plat = Home.later())
        val main = Home.open()
        val vip = Home.tab(main, R.id.vipBtn)
        // Each triple is button, expected page title, and the home team of that section's first
        // tip.
        for ((button, title, first) in listOf(Triple(R.id.ovunBtn, R.string.ovun, "Riverton Rovers"),
                Triple(R.id.htftBtn, R.string.htft, "Northgate Wanderers"), Triple(R.id.oddsBtn, R.string.odds, "Granite Bay United"),
                Triple(R.id.mvipBtn, R.string.plat, "Oakridge County"))) {
            Home.tap(vip.v(button))
            val section = Host.next(main, VipActivity::class.java)!!
            assertEquals(main.getString(title), section.findViewById<TextView>(R.id.pageTitle).text.toString())
            val list = section.findViewById<RecyclerView>(R.id.RCview)
            Home.waitRows(list, 3)
            assertEquals(first, Home.row(list, 0).findViewById<TextView>(R.id.teamOne).text.toString())
        }
    }

    @Test
    fun lapsedVipSectionClosesAfterItsDialog() {
        val uid = Host.signedInUser(htft = Home.later())
        val main = Home.open()
        Home.tap(Home.tab(main, R.id.vipBtn).v(R.id.htftBtn))
        // The expiry is pushed into the past after the tap but before the section starts.
        Home.db.child("users/$uid/htft").setValue(Home.later() - 7200) // lapses on the way
        val section = Host.next(main, VipActivity::class.java)!!
        shows(main.getString(R.string.vipSectionDes))
        Host.clickDialogButton(main.getString(R.string.cancel))
        // Cancel on the vip dialog must close the section itself, not only the dialog.
        assertTrue(section.isFinishing)
    }

    @Test
    fun repliesAreReadOffTheMainThread() {
        Host.signedInUser(ovun = Home.later())
        val main = Home.open()
        /** Pull-to-refresh with the reply's body 2 s behind its headers: the main looper must not wait for it. */
        fun refreshSlowly(root: View, op: String, swipe: Int = R.id.swiperefresh) {
            val loading = root.findViewById<View>(R.id.loadingLayout)
            Host.waitUntil("first load") { loading.visibility == View.GONE }
            // slowOnce is armed only after the first load has finished, so the delayed body goes
            // to the refresh and not to the initial page.
            TipsBackend.slowOnce(op)
            Host.longestIdle = 0
            Home.refresh(root.findViewById(swipe))
            Host.waitUntil(op) { loading.visibility == View.GONE }
            // The body arrives 2 s after the headers, so a read on the main looper would stall it
            // for about 2000 ms, well over the 1000 ms bound.
            assertTrue("$op held the main looper ${Host.longestIdle} ms", Host.longestIdle < 1000)
        }
        refreshSlowly(Home.page(main)!!.requireView(), "getFreeData")
        refreshSlowly(Home.tab(main, R.id.paidBtn).requireView(), "getPaidData", R.id.swiperefreshpaid)
        refreshSlowly(Home.tab(main, R.id.wonBtn).requireView(), "getWonData")
        val vip = Home.tab(main, R.id.vipBtn)
        refreshSlowly(vip.requireView(), "getNewsData")
        Home.tap(vip.v(R.id.ovunBtn))
        refreshSlowly(Host.next(main, VipActivity::class.java)!!.window.decorView, "getOvunData")
    }

    @Test
    fun wonTipsShowCategoriesLockedRowsAndFinishedNotice() {
        Host.signedInUser()
        val names = listOf("Over/Under", "HT/FT", "+150 Odds", "Correct Score")
        // Each m from 1 to 15 lists the bits set in it as categories 1 to 4. For example, m = 5
        // (binary 0101) gives [1, 3], shown as "Over/Under - +150 Odds", so every non-empty mix
        // appears once.
        val cats = (1..15).map { m -> (1..4).filter { m shr (it - 1) and 1 == 1 } }
        // These fifteen free tips and one locked tip costing 30 replace page 1 wholesale, giving
        // 16 rows regardless of PAGE_SIZE.
        TipsBackend.replyOnce("getWonData", Home.reply(*cats.map { Home.tip(0, 0, it.joinToString(",")) }.toTypedArray(),
            Home.tip(1, 30, "1,2,3,4", result = 1)))
        val main = Home.open()
        val list = Home.tab(main, R.id.wonBtn).v<RecyclerView>(R.id.RCviewWon)
        Home.waitRows(list, 16)
        cats.forEachIndexed { i, cat ->
            val text = Home.row(list, i).findViewById<TextView>(R.id.cattext).text.toString().trim()
            assertEquals(cat.joinToString(" - ") { names[it - 1] }, text)
        }
        Home.scrollToEnd(list)
        Home.waitRows(list, 17) // page 2: the data file's last won tip
        assertTrue(Home.firstShown(list) > 0)
        // The locked row's view, bound again to a free tip as the list recycles it.
        val adapter = list.adapter as RCAdapterWon
        // Binding the same holder to the locked row 15 and then to free row 0 checks that binding
        // resets the buy and score layouts rather than keeping the locked state.
        val reused = adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, 15); adapter.onBindViewHolder(it, 0) }
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(reused.buyLy.visibility, reused.scoreLy.visibility))
        val locked = Home.row(list, 15)
        assertEquals(listOf("Locked", "Locked", "30"), listOf(R.id.cattext, R.id.infoText, R.id.priceText)
            .map { locked.findViewById<TextView>(it).text.toString() })
        // Even though the row is locked, tapping buy on a won tip must report the game as finished
        // rather than offer a purchase.
        Home.tap(locked.findViewById(R.id.buyLy))
        shows(main.getString(R.string.gameFinished))
    }
}
