// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.DefaultAttributes): the attributes of each entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;

/**
 * Each living entity type's attribute supplier: the game's own for the vanilla types the mod names (where a value
 * the mod reads differs from the attribute's default: health, speed, attack, armour, reach of sight, knockback
 * resistance, step), and those the loader collected through EntityAttributeCreationEvent.
 */
public class DefaultAttributes {
	private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

	static {
		AttributeSupplier zombie = mob(20, 0.23, 3).add(Attributes.ARMOR, 2.0).add(Attributes.FOLLOW_RANGE, 35.0).build();
		for (EntityType<?> type : List.of(EntityTypes.ZOMBIE, EntityTypes.HUSK, EntityTypes.DROWNED, EntityTypes.ZOMBIE_VILLAGER))
			SUPPLIERS.put(type, zombie);
		SUPPLIERS.put(EntityTypes.VILLAGER, mob(20, 0.5, 2).add(Attributes.FOLLOW_RANGE, 48.0).build());
		SUPPLIERS.put(EntityTypes.COW, mob(10, 0.2, 2).build());
		SUPPLIERS.put(EntityTypes.PIG, mob(10, 0.25, 2).build());
		SUPPLIERS.put(EntityTypes.SHEEP, mob(8, 0.23, 2).build());
		SUPPLIERS.put(EntityTypes.CHICKEN, mob(4, 0.25, 2).build());
		SUPPLIERS.put(EntityTypes.WOLF, mob(8, 0.3, 4).build());
		// Flying speed stays at its 0.4 default here; Minecraft gives the allay 0.1.
		SUPPLIERS.put(EntityTypes.ALLAY, mob(20, 0.1, 2).add(Attributes.FOLLOW_RANGE, 48.0).build());
		SUPPLIERS.put(EntityTypes.TROPICAL_FISH, mob(3, 0.7, 2).build());
		SUPPLIERS.put(EntityTypes.IRON_GOLEM, mob(100, 0.25, 15).add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.STEP_HEIGHT, 1.0).build());
		SUPPLIERS.put(EntityTypes.ENDERMAN, mob(40, 0.3, 7).add(Attributes.FOLLOW_RANGE, 64.0).add(Attributes.STEP_HEIGHT, 1.0).build());
		SUPPLIERS.put(EntityTypes.PILLAGER, mob(24, 0.35, 5).build());
		SUPPLIERS.put(EntityTypes.VINDICATOR, mob(24, 0.35, 5).add(Attributes.FOLLOW_RANGE, 12.0).build());
		SUPPLIERS.put(EntityTypes.RAVAGER, mob(100, 0.3, 12).add(Attributes.KNOCKBACK_RESISTANCE, 0.75)
				.add(Attributes.ATTACK_KNOCKBACK, 1.5).add(Attributes.STEP_HEIGHT, 1.0).build());
		SUPPLIERS.put(EntityTypes.SPIDER, mob(16, 0.3, 2).build());
		SUPPLIERS.put(EntityTypes.SKELETON, mob(20, 0.25, 2).build());
		SUPPLIERS.put(EntityTypes.ENDER_DRAGON, mob(200, 0.7, 2).build());
	}

	/** A mob's health, walking speed and attack damage (its sight reaches 16 blocks unless more is added). */
	private static AttributeSupplier.Builder mob(double health, double speed, double damage) {
		// Every type gets attack damage here, even animals, which lack it in Minecraft.
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed)
				.add(Attributes.ATTACK_DAMAGE, damage).add(Attributes.FOLLOW_RANGE, 16.0);
	}

	/** The loader hands over the suppliers the attribute creation event collected. */
	public static void putAll(Map<? extends EntityType<?>, AttributeSupplier> suppliers) {
		SUPPLIERS.putAll(suppliers);
	}

	/** The supplier registered for the type, or null where none is. */
	public static AttributeSupplier getSupplier(EntityType<?> type) {
		return SUPPLIERS.get(type);
	}
}
