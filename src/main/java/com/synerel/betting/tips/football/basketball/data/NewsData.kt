package com.synerel.betting.tips.football.basketball.data

/**
 * One row of the VIP page's news feed.
 */
data class NewsData(
    var id: Int,
    var newstext: String,
    var flag: String
)
