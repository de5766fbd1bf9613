/*
 * Runs client-side checks and screenshots for the anime option on Show of Force, the fist, the CE
 * aura, a CE hit and the Black Flash. check keeps the pass and fail tallies, server wraps each
 * server action so that an exception counts as a failure, and anime flips three aspect categories
 * together. The plan builds a floor 30 blocks up, gives the player limitless with all moves
 * unlocked, and then steps through each surface. Debug times on PenStrokes and AnimeImpact freeze
 * the hit frames and are written back to -1 afterwards. It ends by setting every category to
 * FOLLOW and logging the tallies.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.AnimeImpact;
import com.melberel.jjk.client.fx.BlackFlashFx;
import com.melberel.jjk.client.fx.HandFlames;
import com.melberel.jjk.client.fx.Moments;
import com.melberel.jjk.client.fx.PenStrokes;
import com.melberel.jjk.client.fx.PunchFx;
import com.melberel.jjk.client.fx.VoxelAura;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Checks and captures for the 16.Z anime option: Show of Force, the fist, an aura, a CE hit and the Black
 * Flash, with the anime aspects off and on.
 */
public final class AnimeFxAutoTest {

    static void check(String what, boolean ok, Object detail) {
        // Every call counts once, so the totals grow with each check, including the failures of
        // wrapped steps.
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(java.util.function.Consumer<ServerPlayer> action) {
        // Catching here logs the exception and records a failed "step ran" instead of letting one
        // faulty step stop the plan.
        R5AutoTest.server(p -> {
            try {
                action.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Baseline of VoxelAura.animeTongues taken when anime is switched on; the checks use the
     * increase since then.
     */
    static int T0;

    /** Sets the CE aura, Show of Force and impact aspects to anime or default. */
    static void anime(boolean on) {
        // Only these three categories are set; the rest stay as they were until the final reset to
        // FOLLOW.
        for (AnimeStyle.Category category : new AnimeStyle.Category[] {
            AnimeStyle.Category.CE_AURA, AnimeStyle.Category.SHOW_OF_FORCE, AnimeStyle.Category.IMPACTS }) {
            ClientConfig.ANIME_ASPECTS.get(category).set(on ? ClientConfig.AspectMode.ANIME : ClientConfig.AspectMode.DEFAULT);
        }
    }

    static void view(CameraType type) {
        Minecraft mc = Minecraft.getInstance();
        mc.options.setCameraType(type);
        // A fixed yaw of -90 keeps the camera lined up with front(), which assumes the same
        // heading.
        mc.player.setYRot(-90f);
        mc.player.setXRot(8f);
    }

    /** A point 1.6 blocks ahead of the local player's eyes at yaw -90, slightly lowered. */
    static Vec3 front() {
        LocalPlayer body = Minecraft.getInstance().player;
        // At yaw -90 the direction is (1, 0, 0), so the point is 1.6 blocks along +X from the eyes
        // and 0.3 lower.
        return body.getEyePosition().add(Vec3.directionFromRotation(0, -90).scale(1.6)).add(0, -0.3, 0);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // A stone floor 30 blocks up, limitless with every move unlocked.
        step.accept(5, () -> command.accept("effect clear @s"));
        step.accept(5, () -> command.accept("time set noon"));
        // The relative coordinates give a 13 by 13 stone layer 29 blocks up with air above it, and
        // the teleport to ~30 puts the player on top of it.
        step.accept(5, () -> command.accept("fill ~-6 ~29 ~-6 ~6 ~29 ~6 minecraft:stone"));
        step.accept(5, () -> command.accept("fill ~-6 ~30 ~-6 ~6 ~36 ~6 minecraft:air"));
        step.accept(5, () -> command.accept("tp @s ~ ~30 ~"));
        step.accept(10, () -> command.accept("jjk technique @s limitless"));
        step.accept(10, () -> command.accept("jjk unlock @s all"));
        step.accept(5, () -> anime(false));
        // Surface 1: Show of Force, default then anime.
        step.accept(5, AnimeFxAutoTest::flaunt);
        step.accept(40, () -> view(CameraType.THIRD_PERSON_FRONT));
        step.accept(5, () -> shot.accept("r13_animefx_sof_default"));
        // With the option off no anime aspect is on; then switch to anime and count flame tongues from here.
        step.accept(2, () -> {
            check("16.Z option off: the base look is unchanged (no anime aspect on)",
                !AnimeStyle.on(AnimeStyle.Category.SHOW_OF_FORCE) && !AnimeStyle.on(AnimeStyle.Category.CE_AURA)
                    && !AnimeStyle.on(AnimeStyle.Category.IMPACTS), "");
            anime(true);
            T0 = VoxelAura.animeTongues;
        });
        // Has no delay of its own; gate gets the same condition as the next check and a limit of
        // 100.
        step.accept(0, () -> DevAutoTest.gate(() -> VoxelAura.animeTongues - T0 > 200, 100));
        step.accept(0, () -> {
            check("16.Z anime Show of Force draws flame tongues", VoxelAura.animeTongues - T0 > 200,
                VoxelAura.animeTongues - T0);
            shot.accept("r13_animefx_sof_anime");
        });
        step.accept(2, () -> view(CameraType.THIRD_PERSON_BACK));
        step.accept(6, () -> shot.accept("r13_animefx_sof_anime_back"));
        // Surface 1b: the fist in first person.
        step.accept(2, () -> view(CameraType.FIRST_PERSON));
        // Triggers the punch flame on the local player's own id, with anime still on from the
        // earlier switch.
        step.accept(1, () -> HandFlames.punch(Minecraft.getInstance().player.getId(), true, 1f));
        step.accept(3, () -> shot.accept("r13_animefx_fist_anime"));
        step.accept(2, AnimeFxAutoTest::flaunt);
        // Surface 2: the aura, anime then default.
        step.accept(30, () -> server(p -> Fx.aura(p, 0x8A2BE2, 300, 0.7f)));
        step.accept(30, () -> view(CameraType.THIRD_PERSON_FRONT));
        step.accept(4, () -> shot.accept("r13_animefx_aura_anime"));
        step.accept(2, () -> anime(false));
        step.accept(6, () -> shot.accept("r13_animefx_aura_default"));
        // Surface 3: a CE hit, default then anime, frozen at fixed debug times.
        step.accept(30, () -> {
            PenStrokes.debugT = 0.3f;
            // The direction (-1, 0, 0) points from the hit point back toward the player.
            PunchFx.hit(front(), Vec3.directionFromRotation(0, 90), 0x5DB4F0, 1.5f, true);
        });
        step.accept(3, () -> shot.accept("r13_animefx_hit_default"));
        step.accept(2, () -> {
            // The pen time is released between the default hit and the anime hit.
            PenStrokes.debugT = -1f;
            anime(true);
        });
        step.accept(12, () -> {
            // Taking the counter just before the hit lets the check require exactly one new impact
            // frame, so a hit that starts two fails.
            int before = AnimeImpact.started;
            PenStrokes.debugT = 0.3f;
            AnimeImpact.debugT = 0.18f;
            PunchFx.hit(front(), Vec3.directionFromRotation(0, 90), 0x5DB4F0, 1.5f, true);
            check("16.Z anime: a CE blow starts an impact frame", AnimeImpact.started - before == 1,
                AnimeImpact.started - before);
        });
        step.accept(3, () -> {
            // Checked three ticks later, after frames have been drawn, and needs more than 60
            // quads.
            check("16.Z anime impact geometry drawn", AnimeImpact.quads > 60, AnimeImpact.quads);
            shot.accept("r13_animefx_hit_anime");
        });
        // An earlier frozen time gives the flash capture.
        step.accept(2, () -> AnimeImpact.debugT = 0.02f);
        step.accept(3, () -> shot.accept("r13_animefx_hit_anime_flash"));
        step.accept(2, () -> {
            PenStrokes.debugT = -1f;
            AnimeImpact.debugT = -1f;
        });
        // Surface 4: the Black Flash, its inverted frame and then the anime one.
        step.accept(12, () -> {
            PenStrokes.debugT = 0.3f;
            AnimeImpact.debugT = 0.25f;
            Moments.blackFlash(front(), Vec3.directionFromRotation(0, 90), 1f);
            // The phase check needs the inverted frame to be current at once; the capture in the
            // next step follows with no added delay.
            BlackFlashFx.frames(10, 0.3f);
            check("16.Z anime: an onlooker gets the Black Flash's inverted frame", BlackFlashFx.phase() == 1,
                BlackFlashFx.phase());
        });
        step.accept(0, () -> shot.accept("r13_animefx_blackflash_inverted"));
        step.accept(4, () -> shot.accept("r13_animefx_blackflash_anime"));
        // Reset the debug times and every aspect.
        step.accept(2, () -> {
            PenStrokes.debugT = -1f;
            AnimeImpact.debugT = -1f;
            // FOLLOW rather than DEFAULT is written to every category, not just the three that
            // anime sets.
            for (AnimeStyle.Category category : AnimeStyle.Category.values()) {
                ClientConfig.ANIME_ASPECTS.get(category).set(ClientConfig.AspectMode.FOLLOW);
            }
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            // Reports the running totals; nothing in this class resets them between runs.
            JJK.LOGGER.info("[R13] anime_fx DONE pass={} fail={}", pass, fail);
        });
    }

    private AnimeFxAutoTest() {
    }

    /** Fills CE and casts flaunt. */
    static void flaunt() {
        server(p -> {
            SorcererData data = SorcererManager.data(p);
            // CE is filled to the maximum first so that the cast is not refused for lack of
            // energy.
            data.setCe(data.maxCe());
            Casting.press(p, data, D10UiAutoTest.move(data, "flaunt"), null);
        });
    }

    /**
     * Shared tallies for check, read by the final log line.
     */
    static int pass, fail;

}
