/*
 * Keeps prison state in one world-saved object per server, fetched through get: a roster of
 * prisoner UUIDs to names, the ticks left on each sentence, pending spots, and the last known spot
 * of each prisoner's box. Most mutators call setDirty when they change persistent state so the
 * game writes it out on its next save; serve marks dirty only on request or when a sentence ends.
 * Saving flattens each map into a list of compound tags keyed by a stored UUID, and loading
 * rebuilds the maps, skipping entries whose id cannot be read.
 */
package com.melberel.jjk.prison;

import com.melberel.jjk.JJK;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Persistent prison state (saved with the world): who is imprisoned and how many ticks of their sentence remain,
 * pending placements, and where each prisoner's box was last seen.
 */
public final class PrisonData extends SavedData {

    /** A dimension + position. */
    public record Spot(ResourceKey<Level> dimension, Vec3 pos) {
        /**
         * The dimension is written as its identifier string and the position as three separate
         * doubles.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("dim", dimension.identifier().toString());
            t.putDouble("x", pos.x);
            t.putDouble("y", pos.y);
            t.putDouble("z", pos.z);
            return t;
        }

        static Spot load(CompoundTag t) {
            // A missing or unparsable dim falls back to the overworld, and missing coordinates
            // default to (0, 64, 0).
            Identifier id = Identifier.tryParse(t.getStringOr("dim", "minecraft:overworld"));
            if (id == null) id = Identifier.withDefaultNamespace("overworld");
            return new Spot(ResourceKey.create(Registries.DIMENSION, id),
                    new Vec3(t.getDoubleOr("x", 0), t.getDoubleOr("y", 64), t.getDoubleOr("z", 0)));
        }
    }

    /**
     * Roster of prisoner UUIDs to the name stored when each was added; the sentence time is kept
     * separately in remaining under the same keys.
     */
    final Map<UUID, String> prisoners = new HashMap<>();
    /** pending spots per player, cleared once they are added as a prisoner. */
    final Map<UUID, Spot> pending = new HashMap<>();
    /** ticks left of each prisoner's sentence. */
    final Map<UUID, Integer> remaining = new HashMap<>();
    /** where each prisoner's box was last seen. */
    final Map<UUID, Spot> boxes = new HashMap<>();

    /** A full sentence in ticks (5 minutes). */
    public static final int SENTENCE = 6000;

    /**
     * Binds the data to its id and a codec that maps the raw compound tag through load and save.
     */
    public static final SavedDataType<PrisonData> TYPE = new SavedDataType<>(
            JJK.id("prison"),
            PrisonData::new,
            CompoundTag.CODEC.xmap(PrisonData::load, PrisonData::save));

    /**
     * Returns the server's single stored instance, creating an empty one through the no-arg
     * constructor when none exists yet.
     */
    public static PrisonData get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean isPrisoner(UUID id) {
        return prisoners.containsKey(id);
    }

    public void addPrisoner(UUID id, String name) {
        // Only a new prisoner starts a full sentence; re-adding an existing one just updates the
        // name and keeps the time left.
        if (!prisoners.containsKey(id)) remaining.put(id, SENTENCE);
        prisoners.put(id, name);
        // Becoming a prisoner consumes any pending spot stored for that player.
        pending.remove(id);
        setDirty();
    }

    public void removePrisoner(UUID id) {
        remaining.remove(id);
        // Marks dirty only when the player was on the roster.
        if (prisoners.remove(id) != null) setDirty();
    }

    /** One tick of a prisoner's sentence; reports whether it's now fully served. */
    public boolean serve(UUID id, boolean save) {
        // A missing entry counts as a full sentence, so the first call for an unknown id stores
        // 5999; the value keeps falling below zero on later calls, each of which returns true.
        int left = remaining.getOrDefault(id, SENTENCE) - 1;
        remaining.put(id, left);
        // Between requested saves the countdown changes only in memory, so the caller chooses how
        // often progress is persisted; the finishing tick always marks the data dirty.
        if (save || left <= 0) setDirty();
        return left <= 0;
    }

    public int ticksLeft(UUID id) {
        // Unknown ids report a full SENTENCE rather than zero.
        return remaining.getOrDefault(id, SENTENCE);
    }

    public void setTicksLeft(UUID id, int ticks) {
        remaining.put(id, ticks);
        setDirty();
    }

    /** Records where a prisoner's box is; moves of less than a block in the same dimension are ignored. */
    public void noteBox(UUID id, Spot spot) {
        Spot old = boxes.get(id);
        // Example: an old spot at (0, 64, 0) and a new one at (0.5, 64, 0.5) are 0.5 apart
        // squared, under 1.0, so nothing is written or marked dirty.
        if (old != null && old.dimension() == spot.dimension() && old.pos().distanceToSqr(spot.pos()) < 1.0) return;
        boxes.put(id, spot);
        setDirty();
    }

    public Optional<Spot> box(UUID id) {
        return Optional.ofNullable(boxes.get(id));
    }

    public void addPending(UUID id, Spot spot) {
        pending.put(id, spot);
        setDirty();
    }

    public Optional<Spot> takePending(UUID id) {
        Spot s = pending.remove(id);
        if (s != null) setDirty();
        return Optional.ofNullable(s);
    }

    public Map<UUID, String> prisoners() {
        return prisoners;
    }

    private static PrisonData load(CompoundTag tag) {
        PrisonData d = new PrisonData();
        // Entries that are not compounds or lack a readable id are skipped; a missing name becomes
        // "?" and a missing left becomes a full sentence.
        for (Tag t : tag.getListOrEmpty("prisoners")) {
            if (t instanceof CompoundTag c) c.read("id", UUIDUtil.CODEC)
                    .ifPresent(id -> {
                        d.prisoners.put(id, c.getStringOr("name", "?"));
                        d.remaining.put(id, c.getIntOr("left", SENTENCE));
                    });
        }
        for (Tag t : tag.getListOrEmpty("pending")) {
            if (t instanceof CompoundTag c) c.read("id", UUIDUtil.CODEC)
                    .ifPresent(id -> d.pending.put(id, Spot.load(c.getCompoundOrEmpty("spot"))));
        }
        for (Tag t : tag.getListOrEmpty("boxes")) {
            if (t instanceof CompoundTag c) c.read("id", UUIDUtil.CODEC)
                    .ifPresent(id -> d.boxes.put(id, Spot.load(c.getCompoundOrEmpty("spot"))));
        }
        return d;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        // Time left is written per roster entry, so remaining values for ids not on the roster are
        // not saved.
        prisoners.forEach((id, name) -> {
            CompoundTag c = new CompoundTag();
            c.store("id", UUIDUtil.CODEC, id);
            c.putString("name", name);
            c.putInt("left", remaining.getOrDefault(id, SENTENCE));
            list.add(c);
        });
        tag.put("prisoners", list);
        ListTag pend = new ListTag();
        pending.forEach((id, spot) -> {
            CompoundTag c = new CompoundTag();
            c.store("id", UUIDUtil.CODEC, id);
            c.put("spot", spot.save());
            pend.add(c);
        });
        tag.put("pending", pend);
        ListTag bx = new ListTag();
        boxes.forEach((id, spot) -> {
            CompoundTag c = new CompoundTag();
            c.store("id", UUIDUtil.CODEC, id);
            c.put("spot", spot.save());
            bx.add(c);
        });
        tag.put("boxes", bx);
        return tag;
    }
}
