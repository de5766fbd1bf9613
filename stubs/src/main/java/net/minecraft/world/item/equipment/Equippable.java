// Stand-in for Minecraft (net.minecraft.world.item.equipment.Equippable): only the members this mod calls.
package net.minecraft.world.item.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, ResourceKey<EquipmentAsset> assetId,
		boolean damageOnHurt) {
	/** The slot, the equip sound and asset by their ids where it has them, and whether a hurt wears it. */
	public static final Codec<Equippable> CODEC = RecordCodecBuilder.create(i -> i.group(
			StringRepresentable.fromEnum(EquipmentSlot::values).fieldOf("slot").forGetter(Equippable::slot),
			BuiltInRegistries.SOUND_EVENT.byNameCodec().optionalFieldOf("equip_sound")
					.forGetter(e -> Optional.ofNullable(e.equipSound()).map(Holder::value)),
			Identifier.CODEC.optionalFieldOf("asset_id").forGetter(e -> Optional.ofNullable(e.assetId()).map(ResourceKey::identifier)),
			Codec.BOOL.optionalFieldOf("damage_on_hurt", true).forGetter(Equippable::damageOnHurt)).apply(i,
					(slot, sound, asset, damageOnHurt) -> new Equippable(slot, sound.map(BuiltInRegistries.SOUND_EVENT::wrapAsHolder).orElse(null),
							asset.map(id -> ResourceKey.create(EquipmentAssets.ROOT_ID, id)).orElse(null), damageOnHurt)));

	public static Builder builder(EquipmentSlot slot) { return new Builder(slot); }

	public static class Builder {
		private final EquipmentSlot slot;
		/**
		 * A builder without setEquipSound leaves the sound null here, where Minecraft uses the
		 * generic armor equip sound.
		 */
		private Holder<SoundEvent> equipSound;
		private ResourceKey<EquipmentAsset> assetId;
		private boolean damageOnHurt = true;

		private Builder(EquipmentSlot slot) { this.slot = slot; }

		public Builder setEquipSound(Holder<SoundEvent> equipSound) { this.equipSound = equipSound; return this; }
		public Builder setAsset(ResourceKey<EquipmentAsset> assetId) { this.assetId = assetId; return this; }
		public Builder setDamageOnHurt(boolean damageOnHurt) { this.damageOnHurt = damageOnHurt; return this; }
		public Equippable build() { return new Equippable(slot, equipSound, assetId, damageOnHurt); }
	}
}
