/*
 * Defines and registers the mod's cursed-energy mob effects through one DeferredRegister. Three
 * effect classes act on entities: two instant ones, run through applyInstantaneousEffect either
 * directly or from applyEffectTick, and one ticking effect whose firing rate is set by
 * shouldApplyEffectTickThisTick. They share sorcerer() and matching inline checks to decide
 * whether an entity has a usable cursed-energy pool, and burst() for dust particles centered on
 * the body. Pool changes made by the instant effects are reported to EconHooks.log with the values
 * before and after the change.
 */
package com.melberel.jjk.econ.effect;

import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.EconHooks;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.InstantaneousMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Cursed-energy status effects.
 *
 * <ul>
 *   <li>{@link #INSTANT_CURSED_ENERGY} — instant: restores 30% of max CE per level
 *       on a sorcerer, heals a cursed spirit 4 HP per level.</li>
 *   <li>{@link #CURSED_DRAIN} — instant: drains 30% of max CE per level, or adds
 *       burnout to mob and infinite-CE sorcerers; damages cursed spirits.</li>
 *   <li>{@link #REVERSE_FLOW} — ticking: heals a sorcerer for CE, hurts cursed spirits.</li>
 *   <li>The rest are plain markers, some with attribute modifiers.</li>
 * </ul>
 */
public final class CursedEffects {

    /** Plain status: the class only supplies category and color. */
    public static class Plain extends MobEffect {
        public Plain(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    /** The entity's sorcerer data if it is awakened and not heavenly, else null. */
    @Nullable
    public static SorcererData sorcerer(LivingEntity e) {
        // Checking hasData first means an entity with no sorcerer attachment gets null here, and
        // getData never runs for it.
        if (!e.hasData(ModAttachments.SORCERER)) return null;
        SorcererData d = e.getData(ModAttachments.SORCERER);
        // Unawakened or heavenly holders also yield null, so every caller treats them exactly like
        // entities with no data.
        return (!d.awakened() || d.heavenly()) ? null : d;
    }

    static void burst(ServerLevel level, LivingEntity e, int color, int count) {
        // Particles center at 55% of the bounding-box height and spread over 40% of width and 35%
        // of height; for a 1.8-high, 0.6-wide player that is y+0.99 with spreads 0.24 and 0.63.
        level.sendParticles(new DustParticleOptions(color, 1.1f),
                e.getX(), e.getY() + e.getBbHeight() * 0.55, e.getZ(),
                count, e.getBbWidth() * 0.4, e.getBbHeight() * 0.35, e.getBbWidth() * 0.4, 0.02);
    }

    /** Instant: CE restore (sorcerer) or 4 HP/level (cursed spirit). */
    static final class InstantCe extends InstantaneousMobEffect {
        InstantCe(MobEffectCategory category, int color) {
            super(category, color);
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity e, int amplifier) {
            // The tick path passes no source entities and a scale of 1.0, giving the full-strength
            // result; callers of applyInstantaneousEffect may pass a smaller scale.
            applyInstantaneousEffect(level, null, null, e, amplifier, 1.0);
            return true;
        }

        @Override
        public void applyInstantaneousEffect(ServerLevel level, @Nullable Entity source,
                                             @Nullable Entity indirect, LivingEntity e,
                                             int amplifier, double scale) {
            // Spirits are handled first and return early, so a cursed spirit never has its pool
            // topped up even if it carries sorcerer data. Amplifier 1 at scale 1 heals 4*2 = 8 HP.
            if (e instanceof CursedSpirit) {
                e.heal((float) (4 * (amplifier + 1) * scale)); // 2 hearts per level
                burst(level, e, 0x9B4DFF, 10);
                return;
            }
            SorcererData d = sorcerer(e);
            if (d == null || d.mob()) return; // mob sorcerers keep no pool to top up
            float max = d.maxCe();
            // Example: maxCe 200, amplifier 0, scale 0.5 gives 200*0.3*1*0.5 = 30 CE, and the next
            // line caps the result at max.
            float gain = (float) (max * 0.3f * (amplifier + 1) * scale); // 30% per level
            float before = d.ce();
            d.setCe(Math.min(max, d.ce() + gain));
            // before is read ahead of setCe so the logged change reflects the clamp at max, not
            // the raw gain.
            EconHooks.log(e, "instant_cursed_energy", before, d.ce());
            burst(level, e, 0x9B4DFF, 14);
            // A null player means the sound goes to everyone nearby, including the affected
            // entity.
            level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 0.8f, 1.4f);
        }
    }

    /** Instant: drains 30% of max CE per level, or 3s of burnout per level; 6 HP/level on spirits. */
    static final class Drain extends InstantaneousMobEffect {
        Drain(MobEffectCategory category, int color) {
            super(category, color);
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity e, int amplifier) {
            applyInstantaneousEffect(level, null, null, e, amplifier, 1.0);
            return true;
        }

        @Override
        public void applyInstantaneousEffect(ServerLevel level, @Nullable Entity source,
                                             @Nullable Entity indirect, LivingEntity e,
                                             int amplifier, double scale) {
            // hit records whether either branch affected the entity, so particles and sound play
            // only then; a spirit with awakened sorcerer data takes both the damage and the drain.
            boolean hit = false;
            if (e instanceof CursedSpirit) {
                // When reached from applyEffectTick, source and indirect are both null.
                e.hurtServer(level, level.damageSources().indirectMagic(source, indirect),
                        (float) (6 * (amplifier + 1) * scale)); // 3 hearts per level
                hit = true;
            }
            if (e.hasData(ModAttachments.SORCERER)) {
                SorcererData d = e.getData(ModAttachments.SORCERER);
                if (d.awakened() && !d.heavenly()) {
                    // Math.max keeps a longer existing burnout from being shortened. Example:
                    // amplifier 1 at scale 1 sets at least 3*20*2 = 120 ticks.
                    if (d.mob() || d.infiniteCe()) {
                        // Mobs and infinite-CE users have no pool to drain; they burn out instead.
                        d.setBurnout(Math.max(d.burnout(), (int) (3 * 20 * (amplifier + 1) * scale)));
                    } else {
                        float before = d.ce();
                        // Example: maxCe 100, amplifier 2 drains 100*0.3*3 = 90; from amplifier 3
                        // upward one hit empties any pool, since the result is floored at 0.
                        d.setCe(Math.max(0f, d.ce() - (float) (d.maxCe() * 0.3f * (amplifier + 1) * scale)));
                        EconHooks.log(e, "cursed_drain", before, d.ce());
                    }
                    hit = true;
                }
            }
            if (hit) {
                burst(level, e, 0x3B1030, 18);
                level.sendParticles(ParticleTypes.SMOKE, e.getX(), e.getY() + e.getBbHeight() * 0.5,
                        e.getZ(), 8, 0.3, 0.4, 0.3, 0.01);
                level.playSound(null, e.getX(), e.getY(), e.getZ(),
                        SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 1.0f, 0.6f);
            }
        }
    }

    /** Tick: heals a sorcerer 1 HP per interval for 3 CE; hurts cursed spirits. */
    static final class ReverseFlow extends MobEffect {
        ReverseFlow(MobEffectCategory category, int color) {
            super(category, color);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Example: amplifier 0 fires every 40 ticks, 1 every 20, 2 every 10; amplifier 3 would
            // give 5 and is raised to the floor of 10.
            int interval = Math.max(10, 40 >> amplifier); // 40 ticks, halved per level, at least 10
            // The check uses the remaining duration, so firing lines up with multiples of the
            // interval counted down from the effect's length.
            return duration % interval == 0;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity e, int amplifier) {
            // Spirits take a flat 1 magic damage per firing; the amplifier only changes how often
            // this runs.
            if (e instanceof CursedSpirit) {
                e.hurtServer(level, level.damageSources().magic(), 1.0f); // reversed energy harms curses
                return true;
            }
            SorcererData d = sorcerer(e);
            // Returning true keeps the effect active while nothing is done, and a full-health
            // sorcerer spends no CE.
            if (d == null || e.getHealth() >= e.getMaxHealth()) return true;
            float cost = 3.0f; // CE per heal; free for mobs and infinite-CE users
            // Short-circuit order means trySpend is only called for sorcerers with a normal pool;
            // if it fails, no heal happens on that firing.
            if (d.mob() || d.infiniteCe() || d.trySpend(cost)) {
                e.heal(1.0f);
                // Particles are limited to players and to even game ticks, halving how often they
                // are sent.
                if (e instanceof Player && level.getGameTime() % 2 == 0) {
                    burst(level, e, 0xE8F4FF, 3);
                }
            }
            return true;
        }
    }

    /**
     * Every holder below belongs to this register under the "jjk" namespace; its suppliers build
     * the effect objects only when the registry is filled, and the holders resolve after that.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "jjk");

    public static final DeferredHolder<MobEffect, MobEffect> INSTANT_CURSED_ENERGY =
            EFFECTS.register("instant_cursed_energy",
                    () -> new InstantCe(MobEffectCategory.BENEFICIAL, 0x9B4DFF));

    /**
     * Plain effects carry no tick or instant behaviour of their own, only a category and a color.
     */
    public static final DeferredHolder<MobEffect, MobEffect> CURSED_ENERGY_BOOST =
            EFFECTS.register("cursed_energy_boost",
                    () -> new Plain(MobEffectCategory.BENEFICIAL, 0x6A2BD9));

    public static final DeferredHolder<MobEffect, MobEffect> CURSED_DRAIN =
            EFFECTS.register("cursed_drain",
                    () -> new Drain(MobEffectCategory.HARMFUL, 0x3B1030));

    public static final DeferredHolder<MobEffect, MobEffect> REVERSE_FLOW =
            EFFECTS.register("reverse_flow",
                    () -> new ReverseFlow(MobEffectCategory.BENEFICIAL, 0xE8F4FF));

    public static final DeferredHolder<MobEffect, MobEffect> SIX_EYES_CLARITY =
            EFFECTS.register("six_eyes_clarity",
                    () -> new Plain(MobEffectCategory.BENEFICIAL, 0x7FD8FF));

    /**
     * Binding Vow: +25% attack damage (ADD_MULTIPLIED_TOTAL on ATTACK_DAMAGE)
     * paid for with -4 max HP (ADD_VALUE on MAX_HEALTH).
     */
    public static final DeferredHolder<MobEffect, MobEffect> BINDING_VOW =
            EFFECTS.register("binding_vow",
                    () -> new Plain(MobEffectCategory.NEUTRAL, 0xB0142C)
                            .addAttributeModifier(Attributes.ATTACK_DAMAGE,
                                    JJK.id("effect.binding_vow_damage"), 0.25,
                                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                            .addAttributeModifier(Attributes.MAX_HEALTH,
                                    JJK.id("effect.binding_vow_health"), -4.0,
                                    AttributeModifier.Operation.ADD_VALUE));

    public static final DeferredHolder<MobEffect, MobEffect> NIGHT_PARADE =
            EFFECTS.register("night_parade",
                    () -> new Plain(MobEffectCategory.HARMFUL, 0x2A0A3A));

    public static final DeferredHolder<MobEffect, MobEffect> CURSED_RESISTANCE =
            EFFECTS.register("cursed_resistance",
                    () -> new Plain(MobEffectCategory.BENEFICIAL, 0x4C5BA8));

    public static final DeferredHolder<MobEffect, MobEffect> THROAT_MEDICINE =
            EFFECTS.register("throat_medicine",
                    () -> new Plain(MobEffectCategory.BENEFICIAL, 0xE0A040));

    public static final DeferredHolder<MobEffect, MobEffect> HUNTED =
            EFFECTS.register("hunted",
                    () -> new Plain(MobEffectCategory.HARMFUL, 0xC42822));

    public static final DeferredHolder<MobEffect, MobEffect> AMPLIFIED =
            EFFECTS.register("amplified",
                    () -> new Plain(MobEffectCategory.BENEFICIAL, 0xD8343C));

    /**
     * Only static members live here, so the class is never instantiated.
     */
    private CursedEffects() {}
}
