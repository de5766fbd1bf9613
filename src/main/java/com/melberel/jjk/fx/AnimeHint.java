package com.melberel.jjk.fx;

import com.melberel.jjk.network.FxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side anime cues sent as FxPayloads, plus a thread-local hint scope for nested effects.
 */
public final class AnimeHint {

    // Cue ids.
    public static final int DROP          = 1;
    public static final int SHRINE_CUT    = 2;
    public static final int SHRINE_FLARE  = 3;
    public static final int SHRINE_CRESCENT = 4;
    public static final int INF_RIPPLE    = 5;
    public static final int SHADOW_POOL   = 6;
    public static final int CURSE_SWIRL   = 7;
    public static final int SPEECH_RING   = 8;
    public static final int CLAP          = 9;

    /** Payload kind used for anime cues. */
    public static final int P_ANIME = 0x0122;

    // Hint ids, set around a call with {@link #scope(int, Runnable)}.
    public static final int JACKPOT = 1, SOUL_TOUCH = 2, BODY_REPEL = 3, RATIO = 4, RATIO_CRIT = 5,
            RESONANCE = 6, DIVERGENT = 7, TRANSFIGURE = 8, FRAME = 9, SHOCK = 10, SPIKES = 11,
            CHARGE = 12, PILLAR = 13;

    // Packed hint field: bits 16..23.
    public static final int SHIFT = 16, MASK = 0xFF << SHIFT;
    /**
     * One-element array per thread so scope can save and restore the value without reallocating.
     */
    private static final ThreadLocal<int[]> SCOPE = ThreadLocal.withInitial(() -> new int[1]);

    /** Runs {@code r} with {@code cue} as the current hint, restoring the previous one afterwards. */
    public static void scope(int cue, Runnable r) {
        int[] s = SCOPE.get();
        int prev = s[0];
        s[0] = cue;
        // Restoring in finally keeps nested and throwing scopes from leaking their hint to later
        // calls.
        try { r.run(); } finally { s[0] = prev; }
    }

    /** Current scoped hint. */
    static int current() { return SCOPE.get()[0]; }

    /**
     * Sends anime cue {@code cue} from {@code a} toward {@code b} to players within 96 blocks.
     */
    public static void cue(ServerLevel level, int cue, Vec3 a, Vec3 b, float size, int color, int life, float extra) {
        // The size of the range is fixed here; players beyond 96 blocks of the start point get no
        // cue.
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, 96.0,
                new FxPayload(P_ANIME, Fx.particle(FxKind.GLOW).color(color).life(Math.max(1, life)).build(),
                        a, b, size, cue, extra));
    }

    /**
     * Convenience form with extra set to 0.
     */
    public static void cue(ServerLevel level, int cue, Vec3 a, Vec3 b, float size, int color, int life) {
        cue(level, cue, a, b, size, color, life, 0f);
    }

    private AnimeHint() {}
}
