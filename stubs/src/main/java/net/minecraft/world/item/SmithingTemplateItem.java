// Stand-in for Minecraft (net.minecraft.world.item.SmithingTemplateItem): only the members this mod calls.
package net.minecraft.world.item;

public class SmithingTemplateItem extends Item {
	public SmithingTemplateItem(Properties properties) { super(properties); }

	public static SmithingTemplateItem createArmorTrimTemplate(Properties properties) { return new SmithingTemplateItem(properties); }
}
