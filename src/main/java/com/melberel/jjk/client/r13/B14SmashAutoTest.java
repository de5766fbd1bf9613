/*
 * Runs an in-game scripted check that bodies thrown hard off a blow break through walls, logging a
 * PASS or FAIL for each expectation and taking screenshots along the way. plan hands the step
 * consumer a fixed sequence of actions: setup, the hut, holds, gates, stoppers, the player and the
 * moves, then cleanup. Most scene actions build blocks and mobs on the server, launch a body with
 * Aim, and check block counts, positions and BodySmash counters a set number of ticks later
 * through Scheduler. Shared statics carry state between steps, so the scene methods only work in
 * the order plan queues them: the base position in D10TechAutoTest.base, the current husk and
 * thrower, the baselines, and the camera lock. A client tick listener, added once, reapplies the
 * locked camera angles and records the player's z while tracking is on.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModBlocks;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.BodySmash;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * B14  §14.65 — Wall Smash —
 *   a body launched hard off a blow flies through walls, breaking the blocks in its
 *   path; each wall impact hurts it and is credited to the thrower.
 *
 * Scenes:
 *   • a house knock-through (both walls of a hut, posts, windows and roof left standing)
 *   • holds: an ordinary knock, a push with no blow, obsidian, and a body moved away
 *     mid-flight smash nothing
 *   • gates: mobGriefing off and terrainDamage off break nothing; a weaker launch is
 *     stopped inside a thick stone wall
 *   • stoppers: which blocks stop a body and which give way
 *   • a player thrown through a wall, with their own client's flight never snapping back
 *   • the real techniques: Red's shove, and a Black Flash on a sturdy body
 */
public final class B14SmashAutoTest {

    /**
     * Running totals for every check in the run; nothing here resets them, so running plan again
     * adds to the earlier counts.
     */
    static int pass, fail;

    /**
     * Every expectation goes through here, so the DONE line's totals cover all scenes; detail is
     * logged as given, whether it is a number, a vector or a list.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }

    static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }

    /**
     * Any exception thrown by a delayed check is logged and counted as one FAIL instead of
     * escaping into the scheduler; checks after the throwing line in that action are skipped.
     */
    static void later(int ticks, Runnable r) {
        Scheduler.later(ticks, () -> {
            try {
                r.run();
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * The scheduler fires on the server side, so the screenshot callback is re-posted to the
     * client thread with Minecraft.execute.
     */
    static void shotAt(Consumer<String> shot, int ticks, String name) {
        Scheduler.later(ticks, () -> Minecraft.getInstance().execute(() -> shot.accept(name)));
    }

    /** Base-relative block pos, one above the base. */
    static BlockPos pos(int dx, int dy, int dz) {
        // Offsets are taken from D10TechAutoTest.base with y one higher, so dy 0 is the layer
        // above the base; e.g. base (10, 64, 20) and (-3, 0, 5) give (7, 65, 25). The setup step
        // must have set base first.
        BlockPos b = D10TechAutoTest.base;
        return new BlockPos(b.getX() + dx, b.getY() + 1 + dy, b.getZ() + dz);
    }

    /**
     * Both corners go through pos and then into one /fill command, so the filled box includes both
     * corners, and replaces whatever stood there.
     */
    static void fill(ServerPlayer p, int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        BlockPos a = pos(x0, y0, z0), b = pos(x1, y1, z1);
        D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d %s",
                a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ(), block));
    }

    /**
     * Counts over the inclusive box, so a wall slice x -2..2, y 0..3 at one z covers 5 × 4 = 20
     * positions.
     */
    static int count(ServerLevel l, int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        int n = 0;
        for (BlockPos q : BlockPos.betweenClosed(pos(x0, y0, z0), pos(x1, y1, z1)))
            if (l.getBlockState(q).is(block)) n++;
        return n;
    }

    /** A husk that does not walk off, facing +Z. */
    static Mob body(ServerPlayer p, double dx, double dz) {
        // Zero movement speed keeps the husk on its spot between being placed and being launched,
        // so launches start from known positions.
        Mob m = D10TechAutoTest.mob(p, EntityTypes.HUSK, dx, dz, 500f, true);
        // Yaw 0 and pitch 0 turn it to face +Z, the direction every scene launches along.
        m.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        m.snapTo(m.getX(), m.getY(), m.getZ(), 0, 0);
        return m;
    }

    /** A husk the blows are credited to. */
    static Mob thrower(ServerPlayer p, double dx, double dz) {
        // Unlike body, its movement speed is left as it is; it stands behind the body only to be
        // named as the attacker.
        Mob m = D10TechAutoTest.mob(p, EntityTypes.HUSK, dx, dz, 500f, false);
        m.snapTo(m.getX(), m.getY(), m.getZ(), 0, 0);
        return m;
    }

    static void hit(LivingEntity t, Entity by, float dmg) {
        // Hits.noFrames is called before the damage is dealt, and the cast of level() means this
        // only runs on the server.
        Hits.noFrames(t);
        // mobAttack names the thrower as the attacker; the wall checks later compare the last
        // damage source's entity against this same thrower.
        t.hurtServer((ServerLevel) t.level(), t.damageSources().mobAttack((LivingEntity) by), dmg);
    }

    /**
     * Spectator view from the given offset, with the client camera locked to look at
     * {@code look}.
     */
    static void onlooker(ServerPlayer p, double dx, double dy, double dz, Vec3 look) {
        // Yaw and pitch are computed from the viewer's eye, not its feet, toward look.
        Vec3 v = at(dx, dy, dz);
        float y = D10TechAutoTest.yawTo(v, look);
        // Pitch is the negated angle of elevation, because Minecraft pitch is positive looking
        // down; a target 1 block below the eye at 1 block horizontal gives atan2(-1, 1) = -45°,
        // negated to 45°.
        float pi = (float) -Math.toDegrees(Math.atan2(look.y - (v.y + p.getEyeHeight()),
                Math.hypot(look.x - v.x, look.z - v.z)));
        // Spectator mode lets the viewer stand inside or behind walls without colliding.
        p.setGameMode(GameType.SPECTATOR);
        p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), y, pi, true);
        p.setDeltaMovement(Vec3.ZERO);
        // The angles are also stored for the client listener, which keeps rewriting them every
        // tick so the view does not drift.
        yaw = y;
        pitch = pi;
        lock = true;
        // The camera type is a client option, so it is changed on the client thread.
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
    }

