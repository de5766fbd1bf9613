/*
 * Runs a scripted in-game check of mob behaviour around water and lava, queued as timed steps
 * through the step consumer that plan receives. A setup step saves parts of the player's state and
 * builds the site. Each scene then uses three steps: begin, spawn, target and watch; a screenshot;
 * and a batch of checks. A final step restores what was saved. Steps share static state: the
 * watched mob, its Track, the per-id hit and drowning counts filled by one damage listener, and
 * the pass and fail tallies. Each check step reads the mob and Track left by the scene just before
 * it.
 */
package com.melberel.jjk.client.r10;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.ai.SmartAi;
import com.melberel.jjk.entity.ai.Stalk;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcPersonality;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * In-game checks of how NPCs and curses fight in and around water and lava,
 * run as timed steps on a site built for the purpose. Each scene spawns a mob,
 * watches it every tick and then checks what it saw.
 */
public final class NpcWaterAutoTest {

    /**
     * Only static state and methods are used; the class is never instantiated.
     */
    private NpcWaterAutoTest() {}

    /**
     * Site origin set by the setup step; every offset passed to build, hold, npc, curse and at is
     * relative to it.
     */
    static int bx;
    static int by;
    static int bz;

    /**
     * Check and scene tallies for the whole run, zeroed together in the setup step and printed by
     * the final step.
     */
    static int pass;
    static int fail;
    static int scenesPassed;
    static int scenes;

    /**
     * listening keeps the damage listener from being registered twice if plan runs again; active
     * gates that listener between the setup and final steps; scenePassed is reset in begin and
     * cleared by any failing check.
     */
    static boolean listening;
    static boolean active;
    static boolean scenePassed;

    /** hits taken by the player, per attacker id */
    static final Map<Integer, Integer> HITS = new HashMap<>();
    /** drowning damage events per mob id */
    static final Map<Integer, Integer> DROWN = new HashMap<>();

    /**
     * The scene's current mob. A watch task keeps recording only while this still points at its
     * own mob, so begin (which nulls it) or a later watch ends the older task.
     */
    static PathfinderMob mob;
    static Track tr;
    static String scene = "";

    /**
     * Values captured in the setup step and put back by the final step.
     */
    static boolean stalkWas;
    static boolean griefWas;
    static final List<String> SAVED = new ArrayList<>();
    static int savedLevel;

    /** What a scene saw while it watched the mob, read by the checks afterwards. */
    static final class Track {
        /**
         * Sticky flags: set on the first tick the mob is in water or lava, never cleared.
         */
        boolean wet;
        boolean lava;
        /**
         * Starts at the maximum so the first tick's air supply replaces it; it stays at the
         * maximum if the mob never ticks.
         */
        int minAir = Integer.MAX_VALUE;
        /**
         * Largest absolute vertical speed seen while the mob was in water, shown in the swim
         * checks' detail.
         */
        double maxDyWet;
        /** first tick it was off the water and back on ground, or -1 */
        int outAt = -1;
        /** first tick it was on dry ground within 4 blocks of the player, or -1 */
        int nearAt = -1;
        /**
         * Number of times any move's cooldown rose between two ticks; stays 0 for mobs without
         * sorcerer data.
         */
        int casts;
        /**
         * Offset from the origin where outAt was recorded. NaN until then, and Math.hypot of NaN
         * compares false, so a mob that never left the water fails the exit-position check.
         */
        double exitX = Double.NaN;
        double exitZ = Double.NaN;
    }

    /**
     * Runs a step on the server player; an exception is logged and counted as a failed check,
     * which also fails the current scene, instead of stopping the run.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R10] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Tallies one result and logs it. A failure stays on scenePassed until end() reads it.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
            scenePassed = false;
        }
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    // world

    /** the area around the site origin that gets cleared of entities */
    static AABB site() {
        // Two blocks wider than the built box on each horizontal side, and two lower and higher,
        // so anything standing at the edge of the terrain is cleared too.
        return new AABB(bx - 40, by - 6, bz - 22, bx + 36, by + 14, bz + 36);
    }

