package com.melberel.jjk.technique.bloodmanipulation;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Blood Manipulation - control your own blood: compress it, harden it and fire it.
 * <ul>
 *   <li>passive - Blood Control: poison and wither can't take hold of your blood, and when
 *       you drop low a clot seals your wounds;</li>
 *   <li>Piercing Blood (channel) - Convergence gathers your blood into an orb between your palms,
 *       then it leaves as a supersonic beam that ricochets off walls met at a shallow angle;</li>
 *   <li>Slicing Exorcism (grade 4) - a fan of spinning blood discs;</li>
 *   <li>Flowing Red Scale (grade 3, toggle) - speed up your blood for strength, speed and toughness;</li>
 *   <li>Supernova (grade 2) - orbiting spheres compress, then burst outward;</li>
 *   <li>Blood Meteorite (grade 1, charge) - a huge mass of hardened blood hurled down;</li>
 *   <li>Blood Rain (special) - a storm of blood spears over a wide area.</li>
 * </ul>
 * The strongest moves are paid for with the caster's own health ({@link #bleed}).
 */
public class BloodManipulationTechnique extends CursedTechnique {

    public static final int RED = 0x9A1020;
    public static final int PINK = 0xE0283C;
    private static final int HOT = 0xFF2A3C;
    private static final int DEEP = 0x3A0306;

    // =====================================================================
    //  Sound + FX palette - gathered near the top so the whole vocabulary
    //  of the technique can be read (or re-tuned) in one place.
    // =====================================================================

    private static final int DARK = 0x4A0508;
    private static final int MIST = 0x5A1418;

    /** Wraps a sound event as a supplier. */
    private static java.util.function.Supplier<net.minecraft.sounds.SoundEvent> soundSupplier(
            net.minecraft.sounds.SoundEvent s) {
        return () -> s;
    }
    private static java.util.function.Supplier<net.minecraft.sounds.SoundEvent> soundSupplier(
            net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> s) {
        return s::value;
    }

    private static Sfx.Layer layer(java.util.function.Supplier<net.minecraft.sounds.SoundEvent> sound,
            float volume, float pitch, int delay) {
        return new Sfx.Layer(sound, volume, pitch, 0.05f, delay);
    }

