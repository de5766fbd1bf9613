package com.melberel.jjk.technique.cockroach;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared pour: spawns a knot of cockroach {@link CursedSpirit}s so a move need
 * not repeat the few lines of pouring them out. Used by Swarm and by each kill
 * under the Parthenogenesis passive.
 */
public final class Roaches {

    /** Most roaches one owner may have out nearby at once. */
    public static final int CAP = 12;

    /** Pour {@code count} cockroaches at {@code at}; returns how many came. */
    public static int hatch(ServerLevel level, Vec3 at, @Nullable LivingEntity owner,
                            @Nullable LivingEntity target, int count, int life) {
        // The cap counts this owner's roaches within 48 blocks, not the whole level.
        int out = owner == null ? 0
                : level.getEntitiesOfClass(CursedSpirit.class, owner.getBoundingBox().inflate(48),
                        e -> e.kind() == SpiritKind.KUROURUSHI_ROACH && e.ownerEntity() == owner).size();
        // n counts spirits actually added; out + n is tested every pass so that a short count
        // stops exactly at CAP.
        int n = 0;
        for (int i = 0; i < count && out + n < CAP; i++) {
            CursedSpirit r = ModEntities.spirit(SpiritKind.KUROURUSHI_ROACH)
                    .create(level, EntitySpawnReason.MOB_SUMMONED);
            // A failed create skips the slot without counting it, so fewer than count may come out
            // and no retry is made.
            if (r == null) continue;

            // Gaussian scatter with sigma 0.4 keeps most of the brood within about a block of the
            // point.
            Vec3 p = at.add(level.getRandom().nextGaussian() * 0.4, 0.1,
                    level.getRandom().nextGaussian() * 0.4);
            r.snapTo(p.x, p.y, p.z, level.getRandom().nextFloat() * 360f, 0);
            if (owner != null) r.setOwner(owner);
            r.setLifetime(life);
            // A roach is never set to attack its own owner, even when the owner is passed in as
            // the target.
            if (target != null && target != owner) r.setTarget(target);
            level.addFreshEntity(r);
            n++;
        }
        // Particles and sound play only when at least one roach came out, so a capped hatch stays
        // silent.
        if (n > 0) {
            Fx.spawn(level, ParticleTypes.SQUID_INK, at, 2 + n, 0.3, 0.03);
            // They come out chittering, then the swarm rushes.
            Fx.sound(level, at, SoundEvents.SILVERFISH_AMBIENT, 1.2f, 0.6f);
            Fx.sound(level, at, SoundEvents.SLIME_SQUISH, 0.9f, 0.5f);
        }
        return n;
    }

    private Roaches() {}
}
