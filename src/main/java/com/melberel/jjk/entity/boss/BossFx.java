/*
 * Wraps boss visual and sound effects so that each call succeeds even if an optional effect is
 * unavailable. The three method handles are resolved once, when the class initialises. Each
 * wrapper tries its handle first, ignores any Throwable it raises, and then falls back to a
 * plainer effect from Fx or vanilla particles. The remaining helpers call Fx or the level
 * directly, with no fallback.
 */
package com.melberel.jjk.entity.boss;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Reflective facade over {@link com.melberel.jjk.fx.Fx}: the optional effects
 * are looked up at class load, and when one is missing or fails the call falls
 * back to a simpler effect instead. Sounds call {@code Fx} directly.
 */
final class BossFx {

    static final int VIOLET = 0xD654FF;
    static final int HOT = 0xF6D2FF;
    static final int DARK = 0x1A0A26;

    /**
     * invokeExact needs the call site's static argument types to match this MethodType exactly. If
     * a wrapper's parameter types change, every call throws, the error is swallowed, and only the
     * fallback ever runs.
     */
    private static final MethodHandle FAKE_BLOCKS = find("fakeBlocks",
            MethodType.methodType(void.class, ServerLevel.class, Vec3.class, Vec3.class,
                    BlockState.class, int.class, float.class, float.class, int.class, boolean.class));
    private static final MethodHandle LIGHT = find("light",
            MethodType.methodType(void.class, ServerLevel.class, Vec3.class, int.class, float.class, int.class));
    private static final MethodHandle CHUNK_BURST = find("chunkBurst",
            MethodType.methodType(void.class, ServerLevel.class, Vec3.class, Vec3.class, int.class, float.class));

    /**
     * Returns null if the method is absent, not public, or has a different signature; callers read
     * null as "use the fallback".
     */
    private static MethodHandle find(String name, MethodType type) {
        try {
            return MethodHandles.publicLookup().findStatic(Fx.class, name, type);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    static void blocks(ServerLevel level, Vec3 at, Vec3 dir, BlockState state,
                       int count, float speedKick, float jitter, int liftTicks, boolean drift) {
        if (FAKE_BLOCKS != null) {
            try {
                // The void call with exact parameter types matches the handle; on success, return
                // so the fallback is skipped.
                FAKE_BLOCKS.invokeExact(level, at, dir, state, count, speedKick, jitter, liftTicks, drift);
                return;
            } catch (Throwable ignored) {
            }
        }
        // Fallback sprays six block particles per requested block: count 4, speedKick 0.2, jitter
        // 0.5 gives 24 particles, spread 0.8/0.4/0.8 and speed 0.4.
        level.sendParticles(Fx.block(state), at.x, at.y, at.z, count * 6,
                0.6 + speedKick, 0.4, 0.6 + speedKick, 0.25 + jitter * 0.3);
    }

    static void groundBurst(ServerLevel level, Vec3 at, Vec3 spread, int count, float speed) {
        if (CHUNK_BURST != null) {
            try {
                CHUNK_BURST.invokeExact(level, at, spread, count, speed);
                return;
            } catch (Throwable ignored) {
            }
        }
        Fx.debris(level, at, spread, 0, count, speed);
    }

    static void light(ServerLevel level, Vec3 at, int color, float radius, int holdTicks) {
        if (LIGHT != null) {
            try {
                LIGHT.invokeExact(level, at, color, radius, holdTicks);
                return;
            } catch (Throwable ignored) {
            }
        }
        // The fallback glow radius is 40% of the requested radius, capped at 4: radius 5 gives
        // 2.0, radius 20 gives 4.0.
        Fx.glow(level, at, color, Math.min(4.0f, radius * 0.4f), holdTicks);
    }

    static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        Fx.sound(level, at, sound, volume, pitch);
    }

    /** Overload for holder-wrapped sound events. */
    static void sound(ServerLevel level, Vec3 at, Holder<SoundEvent> sound, float volume, float pitch) {
        Fx.sound(level, at, sound.value(), volume, pitch);
    }

    static boolean clear(ServerLevel level, Vec3 at, double radius) {
        // True only when DomainManager.nearEyes reports false for this point and radius.
        return !DomainManager.nearEyes(level, at, radius);
    }

    static void motes(ServerLevel level, Vec3 at, int count, double spread) {
        // The same spread is used on all three axes, so the motes fill a cube around the point.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                at.x, at.y, at.z, count, spread, spread, spread, 0.02);
    }

    private BossFx() {
    }
}
