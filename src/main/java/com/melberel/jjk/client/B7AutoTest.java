/*
 * Runs a scripted, self-checking test of NPC and cursed-spirit behaviour on the integrated server,
 * logging a PASS or FAIL line for each check. plan() queues every client-side step through the
 * supplied sink, and the steps either issue chat commands, request screenshots, or hop onto the
 * server thread via server() and later(). The server-side steps spawn NPCs, spirits and zombie
 * dummies and keep them in static fields so later steps can inspect them. That makes the queue
 * order and delays load-bearing: each section relies on entities and counters left by an earlier
 * step, and each waits long enough for its Scheduler callbacks to finish before the next section's
 * kill command wipes the arena.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcPersonality;
import com.melberel.jjk.entity.npc.NpcScripts;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.util.Scheduler;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;

/**
 * Auto-run. Scripted fights that run themselves: the personality and
 * matchup tables, Naoya showing off then getting serious, NPCs keeping
 * their range, the Yuji/Sukuna body swap, a Mahito clone, max blue's
 * crater, and Todo's clap and Naoya's frames. Results go to the log.
 */
public final class B7AutoTest {

    /**
     * Sink taking a delay and a runnable, assigned by plan(); step() and command use would throw a
     * NullPointerException if called before plan() sets them.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> command;

    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /** server-side step on the host's behalf. */
    private static void server(Consumer<ServerPlayer> r) {
        // Only valid in single-player, where the integrated server exists; execute hands the work
        // to the server thread.
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                // The first entry of the player list is taken as the host; an exception is logged
                // and swallowed so it never escapes the server task.
                r.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                JJK.LOGGER.error("[B7] step failed", e);
            }
        });
    }

    /**
     * Hops to the server thread first to capture the player, then defers the body through
     * Scheduler by the given ticks; the inner try is needed because the deferred callback runs
     * outside server()'s try block.
     */
    private static void later(int ticks, Consumer<ServerPlayer> r) {
        server(p -> Scheduler.later(ticks, () -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[B7] step failed", e);
            }
        }));
    }

    /**
     * Every result is a single log line, so a failed check never stops the plan; an empty detail
     * prints as "()".
     */
    private static void check(String what, boolean ok, Object detail) {
        JJK.LOGGER.info("[B7] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    // --------------------------------------------------------------
    // spawn helpers
    // --------------------------------------------------------------

    private static ServerLevel level(ServerPlayer p) {
        return p.level();
    }

    private static SorcererNpc npc(ServerLevel level, NpcKind kind, Vec3 at, boolean still) {
        // The spawn lands on the containing block position, which floors the coordinates, so
        // setPos afterwards restores the exact fractional position.
        SorcererNpc n = NpcSetup.type(kind).spawn(level,
                BlockPos.containing(at), EntitySpawnReason.COMMAND);
        n.setPos(at.x, at.y, at.z);
        if (still) n.setNoAi(true);
        // Persistence keeps the spawned body from despawning between the many-tick steps that read
        // it back.
        n.setPersistenceRequired();
        return n;
    }

    private static Zombie zombie(ServerLevel level, Vec3 at, double hp) {
        return zombie(level, at, hp, true);
    }

    /**
     * Unlike NpcSetup.spawn, create does not put the zombie in the world, so addFreshEntity at the
     * end is required.
     */
    private static Zombie zombie(ServerLevel level, Vec3 at, double hp, boolean still) {
        Zombie z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        z.setPos(at.x, at.y, at.z);
        // still dummies have no AI; moving dummies keep their AI but
        // can't walk away from the action.
        z.setNoAi(still);
        if (!still) z.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        z.setPersistenceRequired();
        // Max health is raised before setHealth because setHealth clamps to the current maximum;
        // set in the other order, a 2000-hp dummy would be capped at the zombie's default maximum.
        z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
        z.setHealth((float) hp);
        level.addFreshEntity(z);
        return z;
    }

    /**
     * Same create-then-add pattern as zombie(), but the spirit keeps its own health; callers
     * change attributes afterwards where needed.
     */
    private static CursedSpirit spirit(ServerLevel level, SpiritKind kind, Vec3 at, boolean still) {
        CursedSpirit s = ModEntities.spirit(kind).create(level, EntitySpawnReason.COMMAND);
        s.setPos(at.x, at.y, at.z);
        s.setNoAi(still);
        s.setPersistenceRequired();
        level.addFreshEntity(s);
        return s;
    }

    /**
     * Shared between steps and reassigned by later sections; for example, mahito, yuji and dummy
     * are each respawned more than once, and each check reads whichever instance was spawned last.
     */
    private static SorcererNpc naoya, nanami, megumi, nobara, yuji, gojo, todo, gojoDummy;
    private static CursedSpirit mahito, sukuna, clone;
    private static Zombie dummy, dummy2;
    /**
     * Counters only ever grow and are never reset, so each belongs to the single section that
     * fills it.
     */
    private static int tauntSeen, dodged, hits;
    private static int closeMax, closeRun, closeTotal;
    private static int bf;
    private static Zombie infinity;

    /**
     * FLOOR makes stone over y 95 to 99 across x 15968 to 16032 and z 15990 to 16050; CLEAR
     * empties y 100 to 106 above it, so the player at y 100 stands on a flat, open slab.
     */
    private static final String FLOOR = "fill 15968 95 15990 16032 99 16050 stone";
    private static final String CLEAR = "fill 15968 100 15990 16032 106 16050 air";

    public static void plan(BiConsumer<Integer, Runnable> stepSink,
                            Consumer<String> cmd, Consumer<String> shot) {
        // Both sinks must be stored before the first step() call below.
        step = stepSink;
        command = cmd;

        // stage in a flat slab
        step(5, () -> command.accept("gamemode creative"));
        step(5, () -> command.accept("time set day"));
        step(5, () -> command.accept("gamerule mob_griefing true"));
        // Removes every non-player entity so earlier runs leave nothing in the arena.
        step(5, () -> command.accept("kill @e[type=!player]"));
        // keep the whole arena loaded
        step(5, () -> command.accept("forceload add 15950 15950 16050 16050"));
        step(5, () -> command.accept("tp @s 16000 100 16000 0 30"));
        step(60, () -> command.accept(FLOOR));
        // Only the top layer at y 99 turns into grass; the stone below stays.
        step(5, () -> command.accept("fill 15968 99 15990 16032 99 16050 grass_block"));
        step(5, () -> command.accept(CLEAR));
        step(5, () -> command.accept("tp @s 16000 100 16000 0 30"));

        // --------------------------------------------------------------
        // 0. personality table
        // --------------------------------------------------------------
        step(10, () -> server(p -> {
            // Pure table lookups on NpcPersonality; no entity is involved.
            check("rushers rush, shooters keep range",
                    NpcPersonality.range(NpcKind.TODO) == NpcPersonality.Range.RUSH
                            && NpcPersonality.range(NpcKind.YUJI) == NpcPersonality.Range.RUSH
                            && NpcPersonality.range(NpcKind.NOBARA) == NpcPersonality.Range.RANGED
                            && NpcPersonality.range(NpcKind.MEGUMI) == NpcPersonality.Range.RANGED, "");
            check("the show-offs are cocky",
                    NpcPersonality.cocky(NpcKind.GOJO) && NpcPersonality.cocky(NpcKind.NAOYA)
                            && NpcPersonality.cocky(NpcKind.TOJI)
                            && !NpcPersonality.cocky(NpcKind.YUJI)
                            && !NpcPersonality.cocky(NpcKind.MEGUMI), "");
            ServerLevel level = level(p);
            Vec3 o = p.position();
            // All four are spawned still so the matchup checks in the next step see fixed bodies;
            // yuji is also reused for the black-flash count.
            yuji = npc(level, NpcKind.YUJI, o.add(-8, 0, 30), true);
            gojoDummy = npc(level, NpcKind.GOJO, o.add(8, 0, 30), true);
            // still bodies for the matchup checks
            mahito = spirit(level, SpiritKind.MAHITO, o.add(0, 0, 33), true);
            sukuna = spirit(level, SpiritKind.SUKUNA, o.add(-14, 0, 33), true);
        }));
        step(10, () -> server(p -> {
            // Each matchup call passes a base of 10; an exact 5.0 means the damage is halved, and
            // above 10.0 means it is boosted.
            check("mahito can't touch yuji's soul",
                    NpcScripts.matchup(mahito, yuji, 10) == 5.0f,
                    NpcScripts.matchup(mahito, yuji, 10));
            check("gojo hurts sukuna for real",
                    NpcScripts.matchup(gojoDummy, sukuna, 10) > 10.0f,
                    NpcScripts.matchup(gojoDummy, sukuna, 10));
            check("sukuna's blows land soft on gojo",
                    NpcScripts.matchup(sukuna, gojoDummy, 10) == 5.0f,
                    NpcScripts.matchup(sukuna, gojoDummy, 10));
            check("gojo takes sukuna seriously",
                    NpcPersonality.worthyFoe(gojoDummy, sukuna), "");
            // npc rct: pays its CE cost and is refused when short.
            com.melberel.jjk.sorcerer.SorcererData d =
                    gojoDummy.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            // Starting at 100 CE, a spend of 18 must succeed and leave 82, compared with a 0.01
            // tolerance because CE is a float; at 5 CE the same spend must be refused.
            d.setCe(100);
            boolean paid = com.melberel.jjk.ability.ReverseCursedTechnique.spend(d, 18)
                    && Math.abs(d.ce() - 82) < 0.01f;
            d.setCe(5);
            boolean refused = !com.melberel.jjk.ability.ReverseCursedTechnique.spend(d, 18);
            check("npc rct costs more and isn't free", paid && refused, "ce " + d.ce());
            // Yuji's black flash rate over many swings, cooldown reset each time.
            Zombie z = zombie(level(p), yuji.position().add(0, 0, 2), 1000);
            // The stored jjk_bf_cd value is zeroed before every swing so that no swing is blocked
            // by the previous one's cooldown; a result above the 4-damage base counts as a black
            // flash.
            for (int i = 0; i < 300; i++) {
                yuji.getPersistentData().putLong("jjk_bf_cd", 0L);
                if (com.melberel.jjk.entity.npc.NpcScripts.yujiMelee(yuji, z, 4f) > 4f) bf++;
            }
            // With a 15% chance about 45 of 300 swings land; the accepted window of 25 to 75 is
            // roughly 8% to 25%.
            check("yuji black flashes often (~15%)", bf >= 25 && bf <= 75, bf + "/300");
            z.discard();
        }));
        step(10, () -> command.accept("kill @e[type=!player]"));

        // --------------------------------------------------------------
        // 1. showing off: Naoya taunts, screws around, eats some hits,
        //    then turns serious when you dent him.
        // --------------------------------------------------------------
        step(10, () -> server(p -> {
            ServerLevel level = level(p);
            // A still 2000-hp dummy lets Naoya, who keeps his AI, fight for a long time without
            // killing it.
            dummy = zombie(level, p.position().add(0, 0, 14), 2000);
            naoya = npc(level, NpcKind.NAOYA, p.position().add(0, 0, 8), false);
            naoya.setTarget(dummy);
            // for 385 ticks, count the ticks spent taunting and keep him
            // locked on the dummy.
            for (int i = 0; i < 385; i++) {
                Scheduler.later(i, () -> {
                    if (naoya.personality().taunting()) tauntSeen++;
                    naoya.setTarget(dummy);
                });
            }
        }));
        // Runs 5 ticks after spawning, while he is still at full health.
        step(5, () -> server(p -> check("naoya is toying",
                naoya.personality().toying(), "hp " + naoya.getHealth())));
        step(80, () -> shot.accept("b7_naoya"));
        step(5, () -> later(300, p -> {
            // At least 32 of the sampled ticks must be spent taunting.
            check("naoya taunts while toying", tauntSeen >= 32, tauntSeen + " ticks");
            // The hits below land at offsets 0 to 1248 (39 × 32), so this check at 1290 runs after
            // the last one.
            Scheduler.later(1290, () -> {
                check("toying naoya sidesteps some blows",
                        hits == 40 && dodged >= 4 && dodged <= 24, dodged + "/" + hits);
                // dent him below half and he stops screwing around
                naoya.setHealth(naoya.getMaxHealth() * 0.45f);
                Scheduler.later(10, () -> check("naoya gets serious at half health",
                        naoya.personality().isSerious() && !naoya.personality().toying(), ""));
            });
            // hit him every 32 ticks at full health and count the blows
            // that leave his health untouched
            for (int i = 0; i < 40; i++) {
                Scheduler.later(i * 32, () -> {
                    // Health is restored before each blow so he stays at full health, where he
                    // toys, and so any damage shows as a drop from a known value.
                    naoya.setHealth(naoya.getMaxHealth());
                    float before = naoya.getHealth();
                    hits++;
                    naoya.hurtServer(level(p), p.damageSources().playerAttack(p), 3f);
                    // A blow that leaves health unchanged or higher is counted as a sidestep; 4 to
                    // 24 of 40 is 10% to 60%.
                    if (naoya.getHealth() >= before) dodged++;
                });
            }
        }));
        // Covers the 300 + 1290 + 10 = 1600 ticks of deferred checks with margin before the arena
        // is cleared.
        step(1900, () -> {});

        // --------------------------------------------------------------
        // 2. keeping range: Nanami ducks in and out on Mahito, Megumi
        //    and Nobara fight from a distance.
        // --------------------------------------------------------------
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(10, () -> server(p -> {
            ServerLevel level = level(p);
            Vec3 o = p.position();
            mahito = spirit(level, SpiritKind.MAHITO, o.add(-10, 0, 20), false);
            // Mahito keeps his AI but cannot move; max health is raised before setHealth because
            // of the clamp.
            mahito.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0); // pinned in place
            mahito.getAttribute(Attributes.MAX_HEALTH).setBaseValue(3000);
            mahito.setHealth(3000);
            nanami = npc(level, NpcKind.NANAMI, o.add(-10, 0, 16), false);
            // Megumi faces a zombie carrying limitless.
            infinity = zombie(level, o.add(10, 0, 20), 4000, false);
            com.melberel.jjk.sorcerer.SorcererData inf =
                    infinity.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            inf.setMob(true); inf.setAwakened(true);
            inf.setTechniques(List.of("limitless"));
            megumi = npc(level, NpcKind.MEGUMI, o.add(10, 0, 17), false);
            dummy2 = zombie(level, o.add(0, 0, 30), 4000, false);
            nobara = npc(level, NpcKind.NOBARA, o.add(0, 0, 24), false);
            // sample a stretch: how long Nanami stays close to Mahito, and
            // how far Megumi and Nobara keep from their targets.
            for (int i = 0; i < 400; i++) {
                Scheduler.later(i, () -> {
                    nanami.setTarget(mahito);
                    megumi.setTarget(infinity);
                    nobara.setTarget(dummy2);
                    // closeRun counts consecutive ticks within 4 blocks and resets on any tick
                    // outside; closeMax keeps the longest run and closeTotal the sum of all close
                    // ticks.
                    if (nanami.distanceTo(mahito) < 4f) { closeRun++; closeTotal++; }
                    else closeRun = 0;
                    closeMax = Math.max(closeMax, closeRun);
                    // Any single tick beyond 6 blocks is enough to set backedOff.
                    if (nanami.distanceTo(mahito) > 6f) backedOff = true;
                    // Megumi's distance is sampled only once she has lived more than 60 ticks, so
                    // her approach is left out of the average.
                    if (i_ok()) { megumiSum += megumi.distanceTo(infinity); megumiN++; }
                    nobaraSum += nobara.distanceTo(dummy2); nobaraN++;
                });
            }
        }));
        step(140, () -> shot.accept("b7_reads"));
        step(5, () -> later(400, p -> {
            // Nanami gets close, but his longest stay near mahito stays
            // short and he does back off at some point.
            check("nanami never lingers near mahito",
                    closeTotal > 0 && closeMax < 70 && backedOff,
                    "longest stay " + closeMax + " of " + closeTotal + " ticks close");
            check("megumi keeps clear of infinity",
                    megumiSum / Math.max(1, megumiN) >= 8.0,
                    String.format("avg %.1f", megumiSum / Math.max(1, megumiN)));
            check("nobara fights from range",
                    nobaraSum / Math.max(1, nobaraN) >= 6.0,
                    String.format("avg %.1f", nobaraSum / Math.max(1, nobaraN)));
        }));
        // Holds the queue while the 400-tick sampler and its check finish.
        step(500, () -> {});

        // --------------------------------------------------------------
        // 3. the body swap: Yuji below half pulls Sukuna out, and you
        //    have to kill Sukuna to kill Yuji.
        // --------------------------------------------------------------
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(10, () -> server(p -> {
            ServerLevel level = level(p);
            yuji = npc(level, NpcKind.YUJI, p.position().add(0, 0, 10), false);
            dummy = zombie(level, p.position().add(0, 0, 16), 500);
            yuji.setTarget(dummy);
            // At 10% of max health Yuji is below half; swap is called directly instead of waiting
            // for the NPC's own trigger.
            yuji.setHealth(yuji.getMaxHealth() * 0.10f);
            // force the swap right away
            sukuna = com.melberel.jjk.entity.npc.NpcScripts.swap(yuji, level);
        }));
        // Sukuna's body must have exactly 260 max health, and Yuji must be flagged swapped and
        // invisible.
        step(10, () -> server(p -> check("sukuna takes the body",
                sukuna != null && sukuna.isAlive() && yuji.isSwapped() && yuji.isInvisible()
                        && sukuna.getMaxHealth() == 260,
                sukuna == null ? "none" : "hp " + sukuna.getMaxHealth()
                        + " alive " + sukuna.isAlive() + " swapped " + yuji.isSwapped()
                        + " invis " + yuji.isInvisible() + " yuji " + yuji.isAlive())));
        step(5, () -> server(p -> {
            // yuji can't be hit while sukuna's in
            boolean hurt = yuji.hurtServer(level(p), p.damageSources().playerAttack(p), 5f);
            var d = sukuna.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            check("hidden yuji can't be hit, borrowed sukuna has no domain",
                    !hurt && d.domainCooldown() > 0, "cd " + d.domainCooldown());
        }));
        step(5, () -> shot.accept("b7_swap"));
        // 210 ticks later Sukuna must be gone and Yuji visible again with at least 39% of his max
        // health.
        step(5, () -> later(210, p -> check("yuji takes his body back",
                !sukuna.isAlive() && !yuji.isSwapped() && !yuji.isInvisible()
                        && yuji.isAlive() && yuji.getHealth() >= yuji.getMaxHealth() * 0.39f,
                "hp " + yuji.getHealth() + " sukuna " + sukuna.isAlive()
                        + " swapped " + yuji.isSwapped())));
        step(260, () -> {});
        // killing Sukuna in Yuji's body kills Yuji
        step(5, () -> server(p -> sukuna = com.melberel.jjk.entity.npc.NpcScripts.swap(
                yuji, level(p))));
        step(5, () -> server(p -> sukuna.kill(level(p))));
        step(5, () -> later(10, p -> check("killing sukuna in yuji's body kills yuji",
                !yuji.isAlive(), "")));
        step(40, () -> {});

        // --------------------------------------------------------------
        // 4. Mahito's clone: weak, no technique, gone when its time runs out.
        // --------------------------------------------------------------
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(10, () -> server(p -> {
            ServerLevel level = level(p);
            mahito = spirit(level, SpiritKind.MAHITO, p.position().add(0, 0, 12), true);
            // The player is passed as the third argument of the clone call.
            clone = com.melberel.jjk.entity.npc.NpcScripts.mahitoClone(mahito, level, p);
        }));
        step(10, () -> server(p -> {
            com.melberel.jjk.sorcerer.SorcererData d =
                    clone.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            // The clone passes with at most 26% of Mahito's max health, no technique and the clone
            // flag.
            check("mahito's clone is weaker and has no technique",
                    clone.isAlive() && clone.getMaxHealth() <= mahito.getMaxHealth() * 0.26f
                            && !d.hasTechnique()
                            && com.melberel.jjk.entity.npc.NpcScripts.isClone(clone),
                    "hp " + clone.getMaxHealth() + " tech " + d.hasTechnique());
            // cut the clone's lifetime to twenty ticks.
            clone.getPersistentData().putLong("jjk_clone_until",
                    level(p).getGameTime() + 20L);
            Scheduler.later(40, () -> check("the clone falls apart in time",
                    !clone.isAlive(), ""));
        }));
        step(80, () -> {});

        // --------------------------------------------------------------
        // 5. max blue carves a crater.
        // --------------------------------------------------------------
        step(5, () -> command.accept("kill @e[type=!player]"));
        // Same fill as FLOOR, restoring the stone without the grass layer; CLEAR then opens the
        // space above.
        step(5, () -> command.accept("fill 15968 95 15990 16032 99 16050 stone"));
        step(5, () -> command.accept(CLEAR));
        step(5, () -> command.accept("tp @s 16000 100 16000 0 30"));
        step(10, () -> server(p -> {
            ServerLevel level = level(p);
            gojo = npc(level, NpcKind.GOJO, p.position().add(0, 0, 12), true);
            dummy = zombie(level, p.position().add(0, 0, 18), 400);
            // Gojo stands 12 blocks out and the dummy 18, so the blast is aimed past Gojo's own
            // position.
            com.melberel.jjk.entity.npc.NpcScripts.gojoCrater(gojo, level, dummy);
        }));
        step(5, () -> later(80, p -> {
            ServerLevel level = level(p);
            // under is the block directly below where the dummy was spawned; it and the block
            // beneath it must both be air, while the block under Gojo's feet must remain solid.
            BlockPos under = BlockPos.containing(p.position().add(0, -1, 18));
            // the ground under the target must be gone while the block
            // under gojo's feet survives.
            BlockPos pillar = gojo.blockPosition().below();
            check("max blue craters the ground",
                    level.getBlockState(under).isAir()
                            && level.getBlockState(under.below()).isAir(),
                    level.getBlockState(under));
            check("gojo's pillar is left standing",
                    !level.getBlockState(pillar).isAir(),
                    level.getBlockState(pillar));
        }));
        step(200, () -> shot.accept("b7_crater"));

        // --------------------------------------------------------------
        // 6. Todo's clap and a barrage of frames.
        // --------------------------------------------------------------
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept(FLOOR));
        step(10, () -> server(p -> {
            ServerLevel level = level(p);
            Vec3 o = p.position().add(-6, 0, 8);
            todo = npc(level, NpcKind.TODO, o, true);
            dummy = zombie(level, o.add(0, 0, 5), 400);
            naoya = npc(level, NpcKind.NAOYA, o.add(4, 0, 0), true);
            dummy2 = zombie(level, o.add(4, 0, 5), 400);
            dummyHp = dummy.getHealth() + dummy2.getHealth();
            com.melberel.jjk.entity.npc.NpcScripts.todoClap(todo, level, dummy);
            com.melberel.jjk.entity.npc.NpcScripts.naoyaFrames(naoya, level, dummy2);
        }));
        step(5, () -> later(40, p -> {
            // Any health below the starting 400 counts as a landed combo.
            check("todo's clap combo lands", dummy.getHealth() < 400,
                    "hp " + dummy.getHealth());
            check("naoya's frame barrage lands", dummy2.getHealth() < 400,
                    "hp " + dummy2.getHealth());
        }));
        step(120, () -> command.accept("kill @e[type=!player]"));
        // Releases the forceloaded chunks added at the start.
        step(5, () -> command.accept("forceload remove all"));
        step(20, () -> shot.accept("b7_done"));
    }

    /** the names of the goals the NPC is running, comma-separated */
    private static String running(SorcererNpc n) {
        // Builds a list of the simple class names of goals that are currently running, each
        // followed by a comma, so the last entry keeps a trailing comma; with no running goals it
        // returns an empty string.
        StringBuilder b = new StringBuilder();
        n.goalSelector.getAvailableGoals().stream().filter(WrappedGoal::isRunning)
                .forEach(g -> b.append(g.getGoal().getClass().getSimpleName()).append(','));
        return b.toString();
    }

    /**
     * Static fields declared here are still visible to the lambdas in plan(), which fill them
     * during the range section.
     */
    private static float dummyHp;
    private static boolean backedOff;
    private static double megumiSum, nobaraSum;
    private static int megumiN, nobaraN;
    /**
     * Becomes true only after Megumi has existed for more than 60 ticks; false while she is not
     * spawned.
     */
    private static boolean i_ok() {
        return megumi != null && megumi.tickCount > 60;
    }

    /**
     * The private constructor blocks instantiation; everything is reached through static members.
     */
    private B7AutoTest() {}
}
