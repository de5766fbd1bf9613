package com.melberel.jjk.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Domain door. Only {@link InnateDomain} decides whether a player may open it, and a server
 * player walking through the open doorway is passed on to {@link InnateDomain#pass}. External
 * open/close requests and neighbour updates are ignored.
 */
public class DomainDoorBlock extends DoorBlock {
    public DomainDoorBlock(BlockBehaviour.Properties properties) {
        // DARK_OAK only sets the door's sound and behaviour set.
        super(BlockSetType.DARK_OAK, properties);
    }

    /** Ignores every external request to open or close the door. */
    @Override
    public void setOpen(@Nullable Entity source, Level level, BlockState state, BlockPos pos, boolean open) {
        // intentionally empty
    }

    /** Neighbour updates (e.g. redstone) never move the door either. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        // intentionally empty
    }

    /** A player the domain refuses gets the click consumed without the door toggling. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The domain is consulted only on the server. Client clicks fall through to the normal
        // door handling.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp
                && !InnateDomain.mayOpen(sl, pos, state, sp)) {
            // SUCCESS consumes the click, so the door does not toggle for a refused player.
            return InteractionResult.SUCCESS;
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effectApplier, boolean afterCollisionLogic) {
        // Only an open door carries anyone. The player must be a server player, because pass needs
        // a ServerLevel and a ServerPlayer.
        if (!state.getValue(OPEN) || !(level instanceof ServerLevel sl) || !(entity instanceof ServerPlayer sp)) return;
        // Only a non-riding player off portal cooldown and well inside the doorway crosses.
        if (sp.isPassenger() || sp.isOnPortalCooldown()
                || !sp.getBoundingBox().intersects(new AABB(pos).deflate(0.2))) return;
        // The cooldown is set before pass, so the next ticks spent inside the block do not pass
        // the player again.
        sp.setPortalCooldown();
        InnateDomain.pass(sl, pos, state, sp);
    }

}