    /** The client camera lock and its angles; while tracking, the player's z is sampled each client tick. */
    static boolean lock, tracking;
    /**
     * Written by server-side steps and read by the client tick listener.
     */
    static float yaw, pitch;
    /**
     * The current launched body and its thrower; each scene replaces them, and later checks read
     * whichever is set at that time.
     */
    static Mob husk, thrower;
    /**
     * Baselines taken just before a launch; BodySmash.wallsHit and smashed are global running
     * counts, so checks compare differences against these.
     */
    static float hp0;
    static int walls0, smashed0;
    /**
     * Filled and cleared only inside client-thread code: the tick listener, and the execute tasks
     * in the player scene.
     */
    static final List<Double> TRACK = new ArrayList<>();

    /** The bodies of the holds and gates scenes. */
    static Mob bodyLeft, bodyCenter, bodyRight, bodyFar;

    /** Hides or shows the HUD on the client thread. */
    static void hud(boolean hidden) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // Toggles only when the state differs, so asking for the current state twice leaves it
            // unchanged.
            if (mc.gui.hud.isHidden() != hidden) mc.gui.hud.toggle();
        });
    }

    /**
     * At 5 ticks per second each game tick lasts four times as long as at the normal 20, which
     * gives the flight screenshots more frames.
     */
    static void tickRate(ServerPlayer p, int tps) { D10TechAutoTest.run(p, "tick rate " + tps); }

    /**
     * Only queues actions through step and registers the listener; no scene code runs during this
     * call. The integer given with each action comes from the scene code.
     */
    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command, Consumer<String> shot) {
        // The guard keeps the listener from being added again if plan runs twice in one session.
        if (!hooked) {
            hooked = true;
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                LocalPlayer p = Minecraft.getInstance().player;
                if (p == null) return;
                // Sampling happens before the lock test, so z is recorded even while the camera is
                // unlocked.
                if (tracking) TRACK.add(p.getZ());
                if (!lock) return;
                p.setYRot(yaw);
                // Both the current and the previous-tick rotations are set, so frame interpolation
                // has no older angle to blend from.
                p.yRotO = yaw;
                p.setXRot(pitch);
                p.xRotO = pitch;
                p.setYHeadRot(yaw);
            });
        }

        // An empty first action.
        step.accept(100, () -> {});
        // setup
        step.accept(30, () -> server(p -> {
            // The base is four blocks above the reset position, or above the player if none is
            // set, and R5AutoTest gets the same base, so its npc helper places relative to the
            // same point.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B13FxAutoTest.clear(p);
            // Fixed noon, no mob spawning and mob griefing on make the scenes repeatable; the
            // gates scene relies on griefing being on here.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false", "gamerule mob_griefing true"))
                D10TechAutoTest.run(p, c);
            Config.TERRAIN_DAMAGE.set(true);
            Speech.chatterOn = false;
            p.removeAllEffects();
            // The player's sorcerer state is set to a known profile with full cursed energy before
            // any scene runs.
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setInfiniteCe(false);
            d.setLevel(45);
            d.setFingers(0);
            d.setTechniques(List.of("limitless"));
            d.setCe(d.maxCe());
            SorcererManager.sync(p);
            p.removeData(ModAttachments.BLOOD);
            // The HUD stays hidden until the client cleanup action turns it back on.
            hud(true);   // the shots are taken without the HUD
        }));

        // The order matters: each scene overwrites the shared husk, thrower and baselines, and
        // player releases the camera lock before moves sets it again.
        house(step, shot);
        holds(step);
        gates(step);
        stoppers(step);
        player(step, shot);
        step.accept(40, () -> {});
        moves(step);

        // cleanup
        step.accept(5, () -> server(p -> {
            tickRate(p, 20);
            Config.TERRAIN_DAMAGE.set(true);
            p.setGameMode(GameType.CREATIVE);
            p.removeAllEffects();
            SorcererData d = SorcererManager.data(p);
            d.setTechniques(List.of("limitless"));
            SorcererManager.sync(p);
        }));
        // Camera and HUD state live on the client, so they are reset in a separate action from the
        // server cleanup.
        step.accept(5, () -> {
            lock = false;
            tracking = false;
            hud(false);
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] b14_smash DONE pass={} fail={}", pass, fail);
        });
    }

    /**
     * Set once the client tick listener is added; see plan.
     */
    static boolean hooked;

