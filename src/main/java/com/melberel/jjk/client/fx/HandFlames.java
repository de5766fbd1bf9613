package com.melberel.jjk.client.fx;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.event.entity.CompileEntityRenderLayersEvent;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.Flaunt;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderArmEvent;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Hand fire built from {@link VoxelFire}. Heat comes from the CE spent per second for technique
 * users (or from intensity otherwise); swings and hits flare the hands. Client-only.
 */
public final class HandFlames {
    private HandFlames() {}

    /** Spend rate (fraction of max CE per second) at which the flame is full. */
    private static final float FULL_RATE = 0.05f;
    /** CE-rate EMA weight per tick (~2s window). */
    private static final float EMA_ALPHA = 1f - (float) Math.exp(-1d / 40);
    /** Per-tick lerps for heat rise (240-tick time constant) and decay (36-tick time constant). */
    private static final float HEAT_UP = 1f - (float) Math.exp(-1d / 240);
    /**
     * Both lerps share one form, 1 - e^(-1/T). A 240-tick constant comes to about 0.0042 per tick
     * and a 36-tick one to about 0.027, so heat climbs roughly six and a half times slower than it
     * falls.
     */
    private static final float HEAT_DOWN = 1f - (float) Math.exp(-1d / 36);
    /** An instant CE drop above this fraction of max CE (or above the steady drain) reads as a
     *  cast and retreats the hand fires. */
    private static final float CAST_LUMP = 0.018f;
    /**
     * How many ticks the hand fire stays retreated after a cast is detected. The update re-arms
     * the timer on each new cast lump, so a chain of casts keeps the flames hidden.
     */
    private static final int CAST_HIDE_TICKS = 10;
    /**
     * Per-tick steps for the hide and aura fades. Hiding takes 7 ticks to go in and 12 to come
     * back out. The aura takes 6 ticks to fade in and 10 to fade out.
     */
    private static final float HIDE_IN = 1f / 7, HIDE_OUT = 1f / 12, AURA_IN = 1f / 6, AURA_OUT = 1f / 10;

    static final class State {
        final int id;
        /**
         * The O fields hold last tick's values. The update copies them before changing anything,
         * so strength(right, pt) can interpolate between two consecutive ticks.
         */
        float right, left, rightO, leftO; // cosmetic flare strength, lerped at draw for smoothness
        float flareR, flareL; // current flare target; decays unless refreshed
        int holdR, holdL;     // ticks left of punch hold
        /** Hit strength queued by {@link HandFlames#punch(int, boolean, float)}, consumed on the next tick. */
        float pendingR, pendingL;
        /** Flame colour, refreshed every tick. */
        int color = 0x5DB4F0;
        boolean wasSwinging;
        /** Timed flare: remaining ticks, with its own colour and strength until it lapses. */
        int timedTicks;
        float timedStrength;
        int timedColor;
        /**
         * This is reset to 0 whenever the entity is visited in tick(). After 41 ticks with no
         * visit the state is removed.
         */
        int seenAge;       // ticks since last seen in range; evicted past 40
        /**
         * prevCe starts as NaN, which marks the first sample. heatTarget then only records a
         * baseline and does not treat the whole CE value as a drop.
         */
        float heat, ema, target, prevCe = Float.NaN, prevMax, prevIntensity;
        int ticksSinceCe, castTimer;
        float hide, hideO;
        /** Debug override of heat: remaining ticks and the pinned value. */
        int forceTicks;
        float forceHeat;
        /** Flaunt aura fade-in, lerped at draw. */
        float aura, auraO;
        float auraPower;
        int auraColor = 0x5DB4F0;
        /** Latest hand position per hand (0=right,1=left), stamped by the renderers. */
        final Vec3[] fist = new Vec3[2];
        /**
         * One nanoTime stamp is shared by both hands. fist() and emitParticles read it to decide
         * whether a rendered position is still fresh.
         */
        long fistTime;
        /** Recent hand positions per hand, used to read fist velocity. */
        final java.util.ArrayDeque<Point>[] trail;
        /** Flame panels: 0/1 for the world hands, 2/3 for the first-person arm event. */
        final VoxelFire[] vox = {new VoxelFire(), new VoxelFire(), new VoxelFire(), new VoxelFire()};

        State(int id) {
            this.id = id;
            // Generic array creation is not allowed in Java, so the trail array is built raw.
            // Index 0 is the right hand and index 1 is the left.
            this.trail = new java.util.ArrayDeque[]{new java.util.ArrayDeque<>(), new java.util.ArrayDeque<>()};
        }

        float strength(boolean right, float pt) {
            return right ? Mth.lerp(pt, rightO, this.right) : Mth.lerp(pt, leftO, left);
        }

