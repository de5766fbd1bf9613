// Stand-in for Minecraft (net.minecraft.core.registries.BuiltInRegistries): only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;

/** The game's built-in registries, each with its tags; REGISTRY holds each of them under its registry id. */
public final class BuiltInRegistries {
	public static final Registry<Registry<?>> REGISTRY = new Registry<>(
			ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
	public static final Registry<Item> ITEM = builtIn(Registries.ITEM);
	public static final Registry<Block> BLOCK = builtIn(Registries.BLOCK);
	public static final Registry<EntityType<?>> ENTITY_TYPE = builtIn(Registries.ENTITY_TYPE);
	public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = builtIn(Registries.CREATIVE_MODE_TAB);
	public static final Registry<SoundEvent> SOUND_EVENT = builtIn(Registries.SOUND_EVENT);
	public static final Registry<MobEffect> MOB_EFFECT = builtIn(Registries.MOB_EFFECT);
	public static final Registry<Attribute> ATTRIBUTE = builtIn(Registries.ATTRIBUTE);
	public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = builtIn(Registries.DATA_COMPONENT_TYPE);
	public static final Registry<PoiType> POINT_OF_INTEREST_TYPE = builtIn(Registries.POINT_OF_INTEREST_TYPE);
	public static final Registry<VillagerProfession> VILLAGER_PROFESSION = builtIn(Registries.VILLAGER_PROFESSION);
	public static final Registry<Potion> POTION = builtIn(Registries.POTION);

	private BuiltInRegistries() {
	}

	private static <T> Registry<T> builtIn(ResourceKey<? extends Registry<T>> key) {
		Registry<T> registry = new Registry<>(key);
		RegistryDataLoader.defineTags(registry);
		REGISTRY.register(key.identifier(), registry);
		return registry;
	}
}
