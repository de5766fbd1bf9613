package com.melberel.jjk.world;

import com.melberel.jjk.entity.npc.NpcKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * A curse user den: a fenced lot with a rusted sheet-metal garage under a
 * gabled roof. Inside are a workshop, a small office with the loot chest,
 * graffiti and wards, and the den's people (two to four curse users,
 * Reggie/Haruta sometimes).
 */
public class CurseUserDenPiece extends SitePiece {

    static final ResourceKey<LootTable> LOOT = loot("chests/curse_user_den");
    public static final int REGGIE_CHANCE = 30;
    public static final int HARUTA_CHANCE = 30;

    // garage wall bounds and the height of its walls
    private static final int GX0 = 2, GX1 = 17, GZ0 = 6, GZ1 = 21, WALL_TOP = 6;

    /**
     * The seed is kept so that roster, paint choice and NPC rotations come out the same whenever
     * the piece is built again.
     */
    public CurseUserDenPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.DEN_PIECE.get(), x, y, z, facing, SiteKind.DEN, seed);
    }

    public CurseUserDenPiece(CompoundTag tag) { super(WorldSetup.DEN_PIECE.get(), tag); }

    /** The den's people (2–4 curse users, sometimes Reggie, sometimes Haruta). */
    public static List<NpcKind> roster(long seed) {
        // The xor keeps this stream apart from other users of the same seed, and the draws must
        // stay in this order (count, Reggie, Haruta) so every caller gets the same roster for a
        // seed.
        RandomSource r = RandomSource.create(seed ^ 0xde11L);
        List<NpcKind> out = new ArrayList<>();
        // nextInt(3) gives 0..2, so two to four curse users.
        int n = 2 + r.nextInt(3);
        for (int i = 0; i < n; i++) out.add(NpcKind.CURSE_USER);
        // Each chance is out of 100, so 30 means a 30% roll; the two rolls are independent and
        // both can pass.
        if (r.nextInt(100) < REGGIE_CHANCE) out.add(NpcKind.REGGIE);
        if (r.nextInt(100) < HARUTA_CHANCE) out.add(NpcKind.HARUTA);
        return out;
    }

    /** The middle of the garage floor. */
    public BlockPos garageCenter() { return worldPos(9, 1, 14); }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen,
                            RandomSource r, BoundingBox box, ChunkPos piece, BlockPos pos) {
        // Order matters: the lot clears air and places ground first, the garage then overwrites
        // its own footprint, and the roof, fittings and people go in on top of the finished shell.
        lot(level, box);
        garage(level, box);
        roof(level, box);
        workshop(level, box);
        office(level, box);
        graffiti(level, box);
        people(level, box);
    }

    /** Wall sheet for the garage: rust streaks running down from the top of some
     *  columns, scattered brown and weathered patches, otherwise grey ribs. */
    private BlockState rust(int x, int y, int z) {
        // The column hash ignores y, so a whole column shares one streak decision; the second hash
        // varies per block for scattered patches.
        int col = hash(x, 0, z) % 100;
        int h = hash(x, y, z) % 100;
        boolean rib = ((x + z) % 2 == 0);
        // Only about 35% of columns streak, and a streak covers 1 to 4 blocks below the wall top;
        // col 34 gives 1 + 34 % 4 = 3, so y 4..6 on a 6-high wall.
        int streak = col < 35 ? 1 + (col % 4) : 0;            // fresh-oxidation height
        if (streak > 0 && y > WALL_TOP - streak)
            return (col % 3 == 0) ? s(Blocks.DYED_TERRACOTTA.brown())
                                  : s(Blocks.CUT_COPPER.waxed().exposed()); // seeping patina
        if (h < 7)  return s(Blocks.DYED_TERRACOTTA.brown());   // brown flaking
        if (h < 11) return s(Blocks.CUT_COPPER.waxed().weathered()); // green oxidation
        return rib ? LGRAY : s(Blocks.POLISHED_ANDESITE);       // grey metal
    }

    /** The lot: patchy concrete and gravel, a broken iron fence, a parked car,
     *  a stack of drums and a floodlight. */
    private void lot(WorldGenLevel level, BoundingBox box) {
        for (int x = 0; x < width; x++) for (int z = 0; z < length; z++) {
            int h = hash(x, 0, z) % 100;
            BlockState base = h < 80 ? GRAY
                    : h < 90 ? Blocks.CONCRETE_POWDER.gray().defaultBlockState()
                    : h < 96 ? s(Blocks.GRAVEL) : s(Blocks.COARSE_DIRT);
            set(level, box, x, 0, z, base);
            // clear the open lot around the garage
            for (int y = 1; y <= 2; y++)
                if (x < GX0 || x > GX1 || z < GZ0 || z > GZ1) set(level, box, x, y, z, AIR);
            // Dead bushes stay out of the garage footprint and everything south of it, but can
            // grow beside it in the open lot.
            if (h > 95 && !(x >= GX0 && x <= GX1 && z >= GZ0))
                set(level, box, x, 1, z, s(Blocks.DEAD_BUSH));
        }
        // the perimeter fence: broken iron bars + the odd chain (a gap on the
        // north side for the gate)
        for (int x = 0; x < width; x++) for (int z = 0; z < length; z++) {
            // Only the outer ring of the lot gets fence; the inner cells were handled by the pass
            // above.
            boolean edge = x == 0 || x == width - 1 || z == 0 || z == length - 1;
            if (!edge) continue;
            // Seven columns on the north edge stay open as the gate.
            if (z == 0 && x >= 6 && x <= 12) continue; // the gate
            int h = hash(x, 7, z) % 100;
            boolean post = (x + z) % 4 == 0;
            // Roughly 15% of bar cells are skipped to look broken, while posts are never skipped.
            if (h < 15 && !post) continue;
            set(level, box, x, 1, z, post ? s(Blocks.IRON_CHAIN) : s(Blocks.IRON_BARS));
            set(level, box, x, 2, z, post ? s(Blocks.IRON_CHAIN) : h < 40 ? AIR : s(Blocks.IRON_BARS));
        }
        // ---- the improvised work-car, parked in the open ----
        car(level, box, 13, 1, 1, true, 5,
                Blocks.DYED_TERRACOTTA.brown(), Blocks.GRANITE_SLAB, true);
        // ---- a stack of oil drums and some crates, west of the garage ----
        for (int y = 1; y <= 3; y++)
            set(level, box, 1, y, 4, y == 3 ? bottom(Blocks.WOOL_SLAB.black())
                    : s(Blocks.WOOL.black()));
        set(level, box, 2, 1, 4, s(Blocks.WOOL.black()));
        set(level, box, 1, 1, 2, Blocks.CONCRETE.blue().defaultBlockState());
        set(level, box, 2, 1, 2, Blocks.CONCRETE.red().defaultBlockState());
        set(level, box, 1, 2, 2, Blocks.CONCRETE.blue().defaultBlockState());
        // ---- floodlight ----
        set(level, box, 4, 1, GZ0 - 1, s(Blocks.POLISHED_DEEPSLATE_WALL));
        // The pole rises from y 1 to 6 with the lamp on top at y 7, one block north of the garage
        // front wall.
        for (int y = 2; y <= 6; y++)
            set(level, box, 4, y, GZ0 - 1, s(Blocks.POLISHED_DEEPSLATE_WALL));
        set(level, box, 4, 7, GZ0 - 1, s(Blocks.REDSTONE_LAMP));
    }

    /** The garage shell: floor, rusted sheet walls with corner posts and
     *  skylight slots, the shutter front and a side door. */
    private void garage(WorldGenLevel level, BoundingBox box) {
        // floor + walls (the roof caps y=7 and up)
        for (int x = GX0; x <= GX1; x++) for (int z = GZ0; z <= GZ1; z++) {
            // Wall cells form the garage rim; the rest is floor with open air above.
            boolean wall = x == GX0 || x == GX1 || z == GZ0 || z == GZ1;
            int h = hash(x, 1, z) % 100;
            set(level, box, x, 0, z, wall ? LGRAY
                    : h < 12 ? s(Blocks.CONCRETE_POWDER.black())
                    : h < 30 ? s(Blocks.ANDESITE) : GRAY);
            // Wall height runs from y 1 to WALL_TOP; the roof starts at WALL_TOP + 1.
            for (int y = 1; y <= WALL_TOP; y++) {
                BlockState b;
                if (!wall) b = AIR;
                else if (y == 1) b = LGRAY;                    // kick-board
                else if ((x == GX0 || x == GX1) && (z == GZ0 || z == GZ1))
                    b = s(Blocks.POLISHED_DEEPSLATE); // corner posts
                else if (y == 5 && (x == GX0 || x == GX1) && (z % 3 == 0))
                    b = hash(x, y, z) % 3 == 0 ? AIR           // cracked skylight slots
                            : s(Blocks.GLASS_PANE);
                else b = rust(x, y, z);
                set(level, box, x, y, z, b);
            }
        }
        // ---- the garage door: a rolling shutter on its rail rings ----
        for (int x = 6; x <= 12; x++) {
            // This clears the doorway through the front wall, which garage() just built solid,
            // with an open trapdoor as the rolled-up shutter at y 4.
            for (int y = 1; y <= 4; y++)
                set(level, box, x, y, 6, y == 4
                        ? trapdoor(Blocks.IRON_TRAPDOOR, BACK, true, Half.BOTTOM) : AIR);
            set(level, box, x, 5, 6, s(Blocks.POLISHED_DEEPSLATE)); // track rings
        }
        // The jambs at x 5 and 13 frame the seven-wide opening from x 6 to 12.
        for (int y = 1; y <= 5; y++) {      // the side jambs
            set(level, box, 5, y, 6, s(Blocks.POLISHED_DEEPSLATE));
            set(level, box, 13, y, 6, s(Blocks.POLISHED_DEEPSLATE));
        }
        // The side door goes in the east wall at z 10.
        door(level, box, GX1, 1, 10, Blocks.IRON_DOOR, LEFT, true); // the small door
    }

    /** The gabled sheet roof over the garage: mixed slabs with a few holes,
     *  rusted gable ends, a ridge beam, chain struts and hanging lanterns. */
    private void roof(WorldGenLevel level, BoundingBox box) {
        // The roof runs x 1..18, one block past each wall, so the eaves overhang.
        int span = 18;
        for (int x = 1; x <= span; x++) {
            // k is the distance from the nearest eave: 0 at x 1 and x 18, 8 at x 9 and 9 at the
            // ridge x 10.
            int k = Math.min(x - 1, span - x);     // slope: 0 eaves → ridge
            // Each two steps of k raise one block, and odd k uses top slabs for half steps: k 0 is
            // a bottom slab at y 7, k 1 a top slab at y 7, k 2 a bottom slab at y 8.
            int y = 7 + (k / 2);
            boolean upper = (k % 2 == 1);
            for (int z = 5; z <= GZ1 + 1; z++) {
                // Holes are never cut in the two lowest courses (k of 0 or 1), so the eaves stay
                // whole.
                boolean hole = hash(x, 40, z) % 23 == 0 && k > 1;     // missing sheet
                BlockState sheet;
                // Dividing x and z makes slab types come in 2x3 patches rather than single blocks.
                int r = hash(x / 2, 41, z / 3) % 10;
                Block sl = r < 2 ? Blocks.GRANITE_SLAB
                        : (z % 2 == 0 ? Blocks.SMOOTH_STONE_SLAB : Blocks.POLISHED_ANDESITE_SLAB);
                sheet = upper ? top(sl) : bottom(sl);
                set(level, box, x, y, z, hole ? AIR : sheet);
                // the gables under the slope: rust-streaked sheet down to the wall line
                if ((z == GZ0 || z == GZ1) && x >= GX0 && x <= GX1)
                    for (int yy = WALL_TOP + 1; yy < y; yy++)
                        set(level, box, x, yy, z, rust(x, yy, z));
            }
            // on the lower slab course the gable walls show through the roof line
            for (int z = GZ0; z <= GZ1; z += GZ1 - GZ0) {
                // The step is GZ1 - GZ0, so only the two gable walls are visited. Where the sheet
                // is a bottom slab, the wall block replaces it so no gap shows above the gable.
                if (x < GX0 || x > GX1 || upper || k == 0) continue;
                set(level, box, x, y, z, rust(x, y, z));
            }
        }
        // ---- the ridge beam ----
        if (span < 0) return;
        // The beam runs at x 9, the ridge (span / 2).
        for (int z = GZ0 + 1; z < GZ1; z++) {
            set(level, box, span / 2, 9, z,
                    log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Z));
        }
        // chain struts across the garage
        for (int z = GZ0 + 3; z < GZ1; z += 5) {
            // Struts sit at z 9, 14 and 19 at wall-top height.
            for (int x = GX0 + 1; x < GX1; x++)
                set(level, box, x, WALL_TOP, z,
                        s(Blocks.IRON_CHAIN).setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        }
        // a chain hanging from the ridge with a hook at its end
        for (int y = WALL_TOP - 2; y <= 8; y++)
            set(level, box, span / 2, y, 13, s(Blocks.IRON_CHAIN));
        set(level, box, span / 2, WALL_TOP - 3, 13,
                s(Blocks.TRIPWIRE_HOOK).setValue(BlockStateProperties.HORIZONTAL_FACING, FWD));
        // lanterns hanging from chains
        for (int x = GX0 + 4; x <= GX1 - 4; x += 7) {
            set(level, box, x, WALL_TOP, GZ0 + 4, s(Blocks.IRON_CHAIN));
            set(level, box, x, WALL_TOP - 1, GZ0 + 4, hanging(Blocks.LANTERN));
            set(level, box, x, WALL_TOP, GZ1 - 4, s(Blocks.IRON_CHAIN));
            set(level, box, x, WALL_TOP - 1, GZ1 - 4, hanging(Blocks.LANTERN));
        }
    }

    /** The garage's workshop: a stripped car on the floor, an open hatch,
     *  worktables and a tool rack, drums, a sofa, a lava vat and a weapon wall. */
    private void workshop(WorldGenLevel level, BoundingBox box) {
        // This car is the stripped one inside the garage; the lot car uses the same builder.
        car(level, box, 8, 11, 1, false, 5,
                Blocks.CONCRETE.white(), Blocks.CONCRETE_SLAB.white(), true);
        set(level, box, GX0 + 5, 1, GZ0 + 6,
                trapdoor(Blocks.IRON_TRAPDOOR, LEFT, true, Half.BOTTOM));        // the hatch
        // black wool seating
        set(level, box, GX0 + 9, 1, GZ0 + 10, s(Blocks.WOOL.black()));
        set(level, box, GX0 + 10, 1, GZ0 + 10, bottom(Blocks.WOOL_SLAB.black()));
        // ---- the workshop ----
        // a stove
        set(level, box, 7, 1, 16,
                s(Blocks.BLAST_FURNACE).setValue(BlockStateProperties.HORIZONTAL_FACING, FWD));
        // worktables along the west
        set(level, box, 3, 1, 8, s(Blocks.CRAFTING_TABLE));
        set(level, box, 3, 1, 9, s(Blocks.SMITHING_TABLE));
        set(level, box, 3, 1, 10, s(Blocks.GRINDSTONE)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, FWD));
        // an anvil and a barrel at the end of the bench
        set(level, box, 3, 1, 11, s(Blocks.CHIPPED_ANVIL)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, FWD));
        set(level, box, 3, 1, 12, s(Blocks.BARREL)
                .setValue(BlockStateProperties.FACING, Direction.EAST));
        // tool rack
        for (int z = 8; z <= 12; z++)
            frame(level, box, 3, 3, z, RIGHT,
                    new ItemStack(z % 2 == 0 ? Items.SHEARS : Items.IRON_PICKAXE), false);
        // a sofa against the front wall
        for (int x = 13; x <= 15; x++)
            set(level, box, x, 1, 8,
                    s(Blocks.WOOL_STAIRS.brown()).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        set(level, box, GX0 + 14, 1, 8, bottom(Blocks.WOOL_SLAB.brown()));  // sofa arms
        set(level, box, GX0 + 10, 1, 8, bottom(Blocks.WOOL_SLAB.brown()));
        // drums and crates in the corner
        for (int[] c : new int[][]{{3, 18, 2}, {4, 18, 1}, {3, 19, 3}, {4, 19, 2}, {5, 19, 1},
                {3, 20, 2}, {4, 20, 3}})
            for (int y = 1; y <= c[2]; y++)
                set(level, box, c[0], y, c[1], (y + c[0]) % 2 == 0
                        ? s(Blocks.STRIPPED_SPRUCE_WOOD) : s(Blocks.BARREL));
        set(level, box, GX0 + 13, 1, 11, s(Blocks.LAVA_CAULDRON)); // a lava vat
        set(level, box, GX0 + 11, 1, 10, trapdoor(Blocks.SPRUCE_TRAPDOOR, FWD, false, Half.TOP));
        // The paper lies flat on the trapdoor table placed just below it.
        frame(level, box, GX0 + 11, 2, 10, Direction.UP, new ItemStack(Items.PAPER), true);
        // weapon wall
        for (int z = GZ0 + 7; z <= GZ0 + 9; z++) {
            // The three rows are crossbow, sword and axe at z 13..15, with spear or bow above
            // them.
            ItemStack w = new ItemStack(z == GZ0 + 7 ? Items.CROSSBOW
                    : z == GZ0 + 8 ? Items.IRON_SWORD : Items.IRON_AXE);
            frame(level, box, GX1 - 1, 2, z, LEFT, w, false);
            frame(level, box, GX1 - 1, 3, z, LEFT,
                    new ItemStack(z == GZ0 + 8 ? Items.IRON_SPEAR : Items.BOW), false);
        }
        // a barrel under the weapons
        set(level, box, GX1 - 1, 1, GZ0 + 7,
                s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
    }

    /** The bookkeeper's little partitioned office in the corner, with a desk,
     *  the loot chest and a slab ceiling. */
    private void office(WorldGenLevel level, BoundingBox box) {
        // The office fills the garage's south-east corner, x 11..17 and z 16..21, reusing the
        // garage walls on its east and south sides.
        int x0 = GX1 - 6, x1 = GX1, z0 = GZ1 - 5, z1 = GZ1;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // Only the west and north sides are new partitions; the other two are garage walls.
            boolean wall = x == x0 || z == z0;
            if (wall) {
                // The partition goes up to y 4, which is then overwritten by a slab so it meets
                // the ceiling.
                for (int y = 1; y <= 4; y++)
                    set(level, box, x, y, z, y == 3 && x > x0 + 1 && x < x1 - 1 && z == z0
                            ? s(Blocks.GLASS_PANE) : LGRAY);
                set(level, box, x, 4, z, bottom(Blocks.SMOOTH_STONE_SLAB));  // its own ceiling
            }
        }
        // Top slabs at y 4 form a closed ceiling over the office.
        for (int x = x0 + 1; x < x1; x++) for (int z = z0 + 1; z < z1; z++)
            set(level, box, x, 4, z, top(Blocks.SMOOTH_STONE_SLAB));     // the floor above
        door(level, box, x0, 1, z1 - 3, Blocks.SPRUCE_DOOR, LEFT, false);
        set(level, box, x1 - 3, 1, z1 - 1, top(Blocks.SPRUCE_SLAB));
        set(level, box, x1 - 2, 1, z1 - 1, top(Blocks.SPRUCE_SLAB));
        set(level, box, x1 - 3, 1, z1 - 2, step(Blocks.SPRUCE_STAIRS, BACK));
        frame(level, box, x1 - 3, 2, z1 - 1, Direction.UP, new ItemStack(Items.MAP), true);
        set(level, box, x1 - 2, 2, z1 - 1, s(Blocks.LANTERN));
        set(level, box, x1 - 1, 1, z1 - 4, s(Blocks.IRON_BLOCK));                 // the ledger safe
        set(level, box, x1 - 1, 2, z1 - 4, trapdoor(Blocks.IRON_TRAPDOOR, LEFT, true, Half.BOTTOM));
        // This chest holds the den's loot table.
        chest(level, box, x1 - 1, 1, z1 - 1, LEFT, LOOT);
        // the ledgers
        set(level, box, x0 + 1, 1, z1 - 1, s(Blocks.BARREL)
                .setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, box, x0 + 1, 2, z1 - 1, s(Blocks.BARREL)
                .setValue(BlockStateProperties.FACING, Direction.UP));
        // Reggie's papers and maps strewn over the floor
        if (roster(seed).contains(NpcKind.REGGIE))
            for (int[] p : new int[][]{{GX0 + 11, GZ0 + 11}, {GX1 - 2, GZ0 + 12}, {GX0 + 10, GZ0 + 13},
                    {GX0 + 11, GZ0 + 14}, {GX0 + 8, GZ0 + 9}, {GX0 + 4, GZ0 + 3},
                    {GX0 + 10, GZ0 + 6}, {GX0 + 12, GZ0 + 7}, {GX0 + 3, GZ0 + 8}}) {
                // The y is always 1, so every item lies on the floor.
                frame(level, box, p[0], p[1] >= 17 && p[0] >= 12 ? 1 : 1, p[1], Direction.UP,
                        new ItemStack(hash(p[0], 3, p[1]) % 3 == 0 ? Items.MAP : Items.PAPER), true);
            }
    }

    /**
     * The garage's graffiti and wards: two painted tags on the front wall, paint
     * splashes on the east wall, talismans on the west wall, two wall banners and
     * a couple of talismans on the back wall.
     */
    private void graffiti(WorldGenLevel level, BoundingBox box) {
        // The front wall sits at z 6 (GZ0), so tags are set into the wall blocks themselves.
        int depth = 6;                                  // the garage's front wall
        BlockState[] paint = {
                Blocks.CONCRETE.magenta().defaultBlockState(),
                Blocks.CONCRETE.lime().defaultBlockState(),
                Blocks.CONCRETE.cyan().defaultBlockState(),
                Blocks.CONCRETE.yellow().defaultBlockState(),
        };
        // ---- two tags on either side of the shutter ----
        int[][] tag = {   // {x, y} on the front wall
                {2, 2}, {2, 3}, {3, 4}, {4, 3}, {4, 2}, {3, 2},
                {GX1 - 2, 2}, {GX1 - 2, 3}, {GX1 - 2, 4}, {GX1 - 1, 4}, {GX1 - 1, 2} };
        for (int i = 0; i < tag.length; i++) {
            // The added term is always 0, so x is the tag's own x.
            int x = tag[i][0] + (tag[i][0] < 10 ? 0 : 0);
            set(level, box, x, tag[i][1], depth, paint[(i / 6 + (int) (seed & 1L)) % paint.length]);
        }
        // ---- the side walls: sparse sprawl + talisman sprigs ----
        for (int z = GZ0 + 2; z < GZ1 - 1; z++) {
            // About a third of the z positions get a splash on the east wall.
            if (hash(z, 70, 1) % 3 == 0) {
                int y = 2 + (hash(z, 71, 1) % 2);
                set(level, box, GX1, y, z, paint[hash(z, 72, 1) % paint.length]);
            }
            // About a quarter get a talisman on the inside of the west wall.
            if (hash(z, 73, 1) % 4 == 0)
                talisman(level, box, GX0 + 1, 3 + (hash(z, 74, 1) % 2), z, RIGHT);
        }
        // ---- two wall banners ----
        banner(level, box, 9, 4, GZ1 - 1,
                Blocks.WALL_BANNER.black().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK),
                BannerPatterns.SKULL, DyeColor.WHITE, BannerPatterns.BORDER, DyeColor.RED);
        // The second banner hangs on the west wall, facing into the garage.
        banner(level, box, GX0 + 1, 4, GZ1 - 6,
                Blocks.WALL_BANNER.purple().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT),
                BannerPatterns.SKULL, DyeColor.BLACK, BannerPatterns.TRIANGLES_BOTTOM, DyeColor.BLACK);
        // ---- talismans on the back wall ----
        talisman(level, box, 9, 2, GZ1 - 1, BACK);
        talisman(level, box, 7, 3, GZ1 - 1, BACK);
    }

    /** People: the curse users at fixed spots around the garage, Reggie in the
     *  office, Haruta by the weapon wall. */
    private void people(WorldGenLevel level, BoundingBox box) {
        // The roster is rebuilt from the same seed, so people match the papers placed in office().
        List<NpcKind> who = roster(seed);
        // Using a separate stream for rotations leaves the roster draws unchanged.
        RandomSource rot = RandomSource.create(seed ^ 0x6a1L);
        // Four spots cover up to four curse users, so none repeat; the last spot is outside, north
        // of the front wall.
        int[][] spots = {{GX0 + 6, 1, GZ0 + 3}, {GX0 + 3, 1, GZ0 + 7},
                {GX1 - 3, 1, GZ0 + 3}, {GX0 + 5, 1, GZ0 - 3}};
        int i = 0;
        for (NpcKind k : who) {
            if (k == NpcKind.REGGIE) npcAt(level, box, GX1 - 3, 1, GZ1 - 3, k, rot, null, null);
            else if (k == NpcKind.HARUTA) npcAt(level, box, GX1 - 2, 1, GZ0 + 8, k, rot, null, null);
            else { int[] p = spots[i++ % spots.length]; npcAt(level, box, p[0], p[1], p[2], k, rot, null, null); }
        }
    }
}
