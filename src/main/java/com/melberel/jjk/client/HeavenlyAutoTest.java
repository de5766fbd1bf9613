/*
 * Drives a scripted in-game check of the Heavenly Restriction moves from the client: plan()
 * receives three sinks from its caller and turns the whole run into queued delayed steps, commands
 * and screenshot names. Each step's delay counts ticks after the step before it, as the dodge logs
 * show: a step of 2 followed by one of 10 is logged as 12 ticks after the flash step. Steps either
 * act on the client (key mappings, camera, menu, move-slot packets) or hand work to the integrated
 * server thread through server(), which acts on the first listed player and logs with an [HRtest]
 * prefix. Static fields carry state between steps: the sinks, the walk start point and the lock-on
 * yaw samples.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.fx.HandFlames;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.network.ActionPayload;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.MoveRef;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Scripted test of the Heavenly Restriction technique, run inside a client
 * world: it queues steps that run commands, press move slots, log the player's
 * state on the integrated server and take screenshots.
 */
public final class HeavenlyAutoTest {

    /**
     * Queues a runnable after a delay; every step() call goes through this sink, so plan() must
     * assign it before anything is queued.
     */
    private static BiConsumer<Integer, Runnable> step;
    /**
     * Receives screenshot names such as hr12_punch; saving them is left to the caller.
     */
    private static Consumer<String> shot;
    private static Consumer<String> command;

