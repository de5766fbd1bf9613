// Stand-in for Minecraft (net.minecraft.world.entity.ExperienceOrb): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
	private int value;
	private int count = 1;
	protected int age;

	public ExperienceOrb(Level level, double x, double y, double z, int value) {
		super(EntityTypes.EXPERIENCE_ORB, level);
		setPos(x, y, z);
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public void tick() {
		super.tick();
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	/** One orb of that much experience at that place; none for nothing. */
	public static void award(ServerLevel level, Vec3 pos, int amount) {
		if (amount > 0) level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, amount));
	}
}
