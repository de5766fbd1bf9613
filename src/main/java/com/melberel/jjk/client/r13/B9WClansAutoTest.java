/*
 * Runs an in-game check of the Gojo and Kamo clan sites by queueing a fixed sequence of steps
 * through the callbacks given to plan; each step carries a number and an action, and screenshots
 * go through the shot callback. Server-side actions go through server, which turns any exception
 * into one failed check, so a broken step never stops the later ones. Results pile up in the
 * static pass and fail counters and are logged by the last step. Steps share state through base,
 * SPOT and PLACED, which earlier steps fill and later steps read; a site whose placement came back
 * null makes all of its later steps return early.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.world.GojoEstatePiece;
import com.melberel.jjk.world.GroundPiece;
import com.melberel.jjk.world.JPiece;
import com.melberel.jjk.world.KamoHousePiece;
import com.melberel.jjk.world.SiteKind;
import com.melberel.jjk.world.SitePlacer;
import com.melberel.jjk.world.SiteStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Checks the Gojo estate and Kamo house sites: their structure, structure set,
 * biome tag and loot table registrations, then places each site, checks its
 * chests and NPCs, and takes screenshots from outside and inside.
 */
public final class B9WClansAutoTest {
    private B9WClansAutoTest() {}

    /**
     * Tallies of passed and failed checks; nothing here resets them, so they count over the whole
     * sequence and feed the final summary line.
     */
    static int pass;
    static int fail;
    /**
     * Set by the first server step and used by every later site search as the origin for the site
     * offsets.
     */
    static BlockPos base;

    /**
     * Wraps the action so a thrown exception is logged and recorded as a failed "step ran" check
     * instead of escaping the step runner.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Each call bumps exactly one counter and logs one PASS or FAIL line with the detail object.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /** The first seed below 100000 that satisfies {@code want}, or 1 if none does. */
    static long seedWhere(LongPredicate want) {
        // For example, if seeds 1 to 4 fail and 5 passes, 5 is returned; when none passes, seed 1
        // is used anyway and the later checks report the mismatch.
        for (long s = 1; s < 100_000; s++) if (want.test(s)) return s;
        return 1;
    }

    /**
     * Toggles only when the current state differs, so repeated hud(true) calls leave the HUD
     * hidden rather than flipping it back.
     */
    static void hud(boolean hide) {
        var h = Minecraft.getInstance().gui.hud;
        if (h.isHidden() != hide) h.toggle();
    }

