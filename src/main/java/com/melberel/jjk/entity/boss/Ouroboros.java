/*
 * Runs a server-driven End boss: a flying serpent head whose body is a chain of segment entities
 * laid along the head's recorded trail. Each tick, `tick()` records the head's position and
 * re-lays the body. After that, `customServerAiStep` counts down cooldowns, dispatches to the
 * current phase's tick method, and runs contact damage, crystal healing, queued hazards and the
 * bossbar. CIRCLE is the hub of the phase machine. When its action timer runs out it either starts
 * a burrow (to surface or cast the domain) or rolls a weighted action, and each action's phases
 * end back in CIRCLE or CLIMB. Damage to the head or any segment goes through `takeHit`, which
 * merges repeat hits per attacker and damage type, and then through `getDamageAfterArmorAbsorb`,
 * which scales and soft-caps it. Death dismantles the body over 150 ticks before the rewards are
 * paid and the entity is removed.
 */
package com.melberel.jjk.entity.boss;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.PeacefulRules;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.sorcerer.Reinforcement;
import com.melberel.jjk.util.Aim;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The End boss: a flying serpent whose head drags a trail of {@link OuroborosSegment}s
 * along its recorded path. Segments pass damage on to the head (the tail at full
 * weight, the rest reduced). Movement is scripted by a phase machine; vanilla travel
 * is disabled.
 */
public class Ouroboros extends Mob implements Enemy, GeoEntity {
    /**
     * Reference for every health threshold in the fight: enrage at 40%, domain casts, surfacing,
     * ring heal and break, surfaced exit. These thresholds follow this constant, not the live
     * max-health attribute.
     */
    public static final float MAX_HEALTH = 1024.0f;
    // ---- balance ----
    static final float HEALTH_SCALE = 0.42f;
    /**
     * Example: a hit worth 20 after armor, landing on a non-tail segment outside the surfaced
     * phases with no living crystals, becomes 20 × 0.85 × HEALTH_SCALE 0.42 = 7.14.
     */
    static final float SEGMENT_MUL = 0.85f;        // damage taken through a body segment
    static final float EXPOSED = 1.3f;             // surfaced/domain: takes more damage
    /**
     * Applied after every multiplier in `getDamageAfterArmorAbsorb`. Example: a scaled hit of 60
     * becomes 38 + (60 − 38) × 0.5 = 49.
     */
    static final float SOFT_CAP = 38.0f;           // per-hit soft cap: damage above it is halved
    /**
     * The window is measured from the first hit stored for a key. Repeat hits inside it do not
     * restart it, so a key opens a fresh window exactly HIT_WINDOW ticks after its first hit.
     */
    static final int HIT_WINDOW = 10;              // shared per-source/type i-frames
    /**
     * The DMG_ figures are reference values handed to `techHit` or `bodyHit`, which multiply them
     * by the victim's `scaleFor` and the owned/wild tier. Example: the buffet on a wild serpent
     * against a non-sorcerer player is 27 × 0.3 × 1.2 = 9.72.
     */
    static final float DMG_BUFFET = 27.0f;
    static final float DMG_DIVE = 82.0f;
    static final float DMG_SLAM = 45.0f;
    static final float DMG_BITE = 60.0f;
    static final float DMG_ORB = 50.0f;
    static final float DMG_ROT = 10.0f;
    static final float DMG_LANCE = 45.0f;
    static final float DMG_WELL = 9.0f;
    static final float DMG_REQUIEM = 65.0f;
    static final float DMG_AFTERSHOCK = 25.0f;
    static final float DMG_GAZE = 15.0f;
    static final float DMG_ERUPT = 88.0f;
    static final float DMG_COIL = 62.0f;
    static final float DMG_DIGEST = 10.0f;
    static final float DMG_RETURN = 56.0f;
    static final float DMG_TSUNAMI = 52.0f;
    static final float DMG_STAR = 42.0f;
    static final float DMG_SWALLOW = 90.0f;        // teeth: full grab
    static final float DMG_SWALLOW_RIM = 42.0f;    // scattered by the closing jaws
    /**
     * The ring slam multiplies this by max(0.35, 1 − d/32) for horizontal distance d from the
     * hub's ground point, so a foe 16 blocks out gets a reference figure of 47.5.
     */
    static final float DMG_RING = 95.0f;           // the ring's strike: the biggest number
    /**
     * Base per-tick thrust added along the facing in `steer`. It is scaled by the caller's
     * accelMul and by how well the facing lines up with the goal near it.
     */
    static final double ACCEL = 0.06;
    static final int COUNTDOWN_TICKS = 300;

    // ---- the body (see OuroborosSegment): the recorded head-path is the spine ----
    static final int SEGMENTS = 22;
    /**
     * Full-size gap only. `layBody` multiplies it by sizeMul and by the average taper of the two
     * neighbouring segments. Example: segments 0 and 1 at full size sit 3.7 × (1.0 + 0.9786) / 2 ≈
     * 3.66 blocks apart.
     */
    static final double SPACING = 3.7;     // between consecutive segments
    /**
     * Scaled by sizeMul, so an owned serpent's neck is 5.2 × 0.72 ≈ 3.74 blocks.
     */
    static final double HEAD_GAP = 5.2;    // neck: head to first segment
    /**
     * `axis()` multiplies this by sizeMul. The emerge and domain-rise placements subtract it
     * unscaled.
     */
    static final double AXIS = 3.25;       // swim-axis height above the feet (hitbox centre)
    /**
     * `getDefaultDimensions` builds a cube of HEAD_BOX × sizeMul per side: 7.4 for a wild serpent,
     * about 5.33 for an owned one.
     */
    static final float HEAD_BOX = 7.4f;    // head hitbox size

    // ---- synced ----
    private static final EntityDataAccessor<Integer> DATA_ANIM = SynchedEntityData.defineId(Ouroboros.class, EntityDataSerializers.INT);
    /**
     * Set once by `enrage` and written to save data. It is read back through `enraged()` on both
     * sides, which drives shorter cooldowns, larger casts and the bossbar tint.
     */
    private static final EntityDataAccessor<Boolean> DATA_ENRAGED = SynchedEntityData.defineId(Ouroboros.class, EntityDataSerializers.BOOLEAN);
    /**
     * Written on the server in `tick()` from `owned()`. Each write runs `onSyncedDataUpdated`,
     * which copies the value into sizeMul and refreshes the hitbox.
     */
    private static final EntityDataAccessor<Float> DATA_SIZE = SynchedEntityData.defineId(Ouroboros.class, EntityDataSerializers.FLOAT);

    // ---- owned vs wild ----
    static final float OWNED_SIZE = 0.72f;
    /**
     * Owned serpents deal 75% of the reference figure and wild ones 120%. Both `techHit` and
     * `bodyHit` apply this tier.
     */
    static final float OWNED_DMG = 0.75f;
    static final float WILD_DMG = 1.2f;
    /**
     * Mirror of DATA_SIZE. It scales the hitbox, the swim-axis height, the mouth reach, the body
     * spacing and each segment's size.
     */
    private float sizeMul = 1.0f;

    /**
     * Values stored in DATA_ANIM. `registerControllers` maps them to loops, and any value it does
     * not match plays the swim loop.
     */
    public static final int ANIM_IDLE = 0;
    public static final int ANIM_SWIM = 1;
    public static final int ANIM_BURROW = 2;
    public static final int ANIM_DEATH = 4;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("swim");
    private static final RawAnimation BURROW = RawAnimation.begin().thenLoop("burrow");
    /**
     * Plays once and holds the last frame, so the corpse keeps its death pose while `tickDeath`
     * runs.
     */
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");

    /** The fight's script: swim between beats, commit to a technique, surface, repeat. */
    enum Phase {
        /**
         * Each value has a case in the `customServerAiStep` switch. HOLD is handled inline, and
         * DYING never reaches the switch because the step returns early.
         */
        EMERGE, CIRCLE, STRAFE, DIVE_WIND, DIVE, CLIMB, CAST, COIL, DELUGE,
        BURROW_IN, UNDER, ERUPT, SURFACED, SUBMERGE,
        DOMAIN_RISE, DOMAIN, TSUNAMI_WIND, TSUNAMI, SWALLOW_RISE, SWALLOW_DIVE, HOLD, DYING,
        RING
    }

    /**
     * Chosen by `beginCast` and released by `tickCast` on its fourteenth tick.
     */
    enum Technique { LANCES, WELL, CHOIR, CONSTELLATION }

    /** Weighted menu entry for the between-actions pick. */
    enum Action { STRAFE, DIVE, BURROW, COIL, LANCES, WELL, DELUGE, CHOIR, TSUNAMI, CONSTELLATION, SWALLOW, RING }

    /**
     * GeckoLib's per-entity animation state, returned from `getAnimatableInstanceCache`.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // ------------------------------------------------------------------
    // Fight state
    // ------------------------------------------------------------------
    Phase phase = Phase.CIRCLE;
    /**
     * `setPhase` resets this to 0 and the AI step increments it before dispatching, so a phase's
     * first tick sees 1. That is why the one-shot effects test `phaseTicks == 1`. `tickUnder` also
     * jumps it to 1000 to mark the start of its eruption warning.
     */
    int phaseTicks;
    /**
     * Saved and loaded. It selects the shared fight bar, the larger experience reward,
     * `OuroborosFight.onKilled` at the end of death, and the death-by-removal path in `remove`.
     */
    boolean fightBoss; // the arena fight's boss: fight bar, fight rewards
    /**
     * Created lazily by `bar()` when no shared fight bar is available; owned serpents never get
     * one.
     */
    private @Nullable ServerBossEvent ownBar;
    /**
     * Filled lazily by `center()`. For owned serpents the AI step overwrites it every tick with
     * the owner's position.
     */
    private @Nullable Vec3 center;   // the fight's arena (leash anchor); owner-derived for owned serpents
    /**
     * `steer` keeps 80% of the previous value and adds the new turn demand, then applies a tenth
     * of it to the yaw, so turns ease in and out.
     */
    private float yRotA;             // steering turn-rate accumulator
    private double circleAngle;
    private int circleDir = 1;
    /**
     * Counts down only in CIRCLE. The first action after spawn waits 120 ticks, and after an
     * emerge it waits 30.
     */
    private int actionTimer = 120;
    /**
     * Counted up per action chosen in CIRCLE and reset by `startSurfaced`. It decides when the
     * serpent must burrow and surface.
     */
    private int actionsSinceSurface;
    /**
     * Health when the serpent last surfaced. A drop of 18% of MAX_HEALTH below it (after at least
     * two actions) forces the next surfacing.
     */
    private float healthAtSurface = MAX_HEALTH;
    /**
     * Damage dealt while SURFACED or DOMAIN. Above 12% of MAX_HEALTH, `tickSurfaced` sends the
     * serpent under early.
     */
    private float surfacedDamage;
    /**
     * 0 allows the first domain once health falls below the configured fraction, 1 allows a second
     * below 20%, and 2 or more allows none. Incremented when `tickDomainRise` casts.
     */
    private int domainsCast;

    /**
     * Sticky quarry id. `target()` validates it every call, and `takeHit` may replace it with a
     * hitting foe.
     */
    private @Nullable UUID targetId;
    private @Nullable Vec3 diveTo;
    private @Nullable Technique casting;
    /**
     * The `*Cd` cooldowns are each decremented once per AI step down to zero. An action enters the
     * `pickAction` menu only while its cooldown is zero, and each is reset when its technique
     * starts or releases.
     */
    private int lancesCd;
    private int wellCd;
    private int choirCd;
    private int coilCd;
    private int burrowCd;
    private int delugeCd;
    private int tsunamiCd;
    private int starCd;
    private int swallowCd;
    /**
     * Starts at 400, so the ring cannot be picked for at least 400 AI ticks after spawn. It also
     * needs health under 85%.
     */
    private int ringCd = 400;
    private @Nullable Vec3 ringCenter; // the ring's hub
    private double ringAngle;
    /**
     * Counts the actual health lost during the RING phase. More than 8% of MAX_HEALTH breaks the
     * ring before its slam.
     */
    private float ringTaken;   // damage taken while the ring turns: enough breaks it early
    /**
     * Starts far in the past so the ring's heal check (more than 50 ticks since the last hit)
     * passes from the start.
     */
    private int lastStruck = -1000; // the ring heals only in the lulls between blows
    /**
     * The previous pick. `pickAction` drops it from the menu so the same action never runs twice
     * in a row.
     */
    private @Nullable Action lastAction;
    /**
     * The `*Done` flags make each surfaced attack fire once per surfacing; `startSurfaced` clears
     * all three.
     */
    private boolean requiemDone;
    private boolean gazeDone;
    private boolean starDone;
    /**
     * Shared by both surfaced bite checks; a bite sets it to 26 ticks.
     */
    private int biteCd;
    private @Nullable Vec3 burrowEntry;
    private @Nullable Vec3 eruptAt;
    /**
     * While false, `tickUnder` keeps moving the eruption mark onto the quarry; once true the mark
     * stays put. Domain burrows start locked at the arena centre.
     */
    private boolean eruptLocked;
    /**
     * Chosen at burrow start. True rises 13 blocks and surfaces; false rises 30 blocks and climbs
     * back into the sky.
     */
    private boolean surfaceAfterErupt;
    private @Nullable Vec3 coilCenter;
    private double coilRadius;
    private double coilAngle;
    private @Nullable Vec3 tsunamiFrom;
    private @Nullable Vec3 tsunamiDir;
    /**
     * The live wave that TSUNAMI rides. It is also queued as an ordinary hazard, so it ticks in
     * the hazard list.
     */
    private @Nullable OuroborosHazards.Tsunami tsunami;
    private @Nullable Vec3 swallowAt;
    /**
     * For each foe, the tick until which contact damage skips it. One entry covers the head and
     * every segment, so a foe touching several parts is hit once per 20 ticks.
     */
    private final Map<java.util.UUID, Integer> buffetCd = new HashMap<>();
    /**
     * Ids of spirits raised for this serpent. Pruned every 20 ticks; CHOIR is only offered while
     * fewer than four remain, and `takeHit` ignores their damage.
     */
    private final List<java.util.UUID> minions = new ArrayList<>();
    /**
     * `hazards` holds the live hazards. `addHazard` writes to `pending` instead, so a hazard
     * created while the list is being ticked is not added to the list under iteration; the AI step
     * merges `pending` after its `removeIf` pass.
     */
    private final List<OuroborosHazards.Hazard> hazards = new ArrayList<>();
    private final List<OuroborosHazards.Hazard> pending = new ArrayList<>();
    /**
     * The crystal currently beaming at the serpent. Tracked across ticks so its destruction can be
     * punished and its beam cleared.
     */
    private @Nullable EndCrystal healer;
    /**
     * Ticks until the next nearest-crystal scan.
     */
    private int crystalScan;
    /**
     * When true, `takeHit` leaves the scaling layer off even for normal damage.
     */
    private boolean bypassReduction;
    /**
     * Counts up from 0 in `tickDeath` and drives the whole death timeline.
     */
    private int deathTicks;
    /**
     * Set in `die` and paid out in slices by `tickDeath`.
     */
    private int xpTotal;
    /**
     * Counts to 36 between movement sounds.
     */
    private int soundClock;
    /** One fixed window per (attacker, damage type): AoE multihits merge, spam stays bounded. */
    private final Map<String, float[]> hitMemo = new HashMap<>();
    /**
     * `partMul` and `scaling` are set only around `takeHit`'s call into the superclass. This tells
     * `getDamageAfterArmorAbsorb` which part was hit and that the hit came through `takeHit`. Both
     * are restored in a finally block.
     */
    private float partMul = 1.0f;
    private boolean scaling;
    /**
     * Set by a capture or a death by removal. It keeps `remove` from starting another death cycle
     * and is logged on death.
     */
    private boolean captured;     // captured (or removed while alive): a real death, loot and all
    /**
     * Set only by `discardQuietly`, so that discard skips the removal death cycle.
     */
    private boolean quietRemove;  // discarded on purpose: skip the removal death cycle
    /** The head's recent world-space positions (index 0 = newest); segments follow along it. */
    private final List<Vec3> path = new ArrayList<>();
    /**
     * Recomputed each AI step from the phase. While false, `recordHead` adds no points, so the
     * body stays where it lies while the head poses.
     */
    private boolean recordPath = true;
    /**
     * Index 0 is nearest the neck and the last entry is the tail. `tickDeath` bursts them from the
     * end of the list.
     */
    private final List<OuroborosSegment> segments = new ArrayList<>();
    /** Steering bank (client-side visual): eased lean into the turn. */
    public float bank, bankO;

    /**
     * Server and client both construct the entity this way; save data, owner and phase state are
     * applied afterwards.
     */
    public Ouroboros(EntityType<? extends Ouroboros> type, Level level) {
        super(type, level);
        this.noPhysics = true; // the serpent passes through terrain
        this.setNoGravity(true);
        // Experience is not given through the vanilla reward. `tickDeath` pays `xpTotal` out as
        // orbs instead.
        this.xpReward = 0;
        this.setPersistenceRequired();
        // sizeMul is still 1.0 here, so the head starts at full size until DATA_SIZE says
        // otherwise.
        refreshDimensions();
    }

    /**
     * Registered with the entity type. Max health here matches MAX_HEALTH, which the fight
     * thresholds assume.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, MAX_HEALTH)
            .add(Attributes.ARMOR, 6.0)
            .add(Attributes.ARMOR_TOUGHNESS, 2.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.ATTACK_DAMAGE, 60.0)
            .add(Attributes.FOLLOW_RANGE, 160.0)
            .add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts in the swim loop. `startEmerge` switches to burrow before the first visible tick.
        builder.define(DATA_ANIM, ANIM_SWIM);
        builder.define(DATA_ENRAGED, false);
        builder.define(DATA_SIZE, 1.0f);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only the size key matters here. It keeps sizeMul and the hitbox in step with the synced
        // value on both sides.
        if (DATA_SIZE.equals(key)) {
            this.sizeMul = entityData.get(DATA_SIZE);
            refreshDimensions();
        }
    }

    /** Renderer scale for this serpent: owned serpents are smaller. */
    public float size() {
        // Returns the same factor the server applied to the hitbox and body spacing, so the model
        // lines up with its hitboxes.
        return sizeMul;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Width and height are equal, so the head box is a cube centred on the swim axis.
        return EntityDimensions.scalable(HEAD_BOX * sizeMul, HEAD_BOX * sizeMul);
    }

    public int animState() {
        return entityData.get(DATA_ANIM);
    }