// --- the house ----------------------------------------------------------------------------

    static void house(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // a one-room hut ahead: planks walls, corner posts, windows, roof
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            // Fills a solid box and then hollows it: the outer shell is x -3..3, y 0..3, z 5..9,
            // with air inside x -2..2, z 6..8, leaving walls one block thick at z 5 and z 9.
            fill(p, -3, 0, 5, 3, 3, 9, "minecraft:oak_planks");    // hollow box: x ±3
            fill(p, -2, 0, 6, 2, 3, 8, "minecraft:air");
            // The bottom course is redone the same way in stone bricks, filled and then hollowed
            // out.
            fill(p, -3, 0, 5, 3, 0, 9, "minecraft:stone_bricks");  // the bottom course in stone bricks
            fill(p, -2, 0, 6, 2, 0, 8, "minecraft:air");
            // Four corner posts four blocks high give 16 logs, the count checked after the smash.
            for (int x : new int[]{-3, 3}) for (int z : new int[]{5, 9})
                fill(p, x, 0, z, x, 3, z, "minecraft:spruce_log");
            // Panes at x ±2, y 1..2 in both walls give 2 × 2 × 2 = 8, and the roof spans 9 × 7 =
            // 63 planks.
            for (int x : new int[]{-2, 2}) for (int z : new int[]{5, 9})   // windows set into
                fill(p, x, 1, z, x, 2, z, "minecraft:glass_pane");         //   a solid wall
            fill(p, -4, 4, 4, 4, 4, 10, "minecraft:spruce_planks");        // the roof
            // The thrower stands 1.3 blocks behind the body, on the side away from the hut.
            thrower = thrower(p, 0, -1.3);
            husk = body(p, 0, 0);
            onlooker(p, 3.4, 0.9, 15.5, at(0, 1.3, 10.5));   // behind the hut, looking back at it
            tickRate(p, 5);   // slow motion for the flight shots
        }));
        // the smash: a blow, then a strong launch through both walls
        step.accept(10, () -> server(p -> {
            // Both counters are read before the blow, so later differences count only this flight.
            walls0 = BodySmash.wallsHit;
            smashed0 = BodySmash.smashed;
            hit(husk, thrower, 4f);                          // the blow
            // Health is read after the blow, so the later test (health below hp0 - 4) needs more
            // than 4 health lost to the walls alone.
            hp0 = husk.getHealth();
            // The push sends the body along +Z at 4 blocks per tick, with a small upward part.
            Aim.push(husk, new Vec3(0, 0.45, 4.0));          // strength, not a tap: a real launch
            check("14.65 a strong launch (4 blocks/tick) off a blow puts the body in flight",
                    BodySmash.flying(husk), husk.getDeltaMovement());
            // up to 6 shots, starting two ticks after the second wall is hit
            int[] shots = {0, 0};
            for (int t = 1; t <= 30; t++) later(t, () -> {
                // Trace: on the tick the counter first shows two walls, shots[1] becomes 1; the
                // next tick tests 1 >= 2 and raises it to 2; the tick after that tests 2 >= 2 and
                // takes picture 1. That is two ticks after detection, then one picture per tick up
                // to six, all within ticks 1..30.
                if (shots[1] == 0 && BodySmash.wallsHit - walls0 >= 2) shots[1] = 1;
                else if (shots[1] > 0) {
                    if (shots[1]++ >= 2 && shots[0] < 6) {
                        int n = ++shots[0];
                        Minecraft.getInstance().execute(() -> shot.accept("r13_b14smash_flight_" + n));
                    }
                }
            });
            later(30, () -> {
                ServerLevel l = p.level();
                // Each wall slice x -2..2, y 0..3 has 20 positions; at least 2 turned to air
                // counts as a hole.
                int hole1 = count(l, -2, 0, 5, 2, 3, 5, Blocks.AIR);
                int hole2 = count(l, -2, 0, 9, 2, 3, 9, Blocks.AIR);
                check("14.65 ...it smashes through the hut's first wall", hole1 >= 2, hole1 + " blocks gone");
                check("14.65 ...and out through the second", hole2 >= 2, hole2 + " blocks gone");
                // pos gives the wall block's low-z corner, so the body's centre only needs to be
                // past the near face of the second wall, which allows a body lodged in it.
                check("14.65 ...and goes out through it (or ends up lodged in it, its speed spent)",
                        husk.getZ() > pos(0, 0, 9).getZ(),
                        String.format("z %.1f (wall 2 at %d)", husk.getZ(), pos(0, 0, 9).getZ()));
                int logs = count(l, -3, 0, 5, 3, 3, 9, Blocks.SPRUCE_LOG);
                int panes = count(l, -3, 0, 5, 3, 3, 9, Blocks.GLASS_PANE);
                int roof = count(l, -4, 4, 4, 4, 4, 10, Blocks.SPRUCE_PLANKS);
                check("14.65 only the hole: the posts, the windows and the roof stand",
                        logs == 16 && panes == 8 && roof == 63, logs + " / 16 posts, " + panes + " / 8 panes, " + roof + " / 63 roof");
                check("14.65 two walls, two impacts", BodySmash.wallsHit - walls0 == 2,
                        BodySmash.wallsHit - walls0);
                check("14.65 ...each hurts (on top of the blow)",
                        husk.getHealth() < hp0 - 4f, String.format("%.1f -> %.1f", hp0, husk.getHealth()));
                // the floor the flight is carried on is never dug
                int dug = count(l, -1, -1, 0, 1, -1, 16, Blocks.AIR);
                check("14.65 the floor under its flight is never dug", dug == 0, dug + " floor blocks gone");
                // Looks for item entities within 20 blocks of a point inside the hut.
                int drops = l.getEntitiesOfClass(ItemEntity.class,
                        new AABB(pos(0, 0, 6)).inflate(20)).size();
                check("14.65 no drops (like every technique's destruction)", drops == 0, drops);
                check("14.65 the flight is over", !BodySmash.flying(husk), "");
                JJK.LOGGER.info("[R13] info house: {} blocks smashed, husk at z {}",
                        BodySmash.smashed - smashed0, husk.getZ() - pos(0, 0, 0).getZ());
            });
            // The damage source is read at tick 14, before the end-of-flight checks at tick 30,
            // and must be a fly-into-wall hit whose entity is the thrower.
            later(14, () -> {
                DamageSource s = husk.getLastDamageSource();
                check("14.65 a wall hurts like kinetic energy, credited to the thrower",
                        s != null && s.is(DamageTypes.FLY_INTO_WALL) && s.getEntity() == thrower,
                        s == null ? "none" : s.typeHolder().getRegisteredName() + " by " + s.getEntity());
            });
        }));
        // from OUTSIDE the hole
        step.accept(45, () -> server(p -> {
            // The normal tick rate comes back before the still shots of the hole.
            tickRate(p, 20);
            onlooker(p, 2.2, 0.2, 15.5, at(0, 1.4, 9.0));
        }));
        step.accept(15, () -> shot.accept("r13_b14smash_hole_exit"));
        // thrower gone, the view from the front
        step.accept(5, () -> server(p -> {
            // The thrower is discarded here, so later scenes spawn their own.
            thrower.discard();
            onlooker(p, -1.6, 0.6, -4.5, at(0, 1.4, 9.0));
        }));
        step.accept(15, () -> shot.accept("r13_b14smash_hole_front"));
    }

