package com.melberel.jjk.technique.limitless;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

/**
 * Tracks which entities a single cast has already hit.
 *
 * Two modes:
 *  - {@link #hits}: a target can be hit at most {@code max} times, and never again within
 *    {@code gap} ticks of its last hit.
 *  - {@link #budget}: a damage budget per target — it soaks up to {@code total} across the cast,
 *    then stops dealing.
 */
final class ShotHits {
    private final int max;
    private final int gap;
    private final float budget;   // total damage a target may take across the cast; MAX = uncapped
    // far in the past, but far enough from Long.MIN_VALUE that (now - last) cannot overflow
    private static final class Entry { int hits; long last = -2305843009213693952L; float dealt; }
    private final Map<Integer, Entry> byId = new HashMap<>();

    private ShotHits(int max, int gap, float budget) { this.max = max; this.gap = gap; this.budget = budget; }

    /** At most {@code max} hits, at least {@code gap} ticks apart, per target. */
    static ShotHits hits(int max, int gap) { return new ShotHits(max, gap, Float.MAX_VALUE); }

    /** A {@code total}-damage budget per target for the whole cast. */
    static ShotHits budget(float total) { return new ShotHits(Integer.MAX_VALUE, 0, total); }

    /** Claim a hit on {@code e} at tick {@code now}; false if it's been enough already. */
    boolean tryHit(Entity e, long now) {
        Entry en = byId.computeIfAbsent(e.getId(), k -> new Entry());
        // Repeated hits on the same tick neither count nor are refused, so several parts of one
        // volley land together.
        if (en.hits > 0 && en.last == now) return true;   // same-tick repeat: allow
        // A gap of 0 allows hits on every tick until max is reached.
        if (en.hits < max && (now - en.last) >= gap) { en.hits++; en.last = now; return true; }
        return false;
    }

    /** Whether {@code e} is still due a hit at {@code now} WITHOUT claiming one. */
    boolean canHit(Entity e, long now) {
        Entry en = byId.get(e.getId());
        if (en == null) return true;                      // untouched
        if (en.hits > 0 && en.last == now) return true;   // same-tick repeat: allow
        return en.hits < max && (now - en.last) >= gap;
    }

    /**
     * Claim up to {@code amount} of the target's remaining budget; returns the damage to apply
     * (0 once spent). Any positive amount also counts as a hit.
     */
    float take(Entity e, float amount) {
        Entry en = byId.computeIfAbsent(e.getId(), k -> new Entry());
        // Once dealt reaches the budget, every later claim returns 0; e.g. budget 10, dealt 7,
        // asking 5 gives 3.
        float left = Math.max(0f, budget - en.dealt);
        float dealt = Math.min(left, amount);
        en.dealt += dealt;
        // A claim that returns 0 does not count as a hit.
        if (dealt > 0) en.hits++;
        return dealt;
    }

    /** True once {@code e} has been hit {@code max} times. */
    boolean spent(Entity e) {
        Entry en = byId.get(e.getId());
        // Budget mode uses Integer.MAX_VALUE hits, so this stays false there in practice.
        return en != null && en.hits >= max;
    }

    /** The number of hits counted on {@code e} so far (0 if untouched). */
    int count(Entity e) {
        Entry en = byId.get(e.getId());
        return en == null ? 0 : en.hits;
    }
}
