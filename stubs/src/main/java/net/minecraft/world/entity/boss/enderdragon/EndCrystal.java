// Stand-in for Minecraft (net.minecraft.world.entity.boss.enderdragon.EndCrystal): only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
	/**
	 * These are plain fields here, while Minecraft keeps both in entity data synced to clients.
	 */
	private BlockPos beamTarget;
	private boolean showBottom = true;

	public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
		super(type, level);
	}

	public void setBeamTarget(BlockPos beamTarget) {
		this.beamTarget = beamTarget;
	}

	public void setShowBottom(boolean showBottom) {
		this.showBottom = showBottom;
	}
}
