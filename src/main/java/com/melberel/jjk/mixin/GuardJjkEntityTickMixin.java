package com.melberel.jjk.mixin;

import com.melberel.jjk.util.EntityGuard;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Routes entity ticks through {@link EntityGuard}; when it has handled the tick,
 *  vanilla's guarded tick is skipped. */
@Mixin(Level.class)
public abstract class GuardJjkEntityTickMixin {

    /**
     * require = 0 lets loading go on without failing if the target method is absent; the guard is
     * then simply inactive.
     */
    @Inject(method = "guardEntityTick", at = @At("HEAD"), cancellable = true,
            require = 0)
    private <T extends Entity> void jjk$guardTick(Consumer<T> tick, T entity,
            CallbackInfo ci) {
        // A true result means EntityGuard already ran the tick; cancelling keeps it from running
        // twice.
        if (EntityGuard.tick(tick, entity)) ci.cancel();
    }
}
