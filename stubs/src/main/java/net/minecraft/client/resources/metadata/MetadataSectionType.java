// Stand-in for Minecraft (net.minecraft.client.resources.metadata.MetadataSectionType): only the members this mod calls.
package net.minecraft.client.resources.metadata;

public record MetadataSectionType<T>(String name) {
}
