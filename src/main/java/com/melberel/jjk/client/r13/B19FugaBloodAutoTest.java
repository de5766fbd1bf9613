/*
 * Scripted client checks for two set pieces, the Fuga bow draw and the Piercing Blood charge, each
 * run once under the default overlay and once under the anime overlay. plan queues one shared
 * setup step, then each enabled half for each theme, and a final step that restores the default
 * theme and logs the tallies. The steps share state through the static map V, which holds counter
 * baselines taken before an effect so later steps can check that the effect's frame counters grew.
 * Server work goes through server(...), and camera moves and checks read the client-side effect
 * counters, so steps depend on their queued order.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.BloodBeamFx;
import com.melberel.jjk.client.fx.FugaFx;
import com.melberel.jjk.client.fx.SetPieceFx;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.bloodmanipulation.BloodManipulationTechnique;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Roadmap 19.10 (Fuga's string/arrow drawn between the two hands) and
 * 19.8, 19.9, 19.13 and 19.14 (Piercing Blood's convergence, release, slowed aim
 * while held and ricochet path).
 *
 * <p>Each half runs once with the default overlay and once with the Anime Style
 * overlay.</p>
 */
public final class B19FugaBloodAutoTest {

    /**
     * Tallies kept by check and logged by the final step; plan does not reset them, so a second
     * plan call adds to the first run's counts.
     */
    static int pass, fail;

    /**
     * Counts the result and logs one PASS or FAIL line with the detail value, so a failed check
     * never stops the remaining steps.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }

    static Vec3 at(double dx, double dy, double dz) {
        return D10TechAutoTest.at(dx, dy, dz);
    }

    /**
     * Scratch state handed from one queued step to a later one: effect counter baselines, the
     * target mob and the camera marker.
     */
    static final Map<String, Object> V = new HashMap<>();

    /**
     * Unchecked cast to whatever type the caller assigns, so a key stored with another type fails
     * only where the value is used.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String k) {
        return (T) V.get(k);
    }

    /**
     * Switches the overlay theme.
     *
     * @param anime which theme to show
     */
    static void theme(boolean anime) {
        // The global anime switch is turned off and only the FIRE and BLOOD aspects are set per
        // category, so other categories keep whatever mode they already had.
        ClientConfig.ANIME_STYLE.set(false);
        for (AnimeStyle.Category cat : new AnimeStyle.Category[]{
            AnimeStyle.Category.FIRE, AnimeStyle.Category.BLOOD
        }) {
            ClientConfig.ANIME_ASPECTS.get(cat).set(anime
                ? ClientConfig.AspectMode.ANIME
                : ClientConfig.AspectMode.DEFAULT);
        }
    }

    static String tag(boolean anime) {
        return anime ? "anime" : "default";
    }

