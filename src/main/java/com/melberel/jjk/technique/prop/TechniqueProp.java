package com.melberel.jjk.technique.prop;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Animated technique prop: a GeckoLib entity that plays triggered one-shot animations, optionally
 * follows another entity and discards itself after a lifetime. It is never saved and takes no
 * damage, collisions or pushes.
 */
public class TechniqueProp extends Entity implements GeoEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * A negative life means no auto-discard.
     */
    private int life = -1;
    @org.jetbrains.annotations.Nullable
    private Entity follow;

    public TechniqueProp(EntityType<? extends TechniqueProp> type, Level level) {
        super(type, level);
        // No physics, so the prop does not collide while glued to a followed entity.
        this.noPhysics = true;
    }

    /** Auto-discard after this many ticks (negative: manual discard). */
    public TechniqueProp lifetime(int ticks) {
        this.life = ticks;
        return this;
    }

    /** Stay glued to this entity (dies with it). */
    public TechniqueProp follow(@org.jetbrains.annotations.Nullable Entity entity) {
        this.follow = entity;
        return this;
    }

    /** Triggers a one-shot animation on the action controller by name. */
    public void play(String animation) {
        triggerAnim("action", animation);
    }

    @Override
    public void tick() {
        super.tick();
        // Discard and position are decided only on the server; clients just render what they
        // receive.
        if (!(level() instanceof ServerLevel)) return; // server owns lifetime, clients render
        // A life of N discards on the N-th server tick; a life of 0 discards on the first tick.
        if (life >= 0 && --life < 0) {
            discard();
            return;
        }
        if (follow != null) {
            // Both are checked so a removed but still-alive entity also ends the prop.
            if (!follow.isAlive() || follow.isRemoved()) {
                discard();
                return;
            }
            // Set every tick with no offset. The registered types use updateInterval(1) so clients
            // track this movement.
            setPos(follow.position());
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Nothing to sync.
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE_ENTITY;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRender(double cameraX, double cameraY, double cameraZ) {
        // Always renders regardless of camera distance, so large props don't pop out of view.
        return true;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Models with an idle loop (the basket) play it as the base layer; the others stop here.
        controllers.add(new AnimationController<>("main", 4, state -> TechniqueProps.hasIdle(getType())
                ? state.setAndContinue(IDLE) : PlayState.STOP));
        // With zero transition, triggered animations start at once; the controller does nothing
        // until play triggers it.
        AnimationController<TechniqueProp> action = new AnimationController<>("action", 0, state -> PlayState.STOP);
        // Register only the one-shots this model has: "hold" loops, the rest hold their last frame.
        for (String anim : TechniqueProps.oneShots(getType())) {
            // Only names from oneShots are registered, so play with any other name has no
            // registered animation to run.
            action.triggerableAnim(anim, anim.equals("hold")
                    ? RawAnimation.begin().thenLoop(anim)
                    : RawAnimation.begin().thenPlayAndHold(anim));
        }
        controllers.add(action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
