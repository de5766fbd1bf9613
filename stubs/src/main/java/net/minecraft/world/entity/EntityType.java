// Stand-in for Minecraft (net.minecraft.world.entity.EntityType): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
	private final EntityFactory<T> factory;
	private final MobCategory category;
	private final boolean allowedInPeaceful;
	private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
	private final Holder.Reference<EntityType<?>> builtInRegistryHolder = new Holder.Reference<>(null, this);

	public EntityType(EntityFactory<T> factory, MobCategory category, boolean allowedInPeaceful) {
		this.factory = factory;
		this.category = category;
		this.allowedInPeaceful = allowedInPeaceful;
	}

	public EntityDimensions getDimensions() {
		return dimensions;
	}

	public T create(Level level, EntitySpawnReason reason) {
		return factory == null ? null : factory.create(this, level);
	}

	/** As a spawn egg spawns it, with no stack or player: a mob's spawn is finalized before it joins the level. */
	public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
		return spawn(level, null, null, pos, reason, false, false);
	}

	/**
	 * Creates one at the block's bottom centre; a mob goes through the finalize-spawn event (none when a listener
	 * cancels the spawn there) and its finalizeSpawn. Then it is added to the level; null when it cannot be created.
	 */
	public T spawn(ServerLevel level, ItemStack stack, Player player, BlockPos pos, EntitySpawnReason reason, boolean alignPosition, boolean invertY) {
		// The stack, player and both flags are ignored in this stub, and the yaw is 0; Minecraft
		// applies the stack's name and data, lifts the entity by the flags and turns it to a
		// random yaw.
		T entity = create(level, reason);
		if (entity == null) return null;
		entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
		if (entity instanceof Mob mob) {
			if (NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, reason)).isSpawnCancelled()) return null;
			mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
		}
		level.addFreshEntity(entity);
		return entity;
	}

	/** The box one of its size takes standing at that spot. */
	public AABB getSpawnAABB(double x, double y, double z) {
		return dimensions.makeBoundingBox(x, y, z);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T tryCast(Entity entity) {
		return entity != null && entity.getType() == this ? (T) entity : null;
	}

	/** The entity saved data describes: made by the type its "id" names, loaded from it; null for an unknown type. */
	public static Entity loadEntityRecursive(ValueInput input, Level level, EntitySpawnReason reason, EntityProcessor processor) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(input.getStringOr("id", "")));
		Entity entity = type == null ? null : type.create(level, reason);
		if (entity == null) return null;
		// Passengers in the data are not loaded in this stub; Minecraft loads and mounts them too.
		entity.load(input);
		return processor.process(entity);
	}

	public static Identifier getKey(EntityType<?> type) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(type);
	}

	public MobCategory getCategory() {
		return category;
	}

	public boolean isAllowedInPeaceful() {
		return allowedInPeaceful;
	}

	public Component getDescription() {
		return Component.translatable(getDescriptionId());
	}

	/** "entity.<namespace>.<path>" of its registry id, "" while unregistered. */
	public String getDescriptionId() {
		Identifier id = getKey(this);
		return id == null ? "" : "entity." + id.getNamespace() + "." + id.getPath();
	}

	/** The path of its registry id, "" while unregistered. */
	public String toShortString() {
		Identifier id = getKey(this);
		return id == null ? "" : id.getPath();
	}

	public boolean is(TagKey<EntityType<?>> tag) {
		return builtInRegistryHolder().is(tag);
	}

	/** Its registry entry once registered, with the tags it is in. */
	public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
		Identifier id = getKey(this);
		return id == null ? builtInRegistryHolder : BuiltInRegistries.ENTITY_TYPE.get(id).orElseThrow();
	}

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}

	public static class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private final MobCategory category;
		private boolean allowedInPeaceful = true;
		private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);

		private Builder(EntityFactory<T> factory, MobCategory category) {
			this.factory = factory;
			this.category = category;
		}

		public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory, category);
		}

		public Builder<T> sized(float width, float height) {
			dimensions = EntityDimensions.scalable(width, height);
			return this;
		}

		/**
		 * This setting and the ones below are ignored in this stub; Minecraft keeps each in the
		 * type.
		 */
		public Builder<T> clientTrackingRange(int range) {
			return this;
		}

		public Builder<T> updateInterval(int interval) {
			return this;
		}

		public Builder<T> noSave() {
			return this;
		}

		public Builder<T> noSummon() {
			return this;
		}

		public Builder<T> noLootTable() {
			return this;
		}

		public Builder<T> fireImmune() {
			return this;
		}

		public Builder<T> notInPeaceful() {
			this.allowedInPeaceful = false;
			return this;
		}

		public EntityType<T> build() {
			EntityType<T> type = new EntityType<>(factory, category, allowedInPeaceful);
			type.dimensions = dimensions;
			return type;
		}
	}
}
