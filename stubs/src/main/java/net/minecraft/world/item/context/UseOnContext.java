// Stand-in for Minecraft (net.minecraft.world.item.context.UseOnContext): only the members this mod calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
