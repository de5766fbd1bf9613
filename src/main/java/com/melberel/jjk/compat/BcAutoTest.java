/*
 * Runs a scripted client-side test. plan queues timed steps through the supplied sinks, and those
 * steps issue commands, set the camera, click attack, cast a move on the server thread and take
 * screenshots. The stages cover swords, casting mid-swing, unarmed, heavenly restriction and dual
 * wielding. Static fields carry state between the queued steps and the clientTick listener: camera
 * stores an angle and sets lock so every tick pins the player's view, and watch turns on a
 * per-tick log of the attack layer and animation state. Two damage listeners log each hit that a
 * server player lands.
 */
package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.compat.bc.BcClient;
import com.melberel.jjk.compat.bc.BcCommon;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/// Scripted client test of the Better Combat integration: swings, casts and hits are logged
/// and screenshotted from several camera angles.
public final class BcAutoTest {
    /**
     * The sink that schedules each runnable with its delay. plan queues every action through it in
     * script order, and the sink decides when each one runs from its delay.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> shot;
    private static Consumer<String> command;
    /**
     * While true, clientTick counts ticks and logs the layer and animation state every tick. It is
     * set at the start of the sword stage and cleared by the last step.
     */
    private static boolean watch;
    /**
     * While true, clientTick overwrites the player's rotation with yaw and pitch every tick.
     */
    private static boolean lock;
    private static float yaw;
    private static float pitch = 8;
    private static int tick;

