/*
 * Shows a paginated list of match entries (league, teams, date, scores, price) fetched over HTTP,
 * with pull to refresh and scrolling for more pages. Once a Firebase ID token arrives, getData
 * requests page 1 with the token, language and page number in the URL path. The OkHttp callback
 * reads the body on its own thread, then on the UI thread parses the JSON, fills macList and calls
 * setData, which attaches or refreshes the adapter. The scroll listener and the response handler
 * share moreLoading, fullyLoaded and pageId so that only one next-page request runs at a time and
 * paging stops once the server reports no more data.
 */
package com.synerel.betting.tips.football.basketball.pages

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.synerel.betting.tips.football.basketball.ItemClickListener
import com.synerel.betting.tips.football.basketball.R
import com.synerel.betting.tips.football.basketball.adapters.RCAdapterWon
import com.synerel.betting.tips.football.basketball.data.CatData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * The adapter receives this fragment as its ItemClickListener, so the onClick below handles the
 * callback.
 */
class WonFragment : Fragment(), ItemClickListener {

    private lateinit var swipeRefresh : SwipeRefreshLayout
    private lateinit var  loadingMore : ProgressBar
    private lateinit var  loadingLy : RelativeLayout

    private lateinit var  rcview : RecyclerView
    /**
     * Created in setData on the first non-empty response; later pages only notify it.
     */
    private var adapter: RecyclerView.Adapter<RCAdapterWon.ViewHolder>? = null
    private var layoutManager : RecyclerView.LayoutManager? = null
    /**
     * Set when the server answers null_data and cleared by a swipe refresh; while set, scrolling
     * requests no more pages.
     */
    private var fullyLoaded = false
    /**
     * True from the moment the scroll listener requests a page until that response is handled on
     * the UI thread, so scrolling cannot start a second next-page request.
     */
    private var moreLoading = false

    private val client = OkHttpClient()
    private var serverUrl = "https://api.tips-server.example/getWonData"
    private val macList = mutableListOf<CatData>()

    private var macLang = "tr"
    /**
     * Goes into the URL path and keeps this initial value if the token callback delivers no token.
     */
    private var utoken : String = "null"

    /**
     * The scroll listener increments it, and getData then overwrites it with the page it fetches,
     * so a swipe refresh resets it to 1.
     */
    private var pageId = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflatedView = inflater.inflate(R.layout.fragment_won, container, false)

        swipeRefresh = inflatedView.findViewById(R.id.swiperefresh)
        loadingMore = inflatedView.findViewById(R.id.loadingMore)
        loadingLy = inflatedView.findViewById(R.id.loadingLayout)

        rcview = inflatedView.findViewById(R.id.RCviewWon)
        layoutManager = LinearLayoutManager(activity)
        rcview.layoutManager = layoutManager
        // Any device language other than Turkish gets English data.
        macLang = if(Locale.getDefault().language != "tr") "en" else "tr"

