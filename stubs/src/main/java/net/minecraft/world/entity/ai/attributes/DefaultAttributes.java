// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.DefaultAttributes): the attributes of each entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;

/**
 * Each living entity type's attribute supplier: the game's own where the mod reads a value that differs from the
 * attribute's default (a ravager's health), and those the loader collected through EntityAttributeCreationEvent.
 */
public class DefaultAttributes {
	private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>(Map.of(
			EntityTypes.RAVAGER, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 100.0).build()));

	/** The loader hands over the suppliers the attribute creation event collected. */
	public static void putAll(Map<? extends EntityType<?>, AttributeSupplier> suppliers) {
		SUPPLIERS.putAll(suppliers);
	}

	/** The supplier registered for the type, or null where none is. */
	public static AttributeSupplier getSupplier(EntityType<?> type) {
		return SUPPLIERS.get(type);
	}
}
