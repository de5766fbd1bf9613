// Stand-in for Minecraft (net.minecraft.client.StringSplitter): only the members this mod calls.
package net.minecraft.client;

public class StringSplitter {
}
