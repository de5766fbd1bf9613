package com.melberel.jjk.util;

import com.melberel.jjk.JJK;

import net.minecraft.world.entity.Entity;

/**
 * Per-entity tick isolation. Each of our entities is ticked behind a try/catch, so a
 * fault is reported and skips that entity for that tick while the level carries on.
 *
 * <p>Only our entities are guarded; for anything else the caller ticks it itself. A
 * transient technique entity that has faulted twenty times is discarded outright.
 */
public final class EntityGuard {

    /**
     * Result is cached per class, so the name prefix test runs once per entity class.
     */
    private static final ClassValue<Boolean> JJK_CLASS = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            return type.getName().startsWith("com.melberel.jjk.");
        }
    };

    /** Strikes per entity — weak-keyed, so dead entities cost nothing here. */
    private static final java.util.Map<Entity, int[]> FAILS = new java.util.WeakHashMap<>();
    private static final int DISCARD_AFTER = 20;

    /** Ticks the entity behind the guard and returns true, or returns false without ticking
     *  when the entity isn't ours or autotest is on. */
    public static <T extends Entity> boolean tick(java.util.function.Consumer<T> tick, T entity) {
        // autotest bypasses the catch: a harness failure must surface.
        if (JJK.AUTOTEST || !JJK_CLASS.get(entity.getClass())) {
            // false tells the caller to tick the entity itself, unguarded.
            return false;
        }
        try {
            tick.accept(entity);
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            Guard.fail("ticking " + net.minecraft.world.entity.EntityType.getKey(entity.getType()), e);
            // Strikes are counted only server-side, so discarding happens only on the server.
            if (!entity.level().isClientSide() && transientType(entity)) {
                var n = FAILS.computeIfAbsent(entity, k -> new int[1]);
                // The 20th failure discards the entity; strikes never reset after a successful
                // tick.
                if (++n[0] >= DISCARD_AFTER) {
                    FAILS.remove(entity);
                    entity.discard();
                }
            }
        }
        return true;
    }

    private static boolean transientType(Entity e) {
        return e instanceof com.melberel.jjk.entity.TechniqueProjectile
                || e instanceof com.melberel.jjk.domain.prop.DomainProp
                || e instanceof com.melberel.jjk.technique.prop.TechniqueProp;
    }

    private EntityGuard() {}
}
