// Stand-in for Minecraft (net.minecraft.client.resources.model.EquipmentClientInfo): only the members this mod calls.
package net.minecraft.client.resources.model;

public class EquipmentClientInfo {
	public static class LayerType {
	}
}
