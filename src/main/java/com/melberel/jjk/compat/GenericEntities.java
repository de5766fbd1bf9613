package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.util.Aim;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Blasts and pulls for generic entities: anything that is not living, not a
 * projectile and not display furniture. The impulse is applied through
 * Aim.addPush.
 */
public final class GenericEntities {

    /** Entity types in this tag are never shoved. */
    public static final TagKey<EntityType<?>> IMMUNE =
            TagKey.create(Registries.ENTITY_TYPE, JJK.id("technique_immune"));

    /** Game tick each entity was last shoved; it is skipped for 3 ticks after. */
    private static final Map<Entity, Long> LAST = new WeakHashMap<>();

    public static void onShockwave(ServerLevel level, Vec3 center, double radius) {
        // Strength grows with radius but is capped at radius 12: 0.35 + 12 × 0.08 = 1.31.
        double strength = 0.35 + Math.min(radius, 12) * 0.08;
        // Tiny shockwaves of 0.3 or less shove nothing.
        if (radius <= 0.3) {
            return;
        }
        // The blast reach is capped at 24 blocks even when the shockwave is larger.
        blast(level, center, Math.min(radius, 24), strength);
    }

    /** Radial blast at one point: pushes whatever is caught in it outward and
        upward. */
    public static void blast(ServerLevel level, Vec3 center, double radius, double strength) {
        forEach(level, center, radius, (e, falloff, mass) -> {
            Vec3 off = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(center);
            // An entity centred on the blast point gets a straight-up push, since normalising a
            // zero vector fails.
            if (off.lengthSqr() < 1.0E-4) {
                off = new Vec3(0, 1, 0);
            }
            Vec3 dir = off.normalize();
            Vec3 push = dir.scale(strength * falloff / mass);
            // The vertical part is never negative and gets an extra quarter of the strength.
            // Entities are lifted even when the blast comes from above.
            Aim.addPush(e, new Vec3(push.x, Math.max(push.y, 0) + 0.25 * strength * falloff / mass, push.z));
        });
    }

    /** Pull everything in the radius toward the centre. */
    public static void pull(ServerLevel level, Vec3 center, double radius, double strength) {
        forEach(level, center, radius, (e, falloff, mass) -> {
            Vec3 toward = center.subtract(e.position().add(0, e.getBbHeight() * 0.5, 0));
            // Entities within 0.5 blocks of the centre are left alone, which stops jitter around
            // the pull point.
            if (toward.lengthSqr() < 0.25) {
                return;
            }
            // Even at the rim the pull keeps 40% of its strength, unlike blast, which fades to
            // zero there.
            Aim.addPush(e, toward.normalize().scale(strength * (0.4 + 0.6 * falloff) / mass));
        });
    }

    /** Everything in the radius that passes the gate and isn't held for
        cooldown gets handed over with its falloff and mass. */
    private static void forEach(ServerLevel level, Vec3 center, double radius, Shove shove) {
        long now = level.getGameTime();
        AABB box = new AABB(center, center).inflate(radius);
        for (Entity e : level.getEntities((Entity) null, box, GenericEntities::affected)) {
            double dist = e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(center);
            if (dist > radius) {
                continue; // box corner outside the sphere
            }
            Long last = LAST.get(e);
            // The entity is skipped for three ticks after a shove, so overlapping effects in one
            // tick don't stack on it.
            if (last != null && now - last < 3) {
                continue; // still held on the previous pass
            }
            LAST.put(e, now);
            // 1 at the centre and 0 at the radius; the radius must be above 0, or this divides by
            // zero.
            double falloff = 1.0 - dist / radius;
            // Bigger entities are pushed less.
            double volume = e.getBbWidth() * e.getBbWidth() * e.getBbHeight();
            // For example, a 1×1×1 box gives mass 1, and a 2×2×2 box gives √8 ≈ 2.83. Anything
            // smaller than a cube of volume 1 still counts as mass 1.
            double mass = Math.max(1.0, Math.sqrt(volume));
            shove.apply(e, falloff, mass);
        }
    }

    @FunctionalInterface
    private interface Shove {
        void apply(Entity e, double falloff, double mass);
    }

    public static boolean affected(Entity e) {
        // Living entities, projectiles and display furniture are not generic
        if (e instanceof LivingEntity || e instanceof Projectile
                || e instanceof HangingEntity
                || e instanceof Display
                || e instanceof Marker
                || e instanceof AreaEffectCloud) {
            return false;
        }
        if (!e.isAlive() || e.isSpectator() || e.isPassenger()) {
            return false;
        }
        // immune by tag, and never our own entity types
        return !e.getType().builtInRegistryHolder().is(IMMUNE)
            && !"jjk".equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace());
    }

    private GenericEntities() {
    }
}
