package com.melberel.jjk.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks that should not be permanent are tracked here and reverted after their lifetime. A block is only
 * reverted while the placed state is still there, so a block something else later puts there is never reverted.
 */
public final class TempBlocks {

    /** A tracked block. `original` is what to restore on revert; `placed` is the guard that we must still own the pos. */
    private record Entry(ServerLevel level, BlockPos pos, BlockState placed, BlockState original, int[] ticks) {
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private static final Map<Key, Entry> LIVE = new HashMap<>();

    private record Key(ServerLevel level, BlockPos pos) {
    }

    /**
     * Place a temporary block, reverting it after {@code lifetime} ticks. Won't overwrite a solid block so
     * it never punches through terrain. Re-marking a still-live block keeps the longer lifetime.
     *
     * @return whether the block was actually placed
     */
    public static boolean place(ServerLevel level, BlockPos pos, BlockState state, int lifetime) {
        BlockState current = level.getBlockState(pos);
        Key key = new Key(level, pos.immutable());
        Entry live = LIVE.get(key);
        // Only air, replaceable blocks or our own still-live block are overwritten, so placement fails on other solid blocks.
        if ((live == null || current != live.placed()) && !current.isAir() && !current.canBeReplaced()) {
            return false; // don't punch through solid blocks
        }
        if (live != null) {
            // Same pos we already placed: extend its life instead of snapshotting our own block as "original".
            level.setBlock(pos, state, 3);
            // The entry is replaced rather than edited because the record's placed state is fixed.
            ENTRIES.remove(live);
            Entry e = new Entry(level, key.pos(), state, live.original(), new int[]{Math.max(lifetime, live.ticks()[0])});
            ENTRIES.add(e);
            LIVE.put(key, e);
            return true;
        }
        level.setBlock(pos, state, 3);
        // Revert to air unless a fluid source block was there, so flowing fluid is not restored.
        BlockState original = (current.getFluidState().isEmpty() || !current.getFluidState().isSource())
            ? Blocks.AIR.defaultBlockState() : current;
        Entry e = new Entry(level, key.pos(), state, original, new int[]{lifetime});
        ENTRIES.add(e);
        LIVE.put(key, e);
        return true;
    }

    /** Per server tick: counts every tracked block down and reverts the expired ones. */
    public static void tick() {
        ENTRIES.removeIf(e -> {
            // Counts down first, so a lifetime of 1 reverts on the next tick.
            if (--e.ticks()[0] > 0) {
                return false;
            }
            remove(e);
            // The two-argument remove only drops the key if it still maps to this entry.
            LIVE.remove(new Key(e.level(), e.pos()), e);
            return true;
        });
    }

    /** Makes every tracked block within {@code radius} of {@code center} expire within the next 20 ticks, staggered. */
    public static void expireWithin(ServerLevel level, BlockPos center, double radius) {
        for (Entry e : ENTRIES) {
            if (e.level() == level && e.pos().distSqr(center) <= radius * radius) {
                // Only shortens, never extends, so blocks already due sooner keep their time.
                e.ticks()[0] = Math.min(e.ticks()[0], 1 + e.level().getRandom().nextInt(20));
            }
        }
    }

    private static void remove(Entry e) {
        // Never load a chunk to revert a block, and leave blocks alone that changed since they were placed.
        if (e.level().isLoaded(e.pos()) && e.level().getBlockState(e.pos()) == e.placed()) {
            e.level().setBlock(e.pos(), e.original(), 3);
        }
    }

    /** Clear all outstanding blocks (server stop). */
    public static void clear() {
        // Blocks in unloaded chunks are not reverted and stay placed.
        ENTRIES.forEach(TempBlocks::remove);
        ENTRIES.clear();
        LIVE.clear();
    }

    private TempBlocks() {
    }
}
