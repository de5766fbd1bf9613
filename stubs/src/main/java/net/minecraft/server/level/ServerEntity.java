// Stand-in for Minecraft (net.minecraft.server.level.ServerEntity): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * One entity as one player's client sees it: the client makes its copy when the player starts seeing the entity,
 * brings it up to the server's entity each tick and drops it when the player no longer sees it. A player's own entity
 * gives the client the player's level when the player arrives in it, and brings the client's own player up to it. What is sent is copied off the server's objects when sent.
 */
public class ServerEntity {
	private final Entity entity;
	private final ServerPlayer player;

	ServerEntity(Entity entity, ServerPlayer player) {
		this.entity = entity;
		this.player = player;
	}

	/**
	 * The client makes its copy (of the entity's type, or another player, with the same id and uuid, in the same
	 * state) and receives the synced attachments; then the entity is told and the tracking event posted. The player's
	 * own entity gives the client its level, then its synced attachments (as on joining, respawning or changing level).
	 */
	void addPairing() {
		// Minecraft never pairs a player with its own entity; here that pairing gives the client
		// its level.
		if (entity == player) {
			sendLevel();
			entity.syncAllData();
			return;
		}
		EntityType<?> type = entity.getType();
		int id = entity.getId();
		UUID uuid = entity.getUUID();
		GameProfile profile = entity instanceof Player p ? p.getGameProfile() : null;
		ResourceKey<Level> dimension = entity.level().dimension();
		Consumer<Entity> state = state(true);
		NetworkRegistry.sendToPlayer(player, () -> {
			ClientLevel level = Minecraft.getInstance().level;
			if (level == null || !level.dimension().equals(dimension) || level.getEntity(id) != null) return;
			Entity copy = profile != null ? new RemotePlayer(level, profile) : type.create(level, EntitySpawnReason.LOAD);
			if (copy == null) return;
			copy.setId(id);
			copy.setUUID(uuid);
			state.accept(copy);
			copy.xo = copy.xOld = copy.getX();
			copy.yo = copy.yOld = copy.getY();
			copy.zo = copy.zOld = copy.getZ();
			copy.yRotO = copy.getYRot();
			copy.xRotO = copy.getXRot();
			copy.recreateFromPacket(new ClientboundAddEntityPacket(id));
			level.addFreshEntity(copy);
		});
		entity.syncAllData();
		entity.startSeenByPlayer(player);
		NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
	}

	/**
	 * The player arrived in this level: its client's level becomes one of this dimension (its own player moved into
	 * it) holding the blocks set here.
	 */
	private void sendLevel() {
		ResourceKey<Level> dimension = player.level().dimension();
		Map<BlockPos, BlockState> blocks = player.level().blocksCopy();
		NetworkRegistry.sendToPlayer(player, () -> {
			Minecraft mc = Minecraft.getInstance();
			if (mc.level == null || !mc.level.dimension().equals(dimension)) mc.setLevel(new ClientLevel(dimension));
			blocks.forEach((pos, state) -> mc.level.setBlock(pos, state, 3));
		});
	}

	/** The client drops its copy, and the entity is told. */
	void removePairing() {
		int id = entity.getId();
		NetworkRegistry.sendToPlayer(player, () -> {
			ClientLevel level = Minecraft.getInstance().level;
			Entity copy = level == null ? null : level.getEntity(id);
			if (copy != null && !(copy instanceof LocalPlayer)) copy.remove(Entity.RemovalReason.DISCARDED);
		});
		entity.stopSeenByPlayer(player);
	}

