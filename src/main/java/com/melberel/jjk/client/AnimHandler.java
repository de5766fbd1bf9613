package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.fx.Emit;
import com.melberel.jjk.client.fx.ProjectionGhosts;
import com.melberel.jjk.compat.FirstPersonCompat;
import com.melberel.jjk.entity.npc.NpcCastAnims;
import com.melberel.jjk.fx.TechAnims;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.higuruma.client.GavelHands;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.RawAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.easing.EasingType;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/**
 * Client-side bridge between technique casts and the player animation library.
 * Two layers:
 *
 * <ul>
 *   <li>{@code TECHNIQUE_LAYER} — a one-shot pose per technique cast.</li>
 *   <li>{@code FLIGHT_LAYER} — a looping pose driven each tick by the flight state
 *       (and the accelerate toggle).</li>
 * </ul>
 */
public final class AnimHandler {

    public static final Identifier TECHNIQUE_LAYER = JJK.id("technique");
    public static final Identifier FLIGHT_LAYER = JJK.id("flight");

    /** Current technique pose clip per entity ("" = none). */
    private static final Map<Integer, String> CURRENT = new HashMap<>();
    /** Current flight pose per entity ("" = none) — change-detection for play calls. */
    private static final Map<Integer, String> FLIGHT = new HashMap<>();

    /** Animations that never use the first-person model view. */
    private static final Set<String> NOT_FIRST_PERSON =
            Set.of("awaken", "r4a_stagger");

    /** A camera strike on the animation timeline: time (s), yaw/pitch sway,
     * FOV punch, and optional camera kick. */
    private record Strike(float t, float yaw, float pitch, float fov, int kick) {}

    /** Technique animation → camera strikes. Clips not listed get none. */
    private static final Map<String, Strike[]> STRIKES = new HashMap<>();
    private static void strikes(String anim, Strike... s) { STRIKES.put(anim, s); }

    static {
        strikes("heavy_punch", new Strike(0.27f, 2.2f, 1.4f, -0.035f, 0));
        strikes("palm_push", new Strike(0.21f, 1.0f, 0.9f, -0.030f, 0));
        strikes("black_flash", new Strike(0.15f, 2.8f, 1.8f, -0.05f, 18));
        strikes("combo",
                new Strike(0.09f, -1.1f, 0.5f, -0.012f, 0),
                new Strike(0.29f, 1.1f, 0.5f, -0.012f, 0),
                new Strike(0.55f, -2.0f, 0.9f, -0.025f, 0));
        strikes("cleave", new Strike(0.19f, 2.6f, 2.2f, -0.02f, 0));
        strikes("red_cast", new Strike(0.06f, 0.4f, -1.0f, -0.03f, 22));
        strikes("blue_cast", new Strike(0.17f, 1.0f, 0.5f, -0.02f, 0));
        strikes("purple_fire", new Strike(0.06f, 1.2f, -1.2f, -0.05f, 35));
        strikes("throw", new Strike(0.31f, 2.0f, 1.6f, -0.02f, 0));
        strikes("sweep", new Strike(0.33f, 3.0f, 0.4f, -0.015f, 0));
        strikes("ground_slam", new Strike(0.39f, 0.0f, 3.2f, -0.03f, 0));
        strikes("hammer", new Strike(0.44f, 0.0f, 3.0f, -0.03f, 0));
        strikes("kick", new Strike(0.23f, 0.0f, 1.2f, -0.02f, 0));

        strikes("clap", new Strike(0.23f, 0.0f, 0.6f, -0.02f, 12));
        strikes("world_slash", new Strike(0.08f, 2.2f, 2.6f, -0.04f, 20));
        strikes("fuga_fire", new Strike(0.05f, 1.0f, -1.0f, -0.03f, 25));
        strikes("r4a_blunt", new Strike(0.27f, 2.4f, 2.0f, -0.03f, 0));
        strikes("r4a_feint", new Strike(0.19f, 1.0f, 0.6f, -0.015f, 0));
        strikes("r4b_dismantle", new Strike(0.14f, 2.0f, 0.5f, -0.015f, 0));
        strikes("r4b_katana", new Strike(0.14f, 2.6f, 0.6f, -0.02f, 0));
        strikes("r4b_lunge", new Strike(0.21f, 2.0f, 1.1f, -0.03f, 0));
        strikes("r4b_shove", new Strike(0.19f, 0.0f, 0.9f, -0.025f, 0));
        strikes("r4b_stomp", new Strike(0.24f, 0.0f, 2.2f, -0.025f, 0));
        strikes("tj_guard", new Strike(0.08f, 0.0f, -0.6f, 0.010f, 0));
        strikes("tj_throw", new Strike(0.15f, 2.4f, 1.8f, -0.03f, 0));
        strikes("jj_combination", new Strike(0.09f, -1.2f, 0.5f, -0.012f, 0),
                new Strike(0.29f, 1.3f, 0.6f, -0.015f, 0),
                new Strike(0.54f, -2.4f, 1.0f, -0.028f, 0));
        strikes("jj_spin_kick", new Strike(0.38f, 3.2f, 0.4f, -0.02f, 0));
        strikes("jj_roundhouse", new Strike(0.30f, 3.6f, 0.8f, -0.03f, 0));
        strikes("jj_stomp", new Strike(0.25f, 0.0f, 2.6f, -0.035f, 0));
        strikes("jj_block_flinch", new Strike(0.04f, 0.0f, -1.4f, 0.015f, 10));
        strikes("jj_parry", new Strike(0.12f, -2.2f, -0.6f, 0.0f, 8));
        strikes("hr_flash_step", new Strike(0.03f, 0.0f, 0.8f, 0.040f, 0));
        strikes("hr_shadow_step", new Strike(0.03f, 0.0f, 1.6f, -0.020f, 0));
    }

