// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.AttributeMap): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
	private final Map<Holder<Attribute>, AttributeInstance> instances = new HashMap<>();
	private final AttributeSupplier supplier;

	/** Instances start at the supplier's base values, else at each attribute's default. */
	public AttributeMap(AttributeSupplier supplier) {
		this.supplier = supplier;
	}

	public AttributeInstance getInstance(Holder<Attribute> attribute) {
		// Makes any attribute; Minecraft gives null where the supplier lacks it.
		return instances.computeIfAbsent(attribute, a -> {
			AttributeInstance instance = new AttributeInstance(a);
			instance.setBaseValue(supplier != null ? supplier.getBaseValue(a) : a.value() == null ? 0.0 : a.value().getDefaultValue());
			return instance;
		});
	}

	/** The instances made so far, whose values a client's copy of the entity takes. */
	public java.util.Collection<AttributeInstance> getSyncableAttributes() {
		return java.util.List.copyOf(instances.values());
	}

	public boolean hasAttribute(Holder<Attribute> attribute) {
		return instances.containsKey(attribute) || supplier != null && supplier.hasAttribute(attribute);
	}
}
