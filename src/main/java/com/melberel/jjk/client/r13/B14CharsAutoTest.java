/*
 * Scripts a staged run that spawns the RANTA and UTAHIME NPCs and exercises the
 * solo_forbidden_area technique, recording each outcome as a logged PASS or FAIL. plan queues
 * every action through the step consumer in a fixed order: arena setup, static data and spawn
 * checks, the toggled area with its Kagura and Dedication moves, then UTAHIME's combat behaviour.
 * Server-side actions go through server, which turns any exception into a failed check. Entities
 * and baseline numbers taken in one step are read back in later steps through the shared map V.
 * The pass and fail counters feed the final summary line.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.speech.Speech;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Auto test - Ranta and Utahime as NPCs, plus their techniques
 * Paralyzing Gaze and Solo Forbidden Area (with Kagura and Dedication).
 */
public final class B14CharsAutoTest {

    /**
     * Running totals bumped by check and printed by the last step of plan.
     */
    static int pass;
    static int fail;

    /**
     * Records one outcome: ok picks which counter grows and the PASS or FAIL tag, and detail is
     * logged beside the label so a failure shows the value that was actually seen.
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
     * Runs r through R5AutoTest.server for the server player, catching any Exception from r.
     */
    static void server(Consumer<net.minecraft.server.level.ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                // The exception is logged and counted as a failed "step ran" check rather than
                // rethrown, so a broken step shows up in the fail total.
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    static net.minecraft.world.phys.Vec3 at(double dx, double dy, double dz) {
        return D10TechAutoTest.at(dx, dy, dz);
    }

    /**
     * Reads the SORCERER attachment straight off any living entity, which lets NPCs and the player
     * be inspected the same way.
     */
    static com.melberel.jjk.sorcerer.SorcererData data(net.minecraft.world.entity.LivingEntity e) {
        return e.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
    }

    /**
     * Carries values between steps, since each step is a separate lambda run later. Keys are plain
     * strings and can be overwritten; utahimeNpc puts a fresh "uta" over the one stored by basics.
     */
    static final java.util.Map<String, Object> V = new java.util.HashMap<>();

    /**
     * Casts to whatever type the caller assigns to. A missing key unboxed into a primitive, as in
     * float plain = get("plain"), throws NullPointerException, which server then counts as a
     * failure.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String k) {
        return (T) V.get(k);
    }

    /**
     * With ai false the NPC gets setNoAi(true), so it holds the pose and spot that later checks
     * and camera framing rely on.
     */
    static SorcererNpc npc(net.minecraft.server.level.ServerPlayer p, NpcKind k, double dx, double dz,
            boolean ai) {
        SorcererNpc n = D10TechAutoTest.npc(p, k, dx, dz);
        n.setNoAi(!ai);
        return n;
    }

    /**
     * Places the player through D10TechAutoTest.stand with dy fixed at 0, then sets level 45 and
     * fills CE. setCe runs after setLevel so maxCe is read with the new level in place. sync
     * pushes the changed data to the client.
     */
    static void stand(net.minecraft.server.level.ServerPlayer p, String tech, double dx, double dz,
            net.minecraft.world.phys.Vec3 look) {
        D10TechAutoTest.stand(p, tech, dx, 0, dz, look);
        var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
        d.setLevel(45);
        d.setCe(d.maxCe());
        com.melberel.jjk.sorcerer.SorcererManager.sync(p);
    }

    static void press(net.minecraft.server.level.ServerPlayer p, String key,
            net.minecraft.world.entity.LivingEntity aim) {
        D10TechAutoTest.press(p, key, aim);
    }

    /**
     * Resets the arena around D10TechAutoTest.base: every non-player entity within 90 blocks is
     * killed, then a 49 by 49 square (base ±24 on x and z) is rebuilt as four dirt layers, one
     * grass layer and clear air above.
     */
    static void floor(net.minecraft.server.level.ServerPlayer p) {
        var b = D10TechAutoTest.base;
        int x = b.getX();
        int y = b.getY();
        int z = b.getZ();
        D10TechAutoTest.run(p, "kill @e[type=!player,distance=..90]");
        D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:dirt",
                x - 24, y - 4, z - 24, x + 24, y - 1, z + 24));
        D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
                x - 24, y, z - 24, x + 24, y, z + 24));
        // The air is cleared in three slabs of 8 layers: y+1..y+8, y+9..y+16 and y+17..y+24. Each
        // slab is 49*49*8 = 19208 blocks, under the default fill limit of 32768. One 24-layer fill
        // would be 57624 blocks.
        for (int k = 0; k < 3; k++) {
            D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 24, y + 1 + 8 * k, z - 24, x + 24, y + 8 + 8 * k, z + 24));
        }
    }

    /**
     * Moves the player into creative at an offset from base, facing yaw 180 and pitch 10. The
     * empty relative set makes the coordinates absolute, and zeroing the velocity stops any
     * leftover motion from carrying the player off the spot.
     */
    static void onlooker(net.minecraft.server.level.ServerPlayer p, double dx, double dz) {
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        var v = at(dx, 0, dz);
        p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), 180f, 10f, true);
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    /**
     * Builds the whole sequence by handing step a count and an action; steps with empty actions
     * only spend their count. command is not used here.
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
            Consumer<String> command, Consumer<String> shot) {
        // The shared listening flag ensures InventoryCurseAutoTest::tick is added to the event bus
        // once, even if plan is called again.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                    .addListener(InventoryCurseAutoTest::tick);
        }
        step.accept(100, () -> {
        });
        step.accept(30, () -> server(p -> {
            // The origin is DevAutoTest.resetPos when set, otherwise the player's block, raised 4.
            // R5AutoTest shares this base so both helper sets work from one origin.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null
                    ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            floor(p);
            // Freezes the world state: fixed noon, no time advance, no natural spawns, no weather,
            // and no mob griefing that could change the rebuilt floor between steps.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false",
                    "gamerule mob_griefing false")) {
                D10TechAutoTest.run(p, c);
            }
            // Turns off Speech chatter and pins the player's sorcerer data (awakened, not
            // heavenly, finite CE, level 45, no fingers), so later damage and cooldown figures
            // start from the same profile.
            Speech.chatterOn = false;
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setInfiniteCe(false);
            d.setLevel(45);
            d.setFingers(0);
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
            onlooker(p, 0, 12);
        }));
        basics(step, shot);
        area(step, shot);
        utahimeNpc(step, shot);
        // Last step: releases the camera and logs the pass and fail totals collected since the
        // counters were last zero.
        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b14_chars DONE pass={} fail={}", pass, fail);
        });
    }

    /**
     * Checks the two NPC kinds' static data, assets and spawn routes, spawns them frozen for
     * relation and technique checks, then plays their gestures for the shot consumer.
     */
    static void basics(java.util.function.BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            check("14.3 Ranta: Zen'in, semi-grade 1, Paralyzing Gaze, blue bar",
                    NpcKind.RANTA.zenin() && NpcKind.RANTA.animeGrade()
                            == com.melberel.jjk.sorcerer.Grade.SEMI_GRADE_1
                            && NpcKind.RANTA.techniques.equals(List.of("paralyzing_gaze"))
                            && NpcKind.RANTA.barColor()
                                    == net.minecraft.world.BossEvent.BossBarColor.BLUE,
                    NpcKind.RANTA.barColor());
            check("14.4 Utahime: sorcerer, semi-grade 1, Solo Forbidden Area, red bar",
                    NpcKind.UTAHIME.isSorcerer() && NpcKind.UTAHIME.animeGrade()
                            == com.melberel.jjk.sorcerer.Grade.SEMI_GRADE_1
                            && NpcKind.UTAHIME.techniques.equals(
                                    List.of("solo_forbidden_area"))
                            && NpcKind.UTAHIME.barColor()
                                    == net.minecraft.world.BossEvent.BossBarColor.RED,
                    NpcKind.UTAHIME.barColor());
            // Each technique must be refused by TechniqueRoll.allowed and absent from its table,
            // so a finger or reroll can never hand it to a player. The table size is logged as the
            // detail.
            check("both techniques NPC-only (never from a finger / reroll)",
                    !com.melberel.jjk.sorcerer.TechniqueRoll.allowed("paralyzing_gaze")
                            && !com.melberel.jjk.sorcerer.TechniqueRoll.allowed(
                                        "solo_forbidden_area")
                            && !com.melberel.jjk.sorcerer.TechniqueRoll.table()
                                    .containsKey("paralyzing_gaze")
                            && !com.melberel.jjk.sorcerer.TechniqueRoll.table()
                                    .containsKey("solo_forbidden_area"),
                    com.melberel.jjk.sorcerer.TechniqueRoll.table().size());
            check("20+ speech lines each",
                    com.melberel.jjk.speech.Speech.linesFor("RANTA").size() >= 20
                            && com.melberel.jjk.speech.Speech.linesFor("UTAHIME").size() >= 20,
                    com.melberel.jjk.speech.Speech.linesFor("RANTA").size() + " / "
                            + com.melberel.jjk.speech.Speech.linesFor("UTAHIME").size());
            check("their gestures are registered",
                    com.melberel.jjk.entity.npc.NpcGestures.NAMES.containsAll(List.of(
                            "ranta_gaze", "ranta_bleed", "ranta_bow",
                            "utahime_cower", "utahime_scold"))
                            && !com.melberel.jjk.entity.npc.NpcGestures.of(
                                    NpcKind.RANTA).isEmpty()
                            && !com.melberel.jjk.entity.npc.NpcGestures.of(
                                    NpcKind.UTAHIME).isEmpty(),
                    com.melberel.jjk.entity.npc.NpcGestures.of(NpcKind.UTAHIME));
            // Asset presence is read from the client's resource manager, so this step needs a
            // client running beside the server.
            var rm = Minecraft.getInstance().getResourceManager();
            boolean files = true;
            for (var f : List.of(
                    "geckolib/models/entity/npc_ranta.geo.json",
                    "geckolib/animations/entity/npc_ranta.animation.json",
                    "textures/entity/npc_ranta.png",
                    "geckolib/models/entity/npc_utahime.geo.json",
                    "geckolib/animations/entity/npc_utahime.animation.json",
                    "textures/entity/npc_utahime.png",
                    "textures/item/npc_ranta_spawn_egg.png",
                    "textures/item/npc_utahime_spawn_egg.png",
                    "textures/mob_effect/amplified.png",
                    "textures/gui/sprites/move/paralyzing_gaze_paralyzing_gaze.png",
                    "textures/gui/sprites/move/solo_forbidden_area_kagura.png")) {
                // The &= makes the check pass only if all eleven listed resources resolve.
                files &= rm.getResource(JJK.id(f)).isPresent();
            }
            check("models, animations, skins, eggs, icons ship", files, "");
            boolean estate = false;
            boolean dojo = false;
            // The fixed seed 14 makes the 400 roster and dojo rolls repeat the same sequence on
            // every run. Each flag is OR-ed, so one hit in 400 rolls is enough.
            var r = net.minecraft.util.RandomSource.create(14);
            for (int i = 0; i < 400; i++) {
                estate |= com.melberel.jjk.world.ZeninEstatePiece.roster(r.nextLong())
                        .contains(NpcKind.RANTA);
                dojo |= com.melberel.jjk.world.DojoRoster.roll(r, java.util.Set.of())
                        == NpcKind.UTAHIME;
            }
            String spawns;
            // If the spawn file is missing, getResourceAsStream returns null and readAllBytes
            // throws. The catch then stores the exception text, which lacks both ids, so the spawn
            // check fails instead of aborting the step.
            try (var in = B14CharsAutoTest.class.getResourceAsStream(
                    "/data/jjk/neoforge/biome_modifier/npc_spawns.json")) {
                spawns = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (Exception e) {
                spawns = e.toString();
            }
            check("spawn routes: natural (both), Zen'in estate (Ranta), dojos (Utahime)",
                    estate && dojo
                            && spawns.contains("jjk:npc_ranta")
                            && spawns.contains("jjk:npc_utahime"),
                    estate + " " + dojo);
            // Relations: Maki hunts Ranta; sorcerers protect Utahime.
            var ranta = npc(p, NpcKind.RANTA, -1.2, 2.0, false);
            var uta = npc(p, NpcKind.UTAHIME, 1.2, 2.0, false);
            var maki = npc(p, NpcKind.MAKI, 8, 8, false);
            // protects is called with RANTA as the protector and UTAHIME as the protected one. The
            // detail logs only the hunts result.
            check("Maki hunts Ranta (the Zen'in incident); sorcerers protect Utahime",
                    com.melberel.jjk.entity.npc.NpcRelations.hunts(maki, ranta)
                            && com.melberel.jjk.entity.npc.NpcRelations.protects(ranta, uta),
                    com.melberel.jjk.entity.npc.NpcRelations.hunts(maki, ranta));
            V.put("ranta", ranta);
            V.put("uta", uta);
            V.put("maki", maki);
            D10TechAutoTest.watch(ranta, 200, 4.6, 1.5);
        }));
        step.accept(30, () -> server(p -> {
            var ranta = (SorcererNpc) get("ranta");
            var uta = (SorcererNpc) get("uta");
            ((SorcererNpc) get("maki")).discard();
            check("both spawn with their technique",
                    data(ranta).hasTechnique("paralyzing_gaze")
                            && data(uta).hasTechnique("solo_forbidden_area"),
                    data(ranta).techniqueIds() + " " + data(uta).techniqueIds());
        }));
        step.accept(4, () -> shot.accept("r13_b14_lineup"));
        // Ranta bows, Utahime scolds him.
        step.accept(12, () -> server(p -> {
            ((SorcererNpc) get("ranta")).gesture("ranta_bow");
            ((SorcererNpc) get("uta")).gesture("utahime_scold");
        }));
        step.accept(4, () -> shot.accept("r13_b14_lineup_gestures"));
        step.accept(5, () -> server(p -> {
            ((SorcererNpc) get("uta")).gesture("utahime_cower");
            ((SorcererNpc) get("ranta")).gesture("ranta_bleed");
        }));
        step.accept(10, () -> {
        });
        step.accept(4, () -> shot.accept("r13_b14_lineup_cower_bleed"));
        // Ends the section by releasing the camera and rebuilding the floor, which also kills the
        // three NPCs.
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.unwatch();
            floor(p);
        }));
    }

    /**
     * Measures the solo_forbidden_area toggle, its Kagura ritual and Dedication against a frozen
     * ally and a frozen villager target, comparing damage and cooldowns with baselines stored in
     * V.
     */
    static void area(java.util.function.BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // Solo Forbidden Area around her, toggled.
        step.accept(10, () -> server(p -> {
            var ally = npc(p, NpcKind.NOBARA, 3, -2, false);
            // The villager's 200 matches the setHealth(200) reset below, so both the baseline hit
            // and the amplified hit start from the same health.
            var v = D10TechAutoTest.mob(p, net.minecraft.world.entity.EntityTypes.VILLAGER,
                    -3, -6, 200, false);
            V.put("ally", ally);
            V.put("v", v);
            stand(p, "solo_forbidden_area", 0, 0,
                    ally.position().add(0, 1, 0));
            // A dummy cooldown of 400 gives a known value whose countdown can be compared once the
            // area is active.
            data(p).setCooldown("x/test", 400); // to measure the hurry

            // noFrames clears invulnerability frames so the 4f technique hit lands in full. The
            // health lost is stored as the unamplified baseline "plain".
            com.melberel.jjk.util.Hits.noFrames(v);
            float h = v.getHealth();
            com.melberel.jjk.util.Aim.technique(p, v, 4f);
            V.put("plain", h - v.getHealth());
            v.setHealth(200);
        }));
        step.accept(40, () -> server(p -> {
            // cd0 is taken just before the toggle press so any drop after that can be laid on the
            // area.
            V.put("cd0", data(p).cooldown("x/test"));
            press(p, "solo_forbidden_area/solo_forbidden_area", null);
        }));
        step.accept(2, () -> server(p -> {
            var ally = (SorcererNpc) get("ally");
            var me = p.getEffect(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED);
            var ae = ally.getEffect(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED);
            // Amplifier 0 is effect level I; both the player and the ally must have it.
            check("14.4 Solo Forbidden Area: she and the allied sorcerer are amplified (level I)",
                    me != null && ae != null && me.getAmplifier() == 0
                            && ae.getAmplifier() == 0, me + " / " + ae);
            var v = (Mob) get("v");
            com.melberel.jjk.util.Hits.noFrames(v);
            float h = v.getHealth();
            com.melberel.jjk.util.Aim.technique(p, v, 4f);
            float amp = h - v.getHealth();
            float plain = get("plain");
            // Expects about 1.25 times the baseline, inside the window 1.2 to 1.3. For plain = 4.0
            // the amplified loss must fall between 4.8 and 5.2, so 5.0 passes.
            check("14.4 ...their cursed energy output is amplified (x1.25)",
                    amp > plain * 1.2f && amp < plain * 1.3f, plain + " -> " + amp);
            int cd = data(p).cooldown("x/test");
            int cd0 = get("cd0");
            // The cooldown must be more than 44 below cd0. With cd0 = 400, cd has to be 355 or
            // lower.
            check("14.4 ...and their techniques come back sooner (cooldowns hurried)",
                    cd < cd0 - 40 - 4, cd0 + " -> " + cd + " over 40+ ticks");
        }));
        // Not wrapped in server: it reads the client-side ForbiddenAreaFx draw counter, so an
        // exception here would not be caught as a failed step.
        step.accept(2, () -> check("14.4 the area is drawn round her (client)",
                com.melberel.jjk.client.fx.ForbiddenAreaFx.drawn > 0,
                com.melberel.jjk.client.fx.ForbiddenAreaFx.drawn));
        step.accept(8, () -> server(p -> D10TechAutoTest.watch(p, 160, 9, 6)));
        step.accept(4, () -> shot.accept("r13_b14_area"));

        // Toggle off, then Kagura: the ritual, the team too.
        step.accept(4, () -> server(p -> {
            D10TechAutoTest.unwatch();
            // A second press on the same key toggles the area off. The ritual counter is saved so
            // the Kagura check can require a rise.
            press(p, "solo_forbidden_area/solo_forbidden_area", null);
            V.put("rituals0", com.melberel.jjk.technique.npconly
                    .SoloForbiddenAreaTechnique.rituals);
        }));
        step.accept(16, () -> server(p -> {
            press(p, "solo_forbidden_area/kagura", null);
            D10TechAutoTest.watch(p, 200, 5.0, 2.2);
        }));
        step.accept(28, () -> shot.accept("r13_b14_kagura_dance"));
        step.accept(40, () -> {
        });
        step.accept(2, () -> server(p -> {
            var ally = (SorcererNpc) get("ally");
            var ae = ally.getEffect(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED);
            // Passes only if the ritual counter rose since the toggle-off, ritualUp reports the
            // ritual for the player, and the ally holds amplifier 1 (level II).
            check("14.4 Ritual: Kagura - the ritual area is laid down (level II on the ally)",
                    com.melberel.jjk.technique.npconly.SoloForbiddenAreaTechnique.rituals
                            > ((Integer) get("rituals0"))
                            && com.melberel.jjk.technique.npconly.SoloForbiddenAreaTechnique
                                    .ritualUp(p)
                            && ae != null && ae.getAmplifier() == 1, ae);
        }));
        step.accept(10, () -> server(p -> D10TechAutoTest.watch(p, 150, 13, 8)));
        step.accept(4, () -> shot.accept("r13_b14_ritual"));
        // Close view on the ally inside the ritual.
        step.accept(10, () -> server(p -> D10TechAutoTest.watch(
                (LivingEntity) get("ally"), 40, 4.0, 1.8)));
        step.accept(4, () -> shot.accept("r13_b14_ritual_close"));
        step.accept(4, () -> server(p -> {
            D10TechAutoTest.unwatch();
            var ally = (SorcererNpc) get("ally");
            // Re-places the player aimed at the ally and refills CE before Dedication, so the look
            // direction points at the ally.
            stand(p, "solo_forbidden_area", 0, 0, ally.position().add(0, 1, 0));
        }));

        // Dedication: the one she looks at is amplified.
        step.accept(10, () -> server(p -> press(p,
                "solo_forbidden_area/dedication", null)));
        step.accept(2, () -> server(p -> {
            var ally = (SorcererNpc) get("ally");
            var ae = ally.getEffect(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED);
            // Amplifier 2 is level III. lastDedicated must hold the ally's entity id, and outgoing
            // must return exactly 1.5f; the exact float comparison works because 1.5 is exactly
            // representable.
            check("14.4 Dedication: the one she looks at gets it all (level III, x1.5)",
                    ae != null && ae.getAmplifier() == 2
                            && com.melberel.jjk.technique.npconly.SoloForbiddenAreaTechnique
                                    .lastDedicated == ally.getId()
                            && com.melberel.jjk.technique.npconly.SoloForbiddenAreaTechnique
                                    .outgoing(ally, p.damageSources().magic()) == 1.5f,
                    ae);
        }));
        // Clears the ally and villager along with the floor before the combat section.
        step.accept(5, () -> server(p -> floor(p)));
    }

    /**
     * Runs UTAHIME with live AI next to a live fighter facing a husk, then removes the fighter to
     * see whether she retreats. Both are judged by distances and the UtahimeSupport cower counter.
     */
    static void utahimeNpc(java.util.function.BiConsumer<Integer, Runnable> step,
            Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            onlooker(p, 10, 14);
            var uta = npc(p, NpcKind.UTAHIME, 0, 2, true);
            var guard = npc(p, NpcKind.NOBARA, 0, -2, true);
            // The husk starts 12 blocks south of base and 10 blocks past the guard. The guard is
            // given it as a target at once so the fight starts without waiting for AI targeting.
            var enemy = D10TechAutoTest.mob(p, net.minecraft.world.entity.EntityTypes.HUSK,
                    0, -12, 400, true);
            guard.setTarget(enemy);
            V.put("uta", uta);
            V.put("guard", guard);
            V.put("enemy", enemy);
            // Baseline of the static cower counter, so the later check can count only cowers from
            // this run.
            V.put("cowers0", com.melberel.jjk.entity.npc.UtahimeSupport.cowers);
            D10TechAutoTest.watch(uta, 110, 8.0, 3.0);
        }));
        step.accept(60, () -> {
        });
        step.accept(40, () -> shot.accept("r13_b14_utahime_dance"));

        // Combat: she keeps behind her fighter and supports them.
        step.accept(2, () -> server(p -> {
            var uta = (SorcererNpc) get("uta");
            var guard = (SorcererNpc) get("guard");
            var enemy = (Mob) get("enemy");
            double du = uta.distanceTo(enemy);
            double dg = guard.distanceTo(enemy);
            // Requires her to be more than one block farther from the enemy than the guard. For
            // example, 9.0 against 7.5 passes, while 8.0 against 7.5 fails.
            check("14.4 NPC Utahime keeps behind her fighter (farther from the enemy than they are)",
                    du > dg + 1.0, String.format("%.1f vs %.1f", du, dg));
            // Any one of the three signs counts: the area toggled on, the ritual up, or the guard
            // carrying AMPLIFIED.
            check("14.4 ...and works her technique on them (the area or the ritual, the fighter amplified)",
                    data(uta).toggled("solo_forbidden_area/solo_forbidden_area")
                            || com.melberel.jjk.technique.npconly.SoloForbiddenAreaTechnique
                                    .ritualUp(uta)
                            || guard.hasEffect(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED),
                    data(uta).toggles() + " ritual "
                            + com.melberel.jjk.technique.npconly.SoloForbiddenAreaTechnique
                                    .ritualUp(uta)
                            + " guard amp "
                            + guard.hasEffect(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED));
            D10TechAutoTest.watch(guard, 160, 9.0, 4.0);
        }));
        step.accept(4, () -> shot.accept("r13_b14_utahime_support"));
        step.accept(4, () -> server(p -> {
            // No fighter beside her: the enemy closes, she backs away.
            ((SorcererNpc) get("guard")).discard();
            var uta = (SorcererNpc) get("uta");
            var enemy = (Mob) get("enemy");
            enemy.teleportTo(uta.getX() + 3, uta.getY(), uta.getZ());
            uta.setTarget(enemy);
            V.put("d0", (double) uta.distanceTo(enemy));
            D10TechAutoTest.watch(uta, 90, 7.0, 2.5);
        }));
        step.accept(30, () -> {
        });
        step.accept(30, () -> shot.accept("r13_b14_utahime_flee"));
        step.accept(2, () -> server(p -> {
            var uta = (SorcererNpc) get("uta");
            var enemy = (Mob) get("enemy");
            // Passes if she gained more than 1.5 blocks of distance, for example 3.0 rising to
            // above 4.5, or if the cower counter went up since cowers0. Either retreating or
            // cowering counts as running from the threat.
            check("14.4 NPC Utahime with nobody to hide behind runs from the threat",
                    uta.distanceTo(enemy) > ((Double) get("d0")) + 1.5
                            || com.melberel.jjk.entity.npc.UtahimeSupport.cowers
                            > ((Integer) get("cowers0")),
                    String.format("%.1f -> %.1f, cowers %d", ((Double) get("d0")),
                            uta.distanceTo(enemy),
                            com.melberel.jjk.entity.npc.UtahimeSupport.cowers));
        }));
        // Final cleanup: the floor rebuild kills UTAHIME and the husk before plan's summary step.
        step.accept(5, () -> server(p -> floor(p)));
    }
}
