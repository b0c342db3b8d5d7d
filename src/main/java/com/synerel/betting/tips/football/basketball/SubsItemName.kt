/*
 * Four constants, each tied to a fixed lowercase string held in subsItemName.
 */
package com.synerel.betting.tips.football.basketball

enum class SubsItemName(val subsItemName: String) {
    OYUN("ovun"),
    HT_FT("htft"),
    ODDS("odds"),
    PLAT("plat");
}
