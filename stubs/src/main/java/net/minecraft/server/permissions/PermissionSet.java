// Stand-in for Minecraft (net.minecraft.server.permissions.PermissionSet): only the members this mod calls.
package net.minecraft.server.permissions;

/** What a command source may do, as an operator level: 0 none, 2 gamemasters, 4 owners. */
public class PermissionSet {
	public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);

	private final int level;

	public PermissionSet(int level) {
		this.level = level;
	}

	public int level() {
		return level;
	}

	public boolean hasPermission(PermissionCheck permission) {
		return permission.check(this);
	}
}
