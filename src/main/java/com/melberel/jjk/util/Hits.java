package com.melberel.jjk.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/** Shared hit helpers: invulnerability frames and knockback. */
public final class Hits {

    /**
     * Zero a hit's invulnerability frames so rapid repeat hits all land.
     */
    public static void noFrames(Entity target) {
        if (target == null) return;
        target.setInvulnerableTime(0);
        // Clearing both timers lets the next hit land this tick.
        if (target instanceof LivingEntity le) le.damageCooldownTime = 0;
    }

    /** entities whose knockback is cancelled while a burst runs */
    private static final Set<Entity> NO_KNOCKBACK = Collections.newSetFromMap(new IdentityHashMap<>());

    /** run the burst with every hit on the victim carrying no knockback */
    public static void withoutKnockback(Entity victim, Runnable burst) {
        NO_KNOCKBACK.add(victim);
        // Removal in finally keeps a throwing burst from leaving the victim immune to knockback;
        // nested bursts on one victim end together at the inner exit.
        try { burst.run(); } finally { NO_KNOCKBACK.remove(victim); }
    }

    /**
     * Not a subscriber here, so it only acts once registered with the event bus.
     */
    public static void onKnockBack(LivingKnockBackEvent e) {
        if (NO_KNOCKBACK.contains(e.getEntity())) e.setCanceled(true);
    }

    private Hits() {}
}
