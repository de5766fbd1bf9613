package com.melberel.jjk.ability;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.JitterPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Habilidades de la Restricción Celestial.
 * <p>
 * Cada uso gasta HAMBRE (agotamiento) en lugar de energía maldita, y por debajo de
 * {@link #MIN_FOOD} no se puede usar ninguna. Los golpes pasan por
 * {@link Taijutsu#strike}.
 * <p>
 * Cooldowns en {@link SorcererData#setCooldown}; duraciones y limpieza de atributos en
 * {@link #tick}.
 */
@EventBusSubscriber(modid = "jjk")
public final class HeavenlyAbilities {

    /** Hambre mínima para usar cualquier habilidad. */
    public static final int MIN_FOOD = 3;

    // --- Tuning ----------------------------------------------------------------------

    /** Alcance con el que se busca objetivo para el paso de sombra. */
    public static final double SHADOW_RANGE = 16.0;
    /** Alcance del lock-on; más allá se suelta. */
    public static final double LOCK_RANGE = 24.0;
    /** Distancia máxima del destello, en bloques. */
    public static final double FLASH_DIST = 6.0;
    /** Caída lenta al reaparecer, para quien llega y para el objetivo. */
    public static final int SLOW_FALL_TICKS = 10;
    /** Invulnerabilidad tras el destello. */
    public static final int DODGE_TICKS = 6;
    /** Duración de la adrenalina. */
    public static final int ADRENALINE_TICKS = 120;
    /** Sin línea de visión este tiempo, el lock se suelta. */
    public static final int LOCK_LOS_TICKS = 40;

    /** Tope absoluto del enlace (20 s): siguiera o no en vista. */
    public static final int LOCK_MAX_TICKS = 400;
    /** Descanso mínimo tras soltar el lock, salvo cuando se suelta por un reset. */
    public static final int LOCK_REST_TICKS = 100;

    public static final float HUNGER_SHARE = 0.35f;

    public static final String LOCK_KEY = "heavenly/lock_on";
    /** extra(): entero = id del objetivo. */
    public static final String EXTRA_LOCK = "hr_lock";

    private static final Identifier ADREN_SPEED = JJK.id("hr_adrenaline_speed");
    private static final Identifier ADREN_ATTACK = JJK.id("hr_adrenaline_attack");

    /**
     * These maps are static and keyed by UUID, so they hold state only in memory and are not
     * saved.
     */
    private static final Map<UUID, Long> DODGE_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> ADREN_UNTIL = new HashMap<>();

    /** Ticks seguidos sin ver a su objetivo ({@link #LOCK_LOS_TICKS} los suelta). */
    private static final Map<UUID, Integer> LOCK_BLIND = new HashMap<>();

    /** Instante en que se enganchó: {@link #LOCK_MAX_TICKS} lo suelta aunque lo vea. */
    private static final Map<UUID, Long> LOCK_SINCE = new HashMap<>();

    /** Altura ganada subiendo escalones en el último {@link #sweep}. */
    static double lastLift;

    private HeavenlyAbilities() {}

    // --- Press / toggle ---------------------------------------------------------------

    public static void press(ServerPlayer p, SorcererData d, MoveRef ref, boolean pressed) {
        // Presses are handled only on key-down, for Heavenly Restriction users, and only for moves
        // of the "heavenly" technique.
        if (!pressed || !d.heavenly() || !"heavenly".equals(ref.tech())) return;
        Move m = ref.resolve();
        if (m == null || !d.unlocked(m) || !(p.level() instanceof ServerLevel level)) return;
        String key = ref.key();

        // Pulsar un toggle activo lo suelta
        if (m.kind() == Move.Kind.TOGGLE && d.toggled(key)) {
            unlock(p, d, "released");
            return;
        }
        if (d.cooldown(key) > 0) return;

        // The cost is rounded to a whole number before scaling, so fractional move costs lose
        // their fraction.
        int cost = Math.round(m.cost());
        boolean free = p.getAbilities().instabuild;
        // Creative (instabuild) players skip both the hunger floor and the exhaustion cost.
        if (!free && p.getFoodData().getFoodLevel() < MIN_FOOD) {
            fizzle(level, p);
            log("{} refused: hunger {} < {}", m.id(), p.getFoodData().getFoodLevel(), MIN_FOOD);
            return;
        }

        boolean done = switch (m.id()) {
            case "shadow_step" -> shadowStep(level, p);
            case "adrenaline" -> adrenaline(level, p);
            case "lock_on" -> lockOn(level, p, d);
            case "flash_step" -> flashStep(level, p);
            case "heavens_drop" -> heavensDrop(level, p, data(p));
            case "grapple" -> grapple(level, p, data(p));
            case "blitz" -> blitz(level, p, data(p));
            default -> false;
        };
        if (!done) {
            // No cuesta hambre: solo humo y un cooldown corto.
            fizzle(level, p);
            // A failed attempt charges no hunger and only a 6-tick cooldown, so the player can
            // retry almost at once.
            d.setCooldown(key, 6);
            return;
        }

        int before = p.getFoodData().getFoodLevel();
        // Exhaustion is 1.4 × the move cost. A cost of 5 adds 7 exhaustion, which vanilla drains
        // from saturation first and then from food at 4 exhaustion per point.
        if (!free) p.getFoodData().addExhaustion(1.4f * cost);
        d.setCooldown(key, m.cooldown());
        // Los movimientos nuevos lanzan sus propias animaciones.
        if (!NEW_MOVES.contains(m.id())) Anim.play(p, "hr_" + m.id());
        log("{} used: hunger {} -> {} (cost {}), cooldown {}t", m.id(), before,
                p.getFoodData().getFoodLevel(), free ? 0 : cost, m.cooldown());
    }

    /** Humo y golpe sordo para que se note que la habilidad no salió. */
    private static void fizzle(ServerLevel level, ServerPlayer p) {
        // The smoke puff sits 0.4 ahead of the player at chest height, flattened to the horizontal
        // look.
        Vec3 at = p.position().add(0, 0.9, 0).add(p.getLookAngle().multiply(0.4, 0, 0.4));
        Fx.spawn(level, ParticleTypes.SMOKE, at, 3, 0.12, 0.01);
        Fx.sound(level, p.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.5f, 0.7f);
    }

    // --- Paso de sombra ----------------------------------------------------------------

    /**
     * Teletransporta a la espalda del objetivo ({@link #spotBehind}) y deja al jugador
     * mirándolo.
     */
    private static boolean shadowStep(ServerLevel level, ServerPlayer p) {
        LivingEntity target = aimed(level, p, SHADOW_RANGE);
        // minDot -1.1 is below any possible dot product, so the fallback accepts enemies in every
        // direction.
        if (target == null) target = nearestEnemy(level, p, SHADOW_RANGE, -1.1); // en cualquier dirección
        if (target == null) {
            log("shadow_step: no target");
            return false;
        }
        Vec3 spot = spotBehind(level, p, target);
        if (spot == null) {
            log("shadow_step: no free spot behind {}", target.getName().getString());
            return false;
        }

        Vec3 from = p.position();
        vanishFx(level, p, from, false);
        Fx.line(level, ParticleTypes.SMOKE, from.add(0, 1, 0), spot.add(0, 1, 0), 2, 0f);
        arrive(p, target, spot);
        vanishFx(level, p, spot, true);
        Fx.sound(level, spot, SoundEvents.PLAYER_ATTACK_SWEEP, 0.3f, 1.8f);

        log("shadow_step: {} -> {} behind {} (target airborne={}, target y={})",
                fmt(from), fmt(spot), target.getName().getString(),
                !target.onGround(), String.format("%.2f", target.getY()));
        return true;
    }

    /**
     * Polvo del suelo, nube y sonido al desaparecer o reaparecer; la bocanada de humo
     * solo al desaparecer.
     */
    private static void vanishFx(ServerLevel level, LivingEntity who, Vec3 feet, boolean arriving) {
        // The dust uses the block under the feet. It is skipped over air, where there is no
        // texture to use.
        BlockState ground = level.getBlockState(BlockPos.containing(feet).below());
        if (!ground.isAir()) {
            Fx.spawn(level, Fx.block(ground), feet.add(0, 0.1, 0), 14, 0.4, 0.1);
        }
        if (!arriving) {
            Fx.spawn(level, ParticleTypes.POOF, feet.add(0, who.getBbHeight() * 0.5, 0), 8, 0.3, 0.03);
        }
        Fx.spawn(level, ParticleTypes.CLOUD, feet.add(0, 0.15, 0), 4, 0.35, 0.02);
        Fx.sound(level, feet, SoundEvents.BREEZE_JUMP, 0.35f, 1.4f);
    }

    /**
     * Lleva {@code who} hasta {@code to} con una carrera rápida y, al llegar, lo deja
     * mirando al pecho del objetivo.
     */
    public static void arrive(LivingEntity who, LivingEntity target, Vec3 to) {
        if (!(who.level() instanceof ServerLevel level)) return;
        Vec3 eye = to.add(0, who.getEyeHeight(), 0);
        Vec3 chest = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vec3 d = chest.subtract(eye);
        // 57.2957... is degrees per radian. Subtracting 90 turns atan2(z, x) into Minecraft yaw,
        // where 0 faces +Z.
        float yaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90f; // minecraft yaw
        float pitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 57.2957763671875);
        // The clamp keeps the pitch inside the vanilla range, so a target straight above or below
        // cannot flip the view.
        pitch = Mth.clamp(pitch, -89f, 89f);

        JitterPayload.send(who);

        float fYaw = yaw, fPitch = pitch;
        FastRun.run(who, to, () -> faceOnArrival(level, who, target, fYaw, fPitch));
    }

    /**
     * Al llegar: aplica la rotación, frena al que llega y amortigua la caída de ambos.
     */
    private static void faceOnArrival(ServerLevel level, LivingEntity who,
                                        LivingEntity target, float yaw, float pitch) {
        if (who instanceof ServerPlayer sp) {
            // Server players get their rotation through a teleport to their current position with
            // no relative flags. This pushes the new yaw and pitch to the client; setting the
            // fields alone would not.
            sp.teleportTo(level, sp.getX(), sp.getY(), sp.getZ(), Set.of(), yaw, pitch, true);
        } else {
            who.setYRot(yaw); who.yRotO = yaw;
            who.setXRot(pitch); who.xRotO = pitch;
            who.setYHeadRot(yaw); who.yHeadRotO = yaw;
            who.yBodyRot = yaw; who.yBodyRotO = yaw;
            // A mob's look control would override the rotation on its next tick, so it is pointed
            // at the target too.
            if (who instanceof Mob mob) mob.getLookControl().setLookAt(target, 180f, 90f);
        }
        who.setDeltaMovement(Vec3.ZERO);
        who.needsSync = true;
        who.resetFallDistance();
        slowFall(who);
        slowFall(target);
        // Si el objetivo está en el aire, se frena en horizontal y se acota su velocidad vertical.
        if (!target.onGround()) {
            Vec3 v = target.getDeltaMovement();
            // An airborne target keeps 40% of its horizontal speed, and its vertical speed is
            // clamped to [-0.06, 0.12]. This holds it near the arrival height for the follow-up.
            target.setDeltaMovement(v.x * 0.4, Mth.clamp(v.y, -0.06, 0.12), v.z * 0.4);
            target.needsSync = true;
        }
        log("arrive: {} faces {} yaw={} pitch={} slowFall who={}t target={}t",
                who.getName().getString(), target.getName().getString(),
                String.format("%.1f", yaw), String.format("%.1f", pitch),
                effectTicks(who), effectTicks(target));
    }

    private static void slowFall(LivingEntity e) {
        MobEffectInstance cur = e.getEffect(MobEffects.SLOW_FALLING);
        // Slow falling is only reapplied when missing or under 10 ticks remain. A longer effect
        // the entity already has is never shortened.
        if (cur == null || cur.getDuration() < 10) {
            e.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, SLOW_FALL_TICKS, 0,
                    false, false, true));
        }
    }

    private static int effectTicks(LivingEntity e) {
        MobEffectInstance i = e.getEffect(MobEffects.SLOW_FALLING);
        return i == null ? 0 : i.getDuration();
    }

    /**
     * El punto libre más cercano a la espalda del objetivo, según hacia dónde mira su
     * cabeza. Prueba diagonales, costados y el lado opuesto al jugador a varias distancias
     * y alturas; si nada cabe, prueba encima del objetivo. null si no hay sitio.
     */
    @Nullable
    public static Vec3 spotBehind(ServerLevel level, LivingEntity who, LivingEntity target) {
        Vec3 look = Vec3.directionFromRotation(0, target.getYHeadRot());
        Vec3 back = look.multiply(-1, 0, -1);
        // Each fallback guarantees a non-zero horizontal vector before normalize(). The last
        // fallback is +X.
        if (back.lengthSqr() < 1.0E-4) {
            back = target.position().subtract(who.position()).multiply(1, 0, 1);
        }
        if (back.lengthSqr() < 1.0E-4) back = new Vec3(1, 0, 0);
        back = back.normalize();

        // perpendicular horizontal, por si la espalda está tapada y toca el costado
        Vec3 side = new Vec3(-back.z, 0, back.x);
        // el lado del objetivo opuesto al jugador
        Vec3 far = target.position().subtract(who.position()).multiply(1, 0, 1);
        // If the two are stacked on the same column, "far" reuses back instead of normalizing a
        // zero vector.
        far = far.lengthSqr() < 1.0E-4 ? back : far.normalize();
        Vec3[] dirs = { back, back.add(side).normalize(), back.subtract(side).normalize(),
                side, side.scale(-1), far };
        // Distancia: lo bastante lejos para no clavarse en el cuerpo del objetivo.
        double reach = target.getBbWidth() * 0.5 + who.getBbWidth() * 0.5 + 0.55;
        Vec3 chest = target.position().add(0, target.getBbHeight() * 0.6, 0);
        // The search is 3 distances × 6 directions × 3 heights, 54 candidates in a fixed order.
        // The first one that fits and has a clear line wins, so earlier entries take priority.
        for (double extra : new double[] { 0, 0.6, -0.3 }) {
            for (Vec3 dir : dirs) {
                // primero a la misma altura, luego un bloque arriba y uno abajo
                for (double dy : new double[] { 0, 1.0, -1.0 }) {
                    Vec3 to = target.position().add(dir.scale(reach + extra)).add(0, dy, 0);
                    // The line is checked from the target's chest to the spot, so the step never
                    // lands on the far side of a wall.
                    if (fits(level, who, to) && clear(level, chest, to.add(0, who.getBbHeight() * 0.6, 0), who)) {
                        return to;
                    }
                }
            }
        }
        // sobre la cabeza (objetivos pegados a un muro)
        Vec3 above = target.position().add(0, target.getBbHeight() + 0.1, 0);
        // The spot above the head is only tried after every side spot fails.
        if (fits(level, who, above) && clear(level, chest, above.add(0, 0.5, 0), who)) {
            return above;
        }
        return null;
    }

    /** ¿Cabe el cuerpo ahí sin chocar con bloques ni meterse en un líquido que no sea agua? */
    private static boolean fits(ServerLevel level, LivingEntity who, Vec3 feet) {
        AABB box = who.getDimensions(who.getPose()).makeBoundingBox(feet);
        if (!level.noCollision(who, box)) return false;
        // Any liquid in the box rejects the spot, except when the block at the feet is water.
        return !level.containsAnyLiquid(box) || level.getFluidState(BlockPos.containing(feet)).is(FluidTags.WATER);
    }

    /** Sin bloques de por medio entre {@code a} y {@code b}. */
    private static boolean clear(ServerLevel level, Vec3 a, Vec3 b, Entity who) {
        return level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, who)).getType() == HitResult.Type.MISS;
    }

    // --- Aim targeting ----------------------------------------------------------

    /**
     * El objetivo a la MIRADA: el más cercano que cruza el rayo antes del primer bloque
     * (hitbox +0.4). null si nada.
     */
    @Nullable
    public static LivingEntity aimed(ServerLevel level, Player p, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 end = eye.add(look.scale(range));

        HitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // Entities are only considered up to the first block the ray hits. Something behind a wall
        // cannot be aimed at.
        double maxSq = block.getType() == HitResult.Type.MISS
                ? range * range : block.getLocation().distanceToSqr(eye);

        LivingEntity best = null;
        double bestSq = maxSq;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.5), e1 -> targetable(p, e1))) {
            AABB bb = e.getBoundingBox().inflate(0.4);
            Optional<Vec3> hit = bb.clip(eye, end);
            // Con el ojo dentro de la hitbox cuenta como distancia 0.
            double dSq = bb.contains(eye) ? 0 : hit
                    .map(v -> v.distanceToSqr(eye)).orElse(Double.MAX_VALUE);
            if (dSq < bestSq) {
                bestSq = dSq;
                best = e;
            }
        }
        return best;
    }

    /**
     * El enemigo más conveniente: cerca y de frente, con línea de visión y dentro del
     * cono {@code minDot}. null si ninguno.
     */
    @Nullable
    public static LivingEntity nearestEnemy(ServerLevel level, Player p, double range, double minDot) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(range),
                e1 -> targetable(p, e1) && enemy(p, e1))) {
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.6, 0).subtract(eye);
            double dist = to.length();
            if (dist > range || !p.hasLineOfSight(e)) continue;
            // An entity at the eye position counts as straight ahead (dot 1), to avoid dividing by
            // zero.
            double dot = dist < 1.0E-4 ? 1 : to.scale(1 / dist).dot(look);
            if (dot < minDot) continue;
            // Facing weighs against distance: straight ahead scores dist × 1, straight behind dist
            // × 2. An enemy 8 blocks ahead (8) beats one 5 blocks behind (10).
            double score = dist * (1.5 - 0.5 * dot);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    private static boolean targetable(Player p, LivingEntity e) {
        return e != p && e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand)
                && !Aim.isAlly(e, p)
                && !(e instanceof Player pl && pl.isCreative());
    }

    /** Monstruo, mob que lo tiene de objetivo, o quien le pegó o recibió su último golpe. */
    private static boolean enemy(Player p, LivingEntity e) {
        if (e instanceof Enemy) return true;
        if (e instanceof Mob mob && mob.getTarget() == p) return true;
        // Besides hostiles and mobs targeting the player, the last attacker and the last victim
        // count, including otherwise neutral entities.
        return p.getLastHurtByMob() == e || p.getLastHurtMob() == e;
    }

    // --- Adrenalina --------------------------------------------------------------

    private static boolean adrenaline(ServerLevel level, ServerPlayer p) {
        long until = level.getGameTime() + ADRENALINE_TICKS;
        // Reusing the ability overwrites the end time, extending it by a full ADRENALINE_TICKS
        // from now.
        ADREN_UNTIL.put(p.getUUID(), until);
        // Modificadores transitorios; tick() los quita al expirar.
        modifier(p, Attributes.MOVEMENT_SPEED, ADREN_SPEED, 0.40,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(p, Attributes.ATTACK_SPEED, ADREN_ATTACK, 0.6,
                AttributeModifier.Operation.ADD_VALUE);

        Vec3 at = p.position();
        Fx.dustWave(level, at.add(0, 0.1, 0), 1.6, 8);
        Fx.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 0.9f, 1.35f);
        Fx.sound(level, at, SoundEvents.BREEZE_JUMP, 0.4f, 0.8f);
        Fx.speedLines(p, 0xFFFFFF, 0.22f, 16);
        log("adrenaline: on for {}t, speed attr {} -> base {}", ADRENALINE_TICKS,
                String.format("%.4f", p.getAttributeValue(Attributes.MOVEMENT_SPEED)),
                String.format("%.4f", p.getAttributeBaseValue(Attributes.MOVEMENT_SPEED)));
        return true;
    }

    /** Quita el modificador {@code id} y, si {@code amount} no es 0, lo vuelve a poner. */
    private static void modifier(LivingEntity e, Holder<Attribute> attr, Identifier id,
                                   double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst == null) return;
        // Removing first lets the same id be applied again without a duplicate-modifier clash. An
        // amount of 0 means remove only.
        inst.removeModifier(id);
        if (amount != 0) inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    /** ¿Sigue activa la adrenalina? */
    public static boolean adrenalineOn(Player p) {
        Long until = ADREN_UNTIL.get(p.getUUID());
        // The stored value is an absolute game time, so the check works without tick counting.
        return until != null && until > p.level().getGameTime();
    }

    // --- Lock-on -------------------------------------------------------------------

    /**
     * Engancha lo que se mira; si no hay nada, el enemigo más cercano en un cono frontal
     * dentro de {@link #LOCK_RANGE}.
     */
    private static boolean lockOn(ServerLevel level, ServerPlayer p, SorcererData d) {
        LivingEntity target = aimed(level, p, LOCK_RANGE);
        // A cone of 0.5 admits enemies within about 60 degrees of the look direction.
        if (target == null) target = nearestEnemy(level, p, LOCK_RANGE, 0.5);
        if (target == null) {
            log("lock_on: nothing in front");
            return false;
        }
        // The lock is stored as the entity's runtime id in extra(), and markExtraChanged() flags
        // the data as changed.
        d.extra().putInt(EXTRA_LOCK, target.getId());
        d.markExtraChanged();
        d.setToggled(LOCK_KEY, true);
        // A fresh lock clears any old blind count and restarts the 20 s clock.
        LOCK_BLIND.remove(p.getUUID());
        LOCK_SINCE.put(p.getUUID(), level.getGameTime());
        Fx.sound(level, p.position(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.5f, 1.4f);
        log("lock_on: locked {} (id {}) at {} blocks", target.getName().getString(),
                target.getId(), String.format("%.1f", target.distanceTo(p)));
        return true;
    }

    /** El objetivo enganchado (id en extra), o -1. */
    public static int lockTarget(SorcererData d) {
        // The id is ignored unless the toggle is also on. A leftover id in extra() alone reads as
        // -1.
        return d.toggled(LOCK_KEY) ? d.extra().getIntOr(EXTRA_LOCK, -1) : -1;
    }

    /**
     * Suelta el lock. Salvo en un reset, impone el descanso {@link #LOCK_REST_TICKS} y
     * suena.
     */
    private static void unlock(ServerPlayer p, SorcererData d, String why) {
        // Either half of the state, the toggle or the id, is enough to run the cleanup. A partly
        // set lock is always fully cleared.
        boolean was = d.toggled(LOCK_KEY) || d.extra().contains(EXTRA_LOCK);
        if (!was) return;
        d.setToggled(LOCK_KEY, false);
        d.extra().remove(EXTRA_LOCK);
        d.markExtraChanged();
        LOCK_BLIND.remove(p.getUUID());
        LOCK_SINCE.remove(p.getUUID());
        // A "reset" release sets no rest cooldown and makes no sound.
        if (!"reset".equals(why)) {
            // max() keeps a longer existing cooldown instead of cutting it to LOCK_REST_TICKS.
            d.setCooldown(LOCK_KEY, Math.max(d.cooldown(LOCK_KEY), LOCK_REST_TICKS));
        }
        if (p.level() instanceof ServerLevel level && !"reset".equals(why)) {
            Fx.sound(level, p.position(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.35f, 0.9f);
        }
        log("lock_on: off ({})", why);
    }

    /**
     * Destello corto en la dirección del input (adelante si no hay ninguno). Sube
     * escalones, para en la primera pared y deja unos ticks de esquiva.
     */
    private static boolean flashStep(ServerLevel level, ServerPlayer p) {
        Input in = p.getLastClientInput();
        // Opposite keys cancel to 0. With no input at all, the flash falls back to plain forward.
        int fwd = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
        int strafe = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);
        if (fwd == 0 && strafe == 0) {
            fwd = 1;
        }

        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        // These are Minecraft's facing vectors, with yaw 0 facing +Z. Positive strafe means left,
        // matching in.left().
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        Vec3 dir = forward.scale(fwd).add(left.scale(strafe)).normalize();
        float pitch = p.getXRot() * Mth.DEG_TO_RAD;
        // Hacia adelante mirando arriba, o en el aire, el destello sigue la mirada.
        if (fwd > 0 && strafe == 0 && (p.getXRot() < -12f || !p.onGround())) {
            dir = p.getLookAngle().normalize();
        } else if (!p.onGround()) {
            // In the air without the look-follow case, the horizontal direction is tilted by
            // pitch, times fwd. Looking down while moving forward dives; moving backward reverses
            // the tilt.
            dir = dir.scale(Math.cos(pitch)).add(0, -Math.sin(pitch) * fwd, 0).normalize();
        }
        String name = (fwd > 0 ? "forward" : fwd < 0 ? "back" : "")
                + (strafe > 0 ? (fwd != 0 ? "-" : "") + "left" : strafe < 0 ? (fwd != 0 ? "-" : "") + "right" : "");

        Vec3 from = p.position();
        double moved = sweep(level, p, dir, FLASH_DIST);
        // sweep() deja en lastLift la altura ganada subiendo escalones.
        double[] lift = { lastLift };
        // Less than 0.75 blocks of free path counts as a failure. press() then charges no hunger
        // and applies only the short 6-tick cooldown.
        if (moved < 0.75) {
            log("flash_step {}: blocked at once ({} blocks free)", name, String.format("%.2f", moved));
            return false;
        }
        // The height gained on steps is added only at the end. The trail below spreads it
        // linearly, with lift * t / moved.
        Vec3 to = from.add(dir.scale(moved)).add(0, lift[0], 0);

        vanishFx(level, p, from, false);
        // Rastro de humo blanco a lo largo del recorrido.
        for (double t = 0.8; t < moved - 0.4; t += 0.9) {
            Vec3 at = from.add(dir.scale(t)).add(0, lift[0] * t / moved, 0);
            for (double h : new double[]{ 0.25, 0.8, 1.35 }) {
                Fx.spawn(level, ParticleTypes.WHITE_SMOKE, at.add(0, h, 0), 1, 0.05, 0);
            }
        }
        Fx.line(level, ParticleTypes.CLOUD, from.add(0, 0.9, 0), to.add(0, 0.9, 0), 1, 0f);

        FastRun.run(p, to);
        Fx.spawn(level, ParticleTypes.POOF, to.add(0, 0.15, 0), 3, 0.25, 0.02);
        JitterPayload.send(p);
        Fx.speedLines(p, 0xFFFFFF, 0.30f, 6);
        // Invulnerabilidad corta vía marca de tiempo.
        DODGE_UNTIL.put(p.getUUID(), level.getGameTime() + DODGE_TICKS);
        log("flash_step {}: {} -> {} moved {} of {} (blocked={})", name, fmt(from), fmt(to),
                String.format("%.2f", moved), FLASH_DIST, moved < FLASH_DIST - 0.01);
        return true;
    }

    /**
     * Cuánto se puede avanzar por {@code dir}, hasta {@code max}, en pasos de 0.25.
     * Ante un obstáculo intenta subirlo (hasta 1.1 bloques en total); deja la altura
     * ganada en {@link #lastLift}.
     */
    static double sweep(ServerLevel level, LivingEntity who, Vec3 dir, double max) {
        AABB box = who.getBoundingBox();
        double ok = 0;
        double lift = 0;
        // The 1e-6 lets the final 0.25 step land exactly on max. With FLASH_DIST 6 that is 24
        // probes at 0.25, 0.5, and so on up to 6.0.
        for (double t = 0.25; t <= max + 1e-6; t += 0.25) {
            var moved = box.move(dir.scale(t)).move(0, lift, 0);
            if (!level.noCollision(who, moved)) {
                // ¿un escalón de medio bloque o de uno? Debe caber arriba tanto en el
                // punto nuevo como en el último punto libre.
                boolean stepped = false;
                for (double up : new double[]{ 0.55, 1.05 }) {
                    // The total climb is capped at 1.1 blocks. Two half steps (0.55 + 0.55 = 1.1)
                    // pass, but a half step followed by a full one (0.55 + 1.05 = 1.6) does not,
                    // so a dash never climbs more than about one block.
                    if (lift + up > 1.1) break;
                    var raised = box.move(dir.scale(t)).move(0, lift + up, 0);
                    // The raised box must also fit above the last free point. Otherwise the body
                    // would clip a ceiling or overhang while climbing onto the step.
                    var climb = box.move(dir.scale(ok)).move(0, lift + up, 0);
                    if (level.noCollision(who, raised) && level.noCollision(who, climb)) {
                        lift += up;
                        ok = t;
                        stepped = true;
                        break;
                    }
                }
                if (stepped) continue;
                break; // pared
            }
            ok = t;
        }
        lastLift = lift;
        // The return value is the last free distance along dir, without lift. It is 0 when even
        // the first 0.25 step is blocked and cannot be climbed.
        return ok;
    }

    public static boolean dodging(LivingEntity e) {
        Long until = DODGE_UNTIL.get(e.getUUID());
        return until != null && until > e.level().getGameTime();
    }

    /** Durante la esquiva se cancela el daño entrante, salvo el que ignora invulnerabilidad. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Highest priority cancels the damage before lower-priority listeners react to it.
        Guard.accept("HeavenlyAbilities.onIncoming", event, ev -> onIncomingBody(ev));
    }

    private static void onIncomingBody(LivingIncomingDamageEvent event) {
        LivingEntity v = event.getEntity();
        if (v instanceof ServerPlayer && dodging(v)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            log("dodge: {} ignores {} ({})", v.getName().getString(),
                    event.getSource().getMsgId(), String.format("%.1f", event.getAmount()));
            event.setCanceled(true);
        }
    }

    // --- Caída del cielo, agarre y ráfaga ---------------------------------------------

    /** Movimientos que lanzan sus propias animaciones. */
    private static final Set<String> NEW_MOVES =
            Set.of("heavens_drop", "grapple", "blitz");

    public static final double DROP_RANGE = 14.0;
    public static final double DROP_RADIUS = 3.5;
    public static final double GRAB_REACH = 4.0;
    public static final double BLITZ_RANGE = 10.0;
    public static final int DROP_DIVE = 9;
    public static final int DROP_MAX = 60;
    public static final int GRAB_HOLD = 8;
    public static final int THROW_WATCH = 30;
    public static final int BLITZ_BLOWS = 5;
    public static final int BLITZ_GAP = 2;

    private static LivingEntity pick(ServerLevel level, ServerPlayer p, double range, double cone) {
        LivingEntity t = aimed(level, p, range);
        return t != null ? t : nearestEnemy(level, p, range, cone);
    }

    /** Daño físico extra según el nivel, de la tabla de la Restricción Celestial. */
    private static float body(SorcererData d) {
        return (float) HeavenlyRestriction.DAMAGE.at(d.statLevel());
    }

    /**
     * Salta en arco hacia el objetivo y, tras unos ticks en el aire, se lanza en picado
     * sobre él.
     */
    private static boolean heavensDrop(ServerLevel level, ServerPlayer p, SorcererData d) {
        LivingEntity t = pick(level, p, DROP_RANGE, 0.30);
        if (t == null) {
            log("heavens_drop: no target");
            return false;
        }
        Vec3 flat = t.position().subtract(p.position()).horizontal();

        vanishFx(level, p, p.position(), false);
        Fx.dustWave(level, p.position().add(0, 0.1, 0), 1.8, 8);
        Anim.play(p, "df_leap");
        Fx.sound(level, p.position(), SoundEvents.BREEZE_JUMP, 0.9f, 0.7f);

        // Salto en arco: sube y avanza hacia el objetivo.
        Aim.push(p, new Vec3(flat.x / 18.0, 1.0, flat.z / 18.0));

        long start = level.getGameTime();
        int[] dived = { -1 };
        boolean[] air = { false };
        // The loop runs at most 60 ticks. Returning false ends it early, and returning true keeps
        // it going.
        Scheduler.repeat(DROP_MAX, i -> {
            if (!p.isAlive() || p.level() != level) return false;
            p.resetFallDistance();
            if (!p.onGround()) air[0] = true;

            // Picado: tras 9 ticks ya en el aire (o a los 19 en cualquier caso).
            if (dived[0] < 0 && i >= DROP_DIVE && (air[0] || i >= 19)) {
                dived[0] = i;
                // Hacia el objetivo si sigue ahí; si no, a medio camino del salto.
                Vec3 at = t.isAlive() && t.level() == level ? t.position() : p.position().add(flat.scale(0.5));
                Vec3 dir = at.subtract(p.position());
                dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(0, -1, 0) : dir.normalize();
                // The vertical push is at least -1.6 downward, so the dive always descends even
                // toward a target above.
                Aim.push(p, new Vec3(dir.x * 2.0, Math.min(-1.6, dir.y * 2.4), dir.z * 2.0));
                Anim.play(p, "ground_slam");
                Fx.sound(level, p.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.6f);
                Fx.speedLines(p, 0xFFFFFF, 0.30f, 8);
                return true;
            }
            // Aterrizó tras el picado, o se agotó el tiempo.
            if (dived[0] >= 0 && ((air[0] && i > dived[0] + 1) && (p.onGround() || p.isInLiquid()))
                    || i == 59) {
                dropLand(level, p, d, t);
                log("heavens_drop: landed after {}t", level.getGameTime() - start);
                return false;
            }
            return true;
        });
        return true;
    }

    /**
     * Impacto del picado: grietas, escombros, temblor y daño en área. El objetivo recibe
     * el golpe pleno y queda aturdido; el resto, una fracción.
     */
    private static void dropLand(ServerLevel level, ServerPlayer p, SorcererData d,
                                   LivingEntity t) {
        Vec3 feet = p.position();
        BlockState ground = level.getBlockState(BlockPos.containing(feet).below());
        Fx.cracks(level, ground.isAir() ? Fx.dust(0x8A8070, 1.4f) : Fx.block(ground),
                feet.add(0, 0.1, 0), 3.5, 10);
        if (!ground.isAir()) {
            Fx.chunks(level, feet.add(0, 0.2, 0), ground, 14, 0.55f, 40);
        }
        Fx.dustWave(level, feet.add(0, 0.1, 0), 4.0, 12);
        Fx.spawn(level, ParticleTypes.CLOUD, feet.add(0, 0.2, 0), 10, 1.2, 0.05);
        Fx.sound(level, feet, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.4f, 0.75f);
        Fx.sound(level, feet, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.3f);
        Fx.shakeNear(level, feet, 12.0, 8);

        // The chosen target takes the full hit and everyone else 60%. With body 4 that is 10 for
        // the target and 6 for the rest.
        float dmg = 6f + body(d);
        int n = 0;
        for (LivingEntity e : Aim.around(level,
                feet.add(0, 0.8, 0), DROP_RADIUS, p)) {
            if (!targetable(p, e)) continue;
            if (com.melberel.jjk.ability.Taijutsu.strike(p, e,
                    e == t ? dmg : dmg * 0.6f, n > 0 && e != t, true)) {
                n++;
                Aim.knockFrom(e, feet, 0.45, 0.55);
                // Only the chosen target is stunned, and only if the strike landed.
                if (e == t) Stun.apply(e, 12);
            }
        }
        Fx.hitStop(p, 3, 40);
        Fx.kick(p, 45);
        log("heavens_drop: {} hit", n);
    }

    // --- Agarre ------------------------------------------------------------------------

    /**
     * Agarra al objetivo cercano, lo sostiene sobre la cabeza unos ticks y lo lanza hacia
     * donde se mira; el impacto llega al chocar contra una pared o el suelo.
     */
    private static boolean grapple(ServerLevel level, ServerPlayer p, SorcererData d) {
        LivingEntity t = pick(level, p, GRAB_REACH, 0.5);
        if (t == null || com.melberel.jjk.ability.Taijutsu.tooBig(t)) {
            log("grapple: nothing to grab ({})", t == null ? "none" : "too big");
            return false;
        }

        com.melberel.jjk.fx.Anim.play(p, "tj_throw");
        // A los jugadores se los aturde: a ellos solo se los empuja, no se los coloca.
        if (t instanceof ServerPlayer) {
            Stun.apply(t, 12);
        }
        Fx.sound(level, t.position(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.9f, 0.8f);
        Fx.sound(level, t.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.8f);
        Fx.punchHit(level, t.position().add(0, t.getBbHeight() * 0.6, 0),
                p.getLookAngle(), 0xFFFFFF, 0.6f, false);

        float dmg = 4f + body(d) * 0.8f;

        // The loop runs 9 ticks. Ticks 0 to 7 hold the target overhead, and tick 8 throws and ends
        // the loop.
        Scheduler.repeat(9, i -> {
            if (!p.isAlive() || !t.isAlive() || t.level() != level) return false;
            Vec3 look = p.getLookAngle().horizontal();
            look = look.lengthSqr() < 1.0E-4 ? Vec3.ZERO : look.normalize();

            if (i < GRAB_HOLD) {
                // sostenido sobre la cabeza, un poco por delante
                Vec3 hold = p.position().add(look.scale(0.4))
                        .add(0, p.getBbHeight() + 0.2 * Math.min(1.0, i / 3.0), 0);
                t.resetFallDistance();
                if (t instanceof ServerPlayer) {
                    Aim.push(t, hold.subtract(t.position()).scale(0.7));
                } else {
                    // Non-players are placed directly each tick, with zero velocity, so they do
                    // not drift or fall while held.
                    t.setPos(hold.x, hold.y, hold.z);
                    t.setDeltaMovement(Vec3.ZERO);
                    t.needsSync = true;
                }
                return true;
            }

            // Lanzamiento hacia donde se mira, algo elevado.
            Vec3 aim = p.getLookAngle();
            // The throw is 2.3 × look plus 0.3 upward, so even a level throw arcs slightly.
            Vec3 fling = aim.scale(2.3).add(0, 0.3, 0);
            com.melberel.jjk.ability.Taijutsu.strike(p, t, dmg, false, true);
            Aim.push(t, fling);
            // Se registra la velocidad del vuelo para detectar dónde choca.
            THROWN.put(t, new double[] { fling.horizontalDistance(), 0 });
            Fx.sound(level, t.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1.2f, 0.7f);
            Fx.sound(level, t.position(), SoundEvents.WIND_CHARGE_THROW, 0.8f, 0.7f);
            Fx.speedLines(p, 0xFFFFFF, 0.25f, 6);

            // Pared: la velocidad horizontal cae de golpe. Suelo: toca tierra. Si no, al final.
            final float hard = 3f + body(d) * 0.5f;
            Scheduler.repeat(THROW_WATCH, k -> {
                double[] w = THROWN.get(t);
                // A missing map entry stops the watcher, so removing the entry ends tracking
                // early.
                if (w == null || !t.isAlive() || t.level() != level) return false;
                double speed = t.getDeltaMovement().horizontalDistance();
                // A wall hit means the target had more than 0.8 horizontal speed last tick and now
                // has under 35% of it. For example, 2.0 dropping below 0.7. Ticks 0 and 1 are
                // skipped while the throw speed settles.
                boolean wall = k > 1 && w[0] > 0.8 && speed < w[0] * 0.35;
                // Ground contact only counts from tick 4, so the target is not treated as landed
                // before it leaves the ground.
                boolean floor = k > 3 && t.onGround();
                w[0] = speed;
                // Tick 29 forces the impact, so a thrown target that is still alive and on this
                // level always takes the slam once.
                if (wall || floor || k >= 29) {
                    THROWN.remove(t);
                    throwImpact(level, p, t, hard, wall);
                    return false;
                }
                return true;
            });
            return false;
        });
        return true;
    }

    /** Velocidad horizontal de cada agarrado en vuelo, para detectar el choque. */
    private static final Map<LivingEntity, double[]> THROWN = new WeakHashMap<>();

    private static void throwImpact(ServerLevel level, ServerPlayer p, LivingEntity t,
                                      float dmg, boolean wall) {
        Vec3 at = t.position().add(0, t.getBbHeight() * 0.5, 0);
        // For a wall, the block probed is 0.8 ahead along the flight direction. For the floor, it
        // is just under the feet.
        BlockState hit = level.getBlockState(BlockPos.containing(
                wall ? at.add(t.getDeltaMovement().normalize().scale(0.8))
                     : t.position().add(0, -0.3, 0)));
        if (!hit.isAir()) Fx.chunks(level, at, hit, 12, 0.5f, 40);
        Fx.dustWave(level, t.position().add(0, 0.1, 0), 1.8, 8);
        Fx.sound(level, at, SoundEvents.MACE_SMASH_GROUND, 1.1f, 0.8f);
        Fx.punchHit(level, at, t.getDeltaMovement(), 0xFFFFFF, 1.4f, false);
        com.melberel.jjk.ability.Taijutsu.strike(p, t, dmg, true, true);
        Stun.apply(t, 10);
        log("grapple: {} slammed into the {}", t.getName().getString(), wall ? "wall" : "ground");
    }

    // --- Ráfaga ---------------------------------------------------------------------------

    /**
     * Si el objetivo está lejos, corre hasta quedar delante de él; luego suelta
     * {@link #BLITZ_BLOWS} golpes, el último fuerte y con empuje.
     */
    private static boolean blitz(ServerLevel level, ServerPlayer p, SorcererData d) {
        LivingEntity t = pick(level, p, BLITZ_RANGE, 0.30);
        if (t == null) {
            log("blitz: no target");
            return false;
        }

        Vec3 face = t.position().subtract(p.position()).horizontal();
        face = face.lengthSqr() < 1.0E-4 ? p.getLookAngle().horizontal().normalize() : face.normalize();
        // The run stops one block short of the target's near edge, on the side facing the player.
        Vec3 spot = t.position().subtract(face.scale(t.getBbWidth() * 0.5 + 1.0));
        float b = body(d);
        com.melberel.jjk.network.JitterPayload.send(p);

        Runnable flurry = () -> {
            com.melberel.jjk.fx.Anim.playFor(p, "df_rush", BLITZ_BLOWS * 2);
            for (int i = 0; i < BLITZ_BLOWS; i++) {
                final int n = i;
                // The blows land 2 ticks apart, at 0, 2, 4, 6 and 8. This matches the rush
                // animation length of BLITZ_BLOWS × 2.
                Scheduler.later(i * BLITZ_GAP, () -> {
                    // Each blow rechecks life, level and a 4.5 range, so a target knocked away
                    // drops the remaining blows silently.
                    if (!p.isAlive() || !t.isAlive() || t.level() != level || p.distanceTo(t) > 4.5) return;
                    boolean last = n == BLITZ_BLOWS - 1;
                    if (last) com.melberel.jjk.fx.Anim.play(p, "heavy_punch");
                    // With body 4, the four light blows deal 3.9 each and the last deals 9.
                    float dmg = last ? 5f + b : 2.5f + b * 0.35f;
                    // A strike that does not land skips that blow's knockback and effects.
                    if (!com.melberel.jjk.ability.Taijutsu.strike(p, t, dmg, n > 0, !last)) return;
                    Vec3 dir = t.position().subtract(p.position()).horizontal();
                    if (last) {
                        Aim.knockFrom(t, p.position(), 1.7, 0.45);
                        Fx.punchHit(level, t.position().add(0, t.getBbHeight() * 0.6, 0), dir, 0xFFFFFF, 2.0f, false);
                        Fx.hitStop(p, 3, 45);
                        Fx.sound(level, t.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2f, 0.6f);
                    } else {
                        // The light blows add only a tiny push, keeping the target in reach for
                        // the next blow.
                        Aim.knockFrom(t, p.position(), 0.05, 0);
                    }
                });
            }
        };
        // Lejos: primero se acerca y la serie empieza al llegar.
        if (p.distanceTo(t) > 2.6) {
            FastRun.run(p, spot, flurry);
        } else {
            flurry.run();
        }
        return true;
    }

    /**
     * Vigila el lock-on (objetivo, alcance, tiempo y visión), la estela y el fin de la
     * adrenalina, y quita modificadores de adrenalina que hayan quedado huérfanos.
     */
    public static void tick(ServerPlayer p, SorcererData d) {
        ServerLevel level = p.level();
        long now = level.getGameTime();

        if (d.toggled(LOCK_KEY) || d.extra().contains(EXTRA_LOCK)) {
            int id = lockTarget(d);
            // While the data is 2 ticks old or less, the lookup is skipped and the lock is
            // released as a reset, with no rest cooldown.
            var e = id >= 0 && d.age > 2 ? level.getEntity(id) : null;
            if (!(e instanceof LivingEntity le) || !le.isAlive() || e.isRemoved()) {
                // En los primeros ticks de los datos se trata como un reset.
                unlock(p, d, d.age <= 2 ? "reset" : "target gone");
            } else if (e.distanceTo(p) > LOCK_RANGE) {
                unlock(p, d, "out of range");
            } else if (now - LOCK_SINCE.getOrDefault(p.getUUID(), now) >= LOCK_MAX_TICKS) {
                unlock(p, d, "20 s up");
            } else if (!p.hasLineOfSight(e)) {
                // The blind counter only grows while the target is out of sight and resets on any
                // tick with sight. It releases on the 41st consecutive blind tick.
                int blind = LOCK_BLIND.merge(p.getUUID(), 1, Integer::sum);
                if (blind > LOCK_LOS_TICKS) {
                    unlock(p, d, "lost sight " + blind + "t");
                }
            } else {
                LOCK_BLIND.remove(p.getUUID());
            }
        }

        // La adrenalina expira por marca de tiempo.
        Long until = ADREN_UNTIL.get(p.getUUID());
        if (until != null) {
            // A dead player keeps the entry until this branch removes the modifiers on their next
            // tick.
            if (until > now && p.isAlive()) {
                // Estela cada dos ticks mientras se desplaza.
                if (p.tickCount % 2 == 0) {
                    // La posición previa (xo/yo/zo) indica si de verdad se desplazó.
                    Vec3 v = p.position().subtract(p.xo, p.yo, p.zo);
                    // Movement is measured from the previous-tick position, so standing still,
                    // including being pushed under 0.1 blocks per tick, leaves no trail.
                    if (v.horizontalDistanceSqr() > 0.01) {
                        Vec3 back = new Vec3(p.xo, p.yo, p.zo);
                        Fx.spawn(level, ParticleTypes.WHITE_SMOKE, back.add(0, 0.3, 0), 1, 0.08, 0);
                        Fx.spawn(level, ParticleTypes.WHITE_SMOKE, back.add(0, 1.0, 0), 1, 0.08, 0);
                        // polvo del suelo mientras camina
                        if (p.onGround() && p.tickCount % 4 == 0) {
                            BlockState ground = level.getBlockState(p.blockPosition().below());
                            if (!ground.isAir()) {
                                Fx.spawn(level, Fx.block(ground), back.add(0, 0.05, 0), 3, 0.2, 0.05);
                            }
                        }
                    }
                }
            } else {
                ADREN_UNTIL.remove(p.getUUID());
                modifier(p, Attributes.MOVEMENT_SPEED, ADREN_SPEED, 0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                modifier(p, Attributes.ATTACK_SPEED, ADREN_ATTACK, 0,
                        AttributeModifier.Operation.ADD_VALUE);
                log("adrenaline: off");
            }
        } else {
            // Modificador huérfano sin adrenalina activa: se quita, comprobándolo cada segundo.
            AttributeInstance sp = p.getAttribute(Attributes.MOVEMENT_SPEED);
            // An orphaned speed modifier with no adrenaline entry is swept up at most once per 20
            // ticks. The attack modifier goes with it.
            if (sp != null && sp.getModifier(ADREN_SPEED) != null && p.tickCount % 20 == 0) {
                modifier(p, Attributes.MOVEMENT_SPEED, ADREN_SPEED, 0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                modifier(p, Attributes.ATTACK_SPEED, ADREN_ATTACK, 0,
                        AttributeModifier.Operation.ADD_VALUE);
            }
        }
    }

    /** Suelta el lock y quita la adrenalina y la esquiva. */
    public static void clear(ServerPlayer p, SorcererData d) {
        // A reset release avoids the rest cooldown and sound. The adrenaline and dodge entries are
        // dropped along with the modifiers.
        unlock(p, d, "reset");
        ADREN_UNTIL.remove(p.getUUID());
        DODGE_UNTIL.remove(p.getUUID());
        modifier(p, Attributes.MOVEMENT_SPEED, ADREN_SPEED, 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(p, Attributes.ATTACK_SPEED, ADREN_ATTACK, 0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    // --- Helpers ---------------------------------------------------------------------

    /** Registro solo en el autotest (-Djjk.autotest). */
    private static final boolean LOG = Boolean.getBoolean("jjk.autotest");
    static void log(String msg, Object... args) {
        if (LOG) JJK.LOGGER.info("[HR] " + msg, args);
    }

    private static String fmt(Vec3 v) {
        return String.format("(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    static SorcererData data(Player p) {
        return p.getData(ModAttachments.SORCERER);
    }
}
