/*
 * Registers the mod's domain blocks and the block-entity type behind them in two deferred
 * registers under the "jjk" namespace. The barrier and the seal share one set of properties from
 * barrier(), while the floor builds its own. The block-entity type is bound to both the floor and
 * the seal. Other classes add their blocks to the same registers from the static block, which runs
 * when this class is first initialized, after the register fields exist.
 */
package com.melberel.jjk.registry;

import com.melberel.jjk.block.DomainBarrierBlock;
import com.melberel.jjk.block.DomainFloorBlock;
import com.melberel.jjk.block.DomainFloorBlockEntity;
import com.melberel.jjk.block.DomainSealBlock;
import com.melberel.jjk.prison.PrisonRegistry;
import com.melberel.jjk.world.GinkgoWood;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Blocks and the block-entity types that back them. */
public final class ModBlocks {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("jjk");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "jjk");

    /**
     * Shared properties for the barrier and the seal. A strength of -1 makes them unbreakable. The
     * false predicates mean they never suffocate an entity inside them, never block the view,
     * never conduct redstone and never let mobs spawn on them.
     */
    private static BlockBehaviour.Properties barrier(BlockBehaviour.Properties p) {
        return p.mapColor(MapColor.COLOR_BLACK)
                .strength(-1.0f, 3_600_000.0f) // unbreakable, bedrock-class blast resistance
                .noLootTable()
                .noOcclusion()
                .noTerrainParticles()
                .sound(SoundType.AMETHYST)
                .pushReaction(PushReaction.IMMOVEABLE)
                .isSuffocating((s, l, pos) -> false)
                .isViewBlocking((s, l, pos, box) -> false)
                .isRedstoneConductor((s, l, pos) -> false)
                .isValidSpawn((s, l, pos, type) -> false);
    }

    /** The domain shell — physical, camera-transparent. */
    public static final DeferredBlock<DomainBarrierBlock> DOMAIN_BARRIER = BLOCKS.registerBlock(
            "domain_barrier", DomainBarrierBlock::new, ModBlocks::barrier);

    /** The sealed dome's surface — the camera passes through it. */
    public static final DeferredBlock<DomainSealBlock> DOMAIN_SEAL = BLOCKS.registerBlock(
            "domain_seal", DomainSealBlock::new, ModBlocks::barrier);

    /** Innate domain floor. */
    public static final DeferredBlock<DomainFloorBlock> DOMAIN_FLOOR = BLOCKS.registerBlock(
            "domain_floor", DomainFloorBlock::new,
            p -> p.mapColor(MapColor.COLOR_BLACK)
                    .strength(-1.0f, 3_600_000.0f)
                    .noLootTable()
                    .sound(SoundType.SCULK)
                    .lightLevel(s -> 6)
                    .emissiveRendering((s, l, pos) -> true)
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .isValidSpawn((s, l, pos, type) -> false));

    /**
     * Valid for both the floor block and the seal block, so either can hold a
     * DomainFloorBlockEntity. The supplier reads DOMAIN_FLOOR and DOMAIN_SEAL only when the
     * register calls it, not when this field is initialized.
     */
    public static final Supplier<BlockEntityType<DomainFloorBlockEntity>> DOMAIN_FLOOR_BE =
            BLOCK_ENTITIES.register("domain_floor", () -> new BlockEntityType<>(
                    DomainFloorBlockEntity::new, Set.of(DOMAIN_FLOOR.get(), DOMAIN_SEAL.get())));

    private ModBlocks() {}

    static {
        // Further block sets share these registers.
        PrisonRegistry.blocks();
        GinkgoWood.blocks();
    }
}
