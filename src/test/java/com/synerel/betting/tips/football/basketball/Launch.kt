package com.synerel.betting.tips.football.basketball

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not a test: surefire's default run leaves it out): starts the stand-ins, launches the
 * app's launcher activity from the manifest as Android would, follows the screens it opens and prints the one that
 * shows with its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        Host.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().get()
        }
        Host.idle()
        println("Screen: ${activity.javaClass.simpleName}")
        println("Texts: " + Host.texts(activity.window.decorView).filter { it.isNotBlank() }.joinToString(" | "))
    }
}
