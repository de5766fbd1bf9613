// Stand-in for Minecraft (net.minecraft.ChatFormatting): only the members this mod calls.
package net.minecraft;

public class ChatFormatting {
}
