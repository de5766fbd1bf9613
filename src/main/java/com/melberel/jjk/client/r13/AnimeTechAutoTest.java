/*
 * Runs a scripted client visual test that shows each technique and domain effect first with the
 * anime aspects on default and then on anime, taking a screenshot of each. `plan` only queues
 * work: each stage goes through `step` with an integer timing value, runs on the server player
 * through `server` where needed, and captures images through `shot`. The stages share static
 * state: the `pass`/`fail` tallies, the `base` anchor that `at` offsets from, and `fugaId`. The
 * order matters: the staging step must set `base` before any `at` call, each effect group resets
 * or toggles the aspects, and the domain plan is appended before a final step resets everything
 * and logs the totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.AnimeTechFx;
import com.melberel.jjk.client.fx.Moments;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.network.FxPayload;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Visual test of the anime aspect of TECHNIQUES/DOMAINS: each effect is set
 * off with the aspect on default, screenshotted, then set off again with the
 * aspect on anime and screenshotted. Covers orbs, Limitless bursts, shrine
 * cuts, the FUGA locus, misc one-shots and beams, then the domains via
 * AnimeDomainAutoTest.
 */
public final class AnimeTechAutoTest {

    /**
     * Tallies kept across all steps and only reported in the last step of `plan`; nothing here
     * resets them, so running the plan twice in one session adds to the earlier counts.
     */
    static int pass, fail;

    /**
     * Records a result without throwing, so a failed check is logged with its detail and the
     * remaining steps still run.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Runs the consumer against the server-side player by delegating to `B13DomAutoTest.server`,
     * which this test shares with the domain tests.
     */
    static void server(Consumer<ServerPlayer> r) {
        B13DomAutoTest.server(r);
    }

    /**
     * Anchor for every effect position, assigned in the staging step; calling `at` before that
     * step would throw a NullPointerException on `base.getX()`.
     */
    static BlockPos base;

    /**
     * Switches TECHNIQUES and DOMAINS together, so the domain plan appended at the end sees the
     * same mode as the technique shots.
     */
    static void anime(boolean on) {
        ClientConfig.AspectMode m = on ? ClientConfig.AspectMode.ANIME : ClientConfig.AspectMode.DEFAULT;
        ClientConfig.ANIME_ASPECTS.get(AnimeStyle.Category.TECHNIQUES).set(m);
        ClientConfig.ANIME_ASPECTS.get(AnimeStyle.Category.DOMAINS).set(m);
    }

    /**
     * Centres x and z on the block but not y; for example, with `base` at (100,150,200), `at(-3.5,
     * 2.2, 0)` gives (97.0, 152.2, 200.5).
     */
    static Vec3 at(double x, double y, double z) {
        return new Vec3(base.getX() + 0.5 + x, base.getY() + y, base.getZ() + 0.5 + z);
    }

    /**
     * Spawns a projectile with zero velocity and a behavior whose `onHitEntity` returns false,
     * then applies the style and roll and marks it ghost, so it hangs still in front of the camera
     * for both screenshots.
     */
    static void orb(ServerPlayer p, int color, int style, float size,
            Vec3 pos, TechniqueProjectile.Visual v, float roll) {
        TechniqueProjectile.spawn(p, v, color, size, pos,
                Vec3.ZERO, 2400, new TechniqueProjectile.Behavior() {
                    @Override
                    public boolean onHitEntity(TechniqueProjectile pj, ServerLevel level,
                            LivingEntity t) { return false; }
                }).style(style).roll(roll).ghost();
    }

