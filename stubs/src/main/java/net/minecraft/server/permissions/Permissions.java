// Stand-in for Minecraft (net.minecraft.server.permissions.Permissions): only the members this mod calls.
package net.minecraft.server.permissions;

public class Permissions {
}
