// Stand-in for Minecraft (net.minecraft.world.item.ProjectileWeaponItem): only the members this mod calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
	public ProjectileWeaponItem(Properties properties) { super(properties); }
}
