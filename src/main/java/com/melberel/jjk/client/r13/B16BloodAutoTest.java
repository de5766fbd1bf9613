/*
 * Runs a scripted, in-game check of death cinematics, wall and ceiling blood, falling blood,
 * bleeding and gore levels. `plan` only queues work: each action goes to the `step` callback with
 * an integer the caller interprets, and queued steps are expected to run in order. Server work is
 * routed through `server`, which hands the action a server player. Client-side effect counters on
 * `DeathCinematics` and `BloodParticle` are read afterwards. Static fields carry husks and counter
 * snapshots from one step to the next. Every `check` adds to `pass` or `fail`, and the final step
 * logs both totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.BloodFx;
import com.melberel.jjk.client.fx.BloodParticle;
import com.melberel.jjk.client.fx.DeathCinematics;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.registry.ModDamage;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Death cinematics, wall and underside blood, bleeding and gore scaling. */
public final class B16BloodAutoTest {
    private B16BloodAutoTest() {}

    /**
     * Tallies changed only by `check`; they are never reset here, so totals add up over every run
     * in the same session.
     */
    static int pass, fail;

    /**
     * Only logs and counts, never throws, so a failed check does not stop the steps after it.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Delegates to `D10TechAutoTest.server`, which supplies the server-side player to the action.
     */
    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }

    /**
     * Finds the client copy of a server entity by their shared entity id. Returns null when there
     * is no client level, when `e` is null, or when the id is not loaded yet, so callers guard
     * their loops on `h != null`.
     */
    static LivingEntity client(LivingEntity e) {
        ClientLevel lv = Minecraft.getInstance().level;
        return lv != null && e != null ? (LivingEntity) lv.getEntity(e.getId()) : null;
    }

    /** Casts the given move (if any) as the player, then kills the mob with technique damage. */
    static void kill(ServerPlayer p, Mob m, String move) {
        if (move != null) Blood.cast(p, move);
        // Clears the hurt cooldown so the 1000-point hit lands even right after earlier damage.
        m.setInvulnerableTime(0);
        m.hurtServer((ServerLevel) m.level(),
                ModDamage.source(m.level(), ModDamage.TECHNIQUE, p, p), 1000.0F);
    }

    /**
     * Mobs spawned in one server step and used or read by later steps; they must be static because
     * each step is a separate lambda.
     */
    static Mob victimHusk, attackerHusk, spareHusk, wallHusk, drizzler;

    /** Counter snapshots taken before a step, compared after it. */
    static int baseline, ceilingBaseline;

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            Consumer<String> command, Consumer<String> shot) {
        B14BloodAutoTest.plan((d, r) -> {}, s -> {}, s -> {});   // B14's plan with its steps discarded

        // An empty action; only its integer reaches the `step` callback.
        step.accept(100, () -> {});
        step.accept(30, () -> server(p -> {
            // The test origin is the dev reset position, or the player's own block, raised four
            // blocks, so (0,64,0) becomes (0,68,0). `R5AutoTest.base` is set to the same point so
            // both helpers place things relative to one origin.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null
                    ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B13FxAutoTest.clear(p);
            // Freezes the clock at noon and turns off mob spawning and weather, so screenshots and
            // counters are not disturbed by time or stray mobs.
            for (String cmd : List.of(
                    "time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal")) D10TechAutoTest.run(p, cmd);
            p.removeAllEffects();
            // Both switches must be on, because the later checks count the particles and
            // cinematics they enable.
            ClientConfig.BLOOD.set(true);
            ClientConfig.DEATH_CINEMATICS.set(true);
        }));

        // ── Defaults and gore scaling ─────────────────────────────────────────────────
        step.accept(5, () -> {
            // Reads the declared defaults rather than current values, so a user's own settings
            // cannot fail this check.
            check("gore defaults: MEDIUM, amount 1, duration 1, cinematics on",
                    ClientConfig.GORE.getDefault() == ClientConfig.Gore.MEDIUM
                            && ClientConfig.BLOOD_AMOUNT.getDefault() == 1.0
                            && ClientConfig.BLOOD_DURATION.getDefault() == 1.0
                            && ClientConfig.DEATH_CINEMATICS.getDefault(), "");
            // Forces the defaults before `amount()` is measured, so this check and later steps
            // start from MEDIUM, 1 and 1.
            ClientConfig.GORE.set(ClientConfig.Gore.MEDIUM);
            ClientConfig.BLOOD_AMOUNT.set(1.0);
            ClientConfig.BLOOD_DURATION.set(1.0);
            // Uses a 1e-4 tolerance because `amount()` is a float.
            check("amount scales with gore (MEDIUM = 1)",
                    Math.abs(BloodFx.amount() - 1.0F) < 1e-4, BloodFx.amount());
        });

        // ── Which move caused the death ───────────────────────────────────────────────
        step.accept(10, () -> server(p -> {
            ServerLevel lv = p.level();
            Mob m = B14BloodAutoTest.husk(p, 30, 30, 0);
            DamageSource tech = ModDamage.source(lv, ModDamage.TECHNIQUE, p, p);
            // `deathKind` depends on the move the player cast last, so each cast comes right
            // before its check. The expected codes are 1 for cut, 2 for ash, 3 for hole and 0 for
            // none.
            Blood.cast(p, "dismantle");
            check("Dismantle kill = cut in half", Blood.deathKind(m, tech) == 1, Blood.deathKind(m, tech));
            Blood.cast(p, "purple");
            check("Hollow Purple kill = hole", Blood.deathKind(m, tech) == 3, Blood.deathKind(m, tech));
            Blood.cast(p, "max_red");
            check("Max Red kill = hole", Blood.deathKind(m, tech) == 3, "");
            Blood.cast(p, "flamethrower");
            check("Disaster Flames kill = ash", Blood.deathKind(m, tech) == 2, "");
            // The fire victim burns to death another way — still ash, via attributed fire.
            m.setLastHurtByMob(p);
            check("burning to death after Jogo's flames = ash",
                    Blood.deathKind(m, p.damageSources().onFire()) == 2, "");
            check("a punch never plays one", Blood.deathKind(m, p.damageSources().playerAttack(p)) == 0, "");
            Blood.cast(p, "blue");
            check("a non-cinematic move (Blue) kills plainly", Blood.deathKind(m, tech) == 0, "");
            check("World Cutting Slash = cut", Blood.deathKind(m,
                    ModDamage.source(lv, ModDamage.WORLD_SLASH, p, p)) == 1, "");
            check("a fall / arrow-less hurt = none",
                    Blood.deathKind(m, p.damageSources().fall()) == 0, "");
            // Discarded rather than killed, so this husk never starts a cinematic.
            m.discard();
        }));

        // ── Each cinematic move kills a husk; screenshots at two moments ──────────────
        for (String[] k : new String[][] {{"dismantle", "cut", "1"}, {"purple", "hole", "3"},
                {"fire_arrow", "ash", "2"}}) {
            step.accept(10, () -> server(p -> {
                victimHusk = B14BloodAutoTest.husk(p, 0, 0, 90);
                // The attacker husk casts the move and is named in the damage source, so the kill
                // is attributed to a mob rather than the player.
                attackerHusk = B14BloodAutoTest.husk(p, -4, 0, -90);   // attacker, facing the victim
            }));
            // Camera: closer for the hole, side-on otherwise.
            step.accept(20, () -> {
                if (k[1].equals("hole")) B14BloodAutoTest.look(-3.2, 0.6, -2.4, 0, 1.2, 0);
                else B14BloodAutoTest.look(0.5, 1.0, -6.0, 0.5, 1.0, 0);
            });
            step.accept(1, () -> {
                // The snapshot is taken on the client in the same step, just before the server
                // kill, so `started > baseline` counts only this kill.
                baseline = DeathCinematics.started;
                server(p -> {
                    Blood.cast(attackerHusk, k[0]);
                    victimHusk.setInvulnerableTime(0);
                    victimHusk.hurtServer((ServerLevel) victimHusk.level(),
                            ModDamage.source(victimHusk.level(), ModDamage.TECHNIQUE, attackerHusk, attackerHusk),
                            1000.0F);
                });
            });
            step.accept(6, () -> {
                // The type must match as well. For example, the purple row parses "3" and needs
                // `lastType == 3`.
                check(k[0] + " kill starts the " + k[1] + " cinematic",
                        DeathCinematics.started > baseline
                                && DeathCinematics.lastType == Integer.parseInt(k[2]),
                        DeathCinematics.started + " type " + DeathCinematics.lastType);
                shot.accept("b16_" + k[1] + "_early");
            });
            step.accept(9, () -> {
                JJK.LOGGER.info("[R13] info {} at age {} split draws {}",
                        k[1], DeathCinematics.lastAge, DeathCinematics.splitDraws);
                shot.accept("b16_" + k[1]);
            });
            // Only the attacker is removed here; the victim has already died.
            step.accept(20, () -> server(p -> attackerHusk.discard()));
        }

        // ── The cut body was actually drawn in two ────────────────────────────────────
        step.accept(1, () -> check("the cut body was drawn in two halves",
                DeathCinematics.splitDraws > 0, DeathCinematics.splitDraws));

        // ── A non-technique death plays nothing ───────────────────────────────────────
        step.accept(30, () -> server(p -> {
            baseline = DeathCinematics.started;
            Mob m = B14BloodAutoTest.husk(p, 0, 0, 0);
            m.setInvulnerableTime(0);
            // The husk is named as its own mob attacker, so this is not technique damage and
            // `started` must stay at its snapshot.
            m.hurtServer((ServerLevel) m.level(), p.damageSources().mobAttack(m), 1000.0F);
        }));
        step.accept(6, () -> check("a non-technique death plays nothing",
                DeathCinematics.started == baseline, DeathCinematics.started - baseline));

        // ── Wall blood: drops stick to a wall and hang from an underside ──────────────
        step.accept(10, () -> server(p -> {
            // A stone wall with an overhang to spray against.
            BlockPos w = BlockPos.containing(D10TechAutoTest.at(8, 0, 0));
            // The wall sits in one plane at the origin's x: four rows high and five wide, from z =
            // -2 to 2.
            for (int y = 0; y < 4; y++)
                for (int z = -2; z <= 2; z++)
                    p.level().setBlockAndUpdate(w.offset(0, y, z), Blocks.STONE.defaultBlockState());
            // The overhang is the top row, y = 3, running from x offset -3 to 0, so it reaches out
            // over the ground in front of the wall.
            for (int x = 5; x <= 8; x++)
                for (int z = -2; z <= 2; z++)
                    p.level().setBlockAndUpdate(w.offset(x - 8, 3, z), Blocks.STONE.defaultBlockState());
            // The husk stands at 6.6, inside the overhang's span from 5 to 8, so upward spray
            // reaches its underside.
            wallHusk = B14BloodAutoTest.husk(p, 6.6, 0, -90);   // just in front of the wall
        }));
        step.accept(20, () -> B14BloodAutoTest.look(4, 1, -5, 7, 1, 0));   // watch the wall
        step.accept(30, () -> {
            // Both counters are snapshotted before spraying, so the later checks count only these
            // drops.
            baseline = BloodParticle.wallSplats;
            ceilingBaseline = BloodParticle.ceilingSplats;
            // Spurt toward the wall, and upward under the overhang.
            LivingEntity h = client(wallHusk);
            for (int i = 0; i < 6 && h != null; i++) {
                // The z component (i - 3) * 0.1 runs from -0.3 to 0.2, which fans the six spurts
                // across the wall face.
                BloodFx.spurt(h, 1, 12.0F, new Vec3(1, 0.1, (i - 3) * 0.1).normalize(), 0.7F);
                BloodFx.spurt(h, 1, 12.0F, new Vec3(0.2, 1, 0).normalize(), 0.9F);   // underside
            }
        });
        step.accept(10, () -> {
            check("drops that hit a wall stick to it", BloodParticle.wallSplats > baseline,
                    BloodParticle.wallSplats - baseline);
            check("some seep a run down the wall", BloodParticle.runs > 0, BloodParticle.runs);
            check("drops that hit an underside hang there",
                    BloodParticle.ceilingSplats > ceilingBaseline,
                    BloodParticle.ceilingSplats - ceilingBaseline);
            // 600 matches the comment's 30 seconds at Minecraft's 20 ticks per second.
            check("ground splats last 30 s+ by default",
                    BloodParticle.lastSplatLife >= 600, BloodParticle.lastSplatLife);
        });
        step.accept(60, () -> shot.accept("b16_wall"));

        // ── Knock the wall out from under it: the blood must fall ─────────────────────
        step.accept(1, () -> {
            // The baseline is read on the client before the server clears the blocks, so refalls
            // caused by the removal are counted.
            baseline = BloodParticle.refalls;
            server(p -> {
                BlockPos w = BlockPos.containing(D10TechAutoTest.at(8, 0, 0));
                // Only rows 0 to 2 are cleared here. Row 3 of the wall is cleared by the overhang
                // loop, because x = 8 gives offset 0 at y = 3.
                for (int y = 0; y < 3; y++)
                    for (int z = -2; z <= 2; z++)
                        p.level().setBlockAndUpdate(w.offset(0, y, z), Blocks.AIR.defaultBlockState());
                for (int x = 5; x <= 8; x++)
                    for (int z = -2; z <= 2; z++)
                        p.level().setBlockAndUpdate(w.offset(x - 8, 3, z), Blocks.AIR.defaultBlockState());
            });
        });
        step.accept(25, () -> {
            check("blood on a broken block falls again (never floats)",
                    BloodParticle.refalls > baseline, BloodParticle.refalls - baseline);
            shot.accept("b16_wall_gone");
        });

        // ── Continuous bleeding: a wounded living body drizzles its own blood ─────────
        step.accept(10, () -> server(p -> {
            drizzler = B14BloodAutoTest.husk(p, 0, 4, 0);
            drizzler.setInvulnerableTime(0);
            // Six points of mob damage leaves a default 20-health husk alive, so it can keep
            // bleeding.
            drizzler.hurtServer((ServerLevel) drizzler.level(), p.damageSources().mobAttack(drizzler), 6);
        }));
        // Drops are counted from this step on, not from the hit itself.
        step.accept(30, () -> baseline = BloodParticle.drops);
        step.accept(60, () -> {
            // At least two new drops must appear over the following wait.
            check("a wounded body keeps drizzling blood after the hit",
                    BloodParticle.drops - baseline >= 2, BloodParticle.drops - baseline);
            // Switches to LOW and takes a fresh snapshot, so the next check sees only drops made
            // while LOW is active.
            ClientConfig.GORE.set(ClientConfig.Gore.LOW);
            baseline = BloodParticle.drops;
        });
        step.accept(60, () -> {
            check("LOW gore: no drizzle", BloodParticle.drops == baseline,
                    BloodParticle.drops - baseline);
            ClientConfig.GORE.set(ClientConfig.Gore.HIGH);
            // Switches to HIGH and snapshots `pooled`. Spurts with a null direction are fired so
            // the drops land near one spot.
            baseline = BloodParticle.pooled;
            LivingEntity h = client(drizzler);
            // The `h != null` guard skips spraying if the client copy of the drizzler is missing.
            for (int i = 0; i < 8 && h != null; i++) BloodFx.spurt(h, 1, 10.0F, null, 0.5F);
        });
        step.accept(40, () -> {
            check("HIGH gore: blood landing in one spot pools",
                    BloodParticle.pooled > baseline, BloodParticle.pooled - baseline);
            shot.accept("b16_pool");
            // Puts gore and the camera back to normal play settings after the last screenshot.
            ClientConfig.GORE.set(ClientConfig.Gore.MEDIUM);
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        });
        step.accept(5, () -> {
            // Clears B14's lock before reporting the final totals.
            B14BloodAutoTest.lock = false;
            JJK.LOGGER.info("[R13] b16_blood DONE pass={} fail={}", pass, fail);
        });
    }
}
