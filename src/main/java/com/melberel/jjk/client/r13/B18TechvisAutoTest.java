/*
 * Drives a scripted in-game run of four techniques and captures screenshots named with a b18tv_
 * prefix. Each action goes to the step callback paired with a tick wait. plan queues init first,
 * then one section per technique. Each section rebuilds the scene with setup, casts through press
 * and release, and grades the results with check. setup stores the spawned husk and its starting
 * health in the shared map V. press and release target that husk, and the hit checks compare
 * against its starting health. Pass and fail counts build up in static fields over the whole run
 * and are logged by the final step.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.TechVisFx;
import com.melberel.jjk.client.fx.voxel.VoxTech;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Exercises the techniques in a real game and captures a
 * screenshot of each one rendering. (Construction, Raw Cursed Energy, Steam
 * Sorcery, Cursed Cockroaches.)
 */
public final class B18TechvisAutoTest {
    /**
     * Running totals for every check in the run. Nothing here resets them, so calling plan again
     * in the same session carries on from the earlier totals.
     */
    static int pass, fail;

    /**
     * Counts the outcome and logs one line per check. detail only goes to the log, so it can be
     * any value, such as the husk's measured health.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }

    @SuppressWarnings("deprecation")
    static void press(ServerPlayer p, String key, net.minecraft.world.entity.LivingEntity aim) {
        var d = SorcererManager.data(p);
        d.clearCooldowns();
        d.setCe(d.maxCe());
        // If the parser or the caster rejects a move key with a RuntimeException, it is logged as
        // info and skipped. No check fails here, so only a later hit check can notice a move that
        // did not fire.
        try { Casting.press(p, d, MoveRef.parse(key), aim); }
        catch (RuntimeException e) { JJK.LOGGER.info("[R13] info no move {} ({})", key, e.toString()); }
    }

    @SuppressWarnings("deprecation")
    static void release(ServerPlayer p, String key) {
        // Releases against the husk stored by the latest setup. The value under "husk" is cast to
        // Mob, so V must hold a Mob or null there.
        try { Casting.release(p, SorcererManager.data(p), MoveRef.parse(key),
                (net.minecraft.world.entity.Mob) V.get("husk")); }
        catch (RuntimeException e) { JJK.LOGGER.info("[R13] info no move {} ({})", key, e.toString()); }
    }

    /**
     * Shared scenario state, written by setup. "husk" is the current target mob and "hp0" is its
     * health right after spawning, boxed as a Float because getHealth returns a float.
     */
    static final Map<String, Object> V = new HashMap<>();

    /** Roaches drawn this frame, by either renderer -- a presence check. */
    static int roaches() { return Math.max(TechVisFx.roachesDrawn, VoxTech.roachesDrawn); }
    static net.minecraft.world.entity.Mob husk() { return (net.minecraft.world.entity.Mob) V.get("husk"); }
    /**
     * Returns 0 when no husk is stored, so a hit check then compares 0 against hp0.
     */
    static float hp() { var h = husk(); return h == null ? 0 : h.getHealth(); }

    // -- the scenario builder --------------------------------------------------

    static void setup(ServerPlayer p, String tech, double dist, double yaw, double camDist) {
        // Builds a fresh scene: ground, a husk spawned dist blocks out, and the player standing
        // with the technique and aiming 1.2 blocks above the husk's position. The camera is then
        // placed by yaw and camDist. hp0 is recorded right after spawning, so each hit check
        // measures only damage dealt since this setup.
        B14FxbAutoTest.ground(p);
        net.minecraft.world.entity.Mob h = B14FxbAutoTest.husk(p, 0, dist, 400f);
        D10TechAutoTest.stand(p, tech, 0, 0, 0, h.position().add(0, 1.2, 0));
        B14FxbAutoTest.holdAim(p, 60);
        V.put("husk", h);
        V.put("hp0", h.getHealth());
        D10TechAutoTest.watch(p, yaw, camDist, 1.3);
    }

