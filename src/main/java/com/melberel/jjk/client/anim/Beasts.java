package com.melberel.jjk.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

/**
 * Animation for non-player creature rigs: villager-style uppers, quadrupeds,
 * and a whole-body bank and tilt, all driven by the smoothed motion frame.
 */
public final class Beasts {
    private Beasts() {
    }

    // ----- Upright beasts (villager-style rig) -------------------------------

    /** The parts of a villager-style rig: the head, the parts that move with
     * the body, and the crossed arms. */
    public record Upper(ModelPart head, ModelPart[] follow, ModelPart arms) {
        public static Upper of(ModelPart root) {
            List<ModelPart> follow = new ArrayList<>();
            for (String n : new String[]{"body", "arms", "right_arm", "left_arm"}) {
                // Only parts the rig actually has are collected; a missing part is skipped, not an
                // error.
                if (root.hasChild(n)) follow.add(root.getChild(n));
            }
            return new Upper(
                    root.hasChild("head") ? root.getChild("head") : null,
                    follow.toArray(new ModelPart[0]),
                    root.hasChild("arms") ? root.getChild("arms") : null);
        }
    }

    /**
     * Villager-style locomotion built on {@link Locomotion#compute}, plus a
     * walking sway, a head nod and a landing dip of the arms.
     */
    public static void villagerLike(Upper u, LivingEntityRenderState s) {
        Motion.Frame f = Motion.get(s);
        if (f.off()) {
            return;
        }
        Locomotion.Pose o = Locomotion.compute(f, s.walkAnimationPos, s.walkAnimationSpeed,
                s.ageInTicks, 1.0f);
        // Side-to-side sway at the step frequency, phased like the limb swing.
        float m = s.walkAnimationSpeed * (1f - f.air());
        float p = s.walkAnimationPos * 0.6662f;
        o.roll += 0.035f * m * Mth.sin(p);
        // Halved before the loop, so body parts and the head both use the reduced yaw.
        o.yaw *= 0.5f;   // torso takes half the yaw
        // The body pivots about the hips at y 12; the kinematic dip rides along.
        float hx = 0, hy = 12f, hz = 0;
        for (ModelPart c : u.follow()) {
            // Part offsets are rewritten from their current values, so this must run once per
            // frame after the pose is reset.
            move(c, hx, hy, hz, o, true);
        }
        if (u.head() != null) {
            // The head moves with the body and adds its own nod.
            move(u.head(), hx, hy, hz, o, false);
            u.head().xRot += o.pitch + o.headPitch + 0.05f * m * Mth.sin(2f * p);
            u.head().yRot += o.yaw + o.headYaw;
        }
        if (u.arms() != null) {
            // The crossed arms dip on landing and slightly in the air.
            u.arms().xRot -= 0.25f * f.land() + 0.06f * f.air();
        }
    }

    /** Move one part kinematically: rotate its offset from the rotation center. */
    private static void move(ModelPart part, float hx, float hy, float hz,
                             Locomotion.Pose o, boolean rotate) {
        Locomotion.rotate(o.pitch, o.yaw, o.roll,
                part.x - hx, part.y - hy, part.z - hz);
        // Locomotion.V is a shared output buffer, read immediately after rotate and before any
        // other call.
        part.x = hx + Locomotion.V[0];
        part.y = hy + Locomotion.V[1] + o.dy;
        part.z = hz + Locomotion.V[2];
        if (rotate) {
            part.xRot += o.pitch;
            part.yRot += o.yaw;
            part.zRot += o.roll;
        }
    }

    /** The parts of a four-legged rig: head, tail, front and hind legs, and trunk. */
    public record Quad(ModelPart head, ModelPart tail, ModelPart[] frontLegs,
                       ModelPart[] hindLegs, ModelPart[] trunk) {
        public static Quad of(ModelPart root) {
            List<ModelPart> front = new ArrayList<>();
            List<ModelPart> hind = new ArrayList<>();
            List<ModelPart> trunk = new ArrayList<>();
            // Falls back to alternate part names used by some vanilla rigs; either may be null.
            ModelPart head = root.hasChild("head") ? root.getChild("head")
                    : root.hasChild("head_parts") ? root.getChild("head_parts") : null;
            ModelPart tail = root.hasChild("tail") ? root.getChild("tail")
                    : root.hasChild("tail1") ? root.getChild("tail1") : null;
            for (String n : new String[]{"right_front_leg", "left_front_leg"}) {
                if (root.hasChild(n)) front.add(root.getChild(n));
            }
            for (String n : new String[]{"right_hind_leg", "left_hind_leg"}) {
                if (root.hasChild(n)) hind.add(root.getChild(n));
            }
            for (String n : new String[]{"body", "upper_body"}) {
                if (root.hasChild(n)) trunk.add(root.getChild(n));
            }
            return new Quad(head, tail, front.toArray(new ModelPart[0]),
                    hind.toArray(new ModelPart[0]), trunk.toArray(new ModelPart[0]));
        }
    }

