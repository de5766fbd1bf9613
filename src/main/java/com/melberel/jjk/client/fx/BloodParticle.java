package com.melberel.jjk.client.fx;

import com.melberel.jjk.client.ClientConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A blood drop. While flying it falls under its own gravity; the first surface it hits turns it
 * into a splat on the ground, a wall or the ceiling. Wall splats may grow a run down the wall,
 * and a splat whose support disappears falls again as a fresh drop.
 */
public class BloodParticle extends SingleQuadParticle {
	/** Cap on live splats, scaled by BloodFx.amount(). */
	static int maxSplats() { return (int) (200 + 400 * BloodFx.amount()); }

	enum Surface { NONE, GROUND, WALL, CEILING, RUN }

	/// Splatted drops, oldest first.
	static final ArrayDeque<BloodParticle> SPLATS = new ArrayDeque<>();

	/** Debug / test readbacks. */
	public static int drops, splatted;
	public static @Nullable BloodParticle newest;

	private final boolean splat;
	private Surface surface = Surface.NONE;
	private float nx, nz, runTop, runMax;
	private final float r, g, b;
	private final Quaternionf flat;
	@Nullable TextureAtlasSprite streak;

	BloodParticle(ClientLevel level, Vec3 at, Vec3 v, int color, float size, TextureAtlasSprite sprite) {
		this(level, at.x, at.y, at.z, color, size, sprite, false, 0);
		xd = v.x; yd = v.y; zd = v.z;
		lifetime = 80;
		drops++;
		newest = this;
	}

	private BloodParticle(ClientLevel level, double x, double y, double z, int color, float size,
			TextureAtlasSprite sprite, boolean splat, int turn) {
		super(level, x, y, z, sprite);
		this.splat = splat;
		r = ((color >> 16) & 0xFF) / 255f;
		g = ((color >> 8) & 0xFF) / 255f;
		b = (color & 0xFF) / 255f;
		quadSize = size;
		hasPhysics = !splat;
		gravity = 0f;
		setSize(0.02f, 0.02f);
		flat = new Quaternionf().rotationX(-(float) (Math.PI / 2)).rotateZ(turn * (float) (Math.PI / 2));
		if (splat) surface = Surface.GROUND;
		setColor(r, g, b);
	}

	@Override
	public void tick() {
		xo = x; yo = y; zo = z;
		// Drops live 80 ticks; splats use the life given by splatLife() or by ground().
		if (age++ >= lifetime) { remove(); return; }
		if (splat) { tickSplat(); return; }
		yd -= 0.045;
		double vx = xd, vy = yd, vz = zd, y0 = y;
		move(xd, yd, zd);
		xd *= 0.985; yd *= 0.985; zd *= 0.985;
		BlockPos pos = BlockPos.containing(x, y, z);
		if (!level.getFluidState(pos).isEmpty()) { remove(); return; }
		if (onGround) { land(); remove(); return; }
		// Movement cut short on an axis means a surface was hit on that side.
		if (vy > 0.001 && y - y0 < vy * 0.5) { stick(Surface.CEILING, 0f, 0f); remove(); return; }
		// A wall hit on x needs x motion at least half of z motion, so a drop skimming along a
		// wall mostly in z is not stuck to it.
		if (vx != 0 && xd == 0 && Math.abs(vx) >= Math.abs(vz) * 0.5) { stick(Surface.WALL, vx > 0 ? -1 : 1, 0f); remove(); return; }
		if (vz != 0 && zd == 0) { stick(Surface.WALL, 0f, vz > 0 ? -1 : 1); remove(); }
	}

	private void tickSplat() {
		if (surface == Surface.RUN) {
			// Grows downward from runTop while the wall behind it stays solid, up to runMax.
			if (age < 140 && quadSize * 2 < runMax) {
				float len = quadSize * 2 + 0.003f;
				if (solid(x - nx * 0.05, runTop - len, z - nz * 0.05)) {
					// A run is anchored at runTop and grows only downward: each growth step adds
					// 0.003 to its length and moves the centre down by half of that.
					quadSize = len / 2;
					y = yo = runTop - quadSize;
				}
			}
		} else if (surface == Surface.CEILING && age < lifetime / 2
				&& random.nextInt(50) == 0 && FxBudget.allow()) {
			// Now and then a small fleck drips off a fresh ceiling splat.
			TextureAtlasSprite drop = BloodFx.sprite("blood_drop_1");
			if (drop != null)
				Minecraft.getInstance().particleEngine.add(new BloodParticle(level, new Vec3(x, y - 0.03, z),
						Vec3.ZERO, color(), 0.03f, drop));
		}
		// Support is checked only every 10 ticks, and hashCode() staggers which tick that is, so
		// splats of one burst do not all test at once.
		if ((age + hashCode()) % 10 != 0) return;
		boolean held = switch (surface) {
			// Support is judged against the collision shape, not the full cube.
			case GROUND -> solid(x, y - 0.03, z);
			// Wall and run checks step slightly into the wall behind the splat.
			case WALL -> solid(x - nx * 0.05, y, z - nz * 0.05);
			case CEILING -> solid(x, y + 0.03, z);
			case RUN -> solid(x - nx * 0.05, runTop, z - nz * 0.05);
			case NONE -> true;
		};
		if (held) return;
		remove();
		// Runs just vanish; other splats fall again as a drop.
		if (surface == Surface.RUN) return;
		refalls++;
		TextureAtlasSprite bead = BloodFx.sprite("blood_drop_0");
		if (bead != null)
			Minecraft.getInstance().particleEngine.add(new BloodParticle(level,
					new Vec3(x + nx * 0.03, y, z + nz * 0.03), Vec3.ZERO, color(), 0.045f, bead));
	}

