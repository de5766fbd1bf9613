/*
 * Runs a timed two-client multiplayer test script. plan queues each step through RelCfgMpTest.at
 * at an offset from a start tick, and most steps are gated on whether this client plays role A or
 * role B. The sections cover a crow viewpoint, a paralyzing gaze, blood particles and stains, a
 * trial with confiscation, and colony barriers. Role A issues the server commands that set
 * techniques and teleport both players. Each client runs its own checks and screenshots against
 * what it sees locally. Each client is its own Minecraft instance with its own copy of the static
 * fields, which carry snapshots and flags from an earlier step to a later check.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientInput;
import com.melberel.jjk.client.fx.BloodParticle;
import com.melberel.jjk.client.fx.GazeFx;
import com.melberel.jjk.client.fx.LookLock;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.colony.client.ColonyClient;
import com.melberel.jjk.colony.client.ColonyEntryScreen;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.network.LoadoutPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.technique.blackbird.client.CrowSight;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.technique.higuruma.CourtPayloads;
import com.melberel.jjk.technique.higuruma.client.CourtClient;
import com.melberel.jjk.technique.higuruma.client.TrialScreen;
import com.melberel.jjk.veil.client.VeilClient;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** B14MpTest; pure static holder, never instantiated. */
final class B14MpTest {
    private B14MpTest() {
    }

    // 14.2 Crow's Eye (mei-mei)
    static Vec3 crow0;
    /**
     * crow0 holds where B first saw A's crow, at t+62. body0 holds where A stood when it pressed
     * the technique, at t+40. Both are read by the t+100 checks.
     */
    static Vec3 body0;

    /**
     * True when crowOf finds any crow-kind shikigami within 48 blocks of p.
     */
    static boolean crowNear(Player p) {
        return crowOf(p) != null;
    }

    /**
     * Scans entities in p's box, inflated by 48 blocks and excluding p, for the crow kind. Returns
     * the last match the query yields, or null when there is none. Ownership isn't checked, so any
     * such crow in range counts.
     */
    static Shikigami crowOf(Player p) {
        Shikigami best = null;
        for (Entity e : Minecraft.getInstance().level.getEntities(p, p.getBoundingBox().inflate(48),
                o -> o instanceof Shikigami s && s.kind() == ShikigamiKind.MEI_CROW)) {
            best = (Shikigami) e;
        }
        return best;
    }

    // 14.61 gaze freeze
    static Vec3 pos0;
    /**
     * pos0 and yaw0 are B's position and yaw when the freeze is first checked. B then turns 40
     * degrees and walks, and the check ten ticks later expects it within 0.2 blocks and 1 degree
     * of them.
     */
    static float yaw0;
    /**
     * GazeFx.opened is read just before A presses, so the later check counts only eyes opened
     * since then.
     */
    static int opened0;
    // 14.38 / 14.39 bleeding + blood render
    static int drops0;
    // 14.6 Confiscation (higuruma)
    static int answered = -1;
    /**
     * Latest nonzero verdict code seen on this client. The checks below treat 1 as guilty and 2 as
     * not guilty.
     */
    static int verdict;
    static int lastTrial = -1;
    /**
     * Set on B the first time a TrialScreen shows while B is the defendant. It also limits the
     * delayed trial_scroll screenshot to one.
     */
    static boolean scroll;
    static boolean judgeScroll; // the judge gets the record, never the scroll
    static boolean judgeRecord; // ... and the trial, as an onlooker

    // 14.52 / 14.43 colony
    static Vec3 gate;
    /**
     * gate and gateId are the centre and id of the first colony barrier the probe loop finds. Once
     * gate is non-null the remaining probes do nothing, and the rim teleport and the Leave check
     * measure from it.
     */
    static int gateId;

