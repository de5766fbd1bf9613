/*
 * Keeps each player's open colony trip and the set of players who have agreed, stored as world
 * saved data. get fetches or creates the shared instance. start, end, agree and forgetAgreed
 * change the collections, and the last three mark the data dirty only when something actually
 * changed. save and load convert everything to and from a compound tag holding a "players" list of
 * entry tags and an "agreed" list of UUID strings. Malformed UUIDs are dropped on load instead of
 * failing the whole load.
 */
package com.melberel.jjk.colony;

import com.melberel.jjk.JJK;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player colony trip records, keyed by player UUID, plus the set of players who have agreed.
 */
public final class ColonyData extends SavedData {
    /** One open trip: where to put the player back, and how many kills they have made. */
    public static final class Entry {
        /**
         * These defaults only last until start overwrites dim, back and yaw; kills and reminded
         * begin at 0 and false.
         */
        public ResourceKey<Level> dim = Level.OVERWORLD;
        public Vec3 back = Vec3.ZERO;
        public float yaw;
        public int kills;
        /** Whether the player has already been reminded on this trip. */
        public boolean reminded;

        /**
         * The owning UUID is written into the entry's own tag as "id" because the players list is
         * flat, and load reads the key back from there.
         */
        CompoundTag save(UUID id) {
            CompoundTag t = new CompoundTag();
            t.putString("id", id.toString());
            t.putString("dim", dim.identifier().toString());
            t.putDouble("x", back.x);
            t.putDouble("y", back.y);
            t.putDouble("z", back.z);
            t.putFloat("yaw", yaw);
            t.putInt("kills", kills);
            t.putBoolean("reminded", reminded);
            return t;
        }

        static Entry load(CompoundTag t) {
            Entry e = new Entry();
            // A missing "dim" falls back to the overworld, and an unparsable one leaves the
            // default overworld in place because tryParse returns null.
            Identifier dim = Identifier.tryParse(t.getStringOr("dim", "minecraft:overworld"));
            if (dim != null) e.dim = ResourceKey.create(Registries.DIMENSION, dim);
            // Missing coordinates default to (0, 64, 0).
            e.back = new Vec3(t.getDoubleOr("x", 0), t.getDoubleOr("y", 64), t.getDoubleOr("z", 0));
            e.yaw = t.getFloatOr("yaw", 0);
            e.kills = t.getIntOr("kills", 0);
            e.reminded = t.getBooleanOr("reminded", false);
            return e;
        }
    }

    final Map<UUID, Entry> players = new HashMap<>();

    /** Players who have agreed, by UUID. */
    final Set<UUID> agreed = new HashSet<>();

    /**
     * The codec passes each compound tag through load and save, so the on-disk format is exactly
     * what those two methods produce.
     */
    public static final SavedDataType<ColonyData> TYPE = new SavedDataType<>(
            JJK.id("colony"), ColonyData::new, CompoundTag.CODEC.xmap(ColonyData::load, ColonyData::save));

    public static ColonyData get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    @Nullable
    public Entry entry(UUID id) {
        return players.get(id);
    }

    public Entry start(UUID id, ResourceKey<Level> dim, Vec3 back, float yaw) {
        Entry e = new Entry();
        e.dim = dim;
        e.back = back;
        e.yaw = yaw;
        // put replaces any trip the player already had, so kills and reminded reset.
        players.put(id, e);
        setDirty();
        return e;
    }

    public boolean agreed(UUID id) {
        return agreed.contains(id);
    }

    public void agree(UUID id) {
        // add and remove report whether the set changed, so repeated calls do not mark the data
        // dirty.
        if (agreed.add(id)) setDirty();
    }

    public void forgetAgreed(UUID id) {
        if (agreed.remove(id)) setDirty();
    }

    public void end(UUID id) {
        if (players.remove(id) != null) setDirty();
    }

    /** Round-trip the data through its own NBT codec — the same path a world save/load takes. */
    public ColonyData roundTrip() {
        return load(save());
    }

    private static ColonyData load(CompoundTag tag) {
        ColonyData d = new ColonyData();
        // An absent key yields an empty list, so an empty tag loads as empty data; elements that
        // are not compounds are skipped.
        for (Tag t : tag.getListOrEmpty("players")) {
            if (t instanceof CompoundTag c) {
                try {
                    // An entry without a valid "id" makes UUID.fromString throw
                    // IllegalArgumentException, and only that entry is dropped.
                    d.players.put(UUID.fromString(c.getStringOr("id", "")), Entry.load(c));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        for (Tag t : tag.getListOrEmpty("agreed")) {
            try {
                d.agreed.add(UUID.fromString(t.asString().orElse("")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return d;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        // HashMap iteration order is unspecified, so list order can differ between saves; load
        // does not depend on it.
        players.forEach((id, e) -> list.add(e.save(id)));
        tag.put("players", list);
        ListTag yes = new ListTag();
        for (UUID id : agreed) yes.add(StringTag.valueOf(id.toString()));
        tag.put("agreed", yes);
        return tag;
    }
}
