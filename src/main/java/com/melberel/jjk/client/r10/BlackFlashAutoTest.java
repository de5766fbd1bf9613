package com.melberel.jjk.client.r10;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.BlackFlashFx;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Dev-only auto-test for Black Flash (see {@link R5AutoTest}).
 * Lands real melee blows on a dummy and checks the launch distance and lift, the hit-stop,
 * the on-screen frame sequence reported by {@link BlackFlashFx}, and the per-onlooker framing.
 */
public final class BlackFlashAutoTest {
    private BlackFlashAutoTest() {}

    static BlockPos base;
    static int pass, fail;

    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            // A throwing step is logged and counted as a failure instead of stopping the run, so
            // later steps still execute and the final tally stays complete.
            try { r.accept(p); } catch (Exception e) { JJK.LOGGER.error("[R10] step failed", e); check("step ran", false, e.toString()); }
        });
    }

    static void check(String what, boolean ok, Object detail) {
        // Counts feed the DONE line logged at the end of the restore step.
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    // ---- the dummy & motion tracking -----------------------------------------------------------

    static Mob dummy;
    static Vec3 start;
    static long landedAt;
    static float hp0;
    static int flashes0;
    static double maxDist, maxRise, frozenDrift, firstDist;

    /** A fresh 1000 hp husk 2.5 m ahead with the given knockback resistance, held in place by a strong slowness effect. */
    static void dummy(ServerPlayer p, double kbRes) {
        // Clears every non-player entity within 60 blocks so earlier dummies cannot be hit or
        // measured in place of the new one.
        R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 180, 12);
        Husk z = net.minecraft.world.entity.EntityTypes.HUSK.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        net.minecraft.world.entity.ai.attributes.AttributeInstance hp = z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(1000);
        z.setHealth(1000f);
        net.minecraft.world.entity.ai.attributes.AttributeInstance kb =
                z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) kb.setBaseValue(kbRes);
        // Slowness level 11 for 600 ticks keeps the husk from walking, so any movement measured
        // comes from the blow.
        z.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.SLOWNESS, 600, 10, false, false));
        // 2.5 blocks toward negative z, straight ahead of the player turned to yaw 180 in the
        // teleport above.
        z.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5 - 2.5, 0, 0);
        p.level().addFreshEntity(z);
        dummy = z;
    }

    /** Light the spark and land a real melee blow on the dummy. */
    static void land(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        // The spark must be ready before the blow, otherwise hurtServer lands an ordinary hit and
        // the flash counter and damage checks fail.
        d.setBfReady(100);
        // Captured before the blow so the later check can demand exactly one more Black Flash.
        flashes0 = d.blackFlashes();
        start = dummy.position();
        hp0 = dummy.getHealth();
        // Reset the motion maxima before each blow so every scenario measures its own flight;
        // firstDist keeps the first one for the half-resistance comparison.
        frozenDrift = 0;
        maxRise = 0;
        maxDist = 0;
        landedAt = p.level().getGameTime();
        // The blow deals 6 damage; the later check expects more than 12 lost, so the flash must at
        // least double it.
        dummy.hurtServer(p.level(), p.damageSources().playerAttack(p), 6f);
    }

    /** Sample the dummy's motion relative to where it stood at the blow. */
    static void sample() {
        server(p -> {
            Vec3 at = dummy.position();
            // Horizontal distance only (x and z), so the lift is tracked separately in maxRise and
            // a rising dummy does not inflate the launch distance.
            double dist = Math.hypot(at.x - start.x, at.z - start.z);
            // the first 4 ticks after the blow count as the hit-stop
            if (p.level().getGameTime() - landedAt <= 4L) frozenDrift = Math.max(frozenDrift, dist);
            maxDist = Math.max(maxDist, dist);
            maxRise = Math.max(maxRise, at.y - start.y);
        });
    }

    /**
     * Filled across the frame1..frame6 shots and read in the summary step; it is never cleared, so
     * one run per session keeps it meaningful.
     */
    static final List<Integer> PHASES = new ArrayList<>();

    /** Record the frame phase on screen right now and take a screenshot. */
    static void frameShot(Consumer<String> shot, String name) {
        int ph = BlackFlashFx.phase();
        PHASES.add(ph);
        shot.accept(name);
        JJK.LOGGER.info("[R10] shot {} caught frame {} (0 none, 1 red negative, 2 black panel, 5 white negative, 6 second panel, 3 burn-out, 4 small burst)",
                name, ph);
    }

    // State restored at the end of the run.
    static final List<String> SAVED = new ArrayList<>();
    static int savedLevel;
    static boolean savedHeavenly;
    static boolean savedHide;

    public static void plan(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command, Consumer<String> shot) {
        step.accept(100, () -> {}); // settle
        step.accept(20, () -> server(p -> {
            // Four blocks above the reset position (or the player) so the floor built below has
            // room and the dummy lands on it.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            SorcererData d = SorcererManager.data(p);
            // Cleared first so a repeated run does not append a second copy of the technique ids.
            SAVED.clear();
            SAVED.addAll(d.techniqueIds());
            savedLevel = d.level();
            savedHeavenly = d.heavenly();
            // A clean canvas: survival, no techniques, not heavenly, awakened at level 60, full health.
            p.setGameMode(GameType.SURVIVAL);
            R5AutoTest.run(p, "time set noon");
            d.setTechniques(new ArrayList<>());
            d.setHeavenly(false);
            d.setAwakened(true);
            SorcererManager.setLevel(p, 60);
            p.setHealth(p.getMaxHealth());
        }));
        // Lightning flashes shown and a first-person camera for the frame checks.
        step.accept(2, () -> {
            Options o = Minecraft.getInstance().options;
            // Saved before being changed so the restore step can put the player's setting back.
            savedHide = o.hideLightningFlash().get();
            o.hideLightningFlash().set(false);
            o.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        });

        // 1. Launch scale: a zombie takes (nearly) the full launch, a ravager only rocks,
        //    an iron golem isn't moved at all.
        step.accept(2, () -> server(p -> {
            double zombie = com.melberel.jjk.ability.BlackFlash.launchScale((net.minecraft.world.entity.LivingEntity)
                    net.minecraft.world.entity.EntityTypes.ZOMBIE.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND));
            double ravager = com.melberel.jjk.ability.BlackFlash.launchScale((net.minecraft.world.entity.LivingEntity)
                    net.minecraft.world.entity.EntityTypes.RAVAGER.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND));
            double golem = com.melberel.jjk.ability.BlackFlash.launchScale((net.minecraft.world.entity.LivingEntity)
                    net.minecraft.world.entity.EntityTypes.IRON_GOLEM.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND));
            check("a zombie takes (nearly) the whole launch", zombie > 0.9, String.format("%.2f", zombie));
            check("a ravager (big, resists knockback) only rocks back", ravager >= 0.1 && ravager < 0.35, String.format("%.2f", ravager));
            // Exact equality: full knockback resistance must give a scale of precisely zero.
            check("an iron golem (fully resistant) isn't moved", golem == 0.0, String.format("%.2f", golem));
        }));

        // 2. A dummy with no knockback resistance.
        step.accept(10, () -> server(p -> dummy(p, 0.0)));
        // Zero delay so the first sample and frame shot follow the blow within the hit-stop
        // window.
        step.accept(0, () -> server(BlackFlashAutoTest::land));

        // 3. Frame 1 and the target's silhouette.
        step.accept(0, () -> {
            sample();
            frameShot(shot, "r10_blackflash_frame1");
            // Read on the client right after the blow, so the effects must already be running.
            check("the impact frames start for the attacker", BlackFlashFx.active(), "phase " + BlackFlashFx.phase());
            net.minecraft.world.entity.Entity le = Minecraft.getInstance().level == null ? null
                    : Minecraft.getInstance().level.getEntity(dummy.getId());
            check("the target is silhouetted for the beat", le != null
                    && BlackFlashFx.shouldGlow(le) && le.isCurrentlyGlowing(), le);
        });

        // 4. The frame sequence: several distinct hard-cut phases visible across the burst.
        for (int i = 2; i <= 6; i++) {
            final String name = "r10_blackflash_frame" + i;
            step.accept(0, () -> { sample(); frameShot(shot, name); });
        }
        step.accept(0, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            check("a melee blow with the spark ready lands a Black Flash",
                    d.bfReady() == 0 && d.blackFlashes() == flashes0 + 1,
                    "ready " + d.bfReady() + ", flashes " + flashes0 + " -> " + d.blackFlashes());
            check("...for the boosted damage", hp0 - dummy.getHealth() > 12f,
                    String.format("%.1f damage", hp0 - dummy.getHealth()));
            check("the target is frozen for the beat (hit-stop) before it flies", frozenDrift < 0.6,
                    String.format("%.2f blocks", frozenDrift));
        }));
        track(step, 3);
        step.accept(0, () -> { sample(); shot.accept("r10_blackflash_launch"); });
        // With the three ticks above and the launch shot, this follows the dummy for about 40
        // ticks, long enough to fly and land.
        track(step, 36);
        step.accept(2, () -> server(p -> {
            // Stored as the reference flight for scenario 6.
            firstDist = maxDist;
            check("#246 thrown far back (~10 blocks; the old push ended ~3 away)", maxDist >= 7.0 && maxDist < 18.0,
                    String.format("%.2f blocks", maxDist));
            check("#246 with a clear lift", maxRise >= 1.0 && maxRise < 3.5, String.format("%.2f blocks up", maxRise));
            check("...and it comes back down", dummy.onGround(), String.format("y %.2f", dummy.getY() - start.y));
            // At least two different full-screen phases (1, 2, 5 or 6) must have been caught to
            // count as a sequence.
            check("the frames were seen: several hard cuts were on screen",
                    PHASES.stream().filter(x -> x == 1 || x == 2 || x == 5 || x == 6).distinct().count() >= 2, PHASES);
            check("...and they're over in a moment (~0.45 s)", !BlackFlashFx.active(), "phase " + BlackFlashFx.phase());
        }));

        // 5. Unmovable: a fully knockback-resistant target keeps its place.
        step.accept(10, () -> server(p -> dummy(p, 1.0)));
        step.accept(0, () -> server(BlackFlashAutoTest::land));
        track(step, 30);
        step.accept(1, () -> check("a fully knockback-resistant target stays put", maxDist < 0.8,
                String.format("%.2f blocks", maxDist)));

        // 6. Half knockback resistance: a shorter flight than the first one.
        step.accept(10, () -> server(p -> dummy(p, 0.5)));
        step.accept(0, () -> server(BlackFlashAutoTest::land));
        track(step, 36);
        // Under 80% of the unresisted flight; a lower bound of 2 blocks shows it still moved.
        step.accept(1, () -> check("a half-resistant one flies a shorter way",
                maxDist > 2.0 && maxDist < firstDist * 0.8, String.format("%.2f blocks (full: %.2f)", maxDist, firstDist)));

        // 7. Hide Lightning Flashes: no full-screen cuts, only the burn-out phase.
        step.accept(10, () -> {
            Minecraft.getInstance().options.hideLightningFlash().set(true);
            server(p -> dummy(p, 0.0));
        });
        step.accept(1, () -> server(BlackFlashAutoTest::land));
        step.accept(2, () -> {
            int ph = BlackFlashFx.phase();
            // With lightning flashes hidden only phase 3, the burn-out, is allowed two ticks after
            // the blow.
            check("with Hide Lightning Flashes there are no full-screen cuts", ph == 3, "phase " + ph);
            shot.accept("r10_blackflash_burst_world");
        });

        // 7b. The burst seen in third person.
        step.accept(10, () -> server(p -> dummy(p, 0.0)));
        step.accept(2, () -> Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK));
        step.accept(1, () -> server(BlackFlashAutoTest::land));
        step.accept(2, () -> shot.accept("r10_blackflash_burst_3p"));
        step.accept(20, () -> Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON));

        // 8. Per-onlooker framing: an impact 6 m ahead of the camera; a close onlooker gets
        //    the red negative, a far one only the small burst.
        step.accept(2, () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.options.hideLightningFlash().set(false);
            net.minecraft.client.Camera cam = mc.gameRenderer.mainCamera();
            // Impact placed 6 blocks along the camera's view direction; the -1 argument is passed
            // as given.
            BlackFlashFx.impact(cam.position().add(new Vec3(cam.forwardVector().x(), cam.forwardVector().y(),
                    cam.forwardVector().z()).scale(6.0)), -1);
            // The same impact framed twice with different arguments; each phase is read right
            // after its call, so the close reading comes from the first call.
            BlackFlashFx.frames(5, 0.6f);
            int close = BlackFlashFx.phase();
            BlackFlashFx.frames(3, 0.2f);
            int far = BlackFlashFx.phase();
            check("an onlooker close by gets the red negative", close == 1, "phase " + close);
            check("a far one only the small burst", far == 4, "phase " + far);
        });
        step.accept(0, () -> shot.accept("r10_blackflash_far_onlooker"));

        // 9. Restore.
        step.accept(10, () -> {});
        step.accept(5, () -> {
            // Client option restored outside server() so it is set even if the server step fails.
            Minecraft.getInstance().options.hideLightningFlash().set(savedHide);
            server(p -> {
                R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
                SorcererData d = SorcererManager.data(p);
                // Techniques, heavenly state and level are put back; game mode, awakening, health
                // and time of day are left as the run set them.
                d.setTechniques(SAVED);
                d.setHeavenly(savedHeavenly);
                SorcererManager.setLevel(p, savedLevel);
                JJK.LOGGER.info("[R10] DONE black flash pass={} fail={}", pass, fail);
            });
        });
    }

    /** Queue a motion sample every tick for the given count. */
    static void track(BiConsumer<Integer, Runnable> step, int ticks) {
        // Zero delay between steps queues one sample per tick.
        for (int i = 0; i < ticks; i++) step.accept(0, BlackFlashAutoTest::sample);
    }
}
