// Stand-in for Minecraft (net.minecraft.client.renderer.special.SpecialModelRenderer): only the members this mod calls.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
	void getExtents(Consumer<Vector3fc> output);

	interface Unbaked<T> {
		MapCodec<? extends Unbaked<T>> type();

		SpecialModelRenderer<T> bake(BakingContext context);
	}

	interface BakingContext {
	}
}
