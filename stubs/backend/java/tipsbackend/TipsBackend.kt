/*
 * Stand-in for the app's tips server (hosts api.tipsapp.example, api.backend.example,
 * api.tips-server.example, api.freetips.example and api.newsfeed.example), which can't be had here.
 * Test sources only; in memory; one server per class loader (one Robolectric sandbox).
 *
 * How the app's unchanged URLs reach it: start() runs an okhttp3 MockWebServer on 127.0.0.1 and
 * sets the JVM properties https.proxyHost/https.proxyPort to it, which OkHttp's default client
 * follows. The server answers the proxy CONNECT, then takes over the tunnel with TLS
 * (SocketPolicy.UPGRADE_TO_SSL_AT_END) under an okhttp-tls certificate naming the five hosts;
 * javax.net.ssl.trustStore(-Type, -Password) point at a PKCS12 file in a temp dir holding that
 * certificate, so the same JVM trusts it. Every other HTTPS connection of the JVM goes the same way.
 * Call start() before the app builds its OkHttpClient: a client reads the trust store when built.
 *
 * What it does: a Dispatcher answers every path the app builds, as the JSON the app parses
 * ({"status": ..., "data": {"0": {...}, "1": {...}}} with string values). Tips and news are the
 * lists in tips.json (test class path), PAGE_SIZE to a page, "null_data" past the end. Users are
 * found from the ID tokens the Firebase Auth stand-in hands out; expiries (users/<uid>/ovun, htft,
 * twoh, plat: seconds since the epoch) and coins (credit) are read from and written to the
 * Realtime Database stand-in. A signed-in user's tips carry userBought "1" when free or bought.
 * A purchase token counts as paid when the Play Store stand-in issued it as paid for that sku.
 */
package tipsbackend

import com.android.billingclient.api.PlayStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import java.net.InetAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit

object TipsBackend {
    val HOSTS = listOf(
        "api.tipsapp.example", "api.backend.example", "api.tips-server.example",
        "api.freetips.example", "api.newsfeed.example"
    )
    const val PAGE_SIZE = 6
    private const val STORE_PASSWORD = "tipsbackend"

    private val data = JSONObject(
        TipsBackend::class.java.getResource("/tips.json")!!.readText()
    )

    /** Coins getId hands a new user as register_prize (from tips.json); null leaves the key out. */
    @Volatile
    var registerPrize: Int? = if (data.has("register_prize")) data.getInt("register_prize") else null

    private var server: MockWebServer? = null
    private var nextId = data.optInt("first_id", 1)
    private val bought = mutableMapOf<String, MutableSet<String>>() // uid -> ids of tips bought
    private val overrides = mutableListOf<Pair<String, MockResponse>>() // path prefix -> reply
    private val slow = mutableListOf<String>() // path prefixes whose next reply's body comes late

    // Path operation -> data-file list, for the lists read with a user's token.
    private val userLists = mapOf(
        "getWonData" to "won", "getPaidData" to "paid", "getOvunData" to "ovun",
        "getHtftData" to "htft", "getOddsData" to "odds", "getPlatData" to "plat"
    )
    // VIP section -> its expiry child under users/<uid>.
    private val vipExpiry = mapOf(
        "getOvunData" to "ovun", "getHtftData" to "htft", "getOddsData" to "twoh", "getPlatData" to "plat"
    )
    // Subscription item (first part of the sku) -> expiry child; packets cover several for a month.
    private val itemExpiry = mapOf("ovun" to "ovun", "htft" to "htft", "odds" to "twoh", "plat" to "plat")
    private val packets = mapOf("packet1" to listOf("twoh", "plat"), "packet2" to listOf("ovun", "htft", "twoh", "plat"))
    private val periodMonths = mapOf("1m" to 1L, "3m" to 3L, "6m" to 6L, "1y" to 12L)
    private val coinPacks = setOf(100, 500, 1000, 5000, 10000)

