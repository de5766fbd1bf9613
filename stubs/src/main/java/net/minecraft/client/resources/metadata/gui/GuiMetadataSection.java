// Stand-in for Minecraft (net.minecraft.client.resources.metadata.gui.GuiMetadataSection): only the members this mod calls.
package net.minecraft.client.resources.metadata.gui;

import net.minecraft.client.resources.metadata.MetadataSectionType;

public record GuiMetadataSection(GuiSpriteScaling scaling) {
	public static final MetadataSectionType<GuiMetadataSection> TYPE = new MetadataSectionType<>("gui");
	public static final GuiMetadataSection DEFAULT = new GuiMetadataSection(new GuiSpriteScaling.Stretch());
}
