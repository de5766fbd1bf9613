package com.melberel.jjk.fx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Technique visuals sent through the {@link SetPiece} channel, occupying their own range of
 * set-piece kinds.
 */
public final class TechVis {

    /**
     * FIRST through LAST bound the range that is() tests; the constants between lie inside it, and
     * LAST leaves 0x175 to 0x177 in range without a named kind.
     */
    public static final int FIRST = 0x168;   // first kind of this range
    public static final int ARMOUR_GROW = 0x169;
    public static final int RAW_BURST = 0x16a;
    public static final int RAW_ORB = 0x16b;
    public static final int RAW_SPEAR = 0x16c;
    public static final int RAW_CLAW = 0x16d;
    public static final int RAW_WALL = 0x16e;
    public static final int STEAM = 0x16f;
    public static final int ROACHES = 0x170;
    public static final int SAC_BUG = 0x171;
    public static final int RAW_BAND = 0x172;
    public static final int RAW_BAND_SHOT = 0x173;
    public static final int RAW_HOLD = 0x174;
    /**
     * Any new kind must stay at or below LAST, or is() will reject it.
     */
    public static final int LAST = 0x177;    // last kind of this range

    /** Mode values passed in the speed slot. */
    public static final float JET = 0f;
    /**
     * JET, RING, IMPLODE and VENT share the speed slot with the STEAM modes, so the same float
     * means different things depending on the kind sent.
     */
    public static final float RING = 1f;
    public static final float IMPLODE = 2f;
    public static final float VENT = 3f;

    /** Modes of {@link #STEAM}, passed in the speed slot. */
    public static final float STREAM = 0f;
    /**
     * STREAM, DEVOUR and TIDE are STEAM's own modes, distinct in meaning from JET, RING and the
     * rest despite equal values.
     */
    public static final float DEVOUR = 1f;
    public static final float TIDE = 2f;

    /**
     * Inclusive on both ends: is(0x168) and is(0x177) are both true.
     */
    public static boolean is(int kind) { return kind >= FIRST && kind <= LAST; }

    /** Sends one visual of the given kind through {@link SetPiece#send}. */
    public static void send(ServerLevel level, int kind, Vec3 a, Vec3 b, float size, int id, float speed,
                            int life, int c1, int c2) {
        // All arguments go through unchanged; the speed slot carries a mode for kinds that use
        // one.
        SetPiece.send(level, kind, a, b, size, id, speed, life, c1, c2);
    }

    /** A steam visual; {@code mode} is one of {@link #STREAM}, {@link #DEVOUR}, {@link #TIDE}. */
    public static void steam(ServerLevel level, Vec3 at, Vec3 vel, float size, float mode, int life) {
        // Steam sends id 0 and two fixed colours; vel rides in the second vector slot.
        send(level, STEAM, at, vel, size, 0, mode, life, 0xF6F8FA, 0xFFE2B8);
    }

    private TechVis() {}
}
