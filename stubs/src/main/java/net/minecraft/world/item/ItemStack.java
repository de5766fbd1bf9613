// Stand-in for Minecraft (net.minecraft.world.item.ItemStack): only the members this mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
	public static final Codec<ItemStack> CODEC = new Codec<>() {};
	public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

	private final Item item;
	private int count;
	private int damage;
	private final Map<DataComponentType<?>, Object> components = new HashMap<>();

	public ItemStack(ItemLike item) { this(item, 1); }
	public ItemStack(ItemLike item, int count) {
		this.item = item == null ? null : item.asItem();
		this.count = count;
	}
	public ItemStack(Holder<Item> item) { this(item.value(), 1); }

	public Item getItem() { return isEmpty() ? Items.AIR : item; }
	public int getCount() { return isEmpty() ? 0 : count; }
	public void setCount(int count) { this.count = count; }
	public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
	public void grow(int amount) { count += amount; }
	public void shrink(int amount) { count -= amount; }
	public void consume(int amount, LivingEntity entity) { shrink(amount); }
	public ItemStack split(int amount) {
		int n = Math.min(amount, count);
		ItemStack out = copyWithCount(n);
		shrink(n);
		return out;
	}

	public ItemStack copy() {
		if (isEmpty()) return EMPTY;
		ItemStack s = new ItemStack(item, count);
		s.damage = damage;
		s.components.putAll(components);
		return s;
	}
	public ItemStack copyWithCount(int count) {
		if (isEmpty()) return EMPTY;
		ItemStack s = copy();
		s.setCount(count);
		return s;
	}
	public ItemStack copyAndClear() {
		ItemStack s = copy();
		setCount(0);
		return s;
	}

	public boolean is(Item item) { return getItem() == item; }
	public boolean is(Holder<Item> item) { return getItem() == item.value(); }
	public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

	public static boolean matches(ItemStack a, ItemStack b) {
		return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
	}
	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		return a.getItem() == b.getItem() && a.components.equals(b.components);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		if (components.containsKey(type)) return (T) components.get(type);
		return isEmpty() ? null : item.components().get(type);
	}
	public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) { return get(type.get()); }
	public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
		T v = get(type);
		return v != null ? v : fallback;
	}
	public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) { return getOrDefault(type.get(), fallback); }
	public boolean has(DataComponentType<?> type) { return get(type) != null; }
	public boolean has(Supplier<? extends DataComponentType<?>> type) { return has(type.get()); }
	public <T> T set(DataComponentType<T> type, T value) {
		T old = get(type);
		components.put(type, value);
		return old;
	}
	public <T> T set(Supplier<? extends DataComponentType<T>> type, T value) { return set(type.get(), value); }
	public <T> T remove(DataComponentType<? extends T> type) {
		T old = get(type);
		components.put(type, null);
		return old;
	}
	public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) { return remove(type.get()); }
	public DataComponentMap getComponents() { return new DataComponentMap(new HashMap<>(components)); }

	public int getDamageValue() { return damage; }
	public void setDamageValue(int damage) { this.damage = damage; }
	public int getMaxDamage() { return isEmpty() ? 0 : item.getDefaultMaxDamage(); }
	public boolean isDamageableItem() { return getMaxDamage() > 0; }
	public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) { damage += amount; }
	public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }
	public boolean isValidRepairItem(ItemStack repairItem) { return false; }

	public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
	public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
	public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }
	public boolean canEquip(EquipmentSlot slot, LivingEntity entity) { return getItem().canEquip(this, slot, entity); }

	public Component getHoverName() {
		Component custom = get(DataComponents.CUSTOM_NAME);
		return custom != null ? custom : getItem().getName(this);
	}
	public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) { return new ArrayList<>(); }

	public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
	public void enchant(Holder<Enchantment> enchantment, int level) {
		ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(getEnchantments());
		enchantments.upgrade(enchantment, level);
		set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
	}
	public boolean isEnchanted() { return !getEnchantments().isEmpty(); }
}
