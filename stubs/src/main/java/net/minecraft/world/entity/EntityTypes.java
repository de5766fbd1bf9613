// Stand-in for Minecraft (net.minecraft.world.entity.EntityTypes): only the members this mod calls.
package net.minecraft.world.entity;

/** The game's entity types the mod names, each creating its entity. */
public final class EntityTypes {
	public static final EntityType<net.minecraft.world.entity.monster.zombie.Husk> HUSK = new EntityType<>(net.minecraft.world.entity.monster.zombie.Husk::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = new EntityType<>(net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> ZOMBIE_VILLAGER = new EntityType<>(net.minecraft.world.entity.monster.Monster::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.zombie.Drowned> DROWNED = new EntityType<>(net.minecraft.world.entity.monster.zombie.Drowned::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = new EntityType<>(net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader> WANDERING_TRADER = new EntityType<>(net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.decoration.Mannequin> MANNEQUIN = new EntityType<>((type, level) -> new net.minecraft.world.entity.decoration.Mannequin(level), MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = new EntityType<>(net.minecraft.world.entity.animal.cow.Cow::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = new EntityType<>(net.minecraft.world.entity.animal.pig.Pig::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.sheep.Sheep> SHEEP = new EntityType<>(net.minecraft.world.entity.animal.sheep.Sheep::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.chicken.Chicken> CHICKEN = new EntityType<>(net.minecraft.world.entity.animal.chicken.Chicken::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.wolf.Wolf> WOLF = new EntityType<>(net.minecraft.world.entity.animal.wolf.Wolf::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.Animal> HORSE = new EntityType<>(net.minecraft.world.entity.animal.Animal::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.allay.Allay> ALLAY = new EntityType<>(net.minecraft.world.entity.animal.allay.Allay::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.fish.TropicalFish> TROPICAL_FISH = new EntityType<>(net.minecraft.world.entity.animal.fish.TropicalFish::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.animal.golem.IronGolem> IRON_GOLEM = new EntityType<>(net.minecraft.world.entity.animal.golem.IronGolem::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Enderman> ENDERMAN = new EntityType<>(net.minecraft.world.entity.monster.Enderman::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.illager.Pillager> PILLAGER = new EntityType<>(net.minecraft.world.entity.monster.illager.Pillager::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> RAVAGER = new EntityType<>(net.minecraft.world.entity.monster.Monster::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> VINDICATOR = new EntityType<>(net.minecraft.world.entity.monster.Monster::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> SPIDER = new EntityType<>(net.minecraft.world.entity.monster.Monster::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> SKELETON = new EntityType<>(net.minecraft.world.entity.monster.Monster::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> SLIME = new EntityType<>(net.minecraft.world.entity.monster.Monster::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.monster.Monster> PHANTOM = new EntityType<>(net.minecraft.world.entity.monster.Monster::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> ENDER_DRAGON = new EntityType<>(net.minecraft.world.entity.boss.enderdragon.EnderDragon::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EndCrystal> END_CRYSTAL = new EntityType<>(net.minecraft.world.entity.boss.enderdragon.EndCrystal::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball> SNOWBALL = new EntityType<>(net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball::new, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl> ENDER_PEARL = new EntityType<>(net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl::new, MobCategory.MISC, true);
	public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(LightningBolt::new, MobCategory.MISC, true);
	public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = new EntityType<>(null, MobCategory.MISC, true);
	public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, true);
	public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>(Display.BlockDisplay::new, MobCategory.MISC, true);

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
