/*
 * Runs a scripted in-game check of the freeze-frame trap. plan hands an ordered list of steps,
 * each with a tick count, to the step consumer; steps wrapped in server() act on the server
 * player, and the rest read the client through Minecraft. The script builds a bedrock arena around
 * base and spawns a row of mobs, then frames them with FrameTrap. It checks pane counts and wall
 * sizes, flattening through FrameClient, stillness under shoves, shattering by a hit, terrain put
 * back on release, framing out of client range, film frames and framing the player. Static fields
 * carry state between steps: base and zooZ, the ZOO list, whose order the index constants assume,
 * stored ids and positions, drift maps, and the pass and fail tallies that the last step logs.
 */
package com.melberel.jjk.client.r10;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.LookLock;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.technique.projectionsorcery.FrameTrap;
import com.melberel.jjk.technique.projectionsorcery.client.FrameClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Autopilot: the freeze frame. Framed mobs are drawn flat; the camera is held only when a player is framed.
 */
public final class FreezeFrameAutoTest {
    private FreezeFrameAutoTest() {
    }

    /**
     * Anchor of the arena, set in the second step of plan. Every coordinate in the script is an
     * offset from it.
     */
    static BlockPos base;

    /**
     * Runs r through R5AutoTest.server with the server player. Any exception is logged and counted
     * as a failed "step ran" check, so a crash in one step is recorded instead of escaping the
     * callback.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) {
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
     * Tallies of passed and failed checks, logged by the last step of plan.
     */
    static int pass;
    static int fail;

