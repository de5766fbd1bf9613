/*
 * Runs a scripted acceptance pass over the Innate Domain: a labyrinth entered through a domain
 * door and left once its Finger Bearer dies, then a sealed double door that leads into a blank
 * space, which is furnished and then burst back out. plan queues every action through the step
 * callback, runs shell commands through command and takes screenshots through shot. Work on the
 * server side goes through server, and each result goes to check, which tallies pass and fail.
 * Static positions written by earlier steps are read by later ones, so the steps only make sense
 * in the order they are queued, labyrinth before blank.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.econ.AltarCrafting;
import com.melberel.jjk.econ.CursedSeals;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.world.InnateDomain;
import com.melberel.jjk.world.InnateSeals;
import com.melberel.jjk.world.LabyrinthBlocks;
import com.melberel.jjk.world.WorldBlocks;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Acceptances: the Innate Domain labyrinth and its way out, the
 * blank space behind a sealed double door, and the burst when the seal is torn.
 */
public final class B20InnateAutoTest {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private B20InnateAutoTest() {}

    /**
     * Tallies kept by check and reported in the DONE line at the end of plan; they start at zero
     * and are only ever increased.
     */
    static int pass;
    static int fail;
    /**
     * Set in plan's first server step and used as the anchor from which both the labyrinth door
     * and the double door are placed. The position fields are volatile so a value written inside
     * one step is visible to later steps, whichever thread runs them.
     */
    static volatile BlockPos base;
    /**
     * Ground position of the domain door placed by labyrinth.
     */
    static volatile BlockPos door;
    /**
     * Lower halves of the two leaves of the sealed double door; d2 is always the block east of d1.
     */
    static volatile BlockPos d1;
    static volatile BlockPos d2;
    /**
     * Where a Finger Bearer stood when it was killed; if several are killed, the last one's
     * position remains.
     */
    static volatile BlockPos sp;

