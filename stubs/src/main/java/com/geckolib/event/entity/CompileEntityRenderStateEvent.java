// Stand-in for GeckoLib (com.geckolib.event.entity.CompileEntityRenderStateEvent): only the members this mod calls.
package com.geckolib.event.entity;

import com.geckolib.animatable.GeoAnimatable;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Posted after a GeckoLib entity's render state is filled, so mods can change it. */
public class CompileEntityRenderStateEvent<T extends Entity & GeoAnimatable, R extends EntityRenderState> extends Event {
	private final T animatable;
	private final R renderState;

	public CompileEntityRenderStateEvent(T animatable, R renderState) {
		this.animatable = animatable;
		this.renderState = renderState;
	}

	public T getAnimatable() { return animatable; }
	public R getRenderState() { return renderState; }
}
