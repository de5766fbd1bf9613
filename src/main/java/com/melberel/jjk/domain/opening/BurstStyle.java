package com.melberel.jjk.domain.opening;

/** The visible blast that opens a domain. */
public enum BurstStyle {
    SHELL_BLAST,    // the classic blast; the only style that plays the classic burst particles
    INK_SWALLOW,
    PAINT,
    RISE,
    FLOOD,
    SHUTTER,
    BLOOM,
    ERUPT,
    SINK,
    WAVE,
    CUP,
    STEPPED;

    /**
     * Ids outside the declared range fall back to SHELL_BLAST, so a stale or bad id still gives
     * the classic burst. Reordering constants changes which style an id selects.
     */
    public static BurstStyle byId(int id) {
        var v = values();
        return id >= 0 && id < v.length ? v[id] : SHELL_BLAST;
    }
}
