package com.melberel.jjk.util;

import com.melberel.jjk.Config;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Several small server-side rules in one place:
 *
 *  - <b>Direct XP</b> ({@link com.melberel.jjk.Config#XP_FROM_DIRECT}): XP gains that were not picked up as orbs
 *    can be blocked.
 *  - <b>Mob XP</b> ({@link com.melberel.jjk.Config#XP_FROM_KILLS}): scales the XP dropped on death by category,
 *    or cuts it to zero; mining XP can be turned off as well.
 *  - <b>Technique PvP</b>: cursed-technique damage between players can be turned off.
 *  - <b>Summon caps</b> per player and per level, enforced by a periodic sweep that also counts wild curses.
 *  - <b>Projectile caps</b> per player and per level, counted as technique projectiles join and leave.
 *
 * All of it is configurable down to off.
 */
@EventBusSubscriber(modid = "jjk")
public final class ServerRules {

    private ServerRules() {
    }

    // ---------------------------------------------------------------- Direct XP

    private static final Map<UUID, Long> EARNED = new HashMap<>();

    /** Marks XP gained by {@code p} during this tick as earned. */
    public static void earned(Player p) {
        // Keyed by game time, so the mark only holds for the rest of this tick; a later tick
        // compares unequal and counts as direct again.
        EARNED.put(p.getUUID(), p.level().getGameTime());
    }

    private static boolean isEarned(Player p) {
        Long t = EARNED.get(p.getUUID());
        // Compares the stored time with the current tick; a player never marked has no entry and
        // is treated as not earned.
        return t != null && t == p.level().getGameTime();
    }

    @SubscribeEvent
    public static void onPickupXp(PlayerXpEvent.PickupXp e) {
        // Orb pickup marks the player first, so the XP change that follows in the same tick is let
        // through.
        earned(e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onXpChange(PlayerXpEvent.XpChange e) {
        Player p = e.getEntity();
        // Only gains are policed; losses and zero changes always pass, and the client never
        // cancels.
        if (p.level().isClientSide() || e.getAmount() <= 0) {
            return;
        }
        // Low priority lets earlier listeners mark the gain as earned before this check runs.
        if (!isEarned(p) && !Config.get(Config.XP_FROM_DIRECT, true)) {
            e.setCanceled(true);
            return;
        }
        // Level changes caused by this gain in the same tick count as earned too.
        earned(p);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLevelChange(PlayerXpEvent.LevelChange e) {
        Player p = e.getEntity();
        if (p.level().isClientSide() || e.getLevels() <= 0) {
            return;
        }
        // Level gains after an earned XP change in the same tick pass, because that change
        // re-marked the player.
        if (!isEarned(p) && !Config.get(Config.XP_FROM_DIRECT, true)) {
            e.setCanceled(true);
        }
    }

    // ---------------------------------------------------------------- Mob XP

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onXpDrop(LivingExperienceDropEvent e) {
        LivingEntity dead = e.getEntity();
        if (dead.level().isClientSide()) {
            return;
        }
        // A dead player drops a configured share of their points, unless in the Culling Games or under keepInventory.
        if (dead instanceof ServerPlayer p) {
            int pct = Config.PLAYER_DEATH_XP.get();
            // A negative percentage leaves the vanilla player drop untouched; the mob scaling
            // below still applies to it.
            if (pct >= 0 && !CullingGames.in(p) && !p.level().getGameRules().get(GameRules.KEEP_INVENTORY)) {
                // Widened to long so large point totals times the percentage cannot overflow; e.g.
                // 12345 points at 40% drops 4938.
                e.setDroppedExperience((int) ((long) CullingGames.points(p) * pct / 100L));
            }
        } else if (!Config.XP_FROM_KILLS.get()) {
            // Kill XP off: no mob drops any, whatever the per-category percentages say.
            e.setDroppedExperience(0);
            return;
        }
        // Players fall through to here too, so their share is scaled again by the player
        // percentage.
        int pct = mobPercent(dead);
        if (pct != 100) {
            // Long arithmetic avoids overflow; e.g. 50 XP at 150% gives 75, and integer division
            // rounds down, so 3 XP at 30% gives 0.
            e.setDroppedExperience((int) ((long) e.getDroppedExperience() * pct / 100L));
        }
    }

    /** The configured percentage for {@code e}'s category. */
    public static int mobPercent(LivingEntity e) {
        // Player before boss: a player is not a boss however they are tagged.
        if (e instanceof Player) {
            return Config.XP_PLAYERS.get();
        }
        // Bosses by the common boss tag.
        if (e.is(Tags.EntityTypes.BOSSES)) {
            return Config.XP_BOSSES.get();
        }

        // The registry namespace separates this mod's mobs, other mods' mobs and vanilla mobs.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        if ("jjk".equals(id.getNamespace())) {
            return Config.XP_JJK.get();
        }
        if (!"minecraft".equals(id.getNamespace())) {
            return Config.XP_MODDED.get();
        }
        // Vanilla mobs split three ways: neutral, hostile, passive.
        if (e instanceof NeutralMob) {
            return Config.XP_NEUTRAL.get();
        }
        if (e instanceof Enemy) {
            return Config.XP_HOSTILE.get();
        }
        return Config.XP_PASSIVE.get();
    }

    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent e) {
        if (!Config.XP_FROM_MINING.get()) {
            e.setDroppedExperience(0);
        }
    }

    // ---------------------------------------------------------- movement grace

    /** Last server tick each player was moving briskly. */
    private static final Map<UUID, Long> FAST = new HashMap<>();

    /**
     * Whether an awakened player is currently active: moving fast within the last 60 ticks, charging, holding a
     * toggle, running a domain, in cursed flight, or in combat within the last 100 ticks.
     */
    public static boolean movementGrace(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        if (!d.awakened()) {
            return false;
        }
        long now = p.level().getGameTime();
        // 0.60 is compared against squared speed, so the threshold is about 0.77 blocks per tick.
        if (p.getDeltaMovement().lengthSqr() > 0.60D) {
            FAST.put(p.getUUID(), now);
        }
        Long fast = FAST.get(p.getUUID());
        // A burst of speed keeps the grace for 60 ticks; each combat check also needs the other
        // entity to still be set, not just a recent timestamp.
        return (fast != null && now - fast < 60L) || !d.charging().isEmpty() || !d.toggles().isEmpty() || d.domainActive()
                || CursedFlight.isCursedFlying(p)
                || (p.tickCount - p.getLastHurtByMobTimestamp() < 100 && p.getLastHurtByMob() != null)
                || (p.tickCount - p.getLastHurtMobTimestamp() < 100 && p.getLastHurtMob() != null);
    }

    // ---------------------------------------------------------------- technique PvP

    /**
     * With technique PvP off, cancels cursed damage dealt to a player by another player, or by something acting
     * for one (as resolved by {@code NpcRelations.principal}).
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent e) {
        // With technique PvP on, or for a non-player victim, nothing is cancelled.
        if (!(e.getEntity() instanceof Player victim) || victim.level().isClientSide() || Config.TECHNIQUE_PVP.get()) {
            return;
        }
        // Resolves a summon or projectile owner back to the player behind it, so indirect hits are
        // covered as well.
        LivingEntity who = NpcRelations.principal(e.getSource().getEntity());
        // Self-inflicted cursed damage is never cancelled.
        if (who instanceof Player && who != victim && Factions.cursed(e.getSource())) {
            e.setCanceled(true);
        }
    }

    // ---------------------------------------------------------------- caps

    // Every map here is cleared when the server stops.
    private static final Map<UUID, Integer> SHOTS = new HashMap<>();
    // Live technique projectiles per level.
    private static final Map<ServerLevel, Integer> SHOTS_IN = new WeakHashMap<>();
    /**
     * Who each projectile was counted against when it joined, so the same shooter is uncounted when it leaves
     * even if its owner changed in between.
     */
    private static final Map<UUID, UUID> COUNTED_FOR = new HashMap<>();
    /** Wild curses per level, counted by the sweep. */
    private static final Map<ServerLevel, Integer> WILD = new WeakHashMap<>();

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        SHOTS.clear();
        SHOTS_IN.clear();
        COUNTED_FOR.clear();
        WILD.clear();
        EARNED.clear();
        FAST.clear();
    }

    private static @Nullable UUID shooter(TechniqueProjectile p) {
        Entity o = p.getOwner();
        return o == null ? null : o.getUUID();
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent e) {
        // A join already cancelled by someone else is not counted, so it is never uncounted on
        // leave either.
        if (!(e.getEntity() instanceof TechniqueProjectile p) || !(e.getLevel() instanceof ServerLevel level)
                || e.isCanceled()) {
            return;
        }
        UUID who = shooter(p);
        // Only freshly fired projectiles are held to the caps; ones loaded from disk are just counted.
        if (!e.loadedFromDisk()) {
            int each = Config.MAX_PROJECTILES_PER_PLAYER.get();
            int all = Config.MAX_PROJECTILES_TOTAL.get();
            // Only player-owned projectiles are held to the per-player cap.
            boolean player = p.getOwner() instanceof Player;
            // A cap of zero or less means no limit; the check uses >= because this projectile is
            // not yet counted.
            if ((all > 0 && SHOTS_IN.getOrDefault(level, 0) >= all)
                    || (player && each > 0 && SHOTS.getOrDefault(who, 0) >= each)) {
                e.setCanceled(true);
                return;
            }
        }

        // Counting happens only after the cap check passes, so a cancelled projectile is never
        // counted.
        SHOTS_IN.merge(level, 1, Integer::sum);
        // Ownerless projectiles count only toward the level total.
        if (who != null) {
            SHOTS.merge(who, 1, Integer::sum);
            // The shooter is recorded by projectile id so the leave handler decrements the same
            // entry.
            COUNTED_FOR.put(p.getUUID(), who);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent e) {
        if (!(e.getEntity() instanceof TechniqueProjectile p) || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Returning null removes the entry at zero, so the maps never hold zero counts or go
        // negative.
        SHOTS_IN.computeIfPresent(level, (k, v) -> v > 1 ? v - 1 : null);
        // Decremented against who it was counted against, not who owns it now — see COUNTED_FOR.
        UUID who = COUNTED_FOR.remove(p.getUUID());
        if (who != null) {
            SHOTS.computeIfPresent(who, (k, v) -> v > 1 ? v - 1 : null);
        }
    }

    /** Wild curses in this level as of the last sweep; 0 before the first one. */
    public static int wildCurses(ServerLevel level) {
        return WILD.getOrDefault(level, 0);
    }

    /** Whether the wild curse cap leaves room for one more in this level. */
    public static boolean roomForWildCurse(ServerLevel level) {
        int cap = Config.get(Config.MAX_WILD_CURSES, 0);
        // A cap of zero or less means unlimited; the count lags up to one sweep behind.
        return cap <= 0 || wildCurses(level) < cap;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        // Sweeps run once every 40 ticks, at tick 19 of each cycle.
        if (!(e.getLevel() instanceof ServerLevel level) || level.getGameTime() % 40 != 19) {
            return;
        }
        // Wrapped so an exception in the sweep does not escape the level tick.
        Guard.run("ServerRules.sweep", () -> sweep(level));
    }

    /** Enforces the summon caps by dismissing the newest summons over them, and counts wild curses. */
    private static void sweep(ServerLevel level) {
        int each = Config.MAX_SUMMONS_PER_PLAYER.get();
        int all = Config.MAX_SUMMONS_TOTAL.get();
        int wildCap = Config.MAX_WILD_CURSES.get();
        // With every cap off, the stale wild count is dropped, so wildCurses then reports 0.
        if (each <= 0 && all <= 0 && wildCap <= 0) {
            WILD.remove(level);
            return;
        }
        // One pass over the level: owned summons by owner and in total, and unowned cursed spirits.
        int wild = 0;
        Map<UUID, List<LivingEntity>> byOwner = new HashMap<>();
        List<LivingEntity> summons = new ArrayList<>();
        for (Entity en : level.getAllEntities()) {
            // Players are never counted as summons or dismissed.
            if (en instanceof LivingEntity le && !(en instanceof Player) && le.isAlive()) {
                UUID owner = Minions.ownerId(en);
                if (owner != null) {
                    summons.add(le);
                    byOwner.computeIfAbsent(owner, k -> new ArrayList<>()).add(le);
                } else if (en instanceof CursedSpirit cs && !cs.isOwned()) {
                    wild++;
                }
            }
        }
        // Stored even when the wild cap is off, so wildCurses stays current while any cap is on.
        WILD.put(level, wild);

        // Sorting by ascending tickCount puts the youngest first, so the newest summons are
        // dismissed first.
        Comparator<LivingEntity> newestFirst = Comparator.comparingInt(le -> le.tickCount);
        if (each > 0) {
            for (Map.Entry<UUID, List<LivingEntity>> en : byOwner.entrySet()) {
                // Only owners who are online are trimmed.
                if (en.getValue().size() > each && level.getServer().getPlayerList().getPlayer(en.getKey()) != null) {
                    List<LivingEntity> mine = en.getValue();
                    mine.sort(newestFirst);
                    // Dismisses only the excess; e.g. 7 summons with a cap of 5 dismisses the 2
                    // newest.
                    for (LivingEntity le : mine.subList(0, mine.size() - each)) {
                        dismiss(level, le);
                    }
                }
            }
        }
        if (all > 0) {
            // Drop the ones the per-player cap already dismissed before counting.
            summons.removeIf(le -> !le.isAlive() || le.isRemoved());
            if (summons.size() > all) {
                summons.sort(newestFirst);
                for (LivingEntity le : summons.subList(0, summons.size() - all)) {
                    dismiss(level, le);
                }
            }
        }
    }

    private static void dismiss(ServerLevel level, LivingEntity le) {
        // Skips the particles for an entity already removed.
        if (le.isRemoved()) {
            return; // already dismissed
        }
        level.sendParticles(ParticleTypes.POOF, le.getX(), le.getY() + le.getBbHeight() / 2, le.getZ(), 12, 0.3, 0.4, 0.3, 0.02);
        le.discard();
    }
}
