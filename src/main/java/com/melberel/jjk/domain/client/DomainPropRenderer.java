package com.melberel.jjk.domain.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.AABB;

/**
 * Renders the domain prop entities as GeckoLib models.
 *
 * <p>A prop that fails to render should vanish quietly:
 * <ul>
 *   <li>The GeckoLib render pipeline is entered ONLY when the prop's model + animation JSON can
 *       actually be found on the resource manager.</li>
 *   <li>EVERY entry point (extract / submit / the per-bone callback) is wrapped in try/catch;
 *       the first failure permanently disables that prop type and logs once.</li>
 * </ul>
 */
public class DomainPropRenderer extends GeoEntityRenderer<DomainProp, EntityRenderState> {

	/**
	 * These keys carry per-frame values on the vanilla render state; they are always written in
	 * extractRenderState, even when the GeckoLib pass is skipped.
	 */
	private static final ContextKey<Float> SCALE_KEY = new ContextKey<>(JJK.id("prop_scale"));
	private static final ContextKey<Float> TILT_KEY = new ContextKey<>(JJK.id("prop_tilt"));
	private static final ContextKey<Float> YAW_KEY = new ContextKey<>(JJK.id("prop_yaw"));

	/** Prop kinds that must never be touched again (GeckoLib failed on them). */
	private static final Set<PropKind> BROKEN = EnumSet.noneOf(PropKind.class);
	/** Asset check results per prop: positive = found at that time, negative = -time of a failed check, re-examined after a delay. */
	private static final Map<PropKind, Long> CHECKED = new EnumMap<>(PropKind.class);

	/**
	 * Fixed per renderer instance; BROKEN, CHECKED and DRIVERS are all keyed by it, so one
	 * renderer per kind shares those statics with no other kind.
	 */
	private final PropKind kind;

	private static final class Model extends DefaultedEntityGeoModel<DomainProp> {
		Model(PropKind kind) {
			super(JJK.id(kind.assetId));
		}

		@Override
		public void addAdditionalStateData(DomainProp prop, Object relatedObject, GeoRenderState state) {
			super.addAdditionalStateData(prop, relatedObject, state);
			// Each value copied here is read back only from the GeoRenderState, because the bone
			// and rotation callbacks never see the entity itself.
			state.addGeckolibData(VARIANT, prop.variant());
			state.addGeckolibData(STATE, prop.state());
			state.addGeckolibData(ID, prop.getId());
			// Age includes the partial tick so bone drivers animate smoothly between ticks, e.g.
			// tick 40 at partial 0.25 gives 40.25.
			state.addGeckolibData(AGE, prop.tickCount + state.getPartialTick());
			state.addGeckolibData(PSCALE, prop.renderScale(state.getPartialTick()));
			state.addGeckolibData(PTILT, prop.tilt());
		}

		/** Variants above 0 use per-variant textures: {@code <name>_<v>.png} beside the base. */
		@Override
		public Identifier getTextureResource(GeoRenderState state) {
			Identifier base = super.getTextureResource(state);
			int v = state.getOrDefaultGeckolibData(VARIANT, 0);
			if (v <= 0) return base;
			// Only the first ".png" spelling matters in practice; variant 2 of "foo.png" becomes
			// "foo_2.png". Variant 0 or negative keeps the base texture.
			return base.withPath(base.getPath().replace(".png", "_" + v + ".png"));
		}
	}

	public DomainPropRenderer(EntityRendererProvider.Context ctx, PropKind kind) {
		super(ctx, new Model(kind));
		this.kind = kind;
		// Props cast no shadow.
		this.shadowRadius = 0f;
		// Glowmask props get GeckoLib's standard fullbright pass over the texture's bright pixels.
		if (kind.glowmask) withRenderLayer(layer -> new AutoGlowingGeoLayer<>(layer));
	}

	private static final DataTicket<Integer> VARIANT = DataTicket.create("jjk_prop_variant", Integer.class);
	private static final DataTicket<Integer> STATE = DataTicket.create("jjk_prop_state", Integer.class);
	private static final DataTicket<Integer> ID = DataTicket.create("jjk_prop_id", Integer.class);
	private static final DataTicket<Float> PTILT = DataTicket.create("jjk_prop_tilt", Float.class);
	private static final DataTicket<Float> PSCALE = DataTicket.create("jjk_prop_scale", Float.class);
	private static final DataTicket<Float> AGE = DataTicket.create("jjk_prop_age", Float.class);

	/** Per-kind hook that poses the model's bones each frame. */
	@FunctionalInterface
	public interface BoneDriver {
		void drive(int propId, int state, float age, BoneSnapshots snapshots);
	}

	/**
	 * Kinds with no registered driver keep GeckoLib's own animated pose; registering again for a
	 * kind replaces the earlier driver.
	 */
	private static final Map<PropKind, BoneDriver> DRIVERS = new EnumMap<>(PropKind.class);

