package com.melberel.jjk.technique.cursedspeech;

import com.melberel.jjk.econ.effect.CursedEffects;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Cursed Speech - a spoken command that affects everything in a cone ahead of the caster.
 * Weak targets obey fully, tough targets resist, and every word tears at the speaker's throat.
 */
public class CursedSpeechTechnique extends CursedTechnique {

    public static final int PALE = 0xD8D8E8;
    public static final int VIOLET = 0x7A5AAA;
    /** Warm lilac: the voice's residue that clings to the victim after the word lands. */
    private static final int LILAC = 0xB8A6E8;

    private static final int THROAT = 0x8A1010;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    @FunctionalInterface
    private interface Command {
        void apply(MoveContext ctx, LivingEntity victim, float scale);
    }

    // Wraps a sound event (or its holder) as a supplier.
    private static java.util.function.Supplier<SoundEvent> soundOf(SoundEvent s) {
        // The first overload wraps a resolved event. The second reads the holder each time it is
        // called.
        return () -> s;
    }

    private static java.util.function.Supplier<SoundEvent> soundOf(Holder<SoundEvent> h) {
        return h::value;
    }

    private static Sfx.Layer layerOf(Supplier<SoundEvent> s, float volume, float pitch, int delay) {
        // Every layer built here has the same 0.05 value in the fourth slot. Only volume, pitch
        // and delay vary.
        return new Sfx.Layer(s, volume, pitch, 0.05f, delay);
    }

    /** The user sucking in air before the word. */
    static final Sfx.Cue INHALE = Sfx.cue("speech_inhale",
            Sfx.layer(SoundEvents.PLAYER_BREATH, 0.8f, 0.80f),
            Sfx.layer(SoundEvents.BREEZE_INHALE, 0.35f, 0.70f));

