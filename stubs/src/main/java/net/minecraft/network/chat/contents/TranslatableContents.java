// Stand-in for Minecraft (net.minecraft.network.chat.contents.TranslatableContents): only the members this mod calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
