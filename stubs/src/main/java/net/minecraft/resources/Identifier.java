// Stand-in for Minecraft (net.minecraft.resources.Identifier): only the members this mod calls.
package net.minecraft.resources;

public class Identifier {
}
