/*
 * Builds a walled maze of rooms and corridors in the world around an origin block and fills it
 * with furnishings and curses. The static build method drives one instance through plan, carve,
 * dress, placeExit and spawn in that order. plan works only on a 25 by 25 cell graph, filling node
 * ids, kinds, floor heights and open-wall flags. carve turns that graph into per-column floor
 * heights and places walls, floors, ceilings and stairs, and the later steps read those arrays, so
 * the order in build must be kept. Nearly every block goes through set, with offsets from the
 * origin, and build publishes the rooms and exit of the latest run in static fields.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

// Builds the innate domain: a grid of cells grouped into rooms and corridors at varying floor
// heights, joined by stairs, with a tall central hall that houses the finger bearer.
final class Labyrinth {
    /**
     * Cells per side of the grid; every array indexed by cell uses this size.
     */
    static final int N = 25;
    /**
     * Blocks per cell: columns at multiples of P are wall lines and the three between them are
     * interior, so cell cx owns interior blocks cx*P+1 to cx*P+3.
     */
    static final int P = 4;
    /**
     * Block columns per side, 101, so the far wall line at N*P is included.
     */
    static final int SPAN = N * P + 1;
    /**
     * HALL0 and HALL1 are the hall's first and last cell, 9 and 15, a 7 by 7 cell block in the
     * middle of the grid.
     */
    static final int HALL0 = 2 * P + 1;
    static final int HALL1 = 3 * P + 3;
    /**
     * Block bounds of the hall interior, 37 to 63: the first interior block of cell 9 to the last
     * interior block of cell 15.
     */
    static final int HX0 = 9 * P + 1;
    static final int HX1 = 15 * P + 3;
    /**
     * Hall ceiling height; columns in the hall box are built up to it, other wall columns stop at
     * TOP.
     */
    static final int HALL_TOP = 16;
    static final int CEIL = 5;   // ceiling height above the local floor
    /**
     * Top of ordinary wall columns: the highest room floor, 3, plus CEIL.
     */
    static final int TOP = 8;

    /**
     * Block centre of the hall, 50; the lair, the flesh mass and the blood falloff are placed
     * around it.
     */
    static final int HALL_C = (HX0 + HX1) / 2;

    /**
     * Node kinds stored in kind; random rooms draw CELLS to FLESH, while corridors and the hall
     * are assigned directly.
     */
    static final int CORRIDOR = 0, CELLS = 1, WASHROOM = 2, VISITING = 3, STATION = 4;
    static final int FLIPPED = 5, FLESH = 6, HALL = 7;

    private final ServerLevel level;
    private final BlockPos o;
    private final RandomSource r;
    /**
     * Fixed once per build so rand gives the same value for a position no matter how many draws r
     * has made.
     */
    private final long seed;

    private Labyrinth(ServerLevel level, BlockPos origin, RandomSource rand) {
        this.level = level;
        this.o = origin;
        this.r = rand;
        this.seed = rand.nextLong();
    }

    /**
     * Node id of each cell, -1 until assigned; the hall is added first and is therefore always
     * node 0.
     */
    private final int[][] node = new int[N][N];
    /**
     * kind and rect are indexed by node id; rect holds inclusive cell bounds x0, z0, x1, z1.
     */
    private final List<Integer> kind = new ArrayList<>();
    private final List<int[]> rect = new ArrayList<>();
    /**
     * Floor height of each node in blocks above the origin, 0 to 3, filled at the end of plan.
     */
    private int[] h;
    /**
     * east[cx][cz] is true when the wall between cell (cx, cz) and (cx+1, cz) is open;
     * north[cx][cz] likewise for the wall to (cx, cz+1).
     */
    private final boolean[][] east = new boolean[N][N];
    private final boolean[][] north = new boolean[N][N];
    /**
     * Per block column: the floor height, or WALL for a solid column; pass marks columns that lie
     * in an open doorway.
     */
    private final int[][] floor = new int[SPAN][SPAN];
    private final boolean[][] pass = new boolean[SPAN][SPAN];
    private static final int WALL = Integer.MIN_VALUE;
    /**
     * Scratch position shared by set, air, lamp and spawn; each use sets all three coordinates
     * before reading it.
     */
    private final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    /**
     * Blocks placed through set, reported in the build log.
     */
    private int placed;

    /**
     * Cell column of the entrance; the maze search starts at cell (ENTRY_X, 0).
     */
    static final int ENTRY_X = 3 * P;
    static final int DOOR_X = (HX0 + HX1) / 2;
    /**
     * Offsets from the origin: arrival is two blocks in from the door on the z 0 wall line, and
     * lair is three blocks south of the hall centre, where the flesh pool and blood are centred.
     */
    static BlockPos arrival(BlockPos o) { return o.offset(DOOR_X, 1, 2); }
    static BlockPos door(BlockPos o) { return o.offset(DOOR_X, 1, 0); }
    static BlockPos lair(BlockPos o) { return o.offset(HALL_C, 1, HALL_C + 3); }

    /**
     * Results of the latest build for other code; volatile so a reader on another thread sees the
     * references build wrote. Each room entry is kind, x0, z0, x1, z1 and floor height.
     */
    static volatile List<int[]> lastRooms = List.of();
    @Nullable
    static volatile BlockPos lastExit;
    static volatile Direction lastExitFacing = Direction.NORTH;

    /**
     * Builds a labyrinth whose corner is o and returns the finger bearer, or null when it could
     * not be created; blocks span o to o+100 on x and z.
     */
    @Nullable
    static CursedSpirit build(ServerLevel level, BlockPos o, RandomSource r) {
        long t0 = System.nanoTime();
        // Loads each chunk under the footprint first; the range runs to (o+SPAN)>>4 so the chunk
        // holding the far border column is included.
        for (int cx = o.getX() >> 4; cx <= (o.getX() + SPAN) >> 4; cx++)
            for (int cz = o.getZ() >> 4; cz <= (o.getZ() + SPAN) >> 4; cz++)
                level.getChunk(cx, cz);
        Labyrinth b = new Labyrinth(level, o, r);
        // carve needs h and the open-wall arrays from plan, and dress, placeExit and spawn read
        // floor and pass from carve; placeExit also clears blocks dress may have set in front of
        // the exit.
        b.plan();
        b.carve();
        b.dress();
        lastExit = b.placeExit();
        // Every non-corridor node: kind, block bounds and floor height.
        List<int[]> rooms = new ArrayList<>();
        // Starts at 1 to skip the hall. Bounds are interior blocks: a room on cells 3 to 4 gives
        // blocks 13 to 19.
        for (int i = 1; i < b.kind.size(); i++) {
            int[] c = b.rect.get(i);
            if (b.kind.get(i) != CORRIDOR) rooms.add(new int[]{b.kind.get(i), c[0] * P + 1, c[1] * P + 1,
                    (c[2] + 1) * P - 1, (c[3] + 1) * P - 1, b.h[i]});
        }
        lastRooms = rooms;
        // Runs last so the curses stand on finished floors.
        CursedSpirit fb = b.spawn();
        JJK.LOGGER.info("Innate domain labyrinth built at {}: {} blocks in {} ms",
                o, b.placed, (System.nanoTime() - t0) / 1_000_000);
        return fb;
    }

    // Lays rooms over the cell grid, fills the rest with single-cell corridors, carves a spanning
    // tree from the entrance, derives floor heights from tree depth and opens one door per hall side.
    private void plan() {
        // -1 marks an unassigned cell; free and the corridor fill test for it.
        for (int[] row : node) Arrays.fill(row, -1);
        // Added first so the hall becomes node 0, which later steps test for by id.
        addNode(HALL, HALL0, HALL0, HALL1, HALL1);
        // At most 400 tries and 36 nodes, the hall included.
        for (int t = 0; t < 400 && rect.size() < 36; t++) {
            // Rooms are 2 or 3 cells on each side.
            int w = 2 + r.nextInt(2), l = 2 + r.nextInt(2);
            int x0 = r.nextInt(N - w + 1), z0 = r.nextInt(N - l + 1);
            // The tested box is one cell larger on every side, so rooms never touch each other or
            // the hall and at least one corridor cell lies between them.
            if (!free(x0 - 1, z0 - 1, x0 + w, z0 + l)) continue;
            // Keep rooms off the entrance cells.
            if (z0 <= 2 && x0 <= 14 && x0 + w > 10) continue;
            // Draws a kind from CELLS to FLESH, never CORRIDOR or HALL.
            addNode(1 + r.nextInt(6), x0, z0, x0 + w - 1, z0 + l - 1);
        }
        // Each leftover cell becomes its own one-cell corridor node.
        for (int x = 0; x < N; x++) for (int z = 0; z < N; z++)
            if (node[x][z] < 0) addNode(CORRIDOR, x, z, x, z);

        int nodes = kind.size();
        // walls maps a node pair, keyed by key, to every cell wall between the two; adj gets one
        // edge per pair.
        Map<Long, List<int[]>> walls = new HashMap<>();
        List<List<Integer>> adj = new ArrayList<>();
        for (int i = 0; i < nodes; i++) adj.add(new ArrayList<>());
        // Each cell links to its east and south neighbour; link skips walls inside one node.
        for (int x = 0; x < N; x++) for (int z = 0; z < N; z++) {
            if (x + 1 < N) link(walls, adj, node[x][z], node[x + 1][z], x, z, 0);
            if (z + 1 < N) link(walls, adj, node[x][z], node[x][z + 1], x, z, 1);
        }

        // Randomized depth-first search from the entrance cell; node 0 (the hall) is left out.
        int[] dist = new int[nodes];
        Arrays.fill(dist, -1);
        {
            int start = node[ENTRY_X][0];
            dist[start] = 0;
            ArrayDeque<Integer> stack = new ArrayDeque<>();
            stack.push(start);
            while (!stack.isEmpty()) {
                int cur = stack.peek();
                List<Integer> next = new ArrayList<>();
                // The hall is never entered here, so it is reached only through the doors added at
                // the end.
                for (int nb : adj.get(cur)) if (nb != 0 && dist[nb] < 0) next.add(nb);
                // The entrance always leads straight on first.
                if (cur == start && dist[node[ENTRY_X][1]] < 0) next = List.of(node[ENTRY_X][1]);
                if (next.isEmpty()) { stack.pop(); continue; }
                int nb = next.get(r.nextInt(next.size()));
                // Opening one wall of the pair turns this tree edge into a doorway.
                open(walls.get(key(cur, nb)));
                // dist is depth along the tree path, not the shortest distance.
                dist[nb] = dist[cur] + 1;
                stack.push(nb);
            }
        }
        h = new int[nodes];
        for (int i = 1; i < nodes; i++) {
            // Height rises and falls with depth in a cycle of twelve.
            int p = Math.max(0, dist[i]) % 12;
            // Worked values: dist 0 to 7 give 0,0,1,1,2,2,3,3, dist 8 to 11 give 2,2,1,1, and dist
            // 12 starts again at 0, so tree neighbours differ by at most 1.
            h[i] = p < 8 ? p / 2 : (12 - p + 1) / 2;
        }
        // The hall floor is at 0.
        h[0] = 0;
        // A few extra openings between nodes of similar height, away from the hall.
        for (var e : walls.entrySet()) {
            // Undoes key: the smaller id is in the high 32 bits.
            int a = (int) (e.getKey() >> 32), b = (int) (long) e.getKey();
            if (a == 0 || b == 0 || isOpen(e.getValue())) continue;
            // 9% chance, only between nodes at most one height apart, so passage can bridge every
            // such opening with a single stair.
            if (Math.abs(h[a] - h[b]) <= 1 && r.nextInt(100) < 9) open(e.getValue());
        }

        // One door per hall side, preferring the lowest neighbour.
        for (int side = 0; side < 4; side++) {
            int[] best = null;
            int bestH = 99;
            for (int i = HALL0; i <= HALL1; i++) {
                int[] c = switch (side) {
                    case 0 -> new int[]{i, HALL0 - 1};
                    case 1 -> new int[]{i, HALL1 + 1};
                    case 2 -> new int[]{HALL0 - 1, i};
                    default -> new int[]{HALL1 + 1, i};
                };
                // Height times P plus 0 to 3 jitter: a lower neighbour always wins because one
                // height step outweighs the jitter, which only reorders equal heights.
                int hh = h[node[c[0]][c[1]]] * P + r.nextInt(4);
                if (hh < bestH) { bestH = hh; best = c; }
            }
            if (best == null) continue;
            switch (side) {
                // Side 0 opens the wall between cell rows 8 and 9, side 1 between rows 15 and 16,
                // sides 2 and 3 the same on the west and east columns.
                case 0 -> north[best[0]][best[1]] = true;
                case 1 -> north[best[0]][best[1] - 1] = true;
                case 2 -> east[best[0]][best[1]] = true;
                default -> east[best[0] - 1][best[1]] = true;
            }
        }
    }

    /**
     * True when no cell in the inclusive box is assigned; cells outside the grid count as free, so
     * the box may overhang the edge.
     */
    private boolean free(int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            if (x >= 0 && z >= 0 && x < N && z < N && node[x][z] >= 0) return false;
        return true;
    }

    /**
     * Ids are list positions, keeping kind, rect and node aligned; a node overwrites any ids
     * already in its box, so callers place it only on free cells.
     */
    private void addNode(int k, int x0, int z0, int x1, int z1) {
        int id = kind.size();
        kind.add(k);
        rect.add(new int[]{x0, z0, x1, z1});
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) node[x][z] = id;
    }

    /**
     * Order-free pair key: key(3, 7) equals key(7, 3), with 3 in the high half.
     */
    private static long key(int a, int b) { return ((long) Math.min(a, b) << 32) | Math.max(a, b); }

    /**
     * dir 0 records the wall on the east side of cell (x, z), dir 1 the one on its south side.
     */
    private static void link(Map<Long, List<int[]>> walls, List<List<Integer>> adj, int a, int b, int x, int z, int dir) {
        if (a == b) return;
        List<int[]> l = walls.computeIfAbsent(key(a, b), k -> new ArrayList<>());
        // Adjacency is added only with the first wall found between a pair, so adj holds no
        // duplicate neighbours.
        if (l.isEmpty()) { adj.get(a).add(b); adj.get(b).add(a); }
        l.add(new int[]{x, z, dir});
    }

    /**
     * Picks one of the shared walls at random, so two nodes sharing a long side get a single
     * doorway at a random spot.
     */
    private void open(List<int[]> l) {
        int[] w = l.get(r.nextInt(l.size()));
        // dir 0 is the wall on the cell's east side, dir 1 the one on its south side.
        if (w[2] == 0) east[w[0]][w[1]] = true;
        else north[w[0]][w[1]] = true;
    }

    /**
     * True when any wall of the pair is open; the extra openings in plan use it so a pair gets at
     * most one doorway there.
     */
    private boolean isOpen(List<int[]> l) {
        for (int[] w : l) if (w[2] == 0 ? east[w[0]][w[1]] : north[w[0]][w[1]]) return true;
        return false;
    }

    /**
     * Off-grid cells count as no node, which makes the border wall lines at 0 and 100 solid.
     */
    private int nodeAt(int cx, int cz) { return cx < 0 || cz < 0 || cx >= N || cz >= N ? -1 : node[cx][cz]; }

    // The node that owns block column (x, z), or -1 for solid wall. Wall columns belong to a node
    // when both sides are the same node or the wall is open (then the lower side wins); corners
    // only when all four surrounding cells are the same node.
    private int columnNode(int x, int z) {
        // A remainder of 0 means the column lies on the wall line between cell cx-1 and cx (or
        // cz-1 and cz). An open wall goes to the lower node; on a tie the west or north side wins.
        int cx = x / P, rx = x % P, cz = z / P, rz = z % P;
        if (rx != 0 && rz != 0) return nodeAt(cx, cz);
        if (rx == 0 && rz == 0) {
            int a = nodeAt(cx - 1, cz - 1);
            return a >= 0 && a == nodeAt(cx, cz - 1) && a == nodeAt(cx - 1, cz) && a == nodeAt(cx, cz) ? a : -1;
        }
        if (rx == 0) {
            int a = nodeAt(cx - 1, cz), b = nodeAt(cx, cz);
            if (a < 0 || b < 0) return -1;
            if (a == b) return a;
            return east[cx - 1][cz] ? (h[a] <= h[b] ? a : b) : -1;
        }
        int a = nodeAt(cx, cz - 1), b = nodeAt(cx, cz);
        if (a < 0 || b < 0) return -1;
        if (a == b) return a;
        return north[cx][cz - 1] ? (h[a] <= h[b] ? a : b) : -1;
    }

    // The two sides of the wall at (x, z) when it is a door, else null.
    private int @Nullable [] passageOf(int x, int z) {
        int cx = x / P, rx = x % P, cz = z / P, rz = z % P;
        // Columns on both or neither wall line, corners and interiors, are never doorways.
        if ((rx == 0) == (rz == 0)) return null;
        int a = rx == 0 ? nodeAt(cx - 1, cz) : nodeAt(cx, cz - 1), b = nodeAt(cx, cz);
        if (a < 0 || b < 0 || a == b) return null;
        return (rx == 0 ? east[cx - 1][cz] : north[cx][cz - 1]) ? new int[]{a, b} : null;
    }

    /**
     * The hall interior plus its surrounding wall line, 36 to 64.
     */
    private static boolean inHallBox(int x, int z) {
        return x >= HX0 - 1 && x <= HX1 + 1 && z >= HX0 - 1 && z <= HX1 + 1;
    }

    /**
     * Two passes over every column: the first fixes floor and pass everywhere, the second places
     * blocks, since wall styling reads neighbouring floors. Stairs come last so they replace floor
     * and wall blocks on doorway lines.
     */
    private void carve() {
        for (int x = 0; x < SPAN; x++) for (int z = 0; z < SPAN; z++) {
            int n = columnNode(x, z);
            int[] pair = n < 0 ? null : passageOf(x, z);
            pass[x][z] = pair != null;
            // Doorways into the hall take the neighbour's height, the hall being 0, so passage can
            // build stairs down from them; other doorways take the lower height and reach the
            // higher side by one stair.
            floor[x][z] = n < 0 ? WALL
                    : pair == null ? h[n]
                    : pair[0] == 0 || pair[1] == 0 ? Math.max(h[pair[0]], h[pair[1]]) : Math.min(h[pair[0]], h[pair[1]]);
        }
        for (int x = 0; x < SPAN; x++) for (int z = 0; z < SPAN; z++) {
            int f = floor[x][z];
            int top = inHallBox(x, z) ? HALL_TOP : TOP;
            if (f == WALL) {
                // The wall is styled from the highest floor beside it and flipped next to a flipped room.
                int fa = WALL;
                boolean flip = false;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = x + d.getStepX(), nz = z + d.getStepZ();
                    if (nx < 0 || nz < 0 || nx >= SPAN || nz >= SPAN || floor[nx][nz] == WALL) continue;
                    fa = Math.max(fa, floor[nx][nz]);
                    int nn = columnNode(nx, nz);
                    flip |= nn >= 0 && kind.get(nn) == FLIPPED;
                }
                for (int y = 0; y <= top; y++) set(x, y, z, wall(x, y, z, fa, flip));
            } else {
                int[] pair = pass[x][z] ? passageOf(x, z) : null;
                // Doorways count as corridor floor and take their ceiling from the higher side.
                int k = pair != null ? CORRIDOR : kind.get(columnNode(x, z));
                int ceil = pair != null ? Math.max(h[pair[0]], h[pair[1]]) + CEIL
                        : k == HALL ? HALL_TOP : f + CEIL;
                // Columns are solid from y 0 up to the floor, with only the top block styled.
                // Flipped rooms swap materials: a floor block overhead here, a ceiling block
                // underfoot from floorBlock.
                for (int y = 0; y <= f; y++)
                    set(x, y, z, y == f ? floorBlock(x, z, k) : LabyrinthBlocks.FLOOR.get().defaultBlockState());
                set(x, ceil, z, k == FLIPPED
                        ? LabyrinthBlocks.FLOOR.get().defaultBlockState() : LabyrinthBlocks.CEILING.get().defaultBlockState());
                // In the hall box, lower ceilings are walled up to HALL_TOP, so doorways into the
                // hall get solid wall above them.
                if (inHallBox(x, z)) for (int y = ceil + 1; y <= top; y++) set(x, y, z, wall(x, y, z, 0, false));
            }
        }

        // Each open wall gets stairs; passage skips walls whose sides share a height.
        for (int cx = 0; cx < N; cx++) for (int cz = 0; cz < N; cz++) {
            if (cx + 1 < N && east[cx][cz]) passage(cx, cz, 0);
            if (cz + 1 < N && north[cx][cz]) passage(cx, cz, 1);
        }
    }

    // Picks a closed wall of a corridor cell far from the entrance for the exit door.
    private BlockPos placeExit() {
        // Candidates are closed walls of corridor cells facing the grid edge or a non-hall
        // neighbour at the same height.
        List<int[]> spots = new ArrayList<>();
        for (int cx = 0; cx < N; cx++) for (int cz = 0; cz < N; cz++) {
            int n = node[cx][cz];
            // Only cells at least 10 cells from the entrance cell by Manhattan distance qualify,
            // e.g. (12, 10) or (2, 0).
            if (kind.get(n) != CORRIDOR || Math.abs(cx - ENTRY_X) + cz < 10) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = cx + d.getStepX(), nz = cz + d.getStepZ();
                boolean edge = nx < 0 || nz < 0 || nx >= N || nz >= N;
                // edge is tested first so node is never indexed off the grid.
                if (edge || (node[nx][nz] != 0 && h[node[nx][nz]] == h[n])) {
                    boolean open = switch (d) {
                        // The bounded helpers return false off the grid, so a west or north wall
                        // on the border counts as closed.
                        case EAST -> eastOpen(cx, cz);
                        case WEST -> eastOpen(cx - 1, cz);
                        case SOUTH -> northOpen(cx, cz);
                        default -> northOpen(cx, cz - 1);
                    };
                    if (!open) spots.add(new int[]{cx, cz, d.get2DDataValue()});
                }
            }
        }
        // Fallback: the north wall of the entrance cell.
        if (spots.isEmpty()) spots.add(new int[]{ENTRY_X, 0, Direction.NORTH.get2DDataValue()});
        int[] s = spots.get(r.nextInt(spots.size()));
        Direction d = Direction.from2DDataValue(s[2]);
        int f = h[node[s[0]][s[1]]];
        // Cell centre; two steps toward d reach the wall line itself, where the door's lower half
        // will stand.
        int mx = s[0] * P + 2, mz = s[1] * P + 2;
        int x = mx + d.getStepX() * 2, z = mz + d.getStepZ() * 2;
        // Clear the space in front of the exit wall.
        for (int y = f + 1; y <= f + 2; y++) set(mx + d.getStepX(), y, mz + d.getStepZ(), AIR);
        lastExitFacing = d;
        // Returns the lower door block for openExit; the wall stays solid until then.
        return o.offset(x, f + 1, z);
    }

    /**
     * Replaces the exit wall with a two-high door in the stored facing and plays particles and a
     * low-pitched open sound. Flag 18 updates clients without neighbour notifications or shape
     * updates, as in set.
     */
    static void openExit(ServerLevel level, BlockPos lower, Direction facing) {
        var door = WorldBlocks.DOMAIN_DOOR.get().defaultBlockState()
                .setValue(DoorBlock.FACING, facing);
        level.setBlock(lower, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 18);
        level.setBlock(lower.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 18);
        Vec3 c = Vec3.atCenterOf(lower.above());
        Fx.spawn(level, ParticleTypes.SQUID_INK, c, 40, 0.5, 0.05);
        level.playSound(null, lower, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1, 0.5f);
    }

    private void passage(int cx, int cz, int dir) {
        int a = node[cx][cz], b = dir == 0 ? node[cx + 1][cz] : node[cx][cz + 1];
        if (a == b) return;
        int ha = h[a], hb = h[b];
        if (ha == hb) return;
        boolean toB = hb > ha;
        // up points from the lower cell to the higher one, e.g. dir 0 with the east cell higher
        // gives EAST.
        Direction up = dir == 0 ? (toB ? Direction.EAST : Direction.WEST)
                                : (toB ? Direction.SOUTH : Direction.NORTH);
        int lo = Math.min(ha, hb), hi = Math.max(ha, hb);
        // Doors into the hall get a full staircase down to the hall floor.
        boolean hall = a == 0 || b == 0;
        for (int i = 1; i < P; i++) {
            // For i 1 to 3 these are the three doorway columns on the wall line, between its
            // corners.
            int x = dir == 0 ? (cx + 1) * P : cx * P + i;
            int z = dir == 0 ? cz * P + i : (cz + 1) * P;
            // Non-hall neighbours differ by one height at most, so one stair at lo+1 on the
            // doorway column bridges them.
            if (!hall) {
                set(x, lo + 1, z, stairs(LabyrinthBlocks.FLOOR_STAIRS.get(), up, false));
            } else {
                // Steps s blocks into the hall, against up, dropping one block each and filling
                // below: with hi 3 the stairs sit at y 3, 2 and 1, the last resting on the hall
                // floor at 0.
                for (int s = 1; s <= hi; s++) {
                    int sx = x - up.getStepX() * s, sz = z - up.getStepZ() * s;
                    for (int y = 0; y <= hi - s; y++) set(sx, y, sz, LabyrinthBlocks.FLOOR.get().defaultBlockState());
                    set(sx, hi - s + 1, sz, stairs(LabyrinthBlocks.FLOOR_STAIRS.get(), up, false));
                }
            }
        }
    }

    private static final BlockState AIR = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();

    // Blood chance, highest near the centre of the labyrinth.
    private static double blood(int x, int z) {
        // Examples: 0.59 at the hall centre, about 0.18 at 31 blocks out, and 0.04 from 62 blocks
        // on.
        double d = Math.hypot(x - HALL_C, z - HALL_C);
        double k = Math.max(0.0, 1.0 - d / 62.0);
        return 0.04 + 0.55 * k * k;
    }

    // Hall dressing: lamps, pillars, a flesh mass under the ceiling, floating fragments, stairs,
    // doors in the walls and blood around the lair.
    private void hall() {
        int c = HALL_C;
        // Ceiling lamps at 40, 46, 52 and 58 on both axes, skipping those within 6 blocks of the
        // centre, under the flesh mass.
        for (int x = HX0 + 3; x <= HX1 - 3; x += 6) for (int z = HX0 + 3; z <= HX1 - 3; z += 6)
            if (Math.hypot(x - c, z - c) > 6) lamp(x, HALL_TOP, z, 30, 12);
        // Four 3 by 3 pillars, 8 blocks out from the centre on both axes, wainscot at y 1 and wall
        // blocks up to the ceiling.
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            int px = c + sx * 8, pz = c + sz * 8;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                for (int y = 1; y < HALL_TOP; y++)
                    set(px + dx, y, pz + dz, y <= 1 ? LabyrinthBlocks.WAINSCOT.get().defaultBlockState()
                            : wall(px + dx, y, pz + dz, 0, false));
        }
        // Lamps at y 5 on the surrounding wall line at 39, 45, 51 and 57, only where that column
        // is solid, so doorways get none.
        for (int i = HX0 + 2; i <= HX1 - 2; i += 6)
            for (int[] w : new int[][]{{i, HX0 - 1}, {i, HX1 + 1}, {HX0 - 1, i}, {HX1 + 1, i}})
                if (floor[w[0]][w[1]] == WALL) lamp(w[0], 5, w[1], 25, 15);
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            int px = c + sx * 8, pz = c + sz * 8;
            // px - sx is the pillar's inner column, so each lamp replaces a pillar block at y 6 on
            // the side facing the centre.
            lamp(px - 2 * sx + sx, 6, pz, 30, 10);
        }
        // Flesh mass: a dome hanging from the ceiling over a disc of radius 6.4.
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            double d = Math.hypot(dx, dz);
            if (d > 6.4) continue;
            // Depth is 3 at the centre and shrinks to 0 at the rim; at d 5, round(3.4 times 0.62)
            // gives 2.
            int depth = (int) Math.round(3.4 * Math.sqrt(Math.max(0.0, 1.0 - d * d / 41.0)));
            for (int y = HALL_TOP - depth; y < HALL_TOP; y++)
                set(c + dx, y, c + dz, rand(dx, y, dz) < .08 ? Blocks.SHROOMLIGHT.defaultBlockState()
                        : Blocks.NETHER_WART_BLOCK.defaultBlockState());
            // About 10% of columns get a vine 2 to 5 long under the mass, never lower than y 3; y
            // 99 keeps this noise apart from the mass noise.
            if (rand(dx, 99, dz) < .1) {
                int len = 2 + r.nextInt(4);
                int y0 = HALL_TOP - depth - 1;
                for (int i = 0; i < len && y0 - i > 2; i++)
                    set(c + dx, y0 - i, c + dz, i == len - 1 ? Blocks.WEEPING_VINES.defaultBlockState()
                            : Blocks.WEEPING_VINES_PLANT.defaultBlockState());
            }
        }
        // Four tries at fragments 5 to 8 long at y 6 to 10; a try within 7 blocks of the centre is
        // dropped, not moved.
        for (int i = 0; i < 4; i++) {
            boolean along = r.nextBoolean();
            int len = 5 + r.nextInt(4), y = 6 + r.nextInt(5);
            // x ends at 59 or less, inside the hall; swapping x and z turns the fragment to run
            // along z.
            int x = HX0 + 2 + r.nextInt(22 - len), z = HX0 + 2 + r.nextInt(20);
            if (!along) { int t = x; x = z; z = t; }
            if (Math.hypot(x - c, z - c) < 7) continue;
            fragment(x, y, z, along, len, r.nextInt(3) == 0);
        }
        // Stairs up the west and down the east side; the lower half of the west one is left out
        // when a door opens into the hall there.
        boolean westDoor = false;
        // Looks for a doorway on the west wall line beside the stair.
        for (int z = c - 8; z <= c + 8; z++) westDoor |= pass[HX0 - 1][z];
        for (int i = 0; i < 12; i++) {
            // A two-wide stair climbing south on x 37 and 38 from y 1 to 12; with a west door only
            // steps 6 to 11, y 7 to 12, are placed.
            if (!westDoor || i >= 6) {
                set(HX0, 1 + i, c - 6 + i, stairs(LabyrinthBlocks.FLOOR_STAIRS.get(), Direction.SOUTH, false));
                set(HX0 + 1, 1 + i, c - 6 + i, stairs(LabyrinthBlocks.FLOOR_STAIRS.get(), Direction.SOUTH, false));
            }
            // Nine upside-down steps on x 62 and 63 from y 15 at z 54 to y 7 at z 46.
            if (i < 9) {
                set(HX1, 15 - i, c + 4 - i, stairs(LabyrinthBlocks.FLOOR_STAIRS.get(), Direction.SOUTH, true));
                set(HX1 - 1, 15 - i, c + 4 - i, stairs(LabyrinthBlocks.FLOOR_STAIRS.get(), Direction.SOUTH, true));
            }
        }
        // Six tries at iron doors on the hall's inner north or south face, z 37 or 63, at x 40 to
        // 59 and y 4 to 11; both blocks must be air.
        for (int i = 0; i < 6; i++) {
            int x = HX0 + 3 + r.nextInt(20), y = 4 + r.nextInt(8);
            boolean n = r.nextBoolean();
            int uz = n ? HX0 : HX1;
            if (!air(x, y, uz) || !air(x, y + 1, uz)) continue;
            BlockState d = Blocks.IRON_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, n ? Direction.NORTH : Direction.SOUTH);
            set(x, y, uz, d.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
            set(x, y + 1, uz, d.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        }
        // 70 tries at blood around the lair at (50, 53), 3 blocks out plus a half-normal spread
        // scaled by 6; only air at y 1 takes it.
        for (int i = 0; i < 70; i++) {
            double a = r.nextDouble() * Math.PI * 2, d = 3 + Math.abs(r.nextGaussian()) * 6;
            int x = c + (int) Math.round(Math.cos(a) * d), z = c + 3 + (int) Math.round(Math.sin(a) * d);
            if (air(x, 1, z)) set(x, 1, z, LabyrinthBlocks.BLOOD.get().defaultBlockState());
        }
    }

    // A floating piece of corridor: floor, ceiling and one side wall, optionally upside down.
    private void fragment(int x, int y, int z, boolean along, int len, boolean ceilingIsFloor) {
        // The last two slices shift one block up or down.
        int tilt = r.nextBoolean() ? 1 : -1;
        for (int i = 0; i < len; i++) for (int w = 0; w < 3; w++) {
            int bx = along ? x + i : x + w, bz = along ? z + w : z + i;
            int dy = i >= len - 2 ? tilt : 0;
            // fy is the walking surface and cy the ceiling, 4 apart; upside down they swap.
            int fy = ceilingIsFloor ? y + 4 + dy : y + dy;
            int cy = ceilingIsFloor ? y + dy : y + 4 + dy;
            // A slice column is skipped if either spot is taken, so fragments never overwrite the
            // hall or each other.
            if (!air(bx, fy, bz) || !air(bx, cy, bz)) continue;
            set(bx, fy, bz, i == len - 1 ? LabyrinthBlocks.FLOOR_SLAB.get().defaultBlockState()
                    : rand(bx, fy, bz) < 0.3 ? LabyrinthBlocks.FLOOR_BLOODY.get().defaultBlockState()
                    : LabyrinthBlocks.FLOOR.get().defaultBlockState());
            // The last slice gets a floor slab and no ceiling; every third slice has a dead light
            // in its middle lane.
            if (i < len - 1) set(bx, cy, bz,
                    w == 1 && i % 3 == 1 ? LabyrinthBlocks.LIGHT.get().defaultBlockState()
                            .setValue(LabyrinthLightBlock.MODE, 2).setValue(LabyrinthLightBlock.LIT, false)
                            : LabyrinthBlocks.CEILING.get().defaultBlockState());
        }
        // A side wall on the x-1 or z-1 edge beside all but the last two slices, wainscot on the
        // two rows nearest the floor side.
        for (int i = 0; i < len - 2; i++) {
            int bx = along ? x + i : x - 1, bz = along ? z - 1 : z + i;
            for (int yy = 0; yy <= 4; yy++) if (air(bx, y + yy, bz))
                set(bx, y + yy, bz, (ceilingIsFloor ? 4 - yy : yy) <= 1
                        ? LabyrinthBlocks.WAINSCOT.get().defaultBlockState() : wall(bx, y + yy, bz, y, false));
        }
    }

    // Deterministic per-position noise in [0, 1).
    private double rand(int x, int y, int z) {
        // Mixes the seed and coordinates by multiplication and xor, then keeps the low 24 bits and
        // divides by 2^24.
        long v = seed ^ x * -7046029254386353131L ^ y * -4417276706812531889L ^ z * 1609587929392839161L;
        v = (v ^ v >>> 29) * -4658895280553007687L;
        v ^= v >>> 32;
        return (v & 0xFFFFFF) / 16777216.0;
    }

    // Wall block relative to the adjacent floor height fa: wainscot at the bottom, tiles above,
    // flesh dripping from the hall ceiling.
    private BlockState wall(int x, int y, int z, int fa, boolean flip) {
        // No open neighbour means no reference floor.
        if (fa == WALL) return LabyrinthBlocks.TILE.get().defaultBlockState();
        int rel = y - fa;
        // Mirrors rel between 1 and 4 so a flipped room's wainscot is at the top: rel 4 becomes 1.
        if (flip && rel >= 1 && rel <= CEIL - 1) rel = CEIL - rel;
        // rel 1 or below, rows under the neighbour's floor included, is wainscot; y 0 of an
        // unflipped wall is floor block.
        if (rel <= 1) return y == 0 && !flip
                ? LabyrinthBlocks.FLOOR.get().defaultBlockState() : LabyrinthBlocks.WAINSCOT.get().defaultBlockState();
        double q = rand(x, y, z);
        // In the hall box, flesh creeps down from the ceiling by drip blocks; drip 1 affects only
        // y 16.
        if (inHallBox(x, z) && y > HALL_TOP - drip(x, z)) return net.minecraft.world.level.block.Blocks.NETHER_WART_BLOCK.defaultBlockState();
        // Bloody tiles only in the two rows above the wainscot, at half the blood chance.
        if (rel <= 3 && q < blood(x, z) * .5) return LabyrinthBlocks.TILE_BLOODY.get().defaultBlockState();
        // q above 0.93 cracks the tile.
        if (q > .93) return LabyrinthBlocks.TILE_CRACKED.get().defaultBlockState();
        return LabyrinthBlocks.TILE.get().defaultBlockState();
    }

    /**
     * Per-column noise, y -7 keeping it apart: q under 0.45 gives 1, up to 0.8 gives 2 to 5,
     * higher gives 5 to 12; q 0.9 gives 9, so flesh from y 8 up.
     */
    private int drip(int x, int z) {
        double q = rand(x, -7, z);
        return q < .45 ? 1 : q < .8 ? 2 + (int) ((q - .45) * 10) : 5 + (int) ((q - .8) * 40);
    }

    private BlockState floorBlock(int x, int z, int k) {
        if (k == FLIPPED) return LabyrinthBlocks.CEILING.get().defaultBlockState();
        // y -1 gives the floor its own noise.
        double q = rand(x, -1, z);
        if (k == FLESH) {
            // Wavy patches of flesh and blood.
            double g = Math.sin(x * 0.55 + seed % 7L) + Math.cos(z * 0.6 - x * 0.2) + q * 0.6;
            if (g > 1.2) return net.minecraft.world.level.block.Blocks.NETHER_WART_BLOCK.defaultBlockState();
            if (g > 0.75) return LabyrinthBlocks.FLOOR_BLOODY.get().defaultBlockState();
        }
        // Flesh pool under the lair.
        if (k == HALL && Math.hypot(x - HALL_C, z - HALL_C - 3) < 3.2)
            return net.minecraft.world.level.block.Blocks.NETHER_WART_BLOCK.defaultBlockState();
        // 0.8 times blood in the hall and 0.35 elsewhere, e.g. 0.47 at the hall centre.
        if (q < blood(x, z) * (k == HALL ? .8 : .35)) return LabyrinthBlocks.FLOOR_BLOODY.get().defaultBlockState();
        return LabyrinthBlocks.FLOOR.get().defaultBlockState();
    }

    /**
     * Only node 0 is HALL, so hall runs once; the interior block bounds are passed only to room.
     */
    private void dress() {
        for (int i = 0; i < kind.size(); i++) {
            int[] c = rect.get(i);
            int x0 = c[0] * P + 1, z0 = c[1] * P + 1;
            int x1 = (c[2] + 1) * P - 1, z1 = (c[3] + 1) * P - 1;
            switch (kind.get(i)) {
                case CORRIDOR -> corridor(i, c[0], c[1]);
                case HALL -> hall();
                default -> room(i, kind.get(i), x0, z0, x1, z1);
            }
        }
    }

    // Places a light that is working, flickering (scheduled to toggle) or dead.
    private void lamp(int x, int y, int z, int faultyPct, int deadPct) {
        // With 14 faulty and 18 dead, rolls 0 to 17 are dead, 18 to 31 flickering and 32 to 99
        // working.
        int roll = r.nextInt(100);
        int mode = roll < deadPct ? 2 : roll < deadPct + faultyPct ? 1 : 0;
        BlockState s = LabyrinthBlocks.LIGHT.get().defaultBlockState()
                .setValue(LabyrinthLightBlock.MODE, mode).setValue(LabyrinthLightBlock.LIT, mode != 2);
        set(x, y, z, s);
        // Only flickering lights get a tick, 10 to 69 ticks later; dead ones are set unlit.
        if (mode == 1) level.scheduleTick(m.set(o.getX() + x, o.getY() + y, o.getZ() + z), LabyrinthBlocks.LIGHT.get(), 10 + r.nextInt(60));
    }

    // Air at a carved position inside the labyrinth; walls and the border answer no.
    private boolean air(int x, int y, int z) {
        // Bounds and the WALL test come first, so the world is read only for carved columns.
        return x >= 0 && z >= 0 && x < SPAN && z < SPAN && floor[x][z] != WALL
                && level.getBlockState(m.set(o.getX() + x, o.getY() + y, o.getZ() + z)).isAir();
    }

    // Interior cell column not on a cell wall and not next to a doorway.
    private boolean quiet(int x, int z) {
        // The border test keeps the 3 by 3 pass scan inside the array.
        if (x <= 0 || z <= 0 || x >= SPAN - 1 || z >= SPAN - 1 || floor[x][z] == WALL) return false;
        // Wall-line columns never count.
        if (x % P == 0 || z % P == 0) return false;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (pass[x + dx][z + dz]) return false;
        return true;
    }

    /**
     * No bounds check; callers pass quiet columns, which are off the border.
     */
    private @Nullable Direction wallSide(int x, int z) {
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (floor[x + d.getStepX()][z + d.getStepZ()] == WALL) return d;
        return null;
    }

    private void corridor(int n, int cx, int cz) {
        int f = h[n];
        int x0 = cx * P + 1, z0 = cz * P + 1;
        int mx = x0 + 1, mz = z0 + 1; // centre of the cell
        // Ceiling lamp: 18% dead, 14% flickering.
        lamp(mx, f + CEIL, mz, 14, 18);
        double b = blood(mx, mz);
        // Up to three splats, each with the blood chance at the cell centre.
        for (int i = 0; i < 3; i++) {
            int x = x0 + r.nextInt(3), z = z0 + r.nextInt(3);
            if (r.nextDouble() < b && air(x, f + 1, z)) set(x, f + 1, z, LabyrinthBlocks.BLOOD.get().defaultBlockState());
        }
        // ew when the west or east wall is open, ns for north or south; the bounded helpers keep
        // border cells in range.
        boolean ew = eastOpen(cx - 1, cz) || eastOpen(cx, cz), ns = northOpen(cx, cz - 1) || northOpen(cx, cz);
        double q = r.nextDouble();
        // One q picks at most one decoration: slabs below 0.13, hanging stairs to 0.25, chains to
        // 0.36, a floor slab to 0.42, an ofuda to 0.47; slabs need one open axis, so a junction
        // below 0.13 falls through to stairs.
        if (q < .13 && ew != ns) {
            // a floor slab along one side and a ceiling slab along the other
            boolean alongX = ew;
            boolean side = r.nextBoolean();
            for (int i = 0; i < 3; i++) {
                // Along x the floor slab takes row z0 or z0+2 and the ceiling slab the other;
                // along z the same with columns.
                int fx = alongX ? x0 + i : side ? x0 : x0 + 2, fz = alongX ? (side ? z0 : z0 + 2) : z0 + i;
                int cx2 = alongX ? x0 + i : side ? x0 + 2 : x0, cz2 = alongX ? (side ? z0 + 2 : z0) : z0 + i;
                if (air(fx, f + 1, fz)) set(fx, f + 1, fz, LabyrinthBlocks.FLOOR_SLAB.get().defaultBlockState());
                if (air(cx2, f + CEIL - 1, cz2)) set(cx2, f + CEIL - 1, cz2,
                        LabyrinthBlocks.CEILING_SLAB.get().defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
            }
        } else if (q < .25) {
            // upside-down stairs under the ceiling along the first solid side
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // mx plus or minus 2 is the cell's wall line; WALL there means that side is
                // closed.
                int wx = mx + d.getStepX() * 2, wz = mz + d.getStepZ() * 2;
                if (floor[wx][wz] != WALL) continue;
                for (int i = -1; i <= 1; i++) {
                    // The three columns just inside that wall, spread along it.
                    int x = mx + d.getStepX() + (d.getAxis() == Direction.Axis.Z ? i : 0);
                    int z = mz + d.getStepZ() + (d.getAxis() == Direction.Axis.X ? i : 0);
                    if (air(x, f + CEIL - 1, z)) set(x, f + CEIL - 1, z, stairs(LabyrinthBlocks.TILE_STAIRS.get(), d, true));
                }
                break;
            }
        } else if (q < .36) {
            // chains under the ceiling
            for (int i = 0; i < 3; i++) {
                // Chains on row z0 along x when ew, otherwise on column x0 along z.
                int x = ew ? x0 + i : x0, z = ew ? z0 : z0 + i;
                if (air(x, f + CEIL - 1, z)) set(x, f + CEIL - 1, z, Blocks.IRON_CHAIN.defaultBlockState()
                        .setValue(RotatedPillarBlock.AXIS, ew ? Direction.Axis.X : Direction.Axis.Z));
            }
        } else if (q < .42) {
            // a slab on the floor with flesh in the ceiling above it
            int x = x0 + r.nextInt(3), z = z0 + r.nextInt(3);
            // Skipping the centre keeps the flesh at f+CEIL from replacing the lamp there.
            if (air(x, f + 1, z) && (x != mx || z != mz)) {
                set(x, f + 1, z, LabyrinthBlocks.CEILING_SLAB.get().defaultBlockState());
                set(x, f + CEIL, z, net.minecraft.world.level.block.Blocks.NETHER_WART_BLOCK.defaultBlockState());
            }
        } else if (q < .47) {
            // an ofuda on the first solid wall
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Needs a closed side and air at head height in front of it.
                if (floor[mx + d.getStepX() * 2][mz + d.getStepZ() * 2] != WALL
                        || !air(mx + d.getStepX(), f + 2, mz + d.getStepZ())) continue;
                set(mx + d.getStepX(), f + 2, mz + d.getStepZ(), OfudaBlock.onWall(d.getOpposite()));
                break;
            }
        }
        // Now and then an iron door in a closed wall to a neighbour at the same height.
        for (Direction d : new Direction[]{Direction.EAST, Direction.SOUTH}) {
            int ncx = cx + d.getStepX(), ncz = cz + d.getStepZ();
            // Only east and south walls are tried, so each cell pair is considered once; off-grid
            // neighbours skip the 6% draw.
            if (ncx >= N || ncz >= N || r.nextInt(100) >= 6) continue;
            int nn = node[ncx][ncz];
            // Skips the hall, neighbours at another height and walls already open.
            if (nn == 0 || h[nn] != f || (d == Direction.EAST ? east[cx][cz] : north[cx][cz])) continue;
            // The door goes on the wall line at the cell's middle column.
            int x = d == Direction.EAST ? (cx + 1) * P : mx, z = d == Direction.EAST ? mz : (cz + 1) * P;
            BlockState door = Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.FACING, d);
            set(x, f + 1, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
            set(x, f + 2, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        }
    }

    /**
     * Return false off the grid, so callers may pass cx - 1 or cz - 1 at the border.
     */
    private boolean eastOpen(int cx, int cz) { return cx >= 0 && cx < N && cz >= 0 && cz < N && east[cx][cz]; }
    private boolean northOpen(int cx, int cz) { return cx >= 0 && cx < N && cz >= 0 && cz < N && north[cx][cz]; }

    private void room(int n, int k, int x0, int z0, int x1, int z1) {
        int f = h[n];
        // Lamps every 4 blocks from one block inside; flipped rooms set a default light block into
        // the floor.
        for (int x = x0 + 1; x < x1; x += 4) for (int z = z0 + 1; z < z1; z += 4)
            // A flipped room has its light in the floor.
            if (k == FLIPPED) set(x, f, z, LabyrinthBlocks.LIGHT.get().defaultBlockState());
            else lamp(x, f + CEIL, z, k == FLESH ? 40 : 18, k == FLESH ? 30 : 12);
        // Blood level at the room's centre block.
        double b = blood((x0 + x1) / 2, (z0 + z1) / 2);
        // Furnishings stand against a wall, up to six per room.
        List<int[]> spots = new ArrayList<>();
        // Candidates are quiet columns touching a wall.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            if (quiet(x, z) && wallSide(x, z) != null) spots.add(new int[]{x, z});
        // Seeded from the build seed and node id, so shuffling draws nothing from r.
        Collections.shuffle(spots, new Random(seed + n));
        // Counts furnishings; separate from the field counting blocks.
        int placed = 0;
        for (int[] s : spots) {
            if (placed >= 6) break;
            int x = s[0], z = s[1];
            Direction w = wallSide(x, z);
            // The air test skips spots already filled, such as a bed's second half.
            if (w == null || !air(x, f + 1, z)) continue;
            Direction in = w.getOpposite();
            switch (k) {
                case CELLS -> {
                    // Pieces 0, 3 try a two-block wool slab bed running clockwise from the facing;
                    // if its side column is not free it becomes an ofuda, like pieces 2 and 5.
                    if (placed % 3 == 0 && air(x + in.getClockWise().getStepX(), f + 1, z + in.getClockWise().getStepZ())
                            && quiet(x + in.getClockWise().getStepX(), z + in.getClockWise().getStepZ())) {
                        for (int i = 0; i < 2; i++) set(x + in.getClockWise().getStepX() * i, f + 1, z + in.getClockWise().getStepZ() * i,
                                Blocks.WOOL_SLAB.white().defaultBlockState());
                    } else if (placed % 3 == 1) {
                        set(x, f + 1, z, Blocks.CAULDRON.defaultBlockState());
                    } else set(x, f + 2, z, OfudaBlock.onWall(in));
                }
                // A cauldron with a grey pane above it along the wall.
                case WASHROOM -> {
                    set(x, f + 1, z, Blocks.CAULDRON.defaultBlockState());
                    set(x, f + 2, z, pane(Blocks.STAINED_GLASS_PANE.lightGray(), in));
                }
                // A top slab as counter, a pane above it and a spruce stair one step in as a seat
                // where it fits.
                case VISITING -> {
                    set(x, f + 1, z, LabyrinthBlocks.TILE_SLAB.get().defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
                    set(x, f + 2, z, pane(Blocks.STAINED_GLASS_PANE.white(), in));
                    int sx = x + in.getStepX(), sz = z + in.getStepZ();
                    if (quiet(sx, sz) && air(sx, f + 1, sz)) set(sx, f + 1, sz, stairs(Blocks.SPRUCE_STAIRS, in, false));
                }
                // The stair faces the wall.
                case STATION -> set(x, f + 1, z, stairs(Blocks.CONCRETE_STAIRS.lightGray(), w, false));
                // Hung from the ceiling: a slab and an upside-down stair one step inward.
                case FLIPPED -> {
                    set(x, f + CEIL - 1, z, Blocks.SPRUCE_SLAB.defaultBlockState());
                    int sx = x + in.getStepX(), sz = z + in.getStepZ();
                    if (air(sx, f + CEIL - 1, sz)) set(sx, f + CEIL - 1, sz, stairs(Blocks.SPRUCE_STAIRS, in, true));
                }
                // Flesh one or two high, vines from the ceiling one step inward.
                case FLESH -> {
                    set(x, f + 1, z, net.minecraft.world.level.block.Blocks.NETHER_WART_BLOCK.defaultBlockState());
                    if (r.nextBoolean()) set(x, f + 2, z, net.minecraft.world.level.block.Blocks.NETHER_WART_BLOCK.defaultBlockState());
                    int sx = x + in.getStepX(), sz = z + in.getStepZ();
                    if (air(sx, f + CEIL - 1, sz)) {
                        set(sx, f + CEIL - 1, sz, Blocks.WEEPING_VINES_PLANT.defaultBlockState());
                        if (air(sx, f + CEIL - 2, sz)) set(sx, f + CEIL - 2, sz, Blocks.WEEPING_VINES.defaultBlockState());
                    }
                }
            }
            // Counted even when an optional part did not fit.
            placed++;
        }
        if (k == STATION) {
            // A tactile paving strip down the middle of the long axis.
            boolean alongX = x1 - x0 >= z1 - z0;
            int mid = alongX ? (z0 + z1) / 2 : (x0 + x1) / 2, a = alongX ? x0 : z0, e = alongX ? x1 : z1;
            for (int i = a; i <= e; i++) {
                int x = alongX ? i : mid, z = alongX ? mid : i;
                // Only columns at this room's floor height are paved.
                if (floor[x][z] == f) set(x, f, z, LabyrinthBlocks.TACTILE.get().defaultBlockState());
            }
        }
        // b 0.59 gives 6 stains, 11 in a flesh room; b 0.04 gives none.
        int stains = (int) Math.round(b * 10) + (k == FLESH ? 5 : 0);
        for (int i = 0; i < stains; i++) {
            int x = x0 + r.nextInt(x1 - x0 + 1), z = z0 + r.nextInt(z1 - z0 + 1);
            // Flipped rooms still draw positions but get no blood.
            if (k != FLIPPED && air(x, f + 1, z)) set(x, f + 1, z, LabyrinthBlocks.BLOOD.get().defaultBlockState());
        }
    }

    // Glass pane running along the wall that faces the given direction.
    private static BlockState pane(Block b, Direction facing) {
        // A pane facing north or south connects east and west, running parallel to its wall.
        boolean x = facing.getAxis() == Direction.Axis.Z;
        return b.defaultBlockState().setValue(CrossCollisionBlock.EAST, x)
                .setValue(CrossCollisionBlock.WEST, x)
                .setValue(CrossCollisionBlock.NORTH, !x)
                .setValue(CrossCollisionBlock.SOUTH, !x);
    }

    private static BlockState stairs(Block b, Direction facing, boolean upsideDown) {
        return b.defaultBlockState().setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, upsideDown ? Half.TOP : Half.BOTTOM);
    }

    // Spawns up to six mask curses in rooms and the finger bearer in the hall's lair.
    private @Nullable CursedSpirit spawn() {
        int masks = 0;
        // Rooms in node order, each with a 1 in 3 chance, until six curses exist.
        for (int i = 1; i < kind.size() && masks < 6; i++) {
            if (kind.get(i) == CORRIDOR || r.nextInt(3) != 0) continue;
            int[] c = rect.get(i);
            // This local m hides the shared position field inside the loop; after it, m is the
            // field again.
            CursedSpirit m = ModEntities.spirit(SpiritKind.MASK_CURSE).create(level, EntitySpawnReason.STRUCTURE);
            if (m == null) continue;
            // Centre of the room's first cell, one block above its floor.
            BlockPos at = o.offset(c[0] * P + 2, h[i] + 1, c[1] * P + 2);
            m.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, r.nextFloat() * 360, 0);
            m.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.STRUCTURE, null);
            m.setPersistenceRequired();
            level.addFreshEntity(m);
            masks++;
        }
        CursedSpirit fb = ModEntities.spirit(SpiritKind.FINGER_BEARER).create(level, EntitySpawnReason.STRUCTURE);
        // If the finger bearer can't be created, null goes back; curses already added stay.
        if (fb == null) return null;
        // The cleared box is 3 by 3 and four blocks tall from y 1 at the lair, carpets skipped.
        BlockPos at = lair(o);
        // Clear room around the spawn point, leaving the blood carpets in place.
        for (int y = 1; y <= 4; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (!(level.getBlockState(m.set(at.getX() + dx, at.getY() - 1 + y, at.getZ() + dz))
                    .getBlock() instanceof CarpetBlock))
                level.setBlock(m, AIR, 18);
        // Yaw 180 faces north, toward the entrance wall at z 0.
        fb.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, 180, 0);
        fb.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.STRUCTURE, null);
        fb.setPersistenceRequired();
        level.addFreshEntity(fb);
        return fb;
    }

    /**
     * Offsets from the origin; flag 18 updates clients without neighbour notifications or shape
     * updates.
     */
    private void set(int x, int y, int z, BlockState s) {
        level.setBlock(m.set(o.getX() + x, o.getY() + y, o.getZ() + z), s, 18);
        placed++;
    }
}
