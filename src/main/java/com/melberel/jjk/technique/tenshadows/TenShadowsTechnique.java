/*
 * Runs the Ten Shadows technique: the constructor registers one passive, ten moves and the Chimera
 * Shadow Garden domain, and each move's onCast summons, recalls or replays a shikigami. Summons
 * flow through Shikigami.summon, then empower to scale health and damage by cast power, then
 * ShadowFx pool and emerge effects, and finally a Behavior subclass whose tick and onAttack drive
 * the shikigami each tick. Departures go through melt, shikigamiGone and shikigamiDied, which book
 * move cooldowns on the owner's SorcererData. Static UUID-keyed maps (SUNK, HELD, CALLED, ROLLS,
 * LAST_DODGE) hold per-user state across calls, and the Mahoraga ritual must put a null CALLED
 * entry before spawnMahoraga replaces it with the shikigami's UUID. Garden callbacks keep their
 * own state in the domain's extra map.
 */
package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainPalettes;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.Metronome;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.ImplodeStyle;
import com.melberel.jjk.domain.opening.OpeningDirector;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariant;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariants;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Ten Shadows technique. This class holds its colours, its timing constants and the layered sound
 * cues its shikigami and rituals play; nothing here creates state per instance.
 *
 * Ten Shadows - shikigami summoned out of the user's shadow, the Shadow Step passive,
 * Shadow Storage and the Chimera Shadow Garden domain.
 */
public class TenShadowsTechnique extends CursedTechnique {

    /**
     * Technique id. The same string is also written as a literal in the constructor, isTamed's
     * shrine check neighbourhood, shikigamiGone, shikigamiDied, gardenTick and gardenOwnerCast, so
     * a rename has to reach every one of them.
     */
    public static final String ID = "ten_shadows";
    /**
     * Colours are packed 0xRRGGBB ints as the Fx colour builders take them; several methods below
     * pass the same values in decimal, for example 9423871 equals WATER, 15257728 equals GOLD,
     * 15262938 equals PALE and 9075455 equals the 0x8A7AFF used as the move colour.
     */
    public static final int SHADOW = 0x2A2238;
    public static final int VIOLET = 0x8A7AFF;
    static final int GOLD = 0xE8D080;
    static final int PALE = 0xE8E4DA;
    private static final int TONGUE = 0xD06A8A;
    private static final int NUE_LIGHT = 0xBFD8FF;
    private static final int WATER = 0x8FCBFF;

    /**
     * Unit up vector, used as the plane normal for flat particles and shockwaves and as the second
     * operand of cross products that give a sideways horizontal direction.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * State key for the tame flag; isTamed and MahoragaBehavior.onGone write the same text as a
     * literal rather than reading this constant.
     */
    public static final String TAMED = "mahoraga_tamed";
    /**
     * Chant length in ticks. mahoraga's loop runs this many frames but its progress fraction
     * divides by the literal 70.0 and it spawns on the literal frame 69, so those must move with
     * this value.
     */
    private static final int RITUAL = 70;

    /**
     * User UUID mapped to the game time until which the user counts as sunk in their shadow;
     * shadowDodge writes now + 8, modifyIncomingDamage zeroes damage while the time has not
     * passed, and tick removes the entry lazily once it has. Keyed only by UUID, so one map serves
     * every level.
     */
    private static final Map<UUID, Long> SUNK = new HashMap<>();

    /**
     * Builds a layer from a supplied sound instead of a SoundEvent constant, with the fourth
     * argument fixed at 0.06 and an explicit delay; the wolf cues need this because their sounds
     * come from a lookup, not a field.
     */
    private static Sfx.Layer layer(Supplier<SoundEvent> sound, float volume, float pitch, int delay) {
        return (new Sfx.Layer(sound, volume, pitch, 0.06F, delay));
    }

