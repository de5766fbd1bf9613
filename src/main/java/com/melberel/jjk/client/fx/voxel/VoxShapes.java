package com.melberel.jjk.client.fx.voxel;

import com.melberel.jjk.client.fx.FxBudget;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Shape recipes for voxel FX (slash tongues, smoke, bursts, rings, bolts, crescents, debris).
 * Build-only helpers — the {@link Vox} queue does all rendering. Optional detail is gated on
 * {@link FxBudget} and the {@link Vox#crowded() crowding} check.
 * Colors are packed {@code 0xRRGGBB}.
 */
public final class VoxShapes {

   static final RandomSource R = RandomSource.create();
   // shared flame and smoke palette
   public static final int F_WHITE = 0xFFF6C8, F_YELLOW = 0xFFC830, F_ORANGE = 0xFF7A10, F_RED = 0xD8380C, F_CHAR = 0x4A1808, SMOKE = 0x3C3634;

   // ── palette ─────────────────────────────────────────────────────────────────
   public static int mix(int a, int b, float t) {
      // Each channel is interpolated separately and truncated toward zero. t is expected to be in
      // 0..1, since out-of-range values can leave 0..255 and spill into the neighbouring channel.
      int r = (int) Mth.lerp(t, a >> 16 & 255, b >> 16 & 255), g = (int) Mth.lerp(t, a >> 8 & 255, b >> 8 & 255), bl = (int) Mth.lerp(t, a & 255, b & 255);
      return r << 16 | g << 8 | bl;
   }

   /** Rec. 709 luminance of a packed RGB color, 0..1 — used to route light-vs-dark emission. */
   public static float lum(int c) {
      // The weights sum to 1, so the result stays in 0..1. For example, pure green 0x00FF00 gives
      // 0.7152.
      return (0.2126f * (c >> 16 & 255) + 0.7152f * (c >> 8 & 255) + 0.0722f * (c & 255)) / 255f;
   }

   /** White-hot mix — blown out toward near-white (used by the release burst). */
   public static int whiteHot(int c) {
      return mix(c, 0xFFFCE8, 0.72f);
   }

   static int darker(int c, float t) {
      // Mixing toward 0 darkens the color. For example, t 0.5 halves every channel.
      return mix(c, 0, t);
   }

   static float rf(float lo, float hi) {
      return lo + R.nextFloat() * (hi - lo);
   }

   /** True when the optional sparkle tier runs — within the quality budget, not shed. */
   static boolean extras() {
      return FxBudget.extras() && !FxBudget.spent() && !Vox.crowded();
   }

   // ── spherical / basis math ──────────────────────────────────────────────────
   static Vec3 rnd() {
      // Uniform direction on the unit sphere: u is a uniform height in −1..1 and s the circle
      // radius at that height, so points do not bunch at the poles.
      double u = R.nextDouble() * 2 - 1, t = R.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - u * u);
      return new Vec3(s * Math.cos(t), u, s * Math.sin(t));
   }

   static final Vec3 UP = new Vec3(0, 1, 0);

   static Vec3 perp(Vec3 n) {
      // Crossing with UP fails when n is nearly vertical, because the cross product tends to zero,
      // so the x axis is used past |y| 0.9. The result is a unit vector perpendicular to n.
      return n.cross(Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : UP).normalize();
   }

   /** Brightness jitter (plus a little extra on red) so a single color never reads as flat. */
   public static int vary(int c, float a) {
      // h scales only the red channel, at 40% of the jitter range, on top of the shared f. With a
      // = 0.1, red can move by up to about ±14%, the others by ±10%.
      float f = 1 + rf(-a, a), h = 1 + rf(-a, a) * 0.4f;
      int r = Mth.clamp((int) (((c >> 16) & 255) * f * h), 0, 255), g = Mth.clamp((int) (((c >> 8) & 255) * f), 0, 255), b = Mth.clamp((int) ((c & 255) * f), 0, 255);
      return r << 16 | g << 8 | b;
   }

   // ── slash tongue — a flame-like wedge with side forks and a leading tip ──
   // hs is the core half-size, clamped so it can stay thin; the forks and tip scale with it.
   public static void tongue(double x, double y, double z, double vx, double vy, double vz, float hs, int a, int b, int c, int life, boolean ink, float grav, float drag) {
      // The clamp bounds the core, and the forks and tip scale with it. A value below 0.018 is
      // raised rather than rejected.
      hs = Mth.clamp(hs, 0.018f, 0.2f);
      int deep = darker(c, 0.5f);
      Vox.Spec core = Vox.at(x, y, z).vel(vx, vy + 0.004, vz).size(hs, hs * 0.3f).col(vary(a, 0.05f), vary(b, 0.08f), vary(c, 0.1f)).mid(rf(0.25f, 0.4f)).tile(1).grav(grav).drag(drag).life(life * rf(0.85f, 1.1f)).alpha(1f, 0.75f).glow(0.3f).flat(0.75f).flicker();
      if (ink) core.ink();
      core.spawn();
      // fork — two chips off the core on either side (scaled w/ the span)
      if (hs > 0.035f && !FxBudget.spent() && !Vox.crowded()) {
         double ang = R.nextDouble() * Math.PI;
         for (int side = -1; side <= 1; side += 2) {
            double ox = Math.cos(ang) * hs * 0.95 * side, oz = Math.sin(ang) * hs * 0.95 * side;
            Vox.Spec fork = Vox.at(x + ox, y + hs * rf(0.3f, 0.7f), z + oz).vel(vx + ox * 0.05, vy + 0.01, vz + oz * 0.05).size(hs * rf(0.5f, 0.65f), hs * 0.12f).col(vary(b, 0.06f), vary(c, 0.1f), deep).mid(0.45f).tile(1).grav(grav * 1.3f).drag(drag).life(life * rf(0.55f, 0.75f)).alpha(1f, 0.6f).flat(0.7f).flicker();
            if (ink) fork.ink();
            fork.spawn();
         }
      }
      // leading tip — placed above the core and pushed slightly faster
      Vox.Spec tip = Vox.at(x + rf(-hs, hs) * 0.3, y + hs * 1.55, z + rf(-hs, hs) * 0.3).vel(vx * 1.1, vy * 1.1 + 0.015, vz * 1.1).size(hs * 0.48f, hs * 0.1f).col(vary(c, 0.08f), deep, darker(deep, 0.4f)).mid(0.5f).tile(1).grav(grav * 1.5f).drag(drag).life(life * rf(0.5f, 0.7f)).alpha(1f, 0.55f).flat(0.65f).flicker();
      if (ink) tip.ink();
      tip.spawn();
      if (!extras()) return;
      // occasional rising spark
      if (R.nextFloat() < 0.25f) Vox.at(x, y + hs, z).vel(vx * 0.5 + rf(-0.04f, 0.04f), vy * 0.5 + rf(0.03f, 0.09f), vz * 0.5 + rf(-0.04f, 0.04f)).size(0.018f, 0.007f).col(F_WHITE, b, 0x3A0A04).tile(4).grav(-0.02f).drag(0.95f).life(rf(14, 28)).glow(0.9f).flicker().spawn();
      // rare delayed rising-ash wisp
      if (hs > 0.05f && R.nextFloat() < 0.12f) Vox.at(x, y + hs * 2.4, z).delay(life * 0.5f).vel(vx * 0.3, 0.02, vz * 0.3).size(hs * 0.4f, hs * 0.85f).col(vary(0x4A403A, 0.08f), 0x2E2826, 0x1C1818).tile(2).grav(-0.035f).drag(0.93f).life(rf(26, 42)).alpha(0.9f, 0.45f).lit().wobble().flat(0.1f).spawn();
   }

   // ── smoke & dust puffs ──────────────────────────────────────────────────────
   public static void smoke(double x, double y, double z, double vx, double vy, double vz, float h0, float h1, int a, int b, int life, float maxA, boolean lit, float grav, float drag) {
      // Requested heights are shrunk and capped, so callers can pass large values without getting
      // huge puffs.
      h0 = Math.min(h0 * 0.7f, 0.22f);
      h1 = Math.min(h1 * 0.55f, 0.36f);
      boolean pale = lum(a) > 0.55f;
      // Pale smoke honours maxA, capped at 0.66. Darker smoke always uses 0.76 and ignores maxA.
      float alpha = pale ? Math.min(maxA, 0.66f) : 0.76f;
      if (!pale) { // darker smoke is pulled toward grey
         a = mix(a, 0x8A8480, 0.34f);
         b = mix(b, 0x6A6460, 0.25f);
      }
      // taller plumes get more puffs; the tallest use smaller puffs spread a little wider
      int n = FxBudget.spent() ? 1 : h1 > 0.22f ? 5 : h1 > 0.07f ? 3 : 1;
      float coreScale = h1 > 0.22f ? 0.62f : 1f;
      for (int i = 0; i < n; i++) {
         float s = (i == 0 ? 1f : rf(0.5f, 0.75f)) * coreScale;
         // Puff 0 stays at the centre. The others sit on a random sphere around it, and their y
         // offset is mirrored upward below so no puff starts under the source.
         Vec3 off = i == 0 ? Vec3.ZERO : rnd().scale(h1 * (coreScale < 1f ? 1.05 : 0.85));
         Vox.Spec puff = Vox.at(x + off.x, y + Math.abs(off.y) * 0.7, z + off.z).vel(vx, vy, vz).size(h0 * s, h1 * s).col(vary(a, 0.07f), vary(mix(a, b, 0.5f), 0.07f), b).tile(2).grav(grav).drag(drag).life(life * (i == 0 ? 1f : rf(0.7f, 0.9f))).alpha(alpha, 0.4f).wobble().flat(0.15f);
         if (lit) puff.lit();
         puff.spawn();
      }
   }

   /** Loose stone/rubble chips with a fade (dust motes). */
   public static void dust(double x, double y, double z, double vx, double vy, double vz, float size, int brown, int life, float grav, float drag) {
      int n = FxBudget.spent() ? 1 : 3;
      int light = mix(brown, 0xB4AC9E, 0.45f);
      for (int i = 0; i < n; i++) {
         // The scatter radius is capped at 0.5 blocks, so large sizes do not fling motes far from
         // the source.
         Vec3 o = rnd().scale(Math.min(0.5f, size * 0.3f));
         float h = Mth.clamp(size * rf(0.03f, 0.055f), 0.015f, 0.055f);
         Vox.at(x + o.x, y + Math.abs(o.y) * 0.5, z + o.z).vel(vx * rf(0.8f, 1.2f), vy + rf(0, 0.03f), vz * rf(0.8f, 1.2f)).size(h, h * 0.4f).col(vary(light, 0.10f), vary(light, 0.08f), darker(light, 0.15f)).tile(3).grav(grav + 0.15f).drag(Math.min(drag, 0.9f)).life(life * rf(0.4f, 0.6f)).alpha(0.8f, 0.25f).lit().tumble(rf(-0.2f, 0.2f)).spawn();
      }
   }

   /** Soft glowing spark/ember point (motes, kindling, sparks). */
   public static void ember(Vec3 at, Vec3 v, int color, float size, float life, float grav, boolean collide) {
      Vox.Spec e = Vox.at(at).vel(v).size(size, size * 0.4f).col(0xFFF6D0, color, darker(color, 0.75f)).tile(4).grav(grav).drag(0.95f).life(life).glow(0.85f).flicker();
      if (collide) e.collide();
      e.spawn();
   }

   // ── generic one-shot bursts ──

   /** Generic fireball burst: a bright core, an ejected upward ring, a drifting smoke shroud and falling
    * embers. {@code power} scales the spread and the counts; counts are also scaled by {@link FxBudget#factor()}. */
   public static void fireball(Vec3 at, int core, int flame, float power) {
      // r is never below 0.5, so small powers still get a visible ball. sc caps the disc scale at
      // 1.5 even for big powers.
      float r = Math.max(0.5f, power / 2.5f), sc = Math.min(r, 1.5f); // power 1.5 → 0.6; 2.5 → 1.0
      // The budget factor is floored at 0.4, so a fireball never drops below 40% of its counts.
      // Each loop below also has a hard cap.
      float e = Math.max(0.4f, FxBudget.factor());
      // For example, power 2 at factor 1 gives 10 core, 20 ring, 13 smoke (doubled to 26 below)
      // and 20 embers.
      int coreN = (int) ((6 + 2 * power) * e), ringN = (int) ((12 + 4 * power) * e), smokeN = (int) ((8 + 2.5f * power) * e), emberN = (int) ((12 + 4 * power) * e);
      int hotA = mix(core, 0xFFC830, 0.5f), hotB = mix(flame, 0xFF7A10, 0.35f);
      // ── white-hot core — short-lived glowing points around the centre
      for (int i = 0; i < Math.min(coreN, 26); i++) { Vec3 o = rnd().scale(0.35 * r * R.nextFloat()); float s = rf(0.16f, 0.28f) * sc; Vox.at(at.add(o)).vel(o.scale(0.08).add(0, 0.02, 0)).size(s, s * 0.4f).col(F_WHITE, hotA, hotB).mid(0.35f).tile(1).grav(-0.04f).drag(0.86f).life(rf(8, 14)).alpha(1f, 0.65f).glow(0.7f).flat(0.85f).ink().spawn(); }
      // ── hot ring ejected around the ball, biased upward
      float rr = Math.min(r, 2.5f);
      // |y| plus 0.25 keeps every ring direction above the horizontal before normalizing.
      for (int i = 0; i < Math.min(ringN, 60); i++) { Vec3 b = rnd(); b = new Vec3(b.x, Math.abs(b.y) * 0.8 + 0.25, b.z).normalize(); float s = rf(0.045f, 0.1f) * sc; Vox.at(at.add(b.scale(0.3 * r))).vel(b.scale(rf(0.12f, 0.24f) * rr).add(0, 0.03, 0)).size(s, s * 0.15f).col(vary(hotA, 0.05f), vary(hotB, 0.08f), 0xD8380C).mid(0.3f).tile(1).grav(-0.05f).drag(0.83f).life(rf(9, 16)).alpha(1f, 0.6f).glow(0.45f).flat(0.75f).ink().flicker().spawn(); }
      // ── delayed dark smoke shroud rising above the ball
      for (int i = 0; i < Math.min(smokeN * 2, 60); i++) { Vec3 b = rnd().scale(0.6 * r); float s = rf(0.08f, 0.15f) * sc; Vox.at(at.add(b).add(0, 0.4 * r, 0)).delay(rf(3, 10)).vel(b.scale(0.03).add(0, rf(0.03f, 0.08f), 0)).size(s, s * 1.8f).col(vary(R.nextFloat() < 0.3f ? 0x4A4440 : 0x7A726A, 0.08f), vary(0x5A5450, 0.06f), 0x3A3634).tile(2).grav(-0.03f).drag(0.94f).life(rf(40, 70)).alpha(0.78f, 0.45f).lit().wobble().flat(0.15f).spawn(); }
      // ── embers thrown upward that fall back under gravity and collide
      for (int i = 0; i < Math.min(emberN, 50); i++) { Vec3 b = rnd().add(0, 0.6, 0).normalize(); ember(at, b.scale(rf(0.2f, 0.5f) * Math.min(1.4f, r)), hotA, rf(0.02f, 0.035f), rf(18, 34), 0.55f, true); }
   }

   /** Fireball release — a tight burst of glowing chips thrown along {@code dir} with spread. */
   public static void release(Vec3 at, Vec3 dir, int color, float power) {
      int n = (int) ((5 + 5 * power) * Math.max(0.4f, FxBudget.factor()));
      for (int i = 0; i < Math.min(n, 30); i++) {
         Vec3 v = dir.add(rnd().scale(0.6)).normalize();
         float s = rf(0.04f, 0.08f) * (0.7f + 0.3f * power);
         Vox.at(at.add(rnd().scale(0.12))).vel(v.scale(rf(0.12f, 0.3f) * (0.8f + 0.25f * power))).size(s, s * 0.2f).col(whiteHot(color), color, darker(color, 0.5f)).mid(0.3f).tile(0).drag(0.8f).life(rf(7, 13)).alpha(1f, 0.55f).glow(0.55f).ink().tumble(rf(-0.3f, 0.3f)).spawn();
      }
   }

   /** Impact flare at a struck point — a directional chip spray (random if {@code dir} is zero), plus
    * heavier falling chunks for {@code power >= 1} when extras are on. */
   public static void impact(Vec3 at, Vec3 dir, int color, float power) {
      // A zero or tiny dir cannot be normalized, so the spray becomes fully random and the chunks
      // fall back to UP.
      boolean hasDir = dir.lengthSqr() > 1.0E-6;
      Vec3 n = hasDir ? dir.normalize() : UP;
      // Power is capped at 3 for the count and size, but the speed below uses the uncapped power.
      int sN = (int) ((4 + 5 * Math.min(3f, power)) * Math.max(0.4f, FxBudget.factor()));
      for (int i = 0; i < Math.min(sN, 24); i++) {
         Vec3 s = hasDir ? n.add(rnd().scale(0.55)).normalize() : rnd();
         float sz = rf(0.035f, 0.07f) * (0.8f + 0.25f * Math.min(3f, power));
         Vox.at(at.add(rnd().scale(0.1))).vel(s.scale(rf(0.15f, 0.35f) * (0.8f + 0.2f * power))).size(sz, sz * 0.25f).col(0xFFFFFF, vary(color, 0.06f), darker(color, 0.55f)).mid(0.22f).tile(0).grav(0.25f).drag(0.84f).life(rf(8, 15)).alpha(1f, 0.6f).glow(0.45f).ink().flatten().tumble(rf(-0.4f, 0.4f)).spawn();
      }
      // Heavy chunks are only spawned for power 1 or more, and only on the extras tier.
      if (power < 1 || !extras()) return;
      // heavier chunks that fall and collide
      for (int i = 0; i < (int) (2 + power); i++) { Vec3 bb = n.add(rnd().scale(0.8)).normalize().add(0, 0.3, 0); float st = rf(0.06f, 0.1f) * Math.min(1.6f, power); Vox.at(at).vel(bb.scale(rf(0.12f, 0.22f))).size(st, st * 0.7f).col(vary(color, 0.05f), darker(color, 0.35f), darker(color, 0.6f)).tile(0).grav(0.9f).drag(0.97f).life(rf(18, 30)).alpha(1f, 0.75f).ink().collide().tumble(rf(-0.3f, 0.3f)).spawn(); }
   }

   // ── ground pools & converging swirls ──

   /** Ink pool around {@code c}: delayed droplets popping up inside the radius plus a flat ring at its edge. */
   public static void inkPool(Vec3 c, float radius, int life) {
      // The radius is clamped to 0.3..6, which also bounds the counts: 6..30 patches and 8..40
      // edge discs.
      radius = Mth.clamp(radius, 0.3f, 6f);
      int patches = Mth.clamp((int) (6 + radius * 6), 6, 30);
      for (int i = 0; i < patches; i++) {
         double a = R.nextDouble() * Math.PI * 2;
         // The square root of a uniform value spreads points evenly over the disc area instead of
         // packing them toward the centre.
         double d = Math.sqrt(R.nextDouble()) * radius * 0.85;
         float ps = rf(0.04f, 0.08f) * Math.min(1.5f, 0.6f + radius * 0.3f);
         // The delay is capped at 40 ticks and at 60% of life, so droplets keep popping through
         // the early part of the pool.
         Vox.at(c.add(Math.cos(a) * d, 0.02, Math.sin(a) * d)).delay(rf(0, Math.min(40, life * 0.6f))).vel(0, rf(0.05f, 0.11f), 0).size(ps, ps * 0.4f).col(0x231C33, 0x0C0916, 0x050308).tile(0).grav(0.6f).drag(0.97f).life(rf(12, 20)).alpha(1f, 0.7f).ink().flat(0.2f).spawn();
      }
      for (int i = 0; i < Mth.clamp((int) (radius * 9), 8, 40); i++) {
         // The count is recomputed here with the same clamp as the loop bound, so the k/count step
         // spaces the discs evenly around the full circle. Both expressions must stay in sync.
         double a = Math.PI * 2 * i / Mth.clamp((int) (radius * 9), 8, 40) + rf(-0.1f, 0.1f);
         float rsz = rf(0.06f, 0.1f);
         Vox.at(c.add(Math.cos(a) * radius, 0.01, Math.sin(a) * radius)).size(rsz, rsz).col(0x2A2240, 0x110C1C, 0x0A0710).tile(0).life(Math.min(60, life)).alpha(0.95f, 0.8f).flat(0.1f).squash().spawn();
      }
   }

   /** Particles scattered around {@code c} on the plane normal to {@code n}, each attracted toward {@code c}. */
   public static void swirl(Vec3 c, Vec3 n, float r, int life) {
      // u and w form a unit basis of the plane normal to n.
      Vec3 u = perp(n), w = n.cross(u).normalize();
      r = Mth.clamp(r, 0.3f, 5f);
      for (int i = 0; i < Mth.clamp((int) (r * 10), 8, 36); i++) {
         double a = R.nextDouble() * Math.PI * 2, rr = r * rf(0.8f, 1.3f);
         Vec3 from = c.add(u.scale(Math.cos(a) * rr)).add(w.scale(Math.sin(a) * rr));
         float s = rf(0.035f, 0.07f);
         Vox.at(from).delay(rf(0, Math.min(30, life * 0.5f))).attract(c.x, c.y, c.z).size(s, s * 0.3f).col(0x7A3AB8, 0x3A1A5A, 0x120818).tile(0).life(rf(14, 22)).alpha(1f, 0.8f).ink().flat(0.4f).spawn();
      }
   }

   /** A few glowing chips at random points along a beam, drifting along its axis. */
   public static void beamChips(Vec3 from, Vec3 to, int color, float width) {
      Vec3 axis = to.subtract(from);
      double len = axis.length();
      // Very short beams and a spent budget produce no chips. The check also avoids dividing by a
      // near-zero length below.
      if (len < 0.3 || FxBudget.spent()) return;
      Vec3 dir = axis.scale(1.0 / len);
      // One chip per 3 blocks of beam, with at least 1 and at most 5.
      int chips = Mth.clamp((int) (len / 3), 1, 5);
      for (int i = 0; i < chips; i++) {
         Vec3 p = from.add(axis.scale(R.nextDouble())).add(rnd().scale(width * 0.5));
         float s = rf(0.03f, 0.06f) * Math.max(0.6f, Math.min(2f, width * 2));
         Vox.at(p).vel(rnd().scale(0.04).add(dir.scale(0.05))).size(s, s * 0.2f).col(mix(color, 0xFFFFFF, 0.5f), color, darker(color, 0.5f)).tile(0).drag(0.9f).life(rf(6, 12)).alpha(1f, 0.5f).glow(0.5f).flat(0.6f).ink().spawn();
      }
   }

   // ── shockwave rings — arcs of small discs on a plane ──────

   /**
    * A ring of small discs around {@code c} on the plane normal to {@code n}, moving from radius {@code r0}
    * toward {@code r1} — or standing still with {@code hold}. {@code inward} rings move at a constant speed,
    * others decelerate under drag; {@code dark} rings stay unlit, {@code shock} adds an inner trailing ring.
    */
   public static void ring(Vec3 c, Vec3 n, float r0, float r1, int color, int lineColor, int life, boolean dark, boolean hold, boolean inward, boolean shock) {
      Vec3 u = perp(n), w = n.cross(u).normalize();
      float rmax = Math.max(r0, r1);
      // about one disc per 0.3 blocks of circumference
      int N = Mth.clamp(Math.round((float) (Math.PI * 2 * rmax / 0.3f)), 10, 44);
      // Under load the count is halved, but never below 8.
      if (FxBudget.spent()) N = Math.max(8, N / 2);
      float t = Mth.clamp(0.03f + rmax * 0.018f, 0.03f, 0.1f) * (shock ? 1.15f : 1f);
      // Outward rings use drag d per tick, so distance after life ticks is v0·(1−d^life)/(1−d);
      // solving for v0 lands the disc at r1 when it dies. Inward rings use drag 1, so plain
      // (r1−r0)/life applies.
      float drag = inward ? 1f : 0.84f, v0 = hold ? 0f : inward ? (r1 - r0) / life : (float) ((r1 - r0) * (1 - drag) / (1 - Math.pow(drag, life)));
      float rot = R.nextFloat() * 6.28f;
      for (int k = 0; k < N; k++) {
         double ang = rot + Math.PI * 2 * k / N + rf(-0.06f, 0.06f);
         Vec3 dir = u.scale(Math.cos(ang)).add(w.scale(Math.sin(ang)));
         // The near-white check is only used when the ring is not dark. Dark rings always keep
         // lineColor.
         int C = lum(lineColor) >= 0.94f && !dark ? color : lineColor; // a near-white line color falls back to the base color
         Vox.Spec rv = Vox.at(c.add(dir.scale(r0))).vel(dir.scale(v0 * rf(0.94f, 1.06f))).size(t * rf(0.8f, 1.15f), t * 0.45f).col(dark ? color : mix(C, 0xFFFFFF, 0.45f), vary(C, 0.06f), darker(C, 0.35f)).mid(0.18f).tile(0).drag(drag).life(life * rf(0.85f, 1.1f)).alpha(dark ? 0.9f : 1f, hold ? 0.8f : 0.5f).flat(0.5f);
         if (!dark) rv.glow(0.45f);
         rv.spawn();
         if (shock && k % 2 == 0) Vox.at(c.add(dir.scale(r0 * 0.9))).vel(dir.scale(v0 * 0.8f)).size(t * 0.55f, t * 0.2f).col(color, lineColor, lineColor).tile(0).drag(drag).life(life * 0.8f).alpha(dark ? 0.6f : 0.7f, 0.3f).flat(0.6f).spawn();
      }
   }

   // ── lightning — a jittered line of discs between two points ──

   /**
    * One bolt segment from {@code start} to {@code end}: discs every ~0.11 blocks with a little sideways jitter,
    * a whitened core fading through {@code color} to {@code pool}; {@code black} gives an unlit near-black bolt.
    */
   public static void boltSegment(Vec3 start, Vec3 end, int color, int pool, int life, boolean black) {
      Vec3 seg = end.subtract(start);
      double len = seg.length();
      // A near-zero segment would divide by zero when normalizing, so it is skipped.
      if (len < 0.001) return;
      // One node per 0.11 blocks, clamped to 2..36. A 1-block segment gives ceil(9.09) = 10 nodes.
      // Longer segments than about 4 blocks stretch the spacing.
      int nodes = Mth.clamp((int) Math.ceil(len / 0.11), 2, 36);
      Vec3 dir = seg.scale(1.0 / len), p1 = perp(dir), p2 = dir.cross(p1);
      int core = black ? 0x0B0610 : mix(color, 0xFFFFFF, 0.65f);
      for (int i = 0; i < nodes; i++) {
         // Nodes sit at the centres of equal slices, so neither endpoint gets a disc. Chained
         // segments then do not double up at their joins.
         double t = (i + 0.5) / nodes;
         Vec3 at = start.add(seg.scale(t)).add(p1.scale(rf(-0.025f, 0.025f))).add(p2.scale(rf(-0.025f, 0.025f)));
         float sz = rf(0.03f, 0.05f);
         Vox.Spec b = Vox.at(at).size(sz, sz * 0.6f).col(core, black ? core : color, black ? 0 : pool).mid(0.3f).tile(0).life(life * rf(0.75f, 1.1f)).alpha(1f, 0.4f).flat(0.85f).flicker();
         if (!black) b.glow(0.75f);
         b.spawn();
      }
   }

   // ── slash crescent — an arc of discs thrown forward along the blade ──

   /**
    * A crescent "slash" of discs along {@code cut}, bowed forward along {@code axis}, thickest in the middle.
    * Very dark colors stay unlit; bright ones also throw a few sparks when extras are on.
    */
   public static void crescent(Vec3 center, Vec3 axis, Vec3 cut, float half, int color, int life) {
      boolean dark = lum(color) < 0.06f, lit = lum(color) > 0.92f;
      // The disc spacing is about 7% of half, floored at 0.06, so the count is about 28 for any
      // half of 0.86 or more, then clamped to 10..40. The loop is inclusive, so it spawns n+1
      // discs, one at each tip.
      int n = Mth.clamp((int) (half * 2 / Math.max(0.06f, half * 0.07f)), 10, 40);
      // Life is at least 4 ticks, so a very short or zero life still leaves a visible arc.
      float L = Math.max(3, life) + 1;
      int edge = dark ? 0x07050A : lit ? 0xFFFFFF : mix(color, 0xFFFFFF, 0.6f);
      int body = color;
      int tail = dark ? 0 : darker(color, 0.45f);
      for (int i = 0; i <= n; i++) {
         // u runs −1..1 across the arc. 1−u² peaks at the middle, which bows the arc forward along
         // axis and thickens it there; the tips still get the 0.024 minimum height.
         double u = (double) i / n * 2 - 1;
         double shape = Math.pow(1 - u * u, 0.8);
         Vec3 at = center.add(cut.scale(u * half * 0.95)).add(axis.scale(half * 0.5 * (1 - u * u)));
         float h = (float) (half * 0.07 * shape + 0.024);
         // The delay rises from 0 at one tip to 1.2 at the other, so the arc appears to sweep
         // across in the direction of cut.
         float delay = (float) ((u + 1) * 0.6);
         Vec3 v = axis.scale(0.05 + 0.03 * shape);
         Vox.Spec e = Vox.at(at).delay(delay).vel(v).size(h, h * 0.3f).col(edge, body, tail).mid(0.35f).tile(0).drag(0.86f).life(L).alpha(1f, 0.45f).flat(0.6f).ink();
         if (!dark) e.glow(0.4f);
         e.spawn();
         if (shape > 0.35 && !FxBudget.spent()) { // a second body band behind the edge where the arc is thick
            Vox.Spec b = Vox.at(at.subtract(axis.scale(h * 1.25))).delay(delay).vel(v.scale(0.8)).size(h * 0.95f, h * 0.25f).col(body, body, tail).tile(0).drag(0.86f).life(L * 0.9f).alpha(1f, 0.4f).flat(0.5f).ink();
            if (!dark) b.glow(0.3f);
            b.spawn();
         }
      }
      // Dark crescents never get sparks.
      if (dark || !extras()) return;
      // a few fast stretched sparks flung forward off the arc
      for (int i = 0; i < 4; i++) {
         double u = rf(-0.8f, 0.8f);
         Vec3 at = center.add(cut.scale(u * half * 0.95)).add(axis.scale(half * 0.5 * (1 - u * u)));
         Vox.at(at).delay((float) ((u + 1) * 0.6)).vel(axis.scale(rf(0.2f, 0.4f)).add(cut.scale(u * 0.1))).size(0.02f, 0.008f).col(0xFFFFFF, color, color).tile(13).drag(0.85f).life(rf(5, 9)).glow(0.7f).stretch(1f).spawn();
      }
   }

   /**
    * Voxel debris chunks — thrown along {@code dir} with spread, with gravity, collision and tumble;
    * some are flattened into slabs.
    */
   public static void debris(Vec3 at, Vec3 dir, int color, int tile, int n, float speed, float size, boolean ink) {
      // n is the exact count. This method applies no budget scaling or cap.
      for (int i = 0; i < n; i++) {
         Vec3 v = dir.add(rnd().scale(0.75)).normalize();
         // Downward or flat directions are lifted to a y of 0.1..0.4 before renormalizing, so
         // chunks never start by driving into the ground.
         if (v.y < 0.1) v = new Vec3(v.x, 0.1 + R.nextFloat() * 0.3, v.z).normalize(); // arc up off the ground
         float s = size * rf(0.6f, 1.2f);
         Vox.Spec sp = Vox.at(at).vel(v.scale(speed * rf(0.5f, 1f))).size(s, s * 0.85f).col(color, color, darker(color, 0.25f)).tile(tile).grav(1.1f).drag(0.98f).life(rf(30, 55)).alpha(1f, 0.85f).tumble(rf(-0.35f, 0.35f)).collide().lit();
         if (R.nextFloat() < 0.4f) sp.flatten(); // a mix of chunks and slabs
         if (ink) sp.ink();
         sp.spawn();
      }
   }

   private VoxShapes() {}
}
