/*
 * Queues a fixed sequence of client and server actions that set up a Copy user, exercise Rika's
 * summon, auto-return and rest, and then watch an NPC Yuta fight a curse that cannot move, logging
 * PASS or FAIL for each check. plan hands each action and its delay to the step sink, and sends
 * chat commands and screenshot names through the other two sinks. Server-side actions go through
 * server(), which runs them on the integrated server against its first player. Steps share state
 * through static fields, and later steps read what earlier ones stored, so they must run in the
 * order plan adds them.
 */
package com.melberel.jjk.technique.copy.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.copy.RikaTechnique;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Scripted in-game check of Copy's Rika summon: move locking, the summon cost, the rest clock
 * after she returns, and NPC Yuta's use of Rika. Each step is scheduled through the given sink
 * and logs PASS/FAIL verdicts.
 */
public final class RikaAutoTest {

    /**
     * Set by plan so the step helper and the lambdas it queues can reach the sink; how delays are
     * applied is up to the sink.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> shot;
    /**
     * Numbers carried from one step to a later one: index 0 is the player's CE just after
     * summoning, and index 1 is Yuta's distance to the curse when Rika is sent back.
     */
    private static final float[] MARK = new float[4];
    /**
     * Filled in the NPC setup step: index 0 is Yuta and index 1 is the curse, an order that every
     * later NPC step depends on.
     */
    private static final List<Mob> MOBS = new ArrayList<>();
    /**
     * Keys of moves Yuta had on cooldown before Rika was first seen; the contains check keeps each
     * key once, in first-seen order.
     */
    private static final List<String> BEFORE_RIKA = new ArrayList<>();
    /**
     * Only index 0 is read; it flips to true the first time Yuta's copy/rika toggle is observed
     * and splits sampling into before and with Rika.
     */
    private static final boolean[] SEEN = new boolean[2];
    /**
     * Keys of moves Yuta had on cooldown while Rika was out; the linked set drops duplicates and
     * keeps first-seen order.
     */
    private static final Set<String> WITH_RIKA = new LinkedHashSet<>();

    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    private static void server(Consumer<ServerPlayer> r) {
        // Needs a running integrated server, so it only works in singleplayer, and the action
        // itself is queued with execute rather than run on the calling thread.
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // getFirst throws if no player is connected, so every server step assumes the test player
        // is already in the world.
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void log(String fmt, Object... args) {
        JJK.LOGGER.info("[R8Rika] " + fmt, args);
    }

    private static String pass(boolean ok) {
        return ok ? "PASS" : "FAIL";
    }

    private static MoveRef copy(String move) {
        return new MoveRef("copy", move);
    }

    /** Presses a move through {@link Casting#press}, logging the caster's state before and after. */
    private static void press(ServerPlayer p, MoveRef ref) {
        SorcererData d = SorcererManager.data(p);
        Move m = ref.resolve();
        log("press {} at t={}: has={} unlocked={} burnout={} stun={} cd={} ce={} toggles={}",
                ref.key(), p.level().getGameTime(), d.hasTechnique(ref.tech()),
                m != null && d.unlocked(m), d.burnout(), d.stun(), d.cooldown(ref.key()),
                d.ce(), d.toggles());
        // Reads Casting's private static LAST_CAST map through reflection to log the player's
        // entry; if anything fails, the exception is ignored and null is logged.
        Object last = null;
        try {
            Field f = Casting.class.getDeclaredField("LAST_CAST");
            f.setAccessible(true);
            last = ((Map<?, ?>) f.get(null)).get(p);
        } catch (Exception ignored) {
        }
        log("  last cast t={}", last);
        // The CE, cooldown and toggle values logged before and after this call show what the press
        // changed.
        Casting.press(p, d, ref, null);
        log("  after: ce={} cd={} toggles={}", d.ce(), d.cooldown(ref.key()), d.toggles());
    }

    private static void camera(CameraType type, float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        // Switches the view and turns the local player so the screenshot that follows shows the
        // intended framing; the rotation is skipped when there is no client player.
        mc.options.setCameraType(type);
        if (mc.player != null) {
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
        }
    }

    private static void clearArea(ServerPlayer p) {
        // Discards every non-player entity within 64 blocks of the player's bounding box, removing
        // leftovers from earlier runs or phases.
        p.level().getEntities((Entity) null, p.getBoundingBox().inflate(64), e -> !(e instanceof Player))
                .forEach(Entity::discard);
    }

    // --- the plan --------------------------------------------------------------------------------

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> command,
                            Consumer<String> shotSink) {
        // These must be stored before the first step call below, because step() reads the static
        // field.
        step = stepSink;
        shot = shotSink;

        // Gives the player Copy plus Blood Manipulation as a second technique, so a later step can
        // check that Rika's lock does not reach other techniques.
        step(5, () -> command.accept("jjk technique @s copy"));
        step(5, () -> command.accept("jjk addtechnique @s blood_manipulation"));
        step(5, () -> command.accept("jjk level @s 40"));
        step(5, () -> command.accept("gamemode survival @s"));
        step(5, () -> command.accept("time set noon"));
        step(5, () -> command.accept("difficulty normal"));

        // Clear the area, move onto the platform and reset the player's state.
        step(10, () -> server(p -> {
            clearArea(p);
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 0, true);
            SorcererData d = SorcererManager.data(p);
            // Leftover state is logged before the reset so a stale burnout, stun or toggle from an
            // earlier run can be seen in the log.
            log("setup: leftover burnout {} stun {} toggles {}", d.burnout(), d.stun(), d.toggles());
            Casting.clearToggles(p, d);
            d.stopCharging();
            d.setBurnout(0);
            d.clearCooldowns();
            // A fixed 500 CE gives each check a known starting point regardless of what happened
            // before.
            d.setCe(500);
            log("setup: techniques {} copied='{}'", d.techniqueIds(), d.extra().getStringOr("copied", ""));
        }));

