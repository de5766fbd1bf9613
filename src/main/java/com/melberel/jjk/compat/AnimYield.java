package com.melberel.jjk.compat;

import com.melberel.jjk.client.AnimHandler;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;

/// Fades our technique and flight layers out while another mod's animation (the combat roll)
/// plays on the same player, and back in once it has finished.
public final class AnimYield {
    /// Layers our own layers fade out for while they are active.
    private static final Identifier[] YIELD_TO = {
            Identifier.fromNamespaceAndPath("combat_roll", "roll")
    };

    private static final Identifier[] OURS = {AnimHandler.TECHNIQUE_LAYER, AnimHandler.FLIGHT_LAYER};

    /// Players whose layers already carry the modifier. Weak keys, so a player that has gone
    /// away is not kept alive by bookkeeping.
    private static final Map<Avatar, Boolean> ATTACHED = new WeakHashMap<>();

    /// Adds a `Yield` modifier to each of our layers on this avatar, only when combat roll is
    /// loaded. Keeps retrying until both layers exist; after that the avatar is skipped.
    public static void ensure(Avatar avatar) {
        // Runs every time it is called until both layers are present; an avatar is only recorded
        // once each of our layers has the modifier, so a layer that appears later still gets one.
        if (!CombatRollCompat.loaded() || ATTACHED.containsKey(avatar)) return;
        boolean all = true;
        for (Identifier id : OURS) {
            var layer = PlayerAnimationAccess.getPlayerAnimationLayer(avatar, id);
            if (layer instanceof AnimationController c) {
                boolean has = false;
                // Checks before adding so that a retry for a half-ready avatar never stacks a
                // second Yield on a layer that already has one.
                for (AbstractModifier m : c.getModifiers()) has |= m instanceof Yield;
                if (!has) c.addModifierBefore(new Yield(avatar));
            } else all = false;
        }
        if (all) ATTACHED.put(avatar, Boolean.TRUE);
    }

    /**
     * True while any listed foreign layer is active; a layer that does not exist on this avatar
     * counts as inactive.
     */
    public static boolean yielding(Avatar avatar) {
        for (Identifier id : YIELD_TO) {
            var layer = PlayerAnimationAccess.getPlayerAnimationLayer(avatar, id);
            if (layer != null && layer.isActive()) return true;
        }
        return false;
    }

    /// How much of our own pose is kept while another layer yields us out. Eased rather than
    /// cut, both ways.
    static final class Yield extends AbstractModifier {
        /**
         * Held weakly so that the modifier, which stays on the layer, does not keep the avatar
         * alive; once it is gone the modifier fades back in.
         */
        private final WeakReference<Avatar> avatar;
        private float weight = 1f;
        private long lastNanos;

        Yield(Avatar avatar) {
            this.avatar = new WeakReference<>(avatar);
        }

        /// Advances on the wall clock, so the fade takes the same time at any frame rate.
        /// Calls less than 1ms apart are skipped.
        private void update() {
            long now = System.nanoTime();
            // The first call sees lastNanos at 0 and uses dt 0, so the weight starts unchanged
            // instead of jumping by the whole clock value.
            float dt = lastNanos == 0 ? 0f : (now - lastNanos) / 1_000_000_000f;
            // lastNanos is not moved forward on a skipped call, so the skipped time is counted on
            // the next call that goes through.
            if (lastNanos != 0 && dt < 0.001f) return;
            lastNanos = now;
            var a = avatar.get();
            boolean yield = a != null && yielding(a);
            // Fades out faster than it fades back in.
            float target = yield ? 0f : 1f;
            // Rates per second: fade-out about 16.7, fade-in about 6.7. At 60 fps (dt about
            // 0.0167s) fade-out keeps exp(-0.278), about 76% of the gap per frame, and fade-in
            // keeps about 89%.
            float rate = yield ? 60f / 3.6f : 80f / 12f;
            // Exponential approach toward the target; dt is capped at 0.25s.
            weight = target + (weight - target) * (float) Math.exp(-Math.min(dt, 0.25f) * rate);
            // Snaps to the target so the full-weight and zero-weight shortcuts in get3DTransform
            // are reached instead of being approached forever.
            if (Math.abs(weight - target) < 0.002f) weight = target;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            update();
            // Near full weight the layer runs untouched; near zero it adds nothing and the
            // incoming bone stays as it was.
            if (weight >= 0.999f) { super.get3DTransform(bone); return; }
            if (weight <= 0.001f) return;
            // Copies the incoming pose before super overwrites the bone, so the two can be
            // blended.
            PlayerAnimBone below = new PlayerAnimBone(bone);
            super.get3DTransform(bone);
            // Blend the result back toward the incoming pose by (1 - weight).
            float back = 1f - weight;
            bone.position.lerp(below.position, back);
            bone.rotation.lerp(below.rotation, back);
            bone.scale.lerp(below.scale, back);
            // Weight 0.3 gives back 0.7, so each bone value ends 70% of the way toward the
            // incoming pose.
            bone.bend = Mth.lerp(back, bone.bend, below.bend);
        }

        /// Never removed; the modifier stays on the layer.
        public boolean canRemove() {
            return false;
        }
    }

    private AnimYield() {}
}
