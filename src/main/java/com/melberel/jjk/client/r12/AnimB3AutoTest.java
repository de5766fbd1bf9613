/*
 * Runs a scripted client-side check of the cast animations. plan queues a fixed sequence of steps
 * into the sink it is given, each paired with a delay, and the sink runs them later. The steps
 * build a stage with commands, then play, capture and stop each cast clip on the server player.
 * Later blocks test the run loop under Accelerate, the first-person arms and two NPC casts. A
 * client tick listener reads the shared run and face fields each tick, so steps steer the player
 * by setting those fields, and check tallies every result into the shared pass and fail counters.
 * plan must run first, because step and shot stay null until it assigns them.
 */
package com.melberel.jjk.client.r12;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.npc.NpcCastAnims;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.zigythebird.playeranim.animation.PlayerAnimResources;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Scripted client test for the cast animations, first person arms, the run loop and NPC casts. */
public final class AnimB3AutoTest {
    private AnimB3AutoTest() {}

    /**
     * Only check increments these counters and nothing resets them; the final step logs both.
     */
    static int pass, fail;
    /**
     * plan assigns this sink, and step(int, Runnable) forwards to it, so queuing a step before
     * plan throws a NullPointerException.
     */
    static BiConsumer<Integer, Runnable> step;
    /**
     * Receives capture names built as "r12_b3b_" plus a section prefix and the clip name.
     */
    static Consumer<String> shot;
    /**
     * Read by tick on every client tick to hold the forward and sprint keys and to lock the yaw at
     * -90.
     */
    static boolean run;
    /**
     * NaN means no override; any other value is written each tick into the yaw, head and body
     * rotations with pitch 0, for example 68 for the front shots and 18 for the side shots.
     */
    static float face = Float.NaN;
    static int npcId = -1;

