package com.melberel.jjk.prison;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The return gateway, drawn with the end portal's surface. Faces between two gateway blocks are not drawn, so
 * adjacent blocks read as one continuous opening.
 */
public class PrisonGatewayBlockEntity extends TheEndPortalBlockEntity {

    public PrisonGatewayBlockEntity(BlockPos pos, BlockState state) {
        super(PrisonRegistry.RETURN_PORTAL_BE.get(), pos, state);
    }

    @Override
    public boolean shouldRenderFace(Direction direction) {
        // With no level, every face is drawn. Faces toward any PrisonPortalBlock neighbour are
        // hidden so adjacent blocks join seamlessly.
        return level == null
                || !(level.getBlockState(worldPosition.relative(direction)).getBlock() instanceof PrisonPortalBlock);
    }
}
