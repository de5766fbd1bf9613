// Stand-in for Minecraft (net.minecraft.resources.ResourceKey): only the members this mod calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
