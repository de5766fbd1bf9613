package com.melberel.jjk.technique;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Holds every cursed technique available this session, keyed by the stable
 * technique id.
 */
public final class TechniqueRegistry {

    /**
     * Insertion order is kept so all() and roll() iterate in registration order, which fixes which
     * technique a given random pick lands on.
     */
    private static final Map<String, CursedTechnique> BY_ID = new LinkedHashMap<>();

    // Registered technique pairs, as {id, otherId} rows.
    private static final List<String[]> PAIRS = new ArrayList<>();

    /** Register a technique pair. */
    public static void pair(CursedTechnique a, CursedTechnique b) {
        // Pairs are stored by id, not resolved, and no duplicate or reverse-order check is made,
        // so registering a pair twice doubles its chance in rollPair.
        PAIRS.add(new String[]{a.id(), b.id()});
    }

    /** Every registered pair, as {id, otherId} rows. */
    public static List<String[]> pairs() {
        // The view is read-only, but the String[] rows inside are the stored arrays themselves.
        return Collections.unmodifiableList(PAIRS);
    }

    /** Pick a uniformly random registered pair, or {@code null} while none
     * exist. */
    public static String @Nullable [] rollPair(RandomSource random) {
        return PAIRS.isEmpty() ? null : PAIRS.get(random.nextInt(PAIRS.size()));
    }

    /** Register a technique; throws on duplicate ids. Returns it for chaining. */
    public static <T extends CursedTechnique> T register(T technique) {
        if (BY_ID.containsKey(technique.id())) {
            throw new IllegalStateException("Duplicate cursed technique id: " + technique.id());
        }
        // Ids from registerHidden are not checked here, so registering a hidden id first lets the
        // same id also enter BY_ID.
        BY_ID.put(technique.id(), technique);
        return technique;
    }

    @Nullable
    public static CursedTechnique get(@Nullable String id) {
        // Null and empty ids both resolve to null without a map lookup; hidden techniques are not
        // found here.
        return id == null || id.isEmpty() ? null : BY_ID.get(id);
    }

    // Hidden techniques: resolvable by id through {@link #hidden}, but NOT in
    // {@link #all}, and {@link #roll} can never produce them.
    private static final Map<String, CursedTechnique> HIDDEN = new LinkedHashMap<>();

    /** Register a hidden technique; throws if the id is already used in
     * either table. */
    public static <T extends CursedTechnique> T registerHidden(T technique) {
        if (BY_ID.containsKey(technique.id()) || HIDDEN.containsKey(technique.id())) {
            throw new IllegalStateException("Duplicate cursed technique id: " + technique.id());
        }
        HIDDEN.put(technique.id(), technique);
        return technique;
    }

    /** Resolve a hidden technique by id; {@code null} if absent. */
    @Nullable
    public static CursedTechnique hidden(@Nullable String id) {
        return id == null || id.isEmpty() ? null : HIDDEN.get(id);
    }

    public static Collection<CursedTechnique> all() {
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    /**
     * Random technique by registered weight (higher = more common). Returns
     * {@code null} when nothing with a positive weight exists.
     */
    @Nullable
    public static CursedTechnique roll(RandomSource random) {
        // Non-positive weights count as zero, so such techniques stay resolvable by id but never
        // roll; total is an int and can overflow with very large weights.
        int total = 0;
        for (CursedTechnique t : BY_ID.values()) {
            total += Math.max(0, t.weight());
        }
        if (total <= 0) return null;

        int pick = random.nextInt(total);
        for (CursedTechnique t : BY_ID.values()) {
            pick -= Math.max(0, t.weight());
            // Walks cumulative weights: weights 3 and 1 give a total of 4, picks 0 to 2 return the
            // first and 3 returns the second.
            if (pick < 0) return t;
        }
        // Reached only if weights change between the two loops.
        return null;
    }

    private TechniqueRegistry() {}
}