// --- a force is not a blow ----------------------------------------------------------------

    static void holds(BiConsumer<Integer, Runnable> step) {
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            // a stone brick wall with an obsidian stretch
            fill(p, -6, 0, 4, 6, 3, 4, "minecraft:stone_bricks");
            fill(p, 2, 0, 4, 4, 3, 4, "minecraft:obsidian");
            thrower = thrower(p, 0, -3.0);
            // The three bodies line up with separate wall stretches: x -4 with brick, -1 with
            // brick, 3 with obsidian. bodyFar starts at x 6, nine blocks back.
            bodyLeft = body(p, -4, 0);
            bodyCenter = body(p, -1, 0);
            bodyRight = body(p, 3, 0);
            bodyFar = body(p, 6, -9);
            onlooker(p, 0, 6, -6, at(0, 1, 4));
        }));
        step.accept(10, () -> server(p -> {
            smashed0 = BodySmash.smashed;
            hit(bodyLeft, thrower, 2f);
            // A knock away from a point one block behind the body, an ordinary hit strength for
            // comparison with the launches.
            Aim.knockFrom(bodyLeft, bodyLeft.position().add(0, 0, -1), 0.8, 0.2);   // an ordinary knock
            Aim.push(bodyCenter, new Vec3(0, 0.2, 2.0));     // a strong push with no blow behind it
            hit(bodyRight, thrower, 2f);
            Aim.push(bodyRight, new Vec3(0, 0.2, 2.2));      // a launch, against obsidian
            hit(bodyFar, thrower, 2f);
            Aim.push(bodyFar, new Vec3(0, 0.2, 2.2));
            // bodyFar is moved right after its launch, to 2.6 blocks along z in front of the wall
            // stretch at x 5..6.
            Vec3 to = at(6, 0, 2.6);
            bodyFar.setPos(to.x, to.y, to.z);
            // the last case: moved elsewhere at once (a swap, a portal)
            later(25, () -> {
                ServerLevel l = p.level();
                // Each stretch x -5..-3 (or -2..0, 2..4) by y 0..3 holds 3 × 4 = 12 blocks, and
                // the body must also still be short of the wall.
                check("14.65 an ordinary knock never smashes a wall",
                        count(l, -5, 0, 4, -3, 3, 4, Blocks.STONE_BRICKS) == 12
                                && bodyLeft.getZ() < pos(0, 0, 4).getZ(),
                        count(l, -5, 0, 4, -3, 3, 4, Blocks.STONE_BRICKS) + " / 12");
                check("14.65 a fast push with no blow behind it (a dash, a leap) neither",
                        count(l, -2, 0, 4, 0, 3, 4, Blocks.STONE_BRICKS) == 12
                                && bodyCenter.getZ() < pos(0, 0, 4).getZ(),
                        count(l, -2, 0, 4, 0, 3, 4, Blocks.STONE_BRICKS) + " / 12");
                check("14.65 obsidian stops a strong launch",
                        count(l, 2, 0, 4, 4, 3, 4, Blocks.OBSIDIAN) == 12
                                && bodyRight.getZ() < pos(0, 0, 4).getZ(),
                        count(l, 2, 0, 4, 4, 3, 4, Blocks.OBSIDIAN) + " / 12, z " + (bodyRight.getZ() - pos(0, 0, 0).getZ()));
                // The x 5..6 stretch holds 2 × 4 = 8 bricks.
                check("14.65 a launched body moved elsewhere at once (a swap, a portal) ends its flight",
                        !BodySmash.flying(bodyFar)
                                && count(l, 5, 0, 4, 6, 3, 4, Blocks.STONE_BRICKS) == 8,
                        count(l, 5, 0, 4, 6, 3, 4, Blocks.STONE_BRICKS) + " / 8");
                check("14.65 ...nothing smashed at all", BodySmash.smashed == smashed0,
                        BodySmash.smashed - smashed0);
            });
        }));
        // An empty action after the holds checks.
        step.accept(30, () -> {});
    }

