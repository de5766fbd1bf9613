// Stand-in for Minecraft (net.minecraft.world.entity.decoration.Mannequin): only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.level.Level;

public class Mannequin extends Avatar {
	public Mannequin(Level level) {
		super(net.minecraft.world.entity.EntityTypes.MANNEQUIN, level);
	}
}
