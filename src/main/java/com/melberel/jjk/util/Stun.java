package com.melberel.jjk.util;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.registry.ModAttachments;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Freezes a mob or a player for a few ticks. A player's stun is the timer in their sorcerer data; a mob is
 * frozen by turning its AI off while its motion is damped and it keeps falling, until the stun runs out.
 */
public final class Stun {

    /** A stunned mob: its level and id, whether its AI was already off, and the ticks left. */
    private record Frozen(ServerLevel level, UUID id, boolean hadNoAi, int[] ticks) {
    }

    private static final Map<UUID, Frozen> MOBS = new HashMap<>();

    /** Stun any living entity for {@code ticks}; a mob's running stun is extended rather than shortened. */
    public static void apply(LivingEntity e, int ticks) {
        // An entity casting a domain cannot be stunned.
        if (DomainManager.isCasting(e)) {
            return;
        }
        if (e instanceof ServerPlayer sp) {
            sp.getData(ModAttachments.SORCERER).setStun(ticks);
            return;
        }
        if (e instanceof Mob mob && mob.level() instanceof ServerLevel level) {
            // An existing stun keeps its original AI state, so a re-stun never records the forced
            // no-AI as the mob's own.
            Frozen f = MOBS.get(mob.getUUID());
            if (f != null) {
                // The remaining time takes the larger value, so a shorter stun never cuts a longer
                // one short.
                f.ticks()[0] = Math.max(f.ticks()[0], ticks);
                return;
            }
            MOBS.put(mob.getUUID(), new Frozen(level, mob.getUUID(), mob.isNoAi(), new int[]{ticks}));
            // Flag the mob so a stun saved with it can be released when it loads again.
            mob.getPersistentData().putBoolean(TAG, true);
            // A mob on another side or not a Mob is never stunned here.
            mob.setNoAi(true);
        }
    }

    private static final String TAG = "jjk_stunned";

    public static boolean isStunned(Entity e) {
        if (e instanceof ServerPlayer sp) {
            return sp.getData(ModAttachments.SORCERER).stun() > 0;
        }
        // A mob counts as stunned only while it is tracked in memory.
        return MOBS.containsKey(e.getUUID());
    }

    /** Per server tick: moves frozen mobs under gravity with damped motion and releases the ones whose stun ran out. */
    public static void tick(MinecraftServer server) {
        Iterator<Frozen> it = MOBS.values().iterator();
        while (it.hasNext()) {
            Frozen f = it.next();
            Entity e = f.level().getEntity(f.id());
            // An unloaded or dead mob is dropped without release, so its flag stays for onLoad to
            // clear.
            if (!(e instanceof Mob mob) || !mob.isAlive()) {
                it.remove(); // gone or dead: nothing to release
                continue;
            }
            // With its AI off the mob still has to fall and slow down, so its motion is applied and damped here.
            {
                Vec3 v = mob.getDeltaMovement();
                // Applies vanilla-like gravity: upward speed capped at 1, then times 0.98 minus
                // 0.08 per tick; on the ground it is zeroed.
                double vy = mob.onGround() ? 0 : Math.min(v.y, 1) * 0.98 - 0.08;
                // Horizontal speed keeps 60% each tick, e.g. 0.5 becomes 0.3 and then 0.18.
                Vec3 step = new Vec3(v.x * 0.6, vy, v.z * 0.6);
                // Tiny steps are skipped, and a no-gravity mob is never moved.
                if (step.lengthSqr() > 1.0E-6D && !mob.isNoGravity()) {
                    mob.move(MoverType.SELF, step);
                }
                mob.setDeltaMovement(step.x, mob.onGround() ? 0 : vy, step.z);
            }
            // Counts down after movement, so a stun of N ticks runs the movement step N times.
            if (--f.ticks()[0] <= 0) {
                release(mob, f.hadNoAi());
                it.remove();
            }
        }
    }

    private static void release(Mob mob, boolean hadNoAi) {
        mob.setNoAi(hadNoAi);
        mob.getPersistentData().remove(TAG);
    }

    /** Releases a mob that loads still flagged as stunned but has no stun tracked for it. */
    public static void onLoad(Entity e) {
        if (e instanceof Mob mob && mob.getPersistentData().getBooleanOr(TAG, false) && !MOBS.containsKey(mob.getUUID())) {
            // Without a tracked record the original AI state is unknown, so AI is turned back on.
            release(mob, false);
        }
    }

    public static void clear() {
        for (Frozen f : MOBS.values()) {
            // Only mobs still loaded are released; the rest keep their flag for onLoad.
            if (f.level().getEntity(f.id()) instanceof Mob mob) {
                release(mob, f.hadNoAi());
            }
        }
        MOBS.clear();
    }

    private Stun() {
    }
}