// --- the consents -------------------------------------------------------------------------

    static void gates(BiConsumer<Integer, Runnable> step) {
        // mobGriefing off and terrainDamage off: a strong launch breaks nothing;
        // with both on, a weaker launch breaks into a thick stone wall and is held there
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            fill(p, -6, 0, 4, 6, 3, 4, "minecraft:stone_bricks");
            // A 3 × 4 × 3 block of stone sits right behind the middle of the wall, at z 5..7,
            // making that part four layers thick.
            fill(p, -1, 0, 5, 1, 3, 7, "minecraft:stone");   // the thick stone behind the middle
            thrower = thrower(p, 0, -3.0);
            bodyLeft = body(p, -4, 0);
            bodyCenter = body(p, 4, 0);
            bodyRight = body(p, 0, 0);
            // Griefing is turned off before the first launch in the next action, and turned back
            // on only after its check.
            D10TechAutoTest.run(p, "gamerule mob_griefing false");
        }));
        step.accept(3, () -> server(p -> {
            hit(bodyLeft, thrower, 2f);
            Aim.push(bodyLeft, new Vec3(0, 0.2, 2.2));
        }));
        step.accept(25, () -> server(p -> {
            check("14.65 mobGriefing off: a strong launch breaks nothing",
                    count(p.level(), -5, 0, 4, -3, 3, 4, Blocks.STONE_BRICKS) == 12,
                    count(p.level(), -5, 0, 4, -3, 3, 4, Blocks.STONE_BRICKS) + " / 12");
            // terrain damage off: same launch, same wall
            D10TechAutoTest.run(p, "gamerule mob_griefing true");
            Config.TERRAIN_DAMAGE.set(false);
            hit(bodyCenter, thrower, 2f);
            Aim.push(bodyCenter, new Vec3(0, 0.2, 2.2));
        }));
        step.accept(25, () -> server(p -> {
            check("14.65 terrainDamage config off: nothing either",
                    count(p.level(), 3, 0, 4, 5, 3, 4, Blocks.STONE_BRICKS) == 12,
                    count(p.level(), 3, 0, 4, 5, 3, 4, Blocks.STONE_BRICKS) + " / 12");
            // Both switches are on again before the last launch at 1.6 blocks per tick, weaker
            // than the 2.2 used above.
            Config.TERRAIN_DAMAGE.set(true);
            // a weaker launch into the thick stone
            hit(bodyRight, thrower, 2f);
            Aim.push(bodyRight, new Vec3(0, 0.2, 1.6));
        }));
        step.accept(30, () -> server(p -> {
            ServerLevel l = p.level();
            // Front layer z 4 and back layer z 7, each x -1..1 by y 0..3 = 12 positions; one air
            // block at the front shows the wall was entered.
            int front = count(l, -1, 0, 4, 1, 3, 4, Blocks.AIR);
            int back = count(l, -1, 0, 7, 1, 3, 7, Blocks.STONE);
            check("14.65 a weaker launch breaks into a thick stone wall...", front >= 1,
                    front + " gone from the front layer");
            check("14.65 ...but the wall holds it (speed spent block by block)",
                    back == 12 && bodyRight.getZ() < pos(0, 0, 7).getZ(),
                    back + " / 12 in the back layer, z " + String.format("%.1f", bodyRight.getZ() - pos(0, 0, 0).getZ()));
        }));
    }

