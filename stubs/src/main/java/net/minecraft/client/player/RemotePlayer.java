// Stand-in for Minecraft (net.minecraft.client.player.RemotePlayer): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

/** Another player as a client sees it. */
public class RemotePlayer extends AbstractClientPlayer {
	public RemotePlayer(ClientLevel level, GameProfile profile) {
		super(level, profile);
	}
}
