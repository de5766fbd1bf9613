// Stand-in for Minecraft (net.minecraft.commands.CommandSource): only the members this mod calls.
package net.minecraft.commands;

public interface CommandSource {
}