    /**
     * Registers the plan.
     *
     * @param step    the step scheduler
     * @param command the command sink (unused)
     * @param shot    the screenshot sink
     */
    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command,
                            Consumer<String> shot) {
        plan(step, shot, true, true);
    }

    /**
     * Registers the plan, optionally skipping one half.
     *
     * @param step    the step scheduler
     * @param shot    the screenshot sink
     * @param doFuga  whether to run the Fuga half
     * @param doBlood whether to run the Blood half
     */
    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> shot,
                            boolean doFuga, boolean doBlood) {
        // The shared static flag keeps InventoryCurseAutoTest::tick from being added to the event
        // bus twice when several plans register in one session.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }

        // An empty body queued with 100, holding the schedule before the world setup runs.
        step.accept(100, () -> {});
        step.accept(30, () -> server(p -> {
            // The shared base is four blocks above the dev reset position, or above the player's
            // block if none is set, and R5AutoTest uses the same point.
            D10TechAutoTest.base =
                (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B14FxbAutoTest.ground(p);

            // Freezes time at noon, stops mob spawning and command feedback, and clears effects,
            // so every screenshot is taken under the same conditions.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                "gamerule send_command_feedback false", "gamerule mob_griefing true",
                "effect clear @s")) {
                D10TechAutoTest.run(p, c);
            }
            Speech.chatterOn = false;
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setInfiniteCe(false);
            // A fixed level with zero fingers and no heavenly or infinite-energy flags, pushed to
            // the client by sync so both sides agree before any cast.
            d.setLevel(45);
            d.setFingers(0);
            SorcererManager.sync(p);

            Minecraft mc = Minecraft.getInstance();
            // Runs on the client thread, and toggles only when the HUD is shown because toggle
            // flips the state instead of setting it.
            mc.execute(() -> {
                if (!mc.gui.hud.isHidden()) {
                    mc.gui.hud.toggle();
                }
            });
        }));

        // Default theme first, then anime; within each theme the Fuga half runs before the Blood
        // half, so the Blood default half comes before the Fuga anime half.
        for (boolean anime : new boolean[]{false, true}) {
            if (doFuga) {
                fuga(step, shot, anime);
            }
            if (doBlood) {
                blood(step, shot, anime);
            }
        }

        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            theme(false);
            JJK.LOGGER.info("[R13] b19_fuga_blood DONE pass={} fail={}", pass, fail);
        });
    }

    /**
     * 19.10 - Fuga: the string + arrow lie between the hands.
     */
    static void fuga(BiConsumer<Integer, Runnable> step,
                     Consumer<String> shot, boolean anime) {
        String t = tag(anime);
        step.accept(60, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "shrine", 0, 0, -18, at(0, 1, 22));
        }));
        step.accept(6, () -> {
            theme(anime);
            server(p -> {
                // Infinite cursed energy so the cast is not limited by the pool.
                SorcererManager.data(p).setInfiniteCe(true);
                Mob h = B14FxbAutoTest.husk(p, 0, 22, 400f);
                // A marker at the target spot: the blast camera is handed over to it.
                Display.BlockDisplay mark = EntityTypes.BLOCK_DISPLAY.create(
                    p.level(), EntitySpawnReason.COMMAND);
                Vec3 mp = at(0, 0, 22);
                mark.snapTo(mp.x, mp.y, mp.z, 0f, 0f);
                p.level().addFreshEntity(mark);
                V.put("mark", mark);
                V.put("h", h);
                // Baseline of both bow frame counters, used later to count how many bow frames
                // were drawn during the draw.
                V.put("bow", FugaFx.bowFrames + FugaFx.bowVoxelFrames);
                B14FxbAutoTest.press(p, "shrine/fire_arrow", h);
                B14FxbAutoTest.holdAim(p, 75);
                D10TechAutoTest.watch(p, -40.0, 3.6, 1.7);
            });
        });
        step.accept(14, () -> {});
        step.accept(1, () -> shot.accept("r13_b19fb_fuga_swing_" + t));
        // The draw, with the camera facing the hands.
        step.accept(20, () -> server(p -> D10TechAutoTest.watch(p, -62.0, 3.0, 1.75)));
        step.accept(1, () -> {
            shot.accept("r13_b19fb_fuga_draw_" + t);
            // Frames drawn since the baseline; for example a baseline of 10 and a current sum of
            // 18 gives 8, which passes if the last string span is also between 0.15 and 1.6.
            int bow = FugaFx.bowFrames + FugaFx.bowVoxelFrames - (int) V.get("bow");
            check("19.10 the hands are the bow: the string / arrow drawn between the hands (" + t + ")",
                bow > 5 && FugaFx.lastSpan > 0.15 && FugaFx.lastSpan < 1.6,
                bow + " frames, span " + String.format("%.2f", FugaFx.lastSpan));

            // Logs each hand's offset from the eye in view space.
            LocalPlayer pl = Minecraft.getInstance().player;
            Vec3 eye = pl.getEyePosition();
            Vec3 look = pl.getViewVector(1f);
            // Builds a view basis from the look vector: right is look crossed with world up, and
            // up is right crossed with look, so the dot products give each hand's forward, right
            // and up offsets.
            Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
            Vec3 up = right.cross(look);
            for (Vec3 hv : new Vec3[]{FugaFx.lastR, FugaFx.lastF}) {
                Vec3 d = hv.subtract(eye);
                JJK.LOGGER.info("[R13] info hand fwd {} right {} up {}",
                    String.format("%.2f", d.dot(look)), String.format("%.2f", d.dot(right)),
                    String.format("%.2f", d.dot(up)));
            }
        });
        // Screenshot of the draw in first person.
        step.accept(3, B14FxbAutoTest::fp);
        step.accept(1, () -> shot.accept("r13_b19fb_fuga_fp_" + t));
        step.accept(2, () -> server(p -> D10TechAutoTest.watch(p, 38.0, 3.2, 1.75)));
        step.accept(1, () -> shot.accept("r13_b19fb_fuga_draw_right_" + t));

        // Turn the player to face the target.
        step.accept(1, () -> server(p -> {
            Mob h = get("h");
            Vec3 d = h.position().add(0, 1, 0).subtract(p.getEyePosition());
            // Yaw is atan2(-dx, dz) in degrees and pitch is minus atan2(dy, horizontal distance);
            // a target straight ahead on +z gives yaw 0, and a target above the eye gives a
            // negative pitch.
            p.connection.teleport(p.getX(), p.getY(), p.getZ(),
                (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                (float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
            V.put("fl", FugaFx.flights);
        }));
        // The shots are cued off the render: first the set piece starting, then the blast.
        int[] fl = {-1};
        int[] at = {-1};
        for (int i = 0; i < 110; i++) {
            step.accept(1, () -> {
                if (fl[0] < 0) {
                    // Returning here also skips the blast tracking below, which matters because
                    // the blast baseline bl is only stored once this counter reaches 0.
                    if (SetPieceFx.active(167) <= 0) return;
                    fl[0] = 0;
                } else fl[0]++;
                if (fl[0] == 0) {
                    // The arrow was just released: follow it with the camera.
                    V.put("bl", FugaFx.blasts);
                    server(p -> {
                        // Takes the first technique projectile within 60 blocks of the player as
                        // the arrow; if none is found the camera simply stays put.
                        List<TechniqueProjectile> arr = p.level().getEntitiesOfClass(
                            TechniqueProjectile.class,
                            p.getBoundingBox().inflate(60), e -> true);
                        if (arr.isEmpty()) return;
                        int id = arr.getFirst().getId();
                        // The client copy is looked up by entity id on the client thread, since
                        // the server entity object is not the one the renderer draws.
                        Minecraft.getInstance().execute(() -> {
                            InventoryCurseAutoTest.camEye = 0.9;
                            Entity cl = Minecraft.getInstance().level.getEntity(id);
                            if (cl != null) InventoryCurseAutoTest.watch(cl, 70.0, 7.0);
                        });
                    });
                }
                if (fl[0] == 2) {
                    shot.accept("r13_b19fb_fuga_flight_" + t);
                }
                if (fl[0] == 3) shot.accept("r13_b19fb_fuga_flight2_" + t);
                if (fl[0] == 4) {
                    // Passes only if FugaFx counted at least one more flight than the baseline
                    // taken when the player was turned to face the target.
                    check("19.10 the arrow flies drawn by FugaFx (" + t + ")",
                        FugaFx.flights > (int) V.get("fl"), FugaFx.flights - (int) V.get("fl"));
                    B14FxbAutoTest.fp();
                }
                // Counts steps after FugaFx reports more blasts than the bl baseline, which then
                // times the first-person shot, the camera handover and the three later shots.
                if (at[0] < 0) {
                    if (FugaFx.blasts <= (int) V.get("bl")) return;
                    at[0] = 0;
                } else at[0]++;
                if (at[0] == 4) {
                    // The blast frame in first person.
                    shot.accept("r13_b19fb_fuga_blast_fp_" + t);
                }
                if (at[0] == 5) {
                    // Hand the camera over to the marker at the target.
                    Minecraft.getInstance().execute(() -> {
                        InventoryCurseAutoTest.camEye = 12.0;
                        InventoryCurseAutoTest.watch((Entity) get("mark"), 150.0, 40.0);
                    });
                }
                if (at[0] == 9) {
                    shot.accept("r13_b19fb_fuga_blast_" + t);
                }
                if (at[0] == 20) {
                    shot.accept("r13_b19fb_fuga_blast2_" + t);
                }
                if (at[0] == 40) {
                    shot.accept("r13_b19fb_fuga_blaze_" + t);
                }
            });
        }
        // Passes only if the blast was seen at least eleven polling steps before the 110 steps ran
        // out, because at[0] stays -1 when no blast was detected.
        step.accept(1, () -> check("19.10 the blast is drawn (" + t + ")",
            at[0] > 10, at[0]));

        step.accept(5, () -> server(p -> {
            Mob h = get("h");
            // Fuga counts as landed if the 400-health husk is dead or lost any health, and the
            // husk, the marker and infinite energy are then cleaned up.
            check("19.10 Fuga still detonates on the target (" + t + ")",
                !h.isAlive() || h.getHealth() < 400f, h.getHealth());
            h.discard();
            ((Entity) V.get("mark")).discard();
            SorcererManager.data(p).setInfiniteCe(false);
        }));
    }

    /** The mouse sensitivity NeoForge's turn hook hands over for the given option value. */
    static double turn(double sens) {
        // Passing false asks NeoForge for the turn values without the scoped flag, so the returned
        // sensitivity includes any scaling hooks added on top of the given option value.
        return ClientHooks.getTurnPlayerValues(sens, false)
            .getMouseSensitivity();
    }

    /**
     * 19.8 + 19.9 + 19.13 + 19.14 - Piercing Blood: convergence, release, the
     * slowed aim while held, and the ricochet path in a corridor.
     */
    static void blood(BiConsumer<Integer, Runnable> step,
                      Consumer<String> shot, boolean anime) {
        String t = tag(anime);
        step.accept(0, () -> {
            theme(anime);
            // Baselines for the convergence and Mach frame counters, plus the current sensitivity
            // option so later checks can confirm it was never written.
            V.put("cv", BloodBeamFx.convergeFrames);
            V.put("mach", BloodBeamFx.machFrames);
            V.put("opt", Minecraft.getInstance().options.sensitivity().get());
            server(p -> {
                B14FxbAutoTest.ground(p);
                D10TechAutoTest.stand(p, "blood_manipulation", 0, 0, 0, at(0, 0.9, 12));
                SorcererManager.data(p).setInfiniteCe(true);
                Mob z = B14FxbAutoTest.husk(p, 0, 12, 600f);
                V.put("z", z);
                // The charge is held down.
                B14FxbAutoTest.press(p, "blood_manipulation/piercing_blood", z);
                B14FxbAutoTest.holdAim(p, 120);
                D10TechAutoTest.watch(p, 125.0, 3.4, 1.65);
            });
        });
        // 19.8: the orb gathers between the palms.
        step.accept(0, () -> {});
        // An empty step that gives the held charge time to gather before the convergence
        // screenshot and check.
        step.accept(9, () -> {});
        step.accept(0, () -> {
            // The path counter baseline is taken here, after the charge has gathered, so the
            // polling loop below only reacts to path frames drawn after this point.
            V.put("pf", BloodBeamFx.pathFrames);
            shot.accept("r13_b19fb_blood_converge_" + t);
            check("19.8 Convergence: the orb packed between the palms (" + t + ")",
                BloodBeamFx.convergeFrames > (int) V.get("cv"),
                BloodBeamFx.convergeFrames - (int) V.get("cv"));
        });
        // 19.9: waits for the jet's path to be drawn, then shoots two frames of the release.
        int[] at = {-1};
        for (int i = 0; i < 16; i++) {
            step.accept(1, () -> {
                // at[0] becomes 0 on the first step where new path frames appear, and the release
                // shots are taken on the first and fourth steps after that.
                if (at[0] < 0) {
                    if (BloodBeamFx.pathFrames <= (int) V.get("pf")) return;
                    at[0] = 0;
                } else at[0]++;
                if (at[0] == 1 || at[0] == 4) {
                    shot.accept("r13_b19fb_blood_release" + (at[0] == 1 ? "_" : "2_") + t);
                    JJK.LOGGER.info("[R13] info held {} at the release shot {}",
                        String.format("%.1f", BloodBeamFx.lastHeld), at[0]);
                }
            });
        }
        // at[0] >= 4 means the second release shot was reached within the 16 polling steps, and
        // the Mach counter must also have grown.
        step.accept(1, () -> check("19.9 the release: the Mach cone rides the jet's front (" + t + ")",
            BloodBeamFx.machFrames > (int) V.get("mach") && at[0] >= 4,
            BloodBeamFx.machFrames - (int) V.get("mach")));

        // 19.13: the aim is slowed while held, without touching the sensitivity option.
        step.accept(10, () -> server(p -> D10TechAutoTest.watch(p, 95.0, 5.5, 1.9)));
        step.accept(2, () -> {
            shot.accept("r13_b19fb_blood_held_" + t);
            // The sensitivity check runs only in the default theme, so it is logged once per run
            // while the screenshot is taken for both themes.
            if (anime) return;
            // With the charge held, an option value of 0.5 must come back below 0.4 and aimScale
            // below 0.35, while the stored option stays equal to its baseline.
            double s = turn(0.5);
            check("19.13 while it's held the aim turns slowly (the option untouched)",
                BloodBeamFx.aimScale() < 0.35f && s < 0.4
                    && Minecraft.getInstance().options.sensitivity().get().equals(V.get("opt")),
                String.format("scale %.2f, sens 0.5 -> %.3f", BloodBeamFx.aimScale(), s));
        });

        // Screenshot of the held charge in first person.
        step.accept(4, B14FxbAutoTest::fp);
        step.accept(2, () -> shot.accept("r13_b19fb_blood_fp_" + t));

        // Release the held charge.
        step.accept(3, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Pressing the same move again ends the held charge, and the husk is removed so it
            // does not block the ricochet run.
            Casting.press(p, d, MoveRef.parse("blood_manipulation/piercing_blood"), null);
            ((Mob) get("z")).discard();
        }));
        // Twelve one-count steps that keep calling the turn hook after the release, so the
        // slowdown has been polled on the client before the exact-restore check.
        if (!anime) {
            for (int i = 0; i < 12; i++) {
                step.accept(1, () -> turn(0.5));
            }
        }
        if (!anime) {
            step.accept(2, () -> {
                double s = turn(0.5);
                // Exact equality is required: aimScale must be 1 and the hook must return exactly
                // 0.5, so any remaining scale fails the check.
                check("19.13 ...and is back exactly as it was once it stops",
                    BloodBeamFx.aimScale() == 1f
                        && s == 0.5
                        && Minecraft.getInstance().options.sensitivity().get().equals(V.get("opt")),
                    String.format("scale %.3f, sens %.4f", BloodBeamFx.aimScale(), s));
            });
        }

        // The ricochet: a two-walled corridor, fired into at an angle.
        step.accept(20, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            corridor(p, "minecraft:polished_andesite");
            // Aims 25 degrees off the corridor axis at a point 20 blocks away, about (8.45, 1.62,
            // 18.13) from base, which lies past the wall at x = +3, so the jet strikes a wall and
            // bounces.
            double a = Math.toRadians(25.0);
            D10TechAutoTest.stand(p, "blood_manipulation", 0, 0, 0,
                at(Math.sin(a) * 20, 1.62, Math.cos(a) * 20));
            SorcererManager.data(p).setInfiniteCe(true);
            B14FxbAutoTest.press(p, "blood_manipulation/piercing_blood", null);
            B14FxbAutoTest.holdAim(p, 60);
            D10TechAutoTest.watch(p, 180.0, 4.0, 16.0);
        }));

        step.accept(30, () -> {
            shot.accept("r13_b19fb_ricochet_top_" + t);
            // The server's and the client's ricochet paths must match point by point.
            List<Vec3> sv = BloodManipulationTechnique.lastPath;
            List<Vec3> cl = BloodBeamFx.lastPath;
            // Paths must have the same length and at least four points; the loop then compares
            // only inner points, for example k = 1 to 3 for five points, each within 0.8 blocks.
            boolean same = sv.size() == cl.size() && sv.size() >= 4;
            var off = new StringBuilder();
            for (int k = 1; k < Math.min(sv.size(), cl.size()) - 1; k++) {
                double dd = sv.get(k).distanceTo(cl.get(k));
                off.append(String.format(" %.2f", dd));
                same &= dd < 0.8;
            }
            check("19.14 the client works out the same ricochet path every frame (" + t + ")",
                same, sv.size() + " vs " + cl.size() + " points, apart" + off);
        });
        // Side view of the corridor.
        step.accept(1, () -> server(p -> D10TechAutoTest.watch(p, 160.0, 12.0, 10.0)));
        step.accept(6, () -> shot.accept("r13_b19fb_ricochet_side_" + t));
        // Pressing again ends the held charge, and filling the walls with air clears the corridor
        // before the next theme or the final step.
        step.accept(3, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            Casting.press(p, d, MoveRef.parse("blood_manipulation/piercing_blood"), null);
            d.setInfiniteCe(false);
            corridor(p, "minecraft:air");
        }));
    }

    /**
     * Fills (or clears) the corridor's two walls at x = -3 and +3 from the base.
     *
     * @param block the wall block
     */
    static void corridor(ServerPlayer p, String block) {
        // Each wall is one block thick and fills y + 1 to y + 12 and z + 1 to z + 46 from base, so
        // calling it with "minecraft:air" removes exactly what was placed.
        BlockPos b = D10TechAutoTest.base;
        for (int x : new int[]{3, -3}) {
            D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d %s",
                b.getX() + x, b.getY() + 1, b.getZ() + 1,
                b.getX() + x, b.getY() + 12, b.getZ() + 46, block));
        }
    }

    private B19FugaBloodAutoTest() {
    }
}
