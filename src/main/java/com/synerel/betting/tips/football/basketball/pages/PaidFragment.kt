/*
 * Shows paid tips in a RecyclerView, fetched page by page as JSON from the tips server over
 * OkHttp, and buys a locked tip with a second request. onCreateView waits for a fresh Firebase ID
 * token, then calls getData(1). Each reply is parsed on the main thread into macList, which
 * setData hands to the adapter. Scrolling to the end, swiping to refresh and the error dialog's
 * retry all go through getData, sharing pageId, moreLoading and fullyLoaded. A tap from the
 * adapter leads through onClick to a confirm dialog, then buyTip, which reloads page 1 on success.
 */
package com.synerel.betting.tips.football.basketball.pages

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.synerel.betting.tips.football.basketball.HomeFragment
import com.synerel.betting.tips.football.basketball.ItemClickListener
import com.synerel.betting.tips.football.basketball.R
import com.synerel.betting.tips.football.basketball.adapters.RCAdapter
import com.synerel.betting.tips.football.basketball.data.MacData
import com.synerel.betting.tips.football.basketball.databinding.FragmentPaidBinding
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
 * Lists paid tips one page at a time, as FreeFragment does, and buys a locked tip with coins.
 */
class PaidFragment : Fragment(), ItemClickListener {

    /**
     * Set in onCreateView; every callback below reads it, so none may run before onCreateView.
     */
    private lateinit var binding: FragmentPaidBinding
    /**
     * The adapter is built over macList itself, so rows added to the list show after
     * notifyDataSetChanged.
     */
    private var adapter: RecyclerView.Adapter<RCAdapter.ViewHolder>? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Set by a "null_data" reply and cleared by swipe refresh.
     */
    private var fullyLoaded = false
    /**
     * Set when a next page is requested and cleared by any reply that parses as JSON.
     */
    private var moreLoading = false

    private val client = OkHttpClient()
    private var serverUrl = "https://api.tips-server.example"
    private val macList = mutableListOf<MacData>()

    private var macLang = "tr"
    /**
     * Stays the literal text "null" until a token arrives, and is then sent in URLs as it is.
     */
    private var utoken: String = "null"

    /**
     * The last page requested; getData sets it to its argument, so a refresh or retry resets it to
     * 1.
     */
    private var pageId = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentPaidBinding.inflate(inflater, container, false)

        layoutManager = LinearLayoutManager(activity)
        binding.RCviewPaid.layoutManager = layoutManager
        // Any device language but Turkish gets "en": "de" gives "en", "tr" gives "tr".
        macLang = if (Locale.getDefault().language != "tr") "en" else "tr"