    /**
     * Logs each result as, for example, "PASS run loop loads (ps_run)".
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Wraps the consumer so that an exception inside a server step is logged and counted as a
     * failed "step ran" check instead of escaping to R5AutoTest.server.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R12] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    static void step(int delayAfter, Runnable r) {
        step.accept(delayAfter, r);
    }

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> command, Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        NeoForge.EVENT_BUS.addListener(AnimB3AutoTest::tick);
        // The TreeSet sorts the keys and drops duplicates, so the clips are played and captured in
        // alphabetical order.
        List<String> anims = new ArrayList<>(new TreeSet<>(NpcCastAnims.BASE.keySet()));

        step(5, () -> command.accept("gamemode creative @s"));
        step(5, () -> command.accept("time set noon"));
        step(5, () -> command.accept("weather clear"));
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(40, () -> command.accept("tp @s 0.5 200 0.5 0 0"));
        // Lays a 41 by 41 smooth stone floor at y 199 and clears the air above it up to y 215; the
        // teleport that follows puts the player back on the new floor.
        step(5, () -> command.accept("fill -20 199 -20 20 199 20 minecraft:smooth_stone"));
        step(5, () -> command.accept("fill -20 200 -20 20 215 20 minecraft:air"));
        // Backdrop wall behind the stage.
        step(5, () -> command.accept("fill -20 200 -8 20 206 -8 minecraft:polished_deepslate"));
        step(10, () -> command.accept("tp @s 0.5 200 0.5 0 0"));
        step(20, () -> {
            var mc = Minecraft.getInstance();
            // At least 120 clips are expected in NpcCastAnims.BASE.
            check("animations shipped", anims.size() >= 120, anims.size());
            int missing = 0;
            for (String n : anims) {
                // Each clip needs both its third-person id and an "fp_" prefixed copy, and each
                // missing name is logged.
                if (!PlayerAnimResources.hasAnimation(JJK.id(n)) || !PlayerAnimResources.hasAnimation(JJK.id("fp_" + n))) {
                    missing++;
                    JJK.LOGGER.info("[R12] missing {}", n);
                }
            }
            check("every 3P animation and its fp_ copy load", missing == 0, missing + " missing");
            check("run loop loads", PlayerAnimResources.hasAnimation(JJK.id("ps_run")), "ps_run");
            check("Todo carries bw_swap", "bw_swap".equals(NpcCastAnims.forModel("todo", "bw_swap")),
                    NpcCastAnims.forModel("todo", "bw_swap"));
            check("Gojo falls back to clap", "clap".equals(NpcCastAnims.forModel("gojo", "bw_swap")),
                    NpcCastAnims.forModel("gojo", "bw_swap"));
            check("anonymous sorcerers carry every clip",
                    "ps_mach_punch".equals(NpcCastAnims.forModel("sorcerer", "ps_mach_punch")), "");
            check("charges hold for NPCs", NpcCastAnims.HOLD.contains("bm_convergence")
                    && NpcCastAnims.HOLD.contains("df_rush"), NpcCastAnims.HOLD.size());
            // Hides the HUD so the captures show only the scene; the final step shows it again.
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        });

        // camAt works on the server, and onlooker looks for the stand among the client's rendered
        // entities, so the stand has to be placed before onlooker runs.
        step(5, () -> camAt(0.31, 0.44));
        step(5, () -> face = 68f);
        step(5, AnimB3AutoTest::onlooker);
        for (String n : anims) {
            // Each clip is played, left to settle for 22 ticks if it is held or 5 otherwise,
            // checked and captured, then stopped.
            step(1, () -> server(p -> Anim.play(p, n)));
            // Held charges get longer to settle before the shot.
            boolean hold = NpcCastAnims.HOLD.contains(n);
            step(hold ? 22 : 5, () -> {});
            step(1, () -> {
                // Only a few clips are checked by name; every clip is captured.
                if (n.equals("bw_swap") || n.equals("df_black_flash")
                        || n.equals("ps_domain")) {
                    // Compares the clip the client's AnimHandler reports for the local player with
                    // the requested name.
                    check("plays " + n, n.equals(
                            AnimHandler.current(Minecraft.getInstance().player)),
                            AnimHandler.current(Minecraft.getInstance().player));
                }
                var mc = Minecraft.getInstance();
                if (n.equals("bw_swap")) {
                    // Log the camera state once for reference.
                    JJK.LOGGER.info("[R12] camera {} yRot={} type={} player at {}",
                            mc.getCameraEntity(), mc.getCameraEntity().getYRot(),
                            mc.options.getCameraType(), mc.player.position());
                }
                shot.accept("r12_b3b_" + n);
            });
            step(8, () -> server(Anim::stop));
        }

        // A few clips again, seen from the side.
        step(5, () -> face = 18f);
        for (String n : new String[]{"df_black_flash", "df_ground_slam", "ps_mach_punch",
                "bm_piercing", "sd_resonance", "hk_domain", "ra_overtime_max"}) {
            step(1, () -> server(p -> Anim.play(p, n)));
            step(NpcCastAnims.HOLD.contains(n) ? 22 : 5, () -> {});
            step(1, () -> shot.accept("r12_b3b_side_" + n));
            step(8, () -> server(Anim::stop));
        }

        // --- Accelerate on: run and check it counts as running -----------
        step(5, () -> server(p -> {
            // The toggle is set on the server data and then synced, so AnimHandler on the client
            // can see that Accelerate is on.
            SorcererManager.data(p).setToggled("projection_sorcery/accelerate", true);
            SorcererManager.sync(p);
        }));
        // Clears the facing override so that only the run lock in tick sets the yaw.
        step(5, () -> face = Float.NaN);
        // A yaw of -90 faces +X, so from x -12.5 the runner heads across the floor toward the
        // stage.
        step(5, () -> command.accept("tp @s -12.5 200 0.5 -90 0"));
        step(2, () -> {
            var mc = Minecraft.getInstance();
            // The camera has to leave the armor stand and follow the player, viewed from the
            // front, so that the run can be seen.
            mc.setCameraEntity(mc.player);
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            run = true;
        });
        step(14, () -> {});
        step(1, () -> JJK.LOGGER.info("[R12] runner at {} onGround={} sprint={}",
                Minecraft.getInstance().player.position(),
                Minecraft.getInstance().player.onGround(),
                Minecraft.getInstance().player.isSprinting()));
        step(1, () -> {
            var p = Minecraft.getInstance().player;
            // The detail is the horizontal distance moved since the previous tick; for example,
            // 0.3 in X and 0.4 in Z prints as 0.50 b/t.
            check("Accelerate counts as running", AnimHandler.accelerating(p),
                    String.format("%.2f b/t", Math.hypot(p.getX() - p.xo, p.getZ() - p.zo)));
        });
        for (int i = 0; i < 4; i++) {
            // A final copy of i is needed because the lambda can only capture effectively final
            // values.
            final int k = i;
            step(2, () -> shot.accept("r12_b3b_run_" + k));
        }
        // tick releases both keys on the next client tick after this.
        step(10, () -> run = false);
        step(5, () -> server(p -> {
            SorcererManager.data(p).setToggled("projection_sorcery/accelerate", false);
            SorcererManager.sync(p);
        }));
        step(5, () -> {
            var mc = Minecraft.getInstance();
            mc.setCameraEntity(mc.player);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        });
        step(5, () -> command.accept("tp @s 0.5 200 0.5 0 10"));
        for (String n : new String[]{"bw_swap", "df_punch", "cs_explode", "sd_nails", "bm_convergence"}) {
            step(1, () -> server(p -> Anim.play(p, n)));
            step(6, () -> {});
            step(1, () -> {
                // Passes when AnimHandler reports the clip on the first-person arms, and logs the
                // current clip as the detail.
                check("first person shows " + n,
                        AnimHandler.onFirstPersonArms(Minecraft.getInstance().player),
                        AnimHandler.current(Minecraft.getInstance().player));
                shot.accept("r12_b3b_1p_" + n);
            });
            step(10, () -> server(Anim::stop));
        }

        // --- NPC casts; the NPCs are summoned without AI ------------------
        step(5, () -> command.accept("summon jjk:npc_todo 0.5 200 4.5 {NoAI:1b,Rotation:[180f,0f]}"));
        step(5, () -> command.accept("summon jjk:npc_hakari 3.5 200 4.5 {NoAI:1b,Rotation:[180f,0f]}"));
        step(20, () -> {
            var mc = Minecraft.getInstance();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Setting the old rotations as well keeps rendering from interpolating from the
            // previous facing.
            mc.player.setYRot(0f);
            mc.player.yRotO = 0f;
            mc.player.setXRot(8f);
            mc.player.xRotO = 8f;
        });
        step(5, () -> command.accept("tp @s 2.0 200 0.5 0 8"));
        step(1, () -> server(p -> {
            for (var e : p.level().getEntities((Entity) null, p.getBoundingBox().inflate(10),
                    e -> e instanceof SorcererNpc)) {
                SorcererNpc npc = (SorcererNpc) e;
                if (npc.kind().id.equals("todo")) npc.castAnim("bw_big_clap", false);
                if (npc.kind().id.equals("hakari"))
                    check("Hakari makes his Domain sign", npc.castSign("hk_domain", 60), "hk_domain");
            }
        }));
        // The two captures are taken some ticks apart to show different moments of the casts.
        step(6, () -> shot.accept("r12_b3b_npc_a"));
        step(14, () -> shot.accept("r12_b3b_npc_b"));
        step(10, () -> {
            var mc = Minecraft.getInstance();
            if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            JJK.LOGGER.info("[R12] b3_animB DONE pass={} fail={}", pass, fail);
        });
    }

    /**
     * Reuses a stand tagged b3b_cam within 20 blocks, keeping the last one found, or else builds
     * an invisible stand with no gravity; only a new stand is added to the level, while an
     * existing one is just moved.
     */
    static void camAt(double x, double z) {
        server(p -> {
            ServerLevel level = p.level();
            ArmorStand st = null;
            for (var e : level.getEntities((Entity) null, p.getBoundingBox().inflate(20),
                    e -> e.entityTags().contains("b3b_cam"))) {
                st = (ArmorStand) e;
            }
            boolean made = st == null;
            if (made) {
                st = new ArmorStand(level, x, 199.27, z);
                st.setInvisible(true);
                st.setNoGravity(true);
                st.addTag("b3b_cam");
            }
            // Facing toward +X, pitched down a touch.
            st.snapTo(x, 199.27, z, -72f, 10f);
            st.setYHeadRot(-72f);
            if (made) level.addFreshEntity(st);
        });
    }

