/*
 * Holds one match entry (league, the two teams, date, price, purchase and result fields, scores
 * and text) together with preset category labels, so a single mutable record carries both the
 * match data and the label text shown with it.
 */
package com.synerel.betting.tips.football.basketball.data

/**
 * Every parameter has a default, so Kotlin also gives a no-argument constructor. Data-class
 * equality and copy cover the label strings too. In the i-names each digit picks a label in order:
 * 1 Over/Under, 2 HT/FT, 3 +150 Odds, 4 Correct Score. For example, i134 joins Over/Under, +150
 * Odds and Correct Score.
 */
data class CatData(
    var id: Int = 0,
    var price: Int = 0,
    var userBought: Int  = 0,
    var leagueName: String  = "",
    var teamOne: String  = "",
    var teamTwo: String  = "",
    var date: String  = "",

    var result: Int = 0,
    var teamOneScore: String  = "",
    var teamTwoScore: String  = "",
    var info: String  = "",
    var ratio: String  = "",
    var mac_cat: String  = "",
    var ovun: String = "Over/Under",
    var HtFt: String = "HT/FT", // Half time / full time
    var Odds: String = "+150 Odds",
    var plats: String = "Correct Score",
    var all: String = "Over/Under - HT/FT - +150 Odds - Correct Score",
    var i134: String = "Over/Under - +150 Odds - Correct Score",
    var i124: String = "Over/Under - HT/FT - Correct Score",
    var i123: String = "Over/Under - HT/FT - +150 Odds ",
    var i234: String = "HT/FT - +150 Odds - Correct Score ",
    var i12: String = "Over/Under - HT/FT",
    var i13: String = "Over/Under - +150 Odds",
    var i14: String = "Over/Under - Correct Score",
    var i23: String = "HT/FT - +150 Odds",
    var i24: String = "HT/FT - Correct Score",
    var i34: String = "+150 Odds - Correct Score"
)