    /** SHRINE: three cuts, a flare and a crescent slash. */
    static void shrineCuts(Vec3 c) {
        // Normalised so each `along` direction is a unit vector and the cut lengths come only from
        // `size`.
        Vec3[] axes = {
                new Vec3(1.0, 0.35, 0.0).normalize(),
                new Vec3(-0.4, 1.0, 0.1).normalize(),
                new Vec3(1.0, -0.8, 0.2).normalize()};
        for (int i = 0; i < axes.length; i++) {
            Vec3 a = axes[i];
            // Spreads the cuts diagonally around `c`: i=0 sits at (-0.9,-0.3,0), i=1 at the centre
            // and i=2 at (+0.9,+0.3,0).
            Vec3 o = c.add((i - 1) * 0.9, (i - 1) * 0.3, 0.0);
            // Each cut is drawn as two stacked sparks, a dark under-layer tagged anime(1) and a
            // red layer tagged anime(2), sharing the same origin and axis.
            Moments.handle(new FxPayload(13,
                    Fx.particle(FxKind.SPARK).color(0x0A0002).to(0x0A0002)
                            .size(1.3f).life(60).along(a).dark().hold().anime(1).build(),
                    o, Vec3.ZERO, 0f, 0, 0f));
            Moments.handle(new FxPayload(13,
                    Fx.particle(FxKind.SPARK).color(0xD4182B).to(0x6A0610)
                            .size(1.4f).life(60).along(a).hold().anime(2).build(),
                    o, Vec3.ZERO, 0f, 0, 0f));
        }
        Moments.handle(new FxPayload(13,
                Fx.particle(FxKind.SPARK).color(0xFFFFFF).to(0xD4182B)
                        .size(0.9f).life(60).along(new Vec3(0, 0.2, 1)).flash().anime(3).build(),
                c.add(0, -0.6, 0), Vec3.ZERO, 0f, 0, 0f));
        // The crescent is three SLASH layers with identical motion; only the red one carries
        // anime(4), the others anime(1).
        int[] cols = {0x0A0002, 0xD4182B, 0xFFF2F2};
        for (int col : cols)
            Moments.handle(new FxPayload(21,
                    Fx.particle(FxKind.SLASH).color(col).to(col)
                            .size(2.0f).life(60).anime(col == 0xD4182B ? 4 : 1).build(),
                    c.add(-3, 0, 1), new Vec3(0, 0, 1).scale(2.2),
                    2.2f, 60, 30f));
    }

    /** Limitless: three bursts side by side. */
    static void bursts(Vec3 c) {
        // Three glows sit 4.5 apart along x (offsets -4.5, 0 and +4.5 for i = 0..2), and the third
        // gets size 5 instead of 3.
        int[] cols = {0xFF2A2A, 0x2D6BFF, 0x9B30FF};
        for (int i = 0; i < 3; i++)
            Moments.handle(new FxPayload(186,
                    Fx.particle(FxKind.GLOW).color(cols[i]).build(),
                    c.add((i - 1) * 4.5, 0, 0), new Vec3(0, 0, 0), i == 2 ? 5f : 3f, 40, 0f));
    }

    /** One-shot moments: pool, swirl, speech impact, clap, ripple edge. */
    static void misc(Vec3 c) {
        Vec3 up = new Vec3(0, 1, 0);
        // Scale for the pool pieces: the glow grows from 0.24 to 2.08 and the ring from 0.16 to
        // 1.6*1.02/0.8 = 2.04.
        float r = 1.6f;
        Vec3 pool = c.add(-4, -1.96, 0);
        Moments.handle(new FxPayload(13,
                Fx.particle(FxKind.GLOW).color(0x07050C)
                        .size(0.15f * r, 1.3f * r).life(80).flat(up).easeOut().hold().dark().anime(6).build(),
                pool, Vec3.ZERO, 0f, 0, 0f)); // pool
        // Lifted 0.02 above the pool glow so the two flat discs do not share a plane.
        Moments.handle(new FxPayload(13,
                Fx.particle(FxKind.RING).color(0x4A38A8).to(0x251A58)
                        .size(0.1f * r, r * 1.02f / 0.8f).life(80).flat(up).easeOut().hold().anime(1).build(),
                pool.add(0, 0.02, 0), Vec3.ZERO, 0f, 0, 0f));
        Vec3 sw = c.add(-1.3, -1.88, -1);
        Moments.handle(new FxPayload(13,
                Fx.particle(FxKind.GLOW).color(0x0A050E)
                        .to(0x1A0F24).size(0.1f, 1.6099999f).life(60).flat(up).easeOut().hold().dark().anime(7).build(),
                sw, Vec3.ZERO, 0f, 0, 0f));
        // Four impacts step 1.2 further along -z each time; the first is white and the end sizes
        // grow 0.5, 0.75, 1.0, 1.25.
        for (int i = 0; i < 4; i++)
            Moments.handle(new FxPayload(13,
                    Fx.particle(FxKind.GLOW).color(i == 0 ? 0xFFFFFF : 0xD8D8E8)
                            .to(0x7A5AAA).size(0.2f, 0.5f + 0.25f * i).life(30).easeOut().flash().anime(8).build(),
                    c.add(1.5, 0, -1 - i * 1.2), Vec3.ZERO, 0f, 0, 0f)); // speech impact
        Moments.handle(new FxPayload(13,
                Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(0xE8C070)
                        .size(0.05f, 1.4f).life(30).easeOut().flash().anime(9).build(), c.add(4.5, 0, 0),
                Vec3.ZERO, 0f, 0, 0f)); // clap
        Moments.handle(new FxPayload(13,
                Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(0x9FE3FF)
                        .size(0.05f, 0.9f).life(30).easeOut().flash().anime(5).build(), c.add(0, 1.4, 0),
                Vec3.ZERO, 0f, 0, 0f)); // ripple edge
    }

