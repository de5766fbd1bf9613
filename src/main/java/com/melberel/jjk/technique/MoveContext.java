package com.melberel.jjk.technique;

import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.FastRun;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Everything a {@link Move} hook needs: the caster, their data, the technique and move that fired,
 * the charge and tick count, and helpers for the things techniques do. Player-only effects
 * ({@link #shake}, {@link #flash}, {@link #actionBar}, {@link #rumble}) do nothing for other casters.
 */
public final class MoveContext {
    private final LivingEntity caster;
    private final SorcererData data;
    private final CursedTechnique technique;
    private final Move move;
    private final float charge;
    private final int ticks;
    @Nullable private final LivingEntity aim;

    /**
     * The aimed entity may be null; look, aimPoint and target fall back to the caster's own aim
     * when it is null or dead.
     */
    public MoveContext(LivingEntity caster, SorcererData data, CursedTechnique technique, Move move, float charge, int ticks, @Nullable LivingEntity aim) {
        this.caster = caster;
        this.data = data;
        this.technique = technique;
        this.move = move;
        this.charge = charge;
        this.ticks = ticks;
        this.aim = aim;
    }

    public LivingEntity caster() { return caster; }
    /**
     * Null for any caster that is not a server player, such as an NPC or cursed spirit; hooks must
     * check it before use.
     */
    @Nullable public ServerPlayer player() { return caster instanceof ServerPlayer sp ? sp : null; }
    public boolean isPlayer() { return caster instanceof ServerPlayer; }
    /** The caster's level, assumed to be a {@link ServerLevel}; casts run server-side. */
    public ServerLevel level() { return (ServerLevel) caster.level(); }

    public SorcererData data() { return data; }
    /** The technique in play for this cast. */
    public CursedTechnique technique() { return technique; }
    public Move move() { return move; }
    /** Charge of this cast. */
    public float charge() { return charge; }
    public int ticks() { return ticks; }

    public Vec3 eye() { return caster.getEyePosition(); }

    /**
     * Direction from the caster's eye to the centre of the aimed entity while it is alive,
     * otherwise the caster's look vector.
     */
    public Vec3 look() {
        if (aim != null && aim.isAlive()) {
            Vec3 d = aim.position().add(0, aim.getBbHeight() * 0.5, 0).subtract(eye());
            // Guards against normalising a near-zero vector when the caster's eye sits inside the
            // target's centre; it falls back to the look angle instead.
            if (d.lengthSqr() > 1.0e-4) return d.normalize();
        }
        return caster.getLookAngle();
    }

    public Vec3 hand(boolean right) { return Aim.hand(caster, right); }
    /** The aimed entity's centre if it is alive and within {@code range + 2}, else the crosshair point. */
    public Vec3 aimPoint(double range) {
        // The 2-block slack lets a body whose edge is in range still count, since distanceTo
        // measures between entity positions rather than hitboxes.
        if (aim != null && aim.isAlive() && aim.distanceTo(caster) <= range + 2.0)
            return aim.position().add(0, aim.getBbHeight() * 0.5, 0);
        return Aim.point(caster, range);
    }
    /** The aimed entity if alive and within {@code range + 1}, else the creature under the crosshair within {@code range}. */
    @Nullable public LivingEntity target(double range) {
        // Slack of 1 block here, tighter than aimPoint's 2, so a point can resolve to the aimed
        // body while target returns the crosshair creature instead.
        if (aim != null && aim.isAlive() && aim.distanceTo(caster) <= range + 1.0) return aim;
        return Aim.entity(caster, range);
    }
    public java.util.List<LivingEntity> around(Vec3 center, double radius) { return Aim.around(level(), center, radius, caster); }
    /** Power multiplier from the caster's progression. */
    public float power() { return Progression.power(data); }
    /** Apply a technique blow (power-scaled) to {@code target}. */
    public boolean damage(LivingEntity target, float baseAmount) { return Aim.technique(caster, target, baseAmount * power()); }
    public void knockFrom(LivingEntity target, Vec3 from, double strength, double lift) { Aim.knockFrom(target, from, strength, lift); }
    public boolean canGrief() { return Aim.canGrief(level()); }
    /** Fast-travel to {@code to}. */
    public void teleport(Vec3 to) { FastRun.run(caster, to); }
    /** Fast-travel to {@code to} that runs {@code then} on arrival. */
    public void runTo(Vec3 to, Runnable then) { FastRun.run(caster, to, then); }
    /** Instant teleport that keeps the caster's rotation and resets fall distance. */
    public void relocate(Vec3 to) {
        // Players go through the server-level overload so their rotation is kept; others use the
        // plain entity teleport.
        if (caster instanceof ServerPlayer sp) sp.teleportTo(level(), to.x, to.y, to.z, java.util.Set.of(), sp.getYRot(), sp.getXRot(), false);
        else caster.teleportTo(to.x, to.y, to.z);
        // Reset after either path, so the teleport itself never turns into fall damage.
        caster.resetFallDistance();
    }
    /** The technique's colour. */
    public int color() { return technique.color(); }
    public int accent() { return technique.secondaryColor(); }
    /** Plays an animation on a player caster; a cursed spirit plays its special action instead. */
    public void anim(String animation) {
        if (caster instanceof ServerPlayer sp) com.melberel.jjk.fx.Anim.play(sp, animation);
        else if (caster instanceof com.melberel.jjk.entity.curse.CursedSpirit s) s.triggerAnim("action", "special");
    }
    public void sound(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, float volume, float pitch) { com.melberel.jjk.fx.Fx.sound(level(), caster.position(), sound, volume, pitch); }
    public void sound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) { com.melberel.jjk.fx.Fx.sound(level(), caster.position(), sound, volume, pitch); }
    /** Plays a sound at a point instead of the caster's position. */
    public void soundAt(net.minecraft.world.phys.Vec3 at, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) { com.melberel.jjk.fx.Fx.sound(level(), at, sound, volume, pitch); }
    public void soundAt(net.minecraft.world.phys.Vec3 at, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, float volume, float pitch) { com.melberel.jjk.fx.Fx.sound(level(), at, sound, volume, pitch); }

    public void shake(int ticks) { if (caster instanceof ServerPlayer sp) com.melberel.jjk.fx.Fx.shake(sp, ticks); }
    public void flash(int color, int ticks) { if (caster instanceof ServerPlayer sp) com.melberel.jjk.fx.Fx.flash(sp, color, ticks); }
    public void actionBar(String text, int color) { if (caster instanceof ServerPlayer sp) com.melberel.jjk.fx.Fx.actionBar(sp, text, color); }
    /** Rumble for a player caster. */
    public void rumble(int strength, int ticks) { if (caster instanceof ServerPlayer sp) com.melberel.jjk.fx.Fx.rumble(sp, strength, ticks); }
}
