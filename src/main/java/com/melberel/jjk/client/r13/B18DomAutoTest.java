/*
 * Runs a scripted, step-by-step test of domain clashes and logs each result as PASS or FAIL with
 * running totals. plan only queues steps through the supplied step callback. Server-side work goes
 * through server, and entities made in one step reach later ones through the shared map V. First
 * the sign of DomainManager.clashCompare is asserted on fixed inputs and on live NPCs. Then a
 * clash between the level-120 player and a husk checks the bar, the result text and which domain
 * survives, and a clash of two husks checks that both break.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.client.ClashSplitHud;
import com.melberel.jjk.entity.npc.NpcKind;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Domain checks: the player's
 * {@linkplain DomainManager#powerLevel level} against NPC grades in a
 * domain clash, checked from the {@code clashCompare} sign and in game,
 * then a real clash (the tug-of-war bar, the result screen, the loser
 * engulfed) and a dead heat where both domains shatter.
 */
public final class B18DomAutoTest {

    /**
     * Counts of passed and failed checks, incremented by check and printed by the last queued
     * step; nothing in this class resets them.
     */
    static int pass;
    static int fail;

    /**
     * Records one assertion: bumps pass or fail and logs it with a detail value, such as the
     * actual compare result, that shows why it failed.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Delegates to B13DomAutoTest.server, so both test classes reach the server player the same
     * way.
     */
    static void server(Consumer<ServerPlayer> r) {
        B13DomAutoTest.server(r);
    }

    /**
     * Carries entities from one step's lambda to later ones: h is the clash husk, a and b are the
     * dead-heat husks.
     */
    static final Map<String, Object> V = new HashMap<>();

    @SuppressWarnings("unchecked")
    static <T> T get(String k) {
        return (T) V.get(k);
    }

    /**
     * Short wrapper so the table of expected signs stays readable; per the check texts, positive
     * means the first side wins, zero means both shatter and negative means the second side wins.
     */
    static int cc(boolean pa, int la, int na, boolean pb, int lb, int nb) {
        return DomainManager.clashCompare(pa, la, na, pb, lb, nb);
    }

