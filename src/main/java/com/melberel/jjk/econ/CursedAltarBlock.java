/*
 * A directional altar block where any right-click, with or without an item, opens the altar
 * crafting menu bound to its position. useItemOn always defers to useWithoutItem, which opens the
 * menu on the server only. Facing is set toward the placer and used only by animateTick, which
 * rotates a random particle offset into world space through rotX and rotZ. The shape ignores
 * facing.
 */
package com.melberel.jjk.econ;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The cursed altar: right-click to open the altar crafting menu. */
public class CursedAltarBlock extends HorizontalDirectionalBlock {
    /**
     * Codec that HorizontalDirectionalBlock requires, rebuilding the block from its properties.
     */
    public static final MapCodec<CursedAltarBlock> CODEC = simpleCodec(CursedAltarBlock::new);

    /** A lower body plus a thin upright slab on top; the same for every facing. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1, 0, 1.5, 15, 11.6, 14.2),
            Block.box(1, 11.6, 6.5, 15, 15.5, 8.5));

    public CursedAltarBlock(Properties p) {
        super(p);
        // NORTH is only the initial state; getStateForPlacement overrides it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Opposite of the placer's horizontal look, so the front faces them: a player looking
        // south places an altar facing north.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Returning TRY_WITH_EMPTY_HAND for every held item makes the game fall through to
        // useWithoutItem, so the menu opens whatever the player holds.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server opens the menu; the client just returns SUCCESS below.
        if (!level.isClientSide())
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new AltarMenu(id, inv, ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.jjk.cursed_altar")));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    /** Now and then, a dust mote rising from the altar top, offset by the block's facing. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource r) {
        // Emits on roughly 35% of display ticks, when nextFloat is at most 0.35.
        if (r.nextFloat() > 0.35f) return;
        Direction f = state.getValue(FACING);
        // Offsets in the altar's own frame from its centre: right in [-0.3, 0.3), back in [-0.05,
        // 0.3).
        double right = (r.nextDouble() - 0.5) * 0.6, back = -0.05 + r.nextDouble() * 0.35;
        // Rotated into world x/z by facing, e.g. EAST with right 0.2 and back 0.1 gives x -0.1 and
        // z +0.2.
        double x = pos.getX() + 0.5 + rotX(right, back, f), z = pos.getZ() + 0.5 + rotZ(right, back, f);
        // About 30% of motes use the first colour; each starts 0.7 above the block base with
        // upward speed 0.015.
        level.addParticle(new DustParticleOptions(r.nextFloat() < 0.3f ? 0xC9A2FF : 0x8A50E0, 0.55f),
                x, pos.getY() + 0.7, z, 0, 0.015, 0);
    }

    private static double rotX(double right, double back, Direction f) {
        // NORTH (the default branch) keeps the offset, SOUTH negates both axes, and WEST and EAST
        // swap axes with one sign flipped.
        return switch (f) {
            case SOUTH -> -right;
            case WEST -> back;
            case EAST -> -back;
            default -> right;
        };
    }

    private static double rotZ(double right, double back, Direction f) {
        return switch (f) {
            case SOUTH -> -back;
            case WEST -> -right;
            case EAST -> right;
            default -> back;
        };
    }
}
