package com.melberel.jjk.client.anim;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.renderer.base.BoneSnapshots;
import com.melberel.jjk.entity.npc.NpcKind;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

public final class Locomotion {

    /** Scratch result buffer - filled once per call, consumed within that same call. */
    static final class Pose {
        // whole body
        float dy, pitch, yaw, roll;
        /** Head rotation on top of the torso's. */
        float headPitch, headYaw;
        // arms: [0] = right, [1] = left; forward/outward in radians,
        // in the vanilla sign convention (+X = forward). The geo path delivers these to geo
        // bones via rot(), which negates X/Y for the geo frame.
        final float[] armX = new float[2], armOut = new float[2];
        // airborne arm targets and how far they override
        final float[] armTX = new float[2], armTOut = new float[2];
        float armBlend;
        // legs
        final float[] legX = new float[2], legOut = new float[2];
        final float[] legTX = new float[2], legTOut = new float[2];
        float legBlend;
        // soft-capped walk swings and their limits
        final float[] swingArm = new float[2];
        final float[] swingLeg = new float[2];
        float armLimit, legLimit;
        // extra arm swing when running; knee/elbow bends and squat are geo only
        float pump;
        final float[] knee = new float[2];
        final float[] elbow = new float[2];
        float squat;
    }

    /** Scratch buffer, reused on the render thread. */
    private static final Pose POSE = new Pose();