    static void look(ServerPlayer p, Vec3 eye, Vec3 at) {
        Vec3 d = at.subtract(eye);
        // Yaw 0 faces +z, so a target straight along +z gives atan2(0, 1) = 0, and one along -x
        // gives atan2(1, 0) = 90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Pitch is negated because a target above the eye (positive d.y) needs a negative pitch to
        // look up.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y,
            Math.sqrt(d.x * d.x + d.z * d.z)));
        // Feet are placed one eye height below the wanted eye point so the camera itself sits at
        // eye.
        p.teleportTo(p.level(), eye.x, eye.y - p.getEyeHeight(), eye.z,
            Set.of(), yaw, pitch, true);
    }

    /** One clan site: what it should hold and where the inside shots are taken. */
    record Site(SiteKind kind, long seed, BlockPos offset,
                String loot, String store, NpcKind named, int retainers,
                int[][] inside, String[] names) {}

    /** The pieces placed for each site, and the spot each site was placed at. */
    static final List<StructurePiece>[] PLACED = new List[2];
    /**
     * Both arrays are indexed by a site's position in sites(), so their length of two matches the
     * two sites listed there.
     */
    static final BlockPos[] SPOT = new BlockPos[2];

    static List<Site> sites() {
        // Seeds are chosen so the Gojo roster includes Gojo and the Kamo roster has at least four
        // members, which the NPC checks later rely on.
        long gojoSeed = seedWhere(s -> GojoEstatePiece.roster(s).contains(NpcKind.GOJO));
        long kamoSeed = seedWhere(s -> KamoHousePiece.roster(s).size() >= 4);
        // piece-local camera positions (fx, fy, fz, tx, ty, tz)
        return List.of(
            new Site(SiteKind.GOJO, gojoSeed, new BlockPos(70, 0, -40),
                "chests/gojo_estate", "chests/gojo_storehouse", NpcKind.GOJO, 3,
                new int[][] {{25, 5, 18, 25, 6, 4}, {29, 7, 26, 24, 4, 36},
                              {14, 9, 40, 28, 1, 46}, {42, 4, 42, 46, 3, 47},
                              {35, 7, 9, 43, 0, 16}, {11, 4, 10, 6, 3, 18}},
                new String[] {"gate", "hall", "garden", "store", "karesansui", "dojo"}),
            new Site(SiteKind.KAMO, kamoSeed, new BlockPos(70, 0, 70),
                "chests/kamo_house", "chests/kamo_storehouse", NpcKind.NORITOSHI, 2,
                new int[][] {{23, 4, 16, 23, 4, 4}, {7, 6, 23, 13, 4, 31},
                              {18, 8, 11, 7, 1, 16}, {21, 4, 38, 21, 3, 42},
                              {10, 5, 37, 10, 4, 41}, {34, 5, 35, 34, 1, 11}},
                new String[] {"gate", "hall", "garden", "store", "altar", "range"}));
    }

    /** Loot table ids of the containers inside the piece's bounding box. */
    static List<String> lootTables(ServerLevel level,
                                   StructurePiece b) {
        List<String> out = new ArrayList<>();
        var bx = b.getBoundingBox();
        // Visits every block in the box, inclusive on both ends, and keeps duplicate ids, so two
        // chests with the same table appear twice.
        for (BlockPos q : BlockPos.betweenClosed(bx.minX(), bx.minY(), bx.minZ(),
                                                 bx.maxX(), bx.maxY(), bx.maxZ())) {
            if (level.getBlockEntity(q) instanceof RandomizableContainerBlockEntity c
                    && c.getLootTable() != null) {
                out.add(c.getLootTable().identifier().toString());
            }
        }
        return out;
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        // Does nothing; only its number matters, giving the sequence a lead-in before the first
        // real action.
        step.accept(100, () -> { });

        step.accept(20, () -> server(p -> {
            // Falls back to the player's own position when no reset position is set.
            base = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            // Spectator mode lets the player pass through blocks when the camera is moved inside
            // buildings.
            p.setGameMode(GameType.SPECTATOR);
            for (String c : List.of("time set 6000", "gamerule advance_time false",
                                    "gamerule spawn_mobs false", "weather clear",
                                    "gamerule send_command_feedback false")) {
                // Time 6000 is midday and advance_time false freezes it, so every screenshot gets
                // the same light; no mobs or weather interfere.
                R5AutoTest.run(p, c);
            }
        }));

        // The structures are registered, set and tagged, and every clan has its
        // loot table -- asked of the registry itself
        step.accept(5, () -> server(p -> {
            var access = p.level().registryAccess();
            var loot = p.level().getServer().reloadableRegistries();
            for (String id : new String[] {"gojo_estate", "kamo_house"}) {
                var s = access.lookupOrThrow(Registries.STRUCTURE)
                    .getValue(ResourceKey.create(Registries.STRUCTURE, JJK.id(id)));
                check("structure jjk:" + id + " loads as its site",
                    s instanceof SiteStructure ss && ss.kind() == SiteKind.byId(id), s);
                var set = access.lookupOrThrow(Registries.STRUCTURE_SET)
                    .getValue(ResourceKey.create(Registries.STRUCTURE_SET, JJK.id(id)));
                // The detail shows the placement itself, or "-" when the set is missing.
                check("structure set jjk:" + id + " (rarer than the Zen'in's 70)", set != null && set.placement()
                    instanceof RandomSpreadStructurePlacement r && r.spacing() > 70, set == null ? "-" : set.placement());
                var tag = access.lookupOrThrow(Registries.BIOME)
                    .get(TagKey.create(Registries.BIOME, JJK.id("has_structure/" + id)));
                // Requires the tag to exist and hold at least five biomes; a missing tag logs a
                // size of 0.
                check("biome tag has_structure/" + id, tag.isPresent() && tag.get().size() >= 5,
                    tag.map(t -> t.size()).orElse(0));
            }
            for (String t : new String[] {"gojo_estate", "gojo_storehouse",
                                           "kamo_house", "kamo_storehouse"}) {
                var lt = loot.getLootTable(ResourceKey.create(Registries.LOOT_TABLE, JJK.id("chests/" + t)));
                // An unknown loot table id comes back as LootTable.EMPTY, so a missing file fails
                // here.
                check("loot table chests/" + t, lt != LootTable.EMPTY, "");
            }
            // Checks the clan helpers both ways: each clan's own kind answers true and a kind from
            // another clan answers false.
            check("NpcKind clan helpers", NpcKind.GOJO.gojo() && NpcKind.NORITOSHI.kamo()
                && !NpcKind.NAOYA.gojo() && !NpcKind.GOJO.kamo() && NpcKind.NAOYA.zenin(), "");
        }));

        // Each clan: placed, checked, NPCs checked, and looked at
        List<Site> sites = sites();

        for (int i = 0; i < sites.size(); i++) {
            Site c = sites.get(i);
            // A per-iteration copy, since the lambdas queued below need an effectively final
            // index.
            int idx = i;
            String name = c.kind().id;

            // Find a plains, meadow or cherry grove spot near the site's offset
            // and fly the player high above it.
            step.accept(60, () -> server(p -> {
                // The offset is scaled by 6, so Gojo's (70, 0, -40) starts the search 420 blocks
                // east and 240 blocks north of base.
                var from = base.offset(c.offset().getX() * 6, 0, c.offset().getZ() * 6);
                // Searches up to 2000 blocks out, sampling every 32 blocks horizontally and 64
                // vertically, for any of the three biomes.
                var found = p.level().findClosestBiome3d(h -> h.is(Biomes.PLAINS)
                        || h.is(Biomes.MEADOW) || h.is(Biomes.CHERRY_GROVE),
                    from.atY(70), 2000, 32, 64);
                // Without a match the unscaled search origin itself becomes the spot, and the log
                // says "no biome".
                SPOT[idx] = found != null ? found.getFirst().atY(70) : from;
                JJK.LOGGER.info("[R13] info {} test spot {} ({})", name, SPOT[idx].toShortString(),
                    found == null ? "no biome" : found.getSecond().getRegisteredName());
                var at = SPOT[idx];
                // Parks the player high above the site corner, looking straight down with pitch
                // 90.
                p.teleportTo(p.level(), at.getX() + 25, p.level().getMaxY() - 40,
                    at.getZ() + 25, Set.of(), 0f, 90f, true);
            }));

            step.accept(40, () -> server(p -> {
                ServerLevel level = p.level();

                // Try a 7x7 grid of corners around the spot; if none of them
                // fits, force the placement at the spot itself.
                List<StructurePiece> pieces = null;
                final var corner = SPOT[idx];
                for (int t = 0; t < 49 && pieces == null; t++) {
                    // t % 7 and t / 7 walk a 7 by 7 grid in 16-block steps from -48 to 48; t = 0
                    // gives (-48, -48) and t = 48 gives (48, 48).
                    var off = corner.offset(t % 7 * 16 - 48, 0, t / 7 * 16 - 48);
                    // The last argument false lets the placer refuse a spot, and the loop stops at
                    // the first corner that returns pieces.
                    pieces = SitePlacer.place(level, c.kind(), off,
                        Direction.NORTH, c.seed(), 0, false);
                }
                boolean forced = pieces == null;
                // Only this call passes true, placing at the spot even when no grid corner was
                // accepted.
                if (forced) pieces = SitePlacer.place(level, c.kind(), corner,
                    Direction.NORTH, c.seed(), 0, true);
                PLACED[idx] = pieces;

                // Expects exactly two pieces, the second being the clan's house class; the detail
                // shows the first piece's footprint.
                check(name + ": placed (seed " + c.seed()
                        + (forced ? ", forced" : "") + ")",
                    pieces != null && pieces.size() == 2
                        && pieces.get(1).getClass() == (c.kind() == SiteKind.GOJO
                            ? GojoEstatePiece.class
                            : KamoHousePiece.class),
                    pieces == null ? "-" : ((GroundPiece) pieces.getFirst()).footprint());
                // Returning after the check leaves PLACED null, which makes every later step for
                // this site skip.
                if (pieces == null) return;

                // The house and storehouse chests carry their loot tables
                var tables = lootTables(level, pieces.get(1));
                check(name + ": house chest " + c.loot(), tables.contains("jjk:" + c.loot()), tables);
                check(name + ": storehouse chest " + c.store(), tables.contains("jjk:" + c.store()), tables);
            }));

            step.accept(10, () -> server(p -> {
                var pieces = PLACED[idx];
                if (pieces == null) return;
                ServerLevel level = p.level();
                var npcs = level.getEntitiesOfClass(SorcererNpc.class,
                    AABB.of(pieces.get(1).getBoundingBox()).inflate(4));
                var kinds = npcs.stream().map(n -> n.kind().id).toList();

                long named = npcs.stream().filter(n -> n.kind() == c.named()).count();
                long generic = npcs.stream().filter(n -> n.kind().isGeneric()).count();
                check(name + ": " + c.named().id + " is home, exactly one", named == 1, kinds);
                // Retainers are any generic kinds, so extra ones pass; only the named NPC must be
                // exactly one.
                check(name + ": retainers (>= " + c.retainers() + ")", generic >= c.retainers(), kinds);

                // No NPC stuck in a block, every NPC persistent, none wearing armour
                List<String> stuck = new ArrayList<>(), loose = new ArrayList<>(), armed = new ArrayList<>();
                for (SorcererNpc n : npcs) {
                    // The box is shrunk by 0.06 so an NPC merely touching a floor or wall does not
                    // count as stuck.
                    if (!level.noCollision(n, n.getBoundingBox().deflate(0.06)))
                        stuck.add(n.kind().id + "@" + n.blockPosition().toShortString());
                    if (!n.isPersistenceRequired()) loose.add(n.kind().id);
                    for (EquipmentSlot slot : new EquipmentSlot[] {
                            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                        if (!n.getItemBySlot(slot).isEmpty()) armed.add(n.kind().id + ":" + slot);
                    }
                }
                check(name + ": nobody stuck in a block", stuck.isEmpty(), stuck);
                check(name + ": everyone persistent", loose.isEmpty(), loose);
                check(name + ": no armour on the NPCs", armed.isEmpty(), armed);

                // Where each NPC stands
                JJK.LOGGER.info("[R13] info {} npcs {}", name,
                    npcs.stream().map(n -> n.kind().id + "@"
                        + n.blockPosition().toShortString()).toList());
            }));

            // Outside shots, looking at the piece's centre: from above, then
            // from the front and back corners. Each row is the eye position as
            // fractions of the piece's width and length, with a height.
            double[][] aerials = {
                {0.50, 70, 0.62, 0},   // over the top
                {1.25,  34, -0.35, 0},  // front corner
                {-0.25, 34, 1.35, 0}   // back corner
            };
            // Each outside row gives x and z as fractions of width and length and y as a
            // piece-local height; fractions outside 0 to 1 put the eye beyond the piece.
            String[] an = {"aerial", "corner_front", "corner_back"};
            for (int k = 0; k < aerials.length; k++) {
                int kk = k;
                step.accept(50, () -> server(p -> {
                    if (PLACED[idx] == null) return;
                    var jp = (JPiece) PLACED[idx].get(1);
                    var a = aerials[kk];
                    var ctr = Vec3.atCenterOf(jp.worldPos(jp.width() / 2, 2, jp.length() / 2));
                    var eye = Vec3.atCenterOf(jp.worldPos((int) (jp.width() * a[0]),
                        (int) a[1], (int) (jp.length() * a[2])));
                    // Clears the night vision left by earlier inside shots so outside shots are
                    // taken without it.
                    p.removeAllEffects();
                    look(p, eye, ctr);
                }));
                // Hide the HUD and take the shot
                step.accept(5, () -> { hud(true); shot.accept("b9w_" + name + "_" + an[kk]); });
            }

            // Then the inside shots, night vision up for the shadows
            for (int k = 0; k < c.inside().length; k++) {
                int kk = k;
                step.accept(40, () -> server(p -> {
                    if (PLACED[idx] == null) return;
                    var jp = (JPiece) PLACED[idx].get(1);
                    var v = c.inside()[kk];
                    // Night vision lasts 400 ticks at level 0 with no particles, enough to cover
                    // this shot and its screenshot step.
                    p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, false, false));
                    look(p, Vec3.atCenterOf(jp.worldPos(v[0], v[1], v[2])),
                             Vec3.atCenterOf(jp.worldPos(v[3], v[4], v[5])));
                }));
                // The shot name comes from names at the same index as the camera row, so inside
                // and names must stay the same length.
                step.accept(5, () -> shot.accept("b9w_" + name + "_" + c.names()[kk]));
            }
            // The HUD comes back after each site's inside shots; the next site's outside shots
            // hide it again.
            step.accept(5, () -> hud(false));
        }

        // Logs the totals once every site has been placed, checked and photographed.
        step.accept(20, () -> JJK.LOGGER.info("[R13] b9w_clans DONE pass={} fail={}", pass, fail));
    }
}
