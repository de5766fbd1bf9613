package com.melberel.jjk.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The surface of a sealed dome. The camera passes through it, and like the floor it remembers the
 * block it replaced.
 */
public class DomainSealBlock extends Block implements EntityBlock {

    public DomainSealBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The same block entity as the floor, so a seal remembers its replaced block the same way.
        return new DomainFloorBlockEntity(pos, state);
    }

    /** No visual shape, so the camera is never pushed in front of the seal. */
    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }
}
