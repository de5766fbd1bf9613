package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.CursedSealItem;
import com.melberel.jjk.econ.CursedSeals;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.world.InnateDomain.Cell;
import com.melberel.jjk.world.InnateDomain.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Innate domain seals. A sealed door leads into its own room in the innate domain dimension; doors sealed
 * inside that dimension become exits. When a sealed door is lost, the room bursts and its contents are
 * thrown out through the door into the home world.
 */
@EventBusSubscriber(modid = "jjk")
public final class InnateSeals {
    // room interior width and height, and the x offset of the room's own door
    static final int W = 31;
    static final int H = 12;
    static final int DOOR_X = 16;

    private static final String BACK = "jjk_innate_back";

    /** Protected positions per dimension: sealed doors and registered exits. Rebuilt when the data instance changes */
    @Nullable
    static Map<ResourceKey<Level>, Set<Long>> guarded;
    @Nullable
    private static Data guardedFor;

    private static Data data(MinecraftServer s) {
        return InnateDomain.data(s);
    }

    private static Map<ResourceKey<Level>, Set<Long>> guarded(MinecraftServer s) {
        Data d = data(s);
        // The cache is keyed on the identity of the data object, so a new Data instance forces a
        // rebuild; edits to the same instance must reset guarded themselves.
        if (guarded != null && guardedFor == d) return guarded;
        Map<ResourceKey<Level>, Set<Long>> m = new HashMap<>();
        for (Cell c : d.cells.values()) {
            // Only live sealed rooms guard their home doors; burst cells and non-blank cells add
            // nothing.
            if (!c.blank || c.gone) continue;
            Set<Long> g = m.computeIfAbsent(c.dim, k -> new HashSet<>());
            for (BlockPos l : doors(c)) guard(g, l);
        }
        // Exits always guard positions in the domain dimension, whatever cell they belong to.
        Set<Long> g = m.computeIfAbsent(InnateDomain.DIMENSION, k -> new HashSet<>());
        for (long l : d.exits) guard(g, BlockPos.of(l));
        guarded = m;
        guardedFor = d;
        return guarded;
    }

    /**
     * Guards the lower half, the upper half and the block under the door, so the door can't be
     * removed by breaking its support.
     */
    private static void guard(Set<Long> g, BlockPos lower) {
        g.add(lower.asLong());
        g.add(lower.above().asLong());
        g.add(lower.below().asLong());
    }

    /** The sealed door, and its double-door partner if it has one */
    static List<BlockPos> doors(Cell c) {
        return c.door2 == null ? List.of(c.door) : List.of(c.door, c.door2);
    }

    /** The index of the cell a domain x coordinate belongs to; cells lie 1024 blocks apart */
    static int index(int x) {
        return Math.floorDiv(x + 512, 1024);
    }

    // ---- the locks -------------------------------------------------------------------------------

    /** Whether this block is protected: anything in the domain dimension outside a room, and guarded doors */
    public static boolean locked(ServerLevel level, BlockPos pos) {
        // Inside the domain dimension everything outside a live room's walls is locked, including
        // the room shell itself.
        if (level.dimension() == InnateDomain.DIMENSION && !interior(level, pos)) return true;
        Set<Long> g = guarded(level.getServer()).get(level.dimension());
        return g != null && g.contains(pos.asLong());
    }

    /** Whether pos lies inside the walls of a live sealed room */
    static boolean interior(ServerLevel level, BlockPos pos) {
        Cell c = data(level.getServer()).byIndex(index(pos.getX()));
        if (c == null || !c.blank || c.gone) return false;
        BlockPos o = c.origin();
        int x = pos.getX() - o.getX(), y = pos.getY() - o.getY(), z = pos.getZ() - o.getZ();
        // Offsets run 1..W and 1..H, so the floor, walls and ceiling at 0 and W+1 or H+1 count as
        // outside.
        return x >= 1 && x <= W && z >= 1 && z <= W && y >= 1 && y <= H;
    }

    // ---- sealing ---------------------------------------------------------------------------------

    private static AABB shell(Cell c) {
        BlockPos o = c.origin();
        // The box spans W+2 = 33 blocks across and H+2 = 14 high from the origin, so it covers the
        // whole shell; the far faces are exclusive.
        return new AABB(o.getX(), o.getY(), o.getZ(),
                o.getX() + W + 2, o.getY() + H + 2, o.getZ() + W + 2);
    }

