/*
 * Registers the brewable potions for the cursed effects in the jjk namespace. One helper builds
 * every potion: it registers a lazily built Potion wrapping a single effect instance and appends
 * the holder to a shared list, so the list follows field order. Variants of one effect share the
 * same Potion name and differ only in duration, given in ticks, and in amplifier.
 */
package com.melberel.jjk.econ;

import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.effect.CursedEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.Potion;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Potions carrying the cursed effects, in base, long and strong variants. */
public final class EconPotions {
    /**
     * The alias makes references to the throat_medicine potion id resolve to vanilla awkward.
     */
    public static final DeferredRegister<Potion> POTIONS = DeferredRegister.create(Registries.POTION, "jjk");

    static {
        // The old throat_medicine potion id resolves to awkward.
        POTIONS.addAlias(JJK.id("throat_medicine"), Identifier.withDefaultNamespace("awkward"));
    }

    /** Every economy potion, in registration order. */
    public static final List<DeferredHolder<Potion, Potion>> ALL = new ArrayList<>();

    /**
     * ALL must stay declared above the potion fields: static initializers run top to bottom, and a
     * later declaration would leave ALL null when this method first adds to it.
     */
    private static DeferredHolder<Potion, Potion> potion(String id, String name,
                                                         Holder<MobEffect> effect, int dur, int amp) {
        // The supplier holds off building the Potion until the registry is filled.
        DeferredHolder<Potion, Potion> h = POTIONS.register(
                id, () -> new Potion(name, new MobEffectInstance(effect, dur, amp)));
        ALL.add(h);
        return h;
    }

    /**
     * Instant potions use a duration of 1; the strong variant only raises the amplifier to 1.
     */
    public static final DeferredHolder<Potion, Potion> CURSED_ENERGY =
            potion("cursed_energy", "jjk_cursed_energy", CursedEffects.INSTANT_CURSED_ENERGY, 1, 0);
    public static final DeferredHolder<Potion, Potion> STRONG_CURSED_ENERGY =
            potion("strong_cursed_energy", "jjk_cursed_energy", CursedEffects.INSTANT_CURSED_ENERGY, 1, 1);
    /**
     * At 20 ticks per second, 3600 is 3 minutes and 9600 is 8 minutes. Strong is 90 seconds at
     * amplifier 1 and max is 60 seconds at amplifier 2, which EconEvents turns into levels 1, 1, 2
     * and 3.
     */
    public static final DeferredHolder<Potion, Potion> CURSED_ENERGY_BOOST =
            potion("cursed_energy_boost", "jjk_cursed_energy_boost", CursedEffects.CURSED_ENERGY_BOOST, 3600, 0);
    public static final DeferredHolder<Potion, Potion> LONG_CURSED_ENERGY_BOOST =
            potion("long_cursed_energy_boost", "jjk_cursed_energy_boost", CursedEffects.CURSED_ENERGY_BOOST, 9600, 0);
    public static final DeferredHolder<Potion, Potion> STRONG_CURSED_ENERGY_BOOST =
            potion("strong_cursed_energy_boost", "jjk_cursed_energy_boost", CursedEffects.CURSED_ENERGY_BOOST, 1800, 1);
    public static final DeferredHolder<Potion, Potion> MAX_CURSED_ENERGY_BOOST =
            potion("max_cursed_energy_boost", "jjk_cursed_energy_boost", CursedEffects.CURSED_ENERGY_BOOST, 1200, 2);
    public static final DeferredHolder<Potion, Potion> CURSED_DRAIN =
            potion("cursed_drain", "jjk_cursed_drain", CursedEffects.CURSED_DRAIN, 1, 0);
    public static final DeferredHolder<Potion, Potion> STRONG_CURSED_DRAIN =
            potion("strong_cursed_drain", "jjk_cursed_drain", CursedEffects.CURSED_DRAIN, 1, 1);
    /**
     * Reverse flow lasts 45 seconds, or 90 seconds when long, and 22 seconds at amplifier 1.
     */
    public static final DeferredHolder<Potion, Potion> REVERSE_FLOW =
            potion("reverse_flow", "jjk_reverse_flow", CursedEffects.REVERSE_FLOW, 900, 0);
    public static final DeferredHolder<Potion, Potion> LONG_REVERSE_FLOW =
            potion("long_reverse_flow", "jjk_reverse_flow", CursedEffects.REVERSE_FLOW, 1800, 0);
    public static final DeferredHolder<Potion, Potion> STRONG_REVERSE_FLOW =
            potion("strong_reverse_flow", "jjk_reverse_flow", CursedEffects.REVERSE_FLOW, 440, 1);
    public static final DeferredHolder<Potion, Potion> SIX_EYES_CLARITY =
            potion("six_eyes_clarity", "jjk_six_eyes_clarity", CursedEffects.SIX_EYES_CLARITY, 1800, 0);
    public static final DeferredHolder<Potion, Potion> LONG_SIX_EYES_CLARITY =
            potion("long_six_eyes_clarity", "jjk_six_eyes_clarity", CursedEffects.SIX_EYES_CLARITY, 4800, 0);
    /**
     * In EconEvents the vow adds 15% technique damage per level, so amplifier 0 gives ×1.15 and
     * the strong variant ×1.30.
     */
    public static final DeferredHolder<Potion, Potion> BINDING_VOW =
            potion("binding_vow", "jjk_binding_vow", CursedEffects.BINDING_VOW, 1800, 0);
    public static final DeferredHolder<Potion, Potion> STRONG_BINDING_VOW =
            potion("strong_binding_vow", "jjk_binding_vow", CursedEffects.BINDING_VOW, 900, 1);
    /**
     * In EconEvents resistance removes 20% of technique damage per level: 20% for this potion, 40%
     * for the strong variant.
     */
    public static final DeferredHolder<Potion, Potion> CURSED_RESISTANCE =
            potion("cursed_resistance", "jjk_cursed_resistance", CursedEffects.CURSED_RESISTANCE, 3600, 0);
    public static final DeferredHolder<Potion, Potion> LONG_CURSED_RESISTANCE =
            potion("long_cursed_resistance", "jjk_cursed_resistance", CursedEffects.CURSED_RESISTANCE, 9600, 0);
    public static final DeferredHolder<Potion, Potion> STRONG_CURSED_RESISTANCE =
            potion("strong_cursed_resistance", "jjk_cursed_resistance", CursedEffects.CURSED_RESISTANCE, 1800, 1);

    private EconPotions() {
    }
}