    /** Builds the whole script into the given step, command and screenshot sinks. */
    public static void plan(BiConsumer<Integer, Runnable> stepSink,
                            Consumer<String> commandSink, Consumer<String> shotSink) {
        // The sinks are stored first because step(), walk(), flashAt() and the queued lambdas read
        // these fields.
        step = stepSink;
        command = commandSink;
        shot = shotSink;
        // Start from a clean survival player with fall damage on.
        step(5, () -> command.accept("effect clear @s"));
        step(5, () -> command.accept("gamemode survival @s"));
        step(5, () -> command.accept("gamerule fall_damage true"));
        // === awaken ===
        step(20, () -> command.accept("jjk technique @s heavenly"));
        // Logs the four move slots by key, with - for an empty slot, to confirm that the technique
        // command took effect.
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            log("heavenly={} awakened={} slots=[{}, {}, {}, {}] maxCe={}",
                    d.heavenly(), d.awakened(), key(d, 0), key(d, 1), key(d, 2), key(d, 3), d.maxCe());
        }));
        // === scaling, logged at three levels ===
        for (int lvl : new int[]{1, 20, 40}) {
            // Each level gets 25 ticks to settle before the stats are logged and the body tab is
            // shown. lvl is a fresh variable on each pass, so each lambda keeps its own level.
            step(25, () -> {
                server(p -> SorcererManager.setLevel(p, lvl));
            });
            step(2, () -> {
                server(p -> stats(p, "level " + lvl));
            });
            // ...and shown on the body tab of the menu.
            step(2, () -> openMenu("BODY"));
            step(6, () -> shot.accept("hr12_body_L" + lvl));
            // Closes the menu before the next level, so the next openMenu builds a new screen.
            step(2, () -> Minecraft.getInstance().gui.setScreen(null));
        }
        step(2, () -> openMenu("MOVES"));
        step(6, () -> shot.accept("hr12_moves_menu"));
        step(2, () -> Minecraft.getInstance().gui.setScreen(null));
        // === unarmed strikes ===
        step(2, () -> server(p -> {
            // The player stands at the origin at yaw 0, which faces +Z. The husk is 2.1 blocks
            // ahead at z 2.6 and has AI off, so it stays in reach.
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 0f, true);
            spawnHusk(p.level(), new Vec3(0.5, 200, 2.6), true);
        }));
        step(2, () -> view(CameraType.THIRD_PERSON_FRONT));
        // Swing through the player's own attack path at the husk in front.
        for (int i = 0; i < 8; i++) {
            step(6, () -> {
                server(p -> {
                    // The husk is looked up again on each swing, so if it has died or moved, the
                    // null check skips the hit.
                    LivingEntity h = nearest(p);
                    if (h != null) {
                        // The 6-tick spacing outlasts the bare-handed recharge, so every hit
                        // lands at full charge and the eight strikes are comparable.
                        p.attack(h);
                    }
                });
            });
        }
        // Queued with delay 0, so the effect counts and the screenshot follow the last swing's
        // step directly.
        step(0, () -> clientFx("punching"));
        step(0, () -> shot.accept("hr12_punch"));
        step(2, () -> view(CameraType.FIRST_PERSON));
        // === shadow step ===
        step(4, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 0f, true);
            // Food is set to 20 so that the food value logged before the press starts from a known
            // level.
            p.getFoodData().setFoodLevel(20);
            // Unlike the punching husk, this one keeps its AI on and starts 9 blocks ahead along
            // +Z.
            spawnHusk(p.level(), new Vec3(0.5, 200, 9.5), false);
        }));
        step(2, () -> server(p -> {
            LivingEntity h = nearest(p);
            // Counts husks in the same 40-block inflated box that nearest() searches.
            log("husks near: {}", p.level().getEntitiesOfClass(Husk.class, p.getBoundingBox().inflate(40)).size());
            if (h != null) {
                // Lift the husk so the step targets an airborne enemy.
                h.teleportTo(0.5, 204.5, 9.5);
                h.setYRot(180f);
                h.setYHeadRot(180f);
                h.setDeltaMovement(0, 0.2, 0);
                // Flags the husk so its new position and motion are sent to clients.
                h.needsSync = true;
                log("husk lifted to y={} onGround={}", fmt(h.getY()), h.onGround());
            }
        }));
        step(0, () -> server(p -> {
            LivingEntity h = nearest(p);
            if (h == null) {
                return;
            }
            // Aims yaw and pitch at the husk's middle before the press, so the step starts aimed
            // at the airborne target.
            face(p, h);
            log("shadow step: husk airborne={} y={} (player y={}) food={}",
                    !h.onGround(), fmt(h.getY()), fmt(p.getY()), p.getFoodData().getFoodLevel());
        }));
        // Press and release go in separate steps: one packet with pressed true, then one with
        // false.
        step(1, () -> slot(0, true));
        step(0, () -> slot(0, false));
        // Sample player and husk every tick after the press: heights, slow falling,
        // and how far the player's yaw is off the husk.
        for (int t = 1; t <= 12; t++) {
            // A fresh copy on each pass, because the lambda can only capture an effectively final
            // variable.
            int tt = t;
            step(1, () -> server(p -> {
                LivingEntity h = nearest(p);
                if (h == null) {
                    return;
                }
                // Vector from the player's eyes to 60% of the husk's height. With the husk 9
                // blocks along +Z and level, atan2(9, 0) is 90 degrees, and minus 90 gives yaw 0,
                // so off-target reads 0 when the player faces it.
                Vec3 d = h.position().add(0, h.getBbHeight() * 0.60, 0).subtract(p.getEyePosition());
                // 57.2957763671875 turns radians into degrees. The 90 is subtracted because atan2
                // measures from +X, while yaw 0 faces +Z.
                float want = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90f;
                log("shadow step t+{}: player y={} slowFall={} | husk y={} slowFall={} onGround={} | player yaw={} off-target={}deg dist={}",
                        tt, fmt(p.getY()), eff(p), fmt(h.getY()), eff(h), h.onGround(),
                        fmt(p.getYRot()), fmt(Mth.wrapDegrees(want - p.getYRot())), fmt(p.distanceTo(h)));
            }));
            // The shadow-step screenshot is queued with delay 0, right after the t+2 sample.
            if (t == 2) {
                step(0, () -> shot.accept("hr12_shadowstep"));
            }
        }
        step(10, () -> command.accept("kill @e[type=!player]"));
        // === adrenaline: timed walks without and with it ===
        step(5, () -> server(p -> p.teleportTo(p.level(), -20.5, 200, -30.5, Set.of(), 0f, 0f, true)));
        walk("walk (no adrenaline)", false);
        step(5, () -> server(p -> p.teleportTo(p.level(), -20.5, 200, -30.5, Set.of(), 0f, 0f, true)));
        // Slot 1 is pressed only before the second walk, the one logged as with adrenaline.
        step(3, () -> slot(1, true));
        step(0, () -> slot(1, false));
        step(0, () -> view(CameraType.THIRD_PERSON_BACK));
        walk("walk (adrenaline)", true);
        step(0, () -> view(CameraType.FIRST_PERSON));
        // Runs 130 ticks after the adrenaline walk ends, which is 6.5 s at 20 ticks per second.
        // The press came 30 ticks earlier still, from the walk's 10 + 20 ticks.
        step(130, () -> server(p -> log("adrenaline after 6.5 s: speed attr={}",
                fmt4(p.getAttributeValue(Attributes.MOVEMENT_SPEED)))));
        // === lock-on ===
        step(5, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 0f, true);
            // The husk sits 7 blocks along +Z with AI off, the point where the orbit below starts.
            spawnHusk(p.level(), new Vec3(0.5, 200, 7.5), true);
        }));
        step(3, () -> slot(2, true));
        step(0, () -> slot(2, false));
        // Resets the samples after the lock press and before the orbit, so earlier values do not
        // leak in. NaN marks that no yaw has been seen yet.
        step(0, () -> {
            YAWS.clear();
            ERRS.clear();
            lastYaw = Float.NaN;
        });
        // Move the husk around the player at a fixed radius of 7 blocks.
        for (int t = 0; t < 80; t++) {
            int tt = t;
            step(1, () -> {
                server(p -> {
                    LivingEntity h = nearest(p);
                    if (h == null) {
                        return;
                    }
                    // The angle starts at 90 degrees, so at tt 0 cos is 0 and sin is 1, and the
                    // husk stays at (0.5, 200, 7.5). It then advances 1.3 degrees a tick, about
                    // 0.16 blocks of arc at radius 7, and reaches 192.7 degrees at tt 79.
                    double a = Math.toRadians(90 + tt * 1.3);
                    h.snapTo(0.5 + Math.cos(a) * 7, 200, 0.5 + Math.sin(a) * 7, h.getYRot(), 0);
                });
                // lockTick runs on the client in the same step, while the husk move is queued onto
                // the server thread.
                lockTick(tt);
            });
            // Screenshot midway through the orbit, after the t 40 sample.
            if (t == 40) {
                step(0, () -> shot.accept("hr12_lockon"));
            }
        }
        // Summarises the samples that lockTick gathered in YAWS and ERRS.
        step(0, HeavenlyAutoTest::lockSummary);
        // Move the target out of range, then bring it back and press again.
        step(2, () -> server(p -> {
            LivingEntity h = nearest(p);
            if (h != null) {
                // Moves the husk to 30 blocks along +Z, well beyond the 7-block orbit, to see
                // whether the lock holds.
                h.snapTo(0.5, 200, 30.5, 0, 0);
            }
        }));
        step(5, () -> log("after moving the mob 30 blocks away: locked={}", lockedClient()));
        step(2, () -> server(p -> {
            LivingEntity h = nearest(p);
            if (h != null) {
                h.snapTo(0.5, 200, 6.5, 0, 0);
            }
            // The player returns to the origin facing +Z, with the husk 6 blocks ahead, before the
            // next press.
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 0f, true);
        }));
        // Waits 25 ticks before pressing; the two presses are then 8 ticks apart, with the lock
        // state logged 5 ticks after each.
        step(25, () -> slot(2, true));
        step(0, () -> slot(2, false));
        step(5, () -> log("pressed again: locked={}", lockedClient()));
        step(3, () -> slot(2, true));
        step(0, () -> slot(2, false));
        step(5, () -> log("pressed a third time: locked={}", lockedClient()));
        step(5, () -> command.accept("kill @e[type=!player]"));
        // === Flash Step in each held direction ===
        flash("forward", Minecraft.getInstance().options.keyUp, false);
        flash("back", Minecraft.getInstance().options.keyDown, true);
        flash("left", Minecraft.getInstance().options.keyLeft, false);
        flash("right", Minecraft.getInstance().options.keyRight, false);
        // No key held at all.
        flash("none (forward)", null, false);
        // A stone brick wall in front of the next start point.
        step(2, () -> server(p -> {
            ServerLevel level = p.level();
            // The wall is seven blocks wide (x -3 to 3) and four high (y 200 to 203) at z -17.
            // Flag 2 sends the change to clients.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-3, 200, -17), new BlockPos(3, 203, -17))) {
                level.setBlock(b, Blocks.STONE_BRICKS.defaultBlockState(), 2);
            }
        }));
        // Starts at z -21.5 with yaw 0, facing +Z toward the wall.
        flashAt("forward into a wall 2.5 blocks ahead", Minecraft.getInstance().options.keyUp,
                new Vec3(0.5, 200, -21.5), 0f);
        // After 40 ticks, moves to a fresh start at (10.5, 200, 10.5) for the dodge checks.
        step(40, () -> server(p -> p.teleportTo(p.level(), 10.5, 200, 10.5, Set.of(), 0f, 0f, true)));
        step(3, () -> slot(3, true));
        step(0, () -> slot(3, false));
        // Hits shortly after the flash step and once the dodge has ended.
        step(2, () -> server(p -> {
            float before = p.getHealth();
            // A generic 6-point hit; the logged health change shows whether the dodge still holds
            // 2 ticks after the release packet.
            p.hurtServer(p.level(), p.damageSources().generic(), 6f);
            log("dodge: hit 2 ticks after the flash step: health {} -> {}", fmt(before), fmt(p.getHealth()));
        }));
        step(10, () -> server(p -> {
            float before = p.getHealth();
            // The same hit 10 ticks later, 12 after the flash step, for comparison with the first.
            p.hurtServer(p.level(), p.damageSources().generic(), 6f);
            log("dodge over: hit 12 ticks after: health {} -> {}", fmt(before), fmt(p.getHealth()));
        }));
        // Press Flash Step on low hunger.
        step(40, () -> server(p -> {
            // Food is set to 2 forty ticks after the second hit, and Flash Step is pressed 2 ticks
            // after that.
            p.getFoodData().setFoodLevel(2);
            log("hunger set to {}", p.getFoodData().getFoodLevel());
        }));
        step(2, () -> slot(3, true));
        step(0, () -> slot(3, false));
        step(5, () -> server(p -> {
            log("after pressing Flash Step at hunger 2: food={} cooldown={}",
                    p.getFoodData().getFoodLevel(),
                    SorcererManager.data(p).cooldown("heavenly/flash_step"));
        }));
        // Food is restored to 20 so the low hunger does not carry into the falls.
        step(2, () -> server(p -> p.getFoodData().setFoodLevel(20)));
        // === falls with HR, with Limitless and after a reset ===
        fall("HR (awakened)");
        // The same fall is repeated after switching technique and again after a reset, so the
        // three health drops can be compared.
        step(5, () -> command.accept("jjk technique @s limitless"));
        fall("Limitless (awakened)");
        step(5, () -> command.accept("jjk reset @s"));
        step(30, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            log("reset: awakened={} heavenly={} maxHealth={} armor={} speed={} (HR body removed)",
                    d.awakened(), d.heavenly(), fmt(p.getMaxHealth()),
                    fmt(p.getAttributeValue(Attributes.ARMOR)),
                    fmt4(p.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        }));
        // Extra health before the unawakened fall.
        step(2, () -> command.accept("effect give @s health_boost 60 4 true"));
        // Follows health_boost amplifier 4 (level V for 60 s, which adds 20 max health). Instant
        // health amplifier 5 is given after it, so the raised maximum can be filled.
        step(2, () -> command.accept("effect give @s instant_health 1 5 true"));
        fall("unawakened");
        // === Toji ===
        step(5, () -> command.accept("jjk technique @s heavenly"));
        // Clears effects so the earlier health boost does not carry over, and the slow-falling
        // durations logged below start from none.
        step(5, () -> command.accept("effect clear @s"));
        // Spawn Toji 4 blocks ahead at the same height.
        step(20, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 0f, true);
            ServerLevel level = p.level();
            // The NPC is created from the TOJI kind and cast to SorcererNpc; a null result skips
            // the spawn.
            SorcererNpc n = (SorcererNpc) NpcSetup.type(NpcKind.TOJI).create(level, EntitySpawnReason.COMMAND);
            if (n == null) {
                return;
            }
            // Placed four blocks along +Z at yaw 180, facing back toward the player at the origin.
            n.snapTo(0.5, 200, 4.5, 180f, 0f);
            // Kept from despawning while the test runs.
            n.setPersistenceRequired();
            level.addFreshEntity(n);
        }));
        step(0, () -> server(p -> {
            // Hits each SorcererNpc found within the 20-block box and jumps after each hit.
            for (SorcererNpc n : p.level().getEntitiesOfClass(SorcererNpc.class, p.getBoundingBox().inflate(20))) {
                p.attack(n);
                // Jump right after the hit.
                p.setDeltaMovement(0, 0.9, 0);
                // Flags the player so the upward motion is sent to the client.
                p.needsSync = true;
                log("hit Toji at {} (and jumped)", fmt(n.position().y));
            }
        }));
        // Sample Toji's position, facing and slow falling every tick.
        for (int t = 1; t <= 12; t++) {
            int tt = t;
            // Each sample is queued with delay 0 and logs every SorcererNpc within 30 blocks.
            step(0, () -> server(p -> {
                for (SorcererNpc n : p.level().getEntitiesOfClass(SorcererNpc.class, p.getBoundingBox().inflate(30))) {
                    // The aim point is 1.1 blocks above the player's feet, measured from Toji's
                    // eyes. Off-player is the yaw Toji would need minus its actual yaw, wrapped
                    // into -180..180.
                    Vec3 d = p.position().add(0, 1.1, 0).subtract(n.getEyePosition());
                    float want = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90f;
                    log("toji t+{}: pos={} yaw={} off-player={}deg pitch={} slowFall toji={} player={}",
                            tt, fmtV(n.position()), fmt(n.getYRot()),
                            fmt(Mth.wrapDegrees(want - n.getYRot())),
                            fmt(n.getXRot()), eff(n), eff(p));
                }
            }));
        }
        // Clears Toji and any other non-player entity before the final log.
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> log("done"));
    }

    /**
     * Start point of the current walk; one step inside walk() writes it and a later step reads it.
     */
    private static Vec3 walkFrom;

    /**
     * Walks forward and logs the horizontal distance covered in 20 ticks, which
     * is also the speed in blocks per second.
     */
    private static void walk(String tag, boolean screenshot) {
        // The key stays held from here until the last step of the walk releases it.
        step(0, () -> Minecraft.getInstance().options.keyUp.setDown(true));
        // Walks for 10 ticks before the start point is taken, so the measured window begins once
        // the player is already moving.
        step(10, () -> {});
        step(0, () -> {
            LocalPlayer p = Minecraft.getInstance().player;
            walkFrom = p.position();
        });
        step(20, () -> {});
        step(0, () -> {
            LocalPlayer p = Minecraft.getInstance().player;
            // Only horizontal distance counts, so vertical movement is ignored. At 20 ticks per
            // second, the distance over 20 ticks equals blocks per second: 4.3 blocks logs as 4.30
            // blocks/s.
            double dist = p.position().subtract(walkFrom).horizontalDistance();
            log("{}: {} blocks in 20 ticks = {} blocks/s, speed attr {}",
                    tag, fmt(dist), fmt(dist), fmt4(p.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (screenshot) {
                shot.accept("hr12_adrenaline");
            }
            Minecraft.getInstance().options.keyUp.setDown(false);
        });
    }

    /** One Flash Step press from the origin with the given key held. */
    private static void flash(String name, KeyMapping key, boolean screenshot) {
        // Always starts from (0.5, 200, 0.5) at yaw 0, facing +Z.
        flashAt(name, key, new Vec3(0.5, 200, 0.5), 0f);
    }

    /**
     * Teleports the player, holds the key, logs the input the server received,
     * then presses Flash Step and releases the key.
     */
    private static void flashAt(String name, KeyMapping key, Vec3 at, float yaw) {
        // Pauses 35 ticks before each run, then teleports with the given yaw.
        step(35, () -> server(p -> p.teleportTo(p.level(), at.x, at.y, at.z, Set.of(), yaw, 0f, true)));
        step(2, () -> {
            if (key != null) {
                key.setDown(true);
            }
        });
        // Logged 2 ticks after the key is held, from the server's last received client input, to
        // confirm the held direction reached the server before the press.
        step(2, () -> server(p -> {
            Input in = p.getLastClientInput();
            log("flash step '{}': input fwd={} back={} left={} right={} yaw={}",
                    name, in.forward(), in.backward(), in.left(), in.right(), fmt(p.getYRot()));
        }));
        // Press and release of slot 3 are queued back to back with delay 0, while the key is still
        // held.
        step(0, () -> slot(3, true));
        step(0, () -> slot(3, false));
        // Third-person view for the backward step.
        step(2, () -> {
            // Set 2 ticks after the press, so the next step's screenshot shows the player from
            // behind.
            if (name.startsWith("back")) {
                Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        });
        step(0, () -> {
            if (key != null) {
                key.setDown(false);
            }
            // Screenshots only for the backward and wall cases.
            if (name.startsWith("back") || name.contains("wall")) {
                // Names become hr12_flash_wall or hr12_flash_back; the wall case is matched by the
                // word wall in its name.
                shot.accept("hr12_flash_" + (name.contains("wall") ? "wall" : "back"));
            }
        });
        // Returns to first person after every run, whichever view was set.
        step(2, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
    }

    /** Drops the player from y=230 and logs health before and after landing. */
    private static void fall(String tag) {
        step(20, () -> {
            server(p -> {
                // Every fall starts from the same spot and height, 20 ticks after the previous
                // step.
                p.teleportTo(p.level(), 20.5, 230, 20.5, Set.of(), 0f, 0f, true);
                p.setDeltaMovement(Vec3.ZERO);
                // Velocity and fall distance are cleared, so landing damage depends only on the
                // drop from this height.
                p.resetFallDistance();
                log("fall {}: from y=230 (30 blocks), health {} / {}",
                        tag, fmt(p.getHealth()), fmt(p.getMaxHealth()));
            });
        });
        // Allows 70 ticks, or 3.5 s, for the drop before the landing is checked.
        step(70, () -> {});
        step(0, () -> {
            server(p -> {
                log("fall {}: landed y={} onGround={} health {} / {}",
                        tag, fmt(p.getY()), p.onGround(), fmt(p.getHealth()), fmt(p.getMaxHealth()));
            });
        });
    }

    /**
     * NaN means there is no earlier sample, so the first tick logs a delta of 0.
     */
    private static float lastYaw = Float.NaN;
    /**
     * Per-tick yaw changes from t 1 on. ERRS holds the matching yaw errors at the same indices,
     * NaN when nothing was locked.
     */
    private static final List<Float> YAWS = new ArrayList<>();
    private static final List<Float> ERRS = new ArrayList<>();

    /**
     * One tick of the lock-on run, read on the client: records the yaw change
     * since the last tick and the yaw error to the locked target.
     */
    private static void lockTick(int t) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // The client-side lock target; null when not locked, which leaves err as NaN.
        LivingEntity target = HeavenlyLockOn.target();
        float yaw = p.getYRot();
        float err = Float.NaN;
        if (target != null) {
            Vec3 d = target.position().add(0, target.getBbHeight() * 0.62, 0)
                    .subtract(p.getEyePosition());
            // Aims at 62% of the target's height from the eyes. wrapDegrees keeps the error within
            // -180..180, so a turn across the 180 boundary does not read as a 360-degree jump.
            err = Mth.wrapDegrees((float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90f - yaw);
        }
        // Yaw is not wrapped here, so the delta is the raw change since the last tick.
        float delta = Float.isNaN(lastYaw) ? 0f : yaw - lastYaw;
        lastYaw = yaw;
        // t 0 only seeds lastYaw; with 80 orbit ticks, 79 deltas are kept.
        if (t > 0) {
            YAWS.add(delta);
            ERRS.add(err);
        }
        log("lock t={} locked={} yaw={} deltaYaw={} errorToTarget={} pitch={}",
                t, target != null, fmt(yaw), fmt(delta), fmt(err), fmt(p.getXRot()));
    }

    /**
     * Logs the largest per-tick yaw change, the largest change of that between
     * ticks, and the average and largest error once settled.
     */
    private static void lockSummary() {
        float maxDelta = 0f;
        float maxJerk = 0f;
        float maxErr = 0f;
        float sumErr = 0f;
        int n = 0;
        for (int i = 0; i < YAWS.size(); i++) {
            maxDelta = Math.max(maxDelta, Math.abs(YAWS.get(i)));
            // Jerk needs a previous delta, so it starts at index 1.
            if (i > 0) {
                maxJerk = Math.max(maxJerk, Math.abs(YAWS.get(i) - YAWS.get(i - 1)));
            }
            // Steady state only: the first ticks are still turning toward the target.
            if (i >= 10 && !Float.isNaN(ERRS.get(i))) {
                // Index 10 holds tick t 11, so the first ten recorded ticks are excluded.
                maxErr = Math.max(maxErr, Math.abs(ERRS.get(i)));
                sumErr += Math.abs(ERRS.get(i));
                n++;
            }
        }
        // n is 0 when every steady-state tick was unlocked or fewer than 11 ticks were recorded;
        // the average then logs 0 instead of dividing by zero.
        log("lock summary: {} ticks, max |deltaYaw|/tick={} deg, max change of deltaYaw between "
                        + "ticks={} deg, steady-state |error| avg={} max={} deg",
                YAWS.size(), fmt(maxDelta), fmt(maxJerk),
                fmt(n == 0 ? 0.0 : sumErr / n), fmt(maxErr));
    }

    /** Whether this client currently has a lock-on target. */
    private static boolean lockedClient() {
        // Reads the same client-side target as lockTick, so it reports the client's view of the
        // lock.
        return HeavenlyLockOn.target() != null;
    }

    /** Logs the local player's aura cube count (read by reflection) and hand flames. */
    private static void clientFx(String tag) {
        var p = Minecraft.getInstance().player;
        int id = p.getId();
        String vox = "?";
        try {
            // Looked up by name and called through reflection. Any exception in the lookup or call
            // is logged as n/a with its class name, and the run continues.
            Method m = Class.forName("com.melberel.jjk.client.fx.VoxelAura")
                    .getDeclaredMethod("debugCount", int.class);
            m.setAccessible(true);
            // debugCount is static, hence the null receiver; it is passed the player's entity id.
            vox = String.valueOf(m.invoke(null, id));
        } catch (Exception e) {
            vox = "n/a (" + e.getClass().getSimpleName() + ")";
        }
        log("{}: player aura cubes={} hand flames={}", tag, vox, HandFlames.debugInfo(id));
    }

    /** Opens the sorcerer menu on the named tab by setting its remembered tab through reflection. */
    private static void openMenu(String tab) {
        try {
            Class<?> c = SorcererScreen.class;
            // lastTab is a static field of enum type, set with a null receiver. The constant whose
            // name matches tab is stored, and an unmatched name leaves the field unchanged.
            Field f = c.getDeclaredField("lastTab");
            f.setAccessible(true);
            for (Object o : f.getType().getEnumConstants()) {
                if (((Enum<?>) o).name().equals(tab)) {
                    f.set(null, o);
                }
            }
        } catch (Exception e) {
            JJK.LOGGER.warn("[HRtest] tab", e);
        }
        // The screen is built after the field is set, and also when reflection failed.
        Minecraft.getInstance().gui.setScreen(new SorcererScreen());
    }

    /**
     * Logs the player's attributes at one level. Hearts are max health halved, so 40 health is 20
     * hearts, and speed shows both the current and base values.
     */
    private static void stats(ServerPlayer p, String tag) {
        log("{}: maxHealth={} ({} hearts) armor={} toughness={} speed={} (base {}) "
                        + "attackDamage={} attackSpeed={} jump={} knockbackRes={} step={}",
                tag,
                fmt(p.getMaxHealth()), fmt(p.getMaxHealth() / 2),
                fmt(p.getAttributeValue(Attributes.ARMOR)),
                fmt(p.getAttributeValue(Attributes.ARMOR_TOUGHNESS)),
                fmt4(p.getAttributeValue(Attributes.MOVEMENT_SPEED)),
                fmt4(p.getAttributeBaseValue(Attributes.MOVEMENT_SPEED)),
                fmt(p.getAttributeValue(Attributes.ATTACK_DAMAGE)),
                fmt(p.getAttributeValue(Attributes.ATTACK_SPEED)),
                fmt4(p.getAttributeValue(Attributes.JUMP_STRENGTH)),
                fmt(p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)),
                fmt(p.getAttributeValue(Attributes.STEP_HEIGHT)));
    }

    private static void spawnHusk(ServerLevel level, Vec3 at, boolean noAi) {
        // Discards husks within 64 blocks of the spot first, so an older husk is not picked by
        // nearest() instead.
        for (Husk old : level.getEntitiesOfClass(Husk.class, new AABB(at, at).inflate(64))) {
            old.discard();
        }
        var h = EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND);
        if (h == null) {
            return;
        }
        // Yaw 180 faces -Z, back toward a player standing at the origin.
        h.snapTo(at.x, at.y, at.z, 180f, 0f);
        // With noAi true the husk neither moves nor attacks on its own.
        h.setNoAi(noAi);
        h.setPersistenceRequired();
        level.addFreshEntity(h);
    }

    private static LivingEntity nearest(ServerPlayer p) {
        LivingEntity best = null;
        // Searches only husks in a box 40 blocks out from the player. Returns null when there are
        // none; on a tie, the first one found is kept.
        for (Husk h : p.level().getEntitiesOfClass(Husk.class, p.getBoundingBox().inflate(40))) {
            if (best == null || h.distanceTo(p) < best.distanceTo(p)) {
                best = h;
            }
        }
        return best;
    }

    /** Turns the player toward the entity's middle: yaw and pitch. */
    private static void face(ServerPlayer p, LivingEntity e) {
        Vec3 d = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(p.getEyePosition());
        float yaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90f;
        // Pitch is the negated elevation angle, so a target above the eyes gives a negative pitch,
        // which looks up.
        float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * 57.2957763671875);
        // Teleporting to the current position applies the new yaw and pitch without moving the
        // player.
        p.teleportTo(p.level(), p.getX(), p.getY(), p.getZ(), Set.of(), yaw, pitch, true);
    }

    private static void view(CameraType type) {
        Minecraft.getInstance().options.setCameraType(type);
    }

    private static void slot(int i, boolean pressed) {
        // Sends one packet per press or release, carrying 0, the slot index and the pressed state.
        ClientPacketDistributor.sendToServer(new ActionPayload(0, i, pressed));
    }

    private static String key(SorcererData d, int i) {
        MoveRef r = d.slot(i);
        // - stands for an empty slot.
        return r == null ? "-" : r.key();
    }

    private static int eff(LivingEntity e) {
        MobEffectInstance i = e.getEffect(MobEffects.SLOW_FALLING);
        // Remaining slow-falling ticks, or 0 when the effect is absent.
        return i == null ? 0 : i.getDuration();
    }

    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // Runs on the integrated server thread and always acts on the first player in the list, so
        // the test expects a single-player world with the integrated server running.
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().get(0)));
    }

    private static void step(int delay, Runnable r) {
        // Forwards to the sink that plan() stored.
        step.accept(delay, r);
    }

    private static void log(String msg, Object... args) {
        // The prefix tags every line of this test in the shared logger; the arguments fill the {}
        // placeholders.
        JJK.LOGGER.info("[HRtest] " + msg, args);
    }

    /**
     * Two decimals for most values; fmt4 keeps four for small values such as movement speed.
     */
    private static String fmt(double v) { return String.format("%.2f", v); }
    private static String fmt4(double v) { return String.format("%.4f", v); }
    private static String fmtV(Vec3 v) {
        return String.format("(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private HeavenlyAutoTest() {
    }
}
