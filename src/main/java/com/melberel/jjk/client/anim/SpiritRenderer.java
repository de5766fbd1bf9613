package com.melberel.jjk.client.anim;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * Shared renderer for spirits and shikigami. Beyond the base renderer it adds a procedural
 * whole-model pose from {@link #applyRotations} (walk bob, lean, bank, air stretch, landing
 * squash, or flight pitch/bank) and per-kind bone tweaks plus head look in
 * {@link #adjustModelBonesForRender}.
 */
public class SpiritRenderer<T extends Mob & GeoAnimatable> extends GeoEntityRenderer<T, LivingEntityRenderState> {

    // Mahoraga's lit wheel count; hides the unlit wheel bones.
    private static final DataTicket<Integer> WHEEL_LIT = DataTicket.create("jjk_wheel_lit", Integer.class);

    // Serpent strike-lunge tip pitch (degrees).
    private static final DataTicket<Float> LUNGE = DataTicket.create("jjk_lunge", Float.class);
    private static final DataTicket<Boolean> RIKA_EYE = DataTicket.create("jjk_rika_eye", Boolean.class);
    private static final DataTicket<Float> CROW_PITCH = DataTicket.create("jjk_crow_pitch", Float.class);
    private static final DataTicket<Boolean> BIG_SWORD = DataTicket.create("jjk_big_sword", Boolean.class);
    private final boolean flier;
    private final double cullReach;

    public SpiritRenderer(EntityRendererProvider.Context ctx, GeoModel<T> model, boolean flier, double cullReach) {
        super(ctx, model);
        this.flier = flier;
        this.cullReach = cullReach;
    }

    // Long bodies can reach well outside their hitbox; inflate the box used for frustum
    // culling so they aren't clipped while still in view.
    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partialTicks) {
        AABB box = super.getBoundingBoxForCulling(entity, partialTicks);
        return cullReach > 0 ? box.inflate(cullReach) : box;
    }

    @Override
    protected void applyRotations(RenderPassInfo info, PoseStack pose, float nativeScale) {
        super.applyRotations(info, pose, nativeScale);
        if (!(info.renderState() instanceof LivingEntityRenderState rs)) {
            return;
        }
        // Lunge is read first because it replaces the whole procedural pose and returns early.
        var lunge = info.renderState() instanceof GeoRenderState lr
                ? lr.getOrDefaultGeckolibData(LUNGE, 0f) : 0f;
        // Tiny lunge values under 0.01 degrees are ignored so a settled serpent falls back to the
        // normal pose.
        if (Math.abs(lunge) > 0.01f) {
            // strike lunge: tip the whole model about the pivot the renderer already placed
            pose.rotateDegrees(Axis.XP, -lunge);
            return;
        }

        var f = Motion.get(rs);
        if (f.off() || rs.deathTime > 0f) {
            return; // carried, ridden, asleep, flying, swimming or dying: no procedural pose
        }

        // amplitudes scale with the bounding-box height
        float h = Math.max(0.30f, rs.boundingBoxHeight);
        // Full strength at 0.15 blocks per tick of smoothed speed.
        float moving = Mth.clamp(f.speed() / 0.15f, 0f, 1f); // fades in with stride
        float g = 1f - f.air(); // ground-only signals fade out as we leave the floor

        if (flier) {
            // in-flight bank into turns and pitch from speed and climb, about the body's middle;
            // the crow's render data overrides the pitch when present
            var mp = info.renderState() instanceof GeoRenderState mr
                    ? mr.<Float>getOrDefaultGeckolibData(CROW_PITCH, null) : null;
            // Without crow data, pitch is up to 9 degrees nose-down from speed, minus up to 12
            // degrees from climb: vy 0.2 gives 9 minus 9 = 0 at full speed.
            float pitch = mp != null ? mp
                    : 9f * moving - Mth.clamp(f.vy() * 45f, -12f, 12f);
            // Even a hovering flier keeps 30% of its bank.
            float bank = Mth.clamp(f.turn() * 1.1f, -20f, 20f) * Math.min(1f, 0.3f + moving);
            float cy = h * 0.5f;
            // Rotating between two opposite translations pivots about half the height instead of
            // the feet.
            pose.translate(0, cy, 0);
            pose.rotateDegrees(Axis.ZP, -bank);
            pose.rotateDegrees(Axis.XP, -pitch);
            pose.translate(0, -cy, 0);
            return;
        }

        // walk bob: double-frequency step, scaled to the model's height
        float m = Mth.clamp(rs.walkAnimationSpeed, 0f, 1f) * g;
        // 0.6662 matches the vanilla walk-cycle frequency; abs(cos) peaks twice per cycle, giving
        // one bob per step.
        float p = rs.walkAnimationPos * 0.6662f;
        // Subtracting 0.35 makes the bob go both up and down around rest; a 2-block model bobs up
        // to about 0.024 blocks.
        float bob = (0.012f * h + 0.012f) * m * (Math.abs(Mth.cos(p)) - 0.35f);

        // lean with speed, sprint and landing; bank into turns (ground only)
        float lean = (3.5f * moving + 3f * f.run()) * g + 5f * f.land();
        float bank = Mth.clamp(f.turn() * 0.4f, -6f, 6f) * moving * g;

        // stretch while airborne (more when rising), squash on landing; xz scales inversely
        float rising = Mth.clamp((f.vy() + 0.1f) / 0.3f, 0f, 1f);
        // Rising adds up to 10% height, falling 5%, and full landing takes 17% off.
        float sy = 1f + f.air() * (0.1f * rising + 0.05f * (1f - rising)) - 0.17f * f.land();
        // Scaling xz by 1/sqrt(sy) keeps volume roughly constant: sy 0.83 gives xz about 1.10.
        float sxz = 1f / Mth.sqrt(sy);

        pose.translate(0, -bob, 0);
        if (bank != 0) {
            pose.rotateDegrees(Axis.ZP, -bank);
        }
        if (lean != 0) {
            pose.rotateDegrees(Axis.XP, -lean);
        }
        // Skips the scale when nothing stretches, leaving the matrix untouched.
        if (sy != 1f) {
            pose.scale(sxz, sy, sxz);
        }
    }

    @Override
    public void addRenderData(T animatable, Void relatedObject, LivingEntityRenderState state, float partialTick) {
        super.addRenderData(animatable, relatedObject, state, partialTick);
        if (animatable instanceof Shikigami shi && shi.kind() == ShikigamiKind.MAHORAGA) {
            // number of lit wheel tiles, at most eight
            ((GeoRenderState) state).addGeckolibData(WHEEL_LIT, Math.min(8, shi.wheelTurns()));
        }
        if (animatable instanceof Shikigami shi && shi.kind() == ShikigamiKind.GREAT_SERPENT) {
            // lunge pitch for the procedural pose
            float lunge = Mth.lerp(partialTick, shi.lungeO, shi.lungeNow);
            ((GeoRenderState) state).addGeckolibData(LUNGE, lunge);
        }
        if (animatable instanceof Shikigami shi && shi.kind() == ShikigamiKind.RIKA) {
            // Rika's eye shows below half health
            ((GeoRenderState) state).addGeckolibData(RIKA_EYE, shi.getHealth() < shi.getMaxHealth() * 0.5f);
        }
        if (animatable instanceof CursedSpirit csp && csp.kind() == SpiritKind.KUROURUSHI) {
            // Kurourushi always carries the enlarged sword (adjustModelBonesForRender)
            ((GeoRenderState) state).addGeckolibData(BIG_SWORD, true);
        }
        if (animatable instanceof Shikigami shi && shi.kind() == ShikigamiKind.MEI_CROW) {
            // the crow's flight pitch rides its lunge fields
            ((GeoRenderState) state).addGeckolibData(CROW_PITCH, Mth.lerp(partialTick, shi.lungeO, shi.lungeNow));
        }
    }

    /**
     * Per-frame bone-snapshot adjustments right before GeckoLib writes the bones: Mahoraga's
     * wheel tiles, Rika's eye, Kurourushi's sword scale, and the head following the look direction.
     */
    @Override
    public void adjustModelBonesForRender(RenderPassInfo info, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(info, snapshots);

        int lit = info.renderState() instanceof GeoRenderState gs
                ? gs.<Integer>getOrDefaultGeckolibData(WHEEL_LIT, -1) : -1;
        if (lit >= 0) {
            // only the first `lit` wheel tiles render
            for (int i = 0; i < 8; i++) {
                // Captured into a final local because the lambda cannot use the changing loop
                // index.
                final boolean hide = i >= lit;
                snapshots.ifPresent("wheel_lit" + i, b -> b.skipRender(hide));
            }
        }

        Boolean eye = info.renderState() instanceof GeoRenderState gs2
                ? gs2.getOrDefaultGeckolibData(RIKA_EYE, null) : null;
        if (eye != null) {
            snapshots.ifPresent("eye", b -> b.skipRender(!eye));
        }

        if (info.renderState() instanceof GeoRenderState gs3
                && gs3.getOrDefaultGeckolibData(BIG_SWORD, false)) {
            // the sword bone grows ~45%
            snapshots.ifPresent("sword", b -> b.setScale(
                    b.getScaleX() * 1.45f, b.getScaleY() * 1.45f, b.getScaleZ() * 1.45f));
        }

        // head follows the look direction: half the relative yaw, most of the pitch
        if (info.renderState() instanceof LivingEntityRenderState rs && !(rs.deathTime > 0f)) {
            if (info.renderState() instanceof GeoRenderState lr
                    && Math.abs(lr.<Float>getOrDefaultGeckolibData(LUNGE, 0f)) > 0.01f) {
                return; // no head drive during a lunge
            }
            // Yaw is clamped to ±70 degrees before halving, so the head turns at most 35 degrees;
            // pitch is capped near 22.5 degrees.
            float yaw = Mth.clamp(Mth.wrapDegrees(rs.yRot), -70f, 70f) * 0.5f * Mth.DEG_TO_RAD;
            float pitch = Mth.clamp(rs.xRot, -50f, 50f) * 0.45f * Mth.DEG_TO_RAD;
            snapshots.ifPresent("head", head -> Locomotion.rot(head, pitch, yaw, 0));
        }
    }
}
