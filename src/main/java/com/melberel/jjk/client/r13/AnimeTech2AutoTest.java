/*
 * Queues a client-driven screenshot run that compares the anime look with the default look for
 * technique cues, hinted effects, block beats, a domain signature and nine domain interiors. plan
 * and interior only hand lambdas and wait counts to the step consumer; nothing runs when they are
 * called. Server work goes through server(...), while looks, checks and shots run in the step
 * itself. The static husk, husk2 and caster fields carry entities from the step that spawns them
 * to later steps that read them, so those steps must stay in their queued order. Pass and fail
 * totals from the shared check helper are logged in the last step.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig.AspectMode;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.Moments;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.technique.ModTechniques;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import static com.melberel.jjk.client.ClientConfig.ANIME_ASPECTS;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.anime;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.at;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.base;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.check;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.fail;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.misc;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.pass;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.server;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.shrineCuts;

/**
 * Screenshot run for the hinted technique cues, the effect moments and the domain signatures and
 * interiors, each shot once with the anime look on and once with the default look.
 */
public final class AnimeTech2AutoTest {
    private AnimeTech2AutoTest() {}

    /**
     * Set by the husk-spawning step and read by the block beats, which use their ids and position,
     * so that step must be queued before the beats.
     */
    static LivingEntity husk;
    static LivingEntity husk2;
    static int nailId;
    /**
     * Holds the current domain opener so the queued until predicate can test whether that domain
     * has sealed; each interior and the signature beat overwrite it.
     */
    static net.minecraft.world.entity.LivingEntity caster;

    /** Spawns a gambled husk and fires one of each technique cue hint in front of the player. */
    static void cues(ServerPlayer p) {
        ServerLevel sl = p.level();
        // The husk is spawned and hit with Idle Death Gamble first, then seven AnimeHint.cue calls
        // follow, each with a kind number, position, direction, scale, colour and a count of 30.
        LivingEntity h = B13DomAutoTest.husk(sl, -5.5, -1.0);
        com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique.hit(h);
        Vec3 d = new Vec3(0, 0, 1);
        com.melberel.jjk.fx.AnimeHint.cue(sl, 2, at(-2, 1.6, 0), d, 1.3f,
                0x7FB0D8, 30);
        com.melberel.jjk.fx.AnimeHint.cue(sl, 8, at(0.5, 1.4, -1), Vec3.ZERO,
                1.6f, 0x7FB0D8, 30);
        com.melberel.jjk.fx.AnimeHint.cue(sl, 4, at(2.2, 1.6, 1),
                at(4.2, 2.1, 1), 2f, 0xE8D8A0, 30, 0.7f);
        com.melberel.jjk.fx.AnimeHint.cue(sl, 5, at(3.6, 1.95, 1.1), d,
                1.5f, 0xE8D8A0, 30);
        com.melberel.jjk.fx.AnimeHint.cue(sl, 6, at(-2.5, 3.2, -3),
                new Vec3(0.3, -1, 0.2), 1.4f, 0xC0122A, 30);
        com.melberel.jjk.fx.AnimeHint.cue(sl, 7, at(1, 3.4, -4), d,
                1.8f, 0x5DB4F0, 30);
        com.melberel.jjk.fx.AnimeHint.cue(sl, 3, at(6, 1.5, -6),
                Vec3.ZERO, 3.5f, 0xB8A0C0, 30);
    }

    /**
     * Runs from the step itself rather than inside server(...), so these Moments play only on this
     * client, with positions taken from at().
     */
    static void blocks() {
        Moments.release(at(-4, 2.6, 2), new Vec3(0, 0.2, 1), 0x9B30FF, 1.5f, -1);
        Moments.lightning(at(-1, 4.5, -2), at(1.5, 0.3, -1), 0x8AD0FF, 0.8f, false, 2);
        Moments.shockwave(at(3, 0.1, 0), new Vec3(0, 1, 0), 0x5DB4F0, 3f, 30);
        Moments.explosion(at(4.5, 1.5, -7), 0xFF6A1A, 0xFFE0B0, 5f);
        Moments.slash(at(-2.5, 1.2, 4), new Vec3(1, 0, 0).scale(1.8), 0x9B30FF, 30f, 30, true);
    }

