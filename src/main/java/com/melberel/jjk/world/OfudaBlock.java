/*
 * Defines a thin paper-slip block whose state pairs an attachment face (wall, floor or ceiling)
 * with a horizontal facing. Its outline is one small plate rotated to match that state. The
 * constructor sets a default state, then precomputes a shape for every state, so `getShape` only
 * looks one up. The two static helpers build states from `WorldBlocks.OFUDA.get()` rather than
 * from an instance.
 */
package com.melberel.jjk.world;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ofuda: a thin paper slip that attaches to a wall, floor or ceiling and
 * faces one of the four horizontal directions.
 */
public class OfudaBlock extends FaceAttachedHorizontalDirectionalBlock {
    /**
     * `simpleCodec` carries only the block properties, so every instance decoded through it is
     * rebuilt by the same constructor.
     */
    public static final MapCodec<OfudaBlock> CODEC = simpleCodec(OfudaBlock::new);

    // FACE/FACING come from the inherited FaceAttachedHorizontalDirectionalBlock.
    private final Function<BlockState, VoxelShape> shapes;

    public OfudaBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Wall-mounted and facing north unless placement or a helper sets other values.
        registerDefaultState(stateDefinition.any()
                .setValue(FACE, AttachFace.WALL)
                .setValue(FACING, Direction.NORTH));

        // A thin plate against the wall, rotated for every face and facing.
        Map<AttachFace, Map<Direction, VoxelShape>> byFace = Shapes.rotateAttachFace(
                Block.boxZ(6.0, 14.0, 15.5, 16.0));
        // Runs the lookup once per possible state at construction: the outer map is keyed by face,
        // the inner one by facing.
        this.shapes = getShapeForEachState(
                state ->
                        byFace.get(state.getValue(FACE))
                                .get(state.getValue(FACING)));
    }

    @Override
    protected MapCodec<? extends FaceAttachedHorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.apply(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the `setValue` calls in the constructor and
        // helpers would have no property to set.
        builder.add(FACE, FACING);
    }

    /**
     * On a wall the slip's FACING is the given direction.
     */
    public static BlockState onWall(Direction out) {
        return WorldBlocks.OFUDA.get().defaultBlockState()
                .setValue(FACE, AttachFace.WALL)
                .setValue(FACING, out);
    }

    /**
     * On a floor the face is FLOOR and FACING only turns the slip.
     */
    public static BlockState onFloor(Direction facing) {
        return WorldBlocks.OFUDA.get().defaultBlockState()
                .setValue(FACE, AttachFace.FLOOR)
                .setValue(FACING, facing);
    }
}