// --- the resistances: each class stops it alone -------------------------------------------

    static void stoppers(BiConsumer<Integer, Runnable> step) {
        step.accept(10, () -> server(p -> {
            ServerLevel l = p.level();
            B13FxAutoTest.clear(p);
            // This body is only passed to breakable as the entity doing the smashing; it is never
            // launched.
            Mob m = body(p, 0, -4);
            // 11 blocks that stop a body, 6 that give way
            List<BlockState> hard = List.of(
                    Blocks.BEDROCK.defaultBlockState(),
                    Blocks.BARRIER.defaultBlockState(),
                    Blocks.OBSIDIAN.defaultBlockState(),
                    Blocks.CRYING_OBSIDIAN.defaultBlockState(),
                    Blocks.REINFORCED_DEEPSLATE.defaultBlockState(),
                    Blocks.END_PORTAL_FRAME.defaultBlockState(),
                    Blocks.ANCIENT_DEBRIS.defaultBlockState(),
                    Blocks.NETHERITE_BLOCK.defaultBlockState(),
                    Blocks.CHEST.defaultBlockState(),   // a container
                    ModBlocks.DOMAIN_BARRIER.get().defaultBlockState(),
                    ModBlocks.DOMAIN_SEAL.get().defaultBlockState());   // and its seal
            List<BlockState> soft = List.of(
                    Blocks.STONE.defaultBlockState(),
                    Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.GLASS.defaultBlockState(),
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                    Blocks.IRON_BLOCK.defaultBlockState(),
                    Blocks.OAK_LEAVES.defaultBlockState());
            List<String> wrong = new ArrayList<>();
            // Indices 0..10 take the hard list and 11..16 the soft one, placed at x -8..8 along z
            // 6.
            for (int i = 0; i < hard.size() + soft.size(); i++) {
                BlockState s = i < hard.size() ? hard.get(i) : soft.get(i - hard.size());
                BlockPos q = pos(i - 8, 0, 6);
                // Flag 2 sends the change to clients without neighbour updates, and the block is
                // cleared again before the next one, so only one test block exists at a time.
                l.setBlock(q, s, 2);
                // breakable should be true exactly for the soft entries (i >= hard.size()); >=
                // binds tighter than !=, so any mismatch adds that block's name to wrong.
                if (BodySmash.breakable(l, m, q, l.getBlockState(q)) != i >= hard.size())
                    wrong.add(s.getBlock().getName().getString());
                l.setBlock(q, Blocks.AIR.defaultBlockState(), 2);   // clear it again
            }
            check("14.65 bedrock, barriers, obsidian, reinforced deepslate, portal frames, "
                    + "ancient debris, netherite, containers and the domain barrier / seal "
                    + "stop a body; stone, planks, glass, deepslate, iron and leaves give way",
                    wrong.isEmpty(), wrong);
            m.discard();
        }));
    }

