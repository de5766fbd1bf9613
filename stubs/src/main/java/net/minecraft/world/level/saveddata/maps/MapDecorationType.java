// Stand-in for Minecraft (net.minecraft.world.level.saveddata.maps.MapDecorationType): only the members this mod calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.Identifier;

public record MapDecorationType(Identifier assetId, boolean showOnItemFrame, boolean trackCount) {
}
