// Stand-in for Minecraft (net.minecraft.server.packs.resources.Resource): only the members this mod calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
