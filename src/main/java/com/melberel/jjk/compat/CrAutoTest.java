/*
 * Runs a scripted in-game check of combat rolling. plan registers a client-tick listener, then
 * queues timed steps through the step sink. The steps set up a Limitless caster and stage one
 * frozen spirit, then roll under different cameras, mid-charge, around a curse hit, after
 * technique switches and while flying. Commands go to the command sink, screenshots to the shot
 * sink, and server-side actions run through server() against the integrated server's first player,
 * so plan needs single-player. The lock and watch flags are shared with clientTick, which pins the
 * view and logs roll state each tick.
 */
package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.Keys;
import com.melberel.jjk.compat.cr.CrClient;
import com.melberel.jjk.compat.cr.CrCommon;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Scripted combat roll scenario. Each step is handed to the step sink with its
 * delay, commands go to the command sink and screenshots to the shot sink.
 * Every roll is shot twice (suffixed _a/_b), and while watching, the roll and
 * animation state is logged each client tick.
 */
public final class CrAutoTest {

    /**
     * Layer id under which clientTick looks up the combat roll animation on the local player.
     */
    private static final Identifier ROLL = Identifier.fromNamespaceAndPath("combat_roll", "roll");
    /**
     * Sinks stored by plan; every helper routes through them, so they must be set before any step
     * is queued.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> shot;
    private static Consumer<String> command;
    /**
     * lock makes clientTick force the rotation in yaw and pitch each tick; watch turns on the
     * per-tick log.
     */
    private static boolean watch, lock;
    private static float yaw;
    private static float pitch = 8;
    /**
     * Counts only watched ticks and is never reset, so t keeps rising across all rolls.
     */
    private static int tick;

