/*
 * Runs a shop screen where a signed-in user buys subscriptions and diamond in-app products. When
 * the view is created, it builds a Play Billing client and connects it, reconnecting whenever the
 * service drops. It also listens to the user's record in Firebase Realtime Database and turns each
 * stored expiry timestamp into a subscribed flag. Button taps read those flags and either open a
 * period-choice dialog (first recording the item in itemToSub) or pass a product name to
 * MainActivity.purchase. The dialogs call back through onClick and onClickPurchase, and purchase
 * updates from this fragment's billing client are acknowledged if needed and then handed to
 * verifyPurchaseOnServer.
 */
package com.synerel.betting.tips.football.basketball.pages

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.synerel.betting.tips.football.basketball.InAppName
import com.synerel.betting.tips.football.basketball.MainActivity
import com.synerel.betting.tips.football.basketball.PurchaseDialog
import com.synerel.betting.tips.football.basketball.PurchaseDialogListener
import com.synerel.betting.tips.football.basketball.PurchaseWandDialog
import com.synerel.betting.tips.football.basketball.PurchaseWandListener
import com.synerel.betting.tips.football.basketball.R
import com.synerel.betting.tips.football.basketball.SplashActivity
import com.synerel.betting.tips.football.basketball.SubsItemName
import com.synerel.betting.tips.football.basketball.SubsPacketName
import com.synerel.betting.tips.football.basketball.SubsTimeName
import java.util.Calendar
import java.util.Locale

/**
 * Implements both dialog listener interfaces because the two dialogs below are built with this
 * fragment as their listener, so a choice in either dialog returns here.
 */
class ShopFragment : Fragment(), PurchaseDialogListener, PurchaseWandListener {
    private lateinit var database: DatabaseReference

    /**
     * The four flags start false and are set to true in onDataChange when the matching expiry lies
     * in the future. Until the first snapshot arrives, every button behaves as if nothing is
     * subscribed.
     */
    private var isOvunSub = false
    private var isHtftSub = false
    private var isOddsSub = false
    private var isPlatSub = false

    /**
     * Holds which item the period dialog is for: 0 ovun, 1 htft, 2 odds, 3 plat. Each button sets
     * it before showing purchaseDialog, and onClick reads it afterwards, so it must be written
     * before the dialog opens.
     */
    private var itemToSub = 0

    /**
     * One dialog instance of each kind is kept and reused, which is why the click handlers check
     * isAdded before calling show, so a double tap cannot add it twice.
     */
    private var purchaseDialog = PurchaseDialog(this)
    private var purchaseWandDialog = PurchaseWandDialog(this)

