/*
 * Pairs each enum constant with the fixed suffix string held in subsTimeName.
 */
package com.synerel.betting.tips.football.basketball

public enum class SubsTimeName(val subsTimeName: String) {
    MONTHLY_1("-1m"),
    MONTHLY_3("-3m"),
    MONTHLY_6("-6m"),
    YEARLY_1("-1y")
}