    static Pose compute(Motion.Frame f, float pos, float amp, float age, float calm) {
        // Every call returns this same buffer, so a Pose is only valid until the next compute()
        // call. Read it out fully before computing again, and only on the render thread.
        Pose o = POSE;
        // walk cycle phase
        float p = pos * 0.6662F;
        float cos = Mth.cos(p), sin = Mth.sin(p);
        // The value is 1 on the ground and 0 fully airborne. Every walk term is scaled by it, so
        // walk motion fades out in the air.
        float g = 1F - f.air();            // grounded weight

        // ---- Torso ---------
        float m = Mth.clamp(amp, 0F, 1F) * g;
        float run = f.run() * g;
        float cr = f.crouch(), land = f.land(), air = f.air();
        // This becomes 0 once amp reaches 1/3, and also when crouching fully or airborne.
        float idle = (1F - Math.min(1F, amp * 3F)) * g * (1F - cr);

        // 0 when falling, 1 when rising
        float rising = Mth.clamp((f.vy() + 0.1F) / 0.3F, 0F, 1F);

        // abs(cos) - 0.35 runs from -0.35 to 0.65, so the walk bob goes both below and above the
        // rest height, twice per cycle.
        o.dy = (0.5F + 0.75F * run + 0.35F * cr) * m * (Math.abs(cos) - 0.35F)
            - idle * 0.28F * (0.5F + 0.5F * Mth.sin(age * 0.075F))
            + 1.7F * land;

        o.pitch = 0.04F * m + 0.17F * run * Math.min(1F, amp * 1.5F)
            + 0.26F * land + air * (0.07F * rising - 0.04F * (1F - rising))
            + 0.05F * cr * m;
        o.yaw = -(0.075F + 0.07F * run) * m * cos * calm;
        o.roll = (0.03F + 0.03F * cr) * m * sin;

        // head: partly counters the torso, plus a little bob when running
        o.headPitch = -o.pitch * 0.7F + 0.03F * run * Mth.sin(2F * p) * m;
        o.headYaw   = -o.yaw * 0.85F;

        o.legLimit = 0.78F + 0.2F * run;
        o.armLimit = 0.62F + 0.3F * run;
        o.pump = 0.25F * run;

        // ---- Arms ---------------
        // pulled back when running, crouching or landing, and spread slightly
        o.armX[0] = -0.2F * run * Math.min(1F, amp * 1.5F) - 0.3F * cr - 0.4F * land;
        // Both arms share the same baseline pull-back; only the airborne targets differ per side.
        o.armX[1] = o.armX[0];
        float out = 0.07F * run * m + 0.18F * land + 0.03F * cr;
        o.armOut[0] = out; o.armOut[1] = out;
        // airborne: arms raised higher while rising, lower and wider while falling
        o.armTX[0] = Mth.lerp(rising, -0.35F, -1.05F);
        o.armTX[1] = Mth.lerp(rising, -0.25F, -0.70F);
        o.armTOut[0] = Mth.lerp(rising, 0.85F, 0.30F);
        o.armTOut[1] = Mth.lerp(rising, 0.80F, 0.38F);
        o.armBlend = air * 0.90F;

        // ---- Legs --------
        o.legX[0] = 0F; o.legX[1] = 0F;
        o.legOut[0] = 0.07F * land; o.legOut[1] = 0.07F * land;
        // airborne leg targets, blended by vertical speed
        o.legTX[0] = Mth.lerp(rising, -0.38F, -0.72F);
        // The two legs get different airborne targets, one tucked forward and one trailing, so the
        // jump pose is asymmetric.
        o.legTX[1] = Mth.lerp(rising, 0.10F, 0.32F);
        o.legTOut[0] = Mth.lerp(rising, 0.10F, 0.04F);
        o.legTOut[1] = Mth.lerp(rising, 0.10F, 0.04F);
        o.legBlend = air * 0.85F;

        // soft-capped swings on the game's walk cycle phase
        float armAmp = amp * g * (1F + o.pump);
        float legAmp = amp * 1.4F * g;
        o.swingArm[0] = soft(-cos * armAmp, o.armLimit);
        o.swingArm[1] = soft( cos * armAmp, o.armLimit);
        o.swingLeg[0] = soft( cos * legAmp, o.legLimit);
        o.swingLeg[1] = soft(-cos * legAmp, o.legLimit);

        // ---- geo-only bends ----
        float kneeAmp = amp * (0.55F + 0.65F * run) * g;
        o.knee[0]  = 0.08F * m + kneeAmp * Math.max(0F, sin)  + air * Mth.lerp(rising, 0.35F, 1.00F);
        o.knee[1]  = 0.08F * m + kneeAmp * Math.max(0F, -sin) + air * Mth.lerp(rising, 0.35F, 0.50F);
        o.elbow[0] = 0.12F + 0.60F * run + 0.35F * Math.max(0F, -o.swingArm[0]) + 0.30F * air + 0.25F * cr;
        o.elbow[1] = 0.12F + 0.60F * run + 0.35F * Math.max(0F, -o.swingArm[1]) + 0.30F * air + 0.25F * cr;
        o.squat = 0.42F * cr + 0.40F * land;
        return o;
    }

    /**
     * Soft cap: nearly linear for small x, levelling off towards +/-limit
     * for large x.
     */
    static float soft(float x, float limit) {
        // The limit must be non-zero because x is divided by it. For example, with limit 0.78 and
        // x 0.4 the result is 0.78 * tanh(0.513), about 0.368. Any large x tends to 0.78, and the
        // sign of x is kept.
        return limit * (float) Math.tanh(x / limit);
    }

