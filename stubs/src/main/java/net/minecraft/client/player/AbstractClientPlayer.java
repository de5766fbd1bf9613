// Stand-in for Minecraft (net.minecraft.client.player.AbstractClientPlayer): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player implements ClientAvatarEntity {
	/** No skin is downloaded here: each player wears the default one, of the wide-armed model. */
	private PlayerSkin skin = new PlayerSkin(null, null, null, PlayerModelType.WIDE, true);

	protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
		super(level, profile);
	}

	public PlayerSkin getSkin() {
		return skin;
	}
}