    /** Seals a door: inside the domain it becomes an exit, elsewhere the entrance of a new room */
    public static boolean seal(ServerLevel level, BlockPos pos, ServerPlayer by) {
        BlockState st = level.getBlockState(pos);
        // Domain doors are excluded, so the room's own door can't be sealed into another room or
        // made an exit.
        if (!(st.getBlock() instanceof DoorBlock) || st.getBlock() instanceof DomainDoorBlock) {
            by.sendOverlayMessage(Component.translatable("jjk.innate_seal.not_door"));
            return false;
        }
        // Everything is keyed by the lower half, so clicking either half seals the same door.
        pos = lower(pos, st);
        Data d = data(level.getServer());

        if (level.dimension() == InnateDomain.DIMENSION) {
            Cell c = d.byIndex(index((pos.getX())));
            // A door already registered as an exit is refused, so sealing it twice changes
            // nothing.
            if (c == null || d.exits.contains(pos.asLong())) return false;
            // in a sealed room only doors inside its walls can be exits
            if (c.blank && !interior(level, pos)) return false;
            d.exits.add(pos.asLong());
            BlockPos q = partner(level, pos, st);
            // Both halves of a double door are registered, so walking through either one leaves.
            if (q != null) d.exits.add(q.asLong());
            d.changed();
            sealFx(level, pos);
            by.sendOverlayMessage(Component.translatable("jjk.innate_seal.exit_made"));
            return true;
        }

        // A door already keyed to a cell, or carrying a cursed seal, can't start a new room.
        if (d.cells.containsKey(InnateDomain.key(level.dimension(), pos))
                || CursedSeals.sealer(level, pos) != null) {
            by.sendOverlayMessage(Component.translatable("jjk.innate_seal.taken"));
            return false;
        }
        BlockPos q = partner(level, pos, st);
        // A partner that is already taken is dropped, and the door is sealed alone.
        if (q != null && (d.cells.containsKey(InnateDomain.key(level.dimension(), q))
                || CursedSeals.sealer(level, q) != null)) q = null;
        Cell c = new Cell();
        // Indices come from a counter that only goes up, so each new room gets its own 1024-block
        // cell.
        c.index = d.next++;
        c.dim = level.dimension();
        c.door = pos.immutable();
        c.door2 = q == null ? null : q.immutable();
        c.facing = st.getValue(DoorBlock.FACING);
        c.blank = true;
        c.cleared = true;
        d.cells.put(InnateDomain.key(c.dim, c.door), c);
        // A paired cell is stored under both its door keys, so either door finds it; distinct()
        // undoes this duplication when iterating.
        if (c.door2 != null) d.cells.put(InnateDomain.key(c.dim, c.door2), c);
        d.changed();
        for (BlockPos l : doors(c)) sealFx(level, l);
        by.sendOverlayMessage(Component.translatable("jjk.innate_seal.made"));
        return true;
    }

    private static void sealFx(ServerLevel level, BlockPos lower) {
        Vec3 c = Vec3.atCenterOf(lower.above()).add(0.0, -0.5, 0.0);
        Fx.spawn(level, ParticleTypes.SQUID_INK, c, 24, 0.35, 0.02);
        Fx.spawn(level, new DustParticleOptions(0x6A3FC0, 0.9F), c, 18, 0.4, 0.01);
        Fx.sound(level, c, SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.6F);
        Fx.sound(level, c, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.35F, 1.6F);
    }

    static BlockPos lower(BlockPos pos, BlockState st) {
        return st.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    /** The other half of a double door: same facing, mirrored hinge, on the side away from the hinge */
    @Nullable
    static BlockPos partner(ServerLevel level, BlockPos lower, BlockState st) {
        Direction f = st.getValue(DoorBlock.FACING);
        DoorHingeSide hinge = st.getValue(DoorBlock.HINGE);
        // With the hinge on the right the partner lies counter-clockwise of the facing, otherwise
        // clockwise.
        BlockPos q = lower.relative(hinge == DoorHingeSide.RIGHT ? f.getCounterClockWise() : f.getClockWise());
        BlockState s = level.getBlockState(q);
        // The partner must be a plain lower door half facing the same way with the opposite hinge;
        // anything else counts as no partner.
        return s.getBlock() instanceof DoorBlock && !(s.getBlock() instanceof DomainDoorBlock)
                && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                && s.getValue(DoorBlock.FACING) == f && s.getValue(DoorBlock.HINGE) != hinge
                ? q : null;
    }

    private static boolean isDoor(ServerLevel level, BlockPos lower) {
        BlockState s = level.getBlockState(lower);
        // Both halves must still be doors for the sealed door to count as intact; losing either
        // bursts the room.
        return s.getBlock() instanceof DoorBlock && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                && level.getBlockState(lower.above()).getBlock() instanceof DoorBlock;
    }

    // ---- doors: the way in, the way out ----------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.isSpectator()) return;
        ServerLevel level = p.level();
        boolean inDomain = level.dimension() == InnateDomain.DIMENSION;

        // Once a second, a player in the domain is checked for being out of place.
        if (inDomain && (p.tickCount % 20) == 0) stray(p);
        // every two seconds, spread over players by their id
        if (!inDomain && ((p.tickCount + p.getId()) % 40) == 0) glint(p);

        // The portal cooldown set on every crossing stops a player from bouncing straight back
        // through the door they just used.
        if (p.isPassenger() || p.isOnPortalCooldown()) return;
        BlockPos feet = p.blockPosition();
        // walking into an open door crosses it
        for (BlockPos q : new BlockPos[] {feet, feet.above()}) {
            BlockState st = level.getBlockState(q);
            if (!(st.getBlock() instanceof DoorBlock) || st.getBlock() instanceof DomainDoorBlock) continue;
            if (!st.getValue(DoorBlock.OPEN)) continue;
            // The box is shrunk by 0.2 so that only actually stepping into the doorway counts, not
            // brushing its edge.
            if (!p.getBoundingBox().intersects(new AABB(q).deflate(0.2))) continue;
            BlockPos lower = lower(q, st);
            Data d = data(level.getServer());
            if (inDomain) {
                Cell c = d.exits.contains(lower.asLong()) ? d.byIndex(index(lower.getX())) : null;
                if (c != null) leave(p, c);
            } else {
                Cell c = d.cells.get(InnateDomain.key(level.dimension(), lower));
                // This returns rather than continuing, so the upper-half check is skipped too; the
                // lower half already found the same cell.
                if (c == null || !c.blank || c.gone) return;
                // every door of the cell has to stand open
                for (BlockPos l : doors(c)) if (!(level.getBlockState(l).hasProperty(DoorBlock.OPEN)
                        && level.getBlockState(l).getValue(DoorBlock.OPEN))) return;
                enter(level, p, c, lower);
            }
            // At most one door is handled per tick.
            return;
        }
    }

