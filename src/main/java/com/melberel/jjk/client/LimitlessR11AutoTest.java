/*
 * Queues a scripted in-game check of the Limitless technique as a chain of delayed steps and logs
 * measurements, many of them marked PASS or FAIL. plan() queues every step up front, in this
 * order: world setup by command, logs of capacity and cost, projectile speeds, Max Blue range,
 * Purple through a stone block mass, lava and fire against the meter, zombies held by Infinity and
 * their release, a zombie with the inverted spear, an NPC Gojo holding a zombie, and a minute
 * against Jogo. server() runs a check on the integrated server's task queue against the first
 * listed player. Phases hand values to later steps through the shared static fields, so step order
 * matters and array slots mean different things in different phases.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.limitless.InfinityHold;
import com.melberel.jjk.technique.limitless.InfinityShield;
import com.melberel.jjk.technique.limitless.LimitlessReach;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Scripted client-side check of the Limitless technique: Infinity capacity and
 * costs, projectile speeds, Max Blue range, Infinity Purple flying through a
 * stone mountain, the Infinity meter in lava and fire, mobs held by Infinity
 * (player and NPC Gojo), and a minute-long fight against Jogo.
 */
public final class LimitlessR11AutoTest {

    /**
     * Sink that plan() stores and step() forwards to: a delay before the runnable, where 20 is
     * treated as one second. It must be set by plan() before any step is queued, including those
     * queued from orbSpeed().
     */
    private static BiConsumer<Integer, Runnable> step;

