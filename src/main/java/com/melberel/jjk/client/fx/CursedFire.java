package com.melberel.jjk.client.fx;

import com.melberel.jjk.fx.Fx;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.phys.Vec3;

/**
 * Replaces incoming vanilla flame and small flame particle packets with
 * cursed fire particles.
 */
public final class CursedFire {

    /** Per packet cap on spawned particles. */
    private static final int CAP = 14;
    /** Count of cursed fire particles spawned so far. */
    public static int added;

    /** Handles an incoming particle packet; only flame particles are replaced. */
    public static void onPacket(ClientboundLevelParticlesPacket packet) {
        ParticleOptions particle = packet.particle();
        boolean small = particle == ParticleTypes.SMALL_FLAME;
        if (particle != ParticleTypes.FLAME && !small) {
            return;
        }
        // A zero count means one particle with an exact velocity; otherwise spawn
        // about half the requested count, capped.
        int count = packet.count() == 0 ? 1 : Math.min(CAP, Math.max(1, Math.round(packet.count() * 0.45f)));
        float size = small ? 0.09f : 0.15f;
        for (int i = 0; i < count; i++) {
            // The spread values act as Gaussian standard deviations around the packet position.
            Vec3 at = new Vec3(packet.x() + Emit.R.nextGaussian() * packet.xDist(), packet.y() + Emit.R.nextGaussian() * packet.yDist(), packet.z() + Emit.R.nextGaussian() * packet.zDist());
            // With a zero count the spread fields carry a direction scaled by the speed, as in
            // vanilla particle packets.
            Vec3 vel = packet.count() == 0 ? new Vec3(packet.xDist() * packet.xMaxSpeed(), packet.yDist() * packet.yMaxSpeed(), packet.zDist() * packet.zMaxSpeed()) : new Vec3(Emit.R.nextGaussian() * packet.xMaxSpeed(), Emit.R.nextGaussian() * packet.yMaxSpeed(), Emit.R.nextGaussian() * packet.zMaxSpeed());
            // Speeds above 0.6 are clamped to 0.6 (0.36 is its square) before the 0.7 damping, so
            // the final speed is at most 0.42.
            if (vel.lengthSqr() > 0.36) {
                vel = vel.normalize().scale(0.6);
            }
            added++;
            // Spawn with a randomized size and lifetime and a damped velocity.
            VanillaFx.add(Fx.cursedFire(size * (0.8f + 0.5f * Emit.R.nextFloat()), 6 + Emit.R.nextInt(5)), at, vel.scale(0.7));
        }
    }

    private CursedFire() {}
}
