/*
 * Two constants, each paired with a fixed string held in packetName.
 */
package com.synerel.betting.tips.football.basketball

enum class SubsPacketName(val packetName: String) {
    PACKET_1("packet1"),
    PACKET_2("packet2");
}