    /** Techniques that keep held items visible in first person. */
    static final Set<String> KEEPS_HELD_ITEM =
            Set.of("inv_draw", "jj_parry");
    /** Techniques that show only the right arm in first person. */
    static final Set<String> ONE_ARM = Set.of("r5d_domain_gojo");

    /** Fade length when one martial clip chains into another (also used for fade-out). */
    static final int CHAIN_FADE = 5;

    /** Whether the LOCAL player is playing a first-person ("fp_") twin clip
     * (set by {@link #play}). */
    static boolean localFpClip;

    /** Per-entity tick span the next technique clip is fitted to (0 = unfitted). */
    private static final Map<Integer, Integer> FIT = new HashMap<>();
    static final float MIN_SPEED = 0.33f, MAX_SPEED = 2.0f;
    /** Fitted speed of the clip now playing. */
    public static float lastSpeed = 1f;

    private AnimHandler() {}

    /** Registers both layer factories. */
    public static void init() {
        // Priority 1600 is above the flight layer's 1500, which lets a technique pose override the
        // flight pose while both are active.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(TECHNIQUE_LAYER, 1600, player -> {
            PlayerAnimationController controller = new PlayerAnimationController(player,
                    (c, state, snapshot) -> PlayState.STOP);
            // Use the third-person model in first person only while a technique clip is active.
            controller.setFirstPersonModeHandler(c -> {
                String cur = CURRENT.getOrDefault(player.getId(), "");
                // Another first-person mod owns the view — stay out of it.
                if (FirstPersonCompat.active()) return FirstPersonMode.NONE;
                // The third-person model is used only while the controller is active. A tracked
                // clip name that has already finished falls back to the normal first-person view.
                return !cur.isEmpty() && !NOT_FIRST_PERSON.contains(cur) && c.isActive()
                        ? FirstPersonMode.THIRD_PERSON_MODEL
                        : FirstPersonMode.NONE;
            });
            // Which arms/items to draw in first person; armor is never shown.
            FirstPersonConfiguration both = new FirstPersonConfiguration()
                    .setShowRightArm(true).setShowLeftArm(true)
                    .setShowRightItem(true).setShowLeftItem(true).setShowArmor(false);
            FirstPersonConfiguration rightOnly = new FirstPersonConfiguration()
                    .setShowRightArm(true).setShowLeftArm(false)
                    .setShowRightItem(true).setShowLeftItem(false).setShowArmor(false);
            // Empty-hands variants.
            FirstPersonConfiguration bare = new FirstPersonConfiguration().setShowRightArm(true)
                    .setShowLeftArm(true).setShowRightItem(false).setShowLeftItem(false).setShowArmor(false);
            FirstPersonConfiguration bareRight = new FirstPersonConfiguration().setShowRightArm(true)
                    .setShowLeftArm(false).setShowRightItem(false).setShowLeftItem(false).setShowArmor(false);
            controller.setFirstPersonConfigurationHandler(c -> {
                String raw = CURRENT.getOrDefault(player.getId(), "");
                // Phone + gavel moves keep their items visible.
                boolean keep = KEEPS_HELD_ITEM.contains(raw) || GavelHands.gavelMove(raw)
                        || NewTechClient.phoneMove(raw);
                // ONE_ARM is checked against the first-person name, so every variant of that
                // technique shows only the right arm.
                return ONE_ARM.contains(TechAnims.firstPerson(raw)) ? (keep ? rightOnly : bareRight) : (keep ? both : bare);
            });
            controller.setFirstPersonFollowsCamera(true);
            controller.setFirstPersonTransitionLength(4);
            // FpSafe is added before StanceBlend. Both capture the pose below them, so changing
            // this order changes which pose each one blends toward.
            controller.addModifierBefore(new FpSafe(player, true));
            controller.addModifierBefore(new StanceBlend(player));
            return controller;
        });
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(FLIGHT_LAYER, 1500, player -> {
            PlayerAnimationController controller = new PlayerAnimationController(player,
                    (c, state, snapshot) -> PlayState.STOP);
            // Flight poses are never shown in first person.
            controller.setFirstPersonModeHandler(c -> FirstPersonMode.NONE);
            controller.addModifierBefore(new FpSafe(player, false));
            return controller;
        });
    }

    /**
     * Starts (or stops, with "") a technique pose for an entity.
     */
    public static void play(int entityId, String anim) {
        // "name@ticks" fits the clip to that many ticks; a leading ~ marks a soft
        // play that never interrupts a running technique.
        int fit = 0;
        // The fit suffix is cut off before the "~" prefix is checked, so the full form is
        // "~name@ticks". A suffix that does not parse leaves fit at 0, which means unfitted.
        int at = anim.indexOf('@');
        if (at >= 0) {
            try { fit = Integer.parseInt(anim.substring(at + 1)); } catch (NumberFormatException ignored) {}
            anim = anim.substring(0, at);
        }
        boolean soft = anim.startsWith("~");
        if (soft) anim = anim.substring(1);
        // FIT is written before the level and entity checks, so the span applies when the entity's
        // layer later plays. A stop ("") also resets the span to 0.
        FIT.put(entityId, fit);
        if (!anim.isEmpty()) ProjectionGhosts.cast(entityId);
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity e = level.getEntity(entityId);
        // A player using an item cannot start a pose, but a stop ("") still goes through.
        if (e instanceof Player p && p.isUsingItem() && !anim.isEmpty()) return;
        if (e instanceof Avatar player) {
            if (soft && e instanceof Player tp && techniquePlaying(tp)) return; // never stomp a live cast with a gesture
            play(player, TECHNIQUE_LAYER, CURRENT, anim);
            // Camera feedback only for the local player.
            if (e == Minecraft.getInstance().player) strike(anim);
        }
    }

    /** Per-technique camera sway, timed to the animation. */
    private static void strike(String anim) {
        // Fall back to the base animation's strikes for NPC cast variants.
        Strike[] list = STRIKES.get(TechAnims.firstPerson(anim));
        // NPC cast variants that have no strikes of their own use the strikes of their base
        // animation from NpcCastAnims.BASE.
        if (list == null) list = STRIKES.get(NpcCastAnims.BASE.getOrDefault(anim, ""));
        if (list == null) return;
        // Full strength in first person, half otherwise.
        boolean firstPerson = Minecraft.getInstance().options.getCameraType().isFirstPerson();
        float scale = firstPerson ? 1.0f : 0.5f;
        for (Strike s : list) {
            // One tick early.
            int delay = Math.max(0, Math.round(s.t() * 20) - 1);
            Emit.later(delay, () -> {
                ClientFx.sway(s.yaw() * scale, s.pitch() * scale);
                if (s.fov() != 0f) ClientFx.fovPunch(s.fov() * scale, 7);
                // The kick is scaled and truncated to an int, so third-person kicks are halved and
                // rounded down. For example, 35 becomes 17.
                if (s.kick() > 0) ClientFx.kick((int) (s.kick() * scale));
            });
        }
    }

    /** True while this player's technique layer is active with a clip that is
     * shown in first person. */
    public static boolean onFirstPersonArms(Player player) {
        String cur = CURRENT.getOrDefault(player.getId(), "");
        if (cur.isEmpty() || NOT_FIRST_PERSON.contains(cur)) return false;
        try {
            return PlayerAnimationAccess.getPlayerAnimationLayer(player, TECHNIQUE_LAYER)
                    instanceof PlayerAnimationController c && c.isActive();
        } catch (Exception ignored) { return false; }
    }

    /** True while a technique clip is playing for this player. */
    public static boolean techniquePlaying(Player player) {
        if (CURRENT.getOrDefault(player.getId(), "").isEmpty()) return false;
        try {
            return PlayerAnimationAccess.getPlayerAnimationLayer(player, TECHNIQUE_LAYER)
                    instanceof PlayerAnimationController c && c.isActive();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True while a technique clip is playing that does not keep held items visible.
     */
    public static boolean hidesHeldItems(Player player) {
        String raw = CURRENT.getOrDefault(player.getId(), "");
        return techniquePlaying(player) && !KEEPS_HELD_ITEM.contains(raw)
                && !GavelHands.gavelMove(raw) && !NewTechClient.phoneMove(raw);
    }

    /** The technique clip a player is playing ("" = none). */
    public static String current(Player player) {
        return CURRENT.getOrDefault(player.getId(), "");
    }

    /**
     * Drives the flight layer from active flight states. Called once per client tick.
     * Clears all tracking when there is no level.
     */
    public static void tickFlight() {
        var level = Minecraft.getInstance().level;
        // With no level loaded, every entity id would be stale, so all three trackers are emptied.
        if (level == null) { CURRENT.clear(); FIT.clear(); FLIGHT.clear(); return; }
        for (Player p : level.players()) {
            // Using an item stops any technique pose and suppresses the flight pose.
            boolean usingItem = p.isUsingItem();
            // An active technique pose is cleared as soon as the player uses an item, even if the
            // clip has not ended.
            if (usingItem && !CURRENT.getOrDefault(p.getId(), "").isEmpty())
                play(p, TECHNIQUE_LAYER, CURRENT, "");
            String want = usingItem ? "" : ClientFlight.pose(p);
            // The accelerated run pose only applies when no flight pose is wanted. It is not used
            // while an item is in use.
            if (want.isEmpty() && !usingItem && accelerating(p)) want = "ps_run";
            // The flight layer is only replayed when the wanted pose changes, so a looping pose is
            // not restarted every tick.
            if (!want.equals(FLIGHT.getOrDefault(p.getId(), "")))
                play(p, FLIGHT_LAYER, FLIGHT, want);
        }
    }

    /** True while the player runs on the ground with the accelerate toggle on. */
    public static boolean accelerating(Player p) {
        if (!p.onGround() || p.isPassenger() || p.isSwimming() || p.isCrouching()) return false;
        double dx = p.getX() - p.xo, dz = p.getZ() - p.zo;
        // 0.0144 is 0.12 squared, so horizontal movement below 0.12 blocks per tick does not count
        // as running.
        if (dx * dx + dz * dz < 0.0144) return false; // too slow
        SorcererData d = p.getExistingDataOrNull(ModAttachments.SORCERER);
        return d != null && d.toggles().contains("projection_sorcery/accelerate");
    }

    /** The martial clips — chaining two of them uses a longer fade. */
    static boolean martial(String anim) {
        return anim.startsWith("jj_") || anim.startsWith("tj_") || anim.startsWith("hr_")
                || anim.equals("df_rush") || anim.equals("heavy_punch") || anim.equals("hammer")
                || anim.equals("df_leap") || anim.equals("ground_slam");
    }

    /** Plays a clip on an entity's layer, tracking the current clip in the given map. */
    private static void play(Avatar player, Identifier layer, Map<Integer, String> tracker, String anim) {
        // The tracker is updated even when the layer is missing or the clip is absent, so change
        // detection in tickFlight will not retry the same clip every tick.
        String before = tracker.put(player.getId(), anim);
        try {
            if (!(PlayerAnimationAccess.getPlayerAnimationLayer(player, layer) instanceof PlayerAnimationController controller)) return;

            if (anim.isEmpty()) {
                // fade out instead of snapping back to rest
                if (controller.isActive()) {
                    // Fading to a null animation eases the pose back to rest. The triggered
                    // animation is then stopped so the layer reads as inactive.
                    controller.replaceAnimationWithFade(
                            AbstractFadeModifier.standardFadeIn(CHAIN_FADE, EasingType.EASE_IN_OUT_SINE),
                            (RawAnimation) null, false);
                    controller.stopTriggeredAnimation();
                }
                return;
            }

            Identifier id = JJK.id(anim);
            // The local player in first person plays the "fp_" twin when one exists.
            if (layer == TECHNIQUE_LAYER && player == Minecraft.getInstance().player)
                localFpClip = false;
            if (layer == TECHNIQUE_LAYER && player == Minecraft.getInstance().player
                    && Minecraft.getInstance().options.getCameraType().isFirstPerson()
                    && Minecraft.getInstance().getCameraEntity() == player
                    && !NOT_FIRST_PERSON.contains(anim)) {
                // The twin is looked up under the first-person name from TechAnims, so variants of
                // one technique can share a single "fp_" clip.
                Identifier fp = JJK.id("fp_" + TechAnims.firstPerson(anim));
                if (PlayerAnimResources.hasAnimation(fp)) {
                    id = fp;
                    localFpClip = true;
                }
            }
            if (!PlayerAnimResources.hasAnimation(id)) {
                JJK.LOGGER.warn("Missing player animation {}", id);
                return;
            }
            // Fit the clip to this technique's tick span before it plays.
            if (layer == TECHNIQUE_LAYER)
                fitTo(controller, id, FIT.getOrDefault(player.getId(), 0));
            // The previous clip only counts as chained while the controller is still active. Once
            // it has finished, the new clip fades in over the normal 3 ticks.
            boolean chained = layer == TECHNIQUE_LAYER && controller.isActive()
                    && before != null && martial(before) && martial(anim);
            // Fade-in lengths in ticks: 8 for flight poses, CHAIN_FADE for martial-to-martial
            // chains, and 3 otherwise.
            controller.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(layer == FLIGHT_LAYER ? 8 :
                            chained ? CHAIN_FADE : 3,
                            EasingType.EASE_IN_OUT_SINE),
                    id, true);
        } catch (Exception ex) {
            JJK.LOGGER.debug("Could not play animation {}", anim, ex);
        }
    }

    /** True while the LOCAL player's first-person arms are showing a first-person
     * technique clip. */
    public static boolean fpArmsShowing() {
        Minecraft mc = Minecraft.getInstance();
        return localFpClip && mc.player != null && mc.getCameraEntity() == mc.player
                && mc.options.getCameraType().isFirstPerson() && techniquePlaying(mc.player);
    }

    /**
     * Sets the playback speed so {@code id} fills {@code ticks}, clamped to
     * {@link #MIN_SPEED}..{@link #MAX_SPEED}. Non-positive ticks play at authored speed.
     */
    private static void fitTo(PlayerAnimationController controller, Identifier id, int ticks) {
        // Any earlier SpeedModifier is removed first so speeds never stack across casts. An
        // unfitted play therefore also drops a previous fit.
        controller.removeModifierIf(m -> m instanceof SpeedModifier);
        lastSpeed = 1f;
        if (ticks <= 0) return; // unfitted: play at authored length
        Animation a = PlayerAnimResources.getAnimationOptional(id).orElse(null);
        if (a == null || a.length() <= 0) return;
        // The speed is clip length over target ticks. For example, a 20-tick clip fitted to 10
        // ticks plays at x2.0, and fitted to 80 ticks it would be x0.25 but is clamped to x0.33,
        // so it ends before the span does.
        float speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, a.length() / ticks));
        lastSpeed = speed;
        controller.addModifierBefore(new SpeedModifier(speed));
        JJK.devLog("[Anim] {} ({} ticks long) fitted to {} ticks: x{}", id, a.length(), ticks, speed);
    }

    /**
     * Tones down torso/body and arm motion while the local player's body is drawn
     * in first person (except for first-person technique clips):
     * <ul>
     * <li><b>Torso/body</b> rotation is damped toward the pose below; body height too.</li>
     * <li><b>Arms</b> are clamped to a maximum raise and follow only half the yaw change.</li></ul>
     */
    public static final class FpSafe extends AbstractModifier {
        static final float ARM_MAX_RAISE = (float) Math.toRadians(-95);

        private final WeakReference<Avatar> avatar;
        public static int applied; // count of guarded bone transforms
        /** Technique layer: stands down while a first-person technique clip plays. */
        private final boolean technique;

        FpSafe(Avatar avatar, boolean technique) { this.avatar = new WeakReference<>(avatar);
            this.technique = technique; }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            Avatar a = avatar.get();
            if (a == null || a != Minecraft.getInstance().player || !FirstPersonCompat.drawingLocalBody()
                    || (AnimHandler.localFpClip && technique)) { super.get3DTransform(bone); return; }
            String n = bone.getName();
            boolean torso = n.equals("torso"), body = n.equals("body");
            boolean arm = n.equals("right_arm") || n.equals("left_arm");
            if (!torso && !body && !arm) { super.get3DTransform(bone); return; }

            // Capture the pose before this layer applies, then blend toward it.
            PlayerAnimBone below = new PlayerAnimBone(bone);
            super.get3DTransform(bone);
            // Counts every guarded torso, body or arm transform.
            AnimHandler.FpSafe.applied++;
            if (torso || body) {
                // Keep only part of the rotation change per axis.
                Vector3f r = bone.rotation, b = below.rotation;
                // Keeps 30% of the pitch change, 60% of the yaw and 50% of the roll. For example,
                // a pitch going from 0 to 1 radian ends at 0.3.
                r.set(b.x + (r.x - b.x) * 0.30f, b.y + (r.y - b.y) * 0.60f, b.z + (r.z - b.z) * 0.50f);
                if (body) bone.position.y = below.position.y + (bone.position.y - below.position.y) * 0.30f;
            } else {
                // Rotation x is negative when the arm raises, so the clamp stops it at -95 degrees
                // rather than reaching further overhead.
                if (bone.rotation.x < ARM_MAX_RAISE) bone.rotation.x = ARM_MAX_RAISE;
                // Only half of the yaw change.
                bone.rotation.y = below.rotation.y + (bone.rotation.y - below.rotation.y) * 0.5f;
            }
        }

        /**
         * Kept on the controller for as long as the controller exists.
         */
        public boolean canRemove() { return false; }
    }

    /**
     * Eases the legs and body back toward the underlying pose while crouching,
     * swimming or airborne; the arms are left as animated.
     */
    public static final class StanceBlend extends AbstractModifier {
        private final WeakReference<Avatar> avatar;
        /** Eased blend weight 0..1. */
        private float k;
        private long at;
        public static float lastWeight; // blend weight of the local player

        StanceBlend(Avatar avatar) { this.avatar = new WeakReference<>(avatar); }

        /** Crouching, swimming, or airborne while not riding. */
        static boolean offStance(Avatar a) {
            return a.isCrouching() || a.isSwimming() || (!a.onGround() && !a.isPassenger());
        }

        private float weight(Avatar a) {
            long now = System.nanoTime();
            float dt = at == 0 ? 1f : Math.min(0.25f, (now - at) / 1_000_000_000f);
            // Exponential ease toward the target, frame-rate independent.
            if (dt > 0.0005f) {
                at = now;
                // Exponential ease with a 0.06 s time constant: after 60 ms about 63% of the gap
                // to the target is closed, after 180 ms about 95%. dt is capped at 0.25 s so a
                // stall cannot overshoot, and the first call uses dt = 1 s, which lands k almost
                // exactly on the target.
                k += ((offStance(a) ? 1f : 0f) - k) * (1f - (float) Math.exp(-dt / 0.06f));
                if (a == Minecraft.getInstance().player) lastWeight = k;
            }
            return k;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            Avatar a = avatar.get();
            float w = a == null ? 0f : weight(a);
            String n = bone.getName();
            boolean leg = n.equals("right_leg") || n.equals("left_leg");
            boolean torso = n.equals("torso"), body = n.equals("body");
            // Below a weight of 0.002 the blend has no visible effect, so the layer applies
            // unchanged and no copy of the bone is made.
            if (w < 0.002f || !(leg || torso || body)) { super.get3DTransform(bone); return; }
            // The copy must be taken before super applies this layer, because it is the pose the
            // blend returns toward.
            PlayerAnimBone below = new PlayerAnimBone(bone);
            super.get3DTransform(bone);
            if (leg) {
                bone.rotation.lerp(below.rotation, w);
                bone.position.lerp(below.position, w);
            } else if (body) {
                bone.position.y = Mth.lerp(w, bone.position.y, below.position.y);
                bone.rotation.x = Mth.lerp(w, bone.rotation.x, below.rotation.x);
            } else if (a.isCrouching()) {
                // A crouching torso eases toward the lower pose plus half of this layer's own
                // pitch, so at full weight half of the animated lean survives.
                bone.rotation.x = Mth.lerp(w, bone.rotation.x, below.rotation.x + bone.rotation.x * 0.5f);
            }
        }

        /**
         * Kept on the controller for as long as the controller exists.
         */
        public boolean canRemove() { return false; }
    }
}
