// Stand-in for NeoForge (net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier): only the members this mod calls.
package net.neoforged.neoforge.client.renderstate;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

/** Adjusts a player's render state after the game fills it. */
public interface AvatarRenderStateModifier {
	<T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state);
}
