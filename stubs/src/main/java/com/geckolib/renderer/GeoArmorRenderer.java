// Stand-in for GeckoLib (com.geckolib.renderer.GeoArmorRenderer): only the members this mod calls.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoItem;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Renders a GeckoLib armor item on its wearer, split into segments that follow the wearer's limbs. */
public class GeoArmorRenderer<T extends Item & GeoItem, R extends HumanoidRenderState>
		implements GeoRenderer<T, GeoArmorRenderer.RenderData, R> {
	/** The slot being drawn. */
	public static final DataTicket<EquipmentSlot> CURRENT_SLOT = DataTicket.create("current_slot", EquipmentSlot.class);
	/** The wearer's vanilla armor model, whose parts the segments follow. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static final DataTicket<HumanoidModel<?>> BASE_MODEL = DataTicket.create("base_model", (Class) HumanoidModel.class);

	protected final GeoModel<T> model;

	public GeoArmorRenderer(GeoModel<T> model) {
		this.model = model;
	}

	/** A renderer for the item's default model. */
	public GeoArmorRenderer(T animatable) {
		this((GeoModel<T>) null);
	}

	/** The parts of the wearer's body an armor model covers. */
	public enum ArmorSegment {
		HEAD, CHEST, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, LEFT_FOOT, RIGHT_FOOT
	}

	/** What is drawn: the stack, its slot, the wearer and the wearer's armor model. */
	public record RenderData(ItemStack itemStack, EquipmentSlot slot, LivingEntity entity, HumanoidModel<?> baseModel) {
	}

	public GeoModel<T> getGeoModel() {
		return model;
	}

	/** The segments drawn for the slot. */
	public List<ArmorSegment> getSegmentsForSlot(R renderState, EquipmentSlot slot) {
		return switch (slot) {
			case HEAD -> List.of(ArmorSegment.HEAD);
			case CHEST -> List.of(ArmorSegment.CHEST, ArmorSegment.LEFT_ARM, ArmorSegment.RIGHT_ARM);
			case LEGS -> List.of(ArmorSegment.LEFT_LEG, ArmorSegment.RIGHT_LEG);
			case FEET -> List.of(ArmorSegment.LEFT_FOOT, ArmorSegment.RIGHT_FOOT);
			default -> List.of();
		};
	}

	/** The model bone drawn for a segment. */
	public String getBoneNameForSegment(R renderState, ArmorSegment segment) {
		return switch (segment) {
			case HEAD -> "armorHead";
			case CHEST -> "armorBody";
			case LEFT_ARM -> "armorLeftArm";
			case RIGHT_ARM -> "armorRightArm";
			case LEFT_LEG -> "armorLeftLeg";
			case RIGHT_LEG -> "armorRightLeg";
			case LEFT_FOOT -> "armorLeftBoot";
			case RIGHT_FOOT -> "armorRightBoot";
		};
	}

	public void captureDefaultRenderState(T animatable, RenderData renderData, R renderState, float partialTick) {
		if (renderState instanceof GeoRenderState g) g.addGeckolibData(CURRENT_SLOT, renderData.slot());
	}

	public void addRenderData(T animatable, RenderData renderData, R renderState, float partialTick) {
	}

	/** Fills the wearer's render state with this armor's data for the frame. */
	public R fillRenderState(T animatable, RenderData renderData, R renderState, float partialTick) {
		captureDefaultRenderState(animatable, renderData, renderState, partialTick);
		addRenderData(animatable, renderData, renderState, partialTick);
		return renderState;
	}

	/** Draws the armor for the filled state. */
	public void performRenderPass(R renderState, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
	}

	@Override
	public Identifier getTextureLocation(R renderState) {
		return model == null ? null : model.getTextureResource(renderState instanceof GeoRenderState g ? g : null);
	}
}
