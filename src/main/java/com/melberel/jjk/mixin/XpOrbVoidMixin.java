package com.melberel.jjk.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** An experience orb that falls below the world is not discarded: it is put back on
 *  the surface of its own column instead. */
@Mixin(Entity.class)
public abstract class XpOrbVoidMixin {

    /**
     * Hooks all entities, so the type check comes first to keep other entities on the vanilla
     * path.
     */
    @Inject(method = "onBelowWorld", at = @At("HEAD"), cancellable = true)
    private void jjk$orbRescue(CallbackInfo ci) {
        Entity self = (Entity)(Object) this;
        // Only the server moves the orb; client copies follow its position.
        if (!(self instanceof ExperienceOrb) || self.level().isClientSide()) return;

        Level level = self.level();
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                                             self.blockPosition());
        // no ground in this column: try the column at the world origin, then sea level
        if (top.getY() <= level.getMinY()) {
            top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO);
        }
        // Last fallback; the orb may land in air or liquid at sea level, which is still inside the
        // world.
        if (top.getY() <= level.getMinY()) top = new BlockPos(0, level.getSeaLevel(), 0);

        // Clearing the velocity keeps the orb from falling straight back into the void.
        self.setDeltaMovement(Vec3.ZERO);
        // The half-block offsets centre the orb in the block column and just above the surface.
        self.teleportTo(top.getX() + 0.5, top.getY() + 0.5, top.getZ() + 0.5);
        // Resetting fall distance avoids a fall hit on landing after the long drop.
        self.fallDistance = 0;
        // Cancelling skips vanilla's discard of entities below the world.
        ci.cancel();
    }
}