        rcview.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can reach the end of the list.
                if(dy > 0){
                    val visItems = layoutManager?.childCount
                    val totalItemCount = layoutManager?.itemCount
                    val pastVisItems = (rcview.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()
                    if(!moreLoading && !fullyLoaded){
                        // Load the next page once the end of the list is reached
                        val pos = visItems!! + pastVisItems!!
                        // Example: 10 items loaded, 4 rows on screen, first visible at position 6,
                        // so 4 + 6 = 10 ≥ 10 and the next page is requested.
                        if(pos >= totalItemCount!!){
                            loadingMore.visibility = View.VISIBLE
                            pageId++
                            getData(pageId)
                            // The UI-thread part of the response can only run after this listener
                            // returns, so the flag is always set before it can be cleared.
                            moreLoading = true
                        }
                    }
                }
            }
        })

        // The page-1 response clears macList before adding rows, so a swipe replaces the list and
        // reopens paging.
        swipeRefresh.setOnRefreshListener {
            getData(1)
            fullyLoaded = false
        }

        // getIdToken(true) forces a fresh token, and loading starts only when it succeeds; with no
        // signed-in user, nothing loads until a swipe refresh.
        val currentUser = FirebaseAuth.getInstance().currentUser
        currentUser?.getIdToken(true)?.addOnSuccessListener { result ->

            val idToken = result.token
            if (idToken != null) {
                utoken = idToken
            }
            getData(1)
        }

        return inflatedView
    }

    private fun getData( page : Int ) {
        // Only a first-page load shows the full-screen loader; later pages use loadingMore at the
        // bottom of the list.
        if (page == 1){
            if(loadingLy.visibility != View.VISIBLE){
                loadingLy.visibility = View.VISIBLE
            }
        }

        pageId = page

        val url = "$serverUrl/$utoken/$macLang/$page"
        val request = Request.Builder()
            .url(url)
            .build()

        // enqueue runs the call asynchronously, and either onFailure or onResponse follows.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // Nothing is shown if the fragment no longer has an activity.
                activity?.runOnUiThread{
                    showErrorMsg()
                }
            }

            override fun onResponse(call: Call, response: Response) {

                // Callbacks run off the main thread, so the body is read here (a failed read counts
                // as a failed call) and views are touched only through runOnUiThread. If the
                // fragment has no activity, the response is dropped.
                val responseString = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
                activity?.runOnUiThread {
                    try {

                        val jsonResponse = JSONObject(responseString)
                        println(jsonResponse)

                        // Any parsable response hides both loaders and clears moreLoading before
                        // the status is checked.
                        loadingLy.visibility = View.GONE
                        if (loadingMore.visibility == View.VISIBLE) loadingMore.visibility = View.GONE
                        moreLoading = false

                        // With a missing status key or a status other than the two below, the list
                        // and the refresh spinner stay as they are.
                        if (jsonResponse.has("status")) {

                            when (jsonResponse.getString("status")) {

                                "ok" -> {
                                    // Page 1 replaces the list, and every other page appends to
                                    // it.
                                    if (page == 1) {
                                        macList.clear()
                                    }
                                    // data is an object keyed by position strings "0", "1" and so
                                    // on; dataLen counts its keys, and a gap in that sequence
                                    // throws JSONException, which shows the error dialog.
                                    val dataLen = jsonResponse.getJSONObject("data").length()
                                    val dataObj = jsonResponse.getJSONObject("data")
                                    if (dataLen > 0) {
                                        for (index in 0 until dataLen) {
                                            val dataValue = dataObj.getJSONObject(index.toString())

                                            // Numeric fields arrive as strings and are parsed to
                                            // Int, while the scores are kept as strings.
                                            val id = dataValue.getString("id").toInt()
                                            val price = dataValue.getString("price").toInt()
                                            val userBought = dataValue.getString("userBought").toInt()
                                            val leagueName = dataValue.getString("leagueName")
                                            val teamOne = dataValue.getString("teamOne")
                                            val teamTwo = dataValue.getString("teamTwo")
                                            val date = dataValue.getString("date")
                                            val result = dataValue.getString("result").toInt()

                                            val teamOneScore = dataValue.getString("teamOneScore")
                                            val teamTwoScore = dataValue.getString("teamTwoScore")

                                            val info = dataValue.getString("info")
                                            val ratio = dataValue.getString("ratio")
                                            val macCat = dataValue.getString("mac_cat")

                                            macList.add(
                                                CatData(
                                                    id,
                                                    price,
                                                    userBought,
                                                    leagueName,
                                                    teamOne,
                                                    teamTwo,
                                                    date,
                                                    result,
                                                    teamOneScore,
                                                    teamTwoScore,
                                                    info,
                                                    ratio, macCat
                                                )
                                            )
                                        }
                                    }
                                    // Runs even when data is empty, so the loader and spinner
                                    // still close.
                                    setData()
                                }

                                "null_data" -> {
                                    // No rows are added, and scrolling requests no further pages
                                    // until a refresh.
                                    fullyLoaded = true
                                    swipeRefresh.isRefreshing = false
                                }

                            }

                        }
                    }catch (e: JSONException){
                        // Malformed JSON shows the same retry dialog as a network failure and logs
                        // the exception.
                        showErrorMsg()
                        Log.d("testRun", e.toString())
                    }catch (e: IOException){
                        showErrorMsg()
                        Log.d("testRun", e.toString())
                    }
                }
            }

        })

    }

    private fun setData(){
        // An empty list keeps whatever adapter is already attached. Otherwise the first page
        // attaches an adapter over the list and later pages refresh it, keeping the scroll position.
        if (macList.size > 0){
            if (rcview.adapter == null) {
                adapter = activity?.let { RCAdapterWon(macList, it, this) }
                rcview.adapter = adapter
            } else adapter?.notifyDataSetChanged()
        }
        if (loadingLy.visibility == View.VISIBLE) loadingLy.visibility = View.GONE
        swipeRefresh.isRefreshing = false
    }

    /**
     * Ignores the tapped row's id, price and result and always shows the same dialog.
     */
    override fun onClick(id: Int, price: Int, result: Int) {
        showResultMsg()
    }

    private fun showResultMsg(){
        // This dialog can be dismissed, and its OK button only closes it; without an activity,
        // nothing is shown.
        val builder = activity?.let { AlertDialog.Builder(it) }
        builder?.setTitle(getString(R.string.error))
        builder?.setMessage(getString(R.string.gameFinished))
            ?.setCancelable(true)
            ?.setPositiveButton(getString(R.string.ok)) { _, _ ->

            }
        val alert = builder?.create()
        alert?.show()
    }

    private fun showErrorMsg(){
        val builder = activity?.let { AlertDialog.Builder(it) }
        builder?.setTitle(getString(R.string.error))
        // This dialog cannot be cancelled, so the user can only leave it through retry, which
        // reloads from page 1 and replaces the list.
        builder?.setMessage(getString(R.string.errorGet))
            ?.setCancelable(false)
            ?.setPositiveButton(getString(R.string.retry)
            ) { _, _ ->
                getData(1)
            }
        val alert = builder?.create()
        alert?.show()
    }
}
