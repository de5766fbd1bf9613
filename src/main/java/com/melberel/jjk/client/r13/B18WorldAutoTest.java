/*
 * Queues a scripted in-game check run: plan hands setup steps, then the spawn-egg, Kenjaku and
 * Domain-door sequences, to the supplied step callback, and ends with a log of the pass and fail
 * totals. Each step either issues a chat command, takes a named screenshot, toggles the HUD or
 * runs server-side work through server, and every assertion goes through check, which bumps the
 * shared counters. The positions base, door and origin are written by one step and read by later
 * ones, so the sequences must run in the order plan registers them.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.KenjakuPrison;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.prison.SealedPrisonRealmItem;
import com.melberel.jjk.world.DetentionCenterPiece;
import com.melberel.jjk.world.InnateDomain;
import com.melberel.jjk.world.WorldBlocks;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * §18.8/9/19/20 — the Finger Bearer's spawn egg and how often a detention
 * centre holds it, the realms Kenjaku drops, and the Domain door: open it,
 * walk the interior (corridors, hall and rooms), kill the Finger Bearer so
 * the way out opens, walk out and check the outer door crumbled.
 */
public final class B18WorldAutoTest {

    /**
     * Running totals of assertions, bumped only by check and reported by the final step of plan.
     */
    static int pass, fail;

    /**
     * Set by the teleport step in fingerBearer and reused by kenjaku and domain, so those steps
     * depend on it having run first.
     */
    static volatile BlockPos base;
    /**
     * The overworld position of the Domain door, set in the first domain step and read again after
     * the player comes back out.
     */
    static volatile BlockPos door;
    /**
     * Corner of the interior layout that corridor, hall and room offsets are measured from,
     * derived from where the player lands inside.
     */
    static volatile BlockPos origin;

