// Stand-in for Curios (top.theillusivec4.curios.api.client.ICurioRenderer): only the members this mod calls.
package top.theillusivec4.curios.api.client;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/** Draws a worn curio on its wearer. */
public interface ICurioRenderer {
	/** Registers the renderer for an item. */
	static void register(Item item, Supplier<? extends ICurioRenderer> renderer) {
		Registry.RENDERERS.put(item, renderer);
	}

	<S extends LivingEntityRenderState, M extends EntityModel<? super S>> void render(ItemStack stack, SlotContext slotContext,
			PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S renderState, RenderLayerParent<S, M> renderLayerParent,
			EntityRendererProvider.Context context, float limbSwing, float partialTick);

	/** A renderer that draws a humanoid model with a texture. */
	interface HumanoidRender extends ICurioRenderer {
		EntityModel<HumanoidRenderState> getModel(ItemStack stack, SlotContext slotContext);

		Identifier getModelTexture(ItemStack stack, SlotContext slotContext);

		/**
		 * In this stub the default render draws nothing, unlike Curios, where it draws the model
		 * from getModel with the texture from getModelTexture on the wearer.
		 */
		@Override
		default <S extends LivingEntityRenderState, M extends EntityModel<? super S>> void render(ItemStack stack, SlotContext slotContext,
				PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S renderState, RenderLayerParent<S, M> renderLayerParent,
				EntityRendererProvider.Context context, float limbSwing, float partialTick) {
		}
	}

	/** The registered renderers. */
	final class Registry {
		static final Map<Item, Supplier<? extends ICurioRenderer>> RENDERERS = new HashMap<>();

		private Registry() {
		}
	}
}
