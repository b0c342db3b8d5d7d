/*
 * Inflates a dialog layout with five buttons, each reporting a fixed index from 0 to 4 to the
 * listener given in the constructor and then dismissing the dialog. The listener alone decides
 * what each index stands for, and nothing is stored here.
 */
package com.synerel.betting.tips.football.basketball

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment

class PurchaseWandDialog(val listener : PurchaseWandListener) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is returned unattached so the fragment can place it in the dialog.
        val view: View = inflater.inflate(R.layout.dialog_purchase_wand, container, false)

        val purchase100 = view.findViewById<Button>(R.id.purchase100)
        val purchase500 = view.findViewById<Button>(R.id.purchase500)
        val purchase1000 = view.findViewById<Button>(R.id.purchase1000)
        val purchase5000 = view.findViewById<Button>(R.id.purchase5000)
        val purchase10000 = view.findViewById<Button>(R.id.purchase10000)
        // Indices run in button order: purchase100 is 0, purchase500 1, purchase1000 2,
        // purchase5000 3, purchase10000 4.
        purchase100.setOnClickListener {
            listener.onClickPurchase(0)
            dialog?.dismiss()
        }
        purchase500.setOnClickListener {
            listener.onClickPurchase(1)
            dialog?.dismiss()
        }
        purchase1000.setOnClickListener {
            listener.onClickPurchase(2)
            dialog?.dismiss()
        }
        purchase5000.setOnClickListener {
            listener.onClickPurchase(3)
            dialog?.dismiss()
        }
        purchase10000.setOnClickListener {
            listener.onClickPurchase(4)
            dialog?.dismiss()
        }

        return view
    }

}
