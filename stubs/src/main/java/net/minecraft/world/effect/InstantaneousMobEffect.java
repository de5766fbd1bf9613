// Stand-in for Minecraft (net.minecraft.world.effect.InstantaneousMobEffect): only the members this mod calls.
package net.minecraft.world.effect;

public class InstantaneousMobEffect extends MobEffect {
	public InstantaneousMobEffect(MobEffectCategory category, int color) { super(category, color); }

	@Override public boolean isInstantaneous() { return true; }

	@Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration >= 1; }
}