    /**
     * Layers walk, crouch, jump and landing motion onto an already set-up
     * humanoid model. Skipped while riding, swimming, gliding and in the
     * first-person pass.
     */
    public static void applyToHumanoid(HumanoidModel<?> model, HumanoidRenderState s) {
        Motion.Frame f = Motion.get(s);
        // Poses from riding, swimming and gliding are left untouched, and nothing is changed when
        // Motion reports off.
        if (f.off() || s.isPassenger || s.isVisuallySwimming || s.isFallFlying || s.swimAmount > 0F) return;
        if (s instanceof IAvatarAnimationState pal && pal.playerAnimLib$isFirstPersonPass()) return;

        // arms calm down during a swing or while something else owns them
        float calm = (1F - Mth.sin(Mth.clamp(s.swingAnimation, 0F, 1F) * Mth.PI))
            * (1F - f.armsOwned());

        Pose o = Locomotion.compute(f, s.walkAnimationPos, s.walkAnimationSpeed, s.ageInTicks, calm);
        // torso yaw/roll fade out while something else owns the torso
        float own = 1F - f.torsoOwned();
        // headYaw fades with the torso yaw, so the head never counters a yaw the torso did not
        // get.
        o.yaw *= own; o.roll *= own; o.headYaw *= own;
        // pivot 12 units along the rotated body; body, head and arms move around it
        rotate(model.body.xRot, model.body.yRot, model.body.zRot, 0, 12, 0);
        // The pivot is taken from the body's set-up position before moveAround shifts model.body.
        // V is read straight away because the next rotate() call overwrites it.
        float hx = model.body.x + V[0], hy = model.body.y + V[1], hz = model.body.z + V[2];
        moveAround(model.body, hx, hy, hz, o);
        moveAround(model.head, hx, hy, hz, o);
        moveAround(model.rightArm, hx, hy, hz, o);
        moveAround(model.leftArm, hx, hy, hz, o);
        // Parts were moved using the Pose angles alone, so the body rotation is added only after
        // all four have been placed around the pivot.
        model.body.xRot += o.pitch; model.body.yRot += o.yaw; model.body.zRot += o.roll;
        model.head.xRot += o.pitch + o.headPitch; model.head.yRot += o.yaw + o.headYaw;

        // only free arms get the arm motion; the others just follow the torso
        boolean rightFree = free(s.getArmPose(HumanoidArm.RIGHT));
        boolean leftFree = free(s.getArmPose(HumanoidArm.LEFT));
        // side is -1 for right and 1 for left, so the outward zRot terms mirror between the two
        // arms.
        arm(model.rightArm, 0, -1, o, rightFree ? calm : 0F);
        arm(model.leftArm, 1, 1, o, leftFree ? calm : 0F);

        leg(model.rightLeg, 0, -1, o);
        leg(model.leftLeg, 1, 1, o);
    }

    /** An arm is free when it is empty or holds an item in the plain pose. */
    private static boolean free(HumanoidModel.ArmPose pose) {
        return pose == HumanoidModel.ArmPose.EMPTY || pose == HumanoidModel.ArmPose.ITEM;
    }

    private static void arm(ModelPart arm, int i, int side, Pose o, float w) {
        // our swing tops up the game's walk cycle, soft-capped so a game pose
        // beyond the limit levels off instead of overshooting
        if (w > 0F) arm.xRot = Mth.lerp(w, arm.xRot, soft(arm.xRot * (1F + o.pump), o.armLimit));
        arm.xRot += o.pitch; arm.yRot += o.yaw; arm.zRot += o.roll;
        // Arms with no weight stop here, after only following the torso.
        if (w <= 0F) return;
        arm.xRot += o.armX[i] * w;
        arm.zRot += -side * o.armOut[i] * w;
        float b = o.armBlend * w;
        // The airborne blend is also scaled by w, so busy arms are not pulled to the jump pose.
        arm.xRot = Mth.lerp(b, arm.xRot, o.armTX[i]);
        arm.zRot = Mth.lerp(b, arm.zRot, -side * o.armTOut[i]);
    }

    private static void leg(ModelPart leg, int i, int side, Pose o) {
        // soft-cap the game's swing, then blend toward the airborne targets
        leg.xRot = Locomotion.soft(leg.xRot, o.legLimit);
        leg.xRot += o.legX[i];
        leg.zRot += -side * o.legOut[i];
        leg.xRot = Mth.lerp(o.legBlend, leg.xRot, o.legTX[i]);
        leg.zRot = Mth.lerp(o.legBlend, leg.zRot, -side * o.legTOut[i]);
    }

