/*
 * Inflates a dialog layout with four buttons, each of which reports a fixed index to the listener
 * given in the constructor and then dismisses the dialog. The caller decides what each index
 * means, and the dialog keeps no state.
 */
package com.synerel.betting.tips.football.basketball

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment

class PurchaseDialog(val listener : PurchaseDialogListener) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment adds the returned view to the dialog itself.
        val view: View = inflater.inflate(R.layout.dialog_purchase, container, false)

        val monthlyBtn = view.findViewById<Button>(R.id.monthlyBtn)
        val threeMonthBtn = view.findViewById<Button>(R.id.threeMonthBtn)
        val sixMonthBtn = view.findViewById<Button>(R.id.sixMonthBtn)
        val yearlyBtn = view.findViewById<Button>(R.id.yearlyBtn)
        // Indices follow button order: monthlyBtn 0, threeMonthBtn 1, sixMonthBtn 2, yearlyBtn 3.
        // The listener runs before dismissal.
        monthlyBtn.setOnClickListener {
            listener.onClick(0)
            dialog?.dismiss()
        }
        threeMonthBtn.setOnClickListener {
            listener.onClick(1)
            dialog?.dismiss()
        }
        sixMonthBtn.setOnClickListener {
            listener.onClick(2)
            dialog?.dismiss()
        }
        yearlyBtn.setOnClickListener {
            listener.onClick(3)
            dialog?.dismiss()
        }

        return view
    }

}
