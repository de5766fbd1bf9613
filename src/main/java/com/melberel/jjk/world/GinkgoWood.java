/*
 * Builds the ginkgo wood family and registers it through the mod's deferred block and item
 * registers. Its public static holders are shared state that other code reads. blocks() fills the
 * block holders, and items() calls blocks() first, then adds each block item to ITEMS. creativeTab
 * reads ITEMS in that order. init hooks two listeners onto the mod bus, which later call get() on
 * the sign, wood and leaf holders, so blocks() must have run before those events fire.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModBlocks;
import com.melberel.jjk.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.HangingSignItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SignItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.UntintedParticleLeavesBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Ginkgo wood family: block set, wood type, tree grower, and the
 * blocks/items themselves.
 */
public final class GinkgoWood {

    // ---- Ids ------------------------------------------------------------

    private static final String ID = "ginkgo";

    /** Block set shared by the door, trapdoor, pressure plate and button. */
    public static final BlockSetType SET = BlockSetType.register(new BlockSetType("jjk:" + ID));

    /** Wood type used by the fence gate and the signs. */
    public static final WoodType WOOD = WoodType.register(new WoodType("jjk:" + ID, SET));

    /** The ordinary and the old tree features. */
    public static final ResourceKey<Feature> TREE = ResourceKey.create(Registries.FEATURE, JJK.id(ID));

    /**
     * Same registry as TREE, with the id "old_ginkgo"; GROWER hands this key over as the mega
     * variant.
     */
    public static final ResourceKey<Feature> OLD_TREE = ResourceKey.create(Registries.FEATURE, JJK.id("old_" + ID));

    /** Grower for the sapling: the ordinary tree, or the old one as the mega variant. */
    public static final TreeGrower GROWER = new TreeGrower(
            "jjk:" + ID,
            WeightedList.of(TREE),
            WeightedList.of(OLD_TREE),
            WeightedList.of(),
            TREE);

    // ---- Colours --------------------------------------------------------

    // Bark colour, and the colour of the wood itself that stripped logs show.
    static final MapColor BARK = MapColor.TERRACOTTA_LIGHT_GRAY;
    /**
     * Planks, fences, doors and the other wood() pieces use WOOD_COLOR; BARK only shows on the log
     * and wood pillars.
     */
    static final MapColor WOOD_COLOR = MapColor.SAND;

    // ---- Holders --------------------------------------------------------

    public static DeferredBlock<RotatedPillarBlock> LOG;
    /**
     * Named WOOD_BLOCK because WOOD is already taken by the WoodType above; this is the
     * bark-on-all-sides pillar.
     */
    public static DeferredBlock<RotatedPillarBlock> WOOD_BLOCK;
    public static DeferredBlock<RotatedPillarBlock> STRIPPED_LOG;
    public static DeferredBlock<RotatedPillarBlock> STRIPPED_WOOD;
    public static DeferredBlock<Block> PLANKS;
    public static DeferredBlock<Block> STAIRS;
    public static DeferredBlock<Block> SLAB;
    public static DeferredBlock<Block> FENCE;
    public static DeferredBlock<Block> FENCE_GATE;
    public static DeferredBlock<Block> DOOR;
    public static DeferredBlock<Block> TRAPDOOR;
    public static DeferredBlock<Block> PRESSURE_PLATE;
    public static DeferredBlock<Block> BUTTON;
    public static DeferredBlock<Block> SIGN;
    public static DeferredBlock<Block> WALL_SIGN;
    public static DeferredBlock<Block> HANGING_SIGN;
    public static DeferredBlock<Block> WALL_HANGING_SIGN;
    public static DeferredBlock<Block> LEAVES;
    public static DeferredBlock<Block> SAPLING;
    public static DeferredBlock<Block> POTTED_SAPLING;

    /**
     * Only static members, so there is nothing to instantiate.
     */
    private GinkgoWood() {}

    // ---- Blocks ---------------------------------------------------------

