/*
 * Loads pages of JSON records from a server over HTTP, turns them into MacData objects and shows
 * them in a RecyclerView with pull-to-refresh and load-on-scroll. onCreateView binds the views,
 * then the scroll listener, the refresh listener and the first load all call getFreeData with a
 * page number. getFreeData sends the request and parses the reply on the main thread. It appends
 * to macList, which it clears on page 1, and hands off to setData, which attaches or refreshes the
 * adapter. The fields pageId, moreLoading and fullyLoaded are shared between the scroll listener
 * and the response handler to decide when another page may be requested. On any failure,
 * showErrorMsg offers a retry that reloads page 1.
 */
package com.synerel.betting.tips.football.basketball.pages

import android.annotation.SuppressLint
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

import com.synerel.betting.tips.football.basketball.ItemClickListener
import com.synerel.betting.tips.football.basketball.R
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

/**
 * Also serves as the click listener passed to RCAdapter; its onClick is empty.
 */
class FreeFragment : Fragment(), ItemClickListener {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingMore: ProgressBar
    private lateinit var loadingLy: RelativeLayout
    private lateinit var rcview: RecyclerView
    /**
     * Kept so that later loads can call notifyDataSetChanged on the adapter already attached to
     * rcview.
     */
    private var adapter: RecyclerView.Adapter<RCAdapter.ViewHolder>? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * One client is shared by every page request made by this fragment.
     */
    private val client = OkHttpClient()
    /**
     * Each request goes to serverUrl/macLang/page, for example "/en/3" for page 3 with a
     * non-Turkish device language.
     */
    private var serverUrl = "https://api.freetips.example/getFreeData"
    private var macLang = "tr"
    /**
     * The RCAdapter holds this same list, so entries appended here appear once the adapter is
     * notified.
     */
    private val macList = mutableListOf<MacData>()
    /**
     * Current page number: the scroll listener increments it, and getFreeData overwrites it with
     * the page being requested.
     */
    private var pageId = 1
    /**
     * True from the moment a next-page request is sent until its response reaches the main thread,
     * which blocks repeated requests while scrolling.
     */
    private var moreLoading = false
    /**
     * Set when the server answers "null_data"; only a swipe refresh clears it again.
     */
    private var fullyLoaded = false

    @SuppressLint("NotifyDataSetChanged", "InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_free, container, false)

        swipeRefresh = view.findViewById(R.id.swiperefresh)
        loadingMore = view.findViewById(R.id.loadingMore)
        loadingLy = view.findViewById(R.id.loadingLayout)
        rcview = view.findViewById(R.id.RCview)


        layoutManager = LinearLayoutManager(activity)
        rcview.layoutManager = layoutManager

        val langFromPhone = Locale.getDefault().language

        // Only Turkish is passed through; any other language, such as "de", is requested as "en".
        macLang = if (langFromPhone != "tr") {
            "en"
        } else {
            "tr"
        }

        //checking if recycler view scrolled down and get next page of tips
        rcview.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {


                // Upward scrolls (negative dy) never trigger a load.
                if (dy > 0) {


                    val visibleItemCount: Int? = layoutManager?.childCount
                    val totalItemCount: Int? = layoutManager?.itemCount


                    val pastVisibleItems =
                        (rcview.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()

                    // Loads the next page when the visible rows reach the end, for example
                    // childCount 5 plus first visible position 15 against itemCount 20 gives 20 >=
                    // 20.
                    if (moreLoading || fullyLoaded) {
                        //do nothing
                    } else if (visibleItemCount!! + pastVisibleItems!! >= totalItemCount!!) {

                        loadingMore.visibility = View.VISIBLE

                        pageId++
                        getFreeData(pageId)

                        // The response handler is posted to the main thread, so it runs only after
                        // this assignment.
                        moreLoading = true


                    }
                }
            }
        })

        swipeRefresh.setOnRefreshListener {
            // Page 1 clears macList on success, so a refresh replaces the list rather than
            // extending it.
            getFreeData(1)
            // Cleared so that scrolling can request further pages after the refresh.
            fullyLoaded = false

        }

        //get data for first page
        getFreeData(1)

