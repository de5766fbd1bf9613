package com.melberel.jjk.technique.projectionsorcery;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainManager.Domain;
import com.melberel.jjk.domain.DomainPalettes;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.opening.OpeningDirector;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Time Cell Moon Palace ({@code time_cell_moon_palace}): a dark womb with a path of flesh running
 * from a giant eye on the back wall through the centre.
 *
 * <p>Everyone the domain reaches has a film lashed into the nape of the neck, and from then on is
 * shot at the palace's frame rate: every frame in which a body moves tears the cells that did not
 * keep up. The owner's blows rip the tears open. The eye watches the worst-torn victim; struck,
 * it shuts for a while, and nothing is filmed while it is shut.
 */
public final class MoonPalace {

	private MoonPalace() {}

	static final String ID = "time_cell_moon_palace";

	/* Palette: a dark membrane, threaded with veins and dotted with cells */

	static final DomainSpec.Palette FLOOR = (dx, dz, dist, top, r) -> {
		// Only the top layer is patterned; everything below is blackstone.
		if (!top) return Blocks.BLACKSTONE.defaultBlockState();
		double vein = DomainPalettes.noise(dx, dz, 7.0, 31);
		// Veins run along the narrow band where the noise crosses 0.5.
		if (Math.abs(vein - 0.5) < 0.025) return Blocks.NETHER_WART_BLOCK.defaultBlockState();
		// Lights appear where the hash falls under 0.004, about 0.4% of the top floor.
		if (DomainPalettes.hash(dx, dz, 33) < 0.004f) return Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
		double membrane = DomainPalettes.noise(dx, dz, 5.0, 32);
		if (membrane > 0.68) return Blocks.CRYING_OBSIDIAN.defaultBlockState();
		if (membrane > 0.55) return Blocks.OBSIDIAN.defaultBlockState();
		return Blocks.CONCRETE.black().defaultBlockState();
	};

