// Stand-in for Minecraft (net.minecraft.client.model.geom.ArmorModelSet): only the members this mod calls.
package net.minecraft.client.model.geom;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
}
