package com.melberel.jjk.fx;

import com.melberel.jjk.network.FxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Set-piece effect ids, sent to clients as {@link FxPayload}s.
 */
public final class SetPiece {
    private SetPiece() {
    }

    /**
     * FIRST..LAST and SECOND_FIRST..SECOND_LAST are the only ranges is() accepts. A new id must fall
     * inside one, or a range bound must move.
     */
    public static final int FIRST = 140;

    public static final int SKY_RIPPLE  = 140;
    public static final int SKY_WRAP    = 141;
    public static final int SKY_FLIP    = 142;
    public static final int SKY_BREAKER = 143;
    public static final int SKY_SAG     = 144;
    public static final int SKY_CRACK   = 145;
    public static final int GRANITE_BEAM = 146;
    public static final int MASS_IMPACT  = 147;
    public static final int GARUDA_BALL   = 148;
    public static final int BLACK_HOLE    = 149;
    public static final int GARUDA_LASH   = 150;
    public static final int FROST_FIELD   = 151;
    public static final int ICE_CASCADE   = 152;
    public static final int DIRECT_ICE    = 153;
    public static final int VOLT          = 154;
    public static final int AMBER         = 155;
    public static final int AMBER_BLAST   = 156;
    public static final int MAELSTROM     = 157;
    public static final int TIDAL_WALL    = 158;
    public static final int WATER_SPOUT   = 159;
    public static final int AMBER_SPHERE  = 160;
    public static final int BLOOD_BEAM    = 161;
    public static final int SKY_PULL      = 162;
    public static final int SKY_CLOAK     = 163;
    public static final int SKY_LAUNCH    = 164;
    public static final int METEOR_TRAIL  = 165;
    public static final int FLAME_JET     = 166;
    public static final int FUGA          = 167;
    /**
     * Ids 168 to 171 lie inside the range but have no name here; is() still accepts them.
     */
    public static final int ANGEL_CROSS   = 172;
    public static final int ANGEL_RING    = 173;
    public static final int ANGEL_CIRCLE  = 174;
    public static final int ANGEL_LADDER  = 175;
    public static final int LAST          = 175;
    /** Whether an id lies in one of the set-piece ranges. */
    public static boolean is(int kind) {
        // Reads SECOND_FIRST and SECOND_LAST declared below. They are compile-time constants, so their
        // declaration order has no effect.
        return (kind >= FIRST && kind <= LAST) || (kind >= SECOND_FIRST && kind <= SECOND_LAST);
    }
    public static final int SECOND_FIRST  = 316;
    public static final int LIQUID_METAL  = 316;
    public static final int METAL_SPIKES  = 317;
    public static final int TRUE_SPHERE   = 318;
    public static final int PHOTO_FRAME   = 319;
    public static final int SHIKI_TRAIL   = 320;
    public static final int SLINGSHOT     = 321;
    /**
     * 322 to 325 are in range but unnamed.
     */
    public static final int SECOND_LAST   = 325;

    /**
     * Sends a set piece to clients within 192 blocks of {@code a}.
     * The {@link FxOptions} carry tint and life; {@code kind} selects the effect.
     */
    public static void send(ServerLevel level, int kind, Vec3 a, Vec3 b, float size,
                            int id, float speed, int life, int c1, int c2) {
        // The GLOW options only carry colours and lifetime. The client picks the effect by kind,
        // not by this particle type.
        FxOptions o = Fx.particle(FxKind.GLOW).color(c1).to(c2).life(life).build();
        // A null excluded player means every player within 192 blocks of a gets the packet;
        // distance to b is ignored.
        PacketDistributor.sendToPlayersNear(level, null,
                a.x, a.y, a.z, 192,
                new FxPayload(kind, o, a, b, size, id, speed));
    }

    /**
     * Per-player variant: sends only to players within {@code range} of either endpoint.
     */
    public static void send(ServerLevel level, int kind, Vec3 a, Vec3 b, float size,
                            int id, float speed, int life, int c1, int c2, double range) {
        FxOptions o = Fx.particle(FxKind.GLOW).color(c1).to(c2).life(life).build();
        FxPayload p =
                new FxPayload(kind, o, a, b, size, id, speed);
        // A player near both a and b still gets the packet only once. Distance is strict, so a
        // player at exactly range is excluded.
        for (ServerPlayer sp : level.players())
            if (sp.position().distanceTo(a) < range || sp.position().distanceTo(b) < range)
                PacketDistributor.sendToPlayer(sp, p);
    }

    public static void send(ServerLevel level, int kind, Vec3 a, Vec3 b, float size,
                            int id, float speed, int life) {
        // The white default for both colours leaves the effect untinted.
        send(level, kind, a, b, size, id, speed, life, 0xFFFFFF, 0xFFFFFF);
    }
}
