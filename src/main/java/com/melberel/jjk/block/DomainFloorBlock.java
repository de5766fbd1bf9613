/*
 * A plain block that owns a block entity: each placed floor block gets a DomainFloorBlockEntity,
 * which keeps and saves the block state it replaced.
 */
package com.melberel.jjk.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The innate domain's floor; it remembers the block it replaced.
 */
public class DomainFloorBlock extends Block implements EntityBlock {

    public DomainFloorBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    /**
     * The seal block makes the same entity type, so floor and seal blocks store their replaced
     * block the same way.
     */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DomainFloorBlockEntity(pos, state);
    }
}
