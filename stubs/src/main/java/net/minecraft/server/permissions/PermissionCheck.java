// Stand-in for Minecraft (net.minecraft.server.permissions.PermissionCheck): only the members this mod calls.
package net.minecraft.server.permissions;

/** A permission a command needs: an operator level of at least {@code level}. */
public record PermissionCheck(int level) {
	public boolean check(PermissionSet permissions) {
		return permissions.level() >= level;
	}
}
