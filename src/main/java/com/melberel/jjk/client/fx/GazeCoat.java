package com.melberel.jjk.client.fx;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.event.entity.CompileEntityRenderLayersEvent;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.JJK;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Draws a translucent, slightly inflated coat over entities held by the gaze
 * effect. Vanilla living renderers get it from {@code RenderLivingEvent.Post};
 * GeckoLib renderers get it through a {@link GeoRenderLayer} that stores the coat
 * strength, centre and colour in a data ticket and resubmits the model with it.
 */
public final class GazeCoat {
	static final Identifier TEX = JJK.id("textures/entity/gaze_coat.png");
	static final RenderType TYPE = RenderTypes.entityTranslucentCull(TEX);
	/** scale of the coat about the entity's centre. */
	static final float INFLATE = 1.07f;

	/** Packs {@code rgb} with alpha {@code k}, clamped to [0, 1]. */
	private static int argb(float k, int rgb) {
		// k is clamped first, so out-of-range strengths give alpha 0 or 255; for example k = 0.5
		// gives 128.
		int a = Math.round(Math.max(0f, Math.min(1f, k)) * 255f);
		// Any alpha bits already in rgb are dropped and replaced by a.
		return (a << 24) | (rgb & 0xFFFFFF);
	}

	/** inflate the model about {@code c} - the same husk on both rails. */
	static void inflate(PoseStack ps, Vec3 c) {
		Matrix4f m = ps.last().pose();
		float cx = (float) c.x;
		float cy = (float) c.y;
		float cz = (float) c.z;
		// Scales about c by building translate(c) * scale * translate(-c) and applying it after
		// the current pose, so c stays fixed while the model grows 7% around it.
		m.set(new Matrix4f().translation(cx, cy, cz).scale(INFLATE).translate(-cx, -cy, -cz).mul(m));
	}

	/** count of coats submitted, on both rails. */
	public static int drawn;

	private GazeCoat() {
	}

	public static void init() {
		NeoForge.EVENT_BUS.addListener(RenderLivingEvent.Post.class, GazeCoat::post);
		// GeckoLib renderers get the coat as an extra render layer.
		NeoForge.EVENT_BUS.addListener(CompileEntityRenderLayersEvent.class, GazeCoat::geoLayers);
	}

	private static void post(RenderLivingEvent.Post<?, ?, ?> event) {
		LivingEntityRenderState state = event.getRenderState();
		// Only entities the gaze effect holds at this render position get a coat.
		Entity target = GazeFx.heldAt(state.x, state.y, state.z, event.getPartialTick());
		if (target == null || state.isInvisible)
			return;
		float strength = GazeFx.coat(target.getId());
		// Strengths at or below 0.02 are skipped, so nearly invisible coats are never submitted.
		if (strength <= 0.02f)
			return;

		LivingEntityRenderer renderer = event.getRenderer();
		PoseStack ps = event.getPoseStack();
		ps.pushPose();
		// The centre is the pose translation plus half the bounding box height, so it uses the
		// same camera-relative space as the model.
		inflate(ps, new Vec3(ps.last().pose().m30(),
			ps.last().pose().m31() + state.boundingBoxHeight * 0.5,
			ps.last().pose().m32()));
		// the transform the body itself uses (bodyRot/scale are render-state), so the
		// coat follows the model's pose.
		ps.rotateDegrees(Axis.YP, 180f - state.bodyRot);
		// The negative x and y scale flips the model the same way the living renderer does.
		ps.scale(-state.scale, -state.scale, state.scale);
		// model root offset, as in the living entity renderer
		ps.translate(0f, -1.501f, 0f);

		// 15728880: full-bright packed light
		event.getSubmitNodeCollector().submitModel(renderer.getModel(), state, ps, TYPE,
			15728880, OverlayTexture.NO_OVERLAY, argb(strength * 0.85f, GazeFx.coatColour(target.getId())), null, 0);
		// The pop must match the push above, or the body transform leaks into later rendering of
		// this entity.
		ps.popPose();
		drawn++;
	}

	// --- GeckoLib rail ticket -------------------------------------------------

	static final DataTicket<float[]> COAT = DataTicket.create("jjk_gaze_coat", float[].class);

	private static void geoLayers(CompileEntityRenderLayersEvent event) {
		event.addLayer(new GeoCoat(event.getRenderer()));
	}

	static final class GeoCoat extends GeoRenderLayer {
		GeoCoat(GeoRenderer renderer) {
			super(renderer);
		}

		@Override
		public void addRenderData(GeoAnimatable animatable, Object relatedObject, GeoRenderState state, float partialTick) {
			if (!(animatable instanceof LivingEntity living) || living.isInvisible())
				return;
			float strength = GazeFx.coat(living.getId());
			if (strength <= 0.02f)
				return;
			// camera-relative centre of the entity's bounding box
			Vec3 centre = living.getPosition(partialTick)
				.subtract(Minecraft.getInstance().gameRenderer.mainCamera().position())
				.add(0, living.getBbHeight() * 0.5, 0);
			// Layout is [strength, x, y, z, colour]; the colour int is stored bit-for-bit as a
			// float and read back with floatToRawIntBits.
			state.addGeckolibData(COAT, new float[] {
					strength, (float) centre.x, (float) centre.y, (float) centre.z,
					Float.intBitsToFloat(GazeFx.coatColour(living.getId())) });
		}

		@Override
		public void submitRenderTask(RenderPassInfo info, SubmitNodeCollector collector) {
			// With no ticket, addRenderData skipped this entity (invisible, not living or too
			// weak), so there is no coat.
			float[] coat = (float[]) info.getOrDefaultGeckolibData(COAT, null);
			if (coat == null || !info.willRender())
				return;
			GeoRenderState state = info.renderState();
			// keep the renderer's own tint and restore it after the coat pass
			int saved = info.renderColor();
			info.poseStack().pushPose();
			inflate(info.poseStack(), new Vec3(coat[1], coat[2], coat[3]));
			// The coat tint is set through RENDER_COLOR, and the saved tint is put back below so
			// later layers are unaffected.
			state.addGeckolibData(DataTickets.RENDER_COLOR, argb(coat[0] * 0.85f, Float.floatToRawIntBits(coat[4])));
			// The renderer resubmits its own model with the coat render type under the inflated
			// pose.
			info.renderer().submitRenderTasks(info, collector, TYPE);
			info.poseStack().popPose();
			state.addGeckolibData(DataTickets.RENDER_COLOR, saved);
			drawn++;
		}
	}
}
