/*
 * Callback that receives the index, 0 to 4, pressed in PurchaseWandDialog.
 */
package com.synerel.betting.tips.football.basketball

interface PurchaseWandListener {

    fun onClickPurchase(buy_id: Int)
}