	private boolean solid(double px, double py, double pz) {
		BlockPos p = BlockPos.containing(px, py, pz);
		VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
		if (shape.isEmpty()) return false;
		double lx = px - p.getX(), ly = py - p.getY(), lz = pz - p.getZ();
		// Hits count within 0.06 of any box of the collision shape, so probes that fall just
		// outside a thin shape, such as a slab, still find support.
		for (AABB b : shape.toAabbs()) if (lx >= b.minX - 0.06 && lx <= b.maxX + 0.06
				&& ly >= b.minY - 0.06 && ly <= b.maxY + 0.06 && lz >= b.minZ - 0.06 && lz <= b.maxZ + 0.06) return true;
		return false;
	}

	private int color() { return ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255); }
	private int splatLife() { return (int) ((600 + random.nextInt(300)) * BloodFx.duration()); }              // 600-899 ticks, scaled by duration.

	private void stick(Surface where, float fx, float fz) {
		TextureAtlasSprite s = BloodFx.splatSprite(random.nextInt(4));
		if (s == null) return;
		float size = Mth.clamp(quadSize * (1.4f + random.nextFloat()), 0.05f, 0.22f);
		int turn = random.nextInt(4);
		int dark = darker();
		double off = 0.012 + random.nextFloat() * 0.006;
		// The splat is pushed off the surface by an offset of 0.012 to 0.018, so splats on the
		// same spot rarely sit at the same depth.
		BloodParticle p = new BloodParticle(level, x + fx * (off - 0.01),
				y + (where == Surface.CEILING ? 0.02 - off : 0.01), z + fz * (off - 0.01), dark, size, s, true, turn);
		p.surface = where; p.nx = fx; p.nz = fz;
		if (where == Surface.CEILING) p.flat.rotationX((float) (Math.PI / 2)).rotateZ(turn * (float) (Math.PI / 2));
		else p.flat.rotationY((float) Math.atan2(fx, fz)).rotateZ(turn * (float) (Math.PI / 2));
		p.lifetime = splatLife();
		addSplat(p);
		if (where == Surface.WALL) wallSplats++; else ceilingSplats++;
		// About half of all wall splats grow a run down the wall.
		TextureAtlasSprite run = BloodFx.sprite("blood_run");
		if (where == Surface.WALL && run != null && random.nextBoolean()) {
			// The run is set 0.002 further out than its wall splat, so it draws in front of the
			// splat.
			BloodParticle r = new BloodParticle(level, p.x + fx * 0.002, p.y, p.z + fz * 0.002, dark, 0.01f, run, true, 0);
			r.surface = Surface.RUN; r.nx = fx; r.nz = fz; r.runTop = (float) p.y;
			r.runMax = 0.15f + random.nextFloat() * 0.35f;
			r.flat.rotationY((float) Math.atan2(fx, fz));
			// The run shares the splat's lifetime, but each one is removed on its own when its
			// support fails.
			r.lifetime = p.lifetime;
			addSplat(r);
			runs++;
		}
	}

	/**
	 * Splats use 200/255 of the drop's colour, about 78%; e.g. a red of 255 gives about 200.
	 */
	private int darker() { return ((int) (r * 200) << 16) | ((int) (g * 200) << 8) | (int) (b * 200); }

	private static void addSplat(BloodParticle p) {
		Minecraft.getInstance().particleEngine.add(p);
		SPLATS.addLast(p);
		// Drop the oldest.
		int max = maxSplats();
		while (SPLATS.size() > max) SPLATS.pollFirst().remove();
		splatted++;
	}

	/** Turns a landed drop into a ground splat. On HIGH gore it may instead grow a nearby
	 *  ground splat into a pool. */
	private void land() {
		boolean pooling = BloodFx.gore() == ClientConfig.Gore.HIGH;
		if (pooling && pool()) return;
		TextureAtlasSprite s = BloodFx.splatSprite(random.nextInt(4));
		if (s == null) return;
		float size = Mth.clamp(quadSize * (1.7f + random.nextFloat() * 1.2f), 0.06f, 0.3f);
		BloodParticle p = new BloodParticle(level, x, y + 0.012 + random.nextFloat() * 0.008, z, darker(), size, s, true,
				random.nextInt(4));
		p.lifetime = splatLife();
		lastSplatLife = p.lifetime;
		addSplat(p);
	}

	/** Grows the first of the 48 newest ground splats that lies under this drop, and refreshes
	 *  its age. Returns whether one was found. */
	private boolean pool() {
		int n = 0;
		// Walks newest first and stops after 48 splats, so a drop that lands under an old splat
		// makes a new splat instead of growing the old one.
		for (Iterator<BloodParticle> it = SPLATS.descendingIterator(); it.hasNext() && n++ < 48;) {
			BloodParticle o = it.next();
			if (o.surface != Surface.GROUND || Math.abs(o.y - y) > 0.06) continue;
			double dx = o.x - x, dz = o.z - z, reach = o.quadSize * 0.8;
			if (dx * dx + dz * dz > reach * reach) continue;
			// Growth is capped at a size of 0.6; e.g. 0.3 becomes 0.3 * 1.08 + 0.008 = 0.332.
			o.quadSize = Math.min(0.6f, o.quadSize * 1.08f + 0.008f);
			// Puts the pool back to no more than a quarter of its life, so it stays fully opaque
			// for longer before the fade, which starts at 60%.
			o.age = Math.min(o.age, o.lifetime / 4);
			pooled++;
			return true;
		}
		return false;
	}

	/** Number of drops that grew an existing pool. */
	public static int pooled;

	/// Test readbacks.
	public static int wallSplats, ceilingSplats, runs;
	/// Test readbacks.
	public static int refalls, lastSplatLife, drained;

	/** Places a ground splat at the given point. */
	static void ground(ClientLevel level, Vec3 at, int color, float size, int life) {
		TextureAtlasSprite s = BloodFx.splatSprite(level.getRandom().nextInt(4));
		if (s == null) return;
		BloodParticle p = new BloodParticle(level, at.x, at.y, at.z, color, size, s, true, level.getRandom().nextInt(4));
		p.lifetime = life;
		addSplat(p);
	}

	@Override
	public void remove() {
		super.remove();
		// Only splats are ever added to SPLATS.
		if (splat) SPLATS.remove(this);
	}

	@Override
	public void extract(QuadParticleRenderState state, Camera camera, float pt) {
		if (splat) {
			// Fraction of life used, 0 to 1, with partial ticks for smooth fading.
			float t = (age + pt) / lifetime;
			// Darkens as it dries, then fades out over the last 40% of its life.
			float dry = 1f - 0.35f * Mth.clamp(t * 1.6f, 0, 1);
			setColor(r * dry, g * dry, b * dry);
			alpha = 1f - Mth.clamp((t - 0.6f) / 0.4f, 0, 1);
			// Nearly invisible splats are not drawn at all.
			if (alpha < 0.1f) return;
			extractRotatedQuad(state, camera, flat, pt);
			return;
		}
		Vec3 cam = camera.position();
		double dx = Mth.lerp(pt, xo, x) - cam.x, dy = Mth.lerp(pt, yo, y) - cam.y, dz = Mth.lerp(pt, zo, z) - cam.z;
		// Drops are skipped while too close to the camera.
		if (FxParticle.lensFade(Math.sqrt(dx * dx + dy * dy + dz * dz), quadSize) < 0.5f) return;
		alpha = 1f;
		Vector3f v = new Vector3f((float) (x - xo), (float) (y - yo), (float) (z - zo));
		float speed = v.length();
		// Fast drops are drawn as a streak stretched along their motion.
		if (speed > 0.12f && streak != null) {
			// sprite and quadSize are swapped only for this call and put back straight after, so
			// ticking and the next frame use the round sprite.
			TextureAtlasSprite round = sprite;
			float size = quadSize;
			sprite = streak;
			// The streak is stretched 1.4x to 2.6x; e.g. a speed of 0.3 gives 1.8x.
			quadSize = size * Mth.clamp(speed * 6f, 1.4f, 2.6f);
			extractRotatedQuad(state, camera, FxParticle.billboardAround(
					v.normalize(), new Vector3f((float) -dx, (float) -dy, (float) -dz)), pt);
			sprite = round;
			quadSize = size;
		} else super.extract(state, camera, pt);
	}

	@Override
	protected SingleQuadParticle.Layer getLayer() { return FxRender.SOFT; }

	/** One drop's state in a line. */
	public String debug() {
		return String.format(Locale.ROOT,
				"age %d/%d at %.2f %.2f %.2f v %.3f %.3f %.3f size %.3f alive %s",
				age, lifetime, x, y, z, xd, yd, zd, quadSize, isAlive());
	}

	/** Removes every splat within r of c and returns how many were removed. */
	public static int drain(Vec3 c, double r) {
		int n = 0;
		for (BloodParticle p : new ArrayList<>(SPLATS))
			if (c.distanceToSqr(p.x, p.y, p.z) <= r * r) { p.remove(); SPLATS.remove(p); n++; }
		drained += n;
		return n;
	}
	/**
	 * Only forgets the tracked splats; the particles themselves are left in the engine.
	 */
	static void clear() { SPLATS.clear(); newest = null; }
}