    /**
     * Quadruped locomotion: one shared vertical bob for trunk, head and tail,
     * a head nod and sway, a tail wag against the turn, and in the air the legs
     * reach according to whether the creature is rising or falling.
     * Does nothing while resting.
     */
    public static void fourLegged(Quad q, LivingEntityRenderState s, boolean resting) {
        Motion.Frame f = Motion.get(s);
        if (f.off() || resting) {
            return;
        }
        float g = 1f - f.air();
        float m = Mth.clamp(s.walkAnimationSpeed, 0f, 1f) * g;
        float p = s.walkAnimationPos * 0.6662f;
        float sin = Mth.sin(p);
        float cos = Mth.cos(p);
        float land = f.land();
        float air = f.air();
        float run = f.run() * g;
        // 0 when falling, 1 when rising, blended around vy = -0.1..0.2.
        float rising = Mth.clamp((f.vy() + 0.10f) / 0.30f, 0f, 1f);
        // One shared displacement for the whole body: the gait bob, deeper when
        // running, plus the landing drop. Every part follows it.
        float dy = (0.45f + 0.45f * run) * m * (Math.abs(cos) - 0.35f) + 1.3f * land;
        for (ModelPart t : q.trunk()) {
            t.y += dy;
            t.zRot += 0.025f * m * sin;
        }
        if (q.head() != null) {
            q.head().y += dy;
            // Nod at double the step rate, a dip on landing, and a slight sway.
            q.head().xRot += 0.07f * m * Mth.sin(2f * p + 0.6f) + 0.12f * land;
            q.head().zRot += 0.05f * m * sin;
            q.head().yRot += 0.035f * m * sin;
        }
        if (q.tail() != null) {
            q.tail().y += dy;
            // Walk wag, minus a clamped sweep against the turn.
            q.tail().yRot += 0.16f * m * Mth.sin(p - 0.8f)
                    - Mth.clamp(f.turn() * 0.02f, -0.35f, 0.35f);
        }
        if (air > 0.01f) {
            // Rising: legs tucked; falling: reaching toward the ground.
            float front = Mth.lerp(rising, -0.35f, -0.60f);
            float hind = Mth.lerp(rising, 0.20f, 0.55f);
            for (ModelPart l : q.frontLegs()) {
                // Leg angle blends toward the air pose by at most 80%, keeping some of the running
                // swing.
                l.xRot = Mth.lerp(air * 0.80f, l.xRot, front);
            }
            for (ModelPart l : q.hindLegs()) {
                l.xRot = Mth.lerp(air * 0.80f, l.xRot, hind);
            }
        }
    }

    /**
     * Rigid whole-body motion: roll into the smoothed turn while moving, and for
     * non-humanoid rigs pitch with the vertical motion while airborne.
     */
    public static void wholeBody(LivingEntityRenderState s, PoseStack pose) {
        Motion.Frame f = Motion.get(s);
        if (f.off()) {
            return;
        }
        // Humanoid rigs bank less, never tilt, and pivot at their feet.
        boolean humanoid = s instanceof HumanoidRenderState;
        // Full banking from 0.1 speed upward; standing still never banks.
        float moving = Mth.clamp(f.speed() / 0.1f, 0f, 1f);
        float bank = Mth.clamp(f.turn() * 0.45f, -1f, 1f) * (humanoid ? 3.5f : 5.0f) * moving;
        float tilt = humanoid ? 0f : f.air() * Mth.clamp(f.vy() * 22f, -7f, 9f);
        // Skipping near-zero values avoids pushing transforms that would change nothing visible.
        if (Math.abs(bank) < 0.01f && Math.abs(tilt) < 0.01f) {
            return;
        }
        // Non-humanoids rotate about mid-height so tilting does not swing the body around the
        // feet.
        float pivot = humanoid ? 0f : s.boundingBoxHeight * 0.5f;
        pose.translate(0f, pivot, 0f);
        if (bank != 0f) {
            pose.rotateDegrees(Axis.ZP, -bank);
        }
        if (tilt != 0f) {
            pose.rotateDegrees(Axis.XP, tilt);
        }
        pose.translate(0f, -pivot, 0f);
    }
}
