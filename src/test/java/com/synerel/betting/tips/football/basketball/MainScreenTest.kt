/*
 * Exercises MainActivity's drawer buttons, options menu and dialogs. startMain builds the activity
 * and waits until the name view holds the seeded user's name. Each test then clicks a view, lets
 * the main looper run with Host.idle, and reads what Robolectric recorded: started intents, shown
 * dialogs, the latest toast and whether the activity is finishing. Tests that need an account call
 * Host.signedInUser before startMain. The test without one checks the redirect to SplashActivity.
 */
package com.synerel.betting.tips.football.basketball

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** MainActivity as the app starts it: a signed-in user whose record is in the database. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main ->
    Host.waitUntil("user record") { Host.texts(main.findViewById(R.id.userName)) == listOf("Ada") }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun start() = Host.start()

    /**
     * Returns the Intent the activity started because of the click, or null if it started none.
     * Host.idle runs first so that work the click handler posted to the main looper has happened
     * before the check.
     */
    private fun click(main: MainActivity, id: Int): Intent? {
        main.findViewById<View>(id).performClick()
        Host.idle()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun drawerShowsNameAndSurname() {
        Host.signedInUser()
        val main = startMain()
        assertEquals(listOf("Lovelace"), Host.texts(main.findViewById(R.id.userSurname)))
    }

    @Test
    fun shareAndLinksOpenTheirUrls() {
        Host.signedInUser()
        val main = startMain()
        val chooser = click(main, R.id.shareBtn)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The one-argument getParcelableExtra is deprecated on newer API levels, which is why the
        // warning is suppressed here.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.firetips.bettingtips/",
            send.getStringExtra(Intent.EXTRA_TEXT))
        val links = mapOf(R.id.privacyBtn to "https://tipsapp.example/privacy.php",
            R.id.wpBtn to "https://tipsapp.example/redirect.php?to=wp",
            R.id.fbBtn to "https://tipsapp.example/redirect.php?to=fb",
            R.id.instaBtn to "https://tipsapp.example/redirect.php?to=insta",
            R.id.mailBtn to "https://tipsapp.example/redirect.php?to=mail")
        // nextStartedActivity removes the intent it returns, so each pass of the loop sees only
        // the intent from its own button.
        for ((id, url) in links) {
            val view = click(main, id)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
        // The menu item must be found and handled, which is why clickMenuItem's result is asserted
        // true before the started intent is read.
        assertTrue(shadowOf(main).clickMenuItem(R.id.globeBtn))
        assertEquals("https://tipsapp.example/", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun logoutAsksFirst() {
        Host.signedInUser()
        val main = startMain()
        main.findViewById<View>(R.id.logoutBtn).performClick()
        Host.idle()
        assertTrue(Host.dialogTexts().contains("Are you sure you want to log out?"))
        // Cancel must close the dialog and change nothing: the user stays signed in, no screen
        // starts and the activity keeps running. The second pass then confirms the dialog.
        Host.clickDialogButton("Cancel")
        assertTrue(Host.dialogTexts().isEmpty())
        assertTrue(FirebaseAuth.getInstance().currentUser != null)
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(main.isFinishing)

        main.findViewById<View>(R.id.logoutBtn).performClick()
        Host.idle()
        Host.clickDialogButton("Log out")
        // Confirming signs out of FirebaseAuth, starts SignActivity and finishes MainActivity.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(SignActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun earnAsksThenShowsTheAdOnceLoaded() {
        Host.signedInUser()
        val main = startMain()
        main.findViewById<View>(R.id.earnBtn).performClick()
        Host.idle()
        assertTrue(Host.dialogTexts().contains("Watch a short ad to earn free coins?"))
        Host.clickDialogButton("OK")
        // The first OK comes before the rewarded ad has loaded, so the app shows the "not ready"
        // toast instead of an ad.
        assertEquals("The ad is not ready yet. Please try again later.", ShadowToast.getTextOfLatestToast())

        // Moving the main looper's clock forward by RewardedAd.LOAD_MILLIS lets the ad finish
        // loading. The second OK then shows it, and the shown dialogs' texts include "Rewarded
        // ad".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedAd.LOAD_MILLIS))
        main.findViewById<View>(R.id.earnBtn).performClick()
        Host.idle()
        Host.clickDialogButton("OK")
        assertTrue(Host.dialogTexts().contains("Rewarded ad"))
    }

    @Test
    fun notificationsOffAsksToOpenSettings() {
        // Notifications are disabled on the shadow NotificationManager before the activity starts,
        // so its startup check sees them off and opens the settings prompt.
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(manager).setNotificationsEnabled(false)
        Host.signedInUser()
        val main = startMain()
        // The loading dialog opened after it, so it is not the latest dialog.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.isShowing }
        // The positive button must open the app-notification settings screen with this app's
        // package name in EXTRA_APP_PACKAGE.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(main.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun nobodySignedInGoesToSplash() {
        // Host.signedInUser is not called here, so after setup and idling MainActivity is expected
        // to start SplashActivity and finish itself.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    /**
     * An expired, recorded subscription that the store's history doesn't hold: the record (and every later change of
     * it) is read and checked, and there is nothing to re-verify.
     */
    @Test
    fun expiredSubscriptionRecordIsRead() {
        // ovun is set to 1 as an end time that has long passed. The first of the four sku slots
        // names ovun-1m.
        val uid = Host.signedInUser(ovun = 1, skus = listOf("ovun-1m", "0", "0", "0"))
        val main = startMain()
        // Writing credit after startup changes the record again, so the app reads and checks it
        // once more. That check must show no banner and must not close the screen.
        FirebaseDatabase.getInstance().reference.child("users/$uid/credit").setValue(5)
        Host.idle()
        assertTrue(Host.alert(main).isEmpty())
        assertFalse(main.isFinishing)
        assertEquals(listOf("Lovelace"), Host.texts(main.findViewById(R.id.userSurname)))
    }
}