    /** Turn the player to face the seam at the start of
     *  {@code owner}'s domain section. */
    static void faceSeam(ServerPlayer p, LivingEntity owner) {
        DomainManager.Domain d = DomainManager.domainOf(owner);
        // Without a domain there is no seam to face, so the view is left unchanged.
        if (d == null) {
            return;
        }
        // The aim point lies at the sector's start angle, on a ring at 0.95 of the radius and 0.35
        // of the radius above the center; for a radius of 20 that is 19 blocks out and 7 up.
        double a = d.sectorFrom();
        Vec3 at = d.center.add(Math.cos(a) * d.radius * 0.95, d.radius * 0.35,
                Math.sin(a) * d.radius * 0.95);
        Vec3 dv = at.subtract(p.getEyePosition());
        // Minecraft yaw is 0 toward +Z and grows toward -X, hence atan2(-x, z): a target along -X
        // with dv = (-5, 0, 0) gives atan2(5, 0) = 90 degrees. Pitch is negated because looking up
        // is a negative pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-dv.x, dv.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(dv.y, dv.horizontalDistance()));
        // Teleport in place to set the view angles.
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, pitch);
    }

    /**
     * Each step call pairs an integer with an action; the t0 arithmetic below treats that integer
     * as a wait in ticks, and actions run in the order queued.
     */
    public static void plan(BiConsumer<Integer, Runnable> step,
            Consumer<String> command,
            Consumer<String> shot) {
        // The player at level 120, then a staged arena at y 150.
        step.accept(40, () -> server(p -> R5AutoTest.run(p, "jjk level @s 120")));
        step.accept(100, () -> {});
        step.accept(20, () -> server(p -> {
            // The arena sits above the reset position if one is set, else above the player, at y
            // 150; R5AutoTest gets the same base so both helper classes stage at one spot.
            BlockPos at = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            B13DomAutoTest.base = new BlockPos(at.getX(), 150, at.getZ());
            R5AutoTest.base = B13DomAutoTest.base;
            // Survival mode, noon and no effects give each run the same starting state.
            p.setGameMode(GameType.SURVIVAL);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "effect clear @s");
        }));

        // ---- the table: the sign of the compare ----
        step.accept(5, () -> {
            // These checks fix the thresholds by example: against grade 1 the player needs more
            // than 100 (101 wins, 100 ties, 90 loses), against grade 2 more than 150 (140 loses,
            // 150 ties, 151 wins).
            check("18.22 a player past level 100 overpowers a Special Grade+ NPC's domain",
                    cc(true, 101, 0, false, 59, 1) > 0, cc(true, 101, 0, false, 59, 1));
            check("18.22 ...at exactly 100 both shatter, below it the NPC wins",
                    cc(true, 100, 0, false, 59, 1) == 0 && cc(true, 90, 0, false, 59, 1) < 0, "");
            check("18.22 Gojo / Sukuna still beat a level-140 player", cc(true, 140, 0, false, 59, 2) < 0, "");
            check("18.22 past 150 the player beats them too (150 = both shatter)",
                    cc(true, 151, 0, false, 59, 2) > 0 && cc(true, 150, 0, false, 59, 2) == 0, "");
            check("18.22 player vs player: the higher level wins, the same level both shatter",
                    cc(true, 72, 0, true, 71, 0) > 0 && cc(true, 71, 0, true, 71, 0) == 0
                            && cc(true, 30, 0, true, 200, 0) < 0, "");
            check("18.22 NPC vs NPC keeps the grade rule (Gojo vs Yuta: a dead heat; Yuta over a Special Grade NPC)",
                    cc(false, 59, 2, false, 59, 1) == 0 && cc(false, 59, 1, false, 45, 0) > 0, "");
            check("18.22 a player below 100 against an ordinary NPC: the grade rule",
                    cc(true, 45, 0, false, 45, 0) == 0 && cc(true, 30, 0, false, 45, 0) < 0, "");
            // The same compare in game: the level-120 player against Yuta and Gojo.
            server(p -> {
                // The live compare reads powerLevel from the player set to 120 earlier; both NPCs
                // are discarded in the same step, before the next stage is built.
                B13DomAutoTest.stage(p);
                LivingEntity gojo = B13DomAutoTest.npc(p.level(), NpcKind.GOJO, -6.5, -6.5);
                LivingEntity yuta = B13DomAutoTest.npc(p.level(), NpcKind.YUTA, 6.5, -6.5);
                check("18.22 in game: the level-120 player beats Yuta's domain, not Gojo's",
                        DomainManager.clashCompare(p, yuta) > 0 && DomainManager.clashCompare(p, gojo) < 0,
                        DomainManager.powerLevel(p) + ": yuta " + DomainManager.clashCompare(p, yuta)
                                + ", gojo " + DomainManager.clashCompare(p, gojo));
                gojo.discard();
                yuta.discard();
            });
        });

        // ---- the clash: the level-120 player against a husk ----------
        // The winner keeps its domain, the loser's section is engulfed.
        step.accept(10, () -> server(p -> {
            B13DomAutoTest.stage(p);
            LivingEntity h = B13DomAutoTest.husk(p.level(), 0.5, -6.5);
            // Stored so later steps can open its domain and test its state.
            V.put("h", h);
            // The player opens with CA here and the husk with CB in the next step, 15 later.
            B13DomAutoTest.open(p, B16DomAutoTest.CA);
        }));
        step.accept(15, () -> server(p -> B13DomAutoTest.open(get("h"), B16DomAutoTest.CB)));
        // Polls until both barriers are sealed, with 300 as the limit.
        B13DomAutoTest.until(step, "both sealed", p -> B13DomAutoTest.sealed(p)
                && B13DomAutoTest.sealed(get("h")), 300);
        step.accept(18, () -> server(p -> {
            V.put("t0", p.level().getGameTime());
            faceSeam(p, get("h"));
        }));
        step.accept(10, () -> {
            // Runs on the client side and reads the HUD state directly, outside server.
            check("18.21 the tug-of-war bar is up while the barriers push", "tug".equals(ClashSplitHud.shown),
                    ClashSplitHud.shown);
            shot.accept("r18dom_tug");
        });
        // Waits for the server's last result text to start with win, limit 120.
        B13DomAutoTest.until(step, "the result", p -> DomainManager.debugLastResult.startsWith("win"), 120);
        step.accept(6, () -> server(p -> {
            // Adding 18 counts the wait of the step that stored t0, so the time runs from when
            // both were seen sealed; 60 ticks is the bound.
            long took = p.level().getGameTime() - (long) V.get("t0") + 18L;
            check("18.21 the clash is decided ~2 s after sealing (was 6 s)", took <= 60L, took + " ticks");
            // The result text has to contain the player's name, which shows the player rather than
            // the husk won.
            check("18.22 the level-120 player wins over the husk",
                    DomainManager.debugLastResult.contains(p.getName().getString()),
                    DomainManager.debugLastResult);
        }));
        step.accept(1, () -> {
            // winnerShown is compared with the local client player's name, so the screen must
            // agree with the server's result.
            check("18.21 the result screen names the winner",
                    "win".equals(ClashSplitHud.shown)
                            && ClashSplitHud.winnerShown.equals(Minecraft.getInstance().player.getName().getString()),
                    ClashSplitHud.shown + " " + ClashSplitHud.winnerShown);
            shot.accept("r18dom_win");
        });
        step.accept(16, () -> shot.accept("r18dom_win2"));
        step.accept(2, () -> server(p -> {
            // The husk no longer owns a domain while the player still does.
            check("18.21 the loser's section is engulfed: only the winner's domain stands",
                    DomainManager.domainOf(get("h")) == null && DomainManager.domainOf(p) != null, "");
        }));
        B13DomAutoTest.restore(step);

        // ---- a dead heat: two husks of the same grade --------
        // Both domains are expected to shatter.
        step.accept(10, () -> server(p -> {
            B13DomAutoTest.stage(p);
            // Two husks 7 blocks apart on x, opened with CA and CB as in the first clash.
            LivingEntity a = B13DomAutoTest.husk(p.level(), -3.5, -2.5);
            LivingEntity b = B13DomAutoTest.husk(p.level(), 3.5, -2.5);
            V.put("a", a);
            V.put("b", b);
            B13DomAutoTest.open(a, B16DomAutoTest.CA);
        }));
        step.accept(15, () -> server(p -> B13DomAutoTest.open(get("b"), B16DomAutoTest.CB)));
        B13DomAutoTest.until(step, "both sealed", p -> B13DomAutoTest.sealed((LivingEntity) get("a"))
                && B13DomAutoTest.sealed((LivingEntity) get("b")), 300);
        // Faces the seam of b's domain for the shots.
        step.accept(16, () -> server(p -> faceSeam(p, get("b"))));
        // Third-person view for the dead-heat shots.
        step.accept(4, () -> {
            check("18.21 a dead heat: the bar is up", "tug".equals(ClashSplitHud.shown),
                    ClashSplitHud.shown);
            // Third person is set after the check and set back to first person once the break shot
            // is taken.
            Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        step.accept(4, () -> shot.accept("r18dom_heat_tug"));
        // Wait until both domains are gone.
        B13DomAutoTest.until(step, "both gone", p -> DomainManager.domainOf(get("a")) == null
                && DomainManager.domainOf(get("b")) == null, 120);
        step.accept(4, () -> {
            // Both the HUD and the server's last result must read break.
            check("18.22 the same grade: both domains shatter (said on screen)",
                    "break".equals(ClashSplitHud.shown) && "break".equals(DomainManager.debugLastResult),
                    ClashSplitHud.shown + " " + DomainManager.debugLastResult);
            shot.accept("r18dom_heat_break");
        });
        step.accept(2, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
        B13DomAutoTest.restore(step);

        step.accept(5, () -> JJK.LOGGER.info("[R13] b18_domain DONE pass={} fail={}", pass, fail));
    }

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private B18DomAutoTest() {}
}
