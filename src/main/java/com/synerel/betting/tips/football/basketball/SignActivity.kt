/*
 * Signs a user in with Firebase Authentication by email and password, Google, or Facebook, then
 * opens MainActivity and finishes. Google and Facebook replies arrive in onActivityResult, which
 * hands the Google account to firebaseAuthWithGoogle and forwards every result to callbackManager,
 * whose callback calls handleFacebookAccessToken. When Firebase reports a first sign-in,
 * newUserSave asks the server for an integer id over OkHttp and writes a UserData record under
 * users/<uid> in the Realtime Database before moving on. All lateinit fields are set in onCreate,
 * so every other method depends on it having run.
 */
package com.synerel.betting.tips.football.basketball

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.tapadoo.alerter.Alerter
import com.synerel.betting.tips.football.basketball.data.UserData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * The suppression covers deprecated calls used here, such as startActivityForResult and
 * onActivityResult.
 */
@Suppress("DEPRECATION")
open class SignActivity : AppCompatActivity() {

    /**
     * Used only by newUserSave for its single GET request.
     */
    private val client = OkHttpClient()
    /**
     * The reply must be a JSON object with an integer "id"; "register_prize" is optional.
     */
    private var serverUrl = "https://api.backend.example/getId"

    /**
     * showProgressBar and hideProgressBar both check isVisible on this one instance, so repeated
     * calls neither stack dialogs nor dismiss a hidden one.
     */
    private var loadingDialog = LoadingDialog()
    private lateinit var database: DatabaseReference
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Protected so subclasses reach the same instance; newUserSave deletes its currentUser when
     * saving the record fails.
     */
    protected lateinit var auth: FirebaseAuth
    /**
     * Only sees Facebook results because onActivityResult forwards every result to it.
     */
    private lateinit var callbackManager: CallbackManager

