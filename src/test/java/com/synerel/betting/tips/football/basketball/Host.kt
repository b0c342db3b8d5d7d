package com.synerel.betting.tips.football.basketball

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.PlayStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.synerel.betting.tips.football.basketball.data.UserData
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tipsbackend.TipsBackend

/**
 * What Android and the outside services are for the app under Robolectric: the backend and store stand-ins, the
 * manifest's content providers (Android creates them at start, Robolectric doesn't), and helpers that drive and read
 * screens.
 */
object Host {
    private var users = 0

    fun start() {
        TipsBackend.start()
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        FirebaseAuth.getInstance().signOut()
        PlayStore.reset()
    }

    /** Signs a new email user in, with a record under users/<uid> as the app writes one; returns the uid. */
    fun signedInUser(credit: Int = 0, ovun: Long = 0, htft: Long = 0, twoh: Long = 0, plat: Long = 0,
                     skus: List<String> = listOf("0", "0", "0", "0")): String {
        val email = "user${++users}@${System.nanoTime()}.example"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret$users")
        idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseDatabase.getInstance().reference.child("users").child(uid).setValue(
            UserData(users, "Ada", "Lovelace", email, credit, ovun, htft, twoh, plat, skus[0], skus[1], skus[2], skus[3], "0"))
        idle()
        return uid
    }

    /** The longest one idle() took since a test set it to 0, in ms: a network read on the main thread shows here. */
    var longestIdle = 0L

    fun idle() {
        val start = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idle()
        longestIdle = maxOf(longestIdle, System.currentTimeMillis() - start)
    }

    /** Idles the main looper until the condition holds (network replies arrive on OkHttp's threads). */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Starts the activity that [from] started last, as Android would; null if it started none. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T? {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: return null
        check(intent.component?.className == type.name) { "started ${intent.component?.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Texts of the shown TextViews (and Buttons) under [view]. */
    fun texts(view: View?): List<String> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The Alerter banner's texts (title, text), empty when none shows. */
    fun alert(activity: Activity): List<String> =
        texts(activity.findViewById<ViewGroup>(android.R.id.content).findViewWithTag("com.tapadoo.alerter.Alerter"))

    /** The texts of the latest dialog still showing, or an empty list. */
    fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)
        ?.let { texts(it.window!!.decorView) } ?: emptyList()

    /** Clicks the latest dialog's button with this text. */
    fun clickDialogButton(text: String) {
        val dialog = ShadowDialog.getLatestDialog()
        checkNotNull(buttonWithText(dialog.window!!.decorView, text)) { "no button '$text'" }.performClick()
        idle()
    }

    private fun buttonWithText(view: View, text: String): View? = when {
        view is TextView && view.isClickable && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { buttonWithText(view.getChildAt(it), text) }
        else -> null
    }
}
