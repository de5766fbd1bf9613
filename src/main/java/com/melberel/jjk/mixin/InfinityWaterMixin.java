/*
 * Chooses the collision shape of liquid blocks per entity, so a liquid can act as solid for some
 * entities while staying passable for others.
 */
package com.melberel.jjk.mixin;

import com.melberel.jjk.technique.limitless.LimitlessQol;
import com.melberel.jjk.technique.projectionsorcery.ProjectionSorceryTechnique;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gives liquids a collision shape for entities that can walk or run on them:
 *  {@link LimitlessQol#waterSurface} is asked first, then
 *  {@link ProjectionSorceryTechnique#waterRun}; otherwise the vanilla shape stays. */
@Mixin(LiquidBlock.class)
public abstract class InfinityWaterMixin {

    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void jjk$infinityWater(BlockState state, BlockGetter level, BlockPos pos,
                                   CollisionContext ctx, CallbackInfoReturnable<VoxelShape> cir) {
        // Queries made without an entity keep vanilla's result, because both helpers decide from
        // the entity in the context.
        if (!(ctx instanceof EntityCollisionContext ecc) || ecc.getEntity() == null) return;
        VoxelShape s = LimitlessQol.waterSurface(state, level, pos, ecc);
        // Projection Sorcery is consulted only when the Limitless helper returns null, so
        // Limitless wins when both apply.
        if (s == null) s = ProjectionSorceryTechnique.waterRun(state, level, pos, ecc);
        // If both helpers return null, the callback is left uncancelled and the liquid keeps its
        // normal, non-solid shape.
        if (s != null) cir.setReturnValue(s);
    }
}