    /** Cast a move and capture, as 'b18tv_' shots. Tapped moves and channels. */
    static void tap(BiConsumer<Integer, Runnable> step, Consumer<String> shot,
                    String tech, String move, double dist, int wait, boolean hits) {
        // Example: tap(step, shot, "raw_cursed_energy", "cursed_blast", 9, 3, true) queues setup
        // with the husk 9 blocks away. It then queues a press of raw_cursed_energy/cursed_blast
        // with wait 3, a screenshot b18tv_cursed_blast with wait 2, and a check with wait 12 that
        // the husk's health fell below hp0.
        step.accept(25, () -> server(p -> setup(p, tech, dist, 125, 7.5)));
        step.accept(wait, () -> server(p -> press(p, tech + "/" + move, husk())));
        step.accept(2, () -> shot.accept("b18tv_" + move));
        if (hits) step.accept(12, () -> check(move + " hits", hp() < (float) V.get("hp0"), hp()));
    }

    static void charge(BiConsumer<Integer, Runnable> step, Consumer<String> shot,
                       String tech, String move, double dist, int hold, int wait, boolean hits) {
        // Same pattern as tap, with two differences. The press and release are separate steps, so
        // the charging pose is captured as move_charge between them and the finished move after
        // the release. The hit check also waits 14 instead of 12.
        step.accept(25, () -> server(p -> setup(p, tech, dist, 125, 8)));
        step.accept(hold, () -> server(p -> press(p, tech + "/" + move, husk())));
        step.accept(2, () -> shot.accept("b18tv_" + move + "_charge"));
        step.accept(wait, () -> server(p -> release(p, tech + "/" + move)));
        step.accept(2, () -> shot.accept("b18tv_" + move));
        if (hits) step.accept(14, () -> check(move + " hits", hp() < (float) V.get("hp0"), hp()));
    }

