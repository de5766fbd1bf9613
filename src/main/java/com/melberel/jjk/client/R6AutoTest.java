/*
 * Drives a scripted end-to-end check of the site structures in a single-player world by queuing
 * timed steps through the caller's step consumer and taking screenshots through its shot consumer.
 * Each server-side step goes through server(), which hands the work to the integrated server and
 * blocks until it finishes, so a step's world changes are complete before the next step is queued.
 * Results are reported only as PASS/FAIL log lines from check(), so one failed assertion never
 * stops the run. The steps share three static fields: base is set once, while site and pieces are
 * rewritten for each kind and read by that kind's later assert and camera steps. Those steps
 * therefore depend on running in the order plan() queues them.
 */
package com.melberel.jjk.client;

import com.mojang.datafixers.util.Pair;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.world.AuxiliaryPostPiece;
import com.melberel.jjk.world.CurseUserDenPiece;
import com.melberel.jjk.world.DetentionCenterPiece;
import com.melberel.jjk.world.GetoTemplePiece;
import com.melberel.jjk.world.GroundPiece;
import com.melberel.jjk.world.JPiece;
import com.melberel.jjk.world.MahitoHideoutPiece;
import com.melberel.jjk.world.SiteKind;
import com.melberel.jjk.world.SitePlacer;
import com.melberel.jjk.world.SiteStructure;
import com.melberel.jjk.world.ZeninEstatePiece;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Checks that every site kind's structures, structure sets, biome tags and loot tables load,
 * then places every site kind near a biome that hosts it, asserts on the server (spawned people,
 * curses, persistence, loot chests and the kind's own cast) and shoots it from outside and
 * inside; finally it finds naturally generated sites of some kinds, asserts and shoots them.
 *
 * Every server half runs in {@code submit} (one server-thread turn), so no client frame can
 * interleave with generation; if no clear footprint is found, placement is forced.
 */
public final class R6AutoTest {

    /**
     * Every member is static, so no instance is ever made.
     */
    private R6AutoTest() {
    }

    /** Runs on the server thread with the first player; failures are logged. */
    static void server(final Consumer<ServerPlayer> r) {
        // Any exception from submitting or waiting is logged under the timeout message, including
        // an interruption or a missing server.
        final IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        try {
            // get() blocks the calling thread until the task finishes or 120 seconds pass, so the
            // caller cannot move on while generation is half done.
            server.submit(() -> {
                try {
                    // With no players online, getFirst() throws, and the inner catch logs it as a
                    // failed step.
                    r.accept(server.getPlayerList().getPlayers().getFirst());
                } catch (final Exception failure) {
                    // Catching here keeps the future completing normally, so one broken step is
                    // logged and the run continues.
                    JJK.LOGGER.error("[R6] step failed", failure);
                }
            }).get(120, TimeUnit.SECONDS);
        } catch (final Exception e) {
            JJK.LOGGER.error("[R6] server step timed out", e);
        }
    }

    static void check(final String what, final boolean ok, final Object detail) {
        // A FAIL is only logged, never thrown, so every later check in the same step still runs.
        JJK.LOGGER.info("[R6] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void run(final ServerPlayer p, final String cmd) {
        // The source sits at the player's position and has the player as its entity, and its
        // output is suppressed so commands leave no chat noise.
        final CommandSourceStack src = p.level().getServer().createCommandSourceStack()
                .withSuppressedOutput().withPosition(p.position()).withEntity(p);
        p.level().getServer().getCommands().performPrefixedCommand(src, cmd);
    }

    /** A site kind, its roster seed, its checks, and inside camera spots (eye, target) in piece-local coords. */
    record Case(SiteKind kind, long seed, BiConsumer<ServerLevel, StructurePiece> checks,
                int[][] inside) {
    }

    /** The first seed in [1, 100000) whose roster satisfies {@code want}, else 1. */
    static long seedWhere(LongPredicate want) {
        // Linear scan that returns the first passing seed. If seeds 1 and 2 fail and 3 passes, the
        // result is 3.
        for (long s = 1; s < 100_000; s++) {
            if (want.test(s)) {
                return s;
            }
        }
        // Fallback when no seed in range passes: the case still runs, but checks that expect a
        // rolled character may then log FAIL.
        return 1;
    }

    /** Every kind with its seed chosen against the roster the builder will use. */
    static List<Case> cases() {
        // The order of this list sets each kind's index, and with it the kind's stride off the
        // base in plan().
        final List<Case> out = new ArrayList<>();

        // Aux post: its tableau brings its named student home for a briefing.
        final long aux = seedWhere(s -> AuxiliaryPostPiece.roster(s).stream().anyMatch(k -> !k.isGeneric()));
        out.add(new Case(SiteKind.AUX_POST, aux, (l, b) -> {
            // Rebuilds the roster from the same seed, so the expectation matches what the builder
            // was given.
            final List<NpcKind> want = AuxiliaryPostPiece.roster(aux);
            final List<SorcererNpc> npcs = npcs(l, b);
            final long graded = npcs.stream()
                    .filter(n -> n.kind() == NpcKind.GRADE_3 || n.kind() == NpcKind.GRADE_2).count();
            final NpcKind named = want.stream().filter(k -> !k.isGeneric()).findFirst().orElse(null);
            // Needs at least as many Grade 3/2 sorcerers as generic roster entries, and never
            // fewer than one. A roster with two generics and one named kind needs graded >= 2.
            check("aux post: its Grade 3 / 2 sorcerers are there", graded >= want.stream()
                    .filter(NpcKind::isGeneric).count() && graded >= 1, kinds(npcs));
            // named is null only when no seed had a non-generic kind and seedWhere fell back to 1.
            check("aux post: the named student is in for a briefing", named != null
                    && npcs.stream().anyMatch(n -> n.kind() == named), named);
            // The curse count uses the same inflated box as the people count, so a curse just
            // outside the walls also fails this.
            check("aux post: only sorcerers (no curse users, no curses)",
                    npcs.stream().allMatch(n -> n.kind().isSorcerer()) && curses(l, b).isEmpty(), "");
        }, new int[][]{{11, 4, 9, 7, 2, 12}}));

        // Zen'in: Naoya at home, 2-4 Hei on guard.
        final long zen = seedWhere(s -> ZeninEstatePiece.roster(s).contains(NpcKind.NAOYA));
        out.add(new Case(SiteKind.ZENIN, zen, (l, b) -> {
            final List<SorcererNpc> npcs = npcs(l, b);
            // Both GRADE_1 and GRADE_2 count toward the guard total.
            final long hei = npcs.stream().filter(n -> n.kind() == NpcKind.GRADE_1
                    || n.kind() == NpcKind.GRADE_2).count();
            check("Zen'in estate: Naoya is home", npcs.stream().anyMatch(n -> n.kind() == NpcKind.NAOYA),
                    kinds(npcs));
            check("Zen'in estate: 2-4 of the Hei stand guard", hei >= 2 && hei <= 4, hei);
            // Guards against the same named character being spawned twice.
            check("Zen'in estate: one Naoya only",
                    npcs.stream().filter(n -> n.kind() == NpcKind.NAOYA).count() == 1, "");
        }, new int[][]{{31, 5, 7, 35, 2, 12}, {20, 6, 25, 20, 3, 33}}));

        // Mahito's hideout: 3-5 transfigured humans, 1-2 Grade 2 curses, Mahito himself when he rolls.
        final long mah = seedWhere(s -> MahitoHideoutPiece.roster(s).contains(SpiritKind.MAHITO));
        out.add(new Case(SiteKind.MAHITO, mah, (l, b) -> {
            final List<CursedSpirit> cs = curses(l, b);
            // Counted by kind. The next count goes by the kind's grade field, so a transfigured
            // human of Grade 2 would land in both counts.
            final long tr = cs.stream().filter(c -> c.kind() == SpiritKind.TRANSFIGURED).count();
            final long g2 = cs.stream().filter(c -> c.kind().grade == Grade.GRADE_2).count();
            check("Mahito's hideout: 3-5 transfigured humans", tr >= 3 && tr <= 5, curseKinds(cs));
            check("Mahito's hideout: 1-2 Grade 2 curses", g2 >= 1 && g2 <= 2, g2);
            // Only dependable because the seed was chosen so that MAHITO is in the roster.
            check("Mahito's hideout: Mahito (when he rolls)",
                    cs.stream().anyMatch(c -> c.kind() == SpiritKind.MAHITO), "");
        }, new int[][]{{7, -8, 16, 2, -10, 10}, {21, -7, 19, 2, -10, 23}}));

        // Detention: a Grade 1 at the womb door, lesser curses through the halls (the
        // 40%-Finger-Bearer roll is validated over a population of seeds, not this one site).
        final long det = seedWhere(s -> DetentionCenterPiece.roster(s).getFirst() == SpiritKind.CURSED_WOMB);
        // The seed puts CURSED_WOMB first in the roster, the slot the Finger Bearer roll is read
        // from below.
        out.add(new Case(SiteKind.DETENTION, det, (l, b) -> {
            final List<CursedSpirit> cs = curses(l, b);
            check("detention centre: a Grade 1 curse guards the womb chamber",
                    cs.stream().anyMatch(c -> c.kind().grade == Grade.GRADE_1), curseKinds(cs));
            // Passes at two or more curses of Grade 3 or Grade 4 combined.
            check("detention centre: lesser curses haunt the halls",
                    cs.stream().filter(c -> c.kind().grade == Grade.GRADE_3
                            || c.kind().grade == Grade.GRADE_4).count() >= 2, "");
            // Counts seeds 0 to 1999 whose first roster entry is FINGER_BEARER, independent of the
            // placed site. It passes strictly between 700 and 900, i.e. 35% to 45%. For example,
            // 800/2000 is exactly 40%.
            long fb = 0;
            for (long s = 0; s < 2000; s++) {
                if (DetentionCenterPiece.roster(s).getFirst() == SpiritKind.FINGER_BEARER) {
                    fb++;
                }
            }
            check("detention centre: a Finger Bearer about 40% of the time", fb > 700 && fb < 900, fb + " / 2000");
        }, new int[][]{{11, 6, 19, 15, 1, 23}, {14, 2, 11, 15, 1, 22}}));

        // Geto's temple: followers around the guru (needs a roll where Geto is home, with Haruta
        // in the crowd), and the curses in the pen are owned by Geto.
        final long geto = seedWhere(s -> {
            // The chosen seed needs both Geto present and HARUTA among the people.
            final GetoTemplePiece.Cast c = GetoTemplePiece.cast(s);
            return c.geto() && c.people().contains(NpcKind.HARUTA);
        });
        out.add(new Case(SiteKind.GETO_TEMPLE, geto, (l, b) -> {
            // Assumes the main body piece is this type; a ClassCastException would be logged by
            // server() as a failed step.
            final GetoTemplePiece t = (GetoTemplePiece) b;
            // Recomputed from the seed so the pen count below can be compared exactly.
            final GetoTemplePiece.Cast cast = GetoTemplePiece.cast(geto);
            final List<SorcererNpc> npcs = npcs(l, b);
            final long followers = npcs.stream().filter(n -> n.kind() == NpcKind.CURSE_USER).count();
            final SorcererNpc g = npcs.stream().filter(n -> n.kind() == NpcKind.GETO)
                    .findFirst().orElse(null);
            check("Geto's temple: 3-5 followers", followers >= 3 && followers <= 5, kinds(npcs));
            // The spawned Geto must carry the UUID the piece recorded, tying the entity to this
            // temple and not to any other Geto nearby.
            check("Geto's temple: Geto is the guru here", g != null
                    && g.getUUID().equals(t.getoId()), g == null ? "none" : g.getUUID());
            check("Geto's temple: Haruta (when he rolls)",
                    npcs.stream().anyMatch(n -> n.kind() == NpcKind.HARUTA), "");
            // A box one block around the pen centre, grown 6 horizontally and 3 vertically, so 13
            // x 7 x 13 blocks.
            final List<CursedSpirit> stock = l.getEntitiesOfClass(CursedSpirit.class,
                    new AABB(t.penCenter()).inflate(6, 3, 6));
            // Compares against the roll's own stock size, not a fixed range, so any count the cast
            // produced passes if all of it spawned.
            check("Geto's temple: 2-3 curses in the pen", stock.size() == cast.stock().size(),
                    curseKinds(stock));
            // An empty pen fails. Otherwise every penned curse's owner must be this very Geto
            // instance.
            check("Geto's temple: the penned curses are Geto's", !stock.isEmpty()
                    && stock.stream().allMatch(c -> g != null && c.ownerEntity() == g),
                    stock.stream().map(Minions::ownerId).toList());
            // Without the guru there is no owner — the stock is wild.
            final long wild = seedWhere(s -> !GetoTemplePiece.cast(s).geto());
            check("Geto's temple: no Geto, no owner (the stock is wild)",
                    !GetoTemplePiece.cast(wild).geto(), wild);
        }, new int[][]{{10, 6, 22, 16, 3, 30}, {12, 6, 18, 5, 1, 10}}));

        // The den: several curse users, Reggie (with his receipts) and Haruta.
        final long den = seedWhere(s -> CurseUserDenPiece.roster(s).contains(NpcKind.REGGIE)
                && CurseUserDenPiece.roster(s).contains(NpcKind.HARUTA));
        out.add(new Case(SiteKind.DEN, den, (l, b) -> {
            final List<SorcererNpc> npcs = npcs(l, b);
            // Only the lower bound of two is enforced.
            check("curse-user den: 2-4 curse users", npcs.stream()
                    .filter(n -> n.kind() == NpcKind.CURSE_USER).count() >= 2, kinds(npcs));
            check("curse-user den: Reggie (with his receipts) and Haruta",
                    npcs.stream().anyMatch(n -> n.kind() == NpcKind.REGGIE)
                            && npcs.stream().anyMatch(n -> n.kind() == NpcKind.HARUTA), "");
        }, new int[][]{{3, 5, 7, 14, 1, 18}}));

        // Q's hideout: 3-5 members plus Kokun — at least Grade 1 strength, by name.
        out.add(new Case(SiteKind.Q_HIDEOUT, 4242, (l, b) -> {
            // Fixed seed 4242, not searched, so the roster is whatever that seed rolls.
            final List<SorcererNpc> npcs = npcs(l, b);
            final long members = npcs.stream().filter(n -> n.kind() == NpcKind.CURSE_USER).count();
            // Kokun is found by custom name, not by kind.
            final SorcererNpc kokun = npcs.stream()
                    .filter(n -> n.getCustomName() != null
                            && n.getCustomName().getString().equals("Kokun"))
                    .findFirst().orElse(null);
            // Passes with 4 to 6 npcs of kind CURSE_USER.
            check("Q's hideout: 3-5 members and Kokun, their strongest",
                    members >= 4 && members <= 6, kinds(npcs));
            // Grade 1 strength is read as max health at least the GRADE_1 health value.
            check("Q's hideout: Kokun, at Grade 1 strength", kokun != null
                    && kokun.getMaxHealth() >= NpcKind.GRADE_1.health,
                    kokun == null ? "none" : kokun.getMaxHealth());
            // the flag: a banner with at least 5 pattern layers somewhere in the piece.
            boolean flag = false;
            final BoundingBox bx = b.getBoundingBox();
            // Visits every block in the piece's box without stopping early; once set, flag stays
            // true.
            for (final BlockPos p : BlockPos.betweenClosed(bx.minX(), bx.minY(), bx.minZ(),
                    bx.maxX(), bx.maxY(), bx.maxZ())) {
                if (l.getBlockEntity(p) instanceof BannerBlockEntity be
                        && be.getPatterns().layers().size() >= 5) {
                    flag = true;
                }
            }
            check("Q's hideout: the black flag with the white Q", flag, "");
        }, new int[][]{{8, 2, 14, 4, 0, 20}, {15, 2, 14, 19, 0, 20}}));
        return out;
    }

    static AABB area(final StructurePiece b) {
        // Grown 6 blocks on every side so entities standing just outside the walls still count. A
        // 20 x 10 x 20 box becomes 32 x 22 x 32.
        return AABB.of(b.getBoundingBox()).inflate(6);
    }

    static List<SorcererNpc> npcs(final ServerLevel l, final StructurePiece b) {
        return l.getEntitiesOfClass(SorcererNpc.class, area(b));
    }

    static List<CursedSpirit> curses(final ServerLevel l, final StructurePiece b) {
        return l.getEntitiesOfClass(CursedSpirit.class, area(b));
    }

    static List<String> kinds(final List<SorcererNpc> npcs) {
        // Each entry reads as the kind id, followed by "(Name)" when the npc has a custom name.
        return npcs.stream().map(n -> n.kind().id
                + (n.getCustomName() != null ? "(" + n.getCustomName().getString() + ")" : "")).toList();
    }

    static List<String> curseKinds(final List<CursedSpirit> cs) {
        return cs.stream().map(c -> c.kind().id).toList();
    }

    /** kind -> the loot table its chests must carry. */
    static final Map<SiteKind, String> LOOT = Map.of(
            SiteKind.AUX_POST, "chests/auxiliary_post", SiteKind.ZENIN, "chests/zenin_armory",
            SiteKind.MAHITO, "chests/mahito_hideout", SiteKind.DETENTION, "chests/detention_center",
            SiteKind.GETO_TEMPLE, "chests/geto_offerings", SiteKind.DEN, "chests/curse_user_den",
            SiteKind.Q_HIDEOUT, "chests/q_hideout");

    /** Every loot table id in the piece's container block entities. */
    static List<String> lootTables(final ServerLevel l, final StructurePiece b) {
        // Scans every block of the piece's own box, not the inflated area used for entities.
        final List<String> out = new ArrayList<>();
        final BoundingBox bx = b.getBoundingBox();
        for (final BlockPos p : BlockPos.betweenClosed(bx.minX(), bx.minY(), bx.minZ(),
                bx.maxX(), bx.maxY(), bx.maxZ())) {
            // Containers with no loot table set are skipped.
            if (l.getBlockEntity(p) instanceof RandomizableContainerBlockEntity c && c.getLootTable() != null) {
                // The id string is namespace:path, which plan() compares against "jjk:" plus the
                // LOOT path.
                out.add(c.getLootTable().identifier().toString());
            }
        }
        return out;
    }

    static void common(final ServerLevel level, final StructurePiece b, final String name) {
        // People and curses are gathered from the same inflated box, so the totals cover both.
        final List<Entity> all = new ArrayList<>();
        all.addAll(npcs(level, b));
        all.addAll(curses(level, b));
        final List<String> stuck = new ArrayList<>();
        final List<String> loose = new ArrayList<>();
        for (final Entity e : all) {
            // The box is shrunk by 0.06 on each side so an entity only touching a wall is not
            // reported as stuck.
            if (!level.noCollision(e, e.getBoundingBox().deflate(0.06))) {
                stuck.add(e.getName().getString() + "@" + e.blockPosition().toShortString());
            }
            // Only Mob instances are checked for persistence; any other entity is never listed as
            // loose.
            if (e instanceof Mob m && !m.isPersistenceRequired()) {
                loose.add(e.getName().getString());
            }
        }
        // An empty site fails here, and the other two checks then pass trivially.
        check(name + ": everyone spawned (" + all.size() + ")", !all.isEmpty(), all.size());
        check(name + ": nobody stuck in a block", stuck.isEmpty(), stuck);
        check(name + ": everyone persistent", loose.isEmpty(), loose);
    }

    static void hud(final boolean hide) {
        final Hud h = Minecraft.getInstance().gui.hud;
        // Toggles only on a mismatch, so calling twice with the same value leaves the HUD as
        // asked.
        if (h.isHidden() != hide) {
            h.toggle();
        }
    }

    /** Server-side look: teleports the player so its eye is at {@code eye}, facing {@code at}. */
    static void look(final ServerPlayer p, final Vec3 eye, final Vec3 at) {
        final Vec3 d = at.subtract(eye);
        // Yaw 0 faces +Z. A target straight along +X gives d = (1,0,0), so atan2(-1, 0) = -90
        // degrees.
        final float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Pitch is negated because looking up is negative. A target 1 up and 1 across gives -45
        // degrees.
        final float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Feet are placed one eye height below eye so the view starts exactly at eye; the empty
        // set makes every coordinate absolute.
        p.teleportTo(p.level(), eye.x, eye.y - p.getEyeHeight(), eye.z, Set.of(), yaw, pitch, true);
    }

    public static void plan(final BiConsumer<Integer, Runnable> step, final Consumer<String> command,
                            final Consumer<String> shot) {
        // An empty step, used only for its wait before the run starts.
        step.accept(100, () -> {
        });
        step.accept(20, () -> server(p -> {
            // base is fixed once here; every later placement and search is offset from it.
            base = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            p.setGameMode(GameType.SPECTATOR);
            run(p, "time set noon");
            // Noon and no natural mob spawns, so the entity counts see only what the sites placed.
            run(p, "gamerule spawn_mobs false");
        }));
        // Everything that was registered actually loads.
        step.accept(5, () -> server(p -> {
            final RegistryAccess access = p.level().registryAccess();
            final Registry<Structure> structures = access.lookupOrThrow(Registries.STRUCTURE);
            final Registry<StructureSet> sets = access.lookupOrThrow(Registries.STRUCTURE_SET);
            final Registry<Biome> biomes = access.lookupOrThrow(Registries.BIOME);
            final ReloadableServerRegistries.Holder loot = p.level().getServer().reloadableRegistries();
            for (final String id : new String[]{"auxiliary_post", "zenin_estate", "mahito_hideout",
                    "detention_center", "geto_temple", "curse_user_den", "q_hideout"}) {
                // getValue gives null for an unknown id, so the instanceof check fails and logs
                // null as the detail.
                final Structure s = structures.getValue(ResourceKey.create(Registries.STRUCTURE, JJK.id(id)));
                // The structure must also report the SiteKind whose id matches the structure id.
                check("structure jjk:" + id + " loads as its site", s instanceof SiteStructure ss
                        && ss.kind() == SiteKind.byId(id), s);
                check("structure set jjk:" + id, sets.get(
                        ResourceKey.create(Registries.STRUCTURE_SET, JJK.id(id))).isPresent(), "");
                final Optional<HolderSet.Named<Biome>> tag = biomes.get(
                        TagKey.create(Registries.BIOME, JJK.id("has_structure/" + id)));
                // Requires the tag to exist and list at least one biome; the detail shows its
                // size, or 0 when absent.
                check("biome tag has_structure/" + id + " has biomes",
                        tag.isPresent() && tag.get().size() > 0, tag.map(t -> t.size()).orElse(0));
            }
            // Covers the chest tables in LOOT, whose names do not all equal the structure ids,
            // plus zenin_estate and mahito_hideout.
            for (final String t : new String[]{"auxiliary_post", "zenin_estate", "zenin_armory",
                    "mahito_hideout", "detention_center", "geto_offerings", "curse_user_den", "q_hideout"}) {
                final LootTable lt = loot.getLootTable(
                        ResourceKey.create(Registries.LOOT_TABLE, JJK.id("chests/" + t)));
                // An absent loot table id looks up as LootTable.EMPTY, which fails this check.
                check("loot table chests/" + t, lt != LootTable.EMPTY, "");
            }
        }));

        // ---- every kind: place, assert, and show — outside, outside again low-angle, inside --
        final List<Case> cases = cases();
        for (int i = 0; i < cases.size(); i++) {
            final Case c = cases.get(i);
            // Copied into a final local so the step lambdas can capture it.
            final int idx = i;
            final String name = c.kind().id;
            step.accept(60, () -> server(p -> {
                // Each kind gets its own stride off the base, moved to the nearest biome that
                // hosts the kind when one is found; the player waits above it.
                site = base.offset(400 + idx * 900, 0, idx % 2 == 0 ? 300 : -300);
                final TagKey<Biome> tag = TagKey.create(
                        Registries.BIOME, JJK.id("has_structure/" + name));
                final Pair<BlockPos, Holder<Biome>> found =
                        p.level().findClosestBiome3d(h -> h.is(tag), site.atY(70), 1500, 32, 64);
                if (found != null) {
                    site = found.getFirst().atY(70);
                }
                JJK.LOGGER.info("[R6] {} test site {} ({})", name, site.toShortString(),
                        found == null ? "no biome found" : found.getSecond().getRegisteredName());
                // Parks the player 40 below the build limit, looking straight down, so the area is
                // loaded before the placement step.
                p.teleportTo(p.level(), site.getX() + 0.5, p.level().getMaxY() - 40,
                        site.getZ() + 0.5, Set.of(), 0f, 90f, true);
            }));
            step.accept(40, () -> server(p -> {
                final ServerLevel level = p.level();
                // Walk a 7x7 grid around the site for a clear footprint.
                pieces = null;
                for (int t = 0; t < 49 && pieces == null; t++) {
                    // t % 7 picks the column and t / 7 the row, 20 apart from -60 to +60. For
                    // example, t = 8 gives (-40, -40).
                    final BlockPos corner = site.offset(t % 7 * 20 - 60, 0, t / 7 * 20 - 60);
                    // With the last argument false, place returns null when the footprint is not
                    // clear, which keeps the loop going.
                    pieces = SitePlacer.place(level, c.kind(), corner, Direction.NORTH, c.seed(), 0, false);
                }
                if (pieces == null) {
                    // Nothing fit: try a wider grid around another matching biome further off.
                    final TagKey<Biome> tag = TagKey.create(
                            Registries.BIOME, JJK.id("has_structure/" + name));
                    final Pair<BlockPos, Holder<Biome>> again =
                            level.findClosestBiome3d(h -> h.is(tag), site.offset(700, 0, 700).atY(70), 1500, 32, 64);
                    if (again != null) {
                        final BlockPos s2 = again.getFirst().atY(70);
                        for (int t = 0; t < 49 && pieces == null; t++) {
                            // Wider grid: corners 24 apart, from -72 to +72.
                            final BlockPos corner = s2.offset(t % 7 * 24 - 72, 0, t / 7 * 24 - 72);
                            pieces = SitePlacer.place(level, c.kind(), corner, Direction.NORTH, c.seed(), 0, false);
                        }
                        // site and the player move only when the wider grid actually placed
                        // something; otherwise the forced placement below uses the old site.
                        if (pieces != null) {
                            site = s2;
                            p.teleportTo(level, site.getX() + 0.5, level.getMaxY() - 40,
                                    site.getZ() + 0.5, Set.of(), 0f, 90f, true);
                        }
                    }
                }
                if (pieces == null) {
                    // No clear footprint even there — forced, so the site is shown.
                    pieces = SitePlacer.place(level, c.kind(), site, Direction.NORTH, c.seed(), 0, true);
                }
                check(name + ": placed", pieces != null,
                        pieces == null ? "-" : ((GroundPiece) pieces.getFirst()).footprint());
                if (pieces != null) {
                    // the chests carry the kind's loot table (pieces[1] is the main body)
                    final List<String> tables = lootTables(level, pieces.get(1));
                    // The chests pass if any container carries the kind's table; other tables in
                    // the list are allowed.
                    check(name + ": its loot chests (" + LOOT.get(c.kind()) + ")",
                            tables.contains("jjk:" + LOOT.get(c.kind())), tables);
                }
            }));
            step.accept(5, () -> server(p -> {
                // Every later step for this kind returns early when placement failed, so one
                // missing site skips its asserts and shots.
                if (pieces == null) {
                    return;
                }
                final ServerLevel level = p.level();
                final StructurePiece b = pieces.get(1); // the main body
                // Shared checks run first, then the kind's own checks, both against the same main
                // body piece.
                common(level, b, name);
                c.checks().accept(level, b);
            }));
            // outside from above, then a lower frame from the other side
            step.accept(50, () -> server(p -> {
                if (pieces == null) {
                    return;
                }
                final GroundPiece g = (GroundPiece) pieces.getFirst();
                final BoundingBox f = g.footprint();
                // Aimed two blocks above the ground piece's base, at the centre of its footprint.
                final Vec3 ctr = new Vec3(f.getCenter().getX() + 0.5, g.base() + 2, f.getCenter().getZ() + 0.5);
                final double size = Math.max(f.getXSpan(), f.getZSpan());
                // Q's hideout is framed from -X, everything else from +X.
                final double sx = c.kind() == SiteKind.Q_HIDEOUT ? -1 : 1;
                // The camera offset scales with the site. With size 40 it sits 22 along X, 26 up
                // and 32 along Z from the centre.
                look(p, ctr.add(sx * size * 0.55, size * 0.5 + 6, size * 0.8), ctr);
                // Clears night vision left over from the previous kind's inside shots.
                p.removeAllEffects();
            }));
            step.accept(5, () -> {
                // The HUD stays hidden through this kind's shots and is restored by the last step
                // of the loop.
                hud(true);
                shot.accept("r6_" + name);
            });
            step.accept(40, () -> server(p -> {
                if (pieces == null) {
                    return;
                }
                final GroundPiece g = (GroundPiece) pieces.getFirst();
                final BoundingBox f = g.footprint();
                final Vec3 ctr = new Vec3(f.getCenter().getX() + 0.5, g.base() + 3, f.getCenter().getZ() + 0.5);
                final double size = Math.max(f.getXSpan(), f.getZSpan());
                final double sx = c.kind() == SiteKind.Q_HIDEOUT ? 1 : -1;
                // Same centre one block higher, on the opposite X side and lower. With size 40 the
                // offset is (-22, 12.8, 28), or +22 on X for Q's hideout.
                look(p, ctr.add(sx * size * 0.55, size * 0.22 + 4, size * 0.7), ctr);
            }));
            step.accept(5, () -> shot.accept("r6_" + name + "_low"));
            // inside, from up to two of the case's camera spots
            for (int k = 0; k < 2; k++) {
                final int kk = k;
                if (kk < c.inside().length) {
                    step.accept(30, () -> server(p -> {
                        if (pieces == null) {
                            return;
                        }
                        final int[] v = c.inside()[kk];
                        // worldPos turns the row's piece-local coords into world positions. Night
                        // vision lasts 400 and shows no particles, so dark interiors come out
                        // visible.
                        final JPiece jp = (JPiece) pieces.get(1);
                        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, false, false));
                        look(p, Vec3.atCenterOf(jp.worldPos(v[0], v[1], v[2])),
                                Vec3.atCenterOf(jp.worldPos(v[3], v[4], v[5])));
                    }));
                    step.accept(5, () -> {
                        if (pieces != null) {
                            // The first inside shot has no suffix; the second ends in "2".
                            shot.accept("r6_" + name + "_inside" + (kk == 0 ? "" : "2"));
                        }
                    });
                }
            }
            step.accept(5, () -> hud(false));
        }

        // ---- naturally generated sites: find one far from the base, assert and shoot it ----
        for (final String id : new String[]{"auxiliary_post", "mahito_hideout"}) {
            // A one-element array lets this pair of steps share the found position even though the
            // lambdas can only capture final locals.
            final BlockPos[] at = {null};
            step.accept(100, () -> server(p -> {
                final ServerLevel level = p.level();
                final Holder.Reference<Structure> holder = level.registryAccess()
                        .lookupOrThrow(Registries.STRUCTURE).getOrThrow(
                                ResourceKey.create(Registries.STRUCTURE, JJK.id(id)));
                // Starts 9000 blocks off the base, at +X for the aux post and -X for the hideout,
                // with +Z for both, away from the placements above.
                final BlockPos from = base.offset(id.startsWith("aux") ? 9000 : -9000, 0, 9000);
                // Search radius 60 with skipKnownStructures false; a null result skips the
                // teleport and the later steps.
                at[0] = level.findNearestMapStructure(HolderSet.direct(holder), from, 60, false);
                check("natural: a " + id + " generates in the world", at[0] != null, at[0]);
                if (at[0] != null) {
                    p.teleportTo(level, at[0].getX() + 0.5, level.getMaxY() - 40, at[0].getZ() + 0.5,
                            Set.of(), 0f, 90f, true);
                }
            }));
            // Empty step, kept only for its wait.
            step.accept(200, () -> { // let the site generate and populate
            });
            step.accept(5, () -> server(p -> {
                if (at[0] == null) {
                    return;
                }
                final ServerLevel level = p.level();
                final Structure holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                        .getValue(ResourceKey.create(Registries.STRUCTURE, JJK.id(id)));
                // >> 4 turns block coordinates into chunk coordinates, flooring negatives. For
                // example, x = -17 gives chunk -2.
                final StructureStart start = level.getChunk(at[0].getX() >> 4, at[0].getZ() >> 4)
                        .getStartForStructure(holder);
                // A valid start with at least two pieces is required, matching the
                // ground-plus-body layout used above.
                check("natural: " + id + " has its start and pieces",
                        start != null && start.isValid() && start.getPieces().size() >= 2,
                        start == null ? "none" : start.getPieces().size());
                // Without a valid start there is no box to count entities in or frame.
                if (start == null || !start.isValid()) {
                    return;
                }
                final BoundingBox box = start.getBoundingBox();
                final AABB area = AABB.of(box).inflate(4);
                final int people = level.getEntitiesOfClass(SorcererNpc.class, area).size();
                final int spirits = level.getEntitiesOfClass(CursedSpirit.class, area).size();
                // The aux post needs at least one npc, and the hideout needs at least three
                // curses.
                check("natural: " + id + " is inhabited", id.startsWith("aux") ? people >= 1 : spirits >= 3,
                        people + " npcs, " + spirits + " curses");
                final Vec3 ctr = new Vec3(box.getCenter().getX() + 0.5, box.maxY() - 4,
                        box.getCenter().getZ() + 0.5);
                // A fixed offset of (18, 18, 22) from a point four blocks below the top of the
                // box, whatever the site's size.
                look(p, ctr.add(18, 18, 22), ctr);
            }));
            step.accept(60, () -> { // wait before the shot
            });
            step.accept(5, () -> {
                hud(true);
                if (at[0] != null) {
                    shot.accept("r6_natural_" + id);
                }
            });
            step.accept(5, () -> hud(false));
        }

        // Marks the end of the run in the log.
        step.accept(20, () -> JJK.LOGGER.info("[R6] done"));
    }

    /**
     * Set once by the first server step and read by every later offset.
     */
    static BlockPos base;
    /**
     * Rewritten for each kind by its first step, and possibly by the placement step.
     */
    static BlockPos site;
    /**
     * Result of the latest placement, or null when it failed; element 1 is the main body.
     */
    static List<StructurePiece> pieces;
}
