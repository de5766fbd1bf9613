package com.melberel.jjk.technique.idletransfiguration;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Mahito's touch mark ("put a hand to a soul"): for {@link #TICKS} ticks after he lays hands on a
 * soul, that caster/target pair counts as {@link #marked}.
 *
 * While he holds any mark, the caster's {@link SorcererData} carries a cooldown under {@link #KEY}
 * lasting as long as his longest mark ({@link #holdsAny}); {@link #consume} drops a single mark.
 */
public final class SoulMark {

	public static final int TICKS = 240;
	private record Key(UUID caster, UUID target) {}
	private static final Map<Key, Long> MARKS = new HashMap<>();

	private SoulMark() {}

	public static void mark(LivingEntity caster, LivingEntity target) {
		// A caster cannot mark himself.
		if (caster == target) return;
		long now = caster.level().getGameTime();
		// The map is pruned only once it passes 2048 entries, and then only of marks already
		// expired; below that, spent marks linger harmlessly since marked() checks the time.
		if (MARKS.size() > 2048) MARKS.entrySet().removeIf(en -> en.getValue() < now);
		// A mark stores the game tick it lasts until: marked at tick 1000, it holds through tick
		// 1240.
		Long prev = MARKS.put(new Key(caster.getUUID(), target.getUUID()), now + TICKS);
		// mirror the hold on the caster's cooldown
		var d = caster.getExistingDataOrNull(ModAttachments.SORCERER);
		// Every new or refreshed mark resets the hold to the full 240 ticks, which always covers
		// his longest mark, since the newest one ends last.
		if (d != null) d.setCooldown(KEY, TICKS);
		// a soft flare when the mark takes - refreshes are silent
		if ((prev == null || prev < now) && target.level() instanceof ServerLevel sl) {
			Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
			Fx.one(sl, Fx.particle(FxKind.RING).color(0xFFFFFF).to(0x7FB0D8)
					.size(0.1f, 0.6f + target.getBbWidth() * 0.4f).life(10).easeOut().flash().build(), at, Vec3.ZERO);
			Fx.spawn(sl, ParticleTypes.SOUL, at, 2, 0.2, 0.01);
		}
	}

	/** Drops one spent mark; the caster's hold is then reset to whatever he still grasps. */
	public static void consume(LivingEntity caster, LivingEntity target) {
		// Removing a pair that was never marked is harmless; the hold is still recomputed.
		MARKS.remove(new Key(caster.getUUID(), target.getUUID()));
		// recompute the hold from whatever he still grasps, and SET it (shorten when a hand frees)
		long now = caster.level().getGameTime();
		long left = 0;
		for (var en : MARKS.entrySet()) if (en.getKey().caster().equals(caster.getUUID()))
			left = Math.max(left, en.getValue() - now);
		var d = caster.getExistingDataOrNull(ModAttachments.SORCERER);
		// When no live mark remains, the hold is set to 0, clearing holdsAny at once.
		if (d != null) d.setCooldown(KEY, (int) Math.max(0, left));
	}

	/** Cooldown key that stays up while he grasps any soul. */
	public static final String KEY = "idle_transfiguration/touch";

	public static boolean holdsAny(LivingEntity caster) {
		var d = caster.getExistingDataOrNull(ModAttachments.SORCERER);
		return d != null && d.cooldown(KEY) > 0;
	}

	public static boolean marked(LivingEntity caster, LivingEntity target) {
		Long until = MARKS.get(new Key(caster.getUUID(), target.getUUID()));
		// A mark still counts on its final tick, since the test is >=.
		return until != null && until >= caster.level().getGameTime();
	}

	/** A quiet, pale flash where a soul slips away. */
	static void slip(net.minecraft.server.level.ServerLevel sl, LivingEntity t) {
		Vec3 at = t.position().add(0, t.getBbHeight() * 0.6, 0);
		Fx.one(sl, Fx.particle(FxKind.RING).color(0xE8F2FF).to(0x7FB0D8)
				.size(t.getBbWidth() + 0.6f, 0.1f).life(8).easeIn().build(), at, Vec3.ZERO);
		Fx.sound(sl, at, net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(), 0.5f, 1.4f);
	}
}