    /** Registers the blocks. Idempotent. */
    public static void blocks() {
        // LOG is the first holder assigned below, so a non-null LOG means the whole body already
        // ran; without this check a second call would register every name again.
        if (LOG != null) {
            return;
        }

        // The map colour follows the axis, not the face: an upright log (axis Y) maps as
        // WOOD_COLOR, and one lying along X or Z maps as BARK.
        LOG = pillar("ginkgo_log", WOOD_COLOR, BARK);
        WOOD_BLOCK = pillar("ginkgo_wood", BARK, BARK);
        STRIPPED_LOG = pillar("stripped_ginkgo_log", WOOD_COLOR, WOOD_COLOR);
        STRIPPED_WOOD = pillar("stripped_ginkgo_wood", WOOD_COLOR, WOOD_COLOR);

        // Hardness 2.0 and blast resistance 3.0; the fence and fence gate below use the same pair.
        PLANKS = block("ginkgo_planks", Block::new, p -> wood(p).strength(2.0F, 3.0F));
        // The factory and properties both call PLANKS.get(), so they depend on the planks block
        // existing when they run; PLANKS is registered just above, and the slab copies it the same
        // way.
        STAIRS = block(
                "ginkgo_stairs",
                p -> new StairBlock(PLANKS.get().defaultBlockState(), p),
                p -> BlockBehaviour.Properties.ofLegacyCopy(PLANKS.get()));
        SLAB = block("ginkgo_slab", SlabBlock::new, p -> BlockBehaviour.Properties.ofLegacyCopy(PLANKS.get()));
        FENCE = block("ginkgo_fence", FenceBlock::new, p -> wood(p).strength(2.0F, 3.0F));
        // Keeps the wood colour, bass instrument and wood sound from wood(), and adds forceSolidOn
        // with the same 2.0/3.0 strength.
        FENCE_GATE =
                block("ginkgo_fence_gate", p -> new FenceGateBlock(WOOD, p), p -> wood(p).forceSolidOn().strength(2.0F, 3.0F));
        // A single strength value sets hardness and resistance alike. Pistons pop the door rather
        // than push it.
        DOOR = block(
                "ginkgo_door",
                p -> new DoorBlock(SET, p),
                p -> wood(p).strength(3.0F).noOcclusion().pushReaction(PushReaction.POPPED));
        // The spawn predicate returns false for every state and position, so no mob spawns on the
        // trapdoor.
        TRAPDOOR = block(
                "ginkgo_trapdoor",
                p -> new TrapDoorBlock(SET, p),
                p -> wood(p)
                        .strength(3.0F)
                        .noOcclusion()
                        .isValidSpawn((s, l, pos, t) -> false));
        // No collision box, so entities pass through it; 0.5 strength makes it quick to break.
        PRESSURE_PLATE = block(
                "ginkgo_pressure_plate",
                p -> new PressurePlateBlock(SET, p),
                p -> wood(p).forceSolidOn().noCollision().strength(0.5F).pushReaction(PushReaction.POPPED));
        // The 30 is how many ticks the button stays pressed. Its properties skip wood(), so no map
        // colour, instrument or lava ignition is set here.
        BUTTON = block(
                "ginkgo_button",
                p -> new ButtonBlock(SET, 30, p),
                p -> p.noCollision().strength(0.5F).pushReaction(PushReaction.POPPED));

        // Standing and hanging signs, each with a wall form that borrows the
        // standing block's loot table and name.
        SIGN = block("ginkgo_sign", p -> new StandingSignBlock(WOOD, p), p -> sign(wood(p)));
        // The properties read SIGN.get(), so SIGN must be registered first; the hanging pair below
        // has the same order rule.
        WALL_SIGN = block("ginkgo_wall_sign", p -> new WallSignBlock(WOOD, p), p -> sign(wallOf(SIGN.get(), wood(p))));
        HANGING_SIGN =
                block("ginkgo_hanging_sign", p -> new CeilingHangingSignBlock(WOOD, p), p -> sign(wood(p)));
        WALL_HANGING_SIGN = block(
                "ginkgo_wall_hanging_sign",
                p -> new WallHangingSignBlock(WOOD, p),
                p -> sign(wallOf(HANGING_SIGN.get(), wood(p))));

        // Untinted leaves that drop yellow leaf particles.
        LEAVES = block(
                "ginkgo_leaves",
                p -> new UntintedParticleLeavesBlock(
                        0.04F, ParticleTypes.YELLOW_POPLAR_LEAVES, AmbientLeavesBlockSoundPlayer.noAmbientSound(), p),
                p -> p.mapColor(MapColor.COLOR_YELLOW)
                        .strength(0.2F)
                        .randomTicks()
                        .sound(SoundType.GRASS)
                        .noOcclusion()
                        .isValidSpawn((s, l, pos, t) -> false)
                        .isSuffocating((s, l, pos) -> false)
                        .isViewBlocking((s, l, pos, box) -> false)
                        .ignitedByLava()
                        .pushReaction(PushReaction.POPPED)
                        .isRedstoneConductor((s, l, pos) -> false));

        // GROWER decides which tree feature the sapling grows into.
        SAPLING = block(
                "ginkgo_sapling",
                p -> new SaplingBlock(GROWER, p),
                p -> p.mapColor(MapColor.COLOR_YELLOW)
                        .noCollision()
                        .randomTicks()
                        .instabreak()
                        .sound(SoundType.GRASS)
                        .pushReaction(PushReaction.POPPED));
        // Registered straight on ModBlocks.BLOCKS, so it has a block but no item. It wraps the
        // vanilla empty pot with the SAPLING holder as content.
        POTTED_SAPLING = ModBlocks.BLOCKS.registerBlock(
                "potted_ginkgo_sapling",
                p -> new FlowerPotBlock(() -> (FlowerPotBlock) Blocks.FLOWER_POT, SAPLING, p),
                p -> p.instabreak().noOcclusion().pushReaction(PushReaction.POPPED));
    }

