/*
 * Limits server-side domains opened by non-player living entities. allow is asked before a mob
 * opens a domain, and opened then records the game time for that mob and for each player within
 * NEAR of it. allow denies for any of three reasons: the mob's own 10800-tick cooldown is still
 * running, another non-player domain in the same level is centred within AREA of a nearby player,
 * or a nearby player had a mob domain open within AREA less than PER_PLAYER_GAP ticks ago. The
 * three UUID-keyed static maps are shared state; they are pruned every 200 ticks and emptied by
 * reset. Players and non-server levels always pass.
 */
package com.melberel.jjk.domain;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MobDomainLimits {

  /**
   * NEAR is the block radius for counting players as near a mob; AREA is the radius within which
   * an open or recent domain counts against those players.
   */
  public static final double NEAR = 64.0;
  public static final double AREA = 96.0;
  /**
   * Ticks between mob domains near one player, 2400 / 20 = 120 s as quoted in deny messages;
   * DENY_RETRY is the minimum domain cooldown given to a denied mob.
   */
  public static final int PER_PLAYER_GAP = 2400;
  public static final int DENY_RETRY = 400;

  /**
   * Time, dimension and centre of the latest mob domain opened near one player.
   */
  private record Recent(long time, ResourceKey<Level> dim, Vec3 pos) {}

  /**
   * BY_MOB maps a mob to its last opening time, NEAR_PLAYER maps a player to its latest nearby
   * opening, and LOGGED maps a mob to its last logged denial.
   */
  private static final Map<UUID, Long> BY_MOB = new HashMap<>();
  private static final Map<UUID, Recent> NEAR_PLAYER = new HashMap<>();
  private static final Map<UUID, Long> LOGGED = new HashMap<>();

  public static boolean allow(LivingEntity owner) {
    if (owner instanceof Player || !(owner.level() instanceof ServerLevel level)) return true;
    long now = level.getGameTime();
    prune(now);
    String why = null;
    Long own = BY_MOB.get(owner.getUUID());
    // A stored time ahead of now is ignored; for example, opened at 1000 and now 5000 gives 4000 <
    // 10800, so the mob is denied with (10800 - 4000) / 20 = 340 s left.
    if (own != null && now - own >= 0 && now - own < 10800L) {
      why = "own cooldown (" + (10800L - (now - own)) / 20 + " s left)";
    }
    List<Player> near = nearPlayers(level, owner.position());
    if (why == null) {
      // The label lets the first blocking domain leave both loops at once.
      all:
      for (DomainManager.Domain d : DomainManager.all()) {
        LivingEntity o = d.owner();
        if (o == null || o instanceof Player || d.level != level) continue;
        for (Player p : near) {
          if (p.position().distanceTo(d.center) < AREA) {
            why = "a mob Domain (" + d.spec.id + ") is already open near " + p.getName().getString();
            break all;
          }
        }
      }
    }
    if (why == null) {
      for (Player p : near) {
        Recent r = NEAR_PLAYER.get(p.getUUID());
        // Entries in the future or at least PER_PLAYER_GAP old do not block; the earlier opening
        // must also share this dimension and lie within AREA of this mob.
        if (r == null || now - r.time < 0 || now - r.time >= PER_PLAYER_GAP) continue;
        if (r.dim == level.dimension() && r.pos.distanceTo(owner.position()) < AREA) {
          why = "a mob Domain opened near " + p.getName().getString()
              + " " + (now - r.time) / 20 + " s ago (limit: one per " + PER_PLAYER_GAP / 20 + " s)";
          break;
        }
      }
    }
    if (why == null) {
      JJK.devLog("[MobDomain] ALLOW {} ({} player(s) near)", owner.getName().getString(), near.size());
      return true;
    }
    // A denied mob's domain cooldown is raised to at least DENY_RETRY; a longer cooldown is left
    // as is.
    if (owner.hasData(ModAttachments.SORCERER)) {
      SorcererData data = owner.getData(ModAttachments.SORCERER);
      if (data.domainCooldown() < DENY_RETRY) data.setDomainCooldown(DENY_RETRY);
    }
    Long logged = LOGGED.get(owner.getUUID());
    // Denial logging is throttled to once per 200 ticks per mob, and a logged time ahead of now
    // also logs again.
    if (logged == null || now - logged > 200 || now < logged) {
      LOGGED.put(owner.getUUID(), now);
      JJK.devLog("[MobDomain] DENY {}: {}", owner.getName().getString(), why);
    }
    return false;
  }

  public static void opened(LivingEntity owner) {
    // Must follow a successful opening, or the limits in allow never see it; each nearby player's
    // older entry is overwritten.
    if (owner instanceof Player || !(owner.level() instanceof ServerLevel level)) return;
    long now = level.getGameTime();
    BY_MOB.put(owner.getUUID(), now);
    for (Player p : nearPlayers(level, owner.position())) {
      NEAR_PLAYER.put(p.getUUID(), new Recent(now, level.dimension(), owner.position()));
    }
  }

  public static void reset() {
    BY_MOB.clear();
    NEAR_PLAYER.clear();
    LOGGED.clear();
  }

  /**
   * Returns living, non-spectator players strictly closer than NEAR to the point.
   */
  private static List<Player> nearPlayers(ServerLevel level, Vec3 at) {
    List<Player> out = new ArrayList<>();
    for (Player p : level.players()) {
      if (!p.isSpectator() && p.isAlive() && p.position().distanceTo(at) < NEAR) out.add(p);
    }
    return out;
  }

  private static void prune(long now) {
    if (now % 200 != 0) return;
    // Runs only when now is a multiple of 200; entries are dropped once past their window (10800,
    // PER_PLAYER_GAP) or the 1200-tick log window, or when they lie in the future.
    BY_MOB.values().removeIf(t -> now - t > 10800L || now < t);
    NEAR_PLAYER.values().removeIf(r -> now - r.time > PER_PLAYER_GAP || now < r.time);
    LOGGED.values().removeIf(t -> now - t > 1200 || now < t);
  }

  private MobDomainLimits() {}
}
