// Stand-in for Minecraft (net.minecraft.network.chat.ComponentUtils): only the members this mod calls.
package net.minecraft.network.chat;

public class ComponentUtils {
}
