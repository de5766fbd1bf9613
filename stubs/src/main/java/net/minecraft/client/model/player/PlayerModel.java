// Stand-in for Minecraft (net.minecraft.client.model.player.PlayerModel): only the members this mod calls.
package net.minecraft.client.model.player;

public class PlayerModel {
}
