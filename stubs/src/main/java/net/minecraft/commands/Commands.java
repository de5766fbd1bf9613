// Stand-in for Minecraft (net.minecraft.commands.Commands): only the members this mod calls.
package net.minecraft.commands;

public class Commands {
}