    /** Opens the domain, waits for it to seal, shoots it anime and default, then restores the stage. */
    static void interior(BiConsumer<Integer, Runnable> step, Consumer<String> shot, String tag,
                         DomainSpec spec) {
        // A null spec records one failed check and returns before any step is queued, so the run
        // goes on to the next interior.
        if (spec == null) { check("16.Z domain " + tag + " exists", false, "null spec"); return; }
        step.accept(5, () -> {
            // anime(true) runs again for each interior because the previous interior left the
            // DOMAINS aspect on DEFAULT.
            anime(true);
            server(q -> {
                B13DomAutoTest.stage(q);
                caster = B13DomAutoTest.husk(q.level(), 0.5, -4.5);
                B13DomAutoTest.open(caster, spec);
            });
        });
        // Queues a wait on the sealed predicate with a limit of 400; the 60-count hold and the
        // shots are queued after it.
        B13DomAutoTest.until(step, tag + " sealed", q -> B13DomAutoTest.sealed(caster), 400);
        step.accept(60, () -> {}); // hold on the sealed interior
        step.accept(3, () -> shot.accept("r13_animetech2_dom_" + tag + "_anime"));
        // Only the DOMAINS category is switched to DEFAULT, so the second shot differs from the
        // first in the domain look alone.
        step.accept(3, () -> ANIME_ASPECTS.get(AnimeStyle.Category.DOMAINS).set(AspectMode.DEFAULT));
        step.accept(2, () -> shot.accept("r13_animetech2_dom_" + tag + "_default"));
        // Queues the restore steps that leave the stage ready for the next interior or section.
        B13DomAutoTest.restore(step);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        // Raises the player's level, then an empty step with a count of 100 gives the command time
        // to settle before staging.
        step.accept(40, () -> server(q -> R5AutoTest.run(q, "jjk level @s 30")));
        step.accept(100, () -> {});
        step.accept(20, () -> server(q -> {
            // The stage sits at y 150 above the reset position, or above the player when none is
            // set; base is copied into both helper classes so their at(), stage and husk helpers
            // share one origin.
            BlockPos o = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : q.blockPosition();
            base = new BlockPos(o.getX(), 150, o.getZ());
            B13DomAutoTest.base = base;
            R5AutoTest.base = base;
            q.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            R5AutoTest.run(q, "time set noon");
            R5AutoTest.run(q, "weather clear");
            B13DomAutoTest.stage(q);
            q.getAbilities().flying = true;
            q.onUpdateAbilities();
            // The player ends up 9.5 blocks along +Z from base, facing yaw 180 toward negative Z,
            // where most props and husks are placed.
            q.connection.teleport(base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 9.5, 180f, 4f);
        }));
        step.accept(10, () -> net.minecraft.client.Minecraft.getInstance().options
                .setCameraType(net.minecraft.client.CameraType.FIRST_PERSON));

        // ───── 16.Z Cursed-Technique cues — fired at the world directly, one beat each ─────
        for (boolean on : new boolean[]{false, true}) {
            String tag = on ? "anime" : "default";
            step.accept(4, () -> {
                anime(on);
                // started is read before the server call, so the gate waits for at least 8 new
                // cues from this pass; it is set only in anime mode.
                int before = com.melberel.jjk.client.fx.AnimeCues.started;
                server(AnimeTech2AutoTest::cues);
                if (on) {
                    com.melberel.jjk.client.DevAutoTest.gate(
                            () -> com.melberel.jjk.client.fx.AnimeCues.started - before >= 8, 40);
                }
            });
            step.accept(5, () -> {
                if (on) {
                    // Requires at least 8 live cues; the failure detail is the live count.
                    check("16.Z the cues are drawn (jackpot, touch, transfigure, ratio, crit, resonance, "
                            + "divergent, repel)", com.melberel.jjk.client.fx.AnimeCues.live() >= 8,
                            com.melberel.jjk.client.fx.AnimeCues.live());
                }
                shot.accept("r13_animetech2_cues_" + tag);
            });
            // Removes the gambled husk before the next pass spawns another one.
            step.accept(60, () -> server(q -> R5AutoTest.run(q, "kill @e[type=minecraft:husk]")));
        }

        // ───── 16.Z hinted Shrine cuts and the misc relays ─────
        step.accept(4, () -> {
            anime(true);
            int before = com.melberel.jjk.client.fx.AnimeTechFx.started;
            shrineCuts(at(0, 2, 1));
            misc(at(0, 2, 1));
            // Exactly 14 new AnimeTechFx starts are required: 5 from shrineCuts and 9 from misc,
            // both at the same point.
            check("16.Z hinted Shrine cuts / crescent, pool, swirl, speech, clap, ripple are redrawn "
                            + "(5 + 9)",
                    com.melberel.jjk.client.fx.AnimeTechFx.started - before == 14,
                    com.melberel.jjk.client.fx.AnimeTechFx.started - before);
        });
        step.accept(6, () -> shot.accept("r13_animetech2_hinted_anime"));
        step.accept(4, () -> {
            anime(false);
            int before = com.melberel.jjk.client.fx.AnimeTechFx.started;
            shrineCuts(at(0, 2, 1));
            misc(at(0, 2, 1));
            // With the look off, any rise in started is a failure, so the hints must fall back to
            // the normal drawing.
            check("16.Z ...and with the anime look off the hints change nothing",
                    com.melberel.jjk.client.fx.AnimeTechFx.started == before, "");
        });
        step.accept(60, () -> {});

        // ───── 16.Z two husks and a hanging nail for the block beats ─────
        step.accept(10, () -> server(q -> {
            husk = B13DomAutoTest.husk(q.level(), -3.5, -5.0);
            husk2 = B13DomAutoTest.husk(q.level(), 2.5, -4.0);
            husk2.setYRot(90f);
            husk2.setYHeadRot(90f);
            // A ghost projectile with no visual and an empty behavior, drifting 0.02 on X and
            // −0.02 on Z, gives the block beats a hanging nail to style.
            TechniqueProjectile nail = TechniqueProjectile.spawn(q, TechniqueProjectile.Visual.NONE, 0x9AA0AA,
                    0.3f, at(0.5, 2.4, 4), new Vec3(0.02, 0, -0.02), 600, new TechniqueProjectile.Behavior() {})
                    .ghost();
            nail.style(40);
            nailId = nail.getId();
        }));

        // ───── 16.Z the block beats, anime vs default ─────
        for (boolean on : new boolean[]{false, true}) {
            String tag = on ? "anime" : "default";
            step.accept(3, () -> {
                anime(on);
                blocks();
                // The frame payload is fed straight into the client handler for husk, while the
                // set piece for husk2 goes out from the server.
                com.melberel.jjk.technique.projectionsorcery.client.FrameClient.handle(
                        new com.melberel.jjk.network.FramePayload(husk.getId(), true, 0f, 200, true));
                server(q -> com.melberel.jjk.fx.SetPiece.send(q.level(), 0xA6, husk2.position(), Vec3.ZERO,
                        2.5f, husk2.getId(), 0f, 8, 0x8A2BE2, 0xFF8A3A));
            });
            step.accept(30, () -> shot.accept("r13_animetech2_blocks_" + tag));
        }
        // Clears every non-player entity within 60 blocks, including both husks and the nail,
        // before the domain beats.
        step.accept(2, () -> server(q -> R5AutoTest.run(q, "kill @e[type=!player,distance=..60]")));

        // ───── 16.Z the Domain Expansion signature ─────
        step.accept(5, () -> anime(true));
        step.accept(5, () -> server(q -> {
            B13DomAutoTest.stage(q);
            // Places the player 2.5 blocks along +Z from base, close to the caster at −2.5, so the
            // signature fills the view.
            q.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 2.5, 180f, 10f);
            caster = B13DomAutoTest.husk(q.level(), 0.5, -2.5);
            B13DomAutoTest.open(caster, ModTechniques.LIMITLESS.domain());
        }));
        step.accept(30, () -> {});
        // Both signature shots are taken after a count of 30, before the void seals; only then
        // does until wait for the seal, with a limit of 300.
        step.accept(2, () -> shot.accept("r13_animetech2_sign_anime"));
        step.accept(2, () -> ANIME_ASPECTS.get(AnimeStyle.Category.DOMAINS).set(AspectMode.DEFAULT));
        step.accept(2, () -> shot.accept("r13_animetech2_sign_default"));
        B13DomAutoTest.until(step, "the void sealed", q -> B13DomAutoTest.sealed(caster), 300);
        B13DomAutoTest.restore(step);

        // ───── 16.Z the interiors ─────
        interior(step, shot, "shrine", ModTechniques.SHRINE.domain());
        interior(step, shot, "iron_mountain", ModTechniques.DISASTER_FLAMES.domain());
        interior(step, shot, "skandha", ModTechniques.DISASTER_TIDES.domain());
        interior(step, shot, "perfection", ModTechniques.IDLE_TRANSFIGURATION.domain());
        interior(step, shot, "chimera", ModTechniques.TEN_SHADOWS.domain());
        interior(step, shot, "idg", ModTechniques.IDLE_DEATH_GAMBLE.domain());
        interior(step, shot, "sentencing", ModTechniques.DEADLY_SENTENCING.domain());
        interior(step, shot, "true_love", ModTechniques.COPY.domain());
        interior(step, shot, "moon_palace", ModTechniques.PROJECTION_SORCERY.domain());

        // Leaves the anime look off and logs the shared pass and fail totals.
        step.accept(2, () -> {
            anime(false);
            JJK.LOGGER.info("[R13] anime_tech2 DONE pass={} fail={}", pass, fail);
        });
    }
}
