package com.melberel.jjk.entity;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Credits kills by owned minions to the player who owns them.
 *
 * <ul>
 *   <li>{@link LivingDamageEvent.Pre} sets the victim's last-hurt-by-player to
 *       the summoner.</li>
 *   <li>{@link LivingDeathEvent} does the same, awards the kill stat when the
 *       killer was not a player, and marks far-away kills for XP transfer.</li>
 *   <li>{@link LivingExperienceDropEvent} hands the marked XP to the summoner
 *       as an orb at their position.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "jjk")
public final class KillCredit {

    private KillCredit() {}

    /**
     * Keys are held weakly, so a marked entity that never fires an XP drop does not stay in
     * memory. WeakHashMap is unsynchronised, so this map is only touched from server-side event
     * handlers.
     */
    private static final Map<LivingEntity, UUID> PENDING =
            new WeakHashMap<>();

    /** The player owning a non-player minion, else null. */
    @Nullable
    public static ServerPlayer summoner(
            @Nullable Entity e) {
        // A player is never treated as a minion, even with an owner tag.
        if (e == null || e instanceof Player || !Minions.hasOwner(e)) return null;
        return Minions.owner(e) instanceof ServerPlayer sp ? sp : null;
    }

    /** The summoner behind the strike — the direct entity first, then the attacker. */
    @Nullable
    public static ServerPlayer viaSummon(
            DamageSource source) {
        // The direct entity is checked first, so a minion that is itself the direct hitter credits
        // its owner whoever the source entity is.
        ServerPlayer via = summoner(source.getDirectEntity());
        return via != null ? via : summoner(source.getEntity());
    }

    /**
     * The player credited for a strike: a direct player attacker, or the owner
     * of the minion that struck. Null otherwise.
     */
    @Nullable
    public static ServerPlayer player(
            DamageSource source) {
        return source.getEntity() instanceof ServerPlayer p
                ? p : viaSummon(source);
    }

    /** The player behind an entity: the player itself, or the owner of a minion. */
    @Nullable
    public static ServerPlayer player(
            @Nullable Entity e) {
        return e instanceof ServerPlayer p ? p : summoner(e);
    }

    @SubscribeEvent
    static void onDamagePre(LivingDamageEvent.Pre e) {
        LivingEntity victim = e.getEntity();
        if (victim.level().isClientSide() || e.getNewDamage() <= 0) return;
        ServerPlayer p = viaSummon(e.getSource());
        // The 100-tick last-hurt-by-player window makes vanilla treat a death in that window as a
        // player kill for drops and XP. The p != victim check keeps an owner from crediting
        // themselves.
        if (p != null && p != victim) victim.setLastHurtByPlayer(p, 100);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onDeath(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        if (dead.level().isClientSide()) return;
        DamageSource src = e.getSource();
        ServerPlayer p = viaSummon(src);
        if (p == null || p == dead) return;
        dead.setLastHurtByPlayer(p, 100);
        // Award the kill stat unless a player was the attacker.
        boolean dealt = src.getEntity() instanceof Player;
        if (!dealt) p.awardStat(Stats.ENTITY_KILLED.get(dead.getType()));
        // Beyond 8 blocks the XP is handed to the summoner directly.
        if (p.distanceToSqr(dead) > 64.0) PENDING.put(dead, p.getUUID());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onXp(LivingExperienceDropEvent e) {
        // The entry is removed before any early return, so every XP drop uses up its mark.
        UUID id = PENDING.remove(e.getEntity());
        if (id == null || e.getDroppedExperience() <= 0) return;
        if (!(e.getEntity().level() instanceof ServerLevel level)) return;
        ServerPlayer p =
                level.getServer().getPlayerList().getPlayer(id);
        // If the owner is gone, dead or in another level, the XP drops normally at the body.
        if (p == null || !p.isAlive() || p.level() != level) return;
        ExperienceOrb.award(level, p.position(), e.getDroppedExperience());
        // Zeroing the drop stops vanilla from spawning a second orb at the body.
        e.setDroppedExperience(0);
    }
}
