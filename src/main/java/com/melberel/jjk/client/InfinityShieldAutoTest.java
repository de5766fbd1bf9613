package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.limitless.InfinityShield;
import com.melberel.jjk.util.Hits;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;

/**
 * Self-driving test for the Infinity Shield: an end-to-end run of the shield on the player
 * (absorb hits, break, stay down, re-form, regen, the low-CE cut), then a meter-break on a
 * Six Eyes mob. Server-side steps and the assertions run on the integrated server; results
 * are logged as PASS/FAIL and screenshots are taken at key moments.
 */
public final class InfinityShieldAutoTest {
    private InfinityShieldAutoTest() {}

    // --- helpers (server-side control runs on the integrated server) ---

    private static BiConsumer<Integer, Runnable> step;

    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /**
     * Runs on the integrated server thread against its first player, so this only works in single
     * player. Failures are logged and do not stop later steps.
     */
    private static void server(Consumer<ServerPlayer> r) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                r.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                JJK.LOGGER.error("[InfShield] step failed", e);
            }
        });
    }

    private static void log(String fmt, Object... args) {
        JJK.LOGGER.info("[InfShield] " + fmt, args);
    }

    private static String pass(boolean ok) {
        return ok ? "PASS" : "FAIL";
    }

    private static String state(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        return String.format("meter %.1f/%.1f (%.0f%%) down=%s shattered=%s lowCe=%s CE %.1f HP %.1f",
                InfinityShield.meter(p, d), InfinityShield.capacity(d), InfinityShield.fraction(p, d) * 100,
                InfinityShield.isDown(p), InfinityShield.isShattered(p), InfinityShield.isLowCe(p), d.ce(),
                p.getHealth());
    }

    /** The husk credited as the source of the test hits. */
    private static Mob attacker;

    /** One hit, frames bypassed. */
    private static void hit(ServerPlayer p, float amount, boolean technique) {
        var level = p.level();
        var src = technique
                ? com.melberel.jjk.registry.ModDamage.source(level,
                        com.melberel.jjk.registry.ModDamage.TECHNIQUE, attacker, attacker)
                : level.damageSources().mobAttack(attacker);
        // Hit cooldown frames are cleared first so rapid test hits are not ignored as repeats.
        Hits.noFrames(p);
        p.hurtServer(level, src, amount);
    }

    // --- steps ---

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> command,
            Consumer<String> shot) {
        step = stepSink;
        // Fresh, isolated stage: world settings, then a stone/grass floor with air above it.
        step(5, () -> command.accept("gamerule send_command_feedback false"));
        step(5, () -> command.accept("difficulty normal"));
        step(5, () -> command.accept("time set noon"));
        step(5, () -> command.accept("weather clear"));
        step(5, () -> command.accept("gamemode survival @s"));
        step(5, () -> command.accept("fill -12 190 -12 12 198 12 stone"));
        step(5, () -> command.accept("fill -12 199 -12 12 199 12 grass_block"));
        step(5, () -> command.accept("fill -12 200 -12 12 212 12 air"));
        // Clear every non-player entity off the stage.
        step(5, () -> command.accept("kill @e[type=!player]"));
        // Resistance and health boost keep the player alive through the full hit sequence, while
        // health drops can still be checked.
        step(5, () -> command.accept("effect give @s saturation infinite 1 true"));
        step(5, () -> command.accept("effect give @s resistance infinite 3 true"));
        step(5, () -> command.accept("effect give @s health_boost infinite 4 true"));
        step(5, () -> command.accept("jjk technique @s limitless"));
        // Level 30, no Six Eyes.
        step(5, () -> command.accept("jjk level @s 30"));
        step(5, () -> command.accept("jjk refill @s"));
        // Place the player on the stage and spawn a still husk as the attacker.
        step(5, () -> server(p -> {
            // Yaw 0 and pitch 10 match the camera facing set by look(0, 10).
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
            p.setHealth(p.getMaxHealth());
            attacker = (Mob) EntityTypes.HUSK.create(p.level(), EntitySpawnReason.COMMAND);
            attacker.snapTo(2.2, 200, 1.6, 120f, 0);
            attacker.setNoAi(true);
            attacker.setPersistenceRequired();
            p.level().addFreshEntity(attacker);
            log("start: {} (capacity: level 30 no Six Eyes)", state(p));
        }));
        // Third-person front view, facing yaw 0 and looking slightly down.
        step(10, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            look(0, 10);
        });

        step(5, () -> shot.accept("infshield_0_full"));
        // Two arrows fired at the player from close range: the meter must drop.
        step(2, () -> server(p -> {
            // The meter is read before the arrows land, so the check 10 ticks later can compare
            // against it.
            MARK[0] = InfinityShield.meter(p, SorcererManager.data(p));
            for (int j = 0; j < 2; j++) {
                var arrow = new net.minecraft.world.entity.projectile.arrow.Arrow(p.level(), 0.5 + j * 0.4,
                        201.4, 8.5,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW), null);
                // The arrows spawn 8 blocks toward +Z and fly toward -Z at 2 blocks per tick, so
                // they reach the player within about 4 ticks.
                arrow.setDeltaMovement(0, 0.02, -2.0); // toward the player
                p.level().addFreshEntity(arrow);
            }
        }));
        step(10, () -> server(p -> log("arrows caught: meter {} -> {} {}",
                MARK[0], InfinityShield.meter(p, SorcererManager.data(p)),
                pass(InfinityShield.meter(p, SorcererManager.data(p)) < MARK[0]))));
        // The break sequence: repeated melee hits wear the meter down.
        for (int i = 0; i < 4; i++) {
            step(4, () -> server(p -> hit(p, 8f, false)));
        }
        step(3, () -> server(p -> log("after 4 blows: {}", state(p))));
        step(1, () -> server(p -> hit(p, 8f, false)));
        step(2, () -> shot.accept("infshield_1_strained"));
        step(2, () -> server(p -> log("strained: {}", state(p))));
        step(1, () -> server(p -> hit(p, 8f, false)));
        step(3, () -> {});
        step(1, () -> server(p -> hit(p, 7f, false)));
        step(2, () -> shot.accept("infshield_2_cracked"));
        step(6, () -> shot.accept("infshield_3_cracked_idle"));
        step(1, () -> server(p -> log("cracked: {}", state(p))));
        // Burst break: a technique hit must shatter the shield and get through.
        step(1, () -> server(p -> {
            MARK[1] = p.getHealth();
            hit(p, 16f, true);
            // Later down/re-form checks report ticks elapsed since this shatter tick.
            TICK_MARK[0] = p.level().getGameTime();
            log("technique hit: {} -> shattered {} (HP {} -> {}, hit got through {})",
                    state(p), pass(InfinityShield.isShattered(p)), MARK[1],
                    p.getHealth(), pass(p.getHealth() < MARK[1]));
        }));
        step(2, () -> shot.accept("infshield_4_shatter"));
        // While down, an ordinary blow lands.
        step(40, () -> server(p -> {
            float hp = p.getHealth();
            hit(p, 6f, false);
            log("down at +{}t: {} blow landed {}", p.level().getGameTime() - TICK_MARK[0], state(p),
                    pass(p.getHealth() < hp && InfinityShield.isDown(p)));
        }));
        step(45, () -> server(p -> log("at +{}t still down: {}",
                p.level().getGameTime() - TICK_MARK[0], pass(InfinityShield.isShattered(p)))));
        // Re-formed.
        step(20, () -> {});
        // Re-forming is checked about 124 ticks after the shatter and must come back at no less
        // than 39% of the meter.
        step(14, () -> server(p -> {
            var d = SorcererManager.data(p);
            log("at +{}t re-formed: {} {}", p.level().getGameTime() - TICK_MARK[0], state(p),
                    pass(!InfinityShield.isDown(p) && InfinityShield.fraction(p, d) >= 0.39f));
        }));
        step(4, () -> shot.accept("infshield_5_reformed"));
        // Regen: no refill right after two hits, then refilling, then full.
        step(30, () -> server(p -> {
            hit(p, 8f, false);
            hit(p, 8f, false);
            MARK[2] = InfinityShield.meter(p, SorcererManager.data(p));
            TICK_MARK[1] = p.level().getGameTime();
        }));
        // 25 ticks after the hits the meter must be unchanged within 0.01, checking for a delay
        // before refill starts.
        step(25, () -> server(p -> log("regen: +{}t after hits {} -> {} (no refill yet {})",
                p.level().getGameTime() - TICK_MARK[1], MARK[2], InfinityShield.meter(p, SorcererManager.data(p)),
                pass(Math.abs(InfinityShield.meter(p, SorcererManager.data(p)) - MARK[2]) < 0.01f))));
        step(60, () -> server(p -> log("regen: +{}t after hits {} (refilling {})",
                p.level().getGameTime() - TICK_MARK[1], InfinityShield.meter(p, SorcererManager.data(p)),
                pass(InfinityShield.meter(p, SorcererManager.data(p)) > MARK[2]))));
        step(60, () -> server(p -> log("regen: +{}t after hits {} (full {})",
                p.level().getGameTime() - TICK_MARK[1], state(p),
                pass(InfinityShield.fraction(p, SorcererManager.data(p)) >= 0.999f))));
        // Direct CE cost of an absorbed technique hit.
        step(1, () -> server(p -> { var d = SorcererManager.data(p); d.setCe(56); MARK[3] = d.ce();
            hit(p, 14f, true);
            log("CE cost of a 14-dmg technique (no Six Eyes): {} -> {}", MARK[3], d.ce()); }));
        // Below 50 CE the shield is off and a blow lands.
        step(1, () -> server(p -> log("below 50: {} off {}", state(p), pass(InfinityShield.isLowCe(p)))));
        step(1, () -> server(p -> {
            float hp = p.getHealth();
            hit(p, 6f, false);
            log("blow while off landed {} ({} -> {})", pass(p.getHealth() < hp), hp, p.getHealth());
            // Hysteresis: still off at 55 CE.
            SorcererManager.data(p).setCe(55);
        }));
        step(1, () -> server(p -> log("at 55 CE (hysteresis): {} still off {}",
                state(p), pass(InfinityShield.isLowCe(p)))));
        step(1, () -> server(p -> { var d = SorcererManager.data(p); d.setCe(61); }));
        step(2, () -> server(p -> log("at 61 CE: {} back on {}", state(p), pass(!InfinityShield.isDown(p)))));

        step(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            log("capacities: L30 {} | L30+Six Eyes {} | NPC Gojo (L40, Six Eyes, mob) {} ",
                    InfinityShield.capacity(d), cap(40, 30, true, false), cap(40, 40, true, true));
        }));

        // Six Eyes mob meter-break.
        step(5, () -> server(p -> {
            var level = p.level();
            gojo = (Mob) EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND);
            gojo.snapTo(0.5, 200, 4.5, 180, 0);
            gojo.setNoAi(true);
            gojo.setPersistenceRequired();
            level.addFreshEntity(gojo);
            // Max and current health 400, then set up as an awakened level 40 Six Eyes mob.
            gojo.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(400);
            gojo.setHealth(400);
            SorcererData d = gojo.getData(ModAttachments.SORCERER);
            d.setAwakened(true);
            d.setMob(true);
            d.setTechniques(java.util.List.of("limitless", "six_eyes"));
            d.setLevel(40);
            gojo.syncData(ModAttachments.SORCERER);
        }));
        // First person, facing the mob.
        step(10, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            look(0, 5);
        });
        for (int i = 0; i < 12; i++) {
            step(4, () -> server(p -> {
                // Hits stop once the meter breaks, so the count of 12 is only an upper limit.
                if (InfinityShield.isShattered(gojo)) return;
                var d = gojo.getData(ModAttachments.SORCERER);
                float hp = gojo.getHealth();
                Hits.noFrames(gojo);
                gojo.hurtServer(p.level(), p.level().damageSources().playerAttack(p), 24f);
                log("mob hit: meter {}/{} shattered={} HP {} -> {}",
                        InfinityShield.meter(gojo, d), InfinityShield.capacity(d),
                        InfinityShield.isShattered(gojo), hp, gojo.getHealth());
            }));
            if (i == 8) { step(1, () -> shot.accept("infshield_6_mob_strained")); }
        }
        step(2, () -> server(p -> log("mob meter broke: {}", pass(InfinityShield.isShattered(gojo)))));
        step(20, () -> log("done"));
    }

    /** Phase marker snapshots for cross-step deltas. */
    private static final float[] MARK = new float[4];

    /** Game-time marks: the shatter tick and the regen hits tick. */
    private static final long[] TICK_MARK = new long[2];

    private static float cap(int dummy, int level, boolean sixEyes, boolean mob) {
        // A new SorcererData attached to no entity, used only to read capacity for the given
        // settings.
        var d = new SorcererData();
        d.setAwakened(true);
        d.setLevel(level);
        d.setMob(mob);
        d.setTechniques(sixEyes ? java.util.List.of("limitless", "six_eyes") : java.util.List.of("limitless"));
        return InfinityShield.capacity(d);
    }

    /** The mob test target. */
    private static Mob gojo;

    /** Set the client player's facing. */
    private static void look(float yaw, float pitch) {
        var mc = Minecraft.getInstance();
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        // The previous rotation is set too, so the camera snaps straight to the angle instead of
        // interpolating toward it.
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
    }
}
