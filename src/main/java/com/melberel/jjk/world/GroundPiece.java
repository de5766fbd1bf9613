/*
 * Levels a structure site. Columns inside the footprint are cut or filled to one surface at the
 * base height, with open air above. Columns in the apron around the footprint are eased from that
 * height back toward the natural terrain. postProcess visits only the columns of the box it is
 * given and measures each one's distance from the footprint. It finds the natural ground and
 * passes the column to footprintColumn or apronColumn, which rely on fillDown for the soil and
 * stone under a raised surface. The footprint, base, apron and clearance are saved to NBT, and
 * block variants come from a coordinate hash; the random passed in is never used.
 */
package com.melberel.jjk.world;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * The site's prepared ground: a flat pad at the footprint, feathered into the surrounding terrain.
 */
public class GroundPiece extends StructurePiece implements PieceBeardifierModifier {
    /**
     * Inclusive footprint corners in world coordinates: fx1 and fz1 are the last column and row,
     * not one past them.
     */
    private final int fx0;
    private final int fz0;
    private final int fx1;
    private final int fz1;
    /**
     * base is the finished ground height, apron the width of the eased border, and clear the
     * height kept open above the footprint.
     */
    private final int base;
    private final int apron;
    private final int clear;

    /**
     * The piece's box is the footprint widened by apron on each horizontal side, running from base
     * to base + clear. For example, a site spanning 10 by 8 with apron 4 gives an 18 by 16 box.
     */
    public GroundPiece(Ground.Site site, int apron, int clear) {
        super(WorldSetup.GROUND_PIECE.get(), 0, new BoundingBox(
                site.x0() - apron, site.base(), site.z0() - apron,
                site.x0() + site.spanX() - 1 + apron, site.base() + clear, site.z0() + site.spanZ() - 1 + apron));
        this.fx0 = site.x0();
        this.fz0 = site.z0();
        this.fx1 = site.x0() + site.spanX() - 1;
        this.fz1 = site.z0() + site.spanZ() - 1;
        this.base = site.base();
        this.apron = apron;
        this.clear = clear;
    }

    /**
     * Reads the keys written by addAdditionalSaveData. Each missing key takes the default shown,
     * so with no corners the footprint is a single column at the origin.
     */
    public GroundPiece(CompoundTag tag) {
        super(WorldSetup.GROUND_PIECE.get(), tag);
        this.fx0 = tag.getIntOr("FX0", 0);
        this.fz0 = tag.getIntOr("FZ0", 0);
        this.fx1 = tag.getIntOr("FX1", 0);
        this.fz1 = tag.getIntOr("FZ1", 0);
        this.base = tag.getIntOr("Base", 64);
        this.apron = tag.getIntOr("Apron", 4);
        this.clear = tag.getIntOr("Clear", 16);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("FX0", fx0);
        tag.putInt("FZ0", fz0);
        tag.putInt("FX1", fx1);
        tag.putInt("FZ1", fz1);
        tag.putInt("Base", base);
        tag.putInt("Apron", apron);
        tag.putInt("Clear", clear);
    }

    public int base() {
        return base;
    }

    public int apron() {
        return apron;
    }

    /**
     * One block thick at base, covering the footprint only and not the apron.
     */
    public BoundingBox footprint() {
        return new BoundingBox(fx0, base, fz0, fx1, base, fz1);
    }

