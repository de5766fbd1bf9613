package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.entity.boss.Ouroboros;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Hand-offs into the capture system for entities with their own capture handling. */
public final class CaptureHooks {

    private CaptureHooks() {}

    /**
     * Lets {@code victim} react to being captured by {@code by}, if it resolves
     * to an {@link Ouroboros}.
     *
     * @return true if the capture was handled
     */
    public static boolean onCaptured(LivingEntity victim, @Nullable ServerPlayer by) {
        boolean handled = false;
        // A victim that doesn't resolve to an Ouroboros leaves this false, so the caller runs its
        // normal capture.
        if (Ouroboros.resolve(victim) instanceof Ouroboros o) handled |= o.onCaptured(by);
        return handled;
    }
}