    private static DeferredBlock<RotatedPillarBlock> pillar(
            String name, MapColor top, MapColor side) {
        // The colour function gets the block state, so the axis property is read whenever a map
        // colour is asked for.
        return ModBlocks.BLOCKS.registerBlock(
                name,
                RotatedPillarBlock::new,
                p -> p.mapColor(s -> s.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y ? top : side)
                        .instrument(NoteBlockInstrument.BASS)
                        .strength(2.0F)
                        .sound(SoundType.WOOD)
                        .ignitedByLava());
    }

    /**
     * Forwards to the register and widens the holder type to DeferredBlock<Block>, so any block
     * subclass fits the shared fields.
     */
    private static DeferredBlock<Block> block(
            String name,
            Function<BlockBehaviour.Properties, ? extends Block> f,
            UnaryOperator<BlockBehaviour.Properties> props) {
        return ModBlocks.BLOCKS.registerBlock(name, f, props);
    }

    private static BlockBehaviour.Properties wood(BlockBehaviour.Properties p) {
        // Chains on the caller's Properties, so callers can keep appending, as the fence gate does
        // with forceSolidOn().
        return p.mapColor(WOOD_COLOR).instrument(NoteBlockInstrument.BASS).sound(SoundType.WOOD).ignitedByLava();
    }

    private static BlockBehaviour.Properties sign(BlockBehaviour.Properties p) {
        // The standing and wall signs of both kinds all get these three settings.
        return p.forceSolidOn().noCollision().strength(1.0F);
    }

    /**
     * standing.getLootTable() needs the standing block already built, which is why SIGN and
     * HANGING_SIGN are registered before their wall forms.
     */
    private static BlockBehaviour.Properties wallOf(Block standing, BlockBehaviour.Properties p) {
        // Wall forms drop and are named as their standing block.
        return p.overrideLootTable(standing.getLootTable()).overrideDescription(standing.getDescriptionId());
    }

    // ---- Items ----------------------------------------------------------

    public static final List<DeferredItem<? extends Item>> ITEMS =
            new ArrayList<>();

    /** Registers the block items, once, registering the blocks first if needed. */
    public static void items() {
        // A non-empty list means items() has already run, so a repeat call returns early.
        if (!ITEMS.isEmpty()) {
            return;
        }
        // Fills the holders that the DeferredItems below refer to; List.of in the loop would throw
        // on a null holder.
        blocks();

        var blocksFuel = ContextIntProviders.COOKING_TIME_WOOD_BLOCKS;
        // The list order sets the order in ITEMS, and so the order in the creative tab.
        for (var b : List.of(LOG, WOOD_BLOCK, STRIPPED_LOG, STRIPPED_WOOD, PLANKS, STAIRS)) {
            item(b, p -> p.cookingFuel(blocksFuel));
        }
        // The slab burns for the slab fuel time instead of the full block time.
        item(SLAB, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_SLABS));
        item(FENCE, p -> p.cookingFuel(blocksFuel));
        item(FENCE_GATE, p -> p.cookingFuel(blocksFuel));