        binding.RCviewPaid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    // For example, 4 rows visible from position 2 of 6 items gives 4 + 2 = 6 >= 6,
                    // so the next page loads.
                    val visItems = layoutManager?.childCount
                    val lastItem = layoutManager?.itemCount
                    val pastVisItems = (binding.RCviewPaid.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()
                    // Load the next page once the end of the list is reached; moreLoading blocks
                    // repeats until the reply, fullyLoaded stops paging after "null_data".
                    if (!moreLoading && !fullyLoaded && visItems!! + pastVisItems!! >= lastItem!!) {
                        binding.loadingMorePaid.visibility = View.VISIBLE
                        pageId++
                        getData(pageId)
                        // Set before the reply's handler runs, since that handler is posted to the
                        // main thread after this one returns.
                        moreLoading = true
                    }
                }
            }
        })

        // A refresh asks for page 1, whose "ok" reply clears the list before refilling it.
        binding.swiperefreshpaid.setOnRefreshListener {
            getData(1)
            // Clearing this lets scrolling page again after the list had reached its end.
            fullyLoaded = false
        }

        // The first page is requested only once a fresh ID token has arrived.
        FirebaseAuth.getInstance().currentUser?.getIdToken(true)?.addOnSuccessListener { result ->
            val idToken = result.token
            // A null token leaves utoken unchanged, and page 1 is still requested.
            if (idToken != null) {
                utoken = idToken
            }
            getData(1)
        }

        return binding.root
    }

    private fun getData(i: Int) {
        // Only page 1 uses the full-screen loader; later pages use loadingMorePaid.
        if (i == 1 && binding.loadingLayout.visibility != View.VISIBLE) {
            binding.loadingLayout.visibility = View.VISIBLE
        }
        pageId = i

        // For example, page 3 in English ends in "/<token>/en/3".
        val request = Request.Builder().url("$serverUrl/getPaidData/$utoken/$macLang/$i").build()

        // OkHttp runs both callbacks on its own threads, hence the runOnUiThread calls.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // If the fragment is detached, activity is null and nothing is shown.
                activity?.runOnUiThread { showErrorMsg() }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread; a failed read counts as a failed call.
                val body = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
                activity?.runOnUiThread {
                    try {
                        val jsonResponse = JSONObject(body)
                        // Loaders are hidden and moreLoading cleared for every status, including
                        // ones matched below by no branch.
                        binding.loadingLayout.visibility = View.GONE
                        binding.loadingMorePaid.visibility = View.GONE
                        moreLoading = false

                        when (jsonResponse.optString("status")) {
                            "ok" -> {
                                // Page 1 replaces the list; later pages append to it. "data" is
                                // an object keyed "0", "1", and so on.
                                if (i == 1) macList.clear()
                                // A missing "data" object throws JSONException, which leads to the
                                // retry dialog.
                                val dataObj = jsonResponse.getJSONObject("data")
                                for (index in 0 until dataObj.length()) {
                                    val d = dataObj.getJSONObject(index.toString())
                                    // Every field is read as a string; id, price, userBought and
                                    // result are turned into Int, and a missing mac_cat becomes an
                                    // empty string.
                                    macList.add(MacData(d.getString("id").toInt(), d.getString("price").toInt(), d.getString("userBought").toInt(), d.getString("leagueName"), d.getString("teamOne"), d.getString("teamTwo"), d.getString("date"), d.getString("result").toInt(), d.getString("teamOneScore"), d.getString("teamTwoScore"), d.getString("info"), d.getString("ratio"), d.optString("mac_cat")))
                                }
                                setData()
                            }
                            "null_data" -> {
                                // Later scrolls to the end request nothing more until a swipe
                                // refresh.
                                fullyLoaded = true
                                binding.swiperefreshpaid.isRefreshing = false
                            }
                        }
                    } catch (e: JSONException) {
                        // Malformed JSON or a missing key ends here; the loaders were hidden only
                        // if the body parsed.
                        showErrorMsg()
                        Log.d("testRun", e.toString())
                    } catch (e: IOException) {
                        showErrorMsg()
                        Log.d("testRun", e.toString())
                    }
                }
            }
        })
    }

    private fun setData() {
        // The first load attaches an adapter over the list; later loads refresh it, so the list
        // keeps its scroll position. An empty list keeps the adapter already attached.
        if (macList.size > 0) {
            // Null only on the first non-empty load.
            if (binding.RCviewPaid.adapter == null) {
                // With no activity the adapter stays null.
                adapter = activity?.let { RCAdapter(macList, it, this) }
                binding.RCviewPaid.adapter = adapter
            } else adapter?.notifyDataSetChanged()
        }
        // Runs even when the list is empty, so the loader never stays up after an "ok" reply.
        binding.loadingLayout.visibility = View.GONE
        binding.swiperefreshpaid.isRefreshing = false
    }

    /**
     * A finished game cannot be bought; otherwise the user confirms spending price coins.
     */
    override fun onClick(id: Int, price: Int, result: Int) {
        // Only a result of 0 can be bought; any other value shows the gameFinished dialog.
        if (result != 0) {
            showResultMsg()
            return
        }
        // id, price and result come from the tapped row; with no activity the builder is null and
        // no dialog shows.
        val builder = activity?.let { AlertDialog.Builder(it) }
        builder?.setTitle(getString(R.string.buyTip))
        // The price is passed as the format argument of buyTipDes.
        builder?.setMessage(getString(R.string.buyTipDes, price))
            ?.setCancelable(true)
            ?.setPositiveButton(getString(R.string.ok)) { _, _ -> buyTip(id) }
            ?.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        builder?.create()?.show()
    }

    private fun buyTip(id: Int) {
        // Only the tip id and token are sent; the server checks the coins and charges them.
        val request = Request.Builder().url("$serverUrl/buyPaidData/$utoken/$id").build()

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread { showErrorMsg() }
            }

            override fun onResponse(call: Call, response: Response) {
                // This handler reads the body inside the posted block, on the main thread.
                activity?.runOnUiThread {
                    try {
                        // "ok" reloads page 1, where the bought tip now shows open.
                        when (JSONObject(response.body!!.string()).optString("status")) {
                            "ok" -> getData(1)
                            "no_credit" -> showNoCreditMsg()
                        }
                    } catch (e: JSONException) {
                        showErrorMsg()
                    } catch (e: IOException) {
                        showErrorMsg()
                    }
                }
            }
        })
    }

    private fun showNoCreditMsg() {
        // If no HomeFragment is found, OK only closes the dialog.
        val builder = activity?.let { AlertDialog.Builder(it) }
        builder?.setTitle(getString(R.string.noCredit))
        builder?.setMessage(getString(R.string.noCreditDes))
            ?.setCancelable(true)
            ?.setPositiveButton(getString(R.string.ok)) { _, _ ->
                // HomeFragment is the nav host's fragment; this page sits in the activity's
                // fragment manager, so it has no parentFragment to ask.
                activity?.supportFragmentManager?.findFragmentById(R.id.nav_host_fragment_content_main)
                    ?.childFragmentManager?.fragments?.filterIsInstance<HomeFragment>()?.firstOrNull()?.gotoShop()
            }
        builder?.create()?.show()
    }

    private fun showResultMsg() {
        // OK only closes the dialog.
        val builder = activity?.let { AlertDialog.Builder(it) }
        builder?.setTitle(getString(R.string.error))
        builder?.setMessage(getString(R.string.gameFinished))
            ?.setCancelable(true)
            ?.setPositiveButton(getString(R.string.ok)) { _, _ -> }
        builder?.create()?.show()
    }

    /**
     * The dialog cannot be dismissed without retrying, and a retry reloads from page 1.
     */
    private fun showErrorMsg() {
        // Called from getData's and buyTip's failure paths, so a failed purchase also ends in
        // reloading the list from page 1.
        val builder = activity?.let { AlertDialog.Builder(it) }
        builder?.setTitle(getString(R.string.error))
        builder?.setMessage(getString(R.string.errorGet))
            ?.setCancelable(false)
            ?.setPositiveButton(getString(R.string.retry)) { _, _ -> getData(1) }
        builder?.create()?.show()
    }
}