	/** The burst: the film cut hard into the next shot. */
	static final Sfx.Cue CUT = Sfx.cue("projection_palace_cut",
			Sfx.layer(SoundEvents.IRON_DOOR_CLOSE, 1.2F, 0.5F),
			Sfx.layer(SoundEvents.DISPENSER_DISPENSE, 1.2F, 0.6F),
			Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.5F, 1.6F),
			Sfx.layer(SoundEvents.LEVER_CLICK, 1.0F, 0.5F, 1),
			Sfx.layer(SoundEvents.DISPENSER_DISPENSE, 0.9F, 1.4F, 3),
			Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.8F, 0.6F, 4));
	/** Cells tearing. */
	static final Sfx.Cue TEAR = Sfx.cue("projection_palace_tear",
			Sfx.layer(SoundEvents.SLIME_SQUISH, 0.9F, 0.6F),
			Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.5F, 1.7F),
			Sfx.layer(SoundEvents.DISPENSER_DISPENSE, 0.4F, 1.9F));
	/** The tears ripped wide by a blow. */
	static final Sfx.Cue RIP = Sfx.cue("projection_palace_rip",
			Sfx.layer(SoundEvents.SLIME_SQUISH, 1.2F, 0.4F),
			Sfx.layer(SoundEvents.GLASS_BREAK, 0.8F, 0.8F),
			Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.9F, 0.7F),
			Sfx.layer(SoundEvents.DISPENSER_DISPENSE, 0.8F, 1.6F, 1));
	/** The eye struck shut. */
	static final Sfx.Cue EYE_STRUCK = Sfx.cue("projection_palace_eye",
			Sfx.layer(SoundEvents.ELDER_GUARDIAN_CURSE, 1.0F, 1.6F),
			Sfx.layer(SoundEvents.SLIME_SQUISH, 1.2F, 0.5F),
			Sfx.layer(SoundEvents.IRON_DOOR_CLOSE, 0.9F, 0.7F, 2));

	static final int MOON = 0xEDE6D3;
	static final int FLESH = 0x7A1E26;
	static final int ICE = 0xCFEFFF;

	/*
	 * Synced params, read by the womb painter: the facing (x, z), the age the eye opens at, the entity
	 * the iris follows, the age the eye reopens at once struck, and the age the films are lashed at.
	 */
	static final int P_FWD_X = 0, P_FWD_Z = 1, P_EYE_OPEN = 2, P_IRIS = 3, P_EYE_SHUT = 4, P_FILMS = 5;

	/** One frame of the palace's film, in ticks: bodies are shot, and drawn, once a frame. */
	static final int FRAME = 4;
	/** Horizontal movement within one frame past which the cells tear. */
	static final double CELL = 0.3;
	static final int MAX_TEARS = 12;
	/** Each open tear adds this share of a blow when it is ripped. */
	static final float RIP_SHARE = 0.12f;
	/** How long a struck eye stays shut; the painter blinks it over the same window. */
	static final int SHUT_TICKS = 100;
	/** After the open, the eye starts to open, and once it is open the films are lashed. */
	static final int EYE_DELAY = 6, FILM_DELAY = 26;

	// extra keys
	private static final String FILMS = "palace_films";
	private static final String FACING = "facing";

	/** One filmed body: where its last frame caught it and how many cells have torn. */
	private static final class Cell {
		Vec3 at;
		int tears;
		/**
		 * -1 means this body has never torn.
		 */
		int lastTear = -1;

		Cell(Vec3 at) {
			this.at = at;
		}
	}

	private static boolean hooked;

	/** Hooks the owner's own blows, which rip a filmed victim's tears open. */
	static void init() {
		// Once per JVM: a second technique instance must not rip the tears twice.
		if (hooked) return;
		hooked = true;
		NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
			LivingEntity v = e.getEntity();
			DamageSource src = e.getSource();
			// Sure-hits are scaled through the spec's hook, and the tears' own damage rips nothing.
			if (!(v.level() instanceof ServerLevel) || src.is(ModDamage.DOMAIN)
					|| !(src.getEntity() instanceof LivingEntity attacker) || attacker == v) return;
			Domain d = DomainManager.domainOf(attacker);
			// This only applies when the attacker's own domain is an active Moon Palace and the
			// victim carries one of its films.
			if (d == null || !ID.equals(d.active.id) || !filmed(d, v)) return;
			e.setAmount(rip(d, v, e.getAmount()));
		});
	}

	/* Reads for tests and the client */

	@SuppressWarnings("unchecked")
	private static Map<UUID, Cell> films(Domain d) {
		// Insertion order is lash order. In tick, a tie keeps the earlier entry, so the first body
		// lashed wins ties.
		return (Map<UUID, Cell>) d.extra.computeIfAbsent(FILMS, k -> new LinkedHashMap<UUID, Cell>());
	}

	/** Whether a film is lashed into this body. */
	public static boolean filmed(Domain d, LivingEntity e) {
		// This read never creates the films map.
		return d.extra.get(FILMS) instanceof Map<?, ?> m && m.containsKey(e.getUUID());
	}

	/** How many of this body's cells are torn open and waiting to be ripped. */
	public static int tears(Domain d, LivingEntity e) {
		// This read never creates the films map; a body without a film reads as 0 tears.
		Cell c = d.extra.get(FILMS) instanceof Map<?, ?> m && m.get(e.getUUID()) instanceof Cell cell ? cell : null;
		return c == null ? 0 : c.tears;
	}

	/** Client side: whether the palace frames this body. Heavenly Restriction and the like are
	 *  invisible to it; the painters check the domain and its owner themselves. */
	public static boolean framedClient(LivingEntity e) {
		return e.isAlive() && !e.isSpectator() && DomainManager.affects(null, e);
	}

	/** The horizontal direction the owner faced when casting, fixed for the whole domain. */
	static Vec3 facing(Domain d) {
		// The first call fixes the facing from lookYaw and syncs it. Every later call returns the
		// cached vector, even if lookYaw changes.
		if (d.extra.get(FACING) instanceof Vec3 cached) return cached;
		double y = Math.toRadians(d.lookYaw);
		// Yaw 0 points toward +Z, and yaw 90° toward -X.
		Vec3 f = new Vec3(-Math.sin(y), 0.0, Math.cos(y));
		d.extra.put(FACING, f);
		d.syncParam(P_FWD_X, (float) f.x);
		d.syncParam(P_FWD_Z, (float) f.z);
		return f;
	}

	/** The eye's size relative to a shell of radius 40. */
	private static double eyeScale(Domain d) {
		// The scale is 1.0 at radius 40 and 0.5 at radius 20.
		return d.radius / 40.0;
	}

	/** The floor under the eye, on the side behind the owner. */
	public static Vec3 eyeBase(Domain d) {
		Vec3 f = facing(d);
		// The eye sits 0.62 of the radius behind the centre, which is 24.8 blocks at radius 40.
		return new Vec3(d.center.x - f.x * d.radius * 0.62, d.groundY(), d.center.z - f.z * d.radius * 0.62);
	}

	/** The middle of the eye, hanging nine blocks (at radius 40) over its base. */
	static Vec3 eye(Domain d) {
		// This is 9 blocks at radius 40 and 4.5 at radius 20.
		return eyeBase(d).add(0.0, 9.0 * eyeScale(d), 0.0);
	}

	/** The pupil, just in front of the eye. */
	public static Vec3 pupil(Domain d) {
		return eye(d).add(facing(d).scale(0.5 * eyeScale(d)));
	}

	/** Whether the eye has opened and isn't shut. */
	static boolean eyeOpen(Domain d) {
		float at = d.param(P_EYE_OPEN);
		// A P_EYE_OPEN of 0 means open has not run, and the eye stays closed.
		return at > 0 && d.age >= at && !eyeShut(d);
	}

	/** Whether the eye is shut after being struck. */
	public static boolean eyeShut(Domain d) {
		// open resets this to 0, so a fresh domain at age 0 or more is never shut.
		return d.age < d.param(P_EYE_SHUT);
	}

	/**
	 * A blow on the open eye shuts it for {@link #SHUT_TICKS}; false when it was not open or the
	 * blow is the owner's.
	 */
	public static boolean strikeEye(Domain d, LivingEntity attacker) {
		// The owner cannot shut the eye.
		if (!eyeOpen(d) || attacker.getUUID().equals(d.owner)) return false;
		// A shut eye is not open, so a second strike cannot push the reopening later.
		d.syncParam(P_EYE_SHUT, d.age + SHUT_TICKS);
		ServerLevel level = d.level;
		Vec3 at = pupil(d);
		Fx.burst(level, Fx.blood(2.4f), at, 40, 0.5f);
		Fx.flash(level, at, MOON, 3.0f, 6);
		Fx.shockwave(level, at, facing(d), FLESH, 6.0 * eyeScale(d), 12);
		Sfx.play(level, at, EYE_STRUCK, 2.5f);
		Fx.shakeNear(level, d.center, d.radius, 8);
		return true;
	}

	/* Tearing and ripping */

	/** The body moved out of its frame: the cells that didn't keep up tear. */
	private static void tear(Domain d, LivingEntity owner, LivingEntity v, Cell c, Vec3 was) {
		ServerLevel level = d.level;
		// The cap of 12 tears bounds a rip to 1 + 0.12 × 12 = 2.44 times the blow.
		c.tears = Math.min(MAX_TEARS, c.tears + 1);
		c.lastTear = d.age;
		// The cells' own damage, without knockback: a knock would move the body into another tear.
		float amount = (1.0f + 0.01f * v.getMaxHealth()) * d.active.damageBonus;
		Hits.noFrames(v);
		// The DOMAIN damage source makes the blow listener in init skip this hit, so a tear never
		// rips the tears it just added.
		Hits.withoutKnockback(v, () -> Aim.hurt(v, ModDamage.source(level, ModDamage.DOMAIN, owner, owner), amount));
		// The frame it was caught in is left behind where it stood.
		double h = v.getBbHeight(), w = v.getBbWidth();
		Vec3 step = v.position().subtract(was);
		ProjectionSorceryTechnique.panel(level, was.add(0.0, h * 0.5, 0.0), step,
				w * 0.5 + 0.3, h * 0.5 + 0.25, ICE, 6);
		Vec3 mid = v.position().add(0.0, h * 0.5, 0.0);
		Fx.burst(level, Fx.blood(0.8f + 0.1f * c.tears), mid, 4 + c.tears, 0.15f);
		Sfx.play(level, mid, TEAR, 0.7f, 0.9f + 0.05f * c.tears);
	}

	/** Rips a victim's open tears with a blow: each adds {@link #RIP_SHARE} of it, and they close. */
	static float rip(Domain d, LivingEntity v, float amount) {
		Cell c = films(d).get(v.getUUID());
		// A body with no film or no open tears takes the blow unchanged.
		if (c == null || c.tears <= 0) return amount;
		int n = c.tears;
		// The tears close before the effects, so a second hit in the same tick finds none. The
		// multiplier uses the count taken first: 5 tears turn a 10 damage blow into 16.
		c.tears = 0;
		ServerLevel level = d.level;
		Vec3 mid = v.position().add(0.0, v.getBbHeight() * 0.5, 0.0);
		Fx.burst(level, Fx.blood(1.2f + 0.15f * n), mid, 10 + 3 * n, 0.35f);
		Fx.flare(level, mid, ICE, 0.8f + 0.1f * n, 6);
		Sfx.play(level, mid, RIP, 0.8f + 0.05f * n);
		return amount * (1.0f + RIP_SHARE * n);
	}

	/** The sure-hit hook: a strike that lands rips the tears open. */
	public static float scale(Domain d, LivingEntity owner, LivingEntity victim, String sureSkill, float base) {
		// Every sure-hit rips the tears like a blow; the owner and the skill are not used.
		return rip(d, victim, base);
	}

	/** Lashes a film into the nape of a body: from now on it is shot frame by frame. */
	private static void lash(Domain d, LivingEntity v, Map<UUID, Cell> films) {
		films.put(v.getUUID(), new Cell(v.position()));
		ServerLevel level = d.level;
		Vec3 nape = v.position().add(0.0, v.getEyeHeight() - 0.18, 0.0);
		Fx.line(level, Fx.particle(FxKind.MOTE).color(0xF2E3D8).to(0x121014)
				.size(0.05f, 0.03f).life(8).hold().glowing().build(), nape, pupil(d), 1, 0.0f);
		Fx.flare(level, nape, MOON, 0.5f, 5);
		Sfx.play(level, nape, ProjectionSorceryTechnique.SHUTTER, 0.7f, 0.8f);
	}

	/* Interior */

	static void interior(Domain d, LivingEntity owner) {
		Vec3 f = facing(d);
		// The facing is fixed and synced before an ungrounded domain returns.
		if (d.ungrounded) return;
		Vec3 across = new Vec3(-f.z, 0.0, f.x);
		Vec3 base = eyeBase(d);
		// The path: a strip of flesh from the eye's base through the centre to the far wall,
		// edged in black like film, with pale sprocket lights along the edges and a pink frame line
		// across it every four blocks.
		Map<BlockPos, BlockState> path = new LinkedHashMap<>();
		// The path runs from the eye's base, -0.62r, to 0.9r. Half-block sampling keeps it from
		// skipping ground blocks.
		double from = -d.radius * 0.62, to = d.radius * 0.9;
		for (double along = from; along <= to; along += 0.5) {
			for (double lat = -2.6; lat <= 2.6; lat += 0.5) {
				double x = d.center.x + f.x * along + across.x * lat;
				double z = d.center.z + f.z * along + across.z * lat;
				BlockPos g = d.groundAt(x, z);
				// The first sample to reach a block decides its state.
				if (g == null || path.containsKey(g)) continue;
				// step counts whole blocks from the eye's base and each value spans two samples,
				// so each frame line is about one block deep.
				int step = (int) Math.floor(along - from);
				// The inner 1.6 blocks on either side are flesh; the rest, out to 2.6, is edge.
				path.put(g, Math.abs(lat) <= 1.6 ? flesh(g, step) : edge(step));
			}
		}
		d.placeAll(path);
		// A knot of flesh under the eye where the path ends.
		BlockPos knot = BlockPos.containing(base.x, d.floorY, base.z);
		RandomSource r = d.random();
		// At radius 40 the knot's radius is ceil(4.5) = 5.
		int rr = (int) Math.ceil(3.5 * eyeScale(d) + 1.0);
		for (int x = -rr; x <= rr; x++) {
			for (int z = -rr; z <= rr; z++) {
				if (x * x + z * z > rr * rr) continue;
				BlockPos g = d.groundAt(knot.getX() + x + 0.5, knot.getZ() + z + 0.5);
				if (g == null) continue;
				d.place(g, r.nextInt(3) == 0 ? Blocks.CRIMSON_HYPHAE.defaultBlockState()
						: Blocks.NETHER_WART_BLOCK.defaultBlockState());
				// Cords of flesh rise around the rim toward the eye.
				if (x * x + z * z >= (rr - 1) * (rr - 1) && r.nextInt(4) == 0) {
					d.pillar(g.above(), 1 + r.nextInt(3), Blocks.CRIMSON_HYPHAE.defaultBlockState());
				}
			}
		}
	}

	/** The flesh inside the strip; frame lines cross it every four blocks. */
	private static BlockState flesh(BlockPos g, int step) {
		if (step % 4 == 0) return Blocks.CONCRETE.pink().defaultBlockState();
		if (DomainPalettes.hash(g.getX(), g.getZ(), 35) < 0.05f) return Blocks.SHROOMLIGHT.defaultBlockState();
		double n = DomainPalettes.noise(g.getX(), g.getZ(), 3.0, 34);
		if (n > 0.7) return Blocks.CRIMSON_HYPHAE.defaultBlockState();
		if (n > 0.55) return Blocks.RED_NETHER_BRICKS.defaultBlockState();
		if (n < 0.25) return Blocks.DYED_TERRACOTTA.pink().defaultBlockState();
		if (n < 0.35) return Blocks.DYED_TERRACOTTA.red().defaultBlockState();
		return Blocks.NETHER_WART_BLOCK.defaultBlockState();
	}

	/** The film's black edge, with a pale sprocket light every third block. */
	private static BlockState edge(int step) {
		return step % 3 == 1 ? Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState()
				: Blocks.CONCRETE.black().defaultBlockState();
	}

	/* Charge, hush, burst, open, tick, close */

	/** Charge: the projector winding up around the owner, its shutter quickening, afterimages
	 *  flickering in frames around them. */
	static void charge(Domain d, LivingEntity owner, int t) {
		ServerLevel level = d.level;
		// The floor of 1 avoids dividing by zero when chargeTicks is 0.
		int total = Math.max(1, d.spec.chargeTicks);
		float k = Math.min(1f, (float) t / total);
		Vec3 feet = owner.position().add(0.0, 0.06, 0.0);
		// The shutter quickens: every 8 ticks at the start, every 2 by the end.
		int interval = Math.max(2, 8 - (int) (6 * k));
		if (t % interval == 0) Sfx.play(level, feet, ProjectionSorceryTechnique.SHUTTER, 0.6f + 0.5f * k, 0.8f + 0.6f * k);
		if (t % 6 == 3) {
			// A frame flickers up around the owner at a turning angle.
			double a = t * 0.7;
			Vec3 n = new Vec3(Math.cos(a), 0.0, Math.sin(a));
			Vec3 at = owner.position().add(n.scale(1.6)).add(0.0, owner.getBbHeight() * 0.5, 0.0);
			ProjectionSorceryTechnique.panel(level, at, n, 0.6, owner.getBbHeight() * 0.5 + 0.2,
					t % 12 == 3 ? ICE : ProjectionSorceryTechnique.CYAN, 5);
		}
		if (t % 4 == 0) {
			Fx.ring(level, ProjectionSorceryTechnique.ghost(MOON, 6), feet, Fx.UP, 2.6 - 1.2 * k, 12, 0.1f);
		}
		if (t % 10 == 0) Fx.aura(owner, FLESH, 14, 0.4f + 0.6f * k);
		// Six ticks before the charge ends, a ring closes on the owner like an iris.
		if (t == total - 6) {
			Fx.one(level, Fx.particle(FxKind.RING).color(MOON).to(FLESH).size(6.0f, 0.3f)
					.life(6).flat(Fx.UP).easeIn().build(), feet, Vec3.ZERO);
			Fx.gather(level, owner.position().add(0.0, owner.getBbHeight() * 0.6, 0.0), MOON, 4.0, 20, 6);
		}
	}

	/** Hush: the projector runs down to silence, one slow click after another. */
	static void hush(Domain d, LivingEntity owner, int t) {
		Vec3 at = owner.position().add(0.0, owner.getBbHeight() * 0.6, 0.0);
		// Clicks at ticks 0, 4 and 10, each lower than the last, then nothing until the cut.
		if (t == 0 || t == 4 || t == 10) {
			// The volumes are 1.2, 1.0 and 0.7.
			OpeningDirector.playCue(d, ProjectionSorceryTechnique.SHUTTER, at, 1.2f - t * 0.05f);
		}
	}

	/** Burst: a hard white cut, then the stepped burst clicks through its frames. */
	static void burst(Domain d, LivingEntity owner, int t) {
		ServerLevel level = d.level;
		if (t == 0) {
			Fx.flashNear(level, d.center, d.radius * 1.5, 0xFFFFFFFF, 3);
			Fx.flash(level, d.center.add(0.0, 1.0, 0.0), MOON, 4.0f, 4);
		}
		// Every third tick a frame steps outward along the floor.
		if (t % 3 == 0 && t < 18) {
			// For t = 0, 3, …, 15 the ring goes from 3/21 to 18/21 of the radius, 5.7 to 34.3
			// blocks at radius 40.
			double r = d.radius * (t + 3) / 21.0;
			Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(MOON).size((float) (r / 0.8))
					.life(3).flat(Fx.UP).hold().build(), new Vec3(d.center.x, d.groundY() + 0.08, d.center.z), Vec3.ZERO);
			Fx.sound(level, d.center, SoundEvents.DISPENSER_DISPENSE, 1.6f, 1.6f + t * 0.02f);
		}
	}

	/** Open: the palace's sound, then the eye opening on the back wall and the films lashed. */
	static void open(Domain d, LivingEntity owner) {
		ServerLevel level = d.level;
		facing(d);
		Sfx.play(level, d.center, ProjectionSorceryTechnique.PALACE, 3.0f, 0.8f);
		// The eye opens 6 ticks after the open, and films are lashed at 26 ticks, 20 ticks after
		// the eye.
		d.syncParam(P_EYE_OPEN, d.age + EYE_DELAY);
		d.syncParam(P_IRIS, -1);
		d.syncParam(P_EYE_SHUT, 0);
		d.syncParam(P_FILMS, d.age + FILM_DELAY);
		// The eye position is read now and captured for the delayed effects.
		Vec3 eye = eye(d);
		Scheduler.later(EYE_DELAY, () -> {
			// The effects are dropped if the domain has closed or been replaced by the time they
			// would fire.
			if (DomainManager.byId(d.id) != d) return;
			Fx.glow(level, eye, MOON, (float) (9.0 * eyeScale(d)), 40);
			Fx.sound(level, eye, SoundEvents.ELDER_GUARDIAN_CURSE, 2.5f, 0.5f);
			Fx.sound(level, eye, SoundEvents.SLIME_SQUISH, 2.0f, 0.4f);
		});
	}

	static void tick(Domain d, LivingEntity owner, List<LivingEntity> inside) {
		ServerLevel level = d.level;
		Map<UUID, Cell> films = films(d);
		float lashAt = d.param(P_FILMS);
		// A lash age of 0 means films have not been scheduled yet.
		if (lashAt > 0 && d.age >= lashAt) {
			for (LivingEntity v : inside) {
				if (!films.containsKey(v.getUUID())) lash(d, v, films);
			}
		}
		// Films of bodies that are gone, dead or out of the domain are cut.
		films.keySet().removeIf(id -> !(level.getEntity(id) instanceof LivingEntity v) || !v.isAlive()
				|| !d.contains(v.position().add(0.0, 0.1, 0.0)));
		struckByShots(d);
		// Films are lashed and cut, and shots checked against the eye, on every tick; bodies are
		// compared only once every FRAME ticks.
		if (d.age % FRAME != 0 || films.isEmpty()) return;
		// While the eye is shut nothing is shot: the frames just follow the bodies.
		boolean shooting = eyeOpen(d);
		Vec3 eye = eye(d);
		LivingEntity watched = null;
		Cell worst = null;
		double nearest = Double.MAX_VALUE;
		for (Map.Entry<UUID, Cell> en : films.entrySet()) {
			if (!(level.getEntity(en.getKey()) instanceof LivingEntity v)) continue;
			Cell c = en.getValue();
			Vec3 was = c.at;
			// The frame is moved to the body even while the eye is shut, so strides taken during
			// the shut window never add up to a tear once it reopens.
			c.at = v.position();
			// Only the body's own strides count: a fall or a lift doesn't tear.
			double dx = c.at.x - was.x, dz = c.at.z - was.z;
			// The horizontal step is compared squared against CELL squared. 0.3 blocks in 4 ticks
			// is 1.5 blocks per second, so anything faster than that tears one cell per frame.
			if (shooting && dx * dx + dz * dz > CELL * CELL) tear(d, owner, v, c, was);
			// The worst-torn body, the most recently torn on a tie; with nothing torn, the nearest.
			double near = v.position().distanceToSqr(eye);
			// nearest only changes along with the pick, so each untorn body is measured against
			// the picked body's distance.
			boolean worse = worst == null || c.tears > worst.tears || (c.tears == worst.tears
					&& (c.tears > 0 ? c.lastTear > worst.lastTear : near < nearest));
			if (worse) {
				worst = c;
				watched = v;
				nearest = near;
			}
		}
		// The iris follows the body it picked.
		d.syncParam(P_IRIS, watched == null ? -1 : watched.getId());
	}

	/** A shot that reaches the open eye strikes it, and goes no further. */
	private static void struckByShots(Domain d) {
		if (!eyeOpen(d)) return;
		Vec3 eye = eye(d);
		double reach = 4.5 * eyeScale(d);
		// The box only narrows the search; the predicate keeps shots inside a true sphere of the
		// given reach.
		for (Projectile p : d.level.getEntitiesOfClass(Projectile.class, new AABB(eye, eye).inflate(reach),
				p -> p.isAlive() && p.position().distanceToSqr(eye) <= reach * reach)) {
			// Projectiles with no living owner, or whose owner cannot strike, fly on untouched.
			if (!(p.getOwner() instanceof LivingEntity shooter) || !strikeEye(d, shooter)) continue;
			if (p instanceof TechniqueProjectile tp) tp.end(d.level);
			else p.discard();
			// At most one projectile is used up per tick; after a strike the eye is shut and no
			// later shot could strike it.
			return;
		}
	}

	/** Close: every film snaps at once and the eye's light goes out. */
	static void close(Domain d, @Nullable LivingEntity owner) {
		ServerLevel level = d.level;
		Map<UUID, Cell> films = films(d);
		// The effects use the films before they are cleared.
		for (UUID id : films.keySet()) {
			if (!(level.getEntity(id) instanceof LivingEntity v)) continue;
			Vec3 nape = v.position().add(0.0, v.getEyeHeight() - 0.18, 0.0);
			Fx.flare(level, nape, MOON, 0.4f, 4);
			Fx.spawn(level, Fx.dust(0x121014, 0.8f), nape, 6, 0.15, 0.05);
		}
		films.clear();
		Sfx.play(level, d.center, ProjectionSorceryTechnique.SHUTTER, 2.0f, 0.6f);
		Sfx.play(level, d.center, CUT, 1.6f, 1.2f);
		Fx.flash(level, pupil(d), MOON, 2.0f, 6);
		for (ServerPlayer p : level.players()) {
			// Only players closer than the radius are shaken.
			if (p.position().distanceTo(d.center) < d.radius) Fx.shake(p, 6, 0.2f);
		}
	}
}
