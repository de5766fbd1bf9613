/*
 * Scripted client-side run that places a Shibuya site, checks its pieces, chests, NPCs, walkable
 * levels and subway joins, then takes a series of camera captures. plan queues everything through
 * the step callback, each body paired with a count, and server-side bodies go through server so a
 * thrown exception becomes a failing check. The placement step fills the shared sp and pieces
 * fields that every later check and view step reads, so it has to run first. When sp is null, the
 * checks and camera moves are skipped. check tallies pass and fail, and the final step logs them.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.world.ShibuyaCityPiece;
import com.melberel.jjk.world.ShibuyaPiece;
import com.melberel.jjk.world.ShibuyaSubwayPiece;
import com.melberel.jjk.world.SiteKind;
import com.melberel.jjk.world.SitePlacer;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Checks and captures for the Shibuya site.
 *
 * <p>Spectator flight with the HUD hidden, plus @c /time set to pin the light -
 * captures from above, along the street and down in the station levels.
 *
 * <ol>
 *   <li>place a seeded, north-facing Shibuya on dry ground, mobs frozen</li>
 *   <li>piece count: the city blocks round the centre and the subway tunnels</li>
 *   <li>both chest populations: station stock underground, ruins dressing on the street</li>
 *   <li>NPC census: the named cast, sorcerers, curse users and curses</li>
 *   <li>curses down on B5F by the Prison Realm spot</li>
 *   <li>every level and the seal spot are walkable from the street</li>
 *   <li>the subway lines run into their platforms, facing NORTH then EAST</li>
 * </ol>
 */
public final class B9WShibuyaAutoTest {

    /**
     * Running totals bumped by check and logged once by the last step of plan.
     */
    static int pass, fail;
    /**
     * The north-facing main piece, written inside a server step and read later by the view
     * suppliers. The east-facing placement does not replace it.
     */
    static volatile ShibuyaPiece sp;
    /**
     * Set only by a NORTH placement, so the piece count always describes the first site.
     */
    static volatile List<StructurePiece> pieces;

    /**
     * Any Exception from the body is logged and recorded as one failing "step ran" check instead
     * of escaping r.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); }
            catch (Exception e) { JJK.LOGGER.error("[R13] step failed", e); check("step ran", false, e.toString()); }
        });
    }

    /**
     * The detail object is logged after the verdict, which lets a failure show the measured
     * numbers.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /** Sets the HUD to the wanted state (toggles only when it differs). */
    static void hideHud(boolean hide) {
        // Toggling unconditionally would flip a HUD that is already in the wanted state, so the
        // current state is compared first.
        Hud hud = Minecraft.getInstance().gui.hud;
        if (hud.isHidden() != hide) hud.toggle();
    }

    /** A world point at a local (x, y, z) offset inside the placed Shibuya. */
    static Vec3 at(double x, double y, double z) {
        // Each coordinate is floored to a block, mapped through worldPos, and placed at that
        // block's bottom centre. Only y keeps its fraction: at(17.5, 4.5, 10.5) maps block (17, 4,
        // 10) and then adds 0.5 up.
        int fy = (int) Math.floor(y);
        return Vec3.atBottomCenterOf(sp.worldPos((int) Math.floor(x), fy, (int) Math.floor(z)))
                .add(0, y - fy, 0);
    }

