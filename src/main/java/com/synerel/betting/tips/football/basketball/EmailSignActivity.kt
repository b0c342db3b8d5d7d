package com.synerel.betting.tips.football.basketball

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuthUserCollisionException

/**
 * Email sign-up. Reuses SignActivity's checks, alerts, progress dialog and new-user record; its
 * onCreate sets up auth and the database before this screen's own layout replaces the sign-in one.
 */
class EmailSignActivity : SignActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_sign)

        val nameInp: EditText = findViewById(R.id.name)
        val surnameInp: EditText = findViewById(R.id.surname)
        val emailInp: EditText = findViewById(R.id.email)
        val passInp: EditText = findViewById(R.id.password)
        val signupBtn: Button = findViewById(R.id.signupBtn)

        signupBtn.setOnClickListener {
            val name = nameInp.text.toString()
            val surname = surnameInp.text.toString()
            val email = emailInp.text.toString()
            val pass = passInp.text.toString()

            // As on the sign-in form: a bad or empty email shows emptyError, any other empty field
            // shows the error string.
            if (!email.isEmailValid()) {
                showInfoMsg(getString(R.string.emptyError))
            } else if (name == "" || surname == "" || pass == "") {
                showInfoMsg(getString(R.string.error))
            } else {
                showProgressBar()
                auth.createUserWithEmailAndPassword(email, pass)
                    .addOnCompleteListener(this) { task ->
                        val user = auth.currentUser
                        if (task.isSuccessful && user != null) {
                            // Name and surname as typed (a display name would be split on spaces).
                            newUserSave(user.uid, name, user.email, surname)
                        } else if (task.exception is FirebaseAuthUserCollisionException) {
                            showInfoMsg(getString(R.string.emailDuplicateError))
                        } else {
                            errorAlert()
                        }
                        hideProgressBar()
                    }
            }
        }
    }
}
