/*
 * Callback for a click, reporting three integers: id, price and result.
 */
package com.synerel.betting.tips.football.basketball

interface ItemClickListener{
    fun onClick(id: Int, price: Int, result: Int)
}
