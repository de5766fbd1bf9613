package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.technique.CursedTechnique;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariants;
import net.minecraft.world.phys.Vec3;

/**
 * Ten Shadows technique. This class holds its colours, its timing constants and the layered sound
 * cues its shikigami and rituals play; nothing here creates state per instance.
 */
public class TenShadowsTechnique extends CursedTechnique {

    /**
     * Public so other code can refer to this technique by the same string; keep it in step with
     * any place that looks the technique up by ID.
     */
    public static final String ID = "ten_shadows";
    /**
     * Colours are packed 0xRRGGBB ints. SHADOW and VIOLET are public, GOLD and PALE are
     * package-visible, and the rest are used only in this class.
     */
    public static final int SHADOW = 0x2A2238;
    public static final int VIOLET = 0x8A7AFF;
    static final int GOLD = 0xE8D080;
    static final int PALE = 0xE8E4DA;
    private static final int TONGUE = 0xD06A8A;
    private static final int NUE_LIGHT = 0xBFD8FF;
    private static final int WATER = 0x8FCBFF;

    /**
     * A shared world-up direction. Vec3 is immutable, so one static instance can be handed out
     * freely.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Public string key named for a tamed Mahoraga; other classes read it, so renaming it changes
     * the key they use.
     */
    public static final String TAMED = "mahoraga_tamed";
    /**
     * Private length value for the ritual, in the same unit the technique counts its durations in.
     */
    private static final int RITUAL = 70;

    /**
     * Shared by every instance because it is static, and a plain HashMap has no synchronisation,
     * so reads and writes must stay on one thread. Entries map an entity UUID to a Long and stay
     * until something removes them.
     */
    private static final Map<UUID, Long> SUNK = new HashMap<>();

    /**
     * Builds a layer from a sound supplier with an explicit delay. It is used where the sound
     * cannot be a fixed SoundEvents constant, such as the wolf variants. The fourth Sfx.Layer
     * argument is fixed at 0.06F for every layer built here.
     */
    private static Sfx.Layer layer(Supplier<SoundEvent> sound, float volume, float pitch, int delay) {
        return (new Sfx.Layer(sound, volume, pitch, 0.06F, delay));
    }

    /**
     * Returns a supplier rather than a SoundEvent, so the wolf sound is only looked up when a cue
     * actually plays. The cue constants can therefore be built during class initialisation before
     * that lookup is possible. The value is cast to SoundEvent on each call.
     */
    private static Supplier<SoundEvent> wolfSound(WolfSoundVariants.SoundSet set, boolean growl) {
        return () -> (SoundEvent) wolf(set, growl).value();
    }

