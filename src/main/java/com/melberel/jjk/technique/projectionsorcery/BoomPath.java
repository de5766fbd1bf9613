package com.melberel.jjk.technique.projectionsorcery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

// Path finding over standable footholds. A foothold needs something solid (or
// water) underfoot and room for the body's own width and height; each step may
// rise at most one block and drop at most three.
final class BoomPath {

    static final int MAX_NODES = 6000;

    // Horizontal neighbour offsets, straight and diagonal.
    private static final int[][] DIRS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    // Height changes tried for each neighbour, in order of preference.
    private static final int[] DY = {0, 1, -1, -2, -3};

    /** Can {@code who} stand with its feet at {@code p}, given its own width? */
    static boolean standable(ServerLevel level, LivingEntity who, BlockPos p) {
        // Half-width is capped at 0.45 so even a wide body is tested inside one block column; a
        // 0.6-wide body gives 0.3, a 1.4-wide one 0.45.
        double hw = Math.min(0.45, who.getBbWidth() * 0.5);
        // The box starts 0.01 above the feet so the block surface being stood on does not count as
        // a collision.
        AABB body = new AABB(p.getX() + 0.5 - hw, p.getY() + 0.01, p.getZ() + 0.5 - hw,
                p.getX() + 0.5 + hw, p.getY() + who.getBbHeight(), p.getZ() + 0.5 + hw);
        if (!level.noCollision(who, body)) return false;
        if (level.getFluidState(p).is(FluidTags.LAVA)) return false;
        // There must be something underfoot to stand on: a block, or water
        // directly beneath when the position itself is above the water.
        AABB under = new AABB(p.getX() + 0.3, p.getY() - 0.2, p.getZ() + 0.3,
                p.getX() + 0.7, p.getY() + 0.01, p.getZ() + 0.7);
        // A collision in the thin slab under the feet means solid footing; water is only checked
        // when there is none.
        if (!level.noCollision(who, under)) return true;
        // Water counts as footing only from above it; a position already in water is not a
        // foothold.
        return level.getFluidState(p.below()).is(FluidTags.WATER)
                && !level.getFluidState(p).is(FluidTags.WATER);
    }

    /** The first standable foothold found at or near {@code at}, checking small height offsets. */
    static @Nullable BlockPos ground(ServerLevel level, LivingEntity who, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        // Tries the exact height first, then alternates down and up, preferring lower footholds at
        // equal distance, down to three below.
        for (int dy : new int[] {0, -1, 1, -2, 2, -3}) {
            if (standable(level, who, p.offset(0, dy, 0)))
                return p.offset(0, dy, 0);
        }
        return null;
    }

