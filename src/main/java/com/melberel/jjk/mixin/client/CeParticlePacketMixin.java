package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.fx.CeVision;
import com.melberel.jjk.client.fx.CursedFire;
import com.melberel.jjk.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** CE vision filters particle packets: a hidden particle's packet is cancelled, and a shown one is
 *  passed on to CursedFire. */
@Mixin(ClientPacketListener.class)
public abstract class CeParticlePacketMixin {

    /**
     * require = 0 lets the game start even if this target method is not found; filtering is then
     * simply absent.
     */
    @Inject(method = "handleParticleEvent", at = @At("HEAD"), cancellable = true, require = 0)
    private void jjk$ceParticles(ClientboundLevelParticlesPacket packet, CallbackInfo ci) {
        // Only filter on the client thread; off-thread deliveries pass through untouched.
        if (!Minecraft.getInstance().isSameThread()) return;
        // A hidden particle's packet is dropped before vanilla spawns anything; Guard.run keeps a
        // failure in CursedFire from breaking packet handling.
        if (!CeVision.shows(packet.particle())) ci.cancel();
        else Guard.run("CursedFire", () -> CursedFire.onPacket(packet));
    }
}
