package com.melberel.jjk.world;

import com.melberel.jjk.entity.npc.NpcKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Shared plumbing for the clan estate compounds: picking which roster members to
 * present, raising a multi-eave irimoya roof, building the tsuiji wall, and the
 * garden pieces — pine / round tree / bamboo thickets, a koi pond, a raked sand
 * garden, low byobu screens, sign tablets and lanterns.
 */
public abstract class ClanEstatePiece extends SitePiece {

    protected ClanEstatePiece(StructurePieceType type, int x, int y, int z, Direction facing, SiteKind kind, long seed) {
        super(type, x, y, z, facing, kind, seed);
    }

    protected ClanEstatePiece(StructurePieceType type, CompoundTag tag) {
        super(type, tag);
    }

    /** Filters the roster down to the kinds this place should present. */
    protected static List<NpcKind> present(WorldGenLevel level, BlockPos at, List<NpcKind> roster) {
        // Named kinds already present within 256 blocks are left out so the same named character
        // isn't presented twice near one another.
        Set<NpcKind> near = DojoRoster.namedNear(level, at, 256);
        List<NpcKind> out = new ArrayList<>();
        // Generic kinds are always added; a named kind only if none is already nearby.
        for (NpcKind k : roster) if (k.isGeneric() || !near.contains(k)) out.add(k);
        return out;
    }

    /** A multi-eave irimoya: a hip of {@code hipRings} eave rings over a gabled
     *  central section, with a ridge and slab-capped ends. Returns the ridge height. */
    protected int irimoya(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1, int y,
                          int hipRings, Block stairs, Block slab, BlockState ridge, BlockState gable, BlockState frame,
                          boolean kick) {
        // Outer hip rings.
        if (hipRings > 0) hipRoof(level, bb, x0, z0, x1, z1, y, stairs, slab, ridge, kick, hipRings);
        // The gabled core sits inset by one block per hip ring and raised by one block per ring,
        // so hipRings must leave the core at least a few blocks wide on each axis.
        int gx0 = x0 + hipRings, gx1 = x1 - hipRings, gz0 = z0 + hipRings, gz1 = z1 - hipRings;
        int gy = y + hipRings; // eave line of the gabled core

        // Short ridges along the gable ends where the hip meets the core.
        if (hipRings > 0) for (int z = gz0 + 1; z < gz1; z++) for (int x : new int[]{gx0, gx1}) {
            set(level, bb, x, gy - 1, z, ridge); set(level, bb, x, gy, z, bottom(slab));
        }

        // Gabled core: stair slopes from both long sides stepping inward, gable
        // infill between them.
        int j = 0;
        // Each pass lays one pair of opposing stair courses one block higher and one block further
        // in; the loop ends when the two slopes meet or cross, leaving j as the number of courses.
        while (gz0 + j < gz1 - j) {
            for (int x = gx0; x <= gx1; x++) {
                set(level, bb, x, gy + j, gz0 + j, step(stairs, FWD));
                set(level, bb, x, gy + j, gz1 - j, step(stairs, BACK));
            }
            // The columns just inside the gable ends are filled under each course; the bottom
            // course takes the frame state and higher ones the gable infill.
            for (int z = gz0 + j + 1; z < gz1 - j; z++) for (int x : new int[]{gx0 + 1, gx1 - 1}) {
                set(level, bb, x, gy + j, z, j == 0 ? frame : gable); // gable tympana
            } j++;
        }
        // Ridge line: ridge blocks capped with slabs, slab ends overhanging the gables.
        int ry = gy + j;
        // The ridge runs one block past each gable so the end slabs overhang.
        for (int x = gx0 - 1; x <= gx1 + 1; x++) {
            // After the loop gz1 - j is at most gz0 + j, so this spans the one or two rows where
            // the slopes met; for example gz0 = 2 and gz1 = 7 gives j = 3 and rows 4 to 5.
            for (int z = gz1 - j; z <= gz0 + j; z++) {
                // On an even gap the slopes meet in a single row with nothing under the ridge, so
                // a ridge block fills the cell below; on an odd gap the last stair courses already
                // sit beside it.
                if (gz0 + j == gz1 - j) set(level, bb, x, ry - 1, z, ridge);
                set(level, bb, x, ry, z, (x == gx0 - 1 || x == gx1 + 1) ? bottom(slab) : ridge);
                set(level, bb, x, ry + 1, z, (x == gx0 - 1 || x == gx1 + 1) ? AIR : bottom(slab));
            }
        }
        // A wall finial on each gable's centre.
        int rz = (gz0 + gz1) / 2;
        set(level, bb, gx0, ry + 1, rz, s(Blocks.DEEPSLATE_TILE_WALL));
        set(level, bb, gx1, ry + 1, rz, s(Blocks.DEEPSLATE_TILE_WALL));
        // The returned height is the slab-capped ridge row, with slabs one block above it.
        return ry;
    }

