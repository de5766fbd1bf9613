// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.EntityRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

import com.geckolib.renderer.base.GeoRenderState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState implements GeoRenderState {
	public EntityType<?> entityType;
	public double x;
	public double y;
	public double z;
	public float ageInTicks;
	public float boundingBoxWidth;
	public float boundingBoxHeight;
	public float partialTick;
	public boolean isInvisible;
	public int lightCoords;
	public int outlineColor;
	public Component nameTag;
	public Component scoreText;
	public final List<Object> shadowPieces = new ArrayList<>();
	private final Map<ContextKey<?>, Object> renderData = new HashMap<>();
	private final Map<String, Boolean> partVisibility = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T getRenderData(ContextKey<T> key) {
		return (T) renderData.get(key);
	}

	public <T> void setRenderData(ContextKey<T> key, T value) {
		if (value == null) renderData.remove(key);
		else renderData.put(key, value);
	}

	public void overrideModelPartVisibility(String part, boolean visible) {
		partVisibility.put(part, visible);
	}
}
