/*
 * Holds one match entry as a mutable data class: price, purchase count, league, teams, date,
 * result, scores, info and ratio, plus preset tip-category label strings. Every property has a
 * default, so an instance can be built with no arguments and filled in later.
 */
package com.synerel.betting.tips.football.basketball.data

/**
 * Each i-field joins category labels with " - " in the order Over/Under, HT/FT, +150 Odds, Correct
 * Score. Its digits name the labels it uses, so i134 leaves out HT/FT.
 */
data class MacData(

    var id: Int = 0,
    var price: Int = 0,
    var userBought: Int = 0,
    var leagueName: String = "",
    var teamOne: String = "",
    var teamTwo: String = "",
    var date: String = "",
    var result: Int = 0,
    var teamOneScore: String = "",
    var teamTwoScore: String = "",
    var info: String = "",
    var ratio: String = "",
    var mac_cat: String = "",
    var ovun: String = "Over/Under",
    var HtFt: String = "HT/FT",
    var Odds: String = "+150 Odds",
    var plats: String = "Correct Score",
    var all: String = "Over/Under - HT/FT - +150 Odds - Correct Score",
    var i134: String = "Over/Under - +150 Odds - Correct Score",
    var i124: String = "Over/Under - HT/FT - Correct Score",
    var i123: String ="Over/Under - HT/FT - +150 Odds ",
    var i234: String = "HT/FT - +150 Odds - Correct Score ",
    var i12: String = "Over/Under - HT/FT",
    var i13: String = "Over/Under - +150 Odds",
    var i14: String = "Over/Under - Correct Score",
    var i23: String = "HT/FT - +150 Odds",
    var i24: String = "HT/FT - Correct Score",
    var i34: String = "+150 Odds - Correct Score"
)
