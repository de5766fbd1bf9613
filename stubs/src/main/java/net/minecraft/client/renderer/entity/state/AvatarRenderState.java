// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.AvatarRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
	public int id;
	public PlayerSkin skin;
	public boolean showHat = true;
	public boolean showJacket = true;
	public boolean showLeftSleeve = true;
	public boolean showRightSleeve = true;
	public boolean showLeftPants = true;
	public boolean showRightPants = true;
	public boolean showCape = true;
	public boolean showExtraEars;
}
