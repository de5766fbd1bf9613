// Stand-in for Minecraft (net.minecraft.server.permissions.PermissionSet): only the members this mod calls.
package net.minecraft.server.permissions;

public class PermissionSet {
}