    /** A tsuiji wall: a two-block footing, infill with posts every {@code every}
     *  blocks, a log beam, and a deepslate-tile cap — on all four sides. On the front
     *  row ({@code z0}) only the corners stand when {@code noFront} is set; otherwise
     *  {@code gapX0..gapX1} is left open as the gate gap. */
    protected void tsuijibei(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1,
                             int gapX0, int gapX1, boolean noFront, BlockState footing, BlockState infill,
                             BlockState post, Block beam, int every) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean ex = z == z0 || z == z1, ez = x == x0 || x == x1;
            if (!(ex || ez)) continue;
            // On the front row only the non-corner cells are skipped, so the corners always stand
            // even when the whole front is open or the gap reaches them.
            if (z == z0 && !ez && (noFront || (x >= gapX0 && x <= gapX1))) continue; // gate gap
            // Along the front and back rows the post spacing follows x, along the sides it follows
            // z, so posts line up with the world grid rather than with x0 or z0.
            int i = ex ? x : z;
            // Posts fall at corners and wherever the run's coordinate is a multiple of every; a
            // non-positive every throws or misbehaves, so callers must pass at least 1.
            boolean isPost = (ex && ez) || (i % every == 0);
            set(level, bb, x, 0, z, footing);
            set(level, bb, x, 1, z, footing);
            for (int y = 2; y <= 4; y++) set(level, bb, x, y, z, isPost ? post : infill);
            set(level, bb, x, 5, z, isPost ? post : log(beam, ex ? Direction.Axis.X : Direction.Axis.Z));
            // Tile cap with a slab coping.
            set(level, bb, x, 6, z, Blocks.DEEPSLATE_TILES);
            set(level, bb, x, 7, z, bottom(Blocks.DEEPSLATE_TILE_SLAB));
            // Eave stairs on both sides of the straight runs; corners get a taller cap.
            if (ex && !ez) {
                set(level, bb, x, 6, z - 1, step(Blocks.DEEPSLATE_TILE_STAIRS, FWD));
                set(level, bb, x, 6, z + 1, step(Blocks.DEEPSLATE_TILE_STAIRS, BACK));
            } else if (ez && !ex) { // side run
                set(level, bb, x - 1, 6, z, step(Blocks.DEEPSLATE_TILE_STAIRS, RIGHT));
                set(level, bb, x + 1, 6, z, step(Blocks.DEEPSLATE_TILE_STAIRS, LEFT));
            } else { // corner
                set(level, bb, x, 7, z, Blocks.DEEPSLATE_TILES);
                set(level, bb, x, 8, z, bottom(Blocks.DEEPSLATE_TILE_SLAB));
            }
        }
    }

    // ===== Living garden =====

    /** A pine: short trunk with a raked branch and persistent leaf pads. */
    protected void pine(WorldGenLevel level, BoundingBox bb, int x, int z) {
        set(level, bb, x, 1, z, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        set(level, bb, x, 2, z, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        set(level, bb, x + 1, 3, z, log(Blocks.SPRUCE_LOG, Direction.Axis.X)); // raked branch
        set(level, bb, x + 1, 4, z, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        BlockState leaves = Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        int[][] pads = {{x - 1, 3, z, 1}, {x + 1, 5, z, 1}, {x + 2, 4, z + 1, 0}};
        for (int[] p : pads) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // A pad flagged 0 keeps only its plus-shaped centre and arms.
            if (p[3] == 0 && Math.abs(dx) + Math.abs(dz) > 1) continue;
            // Diagonal cells of a pad are dropped on about half the positions, chosen by a
            // position hash so the same spot always gives the same shape.
            if (Math.abs(dx) + Math.abs(dz) == 2 && (hash(p[0] + dx, p[1], p[2] + dz) % 2 == 0)) continue;
            // Leaves only fill air so the trunk and branch logs are never overwritten.
            if (get(level, bb, p[0] + dx, p[1], p[2] + dz).isAir()) set(level, bb, p[0] + dx, p[1], p[2] + dz, leaves);
        }
        set(level, bb, x + 1, 6, z, leaves);
    }

    /** A round tree with a side branch and a two-leaf canopy. Trunk at {@code (x,z)}
     *  up to {@code height}. */
    protected void roundTree(WorldGenLevel level, BoundingBox bb, int x, int z,
                             Block trunk, Block leafA, Block leafB, int height, double radius) {
        for (int y = 1; y <= height; y++) set(level, bb, x, y, z, log(trunk, Direction.Axis.Y));
        set(level, bb, x + 1, height, z - 1, log(trunk, Direction.Axis.X)); // side branch
        BlockState leafStateA = leafA.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        BlockState leafStateB = leafB.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        int r = (int) Math.ceil(radius);
        // The loop range is shifted one block toward +x and -z to cover the canopy's offset
        // centre.
        for (int dx = -r; dx <= r + 1; dx++) for (int dz = -r - 1; dz <= r; dz++)
            for (int y = height; y <= height + 2; y++) {
                // Canopy centred half a block toward the branch, flattened vertically.
                double d = Math.sqrt((dx - 0.5) * (dx - 0.5) + (dz + 0.5) * (dz + 0.5) + (y - height - 1) * (y - height - 1) * 2.2);
                // Roughly one cell in five inside the radius is left empty, chosen by position
                // hash.
                if (d > radius || hash(x + dx, y, z + dz) % 5 == 0) continue; // ragged dapple
                if (get(level, bb, x + dx, y, z + dz).isAir()) set(level, bb, x + dx, y, z + dz, hash(dx, y, dz) % 4 == 0 ? leafStateB : leafStateA);
            }
    }

    /** A bamboo thicket: scattered stalks over a podzol floor. */
    protected void bamboo(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // About a third of the cells grow a stalk, chosen by position hash so reruns give the
            // same thicket.
            if (hash(x, 4, z) % 3 != 0) continue;
            set(level, bb, x, 0, z, s(Blocks.PODZOL));
            // Stalks are 5 to 9 blocks tall, assuming hash returns a non-negative value.
            int h = 5 + hash(x, 5, z) % 5;
            for (int y = 1; y <= h; y++) set(level, bb, x, y, z,
                s(Blocks.BAMBOO)
                    .setValue(BlockStateProperties.BAMBOO_LEAVES, y >= h - 1 ? BambooLeaves.LARGE
                        : (y == h - 2 ? BambooLeaves.SMALL : BambooLeaves.NONE))
                    .setValue(BlockStateProperties.STAGE, 1)
                    .setValue(BlockStateProperties.AGE_1, y < h - 3 ? 1 : 0));
        }
    }

    /**
     * An elliptical pond centred at {@code (cx,cz)} with radii {@code rx,rz}, clipped to
     * {@code x0..x1, z0..z1}: water over a clay bed with the occasional lily pad, and a
     * ring of mossy cobble / andesite / stone around the bank.
     */
    protected void pond(WorldGenLevel level, BoundingBox bb, double cx, double cz, double rx, double rz, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // d is the squared normalised distance: below 1 is inside the ellipse, 1 to 1.4 is the
            // bank ring.
            double d = Math.pow((x - cx) / rx, 2) + Math.pow((z - cz) / rz, 2);
            if (d < 1.0) {
                // two blocks deep in the middle, one near the edge
                set(level, bb, x, -1, z, d < 0.45 ? s(Blocks.WATER) : s(Blocks.CLAY));
                set(level, bb, x, -2, z, s(Blocks.CLAY));
                set(level, bb, x, 0, z, s(Blocks.WATER));
                set(level, bb, x, 1, z, hash(x, 1, z) % 9 == 0 ? s(Blocks.LILY_PAD) : AIR);
            } else if (d < 1.4) {
                // Bank shares out as 40% mossy cobble, 30% andesite and 30% stone, and the lowest
                // 12 also get a loose stone or moss carpet on top.
                int h = hash(x, 3, z) % 100;
                set(level, bb, x, 0, z, h < 40 ? s(Blocks.MOSSY_COBBLESTONE) : (h < 70 ? s(Blocks.ANDESITE) : s(Blocks.STONE)));
                if (h < 12) set(level, bb, x, 1, z, h < 6 ? s(Blocks.ANDESITE) : s(Blocks.MOSS_CARPET));
            }
        }
    }

    /** A few koi swimming the pond — tropical fish, persistent so they don't despawn;
     *  only placed in source water. */
    protected void koi(WorldGenLevel level, BoundingBox bb, int[][] at) {
        // Seeding from the piece seed with a fixed mix keeps the fish headings the same for a
        // given piece.
        RandomSource random = RandomSource.create(seed ^ 0xC01L);
        for (int[] a : at) {
            BlockPos p = worldPos(a[0], 0, a[1]);
            // Positions outside the box being written or without source water are skipped, so a
            // fish is never placed on land or a bank.
            if (!bb.isInside(p) || !level.getFluidState(p).isSource()) continue; // only in open water
            final TropicalFish fish =
                EntityTypes.TROPICAL_FISH.create(level.getLevel(),
                    EntitySpawnReason.STRUCTURE);
            if (fish == null) continue;
            fish.snapTo(p.getX() + 0.5, p.getY() + 0.2, p.getZ() + 0.5, random.nextFloat() * 360F, 0F);
            // Marked persistent so the fish are not despawned like ordinary tropical fish.
            fish.setPersistenceRequired();
            level.addFreshEntity(fish);
        }
    }

    /** A raked sand court: white sand with grey rake stripes and rings round the
     *  stones, a border of {@code edging}. {@code rocks} = {x,z,r}, local coords. */
    protected void karesansui(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1,
                              int[][] rocks, BlockState edging) {
        BlockState white = Blocks.CONCRETE_POWDER.white().defaultBlockState();
        BlockState grey = Blocks.CONCRETE_POWDER.lightGray().defaultBlockState();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
            // Every third row from z0 is grey, giving stripes that run along x.
            BlockState st = edge ? edging : ((z - z0) % 3 == 0 ? grey : white); // raked stripes
            // Two grey rake rings round each stone, plain sand in between.
            for (int[] rk : rocks) {
                double d = Math.sqrt((x - rk[0]) * (x - rk[0]) + (z - rk[1]) * (z - rk[1]));
                // Near a stone the stripes give way to grey rings at radius r+1 and r+3; a later
                // stone in the list overrides an earlier one where their zones overlap.
                if (!edge && d < rk[2] + 3.5) st = (Math.abs(d - (rk[2] + 1)) < 0.5 || Math.abs(d - (rk[2] + 3)) < 0.5) ? grey : white;
            }
            set(level, bb, x, 0, z, st);
            set(level, bb, x, -1, z, Blocks.STONE);
            set(level, bb, x, 1, z, AIR);
        }
        // Stones are set after the sand pass so they replace the sand under them.
        for (int[] rk : rocks) {
            set(level, bb, rk[0], 0, rk[1], Blocks.MOSSY_COBBLESTONE);
            set(level, bb, rk[0], 1, rk[1], rk[2] > 1 ? s(Blocks.ANDESITE) : s(Blocks.MOSSY_COBBLESTONE));
            if (rk[2] > 1) { // bigger stones get a stair accent, a slab cap and a moss cushion
                set(level, bb, rk[0] + 1, 1, rk[1], step(Blocks.ANDESITE_STAIRS, LEFT));
                set(level, bb, rk[0], 2, rk[1], bottom(Blocks.MOSSY_COBBLESTONE_SLAB));
                set(level, bb, rk[0], 1, rk[1] + 1, Blocks.MOSS_CARPET);
            }
        }
    }

    // ===== Furnishings =====

    /** A low screen (byōbu): alternating two-tone panels on feet.
     *  Runs east-west at row {@code z}; {@code y} is the foot level. */
    protected void byobu(WorldGenLevel level, BoundingBox bb, int x0, int x1, int y, int z,
                         BlockState evenState, BlockState oddState, BlockState foot) {
        for (int x = x0; x <= x1; x++) {
            // Odd panels step one block along +z, so the screen spans rows z and z+1.
            int zz = z + ((x - x0) % 2 == 0 ? 0 : 1); // zigzag so it reads as folding panels
            set(level, bb, x, y, zz, foot);
            set(level, bb, x, y + 1, zz, (x - x0) % 2 == 0 ? evenState : oddState);
        }
    }

    /** Same screen run north-south at column {@code x}. */
    protected void byobuZ(WorldGenLevel level, BoundingBox bb, int x, int z0, int z1, int y,
                          BlockState evenState, BlockState oddState, BlockState foot) {
        for (int z = z0; z <= z1; z++) {
            int xx = x + ((z - z0) % 2 == 0 ? 0 : 1);
            set(level, bb, xx, y, z, foot);
            set(level, bb, xx, y + 1, z, (z - z0) % 2 == 0 ? evenState : oddState);
        }
    }

    /** A free-standing sign tablet with up to four waxed yellow lines of text. */
    protected void tablet(WorldGenLevel level, BoundingBox bb, int x, int y, int z,
                          Block sign, int rot, String... lines) {
        BlockPos p = worldPos(x, y, z);
        // The sign is only placed if its cell lies inside the box being generated, since its block
        // entity is written directly.
        if (!bb.isInside(p)) return;
        set(level, bb, x, y, z, sign.defaultBlockState().setValue(BlockStateProperties.ROTATION_16, rot));
        // If the sign block did not take, or has no sign block entity, no text is written.
        if (!(level.getBlockEntity(p) instanceof SignBlockEntity be)) return;
        List<Component> msg = new ArrayList<>();
        // Always four lines; missing lines are blank and lines past the fourth are ignored.
        for (int i = 0; i < 4; i++) msg.add(SitePiece.signLine(i < lines.length ? lines[i] : ""));
        SignText text = new SignText(
            msg, msg, DyeColor.YELLOW, false);
        // Text that fails to set is dropped silently, leaving a blank sign.
        try {
            be.setText(text, SignTextSlot.FRONT);
            be.setWaxed(true);
        } catch (NullPointerException ignored) {
        }
    }

    /** A lantern on a low stand. */
    protected void andon(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Block foot) {
        set(level, bb, x, y, z, s(foot));
        set(level, bb, x, y + 1, z, s(Blocks.LANTERN));
    }
}
