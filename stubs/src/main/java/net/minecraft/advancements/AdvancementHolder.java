// Stand-in for Minecraft (net.minecraft.advancements.AdvancementHolder): only the members this mod calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
}
