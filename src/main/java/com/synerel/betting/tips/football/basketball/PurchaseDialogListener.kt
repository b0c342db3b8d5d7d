/*
 * Callback that receives the index, 0 to 3, pressed in PurchaseDialog.
 */
package com.synerel.betting.tips.football.basketball

interface PurchaseDialogListener {

    fun onClick(sub_id: Int)
}