	public static void registerBoneDriver(PropKind kind, BoneDriver driver) {
		DRIVERS.put(kind, driver);
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo info, BoneSnapshots snapshots) {
		super.adjustModelBonesForRender(info, snapshots);
		BoneDriver driver = DRIVERS.get(kind);
		if (driver == null) return;
		try {
			// The defaults apply when the extract step never stored the data, for example when it
			// failed; the casts below then unbox those defaults.
			Object st = info.getOrDefaultGeckolibData(STATE, 0);
			Object id = info.getOrDefaultGeckolibData(ID, -1);
			Object age = info.getOrDefaultGeckolibData(AGE, 0f);
			driver.drive((Integer) id, (Integer) st, (Float) age, snapshots);
		} catch (RuntimeException e) {
			broken(e);  // a keyframe hiccup must freeze the pose, never kill the frame
		}
	}

	/** Has this prop type's assets and isn't permanently broken? A failed check is retried after 5 seconds, so missing assets don't hammer the resource manager every frame. */
	private boolean available() {
		if (BROKEN.contains(kind)) return false;
		// CHECKED stores now for a found asset and -now for a missing one, so the sign tells the
		// result and the magnitude tells when the check ran.
		long now = System.currentTimeMillis();
		Long last = CHECKED.get(kind);
		if (last != null && last > 0) return true;                            // asset found - cached
		// now + last equals the milliseconds since the failed check; for example, a failure at
		// 1000 stored as -1000 is retried once now reaches 6000.
		if (last != null && now + last < 5000) return false;                   // failed recently - back off (last is -timestamp of the failed check)
		ResourceManager rm = Minecraft.getInstance().getResourceManager();
		boolean ok = rm.getResource(JJK.id("geckolib/models/entity/" + kind.assetId + ".geo.json")).isPresent()
				&& rm.getResource(JJK.id("geckolib/animations/entity/" + kind.assetId + ".animation.json")).isPresent();
		// Warns only on the very first check of a kind, so the 5-second retries stay quiet.
		if (!ok && last == null) JJK.LOGGER.warn("Domain prop '{}' has no GeckoLib model/animation yet - it won't be drawn", kind.id);
		CHECKED.put(kind, ok ? now : -now);
		return ok;
	}

	private void broken(Throwable t) {
		// EnumSet.add returns false for a kind that is already broken, so each kind logs its error
		// at most once.
		if (BROKEN.add(kind)) JJK.LOGGER.error("Domain prop '{}' failed to render and is disabled until restart", kind.id, t);
	}

	@Override
	public void extractRenderState(DomainProp entity, EntityRenderState state, float partialTick) {
		// Transient refs first - always set, so even a failed/deferred frame knows the prop's state.
		state.setRenderData(SCALE_KEY, entity.renderScale(partialTick));
		state.setRenderData(TILT_KEY, entity.tilt());
		state.setRenderData(YAW_KEY, entity.getYRot(partialTick));
		// Without assets the GeckoLib state is never filled in, and submit bails out on the same
		// check.
		if (!available()) return;
		try {
			super.extractRenderState(entity, state, partialTick);
		} catch (RuntimeException e) {
			broken(e);
		}
	}

	@Override
	public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		if (!available()) return;
		// The push and pop wrap the try, so the pose stack stays balanced even when the GeckoLib
		// submit throws partway through.
		poseStack.pushPose();
		try {
			super.submit(state, poseStack, collector, camera);
		} catch (RuntimeException e) {
			broken(e);
		}
		poseStack.popPose();
	}

	@Override
	protected void applyRotations(RenderPassInfo info, PoseStack pose, float nativeScale) {
		super.applyRotations(info, pose, nativeScale);
		GeoRenderState st = info.renderState();
		float tilt = st.getOrDefaultGeckolibData(PTILT, 0f);
		// Tilt is applied after GeckoLib's own rotations, so it tips the prop about X in its
		// already yawed frame; the scale that follows also scales the tilt pivot offset.
		if (tilt != 0f) pose.rotateDegrees(Axis.XP, -tilt);
		float k = st.getOrDefaultGeckolibData(PSCALE, 1f);
		if (k != 1f) pose.scale(k, k, k);
	}

	@Override
	protected int getBlockLightLevel(DomainProp entity, BlockPos pos) {
		// Glowing prop kinds render at full block light.
		return kind.glow ? 15 : super.getBlockLightLevel(entity, pos);
	}

	@Override
	protected AABB getBoundingBoxForCulling(DomainProp entity, float partialTicks) {
		// Tilted props reach beyond the upright AABB - inflate by their height so frustum
		// culling doesn't pop them.
		double reach = entity.tilt() != 0f ? Math.max(1.5, kind.height) : 1.5;
		// The margin grows with entity scale; for an upright prop at scale 2, each side grows by 3
		// blocks.
		return super.getBoundingBoxForCulling(entity, partialTicks).inflate(reach * entity.scale());
	}
}
