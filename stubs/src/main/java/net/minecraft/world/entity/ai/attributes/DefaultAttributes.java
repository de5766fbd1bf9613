// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.DefaultAttributes): the attributes of each entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

/** Each living entity type's attribute supplier, as the loader collected them through EntityAttributeCreationEvent. */
public class DefaultAttributes {
	private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

	/** The loader hands over the suppliers the attribute creation event collected. */
	public static void putAll(Map<? extends EntityType<?>, AttributeSupplier> suppliers) {
		SUPPLIERS.putAll(suppliers);
	}

	/** The supplier registered for the type, or null where none is. */
	public static AttributeSupplier getSupplier(EntityType<?> type) {
		return SUPPLIERS.get(type);
	}
}