    /**
     * The steps read the static step, shot and command fields when they execute, so these must be
     * stored before anything runs. Each loop index is copied into a final n because the lambdas
     * need an effectively final value. n names the screenshot and, in the later stages, limits
     * shots to the first few swings while the combo keeps going.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink,
                            Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        command = commandSink;
        NeoForge.EVENT_BUS.addListener(BcAutoTest::clientTick);
        // Log each player hit at the first and at the last priority, so changes made in
        // between show up as a difference.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingIncomingDamageEvent e) -> logHit("pre", e));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingIncomingDamageEvent e) -> logHit("post", e));
        JJK.LOGGER.info("[BC] better combat loaded={}", BetterCombat.loaded());
        step(5, () -> command.accept("gamemode survival @s"));
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(5, () -> command.accept("jjk refill @s"));
        step(5, () -> command.accept("item replace entity @s weapon.mainhand with diamond_sword"));
        // --- sword combo: back, front, FP ---
        stage();
        step(10, () -> camera(CameraType.THIRD_PERSON_BACK, 0, 8));
        step(1, () -> watch = true);
        for (int i = 0; i < 3; i++) {
            final int n = i;
            step(5, BcAutoTest::attack);
            step(10, () -> shot.accept("bc_sword_back_" + n));
        }
        step(10, () -> camera(CameraType.THIRD_PERSON_FRONT, 0, 8));
        for (int i = 0; i < 2; i++) {
            final int n = i;
            step(3, BcAutoTest::attack);
            step(12, () -> shot.accept("bc_sword_front_" + n));
        }
        step(10, () -> camera(CameraType.FIRST_PERSON, 0, 8));
        for (int i = 0; i < 3; i++) {
            final int n = i;
            step(3, BcAutoTest::attack);
            step(12, () -> shot.accept("bc_sword_fp_" + n));
        }
        step(10, () -> camera(CameraType.THIRD_PERSON_FRONT, 0, 8));
        // --- casting mid-swing ---
        step(1, BcAutoTest::attack);
        step(2, () -> JJK.LOGGER.info("[BC] casting mid-swing"));
        step(3, () -> cast(0, true));
        step(1, () -> shot.accept("bc_cast_midcombo_front"));
        step(1, BcAutoTest::attack);
        step(4, () -> shot.accept("bc_cast_click_front"));
        step(10, () -> camera(CameraType.FIRST_PERSON, 0, 8));
        step(1, BcAutoTest::attack);
        step(6, () -> shot.accept("bc_cast_click_fp"));
        step(30, () -> cast(0, false));
        step(30, () -> {});
        // --- unarmed combo, front ---
        stage();
        step(5, () -> command.accept("jjk technique @s divergent_fist"));
        step(5, () -> command.accept("item replace entity @s weapon.mainhand with air"));
        step(10, () -> camera(CameraType.THIRD_PERSON_FRONT, 0, 8));
        // Six punches are thrown but only the first two are shot. Afterwards the black flash
        // chance is read on the server.
        for (int i = 0; i < 6; i++) {
            final int n = i;
            step(2, BcAutoTest::attack);
            step(10, () -> {
                if (n < 2) shot.accept("bc_fist_front_" + n);
            });
        }
        step(2, () -> server(p -> JJK.LOGGER.info("[BC] black flash chance after punches: {}",
                SorcererManager.data(p).blackFlashChance())));
        // --- heavenly restriction ---
        stage();
        step(5, () -> command.accept("jjk technique @s heavenly"));
        step(5, () -> command.accept("item replace entity @s weapon.mainhand with netherite_sword[enchantments={\"jjk:exorcism\":1}]"));
        step(10, () -> camera(CameraType.THIRD_PERSON_BACK, 0, 8));
        for (int i = 0; i < 4; i++) {
            final int n = i;
            step(3, BcAutoTest::attack);
            step(12, () -> {
                if (n < 2) shot.accept("bc_hr_back_" + n);
            });
        }
        // --- dual wield ---
        stage();
        step(5, () -> command.accept("item replace entity @s weapon.offhand with iron_sword[enchantments={\"jjk:nullify\":1}]"));
        step(10, () -> camera(CameraType.THIRD_PERSON_FRONT, 0, 8));
        for (int i = 0; i < 6; i++) {
            final int n = i;
            step(3, BcAutoTest::attack);
            step(12, () -> {
                if (n < 3) shot.accept("bc_dual_front_" + n);
            });
        }
        step(10, () -> camera(CameraType.FIRST_PERSON, 0, 8));
        for (int i = 0; i < 2; i++) {
            final int n = i;
            step(3, BcAutoTest::attack);
            step(12, () -> shot.accept("bc_dual_fp_" + n));
        }
        step(10, () -> {
            watch = false;
            lock = false;
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        });
    }

    /**
     * Forwards to the stored sink. It throws NullPointerException if plan has not set the sink
     * yet.
     */
    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /**
     * Resets the arena for a stage. It removes every non-player entity and puts the player at
     * (0.5, 200, 0.5) with yaw 0 and pitch 5. It then spawns a stone oni spirit at (1.9, 200, 2.4)
     * facing yaw 150, with no AI and persistence required so it stands still and stays. If create
     * returns null, the spawn is skipped.
     */
    private static void stage() {
        step(3, () -> command.accept("kill @e[type=!player]"));
        step(3, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 5, true)));
        step(5, () -> server(p -> {
            var s = ModEntities.spirit(SpiritKind.STONE_ONI).create(p.level(),
                    EntitySpawnReason.COMMAND);
            if (s == null) return;
            s.snapTo(1.9, 200, 2.4, 150, 0);
            s.setNoAi(true);
            s.setPersistenceRequired();
            p.level().addFreshEntity(s);
        }));
    }

    /**
     * Switches the view and stores the angle that clientTick then enforces; every call in plan
     * passes yaw 0 and pitch 8.
     */
    private static void camera(CameraType type, float y, float p) {
        Minecraft.getInstance().options.setCameraType(type);
        yaw = y;
        pitch = p;
        lock = true;
    }

    private static void attack() {
        // Registers one click on the key bound to attack, so the swing goes through the client's
        // normal input handling.
        KeyMapping.click(Minecraft.getInstance().options.keyAttack.getKey());
    }

    /**
     * On the server thread, finds move index of the player's current technique and presses or
     * releases it through Casting. If there is no technique, or no move at that index, nothing
     * happens.
     */
    private static void cast(int index, boolean pressed) {
        server(p -> {
            var d = SorcererManager.data(p);
            var t = d.technique();
            var m = t == null ? null : t.move(index);
            if (m == null) return;
            var ref = MoveRef.of(t, m);
            if (pressed) Casting.press(p, d, ref, null);
            else Casting.release(p, d, ref, null);
        });
    }

    /**
     * Schedules r on the integrated server's thread with the first player in its list.
     * getSingleplayerServer is null outside a local world.
     */
    private static void server(Consumer<ServerPlayer> r) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void clientTick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null) return;
        if (lock) {
            // Setting both the current and the previous-tick rotation leaves nothing for frame
            // interpolation to blend, so screenshots show exactly the stored angle.
            p.setYRot(yaw);
            p.yRotO = yaw;
            p.setXRot(pitch);
            p.xRotO = pitch;
            p.setYHeadRot(yaw);
        }
        if (!watch) return;
        tick++;
        var attack = PlayerAnimationAccess.getPlayerAnimationLayer(p, BetterCombat.ATTACK);
        String bc = BetterCombat.loaded() ? BcClient.localState() : "absent";
        JJK.LOGGER.info("[BC] t={} bcAttack={} technique={} anim={} owned={} {}",
                tick, attack != null && attack.isActive(), BetterCombat.techniqueActive(p),
                AnimHandler.current(p), BetterCombat.armsOwned(p), bc);
    }

    /// Logs a damage event whose attacker is a player.
    private static void logHit(String phase, LivingIncomingDamageEvent e) {
        // Only hits whose source entity is a server player are logged, whatever the victim is. The
        // offhand and dual values stay false unless the server-side compat reports that it is
        // loaded.
        if (!(e.getSource().getEntity() instanceof ServerPlayer)) return;
        var v = e.getEntity();
        boolean off = false, dual = false;
        if (BetterCombatServer.loaded() && e.getSource().getEntity() instanceof ServerPlayer sp) {
            off = BcCommon.offHandAttack(sp);
            dual = BcCommon.dualWielding(sp);
        }
        JJK.LOGGER.info("[BC] hit {} {} type={} weapon={} amount={} dual={} offhand={}",
                phase, v.getType().toShortString(),
                e.getSource().typeHolder().getRegisteredName(),
                e.getSource().getWeaponItem(), e.getAmount(), dual, off);
    }

    private BcAutoTest() {}
}
