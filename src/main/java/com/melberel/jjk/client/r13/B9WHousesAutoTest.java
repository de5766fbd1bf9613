/*
 * Builds an ordered script of delayed steps for a caller to run: plan hands each step and its
 * delay to s, server-side steps go through server, and screenshot steps call shot by name. The
 * steps share static state: base is set once by the setup step, pieces is written by each site's
 * placement step and read by that site's check, camera and screenshot steps, and pass and fail are
 * tallied by check and logged by the last step. Each Case holds a site kind, a seed picked by
 * seedWhere, its own checks, and camera rows paired by index with room names. Steps must run in
 * the order plan submits them, because later steps read state that earlier ones wrote.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.world.FushiguroHousePiece;
import com.melberel.jjk.world.GroundPiece;
import com.melberel.jjk.world.InumakiHousePiece;
import com.melberel.jjk.world.JPiece;
import com.melberel.jjk.world.SiteKind;
import com.melberel.jjk.world.SitePlacer;
import com.melberel.jjk.world.SiteStructure;
import com.melberel.jjk.world.ZeninEstatePiece;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Visual check of the three clan houses (Inumaki, Fushiguro, Zen'in).
 *
 * <p>Each site is placed near the sandbox base, then the server-side half
 * ({@link #common} and each case's checks) verifies what a screenshot can
 * hide: nobody is standing inside a block, nobody will despawn, the chests
 * carry the right loot table, and the right residents are home. After that
 * the camera takes aerial shots of the whole site and one shot per room.
 */
public final class B9WHousesAutoTest {

    /**
     * Set in the first server step, from DevAutoTest.resetPos when present, else the player's
     * position; every site anchor is offset from it, so no site step may run before that step.
     */
    static BlockPos base;
    /**
     * Only check increments pass and fail, and no shown code resets them, so repeated runs of plan
     * in one session add to the same totals.
     */
    static int pass;
    static int fail;

    /**
     * rooms and cams are parallel: rooms[k] names the screenshot taken from cams[k], and each cams
     * row holds six piece-local coordinates, eye x, y, z then target x, y, z, which go through
     * local.
     */
    record Case(SiteKind kind, long seed,
                        BiConsumer<ServerLevel, JPiece> checks,
                        String[] rooms, int[][] cams) {}

    /**
     * Runs r with the player through R5AutoTest.server; any Exception is logged and counted as a
     * failed "step ran" check instead of propagating out of the step.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(player -> {
            try {
                r.accept(player);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Logs one PASS or FAIL line per assertion; detail only feeds the log message, so a list or
     * block state shows up in its printed form.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Returns the first seed from 1 to 99,999 that satisfies want; when none does it quietly
     * returns 1, so the case still runs with a seed that does not meet the predicate.
     */
    static long seedWhere(java.util.function.LongPredicate want) {
        for (long s = 1; s < 100_000; s++) {
            if (want.test(s)) {
                return s;
            }
        }
        return 1;
    }

    /**
     * Grows the piece's box by 2 blocks on every side so entities standing at the walls or just
     * past them are still found.
     */
    static AABB area(StructurePiece b) {
        return AABB.of(b.getBoundingBox()).inflate(2);
    }

    static List<SorcererNpc> npcs(ServerLevel level, StructurePiece b) {
        return level.getEntitiesOfClass(SorcererNpc.class, area(b));
    }

    /**
     * Turns NPCs into their kind ids, used as readable log detail.
     */
    static List<String> kinds(List<SorcererNpc> list) {
        return list.stream().map(h -> h.kind().id).toList();
    }

