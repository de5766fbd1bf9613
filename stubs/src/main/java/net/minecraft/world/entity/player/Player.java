// Stand-in for Minecraft (net.minecraft.world.entity.player.Player): only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stat;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

public class Player extends Avatar {
	private static final EntityType<Player> TYPE = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
			Identifier.withDefaultNamespace("player"), new EntityType<>(null, net.minecraft.world.entity.MobCategory.MISC, true));
	private final GameProfile gameProfile;
	private final Abilities abilities = new Abilities();
	private final Inventory inventory = new Inventory(this);
	private final FoodData foodData = new FoodData();
	private final ItemCooldowns cooldowns = new ItemCooldowns();
	public InventoryMenu inventoryMenu = new InventoryMenu(inventory, true, this);
	public AbstractContainerMenu containerMenu = inventoryMenu;
	public int experienceLevel;
	public int totalExperience;
	public float experienceProgress;

	public Player(Level level, GameProfile gameProfile) {
		super(TYPE, level);
		this.gameProfile = gameProfile;
	}

	@Override
	public Component getName() {
		return Component.literal(gameProfile.name());
	}

	public GameProfile getGameProfile() {
		return gameProfile;
	}

	public Abilities getAbilities() {
		return abilities;
	}

	public void onUpdateAbilities() {
	}

	public Inventory getInventory() {
		return inventory;
	}

	public FoodData getFoodData() {
		return foodData;
	}

	public ItemCooldowns getCooldowns() {
		return cooldowns;
	}

	public boolean isCreative() {
		return false;
	}

	public boolean hasInfiniteMaterials() {
		return false;
	}

	public boolean mayBuild() {
		return true;
	}

	public boolean isLocalPlayer() {
		return false;
	}

	public boolean isSecondaryUseActive() {
		return isShiftKeyDown();
	}

	/** Levels gained or lost, unless a listener of the level change event cancels it. */
	public void giveExperienceLevels(int levels) {
		if (NeoForge.EVENT_BUS.post(new PlayerXpEvent.LevelChange(this, levels)).isCanceled()) return;
		experienceLevel += levels;
	}

	/** Points gained or lost, unless a listener of the experience change event cancels it. */
	public void giveExperiencePoints(int points) {
		if (NeoForge.EVENT_BUS.post(new PlayerXpEvent.XpChange(this, points)).isCanceled()) return;
		totalExperience += points;
	}

	public void causeFoodExhaustion(float exhaustion) {
	}

	public void closeContainer() {
	}

	public boolean canHarmPlayer(Player other) {
		return true;
	}

	public float getLuck() {
		return 0.0f;
	}

	public double blockInteractionRange() {
		return getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_INTERACTION_RANGE);
	}

	public double entityInteractionRange() {
		return getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ENTITY_INTERACTION_RANGE);
	}

	public void awardStat(Stat<?> stat) {
	}

	public void awardStat(Stat<?> stat, int amount) {
	}

	public void awardStat(Identifier stat) {
	}

	public void awardStat(Identifier stat, int amount) {
	}

	public String getScoreboardName() {
		return "";
	}

	public void resetAttackStrengthTicker() {
	}

	public float getAttackStrengthScale(float partialTick) {
		return 1.0f;
	}

	public float getCurrentItemAttackStrengthDelay() {
		return 0.0f;
	}

	public void attack(Entity target) {
	}

	public void stopFallFlying() {
	}

	public void refreshDisplayName() {
	}

	public boolean hasCorrectToolForDrops(BlockState state) {
		return true;
	}

	public boolean mayFly() {
		return abilities.mayfly;
	}

	public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
		return null;
	}

	public InteractionResult interactOn(Entity target, InteractionHand hand, Vec3 location) {
		return null;
	}

	public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
		return false;
	}

	/** Opens the provider's menu: it becomes the player's container menu, under the next container id. */
	public OptionalInt openMenu(MenuProvider menu) {
		if (menu == null) return OptionalInt.empty();
		AbstractContainerMenu opened = menu.createMenu(containerMenu.containerId % 100 + 1, inventory, this);
		if (opened == null) return OptionalInt.empty();
		containerMenu = opened;
		return OptionalInt.of(opened.containerId);
	}
}
