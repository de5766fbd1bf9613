/*
 * Runs a short trading encounter. start spawns a sorcerer of a random grade at a spot found near
 * the player and stores its remaining trade count in the NPC's persistent data under TAG. It then
 * sends the NPC toward a point beside the player. tick keeps the NPC near the player while trades
 * remain, then walks it to a goal beyond them. onInteract reads and decrements that same count, so
 * trades work only while it is positive, and onFinish clears it.
 */
package com.melberel.jjk.events;

import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.world.JPiece;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A sorcerer who happens to be passing through. They walk up to the player, trade twice
 * (4 emeralds for a roll of the wanderer trade loot table), then wander off.
 */
public final class WanderingSorcerer extends RunningEvent {
	public static final String TAG = "jjk_wanderer";
	public static final int PRICE = 4;
	public static final int TRADES = 2;

	private final SorcererNpc npc;
	private final Vec3 goal;

	private WanderingSorcerer(ServerLevel level, ServerPlayer p, Vec3 at, SorcererNpc npc, Vec3 goal) {
		super(EventKind.WANDERING_SORCERER, level, p, at, 4800);
		this.npc = npc;
		this.goal = goal;
		spawned.add(npc);
	}

	@Nullable
	static RunningEvent start(ServerPlayer p) {
		ServerLevel level = p.level();
		Vec3 at = spotAround(level, p, 24, 32, true);
		if (at == null) {
			return null;
		}
		// students are the most common wanderers, grade 2 sorcerers the rarest
		NpcKind kind = switch (level.getRandom().nextInt(10)) {
			case 0, 1, 2, 3 -> NpcKind.STUDENT;
			case 4, 5, 6, 7 -> NpcKind.GRADE_3;
			default -> NpcKind.GRADE_2;
		};
		var npc = spawnSorcererAt(level, kind, at);
		if (npc == null) {
			return null;
		}
		// The count lives on the NPC itself, so onInteract, which only sees the clicked entity,
		// can find it.
		npc.getPersistentData().putInt(TAG, TRADES);

		// they are passing through: walk up beside the player, later head on to a point beyond them
		Vec3 through = p.position().subtract(at).multiply(1, 0, 1);
		// Turning (x, z) into (-z, x) gives a perpendicular. For example, through (10,0,0) gives
		// side (0,0,4), so the NPC stops 4 blocks to one side of the player.
		Vec3 side = new Vec3(-through.z, 0, through.x).normalize().scale(4);
		// The goal lies 20 blocks past the player along the same line, plus the side offset.
		Vec3 goal = p.position().add(side).add(through.normalize().scale(20));
		npc.getNavigation().moveTo(p.getX() + side.x, p.getY(), p.getZ() + side.z, 0.55);

		cueFrom(p, at, EventSounds.WANDERER, 1.2f);
		return new WanderingSorcerer(level, p, at, npc, goal);
	}

	@Override
	protected void tick() {
		var p = player();
		// A dead or removed NPC ends the event unsuccessfully.
		if (!npc.isAlive() || npc.isRemoved()) {
			finish(false);
			return;
		}
		at = npc.position();
		if (p == null) {
			return;
		}
		double distSq = npc.distanceToSqr(p);
		if (npc.getTarget() != null) {
			return; // busy fighting; leave the movement alone
		}

		// Within 7 blocks (49 = 7²) and outside the last 400 ticks, the NPC stands still facing
		// the player.
		if (distSq < 49 && (age < maxAge - 400)) {
			npc.getNavigation().stop();
			npc.getLookControl().setLookAt(p);
		} else if (age % 40 == 0) {
			if (age > 2400 || npc.getPersistentData().getIntOr(TAG, 0) <= 0) {
				npc.getNavigation().moveTo(goal.x, goal.y, goal.z, 0.55);
			} else if (distSq > 81) {
				npc.getNavigation().moveTo(p.getX(), p.getY(), p.getZ(), 0.55);
			}
		}
		// On the final tick, only an NPC more than 40 blocks from the player is discarded.
		if (age == maxAge - 1 && distSq > 40 * 40) {
			npc.discard();
		}
	}

	@Override
	protected void onFinish(boolean success) {
		// Clearing the tag stops trades with a surviving NPC after the event ends.
		if (npc.isAlive()) {
			npc.getPersistentData().remove(TAG);
		}
	}

	/**
	 * Right-click with a stack of {@value #PRICE} emeralds to trade. Any stack&nbsp;&ge;&nbsp;price
	 * is accepted (price is deducted; surplus is kept).
	 */
	static void onInteract(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getTarget() instanceof SorcererNpc npc)
				|| !(event.getEntity() instanceof ServerPlayer p)) {
			return;
		}
		int left = npc.getPersistentData().getIntOr(TAG, 0);
		// With no positive count, the interaction is left to proceed normally.
		if (left <= 0) {
			return;
		}
		var held = p.getItemInHand(event.getHand());
		if (!held.is(Items.EMERALD)) {
			return;
		}
		// The event is cancelled before the price check, so a short stack still uses up the click
		// and only shows smoke.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		var level = p.level();
		if (held.getCount() < PRICE) {
			level.sendParticles(ParticleTypes.SMOKE, npc.getX(), npc.getY() + 2.1, npc.getZ(), 4, 0.15, 0.1, 0.15, 0.01);
			return;
		}
		// Creative players pay nothing but still use up a trade.
		if (!p.isCreative()) {
			held.shrink(PRICE);
		}
		// For example, 2 becomes 1, then 0, after which the check above returns early.
		npc.getPersistentData().putInt(TAG, left - 1);

		var table = level.getServer().reloadableRegistries()
				.getLootTable(JPiece.loot("events/wanderer_trade"));
		var params = new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, npc.position())
				.withParameter(LootContextParams.THIS_ENTITY, p)
				.create(LootContextParamSets.GIFT);
		// Loot is tossed toward the player at 0.25 horizontal speed with a 0.2 upward velocity.
		Vec3 dir = p.position().subtract(npc.position()).normalize().scale(0.25);
		for (var loot : table.getRandomItems(params)) {
			var item = new ItemEntity(level,
					npc.getX(), npc.getEyeY() - 0.3, npc.getZ(), loot, dir.x, 0.2, dir.z);
			item.setPickUpDelay(10);
			level.addFreshEntity(item);
		}

		npc.getLookControl().setLookAt(p);
		level.sendParticles(ParticleTypes.HAPPY_VILLAGER, npc.getX(), npc.getY() + 2, npc.getZ(), 8, 0.3, 0.2, 0.3, 0.02);
		Sfx.play(level, npc.getEyePosition(), EventSounds.TRADE, 1.0f);
	}
}