    public static void plan(BiConsumer<Integer, Runnable> step,
            Consumer<String> command, Consumer<String> shot) {
        // init goes first so the world rules, base position and sorcerer profile it sets are in
        // place before any technique section runs.
        B18TechvisAutoTest.init(step);
        B18TechvisAutoTest.construction(step, shot);
        B18TechvisAutoTest.rawCe(step, shot);
        B18TechvisAutoTest.steam(step, shot);
        B18TechvisAutoTest.roaches(step, shot);
        // Final step returns the camera from the watch view and logs the pass and fail totals.
        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b18_techvis DONE pass={} fail={}", pass, fail);
        });
    }

    static void init(BiConsumer<Integer, Runnable> step) {
        // The flag lives on InventoryCurseAutoTest and is shared with it. The tick listener is
        // therefore added once per session, even when several plans call init.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }
        // Let the world settle before the first step.
        step.accept(100, () -> { });
        step.accept(30, () -> server(p -> {
            // The base is four blocks above DevAutoTest.resetPos, or above the player's own block
            // when no reset position is set. R5AutoTest is given the same base.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B14FxbAutoTest.ground(p);
            // Pin time + weather so the shots stay comparable.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false", "gamerule mob_griefing true",
                    "effect clear @s")) D10TechAutoTest.run(p, c);
            // Turns off speech chatter and sets a fixed profile: awakened, not heavenly, level
            // 200, no fingers. The profile is then synced so the client holds the same data before
            // the first cast.
            Speech.chatterOn = false;
            var d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setLevel(200);
            d.setFingers(0);
            SorcererManager.sync(p);
            // Hide the vanilla HUD once; every screenshot inherits it.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // toggle flips visibility, so the isHidden guard keeps a second call from showing the
            // HUD again. mc.execute runs the change on the client thread.
            mc.execute(() -> { if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle(); });
        }));
    }

    // -- Construction -----------------------------------------------------------

    static void construction(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // This first setup is there for the technique-identity checks in the next step, not for a
        // cast.
        step.accept(10, () -> server(p -> setup(p, "construction", 7, 125, 7.5)));
        step.accept(10, () -> {
            // 18.13: both the client copy and a save round-trip must keep
            // Construction rather than Straw Doll.
            LocalPlayer pl = Minecraft.getInstance().player;
            // With no local player, cd stays null and the check fails with an empty detail.
            // Otherwise the list must be exactly one id, construction.
            SorcererData cd = pl == null ? null : pl.getData(ModAttachments.SORCERER);
            check("18.13 the client holds Construction (not Straw Doll)",
                    cd != null && cd.techniqueIds().equals(java.util.List.of("construction")),
                    cd == null ? "" : cd.techniqueIds());
            server(p -> {
                // toTag(false) followed by fromTag builds a fresh SorcererData from its saved
                // form, so a lost technique shows up without reloading the world.
                var copy = com.melberel.jjk.sorcerer.SorcererData
                        .fromTag(SorcererManager.data(p).toTag(false));
                check("18.13 a saved Construction stays Construction",
                        copy.techniqueIds().equals(java.util.List.of("construction")),
                        copy.techniqueIds());
            });
        });
        tap(step, shot, "construction", "liquid_metal", 7, 3, true);
        // The same move again, in first person.
        step.accept(20, () -> {
            D10TechAutoTest.unwatch();
            D10TechAutoTest.camera(net.minecraft.client.CameraType.FIRST_PERSON);
        });
        // No new setup here, so this first-person press aims at the husk left by the liquid_metal
        // tap above.
        step.accept(3, () -> server(p -> press(p, "construction/liquid_metal", husk())));
        step.accept(2, () -> shot.accept("b18tv_liquid_metal_fp"));
        charge(step, shot, "construction", "spike_bloom", 9, 30, 12, true);

        // Insect Armour -- a toggle.
        step.accept(25, () -> server(p -> setup(p, "construction", 9, 160, 5)));
        // Insect Armour is cast with a null aim and read back through toggled. The later press
        // with the same key switches it off so it does not carry into the following scenes.
        step.accept(25, () -> server(p -> press(p, "construction/insect_armour", null)));
        step.accept(2, () -> server(p -> check("Insect Armour on",
                SorcererManager.data(p).toggled("construction/insect_armour"), "")));
        step.accept(2, () -> shot.accept("b18tv_insect_armour"));
        // Lift the player to capture the armour in the air.
        step.accept(2, () -> server(p -> p.teleportTo(p.getX(), p.getY() + 3, p.getZ())));
        step.accept(4, () -> shot.accept("b18tv_insect_armour_fly"));
        step.accept(2, () -> server(p -> press(p, "construction/insect_armour", null)));

        // True Sphere charges then releases.
        step.accept(25, () -> server(p -> setup(p, "construction", 14, 110, 10)));
        // True Sphere is queued by hand instead of through charge because it needs a longer
        // release wait, a late screenshot and extra server ticks before its check.
        step.accept(30, () -> server(p -> press(p, "construction/true_sphere", husk())));
        step.accept(2, () -> shot.accept("b18tv_true_sphere_charge"));
        step.accept(32, () -> server(p -> release(p, "construction/true_sphere")));
        step.accept(30, () -> shot.accept("b18tv_true_sphere"));
        F12BasketAutoTest.serverTicks(step, 40);
        // Needs more than 30 health lost, not just any damage. For example, a husk starting at 400
        // must end below 370.
        step.accept(2, () -> check("True Sphere crushes", hp() < (float) V.get("hp0") - 30, hp()));
    }

    // -- Raw Cursed Energy -----------------------------------------------------

    static void rawCe(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        tap(step, shot, "raw_cursed_energy", "cursed_blast", 9, 3, true);
        tap(step, shot, "raw_cursed_energy", "cursed_spear", 9, 2, true);
        tap(step, shot, "raw_cursed_energy", "rending_claws", 2.2, 4, true);
        tap(step, shot, "raw_cursed_energy", "barrier_slam", 6, 3, true);
        // Slingshot is queued by hand so an empty step can wait for the projectile after the
        // screenshot.
        step.accept(25, () -> server(p -> setup(p, "raw_cursed_energy", 12, 100, 6)));
        step.accept(24, () -> server(p -> press(p, "raw_cursed_energy/slingshot", husk())));
        step.accept(2, () -> shot.accept("b18tv_slingshot"));
        step.accept(30, () -> { }); // wait for the projectile
        // Compares fixed colour values only, so this check does not depend on the slingshot or the
        // husk.
        step.accept(2, () -> check("19.35 Raw CE attacks golden, its aura purple",
                CePalette.technique("raw_cursed_energy") == 0x8A2BE2
                        && TechniqueRegistry.get("raw_cursed_energy").color() == 0xF2C230, ""));
    }

    // -- Steam Sorcery ----------------------------------------------------------

    static void steam(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(25, () -> server(p -> setup(p, "steam_sorcery", 9, 150, 5)));
        // Boiler is a toggle with no aim. The press after the screenshot switches it off before
        // the taps below.
        step.accept(30, () -> server(p -> press(p, "steam_sorcery/boiler", null)));
        step.accept(2, () -> shot.accept("b18tv_boiler"));
        step.accept(2, () -> server(p -> press(p, "steam_sorcery/boiler", null)));
        tap(step, shot, "steam_sorcery", "piston_punch", 2.5, 3, true);
        // With hits false, only the screenshot is taken and no health check follows.
        tap(step, shot, "steam_sorcery", "steam_jet", 9, 4, false);
        charge(step, shot, "steam_sorcery", "pressure_release", 3, 30, 12, true);
        tap(step, shot, "steam_sorcery", "condensation", 6, 4, true);
    }

    // -- Cursed Cockroaches ----------------------------------------------------

    static void roaches(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // Swarm is graded by what it spawns, not by damage. The next step counts KUROURUSHI_ROACH
        // spirits within a box grown 20 blocks around the player and needs at least 3.
        tap(step, shot, "cursed_cockroaches", "swarm", 8, 20, false);
        step.accept(2, () -> server(p -> {
            long n = p.level().getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(20),
                    s -> s.kind() == SpiritKind.KUROURUSHI_ROACH).size();
            check("Swarm hatches cockroaches", n >= 3, n);
        }));
        step.accept(25, () -> server(p -> {
            // The hatched roaches are killed before the next setup so none remain in the devour
            // scene.
            D10TechAutoTest.run(p, "kill @e[type=jjk:kurourushi_roach]");
            setup(p, "cursed_cockroaches", 6, 125, 7.5);
        }));
        step.accept(30, () -> server(p -> press(p, "cursed_cockroaches/devour", husk())));
        step.accept(2, () -> shot.accept("b18tv_devour"));
        // 18.18: the engulfed body should be covered in drawn roaches.
        step.accept(1, () -> check("18.18 the devoured body is covered in drawn roaches",
                roaches() > 40, roaches()));
        step.accept(2, () -> server(p -> release(p, "cursed_cockroaches/devour")));
        step.accept(10, () -> check("devour hits", hp() < (float) V.get("hp0"), hp()));

        tap(step, shot, "cursed_cockroaches", "insect_trance", 8, 6, false);

        step.accept(25, () -> server(p -> setup(p, "cursed_cockroaches", 9, 150, 6)));
        // Roach Twister is toggled on with no aim and needs more than 60 drawn roaches. A
        // first-person shot follows, and then a second press switches it off before the last tap.
        step.accept(30, () -> server(p -> press(p, "cursed_cockroaches/roach_twister", null)));
        step.accept(2, () -> shot.accept("b18tv_roach_twister"));
        step.accept(1, () -> check("18.18 Roach Twister: a tornado of drawn roaches",
                roaches() > 60, roaches()));
        step.accept(2, () -> {
            D10TechAutoTest.unwatch();
            D10TechAutoTest.camera(net.minecraft.client.CameraType.FIRST_PERSON);
        });
        step.accept(10, () -> shot.accept("b18tv_roach_twister_fp"));
        step.accept(2, () -> server(p -> press(p, "cursed_cockroaches/roach_twister", null)));
        tap(step, shot, "cursed_cockroaches", "infestation", 8, 14, true);
    }
}
