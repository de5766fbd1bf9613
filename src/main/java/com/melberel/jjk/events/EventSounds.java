package com.melberel.jjk.events;

import com.melberel.jjk.fx.Sfx;

import net.minecraft.sounds.SoundEvents;

/**
 * Sound cues for the world events. {@link #init()} loads the class so the cues
 * are built early.
 */
public final class EventSounds {

    /** An outbreak starting. */
    public static final Sfx.Cue OUTBREAK = Sfx.cue("event_outbreak",
            Sfx.layer(SoundEvents.RAID_HORN, 1.4f, 0.55f),
            Sfx.layer(SoundEvents.WARDEN_ROAR, 0.8f, 0.6f, 6),
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 0.6f, 0.5f, 14),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.7f, 0.6f, 22));

    /** A wave of curses arriving nearby. */
    public static final Sfx.Cue WAVE = Sfx.cue("event_wave",
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.7f),
            Sfx.layer(SoundEvents.ZOMBIE_AMBIENT, 0.8f, 0.55f, 3),
            Sfx.layer(SoundEvents.PHANTOM_AMBIENT, 0.6f, 0.5f, 8));

    /** The cleared outbreak settling. */
    public static final Sfx.Cue CLEARED = Sfx.cue("event_cleared",
            Sfx.layer(SoundEvents.PLAYER_LEVELUP, 0.6f, 0.8f),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 1.0f, 1.2f, 2),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.5f, 0.7f, 4));

    /** A curse and a sorcerer clashing. */
    public static final Sfx.Cue CLASH = Sfx.cue("event_clash",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 1.2f, 0.8f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.9f, 0.9f, 2),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.5f, 1.3f, 5),
            Sfx.layer(SoundEvents.STONE_BREAK, 0.8f, 0.7f, 6));

    /** A spar. */
    public static final Sfx.Cue SPAR = Sfx.cue("event_spar",
            Sfx.layer(SoundEvents.SHIELD_BLOCK, 1.0f, 1.3f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.1f, 1),
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.25f, 1.9f, 1));

    /** The spar winding down. */
    public static final Sfx.Cue SPAR_END = Sfx.cue("event_spar_end",
            Sfx.layer(SoundEvents.SHIELD_BLOCK, 1.2f, 0.9f),
            Sfx.layer(SoundEvents.ARMOR_EQUIP_CHAIN, 1.0f, 0.8f, 6));

    /** A cursed object event. */
    public static final Sfx.Cue OBJECT = Sfx.cue("event_object",
            Sfx.layer(SoundEvents.BEACON_AMBIENT, 1.2f, 0.5f),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 1.0f, 0.6f, 4),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_AMBIENT, 0.8f, 0.6f, 10));

    /** A civilian crying for help. */
    public static final Sfx.Cue CRY = Sfx.cue("event_cry",
            Sfx.layer(SoundEvents.VILLAGER_HURT, 1.2f, 1.0f),
            Sfx.layer(SoundEvents.VILLAGER_NO, 1.0f, 1.1f, 6),
            Sfx.layer(SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.35f, 0.7f, 10));

    /** A civilian saved. */
    public static final Sfx.Cue SAVED = Sfx.cue("event_saved",
            Sfx.layer(SoundEvents.VILLAGER_CELEBRATE, 1.0f, 1.0f),
            Sfx.layer(SoundEvents.VILLAGER_YES, 0.8f, 1.1f, 8));

    /** A wanderer arriving. */
    public static final Sfx.Cue WANDERER = Sfx.cue("event_wanderer",
            Sfx.layer(SoundEvents.ARMOR_EQUIP_LEATHER, 1.0f, 0.9f),
            Sfx.layer(SoundEvents.BOOK_PAGE_TURN, 0.8f, 0.8f, 5));

    /** A trade with the wanderer. */
    public static final Sfx.Cue TRADE = Sfx.cue("event_trade",
            Sfx.layer(SoundEvents.VILLAGER_TRADE, 0.9f, 0.8f),
            Sfx.layer(SoundEvents.BOOK_PAGE_TURN, 0.8f, 1.0f, 2));

    /** The night of curses falling. */
    public static final Sfx.Cue NIGHT = Sfx.cue("event_night",
            Sfx.layer(SoundEvents.AMBIENT_CAVE, 1.4f, 0.6f),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.55f, 4),
            Sfx.layer(SoundEvents.WITHER_AMBIENT, 0.5f, 0.45f, 12),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.5f, 20),
            Sfx.layer(SoundEvents.ELDER_GUARDIAN_CURSE, 0.35f, 0.5f, 30));

    /** Dawn ending it. */
    public static final Sfx.Cue DAWN = Sfx.cue("event_dawn",
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 1.2f, 1.3f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.4f, 0.6f, 3));

    /**
     * Reading any cue field already builds every cue, so this body stays empty; calling it is only
     * a way to force class loading at a chosen point instead of at the first sound played.
     */
    static void init() {
        // Calling this loads the class, which builds the cues above.
    }

    /**
     * No instances; the class only holds the static cue fields.
     */
    private EventSounds() {}
}
