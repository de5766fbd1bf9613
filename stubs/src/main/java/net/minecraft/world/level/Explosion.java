// Stand-in for Minecraft (net.minecraft.world.level.Explosion): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
	DamageSource getDamageSource();

	Vec3 center();

	float radius();
}
