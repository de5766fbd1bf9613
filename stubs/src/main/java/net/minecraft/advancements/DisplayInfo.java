// Stand-in for Minecraft (net.minecraft.advancements.DisplayInfo): only the members this mod calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public record DisplayInfo(Component title, Component description) {
}
