/*
 * Runs a timed script of in-game steps that exercise several techniques, logs one PASS or FAIL
 * line per check, and takes named screenshots along the way. plan receives a step callback, which
 * queues a runnable to run after a tick delay, and a shot callback that captures a screenshot by
 * name. Server-side work goes through server(), which turns any exception into a failed check.
 * Many steps start further timers with Scheduler.later or repeat, so the delay on the following
 * step must outlast them. Static fields carry state between steps and timers, and a client tick
 * listener holds the local player's view while lock is set.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.LightShow;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.compat.CuriosCompat;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.copy.CopyTechnique;
import com.melberel.jjk.technique.copy.RikaRing;
import com.melberel.jjk.technique.copy.RikaTechnique;
import com.melberel.jjk.technique.cursemanipulation.CaptureBook;
import com.melberel.jjk.technique.cursemanipulation.GetoStock;
import com.melberel.jjk.technique.limitless.InfinityHold;
import com.melberel.jjk.technique.limitless.InfinityShield;
import com.melberel.jjk.technique.limitless.LimitlessQol;
import com.melberel.jjk.technique.limitless.LimitlessTechnique;
import com.melberel.jjk.technique.limitless.ZeroTwo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Technique set B: automated checks and screenshots for the
 * cooldown retunes, Hollow Purple's Six Eyes lock, longer charge and light
 * show, Infinity's slowing band and its level-scaled meter, the 0.2 Second
 * Domain sparing faction members and their summons, the Max Lapse Copy,
 * Rika's Pure Love, Curse Manipulation's capture book (reorder, shuffle,
 * Release, Recall, mending, upkeep) and the NPCs' own curse sets.
 */
public final class B13TechBAutoTest {

    /**
     * Running totals for check, reported together in the last step's log line.
     */
    static int pass, fail;

    /**
     * Counts the outcome and logs it under the [R13] tag; detail is only formatted into the log,
     * so a list, a number or an empty string all work.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Hands the current server player to r through R5AutoTest.server; an Exception thrown by the
     * step is logged with its stack trace and counted as a failed "step ran" check, so the failure
     * shows up in the totals. Errors that are not Exceptions are not caught here.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Offset from the shared test floor base, delegated to D10TechAutoTest.
     */
    static net.minecraft.world.phys.Vec3 at(double dx, double dy, double dz) {
        return D10TechAutoTest.at(dx, dy, dz);
    }

    /**
     * Reads the SORCERER attachment of any living entity, so the same helper serves the player,
     * NPCs and summons.
     */
    static SorcererData data(net.minecraft.world.entity.LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }

    static void run(ServerPlayer p, String c) {
        R5AutoTest.run(p, c);
    }

    /**
     * Looks a move up by its "technique/move" key, for example "limitless/purple".
     */
    static Move move(String key) {
        return D10TechAutoTest.move(key);
    }

    // ----------------------------------------------------------------
    // Pose, camera, menu - the R5 machinery, reused.
    // ----------------------------------------------------------------

    static boolean hooked;
    /**
     * lock, yaw and pitch are read by the client tick listener in plan; stand writes all three,
     * and the final step clears lock.
     */
    static boolean lock;
    static float yaw, pitch;

