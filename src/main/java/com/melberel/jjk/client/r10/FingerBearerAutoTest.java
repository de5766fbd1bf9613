/*
 * Scripts an in-game check of the Finger Bearer curse. plan registers an ordered list of steps
 * through the step callback, and each step either runs on the server player or takes a named
 * screenshot. The steps build an arena and read the animation, model and texture files. They then
 * spawn a bearer, check its hitbox and kind, orbit a flying camera around it, trigger its
 * animations, run its slam over a stone pad and line up four colour variants. Static fields carry
 * state from step to step: base anchors every position, fb holds the current bearer, pass and fail
 * keep the tally, and savedMode is restored at the end. The order matters, because base must be
 * set before any camera or spawn call.
 */
package com.melberel.jjk.client.r10;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;

/**
 * The Finger Bearer: the geometry, the slam that cracks the stone, and a
 * line-up of its colour variants through the real render pipeline.
 */
public final class FingerBearerAutoTest {
    private FingerBearerAutoTest() {}

    static BlockPos base;
    static int pass;
    static int fail;
    static CursedSpirit fb;
    static final List<CursedSpirit> LINEUP = new ArrayList<>();
    static net.minecraft.world.level.GameType savedMode;

    /**
     * Wraps a server step so that any exception is logged and counted as a failed "step ran" check
     * instead of escaping, which lets the remaining steps still run.
     */
    static void server(final Consumer<ServerPlayer> body) {
        R5AutoTest.server(p -> {
            try {
                body.accept(p);
            } catch (final Exception e) {
                JJK.LOGGER.error("[R10] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Bumps exactly one of the two counters and logs the result with its detail; the final step
     * reports both totals.
     */
    static void check(final String what, final boolean ok, final Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Block centre on x, so the camera offsets are measured from the middle of the column.
     */
    static double cx() {
        return base.getX() + 0.5;
    }

    /**
     * One above base's y, the top face of the floor block.
     */
    static double cy() {
        return base.getY() + 1;
    }

    /**
     * The 8.5 puts the reference point over the same spot the bearer is spawned at (dz 8) and the
     * pad and crater are centred on (base z + 8).
     */
    static double cz() {
        return base.getZ() + 8.5;
    }

    /**
     * Flight is switched on first so the player hangs at the offset instead of falling. The empty
     * set makes the coordinates and angles absolute. For example, camera(p, 0, .2, -5.5, 0f, -8f)
     * stands 5.5 blocks on the -z side with yaw 0, facing +z toward the bearer.
     */
    static void camera(final ServerPlayer p, final double dx, final double dy, final double dz,
            final float yaw, final float pitch) {
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.teleportTo(p.level(), cx() + dx, cy() + dy, cz() + dz, Set.of(), yaw, pitch, true);
    }

    /**
     * AI is turned off so the bearer holds its pose for the photos. Position yaw, body yaw and
     * head yaw are all set to 180 so it faces -z, toward the front camera.
     */
    static CursedSpirit spawn(final ServerPlayer p, final double dx, final double dz, final int variant) {
        final CursedSpirit c = R5AutoTest.curse(p, SpiritKind.FINGER_BEARER, dx, dz);
        c.setNoAi(true);
        c.setVariant(variant);
        c.snapTo(c.getX(), c.getY(), c.getZ(), 180f, 0f);
        c.setYBodyRot(180f);
        c.setYHeadRot(180f);
        return c;
    }

    /**
     * Returns null when the resource is missing, so a caller that chains getAsJsonObject then
     * throws, and step 1 turns that into its "model files readable" failure. The stream is read
     * whole as UTF-8 and closed by the try-with-resources.
     */
    static JsonObject json(final String path) throws Exception {
        final Optional<Resource> res =
                Minecraft.getInstance().getResourceManager().getResource(JJK.id(path));
        if (res.isEmpty()) {
            return null;
        }
        try (final InputStream in = res.get().open()) {
            return JsonParser.parseString(
                            new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    static boolean exists(final String path) {
        return Minecraft.getInstance().getResourceManager().getResource(JJK.id(path)).isPresent();
    }

    /**
     * Reads the first (x) component of a bone's rotation keyframe at the given time key. Any
     * missing level gives NaN, and every comparison against NaN is false, so a check built on it
     * fails.
     */
    static double rotX(final JsonObject anim, final String bone, final String time) {
        try {
            return anim.getAsJsonObject("bones").getAsJsonObject(bone)
                    .getAsJsonObject("rotation").getAsJsonArray(time).get(0).getAsDouble();
        } catch (final Exception e) {
            return Double.NaN;
        }
    }

    public static void plan(final java.util.function.BiConsumer<Integer, Runnable> step,
            final java.util.function.Consumer<String> command,
            final java.util.function.Consumer<String> shot) {
        step.accept(100, () -> {});

        // --- Arena: a flat, empty ground so the slam has something to crack ---
        step.accept(20, () -> server(p -> {
            // The arena sits four blocks above resetPos when one is set, otherwise above the
            // player. It is copied into R5AutoTest.base before that class's floor helper runs.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            // Kept so the last step can put the player back in the mode they started in.
            savedMode = p.gameMode.getGameModeForPlayer();
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
            // The crater check later logs Aim.canGrief next to its count, since the slam is
            // expected to break blocks only with griefing allowed.
            R5AutoTest.run(p, "gamerule mob_griefing true");
        }));

        // --- 1. The files: four animations, head and jaw bones, the skins ---
        step.accept(2, () -> {
            try {
                final com.google.gson.JsonObject anims =
                        json("geckolib/animations/entity/finger_bearer.animation.json")
                                .getAsJsonObject("animations");
                // Set equality fails on an extra animation as well as on a missing one.
                check("exactly idle / walk / attack / special",
                        anims.keySet().equals(Set.of("idle", "walk", "attack", "special")), anims.keySet());
                final com.google.gson.JsonObject sp = anims.getAsJsonObject("special");
                final double up = rotX(sp, "arm_l", "0.42");
                final double down = rotX(sp, "arm_l", "0.58");
                // For example, an arm at -170 degrees at 0.42 and -10 at 0.58 passes: 170 > 150
                // and 10 < 30.
                check("slam: claws overhead at 0.42 s, hammered down at the 0.58 s impact"
                                + " (pendingSlam = 12 ticks)",
                        Math.abs(up) > 150 && Math.abs(down) < 30,
                        String.format("%.0f -> %.0f", up, down));
                check("attack is the quick 0.7 s claw",
                        Math.abs(anims.getAsJsonObject("attack").get("animation_length").getAsDouble()
                                - 0.7) < 0.001, anims.getAsJsonObject("attack").get("animation_length"));
                final com.google.gson.JsonObject geo =
                        json("geckolib/models/entity/finger_bearer.geo.json");
                // The bones array is turned back into compact JSON text and searched for name
                // entries, so the match depends on Gson writing no spaces around the colon.
                final String bones = geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject()
                        .getAsJsonArray("bones").toString();
                check("the model has the look-at bone \"head\" and the jaw",
                        bones.contains("\"name\":\"head\"") && bones.contains("\"name\":\"jaw\""), "");
                // All five textures have to exist, and one missing file fails the whole check with
                // no detail saying which.
                check("base texture, glowmask and the three colour variants are there",
                        exists("textures/entity/finger_bearer.png")
                                && exists("textures/entity/finger_bearer_glowmask.png")
                                && exists("textures/entity/finger_bearer_v1.png")
                                && exists("textures/entity/finger_bearer_v2.png")
                                && exists("textures/entity/finger_bearer_v3.png"), "");
            } catch (final Exception e) {
                check("model files readable", false, e.toString());
            }
        });

        // --- 2. One bearer in front: hitbox, grade and abilities, then photos ---
        step.accept(10, () -> server(p -> fb = spawn(p, 0, 8, 0)));
        step.accept(2, () -> server(p -> {
            // Float sizes are compared with a 0.001 tolerance rather than exactly.
            check("hitbox width 1.2", Math.abs(fb.getBbWidth() - 1.2f) < 0.001, fb.getBbWidth());
            check("hitbox height 2.8 (about 1.5x Yuji)",
                    Math.abs(fb.getBbHeight() - 2.8f) < 0.001, fb.getBbHeight());
            check("still Grade 1 with the slam, no Shrine",
                    fb.kind().special == SpiritKind.Special.SLAM && fb.kind().technique == null,
                    fb.kind().special + " / " + fb.kind().technique);
        }));

        // The four orbit shots all sit about 5.5 blocks out. The three-quarter view at (3.9, -3.9)
        // is 5.52 blocks away, with yaw 45 facing back toward the bearer.
        step.accept(30, () -> server(p -> camera(p, 0, .2, -5.5, 0f, -8f)));
        step.accept(2, () -> shot.accept("r10_fingerbearer_front"));

        step.accept(20, () -> server(p -> camera(p, 5.5, .2, 0, 90f, -8f)));
        step.accept(2, () -> shot.accept("r10_fingerbearer_side"));

        step.accept(20, () -> server(p -> camera(p, 3.9, .6, -3.9, 45f, -4f)));
        step.accept(2, () -> shot.accept("r10_fingerbearer_34"));

        step.accept(20, () -> server(p -> camera(p, 0, .2, 5.5, 180f, -8f)));
        step.accept(2, () -> shot.accept("r10_fingerbearer_back"));

        // Close-up on the face.
        step.accept(20, () -> server(p -> camera(p, 0, 1, -2.1, 0f, -16f)));
        step.accept(2, () -> shot.accept("r10_fingerbearer_face"));
        // A second face shot taken later in the step list, to catch the idle motion.
        step.accept(25, () -> shot.accept("r10_fingerbearer_face_idle"));

        // --- 3. The claw swipe, then the slam from a safe distance ---
        step.accept(20, () -> server(p -> camera(p, 3.2, .4, -4.2, 37f, -6f)));
        // Both animations are fired on the controller named "action". The shots after each trigger
        // are spaced to land on the raised and impact poses checked in step 1.
        step.accept(1, () -> server(p -> fb.triggerAnim("action", "attack")));
        step.accept(3, () -> shot.accept("r10_fingerbearer_attack"));

        step.accept(30, () -> server(p -> fb.triggerAnim("action", "special")));
        step.accept(7, () -> shot.accept("r10_fingerbearer_slam_raise"));
        step.accept(6, () -> shot.accept("r10_fingerbearer_slam_impact"));

        // --- 4. The impact itself: a fresh bearer on a stone pad ---
        step.accept(40, () -> server(p -> {
            // The bearer that was shown in the slam animation is removed. The pad then covers 11 x
            // 11 columns from two below base up to base y, centred on the spawn point.
            fb.discard();
            final int x = base.getX(), y = base.getY(), z = base.getZ() + 8;
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                    x - 5, y - 2, z - 5, x + 5, y, z + 5));
            fb = spawn(p, 0, 8, 0);
            // Looking down into the crater.
            camera(p, 0, 3, -8, 0f, 20f);
        }));
        // Call the ability directly through reflection instead of going through the animation.
        step.accept(10, () -> server(p -> {
            try {
                // Calls the static slam(CursedSpirit, ServerLevel) directly. setAccessible lets a
                // non-public method be invoked, and the null receiver matches a static method.
                final java.lang.reflect.Method m = Class.forName(
                                "com.melberel.jjk.entity.curse.SpiritAbilities")
                        .getDeclaredMethod("slam", CursedSpirit.class, net.minecraft.server.level.ServerLevel.class);
                m.setAccessible(true);
                m.invoke(null, fb, p.level());
            } catch (final Exception e) {
                check("slam invoked", false, e.toString());
            }
        }));
        step.accept(50, () -> server(p -> {
            // The crater has to survive the hitbox change.
            int air = 0;
            // Scans the top layer of the pad, 11 x 11 = 121 positions at base y. Anything that is
            // no longer stone counts as dug, so the check passes if even one block was broken.
            final net.minecraft.core.BlockPos c = new net.minecraft.core.BlockPos(base.getX(), base.getY(), base.getZ() + 8);
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    if (!p.level().getBlockState(c.offset(dx, 0, dz)).is(net.minecraft.world.level.block.Blocks.STONE)) {
                        air++;
                    }
                }
            }
            check("the slam dug a crater in the stone pad (crater kept after the hitbox shrank)",
                    air > 0, air + " of 121 pad blocks dug, griefing "
                            + com.melberel.jjk.util.Aim.canGrief(p.level()));
        }));
        step.accept(2, () -> shot.accept("r10_fingerbearer_crater"));

        // --- 5. Silhouette variety in one image: the four colours side by side ---
        step.accept(5, () -> server(p -> {
            // The lineup list is cleared so a repeated run does not keep bearers that were already
            // discarded.
            fb.discard();
            R5AutoTest.floor(p);
            LINEUP.clear();
            for (int v = 0; v < 4; v++) {
                // The x offsets are -4.5, -1.5, 1.5 and 4.5: three blocks apart, centred on the
                // camera, with each variant equal to its index.
                LINEUP.add(spawn(p, -4.5 + v * 3, 8, v));
            }
            camera(p, 0, .6, -8.5, 0f, -6f);
        }));
        step.accept(30, () -> {
            // Runs on the client without the server wrapper, looking up each bearer's client copy
            // by entity id. The check passes only if all four exist there with the variant that
            // matches their index.
            final net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
            int ok = 0;
            for (final CursedSpirit c : LINEUP) {
                if (level.getEntity(c.getId()) instanceof final CursedSpirit cc && cc.variant() == LINEUP.indexOf(c)) {
                    ok++;
                }
            }
            check("the four variants reached the client", ok == 4, ok);
        });
        step.accept(2, () -> shot.accept("r10_fingerbearer_variants"));

        step.accept(5, () -> server(p -> {
            // Cleanup: removes every non-player entity within 60 blocks and turns off flight. It
            // restores the saved mode, or survival if none was saved, returns the player to the
            // centre of base and logs the final totals.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            p.setGameMode(savedMode != null ? savedMode : net.minecraft.world.level.GameType.SURVIVAL);
            p.teleportTo(p.level(), base.getX() + .5, base.getY() + 1, base.getZ() + .5,
                    Set.of(), 0f, 0f, true);
            JJK.LOGGER.info("[R10] fingerbearer DONE pass={} fail={}", pass, fail);
        }));
    }
}
