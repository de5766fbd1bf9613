/*
 * Registers the Prison Realm's classic terrain blocks, its return portal and trap blocks with
 * their block entities, the classic block items, the sealed item and the thrown seal entity
 * through the mod's deferred registers. blocks(), items() and entities() each return early once a
 * field they assign is set, so calling them again registers nothing twice. items() calls blocks()
 * first because it builds one block item per entry of CLASSIC, which blocks() fills through
 * simple, falling and the hand-added log. creativeTab reads BLOCK_ITEMS, so it lists nothing until
 * items() has run.
 */
package com.melberel.jjk.prison;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModBlocks;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.util.ColorRGBA;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Deferred registrations for the Prison Realm's blocks, block entities, items and entity.
 */
public final class PrisonRegistry {

    // === Classic world blocks =======================================================================

    public static DeferredBlock<Block> CLASSIC_GRASS, CLASSIC_DIRT, CLASSIC_STONE, CLASSIC_COBBLESTONE,
            CLASSIC_MOSSY_COBBLESTONE, CLASSIC_GRAVEL, CLASSIC_SAND, CLASSIC_LEAVES, CLASSIC_PLANKS;
    /**
     * A RotatedPillarBlock rather than a plain Block, so blocks() registers it directly instead of
     * through simple or falling.
     */
    public static DeferredBlock<RotatedPillarBlock> CLASSIC_LOG;

    /** Every classic block, in registration order; each one gets a block item. */
    public static final List<DeferredBlock<? extends Block>> CLASSIC = new ArrayList<>();
    /** Block items for the classic blocks, listed in the creative tab. */
    private static final List<DeferredItem<?>> BLOCK_ITEMS = new ArrayList<>();

    /**
     * The block entity types below are suppliers, so each one is only built when first asked for,
     * after its block exists.
     */
    public static DeferredBlock<PrisonPortalBlock> RETURN_PORTAL;
    public static Supplier<BlockEntityType<PrisonGatewayBlockEntity>> RETURN_PORTAL_BE;
    public static DeferredBlock<PrisonTrapBlock> TRAP;
    public static Supplier<BlockEntityType<PrisonTrapBlockEntity>> TRAP_BE;

    // === item =======================================================================================

    /** See {@link SealedPrisonRealmItem}. */
    public static DeferredItem<SealedPrisonRealmItem> SEALED_PRISON_REALM;

    // === entity =====================================================================================

    /** The thrown seal, see {@link PrisonSealEntity}. */
    public static DeferredHolder<EntityType<?>, EntityType<PrisonSealEntity>> SEAL;

    /** Use animations for sealing and for opening the realm. */
    static final ItemUseAnimation SEAL_POSE = ItemUseAnimation.BOW;
    /**
     * Package-private, so only code in this package can read these poses.
     */
    static final ItemUseAnimation OPEN_POSE = ItemUseAnimation.TOOT_HORN;
    // ===============================================================================================