    /** Slide a part around the body pivot by the same rotation the body got. */
    private static void moveAround(ModelPart part, float hx, float hy, float hz, Pose o) {
        // V holds this call's result only until the next rotate(), so it is copied into the part
        // at once.
        rotate(o.pitch, o.yaw, o.roll, part.x - hx, part.y - hy, part.z - hz);
        part.x = hx + V[0];
        part.y = hy + V[1] + o.dy;
        part.z = hz + V[2];
    }

    /** Last rotate() result - read back before the next call (same-thread scratch). */
    static final float[] V = new float[3];
    static void rotate(float xr, float yr, float zr, float x, float y, float z) {
        float c = Mth.cos(xr), s = Mth.sin(xr);
        float y1 = y * c - z * s, z1 = y * s + z * c;
        c = Mth.cos(yr); s = Mth.sin(yr);
        float x2 = x * c + z1 * s, z2 = -x * s + z1 * c;
        c = Mth.cos(zr); s = Mth.sin(zr);
        V[0] = x2 * c - y1 * s;
        V[1] = x2 * s + y1 * c;
        V[2] = z2;
    }

    /**
     * Geo path: adds the motion as deltas on the named bone snapshots
     * (root, body, head, arms, forearms, legs and shins).
     */
    public static void applyToGeo(LivingEntityRenderState rs, BoneSnapshots s) {
        // busy 0 means the arms get full motion.
        applyToGeo(rs, s, 0F);
    }

    /**
     * @param busy 0..1: how much another animation is using the arms this frame;
     * our arm motion fades out in proportion. 0 = full arm motion.
     */
    public static void applyToGeo(LivingEntityRenderState rs, BoneSnapshots s, float busy) {
        Motion.Frame f = Motion.get(rs);
        if (f.off()) return;
        // busy is clamped so values outside 0..1 cannot invert or amplify the arm motion.
        float calm = 1F - Mth.clamp(busy, 0F, 1F);
        Pose o = Locomotion.compute(f, rs.walkAnimationPos, rs.walkAnimationSpeed, rs.ageInTicks, calm);
        float thigh = 6.1F;
        // This is the height lost by two thigh-length segments bent by the squat angle. For
        // example, squat 0.42 gives cos of about 0.913, so drop is 2 * 6.1 * 0.087, about 1.06. At
        // squat 0 it is 0.
        float drop = 2F * thigh * (1F - Mth.cos(o.squat));
        // squat lowers the root by the drop of the bent legs
        s.ifPresent("root", b -> b.setTranslateY(b.getTranslateY() - drop));
        // body bob and lean, pitched further forward when crouching
        s.ifPresent("body", b -> {
            b.setTranslateY(b.getTranslateY() - o.dy);
            rot(b, o.pitch + 0.35F * f.crouch(), o.yaw, o.roll);
        });
        s.ifPresent("head", b -> rot(b, o.headPitch - 0.25F * f.crouch(), o.headYaw, 0F));

        geoArm(s, "arm_r", "forearm_r", 0, -1, o, calm);
        geoArm(s, "arm_l", "forearm_l", 1, 1, o, calm);
        geoLeg(s, "leg_r", "shin_r", 0, -1, o);
        geoLeg(s, "leg_l", "shin_l", 1, 1, o);
    }

    /** Per-character walking style: multipliers and offsets used by naturalize(). */
    public record Gait(float stride, float arms, float sway, float lean, float chin, float shoulders) {
        /**
         * Multipliers of 1 and offsets of 0 leave only the per-entity seed variation in
         * naturalize().
         */
        public static final Gait PLAIN = new Gait(1F, 1F, 1F, 0F, 0F, 0F);

