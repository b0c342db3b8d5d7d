// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served from the package
// registries here). Accounts, passwords and ID tokens live in memory, one FirebaseAuth per process.
// Only the members the app and the backend stand-in use. Tasks complete on the main looper.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor() {
    private class Account(val key: String, val user: FirebaseUser, val password: String?)

    private val accounts = HashMap<String, Account>() // "password:<email>" or "<provider>:<sub>"
    private val tokens = ConcurrentHashMap<String, String>() // ID token -> uid

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = complete {
        val account = synchronized(accounts) { accounts[passwordKey(email)] }
        if (account == null || account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("The email or password is wrong.")
        }
        AuthResult(account.user, AdditionalUserInfo(isNewUser = false))
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = complete {
        val user = synchronized(accounts) {
            if (emailTaken(email)) {
                throw FirebaseAuthUserCollisionException("The email address is already in use by another account.")
            }
            FirebaseUser(this, newUid(), null, email.trim()).also {
                accounts[passwordKey(email)] = Account(passwordKey(email), it, password)
            }
        }
        AuthResult(user, AdditionalUserInfo(isNewUser = true))
    }

    /** Reads the credential's token as a JWT (signature not checked); claims sub, name, email. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = complete {
        val claims = try {
            JSONObject(String(Base64.getUrlDecoder().decode(credential.token!!.split('.')[1])))
        } catch (e: Exception) {
            throw FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed.")
        }
        val sub = claims.optString("sub").ifEmpty {
            throw FirebaseAuthInvalidCredentialsException("The supplied auth credential has no subject.")
        }
        val email = claims.optString("email").ifEmpty { null }
        val key = "${credential.provider}:$sub"
        synchronized(accounts) {
            accounts[key]?.let { return@complete AuthResult(it.user, AdditionalUserInfo(isNewUser = false)) }
            if (email != null && emailTaken(email)) {
                throw FirebaseAuthUserCollisionException(
                    "An account already exists with the same email address but different sign-in credentials."
                )
            }
            val user = FirebaseUser(this, newUid(), claims.optString("name").ifEmpty { null }, email)
            accounts[key] = Account(key, user, null)
            AuthResult(user, AdditionalUserInfo(isNewUser = true))
        }
    }

    fun signOut() {
        currentUser = null
    }

    /** Removes the user's account at once; signs the user out when the task completes. */
    internal fun delete(user: FirebaseUser): Task<Void> {
        synchronized(accounts) { accounts.values.removeAll { it.user.uid == user.uid } }
        val source = TaskCompletionSource<Void>()
        Handler(Looper.getMainLooper()).post {
            if (currentUser?.uid == user.uid) currentUser = null
            source.setResult(null)
        }
        return source.task
    }

    /** For the backend stand-in: the uid whose ID token this is, or null when unknown. */
    fun uidForToken(token: String): String? = tokens[token]

    internal fun newIdToken(uid: String): String =
        ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
            .also { tokens[it] = uid }

    private fun passwordKey(email: String) = "password:" + email.trim().lowercase()

    private fun emailTaken(email: String) = accounts.values.any { it.user.email.equals(email.trim(), ignoreCase = true) }

    private fun newUid() = (1..28).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    /** Runs the account work now; signs the user in and completes the task later on the main looper. */
    private fun complete(work: () -> AuthResult): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        val outcome = try { Result.success(work()) } catch (e: Exception) { Result.failure(e) }
        Handler(Looper.getMainLooper()).post {
            outcome.onSuccess { currentUser = it.user; source.setResult(it) }
                .onFailure { source.setException(it as Exception) }
        }
        return source.task
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val displayName: String?,
    val email: String?,
) {
    /** Always a fresh random token, which FirebaseAuth.uidForToken maps back to this uid. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val source = TaskCompletionSource<GetTokenResult>()
        val token = auth.newIdToken(uid)
        Handler(Looper.getMainLooper()).post { source.setResult(GetTokenResult(token)) }
        return source.task
    }

    fun delete(): Task<Void> = auth.delete(this)
}

class GetTokenResult(val token: String?)

class AuthResult(val user: FirebaseUser?, val additionalUserInfo: AdditionalUserInfo?)

class AdditionalUserInfo(val isNewUser: Boolean)

open class AuthCredential internal constructor(val provider: String, internal val token: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential("facebook.com", accessToken)
}

/** Email already used by another account (real SDK: a FirebaseAuthException). */
class FirebaseAuthUserCollisionException(message: String) : Exception(message)

/** Wrong email or password, or an unreadable credential (real SDK: a FirebaseAuthException). */
class FirebaseAuthInvalidCredentialsException(message: String) : Exception(message)
