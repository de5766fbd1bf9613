package com.melberel.jjk.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Where the current cast is triggered from, if anyone set it.
 */
public final class CastOrigin {
    public record At(ServerLevel level, Vec3 pos) {}

    @Nullable
    private static At current;

    @Nullable
    public static At current() { return current; }

    /** Scope the trigger origin for the duration of a cast — nest-safe. */
    public static void run(@Nullable At at, Runnable r) {
        // The previous origin is saved, so a nested run restores the outer one instead of clearing
        // it.
        At prev = current;
        // Null is allowed and hides any outer origin while r runs.
        current = at;
        try { r.run(); }
        finally { current = prev; }
    }

    private CastOrigin() {}
}