    /** Shadow pool spreading. */
    static final Sfx.Cue POOL = Sfx.cue("ten_shadows_pool",
            Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 0.9F, 0.6F),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.7F, 0.5F),
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 0.35F, 0.5F),
            Sfx.layer(SoundEvents.BUCKET_EMPTY, 0.35F, 0.5F, 1));

    /** Emerging from the shadow. */
    static final Sfx.Cue EMERGE = Sfx.cue("ten_shadows_emerge",
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 0.8F, 0.6F),
            Sfx.layer(SoundEvents.SLIME_SQUISH, 0.6F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.45F, 1.2F),
            Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 0.4F, 0.8F, 1));

    /** Sinking into the shadow. */
    static final Sfx.Cue SINK = Sfx.cue("ten_shadows_sink",
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 0.7F, 0.45F),
            Sfx.layer(SoundEvents.ENDERMAN_TELEPORT, 0.4F, 0.6F),
            Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 0.6F, 0.5F),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.4F, 0.5F, 1));

    /** Resurfacing from the shadow. */
    static final Sfx.Cue RESURFACE = Sfx.cue("ten_shadows_resurface",
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 0.8F, 0.8F),
            Sfx.layer(SoundEvents.ENDERMAN_TELEPORT, 0.5F, 0.8F),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.5F, 0.7F),
            Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 0.4F, 1.0F));

    /** Dog call: two wolf growls over a sculk spread. */
    static final Sfx.Cue DOG_CALL = Sfx.cue("ten_shadows_dog_call",
            layer(wolfSound(WolfSoundVariants.SoundSet.ANGRY, true), 1.2F, 0.85F, 0),
            layer(wolfSound(WolfSoundVariants.SoundSet.CLASSIC, true), 1.0F, 0.75F, 3),
            Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 0.4F, 0.9F));

    /** Bite impact. */
    static final Sfx.Cue BITE = Sfx.cue("ten_shadows_bite",
            Sfx.layer(SoundEvents.EVOKER_FANGS_ATTACK, 0.9F, 0.8F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.4F, 1.4F),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.3F, 0.7F));

    /** Nue: cry. */
    static final Sfx.Cue NUE_CRY = Sfx.cue("ten_shadows_nue_cry",
            Sfx.layer(SoundEvents.PHANTOM_FLAP, 1.3F, 0.6F),
            Sfx.layer(SoundEvents.PHANTOM_AMBIENT, 1.0F, 0.7F, 2),
            Sfx.layer(SoundEvents.ENDER_DRAGON_FLAP, 0.4F, 1.4F));

    /** Nue: charging. */
    static final Sfx.Cue NUE_CHARGE = Sfx.cue("ten_shadows_nue_charge",
            Sfx.layer(SoundEvents.GUARDIAN_ATTACK, 0.6F, 1.6F),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5F, 1.5F),
            Sfx.layer(SoundEvents.PHANTOM_SWOOP, 0.9F, 0.7F, 3));

    /** Nue: the strike. */
    static final Sfx.Cue NUE_STRIKE = Sfx.cue("ten_shadows_nue_strike",
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_IMPACT, 1.4F, 0.9F),
            Sfx.layer(SoundEvents.TRIDENT_THUNDER, 0.6F, 1.2F),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.6F, 1.3F),
            Sfx.layer(SoundEvents.PHANTOM_SWOOP, 0.6F, 1.3F),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5F, 1.4F, 5));

    /** Tongue lash. */
    static final Sfx.Cue TONGUE_LASH = Sfx.cue("ten_shadows_tongue",
            Sfx.layer(SoundEvents.FROG_TONGUE, 1.2F, 0.6F),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.5F, 1.8F),
            Sfx.layer(SoundEvents.SLIME_SQUISH, 0.6F, 0.7F, 2));

    /** Serpent: rumble below. */
    static final Sfx.Cue SERPENT_RUMBLE = Sfx.cue("ten_shadows_serpent_rumble",
            Sfx.layer(SoundEvents.WARDEN_DIG, 1.0F, 0.6F),
            Sfx.layer(SoundEvents.SNIFFER_DIGGING, 0.8F, 0.5F, 6),
            Sfx.layer(SoundEvents.WARDEN_DIG, 0.7F, 0.8F, 8));

    /** Serpent: eruption. */
    static final Sfx.Cue SERPENT_ERUPT = Sfx.cue("ten_shadows_serpent_erupt",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.0F, 0.8F),
            Sfx.layer(SoundEvents.WARDEN_EMERGE, 1.2F, 1.1F),
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 1.3F, 0.5F, 3),
            Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 0.9F, 0.6F, 4));

    /** Elephant: drop. */
    static final Sfx.Cue ELEPHANT_DROP = Sfx.cue("ten_shadows_elephant_drop",
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 1.5F, 0.5F),
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 1.0F, 0.5F),
            Sfx.layer(SoundEvents.ENDER_DRAGON_FLAP, 1.0F, 0.5F, 6),
            Sfx.layer(SoundEvents.WARDEN_DIG, 0.6F, 0.6F, 2));

    /** Elephant: slam. */
    static final Sfx.Cue ELEPHANT_SLAM = Sfx.cue("ten_shadows_elephant_slam",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.4F, 0.7F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.6F, 0.6F),
            Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.5F, 0.55F),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5F, 0.8F, 4),
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 1.4F, 0.6F, 8));

    /** Torrent of water. */
    static final Sfx.Cue TORRENT = Sfx.cue("ten_shadows_torrent",
            Sfx.layer(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.5F, 0.5F),
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.2F, 0.6F),
            Sfx.layer(SoundEvents.TRIDENT_RIPTIDE_2, 0.9F, 0.6F),
            Sfx.layer(SoundEvents.BUCKET_EMPTY, 1.0F, 0.5F, 2));

    /** Water spray. */
    static final Sfx.Cue SPRAY = Sfx.cue("ten_shadows_spray",
            Sfx.layer(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.3F, 0.7F),
            Sfx.layer(SoundEvents.WIND_CHARGE_BURST, 0.7F, 0.7F),
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 0.7F, 1.2F));

    /** Totality roar. */
    static final Sfx.Cue TOTALITY_ROAR = Sfx.cue("ten_shadows_totality",
            layer(wolfSound(WolfSoundVariants.SoundSet.BIG, true), 1.8F, 0.5F, 0),
            Sfx.layer(SoundEvents.WARDEN_ROAR, 0.8F, 1.3F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.0F, 1.0F),
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 0.8F, 0.5F),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.25F, 1.1F, 3));

    /** Mahoraga's bell. */
    static final Sfx.Cue MAHO_BELL = Sfx.cue("ten_shadows_maho_bell",
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.7F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.4F, 0.5F, 2),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.5F, 0.6F),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3F, 0.6F, 3));

    /** Mahoraga's heartbeat. */
    static final Sfx.Cue MAHO_HEART = Sfx.cue("ten_shadows_maho_heart",
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.5F, 0.6F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.5F, 0.8F));

    /** Mahoraga's reveal. */
    static final Sfx.Cue MAHO_REVEAL = Sfx.cue("ten_shadows_maho_reveal",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.8F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.8F, 0.5F),
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.8F, 0.5F),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 0.8F, 0.6F, 1),
            Sfx.layer(SoundEvents.WARDEN_EMERGE, 1.5F, 0.7F, 3),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8F, 0.8F, 4),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4F, 0.7F, 20));

    /** The wheel turns. */
    static final Sfx.Cue WHEEL_TURN = Sfx.cue("ten_shadows_wheel_turn",
            Sfx.layer(SoundEvents.IRON_DOOR_CLOSE, 1.0F, 0.55F),
            Sfx.layer(SoundEvents.CHAIN_PLACE, 0.8F, 0.6F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.6F, 0.9F),
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.45F, 1.0F, 2),
            Sfx.layer(SoundEvents.CROSSBOW_LOADING_END, 0.6F, 0.7F, 3),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.5F, 1.0F, 4));

    /** Garden: opening. */
    static final Sfx.Cue GARDEN_OPEN = Sfx.cue("ten_shadows_garden_open",
            Sfx.layer(SoundEvents.WARDEN_EMERGE, 1.5F, 0.5F),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.0F, 0.6F),
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 1.0F, 0.5F, 1),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2F, 0.6F, 3),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.9F, 0.5F, 6));

    /** Garden: grab. */
    static final Sfx.Cue GARDEN_GRAB = Sfx.cue("ten_shadows_garden_grab",
            Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 0.9F, 0.5F),
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 0.7F, 0.6F),
            Sfx.layer(SoundEvents.SLIME_SQUISH, 0.6F, 0.5F, 5),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.4F, 0.8F, 5));

    /** Rabbits bursting from a shadow. */
    static final Sfx.Cue RABBITS = Sfx.cue("ten_shadows_rabbits",
            Sfx.layer(SoundEvents.RABBIT_JUMP, 1.0F, 0.8F),
            Sfx.layer(SoundEvents.RABBIT_JUMP, 1.0F, 1.0F, 2),
            Sfx.layer(SoundEvents.RABBIT_JUMP, 0.9F, 1.2F, 4),
            Sfx.layer(SoundEvents.RABBIT_JUMP, 0.8F, 1.4F, 7),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.7F, 1.3F),
            Sfx.layer(SoundEvents.SQUID_SQUIRT, 0.6F, 0.9F));

    /** Shared with ShadowDetails. */
    static final Sfx.Cue SHADOW_SINK = ShadowDetails.SINK;
    /**
     * These are the same Cue objects as ShadowDetails.SINK and RISE, not copies, so a change made
     * in ShadowDetails also applies here.
     */
    static final Sfx.Cue SHADOW_RISE = ShadowDetails.RISE;

    /**
     * Package-visible rest length after a death, in the same unit as QUICK_RECALL and BASIC_REST.
     * It is much longer than either, at 2400 against 100 and 10.
     */
    static final int DEATH_REST = 2400;

    /**
     * Public so other classes share the same recall and rest lengths. BASIC_REST is the shortest
     * of these lengths.
     */
    public static final int QUICK_RECALL = 100;
    public static final int BASIC_REST = 10;

}
