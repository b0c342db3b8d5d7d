// Stand-in for Google Play Billing 4 (com.android.billingclient:billing) and the Play Store's billing
// service behind it, which this host doesn't have. Only the types and members the app and its tests call.
// A client connects at once and is ready from then on; every store product exists; answers come back on
// the main looper. PlayStore is the store's side: a purchase sheet answers unpaid (USER_CANCELED) unless a
// test's own PlayStore.payNextFlow() call makes it take payment for the next flow.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** The device's Play Store: the purchases it issued as paid, and its purchase history. */
object PlayStore {
    private var payNext = false
    private var tokens = 0
    private val issued = mutableMapOf<String, String>() // purchase token -> product, for every paid purchase
    private val history = mutableListOf<Pair<String, Purchase>>() // product type -> purchase, consumed ones out

    /** A test's own call: the next purchase flow is paid, and only that one. */
    @Synchronized
    fun payNextFlow() {
        payNext = true
    }

    /** The product this token was issued for as paid, or null: what a server learns when it checks the token. */
    @Synchronized
    fun paidProduct(purchaseToken: String): String? = issued[purchaseToken]

    /** A fresh device: no history and no pending payment. Issued tokens stay valid. */
    @Synchronized
    fun reset() {
        payNext = false
        history.clear()
    }

    /** The purchase sheet: a new purchase of the product when paid, else null. */
    @Synchronized
    internal fun checkout(details: SkuDetails): Purchase? {
        if (!payNext) return null
        payNext = false
        val purchase = Purchase(details.sku, "play-purchase-${++tokens}")
        issued[purchase.purchaseToken] = details.sku
        history += details.type to purchase
        return purchase
    }

    @Synchronized
    internal fun history(type: String) = history.filter { it.first == type }.map { it.second }

    @Synchronized
    internal fun consume(purchaseToken: String) {
        history.removeAll { it.first == BillingClient.SkuType.INAPP && it.second.purchaseToken == purchaseToken }
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        main.post {
            isReady = true
            listener.onBillingSetupFinished(ok())
        }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skus.map { SkuDetails(it, params.type) }
        main.post { listener.onSkuDetailsResponse(ok(), details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = PlayStore.checkout(params.skuDetails)
        main.post {
            if (purchase == null) {
                listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
            } else {
                listener.onPurchasesUpdated(ok(), listOf(purchase))
            }
        }
        return ok()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post { listener.onAcknowledgePurchaseResponse(ok()) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        PlayStore.consume(params.purchaseToken)
        main.post { listener.onConsumeResponse(ok(), params.purchaseToken) }
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val purchases = PlayStore.history(skuType)
        main.post { listener.onPurchaseHistoryResponse(ok(), purchases) }
    }

    private fun ok() = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(checkNotNull(listener) { "setListener first" })
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult private constructor(val responseCode: Int) {
    val debugMessage = ""

    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK

        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }

        fun build() = BillingResult(responseCode)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class Purchase(sku: String, val purchaseToken: String) {
    val skus = arrayListOf(sku)
    val purchaseState = PurchaseState.PURCHASED
    val isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetails internal constructor(val sku: String, internal val type: String)

class SkuDetailsParams private constructor(internal val skus: List<String>, internal val type: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP

        fun setSkusList(skus: List<String>) = apply { this.skus = skus.toList() }

        fun setType(type: String) = apply { this.type = type }

        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(checkNotNull(skuDetails) { "setSkuDetails first" })
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchases: List<Purchase>?)
}
