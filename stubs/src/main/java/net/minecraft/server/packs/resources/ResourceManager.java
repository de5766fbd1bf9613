// Stand-in for Minecraft (net.minecraft.server.packs.resources.ResourceManager): only the members this mod calls.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