    /**
     * Records one result: it bumps pass or fail and logs PASS or FAIL with the detail, which may
     * be a string, a number or a builder.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void run(ServerPlayer p, String cmd) {
        R5AutoTest.run(p, cmd);
    }

    /**
     * Resets the arena. It lays a bedrock floor at base level, 81 by 45 blocks (x ±40, z ±22),
     * clears 15 layers of air above it, and kills every non-player entity within 100 blocks.
     */
    static void stage(ServerPlayer p) {
        int x = base.getX();
        int y = base.getY();
        int z = base.getZ();
        run(p, String.format("fill %d %d %d %d %d %d minecraft:bedrock", x - 40, y, z - 22, x + 40, y, z + 22));
        // The air goes in two fills of 7 and 8 layers, 25,515 and 29,160 blocks, each under
        // vanilla's default fill limit of 32,768. One 15-layer fill would be 54,675 blocks.
        run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x - 40, y + 1, z - 22, x + 40, y + 7, z + 22));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x - 40, y + 8, z - 22, x + 40, y + 15, z + 22));
        // Removes mobs left from earlier phases so each phase starts empty; the selector spares
        // players.
        run(p, "kill @e[type=!player,distance=..100]");
    }

    /**
     * Framed subjects in spawn order, addressed through the index constants below. The add order
     * in plan must match them.
     */
    static final List<LivingEntity> ZOO = new ArrayList<>();

    /**
     * Spawns an entity at base plus dx, dy, dz, centred in its block, standing on the floor at
     * base.y + 1 and facing yaw 180. Mobs lose their AI and are kept from despawning so they stay
     * where put. Shikigami get p as owner before the entity enters the world.
     */
    static <T extends LivingEntity> T put(ServerPlayer p, net.minecraft.world.entity.EntityType<T> type, double dx, double dy, double dz) {
        T e = type.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // With base at (100, 64, 200), dx -30 and dz 6 put the entity at (70.5, 65, 206.5).
        e.snapTo(base.getX() + 0.5 + dx, base.getY() + 1 + dy, base.getZ() + 0.5 + dz, 180, 0);
        e.setYHeadRot(180);
        e.setYBodyRot(180);
        if (e instanceof net.minecraft.world.entity.Mob m) {
            m.setNoAi(true);
            m.setPersistenceRequired();
        }
        if (e instanceof Shikigami sh) {
            sh.setOwner(p);
        }
        p.level().addFreshEntity(e);
        return e;
    }

    // The whole zoo, chicken to giant infant, in a row at z = base.z + 6.
    static final int CHICKEN = 0;
    static final int ZOMBIE = 1;
    static final int SPIDER = 2;
    static final int HORSE = 3;
    static final int DOG = 4;
    static final int PANDA = 5;
    static final int YUJI = 6;
    static final int CYCLOPS = 7;
    static final int INFANT = 8;
    /**
     * Server position of each entity, by id, taken when it is framed. Drift and the post-hit
     * position are measured from it.
     */
    static final Map<Integer, Vec3> HELD_AT = new HashMap<>();
    /**
     * First client-side position seen for each framed entity, stored by watchZoo through
     * putIfAbsent.
     */
    static final Map<Integer, Vec3> SEEN_AT = new HashMap<>();
    /**
     * z of the zoo row, base.z + 6. The row's glass counts scan this plane.
     */
    static int zooZ;

    /**
     * Counts glass panes over x0..x1 and y0..y1, both inclusive, in the single plane z. For
     * example, x0 = x1 = 5 with y0 = 1 and y1 = 3 checks three blocks; an empty range gives 0.
     */
    static int glassIn(net.minecraft.server.level.ServerLevel level, int x0, int x1, int y0, int y1, int z) {
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                if (level.getBlockState(new BlockPos(x, y, z)).is(net.minecraft.world.level.block.Blocks.GLASS_PANE)) {
                    n++;
                }
            }
        }
        return n;
    }

    static String name(LivingEntity e) {
        return e.getType().getDescription().getString();
    }

    /**
     * Client-side player position used as the reference before the film-frame and self-frame
     * shoves.
     */
    static Vec3 meAt;
    /**
     * Game mode from before the run switched to creative, restored in the last step.
     */
    static net.minecraft.world.level.GameType savedMode;
    /**
     * Copy of the main-hand item, kept while the iron sword is lent for the hit.
     */
    static ItemStack hand = ItemStack.EMPTY;

    /**
     * Teleports p to (x, base.y + 1, z) and turns it to face (tx, ty, tz) from its eye height.
     */
    static void look(ServerPlayer p, double x, double z, double tx, double ty, double tz) {
        double y = base.getY() + 1;
        double dx = tx - x;
        double dy = ty - (y + p.getEyeHeight());
        double dz = tz - z;
        // Minecraft yaw is 0 toward +z and grows toward -x, hence atan2(-dx, dz). For the face
        // view, dx = 0 and dz = 26 give yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is positive when looking down, hence the minus. A target 2.5 above base, seen from
        // eyes at base + 1 + 1.62, gives dy = -0.12, about 0.26 degrees down over 26 blocks.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        p.connection.teleport(x, y, z, yaw, pitch);
    }

    /**
     * Shove a living thing: a push, a knockback, a run and a jump.
     */
    static void disturb(ServerPlayer p, LivingEntity e, int i) {
        // Even i pushes toward +x and odd i toward -x, so successive shoves alternate sides.
        double sx = (i % 2 == 0) ? 1 : -1;
        e.push(0.35 * sx, 0.25, 0.35);
        // Vanilla knockback pushes away from (x, z), so -sx and -1 drive the body toward +sx on x
        // and toward +z. The damage source is a player attack.
        e.knockback(1.2, -sx, -1, p.damageSources().playerAttack(p), 1.0F);
        com.melberel.jjk.util.Aim.push(e, new Vec3(0.6 * sx, 0.45, -0.5));
        if (e instanceof net.minecraft.world.entity.Mob m) {
            // Mobs are also sent walking 8 blocks along x and 6 toward -z at speed 1.6, and told
            // to jump, so a frame must also hold against the mob's own movement.
            m.getNavigation().moveTo(e.getX() + 8 * sx, e.getY(), e.getZ() - 6, 1.6);
            m.getJumpControl().jump();
        }
    }

    /**
     * Largest drift seen per entity id, on the server and on screen.
     */
    static final java.util.Map<Integer, Double> DRIFT = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Client-side counterpart, filled by watchZoo from client steps. DRIFT, by contrast, is
     * written from the server scheduler callback.
     */
    static final java.util.Map<Integer, Double> SCREEN_DRIFT = new java.util.HashMap<>();
    /**
     * Written by server scheduler code and read by client steps, hence volatile. Once it is true,
     * watchZoo and the self-frame sampling stop collecting.
     */
    static volatile boolean serverDone;
    /**
     * Counts watchZoo calls since the last reset. The first five return early, so sampling begins
     * on the sixth call.
     */
    static int watched;

    /**
     * Samples client positions of framed zoo members. The first sighting of an id stores its
     * position with drift 0, and later sightings keep the largest distance from it. Entities the
     * client lacks, or doesn't show framed, are skipped, so an id never seen framed gets no
     * SCREEN_DRIFT entry and fails the later check.
     */
    static void watchZoo() {
        // serverDone is tested first, so watched stops counting once the server phase ends.
        if (serverDone || ++watched < 6) {
            return;
        }
        var level = net.minecraft.client.Minecraft.getInstance().level;
        for (LivingEntity e : ZOO) {
            // Looks the server entity's id up in the client level; the checks rely on both sides
            // sharing ids.
            net.minecraft.world.entity.Entity seen = level.getEntity(e.getId());
            if (seen == null || !FrameClient.framed(e.getId())) {
                continue;
            }
            Vec3 first = SEEN_AT.putIfAbsent(e.getId(), seen.position());
            SCREEN_DRIFT.merge(e.getId(), first == null ? 0 : seen.position().distanceTo(first), Math::max);
        }
    }

    /**
     * Becomes true if, on any tick after the villager returns to range, it is both framed and
     * squashed.
     */
    static boolean lateSeen;
    /**
     * Ids of the unframed control cow, the two terrain villagers and the film-frame zombie, kept
     * so later steps on either side can look them up. filmAt is the zombie's position at filming.
     */
    static int controlId;
    static int flowersId;
    static int wetId;
    static int filmId;
    static Vec3 filmAt;

    /**
     * Passes only when the client both marks the id framed and has squashed it recently. The
     * detail shows which half failed.
     */
    static void flatCheck(LivingEntity e) {
        check(name(e) + " is drawn flat (whatever renders it)",
                FrameClient.framed(e.getId()) && FrameClient.squashedRecently(e.getId()),
                "framed " + FrameClient.framed(e.getId()) + ", squashed " + FrameClient.squashedRecently(e.getId()));
    }

    /**
     * Distance between two positions to four places, or "missing" when either is null, for example
     * when HELD_AT has no entry for an id.
     */
    static String off(Vec3 a, Vec3 b) {
        return a == null || b == null ? "missing" : String.format("%.4f off", a.distanceTo(b));
    }

    /**
     * Pigs placed inside frames to press against the framed body, discarded when their phase ends.
     */
    static final java.util.List<net.minecraft.world.entity.Entity> BUMPERS = new java.util.ArrayList<>();

    /**
     * Lays out the script as ordered steps, each passed to step with a tick count; the empty steps
     * only let time pass. shot receives a name for each capture. The phases are zoo sizing and
     * flattening, shoves, a hit, terrain, out of range, film frames, the framed player, and
     * teardown.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        step.accept(100, () -> {
        });

        step.accept(20, () -> server(p -> {
            // Base sits four blocks above DevAutoTest.resetPos, or above the player's block when
            // that is null.
            base = (com.melberel.jjk.client.DevAutoTest.resetPos != null
                    ? com.melberel.jjk.client.DevAutoTest.resetPos : p.blockPosition()).above(4);
            zooZ = base.getZ() + 6;
            savedMode = p.gameMode.getGameModeForPlayer();
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            run(p, "time set noon");
            run(p, "weather clear");
            stage(p);
            // Drops client frame state from any earlier run, so the flat checks start from
            // nothing.
            FrameClient.clear();
        }));

        // ===== One of everything =====
        step.accept(10, () -> server(p -> {
            // Both collections are cleared so a rerun doesn't stack a second zoo. Entries then go
            // in the index-constant order.
            ZOO.clear();
            HELD_AT.clear();
            // X offsets from -36 to 18 spread the row along the arena, all at dz 6, which is z =
            // zooZ.
            ZOO.add(put(p, net.minecraft.world.entity.EntityTypes.CHICKEN, -36, 0, 6));
            ZOO.add(put(p, net.minecraft.world.entity.EntityTypes.ZOMBIE, -30, 0, 6));
            // Reaching the zombie through ZOMBIE works because the zombie is the second add.
            ZOO.get(ZOMBIE).setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                    new ItemStack(net.minecraft.world.item.Items.LEATHER_HELMET));
            ZOO.add(put(p, net.minecraft.world.entity.EntityTypes.SPIDER, -24, 0, 6));
            ZOO.add(put(p, net.minecraft.world.entity.EntityTypes.HORSE, -17, 0, 6));
            ZOO.add(put(p, com.melberel.jjk.registry.ModEntities.shikigami(
                    com.melberel.jjk.entity.shikigami.ShikigamiKind.DIVINE_DOG_WHITE), -10, 0, 6));
            ZOO.add(put(p, com.melberel.jjk.entity.npc.NpcSetup.type(com.melberel.jjk.entity.npc.NpcKind.PANDA), -4, 0, 6));
            ZOO.add(put(p, com.melberel.jjk.entity.npc.NpcSetup.type(com.melberel.jjk.entity.npc.NpcKind.YUJI), 2, 0, 6));
            ZOO.add(put(p, com.melberel.jjk.registry.ModEntities.spirit(
                    com.melberel.jjk.entity.curse.SpiritKind.CYCLOPS), 9, 0, 6));
            ZOO.add(put(p, com.melberel.jjk.registry.ModEntities.spirit(
                    com.melberel.jjk.entity.curse.SpiritKind.GIANT_INFANT), 18, 0, 6));
            // The control: a cow at the end of the row, never framed.
            controlId = put(p, net.minecraft.world.entity.EntityTypes.COW, 28, 0, 6).getId();
            // The camera stands at z - 19.5 and looks along +z at the middle of the row.
            look(p, base.getX() - 8.5, base.getZ() - 19.5, base.getX() - 8.5, base.getY() + 2.5, zooZ + 0.5);
        }));

        // Wake the zombie, spider and horse, then frame the whole zoo.
        step.accept(3, () -> server(p -> {
            // Only these three get AI back, so the frame is tested against mobs that try to move;
            // the rest stay AI-less.
            int[] waking = {ZOMBIE, SPIDER, HORSE};
            for (int i : waking) {
                ((net.minecraft.world.entity.Mob) ZOO.get(i)).setNoAi(false);
            }
            for (LivingEntity e : ZOO) {
                FrameTrap.trap(p.level(), e, new Vec3(0, 0, 1));
            }
        }));

        step.accept(3, () -> server(p -> {
            int total = 0;
            int[] count = new int[ZOO.size()];
            for (int i = 0; i < ZOO.size(); i++) {
                LivingEntity e = ZOO.get(i);
                // These positions are the baseline for the shatter check and for drift.
                HELD_AT.put(e.getId(), e.position());
                // The wall size the trap computes, checked against the panes actually standing.
                int[] size = FrameTrap.wallSize(e, e.position(), true);
                count[i] = FrameTrap.panes(e);
                total += count[i];
                // size[0] is the wall width and size[1] its height, in panes. A full wall holds
                // exactly their product.
                check(name(e) + " is framed, with every pane of its wall up",
                        FrameTrap.trapped(e) && count[i] == size[0] * size[1],
                        count[i] + " panes, wall " + size[0] + "x" + size[1]);
                float w = e.getBbWidth();
                float h = e.getBbHeight();
                // The width minus one must cover the body and the height must reach its top,
                // neither exceeding 20% plus two. A zombie (0.6 by 1.95) allows a width of 2 or 3
                // and a height of 2 to 4.
                check(name(e) + "'s glass fits its body (covers it, not oversized)",
                        size[0] - 1 >= w && size[1] >= h && size[0] - 1 <= w * 1.2 + 2 && size[1] <= h * 1.2 + 2,
                        String.format("body %.1f x %.1f, glass %d x %d", w, h, size[0], size[1]));
            }
            // Scans every pane at zooZ over the arena, one to fifteen above the floor. A lower
            // count means frames overlapped or panes were missing; a higher count means stray
            // glass.
            int world = glassIn(p.level(), base.getX() - 40, base.getX() + 40, base.getY() + 1, base.getY() + 15, zooZ);
            check("the panes in the world are exactly the frames' panes", world == total,
                    world + " in the world, " + total + " in frames");
            // The bigger the body, the more glass.
            check("bigger body, more glass: chicken < zombie < Cyclops < Giant Infant",
                    count[CHICKEN] < count[ZOMBIE] && count[ZOMBIE] < count[CYCLOPS] && count[CYCLOPS] < count[INFANT],
                    count[CHICKEN] + " < " + count[ZOMBIE] + " < " + count[CYCLOPS] + " < " + count[INFANT]);
            // A Gaki-O and a dragon are only sized, never spawned.
            var gaki = com.melberel.jjk.registry.ModEntities.spirit(com.melberel.jjk.entity.curse.SpiritKind.GAKI_O)
                    .create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            var dragon = net.minecraft.world.entity.EntityTypes.ENDER_DRAGON.create(p.level(),
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            // Both are only sized, at a spot in the arena, and never added to the world.
            Vec3 at = new Vec3(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5);
            int[] g = FrameTrap.wallSize(gaki, at, true);
            int[] d = FrameTrap.wallSize(dragon, at, true);
            // 96 panes is the cap the checks expect. A Gaki-O 9 blocks tall needs a height of at
            // least 9 within that cap.
            check("Gaki-O's glass covers all 9 blocks of it, within the cap",
                    g[1] >= 9 && g[0] * g[1] <= 96, g[0] + "x" + g[1]);
            // The dragon's wall must shrink to at most 96 panes while staying at least 3 wide.
            check("a dragon's wall is trimmed to the cap",
                    d[0] * d[1] <= 96 && d[0] >= 3, d[0] + "x" + d[1]);
        }));

        // ===== Drawn flat, camera untouched =====
        step.accept(1, () -> {
            // Client side: every framed zoo member except the chicken must already be drawn flat.
            for (LivingEntity e : ZOO) {
                // The chicken, at the far west end (x - 36), is checked only after the camera
                // turns to face it.
                if (e != ZOO.get(CHICKEN)) {
                    flatCheck(e);
                }
            }
            check("an unframed cow is never squashed",
                    !FrameClient.squashedRecently(controlId) && !FrameClient.framed(controlId), "");
            // No player is framed yet, so LookLock must be off.
            check("not the camera (only a framed player's is held)", !com.melberel.jjk.client.fx.LookLock.active(), "");
        });
        // Puts the camera 6 blocks south of the chicken, facing it.
        step.accept(4, () -> server(p -> look(p, base.getX() - 35.5, zooZ - 5.5, base.getX() - 35.5, base.getY() + 1, zooZ + 0.5)));
        step.accept(1, () -> flatCheck(ZOO.get(CHICKEN)));
        step.accept(4, () -> server(p -> look(p, base.getX() - 8.5, base.getZ() - 19.5, base.getX() - 8.5, base.getY() + 2.5, zooZ + 0.5)));
        step.accept(3, () -> shot.accept("r10_freezeframe_face"));
        // Side view from the west end, aimed obliquely down the row.
        step.accept(4, () -> server(p -> look(p, base.getX() - 39.5, zooZ - 7.5, base.getX() - 10, base.getY() + 2, zooZ + 0.5)));
        step.accept(3, () -> shot.accept("r10_freezeframe_side"));
        step.accept(3, () -> server(p -> look(p, base.getX() - 8.5, base.getZ() - 19.5, base.getX() - 8.5, base.getY() + 2.5, zooZ + 0.5)));

        // ===== Movement: shove, knock back and bump every framed mob. Drift is measured on the server
        // and again on screen. =====
        step.accept(1, () -> server(p -> {
            // HELD_AT gets fresh baselines here; BUMPERS and DRIFT start empty.
            HELD_AT.clear();
            BUMPERS.clear();
            DRIFT.clear();
            for (LivingEntity e : ZOO) {
                // Each member is trapped again and its held position retaken as the drift
                // baseline.
                FrameTrap.trap(p.level(), e, new Vec3(0, 0, 1));
                HELD_AT.put(e.getId(), e.position());
                // A pig inside each frame to bump against.
                net.minecraft.world.entity.Entity pig = put(p, net.minecraft.world.entity.EntityTypes.PIG, 0, 0, 0);
                // Each pig is moved 0.3 east and 0.2 north of the framed body, so the two overlap
                // inside the frame.
                pig.snapTo(e.getX() + 0.3, e.getY(), e.getZ() - 0.2, 0, 0);
                BUMPERS.add(pig);
            }
            serverDone = false;
            // The callback gets counter i; true continues and false ends. Shoves on even i from 2
            // to 16 make eight disturb calls, rounds 1 to 8, alternating sides.
            com.melberel.jjk.util.Scheduler.repeat(23, i -> {
                for (LivingEntity e : ZOO) {
                    // Shove on every other tick from 2 to 16.
                    if (i >= 2 && i < 18 && i % 2 == 0) {
                        disturb(p, e, i / 2);
                    }
                    if (FrameTrap.trapped(e)) {
                        // Drift is taken only while the entity is trapped. An entity that escaped
                        // keeps its last value and fails through trapped() below.
                        DRIFT.merge(e.getId(), e.position().distanceTo(HELD_AT.get(e.getId())), Math::max);
                    }
                }
                // Checks run at i = 22, after five shove-free passes (17 to 21).
                if (i < 22) {
                    return true;
                }
                for (LivingEntity e : ZOO) {
                    // A missing DRIFT entry defaults to 1.0, so it fails; the detail then shows
                    // -1.
                    check(name(e) + " hasn't moved a hair on the server",
                            FrameTrap.trapped(e) && DRIFT.getOrDefault(e.getId(), 1.0) < 0.0001,
                            String.format("%.4f off, framed %s", DRIFT.getOrDefault(e.getId(), -1.0),
                                    FrameTrap.trapped(e)));
                }
                for (net.minecraft.world.entity.Entity b : BUMPERS) {
                    b.discard();
                }
                // Lets the client sampling steps stop.
                serverDone = true;
                return false;
            });
        }));

        // And on screen: the client-side positions of framed mobs must not move.
        step.accept(0, () -> {
            // Client side: clears the screen samples before the 40 sampling steps.
            SEEN_AT.clear();
            SCREEN_DRIFT.clear();
            watched = 0;
        });
        // Forty one-tick watchZoo steps. watched skips the first five, and sampling ends once
        // serverDone is set.
        for (int k = 0; k < 40; k++) {
            step.accept(1, FreezeFrameAutoTest::watchZoo);
        }
        step.accept(1, () -> {
            for (LivingEntity e : ZOO) {
                // The screen tolerance is 0.01, against 0.0001 on the server. An entity never seen
                // framed fails.
                check(name(e) + " hasn't moved a hair on screen",
                        SCREEN_DRIFT.containsKey(e.getId()) && SCREEN_DRIFT.get(e.getId()) < 0.01,
                        SCREEN_DRIFT.containsKey(e.getId()) ? String.format("%.4f off", SCREEN_DRIFT.get(e.getId()))
                                : "never seen framed");
            }
        });
        step.accept(1, () -> shot.accept("r10_freezeframe_shoved"));

        // ===== Hits: a hit shatters the zombie's frame and lets only it out, where it stood. =====
        step.accept(1, () -> server(p -> {
            // Every member is framed again and its held spot retaken, so the hit starts from
            // current positions.
            for (LivingEntity e : ZOO) {
                FrameTrap.trap(p.level(), e, new Vec3(0, 0, 1));
                HELD_AT.put(e.getId(), e.position());
            }
            hand = p.getMainHandItem().copy();
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            LivingEntity z = ZOO.get(ZOMBIE);
            // The hit is a 2-damage player attack, scheduled 4 after this step.
            com.melberel.jjk.util.Scheduler.later(4, () -> z.hurtServer(p.level(), p.damageSources().playerAttack(p), 2.0F));
            // Wait for the hit, then until the frame is gone or time runs out.
            com.melberel.jjk.util.Scheduler.repeat(12, i -> {
                // Waits through i = 3, then keeps going while the zombie stays trapped, up to i =
                // 10. It reports at the first i of 4 or more with the frame gone, or at i = 11.
                if (i < 4 || (FrameTrap.trapped(z) && i < 11)) {
                    return true;
                }
                p.setItemSlot(EquipmentSlot.MAINHAND, hand);
                // The zombie stands at x - 30, so x - 33 to x - 27 over eight layers covers its
                // wall. The detail's tick count is i minus the 4-tick delay.
                check("a hit shatters the zombie's frame",
                        !FrameTrap.trapped(z) && glassIn(p.level(), base.getX() - 33, base.getX() - 27,
                                base.getY() + 1, base.getY() + 8, zooZ) == 0,
                        FrameTrap.panes(z) + " panes, " + (i - 4) + " ticks after the hit");
                StringBuilder out = new StringBuilder();
                for (LivingEntity e : ZOO) {
                    // Any other member no longer trapped is listed with its last damage source, to
                    // show what freed it.
                    if (e != z && !FrameTrap.trapped(e)) {
                        out.append(name(e)).append(" out (").append(e.getLastDamageSource()).append(") ");
                    }
                }
                check("...and only that one", out.isEmpty(), out);
                // The zombie must be within 0.05 of the spot stored when it was framed.
                check("...and it's let out where it stood (no knockback from the frame-breaking hit)",
                        z.position().distanceTo(HELD_AT.get(z.getId())) < 0.05,
                        off(z.position(), HELD_AT.get(z.getId())));
                // After the push, a check 10 later needs the zombie more than 0.3 from that spot.
                com.melberel.jjk.util.Aim.push(z, new Vec3(0.7, 0.3, 0));
                com.melberel.jjk.util.Scheduler.later(10, () -> check("out of the frame, it moves again",
                        z.position().distanceTo(HELD_AT.get(z.getId())) > 0.3,
                        off(z.position(), HELD_AT.get(z.getId()))));
                return false;
            });
        }));
        step.accept(40, () -> {
        });
        // Client side: the freed zombie must be neither framed nor squashed.
        step.accept(5, () -> check("the zombie is drawn whole again",
                !FrameClient.framed(ZOO.get(ZOMBIE).getId()) && !FrameClient.squashedRecently(ZOO.get(ZOMBIE).getId()), ""));
        step.accept(5, () -> server(p -> {
            for (LivingEntity e : ZOO) {
                // With every frame released, no pane may remain in the row plane. stage then wipes
                // the mobs.
                FrameTrap.release(e);
            }
            check("all the glass is gone", glassIn(p.level(), base.getX() - 40, base.getX() + 40,
                    base.getY() + 1, base.getY() + 15, zooZ) == 0, "");
            stage(p);
        }));

        // ===== Terrain: glass through flowers, grass and water, all put back on release =====
        step.accept(5, () -> server(p -> {
            net.minecraft.server.level.ServerLevel level = p.level();
            int y = base.getY() + 1;
            int xa = base.getX() - 6;
            int za = base.getZ() - 6;
            int xb = base.getX() + 6;
            for (int dx = -1; dx <= 1; dx++) {
                // Grass blocks replace the bedrock one level down, under the three flower spots
                // from x - 7 to x - 5.
                level.setBlock(new BlockPos(xa + dx, y - 1, za), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
            // A poppy, short grass and a two-block rose bush stand at za, in the plane where the
            // villager's panes are checked.
            level.setBlock(new BlockPos(xa - 1, y, za), Blocks.POPPY.defaultBlockState(), 3);
            level.setBlock(new BlockPos(xa, y, za), Blocks.SHORT_GRASS.defaultBlockState(), 3);
            // placeAt sets both halves of the double plant.
            net.minecraft.world.level.block.DoublePlantBlock.placeAt(level,
                    Blocks.ROSE_BUSH.defaultBlockState(), new BlockPos(xa + 1, y, za), 3);
            // Bedrock round the water source so it can't flow.
            for (BlockPos b : java.util.List.of(new BlockPos(xb - 1, y, za), new BlockPos(xb + 1, y, za),
                    new BlockPos(xb, y, za - 1), new BlockPos(xb, y, za + 1))) {
                // Flag 3 both updates neighbours and sends the change to clients.
                level.setBlock(b, Blocks.BEDROCK.defaultBlockState(), 3);
            }
            level.setBlock(new BlockPos(xb, y, za), Blocks.WATER.defaultBlockState(), 3);
            // The villagers stand at (x - 6, z - 6) and (x + 6, z - 6), on the flowers and on the
            // water.
            flowersId = put(p, net.minecraft.world.entity.EntityTypes.VILLAGER, -6, 0, -6).getId();
            wetId = put(p, net.minecraft.world.entity.EntityTypes.VILLAGER, 6, 0, -6).getId();
            look(p, base.getX() + 0.5, base.getZ() - 14.5, base.getX() + 0.5, base.getY() + 1.5, za + 0.5);
        }));
        step.accept(5, () -> server(p -> {
            FrameTrap.trap(p.level(), (LivingEntity) p.level().getEntity(flowersId), new Vec3(0, 0, 1));
            FrameTrap.trap(p.level(), (LivingEntity) p.level().getEntity(wetId), new Vec3(0, 0, 1));
        }));
        step.accept(3, () -> server(p -> {
            net.minecraft.server.level.ServerLevel level = p.level();
            int y = base.getY() + 1;
            int xa = base.getX() - 6;
            int za = base.getZ() - 6;
            int xb = base.getX() + 6;
            LivingEntity a = (LivingEntity) level.getEntity(flowersId);
            LivingEntity b = (LivingEntity) level.getEntity(wetId);
            // The flowers wall must hold 9 panes, with glass where the poppy and the rose bush's
            // upper half stood.
            check("the glass goes through the flowers and the grass", FrameTrap.panes(a) == 9
                            && level.getBlockState(new BlockPos(xa - 1, y, za)).is(Blocks.GLASS_PANE)
                            && level.getBlockState(new BlockPos(xa + 1, y + 1, za)).is(Blocks.GLASS_PANE),
                    FrameTrap.panes(a) + " panes");
            var wet = level.getBlockState(new BlockPos(xb, y, za));
            // The wet wall expects 7 panes, since two bedrock blocks at xb ± 1 share its bottom
            // row. The pane on the water source must carry WATERLOGGED.
            check("a pane in water is waterlogged (no flood round the wall)",
                    wet.is(Blocks.GLASS_PANE) && wet.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED)
                            && FrameTrap.panes(b) == 7,
                    wet + ", " + FrameTrap.panes(b) + " panes");
        }));
        step.accept(3, () -> shot.accept("r10_freezeframe_restore_held"));
        step.accept(5, () -> server(p -> {
            FrameTrap.release((LivingEntity) p.level().getEntity(flowersId));
            FrameTrap.release((LivingEntity) p.level().getEntity(wetId));
        }));
        step.accept(3, () -> server(p -> {
            net.minecraft.server.level.ServerLevel level = p.level();
            int y = base.getY() + 1;
            int xa = base.getX() - 6;
            int za = base.getZ() - 6;
            int xb = base.getX() + 6;
            // Each replaced block must be back: the poppy, the short grass, the grass block below,
            // both rose-bush halves and the water source.
            check("the poppy and the grass are back",
                    level.getBlockState(new BlockPos(xa - 1, y, za)).is(Blocks.POPPY)
                            && level.getBlockState(new BlockPos(xa, y, za)).is(Blocks.SHORT_GRASS)
                            && level.getBlockState(new BlockPos(xa, y - 1, za)).is(Blocks.GRASS_BLOCK),
                    level.getBlockState(new BlockPos(xa - 1, y, za)) + " / "
                            + level.getBlockState(new BlockPos(xa, y, za)));
            check("the rose bush is back, both halves",
                    level.getBlockState(new BlockPos(xa + 1, y, za)).is(Blocks.ROSE_BUSH)
                            && level.getBlockState(new BlockPos(xa + 1, y + 1, za)).is(Blocks.ROSE_BUSH),
                    level.getBlockState(new BlockPos(xa + 1, y, za)) + " / "
                            + level.getBlockState(new BlockPos(xa + 1, y + 1, za)));
            check("the water source is back", level.getFluidState(new BlockPos(xb, y, za))
                    .isSourceOfType(net.minecraft.world.level.material.Fluids.WATER), level.getBlockState(new BlockPos(xb, y, za)));
            // No pane may remain in the za plane from xa - 3 to xb + 3, six layers up.
            check("no glass left", glassIn(level, xa - 3, xb + 3, y, y + 5, za) == 0, "");
        }));
        step.accept(3, () -> shot.accept("r10_freezeframe_restored"));

        // ===== Out of range: framed while the client is far away, drawn flat once back =====
        // Forceload the villager's chunk so the server keeps it while the player is away.
        step.accept(5, () -> server(p -> run(p, String.format("forceload add %d %d", base.getX() - 6, base.getZ() - 6))));
        step.accept(5, () -> server(p -> {
            // Flying keeps the player from dropping while parked 400 blocks east and 40 up.
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.connection.teleport(base.getX() + 400.5, base.getY() + 40, base.getZ() + 0.5, 0, 0);
        }));
        // Waits 80 before checking that the client has dropped the distant villager.
        step.accept(80, () -> {
        });
        step.accept(3, () -> {
            check("(far away: the client has forgotten the villager)",
                    net.minecraft.client.Minecraft.getInstance().level.getEntity(flowersId) == null, "");
            // Client frame state is cleared, so a flat villager later can only come from news
            // received after returning.
            FrameClient.clear();
        });
        step.accept(2, () -> server(p -> {
            LivingEntity v = (LivingEntity) p.level().getEntity(flowersId);
            FrameTrap.trap(p.level(), v, new Vec3(0, 0, 1));
            check("(framed on the server while nobody is near)", FrameTrap.trapped(v), "");
            // look brings the player back to face the villager from 9 blocks south.
            look(p, base.getX() - 5.5, base.getZ() - 14.5, base.getX() - 5.5, base.getY() + 1.5, base.getZ() - 5.5);
        }));
        step.accept(0, () -> lateSeen = false);
        for (int k = 0; k < 26; k++) {
            // Accumulates over 26 one-tick steps, so a single tick both framed and flat is enough
            // to pass.
            step.accept(1, () -> lateSeen |= FrameClient.framed(flowersId) && FrameClient.squashedRecently(flowersId));
        }
        step.accept(3, () -> check("back in range: the villager is drawn flat again", lateSeen,
                "framed " + FrameClient.framed(flowersId) + ", squashed " + FrameClient.squashedRecently(flowersId)));
        // Undoes the phase: releases the villager, removes the forceload, stops flying, restages
        // and sets the player down on the floor.
        step.accept(5, () -> server(p -> {
            FrameTrap.release((LivingEntity) p.level().getEntity(flowersId));
            run(p, String.format("forceload remove %d %d", base.getX() - 6, base.getZ() - 6));
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            stage(p);
            p.connection.teleport(base.getX() - 5.5, base.getY() + 1, base.getZ() - 3.5, -45, 0);
        }));

        // ===== Film frame: a zombie and the player held in mid-air, no glass, camera free =====
        step.accept(10, () -> server(p -> {
            // The zombie hangs 2.5 above the floor at z + 4, with AI on.
            LivingEntity z = put(p, EntityTypes.ZOMBIE, 0, 2.5, 4);
            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
            ((Mob) z).setNoAi(false);
            filmId = z.getId();
            // The zombie and the player are both filmed along the normalized diagonal (1, 0, 1),
            // about (0.707, 0, 0.707), with 50.
            FrameTrap.film(z, new Vec3(1, 0, 1).normalize(), 50);
            FrameTrap.film(p, new Vec3(1, 0, 1).normalize(), 50);
            // filmAt is the baseline for both the mid-air hold and the later fall.
            filmAt = z.position();
            look(p, base.getX() - 5.5, base.getZ() - 3.5, base.getX() + 0.5, base.getY() + 3, base.getZ() + 4.5);
        }));
        // The player's client position, read 3 later, is the baseline for "can't be moved".
        step.accept(3, () -> meAt = Minecraft.getInstance().player.position());
        for (int k = 0; k < 6; k++) {
            // round copies k because a lambda may only capture effectively final locals.
            int round = k;
            step.accept(2, () -> server(p -> {
                // Six rounds, two apart, shove the zombie and push the player diagonally up.
                disturb(p, (LivingEntity) p.level().getEntity(filmId), round);
                com.melberel.jjk.util.Aim.push(p, new Vec3(0.8, 0.5, 0.8));
            }));
        }
        step.accept(2, () -> {
            LocalPlayer me = Minecraft.getInstance().player;
            check("a Frame Dash victim is drawn flat",
                    FrameClient.framed(filmId) && FrameClient.squashedRecently(filmId), "");
            // On the client the player must show framed, with LookLock off and within 0.01 of
            // meAt.
            check("a player in a film frame keeps their camera, but can't be moved",
                    FrameClient.framed(me.getId()) && !LookLock.active() && me.position().distanceTo(meAt) < 0.01,
                    off(me.position(), meAt));
        });
        step.accept(3, () -> shot.accept("r10_freezeframe_film"));
        step.accept(3, () -> server(p -> {
            LivingEntity z = (LivingEntity) p.level().getEntity(filmId);
            check("the film frame holds it in mid-air, shoves and all", z.position().distanceTo(filmAt) < 0.0001,
                    off(z.position(), filmAt));
            // No pane may appear within x ± 6 over six layers at z + 4, the zombie's plane.
            check("no glass for a film frame",
                    glassIn(p.level(), base.getX() - 6, base.getX() + 6, base.getY() + 1, base.getY() + 6,
                            base.getZ() + 4) == 0, "");
        }));
        step.accept(45, () -> {
        });
        step.accept(3, () -> server(p -> {
            LivingEntity z = (LivingEntity) p.level().getEntity(filmId);
            // Once the frame runs out, the zombie must drop more than 1.5 below its held height.
            check("the film frame runs out: it falls", z.getY() < filmAt.y - 1.5,
                    String.format("y %.2f (was %.2f)", z.getY(), filmAt.y));
            com.melberel.jjk.util.Aim.push(p, new Vec3(0.8, 0.3, 0));
        }));
        step.accept(10, () -> {
            LocalPlayer me = Minecraft.getInstance().player;
            check("the film frame shatters: drawn whole again",
                    !FrameClient.framed(filmId) && !FrameClient.squashedRecently(filmId), "");
            // Being more than 0.3 from meAt shows the push took effect.
            check("...and the player moves again", me.position().distanceTo(meAt) > 0.3, off(me.position(), meAt));
        });

        // ===== Framing the player: drawn flat, camera held, not moved =====
        step.accept(5, () -> server(p -> {
            stage(p);
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 180, 0);
        }));
        // Switches to the third-person back view for the self-frame phase; first person is
        // restored at the end.
        step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().options
                .setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK));
        step.accept(1, () -> server(p -> {
            // The player is framed with direction +z, and a pig is placed 0.3 east and 0.2 south
            // of them, inside the frame.
            FrameTrap.trap(p.level(), p, new Vec3(0, 0, 1));
            BUMPERS.clear();
            net.minecraft.world.entity.Entity pig = put(p, net.minecraft.world.entity.EntityTypes.PIG, 0, 0, 0);
            pig.snapTo(p.getX() + 0.3, p.getY(), p.getZ() + 0.2, 0, 0);
            BUMPERS.add(pig);
            serverDone = false;
            com.melberel.jjk.util.Scheduler.repeat(20, i -> {
                // Even i from 6 to 16 push the player, with the x sign flipping by i % 4, plus a
                // knockback from a generic source.
                if (i >= 6 && i < 18 && i % 2 == 0) {
                    com.melberel.jjk.util.Aim.push(p, new Vec3(i % 4 == 0 ? 0.9 : -0.9, 0.5, 0.9));
                    p.knockback(1.5, 1.0, 0.0, p.damageSources().generic(), 1.0F);
                }
                // At i = 19, serverDone lets the client sampling stop.
                if (i == 19) {
                    serverDone = true;
                }
                return true;
            });
        }));
        // Give the client a few ticks to hear of the frame.
        step.accept(4, () -> {
        });
        step.accept(1, () -> {
            var me = net.minecraft.client.Minecraft.getInstance().player;
            // The baseline and counters are reset here, before sampling. The player must be
            // squashed with LookLock active.
            meAt = me.position();
            selfDrift = 0;
            selfSeen = 0;
            check("the player is drawn flat in the glass, camera held",
                    FrameClient.squashedRecently(me.getId()) && com.melberel.jjk.client.fx.LookLock.active(),
                    "squashed " + FrameClient.squashedRecently(me.getId()) + ", lock " + com.melberel.jjk.client.fx.LookLock.active());
        });
        for (int k = 0; k < 40; k++) {
            step.accept(1, () -> {
                var me = net.minecraft.client.Minecraft.getInstance().player;
                // Samples only while the server is still shoving and the client shows the player
                // framed.
                if (!serverDone && FrameClient.framed(me.getId())) {
                    selfDrift = Math.max(selfDrift, me.position().distanceTo(meAt));
                    selfSeen++;
                }
            });
        }
        // At least 5 samples are needed, so a frame the client never saw fails instead of passing
        // on zero drift.
        step.accept(1, () -> check("framed, the player isn't moved by shoves, knockback or a pig inside them",
                selfSeen >= 5 && selfDrift < 0.01,
                String.format("%.4f off over %d ticks", selfDrift, selfSeen)));
        step.accept(3, () -> shot.accept("r10_freezeframe_self"));
        step.accept(5, () -> server(p -> {
            for (net.minecraft.world.entity.Entity b : BUMPERS) {
                b.discard();
            }
            // The player is released after its pig is discarded, then pushed to test movement.
            FrameTrap.release(p);
        }));
        step.accept(5, () -> server(p -> com.melberel.jjk.util.Aim.push(p, new Vec3(0.8, 0.3, 0))));
        step.accept(18, () -> {
        });
        step.accept(2, () -> {
            var me = net.minecraft.client.Minecraft.getInstance().player;
            // Needs all three: not squashed, LookLock off, and more than 0.3 from meAt after the
            // push.
            check("let out: whole again, camera free, moving again",
                    !FrameClient.squashedRecently(me.getId()) && !com.melberel.jjk.client.fx.LookLock.active()
                            && me.position().distanceTo(meAt) > 0.3,
                    off(me.position(), meAt));
            net.minecraft.client.Minecraft.getInstance().options
                    .setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        });

        // Teardown: restages, restores the saved game mode if one was taken, and logs the tallies.
        step.accept(5, () -> server(p -> {
            stage(p);
            if (savedMode != null) {
                p.setGameMode(savedMode);
            }
            JJK.LOGGER.info("[R10] DONE freeze frame pass={} fail={}", pass, fail);
        }));
    }

    // Largest drift and ticks seen while the player is framed.
    static double selfDrift;
    static int selfSeen;
}