    private static void enter(ServerLevel level, ServerPlayer p, Cell c, BlockPos lower) {
        MinecraftServer server = level.getServer();
        ServerLevel dom = server.getLevel(InnateDomain.DIMENSION);
        if (dom == null) return;
        p.setPortalCooldown();
        // first visit: build the room
        if (!c.built) {
            build(dom, c);
            c.built = true;
            data(server).setDirty();
        }

        // remember the side of the door they came from, to put them back there on leaving
        Direction f = c.facing;
        // This is the signed distance along the door's facing from the door's centre to the
        // player's previous position; a positive value means they came from the facing side.
        double from = (p.xo - lower.getX() - 0.5) * f.getStepX() + (p.zo - lower.getZ() - 0.5) * f.getStepZ();

        CompoundTag back = new CompoundTag();
        back.putInt("i", c.index);
        // The return spot is the block next to the door on the side they came from, and it is
        // stored with the cell index so another room's exit won't use it.
        back.putLong("at", lower.relative(from >= 0 ? f : f.getOpposite()).asLong());
        p.getPersistentData().put(BACK, back);

        for (BlockPos l : doors(c)) {
            BlockState s = level.getBlockState(l);
            // The doors are shut behind the player so they don't trigger entry again right away.
            if (s.getBlock() instanceof DoorBlock d) d.setOpen(null, level, s, l, false);
        }
        level.playSound(null, lower, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.BLOCKS, 0.4F, 0.7F);

        // W/2+1 = 16 is the x of the room's door, and z=2 puts the player one block inside, in
        // front of it.
        Vec3 at = Vec3.atBottomCenterOf(c.origin().offset(W / 2 + 1, 1, 2)); // inside, in front of the room's door
        p.teleportTo(dom, at.x, at.y, at.z, Set.of(), 0, 0, true);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
    }

    /**
     * Leave an innate domain through an exit: back to the spot remembered on entering this sealed room,
     * otherwise one block out from the cell's door, or to the overworld spawn if its dimension is gone.
     */
    static void leave(ServerPlayer p, Cell c) {
        MinecraftServer server = p.level().getServer();
        ServerLevel home = server.getLevel(c.dim);
        CompoundTag back = p.getPersistentData().getCompoundOrEmpty(BACK);

        BlockPos spot;
        if (home == null) {
            home = server.overworld();
            // If the home dimension is missing, players go to the overworld respawn point.
            spot = home.getRespawnData().pos();
        } else if (c.blank && back.getIntOr("i", -1) == c.index) {
            spot = BlockPos.of(back.getLongOr("at", 0L));
        } else {
            spot = c.door.relative(c.facing);
        }
        // Any chosen spot is moved to standable ground before teleporting.
        spot = safe(home, spot);

        // Open containers are closed before leaving the dimension.
        p.closeContainer();
        InnateDomain.out(p, home, Vec3.atBottomCenterOf(spot));
        p.setPortalCooldown();
        home.playSound(null, spot, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 0.6F);
    }

    /** The first standable spot up to 24 blocks above, then 8 below; else the top of the column */
    static BlockPos safe(ServerLevel level, BlockPos at) {
        // The chunk is loaded first so the block checks below read real blocks.
        level.getChunk(at);
        for (int dy = 0; dy <= 32; dy++) {
            // Steps 0..24 go up from at, and steps 25..32 go 1..8 below it.
            BlockPos q = dy <= 24 ? at.above(dy) : at.below(dy - 24);
            // Standable means two free blocks for the body over a block that is not free.
            if (free(level, q) && free(level, q.above()) && !free(level, q.below())) return q;
        }
        // If nothing fits, the top of the column at that x and z is used instead.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
    }

