// Stand-in for Minecraft (net.minecraft.util.context.ContextKey): only the members this mod calls.
package net.minecraft.util.context;

public class ContextKey<T> {
}