    /**
     * Entity id of the FUGA locus projectile, written in one server step and read when the FUGA
     * set pieces are sent.
     */
    static int fugaId;

    public static void plan(
            BiConsumer<Integer, Runnable> step,
            Consumer<String> command,
            Consumer<String> shot) {
        // Raises the player's level with a chat command before staging.
        step.accept(40, () -> server(p -> R5AutoTest.run(p, "jjk level @s 30")));
        step.accept(100, () -> {});
        step.accept(20, () -> server(p -> {
            // Uses the dev reset position when one exists, otherwise the player's current block.
            BlockPos here = DevAutoTest.resetPos != null
                    ? DevAutoTest.resetPos : p.blockPosition();
            // Y is fixed at 150 and the same anchor is handed to the other two test classes so
            // their positions agree.
            base = new BlockPos(here.getX(), 150, here.getZ());
            B13DomAutoTest.base = base;
            R5AutoTest.base = base;
            p.setGameMode(GameType.CREATIVE);
            R5AutoTest.run(p, "time set noon"); // fixed sun angle
            R5AutoTest.run(p, "weather clear");
            B13DomAutoTest.stage(p);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            // Places the player 9 blocks toward +z from the anchor at yaw 180 (facing -z) and
            // pitch 4, which looks back over the negative and small z offsets used by the effects.
            p.connection.teleport(base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 9.5, 180f, 4f);
        }));
        // The check passes when the TECHNIQUES aspect is off or the master ANIME_STYLE switch is
        // on, so on a fresh config the aspect can only be on if the master switch is.
        step.accept(10, () -> {
            Minecraft.getInstance().options
                    .setCameraType(CameraType.FIRST_PERSON);
            // by default the aspects follow the master switch
            check("16.Z the anime aspects follow the master switch (off) by default",
                    !AnimeStyle.on(AnimeStyle.Category.TECHNIQUES)
                            || ClientConfig.get(ClientConfig.ANIME_STYLE), "");
        });
        // --- orbs of every style, visual and roll
        step.accept(20, () -> {
            // All six orbs stay alive through both screenshots, so only the aspect changes between
            // the default and anime images.
            server(p -> {
                orb(p, 0x2D6BFF, 1, 1.2f, at(-3.5, 2.2, 0), TechniqueProjectile.Visual.ORB, 0f);
                orb(p, 0xFF2A2A, 2, 1.2f, at(0, 2.2, 0), TechniqueProjectile.Visual.ORB, 0f);
                orb(p, 0x9B30FF, 3, 3.4f, at(4.5, 2.6, -4), TechniqueProjectile.Visual.ORB, 0f);
                orb(p, 0x2F7BFF, 0, 0.6f, at(-2.5, 0.8, 3), TechniqueProjectile.Visual.ORB, 0f);
                orb(p, 0xD4182B, 0, 1.6f, at(0.8, 0.9, 4), TechniqueProjectile.Visual.SLASH, -60f);
                orb(p, 0x9B30FF, 0, 1.2f, at(2.6, 1.0, 3), TechniqueProjectile.Visual.ARROW, 0f);
            });
        });
        // The mode flips while the same orbs persist, so both shots frame identical entities.
        step.accept(30, () -> anime(false));
        step.accept(10, () -> shot.accept("r13_animetech_orbs_default"));
        step.accept(2, () -> anime(true));
        step.accept(10, () -> {
            // Confirms that `AnimeTechFx.on()` follows the config value just written by
            // `anime(true)`.
            check("16.Z TECHNIQUES aspect forced to anime", AnimeTechFx.on(), "");
            shot.accept("r13_animetech_orbs_anime");
        });
        // Removes the orbs so they do not appear in later groups.
        step.accept(2, () -> server(p -> R5AutoTest.run(p, "kill @e[type=jjk:technique_projectile]")));
        // --- Limitless bursts: default, then anime
        step.accept(4, () -> { anime(false); bursts(at(0, 2.4, -1)); });
        step.accept(40, () -> shot.accept("r13_animetech_bursts_default"));
        // Counts moments through the change in `AnimeTechFx.started`: three bursts must start
        // exactly three anime moments.
        step.accept(4, () -> {
            anime(true);
            int before = AnimeTechFx.started;
            bursts(at(0, 2.4, -1));
            check("16.Z Limitless bursts become anime moments",
                    AnimeTechFx.started - before == 3,
                    AnimeTechFx.started - before);
        });
        step.accept(3, () -> shot.accept("r13_animetech_bursts_anime"));
        // A second shot taken later shows how the moments have progressed over time.
        step.accept(40, () -> shot.accept("r13_animetech_bursts_anime_late"));
        // --- SHRINE cuts
        step.accept(5, () -> { anime(false); shrineCuts(at(0, 2.0, 1)); });
        step.accept(70, () -> shot.accept("r13_animetech_shrine_default"));
        // Expects exactly five new moments from the seven cut sparks, one flare and three crescent
        // layers sent.
        step.accept(5, () -> {
            anime(true);
            int before = AnimeTechFx.started;
            shrineCuts(at(0, 2.0, 1));
            check("16.Z Shrine's cuts are redrawn (3 cuts x 1 + 1 flare + 1 crescent)",
                    AnimeTechFx.started - before == 5,
                    AnimeTechFx.started - before);
        });
        step.accept(70, () -> shot.accept("r13_animetech_shrine_anime"));
        // --- FUGA locus + impact
        step.accept(40, () -> server(p -> {
            // The locus uses Visual.NONE and ghost, so only the set pieces that reference its id
            // are drawn.
            var f = TechniqueProjectile.spawn(p, TechniqueProjectile.Visual.NONE, 0xFF7A14, 1.6f,
                    at(-1, 2.0, -2), Vec3.ZERO, 600,
                    new TechniqueProjectile.Behavior() {}).ghost();
            fugaId = f.getId();
        }));
        // The enhanced-for variable is a fresh effectively final value each pass, which lets the
        // lambdas capture `on` and queue a default run and then an anime run.
        for (boolean on : new boolean[]{false, true}) {
            step.accept(4, () -> {
                anime(on);
                server(p -> {
                    // The first FUGA set piece is tied to the locus through `fugaId`; the second
                    // is sent with 0 in that position.
                    SetPiece.send(p.level(),
                            SetPiece.FUGA,
                            at(9, 2.0, -2), new Vec3(-1, 0, 0), 1.6f,
                            fugaId, 0f, 200, 0xFF7A14, 0xFFFBEA);
                    SetPiece.send(p.level(),
                            SetPiece.FUGA,
                            at(3, 1.0, -9), Vec3.ZERO, 7f,
                            0, 1f, 64, 0xFF7A14, 0xFFFBEA);
                });
            });
            step.accept(12, () -> shot.accept("r13_animetech_fuga_" + (on ? "anime" : "default")));
            step.accept(60, () -> {});
        }
        // --- misc one-shots
        step.accept(2, () -> server(p -> R5AutoTest.run(p, "kill @e[type=jjk:technique_projectile]")));
        for (boolean on : new boolean[]{false, true}) {
            step.accept(4, () -> {
                anime(on);
                // Only the anime pass is checked, and it uses at least 8 rather than an exact
                // count.
                int before = AnimeTechFx.started;
                misc(at(0, 2.0, 1));
                if (on)
                    check("16.Z pool / swirl / speech / clap / ripple redrawn",
                            AnimeTechFx.started - before >= 8,
                            AnimeTechFx.started - before);
            });
            step.accept(6, () -> shot.accept("r13_animetech_misc_" + (on ? "anime" : "default")));
            step.accept(60, () -> {});
        }
        // --- beams and wide set pieces
        for (boolean on : new boolean[]{false, true}) {
            step.accept(3, () -> {
                anime(on);
                server(p -> {
                    // Sends the granite beam and the meteor trail with -1 in the id position, with
                    // a plain `Fx.beam` between them for comparison.
                    SetPiece.send(p.level(), SetPiece.GRANITE_BEAM,
                            at(-6, 1.5, -2), at(6, 2.5, -6), 1.4f, -1, 0f, 30, 0x2F7BFF, 0xA1C4FF);
                    Fx.beam(p.level(), at(-5, 4.0, -3), at(5, 4.5, -8),
                            0xFF7AC8, 0.7f, 30);
                    SetPiece.send(p.level(), SetPiece.METEOR_TRAIL,
                            at(-30, 60, -60), at(4, 1, -30), 6f, -1, 70f, 200, 0xFF4A10, 0xFFD060);
                });
            });
            step.accept(30, () -> shot.accept("r13_animetech_beams_" + (on ? "anime" : "default")));
            step.accept(60, () -> {});
        }
        // Appends the domain steps to the same queue, so they run after the beam shots and before
        // the final reset.
        AnimeDomainAutoTest.plan(step, command, shot);
        // Restores both aspects to default and logs the accumulated pass and fail counts.
        step.accept(2, () -> {
            anime(false);
            JJK.LOGGER.info("[R13] anime_tech DONE pass={} fail={}", pass, fail);
        });
    }

    /**
     * Only static members exist, so instances are not allowed.
     */
    private AnimeTechAutoTest() {}
}
