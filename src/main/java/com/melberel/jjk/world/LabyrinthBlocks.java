/*
 * Registers the labyrinth and innate-shell blocks under the jjk namespace through one deferred
 * block register. Every entry goes through domain(), which applies the same unbreakable,
 * loot-free, unpushable settings plus a map colour and sound. A few entries then chain a light
 * level or noOcclusion. The stair factories read a base block registered earlier in the list, and
 * nothing is built until init hands the register to the mod event bus.
 */
package com.melberel.jjk.world;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Labyrinth building blocks. Indestructible by convention: hardness {@code -1}
 * (unbreakable in survival) and {@link BlockBehaviour.Properties#noLootTable()}.
 * The palette is the labyrinth theme — sand-yellow tile, green wainscot,
 * grey stone floor, quartz ceiling — plus the special accents.
 */
public final class LabyrinthBlocks {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("jjk");

    /**
     * Returns a properties transformer rather than properties, so callers can apply it and then
     * chain extras. Hardness -1 blocks survival breaking, noLootTable drops nothing, and
     * IMMOVEABLE stops pistons from shifting the block.
     */
    private static UnaryOperator<BlockBehaviour.Properties> domain(MapColor color, SoundType sound) {
        // -1 + 3.6e6 blast resistance: unbreakable even against explosives.
        return p -> p.mapColor(color).strength(-1.0F, 3_600_000.0F).noLootTable()
                .sound(sound).pushReaction(PushReaction.IMMOVEABLE);
    }

    /**
     * Registers a plain full block; used for each entry that needs neither a custom block class
     * nor an extra property.
     */
    private static DeferredBlock<Block> cube(String id, MapColor color, SoundType sound) {
        return BLOCKS.registerBlock(id, Block::new, domain(color, sound));
    }

    /**
     * Like cube, but takes a factory so stairs and slabs get a holder typed to their own class.
     */
    private static <B extends Block> DeferredBlock<B> reg(String id, Function<BlockBehaviour.Properties, B> f,
                                                          MapColor color, SoundType sound) {
        return BLOCKS.registerBlock(id, f, domain(color, sound));
    }

    // ── tile paving ────────────────────────────────────────────────────────
    public static final DeferredBlock<Block> TILE = cube("labyrinth_tile", MapColor.SAND, SoundType.STONE);
    /**
     * TILE.get() runs only when this block is built at registration, so TILE must be added to the
     * register before this entry.
     */
    public static final DeferredBlock<StairBlock> TILE_STAIRS = reg("labyrinth_tile_stairs",
            p -> new StairBlock(TILE.get().defaultBlockState(), p), MapColor.SAND, SoundType.STONE);
    public static final DeferredBlock<SlabBlock> TILE_SLAB = reg("labyrinth_tile_slab",
            SlabBlock::new, MapColor.SAND, SoundType.STONE);
    public static final DeferredBlock<Block> TILE_CRACKED = cube("labyrinth_tile_cracked", MapColor.SAND, SoundType.STONE);
    public static final DeferredBlock<Block> TILE_BLOODY = cube("labyrinth_tile_bloody", MapColor.SAND, SoundType.STONE);

    // ── walls ──────────────────────────────────────────────────────────────
    public static final DeferredBlock<Block> WAINSCOT = cube("labyrinth_wainscot", MapColor.COLOR_GREEN, SoundType.STONE);

    // ── floors ─────────────────────────────────────────────────────────────
    public static final DeferredBlock<Block> FLOOR = cube("labyrinth_floor", MapColor.COLOR_LIGHT_GRAY, SoundType.STONE);
    /**
     * The same pattern as the tile stairs, built around FLOOR's default state.
     */
    public static final DeferredBlock<StairBlock> FLOOR_STAIRS = reg("labyrinth_floor_stairs",
            p -> new StairBlock(FLOOR.get().defaultBlockState(), p), MapColor.COLOR_LIGHT_GRAY, SoundType.STONE);
    public static final DeferredBlock<SlabBlock> FLOOR_SLAB = reg("labyrinth_floor_slab",
            SlabBlock::new, MapColor.COLOR_LIGHT_GRAY, SoundType.STONE);
    public static final DeferredBlock<Block> FLOOR_BLOODY = cube("labyrinth_floor_bloody", MapColor.COLOR_LIGHT_GRAY, SoundType.STONE);

    // ── ceiling ────────────────────────────────────────────────────────────
    public static final DeferredBlock<Block> CEILING = cube("labyrinth_ceiling", MapColor.QUARTZ, SoundType.STONE);
    public static final DeferredBlock<SlabBlock> CEILING_SLAB = reg("labyrinth_ceiling_slab", SlabBlock::new,
            MapColor.QUARTZ, SoundType.STONE);

    // ── special ────────────────────────────────────────────────────────────
    public static final DeferredBlock<Block> TACTILE = cube("tactile_paving", MapColor.COLOR_YELLOW, SoundType.STONE);
    /**
     * lightLevel reads LabyrinthLightBlock.light on each state: 11 while LIT is true and mode is
     * not 2, else 0, so the glow follows the flicker.
     */
    public static final DeferredBlock<LabyrinthLightBlock> LIGHT = BLOCKS.registerBlock("labyrinth_light",
            LabyrinthLightBlock::new, p -> domain(MapColor.QUARTZ, SoundType.GLASS).apply(p).lightLevel(LabyrinthLightBlock::light));
    /**
     * noOcclusion keeps this thin stain from being treated as hiding its neighbours' faces.
     */
    public static final DeferredBlock<CarpetBlock> BLOOD = BLOCKS.registerBlock("blood_stain", CarpetBlock::new,
            p -> domain(MapColor.COLOR_RED, SoundType.MUD).apply(p).noOcclusion());

    // ── innate-shell dressing ───────────────────────────────────────────────
    // A glowing floor, a luminous ceiling, the dark wall, and glowing edges.
    public static final DeferredBlock<Block> INNATE_FLOOR = BLOCKS.registerBlock("innate_shell_floor", Block::new,
            p -> domain(MapColor.COLOR_BLACK, SoundType.DEEPSLATE_TILES).apply(p).lightLevel(s -> 12));
    public static final DeferredBlock<Block> INNATE_WALL = cube("innate_shell_wall", MapColor.COLOR_BLACK, SoundType.DEEPSLATE_TILES);
    /**
     * The ceiling and edge glow at 15 in every state and the floor at 12, while the wall gives no
     * light.
     */
    public static final DeferredBlock<Block> INNATE_CEILING = BLOCKS.registerBlock("innate_shell_ceiling", Block::new,
            p -> domain(MapColor.QUARTZ, SoundType.GLASS).apply(p).lightLevel(s -> 15));
    public static final DeferredBlock<Block> INNATE_EDGE = BLOCKS.registerBlock("innate_shell_edge", Block::new,
            p -> domain(MapColor.COLOR_PURPLE, SoundType.AMETHYST).apply(p).lightLevel(s -> 15));

    /**
     * Attaches the register to the mod bus; the holders above resolve only after the registry
     * event has run.
     */
    static void init(IEventBus modBus) { BLOCKS.register(modBus); }

    private LabyrinthBlocks() {}
}
