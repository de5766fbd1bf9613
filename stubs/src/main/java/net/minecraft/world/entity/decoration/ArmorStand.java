// Stand-in for Minecraft (net.minecraft.world.entity.decoration.ArmorStand): only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
	private boolean showArms;
	private boolean noBasePlate;
	private Rotations headPose;
	private Rotations leftArmPose;
	private Rotations rightArmPose;
	private Rotations leftLegPose;
	private Rotations rightLegPose;

	public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
		super(type, level);
	}

	public ArmorStand(Level level, double x, double y, double z) {
		this(net.minecraft.world.entity.EntityTypes.ARMOR_STAND, level);
		setPos(x, y, z);
	}

	public void setShowArms(boolean showArms) {
		this.showArms = showArms;
	}

	public void setNoBasePlate(boolean noBasePlate) {
		this.noBasePlate = noBasePlate;
	}

	/**
	 * The poses are only kept in fields here, while Minecraft also writes them to its synced
	 * entity data.
	 */
	public void setHeadPose(Rotations pose) {
		this.headPose = pose;
	}

	public void setLeftArmPose(Rotations pose) {
		this.leftArmPose = pose;
	}

	public void setRightArmPose(Rotations pose) {
		this.rightArmPose = pose;
	}

	public void setLeftLegPose(Rotations pose) {
		this.leftLegPose = pose;
	}

	public void setRightLegPose(Rotations pose) {
		this.rightLegPose = pose;
	}
}
