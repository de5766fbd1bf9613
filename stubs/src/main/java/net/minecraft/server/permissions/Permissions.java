// Stand-in for Minecraft (net.minecraft.server.permissions.Permissions): only the members this mod calls.
package net.minecraft.server.permissions;

public final class Permissions {
	public static final PermissionCheck COMMANDS_GAMEMASTER = new PermissionCheck(2);

	private Permissions() {
	}
}
