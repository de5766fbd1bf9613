/*
 * Scripted client-side check of the Nue shikigami. plan registers an ordered chain of steps
 * through the step callback, each with an integer and a task: server-side work goes through
 * server, and checks read client entities directly. The steps share static state: base is set in
 * the first step, the entity ids are written by summon steps and read by later checks, and
 * pass/fail tallies are printed in the last step. The steps therefore only make sense in
 * registration order. Screenshots are requested by name through shot after the camera and player
 * are placed.
 */
package com.melberel.jjk.client.r10;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientFlight;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Nue checks: shipped clips, hitbox, idle and carry animations, rider hang
 * height and body yaw, plus a shot set from several angles.
 */
public final class NueAutoTest {
    /**
     * Pad origin, assigned in the first step; stage and stand read it, so nothing that uses them
     * may run before that step.
     */
    static BlockPos base;
    static int pass;
    static int fail;
    /**
     * Stays -1 until a Nue is summoned. It is reassigned later for the loose Nue, so each check
     * reads whichever Nue was spawned last.
     */
    static int nueId = -1;
    static int carrierId = -1;

    /**
     * Runs the action through R5AutoTest.server. Any exception is logged and counted as a failed
     * "step ran" check rather than escaping, so one broken step does not stop the tally.
     */
    static void server(java.util.function.Consumer<ServerPlayer> a) {
        R5AutoTest.server(p -> {
            try { a.accept(p); } catch (Exception ex) {
                JJK.LOGGER.error("[R10] step failed", ex);
                check("step ran", false, ex.toString());
            }
        });
    }