        /** Walking style for an NPC kind; PLAIN for the rest. */
        public static Gait of(NpcKind k) {
            return switch (k) {
                case GOJO ->  new Gait(1.12F, 0.45F, 1.25F, -0.05F, 0.07F, 0.04F);
                case TOJI, MAKI_AWAKENED -> new Gait(1.06F, 0.75F, 0.55F, 0.07F, -0.04F, 0F);
                case TODO ->   new Gait(0.95F, 1.35F, 1.60F, 0.03F, 0.02F, 0.06F);
                case NANAMI -> new Gait(1.00F, 0.65F, 0.50F, 0F, 0F, 0F);
                case YUJI ->   new Gait(1.05F, 1.25F, 1.10F, 0.05F, 0F, 0.03F);
                case MEGUMI -> new Gait(1.00F, 0.50F, 0.80F, 0.03F, -0.05F, 0F);
                case NOBARA -> new Gait(0.98F, 1.10F, 1.35F, -0.01F, 0.04F, 0.02F);
                case NAOYA, NAOBITO -> new Gait(1.08F, 0.70F, 1.10F, -0.03F, 0.07F, 0.02F);
                case GETO, KENJAKU -> new Gait(1.02F, 0.55F, 0.70F, -0.01F, 0.02F, 0F);
                case YUTA ->    new Gait(1.00F, 0.80F, 0.85F, 0.03F, -0.02F, 0F);
                case MAKI ->    new Gait(1.04F, 0.95F, 0.90F, 0.03F, 0.02F, 0F);
                case MIWA ->    new Gait(0.86F, 1.15F, 0.90F, 0.04F, -0.03F, 0.03F);
                case RANTA ->   new Gait(0.94F, 0.80F, 0.75F, 0.04F, -0.03F, 0F);
                case UTAHIME -> new Gait(0.92F, 0.60F, 0.80F, 0F, 0.02F, 0F);
                case MEI_MEI -> new Gait(1.00F, 0.55F, 1.45F, -0.03F, 0.04F, 0F);
                case KASHIMO -> new Gait(1.06F, 1.25F, 1.30F, 0.04F, 0.03F, 0.05F);
                case RYU ->     new Gait(1.00F, 1.15F, 1.25F, -0.02F, 0.04F, 0.05F);
                case URO ->     new Gait(1.04F, 0.70F, 1.35F, -0.02F, 0.04F, 0F);
                case HAKARI ->  new Gait(1.05F, 1.00F, 1.45F, -0.03F, 0.03F, 0.05F);
                case YUKI ->    new Gait(1.10F, 0.90F, 1.30F, -0.02F, 0.03F, 0.02F);
                case CHOSO ->   new Gait(1.00F, 0.60F, 0.60F, 0.02F, -0.02F, 0F);
                case INUMAKI -> new Gait(0.97F, 0.70F, 0.80F, 0.03F, -0.02F, 0F);
                case URAUME -> new Gait(1.00F, 0.40F, 0.60F, -0.02F, 0.03F, 0F);
                case MIGUEL, TAKABA -> new Gait(1.02F, 1.30F, 1.35F, 0F, 0.02F, 0.05F);
                default ->      PLAIN;
            };
        }
    }

    /**
     * Subtle walking variation on the geo bones.
     *
     * @param seed 0..1 per entity, giving each walker their own gait.
     */
    public static void naturalize(LivingEntityRenderState rs, BoneSnapshots s, float busy, float seed) {
        naturalize(rs, s, busy, seed, Gait.PLAIN);
    }

