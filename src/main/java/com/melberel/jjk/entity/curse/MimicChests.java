package com.melberel.jjk.entity.curse;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * <h3>Chest Mimic — chests that are really curses</h3>
 *
 * When a chunk is newly generated, some of its single loot chests are swapped for a Chest Mimic
 * two ticks later. The chest's loot table and seed are stashed on the entity and the chest's own
 * table is cleared, so the loot cannot be taken twice. {@link #collapse} puts the chest back with
 * its table re-attached.
 */
@EventBusSubscriber(modid = "jjk")
public final class MimicChests {

    /** Each block entity of a new chunk gets a one-in-this-many chance to be swapped. */
    public static final int ONE_IN = 7;

    private static final String TAG_TABLE = "jjk_mimic_loot";
    private static final String TAG_SEED = "jjk_mimic_seed";

    private MimicChests() {}

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only freshly generated chunks.
        if (!event.isNewChunk()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // No mimics in Peaceful.
        if (PeacefulRules.on(level)) return;
        // Collect the block entity positions now; the swap runs a couple of ticks later.
        List<BlockPos> chests = new ArrayList<>();
        // Positions are copied immutably now since the chunk's set may change before the delayed
        // swap.
        for (BlockPos p : ((LevelChunk) event.getChunk()).getBlockEntitiesPos()) chests.add(p.immutable());
        if (chests.isEmpty()) return;
        // The two-tick delay lets the chunk finish loading; positions no longer loaded by then are
        // skipped.
        Scheduler.later(2, () -> {
            for (BlockPos p : chests) {
                // Each block entity rolls independently; replace itself rejects anything that is
                // not a single loot chest.
                if (level.isLoaded(p) && level.getRandom().nextInt(ONE_IN) == 0) replace(level, p);
            }
        });
    }

    /**
     * Swap the chest at {@code pos} for a Mimic.
     *
     * @return the spawned Mimic, or {@code null} if there was no single lootable chest there or the
     *     entity could not be created (the chest then survives untouched).
     */
    @Nullable
    public static CursedSpirit replace(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only single chests.
        if (!state.is(Blocks.CHEST) || state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) return null;
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof ChestBlockEntity chest)) return null;
        if (chest.getLootTable() == null) return null;             // no loot table — nothing to guard

        ResourceKey<LootTable> table = chest.getLootTable();
        long seed = chest.getLootTableSeed();
        Direction facing = state.getValue(ChestBlock.FACING);

        CursedSpirit cs = ModEntities.spirit(SpiritKind.CHEST_MIMIC).create(level, EntitySpawnReason.CHUNK_GENERATION);
        // The entity is created before anything is changed, so a failed create leaves the chest
        // intact.
        if (cs == null) return null;

        // Consume the table first, so the loot cannot be taken twice.
        chest.setLootTable(null);
        // A waterlogged chest becomes water, not air, keeping the surrounding fluid intact.
        level.setBlock(pos, state.getFluidState().isEmpty()
                ? Blocks.AIR.defaultBlockState()
                : Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);

        float yaw = facing.toYRot();
        cs.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0f);
        // anchorYaw stores the chest's facing so collapse can rebuild the chest turned the same
        // way.
        cs.anchorYaw = yaw;
        cs.setYHeadRot(yaw);
        cs.yBodyRot = yaw;
        // A real chest does not despawn, and neither does this one.
        cs.setPersistenceRequired();
        // Table id and seed travel in the entity's persistent data and survive save and reload.
        cs.getPersistentData().putString(TAG_TABLE, table.identifier().toString());
        cs.getPersistentData().putLong(TAG_SEED, seed);
        cs.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.CHUNK_GENERATION, null);
        level.addFreshEntity(cs);
        JJK.LOGGER.debug("Chest Mimic replaced a chest ({}) at {}", table.identifier(), pos);
        return cs;
    }

    /** Does this Mimic still carry a chest's loot table? */
    static boolean holdsChest(CursedSpirit cs) {
        return cs.getPersistentData().contains(TAG_TABLE);
    }

    /**
     * Un-swap: put the guarded chest back, its table re-attached so opening it rolls the loot it
     * was always going to.
     */
    static void collapse(CursedSpirit cs, ServerLevel level) {
        // Only a Mimic still holding the table can restore a chest, and the tag is removed at the
        // end, so collapse runs at most once.
        if (!holdsChest(cs)) return;
        String id = cs.getPersistentData().getStringOr(TAG_TABLE, "");
        long seed = cs.getPersistentData().getLongOr(TAG_SEED, 0L);
        BlockPos pos = cs.blockPosition();
        // If the Mimic's own block is occupied, place the chest one above.
        BlockState here = level.getBlockState(pos);
        // Only one block up is tried; whatever is there is overwritten by setBlock.
        if (!here.canBeReplaced()) pos = pos.above();
        Direction facing = Direction.fromYRot(cs.anchorYaw);
        level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), Block.UPDATE_ALL);
        // An empty id leaves a plain chest with no loot table.
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest && !id.isEmpty()) {
            chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(id)), seed);
        }
        cs.getPersistentData().remove(TAG_TABLE);
    }
}
