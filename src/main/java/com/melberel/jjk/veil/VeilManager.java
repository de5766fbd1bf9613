package com.melberel.jjk.veil;

import com.melberel.jjk.JJK;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.gear.Breach;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.util.CastOrigin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class VeilManager {

  private static final Map<ResourceKey<Level>, List<Veil>> VEILS = new HashMap<>();
  private static int nextId = 1;

  private VeilManager() {
  }

  public static List<Veil> veils(ServerLevel level) {
    return VEILS.getOrDefault(level.dimension(), List.of());
  }

  /** The veil containing a point, or null. */
  public static @Nullable Veil containing(ServerLevel level, Vec3 pos) {
    for (Veil v : veils(level)) {
      if (v.contains(pos)) {
        return v;
      }
    }
    return null;
  }

  /** Whether a sealed veil has the two points on opposite sides. */
  public static boolean separated(ServerLevel level, Vec3 a, Vec3 b) {
    List<Veil> list = VEILS.get(level.dimension());
    if (list == null) {
      return false;
    }
    for (Veil v : list) {
      if (v.sealed() && v.contains(a) != v.contains(b)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The blocking test callers use. A cast whose origin sits on the other side of the target is
   * blocked too; without a cast origin the two endpoints are compared.
   */
  public static boolean walled(ServerLevel level, Vec3 from, Vec3 to) {
    List<Veil> list = VEILS.get(level.dimension());
    if (list == null || list.isEmpty()) {
      return false;
    }
    CastOrigin.At at = CastOrigin.current();
    // A cast is blocked when its origin and the target sit on opposite sides, even if the
    // endpoints given share one side. The origin only counts when it is in this same level.
    if (at != null && at.level() == level && separated(level, at.pos(), to)) {
      return true;
    }
    return separated(level, from, to);
  }

  /** The nearest point where a segment meets any sealed curtain, or null when clear. */
  public static @Nullable Vec3 curtainHit(ServerLevel level, Vec3 from, Vec3 to) {
    List<Veil> list = VEILS.get(level.dimension());
    if (list == null || list.isEmpty()) {
      return null;
    }
    Vec3 d = to.subtract(from);
    double a = d.lengthSqr();
    // A segment shorter than 1e-4 blocks has no direction to test and counts as clear.
    if (a < 1.0e-8) {
      return null;
    }
    // Any value above 1 works as "no hit yet", since valid t never exceeds 1.
    double best = 2;
    for (Veil v : list) {
      if (!v.sealed()) {
        continue;
      }
      Vec3 f = from.subtract(v.center);
      double b = 2 * f.dot(d);
      double c = f.lengthSqr() - v.radius * v.radius;
      double disc = b * b - 4 * a * c;
      if (disc < 0) {
        continue;
      }
      double s = Math.sqrt(disc);
      // The roots are where the segment from + t*d meets the sphere: a = |d|², b = 2 f·d, c = |f|²
      // − r². Only t in [0, 1] lies on the segment, and the smallest wins across all veils.
      for (double t : new double[] {(-b - s) / (2 * a), (-b + s) / (2 * a)}) {
        if (t >= 0 && t <= 1 && t < best) {
          best = t;
        }
      }
    }
    // With best = 0.25 and d = (8, 0, 0), the hit lies 2 blocks along from the start.
    return best > 1 ? null : from.add(d.scale(best));
  }

  /** Drops a veil of default radius and duration at a point. */
  public static Veil drop(ServerLevel level, Vec3 center, @Nullable UUID owner) {
    return drop(level, center, owner, Veil.RADIUS, Veil.DURATION);
  }

  /** Drops a veil of given radius and duration; the duration is clamped. */
  public static Veil drop(ServerLevel level, Vec3 center, @Nullable UUID owner,
      float radius, int duration) {
    // The floor of two fall times gives the curtain time to both fall and lift. With FALL_TICKS
    // 22, a request of 10 becomes 44.
    duration = Mth.clamp(duration, Veil.FALL_TICKS * 2, Veil.MAX_DURATION);
    Veil v = new Veil(nextId++, center, radius, duration, owner);
    VEILS.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(v);
    // Note the side each barred mob starts on.
    for (Mob m : level.getEntitiesOfClass(Mob.class, box(v), VeilManager::barred)) {
      v.sides.put(m.getId(), v.contains(m.position()));
    }
    Sfx.play(level, center.add(0, 2, 0), VeilSetup.DROP, 1.6F);
    sync(level);
    return v;
  }

  /** The player's veil that is not lifting, or null. */
  public static @Nullable Veil ownedBy(UUID owner) {
    for (List<Veil> list : VEILS.values()) {
      for (Veil v : list) {
        if (owner.equals(v.owner) && !v.lifting()) {
          return v;
        }
      }
    }
    return null;
  }

  /** Starts the lift on the first of the player's standing veils, returning whether one did. */
  public static boolean liftOwned(MinecraftServer server, UUID owner) {
    for (var e : VEILS.entrySet()) {
      for (Veil v : e.getValue()) {
        if (!owner.equals(v.owner) || v.lifting()) {
          continue;
        }
        ServerLevel l = server.getLevel(e.getKey());
        if (l == null) {
          continue;
        }
        lift(l, v);
        JJK.devLog("[Veil] veil {} lifted by its owner", v.id);
        return true;
      }
    }
    return false;
  }

  /** Starts lifting a veil now; it is gone [FALL_TICKS] later. */
  public static void lift(ServerLevel level, Veil v) {
    // Taking the max means an older veil that is already lifting keeps its place in the lift and
    // is not pushed back.
    v.age = Math.max(v.age, v.duration - Veil.FALL_TICKS);
    sync(level);
  }

  /** Drops every veil in the level. */
  public static void clear(ServerLevel level) {
    if (VEILS.remove(level.dimension()) != null) {
      sync(level);
    }
  }

  // -------------------------------------------------------------------------------------------
  // Tick
  // -------------------------------------------------------------------------------------------

  static void tick(ServerLevel level) {
    // Each veil ages by one per tick and is removed once age reaches duration. Sealing and lifting
    // are read from age alone.
    List<Veil> list = VEILS.get(level.dimension());
    if (list == null || list.isEmpty()) {
      return;
    }
    boolean changed = false;
    Iterator<Veil> it = list.iterator();
    while (it.hasNext()) {
      Veil v = it.next();
      v.age++;
      if (v.age >= v.duration) {
        it.remove();
        changed = true;
        Sfx.play(level, v.center.add(0, 2, 0), VeilSetup.LIFT, 1.6F);
        continue;
      }
      // This matches the first tick at which sealed() turns true, so the landing sound plays once.
      if (v.age == Veil.FALL_TICKS) {
        Sfx.play(level, v.center.add(0, 2, 0), VeilSetup.LAND, 1.6F);
      }
      contain(level, v);
      containPlayers(level, v);
      // Curses are retargeted every 10 ticks rather than every tick.
      if (v.age % 10 == 0) {
        drawOutCurses(level, v);
      }
    }
    // Resync when a veil ended, and periodically.
    if (changed || level.getGameTime() % 40 == 0) {
      sync(level);
    }
  }

  private static AABB box(Veil v) {
    // The 4 block margin catches mobs just outside the curtain, which still need their side
    // recorded and pushing.
    double r = v.radius + 4;
    return new AABB(v.center.x - r, v.center.y - r, v.center.z - r,
        v.center.x + r, v.center.y + r, v.center.z + r);
  }

  // -------------------------------------------------------------------------------------------
  // Containment
  // -------------------------------------------------------------------------------------------

  /**
   * Whether a mob is held at the curtain: not a sorcerer, has AI, is not mounted on a free mob and
   * carries no free player or sorcerer.
   */
  static boolean barred(Mob m) {
    if (m instanceof SorcererNpc || m.isNoAi()) {
      return false;
    }
    // The vehicle is checked recursively, so a chain of mounts is barred only if every mob below
    // it is barred.
    if (m.isPassenger() && m.getVehicle() instanceof Mob v && !barred(v)) {
      return false; // a free mob's passenger is not held
    }
    for (Entity rider : m.getPassengers()) {
      if (rider instanceof Player p && !holds(p)) {
        return false; // a rider the veil does not hold brings the mount through
      }
      if (rider instanceof SorcererNpc) {
        return false; // nor does a sorcerer's mount stay held
      }
    }
    return true;
  }

  /** Keeps explosions from reaching across a sealed curtain. */
  public static void onExplosion(ExplosionEvent.Detonate event) {
    if (!(event.getLevel() instanceof ServerLevel level) || veils(level).isEmpty()) {
      return;
    }
    Vec3 at = event.getExplosion().center();
    event.getAffectedBlocks().removeIf(p -> walled(level, at, Vec3.atCenterOf(p)));
    event.getAffectedEntities().removeIf(e -> walled(level, at,
        e.position().add(0, e.getBbHeight() * 0.5, 0)));
  }

  /** Cancels jjk damage whose source and victim stand on opposite sides of a sealed curtain. */
  public static void onDamage(LivingIncomingDamageEvent event) {
    LivingEntity victim = event.getEntity();
    if (!(victim.level() instanceof ServerLevel level) || veils(level).isEmpty()) {
      return;
    }
    DamageSource src = event.getSource();
    ResourceKey<DamageType> type = src.typeHolder().unwrapKey().orElse(null);
    // Only damage types in the "jjk" namespace are walled. Other damage passes no matter the
    // veils, and so does any source whose type has no key.
    if (type == null || !type.identifier().getNamespace().equals("jjk")) {
      return;
    }
    Vec3 to = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
    // Measure from the entity that struck, else from the source position.
    Entity by = src.getDirectEntity() != null
        && src.getDirectEntity() != victim ? src.getDirectEntity() : src.getEntity();
    Vec3 from = by != null && by != victim
        ? by.position().add(0, by.getBbHeight() * 0.5, 0)
        : src.getSourcePosition();
    // Without any position the two points are the same, so nothing can be separated and the damage
    // goes through.
    if (from == null) {
      from = to;
    }
    if (walled(level, from, to)) {
      event.setCanceled(true);
    }
  }

  /**
   * Holds mobs at each curtain: puts back those that crossed and pushes away those leaning on it.
   */
  private static void contain(ServerLevel level, Veil v) {
    // With rules set, the default barring is replaced: any mob with AI that carries no player or
    // sorcerer is considered, and sorcerers are then judged by the rules.
    List<Mob> mobs = level.getEntitiesOfClass(Mob.class, box(v),
        mob -> v.rules == null
            ? barred(mob)
            : !mob.isNoAi() && mob.getPassengers().stream().noneMatch(
                e -> e instanceof Player || e instanceof SorcererNpc));
    // Pruning runs every 100 ticks. It uses the mobs found this tick, so a mob that briefly leaves
    // the box forgets its side and records a fresh one on return.
    if (v.age % 100 == 0) {
      // Forget the vanished so the map cannot grow without bound; survivors keep their sides.
      Set<Integer> live = new HashSet<>();
      for (Mob m : mobs) {
        live.add(m.getId());
      }
      v.sides.keySet().removeIf(id -> !live.contains(id));
    }
    for (Mob m : mobs) {
      // Measure from the middle of the body, not its feet.
      Vec3 p = m.position().add(0, m.getBbHeight() * 0.5, 0);
      boolean inside = v.contains(p);
      if (!v.sides.containsKey(m.getId())) {
        // Newly arrived: record the side it stands on.
        v.sides.put(m.getId(), inside);
        continue;
      }
      // While falling, sides follow the mob freely, so the side held at sealing is wherever it
      // stood on the last falling tick.
      if (!v.sealed()) {
        v.sides.put(m.getId(), inside);
        continue; // still falling; the curtain has not settled
      }
      boolean wasInside = v.sides.get(m.getId());
      VeilRules.Who who = v.rules == null ? null : VeilRules.of(m);
      if (who != null && inside != wasInside && v.rules.lets(who, inside)) {
        v.sides.put(m.getId(), inside);
        continue; // the rules let it cross
      }
      Vec3 n = Veil.normal(v.center, p);
      double dist = Veil.signedDistance(v.center, v.radius, p);
      // A breach lets the mob through and it keeps its new side.
      if (inside != wasInside && Breach.through(level, p)) {
        v.sides.put(m.getId(), inside);
        continue;
      }
      if (inside != wasInside) {
        // Put it back just past the curtain on its old side.
        double target = wasInside ? -1.2 : 1.2;
        // Moving by (target − dist) along the normal puts the body's middle exactly 1.2 blocks
        // past the surface on its old side. For example, dist 0.3 outside with target −1.2 moves
        // it 1.5 blocks inward.
        Vec3 back = p.add(n.scale(target - dist)).subtract(0, m.getBbHeight() * 0.5, 0);
        // Near the center's height the mob keeps its own y.
        m.teleportTo(back.x, Math.abs(p.y - v.center.y) < 3 ? m.getY() : back.y, back.z);
        JJK.devLog("[Veil] {} crossed the curtain at {}: put back {} to {}",
            m.getType().getDescriptionId(), p, wasInside ? "in" : "out", m.position());
        m.setDeltaMovement(n.scale(wasInside ? -0.35 : 0.35).add(0, 0.1, 0));
        m.needsSync = true;
        m.getNavigation().stop();
        ripple(level, p.subtract(n.scale(dist)));
        continue;
      }
      // Within 1.6 blocks of the surface, mobs the rules would not let across are nudged away. The
      // nudge is added only while outward speed is under 0.05, so pushes do not pile up.
      if (Math.abs(dist) < 1.6 && (who == null || !v.rules.lets(who, !wasInside))) {
        Vec3 away = n.scale(wasInside ? -1 : 1);
        if (m.getDeltaMovement().dot(away) < 0.05) {
          m.setDeltaMovement(m.getDeltaMovement().add(away.scale(0.12)));
          m.needsSync = true;
        }
        if (level.getGameTime() % 8 == 0) {
          ripple(level, p.subtract(n.scale(dist)));
        }
      }
    }
  }

  // -------------------------------------------------------------------------------------------
  // Players
  // -------------------------------------------------------------------------------------------

  /** Whether veils hold a player: a living survival player without cursed energy. */
  public static boolean holds(Player p) {
    return p instanceof ServerPlayer && p.isAlive() && !p.isCreative() && !p.isSpectator()
        && LoreRules.noCursedEnergy(p);
  }

  /** Whether this veil holds a player, also through its rules. */
  public static boolean holds(Veil v, Player p) {
    // The && binds before ||, so a player exempt from holds(p) can still be held by rules that
    // restrict players. The owner is never held by the rules, but holds(p) can still hold the
    // owner.
    return holds(p) || ruled(v, p)
        && p instanceof ServerPlayer && p.isAlive() && !p.isCreative() && !p.isSpectator();
  }

  private static boolean ruled(Veil v, Player p) {
    return v.rules != null && v.rules.restricts(VeilRules.Who.PLAYERS)
        && !p.getUUID().equals(v.owner); // the owner is exempt
  }

  /** Whether the rules let a player cross in the given direction. */
  private static boolean letThrough(Veil v, Player p, boolean intoVeil) {
    return v.rules != null && !holds(p) && v.rules.lets(VeilRules.Who.PLAYERS, intoVeil);
  }

  /** Drops every trace of a player from all veils. */
  public static void forget(UUID id) {
    for (List<Veil> list : VEILS.values()) {
      for (Veil v : list) {
        v.players.remove(id);
      }
    }
  }

  /**
   * Holds every held player within 16 blocks of the curtain: those leaning on it are pressed back,
   * those who crossed are returned to their last position.
   */
  private static void containPlayers(ServerLevel level, Veil v) {
    double reach = v.radius + 16;
    long now = level.getGameTime();
    for (ServerPlayer sp : level.players()) {
      UUID id = sp.getUUID();
      // Players not held, a lifting veil, or players out of reach are not tracked.
      if (!holds(v, sp) || v.lifting() || sp.position().distanceToSqr(v.center) > reach * reach) {
        v.players.remove(id);
        continue;
      }
      // The player's side is read at the center of their bounding box.
      Vec3 c = sp.getBoundingBox().getCenter();
      boolean in = v.contains(c);
      Veil.PlayerSide s = v.players.get(id);
      if (s != null && v.sealed()) {
        Vec3 n = Veil.normal(v.center, c);
        double dist = Veil.signedDistance(v.center, v.radius, c);
        if (in == s.inside) {
          // More than 1.3 blocks from the surface, or free to cross by the rules, the player is
          // left alone. Their spot is recorded as the place to return to.
          boolean ruledOnly = Math.abs(dist) > 1.3 || letThrough(v, sp, !s.inside);
          if (ruledOnly) {
            s.last = sp.position(); // clear of the wall or let through: remember this spot
          } else {
            press(level, v, sp, s, c, n, dist, now);
          }
          continue;
        }
        if (Breach.through(level, c) || letThrough(v, sp, in)) {
          s.inside = in; // a breach or the rules let her cross
          s.last = sp.position();
          continue;
        }
        holdBack(level, v, sp, s, c, n, dist, now);
        continue;
      }
      // The first tick in range, or any tick before sealing, only records the side; crossings are
      // checked from the next sealed tick.
      if (s == null) {
        v.players.put(id, new Veil.PlayerSide(in, sp.position()));
      } else {
        s.inside = in;
        s.last = sp.position();
      }
    }
  }

  /** The horizontal direction away from the veil's center, the way a body slides off the dome. */
  private static Vec3 slope(Veil v, Vec3 c) {
    Vec3 h = new Vec3(c.x - v.center.x, 0, c.z - v.center.z);
    return h.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : h.normalize();
  }

  /**
   * Answers a player leaning on the wall: motion toward it is cancelled and answered with a push
   * away, sliding off the dome's top when outside.
   */
  private static void press(ServerLevel level, Veil v, ServerPlayer sp, Veil.PlayerSide s,
      Vec3 c, Vec3 n, double dist, long now) {
    Vec3 away = n.scale(s.inside ? -1 : 1); // away from the curtain, toward the player's side
    Vec3 km = sp.getKnownMovement();
    // This is the speed toward the curtain, positive only when moving into it. The push cancels it
    // and adds 0.22 outward.
    double toward = -km.dot(away);
    if (toward <= 0.01) {
      return; // not moving toward the curtain
    }
    // Every other tick, push back against the motion toward the curtain.
    if (v.age % 2 == 0) {
      Vec3 push = away.scale(toward + 0.22).add(0, 0.02, 0);
      // A normal y above 0.6 means the player is on the dome's upper cap, where a straight push
      // would not carry them off.
      if (!s.inside && n.y > 0.6) {
        push = push.add(slope(v, c).scale(0.15)); // on top of the dome, slide off
      }
      sp.setDeltaMovement(km.add(push));
      sp.syncVelocity = true;
    }
    if (now - s.fxAt > 8) {
      s.fxAt = now;
      Vec3 hit = c.subtract(n.scale(dist)); // the nearest point on the curtain
      ripple(level, hit);
      Sfx.play(level, hit, VeilSetup.BLOCK, 0.6F);
    }
  }

  /** Returns a player who crossed the curtain to their last position on their own side. */
  private static void holdBack(ServerLevel level, Veil v, ServerPlayer sp, Veil.PlayerSide s,
      Vec3 c, Vec3 n, double dist, long now) {
    if (sp.isPassenger()) {
      sp.stopRiding();
    }
    // Outside on the dome's top, send the player sliding down its slope.
    Vec3 onArrival = !s.inside && n.y > 0.6 ? slope(v, c).scale(0.45).add(0, 0.25, 0) : Vec3.ZERO;
    sp.fallDistance = 0;
    // Returning the player to the last recorded spot on their side undoes the crossing. Clearing
    // fall distance first stops the snap from dealing fall damage.
    sp.connection.teleport(new PositionMoveRotation(s.last, onArrival, 0, 0), Relative.ROTATION);
    Vec3 hit = c.subtract(n.scale(dist));
    ripple(level, hit);
    if (now - s.fxAt > 10) {
      s.fxAt = now;
      Sfx.play(level, hit, VeilSetup.BLOCK, 0.9F);
      Fx.shake(sp, 4);
    }
    JJK.devLog("[Veil] held {} {} at {}", sp.getName().getString(), s.inside ? "in" : "out", c);
  }

  /** Stops held players teleporting across a sealed curtain; commands cross and move their side. */
  public static void onTeleport(EntityTeleportEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer sp)) {
      return;
    }
    ServerLevel level = sp.level();
    boolean command = event instanceof EntityTeleportEvent.TeleportCommand
        || event instanceof EntityTeleportEvent.SpreadPlayersCommand;
    boolean here = event.getTargetLevel() == level;
    // A command sending the player to another dimension is let through and all tracking is
    // dropped.
    if (command && !here) {
      // Sent to another dimension: stop tracking the player.
      forget(sp.getUUID());
      return;
    }
    // Sides are read at mid-body, as for the walls.
    Vec3 half = new Vec3(0, sp.getBbHeight() * 0.5, 0);
    Vec3 from = event.getPrev().add(half);
    Vec3 to = event.getTarget().add(half);
    for (Veil v : veils(level)) {
      if (!v.sealed() || v.lifting() || !holds(v, sp)) {
        continue;
      }
      boolean fromIn = v.contains(from);
      // A target in another level counts as outside, so a non-command teleport out of a sealed
      // veil is blocked.
      boolean toIn = here && v.contains(to);
      if (fromIn == toIn || letThrough(v, sp, toIn)) {
        continue; // no crossing, or the rules allow it
      }
      // Commands are never cancelled. The tracked side is moved instead, so the next containment
      // tick does not pull the player back.
      if (command) {
        // A command crosses the line; track the player on the side they now stand on.
        Veil.PlayerSide s = v.players.get(sp.getUUID());
        if (s == null) {
          v.players.put(sp.getUUID(), new Veil.PlayerSide(toIn, event.getTarget()));
        } else {
          s.inside = toIn;
          s.last = event.getTarget();
        }
        continue;
      }
      event.setCanceled(true);
      // The ripple marks the curtain point along the line from the center toward the start
      // position.
      Vec3 hit = v.center.add(Veil.normal(v.center, from).scale(v.radius));
      ripple(level, hit);
      Sfx.play(level, hit, VeilSetup.BLOCK, 0.8F);
      return;
    }
  }

  /** Stops a held player inside a sealed veil from leaving through a portal. */
  public static void onTravel(EntityTravelToDimensionEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer sp) || sp.portalProcess == null) {
      return;
    }
    ServerLevel level = sp.level();
    // Travel within the same dimension is not stopped here.
    if (event.getDimension() == level.dimension()) {
      return;
    }
    for (Veil v : veils(level)) {
      Veil.PlayerSide s = v.players.get(sp.getUUID());
      // Only players tracked as inside are held, so an untracked held player can still take a
      // portal.
      if (s != null && s.inside && v.sealed() && !v.lifting() && holds(v, sp)) {
        event.setCanceled(true);
        long now = level.getGameTime();
        if (now - s.fxAt > 10) {
          s.fxAt = now;
          ripple(level, sp.getBoundingBox().getCenter());
          Sfx.play(level, sp.position(), VeilSetup.BLOCK, 0.6F);
        }
        return;
      }
    }
  }

  /** Ink particles where the curtain stopped something. */
  private static void ripple(ServerLevel level, Vec3 at) {
    level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 3, 0.2, 0.3, 0.2, 0.01);
  }

  /**
   * Sets unowned curses inside a sealed veil on the nearest sorcerer inside it; they glow for a
   * while after the curtain lands.
   */
  private static void drawOutCurses(ServerLevel level, Veil v) {
    if (!v.sealed()) {
      return;
    }
    List<CursedSpirit> curses = level.getEntitiesOfClass(CursedSpirit.class, box(v),
        curse -> !curse.isOwned() && v.contains(curse.position()));
    if (curses.isEmpty()) {
      return;
    }
    // The first checks after landing mark the curses.
    boolean landing = v.age < Veil.FALL_TICKS + 10;
    for (CursedSpirit c : curses) {
      if (landing) {
        c.addEffect(new MobEffectInstance(MobEffects.GLOWING, 70, 0, false, false));
      }
      // Keep a live target that is inside the veil.
      LivingEntity t = c.getTarget();
      if (t != null && t.isAlive() && v.contains(t.position())) {
        continue;
      }
      LivingEntity prey = nearestSorcerer(level, v, c);
      if (prey != null) {
        c.setTarget(prey);
      }
    }
  }

  /**
   * The nearest player or sorcerer NPC inside the veil to a curse, or null when none is. NPCs count
   * as somewhat farther than they are.
   */
  private static @Nullable LivingEntity nearestSorcerer(ServerLevel level, Veil v, CursedSpirit c) {
    LivingEntity best = null;
    double bestD = Double.MAX_VALUE;
    for (Player p : level.players()) {
      if (p.isSpectator() || p.isCreative() || !v.contains(p.position())) {
        continue;
      }
      double d = p.distanceToSqr(c);
      if (d < bestD) {
        bestD = d;
        best = p;
      }
    }
    for (SorcererNpc n : level.getEntitiesOfClass(SorcererNpc.class, box(v),
        n -> v.contains(n.position()))) {
      // With the 1.5 weighting, an NPC at 8 blocks (96) loses to a player at 9 (81).
      double d = n.distanceToSqr(c) * 1.5;
      if (d < bestD) {
        bestD = d;
        best = n;
      }
    }
    return best;
  }

  // -------------------------------------------------------------------------------------------
  // Sync
  // -------------------------------------------------------------------------------------------

  /** The level's veils for clients, with colony veils added. */
  static VeilSyncPayload payload(ServerLevel level) {
    List<VeilSyncPayload.View> views = new ArrayList<>();
    for (Veil v : veils(level)) {
      views.add(new VeilSyncPayload.View(v.id, v.center.x, v.center.y, v.center.z,
          v.radius, v.age, v.duration));
    }
    // Colony veils are only added to what clients see; containment here never acts on them.
    ColonyVeils.addViews(level, views);
    return new VeilSyncPayload(views);
  }

  /** Sends the level's veils to everyone in it. */
  public static void sync(ServerLevel level) {
    VeilSyncPayload p = payload(level);
    for (ServerPlayer sp : level.players()) {
      PacketDistributor.sendToPlayer(sp, p);
    }
  }

  /** Sends the player's level's veils to one player. */
  static void sync(ServerPlayer player) {
    PacketDistributor.sendToPlayer(player, payload(player.level()));
  }

  /** Drops every veil. */
  static void reset() {
    VEILS.clear();
  }
}
