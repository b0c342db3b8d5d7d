/*
 * Drives SignActivity and EmailSignActivity through email, Google and Facebook sign-in against
 * FirebaseAuth and the user records in FirebaseDatabase. Provider results are built by hand: jwt
 * makes an unsigned token from a subject, name and email, google wraps it in the extra
 * SignActivity reads, and facebook delivers a LoginClient.Result through onActivityResult. Each
 * path ends in assertMainStarted, or in assertStays plus the expected alert texts. First sign-ins
 * are checked for the saved name, surname and credit. System.nanoTime makes the subjects and
 * emails differ between calls.
 */
package com.synerel.betting.tips.football.basketball

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tipsbackend.TipsBackend
import java.util.Base64

/** Sign-in: email, Google and Facebook sign-in on SignActivity, and the first sign-in record. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun start() = Host.start()

    @Test
    fun emailSignIn() {
        // The account is created and then signed out, so the sign-in form itself must sign the
        // user in.
        val email = "${System.nanoTime()}@mail.example"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "right")
        Host.idle()
        FirebaseAuth.getInstance().signOut()
        val sign = signScreen()
        fill(sign, email, "wrong")
        // A wrong password shows the login-failure alert, clears the password field, keeps the
        // email and leaves the user on the screen.
        assertEquals(listOf(s(R.string.error), s(R.string.loginFail)), Host.alert(sign))
        assertEquals("", text(sign, R.id.password))
        assertEquals(email, text(sign, R.id.email))
        assertStays(sign)

        fill(sign, email, "right")
        assertMainStarted(sign)
    }

    @Test
    fun emailFormChecks() {
        val sign = signScreen()
        // An empty email and an email without "@" both give emptyError. A valid email with an
        // empty password gives the generic error, and nobody ends up signed in.
        for (bad in listOf("", "no-at.example")) {
            fill(sign, bad, "pw")
            assertEquals(listOf(s(R.string.info), s(R.string.emptyError)), Host.alert(sign))
        }
        fill(sign, "ok@mail.example", "")
        assertEquals(listOf(s(R.string.info), s(R.string.error)), Host.alert(sign))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun googleSignIn() {
        val sign = signScreen()
        sign.findViewById<View>(R.id.loginWGoogle).performClick()
        val started = shadowOf(sign).nextStartedActivityForResult
        // The Google button must start its sign-in activity for a result with request code 9001.
        // That same intent is answered by receiveResult below.
        assertEquals(9001, started.requestCode)
        val token = jwt("g${System.nanoTime()}", "Grace Hopper", "${System.nanoTime()}@gmail.example")
        // RESULT_OK with the account extra is what SignActivity receives from Google. Finishing
        // the screen signals that sign-in completed.
        shadowOf(sign).receiveResult(started.intent, Activity.RESULT_OK, google(token))
        Host.waitUntil("main") { sign.isFinishing }
        assertMainStarted(sign)
        val record = record()
        // The display name is split into name and surname, and a first record gets a credit of 50.
        // Here the two-word name fills both fields.
        assertEquals(listOf("Grace", "Hopper", 50L), listOf(record["name"], record["surname"], record["credit"]))

        // Known user: straight to MainActivity, the record (server id) untouched.
        FirebaseAuth.getInstance().signOut()
        val again = signScreen()
        googleResult(again, google(token))
        Host.idle()
        assertMainStarted(again)
        // An equal map shows that signing in again did not rewrite the record.
        assertEquals(record, record())

        // Cancelled: no result Intent.
        FirebaseAuth.getInstance().signOut()
        val failed = signScreen()
        // With null data, googleResult answers RESULT_CANCELED.
        googleResult(failed, null)
        assertEquals(listOf(s(R.string.error), s(R.string.loginFail)), Host.alert(failed))
        assertStays(failed)
    }

    @Test
    fun facebookSignIn() {
        val token = jwt("f${System.nanoTime()}", "Ada Byron King", "${System.nanoTime()}@fb.example")
        val sign = signScreen()
        facebook(sign, facebookToken(token))
        Host.waitUntil("main") { sign.isFinishing }
        assertMainStarted(sign)
        val record = record()
        // A three-word display name keeps only its first two words: the first as name and the
        // second as surname.
        assertEquals(listOf("Ada", "Byron", 50L), listOf(record["name"], record["surname"], record["credit"]))

        FirebaseAuth.getInstance().signOut()
        val again = signScreen()
        facebook(again, facebookToken(token))
        Host.idle()
        assertMainStarted(again)
        assertEquals(record, record())

        // The email of an existing email account, from another provider.
        val emailUser = record(Host.signedInUser())
        FirebaseAuth.getInstance().signOut()
        val taken = signScreen()
        facebook(taken, facebookToken(jwt("f${System.nanoTime()}", "Other", emailUser["email"] as String)))
        Host.idle()
        assertEquals(listOf(s(R.string.info), s(R.string.emailDuplicateError)), Host.alert(taken))
        assertStays(taken)

        val error = signScreen()
        // An error result from the SDK gives the same login-failure alert as a cancelled Google
        // sign-in.
        facebook(error, LoginClient.Result.createErrorResult(request, "SDK failure", null))
        Host.idle()
        assertEquals(listOf(s(R.string.error), s(R.string.loginFail)), Host.alert(error))
        assertStays(error)
    }

    @Test
    fun firstSignInRecordWithoutPrize() {
        // With registerPrize set to null, a first record gets credit 0. A one-word name leaves the
        // surname empty. The finally block restores the prize so later tests see it again.
        val prize = TipsBackend.registerPrize
        TipsBackend.registerPrize = null
        try {
            val sign = signScreen()
            googleResult(sign, google(jwt("g${System.nanoTime()}", "Solo", "${System.nanoTime()}@gmail.example")))
            Host.waitUntil("main") { sign.isFinishing }
            assertMainStarted(sign)
            val record = record()
            assertEquals(listOf("Solo", "", 0L), listOf(record["name"], record["surname"], record["credit"]))
        } finally {
            TipsBackend.registerPrize = prize
        }
    }

    @Test
    fun firstSignInRecordFailures() {
        // Two scripted failures of getId are tried: a reply with status "ok" and a failed request.
        // Each must show the login-failure alert and keep the user on the screen.
        for (fail in listOf({ TipsBackend.replyOnce("getId", "{\"status\":\"ok\"}") }, { TipsBackend.failOnce("getId") })) {
            fail()
            val sign = signScreen()
            val token = jwt("g${System.nanoTime()}", "Retry Later", "${System.nanoTime()}@gmail.example")
            googleResult(sign, google(token))
            Host.waitUntil("alert") { Host.alert(sign).isNotEmpty() }
            assertEquals(listOf(s(R.string.error), s(R.string.loginFail)), Host.alert(sign))
            assertStays(sign)
            // The failed try left no account behind, so trying again saves the record; its reply's
            // body comes 2 s late, and the main looper doesn't wait for it.
            TipsBackend.slowOnce("getId")
            // longestIdle is reset here, and staying below 1000 afterwards shows that no single
            // idle of the main looper waited out the slow reply.
            Host.longestIdle = 0
            googleResult(sign, google(token))
            Host.waitUntil("main") { sign.isFinishing }
            assertTrue(Host.longestIdle < 1000)
            assertMainStarted(sign)
            assertEquals("Retry", record()["name"])
            // Signing out lets the next failure case start from the sign-in screen again.
            FirebaseAuth.getInstance().signOut()
        }
    }

    @Test
    fun emailSignUp() {
        val sign = signScreen()
        sign.findViewById<View>(R.id.loginWMail).performClick()
        // Tapping the email button finishes SignActivity at once and opens EmailSignActivity.
        assertTrue(sign.isFinishing)
        val up = Host.next(sign, EmailSignActivity::class.java)!!
        val email = "${System.nanoTime()}@mail.example"
        signUp(up, "Guido", "van Rossum", email, "pw")
        Host.waitUntil("main") { up.isFinishing }
        assertMainStarted(up)
        val record = record()
        // Unlike provider sign-ins, the email sign-up record is also checked for the email field.
        assertEquals(listOf("Guido", "van Rossum", email, 50L), listOf(record["name"], record["surname"], record["email"], record["credit"]))

        FirebaseAuth.getInstance().signOut()
        // A second sign-up with the same email must be refused with emailDuplicateError and stay
        // on the screen.
        val taken = Robolectric.buildActivity(EmailSignActivity::class.java).setup().get()
        signUp(taken, "Alan", "Turing", email, "other")
        assertEquals(listOf(s(R.string.info), s(R.string.emailDuplicateError)), Host.alert(taken))
        assertStays(taken)
    }

    @Test
    fun emailSignUpChecks() {
        val up = Robolectric.buildActivity(EmailSignActivity::class.java).setup().get()
        for (bad in listOf("", "no-at.example")) {
            signUp(up, "A", "B", bad, "pw")
            assertEquals(listOf(s(R.string.info), s(R.string.emptyError)), Host.alert(up))
        }
        // Name, surname and password are blanked one at a time by index 0 to 2, each with a valid
        // new email. Each case gives the generic error.
        for (empty in 0..2) {
            val f = mutableListOf("A", "B", "pw").also { it[empty] = "" }
            signUp(up, f[0], f[1], "${System.nanoTime()}@mail.example", f[2])
            assertEquals(listOf(s(R.string.info), s(R.string.error)), Host.alert(up))
        }
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    /**
     * Fills the four fields by id, taps sign-up and idles so the alert or the next screen is in
     * place when it returns.
     */
    private fun signUp(up: Activity, name: String, surname: String, email: String, password: String) {
        listOf(R.id.name to name, R.id.surname to surname, R.id.email to email, R.id.password to password)
            .forEach { (id, v) -> up.findViewById<EditText>(id).setText(v) }
        up.findViewById<View>(R.id.signupBtn).performClick()
        Host.idle()
    }

    /**
     * The getter builds a new LoginClient.Request on every read. It is shared by the token result
     * and the error result.
     */
    private val request get() = LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email", "public_profile"),
        DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth")

    /**
     * Wraps the jwt string as the AccessToken's token for the test's Facebook application id. The
     * remaining permission and date arguments are left null.
     */
    private fun facebookToken(token: String) = LoginClient.Result.createTokenResult(request,
        AccessToken(token, FacebookSdk.getApplicationId(), "fb", listOf("email"), null, null, null, null, null, null))

    /**
     * Goes through SplashActivity as the app does. The !! fails the test when Host.next finds no
     * SignActivity.
     */
    private fun signScreen(): SignActivity =
        Host.next(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), SignActivity::class.java)!!

    private fun s(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)

    private fun text(a: Activity, id: Int) = a.findViewById<EditText>(id).text.toString()

    private fun fill(sign: Activity, email: String, password: String) {
        sign.findViewById<EditText>(R.id.email).setText(email)
        sign.findViewById<EditText>(R.id.password).setText(password)
        sign.findViewById<View>(R.id.signinBtn).performClick()
        Host.idle()
    }

    /** Class names of the activities started since the last call (Robolectric keeps one list for the app). */
    private fun started(from: Activity) =
        generateSequence { shadowOf(from).nextStartedActivity?.component?.className }.toList()

    /**
     * started drains Robolectric's started-activity list with generateSequence, stopping at the
     * first null. A second call right after would therefore return an empty list.
     */
    private fun assertMainStarted(from: Activity) {
        assertTrue(MainActivity::class.java.name in started(from))
        assertTrue(from.isFinishing)
    }

    private fun assertStays(on: Activity) {
        // The same drain happens here, so any activity started earlier on this screen also counts
        // against it.
        assertFalse(MainActivity::class.java.name in started(on))
        assertFalse(on.isFinishing)
    }

    /**
     * With no argument, this reads the record of the currently signed-in user, and the !! fails if
     * nobody is signed in.
     */
    @Suppress("UNCHECKED_CAST")
    private fun record(uid: String = FirebaseAuth.getInstance().currentUser!!.uid) =
        FirebaseDatabase.getInstance().reference.child("users/$uid").currentValue() as Map<String, Any?>

    /**
     * Builds three parts: a header with alg none, a payload holding sub, name and email, and the
     * literal "sig". Each part is base64url-encoded without padding and joined with dots. For
     * example, the header becomes eyJhbGciOiJub25lIn0.
     */
    private fun jwt(sub: String, name: String, email: String) =
        listOf("{\"alg\":\"none\"}", JSONObject().put("sub", sub).put("name", name).put("email", email).toString(), "sig")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    /** The result Intent as Google's SignInHubActivity returns it: the account under "googleSignInAccount". */
    private fun google(idToken: String) = Intent().putExtra("googleSignInAccount",
        GoogleSignInAccount.zaa("id", idToken, null, null, null, null, null, 0L, "id", emptySet()))

    /**
     * Clicks the Google button, answers the intent it started with RESULT_OK when data is given
     * and RESULT_CANCELED otherwise, then idles so the outcome is visible on return.
     */
    private fun googleResult(sign: Activity, data: Intent?) {
        sign.findViewById<View>(R.id.loginWGoogle).performClick()
        shadowOf(sign).receiveResult(shadowOf(sign).nextStartedActivityForResult.intent,
            if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        Host.idle()
    }

    /** A Facebook login result as the SDK delivers it to SignActivity.onActivityResult. */
    private fun facebook(sign: Activity, result: LoginClient.Result) = shadowOf(sign).callOnActivityResult(
        CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
        Intent().putExtra("com.facebook.LoginFragment:Result", result))
}