    public static void blocks() {
        // CLASSIC_GRASS is the first field assigned, so once it is set every block here and both
        // classic_bricks aliases have already been registered.
        if (CLASSIC_GRASS != null) return;

        // Each simple or falling call also appends to CLASSIC, so this order becomes the order of
        // the block items and of the creative tab.
        CLASSIC_GRASS = simple("classic_grass", p -> p
                .mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS));
        CLASSIC_DIRT = simple("classic_dirt", p -> p
                .mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
        CLASSIC_STONE = simple("classic_stone", p -> p
                .mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
        CLASSIC_COBBLESTONE = simple("classic_cobblestone", p -> p
                .mapColor(MapColor.STONE).strength(2.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
        CLASSIC_MOSSY_COBBLESTONE = simple("classic_mossy_cobblestone", p -> p
                .mapColor(MapColor.STONE).strength(2.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
        // falling takes the dust colour as a bare 24-bit RGB value; the alpha byte is added inside
        // falling.
        CLASSIC_GRAVEL = falling("classic_gravel", 0x807c7b, p -> p
                .mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL));
        CLASSIC_SAND = falling("classic_sand", 0xdbd3a0, p -> p
                .mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND));
        CLASSIC_LOG = ModBlocks.BLOCKS.registerBlock("classic_log", RotatedPillarBlock::new,
                p -> p.mapColor(MapColor.WOOD).strength(2.0F)
                        .sound(SoundType.WOOD).ignitedByLava());
        // The log bypasses the helpers, so it must be appended by hand here to keep its place
        // between sand and leaves in CLASSIC.
        CLASSIC.add(CLASSIC_LOG);
        CLASSIC_LEAVES = simple("classic_leaves", p -> p
                .mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS)
                .noOcclusion().isValidSpawn((s, l, pos, t) -> false).isSuffocating((s, l, pos) -> false)
                .isViewBlocking((s, l, pos, box) -> false)
                .ignitedByLava());
        CLASSIC_PLANKS = simple("classic_planks", p -> p
                .mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());

        // the portal leading out of the realm
        RETURN_PORTAL = ModBlocks.BLOCKS.registerBlock("prison_return_portal", PrisonPortalBlock::new, p -> p
                .mapColor(MapColor.COLOR_RED).strength(-1.0F, 3600000.0F).noLootTable()
                .lightLevel(s -> 12).noOcclusion().sound(SoundType.SLIME_BLOCK)
                .isValidSpawn((s, l, pos, t) -> false));
        // The factory calls RETURN_PORTAL.get() lazily, which only works once the deferred block
        // has been registered.
        RETURN_PORTAL_BE = ModBlocks.BLOCK_ENTITIES.register("prison_return_portal",
                () -> new BlockEntityType<>(PrisonGatewayBlockEntity::new, Set.of(RETURN_PORTAL.get())));

        // Breakable with a hit of 0.4 hardness but near immune to explosions, and pistons cannot
        // push it.
        TRAP = ModBlocks.BLOCKS.registerBlock("prison_realm_trap", PrisonTrapBlock::new, p -> p
                .mapColor(MapColor.COLOR_RED).strength(0.4F, 3600000.0F).noOcclusion()
                .sound(SoundType.SLIME_BLOCK).pushReaction(PushReaction.IMMOVEABLE)
                .isValidSpawn((s, l, pos, t) -> false));
        // Like the portal's, this factory resolves TRAP only when the block entity type is built.
        TRAP_BE = ModBlocks.BLOCK_ENTITIES.register("prison_realm_trap",
                () -> new BlockEntityType<>(PrisonTrapBlockEntity::new, Set.of(TRAP.get())));

        // the old classic_bricks id now resolves to classic_cobblestone
        ModBlocks.BLOCKS.addAlias(JJK.id("classic_bricks"), JJK.id("classic_cobblestone"));
    }

    /** Registers a classic falling block whose dust particles use the given RGB colour. */
    private static DeferredBlock<Block> falling(String name, int color, UnaryOperator<BlockBehaviour.Properties> props) {
        // ORing in 0xFF000000 forces full alpha, so 0xdbd3a0 becomes 0xFFDBD3A0 before it reaches
        // ColorRGBA.
        DeferredBlock<Block> b = ModBlocks.BLOCKS.registerBlock(name, p -> new ColoredFallingBlock(new ColorRGBA(0xFF000000 | color), p), props);
        CLASSIC.add(b);
        return b;
    }

    /**
     * Registers a plain Block with the given properties and records it in CLASSIC so items() gives
     * it a block item.
     */
    private static DeferredBlock<Block> simple(String name, UnaryOperator<BlockBehaviour.Properties> props) {
        DeferredBlock<Block> b = ModBlocks.BLOCKS.registerSimpleBlock(name, props);
        CLASSIC.add(b);
        return b;
    }

    public static void items() {
        // SEALED_PRISON_REALM is assigned near the end, so a finished run skips the whole method
        // on later calls.
        if (SEALED_PRISON_REALM != null) return;
        // CLASSIC is empty until blocks() runs; without this call no classic block item would be
        // registered.
        blocks();
        // Each registered block item is also kept in BLOCK_ITEMS for the creative tab.
        for (DeferredBlock<? extends Block> b : CLASSIC) BLOCK_ITEMS.add(ModItems.ITEMS.registerSimpleBlockItem(b));
        // the same alias for the block item
        ModItems.ITEMS.addAlias(JJK.id("classic_bricks"), JJK.id("classic_cobblestone"));

        // A single, fire-resistant epic item; see SealedPrisonRealmItem for its behaviour.
        SEALED_PRISON_REALM = ModItems.ITEMS.registerItem("sealed_prison_realm", SealedPrisonRealmItem::new, p -> p
                .stacksTo(1).rarity(Rarity.EPIC).fireResistant());
        // Runs only on the first completed call to items(), because of the guard above.
        PrisonSounds.init();
    }

    /**
     * Independent of blocks() and items(); the same null guard makes repeat calls harmless.
     */
    public static void entities() {
        if (SEAL != null) return;
        // The 0.6 cube is tracked at a short range and synced every tick, is never written to disk
        // and cannot be summoned by command.
        SEAL = ModEntities.ENTITIES.registerEntityType("prison_seal", PrisonSealEntity::new,
                MobCategory.MISC,
                b -> b.sized(0.6f, 0.6f).clientTrackingRange(10).updateInterval(1)
                        .noSave().noSummon().noLootTable().fireImmune());
    }

    /**
     * Adds only the classic block items, in CLASSIC order; the sealed item is not added here.
     */
    public static void creativeTab(CreativeModeTab.Output out) {
        // only the classic block items
        for (var item : BLOCK_ITEMS) out.accept((ItemLike) item.get());
    }

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private PrisonRegistry() {}
}
