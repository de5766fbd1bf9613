// Stand-in for Minecraft (net.minecraft.world.entity.EntityTypes): only the members this mod calls.
package net.minecraft.world.entity;

public final class EntityTypes {
	public static final EntityType<net.minecraft.world.entity.monster.zombie.Husk> HUSK = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> ZOMBIE_VILLAGER = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.zombie.Drowned> DROWNED = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader> WANDERING_TRADER = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.decoration.Mannequin> MANNEQUIN = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.sheep.Sheep> SHEEP = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.chicken.Chicken> CHICKEN = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.wolf.Wolf> WOLF = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.Animal> HORSE = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.allay.Allay> ALLAY = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.fish.TropicalFish> TROPICAL_FISH = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.golem.IronGolem> IRON_GOLEM = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Enderman> ENDERMAN = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.illager.Pillager> PILLAGER = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> RAVAGER = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> VINDICATOR = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> SPIDER = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> SKELETON = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> SLIME = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> PHANTOM = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> ENDER_DRAGON = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EndCrystal> END_CRYSTAL = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball> SNOWBALL = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl> ENDER_PEARL = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>(null, MobCategory.MISC, true);

	// Each is registered under minecraft:<its name in lower case>, as the game's own types are.
	static {
		for (java.lang.reflect.Field f : EntityTypes.class.getFields()) {
			try {
				net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
						net.minecraft.resources.Identifier.withDefaultNamespace(f.getName().toLowerCase(java.util.Locale.ROOT)), (EntityType<?>) f.get(null));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
