package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainPalettes;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.opening.OpeningDirector;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class TenShadowsTechnique extends CursedTechnique {

	private static final Vec3 UP = new Vec3(0, 1, 0);

	private static final Map<UUID, UUID> CALLED = new HashMap<>(); // values are shikigami UUIDs

	// --- Mahoraga's Wheel combo: launch, pin, strike down, slam -------------

	static void comboTick(Shikigami s, ServerLevel level, LivingEntity t, int stage) {
		// Each call stores the next stage, so the combo moves forward one stage per call. Stages
		// with no branch below (1-3, 5-10, and later ones still waiting for the target to land)
		// only refresh this counter and the stagger guard.
		s.state.putInt("combo_t", stage + 1);
		// Keeps the shikigami unshaken for at least 3 ticks at every stage. Because this is
		// refreshed each call, it never lapses while the combo runs.
		s.unshakenTicks = Math.max(s.unshakenTicks, 3);
		s.getNavigation().stop();
		float power = pow(s);

		if (stage == 0) {
			JJK.devLog("[TenShadows] Mahoraga combo on {}", t.getName().getString());
			s.playSpecial();
			s.getLookControl().setLookAt(t, 60.0F, 60.0F);
			Fx.sound(level, s.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 1.2F, 0.5F);
			Fx.gather(level, s.position().add(0, s.getBbHeight() * 0.5, 0), 0xE8E4DA, 2.5, 10, 4);
		} else if (stage == 4) {
			// FINISHER — launches the target
			Vec3 center = mid(t);
			hit(s, level, t, 6.0F * power);
			Aim.push(t, new Vec3(0, 1.75, 0));
			// Clears the target's accumulated fall distance before the launch, so damage from
			// landing depends only on this launch.
			t.resetFallDistance();
			Fx.impact(level, center, UP, 0xE8E4DA, 1.5F);
			Fx.slash(level, center, UP, 90.0F, 0xFFFFFF, 1.8F, 7);
			Fx.streaks(level, t.position(), t.position().add(0, 6, 0), 0xE8E4DA, 8);
			Oomph.groundKick(level, t.position(), 0xE8E4DA, 1.3F);
			Sfx.play(level, center, Oomph.THUD, 1.6F, 0.7F);
			Fx.sound(level, center, SoundEvents.PLAYER_ATTACK_STRONG, 1.6F, 0.5F);
		} else if (stage == 11) {
			// launches after him and pins him with the wheel
			Vec3 back = flat(t.position().subtract(s.position()));
			Vec3 dest = t.position().add(back.scale(1.4)).add(0, 0.8, 0);
			// Gravity stays off from here until stage 14, so the shikigami can hover in the pin at
			// the target's height.
			s.setNoGravity(true);
			flashStep(s, level, s.position(), dest, t);
			// Cuts the target's vertical speed to 20% while keeping its horizontal speed, so it
			// hangs in the air for the pin stages.
			Aim.push(t, t.getDeltaMovement().multiply(1, 0.2, 1));
			// The signs are negated so the stored direction points back toward the shikigami's
			// starting side. Stage 14 reads these values to angle the downward strike.
			s.state.putFloat("cbx", (float) -back.x);
			s.state.putFloat("cbz", (float) -back.z);
		} else if (stage > 11 && stage < 14) {
			s.setDeltaMovement(Vec3.ZERO); // pinned
		} else if (stage == 14) {
			// THE FINAL WHEEL STRIKE from above
			s.triggerAnim("action", "attack");
			Vec3 center = mid(t);
			// Mostly straight down (-3.2), with a small push back toward the shikigami's original
			// side. For example, cbx=1 gives an x component of -0.25... or rather, the stored
			// value is scaled by 0.25, so a stored cbx of 1 adds 0.25 on x. If cbx or cbz is
			// missing, it defaults to 0 and the push is purely vertical.
			Vec3 down = new Vec3(s.state.getFloatOr("cbx", 0F) * 0.25, -3.2, s.state.getFloatOr("cbz", 0F) * 0.25);
			hit(s, level, t, 8.0F * power);
			Aim.push(t, down);
			Fx.impact(level, center, down.scale(-1), 0xE8D080, 1.8F);
			Fx.slash(level, center, down, 0.0F, 0xFFFFFF, 2.4F, 8);
			Fx.slash(level, center, down, 0.0F, 0xE8D080, 2.8F, 10);
			Fx.streaks(level, center, center.add(0, -8, 0), 0xE8E4DA, 10);
			Sfx.play(level, center, Sfx.SLASH_HEAVY, 1.6F, 0.6F);
			s.setNoGravity(false);
			s.setDeltaMovement(new Vec3(0, -1.8, 0));
		} else if (stage > 14 && (t.onGround() || t.isInWater() || stage >= 32)) {
			// THE AREA STRIKE — ground-shatter where the target lands
			Vec3 at = t.position();
			slam(s, level, at, 4.5, 6.0F * power, 4.0F);
			Fx.shockwave(level, at.add(0, 0.15, 0), UP, 0xE8E4DA, 9.0, 18);
			Fx.punchNear(level, at, 24.0, 0.6F);
			for (ServerPlayer p : playersNear(level, at, 24))
				Fx.hitStop(p, 3, 80);
			comboEnd(s);
		}

		// This is a hard cap: if no branch above ended the combo, stage 41 ends it and restores
		// gravity.
		if (stage > 40) comboEnd(s);
	}

	/**
	 * Resets the combo state: -1 in combo_t marks no combo in progress, and combo_cd gets a
	 * cooldown of 220 to 299 ticks. It also restores gravity, which stage 11 turns off, so this
	 * must run on every path that can leave a combo.
	 */
	static void comboEnd(Shikigami s) {
		s.state.putInt("combo_t", -1);
		s.state.putInt("combo_cd", 220 + s.getRandom().nextInt(80));
		s.setNoGravity(false);
	}

	// --- Mahoraga's Wheel turns on his summoner ------------------------------

	static boolean turnOnSummoner(Shikigami s, ServerLevel level) {
		// An empty or malformed summoner id means there is no one to turn on. The method then
		// returns false and leaves the shikigami's state unchanged.
		String sid = s.state.getStringOr("summoner", "");
		if (sid.isEmpty()) return false;
		UUID summonerId;
		try { summonerId = UUID.fromString(sid); } catch (IllegalArgumentException e) { return false; }
		Entity e = level.getEntity(summonerId);
		// Falls back to the server player list in case the summoner is a player the level lookup
		// misses.
		if (e == null) e = level.getServer().getPlayerList().getPlayer(summonerId);
		// Only a living summoner in this same level qualifies.
		if (!(e instanceof LivingEntity summoner) || !summoner.isAlive() || summoner.level() != level) return false;
		// Players in creative or spectator mode are never hunted.
		if (summoner instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
		s.state.putBoolean("hunts_summoner", true);
		s.state.putString("lock", summoner.getStringUUID());
		s.state.putInt("lost", 0);
		s.lockOn(summoner);
		s.setTarget(summoner);
		Vec3 head = wheelPos(s);
		ShadowFx.wheelTurn(level, head, 1.4, 12, true);
		Sfx.play(level, head, WHEEL_TURN, 2.5F, 0.7F);
		Sfx.play(level, head, MAHO_BELL, 2.5F, 0.6F);
		JJK.devLog("[TenShadows] Mahoraga's target fell - it turns on {}", summoner.getName().getString());
		return true;
	}

	// --- Ritual ending -------------------------------------------------------

	static void ritualEnds(Shikigami s, ServerLevel level) {
		// Clears the lock and target first, then ends any running combo, so nothing resumes the
		// attack during the 20-tick delay before sinking.
		s.state.putString("lock", "");
		s.state.putBoolean("ending", true);
		s.lockOn(null);
		s.setTarget(null);
		comboEnd(s);
		s.getNavigation().stop();
		// Removes every call entry that points to this shikigami, whichever summoner key it sits
		// under.
		CALLED.entrySet().removeIf(en -> s.getUUID().equals(en.getValue()));
		Vec3 head = wheelPos(s);
		Sfx.play(level, head, MAHO_BELL, 2.5F, 0.8F);
		Scheduler.later(20, () -> {
			// The shikigami may already have died during the delay. Sinking is skipped in that
			// case, so dismiss is never called on a dead shikigami.
			if (s.isAlive()) ShadowFx.sink(level, s, 26, s::dismiss);
		});
	}

	// --- Sunken Garden domain ------------------------------------------------

	static final DomainSpec.Palette GARDEN_FLOOR = (dx, dz, dist, top, rnd) -> {
		// basin inside the rim: deep ink, some black glass pools
		boolean pool = DomainPalettes.noise(dx, dz, 5.5, 71) > 0.66 && dist > 3.0;
		// Uses a fixed per-column hash, so the same dx/dz always picks the same block variant.
		float h = DomainPalettes.hash(dx, dz, 13);
		if (top) {
			if (pool) return (h < 0.12F ? Blocks.TINTED_GLASS : Blocks.STAINED_GLASS.black()).defaultBlockState();
			return (h < 0.08F ? Blocks.POLISHED_BLACKSTONE : Blocks.CONCRETE.black()).defaultBlockState();
		}
		if (pool) return (h < 0.6F ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN).defaultBlockState();
		return Blocks.CONCRETE.black().defaultBlockState();
	};
	static final Sfx.Cue GARDEN_DRIP = Sfx.cue("ten_shadows_garden_drip",
			Sfx.layer(SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 1.4F, 0.5F),
			Sfx.layer(SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.6F, 0.4F, 9));
	static final Sfx.Cue GARDEN_THUMP = Sfx.cue("ten_shadows_garden_thump",
			Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.9F, 0.6F),
			Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.5F, 2));
	static final Sfx.Cue GARDEN_FLOOD = Sfx.cue("ten_shadows_garden_flood",
			Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.6F, 0.5F),
			Sfx.layer(SoundEvents.CONDUIT_ACTIVATE, 1.2F, 0.5F),
			Sfx.layer(SoundEvents.WARDEN_SONIC_CHARGE, 0.6F, 0.6F),
			Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_LOOP_ADDITIONS_ULTRA_RARE, 1.0F, 0.7F, 2),
			Sfx.layer(SoundEvents.BUCKET_EMPTY, 1.2F, 0.5F, 4),
			Sfx.layer(SoundEvents.GENERIC_SPLASH, 1.0F, 0.6F, 10));
	static final Sfx.Cue GARDEN_DRAIN = Sfx.cue("ten_shadows_garden_drain",
			Sfx.layer(SoundEvents.BUCKET_FILL, 1.2F, 0.6F),
			Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.9F, 0.5F, 2),
			Sfx.layer(SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.7F, 0.7F, 4));
	/** Megumi's reveal line. */
	public static final String GARDEN_LINE = "MY SHADOW, IS EVERYWHERE!";

	@SuppressWarnings("unchecked")
	private static List<Entity> gardenEntities(DomainManager.Domain d) {
		// Per-domain list, created lazily the first time it is used. The unchecked cast relies on
		// this key only ever holding this list.
		return (List<Entity>) d.extra.computeIfAbsent("ten_shadows_entities", k -> new ArrayList<Entity>());
	}

	/** Ink motes drifting off the basin. */
	private static FxOptions inkMote(float g, int life) {
		return Fx.particle(FxKind.MOTE).color(0x07050C).to(0x4A38A8)
				.size(0.09F, 0.03F).life(life).gravity(g).drag(0.97F).dark().build();
	}

	/** A pair of watching eyes at the surface. */
	private static void eyesInPool(ServerLevel level, Vec3 at, Vec3 facing, int life) {
		Vec3 side = flat(facing).cross(UP).normalize().scale(0.16);
		Fx.flare(level, at.add(side), 0xF4F4FF, 0.16F, life);
		Fx.flare(level, at.subtract(side), 0xF4F4FF, 0.16F, life);
	}

	private static void gardenCharge(DomainManager.Domain d, LivingEntity owner, int tick) {
		ServerLevel level = d.level;
		int charge = d.spec.chargeTicks;
		Vec3 feet = owner.position();
		// the signature under his boots, laid down once
		if (d.extra.putIfAbsent("garden_sign", true) == null)
			ShadowFx.pool(level, feet, 2.4, charge + 50, true);
		// the black surface rings outward, slow and viscous
		if (tick % 4 == 0) {
			// The ripple radius grows with the tick. At tick 40, for example, the rim is 1.6 + 3.2
			// = 4.8.
			Fx.one(level, ShadowFx.rimRipple(1.6 + tick * 0.08, 14, 0x4A38A8),
					feet.add(0, 0.07, 0), Vec3.ZERO);
			Fx.one(level, ShadowFx.ripple(1.2 + tick * 0.07, 16),
					feet.add(0, 0.06, 0), Vec3.ZERO);
		}
		// threads of ink drawing upward
		if (tick < 44 && tick % 2 == 0) {
			// The threads climb linearly to 1.35 blocks by tick 44. At tick 22, for example, they
			// are at 0.675.
			double hgt = 1.35 * tick / 44.0;
			Fx.ring(level, ShadowFx.drip(), feet.add(0, hgt, 0), UP,
					0.34 + 0.06 * Math.sin(tick * 0.5), 7, 0.01F);
		}
		// eyes surfacing: the basin watches before it acts
		if (tick % 8 == 4 && tick < 52) {
			double a = d.random().nextDouble() * Math.PI * 2.0;
			double r = 1.4 + d.random().nextDouble() * 1.4;
			Vec3 at = feet.add(Math.cos(a) * r, 0.08, Math.sin(a) * r);
			eyesInPool(level, at, feet.subtract(at), 40);
			Fx.one(level, ShadowFx.ripple(0.6, 12), at, Vec3.ZERO);
		}
		// dark threads from every nearby entity back to the caster's feet
		if (tick == charge - 12) {
			for (LivingEntity e : Aim.around(level, feet, d.radius * 0.6, owner)) {
				Fx.line(level, Fx.particle(FxKind.MOTE).color(0x07050C).to(0x020104)
						.size(0.16F, 0.1F).life(18).drag(0).hold().dark().build(),
						e.position().add(0, 0.05, 0), feet.add(0, 0.05, 0), 3, 0);
				Fx.one(level, ShadowFx.ripple(0.8, 14), e.position().add(0, 0.06, 0), Vec3.ZERO);
			}
			Fx.sound(level, feet, SoundEvents.SCULK_CLICKING, 1.4F, 0.5F);
		}
		if (tick == 4) Sfx.play(level, feet, POOL, 1.6F, 0.7F);
		if (tick == 30) Fx.sound(level, feet, SoundEvents.WARDEN_HEARTBEAT, 1.2F, 0.7F);
		if (tick == charge - 4) Sfx.play(level, feet, Sfx.CHARGE_START, 1.4F, 0.55F);
	}

	/** Post-expansion: drifting ink, surface rings, the sealing thump. */
	private static void gardenHush(DomainManager.Domain d, LivingEntity owner, int tick) {
		ServerLevel level = d.level;
		Vec3 feet = owner.position();
		RandomSource rnd = d.random();
		for (int i = 0; i < 2; i++) { // motes rising off the basin
			double a = rnd.nextDouble() * Math.PI * 2.0;
			double rad = 0.4 + rnd.nextDouble() * 2.1;
			Fx.one(level, inkMote(-0.03F, 34),
					feet.add(Math.cos(a) * rad, 0.08, Math.sin(a) * rad),
					new Vec3(0, 0.02, 0));
		}
		if (tick % 10 == 0) // surface rings keep radiating
			Fx.one(level, ShadowFx.rimRipple(2.6, 20, 0x4A38A8), feet.add(0, 0.07, 0), Vec3.ZERO);
		if (tick == 30) OpeningDirector.playCue(d, GARDEN_THUMP, feet, 1.6F);
	}

	/** Burst: ink rim slams out at the horizon. */
	private static void gardenBurst(DomainManager.Domain d, LivingEntity owner, int tick) {
		// The burst draws its effects once, on the first tick only.
		if (tick != 0) return;
		ServerLevel level = d.level;
		Vec3 floor = new Vec3(d.center.x, d.groundY() + 0.06, d.center.z);
		float r = (float) d.radius;
		// The ring lives for 60% of the expand time, but never less than 10 ticks. With 30 expand
		// ticks, for example, life is 18.
		int life = Math.max(10, Math.round(d.spec.expandTicks * 0.6f));
		// a wide dark ring slams out to the edge, a lighter crest just above it
		Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0x07050C)
				.size(0.5f, r / 0.86f).life(life).flat(UP).easeOut().dark().build(), floor, Vec3.ZERO);
		Fx.one(level, Fx.particle(FxKind.RING).color(0x7A66F0).to(0x4A38A8)
				.size(0.4f, r / 0.8f).life(life).flat(UP).easeOut().build(), floor.add(0, 0.02, 0), Vec3.ZERO);
		ShadowFx.geyser(level, owner.position(), 1.5, 40, 0.8f);
	}

	/** Mud beds of eyeblossoms around the basin and a black glass ring at the centre. */
	private static void gardenInterior(DomainManager.Domain d, LivingEntity owner) {
		RandomSource rnd = d.random();
		// beds of eyeblossoms on mud, set in a ring around the centre
		BlockState mud = Blocks.MUD.defaultBlockState();
		BlockState shut = Blocks.CLOSED_EYEBLOSSOM.defaultBlockState();
		BlockState open = Blocks.OPEN_EYEBLOSSOM.defaultBlockState();
		int beds = 12;
		for (int b = 0; b < beds; b++) {
			// Beds are spread evenly around 360 degrees, each with up to 0.4 radians of random
			// jitter, at 18% to 58% of the domain radius.
			double a = Math.PI * 2.0 * b / beds + rnd.nextDouble() * 0.4;
			double dist = d.radius * (0.18 + rnd.nextDouble() * 0.4);
			BlockPos bc = d.surface(d.center.x + Math.cos(a) * dist, d.center.z + Math.sin(a) * dist);
			if (bc == null) continue;
			int opened = 0;
			for (int k = 0; k < 9; k++) {
				int ox = rnd.nextInt(5) - 2, oz = rnd.nextInt(5) - 2;
				BlockPos at = d.surface(bc.getX() + 0.5 + ox, bc.getZ() + 0.5 + oz);
				// Skips spots at a different height from the bed centre, so each bed stays on a
				// single level.
				if (at == null || at.getY() != bc.getY()) continue;
				d.place(at.below(), mud);
				// at most three per bed open, the rest stay shut
				boolean eye = opened < 3 && rnd.nextInt(3) == 0;
				if (eye) opened++;
				d.placeLater(20 + rnd.nextInt(30), at, eye ? open : shut);
			}
		}
		// a ring of black glass over crying obsidian around the centre
		BlockPos c = d.centerBlock();
		BlockState glass = Blocks.STAINED_GLASS.black().defaultBlockState();
		BlockState glow = Blocks.CRYING_OBSIDIAN.defaultBlockState();
		for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
			double dd = Math.sqrt(x * x + z * z);
			// Keeps only cells between 3.5 and 5.6 blocks from the centre. The 13x13 loop fully
			// covers this band.
			if (dd < 3.5 || dd > 5.6) continue; // only the ring band
			BlockPos top = new BlockPos(c.getX() + x, d.floorY, c.getZ() + z);
			d.place(top, glass);
			d.place(top.below(), glow);
		}
	}

	/**
	 * Opening: the garden cue, Megumi's reveal line, four shadow clones around
	 * a player caster, and two shikigami silhouettes rising from the basin.
	 */
	private static void gardenOpen(DomainManager.Domain d, LivingEntity owner) {
		ServerLevel level = d.level;
		Scheduler.later(4, () -> Sfx.play(level, d.center, GARDEN_OPEN, 4.0F));
		// Megumi speaks the reveal line if still alive and still in this domain
		if (owner instanceof SorcererNpc n && n.kind() == NpcKind.MEGUMI) {
			Scheduler.later(16, () -> {
				// Checked again after the 16-tick delay, because the owner may have died or left
				// the domain in the meantime.
				if (owner.isAlive() && DomainManager.domainOf(owner) == d)
					Speech.say(owner, GARDEN_LINE);
			});
		}
		// a player caster gets shadow clones on the four diagonals
		if (owner instanceof ServerPlayer sp) {
			for (int k = 0; k < 4; k++) {
				// The angles fall at 45, 135, 225 and 315 degrees, which are the four diagonals,
				// each 3 blocks out.
				double a = Math.PI / 4.0 + k * Math.PI / 2.0;
				Vec3 fallback = owner.position();
				Vec3 pos = spot(level, fallback.add(Math.cos(a) * 3.0, 0, Math.sin(a) * 3.0), fallback);
				// A reference comparison: spot returns the fallback when it finds no placement,
				// and that corner is then skipped.
				if (pos == fallback) continue;
				ShadowClone clone = ShadowClone.of(sp, pos, yawTo(owner.position(), pos), 80);
				// A null clone stops all the remaining clones, not just this one.
				if (clone == null) break;
				gardenEntities(d).add(clone);
				ShadowFx.pool(level, pos, 0.9, 30, k == 0);
				// each rise and sink is staggered a few ticks after the last
				ShadowFx.emerge(level, clone, pos, 12 + k * 3, false, null);
				Scheduler.later(44 + k * 4, () -> {
					if (!clone.isRemoved()) ShadowFx.sink(level, clone, 12, clone::discard);
				});
			}
		}
		// elephant at a random angle, serpent opposite it
		double baseAlpha = d.random().nextDouble() * Math.PI * 2.0;
		silhouette(d, owner, ShikigamiKind.MAX_ELEPHANT, baseAlpha);
		silhouette(d, owner, ShikigamiKind.GREAT_SERPENT, baseAlpha + Math.PI);
	}

	/**
	 * A frozen, AI-less shikigami that rises partly out of the basin, bobs,
	 * then sinks back under and is discarded.
	 */
	private static void silhouette(DomainManager.Domain d, LivingEntity owner, ShikigamiKind kind, double a) {
		ServerLevel level = d.level;
		// The silhouette is placed at 48% to 64% of the radius.
		double dist = d.radius * (0.48 + d.random().nextDouble() * 0.16);
		BlockPos s = d.surface(d.center.x + Math.cos(a) * dist, d.center.z + Math.sin(a) * dist);
		if (s == null) return;
		Vec3 ground = Vec3.atBottomCenterOf(s);
		Shikigami sh = Shikigami.summon(kind, owner, ground, 150, new SilhouetteBehavior());
		sh.setNoAi(true); // a backdrop stands still
		float yaw = yawTo(ground, d.center); // facing the domain's centre
		sh.setYRot(yaw);
		sh.setYHeadRot(yaw);
		sh.yBodyRot = yaw;
		gardenEntities(d).add(sh);
		double h = sh.getBbHeight();
		// Sinks the model 0.3 below its full height, so it starts completely hidden.
		Vec3 low = ground.subtract(0, h + 0.3, 0); // fully under
		// Leaves 55% to 70% of the body below ground level.
		Vec3 high = ground.subtract(0, h * (0.30 + d.random().nextDouble() * 0.15), 0); // head above water
		ShadowFx.pool(level, ground, sh.getBbWidth() * 0.7 + 0.8, 130, false);
		// Physics are off, so the scripted positions below are not pushed out by blocks. The flag
		// is set again on every tick.
		sh.noPhysics = true;
		sh.setPos(low.x, low.y, low.z);
		// Runs for 125 ticks: 40 ticks rising, 40 ticks holding, then 45 ticks sinking. Returning
		// false stops the task early if the entity is removed.
		Scheduler.repeat(125, i -> {
			if (sh.isRemoved()) return false;
			Vec3 pos;
			if (i < 40) { // rise with a smoothstep
				// Smoothstep easing. At i=19, for example, t is 0.5 and pos sits halfway between
				// low and high.
				float t = (i + 1) / 40.0F;
				pos = low.lerp(high, t * t * (3 - 2 * t));
				if (i == 8) {
					ShadowFx.splash(level, ground, sh.getBbWidth() * 0.5, 24, 0.4F);
					Sfx.play(level, ground, EMERGE, 1.4F, 0.55F);
				}
				if (i % 3 == 0) ShadowFx.drips(level, ground, sh.getBbWidth() * 0.55, 8);
			} else if (i < 80) { // hold with a slight level bob
				pos = high.add(0, Math.sin((i - 40) * 0.08) * 0.08, 0);
				if (i % 20 == 0)
					Fx.one(level, ShadowFx.ripple(sh.getBbWidth() + 1.5, 20), ground.add(0, 0.06, 0), Vec3.ZERO);
			} else { // sink back under
				// Sinking starts at t=1/45 and reaches t=1 at i=124, the same tick the entity is
				// discarded.
				float t = (i - 79) / 45.0F;
				pos = high.lerp(low, t * t);
				if (i % 3 == 0) ShadowFx.drips(level, ground, sh.getBbWidth() * 0.55, 6);
			}
			sh.noPhysics = true;
			sh.setPos(pos.x, pos.y, pos.z);
			sh.setDeltaMovement(Vec3.ZERO);
			if (i == 124) sh.discard();
			return true;
		});
	}

	/** Silhouettes take no damage. */
	static class SilhouetteBehavior implements Shikigami.Behavior {
		@Override
		public float onHurt(Shikigami s, ServerLevel l, DamageSource src, float amt) { return 0.0F; }
	}

}
