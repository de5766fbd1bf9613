/*
 * Runs a scripted client-side test of several technique visuals and mechanics, logging PASS or
 * FAIL for each check and a final tally. plan queues every step through the step callback, which
 * takes a tick count and a runnable. Each section method then appends its own steps in a fixed
 * order. Server work goes through server(), screenshots through shot, and values measured in one
 * step reach later steps through the static map V and the pass and fail counters. The setup step
 * in plan must run before any section, because the sections build the arena around the base it
 * sets.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.BlockFx;
import com.melberel.jjk.client.fx.BloodBeamFx;
import com.melberel.jjk.client.fx.SetPieceFx;
import com.melberel.jjk.client.fx.voxel.VoxSets;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.bloodmanipulation.BloodManipulationTechnique;
import com.melberel.jjk.technique.disasterflames.DisasterFlamesTechnique;
import com.melberel.jjk.technique.kashimo.AmberHeat;
import com.melberel.jjk.technique.kashimo.MythicalBeastAmberTechnique;
import com.melberel.jjk.technique.limitless.LimitlessTechnique;
import com.melberel.jjk.util.Scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;

/** Client auto test for the set pieces; runs with the HUD hidden. */
public final class B14FxbAutoTest {

    /**
     * Tallies kept across every check in the run; the last step of plan logs them.
     */
    static int pass, fail;
    /**
     * Counts one result and logs it with its label; the detail is only logged and never changes
     * the outcome.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }
    /**
     * Every server-side step in this file goes through this delegate.
     */
    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }
    static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }
    /**
     * Reads the SORCERER attachment directly, so it also works for NPCs, whereas
     * SorcererManager.data is called with a player.
     */
    static SorcererData data(LivingEntity e) { return e.getData(ModAttachments.SORCERER); }
    /**
     * Clears the caster's cooldowns before each press, so cooldowns left by earlier presses
     * (Granite Blast is pressed three times) don't affect the next cast.
     */
    static void press(ServerPlayer p, String key, LivingEntity aim) {
        SorcererData d = SorcererManager.data(p);
        d.clearCooldowns();
        Casting.press(p, d, MoveRef.parse(key), aim);
    }

    /**
     * Scratch map that carries entities and measurements from one step to a later one, since each
     * step is a separate lambda run at another tick; keys such as "z", "h" and "boxes" are reused
     * and overwritten by later sections.
     */
    static final Map<String, Object> V = new HashMap<>();
    /**
     * Unchecked cast: a missing key yields null, and unboxing that into an int (as with n0 and n1
     * in maxBlue) throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String k) { return (T) V.get(k); }

    /**
     * Stops following any watched entity and returns the view to first person before first-person
     * shots.
     */
    static void fp() { D10TechAutoTest.unwatch(); D10TechAutoTest.camera(CameraType.FIRST_PERSON); }
    static Mob husk(ServerPlayer p, double dx, double dz, float hp) {
        return D10TechAutoTest.mob(p, EntityTypes.HUSK, dx, dz, hp, false);
    }
    /**
     * Rebuilds the arena as a 53 by 53 square around base: it kills non-player entities within 120
     * blocks, lays stone from y-9 to y-2, dirt at y-1 and grass at y, then clears the air above.
     */
    static void ground(ServerPlayer p) {
        BlockPos b = D10TechAutoTest.base;
        int x = b.getX(), y = b.getY(), z = b.getZ();
        D10TechAutoTest.run(p, "kill @e[type=!player,distance=..120]");
        D10TechAutoTest.run(p, "fill %d %d %d %d %d %d minecraft:stone".formatted(x-26, y-9, z-26, x+26, y-2, z+26));
        D10TechAutoTest.run(p, "fill %d %d %d %d %d %d minecraft:dirt".formatted(x-26, y-1, z-26, x+26, y-1, z+26));
        D10TechAutoTest.run(p, "fill %d %d %d %d %d %d minecraft:grass_block".formatted(x-26, y, z-26, x+26, y, z+26));
        // Air is cleared in three 8-high slabs (y+1..y+8, y+9..y+16, y+17..y+24). Each slab is
        // 53*53*8 = 22472 blocks, under vanilla fill's 32768-block limit, while a single 24-high
        // fill (67416 blocks) would be refused.
        for (int k = 0; k < 3; k++) D10TechAutoTest.run(p, "fill %d %d %d %d %d %d minecraft:air"
                .formatted(x-26, y+1+8*k, z-26, x+26, y+8+8*k, z+26));
    }

    /**
     * Captures the current yaw and pitch, and for the given number of ticks teleports the player
     * in place with those angles whenever either drifts by more than 0.5 degrees. It returns false
     * once the player is dead.
     */
    static void holdAim(ServerPlayer p, int ticks) {
        float yaw = p.getYRot(), pitch = p.getXRot();
        Scheduler.repeat(ticks, i -> {
            if (!p.isAlive()) return false;
            if (Math.abs(p.getYRot() - yaw) > 0.5f || Math.abs(p.getXRot() - pitch) > 0.5f)
                p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, pitch);
            return true;
        });
    }
    /**
     * Counts non-air blocks in a cube of side 2r+1 around the block containing c; with r = 15 that
     * is 31^3 = 29791 blocks. It measures the terrain Max Blue removes.
     */
    static int solid(ServerLevel l, Vec3 c, int r) {
        BlockPos b = BlockPos.containing(c);
        int n = 0;
        for (BlockPos q : BlockPos.betweenClosed(b.offset(-r, -r, -r), b.offset(r, r, r)))
            if (!l.getBlockState(q).isAir()) n++;
        return n;
    }

    /**
     * Queues the whole run in order: settle, setup, then each section, then the final tally.
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            Consumer<String> command, Consumer<String> shot) {
        // The shared flag keeps the tick listener from being added twice when plan or another test
        // that sets it has already registered it.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }

        // An empty step whose only effect is its 100 ticks before setup starts.
        step.accept(100, () -> {});

        step.accept(30, () -> server(p -> {
            // Base sits 4 blocks above the reset position, or above the player's block if there is
            // none; R5AutoTest is pointed at the same base.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            ground(p);
            // Fixes the world for repeatable shots: noon with time frozen, no natural spawns,
            // clear weather, no command feedback, and mob griefing on.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false", "gamerule mob_griefing true",
                    "effect clear @s")) D10TechAutoTest.run(p, c);
            Speech.chatterOn = false;
            SorcererData d = SorcererManager.data(p);
            // The player's state is set here (awakened, non-heavenly, finite CE, level 45, no
            // fingers), so the heat shares computed for the player in heat are measured under it;
            // sync pushes it to the client.
            d.setAwakened(true); d.setHeavenly(false); d.setInfiniteCe(false);
            d.setLevel(45); d.setFingers(0);
            SorcererManager.sync(p);
            // HUD off for everything from here on
            var mc = Minecraft.getInstance();
            // Runs on the client thread; toggle flips the HUD, so it is called only when the HUD
            // is still visible.
            mc.execute(() -> { if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle(); });
        }));

        // ── 14.25 icons ──────────────────────────────────────────────────────
        icons(step);

        // ── 14.24 heat ───────────────────────────────────────────────────────
        heat(step);

        // ── 14.7 Max Blue ────────────────────────────────────────────────────
        maxBlue(step, shot);

        // ── 14.16 Granite Blast beam ─────────────────────────────────────────
        granite(step, shot);

        // ── 14.19 / 14.48 blood ──────────────────────────────────────────────
        blood(step, shot);
        // Ricochet covers the 14.48 half of the blood heading above.
        ricochet(step, shot);

        // ── 14.10 flamethrower ───────────────────────────────────────────────
        flamethrower(step, shot);

        // ── 14.9 meteor ──────────────────────────────────────────────────────
        meteor(step, shot);

        // ── 14.42 Fuga ───────────────────────────────────────────────────────
        fuga(step, shot);

        // Stops any camera follow and logs the totals gathered by check.
        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b14_fxb DONE pass={} fail={}", pass, fail);
        });
    }

    // ── 14.25 ────────────────────────────────────────────────────────────────
    static void icons(BiConsumer<Integer, Runnable> step) {
        // For each Sky Manipulation move, looks up both its move sprite and its scroll glyph, and
        // collects the ids where either resource is absent.
        step.accept(2, () -> {
            CursedTechnique t = TechniqueRegistry.get("sky_manipulation");
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            StringBuilder missing = new StringBuilder();
            int n = 0;
            for (Move m : t.moves()) {
                n++;
                var hot = rm.getResource(JJK.id("textures/gui/sprites/move/sky_manipulation_" + m.id() + ".png"));
                var glyph = rm.getResource(JJK.id("textures/gui/sprites/scroll/glyph/sky_manipulation_" + m.id() + ".png"));
                if (hot.isEmpty() || glyph.isEmpty()) missing.append(m.id()).append(' ');
            }
            // Requiring n >= 9 stops the check from passing on an empty move list: zero moves
            // leaves missing empty but fails on n.
            check("14.25 every Sky Manipulation move has its icon and J menu glyph",
                missing.isEmpty() && n >= 9, n + " moves, missing: " + missing);
        });
    }

    // ── 14.24 ────────────────────────────────────────────────────────────────
    static void heat(BiConsumer<Integer, Runnable> step) {
        step.accept(15, () -> server(p -> {
            D10TechAutoTest.stand(p, "mythical_beast_amber", 0, 0, 0, at(0, 1, 8));
            var t = TechniqueRegistry.get("mythical_beast_amber");
            var dis = t.move("discharge");
            var pol = t.move("polarity");
            var tc = t.move("thunderclap");
            var st = t.move("static_field");

            // The detail logs only Discharge's multiplier, though Static Field must also reach
            // 1.6.
            check("14.24 every move runs hotter than its cost",
                AmberHeat.heatMult(dis) >= 1.6f && AmberHeat.heatMult(st) >= 1.6f, AmberHeat.heatMult(dis));
            // Strict ordering: Thunderclap above Polarity above Discharge.
            check("14.24 ...the stronger the hotter",
                AmberHeat.heatMult(tc) > AmberHeat.heatMult(pol) && AmberHeat.heatMult(pol) > AmberHeat.heatMult(dis),
                AmberHeat.heatMult(dis) + " < " + AmberHeat.heatMult(pol) + " < " + AmberHeat.heatMult(tc));

            // a full Thunderclap fills half the bar or more, but never all of it
            float sTc = AmberHeat.share(p, t, tc);
            // The share must lie in [0.5, 1): 0.6 passes, while 1.0 fails because a single cast
            // alone would fill the bar.
            check("14.24 a full Thunderclap fills half the bar or more (Special Grade)",
                sTc >= 0.5f && sTc < 1f, sTc);
            // Follows from the lower bound: sTc = 0.5 gives exactly 1.
            check("14.24 overheating is in reach: two Thunderclaps", 2 * sTc >= 1f, 2 * sTc);
            float sPol = AmberHeat.share(p, t, pol), sSt = AmberHeat.share(p, t, st), sDis = AmberHeat.share(p, t, dis);
            // Mixed route to a full bar, with Discharge counted three times.
            check("14.24 ...or a Thunderclap, a Polarity, Static Field and a few Discharges",
                sTc + sPol + sSt + 3 * sDis >= 1f, sTc + " + " + sPol + " + " + sSt + " + 3x" + sDis);

            // a cast really moves the bar by its share
            var d = SorcererManager.data(p);
            // Removes the stored heat so the reading after one Discharge reflects that cast alone.
            d.extra().remove("ka_heat");
            var z = husk(p, 0, 8, 400);
            V.put("z", z); V.put("sDis", sDis);
            press(p, "mythical_beast_amber/discharge", z);
            float h = AmberHeat.heat(d);
            // The 0.012 tolerance allows rounding, and the 0.045 floor stops a near-zero share
            // from passing just by matching itself.
            check("14.24 a Discharge really heats him that much", Math.abs(h - sDis) < 0.012f && h > 0.045f,
                h + " vs " + sDis);

            // a hot NPC won't pick a Thunderclap that would overheat him
            d.extra().remove("ka_heat");
            SorcererNpc k = D10TechAutoTest.npc(p, NpcKind.KASHIMO, 6, 4);
            k.getPersistentData().putBoolean("jjk_amber_off", true);
            var kd = data(k);
            var dummy = husk(p, 6, 10, 900);
            // With heat at 0.5 the check passes if the cast could not cross 0.92 anyway, or if
            // weigh rejects it. For example, a share of 0.6 gives 1.1 > 0.92, so weigh must return
            // 0.
            kd.extra().putFloat("ka_heat", 0.5f);
            float share = AmberHeat.share(k, t, tc);
            check("14.24 NPC: no Thunderclap that would overheat him",
                share + 0.5f <= 0.92f || MythicalBeastAmberTechnique.weigh(k, tc, 10, 8, dummy) == 0,
                "share " + share);
            // At 0.1 weigh must be positive, which shows the zero at 0.5 comes from heat rather
            // than from the other arguments.
            kd.extra().putFloat("ka_heat", 0.1f);
            check("14.24 NPC: ...but cool, it's fine", MythicalBeastAmberTechnique.weigh(k, tc, 10, 8, dummy) > 0,
                MythicalBeastAmberTechnique.weigh(k, tc, 10, 8, dummy));
            k.discard();
            dummy.discard();

            // z is discarded, but V keeps the removed entity until a later section overwrites the
            // key.
            z.discard();
        }));
    }

    // ── 14.7 ─────────────────────────────────────────────────────────────────
    static void maxBlue(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(130, () -> server(p -> {
            ground(p);
            D10TechAutoTest.stand(p, "limitless", 0, 0, 0, at(0, 1.6, 14));
            var d = SorcererManager.data(p);
            // Infinite CE keeps the channel from ending for lack of energy during the long pull.
            d.setInfiniteCe(true);
            // Baseline block count around the ground below the aim point, compared later with n1
            // and n2.
            V.put("n0", solid(p.level(), at(0, -1, 14), 15));
            // blueTorn is a running static counter, so only the difference from this baseline
            // belongs to this cast.
            V.put("torn0", LimitlessTechnique.blueTorn);
            press(p, "limitless/max_blue", null);
            // 230 ticks keeps the aim fixed through the pull and the collapse steps that follow.
            holdAim(p, 230);
            D10TechAutoTest.watch(p, 125, 16, 7);
        }));
        step.accept(2, () -> shot.accept("r14fxb_maxblue_pull"));
        step.accept(7, () -> server(p -> {
            // More than 60 blocks torn since the baseline.
            check("14.7 the pull tears blocks out of the world and in",
                LimitlessTechnique.blueTorn - (int) V.get("torn0") > 60,
                LimitlessTechnique.blueTorn - (int) V.get("torn0"));
            press(p, "limitless/max_blue", null); // second cast collapses it
            // n1 is counted 9 ticks after the second press and separates pull damage (n0 - n1)
            // from later collapse damage (n1 - n2).
            Scheduler.later(9, () -> V.put("n1", solid(p.level(), at(0, -1, 14), 15)));
        }));
        // An empty step whose 60 ticks let the collapse finish before the crater shot.
        step.accept(60, () -> {});
        step.accept(2, () -> shot.accept("r14fxb_maxblue_crater"));
        step.accept(5, () -> server(p -> {
            int n0 = get("n0"), n1 = get("n1"), n2 = solid(p.level(), at(0, -1, 14), 15);
            // Example: n0 = 20000, n1 = 18800, n2 = 18500 gives a pull of 1200 (> 600 and > 800),
            // which passes. max(0, ...) counts a collapse that adds blocks as zero.
            check("14.7 the pull does far more damage than the collapse",
                n0 - n1 > 2 * Math.max(0, n1 - n2) && n0 - n1 > 800,
                "pull " + (n0 - n1) + ", collapse " + (n1 - n2));
            // Clears the area's entities within 60 blocks before the next section.
            SorcererManager.data(p).setInfiniteCe(false);
            D10TechAutoTest.run(p, "kill @e[type=!player,distance=..60]");
        }));
    }

    /**
     * Adds {@code n} one-tick steps; once set piece {@code kind} is active, each step runs the
     * entry of {@code then} keyed by the ticks counted since it appeared.
     */
    static void whenSeen(BiConsumer<Integer, Runnable> step, int n, int kind,
                         Map<Integer, Runnable> then) {
        // A one-element array lets the step lambdas share a mutable counter; -1 means the set
        // piece has not been seen yet.
        int[] at = {-1};
        for (int i = 0; i < n; i++) step.accept(1, () -> {
            if (at[0] < 0) {
                // Until the kind is active, the step does nothing. If it never appears within n
                // steps, no entry of then ever runs.
                if (SetPieceFx.active(kind) <= 0) return;
                at[0] = 0;
            } else at[0]++;
            // Counting continues every step once the kind is first seen, even if it later ends.
            // With n = 60, key 30 runs only if the kind appears within the first 29 steps.
            Runnable r = then.get(at[0]);
            if (r != null) r.run();
        });
    }

    // ── 14.16 ────────────────────────────────────────────────────────────────
    static void granite(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(30, () -> server(p -> {
            ground(p);
            D10TechAutoTest.stand(p, "granite_blast", 0, 0, 0, at(0, 1.2, 12));
            SorcererManager.data(p).setInfiniteCe(true);
            var a = husk(p, 0, 14, 600);
            V.put("a", a);
            press(p, "granite_blast/granite_blast", a);
            holdAim(p, 400);
            D10TechAutoTest.watch(p, 115, 4.5, 1.8);
        }));
        // Taken one step after the press, during the charge and before the beam's set piece
        // appears.
        step.accept(1, () -> shot.accept("r14fxb_granite_charge"));
        // At first sight of set piece 146 the beam box count is recorded; six steps later a shot
        // is taken and the count must have risen.
        whenSeen(step, 60, 146, Map.of(
            0, () -> V.put("boxes", BlockFx.beamBoxes),
            6, () -> { shot.accept("r14fxb_granite_side");
                check("14.16 the beam is drawn as a closed block beam (client)",
                    BlockFx.beamBoxes > (int) V.get("boxes"), BlockFx.beamBoxes - (int) V.get("boxes")); }));
        // fire again, seen from behind, then swing the camera out to the far end
        step.accept(1, () -> server(p -> {
            // Second cast at the same husk, now watched from behind.
            press(p, "granite_blast/granite_blast", get("a"));
            D10TechAutoTest.watch(p, 180, 2.6, 2.3);
        }));
        // The far-end camera is set one step after the behind shot and shot three steps later,
        // giving it time to settle.
        whenSeen(step, 70, 146, Map.of(
            5, () -> shot.accept("r14fxb_granite_behind"),
            6, () -> server(p -> D10TechAutoTest.watch(p, 8, 86, 2.5)),
            9, () -> shot.accept("r14fxb_granite_far_end")));
        // Third cast, followed by first-person charge and beam shots.
        step.accept(10, () -> server(p -> press(p, "granite_blast/granite_blast", get("a"))));
        step.accept(30, B14FxbAutoTest::fp);
        step.accept(1, () -> shot.accept("r14fxb_granite_charge_fp"));
        whenSeen(step, 60, 146, Map.of(5, () -> shot.accept("r14fxb_granite_fp")));
        step.accept(20, () -> server(p -> {
            var a = (Mob) get("a");
            // Health below 600 means at least one of the three casts hit.
            check("14.16 Granite Blast still hits", a.getHealth() < 600, a.getHealth());
            a.discard();
            SorcererManager.data(p).setInfiniteCe(false);
        }));
    }

    // ── 14.19 ────────────────────────────────────────────────────────────────
    static void blood(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(30, () -> server(p -> {
            ground(p);
            D10TechAutoTest.stand(p, "blood_manipulation", 0, 0, 0, at(0, 1, 10));
            SorcererManager.data(p).setInfiniteCe(true);
            var z = husk(p, 0, 10, 600);
            V.put("z", z);
            // The husk is both the aim target and the target whose health later shows the beam
            // hit.
            press(p, "blood_manipulation/piercing_blood", z);
            holdAim(p, 70);
            D10TechAutoTest.watch(p, 110, 4.5, 1.7);
            // Baseline taken in the same step as the press; the next step requires the frame count
            // to have grown.
            V.put("boxes", BloodBeamFx.pathFrames);
        }));
        step.accept(2, () -> {
            // Requires set piece 161 to be active and new path frames drawn since the press.
            check("14.19 Piercing Blood is a closed beam (client)",
                SetPieceFx.active(161) > 0 && BloodBeamFx.pathFrames > (int) V.get("boxes"),
                BloodBeamFx.pathFrames - (int) V.get("boxes"));
            shot.accept("r14fxb_blood_side");
        });
        // then from behind along the beam
        step.accept(8, () -> server(p -> D10TechAutoTest.watch(p, 180, 2.2, 2)));
        step.accept(2, () -> shot.accept("r14fxb_blood_behind"));
        // then first person
        step.accept(8, B14FxbAutoTest::fp);
        step.accept(2, () -> shot.accept("r14fxb_blood_fp"));
        step.accept(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            // Calls Casting.press directly, bypassing press(), so cooldowns are not cleared before
            // this second press.
            Casting.press(p, d, MoveRef.parse("blood_manipulation/piercing_blood"), null);
            d.setInfiniteCe(false);
            ((Mob) get("z")).discard();
        }));
    }

    static void ricochet(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(30, () -> server(p -> {
            ground(p);
            var b = D10TechAutoTest.base;
            // two walls along the lane, at x=±3
            for (int x : new int[]{3, -3})
                D10TechAutoTest.run(p, "fill %d %d %d %d %d %d minecraft:polished_andesite"
                    .formatted(b.getX() + x, b.getY() + 1, b.getZ() + 1, b.getX() + x, b.getY() + 12, b.getZ() + 46));
            // The look target is 20 blocks out at 25 degrees off the lane's z direction (x ≈ 8.45,
            // z ≈ 18.13 from base), so the beam meets the walls at a glancing angle.
            double a = Math.toRadians(25);
            D10TechAutoTest.stand(p, "blood_manipulation", 0, 0, 0, at(Math.sin(a) * 20, 1.62, Math.cos(a) * 20));
            SorcererManager.data(p).setInfiniteCe(true);
            var z = husk(p, 0, 10.2, 600);
            V.put("z", z);
            // Pressed with no aim target, so only the path traced from the look direction can
            // reach the husk.
            press(p, "blood_manipulation/piercing_blood", null);
            holdAim(p, 90);
            D10TechAutoTest.watch(p, 180, 4.0, 16);
        }));
        step.accept(10, () -> server(p -> {
            // Reads the path the technique stored for its latest beam.
            var path = BloodManipulationTechnique.lastPath;
            var b = D10TechAutoTest.base;
            // five points: three bounces, then a stop; the fourth point sits on a wall face
            Vec3 last = path.size() < 4 ? Vec3.ZERO : path.get(3);
            // A wall block at base x+3 has its inner face at x+3, and the wall at x-3 has its face
            // at x-2; both lie 2.5 from the lane centre x+0.5, so a fourth point within 0.2 of
            // that distance sits on a wall face.
            check("14.48 a glancing beam ricochets 3 times, then the next wall stops it",
                path.size() == 5 && Math.abs(Math.abs(last.x - (b.getX() + 0.5)) - 2.5) < 0.2,
                path.size() + " points " + path.stream()
                    .map(v -> "(%.1f %.1f)".formatted(v.x - b.getX(), v.z - b.getZ())).toList());
            // The husk stands on the lane's centre line ahead of the player, and the beam was cast
            // without a target.
            check("14.48 ...and the bounced stretches pierce too", B14FxbAutoTest.<Mob>get("z").getHealth() < 600,
                B14FxbAutoTest.<Mob>get("z").getHealth());
        }));
        step.accept(1, () -> shot.accept("r14fxb_ricochet_tp"));
        // At least four active 161 set pieces, one per drawn stretch.
        step.accept(1, () -> check("14.48 every stretch is drawn (client)",
            SetPieceFx.active(161) >= 4, SetPieceFx.active(161)));
        // a wide side view of the whole path
        step.accept(1, () -> server(p -> D10TechAutoTest.watch(p, 160, 12, 10)));
        step.accept(6, () -> shot.accept("r14fxb_ricochet_side"));
        // then first person
        step.accept(6, B14FxbAutoTest::fp);
        step.accept(1, () -> shot.accept("r14fxb_ricochet_fp"));
        step.accept(2, () -> server(p -> {
            var d = SorcererManager.data(p);
            Casting.press(p, d, MoveRef.parse("blood_manipulation/piercing_blood"), null);
            d.setInfiniteCe(false);
            ((Mob) get("z")).discard();
            // the bounce cap set to 0, on the same walls
            ModConfigSpec.IntValue cfg = Config.PIERCING_BLOOD_BOUNCES;
            // The old cap is restored right after the call, so later casts use the configured
            // value.
            int old = cfg.get();
            cfg.set(0);
            // Traced synchronously from the player's current eye and look; two points mean start
            // and stop with no bounce.
            var path = BloodManipulationTechnique.beamPath(p.level(), p, p.getEyePosition(),
                p.getLookAngle(), 120, false);
            check("14.48 piercingBloodBounces = 0: no ricochet", path.size() == 2, path.size());
            cfg.set(old);
            // head-on flight is perpendicular to the wall: it stops, unreflected
            var head = BloodManipulationTechnique.beamPath(p.level(), p, p.getEyePosition(),
                new Vec3(1, 0, 0), 120, false);
            check("14.48 a head-on wall stops it", head.size() == 2, head.size());
        }));
    }

    // ── 14.10 ────────────────────────────────────────────────────────────────
    static void flamethrower(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(24, () -> server(p -> {
            ground(p);
            // a wall across the line of fire
            D10TechAutoTest.stand(p, "disaster_flames", 0, 0, 0, at(0, 1.2, 8));
            SorcererManager.data(p).setInfiniteCe(true);
            // A 7-wide, 4-high stone brick wall one block behind the look point; the husk stands
            // in front of it at (1.5, 5).
            var b = BlockPos.containing(at(0, 0, 9));
            D10TechAutoTest.run(p, "fill %d %d %d %d %d %d minecraft:stone_bricks".formatted(
                b.getX() - 3, b.getY(), b.getZ(), b.getX() + 3, b.getY() + 3, b.getZ()));
            var h = husk(p, 1.5, 5, 400);
            V.put("h", h);
            press(p, "disaster_flames/flamethrower", h);
            holdAim(p, 80);
            D10TechAutoTest.watch(p, 105, 5.5, 2);
        }));
        step.accept(10, () -> {
            // Either render path counts: more than 40 jet cubes, or the voxel set reporting that
            // it is pouring.
            check("14.10 the flamethrower pours voxel fire (client)",
                SetPieceFx.active(166) > 0
                    && (BlockFx.jetCubes > 40 || VoxSets.jetPouring()),
                BlockFx.jetCubes + " / " + VoxSets.jetVoxels);
            shot.accept("r14fxb_flame_side");
            // The camera moves in the same step right after the side shot, ready for the wall
            // shot.
            server(p -> D10TechAutoTest.watch(p, 160, 6, 3.2));
        });
        step.accept(8, () -> shot.accept("r14fxb_flame_wall"));
        // then first person
        step.accept(10, B14FxbAutoTest::fp);
        step.accept(1, () -> shot.accept("r14fxb_flame_fp"));
        step.accept(40, () -> server(p -> {
            // let go: the stream must stop
            var d = SorcererManager.data(p);
            // Releasing the held move ends the stream; the health check in the same step confirms
            // damage was done while it ran.
            Casting.release(p, d, MoveRef.parse("disaster_flames/flamethrower"), null);
            check("14.10 ...and it burns", B14FxbAutoTest.<Mob>get("h").getHealth() < 400,
                B14FxbAutoTest.<Mob>get("h").getHealth());
        }));
        // One step after the release, fewer than 10 jet cubes may remain and the voxel jet must
        // have stopped.
        step.accept(1, () -> check("14.10 let go: the stream stops and burns out",
            BlockFx.jetCubes < 10 && !VoxSets.jetPouring(), BlockFx.jetCubes));
        step.accept(1, () -> server(p -> {
            ((Mob) get("h")).discard();
            SorcererManager.data(p).setInfiniteCe(false);
        }));
    }

    // ── 14.9 ─────────────────────────────────────────────────────────────────
    static TechniqueProjectile rock(ServerPlayer p) {
        // Searches 700 blocks around the player but keeps only projectiles more than 12 blocks
        // above them, so the high falling rock is picked rather than anything near the ground; the
        // first match is returned, or null.
        var rocks = p.level().getEntitiesOfClass(TechniqueProjectile.class,
            p.getBoundingBox().inflate(700), e -> e.getY() > p.getY() + 12);
        return rocks.isEmpty() ? null : rocks.getFirst();
    }
    static void meteor(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(2, () -> server(p -> {
            ground(p);
            D10TechAutoTest.stand(p, "disaster_flames", 0, 0, -10, at(0, 1, 20));
            SorcererManager.data(p).setInfiniteCe(true);
            var h = husk(p, 0, 18, 400);
            V.put("h", h);
            press(p, "disaster_flames/meteor", h);
        }));
        step.accept(1, () -> server(p -> {
            var s = DisasterFlamesTechnique.lastMeteorStart;
            var h = (Mob) get("h");
            // Elevation of the start point as seen from the husk: atan2(dy, horizontal). For
            // example, dy = 240 and horizontal 87 gives about 70 degrees. A null start gives -1,
            // so ang > 65 fails first and s.y is never read.
            double ang = s == null ? -1 : Math.toDegrees(Math.atan2(s.y - h.getY(),
                Math.hypot(s.x - h.getX(), s.z - h.getZ())));
            check("14.9 the meteor dives in steeply from high up (65-75 degrees)",
                ang > 65 && ang < 75 && s.y - h.getY() > 200,
                "%.1f deg from y+%.0f".formatted(ang, s == null ? 0 : s.y - h.getY()));
            var r = rock(p);
            check("14.9 ...and its rock is the set piece (the projectile itself is hidden)",
                r != null && r.isInvisible(), r);
            // Without a rock the rest of this step is skipped; later steps repeat the same guard.
            if (r == null) return;
            // look at where the rock will be 16 ticks from now
            var eye = p.getEyePosition();
            // Aims at position plus velocity times 16, matching the 16-tick first-person step that
            // follows.
            var d = r.position().add(r.getDeltaMovement().scale(16)).subtract(eye);
            // Yaw atan2(-dx, dz) faces +z at 0, so d = (-1, 0, 0) gives 90 (toward -x); pitch is
            // negated because positive pitch looks down.
            p.connection.teleport(p.getX(), p.getY(), p.getZ(),
                (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                (float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
        }));
        step.accept(16, B14FxbAutoTest::fp);
        step.accept(1, () -> {
            // Requires meteor set piece 165 to be active and more than 20 rock voxels built on the
            // client.
            check("14.9 the boulder is built of blocks (client)",
                SetPieceFx.active(165) > 0 && BlockFx.rockVoxels > 20, BlockFx.rockVoxels);
            shot.accept("r14fxb_meteor_incoming");
        });
        // a side view of the falling rock, from spectator mode
        step.accept(3, () -> server(p -> {
            var r = rock(p);
            if (r == null) return;
            var v = r.getDeltaMovement();
            Vec3 at = r.position().add(v.scale(3)); // where the rock will be three ticks from now
            // The cross product with up gives a horizontal side direction. For v = (0, -3, 1) it
            // is (-1, 0, 0). A near-vertical v gives almost zero, so +x is used instead.
            Vec3 side = v.cross(new Vec3(0, 1, 0));
            side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
            // The camera is placed 16 blocks to the side and 2 below the rock's position three
            // ticks ahead.
            Vec3 cam = at.add(side.scale(16)).add(0, -2, 0);
            // Spectator mode lets the player hang at the camera point in mid-air.
            p.setGameMode(GameType.SPECTATOR);
            // Measured from eye height, since the teleport sets the feet position but the view
            // comes from the eye.
            var d = at.subtract(cam.add(0, p.getEyeHeight(), 0));
            p.connection.teleport(cam.x, cam.y, cam.z,
                (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                (float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
        }));
        step.accept(1, () -> shot.accept("r14fxb_meteor_streak"));
        step.accept(10, () -> server(p -> {
            var h = (Mob) get("h");
            // Returns to survival before standing at the husk's position for the close shot.
            p.setGameMode(GameType.SURVIVAL);
            D10TechAutoTest.stand(p, "disaster_flames", 0, 0, -10, h.position());
            D10TechAutoTest.watch(h, 150, 30, 9);
        }));
        step.accept(1, () -> shot.accept("r14fxb_meteor_close"));
        // Over 80 one-tick steps, the first step with no meteor set piece active takes the impact
        // shot once; the "mshot" key stops repeats.
        for (int i = 0; i < 80; i++) step.accept(1, () -> {
            if (!V.containsKey("mshot") && SetPieceFx.active(165) == 0) {
                V.put("mshot", true);
                shot.accept("r14fxb_meteor_impact");
            }
        });
        step.accept(5, () -> server(p -> {
            var h = (Mob) get("h");
            // Passes if the husk is dead or has lost any health.
            check("14.9 it lands on the target", !h.isAlive() || h.getHealth() < 400, h.getHealth());
            h.discard();
            SorcererManager.data(p).setInfiniteCe(false);
            D10TechAutoTest.run(p, "kill @e[type=!player,distance=..120]");
        }));
        step.accept(1, D10TechAutoTest::unwatch);
        step.accept(50, () -> server(p -> {
            ground(p);
            D10TechAutoTest.stand(p, "disaster_flames", 0, 0, 0, at(0, 1, 10));
            SorcererManager.data(p).setInfiniteCe(true);
            // Maximum Meteor is cast without a target, and only its forging is shot.
            press(p, "disaster_flames/maximum_meteor", null);
            D10TechAutoTest.watch(p, 150, 24, 11);
        }));
        step.accept(1, () -> shot.accept("r14fxb_meteor_forge"));
        step.accept(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            // A second direct press follows the forge shot, before infinite CE is switched off.
            Casting.press(p, d, MoveRef.parse("disaster_flames/maximum_meteor"), null);
            d.setInfiniteCe(false);
        }));
    }

    // ── 14.42 ────────────────────────────────────────────────────────────────
    static void fuga(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(12, () -> server(p -> {
            ground(p);
            // The player stands 18 blocks back and faces the husk 22 blocks ahead.
            D10TechAutoTest.stand(p, "shrine", 0, 0, -18, at(0, 1, 22));
            SorcererManager.data(p).setInfiniteCe(true);
            var h = husk(p, 0, 22, 400);
            V.put("h", h);
            press(p, "shrine/fire_arrow", h);
            holdAim(p, 75);
            D10TechAutoTest.watch(p, 130, 4.2, 1.8);
        }));
        // 26 ticks into the cast for the hand shot, then the bow shot one step later.
        step.accept(26, () -> shot.accept("r14fxb_fuga_hand"));
        step.accept(1, () -> shot.accept("r14fxb_fuga_bow"));
        // first person, then aim straight at the target
        step.accept(4, B14FxbAutoTest::fp);
        step.accept(1, () -> shot.accept("r14fxb_fuga_bow_fp"));
        step.accept(1, () -> server(p -> {
            var h = (Mob) get("h");
            // Aims one block above the husk's feet from the player's eye, using the same yaw and
            // pitch formulas as the meteor aim.
            Vec3 d = h.position().add(0, 1, 0).subtract(p.getEyePosition());
            p.connection.teleport(p.getX(), p.getY(), p.getZ(),
                (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                (float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
        }));
        // At first sight of set piece 167, the nearest projectile must be hidden. Its network id
        // is then used on the client thread to find the matching client entity and follow it; if
        // that entity is not on the client yet, no follow starts.
        whenSeen(step, 60, 167, Map.of(
            0, () -> server(p -> {
                var arrows = p.level().getEntitiesOfClass(TechniqueProjectile.class,
                    p.getBoundingBox().inflate(60), e -> true);
                check("14.42 the arrow flies as a set piece (the projectile itself hidden)",
                    !arrows.isEmpty() && arrows.getFirst().isInvisible(), arrows.size());
                if (arrows.isEmpty()) return;
                int id = arrows.getFirst().getId();
                Minecraft.getInstance().execute(() -> {
                    // follow the arrow's client entity
                    InventoryCurseAutoTest.camEye = 0.6;
                    Entity cl = Minecraft.getInstance().level.getEntity(id);
                    if (cl != null) InventoryCurseAutoTest.watch(cl, 70, 9);
                });
            }),
            2, () -> shot.accept("r14fxb_fuga_flight"),
            3, () -> server(p -> D10TechAutoTest.watch((LivingEntity) get("h"), 160, 26, 9)),
            9, () -> shot.accept("r14fxb_fuga_blast"),
            30, () -> shot.accept("r14fxb_fuga_blaze")));
        step.accept(5, () -> server(p -> {
            var h = (Mob) get("h");
            // Passes if the husk died or lost any health.
            check("14.42 Fuga still detonates on the target", !h.isAlive() || h.getHealth() < 400,
                h.getHealth());
            h.discard();
            SorcererManager.data(p).setInfiniteCe(false);
        }));
    }

    /**
     * All members are static; the class is not instantiated.
     */
    private B14FxbAutoTest() {}
}