    private static boolean free(ServerLevel level, BlockPos q) {
        BlockState s = level.getBlockState(q);
        // Fluids and fire count as occupied even though they have no collision.
        return s.getCollisionShape(level, q).isEmpty() && s.getFluidState().isEmpty()
                && !(s.getBlock() instanceof BaseFireBlock);
    }

    // ---- the room itself -------------------------------------------------------------------------

    /** Players in a burst room are sent home; players outside a live room's shell are put back inside */
    private static void stray(ServerPlayer p) {
        Cell c = data(p.level().getServer()).byIndex(index(p.getBlockX()));
        if (c == null || !c.blank) return;
        // Anyone still in a burst room is sent home through the normal leave path.
        if (c.gone) leave(p, c);
        else if (!shell(c).contains(p.position())) {
            Vec3 at = Vec3.atBottomCenterOf(c.origin().offset(W / 2 + 1, 1, 2));
            p.teleportTo(at.x, at.y, at.z);
            p.resetFallDistance();
        }
    }

    /** A little dust at sealed doors within 16 blocks, shown only to this player */
    private static void glint(ServerPlayer p) {
        Set<Long> g = guarded(p.level().getServer()).get(p.level().dimension());
        if (g == null || g.isEmpty()) return;
        for (Cell c : data(p.level().getServer()).cells.values()) {
            if (!c.blank || c.gone || c.dim != p.level().dimension()) continue;
            // 256 is 16 squared, so only doors within 16 blocks glint.
            if (c.door.distSqr(p.blockPosition()) > 256.0) continue;
            Vec3 v = Vec3.atCenterOf(c.door.above()).add(0.0, -0.4, 0.0);
            // Particles are sent to this player only.
            p.level().sendParticles(p, new DustParticleOptions(0x5A34B0, 0.6F), false, false,
                    v.x, v.y, v.z, 3, 0.25, 0.5, 0.25, 0.0);
        }
    }

    // ---- building the room -----------------------------------------------------------------------

    /**
     * Builds the room's shell: floor, walls with an edge band at their top and bottom, ceiling, and the
     * domain door in the middle of the north wall.
     */
    static void build(ServerLevel level, Cell c) {
        // load every chunk the room covers
        BlockPos o = c.origin();
        // Chunk x and z run from the origin to the far shell edge at W+1, which may take more than
        // one chunk.
        for (int cx = o.getX() >> 4; cx <= (o.getX() + W + 1) >> 4; cx++)
            for (int cz = o.getZ() >> 4; cz <= (o.getZ() + W + 1) >> 4; cz++) level.getChunk(cx, cz);

        BlockState floor = LabyrinthBlocks.INNATE_FLOOR.get().defaultBlockState();
        BlockState wall = LabyrinthBlocks.INNATE_WALL.get().defaultBlockState();
        BlockState edge = LabyrinthBlocks.INNATE_EDGE.get().defaultBlockState();
        BlockState ceil = LabyrinthBlocks.INNATE_CEILING.get().defaultBlockState();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = 0; x <= W + 1; x++) for (int z = 0; z <= W + 1; z++) for (int y = 0; y <= H + 1; y++) {
            boolean side = x == 0 || z == 0 || x == W + 1 || z == W + 1;
            // Floor and ceiling get wall blocks at their border; the side walls get the edge block
            // at y=1 and y=H and wall blocks between; the inside is left untouched.
            BlockState s = y == 0 ? (side ? wall : floor)
                    : y == H + 1 ? (side ? wall : ceil)
                    : side ? (y == 1 || y == H ? edge : wall) : null;
            if (s != null) level.setBlock(m.set(o.getX() + x, o.getY() + y, o.getZ() + z), s, 18);
        }

