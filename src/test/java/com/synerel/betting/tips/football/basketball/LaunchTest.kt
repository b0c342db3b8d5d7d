/*
 * Two Robolectric checks of where SplashActivity sends the user. With nobody signed in, it
 * finishes and SignActivity appears with its sign-in button visible. With a user seeded through
 * Host.signedInUser with a credit of 7, it leads to MainActivity, which the test polls until the
 * screen shows that credit.
 */
package com.synerel.betting.tips.football.basketball

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun start() = Host.start()

    @Test
    fun signedOutUserSeesSignIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val sign = Host.next(splash, SignActivity::class.java)!!
        assertTrue(splash.isFinishing)
        println(Host.texts(sign.window.decorView))
        assertEquals(View.VISIBLE, sign.findViewById<View>(R.id.signinBtn).visibility)
    }

    @Test
    fun signedInUserSeesMain() {
        Host.signedInUser(credit = 7)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Host.next(splash, MainActivity::class.java)!!
        // The credit reaches the screen after setup has returned, so the test waits until some
        // view text equals "7" instead of reading the views at once.
        Host.waitUntil("coins") { Host.texts(main.window.decorView).contains("7") }
        println(Host.texts(main.window.decorView))
    }
}