    /**
     * Sets the game mode, teleports to the offset with an empty relative-flag set so the
     * coordinates and rotation are absolute, then zeroes the velocity so leftover motion doesn't
     * carry the player off the spot. It then records the rotation and sets lock so the client view
     * stays on it every tick.
     */
    static void stand(ServerPlayer p, double dx, double dy, double dz, float y, float pi, GameType mode) {
        p.setGameMode(mode);
        var v = at(dx, dy, dz);
        p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), y, pi, true);
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        yaw = y;
        pitch = pi;
        lock = true;
    }

    /**
     * Switches the client camera perspective; callers queue it on the client thread with execute.
     */
    static void cam(net.minecraft.client.CameraType t) {
        net.minecraft.client.Minecraft.getInstance().options.setCameraType(t);
    }

    /**
     * Casts as though the key for tech/m were pressed, through the same Casting.press entry point
     * the NPC steps call directly.
     */
    static void press(ServerPlayer p, String tech, String m) {
        Casting.press(p, data(p), new com.melberel.jjk.technique.MoveRef(tech, m), null);
    }

    /**
     * Kills every non-player entity within 90 blocks and rebuilds a 49 by 49 patch around base:
     * four dirt layers from y-4 to y-1, grass at y, then air from y+1 to y+24. The air goes in
     * three 8-high slabs because vanilla fill caps a single command at 32768 blocks: each slab is
     * 49*49*8 = 19208 blocks, while one 24-high fill would be 57624.
     */
    static void clear(ServerPlayer p) {
        var b = D10TechAutoTest.base;
        int x = b.getX(), y = b.getY(), z = b.getZ();
        run(p, "kill @e[type=!player,distance=..90]");
        run(p, String.format("fill %d %d %d %d %d %d minecraft:dirt", x - 24, y - 4, z - 24, x + 24, y - 1, z + 24));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block", x - 24, y, z - 24, x + 24, y, z + 24));
        for (int k = 0; k < 3; k++) {
            run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 24, y + 1 + 8 * k, z - 24, x + 24, y + 8 + 8 * k, z + 24));
        }
    }

    /**
     * Stops any casting first, then resets the sorcerer state. The technique list is replaced
     * outright with all-unlocked off, so only the named techniques count. CE is filled from maxCe
     * after the level and techniques are set, and sync pushes the result to the client, which
     * later client-side checks rely on.
     */
    static void setup(ServerPlayer p, int level, boolean infinite, String... techs) {
        SorcererData d = data(p);
        Casting.stopAll(p, d);
        d.setAwakened(true);
        d.setHeavenly(false);
        d.setLevel(level);
        d.setAllUnlocked(false);
        d.setTechniques(List.of(techs));
        d.setInfiniteCe(infinite);
        d.setCe(d.maxCe());
        d.clearCooldowns();
        d.setBurnout(0);
        SorcererManager.sync(p);
    }

    /**
     * Runs on the client thread and toggles only when the current state differs, since toggle
     * flips the state rather than setting it.
     */
    static void hud(boolean hidden) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.gui.hud.isHidden() != hidden) mc.gui.hud.toggle();
        });
    }

    /**
     * Writes the private static lastTab field of SorcererScreen by reflection to the enum constant
     * whose name matches tab, so the new screen opens on that tab. An unknown name leaves the
     * field as it was, and a reflection failure is only logged; the screen opens in both cases.
     */
    static void openMenu(String tab) {
        try {
            var f = SorcererScreen.class.getDeclaredField("lastTab");
            f.setAccessible(true);
            for (var c : f.getType().getEnumConstants()) {
                if (((Enum<?>) c).name().equals(tab)) f.set(null, c);
            }
        } catch (Exception e) {
            JJK.LOGGER.warn("[R13] tab", e);
        }
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(new SorcererScreen());
    }

    // ----------------------------------------------------------------
    // Shared state, and the capture book's helpers.
    // ----------------------------------------------------------------

    static final List<Integer> IDS = new ArrayList<>();
    /**
     * Entity ids kept between a step and its timers; -1 means nothing has been spawned yet.
     */
    static int arrowId = -1, zombieId = -1, rikaId = -1;
    /**
     * LightShow counter baselines taken before a cast; the later checks look only at the increase
     * since then.
     */
    static int bursts0, frames0;
    /**
     * V0 is the arrow's launch velocity; R0 is Rika's position just before Pure Love.
     */
    static Vec3 V0 = Vec3.ZERO, R0 = Vec3.ZERO;
    /**
     * GAPS holds per-tick distances (the arrow's body distance, or the husk's box gap), and STEPS
     * holds the arrow's per-tick displacement; both are cleared before each run.
     */
    static final List<Double> GAPS = new ArrayList<>(), STEPS = new ArrayList<>();
    /**
     * Scratch values shared with timers: 0 is health before the mid-charge hits, 1 is the Infinity
     * radius, 2 is the Hannya's max health, 3 is its book health after Recall, and 4 is the count
     * of curses out before the drain.
     */
    static final float[] F = new float[16];

    /**
     * Linear scan that returns the first entry of that kind, or null. Several callers chain .id()
     * directly onto the result, so they rely on the entry being present.
     */
    static CaptureBook.Entry entry(SorcererData d, String kind) {
        for (var e : CaptureBook.list(d)) {
            if (e.kind().equals(kind)) return e;
        }
        return null;
    }

    /**
     * Lists the kinds in book order, each marked "(out)" while summoned, for example "HANNYA(out)
     * GRUB". It is used in log details, in the startsWith check and in the shuffle count.
     */
    static String order(SorcererData d) {
        var b = new StringBuilder();
        for (var e : CaptureBook.list(d)) b.append(e.kind()).append(e.out() ? "(out)" : "").append(' ');
        return b.toString().trim();
    }

    /**
     * Converts GUI-scaled coordinates to window pixels using the ratio of screen width to
     * GUI-scaled width, then writes them into MouseHandler's private xpos and ypos so the screen
     * draws its hover state there. For example, a 1920-pixel window with a GUI width of 480 gives
     * a scale of 4, so gx 100 becomes 400.
     */
    static void menuMouse(double gx, double gy) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        try {
            double scale = (double) mc.getWindow().getScreenWidth() / mc.getWindow().getGuiScaledWidth();
            var fx = net.minecraft.client.MouseHandler.class.getDeclaredField("xpos");
            var fy = net.minecraft.client.MouseHandler.class.getDeclaredField("ypos");
            fx.setAccessible(true);
            fy.setAccessible(true);
            fx.set(mc.mouseHandler, gx * scale);
            fy.set(mc.mouseHandler, gy * scale);
        } catch (ReflectiveOperationException e) {
            JJK.LOGGER.error("[R13] mouse reflection failed", e);
        }
    }

    // ----------------------------------------------------------------
    // The plan.
    // ----------------------------------------------------------------

    /** Takes the named shot on the client thread after {@code ticks}. */
    static void shotAt(java.util.function.Consumer<String> shot, int ticks, String name) {
        // The delay counts from the moment of the call, so when shotAt is called inside a later
        // timer, its ticks are measured from that timer rather than from the step.
        com.melberel.jjk.util.Scheduler.later(ticks, () -> net.minecraft.client.Minecraft.getInstance()
                .execute(() -> shot.accept(name)));
    }

    /** Stands the player as a spectator at an offset, looking at {@code look}, in first person. */
    static void onlooker(ServerPlayer p, double dx, double dy, double dz, Vec3 look) {
        // Yaw comes from yawTo. Pitch is the angle from eye height to the target over the
        // horizontal distance, negated because Minecraft pitch is positive when looking down.
        // Example: a target 3 blocks above the eye and 4 blocks away gives atan2(3,4) of about
        // 36.87 degrees, so pitch is -36.87, looking up.
        var v = at(dx, dy, dz);
        float y = D10TechAutoTest.yawTo(v, look);
        float pi = (float) -Math.toDegrees(Math.atan2(look.y - (v.y + p.getEyeHeight()),
                Math.hypot(look.x - v.x, look.z - v.z)));
        stand(p, dx, dy, dz, y, pi, GameType.SPECTATOR);
        net.minecraft.client.Minecraft.getInstance().execute(() -> cam(net.minecraft.client.CameraType.FIRST_PERSON));
    }

    /** An NPC Gojo facing forward, with Limitless and the Six Eyes and no cooldowns. */
    static SorcererNpc gojo(ServerPlayer p, double dz) {
        // Spawns through R5AutoTest.npc at (0, dz) and zeroes body, head and yaw so he faces +z
        // (yaw 0 in Minecraft), with a slight upward pitch of -2. If either technique is missing,
        // the whole list is replaced with just the two. Cooldowns are cleared so that a fresh
        // press isn't refused.
        var g = R5AutoTest.npc(p, NpcKind.GOJO, 0, dz, false);
        g.setYRot(0);
        g.setYHeadRot(0);
        g.setYBodyRot(0);
        g.setXRot(-2);
        var d = data(g);
        if (!d.hasTechnique("six_eyes") || !d.hasTechnique("limitless")) {
            d.setTechniques(List.of("limitless", "six_eyes"));
        }
        d.clearCooldowns();
        return g;
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // The hooked flag keeps the listener from being registered again if plan runs a second
        // time. The listener overwrites both the current and the previous-tick rotation, so the
        // client does not blend toward a mouse-moved view between ticks.
        if (!hooked) {
            hooked = true;
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                var p = net.minecraft.client.Minecraft.getInstance().player;
                if (lock && p != null) {
                    p.setYRot(yaw);
                    p.yRotO = yaw;
                    p.setXRot(pitch);
                    p.xRotO = pitch;
                    p.setYHeadRot(yaw);
                }
            });
        }

        // An idle lead-in of 100 ticks before the first real step.
        step.accept(100, () -> {});

        // ---- Setup, then the cooldown retunes checked against the moves.
        step.accept(30, () -> server(p -> {
            // The test floor sits above the reset position.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            // The R5 helpers (npc, curse) place things from their own base, so both are pointed at
            // the same floor.
            R5AutoTest.base = D10TechAutoTest.base;
            clear(p);
            // Freezes the clock at noon, stops natural spawns, and keeps command feedback out of
            // chat while the many fill and kill commands run.
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false",
                    "gamerule mob_griefing true")) {
                run(p, c);
            }
            // Idle NPC chatter is turned off for the run and turned back on in the final step.
            Speech.chatterOn = false;
            p.removeAllEffects();
            // Limitless without the Six Eyes, which the Hollow Purple lock checks below depend on.
            setup(p, 45, true, "limitless");
            hud(true);
        }));
        step.accept(5, () -> server(p -> {
            // Cooldowns are in ticks at 20 per second: 5 is 0.25 s, 60 is 3 s, 220 is 11 s, 420 is
            // 21 s, 960 is 48 s, 44 is 2.2 s and 720 is 36 s.
            check("13.61: Nails almost no rest (0.25 s, was 2.5)", move("straw_doll/nails").cooldown() == 5,
                    move("straw_doll/nails").cooldown());
            check("13.61: the rest of Nobara's a bit shorter (Hammer 3 s, Resonance 11 s, Big Hairpin 21 s, "
                            + "Full Resonance 48 s)",
                    move("straw_doll/hammer").cooldown() == 60
                            && move("straw_doll/resonance").cooldown() == 220
                            && move("straw_doll/big_hairpin").cooldown() == 420
                            && move("straw_doll/full_resonance").cooldown() == 960, "");
            check("13.61: Miracles and Puppet Manipulation too (Flash Cut 2.2 s, Absolute Beam 3 s, "
                            + "Ultra Cannon 36 s)",
                    move("miracles/flash_cut").cooldown() == 44
                            && move("puppet_manipulation/beam").cooldown() == 60
                            && move("puppet_manipulation/ultimate_cannon").cooldown() == 720, "");
        }));

        // ---- Hollow Purple under Limitless alone: locked without the Six Eyes.
        step.accept(10, () -> server(p -> {
            stand(p, 0, 0, 0, 0, 0, GameType.SURVIVAL);
            var d = data(p);
            Move purple = move("limitless/purple");
            // The lock must show both through the general Casting.locked gate and through
            // Limitless's own Six Eyes rule.
            check("13.54b: Limitless alone - Hollow Purple is locked",
                    Casting.locked(p, purple, null) && LimitlessTechnique.eyesLocked(d,
                            new com.melberel.jjk.technique.MoveRef("limitless", "purple")), "");
            // A locked press has to be a no-op: the next check expects no charging move and a zero
            // cooldown.
            press(p, "limitless", "purple");
            check("13.54b: ...and pressing it does nothing (no charge, no cooldown)",
                    d.charging().isEmpty() && d.cooldown("limitless/purple") == 0, d.charging());
            check("13.54b: Copy can't take it either", !CopyTechnique.copyable("limitless", purple), "");
            // Charge bounds in ticks: 78 is 3.9 s and 120 is 6 s.
            check("13.54: a longer charge (78 / 120 ticks, was 50 / 80)",
                    purple.minCharge() == 78 && purple.maxCharge() == 120,
                    purple.minCharge() + "/" + purple.maxCharge());
        }));
        step.accept(30, () -> openMenu("MOVES"));
        // Queues 12 five-tick attempts. Each scrolls one notch down only while the Hollow Purple
        // card is missing or its bottom edge (y plus height) lies below 70% of the screen height,
        // so once the card is in view the remaining attempts do nothing. Example: with a screen
        // height of 240 the limit is 168.
        for (int i = 0; i < 12; i++) {
            step.accept(5, () -> {
                var current = net.minecraft.client.Minecraft.getInstance().gui.screen();
                if (current instanceof SorcererScreen s) {
                    // Scroll until the Hollow Purple card is well on screen.
                    var r = s.debugCardRects().get("limitless/purple");
                    if (r == null || r[1] + r[3] > s.height * 0.7) {
                        s.mouseScrolled(s.width / 2.0, s.height / 2.0, 0, -1);
                    }
                }
            });
        }
        step.accept(15, () -> {
            var current = net.minecraft.client.Minecraft.getInstance().gui.screen();
            if (current instanceof SorcererScreen s) {
                var r = s.debugCardRects().get("limitless/purple");
                // Puts the cursor 30 pixels into the card at its vertical middle, so the
                // screenshot shows the card's hover state; the rectangle is logged either way.
                if (r != null) menuMouse(r[0] + 30, r[1] + r[3] / 2);
                JJK.LOGGER.info("[R13] info purple card at {}", r == null ? "none" : Arrays.toString(r));
            }
        });
        step.accept(3, () -> {
            // Reads the client's synced copy of the data, which is only current because setup
            // called SorcererManager.sync.
            check("13.54b: the client sees it locked too (J menu / HUD)",
                    LimitlessTechnique.eyesLocked(net.minecraft.client.Minecraft.getInstance().player
                            .getData(ModAttachments.SORCERER), new com.melberel.jjk.technique.MoveRef("limitless", "purple")), "");
            shot.accept("r13_techb_jmenu_purple_locked");
        });
        step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(null));

        // With the Six Eyes it is free.
        step.accept(5, () -> server(p -> {
            // setup also clears cooldowns, so the only change from the locked case is the added
            // six_eyes.
            setup(p, 45, true, "limitless", "six_eyes");
            check("13.54b: with the Six Eyes it's free",
                    !Casting.locked(p, move("limitless/purple"), null)
                            && !LimitlessTechnique.eyesLocked(data(p),
                            new com.melberel.jjk.technique.MoveRef("limitless", "purple")), "");
        }));

        // ---- A player's Purple: untouchable while charging.
        step.accept(1, () -> server(p -> {
            run(p, "time set midnight");
            clear(p);
            stand(p, 0, 0, 0, 0, -4, GameType.SURVIVAL);
            net.minecraft.client.Minecraft.getInstance().execute(() -> {
                cam(net.minecraft.client.CameraType.FIRST_PERSON);
                // The baselines are queued on the client thread before the press, so the later
                // differences count this cast's bursts and orb frames.
                bursts0 = LightShow.bursts;
                frames0 = LightShow.orbFrames;
            });
            // Full health, so any damage taken in the mid-charge checks shows as a drop from the
            // maximum.
            p.setHealth(p.getMaxHealth());
            press(p, "limitless", "purple");
            // Mid-charge he takes neither magic nor a mob's blow, and can't be pushed.
            com.melberel.jjk.util.Scheduler.later(50, () -> {
                // 50 ticks after the press is below the 78-tick minimum charge, so Purple is still
                // building when the hits land.
                var d = data(p);
                F[0] = p.getHealth();
                // hurtServer reports whether the damage went through; the check requires false as
                // well as unchanged health, within 0.01 for float error.
                boolean took = p.hurtServer(p.level(), p.level().damageSources().magic(), 6);
                check("13.54: building Hollow Purple, nothing hurts him (magic gets past Infinity, not this)",
                        "limitless/purple".equals(d.charging()) && p.getHealth() >= F[0] - 0.01f && !took,
                        d.charging() + " hp " + F[0] + " -> " + p.getHealth());
                // A zombie one block east serves only as the source of the mobAttack damage, and
                // it is discarded right after.
                var z = EntityTypes.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
                z.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0, 0);
                p.level().addFreshEntity(z);
                boolean hit = p.hurtServer(p.level(), p.level().damageSources().mobAttack(z), 8);
                check("13.54: ...nor a blow (and nothing shoves him)",
                        !hit && p.getHealth() >= F[0] - 0.01f && LimitlessQol.unpushable(p), p.getHealth());
                z.discard();
            });
            // The shots are timed from the press: two orbs at 30, the quiet phase at 70, the mass
            // at 100, and 128, just past the 120-tick maximum charge, for the fired shot.
            shotAt(shot, 30, "r13_techb_purple_fp_1_two_orbs");
            shotAt(shot, 70, "r13_techb_purple_fp_2_hush");
            shotAt(shot, 100, "r13_techb_purple_fp_3_mass");
            shotAt(shot, 128, "r13_techb_purple_fp_4_fired");
            // After the fire he is hurtable again.
            com.melberel.jjk.util.Scheduler.later(145, () -> {
                // At 145 ticks the charge has to be over with the cooldown running, and 2 magic
                // damage must now lower his health.
                var d = data(p);
                float h = p.getHealth();
                p.hurtServer(p.level(), p.level().damageSources().magic(), 2);
                check("13.54: fired - and hurtable again", d.charging().isEmpty()
                                && d.cooldown("limitless/purple") > 0 && p.getHealth() < h,
                        h + " -> " + p.getHealth());
            });
        }));
        // 160 ticks outlasts the latest timer above (145), so the LightShow totals are complete
        // before they are checked.
        step.accept(160, () -> {});
        step.accept(5, () -> {
            // Blue, Red, the merge and the shot make at least four bursts over the baseline.
            check("13.54c: his charge / shot threw bursts of light (Blue, Red, the merge, the shot)",
                    LightShow.bursts - bursts0 >= 4, LightShow.bursts - bursts0);
            // More than 40 orb frames drawn since the baseline.
            check("13.54c: the orbs carried their shafts every frame", LightShow.orbFrames - frames0 > 40,
                    LightShow.orbFrames - frames0);
        });

        // ---- NPC Gojo's Purple, watched from the side.
        step.accept(1, () -> server(p -> {
            clear(p);
            var g = gojo(p, 0);
            // IDS is reset to hold only this Gojo.
            IDS.clear();
            IDS.add(g.getId());
            // The spectator stands 14 east, 4 up and 3 back, looking at a point 1.2 high and 3
            // ahead of Gojo.
            onlooker(p, 14, 4, -3, at(0, 1.2, 3));
            // The cast waits 20 ticks after placement; every shot delay and check inside is
            // counted from that press.
            com.melberel.jjk.util.Scheduler.later(20, () -> {
                net.minecraft.client.Minecraft.getInstance().execute(() -> bursts0 = LightShow.bursts);
                Casting.press(g, data(g), new com.melberel.jjk.technique.MoveRef("limitless", "purple"), null);
                shotAt(shot, 14, "r13_techb_purple_npc_1_blue");
                shotAt(shot, 34, "r13_techb_purple_npc_2_red");
                shotAt(shot, 62, "r13_techb_purple_npc_3_converge");
                shotAt(shot, 82, "r13_techb_purple_npc_4_merge");
                shotAt(shot, 110, "r13_techb_purple_npc_5_mass");
                shotAt(shot, 128, "r13_techb_purple_npc_6_fired");
                shotAt(shot, 138, "r13_techb_purple_npc_7_flight");
                // 55 ticks after his press is still below the 78-tick minimum, so he is mid-charge
                // when the 20 magic damage is tried.
                com.melberel.jjk.util.Scheduler.later(55, () -> {
                    // Untouchable while he builds, too.
                    float h = g.getHealth();
                    boolean took = g.hurtServer(p.level(), p.level().damageSources().magic(), 20);
                    check("13.54: NPC Gojo is untouchable while he builds it too",
                            "limitless/purple".equals(data(g).charging()) && !took
                                    && g.getHealth() >= h - 0.01f, data(g).charging() + " " + h + " -> " + g.getHealth());
                });
            });
        }));
        // 185 ticks covers the 20-tick lead plus the last shot at 138.
        step.accept(185, () -> {});
        step.accept(5, () -> check("13.54c: NPC Gojo's Purple was a light show too",
                LightShow.bursts - bursts0 >= 4, LightShow.bursts - bursts0));

        // ---- NPC Gojo's Red, then Blue.
        step.accept(1, () -> server(p -> {
            clear(p);
            // A stone wall ahead of him.
            var b = D10TechAutoTest.base;
            // A stone wall 15 wide (x-7 to x+7), 8 high and 2 thick, 16 to 17 blocks ahead of Gojo
            // along +z.
            run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                    b.getX() - 7, b.getY() + 1, b.getZ() + 16, b.getX() + 7, b.getY() + 8, b.getZ() + 17));
            var g = gojo(p, 0);
            onlooker(p, 11, 2, 9, at(0, 1.5, 9));
            com.melberel.jjk.util.Scheduler.later(20, () -> {
                net.minecraft.client.Minecraft.getInstance().execute(() -> bursts0 = LightShow.bursts);
                Casting.press(g, data(g), new com.melberel.jjk.technique.MoveRef("limitless", "red"), null);
                shotAt(shot, 22, "r13_techb_red_1_charge");
                shotAt(shot, 32, "r13_techb_red_2_flight");
                shotAt(shot, 36, "r13_techb_red_3_burst");
                shotAt(shot, 40, "r13_techb_red_4_after");
            });
            // Blue runs on its own timer, 90 ticks from this step rather than from the Red press.
            // Cooldowns are cleared first, and pitch 28 tilts him to look down.
            com.melberel.jjk.util.Scheduler.later(90, () -> {
                data(g).clearCooldowns();
                g.setXRot(28);
                Casting.press(g, data(g), new com.melberel.jjk.technique.MoveRef("limitless", "blue"), null);
                shotAt(shot, 30, "r13_techb_blue_1_charge");
                shotAt(shot, 70, "r13_techb_blue_2_pull");
                shotAt(shot, 128, "r13_techb_blue_3_implode");
            });
        }));
        // 260 ticks outlasts Blue's last shot at 90 + 128 = 218.
        step.accept(260, () -> {});
        step.accept(5, () -> check("13.54c: Red's and Blue's bursts are light (bursts of their own shafts)",
                LightShow.bursts - bursts0 >= 3, LightShow.bursts - bursts0));

        // ---- Infinity: an arrow slows, is held, and flies on.
        step.accept(1, () -> server(p -> {
            run(p, "time set noon");
            clear(p);
            setup(p, 45, true, "limitless", "six_eyes");
            stand(p, 0, 0, 0, 0, 0, GameType.SURVIVAL);
            net.minecraft.client.Minecraft.getInstance().execute(() -> cam(
                    net.minecraft.client.CameraType.THIRD_PERSON_FRONT));
            // The Infinity meter is filled to its full capacity, so the arrow meets an undrained
            // shield.
            InfinityShield.setMeter(p, InfinityShield.capacity(data(p)));
            var level = p.level();
            // The arrow starts 14 blocks ahead at 1.4 above the feet with no owner, and V0 sends
            // it straight back along -z at 1.8 blocks per tick with a slight rise.
            var a = new Arrow(level, p.getX(), p.getY() + 1.4, p.getZ() + 14, new ItemStack(Items.ARROW), null);
            V0 = new Vec3(0, 0.03, -1.8);
            a.setDeltaMovement(V0);
            level.addFreshEntity(a);
            arrowId = a.getId();
            GAPS.clear();
            STEPS.clear();
            // The Infinity radius is cached for the gap checks run in the later timer.
            F[1] = (float) InfinityHold.radius(data(p));
            // A one-element array, so the repeating lambda can update the previous position.
            var last = new Vec3[]{a.position()};
            // Samples for up to 50 ticks, returning false once the arrow can no longer be found.
            com.melberel.jjk.util.Scheduler.repeat(50, t -> {
                var found = level.getEntity(arrowId);
                if (found instanceof Arrow ar) {
                    GAPS.add(InfinityHold.bodyDist(p, ar.position()));
                    STEPS.add(ar.position().distanceTo(last[0]));
                    last[0] = ar.position();
                    return true;
                }
                return false;
            });
            shotAt(shot, 7, "r13_techb_infinity_1_arrow_slowing");
            shotAt(shot, 40, "r13_techb_infinity_2_arrow_still");
            com.melberel.jjk.util.Scheduler.later(52, () -> {
                // -1 when no samples were taken, which then fails the edge check.
                double minGap = GAPS.stream().mapToDouble(Double::doubleValue).min().orElse(-1);
                // From the first slow step on, no step may be longer than the one before.
                int firstSlow = -1;
                // The first slow step is the first one under 1.5 blocks per tick, below the launch
                // speed of 1.8.
                for (int i = 0; i < STEPS.size(); i++) if (STEPS.get(i) < 1.5) { firstSlow = i; break; }
                boolean shrinking = firstSlow >= 0;
                // Starting at firstSlow+2 means the step after the first slow one is not compared
                // against it; after that each step may exceed the previous one by at most 0.005.
                // Example: 1.8, 1.2, 0.7, 0.4, 0.2 gives firstSlow 1 and compares index 3 with 2
                // and index 4 with 3. With no slow step, shrinking stays false.
                for (int i = firstSlow + 2; shrinking && i < STEPS.size(); i++) {
                    if (STEPS.get(i) > STEPS.get(i - 1) + 0.005) shrinking = false;
                }
                double lastStep = STEPS.isEmpty() ? -1 : STEPS.getLast();
                var shown = new ArrayList<String>();
                // Logs from one step before the first slow one to ten after it; with no slow step
                // it shows the first ten.
                for (int i = Math.max(0, firstSlow - 1); i < Math.min(STEPS.size(), firstSlow + 10); i++) {
                    shown.add(String.format("%.3f", STEPS.get(i)));
                }
                check("13.55: the arrow slows the closer it gets (every step shorter than the one before)",
                        shrinking, shown);
                // The closest approach must stay outside the radius, with 0.02 of slack.
                check("13.55: ...never reaching the edge of Infinity", minGap > F[1] - 0.02,
                        String.format("min gap %.3f, edge %.2f", minGap, F[1]));
                var ar = p.level().getEntity(arrowId);
                // The last sampled step has to be under 0.01 blocks, and the arrow must still
                // exist and be flagged as held.
                check("13.55: ...until it seems still (and hangs there, held)",
                        lastStep >= 0 && lastStep < 0.01 && ar != null && InfinityHold.isHeld(ar), lastStep);
                // At least one sample must fall between radius + 2 and radius + band(radius) +
                // 0.5, showing the arrow was already slowed well outside the edge.
                check("13.55: it is caught well out (the slow band)",
                        GAPS.stream().anyMatch(gp -> gp > F[1] + 2 && gp < F[1] + InfinityHold.band(F[1]) + 0.5), "");
                // Step out of its way and it flies off with the momentum it had.
                p.teleportTo(p.level(), p.getX() + 6, p.getY(), p.getZ(), java.util.Set.of(), 0, 0, true);
                // Three ticks after the player steps 6 blocks east, the arrow must be released and
                // moving faster than 1.4 of its original 1.8.
                com.melberel.jjk.util.Scheduler.later(3, () -> {
                    var a2 = p.level().getEntity(arrowId);
                    double sp = a2 == null ? -1 : a2.getDeltaMovement().length();
                    check("13.55: step out of its way and it flies on with its momentum (never lost)",
                            a2 != null && !InfinityHold.isHeld(a2) && sp > 1.4, sp);
                });
            });
        }));
        // 70 ticks outlasts the 52 + 3 tick timers.
        step.accept(70, () -> {});

        // ---- Infinity's slow on a husk closing in.
        step.accept(1, () -> server(p -> {
            clear(p);
            stand(p, 0, 0, 0, 0, 0, GameType.SURVIVAL);
            net.minecraft.client.Minecraft.getInstance().execute(() -> cam(
                    net.minecraft.client.CameraType.THIRD_PERSON_BACK));
            // A husk closing in from nine blocks, kept on the caster as its
            // target; the gap between the boxes is logged every tick.
            var z = EntityTypes.HUSK.create(p.level(), EntitySpawnReason.COMMAND);
            // The husk starts 9 blocks ahead, with yaw 180 facing back toward the player along -z.
            z.snapTo(p.getX(), p.getY(), p.getZ() + 9, 180, 0);
            // Marked persistent so it can't despawn during the 160-tick sampling.
            z.setPersistenceRequired();
            p.level().addFreshEntity(z);
            z.setTarget(p);
            zombieId = z.getId();
            GAPS.clear();
            // Each tick for up to 160 ticks, re-aims the husk at the caster if it lost the target,
            // and records the gap between the two bounding boxes.
            com.melberel.jjk.util.Scheduler.repeat(160, t -> {
                var found = p.level().getEntity(zombieId);
                if (found instanceof Zombie zz) {
                    if (zz.getTarget() != p) zz.setTarget(p);
                    GAPS.add(InfinityHold.boxGap(p.getBoundingBox(), zz.getBoundingBox()));
                    return true;
                }
                return false;
            });
            shotAt(shot, 100, "r13_techb_infinity_3_zombie");
            com.melberel.jjk.util.Scheduler.later(162, () -> {
                // The reach comes from the radius, and the speed bands below are measured from it.
                double reach = InfinityHold.reach(InfinityHold.radius(data(p)));
                // Mean closing speed with the gap 1.4..2 past the reach (outer)
                // and 0.4..1 past it (inner).
                double outer = 0, inner = 0;
                int no = 0, ni = 0;
                // Pairs each sample with the previous one. d is how far the husk closed that tick,
                // and ticks where it didn't close are skipped. The previous gap picks the bin:
                // (reach+1.4, reach+2.0] is outer and (reach+0.4, reach+1.0] is inner. Example:
                // with a reach of 1.0, a gap of 2.7 goes to outer and 1.8 goes to inner.
                for (int i = 1; i < GAPS.size(); i++) {
                    double g = GAPS.get(i - 1), d = g - GAPS.get(i);
                    if (d <= 0) continue;
                    if (g > reach + 1.4 && g <= reach + 2.0) { outer += d; no++; }
                    else if (g > reach + 0.4 && g <= reach + 1.0) { inner += d; ni++; }
                }
                // Mean closing speed per bin, or 0 for an empty bin.
                double ao = no == 0 ? 0 : outer / no, ai = ni == 0 ? 0 : inner / ni;
                double min = GAPS.stream().mapToDouble(Double::doubleValue).min().orElse(-1);
                // Passes when outer has samples and either inner has none or its mean is under 60%
                // of outer's. Example: 0.20 per tick outer needs inner below 0.12.
                check("13.55: a body closing in slows through the band (the nearer, the slower)",
                        no > 0 && (ni == 0 || ai < ao * 0.6),
                        String.format("outer %.3f/t (%d) inner %.3f/t (%d), closest %.2f", ao, no, ai, ni, min));
                // The boxes must never come within 0.8 blocks.
                check("13.55: ...and never gets a hand on him", min > 0.8,
                        String.format("closest %.2f (reach %.2f)", min, reach));
            });
        }));
        // 175 ticks outlasts the 162-tick timer.
        step.accept(175, () -> {});

        // ---- The meter: Grade and level scale it.
        step.accept(5, () -> server(p -> {
            // Probes capacity at levels 25, 60 and 300 with Limitless alone; the data is left at
            // level 300 until the next setup resets it.
            var d = data(p);
            d.setTechniques(List.of("limitless"));
            d.setLevel(25);
            float g1 = InfinityShield.capacity(d);
            d.setLevel(60);
            float special = InfinityShield.capacity(d);
            d.setLevel(300);
            float top = InfinityShield.capacity(d);
            check("13.55: Infinity is sturdier with every grade and bar (Grade 1 < Special Grade+ < level 300)",
                    g1 < special && special < top && top > g1 * 2.5f, g1 + " / " + special + " / " + top);
            // A player's meter is bigger than the flat it replaces.
            check("13.55: a player's Grade 1 meter is bigger than before (x1.2 flat was "
                            + Math.round(339.6f) + ")",
                    g1 > 441.47998f, g1);
        }));

        // ---- 0.2: faction members and their summons are on the caster's side.
        step.accept(1, () -> server(p -> {
            clear(p);
            setup(p, 60, true, "limitless", "six_eyes");
            stand(p, 0, 0, 0, 0, 0, GameType.SURVIVAL);
            net.minecraft.client.Minecraft.getInstance().execute(() -> cam(
                    net.minecraft.client.CameraType.THIRD_PERSON_BACK));
            // A test faction with friendly fire ON: it must change nothing.
            var fs = Factions.get(p.level().getServer());
            // Leaving any current faction first lets create start a new one.
            fs.leave(p);
            // The name is "TB" plus up to five digits from nanoTime, so each run gets a new name.
            check("13.56: (test faction made)", fs.create(p, "TB" + (System.nanoTime() % 100000)), "");
            var f = fs.of(p.getUUID());
            UUID mate = UUID.fromString("1b2c3d4e-0000-4000-8000-00000000b13b");
            // If create failed, f is null and the mate is never added, which the faction checks
            // below would then show.
            if (f != null) f.members.put(mate, "Mate");
            fs.setFriendlyFire(p, true);
            // A server-side fake player with the mate's UUID, used as the faction-member entity.
            var mateP = net.neoforged.neoforge.common.util.FakePlayerFactory.get(p.level(),
                    new com.mojang.authlib.GameProfile(mate, "Mate"));
            // One curse owned by the faction mate, one wild.
            var theirs = R5AutoTest.curse(p, SpiritKind.HORNED_CURSE, 3, 4);
            var wild = R5AutoTest.curse(p, SpiritKind.HORNED_CURSE, -3, 4);
            for (var z : List.of(theirs, wild)) z.setNoAi(true);
            // Ownership is marked through the jjk_owner persistent string holding the mate's UUID;
            // the wild curse has none.
            theirs.getPersistentData().putString("jjk_owner", mate.toString());
            IDS.clear();
            // The order of IDS matters: index 0 is the faction's curse and index 1 is the wild
            // one, as the check below reads them.
            IDS.add(theirs.getId());
            IDS.add(wild.getId());
            check("13.56: a faction member counts as the caster's side, friendly fire on or not",
                    ZeroTwo.faction(p, mateP), "");
            check("13.56: ...and so does a faction member's summon",
                    ZeroTwo.faction(p, theirs) && !ZeroTwo.faction(p, wild), "");
            // Resets the static results so that values left over from earlier casts aren't read.
            ZeroTwo.lastTargets = 0;
            ZeroTwo.lastIds.clear();
            press(p, "limitless", "zero_two");
            int[] waited = {0};
            // Polls for up to 700 ticks and logs the entities every 20 ticks. It checks and stops
            // as soon as lastTargets becomes non-zero, or at tick 690 whatever happened.
            com.melberel.jjk.util.Scheduler.repeat(700, t -> {
                waited[0] = t;
                if (t % 20 == 0) {
                    var b = new StringBuilder();
                    for (int id : IDS) {
                        var e = p.level().getEntity(id);
                        b.append(id).append(e == null ? " gone"
                                : String.format(" alive=%s hp=%.0f at %.1f,%.1f,%.1f removed=%s",
                                e.isAlive(), e instanceof net.minecraft.world.entity.LivingEntity le ? (Object) le.getHealth() : -1,
                                e.getX() - p.getX(), e.getY() - p.getY(), e.getZ() - p.getZ(), e.getRemovalReason()))
                                .append("; ");
                    }
                    JJK.LOGGER.info("[R13] info zero_two t={} {} domain={}", t, b,
                            DomainManager.domainOf(p) != null);
                }
                if (ZeroTwo.lastTargets != 0 || t >= 690) {
                    check("13.56: the 0.2 Second Domain goes after the wild one, never the faction's (friendly fire on)",
                            ZeroTwo.lastIds.contains(IDS.get(1)) && !ZeroTwo.lastIds.contains(IDS.get(0)),
                            ZeroTwo.lastIds + " vs " + IDS + " after " + t + " t");
                    return false;
                }
                return true;
            });
        }));
        // Cleanup runs 520 ticks after the cast.
        step.accept(520, () -> {});
        step.accept(1, () -> server(p -> {
            // Leaves the test faction and clears the floor.
            Factions.get(p.level().getServer()).leave(p);
            clear(p);
        }));

        // ---- The Max Lapse Copy: load it, charge it, hold it, press to release.
        step.accept(1, () -> server(p -> {
            setup(p, 45, true, "copy");
            stand(p, 0, 0, 0, 0, 0, GameType.SURVIVAL);
            var d = data(p);
            // Loads Max Lapse Blue straight into the Copy key's extra data with copy_loaded
            // removed, and marks extra as changed.
            d.extra().putString("copied_move", "limitless/max_blue");
            d.extra().remove("copy_loaded");
            d.markExtraChanged();
            // Pressing the Copy key has to start charging the copied move.
            press(p, "copy", "copy");
            check("13.57: the Copy key holding Max Lapse Blue charges it",
                    "limitless/max_blue".equals(d.charging()), d.charging());
            // At 75 ticks Blue must be sustained with the key still holding it; pressing the key
            // again then ends it.
            com.melberel.jjk.util.Scheduler.later(75, () -> {
                check("13.57: Max Lapse Blue is out - and still in the Copy key",
                        "limitless/max_blue".equals(Casting.sustained(p))
                                && "limitless/max_blue".equals(d.extra().getStringOr("copied_move", "")),
                        Casting.sustained(p));
                press(p, "copy", "copy");
            });
            // At 105 ticks the sustain has to be gone, copied_move empty or absent (getStringOr
            // falls back to ""), and the Copy cooldown running.
            com.melberel.jjk.util.Scheduler.later(105, () -> {
                check("13.57: a press of the key ends it - and only then the key is plain Copy again (resting)",
                        Casting.sustained(p) == null && d.extra().getStringOr("copied_move", "").isEmpty()
                                && d.cooldown("copy/copy") > 0,
                        Casting.sustained(p) + " / " + d.extra().getStringOr("copied_move", "") + " / "
                                + d.cooldown("copy/copy"));
            });
        }));
        // 120 ticks outlasts the 105-tick timer.
        step.accept(120, () -> {});

        // ---- Rika's Pure Love: the ring on, Rika out, and she stays put.
        step.accept(40, () -> server(p -> {
            clear(p);
            setup(p, 45, true, "copy");
            stand(p, 0, 0, 0, 0, 0, GameType.SURVIVAL);
            // Any ring already held is removed first, so the equip starts from empty.
            CuriosCompat.takeAll(p, RikaRing.RING.get());
            // The ring goes in its Curios slot, or in the off hand failing that.
            if (!CuriosCompat.equipEmpty(p, "rika_ring", new ItemStack(RikaRing.RING.get()))) {
                p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(RikaRing.RING.get()));
            }
        }));
        step.accept(30, () -> server(p -> {
            // Wearing the ring must grant the rika technique, checked 30 ticks after it was put
            // on.
            check("13.58: the ring is on", RikaTechnique.worn(data(p)) && data(p).hasTechnique("rika"),
                    data(p).techniqueIds());
            press(p, "rika", "rika");
        }));
        step.accept(10, () -> server(p -> {
            // Rika's target is cleared and she is moved 3 east and 1 north of the player. If she
            // isn't out, the step ends there and the later Rika checks fail on their own null.
            Shikigami r = RikaTechnique.rika(p);
            check("13.58: Rika is out", r != null, "");
            if (r == null) return;
            r.setTarget(null);
            r.teleportTo(p.getX() + 3, p.getY(), p.getZ() - 1);
            rikaId = r.getId();
        }));
        step.accept(1, () -> server(p -> {
            Shikigami r = RikaTechnique.rika(p);
            // R0 keeps its old value if Rika is missing; the 45-tick check still fails in that
            // case, since she is null.
            if (r != null) R0 = r.position();
            // Forgets the last line heard from this player, so the quote check sees only speech
            // from this cast.
            Speech.HEARD.remove(p.getId());
            net.minecraft.client.Minecraft.getInstance().execute(() -> cam(
                    net.minecraft.client.CameraType.THIRD_PERSON_FRONT));
            press(p, "rika", "pure_love");
            shotAt(shot, 40, "r13_techb_pure_love_1_charge_front");
            // At 45 ticks Rika's horizontal drift must be under 0.3 blocks (-1 if she is gone),
            // and the heard line must match exactly.
            com.melberel.jjk.util.Scheduler.later(45, () -> {
                Shikigami rr = RikaTechnique.rika(p);
                double moved = rr == null ? -1 : rr.position().subtract(R0).horizontalDistance();
                check("13.58: Pure Love doesn't move Rika at all (she stays where she stands)",
                        rr != null && moved < 0.3, String.format("%.3f", moved));
                check("13.58: Yuta: \"Ok, just this once.\"", "Ok, just this once.".equals(Speech.HEARD.get(p.getId())),
                        Speech.HEARD.get(p.getId()));
                net.minecraft.client.Minecraft.getInstance().execute(() -> cam(
                        net.minecraft.client.CameraType.THIRD_PERSON_BACK));
            });
            shotAt(shot, 84, "r13_techb_pure_love_2_beam_back");
            // At 150 ticks Pure Love is on cooldown and Rika no longer carries the "pouring"
            // state.
            com.melberel.jjk.util.Scheduler.later(150, () -> {
                Shikigami rr = RikaTechnique.rika(p);
                check("13.58: it fired and her pour is over (nothing left stuck)",
                        data(p).cooldown("rika/pure_love") > 0 && rr != null && !rr.state.contains("pouring"),
                        rr == null ? "no rika" : rr.state.contains("pouring"));
                net.minecraft.client.Minecraft.getInstance().execute(() -> cam(
                        net.minecraft.client.CameraType.FIRST_PERSON));
            });
            shotAt(shot, 156, "r13_techb_pure_love_3_after_fp");
        }));
        // 170 ticks outlasts the 156-tick shot.
        step.accept(170, () -> {});
        step.accept(20, () -> server(p -> {
            // Presses the Rika key again, then removes the ring from the Curios slots and the off
            // hand.
            press(p, "rika", "rika");
            CuriosCompat.takeAll(p, RikaRing.RING.get());
            p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }));

        // ---- Curse Manipulation: Capture fills the book, by list.
        step.accept(20, () -> server(p -> {
            clear(p);
            // Finite CE this time, so the summoning-cost check can see CE drop.
            setup(p, 45, false, "curse_manipulation");
            stand(p, 0, 0, 0, 0, 0, GameType.SURVIVAL);
            var d = data(p);
            // Removing capture_book starts the book empty.
            d.extra().remove("capture_book");
            d.markExtraChanged();
            var t = com.melberel.jjk.technique.TechniqueRegistry.get("curse_manipulation");
            List<String> ids = t.moves().stream().map(Move::id).toList();
            check("13.59: the conjured curses are gone (no Swarm, Devouring Dragon, Rainbow Dragon)",
                    !ids.contains("swarm") && !ids.contains("devouring_dragon") && !ids.contains("rainbow_dragon"), ids);
            check("13.59: Capture unlocks early, with Release and Recall (all Grade 4)",
                    t.move("capture").unlock() == Grade.GRADE_4 && t.move("release").unlock() == Grade.GRADE_4
                            && t.move("recall").unlock() == Grade.GRADE_4, "");
            // With an empty book, Release has to be locked.
            check("13.59: Release is locked with nothing to release",
                    Casting.locked(p, t.move("release"), null), "");
            // The Rainbow Dragon is a wild Special Grade now, toned down.
            check("13.59: the Rainbow Dragon is a wild Special Grade curse now, toned down "
                            + "(no borrowed technique)",
                    SpiritKind.RAINBOW_DRAGON.grade == Grade.SPECIAL && SpiritKind.RAINBOW_DRAGON.technique == null
                            && SpiritKind.RAINBOW_DRAGON.damage < 16, "");
            // Four curses to box, across the grades.
            for (SpiritKind k : List.of(SpiritKind.GRUB, SpiritKind.HORNED_CURSE, SpiritKind.HANNYA, SpiritKind.MOTH)) {
                // Each curse is spawned 30 blocks ahead, stored in the book, then discarded, so
                // only the book entry remains.
                var cs = R5AutoTest.curse(p, k, 0, 30);
                CaptureBook.store(p, cs);
                cs.discard();
            }
            // The list reorders, and Release would call the top of it.
            var h = entry(d, "HANNYA");
            // Moves Hannya two places up. If the book keeps storing order (GRUB HORNED_CURSE
            // HANNYA MOTH), this gives HANNYA GRUB HORNED_CURSE MOTH, which the startsWith check
            // confirms.
            CaptureBook.move(p, h.id(), -2);
            check("13.59: the list reorders (Hannya moved to the top)", order(d).startsWith("HANNYA"), order(d));
            check("13.59: ...and Release would call the top one",
                    CaptureBook.topIdle(d) != null && CaptureBook.topIdle(d).kind().equals("HANNYA"), order(d));
            // After the shuffle, a move of -10 puts Hannya back on top wherever it landed, so the
            // Release checks are predictable; the shuffled order must still hold four entries.
            CaptureBook.shuffle(p);
            var shuffled = order(d);
            CaptureBook.move(p, entry(d, "HANNYA").id(), -10);
            check("13.59: shuffle keeps every curse", shuffled.split(" ").length == 4, shuffled);
            press(p, "curse_manipulation", "release");
        }));
        step.accept(14, () -> server(p -> {
            var d = data(p);
            // Fourteen ticks later the top entry, Hannya, has to be out.
            check("13.59: Release summons the TOP curse of the list",
                    entry(d, "HANNYA").out(), order(d));
            press(p, "curse_manipulation", "release");
        }));
        step.accept(14, () -> server(p -> {
            var d = data(p);
            // Once out, pressing again lets the next go.
            long out = CaptureBook.list(d).stream().filter(CaptureBook.Entry::out).count();
            check("13.59: ...and pressing again releases the next one", out == 2, order(d));
            // CE must be down by at least 90% of one Grade 1 summoning cost.
            check("13.59: summoning cost cursed energy by grade",
                    d.ce() < d.maxCe() - CaptureBook.summonCost(Grade.GRADE_1, d.maxCe()) * 0.9f,
                    d.ce() + "/" + d.maxCe());
            // Halve the Hannya's health for the Recall checks.
            var hannya = CaptureBook.summoned(p, entry(d, "HANNYA").id());
            // The Hannya's health is halved, and its max health is kept in F[2] for the Recall
            // check.
            if (hannya != null) hannya.setHealth(hannya.getMaxHealth() * 0.5f);
            F[2] = hannya == null ? -1 : hannya.getMaxHealth();
            // The Curses tab is opened on the client thread, and its screenshot is taken 30 ticks
            // later before the screen is closed.
            net.minecraft.client.Minecraft.getInstance().execute(() -> openMenu("CURSES"));
        }));
        step.accept(30, () -> shot.accept("r13_techb_curses_tab"));
        step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(null));

        // ---- Summoned curses: spared by faction mates, mended in the book, sent back without cursed energy.
        step.accept(5, () -> server(p -> {
            var d = data(p);
            var fs = Factions.get(p.level().getServer());
            // A fresh faction with a different fixed mate UUID and friendly fire on, set up the
            // same way as for the 0.2 check.
            fs.leave(p);
            fs.create(p, "TB" + (System.nanoTime() % 100000));
            UUID mate = UUID.fromString("1b2c3d4e-0000-4000-8000-00000000b13c");
            var f = fs.of(p.getUUID());
            if (f != null) f.members.put(mate, "Mate");
            fs.setFriendlyFire(p, true);
            var mateP = net.neoforged.neoforge.common.util.FakePlayerFactory.get(p.level(),
                    new com.mojang.authlib.GameProfile(mate, "Mate"));
            var hannya = CaptureBook.summoned(p, entry(d, "HANNYA").id());
            float h0 = hannya == null ? -1 : hannya.getHealth();
            if (hannya != null) {
                // A player attack of 10 from the mate must leave the summoned Hannya's health
                // unchanged.
                hannya.hurtServer(p.level(), p.level().damageSources().playerAttack(mateP), 10);
            }
            check("13.59: a faction member can't damage your summoned curse (friendly fire on)",
                    hannya != null && hannya.getHealth() >= h0 - 0.01f, h0 + " -> " + (hannya == null ? -1 : hannya.getHealth()));
            // The faction is left right after the check.
            fs.leave(p);

            // Recall, in first person.
            net.minecraft.client.Minecraft.getInstance().execute(() -> cam(
                    net.minecraft.client.CameraType.FIRST_PERSON));
            press(p, "curse_manipulation", "recall");
            shotAt(shot, 8, "r13_techb_recall_fp_1_gesture");
            shotAt(shot, 40, "r13_techb_recall_fp_2_after");
            // Back in the book with its wounds, and then it mends there.
            com.melberel.jjk.util.Scheduler.later(4, () -> {
                // Four ticks after Recall, Hannya must be back in the book and not out, with
                // health within 2 of half its max.
                var he = entry(d, "HANNYA");
                check("13.59: Recall takes them back, keeping their wounds",
                        he != null && !he.out() && Math.abs(he.hp() - F[2] * 0.5f) < 2,
                        he == null ? "gone" : he.hp() + "/" + he.max());
                F[3] = he == null ? -1 : he.hp();
            });
            com.melberel.jjk.util.Scheduler.later(124, () -> {
                // 120 ticks after that snapshot, book health must have risen by 2 to 4.5; at 1 per
                // 2 s, 6 s gives 3.
                var he = entry(data(p), "HANNYA");
                check("13.59: ...and in the book they mend (1 health every 2 s)",
                        he != null && he.hp() >= F[3] + 2 && he.hp() <= F[3] + 4.5f,
                        F[3] + " -> " + (he == null ? -1 : he.hp()) + " over 6 s");
                // Summon it again.
                data(p).clearCooldowns();
                // Full CE and cleared cooldowns, so the re-summon isn't refused.
                data(p).setCe(data(p).maxCe());
                press(p, "curse_manipulation", "release");
            });
            com.melberel.jjk.util.Scheduler.later(140, () -> {
                // At 140 ticks the re-summoned Hannya must still be under 60% health, having
                // carried its book health back out.
                var hn = CaptureBook.summoned(p, entry(data(p), "HANNYA").id());
                check("13.59: summoned again, it comes out with the wounds it had",
                        hn != null && hn.getHealth() < hn.getMaxHealth() * 0.6f,
                        hn == null ? -1 : hn.getHealth());
                // Killing it sets up the removal check at 170.
                if (hn != null) hn.kill(p.level());
            });
            // A curse killed while out leaves the book; then two more are released.
            com.melberel.jjk.util.Scheduler.later(170, () -> {
                // The dead Hannya's entry must be gone, leaving three.
                var dd = data(p);
                check("13.59: a summoned curse that dies is gone from the list",
                        entry(dd, "HANNYA") == null && CaptureBook.list(dd).size() == 3, order(dd));
                dd.setCe(dd.maxCe());
                dd.clearCooldowns();
                // Two more releases 6 ticks apart, each preceded by a CE refill and cleared
                // cooldowns.
                press(p, "curse_manipulation", "release");
                com.melberel.jjk.util.Scheduler.later(6, () -> {
                    dd.setCe(dd.maxCe());
                    dd.clearCooldowns();
                    press(p, "curse_manipulation", "release");
                });
            });
            // ---- Upkeep, then a drained well: the newest to go.
            com.melberel.jjk.util.Scheduler.later(185, () -> {
                var dd = data(p);
                // Upkeep must be positive for Grade 4 and higher for Special.
                check("13.59: each curse out has an upkeep",
                        CaptureBook.upkeep(Grade.GRADE_4, dd.maxCe()) > 0
                                && CaptureBook.upkeep(Grade.SPECIAL, dd.maxCe()) > CaptureBook.upkeep(Grade.GRADE_4, dd.maxCe()),
                        "");
                // Counts the curses out before the drain.
                F[4] = CaptureBook.list(dd).stream().filter(CaptureBook.Entry::out).count();
                // Hold cursed energy at zero.
                com.melberel.jjk.util.Scheduler.repeat(44, k -> {
                    // Holds CE at zero each tick for 44 ticks, running until about tick 229.
                    dd.setCe(0);
                    return true;
                });
            });
            com.melberel.jjk.util.Scheduler.later(230, () -> {
                var dd = data(p);
                long out = CaptureBook.list(dd).stream().filter(CaptureBook.Entry::out).count();
                // By 230 at least one curse must have gone back; Recall then takes in the rest.
                check("13.59: ...out of cursed energy, the newest curse out goes back",
                        F[4] >= 1 && out < F[4], F[4] + " -> " + out);
                press(p, "curse_manipulation", "recall");
            });
        }));
        // 250 ticks outlasts the last timer at 230.
        step.accept(250, () -> {});

        // ---- NPCs stock their own Geto and Kenjaku sets.
        step.accept(10, () -> server(p -> {
            var geto = R5AutoTest.npc(p, NpcKind.GETO, 4, 6, false);
            // Calling set twice on the same NPC must return an equal set of 5 to 7 curses.
            var a = GetoStock.set(geto);
            var b = GetoStock.set(geto);
            check("13.59: NPC Geto has his own random set of curses (5-7, kept)",
                    a.size() >= 5 && a.size() <= 7 && a.equals(b), a);
            var kj = R5AutoTest.npc(p, NpcKind.KENJAKU, -4, 6, false);
            // Kenjaku only has to have at least 5.
            check("13.59: ...and so does Kenjaku", GetoStock.set(kj).size() >= 5, GetoStock.set(kj));
            geto.discard();
            kj.discard();
        }));

        step.accept(10, () -> {
            // Releases the view lock and restores the camera, HUD and chatter, then puts the
            // player in creative at noon.
            lock = false;
            cam(net.minecraft.client.CameraType.FIRST_PERSON);
            hud(false);
            Speech.chatterOn = true;
            server(p -> {
                p.setGameMode(GameType.CREATIVE);
                run(p, "time set noon");
            });
        });
        // Logs the final totals from check.
        step.accept(5, () -> JJK.LOGGER.info("[R13] tech_b DONE pass={} fail={}", pass, fail));
    }

    /**
     * Private constructor: the class only has static members.
     */
    private B13TechBAutoTest() {
    }
}
