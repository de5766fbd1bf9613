package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Flustered entities inside Unlimited Void: {@link #fluster} steers mobs
 * erratically (random re-routes, small spins, hops), and {@link #onHurt}
 * makes a flustered attacker's hits miss most of the time.
 *
 * <p>A miss cancels the incoming damage event entirely.
 */
@EventBusSubscriber(modid = "jjk")
public final class VoidFluster {

    private VoidFluster() {
    }

    static final float MISS = 0.70f;

    /**
     * Maps an entity UUID to the last game tick it counts as flustered. Entries are removed lazily
     * when read after expiry.
     */
    private static final Map<UUID, Long> UNTIL = new HashMap<>();

    /** Count of cancelled hits. */
    public static int misses;

    /** Steers one flustered target — called each tick it's in the domain. */
    static void fluster(LivingEntity e, DomainManager.Domain d) {
        ServerLevel level = d.level;
        long now = level.getGameTime();
        // Each call extends the flustered state 10 ticks past now, so it ends about half a second
        // after leaving the domain.
        UNTIL.put(e.getUUID(), now + 10);
        // Non-mobs, players included, are still marked, so their hits can miss too; only the
        // movement below needs a Mob.
        if (!(e instanceof Mob m)) return;
        RandomSource r = m.getRandom();
        // Speed variation: periodically re-route somewhere random, fast and slow.
        if ((now + m.getId()) % 14 == 0) {
            double a = r.nextDouble() * Math.PI * 2;
            double dist = 2 + r.nextDouble() * 3;
            Vec3 to = m.position().add(Math.cos(a) * dist, 0, Math.sin(a) * dist);
            m.getNavigation().moveTo(to.x, to.y, to.z, 0.7 + r.nextDouble() * 0.6);
        }
        // Spin: a yaw jump now and then, either way.
        if (r.nextInt(6) == 0) {
            float yaw = m.getYRot() + (r.nextBoolean() ? 1 : -1) * (40 + r.nextInt(80));
            m.setYRot(yaw);
            m.setYHeadRot(yaw);
        }
        // Air: a little hop, occasionally.
        if (r.nextInt(40) == 0 && m.onGround()) {
            m.setDeltaMovement(m.getDeltaMovement()
                    .add((r.nextDouble() - 0.5) * 0.4, 0.3, (r.nextDouble() - 0.5) * 0.4));
        }
    }

    public static boolean flustered(LivingEntity e) {
        Long t = UNTIL.get(e.getUUID());
        if (t == null) return false;
        // The strict less-than keeps the entity flustered through the expiry tick itself.
        if (t < e.level().getGameTime()) { UNTIL.remove(e.getUUID()); return false; }
        return true;
    }

    /** A flustered attacker misses with probability MISS. */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        Guard.accept("VoidFluster.onHurt", event, VoidFluster::onHurtBody);
    }

    private static void onHurtBody(LivingIncomingDamageEvent event) {
        // Fast exit for the common case where nobody has been flustered.
        if (UNTIL.isEmpty()) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        // Self-inflicted damage is never cancelled.
        if (attacker == event.getEntity()) return;
        if (!flustered(attacker)) return;
        // The hit goes through when the roll is at or above 0.70, so it misses 70% of the time.
        if (attacker.getRandom().nextFloat() >= MISS) return;
        if (!(attacker.level() instanceof ServerLevel level)) return;
        event.setCanceled(true);            // the hit does nothing
        misses++;
        Fx.sound(level, event.getEntity().position(), SoundEvents.PLAYER_ATTACK_NODAMAGE,
                0.8f, 0.8f + attacker.getRandom().nextFloat() * 0.4f);
    }
}
