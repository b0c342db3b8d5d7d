/*
 * Shows a paged news feed loaded over HTTP and gates four VIP sections on expiry times stored
 * under the signed-in user's record in Firebase Realtime Database. onCreateView wires the views,
 * picks the feed language, adds a scroll listener that requests further pages, listens to the user
 * record and loads page 1. getNewsData builds the URL from serverUrl, language and page, runs the
 * request on OkHttp, then parses the JSON on the UI thread into newsList, which setData binds to
 * or refreshes in the RecyclerView. The scroll listener, the pull-to-refresh handler and the
 * response handler share pageId, moreLoading and fullyLoaded to avoid duplicate requests and to
 * stop paging at the end of the feed.
 */
package com.synerel.betting.tips.football.basketball.pages

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.synerel.betting.tips.football.basketball.ItemClickListener
import com.synerel.betting.tips.football.basketball.R
import com.synerel.betting.tips.football.basketball.SplashActivity
import com.synerel.betting.tips.football.basketball.VipActivity
import com.synerel.betting.tips.football.basketball.adapters.RCAdapterNews
import com.synerel.betting.tips.football.basketball.data.NewsData
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class VipFragment : Fragment(), ItemClickListener {
    private var layoutManager: RecyclerView.LayoutManager? = null
    private lateinit var rcview: RecyclerView
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Overwritten in onCreateView with "tr" or "en" and used as a path segment of every request
     * URL.
     */
    private var macLang = "tr"

    private val newsList: MutableList<NewsData> = ArrayList()

    private lateinit var loadingMore: ProgressBar
    /**
     * True from the moment a further page is requested until its reply is parsed, so repeated
     * scroll events don't send the same page twice.
     */
    private var moreLoading = false
    /**
     * Last requested page: the scroll listener increments it and getNewsData overwrites it with
     * its argument, so a refresh puts it back to 1.
     */
    private var pageId = 1
    /**
     * Set when the server answers "null_data"; it stops scroll paging until a pull-to-refresh
     * clears it.
     */
    private var fullyLoaded = false
    private val client = OkHttpClient()
    private var serverUrl = "https://api.newsfeed.example/getNewsData"

    private lateinit var database: DatabaseReference
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingLy : RelativeLayout
    /**
     * Each flag is true only while the current time is before the matching expiry in the user's
     * record; all start false, so the buttons show the VIP dialog until the first snapshot
     * arrives.
     */
    private var ovunEnabled    = false
    private var htftEnabled    = false
    private var oddsEnabled    = false
    private var platEnabled    = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_vip, container, false)
        val ovunBtn = rootView.findViewById<Button>(R.id.ovunBtn)
        val htftBtn = rootView.findViewById<Button>(R.id.htftBtn)
        val oddsBtn = rootView.findViewById<Button>(R.id.oddsBtn)
        val moneyTipsBtn = rootView.findViewById<Button>(R.id.mvipBtn)

        database = Firebase.database.reference
        val firebaseAuth          = Firebase.auth
        val firebaseUser          = firebaseAuth.currentUser

        loadingMore = rootView.findViewById(R.id.loadingMore)
        loadingLy = rootView.findViewById(R.id.loadingLayout)
        swipeRefresh = rootView.findViewById(R.id.swiperefresh)
        rcview      = rootView.findViewById(R.id.RCviewNews)

        layoutManager        = LinearLayoutManager(activity)
        rcview.layoutManager = layoutManager

        val language    = Locale.getDefault().language
        // Any locale other than Turkish falls back to English, e.g. "de" gives "en".
        macLang         = if(language == "tr") "tr" else "en"

        rcview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a further page.
                if (dy > 0) {
                    val visibleItemCount  = layoutManager?.childCount
                    val totalItemCount    = layoutManager?.itemCount

                    val lm                = rcview.layoutManager as LinearLayoutManager?
                    val pastItemCount     = lm?.findFirstVisibleItemPosition()
                    if (!moreLoading && !fullyLoaded) {
                        // The last item is on screen when visible plus first-visible reaches the
                        // total, e.g. 5 visible from position 15 of 20 gives 20 >= 20.
                        if (visibleItemCount!! + pastItemCount!! >= totalItemCount!!) {
                            loadingMore.visibility = View.VISIBLE
                            pageId += 1
                            getNewsData(pageId)
                            // Set after the call only enqueues the request; the reply is posted to
                            // the UI thread and runs after this handler returns, so the flag is
                            // already true when the reply clears it.
                            moreLoading = true
                        }
                    }
                }
            }
        })

        if(firebaseUser != null){
            // addValueEventListener keeps listening, so the four flags follow changes to the
            // record while the fragment is shown; each child is read as an expiry in seconds since
            // the epoch.
            database.child("users").child(firebaseUser.uid).addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val ovunTime      = dataSnapshot.child("ovun").value.toString().toLong()
                    val htftTime      = dataSnapshot.child("htft").value.toString().toLong()
                    // The odds section reads its expiry from the "twoh" child.
                    val oddsTime      = dataSnapshot.child("twoh").value.toString().toLong()
                    val platTime      = dataSnapshot.child("plat").value.toString().toLong()

                    // Calendar comparison is by instant, e.g. an "ovun" value of 1700000000
                    // becomes 1700000000000 ms and the section stays open while now is earlier.
                    ovunEnabled     = Calendar.getInstance() < (getDate(ovunTime))
                    htftEnabled     = Calendar.getInstance() < (getDate(htftTime))
                    oddsEnabled     = Calendar.getInstance() < (getDate(oddsTime))
                    platEnabled     = Calendar.getInstance() < (getDate(platTime))
                }
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.d("Data", databaseError.message)
                }
            })
        }else{
            // Without a signed-in user the splash screen is started and the host activity
            // finished; the rest of onCreateView still runs.
            startActivity(Intent(activity, SplashActivity::class.java))
            activity?.finish()
        }

        ovunBtn.setOnClickListener{
            if(ovunEnabled){
                val intent = Intent(activity, VipActivity::class.java)
                // vip_id tells VipActivity which section to open: 0 over/under, 1 htft, 2 odds, 3
                // the money-tips button gated by platEnabled.
                intent.putExtra("vip_id",0)
                startActivity(intent)
            }else{
                vipErrorMsg()
            }
        }

        htftBtn.setOnClickListener{
            if(htftEnabled){
                val intent = Intent(activity, VipActivity::class.java)
                intent.putExtra("vip_id",1)
                startActivity(intent)
            }else{
                vipErrorMsg()
            }
        }

        oddsBtn.setOnClickListener{
            if(oddsEnabled){
                val intent = Intent(activity, VipActivity::class.java)
                intent.putExtra("vip_id",2)
                startActivity(intent)
            }else{
                vipErrorMsg()
            }
        }

        moneyTipsBtn.setOnClickListener{
            if(platEnabled){
                val intent = Intent(activity, VipActivity::class.java)
                intent.putExtra("vip_id",3)
                startActivity(intent)
            }else{
                vipErrorMsg()
            }
        }

        // Reloads from page 1, which clears the list once the reply is "ok", and resets
        // fullyLoaded so scrolling can page again.
        swipeRefresh.setOnRefreshListener {
            getNewsData(1)
            fullyLoaded = false
        }

        getNewsData(1)

        return rootView
    }

    private fun getNewsData(page : Int) {
        // The full-screen loading layout is only for the first page; further pages use the small
        // loadingMore indicator.
        if (page == 1){
            if(loadingLy.visibility != View.VISIBLE){
                loadingLy.visibility = View.VISIBLE
            }
        }

        pageId = page
        // For example page 3 in English requests serverUrl followed by "/en/3".
        val url = "$serverUrl/$macLang/$page"
        val request = Request.Builder()
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // If the fragment is no longer attached, activity is null and the failure is not
                // shown.
                activity?.runOnUiThread {
                    showErrorMsg()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread; a failed read counts as a failed call.
                val body = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
                activity?.runOnUiThread {
                    try {
                        val obj = JSONObject(body)
                        // Both indicators are hidden and moreLoading cleared for any reply that
                        // parses as JSON, whatever its status.
                        loadingLy.visibility = View.GONE

                        if(loadingMore.visibility == View.VISIBLE){
                            loadingMore.visibility = View.GONE
                        }
                        moreLoading = false

                        if (obj.has("status")){
                            val status = obj.getString("status")
                            if (status == "ok"){
                                // If it's page 1, clear the list.
                                if (page == 1) {
                                    // The list is only cleared once a page-1 reply is "ok", so a
                                    // failed refresh keeps the items already shown.
                                    newsList.clear()
                                }
                                // "data" is an object keyed by position strings, not an array; a
                                // length of 3 reads keys "0", "1" and "2" in that order.
                                val data      = obj.getJSONObject("data")
                                val newsCount = data.length()
                                if (newsCount > 0) {
                                    for (n in 0 until newsCount) {
                                        val news = data.getJSONObject(n.toString())
                                        newsList.add(
                                            NewsData(news.getString("id").toInt(), news.getString("newstext"), news.getString("flag")))
                                    }
                                }
                                // Called even when "data" is empty; setData then leaves the
                                // adapter alone but still stops the loading indicators.
                                setData()
                            }else if (status == "null_data"){
                                // "null_data" marks the end of the feed: no further pages are
                                // requested, and the list is left as it was.
                                fullyLoaded = true
                                swipeRefresh.isRefreshing = false
                            }
                        }

                    } catch (e: JSONException) {
                        // A malformed reply or a missing field shows the retry dialog.
                        showErrorMsg()
                        Log.d("testRun", ""+e.toString())
                    }catch (e: IOException) {
                        showErrorMsg()
                        Log.d("testRun", ""+e.toString())
                    }

                }
            }
        })
    }

    private fun setData() {
        if (newsList.size > 0) {
            // The first successful load sets an adapter over the list; later loads refresh it, so
            // the feed keeps its scroll position. An empty list leaves the previous adapter in place.
            if (rcview.adapter == null) {
                adapter = activity?.let { RCAdapterNews(newsList, it, this) }
                rcview.adapter = adapter
            } else adapter?.notifyDataSetChanged()
        }

        if(loadingLy.visibility == View.VISIBLE){
            loadingLy.visibility = View.GONE
        }
        // Stops the pull-to-refresh spinner after every "ok" reply, whether the list grew or not.
        swipeRefresh.isRefreshing = false
    }

    override fun onClick(id: Int, price: Int, result: Int) {
    }

    private fun showErrorMsg(){
        // The builder is null when the fragment has no activity, and every call in the chain then
        // does nothing.
        val builder     = activity?.let { AlertDialog.Builder(it) }
        builder?.setTitle(getString(R.string.error))
        // The dialog can't be dismissed without pressing retry, and retry always reloads from page
        // 1, whichever page failed.
        builder?.setMessage(getString(R.string.errorGet))?.setCancelable(false)
            ?.setPositiveButton(getString(R.string.retry)) { _, _ ->
                getNewsData(1)
            }
        val alert       = builder?.create()
        alert?.show()
    }

    private fun vipErrorMsg(){
        val builder     = activity?.let { AlertDialog.Builder(it) }
        builder?.setTitle(getString(R.string.vipSection))
        // Unlike the load error dialog, this one can be cancelled, and its button only closes it.
        builder?.setMessage(getString(R.string.vipSectionDes))?.setCancelable(true)
            ?.setPositiveButton(getString(R.string.ok)) { _, _ ->

            }
        val alert       = builder?.create()
        alert?.show()
    }

    // Timestamp is in seconds
    fun getDate(timestamp: Long): Calendar {
        // The locale only affects calendar fields; the instant comes from the milliseconds, e.g.
        // 1000 seconds gives 1000000 ms.
        val calendar = Calendar.getInstance(Locale.ENGLISH)
        calendar.timeInMillis = timestamp * 1000
        return calendar
    }
}
