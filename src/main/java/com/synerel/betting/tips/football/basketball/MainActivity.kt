/*
 * Runs the app's main screen: a navigation drawer, the signed-in user's profile and subscription
 * data from Firebase Realtime Database, Google Play Billing purchases and a rewarded ad. During
 * onCreate, validateSubs attaches a database listener, and each time it loads it fills the expiry
 * and sku fields, hides the loading dialog and starts billing. Billing setup then acknowledges
 * subscription history and re-checks with the server each plan whose stored expiry has passed. New
 * purchases reach onPurchasesUpdated, which routes one-time products to verifyWandPurchase and
 * subscriptions to verifyPurchase. Both verifiers send the purchase token, the Firebase ID token
 * and the sku to the server over OkHttp and show the reply as an Alerter banner, sharing
 * loadingDialog and isLoading as the guard against showing the dialog twice.
 */
package com.synerel.betting.tips.football.basketball

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.onesignal.OneSignal
import com.tapadoo.alerter.Alerter
import com.synerel.betting.tips.football.basketball.databinding.ActivityMainBinding
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementing PurchasesUpdatedListener routes every billing flow result into onPurchasesUpdated.
 * Implementing AcknowledgePurchaseResponseListener lets the class pass itself to each
 * acknowledgePurchase call.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding
    private lateinit var database: DatabaseReference
    /**
     * Base URL for the verification endpoints. Tokens and the sku are appended to it as raw path
     * segments.
     */
    private val serverUrl = "https://api.tipsapp.example"
    private var userName: TextView? = null
    private lateinit var billingClient: BillingClient
    private var mRewardedAd: RewardedAd? = null
    private var isBillingConnected = false
    private val client = OkHttpClient()
    /**
     * Shared by startup and both verify calls. isLoading records that show was requested, because
     * DialogFragment.show commits asynchronously and isAdded can still be false straight after it.
     */
    internal var loadingDialog = LoadingDialog()
    private var isLoading = false
    /**
     * Firebase ID token sent in every verify URL. It holds the text "null" until the forced
     * refresh in onCreate succeeds, and each URL uses whatever value it holds when the request is
     * built.
     */
    private var utoken = "null"
    /**
     * Keeps the reference and listener together so onDestroy can detach exactly the listener that
     * was added.
     */
    private var nameListener: Pair<DatabaseReference, ValueEventListener>? = null

    /**
     * Expiry times in seconds for the four plans, read in validateSubs and turned into Calendars
     * by getDate. odds is read from the "twoh" field.
     */
    private var ovun: Long = 0
    private var htft: Long = 0
    private var odds: Long = 0
    private var plat: Long = 0

    /**
     * Product ids stored for each plan. The text "0" means no id, and startBillingCon skips
     * validation for it.
     */
    private var ovunSku = "0"
    private var htftSku = "0"
    private var oddsSku = "0"
    private var platSku = "0"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must be inflated and set as content before any findViewById below, or those
        // lookups return null.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        database = Firebase.database.reference

        //--NavigationMenu
        var shareBtn = findViewById<RelativeLayout>(R.id.shareBtn)
        var userNa = findViewById<RelativeLayout>(R.id.userNa)
        var userNameText = findViewById<TextView>(R.id.userName)
        var userSurnameText = findViewById<TextView>(R.id.userSurname)
        var logoutBtn = findViewById<TextView>(R.id.logoutBtn)
        var privacyBtn = findViewById<RelativeLayout>(R.id.privacyBtn)

        // These drawer views are found from the activity, not through the binding.
        val earnBtn = findViewById<RelativeLayout>(R.id.earnBtn)
        val wpBtn = findViewById<RelativeLayout>(R.id.wpBtn)
        val fbBtn = findViewById<RelativeLayout>(R.id.fbBtn)
        val instaBtn = findViewById<RelativeLayout>(R.id.instaBtn)
        val mailBtn = findViewById<RelativeLayout>(R.id.mailBtn)

        // The empty lambda ignores the init result. loadAd runs from validateSubs right after
        // without waiting for it.
        MobileAds.initialize(this) {}

        // Called before the loading dialog is shown. Without a signed-in user, validateSubs starts
        // SplashActivity and calls finish, but the rest of onCreate still runs.
        setupOnesignal()
        // Starts the listener that later dismisses the dialog shown below and starts billing.
        validateSubs()

        setSupportActionBar(binding.appBarMain.toolbar)
        // The toolbar was set as the action bar on the line above, so the non-null assertion
        // holds.
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        val drawerLayout: DrawerLayout = binding.drawerLayout
        val navView: NavigationView = binding.navView
        val navController = findNavController(R.id.nav_host_fragment_content_main)

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_home
            ), drawerLayout
        )
        // Makes the toolbar title and up button follow the current destination. With the drawer in
        // appBarConfiguration, nav_home shows the drawer icon.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        //---Handle Firebase
        if (!loadingDialog.isAdded && !isLoading) {
            // Dismissed by the first data load in validateSubs, or by hideLoading after a verify
            // call.
            loadingDialog.show(supportFragmentManager, "loadingDialog")
            isLoading = true
        }


        val mauth = FirebaseAuth.getInstance()
        val user = mauth.currentUser
        // Forces a token refresh. Only success is handled, so on failure utoken keeps its previous
        // value.
        user?.getIdToken(true)?.addOnSuccessListener { result ->
            val token = result.token
            if (token != null) {
                utoken = token
            }
        }

        // The client is built here, but its connection starts only in startBillingCon, after the
        // first database load has filled the expiry and sku fields that billing setup compares.
        // enablePendingPurchases is set on every client this class builds.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        privacyBtn.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("https://tipsapp.example/privacy.php")
            startActivity(i)
        }

        // Sends the store link as plain text through the system chooser.
        shareBtn.setOnClickListener {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=com.firetips.bettingtips/"

            )
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
        }

        val mAuth = FirebaseAuth.getInstance()
        val mUser = mAuth.currentUser
        // A second forced token refresh. The user's name and surname are read only after it
        // succeeds and keep updating with later changes until onDestroy. Missing fields display
        // as "null".
        mUser?.getIdToken(true)?.addOnSuccessListener { result ->
            val currentUser = Firebase.auth.currentUser
            // The user is read again when the token callback fires, so a sign-out in between skips
            // the listener.
            currentUser?.let { user ->
                var reference: DatabaseReference =
                    database.child("users").child(currentUser.uid)

                // addValueEventListener fires once with current data and again on every later
                // change, so the name views stay current.
                nameListener = reference to reference.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        userNameText.text = snapshot.child("name").value.toString()
                        userSurnameText.text = snapshot.child("surname").value.toString()
                    }

                    override fun onCancelled(error: DatabaseError) {

                        Log.d("Data", error.message)
                    }

                })

            }
        }

        // The ad is shown only after the user confirms in watchAdAlert.
        earnBtn.setOnClickListener {
            watchAdAlert()
        }

        // Each social button opens the same redirect page in a browser, with a different "to"
        // value choosing the target.
        wpBtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://tipsapp.example/redirect.php?to=wp")
            startActivity(intent)
        }

        fbBtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://tipsapp.example/redirect.php?to=fb")
            startActivity(intent)
        }

        instaBtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://tipsapp.example/redirect.php?to=insta")
            startActivity(intent)
        }

        mailBtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://tipsapp.example/redirect.php?to=mail")
            startActivity(intent)
        }

        // Sign-out happens only after confirmation in logoutAlert.
        logoutBtn.setOnClickListener {
            logoutAlert()
        }

        // Runs on every onCreate, so the dialog appears each time the activity is created while
        // notifications are off.
        checkNotificationPermission(this)

    }

    /**
     * Only reads whether notifications are enabled for the app. No runtime permission is requested
     * here.
     */
    private fun checkNotificationPermission(context: Context) {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            showNotificationPermissionDialog()
        }
    }

    private fun showNotificationPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Bildirim İzni Gerekli")
        builder.setMessage("Bu uygulama bildirim göndermek için izne ihtiyaç duymaktadır. Lütfen ayarlardan bildirim izni verin.")
        // Opens this package's notification settings page. FLAG_ACTIVITY_NEW_TASK starts it in its
        // own task.
        builder.setPositiveButton("Ayarlara Git") { dialog, _ ->
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            startActivity(intent)
            dialog.dismiss()
        }
        builder.setNegativeButton("İptal") { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only globeBtn is handled here; other items fall through to the default handling.
        return when (item.itemId) {
            R.id.globeBtn -> {

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://tipsapp.example/")
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // At nav_home this opens the drawer; on deeper destinations it pops back. The super call
        // runs only when the controller does not handle it.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the profile listener added after the token refresh. It is null when no user or
        // token result arrived.
        nameListener?.let { (reference, listener) -> reference.removeEventListener(listener) }
    }


    /**
     * Keeps the plan expiry and sku fields in sync with the user's database node and drives the
     * first billing connection. The whole body runs again on every change to that node.
     */
    private fun validateSubs() {
        val currentUser = Firebase.auth.currentUser
        currentUser?.let { user ->

            loadAd(user.uid)

            var reference: DatabaseReference = database.child("users").child(currentUser.uid)
            // Listens to the whole user node, so a change to any child, including name, re-runs
            // dismissal, the timer and the billing check below.
            reference.addValueEventListener(object : ValueEventListener {

                override fun onDataChange(snapshot: DataSnapshot) {

                    // Each value is converted with toString then toLong. A stored 1500 becomes
                    // 1500L and later 1,500,000 ms in getDate.
                    ovun = snapshot.child("ovun").value.toString().toLong()
                    htft = snapshot.child("htft").value.toString().toLong()
                    odds = snapshot.child("twoh").value.toString().toLong()
                    plat = snapshot.child("plat").value.toString().toLong()

                    // A missing child gives the text "null" here, which is not "0", so
                    // startBillingCon treats it as an id.
                    ovunSku = snapshot.child("ovun_sku").value.toString()
                    htftSku = snapshot.child("htft_sku").value.toString()
                    oddsSku = snapshot.child("twoh_sku").value.toString()
                    platSku = snapshot.child("plat_sku").value.toString()

                    // isVisible is false while the show transaction is still pending, which is
                    // what the delayed second attempt below covers.
                    if (loadingDialog.isVisible) {
                        loadingDialog.dismiss()
                        isLoading = false
                    }

                    // This is a second dismiss attempt 2000 ms later, in case the dialog was not
                    // yet visible at the first check. The dismiss runs on the UI thread, and the
                    // timer's thread ends after it.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            runOnUiThread {
                                if (loadingDialog.isVisible) {
                                    loadingDialog.dismiss()
                                    isLoading = false
                                }
                            }
                        }
                    }, 2000)

                    // This flag is only read here, so startBillingCon runs on each data change.
                    if (!isBillingConnected) {
                        startBillingCon()
                    }

                }

                override fun onCancelled(error: DatabaseError) {

                    Log.d("Data", error.message)
                }

            })

        } ?: run {

            // No signed-in user: go back to the splash screen and close this activity.
            val intent = Intent(this, SplashActivity::class.java)
            startActivity(intent)
            finish()

        }

    }

    /**
     * Connects the billing client and, on success, acknowledges subscription history and re-checks
     * each expired plan. It depends on the fields that validateSubs set before calling it.
     */
    private fun startBillingCon() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    // Runs before the expiry checks, but both queries are asynchronous, so their
                    // results can arrive in either order.
                    acknowledgeSubs()

                    val now = Calendar.getInstance()
                    // compareTo is positive when now is later than the expiry. For ovun = 1500,
                    // getDate gives 1,500,000 ms after the epoch, the current time is later, and
                    // validateSub runs if ovunSku is not "0".
                    if (now.compareTo(getDate(ovun)) > 0) {
                        if (ovunSku != "0") validateSub(ovunSku)
                    }
                    val now1 = Calendar.getInstance()
                    if (now1.compareTo(getDate(htft)) > 0) {
                        if (htftSku != "0") validateSub(htftSku)
                    }
                    val now2 = Calendar.getInstance()
                    if (now2.compareTo(getDate(odds)) > 0) {
                        if (oddsSku != "0") validateSub(oddsSku)
                    }
                    val now3 = Calendar.getInstance()
                    if (now3.compareTo(getDate(plat)) > 0) {
                        if (platSku != "0") validateSub(platSku)
                    }

                }
            }

            override fun onBillingServiceDisconnected() {

                // Reconnects at once by calling itself, with no delay or retry limit.
                startBillingCon()
            }
        })
    }

    /**
     * Starts a purchase for a product id. The five DIA_ ids are bought as one-time products
     * (INAPP), and every other id as a subscription. If the client is not ready, a fresh client is
     * built and connected first, and the same routing runs once setup succeeds.
     */
    fun purchase(id: String) {
        Log.d("testRun", id)
        if (billingClient.isReady) {
            if (id == InAppName.DIA_100.inAppName) {
                initiateWandPurchase(id)
            } else if (id == InAppName.DIA_500.inAppName) {
                initiateWandPurchase(id)
            } else if (id == InAppName.DIA_1000.inAppName) {
                initiateWandPurchase(id)
            } else if (id == InAppName.DIA_5000.inAppName) {
                initiateWandPurchase(id)
            } else if (id == InAppName.DIA_10000.inAppName) {
                initiateWandPurchase(id)
            } else {
                initiatePurchase(id)
            }
        } else {
            // Replaces the shared client, so later consume, acknowledge and history calls go
            // through this one.
            billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        when (id) {
                            InAppName.DIA_100.inAppName -> {
                                initiateWandPurchase(id)
                            }
                            InAppName.DIA_500.inAppName -> {
                                initiateWandPurchase(id)
                            }
                            InAppName.DIA_1000.inAppName -> {
                                initiateWandPurchase(id)
                            }
                            InAppName.DIA_5000.inAppName -> {
                                initiateWandPurchase(id)
                            }
                            InAppName.DIA_10000.inAppName -> {
                                initiateWandPurchase(id)
                            }
                            else -> {
                                initiatePurchase(id)
                            }
                        }
                    } else {
                        // Failed setup gives a short error toast and no purchase.
                        Toast.makeText(this@MainActivity, "Hata oluştu", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onBillingServiceDisconnected() {

                }
            })
        }
    }

    /**
     * Looks up one subscription id and launches the purchase screen for the first match. The
     * outcome arrives later in onPurchasesUpdated. Empty or null detail lists show itemNotFound,
     * and a non-OK response shows a generic error.
     */
    internal fun initiatePurchase(id: String) {
        val skuList = ArrayList<String>()
        skuList.add(id)
        System.out.println(id)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->
            System.out.println("skuDetailsList " + skuDetailsList)

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                System.out.println("skuDetailsList " + skuDetailsList)
                if (skuDetailsList != null) {
                    if (skuDetailsList.isNotEmpty()) {
                        val flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList[0])
                            .build()
                        // Runs inside the query callback, with the activity as the host of the
                        // purchase screen.
                        billingClient.launchBillingFlow(this@MainActivity, flowParams)
                    } else {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.itemNotFound),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.itemNotFound),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {

                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    /**
     * Same lookup and launch as initiatePurchase, but for one-time (INAPP) products.
     */
    internal fun initiateWandPurchase(id: String) {
        val skuList = ArrayList<String>()
        skuList.add(id)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    if (skuDetailsList.isNotEmpty()) {
                        val flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList[0])
                            .build()
                        billingClient.launchBillingFlow(this@MainActivity, flowParams)
                    } else {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.itemNotFound),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.itemNotFound),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {

                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    /**
     * Handles every purchase flow result. OK purchases are routed by their first product id,
     * already-owned items are acknowledged, and any other non-cancel code shows an error toast.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // The first product id of the purchase (one id per purchase here) is compared with
                // the InAppName values below and sent to the server as the sku path segment.
                val sku = purchase.skus[0]
                val token = purchase.purchaseToken

                // One-time products are verified with the server and consumed so they can be
                // bought again. The consume call starts right away and does not wait for the
                // verify reply, and its result is ignored.
                if (sku == InAppName.DIA_100.inAppName) {
                    verifyWandPurchase(sku, token)
                    // Consume the transaction
                    val consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.consumeAsync(consumeParams) { result, s ->
                        result.responseCode
                    }
                } else if (sku == InAppName.DIA_500.inAppName) {
                    verifyWandPurchase(sku, token)
                    // Consume the transaction
                    val consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.consumeAsync(consumeParams) { result, s ->
                        result.responseCode
                    }
                } else if (sku == InAppName.DIA_1000.inAppName) {
                    verifyWandPurchase(sku, token)
                    // Consume the transaction
                    val consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.consumeAsync(consumeParams) { result, s ->
                        result.responseCode
                    }
                } else if (sku == InAppName.DIA_5000.inAppName) {
                    verifyWandPurchase(sku, token)
                    // Consume the transaction
                    val consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.consumeAsync(consumeParams) { result, s ->
                        result.responseCode
                    }
                } else if (sku == InAppName.DIA_10000.inAppName) {
                    verifyWandPurchase(sku, token)
                    // Consume the transaction
                    val consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.consumeAsync(consumeParams) { result, s ->
                        result.responseCode
                    }
                } else {
                    // Subscriptions are only verified here. In this class they are acknowledged in
                    // acknowledgeSubs during billing setup and in the ITEM_ALREADY_OWNED branch
                    // below.
                    verifyPurchase(sku, token)
                }
            }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchases != null) {
            // Only purchases not yet acknowledged get a request. The results come back in
            // onAcknowledgePurchaseResponse.
            for (purchase in purchases) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)
                }
            }
        } else if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancel ends silently, and every other failure shows this toast.
            Toast.makeText(
                this,
                getString(R.string.error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Only logs success. Failed acknowledgements are not retried here.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("Subscription: ", "Checked")
        }
    }

    /**
     * Sends a subscription purchase to the server and shows the result. The status maps as
     * follows: "error" and unknown values show errorSubVerify, "set_to_zero" shows subEnded,
     * "renew_ok" shows renewSub, and "ok" shows subscribed. A reply without status shows the
     * unknown error, and network or parse failures show the connection error.
     */
    private fun verifyPurchase(sku: String, token: String) {

        // Shows the dialog only if no other caller has it open or pending. hideLoading in the
        // callbacks closes it.
        if (!loadingDialog.isAdded && !isLoading) {
            loadingDialog.show(supportFragmentManager, "loadingDialog")
            isLoading = true
        }

        // Path order is purchase token, Firebase ID token, then sku.
        val url = "$serverUrl/verify_sub/$token/$utoken/$sku"
        // Tokens are left out of the log
        Log.d("testRun", "$serverUrl/verify_sub/$sku")
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp callbacks run off the main thread, so dialog and banner work is posted to
                // the UI thread.
                runOnUiThread {
                    hideLoading()
                    showErrorMsg(1)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    try {
                        // The body is read and parsed inside the UI-thread block, and any
                        // JSONException or IOException falls to the catches below.
                        val responseJson = response.body!!.string()
                        val json = JSONObject(responseJson)
                        hideLoading()
                        if (json.has("status")) {
                            when (json.getString("status")) {
                                "error" -> showErrorMsg(2)
                                "set_to_zero" -> showInfoMsg(1)
                                "renew_ok" -> showSuccessMsg(2)
                                "ok" -> {
                                    showSuccessMsg(1)
                                }
                                else -> showErrorMsg(2)
                            }
                        } else {
                            showErrorMsg(3)
                        }
                    } catch (ex: JSONException) {
                        hideLoading()
                        showErrorMsg(1)
                    } catch (ex: IOException) {
                        hideLoading()
                        showErrorMsg(1)
                    }
                }
            }

        })

    }

    /**
     * Same request flow as verifyPurchase, against the one-time purchase endpoint. Only "ok" shows
     * wandPurchased; every other outcome, including network failure, shows the unknown error
     * (message 3).
     */
    private fun verifyWandPurchase(sku: String, token: String) {

        if (!loadingDialog.isAdded && !isLoading) {
            loadingDialog.show(supportFragmentManager, "loadingDialog")
            isLoading = true
        }

        val url = "$serverUrl/verify_purchase/$token/$utoken/$sku"
        // Tokens are left out of the log
        Log.d("testRun", "$serverUrl/verify_purchase/$sku")
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    hideLoading()
                    showErrorMsg(3)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    try {
                        val responseJson = response.body!!.string()
                        val json = JSONObject(responseJson)
                        hideLoading()
                        if (json.has("status")) {
                            when (json.getString("status")) {
                                "error" -> showErrorMsg(3)
                                "ok" -> {
                                    showSuccessMsg(3)
                                }
                                else -> showErrorMsg(3)
                            }
                        } else {
                            showErrorMsg(3)
                        }
                    } catch (ex: JSONException) {
                        hideLoading()
                        showErrorMsg(3)
                    } catch (ex: IOException) {
                        hideLoading()
                        showErrorMsg(3)
                    }
                }
            }

        })

    }

    /**
     * Looks up a subscription id in the purchase history and re-verifies it. History can include
     * purchases that are no longer active, and the server's status, such as "set_to_zero", is
     * mapped in verifyPurchase.
     */
    private fun validateSub(subSku: String) {
        billingClient.queryPurchaseHistoryAsync(
            BillingClient.SkuType.SUBS
        ) { billingResult, purchasesList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                for (purchase in purchasesList) {
                    // The matched sku itself is sent on. verifyPurchase runs once for every
                    // history record that holds the sku.
                    if (purchase.skus.contains(subSku)) {
                        val sku = subSku
                        val token = purchase.purchaseToken

                        verifyPurchase(sku, token)

                    }
                }
            }
        }
    }

    /**
     * Sends an acknowledge request for every subscription record in the purchase history, with no
     * check on whether it was already acknowledged. Results go to onAcknowledgePurchaseResponse.
     */
    private fun acknowledgeSubs() {
        billingClient.queryPurchaseHistoryAsync(
            BillingClient.SkuType.SUBS
        ) { billingResult, purchasesList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                for (purchase in purchasesList) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)
                }
            }
        }
    }

    /**
     * Asks for confirmation before signing out. On confirm it signs out of Firebase, opens
     * SignActivity and finishes this activity so Back does not return to it.
     */
    private fun logoutAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.logout))
        builder.setMessage(getString(R.string.sureToLogout))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.logout)) { dialog, id ->
                // Sign out and go to the sign-in screen
                Firebase.auth.signOut()
                val intent = Intent(this, SignActivity::class.java)
                startActivity(intent)
                finish()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, id ->
                // Dismiss the dialog
                dialog.dismiss()
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Message 1 is the connection error, 2 the subscription verify error, and any other value the
     * unknown error.
     */
    private fun showErrorMsg(id: Int) {
        val msg = when (id) {
            1 -> getString(R.string.errorConnection)
            2 -> getString(R.string.errorSubVerify)
            else -> getString(R.string.unkownError)
        }

        Alerter.create(this)
            .setTitle(getString(R.string.error))
            .setText(msg)
            .setIcon(R.drawable.ic_error)
            .setBackgroundColorRes(R.color.error_color)
            .show()
    }

    /**
     * Message 1 is subscribed, 2 renewed, 3 one-time purchase done. Any other value falls back to
     * subscribed.
     */
    private fun showSuccessMsg(id: Int) {
        val msg = when (id) {
            1 -> getString(R.string.subscribed)
            2 -> getString(R.string.renewSub)
            3 -> getString(R.string.wandPurchased)
            else -> getString(R.string.subscribed)
        }

        Alerter.create(this)
            .setTitle(getString(R.string.jobSuccessful))
            .setText(msg)
            .setIcon(R.drawable.ic_baseline_check_circle_outline)
            .setBackgroundColorRes(R.color.success_color)
            .show()
    }

    /**
     * Every id currently shows the same subscription-ended text.
     */
    private fun showInfoMsg(id: Int) {
        val msg = when (id) {
            1 -> getString(R.string.subEnded)
            2 -> getString(R.string.subEnded)
            else -> getString(R.string.subEnded)
        }

        Alerter.create(this)
            .setTitle(getString(R.string.info))
            .setText(msg)
            .setIcon(R.drawable.ic_error)
            .setBackgroundColorRes(R.color.info_color)
            .show()
    }

    /**
     * Clears isLoading only when the dialog is visible. If show is still pending, the flag stays
     * true and later show requests are skipped.
     */
    private fun hideLoading() {
        if (loadingDialog.isVisible) {
            loadingDialog.dismiss()
            isLoading = false
        }
    }

    /**
     * Confirmation before showAd. Cancel only closes the dialog.
     */
    private fun watchAdAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.watchAd))
        builder.setMessage(getString(R.string.watchAdDes))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                // Show the rewarded ad
                showAd()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, id ->
                // Dismiss the dialog
                dialog.dismiss()
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Loads one rewarded ad and keeps it in mRewardedAd, or null on failure. The uid is attached
     * as the server-side verification user id so reward callbacks can name the user.
     */
    private fun loadAd(uid: String) {
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(
            this,
            "YOUR_REWARDED_AD_UNIT_ID",
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mRewardedAd = null
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    mRewardedAd = rewardedAd

                    val options = ServerSideVerificationOptions.Builder()
                        .setUserId(uid)
                        .build()

                    mRewardedAd?.setServerSideVerificationOptions(options)
                }
            })
    }

    private fun showAd() {
        if (mRewardedAd != null) {
            // The earned-reward callback is empty. The only user data sent with the ad is the uid
            // set in loadAd.
            mRewardedAd?.show(this, OnUserEarnedRewardListener() {})
        } else {

            // Shown when no ad has loaded yet or the load failed.
            Toast.makeText(
                this,
                getString(R.string.adNotReady),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun setupOnesignal() {
        // Verbose output goes to logcat, and no visual log alerts are shown.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
    }

    // The timestamp is in seconds
    fun getDate(timestamp: Long): Calendar {
        // Multiplies seconds by 1000 for epoch milliseconds: 1500 gives 1,500,000. The locale does
        // not change the instant that compareTo uses.
        val calendar = Calendar.getInstance(Locale.ENGLISH)
        calendar.timeInMillis = timestamp * 1000
        return calendar
    }

}