    /** Teleports the player so the view ray points from @p eye at @p target. */
    static void look(ServerPlayer p, Vec3 eye, Vec3 target) {
        Vec3 d = target.subtract(eye);
        // Yaw 0 faces +z, so a target due east with d = (1, 0, 0) gives atan2(-1, 0) = -90
        // degrees. Pitch is negated so that a target below, with negative d.y, gives a positive,
        // downward pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y,
                Math.sqrt(d.x * d.x + d.z * d.z)));
        // The player's feet are put one eye height below the eye point, so the camera sits exactly
        // at eye.
        p.teleportTo(p.level(), eye.x, eye.y - p.getEyeHeight(), eye.z,
                Set.of(), yaw, pitch, true);
    }

    /** Searches a grid of candidate spots for one whose surroundings are dry land
     *  above sea level; falls back to y 80 at the start spot. */
    static BlockPos dry(ServerLevel level, int x0, int z0) {
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        RandomState rs = level.getChunkSource().randomState();
        // Candidates form a 10-wide grid 400 blocks apart, for example i = 23 tests x0 + 1200, z0
        // + 800. Each candidate samples a 13 x 13 grid at 20-block spacing over plus or minus 120.
        for (int i = 0; i < 200; i++) {
            int x = x0 + (i % 10) * 400, z = z0 + (i / 10) * 400;
            boolean ok = true;
            int top = 0;
            for (int dx = -120; dx <= 120 && ok; dx += 20) {
                for (int dz = -120; dz <= 120 && ok; dz += 20) {
                    int g = gen.getFirstOccupiedHeight(x + dx, z + dz,
                            Heightmap.Types.OCEAN_FLOOR_WG, level, rs);
                    int t = gen.getFirstOccupiedHeight(x + dx, z + dz,
                            Heightmap.Types.WORLD_SURFACE_WG, level, rs);
                    // A point fails if the surface heightmap is above the ocean-floor one, meaning
                    // something like water sits on the ground, or if the ground is not at least
                    // two above sea level.
                    ok = t <= g && g > gen.getSeaLevel() + 1;
                    // The returned Y is the highest ground sampled, so the site sits level with
                    // the tallest point checked.
                    top = Math.max(top, g);
                }
            }
            if (ok) return new BlockPos(x, top, z);
        }
        // Reached only when all 200 candidates fail.
        return new BlockPos(x0, 80, z0);
    }

    /** Places a Shibuya at @p corner, freezes the mobs around it and returns its main piece. */
    static ShibuyaPiece place(ServerLevel level, BlockPos corner, Direction facing, long seed) {
        // Loads every chunk from 100 blocks before to 150 after the corner on both axes before
        // placing; >> 4 turns block coordinates into chunk coordinates and floors negatives.
        for (int cx = (corner.getX() - 100) >> 4; cx <= (corner.getX() + 150) >> 4; cx++)
            for (int cz = (corner.getZ() - 100) >> 4; cz <= (corner.getZ() + 150) >> 4; cz++)
                level.getChunk(cx, cz);

        List<StructurePiece> ps = SitePlacer.place(level, SiteKind.SHIBUYA, corner,
                facing, seed, 0, true);
        // A null list means placement failed, and callers then see a null piece.
        if (ps == null) return null;
        BoundingBox all = StructurePiece.createBoundingBox(ps.stream());
        // The union box grown by 8 also catches mobs standing just outside the pieces, and
        // switching off their AI keeps them still for the counts and captures.
        for (Mob m : level.getEntitiesOfClass(Mob.class, AABB.of(all).inflate(8)))
            m.setNoAi(true);
        DomainManager.collapseAll(); // clear any active domains
        if (facing == Direction.NORTH) pieces = ps; // kept for the piece count step
        // Returns the first ShibuyaPiece in the list; if there is none, the result is null.
        for (StructurePiece piece : ps)
            if (piece instanceof ShibuyaPiece s) return s;
        return null;
    }

    // walk helpers: a flood fill of the spots a player can stand on and reach
    static boolean passable(ServerLevel l, BlockPos p) {
        // A block is passable when it has no collision shape at all, so non-colliding blocks count
        // as air.
        return l.getBlockState(p).getCollisionShape(l, p).isEmpty();
    }

    static boolean standable(ServerLevel l, BlockPos p) {
        // Needs room for feet and head plus something solid underfoot.
        return passable(l, p) && passable(l, p.above()) && !passable(l, p.below());
    }

    /** Flood-fills the standable spots a player could walk to from @p start. */
    static Set<BlockPos> walk(ServerLevel l, BlockPos start, BoundingBox box) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        seen.add(start);
        q.add(start);
        // The fill stops once 400,000 spots have been seen, so a very open area can yield a
        // partial set.
        while (!q.isEmpty() && seen.size() < 400_000) {
            BlockPos p = q.poll();
            for (Direction d : Direction.Plane.HORIZONTAL)
                for (int dy = -1; dy <= 1; dy++) {
                    // Each move goes one block sideways and at most one block up or down.
                    BlockPos n = p.relative(d).above(dy);
                    // Keeping to the box stops the fill from spreading across the surrounding
                    // world.
                    if (!box.isInside(n) || seen.contains(n) || !standable(l, n)) continue;
                    // Stepping up, the head rises into the block two above the current spot, which
                    // must be clear.
                    if (dy == 1 && !passable(l, p.above(2))) continue; // up-step headroom
                    // Stepping down, the head passes through the block at the old head height in
                    // front, which is two above the lower destination.
                    if (dy == -1 && !passable(l, n.above(2))) continue; // down-step headroom
                    seen.add(n);
                    q.add(n);
                }
        }
        return seen;
    }

    static boolean near(Set<BlockPos> reached, BlockPos target) {
        // Accepts any reached spot in a 5 x 3 x 5 cube around the target, so a target that is not
        // itself standable still counts.
        for (BlockPos q : BlockPos.betweenClosed(target.offset(-2, -1, -2), target.offset(2, 1, 2)))
            if (reached.contains(q)) return true;
        return false;
    }

    // Both lines have to run into their platforms: samples on the line's centre
    // read air outside the site and just inside it, on both sides.
    static void joins(ServerLevel level, ShibuyaPiece s, String tag) {
        boolean hanzomonJoins = false;
        // The Hanzomon check passes if either z 23 or z 24 is clear at all four samples at local y
        // -15. Those samples are x -3 and 50 outside the site and x 1 and 46 just inside.
        for (int z = 23; z <= 24; z++)
            hanzomonJoins |= level.getBlockState(s.worldPos(-3, -15, z)).isAir()
                    && level.getBlockState(s.worldPos(50, -15, z)).isAir()
                    && level.getBlockState(s.worldPos(1, -15, z)).isAir()
                    && level.getBlockState(s.worldPos(46, -15, z)).isAir();
        // The Fukutoshin line uses a single column at x 24, y -26, sampled the same way along z.
        boolean fukutoshinJoins = level.getBlockState(s.worldPos(24, -26, -3)).isAir()
                && level.getBlockState(s.worldPos(24, -26, 50)).isAir()
                && level.getBlockState(s.worldPos(24, -26, 1)).isAir()
                && level.getBlockState(s.worldPos(24, -26, 46)).isAir();
        check(tag + ": the Hanzomon line runs into the B3 platforms", hanzomonJoins, "");
        check(tag + ": the Fukutoshin line runs into the B5F platform", fukutoshinJoins, "");
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        step.accept(5, () -> command.accept("gamemode spectator @s"));
        // Midday light for the daytime captures.
        step.accept(5, () -> command.accept("time set 6000"));
        step.accept(5, () -> server(p -> {
            ServerLevel level = p.level();
            long t0 = System.nanoTime();
            // The search for dry land starts 2000 blocks along +x from the player.
            BlockPos spot = dry(level, p.getBlockX() + 2000, p.getBlockZ());
            p.teleportTo(level, spot.getX(), spot.getY() + 40, spot.getZ(), Set.of(), 0f, 60f, true);
            // The corner is 24 blocks west and north of the dry spot, with a fixed seed so every
            // run builds the same site.
            sp = place(level, spot.offset(-24, 0, -24), Direction.NORTH, 373177L);
            JJK.LOGGER.info("[R13] info Shibuya placed in {} ms", (System.nanoTime() - t0) / 1_000_000L);
            // The piece count goes into the detail, or 0 when no list was kept.
            check("Shibuya placed", sp != null && pieces != null, pieces == null ? 0 : pieces.size());
            // Aims down from high above local (24, 70, 0) towards the middle of the site.
            if (sp != null) look(p, at(24, 70, 0), at(24, 0, 26));
        }));
        // This step carries the largest count in the setup.
        step.accept(200, () -> hideHud(true));
        step.accept(5, () -> server(p -> {
            if (sp == null) return;
            ServerLevel level = p.level();

            int city = 0, subway = 0;
            for (StructurePiece piece : pieces) {
                if (piece instanceof ShibuyaCityPiece) city++;
                if (piece instanceof ShibuyaSubwayPiece) subway++;
            }
            // Expects at least 16 city pieces and exactly 8 subway pieces.
            check("a 5 x 5 city round the centre and the subway under it", city >= 16 && subway == 8,
                    city + " blocks, " + subway + " tunnels");

            // chests: station loot below ground level, ruins loot anywhere
            BoundingBox box = sp.getBoundingBox();
            int station = 0, ruins = 0;
            // The world Y of local origin marks street level, and station chests only count
            // strictly below it.
            int ground = sp.worldPos(0, 0, 0).getY();
            // Every chunk overlapping the box is scanned, and block entities outside the box are
            // skipped, because chunks reach past it.
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++)
                    for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
                        if (!box.isInside(be.getBlockPos())) continue;
                        // Only randomizable containers with a loot table set are counted.
                        if (!(be instanceof RandomizableContainerBlockEntity c) || c.getLootTable() == null) continue;
                        String id = c.getLootTable().identifier().getPath();
                        if (id.equals("chests/shibuya_station") && be.getBlockPos().getY() < ground) station++;
                        if (id.equals("chests/shibuya_ruins")) ruins++;
                    }
            check("station chests underground, ruins chests on the street", station >= 2 && ruins >= 4,
                    station + " station, " + ruins + " ruins");

            // NPC census over the site and the city round it
            AABB area = AABB.of(box).inflate(110, 10, 110);
            int named = 0, sorcerers = 0, users = 0;
            Set<String> who = new HashSet<>();
            for (SorcererNpc n : level.getEntitiesOfClass(SorcererNpc.class, area)) {
                // Every non-generic kind counts as named cast, and its id goes into who for the
                // detail.
                if (!n.kind().isGeneric()) {
                    named++;
                    who.add(n.kind().id);
                }
                // Sorcerers and curse users are counted apart; a sorcerer is never counted as a
                // curse user.
                if (n.kind().isSorcerer()) sorcerers++;
                else if (n.kind().faction == NpcKind.Faction.CURSE_USER) users++;
            }
            int curses = level.getEntitiesOfClass(CursedSpirit.class, area).size();
            check("the crossing has its named cast", named >= 3, who);
            // The curse-user side is also met by a named haruta or geto, even when no other curse
            // user is found.
            check("all three sides are there (crossing + city)",
                    sorcerers > 0 && curses > 0 && (users > 0 || who.contains("haruta") || who.contains("geto")),
                    sorcerers + " sorcerers, " + users + " curse users, " + curses + " curses");

            BlockPos seal = sp.sealSpot();
            // A box around the seal block grown by 12 on x, 3 on y and 26 on z.
            int deep = level.getEntitiesOfClass(CursedSpirit.class, new AABB(seal).inflate(12, 3, 26)).size();
            check("curses / transfigured humans down on B5F", deep >= 1, deep);

            // reachability from the street to every level
            BlockPos[] spots = sp.levelSpots();
            // spots[0] is the street start; the detail shows the block beneath it.
            check("the street spot is standable", standable(level, spots[0]), level.getBlockState(spots[0].below()));
            // One block of slack round the box lets the fill use the site's outer edge.
            Set<BlockPos> reach = walk(level, spots[0], box.inflatedBy(1));
            // Names are matched to levelSpots by index, street first.
            String[] names = {"street", "B1 concourse", "B2 transfer level", "B3 Hanzomon platform",
                    "B5F Fukutoshin platform"};
            // Starts at 1 because the street is the fill's own start.
            for (int i = 1; i < spots.length; i++)
                check("walk from the street to the " + names[i], near(reach, spots[i]),
                        spots[i].toShortString() + " / " + reach.size() + " reached");
            check("walk to the Prison Realm spot on B5F", near(reach, seal), seal.toShortString());

            joins(level, sp, "north-facing");
            // Sets the camera for the top capture in the next step.
            look(p, at(24, 62, 22), at(24, 0, 25));
        }));
        step.accept(40, () -> shot.accept("r13_b9w_shibuya_top"));
        view(step, shot, "aerial_sw", () -> new Vec3[]{at(-6, 62, -8), at(24, 2, 24)});
        view(step, shot, "aerial_ne", () -> new Vec3[]{at(56, 62, 58), at(22, 2, 22)});
        view(step, shot, "aerial_low", () -> new Vec3[]{at(24, 30, -2), at(24, 2, 30)});
        view(step, shot, "street_crossing", () -> new Vec3[]{at(17.5, 4.5, 10.5), at(24, 5, 40)});
        view(step, shot, "street_station", () -> new Vec3[]{at(31.5, 4.2, 34.5), at(20, 4, 6)});
        view(step, shot, "street_109", () -> new Vec3[]{at(27.5, 4, 30.5), at(5, 16, 8)});
        view(step, shot, "walkway_a", () -> new Vec3[]{at(12.5, 7.6, 11.5), at(12.5, 7, 34)});
        view(step, shot, "under_walkway_c", () -> new Vec3[]{at(23.5, 2.6, 33.5), at(24, 4, 46)});
        view(step, shot, "ginza", () -> new Vec3[]{at(47.5, 15, 15.5), at(37, 12, 3)});
        // An empty body used only as a pause between the street and station captures.
        step.accept(600, () -> {});
        view(step, shot, "b1_gates", () -> new Vec3[]{at(24.5, -3.4, 11.5), at(24, -4.5, 24)});
        view(step, shot, "b1_shops", () -> new Vec3[]{at(13.5, -3.2, 17.5), at(13, -4.5, 7)});
        view(step, shot, "b1_shops_east", () -> new Vec3[]{at(25.5, -3.2, 15.5), at(29, -4, 7)});
        view(step, shot, "b1_breach", () -> new Vec3[]{at(18.5, -3.4, 22.5), at(25, -3, 27)});
        view(step, shot, "b2_transfer", () -> new Vec3[]{at(40.5, -9.4, 33.5), at(12, -10.5, 33)});
        view(step, shot, "b3_platform", () -> new Vec3[]{at(44.5, -16.4, 31.5), at(6, -17.5, 22)});
        view(step, shot, "b5_escalator", () -> new Vec3[]{at(24.5, -26.8, 44.8), at(24, -22, 31)});
        view(step, shot, "b5_platform", () -> new Vec3[]{at(24.5, -27.4, 6.5), at(24, -28.5, 30)});
        view(step, shot, "b5_seal", () -> new Vec3[]{at(24.5, -25.2, 16.5), at(24, -30, 24)});
        // Night for two repeat captures, then midday again.
        step.accept(5, () -> command.accept("time set 18000"));
        view(step, shot, "night_crossing", () -> new Vec3[]{at(17.5, 4.5, 10.5), at(24, 5, 40)});
        view(step, shot, "night_aerial", () -> new Vec3[]{at(-6, 62, -8), at(24, 2, 24)});
        step.accept(5, () -> command.accept("time set 6000"));
        // Turns the HUD back on before the last placement.
        step.accept(2, () -> hideHud(false));
        step.accept(5, () -> server(p -> {
            ServerLevel level = p.level();
            // A second site 800 blocks along +x and +z with a different seed. It checks that the
            // joins hold when the site is rotated.
            BlockPos spot = dry(level, p.getBlockX() + 800, p.getBlockZ() + 800);
            ShibuyaPiece east = place(level, spot.offset(-24, 0, -24), Direction.EAST, 58801L);
            check("an east-facing Shibuya placed", east != null, "");
            if (east != null) joins(level, east, "east-facing");
        }));
        // Final tally across every check, including steps that threw.
        step.accept(20, () -> JJK.LOGGER.info("[R13] b9w_shibuya DONE pass={} fail={}", pass, fail));
    }

    /** Moves the camera to the supplied eye / target pair, then takes a named capture. */
    static void view(BiConsumer<Integer, Runnable> step, Consumer<String> shot, String name, Supplier<Vec3[]> where) {
        // The supplier runs when the step runs, so at() reads sp as it stands then. If sp is null,
        // only the camera move is skipped and the capture is still taken.
        step.accept(30, () -> server(p -> {
            if (sp == null) return;
            Vec3[] v = where.get();
            look(p, v[0], v[1]);
        }));
        step.accept(5, () -> shot.accept("r13_b9w_shibuya_" + name));
    }

    /**
     * Holds only static members, so it cannot be instantiated.
     */
    private B9WShibuyaAutoTest() {}
}
