/*
 * Implements every cursed spirit as one Monster subclass whose stats, AI goals, movement, sounds,
 * particles and animations all branch on a SpiritKind resolved from the entity type. The server
 * tick runs in a fixed order: puppet and stationary kinds return early; the rest set up a
 * technique on the first tick; then tether, burrow and passive abilities, owner following,
 * lifetime expiry, dash and slam timers, scripts, speech and the Mahito and Sukuna logic. Ability
 * timers are package-private fields read and written through SpiritAbilities, Ambush and Morph.
 * Synced data carries climbing, model variant, disguise, puppet and true form to the client. Save
 * data stores the variant, the remaining lifetime, the true-form flag and the anchor yaw.
 */
package com.melberel.jjk.entity.curse;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.CanonBalance;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.ai.EscapeLiquidGoal;
import com.melberel.jjk.entity.ai.FightTether;
import com.melberel.jjk.entity.ai.KeepRangeGoal;
import com.melberel.jjk.entity.ai.SmartAi;
import com.melberel.jjk.entity.ai.Stalk;
import com.melberel.jjk.entity.ai.SwimGoal;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.NpcScripts;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.games.outbreak.OutbreakBoss;
import com.melberel.jjk.item.BossEyeItem;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.idletransfiguration.IdleTransfigurationTechnique;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One entity class for every cursed spirit kind, driven by {@link SpiritKind}.
 */
public class CursedSpirit extends Monster implements GeoEntity {

    /**
     * Written on the server each tick for CLIMB kinds from horizontalCollision and read by
     * onClimbable, so both sides agree on when the spirit climbs a wall.
     */
    private static final EntityDataAccessor<Boolean> CLIMBING =
            SynchedEntityData.defineId(CursedSpirit.class, EntityDataSerializers.BOOLEAN);
    /** Model variant; -1 until assigned. */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(CursedSpirit.class, EntityDataSerializers.INT);
    /** Stationary kinds: still in disguise. */
    private static final EntityDataAccessor<Boolean> DISGUISED =
            SynchedEntityData.defineId(CursedSpirit.class, EntityDataSerializers.BOOLEAN);
    /** Puppet body: intangible and never saved. */
    private static final EntityDataAccessor<Boolean> PUPPET =
            SynchedEntityData.defineId(CursedSpirit.class, EntityDataSerializers.BOOLEAN);
    /** Mahito true form active (entered below 50% HP). */
    private static final EntityDataAccessor<Boolean> TRUE_FORM =
            SynchedEntityData.defineId(CursedSpirit.class, EntityDataSerializers.BOOLEAN);

    /**
     * Looping clips for the "main" controller, which picks between idle and walk every frame.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /**
     * One-shot clips registered as triggerables on the "action" controller; they are started by
     * name through triggerAnim("action", ...).
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");
    private static final RawAnimation DOMAIN = RawAnimation.begin().thenPlay("domain");
    private static final RawAnimation SPECIAL2 = RawAnimation.begin().thenPlay("special2");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("roar");

    /** Client hook: whether a kind has a domain animation. */
    public static Predicate<SpiritKind> hasDomainAnim = k -> false;

    /**
     * GeckoLib per-instance animation state, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Bound in the constructor. */
    private final SpiritKind kind;
    /**
     * Null on the client and for kinds without a boss bar. Every use below checks for null first.
     */
    private final @Nullable ServerBossEvent bossEvent;

    /** Remaining ticks of an active dash. */
    int dashTicks;
    Vec3 dashDir = Vec3.ZERO;
    /**
     * Starts at 40, so the first special waits 40 ticks (two seconds at 20 ticks per second) of
     * SpecialGoal running against a target before SpiritAbilities.use is called.
     */
    int specialCooldown = 40;
    /** Ticks until a pending slam lands; -1 when none. */
    int pendingSlam = -1;

    /**
     * Absolute tickCount at which the spirit dissolves, with 0 meaning no limit. For example,
     * setLifetime(200) at tickCount 50 stores 250.
     */
    private int lifetime;

    int nextCoffin = 60;

    /**
     * Army size cached from IdleTransfigurationTechnique.armySize every 40 ticks in mahitoTick.
     * The villager target filter compares it against MAHITO_ARMY.
     */
    private int army;
    /**
     * Makes Sukuna speak his domain line only once per fight; it is cleared whenever he has no
     * living target.
     */
    private boolean sukunaTaunted;
    int nextAlt = 60;

    // ---- special ability state (server-only) ----
    /** Underground: hidden and intangible. */
    private boolean burrowed;
    int burrowTicks;
    /** Ticks until re-erupting at {@link #eruptAt}. */
    int eruptIn = -1;
    Vec3 eruptAt = Vec3.ZERO;
    int surfacedAt;
    int nextPassive;
    /**
     * When non-null, addAdditionalSaveData writes anchorYaw. On load, anchorYaw falls back to the
     * current yaw if the key is absent.
     */
    @Nullable Vec3 anchor;
    float anchorYaw;
    int ambushCooldown;
    int grabTicks;
    int awakeTicks;
    @Nullable LivingEntity grabbed;

    /** Client hook: hides this spirit on the client when true. */
    public static Predicate<CursedSpirit> clientHidden = cs -> false;

    /**
     * Cap for Mahito's villager hunting: once the cached army reaches 10, his villager target goal
     * stops matching.
     */
    public static final int MAHITO_ARMY = 10;
    /**
     * Shared by the Sukuna boss bar name and the particle colours of his arrival.
     */
    private static final int SUKUNA_RED = 0xD4182B, SUKUNA_DARK = 0x1A0608;

    public CursedSpirit(EntityType<? extends CursedSpirit> type, Level level) {
        super(type, level);
        // The kind must be resolved before anything else here, since every later step reads it. XP
        // example: an xp of 10 gives round(7.5) = 8; an xp of 1 gives round(0.75) = 1; an xp of 0
        // still gives 1 through Math.max.
        this.kind = ModEntities.kindOf(type);
        // Outbreak kinds give no experience; others pay 75% of their XP.
        this.xpReward = kind.isOutbreak() ? 0 : Math.max(1, Math.round(kind.xp() * 0.75f));
        if (kind.flying) {
            // A FlyingMoveControl with a turn limit of 20 and hovering enabled, paired with no
            // gravity so the flyer holds altitude.
            this.moveControl = new FlyingMoveControl(this, 20, true);
            setNoGravity(true);
        }
        // The dragon is scaled up; refresh its hitbox.
        if (kind == SpiritKind.RAINBOW_DRAGON) refreshDimensions();
        // Picks one of three bar styles. Sukuna gets a bold name plus an epithet on a continuous
        // bar. Other bosses get a red bar with 10 notches. Every remaining kind with a bar gets a
        // purple bar with 6 notches.
        this.bossEvent = !kind.hasBossBar() || level.isClientSide() ? null
                : kind == SpiritKind.SUKUNA ? new ServerBossEvent(getUUID(),
                SpiritKind.SUKUNA.nameComponent().withColor(SUKUNA_RED).withStyle(ChatFormatting.BOLD)
                        .append(Component.literal("  ·  ").append(Component.translatable("jjk.boss.sukuna.epithet"))
                                .withColor(0xB0A0A0)),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS)
                : kind.isBoss() ? new ServerBossEvent(getUUID(), kind.nameComponent().withColor(kind.color),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10)
                : new ServerBossEvent(getUUID(), kind.nameComponent().withColor(kind.color),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_6);
        // Only Sukuna's bar requests boss music.
        if (bossEvent != null && kind == SpiritKind.SUKUNA) bossEvent.setPlayBossMusic(true);
    }

