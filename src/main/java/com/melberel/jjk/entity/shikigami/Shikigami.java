package com.melberel.jjk.entity.shikigami;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.ai.SmartAi;
import com.melberel.jjk.entity.curse.PeacefulRules;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.technique.projectionsorcery.FrameTrap;
import com.melberel.jjk.technique.tenshadows.NueFlight;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;
import com.melberel.jjk.util.Aim;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/* ──────────────────────────────────────────────────────────────────────────────
 One entity class shared by every shikigami kind. The kind comes from the
 registered entity type; behaviour is swapped in at summon time.
 • An owned shikigami follows its owner. A wild one hunts players and shows
   a boss bar.
 • Mahoraga never heals.
──────────────────────────────────────────────────────────────────────────── */
public class Shikigami extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE   = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK   = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");
    // Looping pose while acting as a carrier.
    private static final RawAnimation CARRY  = RawAnimation.begin().thenLoop("carry");
    /** One-shot adaptation clip. */
    private static final RawAnimation ADAPT  = RawAnimation.begin().thenPlay("adapt");
    // Extra triggerable clips registered for Rika.
    private static final List<String> RIKA_CLIPS =
            List.of("reach", "grab", "hold", "pour");

    /** Pluggable per-summon logic; every hook defaults to doing nothing. */
    public interface Behavior {
        default void tick(Shikigami self, ServerLevel level) {}
        default void onAttack(Shikigami self, ServerLevel level, LivingEntity target) {}
        default float onHurt(Shikigami self, ServerLevel level, DamageSource source, float amount) {
            return amount;
        }
        default void onGone(Shikigami self, ServerLevel level, @Nullable LivingEntity killer) {}
        /** True when the behaviour draws its own exit effect, so the generic
         *  dismissal puff is skipped. */
        default boolean drawsOwnExit() { return false; }
        /** Return true to replace the default pet reaction. */
        default boolean onPet(Shikigami self, ServerLevel level, net.minecraft.world.entity.player.Player owner) {
            return false;
        }
        /** Whether the owner leash (periodic catch-up) applies. */
        default boolean leashed() { return true; }
    }

    private final AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);
    /** Resolved from the registered entity type. */
    private final ShikigamiKind kind;
    private Behavior behavior = new Behavior() {};
    private int lifetime;           // 0 = no time limit
    private boolean gone;
    @Nullable private net.minecraft.server.level.ServerBossEvent bossEvent;
    /** Scratch data the behaviours may use. */
    public final net.minecraft.nbt.CompoundTag state = new net.minecraft.nbt.CompoundTag();
    public int specialCooldown;
    /** While positive, knockback and strong horizontal pushes are ignored. */
    public int unshakenTicks;
    /** While set and alive, {@link #setTarget} always redirects to it. */
    @Nullable private net.minecraft.world.entity.LivingEntity lockedOn;

    public Shikigami(EntityType<? extends Shikigami> type, Level level) {
        super(type, level);
        this.kind = ModEntities.shikigamiKindOf(type);
        if (kind.flying) {
            this.moveControl = new net.minecraft.world.entity.ai.control.FlyingMoveControl(this, 20, true);
            this.setNoGravity(true);
        }
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes(ShikigamiKind kind) {
        var b = Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, kind.health)
                .add(Attributes.ATTACK_DAMAGE, kind.damage)
                .add(Attributes.MOVEMENT_SPEED, kind.speed)
                .add(Attributes.ARMOR, kind.armor)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, kind.big() ? 0.9 : 0.2)
                // Tall forms step up a full block.
                .add(Attributes.STEP_HEIGHT, kind.height > 2.0f ? 1.1 : 0.6);
        // Flyers move 1.8 times their ground speed in the air.
        if (kind.flying) b.add(Attributes.FLYING_SPEED, kind.speed * 1.8);
        // Mahoraga gets extra toughness, full knockback resistance and knockback.
        if (kind == ShikigamiKind.MAHORAGA) b
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.2);
        return b;
    }

    /** Mahoraga never heals; every other kind heals normally. */
    @Override
    public void heal(float amount) {
        if (kind == ShikigamiKind.MAHORAGA) return;
        super.heal(amount);
    }

    /** Summon for an owner; the owner supplies the level, so it must be present. */
    public static Shikigami summon(ShikigamiKind kind, @Nullable LivingEntity owner, Vec3 pos,
                                   int lifetime, @Nullable Behavior behavior) {
        // The level is taken from the owner. With a null owner this overload always throws, so
        // wild summons must use the overload that takes a level.
        ServerLevel level = owner != null ? (ServerLevel) owner.level() : null;
        if (level == null) throw new IllegalArgumentException("Wild summons need summon(kind, level, ...)");
        return summon(kind, level, owner, pos, lifetime, behavior);
    }

    /**
     * Summon one. {@code owner == null} makes it wild, with a boss bar.
     */
    public static Shikigami summon(ShikigamiKind kind, ServerLevel level, @Nullable LivingEntity owner,
                                   Vec3 pos, int lifetime, @Nullable Behavior behavior) {
        // The registry factory may return null; that is turned into an exception so callers always
        // get a live entity.
        Shikigami s = ModEntities.shikigami(kind).create(level, EntitySpawnReason.MOB_SUMMONED);
        if (s == null) throw new IllegalStateException("Could not create " + kind.id);
        s.setPos(pos.x, pos.y, pos.z);
        if (owner != null) {
            // An owned summon faces the same way as its owner on the first frame.
            s.setYRot(owner.getYRot());
            s.yBodyRot = owner.getYRot();
            s.yHeadRot = owner.getYRot();
        }
        s.lifetime = lifetime;
        if (behavior != null) s.behavior = behavior;
        Minions.setOwner(s, owner);
        // The boss bar is created before addFreshEntity so startSeenByPlayer already sees it when
        // players start tracking.
        if (owner == null) s.makeBoss();
        level.addFreshEntity(s);
        return s;
    }

    /** The boss bar + the persistence that keeps a wild one in the world. */
    private void makeBoss() {
        // Idempotent and server-only; persistence keeps a wild shikigami from despawning.
        if (bossEvent != null || level().isClientSide()) return;
        bossEvent = new net.minecraft.server.level.ServerBossEvent(getUUID(),
                kind.nameComponent().withColor(kind.color),
                net.minecraft.world.BossEvent.BossBarColor.WHITE,
                net.minecraft.world.BossEvent.BossBarOverlay.NOTCHED_10);
        setPersistenceRequired();
    }

    public ShikigamiKind kind() {
        // kind is final and set in the constructor, but it is read here with a fallback because
        // GeckoLib may call this before construction finishes.
        return kind != null ? kind : ModEntities.shikigamiKindOf(getType());
    }
    public Behavior behavior() { return behavior; }
    public void setBehavior(Behavior behavior) { this.behavior = behavior; }

    @Nullable public LivingEntity owner() {
        return Minions.owner(this);
    }
    public boolean isWild() { return !Minions.hasOwner(this); }

    /** Give a shikigami an owner: a tamed one drops its boss bar, and the
     *  current target is cleared. */
    public void setOwner(@Nullable LivingEntity owner) {
        Minions.setOwner(this, owner);
        // Only gaining an owner drops the boss bar. Passing null does not create one again.
        if (owner != null && bossEvent != null) { bossEvent.removeAllPlayers(); bossEvent = null; }
        setTarget(null);
    }
    public void setLifetime(int ticks) { this.lifetime = ticks; }

    /** Triggers the one-shot "special" clip on the action controller. */
    public void playSpecial() {
        triggerAnim("action", "special");
    }

    /** One-shot adaptation clip. */
    public void playAdapt() { triggerAnim("action", "adapt"); }

    /** Lock onto a target: {@link #setTarget} keeps redirecting to it while
     *  it lives. */
    public void lockOn(@Nullable net.minecraft.world.entity.LivingEntity t) {
        this.lockedOn = t;
        // Passing null clears the lock but keeps the current target. Goes through super so the
        // redirect above is not applied to itself.
        if (t != null) super.setTarget(t);
    }
    @Nullable public net.minecraft.world.entity.LivingEntity lockedOn() { return lockedOn; }

    @Override
    public void setTarget(@Nullable net.minecraft.world.entity.LivingEntity target) {
        // A live locked target overrides every other setTarget call, including setTarget(null)
        // from setOwner or carrier mode. Once the locked target dies, normal targeting resumes.
        if (lockedOn != null && lockedOn.isAlive() && target != lockedOn) target = lockedOn;
        super.setTarget(target);
    }

    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> WHEEL =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Shikigami.class,
                    net.minecraft.network.syncher.EntityDataSerializers.INT);
    /** Divine Dog wheel turns, synced to the client. */
    public int wheelTurns() { return entityData.get(WHEEL); }
    public void setWheelTurns(int turns) { entityData.set(WHEEL, turns); }

    /** One-shot by clip name on the action controller. */
    public void playAnim(String name) { triggerAnim("action", name); }
    /** Stop a triggered clip on the action controller. */
    public void stopAnim(String name) { stopTriggeredAnim("action", name); }

    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> LUNGE =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Shikigami.class,
                    net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
    public float lungeO, lungeNow;

    // ── Far hunting ─────────────────────────────────────────────────────────
    /** State key that lets a shikigami chase past its normal leash. */
    private static final String FAR = "far_hunt";
    private long ticketChunk = Long.MIN_VALUE;
    private int ticketAge;

    /** Synced lunge pitch, read by the client for the body pose. */
    public void setLunge(float degrees) { entityData.set(LUNGE, degrees); }
    public float lunge() { return entityData.get(LUNGE); }

    /** Far-hunt the given target. */
    public void hunt(@Nullable net.minecraft.world.entity.LivingEntity t) {
        allowFar();
        if (t != null) setTarget(t);
    }
    /** Allow chasing past the normal leash. */
    public void allowFar() {
        state.putBoolean(FAR, true);
    }
    private boolean farHunting() {
        var t = getTarget();
        return state.getBooleanOr(FAR, false) && t != null && t.isAlive();
    }
    private void farChase(net.minecraft.server.level.ServerLevel sl,
                          @Nullable net.minecraft.world.entity.LivingEntity o) {
        var t = getTarget();
        // Chunk tickets go down only once the shikigami is more than 48 blocks from its owner (48
        // * 48 = 2304 squared). Nearer than that, the owner's own presence keeps the area loaded.
        if (o != null && distanceToSqr(o) > 48 * 48) {
            long here = net.minecraft.world.level.ChunkPos.pack(blockPosition());
            // Tickets are renewed whenever the body enters a new chunk, and otherwise every 20
            // calls. farChase runs once per server tick, so a shikigami parked in one chunk
            // refreshes its ticket about once a second.
            if (here != ticketChunk || ++ticketAge >= 20) {
                ticketChunk = here; ticketAge = 0;
                var cs = sl.getChunkSource();
                // The ENDER_PEARL ticket type is borrowed for its radius-2 keep-loaded behaviour
                // around the current chunk.
                cs.addTicketWithRadius(net.minecraft.server.level.TicketType.ENDER_PEARL,
                        net.minecraft.world.level.ChunkPos.unpack(here), 2);
                // Also keep the chunk up to 32 blocks ahead toward the target loaded.
                if (t != null) {
                    var to = t.position().subtract(position());
                    // Below one block apart the direction would be too short to normalize
                    // reliably, and the look-ahead chunk would be the current one anyway.
                    if (to.lengthSqr() > 1) {
                        // Look-ahead point: a target 100 blocks east gives min(32, 100) = 32, so
                        // the chunk 32 blocks east is ticketed. A target 10 blocks away gives 10,
                        // so it is the target's own chunk.
                        long next = net.minecraft.world.level.ChunkPos.pack(
                                net.minecraft.core.BlockPos.containing(position()
                                        .add(to.normalize().scale(Math.min(32, to.length())))));
                        if (next != here)
                            cs.addTicketWithRadius(net.minecraft.server.level.TicketType.ENDER_PEARL,
                                    net.minecraft.world.level.ChunkPos.unpack(next), 2);
                    }
                }
            }
        }
        if (t == null || !t.isAlive()) return;
        // Past 36 blocks with no path left, walkers steer straight at the target.
        double d = distanceTo(t);
        // The direct steering and hops below apply only beyond 36 blocks. Inside that range the
        // normal melee and navigation goals handle the chase.
        if (d < 36) return;
        // Steering straight at the target happens only once the navigator has given up or
        // finished, so a live path is never overridden.
        if (!getNavigation().isDone()) return;
        // Flyers are left to their flying navigation; the ground hop below would be meaningless
        // for them.
        if (kind.flying) return;
        if (tickCount % 4 == 0) getMoveControl().setWantedPosition(t.getX(), t.getY(), t.getZ(), 1.5);
        // A low hop toward the target every 10 ticks.
        if (onGround() && tickCount % 10 == 0) {
            Vec3 dir = new Vec3(t.getX() - getX(), 0, t.getZ() - getZ());
            // Guards normalize() when the target is almost straight above or below, where the
            // horizontal offset is near zero.
            if (dir.lengthSqr() > 1.0E-4) {
                dir = dir.normalize();
                getLookControl().setLookAt(t, 30, 30);
                // The impulse is about 1.1 horizontal and 0.42 up, roughly a normal jump's lift.
                Aim.push(this, new Vec3(dir.x * 1.1, 0.42, dir.z * 1.1));
            }
        }
    }

    /**
     * Always false, so this entity is never written out with the chunk, and shikigami do not
     * survive a save and reload.
     */
    public boolean shouldBeSaved() { return false; }

    /** Remove without dying: runs the behaviour's exit and a dust puff. */
    public void dismiss() {
        // gone makes dismissal and death mutually exclusive, so onGone runs at most once.
        // discard() always runs, even on the client.
        if (level() instanceof ServerLevel sl && !gone) {
            gone = true;
            behavior.onGone(this, sl, null);
            // Skip the generic puff when the behaviour draws its own exit.
            if (!behavior.drawsOwnExit())
                Fx.spawn(sl, Fx.dust(0x140C1C, 1.4f),
                        position().add(0, getBbHeight() * 0.5, 0), (int) (14 * kind.width),
                        kind.width * 0.4, 0.04);
        }
        discard();
    }

    // Nothing attacks while the peaceful rules are on.
    @Override
    public boolean canAttack(net.minecraft.world.entity.LivingEntity target) {
        // Checked first, so peaceful rules override every other targeting decision.
        return !PeacefulRules.on(level()) && super.canAttack(target);
    }

    @Override
    protected void registerGoals() {
        SmartAi.configure(this, false);
        // Walkers get the shared ground goals; flyers only float.
        if (!ModEntities.shikigamiKindOf(getType()).flying)
            SmartAi.addGoals(this, goalSelector, false);
        else
            goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.25, true));
        goalSelector.addGoal(4, new FollowOwner());
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 10.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Retaliate, except against the owner or the owner's allies.
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override public boolean canUse() {
                var a = getLastHurtByMob();
                // A hit with no known attacker still allows retaliation. Hits from the owner or
                // the owner's allies never become a target.
                return super.canUse() && (a == null ||
                        (!Aim.isAlly(a, owner()) && a != owner()));
            }
        });
        // A wild shikigami hunts any player in sight.
        targetSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.target
                .NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.player.Player.class, true) {
            // Owned shikigami never auto-target players; only wild ones hunt.
            @Override public boolean canUse() { return isWild() && super.canUse(); }
        });
    }

    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(net.minecraft.world.level.Level level) {
        // Flyers use flying navigation.
        if (ModEntities.shikigamiKindOf(getType()).flying) {
            var nav = new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level);
            nav.setCanFloat(true);
            return nav;
        }
        return super.createNavigation(level);
    }

    /** Walks back to the owner while there is no target. */
    private final class FollowOwner extends Goal {
        FollowOwner() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override public boolean canUse() {
            LivingEntity o = owner();
            // Hysteresis: following starts beyond 6 blocks and stops within 3, so the shikigami
            // does not jitter at a single threshold.
            return o != null && getTarget() == null && distanceTo(o) > 6;
        }
        @Override public boolean canContinueToUse() {
            LivingEntity o = owner();
            return o != null && getTarget() == null && distanceTo(o) > 3;
        }
        @Override public void tick() {
            LivingEntity o = owner();
            if (o == null) return;
            getLookControl().setLookAt(o, 10, getMaxHeadXRot());
            // Re-paths every 10 ticks instead of every tick to limit pathfinding cost.
            if (tickCount % 10 == 0) getNavigation().moveTo(o, 1.3);
        }
        @Override public void stop() { getNavigation().stop(); }
    }

    @Override
    public void setHealth(float health) {
        // Mahoraga's health may not rise once it is alive and ticking.
        if (kind == ShikigamiKind.MAHORAGA && tickCount > 0
                && isAlive() && health > getHealth()) health = getHealth();
        super.setHealth(health);
        // Keeps the wild boss bar in step with every health change, not only the once-per-tick
        // update.
        if (bossEvent != null) bossEvent.setProgress(getHealth() / getMaxHealth());
    }

    @Override
    public void tick() {
        super.tick();
        // Client: track the lunge pitch for the pose.
        if (level().isClientSide()) {
            lungeO = lungeNow;
            lungeNow = lunge();
            // Ambience: faint ink wisps, more often off the big bodies.
            if (kind != ShikigamiKind.EMBER_INSECT && kind != ShikigamiKind.MEI_CROW
                    && random.nextInt(kind.big() ? 3 : 8) == 0)
                level().addParticle(net.minecraft.core.particles.ParticleTypes.SQUID_INK,
                        getX() + (random.nextDouble() - 0.5) * getBbWidth(), getY() + 0.1,
                        getZ() + (random.nextDouble() - 0.5) * getBbWidth(), 0, 0.01, 0);
            return;
        }
        ServerLevel sl = (ServerLevel) level();
        // Lift a body stuck inside blocks, checked every 4 ticks.
        if (!noPhysics && tickCount % 4 == 0
                && !FrameTrap.framed(this)
                && !sl.noCollision(this, getBoundingBox().deflate(0.01)))
            standClear(sl, this);
        // As a carrier the rider steers and the AI stands down.
        if (isCarrier()) {
            setTarget(null);
            carrierTick();
            return;
        }
        if (Minions.hasOwner(this)) {
            LivingEntity o = owner();
            if (o == null) {
                // The owner is gone: dismiss it after a short grace period.
                if (tickCount > 20) dismiss();
                return;
            }
            if (tickCount % 5 == 0) Minions.updateTarget(this);
            // Far mode also counts during the first 60 ticks even before a target is set. This way
            // a freshly summoned far hunter is not yanked back by the short leash before
            // Minions.updateTarget picks a target.
            boolean far = state.getBooleanOr(FAR, false)
                    && (farHunting() || tickCount < 60);
            if (tickCount % 20 == 0 && behavior.leashed())
                // Far hunters get a much longer leash.
                Minions.catchUp(this, far ? 448 : 32);
            if (far) farChase(sl, o);
        }
        // Out of time: melt into shadow if it came from a Ten Shadows move,
        // otherwise dismiss.
        if (lifetime > 0 && tickCount >= lifetime) {
            if (TenShadowsTechnique.moveOf(this) != null)
                TenShadowsTechnique.melt(sl, this);
            else dismiss();
            return;
        }
        if (specialCooldown > 0) specialCooldown--;
        if (unshakenTicks > 0) unshakenTicks--;
        // A failing behaviour is logged and the entity keeps running; the exception is not
        // rethrown.
        try { behavior.tick(this, sl); }
        catch (Exception e) { JJK.LOGGER.error("Shikigami behaviour failed", e); }
        if (bossEvent != null) bossEvent.setProgress(getHealth() / getMaxHealth());
    }

    /** Unshaken shikigami ignore knockback. */
    @Override
    public void knockback(double strength, double x, double z, DamageSource source, float amount, boolean flag) {
        if (unshakenTicks > 0) return;
        super.knockback(strength, x, z, source, amount, flag);
    }

    /** …and strong horizontal pushes. */
    @Override
    public void setDeltaMovement(Vec3 v) {
        // Pushes with horizontal speed up to 0.3 (0.09 squared) still apply while unshaken. Only
        // the stronger ones are filtered, and only on the server.
        if (unshakenTicks > 0 && v.horizontalDistanceSqr() > 0.09 && !level().isClientSide()) {
            // Keep the current horizontal motion and don't let the push lift it.
            Vec3 cur = getDeltaMovement();
            // The current horizontal motion is kept. Vertical motion is capped at the pushed
            // value, but never raised above the current upward speed, or above 0 when falling. A
            // push can slow or drop the body but not launch it.
            v = new Vec3(cur.x, Math.min(v.y, Math.max(cur.y, 0.0)), cur.z);
        }
        super.setDeltaMovement(v);
    }

    // ── Carrier mode: a rider steers the shikigami ──────────────────────────

    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> CARRIER =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Shikigami.class,
                    net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CARRIER, false);
        builder.define(WHEEL, 0);
        builder.define(LUNGE, 0f);
    }

    /** Lift an entity whose box overlaps blocks onto the highest block top
     *  below its midline, giving up when that top is more than 3 blocks up. */
    public static void standClear(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity e) {
        // At most 6 lifts per call. Each pass re-reads the collisions at the new height, so
        // stacked overlaps are climbed one surface at a time.
        for (int k = 0; k < 6; k++) {
            double top = Double.NEGATIVE_INFINITY;
            for (net.minecraft.world.phys.shapes.VoxelShape s
                    : level.getBlockCollisions(e, e.getBoundingBox().deflate(1.0E-4)))
                if (!s.isEmpty() && s.min(net.minecraft.core.Direction.Axis.Y) < e.getY() + 0.5)
                    top = Math.max(top, s.max(net.minecraft.core.Direction.Axis.Y));
            // Stops when nothing overlaps, or when the nearest top is more than 3 blocks above the
            // feet, so a body buried deep is not teleported up a cliff.
            if (top == Double.NEGATIVE_INFINITY || top - e.getY() > 3.0) break;
            JJK.devLog("[Shikigami] {} lifted out of the ground {} -> {}",
                    e.getName().getString(), String.format("%.2f", e.getY()), top);
            // The extra 0.001 places the feet just above the surface so the next collision check
            // does not count it as overlapping.
            e.setPos(e.getX(), top + 1.0E-3, e.getZ());
        }
        // Motion and fall distance are cleared so the lift does not cause a bounce or fall damage.
        e.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        e.resetFallDistance();
    }

    public void makeCarrier() {
        entityData.set(CARRIER, true);
    }

    public boolean isCarrier() {
        return entityData.get(CARRIER);
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        if (isCarrier() && getFirstPassenger() instanceof net.minecraft.world.entity.player.Player p) return p;
        return super.getControllingPassenger();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(net.minecraft.world.entity.Entity passenger,
                                               net.minecraft.world.entity.EntityDimensions dims, float scale) {
        if (isCarrier()) {
            // Seat height follows the kind's render scale.
            return new Vec3(0, -passenger.getBbHeight() + 0.71 + (kind.renderScale() - 1) * (3 / 16f), 0);
        }
        return super.getPassengerAttachmentPoint(passenger, dims, scale);
    }

    @Override
    protected void positionRider(net.minecraft.world.entity.Entity passenger,
                                 net.minecraft.world.entity.Entity.MoveFunction moveFunction) {
        super.positionRider(passenger, moveFunction);
        if (isCarrier() && passenger instanceof LivingEntity le)
            le.yBodyRot = yBodyRot; // rider faces the way the body does
    }

    @Override
    public boolean shouldRiderSit() {
        // Riders of a carrier stand rather than sit.
        return !isCarrier() && super.shouldRiderSit();
    }

    @Override
    protected void tickRidden(net.minecraft.world.entity.player.Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        if (!isCarrier()) return;
        // Turn with the rider; pitch follows at 40 %.
        setYRot(rider.getYRot());
        yRotO = getYRot();
        setXRot(rider.getXRot() * 0.4f);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        rider.resetFallDistance(); // no fall damage for the rider
    }

    /** Carrier flight: forward/back along the rider's look (backwards at 40 %),
     *  strafe sideways, jump to rise, with a small idle bob. Motion eases toward
     *  the wanted velocity and is cut where the rider's box would hit blocks. */
    @Override
    public void travel(Vec3 input) {
        if (isCarrier() && getControllingPassenger() instanceof net.minecraft.world.entity.player.Player rider) {
            Vec3 look = rider.getLookAngle();
            float fwd = rider.zza;
            float side = rider.xxa;
            double speed = 1.3;
            // Backwards input is scaled to 40 %. With full forward input the wanted speed is 1.3
            // along the look vector, and full reverse gives 0.52.
            Vec3 want = look.scale(fwd > 0 ? fwd * speed : fwd * speed * 0.4);
            // (z, 0, -x) is the look direction turned 90 degrees horizontally. It degenerates when
            // the rider looks straight up or down, hence the length check.
            Vec3 left = new Vec3(look.z, 0, -look.x); // horizontal left of look
            if (side != 0 && left.lengthSqr() > 1.0E-4)
                want = want.add(left.normalize().scale(side * speed * 0.55));
            boolean up = rider.isJumping(), down = false;
            // Only jump can raise the carrier; down is always false here, so the descend branch
            // never runs.
            if (up != down) want = want.add(0, up ? speed * 0.6 : -speed * 0.7, 0);
            // A sine bob of ±0.04 with a period of about 12.6 ticks.
            want = want.add(0, Math.sin(tickCount * 0.5) * 0.04, 0); // the idle bob
            setDeltaMovement(getDeltaMovement()
                    .lerp(want, want.lengthSqr() > 0.01 ? 0.12 : 0.06));
            Vec3 d = getDeltaMovement();
            // Collision is tested against the rider's box rather than the carrier's, so the rider
            // is never carried into a block.
            Vec3 allowed = net.minecraft.world.entity.Entity.collideBoundingBox(
                    rider, d, rider.getBoundingBox(), level(), java.util.List.of());
            if (!allowed.equals(d)) setDeltaMovement(allowed);
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            return;
        }
        super.travel(input);
    }

    /** Server side of the mount: dismount on sneak, let go when unridden. */
    private void carrierTick() {
        if (!(level() instanceof ServerLevel sl)) return;
        if (getFirstPassenger() instanceof LivingEntity rider) {
            if (rider instanceof net.minecraft.server.level.ServerPlayer sp
                    && sp.getLastClientInput().shift()) {
                sp.stopRiding();
                return;
            }
            if (tickCount % 6 == 0)
                Fx.sound(sl, position(), net.minecraft.sounds.SoundEvents.PHANTOM_FLAP, 0.4f, 1.2f);
            return;
        }
        // The "melting" flag keeps an unridden carrier that is already melting away from being
        // released again.
        if (!state.getBooleanOr("melting", false)) NueFlight.release(this, this);
    }

    @Override
    public void removePassenger(net.minecraft.world.entity.Entity passenger) {
        super.removePassenger(passenger);
        // Release the rider when they get off.
        if (isCarrier() && !level().isClientSide() && passenger instanceof LivingEntity le && isAlive())
            NueFlight.release(this, le);
    }

    // ── Petting ─────────────────────────────────────────────────────────────
    // The owner, bare-handed and not sneaking, gets a per-kind reaction from
    // their own shikigami.
    @Override
    protected net.minecraft.world.InteractionResult mobInteract(
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND
                && player.getMainHandItem().isEmpty() && !player.isSecondaryUseActive()
                && Minions.ownerId(this) != null
                && player.getUUID().equals(Minions.ownerId(this))) {
            // The client claims the interaction so the hand swings, and the server does the real
            // work.
            if (level().isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            ServerLevel sl = (ServerLevel) level();
            // At most one reaction every 12 ticks.
            if (tickCount - lastPet >= 12) { lastPet = tickCount;
                if (!behavior.onPet(this, sl, player)) petReaction(sl, player); }
            return net.minecraft.world.InteractionResult.SUCCESS_SERVER;
        }
        return super.mobInteract(player, hand);
    }

    private int lastPet = -100;

    /** The default pet reaction by kind: particles and that kind's sound.
     *  Public so other code can play it too. */
    public void petReaction(ServerLevel sl, net.minecraft.world.entity.player.Player player) {
        var head = position().add(0, getBbHeight() * 0.85, 0);
        getLookControl().setLookAt(player, 30, 30);
        getNavigation().stop();
        switch (kind()) {
            case DIVINE_DOG_WHITE, DIVINE_DOG_BLACK, DIVINE_DOG_TOTALITY -> {
                Fx.spawn(sl, net.minecraft.core.particles.ParticleTypes.HEART, head, 2, 0.3, 0.02);
                var set = net.minecraft.sounds.SoundEvents.WOLF_SOUNDS
                        .get(net.minecraft.world.entity.animal.wolf.WolfSoundVariants.SoundSet.CLASSIC);
                if (set != null) Fx.sound(sl, head, set.adultSounds().pantSound().value(),
                        0.8f, kind() == ShikigamiKind.DIVINE_DOG_TOTALITY ? 0.7f : 1.0f);
                triggerAnim("action", "special");
            }
            case TOAD -> { Fx.sound(sl, head, net.minecraft.sounds.SoundEvents.FROG_AMBIENT, 1.0f, 0.8f);
                Fx.spawn(sl, net.minecraft.core.particles.ParticleTypes.ITEM_SLIME, head, 4, 0.3, 0.05); }
            case NUE -> { Fx.sound(sl, head, net.minecraft.sounds.SoundEvents.PHANTOM_FLAP, 0.8f, 1.3f);
                Fx.spawn(sl, net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, head, 5, 0.4, 0.05); }
            case RABBIT_ESCAPE -> { Fx.sound(sl, head, net.minecraft.sounds.SoundEvents.RABBIT_JUMP, 0.8f, 1.1f);
                Fx.spawn(sl, net.minecraft.core.particles.ParticleTypes.HEART, head, 1, 0.2, 0.02);
                if (onGround()) setDeltaMovement(getDeltaMovement().add(0, 0.35, 0)); }
            case MAX_ELEPHANT -> { Fx.sound(sl, head, net.minecraft.sounds.SoundEvents.RAVAGER_AMBIENT, 0.6f, 1.4f);
                Fx.cone(sl, net.minecraft.core.particles.ParticleTypes.SPLASH, head,
                        getLookAngle().add(0, 0.8, 0), 0.4f, 16, 0.4f); }
            case RIKA -> { Fx.spawn(sl, net.minecraft.core.particles.ParticleTypes.HEART, head, 3, 0.6, 0.02);
                Fx.sound(sl, head, net.minecraft.sounds.SoundEvents.WARDEN_AMBIENT, 0.35f, 1.4f); }
            // Mahoraga only gives a dry mechanical click.
            case MAHORAGA -> Fx.sound(sl, head.add(0, 0.4, 0),
                    net.minecraft.sounds.SoundEvents.CROSSBOW_LOADING_END, 0.8f, 0.5f);
            default -> Fx.sound(sl, head, getAmbientSound() != null
                    ? getAmbientSound() : net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(), 0.6f, 1.0f);
        }
    }

    /** Every attack plays the attack clip; landed hits go to the behaviour. */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The attack clip plays whether or not the hit lands.
        boolean hit = super.doHurtTarget(level, target);
        triggerAnim("action", "attack");
        if (hit && target instanceof LivingEntity le) behavior.onAttack(this, level, le);
        return hit;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The owner and the owner's allies can't hurt it.
        if (source.getEntity() != null
                && (source.getEntity() == owner()
                || Aim.isAlly(source.getEntity(), owner())))
            return false;
        amount = behavior.onHurt(this, level, source, amount);
        // A behaviour can cancel damage entirely by returning 0 or less.
        if (amount <= 0) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // isRemoved() makes this run once, even if remove is called again.
        if (!level().isClientSide() && !isRemoved()) {
            try { TenShadowsTechnique.shikigamiGone(this); }
            catch (Exception e) { JJK.LOGGER.error("Shikigami rest failed", e); }
        }
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        // gone guards against running the behaviour's exit twice.
        if (level() instanceof ServerLevel sl && !gone) {
            gone = true;
            behavior.onGone(this, sl, source.getEntity() instanceof LivingEntity le ? le : null);
            // NoAI bodies are left out of the technique's death handling.
            if (!isNoAi()) TenShadowsTechnique.shikigamiDied(this);
        }
        super.die(source);
    }

    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource damageSource) {
        return false; // none of these spirits get hurt from a fall
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }

    /**
     * Only wild shikigami drop experience; owned ones leave nothing.
     */
    public boolean shouldDropExperience() { return isWild(); } // a kept one leaves nothing

    protected boolean shouldDropLoot(ServerLevel level) { return false; }

    @Override
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (bossEvent != null) bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.stopSeenByPlayer(player);
        if (bossEvent != null) bossEvent.removePlayer(player);
    }

    // Each kind borrows the vanilla mob sounds closest to its body.
    @Nullable @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return switch (kind) {
            case DIVINE_DOG_WHITE, DIVINE_DOG_BLACK, DIVINE_DOG_TOTALITY -> net.minecraft.sounds.SoundEvents.WOLF_GROWL_BABY.value();
            case TOAD                              -> net.minecraft.sounds.SoundEvents.FROG_AMBIENT;
            case NUE                               -> net.minecraft.sounds.SoundEvents.PHANTOM_AMBIENT;
            case RABBIT_ESCAPE                     -> net.minecraft.sounds.SoundEvents.RABBIT_AMBIENT;
            case MAX_ELEPHANT                      -> net.minecraft.sounds.SoundEvents.RAVAGER_AMBIENT;
            case RIKA, MAHORAGA                 -> net.minecraft.sounds.SoundEvents.WARDEN_AMBIENT;
            case GREAT_SERPENT                     -> net.minecraft.sounds.SoundEvents.SNIFFER_IDLE;
            case TRANSFIGURED                      -> net.minecraft.sounds.SoundEvents.ZOMBIE_AMBIENT;
            case MEI_CROW                             -> net.minecraft.sounds.SoundEvents.PARROT_AMBIENT;
            case EMBER_INSECT                      -> net.minecraft.sounds.SoundEvents.BEE_LOOP_AGGRESSIVE;
            case DHRUV_RODENT                      -> net.minecraft.sounds.SoundEvents.SILVERFISH_AMBIENT;
            case DHRUV_PTEROSAUR                   -> net.minecraft.sounds.SoundEvents.PHANTOM_AMBIENT;
        };
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return switch (kind) {
            case MAX_ELEPHANT                       -> net.minecraft.sounds.SoundEvents.RAVAGER_HURT;
            case RIKA, MAHORAGA                  -> net.minecraft.sounds.SoundEvents.WARDEN_HURT;
            case TRANSFIGURED                       -> net.minecraft.sounds.SoundEvents.ZOMBIE_HURT;
            case MEI_CROW                              -> net.minecraft.sounds.SoundEvents.PARROT_HURT;
            default                                 -> net.minecraft.sounds.SoundEvents.WITHER_SKELETON_HURT;
        };
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return kind == ShikigamiKind.TRANSFIGURED ? net.minecraft.sounds.SoundEvents.ZOMBIE_DEATH
                : kind == ShikigamiKind.MEI_CROW ? net.minecraft.sounds.SoundEvents.PARROT_DEATH
                : net.minecraft.sounds.SoundEvents.WARDEN_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // The crow keeps a low, nearly fixed pitch.
        if (kind == ShikigamiKind.MEI_CROW) return 0.5f + random.nextFloat() * 0.08f;
        // Taller creatures sound deeper.
        return Math.max(0.5f, 1.5f - kind.height * 0.25f);
    }

    @Override
    public int getAmbientSoundInterval() {
        return kind == ShikigamiKind.MEI_CROW ? 300 : super.getAmbientSoundInterval();
    }

    // "main" loops the base pose (the crow has its own flight pose);
    // "action" holds the triggerable one-shots.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        if (kind() == ShikigamiKind.MEI_CROW) {
            controllers.add(new AnimationController<>("main", 4, Shikigami::crowPose));
        } else {
            // The carry pose takes priority over walking, so a moving carrier still plays CARRY.
            controllers.add(new AnimationController<>("main", 5, test -> test.setAndContinue(
                    ((Shikigami) test.animatable()).isCarrier() ? CARRY : test.isMoving() ? WALK : IDLE)));
        }
        // This controller only plays triggered clips; between them its handler always returns
        // STOP.
        AnimationController<Shikigami> action = new AnimationController<Shikigami>("action", 2, t -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("special", SPECIAL)
                .triggerableAnim("adapt", ADAPT);
        if (kind() == ShikigamiKind.RIKA)
            for (String clip : RIKA_CLIPS)
                action.triggerableAnim(clip, RawAnimation.begin().thenPlay(clip));
        // Great Serpent: "dive" plays and holds its last frame; "coil" loops.
        if (kind() == ShikigamiKind.GREAT_SERPENT)
            action.triggerableAnim("dive", RawAnimation.begin().thenPlayAndHold("dive"))
                  .triggerableAnim("coil", RawAnimation.begin().thenLoop("coil"));
        controllers.add(action);
    }

    // The crow's pose is read from its observed motion: a fast lunge dives,
    // a gentle descent glides, otherwise walk or idle with the flap sped up
    // while climbing.
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("glide");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("dive");
    private static PlayState crowPose(AnimationTest<Shikigami> t) {
        Shikigami s = t.animatable();
        double vy = s.getY() - s.yo;
        // Motion is measured from the previous-tick positions, so it reflects actual movement,
        // including pushes and riding.
        double h = Math.sqrt((s.getX() - s.xo) * (s.getX() - s.xo) + (s.getZ() - s.zo) * (s.getZ() - s.zo));
        double speed = Math.sqrt(vy * vy + h * h);
        // A dive needs both a lunge pitch above 38 degrees and a total speed above 0.55 blocks per
        // tick.
        boolean dive = s.lungeNow > 38.0f && speed > 0.55;
        // A glide is a moderate descent: falling between 0.05 and 0.6 blocks per tick with more
        // than 0.25 of horizontal speed.
        boolean glide = !dive && vy < -0.05 && h > 0.25 && vy > -0.6;
        // Dive and glide play at normal speed; otherwise flap faster when
        // climbing, capped at 1.6x.
        t.setControllerSpeed(dive || glide ? 1.0f
                : (float) Math.min(1.6, 1.0 + Math.max(0, vy) * 2.5));
        if (dive) return t.setAndContinue(DIVE);
        if (glide) return t.setAndContinue(GLIDE);
        return t.setAndContinue(speed > 0.06 ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