        // DoubleHighBlockItem places both halves of the door; the door is registered here directly
        // because it needs this item class.
        ITEMS.add(ModItems.ITEMS.registerItem(
                "ginkgo_door",
                p -> new DoubleHighBlockItem(DOOR.get(), p),
                p -> p.useBlockDescriptionPrefix().cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_ITEMS_LARGE)));
        item(TRAPDOOR, p -> p.cookingFuel(blocksFuel));
        item(PRESSURE_PLATE, p -> p.cookingFuel(blocksFuel));
        // The button gets the smallest fuel value used in this method.
        item(BUTTON, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_ITEMS_EXTRA_SMALL));

        // One sign item places the standing form, or the wall form when used on a wall.
        // SignItem also opens the text editor once the sign is placed.
        ITEMS.add(ModItems.ITEMS.registerItem(
                "ginkgo_sign",
                p -> new SignItem(SIGN.get(), WALL_SIGN.get(), p),
                p -> p.useBlockDescriptionPrefix()
                        .cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_ITEMS_LARGE)
                        .stacksTo(16)
                        .signText()));
        // Mirrors the sign item above with the hanging pair, its own fuel time, and a stack size
        // of 16.
        ITEMS.add(ModItems.ITEMS.registerItem(
                "ginkgo_hanging_sign",
                p -> new HangingSignItem(HANGING_SIGN.get(), WALL_HANGING_SIGN.get(), p),
                p -> p.useBlockDescriptionPrefix()
                        .cookingFuel(ContextIntProviders.COOKING_TIME_HANGING_SIGNS)
                        .stacksTo(16)
                        .signText()));

        // The leaves get a compost chance but no fuel value.
        item(LEAVES, p -> p.compostable(ContextIntProviders.COMPOSTABLE_LOW));
        item(SAPLING,
                p -> p.compostable(ContextIntProviders.COMPOSTABLE_LOW)
                        .cookingFuel(ContextIntProviders.COOKING_TIME_DRY_PLANTS));
    }

    /**
     * The item name comes from the block's id path, so each item shares its block's name, for
     * example "ginkgo_planks".
     */
    private static void item(DeferredBlock<?> b, UnaryOperator<Item.Properties> props) {
        ITEMS.add(ModItems.ITEMS.registerSimpleBlockItem(b.getId().getPath(), b, props));
    }

    /** Adds every ginkgo block item to a creative tab output, in order. */
    public static void creativeTab(CreativeModeTab.Output out) {
        // Empty until items() has run. The wall signs and the potted sapling never show up, since
        // they have no items.
        for (var item : ITEMS) {
            out.accept(item.get());
        }
    }

    // ---- Lifecycle ------------------------------------------------------

    /**
     * Adds the sign blocks to the vanilla sign block entity types and queues
     * the flammability setup for common setup.
     */
    public static void init(IEventBus modBus) {
        // Lets the vanilla sign and hanging sign block entity types accept the ginkgo signs,
        // without which they would get no block entity to hold their text.
        modBus.addListener(BlockEntityTypeAddBlocksEvent.class, e -> {
            e.modify(BlockEntityTypes.SIGN, SIGN.get(), WALL_SIGN.get());
            e.modify(BlockEntityTypes.HANGING_SIGN, HANGING_SIGN.get(), WALL_HANGING_SIGN.get());
        });
        // enqueueWork defers flammable() to the queued part of common setup rather than running it
        // inside the event.
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(GinkgoWood::flammable));
    }

    private static void flammable() {
        // FireBlock.setFlammable is not accessible, so it is called by reflection.
        try {
            // Looks the method up by its exact signature (Block, int, int); setAccessible then
            // lets it be called despite its access level.
            var m = FireBlock.class.getDeclaredMethod("setFlammable", Block.class, int.class, int.class);
            m.setAccessible(true);
            var fire = Blocks.FIRE;
            for (var b : List.of(LOG, WOOD_BLOCK, STRIPPED_LOG, STRIPPED_WOOD)) {
                // The two numbers are the odds of catching fire and of burning away: 5 and 5 for
                // the pillars, 5 and 20 for planks-based pieces, 30 and 60 for leaves.
                m.invoke(fire, b.get(), 5, 5);
            }
            for (var b : List.of(PLANKS, STAIRS, SLAB, FENCE, FENCE_GATE)) {
                m.invoke(fire, b.get(), 5, 20);
            }
            m.invoke(fire, LEAVES.get(), 30, 60);
        } catch (ReflectiveOperationException e) {
            // On failure the error is only logged: fire will not spread to these blocks, while
            // lava can still ignite them through ignitedByLava.
            JJK.LOGGER.warn("ginkgo wood: could not make it flammable", e);
        }
    }
}
