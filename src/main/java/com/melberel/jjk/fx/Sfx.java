package com.melberel.jjk.fx;

import com.melberel.jjk.network.FxPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side sound-cue registry. A sound is a CUE: an ordered stack of layers
 * (sound / volume / pitch / spread / stagger delay), defined once and registered by
 * NAME. Each cue gets an id (hash of its name) that rides in the FxPayload.
 *
 * A layer can be built from a Holder (vanilla SoundEvents field) or a bare
 * SoundEvent; the Layer record itself takes a SoundEvent supplier.
 */
public final class Sfx {

    /** Registry for OUR mod's custom sounds. Register events here, then reference
     *  them as Supplier cue layers. */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "jjk");

    // ---- broad sound palette (vanilla sounds) ----
    public static final Supplier<SoundEvent> SUB_BOOM = () -> SoundEvents.GENERIC_EXPLODE.value();
    /**
     * These palette suppliers read the vanilla field when called, not at class load.
     */
    public static final Supplier<SoundEvent> THUMP = () -> SoundEvents.WARDEN_ATTACK_IMPACT;
    public static final Supplier<SoundEvent> WHOOSH_AIR = () -> SoundEvents.WIND_CHARGE_THROW;
    public static final Supplier<SoundEvent> CHARGE_HUM = () -> SoundEvents.BEACON_AMBIENT;
    public static final Supplier<SoundEvent> TING = () -> SoundEvents.RESPAWN_ANCHOR_CHARGE;
    public static final Supplier<SoundEvent> GLASS_CRACK = () -> SoundEvents.GLASS_BREAK;
    public static final Supplier<SoundEvent> RUMBLE_TAIL = () -> SoundEvents.LIGHTNING_BOLT_THUNDER;
    public static final Supplier<SoundEvent> RELEASE_BURST = () -> SoundEvents.BREEZE_WIND_CHARGE_BURST.value();
    public static final Supplier<SoundEvent> SHIMMER = () -> SoundEvents.SOUL_ESCAPE.value();
    public static final Supplier<SoundEvent> HIT_TICK = () -> SoundEvents.PLAYER_ATTACK_STRONG;
    public static final Supplier<SoundEvent> SHING = () -> SoundEvents.PLAYER_ATTACK_SWEEP;
    public static final Supplier<SoundEvent> BLINK_POP = () -> SoundEvents.ENDERMAN_TELEPORT;

    /** One layer: a sound (by supplier), volume, pitch, spread and a stagger delay. */
    public record Layer(Supplier<SoundEvent> sound, float volume, float pitch, float spread, int delay) {}

    public record Cue(int id, String name, List<Layer> layers) {}

    /**
     * Registration order is kept here for all(); BY_ID is the lookup used when resolving ids from
     * FxPayload.
     */
    private static final List<Cue> CUES = new ArrayList<>();
    /**
     * Written only inside the synchronized cue(); read without locking, which relies on
     * registration finishing during class initialisation.
     */
    private static final Map<Integer, Cue> BY_ID = new HashMap<>();

    // --- layer helpers: vanilla Holder or bare SoundEvent ---

    /** Layer from a vanilla Holder (e.g. SoundEvents.X). */
    public static Layer layer(Holder<SoundEvent> sound, float volume, float pitch) {
        // Takes sound::value so the holder is resolved at play time, not when the cue is built.
        // Spread defaults to 0.06 in every helper.
        return new Layer(sound::value, volume, pitch, 0.06f, 0);
    }
    public static Layer layer(Holder<SoundEvent> sound, float volume, float pitch, int delay) {
        return new Layer(sound::value, volume, pitch, 0.06f, delay);
    }
    /** Layer from a bare SoundEvent (e.g. a mod's SoundEvent). */
    public static Layer layer(SoundEvent sound, float volume, float pitch) {
        // The bare SoundEvent is captured as-is; callers must pass a resolved instance, not a
        // registry object that is still pending.
        return new Layer(() -> sound, volume, pitch, 0.06f, 0);
    }
    public static Layer layer(SoundEvent sound, float volume, float pitch, int delay) {
        return new Layer(() -> sound, volume, pitch, 0.06f, delay);
    }

    // --- short private aliases used by the cue tables below ---
    private static Layer soundLayer(SoundEvent s, float v, float p) { return layer(s, v, p); }
    private static Layer delayedSoundLayer(SoundEvent s, float v, float p, int d) { return layer(s, v, p, d); }
    private static Layer holderSoundLayer(Holder<SoundEvent> s, float v, float p) { return layer(s, v, p); }
    private static Layer delayedHolderSoundLayer(Holder<SoundEvent> s, float v, float p, int d) { return layer(s, v, p, d); }

    /** Build and register a cue. The name is hashed to the id, so two different
     *  names colliding would be a bug — names must be unique. */
    public static synchronized Cue cue(String name, Layer... layers) {
        // The id is String.hashCode of the name, so it is stable across runs and the same on both
        // sides, but different names can collide; the check below turns a collision into a startup
        // failure instead of one cue silently shadowing another.
        int id = name.hashCode();
        // Runs during static initialisation of the cue fields, so a duplicate name fails class
        // loading of Sfx as a whole.
        if (BY_ID.containsKey(id)) {
            throw new IllegalStateException("Duplicate or colliding Sfx cue name: " + name);
        }
        // List.of copies the varargs array and rejects null layers; a cue with no layers is
        // allowed but play and playTo send nothing for it.
        Cue c = new Cue(id, name, List.of(layers));
        CUES.add(c);
        BY_ID.put(id, c);
        return c;
    }

    /** Resolve a cue by its id. */
    @Nullable
    public static Cue byId(int id) {
        // Returns null for an id that no cue registered, so callers resolving a received id must
        // handle that.
        return BY_ID.get(id);
    }

    public static List<Cue> all() {
        // A read-only view of the live list, not a copy; cues registered later still appear in it.
        return Collections.unmodifiableList(CUES);
    }

    // --- game-melody suppression + re-voicing ---
    // Some melodic vanilla sounds are replaced by a neutral sound; returns null to
    // drop one entirely, or the sound itself when it is left alone.
    @Nullable
    public static SoundEvent tame(@Nullable SoundEvent s) {
        // Null input gives null, the same result as a muted sound, so callers cannot tell the two
        // apart.
        if (s == null) return null;
        Identifier id = s.location();
        // Only the minecraft namespace is rewritten; every other namespace is returned untouched.
        if (!"minecraft".equals(id.getNamespace())) return s; // never touch modded sounds
        String p = id.getPath();
        // Note block sounds are matched by prefix; only the three percussion names survive and
        // every other instrument returns null.
        if (p.startsWith("block.note_block.")) {
            // percussion channels keep their original sound; anything else mutes
            return (p.endsWith(".basedrum") || p.endsWith(".snare") || p.endsWith(".hat")) ? s : null;
        }
        // Exact path match; a null result here means drop the sound entirely, as for experience
        // orb pickup.
        return switch (p) {
            case "block.amethyst_block.chime" -> SoundEvents.AMETHYST_BLOCK_BREAK;
            case "block.amethyst_block.resonate" -> SoundEvents.RESPAWN_ANCHOR_AMBIENT;
            case "block.bell.use" -> SoundEvents.ANVIL_LAND;            // dull clank, not a gong
            case "block.bell.resonate" -> SoundEvents.SCULK_CATALYST_BLOOM;
            case "block.beacon.power_select" -> SoundEvents.RESPAWN_ANCHOR_CHARGE;
            case "entity.experience_orb.pickup" -> null;
            default -> s;                                                // unknown vanilla: leave it
        };
    }

    /** Volume factor for a tamed sound: 1.0 when unchanged, 0.35 for the anvil
     *  replacement, 0.6 for any other replacement. */
    public static float tameVolume(SoundEvent original, SoundEvent replacement) {
        // Reference comparison: tame returns the same instance when it leaves a sound alone, which
        // is what yields 1.0 here.
        if (original == replacement) return 1f;
        // Checked by identity against ANVIL_LAND, the bell replacement; any other distinct
        // replacement, including null from a muted sound, gets 0.6.
        return replacement == SoundEvents.ANVIL_LAND ? 0.35f : 0.6f;
    }

    // =====================================================================
    // Shared impacts
    // =====================================================================
    public static final Cue IMPACT_SMALL = cue("impact_small",
            soundLayer(SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 1.0f),
            soundLayer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.5f, 1.15f),
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.35f, 1.5f));

    public static final Cue IMPACT_MEDIUM = cue("impact_medium",
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.95f, 1.0f),
            holderSoundLayer(SoundEvents.GENERIC_EXPLODE, 0.45f, 1.5f),
            soundLayer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.8f),
            delayedSoundLayer(SoundEvents.STONE_BREAK, 0.6f, 0.7f, 1));

    public static final Cue IMPACT_HUGE = cue("impact_huge",
            holderSoundLayer(SoundEvents.GENERIC_EXPLODE, 1.6f, 0.7f),
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.4f, 0.7f),
            soundLayer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.2f, 0.8f),
            soundLayer(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f, 0.6f),
            delayedSoundLayer(SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.6f, 2),
            delayedSoundLayer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.45f, 0.65f, 4),
            delayedHolderSoundLayer(SoundEvents.GENERIC_EXPLODE, 0.6f, 0.5f, 7));

    public static final Cue EXPLOSION_HUGE = cue("explosion_huge",
            holderSoundLayer(SoundEvents.GENERIC_EXPLODE, 2.2f, 0.6f),
            soundLayer(SoundEvents.WARDEN_SONIC_BOOM, 0.9f, 0.55f),
            soundLayer(SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.2f, 0.6f),
            soundLayer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.4f, 0.6f),
            delayedSoundLayer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8f, 0.6f, 3),
            delayedSoundLayer(SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.5f, 6),
            delayedHolderSoundLayer(SoundEvents.GENERIC_EXPLODE, 1.0f, 0.45f, 8));

    /** Low underlay for explosions. */
    public static final Cue EXPLOSION_UNDERLAY = cue("explosion_underlay",
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.8f, 0.75f),
            delayedSoundLayer(SoundEvents.STONE_BREAK, 0.55f, 0.6f, 2));

    /** Compact explosion. */
    public static final Cue EXPLOSION = cue("explosion",
            holderSoundLayer(SoundEvents.GENERIC_EXPLODE, 1.1f, 0.9f),
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.8f, 0.8f),
            delayedSoundLayer(SoundEvents.STONE_BREAK, 0.5f, 0.6f, 2),
            delayedHolderSoundLayer(SoundEvents.GENERIC_EXPLODE, 0.35f, 0.55f, 4));

    // =====================================================================
    // Charge tiers
    // =====================================================================
    public static final Cue CHARGE_START = cue("charge_start",
            soundLayer(SoundEvents.BREEZE_INHALE, 0.5f, 1.1f),
            soundLayer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.22f, 1.35f));

    public static final Cue CHARGE_MIN = cue("charge_min",
            holderSoundLayer(SoundEvents.SOUL_ESCAPE, 0.55f, 1.2f),
            soundLayer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.2f, 1.7f));

    public static final Cue CHARGE_READY = cue("charge_ready",
            soundLayer(SoundEvents.WARDEN_HEARTBEAT, 0.9f, 1.1f),
            soundLayer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.45f, 1.15f),
            delayedHolderSoundLayer(SoundEvents.SOUL_ESCAPE, 0.4f, 0.9f, 1));

    public static final Cue RELEASE = cue("release",
            holderSoundLayer(SoundEvents.WIND_CHARGE_BURST, 0.7f, 1.1f),
            soundLayer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 0.8f),
            soundLayer(SoundEvents.FIRECHARGE_USE, 0.3f, 1.5f));

    // =====================================================================
    // Casts, slashes, blink
    // =====================================================================
    public static final Cue CAST = cue("cast",
            soundLayer(SoundEvents.WIND_CHARGE_THROW, 0.6f, 1.2f),
            soundLayer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.35f, 1.3f));

    public static final Cue SLASH = cue("slash",
            soundLayer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.1f),
            holderSoundLayer(SoundEvents.TRIDENT_THROW, 0.35f, 1.5f),
            soundLayer(SoundEvents.PLAYER_ATTACK_CRIT, 0.25f, 1.4f));

    public static final Cue SLASH_HEAVY = cue("slash_heavy",
            soundLayer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 0.6f),
            soundLayer(SoundEvents.PLAYER_ATTACK_CRIT, 0.6f, 0.7f),
            holderSoundLayer(SoundEvents.TRIDENT_THROW, 0.5f, 0.8f),
            delayedSoundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.45f, 1.25f, 1));

    public static final Cue BLINK = cue("blink",
            soundLayer(SoundEvents.ENDERMAN_TELEPORT, 0.5f, 1.4f),
            soundLayer(SoundEvents.CHORUS_FRUIT_TELEPORT, 0.35f, 1.2f),
            soundLayer(SoundEvents.WIND_CHARGE_THROW, 0.3f, 1.6f));

    // =====================================================================
    // Domain timelines
    // =====================================================================
    public static final Cue DOMAIN_OPEN = cue("domain_open",
            soundLayer(SoundEvents.END_PORTAL_SPAWN, 0.55f, 0.7f),
            soundLayer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.2f, 0.6f),
            soundLayer(SoundEvents.BEACON_ACTIVATE, 0.9f, 0.5f),
            delayedSoundLayer(SoundEvents.WARDEN_HEARTBEAT, 1.3f, 0.6f, 3),
            delayedSoundLayer(SoundEvents.SCULK_CATALYST_BLOOM, 0.9f, 0.5f, 6),
            delayedSoundLayer(SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.6f, 13));

    public static final Cue DOMAIN_CLOSE = cue("domain_close",
            soundLayer(SoundEvents.BEACON_DEACTIVATE, 1.1f, 0.6f),
            holderSoundLayer(SoundEvents.RESPAWN_ANCHOR_DEPLETE, 0.9f, 0.6f),
            delayedSoundLayer(SoundEvents.GLASS_BREAK, 0.6f, 0.5f, 2),
            delayedSoundLayer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5f, 0.5f, 3));

    public static final Cue BLACK_FLASH = cue("black_flash",
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.5f, 0.6f),
            holderSoundLayer(SoundEvents.GENERIC_EXPLODE, 1.1f, 1.3f),
            soundLayer(SoundEvents.LIGHTNING_BOLT_IMPACT, 1.3f, 0.5f),
            soundLayer(SoundEvents.PLAYER_ATTACK_CRIT, 1.4f, 0.5f),
            soundLayer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.1f, 0.9f),
            delayedSoundLayer(SoundEvents.WARDEN_SONIC_BOOM, 0.5f, 1.4f, 1),
            delayedSoundLayer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.45f, 0.9f, 3));

    public static final Cue HIT = cue("hit",
            soundLayer(SoundEvents.PLAYER_ATTACK_STRONG, 0.45f, 1.15f),
            soundLayer(SoundEvents.PLAYER_ATTACK_CRIT, 0.15f, 1.4f));

    // Hit-feel cues
    public static final Cue PUNCH_SWING = cue("punch_swing",
            soundLayer(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.32f, 1.4f),
            soundLayer(SoundEvents.WIND_CHARGE_THROW, 0.16f, 1.9f));

    /** CE variant of the punch swing, with a faint fire-charge layer. */
    public static final Cue PUNCH_SWING_CE = cue("punch_swing_ce",
            soundLayer(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.3f, 1.25f),
            soundLayer(SoundEvents.WIND_CHARGE_THROW, 0.18f, 1.6f),
            soundLayer(SoundEvents.FIRECHARGE_USE, 0.09f, 1.7f));

    public static final Cue SOF_IGNITE = cue("sof_ignite",
            soundLayer(SoundEvents.FIRECHARGE_USE, 0.7f, 0.50f),
            holderSoundLayer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.55f, 0.55f),
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.45f, 0.6f),
            soundLayer(SoundEvents.BLAZE_SHOOT, 0.2f, 0.5f));

    public static final Cue PUNCH_HIT = cue("punch_hit",
            soundLayer(SoundEvents.PLAYER_ATTACK_STRONG, 0.5f, 0.85f),
            soundLayer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.35f, 1.1f),
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.18f, 1.75f));

    /** CE variant of the punch hit — heavier body punch with a breeze burst and a faint explosion. */
    public static final Cue PUNCH_HIT_CE = cue("punch_hit_ce",
            soundLayer(SoundEvents.PLAYER_ATTACK_STRONG, 0.55f, 0.75f),
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.45f, 1.2f),
            holderSoundLayer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.3f, 1.4f),
            holderSoundLayer(SoundEvents.GENERIC_EXPLODE, 0.12f, 1.9f));

    /**
     * Built directly to set spread to 0.05 instead of the helpers' fixed 0.06.
     */
    public static final Cue READY_PING = cue("ready_ping",
            new Layer(SoundEvents.ARMOR_EQUIP_CHAIN::value, 0.35f, 1.3f, 0.05f, 0));

    // =====================================================================
    // Healing / support
    // =====================================================================
    public static final Cue HEAL_ON = cue("heal_on",
            soundLayer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.6f, 1.3f),
            holderSoundLayer(SoundEvents.SOUL_ESCAPE, 0.9f, 1.3f),
            delayedSoundLayer(SoundEvents.BREWING_STAND_BREW, 0.35f, 1.2f, 2));

    /**
     * Direct Layer with a wider 0.15 spread than the helper default.
     */
    public static final Cue HEAL_PULSE = cue("heal_pulse",
            new Layer(SoundEvents.SOUL_ESCAPE::value, 0.35f, 1.5f, 0.15f, 0));

    // =====================================================================
    // Barrier / defense
    // =====================================================================
    public static final Cue BARRIER_ON = cue("barrier_on",
            soundLayer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55f, 1.4f),
            holderSoundLayer(SoundEvents.SHIELD_BLOCK, 0.4f, 0.8f),
            soundLayer(SoundEvents.WIND_CHARGE_THROW, 0.3f, 1.3f));

    public static final Cue BARRIER_OFF = cue("barrier_off",
            holderSoundLayer(SoundEvents.RESPAWN_ANCHOR_DEPLETE, 0.55f, 1.5f),
            soundLayer(SoundEvents.WIND_CHARGE_THROW, 0.3f, 0.8f));

    // =====================================================================
    // Flight / movement
    // =====================================================================
    public static final Cue TAKEOFF = cue("takeoff",
            soundLayer(SoundEvents.BREEZE_JUMP, 0.8f, 1.0f),
            holderSoundLayer(SoundEvents.WIND_CHARGE_BURST, 0.45f, 1.4f),
            soundLayer(SoundEvents.ENDER_DRAGON_FLAP, 0.35f, 1.4f));

    public static final Cue BOOST = cue("boost",
            soundLayer(SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.7f, 0.8f),
            holderSoundLayer(SoundEvents.WIND_CHARGE_BURST, 0.8f, 0.8f),
            holderSoundLayer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.7f, 0.7f),
            soundLayer(SoundEvents.ENDER_DRAGON_FLAP, 0.5f, 1.2f));

    public static final Cue WHOOSH = cue("whoosh",
            soundLayer(SoundEvents.WIND_CHARGE_THROW, 1.0f, 1.0f),
            soundLayer(SoundEvents.ENDER_DRAGON_FLAP, 0.35f, 1.6f));

    // =====================================================================
    // World impacts
    // =====================================================================
    public static final Cue SHATTER = cue("shatter",
            soundLayer(SoundEvents.GLASS_BREAK, 1.0f, 0.7f),
            soundLayer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 0.8f),
            holderSoundLayer(SoundEvents.SHIELD_BREAK, 0.6f, 0.9f),
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.4f, 1.3f));

    public static final Cue BODY_SMASH = cue("body_smash",
            soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.0f, 0.75f),
            soundLayer(SoundEvents.MACE_SMASH_GROUND, 0.8f, 0.85f),
            soundLayer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.7f),
            delayedSoundLayer(SoundEvents.STONE_BREAK, 0.9f, 0.6f, 1),
            delayedSoundLayer(SoundEvents.GRAVEL_BREAK, 0.7f, 0.8f, 2));

    public static final Cue THUNDER = cue("thunder",
            soundLayer(SoundEvents.LIGHTNING_BOLT_IMPACT, 1.2f, 0.9f),
            holderSoundLayer(SoundEvents.TRIDENT_THUNDER, 0.5f, 1.2f),
            holderSoundLayer(SoundEvents.GENERIC_EXPLODE, 0.3f, 1.6f),
            delayedSoundLayer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 1.3f, 4));

    // =====================================================================
    // Playback
    // =====================================================================
    /** Play a preset cue at pos with an overall volume scale (1.0 = as authored). */
    public static void play(ServerLevel level, Vec3 pos, Cue cue, float volume) {
        play(level, pos, cue, volume, 1.0f);
    }

    /** Play a preset cue at pos with an overall volume scale plus a pitch multiplier. */
    public static void play(ServerLevel level, Vec3 pos, Cue cue, float volume, float pitch) {
        // Empty cues are dropped here so no payload goes out for them.
        if (cue.layers().isEmpty()) return;
        // range scales with loudness so big cues carry
        double range = Math.max(48.0f, 24.0f * volume);
        // The null player argument means no player is excluded from the nearby send.
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, range,
                new FxPayload(FxPayload.SFX, ParticleTypes.END_ROD, pos, Vec3.ZERO, volume, cue.id(), pitch));
    }

    /** Play a preset cue at ONE player's eye position, sent only to that player. */
    public static void playTo(ServerPlayer player, Cue cue, float volume) {
        // Same empty-cue guard as play.
        if (cue.layers().isEmpty()) return;
        // Sent to this player only and positioned at their eyes, with pitch fixed at 1.0 and an
        // upward vector instead of zero.
        PacketDistributor.sendToPlayer(player, new FxPayload(FxPayload.SFX, ParticleTypes.END_ROD,
                player.getEyePosition(), new Vec3(0, 1, 0), volume, cue.id(), 1.0f));
    }

    // =====================================================================
    // SWEETENER — adds a quiet family cue on top of a known vanilla sound,
    // scaled to the volume it was played at and rate-limited per slot.
    // =====================================================================
    private static final int SWEETEN_WINDOW = 4; // ticks between sweetens per slot near the same spot
    /**
     * Arrays are sized 4 to match SWEETEN_WINDOW's per-slot scheme; slot count comes from
     * lastSweet.length, so both arrays must stay the same length.
     */
    private static final long[] lastSweet = new long[4]; // last game time per slot (slot = cue id mod 4)
    /**
     * Null until a slot first plays, which the null check in sweeten relies on.
     */
    private static final Vec3[] lastSweetPos = new Vec3[4];

    /**
     * Add a family sweetener matched to the played sound, scaled to its volume and capped.
     * Skipped when the same slot fired within the window less than 12 blocks away.
     */
    static void sweeten(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        Cue extra = null;
        float vol = volume;
        // Matches by reference against the vanilla instances, so an equal but distinct SoundEvent
        // object falls through to the no-op branch.
        if (sound == SoundEvents.GENERIC_EXPLODE.value() || sound == SoundEvents.DRAGON_FIREBALL_EXPLODE
                || sound == SoundEvents.TRIDENT_THUNDER.value() || sound == SoundEvents.WARDEN_SONIC_BOOM) {
            // The big variant is picked from the raw volume, before scaling; for example 3.0 picks
            // SWEET_BOOM_BIG and then plays at min(2.5, 2.4) = 2.4.
            extra = volume >= 2.5f ? SWEET_BOOM_BIG : SWEET_BOOM;
            // For example volume 4.0 gives 3.2, capped to 2.5; volume 1.0 gives 0.8.
            vol = Math.min(2.5f, volume * 0.8f);
        } else if (sound == SoundEvents.LIGHTNING_BOLT_THUNDER || sound == SoundEvents.LIGHTNING_BOLT_IMPACT) {
            extra = SWEET_CRACK;
            vol = Math.min(2.0f, volume * 0.6f);
        } else if (sound == SoundEvents.PLAYER_ATTACK_SWEEP) {
            extra = SWEET_SHING;
            vol = Math.min(1.2f, volume * 0.55f);
        } else if (sound == SoundEvents.ENDERMAN_TELEPORT || sound == SoundEvents.CHORUS_FRUIT_TELEPORT) {
            extra = SWEET_BLINK;
            vol = Math.min(1.2f, volume * 0.6f);
        } else if (sound == SoundEvents.BREEZE_WIND_CHARGE_BURST.value()
                || sound == SoundEvents.WIND_CHARGE_BURST.value()
                || sound == SoundEvents.FIRECHARGE_USE || sound == SoundEvents.BLAZE_SHOOT) {
            extra = SWEET_AIR;
            vol = Math.min(1.2f, volume * 0.5f);
        } else {
            // Any sound outside these families gets no sweetener and leaves the rate-limit slots
            // untouched.
            return;
        }
        long now = level.getGameTime();
        // Slot is the sweetener cue's id modulo 4, so different families may share a slot and
        // suppress each other; floorMod keeps the slot in 0..3 even when the name hash is
        // negative.
        int slot = Math.floorMod(extra.id(), lastSweet.length);
        // Both conditions must hold to skip: fired under 4 ticks ago and within 12 blocks (144 is
        // 12 squared). A far-away call in the same tick still plays. lastSweet starts at 0, so in
        // the first 4 ticks a slot with no stored position is never skipped thanks to the null
        // check.
        if (now - lastSweet[slot] < SWEETEN_WINDOW && lastSweetPos[slot] != null
                && lastSweetPos[slot].distanceToSqr(at) < 144.0) {
            return; // a rapid cue at roughly the same place — let the ability's own sound read
        }
        // Time and position are recorded only when the sweetener actually plays, so a skipped call
        // never extends the window.
        lastSweet[slot] = now;
        lastSweetPos[slot] = at;
        // Pitch is clamped to 0.6..1.6 before being passed on as the cue's pitch multiplier; for
        // example 2.0 becomes 1.6 and 0.3 becomes 0.6.
        float p = Math.max(0.6f, Math.min(1.6f, pitch));
        play(level, at, extra, vol, p);
    }

    // -- Sweetener families, kept quiet under the source sound.

    // Impact / boom family.
    private static final Cue SWEET_BOOM = cue("sweet_boom", soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.7f, 0.8f),
            delayedSoundLayer(SoundEvents.STONE_BREAK, 0.4f, 0.6f, 2));
    /**
     * These sweetener cues are declared after sweeten but, as static fields initialised in textual
     * order, they exist before any call can reach it once the class has loaded.
     */
    private static final Cue SWEET_BOOM_BIG = cue("sweet_boom_big", soundLayer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.0f, 0.7f),
            soundLayer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.8f, 0.7f),
            delayedSoundLayer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3f, 0.7f, 3));
    // A high-pitched explosion under lightning.
    private static final Cue SWEET_CRACK = cue("sweet_crack",
            holderSoundLayer(SoundEvents.GENERIC_EXPLODE, 0.4f, 1.6f));
    // Extra layer for melee sweeps.
    private static final Cue SWEET_SHING = cue("sweet_shing", holderSoundLayer(SoundEvents.TRIDENT_THROW, 0.4f, 1.5f));
    // A soft filler for teleports.
    private static final Cue SWEET_BLINK = cue("sweet_blink", soundLayer(SoundEvents.WIND_CHARGE_THROW, 0.5f, 1.5f));
    // Quiet air whoosh for wind/fire bursts.
    private static final Cue SWEET_AIR = cue("sweet_air", soundLayer(SoundEvents.WIND_CHARGE_THROW, 0.4f, 1.2f));

    /**
     * No instances; everything is static.
     */
    private Sfx() {}

    /** Forces class loading so the static cue registrations run. */
    static void init() {}
}