    /**
     * Every call moves exactly one counter, and the PASS or FAIL line carries the detail for later
     * diagnosis.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void run(ServerPlayer p, String cmd) { R5AutoTest.run(p, cmd); }

    static void camera(CameraType type) {
        Minecraft.getInstance().options.setCameraType(type);
    }

    /**
     * Lays a 41 by 41 bedrock floor at base height and clears 14 layers of air above it. It then
     * kills non-player entities within 60 blocks. For example, base x=100 spans x 80 to 120.
     */
    static void stage(ServerPlayer p) {
        int x = base.getX(), y = base.getY(), z = base.getZ();
        run(p, String.format("fill %d %d %d %d %d %d minecraft:bedrock", x - 20, y, z - 20, x + 20, y, z + 20));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x - 20, y + 1, z - 20, x + 20, y + 14, z + 20));
        run(p, "kill @e[type=!player,distance=..60]");
    }

    /** Teleports the player relative to the pad centre with the given view angles. */
    static void stand(ServerPlayer p, double dx, double dy, double dz, float yaw, float pitch) {
        // Adding 0.5 centres the player on the block, and adding 1 puts the feet on top of the
        // bedrock floor at base y.
        p.connection.teleport(base.getX() + 0.5 + dx, base.getY() + 1 + dy,
                base.getZ() + 0.5 + dz, yaw, pitch);
    }

    /**
     * Returns null when there is no client level or the id is not a synced Shikigami, so callers
     * must handle null.
     */
    static Shikigami client(int id) {
        var lvl = Minecraft.getInstance().level;
        return lvl == null ? null
                : lvl.getEntity(id) instanceof Shikigami s ? s : null;
    }

    /**
     * Gives "?" for a null entity and "" when there is no "main" controller or it has no current
     * animation. Callers only test substrings, so both values fail the "idle" and "carry" matches.
     */
    static String mainAnim(Shikigami s) {
        if (s == null) return "?";
        AnimationController<GeoAnimatable> controller = (AnimationController) s.getAnimatableInstanceCache()
                .getManagerForId(s.getId()).getAnimationControllers().get("main");
        return controller == null || controller.getCurrentRawAnimation() == null
                ? "" : controller.getCurrentRawAnimation().toString();
    }

    public static void plan(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // Build the pad.
        step.accept(20, () -> server(p -> {
            // The pad sits four blocks above the reset position, or above the player's own block
            // when no reset position is set.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            stage(p);
            p.setGameMode(GameType.CREATIVE);
            run(p, "time set noon");
            run(p, "weather clear");
        }));

        // The shipped Nue clips we depend on are really there.
        step.accept(5, () -> camera(CameraType.FIRST_PERSON));
        step.accept(5, () -> {
            try {
                // Checks the raw JSON text only for the quoted clip keys. A missing resource gives
                // empty text, so the check fails and logs len=0.
                var res = Minecraft.getInstance().getResourceManager()
                        .getResource(JJK.id("geckolib/animations/entity/nue.animation.json"));
                String txt = res.isPresent()
                        ? new String(res.get().open().readAllBytes(), StandardCharsets.UTF_8) : "";
                check("nue animations ship carry",
                        txt.contains("\"carry\"") && txt.contains("\"special\"") && txt.contains("\"idle\""),
                        "present=" + res.isPresent() + " len=" + txt.length());
            } catch (Exception ex) {
                check("nue animations ship carry", false, ex.toString());
            }
        });

        // Spawn the resting Nue on the pad for its presentation shots.
        step.accept(10, () -> server(p -> {
            // Spawned three blocks above the pad floor at the block centre.
            Shikigami s = Shikigami.summon(ShikigamiKind.NUE, p,
                    new Vec3(base.getX() + 0.5, base.getY() + 3, base.getZ() + 0.5), 1200, null);
            // With AI and gravity off, the Nue hovers in place facing yaw 0, so the shots from
            // fixed angles stay repeatable.
            s.setNoAi(true);
            s.setNoGravity(true);
            s.snapTo(s.getX(), s.getY(), s.getZ(), 0f, 0f);
            s.setYHeadRot(0f);
            s.yBodyRot = 0f;
            nueId = s.getId();
            // Floats are compared with a 1e-3 tolerance instead of exact equality.
            check("nue hitbox 1.8 x 1.8", Math.abs(s.getBbWidth() - 1.8f) < 1e-3
                            && Math.abs(s.getBbHeight() - 1.8f) < 1e-3,
                    s.getBbWidth() + " x " + s.getBbHeight());
            // Puts the viewer 7.5 blocks along +z, facing back toward the Nue at yaw 180 for the
            // front shot.
            stand(p, 0, 1.2, 7.5, 180f, 0f);
        }));
        step.accept(30, () -> {
            Shikigami s = client(nueId);
            String anim = mainAnim(s);
            // Either idle or walk counts, because the Nue is stationary but either clip may be
            // current.
            check("idle nue plays idle", anim.contains("idle") || anim.contains("walk"), anim);
        });
        step.accept(5, () -> shot.accept("r10_nue_front"));
        step.accept(15, () -> server(p -> stand(p, 7.5, 1.2, 0, 90f, 0f)));
        step.accept(5, () -> shot.accept("r10_nue_side"));
        step.accept(15, () -> server(p -> stand(p, 0, -0.8, 3.2, 180f, -62f)));
        step.accept(5, () -> shot.accept("r10_nue_below"));
        step.accept(15, () -> server(p -> stand(p, 5.5, 3.2, 5.5, 135f, 12f)));
        step.accept(5, () -> shot.accept("r10_nue_34"));

        // Replace that Nue with a called carrier.
        step.accept(10, () -> server(p -> {
            // Clears every shikigami, then lifts the player four blocks so the called carrier has
            // room above the pad.
            run(p, "kill @e[type=jjk:shikigami]");
            stand(p, 0, 4.0, 0, 0f, 0f);
        }));
        step.accept(10, () -> server(p -> {
            // The returned carrier's id is kept for the client-side carry and yaw checks.
            Shikigami s = com.melberel.jjk.technique.tenshadows.NueFlight.call(p);
            carrierId = s.getId();
        }));
        step.accept(20, () -> server(p -> {
            boolean riding = p.getVehicle() instanceof Shikigami s && s.isCarrier();
            double dy = riding ? p.getVehicle().getY() - p.getY() : Double.NaN;
            // Expected hang offset shrinks as the Nue's render scale grows.
            double want = 1.69 - (ShikigamiKind.NUE.renderScale() - 1f) * 3f / 16.0;
            // Worked example: a renderScale of 1 wants 1.69. A renderScale of 1.5 wants 1.69 -
            // 0.5*3/16 = 1.596. A dy within 0.03 of that passes. When the player is not riding, dy
            // is NaN and the check fails.
            check("rider hangs at the talons", riding && Math.abs(dy - want) < 0.03,
                    "nue y - rider y = " + dy);
        }));

        // Carry animation and rider pose, with shots from several views.
        step.accept(5, () -> camera(CameraType.THIRD_PERSON_FRONT));
        step.accept(25, () -> {
            Shikigami s = client(carrierId);
            String anim = mainAnim(s);
            check("carried nue plays carry", anim.contains("carry"), anim);
            // The client must report the fly_hang pose while mounted on the carrier.
            check("rider hangs on", ClientFlight.pose(Minecraft.getInstance().player)
                            .equals("fly_hang"),
                    ClientFlight.pose(Minecraft.getInstance().player));
        });
        step.accept(5, () -> shot.accept("r10_nue_carry_front"));
        step.accept(5, () -> {
            var me = Minecraft.getInstance().player;
            // Turns only the client player's view by 90 degrees; the next step checks that the
            // body still lines up with the Nue.
            me.setYRot(me.getYRot() + 90f);
        });
        // The rider's body yaw follows the Nue after the player turns.
        step.accept(12, () -> {
            var me = Minecraft.getInstance().player;
            Shikigami s = client(carrierId);
            // wrapDegrees folds the difference into the range -180 to 180, so a body yaw of 359
            // against a Nue yaw of 1 reads as -2, not 358. The value 999 marks a missing Nue and
            // always fails the check.
            float delta = s == null ? 999f : net.minecraft.util.Mth.wrapDegrees(me.yBodyRot - s.yBodyRot);
            check("rider body turns with nue", Math.abs(delta) < 2f,
                    "body - nue = " + delta);
        });
        step.accept(5, () -> camera(CameraType.THIRD_PERSON_BACK));
        step.accept(20, () -> {
            var me = Minecraft.getInstance().player;
            // A pitch of 25 tilts the view downward for the back shot.
            me.setXRot(25f);
        });
        step.accept(5, () -> shot.accept("r10_nue_carry_back"));
        step.accept(5, () -> {
            var me = Minecraft.getInstance().player;
            me.setYRot(me.getYRot() + 90f);
            me.setXRot(5f);
        });
        step.accept(20, () -> camera(CameraType.THIRD_PERSON_FRONT));
        step.accept(5, () -> shot.accept("r10_nue_carry_side"));
        step.accept(5, () -> camera(CameraType.FIRST_PERSON));
        // A pitch of -60 looks up at the Nue from first person.
        step.accept(15, () -> Minecraft.getInstance().player.setXRot(-60f));
        step.accept(5, () -> shot.accept("r10_nue_fp_up"));

        // After dismounting, a freshly summoned loose Nue must not play carry.
        step.accept(10, () -> server(p -> {
            // Dismounts before summoning, so the new Nue is never the player's mount. It appears 3
            // blocks along +x and 2 blocks up from the player.
            p.stopRiding();
            Shikigami s = Shikigami.summon(ShikigamiKind.NUE, p,
                    p.position().add(3.0, 2.0, 0.0), 600, null);
            s.setNoAi(true);
            s.setNoGravity(true);
            nueId = s.getId();
        }));
        step.accept(25, () -> {
            String anim = mainAnim(client(nueId));
            // Passes only if the new Nue shows no carry clip and has settled into idle or walk.
            check("uncarried nue leaves carry", !anim.contains("carry")
                    && (anim.contains("idle") || anim.contains("walk")), anim);
        });
        step.accept(5, () -> server(p -> {
            // Cleanup: kills all shikigami and returns the player to the pad centre for whatever
            // runs next.
            run(p, "kill @e[type=jjk:shikigami]");
            stand(p, 0, 0, 0, 0f, 0f);
        }));
        step.accept(5, () -> {
            camera(CameraType.FIRST_PERSON);
            // The totals cover every check since the static counters last held their values,
            // including the "step ran" failures.
            JJK.LOGGER.info("[R10] nue: {} passed, {} failed", pass, fail);
        });
    }
}
