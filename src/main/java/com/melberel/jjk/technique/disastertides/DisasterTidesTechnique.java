package com.melberel.jjk.technique.disastertides;

import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.technique.npconly.SetPieces;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.TempBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Disaster Tides: Water Jet, Fish Swarm, Bubble Shield, Tidal Wave, Whirlpool and Deluge.
 * The Tidal Body passive breathes water, swims fast and draws cursed energy from rain and
 * water. The domain is {@link SkandhaDomain}.
 */
public class DisasterTidesTechnique extends CursedTechnique {

    /**
     * Packed hex colours. SEA and FOAM are also passed to colors() as the technique's pair; SURF
     * and DEEP appear only in effects.
     */
    static final int SEA = 0x2ED3F0;
    static final int SURF = 0x7FE3F0;
    static final int FOAM = 0xEAFBFF;
    static final int DEEP = 0x0B3A6E;
    static final Vec3 UP = Fx.UP;

    /**
     * The toggle key of the Bubble Shield move: technique id, a slash, then move id.
     * modifyIncomingDamage and stopProjectile test it through data.toggled.
     */
    static final String BUBBLE_SHIELD = "disaster_tides/bubble_shield";

    // ---- sound cues -------------------------------------------------------

    /** The sea drawing itself up: the domain's charge and the deluge gathering overhead. */
    static final Sfx.Cue SWELL = Sfx.cue("disaster_tides_swell",
            Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_ENTER, 1.0F, 0.6F),
            Sfx.layer(SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.9F, 0.6F),
            Sfx.layer(SoundEvents.WATER_AMBIENT, 1.0F, 0.5F, 4),
            Sfx.layer(SoundEvents.ELDER_GUARDIAN_AMBIENT, 0.5F, 0.5F, 8));
    /** Breakers on a shore. */
    static final Sfx.Cue WAVES = Sfx.cue("disaster_tides_waves",
            Sfx.layer(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.5F),
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.0F, 0.6F),
            Sfx.layer(SoundEvents.BUCKET_EMPTY, 0.8F, 0.5F, 3),
            Sfx.layer(SoundEvents.WEATHER_RAIN, 0.8F, 0.6F, 5));
    /** Jaws closing. */
    static final Sfx.Cue BITE = Sfx.cue("disaster_tides_bite",
            Sfx.layer(SoundEvents.EVOKER_FANGS_ATTACK, 0.9F, 0.7F),
            Sfx.layer(SoundEvents.GUARDIAN_ATTACK, 0.7F, 1.2F),
            Sfx.layer(SoundEvents.DROWNED_HURT_WATER, 0.6F, 0.6F),
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 0.6F, 1.2F, 1));
    /** A school of fish darting through the water. */
    static final Sfx.Cue SCHOOL = Sfx.cue("disaster_tides_school",
            Sfx.layer(SoundEvents.FISH_SWIM, 1.0F, 1.3F),
            Sfx.layer(SoundEvents.PLAYER_SPLASH, 0.6F, 1.4F),
            Sfx.layer(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.8F, 1.2F, 1),
            Sfx.layer(SoundEvents.FISH_SWIM, 0.8F, 1.6F, 3));
    static final Sfx.Cue SKANDHA_OPEN = Sfx.cue("disaster_tides_skandha_open",
            Sfx.layer(SoundEvents.CONDUIT_ACTIVATE, 1.4F, 0.7F),
            Sfx.layer(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.ELDER_GUARDIAN_AMBIENT, 1.0F, 0.6F, 2),
            Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_LOOP_ADDITIONS_ULTRA_RARE, 1.2F, 0.8F, 6),
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.0F, 0.5F, 10));
    /** The calm ends: the sea turns on the people in it. */
    static final Sfx.Cue SKANDHA_TURN = Sfx.cue("disaster_tides_skandha_turn",
            Sfx.layer(SoundEvents.ELDER_GUARDIAN_CURSE, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.TRIDENT_THUNDER, 0.6F, 0.6F),
            Sfx.layer(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.4F, 0.4F, 2),
            Sfx.layer(SoundEvents.BUCKET_EMPTY, 1.2F, 0.5F, 4),
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.2F, 0.4F, 8));
    /** A pressurised stream leaving the hand. */
    static final Sfx.Cue JET = Sfx.cue("disaster_tides_jet",
            Sfx.layer(SoundEvents.BUCKET_EMPTY, 0.8F, 1.6F),
            Sfx.layer(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.6F, 1.5F),
            Sfx.layer(SoundEvents.TRIDENT_RIPTIDE_1, 0.4F, 1.4F));
    static final Sfx.Cue SPLASH = Sfx.cue("disaster_tides_splash",
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.0F, 1.0F),
            Sfx.layer(SoundEvents.PLAYER_SPLASH, 0.7F, 0.8F),
            Sfx.layer(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.7F, 1.0F, 1));
    static final Sfx.Cue SHIELD_UP = Sfx.cue("disaster_tides_shield_up",
            Sfx.layer(SoundEvents.BUCKET_FILL, 1.0F, 0.7F),
            Sfx.layer(SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.8F, 1.2F),
            Sfx.layer(SoundEvents.CONDUIT_ACTIVATE, 0.5F, 1.6F, 2));
    static final Sfx.Cue SHIELD_DOWN = Sfx.cue("disaster_tides_shield_down",
            Sfx.layer(SoundEvents.BUCKET_EMPTY, 1.0F, 0.8F),
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 0.8F, 1.1F),
            Sfx.layer(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.8F, 0.8F, 1));
    static final Sfx.Cue WAVE_RISE = Sfx.cue("disaster_tides_wave_rise",
            Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_ENTER, 1.0F, 0.5F),
            Sfx.layer(SoundEvents.TRIDENT_RIPTIDE_3, 0.8F, 0.6F),
            Sfx.layer(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.2F, 0.5F, 3),
            Sfx.layer(SoundEvents.WEATHER_RAIN, 1.0F, 0.5F, 4));
    static final Sfx.Cue WHIRL = Sfx.cue("disaster_tides_whirl",
            Sfx.layer(SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.8F, 0.6F),
            Sfx.layer(SoundEvents.DROWNED_AMBIENT_WATER, 0.6F, 0.5F, 4));
    static final Sfx.Cue DELUGE_CALL = Sfx.cue("disaster_tides_deluge_call",
            Sfx.layer(SoundEvents.ELDER_GUARDIAN_CURSE, 1.2F, 0.4F),
            Sfx.layer(SoundEvents.TRIDENT_THUNDER, 1.0F, 0.5F),
            Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_ENTER, 1.2F, 0.4F, 2),
            Sfx.layer(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.4F, 0.4F, 6));
    static final Sfx.Cue DELUGE_CRASH = Sfx.cue("disaster_tides_deluge_crash",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.6F, 0.5F),
            Sfx.layer(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 2.0F, 0.4F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.4F, 0.5F),
            Sfx.layer(SoundEvents.BUCKET_EMPTY, 1.6F, 0.4F, 1),
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.8F, 0.4F, 3),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5F, 0.6F, 4),
            Sfx.layer(SoundEvents.WEATHER_RAIN, 1.6F, 0.5F, 8));

    // ---- particle vocabulary ---------------------------------------------

    /** Sea foam: a white fleck that is thrown, falls back and fades into the water's colour. */
    static FxOptions foam(float size) {
        // Ends at half its starting size. Gravity pulls it back down after it is thrown.
        return Fx.particle(FxKind.MOTE).color(FOAM).to(SURF).size(size, size * 0.5F)
                .life(22).gravity(0.04F).drag(0.92F).lit().build();
    }

    /** A ring spreading flat across the water, facing {@code normal}. */
    static FxOptions ripple(Vec3 normal, double size, int life) {
        // Ring sizes are used at 0.8 of their stated size, so pre-scale.
        return Fx.particle(FxKind.RING).color(FOAM).to(SURF).size(0.1F, (float) (size / 0.8))
                .life(life).flat(normal).easeOut().build();
    }

    /** An air bubble wobbling up and popping. */
    static FxOptions bubble() {
        // The negative gravity is what makes the bubble rise instead of fall.
        return Fx.particle(FxKind.MOTE).color(0xDFF8FF).to(SURF).size(0.07F, 0.11F)
                .life(30).gravity(-0.03F).drag(0.94F).pop().glowing().build();
    }

    /** Fine spray thrown off a jet or a breaking wave. */
    static FxOptions spray(float size, int life) {
        // Grows from 0.4 of the given size to the full size as it thins out.
        return Fx.particle(FxKind.SMOKE).color(0xF2FCFF).to(0xA8DCEA).size(size * 0.4F, size)
                .life(life).gravity(0.01F).drag(0.9F).easeOut().build();
    }

    /** Yaw in degrees that points a prop along {@code dir}; the vertical part is ignored. */
    static float yaw(Vec3 dir) {
        // Minecraft's yaw is offset by 90° from atan2's angle.
        return (float) (Math.atan2(dir.z, dir.x) * 180.0 / Math.PI) - 90.0F;
    }

    /**
     * The passive, every move and the domain are set up here. Each move's unlock grade, cost and
     * cooldown are fixed at construction.
     */
    public DisasterTidesTechnique() {
        super("disaster_tides", "Disaster Tides");
        description("Command the cursed energy of the sea: water jets, shikigami fish, a shield of water, "
                + "tidal waves, whirlpools and a flood.");
        colors(SEA, FOAM);
        passive(Passive.of("Tidal Body",
                        "You breathe water and swim fast, and rain or water refills your cursed energy quicker.")
                .tick(DisasterTidesTechnique::tidalBody));
        weight(6);
        flightFrom(Grade.GRADE_2);

        // Each move's damage label mirrors the amount in its cast method, so change the two
        // together. Here, 0.45 per pulse at one pulse every 3 ticks gives 20 / 3 × 0.45 = 3 a
        // second.
        addMove(Move.channel("water_jet", "Water Jet")
                .desc("Hold to blast a high-pressure stream of water from your palm that hurts "
                        + "and pushes back everything it hits")
                .unlock(Grade.GRADE_4).cost(3).interval(3).cooldownSeconds(3).damage(3, "/s")
                .chargeAnim("dt_water_jet")
                .onCast(DisasterTidesTechnique::waterJet));

        // The 5 per fish matches fishSwarm's 5 × power.
        addMove(Move.tap("fish_swarm", "Fish Swarm")
                .desc("Shikigami fish pour out of the water around you, hunt down your enemies "
                        + "and bite them")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(7).damage(5, "per fish")
                .anim("dt_fish_swarm").releaseDelay(5)
                .onCast(DisasterTidesTechnique::fishSwarm));

        // bubbleToggle runs on each switch and bubbleTick runs while the shield is on. Its
        // protection lives in modifyIncomingDamage and stopProjectile, keyed by BUBBLE_SHIELD.
        addMove(Move.toggle("bubble_shield", "Bubble Shield")
                .desc("Wrap yourself in a sphere of water: it softens the blows that reach you, "
                        + "stops fire and catches projectiles")
                .unlock(Grade.GRADE_3).cost(30).upkeep(0.3F).cooldownSeconds(4)
                .anim("dt_bubble_shield")
                .onToggle(DisasterTidesTechnique::bubbleToggle)
                .whileActive(DisasterTidesTechnique::bubbleTick));

        // The 16 AoE matches the 16 that tidalWave deals on the first hit.
        addMove(Move.tap("tidal_wave", "Tidal Wave")
                .desc("Raise a travelling wall of water that rolls forward and sweeps away "
                        + "everything in its path")
                .unlock(Grade.GRADE_2).cost(90).cooldownSeconds(14).damage(16, "AoE")
                .anim("dt_tidal_wave").releaseDelay(6)
                .onCast(DisasterTidesTechnique::tidalWave));

        // The 4 a second comes from whirlpool's 2 per blow at two blows a second.
        addMove(Move.tap("whirlpool", "Whirlpool")
                .desc("Open a raging whirlpool under the target that drags everything round and "
                        + "into its centre and drowns it")
                .unlock(Grade.GRADE_1).cost(160).cooldownSeconds(24).damage(4, "/s")
                .anim("dt_whirlpool").releaseDelay(6)
                .onCast(DisasterTidesTechnique::whirlpool));

        // The 80 max is delugeImpact's 40 + 40 × charge at full charge, before power, at the
        // centre.
        addMove(Move.charge("deluge", "Deluge")
                .desc("Charge to call the sea up over your head, then bring it down on the target: "
                        + "a colossal flood crushes everything in a huge area and drowns what it leaves")
                .unlock(Grade.SPECIAL).cost(420).cooldownSeconds(100).damage(80, "max")
                .charge(30, 80).chargeAnim("dt_deluge_charge").anim("dt_deluge")
                .whileCharging(DisasterTidesTechnique::callSea)
                .onCast(DisasterTidesTechnique::deluge));

        domain(SkandhaDomain.spec());
    }

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        TideDetails.tick(user, data);
    }

    /**
     * Order matters. The drowning check comes first, so water breathing holds with the shield
     * down; fire is cancelled only while the shield is up.
     */
    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        // Drowning never hurts someone who breathes water.
        if (source.is(DamageTypeTags.IS_DROWNING)) return 0.0F;
        if (!data.toggled(BUBBLE_SHIELD)) return amount;
        // Fire can't burn through the water; every other hit from something is softened by it.
        if (source.is(DamageTypeTags.IS_FIRE)) return 0.0F;
        // A hit with neither a causing nor a direct entity, such as a fall, passes through in
        // full.
        if (source.getEntity() == null && source.getDirectEntity() == null) return amount;
        // Only the splash effects depend on the server. As an example of the reduction below, a
        // 10-point hit comes through as 6.5 at first and 5 fully grown.
        if (user.level() instanceof ServerLevel level) {
            Vec3 at = user.position().add(0.0, user.getBbHeight() * 0.5, 0.0);
            Fx.burst(level, foam(0.1F), at, 10, 0.25F);
            Fx.sound(level, at, SoundEvents.GENERIC_SPLASH, 0.6F, 1.4F);
        }
        // The water takes 35% of the blow at first and 50% once the technique is fully grown.
        return amount * (1.0F - Passive.grow(data, 0.35F, 0.5F));
    }

    /**
     * Returns true only after it has moved and stopped the projectile itself.
     */
    @Override
    public boolean stopProjectile(LivingEntity user, SorcererData data, Projectile projectile) {
        // The user's own projectiles pass out through the water.
        if (!data.toggled(BUBBLE_SHIELD) || projectile.getOwner() == user) return false;
        if (!(user.level() instanceof ServerLevel level)) return false;
        // Caught at the skin of the sphere: it stops dead and drops out of the water.
        Vec3 mid = user.position().add(0.0, user.getBbHeight() * 0.5, 0.0);
        Vec3 out = projectile.position().subtract(mid);
        // A projectile exactly at the centre has no outward direction. Its reversed motion stands
        // in, then +X, so normalize never gets a zero vector.
        if (out.lengthSqr() < 1.0e-4) out = projectile.getDeltaMovement().reverse();
        if (out.lengthSqr() < 1.0e-4) out = new Vec3(1.0, 0.0, 0.0);
        // Set 0.3 outside the shield radius, so it rests just beyond the sphere's skin.
        Vec3 skin = mid.add(out.normalize().scale(shieldRadius(user) + 0.3));
        projectile.setPos(skin.x, skin.y, skin.z);
        // A slight downward speed, so it drops instead of hanging at the skin.
        projectile.setDeltaMovement(0.0, -0.05, 0.0);
        // Flagged so that the new position and motion are sent to clients.
        projectile.needsSync = true;
        Fx.burst(level, foam(0.12F), skin, 12, 0.2F);
        Fx.one(level, ripple(out.normalize(), 1.2, 8), skin, Vec3.ZERO);
        Fx.spawn(level, ParticleTypes.BUBBLE_POP, skin, 6, 0.2, 0.02);
        Sfx.play(level, skin, SPLASH, 0.8F, 1.3F);
        return true;
    }

    // ---- shared helpers ------------------------------------------------------

    /** Puts out fire blocks within the radius, with a hiss and steam where it does. */
    static void douse(ServerLevel level, Vec3 at, double radius) {
        // The box is ceil(radius) wide but only 2 blocks up and down, and the distance test trims
        // it to a sphere. At radius 1.5, that is a 5 × 5 × 5 box.
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(at);
        boolean hissed = false;
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -2, -r), c.offset(r, 2, r))) {
            if (Vec3.atCenterOf(p).distanceToSqr(at) > radius * radius) continue;
            if (!level.getBlockState(p).is(BlockTags.FIRE)) continue;
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            Fx.spawn(level, ParticleTypes.WHITE_SMOKE, Vec3.atCenterOf(p), 3, 0.2, 0.02);
            // One hiss per call is enough, however much fire went out.
            if (!hissed) {
                Fx.sound(level, Vec3.atCenterOf(p), SoundEvents.FIRE_EXTINGUISH, 0.8F, 1.0F);
                hissed = true;
            }
        }
    }

    /** Soaks a struck body: its fire goes out and the water takes some of its breath. */
    private static void soak(LivingEntity e, int air) {
        if (e.isOnFire()) e.clearFire();
        // Air may run down to -20, where drowning starts to bite.
        e.setAirSupply(Math.max(-20, e.getAirSupply() - air));
    }

    /** Drops a point onto the surface below it, searching from 4 blocks above. */
    static Vec3 ground(ServerLevel level, Vec3 at) {
        // Leave the point as it is if its chunk isn't loaded.
        if (!level.hasChunkAt(BlockPos.containing(at))) return at;
        BlockPos top = Destruction.surface(level, BlockPos.containing(at.x, at.y + 4.0, at.z), 24);
        // When no surface is found, the point stays where it was. Otherwise +1 stands it on top of
        // the found block.
        return top == null ? at : new Vec3(at.x, top.getY() + 1, at.z);
    }

    /** The spot a move was aimed at: the target's feet, or the loaded end of the aim ray. */
    private static Vec3 spot(MoveContext ctx, double range) {
        // The range bounds both the target search and the aim ray.
        LivingEntity target = ctx.target(range);
        Vec3 at = target != null ? target.position()
                : Aim.loadedEnd(ctx.level(), ctx.eye(), ctx.aimPoint(range));
        return ground(ctx.level(), at);
    }

    /** The caster's horizontal facing, +Z when looking straight up or down. */
    private static Vec3 flat(Vec3 look) {
        Vec3 h = new Vec3(look.x, 0.0, look.z);
        return h.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : h.normalize();
    }

    // ========================================================================
    // Passive: Tidal Body
    // ========================================================================

    private static void tidalBody(LivingEntity user, SorcererData d) {
        if (user.isInWater()) {
            // Breathing water: the air never runs down.
            if (user.getAirSupply() < user.getMaxAirSupply()) user.setAirSupply(user.getMaxAirSupply());
            // Dolphin's Grace while in the water, refreshed every 5 ticks.
            if (user.tickCount % 5 == 0) {
                // 15 ticks refreshed every 5 overlap, so the effect never lapses in water. It is
                // ambient, with no particles, and its icon shows.
                user.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 15, 0, true, false, true));
            }
        }
        // Once a second, rain or water adds half the normal cursed energy recovery again, and up to
        // all of it once the technique is fully grown.
        if (user.tickCount % 20 == 0 && user.isInWaterOrRain() && d.ce() < d.maxCe()) {
            // ceRegen × 20 is one second of normal recovery, since this runs every 20 ticks. At a
            // ceRegen of 0.5, that is 10, giving a bonus of 5 at first and 10 fully grown.
            float gain = Progression.ceRegen(d) * 20.0F * Passive.grow(d, 0.5F, 1.0F);
            // Capped at maxCe, so the top-up never overfills.
            d.setCe(Math.min(d.maxCe(), d.ce() + gain));
            // Traced every 100 ticks, one refill in five, to keep the trace sparse.
            if (user.tickCount % 100 == 0) Passive.trace(user, "tidal body draws on the water");
        }
    }

    // ========================================================================
    // Water Jet
    // ========================================================================

    private static void waterJet(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Vec3 look = ctx.look();
        Vec3 palm = ctx.hand(true).add(look.scale(0.5));
        // Range grows 2.5 blocks per power: 10.5 blocks at power 1.
        double range = 8.0 + 2.5 * ctx.power();
        // Clipped from the eye, not the palm, so the stream ends where the crosshair meets a
        // block.
        BlockHitResult hit = Aim.clip(level, ctx.eye(), ctx.eye().add(look.scale(range)), caster);
        boolean wall = hit.getType() != HitResult.Type.MISS;
        Vec3 tip = wall ? hit.getLocation() : ctx.eye().add(look.scale(range));

        // The stream: a bright core inside a wider sheath of water, with spray along it.
        Fx.beam(level, palm, tip, SURF, 0.45F, 4);
        Fx.beam(level, palm, tip, FOAM, 0.18F, 4);
        Fx.line(level, ParticleTypes.SPLASH, palm, tip, 1, 0.12F);
        if (ctx.ticks() % 2 == 0) {
            Fx.line(level, bubble(), palm, tip, 1, 0.2F);
        }
        Fx.cone(level, spray(0.35F, 10), palm, look, 0.25F, 2, 0.2F);
        // Where it lands it breaks into foam and spray.
        Fx.cone(level, foam(0.1F), tip, look.reverse(), 0.6F, 6, 0.35F);
        Fx.spawn(level, ParticleTypes.SPLASH, tip, 8, 0.3, 0.2);
        if (ctx.ticks() % 6 == 0) {
            // The ripple faces out of the struck face; in open air it faces back toward the
            // caster.
            Vec3 face = wall ? new Vec3(hit.getDirection().getStepX(), hit.getDirection().getStepY(),
                    hit.getDirection().getStepZ()) : look.reverse();
            Fx.one(level, ripple(face, 1.4, 8), tip, Vec3.ZERO);
            Sfx.play(level, palm, JET, 0.9F);
            douse(level, tip, 1.5);
        }
        if (ctx.ticks() % 9 == 0 && ctx.player() != null) {
            Fx.kick(ctx.player(), 6);
        }
        // Hits are taken along the ray from the eye, so a body right at the face is in the stream.
        for (LivingEntity e : Aim.along(level, ctx.eye(), tip, 0.6, caster)) {
            Hits.noFrames(e);
            // A spray, not a wallop: each pulse deals its share without knockback and then pushes
            // the body back along the stream.
            Hits.withoutKnockback(e, () -> ctx.damage(e, 0.45F));
            Aim.addPush(e, look.scale(0.22).add(0.0, 0.03, 0.0));
            // Each pulse takes 6 air, so a body held in the stream runs short of breath.
            soak(e, 6);
            Fx.spawn(level, ParticleTypes.SPLASH, e.position().add(0.0, e.getBbHeight() * 0.5, 0.0),
                    6, e.getBbWidth() * 0.4, 0.1);
            if (ctx.ticks() % 9 == 0) {
                Feel.stagger(e, 5);
            }
        }
    }

    // ========================================================================
    // Fish Swarm
    // ========================================================================

    /** How far above its origin the fish model's middle sits, per unit of scale. */
    private static final double FISH_MID = 0.69;

    private static void fishSwarm(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        // May be null. Each fish then finds its own prey once its leap is over.
        LivingEntity target = ctx.target(160.0);
        // Per-fish damage is 5 × power, fixed at cast time.
        float dmg = 5.0F * ctx.power();
        // 3 + round(power) fish, capped at 8: power 1 gives 4.
        int count = Math.min(8, 3 + Math.round(ctx.power()));
        Vec3 feet = caster.position();
        Vec3 look = flat(ctx.look());
        Sfx.play(level, feet, SPLASH, 1.0F, 0.8F);
        Fx.one(level, ripple(UP, 3.0, 14), feet.add(0.0, 0.1, 0.0), Vec3.ZERO);
        Fx.ring(level, foam(0.1F), feet.add(0.0, 0.2, 0.0), UP, 1.6, 18, 0.1F);
        for (int i = 0; i < count; i++) {
            final int n = i;
            // The fish leap out 2 ticks apart, fanned around the caster's front.
            Scheduler.later(i * 2, () -> {
                // If the caster has died before a fish's turn, that fish and any later ones never
                // leave.
                if (!caster.isAlive()) return;
                RandomSource r = caster.getRandom();
                // Fish fan out 0.45 rad apart, centred on the facing, with a little Gaussian
                // jitter. With 4 fish the offsets are -0.675, -0.225, 0.225 and 0.675.
                double a = Math.atan2(look.z, look.x) + (n - (count - 1) * 0.5) * 0.45 + r.nextGaussian() * 0.1;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // Taken from the caster's position when this fish leaps, not at cast time: 1.2 out
                // and 0.4 up.
                Vec3 from = caster.position().add(out.scale(1.2)).add(0.0, 0.4, 0.0);
                Fx.spawn(level, ParticleTypes.SPLASH, from, 10, 0.3, 0.2);
                Fx.one(level, ripple(UP, 1.2, 10), from.subtract(0.0, 0.3, 0.0), Vec3.ZERO);
                Fx.sound(level, from, SoundEvents.FISH_SWIM, 0.8F, 1.2F + 0.05F * n);
                // The leap is half the outward direction plus 0.55 up; onTick pulls it back down
                // for 6 ticks.
                fish(caster, target, from, out.scale(0.5).add(0.0, 0.55, 0.0), dmg, n);
            });
        }
        if (ctx.player() != null) {
            Fx.kick(ctx.player(), 12);
        }
    }

    /** One shikigami fish: an unseen projectile that hunts, carrying the fish model with it. */
    private static void fish(LivingEntity caster, @Nullable LivingEntity target, Vec3 from, Vec3 leap,
                             float dmg, int n) {
        ServerLevel level = (ServerLevel) caster.level();
        // Fish sizes cycle 0.55, 0.63 and 0.71 by index.
        float scale = 0.55F + 0.08F * (n % 3);
        // Lowered by FISH_MID × scale, so the model's middle sits on the projectile.
        DomainProp body = SetPieces.spawn(level, PropKind.FISH, from.subtract(0.0, FISH_MID * scale, 0.0),
                yaw(leap), scale, 130);
        // Each fish gets its own weave phase so a swarm does not wiggle in lockstep.
        double phase = n * 1.9;
        TechniqueProjectile swimmer = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.NONE, SEA, 0.5F,
                from, leap, 120, new TechniqueProjectile.Behavior() {
                    // Starts as the cast target, which may be null.
                    @Nullable private LivingEntity prey = target;

                    @Override
                    public void onTick(TechniqueProjectile p, ServerLevel l) {
                        Vec3 v = p.getDeltaMovement();
                        // The first 6 ticks are the leap out of the water.
                        if (p.tickCount >= 6) {
                            // A lost prey is replaced with the nearest body within 24 blocks, every
                            // 5 ticks so the searches stay cheap.
                            if ((prey == null || !prey.isAlive()) && p.tickCount % 5 == 0) {
                                prey = nearest(l, p.position(), 24.0, caster);
                            }
                            if (prey != null) {
                                // Aims at 0.6 of the prey's height. Speed is distance / 10 held in
                                // 0.6–1.6: 4 blocks off gives 0.6, 12 gives 1.2, and 16 or more
                                // gives 1.6.
                                Vec3 to = prey.position().add(0.0, prey.getBbHeight() * 0.6, 0.0)
                                        .subtract(p.position());
                                // Swim faster when far, and weave from side to side on the way in.
                                double speed = Math.max(0.6, Math.min(1.6, to.length() / 10.0));
                                // With no motion yet, the prey direction stands in, so turnTowards
                                // never starts from a zero vector.
                                Vec3 dir = Aim.turnTowards(v.lengthSqr() < 1.0e-4 ? to : v, to, 24.0).normalize();
                                Vec3 side = dir.cross(UP);
                                // The side vector vanishes when the fish heads straight up or
                                // down, and the weave is skipped then.
                                if (side.lengthSqr() > 1.0e-4) {
                                    dir = dir.add(side.normalize().scale(Math.sin(p.tickCount * 0.8 + phase) * 0.12))
                                            .normalize();
                                }
                                v = dir.scale(speed);
                            } else {
                                // Nothing to hunt: circle lazily where it is.
                                v = v.scale(0.9).add(Math.cos(p.tickCount * 0.3 + phase) * 0.05, 0.0,
                                        Math.sin(p.tickCount * 0.3 + phase) * 0.05);
                            }
                        } else {
                            // Gravity through the leap.
                            v = v.add(0.0, -0.08, 0.0);
                        }
                        p.setDeltaMovement(v);
                        p.needsSync = true;
                        // The model may already be gone. It only follows the projectile while
                        // present.
                        if (!body.isRemoved()) {
                            body.setPos(p.getX(), p.getY() - FISH_MID * scale, p.getZ());
                            // Yaw changes only with real horizontal motion, so a fish rising
                            // straight up keeps its heading.
                            if (v.horizontalDistanceSqr() > 1.0e-4) body.setYRot(yaw(v));
                        }
                        // Water trailing off the fish.
                        if (p.tickCount % 3 == 0) {
                            Fx.one(l, bubble(), p.position(), v.scale(-0.05));
                        }
                        if (p.tickCount % 4 == 1) {
                            Fx.spawn(l, ParticleTypes.FALLING_WATER, p.position(), 1, 0.1, 0.0);
                        }
                    }

                    @Override
                    public boolean onHitEntity(TechniqueProjectile p, ServerLevel l, LivingEntity hit) {
                        bite(caster, l, hit, p.position(), dmg);
                        if (!body.isRemoved()) body.special();
                        return true;
                    }

                    @Override
                    public void onExpire(TechniqueProjectile p, ServerLevel l) {
                        // The model stays for the bite, then drops back into the water it came from.
                        if (!body.isRemoved()) {
                            body.stopMoving();
                            body.lifetime(8);
                        }
                        Vec3 at = p.position();
                        Fx.spawn(l, ParticleTypes.SPLASH, at, 12, 0.3, 0.15);
                        Fx.burst(l, foam(0.1F), at, 8, 0.2F);
                        Fx.spawn(l, ParticleTypes.BUBBLE_POP, at, 5, 0.2, 0.02);
                    }
                });
        // Only the fish model is seen; it swims through whatever is in the way, like water.
        swimmer.ghost().setInvisible(true);
    }

    private static void bite(LivingEntity caster, ServerLevel level, LivingEntity e, Vec3 at, float dmg) {
        Hits.noFrames(e);
        // Power is already in dmg (5 × power at cast), so it is not applied again here.
        Aim.technique(caster, e, dmg);
        soak(e, 20);
        Feel.stagger(e, 6);
        Feel.felt(e, 0.5F);
        Sfx.play(level, at, BITE, 0.8F, 1.2F);
        Fx.burst(level, Fx.blood(1.0F), at, 6, 0.15F);
        Fx.burst(level, foam(0.1F), at, 10, 0.25F);
        Fx.spawn(level, ParticleTypes.SPLASH, at, 10, 0.3, 0.15);
    }

    @Nullable
    private static LivingEntity nearest(ServerLevel level, Vec3 at, double radius, LivingEntity caster) {
        // Compares squared distances and returns null when nothing is within the radius.
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : Aim.around(level, at, radius, caster)) {
            double d = e.distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    // ========================================================================
    // Bubble Shield
    // ========================================================================

    /** The sphere's radius: just clear of the body. */
    private static double shieldRadius(LivingEntity user) {
        // Half the larger body size plus 0.6: a 0.6 × 1.8 body gets 1.5.
        return Math.max(user.getBbWidth(), user.getBbHeight()) * 0.5 + 0.6;
    }

    private static void bubbleToggle(MoveContext ctx, boolean on) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        Vec3 mid = c.position().add(0.0, c.getBbHeight() * 0.5, 0.0);
        double r = shieldRadius(c);
        if (on) {
            // The water wells up from the feet and closes over the head.
            Sfx.play(level, mid, SHIELD_UP, 1.0F);
            Fx.one(level, ripple(UP, r * 1.6, 10), c.position().add(0.0, 0.1, 0.0), Vec3.ZERO);
            Fx.sphere(level, foam(0.1F), mid, r, 40, 0.02F);
            Fx.spawn(level, ParticleTypes.SPLASH, c.position().add(0.0, 0.2, 0.0), 16, r * 0.6, 0.2);
            // Raising the shield puts fire out at once; bubbleTick keeps it out while it stays up.
            if (c.isOnFire()) c.clearFire();
        } else {
            // The sphere bursts and falls as a splash.
            Sfx.play(level, mid, SHIELD_DOWN, 1.0F);
            Fx.burst(level, foam(0.12F), mid, 30, 0.35F);
            Fx.spawn(level, ParticleTypes.SPLASH, mid, 30, r * 0.8, 0.3);
            Fx.spawn(level, ParticleTypes.FALLING_WATER, mid.add(0.0, r * 0.5, 0.0), 16, r * 0.8, 0.0);
            Fx.one(level, ripple(UP, r * 2.2, 12), c.position().add(0.0, 0.1, 0.0), Vec3.ZERO);
        }
    }

    private static void bubbleTick(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        Vec3 mid = c.position().add(0.0, c.getBbHeight() * 0.5, 0.0);
        double r = shieldRadius(c);
        int t = ctx.ticks();
        // No fire lives inside the water.
        if (c.isOnFire()) c.clearFire();
        if (t % 4 == 0) {
            Fx.sphere(level, Fx.particle(FxKind.MOTE).color(SURF).to(SEA).size(0.08F, 0.05F)
                    .life(5).hold().glowing().build(), mid, r, 26, 0.0F);
        }
        if (t % 3 == 0) {
            RandomSource rnd = c.getRandom();
            Vec3 in = mid.add(rnd.nextGaussian() * r * 0.4, -r * 0.6, rnd.nextGaussian() * r * 0.4);
            Fx.one(level, bubble(), in, new Vec3(0.0, 0.03, 0.0));
        }
        if (t % 10 == 0) {
            Fx.ring(level, foam(0.07F), mid, UP, r, 16, 0.05F);
        }
        if (t % 40 == 0) {
            Fx.sound(level, mid, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.4F, 1.4F);
        }
    }

    // ========================================================================
    // Tidal Wave
    // ========================================================================

    private static void tidalWave(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        Vec3 dir = flat(ctx.look());
        // dir turned 90° in the horizontal plane: the wall's width axis.
        Vec3 perp = new Vec3(-dir.z, 0.0, dir.x);
        float power = ctx.power();
        // At power 1 the wall is 10 wide and runs 22 blocks over its 28 ticks.
        double width = 8.0 + 2.0 * power;
        double travel = 18.0 + 4.0 * power;
        int life = 28;
        // The wall starts on the ground 2 blocks ahead of the caster.
        Vec3 origin = ground(level, caster.position().add(dir.scale(2.0)));
        // The sea is drawn up behind the caster first.
        Sfx.play(level, caster.position(), WAVE_RISE, 1.2F);
        Fx.ring(level, foam(0.12F), caster.position().add(0.0, 0.2, 0.0), UP, 2.5, 24, -0.15F);
        Fx.one(level, ripple(UP, 4.0, 12), caster.position().add(0.0, 0.1, 0.0), Vec3.ZERO);
        SetPiece.send(level, SetPiece.TIDAL_WALL, origin, dir, (float) width, 0, (float) travel, life);
        if (ctx.player() != null) {
            Fx.kick(ctx.player(), 30);
        }
        // Ids of bodies already struck, for this cast only.
        Set<Integer> hit = new HashSet<>();
        Scheduler.repeat(life, i -> {
            // Smoothstep: the wall eases out and slows near the end of its run.
            double tt = (double) (i + 1) / life;
            double s = travel * tt * tt * (3.0 - 2.0 * tt);
            Vec3 front = origin.add(dir.scale(s));
            // width × 0.7 reaches the wall's ends from its middle with room to spare (about 5.6
            // needed at width 10). The box test below trims the result.
            for (LivingEntity e : Aim.around(level, front, width * 0.7, caster)) {
                Vec3 rel = e.position().subtract(origin);
                double along = rel.dot(dir);
                // Only bodies within 2.5 blocks of the wall, inside its width and under its crest.
                if (Math.abs(along - s) > 2.5 || Math.abs(rel.dot(perp)) > width / 2.0
                        || e.getY() > origin.y + 6.0) continue;
                // After the first hit the wall keeps carrying a body along without hurting it again.
                if (!hit.add(e.getId())) {
                    Aim.addPush(e, dir.scale(0.14));
                    continue;
                }
                Hits.noFrames(e);
                ctx.damage(e, 16.0F);
                // Only the first hit throws the body, 1.4 forward and 0.45 up.
                Aim.push(e, dir.scale(1.4).add(0.0, 0.45, 0.0));
                soak(e, 60);
                Feel.stagger(e, 10);
                Feel.felt(e, 1.1F);
                Fx.spawn(level, ParticleTypes.SPLASH, e.position().add(0.0, e.getBbHeight() * 0.5, 0.0), 14, 0.5, 0.3);
            }
            // Foam running along the top of the wall, and spray blown off it.
            if (i % 2 == 0) {
                // Foam every 1.6 blocks across the width, 2.5 up along the crest.
                for (double k = -width / 2.0; k <= width / 2.0; k += 1.6) {
                    Fx.one(level, foam(0.14F), front.add(perp.scale(k)).add(0.0, 2.5, 0.0),
                            dir.scale(0.12).add(0.0, 0.05, 0.0));
                }
            }
            if (i % 3 == 0) {
                Fx.one(level, spray(1.2F, 24), front.add(0.0, 3.0, 0.0), dir.scale(0.1).add(0.0, 0.04, 0.0));
                Fx.spawn(level, ParticleTypes.SPLASH, front.add(0.0, 1.0, 0.0), 24, width * 0.3, 0.5);
            }
            if (i % 7 == 0) {
                Sfx.play(level, front, WAVES, 1.4F);
            }
            // The wall puts out any fire it rolls over.
            if (i % 2 == 0) douse(level, front, width * 0.5);
            // Always true, so the wave runs all 28 ticks even if the caster dies, unlike the
            // whirlpool.
            return true;
        });
    }

    // ========================================================================
    // Whirlpool
    // ========================================================================

    private static void whirlpool(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        // Centred on the ground under the target or the aim end, within 64 blocks.
        Vec3 c = spot(ctx, 64.0);
        // The radius grows with power: 5 at power 1, capped at 9.
        double radius = Math.min(9.0, 4.0 + ctx.power());
        // 120 ticks in all; nothing is pulled or hurt in the first 8.
        int life = 120;
        Sfx.play(level, c, WHIRL, 1.4F);
        Fx.gather(level, ctx.hand(true), SEA, 1.4, 8, 6);
        Fx.streaks(level, caster.position().add(0.0, 0.2, 0.0), c.add(0.0, 0.2, 0.0), SURF, 6);
        SetPiece.send(level, SetPiece.MAELSTROM, c, UP, (float) radius, 0, 0, life);
        Fx.one(level, ripple(UP, radius * 1.2, 20), c.add(0.0, 0.1, 0.0), Vec3.ZERO);
        Scheduler.repeat(life, i -> {
            // Returning false ends the whirlpool early when the caster dies.
            if (!caster.isAlive()) return false;
            // The first 8 ticks the water is only starting to turn.
            if (i < 8) return true;
            // Searching 1.25 × radius still draws in bodies just outside the rim.
            for (LivingEntity e : Aim.around(level, c, radius * 1.25, caster)) {
                // Height is dropped, so pull and spin are purely horizontal.
                Vec3 rel = e.position().subtract(c).multiply(1.0, 0.0, 1.0);
                // Floored so a body at the exact centre doesn't divide by zero.
                double d = Math.max(0.5, rel.length());
                Vec3 in = rel.scale(-1.0 / d);
                // rel turned 90°, so every body is swept round the same way.
                Vec3 round = new Vec3(-rel.z, 0.0, rel.x).scale(1.0 / d);
                // Dragged round and in, and pulled under near the eye.
                Aim.addPush(e, in.scale(0.07).add(round.scale(0.1)).add(0.0, d < radius * 0.4 ? -0.06 : 0.0, 0.0));
                // Two blows a second, 2 × power each.
                if (i % 10 == 0) {
                    Hits.noFrames(e);
                    Hits.withoutKnockback(e, () -> ctx.damage(e, 2.0F));
                    soak(e, 30);
                    // Held under with no air left, it drowns.
                    if (e.getAirSupply() <= 0) {
                        // The drown source is separate from the technique damage and lands only
                        // once the air is gone.
                        Aim.hurt(e, level.damageSources().drown(), 2.0F);
                        Fx.spawn(level, ParticleTypes.BUBBLE_POP, e.getEyePosition(), 6, 0.2, 0.05);
                    }
                }
            }
            if (i % 6 == 0) {
                Fx.vortex(level, foam(0.12F), c.add(0.0, 0.3, 0.0), radius, 10);
            }
            if (i % 4 == 0) {
                // (i / 4) % 4 steps 0 to 3, so the ring sits at 0.3, 0.53, 0.77, then 1.0 of the
                // radius and starts over.
                Fx.ring(level, foam(0.1F), c.add(0.0, 0.25, 0.0), UP, radius * (0.3 + 0.7 * ((i / 4) % 4) / 3.0),
                        14, 0.25F);
            }
            if (i % 10 == 0) {
                Fx.spawn(level, ParticleTypes.BUBBLE_COLUMN_UP, c, 16, radius * 0.3, 0.2);
                douse(level, c, radius);
            }
            if (i % 30 == 0) {
                Sfx.play(level, c, WHIRL, 1.2F, 0.9F);
            }
            return true;
        });
    }

    // ========================================================================
    // Deluge
    // ========================================================================

    /** The sea gathering overhead while the deluge charges, growing with the charge. */
    private static void callSea(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        // The charge runs 0 to 1 here. The mass grows from 1.5 to 6 blocks across and its particle
        // count from 12 to 36.
        float c = ctx.charge();
        int t = ctx.ticks();
        RandomSource r = caster.getRandom();
        // The mass rises with the charge, from 8 to 12 blocks over the caster. deluge() uses the
        // same formula for the point it falls from.
        Vec3 above = caster.position().add(0.0, 8.0F + 4.0F * c, 0.0);
        double size = 1.5 + 4.5 * c;
        if (t % 2 == 0) {
            Fx.sphere(level, foam(0.12F), above, size, (int) (12 + 24 * c), 0.03F);
            Fx.one(level, Fx.particle(FxKind.GLOW).color(SEA).to(DEEP)
                    .size((float) size * 1.4F).life(3).hold().build(), above, Vec3.ZERO);
        }
        if (t % 3 == 0) {
            // Water drawn up from the ground into the mass.
            FxOptions drop = Fx.particle(FxKind.MOTE).color(FOAM).to(SEA).size(0.08F, 0.05F)
                    .life(20).glowing().attract(above).build();
            Fx.ring(level, drop, caster.position().add(0.0, 0.2, 0.0), UP, 4.0 + 4.0 * c, 8, 0.0F);
            Fx.one(level, ripple(UP, 3.0 + 6.0 * c, 14), caster.position().add(0.0, 0.1, 0.0), Vec3.ZERO);
        }
        if (t % 2 == 1) {
            // It leaks: rain falls out of it.
            Vec3 drip = above.add(r.nextGaussian() * size, -size * 0.6, r.nextGaussian() * size);
            Fx.spawn(level, ParticleTypes.FALLING_WATER, drip, 4, 0.3, 0.0);
        }
        if (t % 20 == 0) {
            Sfx.play(level, above, SWELL, 1.2F + c, 0.6F + 0.2F * c);
            // Every player within 28 blocks of the caster is shaken, the caster included.
            for (ServerPlayer p : level.players()) {
                if (p.position().distanceTo(caster.position()) < 28.0) {
                    Fx.shake(p, 12, 0.06F + 0.2F * c);
                }
            }
        }
    }

    private static void deluge(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        float charge = ctx.charge();
        float power = ctx.power();
        // Reaches up to 400 blocks for the landing point.
        Vec3 land = spot(ctx, 400.0);
        // This must equal callSea's 'above', so the sea is thrown from where it was drawn.
        Vec3 above = caster.position().add(0.0, 8.0F + 4.0F * charge, 0.0);
        // With full charge and power 2 the flood covers 24 blocks.
        double radius = (10.0 + 10.0 * charge) * (0.8 + 0.1 * power);
        // Radius examples at power 1: 9 with no charge and 18 at full charge.
        Sfx.play(level, caster.position(), DELUGE_CALL, 2.5F);
        Fx.flash(level, above, FOAM, 3.0F, 8);
        Fx.streaks(level, above, land.add(0.0, 20.0, 0.0), SURF, 12);
        if (ctx.player() != null) {
            Fx.hitStop(ctx.player(), 3, 50);
            Fx.kick(ctx.player(), 40);
        }
        // The sea is hurled high over the target and comes down as a column on it.
        Vec3 top = land.add(0.0, 24.0, 0.0);
        // Over 10 ticks the column falls from 24 blocks above the landing point; k² makes it speed
        // up as it drops.
        Scheduler.repeat(10, i -> {
            double k = (i + 1) / 10.0;
            Vec3 at = top.lerp(land, k * k);
            Fx.sphere(level, foam(0.16F), at, radius * 0.25 * (0.5 + k), 20, 0.05F);
            Fx.spawn(level, ParticleTypes.FALLING_WATER, at, 30, radius * 0.25, 0.0);
            if (i % 3 == 0) {
                // RING sizes show at 0.8, hence radius / 0.8. This ring shrinks from the flood
                // radius in toward the centre.
                Fx.one(level, Fx.particle(FxKind.RING).color(SURF).to(DEEP)
                        .size((float) (radius / 0.8), 0.2F).life(6).flat(UP).easeIn().build(),
                        land.add(0.0, 0.15, 0.0), Vec3.ZERO);
            }
            return true;
        });
        // The impact fires at tick 10, when the falling column has reached the ground.
        Scheduler.later(10, () -> delugeImpact(caster, level, land, radius, power, charge));
    }

    private static void delugeImpact(LivingEntity caster, ServerLevel level, Vec3 at, double radius,
                                     float power, float charge) {
        // Up to 40 + 40 × charge, × power at the centre, falling off to half at the edge.
        float full = (40.0F + 40.0F * charge) * power;
        for (LivingEntity e : Aim.around(level, at, radius, caster)) {
            // f runs from 1 at the centre to 0.5 at the edge. At charge 1 and power 1, a body 9
            // blocks out of 18 takes 80 × 0.75 = 60.
            double f = 1.0 - 0.5 * e.position().distanceTo(at) / radius;
            Hits.noFrames(e);
            Aim.technique(caster, e, (float) (full * f));
            // Crushed down, then thrown out by the water spreading.
            Aim.knockFrom(e, at, 1.6 * f, -0.2);
            soak(e, 200);
            // Slowness III for 80 ticks.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2, false, true));
            Feel.felt(e, 1.5F);
        }
        Sfx.play(level, at, DELUGE_CRASH, 4.0F);
        Fx.flash(level, at.add(0.0, 2.0, 0.0), FOAM, 4.0F, 10);
        Fx.shockwave(level, at.add(0.0, 0.3, 0.0), UP, SURF, radius * 1.3, 16);
        // A second, wider ring follows 3 ticks after the first.
        Scheduler.later(3, () -> Fx.shockwave(level, at.add(0.0, 0.3, 0.0), UP, SEA, radius * 2.0, 24));
        SetPiece.send(level, SetPiece.WATER_SPOUT, at, UP, (float) (radius * 0.3), 0, (float) (6.0 + 4.0 * charge), 40);
        // The flood runs outward in walls from the impact.
        int walls = 6;
        for (int k = 0; k < walls; k++) {
            // Six walls 60° apart, each starting 0.2 × radius out from the impact.
            double a = Math.PI * 2.0 * k / walls;
            Vec3 dir = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            SetPiece.send(level, SetPiece.TIDAL_WALL, at.add(dir.scale(radius * 0.2)), dir, (float) (radius * 1.1), 0,
                    (float) (radius * 0.8), 30);
        }
        Fx.burst(level, foam(0.2F), at.add(0.0, 1.0, 0.0), 60, 0.9F);
        Fx.spawn(level, ParticleTypes.SPLASH, at.add(0.0, 1.0, 0.0), 120, radius * 0.5, 0.8);
        Fx.cone(level, spray(2.0F, 40), at, UP, 0.6F, 24, 1.2F);
        Fx.dustWave(level, at, radius, 24);
        douse(level, at, radius);
        Feel.groundKick(level, at.add(0.0, 0.2, 0.0), SURF, 2.2F);
        if (caster instanceof ServerPlayer sp && sp.position().distanceTo(at) < 48.0) {
            Feel.landed(sp, 1.4F);
        }
        // Screen feel reaches 3× the flood radius and fades linearly to nothing at that edge.
        double reach = radius * 3.0;
        for (ServerPlayer p : level.players()) {
            double d = p.position().distanceTo(at);
            if (d > reach) continue;
            // At radius 18 the reach is 54. A player 27 away gets k = 0.5: a 28-tick shake at 0.5
            // and a 55-tick rumble.
            float k = (float) (1.0 - d / reach);
            Fx.shake(p, (int) (16 + 24 * k), 0.25F + 0.5F * k);
            Fx.rumble(p, (int) (30 + 50 * k), 16);
        }
        // The water stays a while: a shallow flood over the ground that drowns what it holds.
        if (Aim.canGrief(level)) flood(level, at, radius * 0.8, 120 + Math.round(80 * charge));
        // These lingering effects run whether or not blocks were placed: 12 rounds, one every 5
        // ticks over 60.
        Scheduler.repeat(60, i -> {
            if (i % 5 != 0) return true;
            for (LivingEntity e : Aim.around(level, at, radius, caster)) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 10, 1, false, false));
                soak(e, 15);
                // Drowning damage lands only once the soaking has run the air out.
                if (e.getAirSupply() <= 0) Aim.hurt(e, level.damageSources().drown(), 2.0F);
            }
            Fx.spawn(level, ParticleTypes.SPLASH, at.add(0.0, 0.5, 0.0), 20, radius * 0.5, 0.2);
            // The ripple size cycles from 0.4 to 1.35 of the radius every 20 ticks.
            Fx.one(level, ripple(UP, radius * (0.4 + 0.05 * (i % 20)), 14), at.add(0.0, 0.3, 0.0), Vec3.ZERO);
            return true;
        });
    }

    /** A shallow temporary flood: one layer of water over the ground in the disc. */
    private static void flood(ServerLevel level, Vec3 at, double radius, int lifetime) {
        // The lifetime passed in is 120 at no charge and 200 at full charge.
        RandomSource r = level.getRandom();
        int rr = (int) Math.ceil(radius);
        for (int x = -rr; x <= rr; x++) {
            for (int z = -rr; z <= rr; z++) {
                // Keeps only the columns inside the disc.
                if (x * x + z * z > radius * radius) continue;
                BlockPos g = Destruction.surface(level, BlockPos.containing(at.x + x, at.y + 6.0, at.z + z), 16);
                // Open water already there is left as it is.
                if (g == null || !level.getFluidState(g).isEmpty()) continue;
                // Plants on the ground go under; otherwise the water lies on top of it.
                BlockPos w = level.getBlockState(g).canBeReplaced() ? g : g.above();
                // The flood spreads from the centre outward over a few ticks.
                int delay = (int) (Math.sqrt(x * x + z * z) / 2.0);
                // A block waits a tick per 2 blocks from the centre, so one 9 out waits 4. Each
                // block lasts up to 39 extra ticks, so the flood drains unevenly.
                int life = lifetime + r.nextInt(40);
                Scheduler.later(delay, () -> TempBlocks.place(level, w, Blocks.WATER.defaultBlockState(), life));
            }
        }
    }
}
