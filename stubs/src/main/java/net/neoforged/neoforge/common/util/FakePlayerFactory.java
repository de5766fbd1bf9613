// Stand-in for NeoForge (net.neoforged.neoforge.common.util.FakePlayerFactory): only the members this mod calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
	private FakePlayerFactory() {
	}

	/**
	 * Makes a new player on each call; NeoForge caches one per level and profile.
	 */
	public static FakePlayer get(ServerLevel level, GameProfile profile) {
		return new FakePlayer(level, profile);
	}
}
