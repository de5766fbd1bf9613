// Stand-in for Minecraft (net.minecraft.world.effect.MobEffectInstance): only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
	private final Holder<MobEffect> effect;
	private int duration;
	private int amplifier;
	private boolean ambient;
	private boolean visible;
	private boolean showIcon;

	public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
	public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
		this(effect, duration, amplifier, ambient, visible, visible);
	}
	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
		this.effect = effect;
		this.duration = duration;
		this.amplifier = amplifier;
		this.ambient = ambient;
		this.visible = visible;
		this.showIcon = showIcon;
	}
	public MobEffectInstance(MobEffectInstance other) {
		this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
	}

	public Holder<MobEffect> getEffect() { return effect; }
	public boolean is(Holder<MobEffect> other) { return effect.equals(other); }
	public int getDuration() { return duration; }
	public int getAmplifier() { return amplifier; }
	public boolean isAmbient() { return ambient; }
	public boolean isVisible() { return visible; }
	public boolean showIcon() { return showIcon; }

	/**
	 * The same effect given again: it takes the other's strength and time where the other is stronger, or as strong
	 * and lasting longer (an endless one the longest); answers whether it changed.
	 */
	public boolean update(MobEffectInstance other) {
		// This stub keeps no weaker effect hidden for later, unlike Minecraft, and the three flags
		// change only along with strength or time.
		boolean longer = duration >= 0 && (other.duration < 0 || other.duration > duration);
		if (other.amplifier < amplifier || other.amplifier == amplifier && !longer) return false;
		amplifier = other.amplifier;
		duration = other.duration;
		ambient = other.ambient;
		visible = other.visible;
		showIcon = other.showIcon;
		return true;
	}

	/**
	 * One tick on that entity: the effect's tick where the effect applies it at this much time left (by the entity's
	 * age for an endless one), a tick less of its time; false once its time is up or the effect's tick answered false.
	 */
	public boolean tickServer(ServerLevel level, LivingEntity entity) {
		if (duration == 0) return false;
		MobEffect value = effect.value();
		if (value != null && value.shouldApplyEffectTickThisTick(duration < 0 ? entity.tickCount : duration, amplifier)
				&& !value.applyEffectTick(level, entity, amplifier)) return false;
		if (duration > 0) duration--;
		return duration != 0;
	}
}