    /**
     * Wraps each server-side step so an exception is logged and recorded as a failed "step ran"
     * check instead of silently stopping that step.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                com.melberel.jjk.JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Every assertion counts once, as either a pass or a fail, and logs its label with a detail
     * value so a failing run shows what was actually seen.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        com.melberel.jjk.JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Toggles only when the current state differs, so calling hud(true) twice leaves the HUD
     * hidden rather than flipping it back.
     */
    static void hud(boolean hide) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden() != hide) mc.gui.hud.toggle();
    }

    static void look(ServerPlayer p, net.minecraft.world.phys.Vec3 eye, net.minecraft.world.phys.Vec3 target) {
        B16WorldAutoTest.look(p, eye, target);
    }

    /**
     * The order here matters: fingerBearer sets base, which both kenjaku and domain build on.
     */
    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command,
                            Consumer<String> shot) {
        // Common setup: clouds off on the client, effects cleared, creative mode and a fixed time
        // of day before any scene is built.
        step.accept(5, () -> Minecraft.getInstance().options.cloudStatus().set(net.minecraft.client.CloudStatus.OFF));
        step.accept(5, () -> command.accept("effect clear @s"));
        step.accept(5, () -> command.accept("gamemode creative @s"));
        step.accept(5, () -> command.accept("time set 6000"));

        //   the curse's own egg (§18.9: find it in the creative tab, and what
        // hatches is the Finger Bearer itself)
        fingerBearer(step, command, shot);

        kenjaku(step, command, shot);

        domain(step, command, shot);

        // Final summary line; the counters include every check from the three sequences plus any
        // failed "step ran" entries.
        step.accept(20, () -> com.melberel.jjk.JJK.LOGGER.info("[R13] b18_world DONE pass={} fail={}", pass, fail));
    }

    /**
     * The curse's own egg (§18.9) — find it in the creative tab, and hatch one:
     * what you get is the Finger Bearer itself, not "a curse". A detention
     * centre's roster leads with the Finger Bearer ~40% of the time, counted
     * over 2000 seeds.
     */
    static void fingerBearer(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
                             java.util.function.Consumer<String> shot) {
        step.accept(5, () -> {
            Minecraft mc = Minecraft.getInstance();
            // The tab's display items are filled by this rebuild, so the egg lookup below would
            // see an empty or stale list without it.
            CreativeModeTabs.tryRebuildTabContents(mc.player.connection.enabledFeatures(),
                    true, mc.level.registryAccess());
            DeferredItem<net.minecraft.world.item.SpawnEggItem> egg =
                    com.melberel.jjk.registry.ModItems.SPAWN_EGGS.get(SpiritKind.FINGER_BEARER);
            // A missing registry entry leaves egg null and makes the check fail instead of
            // throwing.
            boolean inTab = egg != null && com.melberel.jjk.registry.ModItems.TAB.get()
                    .getDisplayItems().stream().anyMatch(s -> s.is(egg.get()));
            check("18.9 the Finger Bearer has its own spawn egg in the creative tab", inTab, egg);

            // Counts how many of seeds 0 to 1999 give a roster whose first entry is the Finger
            // Bearer; the window 700 < fb < 900 accepts 35% to 45%, for example 812 passes and 900
            // does not.
            long fb = 0;
            for (long s = 0; s < 2000; s++)
                if (DetentionCenterPiece.roster(s).getFirst() == SpiritKind.FINGER_BEARER) fb++;
            check("18.9 the Eishu detention centre's curse is the Finger Bearer ~40% of the time",
                    fb > 700 && fb < 900, fb + " / 2000");
        });

        //   stand in the middle of nowhere and hatch one from the egg, the way
        // a player would
        step.accept(30, () -> server(p -> {
            ServerLevel level = p.level();
            // base comes from B9WShibuyaAutoTest.dry and stays fixed for the rest of the run.
            base = B9WShibuyaAutoTest.dry(level, 2600, -2600);
            // Adding 0.5 puts the player at the centre of the block rather than on its corner.
            p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, java.util.Set.of(), 0, 0, true);
        }));
        step.accept(40, () -> server(p -> {
            ServerLevel level = p.level();
            ItemStack egg = new ItemStack(com.melberel.jjk.registry.ModItems.SPAWN_EGGS.get(SpiritKind.FINGER_BEARER).get());
            // A 13 by 17 smooth-stone floor (dx -6..6, dz -6..10) is laid one block under pad, 30
            // blocks above base; flag 2 sends the change to clients without neighbour updates.
            BlockPos pad = base.above(30);
            for (int dx = -6; dx <= 6; dx++)
                for (int dz = -6; dz <= 10; dz++)
                    level.setBlock(pad.offset(dx, -1, dz), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            // The hatch spot sits five blocks along +z from pad, inside the floor.
            BlockPos at = pad.offset(0, 0, 5);
            net.minecraft.world.entity.EntityType<?> type =
                    net.minecraft.world.item.SpawnEggItem.getType(egg);
            // Spawning through the egg's own entity type with the item-use reason mirrors a player
            // using the egg; a null type leaves e null so the check fails.
            Entity e = type == null ? null : type.spawn(level, egg, p, at,
                    net.minecraft.world.entity.EntitySpawnReason.SPAWN_ITEM_USE, true, false);
            check("18.9 its egg hatches a Finger Bearer",
                    e instanceof CursedSpirit cs && cs.kind() == SpiritKind.FINGER_BEARER, e);

            // With AI off and yaw 180 (facing north), the mob stays facing the camera, which
            // stands north of it at pad plus (2.5, 1.6, -1.0).
            if (e instanceof Mob m) {
                m.setNoAi(true);
                m.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180, 0);
                m.setYHeadRot(180);
            }
            look(p, Vec3.atCenterOf(pad).add(2.5, 1.6, -1.0), Vec3.atCenterOf(at).add(0, 1.0, 0));
        }));
        step.accept(5, () -> hud(true));
        step.accept(30, () -> shot.accept("r13_b18w_fb_egg"));
        step.accept(5, () -> hud(false));

        // Removes every cursed spirit within 20 blocks, including the hatched one, so it is not
        // still standing near base during the Kenjaku and Domain steps.
        step.accept(5, () -> server(p -> {
            for (CursedSpirit c : p.level().getEntitiesOfClass(CursedSpirit.class,
                    p.getBoundingBox().inflate(20))) c.discard();
        }));
    }

    /**
     * Kenjaku keeps a sealed Prison Realm per trapped player (§18.19) — verified
     * here with two ghosts, only one of them still a prisoner: the one still
     * sealed drops, the one who came out doesn't, and an unused realm always does.
     */
    static void kenjaku(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
                        java.util.function.Consumer<String> shot) {
        // Both ids are made once at plan time and captured by the step lambdas, so the drop step
        // compares against the same values the keep step used.
        java.util.UUID stillIn = java.util.UUID.randomUUID();
        java.util.UUID gotOut = java.util.UUID.randomUUID();
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            SorcererNpc k = NpcSetup.type(NpcKind.KENJAKU).create(level,
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            k.snapTo(base.getX() + 4.5, base.getY(), base.getZ() + 0.5, 0, 0);
            k.setNoAi(true);
            level.addFreshEntity(k);

            // Only the first ghost is registered as a prisoner; the second is never added, which
            // makes it count as a player who already got out.
            com.melberel.jjk.prison.PrisonData.get(level.getServer()).addPrisoner(stillIn, "Ghost A");
            KenjakuPrison.keep(k, SealedPrisonRealmItem.ofPlayer(stillIn, "Ghost A"), true);
            KenjakuPrison.keep(k, SealedPrisonRealmItem.ofPlayer(gotOut, "Ghost B"), true);
            // kept is expected to count both realms regardless of prisoner status; the split only
            // shows up in what drops.
            check("18.19 Kenjaku holds two sealed realms", KenjakuPrison.kept(k) == 2, KenjakuPrison.kept(k));
            // Killing Kenjaku here is what produces the item entities read in the next step.
            k.kill(level);
        }));

        step.accept(20, () -> server(p -> {
            ServerLevel level = p.level();
            // Kenjaku stood 4.5 blocks from base, so an 8-block box around base covers where his
            // drops land.
            List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(base).inflate(8));
            boolean foundStillIn = false, foundGotOut = false;
            int empty = 0;
            for (ItemEntity ie : items) {
                ItemStack s = ie.getItem();
                // Stacks that are not sealed realms give no prisoner id, and equals on null is
                // false, so they set neither flag.
                java.util.UUID who = SealedPrisonRealmItem.prisoner(s);
                if (stillIn.equals(who)) foundStillIn = true;
                if (gotOut.equals(who)) foundGotOut = true;
                // Counts whole stacks of Prison Realm items without the sealed component, so a
                // single stack of two counts as 2.
                if (s.is(com.melberel.jjk.registry.ModItems.PRISON_REALM.get()) && !s.has(com.melberel.jjk.registry.ModItems.SEALED.get()))
                    empty += s.getCount();
            }
            check("18.19 the realm of a player still sealed drops", foundStillIn, items.size());
            check("18.19 the realm of a player who got out is gone", !foundGotOut, items.size());
            check("18.19 an unused Prison Realm always drops", empty >= 1, empty);

            // Clears the registered prisoner and the dropped items so neither carries into later
            // steps.
            com.melberel.jjk.prison.PrisonData.get(level.getServer()).removePrisoner(stillIn);
            items.forEach(Entity::discard);
        }));
    }

    static void domain(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
                       java.util.function.Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            //   a spot off to one side, shifted by the game time, with the door
            // set on the surface
            BlockPos spot = base.offset(-30 - (int) (level.getGameTime() % 200), 0, 12);
            // Loading the chunk first makes the heightmap lookup below reflect real terrain at
            // spot.
            level.getChunk(spot);
            // The door goes on the topmost motion-blocking non-leaf block, and the camera is set
            // 2.4 blocks south at eye height, looking at the door's upper half.
            door = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot);
            InnateDomain.placeDoor(level, door, net.minecraft.core.Direction.NORTH);
            look(p, Vec3.atBottomCenterOf(door).add(0, 1.62, 2.4), Vec3.atCenterOf(door.above()));
        }));
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            net.minecraft.world.level.block.state.BlockState st = level.getBlockState(door);
            // Uses the door as a right-click would, hitting its south face; the check then needs
            // the door open and the player still outside the Domain dimension.
            st.useWithoutItem(level, p, new net.minecraft.world.phys.BlockHitResult(
                    Vec3.atCenterOf(door), net.minecraft.core.Direction.SOUTH, door, false));
            check("18.8 using the door opens it (no teleport)",
                    level.getBlockState(door).getValue(net.minecraft.world.level.block.DoorBlock.OPEN)
                            && p.level().dimension() != InnateDomain.DIMENSION,
                    level.getBlockState(door));
        }));
        step.accept(5, () -> hud(true));
        step.accept(15, () -> shot.accept("r13_b18w_door_open"));
        step.accept(5, () -> hud(false));

        //   step through: the walk itself carries you in (and the door swings
        // shut behind you)
        step.accept(2, () -> server(p -> p.teleportTo(p.level(), door.getX() + 0.5, door.getY(),
                door.getZ() + 0.5, java.util.Set.of(), 180, 0, true)));
        // Waits until the player is in the Domain dimension and a Finger Bearer is within 120
        // blocks, passing 600 as the gate's second argument.
        step.accept(20, () -> DevAutoTest.serverGate(p -> p.level().dimension() == InnateDomain.DIMENSION
                && !p.level().getEntitiesOfClass(CursedSpirit.class,
                p.getBoundingBox().inflate(120), s -> s.kind() == SpiritKind.FINGER_BEARER).isEmpty(), 600));
        step.accept(5, () -> server(p -> {
            boolean in = p.level().dimension() == InnateDomain.DIMENSION;
            check("18.8 walking through the open doorway takes you in, the Finger Bearer is there",
                    in && !p.level().getEntitiesOfClass(CursedSpirit.class,
                    p.getBoundingBox().inflate(120), s -> s.kind() == SpiritKind.FINGER_BEARER).isEmpty(),
                    p.level().dimension());
            // The door is read from the overworld because the player is now in another dimension.
            ServerLevel home = p.level().getServer().overworld();
            check("18.8 the door swung shut behind you",
                    !home.getBlockState(door).getValue(net.minecraft.world.level.block.DoorBlock.OPEN),
                    home.getBlockState(door));
            // Rounds the player's x to the nearest multiple of 1024, with y fixed at 64 and z at
            // 0; for x = 3100, floorDiv(3612, 1024) = 3 gives origin x = 3072.
            origin = new BlockPos(Math.floorDiv(p.getBlockX() + 512, 1024) * 1024, 64, 0);
            p.setYRot(0);
            p.setXRot(5);
        }));
        step.accept(5, () -> hud(true));
        step.accept(30, () -> shot.accept("r13_b18w_lab_arrival"));

        //   the interior, looked at in spectator mode
        step.accept(5, () -> command.accept("gamemode spectator @s"));
        //   a few corridor cells, each viewed along its longest open run
        int[][] cells = {{12, 3}, {4, 6}, {20, 8}, {6, 18}, {18, 21}, {2, 12}, {22, 15}};
        for (int i = 0; i < cells.length; i++) {
            int[] c = cells[i];
            // A final copy of i so each lambda names its own screenshot, c0 to c6.
            final int n = i;
            step.accept(25, () -> server(p -> {
                // Grid cell coordinates are turned into a camera by corridorView; when it finds no
                // floor the camera stays put and the screenshot is still taken.
                net.minecraft.world.phys.Vec3[] v = corridorView(p.level(), origin, c[0], c[1]);
                if (v != null) look(p, v[0], v[1]);
            }));
            step.accept(5, () -> shot.accept("r13_b18w_lab_c" + n));
        }
        //   the central hall, once from eye height and once from above
        step.accept(30, () -> server(p -> look(p, Vec3.atCenterOf(origin.offset(50, 2, 38)).add(0, 0.2, 0),
                Vec3.atCenterOf(origin.offset(50, 2, 53)))));
        step.accept(5, () -> shot.accept("r13_b18w_lab_hall"));
        step.accept(30, () -> server(p -> look(p, Vec3.atCenterOf(origin.offset(45, 12, 38)),
                Vec3.atCenterOf(origin.offset(50, 1, 53)))));
        step.accept(5, () -> shot.accept("r13_b18w_lab_hall_high"));

        //   one view per room kind, from the first matching debug room: from
        // above one corner towards the other
        for (int kind = 1; kind <= 6; kind++) {
            final int k = kind;
            step.accept(25, () -> server(p -> {
                // Each room entry is read as a kind, then one corner's x and z, the other corner's
                // x and z, and a height offset; only the first room of the wanted kind is used,
                // and with none the camera does not move.
                for (int[] room : InnateDomain.debugRooms()) {
                    if (room[0] != k) continue;
                    net.minecraft.world.phys.Vec3 eye = Vec3.atCenterOf(origin.offset(room[1], room[5] + 3, room[2]));
                    net.minecraft.world.phys.Vec3 to = Vec3.atCenterOf(origin.offset(room[3], room[5] + 1, room[4]));
                    look(p, eye, to);
                    break;
                }
            }));
            step.accept(5, () -> shot.accept("r13_b18w_lab_room" + k));
        }

        step.accept(5, () -> hud(false));

        //   leaving: back to creative / kill the bearer / exit
        step.accept(5, () -> command.accept("gamemode creative @s"));
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            // inner is measured from origin, and the player is placed two blocks further along z,
            // facing north.
            BlockPos inner = origin.offset(50, 1, 0);
            p.teleportTo(level, inner.getX() + 0.5, inner.getY(), inner.getZ() + 2.5, java.util.Set.of(), 180, 0, true);
            BlockPos exit = InnateDomain.debugLastExit();
            // Passes only when neither inner nor the recorded last exit is a door block, and a
            // null last exit also fails it.
            check("18.8/20.1 no way out while the Finger Bearer lives",
                    !(level.getBlockState(inner).getBlock() instanceof net.minecraft.world.level.block.DoorBlock)
                            && exit != null && !(level.getBlockState(exit).getBlock() instanceof net.minecraft.world.level.block.DoorBlock),
                    level.getBlockState(inner));

            // The box runs from origin 111 blocks along x and z and 31 up, covering the layout the
            // views above used, and kills every Finger Bearer inside it.
            for (CursedSpirit spirit : level.getEntitiesOfClass(CursedSpirit.class,
                    new AABB(origin).inflate(0).expandTowards(110, 30, 110),
                    s -> s.kind() == SpiritKind.FINGER_BEARER)) spirit.kill(level);
        }));
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            // Reads the exit position again, since killing the Finger Bearer is expected to have
            // turned it into a usable door.
            BlockPos inner = InnateDomain.debugLastExit();
            level.getBlockState(inner).useWithoutItem(level, p, new net.minecraft.world.phys.BlockHitResult(
                    Vec3.atCenterOf(inner), net.minecraft.core.Direction.SOUTH, inner, false));
            check("18.8 once it's dead the way back opens",
                    level.getBlockState(inner).getValue(net.minecraft.world.level.block.DoorBlock.OPEN),
                    level.getBlockState(inner));
            //   walk into the open way back
            p.teleportTo(level, inner.getX() + 0.5, inner.getY(), inner.getZ() + 0.5, java.util.Set.of(), 180, 0, true);
        }));
        step.accept(30, () -> server(p -> {
            check("18.8 walking through the way back takes you out",
                    p.level().dimension() != InnateDomain.DIMENSION, p.level().dimension());
            ServerLevel home = p.level().getServer().overworld();
            // The outer door must no longer be the Domain door block; any other block, such as a
            // plain door, passes.
            check("18.8 the outer door crumbled to a plain door",
                    home.getBlockState(door).getBlock() != WorldBlocks.DOMAIN_DOOR.get(),
                    home.getBlockState(door));
        }));
        // Leaves the player in spectator mode after the last check.
        step.accept(5, () -> command.accept("gamemode spectator @s"));
    }

    /**
     * A camera for one corridor cell: the eye stands at the cell's centre on
     * its floor, set back a little, facing the horizontal direction with the
     * longest open run. Null when no floor with headroom is found.
     */
    static net.minecraft.world.phys.Vec3[] corridorView(ServerLevel level, BlockPos o, int cx, int cz) {
        //   cells are 4 blocks wide; find a solid floor with two free blocks
        // above it in the cell's centre column
        int x = o.getX() + cx * 4 + 2, z = o.getZ() + cz * 4 + 2;
        // y ends as the feet level above the first floor found scanning 0 to 4 blocks up from
        // origin, or stays -1.
        int y = -1;
        for (int yy = 0; yy <= 4; yy++) {
            BlockPos q = new BlockPos(x, o.getY() + yy, z);
            // A floor is any non-air block with a collision-free block above it and air two above,
            // leaving room to stand.
            if (!level.getBlockState(q).isAir()
                    && level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()
                    && level.getBlockState(q.above(2)).isAir()) { y = o.getY() + yy + 1; break; }
        }
        if (y < 0) return null;
        // Directions are tried in the order of Direction.Plane.HORIZONTAL, and the strict > keeps
        // the earlier one on a tie.
        net.minecraft.core.Direction best = net.minecraft.core.Direction.NORTH;
        int bestLen = -1;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            int len = 0;
            // Counts consecutive air blocks at head height outward from the centre column, capped
            // at 24.
            while (len < 24 && level.getBlockState(new BlockPos(x + d.getStepX() * (len + 1),
                    y + 1, z + d.getStepZ() * (len + 1))).isAir()) len++;
            if (len > bestLen) { bestLen = len; best = d; }
        }
        //   set the eye back from the centre, looking along the open run
        net.minecraft.world.phys.Vec3 eye = new net.minecraft.world.phys.Vec3(
                x + 0.5 - best.getStepX() * 0.9, y + 1.62, z + 0.5 - best.getStepZ() * 0.9);
        // The target lies 10 blocks ahead along the run and 0.6 lower, so the camera tilts
        // slightly downward.
        return new net.minecraft.world.phys.Vec3[] {eye,
                eye.add(best.getStepX() * 10, -0.6, best.getStepZ() * 10)};
    }

}
