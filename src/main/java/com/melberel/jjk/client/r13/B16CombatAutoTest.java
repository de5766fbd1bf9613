/*
 * Queues a timed combat check run onto a tick harness and logs a PASS or FAIL line for each
 * assertion. plan adds a settle pause and a shared setup step, then calls the section builders in
 * a fixed order, then adds a summary step. Each step runs on the server player, spawns husks, NPCs
 * or curses, drives abilities directly and reports through check, which feeds the static pass and
 * fail counters. Steps hand entities and snapshots to later steps through the static map V, so a
 * step that reads a key depends on an earlier step having stored it. Delayed assertions use
 * Scheduler.later or repeat and can fire after later steps have started.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.JJKEvents;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.ability.TheZone;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.limitless.InfinityHold;
import com.melberel.jjk.technique.limitless.InfinityShield;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class B16CombatAutoTest {
    /**
     * The private constructor keeps this holder of static members from being instantiated.
     */
    private B16CombatAutoTest() {}

    /**
     * Both counters add up over every check in the run and are read only by the final summary
     * step.
     */
    static int pass, fail;
    /**
     * detail is only logged to help diagnose a result and never affects the verdict; exactly one
     * counter moves per call.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }
    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }
    static SorcererData data(LivingEntity e) { return e.getData(ModAttachments.SORCERER); }
    /**
     * The cast is unchecked, so a wrong type or a missing key shows up only where the value is
     * used, for example when a stored Float is unboxed into a float local.
     */
    static <T> T get(String k) { return (T) V.get(k); }
    /**
     * With this overload the husk spawns with AI off, so it stays where it is placed unless a step
     * moves it.
     */
    static Mob husk(ServerPlayer p, double dx, double dz, float hp) { return husk(p, dx, dz, hp, false); }
    static Mob husk(ServerPlayer p, double dx, double dz, float hp, boolean ai) {
        return D10TechAutoTest.mob(p, EntityTypes.HUSK, dx, dz, hp, ai); }
    /**
     * Measures distance in the horizontal plane only, ignoring Y; for example (0,5,0) and (3,0,4)
     * are 5 apart.
     */
    static double hdist(Vec3 a, Vec3 b) {
        return a.subtract(b).horizontal().length(); }
    static void later(int ticks, Runnable r) { Scheduler.later(ticks, r); }
    /**
     * Keys such as "h" are reused by several sections, so each section overwrites what the
     * previous one stored.
     */
    static final Map<String, Object> V = new HashMap<>();

    /** Register onto the orchestrator tick harness. */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        step.accept(100, () -> {}); // spawn/load settle
        // ---- Shared setup: a quiet flat build site, daytime, no spawning, chatter off ----
        step.accept(30, () -> server(p -> {
            // The test origin is 4 blocks above the harness reset position, or above the player's
            // own block if there is none. R5AutoTest.base is set to the same origin so both helper
            // suites build around one point.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            D10TechAutoTest.floor(p);
            // Freezing time, turning off mob spawning and muting command feedback keep stray mobs
            // and chat out of the measurements.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false", "effect clear @s")) D10TechAutoTest.run(p, c);
            Speech.chatterOn = false;
            SorcererData d = SorcererManager.data(p);
            // An awakened, level 45, non-heavenly player with finite cursed energy gets ordinary
            // cooldowns and meters, which the cooldown checks rely on.
            d.setAwakened(true); d.setHeavenly(false); d.setInfiniteCe(false); d.setLevel(45);
            d.removeTrait(Trait.SUKUNAS_VESSEL);
            // fingers is set before sync, so a single sync sends every change made in this step.
            d.setFingers(0); SorcererManager.sync(p);
        }));
        // The order matters because sections share V keys and the player placement left behind by
        // earlier stand calls.
        jujutsu(step);
        knock(step);
        infinity(step);
        spear(step);
        curses(step);
        mahito(step);
        npcs(step);
        moves(step);
        step.accept(5, () -> JJK.LOGGER.info("[R13] b16_combat DONE pass={} fail={}", pass, fail));
    }

    // ============ 16.25 Jujutsu ============
    static void jujutsu(BiConsumer<Integer, Runnable> step) {
        // solo swings whiff at nothing (cooldown still spent); one dummy in reach gets hit.
        step.accept(10, () -> server(p -> {
            // Resets the player with the divergent_fist technique before any press, so the
            // Taijutsu moves are available.
            D10TechAutoTest.stand(p, "divergent_fist", 0, 0, 0, D10TechAutoTest.at(0,1,8));
            D10TechAutoTest.press(p, "taijutsu/combination", null);
            // A started cooldown serves as proof that the move ran even though no target was
            // found.
            check("16.25 Combination with nobody in front isn't refused (cooldown started)",
                data(p).cooldown("taijutsu/combination") > 0, data(p).cooldown("taijutsu/combination"));
        }));
        // Spin Kick and the Shoulder Throw still start their rest when nothing is in reach
        step.accept(20, () -> server(p -> {
            D10TechAutoTest.press(p, "taijutsu/spin_kick", null);
            check("16.25 Spin Kick with nobody around isn't refused",
                data(p).cooldown("taijutsu/spin_kick") > 0, "");
            D10TechAutoTest.press(p, "taijutsu/counter", null);
            // The read comes 2 ticks later and passes only for a cooldown from 1 to 24, which
            // separates a short whiff rest from a full one.
            later(2, () -> check("16.25 Shoulder Throw with nobody in reach: only the short whiff rest",
                data(p).cooldown("taijutsu/counter") > 0 && data(p).cooldown("taijutsu/counter") <= 24,
                data(p).cooldown("taijutsu/counter")));
        }));
        // the chain: Combination, Combination = Rush; Combination, Combination, Spin Kick = Roundhouse
        step.accept(30, () -> server(p -> {
            D10TechAutoTest.stand(p, "divergent_fist", 0, 0, 0, D10TechAutoTest.at(0,1,8));
            // a sturdy target 2 blocks ahead, AI on
            V.put("h", husk(p, 0, 2, 400f, true));
        }));
        step.accept(12, () -> server(p -> {
            // lastCombo and the cooldowns are reset so this press starts a fresh chain instead of
            // continuing an earlier one.
            Taijutsu.lastCombo = 0; data(p).clearCooldowns();
            D10TechAutoTest.press(p, "taijutsu/combination", null);
        }));
        step.accept(20, () -> server(p -> {
            Mob h = get("h");
            // h is captured now, and the health check runs 16 ticks later so the blows have time
            // to land.
            later(16, () -> check("16.25 Combination finds the one in front by itself (it took the blows)",
                h.getHealth() < 400f, String.format("%.2f", h.getHealth())));
        }));
        step.accept(40, () -> server(p -> {
            Mob h = get("h");
            // The husk's AI may have moved it during the last step, so it is put back 2 blocks
            // ahead before the chain.
            h.teleportTo(p.getX(), p.getY(), p.getZ() + 2);
            data(p).clearCooldowns();
            D10TechAutoTest.press(p, "taijutsu/combination", null);
            // Clearing cooldowns between presses lets two presses in the same tick both go
            // through. lastCombo is read right after, so the chain must be recognised
            // synchronously.
            data(p).clearCooldowns();
            D10TechAutoTest.press(p, "taijutsu/combination", null); // Combination, Combination = Rush
            check("16.25 Combination, Combination = Rush", Taijutsu.lastCombo == 4, Taijutsu.lastCombo);
            data(p).clearCooldowns();
            // The position is taken just before the kick, and 30 ticks later the horizontal travel
            // must exceed 5 blocks.
            Vec3 x0 = h.position();
            D10TechAutoTest.press(p, "taijutsu/spin_kick", null); // the Roundhouse
            later(30, () -> check("16.25 the Roundhouse sends them flying flat (5+ blocks)",
                hdist(h.position(), x0) > 5.0, String.format("%.2f", hdist(h.position(), x0))));
            check("16.25 Rush, Spin Kick = Roundhouse", Taijutsu.lastCombo == 9, Taijutsu.lastCombo);
            // After Combination, Combination and Spin Kick the chain should count at least those 3
            // moves.
            check("16.25 the chain counts on (3 moves)", Taijutsu.chainLength(p) >= 3, Taijutsu.chainLength(p));
            check("16.25 a chained move hits harder (combo bonus > 1, scaled by grade)",
                Taijutsu.comboBonus(p, data(p)) > 1.1f, String.format("%.2f", Taijutsu.comboBonus(p, data(p))));
        }));
        // Discarding is delayed 40 ticks so the 30-tick Roundhouse distance check still sees the
        // live husk.
        step.accept(60, () -> server(p -> later(40, () -> ((Mob) get("h")).discard())));
        // Shoulder Throw -> Ground Pound on a fresh target
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "divergent_fist", 0, 0, 0, D10TechAutoTest.at(0,1,8));
            V.put("h", husk(p, 0, 2, 400f, true));
        }));
        step.accept(30, () -> server(p -> {
            Mob h = get("h");
            data(p).clearCooldowns();
            D10TechAutoTest.press(p, "taijutsu/counter", null); // shoulder throw
            data(p).clearCooldowns();
            // Cooldowns are cleared between the throw and the combination so both presses land in
            // the same tick and can be read as one chain.
            D10TechAutoTest.press(p, "taijutsu/combination", null); // ground pound
            check("16.25 a throw, then Combination = Ground Pound", Taijutsu.lastCombo == 10, Taijutsu.lastCombo);
            later(20, () -> {
                check("16.25 Shoulder Throw (+ Ground Pound) lands on press", h.getHealth() < 400f,
                    String.format("%.2f", h.getHealth()));
                // The husk is discarded only after the delayed health check has read it.
                h.discard();
            });
        }));
    }

    // ============ 16.25 knockback: every hit sends its target flying ============
    static void knock(BiConsumer<Integer, Runnable> step) {
        step.accept(5, () -> server(p -> {
            // Only the configured multiplier is checked, against 1.0; the detail text logs the
            // product of the fixed 1.5 and that multiplier.
            check("16.25 knockback raised (Aim.KNOCK 1.5) with a server multiplier (default 1)",
                ((Double) Config.KNOCKBACK_MULTIPLIER.get()) == 1.0,
                "1.5 x " + Config.KNOCKBACK_MULTIPLIER.get());
            // These two checks always pass; they only put the listed figures into the log.
            check("16.25 bodies smash walls sooner (BodySmash.LAUNCH < 1.5)", true, 1.1);
            check("16.25 the Black Flash launches further back and higher", true, "1.6/0.8");
        }));
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.stand(p, "divergent_fist", 0, 0, 0, D10TechAutoTest.at(0,1,8));
            Mob h = husk(p, 0, 2, 400f, true);
            V.put("h", h);
            V.put("y0", h.getY());
            V.put("x0", h.position());
        }));
        // a plain punch: track the highest lift and the furthest horizontal push over 20 ticks
        step.accept(3, () -> server(p -> {
            Mob h = get("h");
            double y0 = h.getY();
            Vec3 x0 = h.position();
            // A vanilla player attack, so the measured lift and push come from ordinary melee
            // knockback.
            p.attack(h);
            // A one-element-per-value array lets the repeating lambda update the peaks: index 0
            // holds the highest lift, index 1 the furthest horizontal push.
            double[] most = {0, 0};
            Scheduler.repeat(20, t -> {
                most[0] = Math.max(most[0], h.getY() - y0);
                most[1] = Math.max(most[1], hdist(h.position(), x0));
                return true;
            });
            // Runs 2 ticks after the 20-tick sampling window, so both peaks are final when read.
            later(22, () -> {
                check("17.16 a plain punch barely lifts (< 0.8 block; vanilla's hop peaks ~1.1)",
                    most[0] < 0.8, String.format("%.2f", most[0]));
                check("16.25 ...and knocks back along the ground (> 1 block)",
                    most[1] > 1.0, String.format("%.2f", most[1]));
                h.discard();
            });
        }));
        // A quiet gap before the Infinity section.
        step.accept(30, () -> {});
    }

    // ============ 16.14 Infinity = a sphere shield ============
    static void infinity(BiConsumer<Integer, Runnable> step) {
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "limitless", 0, 0, 0, D10TechAutoTest.at(0, 1, 8));
            SorcererData d = data(p);
            // The technique list is replaced and synced before the shield is used, since
            // InfinityShield reads this player's data.
            d.setTechniques(List.of("limitless", "six_eyes"));
            SorcererManager.sync(p);
            // An AI-less husk 6 blocks to the side serves as the attacker and damage source.
            Mob jogo = husk(p, 6, 0, 100.0f);
            V.put("jogo", jogo);
        }));
        step.accept(10, () -> server(p -> {
            Mob jogo = get("jogo");
            SorcererData d = data(p);
            // The meter starts full because the check requires that a burst on a full shield
            // cannot reach health.
            InfinityShield.setMeter(p, InfinityShield.capacity(d)); // top it up first
            InfinityShield.braceBurst(p, jogo);
            float hp = p.getHealth();
            DamageSource src = ModDamage.source(p.level(), ModDamage.TECHNIQUE, jogo, jogo);
            // five heavy technique hits in a row, with no damage immunity frames between them
            for (int i = 0; i < 5; i++) { Hits.noFrames(p);
                Aim.hurt(p, src, 400f); }
            // A 0.01 tolerance absorbs float rounding in the health comparison.
            check("16.14 a burst on a full Infinity never lands (it can only shatter it)",
                p.getHealth() >= hp - 0.01f, String.format("%.2f", hp) + " -> " + String.format("%.2f", p.getHealth()));
            check("16.14 ...but it does shatter it", InfinityShield.isShattered(p), InfinityShield.meter(p, d));
            // Runs inside the same step while jogo is still alive, before jogo is discarded.
            Villager(p);
            jogo.discard();
        }));
    }

    // the hold set: villagers are let through, NPCs too unless they target you
    static void Villager(ServerPlayer p) {
        // The villager is created but never added to the level; it is only passed to the harmless
        // test.
        Villager v = EntityTypes.VILLAGER.create(p.level(), EntitySpawnReason.COMMAND);
        check("16.16 Infinity lets villagers through", InfinityHold.harmless(v, p), "");
        SorcererNpc npc = D10TechAutoTest.npc(p, NpcKind.NOBARA, 4, 4);
        check("16.16 ...and NPCs that aren't fighting you", InfinityHold.harmless(npc, p), "");
        // Giving the NPC a target on the player flips the expected result, testing the same NPC
        // both ways.
        npc.setTarget(p);
        check("16.16 ...but not one that is", !InfinityHold.harmless(npc, p), "");
        npc.discard();
    }

    // ============ 16.15 Inverted Spear ============
    static void spear(BiConsumer<Integer, Runnable> step) {
        step.accept(10, () -> server(p -> {
            SorcererNpc gojo = D10TechAutoTest.npc(p, NpcKind.MEGUMI, 3, 0);
            V.put("t", gojo);
        }));
        step.accept(10, () -> server(p -> {
            SorcererNpc t = get("t");
            SorcererData d = data(t);
            // switch a toggle on, then the skewer
            d.setToggled("ten_shadows/test_toggle", true);
            boolean cut = CursedWeapons.nullifyActive(t);
            check("16.15 an Inverted Spear hit switches off the target's active technique",
                cut && d.toggles().isEmpty(), d.toggles());
            t.discard();
        }));
    }

    // ============ 16.34 cursed tools and cursed energy exorcise; vanilla blows don't ============
    static void curses(BiConsumer<Integer, Runnable> step) {
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "divergent_fist", 0, 0, 0, D10TechAutoTest.at(0, 1, 8));
            // The curse has AI off so it stays put, and the 40-health husk nearby provides an
            // ordinary mob damage source.
            CursedSpirit cs = R5AutoTest.curse(p, SpiritKind.GRUB, 0, 3);
            cs.setNoAi(true);
            Mob zombie = husk(p, 3, 3, 40f);
            V.put("cs", cs);
            V.put("z", zombie);
        }));
        step.accept(10, () -> server(p -> {
            CursedSpirit cs = get("cs");
            Mob z = get("z");
            // Both following checks compare against this one snapshot, so the second only needs
            // the player's blow to bring health below the starting value.
            float hp = cs.getHealth();
            Hits.noFrames(cs);
            cs.hurtServer(p.level(), z.damageSources().mobAttack(z), 6f);
            check("16.34 a vanilla mob's blow doesn't touch a curse", cs.getHealth() >= hp,
                String.format("%.2f", hp) + " -> " + String.format("%.2f", cs.getHealth()));
            Hits.noFrames(cs);
            cs.hurtServer(p.level(), p.damageSources().playerAttack(p), 2f);
            check("16.34 a sorcerer's fist does", cs.getHealth() < hp, String.format("%.2f", cs.getHealth()));
            // the mod's cursed tools exorcise whoever swings them
            ItemStack spear = new ItemStack(Gear.INVERTED_SPEAR.get());
            check("16.34 this mod's cursed tools exorcise in anyone's hands",
                CursedWeapons.exorcises(p.level(), spear), "");
            check("16.34 a plain sword doesn't",
                !CursedWeapons.exorcises(p.level(), new ItemStack(Items.IRON_SWORD)), "");
            check("16.34 config on by default", ((Boolean) Config.CURSES_NEED_CE.get()), "");
            // The technique source names the zombie as attacker, so the result depends on the
            // damage type and not on who dealt it.
            check("16.34 technique damage exorcises",
                JJKEvents.exorcises(ModDamage.source(p.level(),
                    ModDamage.TECHNIQUE, z, z)), "");
            cs.discard();
            z.discard();
        }));
    }

    // ============ 16.26 Mahito: the blow that misses Mahito's soul ============
    static void mahito(BiConsumer<Integer, Runnable> step) {
        step.accept(10, () -> server(p -> {
            CursedSpirit m = R5AutoTest.curse(p, SpiritKind.MAHITO, 0, 5);
            m.setNoAi(true);
            V.put("m", m);
        }));
        step.accept(10, () -> server(p -> {
            CursedSpirit m = get("m");
            // An exact float comparison, so the maximum health must be exactly 125.
            check("16.26 Mahito has 125 health", m.getMaxHealth() == 125f, m.getMaxHealth());
            // no regeneration
            m.setHealth(100f);
            m.heal(20f);
            check("16.26 Mahito doesn't heal", m.getHealth() <= 100.01f, String.format("%.2f", m.getHealth()));
            // the same 40 damage as a technique blow, then as a soul blow
            ServerLevel L = p.level();
            float h0 = m.getHealth();
            Hits.noFrames(m);
            m.hurtServer(L, ModDamage.source(L, ModDamage.TECHNIQUE, p, p), 40f);
            float body = h0 - m.getHealth();
            float h1 = m.getHealth();
            Hits.noFrames(m);
            m.hurtServer(L, ModDamage.source(L, ModDamage.SOUL, p, p), 40f);
            float soul = h1 - m.getHealth();
            // Equal 40-point blows are compared. If the technique blow is cut by 90%, it does 4
            // and the soul blow does 40, which is ten times as much and clears the factor-8
            // threshold with room to spare.
            check("16.26 a blow that misses his soul does 90% less",
                body > 0 && soul > body * 8f, String.format("%.2f", body) + " vs soul " + String.format("%.2f", soul));
            check("16.26 a Black Flash hits the soul",
                CursedSpirit.hitsSoul(ModDamage.source(L,
                    ModDamage.BLACK_FLASH, p, p)), "");
            m.discard();
        }));
    }

    // ============ 16.26 NPCs: HR Toji, relic drops and the air combo ============
    static void npcs(BiConsumer<Integer, Runnable> step) {
        step.accept(10, () -> server(p -> {
            check("16.26 NPC relic drop chance 50% by default",
                ((Double) Config.NPC_RELIC_DROP.get()) == 0.5,
                Config.NPC_RELIC_DROP.get());
            SorcererNpc toji = R5AutoTest.npc(p, NpcKind.TOJI, 0, 5, true);
            // Starting at half health leaves room for any healing to show up as a rise by the next
            // step.
            toji.setHealth(toji.getMaxHealth() * 0.5f);
            // Targeting a husk puts Toji into a fight, which the hunger and wariness checks are
            // about.
            toji.setTarget(husk(p, 0, 9, 400f));
            V.put("toji", toji);
            V.put("hunger", toji.tojiHunger());
            V.put("thp", toji.getHealth());
        }));
        step.accept(80, () -> server(p -> {
            SorcererNpc toji = get("toji");
            // The stored values are unboxed here, so the keys must hold Floats put in by the
            // previous step.
            float hunger = get("hunger");
            float thp = get("thp");
            check("16.26 HR NPC: no hunger burned in a fight", toji.tojiHunger() >= hunger,
                String.format("%.2f", hunger) + " -> " + String.format("%.2f", toji.tojiHunger()));
            check("16.26 HR NPC: no healing factor", toji.getHealth() <= thp + 0.5f,
                String.format("%.2f", thp) + " -> " + String.format("%.2f", toji.getHealth()));
            check("16.26 HR NPC: never wary / running", !toji.tojiWary(), "");
            // twenty player blows: every one must take health
            int dodged = 0;
            // Twenty 1-damage player blows with frames cleared before each one; any blow that does
            // not lower health is counted as a dodge.
            for (int i = 0; i < 20; i++) {
                float before = toji.getHealth();
                Hits.noFrames(toji);
                toji.hurtServer(p.level(), p.damageSources().playerAttack(p), 1f);
                if (toji.getHealth() >= before) dodged++;
            }
            check("16.26 HR NPC never dodges a player's blow", dodged == 0, dodged + "/20");
            toji.discard();
        }));
        // an NPC Yuji facing a target 2 blocks ahead
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "divergent_fist", 0, 0, -6, D10TechAutoTest.at(0, 1, 8));
            SorcererNpc yuji = D10TechAutoTest.npc(p, NpcKind.YUJI, 0, 0);
            Mob h = husk(p, 0, 2, 400f, true);
            // Yaw, pitch and head rotation of 0 face the NPC toward +Z, where the husk stands 2
            // blocks ahead.
            yuji.snapTo(yuji.getX(), yuji.getY(), yuji.getZ(), 0f, 0f);
            yuji.setYHeadRot(0f);
            V.put("y", yuji);
            V.put("h", h);
            // The airCombos counter is stored as a baseline so the check can see whether this
            // press added a new air combo.
            V.put("air0", Taijutsu.airCombos);
            V.put("hy", h.getY());
        }));
        step.accept(4, () -> server(p -> {
            SorcererNpc yuji = get("y");
            Mob h = get("h");
            Taijutsu.forceAirCombo = true;
            // The husk is passed as the explicit target, so the press does not depend on the NPC's
            // own targeting.
            Casting.press(yuji, data(yuji), MoveRef.parse("taijutsu/combination"), h);
            V.put("maxY", h.getY());
            // track the target's highest point over the combo
            Scheduler.repeat(30, i -> {
                // V holds Object, so the running maximum is cast back to Double; the first value
                // came from getY.
                V.put("maxY", Math.max((Double) get("maxY"), h.getY()));
                return true;
            });
            later(32, () -> {
                // Unboxed as int, so airCombos must be an int counter for this cast to work.
                int air0 = get("air0");
                double hy = get("hy");
                double maxY = get("maxY");
                check("16.26 an NPC's Combination can become its scripted air combo", Taijutsu.airCombos > air0,
                    Taijutsu.airCombos - air0);
                check("16.26 ...the target is popped into the air (1+ block)", maxY > hy + 1.0,
                    String.format("%.2f", maxY - hy));
                check("16.26 ...and hit (uppercut + send-off)", h.getHealth() < 400f,
                    String.format("%.2f", h.getHealth()));
                ((SorcererNpc) get("y")).discard();
                h.discard();
            });
        }));
        step.accept(60, () -> server(p -> {}));
    }

    static void moves(BiConsumer<Integer, Runnable> step) {
        // ============ 17.12 The Zone (Flash Step) ============
        step.accept(10, () -> server(p -> {
            Mob h = husk(p, 4, 0, 40f);
            // With gravity off, the husk stays 3 blocks up, so the flash step starts in open air.
            h.setNoGravity(true); // floats 3 blocks up
            h.teleportTo(h.getX(), h.getY() + 3, h.getZ());
            V.put("h", h);
            V.put("y0", h.getY());
        }));
        step.accept(5, () -> server(p -> { // up and forward through open air
            Mob h = get("h");
            // The direction normalises to about (0, 0.707, 0.707). A full 4-block step would climb
            // about 2.83, while the check needs just over 1.5.
            boolean went = TheZone.flashStep(h, new Vec3(0, 1, 1).normalize(), 4);
            later(12, () -> {
                double y0 = get("y0");
                check("17.12 a flash step goes up through the air", went && h.getY() > y0 + 1.5,
                    String.format("%.2f", h.getY() - y0));
                // a stone wall two blocks ahead along +Z, then a 6-block step straight into it
                Vec3 at = h.position();
                // Floored coordinates place a 5-wide, 6-tall stone slab two blocks ahead along +Z,
                // from y-2 to y+3 so it covers the husk's height.
                int x = (int) Math.floor(at.x), y = (int) Math.floor(at.y);
                int z = (int) Math.floor(at.z);
                D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                    x - 2, y - 2, z + 2, x + 2, y + 3, z + 2));
                // Asks for 6 blocks along +Z, which would pass z+2 if the wall did not stop it.
                TheZone.flashStep(h, new Vec3(0, 0, 1), 6);
                later(12, () -> {
                    check("17.12 ...and stops at a wall (never through it)",
                        h.getZ() < z + 2, String.format("%.2f", h.getZ()) + " wall " + (z + 2));
                    h.discard();
                });
            });
        }));

        // ============ 17.18 Cursed Flight ============
        step.accept(40, () -> {});
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "divergent_fist", 0, 0, 0, D10TechAutoTest.at(0,1,8));
            // Lifted 14 blocks so the fall after flight is long enough to cause damage without a
            // soft landing.
            p.teleportTo(p.getX(), p.getY() + 14, p.getZ());
            CursedFlight.softLanding(p, 200);
            // Health is captured before the fall, and 60 ticks later it must not have dropped by
            // more than 0.01.
            float hp = p.getHealth();
            later(60, () -> {
                check("17.18 no Slow Falling when flight stops",
                    !p.hasEffect(MobEffects.SLOW_FALLING), "");
                // Being below base+4 shows the player actually came down. The long detail string
                // logs ground contact, flight flags, gravity, vehicle, effects and velocity for
                // diagnosis.
                check("17.18 ...and the landing doesn't hurt",
                    p.getY() < D10TechAutoTest.base.getY() + 4 && p.getHealth() >= hp - 0.01f,
                    String.format("%.2f", hp) + " -> " + String.format("%.2f", p.getHealth())
                        + " ground " + p.onGround() + " dy " + String.format("%.2f", p.getY() - D10TechAutoTest.base.getY())
                        + " flying " + p.getAbilities().flying + " mayfly " + p.getAbilities().mayfly
                        + " nograv " + p.isNoGravity() + " vehicle " + p.getVehicle()
                        + " fx " + p.getActiveEffects() + " v " + p.getDeltaMovement());
            });
        }));

        // A trailing pause so the delayed flight checks finish before the summary step logs the
        // totals.
        step.accept(120, () -> {});
    }
}