// --- the player: their own client owns it -------------------------------------------------

    static void player(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // a planks wall to be thrown through, and a brick wall further on
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            // A planks wall at z 6 to be broken, and a brick wall six blocks further on at z 12.
            fill(p, -3, 0, 6, 3, 3, 6, "minecraft:oak_planks");
            fill(p, -3, 0, 12, 3, 3, 12, "minecraft:stone_bricks");
            thrower = thrower(p, 0, -1.4);
            // Survival mode lets the player take the wall damage; Resistance at amplifier 1 lasts
            // 1200 ticks, and health is filled so the impacts cannot kill.
            p.setGameMode(GameType.SURVIVAL);
            Vec3 v = at(0, 0, 0);
            p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 0, 4f, true);
            p.setDeltaMovement(Vec3.ZERO);
            p.removeAllEffects();
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60 * 20, 1));   // to survive the impacts
            p.setHealth(p.getMaxHealth());
            SorcererData d = SorcererManager.data(p);
            d.setTechniques(List.of("straw_doll"));
            SorcererManager.sync(p);
            // The camera angles are set directly rather than through onlooker, since the player is
            // the one flying and stays out of spectator.
            yaw = 0;
            pitch = 4f;
            lock = true;
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
            tickRate(p, 5);   // frame-by-frame through the wall
        }));
        step.accept(10, () -> server(p -> {
            walls0 = BodySmash.wallsHit;
            hit(p, thrower, 2f);
            // A launch at 1.9 blocks per tick along +Z, right after a blow from the thrower.
            Aim.push(p, new Vec3(0, 0.3, 1.9));
            // sample the client's own z every tick from the push on
            Minecraft.getInstance().execute(() -> { TRACK.clear(); tracking = true; });
            for (int t = 1; t <= 5; t++) shotAt(shot, t, "r13_b14smash_fp_" + t);   // the launch itself
            later(30, () -> {
                ServerLevel l = p.level();
                int hole = count(l, -2, 0, 6, 2, 3, 6, Blocks.AIR);
                check("14.65 a player thrown hard smashes through a wall too", hole >= 2, hole + " blocks gone");
                // pos(0, 0, 7) is the far face of the planks wall at z 6, so the player must be
                // fully past it.
                check("14.65 ...and their own client carries them through it",
                        p.getZ() > pos(0, 0, 7).getZ(),
                        "z " + String.format("%.1f", p.getZ() - pos(0, 0, 0).getZ()));
                DamageSource s = p.getLastDamageSource();
                check("14.65 ...the wall hurts them",
                        BodySmash.wallsHit > walls0 && s != null
                                && s.is(DamageTypes.FLY_INTO_WALL) && s.getEntity() == thrower,
                        (BodySmash.wallsHit - walls0) + " walls, last hurt " + (s == null ? "none" : s.typeHolder().getRegisteredName()));
                Minecraft.getInstance().execute(() -> {
                    tracking = false;
                    // back becomes the largest drop in z between consecutive samples; the flight
                    // runs along +Z, so samples 3.0, 3.8, 3.7 give 0.1 and fail the 0.05 limit.
                    double back = 0;
                    for (int i = 1; i < TRACK.size(); i++)
                        back = Math.max(back, TRACK.get(i - 1) - TRACK.get(i));
                    check("14.65 ...a smooth flight: never snapped back",
                            TRACK.size() > 5 && back < 0.05,
                            TRACK.size() + " samples, worst step back " + String.format("%.3f", back));
                });
            });
        }));
        // The rate goes back to 20 before the camera lock is released in a separate client action.
        step.accept(50, () -> server(p -> tickRate(p, 20)));
        step.accept(5, () -> lock = false);
    }

