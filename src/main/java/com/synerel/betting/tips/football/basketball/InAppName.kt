/*
 * Five constants, each holding a fixed lowercase string in inAppName.
 */
package com.synerel.betting.tips.football.basketball

enum class InAppName(val inAppName: String) {
    DIA_100("dia100"),
    DIA_500("dia500"),
    DIA_1000("dia1000"),
    DIA_5000("dia5000"),
    DIA_10000("dia10000")
}