        // --- locking before Rika: katana refused, the rest checked move by move --------------------
        step(12, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            float before = d.ce();
            // Before Rika is summoned, katana should be refused: the verdict requires it to be
            // locked, CE unchanged and its cooldown still 0.
            press(p, copy("katana"));
            log("locked-before: katana rikaLocked={} ce {} -> {} cooldown {} -> {}",
                    RikaTechnique.rikaLocked(d, copy("katana")), before, d.ce(),
                    d.cooldown(copy("katana").key()),
                    pass(RikaTechnique.rikaLocked(d, copy("katana")) && d.ce() == before
                            && d.cooldown(copy("katana").key()) == 0));
            // Only overflow being locked and rct and rika being free decide the verdict;
            // rika_grab, pure_love, copy and flaunt are logged for inspection only.
            log("locked-before: overflow {} rika_grab {} pure_love {} copy {} rct {} rika {} -> {}",
                    RikaTechnique.rikaLocked(d, copy("overflow")),
                    RikaTechnique.rikaLocked(d, copy("rika_grab")),
                    RikaTechnique.rikaLocked(d, copy("pure_love")),
                    RikaTechnique.rikaLocked(d, copy("copy")),
                    RikaTechnique.rikaLocked(d, copy("rct")),
                    RikaTechnique.rikaLocked(d, copy("rika")) || RikaTechnique.rikaLocked(d, copy("flaunt")),
                    pass(RikaTechnique.rikaLocked(d, copy("overflow"))
                            && !RikaTechnique.rikaLocked(d, copy("rct"))
                            && !RikaTechnique.rikaLocked(d, copy("rika"))));
        }));

        // A second technique is not locked by Rika and casts normally.
        step(12, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            MoveRef blood = new MoveRef("blood_manipulation", "blood_discs");
            float before = d.ce();
            press(p, blood);
            // Passes when blood_discs is not locked and its cooldown became positive, showing that
            // the cast went through.
            log("second technique: blood_discs locked={} ce {} -> {} cooldown {} -> {}",
                    RikaTechnique.rikaLocked(d, blood), before, d.ce(),
                    d.cooldown(blood.key()), pass(!RikaTechnique.rikaLocked(d, blood)
                            && d.cooldown(blood.key()) > 0));
        }));

        // --- summoning Rika: the cost and the unlock ----------------------------------------------
        step(12, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // CE is forced to 200 so the cost can be checked exactly: the verdict expects 170
            // within 0.01, a summon cost of 30.
            d.setCe(200);
            press(p, copy("rika"));
            // Kept for the next step, which measures regeneration from this value.
            MARK[0] = d.ce();
            log("summon: ce 200 -> {} toggled={} rika={} -> {}", d.ce(), d.toggled("copy/rika"),
                    RikaTechnique.rika(p) != null, pass(Math.abs(d.ce() - 170) < 0.01f
                            && d.toggled("copy/rika") && RikaTechnique.rika(p) != null));
            log("unlocked-after: katana locked={} -> {}", RikaTechnique.rikaLocked(d, copy("katana")),
                    pass(!RikaTechnique.rikaLocked(d, copy("katana"))));
        }));

        // 40 ticks out: CE regenerates while Rika is out, and katana now casts.
        step(40, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Regeneration passes when CE rose by more than 5 since the summon, for example from
            // 170 to above 175.
            log("regen while out: ce {} -> {} after 40 ticks (clock left {}) -> {}", MARK[0], d.ce(),
                    RikaTechnique.debugClock(p)[0], pass(d.ce() > MARK[0] + 5));
            float before = d.ce();
            press(p, copy("katana"));
            log("katana with Rika: ce {} -> {} cooldown {} -> {}", before, d.ce(),
                    d.cooldown(copy("katana").key()), pass(d.cooldown(copy("katana").key()) > 0));
        }));

        step(20, () -> {
            camera(CameraType.THIRD_PERSON_FRONT, 0, 10);
        });
        step(5, () -> shot.accept("r8rika_out"));

        // Fast-forward Rika's clock up to the auto-return.
        step(5, () -> server(p -> {
            // Advances Rika's clock by 5800 ticks so the fading screenshot is taken near the end,
            // and a further 200 ticks below push it past the auto-return.
            RikaTechnique.debugAdvance(p, 5800);
            log("fast-forward: clock left {} ticks", RikaTechnique.debugClock(p)[0]);
        }));
        step(40, () -> shot.accept("r8rika_fading"));
        step(5, () -> server(p -> RikaTechnique.debugAdvance(p, 200)));

        // --- auto-return: dismissed, resting, moves locked again ------------------------------------
        step(10, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            int cd = d.cooldown("copy/rika");
            // After the return, the rest must be above 5940 and at most 6000, which leaves at most
            // 60 ticks for the steps between the return and this check.
            log("auto-return: toggled={} rika={} rest {} (max {}) -> {}",
                    d.toggled("copy/rika"), RikaTechnique.rika(p) != null, cd,
                    d.maxCooldown("copy/rika"),
                    pass(!d.toggled("copy/rika") && RikaTechnique.rika(p) == null
                            && cd > 5940 && cd <= 6000));
            log("after return: katana locked={} -> {}", RikaTechnique.rikaLocked(d, copy("katana")),
                    pass(RikaTechnique.rikaLocked(d, copy("katana"))));
        }));
        step(5, () -> shot.accept("r8rika_returned"));

        // --- re-summon while resting: does nothing -------------------------------------------------
        step(12, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // A press during the rest must do nothing: CE has to stay exactly 200 and the toggle
            // has to stay off.
            d.setCe(200);
            press(p, copy("rika"));
            log("re-summon while resting: ce 200 -> {} toggled={} rest {} -> {}", d.ce(),
                    d.toggled("copy/rika"), d.cooldown("copy/rika"),
                    pass(d.ce() == 200 && !d.toggled("copy/rika")));
        }));

        // --- after the rest: she comes back with a single summon -----------------------------------
        step(5, () -> server(p -> RikaTechnique.debugAdvance(p, 6000)));
        // Comes after 6000 more ticks of Rika's clock, so the rest is expected to read 0 and one
        // press must summon her again.
        step(10, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            log("rested: rest {} -> {}", d.cooldown("copy/rika"),
                    pass(d.cooldown("copy/rika") == 0));
            press(p, copy("rika"));
            log("summon again: toggled={} -> {}", d.toggled("copy/rika"),
                    pass(d.toggled("copy/rika")));
        }));

        // --- early dismissal: a shorter rest --------------------------------------------------------
        step(40, () -> server(p -> press(p, copy("rika"))));
        // The press queued just above is the second press after the re-summon and dismisses her
        // early; the rest must then be above 1140 and at most 1200.
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            int cd = d.cooldown("copy/rika");
            log("early dismiss after 0.5 s (checked 2 s later): toggled={} rest {} ticks (expect ~{} - 40) -> {}",
                    d.toggled("copy/rika"), cd, 1200,
                    pass(!d.toggled("copy/rika") && cd > 1140
                            && cd <= 1200));
        }));

        // --- NPC Yuta against a curse that cannot move ----------------------------------------------
        step(10, () -> server(p -> {
            clearArea(p);
            // The player is placed 15 blocks behind Yuta's spot, and the curse 8 blocks in front
            // of Yuta, facing him.
            p.teleportTo(p.level(), 0.5, 200, -14.5, Set.of(), 0, 0, true);
            SorcererNpc y = NpcSetup.type(NpcKind.YUTA).create(p.level(), EntitySpawnReason.COMMAND);
            y.snapTo(0.5, 200, 0.5, 0, 0);
            y.setPersistenceRequired();
            p.level().addFreshEntity(y);
            CursedSpirit c = ModEntities.spirit(SpiritKind.HANAMI)
                    .create(p.level(), EntitySpawnReason.COMMAND);
            c.snapTo(0.5, 200, 8.5, 180, 0);
            // With no AI the curse cannot move, and its 1000 health, refilled on every sampling
            // step, keeps it alive for the whole observation.
            c.setNoAi(true);
            AttributeInstance hp = c.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) hp.setBaseValue(1000);
            c.setHealth(1000);
            c.setPersistenceRequired();
            p.level().addFreshEntity(c);
            MOBS.clear();
            MOBS.add(y);
            MOBS.add(c);
            BEFORE_RIKA.clear();
            WITH_RIKA.clear();
            // Resets the collectors so the NPC phase starts fresh even if plan runs more than
            // once.
            SEEN[0] = false;
        }));
        step(2, () -> server(p -> {
            // Yuta is pointed at the curse explicitly so the fight begins without waiting for him
            // to find a target.
            MOBS.get(0).setTarget(MOBS.get(1));
            log("npc yuta spawned: target {} curse alive={} removed={} difficulty={}",
                    MOBS.get(0).getTarget(), MOBS.get(1).isAlive(), MOBS.get(1).isRemoved(),
                    p.level().getDifficulty());
        }));
        // Record the moves Yuta uses before and while Rika is out; the curse is kept at full health.
        for (int i = 0; i < 100; i++) {
            // A hundred sampling steps, each given a delay of 2, watch Yuta's fight; the closing
            // message counts them as 200 ticks.
            step(2, () -> server(p -> {
                Mob y = MOBS.get(0);
                MOBS.get(1).setHealth(MOBS.get(1).getMaxHealth());
                SorcererData d = y.getData(ModAttachments.SORCERER);
                if (y.tickCount % 20 == 0) {
                    log("npc yuta t={} target={} alive={} toggles={} cds={}", y.tickCount, y.getTarget(),
                            y.isAlive(), d.toggles(), d.cooldown("copy/rika"));
                }
                // On the step where Rika first appears, nothing is recorded; the verdict passes
                // only if Yuta used no other move before summoning her.
                if (!SEEN[0] && d.toggled("copy/rika")) {
                    SEEN[0] = true;
                    log("npc yuta: Rika out at age {} (target {}); moves used before her: {} -> {}",
                            y.tickCount, y.getTarget() == null ? "none" : y.getTarget().getName().getString(),
                            BEFORE_RIKA, pass(BEFORE_RIKA.isEmpty()));
                } else if (!SEEN[0]) {
                    for (MoveRef ref : d.allMoves()) {
                        if (d.cooldown(ref.key()) > 0 && !BEFORE_RIKA.contains(ref.key())) {
                            BEFORE_RIKA.add(ref.key());
                        }
                    }
                } else if (d.toggled("copy/rika")) {
                    for (MoveRef ref : d.allMoves()) {
                        // copy/rika itself is left out so that only the other moves cast while she
                        // was out are counted.
                        if (!ref.key().equals("copy/rika") && d.cooldown(ref.key()) > 0) {
                            WITH_RIKA.add(ref.key());
                        }
                    }
                }
            }));
        }
        // Runs after the sampling steps and fails the NPC phase if Rika was never seen.
        step(2, () -> server(p -> {
            if (!SEEN[0]) {
                log("npc yuta: Rika never came out in 200 ticks (target {}) -> FAIL", MOBS.get(0).getTarget());
            }
        }));
        step(5, () -> {
            camera(CameraType.FIRST_PERSON, 0, 5);
        });
        step(20, () -> shot.accept("r8rika_npc_yuta"));

        // --- Rika sent back: while resting Yuta only uses moves that are not locked -----------------
        step(5, () -> server(p -> {
            Mob y = MOBS.get(0);
            SorcererData d = y.getData(ModAttachments.SORCERER);
            CursedTechnique t = copy("rika").technique();
            Move m = copy("rika").resolve();
            // Passes when Yuta cast at least one other move while Rika was out and her entity
            // still exists.
            List<String> fought = new ArrayList<>(WITH_RIKA);
            log("npc yuta with Rika: techniques cast {} rika entity={} -> {}", fought,
                    RikaTechnique.rika(y) != null, pass(!fought.isEmpty() && RikaTechnique.rika(y) != null));
            // Dismiss Rika and reset every other cooldown.
            Casting.setToggle(y, d, t, m, false, null);
            // Every cooldown except Rika's rest is zeroed, so any positive cooldown in the next
            // check means the move was cast during the rest.
            for (MoveRef ref : d.allMoves()) {
                if (!ref.key().equals("copy/rika")) d.setCooldown(ref.key(), 0);
            }
            // Stored so the next check can log how far Yuta moved toward the curse.
            MARK[1] = y.distanceTo(MOBS.get(1));
            log("npc yuta: Rika sent back, rest {} swordOnly={}", d.cooldown("copy/rika"),
                    RikaTechnique.swordOnly(y));
        }));
        step(100, () -> server(p -> {
            Mob y = MOBS.get(0);
            SorcererData d = y.getData(ModAttachments.SORCERER);
            List<String> used = new ArrayList<>();
            for (MoveRef ref : d.allMoves()) {
                if (!ref.key().equals("copy/rika") && d.cooldown(ref.key()) > 0) used.add(ref.key());
            }
            // Passes when Rika stays off, every move cast while she rests ends in /rct (an empty
            // list also passes), and Yuta ends within 4.5 blocks of the curse.
            log("npc yuta resting: rika toggled={} rest {} locked moves cast {} distance {} -> {} -> {}",
                    d.toggled("copy/rika"), d.cooldown("copy/rika"), used, MARK[1],
                    y.distanceTo(MOBS.get(1)), pass(!d.toggled("copy/rika")
                            && used.stream().allMatch(k -> k.endsWith("/rct"))
                            && y.distanceTo(MOBS.get(1)) < 4.5));
        }));

        // Removes the NPC, the curse and any other non-player entities nearby at the end of the
        // run.
        step(5, () -> server(p -> {
            clearArea(p);
        }));
    }

    private RikaAutoTest() {
    }
}
