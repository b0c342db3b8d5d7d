/*
 * Hosts a five-button tab bar that swaps child pages into R.id.fragmentLayout and shows the
 * signed-in user's credit, kept live from Firebase Realtime Database. onCreateView shows
 * FreeFragment first, takes the root database reference, registers the credit listener through
 * getCredit, then binds the buttons and their click handlers. A click replaces the page through
 * changeFragment and disables only the clicked button. creditListener holds the reference and
 * listener together so onDestroyView can detach the listener from the same path. gotoShop lets
 * outside code open the shop page with its own text colors.
 */
package com.synerel.betting.tips.football.basketball

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.synerel.betting.tips.football.basketball.pages.FreeFragment
import com.synerel.betting.tips.football.basketball.pages.PaidFragment
import com.synerel.betting.tips.football.basketball.pages.ShopFragment
import com.synerel.betting.tips.football.basketball.pages.VipFragment
import com.synerel.betting.tips.football.basketball.pages.WonFragment

class HomeFragment : Fragment() {
    /**
     * Root reference of the default database. It is assigned in onCreateView before getCredit,
     * which builds its path from it.
     */
    private lateinit var database: DatabaseReference
    private lateinit var freeBtn : Button
    private lateinit var paidBtn : Button
    private lateinit var vipBtn : Button
    private lateinit var wonBtn : Button
    private lateinit var shopBtn : Button
    private lateinit var userCoin : TextView
    /**
     * Kept as a pair because removeEventListener has to be called on the reference the listener
     * was added to. It stays null when no user is signed in.
     */
    private var creditListener: Pair<DatabaseReference, ValueEventListener>? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // The first page is shown before any button is bound, because changeFragment needs only
        // the activity, not this view.
        changeFragment(FreeFragment())

        database = Firebase.database.reference

        // Must come after database is assigned. getCredit reads the lateinit database, so calling
        // it earlier would throw UninitializedPropertyAccessException.
        getCredit()

        freeBtn = view.findViewById(R.id.freeBtn)
        paidBtn = view.findViewById(R.id.paidBtn)
        vipBtn = view.findViewById(R.id.vipBtn)
        wonBtn = view.findViewById(R.id.wonBtn)
        shopBtn = view.findViewById(R.id.shopBtn)
        // onDataChange writes to userCoin, so this assignment has to be in place before the first
        // credit value is delivered.
        userCoin = view.findViewById(R.id.userCoin)

