package com.melberel.jjk.compat;

import com.melberel.jjk.network.FarFlarePayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Announces a point as a flare to players too far away to see it directly.
 */
public final class FarSight {

    /** Players nearer than this get no flare. */
    public static final double NEAR = 96;
    /** Players farther than this get no flare. */
    public static final double FAR = 4096;

    /**
     * Send a flare at {@code at} to every player in the level whose distance
     * from it lies between {@link FarSight#NEAR} and {@link FarSight#FAR}.
     * The payload is built once, on the first recipient.
     */
    public static void flare(ServerLevel level, Vec3 at, int color, float size, int ticks) {
        FarFlarePayload pkt = null;
        for (ServerPlayer sp : level.players()) {
            double d2 = sp.position().distanceToSqr(at);
            // Squared distances avoid a square root: 96 squared is 9216 and 4096 squared is
            // 16,777,216.
            if (d2 < NEAR * NEAR || d2 > FAR * FAR) {
                continue;
            }
            if (pkt == null) {
                // Only the low 24 bits are kept, so an alpha byte in color is dropped.
                pkt = new FarFlarePayload(at.x, at.y, at.z, color & 0xFFFFFF, size, ticks);
            }
            PacketDistributor.sendToPlayer(sp, pkt);
        }
    }

    private FarSight() {}
}
