package com.synerel.betting.tips.football.basketball

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

/**
 * Launcher: a signed-in user goes to MainActivity, anyone else to SignActivity. No layout.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val next = if (FirebaseAuth.getInstance().currentUser != null) {
            MainActivity::class.java
        } else {
            SignActivity::class.java
        }
        startActivity(Intent(this, next))
        // finish removes the launcher, so Back from the next screen leaves the app.
        finish()
    }
}
