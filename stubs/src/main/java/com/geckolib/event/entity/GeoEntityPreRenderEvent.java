// Stand-in for GeckoLib (com.geckolib.event.entity.GeoEntityPreRenderEvent): only the members this mod calls.
package com.geckolib.event.entity;

import com.geckolib.animatable.GeoAnimatable;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a GeckoLib entity is drawn; cancelling it skips the drawing. */
public class GeoEntityPreRenderEvent<T extends Entity & GeoAnimatable, R extends EntityRenderState> extends Event implements ICancellableEvent {
	private final R renderState;

	public GeoEntityPreRenderEvent(R renderState) {
		this.renderState = renderState;
	}

	public R getRenderState() { return renderState; }
}