        // the room's own door, in the north wall
        BlockState door = WorldBlocks.DOMAIN_DOOR.get().defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
        // W/2+1 = 16 puts the door in the middle of the north wall at z=0, facing north, out of
        // the room.
        level.setBlock(o.offset(W / 2 + 1, 1, 0), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 18);
        level.setBlock(o.offset(W / 2 + 1, 2, 0), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 18);
    }

    // ---- protection --------------------------------------------------------------------------------

    /**
     * Locked blocks can't be broken, except by creative players at sealed home doors or inside a room.
     */
    @SubscribeEvent
    public static void onBreak(BreakBlockEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level) || !locked(level, e.getPos())) return;
        boolean inDomain = level.dimension() == InnateDomain.DIMENSION;
        // Creative players may break guarded home doors anywhere outside the domain, but inside
        // the domain only within a room's walls; the shell stays locked for everyone.
        if (e.getPlayer().isCreative() && (!inDomain || interior(level, e.getPos()))) {
            if (inDomain) {
                // breaking an exit door unregisters it
                BlockState st = level.getBlockState(e.getPos());
                if (st.getBlock() instanceof DoorBlock) {
                    Data d = data(level.getServer());
                    // Removing the exit also needs the partner's key removed separately; only the
                    // broken door's lower half is dropped here.
                    d.exits.remove(lower(e.getPos(), st).asLong());
                    d.changed();
                }
            }
            return;
        }
        e.setCanceled(true);
        Vec3 c = Vec3.atCenterOf(e.getPos());
        Fx.spawn(level, ParticleTypes.SQUID_INK, c, 6, 0.3, 0.01);
        Fx.sound(level, c, SoundEvents.CHAIN_HIT, 0.6F, 0.5F);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        // Locked blocks are removed from the blast list, so an explosion destroys everything else
        // around them.
        e.getAffectedBlocks().removeIf(p -> locked(level, p));
    }

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        Set<Long> g = guarded(level.getServer()).get(level.dimension());
        // Outside the domain, a dimension with no guarded positions needs no piston checks.
        if (level.dimension() != InnateDomain.DIMENSION && (g == null || g.isEmpty())) return;
        // A piston head extending into a locked block is blocked.
        if (locked(level, e.getFaceOffsetPos())) {
            e.setCanceled(true);
            return;
        }
        PistonStructureResolver r = e.getStructureHelper();
        // The resolver is run here to learn which blocks would move; if it fails the push is left
        // to the game.
        if (r == null || !r.resolve()) return;
        for (List<BlockPos> l : List.of(r.getToPush(), r.getToDestroy()))
            for (BlockPos p : l)
                if (locked(level, p) || locked(level, p.relative(r.getPushDirection()))) {
                    e.setCanceled(true);
                    return;
                }
    }

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        // no cursed seal on a door that is already guarded
        if (e.getItemStack().getItem() instanceof CursedSealItem
                && level.dimension() != InnateDomain.DIMENSION
                && locked(level, e.getPos())) e.setCanceled(true);
    }

    // ---- bursting --------------------------------------------------------------------------------

    /**
     * Destroys the doors of every sealed room whose door lies within radius of center, and bursts the room.
     */
    public static void tearWithin(ServerLevel level, Vec3 center, double radius) {
        if (level.dimension() == InnateDomain.DIMENSION) return;
        Data d = data(level.getServer());
        for (Cell c : distinct(d)) {
            if (!c.blank || c.gone || c.dim != level.dimension()) continue;
            boolean hit = false;
            // A room is hit if either of its doors is within radius of the centre; comparing
            // squares avoids a square root.
            for (BlockPos l : doors(c)) hit |= Vec3.atCenterOf(l).distanceToSqr(center) <= radius * radius;
            if (!hit) continue;
            // both doors of a pair go together
            for (BlockPos l : doors(c)) if (level.getBlockState(l).getBlock() instanceof DoorBlock)
                level.destroyBlock(l, true);
            burst(level.getServer(), d, c);
        }
    }

    /** Every cell once — a paired cell is stored under both its doors */
    private static List<Cell> distinct(Data d) {
        // Identity matters here, so a cell stored under two keys shows up once.
        Set<Cell> s = Collections.newSetFromMap(new IdentityHashMap<>());
        s.addAll(d.cells.values());
        return new ArrayList<>(s);
    }

    // ---- watching the doors ------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // Runs once a second, on the tick where the count modulo 20 is 7.
        if (server.getTickCount() % 20 != 7) return;
        Data d = data(server);
        ServerLevel dom = server.getLevel(InnateDomain.DIMENSION);
        for (Cell c : distinct(d)) {
            // For non-blank cells that are built and have an exit that is not yet open, the clear
            // check runs every time.
            if (!c.blank && c.built && c.exit != null && !c.exitOpen && dom != null)
                InnateDomain.cleared(dom, d, c);
            if (!c.blank) continue;
            if (c.gone) {
                // A burst room keeps being swept every second until its entities are out.
                if (c.sweep) sweep(server, d, c);
                continue;
            }
            ServerLevel home = server.getLevel(c.dim);
            if (home == null) continue;
            // a loaded sealed door that is no longer a door bursts the room
            for (BlockPos l : doors(c)) if (home.isLoaded(l) && !isDoor(home, l)) {
                burst(server, d, c);
                break;
            }
        }
    }

    /** One block of a unit: its offset from the unit's first block, its state and saved block entity */
    private record Part(BlockPos off, BlockState state, @Nullable CompoundTag be) {}

    /**
     * The room bursts: the cell is marked gone, players inside are sent home, and every block in the room
     * is taken out and thrown out through the home door. Loose entities follow later in the sweep.
     */
    static void burst(MinecraftServer server, Data d, Cell c) {
        // gone is set first, so locked(), interior() and the guard cache treat the room as dead
        // from this point on.
        c.gone = true;
        c.sweep = true;
        // the cell leaves its door keys for a gone key, and loses its exits
        for (BlockPos l : doors(c)) d.cells.remove(InnateDomain.key(c.dim, l));
        d.cells.put(InnateDomain.goneKey(c), c);
        // Every exit inside this cell's 1024-block strip is removed.
        d.exits.removeIf(l -> index(BlockPos.of(l).getX()) == c.index);
        d.changed();

        ServerLevel dom = server.getLevel(InnateDomain.DIMENSION);
        ServerLevel home = server.getLevel(c.dim);
        if (dom == null || home == null) return;

        BlockPos o = c.origin();
        // keep the room's chunks loaded until the sweep has put out its entities
        for (int cx = o.getX() >> 4; cx <= (o.getX() + W + 1) >> 4; cx++)
            for (int cz = o.getZ() >> 4; cz <= (o.getZ() + W + 1) >> 4; cz++) {
                dom.getChunk(cx, cz);
                dom.setChunkForced(cx, cz, true);
            }

        AABB box = shell(c);
        // The list is copied because leave moves players out of the dimension while it is being
        // iterated.
        for (ServerPlayer p : new ArrayList<>(dom.players())) {
            if (!box.contains(p.position())) continue;
            leave(p, c);
            p.sendOverlayMessage(Component.translatable("jjk.innate_seal.burst"));
        }

        // A room that was never built has no blocks to throw out; the sweep is still marked and
        // runs.
        if (!c.built) return;

        // Collect units: single blocks, with both halves of double blocks and beds kept together.
        List<List<Part>> units = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Only the interior from 1..W and 1..H is scanned, so the shell stays.
        for (int y = 1; y <= H; y++) for (int x = 1; x <= W; x++) for (int z = 1; z <= W; z++) {
            BlockPos p = o.offset(x, y, z);
            BlockState s = dom.getBlockState(p);
            if (s.isAir() || skipped(s)) continue;
            // a bed head whose foot is behind it goes with the foot
            if (bed(s) && s.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD
                    && dom.getBlockState(p.relative(s.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite()))
                    .is(s.getBlock())) continue;
            // At y=1 there's no lower mate inside the room, so an upper half there becomes its own
            // unit.
            if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER
                    && y > 1 && dom.getBlockState(p.below()).is(s.getBlock())) continue; // mate carries it
            List<Part> u = new ArrayList<>(2);
            u.add(part(dom, p, BlockPos.ZERO));
            // y < H keeps the upper half inside the room.
            if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                    && y < H && dom.getBlockState(p.above()).is(s.getBlock()))
                u.add(part(dom, p.above(), new BlockPos(0, 1, 0)));
            // a bed foot brings its head along when the head is inside the room
            if (bed(s) && s.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT) {
                BlockPos head = p.relative(s.getValue(BlockStateProperties.HORIZONTAL_FACING));
                int hx = head.getX() - o.getX(), hz = head.getZ() - o.getZ();
                // The head is added only if it lies inside the room on x and z; a head outside is
                // left behind.
                if (hx >= 1 && hx <= W && hz >= 1 && hz <= W && dom.getBlockState(head).is(s.getBlock()))
                    u.add(part(dom, head, head.subtract(p)));
            }
            units.add(u);
        }
        int parts = 0;
        for (List<Part> u : units) parts += u.size();

        // empty the room, top down, before anything is set down outside
        for (int y = H; y >= 1; y--)
            for (int x = 1; x <= W; x++)
                for (int z = 1; z <= W; z++) {
                    m.set(o.getX() + x, o.getY() + y, o.getZ() + z);
                    // Only non-air blocks are written, which avoids needless updates.
                    if (!dom.getBlockState(m).isAir()) dom.setBlock(m, Blocks.AIR.defaultBlockState(), 306);
                }

        int placed = spray(home, c, units);
        // The array is replaced as a whole, so readers always see three numbers from the same
        // burst.
        lastBurst = new int[]{units.size(), parts, placed};
        JJK.LOGGER.info("Innate domain {} burst at {}: {} things ({} blocks) taken out, {} blocks set down",
                c.index, c.door, units.size(), parts, placed);
    }

    /** {units, parts, placed} of the last burst */
    public static volatile int[] lastBurst = {0, 0, 0};

    /** A bed-like block: it has a bed part and a horizontal facing */
    private static boolean bed(BlockState s) {
        return s.hasProperty(BlockStateProperties.BED_PART) && s.hasProperty(BlockStateProperties.HORIZONTAL_FACING);
    }

    /** Blocks left behind: fluids, bubble columns, fire, piston heads and moving pistons, portals, the room's shell */
    private static boolean skipped(BlockState s) {
        Block b = s.getBlock();
        return b instanceof LiquidBlock || b instanceof BubbleColumnBlock || b instanceof BaseFireBlock
                || b instanceof PistonHeadBlock || b instanceof MovingPistonBlock || b instanceof NetherPortalBlock
                || b == LabyrinthBlocks.INNATE_WALL.get() || b == LabyrinthBlocks.INNATE_FLOOR.get()
                || b == LabyrinthBlocks.INNATE_EDGE.get() || b == LabyrinthBlocks.INNATE_CEILING.get();
    }

    private static Part part(ServerLevel level, BlockPos p, BlockPos off) {
        BlockState s = level.getBlockState(p);
        if (s.hasProperty(BlockStateProperties.CHEST_TYPE))
            s = s.setValue(BlockStateProperties.CHEST_TYPE, ChestType.SINGLE); // double chest halves land apart
        if (s.hasProperty(BlockStateProperties.WATERLOGGED))
            s = s.setValue(BlockStateProperties.WATERLOGGED, false);
        if (s.getBlock() instanceof PistonBaseBlock) // its head is not carried along
            s = s.setValue(PistonBaseBlock.EXTENDED, false);
        BlockEntity be = level.getBlockEntity(p);
        // The block entity is saved with its full metadata, so spray can load it into the new
        // block.
        return new Part(off.immutable(), s, be == null ? null : be.saveWithFullMetadata(level.registryAccess()));
    }

    // ---- throwing the contents out ------------------------------------------------------------------

    /** One direction units are thrown along, how far it has got, and whether it has run out of room */
    private static final class Ray {
        final Vec3 dir;
        double t = 1.6;
        @Nullable BlockPos last;
        boolean dead;

        Ray(Vec3 dir) {
            this.dir = dir;
        }
    }

    /**
     * Throws the units out of the home door along a fan of rays, setting each down at the first spot along
     * its ray where it fits, or near the door if no ray has room. Returns the number of blocks set down.
     */
    private static int spray(ServerLevel level, Cell c, List<List<Part>> units) {
        // thrown from the door's middle, between both doors of a pair
        Vec3 from = Vec3.atBottomCenterOf(c.door).add(0, 1, 0);
        // For a pair, the throw origin is the midpoint of both doors' centres, one block up.
        if (c.door2 != null) from = from.add(Vec3.atBottomCenterOf(c.door2).add(0, 1, 0)).scale(0.5);
        Fx.spawn(level, ParticleTypes.SQUID_INK, from, 60, 0.6, 0.25);
        Fx.sound(level, from, SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.2F, 0.6F);
        Fx.sound(level, from, SoundEvents.ILLUSIONER_CAST_SPELL, 1.0F, 0.5F);
        if (units.isEmpty()) return 0;

        // about one ray per twelve units, alternating to both sides of the door, spread by golden-ratio steps
        int n = Math.max(6, Math.min(512, (units.size() + 11) / 12));
        Ray[] rays = new Ray[n];
        Vec3 normal = Vec3.atLowerCornerOf(c.facing.getUnitVec3i());
        for (int i = 0; i < n; i++) {
            // Ray pairs share a yaw: i/2 steps by the golden ratio fraction, mapped to -75..75
            // degrees.
            double yaw = Math.toRadians((((i / 2) * 0.6180339887) % 1.0 * 2.0 - 1.0) * 75.0);
            // Pitch steps by 0.382 mod 1 to spread between 6 and 60 degrees upward.
            double pitch = Math.toRadians(6.0 + (i * 0.3819660113) % 1.0 * 54.0);
            // Even rays go out along the door's facing and odd ones in the opposite direction, so
            // contents land on both sides.
            Vec3 side = (i % 2 == 0) ? normal : normal.scale(-1.0);
            Vec3 h = side.yRot((float) yaw);
            rays[i] = new Ray(new Vec3(h.x * Math.cos(pitch), Math.sin(pitch), h.z * Math.cos(pitch)));
        }

        Set<Long> used = new HashSet<>();
        Set<Long> g = guarded(level.getServer()).getOrDefault(level.dimension(), Set.of());
        int placed = 0, next = 0;
        for (List<Part> u : units) {
            BlockPos at = null;
            // Rays are used in turn; each unit tries every ray once at most before falling back.
            for (int tries = 0; at == null && tries < n; tries++) {
                Ray r = rays[next++ % n];
                if (r.dead) continue;
                at = walk(level, r, from, u, used, g);
                // A ray that fails once is never tried again; the walk keeps t and last, so later
                // units continue farther out.
                if (at == null) r.dead = true; // no more room along this ray
            }
            if (at == null) at = fallback(level, c.door, u, used, g);
            if (at == null) {
                JJK.LOGGER.warn("Innate domain burst: no room for {}", u.get(0).state());
                continue;
            }
            for (Part p : u) {
                BlockPos q = at.offset(p.off());
                // Positions are marked used at once so later units won't land on them, even before
                // the world updates.
                used.add(q.asLong());
                level.setBlock(q, p.state(), 18);
                if (p.be() != null) {
                    BlockEntity be = level.getBlockEntity(q);
                    if (be != null) {
                        // The saved data is loaded only when the new block has made its own block
                        // entity.
                        be.loadWithComponents(TagValueInput.create(
                                ProblemReporter.DISCARDING, level.registryAccess(), p.be()));
                        be.setChanged();
                    }
                }
                placed++;
            }
        }

        // show the rays with block and end rod particles
        int rm = Math.min(n, 40);
        for (int i = 0; i < rm; i++) {
            Vec3 v = rays[i].dir;
            // Each ray shows the particles of one unit's first block, cycling through units when
            // there are more rays than units.
            BlockState s = units.get(i % units.size()).get(0).state();
            for (int k = 0; k < 4; k++) {
                double sp = 0.6 + k * 0.35;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        from.x, from.y, from.z, 0, v.x, v.y, v.z, sp);
                level.sendParticles(ParticleTypes.END_ROD,
                        from.x, from.y, from.z, 0, v.x, v.y, v.z, sp * 0.5);
            }
        }
        return placed;
    }

    /** Steps along the ray until the unit fits; falling blocks are let down to where they rest */
    @Nullable
    private static BlockPos walk(ServerLevel level, Ray r, Vec3 from, List<Part> u, Set<Long> used, Set<Long> g) {
        // The ray reaches at most 64 blocks, in steps of 0.45, starting 1.6 out.
        while (r.t < 64.0) {
            r.t += 0.45;
            BlockPos p = BlockPos.containing(from.add(r.dir.scale(r.t)));
            // A step that lands in the same block as before is skipped.
            if (p.equals(r.last)) continue;
            r.last = p;
            if (p.getY() > level.getMaxY() - 2) return null; // the ray has left the top of the world
            if (!fits(level, p, u, used, g)) continue;
            if (u.get(0).state().getBlock() instanceof FallingBlock) // don't leave sand hanging in the air
                while (p.getY() > level.getMinY() && fits(level, p.below(), u, used, g)) p = p.below();
            return p;
        }
        return null;
    }

    /** Searches ever wider rings of points around the door, from two blocks above it upward */
    @Nullable
    private static BlockPos fallback(
            ServerLevel level,
            BlockPos door,
            List<Part> u,
            Set<Long> used,
            Set<Long> g) {
        // Rings grow by 2 up to radius 32; only the 8 points on the ring corners and edge
        // midpoints, and the centre, are tried at each height.
        for (int rad = 2; rad <= 32; rad += 2)
            for (int y = door.getY() + 2; y < level.getMaxY() - 2; y++)
                for (int dx = -rad; dx <= rad; dx += rad)
                    for (int dz = -rad; dz <= rad; dz += rad) {
                        BlockPos p = new BlockPos(door.getX() + dx, y, door.getZ() + dz);
                        if (fits(level, p, u, used, g)) return p;
                    }
        return null;
    }

    private static boolean fits(ServerLevel level, BlockPos p, List<Part> u, Set<Long> used, Set<Long> g) {
        for (Part part : u) {
            BlockPos q = p.offset(part.off());
            // each cell must be in the world and border, unused, unguarded, air and free of entities
            if (q.getY() < level.getMinY() || q.getY() > level.getMaxY()
                    || !level.getWorldBorder().isWithinBounds(q)
                    || used.contains(q.asLong()) || g.contains(q.asLong())
                    || !level.getBlockState(q).isAir()
                    || !level.getEntities((Entity) null, new AABB(q),
                    e -> !e.isSpectator()).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Once a burst room's entities are loaded, every loose non-player entity in it is put out by its home
     * door (or at the overworld spawn if that dimension is gone), and the room's chunks are released.
     */
    private static void sweep(MinecraftServer server, Data d, Cell c) {
        ServerLevel dom = server.getLevel(InnateDomain.DIMENSION);
        BlockPos o = c.origin();
        if (dom != null) {
            // try again later until every chunk's entities are loaded
            for (int cx = o.getX() >> 4; cx <= (o.getX() + W + 1) >> 4; cx++)
                for (int cz = o.getZ() >> 4; cz <= (o.getZ() + W + 1) >> 4; cz++)
                    if (!dom.areEntitiesLoaded(ChunkPos.pack(cx, cz))) return;
            ServerLevel home = server.getLevel(c.dim);
            if (home == null) home = server.overworld();
            Vec3 at = Vec3.atBottomCenterOf(safe(home,
                    home.dimension() == c.dim ? c.door.relative(c.facing) : home.getRespawnData().pos()));
            int n = 0;
            for (Entity e : dom.getEntities((Entity) null, shell(c).inflate(1.0),
                    e1 -> !(e1 instanceof Player) && e1.getVehicle() == null)) {
                e.teleportTo(home, at.x, at.y, at.z, Set.of(), e.getYRot(), e.getXRot(), false);
                n++;
            }
            JJK.LOGGER.info("Innate domain {}: {} loose entities put out by its door", c.index, n);
            // The forced chunks are released only after the entities are out.
            for (int cx = o.getX() >> 4; cx <= (o.getX() + W + 1) >> 4; cx++)
                for (int cz = o.getZ() >> 4; cz <= (o.getZ() + W + 1) >> 4; cz++)
                    dom.setChunkForced(cx, cz, false);
        }
        // Without a domain level nothing is swept, but the sweep is still marked done so it
        // doesn't repeat forever.
        c.sweep = false;
        d.setDirty();
    }

    private InnateSeals() {}
}
