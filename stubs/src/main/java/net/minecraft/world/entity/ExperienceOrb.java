// Stand-in for Minecraft (net.minecraft.world.entity.ExperienceOrb): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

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

	/** One tick: it ages and is gone after five minutes; on the server a living player it touches picks it up. */
	@Override
	public void tick() {
		super.tick();
		if (++age >= 6000) {
			discard();
			return;
		}
		if (level() instanceof ServerLevel level)
			for (ServerPlayer player : List.copyOf(level.players()))
				if (!isRemoved() && player.isAlive() && player.getBoundingBox().intersects(getBoundingBox())) playerTouch(player);
	}

	/** Picked up, unless a listener of the pickup event cancels it: its experience goes to the player. */
	public void playerTouch(Player player) {
		if (NeoForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player)).isCanceled()) return;
		// No pickup delay or Mending repair in this stub, unlike Minecraft.
		player.giveExperiencePoints(value);
		if (--count <= 0) discard();
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	/** One orb of that much experience at that place; none for nothing. */
	public static void award(ServerLevel level, Vec3 pos, int amount) {
		// One orb here; Minecraft splits the amount over several orbs.
		if (amount > 0) level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, amount));
	}
}