    public boolean enraged() {
        return entityData.get(DATA_ENRAGED);
    }

    private void setAnim(int a) {
        // Writes only on change, so phases can call this every tick without churning the synced
        // value.
        if (animState() != a) {
            entityData.set(DATA_ANIM, a);
        }
    }

    public static Component displayName() {
        // The fallback text is used when no translation exists for the key.
        return Component.translatableWithFallback("entity.jjk.ouroboros", "Ouroboros of the Void");
    }

    /** A body segment resolves to its head, so the whole serpent is targeted. */
    public static LivingEntity resolve(LivingEntity picked) {
        // A segment whose head is missing resolves to itself.
        if (picked instanceof OuroborosSegment s) {
            Ouroboros h = s.head();
            if (h != null) {
                return h;
            }
        }
        return picked;
    }

    /** Whether the serpent died by capture. */
    public boolean wasCaptured() {
        return captured;
    }

    public boolean owned() {
        // Ownership is looked up through `Minions` on every call, so a serpent that gains or loses
        // an owner changes tier, size and targeting on the next tick.
        return Minions.hasOwner(this);
    }

    // ------------------------------------------------------------------
    // Serpent rules: never despawned, not pushed, inert to terrain
    // ------------------------------------------------------------------

    @Override
    public void checkDespawn() {
        // Never despawn: a serpent anchored to its arena, or following its owner.
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    protected void pushEntities() { // the serpent is solid to nothing; it phases through the arena
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource damageSource) {
        return false;
    }

    /** Movement is authored by the phase machine; neutralize vanilla travel. */
    @Override
    public void travel(Vec3 input) {
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the limit is 512 blocks.
        return distance < 512.0 * 512.0; // a serpent is huge; see it from afar
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // `takeHit` separately refuses every hit during EMERGE. This override therefore decides
        // what lands while DYING and what vanilla filtering sees.
        if (phase == Phase.EMERGE || phase == Phase.DYING) {
            // while emerging or dying only invulnerability-bypassing damage lands
            return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        }
        // Fall, drowning, fire and in-wall damage are refused outright, because the serpent flies
        // through terrain and would otherwise take suffocation and landing damage.
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)
            || source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypes.IN_WALL)) {
            return true; // environmental damage cannot reach a serpent
        }
        return super.isInvulnerableTo(level, source);
    }

    // ---- voice ----

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ENDER_DRAGON_AMBIENT;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    @Override
    public void playAmbientSound() {
        // Skipped while dying, so the death sounds are not overlaid with idle growls.
        if (level() instanceof ServerLevel sl && phase != Phase.DYING) {
            // low layers under the serpent's own growl
            BossFx.sound(sl, position(), SoundEvents.WARDEN_AMBIENT, 5.0f, 0.45f);
            BossFx.sound(sl, position(), SoundEvents.RAVAGER_AMBIENT, 4.0f, 0.5f);
        }
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    /** Loud: the boss is heard from far off. */
    @Override
    protected float getSoundVolume() {
        return 5.0f;
    }

    @Override
    public float getVoicePitch() {
        // Random pitch between 0.5 and 0.6 for each hurt and death sound.
        return 0.5f + random.nextFloat() * 0.1f;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ENDER_DRAGON_DEATH;
    }

    /** The layered boss roar, from the mouth. */
    void roarSound(ServerLevel level, float volume) {
        // Three layers at fixed ratios of one volume. A roar at 8 plays at 8, 6.4 and 4.8.
        Vec3 m = mouth();
        BossFx.sound(level, m, SoundEvents.WARDEN_ROAR, volume, 0.5f);
        BossFx.sound(level, m, SoundEvents.RAVAGER_ROAR, volume * 0.8f, 0.4f);
        BossFx.sound(level, m, SoundEvents.ENDER_DRAGON_GROWL, volume * 0.6f, 0.45f);
    }

    // ------------------------------------------------------------------
    // Geometry + targeting
    // ------------------------------------------------------------------

    /** Horizontal facing from yaw. */
    Vec3 forward() {
        // Minecraft yaw convention: yaw 0 faces +Z and yaw 90 faces −X. Every `atan2(dz, dx) − 90`
        // in this class inverts this.
        float y = getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(y), 0.0, Mth.cos(y));
    }

    /** Full look direction (yaw and pitch). */
    Vec3 look() {
        // Includes pitch, so the mouth tilts with the head during dives.
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    /** The swim axis (hitbox centre) in world space. */
    Vec3 axis() {
        return position().add(0.0, AXIS * sizeMul, 0.0);
    }

    Vec3 mouth() {
        // 3.8 × sizeMul ahead of the axis along the full look, so the mouth drops when the head
        // pitches down.
        return axis().add(look().scale(3.8 * sizeMul));
    }

    Vec3 chest() {
        return axis();
    }

    /** The fight's anchor: fixed arena, or the owner's position. */
    Vec3 center() {
        // Computed once and cached. A wild serpent asks the fight for the arena centre; if there
        // is none, or the serpent is owned, its current position becomes the anchor.
        if (center == null) {
            Vec3 c = (level() instanceof ServerLevel sl && !owned())
                ? OuroborosFight.arenaCenter(sl) : null;
            center = c != null ? c : position();
        }
        return center;
    }

    void setCenter(Vec3 c) {
        this.center = c;
    }

    /** Never attacks under peaceful rules. */
    @Override
    public boolean canAttack(LivingEntity target) {
        // Vanilla targeting checks go through this, so peaceful rules stop melee targeting as well
        // as `isFoe`.
        return !PeacefulRules.on(level()) && super.canAttack(target);
    }

    /**
     * Checks run in order: peaceful, self, dead, own segment, then the owned rules, then the wild
     * rules. Any change to the order changes who gets hit.
     */
    boolean isFoe(LivingEntity e) {
        if (PeacefulRules.on(level()) || e == this || !e.isAlive()
            || (e instanceof OuroborosSegment s && s.head() == this)) {
            return false;
        }
        // Owned branch. The owner and anything sharing its owner id are excluded first, then the
        // owner's allies, then spectator or creative players.
        UUID ownerId = Minions.ownerId(this);
        if (ownerId != null) {
            if (e.getUUID().equals(ownerId) || ownerId.equals(Minions.ownerId(e))) {
                return false; // the owner and its other summons
            }
            LivingEntity owner = Minions.owner(this);
            if (owner != null && Aim.isAlly(e, owner)) {
                return false; // the owner's allies are off-limits
            }
            if (e instanceof Player p && (p.isSpectator() || p.isCreative())) {
                return false;
            }
            // its own target, and whatever fights the owner, are foes
            if (e == getTarget()) {
                return true;
            }
            // Whatever last hurt the owner, or whatever the owner last hurt, becomes a foe. This
            // lets a summon join its owner's fights.
            if (owner != null && (e == owner.getLastHurtByMob() || e == owner.getLastHurtMob())) {
                return true;
            }
            // Otherwise an owned serpent attacks monsters only, never other players.
            return e instanceof Enemy && !(e instanceof Player);
        }
        // Wild branch: monsters are spared, players count unless spectating or creative, and every
        // other living thing counts.
        if (e instanceof Enemy) {
            return false; // the wild boss leaves other monsters alone
        }
        if (e instanceof Player p) {
            return !p.isSpectator() && !p.isCreative();
        }
        return true;
    }

    /** Every foe within a radius of a point. */
    List<LivingEntity> foesAround(ServerLevel level, Vec3 c, double r) {
        // The box query is a cube of side 2r. The predicate trims it to a sphere of radius r
        // around c.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r), e ->
            isFoe(e) && e.position().distanceToSqr(c) <= r * r);
    }

    /** Foe players within 170 blocks of the arena; none for owned serpents. */
    List<Player> arenaPlayers(ServerLevel level) {
        // The 170-block limit is a full 3D distance from the arena centre, not a horizontal one.
        List<Player> out = new ArrayList<>();
        if (owned()) {
            return out; // owned serpents hunt through victims(), not the arena
        }
        for (ServerPlayer p : level.players()) {
            if (isFoe(p) && p.position().distanceToSqr(center()) < 170.0 * 170.0) {
                out.add(p);
            }
        }
        return out;
    }

    /** Legitimate quarry: arena players, plus (for owned serpents) the current target. */
    List<LivingEntity> victims(ServerLevel level) {
        // A fresh list each call. For a wild serpent it holds only players; for an owned one it
        // holds only its current target, because `arenaPlayers` returns nothing.
        List<LivingEntity> out = new ArrayList<>(arenaPlayers(level));
        if (owned()) {
            LivingEntity t = target(level);
            if (t != null) {
                out.add(t);
            }
        }
        return out;
    }

    /** The current quarry: sticky, retargeted by hits. */
    @Nullable LivingEntity target(ServerLevel level) {
        // The stored id is kept while the entity still resolves, is a foe, and stands within 170
        // blocks of the centre. Otherwise it is cleared and a new quarry is chosen.
        if (targetId != null && level.getEntity(targetId) instanceof LivingEntity e
            && isFoe(e) && e.position().distanceToSqr(center()) < 170.0 * 170.0) {
            return e;
        }
        targetId = null;
        if (owned()) {
            // Owned serpents prefer the vanilla mob target, then the nearest monster within 40
            // blocks of the owner. Segments are skipped in that scan.
            LivingEntity t = getTarget();
            if (t != null && isFoe(t)) {
                targetId = t.getUUID();
                return t;
            }
            LivingEntity best = null;
            double bd = 40.0 * 40.0;
            for (LivingEntity e : foesAround(level, center(), 40.0)) {
                if (e instanceof Enemy && !(e instanceof OuroborosSegment)) {
                    double d = e.distanceToSqr(center().x, center().y, center().z);
                    if (d < bd) {
                        bd = d;
                        best = e;
                    }
                }
            }
            if (best != null) {
                targetId = best.getUUID();
            }
            return best;
        }
        List<Player> ps = arenaPlayers(level);
        if (ps.isEmpty()) {
            return null;
        }
        // A wild serpent picks a random arena player and then sticks to them until they stop
        // qualifying or a hit retargets it.
        Player best = ps.get(random.nextInt(ps.size()));
        targetId = best.getUUID();
        return best;
    }

    /** Ground at a column, or NaN over a void with no floor under it. */
    double groundY(ServerLevel level, double x, double z) {
        // The MOTION_BLOCKING_NO_LEAVES heightmap gives the first air block above the top solid
        // one, so the value is the surface a mob would stand on.
        BlockPos top = level.getHeightmapPos(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            BlockPos.containing(x, 0, z));
        // A column whose top sits at or one above the world's minimum has no floor, as over the
        // End void. NaN tells every caller to use a fallback height.
        return top.getY() <= level.getMinY() + 1 ? Double.NaN : top.getY();
    }

    boolean inGround(ServerLevel level, Vec3 p) {
        BlockPos b = BlockPos.containing(p);
        // True when the block holding the point has any collision shape; used to detect the head
        // entering stone.
        return !level.getBlockState(b).getCollisionShape(level, b).isEmpty();
    }

    // ------------------------------------------------------------------
    // Damage normalization
    // ------------------------------------------------------------------

    /**
     * Victim scale: sorcerers by their reinforcement divisor (divisor / 10,
     * clamped to 0.3–1.6), other players 0.3, mobs 0.6.
     */
    static float scaleFor(LivingEntity t) {
        // Example: a sorcerer with divisor 8 takes 0.8 of the reference. Divisor 2 clamps up to
        // 0.3 and divisor 20 clamps down to 1.6.
        if (t instanceof Player p) {
            if (p.hasData(ModAttachments.SORCERER)) {
                float div = Reinforcement.divisor(p, p.getData(ModAttachments.SORCERER));
                return Mth.clamp(div / 10.0f, 0.3f, 1.6f);
            }
            return 0.3f; // non-sorcerers take about a third of the reference figure
        }
        return 0.6f;
    }

    /** A technique-path hit at the boss's reference figure, scaled to the victim, owned/wild tier applied. */
    void techHit(LivingEntity t, float base) {
        float before = t.getHealth();
        // Example: a lance at 45 against a sorcerer with divisor 10, from an owned serpent, asks
        // `Aim.technique` for 45 × 1.0 × 0.75 = 33.75.
        boolean ok = Aim.technique(this, t, base * scaleFor(t) * (owned() ? OWNED_DMG : WILD_DMG));
        // The debug log records the health lost, which can differ from the requested amount after
        // the victim's own defences.
        if (Debug.LOG && t instanceof Player) {
            JJK.LOGGER.info("[EndBoss] {} hits {} ({}): {} -> -{} hp", phase,
                t.getName().getString(), base, ok, String.format("%.1f", before - t.getHealth()));
        }
    }

    /** A body-path hit at the boss's reference figure, scaled to the victim, owned/wild tier applied. */
    void bodyHit(ServerLevel level, LivingEntity t, float base) {
        float before = t.getHealth();
        // Unlike `techHit`, this uses a plain mob-attack source from the serpent, so victims treat
        // it as a melee hit.
        boolean ok = Aim.hurt(t, damageSources().mobAttack(this), base * scaleFor(t) * (owned() ? OWNED_DMG : WILD_DMG));
        if (Debug.LOG && t instanceof Player) {
            JJK.LOGGER.info("[EndBoss] {} body-hits {} ({}): {} -> -{} hp", phase,
                t.getName().getString(), base, ok, String.format("%.1f", before - t.getHealth()));
        }
    }

    /** A horizontal launch away from a point, with lift. */
    void knock(LivingEntity t, Vec3 from, double strength, double lift) {
        // Flattened to horizontal so lift comes only from the `lift` argument. A victim standing
        // exactly on the source point is launched along the serpent's facing instead of getting a
        // zero direction.
        Vec3 d = t.position().subtract(from);
        d = new Vec3(d.x, 0, d.z);
        d = d.lengthSqr() < 1e-4 ? forward() : d.normalize();
        // Keeps 30% of the victim's current motion and adds the launch. Example: strength 1.5 and
        // lift 0.5 from directly west gives an east push of 1.5 plus 0.5 up.
        Aim.push(t, t.getDeltaMovement().scale(0.3).add(d.scale(strength)).add(0.0, lift, 0.0));
    }

    // ------------------------------------------------------------------
    // Bossbar
    // ------------------------------------------------------------------

    private @Nullable ServerBossEvent bar(ServerLevel level) {
        // Owned serpents show no bar. A fight boss uses the shared fight bar when one exists, and
        // only otherwise falls back to its own.
        if (owned()) {
            return null;
        }
        if (fightBoss) {
            ServerBossEvent b = OuroborosFight.fightBar(level);
            if (b != null) {
                return b;
            }
        }
        if (ownBar == null) {
            ownBar = new ServerBossEvent(getUUID(), displayName().copy().withColor(0xC58BFF),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        }
        return ownBar;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players are added here only when `bar()` returns ownBar; a shared fight bar is not
        // touched on tracking.
        if (!fightBoss && level() instanceof ServerLevel sl) {
            ServerBossEvent b = bar(sl);
            if (b == ownBar && ownBar != null) {
                ownBar.addPlayer(player);
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Removal runs for every player who stops tracking. It covers own-bar viewers even if the
        // bar changed in between.
        if (ownBar != null) {
            ownBar.removePlayer(player);
        }
    }

    // ------------------------------------------------------------------
    // The body: the head walks a recorded trail; every segment re-derives
    // its place on it each tick.
    // ------------------------------------------------------------------

    /** Lay a straight spine from the head along {@code dir}. */
    void seedPath(Vec3 dir) {
        // 321 points 0.35 apart give a straight 112-block spine. That is longer than the roughly
        // 65.4 blocks from the head to the tail joint at full size, so every segment lands on real
        // points.
        path.clear();
        Vec3 a = axis();
        Vec3 d = dir.normalize();
        for (int i = 0; i <= 320; i++) {
            path.add(a.add(d.scale(i * 0.35)));
        }
    }

    /** Record the hitbox centre into the spine, unless the phase is holding the body still. */
    private void recordHead() {
        // A new point is added only after the axis moves at least 0.35 from the newest one. This
        // keeps the spacing even whatever the speed.
        Vec3 a = axis();
        if (path.isEmpty()) {
            // An empty trail is seeded straight behind the facing, so the body first appears
            // trailing backwards.
            seedPath(forward().scale(-1.0));
            return;
        }
        // With recording off, the head can drift from the newest point. `along` starts from the
        // live axis, so the neck stretches or shrinks to bridge the gap.
        if (!recordPath) {
            return;
        }
        if (a.distanceToSqr(path.getFirst()) >= 0.35 * 0.35) {
            path.addFirst(a);
            // Capped at 360 points, at least 0.35 apart, so a full trail reaches about 126 blocks:
            // more than the body needs, with the oldest points dropped.
            while (path.size() > 360) {
                path.removeLast();
            }
        }
    }

    /** Body tapering: linear from x1.00 at the neck; the tail segment is x0.52. */
    static float segScale(int i) {
        // Example: segment 10 is 1 − 0.45 × 10/21 ≈ 0.786 and segment 20 is about 0.571. The tail
        // (index 21) is fixed at 0.52 rather than following the line.
        return i >= SEGMENTS - 1 ? 0.52f : 1.0f - 0.45f * i / (SEGMENTS - 1);
    }

    /** The point {@code dist} blocks along the recorded spine, head leading. */
    private Vec3 along(double dist) {
        // Walks the polyline that starts at the live axis and continues through the trail points,
        // summing edge lengths. It interpolates inside the edge where the running length first
        // reaches `dist`. Example: with 5.0 blocks used and a 0.35 edge next, a request for 5.2
        // lands 0.2/0.35 ≈ 57% along that edge.
        Vec3 prev = axis();
        double acc = 0.0;
        for (Vec3 p : path) {
            double seg = prev.distanceTo(p);
            // Zero-length edges are skipped, so the division that follows never divides by a
            // near-zero length.
            if (acc + seg >= dist && seg > 1e-6) {
                return prev.add(p.subtract(prev).scale((dist - acc) / seg));
            }
            acc += seg;
            prev = p;
        }
        // spine too short: extend along its last direction (straight down without one)
        Vec3 dir = path.size() >= 2 ? path.getLast().subtract(path.get(path.size() - 2)).normalize()
            : new Vec3(0, -1, 0);
        return prev.add(dir.scale(dist - acc));
    }

    private void layBody(ServerLevel level) {
        // The body is rebuilt whole when the count is wrong or any segment was removed, but never
        // while dying, so segments burst by `tickDeath` stay gone.
        boolean ok = segments.size() == SEGMENTS && segments.stream().noneMatch(Entity::isRemoved);
        if (!ok && phase != Phase.DYING) {
            for (OuroborosSegment s : segments) {
                s.discard();
            }
            segments.clear();
            for (int i = 0; i < SEGMENTS; i++) {
                OuroborosSegment s = ModEntities.OUROBOROS_SEGMENT.get().create(level, EntitySpawnReason.EVENT);
                // If creation fails the list stays short, so the count check fails again and the
                // next tick retries the full rebuild.
                if (s == null) {
                    return;
                }
                // Each segment gets its index, its tapered scale times sizeMul, and whether it is
                // the tail; the tail flag drives its full-damage rule.
                s.setup(this, i, segScale(i) * sizeMul, i == SEGMENTS - 1);
                Vec3 p = along((HEAD_GAP + i * SPACING) * sizeMul);
                // Entity positions are feet, so half the segment's box is subtracted to put its
                // centre on the spine.
                s.snapTo(p.x, p.y - s.boxSize() / 2.0f, p.z, getYRot(), 0.0f);
                level.addFreshEntity(s);
                segments.add(s);
            }
        }
        // Running distance along the spine. Starting at the neck gap, each step adds the spacing
        // scaled by the average taper of the two neighbouring segments.
        double d = HEAD_GAP * sizeMul;
        boolean swim = animState() != ANIM_IDLE && animState() != ANIM_DEATH;
        for (int i = 0; i < segments.size(); i++) {
            OuroborosSegment s = segments.get(i);
            if (s.isRemoved()) {
                continue;
            }
            if (i > 0) {
                d += SPACING * sizeMul * (segScale(i - 1) + segScale(i)) * 0.5;
            }
            Vec3 joint = along(d);
            // A point 1.6 blocks back toward the head gives the direction the segment faces. It is
            // clamped at zero so the first joint never looks past the head.
            Vec3 ahead = along(Math.max(0.0, d - 1.6)); // look back up the spine
            Vec3 dir = ahead.subtract(joint);
            // A purely vertical direction has no defined yaw, so the segment keeps its previous
            // yaw. Otherwise the same atan2 − 90 convention as `forward()` is used.
            float yaw = dir.horizontalDistanceSqr() < 1e-6
                ? s.getYRot()
                : (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0f;
            // A minimum horizontal length of 1e-4 turns a vertical spine into a pitch of about ±90
            // instead of an undefined angle.
            float pitch = (float) -(Mth.atan2(dir.y, Math.max(1e-4, dir.horizontalDistance())) * Mth.RAD_TO_DEG);
            Vec3 p = joint; // the segment centre stays on the spine
            double half = s.boxSize() / 2.0f;
            s.setPos(p.x, p.y - half, p.z);
            s.setYRot(yaw);
            s.setXRot(pitch);
            // Segments play their swim motion whenever the head is neither idle nor dead; burrow
            // counts as swimming.
            s.setSwimAnim(swim);
        }
    }

    List<OuroborosSegment> segments() {
        return segments;
    }

    /** Owned-serpent aura: a soft pulsing glow over the segments, motes at the mouth. */
    private void summonAura(ServerLevel level) {
        // `summonAura` is called every third tick and k advances every three ticks, so successive
        // calls cover successive quarters. Example: with 22 segments and k = 0 it draws segments
        // 0, 4, 8, 12, 16 and 20.
        int n = segments.size();
        if (n == 0) {
            return;
        }
        // 1-in-4 segments per call, rotating
        int k = (tickCount / 3) % 4;
        for (int i = k; i < n; i += 4) {
            OuroborosSegment seg = segments.get(i);
            if (seg.isRemoved()) {
                continue;
            }
            float r = seg.boxSize() * 0.5f;
            Vec3 c = seg.position().add(0, r, 0);
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0x7A3AB8).to(0x2A0E40)
                .size(r * 0.9f, r * 1.6f).life(10).easeOut().build(), c, Vec3.ZERO);
            Fx.one(level, Fx.particle(FxKind.RING).color(0x0A050E).to(0x1A0F24)
                .size(r * 1.1f, r * 1.9f).life(8).easeOut().dark().build(), c, Vec3.ZERO);
        }
        // The mote's velocity is the reverse of the look, so it drifts back along the body from
        // the mouth.
        if (tickCount % 12 == 0) { // motes drifting back from the mouth
            Vec3 m = mouth();
            Fx.one(level, Fx.particle(FxKind.MOTE).color(0x9A72C8).to(0x6A4A8A)
                .size(0.25f, 0.05f).life(16).glowing().build(), m,
                look().scale(-0.2));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Body and head rotations are pinned to the steering yaw, so vanilla head and body turning
        // never pulls the model away from the path.
        this.yBodyRot = getYRot();
        this.yHeadRot = getYRot();
        this.yBodyRotO = this.yRotO;
        this.yHeadRotO = this.yRotO;
        if (level().isClientSide()) {
            // Client only: the lean into a turn. It is six times the yaw change this tick, clamped
            // to ±30°, and eased 12% of the gap per tick. Example: a 3° turn right aims for −18°.
            bankO = bank;
            float turn = Mth.wrapDegrees(getYRot() - yRotO);
            float want = animState() == ANIM_SWIM ? Mth.clamp(-turn * 6.0f, -30.0f, 30.0f) : 0.0f;
            bank += (want - bank) * 0.12f;
        } else if (level() instanceof ServerLevel sl && !isRemoved()) {
            // size follows tier: owned serpents are smaller
            float want = owned() ? OWNED_SIZE : 1.0f;
            if (sizeMul != want) {
                entityData.set(DATA_SIZE, want); // refreshes the hitbox; the body is re-laid at the new size
                // The body is dropped so the `layBody` call below rebuilds it at the new spacing
                // and scale this tick.
                for (OuroborosSegment s : segments) s.discard();
                segments.clear();
            }
            if (owned() && tickCount % 3 == 0) {
                summonAura(sl);
            }
            // Recorded before laying the body, so segments follow this tick's head position.
            recordHead();
            // While dying the body is still laid for the first 100 ticks, then left in place as
            // the head sinks.
            if (phase != Phase.DYING || deathTicks < 100) {
                layBody(sl);
            }
            // Runs every server tick, dying or not, before the AI step.
            OuroborosDomain.guard(this, sl);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // The AI step is skipped entirely while dying: cooldowns freeze and `tickDeath` drives
        // everything.
        if (phase == Phase.DYING) {
            return;
        }
        phaseTicks++;
        if (lancesCd > 0) lancesCd--;
        if (wellCd > 0) wellCd--;
        if (choirCd > 0) choirCd--;
        if (coilCd > 0) coilCd--;
        if (burrowCd > 0) burrowCd--;
        if (delugeCd > 0) delugeCd--;
        if (tsunamiCd > 0) tsunamiCd--;
        if (starCd > 0) starCd--;
        if (swallowCd > 0) swallowCd--;
        if (ringCd > 0) ringCd--;
        if (biteCd > 0) biteCd--;

        // For an owned serpent the leash and circle centre move with the owner every step.
        if (owned()) {
            LivingEntity o = Minions.owner(this);
            if (o != null) {
                center = o.position(); // the leash follows the owner
            }
        }
        // One-time: with MAX_HEALTH 1024 it fires below 409.6 HP, and DATA_ENRAGED then stays
        // true, so it does not fire again after healing.
        if (!enraged() && getHealth() < MAX_HEALTH * 0.4f) {
            enrage(level);
        }

        // the trail is recorded only while the head travels; posing phases freeze the body
        recordPath = phase != Phase.CAST && phase != Phase.SURFACED
            && phase != Phase.DIVE_WIND && phase != Phase.DELUGE && phase != Phase.DOMAIN
            && phase != Phase.HOLD
            && !(phase == Phase.TSUNAMI_WIND && phaseTicks > 36)
            && !(phase == Phase.SWALLOW_DIVE && phaseTicks < 12);

        // Each handler may call `setPhase`, and the new phase first ticks on the next AI step,
        // with phaseTicks 1.
        switch (phase) {
            case EMERGE -> tickEmerge(level);
            case CIRCLE -> tickCircle(level);
            case STRAFE -> tickStrafe(level);
            case DIVE_WIND -> tickDiveWind(level);
            case DIVE -> tickDive(level);
            case CLIMB -> tickClimb(level);
            case CAST -> tickCast(level);
            case COIL -> tickCoil(level);
            case DELUGE -> tickDeluge(level);
            case BURROW_IN -> tickBurrowIn(level);
            case UNDER -> tickUnder(level);
            case ERUPT -> tickErupt(level);
            case SURFACED -> tickSurfaced(level);
            case SUBMERGE -> tickSubmerge(level);
            case DOMAIN_RISE -> tickDomainRise(level);
            case DOMAIN -> tickDomain(level);
            case TSUNAMI_WIND -> tickTsunamiWind(level);
            case TSUNAMI -> tickTsunami(level);
            case SWALLOW_RISE -> tickSwallowRise(level);
            case SWALLOW_DIVE -> tickSwallowDive(level);
            // HOLD just idles in place, swaying and watching nothing; only `force("hold")` enters
            // it.
            case HOLD -> { setAnim(ANIM_IDLE); rear(null, 0.3); }
            case RING -> tickRing(level);
            case DYING -> { }
        }
        // Crystals and contact damage start only after the emerge. Contact damage runs every
        // second tick and not while holding.
        if (phase != Phase.EMERGE) {
            if (!owned()) {
                tickCrystals(level);
            }
            if (tickCount % 2 == 0 && phase != Phase.HOLD) {
                buffet(level);
            }
        }

        // A hazard's `tick` returns false when it is finished. Pending hazards join only after the
        // removal pass, so a new hazard first ticks on the next step.
        hazards.removeIf(h -> !h.tick(level));
        hazards.addAll(pending);
        pending.clear();
        tickMoveSound(level);

        // bossbar (the shared fight bar also gets the name colour and style)
        ServerBossEvent b = bar(level);
        // Example: 512 of 1024 health shows as a half-full bar.
        if (b != null) {
            b.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f));
            // Only the shared fight bar is restyled here; the own bar keeps the colour and style
            // it was built with.
            if (b != ownBar) {
                b.setName(displayName().copy().withColor(enraged() ? 0xE06AFF : 0xC58BFF));
                b.setColor(BossEvent.BossBarColor.PURPLE);
                b.setDarkenScreen(false);
            }
        }

        // Every second, ids whose entity is gone or dead are dropped, freeing choir slots.
        if (tickCount % 20 == 0) {
            minions.removeIf(id -> !(level.getEntity(id) instanceof LivingEntity e) || !e.isAlive());
        }
        // Entries older than the window can no longer merge hits, so dropping them every 100 ticks
        // changes no damage outcome.
        if (tickCount % 100 == 0) {
            hitMemo.values().removeIf(m -> tickCount - m[0] > HIT_WINDOW); // bound memory under AoE spam
        }
    }

    /**
     * The only normal way to change phase. Resetting phaseTicks is what makes every phase's
     * timeline start fresh.
     */
    void setPhase(Phase p) {
        if (Debug.LOG) {
            JJK.LOGGER.info("[EndBoss] phase {} -> {} (hp {})", phase, p, (int) getHealth());
        }
        this.phase = p;
        this.phaseTicks = 0;
    }

    /**
     * The roar, shockwave, light and shake play once when the flag flips.
     */
    private void enrage(ServerLevel level) {
        entityData.set(DATA_ENRAGED, true);
        roarSound(level, 8.0F);
        triggerAnim("action", "roar");
        Fx.shockwave(level, axis(), Fx.UP, 0xD654FF, 16, 20);
        BossFx.light(level, axis(), 0xD654FF, 18, 30);
        Fx.shakeNear(level, axis(), 80, 20);
    }

    // ------------------------------------------------------------------
    // Steering: a damped turn-rate toward a point, gravity suspended,
    // pitch following the motion.
    // ------------------------------------------------------------------

    /** Bring the serpent's centre toward {@code dest} with the given lateral weave on approach. */
    void steer(Vec3 dest, double accelMul, double climbMul, double weave) {
        // The goal is leashed to 128 blocks from the centre before any steering.
        dest = leash(dest, 128.0);
        Vec3 pos = axis();
        Vec3 to = dest.subtract(pos);
        // weave: a sideways and vertical sway of the goal
        Vec3 side = new Vec3(-to.z, 0, to.x);
        if (side.lengthSqr() > 1e-6 && weave > 0.0) {
            side = side.normalize();
            // The sway reaches 9 blocks sideways with a period of about 57 ticks and 4 blocks
            // vertically with a period of about 90 ticks, both scaled by weave.
            dest = dest.add(side.scale(Math.sin(tickCount * 0.11) * 9.0 * weave))
                .add(0.0, Math.sin(tickCount * 0.07) * 4.0 * weave, 0.0);
        }
        double dx = dest.x - pos.x;
        double dy = dest.y - pos.y;
        double dz = dest.z - pos.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);

        // climb by slope, then ease the heading toward the goal with a damped turn-rate
        Vec3 dm = getDeltaMovement();
        // Climb comes from slope, not from height difference alone. Example: dy 30 over 20 blocks
        // clamps to 0.6 and adds 0.024 × climbMul to vertical speed this tick.
        double slope = Mth.clamp(dy / Math.max(1.0, horiz), -0.6, 0.6);
        dm = dm.add(0.0, slope * 0.04 * climbMul, 0.0);
        if (horiz > 1e-3) {
            float targetYaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
            // The heading error is clamped to ±50° so a goal behind the serpent does not demand an
            // instant reversal.
            float diff = Mth.clamp(Mth.wrapDegrees(targetYaw - getYRot()), -50f, 50f);
            float speed = (float) dm.horizontalDistance() + 1f;
            // About 0.7 / speed² with speed counted as horizontal speed plus one. At rest this is
            // 0.7, so a 50° error adds 35 to yRotA; at horizontal speed 1 it is 0.175, so the same
            // error adds 8.75, giving a wider arc.
            float turn = (0.7f / Math.min(speed, 40f)) / speed;    // faster means wider turns
            yRotA = yRotA * 0.8f + diff * turn;
            setYRot(getYRot() + yRotA * 0.1f);
        }
        Vec3 facing = forward();
        // thrust weighted by alignment with the goal near it, so the head does not
        // drift while it swings around
        Vec3 toT = horiz > 1e-3 ? new Vec3(dx / horiz, 0.0, dz / horiz) : facing;
        // 1 when facing the goal, 1/3 when perpendicular, 0 when facing away.
        double align = Math.max((toT.dot(facing) + 0.5) / 1.5, 0.0);
        // Far goals make `near` small, so thrust is close to full whatever the alignment. Close
        // goals weight thrust by alignment, so the head does not overshoot while turning.
        double near = 2.0 / (horiz + 1.0);         // ~0.67 at 2 m, ~0.3 at 6 m, ~0.04 at 50 m
        // Example: 2 blocks from a goal with the goal at 90°, the factor is 0.333 × 0.667 + 0.333
        // ≈ 0.556 of ACCEL × accelMul.
        dm = dm.add(facing.scale(ACCEL * accelMul * (align * near + (1.0 - near))));
        // Moved by the undamped velocity; the damping below only shapes next tick's velocity.
        moveBy(dm);
        // body friction pulls velocity toward the facing vector (no sliding sideways)
        Vec3 n = dm.lengthSqr() > 1e-6 ? dm.normalize() : facing;
        // Horizontal retention is 0.95 moving straight ahead, 0.875 sideways and 0.80 backwards.
        // Vertical speed always keeps 0.91.
        double damp = 0.80 + 0.15 * ((n.dot(facing) + 1.0) / 2.0);
        setDeltaMovement(dm.multiply(damp, 0.91, damp));
        // pitch follows the motion, clamped to ±70°
        float pitch = (float) -(Mth.atan2(dm.y, Math.max(0.2, dm.horizontalDistance())) * Mth.RAD_TO_DEG);
        setXRot(Mth.clamp(pitch, -70f, 70f));
    }

    /** The point clamped to a horizontal radius around the arena centre. */
    Vec3 leash(Vec3 p, double max) {
        // Horizontal only: y passes through unchanged. Example: centre at the origin, p at x 200,
        // max 128 gives x 128.
        Vec3 c = center();
        double dx = p.x - c.x;
        double dz = p.z - c.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h <= max) {
            return p;
        }
        return new Vec3(c.x + dx * max / h, p.y, c.z + dz * max / h);
    }

    /** Glide toward a fixed point at a set speed (the body curls behind). */
    void glide(Vec3 dest, double speed, float turnStep) {
        // Each tick moves min(speed, distance), so the glide stops exactly on the destination with
        // no overshoot.
        dest = leash(dest, 128.0);
        Vec3 d = dest.subtract(axis());
        double len = d.length();
        Vec3 v = len < 1e-4 ? Vec3.ZERO : d.scale(Math.min(speed, len) / len);
        moveBy(v);
        // The glide speed is stored as velocity, so contact damage (which needs 0.25) and the next
        // steering step see the real motion.
        setDeltaMovement(v);
        if (v.horizontalDistanceSqr() > 1e-4) {
            // The yaw turns toward the direction of travel at most turnStep degrees per tick, so
            // the body curls behind on sharp changes.
            faceToward(position().add(v), turnStep);
        }
        // pitch eases toward the direction of motion, limited by turnStep
        if (v.lengthSqr() > 1e-4) {
            float want = (float) -(Mth.atan2(v.y, Math.max(0.001, v.horizontalDistance())) * Mth.RAD_TO_DEG);
            // Pitch eases toward the travel slope by at most turnStep per tick.
            setXRot(getXRot() + Mth.clamp(want - getXRot(), -turnStep, turnStep));
        }
    }

    /** Rest pose: bleed speed, sway, and optionally turn to watch a point. */
    void rear(@Nullable Vec3 look, double sway) {
        // Speed decays by 20% per tick, and a slow three-axis sway keeps the resting head alive.
        Vec3 dm = getDeltaMovement().scale(0.8);
        dm = dm.add(
            Math.sin(tickCount * 0.09) * 0.02 * sway,
            Math.sin(tickCount * 0.13) * 0.012 * sway,
            Math.cos(tickCount * 0.07) * 0.02 * sway);
        moveBy(dm);
        setDeltaMovement(dm);
        if (look != null) {
            faceToward(look, 3.0f);
            Vec3 d = look.subtract(axis());
            // A minimum horizontal distance of 1 keeps the pitch from going vertical when the
            // point is directly below.
            float want = (float) -(Mth.atan2(d.y, Math.max(1.0, d.horizontalDistance())) * Mth.RAD_TO_DEG);
            setXRot(getXRot() + Mth.clamp(want - getXRot(), -2.0f, 2.0f));
        }
    }

    /** Turn the yaw toward a point by at most {@code maxStep} degrees. */
    void faceToward(Vec3 look, float maxStep) {
        // Measured from the feet position, not the axis, since only the horizontal direction
        // matters.
        double dx = look.x - getX();
        double dz = look.z - getZ();
        if (dx * dx + dz * dz < 1e-4) {
            return;
        }
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        setYRot(getYRot() + Mth.clamp(Mth.wrapDegrees(want - getYRot()), -maxStep, maxStep));
    }

    void moveBy(Vec3 d) {
        // A raw position change with no collision, which together with noPhysics lets the head
        // pass through terrain.
        setPos(getX() + d.x, getY() + d.y, getZ() + d.z);
    }

    /** Movement sound every 36 ticks: digging underground, wing and step sounds while swimming. */
    private void tickMoveSound(ServerLevel level) {
        // One sound every 36 AI steps. Dig sounds take priority underground; otherwise the swim
        // sounds play only in the swim animation.
        if (++soundClock < 36) {
            return;
        }
        soundClock = 0;
        if (phase == Phase.UNDER || phase == Phase.BURROW_IN) {
            BossFx.sound(level, position(), SoundEvents.WARDEN_DIG, 4.0f, 0.5f);
        } else if (animState() == ANIM_SWIM) {
            BossFx.sound(level, position(), SoundEvents.ENDER_DRAGON_FLAP, 3.0f, 0.45f);
            BossFx.sound(level, position(), SoundEvents.RAVAGER_STEP, 2.0f, 0.4f);
        }
    }

    // ------------------------------------------------------------------
    // Continuous hazards: the serpent's mass while moving
    // ------------------------------------------------------------------

    private void buffet(ServerLevel level) {
        // Uses the stored velocity, so gliding phases count as fast because `glide` stores its
        // step.
        double speed = getDeltaMovement().length();
        if (speed < 0.25 && phase != Phase.COIL) {
            return; // a slow serpent rams nobody (except while coiling)
        }
        boolean dive = phase == Phase.DIVE || phase == Phase.SWALLOW_DIVE;
        // the head and every segment hit on contact
        List<Entity> parts = new ArrayList<>(segments.size() + 1);
        parts.add(this);
        parts.addAll(segments);
        for (Entity part : parts) {
            // The diving head reaches 2 blocks beyond its box; everything else reaches 0.8.
            AABB box = part.getBoundingBox().inflate(part == this && dive ? 2.0 : 0.8);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
                // One cooldown per foe covers every part. The first part to reach a foe this tick
                // decides whether it takes dive or buffet damage.
                Integer until = buffetCd.get(e.getUUID());
                if (until != null && until > tickCount) {
                    continue;
                }
                buffetCd.put(e.getUUID(), tickCount + 20);
                if (dive && part == this) {
                    bodyHit(level, e, DMG_DIVE);
                    knock(e, part.position(), 2.2, 0.9);
                    Fx.impact(level, e.position().add(0, 1, 0), 0xD654FF, 2.5f);
                } else {
                    bodyHit(level, e, DMG_BUFFET);
                    // Knockback runs from the touching part's centre height, so a foe is thrown
                    // away from the body section that hit it.
                    knock(e, part.position().add(0, part.getBbHeight() / 2, 0), 1.5, 0.5);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // EMERGE: the serpent bursts up out of the ground
    // ------------------------------------------------------------------

    void startEmerge(Vec3 at) {
        // The axis starts 8 blocks under the burst point, independent of size, ready to rise
        // through it.
        setPos(at.x, at.y - 8.0 - AXIS, at.z); // below the ground along the burst path
        seedPath(new Vec3(0, -1, 0)); // straight down: the tail waits under the ground
        // Nose tilted up 80°, so the head points up the burst shaft.
        setXRot(-80f);
        setPhase(Phase.EMERGE);
        setAnim(ANIM_BURROW);
        // The burst point is stored in eruptAt, which `tickEmerge` reads each tick.
        this.eruptAt = at;
    }

    private void tickEmerge(ServerLevel level) {
        Vec3 g = eruptAt != null ? eruptAt : position();
        int t = phaseTicks;
        // phaseTicks is already 1 on the phase's first tick, so this fires once.
        if (t == 1) {
            eruptBurst(level, g, 1.3f, true);
        }
        if (t < 40) { // the burst: straight up through the crater
            // The glide target rises 0.2 per tick from 20 blocks up. At 1.2 per tick the head
            // outruns it and settles just under it by the end of the burst.
            glide(g.add(0.0, 20.0 + t * 0.2, 0.0), 1.2, 6.0f);
            if (t % 2 == 0) {
                BossFx.blocks(level, g, Fx.UP, Blocks.END_STONE.defaultBlockState(), 5, 0.5f, 0.9f, 80, false);
                Fx.smoke(level, g, 0x8A8466, 6, 3.0);
            }
        } else {
            setAnim(ANIM_IDLE);
            rear(center(), 1.0);
        }
        if (t == 12) {
            triggerAnim("action", "roar");
            roarSound(level, 12.0F);
        }
        // After 70 ticks the serpent starts circling. The circle angle is taken from where it
        // hangs now, so the first node is on its own side of the arena.
        if (t >= 70) {
            setAnim(ANIM_SWIM);
            setDeltaMovement(forward().scale(0.5));
            circleAngle = Math.atan2(getZ() - center().z, getX() - center().x);
            actionTimer = 30; // first technique soon
            setPhase(Phase.CIRCLE);
        }
    }

    /** The ground-burst effect set, shared by emerge, dive, erupt and the other bursts. */
    void eruptBurst(ServerLevel level, Vec3 g, float power, boolean big) {
        // Power scales sizes and particle counts, truncated to whole numbers. At power 0.6 the
        // end-stone chunks are (int) 18.0 = 18.
        Fx.explosionVisual(level, g, 0xB8B088, 4f * power);
        Fx.shockwave(level, g.add(0, 0.2, 0), Fx.UP, 0xD654FF, 10.0f * power, 20);
        Fx.shockwave(level, g.add(0, 0.5, 0), Fx.UP, 0xD8D0A0, 16.0f * power, 26); // dust beyond it
        Fx.dustWave(level, g, 14.0f * power, (int) (30 * power));
        // the ground flies as block chunks
        BossFx.blocks(level, g, Fx.UP, Blocks.END_STONE.defaultBlockState(), (int) (30 * power), 0.5f, 1.4f, 90, false);
        BossFx.blocks(level, g, Fx.UP, Blocks.END_STONE_BRICKS.defaultBlockState(), (int) (10 * power), 0.4f, 1.2f, 90, false);
        if (big) { // obsidian and crying obsidian on the big bursts
            BossFx.blocks(level, g, Fx.UP, Blocks.OBSIDIAN.defaultBlockState(), 10, 0.45f, 1.1f, 90, false);
            BossFx.blocks(level, g, Fx.UP, Blocks.CRYING_OBSIDIAN.defaultBlockState(), 6, 0.3f, 1.5f, 90, true);
        }
        BossFx.groundBurst(level, g, Fx.UP, (int) (30 * power), 1.1f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, g.x, g.y + 1, g.z, 1, 0, 0, 0, 0);
        BossFx.light(level, g.add(0, 2, 0), 0xD654FF, 14.0F * power, 30);
        BossFx.sound(level, g, SoundEvents.GENERIC_EXPLODE, 8.0f * power, 0.45f);
        BossFx.sound(level, g, SoundEvents.WARDEN_EMERGE, 6.0F * power, 0.6f);
        // wither block-break under the explosion for weight
        BossFx.sound(level, g, SoundEvents.WITHER_BREAK_BLOCK, 5.0F * power, 0.5f);
        Fx.shakeNear(level, g, 120.0f * power, (int) (30 * power));
        // The punch strength is capped at 1 even for stronger bursts.
        Fx.punchNear(level, g, 60, Math.min(1f, power));
    }

    // ------------------------------------------------------------------
    // CIRCLE: the idle — a slow ring around the arena
    // ------------------------------------------------------------------

    private void tickCircle(ServerLevel level) {
        setAnim(ANIM_SWIM);
        Vec3 c = center();
        // Wild serpents circle 52 blocks out around the arena and owned ones 22 blocks around
        // their owner.
        double r = owned() ? 22.0 : 52.0;
        // Wild altitude swings from 11 to 29 blocks above the centre, owned from 8 to 16, with a
        // period of about 524 ticks.
        double alt = c.y + (owned() ? 12 : 20) + (owned() ? 4 : 9) * Math.sin(tickCount * 0.012);
        Vec3 node = new Vec3(c.x + Math.cos(circleAngle) * r, alt, c.z + Math.sin(circleAngle) * r);
        // The node advances 0.45 rad (about 26°) once the axis comes within 24 blocks. At radius
        // 52 that is a chord of about 23 blocks, so the goal stays just ahead of the head.
        if (axis().distanceToSqr(node) < 24.0 * 24.0) {
            circleAngle += circleDir * 0.45;          // node reached: advance
        }
        steer(node, 1.0, 1.0, 1.0);

        // Circling continues every tick; the rest of the method runs only when the timer expires.
        if (--actionTimer > 0) {
            return;
        }
        LivingEntity t = target(level);
        // With no quarry, the next check comes after 30 ticks.
        if (t == null) {
            actionTimer = 30;
            return;
        }
        // The timer is reset before the branch, so every exit below waits this long. Enraged waits
        // are 22–45 ticks, otherwise 34–63.
        actionTimer = enraged() ? 22 + random.nextInt(24) : 34 + random.nextInt(30);

        // Domain casts take precedence over everything: the first once health falls below the
        // configured fraction, the second below 20%. Only wild serpents check this.
        if (!owned() && ((domainsCast == 0 && getHealth() < MAX_HEALTH * (float) (double) Config.OUROBOROS_DOMAIN_HEALTH.get())
            || (domainsCast == 1 && getHealth() < MAX_HEALTH * 0.2f))) {
            // owned serpents never cast the domain
            startBurrow(level, center(), false, true); // casts the domain on rising
            return;
        }
        // surface every few actions (or after heavy damage)
        boolean surfaceDue = actionsSinceSurface >= (enraged() ? 4 : 5)
            || getHealth() < healthAtSurface - MAX_HEALTH * 0.18f && actionsSinceSurface >= 2;
        if (surfaceDue) {
            // Burrows toward the quarry and surfaces there. `startSurfaced` resets the action
            // count.
            startBurrow(level, t.position(), true, false);
            return;
        }
        actionsSinceSurface++;
        // One time in four the circling direction reverses for the next laps.
        if (random.nextInt(4) == 0) {
            circleDir = -circleDir;
        }
        Action a = pickAction(level, t);
        lastAction = a;
        startAction(level, a, t);
    }

    private Action pickAction(ServerLevel level, LivingEntity t) {
        // True only if the quarry's column has ground and they are within 6 blocks above it.
        // Ground-based attacks (burrow, tsunami, swallow) need this.
        boolean grounded = !Double.isNaN(groundY(level, t.getX(), t.getZ()))
            && t.getY() - groundY(level, t.getX(), t.getZ()) < 6.0;
        // EnumMap iterates in declaration order, so each roll maps to the same action every time
        // for a given menu.
        Map<Action, Integer> w = new EnumMap<>(Action.class);
        w.put(Action.STRAFE, 12);
        w.put(Action.DIVE, 9);
        if (burrowCd <= 0 && grounded) w.put(Action.BURROW, 10);
        if (coilCd <= 0) w.put(Action.COIL, 8);
        if (lancesCd <= 0) w.put(Action.LANCES, 8);
        if (wellCd <= 0) w.put(Action.WELL, 5);
        if (enraged() && delugeCd <= 0) w.put(Action.DELUGE, 8);
        if (!owned() && choirCd <= 0 && minions.size() < 4) w.put(Action.CHOIR, 4);
        if (tsunamiCd <= 0 && grounded) w.put(Action.TSUNAMI, 12);
        if (starCd <= 0) w.put(Action.CONSTELLATION, 12);
        if (swallowCd <= 0 && grounded) w.put(Action.SWALLOW, 11);
        if (!owned() && ringCd <= 0 && getHealth() < MAX_HEALTH * 0.85f) w.put(Action.RING, 14);
        // STRAFE and DIVE are always in the menu, so removing the last pick always leaves choices.
        if (lastAction != null && w.size() > 1) {
            w.remove(lastAction); // no same action twice in a row
        }
        // Weighted roll. Example: with STRAFE 12, DIVE 9 and COIL 8 (total 29), rolls 0–11 strafe,
        // 12–20 dive and 21–28 coil.
        int total = 0;
        for (int v : w.values()) total += v;
        int roll = random.nextInt(Math.max(1, total));
        for (Map.Entry<Action, Integer> e : w.entrySet()) {
            roll -= e.getValue();
            if (roll < 0) {
                return e.getKey();
            }
        }
        return Action.STRAFE;
    }

    /**
     * Each case either sets a phase directly or calls a starter that also arms the action's
     * cooldown and its targets.
     */
    private void startAction(ServerLevel level, Action a, LivingEntity t) {
        switch (a) {
            case STRAFE -> setPhase(Phase.STRAFE);
            case DIVE -> setPhase(Phase.DIVE_WIND);
            case BURROW -> startBurrow(level, t.position(), false, false);
            case COIL -> startCoil(t);
            case LANCES -> beginCast(Technique.LANCES);
            case WELL -> beginCast(Technique.WELL);
            case DELUGE -> setPhase(Phase.DELUGE);
            case CHOIR -> beginCast(Technique.CHOIR);
            case TSUNAMI -> startTsunami(level, t);
            case CONSTELLATION -> beginCast(Technique.CONSTELLATION);
            case SWALLOW -> startSwallow(level, t);
            case RING -> startRing(level);
        }
    }

    // ------------------------------------------------------------------
    // STRAFE: a quick line; breathes once in passing at mid range
    // ------------------------------------------------------------------

    private void tickStrafe(ServerLevel level) {
        setAnim(ANIM_SWIM);
        LivingEntity t = target(level);
        // The breath flag is cleared on the first tick, so each strafe may breathe once.
        if (phaseTicks == 1) {
            breathFired = false;
        }
        if (t == null || phaseTicks > 200) {
            setPhase(Phase.CIRCLE);
            return;
        }
        // The goal is 16 blocks above the quarry with a light weave, so the pass runs overhead.
        steer(t.position().add(0, 16, 0), 1.1, 1.2, 0.4);
        double dist = axis().distanceTo(t.position());
        Vec3 to = t.position().subtract(axis());
        // A dot above 0.75 means the quarry lies within about 41° of the horizontal facing.
        double facing = new Vec3(to.x, 0, to.z).normalize().dot(forward());
        if (!breathFired && dist < 60 && dist > 12 && facing > 0.75) {
            breathFired = true;
            triggerAnim("action", "beam");
            // The breath fires only between 12 and 60 blocks out. BreathCharge gets the quarry
            // plus two counts, the second larger when enraged.
            addHazard(new OuroborosHazards.BreathCharge(this, t, 16, enraged() ? 7 : 5));
        }
        // After breathing, the strafe ends when the quarry is under 12 blocks away or after 160
        // ticks; 200 ticks is the hard limit.
        if (breathFired && (dist < 12 || phaseTicks > 160)) {
            setPhase(Phase.CIRCLE);
            // The next action comes within 30 ticks of a strafe.
            actionTimer = Math.min(actionTimer, 30);
        }
    }

    /**
     * Set when the strafe breathes; cleared at each strafe's first tick.
     */
    private boolean breathFired;

    // ------------------------------------------------------------------
    // DIVE: rear up facing the quarry, dive onto the mark, climb out
    // ------------------------------------------------------------------

    private void tickDiveWind(ServerLevel level) {
        // The quarry is checked every tick of the wind-up; losing it aborts to CIRCLE.
        LivingEntity t = target(level);
        if (t == null) {
            setPhase(Phase.CIRCLE);
            return;
        }
        setAnim(ANIM_IDLE);
        rear(t.position(), 1.0);
        // The wind-up is 20 ticks enraged or 26 otherwise. The mark is the quarry's live position,
        // redrawn through the telegraph.
        int wind = enraged() ? 20 : 26;
        if (phaseTicks == 1) {
            triggerAnim("action", "roar");
            roarSound(level, 6.0F);
            BossFx.sound(level, axis(), SoundEvents.WARDEN_SONIC_CHARGE, 4.0f, 0.6f);
        }
        // the telegraph: a line from the mouth and glyphs where it means to hit
        Vec3 land = t.position();
        if (phaseTicks % 3 == 0) {
            Fx.line(level, ParticleTypes.REVERSE_PORTAL, mouth(), land.add(0, 1, 0), 1, 0.02f);
            if (phaseTicks % 6 == 0) {
                Fx.glyphs(level, land.add(0, 0.1, 0), 0xD654FF, 5, 8, 8);
            }
        }
        if (phaseTicks >= wind) {
            // The dive point leads the quarry by six ticks of its current motion. Example: a
            // player running 0.3 blocks per tick east is aimed 1.8 blocks ahead.
            diveTo = land.add(t.getDeltaMovement().scale(6.0)); // leads moving targets
            triggerAnim("action", "bite");
            setPhase(Phase.DIVE);
        }
    }

    private void tickDive(ServerLevel level) {
        setAnim(ANIM_SWIM);
        Vec3 to = diveTo == null ? center() : diveTo;
        // The glide aims 2 blocks above the mark at 1.6 per tick, turning up to 12° per tick.
        glide(to.add(0, 2, 0), 1.6, 12.0f); // head-first glide onto the mark
        double len = axis().distanceTo(to.add(0, 2, 0));

        if (phaseTicks % 2 == 0) {
            Fx.streaks(level, axis(), axis().subtract(getDeltaMovement().scale(6.0)), 0xD654FF, 6);
        }
        // The probe just under the feet detects hitting terrain before the mark itself.
        boolean ground = inGround(level, position().add(0, -0.3, 0));
        // The dive ends on reaching the mark, on hitting ground while descending after 8 ticks, or
        // after 70 ticks.
        if (len < 2.5 || (ground && phaseTicks > 8 && getDeltaMovement().y < 0) || phaseTicks > 70) {
            Vec3 at = position();
            Fx.impact(level, at, Fx.UP, 0xD654FF, 3.5f);
            eruptBurst(level, at, 0.6f, false);
            // The slam hits every foe within 8 blocks of the impact point and throws them out and
            // up.
            for (LivingEntity e : foesAround(level, at, 8.0)) {
                bodyHit(level, e, DMG_SLAM);
                knock(e, at, 1.4, 0.9);
            }
            // The climbing speed is set before CLIMB starts, so the serpent pulls off the ground
            // at once.
            setDeltaMovement(forward().scale(0.5).add(0, 0.6, 0)); // climb off the ground
            setPhase(Phase.CLIMB);
        }
    }

    private void tickClimb(ServerLevel level) {
        setAnim(ANIM_SWIM);
        Vec3 c = center();
        // The climb goal is 30 blocks ahead at 30 above the arena centre; a climbMul of 2.5 makes
        // it rise steeply.
        Vec3 up = axis().add(forward().scale(30)).with(Direction.Axis.Y, c.y + 30);
        steer(up, 1.0, 2.5, 0.5);
        // The climb ends once the feet are 20 above the centre, or after 45 ticks.
        if (phaseTicks > 45 || getY() > c.y + 20) {
            setPhase(Phase.CIRCLE);
        }
    }

    // ------------------------------------------------------------------
    // CAST: rear up, wind up, release the technique
    // ------------------------------------------------------------------

    private void beginCast(Technique t) {
        // The technique is stored first because `tickCast` reads it at its release tick.
        this.casting = t;
        setPhase(Phase.CAST);
    }

    /**
     * Timeline: the animation and sounds at tick 2, the mouth gathering light through tick 13, the
     * release at tick 14, and back to CIRCLE at 26.
     */
    private void tickCast(ServerLevel level) {
        setAnim(ANIM_IDLE);
        LivingEntity t = target(level);
        rear(t != null ? t.position() : center(), 1.0);

        if (phaseTicks == 2) {
            triggerAnim("action", casting == Technique.CONSTELLATION ? "beam" : "roar");
            BossFx.sound(level, axis(), SoundEvents.EVOKER_PREPARE_SUMMON, 4.0f, 0.5f);
            BossFx.sound(level, axis(), SoundEvents.WARDEN_HEARTBEAT, 5.0f, 0.6f);
        }
        // the mouth gathers its light, then releases
        if (phaseTicks < 14 && phaseTicks % 2 == 0 && BossFx.clear(level, mouth(), 6)) {
            Fx.gather(level, mouth(), 0xD654FF, 6.0, 16, 6);
        }
        if (phaseTicks == 14 && casting != null) {
            BossFx.light(level, mouth(), 0xD654FF, 12.0F, 16);
            Fx.shockwave(level, mouth(), Fx.UP, 0xD654FF, 6, 10);
            switch (casting) {
                case LANCES -> castLances(level);
                case WELL -> castWell(level, t);
                case CHOIR -> castChoir(level, t);
                case CONSTELLATION -> castConstellation(level, t);
            }
        }
        if (phaseTicks >= 26) {
            casting = null;
            setPhase(Phase.CIRCLE);
            // The next action waits at least 26 ticks after a cast.
            actionTimer = Math.max(actionTimer, 26);
        }
    }

    private void castLances(ServerLevel level) {
        // The cooldown starts on release, not on pick. Each victim gets 9 lances when enraged and
        // 7 otherwise.
        lancesCd = enraged() ? 170 : 240;
        int per = enraged() ? 9 : 7;
        for (LivingEntity p : victims(level)) {
            // Victims more than 120 blocks from the feet are skipped.
            if (p.position().distanceToSqr(position()) > 120 * 120) {
                continue;
            }
            // The lead is 18 ticks of horizontal motion. The first two marks are the current spot
            // and that led spot; the rest scatter 3–10 blocks around.
            Vec3 lead = p.getDeltaMovement().multiply(1, 0, 1).scale(18.0);
            List<Vec3> marks = new ArrayList<>();
            marks.add(p.position()); // the current spot
            marks.add(p.position().add(lead)); // where they are going
            for (int i = 2; i < per; i++) {    // scattered around them
                double a = random.nextDouble() * Math.PI * 2.0;
                double d = 3.0 + random.nextDouble() * 7.0;
                marks.add(p.position().add(Math.cos(a) * d, 0, Math.sin(a) * d));
            }
            for (int i = 0; i < marks.size(); i++) {
                // Marks with no ground found are skipped. The delay grows 4 ticks per mark, so a
                // 7-lance volley lands from 24 to 48 ticks.
                Vec3 m = OuroborosHazards.ground(level, marks.get(i));
                if (m != null) {
                    addHazard(new OuroborosHazards.Lance(this, m, 24 + i * 4));   // spaced release
                }
            }
        }
    }

    private void castWell(ServerLevel level, @Nullable LivingEntity t) {
        // The cooldown is set even if there is no quarry, so a failed cast still uses the
        // technique.
        wellCd = enraged() ? 260 : 360;
        if (t == null) {
            return;
        }
        Vec3 out = t.position().subtract(center());
        out = new Vec3(out.x, 0, out.z);
        // The well is pushed 7 blocks further from the arena centre than the quarry. A quarry
        // within a block of the centre uses the facing instead.
        out = out.lengthSqr() < 1.0 ? forward() : out.normalize();
        Vec3 at = OuroborosHazards.ground(level, t.position().add(out.scale(7.0)));
        // If no ground is found, the well sits at the raw offset point.
        if (at == null) {
            at = t.position().add(out.scale(7.0));
        }
        addHazard(new OuroborosHazards.Well(this, at, enraged() ? 150 : 120));
    }

    private void castChoir(ServerLevel level, @Nullable LivingEntity t) {
        // 2 or 3 rifts spawn 9 blocks around the quarry (or the centre), 3–5 blocks up.
        choirCd = enraged() ? 400 : 560;
        int n = enraged() ? 3 : 2;
        Vec3 base = t != null ? t.position() : center();
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            addHazard(new OuroborosHazards.Rift(this,
                base.add(Math.cos(a) * 9, 3 + random.nextInt(3), Math.sin(a) * 9),
                SpiritKind.VOIDMAW, 30));
        }
        // The extra enraged rift is opened only while none of the tracked minions is a living
        // VOID_WATCHER.
        if (enraged() && minions.stream().noneMatch(id ->
            level.getEntity(id) instanceof CursedSpirit cs && cs.kind() == SpiritKind.VOID_WATCHER)) {
            Vec3 s = OuroborosHazards.ground(level,
                base.add(random.nextInt(9) - 4, 0, random.nextInt(9) - 4));
            if (s != null) {
                addHazard(new OuroborosHazards.Rift(this, s, SpiritKind.VOID_WATCHER, 40));
            }
        }
    }

    private void castConstellation(ServerLevel level, @Nullable LivingEntity t) {
        // Also called by `tickSurfaced` with the same cooldown reset.
        starCd = enraged() ? 260 : 360;
        if (t == null) {
            return;
        }
        // Centred on the ground under the quarry, or the quarry's position if there is none.
        Vec3 c = OuroborosHazards.ground(level, t.position());
        if (c == null) {
            c = t.position();
        }
        addHazard(new OuroborosHazards.Constellation(level, this, c, enraged() ? 4 : 3, enraged() ? 9 : 8));
    }

    /**
     * Raised spirits are recorded as minions, so their damage is ignored by `takeHit` and they are
     * discarded when the serpent dies.
     */
    void summon(ServerLevel level, SpiritKind kind, Vec3 at) {
        CursedSpirit s = ModEntities.spirit(kind).create(level, EntitySpawnReason.MOB_SUMMONED);
        if (s == null) {
            return;
        }
        s.snapTo(at.x, at.y, at.z, random.nextFloat() * 360f, 0f);
        s.setPersistenceRequired();
        LivingEntity t = target(level);
        if (t != null) {
            s.setTarget(t);
        }
        level.addFreshEntity(s);
        minions.add(s.getUUID());
    }

    boolean isMinion(Entity e) {
        return minions.contains(e.getUUID());
    }

    // ------------------------------------------------------------------
    // DELUGE: the enrage technique — a curtain of orbs
    // ------------------------------------------------------------------

    private void tickDeluge(ServerLevel level) {
        // Timeline: glide to 45 above the centre for 35 ticks, release the orbs at tick 36, hover
        // until tick 76.
        setAnim(ANIM_IDLE);
        Vec3 c = center();
        if (phaseTicks < 36) {
            glide(c.add(0, 45, 0), 1.2, 5.0f);
            if (phaseTicks == 1) {
                triggerAnim("action", "beam");
                BossFx.sound(level, axis(), SoundEvents.WARDEN_SONIC_CHARGE, 6.0f, 0.5f);
            }
            return;
        }
        // hang high and look down over the arena
        rear(c.add(0, -40, 0), 0.5);
        if (phaseTicks == 36) {
            // The cooldown is set at release; DELUGE is only offered while enraged.
            delugeCd = 380;
            for (LivingEntity p : victims(level)) {
                for (int i = 0; i < 7; i++) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    // The first orb lands on the victim; the other six land 2–12 blocks around.
                    // The last argument grows 0.05 per orb from 0.8.
                    double d = i == 0 ? 0 : 2.0 + random.nextDouble() * 10.0;
                    Vec3 g = OuroborosHazards.ground(level, p.position().add(Math.cos(a) * d, 0, Math.sin(a) * d));
                    if (g != null) {
                        addHazard(new OuroborosHazards.Orb(this, mouth(), g, true, 0.8 + i * 0.05));
                    }
                }
            }
            roarSound(level, 8.0F);
        }
        if (phaseTicks >= 76) {
            setPhase(Phase.CIRCLE);
        }
    }

    // ------------------------------------------------------------------
    // COIL: a contracting spiral around the quarry, ending in a squeeze
    // ------------------------------------------------------------------

    private void startCoil(LivingEntity t) {
        // The spiral starts 30 blocks out from the quarry's spot at the moment of the pick.
        coilCd = enraged() ? 300 : 420;
        coilCenter = t.position();
        coilRadius = 30.0;
        // The starting angle comes from the serpent's own bearing, so it enters the spiral on the
        // near side.
        coilAngle = Math.atan2(getZ() - t.getZ(), getX() - t.getX());
        setPhase(Phase.COIL);
    }

    private void tickCoil(ServerLevel level) {
        setAnim(ANIM_SWIM);
        LivingEntity t = target(level);
        if (coilCenter == null || t == null) {
            setPhase(Phase.CIRCLE);
            return;
        }
        // The coil centre drifts 2% of the horizontal gap toward the quarry each tick; its height
        // stays fixed.
        coilCenter = coilCenter.add(t.position().subtract(coilCenter).multiply(0.02, 0, 0.02)); // slow tracking

        // glide to the coil's edge, then spiral in
        int t0 = 44;
        // The first 44 ticks glide to the spiral's starting point while the full radius is marked
        // with glyphs.
        if (phaseTicks < t0) {
            Vec3 start = coilCenter.add(Math.cos(coilAngle) * coilRadius, 3.0, Math.sin(coilAngle) * coilRadius);
            glide(start, 1.4, 8.0f);
            if (phaseTicks % 4 == 0) {
                Fx.glyphs(level, coilCenter.add(0, 0.1, 0), 0xD654FF, coilRadius, 36, 6);
            }
            return;
        }
        double speed = 1.2;
        // The radius shrinks from 30 to 8 at 0.18 per tick (0.22 enraged), so the squeeze comes
        // around phase tick 166, or about 144 when enraged.
        coilRadius = Math.max(8.0, coilRadius - (enraged() ? 0.22 : 0.18)); // contracting spiral
        // The angle step is speed over radius, so arc speed stays at 1.2 blocks per tick as the
        // spiral tightens.
        coilAngle += speed / coilRadius;
        double gy = groundY(level, coilCenter.x, coilCenter.z);
        // The spiral runs 3.2 above the ground under the centre, or above the centre's own height
        // over void.
        double y = (Double.isNaN(gy) ? coilCenter.y : gy) + 3.2;
        glide(new Vec3(coilCenter.x + Math.cos(coilAngle) * coilRadius, y,
            coilCenter.z + Math.sin(coilAngle) * coilRadius), 1.3, 20.0f);
        if (phaseTicks % 5 == 0) {
            Fx.glyphs(level, coilCenter.add(0, 0.1, 0), 0xD654FF, coilRadius - 3, 24, 6);
        }
        // a heartbeat that rises in pitch toward the squeeze
        if (phaseTicks % 20 == 0) {
            // The heartbeat pitch rises 0.002 per tick: 0.7 at tick 100 and 0.9 at tick 200.
            BossFx.sound(level, coilCenter, SoundEvents.WARDEN_HEARTBEAT, 5.0f, 0.5f + phaseTicks * 0.002f);
        }

        // The 8.01 check tolerates float error at the 8.0 floor. Tick 200 is the hard limit.
        if (coilRadius <= 8.01 || phaseTicks > 200) {
            triggerAnim("action", "bite");
            roarSound(level, 7.0F);
            Fx.shockwave(level, coilCenter.add(0, 1, 0), Fx.UP, 0xD654FF, 10.0, 14);
            Fx.dustWave(level, coilCenter, 10.0, 20);
            Fx.shakeNear(level, coilCenter, 40.0, 16);
            for (LivingEntity e : foesAround(level, coilCenter, 9.0)) {
                // The squeeze hits only foes within 6 blocks of the spiral's height, so those
                // flying well above escape.
                if (Math.abs(e.getY() - y) > 6.0) {
                    continue;
                }
                bodyHit(level, e, DMG_COIL);
                Aim.push(e, new Vec3(0, 1.1, 0)); // thrown straight up
            }
            setDeltaMovement(forward().scale(0.6).add(0, 0.5, 0));
            setPhase(Phase.CLIMB);
        }
    }

    // ------------------------------------------------------------------
    // RING: the serpent circles a fixed hub above the arena.
    // Approach (GO) → turning (FORM) → assault (HOLD) → slam, or broken early by damage.
    // ------------------------------------------------------------------

    static final double RING_R = 10.5;   // ring hub–spine radius
    /**
     * Timeline: approach until phase tick 39, turn until 109, then the assault counter k runs from
     * 0 to 180, with the slam at phase tick 290.
     */
    static final int RING_GO = 40;      // ticks to reach the ring
    static final int RING_FORM = 70;    // ticks of turning before the assault
    static final int RING_HOLD = 180;   // ticks of assault before the slam

    private void startRing(ServerLevel level) {
        // The hub sits 26 blocks above the ground under the arena centre.
        ringCd = enraged() ? 700 : 950;
        Vec3 c = center();
        double gy = groundY(level, c.x, c.z);
        this.ringCenter = new Vec3(c.x, (Double.isNaN(gy) ? c.y : gy) + 26.0, c.z);
        Vec3 rel = axis().subtract(ringCenter);
        // The first ring point is the one on the serpent's current bearing from the hub.
        this.ringAngle = Math.atan2(rel.z, rel.x);
        this.ringTaken = 0.0f;
        triggerAnim("action", "roar");
        roarSound(level, 10.0F);
        setPhase(Phase.RING);
    }

    private void tickRing(ServerLevel level) {
        setAnim(ANIM_SWIM);
        Vec3 c = ringCenter;
        if (c == null) {
            setPhase(Phase.CIRCLE);
            return;
        }
        int t = phaseTicks;
        if (t < RING_GO) {
            // reach the first point on the ring
            glide(c.add(Math.cos(ringAngle) * RING_R, 0, Math.sin(ringAngle) * RING_R), 1.7, 10.0f);
            if (t % 5 == 0) {
                Fx.glyphs(level, c, 0xD654FF, RING_R + 2, 24, 8);
            }
            return;
        }
        // the turn: a fixed angular step around the hub
        ringAngle += 0.11904761904761904;
        glide(c.add(Math.cos(ringAngle) * RING_R, Math.sin(tickCount * 0.05) * 0.6, Math.sin(ringAngle) * RING_R),
            1.45, 25.0f);
        if (t % 6 == 0) {
            Fx.glyphs(level, c, 0xD654FF, RING_R + 2, 24, 8); // the circle, drawn
        }

        int k = t - RING_GO - RING_FORM;
        if (k < 0) {
            return;                              // still forming its loop
        }
        double gy = groundY(level, c.x, c.z);
        // Over void, the slam and lances use the hub height minus 26 as the ground.
        Vec3 g = new Vec3(c.x, Double.isNaN(gy) ? c.y - 26.0 : gy, c.z); // the ground under the hub
        if (k == 0) { // the assault begins
            triggerAnim("action", "bite");
            roarSound(level, 12.0F);
            Fx.flash(level, c, 0xD654FF, 9, 20);
            Fx.shockwave(level, c, Fx.UP, 0xD654FF, 42.0, 30);
            BossFx.light(level, c, 0xD654FF, 28.0F, 40);
            Fx.shakeNear(level, c, 140, 26);
            BossFx.sound(level, c, SoundEvents.WARDEN_SONIC_BOOM, 6.0F, 0.5f);
        }
        // The pull always has magnitude 0.05 on even assault ticks, for players between 4 and 70
        // blocks from the hub's ground point.
        if (k % 2 == 0) { // a continuous pull toward the centre
            for (Player p : arenaPlayers(level)) {
                Vec3 to = new Vec3(g.x - p.getX(), 0, g.z - p.getZ());
                double d = to.length();
                if (d > 4.0 && d < 70.0) {
                    Aim.addPush(p, to.scale(0.05 / d));
                }
            }
        }
        // Every 18 ticks a lance is aimed at each player's ground spot.
        if (k % 18 == 0) {
            for (Player p : arenaPlayers(level)) {
                double py = groundY(level, p.getX(), p.getZ());
                if (!Double.isNaN(py)) {
                    addHazard(new OuroborosHazards.Lance(this, new Vec3(p.getX(), py, p.getZ()), 22));
                }
            }
        }
        // The offset of 4 keeps the random lances off the ticks that aim at players.
        if (k % 9 == 4) { // random lances around the arena
            double a = random.nextDouble() * Math.PI * 2;
            double r = 6 + random.nextDouble() * 30;
            double lx = g.x + Math.cos(a) * r;
            double lz = g.z + Math.sin(a) * r;
            double ly = groundY(level, lx, lz);
            if (!Double.isNaN(ly)) {
                addHazard(new OuroborosHazards.Lance(this, new Vec3(lx, ly, lz), 20));
            }
        }
        if (k % 10 == 0) {
            Fx.glow(level, c, 0xD654FF, 14.7f, 14);
            Fx.vortex(level, Fx.glowDust(0xD654FF, 2.2f), c, RING_R - 1, 40);
            Fx.ring(level, Fx.dust(0xD654FF, 2.4f), g.add(0, 0.2, 0), Fx.UP, 10.0, 40, -0.05f);
            BossFx.light(level, c, 0xD654FF, 22.0F, 12);
        }
        if (k % 30 == 0) {
            BossFx.sound(level, c, SoundEvents.WARDEN_HEARTBEAT, 6.0F, 0.4f);
        }
        // heals only in the gaps between blows (50 ticks after the last hit)
        if (k % 20 == 0 && tickCount - lastStruck > 50 && getHealth() < getMaxHealth() && !owned()) {
            heal(MAX_HEALTH * 0.012f);
            Fx.sparks(level, axis(), Fx.UP, 0xD654FF, 16, 0.6f, 1.0f);
            Fx.gather(level, axis(), 0xD654FF, 10, 30, 18);
        }
        // The ring breaks once 81.92 health has actually been lost during RING. Heals do not
        // reduce the count.
        if (ringTaken > MAX_HEALTH * 0.08f) { // enough damage breaks the ring before the slam
            triggerAnim("action", "roar");
            roarSound(level, 10.0F);
            Fx.shockwave(level, c, Fx.UP, 0xFFFFFF, 30, 18);
            setDeltaMovement(forward().scale(0.8).add(0, -0.4, 0));
            setPhase(Phase.CLIMB);
            return;
        }
        if (k >= RING_HOLD) {
            // the slam: damage falls off with distance from the centre
            triggerAnim("action", "bite");
            roarSound(level, 12.0F);
            Fx.impact(level, g.add(0, 0.5, 0), 0xD654FF, 4.0f);
            Fx.shockwave(level, g.add(0, 0.3, 0), Fx.UP, 0xD654FF, 32, 30);
            Fx.dustWave(level, g, 28, 50);
            Fx.shakeNear(level, g, 140, 30);
            BossFx.light(level, g, 0xD654FF, 26.0F, 30);
            for (LivingEntity e : foesAround(level, g, 28.0)) {
                // Foes more than 22 blocks above the ground point are spared.
                if (e.getY() - g.y > 22.0) {
                    continue;
                }
                double d = Math.hypot(e.getX() - g.x, e.getZ() - g.z);
                // Example: at the centre a foe gets the full 95. At 16 blocks it gets 47.5, and
                // from 20.8 blocks out the 0.35 floor gives 33.25.
                techHit(e, (float) (DMG_RING * Math.max(0.35, 1.0 - d / 32.0)));
                knock(e, g, 2.2, 1.0);
            }
            setDeltaMovement(forward().scale(0.6).add(0, 0.5, 0));
            setPhase(Phase.CLIMB);
        }
    }

    /** True while in the ring phase. */
    public boolean ringing() {
        // True for the approach and turning as well as the assault.
        return phase == Phase.RING;
    }

    /** True once the ring has formed and the assault is running. */
    public boolean ringClosed() {
        // True from phase tick 110 onward, when the assault counter starts.
        return phase == Phase.RING && phaseTicks >= RING_GO + RING_FORM;
    }

    // ------------------------------------------------------------------
    // TSUNAMI: a wave of stone raised behind the quarry, ridden by the serpent
    // ------------------------------------------------------------------

    private void startTsunami(ServerLevel level, LivingEntity t) {
        // The wave starts 34 blocks behind the quarry on the line from the serpent through them,
        // so it rolls toward and past them.
        tsunamiCd = enraged() ? 380 : 520;
        Vec3 d = new Vec3(t.getX() - getX(), 0, t.getZ() - getZ());
        d = d.lengthSqr() < 1.0 ? forward() : d.normalize();
        Vec3 from = t.position().subtract(d.scale(34.0)); // behind the quarry
        double gy = groundY(level, from.x, from.z);
        // Over void, the start point keeps the quarry's own height.
        this.tsunamiFrom = new Vec3(from.x, Double.isNaN(gy) ? t.getY() : gy, from.z);
        this.tsunamiDir = d;
        // Any earlier wave reference is dropped so TSUNAMI cannot ride a stale wave.
        this.tsunami = null;
        setPhase(Phase.TSUNAMI_WIND);
    }

    private void tickTsunamiWind(ServerLevel level) {
        if (tsunamiFrom == null || tsunamiDir == null) {
            setPhase(Phase.CIRCLE);
            return;
        }
        // The perch is 14 above the start line, with `side` running along the wave's width.
        Vec3 perch = tsunamiFrom.add(0, 14.0, 0); // high: above the risen wall
        Vec3 side = new Vec3(-tsunamiDir.z, 0, tsunamiDir.x);
        int t = phaseTicks;

        // The serpent glides to the perch for up to 36 ticks. After that, or once within 2 blocks,
        // it rears and watches along the wave's path.
        if (t <= 36 && axis().distanceToSqr(perch) > 4.0) {
            setAnim(ANIM_SWIM);
            glide(perch, 1.7, 10.0f);
        } else {
            setAnim(ANIM_IDLE);
            rear(tsunamiFrom.add(tsunamiDir.scale(30.0)), 0.6);
        }

        // the ground stirs along the wave's start line
        if (t % 4 == 0) {
            for (int i = -6; i <= 6; i++) {
                Vec3 p = tsunamiFrom.add(side.scale(i * 5.5)).add(tsunamiDir.scale(2.0));
                Vec3 g = OuroborosHazards.ground(level, p);
                if (g != null) {
                    level.sendParticles(Fx.block(Blocks.END_STONE.defaultBlockState()),
                        g.x, g.y + 0.2, g.z, 3, 1.4, 0.1, 1.4, 0.12);
                    if (t % 12 == 0) {
                        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, g.x, g.y + 0.3, g.z, 2, 1.2, 0.2, 1.2, 0.01);
                    }
                }
            }
        }
        if (t % 10 == 0) {
            BossFx.sound(level, tsunamiFrom, SoundEvents.WARDEN_DIG, 5.0f, 0.5f);
            BossFx.sound(level, tsunamiFrom, SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), 4.0f, 0.5f);
            Fx.shakeNear(level, tsunamiFrom, 70.0, 8);
        }

        // Timeline: roar at 28, bite at 50, wall raised and wave launched at 52.
        if (t == 28) {
            triggerAnim("action", "roar");
            roarSound(level, 9.0F);
        }
        if (t == 50) {
            triggerAnim("action", "bite");
        }
        if (t >= 52) {
            Vec3 g = tsunamiFrom;
            eruptBurst(level, g, 0.9f, false);
            // the wall rises along the line, thrown forward
            for (int i = -3; i <= 3; i++) {
                Vec3 p = g.add(side.scale(i * 6));
                BossFx.blocks(level, p, Fx.UP.add(tsunamiDir.scale(0.6)),
                    Blocks.END_STONE.defaultBlockState(), 6, 0.5f, 1.0f, 60, false);
            }
            BossFx.sound(level, g, SoundEvents.GENERIC_EXPLODE, 6.0f, 0.5f);
            BossFx.sound(level, g, SoundEvents.FIRECHARGE_USE, 5.0f, 0.4f);
            // The width and speed figures grow when enraged; the last figure is fixed.
            tsunami = new OuroborosHazards.Tsunami(this, g, tsunamiDir,
                enraged() ? 40.0 : 34.0, enraged() ? 0.72 : 0.62, 100.0);
            addHazard(tsunami);
            setPhase(Phase.TSUNAMI);
        }
    }

    private void tickTsunami(ServerLevel level) {
        setAnim(ANIM_SWIM);
        OuroborosHazards.Tsunami w = tsunami;
        // The ride ends when the wave finishes or after 220 ticks, and the serpent climbs away.
        if (w == null || w.finished() || phaseTicks > 220) {
            tsunami = null;
            setDeltaMovement(forward().scale(0.6).add(0, 0.5, 0));
            setPhase(Phase.CLIMB);
            return;
        }
        // ride just above and behind the wave's front
        Vec3 f = w.front();
        double gy = groundY(level, f.x, f.z);
        // The serpent rides 4.5 above the ground at the wave front and 5 blocks behind it along
        // the wave's direction.
        Vec3 ride = new Vec3(f.x, (Double.isNaN(gy) ? f.y : gy) + 4.5, f.z)
            .subtract(w.dir().scale(5.0));
        glide(ride, 1.4, 14.0f);
    }

    // ------------------------------------------------------------------
    // SWALLOW: rise high over the quarry, dive straight down, devour the spot
    // and continue underground.
    // ------------------------------------------------------------------

    private void startSwallow(ServerLevel level, LivingEntity t) {
        // The mark starts on the ground under the quarry, or at their position if there is none.
        swallowCd = enraged() ? 320 : 440;
        Vec3 g = OuroborosHazards.ground(level, t.position());
        this.swallowAt = g != null ? g : t.position();
        setPhase(Phase.SWALLOW_RISE);
    }

    private void tickSwallowRise(ServerLevel level) {
        LivingEntity t = target(level);
        if (swallowAt == null) {
            setPhase(Phase.CIRCLE);
            return;
        }
        int k = phaseTicks;
        // For the first 33 ticks the mark moves 25% of the way toward the quarry's ground spot
        // each tick; after that it is fixed and can be dodged.
        if (t != null && k < 34) { // the mark follows the quarry only early in the rise
            Vec3 g = OuroborosHazards.ground(level, t.position());
            if (g != null) {
                swallowAt = swallowAt.lerp(g, 0.25);
            }
        }
        setAnim(ANIM_SWIM);
        // The glide aims 44 blocks above the mark.
        glide(swallowAt.add(0, 44, 0), 1.6, 9.0f);
        if (k == 1) {
            triggerAnim("action", "roar");
            roarSound(level, 7.0F);
        }
        // Telegraph intensity grows from 0 to 1 over 45 ticks.
        swallowTelegraph(level, Math.min(1f, k / 45f));
        // The drop starts once more than 36 above the mark after tick 30, or at tick 70
        // regardless.
        if ((axis().y > swallowAt.y + 36 && k > 30) || k > 70) {
            BossFx.sound(level, swallowAt, SoundEvents.WARDEN_SONIC_CHARGE, 6.0f, 0.5f);
            triggerAnim("action", "bite"); // the jaws open for the dive
            setPhase(Phase.SWALLOW_DIVE);
        }
    }

    /** The telegraph at the mark: cracks, debris, glyphs and tremors, growing with {@code u}. */
    private void swallowTelegraph(ServerLevel level, float u) {
        if (swallowAt == null) {
            return;
        }
        int k = phaseTicks;
        // The marked radius widens from 2 to 8 blocks.
        double r = 2 + 6 * u; // the marked area widens as the drop nears
        if (k % 4 == 0) {
            Fx.cracks(level, Fx.block(Blocks.END_STONE.defaultBlockState()),
                swallowAt.add(0, 0.2, 0), r, 5 + (int) (4 * u));
            level.sendParticles(Fx.block(Blocks.END_STONE.defaultBlockState()),
                swallowAt.x, swallowAt.y + 0.2, swallowAt.z,
                6 + (int) (10 * u), r * 0.6, 0.1, r * 0.6, 0.18);
        }
        if (k % 8 == 0) {
            Fx.glyphs(level, swallowAt.add(0, 0.06, 0), 0xD654FF, 8, 16, 8);
        }
        if (k % 10 == 0) { // tremor and heartbeat, higher as the drop nears
            BossFx.sound(level, swallowAt, SoundEvents.WARDEN_DIG, 4.0f, 0.5f);
            BossFx.sound(level, swallowAt, SoundEvents.WARDEN_HEARTBEAT, 4.0f, 0.5f + u * 0.3f);
            Fx.shakeNear(level, swallowAt, 24.0, 6);
        }
        // Small ground bursts start once intensity passes 0.5, that is after tick 22, scattered
        // across 1.6 times the radius.
        if (k % 6 == 0 && u > 0.5f) { // small ground bursts around the mark
            BossFx.groundBurst(level, swallowAt.add(
                (random.nextDouble() - 0.5) * r * 1.6, 0, (random.nextDouble() - 0.5) * r * 1.6),
                Fx.UP, 3, 0.4f);
        }
    }

    private void tickSwallowDive(ServerLevel level) {
        if (swallowAt == null) {
            setPhase(Phase.CIRCLE);
            return;
        }
        int k = phaseTicks;
        // For 12 ticks the body is frozen (recordPath is off) while the head stops. It turns to
        // the mark and tilts toward 85° nose-down at 12° per tick.
        if (k < 12) {
            // the brief stop: point straight down over the mark, then drop
            setAnim(ANIM_IDLE);
            setDeltaMovement(getDeltaMovement().scale(0.6));
            faceToward(swallowAt, 8.0f);
            setXRot(getXRot() + Mth.clamp(85.0f - getXRot(), -12f, 12f));
            if (k % 2 == 0 && BossFx.clear(level, swallowAt.add(0, 1, 0), 3)) {
                Fx.glow(level, swallowAt.add(0, 0.3, 0), 0xF6D2FF, 2.0f + k * 0.15f, 4);
            }
            if (k % 3 == 0) {
                Fx.glyphs(level, swallowAt.add(0, 0.06, 0), 0xF6D2FF, 8, 18, 4);
            }
            return;
        }
        setAnim(ANIM_SWIM);
        // The head dives toward 10 blocks under the mark at 2.7 per tick.
        glide(swallowAt.add(0, -10, 0), 2.7, 24.0f);
        double above = axis().y - swallowAt.y;
        if (k % 2 == 0) {
            Fx.streaks(level, axis(), axis().add(0, 8, 0), 0xD654FF, 5);
        }
        // Within 26 blocks above the mark, foes within 11 blocks and 8 vertically are drawn in by
        // 0.07 horizontally each tick.
        if (above < 26) { // close to the ground: foes near the mark are pulled in
            for (LivingEntity e : foesAround(level, swallowAt, 11.0)) {
                if (Math.abs(e.getY() - swallowAt.y) > 8.0) {
                    continue;
                }
                Vec3 in = swallowAt.subtract(e.position());
                Vec3 h = new Vec3(in.x, 0, in.z);
                if (h.lengthSqr() > 0.5) {
                    Aim.addPush(e, h.normalize().scale(0.07));
                }
            }
            if (k % 3 == 0) {
                Fx.vortex(level, ParticleTypes.REVERSE_PORTAL, swallowAt.add(0, 0.6, 0), 7, 18);
            }
        }
        // The jaws close when the axis is within 2 blocks above the mark, or after tick 60.
        if (above <= 2.0 || k > 60) {
            devour(level, swallowAt);
            LivingEntity t = target(level);
            // The serpent continues underground as a hunt: unlocked, no surfacing, no domain,
            // following the quarry.
            this.eruptAt = t != null ? t.position() : center();
            this.eruptLocked = false;
            this.surfaceAfterErupt = false;
            this.pendingDomain = false;
            setAnim(ANIM_BURROW);
            setPhase(Phase.UNDER);
        }
    }

    /** The swallow's impact: full damage inside the jaws, less at the rim. */
    private void devour(ServerLevel level, Vec3 g) {
        // The impact burst, the rim debris and the damage share the same centre.
        eruptBurst(level, g, 1.2f, true);
        Fx.cracks(level, Fx.block(Blocks.END_STONE.defaultBlockState()), g.add(0, 0.2, 0), 10, 10);
        // the jaws closing: debris thrown from a ring around the mark
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * 2.0 * i / 16.0;
            Vec3 rim = g.add(Math.cos(a) * 6.5, 0.2, Math.sin(a) * 6.5);
            Vec3 out = new Vec3(Math.cos(a), 1.3, Math.sin(a));
            BossFx.blocks(level, rim, out, (i % 4 == 0 ? Blocks.OBSIDIAN : Blocks.END_STONE).defaultBlockState(),
                3, 0.45f, 0.8f, 70, false);
        }
        Fx.ring(level, ParticleTypes.SOUL_FIRE_FLAME, g.add(0, 0.4, 0), Fx.UP, 6.5, 70, 0.06f);
        Fx.ring(level, ParticleTypes.FLAME, g.add(0, 0.4, 0), Fx.UP, 4.5, 40, 0.05f);
        Fx.embers(level, g.add(0, 1, 0), 0xD654FF, 30, 5.0);
        BossFx.light(level, g.add(0, 2, 0), 0xD654FF, 18.0F, 30);
        BossFx.sound(level, g, SoundEvents.WARDEN_SONIC_BOOM, 6.0f, 0.5f);
        BossFx.sound(level, g, SoundEvents.RAVAGER_ROAR, 6.0f, 0.4f);
        BossFx.sound(level, g, SoundEvents.EVOKER_FANGS_ATTACK, 6.0f, 0.5f);
        // Foes within 8.5 blocks and 6 vertical are hit: inside 4.5 blocks horizontally by the
        // body-path swallow, beyond that by the technique-path rim.
        for (LivingEntity e : foesAround(level, g, 8.5)) {
            if (Math.abs(e.getY() - g.y) > 6.0) {
                continue;
            }
            double d = Math.sqrt(new Vec3(e.getX() - g.x, 0, e.getZ() - g.z).lengthSqr());
            if (d < 4.5) { // held by the jaws: the swallow
                bodyHit(level, e, DMG_SWALLOW);
                Aim.push(e, e.getDeltaMovement().multiply(0.2, 0, 0.2).add(0, 1.3, 0));
            } else { // at the rim it still scatters
                techHit(e, DMG_SWALLOW_RIM);
                knock(e, g, 1.3, 0.6);
            }
        }
    }

    // ------------------------------------------------------------------
    // BURROW_IN / UNDER / ERUPT / SURFACED / SUBMERGE / DOMAIN
    // ------------------------------------------------------------------

    private void startBurrow(ServerLevel level, Vec3 near, boolean thenSurface, boolean domain) {
        // The cooldown is set before the entry search, so a failed burrow still uses it.
        burrowCd = enraged() ? 220 : 300;
        Vec3 from = position();
        Vec3 dir = new Vec3(near.x - from.x, 0, near.z - from.z);
        dir = dir.lengthSqr() < 1.0 ? forward() : dir.normalize();
        Vec3 entry = null;
        // Up to eight tries, 16, 20 … 44 blocks back from `near` along the approach, each jittered
        // by a Gaussian of about 4 blocks. The first ground within 20 vertical blocks of the
        // centre wins.
        for (int tries = 0; tries < 8 && entry == null; tries++) {
            double back = 16 + tries * 4;
            Vec3 p = near.subtract(dir.scale(back)).add(random.nextGaussian() * 4, 0, random.nextGaussian() * 4);
            double gy = groundY(level, p.x, p.z);
            if (!Double.isNaN(gy) && Math.abs(gy - center().y) < 20) {
                entry = new Vec3(p.x, gy, p.z);
            }
        }
        if (entry == null) {
            // With no entry, a domain request also ends here. domainsCast is unchanged, so CIRCLE
            // asks again later.
            setPhase(Phase.STRAFE); // no ground to burrow into: strafe instead
            return;
        }
        this.burrowEntry = entry;
        // domain casts surface at the arena centre; hunts surface at the quarry
        this.eruptAt = domain ? center() : near;
        this.eruptLocked = domain;
        this.surfaceAfterErupt = thenSurface;
        this.pendingDomain = domain;
        setPhase(Phase.BURROW_IN);
    }

    /**
     * Consumed by `tickUnder`, which ends a pending-domain burrow with DOMAIN_RISE instead of
     * ERUPT.
     */
    private boolean pendingDomain;
    /**
     * Latch for the once-per-burrow entry burst; `tickUnder` clears it.
     */
    private boolean enteredOnce;

    private void tickBurrowIn(ServerLevel level) {
        if (burrowEntry == null) {
            setPhase(Phase.CIRCLE);
            return;
        }
        // swim to a point 14 blocks above the entry, then dive into the ground
        Vec3 above = burrowEntry.add(0, 14, 0);
        boolean under = axis().y < burrowEntry.y - 1;
        // While still above ground, farther than 12 blocks from the point above the entry, more
        // than 6 blocks above it and before tick 200, the serpent steers toward it. Otherwise it
        // dives.
        if (!under && axis().distanceToSqr(above) > 12 * 12 && phaseTicks < 200 && axis().y > burrowEntry.y + 6) {
            setAnim(ANIM_SWIM);
            steer(above, 1.2, 1.5, 0.3);
            return;
        }
        setAnim(ANIM_BURROW);
        // The dive aims 14 blocks under the entry.
        glide(burrowEntry.add(0, -14, 0), 1.3, 10.0f);
        if (inGround(level, axis()) && phaseTicks % 3 == 0) {
            BossFx.blocks(level, burrowEntry, Fx.UP, Blocks.END_STONE.defaultBlockState(), 6, 0.45f, 0.9f, 70, false);
            Fx.dustWave(level, burrowEntry, 6, 8);
        }
        // Fires once per burrow, the first tick the axis is more than a block under the entry
        // while descending.
        if (axis().y < burrowEntry.y - 1 && getDeltaMovement().y < 0 && eruptWasJustEntered()) {
            BossFx.sound(level, burrowEntry, SoundEvents.WARDEN_DIG, 6.0f, 0.5f);
            eruptBurst(level, burrowEntry, 0.5f, false); // the entry hole opens
        }
        // Ten blocks under the entry, the serpent starts travelling underground.
        if (axis().y < burrowEntry.y - 10) {
            setPhase(Phase.UNDER);
        }
    }

    /**
     * Returns true only on its first call since `tickUnder` last cleared the latch.
     */
    private boolean eruptWasJustEntered() {
        if (enteredOnce) {
            return false;
        }
        enteredOnce = true;
        return true;
    }

    private void tickUnder(ServerLevel level) {
        // Cleared every underground tick, so the next burrow's entry burst can fire again.
        enteredOnce = false;
        setAnim(ANIM_BURROW);
        LivingEntity t = target(level);
        if (!eruptLocked && t != null) {
            // An unlocked mark follows the quarry, leashed to 96 blocks from the centre.
            eruptAt = leash(t.position(), 96.0); // follow the quarry until locked
        }
        if (eruptAt == null) {
            eruptAt = center();
        }
        double gy = groundY(level, eruptAt.x, eruptAt.z);
        if (Double.isNaN(gy)) {
            gy = center().y;
        }
        Vec3 surf = new Vec3(eruptAt.x, gy, eruptAt.z);
        // travel 12 below the mark; lock within 20 blocks, erupt within 4
        Vec3 below = surf.add(0, -12, 0);
        double dist = axis().distanceTo(below);
        glide(below, 1.1, 8.0f);

        // The minimum hunt time before the mark can lock: 0 for domains, 30 enraged, 42 otherwise.
        int chase = pendingDomain ? 0 : (enraged() ? 30 : 42);
        if (phaseTicks % 6 == 0) {
            Fx.cracks(level, Fx.block(Blocks.END_STONE.defaultBlockState()), surf.add(0, 0.2, 0),
                eruptLocked ? 5 : 3, eruptLocked ? 5 : 3);
            level.sendParticles(Fx.block(Blocks.END_STONE.defaultBlockState()),
                surf.x, surf.y + 0.2, surf.z, eruptLocked ? 14 : 6, eruptLocked ? 3.0 : 1.5, 0.1, eruptLocked ? 3.0 : 1.5, 0.15);
        }
        if (phaseTicks % 10 == 0) {
            BossFx.sound(level, surf, SoundEvents.WARDEN_DIG, 3.0f, 0.5f);
            Fx.shakeNear(level, surf, 24.0, 8);
        }

        // Locking needs the chase time and the head within 20 blocks of the travel point. Jumping
        // phaseTicks to 1000 marks the warning start, so k counts the warning ticks.
        if (!eruptLocked && phaseTicks >= chase && dist < 20.0) {
            eruptLocked = true;
            phaseTicks = 1000; // locked: a short warning before the eruption
            BossFx.sound(level, surf, SoundEvents.WARDEN_EMERGE, 5.0f, 0.6f);
        }
        if (eruptLocked && phaseTicks >= 1000) {
            int k = phaseTicks - 1000;
            if (k % 4 == 0) {
                BossFx.blocks(level, surf, Fx.UP, Blocks.END_STONE.defaultBlockState(), 4, 0.35f, 0.35f, 30, false); // aim marks
            }
            if (k % 8 == 0) {
                Fx.glyphs(level, surf.add(0, 0.1, 0), 0xD654FF, 5, 8, 6);
            }
        }
        // A domain rises once within 2 blocks of the travel point. A hunt erupts 16 or 20 ticks
        // after locking, once within 4 blocks.
        boolean ready = pendingDomain ? dist < 2.0
            : (eruptLocked && phaseTicks >= 1000 + (enraged() ? 16 : 20) && dist < 4.0);
        // Timeouts: an unlocked hunt erupts after tick 200, and a locked one 200 ticks after
        // locking.
        if (ready || phaseTicks > 1200 || (phaseTicks > 200 && phaseTicks < 1000)) {
            eruptAt = surf;
            if (pendingDomain) {
                pendingDomain = false;
                setPhase(Phase.DOMAIN_RISE);
            } else {
                setPhase(Phase.ERUPT);
            }
        }
    }

    private void tickErupt(ServerLevel level) {
        Vec3 g = eruptAt == null ? position() : eruptAt;
        setAnim(ANIM_SWIM);
        if (phaseTicks == 1) {
            triggerAnim("action", "bite");
            // On the first tick, foes within 5.5 blocks and 5 vertically take the eruption hit and
            // are thrown up by 1.5.
            eruptBurst(level, g, 1, true);
            roarSound(level, 9.0F);
            for (LivingEntity e : foesAround(level, g, 5.5)) {
                if (Math.abs(e.getY() - g.y) > 5) {
                    continue;
                }
                techHit(e, DMG_ERUPT);
                Aim.push(e, e.getDeltaMovement().multiply(0.3, 0, 0.3).add(0, 1.5, 0));
            }
        }
        // rise out of the hole: low to surface, or high to climb away
        glide(g.add(0, surfaceAfterErupt ? 13 : 30, 0), 1.8, 10.0f);
        if (phaseTicks < 12 && phaseTicks % 2 == 0) {
            BossFx.blocks(level, g, Fx.UP, Blocks.END_STONE.defaultBlockState(), 6, 0.5f, 1.2f, 80, false);
            Fx.smoke(level, g, 0x8A8466, 8, 4.0);
        }
        double top = g.y + (surfaceAfterErupt ? 13 : 30);
        // The eruption ends within a block of the top, or after 50 ticks.
        if (axis().y > top - 1.0 || phaseTicks > 50) {
            if (surfaceAfterErupt) {
                startSurfaced();
            } else {
                setDeltaMovement(forward().scale(0.6).add(0, 0.3, 0));
                setPhase(Phase.CLIMB);
            }
        }
    }

    /**
     * Everything that limits one surfacing is reset here: the health baseline, the damage counter,
     * the one-shot attacks and the action count.
     */
    private void startSurfaced() {
        this.healthAtSurface = getHealth();
        this.surfacedDamage = 0.0f;
        this.requiemDone = false;
        this.gazeDone = false;
        this.starDone = false;
        this.actionsSinceSurface = 0;
        setPhase(Phase.SURFACED);
    }

    /**
     * Timeline: bites from tick 17, Requiem at 40, Gaze at 105 (enraged) or 125, Constellation at
     * 175, and submerge at 200 or 240.
     */
    private void tickSurfaced(ServerLevel level) {
        setAnim(ANIM_IDLE);
        LivingEntity t = target(level);
        rear(t != null ? t.position() : center(), 1.2); // upright over the mark, watching
        Vec3 g = eruptAt != null ? eruptAt : position();
        int length = enraged() ? 200 : 240;

        // A bite needs a foe within 8 blocks of the mouth and biteCd at zero; each bite blocks the
        // next for 26 ticks.
        if (biteCd <= 0 && phaseTicks > 16) {
            List<LivingEntity> near = foesAround(level, mouth(), 8.0);
            if (!near.isEmpty()) {
                biteCd = 26;
                triggerAnim("action", "bite");
                addHazard(new OuroborosHazards.Bite(this, 9));
            }
        }
        if (!requiemDone && phaseTicks == 40) {
            requiemDone = true;
            addHazard(new OuroborosHazards.Requiem(this, g, 34));
        }
        if (!gazeDone && phaseTicks == (enraged() ? 105 : 125)) {
            gazeDone = true;
            triggerAnim("action", "beam");
            addHazard(new OuroborosHazards.Gaze(this, 20, 36));
        }
        // The Constellation fires only if there is a quarry on that exact tick; otherwise it is
        // skipped for this surfacing.
        if (!starDone && phaseTicks == 175 && t != null) {
            starDone = true;
            triggerAnim("action", "roar");
            castConstellation(level, t);
        }
        if (phaseTicks % 30 == 0) {
            Fx.smoke(level, g, 0x6A6450, 4, 3.0);
        }
        // The serpent also dives once 122.88 damage has been taken while exposed.
        if (phaseTicks >= length || surfacedDamage > MAX_HEALTH * 0.12f) {
            setPhase(Phase.SUBMERGE);
        }
    }

    private void tickSubmerge(ServerLevel level) {
        Vec3 g = eruptAt != null ? eruptAt : position();
        // On the first tick, foes within 10 blocks are knocked back as the serpent pulls under.
        if (phaseTicks == 1) {
            triggerAnim("action", "roar");
            roarSound(level, 7.0F);
            Fx.shockwave(level, g.add(0, 0.5, 0), Fx.UP, 0xD654FF, 12, 16);
            for (LivingEntity e : foesAround(level, g, 10)) {
                knock(e, g, 1.6, 0.6);
            }
        }
        // The serpent rears for 23 ticks, then burrows toward 14 blocks under the mark.
        if (phaseTicks < 24) {
            setAnim(ANIM_IDLE);
            rear(null, 1.0);
            return;
        }
        setAnim(ANIM_BURROW);
        recordPath = true; // the body follows the head back down
        glide(g.add(0, -14, 0), 1.2, 10.0f);
        if (phaseTicks % 3 == 0 && inGround(level, axis())) {
            BossFx.blocks(level, g, Fx.UP, Blocks.END_STONE.defaultBlockState(), 5, 0.4f, 0.8f, 60, false);
        }
        // Ten blocks under, it goes into an unlocked underground hunt aimed at the quarry.
        if (axis().y < g.y - 10) {
            LivingEntity t = target(level);
            this.eruptAt = t != null ? t.position() : center();
            this.eruptLocked = false;
            this.surfaceAfterErupt = false;
            setPhase(Phase.UNDER);
        }
    }

    // ------------------------------------------------------------------
    // DOMAIN: cast on rising at the arena centre; the surfaced attacks
    // continue until the domain ends.
    // ------------------------------------------------------------------

    private void tickDomainRise(ServerLevel level) {
        Vec3 g = eruptAt != null ? eruptAt : center();
        if (phaseTicks == 1) {
            this.domainsCast++;
            // On the first tick the head is placed so its axis sits 6 blocks under the mark at
            // full size, then it rises slowly through the burst.
            setPos(g.x, g.y - AXIS - 6, g.z);
            setXRot(-80f);
            eruptBurst(level, g, 1.2f, true);
            roarSound(level, 12.0F);
            triggerAnim("action", "roar");
            // The domain is cast at the eruption point; `tickDomain` waits on
            // `OuroborosDomain.active`.
            OuroborosDomain.cast(this, g);
        }
        glide(g.add(0, 14, 0), 0.6, 6.0f);
        // `startSurfaced` resets the surfaced counters, then the phase is replaced by DOMAIN so
        // the domain's timing applies instead of SURFACED's.
        if (phaseTicks > 40) {
            this.eruptAt = g;
            startSurfaced();
            setPhase(Phase.DOMAIN);
        }
    }

    private void tickDomain(ServerLevel level) {
        tickSurfacedAttacks(level);
        // The serpent stays surfaced at least 60 ticks, then submerges once the domain is no
        // longer active.
        if (!OuroborosDomain.active(this) && phaseTicks > 60) {
            setPhase(Phase.SUBMERGE); // the Domain expired: back underground
        }
    }

    /** The surfaced attacks without the exposure timer. */
    private void tickSurfacedAttacks(ServerLevel level) {
        setAnim(ANIM_IDLE);
        LivingEntity t = target(level);
        rear(t != null ? t.position() : center(), 1.2); // upright over the mark, watching
        Vec3 g = eruptAt != null ? eruptAt : position();
        if (biteCd <= 0 && phaseTicks > 20 && !foesAround(level, mouth(), 8).isEmpty()) {
            biteCd = 26;
            triggerAnim("action", "bite");
            addHazard(new OuroborosHazards.Bite(this, 9));
        }
        // A 200-tick loop: Requiem at 70 and Gaze at 150, repeating as long as the domain holds.
        int k = phaseTicks % 200;
        if (k == 70) {
            addHazard(new OuroborosHazards.Requiem(this, g, 34));
        }
        if (k == 150) {
            triggerAnim("action", "beam");
            addHazard(new OuroborosHazards.Gaze(this, 20, 36));
        }
    }

    // ------------------------------------------------------------------
    // Crystals: the nearest end crystal heals the boss
    // ------------------------------------------------------------------

    private void tickCrystals(ServerLevel level) {
        // a destroyed healing crystal costs 30 HP
        if (healer != null && healer.isRemoved()) {
            // A crystal killed while healing costs 30 health, but never lowers the serpent below
            // 1. Crystals removed any other way cost nothing.
            if (healer.getRemovalReason() == Entity.RemovalReason.KILLED && getHealth() > 1.0f) {
                setHealth(Math.max(1.0f, getHealth() - 30.0f));
                level.broadcastDamageEvent(this, damageSources().magic());
                BossFx.sound(level, axis(), SoundEvents.RAVAGER_HURT, 6.0f, 0.5f);
                Fx.lightning(level, healer.position(), axis(), 0xD654FF, 1.2f, true);
            }
            healer = null;
        }
        // Every 10 ticks the nearest crystal within 56 blocks of the serpent becomes the healer.
        if (--crystalScan <= 0) {
            crystalScan = 10;
            EndCrystal best = null;
            double bd = 56.0 * 56.0;
            for (EndCrystal c : level.getEntitiesOfClass(EndCrystal.class, getBoundingBox().inflate(56.0))) {
                double d = c.distanceToSqr(this);
                if (d < bd) {
                    bd = d;
                    best = c;
                }
            }
            // When the healer changes, the old crystal's beam is cleared before the new one takes
            // over.
            if (best != healer) {
                if (healer != null) {
                    healer.setBeamTarget(null);
                }
                healer = best;
            }
        }
        if (healer != null) {
            // The beam is re-aimed every tick at the moving axis. Healing is 1 HP every 8 ticks,
            // 2.5 per second.
            healer.setBeamTarget(BlockPos.containing(axis()));
            if (tickCount % 8 == 0 && getHealth() < getMaxHealth() && !isDeadOrDying()) {
                heal(1.0f);
            }
        }
    }

    int aliveCrystals(ServerLevel level) {
        return OuroborosFight.aliveCrystals(level);
    }

    // ------------------------------------------------------------------
    // Damage intake: part multipliers, per-(attacker, type) i-frames.
    // ------------------------------------------------------------------

    /** Damage to the head itself. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The head passes its full part multiplier (1.0) and no segment.
        return takeHit(level, source, amount, 1.0f, null);
    }

    /** Damage through a body segment: the tail takes full damage, other segments 0.85. */
    boolean hurtFromSegment(ServerLevel level, OuroborosSegment seg, DamageSource source, float amount) {
        // The tail takes full damage like the head; the other segments take 0.85.
        boolean hurt = takeHit(level, source, amount, seg.isTail() ? 1.0f : SEGMENT_MUL, seg);
        if (hurt) {
            Vec3 at = seg.position().add(0, seg.getBbHeight() / 2, 0);
            Fx.sparks(level, at, Fx.UP, 0xD8D0A0, 6, 0.3f, 0.8f);
            BossFx.sound(level, at, SoundEvents.RAVAGER_HURT, 1.5f, 0.6f + random.nextFloat() * 0.1f);
        }
        return hurt;
    }

    /**
     * The causing entity (for projectiles, the shooter) is preferred over the direct one. Two
     * arrows from the same player share a key, while fire and melee from that player do not.
     */
    private static String hitKey(DamageSource source) {
        Entity by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        return (by == null ? "-" : by.getStringUUID()) + "|" + source.type().msgId();
    }

    private boolean takeHit(ServerLevel level, DamageSource source, float amount, float part,
                            @Nullable OuroborosSegment seg) {
        // Emerging, dead, removed and non-positive hits are refused before any bookkeeping.
        if (phase == Phase.EMERGE || isDeadOrDying() || isRemoved() || amount <= 0.0f) {
            return false;
        }
        Entity by = source.getEntity();
        // Hits from the serpent, its own segments or its tracked minions never land.
        if (by == this || (by instanceof OuroborosSegment os && os.head() == this) || (by != null && isMinion(by))) {
            return false; // no damage from itself or its own summons
        }
        // the owner and the owner's other summons cannot hurt an owned serpent
        UUID ownerId = Minions.ownerId(this);
        if (ownerId != null && by != null && (by.getUUID().equals(ownerId) || ownerId.equals(Minions.ownerId(by)))) {
            return false;
        }
        // Bypassing damage skips both the hit memo and the scaling layer, so it lands at its full
        // amount.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY); // /kill and the like land
        float pass = amount;
        if (!bypass) {
            // one fixed window per (attacker, type): a repeat hit inside it only
            // passes the amount by which it exceeds the strongest so far
            String key = hitKey(source);
            float[] m = hitMemo.get(key);
            // Example: 20 at tick 100 opens the window. 30 at tick 105 passes only 10 and raises
            // the stored best to 30. 25 at tick 108 is refused, and a hit at tick 110 opens a
            // fresh window.
            if (m != null && tickCount - m[0] < HIT_WINDOW) {
                if (amount <= m[1]) {
                    return false;
                }
                pass = amount - m[1];
                m[1] = amount;
            } else {
                hitMemo.put(key, new float[]{tickCount, amount});
            }
        }
        float before = getHealth();
        // Set just before the superclass call so `getDamageAfterArmorAbsorb` applies the part and
        // exposure multipliers to this hit only.
        this.partMul = part;
        this.scaling = !bypass && !bypassReduction;
        // Cleared before the call as well, so vanilla's invulnerability window from an earlier hit
        // cannot refuse this one or cut it to a difference.
        setInvulnerableTime(0);
        damageCooldownTime = 0;
        boolean hurt;
        try {
            hurt = super.hurtServer(level, source, pass);
        } finally {
            setInvulnerableTime(0); // our own layer merges hits; vanilla's window must not eat contacts
            damageCooldownTime = 0;
            scaling = false;
            partMul = 1.0f;
        }
        // Measured as the actual health drop after armor, scaling, soft cap and absorption. The
        // ring and surfaced counters use this real figure.
        float dealt = before - getHealth();
        if (hurt) {
            // Every landed hit restarts the ring's 50-tick no-heal lull.
            lastStruck = tickCount;
            if (phase == Phase.RING) {
                ringTaken += dealt;
            }
            if (phase == Phase.SURFACED || phase == Phase.DOMAIN) {
                surfacedDamage += dealt;
            }
            // A foe that hits always takes the quarry when there is none; otherwise it does so
            // half the time.
            if (by instanceof LivingEntity le && isFoe(le)
                && (targetId == null || random.nextInt(2) == 0)) {
                targetId = le.getUUID(); // hits may retarget, sticky otherwise
            }
        }
        if (Debug.LOG) {
            JJK.LOGGER.info("[EndBoss] hit {} by {} type={} raw={} passed={} dealt={} hp={}",
                seg == null ? "head" : (seg.isTail() ? "tail" : "segment#" + seg.index),
                by == null ? "-" : by.getName().getString(), source.type().msgId(),
                String.format("%.1f", amount), String.format("%.1f", pass),
                String.format("%.1f", dealt), String.format("%.0f", getHealth()));
        }
        return hurt;
    }

    @Override
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        float a = super.getDamageAfterArmorAbsorb(source, amount);
        if (!scaling) {
            return a;
        }
        boolean exposed = phase == Phase.SURFACED || phase == Phase.DOMAIN;
        float mul = partMul * (exposed ? EXPOSED : 1.0f) * HEALTH_SCALE;
        if (level() instanceof ServerLevel sl && !owned()) {
            // Each living crystal cuts damage by 2%, up to 10 crystals for 20%.
            mul *= 1.0f - Math.min(0.2f, aliveCrystals(sl) * 0.02f); // 2% less per living crystal, up to 20%
        }
        a *= mul;
        // soft per-hit cap: damage above it is halved
        if (a > SOFT_CAP) {
            a = SOFT_CAP + (a - SOFT_CAP) * 0.5f;
        }
        return a;
    }

    // ------------------------------------------------------------------
    // Capture: runs the normal death cycle, credited to the capturing player.
    // ------------------------------------------------------------------

    public boolean onCaptured(@Nullable ServerPlayer by) {
        // Returns true in every case, including when the capture is ignored because the serpent is
        // already captured, dying or gone.
        if (!(level() instanceof ServerLevel level) || captured || phase == Phase.DYING || isRemoved()) {
            return true;
        }
        this.captured = true;
        JJK.LOGGER.info("[EndBoss] Ouroboros of the Void captured by {}: death cycle",
            by == null ? "-" : by.getName().getString());
        // credit the capturing player; without one, a magic death
        DamageSource src = by != null ? damageSources().playerAttack(by) : damageSources().magic();
        if (by != null) {
            // Credits the player for 100 ticks, so the kill counts as theirs through vanilla death
            // handling.
            setLastHurtByPlayer(by, 100);
        }
        // Health is set to zero before `die`, so the death cycle starts from a dead state.
        setHealth(0f);
        die(src);
        return true;
    }

    /** The living serpent was discarded: a replacement runs the real death cycle. */
    private void deathByRemoval(ServerLevel level) {
        // The replacement copies position, centre, fight role, enrage flag and trail. It is laid
        // out, adopted by the fight if needed, and killed at once, so the full death cycle plays.
        captured = true;
        JJK.LOGGER.info("[EndBoss] Ouroboros removed while alive (captured?): running its death cycle");
        Ouroboros h = ModEntities.OUROBOROS.get().create(level, EntitySpawnReason.EVENT);
        // If no replacement can be created, the fight is told of the kill directly, without the
        // death cycle.
        if (h == null) {
            OuroborosFight.onKilled(level, this);
            return;
        }
        h.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        h.center = center();
        h.fightBoss = fightBoss;
        h.captured = true;
        h.phase = Phase.CLIMB;
        h.entityData.set(DATA_ENRAGED, enraged());
        h.path.addAll(path);
        // The replacement records no new trail, so its body lies along the copied one.
        h.recordPath = false;
        level.addFreshEntity(h);
        // The body is laid immediately so `tickDeath` has segments to burst.
        h.layBody(level);
        if (fightBoss) {
            OuroborosFight.adopt(level, h);
        }
        h.setHealth(0f);
        h.die(damageSources().magic());
    }

    /** Discard without running the removal death cycle. */
    void discardQuietly() {
        // The flag is set before the discard so `remove` sees it and skips the removal death
        // cycle.
        quietRemove = true;
        discard();
    }

    // ------------------------------------------------------------------
    // Death: the body dismantles segment by segment, then the rewards
    // ------------------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        // Runs the vanilla death first, then turns the serpent into its dying phase with every
        // fight system shut down.
        super.die(source);
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        setPhase(Phase.DYING);
        setAnim(ANIM_DEATH);
        deathTicks = 0;
        setDeltaMovement(Vec3.ZERO);
        // experience: none when owned, less for a repeat fight kill
        xpTotal = owned() ? 0
            : (fightBoss ? (OuroborosFight.previouslyKilled(level) ? 500 : 12000) : 2000);
        BossFx.sound(level, axis(), SoundEvents.ENDER_DRAGON_DEATH, 10.0f, 0.6f);
        BossFx.sound(level, axis(), SoundEvents.WARDEN_DEATH, 6.0f, 0.5f);
        triggerAnim("action", "roar");
        // Hazards, the wave and the domain end with the serpent, so nothing keeps hitting during
        // the death animation.
        hazards.clear();
        pending.clear();
        tsunami = null;
        OuroborosDomain.close(this);
        ServerBossEvent b = bar(level);
        if (b != null) {
            b.setProgress(0f);
        }
        if (healer != null) {
            healer.setBeamTarget(null);
        }
        // Living minions are discarded with a burst; the list is then cleared.
        for (java.util.UUID id : minions) { // its summoned spirits go with it
            if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) {
                Fx.explosionVisual(level, e.position().add(0, 1, 0), 0xD654FF, 1.5f);
                e.discard();
            }
        }
        minions.clear();
        JJK.LOGGER.info("[EndBoss] Ouroboros of the Void dies ({}; fight boss {}, killer {})",
            captured ? "captured" : "defeated", fightBoss,
            source.getEntity() == null ? "-" : source.getEntity().getName().getString());
    }

    @Override
    protected void tickDeath() {
        // The counter advances on both sides, but only the server runs the effects and rewards.
        deathTicks++;
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 c = axis();
        // one segment bursts every 5 ticks, tail first
        int n = segments.size();
        int every = 5; // ticks per segment
        // One segment bursts every 5 ticks, tail first: tick 5 takes the tail, and with 22
        // segments the last bursts at tick 110.
        int k = deathTicks / every;
        if (deathTicks % every == 0 && k >= 1 && k <= n) {
            OuroborosSegment s = segments.get(n - k);
            if (!s.isRemoved()) {
                Vec3 at = s.position().add(0, s.getBbHeight() / 2, 0);
                Fx.explosionVisual(level, at, 0xD654FF, 2.2f * s.scale());
                BossFx.blocks(level, at, Fx.UP, Blocks.END_STONE.defaultBlockState(), 8, 0.5f * s.scale(), 0.6f, 90, false);
                BossFx.blocks(level, at, Fx.UP, Blocks.PURPUR_BLOCK.defaultBlockState(), 4, 0.4f * s.scale(), 0.6f, 90, false);
                BossFx.blocks(level, at, Fx.UP, Blocks.OBSIDIAN.defaultBlockState(), 3, 0.4f * s.scale(), 0.6f, 90, false);
                BossFx.sound(level, at, SoundEvents.GENERIC_EXPLODE, 3.0f, 0.6f + random.nextFloat() * 0.2f);
                s.discard();
            }
        }
        // Random beams burst from the head every 3 ticks until tick 111.
        if (deathTicks % 3 == 0 && deathTicks < 112) { // beams bursting from the head
            Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.6, random.nextGaussian()).normalize();
            Fx.beam(level, c, c.add(dir.scale(10 + random.nextInt(10))), 0xD654FF, 0.35f, 8);
        }
        // the head goes slack and sinks toward the ground
        if (deathTicks < 100) {
            rear(null, 2.0);
            double gy = groundY(level, getX(), getZ());
            if (Double.isNaN(gy) || getY() > gy + 6) {
                moveBy(new Vec3(0, -0.12, 0));
            }
        }
        if (deathTicks == 104) {
            Fx.sphere(level, ParticleTypes.REVERSE_PORTAL, c, 9, 140, -0.4f);
            BossFx.sound(level, c, SoundEvents.WARDEN_SONIC_CHARGE, 6.0f, 0.5f);
        }
        if (deathTicks == 112) {
            // the final burst
            Fx.explosionVisual(level, c, 0xD654FF, 9f);
            Fx.shockwave(level, c, Fx.UP, 0xD654FF, 32, 30);
            Fx.shockwave(level, c, new Vec3(1, 0, 0), 0xF6D2FF, 22, 24);    // second shockwave
            BossFx.light(level, c, 0xD654FF, 30.0F, 50);
            BossFx.blocks(level, c, Fx.UP, Blocks.END_STONE.defaultBlockState(), 26, 0.5f, 1.3f, 90, false);
            BossFx.blocks(level, c, Fx.UP, Blocks.OBSIDIAN.defaultBlockState(), 14, 0.45f, 1.2f, 90, false);
            BossFx.sound(level, c, SoundEvents.WARDEN_SONIC_BOOM, 8.0f, 0.5f);
            BossFx.sound(level, c, SoundEvents.GENERIC_EXPLODE, 8.0f, 0.4f);
            Fx.shakeNear(level, c, 160.0, 30);
        }
        // Ten slices of 8% from tick 105 through 150, plus 20% at 150, pay out the total. Example:
        // 12000 pays 960 ten times and 2400, exactly 12000.
        if (deathTicks > 100 && deathTicks % 5 == 0 && xpTotal > 0) {
            ExperienceOrb.award(level, c, Mth.floor(xpTotal * 0.08f));
        }
        // The isRemoved guard keeps the final payout and kill notice to a single run.
        if (deathTicks >= 150 && !isRemoved()) {
            if (xpTotal > 0) {
                ExperienceOrb.award(level, c, Mth.floor(xpTotal * 0.20f));
            }
            if (!owned()) {
                // Players within 200 blocks of the serpent or of the arena centre get the end_boss
                // trigger; owned serpents give none.
                for (ServerPlayer sp : level.players()) {
                    // near the serpent, or near the arena centre
                    if (sp.distanceToSqr(this) < 200.0 * 200.0
                        || sp.position().distanceToSqr(center()) < 200.0 * 200.0) {
                        JJKTrigger.fire(sp, "end_boss");
                    }
                }
            }
            if (fightBoss) {
                OuroborosFight.onKilled(level, this);
            }
            if (ownBar != null) {
                ownBar.removeAllPlayers();
            }
            // Removed as KILLED, so `remove` does not treat it as a discard and start another
            // death.
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // A living wild fight boss discarded without capture, quiet flag or dying phase gets a
        // replacement that dies in its place before this entity goes.
        if (!level().isClientSide()) {
            // a fight boss discarded while alive still dies properly
            if (level() instanceof ServerLevel sl && reason == RemovalReason.DISCARDED
                && fightBoss && !owned() && !captured && !quietRemove && phase != Phase.DYING
                && getHealth() > 0 && !isRemoved()) {
                OuroborosDomain.close(this);
                deathByRemoval(sl);
            }
        }
        // The bar is emptied and, on the server, the crystal beam and every segment are cleared,
        // so the body never outlives the head.
        super.remove(reason);
        if (ownBar != null) {
            ownBar.removeAllPlayers();
        }
        if (!level().isClientSide()) {
            if (healer != null) {
                healer.setBeamTarget(null);
            }
            for (OuroborosSegment s : segments) {
                s.discard(); // the body never outlives its head
            }
        }
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Only fight role, enrage, domain count and a wild serpent's arena centre are saved.
        // Cooldowns and the current phase are not.
        super.addAdditionalSaveData(out);
        out.putBoolean("jjk_fight_boss", fightBoss);
        out.putBoolean("jjk_enraged", enraged());
        out.putInt("jjk_domains", domainsCast);
        if (center != null && !owned()) {
            out.putDouble("jjk_cx", center.x);
            out.putDouble("jjk_cy", center.y);
            out.putDouble("jjk_cz", center.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // A saved centre is restored when its x is present. Missing y or z fall back to 64 and 0.
        super.readAdditionalSaveData(in);
        this.fightBoss = in.getBooleanOr("jjk_fight_boss", false);
        entityData.set(DATA_ENRAGED, in.getBooleanOr("jjk_enraged", false));
        this.domainsCast = in.getIntOr("jjk_domains", 0);
        double cx = in.getDoubleOr("jjk_cx", Double.NaN);
        if (!Double.isNaN(cx)) {
            this.center = new Vec3(cx, in.getDoubleOr("jjk_cy", 64), in.getDoubleOr("jjk_cz", 0));
        }
        // Every reload resumes climbing, with the first action about 60 ticks after it returns to
        // CIRCLE.
        this.phase = Phase.CLIMB;
        this.actionTimer = 60; // the serpent climbs back into the sky after a reload
    }

    // ------------------------------------------------------------------
    // Debug
    // ------------------------------------------------------------------

    public boolean force(String what) {
        // Starts a named phase or action immediately, ignoring cooldowns. Returns false while
        // dying, for an unknown name, or when the action needs a quarry and there is none.
        if (!(level() instanceof ServerLevel level) || phase == Phase.DYING) {
            return false;
        }
        LivingEntity t = target(level);
        switch (what) {
            case "strafe" -> setPhase(Phase.STRAFE);
            case "dive" -> setPhase(Phase.DIVE_WIND);
            case "lances" -> beginCast(Technique.LANCES);
            case "well" -> beginCast(Technique.WELL);
            case "choir" -> beginCast(Technique.CHOIR);
            case "constellation" -> beginCast(Technique.CONSTELLATION);
            case "deluge" -> setPhase(Phase.DELUGE);
            case "hold" -> setPhase(Phase.HOLD);
            // These starters read the quarry's position, so they refuse to start without one.
            case "coil" -> { if (t == null) return false; startCoil(t); }
            case "tsunami" -> { if (t == null) return false; startTsunami(level, t); }
            case "swallow" -> { if (t == null) return false; startSwallow(level, t); }
            case "burrow" -> { if (t == null) return false; startBurrow(level, t.position(), false, false); }
            case "surface" -> { if (t == null) return false; startBurrow(level, t.position(), true, false); }
            case "domain" -> startBurrow(level, center(), false, true);
            case "ring" -> startRing(level);
            case "circle" -> setPhase(Phase.CIRCLE);
            case "enrage" -> { if (!enraged()) enrage(level); }
            default -> { return false; }
        }
        return true;
    }

    /**
     * The enum name of the current phase.
     */
    public String phaseName() {
        return phase.name();
    }

    public List<OuroborosSegment> debugSegments() {
        // An unmodifiable snapshot, so callers cannot change the live body list.
        return List.copyOf(segments);
    }

    // ------------------------------------------------------------------
    // Domain seam
    // ------------------------------------------------------------------

    void addHazard(OuroborosHazards.Hazard h) {
        // Hazards are queued, not started. `OuroborosDomain.echo` sees each one as it is added.
        pending.add(h);
        // the Domain gets a chance to echo every hazard
        OuroborosDomain.echo(this, h);
    }

    // ------------------------------------------------------------------
    // Geckolib
    // ------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The main loop blends over 6 ticks between states. It reads the synced anim value, so the
        // client follows server phase changes.
        controllers.add(new AnimationController<>("main", 6, state ->
            state.setAndContinue(switch (((Ouroboros) state.animatable()).animState()) {
                case ANIM_DEATH -> DEATH;
                case ANIM_BURROW -> BURROW;
                case ANIM_IDLE -> IDLE;
                default -> SWIM;
            })));
        // This controller plays nothing on its own. The server's `triggerAnim` calls name these
        // entries; "domain" reuses the roar animation.
        controllers.add(new AnimationController<Ouroboros>("action", 3, state -> PlayState.STOP)
            .triggerableAnim("roar", RawAnimation.begin().thenPlay("roar"))
            .triggerableAnim("beam", RawAnimation.begin().thenPlay("beam"))
            .triggerableAnim("bite", RawAnimation.begin().thenPlay("bite"))
            .triggerableAnim("domain", RawAnimation.begin().thenPlay("roar")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    static final class Debug {
        /**
         * Reads the JVM system property jjk.autotest once at class load. Every debug log line in
         * this class is gated by it.
         */
        static final boolean LOG = Boolean.getBoolean("jjk.autotest");

        private Debug() {
        }
    }
}
