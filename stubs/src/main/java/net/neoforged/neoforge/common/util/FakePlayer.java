// Stand-in for NeoForge (net.neoforged.neoforge.common.util.FakePlayer): only the members this mod calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no connection behind it. */
public class FakePlayer extends ServerPlayer {
	/**
	 * Gives the player no connection, unlike NeoForge, which sets a fake one.
	 */
	public FakePlayer(ServerLevel level, GameProfile profile) {
		super(level.getServer(), level, profile);
	}
}