    /** Switches the view to the camera armor stand, in third person back. */
    static void onlooker() {
        var mc = Minecraft.getInstance();
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // The last ArmorStand in iteration order becomes the camera; the check passes whenever the
        // camera is no longer the player.
        for (var e : mc.level.entitiesForRendering()) {
            if (e instanceof ArmorStand) mc.setCameraEntity(e);
        }
        check("onlooker camera", mc.getCameraEntity() != mc.player, mc.getCameraEntity());
    }

    /** Hold W and sprint while running, and keep the body pointed one way. */
    private static void tick(ClientTickEvent.Post event) {
        // The keys are written every tick, so they stay down while run is true and come back up
        // once it turns false.
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.options.keyUp.setDown(run);
        mc.options.keySprint.setDown(run);
        if (!Float.isNaN(face)) {
            LocalPlayer p = mc.player;
            p.setYRot(face);
            p.yRotO = face;
            p.setXRot(0f);
            p.xRotO = 0f;
            p.setYHeadRot(face);
            p.yHeadRotO = face;
            p.yBodyRot = face;
            p.yBodyRotO = face;
        }
        // This runs after the face block, so while running the yaw and head are held at -90
        // whatever face is set to.
        if (run) {
            mc.player.setYRot(-90f);
            mc.player.yRotO = -90f;
            mc.player.setYHeadRot(-90f);
        }
    }
}
