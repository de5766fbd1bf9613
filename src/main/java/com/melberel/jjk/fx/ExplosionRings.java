package com.melberel.jjk.fx;

import com.melberel.jjk.util.Aim;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Explosion shockwave and damage ring. Every explosion gets an outer ring out to twice its radius:
 * a shockwave on the ground, plus light explosion damage and a knockback on living entities in the
 * ring that the blast itself did not affect.
 */
@EventBusSubscriber(modid = "jjk")
public final class ExplosionRings {
    private ExplosionRings() {
    }

    /** Damage dealt to entities in the ring. */
    public static final float RING_DAMAGE = 1.5f;

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // The ring is applied only on the server side.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        /* The ring scales with the explosion's own radius. */
        ServerExplosion ex = event.getExplosion();
        float r = ex.radius();
        // The radius is compared against the ring damage value itself, so explosions under radius
        // 1.5 get no ring.
        if (r < RING_DAMAGE) return; /* too small to have a secondary shockwave worth speaking of */

        Vec3 c = ex.center();
        double ring = r * 2.0;
        Fx.shockwave(level, c.add(0, 0.2, 0), Fx.UP, 0xE8E2D4, ring, 14);

        // The box is a cube of half-side ring around the centre; the distance test below trims it
        // to the sphere shell.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(ring))) {
            double d = e.position().distanceTo(c);
            // Only entities strictly beyond r and at most 2r away are hit; for a radius-4 blast
            // that is more than 4 and up to 8 blocks.
            if (d <= r || d > ring) continue; // the main blast covered this, or it's out of the ring
            // Entities the blast already listed as affected are skipped, so nothing is damaged
            // twice.
            if (event.getAffectedEntities().contains(e)) continue;
            e.hurtServer(level, level.damageSources().explosion(ex), RING_DAMAGE);
            Aim.knockFrom(e, c, 0.35, 0.10);
        }
    }
}