        float aura(float pt) {
            return Mth.lerp(pt, auraO, aura);
        }
    }

    record Point(Vec3 pos, long nanos) {}

    /** A punch lands: brief hold so the fist visibly sets at the blow's peak. */
    static final int PUNCH_HOLD = 5;

    /** Raises one hand's flare and holds it for {@code hold} ticks. */
    private static void punch(State s, boolean right, float k, int hold) {
        if (right) {
            s.flareR = Math.max(s.flareR, k);
            s.holdR = Math.max(s.holdR, hold);
        } else {
            s.flareL = Math.max(s.flareL, k);
            s.holdL = Math.max(s.holdL, hold);
        }
    }

    /** Queues a punch flare for one hand; strength is clamped to 0.1..1. */
    public static void punch(int entityId, boolean right, float k) {
        // Taking the max with what is already queued means several hits in one tick keep only the
        // strongest. The clamp keeps any queued hit from being weaker than 0.1.
        State s = STATES.computeIfAbsent(entityId, State::new);
        if (right) {
            s.pendingR = Math.max(s.pendingR, Mth.clamp(k, 0.1f, 1f));
        } else {
            s.pendingL = Math.max(s.pendingL, Mth.clamp(k, 0.1f, 1f));
        }
    }

    /** Per-entity flame state, keyed by entity id. */
    private static final Map<Integer, State> STATES = new HashMap<>();

    /** Flare `entityId`'s hands in `color` for `ticks` ticks. */
    static void timed(int entityId, int color, int ticks, float strength) {
        State s = STATES.computeIfAbsent(entityId, State::new);
        // At least one tick, so a call with zero or a negative count still applies the colour for
        // one update.
        s.timedTicks = Math.max(1, ticks);
        s.timedStrength = Mth.clamp(strength, 0f, 1.5f);
        s.timedColor = color;
    }

    /** Interpolated flare strength of one hand; 0 when the entity has no state. */
    public static float strength(int entityId, boolean right, float pt) {
        State s = STATES.get(entityId);
        return s == null ? 0f : s.strength(right, pt);
    }

    static float spendTarget(int entityId) {
        State s = STATES.get(entityId);
        // -1 signals that the entity has no state. A real target is never below 0.
        return s == null ? -1f : s.target;
    }

    /** Rendered hand position (0=right,1=left), ≤100ms old; null otherwise. */
    static Vec3 fist(int entityId, int h) {
        State s = STATES.get(entityId);
        // A position older than 100ms, or one never stamped (fistTime is 0), returns null. Callers
        // then fall back to a computed hand position.
        return s == null || System.nanoTime() - s.fistTime > 100_000_000L ? null : s.fist[h];
    }

    /** The anime show-of-force style is on while the aura shows: hand fire is not drawn then. */
    private static boolean animeSof(State s) {
        return s.aura > 0f && AnimeStyle.on(AnimeStyle.Category.SHOW_OF_FORCE);
    }

    /** Interpolated flaunt aura strength; 0 when the entity has no state. */
    public static float aura(int entityId, float pt) {
        State s = STATES.get(entityId);
        return s == null ? 0f : s.aura(pt);
    }

    /** Pin this sorcerer's heat to `heat` for `ticks` client ticks, overriding the derived
     *  target. ticks=0 hands control back. */
    public static void debugHeat(int entityId, float heat, int ticks) {
        State s = STATES.computeIfAbsent(entityId, State::new);
        s.forceHeat = Mth.clamp(heat, 0f, 1f);
        s.forceTicks = ticks;
        // Heat is set directly as well as pinned, so the change shows at once and does not wait
        // for the slow HEAT_UP lerp.
        s.heat = s.forceHeat;
    }