// --- the moves ----------------------------------------------------------------------------

    static SorcererNpc gojo;

    static void moves(BiConsumer<Integer, Runnable> step) {
        // Red shoves a body through a planks wall
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            // A planks wall at z 7, with the NPC at the base facing +Z and the husk 2.2 blocks
            // ahead of it.
            fill(p, -3, 0, 7, 3, 3, 7, "minecraft:oak_planks");
            gojo = R5AutoTest.npc(p, NpcKind.GOJO, 0, 0, false);
            gojo.setYRot(0);
            gojo.setYHeadRot(0);
            gojo.setYBodyRot(0);
            gojo.setXRot(0);
            SorcererData d = gojo.getData(ModAttachments.SORCERER);
            d.setTechniques(List.of("limitless", "six_eyes"));
            // Cooldowns are cleared so the Red presses are not held back by earlier use.
            d.clearCooldowns();
            husk = body(p, 0, 2.2);
            onlooker(p, -7, 1, 4, at(0, 1, 5));
        }));
        step.accept(40, () -> server(p -> {
            SorcererData d = gojo.getData(ModAttachments.SORCERER);
            // The move is pressed twice, one tick apart, with the husk as the target each time.
            Casting.press(gojo, d, MoveRef.parse("limitless/red"), husk);
            later(1, () -> Casting.press(gojo, d, MoveRef.parse("limitless/red"), husk));
            later(30, () -> {
                int hole = count(p.level(), -2, 0, 7, 2, 3, 7, Blocks.AIR);
                // The husk must be past z 8, the far face of the planks wall, not merely in the
                // hole.
                check("14.65 Red's shove throws a body through a planks wall",
                        hole >= 2 && husk.getZ() > pos(0, 0, 8).getZ(),
                        hole + " gone, z " + String.format("%.1f", husk.getZ() - pos(0, 0, 0).getZ()));
                gojo.discard();
            });
        }));
        // Black Flash on a sturdy body (knockback resistance 0.3): below the launch
        // line, still flying, smashed in
        step.accept(40, () -> server(p -> {
            B13FxAutoTest.clear(p);
            fill(p, -3, 0, 5, 3, 3, 5, "minecraft:oak_planks");
            // The player stands at the base with limitless, looking at a point on the wall five
            // blocks ahead.
            D10TechAutoTest.stand(p, "limitless", 0, 0, 0, at(0, 1, 5));
            husk = body(p, 0, 1.4);
            // Knockback resistance 0.3 on the husk weakens the launch from the blow.
            husk.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.3);
        }));
        step.accept(5, () -> server(p -> {
            // The Black Flash is triggered first, then the technique hit is applied to the same
            // husk.
            BlackFlash.trigger(p, SorcererManager.data(p), husk, 1f);
            Aim.technique(p, husk, 6f);
            later(7, () -> {
                // Seven ticks later the horizontal speed must be under 1.1 blocks per tick while
                // the body is still in flight.
                double v = husk.getDeltaMovement().horizontalDistance();
                check("14.65 a Black Flash on a sturdy body (knockback resistance 0.3) is below the launch line but still flies to smash",
                        v < 1.1 && BodySmash.flying(husk),
                        String.format("%.2f blocks/tick", v));
            });
            later(30, () -> {
                int hole = count(p.level(), -2, 0, 5, 2, 3, 5, Blocks.AIR);
                // pos(0, 0, 5) is the wall's near face, so a centre no more than 0.3 short of it
                // still counts as lodged in the hole.
                check("14.65 ...it breaks into the wall (a weak launch: it ends up in the hole)",
                        hole >= 2 && husk.getZ() > pos(0, 0, 5).getZ() - 0.3,
                        hole + " gone, z " + String.format("%.1f", husk.getZ() - pos(0, 0, 0).getZ()));
            });
        }));
        // A final empty action before cleanup.
        step.accept(40, () -> {});
    }

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private B14SmashAutoTest() {}
}
