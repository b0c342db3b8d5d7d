/*
 * Shows a paged, pull-to-refresh list of match entries fetched from one of four endpoints, chosen
 * by the "vip_id" intent extra. onCreate picks the URL and title, then chekUid gets a Firebase ID
 * token and requests page 1. Scrolling to the end requests the next page, and swipe refresh
 * requests page 1 again. getData builds the URL from serverUrl, token, language and page and sends
 * it with OkHttp; the JSON reply is parsed on the UI thread into macList, and setData binds or
 * refreshes the adapter. The scroll listener and the response handler share pageId, moreLoading
 * and fullyLoaded to decide when another page may be requested.
 */
package com.synerel.betting.tips.football.basketball

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.auth.FirebaseAuth
import com.synerel.betting.tips.football.basketball.adapters.RCAdapter
import com.synerel.betting.tips.football.basketball.data.MacData

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class VipActivity : AppCompatActivity(), ItemClickListener{

    //RC view
    private lateinit var rcview: RecyclerView
    /**
     * Assigned once, in setData, the first time the RecyclerView has no adapter.
     */
    private lateinit var adapter: RecyclerView.Adapter<RCAdapter.ViewHolder>
    private var layoutManager: RecyclerView.LayoutManager? = null

    //Data Get
    private val client = OkHttpClient()
    /**
     * Replaced in onCreate for vip_id 0 to 3.
     */
    private var serverUrl: String = "https://api.tips-server.example/getOvunData"
    /**
     * After onCreate this is only ever "tr" or "en".
     */
    private var macLang: String = "tr"
    /**
     * The adapter gets this same list, so clearing or appending here followed by
     * notifyDataSetChanged is what updates the screen.
     */
    private var macList: MutableList<MacData> = mutableListOf()
    /**
     * Stays the literal text "null" when Firebase returns no token, and that text then goes into
     * the request path.
     */
    private var utoken: String = "null"

    // Var
    private var fullyLoaded: Boolean = false
    /**
     * True from a scroll-triggered request until a response is parsed, which blocks a second page
     * request from further scrolling.
     */
    private var moreLoading: Boolean = false
    /**
     * getData overwrites this with its argument, so a refresh sets it back to 1.
     */
    private var pageId: Int = 1


    // Views
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingLy: RelativeLayout
    private lateinit var loadingMore: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)

        val headerText: TextView = findViewById(R.id.pageTitle)
        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val language = Locale.getDefault().language
        // Any device language other than Turkish falls back to "en".
        macLang = if (language == "tr") {"tr" } else {"en"}

        // A missing extra defaults to 0. Any id outside 0 to 3 sets neither URL nor title and
        // never calls chekUid, so nothing is loaded.
        when (intent.getIntExtra("vip_id", 0)) {
            0 -> {
                serverUrl = "https://api.tips-server.example/getOvunData"
                headerText.text = getString(R.string.ovun)
                chekUid()
            }
            1 -> {
                serverUrl = "https://api.tips-server.example/getHtftData"
                headerText.text = getString(R.string.htft)
                chekUid()
            }
            2 -> {
                serverUrl = "https://api.tips-server.example/getOddsData"
                headerText.text = getString(R.string.odds)
                chekUid()
            }
            3 -> {
                serverUrl = "https://api.tips-server.example/getPlatData"
                headerText.text = getString(R.string.plat)
                chekUid()
            }
        }
        // The non-null assertion relies on setSupportActionBar having run above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)


        loadingLy = findViewById(R.id.loadingLayout)
        swipeRefresh = findViewById(R.id.swiperefresh)
        loadingMore = findViewById(R.id.loadingMore)


        rcview = findViewById(R.id.RCview)
        layoutManager = LinearLayoutManager(this)
        rcview.layoutManager = layoutManager
        // Loads the next page once the list is scrolled to its end
        rcview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    val visibleItemCount = layoutManager?.childCount
                    val totalItemCount = layoutManager?.itemCount
                    val pastVisiblesItems = (rcview.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()
                    if (!moreLoading) {
                        // For example, with 5 children visible, the first visible item at position
                        // 15 and 20 items in total, 5 + 15 >= 20 requests the next page.
                        if (!fullyLoaded && visibleItemCount!!+ pastVisiblesItems!!>=totalItemCount!!) {
                            loadingMore.visibility = View.VISIBLE
                            pageId++
                            getData(pageId)
                            // The response is handled later on the UI thread, so this flag is set
                            // before any reply can clear it.
                            moreLoading = true
                        }
                    }
                }
            }
        })

        swipeRefresh.setOnRefreshListener {
            // On "ok", page 1 clears macList, so the list is replaced rather than appended to.
            getData(1)
            fullyLoaded=false
        }

        toolbar.setNavigationOnClickListener { finish() }

    }

    /**
     * Forces a fresh ID token. With no signed-in user, no request is made and the loading layout
     * stays as it is.
     */
    private fun chekUid() {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user!=null){
            user.getIdToken(true).addOnSuccessListener { result ->
                val token:String? =result.token
                if (token!=null){
                    utoken = token
                }
                getData(1)
            }
        }
    }

    /**
     * Clicks on list items are ignored here.
     */
    override fun onClick(id: Int, price: Int, result: Int) {
    }

    private fun getData(pageid: Int) {
        // The full-screen loader is only for page 1; later pages show only the small loadingMore
        // bar.
        if (pageid==1){
            if (loadingLy.visibility!=View.VISIBLE) {
                loadingLy.visibility = View.VISIBLE
            }
        }

        pageId = pageid
        // For example, serverUrl/abc/en/2 requests page 2 in English with token abc.
        val url = "$serverUrl/$utoken/$macLang/$pageid"
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread{showErrorMsg()}
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread; a failed read counts as a failed call.
                val data = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
                // Views and macList are touched only on the UI thread, because the adapter reads
                // the list while drawing.
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(data)
                        loadingLy.visibility = View.GONE
                        if(loadingMore.visibility == View.VISIBLE){ loadingMore.visibility = View.GONE }
                        moreLoading = false
                        // A reply with no "status", or with an unlisted status, only hides the
                        // loaders and leaves the list unchanged.
                        if (jsonObject.has("status")) {
                            when (jsonObject.getString("status")){
                                "ok" -> {
                                    // Page 1 replaces the list; any other page appends to it.
                                    if (pageid==1){ macList.clear() }
                                    val mdata = jsonObject.getJSONObject("data")
                                    val mdatalen = mdata.length()
                                    if (mdatalen>0){
                                        // "data" is an object keyed "0", "1" and so on. A missing
                                        // key throws JSONException, which leads to the error
                                        // dialog.
                                        for (key in 0 until mdatalen) {
                                            val jsonObjectData = mdata.getJSONObject(key.toString())
                                            // Every field is read as a string; id, price,
                                            // userBought and result are converted with toInt
                                            // before building MacData.
                                            macList.add(MacData(jsonObjectData.getString("id").toInt(), jsonObjectData.getString("price").toInt(), jsonObjectData.getString("userBought").toInt(), jsonObjectData.getString("leagueName"), jsonObjectData.getString("teamOne"),  jsonObjectData.getString("teamTwo"),  jsonObjectData.getString("date"),  jsonObjectData.getString("result").toInt(),  jsonObjectData.getString("teamOneScore"),  jsonObjectData.getString("teamTwoScore"), jsonObjectData.getString("info"), jsonObjectData.getString("ratio")))

                                        }
                                    }
                                    setData()
                                }
                                "not_vip" -> { vipErrorMsg() }
                                "null_data" -> {
                                    // setData is not called on this path, so the refresh indicator
                                    // is stopped here directly.
                                    fullyLoaded = true
                                    swipeRefresh.isRefreshing = false
                                }
                            }
                        }
                    }
                    catch (err: JSONException) { showErrorMsg(); Log.d("testRun", err.toString()) }
                    catch (err: IOException) { showErrorMsg(); Log.d("testRun", err.toString()) }
                }
            }
        })
    }

    private fun setData(){
        // An "ok" reply with no entries on page 1 leaves the old adapter in place.
        if (macList.size>0){
            // The first load attaches an adapter over the list; later loads refresh it, so the
            // list keeps its scroll position. An empty list keeps the previous adapter.
            if (rcview.adapter == null) {
                adapter = RCAdapter(macList,this, this)
                rcview.adapter = adapter
            } else adapter.notifyDataSetChanged()
        }
        // Runs even when the list is empty, so a pull-to-refresh spinner never stays on after an
        // "ok" reply.
        swipeRefresh.isRefreshing = false

    }

    private fun showErrorMsg(){
        // The dialog cannot be cancelled, so the only way out is a retry of page 1.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.error))
        builder.setMessage(getString(R.string.errorGet)).setCancelable(false)
            .setPositiveButton(getString(R.string.retry)) { _, _ -> getData(1)}
        val alert = builder.create()
        alert.show()
    }

    private fun vipErrorMsg(){
        // Shown for a "not_vip" status; its only button closes the activity.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.vipSection))
        builder.setMessage(getString(R.string.vipSectionDes)).setCancelable(false)
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> finish()}
        val alert = builder.create()
        alert.show()
    }

}
