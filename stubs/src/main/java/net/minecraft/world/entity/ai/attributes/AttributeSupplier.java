// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.AttributeSupplier): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
	private final Map<Holder<Attribute>, Double> values;

	private AttributeSupplier(Map<Holder<Attribute>, Double> values) {
		this.values = values;
	}

	public boolean hasAttribute(Holder<Attribute> attribute) {
		return values.containsKey(attribute);
	}

	/** The base value this supplier gives the attribute; the attribute's default where it gives none. */
	public double getBaseValue(Holder<Attribute> attribute) {
		// An attribute the supplier lacks falls back to its default here; Minecraft throws
		// IllegalArgumentException instead.
		Double value = values.get(attribute);
		return value != null ? value : attribute.value() == null ? 0.0 : attribute.value().getDefaultValue();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final Map<Holder<Attribute>, Double> values = new HashMap<>();

		public Builder add(Holder<Attribute> attribute) {
			values.put(attribute, attribute.value() == null ? 0.0 : attribute.value().getDefaultValue());
			return this;
		}

		public Builder add(Holder<Attribute> attribute, double value) {
			values.put(attribute, value);
			return this;
		}

		public AttributeSupplier build() {
			return new AttributeSupplier(Map.copyOf(values));
		}
	}
}