    /**
     * Visits every position of the piece's box, bounds inclusive, and records the loot table id of
     * each randomizable container that still holds one; a container whose loot has already been
     * rolled has a null table and is left out.
     */
    static List<String> lootTables(ServerLevel level, StructurePiece b) {
        List<String> out = new ArrayList<>();
        var bb = b.getBoundingBox();
        for (var p : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(),
                bb.maxX(), bb.maxY(), bb.maxZ())) {
            if (level.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity
                    .RandomizableContainerBlockEntity c && c.getLootTable() != null) {
                out.add(c.getLootTable().identifier().toString());
            }
        }
        return out;
    }

    /** Things that should be true of every house, whatever the roster. */
    static void common(ServerLevel level, StructurePiece b, String n) {
        // Gathers the NPCs, cursed spirits and wolves in the grown area; only these three classes
        // are tested for being stuck or able to despawn.
        List<Entity> everyone = new ArrayList<>();
        everyone.addAll(npcs(level, b));
        everyone.addAll(level.getEntitiesOfClass(CursedSpirit.class, area(b)));
        everyone.addAll(level.getEntitiesOfClass(Wolf.class, area(b)));
        List<String> stuck = new ArrayList<>();
        List<String> loose = new ArrayList<>();
        for (Entity e : everyone) {
            // Shrinking the box by 0.06 keeps an entity that only touches a floor or wall from
            // counting; only a real overlap with a block's collision marks it as stuck.
            if (!level.noCollision(e, e.getBoundingBox().deflate(0.06))) {
                stuck.add(e.getName().getString() + "@"
                        + e.blockPosition().toShortString());
            }
            // Only Mobs carry the persistence flag; a mob without it can be despawned once no
            // player is near.
            if (e instanceof net.minecraft.world.entity.Mob m
                    && !m.isPersistenceRequired()) {
                loose.add(e.getName().getString());
            }
        }
        check(n + ": nobody stuck in a block", stuck.isEmpty(), stuck);
        check(n + ": everyone persistent", loose.isEmpty(), loose);
    }

    /**
     * Closes any open screen first so the shot shows the world, then toggles the HUD only when its
     * hidden state differs from hide, so calling hud(true) twice still leaves it hidden.
     */
    static void hud(boolean hide) {
        if (Minecraft.getInstance().gui.screen() != null) {
            Minecraft.getInstance().gui.setScreen(null);
        }
        var hud = Minecraft.getInstance().gui.hud;
        if (hud.isHidden() != hide) {
            hud.toggle();
        }
    }

    /**
     * Derives yaw and pitch from the direction eye to at: d = (0, 0, 1) gives yaw 0, d = (1, 0, 0)
     * gives yaw -90, and d = (0, 1, 1) gives pitch -45, looking up. Feet go eye height below eye
     * so the camera sits exactly at eye.
     */
    static void look(ServerPlayer p, Vec3 eye, Vec3 at) {
        Vec3 d = at.subtract(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(
                Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        p.teleportTo(p.level(), eye.x, eye.y - p.getEyeHeight(), eye.z,
                Set.of(), yaw, pitch, true);
    }

    /**
     * Floors each coordinate to a block, maps it through jp.worldPos and returns that block's
     * center; a fractional input such as w / 2 = 12.5 lands on block 12.
     */
    static Vec3 local(JPiece jp, double x, double y, double z) {
        return Vec3.atCenterOf(jp.worldPos(
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
    }

    static List<Case> cases() {
        List<Case> out = new ArrayList<>();

        // The seed must give a two-entry roster that includes INUMAKI.
        long ina = seedWhere(s -> InumakiHousePiece.roster(s).contains(NpcKind.INUMAKI)
                && InumakiHousePiece.roster(s).size() == 2);
        out.add(new Case(SiteKind.INUMAKI, ina, (level, jp) -> {
            // Recomputes the same roster from ina so the retainer count can be compared with the
            // generic kinds it holds.
            List<NpcKind> want = InumakiHousePiece.roster(ina);
            List<SorcererNpc> in = npcs(level, jp);
            check("Inumaki house: Toge is home (one of him)",
                    in.stream().filter(h -> h.kind() == NpcKind.INUMAKI)
                            .count() == 1, kinds(in));
            long retainers = in.stream()
                    .filter(h -> h.kind().isGeneric()).count();
            check("Inumaki house: the retainers are in",
                    retainers == want.stream().filter(NpcKind::isGeneric)
                            .count(), retainers + " of " + want);
            InumakiHousePiece ih = (InumakiHousePiece) jp;
            // Both wool probes and the brewing stand probe use fixed local coordinates, so they
            // follow the piece's layout and orientation through worldPos.
            check("Inumaki house: the quiet room is padded with wool",
                    level.getBlockState(ih.worldPos(18, 3, 20))
                            .is(BlockTags.WOOL)
                    && level.getBlockState(ih.worldPos(25, 3, 20))
                            .is(BlockTags.WOOL),
                    level.getBlockState(ih.worldPos(18, 3, 20)));
            check("Inumaki house: brewing stands in the study",
                    level.getBlockState(ih.worldPos(5, 3, 11))
                            .is(Blocks.BREWING_STAND),
                    level.getBlockState(ih.worldPos(5, 3, 11)));
            // Counts item frames showing cooked salmon or dried kelp; at least two must exist.
            long jars = level.getEntitiesOfClass(ItemFrame.class, area(jp),
                    f -> f.getItem().is(Items.COOKED_SALMON)
                            || f.getItem().is(Items.DRIED_KELP)).size();
            check("Inumaki house: the onigiri-filling jars are labelled",
                    jars >= 2, jars);
            long med = level.getEntitiesOfClass(ItemFrame.class, area(jp),
                    f -> f.getItem().is(Items.POTION)).size();
            check("Inumaki house: bottles of throat medicine",
                    med >= 3, med);
        }, new String[]{"genkan", "study", "kitchen", "tatami",
                "quiet_room", "storehouse", "garden"},
                new int[][]{
                        {15, 4, 7, 15, 3, 16},     // genkan
                        {12, 4, 16, 5, 2, 11},     // study + brewing stands
                        {18, 4, 16, 25, 2, 11},    // kitchen
                        {12, 4, 18, 5, 2, 23},     // tatami
                        {19, 4, 19, 24, 2, 22},    // quiet room
                        {20, 4, 29, 25, 2, 32},    // storehouse
                        {16, 6, 2, 6, 0, 6},       // garden
                }));

        // The seed must put Megumi at home and give exactly two dogs.
        long fus = seedWhere(s -> FushiguroHousePiece.megumiHome(s)
                && FushiguroHousePiece.dogs(s) == 2);
        out.add(new Case(SiteKind.FUSHIGURO, fus, (level, jp) -> {
            List<SorcererNpc> in = npcs(level, jp);
            // Passes only when exactly one NPC is in the area and it is Megumi; any second NPC
            // fails it.
            check("Fushiguro house: Megumi is home (one of him)",
                    in.size() == 1
                            && in.getFirst().kind() == NpcKind.MEGUMI,
                    kinds(in));
            List<Wolf> dogs = level.getEntitiesOfClass(Wolf.class, area(jp));
            check("Fushiguro house: two dogs in the back garden",
                    dogs.size() == FushiguroHousePiece.dogs(fus), dogs.size());
            check("Fushiguro house: the dogs are nobody's (wild, not angry)",
                    dogs.stream().noneMatch(w -> w.isTame() || w.isAngry()),
                    "");
            // Reads each wolf's variant component, printing "none" when it is absent, so the check
            // can look for the snowy and black variants by registered name.
            List<String> vars = dogs.stream().map(w -> String.valueOf(
                    w.get(net.minecraft.core.component.DataComponents
                            .WOLF_VARIANT) == null ? "none"
                            : w.get(net.minecraft.core.component.DataComponents
                            .WOLF_VARIANT).getRegisteredName())).toList();
            check("Fushiguro house: a white dog and a black one",
                    vars.contains("minecraft:snowy")
                            && vars.contains("minecraft:black"), vars);
            // Counts frames holding paper that has a custom name; exactly one must exist.
            long slip = level.getEntitiesOfClass(ItemFrame.class, area(jp),
                    f -> f.getItem().is(Items.PAPER)
                            && f.getItem().get(
                            net.minecraft.core.component.DataComponents
                                    .CUSTOM_NAME) != null).size();
            check("Fushiguro house: the losing betting slip in the empty room",
                    slip == 1, slip);
        }, new String[]{"living", "kitchen", "tsumiki", "megumi",
                "empty_room", "balcony", "back_garden", "street"},
                new int[][]{
                        {11, 4, 13, 7, 2, 7},     // living
                        {13, 4, 13, 16, 2, 8},    // kitchen
                        {10, 8, 7, 7, 6, 10},     // tsumiki's room
                        {12, 8, 10, 16, 6, 7},    // megumi's room
                        {7, 8, 12, 16, 6, 14},    // the empty room + slip
                        {12, 7, 1, 12, 8, 5},     // balcony
                        {9, 5, 22, 13, 1, 18},    // the back garden, the dogs
                        {10, 3, -6, 10, 5, 8},    // the street
                }));

        // The only seed condition here is that the roster includes NAOYA.
        long zen = seedWhere(s -> ZeninEstatePiece.roster(s)
                .contains(NpcKind.NAOYA));
        out.add(new Case(SiteKind.ZENIN, zen, (level, jp) -> {
            List<SorcererNpc> in = npcs(level, jp);
            // Grade 1 and grade 2 NPC kinds are counted together; the next checks need exactly one
            // Naoya and between 2 and 4 of these.
            long hei = in.stream()
                    .filter(h -> h.kind() == NpcKind.GRADE_1
                            || h.kind() == NpcKind.GRADE_2).count();
            check("Zen'in estate: Naoya is home",
                    in.stream().filter(h -> h.kind() == NpcKind.NAOYA)
                            .count() == 1, kinds(in));
            check("Zen'in estate: 2-4 of the Hei", hei >= 2 && hei <= 4, hei);
            // the pit below the estate, where two low-grade curses are kept
            var pit = new AABB(
                    Vec3.atLowerCornerOf(jp.worldPos(33, -5, 24)),
                    Vec3.atLowerCornerOf(jp.worldPos(38, 0, 30)))
                    .inflate(1);
            // The pit box spans the lower corners of local (33, -5, 24) and (38, 0, 30), grown by
            // 1 block, and must hold exactly two cursed spirits.
            List<CursedSpirit> cs = level.getEntitiesOfClass(
                    CursedSpirit.class, pit);
            check("Zen'in estate: curses kept in the pit",
                    cs.size() == 2, cs.stream().map(c -> c.kind().id).toList());
            // Passes when no spirit's grade reaches GRADE_2; with an empty list allMatch is true,
            // but the size check before it then fails.
            check("Zen'in estate: the pit's curses are low grade",
                    cs.stream().allMatch(c -> !c.kind().grade.atLeast(
                            Grade.GRADE_2)),
                    "");
            // Passes only when the hall center and the block above the armory center are both air,
            // i.e. these interiors are not filled in.
            check("Zen'in estate: the hall and the armory are still there",
                    level.getBlockState(((ZeninEstatePiece) jp).hallCenter())
                            .isAir()
                    && level.getBlockState(
                            ((ZeninEstatePiece) jp).armoryCenter().above())
                            .isAir(),
                    "");
        }, new String[]{"pit_above", "pit_inside", "quarters", "residence",
                "armory", "courtyard", "pond"},
                new int[][]{
                        {32, 3, 27, 36, -4, 27},   // the pit, from above
                        {34, -2, 25, 37, -4, 29},  // inside the pit
                        {32, 4, 17, 37, 2, 19},    // the quarters
                        {20, 6, 25, 20, 3, 33},    // the residence
                        {31, 5, 7, 35, 2, 12},     // the armory
                        {20, 5, 3, 20, 3, 24},     // the courtyard
                        {10, 4, 36, 6, 0, 24},     // the pond
                }));
        return out;
    }

    /**
     * Expected loot path for each site kind; the placement step prefixes it with "jjk:" before
     * comparing with the ids found in the chests.
     */
    static final java.util.Map<SiteKind, String> LOOT = java.util.Map.of(
            SiteKind.INUMAKI, "chests/inumaki_house",
            SiteKind.FUSHIGURO, "chests/fushiguro_house",
            SiteKind.ZENIN, "chests/zenin_armory");

    /**
     * s receives a delay value and a step, in run order; shot receives the file name for each
     * screenshot.
     */
    public static void plan(BiConsumer<Integer, Runnable> s,
                            Consumer<String> cmd, Consumer<String> shot) {
        // An empty step that just waits 100 before anything else runs.
        s.accept(100, () -> {});
        s.accept(20, () -> server(p -> {
            base = DevAutoTest.resetPos != null ? DevAutoTest.resetPos
                    : p.blockPosition();
            // Spectator mode lets the camera pass through walls and roofs to reach the in-room
            // positions.
            p.setGameMode(GameType.SPECTATOR);
            R5AutoTest.run(p, "time set noon");
            // With natural spawning off, the entity counts near a site reflect what placement put
            // there.
            R5AutoTest.run(p, "gamerule spawn_mobs false");
            R5AutoTest.run(p, "weather clear");
        }));

        // the registry wiring: the structure, the structure set, the biome
        // tag, the loot tables.
        s.accept(5, () -> server(p -> {
            var access = p.level().registryAccess();
            var biomes = access.lookupOrThrow(net.minecraft.core.registries
                    .Registries.BIOME);
            for (String id : new String[]{"inumaki_house", "fushiguro_house",
                    "zenin_estate"}) {
                // Passes only when the structure registered under jjk:<id> is a SiteStructure
                // whose kind matches SiteKind.byId(id).
                var st = access.lookupOrThrow(net.minecraft.core.registries
                                .Registries.STRUCTURE)
                        .getValue(net.minecraft.resources.ResourceKey.create(
                                net.minecraft.core.registries.Registries.STRUCTURE,
                                JJK.id(id)));
                check("structure jjk:" + id + " loads as its site",
                        st instanceof SiteStructure ss
                                && ss.kind() == SiteKind.byId(id), st);
                check("structure set jjk:" + id, access.lookupOrThrow(
                        net.minecraft.core.registries.Registries.STRUCTURE_SET)
                        .get(net.minecraft.resources.ResourceKey.create(
                                net.minecraft.core.registries.Registries
                                        .STRUCTURE_SET, JJK.id(id)))
                        .isPresent(), "");
                // The biome tag has_structure/<id> must exist and list at least one biome; the
                // detail logs its size, or 0 when missing.
                var tag = biomes.get(net.minecraft.tags.TagKey.create(
                        net.minecraft.core.registries.Registries.BIOME,
                        JJK.id("has_structure/" + id)));
                check("biome tag has_structure/" + id,
                        tag.isPresent() && tag.get().size() > 0,
                        tag.map(t -> t.size()).orElse(0));
            }
            for (String t : new String[]{"inumaki_house", "fushiguro_house"}) {
                // An unregistered key yields LootTable.EMPTY, which is what the check tests
                // against.
                var lt = p.level().getServer().reloadableRegistries().getLootTable(
                        net.minecraft.resources.ResourceKey.create(
                                net.minecraft.core.registries.Registries
                                        .LOOT_TABLE, JJK.id("chests/" + t)));
                check("loot table chests/" + t, lt != net.minecraft.world.level
                        .storage.loot.LootTable.EMPTY, "");
            }
        }));

        List<Case> cases = cases();
        for (int i = 0; i < cases.size(); i++) {
            Case c = cases.get(i);
            int ci = i;
            String n = c.kind().id;
            // A one-element array so the step lambdas can write the anchor and later steps read
            // it; a captured local must be effectively final.
            BlockPos[] anchor = new BlockPos[]{null};

            s.accept(60, () -> server(p -> {
                // Sites are spread along x and alternate sides in z: ci = 0 gives base + (400, 0,
                // 300), ci = 1 gives (1300, 0, -300), ci = 2 gives (2200, 0, 300).
                anchor[0] = base.offset(400 + ci * 900, 0,
                        ci % 2 == 0 ? 300 : -300);
                // move to the nearest biome tagged for this site, if one is
                // within the search radius
                var biome = net.minecraft.tags.TagKey.create(
                        net.minecraft.core.registries.Registries.BIOME,
                        JJK.id("has_structure/" + n));
                // Searches 1500 blocks around the anchor at y 70, in steps of 32 horizontally and
                // 64 vertically; a null result keeps the fixed offset anchor.
                var pick = p.level().findClosestBiome3d(
                        h -> h.is(biome), anchor[0].atY(70), 1500, 32, 64);
                if (pick != null) {
                    anchor[0] = pick.getFirst().atY(70);
                }
                JJK.LOGGER.info("[R13] {} test site {} ({})", n,
                        anchor[0].toShortString(),
                        pick == null ? "no biome" : pick.getSecond()
                                .getRegisteredName());
                R5AutoTest.run(p, "time set noon");
                p.removeAllEffects();
                // Places the player high above the anchor, at the world's max height minus 40,
                // looking straight down (pitch 90).
                p.teleportTo(p.level(), anchor[0].getX() + 0.5,
                        p.level().getMaxY() - 40, anchor[0].getZ() + 0.5,
                        Set.of(), 0, 90, true);
            }));

            s.accept(60, () -> server(p -> {
                ServerLevel level = p.level();
                // Cleared first so that if placement fails, the later steps of this case see null
                // and return early instead of using the previous site's pieces.
                pieces = null;
                List<StructurePiece> hit = null;
                // try a 7x7 grid of corners around the site, row by row,
                // before forcing the placement at the site itself
                for (int dz = -3; dz <= 3 && hit == null; dz++) {
                    // Corners run from -60 to +60 in 20-block steps, dz outer and dx inner; the
                    // break and the hit == null loop condition both stop at the first successful
                    // placement.
                    for (int dx = -3; dx <= 3; dx++) {
                        var pos = anchor[0].offset(dx * 20, 0, dz * 20);
                        hit = SitePlacer.place(level, c.kind(), pos,
                                net.minecraft.core.Direction.NORTH,
                                c.seed(), 0, false);
                        if (hit != null) {
                            break;
                        }
                    }
                }
                if (hit == null) {
                    hit = SitePlacer.place(level, c.kind(), anchor[0],
                            net.minecraft.core.Direction.NORTH, c.seed(),
                            0, true);
                }
                pieces = hit;
                // The detail reads the footprint from the first piece, which is cast to
                // GroundPiece.
                check(n + ": placed", hit != null,
                        hit == null ? "-"
                                : ((GroundPiece) hit.getFirst()).footprint());
                if (hit != null) {
                    // the right loot table was baked into the chests
                    List<String> tables = lootTables(level, hit.get(1));
                    long ours = tables.stream().filter(t -> t.equals(
                            "jjk:" + LOOT.get(c.kind()))).count();
                    // The Inumaki house must have at least two chests with its table; the other
                    // sites need at least one.
                    check(n + ": its loot chests ("
                                    + LOOT.get(c.kind()) + ")",
                            ours >= (c.kind() == SiteKind.INUMAKI ? 2 : 1),
                            tables);
                }
            }));

            s.accept(5, () -> server(p -> {
                if (pieces == null) {
                    return;
                }
                common(p.level(), pieces.get(1), n);
                // The shared checks run before the site's own, on the same house piece.
                c.checks().accept(p.level(), (JPiece) pieces.get(1));
            }));

            // the whole site from the air
            double[][] aerial = {{0.5, 1.25, -0.08}, {1.3, 0.6, -0.45},
                    {-0.3, 0.45, -0.40}, {-0.25, 0.65, 1.40}};
            String[] an = {"top", "aerial_fr", "aerial_fl", "aerial_back"};
            for (int a = 0; a < aerial.length; a++) {
                double[] v = aerial[a];
                String name = an[a];
                // The first aerial view waits 60 and the rest 25.
                s.accept(a == 0 ? 60 : 25, () -> server(p -> {
                    if (pieces == null) {
                        return;
                    }
                    JPiece jp = (JPiece) pieces.get(1);
                    double w = jp.width();
                    double l = jp.length();
                    double big = Math.max(w, l);
                    look(p, local(jp, w * v[0], big * v[1] + 4, l * v[2]),
                            local(jp, w / 2, 1, l / 2));
                }));
                // Runs on the client without server; it hides the HUD and only takes the shot when
                // placement succeeded.
                s.accept(5, () -> {
                    hud(true);
                    if (pieces != null) {
                        shot.accept("b9w_" + n + "_" + name);
                    }
                });
            }

            // and walk through it
            for (int k = 0; k < c.cams().length; k++) {
                int ck = k;
                s.accept(25, () -> server(p -> {
                    if (pieces == null) {
                        return;
                    }
                    var v = c.cams()[ck];
                    JPiece jp = (JPiece) pieces.get(1);
                    // Night vision for 400 with amplifier 0 and neither ambient nor visible flags;
                    // it is reapplied for every room so dark interiors show.
                    p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.NIGHT_VISION,
                            400, 0, false, false));
                    look(p, local(jp, v[0], v[1], v[2]),
                            local(jp, v[3], v[4], v[5]));
                }));
                s.accept(5, () -> {
                    hud(true);
                    if (pieces != null) {
                        shot.accept("b9w_" + n + "_" + c.rooms()[ck]);
                    }
                });
            }
            // Shows the HUD again once this site's shots are done.
            s.accept(5, () -> hud(false));
        }

        // Final summary of every check made during the run.
        s.accept(20, () -> {
            JJK.LOGGER.info("[R13] b9w_houses DONE pass={} fail={}", pass, fail);
        });
    }

    /**
     * Pieces of the site being tested, set by each placement step; null when placement failed,
     * which makes the steps after it skip their work.
     */
    static List<StructurePiece> pieces;

    /**
     * Only static members, so the class is never instantiated.
     */
    private B9WHousesAutoTest() {}
}
