// Stand-in for Minecraft (net.minecraft.core.RegistryAccess): only the members this mod calls.
package net.minecraft.core;

public class RegistryAccess {
}
