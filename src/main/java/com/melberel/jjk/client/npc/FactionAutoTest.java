/*
 * Runs a scripted, tick-scheduled check of faction behaviour on the integrated server. It spawns
 * curses and sorcerer NPCs around the single player and logs their targets, grudge timers and boss
 * bars with PASS/FAIL verdicts. plan stores the scheduler and then queues every step at once; each
 * delay is relative to the previous step, so the real timeline is the running sum of the queued
 * delays. Each step that touches the world goes through server, which hands the work to the server
 * thread along with the first player. Steps share state through static fields: the spawned list,
 * the yuji/gojo/dojo handles, and the hit counter fed by the damage listener.
 */
package com.melberel.jjk.client.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.item.SukunaFingers;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Side;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Hits;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Autonomous faction test: it runs itself and prints every check as a log
 * line tagged {@code [faction]}. The player's incoming damage is cancelled so
 * the tester can't be killed mid-run.
 */
public final class FactionAutoTest {

    /**
     * The scheduler every private step call forwards to; it stays null until plan assigns it, so
     * queuing any round before plan would throw a NullPointerException.
     */
    private static java.util.function.BiConsumer<Integer, Runnable> step;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private FactionAutoTest() {
    }

    /**
     * {@code stepSink} schedules each step that many ticks after the previous
     * one; {@code commandSink} runs a command as the player.
     *
     * @param shotSink takes a screenshot name.
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> stepSink,
                            java.util.function.Consumer<String> commandSink,
                            java.util.function.Consumer<String> shotSink) {
        // This must be assigned before the first step call below, because step dereferences this
        // field.
        step = stepSink;
        // The listener is registered at LOWEST priority, so it runs after listeners registered at
        // higher priorities.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FactionAutoTest::onIncomingPlayerDamage);
        // Nothing runs here yet; these four commands are queued and fire at ticks 5, 10, 15 and 20
        // after scheduling starts.
        step(5, () -> commandSink.accept("gamemode survival @s"));
        step(5, () -> commandSink.accept("time set noon"));
        // Turning off natural spawning keeps unexpected mobs from joining the fights between
        // clears.
        step(5, () -> commandSink.accept("gamerule doMobSpawning false"));
        step(5, () -> commandSink.accept("difficulty normal"));
        // a fixed test lot: a stone floor at y=199 with clear air above,
        // identical ground every run
        step(10, () -> server(p -> {
            // Block flag 2 sends each change to clients without triggering neighbour updates.
            ServerLevel lvl = p.level();
            // x and z both run from -30 to 30 inclusive, giving a 61 by 61 floor centred on block
            // 0,0.
            for (int x = -30; x <= 30; x++) {
                for (int z = -30; z <= 30; z++) {
                    lvl.setBlock(new BlockPos(x, 199, z),
                            net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
                    // This clears 14 layers of air, y 200 to 213, above each floor block.
                    for (int y = 200; y < 214; y++) {
                        lvl.setBlock(new BlockPos(x, y, z),
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
            // The player is placed at the centre of block 0,0, standing on the floor, with yaw 0
            // and pitch 10.
            p.teleportTo(lvl, 0.5, 200, 0.5, Set.of(), 0, 10, true);
            buff(p);
            // Every round starts from an awakened, non-heavenly player; sync pushes the changed
            // data out after the edits.
            SorcererData sd = SorcererManager.data(p);
            sd.setAwakened(true);
            sd.setHeavenly(false);
            SorcererManager.sync(p);
        }));

        // ---- round A: curse side ----
        side(Side.CURSE, shotSink);

        // ---- round B: sorcerer side ----
        side(Side.SORCERER, shotSink);

        // ---- round C: heavenly restriction ----
        heavenly();

        // ---- round D: Sukuna finger ritual and berserk ----
        ritualAndBerserk();

        // hitsOnPlayer is reset to zero inside side, so this total covers only hits since the last
        // reset in the sorcerer round.
        step(10, () -> server(p -> log("SUMMARY hits on player cancelled: {}", hitsOnPlayer)));
    }

    /**
     * Queues one full round for the given side: curse targeting, neutral NPCs, Uraume's hostility,
     * retaliation after a punch and how it ends, then sorcerers versus Big Mouth. The lambdas read
     * yuji, gojo and dojo when they run, not when they are queued.
     */
    private static void side(Side side, java.util.function.Consumer<String> shot) {
        final String tag = side.id;
        step(10, () -> server(p -> {
            // clear also empties spawned, so the checks below see only this round's entities.
            clear(p);
            SorcererData sd = SorcererManager.data(p);
            sd.setSide(side);
            SorcererManager.sync(p);
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
            buff(p);
            log("==== {} side (Side.of={}) ====", tag, Side.of(p).id);
            // three curses around the player; each is expected to target them
            spawnCurse(p.level(), SpiritKind.GRASSHOPPER, 8, 0);
            spawnCurse(p.level(), SpiritKind.JOGO, -10, 4);
            spawnCurse(p.level(), SpiritKind.HANAMI, 0, -12);
        }));
        // let the curses settle before judging them
        step(80, () -> {});
        // This runs 85 ticks after the spawn step: 80 idle ticks plus 5.
        step(5, () -> server(p -> {
            // A curse passes only when its target is exactly the player.
            for (Entity e : spawned) {
                if (e instanceof CursedSpirit cs) {
                    log("[{}] curse {} target={} dist={} lastHurtBy={} -> {}",
                            tag, cs.kind().displayName, name(cs.getTarget()),
                            String.format("%.1f", cs.distanceTo(p)),
                            name(cs.getLastHurtByMob()),
                            cs.getTarget() == p ? "PASS targets player" : "FAIL");
                }
            }
            // reset discards the curses and empties spawned, so the list then holds just the three
            // NPCs.
            reset(p);
            gojo = spawnNpc(p.level(), NpcKind.GOJO, 6, -6);
            yuji = spawnNpc(p.level(), NpcKind.YUJI, 5, 0);
            dojo = spawnNpc(p.level(), NpcKind.GRADE_2, 7, 3);
        }));
        step(100, () -> {});
        step(5, () -> server(p -> {
            for (Entity e : spawned) {
                if (e instanceof SorcererNpc n) {
                    // Neutral means the NPC is not targeting the player and has no visible boss
                    // bar; bar returns false when reflection fails, which also counts toward PASS.
                    log("[{}] idle npc {} target={} bossBar={} -> {}",
                            tag, n.kind().displayName, name(n.getTarget()), bar(n),
                            n.getTarget() != p && !bar(n) ? "PASS neutral" : "FAIL");
                }
            }
            // a second neutral sample
            for (Entity e : spawned) {
                // Discarding while iterating is fine because the list itself is only cleared after
                // the loop.
                e.discard();
            }
            // After this, gojo, yuji and dojo still reference discarded entities until they are
            // reassigned at the next reset.
            spawned.clear();
            spawnNpc(p.level(), NpcKind.GETO, -5, 3);
            spawnNpc(p.level(), NpcKind.TOJI, -4, -5);
        }));
        step(100, () -> {});
        step(5, () -> server(p -> {
            for (Entity e : spawned) {
                if (e instanceof SorcererNpc n) {
                    log("[{}] idle npc {} target={} bossBar={} -> {}",
                            tag, n.kind().displayName, name(n.getTarget()), bar(n),
                            n.getTarget() != p && !bar(n) ? "PASS neutral" : "FAIL");
                }
            }

            for (Entity e : spawned) {
                e.discard();
            }
            spawned.clear();
            spawnNpc(p.level(), NpcKind.URAUME, -6, -6);
        }));
        step(60, () -> {
        });
        step(5, () -> server(p -> {
            for (Entity e : spawned) {
                if (e instanceof SorcererNpc n) {
                    // Uraume must target the player on either side to pass.
                    log("[{}] Uraume target={} bossBar={} -> {}",
                            tag, name(n.getTarget()), bar(n),
                            n.getTarget() == p ? "PASS hostile exception" : "FAIL");
                }
            }
            reset(p);
            yuji = spawnNpc(p.level(), NpcKind.YUJI, 4, 0);
            dojo = spawnNpc(p.level(), NpcKind.GRADE_2, 6, 4);
            // 26,-20 is about 32.8 blocks from the origin; the log at 188 prints this NPC's target
            // without a verdict.
            gojo = spawnNpc(p.level(), NpcKind.GOJO, 26, -20); // far away
            // Zeroed so later counts cover only the punch and what follows.
            hitsOnPlayer = 0;
        }));
        step(40, () -> {
        });
        step(10, () -> server(p -> {
            // The player stands 2 blocks on the -x side of Yuji; yaw -90 faces +x, toward Yuji.
            p.teleportTo(p.level(), yuji.getX() - 2, 200, yuji.getZ(), Set.of(), -90, 10, true);
            Hits.noFrames(yuji);
            // The player attacks directly rather than through a command.
            p.attack(yuji);
            log("[{}] player punched Yuji (hp {} / {})", tag, yuji.getHealth(),
                    yuji.getMaxHealth());
        }));
        step(10, () -> server(p -> {
            // This runs 10 ticks after the punch; the grudge time is reported in ticks.
            log("[{}] after hit: Yuji target={} grudgeLeft={}t bossBar={} -> {}",
                    tag, name(yuji.getTarget()), yuji.grudgeLeft(p), bar(yuji),
                    yuji.getTarget() == p ? "PASS fights back" : "FAIL");
            log("[{}] after hit: dojo ally target={} -> {} ; Gojo (far) target={}",
                    tag, name(dojo.getTarget()), dojo.getTarget() == p ? "PASS ally joins" : "no",
                    name(gojo.getTarget()));
        }));
        // The curse side waits for the grudge to run out, while the sorcerer side ends it with a
        // dimension-change event.
        if (side == Side.CURSE) {
            step(80, () -> shot.accept("faction_" + tag + "_fightback"));
            // sample the grudge while it winds down, then check that
            // everyone has calmed down
            int[] at = {5, 15, 25, 29};
            // Each sample waits for the gap to the next mark, times 20 ticks: 5 to 15 is 200
            // ticks, 15 to 25 is 200, 25 to 29 is 80, and 29 to the final value 32 is 60.
            for (int i = 0; i < at.length; i++) {
                // sec and next are fresh locals on each pass, so the lambda captures this
                // iteration's values.
                int sec = at[i];
                int next = i + 1 < at.length ? at[i + 1] : 32;
                step((next - sec) * 20, () -> server(p -> log(
                        "[{}] t+{}s Yuji target={} grudgeLeft={}t dojo target={} ; hits on player so far {} (last by {})",
                        tag, sec, name(yuji.getTarget()), yuji.grudgeLeft(p),
                        name(dojo.getTarget()), hitsOnPlayer, lastHitter)));
            }
            // A pass requires that neither Yuji nor the ally is targeting the player.
            step(60, () -> server(p -> log(
                    "[{}] t+32s Yuji target={} grudgeLeft={}t dojo target={} -> {}",
                    tag, name(yuji.getTarget()), yuji.grudgeLeft(p), name(dojo.getTarget()),
                    (yuji.getTarget() != p && dojo.getTarget() != p)
                            ? "PASS calmed down" : "FAIL")));
            // the boss bar should only show while Yuji is fighting
            step(60, () -> server(p -> {
                // A pass requires no player target and a visible bar exactly when Yuji has some
                // target, so a calm Yuji must show no bar.
                log("[{}] t+35s Yuji target={} bossBar={} -> {}", tag, name(yuji.getTarget()),
                        bar(yuji), yuji.getTarget() != p && bar(yuji) == (yuji.getTarget() != null)
                                ? "PASS calm, bar only while fighting" : "FAIL");
                // Zeroed so the log 60 ticks later reports only hits from that window.
                hitsOnPlayer = 0;
            }));
            step(60, () -> server(p -> {
                log("[{}] t+38s hits on player in the last 3 s: {}", tag, hitsOnPlayer);
            }));
        } else {
            // sorcerer side: a dimension change must clear the grudge entirely
            step(10, () -> shot.accept("faction_" + tag + "_fightback"));
            step(40, () -> server(p -> {
                log("[{}] before leaving: Yuji target={} grudgeLeft={}t", tag,
                        name(yuji.getTarget()), yuji.grudgeLeft(p));
                // The event is posted directly and the player is never moved; only its listeners
                // react.
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                        new net.neoforged.neoforge.event.entity.player.PlayerEvent
                                .PlayerChangedDimensionEvent(p,
                                net.minecraft.world.level.Level.OVERWORLD,
                                net.minecraft.world.level.Level.NETHER));
                // On top of the target checks, grudgeLeft must be exactly 0 for a pass.
                log("[{}] after (simulated) dimension change: Yuji target={} grudgeLeft={}t dojo target={} -> {}",
                        tag, name(yuji.getTarget()), yuji.grudgeLeft(p), name(dojo.getTarget()),
                        (yuji.getTarget() != p && dojo.getTarget() != p
                                && yuji.grudgeLeft(p) == 0)
                                ? "PASS forgiven" : "FAIL");
            }));
            step(40, () -> server(p -> log("[{}] 2s later Yuji target={} -> {}", tag,
                    name(yuji.getTarget()), yuji.getTarget() != p ? "PASS stays calm" : "FAIL")));
        }
        // Big Mouth next to the sorcerers on both sides, with resistance so
        // their attacks can't kill it before the checks; the player moves
        // away first
        step(20, () -> server(p -> {
            // The player moves to about 31.8 blocks from the origin, out of the fight around Yuji.
            p.teleportTo(p.level(), -22.5, 200, -22.5, Set.of(), 0, 10, true);
            // Gojo is pulled from his far spot to 6 blocks east and 4 blocks north of Yuji.
            gojo.teleportTo(yuji.getX() + 6, 200, yuji.getZ() - 4);
            // This uses the exact-coordinate form, with no +0.5, placing Big Mouth 2 blocks
            // diagonally from Yuji.
            CursedSpirit bm = spawnCurse(p.level(), SpiritKind.BIG_MOUTH, yuji.getX() + 2,
                    yuji.getZ() + 2, true);
            // Amplifier 4 is Resistance V, which blocks all damage, for 1200 ticks (60 s).
            bm.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.RESISTANCE, 1200, 4, false, false));
            log("[{}] spawned a Big Mouth next to the sorcerers", tag);
        }));
        // The samples come 20, 20 and 5 ticks apart, while the logged label is n * 20.
        for (int i = 1; i <= 3; i++) {
            // n is a per-iteration copy, so each lambda logs its own sample number.
            int n = i;
            // three samples; the last one also clears the lot
            step(i == 3 ? 5 : 20, () -> server(p -> {
                for (Entity e : spawned) {
                    if (e instanceof CursedSpirit c) {
                        log("[{}] +{}t Big Mouth alive={} target={}", tag, n * 20,
                                c.isAlive(), name(c.getTarget()));
                    }
                }
                for (Entity e : spawned) {
                    if (e instanceof SorcererNpc npc) {
                        log("[{}] +{}t npc {} vs curse: target={} -> {}", tag, n * 20,
                                npc.kind().displayName, name(npc.getTarget()),
                                npc.getTarget() instanceof CursedSpirit
                                        ? "PASS attacks curse" : "not yet");
                    }
                }
                // The last sample discards every non-player within 80 blocks; yuji, gojo and dojo
                // then point at discarded entities.
                if (n == 3) {
                    clear(p);
                }
            }));
        }
    }

    /**
     * Same cleanup as clear, plus a return to the centre of the floor.
     */
    private static void reset(ServerPlayer p) {
        clear(p);
        p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
    }

    // heavenly restriction: a curse should not target the player from afar,
    // only once it is up close
    private static void heavenly() {
        // Uses curse-side allegiance with the heavenly flag set, so only the heavenly behaviour
        // differs from round A.
        step(10, () -> server(p -> {
            clear(p);
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
            SorcererData sd = SorcererManager.data(p);
            sd.setSide(Side.CURSE);
            sd.setHeavenly(true);
            SorcererManager.sync(p);
            // A single Grasshopper 12 blocks east; with spawned emptied just before, it is the
            // list's only entry.
            spawnCurse(p.level(), SpiritKind.GRASSHOPPER, 12, 0);
        }));
        step(60, () -> server(p -> {
            // getFirst throws NoSuchElementException if spawned were empty.
            CursedSpirit c = (CursedSpirit) spawned.getFirst();
            log("[heavenly] curse at {} blocks target={} (expected none: no cursed energy to sense)",
                    String.format("%.1f", c.distanceTo(p)), name(c.getTarget()));
            // The curse is moved to 3 blocks east of the player to test close-range targeting.
            c.teleportTo(p.getX() + 3, 200, p.getZ());
        }));
        step(40, () -> server(p -> {
            CursedSpirit c = (CursedSpirit) spawned.getFirst();
            log("[heavenly] curse at {} blocks target={} -> {}",
                    String.format("%.1f", c.distanceTo(p)), name(c.getTarget()),
                    c.getTarget() == p ? "PASS attacks up close" : "FAIL");
            SorcererData sd = SorcererManager.data(p);
            // The flag is cleared so later rounds run as an ordinary player again.
            sd.setHeavenly(false);
            SorcererManager.sync(p);
            clear(p);
        }));
    }

    // feeds Yuji Sukuna fingers until Sukuna emerges, then checks that it is
    // hostile; afterwards checks that the player's berserk spares the host
    private static void ritualAndBerserk() {
        step(10, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
            // spawned is empty after the heavenly round's clear, so it now holds only this Yuji.
            yuji = spawnNpc(p.level(), NpcKind.YUJI, 3, 0);
            // A stack of 20 fingers, one for each scheduled interaction.
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(
                            ModItems.SUKUNA_FINGER.get(), 20));
        }));
        // one finger every 22 ticks, 20 in all
        for (int i = 0; i < 20; i++) {
            // 20 steps of 22 ticks take 440 ticks; once Yuji is dead the remaining steps do
            // nothing.
            step(22, () -> server(p -> {
                if (yuji.isAlive()) {
                    // Uses the held finger stack on Yuji, the same as a right-click interaction.
                    p.interactOn(yuji, net.minecraft.world.InteractionHand.MAIN_HAND, p.position());
                }
            }));
        }
        step(100, () -> server(p ->
                log("[ritual] Yuji fingers={} transforming={}",
                        yuji.fingers(), yuji.isTransforming())));
        step(60, () -> server(p -> {
            // Sukuna emerges as a new entity that is not in spawned, so it is searched within 20
            // blocks and added so the next step and clear see it.
            java.util.List<CursedSpirit> s = p.level().getEntitiesOfClass(
                    CursedSpirit.class, p.getBoundingBox().inflate(20),
                    c -> c.kind() == SpiritKind.SUKUNA);
            log("[ritual] Yuji alive={} ; Sukuna count={}", yuji.isAlive(), s.size());
            spawned.addAll(s);
        }));
        // the emerged Sukuna must be hostile to the player
        step(60, () -> server(p -> {
            for (Entity e : spawned) {
                // Only Sukuna entries are judged; Yuji, if still listed, is skipped.
                if (e instanceof CursedSpirit c && c.kind() == SpiritKind.SUKUNA) {
                    log("[ritual] Sukuna owned={} target={} -> {}", c.isOwned(),
                            name(c.getTarget()), c.getTarget() == p ? "PASS hostile" : "FAIL");
                }
            }
            clear(p);
            // Empties the hand so leftover fingers don't carry into the berserk phase.
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    net.minecraft.world.item.ItemStack.EMPTY);
        }));

        // ---- berserk: Sukuna must spare its host ----
        step(10, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
            spawnCurse(p.level(), SpiritKind.GRASSHOPPER, 10, 10);
            // Berserk starts after a Grasshopper is placed at 10,10 as a nearby curse.
            SukunaFingers.berserk(p);
            log("[berserk] isBerserk={}", SukunaFingers.isBerserk(p));
        }));
        // three samples, two seconds apart
        for (int i = 0; i < 3; i++) {
            int n = i;
            // Three samples at 40-tick intervals, each searching 40 blocks around the player for
            // Sukuna.
            step(40, () -> server(p -> {
                java.util.List<CursedSpirit> s = p.level().getEntitiesOfClass(
                        CursedSpirit.class, p.getBoundingBox().inflate(40),
                        c -> c.kind() == SpiritKind.SUKUNA);
                for (CursedSpirit c : s) {
                    log("[berserk] sample {} Sukuna owned={} owner={} target={} -> {}", n,
                        c.isOwned(), name(c.ownerEntity()), name(c.getTarget()), c.getTarget() != p
                                ? "PASS spares host" : "FAIL");
                }
            }));
        }
        // berserk should have ended on its own by the next check
        step(300, () -> {
        });
        // This check comes 3 × 40 + 300 + 10 = 430 ticks after berserk starts.
        step(10, () -> server(p -> log("[berserk] after 20s isBerserk={} -> {}",
                SukunaFingers.isBerserk(p), SukunaFingers.isBerserk(p) ? "FAIL" : "PASS ended")));
        // A final cleanup of everything the round left behind.
        step(10, () -> server(FactionAutoTest::clear));
    }

    /**
     * Forwards to the scheduler stored by plan.
     */
    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /**
     * execute queues the work on the integrated server's thread. The consumer gets the first
     * connected player, which in single-player is the tester.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> r) {
        net.minecraft.client.server.IntegratedServer server = net.minecraft.client.Minecraft.getInstance()
                .getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    // the tester is invincible for the run: any damage to a player is
    // counted and cancelled
    private static int hitsOnPlayer;
    /**
     * Holds the name of the most recent entity that hit the player; it is never reset.
     */
    private static String lastHitter = "";

    /**
     * Only hits from an entity are counted, but every damage event to a server-side player is
     * cancelled, environmental damage included.
     */
    private static void onIncomingPlayerDamage(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        if (e.getEntity() instanceof ServerPlayer && !e.getEntity().level().isClientSide()) {
            net.minecraft.world.entity.Entity src = e.getSource().getEntity();
            if (src != null) {
                hitsOnPlayer++;
                lastHitter = src.getName().getString();
            }
            // Cancelling the event drops the damage entirely, so the player never loses health
            // during the run.
            e.setCanceled(true);
        }
    }

    /**
     * fmt uses {} placeholders, filled from args in order, with the [faction] tag in front.
     */
    private static void log(String fmt, Object... args) {
        JJK.LOGGER.info("[faction] " + fmt, args);
    }

    private static String name(Entity e) {
        // Any player shows as PLAYER and null shows as none, so verdict logs stay uniform.
        return e == null ? "none" : e instanceof Player ? "PLAYER" : e.getName().getString();
    }

    // full health, saturation and fire resistance for the run
    private static void buff(ServerPlayer p) {
        // Each effect lasts 12000 ticks (10 minutes), long enough for the whole run.
        p.setHealth(p.getMaxHealth());
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.SATURATION, 12000, 1, false, false));
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, 12000, 0, false, false));
    }

    // reads the NPC's server-side boss bar by reflection; false if it can't
    private static boolean bar(SorcererNpc n) {
        try {
            // The field is found by its name string; if it is renamed, this throws and every bar
            // check silently reads false.
            java.lang.reflect.Field f = SorcererNpc.class.getDeclaredField("bossEvent");
            f.setAccessible(true);
            var b = (net.minecraft.server.level.ServerBossEvent) f.get(n);
            // A missing boss event and a hidden one both report false.
            return b != null && b.isVisible();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // discards every non-player entity within 80 blocks of the player
    private static void clear(ServerPlayer p) {
        // A null excluded entity means none is skipped by identity; the predicate keeps players.
        // The 80-block radius covers the whole 61 by 61 lot.
        p.level().getEntities((Entity) null,
                p.getBoundingBox().inflate(80), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        spawned.clear();
    }

    /**
     * Holds the entities made by spawnCurse and spawnNpc plus any Sukunas found in the ritual;
     * clear and the explicit clears in side empty it.
     */
    private static final java.util.List<Entity> spawned = new java.util.ArrayList<>();
    /**
     * These handles are reassigned per round and may point at discarded entities between rounds.
     */
    private static SorcererNpc yuji;
    private static SorcererNpc gojo;
    private static SorcererNpc dojo;

    // dx/dz are block offsets from the origin on the test floor; the
    // five-argument form takes exact coordinates
    private static CursedSpirit spawnCurse(ServerLevel level, SpiritKind kind, double dx, double dz) {
        // The +0.5 centres the spawn on the block: dx 8 becomes x 8.5.
        return spawnCurse(level, kind, dx + 0.5, dz + 0.5, false);
    }

    private static CursedSpirit spawnCurse(ServerLevel level, SpiritKind kind,
                                           double x, double z, boolean absolute) {
        CursedSpirit c = ModEntities.spirit(kind).create(level,
                EntitySpawnReason.COMMAND);
        // y is fixed at 200, on top of the stone floor.
        c.snapTo(x, 200, z, 0, 0);
        c.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(x, 200, z)),
                EntitySpawnReason.COMMAND, null);
        c.setPersistenceRequired(); // so it doesn't despawn mid-test
        level.addFreshEntity(c);
        spawned.add(c);
        return c;
    }

    private static SorcererNpc spawnNpc(ServerLevel level, NpcKind kind, double dx, double dz) {
        SorcererNpc n = NpcSetup.type(kind).create(level,
                EntitySpawnReason.COMMAND);
        n.snapTo(dx + 0.5, 200, dz + 0.5, 0, 0);
        // Difficulty is sampled at the block without the +0.5; containing floors, so 6 and 6.5
        // both give block 6.
        n.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(dx, 200, dz)),
                EntitySpawnReason.COMMAND, null);
        // resistance and regeneration so the fighting in a round doesn't
        // kill the participants
        n.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.RESISTANCE, 12000, 3, false, false));
        n.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.REGENERATION, 12000, 2, false, false));
        // The entity is added to the world only after setup and effects, then tracked in spawned
        // for checks and cleanup.
        level.addFreshEntity(n);
        spawned.add(n);
        return n;
    }
}
