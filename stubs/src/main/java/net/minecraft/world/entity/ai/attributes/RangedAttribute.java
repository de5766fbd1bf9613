// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.RangedAttribute): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
	private final double minValue;
	private final double maxValue;

	public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
		super(descriptionId, defaultValue);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public double sanitizeValue(double value) {
		// NaN passes through here; Minecraft gives the minimum for it.
		return Math.max(minValue, Math.min(maxValue, value));
	}
}
