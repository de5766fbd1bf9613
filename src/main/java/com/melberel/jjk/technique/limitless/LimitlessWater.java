package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Aim;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Limitless water handling: clears water from a sphere (at most {@link #CAP} blocks per call) with
 * different effects. {@code pull} sprays the water inward, {@code repel} flings it outward,
 * {@code erase} leaves only a few wisps.
 */
public final class LimitlessWater {

    private static final int CAP = 600;

    /** SUCTION — clears the sphere, then sprays the displaced water INWARD. */
    public static int pull(ServerLevel level, Vec3 c, double radius) {
        int n = clear(level, c, radius);
        if (n == 0) return 0;
        RandomSource r = level.getRandom();
        // Spray scales with the cleared count up to 40; e.g. 60 blocks gives 6 + 20 = 26 splashes.
        int spray = Math.min(40, 6 + n / 3);
        for (int i = 0; i < spray; i++) {
            Vec3 from = c.add(r.nextGaussian() * radius * 0.6, r.nextGaussian() * radius * 0.4, r.nextGaussian() * radius * 0.6);
            // Velocity points from each spray point back to the centre, at 0.18 of the offset, so
            // droplets converge.
            Vec3 in = c.subtract(from).scale(0.18);
            // A count of 0 makes the speed fields a direction, so each particle moves along (in.x,
            // in.y + 0.1, in.z).
            level.sendParticles(ParticleTypes.SPLASH, from.x, from.y, from.z, 0, in.x, in.y + 0.1, in.z, 1.0);
            if (i % 3 == 0) level.sendParticles(ParticleTypes.BUBBLE, from.x, from.y, from.z, 0, in.x, in.y, in.z, 1.0);
        }
        // the whirlpool at the core
        level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, c.x, c.y, c.z, Math.min(30, n / 4 + 4), radius * 0.3, radius * 0.3, radius * 0.3, 0.05);
        // The whirlpool sound plays at most every sixth game tick so repeated calls do not stack
        // it.
        if (level.getGameTime() % 6 == 0)
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, SoundSource.PLAYERS, 1.2f, 0.7f);
        return n;
    }

    /** REPEL — clears the sphere, flings a spray shell outward, and sends a wave over the edge. */
    public static int repel(ServerLevel level, Vec3 c, double radius) {
        int n = clear(level, c, radius);
        if (n == 0) return 0;
        RandomSource r = level.getRandom();
        int spray = Math.min(90, 12 + n / 2);
        for (int i = 0; i < spray; i++) {
            // The vertical part is always at least 0.3 before normalizing, so the outward spray
            // always leans upward.
            Vec3 dir = new Vec3(r.nextGaussian(), Math.abs(r.nextGaussian()) * 0.8 + 0.3, r.nextGaussian()).normalize();
            Vec3 from = c.add(dir.scale(radius * 0.5));
            Vec3 v = dir.scale(0.6 + r.nextDouble() * 0.9);
            level.sendParticles(i % 4 == 0 ? ParticleTypes.CLOUD : ParticleTypes.SPLASH, from.x, from.y, from.z, 0, v.x, v.y, v.z, 1.0);
        }
        // the wave breaks over the edge
        level.sendParticles(ParticleTypes.FALLING_WATER, c.x, c.y + radius * 0.6, c.z, Math.min(60, n / 2 + 10), radius, radius * 0.4, radius, 0.1);
        Fx.dustWave(level, c, radius * 1.4, 10);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 2.0f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 1.6f, 0.8f);
        return n;
    }

    /** ERASE — the water is simply gone, leaving a few cloud wisps. */
    public static int erase(ServerLevel level, Vec3 c, double radius) {
        int n = clear(level, c, radius);
        if (n > 0) {
            level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, Math.min(16, 2 + n / 8), radius * 0.5, radius * 0.5, radius * 0.5, 0.02);
        }
        return n;
    }

    /** True if water is at {@code c} or at one of the six axis points {@code radius} away from it. */
    public static boolean near(ServerLevel level, Vec3 c, double radius) {
        // Only the centre and six axis points are probed, so water lying between them can be
        // missed.
        for (Vec3 o : new Vec3[]{Vec3.ZERO, new Vec3(radius, 0, 0), new Vec3(-radius, 0, 0),
                new Vec3(0, 0, radius), new Vec3(0, 0, -radius), new Vec3(0, -radius, 0), new Vec3(0, radius, 0)}) {
            if (level.getFluidState(BlockPos.containing(c.add(o))).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    /** Counts water inside the sphere, top layer first, stopping at {@link #CAP}; where griefing is
     *  allowed the water is also removed. Returns the count. */
    private static int clear(ServerLevel level, Vec3 c, double radius) {
        boolean grief = Aim.canGrief(level);
        BlockPos center = BlockPos.containing(c);
        int r = (int) Math.ceil(radius);
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scanning from the top layer down means that when the 600 cap stops the scan, upper water
        // is the part counted first.
        for (int dy = r; dy >= -r && n < CAP; dy--) {
            for (int dx = -r; dx <= r && n < CAP; dx++) {
                for (int dz = -r; dz <= r && n < CAP; dz++) {
                    // Radius is compared unrounded, so the ceil box is trimmed to the true sphere.
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    p.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!level.isLoaded(p) || !level.getFluidState(p).is(FluidTags.WATER)) continue;
                    // Water is counted even when griefing is off, so effects still play without
                    // any blocks changing.
                    n++;
                    if (grief) {
                        // dry waterlogged blocks, remove liquid blocks, and remove bubble columns,
                        // kelp and seagrass
                        BlockState s = level.getBlockState(p);
                        // Waterlogged blocks keep their block and only lose the water; flag 3
                        // updates neighbours and clients.
                        if (s.hasProperty(BlockStateProperties.WATERLOGGED))
                            level.setBlock(p, s.setValue(BlockStateProperties.WATERLOGGED, false), 3);
                        else if (s.is(Blocks.WATER) || s.liquid())
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                        else if (s.is(Blocks.BUBBLE_COLUMN) || s.is(Blocks.KELP) || s.is(Blocks.KELP_PLANT)
                                || s.is(Blocks.SEAGRASS) || s.is(Blocks.TALL_SEAGRASS))
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        return n;
    }

    private LimitlessWater() {}
}
