/*
 * Maps each SpiritKind to a pool of animation clip names and to ambient, hurt, death and footstep
 * sounds, each through its own switch. Every method falls back to a default, an empty clip array
 * or null, for kinds it does not list, so callers must handle both.
 */
package com.melberel.jjk.entity.curse;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/** Animation clip pools and sounds per kind. */
public final class SpiritClipsAndSounds {

    /**
     * Each listed kind gets a new array on every call. Unlisted kinds share the single zero-length
     * NONE array, so callers should check the length before picking a clip at random.
     */
    public static String[] clips(SpiritKind k) {
        return switch (k) {
            case KANGITEN -> new String[]{"trample", "noose", "sweep"};
            case AKURO_O_OTAKE -> new String[]{"rally", "storm"};
            case BLUE_DARUMA -> new String[]{"turn", "roll"};
            case HASSHAKU_SAMA -> new String[]{"pop", "peer"};
            case TSUCHIGUMO -> new String[]{"threads"};
            case AKA_MANTO -> new String[]{"swirl"};
            default -> NONE;
        };
    }

    private static final String[] NONE = new String[0];

    /** Ambient sound per kind, or null for none. */
    @Nullable
    public static SoundEvent ambient(SpiritKind k) {
        return switch (k) {
            case KANGITEN -> SoundEvents.CAMEL_AMBIENT;
            case AKURO_O_OTAKE -> SoundEvents.RAVAGER_AMBIENT;
            case BLUE_DARUMA -> SoundEvents.WOOD_HIT;
            // This constant is a holder rather than a plain SoundEvent, so value() unwraps it to
            // match the return type.
            case HASSHAKU_SAMA -> SoundEvents.NOTE_BLOCK_BASS.value();
            case TSUCHIGUMO -> SoundEvents.SPIDER_AMBIENT;
            case AKA_MANTO -> SoundEvents.ENDERMAN_AMBIENT;
            default -> null;
        };
    }

    @Nullable public static SoundEvent hurt(SpiritKind k) {
        return switch (k) {
            case KANGITEN -> SoundEvents.CAMEL_HURT;
            case AKURO_O_OTAKE -> SoundEvents.RAVAGER_HURT;
            case BLUE_DARUMA -> SoundEvents.WOOD_BREAK;
            case HASSHAKU_SAMA -> SoundEvents.WITCH_HURT;
            case TSUCHIGUMO -> SoundEvents.SPIDER_HURT;
            case AKA_MANTO -> SoundEvents.ENDERMAN_HURT;
            default -> null;
        };
    }

    @Nullable public static SoundEvent death(SpiritKind k) {
        return switch (k) {
            case KANGITEN -> SoundEvents.CAMEL_DEATH;
            case AKURO_O_OTAKE -> SoundEvents.RAVAGER_DEATH;
            case BLUE_DARUMA -> SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR;
            case HASSHAKU_SAMA -> SoundEvents.WITCH_DEATH;
            case TSUCHIGUMO -> SoundEvents.SPIDER_DEATH;
            case AKA_MANTO -> SoundEvents.ENDERMAN_DEATH;
            default -> null;
        };
    }

    /** Footstep sound per kind; the heavy ones stomp like a ravager. */
    @Nullable public static SoundEvent step(SpiritKind k) {
        return switch (k) {
            // The two heavy kinds share the ravager step. HASSHAKU_SAMA and AKA_MANTO fall through
            // to null here even though the other sound lookups cover them.
            case KANGITEN, AKURO_O_OTAKE -> SoundEvents.RAVAGER_STEP;
            case BLUE_DARUMA -> SoundEvents.WOOD_STEP;
            case TSUCHIGUMO -> SoundEvents.SPIDER_STEP;
            default -> null;
        };
    }

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * lookups.
     */
    private SpiritClipsAndSounds() {}
}
