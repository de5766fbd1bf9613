/*
 * Builds a scripted, ordered series of in-game checks for the Limitless technique in a
 * singleplayer session and hands each action to caller-supplied sinks: one for timed steps, one
 * for chat commands and one for screenshots. Each step does one of four things: issues a command,
 * switches the camera, captures a named shot, or runs code on the integrated server through
 * server(). Entities and numbers produced in one step are kept in static fields and read by later
 * steps, so the steps depend on the order in which they are queued. Each verdict is logged as a
 * PASS or FAIL line with a detail string.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Scheduler;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Automated checks. Pass criteria are asserted against server-side
 *  state and logged as PASS/FAIL. */
public final class B2AutoTest {
    /**
     * Sink that receives each step's number and action; null until plan() assigns it, so step()
     * must not be called before plan().
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> command;
    /**
     * The anvil, snowball, item and zombie are spawned in one step and inspected in later ones, so
     * they are held here between steps.
     */
    private static FallingBlockEntity anvil;
    private static Projectile snowball;
    private static ItemEntity dropped;
    private static Zombie dummy;

    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /** Code-triggered actions must run on the server thread. */
    private static void server(Consumer<ServerPlayer> r) {
        // Requires an integrated server; execute() queues the action on the server thread, so the
        // surrounding step returns before the action runs.
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                // Acts on the first listed player; any exception, including a missing player or a
                // missing move, is logged and ends only this action.
                r.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                JJK.LOGGER.error("[B2] step failed", e);
            }
        });
    }

    private static void check(String what, boolean ok, Object detail) {
        JJK.LOGGER.info("[B2] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Linear search over the player's moves by id; the exception it throws for an unknown id is
     * caught and logged by server().
     */
    private static MoveRef move(SorcererData d, String id) {
        for (MoveRef r : d.allMoves()) {
            if (r.move().equals(id)) return r;
        }
        throw new IllegalStateException("no move " + id);
    }

    private static void fresh(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        // onUpdateAbilities sends the cleared flying flag to the client; without it the client
        // could keep flying.
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        // Clears cooldowns and refills CE and health so each section starts from the same full
        // state, whatever earlier casts used.
        d.clearCooldowns();
        d.setCe(d.maxCe());
        p.setHealth(p.getMaxHealth());
    }

    private static Zombie zombie(ServerPlayer p, Vec3 at) {
        ServerLevel level = p.level();
        Zombie z = EntityTypes.ZOMBIE.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        z.setPos(at.x, at.y, at.z);
        // No AI keeps the zombie where it was placed, and required persistence stops it from
        // despawning between steps.
        z.setNoAi(true);
        z.setPersistenceRequired();
        z.setSilent(true);
        // A helmet keeps it from burning in daylight.
        z.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                new net.minecraft.world.item.ItemStack(
                        net.minecraft.world.item.Items.LEATHER_HELMET));
        level.addFreshEntity(z);
        return z;
    }

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> cmd,
            Consumer<String> shot) {
        // Both sinks are stored before the first step() call, because every queued command lambda
        // reads command when it runs.
        step = stepSink;
        command = cmd;
        // === Clean slate: a floor high up, with air above it. ===
        step(5, () -> command.accept("gamemode survival"));
        step(5, () -> command.accept("time set day"));
        step(5, () -> command.accept("weather clear"));
        step(5, () -> command.accept("gamerule mobGriefing true"));
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("tp @s ~ 150 ~ 0 0"));
        // After the teleport to y 150, this lays a 25 by 25 stone floor one block below the feet.
        step(10, () -> command.accept("fill ~-12 ~-1 ~-12 ~12 ~-1 ~12 stone"));
        // Clears 21 layers of air above the floor so nothing blocks falling or flying objects.
        step(5, () -> command.accept("fill ~-12 ~ ~-12 ~12 ~20 ~12 air"));
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk level @s 40"));
        step(5, () -> command.accept("clear @s"));

        // === 1. Log the starting state, then a few samples of it. ===
        step(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            fresh(p);
            JJK.LOGGER.info("[B2] info level={} ce={}/{} techniques={}", d.level(), d.ce(),
                    d.maxCe(), d.techniqueIds());
        }));
        // Six identical sampling steps log how CE, toggles, charging and burnout change over time.
        for (int i = 0; i < 6; i++) {
            step(10, () -> server(p -> {
                var d = SorcererManager.data(p);
                JJK.LOGGER.info("[B2] info ce={} toggles={} charging='{}' burnout={} y={}",
                        d.ce(), d.toggles(), d.charging(), d.burnout(), p.getY());
            }));
        }

        // === 2. Rain dome over the body (observer). ===
        step(5, () -> command.accept("weather rain"));
        step(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT));
        step(80, () -> shot.accept("b2_rain_dome"));
        // Reads a client-side value; the check passes only when it is strictly between 0 and 12.
        step(5, () -> check("rain stops close over the head",
                LimitlessClient.lastCut > 0 && LimitlessClient.lastCut < 12,
                "cut columns=" + LimitlessClient.lastCut));
        step(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
        step(5, () -> command.accept("weather clear"));

        // === 3. Identity: renamed moves. ===
        step(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            // Joins the three resolved names with "|" so that one string comparison checks all
            // three.
            String names = move(d, "blue").resolve().name() + "|" + move(d, "red").resolve().name()
                    + "|" + move(d, "purple").resolve().name();
            check("renamed moves", names.equals("Lapse Blue|Reversal Red|Hollow Purple"), names);
        }));

        // === 4. Infinity hold (observer): anvil, item, snowball. ===
        step(60, () -> server(p -> {
            fresh(p);
            // Health is recorded after fresh(), so it is the maximum; the later check fails if the
            // player lost any.
            hpBefore = p.getHealth();
            ServerLevel level = p.level();
            // The anvil starts falling 8 blocks above the player's block position.
            anvil = FallingBlockEntity.fall(level, p.blockPosition().above(8),
                    Blocks.ANVIL.defaultBlockState());
            // A diamond dropped 6 blocks above the feet, 0.2 off in x, already moving down at 0.3
            // per tick.
            dropped = new ItemEntity(level, p.getX() + 0.2, p.getY() + 6.0, p.getZ(),
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND));
            dropped.setDeltaMovement(0, -0.3, 0);
            level.addFreshEntity(dropped);
            // The zombie, 6 blocks along +z, exists only to own the snowball.
            dummy = zombie(p, p.position().add(0.0, 0.0, 6.0));
            snowball = EntityTypes.SNOWBALL.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            snowball.setOwner(dummy);
            // The snowball starts 5 blocks along +z at eye height and moves at 1.4 per tick along
            // -z, toward the player.
            snowball.setPos(p.getX(), p.getEyeY(), p.getZ() + 5.0);
            snowball.setDeltaMovement(0.0, 0.05, -1.4);
            level.addFreshEntity(snowball);
        }));
        step(5, () -> shot.accept("b2_infinity_hold"));
        step(5, () -> server(p -> {
            // The anvil counts as held only while it is alive, has gravity switched off and is
            // still above the eyes.
            boolean anvilHeld = anvil.isAlive() && anvil.isNoGravity()
                    && anvil.getY() > p.getEyeY();
            // Neither the feet block nor the block above may have become an anvil, which rules out
            // a landing.
            boolean noBlock = !p.level().getBlockState(p.blockPosition().above()).is(Blocks.ANVIL)
                    && !p.level().getBlockState(p.blockPosition()).is(Blocks.ANVIL);
            check("anvil hangs over the head", anvilHeld && noBlock && p.getHealth() >= hpBefore,
                    "alive=" + anvil.isAlive() + " noGrav=" + anvil.isNoGravity() + " y="
                            + String.format("%.2f", anvil.getY()) + " eye="
                            + String.format("%.2f", p.getEyeY()) + " hp " + hpBefore + "->"
                            + p.getHealth());
            // Squared speed below 0.001 means a speed under about 0.032 blocks per tick.
            check("snowball hangs in the air",
                    snowball.isAlive() && snowball.getDeltaMovement().lengthSqr() < 0.001,
                    "alive=" + snowball.isAlive() + " v=" + snowball.getDeltaMovement()
                            + " at " + snowball.position().subtract(p.position()));
            check("dropped item hangs in the air",
                    dropped.isAlive() && dropped.isNoGravity()
                            && dropped.getY() > p.getEyeY(),
                    "alive=" + dropped.isAlive() + " noGrav=" + dropped.isNoGravity() + " y="
                            + String.format("%.2f", dropped.getY()));
        }));
        // Walk away: everything held must fall.
        step(5, () -> command.accept("tp @s ~6 ~ ~"));
        // An empty step that only adds waiting time before the next check.
        step(30, () -> {});
        // Passes if the anvil has gravity again or is gone.
        step(5, () -> server(p -> check("held things drop when you walk away",
                !anvil.isNoGravity() || !anvil.isAlive(),
                "anvil alive=" + anvil.isAlive() + " noGrav=" + anvil.isNoGravity())));

        // === 5. Red, fired (observer): the zombie is thrown away. ===
        step(5, () -> command.accept("kill @e[type=!player]"));
        // After the earlier move of 6 blocks along +x, these two cells are the old standing spot,
        // cleared at feet and head height.
        step(5, () -> command.accept("setblock ~-6 ~1 ~ air"));
        step(5, () -> command.accept("setblock ~-6 ~ ~ air"));
        step(10, () -> server(p -> {
            fresh(p);
            p.teleportTo(p.getX(), p.getY(), p.getZ());
            dummy = zombie(p, p.position().add(0.0, 0.0, 4.0));
            // The starting distance is kept so the later check can demand a gain of more than 3
            // blocks.
            zombieDist0 = dummy.distanceTo(p);
            // Yaw 0 faces +z, toward the zombie placed 4 blocks along +z.
            p.setYRot(0.0f);
            p.setXRot(0.0f);
            var d = SorcererManager.data(p);
            // Unlike the other presses, Red gets the zombie as its target.
            com.melberel.jjk.technique.Casting.press(p, d, move(d, "red"), dummy);
            JJK.LOGGER.info("[B2] info red pressed: charging='{}' ce={} burnout={} stun={} cd={}",
                    d.charging(), d.ce(), d.burnout(), d.stun(), d.cooldown(move(d, "red").key()));
            // Log the charge state shortly before it fires.
            Scheduler.later(29, () -> JJK.LOGGER.info(
                    "[B2] info red before fire: charging='{}' ticks={}", d.charging(),
                    d.chargeTicks()));
        }));
        step(25, () -> shot.accept("b2_red_forming"));
        step(60, () -> {});
        step(5, () -> server(p -> check("red throws things away",
                !dummy.isAlive() || dummy.distanceTo(p) > zombieDist0 + 3.0,
                "dist " + String.format("%.1f -> %.1f", zombieDist0, dummy.distanceTo(p))
                        + " alive=" + dummy.isAlive())));

        // === 6. Blue, forming + flying (observer). ===
        step(5, () -> command.accept("kill @e[type=!player]"));
        // Blue is pressed once here and again after the two forming shots; the flight shot follows
        // the second press.
        step(20, () -> server(p -> {
            fresh(p);
            var d = SorcererManager.data(p);
            com.melberel.jjk.technique.Casting.press(p, d, move(d, "blue"), null);
        }));
        step(3, () -> shot.accept("b2_blue_forming_fp"));
        step(3, () -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT));
        step(5, () -> shot.accept("b2_blue_forming_tp"));
        step(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            com.melberel.jjk.technique.Casting.press(p, d, move(d, "blue"), null);
        }));
        step(6, () -> shot.accept("b2_blue_flight"));
        step(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
        step(60, () -> {});

        // === 7. Purple, two orbs then the mass (observer). ===
        step(28, () -> server(p -> {
            fresh(p);
            var d = SorcererManager.data(p);
            // If six_eyes is missing, the technique list is replaced with exactly limitless and
            // six_eyes.
            if (!d.hasTechnique("six_eyes")) d.setTechniques(java.util.List.of("limitless", "six_eyes"));
            com.melberel.jjk.technique.Casting.press(p, d, move(d, "purple"), null);
        }));
        step(30, () -> shot.accept("b2_purple_two_orbs"));
        step(35, () -> shot.accept("b2_purple_mass"));
        // Stop every cast before the next section.
        step(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            // Clears any cast still running so Max Blue starts without leftovers.
            com.melberel.jjk.technique.Casting.stopAll(p, d);
        }));
        step(20, () -> {});

        // === 8. Max Blue follows the crosshair (observer; look straight ahead). ===
        step(30, () -> server(p -> {
            fresh(p);
            p.setYRot(0.0f);
            p.setXRot(0.0f);
            // Sends the zero rotation to the client too; server-side setYRot and setXRot alone do
            // not turn the client's view.
            p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0.0f, 0.0f);
            var d = SorcererManager.data(p);
            var mb = move(d, "max_blue");
            com.melberel.jjk.technique.Casting.press(p, d, mb, null);
        }));
        step(70, () -> {});
        step(30, () -> server(p -> {
            // Find the singularity near the player.
            for (var e : p.level().getEntitiesOfClass(com.melberel.jjk.entity.TechniqueProjectile.class,
                    p.getBoundingBox().inflate(40))) {
                singularity = e;
            }
            // Passes when the projectile is within 2.5 blocks of the point 14 blocks ahead of the
            // eyes.
            check("max blue opens on the crosshair",
                    singularity != null && singularity.position().distanceTo(
                            p.getEyePosition().add(p.getLookAngle().scale(14))) < 2.5,
                    singularity == null ? "none"
                            : singularity.position().subtract(p.getEyePosition()));
            // Turn the view only; the singularity should follow the crosshair.
            p.connection.teleport(p.getX(), p.getY(), p.getZ(), 90.0f, 0.0f);
        }));
        step(5, () -> server(p -> {
            // The target is recomputed from the new view direction, so a projectile left at the
            // old spot fails.
            var want = p.getEyePosition().add(p.getLookAngle().scale(14.0));
            check("max blue follows the crosshair",
                    singularity != null && singularity.isAlive()
                            && singularity.position().distanceTo(want) < 2.5,
                    singularity == null ? "none"
                            : "at " + singularity.position().subtract(p.getEyePosition())
                                    + " want " + want.subtract(p.getEyePosition()));
        }));
        step(5, () -> shot.accept("b2_max_blue_follow"));
        // Second press collapses it.
        step(20, () -> server(p -> {
            var d = SorcererManager.data(p);
            com.melberel.jjk.technique.Casting.press(p, d, move(d, "max_blue"), null);
        }));
        // Passes if no projectile was ever found or the one found has died.
        step(20, () -> server(p -> check("max blue collapses on a second press",
                singularity == null || !singularity.isAlive(),
                singularity == null ? "none" : "still alive, t=" + singularity.tickCount)));

        // === 10. Limitless water (asserts). ===
        step(5, () -> server(p -> {
            ServerLevel level = p.level();
            BlockPos base = p.blockPosition().offset(20, 0, 0);
            for (BlockPos q : BlockPos.betweenClosed(base.offset(-4, 0, -4), base.offset(4, 3, 4))) {
                // Fills a 9 by 4 by 9 box, 324 blocks, 20 blocks along +x; flag 2 sends changes to
                // clients without neighbour updates, so the water is placed as set.
                level.setBlock(q, Blocks.WATER.defaultBlockState(), 2);
            }
            // Blue pulls the water in.
            int pulled = com.melberel.jjk.technique.limitless.LimitlessWater.pull(
                    level, Vec3.atCenterOf(base.offset(0, 1, 0)), 2.5);
            int left = 0;
            for (BlockPos q : BlockPos.betweenClosed(base.offset(-1, 0, -1), base.offset(1, 2, 1))) {
                if (level.getBlockState(q).is(Blocks.WATER)) left++;
            }
            check("blue pulls water", pulled > 20 && left == 0, "pulled=" + pulled + " left=" + left);
            // Red pushes the water away.
            int repelled = com.melberel.jjk.technique.limitless.LimitlessWater.repel(
                    level, Vec3.atCenterOf(base.offset(3, 1, 3)), 1.5);
            check("red repels water", repelled > 0, "repelled=" + repelled);
            // Resets the whole box to air so later sections see no water.
            for (BlockPos q : BlockPos.betweenClosed(base.offset(-4, 0, -4), base.offset(4, 3, 4))) {
                level.setBlock(q, Blocks.AIR.defaultBlockState(), 2);
            }
        }));

        // === 9. Infinity hold meter, synced (asserts + observer). ===
        step(5, () -> server(p -> {
            fresh(p);
            // Sets the meter to 40 percent of the capacity computed from the player's data.
            com.melberel.jjk.technique.limitless.InfinityShield
                    .setMeter(p, com.melberel.jjk.technique.limitless.InfinityShield
                            .capacity(SorcererManager.data(p)) * 0.4f);
        }));
        // Not wrapped in server(): it reads the client player's synced attachment, so it tests
        // what reached the client.
        step(8, () -> {
            var cd = Minecraft.getInstance().player.getData(
                    com.melberel.jjk.registry.ModAttachments.SORCERER);
            // Passes when the synced meter is strictly between 0.3 and 0.6 and the state is 0.
            check("infinity meter synced", cd.infinityMeter() > 0.3f
                            && cd.infinityMeter() < 0.6f && cd.infinityState() == 0,
                    "meter=" + cd.infinityMeter() + " state=" + cd.infinityState());
        });
        step(5, () -> {});
        step(5, () -> shot.accept("b2_infinity_meter"));

        // === 11. Show of force, from behind (observer). ===
        step(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            com.melberel.jjk.technique.Casting.press(p, d, move(d, "flaunt"), null);
        }));
        step(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK));
        step(30, () -> {});
        // Passes when the client player is not glowing after the cast.
        step(5, () -> check("show of force: no outline",
                !Minecraft.getInstance().player.isCurrentlyGlowing(), ""));
        step(5, () -> shot.accept("b2_silhouette"));
        step(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));

        // === 12. Final shot (observer). ===
        step(5, () -> shot.accept("b2_done"));
    }

    /**
     * Distance to the zombie at the moment Red was pressed.
     */
    private static double zombieDist0;
    private static float hpBefore;
    /**
     * Found by the first Max Blue check and reused by the later checks.
     */
    private static com.melberel.jjk.entity.TechniqueProjectile singularity;

    private B2AutoTest() {}
}