    /**
     * Builds the base attributes for one kind from its stat fields. Follow range is 48 for bosses,
     * 40 for prized kinds and 32 otherwise. Knockback resistance steps down from 1.0 for Sukuna to
     * 0 below semi-grade 1. Kinds taller than 2 blocks get a 1.1 step height instead of 0.6.
     */
    public static AttributeSupplier.Builder createAttributes(SpiritKind kind) {
        AttributeSupplier.Builder b = Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, kind.health)
                .add(Attributes.ATTACK_DAMAGE, kind.damage)
                .add(Attributes.MOVEMENT_SPEED, kind.speed)
                .add(Attributes.ARMOR, kind.armor)
                .add(Attributes.FOLLOW_RANGE, kind.isBoss() ? 48 : kind.isPrized() ? 40 : 32)
                .add(Attributes.KNOCKBACK_RESISTANCE, kind == SpiritKind.SUKUNA ? 1.0
                        : kind.isBoss() ? 0.85 : kind.isHuge() ? 0.8
                        : kind.grade.atLeast(Grade.GRADE_1) ? 0.5
                        : kind.grade == Grade.SEMI_GRADE_1 ? 0.3 : 0)
                .add(Attributes.STEP_HEIGHT, kind.height > 2 ? 1.1 : 0.6)
                .add(Attributes.ARMOR_TOUGHNESS, kind.toughness());
        // Flight speed is 1.6 times walking speed; for example, 0.25 becomes 0.4.
        if (kind.flying) b.add(Attributes.FLYING_SPEED, kind.speed * 1.6);
        // Stationary kinds: immovable, short sight.
        if (kind.isStationary()) b.add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.FOLLOW_RANGE, 14);
        // The dragon is three times the normal size.
        if (kind == SpiritKind.RAINBOW_DRAGON) b.add(Attributes.SCALE, 3.0);
        return b;
    }

    /**
     * Falls back to the type lookup because the Mob superclass constructor calls registerGoals
     * before the kind field is assigned.
     */
    public SpiritKind kind() { return kind != null ? kind : ModEntities.kindOf(getType()); }

    /** Owned spirits never count as bosses. */
    public boolean isBoss() { return kind.isBoss() && !Minions.hasOwner(this); }

    // ---- ownership / lifecycle ----

    public void setOwner(@Nullable LivingEntity owner) {
        // Drop any fight tether before reassigning (server only).
        if (!level().isClientSide()) FightTether.release(this);
        // Order matters: the fight tether is dropped, the owner is stored, and then the target is
        // cleared so a newly owned or freed spirit does not keep fighting its old foe.
        Minions.setOwner(this, owner);
        setTarget(null);
        if (owner != null) {
            setPersistenceRequired();
            // Owned spirits leave the boss bar for everyone, and startSeenByPlayer will not add
            // players back while an owner is set.
            if (bossEvent != null) bossEvent.removeAllPlayers();
        }
    }
    public @Nullable LivingEntity ownerEntity() { return Minions.owner(this); }
    public boolean isOwned() { return Minions.hasOwner(this); }

    /**
     * Zero or negative ticks clear the limit. Otherwise the deadline is counted from now, so at
     * tickCount 100 a call with 50 dissolves the spirit at tick 150.
     */
    public void setLifetime(int ticks) { this.lifetime = ticks <= 0 ? 0 : this.tickCount + ticks; }

    /**
     * Decides who cannot be targeted or provoke retaliation. An owned spirit sides with its owner
     * and the owner's allies. Inside a colony an unowned spirit befriends no one. Elsewhere, every
     * unowned spirit is a friend of every other unowned spirit.
     */
    public boolean isFriend(@Nullable Entity other) {
        if (other == null) return false;
        LivingEntity owner = ownerEntity();
        if (owner != null) return other == owner || Aim.isAlly(other, owner);
        if (Colony.in(this)) return false; // inside a colony, an unowned spirit has no friends
        return other instanceof CursedSpirit cs && !cs.isOwned();
    }

    // ---- AI ----

    @Override
    protected void registerGoals() {
        // Runs from the superclass constructor, so the kind is read through kind() rather than the
        // field.
        SpiritKind k = kind();
        // Stationary kinds use the ambush goals only.
        if (k.isStationary()) { Ambush.goals(this, goalSelector, targetSelector); return; }
        // Adds the shared goal set first. The water-kind block below can only strip
        // EscapeLiquidGoal and SwimGoal entries that are already registered at that point.
        SmartAi.configure(this, false);
        SmartAi.addGoals(this, goalSelector, false);
        // Priority 0, so stalking outranks every other goal that uses the same controls.
        goalSelector.addGoal(0, new Stalk.StalkGoal(this));
        goalSelector.addGoal(2, new SpecialGoal());

        // The peeper freezes while watched, then flees.
        if (k == SpiritKind.WINDOW_PEEPER) goalSelector.addGoal(2, new PeepGoal());
        // Water-dwelling kinds stay in water instead of escaping it.
        if (k == SpiritKind.DROWNED_BRIDE || k == SpiritKind.DAGON) {
            goalSelector.removeAllGoals(g -> g instanceof EscapeLiquidGoal
                    || g instanceof SwimGoal);
            // A zero malus lets the pathfinder treat water and its edges as ordinary ground for
            // these kinds.
            setPathfindingMalus(PathType.WATER, 0f);
            setPathfindingMalus(PathType.WATER_BORDER, 0f);
        }
        // Ranged casters keep their distance.
        boolean ranged = rangedCaster(k);
        // The range goal sits at priority 3; for ranged casters, melee drops to priority 4 so
        // holding range wins.
        if (ranged) goalSelector.addGoal(3, new KeepRangeGoal(this, 6, 16));
        // Mahito keeps his distance from vessels.
        if (k == SpiritKind.MAHITO) ranged = true;
        // Mahito's range goal only applies while his target is a vessel; against anything else he
        // closes to melee.
        if (k == SpiritKind.MAHITO) goalSelector.addGoal(3, new KeepRangeGoal(this, 7, 13) {
            @Override public boolean canUse() {
                LivingEntity t = CursedSpirit.this.getTarget();
                return t != null && LoreRules.isVessel(t) && super.canUse();
            }
        });
        // Melee ranks behind the range goal for casters.
        goalSelector.addGoal(ranged ? 4 : 3, new MeleeAttackGoal(this, k.flying ? 1.2 : 1.1, true) {
            @Override public boolean canUse() {
                // Refuses to chase a target standing in lava unless this spirit is fire immune and
                // already within 6 blocks.
                LivingEntity t = CursedSpirit.this.getTarget();
                // Don't chase a target in lava unless fire immune and already close.
                return t != null && (!t.isInLava() || (CursedSpirit.this.fireImmune()
                        && CursedSpirit.this.distanceTo(t) < 6)) && super.canUse();
            }
        });
        // Wandering at priority 5 only runs when no higher-priority movement goal claims the
        // entity.
        goalSelector.addGoal(5, kind().flying
                ? new WaterAvoidingRandomFlyingGoal(this, 0.8)
                : new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Priority 4 shares a tier with melee for casters; it only starts when there is no target,
        // so it does not compete with combat.
        goalSelector.addGoal(4, new FollowOwnerGoal());
        // Priority 1, so being hit overrides proximity-based targeting, except when the attacker
        // counts as a friend.
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override public boolean canUse() {
                LivingEntity attacker = CursedSpirit.this.getLastHurtByMob();
                // A friend's hit never provokes it.
                return super.canUse() && (attacker == null || !CursedSpirit.this.isFriend(attacker));
            }
        });

        // Mahito hunts villagers for his army while it is below the cap.
        if (k == SpiritKind.MAHITO) targetSelector.addGoal(2, wild(
                new NearestAttackableTargetGoal<>(this,
                        AbstractVillager.class, false,
                        (t, l) -> army < MAHITO_ARMY && !Minions.hasOwner(t)
                                && !IdleTransfigurationTechnique.beingReshaped(t)
                                && distanceTo(t) < 28)));
        // Inside a colony: players, sorcerers and other spirits.
        targetSelector.addGoal(2, wild(new NearestAttackableTargetGoal<>(
                this, LivingEntity.class, true,
                (t, l) -> Colony.in(this) && t != this && senses(t) && (t instanceof Player
                        ? !GradeRespect.ignores(this, t)
                        : (t instanceof SorcererNpc
                        || t instanceof CursedSpirit)))));
        // Players it can sense and doesn't ignore.
        targetSelector.addGoal(2, wild(new NearestAttackableTargetGoal<>(
                this, Player.class, true, (t, l) -> senses(t)
                && !GradeRespect.ignores(this, t))));
        // Sorcerer NPCs outside the disaster camp.
        targetSelector.addGoal(2, wild(new NearestAttackableTargetGoal<>(
                this, SorcererNpc.class, true,
                (t, l) -> senses(t) && !NpcRelations.disasterCamp(this, t))));
        // Villagers and iron golems are the lowest-priority prey. The false flag lets villagers be
        // targeted without line of sight, while golems need it.
        targetSelector.addGoal(3, wild(new NearestAttackableTargetGoal<>(
                this, AbstractVillager.class, false)));
        targetSelector.addGoal(3, wild(new NearestAttackableTargetGoal<>(
                this, IronGolem.class, true)));
    }

    /**
     * A target is sensed either by cursed-energy perception or, failing that, by being within 6
     * blocks.
     */
    private boolean senses(LivingEntity t) {
        return LoreRules.perceivableByCursedEnergy(t)
                || distanceTo(t) < 6; // within 6 blocks everything is sensed
    }

    /** Casters that hold range and fire instead of brawling. */
    private static boolean rangedCaster(SpiritKind k) {
        // Hollow monk and Tamamo always count as casters; other flyers and kinds without a
        // technique never do. The rest qualify only through the listed technique names.
        if (k == SpiritKind.HOLLOW_MONK || k == SpiritKind.TAMAMO) return true;
        if (k.flying || k.technique == null) return false;
        return switch (k.technique) {
            case "cursed_speech", "blood_manipulation", "disaster_tides", "disaster_flames", "disaster_plants" -> true;
            default -> false;
        };
    }

    /** Wraps a goal so it only runs while the spirit is unowned. */
    private Goal wild(Goal goal) {
        // Copying the flags makes the goal selector lock the same controls the wrapped goal uses.
        // Checking ownership in both canUse and canContinueToUse stops a running goal on the first
        // tick after the spirit gains an owner.
        return new Goal() {
            { setFlags(goal.getFlags()); }
            @Override public boolean canUse() { return !isOwned() && goal.canUse(); }
            @Override public boolean canContinueToUse() { return !isOwned() && goal.canContinueToUse(); }
            @Override public void start() { goal.start(); }
            @Override public void stop() { goal.stop(); }
            @Override public void tick() { goal.tick(); }
        };
    }

    /** Owned spirits with no target stay near their owner. */
    private final class FollowOwnerGoal extends Goal {
        /**
         * Only MOVE is claimed, so looking and targeting go on while the spirit catches up.
         */
        FollowOwnerGoal() { setFlags(EnumSet.of(Flag.MOVE)); }
        @Override public boolean canUse() {
            LivingEntity o = ownerEntity();
            // Hysteresis keeps the goal from flickering: it starts beyond 6 × roam blocks and
            // keeps running until within 3 × roam. With a roam of 1, it starts past 6 blocks and
            // stops inside 3.
            return o != null && getTarget() == null && distanceTo(o) > 6 * Minions.roam();
        }
        @Override public boolean canContinueToUse() {
            LivingEntity o = ownerEntity();
            return o != null && getTarget() == null && distanceTo(o) > 3 * Minions.roam();
        }
        @Override public void tick() {
            LivingEntity o = ownerEntity();
            // Repaths every 10 ticks instead of every tick, at 1.3 times speed.
            if (o != null && tickCount % 10 == 0) getNavigation().moveTo(o, 1.3);
        }
    }

    /** Flyers get flying navigation, climbers wall-climbing navigation. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        // Also called from the Mob constructor before the kind field exists, so the kind is looked
        // up from the type.
        if (ModEntities.kindOf(getType()).flying) {
            FlyingPathNavigation nav =
                    new FlyingPathNavigation(this, level);
            // Flying navigation is set not to open doors and to float in water.
            nav.setCanOpenDoors(false);
            nav.setCanFloat(true);
            return nav;
        }
        // CLIMB kinds need wall-climbing paths; the CLIMBING flag updated in tick makes
        // onClimbable let them scale the wall.
        if (ModEntities.kindOf(getType()).special == SpiritKind.Special.CLIMB) {
            return new WallClimberNavigation(this, level);
        }
        return super.createNavigation(level);
    }

    /** Uses the kind's special ability whenever its cooldown runs out. */
    private final class SpecialGoal extends Goal {
        /**
         * Claims no flags, so it runs alongside movement and look goals. requiresUpdateEveryTick
         * makes the cooldown count down once per tick.
         */
        SpecialGoal() { setFlags(EnumSet.noneOf(Flag.class)); }
        @Override public boolean canUse() {
            return kind().special != SpiritKind.Special.NONE && getTarget() != null && getTarget().isAlive();
        }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void tick() {
            LivingEntity target = getTarget();
            if (target == null || !(level() instanceof ServerLevel sl)) return;
            // The cooldown only counts down while this goal runs, which needs a living target, so
            // time spent without a target does not shorten it.
            if (specialCooldown > 0) { specialCooldown--; return; }
            int cd = SpiritAbilities.use(CursedSpirit.this, target, sl);
            // A result of zero or less leaves the cooldown at 0, so the ability is attempted again
            // next tick.
            if (cd > 0) specialCooldown = cd;
        }
    }

    /** Window peeper: freezes while stared at, then runs away. */
    private final class PeepGoal extends Goal {
        /**
         * stare counts the frozen phase and flee the running phase; canContinueToUse keeps the
         * goal alive while either is positive, even after the target looks away.
         */
        private int stare, flee;
        PeepGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }
        @Override public boolean canUse() {
            LivingEntity t = getTarget();
            // Starts only against a living target within 24 blocks that is watching with the 0.80
            // threshold, and never while owned.
            return t != null && t.isAlive() && !isOwned() && distanceTo(t) < 24
                    && SpiritAbilities.watchedBy(t, CursedSpirit.this, 0.80);
        }
        @Override public boolean canContinueToUse() {
            LivingEntity t = getTarget();
            return t != null && t.isAlive() && (stare > 0 || flee > 0
                    || SpiritAbilities.watchedBy(t, CursedSpirit.this, 0.80));
        }
        /**
         * Freezes for 8 to 21 ticks (nextInt(14) gives 0 to 13), stops moving, and fires the
         * spotted effect once on start.
         */
        @Override public void start() { stare = 8 + getRandom().nextInt(14); flee = 0; getNavigation().stop(); if (level() instanceof ServerLevel sl) SpiritAbilities.peepSpotted(CursedSpirit.this, sl); }
        @Override public void tick() {
            LivingEntity t = getTarget(); if (t == null) return;
            getLookControl().setLookAt(t, 60, 60);
            // While frozen it keeps the navigation stopped. When stare reaches 0, a flee of 30 to
            // 49 ticks begins.
            if (stare > 0) { getNavigation().stop(); if (--stare == 0) flee = 30 + getRandom().nextInt(20); return; }
            if (flee > 0) flee--;
            // Once more than 16 blocks away it stops and waits rather than running further.
            if (distanceTo(t) > 16) { getNavigation().stop(); return; }
            if (getNavigation().isDone()) {
                // Picks a fresh random spot away from the target only when the previous path is
                // finished, then runs there at 1.5 times speed.
                Vec3 away = DefaultRandomPos.getPosAway(CursedSpirit.this, 14, 6, t.position());
                if (away != null) getNavigation().moveTo(away.x, away.y, away.z, 1.5);
            }
        }
        /**
         * Clears both counters so the next start begins a fresh freeze.
         */
        @Override public void stop() { stare = 0; flee = 0; }
    }

    // ---- combat ----

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Returning false means no hit landed, so no damage and no on-hit effects.
        if (burrowed || isPuppet()) return false; // burrowed or puppet: no melee
        // The peeper will not claw you while you watch it.
        if (kind == SpiritKind.WINDOW_PEEPER && target instanceof LivingEntity le
                && SpiritAbilities.watchedBy(le, this, 0.30)) return false;
        // Mahito transfigures unowned villagers instead of hitting them.
        if (kind == SpiritKind.MAHITO && target instanceof AbstractVillager v && !Minions.hasOwner(v)) {
            // The hit is replaced by transfiguration, and the target is cleared. Returning true
            // reports the attack as landed.
            triggerAnim("action", "special");
            IdleTransfigurationTechnique.transfigureHuman(this, v, isOwned() ? 1800 : 0, 8);
            setTarget(null); return true;
        }
        boolean hit = super.doHurtTarget(level, target);
        // The attack clip plays whether or not the hit connected.
        triggerAnim("action", "attack");
        // Kind-specific on-hit effects.
        if (hit && target instanceof LivingEntity living)
            SpiritAbilities.onMeleeHit(this, living, level);
        return hit;
    }

    // ---- tick ----

    @Override
    public void tick() {
        // The superclass tick runs first on both sides; the client then only emits its aura.
        super.tick();
        if (level().isClientSide()) {
            clientAura();
            return;
        }
        // Puppet bodies run only Morph.puppetTick and skip everything below, including variant
        // assignment.
        if (isPuppet()) { Morph.puppetTick(this); return; }
        // The synced default of -1 marks an unset variant; a value rolled in finalizeSpawn or
        // loaded from disk is kept, otherwise one is derived from the UUID.
        if (entityData.get(VARIANT) < 0) entityData.set(VARIANT, CurseVariants.fromUuid(getUUID()));
        // Stationary kinds hand the whole tick to Ambush and skip technique setup, tether,
        // ownership and lifetime handling.
        if (kind.isStationary() && level() instanceof ServerLevel sl) { Ambush.tick(this, sl); return; }
        // First tick: assign the kind's technique.
        if (tickCount == 1) {
            // tickCount is 1 on the first tick after spawning or loading, so this also runs after
            // every reload. setupTechnique returns early when a technique is already set.
            setupTechnique();
            // Burrowers spawned without gravity erupt at the surface.
            if ((kind.special == SpiritKind.Special.BURROW
                    || kind.special == SpiritKind.Special.SANDSTORM)
                    && isNoGravity() && !kind.flying && level() instanceof ServerLevel sl) {
                // Searches for the surface starting 12 blocks above, with 16 as the search limit,
                // and erupts on top of it. If nothing is found, it erupts where it stands.
                BlockPos top = Destruction.surface(sl, blockPosition().above(12), 16);
                SpiritAbilities.erupt(this, sl, top == null ? position() : new Vec3(getX(), top.getY() + 1, getZ()));
            }
        }
        if (!burrowed && !(kind == SpiritKind.MANTA
                && getControllingPassenger() != null)) // no tether on a ridden mount
            FightTether.tick(this);
        // Burrow handling runs every tick while underground, in addition to the passive tick
        // below.
        if (burrowed && level() instanceof ServerLevel sl) SpiritAbilities.burrowTick(this, sl);
        if (level() instanceof ServerLevel sl) SpiritAbilities.passiveTick(this, sl);
        // A ridden manta drops its target and any dash.
        if (kind == SpiritKind.MANTA && getControllingPassenger() != null) {
            // Together with the setTarget override and the travel override, this keeps a ridden
            // manta from fighting.
            setTarget(null);
            dashTicks = 0;
        }
        if (isOwned()) {
            if (ownerEntity() == null) { // owner gone: dissolve
                // Returns every tick while the owner is missing, so nothing below runs. The spirit
                // dissolves only once it has existed for more than 20 ticks.
                if (tickCount > 20) dissolve();
                return;
            }
            // Follow the owner's target and keep up with the owner.
            if (tickCount % 5 == 0) Minions.updateTarget(this);
            // Every 20 ticks, a spirit that has fallen more than 32 × roam blocks behind is
            // brought back to its owner through Minions.catchUp.
            if (tickCount % 20 == 0) Minions.catchUp(this, 32.0 * Minions.roam());
            if (getTarget() != null && isFriend(getTarget())) setTarget(null);
        }
        // Expiry dissolves the spirit without dying, so no loot or death sound.
        if (lifetime > 0 && tickCount >= lifetime) { dissolve(); return; }
        if (kind.special == SpiritKind.Special.CLIMB) entityData.set(CLIMBING, horizontalCollision);
        // The dash lasts dashTicks ticks, and dashTick runs once per remaining tick.
        if (dashTicks > 0 && level() instanceof ServerLevel sl) {
            dashTicks--;
            SpiritAbilities.dashTick(this, sl);
        }
        // Counts down only from positive values and fires once on reaching 0; the -1 idle value
        // never triggers. A slam set to 3 lands on the third tick after.
        if (pendingSlam > 0 && --pendingSlam == 0 && level() instanceof ServerLevel sl)
            SpiritAbilities.slamLand(this, sl);
        if (level() instanceof ServerLevel sl) {
            NpcScripts.spiritTick(this, sl);
            Speech.tick(this);
            Stalk.tick(this);
            // Scripts or speech may discard the entity, and the class-specific logic below must
            // not run on a removed spirit.
            if (isRemoved()) return; // a script may have removed it
            if (kind == SpiritKind.MAHITO && !isOwned() && !NpcScripts.isClone(this)) mahitoTick(sl);
            if (kind == SpiritKind.SUKUNA) sukunaTick(sl);
            // Runs once every 20 ticks, on ticks 7, 27, 47 and so on, offset from the other
            // periodic checks.
            if (tickCount % 20 == 7) domainVsInfinity(sl);
        }
    }

    // ================= Mahito / Sukuna progression =================

    private void mahitoTick(ServerLevel level) {
        // Below half health Mahito enters his true form.
        if (!isTrueForm() && getHealth() <= getMaxHealth() * 0.5f) enterTrueForm(level);
        // Keep the true-form move on cooldown.
        if (tickCount % 10 == 0) {
            // Every 10 ticks the true-form move's cooldown is raised back to 20 if it has dropped
            // lower, so it is never cast as a normal move; the form comes only from the health
            // check above.
            SorcererData td = getData(ModAttachments.SORCERER);
            if (td.cooldown("idle_transfiguration/true_form") < 20)
                td.setCooldown("idle_transfiguration/true_form", 20);
        }
        // The true-form check above still runs under peaceful rules; army counting and the vessel
        // tactics below do not.
        if (PeacefulRules.on(level)) return;
        if (tickCount % 40 == 0) army = IdleTransfigurationTechnique.armySize(this);
        // Against a vessel: hold back transfigure and the domain, cast the horde instead.
        LivingEntity target = getTarget();
        // Against a vessel, every 10 ticks transfigure and the domain are pinned at 20 or more
        // ticks of cooldown, leaving the horde as his option.
        if (target != null && LoreRules.isVessel(target) && tickCount % 10 == 0) {
            SorcererData d = getData(ModAttachments.SORCERER);
            String key = "idle_transfiguration/transfigure";
            if (d.cooldown(key) < 20) d.setCooldown(key, 20);
            if (d.domainCooldown() < 20) d.setDomainCooldown(20);
            MoveRef horde = new MoveRef("idle_transfiguration", "transfigured_horde");
            Move hm = horde.resolve();
            // Casts only when the horde move resolves, is unlocked and off cooldown, and nothing
            // is charging, held, stunned or burned out.
            if (hm != null && d.unlocked(hm) && d.cooldown(horde.key()) <= 0
                    && d.charging().isEmpty() && d.held == null
                    && d.stun() <= 0 && d.burnout() <= 0) {
                triggerAnim("action", "special");
                Casting.press(this, d, horde, target);
            }
        }
    }

    /**
     * Read from synced data, so the client also knows the form, for example for rendering.
     */
    public boolean isTrueForm() { return entityData.get(TRUE_FORM); }

    /**
     * Fixed modifier ids let addOrUpdateTransientModifier replace rather than stack on a repeat
     * call. Transient modifiers are not saved, which is why load reapplies them.
     */
    private static final Identifier TRUE_SCALE = JJK.id("mahito_true_scale");
    private static final Identifier TRUE_DAMAGE = JJK.id("mahito_true_damage");
    private static final Identifier TRUE_SPEED = JJK.id("mahito_true_speed");
    private static final Identifier TRUE_ARMOR = JJK.id("mahito_true_armor");

    /**
     * Counts leaps started in mid-air; it resets on touching ground and caps air leaps at 2.
     */
    private int sukunaAirJumps;

    public static final float SPECIAL_FINGER_CHANCE = 0.7f;

    /**
     * Lazily built once and shared by all spirits on the client.
     */
    private static @Nullable ParticleOptions curseWisp;

    public static final float MAHITO_BODY_TAKEN = 0.1f;

    static {
        JJK.LOGGER.debug("Cursed spirits ready");
    }

    /**
     * Does nothing if already in true form. The flag is set before the modifiers so a repeat call
     * exits early. The heal is 10% of max health: 40 for a max of 400.
     */
    public void enterTrueForm(ServerLevel level) {
        if (isTrueForm()) return;
        entityData.set(TRUE_FORM, true);
        applyTrueForm();
        heal(getMaxHealth() * 0.1f);
        IdleTransfigurationTechnique.trueFormBurst(level, this);
        triggerAnim("action", "special");
    }

    private void applyTrueForm() {
        // ADD_MULTIPLIED_BASE adds a share of the base value: 0.15 raises a scale of 1.0 to 1.15,
        // and 0.4 raises attack damage of 10 to 14. Armor gains a flat 6.
        add(Attributes.SCALE, TRUE_SCALE, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        add(Attributes.ATTACK_DAMAGE, TRUE_DAMAGE, 0.4, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        add(Attributes.MOVEMENT_SPEED, TRUE_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        add(Attributes.ARMOR, TRUE_ARMOR, 6.0, AttributeModifier.Operation.ADD_VALUE);
    }

    private void add(Holder<Attribute> a,
        Identifier id, double amount, AttributeModifier.Operation op) {
        // Silently skips an attribute this entity lacks.
        AttributeInstance inst = getAttribute(a);
        if (inst != null) inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
    }

    /** Against a Limitless user, answer with a domain expansion. */
    private void domainVsInfinity(ServerLevel level) {
        // Answers only a living target whose sorcerer data includes the limitless technique.
        LivingEntity t = getTarget();
        if (t == null || !t.isAlive() || !t.hasData(ModAttachments.SORCERER)
                || !t.getData(ModAttachments.SORCERER).hasTechnique("limitless")) return;
        SorcererData d = getData(ModAttachments.SORCERER);
        // Needs an unlocked domain with a domain technique, no domain cooldown, no burnout and no
        // stun.
        if (!d.domainUnlocked() || d.domainTechnique() == null || d.domainCooldown() > 0
                || d.burnout() > 0 || d.stun() > 0) return;
        // No second domain while one is open, and only against a target seen within 20 blocks.
        if (DomainManager.domainOf(this) != null
                || distanceTo(t) > 20 || !getSensing().hasLineOfSight(t)) return;
        // Checks run every 20 ticks, so once every condition holds an attempt comes on average
        // every 60 ticks.
        if (getRandom().nextInt(3) != 0) return; // one chance in three
        // Expansion also has to pass DomainManager.lastResort.
        if (!DomainManager.lastResort(this)) return;
        triggerAnim("action", "special");
        DomainManager.tryExpand(this);
    }

    // ================= Sukuna — Malevolent Shrine =================

    private void sukunaTick(ServerLevel level) {
        // Sukuna's combat loop runs every server tick while he exists, whether or not he is owned.
        SorcererData d = getData(ModAttachments.SORCERER);
        LivingEntity target = getTarget();
        // Below 60% health he regenerates every 20 ticks. The base amount is 0.6% of max health,
        // passed through CanonBalance.rct; a max of 500 gives 3.
        if (tickCount % 20 == 0 && getHealth() < getMaxHealth() * 0.6f) {
            heal(CanonBalance.rct(this, target, getMaxHealth() * 0.006f));
            Fx.helix(level, Fx.dust(0xF0E8E8, 0.8f),
                    position(), 0.5, getBbHeight(), 12);
        }
        // With no living target, the taunt is rearmed for the next fight, he is marked rested, and
        // no attack logic runs.
        if (target == null || !target.isAlive()) {
            sukunaTaunted = false; // reset the taunt for a fresh fight
            CanonBalance.rested(this);
            return;
        }
        double dist = distanceTo(target);
        // The leap check runs before the domain check on every tick he has a target.
        sukunaLeap(level, target, dist);
        // As a last resort, expand the domain, taunting once per fight.
        if (tickCount % 20 == 0 && DomainManager.lastResort(this)
                && DomainManager.domainOf(this) == null
                && d.domainCooldown() <= 0 && d.burnout() <= 0 && dist < 22) {
            // The taunt is spoken only on the first expansion attempt of a fight.
            if (!sukunaTaunted) {
                sukunaTaunted = true;
                sukunaSay(level, getRandom().nextBoolean()
                        ? "Stand proud. You were strong enough to make me use this."
                        : "Know your place.");
            }
            // Returns after the attempt, so no shrine move is tried in the same tick.
            DomainManager.tryExpand(this);
            return;
        }
        // Shrine moves by range: cleave up close, dismantle on sight, lunge to close in.
        if (tickCount % 22 != 0 || d.stun() > 0 || d.burnout() > 0
                || !d.charging().isEmpty() || d.held != null) return;
        // Every 22 ticks at most one shrine move is tried, in this order: cleave under 4.5 blocks,
        // dismantle within 26 with sight, lunge between 9 and 20 with sight. The first move that
        // casts ends the tick.
        boolean sees = getSensing().hasLineOfSight(target);
        if (dist < 4.5 && shrine(d, "cleave", target)) return;
        if (sees && dist < 26 && shrine(d, "dismantle", target)) return;
        if (dist > 9 && dist < 20 && sees && shrine(d, "lunge", target)) return;
    }

    /** Leaps at targets from 6 to 34 blocks away (64 when out of sight). */
    private void sukunaLeap(ServerLevel level, LivingEntity target, double dist) {
        // Touching ground restores both air leaps.
        if (onGround()) sukunaAirJumps = 0;
        // Counts as airborne only while falling or near the apex, with vertical speed under 0.1.
        boolean air = !onGround() && getDeltaMovement().y < 0.1;
        // Leaps only at targets 6 or more blocks away and at most 34 (or 64 without line of
        // sight). Checks happen on ticks where tickCount % 10 is 3.
        if (dist < 6 || dist > (getSensing().hasLineOfSight(target) ? 34 : 64)) return;
        if (tickCount % 10 != 3) return;
        // From the ground at random, or up to two more leaps while falling.
        if (!(onGround() && getRandom().nextInt(3) == 0 || air && sukunaAirJumps < 2)) return;
        if (air) sukunaAirJumps++;
        Vec3 to = target.position().subtract(position());
        Vec3 flat = new Vec3(to.x, 0, to.z).normalize();
        // Horizontal push grows with distance and caps at 1.9: at 10 blocks 0.6 + 0.7 = 1.3; from
        // about 18.6 blocks on it is 1.9.
        double push = Math.min(1.9, 0.6 + dist * 0.07);
        // An air leap lifts a flat 0.55. From the ground the lift is 0.75 plus 0.05 per block the
        // target stands higher; 4 blocks higher gives 0.95.
        double up = air ? 0.55 : 0.75 + Math.max(0, target.getY() - getY()) * 0.05;
        Aim.push(this, new Vec3(flat.x * push, up, flat.z * push));
        triggerAnim("action", "special");
        Vec3 at = position();
        Fx.ring(level, Fx.dust(0xD4182B, 1.4f),
                at.add(0, 0.1, 0), new Vec3(0, 1, 0), 1.2, 24, 0.3f);
        Fx.spawn(level, ParticleTypes.CLOUD, at, 8, 0.4, 0.05);
        Fx.sound(level, at,
                air ? SoundEvents.BREEZE_JUMP : SoundEvents.RAVAGER_STEP,
                1.2f, air ? 0.6f : 0.8f);
        // Clears accumulated fall distance so the leap itself does not lead to fall damage on
        // landing.
        resetFallDistance();
    }

    /**
     * Returns false when the move is missing, locked or cooling down, so sukunaTick can try the
     * next move in the same tick.
     */
    private boolean shrine(SorcererData d, String move, LivingEntity target) {
        MoveRef ref =
                new MoveRef("shrine", move);
        Move m = ref.resolve();
        if (m == null || !d.unlocked(m) || d.cooldown(ref.key()) > 0) return false;
        triggerAnim("action", "special");
        Casting.press(this, d, ref, target);
        return true;
    }

    /** Sukuna's spoken lines. */
    private void sukunaSay(ServerLevel level, String line) {
        Speech.say(this, line);
    }

    /** Sukuna's arrival: lightning, effects, and a chat message to nearby players. */
    private void announceSukuna(ServerLevel level) {
        // Delayed one tick and guarded by isAlive, so a Sukuna removed right after spawning
        // produces no arrival.
        Scheduler.later(1, () -> {
            if (!isAlive()) return;
            Vec3 at = position();
            // The bolt is visual only.
            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT
                    .create(level, EntitySpawnReason.TRIGGERED);
            if (bolt != null) {
                bolt.snapTo(at);
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
            Fx.ring(level, Fx.dust(SUKUNA_RED, 2.5f),
                    at.add(0, 0.2, 0), new Vec3(0, 1, 0), 1.5, 90, 0.9f);
            Fx.ring(level, Fx.dust(SUKUNA_DARK, 2f),
                    at.add(0, 0.5, 0), new Vec3(0, 1, 0), 1.0, 60, 0.6f);
            Fx.cracks(level, Fx.dust(SUKUNA_RED, 1.5f),
                    at.add(0, 0.1, 0), 9, 12);
            Fx.spawn(level, ParticleTypes.LARGE_SMOKE, at.add(0, 1, 0), 30, 1.0, 0.05);
            Fx.sound(level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 4f, 0.5f);
            Fx.sound(level, at, SoundEvents.WITCH_CELEBRATE, 3f, 0.5f);
            // Two more sounds follow at 5 and 9 ticks, played at the position captured when the
            // arrival began.
            Scheduler.later(5, () ->
                    Fx.sound(level, at, SoundEvents.WITCH_CELEBRATE, 3f, 0.42f));
            Scheduler.later(9, () ->
                    Fx.sound(level, at, SoundEvents.WARDEN_ROAR, 3f, 0.6f));
            Fx.shakeNear(level, at, 96, 30);
            Fx.flashNear(level, at, 64, SUKUNA_RED, 8);
            Component title = SpiritKind.SUKUNA.nameComponent().withColor(SUKUNA_RED)
                    .withStyle(ChatFormatting.BOLD);
            Component.translatable("jjk.boss.sukuna.awakened").withColor(0xB8A8A8);
            // Players more than 256 blocks away are skipped. Each nearer player gets the chat line
            // and two sounds at their own position.
            for (ServerPlayer p : level.players()) {
                double dist = p.distanceTo(this);
                if (dist > 256) continue;
                p.sendSystemMessage(Component.literal("☠ ").withColor(SUKUNA_RED)
                        .append(Component.translatable("jjk.boss.sukuna.awakened_chat", title)
                                .withStyle(ChatFormatting.DARK_RED)));
                Fx.sound(level, p.position(), SoundEvents.ENDER_DRAGON_GROWL, 0.9f, 0.5f);
                Fx.sound(level, p.position(), SoundEvents.WITHER_SPAWN, 0.7f, 0.5f);
                // Within 48 blocks, slowness for 60 ticks at amplifier 0, with the ambient and
                // particle flags off.
                if (dist < 48) p.addEffect(new MobEffectInstance(
                        MobEffects.SLOWNESS, 60, 0, false, false));
            }
        });
    }

    /** Finger drop chance: finger bearers and special grades, from the config. */
    public static float fingerChance(SpiritKind k) {
        // Chances come from the config; when the config is not loaded yet, the
        // IllegalStateException path gives 0.33 for finger bearers and 0 for everything else.
        try {
            if (k == SpiritKind.FINGER_BEARER) return ((Double) Config.FINGER_BEARER_FINGER.get()).floatValue();
            // Kinds below special grade never drop a finger through this chance.
            if (!k.grade.atLeast(Grade.SPECIAL)) return 0;
            return ((Double) Config.SPECIAL_GRADE_FINGER.get()).floatValue();
        } catch (IllegalStateException notLoaded) { return k == SpiritKind.FINGER_BEARER ? 0.33f : 0; }
    }

    // ================= cleanup / loot =================

    @Override
    public void die(DamageSource source) {
        // Script bookkeeping for swapped spirits runs before the vanilla death handling.
        if (level() instanceof ServerLevel sl) NpcScripts.swapDied(this, sl);
        super.die(source);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        // Vanilla drops come first; swaps and clones then skip fingers, mimic collapse and boss
        // eyes.
        super.dropCustomDeathLoot(level, source, killedByPlayer);
        // Swaps and clones drop nothing.
        if (NpcScripts.isSwap(this) || NpcScripts.isClone(this)) return;
        // An unowned Sukuna drops 1 or 2 fingers whoever kills him. Other unowned kinds need a
        // player kill and a successful roll against fingerChance.
        if (kind == SpiritKind.SUKUNA && !isOwned()) spawnAtLocation(level, new ItemStack(ModItems.SUKUNA_FINGER.get(), 1 + random.nextInt(2)));
        else if (!isOwned() && killedByPlayer && random.nextFloat() < fingerChance(kind))
            spawnAtLocation(level, new ItemStack(ModItems.SUKUNA_FINGER.get()));
        // A chest mimic's death also collapses mimic chests through MimicChests.
        if (kind == SpiritKind.CHEST_MIMIC) MimicChests.collapse(this, level);
        BossEyeItem.drop(this, level);
    }

    // ---- boss bars ----

    @Override
    public void setHealth(float health) {
        super.setHealth(health);
        // Updating on every health change keeps the bar current between AI steps.
        if (bossEvent != null) bossEvent.setProgress(getHealth() / getMaxHealth());
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Also refreshed every AI step, which catches max-health changes that do not pass through
        // setHealth.
        if (bossEvent != null) bossEvent.setProgress(getHealth() / getMaxHealth());
        if (kind.isOutbreak()) OutbreakBoss.tick(this, level);
        // Mahito steers his clones.
        if (kind == SpiritKind.MAHITO)
            NpcScripts.cloneSteer(this);
    }

    // ---- tick helpers ----

    /** Gives a kind with a technique its sorcerer data on the first tick (clones excluded). */
    private void setupTechnique() {
        // Skipped for kinds without a technique and for clones. A spirit that already has a
        // technique keeps it, so a reload does not overwrite its data.
        if (kind.technique == null || NpcScripts.isClone(this)) return;
        SorcererData d = getData(ModAttachments.SORCERER);
        if (d.hasTechnique()) return;
        d.setMob(true);
        d.setAwakened(true);
        d.setTechniques(List.of(kind.technique));
        d.setLevel(kind.sorcererLevel());
    }

    /** Vanishes in ink and smoke. */
    public void dissolve() {
        if (level() instanceof ServerLevel sl) {
            // Ink count grows with width: 20 motes for a width of 1, 40 for a width of 3.
            Fx.spawn(sl, ParticleTypes.SQUID_INK,
                    position().add(0, getBbHeight() * 0.5, 0), (int) (10 + getBbWidth() * 10), getBbWidth() * 0.4, 0.05);
            Fx.spawn(sl, ParticleTypes.LARGE_SMOKE,
                    position().add(0, getBbHeight() * 0.5, 0), 6, getBbWidth() * 0.4, 0.02);
        }
        // Discarding skips death entirely, so no loot and no death events.
        discard();
    }

    /** Client: dust rises from a dying, visible spirit. */
    @Override
    protected void tickDeath() {
        super.tickDeath();
        // Disguised or invisible spirits die without the dust.
        if (level().isClientSide() && !isInvisible() && !isDisguised()) exorcismDust();
    }

    /** Dark motes rising off a dying spirit; the count scales with its size. */
    private void exorcismDust() {
        float w = getBbWidth(), h = getBbHeight();
        // Mote count is 3 plus the truncated w × h × 2.5, capped at 18: 0.6 × 1.8 gives 5, and 2 ×
        // 4 gives 18.
        int n = Math.min(18, 3 + (int) (w * h * 2.5f));
        // k grows from 0 by 1 every 20 ticks of deathTime. As it rises, the lowest spawn height
        // climbs; at k = 1 motes appear between 60% and 100% of body height.
        float k = deathTime / 20f;
        for (int i = 0; i < n; i++) {
            double x = getX() + (random.nextDouble() - 0.5) * w * 1.1;
            double y = getY() + h * Math.min(1.0, k * 0.6 + random.nextDouble() * (1 - k * 0.6));
            double z = getZ() + (random.nextDouble() - 0.5) * w * 1.1;
            // One mote in five uses the pale colour pair; the rest pick one of three darker
            // shades.
            boolean pale = random.nextInt(5) == 0; // one in five is pale
            int c = pale ? 0x6A6470 : 0x141018 + random.nextInt(3) * 0x0A080C;
            level().addParticle(Fx.particle(FxKind.MOTE).color(c).to(pale ? 0x3A3640 : 0x2A2430)
                    .size(0.05f + random.nextFloat() * 0.05f * Math.max(1, w)).life(30 + random.nextInt(25))
                    .gravity(-0.025f).drag(0.97f).dark().flags(2048).build(),
                    x, y, z, (random.nextDouble() - 0.5) * 0.03, 0.02 + random.nextDouble() * 0.04,
                    (random.nextDouble() - 0.5) * 0.03);
        }
    }

    /**
     * Runs each client tick and emits at most one aura particle.
     */
    private void clientAura() {
        if (isInvisible() || kind == SpiritKind.WINDOW_PEEPER
                || isDisguised()) return;
        // Puppets show only a third of the aura.
        if (isPuppet() && random.nextInt(3) != 0) return;
        // Emission chance per tick: every tick for bosses, one in three for grade 2 and up, one in
        // eight otherwise.
        int rate = kind.isBoss() ? 1 : kind.grade.atLeast(Grade.GRADE_2) ? 3 : 8;
        if (random.nextInt(rate) != 0) return;
        double x = getX() + (random.nextDouble() - 0.5) * getBbWidth() * 1.4;
        double y = getY() + random.nextDouble() * getBbHeight();
        double z = getZ() + (random.nextDouble() - 0.5) * getBbWidth() * 1.4;
        ParticleOptions p = switch (kind) {
            case JOGO -> random.nextBoolean() ? Fx.cursedFire(0.16f, 8) : ParticleTypes.SMALL_FLAME;
            case HANAMI -> random.nextBoolean() ? ParticleTypes.CHERRY_LEAVES : ParticleTypes.SPORE_BLOSSOM_AIR;
            case MAHITO, TRANSFIGURED -> ParticleTypes.SOUL;
            case DAGON, RAINBOW_DRAGON -> ParticleTypes.DRIPPING_WATER;
            case KUROURUSHI, HANGING_CURSE -> ParticleTypes.ASH;
            case TAMAMO -> ParticleTypes.SOUL_FIRE_FLAME;
            case HOLLOW_MONK, HAPINA_CURSE -> ParticleTypes.ENCHANT;
            case CINDER_WRAITH -> random.nextInt(3) == 0 ? Fx.cursedFire(0.10f, 7) : ParticleTypes.ASH;
            case MAGMA_GLUTTON -> random.nextBoolean() ? ParticleTypes.DRIPPING_LAVA : ParticleTypes.SMOKE;
            case VOID_WATCHER, VOIDMAW -> ParticleTypes.PORTAL;
            case DROWNED_BRIDE -> ParticleTypes.DRIPPING_WATER;
            case BOG_MOTHER -> random.nextBoolean()
                    ? ParticleTypes.FALLING_SPORE_BLOSSOM
                    : Fx.dust(0x3A3420, 0.9f);
            case YUKI_ONNA -> ParticleTypes.SNOWFLAKE;
            case SAND_HUSK -> new BlockParticleOption(
                    ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState());
            // Any kind without its own case uses soul-fire for bosses and the shared wisp
            // otherwise.
            default -> kind.isBoss() ? ParticleTypes.SOUL_FIRE_FLAME : curseWisp();
        };
        level().addParticle(p, x, y, z, 0, 0.02, 0);
    }

    private static ParticleOptions curseWisp() {
        // Built on the first call and reused by every later one.
        return curseWisp == null ? (curseWisp = Fx.particle(FxKind.WISP).color(0x8A2BE2).to(0x3A1260)
                .size(0.11f, 0.02f).life(16).gravity(-0.03f).inked().build()) : curseWisp;
    }

    @Override
    public boolean onClimbable() {
        // Reads the synced flag, so client and server agree on climbing.
        return entityData.get(CLIMBING);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // VARIANT starts at -1 so tick can assign it. DISGUISED starts true so stationary kinds
        // spawn hidden; isDisguised ignores it for other kinds.
        builder.define(CLIMBING, false);
        builder.define(VARIANT, -1);
        builder.define(DISGUISED, true);
        builder.define(PUPPET, false);
        builder.define(TRUE_FORM, false);
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource damageSource) {
        // Fall damage applies only to walkers that are not climbers and whose grade ordinal is
        // below GRADE_1's.
        return !kind.flying && kind.special != SpiritKind.Special.CLIMB && kind.grade.ordinal() < Grade.GRADE_1.ordinal()
                && super.causeFallDamage(fallDistance, damageModifier, damageSource);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Poison and wither are refused outright; everything else follows the vanilla rules.
        if (effect.is(MobEffects.POISON) || effect.is(MobEffects.WITHER)) return false;
        return super.canBeAffected(effect);
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // Unowned stationary kinds despawn only past 56 blocks. Unowned boss-bar kinds never
        // despawn within 96 blocks. Bosses never despawn through this method.
        if (kind.isStationary()) return !isOwned() && distSqr > 56 * 56;
        if (kind.hasBossBar() && !isOwned() && distSqr < 96 * 96) return false;
        return !isBoss() && super.removeWhenFarAway(distSqr);
    }

    public boolean isBurrowed() { return burrowed; }

    /**
     * Burrowing hides the spirit, turns off collision and gravity, and halts it. Surfacing
     * restores gravity except for flyers, which stay weightless.
     */
    void setBurrowed(boolean b) {
        burrowed = b;
        setInvisible(b);
        noPhysics = b;
        setNoGravity(b || kind.flying);
        if (b) { getNavigation().stop(); setDeltaMovement(Vec3.ZERO); }
    }

    // ================= hooks =================

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Burrowed and puppet spirits take only damage that bypasses invulnerability.
        if (burrowed && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false; // no hitbox below
        if (isPuppet() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Hidden toughness divides any damage that doesn't bypass invulnerability.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            amount /= kind.hiddenToughness();
        // Mahito takes a tenth of any damage that doesn't reach the soul.
        if (kind == SpiritKind.MAHITO && !hitsSoul(source)) amount *= 0.1f;
        boolean hurt = super.hurtServer(level, source, amount);
        // Reactions fire only if the hit landed and the spirit survived. Stationary kinds react
        // through Ambush, all others through SpiritAbilities.
        if (hurt && isAlive() && kind.isStationary()) {
            Ambush.onHurt(this, level, source);
        } else if (hurt && isAlive()) {
            SpiritAbilities.onHurt(this, level, source);
        }
        return hurt;
    }

    /** Sources that reach the soul: bypassing, soul, black flash and domain damage,
     an attacker landing a black flash right now, or a vessel's hit. */
    public static boolean hitsSoul(DamageSource source) {
        // Bypassing, soul, black flash and domain damage types reach the soul whoever dealt them.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(ModDamage.SOUL)
                || source.is(ModDamage.BLACK_FLASH)
                || source.is(ModDamage.DOMAIN)) return true;
        Entity by = source.getEntity();
        // Any other damage reaches the soul if the attacker is landing a black flash at this
        // moment or is a vessel.
        if (by instanceof LivingEntity le && BlackFlash.landedNow(le)) return true;
        return by != null && LoreRules.isVessel(by);
    }

    @Override
    public boolean isPickable() { return !burrowed && !isPuppet() && super.isPickable(); }

    @Override
    public boolean isPushable() { return !burrowed && !isPuppet() && !kind().isStationary() && super.isPushable(); }

    @Override
    public boolean shouldBeSaved() { return !isPuppet() && super.shouldBeSaved(); } // puppets are never saved

    public int variant() {
        int v = entityData.get(VARIANT);
        // Before a variant is stored, the UUID-derived value is returned without being written.
        return v >= 0 ? v : CurseVariants.fromUuid(getUUID());
    }

    public void setVariant(int v) {
        // 4 and 5 are kept as they are; anything else wraps into 0-3.
        entityData.set(VARIANT, (v == 4 || v == 5) ? v : Math.floorMod(v, 4));
    }

    public boolean isDisguised() {
        // Only stationary kinds can be disguised, whatever the synced flag says.
        return kind().isStationary() && entityData.get(DISGUISED);
    }

    void setDisguised(boolean d) { entityData.set(DISGUISED, d); }

    /**
     * Synced so the client can dim the aura and hide particles for puppets.
     */
    public boolean isPuppet() { return entityData.get(PUPPET); }
    void setPuppet(boolean p) { entityData.set(PUPPET, p); }

    // ---- persistence ----

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Writes variant(), so the UUID fallback is saved even if the synced value was never set.
        out.putInt("jjk_variant", variant());
        if (isTrueForm()) out.putBoolean("jjk_true_form", true);
        // The remaining ticks are stored, since tickCount restarts after a load.
        if (lifetime > 0) out.putInt("jjk_lifetime", Math.max(1, lifetime - tickCount));
        // Only anchorYaw is written, and only while an anchor is set.
        if (anchor != null) out.putFloat("jjk_anchor_yaw", anchorYaw);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // Loaded variants pass through setVariant and are wrapped the same way.
        in.getInt("jjk_variant").ifPresent(this::setVariant);
        // The saved value is the remaining ticks, so a spirit saved with 150 left gets a fresh
        // deadline of tick 150 after tickCount restarts at 0.
        in.getInt("jjk_lifetime").ifPresent(this::setLifetime);
        // True form survives a reload; its modifiers are reapplied.
        if (in.getBooleanOr("jjk_true_form", false)) {
            // Sets the flag directly instead of calling enterTrueForm, so reloading does not heal
            // or repeat the burst.
            entityData.set(TRUE_FORM, true);
            applyTrueForm();
        }
        // Without a saved yaw, the anchor yaw falls back to the current rotation.
        anchorYaw = in.getFloatOr("jjk_anchor_yaw", getYRot());
    }

    @Override
    public boolean isInvisible() {
        // The clientHidden hook applies only on the client and never hides a disguised spirit.
        return super.isInvisible() || (level().isClientSide() && !isDisguised() && clientHidden.test(this));
    }

    // ---- water ----

    /** Water-dwelling kinds: breathe underwater and aren't pushed by fluids. */
    public static boolean aquatic(SpiritKind k) {
        // These four kinds breathe underwater and ignore currents.
        return k == SpiritKind.DROWNED_BRIDE || k == SpiritKind.WELL_HAND
                || k == SpiritKind.DAGON || k == SpiritKind.RAINBOW_DRAGON;
    }

    @Override
    public boolean canBreatheUnderwater() { return aquatic(kind()) || super.canBreatheUnderwater(); }

    @Override
    public boolean isPushedByFluid() { return !aquatic(kind()) && super.isPushedByFluid(); }

    public void entrance(@Nullable LivingEntity target) {
        // Does nothing on the client.
        if (level() instanceof ServerLevel sl) SpiritAbilities.entrance(this, sl, target);
    }

    // ================= interactions =================

    @Override
    protected InteractionResult mobInteract(Player player,
                                            InteractionHand hand) {
        // Right-clicking a disguised mimic reveals it and consumes the click on both sides.
        if (kind() == SpiritKind.CHEST_MIMIC && isDisguised()) {
            if (level() instanceof ServerLevel sl) Ambush.reveal(this, sl, player);
            return InteractionResult.SUCCESS;
        }
        // Only the owner can ride a manta.
        if (kind() == SpiritKind.MANTA && !isVehicle() && !player.isSecondaryUseActive()
                && !player.isPassenger()) {
            // The client accepts the click at once; the server then decides, passing for anyone
            // who is not the stored owner.
            if (level().isClientSide()) return InteractionResult.SUCCESS;
            if (!player.getUUID().equals(Minions.ownerId(this))) return InteractionResult.PASS;
            if (player.startRiding(this)) {
                // Once mounted, the manta drops its target and stops pathing, so it does not carry
                // the rider into a fight.
                setTarget(null); // a mount now — stop hunting
                getNavigation().stop();
                Fx.sound((ServerLevel) level(), position(),
                        SoundEvents.PHANTOM_FLAP, 1.5f, 0.5f);
                Fx.sound((ServerLevel) level(), position(),
                        SoundEvents.PHANTOM_AMBIENT, 0.8f, 0.5f);
            }
            // Consumed on the server even when startRiding fails, so the click does not fall
            // through to other interactions.
            return InteractionResult.SUCCESS_SERVER;
        }
        return super.mobInteract(player, hand);
    }

    /** Nothing is attacked while peaceful rules are on. */
    @Override
    public boolean canAttack(LivingEntity target) {
        // With peaceful rules on, no target passes this check.
        if (PeacefulRules.on(level())) return false;
        return super.canAttack(target);
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Targets the spirit ignores by grade and targets held back by stalking are rejected
        // before anything changes.
        if (GradeRespect.ignores(this, target)) return;
        if (Stalk.hold(this, target)) return;
        // A ridden manta takes no target.
        LivingEntity t = kind() == SpiritKind.MANTA && getControllingPassenger() != null ? null : target;
        super.setTarget(t);
        if (t != null && !level().isClientSide() && !kind().isStationary()
                && !isPuppet()) {
            // New targets start a fight tether on the server, except for stationary kinds and
            // puppets.
            FightTether.onTarget(this, t);
        }
    }

    // ================= manta flight =================

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // For a manta, a player in the first seat controls it; anything else defers to vanilla.
        return kind() == SpiritKind.MANTA && getFirstPassenger() instanceof Player p ? p : super.getControllingPassenger();
    }

    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        // Body, head and yaw follow the rider. Pitch follows at half strength, so looking straight
        // down tilts the manta 45 degrees.
        setYRot(rider.getYRot());
        yRotO = getYRot();
        setXRot(rider.getXRot() * 0.5f);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        // Clearing the rider's fall distance every ridden tick means dismounting mid-air only
        // counts the fall from there.
        rider.resetFallDistance();
    }

    @Override
    public void travel(Vec3 input) {
        // Ridden manta: a 3-D glide steered by the rider's look direction
        // (forward/back along the look, strafe sideways).
        if (kind() == SpiritKind.MANTA && getControllingPassenger() instanceof Player rider) {
            // Forward speed is the look direction scaled by 1.1, and backing up uses 35% of that:
            // full reverse gives -0.385. Strafing adds 0.44 along the horizontal perpendicular.
            Vec3 look = rider.getLookAngle();
            float fwd = rider.zza, side = rider.xxa;
            double speed = 1.1;
            Vec3 want = look.scale(fwd > 0 ? fwd * speed : fwd * speed * 0.35);
            Vec3 left = new Vec3(look.z, 0, -look.x);
            // Skips strafing when looking straight up or down, where the perpendicular has no
            // length.
            if (side != 0f && left.lengthSqr() > 0.0001)
                want = want.add(left.normalize().scale(side * speed * 0.4));
            // No input: a gentle hover.
            if (fwd == 0f && side == 0f)
                want = new Vec3(0, Math.sin(tickCount * 0.1) * 0.03, 0);
            // Eases 12% toward the wanted velocity each tick, so the manta glides instead of
            // snapping. The idle hover swings by ±0.03 over about 63 ticks.
            setDeltaMovement(getDeltaMovement().lerp(want, 0.12));
            move(MoverType.SELF, getDeltaMovement());
            return;
        }
        super.travel(input);
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        data = super.finalizeSpawn(level, difficulty, reason, data);
        // The variant is rolled here from kind, level, position and random, so tick's UUID
        // fallback does not apply to spawned spirits.
        setVariant(CurseVariants.roll(kind, level, blockPosition(), random));
        // Naturally spawned mantas start up in the air.
        if (kind == SpiritKind.MANTA
                && (reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION)) {
            // Tries lifts from 10 to 21 blocks down to 3, and moves up to the first height where
            // the box fits; if none fits, the manta stays put.
            for (int up = 10 + random.nextInt(12); up > 2; up--) {
                if (level.noCollision(this, getBoundingBox().move(0, up, 0))) {
                    setPos(getX(), getY() + up, getZ());
                    break;
                }
            }
        }
        // Bosses persist and are announced to nearby players.
        if (isBoss() && reason != EntitySpawnReason.MOB_SUMMONED) {
            setPersistenceRequired();
            if (kind == SpiritKind.SUKUNA) {
                announceSukuna(level.getLevel());
            } else if ((Boolean) Config.SPECIAL_GRADE_ANNOUNCE.get()
                    && level instanceof ServerLevelAccessor sla) {
                for (ServerPlayer p : sla.getLevel().players()) {
                    // Players within 160 blocks get the message and a sound, and only when the
                    // config enables announcements.
                    if (p.distanceTo(this) < 160) {
                        p.sendSystemMessage(Component.translatable("jjk.boss.special_grade_appeared",
                                kind.nameComponent().withColor(kind.color)).withStyle(ChatFormatting.DARK_RED));
                        Fx.sound(sla.getLevel(), p.position(),
                                SoundEvents.WITHER_SPAWN, 0.6f, 0.7f);
                    }
                }
            }
        }
        return data;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Owned spirits never show their bar to new viewers.
        if (bossEvent != null && !isOwned()) bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Removal happens even while owned, so no viewer is left with a stale bar.
        if (bossEvent != null) bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // A custom name replaces the bar title; clearing the name leaves the old title.
        if (bossEvent != null && name != null) bossEvent.setName(name);
    }

    // ---- sounds ----

    private float voicePitch() {
        // A few kinds have fixed pitches; the rest scale with body height.
        float base = switch (kind) {
            case HOLLOW_MONK -> 0.65f;
            case MAGMA_GLUTTON, VOID_WATCHER -> 0.6f;
            case YUKI_ONNA -> 1.25f;
            case MANTA -> 0.5f;
            case WINDOW_PEEPER -> 0.8f;
            // Default pitch is 1.6 minus 0.3 per block of height, floored at 0.5: height 2 gives
            // 1.0, and height 4 would give 0.4, raised to 0.5.
            default -> kind.isHuge() ? 0.55f : Math.max(0.5f, 1.6f - (kind.height * 0.3f));
        };
        // Adds up to ±0.1 of random jitter to every call.
        return base + (random.nextFloat() - 0.5f) * 0.2f;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // No ambient sound while burrowed or disguised, whatever the kind.
        if (burrowed || isDisguised()) return null; // silent while hidden
        // Per-kind override first.
        if (SpiritClipsAndSounds.ambient(kind) != null)
            return SpiritClipsAndSounds.ambient(kind);
        // Stationary kinds that have no override use one of these three fixed sounds.
        if (kind.isStationary()) return kind == SpiritKind.CHEST_MIMIC ? SoundEvents.CHEST_LOCKED
                : kind == SpiritKind.WELL_HAND ? SoundEvents.DROWNED_AMBIENT_WATER : SoundEvents.WARDEN_SNIFF;
        return switch (kind) {
            case JOGO -> SoundEvents.BLAZE_AMBIENT;
            case TRANSFIGURED -> SoundEvents.ZOMBIE_AMBIENT;
            case DAGON -> SoundEvents.ELDER_GUARDIAN_AMBIENT;
            case RAINBOW_DRAGON, WORM, SERPENT -> SoundEvents.SNIFFER_IDLE;
            case KUROURUSHI, HAND_SPIDER, KUROURUSHI_ROACH, ROPPONGI, GRUB -> SoundEvents.SILVERFISH_AMBIENT;
            case HANGING_CURSE -> SoundEvents.DROWNED_AMBIENT;
            case TAMAMO -> SoundEvents.FOX_SCREECH;
            case HOLLOW_MONK -> SoundEvents.EVOKER_AMBIENT;
            case CINDER_WRAITH -> SoundEvents.BLAZE_BURN;
            case MAGMA_GLUTTON -> SoundEvents.HOGLIN_AMBIENT;
            case VOID_WATCHER -> SoundEvents.ENDERMAN_AMBIENT;
            case VOIDMAW -> SoundEvents.ENDERMITE_AMBIENT;
            case DROWNED_BRIDE -> isInWater() ? SoundEvents.DROWNED_AMBIENT_WATER : SoundEvents.DROWNED_AMBIENT;
            case BOG_MOTHER -> SoundEvents.WITCH_AMBIENT;
            case YUKI_ONNA -> SoundEvents.STRAY_AMBIENT;
            case SAND_HUSK -> SoundEvents.HUSK_AMBIENT;
            case MANTA -> SoundEvents.PHANTOM_AMBIENT;
            case WINDOW_PEEPER -> SoundEvents.CREAKING_AMBIENT;
            case GRINNING_DOLL -> SoundEvents.VEX_AMBIENT;
            case CENTIPEDE -> SoundEvents.SILVERFISH_AMBIENT;
            case HANNYA -> SoundEvents.PIGLIN_BRUTE_AMBIENT;
            case GIANT_INFANT -> SoundEvents.GHAST_AMBIENT;
            case FLY_HEAD, MOTH -> SoundEvents.PHANTOM_AMBIENT;
            case CROW -> SoundEvents.PARROT_AMBIENT;
            case MASK_CURSE -> SoundEvents.VEX_AMBIENT;
            case GAZER -> SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
            case TONGUE_FROG -> SoundEvents.FROG_AMBIENT;
            case COLOSSUS, CYCLOPS, STONE_ONI -> SoundEvents.RAVAGER_AMBIENT;
            // Kinds without a case sound like wardens if bosses or grade 1 and up, and like zombie
            // villagers otherwise.
            default -> kind.isBoss() || kind.grade.atLeast(Grade.GRADE_1)
                    ? SoundEvents.WARDEN_AMBIENT : SoundEvents.ZOMBIE_VILLAGER_AMBIENT;
        };
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // An override from SpiritClipsAndSounds takes precedence over the built-in table.
        if (SpiritClipsAndSounds.hurt(kind) != null)
            return SpiritClipsAndSounds.hurt(kind);
        return switch (kind) {
            case TAMAMO -> SoundEvents.FOX_HURT;
            case HANGING_CURSE -> SoundEvents.DROWNED_HURT;
            case HOLLOW_MONK -> SoundEvents.EVOKER_HURT;
            case CINDER_WRAITH -> SoundEvents.BLAZE_HURT;
            case MAGMA_GLUTTON -> SoundEvents.HOGLIN_HURT;
            case VOID_WATCHER -> SoundEvents.ENDERMAN_HURT;
            case VOIDMAW -> SoundEvents.PHANTOM_HURT;
            case DROWNED_BRIDE -> isInWater() ? SoundEvents.DROWNED_HURT_WATER : SoundEvents.DROWNED_HURT;
            case BOG_MOTHER -> SoundEvents.WITCH_HURT;
            case YUKI_ONNA -> SoundEvents.STRAY_HURT;
            case SAND_HUSK -> SoundEvents.HUSK_HURT;
            case MANTA -> SoundEvents.PHANTOM_HURT;
            case WINDOW_PEEPER -> SoundEvents.CREAKING_TWITCH;
            case GRINNING_DOLL -> SoundEvents.DECORATED_POT_HIT;
            case CENTIPEDE -> SoundEvents.SILVERFISH_HURT;
            case GIANT_INFANT -> SoundEvents.GHAST_HURT;
            case FINGER_BEARER -> SoundEvents.RAVAGER_HURT;
            // Unlisted kinds use the ravager sound if they are bosses or at least 3 blocks tall.
            default -> kind.isBoss() || kind.height >= 3 ? SoundEvents.RAVAGER_HURT : SoundEvents.ZOMBIE_VILLAGER_HURT;
        };
    }

    @Override
    protected SoundEvent getDeathSound() {
        if (SpiritClipsAndSounds.death(kind) != null)
            return SpiritClipsAndSounds.death(kind);
        return switch (kind) {
            case TAMAMO -> SoundEvents.FOX_DEATH;
            case HANGING_CURSE -> SoundEvents.DROWNED_DEATH;
            case HOLLOW_MONK -> SoundEvents.EVOKER_DEATH;
            case CINDER_WRAITH -> SoundEvents.BLAZE_DEATH;
            case MAGMA_GLUTTON -> SoundEvents.HOGLIN_DEATH;
            case VOID_WATCHER -> SoundEvents.ENDERMAN_DEATH;
            case VOIDMAW -> SoundEvents.PHANTOM_DEATH;
            case DROWNED_BRIDE -> isInWater() ? SoundEvents.DROWNED_DEATH_WATER : SoundEvents.DROWNED_DEATH;
            case BOG_MOTHER -> SoundEvents.WITCH_DEATH;
            case YUKI_ONNA -> SoundEvents.STRAY_DEATH;
            case SAND_HUSK -> SoundEvents.HUSK_DEATH;
            case MANTA -> SoundEvents.PHANTOM_DEATH;
            case WINDOW_PEEPER -> SoundEvents.CREAKING_DEATH;
            case GRINNING_DOLL -> SoundEvents.DECORATED_POT_SHATTER;
            case CENTIPEDE -> SoundEvents.SPIDER_DEATH;
            case HANNYA -> SoundEvents.RAVAGER_DEATH;
            case GIANT_INFANT -> SoundEvents.GHAST_DEATH;
            default -> kind.isBoss() ? SoundEvents.WARDEN_DEATH : SoundEvents.ZOMBIE_VILLAGER_DEATH;
        };
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        SoundEvent step = switch (kind) {
            case MAGMA_GLUTTON -> SoundEvents.HOGLIN_STEP;
            case DROWNED_BRIDE -> SoundEvents.DROWNED_STEP;
            case BOG_MOTHER -> SoundEvents.MUD_STEP;
            case SAND_HUSK -> SoundEvents.HUSK_STEP;
            case WINDOW_PEEPER -> SoundEvents.CREAKING_STEP;
            case GRINNING_DOLL -> SoundEvents.SKELETON_STEP;
            case CENTIPEDE -> SoundEvents.SPIDER_STEP;
            case HANNYA, GIANT_INFANT -> SoundEvents.RAVAGER_STEP;
            default -> null;
        };
        // The lookup order is the built-in table, then the per-kind override, then the vanilla
        // step sound.
        if (step == null) step = SpiritClipsAndSounds.step(kind);
        if (step == null) { super.playStepSound(pos, state); return; }
        // Volume is 0.9 for the giant infant, 0.25 for the peeper and 0.4 otherwise. Pitch is 1.6
        // for the doll, 1.3 for the peeper and 0.8 otherwise.
        playSound(step,
                kind == SpiritKind.GIANT_INFANT ? 0.9f : kind == SpiritKind.WINDOW_PEEPER ? 0.25f : 0.4f,
                kind == SpiritKind.GRINNING_DOLL ? 1.6f : kind == SpiritKind.WINDOW_PEEPER ? 1.3f : 0.8f);
    }

    /** Voice pitch by kind and body size, slightly randomized. */
    public float getVoicePitch() { return voicePitch(); }
    /**
     * Intervals in ticks: 160 for bosses, 480 for the peeper, 240 otherwise.
     */
    @Override public int getAmbientSoundInterval() { return isBoss() ? 160 : kind() == SpiritKind.WINDOW_PEEPER ? 480 : 240; }

    // ---- animation ----

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 5 ticks between idle and walk.
        controllers.add(new AnimationController<CursedSpirit>("main", 5,
                // Stationary kinds idle while disguised and play "walk" once revealed.
                test -> test.setAndContinue(kind().isStationary()
                        ? (isDisguised() ? IDLE : WALK)
                        : (test.isMoving() ? WALK : IDLE))));
        // Actions are triggerable clips.
        AnimationController<CursedSpirit> action = new AnimationController<CursedSpirit>(
                "action", 2, t -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("special", SPECIAL);
        // The domain clip is always registered on the server, or when there is no level; on the
        // client it is registered only when the hasDomainAnim hook accepts the kind.
        if (level() == null || !level().isClientSide() || hasDomainAnim.test(kind()))
            action.triggerableAnim("domain", DOMAIN);
        // Outbreak kinds have two extra clips.
        if (kind().isOutbreak())
            action.triggerableAnim("special2", SPECIAL2).triggerableAnim("roar", ROAR);
        // Finger bearer attack clips.
        if (kind() == SpiritKind.FINGER_BEARER)
            action.triggerableAnim("slingshot", RawAnimation.begin().thenPlay("slingshot"))
                  .triggerableAnim("blast", RawAnimation.begin().thenPlay("blast"))
                  .triggerableAnim("orb", RawAnimation.begin().thenPlay("orb"))
                  .triggerableAnim("burst", RawAnimation.begin().thenPlay("burst"));
        // Extra clips per kind.
        for (String clip : SpiritClipsAndSounds.clips(kind()))
            action.triggerableAnim(clip, RawAnimation.begin().thenPlay(clip));
        // Added after every triggerable is registered on it.
        controllers.add(action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the single cache created with the entity.
        return cache;
    }
}
