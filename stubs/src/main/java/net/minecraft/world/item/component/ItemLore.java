// Stand-in for Minecraft (net.minecraft.world.item.component.ItemLore): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
}
