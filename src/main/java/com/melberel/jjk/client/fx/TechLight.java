package com.melberel.jjk.client.fx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;

/** Client-only technique lighting. Places {@link LightBlock}s in the client
 *  level for a limited number of ticks and removes them again when they run
 *  out; the server never sees them. */
public final class TechLight {

    /** Maximum number of lights placed at the same time. */
    private static final int MAX = 24;

    private static final Map<BlockPos, int[]> LIT = new HashMap<>();
    private static @Nullable ClientLevel litIn;

    /**
     * Read once when the class loads; ModList may be null that early, which is read as not loaded.
     */
    private static final boolean LDL = ModList.get() != null
            && ModList.get().isLoaded("lambdynlights");

    /** Whether Lambda Dynamic Lights is loaded. */
    public static boolean ldl() {
        return LDL;
    }

    /** Light the air around {@code at} at {@code level} for {@code ticks} — a
     *  shared cell keeps the longer duration and the brighter light. */
    public static void pulse(Vec3 at, int level, int ticks) {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null || ticks <= 0) return;
        // Positions belong to one level; switching levels drops the old entries without touching
        // either level.
        if (litIn != lvl) {
            LIT.clear();
            litIn = lvl;
        }
        BlockPos pos = BlockPos.containing(at);
        // Only one step up is tried; if that cell is not air either, no new light is placed.
        if (!lvl.getBlockState(pos).isAir() && !LIT.containsKey(pos)) pos = pos.above(); // step out of a solid block
        int[] t = LIT.get(pos);
        int light = Mth.clamp(level, 1, 15);
        if (t != null) {
            // An existing cell keeps the longer remaining time and is only ever brightened, never
            // dimmed.
            t[0] = Math.max(t[0], ticks);
            BlockState s = lvl.getBlockState(pos);
            if (s.is(Blocks.LIGHT) && s.getValue(LightBlock.LEVEL) < light) {
                set(lvl, pos, light);
            }
        } else if (LIT.size() < MAX && lvl.getBlockState(pos).isAir() && lvl.isLoaded(pos)) {
            set(lvl, pos, light);
            // The key is stored immutable because the position may be a mutable one that later
            // changes.
            LIT.put(pos.immutable(), new int[]{ticks});
        }
    }

    private static void set(ClientLevel lvl, BlockPos pos, int light) {
        lvl.setBlock(pos, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, light), Block.UPDATE_ALL_IMMEDIATE);
    }

    /** Counts every light down and removes the ones that have run out. */
    public static void tick() {
        if (LIT.isEmpty()) return;
        ClientLevel lvl = Minecraft.getInstance().level;
        // Entries from another level are dropped rather than removed, since their positions mean
        // nothing in the new level.
        if (lvl != litIn || lvl == null) {
            // level changed: forget the lights without touching the new level
            LIT.clear();
            return;
        }
        Iterator<Map.Entry<BlockPos, int[]>> it = LIT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, int[]> e = it.next();
            // Each call takes one tick off; a light pulsed for n ticks is removed on the nth call.
            if (--e.getValue()[0] <= 0) {
                // only remove the block if it is still a light block
                if (lvl.getBlockState(e.getKey()).is(Blocks.LIGHT)) {
                    lvl.setBlock(e.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
                }
                it.remove();
            }
        }
    }

    public static int count() {
        return LIT.size();
    }

    /** Removes every placed light at once. */
    public static void clear() {
        ClientLevel lvl = Minecraft.getInstance().level;
        // Blocks are only removed in the level they were placed in; the map is cleared either way.
        if (lvl != null && lvl == litIn) {
            for (BlockPos p : LIT.keySet()) {
                if (lvl.getBlockState(p).is(Blocks.LIGHT)) {
                    lvl.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
                }
            }
        }
        LIT.clear();
    }

    private TechLight() {}
}
