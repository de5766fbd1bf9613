package com.melberel.jjk.prison;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The gateway out of the Prison Realm: a player who steps in is sent back out next to the box
 * that holds them ({@link PrisonRealm#returnToBox}).
 */
public class PrisonPortalBlock extends Block implements EntityBlock {

    public PrisonPortalBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    /**
     * Every portal block carries a gateway block entity; the block itself keeps no state of its
     * own.
     */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PrisonGatewayBlockEntity(pos, state);
    }

    /**
     * Runs for each tick an entity overlaps the block. A player riding something is skipped and
     * has to dismount to cross.
     */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effectApplier, boolean afterCollisionLogic) {
        // Only a server player off portal cooldown crosses; the cooldown is set first so the
        // ticks spent inside do not send them twice.
        if (level.isClientSide() || !(entity instanceof ServerPlayer sp) || sp.isPassenger()
                || sp.isOnPortalCooldown()) return;
        sp.setPortalCooldown();
        PrisonRealm.returnToBox(sp);
    }
}