    /**
     * Returns a supplier that calls wolf(set, growl) every time it is asked, so the WOLF_SOUNDS
     * lookup and its null fallback happen at the moment the sound is fetched rather than when the
     * cue constants are built.
     */
    private static Supplier<SoundEvent> wolfSound(WolfSoundVariants.SoundSet set, boolean growl) {
        return () -> wolf(set, growl).value();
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
     * Rising counterpart of SHADOW_SINK, taken from ShadowDetails so both classes play the
     * identical cue object.
     */
    static final Sfx.Cue SHADOW_RISE = ShadowDetails.RISE;

    /**
     * Ticks added on top of the time a shikigami stood when it is destroyed: 2400 ticks is 120 s
     * at 20 ticks per second. A player's dog that stood 400 ticks and died leaves divine_dogs
     * cooling for at least 2800 ticks.
     */
    static final int DEATH_REST = 2400;

    /**
     * Public values that match the literals in shikigamiGone: a shikigami out for 100 ticks or
     * less books only a 10-tick rest.
     */
    public static final int QUICK_RECALL = 100;
    public static final int BASIC_REST = 10;

    /**
     * Registers the whole technique at construction: description, colours, the Shadow Step
     * passive, every move with its unlock grade, cost and cast handler, then the domain and its
     * callbacks.
     */
    public TenShadowsTechnique() {
        super("ten_shadows", "Ten Shadows");
        description(
                "Shape your shadow into shikigami - dogs, a thunder bird, a toad, a serpent, an elephant... and one that no one has ever tamed.");
        // The second colour argument is the same value as VIOLET.
        colors(SHADOW, 0x8A7AFF);

        // The passive's tick callback is shadowStep, which throttles itself to every 10 ticks.
        passive(
                Passive.of(
                                "Shadow Step",
                                "In low light your shadow carries you: Speed I, and mobs lose track of you sooner.")
                        .tick(TenShadowsTechnique::shadowStep));

        // Oomph is initialised as part of building this technique; many of the hit, stagger and
        // ground-kick helpers used below belong to it.
        Oomph.init();

        // Divine Dogs recall uses owned, which also counts shikigami without AI, while the other
        // moves recall through live, which skips them. The requires check refuses a cast while
        // Totality is live, since Totality consumes the dogs.
        addMove(
                Move.tap("divine_dogs", "Divine Dogs")
                        .desc(
                                "Summon the white and black Divine Dogs, whose bites slow their prey."
                                        + " Use again to call them back - they rest as long as they were out")
                        .unlock(Grade.GRADE_4)
                        .cost(25)
                        .cooldownSeconds(0.5f)
                        .damage(7.5f, "per hit")
                        .anim("ts_dogs")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> c instanceof Player && !TenShadowsTechnique
                                .owned(c, ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK).isEmpty())
                        .requires(c -> TenShadowsTechnique
                                .live(c, ShikigamiKind.DIVINE_DOG_TOTALITY).isEmpty(),
                                "Divine Dog: Totality is out")
                        .onCast(TenShadowsTechnique::divineDogs));
        // Nue's recall test goes through nues, so a Nue with no AI never makes a recast count as a
        // recall; non-players never recall, as the instanceof check shows.
        addMove(
                Move.tap("nue", "Nue")
                        .desc(
                                "Summon Nue, a great bird that climbs above your target and dives onto it with"
                                        + " lightning. Use again to call it back - it rests as long as it was out."
                                        + " (From Grade 2, double-tap jump to have a Nue carry you through the air;"
                                        + " Shift lets go)")
                        .unlock(Grade.GRADE_3)
                        .cost(45)
                        .cooldownSeconds(0.5f)
                        .damage(10, "per dive")
                        .anim("ts_nue")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> c instanceof Player && !TenShadowsTechnique.nues(c).isEmpty())
                        .onCast(TenShadowsTechnique::nue));
        // out already demands a Player caster, so an NPC recast of Toad is never treated as a
        // recall and falls through to summoning again.
        addMove(
                Move.tap("toad", "Toad")
                        .desc(
                                "Summon Toad, whose tongue grabs your target, yanks it to you and pins it."
                                        + " Use again to call it back - it rests as long as it was out")
                        .unlock(Grade.GRADE_3)
                        .cost(35)
                        .cooldownSeconds(0.5f)
                        .damage(8)
                        .anim("ts_toad")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.TOAD))
                        .onCast(TenShadowsTechnique::toad));
        // Shadow Storage costs nothing and only runs for players; releaseDelay(-1) is the same
        // value Mahoraga uses.
        addMove(
                Move.tap("shadow_storage", "Shadow Storage")
                        .desc(
                                "Sink what's in your hand into your shadow, or draw it back out into an empty hand"
                                        + " (holding something else swaps them). Your shadow holds one item or one"
                                        + " stack, kept through death")
                        .unlock(Grade.GRADE_3)
                        .cost(0)
                        .cooldownSeconds(1f)
                        .anim("ts_shadow_storage")
                        .color(0x8A7AFF)
                        .releaseDelay(-1)
                        .requires(c -> c instanceof Player, "Players only")
                        .onCast(ctx -> {
                            // The requires check only guarantees a Player, so the handler still
                            // narrows to ServerPlayer before handing over to
                            // ShadowDetails.storage.
                            LivingEntity caster = ctx.caster();
                            if (caster instanceof ServerPlayer sp) {
                                ShadowDetails.storage(sp);
                            }
                        }));
        // Rabbit Escape recalls through out, so only players with live rabbits get the recall
        // path.
        addMove(
                Move.tap("rabbit_escape", "Rabbit Escape")
                        .desc(
                                "A swarm of shadow rabbits blinds and distracts your enemies while you vanish."
                                        + " Use again to call them back - they rest as long as they were out")
                        .unlock(Grade.GRADE_2)
                        .cost(60)
                        .cooldownSeconds(0.5f)
                        .anim("ts_rabbits")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.RABBIT_ESCAPE))
                        .onCast(TenShadowsTechnique::rabbitEscape));
        // needsTarget(32) matches SERPENT_RANGE, the reach greatSerpent itself uses when it looks
        // up the target; unlike most summons no releaseDelay is set here.
        addMove(
                Move.tap("great_serpent", "Great Serpent")
                        .desc(
                                "Only on a target: the Great Serpent bursts out of the ground beside you,"
                                        + " rears up and dives on it jaws first - biting it out of the air if it's"
                                        + " airborne - then coils round it, holding it still and crushing it for a few"
                                        + " seconds. Use again to call it back - it rests as long as it was out")
                        .unlock(Grade.GRADE_2)
                        .cost(90)
                        .cooldownSeconds(0.5f)
                        .needsTarget(32)
                        .damage(14, "bite + coil")
                        .anim("ts_serpent")
                        .color(0x8A7AFF)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.GREAT_SERPENT))
                        .onCast(TenShadowsTechnique::greatSerpent));
        // Max Elephant carries the highest cost of the recallable moves; the 25 listed damage is
        // the impact hit at power 1 in elephantImpact.
        addMove(
                Move.tap("max_elephant", "Max Elephant")
                        .desc(
                                "Drop Max Elephant from the sky: a crushing crater, then a crashing wave of"
                                        + " spray that washes everything away. Use again to call it back - it"
                                        + " rests as long as it was out")
                        .unlock(Grade.GRADE_1)
                        .cost(200)
                        .cooldownSeconds(0.5f)
                        .damage(25, "AoE")
                        .anim("ts_elephant")
                        .color(0x8A7AFF)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.MAX_ELEPHANT))
                        .onCast(TenShadowsTechnique::maxElephant));
        // Totality is gated only by grade and cost here; merging away any dogs that are out
        // happens inside totality itself.
        addMove(
                Move.tap("totality", "Divine Dog: Totality")
                        .desc(
                                "The Divine Dogs merge into one huge shadow wolf that inherits their power,"
                                        + " pounces and tears through anything. Use again to call it back - it"
                                        + " rests as long as it was out")
                        .unlock(Grade.GRADE_1)
                        .cost(180)
                        .cooldownSeconds(0.5f)
                        .damage(18, "per pounce")
                        .anim("ts_totality")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.DIVINE_DOG_TOTALITY))
                        .onCast(TenShadowsTechnique::totality));
        // Mahoraga: needs a target, no recall, long cooldown
        addMove(
                Move.tap("mahoraga", "Mahoraga")
                        .desc(
                                "Stake everything on the strongest shikigami: all your cursed energy calls"
                                        + " Mahoraga down on your target. It hunts that one foe anywhere,"
                                        + " adapting as it fights, until one of them falls - and if it kills"
                                        + " them, the ritual takes you with it")
                        .unlock(Grade.SPECIAL)
                        .cost(0)
                        .cooldownSeconds(600)
                        .needsTarget(48)
                        .damage(42, "per hit")
                        .anim("ts_mahoraga")
                        .color(0x8A7AFF)
                        .releaseDelay(-1)
                        .onCast(TenShadowsTechnique::mahoraga));
        // Builds the domain spec: its id must stay equal to GARDEN_ID because ownGarden matches
        // the literal. The builder wires charge, interior, open, tick, close and owner-cast
        // callbacks plus the opening script's hush and burst hooks to the garden methods further
        // down.
        domain(
                DomainSpec.builder("chimera_shadow_garden", "Chimera Shadow Garden")
                        .subtitle("嵌合暗翳庭")
                        .unlock(Grade.GRADE_2)
                        .style(DomainStyle.SHADOW)
                        .color(0x8A7AFF)
                        .size(64)
                        .seconds(20)
                        .cost(0.6f)
                        .damageBonus(1.4f)
                        .burnoutSeconds(20)
                        .outside(0x07050C)
                        .look(ShellLook.INK_DEPTHS, ShellLook.INK_DEPTHS)
                        .sky(0x00010003, 0x170C2A)
                        .fog(0x0C0716, 170)
                        .floor(GARDEN_FLOOR)
                        .light(7)
                        .metronome(Metronome.SHADOW)
                        .timing(40, 14, 24)
                        .anim("domain_megumi")
                        .opening(
                                OpeningScript.builder()
                                        .burst(BurstStyle.FLOOD)
                                        .implode(ImplodeStyle.DRAIN)
                                        .sharedGather(false)
                                        .tell(GARDEN_DRIP, 0.22f)
                                        .burstCue(GARDEN_FLOOD)
                                        .onHush(TenShadowsTechnique::gardenHush)
                                        .onBurst(TenShadowsTechnique::gardenBurst)
                                        .build())
                        .onCharge(TenShadowsTechnique::gardenCharge)
                        .interior(TenShadowsTechnique::gardenInterior)
                        .onOpen(TenShadowsTechnique::gardenOpen)
                        .onTick(TenShadowsTechnique::gardenTick)
                        .onClose(TenShadowsTechnique::gardenClose)
                        .onOwnerCast(TenShadowsTechnique::gardenOwnerCast));
    }

    // --- passive + lifecycle -----------------------------------------------

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        // ShadowDetails gets its tick before the SUNK lookup, so its work runs every tick whether
        // or not the user is sunk.
        ShadowDetails.tick(user, data);
        // No entry means the user is not sunk and nothing more is drawn.
        Long until = SUNK.get(user.getUUID());
        if (until == null) return;
        // An expired sink is removed here rather than by a timer; modifyIncomingDamage treats the
        // same instant with >=, so the last tick still counts as sunk.
        if (until < user.level().getGameTime()) {
            SUNK.remove(user.getUUID());
            return;
        }
        // a ripple marks the user while they are sunk in their shadow
        if (user.level() instanceof ServerLevel sl && user.tickCount % 3 == 0)
            Fx.one(sl, ShadowFx.ripple(0.9, 12), user.position().add(0, 0.06, 0), Vec3.ZERO);
    }

    /**
     * Damage is checked against three shields in order: the ritual hold in HELD, the shadow sink
     * in SUNK, then a garden dodge roll; any of them returns 0. With the ritual started at time T,
     * HELD stores T + 96 and every hit up to and including T + 96 is cancelled.
     */
    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        // An expired HELD entry is dropped on the first hit after it runs out, then the later
        // checks continue for that hit.
        Long held = HELD.get(user.getUUID());
        if (held != null) {
            if (held >= user.level().getGameTime()) return 0;
            HELD.remove(user.getUUID());
        }
        // A sink entry past its time is left for tick to remove; here it simply stops protecting.
        Long until = SUNK.get(user.getUUID());
        if ((until != null && until >= user.level().getGameTime())) return 0;
        // inside the Chimera Shadow Garden a hit may be dodged entirely
        if (gardenDodge(user, source, amount)) return 0;
        return amount;
    }

    /**
     * On losing the technique every owned shikigami of the listed kinds within owned's search box
     * is dismissed, and this user's entries in SUNK, ROLLS and LAST_DODGE are removed so stale
     * rolls cannot carry over.
     */
    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        // every shikigami still out is dismissed
        for (Shikigami s : owned(user, ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK,
                ShikigamiKind.DIVINE_DOG_TOTALITY, ShikigamiKind.NUE, ShikigamiKind.TOAD, ShikigamiKind.RABBIT_ESCAPE,
                ShikigamiKind.GREAT_SERPENT, ShikigamiKind.MAX_ELEPHANT, ShikigamiKind.MAHORAGA))
            s.dismiss();
        SUNK.remove(user.getUUID());
        ROLLS.remove(user.getUUID());
        LAST_DODGE.remove(user.getUUID());
        // the shadow gives back whatever it was storing
        ShadowDetails.spill(user, data);
    }

    /** Mahoraga counts as tamed if the flag is set or the sorcerer also has the "shrine" technique. */
    public static boolean isTamed(SorcererData data) {
        // The flag is read from the sorcerer's extra data with false as default; either source of
        // tameness is enough.
        return data.extra().getBooleanOr("mahoraga_tamed", false) || data.hasTechnique("shrine");
    }


    // --- shikigami helpers ---------------------------------------------------

    private static Shikigami call(MoveContext ctx, ShikigamiKind kind, Vec3 pos, int lifetime,
            Shikigami.Behavior behavior, int rise, @Nullable Consumer<Shikigami> done) {
        // Shorter overload that fixes the range at 40.0, which is not above 40, so the shikigami
        // gets setTarget rather than hunt.
        return call(ctx, kind, pos, lifetime, behavior, rise, done, 40.0);
    }

    /**
     * Summons a shikigami out of a shadow pool at {@code pos}, scales it to the cast's power and
     * sets it on the caster's target; past 40 blocks of range it hunts the target instead.
     */
    private static Shikigami call(MoveContext ctx, ShikigamiKind kind, Vec3 pos, int lifetime,
            Shikigami.Behavior behavior, int rise, @Nullable Consumer<Shikigami> done, double range) {
        // Summons first, then scales to power with empower, so the health refill inside empower
        // applies to the final maximum.
        ServerLevel level = ctx.level();
        Shikigami s = Shikigami.summon(kind, ctx.caster(), pos, lifetime, behavior);
        empower(s, ctx.power());
        // The special ability is held back at least 4 ticks past the rise, so a behaviour does not
        // fire its special while the shikigami is still emerging.
        s.specialCooldown = Math.max(s.specialCooldown, rise + 4);
        // The pool's radius grows with the kind's width and it outlasts the rise by 18 ticks.
        ShadowFx.pool(level, pos, kind.width * 0.6 + 0.5, rise + 18, true);
        // The done callback, if any, is adapted to a Runnable that passes the summoned shikigami,
        // and it fires when emergence finishes.
        ShadowFx.emerge(level, s, pos, rise, kind.big(), done == null ? null : () -> done.accept(s));
        LivingEntity t = ctx.target(range);
        if (t != null) {
            // A range over 40 switches to hunt: totality and divineDogs pass 400 and so hunt,
            // while toad uses the short overload and only gets setTarget.
            if (range > 40.0) {
                s.hunt(t);
            } else {
                s.setTarget(t);
            }
        }
        return s;
    }

    /**
     * Default scaling: health multiplier 0.7 + 0.3 × power and damage multiplier equal to power.
     * At power 2 that is 1.3× health and 2× damage; at power 1 both are 1.
     */
    static void empower(Shikigami s, float power) {
        empower(s, power, 0.7 + 0.3 * power, power);
    }

    static void empower(Shikigami s, float power, double healthScale, double damageScale) {
        // Power is stored in the shikigami's state so behaviours can read it later through pow;
        // the attribute bases are replaced, not multiplied, so repeated calls do not compound.
        s.state.putFloat("pow", power);
        AttributeInstance hp = s.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.setBaseValue(s.kind().health * healthScale);
        }
        AttributeInstance dmg = s.getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) {
            dmg.setBaseValue(s.kind().damage * damageScale);
        }
        // After raising max health the shikigami is refilled, otherwise it would start with its
        // pre-scaling health.
        s.setHealth(s.getMaxHealth());
    }

    static float pow(Shikigami s) {
        // Shikigami never passed through empower read as power 1.0.
        return s.state.getFloatOr("pow", 1.0F);
    }

    /** Living shikigami of the given kinds owned by {@code owner}. */
    static List<Shikigami> owned(LivingEntity owner, ShikigamiKind... kinds) {
        // Searches a box inflated 432 blocks around the owner, in the owner's level only, for
        // alive shikigami whose Minions owner id equals the owner's UUID and whose kind is one of
        // those listed.
        return owner.level().getEntitiesOfClass(Shikigami.class, owner.getBoundingBox().inflate(432.0), s -> {
            if (s.isAlive() && owner.getUUID().equals(Minions.ownerId(s))) {
                for (ShikigamiKind k : kinds) {
                    if (s.kind() == k) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        });
    }

    static List<Shikigami> nues(LivingEntity owner) {
        List<Shikigami> out = owned(owner, ShikigamiKind.NUE);
        // Drops shikigami with no AI, so the same filtering as live applies for NUE alone.
        out.removeIf(Mob::isNoAi);
        return out;
    }

    /** Like {@link #owned}, without the ones that have no AI. */
    static List<Shikigami> live(LivingEntity owner, ShikigamiKind... kinds) {
        // The list from owned is filtered in place; garden silhouettes and ambush shapes are
        // no-AI, so they never count here.
        List<Shikigami> out = owned(owner, kinds);
        out.removeIf(Mob::isNoAi);
        return out;
    }

    static boolean out(LivingEntity c, ShikigamiKind... kinds) {
        // Non-players always get false, which is why recallWhen built on this never lets an NPC
        // recall.
        return c instanceof Player && !live(c, kinds).isEmpty();
    }

    /** Melts the player's live shikigami of these kinds back into the shadow; false if there were none. */
    private static boolean recalled(MoveContext ctx, ShikigamiKind... kinds) {
        // NPC casters skip recall entirely, so their cast continues into a fresh summon or, for
        // Nue, a retarget.
        if (!ctx.isPlayer()) {
            return false;
        }
        List<Shikigami> out = live(ctx.caster(), kinds);
        if (out.isEmpty()) {
            return false;
        }
        ServerLevel level = ctx.level();
        for (Shikigami s : out) {
            // Each live shikigami of the kinds is melted; melt itself guards against running twice
            // on the same one.
            melt(level, s);
        }
        return true;
    }

    /** Seconds an NPC caster waits after summoning, per move id. */
    static final Map<String, Integer> NPC_REST = Map.of("divine_dogs", 3,
            "nue", 12,
            "toad", 30,
            "rabbit_escape", 45,
            "great_serpent", 45,
            "max_elephant", 90,
            "totality", 90);

    /**
     * NPC-only bookkeeping: tells ShadowTactics a summon happened, then raises the move's cooldown
     * to the table's seconds × 20 without ever lowering it. An NPC casting nue gets at least 240
     * ticks; moves missing from NPC_REST get only the ShadowTactics call.
     */
    static void npcRest(MoveContext ctx) {
        if (!ctx.isPlayer()) ShadowTactics.summoned(ctx.caster());
        var sec = NPC_REST.get(ctx.move().id());
        if (ctx.isPlayer() || sec == null) return;
        // The cooldown key comes from MoveRef for this technique and move, the same key
        // shikigamiGone and shikigamiDied write for players.
        String key = MoveRef.of(ctx.technique(), ctx.move()).key();
        ctx.data().setCooldown(key, Math.max(ctx.data().cooldown(key), sec * 20));
    }

    /** The move a shikigami belongs to, or null for one without AI, a carrier or Mahoraga. */
    @Nullable
    public static String moveOf(Shikigami s) {
        // Carriers and no-AI shikigami belong to no move, so their departure never books a rest;
        // Mahoraga falls to the default and is also excluded.
        if (s.isNoAi() || s.isCarrier()) return null;
        return switch (s.kind()) {
            case DIVINE_DOG_WHITE, DIVINE_DOG_BLACK -> "divine_dogs";
            case DIVINE_DOG_TOTALITY -> "totality";
            case NUE -> "nue";
            case TOAD -> "toad";
            case RABBIT_ESCAPE -> "rabbit_escape";
            case GREAT_SERPENT -> "great_serpent";
            case MAX_ELEPHANT -> "max_elephant";
            default -> null;
        };
    }

    /** The kinds a move summons. */
    private static ShikigamiKind[] kindsOf(String move) {
        // Inverse of moveOf; any unlisted string maps to MAX_ELEPHANT, and the only caller passes
        // moveOf's non-null results.
        return switch (move) {
            case "divine_dogs" -> new ShikigamiKind[]{ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK};
            case "totality" -> new ShikigamiKind[]{ShikigamiKind.DIVINE_DOG_TOTALITY};
            case "nue" -> new ShikigamiKind[]{ShikigamiKind.NUE};
            case "toad" -> new ShikigamiKind[]{ShikigamiKind.TOAD};
            case "rabbit_escape" -> new ShikigamiKind[]{ShikigamiKind.RABBIT_ESCAPE};
            case "great_serpent" -> new ShikigamiKind[]{ShikigamiKind.GREAT_SERPENT};
            default -> new ShikigamiKind[]{ShikigamiKind.MAX_ELEPHANT};
        };
    }

    /** The last rest booked by {@link #shikigamiGone}, in ticks (-1 before any). */
    public static int lastRest = -1;

    /**
     * Target reach for Great Serpent, the same 32 as its needsTarget.
     */
    static final double SERPENT_RANGE = 32.0;
    /**
     * Rear-up frames of serpentDive; serpentDive writes 7 as a literal.
     */
    static final int SERPENT_REAR = 7;
    /**
     * Dive frames after the rear; 7 + 9 gives serpentDive's 16-frame loop, also written as
     * literals there.
     */
    static final int SERPENT_DIVE = 9;

    /**
     * Coil hold length; coil uses this for the stun and loop length but ends on the literal frame
     * 69.
     */
    static final int COIL_TICKS = 70;
    /**
     * Squeeze interval; coil tests i % 10 == 9 directly.
     */
    static final int COIL_EVERY = 10;
    /**
     * Cooldown endStrike sets, so SerpentBehavior waits 140 ticks before diving again.
     */
    static final int SERPENT_REDIVE = 140;
    /**
     * Bite damage per point of power, used by bite.
     */
    static final float SERPENT_BITE = 6;
    /**
     * Damage per squeeze per point of power; seven squeezes at power 1 make 8.4, which with the 6
     * bite is about the 14 listed for the move.
     */
    static final float COIL_CRUSH = 1.2f;
    /**
     * Body length used to place the body so that its head lands on the computed head point, and to
     * set the head's resting height.
     */
    static final double SERPENT_LEN = 3.3;


    /**
     * When the last of a move's shikigami leaves the field, the player's move cooldown is raised
     * to the time it was out (10 ticks if it was out for 100 ticks or less).
     */
    public static void shikigamiGone(Shikigami s) {
        // Books a player's rest when a move's last shikigami leaves. A shikigami that stood 60
        // ticks gives 10 ticks of rest; one that stood 600 ticks gives 600. The cooldown is only
        // raised, never lowered.
        var o = s.owner();
        var move = moveOf(s);
        // NPC owners, carriers, no-AI shikigami and owners without sorcerer data book nothing
        // here.
        if (!(o instanceof Player) || move == null || !o.hasData(ModAttachments.SORCERER)) return;
        // only the last one of the family counts
        var rest = live(o, kindsOf(move)); rest.remove(s);
        // The leaving shikigami may still be alive when this runs, so it is removed from the list
        // before checking whether any others of its move remain.
        if (!rest.isEmpty()) return;
        SorcererData d = o.getData(ModAttachments.SORCERER);
        // A sorcerer who no longer has ten_shadows yields no technique, and the method stops
        // before touching cooldowns.
        var ts = d.hasTechnique("ten_shadows") ? TechniqueRegistry.get("ten_shadows") : null;
        var m = ts == null ? null : ts.move(move);
        if (m == null) return;
        String key = MoveRef.of(ts, m).key();
        int out = s.tickCount;
        int ticks = out <= 100 ? 10 : out;
        // Exposes the last booked rest in a public static field; -1 means none has been booked
        // yet.
        lastRest = ticks;
        if (d.cooldown(key) < ticks) d.setCooldown(key, ticks);
        JJK.devLog("[TenShadows] {} left after {} s - {} rests {} s", s.kind().displayName, out / 20, move, ticks / 20f);
    }


    /** Sinks a shikigami back into the shadow below it, then dismisses it. */
    public static void melt(ServerLevel level, Shikigami s) {
        // The melting flag makes a second call a no-op and also tells endStrike not to restore
        // physics mid-melt.
        if (s.isRemoved() || s.state.getBooleanOr("melting", false)) return;
        s.state.putBoolean("melting", true);
        s.setTarget(null);
        s.getNavigation().stop();
        var from = s.position();
        // The sink target is the floor under the shikigami, or its own block level when spot finds
        // none.
        var ground = spot(level, from.add(0, 0.5, 0), new Vec3(from.x, Math.floor(from.y), from.z));
        BlockPos pond = Destruction.surface(level, BlockPos.containing(from), 24);
        // If Destruction.surface reports a top more than half a block below the feet, that lower
        // point wins, so a shikigami hanging over a drop falls to it first.
        if (pond != null && pond.getY() + 1 < from.y - 0.5) ground = new Vec3(from.x, pond.getY() + 1, from.z);
        double fall = from.y - ground.y;
        Sfx.play(level, from, SINK, 0.9f, 1.15f);
        meltFx(level, s);
        // high above the ground: drop to it first, then sink
        if (fall > 0.6) {
            // Drop frames grow with the fall and are clamped to 4..12: a 5-block fall takes 6
            // frames, a 1-block fall 4, a 20-block fall 12.
            int n = Math.max(4, Math.min(12, (int) (fall * 1.2)));
            var to = ground;
            // Physics and gravity are turned off so the scripted positions set each frame are not
            // fought by the engine.
            s.noPhysics = true; s.setNoGravity(true);
            Scheduler.repeat(n, i -> {
                if (s.isRemoved()) return false;
                double k = (i + 1) / (double) n;
                // Squaring k makes the movement per frame grow, so the drop speeds up toward the
                // ground.
                var p = from.lerp(to, k * k); // the drop accelerates
                s.setPos(p.x, p.y, p.z);
                s.setDeltaMovement(Vec3.ZERO);
                Fx.line(level, ShadowFx.drip(),
                        p.add(0, s.getBbHeight() * 0.3, 0),
                        to.add(0, 0.1, 0), 3, 0.02f);
                if (i % 2 == 0) meltFx(level, s);
                // On the final drop frame the 10-tick sink starts, and dismiss runs when it ends.
                if (i == n - 1) ShadowFx.sink(level, s, to.y, 10, s::dismiss);
                return true;
            });
        } else {
            ShadowFx.sink(level, s, ground.y, 10, s::dismiss);
        }
        // A separate 10-frame loop adds wisps on frames 1, 4 and 7, running alongside whichever
        // sink path was taken.
        Scheduler.repeat(10, i -> {
            if (s.isRemoved()) return false;
            if (i % 3 == 1) meltFx(level, s);
            return true;
        });
    }

    private static void meltFx(ServerLevel level, Shikigami s) {
        // Particle size, ring radius, count and mist size all scale with the shikigami's hitbox,
        // so large kinds melt with bigger effects.
        float w = s.getBbWidth(), h = s.getBbHeight();
        FxOptions wisp = Fx.particle(FxKind.WISP).color(0x0E0A16).to(0x020104)
                .size(0.18f + 0.1f * w, 0.05f).life(12).gravity(-0.04f).drag(0.9f).randomSprite().inked().build();
        Fx.disc(level, wisp, s.position().add(0, h * 0.35, 0), w * 0.45, 5 + (int) (3 * w), 0.04f);
        Fx.one(level, ShadowFx.mist(0.4f + w * 0.25f, 20), s.position().add(0, h * 0.5, 0), Vec3.ZERO);
    }

    /**
     * Called when an owned shikigami dies - starts the re-summon cooldown of its move.
     */
    public static void shikigamiDied(Shikigami s) {
        // Starts the destroyed shikigami's move cooldown; unlike shikigamiGone it ignores other
        // live members of the family except for rabbits.
        LivingEntity o = s.owner();
        if (o == null || !o.hasData(ModAttachments.SORCERER)) return;
        String move = switch (s.kind()) {
            case DIVINE_DOG_WHITE, DIVINE_DOG_BLACK -> "divine_dogs";
            case DIVINE_DOG_TOTALITY -> "totality";
            case NUE -> "nue";
            case RABBIT_ESCAPE ->
                    // Only once the last rabbit is gone.
                    live(o, ShikigamiKind.RABBIT_ESCAPE).isEmpty() ? "rabbit_escape" : null;
            case TOAD -> "toad";
            case GREAT_SERPENT -> "great_serpent";
            case MAX_ELEPHANT -> "max_elephant";
            default -> null;
        };
        SorcererData d = o.getData(ModAttachments.SORCERER);
        CursedTechnique t = d.hasTechnique("ten_shadows") ? TechniqueRegistry.get("ten_shadows") : null;
        Move m = t != null && move != null ? t.move(move) : null;
        // Kinds without a move, and sorcerers without the technique, leave cooldowns untouched.
        if (m == null) return;
        String key = MoveRef.of(t, m).key();
        // Players rest for as long as the shikigami stood; NPCs for the move's own cooldown.
        int stood = o instanceof Player ? s.tickCount : m.cooldown();
        // A player dog that stood 300 ticks leaves the cooldown at max(current, 2700); an NPC uses
        // the move's own cooldown plus 2400.
        d.setCooldown(key, Math.max(d.cooldown(key), stood + DEATH_REST));
        // A Nue carrier's death also puts the passive flight on a 2400-tick cooldown.
        if (s.kind() == ShikigamiKind.NUE && s.isCarrier()) Passive.cooldown(o, "nue_flight", 2400);
        JJK.devLog("[TenShadows] {} destroyed - {} rests {} s",
                s.kind().displayName, move, d.cooldown(key) / 20);
    }

    /** The floor point beneath {@code near}, or {@code fallback} when none is within reach. */
    static Vec3 spot(ServerLevel level, Vec3 near, Vec3 fallback) {
        // Looks for a top block with Destruction.surface starting one block above near's block,
        // with 6 as its reach.
        BlockPos top = Destruction.surface(level, BlockPos.containing(near).above(), 6);
        if (top == null) return fallback;
        BlockPos stand = top.above();
        // The spot needs both the block above the top and the one above that free of collision,
        // i.e. room to stand for two blocks, or the fallback is returned.
        if (!level.getBlockState(stand).getCollisionShape(level, stand).isEmpty()
                || !level.getBlockState(stand.above()).getCollisionShape(level, stand.above()).isEmpty())
            return fallback;
        // The result is the bottom centre of the standing block; callers compare by reference
        // against the fallback to tell which one they got.
        return Vec3.atBottomCenterOf(stand);
    }

    /** A flat horizontal direction - falls back to +Z for a vertical look. */
    static Vec3 flat(Vec3 v) {
        // The vertical component is dropped; below a squared length of 1e-4 (looking almost
        // straight up or down) the direction defaults to +Z.
        Vec3 h = new Vec3(v.x, 0, v.z);
        return h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /** Yaw to face from {@code from} toward {@code to}, degrees. */
    static float yawTo(Vec3 from, Vec3 to) {
        // atan2 gives the angle from +X in degrees; subtracting 90 turns it into Minecraft yaw,
        // where 0 faces +Z. Facing +Z: atan2(1, 0) = 90, minus 90 = 0. Facing +X: 0 − 90 = −90.
        return (float) (Math.atan2(to.z - from.z, to.x - from.x) * 180.0 / Math.PI) - 90f;
    }

    /**
     * Shikigami attacks go out in the summoner's name, or the shikigami's own without one.
     */
    static DamageSource src(Shikigami s, ServerLevel level, ResourceKey<DamageType> type) {
        LivingEntity o = s.owner();
        // The shikigami is the direct cause and the owner, or the shikigami itself when ownerless,
        // is credited, so kills and aggro go to the summoner.
        return ModDamage.source(level, type, s, o != null ? o : s);
    }

    /** Living entities near {@code center} that may be struck - everyone but the shikigami and its owner. */
    static List<LivingEntity> foes(Shikigami s, ServerLevel level, Vec3 center, double radius) {
        LivingEntity o = s.owner();
        List<LivingEntity> list = new ArrayList<>(
                Aim.around(level, center, radius, o != null ? o : s));
        list.remove(s);
        return list;
    }

    /** One shadow blow: technique damage, dealt without invulnerability frames. */
    static void hit(Shikigami s, ServerLevel level, LivingEntity e, float amount) {
        // Clearing invulnerability frames first lets several shadow blows land on the same target
        // in one tick.
        Hits.noFrames(e);
        Aim.hurt(e, src(s, level, ModDamage.TECHNIQUE), amount);
    }

    /** An adult wolf sound from the given set, or the baby growl when the set is missing. */
    private static Holder<SoundEvent> wolf(WolfSoundVariants.SoundSet set, boolean growl) {
        WolfSoundVariant v = SoundEvents.WOLF_SOUNDS.get(set);
        // The map can lack an entry for a set, and this returns the baby growl rather than fail.
        if (v == null) return SoundEvents.WOLF_GROWL_BABY;
        return growl ? v.adultSounds().growlSound() : v.adultSounds().ambientSound();
    }

    /** Half the height of an entity. */
    private static Vec3 mid(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /**
     * Scans every player in the level and keeps those strictly closer than the radius.
     */
    private static List<ServerPlayer> playersNear(ServerLevel level, Vec3 at, double radius) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players())
            if (p.position().distanceTo(at) < radius) out.add(p);
        return out;
    }

    /** A slam that breaks the ground - crater, debris, stagger on everything standing near. */
    static void slam(Shikigami s, ServerLevel level, Vec3 at, double radius, float damage, float blast) {
        // Effects scale with radius: at radius 2.5 the impact is 1.625, the crater 1.2 wide and
        // max(1, 0.6) = 1 deep, 7 debris pieces, thud volume 1.35, and foes are knocked at 1.15.
        LivingEntity o = s.owner();
        Entity credit = o != null ? o : s;
        Fx.impact(level, at.add(0, 0.2, 0), UP, 0x8A7AFF, (float) Math.min(3.0, 0.5 + radius * 0.45));
        ShadowFx.splash(level, at, radius * 0.4, (int) (10 + radius * 4), 0.45f);
        Destruction.crater(level, at, radius * 0.48, Math.max(1, radius * 0.24));
        Destruction.debris(level, at, radius, (int) (radius * 3), 0.45, 0.8);
        // A blast of 0 skips the explosion; the explosion is credited to the owner when there is
        // one and runs at 80% of the blast value.
        if (blast > 0) Destruction.explode(credit, at, blast * 0.8f, false);
        Sfx.play(level, at, Oomph.THUD, (float) Math.min(2.5, 0.6 + radius * 0.3), 0.8f);
        // Foes are gathered around a point half a block above the slam, each hit with noFrames
        // damage, knocked out from the centre and staggered.
        for (LivingEntity e : foes(s, level, at.add(0, 0.5, 0), radius)) {
            hit(s, level, e, damage);
            Aim.knockFrom(e, at, 0.9 + radius * 0.1, 0.55);
            Oomph.stagger(e, 1.4f);
        }
    }

    // -------------------------------------------------------------- shadow behaviours ---

    /** Every shadow drips its substance and splashes apart when gone. */
    static class ShadowBehavior implements Shikigami.Behavior {
        /**
         * Big kinds drip every 5 ticks, others every 9; the drip spawns at a random point inside
         * the kind's footprint between 30% and 90% of its height.
         */
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            ShikigamiKind k = s.kind();
            if (s.tickCount % (k.big() ? 5 : 9) == 0) {
                RandomSource r = s.getRandom();
                Vec3 at = s.position().add((r.nextDouble() - 0.5) * k.width,
                        k.height * (0.3 + r.nextDouble() * 0.6), (r.nextDouble() - 0.5) * k.width);
                Fx.one(level, ShadowFx.drip(), at, Vec3.ZERO);
            }
        }

        @Override
        public void onGone(Shikigami s, ServerLevel level, @Nullable LivingEntity killer) {
            // On departure the splash and mist sizes follow the hitbox width.
            ShadowFx.splash(level, s.position(), s.getBbWidth() * 0.5, (int) (10 + s.getBbWidth() * 8), 0.35f);
            Fx.one(level, ShadowFx.mist(0.6f + s.getBbWidth() * 0.4f, 30), mid(s), Vec3.ZERO);
        }
    }

    // ------------------------------------------------------------------- divine dogs ----

    /**
     * The divine dogs - a white and a black dog at the caster's flanks. A player's recast
     * melts them both.
     */
    private static void divineDogs(MoveContext ctx) {
        // Uses owned rather than live, so dogs without AI also block a new summon; an NPC with
        // dogs out does nothing, a player melts them all.
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        List<Shikigami> out = owned(c, ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK);
        if (!out.isEmpty()) {
            if (!ctx.isPlayer()) return;
            for (Shikigami s : out) melt(level, s);
            return;
        }
        // The NPC rest and ShadowTactics notice are only booked when a new pair is actually
        // summoned.
        npcRest(ctx);
        Vec3 look = flat(ctx.look());
        // Cross of the flat look with UP gives a horizontal sideways unit vector for the flank
        // offsets.
        Vec3 side = look.cross(UP).normalize();
        // Index 0 is the white dog at +1.4 sideways and index 1 the black at −1.4, both 1.2 ahead;
        // the black rises 2 ticks later (rise 8 then 10).
        for (int i = 0; i < 2; i++) {
            boolean white = i == 0;
            ShikigamiKind kind = white ? ShikigamiKind.DIVINE_DOG_WHITE : ShikigamiKind.DIVINE_DOG_BLACK;
            Vec3 near = c.position().add(look.scale(1.2)).add(side.scale(white ? 1.4 : -1.4));
            // Players' dogs last 2400 ticks, NPCs' 900; the trailing 400 range is over 40, so both
            // dogs hunt the target rather than just target it.
            call(ctx, kind, spot(level, near, c.position()),
                    // NPC dogs stay for a shorter while.
                    ctx.isPlayer() ? 2400 : 900, new DogBehavior(), 8 + i * 2, dog -> {
                // The call's arrival - eyes flare toward where their master looks.
                Vec3 eyes = dog.position().add(flat(ctx.look()).scale(dog.getBbWidth() * 0.5))
                        .add(0, dog.getBbHeight() * 0.8, 0);
                Fx.flare(level, eyes, white ? 0xFFFFFF : 0x8A7AFF, 0.45f, 8);
                Oomph.groundKick(level, dog.position(), white ? 0xF0F0FF : 0x8A7AFF, 0.8f);
                Fx.sound(level, dog.position(), SoundEvents.WOLF_SHAKE, 0.8f, white ? 1.1f : 0.9f);
            }, 400);
        }
        // One call cue covers both dogs, played at the caster.
        Sfx.play(level, c.position(), DOG_CALL, 1.2f);
    }

    /**
     * Adds a lunge and a slowing bite to the shared drip behaviour.
     */
    static class DogBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            // Keeps the parent's drip, then lunges when the target is alive, the special is ready
            // and the dog is grounded.
            super.tick(s, level);
            LivingEntity t = s.getTarget();
            // A lunge when a mark is within pounce range and footing is good.
            if (t != null && t.isAlive() && s.specialCooldown == 0 && s.onGround()) {
                double d = s.distanceTo(t);
                // Only between 3.5 and 12 blocks: closer targets are in bite reach, farther ones
                // out of pounce range.
                if (d > 3.5 && d < 12) {
                    Vec3 dir = flat(t.position().subtract(s.position()));
                    Aim.push(s, new Vec3(dir.x * 1.1, 0.45, dir.z * 1.1));
                    Fx.sound(level, s.position(), wolf(WolfSoundVariants.SoundSet.ANGRY, true), 1.0f, 1.1f);
                    Sfx.play(level, s.position(), Sfx.WHOOSH, 0.5f, 1.3f);
                    ShadowFx.splash(level, s.position(), 0.4, 8, 0.25f);
                    Oomph.groundKick(level, s.position(), 0x8A7AFF, 0.6f);
                    Fx.streaks(level, s.position().add(0, 0.6, 0),
                            s.position().add(dir.scale(3.5)).add(0, 0.9, 0), 0x6A5AC8, 5);
                    // The next lunge waits 50 to 79 ticks.
                    s.specialCooldown = 50 + s.getRandom().nextInt(30);
                }
            }
            // Occasional menacing bark.
            if (s.getRandom().nextInt(200) == 0)
                Fx.sound(level, s.position(), wolf(WolfSoundVariants.SoundSet.CLASSIC, false), 0.7f, 1.0f);
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            // Each bite applies Slowness II for 60 ticks and an extra noFrames hit of 1.5 × power.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
            hit(s, level, target, 1.5f * pow(s));
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
            // Raised-claw slash across the bite's line.
            Vec3 dir = target.position().subtract(s.position());
            boolean white = s.kind() == ShikigamiKind.DIVINE_DOG_WHITE;
            // A zero-length direction would give no slash orientation, so UP is used when the dog
            // stands on the target.
            Fx.slash(level, at, dir.lengthSqr() < 1.0e-4 ? UP : dir, 90f,
                    white ? 0xF0F0FF : 0x8A7AFF, 0.55f, 5);
            Fx.burst(level, Fx.blood(1f), at, 8, 0.2f);
            Sfx.play(level, at, BITE, 0.8f, white ? 1.15f : 0.95f);
            Aim.knockFrom(target, s.position(), 0.3, 0.1);
            Oomph.hit(s, target, dir, white ? 0xF0F0FF : 0x8A7AFF, 0.6f, false);
        }
    }

    // ----------------------------------------------------------------------- nue ----

    /**
     * Nue - the thunder bird. A player's recast sends it off.
     */
    private static void nue(MoveContext ctx) {
        // With Nues out, an NPC recast retargets them and a player recast melts them; otherwise a
        // new Nue is summoned.
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        List<Shikigami> out = nues(c);
        if (!out.isEmpty()) {
            if (!ctx.isPlayer()) {
                // NPC recast: redirect to fresh prey instead of melting.
                LivingEntity t = ctx.target(400);
                // Carriers are skipped on the NPC path, so a ridden Nue keeps its rider's course.
                for (Shikigami s : out) if (!s.isCarrier() && t != null) s.hunt(t);
                return;
            }
            for (Shikigami s : out) {
                if (s.isCarrier()) {
                    // A rider is dismounted first with a soft landing of 200 ticks so the fall
                    // from a melting carrier does not hurt.
                    if (c.getVehicle() == s) {
                        c.stopRiding();
                        CursedFlight.softLanding(c, 200);
                    }
                    // Dismounting can remove the carrier, so it is only melted if it still exists.
                    if (!s.isRemoved()) melt(level, s);
                } else melt(level, s);
            }
            return;
        }
        // The rest is booked only for fresh summons, after the recall branch has returned.
        npcRest(ctx);
        // Rises from a shadow pool just behind the caster.
        Vec3 back = flat(ctx.look()).scale(1.0);
        // The pool is one block behind the caster, falling back to the caster's own position.
        Vec3 ground = spot(level, c.position().subtract(back), c.position());
        Vec3 hover = c.position().add(0, 2.5, 0).subtract(back);
        // Nue is summoned directly instead of through call because it rises from below the pool to
        // a hover point 2.5 blocks up rather than stopping at ground level; players keep it 1200
        // ticks, NPCs 600.
        Shikigami s = Shikigami.summon(ShikigamiKind.NUE, c, ground,
                ctx.isPlayer() ? 1200 : 600, new NueBehavior());
        empower(s, ctx.power());
        // The 18-tick special cooldown covers the 14-tick emergence, and NueBehavior's climb waits
        // until it reaches 0.
        s.specialCooldown = 18;
        // The 400-block reach means any target found is hunted.
        LivingEntity t = ctx.target(400);
        if (t != null) s.hunt(t);
        ShadowFx.pool(level, ground, 2.0, 28, true);
        // Emergence starts one body height plus 0.2 below the ground and ends at the hover point.
        ShadowFx.emergeFrom(level, s, ground.subtract(0, s.getBbHeight() + 0.2, 0), hover, ground.y,
                14, false, () -> {
                Fx.sparks(level, hover.add(0, s.getBbHeight() * 0.7, 0), Vec3.ZERO, 0xBFD8FF, 10, 0.3f, 1.0f);
                Fx.glow(level, hover.add(0, s.getBbHeight() * 0.7, 0), 0xBFD8FF, 1.1f, 10);
                Sfx.play(level, hover, NUE_CRY, 1.2f);
            });
    }

    /**
     * A three-phase dive attack stored in state: climb above the target, charge in place, then
     * dive and strike.
     */
    static class NueBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            // Every 12 ticks a couple of sparks mark the Nue near its upper body.
            if (s.tickCount % 12 == 0)
                Fx.sparks(level, s.position().add(0, s.getBbHeight() * 0.7, 0), Vec3.ZERO, 0xBFD8FF, 2, 0.15f, 1.0f);
            LivingEntity t = s.getTarget();
            // state: phase 0 = climb to 8 above the mark, 1 = charge, 2 = strike dive.
            int phase = s.state.getIntOr("phase", 0);
            // Without a live target only phase is reset to 0; the method returns before pt is
            // written.
            if (t == null || !t.isAlive()) {
                s.state.putInt("phase", 0);
                return;
            }
            // pt counts ticks spent in the current phase.
            int pt = s.state.getIntOr("pt", 0) + 1;
            switch (phase) {
                case 0 -> { // climb
                    // While the special is cooling down pt stays at 0, so the 60- and 400-tick
                    // windows start counting only after cooldown ends.
                    if (s.specialCooldown > 0) { pt = 0; break; }
                    Vec3 above = t.position().add(0, 8, 0);
                    Vec3 d = above.subtract(s.position());
                    s.getNavigation().stop();
                    // Charge once above the mark, after 60 ticks within 24 blocks of it, or after 400 ticks.
                    if (d.length() < 2.5 || (pt > 60 && d.length() < 24) || pt > 400) {
                        phase = 1; pt = 0;
                    } else Aim.push(s, d.normalize().scale(Math.min(d.length() > 24 ? 2.2 : 0.9, 0.3 + d.length() * 0.1)));
                }
                case 1 -> { // charge
                    s.getNavigation().stop();
                    // The bird hangs still while charging so the bolt effects stay anchored.
                    s.setDeltaMovement(Vec3.ZERO);
                    Vec3 at = s.position().add(0, s.getBbHeight() * 0.7, 0);
                    // pt equals 1 on the first charge tick, when the sound, gather effect and
                    // ground ring play once.
                    if (pt == 1) {
                        s.playSpecial();
                        Sfx.play(level, at, NUE_CHARGE, 1.2f);
                        Fx.gather(level, at, 0xBFD8FF, 2.8, 18, 11);
                        Fx.one(level, Fx.particle(FxKind.RING).color(0xBFD8FF).size(2.75f, 0.3f).life(12)
                                .flat(UP).easeIn().hold().build(), t.position().add(0, 0.08, 0), Vec3.ZERO);
                    }
                    // A side bolt flickers every third charge tick.
                    if (pt % 3 == 0) {
                        RandomSource r = s.getRandom();
                        Fx.lightning(level, at, at.add(r.nextGaussian() * 1.4, -0.8 - r.nextDouble(),
                                r.nextGaussian() * 1.4), 0xBFD8FF, 0.4f, false);
                    }
                    // The charge lasts until pt reaches 11, about half a second, before the dive
                    // starts.
                    if (pt >= 11) {
                        phase = 2; pt = 0;
                        // Release - the diving bolt begins.
                        Sfx.play(level, at, Sfx.WHOOSH, 1.2f, 0.8f);
                        Fx.sound(level, at, SoundEvents.PHANTOM_SWOOP, 1.6f, 1.2f);
                    }
                }
                default -> { // strike
                    // Each strike tick pushes the Nue at 1.6 toward the target's mid-height.
                    Vec3 aimAt = t.position().add(0, t.getBbHeight() * 0.5, 0);
                    Vec3 d = aimAt.subtract(s.position());
                    s.getNavigation().stop();
                    Vec3 before = s.position();
                    Aim.push(s, d.normalize().scale(1.6));
                    Fx.streaks(level, before.add(0, s.getBbHeight() * 0.7, 0),
                            before.add(d.normalize().scale(2.5)).add(0, s.getBbHeight() * 0.7, 0), 0xBFD8FF, 3);
                    // The strike lands within 2.4 blocks or after 25 dive ticks, whichever comes
                    // first; then a 70-tick cooldown and an upward push start the next climb.
                    if (d.length() < 2.4 || pt > 25) {
                        nueStrike(s, level, t);
                        phase = 0; pt = 0;
                        s.specialCooldown = 70;
                        Aim.push(s, new Vec3(0, 0.9, 0)); // pulling back up
                    }
                }
            }
            // Written back every tick the target is valid, including the phase change just made.
            s.state.putInt("phase", phase);
            s.state.putInt("pt", pt);
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            // Normal contact attacks add a noFrames hit of 2 × power and sparks.
            hit(s, level, target, 2.0f * pow(s));
            Fx.sparks(level, mid(target), Vec3.ZERO, 0xBFD8FF, 8, 0.3f, 1.0f);
            Fx.sound(level, target.position(), SoundEvents.PHANTOM_BITE, 1.0f, 0.8f);
        }
    }

    /** The thunder arrives: bolt from the sky, shockwave, shock to everything near. */
    static void nueStrike(Shikigami s, ServerLevel level, LivingEntity t) {
        // Draws two bolts, sky to bird and bird to ground, then deals the area hit.
        Vec3 at = t.position();
        Vec3 mid = mid(t);
        // The bolt - from the sky to the nue, then from the nue to the ground.
        Fx.lightning(level, at.add(0, 14, 0), s.position().add(0, s.getBbHeight() * 0.7, 0), 0xBFD8FF, 1.2f, false);
        Fx.lightning(level, s.position().add(0, s.getBbHeight() * 0.7, 0), at.add(0, 0.1, 0), 0xBFD8FF, 0.8f, false);
        Fx.impact(level, at.add(0, 0.3, 0), UP, 0xBFD8FF, 1.3f);
        Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0x0A0A14).size(0.3f, 2.4f).life(18)
                .flat(UP).easeOut().dark().build(), at.add(0, 0.06, 0), Vec3.ZERO);
        Sfx.play(level, at, NUE_STRIKE, 1.8f);
        Sfx.play(level, at, Oomph.THUD, 1.2f, 0.9f);
        Oomph.groundKick(level, at, 0xBFD8FF, 1.8f);
        // A settle effect follows 5 ticks after the landing.
        Scheduler.later(5, () -> Oomph.settle(level, at, 1.4f));
        // A player owner within 32 blocks of the target gets a brief hit stop.
        if (s.owner() instanceof ServerPlayer op && op.distanceTo(t) < 32)
            Fx.hitStop(op, 2, 40);

        // Damage is 10 × power, the figure the move lists per dive.
        float dmg = 10f * pow(s);
        List<LivingEntity> hitList = foes(s, level, mid, 2.5);
        // The target is added when the 2.5-block search missed it, unless it is an ally of the
        // owner.
        if (!hitList.contains(t) && !Aim.isAlly(t, s.owner())) hitList.add(t);
        for (LivingEntity e : hitList) {
            hit(s, level, e, dmg);
            // Slowness IV for 40 ticks, knockback from the bird and a stagger hit every struck
            // entity.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 3));
            Aim.knockFrom(e, s.position(), 0.5, 0.3);
            Oomph.stagger(e, 1.5f);
        }
    }

    /** The entity currently held in the Great Serpent's coil, if any. */
    public static @Nullable LivingEntity coiled;

    // --- Toad ------------------------------------------------------------------------

    private static void toad(MoveContext ctx) {
        // A player recast with a live Toad melts it and stops here.
        if (recalled(ctx, ShikigamiKind.TOAD)) return;
        npcRest(ctx);
        var c = ctx.caster();
        var level = ctx.level();
        // The 24-block reach is for the cast's own tongue, separate from the toad's later 14-block
        // limit.
        var t = ctx.target(24.0);
        var near = c.position().add(flat(ctx.look()).scale(1.6));
        // Rises over 7 ticks a little ahead of the caster; players keep it 1200 ticks, NPCs 400.
        var s = call(ctx, ShikigamiKind.TOAD, spot(level, near, c.position()),
                ctx.isPlayer() ? 1200 : 400, new ToadBehavior(), 7,
                toad -> Fx.sound(level, toad.position(), SoundEvents.FROG_LONG_JUMP, 1.2f, 0.6f));
        if (t != null) {
            // The 80-tick special cooldown stops ToadBehavior firing a second tongue right after
            // the cast's own.
            s.specialCooldown = 80;
            // the tongue reels the target to the caster once the toad is up
            float dmg = 8f * ctx.power();
            // The cast's tongue runs 10 ticks later and reels the target to the caster, not to the
            // toad, for 8 × power.
            Scheduler.later(10, () -> tongue(s, level, t, c, dmg));
        }
    }

    private static FxOptions tongueOpt() {
        return Fx.particle(FxKind.MOTE).color(0xD06A8A).to(0xA84468)
                .size(0.09f).life(2).drag(0).lit().build(); // 2-tick motes tile the beam cleanly
    }

    // `to` is where the target is pulled: the toad itself, or another entity (e.g. the caster)
    static void tongue(Shikigami s, ServerLevel level, LivingEntity t, Entity to, float damage) {
        // A 19-frame tongue: frames 0–1 extend it, frame 2 hits, then each frame reels the target
        // until it arrives or frame 18.
        if (!s.isAlive() || !t.isAlive()) return;
        s.playSpecial();
        s.getLookControl().setLookAt(t);
        Sfx.play(level, s.position(), TONGUE_LASH, 1.2f);
        // A one-element array lets the lambda record that pin has run, so the target is pinned
        // once.
        boolean[] pinned = {false};
        Scheduler.repeat(19, i -> {
            // The pull stops if the toad, target or destination entity is gone.
            if (!s.isAlive() || !t.isAlive() || to.isRemoved()) return false;
            var mouth = s.position().add(0, s.getBbHeight() * 0.6, 0);
            var body = mid(t);
            if (i < 2) { // windup: the tongue extends over the first frames
                // The tip reaches one third of the way on frame 0 and two thirds on frame 1.
                Fx.line(level, tongueOpt(), mouth, mouth.lerp(body, (i + 1) / 3.0), 6, 0);
                return true;
            }
            Fx.line(level, tongueOpt(), mouth, body, 5, 0);
            if (i == 2) { // impact
                hit(s, level, t, damage);
                Fx.impact(level, body, mouth.subtract(body), 0xD06A8A, 0.5f);
                Fx.sound(level, body, SoundEvents.SLIME_SQUISH, 1.0f, 0.6f);
                Oomph.hit(s, t, body.subtract(mouth), 0xD06A8A, 0.7f, false);
                Oomph.groundKick(level, t.position(), 0xD06A8A, 0.8f);
            }
            // Reeled to the toad, the goal is 1.5 blocks in front of it toward the target;
            // otherwise it is the other entity's position.
            var goal = to == s // reeled in front of the toad
                    ? s.position().add(flat(t.position().subtract(s.position())).scale(1.5))
                    : to.position();
            var d = goal.subtract(t.position());
            // Within 2 blocks or on the last frame the target is pinned and the loop ends.
            if (d.length() < 2.0 || i == 18) { // arrived or out of time
                if (!pinned[0]) {
                    pinned[0] = true;
                    pin(level, t);
                }
                return false;
            }
            // Pull speed is 0.4 + 0.12 × distance capped at 1.4, with a 0.1 lift: 0.88 at 4
            // blocks, 1.4 at 10.
            Aim.push(t, d.normalize().scale(Math.min(1.4, 0.4 + d.length() * 0.12)).add(0, 0.1, 0));
            // Fall distance is cleared each frame so the yank does not land as fall damage.
            t.resetFallDistance();
            return true;
        });
    }

    /** Holds [t] in place where the tongue dropped it: stun, slowness and a shadow pool. */
    static void pin(ServerLevel level, LivingEntity t) {
        // Stun for 25 ticks and Slowness IV for 60 ticks keep the target in place after the pull.
        Stun.apply(t, 25);
        Oomph.jolt(t);
        Oomph.groundKick(level, t.position(), 0xD06A8A, 1.1f);
        Sfx.play(level, t.position(), Oomph.THUD, 0.7f, 1.1f);
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 3));
        ShadowFx.pool(level, t.position(), 0.9, 30, false);
        Fx.one(level, ShadowFx.rimRipple(1.3, 12, 0x7A66F0),
                t.position().add(0, 0.08, 0), Vec3.ZERO);
        Sfx.play(level, t.position(), GARDEN_GRAB, 0.9f, 1.2f);
        Fx.sound(level, t.position(), SoundEvents.FROG_EAT, 1.2f, 0.7f);
    }

    /**
     * Adds a ranged tongue and a slowing bite.
     */
    static class ToadBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            var t = s.getTarget();
            if (t != null && t.isAlive() && s.specialCooldown == 0) {
                double d = s.distanceTo(t);
                // Only between 3 and 14 blocks with line of sight; the tongue reels to the toad
                // itself for 5 × power, then waits 80 ticks.
                if (d > 3 && d < 14 && s.getSensing().hasLineOfSight(t)) {
                    tongue(s, level, t, s, 5f * pow(s));
                    s.specialCooldown = 80;
                }
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            // Contact attacks apply Slowness II for 40 ticks.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
            Fx.sound(level, target.position(), SoundEvents.FROG_EAT, 0.8f, 1.0f);
        }
    }

    // --- Rabbit Escape ---------------------------------------------------------------

    private static FxOptions fluff(float size, int life) {
        // White motes that sink (positive gravity) and slow quickly.
        return Fx.particle(FxKind.MOTE).color(0xF4F4F8).to(0xD8D8E0)
                .size(size, size * 0.4f).life(life).gravity(0.25f).drag(0.94f).lit().build();
    }

    /**
     * A swarm of rabbits bursts from the shadow around the caster, who turns invisible and
     * fast while nearby mobs are weakened and lose interest in the caster for a rabbit.
     */
    private static void rabbitEscape(MoveContext ctx) {
        // A player recast with live rabbits melts them; otherwise a fresh swarm starts.
        if (recalled(ctx, ShikigamiKind.RABBIT_ESCAPE)) return;
        npcRest(ctx);
        var c = ctx.caster();
        var level = ctx.level();
        var r = c.getRandom();
        var at = c.position();
        // Rabbit count is 12 + round(4 × power): 16 at power 1, 22 at power 2.5.
        int n = 12 + Math.round(4f * ctx.power());
        var rabbits = new ArrayList<Shikigami>();
        for (int i = 0; i < n; i++) {
            // Each rabbit gets a random angle and distance 1 to 3.5; it spawns at 0.4 × that
            // distance but is flung with speed from the full distance.
            double a = r.nextDouble() * Math.PI * 2, dist = 1.0 + r.nextDouble() * 2.5;
            var pos = spot(level, at.add(Math.cos(a) * dist * 0.4, 0, Math.sin(a) * dist * 0.4), at);
            // Rabbits live 200 to 239 ticks for players and NPCs alike.
            var s = Shikigami.summon(ShikigamiKind.RABBIT_ESCAPE, c, pos, 200 + r.nextInt(40),
                    new RabbitBehavior());
            Aim.push(s, new Vec3(Math.cos(a) * (0.3 + dist * 0.1), 0.45 + r.nextDouble() * 0.25,
                    Math.sin(a) * (0.3 + dist * 0.1)));
            rabbits.add(s);
        }
        ShadowFx.pool(level, at, 3, 34, true);
        ShadowFx.splash(level, at, 1.5, 30, 0.45f);
        Fx.cone(level, fluff(0.10f, 30), at.add(0, 0.4, 0), UP, 0.9f, 36, 0.45f);
        Fx.smoke(level, at.add(0, 0.8, 0), 0xE8E8F0, 8, 1.4);
        Sfx.play(level, at, RABBITS, 1.4f);
        // Invisibility for 160 ticks and Speed II for 100, both with the ambient and visible flags
        // off.
        c.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 160, 0, false, false));
        c.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 1, false, false));
        // Everything ctx.around finds within 14 blocks gets Weakness for 80 ticks; mobs hunting
        // the caster or nothing switch to a random rabbit.
        for (var e : ctx.around(at, 14.0)) {
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0));
            if (e instanceof Mob m
                    && !rabbits.isEmpty() && (m.getTarget() == c || m.getTarget() == null))
                m.setTarget(rabbits.get(r.nextInt(rabbits.size()))); // chase a rabbit instead
        }
    }

    /**
     * Rabbits skip the parent drips and instead hop and draw aggro.
     */
    static class RabbitBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            // Each grounded tick has a 1 in 12 chance of a random hop that adds to current motion.
            if (s.onGround() && s.getRandom().nextInt(12) == 0) { // random hop
                Aim.push(s, s.getDeltaMovement().add(s.getRandom().nextGaussian() * 0.2, 0.35,
                        s.getRandom().nextGaussian() * 0.2));
                Fx.one(level, fluff(0.07f, 12), s.position().add(0, 0.1, 0), new Vec3(0, 0.05, 0));
            }
            // The aura only runs every 10 ticks.
            if (s.tickCount % 10 != 0) return;
            var o = s.owner();
            // Foes within 2.5 blocks get Slowness II; mobs after the owner or idle switch to this
            // rabbit.
            for (var e : foes(s, level, s.position(), 2.5)) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                if (e instanceof Mob m && (m.getTarget() == o || m.getTarget() == null))
                    m.setTarget(s); // the swarm takes the aggro
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            // Contact attacks slow the target the same way the aura does.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
            Fx.sound(level, target.position(), SoundEvents.RABBIT_ATTACK, 0.8f, 1.2f);
        }

        @Override
        public void onGone(Shikigami s, ServerLevel level, @Nullable LivingEntity killer) {
            // Replaces the parent's departure effect with a smaller burst sized for rabbits.
            Fx.burst(level, fluff(0.06f, 14), s.position().add(0, 0.3, 0), 6, 0.12f);
            ShadowFx.splash(level, s.position(), 0.25, 5, 0.18f);
        }
    }

    // --- Great Serpent ---------------------------------------------------------------

    private static void greatSerpent(MoveContext ctx) {
        // A player recast melts a live serpent and stops here.
        if (recalled(ctx, ShikigamiKind.GREAT_SERPENT)) return;
        // The NPC rest is booked before the target check, so it applies even when no target is
        // found.
        npcRest(ctx);
        var level = ctx.level();
        var c = ctx.caster();
        var t = ctx.target(SERPENT_RANGE);
        if (t == null) return;
        var toward = flat(t.position().subtract(c.position()));
        // the serpent rises a little ahead of and beside the caster
        var base = spot(level, c.position().add(toward.scale(2)).add(toward.cross(UP).scale(1.6)), c.position());
        float power = ctx.power();
        ShadowFx.pool(level, base, 2.2, 30, false);
        Sfx.play(level, base, SERPENT_RUMBLE, 1.4f);
        Fx.cracks(level, Fx.dust(0x07050C, 1.4f), base.add(0, 0.1, 0), 2.0, 6);
        var life = ctx.isPlayer() ? 1200 : 400;
        // The serpent surfaces 5 ticks after the rumble; players keep it 1200 ticks, NPCs 400.
        Scheduler.later(5, () -> serpentRise(c, level, t, base, power, life));
    }

    static void serpentRise(LivingEntity caster, ServerLevel level, LivingEntity t, Vec3 base, float power,
            int lifetime) {
        // A caster who died during the 5-tick wait summons nothing.
        if (!caster.isAlive()) return;
        var s = Shikigami.summon(ShikigamiKind.GREAT_SERPENT, caster, base, lifetime, new SerpentBehavior());
        empower(s, power);
        s.allowFar();
        // The strike flag is set before emergence so SerpentBehavior.tick stays out of the way
        // until the dive finishes.
        s.state.putBoolean("strike", true);
        face(s, t.position());
        // The surfacing blast does 3 × power to foes around the base.
        serpentBurst(s, level, base, 3f * power);
        // once it has emerged, it dives straight at the target and coils it
        ShadowFx.emerge(level, s, base, 6, false, () -> serpentDive(s, level, t, power, true));
    }

    private static void face(Shikigami s, Vec3 at) {
        // Yaw, body and head rotation are set together so the model turns as one.
        float yaw = yawTo(s.position(), at);
        s.setYRot(yaw);
        s.yBodyRot = yaw;
        s.yHeadRot = yaw;
    }

    static void serpentBurst(Shikigami s, ServerLevel level, Vec3 base, float damage) {
        // Foes within 2.5 blocks of a point a block above the base are hit and lifted 0.6.
        Destruction.debris(level, base, 3.0, 12, 0.4, 0.9);
        ShadowFx.geyser(level, base, 1.2, 40, 0.8f);
        Fx.impact(level, base.add(0, 0.5, 0), UP, 0x8A7AFF, 1.4f);
        Sfx.play(level, base, SERPENT_ERUPT, 1.6f);
        for (var e : foes(s, level, base.add(0, 1, 0), 2.5)) {
            hit(s, level, e, damage);
            Aim.push(e, new Vec3(0, 0.6, 0));
        }
    }

    // The serpent rears up over 7 frames, then lunges its head at the prey over 9 more.
    // The body floats (no physics, no gravity) while the head follows the arc.
    static void serpentDive(Shikigami s, ServerLevel level, LivingEntity t, float power, boolean coil) {
        // An invalid dive ends the strike at once so physics and the redive cooldown are restored.
        if (s.isRemoved() || !t.isAlive() || t.level() != level) { endStrike(s); return; }
        s.state.putBoolean("strike", true);
        // The body floats with no physics or gravity while its position is scripted.
        s.noPhysics = true;
        s.setNoGravity(true);
        s.getNavigation().stop();
        s.playAnim("dive");
        var root = s.position();
        // The rear apex leans half a block away from the target.
        var back = flat(t.position().subtract(root)).scale(-0.5);
        // The head starts directly above the root at body length, i.e. upright.
        var h0 = root.add(0, SERPENT_LEN, 0);
        // The rear apex is 4.9 blocks up from the root.
        var top = root.add(back).add(0, 4.9, 0);
        Fx.sound(level, root, SoundEvents.RAVAGER_ROAR, 1.2f, 1.5f);
        Fx.sound(level, root, SoundEvents.SNIFFER_DIGGING, 1.0f, 0.6f);
        // One-element array so the lambda can remember last frame's head position.
        var head = new Vec3[]{h0}; // where the head was last frame
        // 16 frames: 0–6 rear back, 7–15 dive onto the target.
        Scheduler.repeat(16, i -> {
            if (s.isRemoved()) return false;
            if (!t.isAlive() || t.level() != level) { endStrike(s); return false; }
            var prey = t.position().add(0, t.getBbHeight() * 0.55, 0);
            Vec3 h;
            if (i < 7) { // rear back, easing out
                // Ease-out 1 − (1 − k)²: at frame 3, k = 4/7 ≈ 0.571 and the eased value is about
                // 0.816.
                double k = (i + 1) / 7.0;
                h = h0.lerp(top, 1 - (1 - k) * (1 - k));
            } else { // strike down at the prey along an arc
                // k runs 1/9 to 1, squared for an ease-in, with a sine hump peaking 1.2 blocks at
                // k = 0.5; on frame 15 sin π is 0 and the head reaches the prey.
                double k = (i - 7 + 1) / 9.0;
                h = top.lerp(prey, k * k).add(0, Math.sin(Math.PI * k) * 1.2, 0);
            }
            // The body axis follows the head's movement; during the rear, or when the head barely
            // moved, it runs from the root to the head instead.
            var axis = h.subtract(head[0]);
            if (i < 7 || axis.lengthSqr() < 1e-4)
                axis = h.subtract(root);
            axis = axis.normalize();
            // body tilt from vertical, in degrees
            float tip = (float) Math.toDegrees(Math.atan2(axis.horizontalDistance(), axis.y));
            // During the rear the tilt is forced to lean back linearly, reaching −12° on frame 6.
            if (i < 7)
                tip = -12f * (i + 1) / 7f;
            tip = Math.max(-15f, Math.min(115f, tip));
            double r = Math.toRadians(tip);
            var fwd = flat(prey.subtract(root));
            // A unit vector tilted tip degrees from vertical toward the prey.
            var bodyAxis = fwd.scale(Math.sin(r)).add(0, Math.cos(r), 0);
            // place the body so that its head ends up at h
            var at = h.subtract(bodyAxis.scale(SERPENT_LEN));
            s.setPos(at.x, at.y, at.z);
            s.setDeltaMovement(Vec3.ZERO);
            s.resetFallDistance();
            face(s, prey);
            // The tilt is handed to the entity each frame and reset to 0 by coil and endStrike.
            s.setLunge(tip);
            head[0] = h;
            if (i >= 7 && i % 2 == 0)
                Fx.line(level, ShadowFx.drip(), at.add(0, 0.5, 0), h, 3, 0.02f);
            // Frame 15 always counts as reached, so a target still alive gets bitten by the last
            // frame at the latest.
            boolean reached = h.distanceTo(prey) < 1.1 || i == 15;
            if (i >= 7 && reached) {
                bite(s, level, t, power);
                // Targets that Taijutsu deems too big are only bitten; behaviour-driven dives pass
                // coil false and also only bite.
                if (coil && !Taijutsu.tooBig(t))
                    coil(s, level, t, power);
                else
                    endStrike(s);
                return false;
            }
            return true;
        });
    }

    static void bite(Shikigami s, ServerLevel level, LivingEntity t, float power) {
        var m = mid(t);
        var dir = m.subtract(s.position());
        // Bite damage is SERPENT_BITE × power, 6 at power 1.
        hit(s, level, t, SERPENT_BITE * power);
        Fx.slash(level, m, dir.lengthSqr() < 1e-4 ? UP : dir, 90f, 0x8A7AFF, 1.1f, 6);
        Fx.burst(level, Fx.blood(1.3f), m, 10, 0.25f);
        Fx.cone(level, Fx.particle(FxKind.SPARK).color(0x1A1428).size(0.16f, 0.03f)
                .life(7).streak().drag(0.8f).inked().build(), m, dir, 0.6f, 8, 0.4f);
        Sfx.play(level, m, BITE, 1.4f, 0.65f);
        Fx.sound(level, m, SoundEvents.EVOKER_FANGS_ATTACK, 1.2f, 0.6f);
        // A bitten player shakes; a player owner gets a brief hit stop.
        if (t instanceof ServerPlayer sp) Fx.shake(sp, 6, 0.3f);
        var o = s.owner();
        if (o instanceof ServerPlayer op) Fx.hitStop(op, 2, 40);
    }

    // Holds [t] in the coil for 70 ticks, squeezing it once a second.
    static void coil(Shikigami s, ServerLevel level, LivingEntity t, float power) {
        // The hold point is fixed where the target stood at the start of the coil.
        var hold = t.position();
        s.setLunge(0);
        s.setPos(hold.x, hold.y - 0.1, hold.z);
        s.playAnim("coil");
        // The stun covers the whole 70-tick hold.
        Stun.apply(t, COIL_TICKS);
        // coiled is a single static slot, so a newer coil overwrites it; this coil only clears it
        // if it still holds this target.
        coiled = t;
        Fx.sound(level, hold, SoundEvents.SLIME_SQUISH, 1.2f, 0.5f);
        Fx.sound(level, hold, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.0f, 0.6f);
        Scheduler.repeat(COIL_TICKS, i -> {
            // If the serpent or target is lost, the slot is released and the strike ends early.
            if (s.isRemoved() || !t.isAlive() || t.level() != level) { if (coiled == t) coiled = null; endStrike(s); return false; }
            s.setPos(hold.x, hold.y - 0.1, hold.z); s.setDeltaMovement(Vec3.ZERO);
            t.resetFallDistance();
            // players are pulled back by velocity; other entities are moved directly
            if (t instanceof ServerPlayer)
                Aim.push(t, hold.subtract(t.position()).scale(0.8));
            else {
                t.setPos(hold.x, hold.y, hold.z); t.setDeltaMovement(Vec3.ZERO);
            }
            // Squeezes land on frames 9, 19, …, 69: seven hits of COIL_CRUSH × power.
            if (i % 10 == 9) {
                hit(s, level, t, COIL_CRUSH * power);
                var m = mid(t);
                Fx.spawn(level, Fx.blood(0.8f), m, 3, 0.2, 0.05);
                Fx.one(level, ShadowFx.mist(0.6f, 14), m, Vec3.ZERO);
                // the squeeze pitches up with each pulse
                Fx.sound(level, m, SoundEvents.SLIME_SQUISH, 0.8f, 0.45f + 0.03f * (i / 10));
                Fx.sound(level, m, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.6f, 0.5f);
            }
            // The last frame releases the target and ends the strike; the loop stops after this
            // frame's count.
            if (i == 69) {
                if (coiled == t) coiled = null;
                endStrike(s);
            }
            return true;
        });
    }

    /**
     * Clears the strike flag, tilt and coil animation; physics and the redive cooldown are only
     * restored when the serpent is not melting.
     */
    static void endStrike(Shikigami s) {
        s.state.putBoolean("strike", false);
        s.setLunge(0);
        s.stopAnim("coil");
        // A melting serpent keeps no-physics so melt's scripted drop is not undone.
        if (s.state.getBooleanOr("melting", false)) return;
        s.noPhysics = false;
        s.setNoGravity(false);
        s.specialCooldown = SERPENT_REDIVE;
    }

    /**
     * A serpent that redives at targets after its first strike.
     */
    static class SerpentBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            // While a strike runs its scripted positions own the body; navigation is stopped and
            // the drips are skipped.
            if (s.state.getBooleanOr("strike", false)) {
                // a running strike drives the body; skip the normal shadow behaviour
                s.getNavigation().stop();
                return;
            }
            super.tick(s, level);
            var t = s.getTarget();
            // A redive needs a live target, a finished cooldown and footing.
            if (t == null || !t.isAlive() || s.specialCooldown > 0 || !s.onGround()) return;
            double d = s.distanceTo(t);
            // Only between 3 and 14 blocks; redives bite without coiling.
            if (d <= 3 || d >= 14) return;
            TenShadowsTechnique.serpentDive(s, level, t, TenShadowsTechnique.pow(s), false);
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            // Contact attacks add an upward push of 0.5.
            Aim.addPush(target, new Vec3(0, 0.5, 0));
            Fx.burst(level, Fx.blood(1.0f), target.position().add(0, 1, 0), 8, 0.2f);
        }
    }

    // --- Max Elephant ----------------------------------------------------------------

    // The elephant is summoned high above the target (or the aimed point) and falls onto it.
    private static void maxElephant(MoveContext ctx) {
        // A player recast melts a live elephant and stops here.
        if (recalled(ctx, ShikigamiKind.MAX_ELEPHANT)) return;
        npcRest(ctx);
        var level = ctx.level();
        var t = ctx.target(160.0);
        // With no target in 160 blocks it drops at the aimed point, as Aim.loadedEnd resolves it.
        var ground = t != null ? t.position() : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160.0));
        // The elephant appears 22 blocks above the landing point; players keep it 900 ticks, NPCs
        // 400.
        var sky = ground.add(0, 22, 0);
        var s = Shikigami.summon(ShikigamiKind.MAX_ELEPHANT, ctx.caster(), sky, ctx.isPlayer() ? 900 : 400,
                new ElephantBehavior());
        empower(s, ctx.power());
        // The falling flag hands the descent to ElephantBehavior until the impact.
        s.state.putBoolean("falling", true);
        s.hunt(t);
        // the shadow hole it drops out of
        var hole = sky.add(0, 4, 0);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0x07050C).size(0.5f, 5.0f).life(40).flat(UP).easeOut()
                .hold().dark().build(), hole, Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.RING).color(0x7A66F0).to(0x4A38A8).size(0.5f, 6.4999995f).life(36)
                .flat(UP).easeOut().hold().build(), hole, Vec3.ZERO);
        Fx.disc(level, ShadowFx.droplet(0.1f, 30), hole, 3.5, 40, 0f);
        Fx.disc(level, ParticleTypes.FALLING_WATER, hole, 3.5, 30, 0f);
        // the marker on the landing spot
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0x07050C).size(1.0f, 6.0f).life(22).flat(UP).easeIn()
                .hold().dark().build(), ground.add(0, 0.05, 0), Vec3.ZERO);
        // The landing marker lives 22 ticks, a warning before impact.
        Fx.one(level, Fx.particle(FxKind.RING).color(0x4A38A8).size(1.25f, 8.125f).life(22).flat(UP).easeIn()
                .hold().build(), ground.add(0, 0.07, 0), Vec3.ZERO);
        Sfx.play(level, sky, ELEPHANT_DROP, 3.0f);
    }

    /**
     * A forced fast fall with one impact, then a periodic water spray.
     */
    static class ElephantBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            // While falling, horizontal motion is halved each tick and the fall speed is at least
            // 1.6 blocks per tick; 6970056 is the same shade as the dog lunge streak.
            super.tick(s, level);
            // dropping from the sky: force a fast fall and land with an impact
            if (s.state.getBooleanOr("falling", false)) {
                Vec3 v = s.getDeltaMovement();
                s.setDeltaMovement(v.x * 0.5, Math.min(v.y, -1.6), v.z * 0.5);
                Fx.one(level, ShadowFx.droplet(0.1f, 20), s.position().add(0, s.getBbHeight() + 0.3, 0),
                        new Vec3(0, 0.2, 0));
                Fx.spawn(level, ParticleTypes.FALLING_WATER, s.position().add(0, 1, 0), 3, 1.2, 0.0);
                if (s.tickCount % 3 == 0) {
                    Fx.streaks(level, s.position().add(0, 4, 0), s.position().add(0, 9, 0), 6970056, 3);
                }
                // Touching ground, water or reaching 80 ticks ends the fall and triggers the
                // single impact.
                if (s.onGround() || s.isInWater() || s.tickCount > 80) {
                    s.state.putBoolean("falling", false);
                    TenShadowsTechnique.elephantImpact(s, level);
                }
                return;
            }
            LivingEntity t = s.getTarget();
            // Within 12 blocks the spray fires, then waits 60 ticks.
            if (t != null && t.isAlive() && s.specialCooldown == 0 && s.distanceTo(t) < 12.0f) {
                TenShadowsTechnique.spray(s, level, t);
                s.specialCooldown = 60;
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            // Contact attacks are a 2.5-radius slam for 6 × power with no explosion.
            TenShadowsTechnique.slam(s, level, target.position(), 2.5, 6.0f * TenShadowsTechnique.pow(s), 0.0f);
            Fx.ring(level, ParticleTypes.SPLASH, target.position().add(0, 0.3, 0), TenShadowsTechnique.UP, 2.0, 20,
                    0.3f);
        }
    }

    /** Water jet from the elephant's trunk toward the target. */
    static void spray(Shikigami s, ServerLevel level, LivingEntity t) {
        // The jet starts at 70% height, pushed forward by 0.6 of the hitbox width toward the
        // target.
        s.playSpecial();
        Vec3 trunk = s.position().add(0, s.getBbHeight() * 0.7, 0)
                .add(flat(t.position().subtract(s.position())).scale(s.getBbWidth() * 0.6));
        Vec3 dir = mid(t).subtract(trunk).normalize();
        // The drawn beam stops one block past the target's mid-height, capped at 12 blocks.
        Vec3 end = trunk.add(dir.scale(Math.min(12.0, trunk.distanceTo(mid(t)) + 1.0)));
        Fx.beam(level, trunk, end, 9423871, 0.3f, 6);
        Fx.streaks(level, trunk, end, 16777215, 10);
        Fx.cone(level, ParticleTypes.SPLASH, trunk, dir, 0.12f, 30, 1.2f);
        Fx.impact(level, end, dir.scale(-1), 9423871, 0.8f);
        Sfx.play(level, trunk, SPRAY, 1.4f);
        // The hit line is always 12 blocks long and 1.2 wide regardless of the drawn beam, with
        // the owner excluded.
        for (LivingEntity e : Aim.along(level, trunk, trunk.add(dir.scale(12.0)), 1.2,
                s.owner() != null ? s.owner() : s)) {
            if (e == s) {
                continue;
            }
            // Each struck entity takes 5 × power, loses burning and is knocked back.
            hit(s, level, e, 5.0f * pow(s));
            e.clearFire();
            Aim.knockFrom(e, trunk, 1.6, 0.4);
        }
    }

    static void elephantImpact(Shikigami s, ServerLevel level) {
        // Impact radius is 4 + 2.5 × power. At power 1, r = 6.5: crater 5.2 wide and 2.4 deep,
        // explosion 4.8, debris out to 8.5, hit stop for players within 26, and 25 damage to foes
        // within 8.5.
        float p = pow(s);
        Vec3 at = s.position();
        double r = 4.0 + 2.5 * p;
        LivingEntity o = s.owner();
        Entity credit = o != null ? o : s;
        s.playSpecial();
        Destruction.crater(level, at, r * 0.8, (2.0f + p) * 0.8);
        Destruction.explode(credit, at, (4.0f + 2.0f * p) * 0.8f, false);
        Destruction.debris(level, at, r + 2.0, 30, 0.9, 1.1);
        Fx.shockwave(level, at.add(0, 0.2, 0), UP, 9423871, r * 1.8, 18);
        Fx.one(level,
                Fx.particle(FxKind.SHOCKWAVE).color(460044).size(0.5f, (float) (r * 1.5 / 0.86)).life(22).flat(UP)
                .easeOut().dark().build(), at.add(0, 0.1, 0), Vec3.ZERO);
        ShadowFx.splash(level, at, r * 0.4, 40, 0.6f);
        Sfx.play(level, at, ELEPHANT_SLAM, 3.0f);
        for (ServerPlayer pl : playersNear(level, at, r * 4.0)) {
            Fx.hitStop(pl, 4, 85);
        }
        for (LivingEntity e : foes(s, level, at.add(0, 1, 0), r + 2.0)) {
            hit(s, level, e, 25.0f * p);
            Aim.knockFrom(e, at, 1.4, 0.9);
        }
        // The torrent follows 6 ticks after the impact.
        Scheduler.later(6, () -> torrent(s, level, at, r, p));
    }

    /** An expanding ring of water that pushes everything outward for two seconds. */
    static void torrent(Shikigami s, ServerLevel level, Vec3 at, double r, float p) {
        // The wave grows from 2 to r + 8 over 40 frames. At r = 6.5 the maximum is 14.5, and at
        // frame 20 the front is about 8.4 blocks out.
        LivingEntity o = s.owner();
        Entity exclude = o != null ? o : s;
        double max = r + 8.0;
        Sfx.play(level, at, TORRENT, 3.0f);
        Fx.pillar(level, ParticleTypes.SPLASH, at, 2.0, 8.0, 80);
        Fx.one(level,
                Fx.particle(FxKind.SHOCKWAVE).color(16777215).to(9423871).size(2.3255813f, (float) (max / 0.86))
                .life(40).flat(UP).build(), at.add(0, 0.5, 0), Vec3.ZERO);
        Scheduler.repeat(40, i -> {
            double wave = 2.0 + (max - 2.0) * i / 39.0;
            if (i % 2 == 0) {
                Fx.ring(level, ParticleTypes.SPLASH, at.add(0, 0.6, 0), UP, wave, (int) (wave * 3.0), 0.25f);
            }
            if (i % 4 == 0) {
                Fx.ring(level, ParticleTypes.FALLING_WATER, at.add(0, 1.4, 0), UP, wave, (int) (wave * 2.0), 0.1f);
            }
            if (i % 10 == 0) {
                Fx.sound(level, at, SoundEvents.GENERIC_SPLASH, 2.2f, 0.6f + i * 0.01f);
            }
            if (i % 3 == 0) {
                Fx.ring(level, ParticleTypes.SPLASH, at.add(0, 0.15, 0), UP, Math.max(1.0, wave - 1.2),
                        (int) (wave * 2.0), 0.18f);
            }
            // Entities are gathered up to 1.5 blocks past the front; the horizontal test below
            // keeps a band from 3 blocks behind the front.
            for (LivingEntity e : Aim.around(level, at, wave + 1.5, exclude)) {
                if (e == s) {
                    continue;
                }
                double d = Math.sqrt(e.position().subtract(at).horizontalDistanceSqr());
                // only the band near the wave front is pushed
                if (d < wave - 3.0) {
                    continue;
                }
                Aim.knockFrom(e, at, 0.9, 0.25);
                e.clearFire();
                // Damage lands on frames 0, 10, 20 and 30: four hits of 3 × power for anyone who
                // stays in the band.
                if (i % 10 == 0) {
                    hit(s, level, e, 3.0f * p);
                }
            }
            return true;
        });
    }

    /**
     * A player recast melts Totality; otherwise the dogs are merged into a new one.
     */
    private static void totality(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        if (recalled(ctx, ShikigamiKind.DIVINE_DOG_TOTALITY)) {
            return;
        }
        npcRest(ctx);
        // NPCs skip recall, so this check stops them summoning a second Totality.
        if (!live(c, ShikigamiKind.DIVINE_DOG_TOTALITY).isEmpty()) {
            return;
        }
        // Totality rises 2.2 blocks ahead of the caster.
        Vec3 pos = spot(level, c.position().add(flat(ctx.look()).scale(2.2)), c.position());
        // both divine dogs sink into the shadow and merge into Totality
        for (Shikigami dog : owned(c, ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK)) {
            Fx.streaks(level, mid(dog), pos.add(0, 1, 0),
                    dog.kind() == ShikigamiKind.DIVINE_DOG_WHITE ? 15790335 : 9075455, 10);
            // Existing dogs are sunk and dismissed over 6 ticks rather than melted, so melt's
            // effects do not play; 15790335 is the white dog's 0xF0F0FF.
            ShadowFx.sink(level, dog, 6, dog::dismiss);
        }
        Fx.gather(level, pos.add(0, 1, 0), 15790335, 3.5, 20, 14);
        Fx.gather(level, pos.add(0, 1, 0), 9075455, 3.5, 16, 14);
        // The 400 range means the new Totality hunts the target; it lives 2400 ticks for players,
        // 1200 for NPCs, and rises over 16 ticks.
        call(ctx, ShikigamiKind.DIVINE_DOG_TOTALITY, pos, ctx.isPlayer() ? 2400 : 1200, new TotalityBehavior(), 16,
                s -> {
            s.playSpecial();
            Sfx.play(level, pos, TOTALITY_ROAR, 2.2f);
            Fx.shockwave(level, pos.add(0, 0.15, 0), UP, 9075455, 6.0, 16);
            ShadowFx.splash(level, pos, 1.2, 30, 0.5f);
            Fx.punchNear(level, pos, 18.0, 0.5f);
        }, 400.0);
    }

    static class TotalityBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            // Pounces from 5 to 18 blocks, up to 1.4 speed, then a 4-radius slam for 18 × power
            // with no explosion, then 80 ticks of cooldown.
            TenShadowsTechnique.pounceTick(s, level, 5.0, 18.0, 1.4, 4.0, 18.0f, 0.0f, 80);
            if (s.getRandom().nextInt(240) == 0) {
                Fx.sound(level, s.position(), TenShadowsTechnique.wolf(WolfSoundVariants.SoundSet.BIG, true), 1.5f,
                        0.6f);
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            // Three slashes at heights −0.3, 0 and +0.3 with angles 17°, 25° and 33°, then 6 ×
            // power and Slowness III to every foe within 2.8 blocks of the target.
            float p = TenShadowsTechnique.pow(s);
            Vec3 at = TenShadowsTechnique.mid(target);
            Vec3 dir = target.position().subtract(s.position());
            for (int k = -1; k <= 1; k++) {
                Fx.slash(level, at.add(0, k * 0.3, 0), dir.lengthSqr() < 0.0001 ? TenShadowsTechnique.UP : dir,
                        25.0f + k * 8, 15262964, 1.1f, 6);
            }
            Fx.burst(level, Fx.blood(1.2f), at, 12, 0.3f);
            Sfx.play(level, at, Sfx.SLASH, 1.2f, 0.7f);
            for (LivingEntity e : TenShadowsTechnique.foes(s, level, at, 2.8)) {
                TenShadowsTechnique.hit(s, level, e, 6.0f * p);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2));
                Aim.knockFrom(e, s.position(), 0.8, 0.3);
            }
        }
    }

    /** Leaps at a target between min and max blocks away and slams down on landing. */
    static void pounceTick(Shikigami s, ServerLevel level, double min, double max, double speed, double radius,
            float damage, float blast, int cooldown) {
        // A pounce in flight counts ticks in state; after 4 ticks airborne, touching ground slams;
        // at 80 ticks the pounce is dropped without a slam.
        if (s.state.getBooleanOr("pounce", false)) {
            int pt = s.state.getIntOr("pounce_t", 0) + 1;
            s.state.putInt("pounce_t", pt);
            if (pt % 2 == 0) {
                Fx.one(level, ShadowFx.drip(), mid(s), s.getDeltaMovement().scale(0.3));
            }
            if (pt > 4 && s.onGround()) {
                s.state.putBoolean("pounce", false);
                slam(s, level, s.position(), radius, damage * pow(s), blast);
                // The slam's cooldown starts only after a real landing.
                s.specialCooldown = cooldown;
            } else if (pt > 80) {
                s.state.putBoolean("pounce", false);
            }
            return;
        }
        LivingEntity t = s.getTarget();
        // A pounce starts only from the ground with a live target and a finished special.
        if (t != null && t.isAlive() && s.specialCooldown <= 0 && s.onGround()) {
            double d = s.distanceTo(t);
            // The range is inclusive at both ends.
            if (!(d < min) && !(d > max)) {
                Vec3 dir = flat(t.position().subtract(s.position()));
                // Horizontal speed 0.4 + 0.09 × distance capped at speed, vertical 0.75 + 0.015 ×
                // distance. Totality at 10 blocks: 1.3 and 0.9; at 18 blocks: 1.4 and 1.02.
                double v = Math.min(speed, 0.4 + d * 0.09);
                Aim.push(s, new Vec3(dir.x * v, 0.75 + d * 0.015, dir.z * v));
                s.getNavigation().stop();
                s.playSpecial();
                s.state.putBoolean("pounce", true);
                s.state.putInt("pounce_t", 0);
                ShadowFx.splash(level, s.position(), s.getBbWidth() * 0.5, 16, 0.35f);
                Fx.sound(level, s.position(), SoundEvents.RAVAGER_STEP, 2.0f, 0.6f);
                Sfx.play(level, s.position(), Sfx.WHOOSH, 1.0f, 0.6f);
            }
        }
    }

    // summoner UUID -> summoned Mahoraga UUID (null while the chant is still running); values are
    // shikigami UUIDs, and entries whose value is a Mahoraga's UUID are dropped when that Mahoraga
    // is gone
    private static final Map<UUID, UUID> CALLED = new HashMap<>();
    // summoner UUID -> game time until which the summoner is held in place
    private static final Map<UUID, Long> HELD = new HashMap<>();
    static final int BERSERK_TICKS = 2400;
    /**
     * Timed adaptation interval: stage = tickCount / 300, so stage 3 arrives at tick 900.
     */
    static final int ADAPT_EVERY = 300;
    /**
     * Body growth per wheel turn; with GROW_MAX the cap is reached at the sixth turn.
     */
    static final double GROW_PER_TURN = 0.08;
    static final double GROW_MAX = 0.48;
    /**
     * The same 70 that lockedTick writes as a literal after a flash-step.
     */
    public static final int FLASH_CD = 70;
    /**
     * State key name; the code reads and writes the literal "hunts_summoner".
     */
    static final String HUNTS_SUMMONER = "hunts_summoner";
    /**
     * Must equal the domain id passed to DomainSpec.builder and the literal ownGarden compares.
     */
    public static final String GARDEN_ID = "chimera_shadow_garden";

    /** Whether this entity's Mahoraga summoning is in progress or its Mahoraga is still alive. */
    public static boolean mahoragaHolds(LivingEntity e) {
        // No entry: not summoning. A null value: the chant is still running. A UUID: true only if
        // that Mahoraga is alive in some level.
        if (!CALLED.containsKey(e.getUUID())) {
            return false;
        }
        UUID id = CALLED.get(e.getUUID());
        if (id == null) {
            return true;
        }
        // Every server level is searched because a locked Mahoraga can follow its target across
        // dimensions.
        if (e.level() instanceof ServerLevel sl) {
            for (ServerLevel l : sl.getServer().getAllLevels()) {
                if (l.getEntity(id) instanceof Shikigami s && s.isAlive()) {
                    return true;
                }
            }
        }
        // Once the Mahoraga is gone the entry is dropped, freeing the move.
        CALLED.remove(e.getUUID());
        return false;
    }

    private static void mahoraga(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        // A running chant or a live Mahoraga blocks a new cast.
        if (mahoragaHolds(c)) {
            return;
        }
        LivingEntity target = ctx.target(48.0);
        if (target == null) {
            return;
        }
        SorcererData d = ctx.data();
        // The move lists cost 0 but drains all cursed energy here unless the sorcerer has infinite
        // energy.
        if (!d.infiniteCe()) {
            d.setCe(0.0f);
        }
        // A null value marks the chant as in progress; spawnMahoraga replaces it with the
        // shikigami's UUID.
        CALLED.put(c.getUUID(), null);
        // held through the 70-tick chant plus the emergence
        HELD.put(c.getUUID(), level.getGameTime() + RITUAL + 26L);
        Stun.apply(c, 96);
        c.setDeltaMovement(Vec3.ZERO);
        // The summoning point is 5 blocks toward the target, falling back to the caster's feet.
        Vec3 pos = spot(level, c.position().add(flat(target.position().subtract(c.position())).scale(5.0)),
                c.position());
        float power = ctx.power();
        // Each frame checks the caster; a death mid-chant clears both maps so the move is free
        // again.
        Scheduler.repeat(RITUAL, i -> {
            if (!c.isAlive()) {
                CALLED.remove(c.getUUID());
                HELD.remove(c.getUUID());
                return false;
            }
            // k runs from 0 to about 0.986 across the chant and scales volumes and shakes.
            double k = i / 70.0;
            // Chant lines on frames 0, 22, 40 and 56 go to players within 48 blocks of the
            // summoning point.
            String line = switch (i) {
                case 0 -> "With this treasure, I summon...";
                case 22 -> "Eight-Handled Sword...";
                case 40 -> "Divergent S\u012bla...";
                case 56 -> "Divine General...";
                default -> null;
            };
            if (line != null) {
                for (ServerPlayer p : playersNear(level, pos, 48.0)) {
                    Fx.actionBar(p, line, 15262938);
                }
            }
            // Every 6 frames a wheel is drawn; its radius grows from 1.5 to 3.8 by frame 24 while
            // its height drops from 10 toward about 7.
            if (i % 6 == 0) {
                float r = (float) (1.5 + 2.3 * Math.min(1.0, i / 24.0));
                ShadowFx.wheel(level, pos.add(0, 10.0 - 3.0 * k, 0), r, 8, (float) (i * 0.02), 0.02f, 15257728,
                        true);
            }
            if (i == 0) {
                ShadowFx.pool(level, pos, 3.8, 96, true);
                Fx.glyphs(level, pos.add(0, 0.05, 0), 15257728, 4.3, 16, 70);
                Sfx.play(level, pos, MAHO_BELL, 3.0f);
            }
            // The bell tolls again on frames 24 and 48, louder and lower each time.
            if (i == 24) {
                Sfx.play(level, pos, MAHO_BELL, 3.5f, 0.9f);
            }
            if (i == 48) {
                Sfx.play(level, pos, MAHO_BELL, 4.0f, 0.8f);
            }
            // Five heartbeats, their volume rising from 1.6 toward 3.0.
            if (i == 12 || i == 34 || i == 52 || i == 60 || i == 65) {
                Sfx.play(level, pos, MAHO_HEART, 1.6f + (float) k * 1.4f);
            }
            if (i % 10 == 5) {
                Fx.gather(level, pos.add(0, 1.2, 0), 15262938, 7.0, 18, 16);
            }
            if (i % 4 == 0) {
                Fx.disc(level,
                        Fx.particle(FxKind.MOTE).color(460044).size(0.1f, 0.03f).life(30).gravity(-0.12f).drag(0.96f)
                        .dark().build(), pos.add(0, 0.1, 0), 3.4, 5, 0.0f);
                Fx.one(level, ShadowFx.rimRipple(4.2, 16, 4864168), pos.add(0, 0.08, 0), Vec3.ZERO);
            }
            // Every 10 frames players within 32 blocks shake, intensity growing from 0.08 to about
            // 0.47.
            if (i % 10 == 0) {
                for (ServerPlayer p : playersNear(level, pos, 32.0)) {
                    Fx.shake(p, 12, 0.08f + 0.4f * (float) k);
                }
            }
            if (i == 30) {
                Fx.dustWave(level, pos, 7.0, 10);
            }
            if (i == 54 && c instanceof ServerPlayer sp) {
                Anim.play(sp, "ts_mahoraga_rise");
            }
            if (i == 62) {
                Sfx.play(level, pos, Sfx.CHARGE_START, 2.2f, 0.5f);
            }
            // The last frame spawns Mahoraga.
            if (i == 69) {
                spawnMahoraga(c, level, pos, power, target);
            }
            return true;
        });
    }

    static void spawnMahoraga(LivingEntity c, ServerLevel level, Vec3 pos, float power, @Nullable LivingEntity target) {
        // A caster who died in the final frame frees the move and summons nothing.
        if (!c.isAlive()) {
            CALLED.remove(c.getUUID());
            return;
        }
        // a Mahoraga locked onto a living target has no time limit
        boolean locked = target != null && target.isAlive();
        // Summoned without an owner; the summoner is kept only as a UUID string in state, which
        // turnOnSummoner and onGone parse back.
        Shikigami s = Shikigami.summon(ShikigamiKind.MAHORAGA, level, null, pos, locked ? 0 : 2400,
                new MahoragaBehavior());
        // Health scales 0.8 + 0.25 × power and damage 0.7 + 0.3 × power; at power 2 both are 1.3.
        empower(s, power, 0.8 + 0.25 * power, 0.7 + 0.3 * power);
        s.state.putString("summoner", c.getStringUUID());
        // The first pounce waits 40 ticks and the first combo 60.
        s.specialCooldown = 40;
        s.state.putInt("combo_cd", 60);
        // From here mahoragaHolds checks whether this exact entity is alive.
        CALLED.put(c.getUUID(), s.getUUID());
        if (locked) {
            // The lock UUID in state is what routes MahoragaBehavior.tick into lockedTick.
            s.state.putString("lock", target.getStringUUID());
            s.lockOn(target);
            AttributeInstance range = s.getAttribute(Attributes.FOLLOW_RANGE);
            if (range != null) {
                // A 96-block follow range keeps the locked target in its sights over long chases.
                range.setBaseValue(96.0);
            }
        }
        ShadowFx.geyser(level, pos, 2.5, 70, 1.2f);
        Fx.flash(level, pos.add(0, 2, 0), 15262938, 4.0f, 14);
        Fx.shockwave(level, pos.add(0, 0.2, 0), UP, 15262938, 14.0, 22);
        Scheduler.later(3, () -> Fx.shockwave(level, pos.add(0, 0.3, 0), UP, 15257728, 22.0, 26));
        Sfx.play(level, pos, MAHO_REVEAL, 4.0f);
        // Players within 64 blocks get the hit stop, colour split, shake and rumble.
        for (ServerPlayer p : playersNear(level, pos, 64.0)) {
            Fx.hitStop(p, 5, 90);
            Fx.chroma(p, 16, 80);
            Fx.shake(p, 30, 0.8f);
            Fx.rumble(p, 100, 20);
        }
        // When the 26-tick emergence finishes the summoner's hold is released.
        ShadowFx.emerge(level, s, pos, 26, true, () -> {
            s.playSpecial();
            Vec3 head = wheelPos(s);
            ShadowFx.wheelTurn(level, head, 1.4, 12, true);
            Sfx.play(level, head, WHEEL_TURN, 2.5f);
            Fx.sound(level, pos, SoundEvents.WARDEN_ROAR, 3.0f, 0.5f);
            Fx.punchNear(level, pos, 32.0, 0.7f);
            HELD.remove(c.getUUID());
            // A locked Mahoraga needs no other target.
            if (s.lockedOn() != null) {
                return;
            }
            // An unlocked one picks prey like a wild one, and with none it turns on a summoner who
            // is not creative or spectator.
            wildTarget(s, level);
            // with nothing else to fight, it turns on its summoner
            if (s.getTarget() == null && c.isAlive()
                    && (!(c instanceof Player player) || !player.isCreative() && !player.isSpectator())) {
                s.setTarget(c);
            }
        });
    }

    /**
     * A wild Mahoraga has no summoner in state, so it takes no chunk tickets and cannot be tamed
     * on death.
     */
    public static Shikigami spawnWildMahoraga(ServerLevel level, Vec3 pos) {
        return Shikigami.summon(ShikigamiKind.MAHORAGA, level, null, pos, 2400, new MahoragaBehavior());
    }

    public static Shikigami.Behavior mahoragaBehavior() {
        return new MahoragaBehavior();
    }

    /** Where the wheel sits above Mahoraga's head. */
    static Vec3 wheelPos(Shikigami s) {
        return s.position().add(0, s.getBbHeight() + 0.12, 0);
    }

    /** Readable name for a damage type's message id. */
    static String typeName(String msgId) {
        // A jjk. prefix is stripped before matching; unknown ids have _ and . replaced by spaces.
        // "jjk.world_slash" reads "space-cutting slashes", "in_fire" reads "in fire".
        String key = msgId.startsWith("jjk.") ? msgId.substring(4) : msgId;
        return switch (key) {
            case "player", "mob", "mobAttack", "playerAttack" -> "strikes";
            case "technique" -> "cursed techniques";
            case "world_slash" -> "space-cutting slashes";
            case "domain" -> "sure-hit";
            default -> key.replace('_', ' ').replace('.', ' ');
        };
    }

    /**
     * Mahoraga's behaviour: locked pursuit or wild targeting, timed and hit-based adaptation,
     * pounces and the combo.
     */
    static class MahoragaBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            // After the ritual ends only the parent drips run.
            if (s.state.getBooleanOr("ending", false)) return;
            // a summoned Mahoraga keeps the chunks around itself loaded
            if (!s.state.getStringOr("summoner", "").isEmpty() && s.tickCount % 10 == 0) {
                // Summoned ones renew a radius-2 ENDER_PEARL ticket on their chunk every 10 ticks,
                // keeping the area around them loaded.
                level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL,
                        ChunkPos.containing(s.blockPosition()), 2);
            }
            if (!s.state.getStringOr("lock", "").isEmpty()) {
                // locked onto a target: single-minded pursuit until the pursuit ends
                if (!lockedTick(s, level)) return;
            } else if (s.isWild()) {
                // A wild one rechecks its target every 10 ticks.
                if (s.tickCount % 10 == 0) wildTarget(s, level);
            }
            // the wheel turns with time too: a stage every 300 ticks (~15s), capped at 8
            if (s.tickCount > 0 && s.tickCount % ADAPT_EVERY == 0) {
                timedAdapt(s, level, s.tickCount / ADAPT_EVERY);
            }
            // pounce at targets while no combo is running
            if (s.state.getIntOr("combo_t", -1) < 0) {
                // Pounces run only when combo_t is negative or unset: 7 to 30 blocks, speed 2.2, a
                // 5-radius slam of 14 × power with a 4 blast, 120 ticks apart.
                pounceTick(s, level, 7, 30, 2.2, 5, 14f, 4f, 120);
            }
            // a deep bell toll now and then
            if (s.getRandom().nextInt(300) == 0) {
                Fx.sound(level, s.position(), SoundEvents.BELL_RESONATE, 0.6f, 0.5f);
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            // The swing count in state drives the explosion on every second swing.
            float p = pow(s);
            int swings = s.state.getIntOr("swings", 0) + 1;
            s.state.putInt("swings", swings);
            if (s.state.getBooleanOr("adapted", false)) {
                // once adapted to anything, its hits also land as a world slash
                Hits.noFrames(target);
                // After any adaptation each hit adds a world-slash hit of 14 × power ahead of the
                // slam.
                Aim.hurt(target, src(s, level, ModDamage.WORLD_SLASH), 14f * p);
                // two layered slashes across the target
                Vec3 m = mid(target);
                var dir = target.position().subtract(s.position());
                Fx.slash(level, m, dir.lengthSqr() < 1e-4 ? UP : dir, 35f, 0xFFFFFF, 2.2f, 7);
                Fx.slash(level, m, dir.lengthSqr() < 1e-4 ? UP : dir, 35f, 0xE8D080, 2.5f, 9);
                Sfx.play(level, m, Sfx.SLASH_HEAVY, 1.4f, 0.8f);
                if (target instanceof ServerPlayer sp) Fx.chroma(sp, 10, 70);
            }
            // ground slam at the target, with a blast on every second swing, then knockback
            slam(s, level, target.position(), 3.5, 10f * p, swings % 2 == 0 ? 3f : 0f);
            Aim.knockFrom(target, s.position(), 1.9, 0.65);
            Fx.sound(level, target.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 2f, 0.7f);
        }

        @Override
        public float onHurt(Shikigami s, ServerLevel level, DamageSource source, float amount) {
            // Adaptation is tracked per damage message id, in state keys prefixed adapt_, last_
            // and hits_.
            String type = source.getMsgId();
            int stage = s.state.getIntOr("adapt_" + type, 0);
            if (stage >= 2) {
                // fully adapted: a tenth of the damage (world slash still deals half).
                // Tuff sound at most every 200 ticks, hit effects at most every 6 ticks
                s.unshakenTicks = 4;
                // At full adaptation slowness is cleared on every hit.
                s.removeEffect(MobEffects.SLOWNESS);
                // The tuff sound needs a hit of at least 3 and 200 ticks since the last one.
                if (amount >= 3 && s.tickCount - s.state.getIntOr("tuff_at", -1000) >= 200) {
                    s.state.putInt("tuff_at", s.tickCount);
                    Fx.tuff(s, 1.2f);
                }
                // Immunity effects repeat at most every 6 ticks.
                if (s.tickCount - s.state.getIntOr("immune_fx", -100) >= 6) {
                    s.state.putInt("immune_fx", s.tickCount);
                    Fx.flare(level, s.position().add(0, s.getBbHeight() * 0.6, 0), 0xE8D080, 0.9f, 7);
                    Sfx.play(level, s.position(), Sfx.HIT, 0.6f, 0.6f);
                    Fx.sound(level, s.position(), SoundEvents.ANVIL_PLACE, 0.4f, 1.8f);
                }
                // At full adaptation 20 damage becomes 2, or 10 if it is a world slash.
                return source.is(ModDamage.WORLD_SLASH) ? amount * 0.5f : amount * 0.1f;
            }
            // Stage 1 halves damage; stage 0 takes it whole.
            float result = stage == 1 ? amount * 0.5f : amount;
            // 3 distinct hits of the same kind turn the wheel another notch; hits of one kind
            // less than 5 ticks apart count as one
            int last = s.state.getIntOr("last_" + type, -100);
            // Hits of one type less than 5 ticks after the last counted one do not count.
            if (s.tickCount - last >= 5) {
                s.state.putInt("last_" + type, s.tickCount);
                int hits = s.state.getIntOr("hits_" + type, 0) + 1;
                // The third counted hit turns the wheel. Hits at ticks 100, 102, 110 and 118: 102
                // is ignored, and the turn comes at 118.
                if (hits >= 3) {
                    hits = 0;
                    turnWheel(s, level, type, stage + 1);
                } else {
                    // partial turn: a soft tap + ring at the wheel
                    var head = wheelPos(s);
                    // Partial turns tick at rising pitch: 0.55 after one hit, 0.65 after two.
                    Fx.sound(level, head, SoundEvents.CROSSBOW_LOADING_END, 0.7f, 0.45f + 0.1f * hits);
                    Fx.one(level, Fx.particle(FxKind.RING).color(0xE8D080).to(0xE8E4DA)
                            .size(0.3f, 0.9f).life(6).flat(UP).easeOut().flash().build(), head, Vec3.ZERO);
                }
                // The count is saved back, reset to 0 after a turn.
                s.state.putInt("hits_" + type, hits);
            }
            return result;
        }

        @Override
        public void onGone(Shikigami s, ServerLevel level, @Nullable LivingEntity killer) {
            // Any CALLED entry pointing at this Mahoraga is removed so the summoner can cast
            // again.
            super.onGone(s, level, killer);
            String id = s.state.getStringOr("summoner", "");
            if (!id.isEmpty()) CALLED.entrySet().removeIf(en -> s.getUUID().equals(en.getValue()));
            // only a wild Mahoraga that was killed can be tamed
            if (!s.isWild() || killer == null) return;
            // Only a Mahoraga with a summoner can be tamed.
            if (id.isEmpty()) return;   // no summoner to tame it
            java.util.UUID uuid;
            try {
                // A malformed UUID string ends taming silently.
                uuid = java.util.UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                return;
            }
            // the summoner may be an entity in this level or an online player
            Entity e = level.getEntity(uuid);
            // The summoner is looked up in this level first, then among online players.
            if (e == null) e = level.getServer().getPlayerList().getPlayer(uuid);
            if (!(e instanceof LivingEntity summoner)) return;

            // only the summoner (or one of its minions) defeating it tames it
            boolean byUser = killer.getUUID().equals(uuid) || uuid.equals(Minions.ownerId(killer));
            // A kill by anyone but the summoner or its minions voids the taming, with a message to
            // a player summoner.
            if (!byUser) {
                if (summoner instanceof ServerPlayer sp) {
                    Fx.actionBar(sp, "Someone else defeated Mahoraga - the ritual is void", 0xB0B0B0);
                }
                return;
            }

            if (!summoner.hasData(ModAttachments.SORCERER)) return;
            SorcererData data = summoner.getData(ModAttachments.SORCERER);
            // An already tamed summoner gets no second ceremony.
            if (data.extra().getBooleanOr("mahoraga_tamed", false)) return;
            data.extra().putBoolean("mahoraga_tamed", true);
            // The extra data is flagged changed so the new tame flag is saved and synced.
            data.markExtraChanged();
            var head = wheelPos(s);
            ShadowFx.wheel(level, head.add(0, 1.5, 0), 2.6, 40, 0, 0.03f, 0xE8D080, true);
            Fx.flash(level, head, 0xE8D080, 2.5f, 14);
            Fx.shockwave(level, s.position().add(0, 0.2, 0), UP, 0xE8D080, 16, 24);
            Sfx.play(level, head, WHEEL_TURN, 3.0f, 0.8f);
            Sfx.play(level, head, MAHO_BELL, 3.0f, 1.1f);   // the binding bell
            Fx.sound(level, head, SoundEvents.TOTEM_USE, 1.5f, 0.6f);
        }
    }

    /**
     * Time-based wheel turn: speed and attack damage grow with the stage (capped at 8),
     * even if it is never hit.
     */
    static void timedAdapt(Shikigami s, ServerLevel level, int stage) {
        // Stage caps at 8. Speed gains 0.08 × stage and attack 0.10 × stage of the base; fixed
        // modifier ids mean each turn replaces the last, so stage 8 gives +64% speed and +80%
        // damage.
        stage = Math.min(stage, 8);
        AttributeInstance spd = s.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) spd.addOrReplacePermanentModifier(new AttributeModifier(
                JJK.id("mahoraga_adapt_speed"), 0.08 * stage,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        AttributeInstance atk = s.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.addOrReplacePermanentModifier(new AttributeModifier(
                JJK.id("mahoraga_adapt_damage"), 0.10 * stage,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        s.removeEffect(MobEffects.SLOWNESS);
        s.unshakenTicks = 10;
        s.playAdapt();
        var head = wheelPos(s);
        ShadowFx.wheelTurn(level, head, 1.3, 12, false);
        Sfx.play(level, head, WHEEL_TURN, 1.8f);
        // Timed turns also count as wheel turns and grow the body through adaptFx.
        adaptFx(s, level, false);
        Fx.one(level, Fx.particle(FxKind.RING).color(0xE8D080).to(0xE8E4DA)
                .size(0.3f, 1.6f).life(10).flat(UP).easeOut().flash().build(),
                s.position().add(0, 0.1, 0), Vec3.ZERO);
    }

    /**
     * Visible effect of a wheel turn: counts the turn, grows the body and plays the burst.
     * Big = a full adaptation.
     */
    static void adaptFx(Shikigami s, ServerLevel level, boolean big) {
        // The turn count is stored in state and pushed to the entity for its wheel display.
        int turns = s.state.getIntOr("turns", 0) + 1;
        s.state.putInt("turns", turns);
        s.setWheelTurns(turns);
        // the body grows with each turn, capped at +48%
        AttributeInstance scale = s.getAttribute(Attributes.SCALE);
        // Scale gains min(0.48, 0.08 × turns): +24% after 3 turns, +48% from the sixth on.
        if (scale != null) scale.addOrReplacePermanentModifier(new AttributeModifier(
                JJK.id("mahoraga_adapt_scale"), Math.min(GROW_MAX, GROW_PER_TURN * turns),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        var head = wheelPos(s);
        var mid = s.position().add(0, s.getBbHeight() * 0.55, 0);
        Fx.sound(level, head, SoundEvents.ANVIL_LAND, 1.6f, 0.45f);
        Fx.sound(level, head, SoundEvents.IRON_DOOR_CLOSE, 1.4f, 0.5f);
        Fx.burst(level, Fx.particle(FxKind.MOTE).color(0xE8E4DA).to(0xE8D080)
                .size(0.12f, 0).life(22).drag(0.9f).glowing().build(), mid, big ? 46 : 30, 0.45f);
        Fx.flash(level, mid, 0xE8E4DA, big ? 3.2f : 2.4f, 8);
        Fx.shockwave(level, head, UP, 0xE8D080, big ? 6 : 4.5, 16);
        Fx.shockwave(level, s.position().add(0, 0.15, 0), UP, 0xE8E4DA, big ? 8 : 6, 20);
        Fx.one(level, Fx.particle(FxKind.RING).color(0xE8D080).to(0xE8E4DA)
                .size(0.5f, big ? 4 : 3).life(14).flat(UP).easeOut().flash().build(), mid, Vec3.ZERO);
    }

    /**
     * The wheel turns: stores the new adaptation stage for the damage type, plays the turn
     * (heavier at stage 2) and announces it to every player within 48 blocks.
     */
    static void turnWheel(Shikigami s, ServerLevel level, String type, int stage) {
        // Stores the new stage for the type; stages are only written upward by the callers.
        s.state.putInt("adapt_" + type, stage);
        // The adapted flag enables the world-slash hits in onAttack.
        s.state.putBoolean("adapted", true);
        s.playAdapt();
        var head = wheelPos(s);
        boolean full = stage >= 2;
        ShadowFx.wheelTurn(level, head, full ? 1.5 : 1.3, 12, full);
        Sfx.play(level, head, WHEEL_TURN, full ? 2.6f : 1.9f);
        adaptFx(s, level, full);
        Fx.disc(level, Fx.particle(FxKind.MOTE).color(0xE8E4DA).to(0xE8D080)
                .size(0.06f, 0).life(24).gravity(-0.1f).drag(0.95f).glowing().build(),
                s.position().add(0, 0.2, 0), s.getBbWidth() * 0.7, 14, 0f);
        Fx.punchNear(level, head, 14, full ? 0.4f : 0.25f);
        s.unshakenTicks = 10;
        s.removeEffect(MobEffects.SLOWNESS);
        // A full adaptation resets tuff_at so onHurt stays quiet about it for 200 ticks.
        if (full) {
            s.state.putInt("tuff_at", s.tickCount);
            Fx.tuff(s, 1.5f);
        }

        // The announcement names the damage type through typeName and goes to players within 48
        // blocks of the wheel.
        String text = "The wheel turns: Mahoraga adapted to " + typeName(type)
                + (full ? " - it barely feels it now" : "");
        for (ServerPlayer p : playersNear(level, head, 48)) Fx.actionBar(p, text, 0xE8D080);
    }

    /**
     * Adaptation by exposure: each call counts once for the type; the wheel turns when the
     * count reaches perStage * (stage + 1), up to stage 2. Returns the current stage.
     */
    public static int adaptOverTime(Shikigami s, ServerLevel level, String type, int perStage) {
        // The exposure counter is never reset, so the thresholds are cumulative: with perStage 20,
        // stage 1 at count 20 and stage 2 at count 40.
        int stage = s.state.getIntOr("adapt_" + type, 0);
        if (stage >= 2) return stage;
        int t = s.state.getIntOr("time_" + type, 0) + 1;
        s.state.putInt("time_" + type, t);
        if (t >= perStage * (stage + 1)) {
            turnWheel(s, level, type, stage + 1);
            return stage + 1;
        }
        return stage;
    }

    /** A wild Mahoraga hunts the nearest valid living thing within 24 blocks that it can see. */
    static void wildTarget(Shikigami s, ServerLevel level) {
        // A current target within 32 blocks is kept for 100 ticks after it was picked before the
        // scan runs again.
        LivingEntity cur = s.getTarget();
        // keep a valid target within 32 blocks for 100 ticks after picking it
        if (cur != null && validPrey(s, cur) && s.distanceTo(cur) < 32
                && s.tickCount - s.state.getIntOr("target_at", 0) < 100) return;
        // Scans 24 blocks for valid prey in sight and picks the nearest by squared distance.
        LivingEntity pick = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : Aim.around(level, s.position(), 24, s)) {
            if (!validPrey(s, e) || !s.hasLineOfSight(e)) continue;
            double d = e.distanceToSqr(s);
            if (d < best) { best = d; pick = e; }
        }
        if (pick != null) {
            // The pick time only resets when the target changes, so the 100-tick lock is measured
            // from the first pick.
            if (pick != cur) s.state.putInt("target_at", s.tickCount);
            s.setTarget(pick);
        }
    }

    static boolean validPrey(Shikigami s, LivingEntity e) {
        // Excludes itself, the dead, creative and spectator players, other Mahoraga and shadow
        // clones.
        return e != s && e.isAlive()
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()))
                && !(e instanceof Shikigami sk && sk.kind() == ShikigamiKind.MAHORAGA)
                && !(e instanceof ShadowClone);
    }

    /**
     * Pursuit of the locked target: combos when close, flash-steps when far or stuck.
     * When the target is gone it turns on its summoner or ends the ritual.
     * @return false once the pursuit is over this tick
     */
    static boolean lockedTick(Shikigami s, ServerLevel level) {
        // While noPhysics is set the pursuit is skipped this tick but the rest of tick still runs.
        if (s.noPhysics) return true;
        LivingEntity t = s.lockedOn();
        // A dead target sends it after the summoner once; if it already hunted the summoner, or
        // turning fails, the ritual ends.
        if (t == null || t.isDeadOrDying()) {
            if (s.state.getBooleanOr("hunts_summoner", false) || !turnOnSummoner(s, level)) ritualEnds(s, level);
            return false;
        }
        // A removed target, or one in another level, gets 100 ticks of grace before the same
        // choice is made.
        if (t.isRemoved() || t.level() != level) {
            int lost = s.state.getIntOr("lost", 0) + 1;
            s.state.putInt("lost", lost);
            if (lost > 100) {
                if (s.state.getBooleanOr("hunts_summoner", false) || !turnOnSummoner(s, level)) ritualEnds(s, level);
                return false;
            }
            return true;
        }
        s.state.putInt("lost", 0);
        // The lock overrides whatever target the AI picked.
        if (s.getTarget() != t) s.setTarget(t);
        // a running combo drives the body
        int combo = s.state.getIntOr("combo_t", -1);
        // A running combo drives the body and skips the rest of the pursuit.
        if (combo >= 0) { comboTick(s, level, t, combo); return true; }
        double dist = s.distanceTo(t);

        // The checks below use the values read before this tick's decrement, so a cooldown of 1
        // still blocks this tick.
        int fcd = s.state.getIntOr("flash_cd", 0);
        if (fcd > 0) s.state.putInt("flash_cd", fcd - 1);
        int ccd = s.state.getIntOr("combo_cd", 0);
        if (ccd > 0) s.state.putInt("combo_cd", ccd - 1);

        // stuck = no net gap progress over a full 20-tick window
        if (s.tickCount % 20 == 0) {
            // Every 20 ticks the gap is compared with the last sample; over 5 blocks and not
            // closed by at least 0.75 counts as stuck. From 12.0 to 11.5 counts, since 11.5 is
            // over 11.25.
            float lastD = s.state.getFloatOr("last_d", 999f);
            int stuck = (dist > 5 && dist > lastD - 0.75) ? s.state.getIntOr("stuck", 0) + 1 : 0;
            s.state.putInt("stuck", stuck);
            s.state.putFloat("last_d", (float) dist);
        }

        // A flash-step fires when over 22 blocks away or after two stuck windows, about 40 ticks.
        if (fcd == 0 && (dist > 22 || s.state.getIntOr("stuck", 0) >= 2)) {
            flashTo(s, level, t);
            // The literal 70 is FLASH_CD; the stuck samples reset so the next window starts fresh.
            s.state.putInt("flash_cd", 70);
            s.state.putInt("stuck", 0);
            s.state.putFloat("last_d", 999f);
            return true;
        }
        // close, grounded and in sight: start a combo
        if (ccd == 0 && dist < 4.2 && s.onGround() && s.hasLineOfSight(t)) {
            // The combo counter starts at 0 and the first step runs in this same tick.
            s.state.putInt("combo_t", 0);
            comboTick(s, level, t, 0);
        }
        return true;
    }

    /** Flash-step: vanish from here and reappear just past the target. */
    static void flashTo(Shikigami s, ServerLevel level, LivingEntity t) {
        // Lands 2.6 blocks past the target, or 2 blocks short on the near side if there is no
        // floor there.
        Vec3 from = s.position();
        Vec3 dir = flat(t.position().subtract(from));
        Vec3 dest = spot(level, t.position().add(dir.scale(2.6)), t.position().subtract(dir.scale(2.0)));
        JJK.devLog("[TenShadows] Mahoraga flash-steps {} blocks after {}",
                String.format("%.1f", from.distanceTo(dest)), t.getName().getString());
        flashStep(s, level, from, dest, t);
        // landing impact
        Oomph.groundKick(level, dest, 0xE8E4DA, 1.2f);
        Fx.shockwave(level, dest.add(0, 0.12, 0), UP, 0xE8E4DA, 3.5, 10);
    }

    /** One flash-step from → to: streaks, mist and smoke at the start, the dash sounds, then a
     *  fast run to 'to' with the body yawed toward 'face'. */
    static void flashStep(Shikigami s, ServerLevel level, Vec3 from, Vec3 to, LivingEntity face) {
        double h = s.getBbHeight();
        var a = from.add(0, h * 0.5, 0);
        var b = to.add(0, h * 0.5, 0);
        Fx.streaks(level, a, b, 0xE8E4DA, 10);
        Fx.streaks(level, from.add(0, h * 0.8, 0), to.add(0, h * 0.8, 0), 0xE8D080, 4);
        Fx.one(level, ShadowFx.mist(1.2f + (float) h * 0.2f, 14), a, Vec3.ZERO);
        for (double k : new double[]{0.2, 0.5, 0.8}) {
            Fx.spawn(level, ParticleTypes.WHITE_SMOKE, from.add(0, h * k, 0), 3, 0.25, 0);
        }
        Sfx.play(level, from, Sfx.WHOOSH, 1.4f, 0.55f);
        Fx.sound(level, to, SoundEvents.BREEZE_JUMP, 1.2f, 0.5f);

        // Navigation is stopped so FastRun alone moves the body; its callback keeps facing the
        // target.
        s.getNavigation().stop();
        FastRun.run(s, to, () -> {
            float yaw = yawTo(s.position(), face.position());
            s.setYRot(yaw);
            s.yBodyRot = yaw;
            s.yHeadRot = yaw;
        });
    }

	// --- Mahoraga's Wheel combo: launch, pin, strike down, slam -------------

	static void comboTick(Shikigami s, ServerLevel level, LivingEntity t, int stage) {
		// stage counts ticks since the combo began, advanced first. Timeline: 0 windup, 4 launch,
		// 11 flash to the target, 12–13 hold, 14 strike down, then a slam once the target lands or
		// touches water, or at tick 32.
		s.state.putInt("combo_t", stage + 1);
		// At least 3 unshaken ticks are kept every combo tick.
		s.unshakenTicks = Math.max(s.unshakenTicks, 3);
		s.getNavigation().stop();
		float power = pow(s);

		if (stage == 0) {
			JJK.devLog("[TenShadows] Mahoraga combo on {}", t.getName().getString());
			s.playSpecial();
			s.getLookControl().setLookAt(t, 60.0F, 60.0F);
			Fx.sound(level, s.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 1.2F, 0.5F);
			Fx.gather(level, s.position().add(0, s.getBbHeight() * 0.5, 0), 0xE8E4DA, 2.5, 10, 4);
		} else if (stage == 4) {
			// FINISHER — launches the target
			Vec3 center = mid(t);
			// The launch hits for 6 × power and throws the target up at 1.75.
			hit(s, level, t, 6.0F * power);
			Aim.push(t, new Vec3(0, 1.75, 0));
			t.resetFallDistance();
			Fx.impact(level, center, UP, 0xE8E4DA, 1.5F);
			Fx.slash(level, center, UP, 90.0F, 0xFFFFFF, 1.8F, 7);
			Fx.streaks(level, t.position(), t.position().add(0, 6, 0), 0xE8E4DA, 8);
			Oomph.groundKick(level, t.position(), 0xE8E4DA, 1.3F);
			Sfx.play(level, center, Oomph.THUD, 1.6F, 0.7F);
			Fx.sound(level, center, SoundEvents.PLAYER_ATTACK_STRONG, 1.6F, 0.5F);
		} else if (stage == 11) {
			// launches after him and pins him with the wheel
			Vec3 back = flat(t.position().subtract(s.position()));
			// The flash lands 1.4 blocks beyond the target, away from Mahoraga, and 0.8 up.
			Vec3 dest = t.position().add(back.scale(1.4)).add(0, 0.8, 0);
			s.setNoGravity(true);
			flashStep(s, level, s.position(), dest, t);
			// The target's vertical speed is cut to a fifth so it hangs near the apex.
			Aim.push(t, t.getDeltaMovement().multiply(1, 0.2, 1));
			// The reversed direction is saved in state for the downward strike.
			s.state.putFloat("cbx", (float) -back.x);
			s.state.putFloat("cbz", (float) -back.z);
		} else if (stage > 11 && stage < 14) {
			s.setDeltaMovement(Vec3.ZERO); // pinned
		} else if (stage == 14) {
			// THE FINAL WHEEL STRIKE from above
			s.triggerAnim("action", "attack");
			Vec3 center = mid(t);
			// The strike sends the target down at 3.2 with a quarter of the saved reversed
			// horizontal direction.
			Vec3 down = new Vec3(s.state.getFloatOr("cbx", 0F) * 0.25, -3.2, s.state.getFloatOr("cbz", 0F) * 0.25);
			hit(s, level, t, 8.0F * power);
			Aim.push(t, down);
			Fx.impact(level, center, down.scale(-1), 0xE8D080, 1.8F);
			Fx.slash(level, center, down, 0.0F, 0xFFFFFF, 2.4F, 8);
			Fx.slash(level, center, down, 0.0F, 0xE8D080, 2.8F, 10);
			Fx.streaks(level, center, center.add(0, -8, 0), 0xE8E4DA, 10);
			Sfx.play(level, center, Sfx.SLASH_HEAVY, 1.6F, 0.6F);
			s.setNoGravity(false);
			// Mahoraga follows the target down at 1.8 with gravity back on.
			s.setDeltaMovement(new Vec3(0, -1.8, 0));
		} else if (stage > 14 && (t.onGround() || t.isInWater() || stage >= 32)) {
			// THE AREA STRIKE — ground-shatter where the target lands
			Vec3 at = t.position();
			// The slam hits a 4.5 radius for 6 × power with a 4 blast.
			slam(s, level, at, 4.5, 6.0F * power, 4.0F);
			Fx.shockwave(level, at.add(0, 0.15, 0), UP, 0xE8E4DA, 9.0, 18);
			Fx.punchNear(level, at, 24.0, 0.6F);
			for (ServerPlayer p : playersNear(level, at, 24))
				Fx.hitStop(p, 3, 80);
			comboEnd(s);
		}

		// Past tick 40 the combo ends anyway, so a target that never lands cannot hold it open.
		if (stage > 40) comboEnd(s);
	}

	/**
	 * Resets the combo and waits 220 to 299 ticks before the next one; gravity comes back in case
	 * it ended mid-air.
	 */
	static void comboEnd(Shikigami s) {
		s.state.putInt("combo_t", -1);
		s.state.putInt("combo_cd", 220 + s.getRandom().nextInt(80));
		s.setNoGravity(false);
	}

	// --- Mahoraga's Wheel turns on his summoner ------------------------------

	static boolean turnOnSummoner(Shikigami s, ServerLevel level) {
		// Retargets the ritual onto its summoner; false when the summoner is missing, dead,
		// elsewhere, creative or spectator.
		String sid = s.state.getStringOr("summoner", "");
		if (sid.isEmpty()) return false;
		UUID summonerId;
		try { summonerId = UUID.fromString(sid); } catch (IllegalArgumentException e) { return false; }
		Entity e = level.getEntity(summonerId);
		if (e == null) e = level.getServer().getPlayerList().getPlayer(summonerId);
		if (!(e instanceof LivingEntity summoner) || !summoner.isAlive() || summoner.level() != level) return false;
		if (summoner instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
		// The flag makes a second loss of target end the ritual instead of turning again.
		s.state.putBoolean("hunts_summoner", true);
		s.state.putString("lock", summoner.getStringUUID());
		s.state.putInt("lost", 0);
		s.lockOn(summoner);
		s.setTarget(summoner);
		Vec3 head = wheelPos(s);
		ShadowFx.wheelTurn(level, head, 1.4, 12, true);
		Sfx.play(level, head, WHEEL_TURN, 2.5F, 0.7F);
		Sfx.play(level, head, MAHO_BELL, 2.5F, 0.6F);
		JJK.devLog("[TenShadows] Mahoraga's target fell - it turns on {}", summoner.getName().getString());
		return true;
	}

	// --- Ritual ending -------------------------------------------------------

	static void ritualEnds(Shikigami s, ServerLevel level) {
		// Clearing the lock string and setting the ending flag stops all further pursuit in tick.
		s.state.putString("lock", "");
		s.state.putBoolean("ending", true);
		s.lockOn(null);
		s.setTarget(null);
		comboEnd(s);
		s.getNavigation().stop();
		// Removing the CALLED entry frees the summoner's move at once.
		CALLED.entrySet().removeIf(en -> s.getUUID().equals(en.getValue()));
		Vec3 head = wheelPos(s);
		Sfx.play(level, head, MAHO_BELL, 2.5F, 0.8F);
		// The sink starts 20 ticks after the bell and dismisses Mahoraga after 26 ticks.
		Scheduler.later(20, () -> {
			if (s.isAlive()) ShadowFx.sink(level, s, 26, s::dismiss);
		});
	}

	// --- Sunken Garden domain ------------------------------------------------

	static final DomainSpec.Palette GARDEN_FLOOR = (dx, dz, dist, top, rnd) -> {
		// basin inside the rim: deep ink, some black glass pools
		boolean pool = DomainPalettes.noise(dx, dz, 5.5, 71) > 0.66 && dist > 3.0;
		// Pools form where the noise is over 0.66 and more than 3 blocks from the centre. Top
		// pools: 12% tinted glass, else black stained glass; other tops: 8% polished blackstone,
		// else black concrete. Below: pools 60% crying obsidian, else obsidian; the rest black
		// concrete.
		float h = DomainPalettes.hash(dx, dz, 13);
		if (top) {
			if (pool) return (h < 0.12F ? Blocks.TINTED_GLASS : Blocks.STAINED_GLASS.black()).defaultBlockState();
			return (h < 0.08F ? Blocks.POLISHED_BLACKSTONE : Blocks.CONCRETE.black()).defaultBlockState();
		}
		if (pool) return (h < 0.6F ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN).defaultBlockState();
		return Blocks.CONCRETE.black().defaultBlockState();
	};
	/**
	 * The opening script plays this as its tell before the burst.
	 */
	static final Sfx.Cue GARDEN_DRIP = Sfx.cue("ten_shadows_garden_drip",
			Sfx.layer(SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 1.4F, 0.5F),
			Sfx.layer(SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.6F, 0.4F, 9));
	/**
	 * Played by gardenHush on its tick 30.
	 */
	static final Sfx.Cue GARDEN_THUMP = Sfx.cue("ten_shadows_garden_thump",
			Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.9F, 0.6F),
			Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.5F, 2));
	/**
	 * The opening script's burst cue.
	 */
	static final Sfx.Cue GARDEN_FLOOD = Sfx.cue("ten_shadows_garden_flood",
			Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.6F, 0.5F),
			Sfx.layer(SoundEvents.CONDUIT_ACTIVATE, 1.2F, 0.5F),
			Sfx.layer(SoundEvents.WARDEN_SONIC_CHARGE, 0.6F, 0.6F),
			Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_LOOP_ADDITIONS_ULTRA_RARE, 1.0F, 0.7F, 2),
			Sfx.layer(SoundEvents.BUCKET_EMPTY, 1.2F, 0.5F, 4),
			Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.0F, 0.6F, 10));
	/**
	 * Played by gardenClose as the floor drains.
	 */
	static final Sfx.Cue GARDEN_DRAIN = Sfx.cue("ten_shadows_garden_drain",
			Sfx.layer(SoundEvents.BUCKET_FILL, 1.2F, 0.6F),
			Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.9F, 0.5F, 2),
			Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.7F, 0.7F, 4));
	/** Megumi's reveal line. */
	public static final String GARDEN_LINE = "MY SHADOW, IS EVERYWHERE!";

	/**
	 * The garden's entities (clones, silhouettes, ambush shapes) live in one list stored in the
	 * domain's extra map, created on first use and shared by open, tick, ambush and close.
	 */
	@SuppressWarnings("unchecked")
	private static List<Entity> gardenEntities(DomainManager.Domain d) {
		return (List<Entity>) d.extra.computeIfAbsent("ten_shadows_entities", k -> new ArrayList<Entity>());
	}

	/** Ink motes drifting off the basin. */
	private static FxOptions inkMote(float g, int life) {
		// Dark motes; negative gravity makes them rise.
		return Fx.particle(FxKind.MOTE).color(0x07050C).to(0x4A38A8)
				.size(0.09F, 0.03F).life(life).gravity(g).drag(0.97F).dark().build();
	}

	/** A pair of watching eyes at the surface. */
	private static void eyesInPool(ServerLevel level, Vec3 at, Vec3 facing, int life) {
		// The eyes sit 0.16 to each side, across the direction they face.
		Vec3 side = flat(facing).cross(UP).normalize().scale(0.16);
		Fx.flare(level, at.add(side), 0xF4F4FF, 0.16F, life);
		Fx.flare(level, at.subtract(side), 0xF4F4FF, 0.16F, life);
	}

	/**
	 * Charge-phase effects around the owner's feet, keyed by the charge tick.
	 */
	private static void gardenCharge(DomainManager.Domain d, LivingEntity owner, int tick) {
		ServerLevel level = d.level;
		int charge = d.spec.chargeTicks;
		Vec3 feet = owner.position();
		// the signature under his boots, laid down once
		if (d.extra.putIfAbsent("garden_sign", true) == null)
			ShadowFx.pool(level, feet, 2.4, charge + 50, true);
		// the black surface rings outward, slow and viscous
		if (tick % 4 == 0) {
			// The rings widen with the tick: the outer one is 4.8 across at tick 40.
			Fx.one(level, ShadowFx.rimRipple(1.6 + tick * 0.08, 14, 0x4A38A8),
					feet.add(0, 0.07, 0), Vec3.ZERO);
			Fx.one(level, ShadowFx.ripple(1.2 + tick * 0.07, 16),
					feet.add(0, 0.06, 0), Vec3.ZERO);
		}
		// threads of ink drawing upward
		if (tick < 44 && tick % 2 == 0) {
			// Ink threads climb to 1.35 blocks by tick 44.
			double hgt = 1.35 * tick / 44.0;
			Fx.ring(level, ShadowFx.drip(), feet.add(0, hgt, 0), UP,
					0.34 + 0.06 * Math.sin(tick * 0.5), 7, 0.01F);
		}
		// eyes surfacing: the basin watches before it acts
		if (tick % 8 == 4 && tick < 52) {
			// Eyes appear at ticks 4, 12, … 44, between 1.4 and 2.8 blocks from the feet, facing
			// the owner.
			double a = d.random().nextDouble() * Math.PI * 2.0;
			double r = 1.4 + d.random().nextDouble() * 1.4;
			Vec3 at = feet.add(Math.cos(a) * r, 0.08, Math.sin(a) * r);
			eyesInPool(level, at, feet.subtract(at), 40);
			Fx.one(level, ShadowFx.ripple(0.6, 12), at, Vec3.ZERO);
		}
		// dark threads from every nearby entity back to the caster's feet
		if (tick == charge - 12) {
			// Twelve ticks before the charge ends, threads link the owner's feet to everything
			// within 60% of the radius.
			for (LivingEntity e : Aim.around(level, feet, d.radius * 0.6, owner)) {
				Fx.line(level, Fx.particle(FxKind.MOTE).color(0x07050C).to(0x020104)
						.size(0.16F, 0.1F).life(18).drag(0).hold().dark().build(),
						e.position().add(0, 0.05, 0), feet.add(0, 0.05, 0), 3, 0);
				Fx.one(level, ShadowFx.ripple(0.8, 14), e.position().add(0, 0.06, 0), Vec3.ZERO);
			}
			Fx.sound(level, feet, SoundEvents.SCULK_CLICKING, 1.4F, 0.5F);
		}
		// Cues at ticks 4 and 30, and a charge start four ticks before the end.
		if (tick == 4) Sfx.play(level, feet, POOL, 1.6F, 0.7F);
		if (tick == 30) Fx.sound(level, feet, SoundEvents.WARDEN_HEARTBEAT, 1.2F, 0.7F);
		if (tick == charge - 4) Sfx.play(level, feet, Sfx.CHARGE_START, 1.4F, 0.55F);
	}

	/** Post-expansion: drifting ink, surface rings, the sealing thump. */
	private static void gardenHush(DomainManager.Domain d, LivingEntity owner, int tick) {
		// Two rising motes every tick, a ring every 10 ticks and the sealing thump at tick 30.
		ServerLevel level = d.level;
		Vec3 feet = owner.position();
		RandomSource rnd = d.random();
		for (int i = 0; i < 2; i++) { // motes rising off the basin
			double a = rnd.nextDouble() * Math.PI * 2.0;
			double rad = 0.4 + rnd.nextDouble() * 2.1;
			Fx.one(level, inkMote(-0.03F, 34),
					feet.add(Math.cos(a) * rad, 0.08, Math.sin(a) * rad),
					new Vec3(0, 0.02, 0));
		}
		if (tick % 10 == 0) // surface rings keep radiating
			Fx.one(level, ShadowFx.rimRipple(2.6, 20, 0x4A38A8), feet.add(0, 0.07, 0), Vec3.ZERO);
		if (tick == 30) OpeningDirector.playCue(d, GARDEN_THUMP, feet, 1.6F);
	}

	/** Burst: ink rim slams out at the horizon. */
	private static void gardenBurst(DomainManager.Domain d, LivingEntity owner, int tick) {
		// The burst runs once, on its first tick.
		if (tick != 0) return;
		ServerLevel level = d.level;
		Vec3 floor = new Vec3(d.center.x, d.groundY() + 0.06, d.center.z);
		float r = (float) d.radius;
		// The rings last 60% of the expansion, at least 10 ticks.
		int life = Math.max(10, Math.round(d.spec.expandTicks * 0.6f));
		// a wide dark ring slams out to the edge, a lighter crest just above it
		Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0x07050C)
				.size(0.5f, r / 0.86f).life(life).flat(UP).easeOut().dark().build(), floor, Vec3.ZERO);
		Fx.one(level, Fx.particle(FxKind.RING).color(0x7A66F0).to(0x4A38A8)
				.size(0.4f, r / 0.8f).life(life).flat(UP).easeOut().build(), floor.add(0, 0.02, 0), Vec3.ZERO);
		ShadowFx.geyser(level, owner.position(), 1.5, 40, 0.8f);
	}

	/** Mud beds of eyeblossoms around the basin and a black glass ring at the centre. */
	private static void gardenInterior(DomainManager.Domain d, LivingEntity owner) {
		// Twelve beds at 30° steps, each jittered up to about 23°, at 18% to 58% of the radius.
		RandomSource rnd = d.random();
		// beds of eyeblossoms on mud, set in a ring around the centre
		BlockState mud = Blocks.MUD.defaultBlockState();
		BlockState shut = Blocks.CLOSED_EYEBLOSSOM.defaultBlockState();
		BlockState open = Blocks.OPEN_EYEBLOSSOM.defaultBlockState();
		int beds = 12;
		for (int b = 0; b < beds; b++) {
			double a = Math.PI * 2.0 * b / beds + rnd.nextDouble() * 0.4;
			double dist = d.radius * (0.18 + rnd.nextDouble() * 0.4);
			BlockPos bc = d.surface(d.center.x + Math.cos(a) * dist, d.center.z + Math.sin(a) * dist);
			// No surface there means no bed.
			if (bc == null) continue;
			int opened = 0;
			// Nine tries in a 5 × 5 square; only spots at the bed centre's height get mud and a
			// flower.
			for (int k = 0; k < 9; k++) {
				int ox = rnd.nextInt(5) - 2, oz = rnd.nextInt(5) - 2;
				BlockPos at = d.surface(bc.getX() + 0.5 + ox, bc.getZ() + 0.5 + oz);
				if (at == null || at.getY() != bc.getY()) continue;
				d.place(at.below(), mud);
				// at most three per bed open, the rest stay shut
				boolean eye = opened < 3 && rnd.nextInt(3) == 0;
				if (eye) opened++;
				// Flowers appear 20 to 49 ticks later; at most three per bed open.
				d.placeLater(20 + rnd.nextInt(30), at, eye ? open : shut);
			}
		}
		// a ring of black glass over crying obsidian around the centre
		BlockPos c = d.centerBlock();
		BlockState glass = Blocks.STAINED_GLASS.black().defaultBlockState();
		BlockState glow = Blocks.CRYING_OBSIDIAN.defaultBlockState();
		// The ring band covers distances 3.5 to 5.6 from the centre, glass at floor level over
		// crying obsidian.
		for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
			double dd = Math.sqrt(x * x + z * z);
			if (dd < 3.5 || dd > 5.6) continue; // only the ring band
			BlockPos top = new BlockPos(c.getX() + x, d.floorY, c.getZ() + z);
			d.place(top, glass);
			d.place(top.below(), glow);
		}
	}

	/**
	 * Opening: the garden cue, Megumi's reveal line, four shadow clones around
	 * a player caster, and two shikigami silhouettes rising from the basin.
	 */
	private static void gardenOpen(DomainManager.Domain d, LivingEntity owner) {
		// Opening extras: the cue, a spoken line from the matching NPC, clones for a player owner,
		// and two silhouettes.
		ServerLevel level = d.level;
		// The cue waits 4 ticks past the opening.
		Scheduler.later(4, () -> Sfx.play(level, d.center, GARDEN_OPEN, 4.0F));
		// Megumi speaks the reveal line if still alive and still in this domain
		if (owner instanceof SorcererNpc n && n.kind() == NpcKind.MEGUMI) {
			// The line is spoken 16 ticks later only if the owner is alive and still in this
			// domain.
			Scheduler.later(16, () -> {
				if (owner.isAlive() && DomainManager.domainOf(owner) == d)
					Speech.say(owner, GARDEN_LINE);
			});
		}
		// a player caster gets shadow clones on the four diagonals
		if (owner instanceof ServerPlayer sp) {
			for (int k = 0; k < 4; k++) {
				// The four diagonals 45°, 135°, 225° and 315°, 3 blocks out.
				double a = Math.PI / 4.0 + k * Math.PI / 2.0;
				Vec3 fallback = owner.position();
				Vec3 pos = spot(level, fallback.add(Math.cos(a) * 3.0, 0, Math.sin(a) * 3.0), fallback);
				// spot returns the fallback object itself when no floor is found, so the identity
				// check skips that diagonal.
				if (pos == fallback) continue;
				ShadowClone clone = ShadowClone.of(sp, pos, yawTo(owner.position(), pos), 80);
				// A null clone ends the loop, so the remaining diagonals get none.
				if (clone == null) break;
				gardenEntities(d).add(clone);
				ShadowFx.pool(level, pos, 0.9, 30, k == 0);
				// each rise and sink is staggered a few ticks after the last
				ShadowFx.emerge(level, clone, pos, 12 + k * 3, false, null);
				// Clone k rises over 12 + 3k ticks and sinks at 44 + 4k ticks.
				Scheduler.later(44 + k * 4, () -> {
					if (!clone.isRemoved()) ShadowFx.sink(level, clone, 12, clone::discard);
				});
			}
		}
		// elephant at a random angle, serpent opposite it
		double baseAlpha = d.random().nextDouble() * Math.PI * 2.0;
		// The serpent is placed opposite the elephant, π radians round.
		silhouette(d, owner, ShikigamiKind.MAX_ELEPHANT, baseAlpha);
		silhouette(d, owner, ShikigamiKind.GREAT_SERPENT, baseAlpha + Math.PI);
	}

	/**
	 * A frozen, AI-less shikigami that rises partly out of the basin, bobs,
	 * then sinks back under and is discarded.
	 */
	private static void silhouette(DomainManager.Domain d, LivingEntity owner, ShikigamiKind kind, double a) {
		ServerLevel level = d.level;
		// Silhouettes stand at 48% to 64% of the radius.
		double dist = d.radius * (0.48 + d.random().nextDouble() * 0.16);
		BlockPos s = d.surface(d.center.x + Math.cos(a) * dist, d.center.z + Math.sin(a) * dist);
		if (s == null) return;
		Vec3 ground = Vec3.atBottomCenterOf(s);
		// Lives 150 ticks; the 125-frame script discards it first.
		Shikigami sh = Shikigami.summon(kind, owner, ground, 150, new SilhouetteBehavior());
		sh.setNoAi(true); // a backdrop stands still
		// Faces the domain's centre.
		float yaw = yawTo(ground, d.center); // facing the domain's centre
		sh.setYRot(yaw);
		sh.setYHeadRot(yaw);
		sh.yBodyRot = yaw;
		gardenEntities(d).add(sh);
		double h = sh.getBbHeight();
		Vec3 low = ground.subtract(0, h + 0.3, 0); // fully under
		Vec3 high = ground.subtract(0, h * (0.30 + d.random().nextDouble() * 0.15), 0); // head above water
		ShadowFx.pool(level, ground, sh.getBbWidth() * 0.7 + 0.8, 130, false);
		sh.noPhysics = true;
		sh.setPos(low.x, low.y, low.z);
		// Frames 0–39 rise with a smoothstep, 40–79 bob by 0.08, 80–124 sink with a squared ease;
		// frame 124 discards it.
		Scheduler.repeat(125, i -> {
			if (sh.isRemoved()) return false;
			Vec3 pos;
			if (i < 40) { // rise with a smoothstep
				float t = (i + 1) / 40.0F;
				// Smoothstep t²(3 − 2t): t = 0.5 gives 0.5, t = 0.25 gives about 0.156.
				pos = low.lerp(high, t * t * (3 - 2 * t));
				if (i == 8) {
					ShadowFx.splash(level, ground, sh.getBbWidth() * 0.5, 24, 0.4F);
					Sfx.play(level, ground, EMERGE, 1.4F, 0.55F);
				}
				if (i % 3 == 0) ShadowFx.drips(level, ground, sh.getBbWidth() * 0.55, 8);
			} else if (i < 80) { // hold with a slight level bob
				pos = high.add(0, Math.sin((i - 40) * 0.08) * 0.08, 0);
				if (i % 20 == 0)
					Fx.one(level, ShadowFx.ripple(sh.getBbWidth() + 1.5, 20), ground.add(0, 0.06, 0), Vec3.ZERO);
			} else { // sink back under
				float t = (i - 79) / 45.0F;
				pos = high.lerp(low, t * t);
				if (i % 3 == 0) ShadowFx.drips(level, ground, sh.getBbWidth() * 0.55, 6);
			}
			// No-physics is set again every frame before the scripted move.
			sh.noPhysics = true;
			sh.setPos(pos.x, pos.y, pos.z);
			sh.setDeltaMovement(Vec3.ZERO);
			if (i == 124) sh.discard();
			return true;
		});
	}

	/** Silhouettes take no damage. */
	static class SilhouetteBehavior implements Shikigami.Behavior {
		/**
		 * Silhouettes and ambush shapes take no damage at all.
		 */
		@Override
		public float onHurt(Shikigami s, ServerLevel l, DamageSource src, float amt) { return 0.0F; }
	}

    /** A hand of shadow drags an intruder underfoot. */
    private static void grabHand(DomainManager.Domain d, LivingEntity victim) {
        // Marks the victim at once; six ticks later, if it is alive and still inside, it is
        // stunned for 16 ticks, given Slowness IV for 40 and pushed down.
        ServerLevel level = d.level;
        BlockPos s = d.surface(victim.getX(), victim.getZ());
        // Without a surface under the victim nothing happens.
        if (s == null) return;
        Vec3 ground = new Vec3(victim.getX(), s.getY(), victim.getZ());
        ShadowFx.pool(level, ground, 1.2, 44, false);
        ShadowFx.splash(level, ground, 0.6, 14, 0.32f);
        com.melberel.jjk.fx.Sfx.play(level, ground, GARDEN_GRAB, 1.2f);
        com.melberel.jjk.util.Scheduler.later(6, () -> {
            if (!victim.isAlive() || !d.contains(victim.position())) return;
            ShadowFx.splash(level, victim.position(), 0.45, 10, 0.30f);
            com.melberel.jjk.util.Stun.apply(victim, 16);
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 3));
            com.melberel.jjk.util.Aim.push(victim, new Vec3(0, -0.4, 0));
        });
    }

    /** The Shadow Garden's per-tick effects. */
    private static void gardenTick(DomainManager.Domain d, LivingEntity owner,
                                   List<LivingEntity> inside) {
        // Per-tick garden work keyed to the domain's active age.
        ServerLevel level = d.level;
        SorcererData data = owner.getData(ModAttachments.SORCERER);
        RandomSource r = level.getRandom();
        int age = d.activeAge();

        // Every second, clear all Ten Shadows cooldowns.
        if (age % 20 == 0) {
            // Every 20 ticks all Ten Shadows cooldowns drop to 0, so its moves can be recast
            // freely inside.
            for (MoveRef ref : data.allMoves()) {
                if (ref.tech().equals("ten_shadows") && data.cooldown(ref.key()) > 0)
                    data.setCooldown(ref.key(), 0);
            }
        }

        // Surface breathing: slow widening rings around each player inside.
        if (age % 5 == 0) {
            // Every 5 ticks each player inside, owner included, gets surface rings, and every 15
            // ticks a dark glow.
            for (ServerPlayer sp : level.players()) {
                if (!d.contains(sp.position())) continue;
                BlockPos s = d.surface(sp.getX(), sp.getZ());
                // Without a surface under the player the ring plane falls back to one above ground
                // level.
                double y = s != null ? s.getY() : d.groundY() + 1;
                Vec3 plane = new Vec3(sp.getX(), y + 0.04, sp.getZ());
                Fx.disc(level, ShadowFx.ripple(1.2 + r.nextDouble(), 30), plane, 9, 2, 0);
                if (age % 15 == 0)
                    Fx.disc(level, Fx.particle(FxKind.GLOW).color(0x2A2444).size(0.30f, 1.4f)
                            .life(40).flat(UP).hold().drag(0).build(), plane.add(0, 0.01, 0), 10, 1, 0);
            }
        }
        if (age % 50 == 0)
            Fx.sound(level, d.center, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 2.0f, 0.4f);
        if (age % 70 == 35)
            Fx.sound(level, d.center, SoundEvents.SCULK_CLICKING, 1.5f, 0.5f);

        // Intruders drag through knee-deep shadow.
        if (age % 10 == 0) {
            // Every 10 ticks intruders get Slowness IV for 25 ticks, so it never lapses, and a
            // downward push of 0.2 grounded or 0.8 airborne.
            for (LivingEntity e : inside) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 25, 3));
                Aim.addPush(e, new Vec3(0, e.onGround() ? -0.2 : -0.8, 0));
                Fx.one(level, ShadowFx.ripple(1.1, 14),
                        e.position().add(0, 0.06, 0), Vec3.ZERO);
                Fx.ring(level, ShadowFx.drip(), e.position().add(0, 0.3, 0),
                        UP, 0.45, 5, 0.02f);
            }
        }
        // At ages 10, 60, 110, … the first four entities in the list are grabbed.
        if (age % 50 == 10) { // shadow hands grab up to four intruders
            int n = 0;
            for (LivingEntity e : inside) {
                if (n++ >= 4) break;
                grabHand(d, e);
            }
        }

        // Circling silhouettes: a brief shape turns in the depths — never acts.
        if (age % 90 == 60) {
            // Counts live shikigami in the garden list, silhouettes and ambush shapes alike.
            int alive = 0;
            for (Entity e : gardenEntities(d)) {
                if (e instanceof Shikigami && !e.isRemoved()) alive++;
            }
            // A new silhouette rises only when fewer than two are out.
            if (alive < 2) {
                com.melberel.jjk.entity.shikigami.ShikigamiKind[] kinds = {
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.MAX_ELEPHANT,
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.GREAT_SERPENT,
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.DIVINE_DOG_TOTALITY,
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.NUE,
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.TOAD};
                // The kind cycles with age / 90: age 60 picks index 0, age 150 index 1, and so on.
                silhouette(d, owner,
                        kinds[(age / 90) % kinds.length],
                        r.nextDouble() * Math.PI * 2);
            }
        }

        // Every 8s a shadow double of the owner rises nearby and sinks again after ~3s.
        if (age % 160 == 80 && owner instanceof ServerPlayer sp) {
            // At ages 80, 240, … one clone rises 20% to 70% of the radius from the centre and
            // sinks 64 ticks later.
            d.scatter(1, d.radius * 0.2, d.radius * 0.7, (pos, rnd) -> {
                Vec3 at = Vec3.atBottomCenterOf(pos);
                ShadowClone clone = ShadowClone.of(sp, at, rnd.nextFloat() * 360f, 80);
                if (clone == null) return;
                gardenEntities(d).add(clone);
                ShadowFx.pool(level, at, 0.9, 30, false);
                ShadowFx.emerge(level, clone, at, 12, false, null);
                com.melberel.jjk.util.Scheduler.later(64, () -> { if (!clone.isRemoved()) ShadowFx.sink(level, clone, 12, clone::discard); });
            });
        }

        // Removed entities are pruned each tick so counts stay current.
        gardenEntities(d).removeIf(Entity::isRemoved);
        // Due ambushes are resolved at the end of every garden tick.
        ambushTick(d);
    }

    /** Domain closes: garden entities sink away and the floor drains. */
    private static void gardenClose(DomainManager.Domain d, @Nullable LivingEntity owner) {
        // On close every remaining garden entity is discarded at once with a splash, and the list
        // is emptied.
        ServerLevel level = d.level;
        for (Entity e : gardenEntities(d)) {
            if (e.isRemoved()) continue;
            ShadowFx.splash(level, e.position(), e.getBbWidth() * 0.5, 10, 0.30f);
            e.discard();
        }
        gardenEntities(d).clear();
        Vec3 floor = new Vec3(d.center.x, d.groundY() + 0.06, d.center.z);
        // The ring shrinks from the edge to 0.2 as the floor drains.
        Fx.one(level, Fx.particle(FxKind.RING).color(0x7A66F0).to(0x4A38A8)
                .size((float) d.radius / 0.8f, 0.20f).life(20).flat(UP).easeIn().build(),
                floor, Vec3.ZERO);
        Sfx.play(level, d.center, GARDEN_DRAIN, 2.5f);
        Sfx.play(level, d.center, SINK, 2.5f, 0.6f);
    }

    // --- shadow dodge ---------------------------------------------------------

    private record Roll(long time, int attacker, boolean dodged) {}
    /**
     * One roll per user: its tick, the attacker's id and the answer.
     */
    private static final Map<UUID, Roll> ROLLS = new HashMap<>();

    /** Game tick of each user's last dodge. */
    private static final Map<UUID, Long> LAST_DODGE = new HashMap<>();
    /** Chance a hit within the garden is dodged. */
    public static final float DODGE_CHANCE = 0.25f;

    /** The user's own Chimera Shadow Garden, if it is ready, in the user's level
        and the user stands inside it. */
    @org.jetbrains.annotations.Nullable
    static DomainManager.Domain ownGarden(LivingEntity user) {
        // Returns the owner's garden only when it is a Chimera Shadow Garden, ready, in the user's
        // level and containing the user.
        DomainManager.Domain d = DomainManager.domainOf(user);
        if (d != null && "chimera_shadow_garden".equals(d.spec.id)
                && d.ready() && d.level == user.level() && d.contains(user.position()))
            return d;
        return null;
    }

    /** Rolls whether a hit on the user inside their own garden is dodged through
        the shadows. */
    static boolean gardenDodge(LivingEntity user, DamageSource source, float dmg) {
        // Zero damage and client-side calls never dodge.
        if (dmg <= 0 || user.level().isClientSide() || !(user.level() instanceof ServerLevel level))
            return false;
        // The attacker is the causing entity, or the direct one when there is none; self-inflicted
        // and invulnerability-bypassing damage never dodges.
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (attacker == null || attacker == user || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return false;
        DomainManager.Domain d = ownGarden(user);
        if (d == null) return false;

        // One roll per hit: repeat calls in the same tick from the same attacker
        // read the earlier answer back.
        long now = level.getGameTime();
        // A repeat call in the same tick from the same attacker returns the stored answer, so one
        // hit rolls once.
        Roll last = ROLLS.get(user.getUUID());
        if (last != null && last.time == now && last.attacker == attacker.getId())
            return last.dodged;
        // No chain-dodging: at least 6 ticks between dodges.
        Long lastDodge = LAST_DODGE.get(user.getUUID());
        // A dodge needs 6 ticks since the last one, then a 25% roll.
        boolean dodged = (lastDodge == null || now - lastDodge >= 6)
                && level.getRandom().nextFloat() < DODGE_CHANCE;
        // Misses are stored too, so a second check of the same hit stays a miss.
        ROLLS.put(user.getUUID(), new Roll(now, attacker.getId(), dodged));
        if (dodged) {
            LAST_DODGE.put(user.getUUID(), now);
            shadowDodge(user, d, attacker);
        }
        return dodged;
    }

    /** A spot to surface at: open standing room inside the ward, away from the
        user and not on top of the attacker. */
    @org.jetbrains.annotations.Nullable
    private static Vec3 dodgeSpot(LivingEntity user, DomainManager.Domain d, Entity attacker) {
        // Tries 12 spots; on the first four, with 40% chance each, it aims 2.5 to 3.5 blocks
        // beyond the attacker, away from the user.
        ServerLevel level = d.level;
        RandomSource r = level.getRandom();
        for (int i = 0; i < 12; i++) {
            Vec3 want;
            if (i < 4 && r.nextFloat() < 0.4f) {
                Vec3 away = flat(attacker.position().subtract(user.position()));
                want = attacker.position().add(away.scale(2.5 + r.nextDouble()));
            } else {
                double a = r.nextDouble() * Math.PI * 2;
                // Other tries pick a random point 15% to 85% of the radius from the centre.
                double dist = d.radius * (0.15 + r.nextDouble() * 0.7);
                want = new Vec3(d.center.x + Math.cos(a) * dist, d.groundY(),
                        d.center.z + Math.sin(a) * dist);
            }
            BlockPos s = d.surface(want.x, want.z);
            if (s == null) continue;
            Vec3 stand = Vec3.atBottomCenterOf(s);
            // Spots within 5.5 blocks of the user or 2 of the attacker are rejected.
            if (stand.distanceTo(user.position()) < 5.5) continue; // not back in their lap
            if (stand.distanceTo(attacker.position()) < 2.0) continue;
            BlockPos below = s.below();
            // The spot needs two free blocks, a solid block below and to lie inside the domain.
            if (level.getBlockState(s).getCollisionShape(level, s).isEmpty()
                    && level.getBlockState(s.above()).getCollisionShape(level, s.above()).isEmpty()
                    && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                    && d.contains(stand.add(0, 0.6, 0))) return stand;
        }
        return null;
    }

    private static void shadowDodge(LivingEntity user, DomainManager.Domain d, Entity attacker) {
        // Sinks the user, then surfaces them at the dodge spot a tick later.
        ServerLevel level = d.level;
        Vec3 from = user.position();
        Vec3 to = dodgeSpot(user, d, attacker);
        // With no spot the user resurfaces where they stood.
        if (to == null) to = from; // no spot found: resurface in place

        // Sink under, brief — then surface back in the ward somewhere.
        SUNK.put(user.getUUID(), level.getGameTime() + 8);
        Fx.pillar(level, ShadowFx.mist(0.7f, 18),
                from, 0.4, user.getBbHeight(), 6);
        ShadowFx.splash(level, from, 0.6, 18, 0.35f);
        ShadowFx.pool(level, from, 1.1, 16, false);
        Sfx.play(level, from, SINK, 1.0f, 1.1f);

        Fx.streaks(level, from.add(0, 0.12, 0), to.add(0, 0.12, 0), 0x4A38A8, 8);
        ShadowFx.pool(level, to, 1.2, 20, false);
        final Vec3 dest = to;
        // Surface one tick later.
        com.melberel.jjk.util.Scheduler.later(1, () -> {
            if (!user.isAlive()) return;
            user.teleportTo(dest.x, dest.y, dest.z);
            user.setDeltaMovement(Vec3.ZERO);
            ShadowFx.splash(level, dest, 0.7, 20, 0.40f);
            Fx.one(level, ShadowFx.rimRipple(2.2, 12, 0x7A66F0),
                    dest.add(0, 0.07, 0), Vec3.ZERO);
            Sfx.play(level, dest, RESURFACE, 1.0f);
        });

        // Mobs targeting the user may lose track of them.
        for (Mob m : level.getEntitiesOfClass(Mob.class, user.getBoundingBox().inflate(d.radius),
                mm -> mm.getTarget() == user)) {
            // Each mob targeting the user within the domain radius has an even chance to lose
            // them.
            if (level.getRandom().nextBoolean()) m.setTarget(null);
        }
        // The log line only runs under the jjk.autotest property or debug logging.
        if (java.lang.Boolean.getBoolean("jjk.autotest") || com.melberel.jjk.JJK.LOGGER.isDebugEnabled())
            com.melberel.jjk.JJK.devLog("[Garden] dodge {} d={}", user.getName().getString(), String.format("%.1f", from.distanceTo(dest)));
    }

    // --- garden ambush --------------------------------------------------------

    /** A pending ambush: the move to replay on a marked victim once it is due. */
    private record Ambush(String move, LivingEntity victim, float damage, long due) {}

    /**
     * Pending ambushes live in the domain's extra map, created on first use.
     */
    private static List<Ambush> ambushes(DomainManager.Domain d) {
        return (List<Ambush>) d.extra.computeIfAbsent("ten_shadows_ambush", k -> new ArrayList<>());
    }

    /**
     * Last ambush time per move id, also in the domain's extra map.
     */
    private static Map<String, Long> ambushClock(DomainManager.Domain d) {
        return (Map<String, Long>) d.extra.computeIfAbsent("ten_shadows_ambush_at", k -> new HashMap<>());
    }

    /** A move's weight, for scaling the ambush's hit: its cost when it has
        one, otherwise 3.5 times its sustain. */
    private static float moveDamage(Move m) {
        // Weight is 1.2 × cost^0.72, clamped to 2..90, or 0 with no cost or sustain. Cost 25 gives
        // about 12.2; cost 200 about 54.4.
        float cost = m.cost() > 0 ? m.cost() : m.sustain() * 3.5f;
        if (cost <= 0) return 0;
        return Math.max(2.0f, Math.min(90.0f, 1.20f * (float) Math.pow(cost, 0.72)));
    }

    /** When the owner casts a Ten Shadows move in the garden (at most once per
        40 ticks per move), the nearest enemies inside are marked and the move
        strikes them from the shadows a few ticks later, staggered. Damage
        scales with the move's weight and the caster's power. */
    static void gardenOwnerCast(DomainManager.Domain d, LivingEntity caster,
                                        CursedTechnique t, Move m, float charge) {
        // Non–Ten Shadows moves, mahoraga and shadow_sink never set an ambush.
        if (!"ten_shadows".equals(t.id()) || m.id().equals("mahoraga")
                || m.id().equals("shadow_sink")) return;
        ServerLevel level = d.level;
        long now = level.getGameTime();
        Map<String, Long> clock = ambushClock(d);
        Long last = clock.get(m.id());
        // Each move can mark at most once per 40 ticks.
        if (last != null && now - last < 40) return;
        clock.put(m.id(), now);
        // Mark enemies already in the ward.
        List<LivingEntity> victims = new ArrayList<>();
        for (LivingEntity e : Aim.around(level, d.center, d.radius, caster)) {
            // Only foes inside the domain and affected by it are marked; allies, shikigami, clones
            // and creative or spectator players are skipped.
            if (!d.contains(e.position().add(0, 0.1, 0)) || !d.affects(e)) continue;
            if (Aim.isAlly(e, caster) || e instanceof Shikigami || e instanceof ShadowClone) continue;
            if (e instanceof ServerPlayer sp && (sp.isCreative() || sp.isSpectator())) continue;
            victims.add(e);
        }
        // Nearest to the caster first.
        victims.sort(Comparator.comparingDouble(e -> e.distanceToSqr(caster)));
        // Totality marks up to 3 foes, other moves up to 8, nearest first.
        int cap = m.id().equals("totality") ? 3 : 8; // showpieces mark fewer foes
        // Power comes from the caster's progression, or 1 without sorcerer data.
        float power = caster.hasData(ModAttachments.SORCERER)
                ? Progression.power(caster.getData(ModAttachments.SORCERER)) : 1f;
        // Damage is 0.6 × weight × power, with power floored at 0.5. Divine Dogs at power 1: about
        // 7.3.
        float dmg = 0.60f * moveDamage(m) * Math.max(0.5f, power);
        int i = 0;
        for (LivingEntity v : victims) {
            if (i >= cap) break;
            // Strikes are staggered 2 ticks apart: 3, 5, 7 … ticks after the cast.
            ambushes(d).add(new Ambush(m.id(), v, dmg, now + 3 + 2L * i));
            ShadowFx.pool(level, v.position(), 1.2, 24, false);
            Fx.one(level, ShadowFx.rimRipple(1.4, 10, 0x7A66F0),
                    v.position().add(0, 0.07, 0), Vec3.ZERO);
            i++;
        }
        if (i > 0) com.melberel.jjk.JJK.devLog("[Garden] ambush {} x{}", m.id(), i);
    }

    private static void ambushTick(DomainManager.Domain d) {
        // Resolves ambushes that are due, holding back dog summons while 8 are out.
        List<Ambush> list = ambushes(d);
        if (list.isEmpty()) return;
        long now = d.level.getGameTime();
        int alive = 0;
        // Ambush summons are the no-AI shikigami tagged garden=ambush in the garden list.
        for (Entity e : gardenEntities(d)) {
            if (e instanceof Shikigami s && s.isNoAi() && "ambush".equals(s.state.getStringOr("garden", ""))) alive++;
        }
        var it = list.iterator();
        while (it.hasNext()) {
            Ambush a = it.next();
            // Not yet due: left in the list.
            if (a.due > now) continue;
            // A dead victim, or one that left the domain, drops its ambush.
            if (!a.victim.isAlive() || !d.contains(a.victim.position().add(0, 0.1, 0))) { it.remove(); continue; }
            boolean summon = a.move.equals("divine_dogs") || a.move.equals("totality");
            // At 8 ambush summons the strike stays queued for a later tick.
            if (summon && alive >= 8) continue; // wait until fewer ambush summons are out
            it.remove();
            // The count grows as each summon is made, so one tick cannot pass the cap.
            if (summon) alive++;
            ambush(d, a);
        }
    }

    /** Resolve one marked ambush — the gathered shade takes its shape and strikes.
        Summons are spawned inert and strike when the shape has emerged. */
    private static void ambush(DomainManager.Domain d, Ambush a) {
        // Replays the marked move on the victim as domain damage credited to the owner.
        ServerLevel level = d.level;
        LivingEntity owner = d.owner();
        LivingEntity v = a.victim;
        // With no owner the ambush is dropped silently.
        if (owner == null) return;
        Vec3 at = v.position();
        var src = ModDamage.source(level, ModDamage.DOMAIN, owner, owner);
        float dmg = a.damage;
        ShadowFx.splash(level, at, 0.6, 16, 0.40f); // the shade gathers
        switch (a.move) {
            case "divine_dogs", "totality" -> {
                boolean big = a.move.equals("totality");
                // Dogs alternate by the victim's entity id: even ids get the white dog, odd the
                // black.
                var kind = big ? ShikigamiKind.DIVINE_DOG_TOTALITY
                        : (v.getId() % 2 == 0 ? ShikigamiKind.DIVINE_DOG_WHITE : ShikigamiKind.DIVINE_DOG_BLACK);
                // The dog rises 0.9 blocks (Totality 1.6) on the centre side of the victim.
                Vec3 side = flat(at.subtract(d.center)).scale(big ? 1.6 : 0.9);
                Vec3 base = at.subtract(side); // offset toward the domain center
                // Spawn inert below ground, facing the mark.
                Shikigami s = Shikigami.summon(kind, owner, base.subtract(0, 1.6, 0), 30, new SilhouetteBehavior());
                // Inert and tagged so ambushTick counts it; its 30-tick lifetime is backed by the
                // later sink.
                s.setNoAi(true);
                s.noPhysics = true;
                s.state.putString("garden", "ambush");
                float yaw = yawTo(base, at);
                s.setYRot(yaw); s.setYHeadRot(yaw); s.yBodyRot = yaw;
                gardenEntities(d).add(s);
                // A 4-tick emergence, with the bite timed to its end.
                ShadowFx.emergeFrom(level, s, base.subtract(0, s.getBbHeight() + 0.2, 0), base.add(0, -0.15, 0), base.y, 4, big, () -> {
                    s.playSpecial(); // the bite, timed to the surfacing strike
                    if (v.isAlive()) {
                        Hits.noFrames(v);
                        // Totality's ambush hits for 1.5 × damage.
                        Aim.hurt(v, src, big ? dmg * 1.5f : dmg);
                        v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                        Fx.burst(level, Fx.blood(1.0f), v.position().add(0, v.getBbHeight() * 0.6, 0), 8, 0.2f);
                    }
                    Sfx.play(level, at, big ? TOTALITY_ROAR : BITE, big ? 0.9f : 0.9f);
                    // The shape sinks 12 ticks after striking.
                    com.melberel.jjk.util.Scheduler.later(12, () -> { if (!s.isRemoved()) ShadowFx.sink(level, s, 8, s::discard); });
                });
            }
            case "toad" -> {
                // Toad's ambush stuns for 20 ticks and deals no damage.
                Fx.streaks(level, at.add(0, 0.05, 0), v.position().add(0, v.getBbHeight() * 0.6, 0), 0xD06A8A, 5);
                com.melberel.jjk.util.Stun.apply(v, 20);
                Sfx.play(level, at, TONGUE_LASH, 0.9f);
            }
            case "nue" -> {
                // The bolt starts up to 18 blocks high, lower if the domain's top is nearer.
                Vec3 top = at.add(0, Math.min(18.0, d.center.y + d.radius * 0.7 - at.y), 0);
                Fx.lightning(level, top, v.position().add(0, v.getBbHeight() * 0.5, 0), 0xBFD8FF, 0.6f, false);
                Aim.hurt(v, src, dmg); // rides the lightning — lands with the strike
                Sfx.play(level, at, NUE_STRIKE, 0.8f);
            }
            case "great_serpent" -> {
                ShadowFx.geyser(level, at, 1.2, 30, 0.7f);
                Fx.slash(level, v.position().add(0, v.getBbHeight() * 0.5, 0), UP, 0, 0x8A7AFF, 1.4f, 6);
                // The serpent hits for 1.3 × damage and throws the victim up.
                Aim.hurt(v, src, dmg * 1.3f);
                Aim.push(v, new Vec3(0, 0.75, 0));
                Sfx.play(level, at, SERPENT_ERUPT, 0.8f);
            }
            case "max_elephant" -> {
                Fx.one(level, ShadowFx.ripple(2.4, 16), at.add(0, 0.06, 0), Vec3.ZERO);
                ShadowFx.splash(level, at, 1.4, 30, 0.5f);
                // The elephant hits for 0.8 × damage and pushes the victim down.
                Aim.hurt(v, src, dmg * 0.8f);
                Aim.push(v, new Vec3(0, -0.8, 0));
                Sfx.play(level, at, TORRENT, 0.8f);
            }
            case "rabbit_escape" -> {
                Fx.spawn(level, Fx.particle(FxKind.MOTE).color(0xF4F2F8).size(0.14f, 0.05f).life(22).gravity(-0.02f).drag(0.9f).build(), at.add(0, 0.4, 0), 18, 0.6, 0.12);
                // Rabbits deal no damage; a mob victim just loses its target.
                if (v instanceof net.minecraft.world.entity.Mob m) m.setTarget(null);
                Sfx.play(level, at, RABBITS, 0.7f);
            }
            // Any other move, Shadow Storage included, hits for the base damage.
            default -> {
                Aim.hurt(v, src, dmg);
                Sfx.play(level, at, EMERGE, 0.8f);
            }
        }
    }

    /** Passive: in the dark the user gains speed, and mobs hunting them from
        far enough away lose track. */
    private static void shadowStep(LivingEntity user, SorcererData d) {
        // Runs every 10 ticks and only on the server.
        if (user.tickCount % 10 != 0 || !(user.level() instanceof ServerLevel level)) return;
        int light = level.getMaxLocalRawBrightness(BlockPos.containing(user.getEyePosition()));
        // Light above 7 at eye level gives no bonus.
        if (light > 7) return; // too bright for the shadows
        user.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 0, true, false, true));
        if (user.tickCount % 40 == 0) {
            Fx.smoke(level, user.position().add(0, 0.1, 0), 0x2A2238, 2, 0.3);
            Passive.trace(user, "shadow step (light " + light + ")");
        }
        // In the dark, targeting mobs beyond the grown range lose the user.
        if (user.tickCount % 20 == 0) {
            // Every 20 ticks mobs within 40 blocks that target the user from farther than
            // Passive.grow's distance drop the target.
            double lose = Passive.grow(d, 14f, 8f);
            for (var m : level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                    user.getBoundingBox().inflate(40), m -> m.getTarget() == user && m.distanceTo(user) > lose)) {
                m.setTarget(null);
                Passive.trace(user, "shadow step loses " + m.getName().getString());
            }
        }
    }
}
