// Stand-in for Minecraft (net.minecraft.client.resources.model.EquipmentClientInfo): only the members this mod calls.
package net.minecraft.client.resources.model;

public class EquipmentClientInfo {
	public enum LayerType {
		HUMANOID, HUMANOID_LEGGINGS;

		public String trimAssetPrefix() {
			return "trims/entity/" + name().toLowerCase(java.util.Locale.ROOT);
		}
	}
}
