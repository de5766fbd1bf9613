/*
 * Defines the ticking sound each domain plays, bundling a sound supplier with its pitch, volume
 * and period in ticks. forStyle maps a DomainStyle to the constant of the same name, and byId
 * turns an index back into a constant by declaration order.
 */
package com.melberel.jjk.domain;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * A domain's ticking sound. The period is in ticks.
 */
public enum Metronome {
    /**
     * Suppliers defer reading SoundEvents until called; note-block sounds are holders, hence
     * value().
     */
    VOID(() -> SoundEvents.NOTE_BLOCK_HAT.value(), 1.55f, 0.07f, 25),
    SHRINE(() -> SoundEvents.WOODEN_BUTTON_CLICK_ON, 0.55f, 0.10f, 20),
    ABYSS(() -> SoundEvents.STONE_BUTTON_CLICK_ON, 0.70f, 0.09f, 22),
    SANCTUM(() -> SoundEvents.TRIPWIRE_CLICK_ON, 1.35f, 0.09f, 18),
    VERDANT(() -> SoundEvents.CHERRY_WOOD_BUTTON_CLICK_ON, 1.10f, 0.08f, 22),
    TIDE(() -> SoundEvents.NOTE_BLOCK_HAT.value(), 0.80f, 0.07f, 26),
    VOLCANO(() -> SoundEvents.STONE_BUTTON_CLICK_ON, 0.50f, 0.10f, 19),
    SHADOW(() -> SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.75f, 0.12f, 27),
    SWORDS(() -> SoundEvents.BAMBOO_WOOD_BUTTON_CLICK_ON, 0.95f, 0.08f, 21),
    SOUL(() -> SoundEvents.NOTE_BLOCK_HAT.value(), 0.55f, 0.08f, 23),
    BLOOD(() -> SoundEvents.NETHER_WOOD_BUTTON_CLICK_ON, 0.70f, 0.09f, 20),
    /**
     * NONE supplies a null sound with zero volume and period, so callers must handle a missing
     * sound.
     */
    NONE(() -> null, 1f, 0f, 0),
    PARLOUR(() -> SoundEvents.CHAIN_STEP, 1.8f, 0.06f, 10),
    MOKUGYO(() -> SoundEvents.BAMBOO_WOOD_BUTTON_CLICK_ON, 0.60f, 0.12f, 22);

    public final java.util.function.Supplier<SoundEvent> sound;
    public final float pitch;
    public final float volume;
    public final int period;

    Metronome(java.util.function.Supplier<SoundEvent> sound, float pitch, float volume, int period) {
        this.sound = sound;
        this.pitch = pitch;
        this.volume = volume;
        this.period = period;
    }

    /**
     * The switch expression has no default, so it compiles only while every DomainStyle is listed;
     * NONE, PARLOUR and MOKUGYO are never returned here.
     */
    public static Metronome forStyle(com.melberel.jjk.domain.DomainStyle style) {
        return switch (style) {
            case VOID -> VOID;
            case SHRINE -> SHRINE;
            case ABYSS -> ABYSS;
            case SANCTUM -> SANCTUM;
            case VERDANT -> VERDANT;
            case TIDE -> TIDE;
            case VOLCANO -> VOLCANO;
            case SHADOW -> SHADOW;
            case SWORDS -> SWORDS;
            case SOUL -> SOUL;
            case BLOOD -> BLOOD;
        };
    }

    /**
     * Indices follow values() order, so reordering constants changes each index's meaning; -1 or
     * 14 fall back to NONE.
     */
    public static Metronome byId(int id) {
        Metronome[] v = values();
        return id >= 0 && id < v.length ? v[id] : NONE;
    }
}
