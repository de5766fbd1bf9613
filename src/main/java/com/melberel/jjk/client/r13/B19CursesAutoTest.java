/*
 * Queues a scripted in-game test run and logs each result as PASS or FAIL. The run checks that old
 * item and entity ids resolve to their replacements, that raid bosses cast their moves, and that a
 * group of new cursed spirits spawn, load and hurt a target dummy. plan hands every action to the
 * step callback with a tick delay, and server work goes through D10TechAutoTest.server. The steps
 * run in queue order: setup, then the optional removal and raid sections, then the curse section,
 * then a summary. Static fields carry the spawned boss or curse, the dummy and its baseline health
 * from one step to the next, so each check depends on the spawn step queued before it.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/** Scripted checks for the 19.30 removals, the 19.19 raid bosses and the 19.18 curses. */
public final class B19CursesAutoTest {

    /**
     * Running totals for the whole run; nothing shown resets them, and the final step logs them.
     */
    static int pass, fail;

    /**
     * Counts each outcome in exactly one of the two totals, then logs it with a detail value so a
     * failure shows what was actually seen.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }

    static SorcererData data(LivingEntity e) {
        return D10TechAutoTest.data(e);
    }

    /**
     * The spirit is placed relative to the shared base through D10TechAutoTest.at, facing yaw 0.
     * It is made persistent so it cannot despawn between scheduled steps. Passing ai=false calls
     * setNoAi, so the spirit stays still and acts only when a cast is scripted.
     */
    static CursedSpirit spawn(ServerPlayer p, SpiritKind k, double dx, double dz, boolean ai) {
        CursedSpirit c = com.melberel.jjk.registry.ModEntities.spirit(k)
            .create(p.level(), EntitySpawnReason.COMMAND);
        Vec3 v = D10TechAutoTest.at(dx, 0, dz);
        c.snapTo(v.x, v.y, v.z, 0, 0);
        c.setYHeadRot(0);
        c.setPersistenceRequired();
        c.setNoAi(!ai);
        p.level().addFreshEntity(c);
        return c;
    }

    /** A technique's own moves, without domain expansions, reverse cursed moves and flaunt. */
    static List<Move> own(String tech) {
        // An unknown technique id yields an empty list, so callers that use size() as a move count
        // see 0 rather than an exception.
        CursedTechnique t = TechniqueRegistry.get(tech);
        List<Move> out = new ArrayList<>();
        if (t != null) for (Move m : t.moves()) {
            // Domain expansions, reverse cursed moves and the shared "flaunt" move are skipped so
            // only the technique's own moves are counted.
            if (m.isDomainExpansion() || m.isReverseCursed() || m.id().equals("flaunt")) continue;
            out.add(m);
        }
        return out;
    }

    static void cast(CursedSpirit c, String move, LivingEntity aim) {
        // Cooldowns are cleared and cursed energy is set to 10,000 before each press, so an
        // earlier cast's cooldown or a drained pool cannot block this one. The MoveRef pairs the
        // spirit kind's technique with the move id.
        SorcererData d = data(c);
        d.clearCooldowns();
        d.setCe(10_000);
        Casting.press(c, d, new MoveRef(c.kind().technique, move), aim);
    }

    // ------------------------------------------------------------------ the driver

    static final List<CursedSpirit> LINE = new ArrayList<>();
    /**
     * The curse under test in the per-curse loop; each step in that loop reads it.
     */
    static CursedSpirit cur;
    static Mob dummy;
    /**
     * Baseline health of the dummy; damage checks compare against it. The curse loop refreshes it
     * before every cast.
     */
    static float hp0;

