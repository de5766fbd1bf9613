/*
 * Hides or fades vanilla single-quad particles by their distance from the camera before they are
 * extracted for rendering, and leaves FxParticle instances alone. The HEAD hook gets a factor from
 * FxParticle.lensFade and then does one of three things: it cancels the extraction, scales alpha
 * down, or changes nothing. The RETURN hook puts back any alpha that was saved. The two hooks
 * share the jjk$alpha field, so a HEAD scaling must be followed by the RETURN restore on the same
 * particle.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.fx.FxParticle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The camera lens (see {@link FxParticle#lensFade}): cuts vanilla quads that
 * reach the camera and fades out those close to it. Hooked on
 * {@link SingleQuadParticle}'s quad extraction with require = 0.
 */
@Mixin(SingleQuadParticle.class)
public abstract class LensParticleMixin extends Particle {

    /**
     * Shadow of the target's field, so writes here change the real particle's alpha that
     * extraction reads.
     */
    @Shadow
    protected float alpha;

    @Shadow
    public abstract float getQuadSize(float partialTick);

    /**
     * Alpha saved before fading. A value of -1 means nothing is saved, which is why the RETURN
     * hook checks for a non-negative value.
     */
    @Unique
    private float jjk$alpha = -1f;

    /**
     * Needed only because the mixin extends Particle, which has no no-argument constructor; mixin
     * classes are never constructed themselves.
     */
    protected LensParticleMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Inject(method = "extractRotatedQuad(Lnet/minecraft/client/renderer/state/level/QuadParticleRenderState;"
            + "Lnet/minecraft/client/Camera;Lorg/joml/Quaternionf;F)V", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void jjk$lens(QuadParticleRenderState state, Camera camera, Quaternionf rotation, float pt,
                          CallbackInfo ci) {
        if ((Object) this instanceof FxParticle) {
            return; // ours police themselves
        }
        Vec3 cam = camera.position();
        // Position interpolated at partial tick pt between the previous and current coordinates,
        // so the distance matches where the quad is drawn this frame.
        double dx = Mth.lerp(pt, this.xo, this.x) - cam.x;
        double dy = Mth.lerp(pt, this.yo, this.y) - cam.y;
        double dz = Mth.lerp(pt, this.zo, this.z) - cam.z;
        // An f at or below 0 cuts the quad, a value between 0 and 1 fades it, and 1 or more leaves
        // it untouched.
        float f = FxParticle.lensFade(Math.sqrt(dx * dx + dy * dy + dz * dz), this.getQuadSize(pt));
        if (f <= 0f) {
            FxParticle.vanillaLensCut++; // counts cut vanilla quads
            ci.cancel();
        } else if (f < 1f) {
            // For example, alpha 0.8 with f 0.5 renders at 0.4 and goes back to 0.8 at RETURN. The
            // cut branch saves nothing, so nothing is restored for it.
            this.jjk$alpha = this.alpha;
            this.alpha *= f;
        }
    }

    /** Restores the alpha scaled down at HEAD. */
    @Inject(method = "extractRotatedQuad(Lnet/minecraft/client/renderer/state/level/QuadParticleRenderState;"
            + "Lnet/minecraft/client/Camera;Lorg/joml/Quaternionf;F)V", at = @At("RETURN"), require = 0)
    private void jjk$lensDone(QuadParticleRenderState state, Camera camera, Quaternionf rotation, float pt,
                              CallbackInfo ci) {
        if (this.jjk$alpha >= 0f) {
            this.alpha = this.jjk$alpha;
            this.jjk$alpha = -1f;
        }
    }
}