    /** Starts the server once and points this JVM's HTTPS proxy and trust store at it. */
    @Synchronized
    fun start() {
        if (server != null) return
        val held = HeldCertificate.Builder().commonName("tips backend stand-in")
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        val dir = Files.createTempDirectory("tipsbackend").toFile().apply { deleteOnExit() }
        val storeFile = dir.resolve("truststore.p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("tipsbackend", held.certificate)
            storeFile.outputStream().use { store(it, STORE_PASSWORD.toCharArray()) }
        }
        val mock = MockWebServer()
        mock.protocols = listOf(Protocol.HTTP_1_1) // failOnce's broken status line needs HTTP/1.1
        mock.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), true)
        mock.dispatcher = object : Dispatcher() {
            // Read before each connection's CONNECT: after answering it, switch the tunnel to TLS.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        mock.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("javax.net.ssl.trustStore", storeFile.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", mock.port.toString())
        server = mock
    }

    /** The next request whose path starts with pathPrefix ("/" optional) gets body verbatim. */
    @Synchronized
    fun replyOnce(pathPrefix: String, body: String) {
        overrides += pathPrefix.trimStart('/') to MockResponse().setBody(body)
    }

    /**
     * The next request whose path starts with pathPrefix fails in OkHttp (onFailure): it gets a
     * broken status line and the connection is closed. (A bare disconnect is retried silently by
     * OkHttp on a reused connection, so it would not reliably fail the call.)
     */
    @Synchronized
    fun failOnce(pathPrefix: String) {
        overrides += pathPrefix.trimStart('/') to
            MockResponse().setStatus("DROPPED").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)
    }

    /** The next request whose path starts with pathPrefix gets its usual reply, the body 2 s after the headers. */
    @Synchronized
    fun slowOnce(pathPrefix: String) {
        slow += pathPrefix.trimStart('/')
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        val path = request.path?.substringBefore('?')?.trimStart('/') ?: return MockResponse()
        overrides.firstOrNull { path.startsWith(it.first) }?.let { overrides.remove(it); return it.second }
        val segments = path.split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val reply = route(segments) ?: return MockResponse().setResponseCode(404).setBody(status("error").toString())
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString()).apply {
            slow.firstOrNull { path.startsWith(it) }?.let { slow.remove(it); setBodyDelay(2, TimeUnit.SECONDS) }
        }
    }

    private fun route(s: List<String>): JSONObject? {
        val op = s[0]
        return when {
            op == "getId" && s.size == 1 ->
                JSONObject().put("id", nextId++).apply { registerPrize?.let { put("register_prize", it) } }
            op == "getFreeData" && s.size == 3 -> page("free", s[2], null)
            op == "getNewsData" && s.size == 3 -> page("news", s[2], null)
            op in userLists && s.size == 4 -> {
                val uid = uid(s[1]) ?: return status("error")
                val expiryField = vipExpiry[op]
                if (expiryField != null && number(uid, expiryField) <= now()) status("not_vip")
                else page(userLists.getValue(op), s[3], uid)
            }
            op == "buyPaidData" && s.size == 3 -> buy(s[1], s[2])
            op == "verify_sub" && s.size == 4 -> verifySub(s[1], s[2], s[3])
            op == "verify_purchase" && s.size == 4 -> verifyPurchase(s[1], s[2], s[3])
            else -> null
        }
    }

    /** One page of a data-file list; with a uid, userBought says whether that user may see the tip. */
    private fun page(list: String, pageText: String, uid: String?): JSONObject {
        val page = pageText.toIntOrNull() ?: return status("error")
        val items = data.getJSONArray(list)
        val from = (page - 1) * PAGE_SIZE
        if (page < 1 || from >= items.length()) return status("null_data")
        val out = JSONObject()
        for (i in from until minOf(from + PAGE_SIZE, items.length())) {
            val source = items.getJSONObject(i)
            val tip = JSONObject()
            source.keys().forEach { tip.put(it, source.get(it).toString()) }
            if (uid != null) tip.put("userBought", if (unlocked(uid, tip)) "1" else "0")
            out.put((i - from).toString(), tip)
        }
        return status("ok").put("data", out)
    }

    private fun unlocked(uid: String, tip: JSONObject) =
        price(tip) <= 0 || bought[uid].orEmpty().contains(tip.get("id").toString())

    private fun buy(token: String, id: String): JSONObject {
        val uid = uid(token) ?: return status("error")
        val paid = data.getJSONArray("paid")
        val tip = (0 until paid.length()).map { paid.getJSONObject(it) }
            .firstOrNull { it.get("id").toString() == id } ?: return status("error")
        if (unlocked(uid, tip)) return status("ok")
        val credit = number(uid, "credit")
        if (credit < price(tip)) return status("no_credit")
        node(uid, "credit").setValue(credit - price(tip))
        bought.getOrPut(uid) { mutableSetOf() } += id
        return status("ok")
    }

    /** Extends the product's expiry by the sku's period from max(now, current expiry). */
    private fun verifySub(purchaseToken: String, token: String, sku: String): JSONObject {
        val uid = uid(token) ?: return status("error")
        if (PlayStore.paidProduct(purchaseToken) != sku) return status("error")
        val packet = packets[sku]
        val fields = packet ?: listOf(itemExpiry[sku.substringBeforeLast('-')] ?: return status("error"))
        val months = if (packet != null) 1L else periodMonths[sku.substringAfterLast('-', "")] ?: return status("error")
        val now = now()
        var renewed = false
        for (field in fields) {
            val current = number(uid, field)
            if (current > now) renewed = true
            val until = Instant.ofEpochSecond(maxOf(now, current)).atZone(ZoneOffset.UTC).plusMonths(months)
            node(uid, field).setValue(until.toEpochSecond())
            if (packet == null) node(uid, "${field}_sku").setValue(sku)
        }
        if (packet != null) node(uid, "packet_sku").setValue(sku)
        return status(if (renewed) "renew_ok" else "ok")
    }

    /** Adds a paid coin pack (dia100 ... dia10000) to the user's credit. */
    private fun verifyPurchase(purchaseToken: String, token: String, sku: String): JSONObject {
        val uid = uid(token) ?: return status("error")
        if (PlayStore.paidProduct(purchaseToken) != sku) return status("error")
        val coins = sku.removePrefix("dia").toIntOrNull()
            ?.takeIf { sku.startsWith("dia") && it in coinPacks } ?: return status("error")
        node(uid, "credit").setValue(number(uid, "credit") + coins)
        return status("ok")
    }

    private fun status(value: String) = JSONObject().put("status", value)

    private fun price(tip: JSONObject) = tip.get("price").toString().toIntOrNull() ?: 0

    private fun uid(token: String): String? = FirebaseAuth.getInstance().uidForToken(token)

    private fun node(uid: String, key: String): DatabaseReference =
        FirebaseDatabase.getInstance().reference.child("users/$uid/$key")

    private fun number(uid: String, key: String): Long = node(uid, key).currentValue().let {
        (it as? Number)?.toLong() ?: it?.toString()?.toLongOrNull() ?: 0L
    }

    private fun now() = System.currentTimeMillis() / 1000
}
