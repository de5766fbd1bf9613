package com.melberel.jjk.events;

import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.util.Guard;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Two dojo sorcerers spar near the player, out of sight at first.
 *
 * <p>Each duelist carries the other's UUID in its persistent data. Damage from the partner is
 * allowed while the spar is active until it would bring the victim below {@value #YIELD} of max
 * health; then the hit is cancelled, the spar ends for both, they stand down, heal and part.
 * If either dies, the event fails.</p>
 */
public final class SorcererDuel extends RunningEvent {

    /** Active-spar flag both duelists carry, holding each other's UUID. */
    static final String TAG = "jjk_spar";
    /** The partner's UUID; cleared once {@link #UNTIL} has passed. */
    static final String PARTNER = "jjk_spar_partner";
    /** Game-time deadline for {@link #PARTNER}, set at fight start. */
    static final String UNTIL = "jjk_spar_until";

    /** Health fraction at which a duelist yields. */
    static final float YIELD = 0.4f;

    private final SorcererNpc firstFighter;
    private final SorcererNpc secondFighter;
    private int nextClang = 10;
    /** {@code age} at which the two part and the event resolves ({@code -1} while fighting). */
    private int restUntil = -1;

    private SorcererDuel(ServerLevel level, ServerPlayer p, Vec3 at, SorcererNpc firstFighter, SorcererNpc secondFighter) {
        // 3600 ticks is a three-minute cap on the whole encounter, counting the rest window.
        super(EventKind.SORCERER_DUEL, level, p, at, 3600);
        this.firstFighter = firstFighter;
        this.secondFighter = secondFighter;
        spawned.add(firstFighter);
        spawned.add(secondFighter);
    }

    @Nullable
    static RunningEvent start(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 at = spotAround(level, p, 28, 40, true);
        if (at == null) return null;
        NpcKind ka = NpcSetup.rollDojoKind(level.getRandom());
        NpcKind kb = NpcSetup.rollDojoKind(level.getRandom());
        SorcererNpc a = spawnSorcererAt(level, ka, at);
        // The second sorcerer stands three blocks east of the spot, which was checked only for the
        // first.
        SorcererNpc b = spawnSorcererAt(level, kb, at.add(3, 0, 0));
        if (a == null || b == null) {
            // If only one spawned, it is discarded so no lone half of a duel stays in the world.
            if (a != null) a.discard();
            if (b != null) b.discard();
            return null;
        }
        // Each carries the other's identity, then they target each other.
        long until = level.getGameTime() + 120 * 60L;
        for (SorcererNpc[] pair : new SorcererNpc[][] {{a, b}, {b, a}}) {
            // TAG marks the spar as active; PARTNER stays after it ends so later partner hits are
            // still cancelled until UNTIL.
            pair[0].getPersistentData().putString(TAG, pair[1].getStringUUID());
            pair[0].getPersistentData().putString(PARTNER, pair[1].getStringUUID());
            pair[0].getPersistentData().putLong(UNTIL, until);
        }
        a.setTarget(b);
        b.setTarget(a);
        cueFrom(p, at, EventSounds.SPAR, 1.8f);
        return new SorcererDuel(level, p, at, a, b);
    }

    @Override
    protected void tick() {
        ServerPlayer p = player();
        // Either death fails the event even during the parting window.
        if (!firstFighter.isAlive() || !secondFighter.isAlive()) { finish(false); return; }
        // The event centre follows the fighters' midpoint, so success distance and cues track
        // them.
        at = firstFighter.position().add(secondFighter.position()).scale(0.5);
        if (restUntil >= 0) {
            // The parting window: stand still, face each other, then resolve.
            firstFighter.setTarget(null);
            secondFighter.setTarget(null);
            firstFighter.getLookControl().setLookAt(secondFighter);
            secondFighter.getLookControl().setLookAt(firstFighter);
            if (age >= restUntil) {
                // Success needs the player online, in this level and within 32 blocks when the
                // rest ends.
                finish(p != null && p.distanceToSqr(at) < 32 * 32);
            }
            return;
        }
        // The spar flag was removed by the damage handler: someone yielded.
        boolean over = !firstFighter.getPersistentData().contains(TAG)
                || !secondFighter.getPersistentData().contains(TAG);
        if (over) {
            bowOut();
            return;
        }
        // Every 20 ticks, make sure they still target each other.
        if (age % 20 == 0) {
            if (firstFighter.getTarget() != secondFighter) firstFighter.setTarget(secondFighter);
            if (secondFighter.getTarget() != firstFighter) secondFighter.setTarget(firstFighter);
        }
        // Periodic clang sound and sparks for the player.
        if (p != null && --nextClang <= 0) {
            // The next cue comes 20 to 49 ticks later.
            nextClang = 20 + random.nextInt(30);
            // Within 12 blocks the real fight is audible, so only the particles play.
            if (p.distanceTo(firstFighter) > 12) cueFrom(p, at, EventSounds.SPAR, 1.4f);
            flare(p, ParticleTypes.CRIT, at.add(0, 1.3, 0), 14, 0.8, 0.5, 0.35);
            flare(p, ParticleTypes.ELECTRIC_SPARK, at.add(0, 1.3, 0), 6, 0.6, 0.4, 0.2);
        }
    }

    /** Ends the fight: flags off, targets cleared, both healed, and a short rest before the
     *  event resolves. */
    private void bowOut() {
        for (SorcererNpc n : new SorcererNpc[] {firstFighter, secondFighter}) {
            n.getPersistentData().remove(TAG);
            n.setTarget(null);
            n.getNavigation().stop();
            // Both are healed to full so the loser never walks away at yield health.
            n.setHealth(n.getMaxHealth());
        }
        restUntil = age + 60; // 3 s of standing before the event resolves
        ServerPlayer p = player();
        if (p != null) cueFrom(p, at, EventSounds.SPAR_END, 1.2f);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.5, at.z, 12, 1.0, 0.2, 1.0, 0.02);
    }

    @Override
    protected void onFinish(boolean success) {
        for (SorcererNpc n : new SorcererNpc[] {firstFighter, secondFighter}) {
            n.getPersistentData().remove(TAG);
            // Only targets pointing at each other are cleared; a target picked up elsewhere is
            // kept.
            if (n.getTarget() == firstFighter || n.getTarget() == secondFighter) n.setTarget(null);
        }
        ServerPlayer p = player();
        if (success && p != null) JJKTrigger.fire(p, "sorcerer_duel");
    }

    /** Limits damage between spar partners; the partner is identified by the stored UUID. */
    static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Guard.accept("SorcererDuel.onIncomingDamage", event, SorcererDuel::onIncomingDamageBody);
    }

    private static void onIncomingDamageBody(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        CompoundTag data = victim.getPersistentData();
        String partner = data.getStringOr(PARTNER, "");
        // Entities that never sparred have no PARTNER and take no further checks.
        if (partner.isEmpty()) return;
        // Past the deadline the tags are cleared and the partner protection lapses.
        if (victim.level().getGameTime() > data.getLongOr(UNTIL, 0L)) {
            data.remove(PARTNER);
            data.remove(TAG);
            return;
        }
        Entity src = event.getSource().getEntity();
        if (src == null) src = event.getSource().getDirectEntity();
        if (src instanceof Projectile proj && proj.getOwner() != null) {
            src = proj.getOwner();
        }
        // Hits are attributed to the principal, so a projectile or summon from the partner counts
        // as the partner.
        src = NpcRelations.principal(src);
        if (src == null || !partner.equals(src.getStringUUID())) return;
        // While the spar is active, hits that keep the victim above the yield line land normally;
        // any other hit from the partner is cancelled.
        boolean active = data.contains(TAG);
        // Example: max 40, health 20, a 4 damage hit leaves 16, exactly the yield line of 16, so
        // it lands; a 5 damage hit is cancelled.
        if (active && victim.getHealth() - event.getAmount() >= victim.getMaxHealth() * YIELD) return;
        // After the spar ends, every partner hit is cancelled until UNTIL passes.
        event.setCanceled(true);
        if (active) {
            // The yield point is reached: the spar ends for both.
            data.remove(TAG);
            // Clearing the attacker's flag too lets tick() see the end from either fighter.
            src.getPersistentData().remove(TAG);
        }
    }
}
