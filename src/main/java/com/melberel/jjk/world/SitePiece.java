package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public abstract class SitePiece extends JPiece {

    protected static final BlockState WHITE = Blocks.CONCRETE.white().defaultBlockState();
    protected static final BlockState BLACK = Blocks.CONCRETE.black().defaultBlockState();
    protected static final BlockState GRAY = Blocks.CONCRETE.gray().defaultBlockState();
    protected static final BlockState LGRAY = Blocks.CONCRETE.lightGray().defaultBlockState();

    protected SitePiece(StructurePieceType type, int x, int ground, int z, Direction facing, SiteKind kind, long seed) {
        super(type, x, ground, z, facing, kind.width, kind.height, kind.length, kind.depth, seed);
    }

    protected SitePiece(StructurePieceType type, CompoundTag tag) {
        super(type, tag);
    }

    /** See {@link SitePiece#hipRoof}: while set, stairs placed via {@link #set} also update their
     *  shape from their neighbours, so roof corners connect. */
    private static final ThreadLocal<boolean[]> SHAPE_STAIRS = ThreadLocal.withInitial(() -> new boolean[1]);

    /**
     * Connecting blocks (fences, panes, walls) re-evaluate their shape against already-placed
     * neighbours. On a worldgen region the position is also marked for post-processing so the
     * shape is recalculated once the chunk is complete.
     */
    private static boolean joins(BlockState s) {
        return s.getBlock() instanceof CrossCollisionBlock || s.getBlock() instanceof WallBlock;
    }

    @Override
    protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox bb) {
        BlockPos pos = getWorldPos(x, y, z);
        if (!bb.isInside(pos)) {
            return;
        }
        if (getMirror() != Mirror.NONE) {
            state = state.mirror(getMirror());
        }
        if (getRotation() != Rotation.NONE) {
            state = state.rotate(getRotation());
        }
        // Stairs only take part in neighbour-based shaping while SHAPE_STAIRS is set, which
        // hipRoof does. Elsewhere a stair keeps the exact shape it was given.
        boolean joins = joins(state) || (SHAPE_STAIRS.get()[0] && state.getBlock() instanceof StairBlock);
        if (joins) {
            state = Block.updateFromNeighbourShapes(state, level, pos);
        }
        // Flag 2 sends the change to clients without triggering neighbour block updates. That is
        // why fluids and connecting blocks get handled explicitly below.
        level.setBlock(pos, state, 2);
        FluidState fluid = level.getFluidState(pos);
        // A fluid placed during generation, or one left in a waterlogged state, would stay still
        // without a scheduled tick, so one is queued with zero delay.
        if (!fluid.isEmpty()) {
            level.scheduleTick(pos, fluid.getType(), 0);
        }
        // Only a WorldGenRegion has neighbours that may not be generated yet. Marking the position
        // lets the shape be recalculated once the chunk is finished.
        if (joins && level instanceof WorldGenRegion) {
            level.getChunk(pos).markPosForPostProcessing(pos);
        }
    }

    // =========================================================================
    // Style helpers
    // =========================================================================

    /** Deterministic palette pick from a position — same block always picks the same swatch. */
    protected BlockState pick(int x, int y, int z, BlockState... options) {
        return options[hash(x, y, z) % options.length];
    }

    protected static BlockState s(Block b) {
        return b.defaultBlockState();
    }

    protected static BlockState top(Block slab) {
        return slab(slab, SlabType.TOP);
    }

    protected static BlockState bottom(Block slab) {
        return slab(slab, SlabType.BOTTOM);
    }

    protected static BlockState upside(Block stairs, Direction facing) {
        return stair(stairs, facing, Half.TOP);
    }

    protected static BlockState step(Block stairs, Direction facing) {
        return stair(stairs, facing, Half.BOTTOM);
    }

    protected static BlockState trapdoor(Block b, Direction facing, boolean open, Half half) {
        return b.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
            .setValue(BlockStateProperties.OPEN, open)
            .setValue(BlockStateProperties.HALF, half);
    }

    protected static BlockState hanging(Block lantern) {
        return lantern.defaultBlockState().setValue(BlockStateProperties.HANGING, true);
    }

    protected static BlockState candles(Block candle, int n, boolean lit) {
        return candle.defaultBlockState()
            .setValue(BlockStateProperties.CANDLES, n)
            .setValue(BlockStateProperties.LIT, lit);
    }

    protected void door(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Block door, Direction facing, boolean open) {
        BlockState d = door.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
            .setValue(BlockStateProperties.OPEN, open);
        set(level, bb, x, y, z, d.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
        set(level, bb, x, y + 1, z, d.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
    }

    protected void clear(WorldGenLevel level, BoundingBox bb, int x0, int y0, int z0, int x1, int y1, int z1) {
        fill(level, bb, x0, y0, z0, x1, y1, z1, AIR);
    }

    /** A hollow box: walls, floor and ceiling of {@code wall}, interior cleared. */
    protected void room(WorldGenLevel level, BoundingBox bb, int x0, int y0, int z0, int x1, int y1, int z1, BlockState wall) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    boolean edge = x == x0 || x == x1 || z == z0 || z == z1 || y == y0 || y == y1;
                    set(level, bb, x, y, z, edge ? wall : AIR);
                }
            }
        }
    }

    /**
     * Stepped hip roof (寄棟): stair rings stepping inward one per course, capped by a ridge with
     * bottom slabs on top. {@code kick} adds a slab ring around the eaves (top slabs at the corners).
     * Returns the height of the ridge course.
     */
    protected int hipRoof(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1, int y,
                          Block stairs, Block slab, BlockState ridge, boolean kick) {
        return hipRoof(level, bb, x0, z0, x1, z1, y, stairs, slab, ridge, kick, Integer.MAX_VALUE);
    }

    /** Same as above, with at most {@code rings} stair rings. */
    protected int hipRoof(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1, int y,
                          Block stairs, Block slab, BlockState ridge, boolean kick, int rings) {
        // Let the stairs resolve into corner shapes while the roof is being placed.
        SHAPE_STAIRS.get()[0] = true;
        // k counts the stair rings placed so far. The method returns y + k, which is the course
        // where the ridge sits, or where the next ring would have gone if the rings limit stopped
        // the loop.
        int k = 0;
        try {
            while (k < rings) {
                int ax0 = x0 + k;
                int ax1 = x1 - k;
                int az0 = z0 + k;
                int az1 = z1 - k;
                int yy = y + k;
                // Each ring steps one block inward and one block up. Rings stop when the remaining
                // span is two blocks or less on either axis. For example, with x0=0 and x1=6,
                // rings sit at k=0,1,2, and at k=3 the span is 6-3-3=0, so the ridge goes there.
                if (ax1 - ax0 <= 1 || az1 - az0 <= 1) {
                    // Too narrow for another ring: ridge beam with bottom slabs on top.
                    for (int x = ax0; x <= ax1; x++) {
                        for (int z = az0; z <= az1; z++) {
                            set(level, bb, x, yy, z, ridge);
                            set(level, bb, x, yy + 1, z, bottom(slab));
                        }
                    }
                    break;
                }
                for (int x = ax0; x <= ax1; x++) {
                    for (int z = az0; z <= az1; z++) {
                        if (x == ax0 || x == ax1 || z == az0 || z == az1) {
                            // Each stair faces inward. The z edges take precedence over the x
                            // edges, so a corner block gets its direction from its z side, and the
                            // neighbour shape update turns it into a corner stair.
                            Direction in = z == az0 ? FWD : z == az1 ? BACK : x == ax0 ? RIGHT : LEFT;
                            set(level, bb, x, yy, z, step(stairs, in));
                        }
                    }
                }
                k++;
            }
        } finally {
            // The flag is cleared in a finally block, so an exception partway through cannot leave
            // every later stair on this thread being reshaped.
            SHAPE_STAIRS.get()[0] = false;
        }
        if (kick) {
            // The kick ring lies one block outside the roof footprint at the base height y and is
            // placed after the flag is cleared. Corners use top slabs and the straight edges use
            // bottom slabs.
            for (int x = x0 - 1; x <= x1 + 1; x++) {
                for (int z = z0 - 1; z <= z1 + 1; z++) {
                    if (x == x0 - 1 || x == x1 + 1 || z == z0 - 1 || z == z1 + 1) {
                        boolean corner = (x == x0 - 1 || x == x1 + 1) && (z == z0 - 1 || z == z1 + 1);
                        set(level, bb, x, y, z, corner ? top(slab) : bottom(slab));
                    }
                }
            }
        }
        return y + k;
    }

    /**
     * Timber-frame walls: {@code post} at the corners and every {@code every} blocks, a horizontal
     * stripped dark oak log along the top course, dark oak planks along the bottom, {@code infill}
     * between.
     */
    protected void timberWalls(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1,
                               int y0, int y1, int every, BlockState infill, BlockState post) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean ex = z == z0 || z == z1;
                boolean ez = x == x0 || x == x1;
                if (!ex && !ez) {
                    continue;
                }
                // i is the position along the edge currently being walked. Edges running along x
                // count from x0 and edges running along z count from z0. Corner blocks count as
                // x-edges here.
                int i = ex ? x - x0 : z - z0;
                int len = ex ? x1 - x0 : z1 - z0;
                // Posts stand at both corners, at every every-th block and at the far end. For
                // example, with every=3 on an edge of length 7, posts go at 0, 3, 6 and 7. If
                // every is 0, the modulo throws ArithmeticException.
                boolean isPost = (ex && ez) || i % every == 0 || i == len;
                for (int y = y0; y <= y1; y++) {
                    BlockState st;
                    if (isPost) {
                        st = post;
                    } else if (y == y1) {
                        st = log(Blocks.STRIPPED_DARK_OAK_LOG, ex ? Direction.Axis.X : Direction.Axis.Z);
                    } else if (y == y0) {
                        st = s(Blocks.DARK_OAK_PLANKS);
                    } else {
                        st = infill;
                    }
                    set(level, bb, x, y, z, st);
                }
            }
        }
    }

    /**
     * Places an ofuda slip block facing {@code face} for paper, maps, books and writable books;
     * other items place nothing. Only replaces air.
     */
    protected void frame(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction face,
                         ItemStack item, boolean invisible) {
        // The item only decides whether anything is placed. The invisible flag and the stack's
        // contents do not affect which block is placed.
        if (!item.is(Items.PAPER) && !item.is(Items.MAP) && !item.is(Items.BOOK) && !item.is(Items.WRITABLE_BOOK)) {
            return;
        }
        BlockPos p = worldPos(x, y, z);
        if (!bb.isInside(p) || !level.getBlockState(p).isAir()) {
            return;
        }
        // UP and DOWN both place a floor slip facing south in world terms, and DOWN then switches
        // it to ceiling attachment. Any horizontal face places a wall slip facing that direction
        // after the piece's rotation is applied.
        level.setBlock(p,
            face == Direction.UP
                ? OfudaBlock.onFloor(world(Direction.SOUTH))
                : face == Direction.DOWN
                    ? OfudaBlock.onFloor(world(Direction.SOUTH)).setValue(OfudaBlock.FACE, AttachFace.CEILING)
                    : OfudaBlock.onWall(world(face)),
            2);
    }

    /** A plain ofuda slip ({@link #frame} with paper). */
    protected void talisman(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction face) {
        frame(level, bb, x, y, z, face, new ItemStack(Items.PAPER), true);
    }

    /** An armor stand with arms and no base plate, wearing the given gear and facing {@code facing}. */
    protected void stand(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction facing,
                         ItemStack head, ItemStack chest, ItemStack legs, ItemStack hand) {
        BlockPos p = worldPos(x, y, z);
        if (!bb.isInside(p)) {
            return;
        }
        ArmorStand stand = new ArmorStand(level.getLevel(), p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        // The stand is centred on the block and its yaw is taken from the piece-relative facing
        // after conversion to world space, so it turns along with the piece.
        stand.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, world(facing).toYRot(), 0.0f);
        stand.setShowArms(true);
        stand.setNoBasePlate(true);
        if (!head.isEmpty()) {
            stand.setItemSlot(EquipmentSlot.HEAD, head);
        }
        if (!chest.isEmpty()) {
            stand.setItemSlot(EquipmentSlot.CHEST, chest);
        }
        if (!legs.isEmpty()) {
            stand.setItemSlot(EquipmentSlot.LEGS, legs);
        }
        if (!hand.isEmpty()) {
            stand.setItemSlot(EquipmentSlot.MAINHAND, hand);
        }
        level.addFreshEntity(stand);
    }

    /**
     * A banner with real patterns. Pass pattern pairs in banner-item order: {@code banner(level, bb,
     * x, y, z, state, BannerPatterns.BORDER, DyeColor.BLACK)}.
     */
    protected void banner(WorldGenLevel level, BoundingBox bb, int x, int y, int z, BlockState state, Object... layers) {
        BlockPos p = worldPos(x, y, z);
        if (!bb.isInside(p)) {
            return;
        }
        set(level, bb, x, y, z, state);
        // If set() skipped the block, or the state is not a banner, there is no banner block
        // entity here, so patterns are silently left off.
        if (!(level.getBlockEntity(p) instanceof BannerBlockEntity be)) {
            return;
        }
        try {
            Registry<BannerPattern> patterns = level.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
            BannerPatternLayers.Builder b = new BannerPatternLayers.Builder();
            // Layers are read in key and colour pairs. A trailing odd element is ignored, and a
            // wrong type in either slot throws ClassCastException, which the catch below logs.
            for (int i = 0; i + 1 < layers.length; i += 2) {
                @SuppressWarnings("unchecked")
                ResourceKey<BannerPattern> key = (ResourceKey<BannerPattern>) layers[i];
                b.addIfRegistered(patterns, key, (DyeColor) layers[i + 1]);
            }
            // Patterns are applied through the component map, the same path a placed banner item
            // uses. setChanged marks the block entity so the change is saved.
            be.applyComponents(DataComponentMap.builder()
                .set(DataComponents.BANNER_PATTERNS, b.build()).build(), DataComponentPatch.EMPTY);
            be.setChanged();
        } catch (RuntimeException e) {
            JJK.LOGGER.warn("Site banner patterns failed at {}", p, e);
        }
    }

    /** {@code jjk.*} lines without spaces become translatables; everything else stays literal. */
    protected static Component signLine(String s) {
        // Keys containing a space are kept as literal text, so sentences that happen to begin with
        // "jjk." are not mistaken for translation keys.
        return s.startsWith("jjk.") && s.indexOf(' ') < 0 ? Component.translatable(s) : Component.literal(s);
    }

    /** A waxed wall sign with up to four lines on both sides ({@link #signLine}).
     *  @param glow glowing white text ({@code true}) or plain black text ({@code false}). */
    protected void sign(WorldGenLevel level, BoundingBox bb, int x, int y, int z,
                        Block wallSign, Direction face, boolean glow, String... lines) {
        BlockPos p = worldPos(x, y, z);
        if (!bb.isInside(p)) {
            return;
        }
        set(level, bb, x, y, z, wallSign.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, face));
        if (!(level.getBlockEntity(p) instanceof SignBlockEntity sign)) {
            return;
        }
        List<Component> msg = new ArrayList<>();
        // A sign always gets four lines. Missing lines become empty strings, and any lines past
        // the fourth are dropped.
        for (int i = 0; i < 4; i++) {
            msg.add(signLine(i < lines.length ? lines[i] : ""));
        }
        // The same message list is used for both the normal and the filtered text. Glowing text
        // also switches to white.
        SignText text = new SignText(msg, msg, glow ? DyeColor.WHITE : DyeColor.BLACK, glow);
        try {
            sign.setText(text, SignTextSlot.FRONT);
        } catch (NullPointerException e) {
            // Best effort: the sign block is already placed.
        }
        try {
            sign.setWaxed(true);
        } catch (NullPointerException e) {
            // Best effort: the sign block is already placed.
        }
    }

    /** A stable id derived from the piece class, seed, position and {@code what}. */
    protected UUID fixedId(String what) {
        // Because these inputs are stable across regeneration, the same piece produces the same
        // UUID every time. Two calls with the same what inside one piece collide.
        String s = "jjk:" + getClass().getSimpleName() + ":" + seed + ":"
            + boundingBox.minX() + ":" + boundingBox.minZ() + ":" + what;
        // nameUUIDFromBytes builds a name-based version 3 UUID from an MD5 hash of these bytes.
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A persistent NPC of {@code kind} spawned at a piece position, standing on the floor there. */
    protected @Nullable SorcererNpc npcAt(WorldGenLevel level, BoundingBox bb, int x, int y, int z,
                                          NpcKind kind, RandomSource random, @Nullable UUID id,
                                          @Nullable Consumer<SorcererNpc> tweak) {
        BlockPos p = worldPos(x, y, z);
        if (!bb.isInside(p)) {
            return null;
        }
        try {
            // Spawn problems are caught and logged and the method returns null, so one failed NPC
            // does not abort building the structure.
            SorcererNpc npc = NpcSetup.type(kind).create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (npc == null) {
                return null;
            }
            if (id != null) {
                // The fixed id has to be set before the entity is added to the level. Adding a
                // second entity with the same UUID into a level that already has one is rejected
                // by the level.
                npc.setUUID(id);
            }
            npc.snapTo(p.getX() + 0.5, p.getY() + floorLift(level, p), p.getZ() + 0.5, random.nextFloat() * 360.0f, 0.0f);
            // The head and body yaw are matched to the random body yaw so the NPC does not visibly
            // turn on its first tick.
            npc.setYHeadRot(npc.getYRot());
            npc.setYBodyRot(npc.getYRot());
            // finalizeSpawn runs before settle and before tweak, so spawn setup happens at the
            // original position and tweak can override anything it set.
            npc.finalizeSpawn(level, level.getCurrentDifficultyAt(p), EntitySpawnReason.STRUCTURE, null);
            settle(level, npc);
            npc.setPersistenceRequired();
            if (tweak != null) {
                tweak.accept(npc);
            }
            level.addFreshEntityWithPassengers(npc);
            return npc;
        } catch (RuntimeException e) {
            JJK.LOGGER.warn("Site NPC {} spawn failed at {}", kind.id, p, e);
            return null;
        }
    }

    /** If the entity is stuck in blocks, moves it to a clear spot with ground below within two
     *  blocks; otherwise leaves it where it was. */
    private static void settle(WorldGenLevel level, Entity e) {
        // The box is shrunk by 0.02 so an entity standing exactly on a floor or touching a wall
        // does not count as stuck.
        if (level.noBlockCollision(e, e.getBoundingBox().deflate(0.02))) {
            return;
        }
        double x = e.getX();
        double y = e.getY();
        double z = e.getZ();
        // This searches square rings at Chebyshev radius 1 and then 2. The first spot that is
        // clear and has something solid within half a block below is kept.
        for (int r = 1; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    e.setPos(x + dx, y, z + dz);
                    if (!level.noBlockCollision(e, e.getBoundingBox().deflate(0.02))) {
                        continue;
                    }
                    // Shifting the box down 0.5 and finding a collision means there is ground
                    // underneath. Clear spots with no ground under them are skipped.
                    if (!level.noBlockCollision(e, e.getBoundingBox().move(0, -0.5, 0))) {
                        return;
                    }
                }
            }
        }
        // If no spot qualifies, the entity goes back to its original position, even though it is
        // still stuck.
        e.setPos(x, y, z);
    }

    /** Height of the collision shape at {@code p}, at most one block, so spawns stand on slabs and the like. */
    private static double floorLift(WorldGenLevel level, BlockPos p) {
        VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
        // For example, a bottom slab gives a lift of 0.5. A block taller than one block, such as a
        // fence, is capped at a lift of 1.0.
        return shape.isEmpty() ? 0.0 : Math.min(1.0, shape.max(Direction.Axis.Y));
    }

    /** A persistent cursed spirit of {@code kind} spawned at a piece position, standing on the floor
     *  there, optionally tagged with its owner. */
    protected @Nullable CursedSpirit curseAt(WorldGenLevel level, BoundingBox bb, int x, int y, int z,
                                             SpiritKind kind, RandomSource random, @Nullable UUID owner) {
        BlockPos p = worldPos(x, y, z);
        if (!bb.isInside(p)) {
            return null;
        }
        try {
            CursedSpirit cs = ModEntities.spirit(kind).create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (cs == null) {
                return null;
            }
            cs.snapTo(p.getX() + 0.5, p.getY() + floorLift(level, p), p.getZ() + 0.5, random.nextFloat() * 360.0f, 0.0f);
            cs.finalizeSpawn(level, level.getCurrentDifficultyAt(p), EntitySpawnReason.STRUCTURE, null);
            settle(level, cs);
            cs.setPersistenceRequired();
            if (owner != null) {
                // The owner is stored as a UUID string under jjk_owner in Forge/NeoForge
                // persistent data, so it survives saving.
                cs.getPersistentData().putString("jjk_owner", owner.toString());
            }
            level.addFreshEntityWithPassengers(cs);
            return cs;
        } catch (RuntimeException e) {
            JJK.LOGGER.warn("Site curse {} spawn failed at {}", kind.id, p, e);
            return null;
        }
    }

    /** A random spawnable kind of one of {@code grades}, below special grade, that fits within
     *  {@code maxW} by {@code maxH} and has none of the excluded specials; {@code ground} also
     *  excludes flying and mobile specials. Falls back to {@code Curses.pick} when nothing fits. */
    public static SpiritKind fitting(RandomSource r, float maxW, float maxH, boolean ground, Grade... grades) {
        List<SpiritKind> pool = new ArrayList<>();
        for (SpiritKind k : SpiritKind.values()) {
            // Kinds with zero spawn weight, special grade or above, or a size too large for maxW
            // and maxH are never chosen here.
            if (k.spawnWeight <= 0 || k.grade.atLeast(Grade.SPECIAL) || k.width > maxW || k.height > maxH) {
                continue;
            }
            if (k.special == SpiritKind.Special.AMBUSH || k.special == SpiritKind.Special.EMBERS
                    || k.special == SpiritKind.Special.MAW || k.special == SpiritKind.Special.GLUTTON) {
                continue;
            }
            if (ground && (k.flying || k.special == SpiritKind.Special.LEAP || k.special == SpiritKind.Special.BURROW
                    || k.special == SpiritKind.Special.SANDSTORM || k.special == SpiritKind.Special.GRAB
                    || k.special == SpiritKind.Special.MUD || k.special == SpiritKind.Special.BOLT
                    || k.special == SpiritKind.Special.CLIMB)) {
                continue;
            }
            // A grade listed twice adds the kind twice, which doubles its chance of being picked.
            // If no grades are given the pool stays empty and the fallback is used.
            for (Grade g : grades) {
                if (k.grade == g) {
                    pool.add(k);
                }
            }
        }
        if (pool.isEmpty()) {
            // The fallback ignores the size and special filters, so the returned kind may not fit
            // the space.
            return Curses.pick(r, grades);
        }
        return pool.get(r.nextInt(pool.size()));
    }

    // =========================================================================
    // Street furniture
    // =========================================================================

    /** A parked car {@code len} long and 3 wide. {@code stripped} gives cobblestone-wall wheels and
     *  leaves the front of the cabin open. */
    protected void car(WorldGenLevel level, BoundingBox bb, int x0, int z0, int y, boolean alongX,
                       int len, Block paint, Block paintSlab, boolean stripped) {
        BlockState body = paint.defaultBlockState();
        BlockState glass = s(Blocks.GLASS_PANE);
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < 3; j++) {
                int x = alongX ? x0 + i : x0 + j;
                int z = alongX ? z0 + j : z0 + i;
                boolean side = j != 1;
                boolean nose = i == len - 1;
                boolean tail = i == 0;
                // Wheels sit on the outer columns one block in from each end. For example, with
                // len=5 the wheels are at i=1 and i=3.
                boolean wheel = side && (i == 1 || i == len - 2);
                // Bottom: paint skirt, black wheels (cobblestone walls when stripped), white/grey nose, red tail lights.
                BlockState low = wheel ? (stripped ? s(Blocks.COBBLESTONE_WALL) : BLACK)
                    : nose ? (side ? top(Blocks.CONCRETE_SLAB.white()) : top(Blocks.CONCRETE_SLAB.lightGray()))
                    : tail ? (side ? top(Blocks.CONCRETE_SLAB.red()) : top(paintSlab))
                    : top(paintSlab);
                set(level, bb, x, y, z, low);
                // Mid: glass on the flanks, brown wool seats in the middle; nose and tail get a slab.
                BlockState mid = nose || tail ? bottom(paintSlab)
                    : i == 1 || i == len - 2 ? (stripped && nose ? AIR : glass) : (side ? glass : s(Blocks.WOOL.brown()));
                // On a stripped car the middle column is opened at the nose and at the front wheel
                // row. Since nose cells already received a slab, only the i == len - 2 case
                // actually clears anything.
                if (stripped && (nose || i == len - 2) && j == 1) {
                    mid = AIR; // front of the cabin left open
                }
                set(level, bb, x, y + 1, z, mid);
                // Roof: slabs over everything between nose and tail.
                if (!(nose || tail)) {
                    set(level, bb, x, y + 2, z, bottom(paintSlab));
                }
            }
        }
        if (!stripped) {
            // Solid paint panels at the middle of both flanks on longer cars.
            for (int j = 0; j < 3; j += 2) {
                // i = len/2 is the middle row, for example row 2 when len=5. It overwrites the
                // glass on both flanks and is skipped for cars shorter than 5.
                int i = len / 2;
                if (len >= 5) {
                    set(level, bb, alongX ? x0 + i : x0 + j, y + 1, alongX ? z0 + j : z0 + i, body);
                }
            }
        }
    }

    /** Utility pole (電柱): andesite wall stack, a crossarm of stair "insulators", lightning rods,
     *  and a transformer box on the pole's side. */
    protected void utilityPole(WorldGenLevel level, BoundingBox bb, int x, int z, int h, Direction along) {
        set(level, bb, x, 0, z, LGRAY);
        // The pole is built at absolute piece height 0, not at a given y, and is h+1 blocks tall
        // including the concrete foot.
        for (int y = 1; y <= h; y++) {
            set(level, bb, x, y, z, s(Blocks.ANDESITE_WALL));
        }
        Direction side = along.getClockWise();
        // The crossarm sits one block below the top. Its two end stairs are upside down and face
        // each other inward.
        for (int k = -1; k <= 1; k++) {
            set(level, bb, x + side.getStepX() * k, h - 1, z + side.getStepZ() * k,
                k == 0 ? s(Blocks.ANDESITE_WALL) : upside(Blocks.ANDESITE_STAIRS, k < 0 ? side : side.getOpposite()));
        }
        set(level, bb, x + side.getStepX() * -1, h, z + side.getStepZ() * -1, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
        set(level, bb, x + side.getStepX(), h, z + side.getStepZ(), s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
        // Transformer box on the pole's side.
        set(level, bb, x + along.getStepX(), h - 3, z + along.getStepZ(), s(Blocks.BARREL));
        set(level, bb, x + along.getStepX(), h - 2, z + along.getStepZ(), bottom(Blocks.SMOOTH_STONE_SLAB));
    }

    /** Stone lantern: a stone brick base, a wall, a chiseled brick, the light block and a slab cap. */
    protected void stoneLantern(WorldGenLevel level, BoundingBox bb, int x, int y, int z,
                                boolean mossy, Block light) {
        set(level, bb, x, y, z, mossy ? Blocks.MOSSY_STONE_BRICKS : Blocks.STONE_BRICKS);
        set(level, bb, x, y + 1, z, mossy ? Blocks.MOSSY_STONE_BRICK_WALL : Blocks.STONE_BRICK_WALL);
        set(level, bb, x, y + 2, z, Blocks.CHISELED_STONE_BRICKS);
        set(level, bb, x, y + 3, z, light);
        set(level, bb, x, y + 4, z, bottom(mossy ? Blocks.MOSSY_STONE_BRICK_SLAB : Blocks.STONE_BRICK_SLAB));
    }

    /**
     * A veil post (境界柱): a blackstone foot, one stripped dark oak column with a slab cap, talismans
     * on all four sides at height 2, and white wall banners on two sides at the top.
     */
    protected void veilPost(WorldGenLevel level, BoundingBox bb, int x, int z, int h) {
        set(level, bb, x, 0, z, Blocks.POLISHED_BLACKSTONE);
        // The veil post also starts at piece height 0. Its talismans are always at height 2,
        // whatever h is.
        for (int y = 1; y <= h; y++) {
            set(level, bb, x, y, z, log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Y));
        }
        set(level, bb, x, h + 1, z, bottom(Blocks.POLISHED_BLACKSTONE_SLAB));
        for (Direction d : new Direction[]{FWD, BACK, LEFT, RIGHT}) {
            talisman(level, bb, x + d.getStepX(), 2, z + d.getStepZ(), d);
        }
        set(level, bb, x + 1, h, z, s(Blocks.WALL_BANNER.white()).setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
        set(level, bb, x - 1, h, z, s(Blocks.WALL_BANNER.white()).setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
    }
}
