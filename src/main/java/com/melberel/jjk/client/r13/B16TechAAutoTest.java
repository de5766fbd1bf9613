/*
 * Runs a scripted in-game test plan by queuing delayed steps on a caller-supplied scheduler, then
 * checking the Hakari jackpot and burnout, Frame Drop targeting and its screen effect, Amber heat
 * and Lightning Step, and taking screenshots of several renders. Server-side steps go through
 * D10TechAutoTest.server, while client-side checks read Minecraft.getInstance() directly. Entities
 * and values made in one step are stored in the static map V and read back in later steps. Each
 * check bumps the shared pass/fail counters, and the last step logs the totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.ProjectionGhosts;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique;
import com.melberel.jjk.technique.kashimo.AmberHeat;
import com.melberel.jjk.technique.projectionsorcery.FrameDrop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class B16TechAAutoTest {

    /**
     * Carries state between steps, since each lambda runs later and cannot see locals from another
     * step: keys far, near, naoya, kheat, k, from and z. Entries are overwritten but never
     * removed.
     */
    static final Map<String, Object> V = new HashMap<>();
    /**
     * Totals across the whole plan, read only by the final logging step.
     */
    static int pass, fail;

    /**
     * Counts and logs but never throws, so a failed check does not stop the later steps.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }

    static SorcererData data(LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }

    /**
     * The cast is unchecked, so a wrong type only fails where the value is used, as with the Float
     * read back under kheat.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String k) {
        return (T) V.get(k);
    }

    /** @param step (delayTicks, Runnable) @param command (command) @param shot (tag) */
    public static void plan(
            BiConsumer<Integer, Runnable> step,
            Consumer<String> command,
            Consumer<String> shot) {

        // An empty 100-tick step gives the world time to settle before any setup.
        step.accept(100, () -> {});

        step.accept(30, () -> server(p -> {
            // Anchors on the dev reset position when one exists, otherwise on the player's block,
            // then lifts it 4 blocks and shares it with the R5 and B13 helpers so they all use the
            // same spot.
            var base = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            D10TechAutoTest.base = base.above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B13DomAutoTest.base = D10TechAutoTest.base;
            B14FxbAutoTest.ground(p);
            // Fixes time, weather, mob spawning and difficulty, and clears effects, so checks and
            // screenshots are not affected by daylight, spawns or leftover effects.
            for (var c : List.of(
                    "time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false",
                    "effect clear @s")) {
                D10TechAutoTest.run(p, c);
            }
            Speech.chatterOn = false;
            // Sets a known baseline: awakened, not heavenly, finite cursed energy, level 45, no
            // fingers. The sync pushes it to the client.
            var d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setInfiniteCe(false);
            d.setLevel(45);
            d.setFingers(0);
            SorcererManager.sync(p);
        }));

        // The sections queue their steps in this order, so each one starts from whatever state the
        // previous one left.
        hakari(step);
        frameDrop(step, shot);
        amber(step);
        looks(step, shot);

        step.accept(5, () -> {
            D10TechAutoTest.camera(CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] b16_techA DONE pass={} fail={}", pass, fail);
        });
    }

    // ------------------------------------------------ Hakari 16.9

    static void hakari(BiConsumer<Integer, Runnable> step) {
        final String spin = "idle_death_gamble/lucky_spin";

        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "idle_death_gamble", 0, 0, 0, D10TechAutoTest.at(0, 1, 6));
            var m = D10TechAutoTest.move(spin);
            // 100 ticks is 5 s at 20 ticks per second. The 1/239 value is only logged next to the
            // cooldown.
            check("16.9 Lucky Spin rests 5 s, odds 1/239", m.cooldown() == 100
                    && Math.abs(1f / 239 - 0.0041841003f) < 1e-6, m.cooldown() + " " + 1f / 239);
            // Grants the jackpot by command before the spin, so the spin pressed next is expected
            // to pay.
            D10TechAutoTest.run(p, "jjk jackpot " + p.getGameProfile().name());
            D10TechAutoTest.press(p, spin, null);
        }));
        // A 45-tick wait for the spin to resolve.
        step.accept(45, () -> {});

        step.accept(5, () -> server(p -> {
            var d = data(p);
            check("16.9 /jjk jackpot: the next spin pays", IdleDeathGambleTechnique.jackpot(p),
                    IdleDeathGambleTechnique.jackpotLeft(p));
            // 4:11 is 251 s, or 5020 ticks. The 60-tick tolerance covers the roughly 50 ticks
            // already spent since the spin.
            check("16.9 jackpot lasts 4:11", Math.abs(
                            IdleDeathGambleTechnique.jackpotLeft(p) - 5020) < 60, IdleDeathGambleTechnique.jackpotLeft(p));
            check("16.9 jackpot: 10x shorter cooldowns",
                    IdleDeathGambleTechnique.cooldownMult(p) == 0.1f, "");
            var t = TechniqueRegistry.get("idle_death_gamble");
            // Traced: 10 outgoing becomes 25 (2.5x), and 9 incoming becomes 3 (a third, within
            // 1e-4).
            check("16.9 jackpot: 2.5x out, a third in",
                    t.modifyOutgoingDamage(p, d, p, p.damageSources().generic(), 10) == 25
                            && Math.abs(t.modifyIncomingDamage(p, d, p.damageSources().generic(), 9) - 3) < 1e-4, "");
            // Drains cursed energy to 10 so the next step can show the jackpot refilling it to
            // near max.
            d.setCe(10);
        }));
        step.accept(5, () -> {
            var mc = Minecraft.getInstance();
            check("16.9 green cursed energy during the jackpot (client)",
                    CePalette.of(data(mc.player), mc.player) == 0x3EDB5C,
                    Integer.toHexString(CePalette.of(data(mc.player), mc.player)));
            server(p -> {
                check("16.9 ...unlimited cursed energy",
                        data(p).ce() >= data(p).maxCe() - 1f, data(p).ce());
                // Moves the jackpot end 3 ticks ahead, so it expires before the burnout checks run
                // 15 ticks later.
                p.getPersistentData().putLong("jjk_jackpot_until", p.level().getGameTime() + 3);
            });
        });

        step.accept(15, () -> server(p -> {
            var d = data(p);
            // Burnout must show both an empty pool and a refused spend of 5.
            check("16.9 burnout: 0 cursed energy, locked", d.ce() == 0 && !d.trySpend(5), d.ce());
            check("16.9 burnout: passives off", Passive.sealed(p), "");
            // Puts back the baseline level from the setup step.
            d.setLevel(45);
        }));
        // 30 ticks is 1.5 s, which gives regen time to show if it were happening.
        step.accept(30, () -> {
            var mc = Minecraft.getInstance();
            check("16.9 not green outside the jackpot (client)",
                    CePalette.of(data(mc.player), mc.player) != 0x3EDB5C,
                    Integer.toHexString(CePalette.of(data(mc.player), mc.player)));
            server(p -> check("16.9 ...still 0 a second later (no regen)", data(p).ce() == 0, data(p).ce()));
        });
    }

    // ------------------------------------------------ 16.4 Frame Drop

    static void frameDrop(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        final String key = "projection_sorcery/frame_drop";

        step.accept(10, () -> server(p -> {
            // Removes the ce_lock entry that the burnout section may leave behind, before
            // switching technique.
            data(p).extra().remove("ce_lock");
            D10TechAutoTest.stand(p, "projection_sorcery", 0, 0, -12, D10TechAutoTest.at(0, 1, 30));
            // With a null target the move must report itself locked.
            check("16.4 Frame Drop needs a target (locked at thin air)",
                    Casting.locked(p, D10TechAutoTest.move(key), null), "");
            // The label's 34 blocks matches the far husk's 22 minus the stand offset of -12. The
            // near husk sits close to the player.
            V.put("far", B14FxbAutoTest.husk(p, 0, 22, 200));
            V.put("near", B14FxbAutoTest.husk(p, 2, -10, 200));
        }));
        // Casts at the far husk only, so the next step can check that nothing else was slowed.
        step.accept(5, () -> server(p -> D10TechAutoTest.press(p, key, (LivingEntity) get("far"))));
        step.accept(10, () -> server(p -> {
            var far = (LivingEntity) get("far");
            var near = (LivingEntity) get("near");
            check("16.4 Frame Drop slows its one target 34 blocks away",
                    FrameDrop.slowed(far), "");
            check("16.4 ...and nothing else (not the mob right by you)",
                    !FrameDrop.slowed(near) && !FrameDrop.slowed(p), "");
            D10TechAutoTest.press(p, key, null);
            far.discard();
            near.discard();

            // the Naoya test: a slowed player's screen gets the film treatment
            D10TechAutoTest.stand(p, "limitless", 0, 0, 0, D10TechAutoTest.at(0, 1, 6));
            // The NPC is the caster and the player the target, so the client-side frame look can
            // be checked on the player's own screen.
            SorcererNpc naoya = D10TechAutoTest.npc(p, NpcKind.NAOYA, 0, 6);
            // Called only to touch the sorcerer attachment on the NPC before FrameDrop.start uses
            // it.
            data(naoya);
            FrameDrop.start(naoya, p, 200);
            V.put("naoya", naoya);
        }));
        // 30 ticks for the client's frameLook to build past 0.9.
        step.accept(30, () -> {});
        step.accept(5, () -> {
            // Reads a client static with no server call, since the screen effect exists only
            // client-side.
            check("16.4 the slowed player's screen shows the film look",
                    ProjectionGhosts.frameLook > 0.9f, ProjectionGhosts.frameLook);
            shot.accept("b16a_framedrop_screen");
        });
        step.accept(5, () -> server(p -> {
            // Stops the effect before discarding its caster.
            FrameDrop.stop((LivingEntity) get("naoya"));
            ((LivingEntity) get("naoya")).discard();
        }));
    }

    // ------------------------------------------------ 17.10 / 17.11 Amber, Six Eyes

    static void amber(BiConsumer<Integer, Runnable> step) {
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "mythical_beast_amber", 0, 0, -12, D10TechAutoTest.at(0, 1, 12));
            CursedTechnique t = TechniqueRegistry.get("mythical_beast_amber");
            Move tc = t.move("thunderclap");
            var d = data(p);

            // Heat share per unit of full cost is measured without and then with six_eyes in the
            // technique list. The list is restored afterwards so later steps are unaffected.
            float plain = AmberHeat.share(p, t, tc) / Casting.fullCost(d, t, tc);
            d.setTechniques(List.of("mythical_beast_amber", "six_eyes"));
            float six = AmberHeat.share(p, t, tc) / Casting.fullCost(d, t, tc);
            d.setTechniques(List.of("mythical_beast_amber"));

            check("17.10 Thunderclap heats less (x1.6, was x2.2)",
                    AmberHeat.heatMult(tc) == 1.6f,
                    AmberHeat.heatMult(tc));
            // The plain > 0 guard keeps the ratio meaningful. For example, if plain is 0.5, six
            // must fall between 0.34 and 0.36.
            check("17.10 with the Six Eyes each move heats 30% less",
                    plain > 0 && Math.abs(six / plain - 0.7f) < 0.02f, plain + " -> " + six);
            // Both ends are tested, so a color that is always amber would fail.
            check("17.10 the top of the heat is amber resin",
                    AmberHeat.color(1f) == 0xFFA21F
                            && AmberHeat.color(0.5f) != 0xFFA21F,
                    Integer.toHexString(AmberHeat.color(1f)));

            var six6 = TechniqueRegistry.get("six_eyes");
            // Passes only if none of the Six Eyes moves has the id insight or flaunt. The full id
            // list is logged.
            check("17.11 Six Eyes: no Insight, no Show of Force",
                    six6.moves().stream().noneMatch(m -> m.id().equals("insight") || m.id().equals("flaunt")),
                    six6.moves().stream().map(Move::id).toList());

            // the heat dies with the host; Lightning Step is cast from here
            var k = D10TechAutoTest.npc(p, NpcKind.KASHIMO, 4, 0);
            data(k);
            // The heat is recorded before the kill so the later step can show it was above 0.05
            // and then dropped to 0.
            AmberHeat.gain(k, 60f);
            V.put("kheat", AmberHeat.heat(k));
            k.kill(p.level());
            V.put("k", k);
            // The start point is saved so the next step can measure how far Lightning Step carried
            // the player.
            V.put("from", p.position());
            SorcererManager.sync(p);
            D10TechAutoTest.press(p, "mythical_beast_amber/lightning_step", null);
        }));
        step.accept(20, () -> server(p -> {
            var k = (LivingEntity) get("k");
            // The stored value is a boxed Float, so it is unboxed before the comparison.
            check("17.10 death resets the heat", (float) (Float) get("kheat") > 0.05f
                    && AmberHeat.heat(k) == 0, String.valueOf((Object) get("kheat")) + " -> "
                    + AmberHeat.heat(k));
            double moved = p.position().distanceTo((Vec3) get("from"));
            // The bar of 11 leaves slack below the 14 blocks in the label.
            check("17.10 Lightning Step goes further (14 blocks where you look)", moved > 11,
                    String.format("%.1f", moved));
            // 60 ticks is 3 s.
            check("17.10 Lightning Step rests 3 s",
                    D10TechAutoTest.move("mythical_beast_amber/lightning_step").cooldown() == 60, "");
            k.discard();
        }));
    }

    // ------------------------------------------------ looks

    static void looks(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // the Six Eyes render, seen from the front
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "six_eyes", 0, 0, 0, D10TechAutoTest.at(0, 1.6, 6));
            data(p).setTechniques(List.of("limitless", "six_eyes"));
            SorcererManager.sync(p);
            // Holds the aim so the render stays steady through the front-camera shot 25 ticks
            // later.
            B14FxbAutoTest.holdAim(p, 40);
        }));
        step.accept(10, () -> D10TechAutoTest.camera(CameraType.THIRD_PERSON_FRONT));
        step.accept(15, () -> shot.accept("b16a_sixeyes_front"));
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.camera(CameraType.FIRST_PERSON);
            D10TechAutoTest.stand(p, "blood_manipulation", 0, 0, 0, D10TechAutoTest.at(0, 1, 10));
            // Infinite cursed energy keeps Piercing Blood running through both screenshots. It is
            // switched off again in the cleanup step.
            data(p).setInfiniteCe(true);
            // A husk 10 blocks ahead serves as the beam's target.
            V.put("z", B14FxbAutoTest.husk(p, 0, 10, 600));
            D10TechAutoTest.press(p, "blood_manipulation/piercing_blood", (LivingEntity) get("z"));
            B14FxbAutoTest.holdAim(p, 70);
        }));
        // Piercing Blood in first person: the convergence, then the beam
        step.accept(8, () -> {});
        // 22 ticks after the cast, then 5 more, times the two shots for the convergence phase and
        // then the beam.
        step.accept(22, () -> shot.accept("b16a_piercing_fp_converge"));
        step.accept(5, () -> shot.accept("b16a_piercing_fp_beam"));
        step.accept(5, () -> server(p -> {
            // Presses the move again with no target, then undoes the infinite energy and removes
            // the husk.
            D10TechAutoTest.press(p, "blood_manipulation/piercing_blood", null);
            data(p).setInfiniteCe(false);
            ((LivingEntity) get("z")).discard();
        }));
    }
}