    /**
     * A flat grass world with two bodies of water and one of lava:
     * <ul>
     *   <li>a three-block-deep pond at {@code x 10..24}, with a two-block stone
     *       pillar at {@code x 17} for the player to stand on;</li>
     *   <li>a shallow one-block-deep trough at {@code x -24..-14};</li>
     *   <li>a 5x5 lava pool at {@code x -6..-2}.</li>
     * </ul>
     */
    static void build(ServerLevel l) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState lava = Blocks.LAVA.defaultBlockState();
        // Rewrites the whole box: stone below the grass layer at by-1 and air above it, which also
        // wipes whatever earlier runs left. Flag 2 sends the change to clients without neighbour
        // updates.
        for (BlockPos b : BlockPos.betweenClosed(
                bx - 38, by - 4, bz - 20, bx + 34, by + 12, bz + 34)) {
            int y = b.getY() - by;
            l.setBlock(b, y < -1 ? stone : (y == -1 ? grass : air), 2);
        }
        // Pond: layers by-3 to by-1 at x 10..24, z -7..7, so it is three blocks deep and 15 blocks
        // wide.
        for (BlockPos b : BlockPos.betweenClosed(
                bx + 10, by - 3, bz - 7, bx + 24, by - 1, bz + 7)) {
            l.setBlock(b, water, 2);
        }
        // Two stone blocks with their top at by-2, so a player held at dy -1 stands on them with
        // his feet in the pond's top layer.
        l.setBlock(new BlockPos(bx + 17, by - 3, bz), stone, 2);
        l.setBlock(new BlockPos(bx + 17, by - 2, bz), stone, 2);