    /** Heartbeat - the "blood is awake" tell; pitch it up as you charge. */
    static final Sfx.Cue PULSE = Sfx.cue("blood_pulse",
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.7f, 1.25f),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.45f, 0.6f));
    /** Convergence - blood gathering between the palms. */
    static final Sfx.Cue CONVERGE = Sfx.cue("blood_converge",
            Sfx.layer(SoundEvents.HONEY_BLOCK_PLACE, 0.8f, 0.55f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.45f, 1.4f),
            Sfx.layer(SoundEvents.SLIME_SQUISH, 0.4f, 0.7f, 1));
    /** Piercing Blood fires - the layered signature: throw + sonic boom + explode + thunder tail. */
    static final Sfx.Cue PIERCE = Sfx.cue("blood_pierce",
            Sfx.layer(SoundEvents.TRIDENT_THROW, 1.0f, 1.6f),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.4f, 1.9f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.5f, 1.7f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.6f, 1.25f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.6f),
            Sfx.layer(SoundEvents.SLIME_ATTACK, 0.5f, 0.6f, 1),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.2f, 1.4f, 2));
    /** Slicing Exorcism discs whirring out. */
    static final Sfx.Cue DISCS = Sfx.cue("blood_discs",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.2f),
            Sfx.layer(SoundEvents.TRIDENT_THROW, 0.5f, 1.5f),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.5f, 1.4f));
    /** Flowing Red Scale igniting - veins swelling, the body flushing red. */
    static final Sfx.Cue SCALE_ON = Sfx.cue("blood_scale_on",
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.4f, 1.0f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.8f, 0.8f),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.6f, 0.5f),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.4f, 0.9f, 2),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.9f, 1.1f, 6));
    /** Supernova - spheres orbiting tighter and faster. */
    static final Sfx.Cue NOVA_GATHER = Sfx.cue("blood_nova_gather",
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.6f, 0.8f),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 0.7f),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.95f, 8));
    /** Supernova burst - the spheres blowing outward. */
    static final Sfx.Cue NOVA_BURST = Sfx.cue("blood_nova_burst",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.0f, 1.2f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.0f, 0.8f),
            Sfx.layer(SoundEvents.SLIME_ATTACK, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.SLIME_BLOCK_BREAK, 0.9f, 0.6f, 1),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3f, 1.1f, 3));
    /** Blood Meteorite impact - the battlefield splash. */
    static final Sfx.Cue SPLASHDOWN = Sfx.cue("blood_splashdown",
            Sfx.layer(SoundEvents.SLIME_BLOCK_BREAK, 1.6f, 0.5f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.2f, 0.7f),
            Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.0f, 0.7f),
            Sfx.layer(SoundEvents.HONEY_BLOCK_BREAK, 1.2f, 0.5f, 1),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4f, 0.7f, 4));
    /** A blood attack landing - flesh + metal + a low thud. */
    static final Sfx.Cue BLOOD_HIT = Sfx.cue("blood_hit",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.9f),
            Sfx.layer(SoundEvents.TRIDENT_HIT, 0.7f, 0.8f),
            Sfx.layer(SoundEvents.SLIME_ATTACK, 0.5f, 0.6f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.18f, 1.7f),
            Sfx.layer(SoundEvents.HONEY_BLOCK_BREAK, 0.5f, 0.7f, 1));
    // =====================================================================
    //  Game constants - in one place.
    // =====================================================================

    /** Ticks between the Slicing Exorcism cast and the discs being thrown. */
    private static final int THROW_DELAY = 5;

    /** A poison-proof target shrugging off the poison. */
    static final Sfx.Cue SHRUG = Sfx.cue("blood_shrug",
            Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 0.45f, 1.6f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_WEAK, 0.35f, 0.7f));
    /** Piercing Blood: the beam hits every this many ticks while it is held. */
    static final int PIERCE_EVERY = 4;
    static final float PIERCE_PULSE = 0.22f;
    /** Convergence charge time of Piercing Blood. */
    static final int CONVERGE_TICKS = 14;
    /** Cursed energy per beat of Piercing Blood. */
    static final float PIERCE_COST = 5f;
    public BloodManipulationTechnique() {
        super("blood_manipulation", "Blood Manipulation");
        description("Control your own blood: compress it, harden it and fire it. "
                + "The strongest moves cost your own health.");
        colors(RED, PINK);
        passive(Passive.of("Blood Control",
                        "Poison and wither can't take hold of your blood, and when "
                                + "you drop low a clot seals your wounds (20 s cooldown).")
                .ward((user, d, effect) -> effect.is(MobEffects.POISON) || effect.is(MobEffects.WITHER))
                .tick(BloodManipulationTechnique::bloodControl)
                .onHurt(BloodManipulationTechnique::bloodClot));
        weight(8);
        com.melberel.jjk.technique.divergentfist.Oomph.init();

        // Press = Convergence is the windup, the orb compressed between the palms then
        // leaves as a beam that ricochets off walls met at a shallow angle. At high power
        // the beam bores through the terrain instead of ending on it.
        addMove(Move.channel("piercing_blood", "Piercing Blood")
                .desc("Press: Convergence packs your blood into an orb between your palms, then "
                        + "it leaves as a supersonic beam that breaks the sound barrier and keeps "
                        + "piercing everything along your aim - until you press it again or your "
                        + "cursed energy runs out. It glances off walls it meets at a shallow angle")
                .unlock(Grade.GRADE_2).cost(PIERCE_COST)
                .interval(2).cooldownSeconds(8)
                .damage(2.86f, "every 0.2 s")
                .color(0xC8142A).chargeAnim("bm_convergence").releaseDelay(-1).latch()
                .onCast(BloodManipulationTechnique::piercing));

        // Tap = blood discs: a short blood-loading windup, then after THROW_DELAY
        // they whirr out in a fan.
        addMove(Move.tap("blood_discs", "Slicing Exorcism")
                .desc("Throw a fan of spinning blood discs that slice through whatever they hit")
                .unlock(Grade.GRADE_4)
                .cost(35).cooldownSeconds(6)
                .damage(9f, "x3").anim("bm_discs").releaseDelay(THROW_DELAY)
                .onCast(BloodManipulationTechnique::bloodDiscs));

        // Toggle = Flowing Red Scale: overdrive your own blood
        addMove(Move.toggle("scales", "Flowing Red Scale")
                .desc("Speed up your blood flow: a red flush and swollen veins, with more strength, speed and toughness while it lasts")
                .unlock(Grade.GRADE_3)
                .cost(25).upkeep(0.3f).cooldownSeconds(6).anim("bm_scale")
                .onToggle(BloodManipulationTechnique::scalesToggle)
                .whileActive(BloodManipulationTechnique::scalesTick));

        // Tap = Supernova: compress orbiting blood spheres until they burst
        addMove(Move.tap("supernova", "Supernova")
                .desc("Blood spheres compressed by Convergence orbit around you, then burst, "
                        + "firing blood in every direction that explodes where it lands")
                .unlock(Grade.GRADE_2)
                .cost(90).cooldownSeconds(14)
                .damage(13f, "per hit").anim("bm_supernova")
                .onCast(BloodManipulationTechnique::supernova));

        // Charge = Blood Meteorite: gather one mass of blood overhead and hurl it
        //          at the aim point
        addMove(Move.charge("blood_meteor", "Blood Meteorite")
                .desc("Gather a huge mass of hardened blood overhead and hurl it down for a massive explosion")
                .unlock(Grade.GRADE_1)
                .cost(180).cooldownSeconds(30)
                .damage(34f, "max").charge(20, 50).slowWhileCharging(0.7f)
                .color(0xC8142A).chargeAnim("bm_meteor_charge").anim("bm_meteor")
                .whileCharging(BloodManipulationTechnique::meteorCharging)
                .onCast(BloodManipulationTechnique::bloodMeteor));

        // Tap = Blood Rain: blood spears raining over the target area
        addMove(Move.tap("blood_rain", "Blood Rain")
                .desc("A storm of blood spears falls over a wide area, exploding on impact")
                .unlock(Grade.SPECIAL)
                .cost(320).cooldownSeconds(60)
                .damage(12f, "per hit").anim("bm_rain")
                .onCast(BloodManipulationTechnique::bloodRain));
    }

    // =====================================================================
    //  Particle recipes - small and named so the FX choreography below reads
    //  like its intent. Every one is built from the Fx DSL's own particle kinds.
    // =====================================================================

    /** Dense blood clinging together - separated balls of liquid, not mist. */
    private static FxOptions liquid(float size, int life) {
        return Fx.particle(FxKind.CORE)
                .color(0x6A0010).to(DEEP).size(size).life(life).hold().dark().build();
    }

    /** A red glow shell sized a liquid ball - pairs with liquid() for a cohesive sphere. */
    private static FxOptions halo(float size, int life) {
        return Fx.particle(FxKind.GLOW)
                .color(HOT).to(RED).size(size).life(life).hold().build();
    }

    /** Blood draining into a target - a thick stream pulled toward it. */
    private static FxOptions stream(net.minecraft.world.phys.Vec3 target, int life) {
        return Fx.particle(FxKind.MOTE)
                .color(0xA0101C).to(DEEP).size(0.06f, 0.03f).life(life).attract(target).dark().build();
    }

    /** Compression glow - a sphere squeezing down as it charges. */
    private static FxOptions squeeze(net.minecraft.world.phys.Vec3 axis, float from, float to, int life) {
        return Fx.particle(FxKind.GLOW).color(HOT).to(RED)
                .size(0.5f * from, 0.5f * to).life(life).easeIn().build();
    }

    /** Dark red mist that drifts up and thins out. */
    private static FxOptions mist(float size, int life) {
        return Fx.particle(FxKind.SMOKE).color(MIST).to(0x2A0808)
                .size(size * 0.5f, size).life(life).gravity(-0.01f).drag(0.9f).easeOut().dark().build();
    }

    // =====================================================================
    //  The recurring price - the big blood moves cost your own health.
    // =====================================================================

    /** Spend some of your OWN blood: health is taken and blood drips from the caster. Never
     *  enough to kill outright - the price stops at 1 HP. Creative players pay nothing. */
    private static void bleed(MoveContext ctx, float amount) {
        ServerPlayer sp = ctx.player();
        if (sp == null || sp.isCreative()) return;
        // The price is capped at health minus 1, so the caster never goes below 1 HP from it; at 1
        // HP or less take is zero or negative and nothing happens.
        float take = Math.min(amount, sp.getHealth() - 1f);
        if (take <= 0f) return;
        sp.setHealth(sp.getHealth() - take);
        Fx.spawn(ctx.level(), Fx.blood(1.1f),
                sp.position().add(0, sp.getBbHeight() * 0.6, 0), (int) (4 + take * 2), 0.25, 0.04);
    }

    // =====================================================================
    //  Building blocks
    // =====================================================================

    /** The recurring splatter: blood + dark fade + a brief patch of red concrete blocks. */
    private static void splash(ServerLevel level, Vec3 at, int count, float speed) {
        Fx.burst(level, Fx.blood(1.5f), at, count, speed);
        Fx.burst(level, Fx.fade(PINK, DARK, 0.9f), at, count / 3, speed * 0.7f);
        // At least two fake blocks are spawned, even for small splashes with a count under 10.
        Fx.fakeBlocks(level, at, Blocks.CONCRETE.red().defaultBlockState(),
                Math.max(2, count / 5), 0.05f, speed * 0.9f, 35, false);
    }

    /** Where the caster's two palms' blood gathers (focal point in front of the body). */
    private static Vec3 palms(MoveContext ctx) {
        return ctx.hand(true).add(ctx.hand(false)).scale(0.5)
                .add(ctx.look().scale(0.35));
    }
    // =====================================================================
    //  Poison - targets that {@link LoreRules} marks as poison-proof shrug it off.
    // =====================================================================

    /** Applies poison to a living target - unless it is poison-proof, in which case it SHRUGS. */
    private static void poison(MoveContext ctx, LivingEntity e, int ticks) {
        if (!e.isAlive()) return;
        if (LoreRules.poisonProof(e)) {
            shrug(ctx, e);
            return;
        }
        // The poison is amplifier 0 (Poison I); the ward flags make it visible with particles and
        // an icon.
        e.addEffect(new MobEffectInstance(MobEffects.POISON, ticks, 0, false, true, true));
    }

    /** The poison-proof tell: a pale puff over the head, a few motes, a sound and the
     *  action-bar line. */
    private static void shrug(MoveContext ctx, LivingEntity e) {
        ServerLevel level = ctx.level();
        net.minecraft.world.phys.Vec3 head = e.getEyePosition();
        Fx.one(level, Fx.particle(FxKind.SMOKE).color(0xB8B0B0).to(0x6A6060)
                        .size(0.2f, 0.7f).life(20).gravity(-0.04f).drag(0.9f).easeOut().build(),
                head, new net.minecraft.world.phys.Vec3(0, 0.05, 0));
        Fx.spawn(level, Fx.particle(FxKind.MOTE).color(0xC8C0C0).size(0.05f, 0).life(14)
                .gravity(-0.06f).drag(0.9f).build(), head, 6, 0.25, 0.03);
        Sfx.play(level, head, SHRUG, 0.8f);
        ctx.actionBar(e.getName().getString() + " shrugs off the poison", 0xB8B0B0);
    }

    // =====================================================================
    //  Piercing Blood - Convergence orb, then a supersonic beam ricocheting
    //  off walls; at high power it BORES the terrain.
    // =====================================================================

    /** Convergence: blood streams from both hands into the orb between the palms. */
    private static void piercingCharging(MoveContext ctx) {
        ServerLevel level = ctx.level();
        final float ch = ctx.charge(); final int t = ctx.ticks(); final Vec3 orb = palms(ctx);
        if (t % 2 == 0) { Fx.spawn(level, stream(orb, 7), ctx.hand(true), 2, 0.06, 0); Fx.spawn(level, stream(orb, 7), ctx.hand(false), 2, 0.06, 0); }
        if (t % 10 == 0) Sfx.play(level, orb, PULSE, 0.5f, 0.85f + 0.5f * ch);
        if (t == 12) { Sfx.play(level, orb, CONVERGE, 0.8f); ctx.actionBar("Convergence", HOT); }
        if (t == 38 && ctx.player() != null) Fx.flare(level, orb, HOT, 0.5f, 6);
        if (ch >= 1f && t % 4 == 0) Fx.sparks(level, orb, Vec3.ZERO, HOT, 2, 0.08f, 1f);
    }

    static final Sfx.Cue BEAM_HISS = Sfx.cue("blood_beam_hiss",
            Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 0.35f, 1.9f),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.5f, 1.7f),
            Sfx.layer(SoundEvents.BREEZE_IDLE_GROUND, 0.4f, 1.9f));
    static final Sfx.Cue BEAM_BOOM = Sfx.cue("blood_beam_boom",
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.3f, 1.9f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.5f, 1.4f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.2f, 1.9f));

    /** Walls met at a shallower angle than this deflect the beam. */
    public static final double RICOCHET_DEG = 45;

    /** Channel switch: the first CONVERGE_TICKS ticks charge the orb, the next two release it,
     *  and from then on the beam runs every tick. */
    private static void piercing(MoveContext ctx) {
        final int t = ctx.ticks();
        // During convergence a fresh context is built whose charge runs from 1/14 on tick 0 up to
        // exactly 1 on tick 13, because the channel context carries no charge of its own; the
        // trailing null is passed where the charge visuals do not need it.
        if (t < CONVERGE_TICKS) { piercingCharging(new MoveContext(ctx.caster(), ctx.data(),
                ctx.technique(), ctx.move(), Math.min(1f, (t + 1) / (float) CONVERGE_TICKS), t, null)); return; }
        // Ticks 14 and 15 both run the release, so the recoil, hitstop and blood price of 1.5
        // happen twice; there is no return here, so the beam also starts on tick 14 with index 0.
        if (t < CONVERGE_TICKS + 2) piercingRelease(ctx);
        // The beam index starts at 0 on the first release tick, so every modulo gate in pierceTick
        // lines up with the moment the beam leaves the palms.
        pierceTick(ctx, t - CONVERGE_TICKS);
    }

    /** The release: recoil, a thin hitstop, the cast pose held for the beam, and the first
     *  price in blood. */
    private static void piercingRelease(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        final Vec3 look = ctx.look();
        final Vec3 from = palms(ctx).add(look.scale(0.2));
        Sfx.play(level, from, PIERCE, 1.6f);
        ServerPlayer sp = ctx.player();
        if (sp != null) { Fx.kick(sp, 70); Fx.hitStop(sp, 2, 50); Fx.speedLines(sp, 0xFF3040, 0.35f, 8); Fx.chroma(sp, 6, 40); com.melberel.jjk.fx.Anim.play(sp, "bm_piercing_hold"); }
        else if (c instanceof com.melberel.jjk.entity.npc.SorcererNpc npc) npc.castAnim("bm_piercing_hold", true);
        bleed(ctx, 1.5f);
    }

    /** The bounce budget from the config; 3 while the config isn't loaded. */
    static int maxBounces() { try { return com.melberel.jjk.Config.PIERCING_BLOOD_BOUNCES.get(); } catch (IllegalStateException notLoaded) { return 3; } }

    /** The beam's most recent path, set by {@code pierceTick}. */
    public static java.util.List<Vec3> lastPath = java.util.List.of();

    public static java.util.List<Vec3> beamPath(net.minecraft.world.level.Level level, LivingEntity c,
                                                final Vec3 from, final Vec3 dir,
                                                double range, boolean bore) {
        java.util.List<Vec3> pts = new java.util.ArrayList<>();
        pts.add(from);
        Vec3 at = from, d = dir.normalize();
        double left = range;
        final int bounces = maxBounces();
        final double sinMax = Math.sin(Math.toRadians(RICOCHET_DEG));
        for (int k = 0; ; k++) {
            Vec3 end = at.add(d.scale(left));
            net.minecraft.world.phys.BlockHitResult hit = Aim.clip(level,
                    at.add(d.scale(k == 0 ? 0 : 0.05)), end, c);
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
                // Nothing in the way: end at the last loaded point along the ray.
                pts.add(Aim.loadedEnd(level, at, end));
                break;
            }
            Vec3 h = hit.getLocation();
            Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i());
            double glance = Math.abs(d.dot(n));
            // The beam stops here when the bounce budget is spent, when the wall is met too
            // head-on (|d·n| >= sin 45° ≈ 0.707, i.e. more than 45° off the face), or when the hit
            // lies within 0.2 blocks of the last point, which would otherwise loop on a corner.
            if (k >= bounces || glance >= sinMax || h.distanceTo(at) <= 0.2) {
                // A bore eats the wall instead of ending on it.
                pts.add(bore ? Aim.loadedEnd(level, at, end) : h);
                break;
            }
            pts.add(h);  // ricochet: reflect off the face
            // The remaining range shrinks with each bounce, so the whole polyline never exceeds
            // the requested range; a remainder under one block ends the path without adding
            // another point.
            left -= h.distanceTo(at);
            if (left < 1) break;
            // This is a mirror reflection, d - 2(d·n)n, where n is the axis-aligned unit normal of
            // the face that was hit.
            d = d.subtract(n.scale(2 * d.dot(n))).normalize();
            at = h.add(n.scale(0.06));  // step off the face so the next clip can't re-hit it
        }
        return pts;
    }

    /** One beam tick: re-aim, cut the path at blocking beams, bore terrain, draw the beam,
     *  spatter, sounds, and every PIERCE_EVERY ticks sweep mobs along the whole path. */
    private static void pierceTick(MoveContext ctx, int i) {
        ServerLevel level = ctx.level(); LivingEntity c = ctx.caster();
        final float p = ctx.power(); final Vec3 look = ctx.look();
        final Vec3 from = palms(ctx).add(look.scale(0.2));
        final boolean bore = p >= 1.4f;  // stronger beams bore through terrain
        // The path is rebuilt from the live look every tick, so the beam follows the caster's aim
        // instead of staying fixed at the release direction.
        List<Vec3> path = beamPath(level, c, from, look, 400, bore);
        final float BEAM_DPS = 13f;
        boolean cut = false;
        for (int k = 1; k < path.size(); k++) {
            Vec3 a = path.get(k - 1), b = path.get(k);
            Vec3 s = com.melberel.jjk.technique.limitless.InfinityHold.stopBeam(c, a, b, 0xC8182A, BEAM_DPS);
            // The first segment that another technique stops cuts the path there; everything after
            // it is dropped, and the cut flag later changes how the beam is drawn.
            if (s.distanceToSqr(b) > 1e-4) { path = new ArrayList<>(path.subList(0, k)); path.add(s); cut = true; break; }
        }
        // BEAM CLASH - the beam meets somebody else's beam somewhere along the first segment.
        double l0 = from.distanceTo(path.get(1));
        double cap = com.melberel.jjk.technique.BeamClash.reach(c, from, look, l0, 30f * p, RED, 3);
        // A clash shorter than the first segment replaces the whole path with one straight segment
        // of length cap, discarding any ricochets.
        if (cap < l0 - 0.05) { path = new ArrayList<>(List.of(from, from.add(look.scale(cap)))); cut = true; }
        lastPath = path;
        Vec3 to = path.getLast();
        // THE BORE - on the first two beam ticks, carve a tube along the last segment.
        if (bore && i < 2) {
            Vec3 a = path.get(path.size() - 2);
            Vec3 dl = to.subtract(a).normalize();
            // The radius grows with power from the 1.4 bore threshold: p = 1.4 gives 0.96, p = 2.0
            // gives 1.2, and the width is capped at 1.5 from p = 2.75 upward.
            double radius = Math.min(1.5, 0.8 + (p - 1f) * 0.4);  // wider with more power
            Oomph.eraseTube(level, a.add(dl.scale(radius + (path.size() == 2 ? 1.5 : 0.6))),
                    to, radius);
        }
        // Slowness is reapplied for 6 ticks on every beam tick, so the caster stays slowed only
        // while the beam is held.
        c.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 2, false, false, false));

        // Beam visuals - one set piece per segment, re-sent every 4th tick.
        if (i % 4 == 0) {
            double total = 0;
            for (int k = 1; k < path.size(); k++) total += path.get(k).distanceTo(path.get(k - 1));
            // The flag sent to the client encodes the beam state: a negative value means the beam
            // was cut, and its magnitude is the path length (at least 0.3); 0.5 means it is
            // boring; 0 means a plain beam.
            float flags = cut ? -(float) Math.max(0.3, total) : bore ? 0.5f : 0f;
            float w = 0.16f;  // beam half-width in blocks
            com.melberel.jjk.fx.SetPiece.send(level, com.melberel.jjk.fx.SetPiece.BLOOD_BEAM,
                    from, path.get(1), w, c.getId(), flags, 7, 0xC8142A, 0xFF5060);
            for (int k = 2; k < path.size(); k++)
                com.melberel.jjk.fx.SetPiece.send(level, com.melberel.jjk.fx.SetPiece.BLOOD_BEAM,
                        path.get(k - 1), path.get(k), w, -(c.getId() * 16 + k), 2f, 7, 0xC8142A, 0xFF5060);
        }
        if (i % 6 == 0) {  // spatter at the end and at the ricochet points
            Fx.impact(level, to, look, RED, 1f);
            splash(level, to, 10, 0.4f);
            for (int k = 1; k < path.size() - 1; k++) {
                splash(level, path.get(k), 6, 0.3f);
                Fx.sparks(level, path.get(k), Vec3.ZERO, RED, 4, 0.3f, 1f);
            }
        }

        if (i % 6 == 2) Sfx.play(level, from, BEAM_HISS, 0.8f);
        if (i % 20 == 10) Sfx.play(level, from.add(look.scale(6)), BEAM_BOOM, 0.9f);
        if (i % 20 == 19) bleed(ctx, 0.5f);

        // Damage is applied only every 4th beam tick, which gives the "every 0.2 s" rate listed in
        // the move description, at 2.86 per hit.
        if (i % PIERCE_EVERY != 0) return;
        Set<LivingEntity> hit = new HashSet<>();
        for (int k = 1; k < path.size(); k++) {
            Vec3 a = path.get(k - 1), b = path.get(k);
            Vec3 seg = b.subtract(a).normalize();
            // The first segment is swept from the eye rather than from the palms, so mobs right
            // next to the caster's face are still caught.
            for (LivingEntity e : Aim.along(level, k == 1 ? ctx.eye() : a, b, 0.8, c)) {
                // The set keeps an entity that stands on several segments (or is reached again
                // after a bounce) from being hit more than once in the same sweep.
                if (!hit.add(e)) continue;
                Hits.noFrames(e);
                ctx.damage(e, 2.86f);
                ctx.knockFrom(e, a, 0.35, 0.03);
                // Poison is attempted every 12th tick, which is every third damage sweep.
                if (i % 12 == 0) poison(ctx, e, 60);
                Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
                Fx.burst(level, Fx.blood(1.2f), mid, 12, 0.3f);
                Fx.cone(level, Fx.blood(1.3f), mid.add(seg.scale(e.getBbWidth() * 0.5)), seg, 0.3f, 8, 0.9f);
                if (i % 8 == 0) Oomph.hit(c, e, seg, RED, 1f, false);
                if (i % 8 == 0) Sfx.play(level, mid, BLOOD_HIT, 1.0f);
            }
        }
    }

    // =====================================================================
    //  Slicing Exorcism - blood discs
    // =====================================================================

    private static void bloodDiscs(MoveContext ctx) {
        final LivingEntity c = ctx.caster(); ServerLevel level = ctx.level();
        final Vec3 look = ctx.look();
        final int count = ctx.power() >= 1.9f ? 5 : 3;
        // Windup: blood gathering at the hand with a heartbeat.
        Vec3 hand0 = ctx.hand(true);
        Oomph.windup(level, hand0, look, HOT, 5, 0.8f);
        Fx.spawn(level, stream(hand0, 6), hand0.add(0, -0.3, 0), 6, 0.15, 0);
        Sfx.play(level, hand0, PULSE, 0.6f, 1.3f);
        // The throw: a slash arc and the discs sound at the release frame.
        Scheduler.later(THROW_DELAY, () -> {
            if (!c.isAlive()) return;
            Vec3 l = ctx.look();
            Fx.slash(level, ctx.hand(true).add(l.scale(0.8)), l, 90, HOT, 0.9f, 5);
            Sfx.play(level, c.position(), DISCS, 1.0f);
            if (c instanceof ServerPlayer sp) Fx.kick(sp, 12);
        });
        for (int i = 0; i < count; i++) {
            final int n = i;
            // The discs leave one tick apart after the throw delay, and each re-reads the look
            // direction, so they follow aim changes made during the throw.
            Scheduler.later(THROW_DELAY + i, () -> {
                if (!c.isAlive()) return;
                // The discs spread 12° apart, centred on the look direction: with 3 discs the yaws
                // are -12°, 0° and +12°, and with 5 they are -24° through +24°.
                float yaw = (float) Math.toRadians((n - (count - 1) / 2.0) * 12);
                Vec3 dir = ctx.look().yRot(yaw);
                TechniqueProjectile disc = TechniqueProjectile.spawn(c,
                        TechniqueProjectile.Visual.SLASH, RED, 1.3f,
                        ctx.eye().add(dir.scale(0.8)).add(0, -0.2, 0),
                        dir.scale(2.4), 67, new TechniqueProjectile.Behavior() {
                            @Override public void onTick(TechniqueProjectile p, ServerLevel lvl) {
                                if (p.tickCount % 3 == 0) Fx.spawn(lvl, Fx.blood(0.9f),
                                        p.position(), 1, 0.15, 0);
                            }
                            @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity target) {
                                Hits.noFrames(target);
                                ctx.damage(target, 9f);
                                Vec3 mid = target.position().add(0, target.getBbHeight() * 0.5, 0);
                                Fx.slash(lvl, mid, p.getDeltaMovement(), n * 37f, HOT, 0.8f, 4);
                                Fx.burst(lvl, Fx.blood(1.3f), mid, 10, 0.3f);
                                Aim.addPush(target, p.getDeltaMovement().normalize().scale(0.25).add(0, 0.08, 0));
                                Oomph.hit(c, target, p.getDeltaMovement(), RED, 0.7f, false);
                                Sfx.play(lvl, mid, BLOOD_HIT, 0.8f, 1.15f);
                                // The projectile's damage field is used as a hit counter: a disc
                                // passes through its first two targets and is consumed on the
                                // third.
                                return (p.damage += 1f) >= 3f;
                            }
                            @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, net.minecraft.world.phys.BlockHitResult hit) {
                                com.melberel.jjk.util.Destruction.mow(lvl, hit.getLocation(), 1.5);
                                Fx.sparks(lvl, hit.getLocation(), new Vec3(hit.getDirection().getStepX(),
                                        hit.getDirection().getStepY(), hit.getDirection().getStepZ()), HOT, 6, 0.3f, 0.6f);
                                splash(lvl, hit.getLocation(), 10, 0.3f);
                                return true;
                            }
                        });
                // Alternate discs get a 20° roll so the fan does not render as identical parallel
                // blades.
                disc.roll(n % 2 == 0 ? 0f : 20f);
            });
        }
        bleed(ctx, 1f);
    }

    // =====================================================================
    //  Flowing Red Scale (toggle)
    // =====================================================================

    /** Red lightning racing under the skin - short strikes around the whole body. */
    private static void veins(ServerLevel level, LivingEntity c, int count) {
        var r = level.getRandom();
        double w = c.getBbWidth() * 0.55, h = c.getBbHeight();
        for (int i = 0; i < count; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            Vec3 at = c.position().add(Math.cos(a) * w, h * (0.35 + r.nextDouble() * 0.55),
                    Math.sin(a) * w);
            Vec3 to = at.add((r.nextDouble() - 0.5) * 0.25, 0.25 + r.nextDouble() * 0.3,
                    (r.nextDouble() - 0.5) * 0.25);
            Fx.lightning(level, at, to, 0xC0102A, 0.12f, true);
        }
    }

    private static void scalesToggle(MoveContext ctx, boolean on) {
        final LivingEntity c = ctx.caster(); final ServerLevel level = ctx.level();
        Vec3 chest = c.position().add(0, c.getBbHeight() * 0.6, 0);
        ServerPlayer sp = ctx.player();
        if (on) {
            bleed(ctx, 2f);  // opening the veins costs
            Sfx.play(level, chest, SCALE_ON, 1.0f);
            // a red shockwave around the body as the flow starts
            Oomph.shock3d(level, c.position().add(0, 0.1, 0), Fx.UP, RED, 2.8, 12);
            Fx.glow(level, chest, HOT, 1.4f, 10);
            Fx.aura(c, 0xC0142A, 40, 0.8f);
            veins(level, c, 4);
            Oomph.groundKick(level, c.position(), RED, 1.2f);
            if (sp != null) Fx.kick(sp, 20);
        } else {
            Fx.spawn(level, Fx.blood(1.1f), chest, 10, 0.3, 0.02);
            Fx.one(level, mist(0.5f, 24), chest, new Vec3(0, 0.02, 0));
            ctx.sound(SoundEvents.PLAYER_BREATH, 1f, 0.9f);
        }
    }

    private static void scalesTick(MoveContext ctx) {
        final LivingEntity c = ctx.caster(); final ServerLevel level = ctx.level();
        final int amp = ctx.power() >= 1.9f ? 1 : 0;
        c.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 12, 1 + amp, false, false, true));
        c.addEffect(new MobEffectInstance(MobEffects.SPEED, 12, 1, false, false, true));
        c.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12, amp, false, false, true));
        int t = ctx.ticks();
        if (t % 20 == 0) {
            Fx.aura(c, 0xC0142A, 26, 0.45f);
            // a LOW pulse - just loud enough to know the blood is running
            Sfx.play(level, c.position(), PULSE, 0.35f, 1.1f);
            Oomph.shock3d(level, c.position().add(0, 0.1, 0), Fx.UP, RED, 1.2, 10);  // chest thump
        }
        if (t % 8 == 4) veins(level, c, 2);
    }

    // =====================================================================
    //  Supernova - orbit, compress, burst outward
    // =====================================================================

    /** Rotates an orbit offset about the Y axis by {@code angle} and scales it to the radius. */
    private static net.minecraft.world.phys.Vec3 orbit(net.minecraft.world.phys.Vec3 o,
                                                       double angle, double radius) {
        return o.yRot((float) angle).scale(radius);
    }

    private static void supernova(MoveContext ctx) {
        ServerLevel level = ctx.level(); LivingEntity c = ctx.caster();
        var r = level.getRandom();
        // The sphere count rounds 4 × power, so power 1.0 gives 14 spheres and power 2.0 gives 18.
        int count = 10 + Math.round(4 * ctx.power());
        // Each sphere keeps a fixed direction so the orbit reads as real spheres on set
        // paths, not a smear of noise.
        java.util.List<Vec3> offsets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.5 + 0.15, r.nextGaussian());
            // A near-zero random direction is replaced by +X so that normalize never divides by
            // almost nothing.
            offsets.add(d.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : d.normalize());
        }
        bleed(ctx, 3f);
        Sfx.play(level, c.position(), NOVA_GATHER, 1.2f);
        // The angle is kept in a one-element array so the repeat task and the later burst share
        // the same accumulated value.
        final double[] angle = {0};
        Scheduler.repeat(12, t -> {
            if (!c.isAlive()) return false;
            Vec3 center = c.position().add(0, c.getBbHeight() * 0.55, 0);
            angle[0] += 0.12 + 0.03 * t;            // orbit accelerates...
            // The radius widens from 2.2 to 2.76 by t = 8, then drops by 0.35 per tick, reaching
            // 1.78 at t = 11.
            double rad = t < 9 ? 2.2 + 0.07 * t     // ...the orbit widens...
                    : 2.83 - 0.35 * (t - 8);        // ...then squeezes in
            // With 14 spheres the visible count goes 2, 4, 6 ... and reaches the full 14 by t = 6.
            int visible = Math.min(count, 2 + t * count / 7);  // gather up to the full count
            for (int i = 0; i < visible; i++) {
                Vec3 at = center.add(orbit(offsets.get(i), angle[0], rad));
                if ((t + i) % 2 == 0) Fx.one(level, liquid(0.2f, 3), at, Vec3.ZERO);
                if ((t + i) % 4 == 0) Fx.one(level, halo(0.5f, 4), at, Vec3.ZERO);
                if (i == visible - 1 && visible <= count && t < 7)
                    Fx.spawn(level, Fx.blood(0.8f), at, 3, 0.1, 0.02);  // the newest drop being pulled in
            }
            if (t % 3 == 0) Fx.one(level, squeeze(Fx.UP, 3.4f, 2.4f, 5), center, Vec3.ZERO);
            return true;
        });

        // The burst: each sphere leaves outward from the orbit position it had at the final angle.
        Scheduler.later(13, () -> {
            if (!c.isAlive()) return;
            Vec3 center = c.position().add(0, c.getBbHeight() * 0.55, 0);
            final float p = ctx.power();
            for (Vec3 o0 : offsets) {
                Vec3 o = o0.yRot((float) angle[0]);
                TechniqueProjectile.spawn(c, TechniqueProjectile.Visual.ORB, RED, 0.55f,
                        center.add(o.scale(2.4)), o.scale(1.7),
                        22, new TechniqueProjectile.Behavior() {
                            @Override public void onTick(TechniqueProjectile pr, ServerLevel lvl) {
                                if (pr.tickCount % 3 == 0) Fx.spawn(lvl, Fx.blood(0.9f), pr.position(), 1, 0.1, 0);
                            }
                            @Override public boolean onHitEntity(TechniqueProjectile pr, ServerLevel lvl, LivingEntity target) {
                                Hits.noFrames(target);
                                ctx.damage(target, 13f);
                                poison(ctx, target, 60);
                                pop(pr, lvl);
                                return true;
                            }
                            @Override public boolean onHitBlock(TechniqueProjectile pr, ServerLevel lvl, net.minecraft.world.phys.BlockHitResult hit) {
                                pop(pr, lvl);
                                return true;
                            }
                            private void pop(TechniqueProjectile pr, ServerLevel lvl) {
                                // The explosion strength is 1.5 + 0.6 × power, capped at 4
                                // (reached at power ≈ 4.17).
                                Oomph.explode(c, pr.position(), Math.min(4f, 1.5f + 0.6f * p), false);
                                splash(lvl, pr.position(), 14, 0.45f);
                            }
                        });
            }
            // the release detonates around you too - break whoever crowds the core
            for (LivingEntity e : ctx.around(center, 4.0)) {
                Hits.noFrames(e); ctx.damage(e, 8f);
                ctx.knockFrom(e, center, 1.2, 0.4);
                Oomph.stagger(e, 1.4f);
            }
            Fx.flash(level, center, HOT, 2.2f, 8);
            Oomph.shock3d(level, center, Fx.UP, RED, 6, 14);
            Vec3 axis = ctx.look();
            Scheduler.later(2, () -> Oomph.shock3d(level, center, axis, HOT, 4.5, 12));  // along the look axis
            Fx.sparks(level, center, Vec3.ZERO, HOT, 24, 0.7f, 1f);
            Sfx.play(level, center, NOVA_BURST, 1.6f);
            Fx.punchNear(level, center, 18, 0.55f);
            Fx.sphere(level, Fx.blood(1.4f), center, 2.5, 40, 0.5f);
            Scheduler.later(3, () -> Fx.sphere(level, mist(1.0f, 40), center, 2.2, 10, 0.05f));
        });
    }

    // =====================================================================
    //  Blood Meteorite (charge)
    // =====================================================================

    /** The gathering mass hangs overhead and rises as you charge. */
    private static Vec3 meteorPos(LivingEntity c, float ch) {
        return c.position().add(0, c.getBbHeight() + 2.5 + ch * 2.0f, 0);
    }

    /** Charging: the mass growing overhead, compressing inward, blood streaming up from
     *  your hand, and a slow heartbeat. */
    private static void meteorCharging(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster(); final float ch = ctx.charge(); int t = ctx.ticks();
        Vec3 above = meteorPos(c, ch);
        float size = 0.6f + ch * 2.2f;
        if (t % 2 == 0) {  // the gathering GLOBULE - liquid with a red halo, not a particle cloud
            Fx.one(level, liquid(size * 0.75f, 3), above, Vec3.ZERO);
            Fx.one(level, halo(size * 1.5f, 3), above, Vec3.ZERO);
        }
        if (t % 3 == 0) Fx.spawn(level, stream(above, 10), ctx.hand(true), 4, 0.1, 0.05);
        if (t % 6 == 0) Fx.one(level, squeeze(Fx.UP, size * 1.4f + 1.2f, size * 0.8f, 8), above, Vec3.ZERO);
        if (t % 4 == 0) Fx.sphere(level, Fx.blood(1.2f), above, size * 0.8, 6, 0.02f);
        if (t % 10 == 0) Sfx.play(level, above, PULSE, 0.9f, 0.6f + ch * 0.4f);   // heartbeat rising
    }

    private static void bloodMeteor(MoveContext ctx) {
        ServerLevel level = ctx.level(); LivingEntity c = ctx.caster();
        final float ch = ctx.charge(), p = ctx.power();
        Vec3 start = meteorPos(c, ch);
        // The mass flies straight at the aim point; its speed follows the distance
        // (between 1.5 and 4 blocks per tick) and it lives long enough to arrive.
        Vec3 target = ctx.aimPoint(400);
        double dist = target.distanceTo(start);
        // Speed is the distance divided by 40, clamped to 1.5–4 blocks per tick: a 100-block shot
        // flies at 2.5 and arrives in 40 ticks.
        double speed = Math.max(1.5, Math.min(4.0, dist / 40.0));
        Vec3 vel = target.subtract(start).normalize().scale(speed);
        // The lifetime covers the flight time plus 20 spare ticks, with a floor of 80, so expiry
        // triggers the landing only if nothing was hit first.
        int life = Math.max(80, (int) Math.ceil(dist / speed) + 20);
        // The radius is 5 + 3 × charge × power, for example 11 at full charge and power 2.
        double radius = 5 + 3 * ch * p;
        // Mark the impact point on the ground at cast.
        Fx.one(level, Fx.particle(FxKind.GLOW).color(HOT).to(RED)
                .size(0.5f * ((float) radius * 1.25f), 0.5f * ((float) radius * 0.9f)).life(30).hold().build(),
                target.add(0, 0.15, 0), Vec3.ZERO);
        final boolean[] done = {false};
        TechniqueProjectile.spawn(c, TechniqueProjectile.Visual.ORB, RED, 2.2f + 2.2f * ch,
                start, vel, life, new TechniqueProjectile.Behavior() {
                    @Override public void onTick(TechniqueProjectile pr, ServerLevel level) {
                        // Thick streaming blood, denser the more the mass was charged.
                        Fx.spawn(level, Fx.blood(2.0f), pr.position(), 4, 0.6 + ch, 0.02);
                        if (pr.tickCount % 2 == 0) Fx.one(level, liquid(1f + ch, 3), pr.position(), Vec3.ZERO);
                        if (pr.tickCount % 3 == 0) Fx.one(level, mist(0.8f + ch, 30), pr.position(), Vec3.ZERO);
                    }
                    @Override public boolean onHitEntity(TechniqueProjectile pr, ServerLevel level, LivingEntity hit) {
                        impact(pr, level); return true;
                    }
                    @Override public boolean onHitBlock(TechniqueProjectile pr, ServerLevel level, net.minecraft.world.phys.BlockHitResult hit) {
                        impact(pr, level); return true;
                    }
                    @Override public void onExpire(TechniqueProjectile pr, ServerLevel level) {
                        impact(pr, level);
                    }
                    // The spell's ONLY landing - fires exactly once (entity/block/expire).
                    private void impact(TechniqueProjectile pr, ServerLevel level) {
                        // Hit and expire can both reach this method, so the flag makes sure the
                        // crater, damage and effects run only once.
                        if (done[0]) return; done[0] = true;
                        Vec3 at = pr.position();
                        Oomph.explode(c, at, Math.min(12f, 5f + 3f * ch * p), false);
                        // The crater first (size follows your charge), then the rubble
                        // thrown out of it.
                        Oomph.crater(level, at, radius, 3f + 2f * ch * p);
                        Oomph.debris(level, at, radius, (int) (25f + 30f * ch), 0.8, 1.1);
                        // The damage reaches 2 blocks past the crater radius.
                        for (LivingEntity e : Aim.around(level, at, radius + 2, c)) {
                            Hits.noFrames(e); ctx.damage(e, 24f + 10f * ch);
                            ctx.knockFrom(e, at, 1.4, 0.7);
                        }
                        // A two-wave shockwave - red, then a wider dark one a few ticks behind it.
                        Fx.flash(level, at, HOT, 3.5f + 2f * ch, 10);
                        Oomph.shock3d(level, at, Fx.UP, RED, radius * 1.6, 18);
                        Scheduler.later(3, () -> Oomph.shock3d(level, at, Fx.UP, 0x7A0A16, radius * 2.2, 24));
                        Sfx.play(level, at, SPLASHDOWN, 2.5f);
                        splash(level, at, 70, 1.4f);
                        Fx.disc(level, Fx.blood(2.5f), at, radius * 1.4, 90, 0.9f);
                        // Aftermath: blood falling back down and mist over the crater.
                        Scheduler.repeat(24, t -> {
                            if (t % 3 == 0) Fx.spawn(level, Fx.blood(1.6f), at.add(0, 7, 0), 10, radius * 0.6, 0);
                            if (t % 8 == 0) Fx.smoke(level, at.add(0, 1, 0), MIST, 6, radius * 0.6);
                            return true;
                        });
                    }
                });
        ctx.sound(SoundEvents.WITHER_SHOOT, 1.2f, 0.6f);
        bleed(ctx, 4f);
    }

    // =====================================================================
    //  Blood Rain - a storm of spears over a wide area
    // =====================================================================

    private static void bloodRain(MoveContext ctx) {
        ServerLevel level = ctx.level(); LivingEntity c = ctx.caster(); final float p = ctx.power();
        // The storm centres on the aim point, cut at the last loaded point.
        Vec3 center = Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160));
        double radius = 22;
        double high = center.y + 30;
        // The cloud forms above the spawn height of the spears.
        Vec3 sky = new Vec3(center.x, high + 2, center.z);
        bleed(ctx, 6f);  // a storm costs in proportion
        // The gather - a blood column rising from the caster.
        Vec3 base = c.position().add(0, 1.2, 0);
        Fx.beam(level, base, base.add(0, 30, 0), 0xC0102A, 0.35f, 14);
        Fx.flash(level, base.add(0, 1, 0), HOT, 1.2f, 8);
        Sfx.play(level, base, NOVA_GATHER, 1.6f, 0.8f);
        ctx.sound(SoundEvents.WARDEN_HEARTBEAT, 3f, 0.5f);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(HOT).to(RED)
                .size(0.5f * ((float) radius * 1.25f)).life(90).hold().build(), center.add(0, 0.2, 0), net.minecraft.world.phys.Vec3.ZERO);

        // The CLOUD - a smoke deck above the target area; the spears fall from it.
        FxOptions cloud = Fx.particle(FxKind.SMOKE).color(0x3A0508).to(0x1A0204)
                .size(1.5f, 3f).life(60).drag(0.95f).dark().build();
        Scheduler.repeat(80, t -> {
            if (t % 10 == 0) {
                Fx.disc(level, cloud, sky, radius, 40, 0.02f);
                Fx.sound(level, center, net.minecraft.sounds.SoundEvents.WEATHER_RAIN, 2f, 0.6f);
            }
            // The storm runs 80 ticks; spears fall from tick 10 onward, alternating 2 and 1 per
            // tick, which is about 105 spears in all.
            if (t < 10) return true;   // the spears spawn once the cloud has formed
            int spears = t % 2 == 0 ? 2 : 1;
            var r = level.getRandom();
            for (int i = 0; i < spears; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform value spreads the spears evenly over the
                // disc's area instead of bunching them at the centre.
                double d = Math.sqrt(r.nextDouble()) * radius;
                Vec3 from = new Vec3(center.x + Math.cos(a) * d, high, center.z + Math.sin(a) * d);
                // 30% of the spears are heavy: bigger, and they hit harder.
                Vec3 vel = new Vec3(r.nextGaussian() * 0.1, -2.6, r.nextGaussian() * 0.1);
                boolean heavy = r.nextFloat() < 0.3f;
                FxOptions streak = Fx.particle(FxKind.SPARK).color(HOT).to(RED)
                        .size(heavy ? 1.3f : 0.9f).life(3).along(vel).hold().build();
                TechniqueProjectile.spawn(c, TechniqueProjectile.Visual.ORB, RED, heavy ? 0.7f : 0.45f,
                        from, vel, 45, new TechniqueProjectile.Behavior() {
                            @Override public void onTick(TechniqueProjectile pr, ServerLevel lvl) {
                                // every 2nd tick so the downpour holds its shape
                                if (pr.tickCount % 2 == 0) Fx.one(lvl, streak, pr.position().add(0, 1.2, 0),
                                        pr.getDeltaMovement().scale(0.5));
                            }
                            @Override public boolean onHitEntity(TechniqueProjectile pr, ServerLevel lvl, LivingEntity target) {
                                Hits.noFrames(target); ctx.damage(target, heavy ? 18f : 12f);
                                land(pr, lvl); return true;
                            }
                            @Override public boolean onHitBlock(TechniqueProjectile pr, ServerLevel lvl, net.minecraft.world.phys.BlockHitResult hit) {
                                land(pr, lvl); return true;
                            }
                            private void land(TechniqueProjectile pr, ServerLevel lvl) {
                                // The explosion strength is 1.6 × power for a light spear, capped
                                // at 3, and 2.5 × power for a heavy one, capped at 5.
                                Oomph.explode(c, pr.position(), Math.min(heavy ? 5f : 3f, (heavy ? 2.5f : 1.6f) * p), false);
                                splash(lvl, pr.position(), 10, 0.5f);
                            }
                        });
            }
            // The storm stops early if the caster dies; the cloud stops with it.
            return c.isAlive();
        });
    }

    // =====================================================================
    //  Passive hooks
    // =====================================================================

    /** Blood Control's once-a-second beat: the blood quirks, then poison and wither are purged.
     *  The ward itself is data. */
    private static void bloodControl(LivingEntity user, SorcererData d) {
        // This runs once every 20 ticks of the user's own tick count, not on every tick.
        if (user.tickCount % 20 != 0) return;
        BloodQuirks.tick(user, d);
        if (user.hasEffect(MobEffects.POISON) || user.hasEffect(MobEffects.WITHER)) {
            user.removeEffect(MobEffects.POISON);
            user.removeEffect(MobEffects.WITHER);
            Passive.trace(user, "blood control purges poison");
        }
    }

    /** The passive's damage half: Blood Clot. A hit that leaves you below 30% health without
     *  killing you clots the wound - a small self-heal on a cooldown. */
    private static float bloodClot(LivingEntity victim, SorcererData d,
                                   net.minecraft.world.damagesource.DamageSource source, float amount) {
        // The clot triggers only for a hit that lands health strictly between 0 and 30% of max; a
        // lethal hit and a hit that stays above the threshold both pass through untouched.
        if (victim.getHealth() - amount >= victim.getMaxHealth() * 0.30f
                || victim.getHealth() - amount <= 0f) return amount;
        if (Passive.ready(victim, "blood_clot") && victim.level() instanceof ServerLevel level) {
            // The cooldown is 400 ticks, matching the 20 s shown in the passive text, and it
            // starts when the clot triggers, before the heal lands.
            Passive.cooldown(victim, "blood_clot", 400);
            float heal = Passive.grow(d, 4f, 7f);
            // The heal lands one tick later, outside the damage hook.
            Scheduler.later(1, () -> {
                if (!victim.isAlive()) return;
                victim.heal(heal);
                Vec3 c = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
                Fx.spawn(level, Fx.dust(RED, 0.7f), c, 10, 0.3, 0.02);
                Fx.one(level, Fx.particle(FxKind.RING).color(PINK).to(DARK).size(0.8f, 0.1f).life(8).easeIn().build(), c, net.minecraft.world.phys.Vec3.ZERO);
                Fx.sound(level, c, net.minecraft.sounds.SoundEvents.HONEY_BLOCK_SLIDE, 0.7f, 0.6f);
                Fx.sound(level, c, net.minecraft.sounds.SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, 0.3f, 0.7f);
            });
            Passive.trace(victim, String.format("blood clot +%.1f", heal));
        }
        // The damage is never reduced; the clot only heals after the hit.
        return amount;
    }
}
