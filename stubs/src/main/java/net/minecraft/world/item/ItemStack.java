// Stand-in for Minecraft (net.minecraft.world.item.ItemStack): only the members this mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
	/**
	 * The item's data that differs from its kind's: each component type with a codec by its id, a removed one as
	 * "!id" (types the stand-in gives no codec are not kept).
	 */
	private static final Codec<Map<DataComponentType<?>, Object>> COMPONENTS = new Codec<>() {
		@Override
		@SuppressWarnings("unchecked")
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<DataComponentType<?>, Object> input) {
			Map<String, T> fields = new LinkedHashMap<>();
			for (Map.Entry<DataComponentType<?>, Object> e : input.entrySet()) {
				Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
				Codec<Object> codec = (Codec<Object>) e.getKey().codec();
				if (id == null) continue;
				if (e.getValue() == null) {
					fields.put("!" + id, ops.createMap(Map.of()));
					continue;
				}
				if (codec == null) continue;
				DataResult<T> value = codec.encodeStart(ops, e.getValue());
				if (value.error().isPresent()) return DataResult.error(() -> id + ": " + value.error().get());
				fields.put(id.toString(), value.getOrThrow());
			}
			return DataResult.success(ops.createMap(fields));
		}

		@Override
		public <T> DataResult<Map<DataComponentType<?>, Object>> parse(DynamicOps<T> ops, T input) {
			return ops.getMap(input).flatMap(fields -> {
				Map<DataComponentType<?>, Object> out = new HashMap<>();
				for (Map.Entry<String, T> e : fields.entrySet()) {
					boolean removed = e.getKey().startsWith("!");
					Identifier id = Identifier.tryParse(removed ? e.getKey().substring(1) : e.getKey());
					DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
					if (type == null) return DataResult.error(() -> "Unknown component: " + e.getKey());
					if (removed) {
						out.put(type, null);
						continue;
					}
					if (type.codec() == null) continue;
					DataResult<?> value = type.codec().parse(ops, e.getValue());
					if (value.error().isPresent()) return DataResult.error(() -> id + ": " + value.error().get());
					out.put(type, value.getOrThrow());
				}
				return DataResult.success(out);
			});
		}
	};
	/** A stack that is not empty: its item's id, its count, damage and changed components. */
	public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
			BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
			Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
			Codec.INT.optionalFieldOf("damage", 0).forGetter(ItemStack::getDamageValue),
			COMPONENTS.optionalFieldOf("components", Map.of()).forGetter(s -> s.components)).apply(i, (item, count, damage, components) -> {
				ItemStack s = new ItemStack(item, count);
				// Damage is a field of its own here, in the codec too; Minecraft keeps it as a
				// component like the rest.
				s.damage = damage;
				s.components.putAll(components);
				return s;
			}));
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
	/**
	 * Shrinks even for a player with infinite materials, whom Minecraft's leaves untouched.
	 */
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
		// Kept as the stack's own even when equal to the item's default, where Minecraft's drops
		// it; equal stacks can then fail to match.
		components.put(type, value);
		return old;
	}
	public <T> T set(Supplier<? extends DataComponentType<T>> type, T value) { return set(type.get(), value); }
	public <T> T remove(DataComponentType<? extends T> type) {
		T old = get(type);
		// Kept as a removal even when the item never had the type, which Minecraft's ignores, with
		// the same effect on matching.
		components.put(type, null);
		return old;
	}
	public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) { return remove(type.get()); }
	/**
	 * Only the stack's own changes, removals as null values; Minecraft's gives the item's
	 * components merged with them.
	 */
	public DataComponentMap getComponents() { return new DataComponentMap(new HashMap<>(components)); }

	public int getDamageValue() { return damage; }
	/**
	 * Not clamped; Minecraft's keeps the value between zero and the maximum damage.
	 */
	public void setDamageValue(int damage) { this.damage = damage; }
	public int getMaxDamage() { return isEmpty() ? 0 : item.getDefaultMaxDamage(); }
	public boolean isDamageableItem() { return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }
	/** Wear from use, none in a player's infinite materials; worn to its durability, one of the stack breaks. */
	public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
		// Unbreaking is not applied here; in Minecraft it can reduce the amount on the server.
		if (!isDamageableItem() || entity instanceof Player player && player.hasInfiniteMaterials()) return;
		damage += amount;
		if (damage < getMaxDamage()) return;
		shrink(1);
		damage = 0;
	}
	public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }
	public boolean isValidRepairItem(ItemStack repairItem) { return !isEmpty() && item.isValidRepairItem(repairItem); }

	public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
	public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
	public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }
	public boolean canEquip(EquipmentSlot slot, LivingEntity entity) { return getItem().canEquip(this, slot, entity); }

	public Component getHoverName() {
		Component custom = get(DataComponents.CUSTOM_NAME);
		return custom != null ? custom : getItem().getName(this);
	}
	/** The name and the item's own lines, as the tooltip event's listeners leave them. */
	public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
		List<Component> lines = new ArrayList<>();
		if (isEmpty()) return lines;
		lines.add(getHoverName());
		getItem().appendHoverText(this, context, getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT), lines::add, flag);
		NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag, context));
		return lines;
	}

	public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
	public void enchant(Holder<Enchantment> enchantment, int level) {
		ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(getEnchantments());
		enchantments.upgrade(enchantment, level);
		set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
	}
	public boolean isEnchanted() { return !getEnchantments().isEmpty(); }
}
