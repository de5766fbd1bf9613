/*
 * Builds and saves a coarse top-down colour map of the terrain, kept separately for each
 * dimension. sampleAround visits the loaded chunks in a square around a player and has colours
 * turn each one into a 16-byte grid. Each grid replaces any earlier one under the chunk's packed
 * key, and setDirty then marks the data for saving. save flattens each dimension into a key array
 * and a matching colour array, and load rebuilds the maps from them.
 */
package com.melberel.jjk.games;

import com.melberel.jjk.JJK;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Top-down terrain colours sampled around players, kept per dimension. Each sampled chunk stores
 *  a 4x4 grid of packed map-colour ids, shaded by surface height changes and water depth. */
public final class CullingMap extends SavedData {
    public static final int CELLS = 4;          // 4x4 samples per chunk
    public static final int SAMPLE_RADIUS = 10; // chunks sampled around a player

    /** dimension id → packed chunk → CELLS*CELLS map-colour packed ids (0 = no colour). */
    final Map<String, Long2ObjectMap<byte[]>> dims = new HashMap<>();

    /**
     * The codec maps the stored tag through load when reading and through save when writing, and
     * CullingMap::new supplies an empty instance when nothing is stored yet.
     */
    public static final SavedDataType<CullingMap> TYPE = new SavedDataType<>(JJK.id("culling_map"),
            CullingMap::new, CompoundTag.CODEC.xmap(CullingMap::load, CullingMap::save));

    public static CullingMap get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Long2ObjectMap<byte[]> chunks(String dim) {
        // Creates an empty map on first access, even for a pure read, so save will then write that
        // dimension with empty arrays.
        return dims.computeIfAbsent(dim, d -> new Long2ObjectOpenHashMap<>());
    }

    // Compact persisted form: per dimension, a long[] of chunk keys and a parallel byte[] of
    // CELLS*CELLS colour ids (16 per chunk).
    private static CullingMap load(CompoundTag tag) {
        CullingMap culling = new CullingMap();
        for (Tag element : tag.getListOrEmpty("dims")) {
            if (!(element instanceof CompoundTag d)) continue;
            long[] keys = d.getLongArray("keys").orElse(new long[0]);
            byte[] cols = d.getByteArray("cols").orElse(new byte[0]);
            // An entry without a dimension name is loaded into the overworld.
            Long2ObjectMap<byte[]> map = culling.chunks(d.getStringOr("dim", "minecraft:overworld"));
            // Stops at whichever array runs out first. For example, 3 keys with 40 colour bytes:
            // key 0 needs 16 bytes, key 1 needs 32 and key 2 needs 48, so the third key is
            // dropped.
            for (int i = 0; i < keys.length && (i + 1) * (CELLS * CELLS) <= cols.length; i++) {
                byte[] grid = new byte[CELLS * CELLS];
                System.arraycopy(cols, i * (CELLS * CELLS), grid, 0, grid.length);
                map.put(keys[i], grid);
            }
        }
        return culling;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<String, Long2ObjectMap<byte[]>> dim : dims.entrySet()) {
            Long2ObjectMap<byte[]> map = dim.getValue();
            long[] keys = new long[map.size()];
            // Every stored grid must hold exactly CELLS*CELLS bytes, because arraycopy copies that
            // many from each one.
            byte[] cols = new byte[map.size() * (CELLS * CELLS)];
            int i = 0;
            for (Long2ObjectMap.Entry<byte[]> entry : map.long2ObjectEntrySet()) {
                keys[i] = entry.getLongKey();
                System.arraycopy(entry.getValue(), 0, cols, i * (CELLS * CELLS), CELLS * CELLS);
                i++;
            }
            CompoundTag d = new CompoundTag();
            d.putString("dim", dim.getKey());
            d.putLongArray("keys", keys);
            d.putByteArray("cols", cols);
            list.add(d);
        }
        tag.put("dims", list);
        return tag;
    }

    /** Samples the terrain around every online player. */
    public static void sample(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sampleAround(p);
    }

    /** Samples the loaded chunks within SAMPLE_RADIUS of one player. */
    public static void sampleAround(ServerPlayer p) {
        CullingMap culling = get(p.level().getServer());
        ServerLevel level = p.level();
        Long2ObjectMap<byte[]> map = culling.chunks(level.dimension().identifier().toString());
        ChunkPos center = p.chunkPosition();
        // With a radius of 10 this checks a 21x21 square, which is 441 chunk positions.
        for (int dx = -SAMPLE_RADIUS; dx <= SAMPLE_RADIUS; dx++) {
            for (int dz = -SAMPLE_RADIUS; dz <= SAMPLE_RADIUS; dz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(center.x() + dx, center.z() + dz);
                if (chunk == null) continue; // only loaded chunks — never force loading or generation
                // A new sample replaces the old grid, so the map keeps only the latest look of
                // each chunk.
                map.put(ChunkPos.pack(center.x() + dx, center.z() + dz), colours(level, chunk));
            }
        }
        culling.setDirty();
    }

    /** Reads the 4x4 surface grid from the loaded chunk and flattens it to packed map-colour ids. */
    static byte[] colours(ServerLevel level, LevelChunk chunk) {
        byte[] out = new byte[CELLS * CELLS];
        // A step of 4 puts the samples at local offsets 2, 6, 10 and 14, which are the centres of
        // the 4-block cells.
        int step = 16 / CELLS;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int cx = 0; cx < CELLS; cx++) {
            // prevY resets for each column, so the first cell of every column is NORMAL and later
            // cells compare with the cell before them along z.
            int prevY = Integer.MIN_VALUE;
            for (int cz = 0; cz < CELLS; cz++) {
                int lx = cx * step + step / 2;
                int lz = cz * step + step / 2;
                // The heightmap gives the first free Y above the surface, so subtracting one lands
                // on the top block itself.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz) - 1; // top block
                pos.set(baseX + lx, y, baseZ + lz);
                BlockState state = chunk.getBlockState(pos);
                MapColor col = state.getMapColor(level, pos);
                // Rising terrain is brighter. For example, prevY 64 and y 66 gives HIGH, while y
                // 63 gives LOW.
                MapColor.Brightness brightness = prevY == Integer.MIN_VALUE || y == prevY
                        ? MapColor.Brightness.NORMAL
                        : y > prevY ? MapColor.Brightness.HIGH : MapColor.Brightness.LOW;
                if (col == MapColor.WATER) {
                    // Water shades by how deep the fluid goes below the surface.
                    int depth = 0;
                    BlockPos.MutableBlockPos below = pos.mutable();
                    while (depth < 12 && !chunk.getFluidState(below.setY(y - depth - 1)).isEmpty()) depth++;
                    brightness = depth >= 9 ? MapColor.Brightness.LOWEST
                            : depth >= 5 ? MapColor.Brightness.LOW
                            : depth >= 2 ? MapColor.Brightness.NORMAL : MapColor.Brightness.HIGH;
                }
                // The index is cz*CELLS+cx, so cell cx=1, cz=2 goes to index 9. NONE is stored as
                // 0, the value for no colour.
                out[cz * CELLS + cx] = col == MapColor.NONE ? 0 : col.getPackedId(brightness);
                prevY = y;
            }
        }
        return out;
    }
}
