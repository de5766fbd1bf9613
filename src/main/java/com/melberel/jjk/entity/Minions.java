package com.melberel.jjk.entity;

import com.melberel.jjk.Config;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.util.Aim;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Minion ownership and targeting.
 *
 * <p>Owned minions carry their owner's UUID in persistent data
 * ({@code jjk_owner}). {@link #updateTarget(Mob)} keeps them off the owner
 * and the owner's allies and has them engage whatever the owner fights.
 */
public final class Minions {

    public static final String OWNER_TAG = "jjk_owner";

    private Minions() {}

    public static void setOwner(Entity minion, @Nullable LivingEntity owner) {
        if (owner == null) {
            minion.getPersistentData().remove(OWNER_TAG);
        } else {
            minion.getPersistentData().putString(OWNER_TAG, owner.getStringUUID());
        }
    }

    @Nullable
    public static UUID ownerId(Entity minion) {
        // A missing or empty tag and a malformed UUID both count as having no owner.
        String s = minion.getPersistentData().getStringOr(OWNER_TAG, "");
        if (s.isEmpty()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean hasOwner(Entity minion) {
        return ownerId(minion) != null;
    }

    /** Resolves the owner in the minion's level, falling back to the player list; null unless alive there. */
    @Nullable
    public static LivingEntity owner(Entity minion) {
        UUID id = ownerId(minion);
        if (id == null || !(minion.level() instanceof ServerLevel level)) return null;
        Entity e = level.getEntity(id);
        if (e == null) e = level.getServer().getPlayerList().getPlayer(id);
        // An owner found through the player list but standing in another level is rejected.
        return (e instanceof LivingEntity le && le.isAlive() && le.level() == minion.level()) ? le : null;
    }

    /**
     * Picks the minion's target. An owner mark outranks everything for
     * non-shikigami minions; otherwise the minion assists the owner's fight.
     */
    public static void updateTarget(Mob minion) {
        var owner = owner(minion);
        if (owner == null) return;
        var marked = marked(owner);
        // Shikigami ignore marks. The marked != minion check keeps a marked minion from targeting
        // itself.
        if (marked != null && !(minion instanceof Shikigami) && marked != minion) {
            if (minion.getTarget() != marked) minion.setTarget(marked);
            return;
        }

        // Drop invalid current target.
        LivingEntity current = minion.getTarget();
        // The current target is also dropped if it is the owner or one of the owner's allies.
        if (current != null
                && (!current.isAlive() || Aim.isAlly(current, owner)
                || current == owner)) {
            minion.setTarget(null);
            current = null;
        }

        // 1) The owner's own target, if the owner is a mob.
        LivingEntity want = null;
        if (owner instanceof Mob m && m.getTarget() != null) {
            want = m.getTarget();
        }
        // 2) Whoever recently hurt the owner, then whoever the owner recently hurt.
        if (want == null
                && owner.getLastHurtByMob() != null
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < 200) {
            want = owner.getLastHurtByMob();
        }
        if (want == null
                && owner.getLastHurtMob() != null
                && owner.tickCount - owner.getLastHurtMobTimestamp() < 200) {
            want = owner.getLastHurtMob();
        }

        if (want != null && want.isAlive() && want != minion && !Aim.isAlly(want, owner)
                && want.distanceTo(minion) < 40f
                && !(want instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            // Switching from an existing target only happens every 40 ticks.
            if (current == null || (current != want && minion.tickCount % 40 == 0)) {
                minion.setTarget(want);
            }
        }
    }

    // Owner marks: a target the owner has picked for its minions, by owner UUID.
    // Revalidated on every read and cleared once invalid.

    private static final Map<UUID, UUID> MARKS = new ConcurrentHashMap<>();

    /** Owner-range multiplier for the roam leash (config, default 3). */
    public static double roam() {
        // MARKS keeps one mark per owner UUID. It is not saved, and an entry is only cleared by
        // mark(owner, null) or when marked() finds it invalid.
        try {
            return Config.CURSE_ROAM_MULTIPLIER.get();
        } catch (IllegalStateException e) {
            // Before config loads, this falls back to 3.0, so the leash is 120 blocks.
            return 3.0; // config not loaded yet
        }
    }

    public static void mark(LivingEntity owner, @Nullable LivingEntity target) {
        if (target == null) MARKS.remove(owner.getUUID());
        else MARKS.put(owner.getUUID(), target.getUUID());
    }

    @Nullable
    public static LivingEntity marked(LivingEntity owner) {
        UUID id = MARKS.get(owner.getUUID());
        // A non-server owner returns null but keeps its mark.
        if (id == null || !(owner.level() instanceof ServerLevel level)) return null;
        Entity e = level.getEntity(id);
        if (!(e instanceof LivingEntity le) || !le.isAlive()
                || Aim.isAlly(le, owner) || le.distanceTo(owner) >= 40d * roam()
                || le instanceof Player p && (p.isCreative() || p.isSpectator())) {
            MARKS.remove(owner.getUUID());
            return null;
        }
        return le;
    }

    /** Teleport to a random point two blocks from the owner when too far away. */
    public static void catchUp(Mob minion, double maxDistance) {
        LivingEntity owner = owner(minion);
        if (owner == null || minion.distanceTo(owner) < maxDistance) return;
        // The random angle places the minion on a circle of radius 2 around the owner, at the
        // owner's Y.
        double a = minion.getRandom().nextDouble() * Math.PI * 2;
        minion.teleportTo(owner.getX() + Math.cos(a) * 2, owner.getY(), owner.getZ() + Math.sin(a) * 2);
        // The old path is dropped so navigation does not walk the minion back toward its former
        // spot.
        minion.getNavigation().stop();
    }

}
