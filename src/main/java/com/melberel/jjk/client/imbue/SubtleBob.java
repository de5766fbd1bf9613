package com.melberel.jjk.client.imbue;

/** Per-render-state flag for the subtle bob. */
public interface SubtleBob {
    /**
     * Whether the subtle bob applies to this state.
     */
    boolean jjk$subtle();

    void jjk$setSubtle(boolean subtle);
}