    /**
     * A* from {@code from} toward {@code to}, staying within {@code reach} blocks
     * horizontally of the start. If the goal is not reached, returns the route to
     * the closest node found when that is less than half the starting distance
     * away, otherwise null.
     */
    static @Nullable List<BlockPos> find(ServerLevel level, LivingEntity who,
                                         BlockPos from, BlockPos to, int reach) {
        // The queue is ordered by estimated total cost (cost so far plus straight-line distance to
        // the goal).
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.estimate, b.estimate));
        Map<BlockPos, Double> best = new HashMap<>();
        open.add(new Node(from, 0, heuristic(from, to), null));
        best.put(from, 0d);
        Node near = null;
        int n = 0;
        // The node limit bounds work per search; when it runs out the closest-node fallback below
        // still applies.
        while (!open.isEmpty() && n++ < MAX_NODES) {
            Node cur = open.poll();
            // Stale queue entries, superseded by a cheaper route to the same position, are
            // skipped; the epsilon absorbs floating-point noise.
            if (cur.cost > best.getOrDefault(cur.pos, Double.MAX_VALUE) + 1.0e-9) continue;
            // Being within one Manhattan step of the goal counts as arrival, so a goal that is not
            // itself standable can still be reached.
            if (cur.pos.distManhattan(to) <= 1) return trace(cur);
            if (near == null || heuristic(cur.pos, to) < heuristic(near.pos, to)) near = cur;
            for (int[] d : DIRS) {
                boolean diag = d[0] != 0 && d[1] != 0;
                // The reach limit is a square around the start, not around the current node, so
                // the whole search stays in a (2*reach+1)-wide box.
                if (Math.abs(cur.pos.getX() + d[0] - from.getX()) > reach
                        || Math.abs(cur.pos.getZ() + d[1] - from.getZ()) > reach) continue;
                for (int dy : DY) {
                    BlockPos nb = cur.pos.offset(d[0], dy, d[1]);
                    if (!standable(level, who, nb)) continue;
                    // Rising needs headroom above the current node; dropping needs the body to fit
                    // at the current height over the new column before falling; a diagonal needs
                    // both orthogonal neighbours clear so corners are not cut.
                    boolean ok = (dy <= 0 || level.noCollision(who, box(who, cur.pos.above())))
                            && (dy >= 0 || level.noCollision(who, box(who, cur.pos.offset(d[0], 0, d[1]))))
                            && (!diag || (level.noCollision(who, box(who, cur.pos.offset(d[0], Math.max(0, dy), 0)))
                            && level.noCollision(who, box(who, cur.pos.offset(0, Math.max(0, dy), d[1])))));
                    if (ok) {
                        // Cost example: a diagonal step that drops two blocks onto a foothold over
                        // water costs 1.414 + 1.2 + 0.3 = 2.914.
                        double g = cur.cost + (diag ? 1.414 : 1.0) + 0.6 * Math.abs(dy)
                                + (level.getFluidState(nb.below()).is(FluidTags.WATER) ? 0.3 : 0);
                        if (g < best.getOrDefault(nb, Double.MAX_VALUE) - 1.0e-9) {
                            best.put(nb, g);
                            open.add(new Node(nb, g, g + heuristic(nb, to), cur));
                        }
                    }
                    // Only the first standable height for this column is considered.
                    break;
                }
            }
        }
        // Partial routes are returned only when they more than halve the distance; starting 20
        // away, the closest node must be under 10 from the goal.
        return near != null && heuristic(near.pos, to) < heuristic(from, to) * 0.5 ? trace(near) : null;
    }

    private static AABB box(LivingEntity who, BlockPos p) {
        double hw = Math.min(0.45, who.getBbWidth() * 0.5);
        return new AABB(p.getX() + 0.5 - hw, p.getY() + 0.01, p.getZ() + 0.5 - hw,
                p.getX() + 0.5 + hw, p.getY() + who.getBbHeight(), p.getZ() + 0.5 + hw);
    }

    /**
     * Euclidean distance never exceeds the true step cost, since every step costs at least its
     * horizontal length.
     */
    private static double heuristic(BlockPos a, BlockPos b) { return Math.sqrt(a.distSqr(b)); }

    private static List<BlockPos> trace(Node n) {
        List<BlockPos> out = new ArrayList<>();
        // Inserting at the front yields the route in start-to-end order, beginning with the start
        // position.
        for (Node c = n; c != null; c = c.parent) out.add(0, c.pos);
        return out;
    }

    static List<Vec3> points(List<BlockPos> route) {
        List<Vec3> out = new ArrayList<>();
        for (BlockPos p : route) out.add(Vec3.atBottomCenterOf(p));
        return out;
    }

    // -- Free-space queries ---------------------------------------------------
    // These work in continuous space: the block search above asks where feet
    // may stand, these ask whether a body fits at an arbitrary point.

    /** Is there room for a body at this exact point, with footing below it? */
    static boolean clearAt(ServerLevel level, LivingEntity who, Vec3 feet) {
        // Unlike the block search, the full width plus a 0.08 margin is used, so free-space checks
        // are stricter than foothold checks.
        double hw = who.getBbWidth() * 0.5 + 0.08;
        AABB body = new AABB(feet.x - hw, feet.y + 0.01, feet.z - hw,
                feet.x + hw, feet.y + who.getBbHeight(), feet.z + hw);
        if (!level.noCollision(who, body)) return false;
        // Something solid just below, or water underneath, so it is not a free fall.
        AABB ground = new AABB(feet.x - 0.25, feet.y - 0.25, feet.z - 0.25,
                feet.x + 0.25, feet.y + 0.01, feet.z + 0.25);
        return !level.noCollision(who, ground)
                || level.getFluidState(BlockPos.containing(feet.x, feet.y - 0.5, feet.z)).is(FluidTags.WATER);
    }

    /**
     * Whether a body can move in a straight line from {@code a} to {@code b}: the
     * height difference must be small and every sample along the line clear.
     */
    static boolean straight(ServerLevel level, LivingEntity who, Vec3 a, Vec3 b) {
        // Straight moves never change height by more than 0.6, so steps up a full block must go
        // through the block search.
        if (Math.abs(a.y - b.y) > 0.6) return false;
        double len = a.distanceTo(b);
        // Samples every 0.25 blocks, excluding both ends; a segment shorter than 0.25 is accepted
        // without any check.
        for (double t = 0.25; t < len; t += 0.25)
            if (!clearAt(level, who, a.lerp(b, t / len))) return false;
        return true;
    }

    /**
     * From each kept point, jump to the furthest later point reachable in a
     * straight line, dropping the points in between.
     */
    static List<Vec3> smooth(ServerLevel level, LivingEntity who, List<Vec3> pts) {
        if (pts.size() < 3) return pts;
        List<Vec3> out = new ArrayList<>();
        out.add(pts.get(0));
        int i = 0;
        // j never falls below i + 1, so each pass advances at least one point and the loop ends;
        // adjacent points are kept even if not straight-walkable.
        while (i < pts.size() - 1) {
            int j = pts.size() - 1;
            // Furthest forward point we can see straight to.
            while (j > i + 1 && !straight(level, who, pts.get(i), pts.get(j))) j--;
            out.add(pts.get(j));
            i = j;
        }
        return out;
    }

    /** Spread points evenly along the polyline, {@code step} apart. */
    static List<Vec3> resample(List<Vec3> pts, double step) {
        List<Vec3> out = new ArrayList<>();
        if (pts.isEmpty()) return out;
        out.add(pts.get(0));
        double carry = 0;
        for (int i = 1; i < pts.size(); i++) {
            Vec3 a = pts.get(i - 1), b = pts.get(i);
            double len = a.distanceTo(b);
            // carry is the distance already travelled since the last emitted point, so spacing
            // stays even across segment joins.
            double t = step - carry;
            // A zero-length segment emits only when step equals carry; its t / len then divides
            // zero by zero.
            while (t <= len) {
                out.add(a.lerp(b, t / len));
                t += step;
            }
            carry = len - (t - step);
        }
        // The true end point is appended only if the last sample is more than 0.3 short of it.
        if (out.get(out.size() - 1).distanceTo(pts.get(pts.size() - 1)) > 0.3)
            out.add(pts.get(pts.size() - 1));
        return out;
    }

    /**
     * Bow a path sideways without bowing into terrain. The bulge is sine-shaped
     * so the head and tail stay pinned to the real start and end.
     */
    static List<Vec3> bend(ServerLevel level, LivingEntity who, List<Vec3> pts, double amp, RandomSource r) {
        if (pts.size() < 3) return pts;
        Vec3 a = pts.get(0), b = pts.get(pts.size() - 1);
        Vec3 dir = b.subtract(a).horizontal();
        if (dir.lengthSqr() < 1.0e-4) return pts;
        Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize().scale(r.nextBoolean() ? 1 : -1);
        List<Vec3> out = new ArrayList<>();
        int n = pts.size() - 1;
        for (int i = 0; i <= n; i++) {
            Vec3 p = pts.get(i);
            // sin(pi*i/n) is zero at both ends and amp at the middle; with n = 10, point 5 moves
            // the full amp and point 1 about 0.31 amp.
            double k = Math.sin(Math.PI * i / n) * amp;
            Vec3 q = p.add(side.scale(k));
            // Keep a bulge point only where there is room for it.
            out.add((i == 0 || i == n || !clearAt(level, who, q)) ? p : q);
        }
        // A bulged point whose legs are not straight-walkable falls back to the original.
        for (int i = 1; i < n; i++) {
            // The forward leg is checked against the unbent next point, since that one has not
            // been validated yet.
            if (!straight(level, who, out.get(i - 1), out.get(i))
                    || !straight(level, who, out.get(i), pts.get(Math.min(n, i + 1))))
                out.set(i, pts.get(i));
        }
        return out;
    }

    // -- Free curves ----------------------------------------------------------

    /**
     * A curved approach to {@code t} that swings out to one side and arrives
     * beside it. Both sides are tried; the walkable one with the best score
     * (shorter, toward where the caster looks, away from where the target faces)
     * wins. Null when the target is too close or neither side can be walked.
     */
    static @Nullable List<Vec3> curve(ServerLevel level, LivingEntity c, LivingEntity t) {
        Vec3 cp = c.position(), tp = t.position();
        Vec3 flat = tp.subtract(cp).horizontal();
        double d = flat.length();
        // Targets closer than 2.5 blocks horizontally get no arc.
        if (d < 2.5) return null;              // too close for an arc
        flat = flat.scale(1 / d);
        double hw = t.getBbWidth() * 0.5;
        // How far the curve swings out to the side.
        double out = Math.clamp(d * 0.4, 3.5, 8.0);
        // Sideways distance from the target at arrival.
        double reach = hw + 0.9;
        Vec3 aim = c.getLookAngle().horizontal();
        Vec3 seen = t.getLookAngle().horizontal();

        // Try a bow on each side and keep the better-scoring walkable one.
        List<Vec3> best = null;
        double bestScore = -1.0e9;
        for (int sign = -1; sign <= 1; sign += 2) {
        Vec3 bow = new Vec3(-flat.z * sign, 0, flat.x * sign);
        Vec3 p1 = cp.add(flat.scale(d * 0.20)).add(bow.scale(out * 1.1));
        // The second control point sits beyond the arrival point, outside the arrival offset and
        // past the target along the line, so the curve hooks in from the side.
        Vec3 p2 = tp.add(bow.scale(reach + out * 1.1)).add(flat.scale(out * 0.25));
        Vec3 p3 = tp.add(bow.scale(reach));
        double len = d * 1.3 + out;
        // At d = 10 and out = 4 the estimated length is 17, giving 12 guide points.
        int n = Math.max(4, (int) Math.ceil(len / 1.5));   // one guide point per ~1.5 blocks

        // Cubic Bezier in the horizontal plane, height interpolated linearly.
        List<Vec3> guide = new ArrayList<>();
        // Guide points start at i = 1; the caster's own position is added by walk as the first
        // footfall.
        for (int i = 1; i <= n; i++) {
            double u = i / (double) n, v = 1 - u;
            Vec3 q = cp.scale(v * v * v)
                    .add(p1.scale(3 * v * v * u))
                    .add(p2.scale(3 * v * u * u))
                    .add(p3.scale(u * u * u));
            guide.add(new Vec3(q.x, cp.y + (tp.y - cp.y) * u, q.z));
        }

        List<Vec3> route = walk(level, c, guide);
        if (route == null) continue;
        double walk = 0;
        for (int i = 1; i < route.size(); i++) walk += route.get(i - 1).distanceTo(route.get(i));
        // Higher scores win: each block of walking costs 1, bowing toward the caster's look adds
        // up to 1.5, bowing toward the target's facing subtracts up to 1, and up to 0.2 of noise
        // breaks ties.
        double sc = -walk + 1.5 * aim.dot(bow) - seen.dot(bow) + c.getRandom().nextDouble() * 0.2;
        if (sc > bestScore) {
            bestScore = sc;
            best = route;
        }
        }
        return best == null ? null : soften(level, c, resample(best, 1.0));
    }

    /**
     * Turn a guide line into footfalls, connecting neighbours with A* wherever
     * the straight line between them is blocked. Guide points that cannot be
     * reached are skipped; returns null if the last one cannot be reached.
     */
    private static @Nullable List<Vec3> walk(ServerLevel level, LivingEntity c, List<Vec3> guide) {
        List<Vec3> out = new ArrayList<>();
        Vec3 prev = c.position();
        out.add(prev);
        for (int i = 0; i < guide.size(); i++) {
            boolean end = i == guide.size() - 1;
            Vec3 g = guide.get(i);
            BlockPos gb = ground(level, c, g);
            if (gb == null) { if (end) return null; continue; }
            // Prefer the exact guide point at foothold height, else the block centre.
            Vec3 q = new Vec3(g.x, gb.getY(), g.z);
            // If the exact point does not fit, the block centre is used; it is not rechecked here.
            if (!clearAt(level, c, q)) q = Vec3.atBottomCenterOf(gb);
            if (straight(level, c, prev, q)) { out.add(q); prev = q; continue; }
            // Blocked: route around it with the block search.
            BlockPos pb = ground(level, c, prev);
            List<BlockPos> leg = pb == null ? null
                    : find(level, c, pb, gb, (int) Math.ceil(prev.distanceTo(q)) + 6);
            // The leg is rejected when the search only got close without arriving beside the guide
            // foothold.
            if (leg == null || leg.size() < 2 || leg.getLast().distManhattan(gb) > 1) {
                if (end) return null;
                continue;
            }
            List<Vec3> pts = smooth(level, c, points(leg));
            // The first smoothed point repeats the start foothold, so it is dropped.
            out.addAll(pts.subList(1, pts.size()));
            prev = out.getLast();
            // If the guide point still cannot be walked to straight from the leg's end, the route
            // continues from the leg's end instead.
            if (!straight(level, c, prev, q)) {
                continue;
            }
            out.add(q);
            prev = q;
        }
        return out;
    }

    /**
     * Pull flat corners toward their neighbours wherever the moved point stays
     * clear and both new legs remain straight-walkable. Runs two passes.
     */
    private static List<Vec3> soften(ServerLevel level, LivingEntity who, List<Vec3> pts) {
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 1; i < pts.size() - 1; i++) {
                Vec3 a = pts.get(i - 1), p = pts.get(i), b = pts.get(i + 1);
                // Only points level with both neighbours are moved, so no height steps are
                // introduced.
                if (Math.abs(a.y - p.y) > 0.001 || Math.abs(b.y - p.y) > 0.001) continue;
                // The point moves halfway toward the midpoint of its neighbours.
                Vec3 q = new Vec3((a.x + b.x) * 0.25 + p.x * 0.5, p.y, (a.z + b.z) * 0.25 + p.z * 0.5);
                if (clearAt(level, who, q) && straight(level, who, a, q) && straight(level, who, q, b))
                    pts.set(i, q);
            }
        }
        return pts;
    }

    private BoomPath() {}

    private record Node(BlockPos pos, double cost, double estimate, @Nullable Node parent) {
        public @Nullable Node parent() {
            return parent;
        }
    }
}
