package com.melberel.jjk.veil;

import it.unimi.dsi.fastutil.ints.Int2BooleanOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A spherical curtain that keeps barred mobs and held players on their side while it stands sealed.
 */
public final class Veil {

  /** Default radius in blocks. */
  public static final float RADIUS = 30;
  /** Default life in ticks. */
  public static final int DURATION = 2400;
  /** Ticks the curtain takes to fall and seal; lifting takes as long. */
  public static final int FALL_TICKS = 22;
  /** Longest life a caller may ask for, in ticks. */
  public static final int MAX_DURATION = 24000;

  public final int id;
  public final Vec3 center;
  public final float radius;
  public final int duration;
  /** Player who dropped the veil, or null. */
  public final @Nullable UUID owner;
  public int age;
  /** Passage rules, or null when the veil bars by the default rules. */
  public @Nullable VeilRules rules;

  /** Which side each mob stood on last tick (entity id, inside). */
  final Int2BooleanOpenHashMap sides = new Int2BooleanOpenHashMap();
  /** Which side each held player stands on, and their last position. */
  final Map<UUID, PlayerSide> players = new HashMap<>();

  static final class PlayerSide {
    boolean inside;
    Vec3 last;
    /** Game time of the last effect, for throttling. */
    long fxAt = -100;

    PlayerSide(boolean inside, Vec3 last) {
      this.inside = inside;
      this.last = last;
    }
  }

  Veil(int id, Vec3 center, float radius, int duration, @Nullable UUID owner) {
    this.id = id;
    this.center = center;
    this.radius = radius;
    this.duration = duration;
    this.owner = owner;
  }

  public boolean contains(Vec3 p) {
    return contains(center, radius, p);
  }

  /** True once lowering is over; only a sealed veil stops passage. */
  public boolean sealed() {
    return age >= FALL_TICKS;
  }

  /** True while rising at the end of its life. */
  public boolean lifting() {
    // This is true from duration − FALL_TICKS until removal; lift() sets age to that value.
    return age >= duration - FALL_TICKS;
  }

  /** Which side a tracked player is held on, or null when not tracked. */
  public @Nullable Boolean heldSide(UUID player) {
    PlayerSide s = players.get(player);
    return s == null ? null : s.inside;
  }

  /** Whether [p] is inside a sphere of [radius] at [c]. */
  public static boolean contains(Vec3 c, double radius, Vec3 p) {
    // The test is strict, so a point exactly on the surface counts as outside.
    return p.distanceToSqr(c) < radius * radius;
  }

  /** Signed distance to the surface: negative inside, positive outside. */
  public static double signedDistance(Vec3 c, double radius, Vec3 p) {
    return p.distanceTo(c) - radius;
  }

  /** Outward unit normal at a point; degenerates to +X at the exact center. */
  public static Vec3 normal(Vec3 c, Vec3 p) {
    Vec3 d = p.subtract(c);
    double len = d.length();
    // Below 1e-4 the direction is undefined, so +X is used as a fixed fallback.
    return len < 1.0e-4 ? new Vec3(1, 0, 0) : d.scale(1.0 / len);
  }
}