    /**
     * Receives server command text without a leading slash; set by plan().
     */
    private static Consumer<String> command;
    /**
     * Mobs spawned by the current phase. Later steps read them back by position: in the NPC phase
     * index 0 is Gojo and index 1 is the zombie, so add order matters.
     */
    private static final List<Mob> MOBS = new ArrayList<>();
    private static CursedSpirit jogo;
    /**
     * Float slots reused by phase. Purple uses 0 and 1 for start x/z, 2 for start size, 3 and 4
     * for last seen z and size, and 7 for the erase-total baseline. Lava uses 0 to 2 for HP, meter
     * and CE baselines. Jogo uses 4 for lowest CE, 5 for capacity and 6 for lowest meter fraction.
     */
    private static final float[] samples = new float[8];
    /**
     * Int slots reused by phase: 0 is the last held-zombie count, 1 counts NPC hold samples, 2
     * counts shattered samples, 3 counts near-death heals, 4 is the mountain stone count and 5 is
     * orbSpeed's seen flag.
     */
    private static final int[] counters = new int[8];
    /**
     * Purple orb found just after release. The flight-follow steps read it until it is no longer
     * alive.
     */
    private static TechniqueProjectile tracked;

    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /**
     * Any exception is logged inside the server task rather than thrown, so one failing check
     * leaves the later queued steps to run. With no player online, getFirst() throws, and that is
     * logged too.
     */
    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                r.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                JJK.LOGGER.error("[R11Lim] step failed", e);
            }
        });
    }

    /**
     * fmt uses the logger's {} placeholders; every line gets the same prefix so the run can be
     * filtered from the log.
     */
    private static void log(String fmt, Object... args) {
        JJK.LOGGER.info("[R11Lim] " + fmt, args);
    }

    private static String pass(boolean ok) {
        return ok ? "PASS" : "FAIL";
    }

    /**
     * One-line status used in many log lines: Infinity meter against capacity, whether Infinity is
     * down, CE against max CE, and health.
     */
    private static String state(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        return String.format("meter %.1f/%.1f down=%s CE %.1f/%.0f HP %.1f",
                InfinityShield.meter(p, d), InfinityShield.capacity(d), InfinityShield.isDown(p),
                d.ce(), d.maxCe(), p.getHealth());
    }

    /**
     * Sets both the current and the previous-tick rotations so the camera does not interpolate
     * from the old angle on the next frame; head yaw follows body yaw.
     */
    private static void look(float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
    }

    /**
     * Looks the move up in the player's current technique; with no technique or an unknown id
     * nothing happens. A press clears cooldowns and refills CE first, so each cast starts from
     * full resources whatever earlier steps spent. A release passes the same ref and refills
     * nothing.
     */
    private static void cast(String moveId, boolean pressed) {
        server(p -> {
            SorcererData d = SorcererManager.data(p);
            CursedTechnique t = d.technique();
            Move m = t == null ? null : t.move(moveId);
            if (m == null) {
                return;
            }
            MoveRef ref = MoveRef.of(t, m);
            if (pressed) {
                d.clearCooldowns();
                d.setCe(d.maxCe());
                Casting.press(p, d, ref, null);
            } else {
                Casting.release(p, d, ref, null);
            }
        });
    }

    /** Youngest projectile of one style around the player. */
    private static TechniqueProjectile orb(ServerPlayer p, int style, double range) {
        // Lowest tickCount wins, so a freshly cast orb is chosen over older ones still flying;
        // returns null when none of that style is in range.
        TechniqueProjectile best = null;
        for (TechniqueProjectile tp : p.level().getEntitiesOfClass(TechniqueProjectile.class,
                p.getBoundingBox().inflate(range), e -> e.style() == style)) {
            if (best == null || tp.tickCount < best.tickCount) {
                best = tp;
            }
        }
        return best;
    }

    /**
     * Spawns at y 200 on top of the grass floor. Fire resistance lasts 20 × 600 ticks with hidden
     * particles, which keeps the zombie alive in the noon sun and near fire. The target is set
     * after addFreshEntity, and the zombie is added to MOBS for later steps.
     */
    private static Zombie zombie(ServerLevel level, ServerPlayer target, double x, double z, LivingEntity aim) {
        Zombie zb = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zb.snapTo(x, 200, z, 0, 0);
        zb.setPersistenceRequired();
        zb.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20 * 600, 0, false, false));
        level.addFreshEntity(zb);
        zb.setTarget(aim);
        MOBS.add(zb);
        return zb;
    }

    /**
     * Only queues work; nothing runs until the sink executes the steps. shot receives the names
     * for captures taken at chosen moments.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepSink,
            Consumer<String> cmd, Consumer<String> shot) {
        step = stepSink;
        command = cmd;

        // ---- setup ----
        step(5, () -> command.accept("gamerule send_command_feedback false"));
        step(5, () -> command.accept("gamerule mob_griefing true"));
        step(5, () -> command.accept("difficulty normal"));
        step(5, () -> command.accept("time set noon"));
        step(5, () -> command.accept("weather clear"));
        step(5, () -> command.accept("gamemode survival @s"));
        // Builds a 61 × 61 arena: stone from y 190 to 198, grass at 199, and open air from 200 to
        // 220 where the tests stand.
        step(5, () -> command.accept("fill -30 190 -30 30 198 30 stone"));
        step(5, () -> command.accept("fill -30 199 -30 30 199 30 grass_block"));
        step(5, () -> command.accept("fill -30 200 -30 30 220 30 air"));
        // Removes every non-player entity so earlier mobs or orbs cannot disturb the run.
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("effect give @s saturation infinite 1 true"));
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk level @s 30"));
        step(5, () -> command.accept("jjk refill @s"));
        // Centres the player on the block at the arena middle, facing yaw 0 with pitch 10, at full
        // health.
        step(5, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, 10, true);
            p.setHealth(p.getMaxHealth());
        }));

        // ---- capacity + costs at level 30 ----
        step(5, () -> server(p -> {
            // Logs only, with no PASS mark. cap() computes each capacity from a throwaway
            // SorcererData, so the player's own data is used just for the CE costs.
            SorcererData d = SorcererManager.data(p);
            log("capacity L1 {} | L20 {} | L30 {} | L40 {} | L40+Six Eyes {} | NPC Gojo L40+SE {} (round 8: L1 30, L30 73.5, L40 88.5, L40+SE 132.75, NPC 265.5)",
                    cap(1, false, false), cap(20, false, false), cap(30, false, false),
                    cap(40, false, false), cap(40, true, false), cap(40, true, true));
            log("CE per blocked hit (no Six Eyes): 8 dmg {} | 40 dmg {} | 200 dmg {}  (round 8: 9.5 / 36.4 / 170.8)",
                    InfinityShield.ceCost(d, 8), InfinityShield.ceCost(d, 40), InfinityShield.ceCost(d, 200));
            DamageSources src = p.level().damageSources();
            // Compares meter loss for the same 8 damage from a mob hit and from fire, and for
            // technique damage at two sizes.
            log("meter per hit: punch 8 -> {} | fire hit 8 -> {} | technique 40 -> {} | technique 150 -> {}",
                    InfinityShield.meterDamage(src.mobAttack(p), 8),
                    InfinityShield.meterDamage(src.onFire(), 8),
                    InfinityShield.meterDamage(ModDamage.source(p.level(), ModDamage.TECHNIQUE, p, p), 40),
                    InfinityShield.meterDamage(ModDamage.source(p.level(), ModDamage.TECHNIQUE, p, p), 150));
            log("start: {}", state(p));
        }));

        // Level 40 and all unlocks make the max and purple moves castable in the phases that
        // follow.
        step(5, () -> command.accept("jjk level @s 40"));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(5, () -> command.accept("fill -30 200 -30 30 220 30 air"));
        step(5, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, 0, true)));
        step(5, () -> look(0, 0));

        // ---- projectile speeds ----
        orbSpeed("blue", 21, "blue (r11 1.95; v1.0.1 r7: flies at 1.95 until it lands, lifetime 600)");
        orbSpeed("red", 22, "red (r11 3.6; v1.0.1 r7: 4.20, lifetime 600)");
        orbSpeed("max_red", 22, "max red orb (was ~2.4-3.3)");
        step(5, () -> command.accept("kill @e[type=!player]"));

        // ---- Max Blue range (hold max_blue) ----
        step(5, () -> look(0, 10));
        // Max Blue is held for 41 ticks before release; the singularity is then looked for within
        // 200 blocks and its distance from the player logged.
        step(2, () -> cast("max_blue", true));
        step(41, () -> cast("max_blue", false));
        step(5, () -> server(p -> {
            TechniqueProjectile s = orb(p, 21, 200);
            log("max blue singularity at {} blocks (was at most ~48)",
                    s == null ? "none" : String.format("%.1f", s.distanceTo(p)));
        }));
        // Waits 110 ticks so the singularity can finish before everything is killed.
        step(110, () -> command.accept("kill @e[type=!player]"));

        // ---- Infinity Purple through a stone mountain ----
        step(5, () -> command.accept("fill -12 195 60 12 224 89 stone"));
        step(5, () -> command.accept("fill -12 195 90 12 224 119 stone"));
        // The arena air fill stops at z 30, so it clears the arena without touching the mountain.
        step(5, () -> command.accept("fill -30 200 -30 30 220 30 air"));
        step(20, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, 0, true);
            // Stores the stone count and the global erase total before the cast, so the later
            // differences count only this Purple's erasure.
            counters[4] = countStone(p.level());
            samples[7] = LimitlessReach.erasedTotal;
            log("mountain: {} stone blocks", counters[4]);
        }));
        step(10, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
            look(0, 2);
        });
        step(2, () -> look(0, 0));
        // Six Eyes is added for the purple cast only; a step after the tunnel capture sets the
        // list back to limitless alone.
        step(2, () -> server(p -> SorcererManager.data(p).setTechniques(List.of("limitless", "six_eyes"))));
        step(2, () -> cast("purple", true));
        // Purple is held for 126 ticks before release.
        step(126, () -> cast("purple", false));
        step(12, () -> server(p -> {
            tracked = orb(p, 23, 64);
            if (tracked != null) {
                log("purple: speed {} blocks/tick (was 1.15), y {} dir {}, size {}, lifetime {} ticks",
                        String.format("%.2f", tracked.getDeltaMovement().length()),
                        String.format("%.1f", tracked.getY()),
                        tracked.getDeltaMovement(),
                        tracked.size(), tracked.lifetime());
                // Start position and size, the baseline for the travel distance and growth ratio.
                samples[0] = (float) tracked.getX();
                samples[1] = (float) tracked.getZ();
                samples[2] = tracked.size();
            } else {
                log("purple: not found FAIL");
            }
        }));
        step(30, () -> shot.accept("r11lim_5_purple_mountain"));
        // follow the orb once a second while it flies
        for (int i = 0; i < 12; i++) {
            step(20, () -> server(p -> {
                if (tracked == null) {
                    return;
                }
                log("purple in flight: alive={} at z={} size {} pending erase {} erased so far {}",
                        tracked.isAlive(),
                        String.format("%.1f", tracked.getZ()), String.format("%.2f", tracked.size()),
                        LimitlessReach.pending(), LimitlessReach.erasedTotal - (long) samples[7]);
                if (tracked.isAlive()) {
                    samples[3] = (float) tracked.getZ();
                    samples[4] = tracked.size();
                }
            }));
        }
        // Travel is last z minus start z and needs at least 380; growth needs a size ratio between
        // 1.35 and 1.65. For example, a size going from 2.0 to 3.0 gives 1.5, which passes. Only
        // the logged ratio guards against a zero start size.
        step(60, () -> server(p -> {
            int left = countStone(p.level());
            log("purple done: travelled to z={} (~{} blocks), size {} -> {} (x{}), mountain blocks erased {} of {}, total erased {} | reaches 400 {} | grew 40-60% {}",
                    samples[3], Math.round(samples[3] - samples[1]), samples[2], samples[4],
                    String.format("%.2f", samples[4] / Math.max(0.01f, samples[2])),
                    counters[4] - left, counters[4],
                    LimitlessReach.erasedTotal - (long) samples[7],
                    pass(samples[3] - samples[1] >= 380),
                    pass(samples[4] / samples[2] >= 1.35f && samples[4] / samples[2] <= 1.65f));
        }));
        step(5, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            look(0, 0);
        });
        step(10, () -> shot.accept("r11lim_6_purple_tunnel"));
        step(2, () -> server(p -> SorcererManager.data(p).setTechniques(List.of("limitless"))));

        // ---- lava + fire against the Infinity meter ----
        step(5, () -> command.accept("jjk level @s 30"));
        step(5, () -> command.accept("fill -30 190 -30 30 198 30 stone"));
        step(5, () -> command.accept("fill -30 199 -30 30 199 30 grass_block"));
        step(5, () -> command.accept("fill -30 200 -30 30 220 30 air"));
        // Records HP, meter and CE before placing lava in the player's own block and setting them
        // alight for 8 seconds.
        step(5, () -> server(p -> {
            samples[0] = p.getHealth();
            samples[1] = InfinityShield.meter(p, SorcererManager.data(p));
            samples[2] = SorcererManager.data(p).ce();
            p.igniteForSeconds(8);
            p.level().setBlockAndUpdate(BlockPos.containing(p.position()), Blocks.LAVA.defaultBlockState());
        }));
        // After 60 ticks the check passes only if HP and meter did not drop by more than 0.01; CE
        // is logged but not judged. The lava block and fire are then removed.
        step(60, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            log("lava + fire 3 s: HP {} -> {}, meter {} -> {}, CE {} -> {} | untouched {}",
                    samples[0], p.getHealth(), samples[1], InfinityShield.meter(p, d), samples[2], d.ce(),
                    pass(p.getHealth() >= samples[0] - 0.01f && InfinityShield.meter(p, d) >= samples[1] - 0.01f));
            p.level().setBlockAndUpdate(BlockPos.containing(p.position()), Blocks.AIR.defaultBlockState());
            p.clearFire();
        }));
        // Clears y 200 to 205 again, which removes any lava or fire left around the spot.
        step(10, () -> command.accept("fill -30 200 -30 30 205 30 air"));

        // ---- zombies held by the player's Infinity ----
        step(5, () -> server(p -> {
            MOBS.clear();
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, 10, true);
            samples[0] = p.getHealth();
            zombie(p.level(), p, 0.5, 7.5, p);
            zombie(p.level(), p, 5.5, 5.5, p);
            zombie(p.level(), p, -5.5, 4.5, p);
        }));
        step(10, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            look(0, 15);
        });
        // Six samples, 20 ticks apart; counters[0] keeps only the last sample's count, and the
        // capture comes right after the fourth sample.
        for (int i = 0; i < 6; i++) {
            int k = i;
            step(20, () -> server(p -> {
                StringBuilder sb = new StringBuilder();
                int held = 0;
                for (Mob m : MOBS) {
                    double gap = gap(p, m);
                    boolean frozen = InfinityHold.isFrozenBy(m, p);
                    if (frozen) {
                        held++;
                    }
                    sb.append(String.format(" [%s gap %.2f held=%s v=%.3f]", m.getType().toShortString(),
                            gap, frozen, m.getDeltaMovement().horizontalDistance()));
                }
                log("t+{}: held {}/3{} | player {}", (k + 1) * 20, held, sb, state(p));
                counters[0] = held;
            }));
            if (i == 3) {
                step(1, () -> shot.accept("r11lim_1_zombies_held"));
            }
        }
        // Passes when the last sample had all three held and health did not fall.
        step(1, () -> server(p -> log("zombies held still and harmless: {} (HP {} -> {})",
                pass(counters[0] == 3 && p.getHealth() >= samples[0] - 0.01f), samples[0], p.getHealth())));
        step(2, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            look(0, 20);
        });
        step(3, () -> shot.accept("r11lim_2_zombie_close"));

        // ---- walking away releases the held mobs ----
        step(2, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, -9.5, java.util.Set.of(), 180, 10, true)));
        step(4, () -> server(p -> {
            int held = 0;
            for (Mob m : MOBS) {
                if (InfinityHold.isFrozen(m)) {
                    held++;
                }
            }
            log("user walked away: held {} -> released {}", held, pass(held == 0));
        }));
        // Two waits of about 200 ticks each let the zombies walk back; the pass needs at least two
        // of the three to be held by the player again.
        step(196, () -> {
        });
        step(200, () -> server(p -> {
            int held = 0;
            for (Mob m : MOBS) {
                if (InfinityHold.isFrozenBy(m, p)) {
                    held++;
                }
            }
            StringBuilder sb = new StringBuilder();
            for (Mob m : MOBS) {
                sb.append(String.format(" [alive=%s gap %.2f]", m.isAlive(), gap(p, m)));
            }
            log("caught up again: held {}/3 {} | {}{}", held, pass(held >= 2), state(p), sb);
        }));

        // ---- a zombie holding the inverted spear gets through ----
        step(2, () -> server(p -> {
            for (Mob m : MOBS) {
                m.discard();
            }
            MOBS.clear();
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, 10, true);
            Zombie zb = zombie(p.level(), p, 0.5, 5.5, p);
            ItemStack stack = new ItemStack(Gear.INVERTED_SPEAR.get());
            zb.setItemSlot(EquipmentSlot.MAINHAND, stack);
            samples[0] = p.getHealth();
            samples[1] = 99;
        }));
        // Sixteen samples, 10 ticks apart, keep the closest box gap. The pass needs the zombie not
        // frozen at the end and a closest gap below 1.2.
        for (int i = 0; i < 16; i++) {
            step(10, () -> server(p -> samples[1] = (float) Math.min(samples[1], gap(p, MOBS.getFirst()))));
        }
        step(1, () -> server(p -> {
            Mob m = MOBS.getFirst();
            log("nullify zombie closest gap {}", samples[1]);
            log("nullify zombie: gap {} held={} -> passes {} (HP {} -> {})",
                    String.format("%.2f", gap(p, m)), InfinityHold.isFrozen(m),
                    pass(!InfinityHold.isFrozen(m) && samples[1] < 1.2), samples[0], p.getHealth());
            for (Mob z : MOBS) {
                z.discard();
            }
            MOBS.clear();
            p.setHealth(p.getMaxHealth());
        }));

        // ---- NPC Gojo holding a zombie ----
        step(2, () -> server(p -> {
            ServerLevel level = p.level();
            SorcererNpc gojo = NpcSetup.type(NpcKind.GOJO).create(level, EntitySpawnReason.COMMAND);
            gojo.snapTo(12.5, 200, 12.5, 0, 0);
            gojo.setPersistenceRequired();
            level.addFreshEntity(gojo);
            gojo.setHealth(gojo.getMaxHealth() * 0.49f);
            gojo.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            samples[4] = 99;
            samples[5] = gojo.getHealth();
            MOBS.add(gojo);
            Zombie zb = zombie(level, p, 12.5, 18.5, gojo);
            zb.setTarget(gojo);
        }));
        for (int i = 0; i < 8; i++) {
            step(15, () -> server(p -> {
                Mob gojo = MOBS.get(0);
                Mob zb = MOBS.get(1);
                // Re-aims the zombie at Gojo whenever its target changed while it is alive.
                if (zb.getTarget() != gojo && zb.isAlive()) {
                    zb.setTarget(gojo);
                }
                boolean held = InfinityHold.isFrozenBy(zb, gojo);
                if (held) {
                    counters[1]++;
                }
                samples[4] = Math.min(samples[4], (float) gap(gojo, zb));
                log("npc gojo: zombie gap {} held by gojo={} (gojo HP {})",
                        String.format("%.2f", gap(gojo, zb)), held, gojo.getHealth());
            }));
        }
        // && binds tighter than ||, so this passes if any sample saw the hold, or else if the
        // zombie never came within 1.5 blocks and Gojo lost no health.
        step(1, () -> server(p -> log("npc gojo holds the zombie: {} (closest gap {}, gojo HP {})",
                pass(counters[1] > 0 || samples[4] > 1.5f && MOBS.get(0).getHealth() >= samples[5] - 0.01f),
                samples[4], MOBS.get(0).getHealth())));
        step(2, () -> server(p -> {
            for (Mob m : MOBS) {
                m.discard();
            }
            MOBS.clear();
        }));

        // ---- a minute against Jogo ----
        step(5, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, 10, true);
            p.setHealth(p.getMaxHealth());
            SorcererData d = SorcererManager.data(p);
            d.setCe(d.maxCe());
            InfinityShield.setMeter(p, InfinityShield.capacity(d));
            jogo = ModEntities.spirit(SpiritKind.JOGO).create(p.level(), EntitySpawnReason.COMMAND);
            jogo.snapTo(0.5, 200, 12.5, 180, 0);
            jogo.setPersistenceRequired();
            p.level().addFreshEntity(jogo);
            jogo.setTarget(p);
            if (jogo.hasData(ModAttachments.SORCERER)) {
                jogo.getData(ModAttachments.SORCERER).setDomainCooldown(12000);
            }
            counters[2] = 0;
            counters[3] = 0;
            samples[3] = 0;
            samples[4] = 9999;
            samples[5] = InfinityShield.capacity(d);
            samples[6] = 999;
            log("jogo fight start: {} | jogo HP {}", state(p), jogo.getHealth());
        }));
        step(10, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            look(0, 10);
        });
        // Thirty samples, 40 ticks apart, make 1200 ticks, or 60 seconds. Each sample re-aims
        // Jogo, pulls him back to 10 blocks away if he is more than 20 away, counts shattered
        // samples, and tracks the lowest CE and meter fraction. Captures follow the 7th and 19th
        // samples, at t = 14 s and 38 s.
        for (int i = 0; i < 30; i++) {
            int k = i;
            step(40, () -> server(p -> {
                SorcererData d = SorcererManager.data(p);
                if (jogo.isAlive() && jogo.getTarget() != p) {
                    jogo.setTarget(p);
                }
                if (jogo.distanceTo(p) > 20) {
                    jogo.teleportTo(p.getX(), p.getY(), p.getZ() + 10);
                }
                if (InfinityShield.isShattered(p)) {
                    counters[2]++;
                }
                samples[4] = Math.min(samples[4], d.ce());
                samples[6] = Math.min(samples[6], InfinityShield.fraction(p, d));
                log("jogo t={}s: {} shattered={} | jogo HP {} dist {}", (k + 1) * 2, state(p),
                        InfinityShield.isShattered(p), jogo.getHealth(),
                        String.format("%.1f", jogo.distanceTo(p)));
                // Healing below 6 HP keeps the fight going for the full minute, and each heal is
                // counted as a near death.
                if (p.getHealth() < 6) {
                    counters[3]++;
                    log("jogo: near death at t={}s - healed to keep going", (k + 1) * 2);
                    p.setHealth(p.getMaxHealth());
                }
            }));
            if (i == 6) {
                step(1, () -> shot.accept("r11lim_3_jogo_fight"));
            }
            if (i == 18) {
                step(1, () -> shot.accept("r11lim_4_jogo_fight_late"));
            }
        }
        // The fight passes only if no heal was needed.
        step(1, () -> server(p -> log("jogo fight 60 s: shattered-samples {}, near-deaths {}, lowest CE {}, lowest meter {}% | survived without help {}",
                counters[2], counters[3], samples[4], Math.round(samples[6] * 100), pass(counters[3] == 0))));
        step(2, () -> server(p -> {
            if (jogo != null) {
                jogo.discard();
            }
            p.clearFire();
            p.setHealth(p.getMaxHealth());
        }));
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(20, () -> log("done"));
    }

    /**
     * Casts one projectile move and logs the speed and lifetime of the first
     * orb of that style seen at least two ticks old, checking every tick for
     * 48 ticks after the press.
     */
    private static void orbSpeed(String move, int style, String label) {
        // counters[5] is the seen flag. It is reset before the press so that only the first
        // qualifying orb, at least 2 ticks old, is logged across the 48 per-tick checks.
        step(3, () -> command.accept("kill @e[type=!player]"));
        step(2, () -> server(p -> counters[5] = 0));
        step(1, () -> cast(move, true));
        for (int i = 0; i < 48; i++) {
            int k = i;
            step(1, () -> server(p -> {
                if (counters[5] != 0) {
                    return;
                }
                TechniqueProjectile o = orb(p, style, 80);
                if (o != null && o.tickCount >= 2) {
                    counters[5] = 1;
                    log("{}: {} blocks/tick, lifetime {} (seen {} ticks after the press)", label,
                            String.format("%.2f", o.getDeltaMovement().length()), o.lifetime(), k);
                }
            }));
        }
        // The move is released after the checks, and the 30-tick idle step spaces it from the next
        // measurement.
        step(2, () -> cast(move, false));
        step(2, () -> server(p -> {
            if (counters[5] == 0) {
                log("{}: not seen", label);
            }
        }));
        step(30, () -> {
        });
    }

    /**
     * Scans the same box as the two mountain fills, 25 × 30 × 60 = 45,000 positions; only stone
     * counts, so a block turned into anything else counts as erased.
     */
    private static int countStone(ServerLevel level) {
        int n = 0;
        for (BlockPos b : BlockPos.betweenClosed(-12, 195, 60, 12, 224, 119)) {
            if (level.getBlockState(b).is(net.minecraft.world.level.block.Blocks.STONE)) {
                n++;
            }
        }
        return n;
    }

    /** Distance between two bounding boxes, 0 when they touch or overlap. */
    private static double gap(LivingEntity a, LivingEntity b) {
        AABB x = a.getBoundingBox();
        AABB y = b.getBoundingBox();
        double dx = Math.max(0, Math.max(x.minX - y.maxX, y.minX - x.maxX));
        double dy = Math.max(0, Math.max(x.minY - y.maxY, y.minY - x.maxY));
        double dz = Math.max(0, Math.max(x.minZ - y.maxZ, y.minZ - x.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Builds a throwaway awakened SorcererData at the given level, with or without Six Eyes and
     * the mob flag, so capacity can be read without any player.
     */
    private static float cap(int level, boolean sixEyes, boolean mob) {
        SorcererData d = new SorcererData();
        d.setAwakened(true);
        d.setLevel(level);
        d.setMob(mob);
        d.setTechniques(sixEyes ? List.of("limitless", "six_eyes") : List.of("limitless"));
        return InfinityShield.capacity(d);
    }

    /**
     * Static-only holder; no instances.
     */
    private LimitlessR11AutoTest() {
    }
}
