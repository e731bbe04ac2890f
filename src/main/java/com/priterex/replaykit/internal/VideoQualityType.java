package com.priterex.replaykit.internal;

/**
 * Recording quality; the int that Unity passes is the position in this order.
 */
public enum VideoQualityType {
    /**
     * Position 0. Reordering the values changes what Unity's numbers select.
     */
    QUALITY_MATCH_SCREEN_SIZE,
    QUALITY_1080P,
    QUALITY_720P,
    QUALITY_480P
}
