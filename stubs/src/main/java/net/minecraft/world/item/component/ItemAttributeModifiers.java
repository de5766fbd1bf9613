// Stand-in for Minecraft (net.minecraft.world.item.component.ItemAttributeModifiers): only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers) {
	public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());
	/** Each modifier: its attribute's id, its own id, amount and operation, and the slots it applies in. */
	public static final Codec<ItemAttributeModifiers> CODEC = RecordCodecBuilder.<Entry>create(i -> i.group(
			BuiltInRegistries.ATTRIBUTE.byNameCodec().fieldOf("type").forGetter(e -> e.attribute().value()),
			Identifier.CODEC.fieldOf("id").forGetter(e -> e.modifier().id()),
			Codec.DOUBLE.fieldOf("amount").forGetter(e -> e.modifier().amount()),
			StringRepresentable.fromEnum(AttributeModifier.Operation::values).fieldOf("operation").forGetter(e -> e.modifier().operation()),
			StringRepresentable.fromEnum(EquipmentSlotGroup::values).fieldOf("slot").forGetter(Entry::slot)).apply(i,
					(attribute, id, amount, operation, slot) -> new Entry(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute),
							new AttributeModifier(id, amount, operation), slot)))
			.listOf().xmap(ItemAttributeModifiers::new, ItemAttributeModifiers::modifiers);

	public static Builder builder() { return new Builder(); }

	/**
	 * In this stub's codec a missing slot fails to decode, while Minecraft's codec defaults it to
	 * any.
	 */
	public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
	}

	public static class Builder {
		private final List<Entry> entries = new ArrayList<>();

		public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
			entries.add(new Entry(attribute, modifier, slot));
			return this;
		}

		public ItemAttributeModifiers build() { return new ItemAttributeModifiers(List.copyOf(entries)); }
	}
}
