// Stand-in for Minecraft (net.minecraft.world.entity.animal.sheep.Sheep): only the members this mod calls.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
	private DyeColor color = DyeColor.WHITE;
	/**
	 * Nothing sets it here, so isSheared always gives false, unlike Minecraft.
	 */
	private boolean sheared;

	public Sheep(EntityType<? extends Sheep> type, Level level) {
		super(type, level);
	}

	public DyeColor getColor() {
		return color;
	}

	public void setColor(DyeColor color) {
		this.color = color;
	}

	public boolean isSheared() {
		return sheared;
	}
}