    @Override
    public BoundingBox getBeardifierBox() {
        return new BoundingBox(fx0 - 1, base, fz0 - 1, fx1 + 1, base + clear, fz1 + 1);
    }

    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        return TerrainAdjustment.BEARD_BOX;
    }

    @Override
    public int getGroundLevelDelta() {
        return 1;
    }

    /**
     * Masking off the sign bit keeps the result non-negative, so callers can take a modulus
     * safely. The same column always gets the same variant.
     */
    private static int hash(int x, int z) {
        long v = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        v ^= v >>> 31;
        v *= 0xFF51AFD7ED558CCDL;
        v ^= v >>> 29;
        return (int) (v & 0x7FFFFFFFL);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                            BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
        int minY = level.getMinY();
        // The scan starts at most 24 blocks above the cleared space. Terrain higher than that is
        // never seen or carved.
        int scanTop = Math.min(level.getMaxY() - 1, base + clear + 24);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // The loop bounds are the overlap of bb with the footprint plus apron, so a call touches
        // only the part of the site inside the box it was given.
        for (int x = Math.max(bb.minX(), fx0 - apron); x <= Math.min(bb.maxX(), fx1 + apron); x++) {
            for (int z = Math.max(bb.minZ(), fz0 - apron); z <= Math.min(bb.maxZ(), fz1 + apron); z++) {
                // dx and dz measure how far outside the footprint the column lies on each axis,
                // and are zero inside it. That makes k the straight-line distance to the footprint
                // rectangle, and k is 0 only on footprint columns.
                int dx = x < fx0 ? fx0 - x : x > fx1 ? x - fx1 : 0;
                int dz = z < fz0 ? fz0 - z : z > fz1 ? z - fz1 : 0;
                double k = Math.sqrt(dx * dx + dz * dz);
                // This rounds off the apron's corners. With apron 4, a column 3 out on both axes
                // has k of about 4.24 and is kept. A column 4 out on both axes has k of about 5.66
                // and is skipped.
                if (k > apron + 0.5) {
                    continue;
                }

                // top ends as the highest non-air block in the column, or as minY if the column is
                // all air.
                int top = scanTop;
                while (top > minY && level.getBlockState(p.set(x, top, z)).isAir()) {
                    top--;
                }
                int g = Ground.groundBelow(level, x, z, top, minY);
                BlockState natural = level.getBlockState(p.set(x, g, z));
                // The column counts as snowy if it has a snow layer on the ground or a snow block
                // as the ground. apronColumn then puts a layer back on the new grade.
                boolean snowy = level.getBlockState(p.set(x, g + 1, z)).is(Blocks.SNOW)
                        || natural.is(Blocks.SNOW_BLOCK);
                BlockState surface = surfaceFor(natural);

                if (k == 0) {
                    footprintColumn(level, p, x, z, top, g, surface, minY);
                } else {
                    apronColumn(level, p, x, z, top, g, surface, snowy, k, minY);
                }
            }
        }
    }

    private void footprintColumn(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int top, int g,
                                 BlockState surface, int minY) {
        // Clearing starts from the higher of the existing top and the clearance height, so terrain
        // taller than the pad is removed down to base + 1.
        for (int y = Math.max(top, base + clear); y > base; y--) {
            if (!level.getBlockState(p.set(x, y, z)).isAir()) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        level.setBlock(p.set(x, base, z), surface, 2);
        // With top false, no second surface is laid under base. Where the natural ground already
        // reaches base, filling stops at the first block that is at or below g and not loose.
        fillDown(level, p, x, z, base - 1, g, surface, false, minY);
    }

    private void apronColumn(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int top, int g,
                             BlockState surface, boolean snowy, double k, int minY) {
        // Smoothstep easing, jittered so the seam doesn't draw a hard outline around the site
        double f = k / (apron + 1.0);
        // f stays below 1 because only columns with k up to apron + 0.5 reach this method.
        // Example: apron 4 and k 2 give f 0.4 and s 0.352; with base 64 and ground 70, the grade
        // is 64 + 6 × 0.352, which rounds to 66.
        double s = f * f * (3 - 2 * f);
        // On columns whose hash is divisible by 3, jitter moves the grade one block toward the
        // natural ground. It is skipped within 1.5 of the footprint, so the pad's rim stays even.
        int jitter = (hash(x, z) % 3 == 0) ? Integer.signum(g - base) : 0;
        int t = (int) Math.round(base + (g - base) * s) + (k > 1.5 ? jitter : 0);
        // Clamps the grade between base and the natural ground, so neither rounding nor jitter can
        // overshoot either height.
        t = g < base ? Math.max(g, Math.min(base, t)) : Math.min(g, Math.max(base, t));

        // Carve anything in the way between the finished grade and the old surface
        for (int y = top; y > t; y--) {
            BlockState st = level.getBlockState(p.set(x, y, z));
            if (st.isAir()) {
                continue;
            }
            // Above the old ground, only vegetation is cleared. Between the old ground and a lower
            // grade, any block without fluid is cleared, so water and lava stay in place.
            boolean clearable = y > g ? Ground.isVegetation(st) : st.getFluidState().isEmpty();
            if (clearable) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        if (t > g) {
            fillDown(level, p, x, z, t, g, surface, true, minY);
        } else if (t < g) {
            // Cut: resurface loose ground exposed at the new grade
            BlockState at = level.getBlockState(p.set(x, t, z));
            // Only loose material is resurfaced, so a cut into rock keeps its bare face.
            if (at.is(BlockTags.DIRT) || at.is(BlockTags.SAND) || at.is(Blocks.GRAVEL) || at.is(Blocks.SNOW_BLOCK)) {
                level.setBlock(p, surface, 2);
            }
        }
        // A snow layer goes only into an empty spot above a full solid block.
        if (snowy && level.getBlockState(p.set(x, t + 1, z)).isAir()
                && level.getBlockState(p.set(x, t, z)).isSolidRender()) {
            level.setBlock(p.set(x, t + 1, z), Blocks.SNOW.defaultBlockState(), 2);
        }
    }

    private static void fillDown(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int fromY, int g,
                                 BlockState surface, boolean top, int minY) {
        // Filling stops at minY, at the depth cap (48 under the apron, 128 under the footprint),
        // or at the first non-loose block at or below the natural ground g.
        BlockState sub = subsoilFor(surface);
        int depth = 0;
        for (int y = fromY; y > minY && depth < (top ? 48 : 128); y--, depth++) {
            BlockState st = level.getBlockState(p.set(x, y, z));
            if (y <= g && !Ground.isLoose(st)) {
                break;
            }
            // Under the apron, depth 0 gets the surface and depths 1 to 3 get subsoil. Under the
            // footprint, depths 0 to 2 get subsoil, because base already holds the surface.
            // Anything deeper gets filler stone.
            BlockState put = (top && depth == 0) ? surface
                    : depth < (top ? 4 : 3) ? sub : fillerStone(x, y, z);
            level.setBlock(p, put, 2);
        }
    }

    private static BlockState fillerStone(int x, int y, int z) {
        // h runs from 0 to 9: 0 to 6 give stone, 7 and 8 give andesite, and 9 gives cobblestone.
        // Folding y into the hash varies the choice up the column.
        int h = hash(x * 31 + y, z) % 10;
        return (h < 7 ? Blocks.STONE : h < 9 ? Blocks.ANDESITE : Blocks.COBBLESTONE).defaultBlockState();
    }

    /**
     * The surface block to lay over the given natural ground, never plants.
     */
    public static BlockState surfaceFor(BlockState natural) {
        // Dirt-like ground that would look bare is turned into grass. The branch below returns
        // only the block's default state, so the natural block's properties are dropped.
        if (natural.is(Blocks.DIRT) || natural.is(Blocks.ROOTED_DIRT) || natural.is(Blocks.FARMLAND)
                || natural.is(Blocks.DIRT_PATH)) {
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        if (natural.is(BlockTags.DIRT) || natural.is(BlockTags.SAND) || natural.is(Blocks.GRAVEL)
                || natural.is(Blocks.SNOW_BLOCK) || natural.is(BlockTags.TERRACOTTA) || natural.is(Blocks.STONE)
                || natural.is(Blocks.CALCITE) || natural.is(Blocks.PACKED_ICE) || natural.is(Blocks.MUD)) {
            return natural.getBlock().defaultBlockState();
        }
        // Any block not matched above gets a grass surface.
        return Blocks.GRASS_BLOCK.defaultBlockState();
    }

    /**
     * Sands get their sandstone, rock-like surfaces repeat themselves beneath, and mud stays mud.
     * Snow and anything unmatched, grass included, get dirt.
     */
    public static BlockState subsoilFor(BlockState surface) {
        if (surface.is(Blocks.SAND)) {
            return Blocks.SANDSTONE.defaultBlockState();
        }
        if (surface.is(Blocks.RED_SAND)) {
            return Blocks.RED_SANDSTONE.defaultBlockState();
        }
        if (surface.is(BlockTags.TERRACOTTA) || surface.is(Blocks.STONE) || surface.is(Blocks.CALCITE)
                || surface.is(Blocks.GRAVEL) || surface.is(Blocks.PACKED_ICE)) {
            return surface;
        }
        if (surface.is(Blocks.SNOW_BLOCK)) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (surface.is(Blocks.MUD)) {
            return Blocks.MUD.defaultBlockState();
        }
        return Blocks.DIRT.defaultBlockState();
    }
}
