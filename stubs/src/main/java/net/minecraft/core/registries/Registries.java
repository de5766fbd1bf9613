// Stand-in for Minecraft (net.minecraft.core.registries.Registries): only the members this mod calls.
package net.minecraft.core.registries;

public class Registries {
}