    /**
     * An Exception thrown by the step is logged and counted as one failed "step ran" check with
     * its text as the detail, instead of escaping the callback and leaving the tallies short.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Bumps exactly one of pass or fail and logs a PASS or FAIL line, with the detail object shown
     * in brackets.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Toggles only when the current state differs, so calling hud(true) twice leaves the HUD
     * hidden rather than flipping it back.
     */
    static void hud(boolean hide) {
        var mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden() != hide) mc.gui.hud.toggle();
    }

    /**
     * Rounds the player's X to the nearest multiple of 1024 and fixes Y at 64 and Z at 0, giving
     * the corner that the fixed domain offsets below are measured from. For X = 1500, 2012
     * floorDiv 1024 is 1, giving 1024; for X = -600, -88 floorDiv 1024 is -1, giving -1024, which
     * plain division would not.
     */
    static BlockPos origin(ServerPlayer p) {
        return new BlockPos(Math.floorDiv(p.getBlockX() + 512, 1024) * 1024, 64, 0);
    }

    /** Walks in through a door from the outside face: lower + outward. */
    static void walkIn(ServerPlayer p, BlockPos lower, Direction from) {
        // For from = SOUTH, the step is (0, 0, 1), so the player lands at x + 0.5 and z + 1.4,
        // with yaw and pitch zero.
        p.teleportTo(p.level(), lower.getX() + 0.5 + from.getStepX() * 0.9, lower.getY(),
                lower.getZ() + 0.5 + from.getStepZ() * 0.9, Set.of(), 0f, 0f, true);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        // The first four steps turn clouds off, fix the time at 6000, clear effects and switch to
        // creative, so every screenshot and server step starts from the same conditions.
        step.accept(5, () -> Minecraft.getInstance().options.cloudStatus().set(CloudStatus.OFF));
        step.accept(5, () -> command.accept("effect clear @s"));
        step.accept(5, () -> command.accept("gamemode creative @s"));
        step.accept(5, () -> command.accept("time set 6000"));
        step.accept(30, () -> server(p -> {
            ServerLevel level = p.level();
            // The test ground comes from B9WShibuyaAutoTest.dry at (3400, -3000); the 20.3 check
            // passes if any altar recipe's result is the Innate Seal block.
            base = B9WShibuyaAutoTest.dry(level, 3400, -3000);
            p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, Set.of(), 0f, 0f, true);
            // 20.3: the Loom makes the seal.
            check("20.3 the Loom makes the seal", AltarCrafting.RECIPES.stream()
                    .anyMatch(r -> r.result().get().is(WorldBlocks.INNATE_SEAL.get())), "");
        }));

        // labyrinth ends by checking that the player has left the domain, which blank relies on,
        // since it builds next to base in the player's level.
        labyrinth(step, command, shot);
        blank(step, command, shot);
        // Queued last, so the totals include every check before it.
        step.accept(5, () -> JJK.LOGGER.info("[R13] b20_innate DONE pass={} fail={}", pass, fail));
    }

    static void labyrinth(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                          Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            // The heightmap lookup replaces the Y of base.offset(-20, 0, 8) with the first
            // position above the ground there, so the door stands on the surface.
            door = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.offset(-20, 0, 8));
            InnateDomain.placeDoor(level, door, Direction.NORTH);
            // A vanilla dark oak door two blocks east gives a side-by-side comparison for the
            // screenshot. Flag 18 is 2 (send to clients) plus 16 (skip neighbour shape updates),
            // so the two halves can be placed one at a time without reacting to each other.
            level.setBlock(door.east(2), Blocks.DARK_OAK_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH), 18);
            level.setBlock(door.east(2).above(), Blocks.DARK_OAK_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH).setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 18);
            // The camera sits 3.4 blocks south and one block east at eye height 1.62, aimed midway
            // between the two doors.
            B16WorldAutoTest.look(p, Vec3.atBottomCenterOf(door).add(1, 1.62, 3.4),
                    Vec3.atCenterOf(door.east().above()).add(0, -0.4, 0));
        }));
        step.accept(5, () -> hud(true));
        step.accept(20, () -> shot.accept("r13_b20_natural_door_vs_vanilla"));
        step.accept(5, () -> hud(false));
        // Walk in through the domain door.
        step.accept(5, () -> server(p -> {
            ServerLevel level = p.level();
            // Uses the door as if clicked on its south face, then stands the player inside the
            // door block facing north (yaw 180); the gate in the next step waits for the arrival.
            level.getBlockState(door).useWithoutItem(level, p, new BlockHitResult(
                    Vec3.atCenterOf(door), Direction.SOUTH, door, false));
            p.teleportTo(level, door.getX() + 0.5, door.getY(), door.getZ() + 0.5, Set.of(), 180f, 0f, true);
        }));
        // The gate holds until the player is in the domain dimension and at least one Finger
        // Bearer is within 120 blocks, so the next step's checks do not run against an unbuilt
        // maze.
        step.accept(20, () -> DevAutoTest.serverGate(p -> p.level().dimension() == InnateDomain.DIMENSION
                && !p.level().getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(120),
                        c -> c.kind() == SpiritKind.FINGER_BEARER).isEmpty(), 600));
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            // All checks here use fixed offsets from origin: o + (50, 1, 0) must not hold a door,
            // and the recorded exit must not be a door yet. The exit must also lie more than 30
            // blocks, by Manhattan distance, from o + (50, 1, 2).
            BlockPos o = origin(p);
            BlockPos exit = InnateDomain.debugLastExit();
            check("20.1 no way back where you came in",
                    !(level.getBlockState(o.offset(50, 1, 0)).getBlock() instanceof DoorBlock),
                    level.getBlockState(o.offset(50, 1, 0)));
            // A null exit counts as a failure, with "null" as the detail.
            check("20.1 the way out isn't there while the Finger Bearer lives",
                    exit != null && !(level.getBlockState(exit).getBlock() instanceof DoorBlock),
                    exit == null ? "null" : level.getBlockState(exit));
            check("20.1 ...and it's deep in the maze, far from the entrance",
                    exit != null && exit.distManhattan(o.offset(50, 1, 2)) > 30, exit);
            // 20.5: labyrinth blocks can't be erased, walls included.
            BlockPos wall = o.offset(0, 2, 0);
            // The wall block must pass both rules: Aim must not see it as erasable, and
            // InnateSeals must report it locked.
            check("20.5 labyrinth blocks can't be erased",
                    !Aim.erasable(level, wall) && InnateSeals.locked(level, wall),
                    level.getBlockState(wall));
            // Put the spirit down: the way out appears and it leaves a seal.
            for (CursedSpirit c : level.getEntitiesOfClass(CursedSpirit.class,
                    new net.minecraft.world.phys.AABB(o).expandTowards(110, 30, 110),
                    c -> c.kind() == SpiritKind.FINGER_BEARER)) {
                sp = c.blockPosition();
                c.kill(level);
            }
        }));
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            BlockPos exit = InnateDomain.debugLastExit();
            // The exit must now be exactly the DOMAIN_DOOR block, and an item entity holding the
            // Innate Seal must lie within 4 blocks of sp; if sp is null, the check fails.
            check("20.1 once it's dead the way out appears",
                    exit != null && level.getBlockState(exit).getBlock() == WorldBlocks.DOMAIN_DOOR.get(),
                    exit == null ? "" : level.getBlockState(exit));
            check("20.3 the Finger Bearer leaves a Shotoku Seal",
                    sp != null && !level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                            new net.minecraft.world.phys.AABB(sp).inflate(4),
                            i -> i.getItem().is(WorldBlocks.INNATE_SEAL.get())).isEmpty(), sp);
            // Skips the camera setup when there is no exit, because getValue on its state would
            // fail.
            if (exit == null) return;
            Direction f = level.getBlockState(exit).getValue(DoorBlock.FACING);
            // The door's FACING is reversed to find the spot three blocks out; for FACING NORTH
            // that is exit + 3 on Z.
            BlockPos front = exit.relative(f.getOpposite(), 3);
            B16WorldAutoTest.look(p, Vec3.atBottomCenterOf(front).add(0, 1.62, 0),
                    Vec3.atCenterOf(exit.above()).add(0, -0.4, 0));
        }));
        step.accept(5, () -> hud(true));
        step.accept(20, () -> shot.accept("r13_b20_lab_exit"));
        step.accept(5, () -> hud(false));
        step.accept(5, () -> server(p -> {
            ServerLevel level = p.level();
            BlockPos exit = InnateDomain.debugLastExit();
            // Same walk-out as the entrance: use the door, then step into its block. The check 30
            // later passes once the player is in any dimension other than the domain.
            level.getBlockState(exit).useWithoutItem(level, p, new BlockHitResult(
                    Vec3.atCenterOf(exit), Direction.UP, exit, false));
            p.teleportTo(level, exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5, Set.of(), 0f, 0f, true);
        }));
        step.accept(30, () -> server(p -> check("20.1 the way out takes you out",
                p.level().dimension() != InnateDomain.DIMENSION, p.level().dimension())));
    }

    static void blank(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                      Consumer<String> shot) {
        // Build a double door and seal it.
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            // d1 sits on the surface at base + (12, ?, 8), 32 blocks east of the labyrinth door.
            // The loop then flattens a 45 by 45 area around it: grass at y - 1 and air from y to y
            // + 30.
            d1 = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.offset(12, 0, 8));
            d2 = d1.east();
            for (int x = -22; x <= 22; x++) for (int z = -22; z <= 22; z++)
                for (int y = -1; y <= 30; y++)
                    level.setBlock(d1.offset(x, y, z),
                            y < 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18);
            // A stone brick wall, x from -2 to 3 at z = 0, with a brick row at y - 1. Only columns
            // 0 and 1 are left open for the leaves, so the brick under d1 is what the final
            // terrain check expects.
            for (int x = -2; x <= 3; x++) for (int y = -1; y <= 3; y++)
                level.setBlock(d1.offset(x, y, 0), y < 0 ? Blocks.STONE_BRICKS.defaultBlockState()
                        : (x == 0 || x == 1) ? Blocks.AIR.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState(), 18);
            // Both leaves face north; d1 is hinged left and d2 right, making them a mirrored pair.
            // The l == d1 reference test works because l is taken from an array holding d1 itself.
            for (BlockPos l : new BlockPos[]{d1, d2}) {
                BlockState s = Blocks.SPRUCE_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH)
                        .setValue(DoorBlock.HINGE, l == d1 ? DoorHingeSide.LEFT : DoorHingeSide.RIGHT);
                level.setBlock(l, s, 18);
                level.setBlock(l.above(), s.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 18);
            }
            // 20.3: the seal takes the whole double door.
            check("20.3 the seal takes on a double door",
                    InnateSeals.seal(level, d2.above(), p), level.getBlockState(d2));
            check("20.3 a sealed door can't be broken or erased",
                    InnateSeals.locked(level, d1) && InnateSeals.locked(level, d2.above())
                    && !Aim.erasable(level, d1), "");
            // Open one leaf and walk in.
            BlockState s = level.getBlockState(d1);
            ((DoorBlock) s.getBlock()).setOpen(null, level, s, d1, true);
            walkIn(p, d1, Direction.SOUTH);
        }));
        // Moves the player into d1's own block, where passing through the doorway would count.
        step.accept(3, () -> server(p -> p.teleportTo(d1.getX() + 0.5, d1.getY(), d1.getZ() + 0.5)));
        // One leaf open is half a door: not let in.
        step.accept(25, () -> server(p -> {
            ServerLevel level = p.level();
            // With one leaf open, the player must still be outside. The right leaf is opened next
            // and the walk-in repeated.
            check("20.3 one leaf open: not let in", p.level().dimension() != InnateDomain.DIMENSION,
                    p.level().dimension());
            BlockState s = level.getBlockState(d2);
            ((DoorBlock) s.getBlock()).setOpen(null, level, s, d2, true);
            walkIn(p, d1, Direction.SOUTH);
        }));
        step.accept(3, () -> server(p -> p.teleportTo(d1.getX() + 0.5, d1.getY(), d1.getZ() + 0.5)));
        // Both leaves open: into the blank space, which is then furnished for the burst.
        step.accept(30, () -> server(p -> {
            check("20.3 both leaves open: in", p.level().dimension() == InnateDomain.DIMENSION,
                    p.level().dimension());
            // If the player did not get in, the furnishing is skipped, and the later checks that
            // depend on it fail on their own.
            if (p.level().dimension() != InnateDomain.DIMENSION) return;
            ServerLevel dom = p.level();
            // In the blank space, o + (10, 0, 10) is floor and o + (0, 5, 10) is shell wall; both
            // must be locked. The air above the floor at o + (10, 1, 10) must not be locked, since
            // that is space for the player's own blocks.
            BlockPos o = origin(p);
            // A blank space is its floor and the shell's walls around it.
            check("20.3 a blank space with its shell",
                    dom.getBlockState(o.offset(10, 0, 10)).is(LabyrinthBlocks.INNATE_FLOOR.get())
                    && dom.getBlockState(o.offset(0, 5, 10)).is(LabyrinthBlocks.INNATE_WALL.get()),
                    dom.getBlockState(o.offset(10, 0, 10)));
            check("20.5 the shell is unbreakable, your own blocks aren't",
                    InnateSeals.locked(dom, o.offset(0, 5, 10))
                    && InnateSeals.locked(dom, o.offset(10, 0, 10))
                    && !InnateSeals.locked(dom, o.offset(10, 1, 10)), "");
            // The furnishing sets down 60 blocks: 2 chest halves, 2 bed halves, 5 stone, 1 sand,
            // the 4 by 3 by 4 cube of 48, and 2 door halves. That matches the 60 the burst check
            // expects.
            BlockPos c = o.offset(12, 1, 12);
            BlockState chest = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH);
            dom.setBlock(c, chest.setValue(ChestBlock.TYPE, net.minecraft.world.level.block.state.properties.ChestType.LEFT), 18);
            dom.setBlock(c.east(), chest.setValue(ChestBlock.TYPE, net.minecraft.world.level.block.state.properties.ChestType.RIGHT), 18);
            // Slot 0 of the left half gets 7 diamonds and slot 5 of the right half gets 3
            // emeralds, the totals the burst check counts back. The instanceof guards skip this if
            // no chest entity was created.
            if (dom.getBlockEntity(c) instanceof ChestBlockEntity ch) ch.setItem(0, new ItemStack(net.minecraft.world.item.Items.DIAMOND, 7));
            if (dom.getBlockEntity(c.east()) instanceof ChestBlockEntity ch) ch.setItem(5, new ItemStack(net.minecraft.world.item.Items.EMERALD, 3));
            BlockState bed = Blocks.BED.red().defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH);
            // The foot is at z 14 and the head at z 13, one block north, which matches FACING
            // NORTH.
            dom.setBlock(o.offset(18, 1, 14), bed.setValue(BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT), 18);
            dom.setBlock(o.offset(18, 1, 13), bed.setValue(BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD), 18);
            for (int i = 0; i < 5; i++) dom.setBlock(o.offset(8, 1 + i, 18), Blocks.STONE.defaultBlockState(), 18);
            dom.setBlock(o.offset(6, 1, 18), Blocks.SAND.defaultBlockState(), 18);
            BlockState[] mats = {Blocks.OAK_PLANKS.defaultBlockState(), Blocks.BRICKS.defaultBlockState(),
                    Blocks.WOOL.purple().defaultBlockState()};
            // The material cycles with (x + y + z) % 3; for example, (0, 0, 0) gives planks, (1,
            // 0, 0) gives bricks and (1, 1, 0) gives wool.
            for (int x = 0; x < 4; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 4; z++)
                dom.setBlock(o.offset(24 + x, 1 + y, 20 + z), mats[(x + y + z) % 3], 18);
            BlockState od = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
            // ex must match the offset (22, 1, 6) that the exit step recomputes, since it is not
            // stored in a field.
            BlockPos ex = o.offset(22, 1, 6);
            dom.setBlock(ex, od, 18);
            dom.setBlock(ex.above(), od.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 18);
            // Loose items free in the space: what the burst must drop out again.
            dom.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(dom,
                    o.getX() + 20.5, o.getY() + 1.2, o.getZ() + 20.5,
                    new ItemStack(net.minecraft.world.item.Items.GOLD_INGOT, 4)));
            // 20.4: a seal on your own door inside makes a way out.
            check("20.4 a seal on your own door inside makes a way out",
                    InnateSeals.seal(dom, ex, p), dom.getBlockState(ex));
            // A high view from o + (3, 6, 3) toward o + (20, 1, 20) takes in the furnished part of
            // the space.
            B16WorldAutoTest.look(p, Vec3.atCenterOf(o.offset(3, 6, 3)), Vec3.atCenterOf(o.offset(20, 1, 20)));
        }));
        step.accept(5, () -> hud(true));
        step.accept(25, () -> shot.accept("r13_b20_blank_space"));
        // The second view is taken from o + (16, 2, 22) looking back along x = 16 toward z = 0.
        step.accept(10, () -> server(p -> B16WorldAutoTest.look(p,
                Vec3.atCenterOf(origin(p).offset(16, 2, 22)), Vec3.atCenterOf(origin(p).offset(16, 2, 0)))));
        step.accept(20, () -> shot.accept("r13_b20_blank_space_door"));
        step.accept(5, () -> hud(false));
        // Out through the sealed door inside.
        step.accept(5, () -> server(p -> {
            ServerLevel dom = p.level();
            // Opens the sealed oak door inside the space and stands the player in its block.
            BlockPos ex = origin(p).offset(22, 1, 6);
            BlockState s = dom.getBlockState(ex);
            ((DoorBlock) s.getBlock()).setOpen(null, dom, s, ex, true);
            p.teleportTo(ex.getX() + 0.5, ex.getY(), ex.getZ() + 0.5);
        }));
        // 20.4: the way out takes you back by the door you came in.
        step.accept(30, () -> server(p -> {
            boolean out = p.level().dimension() != InnateDomain.DIMENSION;
            // Passes only if the player is outside the domain and within Manhattan distance 4 of
            // d1.
            check("20.4 the way out leads back by the door you came in by",
                    out && p.blockPosition().distManhattan(d1) <= 4, p.blockPosition() + " door " + d1);
        }));
        // Back in through both leaves.
        step.accept(5, () -> server(p -> {
            ServerLevel level = p.level();
            // Both leaves are opened again before walking in from the south of d2, because the
            // one-leaf case is not let in.
            BlockState s = level.getBlockState(d1);
            ((DoorBlock) s.getBlock()).setOpen(null, level, s, d1, true);
            s = level.getBlockState(d2);
            ((DoorBlock) s.getBlock()).setOpen(null, level, s, d2, true);
            walkIn(p, d2, Direction.SOUTH);
        }));
        step.accept(3, () -> server(p -> p.teleportTo(d2.getX() + 0.5, d2.getY(), d2.getZ() + 0.5)));
        // 20.3: tearing the seal bursts the space out by the door.
        step.accept(30, () -> server(p -> {
            check("20.3 back in through the double door", p.level().dimension() == InnateDomain.DIMENSION,
                    p.level().dimension());
            // The seal is torn in the overworld level, within 4.0 of d1's centre, not in the
            // domain where the player now stands.
            ServerLevel home = p.level().getServer().overworld();
            CursedSeals.tearWithin(home, Vec3.atCenterOf(d1), 4.0);
        }));
        step.accept(40, () -> server(p -> {
            ServerLevel home = p.level().getServer().overworld();
            // lastBurst is read 40 after the tear and must hold 58, 60 and 60 at indexes 0, 1 and
            // 2.
            int[] b = InnateSeals.lastBurst;
            // The player must have been put out within Manhattan distance 6 of d1.
            check("20.3 burst: anyone inside is put out by the door",
                    p.level().dimension() != InnateDomain.DIMENSION
                    && p.blockPosition().distManhattan(d1) <= 6,
                    p.level().dimension() + " " + p.blockPosition());
            check("20.3 burst: exactly as many blocks set down as were inside "
                    + "(58 things, 60 blocks)", b[0] == 58 && b[1] == 60 && b[2] == 60,
                    b[0] + "/" + b[1] + "/" + b[2]);
            // Count what came out around the door.
            int diamonds = 0, emeralds = 0, beds = 0, doors = 0, stone = 0;
            // Scans X and Z from d1 - 70 to d1 + 71, and Y from 30 below to 70 above d1, clamped
            // to the level's height limits. Chest slots add up diamonds and emeralds; bed and oak
            // door blocks count each half, so 2 means one whole piece.
            net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(d1).inflate(70);
            for (BlockPos q : BlockPos.betweenClosed(
                    BlockPos.containing(area.minX, Math.max(home.getMinY(), d1.getY() - 30), area.minZ),
                    BlockPos.containing(area.maxX, Math.min(home.getMaxY(), d1.getY() + 70), area.maxZ))) {
                BlockState s = home.getBlockState(q);
                if (s.isAir()) continue;
                if (s.is(Blocks.CHEST) && home.getBlockEntity(q) instanceof ChestBlockEntity ch)
                    for (int i = 0; i < ch.getContainerSize(); i++) {
                        if (ch.getItem(i).is(net.minecraft.world.item.Items.DIAMOND)) diamonds += ch.getItem(i).getCount();
                        if (ch.getItem(i).is(net.minecraft.world.item.Items.EMERALD)) emeralds += ch.getItem(i).getCount();
                    }
                if (s.is(Blocks.BED.red())) beds++;
                if (s.is(Blocks.OAK_DOOR)) doors++;
                if (s.is(Blocks.STONE) && q.distManhattan(d1) > 3) stone++;
            }
            check("20.3 burst: the chests came out with their items", diamonds == 7 && emeralds == 3,
                    diamonds + " diamonds, " + emeralds + " emeralds");
            check("20.3 burst: the bed and the door came out whole", beds == 2 && doors == 2,
                    beds + " bed blocks, " + doors + " door blocks");
            // d1 must no longer hold a door, while the stone brick row placed under it must still
            // be there.
            check("20.3 burst: the sealed door is gone, no terrain lost",
                    !(home.getBlockState(d1).getBlock() instanceof DoorBlock)
                    && home.getBlockState(d1.below()).is(Blocks.STONE_BRICKS), home.getBlockState(d1));
            // The camera is set 17 west, 11 up and 9 south of d1, looking at the door area.
            B16WorldAutoTest.look(p, Vec3.atCenterOf(d1).add(-17, 11, 9), Vec3.atCenterOf(d1).add(0, 3, 0));
        }));
        step.accept(5, () -> hud(true));
        step.accept(20, () -> shot.accept("r13_b20_burst"));
        step.accept(5, () -> hud(false));
        step.accept(10, () -> server(p -> {
            ServerLevel home = p.level().getServer().overworld();
            // The loose gold came out by the door with the rest.
            int gold = p.getInventory().countItem(net.minecraft.world.item.Items.GOLD_INGOT);
            for (var i : home.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(d1).inflate(8),
                    i -> i.getItem().is(net.minecraft.world.item.Items.GOLD_INGOT)))
                gold += i.getItem().getCount();
            check("20.3 burst: loose items dropped out by the door", gold == 4, gold);
        }));
    }
}