    private lateinit var billingClient: BillingClient
    /**
     * The billing client calls this for every purchase update it reports. An OK result with a list
     * passes each purchase to handlePurchase, a user cancel shows a short toast, and every other
     * code shows the library's debug message.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(context, "Purchase canceled", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Error: ${billingResult.debugMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_shop, container, false)

        database = Firebase.database.reference

        // Null when nobody is signed in, which sends the user to SplashActivity below instead of
        // attaching the database listener.
        val auth = Firebase.auth.currentUser

        val buyDiamondButton = rootView.findViewById<Button>(R.id.buyDiamondBtn)

        val ovunButton = rootView.findViewById<Button>(R.id.ovunBtn)
        val htftButton = rootView.findViewById<Button>(R.id.htftBtn)
        val oddsButton = rootView.findViewById<Button>(R.id.oddsBtn)
        val platButton = rootView.findViewById<Button>(R.id.platBtn)

        val packet1Button = rootView.findViewById<Button>(R.id.packet1btn)
        val packet2Button = rootView.findViewById<Button>(R.id.packet2btn)

        // setListener routes every purchase update from this client to purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(requireContext())
            .enablePendingPurchases()  // Bekleyen satın almalar özelliğini aktifleştir
            .setListener(purchasesUpdatedListener)
            .build()

        // Must come after the builder above, since startBillingClient uses the lateinit
        // billingClient.
        startBillingClient() // BillingClient'ı başlat

        if (auth != null) {
            // The user's values live under users/<uid>, keyed by the Firebase Auth uid.
            val userValuesDatabase = database.child("users").child(auth.uid)
            // addValueEventListener delivers the current snapshot and then every later change, so
            // the flags follow updates while the listener stays registered.
            userValuesDatabase.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing child gives null, which leaves the expiry at 0. That is the epoch,
                    // so the later comparison marks the item as not subscribed.
                    val ovunData = dataSnapshot.child("ovun").getValue()

                    var ovunSubTime: Long = 0

                    if (ovunData != null) {
                        ovunSubTime = ovunData.toString().toLong()
                    }

                    val htftData = dataSnapshot.child("htft").getValue()

                    var htftSubTime: Long = 0

                    if (htftData != null) {
                        htftSubTime = htftData.toString().toLong()
                    }

                    // The odds subscription is read from the child named "twoh", not "odds".
                    val oddsData = dataSnapshot.child("twoh").getValue()

                    var oddsSubTime: Long = 0

                    if (oddsData != null) {
                        oddsSubTime = oddsData.toString().toLong()
                    }

                    val platData = dataSnapshot.child("plat").getValue()

                    var platSubTime: Long = 0

                    if (platData != null) {
                        platSubTime = platData.toString().toLong()
                    }

                    // Each stored value is in seconds. getDate scales it to milliseconds, so a
                    // stored 1700000000 becomes 1700000000000 ms, and the flag turns true only if
                    // the current moment is before it.
                    val now = Calendar.getInstance()

                    if (now.before(getDate(ovunSubTime))) {
                        isOvunSub = true
                    }
                    if (now.before(getDate(htftSubTime))) {
                        isHtftSub = true
                    }
                    if (now.before(getDate(oddsSubTime))) {
                        isOddsSub = true
                    }
                    if (now.before(getDate(platSubTime))) {
                        isPlatSub = true
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.d("Data", databaseError.getMessage())
                }
            })
        } else {
            // Without a user, this opens SplashActivity and finishes the host activity. The click
            // listeners below are still attached to the view that is returned.
            val intent = Intent(activity, SplashActivity::class.java)
            startActivity(intent)
            activity?.finish()
        }

        // Items already held show alreadySub. Otherwise the handler records index 0 and opens the
        // period dialog, whose onClick callback finishes the purchase.
        ovunButton.setOnClickListener() {
            if (isOvunSub) {
                Toast.makeText(activity, getString(R.string.alreadySub), Toast.LENGTH_LONG).show()
            } else {
                itemToSub = 0

                if (!purchaseDialog.isAdded) {
                    // Null when the fragment is not attached, in which case the tap does nothing.
                    val fragmentManager = fragmentManager

                    if (fragmentManager != null) {
                        purchaseDialog.show(fragmentManager, "purchaseDialog")
                    }
                }
            }
        }

        htftButton.setOnClickListener() {
            if (isHtftSub) {
                Toast.makeText(activity, getString(R.string.alreadySub), Toast.LENGTH_LONG).show()
            } else {
                itemToSub = 1

                if (!purchaseDialog.isAdded) {
                    val fragmentManager = fragmentManager
                    if (fragmentManager != null) {
                        purchaseDialog.show(fragmentManager, "purchaseDialog")
                    }
                }
            }
        }

        oddsButton.setOnClickListener() {
            if (isOddsSub) {
                Toast.makeText(activity, getString(R.string.alreadySub), Toast.LENGTH_LONG).show()
            } else {
                itemToSub = 2

                if (!purchaseDialog.isAdded) {
                    val fragmentManager = fragmentManager

                    if (fragmentManager != null) {
                        purchaseDialog.show(fragmentManager, "purchaseDialog")
                    }
                }
            }
        }

        platButton.setOnClickListener() {
            if (isPlatSub) {
                Toast.makeText(activity, getString(R.string.alreadySub), Toast.LENGTH_LONG).show()
            } else {
                itemToSub = 3

                if (!purchaseDialog.isAdded) {
                    val fragmentManager = fragmentManager

                    if (fragmentManager != null) {
                        purchaseDialog.show(fragmentManager, "purchaseDialog")
                    }
                }
            }
        }

        // Diamonds have no subscription check, so this only opens the amount dialog, and
        // onClickPurchase maps the chosen index to a product.
        buyDiamondButton.setOnClickListener() {
            if (!purchaseWandDialog.isAdded) {
                val fragmentManager = fragmentManager

                if (fragmentManager != null) {
                    purchaseWandDialog.show(fragmentManager, "purchaseWandDialog")
                }
            }
        }

        // Packet 1 is refused if odds or plat is active. Packet 2 below is refused if any of the
        // four items is active.
        packet1Button.setOnClickListener() {
            if (isOddsSub || isPlatSub) {
                Toast.makeText(activity, getString(R.string.alreadySubPacket), Toast.LENGTH_LONG).show()
            } else {
                // The purchase is delegated to MainActivity. If the host activity is any other
                // type, the safe cast yields null and nothing is bought.
                val activity = activity as? MainActivity

                if (activity != null) {
                    activity.purchase(SubsPacketName.PACKET_1.packetName)
                }
            }
        }

        packet2Button.setOnClickListener() {
            if (isOddsSub || isPlatSub || isOvunSub || isHtftSub) {
                Toast.makeText(activity, getString(R.string.alreadySubPacket), Toast.LENGTH_LONG).show()
            } else {
                val activity = activity as? MainActivity

                if (activity != null) {
                    activity.purchase(SubsPacketName.PACKET_2.packetName)
                }
            }
        }

        return rootView
    }

    /**
     * On a successful setup, it queries the subscription list. On a disconnect, it calls itself
     * again at once, with no delay or retry limit.
     */
    private fun startBillingClient() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingClient", "Billing Setup Finished")
                    queryAvailableSubscriptions()  // ABONELİKLERİ SORGUYORUZ
                } else {
                    Log.e("BillingClient", "Error setting up billing: ${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("BillingClient", "Billing Service Disconnected")
                startBillingClient()  // BAĞLANTI KESİLDİĞİNDE TEKRAR DENEMEK İÇİN
            }
        })
    }

    /**
     * Asks for details of four fixed subscription ids and only logs the returned ids or the error.
     * Nothing from the result is stored or shown.
     */
    private fun queryAvailableSubscriptions() {
        val skuList = listOf("htft-1m", "htft-3m", "htft-6m", "htft-1y")
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)  // ABONELİK İÇİN
            .build()

        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (skuDetails in skuDetailsList) {
                    // MEVCUT ABONELİKLERİ GÖSTER
                    Log.d("BillingClient", "Available SKU: ${skuDetails.sku}")
                }
            } else {
                Log.e("BillingClient", "Error querying SKUs: ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Uses only the first product id of the purchase and returns if there is none. States other
     * than PURCHASED, such as pending, are ignored.
     */
    private fun handlePurchase(purchase: Purchase) {
        val sku = purchase.skus.firstOrNull() ?: return
        val purchaseToken = purchase.purchaseToken

        // ABONELİK SATIN ALINDI VE HENÜZ İŞLENMEDİYSE İŞLE
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                // Verification runs only inside the OK branch of the acknowledgement, so a failed
                // acknowledgement ends here without reaching verifyPurchaseOnServer.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d("BillingClient", "Purchase acknowledged")

                        verifyPurchaseOnServer(sku, purchaseToken)
                    }
                }
            } else {
                // ABONELİK ZATEN ONAYLANMIŞ, SUNUCUYA DOĞRULAYIN
                verifyPurchaseOnServer(sku, purchaseToken)
            }
        }
    }

    /**
     * Writes the SKU to the log. The token parameter is not used in the body.
     */
    private fun verifyPurchaseOnServer(sku: String, token: String) {
        Log.d("BillingClient", "Verify purchase on server: SKU=$sku")
    }

    /**
     * Called by PurchaseDialog with the chosen period index. The product name is the item prefix
     * from itemToSub followed by the period suffix, so itemToSub 1 with sub_id 2 gives
     * HT_FT.subsItemName + MONTHLY_6.subsTimeName.
     */
    override fun onClick(sub_id: Int) {
        var item = ""
        var time = ""

        when (sub_id) {
            0 -> {
                time = SubsTimeName.MONTHLY_1.subsTimeName
            }
            1 -> {
                time = SubsTimeName.MONTHLY_3.subsTimeName
            }
            2 -> {
                time = SubsTimeName.MONTHLY_6.subsTimeName
            }
            3 -> {
                time = SubsTimeName.YEARLY_1.subsTimeName
            }
            else -> {
                // Unknown period indexes fall back to one month, just as unknown item indexes fall
                // back to OYUN below.
                time = SubsTimeName.MONTHLY_1.subsTimeName
            }
        }

        when (itemToSub) {
            0 -> {
                item = SubsItemName.OYUN.subsItemName
            }
            1 -> {
                item = SubsItemName.HT_FT.subsItemName
            }
            2 -> {
                item = SubsItemName.ODDS.subsItemName
            }
            3 -> {
                item = SubsItemName.PLAT.subsItemName
            }
            else -> {
                item = SubsItemName.OYUN.subsItemName
            }
        }

        // If the host is not a MainActivity, the built name is dropped without a purchase.
        val activity = activity as? MainActivity

        if (activity != null) {
            activity.purchase(item + time)
        }
    }

    /**
     * Called by PurchaseWandDialog with the chosen amount. Indexes 0 to 4 map to DIA_100, DIA_500,
     * DIA_1000, DIA_5000 and DIA_10000, and any other index does nothing.
     */
    override fun onClickPurchase(buy_id: Int) {
        val activity = activity as? MainActivity

        when (buy_id) {
            0 -> {
                if (activity != null) {
                    activity.purchase(InAppName.DIA_100.inAppName)
                }
            }
            1 -> {
                if (activity != null) {
                    activity.purchase(InAppName.DIA_500.inAppName)
                }
            }
            2 -> {
                if (activity != null) {
                    activity.purchase(InAppName.DIA_1000.inAppName)
                }
            }
            3 -> {
                if (activity != null) {
                    activity.purchase(InAppName.DIA_5000.inAppName)
                }
            }
            4 -> {
                if (activity != null) {
                    activity.purchase(InAppName.DIA_10000.inAppName)
                }
            }
        }
    }

    // Turns a Unix timestamp in seconds into a Calendar
    fun getDate(timestamp: Long):Calendar
    {
        // The locale does not change the instant stored. The comparison in onDataChange depends
        // only on the milliseconds, so a timestamp of 1 becomes 1000 ms.
        var calender = Calendar.getInstance(Locale.ENGLISH)
        calender.setTimeInMillis(timestamp * 1000)
        return calender
    }
}