    /**
     * Queues every step relative to t and returns the tick after the last one. Each section
     * advances t past the previous section's latest offset: 150, 130 and 90 ticks, then the
     * court's 760, then 80, then the probe run's 870. The colony section ends 680 ticks after
     * that.
     */
    static int plan(int t) {
        // Both clients set the held hotbar index to 8 at the first tick, before any ability is
        // bound.
        RelCfgMpTest.at(t, () -> Minecraft.getInstance().player.getInventory().setSelectedSlot(8));

        // 14.2 Crow's Eye
        if (RelCfgMpTest.isRoleA()) {
            // Only A sends these server commands. They set A's technique, unlock everything and
            // clear non-player entities. They put B ten blocks along +z facing yaw 180, which
            // looks back toward A at z 0.
            RelCfgMpTest.at(t, () -> {
                for (String c : List.of("jjk technique RelA black_bird_manipulation", "jjk unlock RelA all",
                        "kill @e[type=!player]", "tp RelA 120 -60 0 0 0", "tp RelB 120 -60 10 180 0"))
                    RelCfgMpTest.cmd(c);
            });
        }
        // Binds the crow ability thirty ticks after setup, ten ticks before it is pressed.
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 30, () -> slot("black_bird_manipulation/crows_eye"));
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 40, () -> {
                // The position is captured in the same step as the toggle press, as the baseline
                // for the body-stays check.
                body0 = Minecraft.getInstance().player.position();
                press();
            });
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 60, () -> {
                // Passes only when the viewpoint is active and the camera entity is itself a crow
                // shikigami. That state has to arrive within the 20 ticks since the press.
                boolean sees = CrowSight.active() && Minecraft.getInstance().getCameraEntity() instanceof Shikigami s
                        && s.kind() == ShikigamiKind.MEI_CROW;
                RelCfgMpTest.check("14.2 MP Crow's Eye: A sees through the crow (link from the server)", sees,
                        Minecraft.getInstance().getCameraEntity());
                // Turns the crow view and installs a test input that stays in place until t+100
                // zeroes it and t+125 sets it to null.
                CrowSight.look(0, -10);
                CrowSight.testInput = new int[] { 1, 0, 1 };
            });
        if (!RelCfgMpTest.isRoleA()) {
            // B turns toward A before the crow appears, so the t+62 scan and the later framing
            // start from A's side.
            RelCfgMpTest.at(t + 55, () -> RelCfgMpTest.face(RelCfgMpTest.other()));
            RelCfgMpTest.at(t + 62, () -> {
                Shikigami c = crowOf(RelCfgMpTest.other());
                // Stored as null when no crow is found. The t+100 check then reports -1 as the
                // flown distance.
                crow0 = c == null ? null : c.position();
                RelCfgMpTest.check("14.2 MP: B sees A's crow come out", c != null, c);
            });
            // Framed so the shot captures the crow, not empty air.
            RelCfgMpTest.at(t + 86, () -> lookAt(crowOf(RelCfgMpTest.other())));
            RelCfgMpTest.at(t + 90, () -> RelCfgMpTest.shot("sees_crow"));
            RelCfgMpTest.at(t + 100, () -> {
                Player pa = RelCfgMpTest.other();
                Shikigami c = crowOf(pa);
                // Example: a crow seen at (120,-60,0) and later at (120,-55,6) has flown about 7.8
                // and passes the 4-block bound. If either position is missing, flown is -1 and the
                // && stops before c.distanceTo is reached.
                double flown = c != null && crow0 != null ? c.position().distanceTo(crow0) : -1;
                RelCfgMpTest.check("14.2 MP: B sees A's crow fly off (A's body stays put)",
                        flown > 4 && pa != null && c.distanceTo(pa) > 4,
                        String.format("flown %.1f, from A %.1f", flown, c != null && pa != null ? c.distanceTo(pa) : -1f));
            });
        }
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 100, () -> {
                // The input is zeroed before the body check and screenshot, and press then toggles
                // the view off.
                CrowSight.testInput = new int[] { 0, 0, 0 };
                RelCfgMpTest.check("14.2 MP: A's body stayed where it was while A flew the crow",
                        Minecraft.getInstance().player.position().distanceTo(body0) < 0.3,
                        String.format("%.2f", Minecraft.getInstance().player.position().distanceTo(body0)));
                RelCfgMpTest.shot("crow_eye_fp");
                press();
            }); // toggle off
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 125, () -> {
                // null removes the test override 25 ticks after the toggle, before the camera is
                // checked to be A's own player again.
                CrowSight.testInput = null;
                RelCfgMpTest.check("14.2 MP: toggled off - A's own eyes again",
                        !CrowSight.active() && Minecraft.getInstance().getCameraEntity() == Minecraft.getInstance().player,
                        Minecraft.getInstance().getCameraEntity());
            });

        // 14.61 paralyzing gaze
        t += 150;
        if (RelCfgMpTest.isRoleA()) {
            RelCfgMpTest.at(t, () -> {
                for (String c : List.of("jjk technique RelA paralyzing_gaze", "jjk unlock RelA all", "kill @e[type=!player]",
                        "tp RelA 180 -60 0 0 0", "tp RelB 180 -60 6 180 0"))
                    RelCfgMpTest.cmd(c);
            });
        }
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 30, () -> slot("paralyzing_gaze/paralyzing_gaze"));
        // Both clients face each other two ticks before A presses the gaze.
        RelCfgMpTest.at(t + 38, () -> RelCfgMpTest.face(RelCfgMpTest.other()));
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 40, () -> {
                opened0 = GazeFx.opened;
                press();
            });
        // B: feels the freeze (HUD drift + camera pulled on target).
        if (!RelCfgMpTest.isRoleA()) {
            // Ten ticks after A's press, B checks the HUD grip and the camera lock. It then tries
            // to break free by recording its pose, turning 40 degrees and holding forward.
            RelCfgMpTest.at(t + 50, () -> {
                var mc = Minecraft.getInstance();
                RelCfgMpTest.check("14.61 MP: B, gazed at by A, feels the grip on screen and the camera held",
                        GazeFx.hudGrip > 0 && LookLock.active(), GazeFx.hudGrip + " lock " + LookLock.active());
                RelCfgMpTest.shot("gaze_held_fp"); // the HUD drift + the camera pulled on the caster
                pos0 = mc.player.position();
                yaw0 = mc.player.getYRot();
                // The yaw is set directly. If it is still within 1 degree of yaw0 at t+60, the
                // lock has reset it.
                mc.player.setYRot(yaw0 + 40);
                walk(true);
            });
            RelCfgMpTest.at(t + 60, () -> {
                var mc = Minecraft.getInstance();
                // Forward is released before the check, so the key isn't left held into later
                // steps.
                walk(false);
                RelCfgMpTest.check("14.61 MP: B can't walk off or turn while held",
                        mc.player.position().distanceTo(pos0) < 0.2 && Math.abs(mc.player.getYRot() - yaw0) < 1.0f,
                        String.format("moved %.2f, turned %.1f", mc.player.position().distanceTo(pos0), mc.player.getYRot() - yaw0));
            });
        }
        // A: sees the cursed eye open on the target.
        if (RelCfgMpTest.isRoleA()) {
            RelCfgMpTest.at(t + 55, () -> {
                // Needs both a new open since the snapshot and at least one drawn eye.
                RelCfgMpTest.check("14.61 MP: A sees the great eyes open behind B",
                        GazeFx.opened > opened0 && GazeFx.drawn > 0, (GazeFx.opened - opened0) + " opened, drawn " + GazeFx.drawn);
                RelCfgMpTest.shot("gaze_caster_fp"); // the great eyes opening behind B
            });
        }
        // A second tap ends the gaze. B checks 40 ticks later that the lock is gone.
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 70, B14MpTest::press); // drop the gaze
        if (!RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 110, () -> RelCfgMpTest
                    .check("14.61 MP: the gaze over, B is free again", !LookLock.active(), LookLock.active()));

        // 14.38 / 14.39 (divergent). B's resistance is cleared for the hits and given back after.
        t += 130;
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t, () -> {
            for (var c : List.of("jjk technique RelA divergent_fist", "kill @e[type=!player]",
                    "tp RelA 220 -60 0 0 0", "tp RelB 220 -60 3 180 0")) RelCfgMpTest.cmd(c);
        });
        RelCfgMpTest.at(t + 20, () -> {
            RelCfgMpTest.face(RelCfgMpTest.other());
            drops0 = BloodParticle.drops;
        });
        // Queued at t+15, ahead of the t+20 snapshot and the hits, so the damage isn't reduced.
        // Resistance comes back at t+80, after the t+70 checks.
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 15, () -> RelCfgMpTest.cmd("effect clear RelB minecraft:resistance"));
        // Three 40-point hits from A, 12 ticks apart, at t+25, t+37 and t+49.
        if (RelCfgMpTest.isRoleA()) for (int i = 0; i < 3; i++)
            RelCfgMpTest.at(t + 25 + i * 12, () -> RelCfgMpTest.cmd("damage RelB 40 minecraft:player_attack by RelA"));
        // The effect is given with infinite duration, amplifier 4 and hidden particles.
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 80, () -> RelCfgMpTest.cmd("effect give RelB resistance infinite 4 true"));
        RelCfgMpTest.at(t + 70, () -> {
            // Each client checks the particles and the synced stains on B.
            RelCfgMpTest.check("14.38 MP: blood sprays where B is hit (seen by "
                    + (RelCfgMpTest.isRoleA() ? "A" : "B itself") + ")", BloodParticle.drops > drops0, BloodParticle.drops - drops0);
            var me = Minecraft.getInstance().player;
            // A inspects B's player as seen in its own level, and B inspects itself. A missing B
            // leaves st null, and the check fails with "none".
            Player body = RelCfgMpTest.isRoleA() ? RelCfgMpTest.other() : me;
            Blood.Stains st = body == null ? null : body.getExistingDataOrNull(ModAttachments.BLOOD);
            RelCfgMpTest.check("14.39 MP: B's blood stains synced (seen by " + (RelCfgMpTest.isRoleA() ? "A" : "B") + ")", st != null && st.live() > 0, st == null ? "none" : st.live());
            RelCfgMpTest.shot(RelCfgMpTest.isRoleA() ? "sees_B_bloodied" : "bloodied_fp"); // B spraying blood; the stain layer
        });

        // 14.6 Judgeman.
        t += 90;
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t, () -> {
            for (var c : List.of("jjk technique RelA deadly_sentencing", "jjk unlock RelA all",
                    "kill @e[type=!player]", "tp RelA 260 -60 0 0 0", "tp RelB 260 -60 6 180 0")) RelCfgMpTest.cmd(c);
        });
        // Only the defendant (B) answers; the judge (A) watches the record.
        RelCfgMpTest.at(t + 30, () -> RelCfgMpTest.face(RelCfgMpTest.other()));
        // A sends input 1 as pressed only, with no release following, five ticks after both face
        // each other.
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 35, () -> ClientInput.send(1, 0, true));
        // court fixes the trial's base tick. The loop queues one poll per tick from court+40 to
        // court+759, 720 in all.
        int court = t;
        for (int i = 40; i < 760; i++) {
            // k copies the loop index because the lambda needs an effectively final value. It
            // drives the single A screenshot at k == 200 and the delayed scroll shot.
            int k = i;
            RelCfgMpTest.at(court + i, () -> {
                var mc = Minecraft.getInstance();
                var s = CourtClient.debugState();
                if (RelCfgMpTest.isRoleA()) {
                    if (mc.gui.screen() instanceof TrialScreen) judgeScroll = true;
                    // Role 2 marks A as following the record. Any nonzero verdict seen overwrites
                    // the stored one.
                    if (s != null && s.role() == 2) {
                        judgeRecord = true;
                        if (s.verdict() != 0) verdict = s.verdict();
                    }
                    // Mid-trial, not the verdict card.
                    if (k == 200) RelCfgMpTest.shot("court_judge");
                    return;
                }
                // B acts only while its state reports role 1. Every other poll returns early.
                if (s == null || s.role() != 1) return;
                if (!scroll && mc.gui.screen() instanceof TrialScreen) {
                    scroll = true;
                    // Shot a little later, once the scroll is up.
                    RelCfgMpTest.at(court + k + 12, () -> RelCfgMpTest.shot("trial_scroll"));
                }
                if (s.verdict() != 0) {
                    // The first nonzero verdict is stored and shot once. After that each poll
                    // returns without answering.
                    if (verdict == 0) {
                        verdict = s.verdict();
                        RelCfgMpTest.shot("trial_verdict");
                    }
                    return;
                }
                // Answer each new question once, with card 0, while there is time left.
                if (s.phase() == 0 && s.number() != answered && s.ticksLeft() > 20
                        && (s.removed() & 1) == 0) {
                    // answered is set before sending, so later polls on the same question number
                    // skip it. It starts at -1, so the first question is taken. Example: question
                    // 3 with 60 ticks left and bit 0 of removed() clear sends Action(trial, 3, 0)
                    // once.
                    answered = s.number();
                    ClientPacketDistributor.sendToServer(new CourtPayloads.Action(
                            s.trial(), s.number(), 0));
                }
            });
        }
        // t jumps to the end of the poll window.
        t = court + 760;
        if (!RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t, () -> {
                RelCfgMpTest.check("14.6 MP: the defendant (B) gets Judgeman's scroll", scroll,
                        Minecraft.getInstance().gui.screen());
                RelCfgMpTest.check("14.6 MP: the trial reaches a verdict", verdict != 0, verdict);
                // The log line treats 2 as not guilty. Any other value, 0 included, goes to the
                // confiscation check.
                if (verdict == 2)
                    JJK.LOGGER.info("[R13] info mpB answered all 5 right by chance (not guilty) - nothing confiscated");
                else
                    RelCfgMpTest.check("14.6 MP: guilty - B's own client knows its technique is confiscated (HUD tag)",
                            Confiscation.active(Minecraft.getInstance().player), Confiscation.of(Minecraft.getInstance().player));
                RelCfgMpTest.shot("confiscated_hud"); // the HUD tag - B's own client
            });
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t, () -> {
                // The judge: record, no scroll, and the same verdict.
                RelCfgMpTest.check("14.6 MP: the judge (A) never gets the scroll (the defendant's only)", !judgeScroll, "");
                var pb = RelCfgMpTest.other();
                RelCfgMpTest.check("14.6 MP: the judge follows the trial on the record "
                                + "(onlooker) and gets the verdict", judgeRecord && verdict != 0, verdict);
                // Runs only after a guilty verdict (1) on A's own client.
                if (verdict == 1)
                    RelCfgMpTest.check("14.6 MP: A's client sees B's sentence too (synced to everyone)",
                            pb != null && Confiscation.active(pb), pb == null ? "no B" : Confiscation.of(pb));
            });
        // A is killed ten ticks after its checks. After a guilty verdict, B checks at t+60 that
        // the confiscation has ended.
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 10, () -> {
            RelCfgMpTest.cmd("kill RelA");
        });
        if (!RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 60, () -> {
                if (verdict == 1) // the judge died
                    RelCfgMpTest.check("14.6 MP: the judge's death gives B's technique back",
                            !Confiscation.active(Minecraft.getInstance().player), Confiscation.of(Minecraft.getInstance().player));
            });

        // Colony setup: A joins both players to the games.
        t += 80;
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t, () -> {
                // Sets A's technique, enrols every player in the games and clears non-player
                // entities.
                for (var c : List.of("jjk technique RelA limitless", "jjk games join @a", "kill @e[type=!player]"))
                    RelCfgMpTest.cmd(c);
            });

        // 14.52 / 14.43 colony
        // Probe spots until a colony barrier shows up on the client.
        int[][] probes = {{0, 0}, {700, 700}, {-700, 700}, {700, -700}, {-700, -700},
                {1400, 0}, {-1400, 0}, {0, 1400}, {0, -1400}, {1400, 1400}, {-1400, 1400}, {1400, -1400}, {-1400, -1400},
                {2400, 0}, {-2400, 0}, {0, 2400}, {0, -2400}};
        // There are 17 probe spots, one every 50 ticks. A moves both players at +10+i*50, with B
        // four blocks further along z, and looks for a barrier 45 ticks later at +55+i*50.
        for (int i = 0; i < probes.length; i++) {
            int[] pr = probes[i];
            if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 10 + i * 50, () -> {
                // Once a barrier is found, the remaining probes return without moving anyone.
                if (gate != null) return;
                RelCfgMpTest.cmd("tp RelA " + pr[0] + " -60 " + pr[1]);
                RelCfgMpTest.cmd("tp RelB " + pr[0] + " -60 " + (pr[1] + 4));
            });
            if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 55 + i * 50, () -> {
                if (gate != null) return;
                var g = nearestGate();
                if (g != null) { gate = g.center; gateId = g.id; JJK.LOGGER.info("[R13] info mpA colony barrier {} at {}", g.id, g.center); }
            });
        }
        // Skips past the probe run: 10 + 17*50 + 10 = 870 ticks.
        t += 10 + probes.length * 50 + 10;
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t, () -> {
            RelCfgMpTest.check("14.52 MP: a colony barrier is synced to the client (a cylinder, r 64.0)",
                    gate != null, gate);
            // Without a barrier the teleport is skipped, and the later checks that depend on gate
            // fail.
            if (gate == null) return;
            // Both stand just outside the rim, facing in.
            double x = gate.x + 64.0 + 3.0;
            RelCfgMpTest.cmd(String.format(Locale.ROOT, "tp RelA %.1f -60 %.1f 90 0", x, gate.z - 2.0));
            RelCfgMpTest.cmd(String.format(Locale.ROOT, "tp RelB %.1f -60 %.1f 90 0", x, gate.z + 2.0));
        });
        RelCfgMpTest.at(t + 30, () -> {
            var g = nearestGate();
            RelCfgMpTest.check("14.52 MP: " + (RelCfgMpTest.isRoleA() ? "A" : "B")
                    + "'s client has the barrier nearby (drawn as a tube)", g != null
                    && g.center.distanceTo(Minecraft.getInstance().player.position()) < 80, g == null ? "none" : g.center);
            // Frame it: look in at the tube.
            Minecraft.getInstance().player.setYRot(90);
            Minecraft.getInstance().player.setXRot(-8);
            RelCfgMpTest.shot("colony_barrier");
        });
        // Walking in from outside fires the popup (never auto-transits).
        RelCfgMpTest.at(t + 40, () -> walk(true));
        RelCfgMpTest.at(t + 70, () -> walk(false));
        RelCfgMpTest.at(t + 85, () -> {
            boolean open = Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen;
            RelCfgMpTest.check("14.54 MP: walking into the barrier opens the popup on " + (RelCfgMpTest.isRoleA() ? "A" : "B") + " (still outside)",
                    open && !ColonyClient.inside(), Minecraft.getInstance().gui.screen());
            RelCfgMpTest.shot("colony_popup"); // the ColonyEntryScreen
        });
        // Role A says No: no transit, popup gone, and walking in again asks again.
        RelCfgMpTest.at(t + 100, () -> {
            // A answers false (No) and B answers true (Yes), so the two clients split from here.
            if (Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen s)
                s.answer(!RelCfgMpTest.isRoleA());
        });
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 110, () -> RelCfgMpTest.check("14.54 MP: No closes it, A stays outside",
                    !(Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen) && !ColonyClient.inside(),
                    Minecraft.getInstance().gui.screen()));
        // Both walk forward again. For A this should bring the popup back, and B is checked at
        // t+175 to be inside.
        RelCfgMpTest.at(t + 115, () -> {
            // Walk into the barrier again.
            Minecraft.getInstance().player.setYRot(90);
            walk(true);
        });
        RelCfgMpTest.at(t + 145, () -> walk(false));
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 160, () -> {
                RelCfgMpTest.check("14.54 MP: after No, walking in again asks again",
                        Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen && !ColonyClient.inside(),
                        Minecraft.getInstance().gui.screen());
                // A now answers Yes, walks in from t+170 to t+200, and is checked at t+230.
                if (Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen s) s.answer(true);
            });
        if (!RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 175, () -> RelCfgMpTest.check("14.54 MP: B said Yes and walked in again: in the colony", ColonyClient.inside(),
                    Minecraft.getInstance().level.dimension()));
        // Role A walks in again after its Yes.
        if (RelCfgMpTest.isRoleA())
            RelCfgMpTest.at(t + 170, () -> {
                Minecraft.getInstance().player.setYRot(90);
                walk(true);
            });
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 200, () -> walk(false));
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 230, () -> RelCfgMpTest
                .check("14.54 MP: A said Yes and walked in again: in the colony", ColonyClient.inside(),
                        Minecraft.getInstance().level.dimension()));
        // daylit, both players inside, 14.53 (no fog) sampled.
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 340, () -> RelCfgMpTest.cmd("tp RelB RelA"));
        RelCfgMpTest.at(t + 370, () -> {
            var mc = Minecraft.getInstance();
            RelCfgMpTest.check("14.43 MP: both players inside the colony, each sees the other",
                    ColonyClient.inside() && RelCfgMpTest.other() != null, RelCfgMpTest.other());
            RelCfgMpTest.check("14.56 MP: always day in the colony (fixed time)",
                    mc.level.dimensionType().hasFixedTime(), mc.level.dimension());
            // fogStrength is private on VeilClient, so it is called by reflection with 0.0f. If
            // the lookup or call throws a reflective error, fog stays -1, the error is logged, and
            // the no-fog check fails.
            float fog = -1;
            try {
                var m = VeilClient.class.getDeclaredMethod("fogStrength", float.class);
                m.setAccessible(true);
                fog = (float) m.invoke(null, 0.0f);
            } catch (ReflectiveOperationException e) {
                JJK.LOGGER.info("[R13] info mp fog {}", e.toString());
            }
            RelCfgMpTest.check("14.53 MP: no veil fog in the colony", fog == 0, fog);
            RelCfgMpTest.face(RelCfgMpTest.other());
            RelCfgMpTest.shot("colony_inside"); // both in, daylit world
        });
        // 14.43: A summons five grubs and kills them.
        for (int i = 0; i < 5; i++) {
            // Five rounds 30 ticks apart start at t+390. Each summons a 1-health grub with no AI
            // two blocks ahead of A, then makes three attack tries at base+10, base+15 and
            // base+20.
            int base = t + 390 + i * 30;
            if (RelCfgMpTest.isRoleA())
                RelCfgMpTest.at(base, () -> {
                    var me = Minecraft.getInstance().player;
                    me.setXRot(20); // pitch down - spawn at the crosshair, not at the feet
                    RelCfgMpTest.cmd("summon jjk:grub ^ ^ ^2 {Health:1f,NoAI:1b}");
                });
            if (RelCfgMpTest.isRoleA())
                for (int s = 0; s < 3; s++)
                    RelCfgMpTest.at(base + 10 + s * 5, () -> {
                        var mc = Minecraft.getInstance();
                        Entity target = null;
                        // Keeps the last living cursed spirit within 4 blocks of A's box. A try
                        // that finds none, because the grub is already dead, returns early.
                        for (Entity e : mc.level.getEntities(mc.player, mc.player.getBoundingBox().inflate(4),
                                o -> o instanceof CursedSpirit && o.isAlive()))
                            target = e;
                        if (target == null) return;
                        RelCfgMpTest.face(target);
                        // The attack goes through the client's game mode with A's own player as
                        // attacker, after facing the target.
                        mc.gameMode.attack(mc.player, target);
                    });
        }
        RelCfgMpTest.at(t + 560, () -> {
            // A expects at least five kills with Leave available. B, which attacked nothing,
            // expects 0 kills with Leave locked.
            if (RelCfgMpTest.isRoleA())
                RelCfgMpTest.check("14.43 MP: A's five kills reach A's counter (Leave unlocked)",
                        ColonyClient.kills >= 5 && ColonyClient.canLeave(),
                        ColonyClient.kills + "/" + ColonyClient.need);
            else
                RelCfgMpTest.check("14.43 MP: B's counter stays at 0 (Leave locked)",
                        ColonyClient.kills == 0 && !ColonyClient.canLeave(), ColonyClient.kills + "/" + ColonyClient.need);
            // Passes if the counter was drawn or the shown collection has entries.
            RelCfgMpTest.check("14.43 MP: the counter is on " + (RelCfgMpTest.isRoleA() ? "A" : "B") + "'s HUD",
                    ColonyClient.drawn || !ColonyClient.shown.isEmpty(), ColonyClient.shown);
            RelCfgMpTest.shot("colony_counter"); // the HUD counter
        });
        // A: the jMenu on the CULLING page.
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 570, () -> SorcererScreen.openOn("CULLING", null));
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 585, () -> RelCfgMpTest.shot("colony_jmenu")); // A: the jMenu
        if (RelCfgMpTest.isRoleA()) RelCfgMpTest.at(t + 595, () -> Minecraft.getInstance().gui.setScreen(null));
        // Role A leaves (kills reached): lands back at the barrier; B can't.
        RelCfgMpTest.at(t + 600, ColonyClient::leave);
        RelCfgMpTest.at(t + 660, () -> {
            if (RelCfgMpTest.isRoleA()) {
                var me = Minecraft.getInstance().player;
                // Horizontal distance from the barrier centre. It is -1 when no gate was found,
                // which fails d > 0. The bound of 76 is the 64 radius plus 12 blocks.
                double d = gate == null ? -1 : Math.hypot(me.getX() - gate.x, me.getZ() - gate.z);
                RelCfgMpTest.check("14.43 MP: Leave takes A out, back at the barrier it came in by",
                        !ColonyClient.inside() && d > 0 && d < 76.0,
                        Minecraft.getInstance().level.dimension() + String.format(" %.1f from the middle", d));
            } else {
                RelCfgMpTest.check("14.43 MP: B (no kills) can't leave", ColonyClient.inside(), Minecraft.getInstance().level.dimension());
            }
        });
        // Returns 20 ticks past the final check at t+660.
        return t + 680;
    }

    // drivers
    static void slot(String key) {
        // Sends this client's current preset with index 0 and the ability key, binding the key in
        // that preset.
        ClientPacketDistributor.sendToServer(new LoadoutPayload(RelCfgMpTest.data().preset(), 0, key));
    }

    /** Snap yaw and pitch to an entity's centre, to frame a screenshot on it. */
    static void lookAt(Entity e) {
        var me = Minecraft.getInstance().player;
        // Does nothing for null, as when B finds no crow at t+86.
        if (e == null) return;
        Vec3 to = e.getBoundingBox().getCenter().subtract(me.getEyePosition());
        // Minecraft yaw is atan2(-dx, dz). A target straight along +z gives 0, and one along -x
        // gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        // Pitch is negated so a target above the eyes gives an upward, negative pitch. Example: 3
        // up and 4 across gives about -36.9.
        float pitch = (float) -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance()));
        me.setYRot(yaw);
        // Head yaw is set as well, so the head matches the body yaw in the shot.
        me.setYHeadRot(yaw);
        me.setXRot(pitch);
    }

    /** Press and release input 0. */
    static void press() {
        // Down and up are sent in the same step as one tap. A held input would need the release
        // sent in a later step.
        ClientInput.send(0, 0, true);
        ClientInput.send(0, 0, false);
    }

    static void walk(boolean on) {
        // Holds or releases the forward movement key through the options, as if the player held
        // it.
        Minecraft.getInstance().options.keyUp.setDown(on);
    }

    /** The synced colony barrier nearest the player. */
    static VeilClient.ClientVeil nearestGate() {
        var me = Minecraft.getInstance().player;
        VeilClient.ClientVeil best = null;
        // Skips veils that aren't colonies and any with id -1. Ties keep the earlier veil because
        // the comparison is strict. Returns null when none is synced.
        for (var v : VeilClient.veils())
            if (ColonyVeils.isColony(v.id) && v.id != -1
                    && (best == null || v.center.distanceTo(me.position()) < best.center.distanceTo(me.position())))
                best = v;
        return best;
    }
}
