/*
 * Defines six named Prison Realm sound cues as static constants, each built by Sfx.cue from a
 * string id and layered vanilla sound events. Each Sfx.layer call takes a sound event, two floats
 * and, on most layers after the first, an integer fourth argument. The cues are created once, when
 * the class initializes, and are then shared by whatever plays them, such as the trap's spring,
 * which passes UNFOLD to Sfx.play. Calling init forces that initialization at a chosen point
 * instead of on first use.
 */
package com.melberel.jjk.prison;

import com.melberel.jjk.fx.Sfx;

import net.minecraft.sounds.SoundEvents;

/**
 * All Prison Realm sound cues, each built from layered vanilla sounds.
 */
public final class PrisonSounds {
    /** The unfold cue. */
    public static final Sfx.Cue UNFOLD = Sfx.cue("prison_unfold",
            Sfx.layer(SoundEvents.SLIME_BLOCK_BREAK, 1.2f, 0.50f),
            Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 1.4f, 0.60f),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.70f, 2),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 1.0f, 0.50f, 3),
            Sfx.layer(SoundEvents.WARDEN_EMERGE, 0.35f, 1.4f, 4));

    /** The bind cue. */
    public static final Sfx.Cue BIND = Sfx.cue("prison_bind",
            Sfx.layer(SoundEvents.SLIME_SQUISH, 1.3f, 0.55f),
            Sfx.layer(SoundEvents.CHAIN_PLACE, 1.1f, 0.50f, 1),
            Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 1.0f, 0.70f, 2),
            Sfx.layer(SoundEvents.HONEY_BLOCK_STEP, 1.0f, 0.40f, 4));

    /** The fold cue. */
    public static final Sfx.Cue FOLD = Sfx.cue("prison_fold",
            Sfx.layer(SoundEvents.SLIME_BLOCK_PLACE, 1.4f, 0.45f),
            Sfx.layer(SoundEvents.SHULKER_CLOSE, 1.3f, 0.60f, 1),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.7f, 1.3f, 2),
            Sfx.layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.9f, 0.50f, 3),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.25f, 1.6f, 4));

    /** The lock cue. */
    public static final Sfx.Cue LOCK = Sfx.cue("prison_lock",
            Sfx.layer(SoundEvents.IRON_DOOR_CLOSE, 1.0f, 0.55f),
            Sfx.layer(SoundEvents.STONE_PLACE, 1.0f, 0.60f),
            Sfx.layer(SoundEvents.CHAIN_BREAK, 0.8f, 0.60f, 1));

    /** The hollow cue. */
    public static final Sfx.Cue HOLLOW = Sfx.cue("prison_hollow",
            Sfx.layer(SoundEvents.SHULKER_BOX_CLOSE, 0.9f, 0.70f),
            Sfx.layer(SoundEvents.WOOD_HIT, 0.8f, 0.60f, 1));

    /** The swallow cue. */
    public static final Sfx.Cue SWALLOW = Sfx.cue("prison_swallow",
            Sfx.layer(SoundEvents.WARDEN_SONIC_CHARGE, 0.5f, 1.5f),
            Sfx.layer(SoundEvents.SLIME_BLOCK_FALL, 1.3f, 0.50f, 1),
            Sfx.layer(SoundEvents.PORTAL_TRAVEL, 0.25f, 1.8f, 2));

    /**
     * The empty body is enough: calling a static method starts class initialization, which runs
     * the field initializers above and builds all six cues through Sfx.cue; without the call, they
     * are built only when a field is first read.
     */
    static void init() {} // loads the class so the cues are created

    /**
     * Private so the class stays a static holder for the cues and is never instantiated.
     */
    private PrisonSounds() {}
}