    /** One-line live readout: heat, target, rates, cast-hide, aura, vox volume. */
    public static String debugInfo(int entityId) {
        State s = STATES.get(entityId);
        if (s == null) return "none";
        return "heat=%.3f ema=%.4f target=%.3f hide=%.2f right=%.3f left=%.3f aura=%.2f power=%.3f vox=%d/%d/%d/%d"
                .formatted(s.heat, s.ema, s.target, s.hide, s.right, s.left, s.aura, s.auraPower,
                        s.vox[0].count(), s.vox[1].count(), s.vox[2].count(), s.vox[3].count());
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Without a level there are no entities, so all state is dropped. This keeps stale ids
            // from carrying over into the next world.
            STATES.clear();
            return;
        }
        // While paused nothing ages. seenAge does not advance either, so states survive the pause.
        if (mc.isPaused()) return;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        // Particle budget for this tick, scaled by the global fx budget.
        int budget = (int) (30f * Emit.budget());
        for (var entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity le) || !le.isAlive()) continue;
            // Entities outside the aura range are not visited at all. Their seenAge keeps growing,
            // and they are evicted after about 2s.
            if (le.position().distanceToSqr(cam) > FxBudget.auraRangeSqr(64.0)) continue;
            SorcererData d = le.hasData(ModAttachments.SORCERER) ? le.getData(ModAttachments.SORCERER) : null;
            State existing = STATES.get(le.getId());
            // Non-heavenly sorcerers with a technique, mobs or awakened ones get state; existing state keeps fading.
            boolean sorcerer = d != null && !d.heavenly() && (d.hasTechnique() || d.mob() || d.awakened());
            // A state is created only for qualifying sorcerers. An entity that stops qualifying
            // keeps being updated with d possibly null, so its flames fade out rather than vanish.
            if (!sorcerer && existing == null) continue;
            State s = existing != null ? existing : STATES.computeIfAbsent(le.getId(), State::new);
            s.seenAge = 0;
            update(le, d, sorcerer, s);
            // Invisible entities still get their state updated, but they emit no particles.
            if (le.isInvisible()) continue;
            if (sorcerer && d.bfReady() > 0 && !ownFirstPerson(mc, le) && Emit.R.nextFloat() < 0.45f) {
                // Boogie Woogie ready: a tight bright spark on one palm.
                Vec3 at = Aim.hand(le, Emit.R.nextBoolean()).add(Emit.randomDir().scale(0.06));
                FxParticle e = Emit.spawn(Emit.b(FxKind.SPARK).color(0xFF3040).to(0x400008)
                        .size(Emit.rf(0.05f, 0.09f), 0.01f).life(3 + Emit.R.nextInt(3)).streak().glowing().build(),
                        at, Emit.randomDir().scale(Emit.rf(0.04f, 0.1f)));
                if (e != null) e.bright(0.9f);
            }
            // Only bodies in view (or the local player) emit particles; the state update above runs regardless.
            if (le != mc.player && !FxBudget.inView(le.position().add(0, le.getBbHeight() * 0.5, 0), 2.0)) continue;
            float mx = Math.max(s.right, s.left);
            // The budget is checked before each entity but not within one, so the last entity can
            // push the spend past the budget.
            if (mx > 0.04f && budget > 0) budget -= emitParticles(mc, le, s);
        }
        Iterator<State> it = STATES.values().iterator();
        while (it.hasNext()) {
            State s = it.next();
            // Pre-increment: a state visited this tick goes from 0 to 1. Only an entity unseen for
            // 41 consecutive ticks is removed.
            if (++s.seenAge > 40) it.remove(); // ~2s unseen
        }
    }

    /** True when any of the sorcerer's toggles ends in "/flaunt". */
    static boolean flaunting(@Nullable SorcererData d) {
        if (d == null || d.heavenly()) return false;
        for (String key : d.toggles()) if (key.endsWith("/flaunt")) return true;
        return false;
    }

    /** 0=calm, 1=burning: CE-spend rate for technique users, smoothed intensity otherwise. */
    private static float heatTarget(State s, SorcererData d, boolean charging) {
        float max = d.maxCe();
        // Heat follows CE spend only for non-mob sorcerers with finite CE and a positive max.
        // Everyone else uses intensity, which also avoids dividing by a max of zero.
        boolean ceDriven = !d.mob() && !d.infiniteCe() && max > 0;
        float target;
        if (ceDriven) {
            float ce = d.ce();
            float spent = 0;
            s.ticksSinceCe++;
            // A change in max CE, for example from progression, resets the baseline. Otherwise the
            // jump in max could be misread as a drop or a refill.
            if (Float.isNaN(s.prevCe) || Math.abs(max - s.prevMax) > 0.001f) {
                s.prevCe = ce;
                s.prevMax = max;
                s.ticksSinceCe = 0;
            } else if (ce != s.prevCe) {
                float delta = s.prevCe - ce;
                /* A drop bigger than the lump threshold or the observed steady drain (scaled by
                 * the tick gap) reads as a cast. */
                float steady = 2.5f * s.ema * max * Math.max(1, s.ticksSinceCe) / 20f;
                if (delta > Math.max(CAST_LUMP * max, steady)) s.castTimer = CAST_HIDE_TICKS;
                // The delta is measured with regen; below max, add the estimated regen back so
                // only genuine drains read as spend.
                if (s.prevCe < max - 0.001f && !charging) delta += Progression.ceRegen(d) * 0.8f * Math.min(8, s.ticksSinceCe);
                if (delta > 0 // refills never read as spend
                        && ce > s.prevCe - 0.5f * max) spent = delta / max; // crashes never read as spend
                s.prevCe = ce;
                s.ticksSinceCe = 0;
            }
            // Spend is a fraction of max per tick, so ×20 turns it into a fraction of max per
            // second.
            s.ema += ((spent * 20f) - s.ema) * EMA_ALPHA;
            // Full flame at FULL_RATE, eased with a 0.8 power so moderate casts already read strong.
            target = (float) Math.pow(Mth.clamp(s.ema / FULL_RATE, 0, 1), 0.8);
        } else {
            float i = d.intensity();
            // A jump in intensity of more than 0.025 in one tick counts as a cast, the same as a
            // CE lump.
            if (i > s.prevIntensity + 0.025f) s.castTimer = CAST_HIDE_TICKS;
            float t = Mth.clamp((i - 0.1f) / 0.6f, 0, 1);
            // Smoothstep over the intensity range 0.1..0.7, so the ends ease in and out. Example:
            // intensity 0.4 gives t = 0.5 and a target of 0.5.
            target = t * t * (3 - 2 * t);
            // The EMA is cleared so that switching back to CE-driven heat does not start from a
            // stale rate.
            s.ema = 0;
        }
        s.prevIntensity = d.intensity();
        return target;
    }

    private static void update(LivingEntity le, @Nullable SorcererData d, boolean sorcerer, State s) {
        s.rightO = s.right;
        s.leftO = s.left;
        s.hideO = s.hide;
        s.auraO = s.aura;
        // A negative result means no charge is in progress.
        float charge = ChargeFx.progress(le.getId());
        boolean charging = charge >= 0;
        float target = 0;
        if (sorcerer && d != null) {
            target = heatTarget(s, d, charging);
            s.color = AuraFx.auraColor(d);
        }
        if (s.forceTicks > 0) {
            s.forceTicks--;
            target = s.forceHeat;
            // Heat is pinned directly so the lerp below makes no change while the override is
            // active.
            s.heat = s.forceHeat;
        }
        s.target = target;
        // Slow rise, faster fade.
        s.heat += (target - s.heat) * (target > s.heat ? HEAT_UP : HEAT_DOWN);
        // Without this snap, the exponential fade would only approach zero and never reach it.
        if (s.heat < 0.004f && target <= 0) s.heat = 0; // the fade ends at true zero
        if (s.castTimer > 0) s.castTimer--;
        // Casting (charging, a recent cast lump, or a technique animation) retreats the flames.
        boolean casting = charging || s.castTimer > 0 || techniqueAnim(le);
        // Hide moves by a fixed step each tick and is clamped to 0..1.
        s.hide = casting ? Math.min(1, s.hide + HIDE_IN) : Math.max(0, s.hide - HIDE_OUT);

        // Swing flares need CE on hand. Mobs and infinite-CE users always count as having it.
        boolean hasCe = sorcerer && d != null && (d.mob() || d.infiniteCe() || d.ce() > 0.5f);
        boolean flaunt = sorcerer && flaunting(d);
        // Boogie Woogie: the ready palms pulse between two colours a few times a second.
        boolean bf = sorcerer && d != null && d.bfReady() > 0;
        // Punch intensity: a visible base plus heat.
        float punch = Math.min(1f, 0.55f + 0.45f * s.heat);
        if (s.timedTicks > 0) {
            s.timedTicks--;
            punch = Math.max(punch, Math.min(1f, s.timedStrength));
            s.color = s.timedColor;
        }
        if (flaunt) {
            s.auraPower = Flaunt.power(d);
            s.auraColor = CePalette.of(d, le);
            punch = 1f;
            s.color = s.auraColor;
        }
        if (bf) {
            punch = Math.max(punch, 0.9f);
            // The colour flips every 3 ticks, so at 20 ticks a second the palm alternates about
            // 3.3 times a second.
            s.color = (le.tickCount / 3) % 2 == 0 ? 0xE0102A : 0x2A0008;
        }
        // Colour precedence: Boogie Woogie wins, then flaunt, then a timed flare, then the palette
        // colour.
        if (sorcerer && d != null && !flaunt && !bf && s.timedTicks <= 0) {
            s.color = CePalette.of(d, le);
        }
        // Flare on the start of a swing; players only when they are actually attacking.
        boolean swinging = le.isSwinging();
        // Only the first tick of a swing counts, because wasSwinging holds the previous tick's
        // value.
        if (hasCe && swinging && !s.wasSwinging
                && (!(le instanceof Player p) || PunchFx.attacking(Minecraft.getInstance(), p))) {
            var swing = le.getCurrentSwing();
            InteractionHand hand = swing == null ? InteractionHand.MAIN_HAND : swing.hand();
            // The hand is mapped to a screen side. The main hand is on the right only for
            // right-handed bodies.
            boolean right = (hand == InteractionHand.MAIN_HAND) == (le.getMainArm() == HumanoidArm.RIGHT);
            punch(s, right, punch, PUNCH_HOLD);
        }
        s.wasSwinging = swinging;
        // Queued hits flare at their own strength, scaled by the punch intensity.
        if (s.pendingR > 0) { punch(s, true, punch * s.pendingR, PUNCH_HOLD); }
        if (s.pendingL > 0) { punch(s, false, punch * s.pendingL, PUNCH_HOLD); }
        // The queue is cleared every tick, even when hasCe is false, so queued hits never pile up.
        s.pendingL = 0;
        s.pendingR = 0;
        // With no CE the flares are zeroed right after the queued punches were applied. Punches
        // never show without CE.
        if (!hasCe) { s.flareL = 0f; s.flareR = 0f; }
        // A held punch stays at its peak, then decays.
        if (s.holdR > 0) s.holdR--; else s.flareR *= 0.78f;
        if (s.holdL > 0) s.holdL--; else s.flareL *= 0.78f;
        if (s.flareR < 0.02f) s.flareR = 0;
        if (s.flareL < 0.02f) s.flareL = 0;
        float r = s.flareR, l = s.flareL;
        if (flaunt && !le.isInvisible() && CeVision.canSee() && !ownFirstPerson(Minecraft.getInstance(), le)) {
            // Flaunt aura effects, scaled to the body's visual height.
            float sc = Mth.clamp(VoxelAura.visualHeight(le) / 1.8f, 0.5f, 6f);
            Vec3 chest = le.position().add(0, le.getBbHeight() * 0.55, 0);
            // aura is still 0 on the first flaunting tick because it only rises further down, so
            // the flash fires only once per lighting.
            if (s.aura <= 0f) { // aura just lit: entry flash
                Moments.flash(chest, s.auraColor, 1.6f * sc, 8);
                PenStrokes.burst(chest, 0.8f * sc, 2.6f * sc, 16, 0.08f * sc, s.auraColor, 0.6f);
                PenStrokes.burst(chest, 1.2f * sc, 3.4f * sc, 22, 0.022f * sc, 0xFFFFFFFF, 0.5f);
                if (AnimeStyle.on(AnimeStyle.Category.SHOW_OF_FORCE))
                    AnimeImpact.hit(chest, Vec3.ZERO, s.auraColor, 1.1f * sc, 5);
            }
            // A light pulse every 4 ticks, sized 9 to 14 by the aura power.
            if (le.tickCount % 4 == 0)
                TechLight.pulse(chest, 9 + Math.round(5 * s.auraPower), 6);
            if (s.aura > 0f && s.auraPower > 0.5f && Emit.R.nextFloat() < 0.1f) { // rising strand for strong auras
                double a = Emit.R.nextDouble() * Math.PI * 2;
                double rad = le.getBbWidth() * 0.5 + 0.35 * sc;
                Vec3 foot = le.position().add(Math.cos(a) * rad, le.getBbHeight() * Emit.rf(0.05f, 0.4f), Math.sin(a) * rad);
                PenStrokes.line(foot, foot.add(0, le.getBbHeight() * Emit.rf(0.5f, 0.9f), 0), 0.02f * sc, 0xFFFFFFFF, 0.55f, 0.45f, false);
            }
        }
        s.aura = flaunt ? Math.min(1f, s.aura + AURA_IN) : Math.max(0f, s.aura - AURA_OUT);
        // Fast rise, slower settle.
        s.right += (r - s.right) * (r > s.right ? 0.5f : 0.25f);
        s.left += (l - s.left) * (l > s.left ? 0.5f : 0.25f);
        // Snapping to zero lets the layers' "k <= 0.02" checks reset their panels cleanly.
        if (s.right < 0.01f) s.right = 0;
        if (s.left < 0.01f) s.left = 0;
    }

    /** Client-known: a technique animation is active on the player's technique layer right now. */
    private static boolean techniqueAnim(LivingEntity le) {
        if (!(le instanceof Player p)) return false;
        if (AnimHandler.current(p).isEmpty()) return false;
        // The animation library call is guarded. If it throws, no technique animation is assumed.
        try {
            return PlayerAnimationAccess.getPlayerAnimationLayer(p, AnimHandler.TECHNIQUE_LAYER)
                    instanceof PlayerAnimationController c && c.isActive();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean ownFirstPerson(Minecraft mc, Entity le) {
        return le == mc.player && mc.getCameraEntity() == mc.player && mc.options.getCameraType().isFirstPerson();
    }

    /** Catch-up wisps and loose motes around burning hands. Returns how many it spawned, for
     *  the tick's particle budget. */
    private static int emitParticles(Minecraft mc, LivingEntity le, State s) {
        // The local player's view already draws its fire in the arm pass.
        if (ownFirstPerson(mc, le)) return 0;
        // A hand rendered within the last 250ms already draws its flame; emit from its rendered position.
        boolean layered = s.fistTime != 0 && System.nanoTime() - s.fistTime < 250_000_000L;
        int spawned = 0;
        for (int h = 0; h < 2; h++) {
            boolean right = h == 0;
            float k = right ? s.right : s.left;
            if (k < 0.04f) continue;
            Vec3 at = layered && s.fist[h] != null ? s.fist[h] : Aim.hand(le, right);
            int color = s.color;
            int deep = Emit.mix(color, 0x000000, 0.55f);
            if (!layered && Emit.R.nextFloat() < 0.35f + 0.6f * k) { // only when no rendered hand flame exists
                Vec3 v = new Vec3(le.getDeltaMovement().x * 0.4, 0.035 + 0.02 * k, le.getDeltaMovement().z * 0.4);
                float size = 0.08f + 0.12f * k;
                FxParticle outer = Emit.spawn(Emit.b(FxKind.WISP).color(Emit.mix(color, 0xFFFFFF, 0.2f)).to(color)
                        .size(size * 0.8f, size * 1.2f).life(8 + Emit.R.nextInt(5)).gravity(-0.06f).drag(0.88f)
                        .flicker().randomSprite().inked().build(),
                        at.add(Emit.randomDir().scale(0.04)), v);
                if (outer != null) outer.bright(0.35f + 0.35f * k);
                FxParticle core = Emit.spawn(Emit.b(FxKind.WISP).color(0x040205).to(deep)
                        .size(size * 0.55f, size * 0.85f).life(7 + Emit.R.nextInt(4)).gravity(-0.06f).drag(0.88f)
                        .dark().flicker().randomSprite().build(), at, v);
                if (core != null) core.alpha(0.55f + 0.3f * k);
                spawned += 2;
            }
            Vector3f fv = trailVelocity(s.trail[h]);
            float speed = fv.length();
            // Loose motes: a chance per tick, plus extras when a hot fist moves fast; they trail behind it.
            int tear = !FxBudget.extras() ? 0
                    : (Emit.R.nextFloat() < 0.15f + 0.4f * k ? 1 : 0)
                    + (speed > 3f && k > 0.3f ? 1 + Emit.R.nextInt(2) : 0);
            for (int n = 0; n < tear; n++) {
                // Motes take in part of the body's motion and are pushed against the fist's
                // velocity, so they trail behind it.
                Vec3 v = new Vec3(Emit.R.nextGaussian() * 0.02 + le.getDeltaMovement().x * 0.3 - fv.x * 0.012,
                        0.03 + Emit.R.nextFloat() * 0.05 - fv.y * 0.008,
                        Emit.R.nextGaussian() * 0.02 + le.getDeltaMovement().z * 0.3 - fv.z * 0.012);
                FxParticle e = Emit.spawn(Emit.b(FxKind.MOTE).color(Emit.mix(color, 0xFFFFFF, 0.5f)).to(deep)
                        .size(Emit.rf(0.012f, 0.025f), 0f).life(10 + Emit.R.nextInt(12)).gravity(-0.04f)
                        .drag(0.93f).glowing().flicker().build(), at.add(Emit.randomDir().scale(0.08)), v);
                if (e != null) e.bright(0.9f);
                spawned++;
            }
        }
        return spawned;
    }

    /** Flame tips stream only while the hand is flung — a strong flare or a fast-moving fist. */
    private static boolean thrown(State s, int h) {
        if ((h == 0 ? s.flareR : s.flareL) > 0.25f) return true;
        var t = s.trail[h];
        // Speed needs at least two samples in the trail.
        if (t.size() < 2) return false;
        Point a = t.peekFirst(), b = t.peekLast();
        double dt = (b.nanos() - a.nanos()) / 1e9;
        // Faster than 4 blocks a second across the trail window counts as thrown. A span shorter
        // than 1ms is ignored so it does not produce a huge speed.
        return dt > 0.001 && b.pos().distanceTo(a.pos()) / dt > 4.0;
    }

    private static Vec3 noteFist(State s, int h, PoseStack ps, float fx, float fy, float fz, Vec3 camPos) {
        // The offset is given in model pixels, so dividing by 16 gives blocks. The pose here is
        // camera-relative, so adding the camera position gives world space.
        Vector3f c = ps.last().pose().transformPosition(new Vector3f(fx / 16, fy / 16, fz / 16));
        Vec3 world = camPos.add(c.x, c.y, c.z);
        s.fist[h] = world;
        s.fistTime = System.nanoTime();
        record(s.trail[h], world);
        return world;
    }

    public static final class Layer extends PlayerItemInHandLayer<AvatarRenderState, PlayerModel> {
        public Layer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
            super(parent);
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
            ClientGuard.pose("HandFlames.Layer", poseStack, state, st -> submitBody(poseStack, collector, light, st));
        }

        private void submitBody(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state) {
            State s = STATES.get(state.id);
            if (s == null || state.isInvisible) return;
            Minecraft mc = Minecraft.getInstance();
            // A first-person pass is either playeranim's own pass or the local player's view in first person.
            boolean fpPass = state instanceof IAvatarAnimationState as && as.playerAnimLib$isFirstPersonPass();
            boolean ownFp = mc.player != null && mc.options.getCameraType().isFirstPerson()
                    && mc.getCameraEntity() == mc.player && mc.player.getId() == state.id;
            // The local player's own first-person view is treated as a first-person pass even when
            // the animation library did not flag it.
            fpPass |= ownFp;
            float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            Vec3 camPos = mc.gameRenderer.mainCamera().position();
            // First-person passes only draw while first-person arms are shown.
            if (fpPass && (mc.player == null || !AnimHandler.onFirstPersonArms(mc.player))) return;
            for (int h = 0; h < 2; h++) {
                boolean right = h == 0;
                float k = s.strength(right, pt);
                HumanoidArm arm = right ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
                boolean slim = state.skin != null && state.skin.model() == PlayerModelType.SLIM;
                float cx = (slim ? 0.5f : 1f) * (right ? -1 : 1);
                poseStack.pushPose();
                getParentModel().translateToHand(state, arm, poseStack);
                // The fist is recorded even when there is no flame, so fist() and the motes keep a
                // fresh position.
                Vec3 fist = noteFist(s, h, poseStack, cx, 8, 0, camPos);
                if (k <= 0.02f) {
                    s.trail[h].clear(); // the tip streams must not replay the last flare when it returns
                    s.vox[h].reset();
                    poseStack.popPose();
                    continue;
                }
                // First-person flames fade out as the fist comes close to the camera.
                float kk = k;
                if (fpPass) {
                    float d = (float) fist.distanceTo(camPos);
                    // The flame scales from 0 at 0.6 blocks from the camera up to full at 1.0
                    // block.
                    kk *= Mth.clamp((d - 0.6f) / 0.4f, 0f, 1f);
                }
                // While the anime show-of-force aura is on, hand fire is hidden only in
                // third-person passes.
                if (!fpPass && animeSof(s)) s.vox[h].reset();
                else drawArmFire(collector, poseStack, s.vox[h], cx, 0f, 10f, 1f, slim ? 1.5f : 2f,
                        kk, s.color, thrown(s, h), fpPass, fpPass);
                poseStack.popPose();
            }
        }
    }

    // Tags GeckoLib render states with the entity id so per-bone passes can find its flame state.
    private static final DataTicket<Integer> GEO_ID = DataTicket.create("jjk_hand_flames_id", Integer.class);

    public static void onCompileGeoLayers(CompileEntityRenderLayersEvent event) {
        event.addLayer(new GeoLayer(event.getRenderer()));
    }

    /** GeckoLib layer that draws hand fire through per-bone render passes on the
     *  "hand_r" and "hand_l" bones, via {@link #drawGeoHand}. */
    public static final class GeoLayer extends GeoRenderLayer {
        GeoLayer(GeoRenderer renderer) {
            super(renderer);
        }

        @Override
        public void addRenderData(GeoAnimatable animatable, Object relatedObject, GeoRenderState state, float partialTick) {
            if (animatable instanceof Entity e && STATES.containsKey(e.getId()))
                state.addGeckolibData(GEO_ID, e.getId());
        }

        @Override
        public void addPerBoneRender(RenderPassInfo info, BiConsumer consumer) {
            if (!info.willRender()) return;
            GeoRenderState rs = info.renderState();
            // -1 means this render state was never tagged, because no flame state existed when it
            // was collected.
            int id = rs.getOrDefaultGeckolibData(GEO_ID, -1);
            if (id < 0) return;
            State s = STATES.get(id);
            if (s == null) return;
            // Both the current and the previous values are checked, so the last fading frame is
            // still drawn.
            boolean hands = !(s.right <= 0.02f && s.left <= 0.02f && s.rightO <= 0.02f && s.leftO <= 0.02f);
            if (!hands) return;
            for (int h = 0; h < 2; h++) {
                final int hand = h;
                info.model().getBone(h == 0 ? "hand_r" : "hand_l").ifPresent(bone ->
                        consumer.accept(bone, (PerBoneRender) (pinfo, b, collector) ->
                                Guard.run("HandFlames.GeoLayer",
                                        () -> drawGeoHand(pinfo, collector, s, hand))));
            }
        }
    }

    private static void drawGeoHand(RenderPassInfo<?> info, SubmitNodeCollector collector, State s, int h) {
        Minecraft mc = Minecraft.getInstance();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float k = s.strength(h == 0, pt);
        if (k <= 0.02f) { s.trail[h].clear(); s.vox[h].reset(); return; }
        PoseStack ps = info.poseStack(); // bone-local pose
        Vec3 camPos = mc.gameRenderer.mainCamera().position();
        // The fist sits 1.6px below the bone origin. Its panel extends down to -3.2 with sign -1
        // because the bone points the opposite way from the player arm.
        noteFist(s, h, ps, 0, -1.6f, 0, camPos);
        if (animeSof(s)) { s.vox[h].reset(); return; }
        drawArmFire(collector, ps, s.vox[h], 0, 0, -3.2f, -1f, 1.8f, k, s.color, thrown(s, h), false, false);
    }

    /** One pass of fire licking out of the arm, already posed at the hand by the caller. */
    static void drawArmFire(SubmitNodeCollector collector, PoseStack ps, VoxelFire fire,
            float cx, float cz, float knuckle, float sign, float hw, float k, int color,
            boolean thrown, boolean ownView, boolean viewSpace) {
        if (k <= 0.02f) { fire.reset(); return; } // each pass resets its own stale panel as it fades
        fire.submit(collector, ps, cx, cz, knuckle, sign, hw, k, color, thrown, ownView, viewSpace);
    }

    private static Vector3f trailVelocity(java.util.ArrayDeque<Point> trail) {
        if (trail.size() < 2) return new Vector3f();
        Point last = trail.peekLast(), first = trail.peekFirst();
        double dt = (last.nanos() - first.nanos()) / 1e9;
        if (dt < 0.001) return new Vector3f();
        Vec3 v = last.pos().subtract(first.pos()).scale(1 / dt);
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    private static void record(java.util.ArrayDeque<Point> trail, Vec3 pos) {
        long now = System.nanoTime();
        Point last = trail.peekLast();
        // Render frames come in faster than this spacing, which is about 120 samples a second, and
        // the extra ones are dropped.
        if (last != null && now - last.nanos() < 8_300_000L) return; // at most one sample per ~8.3ms
        trail.addLast(new Point(pos, now));
        while (!trail.isEmpty() && now - trail.peekFirst().nanos() > 150_000_000L) trail.pollFirst();
        while (trail.size() > 20) trail.pollFirst();
    }

    /** Whether the entity's renderer carries the {@link Layer}. */
    static boolean hasLayer(Entity e) {
        // This rests on player renderers being the ones that carry the Layer.
        return e instanceof AbstractClientPlayer;
    }

    public static void onRenderArm(RenderArmEvent event) {
        ClientGuard.pose("HandFlames.onRenderArm", event.getPoseStack(), event, ev -> onRenderArmBody(ev));
    }

    private static void onRenderArmBody(RenderArmEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        State s = STATES.get(mc.player.getId());
        if (s == null) return;
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float k = s.strength(right, pt);
        int h = right ? 0 : 1;
        // Panels 2 and 3 belong only to this first-person arm event, so the world-hand panels are
        // never touched here.
        if (k <= 0.02f) { s.vox[2 + h].reset(); return; } // each pass resets its own stale panel as it fades
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        // Move from the arm's pivot towards the hand: 5px sideways, 2px down (2.5px for slim arms).
        boolean slim = mc.player.getSkin().model() == PlayerModelType.SLIM;
        // Pixel offsets are divided by 16 to convert them to blocks.
        ps.translate((right ? -5f : 5f) / 16f, (slim ? 2.5f : 2f) / 16f, 0);
        float cx = (slim ? 0.5f : 1f) * (right ? -1 : 1);
        drawArmFire(event.getSubmitNodeCollector(), ps, s.vox[2 + h], cx, 0, 10f, 1f, slim ? 1.5f : 2f,
                k, s.color, thrown(s, h), true, true);
        ps.popPose();
    }

    /** Drops all per-entity state. */
    static void clear() {
        STATES.clear();
    }

}
