package com.melberel.jjk.client.fx;

import com.melberel.jjk.domain.client.DomainClient;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * While the local player stands in a sealed domain, every living entity inside that same
 * domain glows in the domain's accent color.
 */
public final class DomainGlow {

	/** Entity id -> accent; cleared and refilled on each {@link #tick()}. */
	private static final Int2IntOpenHashMap GLOWING = new Int2IntOpenHashMap();

	/** Recomputes which entities stand in the player's sealed domain. */
	public static void tick() {
		// Cleared before any early return, so nothing keeps glowing once the player leaves the
		// domain or the level unloads.
		GLOWING.clear();
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) return;
		DomainClient.ClientDomain mine = DomainClient.containing(mc.player.getEyePosition(), 1f);
		if (mine == null || !mine.sealed()) return; // only sealed domains glow
		boolean firstPerson = mc.options.getCameraType().isFirstPerson();
		for (Entity e : mc.level.entitiesForRendering()) {
			if (!(e instanceof LivingEntity le) || !le.isAlive() || le.isInvisible()) continue;
			if (le == mc.player && firstPerson) continue; // the player in first person
			// Compared by identity, so an entity in a different domain, even of the same owner,
			// does not glow.
			if (DomainClient.containing(le.getBoundingBox().getCenter(), 1f) != mine) continue;
			// The alpha byte is dropped, leaving only the 24-bit RGB value.
			GLOWING.put(le.getId(), mine.accent & 0xFFFFFF);
		}
	}

	public static boolean shouldGlow(Entity e) {
		return GLOWING.containsKey(e.getId());
	}

	/** Accent color of a glowing entity. */
	public static int color(Entity e) {
		// Returns the map's default value for entities that are not glowing, so check shouldGlow
		// first.
		return GLOWING.get(e.getId());
	}

	private DomainGlow() {
	}
}
