package com.melberel.jjk.colony;

import com.melberel.jjk.world.JPiece;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The elevated highway decks over the city's grid lines: a 15-wide deck with piers, parapets, sound walls,
 * street lamps and a median, plus ramps down to ground level in ramp cells.
 */
public final class ColonyHighways {
    private ColonyHighways() {}

    /** Ground level and grid cell size. */
    static final int BASE = 64;
    static final int CELL = 80;
    /** Deck heights above {@link #BASE}: X-running lines at LOW, Z-running lines at HIGH. */
    public static final int LOW = 18;
    public static final int HIGH = 28;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState ASPHALT = Blocks.CONCRETE.gray().defaultBlockState();
    private static final BlockState LINE = Blocks.CONCRETE.white().defaultBlockState();
    private static final BlockState BODY = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState RIB = Blocks.POLISHED_ANDESITE.defaultBlockState();
    private static final BlockState PIER = Blocks.CONCRETE.lightGray().defaultBlockState();
    private static final BlockState PARAPET = Blocks.CONCRETE.lightGray().defaultBlockState();
    /** Sound wall panels along the parapet. */
    private static final BlockState SOUND_WALL = Blocks.STAINED_GLASS_PANE.lightGray().defaultBlockState();
    private static final BlockState MEDIAN = Blocks.SMOOTH_STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
    /** Street lamp: a wall pole carrying an overarm slab with a hanging lantern under it. */
    private static final BlockState POLE = Blocks.ANDESITE_WALL.defaultBlockState();
    private static final BlockState ARM = Blocks.SMOOTH_STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
    private static final BlockState LAMP = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
    private static final BlockState RAMP = Blocks.POLISHED_ANDESITE.defaultBlockState();
    private static final BlockState RAMP_HALF = Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);

    /** Whether grid line {@code index} carries an X-running deck. Delegates to {@link ColonyCity#xLine(int)}, so
     *  highways and plots share one definition. */
    public static boolean xLine(int index) {
        return ColonyCity.xLine(index);
    }

    public static boolean zLine(int index) {
        return ColonyCity.zLine(index);
    }

    /** Whether the cell holds a ramp down from the deck. */
    public static boolean rampX(long seed, int cellX, int cellZ) {
        return ColonyAreas.plotKind(seed, cellX, cellZ) == 12;
    }

    /** Same test as {@link #rampX}. */
    public static boolean rampCell(long seed, int cellX, int cellZ) {
        return rampX(seed, cellX, cellZ);
    }

    static void build(WorldGenLevel level, long seed, BoundingBox bb) {
        // Deck slabs: every grid line whose deck may cross this chunk (with a small pad).
        for (int k = Math.floorDiv(bb.minZ() - CELL / 10, CELL); k <= Math.floorDiv(bb.maxZ() + CELL / 10, CELL) + 1; k++) {
            if (!xLine(k)) continue;
            deck(level, seed, bb, true, k, BASE + LOW);
        }
        for (int k = Math.floorDiv(bb.minX() - CELL / 10, CELL); k <= Math.floorDiv(bb.maxX() + CELL / 10, CELL) + 1; k++) {
            if (!zLine(k)) continue;
            deck(level, seed, bb, false, k, BASE + HIGH);
        }
        // Ramp cells get a sloping connection from ground level up to the X-running deck.
        int cx = Math.floorDiv(bb.minX(), CELL), cz = Math.floorDiv(bb.minZ(), CELL);
        // Only the cell holding the chunk's minimum corner is checked. The ramp spans 60 x 12
        // blocks of that cell, and each chunk draws just the part inside its box.
        if (rampX(seed, cx, cz)) ramp(level, bb, cx * CELL, cz * CELL, BASE + LOW);
    }

    /**
     * One highway deck: a ±7 wide slab with parapets along line {@code k} (at Z = k * CELL when {@code alongX},
     * else at X = k * CELL), with its top at y {@code d}.
     */
    private static void deck(WorldGenLevel level, long seed, BoundingBox bb, boolean alongX, int k, int d) {
        int b = k * CELL;
        // Visible strip = [b-7, b+7] cross-span; skip when the chunk misses it entirely.
        int c0 = alongX ? bb.minZ() : bb.minX();
        int c1 = alongX ? bb.maxZ() : bb.maxX();
        // The deck spans 15 blocks across (b-7..b+7); a chunk touching none of them draws nothing.
        if (b + 7 < c0 || b - 7 > c1) return;
        int a0 = alongX ? bb.minX() : bb.minZ();
        int a1 = alongX ? bb.maxX() : bb.maxZ();
        // Doubling k and adding the axis bit keeps X line 3 (6) distinct from Z line 3 (7).
        final int lineId = k * 2 + (alongX ? 0 : 1); // distinct per line and axis, for the sound-wall hash
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int a = a0; a <= a1; a++) {
            int s = Math.floorMod(a, 16);
            // Within 12 blocks of a crossing line: no lamps, and no piers on Z-running decks.
            int crossK = Math.floorDiv(a + (CELL / 2), CELL);
            boolean nearCross = (alongX ? zLine(crossK) : xLine(crossK)) && Math.abs(a - crossK * CELL) <= 12;
            int cellA = Math.floorDiv(a, CELL), localA = Math.floorMod(a, CELL);
            // The opening, localA 64..71 along X, matches the ramp connector's span in ramp(), so
            // the parapet gap and the connector must change together.
            boolean opening = alongX && rampX(seed, cellA, k) && localA >= 64 && localA <= 71;
            boolean lampHere = Math.floorMod(a, 32) == 12 && !nearCross && !opening;
            // Decided per 48-block run, so sound walls come in continuous stretches over about a
            // third of each line; the second hash then drops single panels.
            boolean sound = hash(seed, lineId, Math.floorDiv(a, 48), 80) % 3 == 0;
            // Two-block pier every 16 blocks.
            boolean pierHere = (s == 7 || s == 8) && (!nearCross || alongX);
            for (int f = -7; f <= 7; f++) {
                int c = b + f;
                if (c < c0 || c > c1) continue; // cross-axis window (chunk local)
                int x = alongX ? a : c, z = alongX ? c : a;
                int af = Math.abs(f);
                if (pierHere) {
                    if (af <= 1) {
                        for (int y = BASE + 1; y <= d - 3; y++) set(level, bb, m, x, y, z, PIER); // pier column from the ground up
                    }
                    if (af <= 6) set(level, bb, m, x, d - 3, z, PIER); // pier cap across the deck width
                }
                set(level, bb, m, x, d, z, surface(f, a));
                set(level, bb, m, x, d - 1, z, BODY);
                set(level, bb, m, x, d - 2, z, pierHere ? PIER : af == 6 || af == 3 || f == 0 ? RIB : AIR);
                if (af == 7) {
                    // The continue skips the lamp and sound-wall work for that column too.
                    if (f == 7 && opening) continue; // leave the ramp opening free
                    set(level, bb, m, x, d + 1, z, PARAPET);
                    if (lampHere) {
                        for (int y = d + 2; y <= d + 5; y++) set(level, bb, m, x, y, z, POLE);
                    } else if (sound && hash(seed, x, z, 81) % 17 != 0) set(level, bb, m, x, d + 2, z, SOUND_WALL);
                } else if (af == 6 && lampHere) {
                    set(level, bb, m, x, d + 5, z, ARM);
                    set(level, bb, m, x, d + 4, z, LAMP);
                }
                else if (f == 0) set(level, bb, m, x, d + 1, z, MEDIAN);
            }
        }
    }

    private static BlockState surface(int f, int a) {
        int af = Math.abs(f);
        if (af == 7) return PARAPET;
        if (af == 6) return LINE; // edge lines
        // dashed lane dividers
        if (af == 3) return Math.floorMod(a, 8) < 4 ? LINE : ASPHALT;
        if (f == 0) return Blocks.CONCRETE.lightGray().defaultBlockState();
        return ASPHALT;
    }

    /**
     * A ramp inside the cell at ({@code cellX}, {@code cellZ}) from ground level up to the deck top at y {@code d}:
     * it rises along X in half-block steps, with parapets on its sides and a connector reaching the deck's opening.
     */
    private static void ramp(WorldGenLevel level, BoundingBox bb, int cellX, int cellZ, int d) {
        final int rise = d - BASE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The profile is computed in half-block units so the slope can use slabs.
        for (int a = 12; a <= 71; a++) {
            // Over a = 12..62 the height climbs linearly to the full rise in half blocks (0 to 36
            // for rise 18), kept at least 2. From a = 62 onward it stays at deck height. Example:
            // a = 37 gives round(36 * 25 / 50) = 18 halves, so top = BASE + 9.
            int halves = a >= 62 ? 2 * rise : Math.max(2, (int) Math.round(2.0 * rise * (a - 12) / 50.0));
            int top = BASE + halves / 2; // occupied cells: through `top`
            // An odd half count puts a bottom slab on top of the full block, making a half step.
            boolean half = halves % 2 == 1;
            for (int c = 8; c <= 19; c++) {
                boolean conn = c <= 12 && a >= 64; // connector under the deck opening
                // Columns 13..19 carry the ramp, and c = 12 is its inner wall. Columns 8..11 are
                // only built as the connector under the deck's edge at z = cellZ + 11..
                if (c > 12 || conn || c == 12) {
                    int x = cellX + a, z = cellZ + c;
                    // The column test uses BASE only; set() checks each y again.
                    if (!bb.isInside(x, BASE, z)) continue;
                    boolean wall = c == 19 || (c == 12 && a < 64) || (conn && (a == 64 || a == 71)); // side parapets and the connector's ends
                    for (int y = BASE + 2; y <= d + 4; y++) {
                        // clear the space above the ramp
                        if (!conn || y > top - 3) set(level, bb, m, x, y, z, AIR);
                    }
                    // Nothing is placed while top is at BASE + 1 or lower, so the first few blocks
                    // sit flush with the ground.
                    if (top > BASE + 1) {
                        set(level, bb, m, x, top, z, wall ? PARAPET : RAMP);
                        if (top - 1 > BASE + 1) set(level, bb, m, x, top - 1, z, BODY);
                    }
                    if (wall) {
                        set(level, bb, m, x, top + 1, z, PARAPET);
                    } else if (half) {
                        set(level, bb, m, x, top + 1, z, RAMP_HALF);
                    }
                    boolean pier = (!conn && c == 16 && a % 8 == 4)
                            || (conn && c == 10 && a == 67); // one column under the connector
                    if (pier) {
                        for (int y = BASE + 2; y <= top - 2; y++) set(level, bb, m, x, y, z, PIER);
                    }
                }
            }
        }
    }

    /** Sets a block inside {@code bb}, skipping air over air, and joins walls and panes to their neighbours. */
    private static void set(WorldGenLevel level, BoundingBox bb, BlockPos.MutableBlockPos m, int x, int y, int z, BlockState s) {
        if (!bb.isInside(x, y, z)) return;
        m.set(x, y, z);
        // Skipping air over air avoids needless block updates in empty space.
        if (s.isAir() && level.getBlockState(m).isAir()) return;
        level.setBlock(m, s, 2);
        // Walls and panes are joined after placement so they connect to their neighbours.
        if (s.getBlock() instanceof CrossCollisionBlock || s.getBlock() instanceof WallBlock) JPiece.join(level, m.immutable());
    }

    static int hash(long seed, int x, int z, int salt) {
        return ColonyCity.hash(seed, x, z, salt);
    }
}
