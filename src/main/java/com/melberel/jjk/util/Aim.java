package com.melberel.jjk.util;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.veil.VeilManager;
import com.melberel.jjk.world.InnateSeals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/** Shared aiming, area-finding and damage helpers for every ability. */
public final class Aim {

    private Aim() {
    }

    /** Max distance for an "infinite" technique beam. */
    public static final double FAR = 400.0;
    public static final double MID = 160.0;

    /** How far a player is looking, block-wise (for technique origins / placement). */
    public static BlockHitResult block(Entity e, double range) {
        Vec3 from = e.getEyePosition();
        Vec3 to = from.add(e.getLookAngle().scale(range));
        return clip(e.level(), from, to, e);
    }

    /**
     * Block raycast used by aimed abilities. It stops short of unloaded chunks,
     * and on the server a veil curtain on the way counts as a hit.
     */
    public static BlockHitResult clip(Level level, Vec3 from, Vec3 to, @Nullable Entity e) {
        Vec3 end = loadedEnd(level, from, to);
        // Without an entity, an empty collision context is used, so entity-dependent block shapes
        // are not considered.
        var ctx = e != null
                ? new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)
                : new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                        CollisionContext.empty());
        BlockHitResult hit = level.clip(ctx);
        if (level instanceof ServerLevel sl) {
            Vec3 curtain = VeilManager.curtainHit(
                    sl, from, hit.getType() == HitResult.Type.MISS ? end : hit.getLocation());
            if (curtain != null) {
                // Pull the hit slightly back toward the caster so it sits in front of the curtain.
                Vec3 back = curtain.subtract(to.subtract(from).normalize().scale(0.3));
                // The face points from the target back toward the caster, as for a block face
                // struck head-on.
                return new BlockHitResult(back, Direction.getApproximateNearest(from.subtract(to)),
                        BlockPos.containing(back), false);
            }
        }
        // The clip was cut short by unloaded chunks: report a miss at the requested end.
        if (hit.getType() == HitResult.Type.MISS && end != to) {
            return BlockHitResult.miss(to, hit.getDirection(), BlockPos.containing(to));
        }
        return hit;
    }

    /** The end of the segment, pulled back to the last loaded stretch if the line runs into unloaded chunks. */
    public static Vec3 loadedEnd(Level level, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Segments shorter than 16 blocks skip the chunk walk and keep the requested end.
        if (len < 16.0) return to;
        Vec3 dir = d.scale(1.0 / len);
        // Samples every 8 blocks and backs off one step from the first unloaded sample. For
        // example, with a 100-block segment whose sample at t = 48 is unloaded, the end becomes 40
        // blocks out. A sample at t = 0 gives the start point itself.
        for (double t = 0.0; t <= len; t += 8.0) {
            Vec3 p = from.add(dir.scale(t));
            if (!level.hasChunkAt(Mth.floor(p.x), Mth.floor(p.z))) {
                return from.add(dir.scale(Math.max(0.0, t - 8.0)));
            }
        }
        // The loop can step past the last sample without reaching the exact end, so the end
        // point's chunk is checked on its own.
        return level.hasChunkAt(Mth.floor(to.x), Mth.floor(to.z)) ? to
                : from.add(dir.scale(Math.max(0.0, len - 8.0)));
    }

    /** Living entity under the caster's crosshair, with the default hitbox inflation. */
    @Nullable
    public static LivingEntity entity(Entity p, double range) {
        return entity(p, range, 0.7);
    }

    /**
     * Living entity under the caster's crosshair.
     * <p>
     * Targets are checked with hitboxes inflated by {@code inflate}; a block hit
     * in front of an entity stops the search. When {@link Config#AIM_ASSIST aim assist}
     * is on for a player, a target within a few degrees of the look direction is
     * picked if nothing was hit directly.
     */
    @Nullable
    public static LivingEntity entity(Entity p, double range, double inflate) {
        Vec3 from = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // A target whose inflated box already holds the eye (or is just in front of it)
        // would be missed by the ray, so resolve those first.
        LivingEntity close = pointBlank(p, from, look, inflate);
        if (close != null) return close;
        BlockHitResult wall = block(p, range);
        // The entity ray is cut at the first block hit, so targets behind a wall are never picked
        // by the direct ray.
        double max = wall.getType() == HitResult.Type.MISS ? range
                : wall.getLocation().distanceTo(from);
        Vec3 to = from.add(look.scale(max));
        // The extra 1.5 of inflation widens the candidate search so inflated hitboxes near the
        // ray's edge are still found.
        AABB box = p.getBoundingBox().expandTowards(look.scale(max)).inflate(1.5);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p.level(), p, from, to, box,
                e -> e instanceof LivingEntity living && living.isAlive() && !e.isSpectator() && e != p
                        && !isAlly(e, p),
                (float) inflate);
        if (hit != null && hit.getEntity() instanceof LivingEntity le) return le;
        // Assist is only a fallback and runs only after the direct ray found nothing.
        return assistEnabled(p) ? assistTarget(p, from, look, range, ASSIST_DEGREES) : null;
    }

    /** Nearest living non-ally whose inflated hurtbox contains the eye or is reached just ahead of it, roughly in front. Null if none. */
    @Nullable
    public static LivingEntity pointBlank(Entity p, Vec3 from, Vec3 look, double inflate) {
        // The search box reaches as far as the short forward probe below, which is 1.2 plus
        // inflate in every direction.
        AABB box = new AABB(from, from).inflate(1.2 + inflate);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, box,
                other -> other != p && other.isAlive() && !other.isSpectator() && !isAlly(other, p))) {
            AABB bb = e.getBoundingBox().inflate(inflate);
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Vec3 toward = c.subtract(from);
            boolean inside = bb.contains(from);
            boolean reach = bb.clip(from, from.add(look.scale(1.2 + inflate))).isPresent();
            if (!inside && !reach) continue;
            // Only reached boxes: the centre must lie in front horizontally.
            Vec3 flat = new Vec3(toward.x, 0, toward.z);
            // Reached boxes whose centre is almost straight above or below the eye (horizontal
            // offset up to 0.01 blocks) skip the facing test, since the direction cannot be
            // normalised.
            if (!inside && flat.lengthSqr() > 1.0e-4
                    && flat.normalize().dot(new Vec3(look.x, 0, look.z).normalize()) < 0.0) continue;
            // Boxes containing the eye get more slack, but not a centre clearly behind.
            if (inside && flat.lengthSqr() > 0.36
                    && flat.normalize().dot(new Vec3(look.x, 0, look.z).normalize()) < -0.2) continue;
            // Squared distance is enough for choosing the nearest one.
            double d = toward.lengthSqr();
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    // --- AIM ASSIST ---

    /** Default cone for aim assist, in degrees. */
    public static final double ASSIST_DEGREES = 4.5;
    /** Fraction of the aiming error a freshly fired projectile is bent away. */
    private static final double LAUNCH_PULL = 0.65;
    /** For the first N ticks a projectile keeps turning toward its identified target. */
    private static final int HOMING_TICKS = 6;
    /** Homing rate in degrees per tick. */
    private static final double HOMING_DEG_PER_TICK = 0.5;
    /** Homing stops once the target is farther off the flight direction than this many degrees. */
    private static final double HOMING_CONE = 6.0;

    /** Only players get assist, and only when it is enabled in config. */
    public static boolean assistEnabled(@Nullable Entity caster) {
        return caster instanceof ServerPlayer && Config.AIM_ASSIST.get();
    }

    /**
     * The entity this caster plausibly meant: the one inside the cone of
     * {@code maxDegrees} whose centre is closest in angle to {@code dir},
     * within {@code range} and not behind a wall.
     */
    @Nullable
    public static LivingEntity assistTarget(Entity caster, Vec3 from, Vec3 dir, double range, double maxDegrees) {
        // A zero direction cannot be normalised, so no target is chosen.
        if (dir.lengthSqr() < 1.0e-6) return null;
        Vec3 d = dir.normalize();
        double cos = Math.cos(Math.toRadians(maxDegrees));
        boolean pvp = Config.AIM_ASSIST_VS_PLAYERS.get();
        // The query box must reach the cone's far edge, not just hug the axis.
        AABB box = new AABB(from, from.add(d.scale(range)))
                .inflate(range * Math.sin(Math.toRadians(maxDegrees)) + 2.0);
        LivingEntity best = null;
        // Starting at the cone's cosine means only entities strictly inside the cone can win, and
        // each later one must be closer in angle than the current best.
        double bestCos = cos;
        for (LivingEntity e : caster.level().getEntitiesOfClass(LivingEntity.class, box,
                other -> other != caster && other.isAlive() && !other.isSpectator() && !isAlly(other, caster)
                        && other.isPickable()
                        && (pvp || !(other instanceof Player)))) {
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Vec3 toward = c.subtract(from);
            double dist = toward.length();
            if (dist < 0.001 || dist > range) continue;
            double cs = toward.dot(d) / dist;
            // The wall check runs only for entities that would become the new best, which keeps
            // raycasts to a minimum.
            if (cs <= bestCos) continue;
            // Nothing behind a wall or a veil curtain is picked.
            BlockHitResult wall = clip(caster.level(), from, c, caster);
            if (wall.getType() != HitResult.Type.MISS
                    && wall.getLocation().distanceToSqr(from) < dist * dist - 0.25) continue;
            best = e;
            bestCos = cs;
        }
        return best;
    }

    /**
     * Rotate {@code dir} toward {@code to} by at most {@code maxDegrees},
     * keeping the original magnitude.
     */
    public static Vec3 turnTowards(Vec3 dir, Vec3 to, double maxDegrees) {
        double len = dir.length();
        if (len < 1.0e-6 || to.lengthSqr() < 1.0e-6) return dir;
        Vec3 a = dir.scale(1.0 / len);
        Vec3 b = to.normalize();
        // The dot product is clamped to [-1, 1] because rounding can push it outside the range
        // that acos accepts.
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, a.dot(b)))));
        if (angle < 1.0e-3) return dir;
        // t is the fraction of the gap to close. For example, a 10-degree gap with a 2-degree
        // limit gives t = 0.2. The step is a linear blend of the two unit vectors, so the actual
        // turn is close to maxDegrees but not exact.
        double t = Math.min(1.0, maxDegrees / angle);
        Vec3 out = a.scale(1.0 - t).add(b.scale(t));
        // For opposite vectors with t = 0.5 the blend cancels to zero, so the original direction
        // is kept.
        return out.lengthSqr() < 1.0e-8 ? dir : out.normalize().scale(len);
    }

    /** Bend a just-fired projectile part-way towards its intended target and remember that target for homing. */
    public static void assistProjectile(TechniqueProjectile p) {
        Entity owner = p.getOwner();
        if (!assistEnabled(owner)) return;
        Vec3 v = p.getDeltaMovement();
        double speed = v.length();
        if (speed < 0.05) return;
        // The search range is the distance flown over the lifetime, counted as at least 10 ticks
        // and capped at 128 blocks. For example, a speed of 3 with a lifetime of 20 gives 60.
        double range = Math.min(128, speed * Math.max(10, p.lifetime()));
        Vec3 eye = owner.getEyePosition();
        // The target is searched from the owner's eye along the velocity, while the bend below
        // uses the projectile's position.
        LivingEntity target = assistTarget(owner, eye, v, range, ASSIST_DEGREES);
        if (target == null) return;
        // The bend is measured from the projectile's own position, not the eye.
        Vec3 aimPoint = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 to = aimPoint.subtract(p.position());
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0,
                Math.min(1.0, v.normalize().dot(to.normalize())))));
        p.setDeltaMovement(turnTowards(v, to, angle * LAUNCH_PULL));
        // Only the entity id is stored. homeProjectile looks it up again each tick and stops if
        // the entity is gone or dead.
        p.getPersistentData().putInt("jjk_assist", target.getId());
        if (JJK.LOGGER.isDebugEnabled()
                || Boolean.getBoolean("jjk.autotest")) {
            JJK.LOGGER.info("[AimAssist] projectile bent {} deg towards {}",
                    String.format("%.2f", angle * LAUNCH_PULL), target.getName().getString());
        }
    }

    /** While the shot is young, keep turning it slowly toward the target chosen by {@link #assistProjectile}. */
    public static void homeProjectile(TechniqueProjectile p) {
        // Homing applies only while tickCount is at most HOMING_TICKS. It also stops once the
        // owner no longer qualifies for assist.
        if (p.tickCount > HOMING_TICKS || !p.getPersistentData().contains("jjk_assist")
                || !assistEnabled(p.getOwner())) return;
        Entity t = p.level().getEntity(p.getPersistentData().getIntOr("jjk_assist", -1));
        if (!(t instanceof LivingEntity target) || !target.isAlive()) return;
        Vec3 v = p.getDeltaMovement();
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(p.position());
        // Targets more than HOMING_CONE degrees off the flight path are dropped rather than
        // chased, so a dodge can still work.
        if (v.lengthSqr() < 1.0e-4 || v.normalize().dot(to.normalize())
                < Math.cos(Math.toRadians(HOMING_CONE))) return;
        p.setDeltaMovement(turnTowards(v, to, HOMING_DEG_PER_TICK));
        // The velocity changes every tick while homing, so clients must be told.
        p.needsSync = true;
    }

    /** Where the caster is aiming: the entity if one is under the crosshair, else the block, else the air ahead. */
    public static Vec3 point(Entity p, double range) {
        LivingEntity e = entity(p, range);
        if (e != null) return e.position().add(0, e.getBbHeight() * 0.5, 0);
        BlockHitResult b = block(p, range);
        if (b.getType() != HitResult.Type.MISS) return b.getLocation();
        return p.getEyePosition().add(p.getLookAngle().scale(range));
    }

    /** Approximate hand position in front of the caster (for technique origins). */
    public static Vec3 hand(LivingEntity p, boolean right) {
        // Yaw comes from the body, not the head, so the side offset follows the torso.
        float yaw = (float) Math.toRadians(p.yBodyRot);
        double side = right ? -0.38 : 0.38;
        Vec3 look = p.getLookAngle();
        return p.position().add(
                Math.cos(yaw) * side + look.x * 0.45,
                p.getBbHeight() * 0.62 + look.y * 0.3,
                Math.sin(yaw) * side + look.z * 0.45);
    }

    /**
     * Does this entity count as an ally of {@code caster}? True for the caster
     * itself, pets it owns, and entities sharing its "jjk_owner" tag (or owned
     * through it).
     */
    public static boolean isAlly(Entity e, @Nullable Entity caster) {
        // A null caster has no allies, so area helpers given a null exclude hit everyone.
        if (caster == null) return false;
        if (e == caster) return true;
        if (e instanceof OwnableEntity pet && pet.getOwner() == caster) return true;
        String owner = e.getPersistentData().getStringOr("jjk_owner", "");
        if (owner.equals(caster.getStringUUID())) return true;
        String casterOwner = caster.getPersistentData().getStringOr("jjk_owner", "");
        // An empty tag on the caster never matches. Without this check, two untagged entities
        // would count as allies through equal empty strings.
        return !casterOwner.isEmpty()
                && (casterOwner.equals(e.getStringUUID()) || casterOwner.equals(owner));
    }

    /** All living entities within a radius, excluding the caster (and their team). */
    public static List<LivingEntity> around(ServerLevel level, Vec3 pos, double radius, @Nullable Entity exclude) {
        AABB box = new AABB(pos, pos).inflate(radius);
        return level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != exclude && e.isAlive() && !e.isSpectator()
                        && !isAlly(e, exclude)
                        && e.position().add(0, e.getBbHeight() * 0.5, 0).distanceToSqr(pos) <= radius * radius
                        && !(e instanceof Player p && p.isCreative() && exclude == null)
                        && !VeilManager.walled(level, pos, e.position().add(0, e.getBbHeight() * 0.5, 0)));
    }

    /** Thin cylinder along a segment, for infinite beams. */
    public static List<LivingEntity> along(ServerLevel level, Vec3 from, Vec3 to, double thickness, @Nullable Entity exclude) {
        AABB box = new AABB(from, to).inflate(thickness + 1);
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (e == exclude || !e.isAlive() || e.isSpectator() || isAlly(e, exclude)) return false;
            AABB bb = e.getBoundingBox().inflate(thickness);
            // a veil wall between the beam's start and the body blocks it
            if (VeilManager.walled(level, from, e.position().add(0, e.getBbHeight() * 0.5, 0))) return false;
            // The contains test catches bodies whose inflated box already holds the start point,
            // where clip finds no entry hit.
            return bb.clip(from, to).isPresent() || bb.contains(from);
        });
    }

    /** Deal damage on the server; returns false on the client. */
    public static boolean hurt(LivingEntity target, DamageSource source, float amount) {
        if (target.level() instanceof ServerLevel sl) {
            return target.hurtServer(sl, source, amount);
        }
        return false;
    }

    public static boolean technique(Entity caster, LivingEntity target, float amount) {
        return hurt(target, ModDamage.source(caster.level(), ModDamage.TECHNIQUE, caster, caster), amount);
    }

    public static boolean melee(ServerPlayer player, LivingEntity target, float amount) {
        // playerAttack carries the player as the attacker of the hit
        return hurt(target, player.damageSources().playerAttack(player), amount);
    }

    /** Is this a player or mob melee attack? */
    public static boolean isMelee(DamageSource source) {
        return source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK);
    }

    /**
     * Set an entity's velocity AND mark it for motion sync; players also get a
     * motion packet right away. Does nothing while the entity is casting a domain.
     */
    public static void push(Entity e, Vec3 velocity) {
        // While the entity is casting a domain, every push and knockback is dropped.
        if (DomainManager.isCasting(e)) return;
        velocity = CursedFlight.limitDrop(e, velocity);
        e.setDeltaMovement(velocity);
        e.needsSync = true;
        if (e instanceof ServerPlayer sp) {
            // A player's own motion is client-driven, so it is sent at once rather than waiting
            // for the regular tracker sync.
            sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
        }
        BodySmash.pushed(e, velocity);
    }

    public static void addPush(Entity e, Vec3 add) {
        push(e, e.getDeltaMovement().add(add));
    }

    /** Blast away from a point. */
    public static void knockFrom(Entity e, Vec3 from, double strength, double lift) {
        Vec3 dir = e.position().subtract(from);
        dir = new Vec3(dir.x, 0, dir.z);
        // An entity almost exactly at the blast point gets a random horizontal direction, because
        // a zero vector cannot be normalised.
        if (dir.lengthSqr() < 1.0e-4) {
            dir = new Vec3(e.getRandom().nextDouble() - 0.5, 0, e.getRandom().nextDouble() - 0.5);
        }
        dir = dir.normalize().scale(strength * KNOCK * Config.KNOCKBACK_MULTIPLIER.get());
        // Extra lift grows only with positive strength. A negative strength pulls the entity
        // inward without pushing it down.
        addPush(e, new Vec3(dir.x, lift + Math.max(0, strength) * KNOCK_LIFT, dir.z));
    }

    /** Horizontal knockback per unit of strength, and extra lift per unit of strength. */
    public static final double KNOCK = 1.5;
    public static final double KNOCK_LIFT = 0.15;

    /** Can techniques damage blocks at all under the current gamerule/config? */
    public static boolean canGrief(ServerLevel level) {
        return Config.TERRAIN_DAMAGE.get()
                && level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    /** Is this block safe for a blast to erase? (no air, no block entities, not harder than the configured maximum) */
    public static boolean erasable(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        // never delete what's holding someone up, nor sealed blocks
        if (underPlayer(level, pos) || InnateSeals.locked(level, pos)) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks unbreakable blocks such as bedrock.
        if (hardness < 0 || hardness > Config.MAX_BLOCK_HARDNESS.get()) return false;
        // Blocks with block entities are skipped, so containers and their contents are never
        // removed.
        return !state.hasBlockEntity();
    }

    /** Is any non-spectator player standing on this block or one next to it on the same level? */
    public static boolean underPlayer(ServerLevel level, BlockPos pos) {
        for (Player p : level.players()) {
            if (p.isSpectator()) continue;
            // The point 0.2 below the feet finds the block being stood on, even for slabs and
            // partial heights.
            BlockPos feet = BlockPos.containing(p.getX(), p.getY() - 0.2, p.getZ());
            // Only the same Y level counts. The 3x3 column around the player's feet is protected.
            if (feet.getY() == pos.getY() && Math.abs(feet.getX() - pos.getX()) <= 1 && Math.abs(feet.getZ() - pos.getZ()) <= 1) {
                return true;
            }
        }
        return false;
    }

    /** Cheap, safe-to-erase "loose matter": breakable blocks with hardness up to 0.8. */
    public static boolean soft(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.isAir() || s.hasBlockEntity() || underPlayer(level, pos) || InnateSeals.locked(level, pos)) return false;
        float h = s.getDestroySpeed(level, pos);
        return h >= 0 && h <= 0.8f; // e.g. dirt, sand, gravel, leaves
    }
}