    public static void plan(BiConsumer<Integer, Runnable> stepSink,
                            Consumer<String> commandSink, Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        command = commandSink;

        // Registered before any step is queued so a later camera() lock takes hold on the next
        // client tick.
        NeoForge.EVENT_BUS.addListener(CrAutoTest::clientTick);

        // 0. loadout + wiring diagnostic
        JJK.LOGGER.info("[CR] combat roll loaded={}", CombatRollCompat.loaded());
        step(5, () -> JJK.LOGGER.info("[CR] roll key={} (move 1 key={})", CrClient.rollKey(), Keys.SLOTS[0].getKey().getName()));
        step(5, () -> command.accept("gamemode survival @s"));
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(5, () -> command.accept("jjk refill @s"));

        // 1. stage: caster placed, one stationary spirit nearby
        stage();

        // 2. roll, third-person front
        step(10, () -> camera(CameraType.THIRD_PERSON_FRONT, 0, 8));
        // Watching starts once the first camera is set, so the log covers every roll that follows.
        step(1, () -> watch = true);
        roll("cr_plain_front");

        // 3. roll in first person
        step(25, () -> camera(CameraType.FIRST_PERSON, 0, 8));
        roll("cr_plain_fp");

        // 4. charge the first move, roll mid-charge, then release
        step(25, () -> camera(CameraType.THIRD_PERSON_FRONT, 90, 8));
        // Presses the first move without releasing it, so the roll below happens during the
        // charge; charging() logs the charge state on each side.
        step(10, () -> cast(0, true));                            // begin charging
        step(3, () -> shot.accept("cr_charge_before"));
        step(1, () -> charging("before roll"));
        roll("cr_charge_roll");                                    // roll mid-charge
        step(1, () -> charging("after roll"));
        step(3, () -> shot.accept("cr_charge_after"));
        step(20, () -> cast(0, false));                            // release

        // 5. i-frames: compare the health lost when hit while rolling vs.
        //    when hit without.
        step(30, () -> {                                     // let the cast finish
        });
        // Dropping the technique and clearing resistance keeps the health comparison below to the
        // raw hit damage.
        step(5, () -> command.accept("jjk technique @s none"));
        step(5, () -> command.accept("effect clear @s resistance"));
        step(5, () -> server(p -> CrCommon.setInvulnerableTicksForTest(10)));
        // Full health before the hits, so the before and after values are not capped at the
        // maximum.
        step(15, () -> server(p -> p.setHealth(p.getMaxHealth())));
        step(1, () -> CrClient.pressRoll(true));                   // hold the roll...
        step(2, () -> CrClient.pressRoll(false));                  // ...and release it
        // The staged spirit sits about 7.2 blocks from the caster (offsets 4 and 6), inside the
        // 10-block search; if none is found no hit is dealt and health logs unchanged.
        step(30, () -> server(p -> {                               // now get hit
            CursedSpirit oni = (CursedSpirit) p.level()
                .getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(10))
                .stream().findFirst().orElse(null);
            float before = p.getHealth();
            if (oni != null) p.hurtServer(p.level(), p.level().damageSources().mobAttack(oni), 6f);
            JJK.LOGGER.info("[CR] i-frames: rolling={} health {} -> {} after a curse hit",
                CombatRollCompat.isRolling(p), before, p.getHealth());
        }));
        // Control hit with no roll queued; the test invulnerability is reset to 0 afterwards.
        step(5, () -> server(p -> {                                // control: no roll
            CursedSpirit oni = (CursedSpirit) p.level()
                .getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(10))
                .stream().findFirst().orElse(null);
            float before = p.getHealth();
            if (oni != null) p.hurtServer(p.level(), p.level().damageSources().mobAttack(oni), 6f);
            JJK.LOGGER.info("[CR] no roll: rolling={} health {} -> {} after a curse hit",
                CombatRollCompat.isRolling(p), before, p.getHealth());
            CrCommon.setInvulnerableTicksForTest(0);
        }));

        // 6. log the roll recharge rate under several techniques
        step(5, () -> server(p -> JJK.LOGGER.info("[CR] recharge (limitless) = {}", CrCommon.recharge(p))));
        // Each switch waits 30 before the next recharge read.
        step(30, () -> command.accept("jjk technique @s heavenly"));
        step(5,  () -> server(p -> JJK.LOGGER.info("[CR] recharge (heavenly) = {}", CrCommon.recharge(p))));
        step(30, () -> command.accept("jjk technique @s projection_sorcery"));
        step(5,  () -> server(p -> JJK.LOGGER.info("[CR] recharge (projection sorcery) = {}", CrCommon.recharge(p))));
        step(30, () -> command.accept("jjk technique @s limitless"));
        step(5,  () -> server(p -> JJK.LOGGER.info("[CR] recharge (back to limitless) = {}", CrCommon.recharge(p))));

        // 7. roll while flying
        step(5, () -> server(p -> {
            // onUpdateAbilities sends the changed flags to the client. The teleport puts the
            // caster 3 blocks above the stage height, facing yaw 90.
            p.getAbilities().mayfly = true;
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.teleportTo(p.level(), 0.5, 203, 0.5, Set.of(), 90, 8, true);
        }));
        // Reads the client-side flag to confirm the flying state reached the client.
        step(10, () -> JJK.LOGGER.info("[CR] flying={}", Minecraft.getInstance().player.getAbilities().flying));
        roll("cr_flying");

        // Ends the script: stops logging, frees the camera and restores first person.
        step(10, () -> {
            watch = false;
            lock = false;
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        });
    }

    /** Press and release the roll, then take two screenshots. */
    private static void roll(String name) {
        // Press, release two later, then shoot twice, one and two further on, so each roll is
        // caught at two moments as _a and _b.
        step(1, () -> {
            JJK.LOGGER.info("[CR] roll -> {}", name);
            CrClient.pressRoll(true);
        });
        step(2, () -> CrClient.pressRoll(false));
        step(1, () -> shot.accept(name + "_a"));
        step(2, () -> shot.accept(name + "_b"));
    }

    /**
     * Runs on the server thread, so the line logs after the step that queued it.
     */
    private static void charging(String when) {
        server(p -> JJK.LOGGER.info("[CR] {}: charging='{}'", when,
            SorcererManager.data(p).charging()));
    }

    private static void step(int delay, Runnable r) { step.accept(delay, r); }

    /** Clear other entities and spawn one stationary spirit near the caster. */
    private static void stage() {
        // Removing every non-player entity leaves the staged spirit as the only one the hit steps
        // can find.
        step(3, () -> command.accept("kill @e[type=!player]"));
        step(3, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 5, true)));
        step(5, () -> server(p -> {
            // create may return null; the step then spawns nothing. With no AI and persistence
            // set, the spirit stays in place and does not despawn.
            CursedSpirit s = (CursedSpirit) ModEntities.spirit(SpiritKind.STONE_ONI).create(p.level(), EntitySpawnReason.COMMAND);
            if (s == null) return;
            s.snapTo(4.5, 200, 6.5, 150, 0);
            s.setNoAi(true);
            s.setPersistenceRequired();
            p.level().addFreshEntity(s);
        }));
    }

    /**
     * Only stores state; the rotation is applied by clientTick on every tick while lock holds.
     */
    private static void camera(CameraType type, float y, float p) {
        Minecraft.getInstance().options.setCameraType(type);
        yaw = y;
        pitch = p;
        lock = true;
    }

    /**
     * Does nothing when there is no technique or no move at index; otherwise presses or releases
     * that move through Casting.
     */
    private static void cast(int index, boolean pressed) {
        server(p -> {
            var d = SorcererManager.data(p);
            var t = d.technique();
            var m = t == null ? null : t.move(index);
            if (m == null) return;
            MoveRef ref = MoveRef.of(t, m);
            if (pressed) Casting.press(p, d, ref, null);
            else Casting.release(p, d, ref, null);
        });
    }

    /**
     * execute hands the work to the server thread; getFirst takes the first listed player, the
     * only one in single-player.
     */
    private static void server(Consumer<ServerPlayer> r) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void clientTick(ClientTickEvent.Post e) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        // Current and previous rotations are both set so frame interpolation shows no sway between
        // ticks.
        if (lock) {
            p.setYRot(yaw);
            p.yRotO = yaw;
            p.setXRot(pitch);
            p.xRotO = pitch;
            p.setYHeadRot(yaw);
        }
        if (!watch) return;
        tick++;
        // The roll counts as active only when the layer exists and reports itself active.
        IAnimation roll = PlayerAnimationAccess.getPlayerAnimationLayer(p, ROLL);
        JJK.LOGGER.info("[CR] t={} roll={} technique={} anim={} owned={} onGround={}",
            tick, roll != null && roll.isActive(), BetterCombat.techniqueActive(p),
            AnimHandler.current(p), CombatRollClient.owned(p), p.onGround());
    }

    private CrAutoTest() {}
}
