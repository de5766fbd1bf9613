// Stand-in for NeoForge (net.neoforged.neoforge.client.renderstate.BaseRenderState): only the members this mod calls.
package net.neoforged.neoforge.client.renderstate;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.context.ContextKey;

/** A render state carrying extra data by key. */
public class BaseRenderState {
	private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T getRenderData(ContextKey<T> key) {
		return (T) renderData.get(key);
	}

	public <T> void setRenderData(ContextKey<T> key, T data) {
		renderData.put(key, data);
	}
}