    private lateinit var loginWgoogle: CardView
    private lateinit var loginWfacebook: CardView
    /**
     * The Facebook SDK button; the loginWfacebook card clicks it, so both start the same login and
     * callback.
     */
    private lateinit var fbBtn: LoginButton
    private lateinit var loginWmail: CardView
    private lateinit var signinBtn: Button
    private lateinit var emailInp: EditText
    private lateinit var passInp: EditText


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign)

        auth = Firebase.auth

        database = Firebase.database.reference

        // requestIdToken with the web client id is what makes account.idToken available for the
        // Firebase Google credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()


        callbackManager = CallbackManager.Factory.create()
        // Clears any Facebook session left from before, so the login button begins a fresh login.
        LoginManager.getInstance().logOut()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        loginWgoogle = findViewById(R.id.loginWGoogle)
        loginWfacebook = findViewById(R.id.loginWfacebook)
        fbBtn = findViewById(R.id.fb_btn)
        loginWmail = findViewById(R.id.loginWMail)
        emailInp = findViewById(R.id.email)
        passInp = findViewById(R.id.password)
        signinBtn = findViewById(R.id.signinBtn)


        // Checks run in order: email format, then a non-empty password, then Firebase; e.g. a
        // valid email with an empty password shows the R.string.error message and never calls
        // Firebase.
        signinBtn.setOnClickListener {
            val email: String = emailInp.text.toString()
            val pass: String = passInp.text.toString()

            // isEmailValid fails on an empty string before the address pattern is tried.
            if (email.isEmailValid()){
                if (pass != ""){
                    showProgressBar()
                    // Bound to this activity, so the listener is removed if the activity stops
                    // before the task completes.
                    auth.signInWithEmailAndPassword(email, pass)
                        .addOnCompleteListener(this) { task ->
                            hideProgressBar()
                            if (task.isSuccessful) {
                                startActivity(Intent(baseContext, MainActivity::class.java))
                                // Finishing removes this screen from the back stack once signed
                                // in.
                                finish()
                            }else{
                                errorAlert()
                                // Only the password is cleared, leaving the email for another try.
                                passInp.text.clear()
                            }

                        }
                }else{
                    showInfoMsg(getString(R.string.error))
                }
            }else{
                showInfoMsg(getString(R.string.emptyError))
            }
        }

        loginWgoogle.setOnClickListener {
            signIn()
        }

        loginWfacebook.setOnClickListener {
            // Facebook login goes through fbBtn so its result reaches the callback registered
            // below.
            fbBtn.performClick()
        }

        loginWmail.setOnClickListener {
            startActivity(Intent(baseContext, EmailSignActivity::class.java))
            finish()
        }

        // Asks Facebook for email and public_profile access on login.
        fbBtn.setReadPermissions("email", "public_profile")
        fbBtn.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.d(TAG, "facebook:onSuccess:$loginResult")
                handleFacebookAccessToken(loginResult.accessToken)
            }

            // A cancelled Facebook login changes nothing and shows no alert.
            override fun onCancel() {

            }

            override fun onError(error: FacebookException) {
                errorAlert()
            }
        })
            val tvTerms: TextView = findViewById(R.id.regTextBottom)
            // Lets links in the terms text respond to taps.
            tvTerms.movementMethod = LinkMovementMethod.getInstance()

    }

    private fun signIn() {
        val signInIntent: Intent = googleSignInClient.signInIntent
        // RC_SIGN_IN marks the request so onActivityResult can pick out the Google reply.
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            IdpResponse.fromResultIntent(data)


            try {
                // getResult throws ApiException when Google sign-in fails or is cancelled, which
                // lands in the catch and shows the error alert.
                val account = task.getResult(ApiException::class.java)!!
                Log.d(TAG, "firebaseAuthWithGoogle:" + account.id)
                firebaseAuthWithGoogle(account.idToken!!)
            } catch (e: ApiException) {
                errorAlert()
            }

        }

        // Runs for every request code, including RC_SIGN_IN, so Facebook login replies reach the
        // callback set in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:$token")

        // Turns the Facebook access token string into a Firebase credential.
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d(TAG, "signInWithCredential:success")
                    val user = auth.currentUser
                    // A first sign-in with this account saves the user record before opening
                    // MainActivity; later sign-ins go straight on. A missing display name is
                    // passed as "".
                    if (task.result?.additionalUserInfo?.isNewUser==true && user != null){
                        newUserSave(user.uid, user.displayName ?: "", user.email)
                    }else{
                        hideProgressBar()
                        startActivity(Intent(baseContext, MainActivity::class.java))
                        finish()
                    }
                } else {

                    // Firebase raises this when the account's email already belongs to an account
                    // under another sign-in method, so a specific message replaces the generic
                    // alert.
                    if (task.exception is FirebaseAuthUserCollisionException) {
                        showInfoMsg(getString(R.string.emailDuplicateError))
                    } else {
                        errorAlert()
                    }
                    // Ends the Facebook session after any failed Firebase sign-in, so the next tap
                    // starts over.
                    LoginManager.getInstance().logOut()

                }
            }
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        showProgressBar()
        // The second argument is the access token, not needed when an ID token is given.
        val credential: AuthCredential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d(TAG, "signInWithCredential:success")
                    val user = auth.currentUser
                    // Same new-user rule as the Facebook path: a first sign-in goes through
                    // newUserSave, later ones open MainActivity directly.
                    if (task.result?.additionalUserInfo?.isNewUser==true && user != null){
                        newUserSave(user.uid, user.displayName ?: "", user.email)
                    }else{
                        hideProgressBar()
                        startActivity(Intent(baseContext, MainActivity::class.java))
                        finish()
                    }
                } else {
                    errorAlert()
                }
                hideProgressBar()
            }
    }


    /** With [surname] (the sign-up form's two fields) [username] is the name as typed; without, it is split below. */
    protected fun newUserSave(id: String, username: String, email:String?, surname: String? = null){
        // A bare GET with no body or headers to serverUrl.
        val request = Request.Builder()
            .url(serverUrl)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp runs callbacks on a background thread, so alerts and activity changes go
                // through runOnUiThread. Each failure of this save deletes the account just made, so
                // the next sign-in is a first one again and saves the record.
                runOnUiThread {
                    auth.currentUser?.delete()
                    errorAlert()
                }

            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread; a failed read counts as a failed call.
                val body = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(body)
                        // Without "id" nothing is saved and the new account is deleted below.
                        if (jsonObject.has("id")) {
                            val serverId = jsonObject.getInt("id")
                            // With no surname the typed name is split on single spaces: "A B C"
                            // gives name "A" and lastName "B", dropping "C"; a single word leaves
                            // lastName "".
                            val names = if (surname == null) username.split(" ").toTypedArray() else arrayOf(username, surname)
                            val name = names.getOrNull(0) ?: ""
                            val lastName = names.getOrNull(1) ?: ""

                            // A missing register_prize counts as 0.
                            val registerPrize: Int = if (jsonObject.has("register_prize")){
                                jsonObject.getInt("register_prize")
                            }else{
                                0
                            }

                            // Only the first five values come from this call; the rest are fixed
                            // zero numbers and "0" strings.
                            val userData = UserData(
                                serverId, name, lastName, email, registerPrize,
                                0, 0, 0, 0, "0", "0", "0", "0", "0"
                            )

                            // MainActivity opens only after this write succeeds. Any failure
                            // (network, bad JSON, no "id", the write) shows the error alert and
                            // stays here.
                            database.child("users").child(id).setValue(userData)
                                .addOnSuccessListener {
                                    hideProgressBar()
                                    startActivity(Intent(baseContext, MainActivity::class.java))
                                    finish()
                                }
                                .addOnFailureListener {
                                    auth.currentUser?.delete()
                                    errorAlert()
                                }

                        } else {
                            auth.currentUser?.delete()
                            errorAlert()
                        }
                    } catch (e: JSONException) {
                        auth.currentUser?.delete()
                        errorAlert()
                        Log.d(TAG, e.toString())
                    } catch (e: IOException) {
                        errorAlert()
                        Log.d(TAG, e.toString())
                    }
                }
            }
        })
    }

    /**
     * Shows the given text under the info title on the info colour.
     */
    protected fun showInfoMsg(iText: String) {

        Alerter.create(this)
            .setTitle(getString(R.string.info))
            .setText(iText)
            .setIcon(R.drawable.ic_error)
            .setBackgroundColorRes(R.color.info_color)
            .show()

    }


    /**
     * Always shows the same login failure text, whatever went wrong.
     */
    protected fun errorAlert(){

        Alerter.create(this)
            .setTitle(getString(R.string.error))
            .setText(getString(R.string.loginFail))
            .setIcon(R.drawable.ic_error)
            .setBackgroundColorRes(R.color.error_color)
            .show()

    }

    protected fun showProgressBar() {
        if (!loadingDialog.isVisible) {
            loadingDialog.show(supportFragmentManager, "loadingDialog")
        }
    }

    protected fun hideProgressBar() {
        if (loadingDialog.isVisible) {
            loadingDialog.dismiss()
        }
    }


    companion object {
        private const val TAG = "GoogleActivity"
        /**
         * Compared only in onActivityResult to recognise the Google sign-in reply.
         */
        private const val RC_SIGN_IN = 9001
    }

    /**
     * Declared as a member extension, so it needs a SignActivity as receiver in scope, as inside
     * this class.
     */
    fun String.isEmailValid(): Boolean {
        return !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }
}