        // Every handler follows one pattern: it swaps in its page, disables its own button so the
        // current page can't be picked again, re-enables the other four and sets all five texts to
        // white. For example, tapping VIP leaves only vipBtn disabled.
        freeBtn.setOnClickListener {
            changeFragment(FreeFragment())
            freeBtn.isEnabled = false
            paidBtn.isEnabled = true
            vipBtn.isEnabled = true
            wonBtn.isEnabled = true
            shopBtn.isEnabled = true
            freeBtn.setTextColor(Color.parseColor("#ffffff"))
            paidBtn.setTextColor(Color.parseColor("#ffffff"))
            vipBtn.setTextColor(Color.parseColor("#ffffff"))
            wonBtn.setTextColor(Color.parseColor("#ffffff"))
            shopBtn.setTextColor(Color.parseColor("#ffffff"))
        }
        paidBtn.setOnClickListener {
            changeFragment(PaidFragment())
            freeBtn.isEnabled = true
            paidBtn.isEnabled = false
            vipBtn.isEnabled = true
            wonBtn.isEnabled = true
            shopBtn.isEnabled = true
            freeBtn.setTextColor(Color.parseColor("#ffffff"))
            paidBtn.setTextColor(Color.parseColor("#ffffff"))
            vipBtn.setTextColor(Color.parseColor("#ffffff"))
            wonBtn.setTextColor(Color.parseColor("#ffffff"))
            shopBtn.setTextColor(Color.parseColor("#ffffff"))
        }
        vipBtn.setOnClickListener {
            changeFragment(VipFragment())
            freeBtn.isEnabled = true
            paidBtn.isEnabled = true
            vipBtn.isEnabled = false
            wonBtn.isEnabled = true
            shopBtn.isEnabled = true
            freeBtn.setTextColor(Color.parseColor("#ffffff"))
            paidBtn.setTextColor(Color.parseColor("#ffffff"))
            vipBtn.setTextColor(Color.parseColor("#ffffff"))
            wonBtn.setTextColor(Color.parseColor("#ffffff"))
            shopBtn.setTextColor(Color.parseColor("#ffffff"))
        }
        wonBtn.setOnClickListener {
            changeFragment(WonFragment())
            freeBtn.isEnabled = true
            paidBtn.isEnabled = true
            vipBtn.isEnabled = true
            wonBtn.isEnabled = false
            shopBtn.isEnabled = true
            freeBtn.setTextColor(Color.parseColor("#ffffff"))
            paidBtn.setTextColor(Color.parseColor("#ffffff"))
            vipBtn.setTextColor(Color.parseColor("#ffffff"))
            wonBtn.setTextColor(Color.parseColor("#ffffff"))
            shopBtn.setTextColor(Color.parseColor("#ffffff"))
        }
        shopBtn.setOnClickListener {
            changeFragment(ShopFragment())
            freeBtn.isEnabled = true
            paidBtn.isEnabled = true
            vipBtn.isEnabled = true
            wonBtn.isEnabled = true
            shopBtn.isEnabled = false
            freeBtn.setTextColor(Color.parseColor("#ffffff"))
            paidBtn.setTextColor(Color.parseColor("#ffffff"))
            vipBtn.setTextColor(Color.parseColor("#ffffff"))
            wonBtn.setTextColor(Color.parseColor("#ffffff"))
            shopBtn.setTextColor(Color.parseColor("#ffffff"))
        }
            return view
    }
    /**
     * If activity is null, the safe calls skip the transaction silently and the page does
     * not change.
     */
    private fun changeFragment(fragment: Fragment){
        val mFragmentManager = activity?.supportFragmentManager
        val mFragmentTransaction = mFragmentManager?.beginTransaction()
        mFragmentTransaction?.replace(R.id.fragmentLayout, fragment)
        mFragmentTransaction?.commit()
    }

    /**
     * Does nothing when no user is signed in. In that case creditListener stays null and the label
     * keeps its layout text.
     */
    private fun getCredit(){
        val firebaseUser = Firebase.auth.currentUser
        if(firebaseUser != null){
            // The path is users/<uid>. The listener watches the whole user node, so a change to
            // any child, not only credit, fires onDataChange again.
            val userCredit = database.child("users").child(firebaseUser.uid)
            // A value listener fires once with the current data and again on every change, so the
            // label follows live updates until onDestroyView removes it.
            creditListener = userCredit to userCredit.addValueEventListener(object: ValueEventListener{
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing credit child gives a null value. Kotlin's toString on null returns
                    // the text "null", and the label then shows that text.
                    val updateText = dataSnapshot.child("credit").value.toString()
                    userCoin.text = updateText
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // The error is only logged, so the label keeps the last value it showed.
                    Log.d("Data", databaseError.message)
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view's getCredit adds a new listener.
        creditListener?.let { (reference, listener) -> reference.removeEventListener(listener) }
    }

     /**
      * Public way to open the shop page from outside the tab bar. It touches the lateinit buttons,
      * so a call before onCreateView has bound them throws. It enables four buttons, disables
      * shopBtn, colors the other four texts #922425 and colors shop #FED543.
      */
     fun gotoShop() {
        changeFragment(ShopFragment())
        freeBtn.isEnabled = true
        paidBtn.isEnabled = true
        vipBtn.isEnabled = true
        wonBtn.isEnabled = true
        shopBtn.isEnabled = false
        freeBtn.setTextColor(Color.parseColor("#922425"))
        paidBtn.setTextColor(Color.parseColor("#922425"))
        vipBtn.setTextColor(Color.parseColor("#922425"))
        wonBtn.setTextColor(Color.parseColor("#922425"))
        shopBtn.setTextColor(Color.parseColor("#FED543"))
    }
}