        return view
    }

    /**
     * get next pages tips using the page id
     *
     * @param page page number to load
     */
    private fun getFreeData(page: Int){

        // Only page 1 shows the centred loader; later pages rely on loadingMore at the bottom.
        if (page == 1){
            //show loading on center of the screen
            if (loadingLy.visibility != View.VISIBLE){
                loadingLy.visibility = View.VISIBLE
            }

        }
        // Keeps pageId in step when a refresh or retry jumps back to page 1.
        pageId = page



        val urlFull = "$serverUrl/$macLang/$page"
        val request: Request = Request.Builder().url(urlFull).build()
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on a background thread, so views are touched only inside
                // runOnUiThread. When activity is null, the reply is dropped.
                activity?.runOnUiThread {
                    showErrorMsg()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread; a failed read counts as a failed call.
                val responseStr = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
                activity?.runOnUiThread {
                    try {
                        // A body that is not valid JSON throws JSONException here and leads to the
                        // error dialog.
                        val obj = JSONObject(responseStr)

                        // Both loaders are hidden before the status is checked, so they disappear
                        // even for an unknown status.
                        loadingLy.visibility = View.GONE

                        //hiding loader on scroll down
                        if (loadingMore.visibility == View.VISIBLE) {

                            loadingMore.visibility = View.GONE
                        }

                        //resetting moreLoading to false
                        moreLoading = false


                        // If status is missing or has any value other than "ok" or "null_data",
                        // nothing is added and the refresh indicator is left running.
                        if (obj.has("status")) {

                            val status = obj.getString("status")

                            if (status == "ok") {

                                // Later pages append to the list; only page 1 starts it over.
                                if (page == 1) {

                                    //clear macList when load first page for refresh
                                    macList.clear()

                                }



                                // "data" is an object keyed "0", "1" and so on; with length 3,
                                // keys "0" to "2" are read, and a missing key throws
                                // JSONException.
                                val jsonObject = obj.getJSONObject("data")

                                val len = jsonObject.length()

                                if (len > 0) {
                                    for (i in 0 until len) {
                                        val temp = jsonObject.getJSONObject("$i")

                                        // The id, price, userBought and result fields arrive as
                                        // strings and are converted with toInt.
                                        macList.add(
                                            MacData(
                                                temp.getString("id").toInt(),
                                                temp.getString("price").toInt(),
                                                temp.getString("userBought").toInt(),
                                                temp.getString("leagueName"),
                                                temp.getString("teamOne"),
                                                temp.getString("teamTwo"),
                                                temp.getString("date"),
                                                temp.getString("result").toInt(),
                                                temp.getString("teamOneScore"),
                                                temp.getString("teamTwoScore"),
                                                temp.getString("info"),
                                                temp.getString("ratio")
                                            )
                                        )
                                    }
                                }


                                setData()

                            } else if (status == "null_data") {

                                //every thing is loaded
                                fullyLoaded = true

                                // setData is not called here, so the list keeps the rows it
                                // already shows.
                                swipeRefresh.isRefreshing = false
                            }


                        }

                    } catch (e: JSONException) {
                        showErrorMsg()
                        Log.d("testRun", e.toString())
                    } catch (e : IOException){
                        showErrorMsg()
                        Log.d("testRun", e.toString())
                    }
                }
            }
        })
    }

    /**
     * Besides attaching or refreshing the adapter, this hides the centred loader and stops the
     * swipe indicator whether or not any rows exist.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setData(){

        if (macList.size > 0) {
            // The first load attaches an adapter over the list; later loads refresh it, so the
            // list keeps its scroll position. An empty list keeps the previous adapter.
            if (rcview.adapter == null) {
                adapter = activity?.let {

                    RCAdapter(macList, it, this)
                }
                rcview.adapter = adapter
            } else adapter?.notifyDataSetChanged()
        }

        if(loadingLy.visibility == View.VISIBLE){
            loadingLy.visibility = View.GONE
        }
        swipeRefresh.isRefreshing = false


    }

    /**
     * The dialog cannot be cancelled, so its retry button, which reloads page 1, is the only way
     * to close it. No dialog is shown when activity is null.
     */
    private fun showErrorMsg() {
        val builder = activity?.let { context ->
            AlertDialog.Builder(context)
        }
        builder?.setTitle(getString(R.string.error))
        builder?.setMessage(getString(R.string.errorGet))
            ?.setCancelable(false)
            ?.setPositiveButton(getString(R.string.retry))
            { _, _ ->
                getFreeData(1)
            }
        val alert = builder?.create()
        alert?.show()
    }

    /**
     * Item clicks have no effect in this fragment.
     */
    override fun onClick(id: Int, price: Int, result: Int) {

    }


}
