/*
 * Robolectric tests of MainActivity's home screen. Home holds helpers that the tab, page and shop
 * tests share: it opens the activity through Host, finds the page in fragmentLayout, taps views
 * and idles the main looper, and builds tip replies shaped as the backend sends them. HomeTabsTest
 * checks that the coin count and the drawer name follow the user's record only while the screen
 * lives. It also checks that each tab shows its page and disables its own button, and that
 * gotoShop selects the shop.
 */
package com.synerel.betting.tips.football.basketball

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.FirebaseDatabase
import com.synerel.betting.tips.football.basketball.pages.FreeFragment
import com.synerel.betting.tips.football.basketball.pages.PaidFragment
import com.synerel.betting.tips.football.basketball.pages.ShopFragment
import com.synerel.betting.tips.football.basketball.pages.VipFragment
import com.synerel.betting.tips.football.basketball.pages.WonFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** MainActivity's home for the tab, page and shop tests: HomeFragment's tabs and the page in R.id.fragmentLayout. */
internal object Home {
    /**
     * The order matches the pages: free, paid, vip, won, shop; tests index pages and enabled
     * states by it.
     */
    val tabs = listOf(R.id.freeBtn, R.id.paidBtn, R.id.vipBtn, R.id.wonBtn, R.id.shopBtn)
    val db get() = FirebaseDatabase.getInstance().reference
    /**
     * An expiry one hour ahead, in seconds since the epoch as UserData's time fields hold.
     */
    fun later() = System.currentTimeMillis() / 1000 + 3600

    /**
     * setup runs the activity through create, start and resume; idle then runs the work those
     * steps posted.
     */
    fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.idle() }
    fun page(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragmentLayout)
    /**
     * Taps the tab and returns the page now in fragmentLayout; throws if none is there.
     */
    fun tab(main: MainActivity, id: Int): Fragment = tap(main.findViewById(id)).let { page(main)!! }
    fun tap(view: View) { view.performClick(); Host.idle() }
    fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)

    /**
     * Passes once the adapter holds exactly n rows; fails after Host.waitUntil's time limit.
     */
    fun waitRows(list: RecyclerView, n: Int) = Host.waitUntil("$n rows") { list.adapter?.itemCount == n }
    /** The first row on screen, once the list has laid out its rows. */
    fun firstShown(list: RecyclerView): Int = Host.idle().let { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
    /** Row i, scrolled into view. */
    fun row(list: RecyclerView, i: Int): View {
        // Scrolls first, because findViewHolderForAdapterPosition finds no holder for a row that
        // is not laid out.
        list.scrollToPosition(i); Host.idle()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }
    /** A swipe up to the list's end (onScrolled with dy > 0 there). */
    fun scrollToEnd(list: RecyclerView) { list.scrollBy(0, -100_000); list.scrollBy(0, 100_000) }
    /** Pull-to-refresh: the listener the page gave its SwipeRefreshLayout. */
    fun refresh(swipe: SwipeRefreshLayout) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(swipe).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
    /** A tip as the backend sends one. */
    fun tip(id: Int, price: Int, cat: String, result: Int = 0) = JSONObject(mapOf("id" to "$id", "price" to "$price",
        "userBought" to "0", "leagueName" to "L", "teamOne" to "T$id", "teamTwo" to "U", "date" to "d", "result" to "$result",
        "teamOneScore" to "1", "teamTwoScore" to "0", "info" to "i", "ratio" to "2", "mac_cat" to cat))
    /**
     * Wraps tips as getData reads them: status "ok" and data keyed "0", "1", and so on, in
     * argument order.
     */
    fun reply(vararg tips: JSONObject) = JSONObject().put("status", "ok")
        .put("data", JSONObject().apply { tips.forEachIndexed { i, t -> put("$i", t) } }).toString()
}

@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    /**
     * Before each test: backend and store reset, providers created, no user signed in.
     */
    @Before
    fun start() = Host.start()

    @Test
    fun coinCountFollowsCredit() {
        // signedInUser writes the name Ada, which the drawer is expected to show.
        val uid = Host.signedInUser(credit = 5)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val coins = screen.get().findViewById<TextView>(R.id.userCoin)
        val name = screen.get().findViewById<TextView>(R.id.userName)
        // Waits, since the record reaches the screen asynchronously.
        Host.waitUntil("5 coins") { coins.text.toString() == "5" && name.text.toString() == "Ada" }
        // A change to the open screen's record shows after one idle.
        Home.db.child("users/$uid/credit").setValue(42)
        Host.idle()
        assertEquals("42", coins.text.toString())
        // A closed screen's coin count and drawer name follow the record no more.
        screen.pause().stop().destroy()
        Home.db.child("users/$uid/credit").setValue(7)
        Home.db.child("users/$uid/name").setValue("Grace")
        Host.idle()
        assertEquals(listOf("42", "Ada"), listOf(coins.text.toString(), name.text.toString()))
    }

    @Test
    fun tabsShowTheirPagesAndGotoShopHighlightsShop() {
        Host.signedInUser()
        val main = Home.open()
        fun enabled() = Home.tabs.map { main.findViewById<View>(it).isEnabled }
        assertTrue(Home.page(main) is FreeFragment)
        // Free is the first page, so only its button is disabled.
        assertEquals(listOf(false, true, true, true, true), enabled())
        val pages = listOf(FreeFragment::class, PaidFragment::class, VipFragment::class, WonFragment::class, ShopFragment::class)
        // Visits paid, vip, won and shop, then free last, so each tab is entered from another tab.
        for (i in listOf(1, 2, 3, 4, 0)) {
            assertTrue(pages[i].isInstance(Home.tab(main, Home.tabs[i])))
            assertEquals(Home.tabs.indices.map { it != i }, enabled())
        }
        // Reaches HomeFragment as PaidFragment's no-credit dialog does; single fails unless
        // exactly one is found.
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)!!.childFragmentManager
            .fragments.filterIsInstance<HomeFragment>().single().gotoShop()
        Host.idle()
        assertTrue(Home.page(main) is ShopFragment)
        assertEquals(listOf(true, true, true, true, false), enabled())
        // The shop button's text also takes this highlight colour.
        assertEquals(Color.parseColor("#FED543"), main.findViewById<TextView>(R.id.shopBtn).currentTextColor)
    }
}
