package com.seu.magicfilter.utils;

/**
 * Stand-in for magicfilter's MagicFilterType: the camera filters RtmpMain's menu can choose. The
 * stand-in camera view keeps the chosen one; no filter is drawn.
 */
public enum MagicFilterType {
    NONE,
    BEAUTY,
    COOL,
    EARLYBIRD,
    EVERGREEN,
    N1977,
    NOSTALGIA,
    ROMANCE,
    SUNRISE,
    SUNSET,
    TENDER,
    TOASTER2,
    VALENCIA,
    WALDEN,
    WARM
}
