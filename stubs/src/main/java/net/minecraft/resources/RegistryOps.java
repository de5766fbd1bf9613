// Stand-in for Minecraft (net.minecraft.resources.RegistryOps): only the members this mod calls.
package net.minecraft.resources;

public class RegistryOps<T> {
}
