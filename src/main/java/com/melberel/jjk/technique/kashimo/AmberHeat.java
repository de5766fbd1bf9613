package com.melberel.jjk.technique.kashimo;

import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.EnvBuffs;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Amber's body heat: cursed energy use banks heat in the caster's attachment, heat raises technique power, and the
 * bar cools over time. A full bar overheats the body: for {@link #BLOW} ticks it pulls everything nearby in, then it
 * blows and the body dies at {@link #DEATH} ticks.
 */
public final class AmberHeat {
    public static final String HEAT = "ka_heat", OVER = "ka_over", SYNCED = "ka_heat_sync", LAST = "ka_out_at";
    public static final String BLOWN = "ka_blown";
    public static final int BLOW = 100, DEATH = 104;
    static final float SPHERE = 7f, BLAST = 13f;
    /** Reach over which the overheat pull fades. */
    static final float PULL_REACH = 8f;
    /** Heat from which the body sparks nearby redstone. */
    static final float RED_AT = 0.5f;

    static final Sfx.Cue SWELL = Sfx.cue("amber_swell",
            Sfx.layer(SoundEvents.LAVA_EXTINGUISH, 1.4f, 0.7f),
            Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 1f, 0.5f, 2),
            Sfx.layer(SoundEvents.WARDEN_SONIC_CHARGE, 1f, 1.6f),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.9f, 3)),
            BLOW_UP = Sfx.cue("amber_blow",
                    Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 4f, 0.5f),
                    Sfx.layer(SoundEvents.GENERIC_EXPLODE, 3f, 0.55f),
                    Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 2f, 0.7f),
                    Sfx.layer(SoundEvents.LIGHTNING_BOLT_IMPACT, 3f, 0.8f, 2),
                    Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 2.5f, 0.7f, 8)),
            ZAP_BLOCK = Sfx.cue("amber_zap_block",
                    Sfx.layer(SoundEvents.COPPER_BULB_TURN_ON, 0.5f, 1.4f),
                    Sfx.layer(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.15f, 2f));

    /** Set while {@link #zap} deals its damage, so the damage listener can drop armor reductions. */
    private static boolean zapping;

    private AmberHeat() {}

    /** Death zeroes the bar. */
    static void init() {
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            LivingEntity v = e.getEntity();
            if (v.level() instanceof ServerLevel && v.hasData(ModAttachments.SORCERER)
                    && heat(data(v)) > 0f) set(v, data(v), 0f);
        });
        // While a zap lands, armor and enchantment reductions are zeroed.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            // The flag is only set inside zap(). Any damage raised synchronously during
            // Aim.technique sees it; all other damage keeps its reductions.
            if (!zapping) return;
            e.getContainer().addModifier(DamageContainer.Reduction.ARMOR, (c, r) -> 0f);
            e.getContainer().addModifier(DamageContainer.Reduction.ENCHANTMENTS, (c, r) -> 0f);
        });
    }

    static SorcererData data(LivingEntity e) { return e.getData(ModAttachments.SORCERER); }

    /** Heat in [0,1]; reaching 1 overheats the body. */
    public static float heat(SorcererData d) { return d == null ? 0f : Math.clamp(d.extra().getFloatOr(HEAT, 0f), 0f, 1f); }

    public static float heat(LivingEntity e) { return e.hasData(ModAttachments.SORCERER) ? heat(data(e)) : 0f; }

    /** Ticks since the overheat began, or -1 when not overheating. */
    public static int overAge(LivingEntity e) {
        if (!e.hasData(ModAttachments.SORCERER)) return -1;
        long at = data(e).extra().getLongOr(OVER, 0L);
        // A stored 0 means no overheat. The age is measured from the game tick stored by
        // overheat().
        return at == 0 ? -1 : (int) (e.level().getGameTime() - at);
    }

    public static boolean overheating(LivingEntity e) { return overAge(e) >= 0; }

    /** Heat points that fill the bar; grows with stat level. */
    public static float capacity(SorcererData d) { return 220f * (1f + 0.05f * Math.max(0f, d.statLevel() - 1f)); }

    // Heat color ramp: blue at zero, violet at RESIN_FROM, resin orange at full.
    static final float RESIN_FROM = 0.80f;
    /** Resin colors of a full bar. */
    public static final int RESIN = 0xFFA21F, RESIN_DEEP = 0xA8530A;

    /** Heat color for the given heat. */
    public static int color(float heat) {
        // Below RESIN_FROM this blends blue to violet. Above it, the violet-to-resin blend
        // replaces it. For example, heat 0.9 lies halfway to resin.
        int c = CePalette.mix(0x4D8DFF, 0xC9A6FF, heat / RESIN_FROM);
        return heat <= RESIN_FROM ? c : CePalette.mix(0xC9A6FF, RESIN, (heat - RESIN_FROM) / (1f - RESIN_FROM));
    }

    public static int deep(float heat) {
        int c = CePalette.mix(0x1C3CB0, 0x6B3FC8, heat / RESIN_FROM);
        return heat <= RESIN_FROM ? c : CePalette.mix(0x6B3FC8, RESIN_DEEP, (heat - RESIN_FROM) / (1f - RESIN_FROM));
    }

    public static int color(LivingEntity e) { return color(heat(e)); }

    public static int deep(LivingEntity e) { return deep(heat(e)); }

    /** +0..80% technique power while heated. */
    public static float power(LivingEntity e) { return 1f + 0.8f * heat(e); }

    static void set(LivingEntity e, SorcererData d, float v) {
        v = Math.clamp(v, 0f, 1f);
        d.extra().putFloat(HEAT, v);
        // Sync only on a visible change (0.01) or when crossing zero.
        float synced = d.extra().getFloatOr(SYNCED, -1f);
        // Sync when the value moves by at least 0.01, or when exactly one side is zero. Reaching
        // or leaving zero therefore always syncs, even across a tiny step. The first call finds no
        // stored value and reads -1, so it always syncs.
        if (Math.abs(synced - v) >= 0.01f || (v == 0f) != (synced == 0f)) {
            d.extra().putFloat(SYNCED, v);
            d.markDirty();
        }
    }

    /** Mobs under 30% health bank 60% more heat. */
    public static boolean desperate(LivingEntity e) { return e instanceof Mob && e.getHealth() < e.getMaxHealth() * 0.3f; }

    /** Banks {@code ce} points of heat; a full bar overheats the body. */
    public static void gain(LivingEntity e, float ce) {
        if (!(e.level() instanceof ServerLevel) || ce <= 0f) return;
        // The bar is pinned at 1 for the whole overheat, so further gain must not restart it or
        // move LAST.
        if (overheating(e)) return; // no gain while overheating
        SorcererData d = data(e);
        float k = desperate(e) ? 1.6f : 1f;
        k /= EnvBuffs.heatCapacity(e);
        k *= sixEyes(d);
        set(e, d, heat(d) + ce * k / capacity(d));
        // Records the last gain. tick() measures idle time from this to speed up cooling.
        d.extra().putLong(LAST, e.level().getGameTime());
        // heat(d) is clamped, so this is reached only when the bar is exactly full.
        if (heat(d) >= 1f) overheat(e);
    }

    /** Heat multiplier for a move's CE: 1.6x plus up to 0.6x for costly moves. */
    public static float heatMult(Move m) {
        if (m.id().equals("thunderclap")) return 1.6f; // flat rate
        // Cost is capped at 150, so the multiplier ranges from 1.6 up to 2.2. For example, cost
        // 100 gives 2.0.
        return 1.6f + Math.min(150f, m.cost()) / 250f;
    }

    /** Six Eyes holders bank 70% of the heat. */
    static float sixEyes(SorcererData d) { return d.hasTechnique("six_eyes") ? 0.7f : 1f; }

    /** Banks a cast's cost (scaled by charge for charged moves) at {@link #heatMult}. */
    static void gain(MoveContext ctx) {
        Move m = ctx.move();
        float cost = Casting.fullCost(ctx.data(), ctx.technique(), m);
        if (m.kind() == Move.Kind.CHARGE) cost *= Casting.chargeCostFraction(ctx.charge());
        gain(ctx.caster(), cost * heatMult(m));
    }

    /** Per-tick upkeep heat. */
    static void gainUpkeep(MoveContext ctx) {
        gain(ctx.caster(), ctx.move().upkeep() * Progression.costMultiplier(ctx.data(), ctx.technique())
                * heatMult(ctx.move()));
    }

    /** A cast's share of the bar (0..1), for warnings. */
    public static float share(LivingEntity e, CursedTechnique t, Move m) {
        if (!e.hasData(ModAttachments.SORCERER) || t == null) return 0f;
        SorcererData d = data(e);
        // Uses the same factors as gain(LivingEntity, float) so the warning matches what a cast
        // would bank. Upkeep and charge scaling are not included.
        float k = (desperate(e) ? 1.6f : 1f) / EnvBuffs.heatCapacity(e) * sixEyes(d);
        return Casting.fullCost(d, t, m) * heatMult(m) * k / capacity(d);
    }

    /** Per tick: runs the overheat, otherwise cools the bar (faster after 3s idle and in water or rain), sparks
     *  nearby redstone when hot and manages mob toggles. */
    static void tick(LivingEntity user, SorcererData d) {
        if (!(user.level() instanceof ServerLevel level)) return;
        int over = overAge(user);
        if (over >= 0) { overheatTick(user, d, level, over); return; }
        float h = heat(d);
        if (h > 0f) {
            long idle = level.getGameTime() - d.extra().getLongOr(LAST, 0L);
            // Base cooling is 0.0006 per tick, or 0.0028 per tick after more than 60 idle ticks. A
            // full bar takes about 357 idle ticks to empty, or half that in water or rain.
            float cool = 0.0006f + (idle > 60 ? 0.0022f : 0f);
            if (user.isInWaterOrRain()) cool *= 2f; // water cools twice as fast
            set(user, d, h - cool);
        }
        // Uses heat from before this tick's cooling. It fires every 30 ticks.
        if (h >= RED_AT && user.tickCount % 30 == 0) redstone(level, user);
        if (user instanceof Mob mob) manage(mob, d, h);
    }

    // -------------------------------------------------------------- NPC autonomy

    /** Mobs turn Static Field off once heat reaches 70%, unless desperate. */
    private static void manage(Mob mob, SorcererData d, float h) {
        // The toggle check is done before the registry lookup, so mobs that are not running the
        // field skip it.
        if (h < 0.70f || desperate(mob) || d.toggled("mythical_beast_amber/static_field") == false) return;
        CursedTechnique t = TechniqueRegistry.get("mythical_beast_amber");
        Move m = t == null ? null : t.move("static_field");
        if (m != null) Casting.setToggle(mob, d, t, m, false, null);
    }

    // -------------------------------------------------------------- overheat

    /** Technique damage from {@code user}, scaled by heat power; armor does not reduce it. */
    public static boolean zap(LivingEntity user, LivingEntity target, float amount) {
        zapping = true;
        // The finally block clears the flag even if the hit throws, so later unrelated damage is
        // never stripped of armor.
        try { return Aim.technique(user, target, amount * power(user)); } finally { zapping = false; }
    }

    /** Starts the overheat: full bar, the caster stunned and rooted, swell effects and a sky bolt. */
    public static void overheat(LivingEntity user) {
        // A second call during an overheat is ignored, so the start tick, stun and effects are not
        // repeated.
        if (!(user.level() instanceof ServerLevel level) || overheating(user)) return;
        SorcererData d = data(user);
        set(user, d, 1f);
        // OVER holds the start tick. overAge() counts from here, and BLOW/DEATH are measured
        // against it.
        d.extra().putLong(OVER, level.getGameTime());
        d.markDirty();
        if (user instanceof ServerPlayer sp) {
            // The stun lasts 108 ticks, which outlasts DEATH at 104, so the player stays stunned
            // until death.
            Stun.apply(sp, 108);
            Anim.play(sp, "ka_amber");
        }
        if (user instanceof Mob mob) mob.getNavigation().stop();
        if (user instanceof SorcererNpc npc) npc.castAnim("ka_amber", true);
        SetPiece.send(level, SetPiece.AMBER_SPHERE, user.position(), Vec3.ZERO, SPHERE, user.getId(), 0f,
                102, 0xC9A6FF, 0xFFFFFF);
        Fx.flash(level, user.position().add(0, 1, 0), 0xF0E6FF, 3f, 8);
        Sfx.play(level, user.position(), SWELL, 1.5f);
        MythicalBeastAmberTechnique.skyBolt(level, user.position());
        Fx.shakeNear(level, user.position(), 40, 12);
    }

    /** Untouchable while overheating, except to damage that bypasses invulnerability. */
    public static boolean untouchable(LivingEntity user, DamageSource source) {
        return overheating(user) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** Overheat phase: until {@link #BLOW} the body hangs in place, grows its arc sphere and pulls nearby entities
     *  in; then it blows once and dies at {@link #DEATH}. */
    private static void overheatTick(LivingEntity user, SorcererData d, ServerLevel level, int age) {
        Vec3 c = user.position().add(0, user.getBbHeight() * 0.55, 0);
        // A body that has died or been removed some other way clears its overheat state here
        // rather than blowing.
        if (!user.isAlive()) { clearOver(user, d); return; }
        if (age < BLOW) {
            float t = age / 100f;
            // The radius grows quadratically, from 0.8 at age 0 up to 7 at age 100, which equals
            // SPHERE.
            double r = 0.8 + 6.2 * t * t;
            // Cancels horizontal motion and keeps only damped downward motion, so the body hangs
            // without rising.
            user.setDeltaMovement(0, Math.min(0.0, user.getDeltaMovement().y) * 0.3, 0);
            user.needsSync = true;
            // Keeps the body alive until the blast. The death at DEATH is done with kill().
            if (user.getHealth() < 1f) user.setHealth(1f);
            RandomSource rnd = user.getRandom();
            int col = color(1f);
            if (age % 2 == 0) {
                for (int k = 0; k < 2 + (int) (3f * t); k++) {
                    Vec3 dir = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).normalize();
                    SetPiece.send(level, SetPiece.VOLT, c, c.add(dir.scale(r)), 0.08f + 0.1f * t, 0, 0.9f, 4, col, 0xFFFFFF);
                }
            }
            if (age % 9 == 0) { // a bolt down to the ground
                Vec3 g = Aim.loadedEnd(level, c, c.add(rnd.nextGaussian() * r, -r - 2.0, rnd.nextGaussian() * r));
                SetPiece.send(level, SetPiece.VOLT, c, g, 0.16f, 0, 1.1f, 6, col, deep(1f));
                Fx.sparks(level, g, Fx.UP, col, 8, 0.5f, 1f);
            }
            if (age % 20 == 0) Fx.light(level, c, col, (float) (8.0 + r * 2.0), 22);
            if (age % 25 == 0) Sfx.play(level, c, SWELL, 1f + t, 0.8f + 0.6f * t);
            if (age % 6 == 0) Fx.shakeNear(level, c, 24.0 + r * 3.0, 6);
            // Screen flashes come more often as age grows. The interval is 18 at the start and
            // bottoms out at 6 once age reaches 96.
            if (user instanceof ServerPlayer sp && age % Math.max(6, 18 - age / 8) == 0) {
                Fx.flash(sp, col, 4 + age / 25);
                Fx.vignette(sp, col, 0.25f + 0.5f * t, 12);
            }
            // Entities are scanned out to 8 blocks beyond the sphere, matching PULL_REACH.
            // Creative and spectator players and fast runners are not pulled, but they can still
            // be zapped.
            for (LivingEntity e : Aim.around(level, c, r + 8.0, user)) {
                Vec3 to = c.subtract(e.position().add(0, e.getBbHeight() / 2f, 0));
                // The distance is floored at 1 so dividing by it cannot blow up near the center.
                double dist = Math.max(1.0, to.length());
                if ((!(e instanceof Player p) || !p.isCreative() && !p.isSpectator()) && !FastRun.running(e)) {
                    // The pull is normalised by distance, so its size is pull() in blocks per
                    // tick. At t = 1 inside the sphere that is 0.25, and 0.075 at 8 or more blocks
                    // outside.
                    Vec3 in = to.scale(pull(t, dist - r) / dist);
                    // Adds to the current vertical velocity but replaces the horizontal velocity.
                    Aim.push(e, new Vec3(in.x, e.getDeltaMovement().y + in.y, in.z));
                }
                if (dist < r && age % 10 == 0) zap(user, e, 4f);
            }
            if (age % 8 == 0) flee(level, user, c);
            return;
        }
        // The BLOWN flag makes the blast run once, even though ages BLOW..DEATH-1 each reach this
        // point.
        if (!d.extra().getBooleanOr(BLOWN, false)) {
            d.extra().putBoolean(BLOWN, true);
            blow(user, d, level, c);
        }
        // clearOver runs before kill(). kill() fires the death listener, and it then finds the bar
        // already zero.
        if (age >= DEATH) {
            Fx.sparks(level, c, Fx.UP, color(1f), 30, 0.4f, 1f);
            Fx.spawn(level, ParticleTypes.ASH, c, 60, 0.4, 0.05);
            Fx.spawn(level, ParticleTypes.LARGE_SMOKE, c, 14, 0.3, 0.02);
            Fx.sound(level, c, SoundEvents.FIRE_EXTINGUISH, 2f, 0.5f);
            clearOver(user, d);
            user.kill(level);
        }
    }

    /** Inward pull strength: grows with the phase, weaker the farther outside the sphere. */
    static double pull(float t, double gap) {
        // Example: at t = 0.5 with the target 4 blocks outside the sphere, this gives 0.185 * (1 -
        // 0.35) ≈ 0.12.
        return (0.12 + 0.13 * t) * (1.0 - 0.7 * Math.clamp(gap / PULL_REACH, 0.0, 1.0));
    }

    private static void clearOver(LivingEntity user, SorcererData d) {
        d.extra().remove(OVER);
        d.extra().remove(BLOWN);
        set(user, d, 0f);
        d.markDirty();
    }

    /** Nearby mobs drop the caster as a target and run 18 blocks away from it. */
    private static void flee(ServerLevel level, LivingEntity user, Vec3 c) {
        for (Mob mob : level.getEntitiesOfClass(Mob.class, user.getBoundingBox().inflate(32.0),
                candidate -> candidate != user && candidate.isAlive())) {
            Vec3 away = mob.position().subtract(c).multiply(1.0, 0.0, 1.0);
            // Guards against normalising a zero vector when a mob stands right above or below the
            // center.
            if (away.lengthSqr() < 0.001) away = new Vec3(1.0, 0.0, 0.0);
            Vec3 to = mob.position().add(away.normalize().scale(18.0));
            if (mob.getTarget() == user) mob.setTarget(null);
            mob.getNavigation().moveTo(to.x, to.y, to.z, 1.6);
            // Records a tick 30 past now; this class never reads it back.
            mob.getPersistentData().putLong("jjk_fleeing", level.getGameTime() + 30L);
        }
    }

    /** The blast: heavy zaps and knockback within {@link #BLAST}, a ring of sky bolts, arcs and a crater. */
    private static void blow(LivingEntity user, SorcererData d, ServerLevel level, Vec3 c) {
        int col = color(1f);
        SetPiece.send(level, SetPiece.AMBER_BLAST, c, Vec3.ZERO, BLAST, 0, 0f, 40, col, 0xFFFFFF);
        for (LivingEntity e : Aim.around(level, c, BLAST, user)) {
            // Falloff is scaled by 13, the value of BLAST. It goes from full at the center to half
            // at the edge.
            double f = 1.0 - 0.5 * e.position().distanceTo(c) / 13.0;
            // Called before each zap.
            Hits.noFrames(e);
            // 110 at the center, scaled up once stat level passes 25. For example, level 50
            // doubles it to 220.
            zap(user, e, (float) (110.0 * f) * Math.max(1f, d.statLevel() / 25f));
            MythicalBeastAmberTechnique.charge(e, 200);
            Aim.knockFrom(e, c, 3.2 * f, 0.9 * f);
        }
        RandomSource rnd = user.getRandom();
        for (int k = 0; k < 9; k++) {
            double ang = Math.PI * 2 * k / 9.0 + rnd.nextDouble() * 0.4;
            double dist = 3.0 + rnd.nextDouble() * 11.0;
            Vec3 at = Aim.loadedEnd(level, c, c.add(Math.cos(ang) * dist, 0.0, Math.sin(ang) * dist));
            // Bolts are staggered in pairs, every tick from 0 to 4, instead of all striking at
            // once.
            Scheduler.later(k / 2, () -> MythicalBeastAmberTechnique.skyBolt(level, at));
        }
        for (int k = 0; k < 16; k++) {
            Vec3 dir = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.5 + 0.2, rnd.nextGaussian()).normalize();
            SetPiece.send(level, SetPiece.VOLT, c,
                    Aim.loadedEnd(level, c, c.add(dir.scale(13.0 * (0.7 + 0.6 * rnd.nextDouble())))), 0.22f, 0, 1.3f,
                    10, col, deep(1f));
        }
        Fx.flash(level, c, 0xFFFFFF, 10f, 16);
        Fx.light(level, c, col, 32f, 30);
        Fx.shockwave(level, c.add(0, -0.8, 0), Fx.UP, col, 20.8, 20);
        Fx.sparks(level, c, Fx.UP, col, 60, 1.2f, 1f);
        // The crater is centered on the feet, not on the raised center c.
        if (Aim.canGrief(level)) Destruction.crater(level, user.position(), 6.0, 3.0);
        Sfx.play(level, c, BLOW_UP, 2.5f);
        Fx.shakeNear(level, c, 64, 26);
        Fx.punchNear(level, c, 48, 1f);
    }

    /**
     * Weak keys let an unloaded level and its charges be collected. The inner map is keyed by
     * BlockPos.asLong.
     */
    private static final Map<Level, Map<Long, Long>> CHARGED = new WeakHashMap<>();
    static final int RED_R = 5, PULSE = 12;

    /** Whether a redstone spark currently holds the block at {@code pos} powered (timed map: pos → expiry tick). */
    public static boolean charged(SignalGetter level, BlockPos pos) {
        // Checked on every signal query, so a level with no sparks returns early without a lookup.
        // Only a real Level can hold charges.
        if (!(level instanceof Level l) || CHARGED.isEmpty()) return false;
        Map<Long, Long> m = CHARGED.get(l);
        if (m == null) return false;
        Long until = m.get(pos.asLong());
        return until != null && until > l.getGameTime();
    }

    /** Sparks redstone within {@code RED_R}: powers wire and pistons, lights lamps, fires dispensers, douses torches,
     *  presses buttons and opens doors for about {@code PULSE} ticks. */
    static void redstone(ServerLevel level, LivingEntity user) {
        BlockPos o = user.blockPosition();
        List<BlockPos> undo = new ArrayList<>();
        // Only the first six matching blocks get an arc and a sound. Every matching block inside
        // the sphere is still affected.
        int n = 0; // the visible spark cap — the charge itself applies across the whole sphere
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -RED_R; x <= RED_R; x++) for (int y = -RED_R; y <= RED_R; y++) for (int z = -RED_R; z <= RED_R; z++) {
            // Keeps the scan to a ball of radius RED_R. With RED_R = 5, a corner offset such as
            // (5,5,5) gives 75 > 25 and is skipped.
            if (x * x + y * y + z * z > RED_R * RED_R) continue;
            p.set(o.getX() + x, o.getY() + y, o.getZ() + z);
            BlockState s = level.getBlockState(p);
            Block b = s.getBlock();
            BlockPos at = p.immutable();
            if (b instanceof RedstoneWireBlock) {
                // Wire power is written to the block directly. The neighbor update queued after
                // the pulse lets the wire recompute its real signal.
                level.setBlock(at, s.setValue(RedstoneWireBlock.POWER, 15), 3);
                undo.add(at);
            } else if (b instanceof PistonBaseBlock) {
                // held powered for PULSE ticks via charged(); the neighbor update makes the piston re-check its signal
                CHARGED.computeIfAbsent(level, k -> new HashMap<>()).put(at.asLong(), level.getGameTime() + PULSE);
                // Without this update the piston would not notice the charge until something else
                // nudged it. charged() then reports it powered until the expiry tick.
                level.neighborChanged(at, Blocks.REDSTONE_BLOCK, null);
                undo.add(at);
            } else if (b instanceof RedstoneLampBlock && !s.getValue(RedstoneLampBlock.LIT)) {
                level.setBlock(at, s.setValue(RedstoneLampBlock.LIT, true), 2);
                // a momentary flash — the scheduled tick turns it back off
                level.scheduleTick(at, b, PULSE);
            } else if (b instanceof DispenserBlock) {
                level.scheduleTick(at, b, 1); // fire once
            } else if (b instanceof RedstoneTorchBlock && s.getValue(RedstoneTorchBlock.LIT)) {
                level.setBlock(at, s.setValue(RedstoneTorchBlock.LIT, false), Block.UPDATE_ALL);
                level.scheduleTick(at, b, PULSE); // re-light after the pulse
            } else if (b instanceof ButtonBlock bb && !s.getValue(ButtonBlock.POWERED)) {
                bb.press(s, level, at, null); // releases by itself
            } else if (b instanceof DoorBlock door && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER && !s.getValue(DoorBlock.OPEN)) {
                door.setOpen(null, level, s, at, true); // flick it open; closed again after the pulse
                undo.add(at);
            } else continue;
            if (n++ < 6) {
                Vec3 v = Vec3.atCenterOf(at);
                SetPiece.send(level, SetPiece.VOLT, user.position().add(0, 1, 0), v, 0.05f, 0, 1f, 4, color(user), deep(user));
                Sfx.play(level, v, ZAP_BLOCK, 0.6f);
            }
        }
        if (undo.isEmpty()) return;
        // After the pulse: close doors that nothing else powers, let the rest recompute, drop expired charges.
        Scheduler.later(PULSE + 1, () -> {
            for (BlockPos at : undo) {
                BlockState s = level.getBlockState(at);
                Block blockType = s.getBlock();
                if (blockType instanceof DoorBlock door) {
                    if (!level.hasNeighborSignal(at) && s.getValue(DoorBlock.OPEN)) door.setOpen(null, level, s, at, false);
                } else {
                    level.neighborChanged(at, Blocks.AIR, null); // re-runs the block's update logic to drop the signal
                }
            }
            var m = CHARGED.get(level);
            // Drops every expired entry for the level, including those left by earlier calls.
            // Entries from later sparks stay in place.
            if (m != null) m.values().removeIf(t -> t <= level.getGameTime());
        });
    }
}