    public static void naturalize(LivingEntityRenderState rs, BoneSnapshots s, float busy, float seed, Gait g) {
        Motion.Frame f = Motion.get(rs);
        if (f.off()) return;
        float calm = 1F - Mth.clamp(busy, 0F, 1F);

        float amp = Mth.clamp(rs.walkAnimationSpeed, 0F, 1F) * (1F - f.air());
        float p = rs.walkAnimationPos * 0.6662F;

        float age = rs.ageInTicks;
        // A seed from 0 to 1 gives 0.9 to 1.1 times the gait's stride.
        float stride = (0.9F + 0.2F * seed) * g.stride();
        float lag = 0.12F * amp * stride * calm * g.arms();
        float cos = Mth.cos(p), sin = Mth.sin(p);
        // This is 0 when arms is 1. Above 1 it turns negative and adds to the swing, and below 1
        // it holds the swing back.
        float swingBack = (1F - g.arms()) * amp * calm * 0.35F;
        s.ifPresent("arm_r", b -> rot(b, -lag * sin + swingBack * cos, 0F, -0.07F * amp * calm * g.arms() * Math.max(0F, cos)));
        s.ifPresent("arm_l", b -> rot(b,  lag * sin - swingBack * cos, 0F,  0.07F * amp * calm * g.arms() * Math.max(0F, -cos)));
        // A stride of exactly 1 gives no extra leg swing; only deviation from 1 changes it.
        s.ifPresent("leg_r", b -> rot(b, (stride - 1F) * cos * amp * 0.9F, 0F, 0F));
        s.ifPresent("leg_l", b -> rot(b, -(stride - 1F) * cos * amp * 0.9F, 0F, 0F));
        s.ifPresent("root", b -> b.setTranslateX(b.getTranslateX() + 0.35F * amp * sin * g.sway()));

        // The seed spreads the amp-scaled lean from -0.02 to 0.06 times amp. The gait's lean
        // applies at 0.4 of its value when standing and in full when walking at amp 1.
        float lean = ((-0.02F + 0.08F * seed) * amp + g.lean() * (0.4F + 0.6F * amp)) * calm;
        float roll = g.shoulders() * amp * calm * sin;
        s.ifPresent("body", b -> rot(b, lean, roll * 0.6F, roll));

        // The seed offsets the clock by up to 400 ticks, so nearby walkers glance and nod out of
        // step.
        float t = age + seed * 400F;
        float glance = (0.11F * Mth.sin(t * 0.021F) + 0.05F * Mth.sin(t * 0.057F + 1.3F));
        float nod = (0.035F * Mth.sin(t * 0.033F + 2.1F)) - lean * 0.6F + g.chin();
        // Glances shrink by up to 40% at full walking speed.
        s.ifPresent("head", b -> rot(b, nod * calm, glance * calm * (1F - 0.4F * amp), -roll * 0.5F));
    }

    private static void geoArm(BoneSnapshots s, String arm, String forearm, int i, int side, Pose o, float w) {
        // Fully busy arms get neither swing nor forearm bend on the geo path.
        if (w <= 0F) return;
        // swing plus baseline, blended toward the airborne targets
        s.ifPresent(arm, b -> {
            float x = (o.swingArm[i] + o.armX[i]) * w;
            float out = o.armOut[i] * w;
            float blend = o.armBlend * w;
            x = Mth.lerp(blend, x, o.armTX[i]);
            out = Mth.lerp(blend, out, o.armTOut[i]);
            rot(b, x, 0F, -side * out);
        });
        // rot() negates X, so a negative elbow value here bends the forearm the same way as the
        // positive vanilla convention.
        s.ifPresent(forearm, b -> rot(b, -o.elbow[i] * w, 0F, 0F));
    }

    private static void geoLeg(BoneSnapshots s, String leg, String shin, int i, int side, Pose o) {
        s.ifPresent(leg, b -> {
            float x = Mth.lerp(o.legBlend, o.swingLeg[i] + o.legX[i], o.legTX[i]) - o.squat;
            float out = Mth.lerp(o.legBlend, o.legOut[i], o.legTOut[i]);
            rot(b, x, 0F, -side * out);
        });
        // The shin bends by twice the squat while the thigh tilts back by one squat. This pairs
        // with the drop applied to the root.
        s.ifPresent(shin, b -> rot(b, o.knee[i] + 2F * o.squat, 0F, 0F));
    }

    /** Adds vanilla-frame angles to a bone snapshot; X and Y are negated for the geo frame. */
    static void rot(BoneSnapshot b, float x, float y, float z) {
        // Bone X and Y are subtracted and Z is added, because the geo frame flips X and Y relative
        // to the vanilla model.
        b.setRotX(b.getRotX() - x);
        b.setRotY(b.getRotY() - y);
        b.setRotZ(b.getRotZ() + z);
    }

    private Locomotion() {}
}