    /** The word itself. */
    static final Sfx.Cue VOICE = Sfx.cue("speech_voice",
            Sfx.layer(SoundEvents.EVOKER_CAST_SPELL, 1.0f, 0.60f),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.7f, 1.35f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.5f, 1.30f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.6f, 0.80f),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.3f, 1.35f, 4),
            Sfx.layer(SoundEvents.EVOKER_CAST_SPELL, 0.3f, 0.60f, 5));
    /** The heavier tiers: the word carries weight. */
    static final Sfx.Cue VOICE_HEAVY = Sfx.cue("speech_voice_heavy",
            Sfx.layer(SoundEvents.EVOKER_CAST_SPELL, 1.4f, 0.50f),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.0f, 1.10f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.7f, 1.10f),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.7f, 1.30f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.9f, 0.70f),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.45f, 1.10f, 4),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.20f, 1.10f, 8));
    static final Sfx.Cue VOICE_MAX = Sfx.cue("speech_voice_max",
            Sfx.layer(SoundEvents.EVOKER_CAST_SPELL, 1.8f, 0.50f),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.3f, 0.95f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.4f, 0.70f),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.4f, 0.90f),
            Sfx.layer(SoundEvents.ENDER_DRAGON_GROWL, 0.7f, 1.40f),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 0.90f, 3),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6f, 0.95f, 4),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.35f, 0.95f, 8),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.18f, 0.95f, 12));
    /** Chains: the word as restraint. */
    static final Sfx.Cue BIND = Sfx.cue("speech_bind",
            Sfx.layer(SoundEvents.CHAIN_PLACE, 1.0f, 0.60f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.6f, 1.20f),
            Sfx.layer(SoundEvents.CHAIN_BREAK, 0.4f, 1.30f, 1));
    /** Dark and down: the word pressing you under. */
    static final Sfx.Cue SLEEP = Sfx.cue("speech_sleep",
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.8f, 0.55f),
            Sfx.layer(SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, 0.5f, 0.70f, 2),
            Sfx.layer(SoundEvents.PHANTOM_AMBIENT, 0.25f, 0.50f, 3));
    /** The word as a fist: forged weight slamming the ground. */
    static final Sfx.Cue CRUSH = Sfx.cue("speech_crush",
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.8f, 0.55f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.3f, 0.60f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.7f, 1.10f),
            Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.8f, 0.80f));
    /** Wringing: wood snapping, bone groaning, a crit. */
    static final Sfx.Cue TWIST = Sfx.cue("speech_twist",
            Sfx.layer(SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 0.9f, 0.60f),
            Sfx.layer(SoundEvents.SKELETON_HURT, 0.8f, 0.50f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 0.50f, 1),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 0.5f, 0.80f, 2));
    /** A murmured word: almost inaudible, a whisper and a breath. */
    static final Sfx.Cue MURMUR = Sfx.cue("speech_murmur",
            Sfx.layer(SoundEvents.EVOKER_CAST_SPELL, 0.25f, 0.90f),
            Sfx.layer(SoundEvents.PLAYER_BREATH, 0.35f, 0.80f),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.06f, 1.60f, 2));
    /** The backlash: a hurt sound that is really a cough dragged up out of a torn throat. */
    static final Sfx.Cue COUGH = Sfx.cue("speech_cough",
            Sfx.layer(SoundEvents.PLAYER_HURT, 0.8f, 0.85f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_WEAK, 0.3f, 1.60f),
            Sfx.layer(SoundEvents.PLAYER_BREATH, 0.5f, 0.70f, 4));

    public CursedSpeechTechnique() {
        super("cursed_speech", "Cursed Speech");
        description("Speak a command and everything in front of you obeys. Strong targets resist, and every word hurts your throat.");
        colors(PALE, VIOLET);
        passive(Passive.of("Lingering Words",
                        "Every few seconds your next melee hit carries a quiet \"Stop\": the target freezes for a moment.")
                .tick(CursedSpeechTechnique::lingeringReady)
                .onAttack(CursedSpeechTechnique::lingeringWords));
        weight(7);

        Oomph.init();

        // === LOW (grade 4) - small voice, small demand, small backlash ===

        addMove(Move.tap("dont_move", "Don't Move")
                .desc("Everything in front of you freezes in place")
                .unlock(Grade.GRADE_4).cost(20).cooldownSeconds(6).anim("cs_dont_move")
                .releaseDelay(3)
                .onCast(ctx -> speak(ctx, "DON'T MOVE", 1.0f, 14, 35, CursedSpeechTechnique::dontMove)));

        addMove(Move.tap("run_away", "Run Away")
                .desc("Everything in front of you is thrown back and flees")
                .unlock(Grade.GRADE_4).cost(20).cooldownSeconds(6).anim("cs_run_away")
                .releaseDelay(3)
                .onCast(ctx -> speak(ctx, "RUN AWAY", 1.0f, 14, 35, CursedSpeechTechnique::runAway)));

        // === MID (grade 3) ===

        addMove(Move.tap("sleep", "Sleep")
                .desc("Everything in front of you collapses asleep, drowsy and sluggish")
                .unlock(Grade.GRADE_3).cost(40).cooldownSeconds(12).anim("cs_sleep")
                .releaseDelay(3)
                .onCast(ctx -> speak(ctx, "SLEEP", 2.0f, 16, 35, CursedSpeechTechnique::sleep)));

        addMove(Move.tap("get_crushed", "Get Crushed")
                .desc("Everything in front of you is slammed into the ground hard enough to leave a crater")
                .unlock(Grade.GRADE_3).cost(45).cooldownSeconds(10).damage(18, "AoE").anim("cs_get_crushed")
                .releaseDelay(3)
                .onCast(ctx -> speak(ctx, "GET CRUSHED", 2.5f, 16, 35, CursedSpeechTechnique::crush)));

        // === HIGH (grade 2-1) ===

        addMove(Move.tap("blast_away", "Blast Away")
                .desc("Everything in front of you is launched far away and explodes where it lands")
                .unlock(Grade.GRADE_2).cost(90).cooldownSeconds(16).damage(24, "AoE").anim("cs_blast_away")
                .releaseDelay(3)
                .onCast(ctx -> speak(ctx, "BLAST AWAY", 4.0f, 20, 40, CursedSpeechTechnique::blastAway)));

        addMove(Move.tap("twist", "Twist")
                .desc("Everything in front of you is wrung like a rag")
                .unlock(Grade.GRADE_1).cost(150).cooldownSeconds(22).damage(50, "AoE").anim("cs_twist")
                .releaseDelay(6)
                .onCast(ctx -> speak(ctx, "TWIST", 6.0f, 22, 40, CursedSpeechTechnique::twist)));

        // === SPECIAL ===

        addMove(Move.tap("explode", "Explode")
                .desc("Everything in front of you blows apart. The backlash is brutal")
                .unlock(Grade.SPECIAL).cost(320).cooldownSeconds(60).damage(100, "AoE").anim("cs_explode")
                .releaseDelay(8)
                .onCast(ctx -> speak(ctx, "EXPLODE", 10.0f, 32, 50, CursedSpeechTechnique::explode)));
    }

    // ================================================================ stagecraft

    /** Where the words leave: just below the eyes, a little forward. */
    private static Vec3 mouth(MoveContext ctx) {
        return ctx.eye().add(0, -0.15, 0).add(ctx.look().scale(0.3));
    }

    /** Middle of the entity's bounding box. */
    private static Vec3 chest(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /** A rune glyph particle fading from one color to another. */
    private static FxOptions glyph(int from, int to, float size, int life) {
        return Fx.particle(FxKind.GLYPH).color(from).to(to)
                .size(size, size * 0.4f).life(life).drag(0.9f).easeOut().hold().build();
    }

    /** The mouth-seal: a glyph pair across the mouth with a glow and a core just in front of it. */
    private static void crest(ServerLevel level, Vec3 at, Vec3 look, float p, int life) {
        Vec3 side = look.cross(UP);
        // When looking straight up or down, the cross product with UP is about zero, so a fixed X
        // axis is used to place the seal pair.
        side = (side.lengthSqr() < 1.0e-4) ? new Vec3(1, 0, 0) : side.normalize();
        FxOptions seal = Fx.particle(FxKind.GLYPH).color(0xFFFFFF).to(VIOLET)
                .size(0f, 0.09f + 0.03f * p).life(life).pop().hold().build();
        Fx.one(level, seal, at.add(side.scale(0.14)), Vec3.ZERO);
        Fx.one(level, seal, at.subtract(side.scale(0.14)), Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(LILAC).to(VIOLET)
                .size(0.025f, 0.5f * ((0.18f + 0.08f * p) / 0.8f)).life(life).pop().hold().build(),
                at.add(look.scale(0.15)), Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.CORE).color(0xFFFFFF).to(LILAC)
                .size(0.03f + 0.01f * p).life(life).hold().build(), at.add(look.scale(0.16)), Vec3.ZERO);
    }

    /**
     * The shared shape of every move: the crest builds on the mouth, the word lands, then the cone
     * floods with pale runes and the toughness curve decides how strongly each target obeys.
     */
    private static void speak(MoveContext ctx, String word, float strength, double range, double angleDeg, Command command) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        // p normalizes strength onto 0..1, reaching 1 at Explode's strength of 10. Every visual
        // and sound scale below is built from p, so strengths above 10 add nothing to them.
        float p = Math.min(1f, strength / 10f);
        // The breath is longer for stronger words: 3 ticks below strength 6, 6 ticks from 6
        // (Twist), and 8 at 10 (Explode).
        int windup = strength >= 10 ? 8 : strength >= 6 ? 6 : 3;

        // Windup: air drawn in, and the crest forming on the mouth.
        crest(level, mouth(ctx), ctx.look(), 1 + p * 2, windup + 6);
        Fx.gather(level, mouth(ctx), LILAC, 1 + p * 2, 5 + (int) (p * 10), windup + 2);
        Sfx.play(level, caster.position(), INHALE, 0.8f + p * 0.6f, 1.10f - p * 0.3f);

        // The word itself, landing after the breath.
        ServerPlayer sp = ctx.player();
        com.melberel.jjk.util.Scheduler.later(windup, () -> {
            // The word lands windup ticks later, so the caster may have died in between. In that
            // case no effects, commands or backlash happen.
            if (!caster.isAlive()) return;
            // Mouth and look are read again here rather than reused from the windup, so the cone
            // follows wherever the caster turned during the breath.
            Vec3 at = mouth(ctx);
            Vec3 look = ctx.look();

            title(level, caster.position(), word, strength);
            ctx.actionBar("「 " + word + " 」", PALE);
            if (sp != null) Speech.callout(sp, word + "!");
            Sfx.play(level, caster.position(), strength >= 6 ? VOICE_MAX : strength >= 2.5f ? VOICE_HEAVY : VOICE,
                    1.4f + p * 1.6f, 1.05f - p * 0.15f);

            // The word flies down the cone as a pulse of rings, one per tick, widening with distance.
            double tan = Math.tan(Math.toRadians(angleDeg));
            int rings = 4;
            for (int i = 0; i < rings; i++) {
                int n = i;
                com.melberel.jjk.util.Scheduler.later(n, () -> {
                    // The rings are spaced evenly over the range without reaching its end. With
                    // range 14 and 4 rings, d = 14/4.5 ≈ 3.1, 6.2, 9.3 and 12.4.
                    double d = (n + 1) * range / (rings + 0.5);
                    float radius = (float) (0.4 + d * tan * 0.7);
                    Fx.one(level, Fx.particle(FxKind.GLOW).color(n == 0 ? 0xFFFFFF : PALE).to(VIOLET)
                                    .size(0.5f * (radius * 0.55f), 0.5f * radius)
                                    .life(7).easeOut().flash().anime(8).build(),
                            at.add(look.scale(d)), Vec3.ZERO);
                });
            }
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(LILAC)
                            .size(0.05f, 0.5f * (0.9f + p)).life(6).easeOut().flash().build(),
                    at.add(look.scale(0.4)), Vec3.ZERO);
            // Pale runes filling the cone - the addressed area.
            FxOptions glyphFx = glyph(0xFFFFFF, VIOLET, 0.16f + 0.06f * p, 14 + (int) (range * 0.4));
            Fx.cone(level, glyphFx, at, look, (float) (angleDeg / 110.0),
                    6 + (int) (strength * 2.2f), (float) (0.8 + range * 0.03));
            // Streaks of air from the mouth down the cone.
            Fx.streaks(level, at, at.add(look.scale(range * 0.6)), LILAC, 4 + (int) (strength));
            Oomph.groundKick(level, caster.position(), VIOLET, 0.8f + p * 1.6f);
            // The breath that forms the word: a forward puff off the mouth.
            Fx.cone(level, ParticleTypes.SMALL_GUST, at.add(look.scale(1.2)), look, 0.35f,
                    2 + (int) (p * 4), 0.6f + p);
            if (sp != null) {
                // Screen feedback for the caster scales with the word's strength.
                Fx.kick(sp, (int) (20 + 50 * p));
                if (strength >= 4) Fx.chroma(sp, 8, (int) (30 + 50 * p));
            }
            if (strength >= 4) Fx.shakeNear(level, caster.position(), range, 4 + (int) (strength));

            List<LivingEntity> heard = cone(ctx, range, angleDeg);
            // The base backlash is paid even when nothing is in the cone, so a word spoken at
            // empty air still hurts the throat.
            float backlash = strength * 0.5f;
            for (LivingEntity e : heard) {
                float t = toughness(ctx, e);
                // Scale y is 1 for targets at or below toughness 1 and otherwise falls as
                // 1/sqrt(t): t=4 gives 0.5, and the clamp cap of 8 gives about 0.35, so even the
                // toughest target still gets roughly a third of the effect.
                float y = t <= 1f ? 1f : (float) (1.0 / Math.sqrt(t)); // full effect unless the target is tougher
                Oomph.jolt(e);
                // One target's command throwing must not stop the loop, or the rest of the cone
                // and the backlash would be skipped. Exceptions are swallowed here on purpose.
                try {
                    command.apply(ctx, e, y);
                } catch (Exception ignored) {
                }
                // Each heard target adds strength*0.5*clamp(t², 0.1, 8) on top of the base
                // strength*0.5. For a Sleep (strength 2) against one target of t=2 that is 1 + 1*4
                // = 5. A very weak target (t=0.25) still adds a tenth of the per-target share,
                // never zero.
                backlash += strength * 0.5f * Mth.clamp(t * t, 0.1f, 8f);
                // A strong body turning the words aside shows a dark mark over its head.
                if (t > 1.5f) {
                    Vec3 eye = e.position().add(0, e.getBbHeight() + 0.3, 0);
                    Fx.one(level, Fx.particle(FxKind.GLOW).color(0x606070).size(0.05f, 0.25f)
                            .life(8).easeOut().dark().build(), eye, Vec3.ZERO);
                }
            }
            backlash(ctx, backlash, strength);
        });
    }

    /** Entities in the spoken cone within range, anything very close regardless of direction, plus
     *  whatever the caster is aiming at (with a longer reach), even outside the cone. */
    private static List<LivingEntity> cone(MoveContext ctx, double range, double angleDeg) {
        Vec3 eye = ctx.eye();
        Vec3 look = ctx.look();
        double need = Math.cos(Math.toRadians(angleDeg));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : ctx.around(eye, range)) {
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            // Anything within 1.8 blocks of the eye counts as heard in any direction, so entities
            // pressed against the caster or behind them can't dodge by being too close for the
            // angle test. The cone half-angle is angleDeg, compared through the cosine of the dot
            // product.
            if (to.length() < 1.8 || to.normalize().dot(look) >= need) out.add(e);
        }
        // The aimed target always hears the word.
        LivingEntity sight = ctx.target(range >= 32 ? 400 : 160);
        // This check keeps the aimed target from being added twice, which would apply its command
        // twice and double its share of the backlash.
        if (sight != null && !out.contains(sight)) out.add(sight);
        return out;
    }

    // ================================================================ the rule

    /**
     * How strongly a target resists. Awakened or mob sorcerers and cursed spirits compare levels:
     * 1.6<sup>(theirLevel - myLevel) / 10</sup>. Anything else is judged by max health against
     * 20 times the caster's power. The result is clamped to [0.25, 8].
     */
    static float toughness(MoveContext ctx, LivingEntity e) {
        Integer theirLevel = null;
        SorcererData their = e.getExistingDataOrNull(ModAttachments.SORCERER);
        // Only awakened or mob sorcerer data counts. An unawakened attachment falls through to the
        // cursed-spirit check and then to the health ratio.
        if (their != null && (their.awakened() || their.mob())) {
            theirLevel = their.notch();
        } else if (e instanceof CursedSpirit cs) {
            theirLevel = cs.kind().grade.minLevel;
        }
        // For leveled targets, a 10-level gap multiplies toughness by 1.6. Being 20 levels above
        // the caster gives 2.56, and 20 below gives about 0.39. Anything else compares max health
        // with 20*power, so a 20 HP mob against power 1 gives exactly 1.
        float t = theirLevel != null
                ? (float) Math.pow(1.6, (theirLevel - ctx.data().notch()) / 10f)
                : e.getMaxHealth() / (20f * ctx.power());
        return Mth.clamp(t, 0.25f, 8f);
    }

    /**
     * The cost: the word runs back down the body that spoke it. Players outside creative take
     * damage capped at a fraction of their max health and never below one health point; a
     * non-player caster only coughs blood on strong words. The amount grows with how tough the
     * targets were.
     */
    private static void backlash(MoveContext ctx, float amount, float strength) {
        ServerLevel level = ctx.level();
        Vec3 mouth = ctx.eye().add(0, -0.2, 0).add(ctx.look().scale(0.35));
        ServerPlayer sp = ctx.player();
        // Creative players and non-player casters take no damage. A non-player caster shows blood
        // only for words of strength 4 or more.
        if (sp == null || sp.isCreative()) {
            if (sp == null && strength >= 4f)
                Fx.cone(level, Fx.blood(1.1f), mouth, ctx.look(), 0.35f, 8, 0.2f);
            return;
        }
        // Throat medicine blocks the backlash entirely.
        if (sp.hasEffect(CursedEffects.THROAT_MEDICINE)) {
            return;
        }
        // The damage is capped twice: at 70% of max health, and at current health minus 1, so the
        // backlash alone can never kill. At 1 HP or less the second cap goes to 0 or below, and
        // the return just after this skips every effect.
        float dmg = Math.min(amount, sp.getMaxHealth() * 0.7f);
        dmg = Math.min(dmg, sp.getHealth() - 1f); // leave at least one health point
        if (dmg <= 0.1f) return;
        // setHealth is used instead of a damage source, so armour, resistance and invulnerability
        // frames don't reduce the backlash and no hurt event fires.
        sp.setHealth(sp.getHealth() - dmg);
        float frac = Mth.clamp(dmg / sp.getMaxHealth(), 0f, 0.7f);
        Fx.cone(level, Fx.blood(1.3f), mouth, ctx.look(), 0.35f, 6 + (int) (dmg * 3), 0.25f);
        Fx.spawn(level, Fx.blood(1.0f), mouth, 4 + (int) dmg, 0.1, 0.05);
        Sfx.play(level, sp.position(), COUGH, 0.8f + frac, 1.05f - frac * 0.4f);
        Fx.kick(sp, (int) (15 + frac * 80));
        // Nausea and weakness only come on a serious tear of 4 or more damage. The nausea lasts 60
        // ticks plus 10 per point of damage, so 6 damage gives 120 ticks.
        if (dmg >= 4f) {
            sp.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 60 + (int) (dmg * 10), 0, false, false, true));
            sp.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false, true));
            Fx.chroma(sp, 16, (int) (30 + frac * 100));
        }
        // A lambda can only capture an effectively final local, and dmg is reassigned above, so
        // its value is copied into taken.
        float taken = dmg;
        com.melberel.jjk.util.Scheduler.later(12, () -> Fx.actionBar(sp,
                String.format("Your throat tears (-%.1f)", taken), 0xB04040));
    }

    // ================================================================ feedback

    /** Builds the title lines for the spoken word; nothing is currently sent to nearby players. */
    private static void title(ServerLevel level, Vec3 at, String word, float strength) {
        Component line = Component.literal(word).withStyle(ChatFormatting.BOLD)
                .withColor(strength >= 6 ? 0xFFFFFF : PALE);
        Component sub = Component.translatableWithFallback("jjk.technique.cursed_speech", "Cursed Speech")
                .withColor(VIOLET);
        // The loop builds nothing and sends nothing. line and sub are not used after they are
        // built.
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceTo(at) > 48) continue;
        }
    }

    // ======================================================= tier-1 (grade 4, small voice)

    private static void dontMove(MoveContext ctx, LivingEntity e, float y) {
        ServerLevel level = ctx.level();
        // The stun never drops below 12 ticks, so even the toughest target is held briefly. At y=1
        // it lasts 80 ticks.
        int ticks = Math.max(12, Math.round(80 * y));
        Stun.apply(e, ticks);
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, Math.round(70 * y), 3, false, true, true));
        // A wide, flat band across the body and a ring of glyphs under the feet: held in place.
        Vec3 mid = chest(e);
        float w = e.getBbWidth();
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(VIOLET)
                .size(0.5f * ((w + 2.2f) / 0.8f), 0.5f * ((w * 0.6f + 0.3f) / 0.8f)).life(6).easeIn().build(), mid, Vec3.ZERO);
        Fx.glyphs(level, e.position().add(0, 0.05, 0), VIOLET, w + 0.7, 8, ticks);
        Oomph.groundKick(level, e.position(), VIOLET, 0.7f);
        Sfx.play(level, mid, BIND, 1.0f);
    }

    private static void runAway(MoveContext ctx, LivingEntity e, float y) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        ctx.knockFrom(e, caster.position(), 2.4 * y, 0.45 * y);
        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Math.round(80 * y), 0, false, true, true));
        // Make it actually run: a mob drops its target and paths away from the caster.
        Vec3 away = e.position().subtract(caster.position()).horizontal();
        // When the victim stands on the caster's position, the flee direction falls back to the
        // look direction, and then to +X if the look is vertical. This avoids normalizing a zero
        // vector.
        if (away.lengthSqr() < 1.0e-4) away = ctx.look().horizontal();
        away = (away.lengthSqr() < 1.0e-4) ? new Vec3(1, 0, 0) : away.normalize();
        if (e instanceof Mob m) {
            m.setTarget(null);
            Vec3 to = e.position().add(away.scale(16));
            m.getNavigation().moveTo(to.x, to.y, to.z, 1.5);
        }
        Vec3 mid = chest(e);
        // The shove: a flash on the caster's side of the victim, streaks along the flight line
        // and a dust wave under the feet.
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(LILAC)
                .size(0.1f, 0.7f).life(7).easeOut().flash().build(), mid.subtract(away.scale(0.4)), Vec3.ZERO);
        Fx.streaks(level, mid, mid.add(away.scale(4.0)), LILAC, 6);
        Fx.dustWave(level, e.position(), 2.0, 8);
        Oomph.groundKick(level, e.position(), LILAC, 1.0f);
        Oomph.skid(e, 10);
        Sfx.play(level, mid, Sfx.WHOOSH, 0.9f, 0.80f);
    }

    private static void sleep(MoveContext ctx, LivingEntity e, float y) {
        ServerLevel level = ctx.level();
        int ticks = Math.round(160 * y);
        Stun.apply(e, Math.max(14, Math.round(100 * y)));
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 2, false, true, true));
        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0, false, true, true));
        e.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, ticks, 1, false, true, true));
        // Clearing the target means a sleeping mob doesn't resume its attack right away when the
        // stun ends.
        if (e instanceof Mob m) m.setTarget(null); // they forget what they were fighting
        // Three rings sinking from above the head, plus a dim band at head height.
        Vec3 head = e.position().add(0, e.getBbHeight() + 0.4, 0);
        float bw = e.getBbWidth();
        for (int i = 0; i < 3; i++) {
            Fx.one(level, Fx.particle(FxKind.GLOW).color(LILAC).to(VIOLET)
                            .size(0.5f * (((bw * 0.5f) + 0.5f - i * 0.1f) / 0.8f)).life(22 + i * 6).hold().build(),
                    head.add(0, 0.5 + i * 0.35, 0), new Vec3(0, -0.035, 0));
        }
        Fx.one(level, Fx.particle(FxKind.GLOW).color(VIOLET).size(0.6f, 0.2f)
                .life(30).hold().build(), head, new Vec3(0, -0.01, 0));
        Sfx.play(level, head, SLEEP, 0.9f);

        com.melberel.jjk.util.Scheduler.later(4, () -> {
            // The delayed thud is skipped if the victim died in the 4 ticks since the command.
            if (!e.isAlive()) return;
            Oomph.groundKick(level, e.position(), VIOLET, 0.6f);
            Sfx.play(level, e.position(), Oomph.THUD, 0.5f, 1.2f);
        });
    }

    private static void crush(MoveContext ctx, LivingEntity e, float y) {
        ServerLevel level = ctx.level();
        Hits.noFrames(e);
        ctx.damage(e, 18 * y);
        Aim.push(e, new Vec3(0, -2.6, 0)); // slammed down
        // The crush stun only applies to a victim already on the ground. A target hit in mid-air
        // is pushed down but not held.
        if (e.onGround()) Stun.apply(e, Math.round(14 * y));
        Vec3 at = e.position();
        // A stack of shrinking rings dropping onto them, then the crater.
        float cw = e.getBbWidth();
        for (int i = 0; i < 3; i++) {
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(PALE)
                            .size(0.5f * (((cw + 1.4f) - i * 0.3f) / 0.8f)).life(7).hold().build(),
                    at.add(0, e.getBbHeight() + 1.2 + i * 1.1, 0), new Vec3(0, -0.45 - i * 0.12, 0));
        }
        Oomph.crater(level, at.add(0, -0.6, 0), 1.5 + ctx.power() * y, 1.2 + y);
        Fx.impact(level, at.add(0, 0.15, 0), UP, PALE, 0.9f + 0.6f * y);
        Fx.cracks(level, Fx.dust(0x404048, 1.3f), at.add(0, 0.1, 0), 3.0f + 2.0f * ctx.power(), 8);
        Sfx.play(level, at, CRUSH, 1.2f);
        Oomph.groundKick(level, at, PALE, 1.8f * Math.max(0.5f, y));
        Sfx.play(level, at, Oomph.THUD, 1.2f, 0.8f);
        com.melberel.jjk.util.Scheduler.later(5, () -> Oomph.settle(level, at, 1.4f));
        if (ctx.player() != null) Fx.kick(ctx.player(), 30);
        // A player victim feels the slam as a screen shake.
        if (e instanceof ServerPlayer vp) Fx.shake(vp, 10, 0.7f);
    }

    private static void blastAway(MoveContext ctx, LivingEntity e, float y) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Hits.noFrames(e);
        ctx.damage(e, 24 * y);
        // normalize on a zero vector gives zero, and this check then falls back to the caster's
        // look.
        Vec3 dir = e.position().subtract(caster.position()).normalize();
        if (dir.lengthSqr() < 1.0e-4) dir = ctx.look();
        Oomph.groundKick(level, e.position(), VIOLET, 1.2f); // launched from the floor
        Aim.push(e, new Vec3(dir.x * 3.2 * y, 1.0 * y + 0.3, dir.z * 3.2 * y));
        // A flash behind them and a streak along the launch line as they're sent.
        Vec3 mid = chest(e);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(VIOLET)
                .size(0.15f, 1.2f).life(8).easeOut().flash().build(), mid.subtract(dir.scale(0.5)), Vec3.ZERO);
        Fx.streaks(level, mid, mid.add(dir.scale(6.0)), LILAC, 8);
        Sfx.play(level, mid, Sfx.BOOST, 1.1f, 0.80f);
        // Trail the flying body for a few ticks, then explode where it is on the last one.
        float power = Math.min(8.0f, 2.5f * ctx.power());
        final int shotLen = 9;
        Scheduler.repeat(shotLen, t -> {
            // If the body is removed mid-flight, the trail and the final explosion are both
            // skipped.
            if (e.isRemoved()) return false;
            if (t % 2 == 0) {
                Vec3 now = chest(e);
                Fx.streaks(level, now.subtract(e.getDeltaMovement().scale(2.0)), now, LILAC, 2);
            }
            // The explosion goes off on the final repeat step, at wherever the body is by then.
            if (t == shotLen - 1) {
                Vec3 at = chest(e);
                Oomph.explode(caster, at, power, false);
                Fx.flash(level, at, LILAC, 1.5f + power * 0.2f, 7);
                Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(VIOLET)
                        .size(0.2f, 0.5f * (2.0f + power * 0.6f)).life(12).easeOut().flash().build(), at, Vec3.ZERO);
                Fx.shakeNear(level, at, 24, 8);
            }
            return true;
        });
    }

    // ======================================================= tier-2 (grade 1)

    private static void twist(MoveContext ctx, LivingEntity e, float y) {
        ServerLevel level = ctx.level();
        Hits.noFrames(e);
        ctx.damage(e, 50 * y);
        Stun.apply(e, Math.round(16 * y));
        e.addEffect(new MobEffectInstance(MobEffects.NAUSEA, Math.round(120 * y), 0, false, true, true));
        e.addEffect(new MobEffectInstance(MobEffects.WITHER, Math.round(60 * y), 1, false, true, true));
        // Only non-players are spun 180° to face away. A player's rotation is left alone.
        if (!(e instanceof ServerPlayer)) {
            e.setYRot(e.getYRot() + 180.0f);
            e.setYHeadRot(e.getYRot());
        }
        // The wring: a glyph helix, a spark spiral, a spinning ring at the waist and blood, all at once.
        Vec3 base = e.position();
        float tw = e.getBbWidth();
        float th = e.getBbHeight();
        Fx.helix(level, glyph(0xFFFFFF, VIOLET, 0.16f, 16), base, tw * 0.8 + 0.3, th + 0.5, 22);
        Fx.spiral(level, Fx.particle(FxKind.SPARK).color(0xFFFFFF).to(LILAC)
                .size(0.12f, 0.02f).life(8).streak().flash().build(), base, base.add(0, th + 0.5, 0), tw * 0.6 + 0.2, 20);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(LILAC).to(VIOLET)
                .size(0.5f * ((tw + 0.8f) / 0.8f), 0.1f).life(8).easeIn().spin(0.6f).build(), base.add(0, th * 0.5, 0), Vec3.ZERO);
        Fx.burst(level, Fx.blood(1.5f), base.add(0, th * 0.5, 0), 30, 0.45f);
        Sfx.play(level, base, TWIST, 1.3f);
        if (e instanceof ServerPlayer sp) Fx.chroma(sp, 20, 70);
    }

    // ======================================================== standing order

    /** Passive cooldown key for Lingering Words. */
    private static final String ORDER_KEY = "speech_words";

    /** While the word is ready, a faint lilac mote shows at the mouth every two seconds. */
    private static void lingeringReady(LivingEntity user, SorcererData data) {
        // This runs once every 40 ticks, 2 seconds, and only while the passive is off cooldown.
        if (user.tickCount % 40 != 0 || !Passive.ready(user, ORDER_KEY)) return;
        if (!(user.level() instanceof ServerLevel level)) return;
        Vec3 at = user.getEyePosition().add(user.getLookAngle().scale(0.3)).add(0, -0.15, 0);
        Fx.spawn(level, Fx.dust(LILAC, 0.5f), at, 2, 0.05, 0.01);
    }

    /** With the word ready, the next melee hit briefly stuns the target and puts the word on cooldown. */
    private static float lingeringWords(LivingEntity user, SorcererData data, LivingEntity target,
                                        DamageSource src, float amount) {
        // The passive never changes the hit's damage. It only stuns, and it returns amount
        // unchanged on both paths.
        if (!Passive.ready(user, ORDER_KEY)) return amount;
        Passive.cooldown(user, ORDER_KEY,
                Math.round(Passive.grow(data, 160, 100)));     // 8s cooldown, shrinking to 5s as the user grows
        int ticks = Math.round(Passive.grow(data, 10, 18));
        Stun.apply(target, ticks);
        if (user.level() instanceof net.minecraft.server.level.ServerLevel level) {
            Vec3 head = target.getEyePosition();
            Fx.one(level, Fx.particle(FxKind.RING).color(PALE).to(VIOLET)
                    .size(0.1f, 1.2f).life(8).easeOut().build(), head, Vec3.ZERO);
            Fx.spawn(level, Fx.dust(LILAC, 0.6f), head, 5, 0.25, 0.02);
            Sfx.play(level, user.getEyePosition(), VOICE, 0.45f, 1.10f);
        }
        Passive.trace(user, "lingering words freezes " + target.getName().getString() + " for " + ticks);
        return amount;
    }

    private static void explode(MoveContext ctx, LivingEntity e, float y) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        float p = ctx.power();
        // The body swells for 2-9 ticks before it bursts.
        int delay = 2 + level.getRandom().nextInt(8);
        Stun.apply(e, delay + 4);
        // A sphere of pale dust drawn in around the swelling body, a growing glow and glyphs underfoot.
        Vec3 swell = chest(e);
        float ew = e.getBbWidth();
        Fx.sphere(level, Fx.dust(PALE, 1.8f), swell, ew + 0.8, 30, -0.3f);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(LILAC).to(0xFFFFFF)
                .size(0.2f, ew + 1.2f).life(delay + 1).easeIn().hold().build(), swell, Vec3.ZERO);
        Fx.glyphs(level, e.position().add(0, 0.05, 0), VIOLET, ew + 0.8, 6, delay + 2);

        com.melberel.jjk.util.Scheduler.later(delay, () -> {
            // A victim removed while swelling doesn't explode.
            if (e.isRemoved()) return;
            Vec3 at = chest(e);
            Hits.noFrames(e);
            ctx.damage(e, 100 * y);
            // The blast radius is 4 + 2.5*power*y, capped at 12. At power 2 and y=1 that gives 9.
            Oomph.explode(caster, at, Math.min(12f, 4f + 2.5f * p * y), false);
            Fx.flash(level, at, 0xFFFFFF, 2.5f, 8);
            // A pale ring ripping out of the body along with the flash.
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(VIOLET)
                    .size(0.25f, 0.5f * (4.0f + 2.0f * p)).life(14).easeOut().flash().build(), at, Vec3.ZERO);
            Fx.burst(level, Fx.blood(2.0f), at, 40, 1.0f);
            Fx.punchNear(level, at, 40, 0.8f);
        });
    }
}
