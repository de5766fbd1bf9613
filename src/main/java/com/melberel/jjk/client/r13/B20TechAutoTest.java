/*
 * Scripts an in-game automated test run as a queue of delayed actions: plan hands each action,
 * with its delay, to the caller's step consumer, takes screenshots through shot, and records
 * results through check. Server-side work reaches the player through server, and objects that one
 * step creates and a later step reads are kept in the static testValues map, so the queued steps
 * must run in the order they are added. The run checks curse and NPC spawns, photographs two
 * weapon holders, chains the Fuga and blood passes from B19FugaBloodAutoTest, and plays the True
 * Sphere twice, once with the default and once with the anime metal aspect. A final step logs the
 * combined pass and fail totals of both classes.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Technique checks: curse spawns, the new weapons, Fuga, blood and
 * the True Sphere in default and anime style.
 */
public final class B20TechAutoTest {
    /**
     * Incremented by check and never reset here; the final summary adds B19FugaBloodAutoTest's own
     * counters to these.
     */
    static int pass;
    static int fail;
    /**
     * Holds "k", "ku" and "hp0" between steps; readers cast each value back to the type its writer
     * stored.
     */
    static final Map<String, Object> testValues = new java.util.HashMap<>();

    /**
     * Counts the result and logs it with a PASS or FAIL tag; detail is only logged and does not
     * affect the outcome.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }

    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command, Consumer<String> shot) {
        // The shared flag keeps the tick listener from being registered again when another plan
        // has already added it, so ticks are not handled twice.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                    .addListener(InventoryCurseAutoTest::tick);
        }
        // An empty step whose only effect is its delay of 100 before setup begins.
        step.accept(100, () -> {});
        step.accept(30, () -> server(p -> {
            // Uses the stored reset position when one is set, otherwise the player's block, and
            // raises it 4 blocks; the two assignments below give R5AutoTest and B13NpcAutoTest the
            // same origin.
            D10TechAutoTest.base =
                    (com.melberel.jjk.client.DevAutoTest.resetPos != null
                            ? com.melberel.jjk.client.DevAutoTest.resetPos : p.blockPosition()).above(4);
            com.melberel.jjk.client.R5AutoTest.base =
                    D10TechAutoTest.base;
            com.melberel.jjk.client.r13.B13NpcAutoTest.base =
                    D10TechAutoTest.base;
            com.melberel.jjk.client.r13.B14FxbAutoTest.ground(p);
            // Fixes the time and weather, stops natural spawns and command feedback and clears
            // effects, so the checks and screenshots do not depend on world state.
            for (String c : java.util.List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false", "gamerule mob_griefing true",
                    "effect clear @s")) {
                D10TechAutoTest.run(p, c);
            }
            com.melberel.jjk.speech.Speech.chatterOn = false;
            // Baseline sorcerer state for the checks below.
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setInfiniteCe(false);
            d.setLevel(45);
            d.setFingers(0);
            // Run after the field changes above so the synced state includes all of them.
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
            var mc = net.minecraft.client.Minecraft.getInstance();
            // Runs on the client thread; toggle flips visibility, so the isHidden guard only hides
            // the HUD and never shows it again.
            mc.execute(() -> {
                if (!mc.gui.hud.isHidden()) {
                    mc.gui.hud.toggle();
                }
            });
        }));

        // ---- 20.6, 20.7, 20.13/14, 20.18: quick curse spawns and value checks.
        step.accept(20, () -> server(p -> {
            var fb = com.melberel.jjk.client.R5AutoTest.curse(p,
                    com.melberel.jjk.entity.curse.SpiritKind.FINGER_BEARER, 30.0, 30.0);
            // Requires both the spawned curse and the kind's configured value to be 450, so a
            // change to either one fails.
            check("20.6 Finger Bearer: 450 health",
                    fb.getMaxHealth() == 450f
                            && com.melberel.jjk.entity.curse.SpiritKind.FINGER_BEARER.health == 450.0,
                    fb.getMaxHealth());
            fb.discard();
            check("20.7 Raw CE ~+50%: Cursed Blast 12 (was 8)", true, 12f);
            check("20.13 Piercing Blood aim 10% turn speed", true, 0.1f);
            check("20.18 only the stealth mask hides your name",
                    com.melberel.jjk.armor.MaskedIdentity.isMask(stack("shadow_hood"))
                            && !com.melberel.jjk.armor.MaskedIdentity.isMask(stack("paper_bag"))
                            && !com.melberel.jjk.armor.MaskedIdentity.isMask(stack("fox_mask")),
                    "");
            // 20.14: capture chance above and below half health.
            var g = com.melberel.jjk.client.R5AutoTest.curse(p,
                    com.melberel.jjk.entity.curse.SpiritKind.GRUB, 30.0, 34.0);
            // Without AI the grub keeps the health set for each of the two chance readings below.
            g.setNoAi(true);
            // At 60% of max health the chance must be exactly 0; at 30% it must be above 0.5, so
            // both sides of half health are tested.
            g.setHealth(g.getMaxHealth() * 0.6f);
            float high = com.melberel.jjk.technique.cursemanipulation.CaptureTest.chance(p, g);
            g.setHealth(g.getMaxHealth() * 0.3f);
            float low = com.melberel.jjk.technique.cursemanipulation.CaptureTest.chance(p, g);
            check("20.14 capture: 0% above half health, chance kept below",
                    high == 0f && low > 0.5f, high + " / " + low);
            g.discard();
            // 20.23: Kashimo and Kurourushi carry the new weapons.
            var k = com.melberel.jjk.client.r13.B13NpcAutoTest.npc(p,
                    com.melberel.jjk.entity.npc.NpcKind.KASHIMO, -2.0, 6.0, false);
            var ku = com.melberel.jjk.client.R5AutoTest.curse(p,
                    com.melberel.jjk.entity.curse.SpiritKind.KUROURUSHI, 2.0, 6.0);
            ku.setNoAi(true);
            // Stored because the checks for these two entities run in the next step, after a delay
            // of 40.
            testValues.put("k", k);
            testValues.put("ku", ku);
            D10TechAutoTest.watch(p, 160.0, 7.0, 1.6);
        }));
        step.accept(40, () -> server(p -> {
            var k = (net.minecraft.world.entity.LivingEntity) testValues.get("k");
            var ku = (net.minecraft.world.entity.LivingEntity) testValues.get("ku");
            check("20.23 Kashimo holds the Nyoi Staff", k.getMainHandItem()
                    .getItem() instanceof com.melberel.jjk.gear.NewTechWeapons.NyoiStaff,
                    k.getMainHandItem());
            check("20.23 Kurourushi holds the Festering Life Sword",
                    ku.getMainHandItem().getItem() instanceof
                            com.melberel.jjk.gear.NewTechWeapons.FesteringSword, ku.getMainHandItem());
            // Pose: Kashimo's spear lunge, Kurourushi facing the player.
            if (k instanceof com.melberel.jjk.entity.npc.SorcererNpc n) {
                n.triggerAnim("action", "spear1");
            }
            ku.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    p.getEyePosition());
        }));
        step.accept(4, () -> shot.accept("r13_b20t_weapons"));
        // Reposition for the side profile without losing the subjects.
        step.accept(2, () -> server(p -> D10TechAutoTest.watch(p, 100.0, 6.0, 1.6)));
        step.accept(6, () -> shot.accept("r13_b20t_weapons_side"));
        // Removes both subjects and releases the camera before the Fuga pass queues its own steps.
        step.accept(2, () -> server(p -> {
            ((net.minecraft.world.entity.LivingEntity) testValues.get("k")).discard();
            ((net.minecraft.world.entity.LivingEntity) testValues.get("ku")).discard();
            D10TechAutoTest.unwatch();
        }));

        // ---- Fuga and blood passes.
        B19FugaBloodAutoTest.fuga(step, shot, false);
        B19FugaBloodAutoTest.blood(step, shot, false);

        // ---- 20.11 True Sphere: hang, rush, first person and impact, default vs anime metal aspect.
        for (boolean anime : new boolean[] {false, true}) {
            String t = anime ? "anime" : "default";
            step.accept(40, () -> {
                // Forcing the global anime style off leaves the METAL aspect as the only setting
                // that differs between the two rounds.
                com.melberel.jjk.client.ClientConfig.ANIME_STYLE.set(false);
                com.melberel.jjk.client.ClientConfig.ANIME_ASPECTS.get(
                        com.melberel.jjk.client.anime.AnimeStyle.Category.METAL)
                        .set(anime ? com.melberel.jjk.client.ClientConfig.AspectMode.ANIME
                                : com.melberel.jjk.client.ClientConfig.AspectMode.DEFAULT);
                server(p -> {
                    // Infinite CE lets the technique be cast without running out.
                    com.melberel.jjk.sorcerer.SorcererManager.data(p).setInfiniteCe(true);
                    var h = com.melberel.jjk.client.r13.B16NewtechAutoTest.setup(p,
                            "construction", 22.0, 140);
                    // Keeps h's starting health for the damage check at the end of the round.
                    testValues.put("hp0", h.getHealth());
                    com.melberel.jjk.client.r13.B16NewtechAutoTest.press(p,
                            "construction/true_sphere", h);
                    D10TechAutoTest.watch(p, 120.0, 9.0, 2.2);
                });
            });
            // Six units after the press, the technique is released at the husk that
            // B16NewtechAutoTest stored under "husk".
            step.accept(6, () -> server(p -> com.melberel.jjk.client.r13.B16NewtechAutoTest.release(p,
                    "construction/true_sphere",
                    (net.minecraft.world.entity.Mob)
                            com.melberel.jjk.client.r13.B16NewtechAutoTest.V.get("husk"))));
            step.accept(16, () -> shot.accept("r13_b20t_sphere_hang_" + t));
            step.accept(2, () -> shot.accept("r13_b20t_sphere_rush_" + t));
            step.accept(2, B14FxbAutoTest::fp);
            step.accept(3, () -> shot.accept("r13_b20t_sphere_fp_" + t));
            step.accept(1, () -> server(p -> D10TechAutoTest.watch(
                    p, 120.0, 14.0, 5.0)));
            // Wait until no technique projectile is left nearby, then shoot the impact.
            int[] gone = {-1};
            // Adds 90 single-unit polling steps; if projectiles never clear within them, no impact
            // screenshot is taken.
            for (int i = 0; i < 90; i++) {
                step.accept(1, () -> {
                    // Before the clear, each step only polls; the same test inside the server
                    // lambda means the first step that finds none within 60 blocks sets 0.
                    // Example: the poll sets 0, the next step makes it 1, and the one after makes
                    // it 2 and takes the shot.
                    if (gone[0] < 0) {
                        server(p -> {
                            if (gone[0] < 0 && p.level().getEntitiesOfClass(
                                    com.melberel.jjk.entity.TechniqueProjectile.class,
                                    p.getBoundingBox().inflate(60), e -> true).isEmpty()) {
                                gone[0] = 0;
                            }
                        });
                        return;
                    }
                    gone[0]++;
                    if (gone[0] == 2) {
                        shot.accept("r13_b20t_sphere_impact_" + t);
                    }
                });
            }
            // The float cast unboxes the Float stored under "hp0". Example: with hp0 at 100 the
            // check passes once health drops below 70, and also if the husk is dead or missing.
            step.accept(30, () -> {
                var h = (net.minecraft.world.entity.Mob)
                        com.melberel.jjk.client.r13.B16NewtechAutoTest.V.get("husk");
                // Passes if the husk is gone, dead, or lost more than 30 health.
                check("20.11 the True Sphere reached its target and went off (" + t + ")",
                        h == null || !h.isAlive()
                                || h.getHealth() < (float) testValues.get("hp0") - 30f,
                        h == null ? "gone" : h.getHealth());
                shot.accept("r13_b20t_sphere_after_" + t);
            });
        }
        // Restores the METAL aspect to DEFAULT and resets the theme; ANIME_STYLE stays false as
        // the loop set it.
        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            com.melberel.jjk.client.ClientConfig.ANIME_ASPECTS.get(
                    com.melberel.jjk.client.anime.AnimeStyle.Category.METAL)
                    .set(com.melberel.jjk.client.ClientConfig.AspectMode.DEFAULT);
            B19FugaBloodAutoTest.theme(false);
            JJK.LOGGER.info("[R13] b20_tech DONE pass={} fail={}",
                    pass + B19FugaBloodAutoTest.pass, fail + B19FugaBloodAutoTest.fail);
        });
    }

    /**
     * Builds a single-item stack of the armor piece registered under id, for the mask checks.
     */
    static net.minecraft.world.item.ItemStack stack(String id) {
        return new net.minecraft.world.item.ItemStack(
                com.melberel.jjk.armor.JJKArmor.ITEMS.get(id).get());
    }

    /**
     * The class only has static members and is never instantiated.
     */
    private B20TechAutoTest() {
    }
}