    static void freshDummy(ServerPlayer p, double dx, double dz) {
        // Any previous dummy is discarded first, so at most one dummy from this class exists at a
        // time.
        if (dummy != null) dummy.discard();
        dummy = D10TechAutoTest.mob(p, EntityTypes.HUSK, dx, dz, 2000, false);
        // The baseline is read after spawning, so it reflects whatever health the helper gave the
        // husk.
        hp0 = dummy.getHealth();
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        // Defaults to running every section.
        plan(step, command, shot, true);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot, boolean all) {
        // A static flag guards the listener, so calling plan again does not register
        // InventoryCurseAutoTest::tick a second time.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }

        // An idle 100-tick wait before any setup runs.
        step.accept(100, () -> {});

        step.accept(5, () -> server(p -> {
            // The base is the dev reset position if one is set, otherwise the player's block,
            // raised by four blocks. R5AutoTest is given the same base so both helpers measure
            // offsets from one point.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            D10TechAutoTest.floor(p);
            // These commands fix the time, stop natural mob spawns and griefing, clear the weather
            // and effects, and silence command feedback, so every run starts under the same
            // conditions.
            for (String c : java.util.List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false", "gamerule mob_griefing false",
                    "effect clear @s"))
                D10TechAutoTest.run(p, c);
            Speech.chatterOn = false;
            // Awakened and level 60 with finite cursed energy; the sync call pushes the changed
            // data to the client.
            SorcererData d = SorcererManager.data(p);
            d.setInfiniteCe(false);
            d.setAwakened(true);
            d.setLevel(60);
            SorcererManager.sync(p);
            Vec3 v = D10TechAutoTest.at(-10.0, 0.0, -10.0);
            // Moves the player to the (-10, -10) corner of the base, clear of the spawn positions
            // used later.
            p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 0f, 0f, true);
            p.setGameMode(GameType.CREATIVE);
        }));

        // With all=false only the curse section runs; the setup and summary steps are always
        // queued.
        if (all) { removal(step); raids(step, shot); }
        curses(step, shot);

        // Releases the camera watch, restores first-person view and logs the final totals.
        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] b19_curses DONE pass={} fail={}", pass, fail);
        });
    }

    // ============================================================= 19.30 removal

    static void removal(BiConsumer<Integer, Runnable> step) {
        step.accept(5, () -> server(p -> {
            // old ids remap to their replacements
            var abyssal = BuiltInRegistries.ITEM.getValue(JJK.id("abyssal_eye"));
            check("19.30 an old Abyssal Eye loads as Dagon's Eye",
                BuiltInRegistries.ITEM.getKey(abyssal).getPath().equals("dagon_eye"),
                BuiltInRegistries.ITEM.getKey(abyssal));
            var egg = BuiltInRegistries.ITEM.getValue(JJK.id("umibozu_spawn_egg"));
            check("19.30 an old Umibozu egg loads as Dagon's egg",
                BuiltInRegistries.ITEM.getKey(egg).getPath().equals("dagon_spawn_egg"),
                BuiltInRegistries.ITEM.getKey(egg));
            // An old entity id must resolve to the exact same EntityType object that ModEntities
            // gives for the replacement kind.
            var lev = BuiltInRegistries.ENTITY_TYPE.getOptional(JJK.id("leviathan"));
            check("19.30 an old Leviathan loads as a Burrowing Worm",
                lev.isPresent() && lev.get() == com.melberel.jjk.registry.ModEntities.spirit(com.melberel.jjk.entity.curse.SpiritKind.WORM), lev);
            var umi = BuiltInRegistries.ENTITY_TYPE.getOptional(JJK.id("umibozu"));
            check("19.30 an old Umibozu loads as Dagon (and old statistics still parse)",
                umi.isPresent() && umi.get() == com.melberel.jjk.registry.ModEntities.spirit(com.melberel.jjk.entity.curse.SpiritKind.DAGON), umi);
            // Drowned Sea and the Abyssal Eye recipe are gone
            check("19.30 Drowned Sea is gone",
                com.melberel.jjk.technique.TechniqueRegistry.get("drowned_sea") == null, "-");
            var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.RECIPE,
                JJK.id("abyssal_eye"));
            check("19.30 no Abyssal Eye recipe",
                p.level().getServer().getRecipeManager().byKey(key).isEmpty(), "-");
            // A minimal save tag with only an id and health is loaded through loadEntityRecursive
            // with LOAD as the spawn reason and no post-processing. This mimics reading an old
            // save, and the pattern match confirms that the resulting spirit has the replacement
            // kind.
            var tag = new net.minecraft.nbt.CompoundTag();
            tag.putString("id", "jjk:leviathan");
            tag.putFloat("Health", 20f);
            var loaded = net.minecraft.world.entity.EntityType.loadEntityRecursive(
                net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
                    p.level().registryAccess(), tag), p.level(), net.minecraft.world.entity.EntitySpawnReason.LOAD,
                net.minecraft.world.entity.EntityProcessor.NOP);
            check("...the saved Leviathan entity loads (as a Burrowing Worm)",
                loaded instanceof com.melberel.jjk.entity.curse.CursedSpirit cs && cs.kind() == com.melberel.jjk.entity.curse.SpiritKind.WORM, loaded);
            // This tag carries only the id, so loading must succeed with no other saved fields.
            var tag2 = new net.minecraft.nbt.CompoundTag();
            tag2.putString("id", "jjk:umibozu");
            var umiLoaded = net.minecraft.world.entity.EntityType.loadEntityRecursive(
                net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
                    p.level().registryAccess(), tag2), p.level(), net.minecraft.world.entity.EntitySpawnReason.LOAD,
                net.minecraft.world.entity.EntityProcessor.NOP);
            check("...a saved Umibozu loads cleanly (as Dagon)",
                umiLoaded instanceof com.melberel.jjk.entity.curse.CursedSpirit cs2 && cs2.kind() == com.melberel.jjk.entity.curse.SpiritKind.DAGON, umiLoaded);
        }));
    }

    // ============================================================= 19.19 the raid bosses

    static CursedSpirit boss;

    static void raids(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // every raid boss has a technique with 3+ own moves
        step.accept(5, () -> server(p -> {
            // Outbreak kinds with at least three own moves count as good, and a missing technique
            // counts as 0 moves. Each failing kind is appended as "id:count ", so a kind with two
            // moves adds "id:2 ".
            int good = 0;
            StringBuilder bad = new StringBuilder();
            for (SpiritKind k : SpiritKind.values()) {
                if (!k.isOutbreak()) continue;
                int n = k.technique == null ? 0 : own(k.technique).size();
                if (n >= 3) good++;
                else bad.append(k.id).append(':').append(n).append(' ');
            }
            // The total is compared with exactly 12, so adding or removing an outbreak kind
            // changes the expected result.
            check("19.19 every raid boss has its own technique with 3+ moves", good == 12, good + "/12 " + bad);

            // Resistance V on the player while the boss fights
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.RESISTANCE, 6000, 4, false, false));
            // given a target, Kasha casts on its own
            freshDummy(p, 0.0, 10.0);
            // Unlike the later bosses, Kasha spawns with AI on and is given the dummy as its
            // target, so any cast it makes is its own choice.
            boss = spawn(p, SpiritKind.KASHA, 0.0, 2.0, true);
            boss.setTarget(dummy);
        }));
        step.accept(5, () -> server(p -> D10TechAutoTest.watch(boss, 40.0, 16.0, 3.0)));
        // A 200-tick wait gives the AI time to pick and cast a move before the screenshot.
        step.accept(200, () -> shot.accept("b19_raid_kasha_own"));
        step.accept(5, () -> server(p -> {
            SorcererData d = data(boss);
            // No cast was scripted for this boss, so any move with a cooldown above zero is taken
            // as evidence that the AI cast something.
            boolean cast = d.allMoves().stream().anyMatch(r -> d.cooldown(r.key()) > 0);
            check("19.19 the raid boss casts its technique on its own", d.hasTechnique("fire_cart") && cast,
                d.techniques() + " cooling " + d.allMoves().stream().filter(r -> d.cooldown(r.key()) > 0).count());
            check("...and it hurts", dummy.getHealth() < hp0, hp0 + " -> " + dummy.getHealth());
            boss.discard();
        }));

        // each boss's own move casts and hits
        for (String[] b : new String[][]{
            {"TEKE_TEKE", "waist_cut"}, {"RUSH_HOUR", "level_crossing"},
            {"ONAMAZU", "gaping_earth"}, {"YAMATA_NO_OROCHI", "murakumo_tail"}}) {
            // The boss spawns at the origin without AI. Its dummy stands 5 blocks ahead, or 10
            // blocks for RUSH_HOUR.
            step.accept(5, () -> server(p -> {
                freshDummy(p, 0, b[0].equals("RUSH_HOUR") ? 10 : 5);
                boss = spawn(p, SpiritKind.valueOf(b[0]), 0, 0, false);
            }));
            step.accept(10, () -> server(p -> {
                cast(boss, b[1], dummy);
                D10TechAutoTest.watch(boss, 45.0, b[0].equals("YAMATA_NO_OROCHI") ? 18.0 : 14.0, 3.0);
            }));
            // level_crossing waits 34 ticks before its screenshot; every other move waits 22.
            step.accept(b[1].equals("level_crossing") ? 34 : 22, () -> shot.accept("b19_raid_" + b[1]));
            step.accept(30, () -> server(p -> {
                // Compared against the baseline recorded by freshDummy in this iteration's spawn
                // step.
                check("19.19 " + b[0].toLowerCase() + "'s " + b[1] + " lands", dummy.getHealth() < hp0,
                    hp0 + " -> " + dummy.getHealth());
                boss.discard();
            }));
        }
    }

    // ============================================================= 19.18 the new curses

    static void curses(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(5, () -> server(p -> {
            // Clears every non-player entity within 90 blocks, including leftovers from earlier
            // sections.
            D10TechAutoTest.run(p, "kill @e[type=!player,distance=..90]");
            // six new Special Grades, each with a technique
            int ok = 0;
            StringBuilder s = new StringBuilder();
            for (SpiritKind k : NEW) {
                int n = k.technique == null ? 0 : own(k.technique).size();
                // Only kinds that are SPECIAL grade and have three or more own moves count toward
                // the expected six, but every kind is listed in the detail string.
                if (k.grade == com.melberel.jjk.sorcerer.Grade.SPECIAL && n >= 3) ok++;
                s.append(k.id).append(':').append(n).append(' ');
            }
            check("19.18 six new Special Grades, each with a technique of 3+ moves", ok == 6, s);
            // GetoStock.roster() returns an array, which is wrapped as a List so contains() can be
            // used.
            List<SpiritKind> roster = java.util.List.of(com.melberel.jjk.technique.cursemanipulation.GetoStock.roster());
            check("19.18 Kangiten, Akuro-o Otake and the Blue Daruma are in Geto / Kenjaku's stock",
                roster.contains(SpiritKind.KANGITEN) && roster.contains(SpiritKind.AKURO_O_OTAKE)
                    && roster.contains(SpiritKind.BLUE_DARUMA), "-");
            // each has a loot table
            int loot = 0;
            for (SpiritKind k : NEW) {
                var t = p.level().getServer().reloadableRegistries().getLootTable(
                    net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                        JJK.id("entities/" + k.id)));
                // A missing table comes back as the shared LootTable.EMPTY instance, so an
                // identity comparison is enough to tell found from missing.
                if (t != net.minecraft.world.level.storage.loot.LootTable.EMPTY) loot++;
            }
            check("19.18 each has its loot table", loot == 6, loot + "/6");
            // the biome modifiers load and the spawns carry weight
            net.minecraft.core.Registry<net.neoforged.neoforge.common.world.BiomeModifier> mods = p.level()
                .registryAccess().lookupOrThrow(net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.BIOME_MODIFIERS);
            int spawns = 0;
            // Only five modifier ids are checked. AKA_MANTO is tested through its spawnWeight
            // field instead.
            for (String m : java.util.List.of("kangiten_0", "akuro_o_otake_0", "blue_daruma_0",
                    "hasshaku_sama_0", "tsuchigumo_0"))
                if (mods.containsKey(JJK.id("cursed_spirits_" + m))) spawns++;
            check("19.18 natural spawns where their legends live (biome modifiers loaded)",
                spawns == 5 && com.melberel.jjk.entity.curse.SpiritKind.AKA_MANTO.spawnWeight > 0, spawns + "/5");
            LINE.clear();
            for (int i = 0; i < NEW.length; i++) {
                // The six spirits stand 5 blocks apart at z=6, from x=-12.5 (i=0) to x=12.5 (i=5).
                LINE.add(spawn(p, NEW[i], -12.5 + i * 5.0, 6.0, false));
            }
            // the player stands as a Curse Manipulation user facing the line-up
            D10TechAutoTest.stand(p, "curse_manipulation", 0, 0, -6.0, D10TechAutoTest.at(0.0, 2.2, 6.0));
            p.setGameMode(GameType.CREATIVE);
            D10TechAutoTest.watch(LINE.get(2), 0.0, 22.0, 3.2);
        }));
        step.accept(40, () -> shot.accept("b19_lineup"));
        step.accept(5, () -> server(p -> {
            // a beaten Kangiten can be captured
            CursedSpirit k = LINE.getFirst();
            k.setHealth(k.getMaxHealth() * 0.03f);
            check("19.18 a beaten Kangiten can be captured with Curse Manipulation",
                com.melberel.jjk.technique.cursemanipulation.CaptureBook.canCapture(p, k)
                    && com.melberel.jjk.technique.cursemanipulation.CaptureTest.chance(p, k) > 0.30f,
                com.melberel.jjk.technique.cursemanipulation.CaptureTest.chance(p, k));
            for (CursedSpirit c : LINE) c.discard();
            LINE.clear();
        }));

        // each new curse casts both its moves at a dummy
        for (int i = 0; i < NEW.length; i++) {
            // Copies the loop index into a final variable so the queued lambdas can capture it.
            final int n = i;
            step.accept(5, () -> server(p -> {
                D10TechAutoTest.run(p, "kill @e[type=!player,distance=..90]");
                freshDummy(p, 0, 5);
                cur = spawn(p, NEW[n], 0.0, 0.0, true);
                // The camera value is 60% of the spirit's height, but never below 2.2.
                D10TechAutoTest.watch(cur, 55.0, 10.0, Math.max(2.2, NEW[n].height * 0.6));
            }));
            step.accept(20, () -> shot.accept("b19_" + NEW[n].id));
            for (int m = 0; m < 2; m++) {
                final int mm = m;
                // A missing entry in TIMES would make tm null and fail when the step delay is
                // read, so every id in CASTS needs one.
                int[] tm = TIMES.get(CASTS[n][mm]);
                // Daruma's Rhyme: after the cast the dummy is stepped forward twice so it moves
                boolean rhyme = CASTS[n][mm].equals("daruma_san");
                // Daruma's Rhyme ignores its TIMES delay and uses a fixed 66-tick wait.
                step.accept(rhyme ? 66 : tm[0], () -> server(p -> {
                    // The baseline is refreshed before each cast because the same dummy is reused
                    // for both moves.
                    hp0 = dummy.getHealth();
                    cast(cur, CASTS[n][mm], dummy);
                    JJK.LOGGER.info("[R13] cast {} {}: cooldown {} dist {}", NEW[n].id, CASTS[n][mm],
                        data(cur).cooldown(cur.kind().technique + "/" + CASTS[n][mm]), cur.distanceTo(dummy));
                }));
                if (rhyme) {
                    step.accept(4, () -> server(p -> dummy.teleportTo(dummy.getX() + 1.2, dummy.getY(), dummy.getZ())));
                    step.accept(4, () -> server(p -> dummy.teleportTo(dummy.getX() + 0.6, dummy.getY(), dummy.getZ())));
                    // The two 4-tick nudges bring the total to 66+4+4=74 ticks, so 92-74=18 more
                    // ticks puts the screenshot 92 ticks after the wait began, as TIMES says.
                    step.accept(tm[1] - 74, () -> shot.accept("b19_" + NEW[n].id + "_" + CASTS[n][mm]));
                } else {
                    // The screenshot comes tm[1]-tm[0] ticks after the cast. For storm_of_otake
                    // that is 75-36=39 ticks.
                    step.accept(tm[1] - tm[0], () -> shot.accept("b19_" + NEW[n].id + "_" + CASTS[n][mm]));
                }
                step.accept(30, () -> server(p -> {
                    check("19.18 " + NEW[n].id + " " + CASTS[n][mm] + " hurts",
                        dummy.getHealth() < hp0 || !dummy.isAlive(), hp0 + " -> " + dummy.getHealth());
                    // A surviving dummy gets full health, loses all effects and returns to (0, 0,
                    // 5) before the next move.
                    if (dummy.isAlive()) {
                        dummy.setHealth(dummy.getMaxHealth());
                        dummy.removeAllEffects();
                        Vec3 v = D10TechAutoTest.at(0.0, 0.0, 5.0);
                        dummy.teleportTo(v.x, v.y, v.z);
                    }
                    // The curse returns to the base origin in case its move carried it away.
                    cur.teleportTo(D10TechAutoTest.at(0, 0, 0).x, D10TechAutoTest.at(0, 0, 0).y,
                        D10TechAutoTest.at(0, 0, 0).z);
                }));
            }
            // Removes the curse after both of its moves, before the next kind spawns.
            step.accept(5, () -> server(p -> cur.discard()));
        }
    }

    // ============================================================= data

    static final SpiritKind[] NEW = {
        SpiritKind.KANGITEN, SpiritKind.AKURO_O_OTAKE, SpiritKind.BLUE_DARUMA,
        SpiritKind.HASSHAKU_SAMA, SpiritKind.TSUCHIGUMO, SpiritKind.AKA_MANTO,
    };

    /**
     * Each row holds two move ids for the NEW entry at the same index, so the two arrays must keep
     * the same order and length.
     */
    static final String[][] CASTS = {
        {"remove_obstacle", "noose_of_binding"},
        {"kingly_cleave", "storm_of_otake"},
        {"crushing_weight", "daruma_san"},
        {"long_arms", "over_the_hedge"},
        {"venom_fangs", "thousand_threads"},
        {"crimson_crescent", "red_or_blue"},
    };

    /** Per move: ticks to wait before the cast, and ticks from that wait's start to the screenshot. */
    static final java.util.Map<String, int[]> TIMES = java.util.Map.ofEntries(
        java.util.Map.entry("remove_obstacle", new int[]{18, 40}),
        java.util.Map.entry("noose_of_binding", new int[]{20, 40}),
        java.util.Map.entry("kingly_cleave", new int[]{22, 40}),
        java.util.Map.entry("storm_of_otake", new int[]{36, 75}),
        java.util.Map.entry("crushing_weight", new int[]{24, 55}),
        java.util.Map.entry("daruma_san", new int[]{0, 92}), // its cast delay is set in the loop above
        java.util.Map.entry("long_arms", new int[]{12, 30}),
        java.util.Map.entry("over_the_hedge", new int[]{32, 62}),
        java.util.Map.entry("venom_fangs", new int[]{11, 26}),
        java.util.Map.entry("thousand_threads", new int[]{14, 36}),
        java.util.Map.entry("crimson_crescent", new int[]{12, 30}),
        java.util.Map.entry("red_or_blue", new int[]{40, 100})
    );

    private B19CursesAutoTest() {}
}