	/**
	 * The client's copy brought up to the entity as it is now. For the player's own entity: the client's player
	 * follows the server's place, motion, health, equipment, inventory and data, and takes the rotation and hotbar slot
	 * only where the server changed them.
	 */
	void sendChanges() {
		int id = entity.getId();
		if (entity != player) {
			Consumer<Entity> state = state(true);
			// The whole state is sent every tick here; Minecraft sends only changes, at the entity
			// type's update interval.
			NetworkRegistry.sendToPlayer(player, () -> {
				ClientLevel level = Minecraft.getInstance().level;
				Entity copy = level == null ? null : level.getEntity(id);
				// The position is set outright here; Minecraft's client moves its copy toward it
				// by interpolation.
				if (copy != null) state.accept(copy);
			});
			return;
		}
		boolean turned = player.connection != null && player.connection.takeServerTurn();
		Consumer<Entity> state = state(turned);
		Inventory inventory = player.getInventory();
		ItemStack[] items = new ItemStack[inventory.getContainerSize()];
		for (int i = 0; i < items.length; i++) items[i] = inventory.getItem(i).copy();
		int selected = inventory.getSelectedSlot();
		NetworkRegistry.sendToPlayer(player, () -> {
			Minecraft mc = Minecraft.getInstance();
			LocalPlayer local = mc.player;
			if (local == null) return;
			state.accept(local);
			Inventory mine = local.getInventory();
			for (int i = 0; i < items.length; i++) if (!ItemStack.matches(mine.getItem(i), items[i])) mine.setItem(i, items[i]);
			if (turned) {
				mine.setSelectedSlot(selected);
				local.yRotO = local.getYRot();
				local.xRotO = local.getXRot();
			}
		});
	}

	/** What the entity is now, copied, and how a copy takes it: rotation only when {@code rotation}. */
	private Consumer<Entity> state(boolean rotation) {
		double x = entity.getX(), y = entity.getY(), z = entity.getZ();
		float yRot = entity.getYRot(), xRot = entity.getXRot();
		Vec3 motion = entity.getDeltaMovement();
		boolean onGround = entity.onGround();
		Pose pose = entity.getPose();
		Component name = entity.getCustomName();
		Map<EntityDataAccessor<?>, Object> data = entity.getEntityData().packAll();
		int vehicle = entity.getVehicle() == null ? -1 : entity.getVehicle().getId();
		Consumer<LivingEntity> living = entity instanceof LivingEntity l ? living(l, rotation) : null;
		return copy -> {
			copy.setPos(x, y, z);
			if (rotation) {
				copy.setYRot(yRot);
				copy.setXRot(xRot);
			}
			copy.setDeltaMovement(motion);
			copy.setOnGround(onGround);
			copy.setPose(pose);
			copy.setCustomName(name);
			copy.getEntityData().assignValues(data);
			Entity riding = vehicle < 0 || copy.level() == null ? null : copy.level().getEntity(vehicle);
			if (copy.getVehicle() != riding) {
				copy.stopRiding();
				if (riding != null) copy.startRiding(riding, true, false);
			}
			if (living != null && copy instanceof LivingEntity l) living.accept(l);
		};
	}

	/** A living entity's attributes, health, head and body turn and equipment, copied. */
	private static Consumer<LivingEntity> living(LivingEntity entity, boolean rotation) {
		record Values(Holder<Attribute> attribute, double base, List<AttributeModifier> modifiers) {
		}
		List<Values> attributes = new ArrayList<>();
		for (AttributeInstance a : entity.getAttributes().getSyncableAttributes())
			attributes.add(new Values(a.getAttribute(), a.getBaseValue(), List.copyOf(a.getModifiers())));
		float health = entity.getHealth(), yHead = entity.yHeadRot, yBody = entity.yBodyRot;
		Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
		for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, entity.getItemBySlot(slot).copy());
		return copy -> {
			for (Values v : attributes) {
				AttributeInstance a = copy.getAttribute(v.attribute());
				a.setBaseValue(v.base());
				for (AttributeModifier m : a.getModifiers()) if (!v.modifiers().contains(m)) a.removeModifier(m);
				for (AttributeModifier m : v.modifiers()) a.addOrUpdateTransientModifier(m);
			}
			copy.setHealth(health);
			if (rotation) {
				copy.yHeadRot = yHead;
				copy.yBodyRot = yBody;
			}
			equipment.forEach((slot, stack) -> {
				if (!ItemStack.matches(copy.getItemBySlot(slot), stack)) copy.setItemSlot(slot, stack);
			});
		};
	}
}
