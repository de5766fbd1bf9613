// Stand-in for Minecraft (net.minecraft.world.item.equipment.Equippable): only the members this mod calls.
package net.minecraft.world.item.equipment;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, ResourceKey<EquipmentAsset> assetId,
		boolean damageOnHurt) {
	public static Builder builder(EquipmentSlot slot) { return new Builder(slot); }

	public static class Builder {
		private final EquipmentSlot slot;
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
