package com.synerel.betting.tips.football.basketball.data

/**
 * The record written to users/<uid>. Property names are the database children the app reads.
 * ovun, htft, twoh and plat are expiry times in seconds since the epoch, "0" in a *_sku means none.
 */
data class UserData(
    val serverId: Int,
    val name: String,
    val surname: String,
    val email: String?,
    val credit: Int,
    val ovun: Long,
    val htft: Long,
    val twoh: Long,
    val plat: Long,
    val ovun_sku: String,
    val htft_sku: String,
    val twoh_sku: String,
    val plat_sku: String,
    val packet_sku: String
)