        // Only the grass layer is replaced, so the trough is one block deep over stone, and a
        // player held at dy -1 stands in it.
        for (BlockPos b : BlockPos.betweenClosed(
                bx - 24, by - 1, bz - 5, bx - 14, by - 1, bz + 5)) {
            l.setBlock(b, water, 2);
        }
        // Lava replaces the grass layer at x -6..-2, z 14..18; the pool's centre is (-3.5, 16.5).
        for (BlockPos b : BlockPos.betweenClosed(
                bx - 6, by - 1, bz + 14, bx - 2, by - 1, bz + 18)) {
            l.setBlock(b, lava, 2);
        }
    }

    static void clearSite(ServerLevel l) {
        // Discards every non-player entity in the site, including the previous scene's mob.
        for (Entity e : l.getEntities((Entity) null, site(), e -> !(e instanceof Player))) {
            e.discard();
        }
    }

    // actors

    static void hold(ServerPlayer p, double dx, double dy, double dz, float yaw) {
        // Zeroes velocity and fall distance before teleporting, so the player keeps no momentum
        // and takes no fall damage on arrival; pitch is fixed at 10.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.connection.teleport(bx + dx, by + dy, bz + dz, yaw, 10f);
    }

    static SorcererNpc npc(ServerLevel l, NpcKind kind, double dx, double dy, double dz, float yaw) {
        // Positions the NPC before finalizeSpawn so difficulty is read at the spawn spot, and
        // marks it persistent before adding it to the level.
        SorcererNpc n = NpcSetup.type(kind).create(l, EntitySpawnReason.COMMAND);
        n.snapTo(bx + dx, by + dy, bz + dz, yaw, 0f);
        n.finalizeSpawn(l, l.getCurrentDifficultyAt(n.blockPosition()), EntitySpawnReason.COMMAND, null);
        n.setPersistenceRequired();
        l.addFreshEntity(n);
        return n;
    }

    static CursedSpirit curse(ServerLevel l, SpiritKind kind, double dx, double dy, double dz, float yaw) {
        // Unlike npc, no finalizeSpawn call is made for curses.
        CursedSpirit c = ModEntities.spirit(kind).create(l, EntitySpawnReason.COMMAND);
        c.snapTo(bx + dx, by + dy, bz + dz, yaw, 0f);
        c.setPersistenceRequired();
        l.addFreshEntity(c);
        return c;
    }

    /** Every move's cooldown; a cooldown going up counts as a cast. */
    static Map<String, Integer> cooldowns(SorcererData d) {
        // Snapshot keyed by each move's MoveRef key. watch compares successive snapshots: a
        // cooldown going from 0 to 40 counts one cast, while 40 falling to 39 counts nothing.
        Map<String, Integer> m = new HashMap<>();
        for (CursedTechnique t : d.techniques()) {
            for (Move mv : t.moves()) {
                m.put(MoveRef.of(t, mv).key(), d.cooldown(MoveRef.of(t, mv).key()));
            }
        }
        return m;
    }

    // scenes

    /** Stage a scene on a clean site and arm the per-mob counters. */
    static void begin(ServerPlayer p, String name) {
        // Clearing the site discards the previous mob, and emptying HITS and DROWN makes the
        // counts per scene. The player is reset to survival with full health, full air and no
        // fire.
        clearSite(p.level());
        HITS.clear();
        DROWN.clear();
        mob = null;
        scene = name;
        scenePassed = true;
        scenes++;
        p.setGameMode(GameType.SURVIVAL);
        p.setHealth(p.getMaxHealth());
        p.clearFire();
        p.setAirSupply(p.getMaxAirSupply());
        JJK.LOGGER.info("[R10] --- water scene: {}", name);
    }

    /**
     * Call once, after all of a scene's checks, so scenePassed reflects them.
     */
    static void end() {
        if (scenePassed) scenesPassed++;
    }

    /** Make the mob go for the player; sorcerer NPCs also get a grudge against him. */
    static void fight(ServerPlayer p, PathfinderMob m) {
        // The grudge is added before setTarget, with a value of 2400.
        if (m instanceof SorcererNpc n) {
            n.addGrudge(p, 2400);
        }
        m.setTarget(p);
    }

    /** Record what the mob does each tick for the given time, and pull the player back if he drifts. */
    static void watch(ServerPlayer p, PathfinderMob m, int ticks, Vec3 at, float yaw) {
        // Setting mob here is what the identity check below compares against.
        mob = m;
        Track t = tr = new Track();
        SorcererData d = m.getExistingDataOrNull(ModAttachments.SORCERER);
        // One-element array so the lambda can replace the snapshot. Taking it before the first
        // tick lets a cast on tick 0 count; mobs without sorcerer data get an empty map.
        Map<String, Integer>[] prev = new Map[]{d == null ? Map.of() : cooldowns(d)};
        Scheduler.repeat(ticks, i -> {
            // Returns false, recording nothing, once the scene has moved on or the mob has died.
            if (mob != m || !m.isAlive()) {
                return false;
            }
            boolean wet = m.isInWater();
            if (wet) {
                t.wet = true;
                t.maxDyWet = Math.max(t.maxDyWet, Math.abs(m.getDeltaMovement().y));
            }
            if (m.isInLava()) t.lava = true;
            t.minAir = Math.min(t.minAir, m.getAirSupply());
            // outAt needs water seen on an earlier tick and this tick dry and on ground, so it
            // marks the first landing after any swim. i is the repeat's tick index.
            if (t.wet && !wet && m.onGround() && t.outAt < 0) {
                t.outAt = i;
                t.exitX = m.getX() - bx;
                t.exitZ = m.getZ() - bz;
            }
            // Only counts closeness while the mob is out of the water; 4 blocks between mob and
            // player.
            if (t.nearAt < 0 && !wet && m.distanceTo(p) < 4f) {
                t.nearAt = i;
            }
            if (d != null) {
                Map<String, Integer> now = cooldowns(d);
                for (Map.Entry<String, Integer> e : now.entrySet()) {
                    // getOrDefault 0 means a key missing from the previous snapshot counts as a
                    // cast if its cooldown is now positive.
                    if (e.getValue() > prev[0].getOrDefault(e.getKey(), 0)) t.casts++;
                }
                prev[0] = now;
            }
            // Every 20 ticks it logs the mob's state and puts the player back if he drifted more
            // than 0.6 blocks (0.36 is 0.6 squared).
            if (i % 20 == 0) {
                JJK.LOGGER.info("[R10] water {} t={} pos=({}, {}, {}) wet={} air={} target={} hits={}",
                        scene, i, String.format("%.1f", m.getX() - bx),
                        String.format("%.2f", m.getY() - by), String.format("%.1f", m.getZ() - bz),
                        wet, m.getAirSupply(),
                        m.getTarget() == null ? "-" : m.getTarget().getName().getString(), hits(m));
                if (p.position().distanceToSqr(at) > 0.36) {
                    p.connection.teleport(at.x, at.y, at.z, yaw, 10f);
                }
            }
            return true;
        });
    }

    /**
     * Why a caster did - or did not - cast: its level, energy, sight of the
     * target, held casts, restraint, and for each move whether it is locked or
     * refused.
     */
    static String casterDiag(PathfinderMob m) {
        // Used only when the caster scene sees fewer than two casts. With no target, line of sight
        // is tested against the mob itself.
        SorcererData d = m.getExistingDataOrNull(ModAttachments.SORCERER);
        if (d == null) return "no data";
        StringBuilder b = new StringBuilder("lvl " + d.level()
                + " ce " + (int) d.ce()
                + " sees " + m.getSensing().hasLineOfSight(m.getTarget() == null ? m : m.getTarget())
                + " held " + NpcPersonality.castsHeld(m)
                + " restraint " + MobSorcery.restraint(m, d, m.getTarget()) + ":");
        for (MoveRef r : d.allMoves()) {
            Move mv = r.resolve();
            // Moves whose reference does not resolve are left out of the list.
            if (mv == null) continue;
            b.append(' ').append(r.key())
                    .append(d.unlocked(mv) ? "" : "(locked)")
                    .append(Casting.locked(m, mv, m.getTarget()) ? "(refused)" : "");
        }
        return b.toString();
    }

    /**
     * Zero for a null entity or one with no recorded hits; counts are keyed by entity id.
     */
    static int hits(Entity e) {
        return e == null ? 0 : HITS.getOrDefault(e.getId(), 0);
    }

    static int drowned(Entity e) {
        return e == null ? 0 : DROWN.getOrDefault(e.getId(), 0);
    }

    /**
     * Converts an offset from the site origin into world coordinates, used as the watch anchor.
     */
    static Vec3 at(double dx, double dy, double dz) {
        return new Vec3(bx + dx, by + dy, bz + dz);
    }

    // the stages

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // The listener is registered only on the first call to plan; later calls reuse it.
        if (!listening) {
            listening = true;
            // Damage to the player counts as a hit by its source and is cancelled;
            // drowning damage to anything else is counted per mob.
            NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
                // Ignored outside a run and on the client side.
                if (!active || e.getEntity().level().isClientSide()) return;
                if (e.getEntity() instanceof ServerPlayer) {
                    Entity src = e.getSource().getEntity();
                    if (src != null) {
                        HITS.merge(src.getId(), 1, Integer::sum);
                    }
                    // Cancelled even when there is no source entity, so the player is never hurt
                    // and each fight can run its full time. Damage to mobs other than drowning
                    // passes through untouched.
                    e.setCanceled(true);
                } else if (e.getSource().is(DamageTypes.DROWN)) {
                    DROWN.merge(e.getEntity().getId(), 1, Integer::sum);
                }
            });
        }

        step.accept(40, () -> server(p -> {
            // The origin sits four blocks above the reset position, or above the player's block if
            // none is set.
            BlockPos o = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            bx = o.getX();
            by = o.getY();
            bz = o.getZ();
            scenesPassed = scenes = fail = pass = 0;

            // Stalk is switched off for the whole run and restored in the final step.
            stalkWas = Stalk.enabled;
            Stalk.enabled = false;
            // Technique ids and level are saved before the technique and level commands below
            // replace them.
            SorcererData d = SorcererManager.data(p);
            SAVED.clear();
            SAVED.addAll(d.techniqueIds());
            savedLevel = d.level();
            // The player is moved to the origin before building; the grass at by-1 then holds him
            // at dy 0.
            hold(p, 0.5, 0, 0.5, 0f);
            clearSite(p.level());
            build(p.level());
            // The mob_griefing value is saved, then turned off for the run.
            griefWas = p.level().getGameRules().get(GameRules.MOB_GRIEFING);
            R5AutoTest.run(p, "gamerule mob_griefing false");
            R5AutoTest.run(p, "difficulty normal");
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "jjk technique @s ratio");
            R5AutoTest.run(p, "jjk level @s 25");
            // Saturation with a duration of -1, amplifier 1, no particles and no icon keeps the
            // player's hunger full throughout.
            p.addEffect(new MobEffectInstance(MobEffects.SATURATION, -1, 1, false, false));
            p.setGameMode(GameType.SURVIVAL);
            active = true;
            JJK.LOGGER.info("[R10] water site at {} {} {}", bx, by, bz);
        }));

        // Shallow water: the player stands in the one-block trough; Yuji should
        // fight him there without fleeing for the shore or dashing.
        step.accept(150, () -> server(p -> {
            // The player stands inside the trough (x -24..-14); Yuji starts on grass 16 blocks
            // west of him.
            begin(p, "shallow / Yuji");
            hold(p, -18.5, -1, 0.5, 90f);
            SorcererNpc y = npc(p.level(), NpcKind.YUJI, -34.5, 0, 0.5, -90f);
            fight(p, y);
            watch(p, y, 300, at(-18.5, -1, 0.5), 90f);
        }));
        step.accept(150, () -> shot.accept("r10_water_shallow_yuji"));
        step.accept(5, () -> server(p -> {
            // A hit means damage from Yuji that the listener cancelled; three are needed.
            check("shallow: Yuji fights a player standing in water", hits(mob) >= 3,
                    hits(mob) + " hits");
            check("shallow: no running for the shore", SmartAi.escapeStarts(mob) == 0,
                    SmartAi.escapeStarts(mob) + " escapes");
            check("shallow: no teleport-dash along the bank", SmartAi.dashes(mob) == 0,
                    SmartAi.dashes(mob) + " dashes");
            end();
        }));

        // Deep water: the player stands on the pillar in the pond; the mob has to
        // swim out to him and fight without drowning.
        step.accept(200, () -> server(p -> {
            // The pillar stands 7.5 blocks into the pond from its west edge at x 10; Yuji starts
            // on grass at x 2.5.
            begin(p, "deep / Yuji");
            hold(p, 17.5, -1, 0.5, 90f);
            SorcererNpc y = npc(p.level(), NpcKind.YUJI, 2.5, 0, 0.5, -90f);
            fight(p, y);
            watch(p, y, 400, at(17.5, -1, 0.5), 90f);
        }));
        step.accept(200, () -> shot.accept("r10_water_deep_yuji"));
        step.accept(5, () -> server(p -> {
            check("deep: Yuji swims out into the pond", tr.wet,
                    "max |dy| in water " + String.format("%.3f", tr.maxDyWet));
            check("deep: ...and fights the player on the pillar", hits(mob) >= 3, hits(mob) + " hits");
            check("deep: no running for the shore", SmartAi.escapeStarts(mob) == 0,
                    SmartAi.escapeStarts(mob) + " escapes");
            check("deep: no teleport-dash", SmartAi.dashes(mob) == 0, SmartAi.dashes(mob) + " dashes");
            // Both conditions are needed: no drowning damage events and air never reaching 0.
            check("deep: never drowns", drowned(mob) == 0 && tr.minAir > 0,
                    "drown hits " + drowned(mob) + ", min air " + tr.minAir);
            end();
        }));

        step.accept(200, () -> server(p -> {
            // Same layout as Yuji's deep scene, with a lower bar of two hits.
            begin(p, "deep / Horned Curse");
            hold(p, 17.5, -1, 0.5, 90f);
            CursedSpirit c = curse(p.level(), SpiritKind.HORNED_CURSE, 2.5, 0, 0.5, -90f);
            fight(p, c);
            watch(p, c, 400, at(17.5, -1, 0.5), 90f);
        }));
        step.accept(200, () -> shot.accept("r10_water_deep_curse"));
        step.accept(5, () -> server(p -> {
            check("curse: swims out into the pond", tr.wet,
                    "max |dy| in water " + String.format("%.3f", tr.maxDyWet));
            check("curse: ...and attacks the player on the pillar", hits(mob) >= 2, hits(mob) + " hits");
            check("curse: no running for the shore", SmartAi.escapeStarts(mob) == 0,
                    SmartAi.escapeStarts(mob) + " escapes");
            // Only drowning damage events decide this; minimum air appears only in the detail.
            check("curse: never drowns", drowned(mob) == 0,
                    "drown hits " + drowned(mob) + ", min air " + tr.minAir);
            end();
        }));

        // A caster: Nobara should keep casting at the player on the pillar.
        step.accept(200, () -> server(p -> {
            // Same layout again, so casts at a target standing in water are counted through
            // cooldown rises.
            begin(p, "deep / Nobara");
            hold(p, 17.5, -1, 0.5, 90f);
            SorcererNpc n = npc(p.level(), NpcKind.NOBARA, 2.5, 0, 0.5, -90f);
            fight(p, n);
            watch(p, n, 400, at(17.5, -1, 0.5), 90f);
        }));
        step.accept(200, () -> shot.accept("r10_water_deep_nobara"));
        step.accept(5, () -> server(p -> {
            check("caster: Nobara keeps casting at a target in the water", tr.casts >= 2,
                    tr.casts + " casts");
            check("caster: ...and lands something", hits(mob) >= 1, hits(mob) + " hits");
            // Log why the caster held back.
            if (tr.casts < 2) JJK.LOGGER.info("[R10] caster diag: {}", casterDiag(mob));
            // The no-escape rule is waived when she never entered the water.
            check("caster: no running for the shore if she swims", !tr.wet || SmartAi.escapeStarts(mob) == 0,
                    "in the water: " + tr.wet + ", " + SmartAi.escapeStarts(mob) + " escapes");
            end();
        }));

        // Knocked in: the mob starts in the pond, pushed away from the player on
        // the bank; it has to climb out toward him and fight on.
        step.accept(60, () -> server(p -> {
            // The player is on the bank at x 6.5, west of the pond edge at x 10. Yuji starts
            // inside the pond at x 20.5 and is pushed further east, away from him.
            begin(p, "knocked in / Yuji");
            hold(p, 6.5, 0, 0.5, -90f);
            SorcererNpc y = npc(p.level(), NpcKind.YUJI, 20.5, -0.8, 4.5, 90f);
            y.setDeltaMovement(0.5, 0.3, 0);
            fight(p, y);
            watch(p, y, 300, at(6.5, 0, 0.5), -90f);
        }));
        step.accept(240, () -> shot.accept("r10_water_knocked_in"));
        step.accept(5, () -> server(p -> {
            // 200 ticks is 10 seconds at 20 ticks per second; nearAt stays -1 if he never reached
            // the player on dry ground.
            check("knocked in: back out and at the player within 10 s",
                    tr.nearAt >= 0 && tr.nearAt <= 200, "near the player at t=" + tr.nearAt);
            // The exit must be within hypot(14, 4) ≈ 14.6 of the player. Leaving at (9.5, 4.5)
            // gives hypot(3, 4) = 5 and passes; leaving on the east bank at (25.5, 4.5) gives
            // about 19.4 and fails.
            check("knocked in: climbs out toward the player, not on the far shore",
                    tr.outAt >= 0 && Math.hypot(tr.exitX - 6.5, tr.exitZ - 0.5) < Math.hypot(14, 4),
                    String.format("out at t=%d, x=%.1f z=%.1f", tr.outAt, tr.exitX, tr.exitZ));
            check("knocked in: no escape goal, no teleport-dash", SmartAi.escapeStarts(mob) == 0
                            && SmartAi.dashes(mob) == 0,
                    SmartAi.escapeStarts(mob) + " escapes, " + SmartAi.dashes(mob) + " dashes");
            check("knocked in: the fight goes on", hits(mob) >= 1, hits(mob) + " hits");
            end();
        }));

        // Idle: a mob with no target, left in the pond, should swim out to dry
        // ground on its own through the escape goal.
        step.accept(150, () -> server(p -> {
            // The player is held far from the pond and fight is never called, so Yuji has no
            // target while in the water.
            begin(p, "idle / Yuji");
            hold(p, -34.5, 0, 30.5, 0f);
            SorcererNpc y = npc(p.level(), NpcKind.YUJI, 20.5, -0.8, -4.5, 0f);
            watch(p, y, 300, at(-34.5, 0, 30.5), 0f);
        }));
        step.accept(150, () -> shot.accept("r10_water_idle"));
        step.accept(5, () -> server(p -> {
            ServerLevel l = p.level();
            // Reads the mob's live position after the wait, not the Track, so he must still be out
            // of the water and on a standable block.
            check("idle: swims out to dry ground on his own",
                    !mob.isInWater() && SmartAi.standable(l, mob, mob.blockPosition()),
                    String.format("at (%.1f, %.1f, %.1f), out at t=%d", mob.getX() - bx,
                            mob.getY() - by, mob.getZ() - bz, tr.outAt));
            check("idle: that was the escape goal", SmartAi.escapeStarts(mob) >= 1,
                    SmartAi.escapeStarts(mob) + " escapes");
            check("idle: no drowning, no teleport-dash",
                    drowned(mob) == 0 && SmartAi.dashes(mob) == 0,
                    drowned(mob) + " drown hits, " + SmartAi.dashes(mob) + " dashes");
            end();
        }));

        // Lava: the player stands in the lava pool with fire resistance; the mob
        // must not follow him in and should give him up as a target.
        step.accept(160, () -> server(p -> {
            // Fire resistance lasts 600 ticks; the player stands in the centre of the pool and
            // Yuji starts 14 blocks south, facing it.
            begin(p, "lava / Yuji");
            p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600, 0, false, false));
            hold(p, -3.5, -1, 16.5, 0f);
            SorcererNpc y = npc(p.level(), NpcKind.YUJI, -3.5, 0, 30.5, 180f);
            fight(p, y);
            watch(p, y, 160, at(-3.5, -1, 16.5), 0f);
        }));
        // There is no screenshot step for this scene; the checks follow the watch directly.
        step.accept(5, () -> server(p -> {
            check("lava: never follows the player into lava", !tr.lava, "in lava: " + tr.lava);
            // The detail logs the mob's target and the player's lava state to help explain a
            // failure.
            check("lava: gives up on a target standing in lava", mob.getTarget() != p,
                    mob.getTarget() + " / player in lava " + p.isInLava()
                            + String.format(" y=%.2f", p.getY() - by) + " "
                            + SorcererManager.data(p).techniqueIds());
            end();
        }));

        step.accept(10, () -> server(p -> {
            // Turning active off stops the listener from cancelling damage or counting anything.
            active = false;
            ServerLevel l = p.level();
            clearSite(l);
            // Any fluid in layers by-3 to by-1 becomes stone, filling the pond, trough and pool;
            // the rest of the site is left as built.
            for (BlockPos b : BlockPos.betweenClosed(bx - 38, by - 3, bz - 20, bx + 34, by - 1, bz + 34)) {
                if (!l.getFluidState(b).isEmpty()) {
                    l.setBlock(b, Blocks.STONE.defaultBlockState(), 2);
                }
            }
            hold(p, 0.5, 0, 0.5, 0f);
            p.clearFire();
            p.removeEffect(MobEffects.FIRE_RESISTANCE);
            SorcererData d = SorcererManager.data(p);
            // The saved techniques and level go back on the player and are synced to the client
            // before Stalk and mob griefing are restored.
            d.setTechniques(SAVED);
            d.setLevel(savedLevel);
            SorcererManager.sync(p);
            Stalk.enabled = stalkWas;
            R5AutoTest.run(p, "gamerule mob_griefing " + griefWas);
            JJK.LOGGER.info("[R10] water (#242): {}/{} scenes PASS - checks pass={} fail={}",
                    scenesPassed, scenes, pass, fail);
        }));
    }
}
