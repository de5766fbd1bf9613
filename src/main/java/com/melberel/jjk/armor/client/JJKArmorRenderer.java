package com.melberel.jjk.armor.client;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.armor.JJKArmorItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;

/**
 * Renders JJK armor with per-variant coverage:
 * <ul>
 *   <li>{@link JJKArmorItem.Extra#SKIRT} chest pieces also render the leg segments.</li>
 *   <li>{@link JJKArmorItem.Extra#HOOD} chest pieces also render the leg and head segments.</li>
 *   <li>{@link JJKArmorItem.Extra#WAIST} leggings also render the chest segment.</li>
 * </ul>
 * Trimmable pieces get an extra armor-trim pass, and cloth bones get procedural sway.
 */
public class JJKArmorRenderer<T extends Item & GeoItem> extends GeoArmorRenderer<T, HumanoidRenderState> {

    /** Skirt chest pieces: body, arms and both legs. */
    private static final List<ArmorSegment> SKIRT_CHEST = List.of(
            ArmorSegment.CHEST,
            ArmorSegment.LEFT_ARM, ArmorSegment.RIGHT_ARM,
            ArmorSegment.LEFT_LEG, ArmorSegment.RIGHT_LEG);
    /** Hooded chest pieces: body, arms, both legs and the head. */
    private static final List<ArmorSegment> HOOD_CHEST = List.of(
            ArmorSegment.CHEST,
            ArmorSegment.LEFT_ARM, ArmorSegment.RIGHT_ARM,
            ArmorSegment.LEFT_LEG, ArmorSegment.RIGHT_LEG,
            ArmorSegment.HEAD);
    /**
     * Waist leggings: both legs plus the chest segment, so the waist part drawn from the body bone
     * renders.
     */
    private static final List<ArmorSegment> WAIST_LEGS = List.of(
            ArmorSegment.CHEST, ArmorSegment.LEFT_LEG, ArmorSegment.RIGHT_LEG);

    /** One prepared armor-trim pass: its render type and the paletted texture handle. */
    public record TrimPass(RenderType type, PalettedTextureManager.Handle handle) {
    }

    /**
     * Per-frame key carrying the prepared trim pass from state capture to the render pass; it is
     * present only when a trim was prepared.
     */
    private static final DataTicket<TrimPass> TRIM = DataTicket.create("jjk_armor_trim", TrimPass.class);

    /**
     * Selects the coverage list for each slot and whether skirt panels get posed.
     */
    private final JJKArmorItem.Extra extra;
    private final boolean trimmable;

    /**
     * One renderer instance serves every stack of its item, so only per-item settings are held as
     * fields.
     */
    public JJKArmorRenderer(T animatable, JJKArmorItem.Extra extra, boolean trimmable) {
        super(animatable);
        this.extra = extra;
        this.trimmable = trimmable;
    }

    /** Provider that lazily creates one renderer and reuses it for every stack and slot. */
    public static <I extends Item & GeoItem> GeoRenderProvider provider(I item, JJKArmorItem.Extra extra,
            boolean trimmable) {
        return new GeoRenderProvider() {
            private GeoArmorRenderer<?, ?> renderer;

            @Override
            public GeoArmorRenderer<?, ?> getGeoArmorRenderer(ItemStack stack, EquipmentSlot slot) {
                // The provider is asked per stack and slot; the same renderer is returned each
                // time after the first call.
                if (this.renderer == null) {
                    this.renderer = new JJKArmorRenderer<>(item, extra, trimmable);
                }
                return this.renderer;
            }
        };
    }

    @Override
    public List<ArmorSegment> getSegmentsForSlot(HumanoidRenderState state, EquipmentSlot slot) {
        // The order of the checks does not matter because each pair of slot and variant is
        // distinct; anything else falls back to the default segments.
        if (slot == EquipmentSlot.CHEST && this.extra == JJKArmorItem.Extra.SKIRT) {
            return SKIRT_CHEST;
        }
        if (slot == EquipmentSlot.CHEST && this.extra == JJKArmorItem.Extra.HOOD) {
            return HOOD_CHEST;
        }
        if (slot == EquipmentSlot.LEGS && this.extra == JJKArmorItem.Extra.WAIST) {
            return WAIST_LEGS;
        }
        return super.getSegmentsForSlot(state, slot);
    }

    @Override
    public void captureDefaultRenderState(T animatable, GeoArmorRenderer.RenderData data, HumanoidRenderState state, float partialTick) {
        super.captureDefaultRenderState(animatable, data, state, partialTick);
        // The trim is resolved here, before rendering, so the render pass only reads a prepared
        // handle.
        if (!this.trimmable) {
            return;
        }
        ArmorTrim trim = data.itemStack().get(DataComponents.TRIM);
        if (trim == null) {
            return;
        }
        try {
            // Leggings use the leggings trim layer and every other slot uses the humanoid one,
            // matching the vanilla armor layers.
            EquipmentClientInfo.LayerType layer = data.slot() == EquipmentSlot.LEGS
                    ? EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS
                    : EquipmentClientInfo.LayerType.HUMANOID;
            // The pattern asset path gets the layer's trim prefix, so the texture lives under that
            // folder.
            Identifier base = trim.pattern().value().assetId()
                    .withPath(path -> layer.trimAssetPrefix() + "/" + path);
            var manager = Minecraft.getInstance().getPalettedTextureManager();
            var handle = manager.getOrPrepare(base, trim.material().value().paletteId());
            var type = RenderTypes.armorTrim(
                    handle.textureLocation(), trim.pattern().value().decal());
            ((GeoRenderState) state).addGeckolibData(TRIM, new TrimPass(type, handle));
        } catch (RuntimeException e) {
            // Skip the trim overlay if its texture cannot be prepared.
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo info, OrderedSubmitNodeCollector submitNodeCollector, RenderType renderType) {
        super.submitRenderTasks(info, submitNodeCollector, renderType);
        GeoRenderState state = info.renderState();
        // A null render type means the base pass drew nothing, and the trim pass is skipped with
        // it.
        if (renderType == null || !this.trimmable || !state.hasGeckolibData(TRIM)) {
            return;
        }
        TrimPass trim = state.getGeckolibData(TRIM);
        EquipmentSlot slot = state.getGeckolibData(CURRENT_SLOT);
        BakedGeoModel model = info.model();
        // Any missing piece of state skips the overlay rather than failing mid-frame.
        if (trim == null || slot == null || model == null || model.isMissingno()) {
            return;
        }
        HumanoidRenderState hRender = (HumanoidRenderState) state;
        // The segment list matches the base pass, so the trim covers exactly the same bones (skirt
        // legs, hood head and so on).
        List<ArmorSegment> segments = getSegmentsForSlot(hRender, slot);
        int light = info.packedLight();
        int overlay = info.packedOverlay();
        int color = info.renderColor();

        submitNodeCollector.submitCustomGeometry(info.poseStack(), trim.type(),
                (pose, consumer) -> {
                    // The collector supplies its own pose; it is copied into the shared stack for
                    // the bone calls and popped afterwards so later passes see the stack
                    // unchanged.
                    PoseStack stack = info.poseStack();
                    stack.pushPose();
                    stack.last().set(pose);
                    // The wrapped consumer remaps vertex colors through the trim palette handle.
                    VertexConsumer vc = trim.handle().wrap(consumer);
                    info.renderPosed(() -> {
                        for (ArmorSegment segment : segments) {
                            model.getBone(getBoneNameForSegment(hRender, segment))
                                    .ifPresent(bone -> bone.positionAndRender(info, vc, light, overlay, color));
                        }
                    });
                    stack.popPose();
                });
    }

    // -- Procedural gear animation ------------------------------------------------------
    // Sway bones oscillate on time-based, phase-hashed sines (rotations only), and skirt
    // panels follow the base model's body lean and leg swing.

    private static final Map<BakedGeoModel, String[]> SWAY =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Bones that sway: names starting with "sway_", "spk" or "tail", plus "fringe". */
    private static String[] swayBones(BakedGeoModel model) {
        // The lookup is cached per model; the weak keys let models that are reloaded be collected.
        // Sorting gives a fixed order.
        return SWAY.computeIfAbsent(model, m -> m.boneLookup().get().keySet().stream()
                .filter(name -> name.startsWith("sway_") || name.startsWith("spk")
                        || name.startsWith("tail") || name.equals("fringe"))
                .sorted()
                .toArray(String[]::new));
    }

    private static void sway(RenderPassInfo info, BoneSnapshots snapshots) {
        BakedGeoModel geoModel = info.model();
        if (geoModel == null || geoModel.isMissingno()) {
            return;
        }
        String[] bones = swayBones(geoModel);
        if (bones.length == 0) {
            return;
        }
        HumanoidRenderState state = (HumanoidRenderState) info.renderState();
        float t = state.ageInTicks;
        float walk = state.walkAnimationSpeed;
        // A constant slow base amplitude plus a bit more while walking.
        float amp = 0.03f + 0.07f * Math.min(1f, walk);
        for (String name : bones) {
            // The phase comes from the name hash masked to 0..1023, so each bone is steady across
            // frames but out of step with the others. For example, 1000 gives a phase of about
            // 12.3 radians.
            float ph = (name.hashCode() & 1023) * 0.0123f;
            // Bones starting with "spk" swing at 40% of the normal amplitude.
            float k = name.startsWith("spk") ? 0.4f : 1f;
            float sx = k * amp * (Mth.sin(t * 0.11f + ph) + 0.5f * Mth.sin(t * 0.29f + ph * 1.7f));
            // Side-to-side runs at a different rate so the cloth drifts rather than pendulums.
            float sz = k * amp * 0.6f * Mth.sin(t * 0.083f + ph * 0.6f);
            // These are absolute rotations, so they replace any rotation the animation set on
            // these bones.
            snapshots.ifPresent(name, snap -> snap.setRotX(sx).setRotZ(sz));
        }
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo info, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(info, snapshots);
        sway(info, snapshots);
        // Only skirt and waist variants pose skirt panels; hoods only sway.
        if (this.extra == JJKArmorItem.Extra.NONE || this.extra == JJKArmorItem.Extra.HOOD) {
            return;
        }
        GeoRenderState state = info.renderState();
        HumanoidModel<?> base = state.getGeckolibData(BASE_MODEL);
        if (base == null) {
            return;
        }
        // Front panel follows the most forward leg swing, back panel the most backward one,
        // both relative to the body lean.
        float body = base.body.xRot;
        // Clamping against 0 keeps the front panel from swinging back when both legs are behind,
        // and the back panel from swinging forward when both are ahead.
        float minLeg = Math.min(0f, Math.min(base.leftLeg.xRot, base.rightLeg.xRot));
        float maxLeg = Math.max(0f, Math.max(base.leftLeg.xRot, base.rightLeg.xRot));
        float front = -(minLeg - body);
        float back = -(maxLeg - body);
        // Waist point 12 units along the leaning torso.
        float waistY = base.body.y + 12f * Mth.cos(body);
        float waistZ = base.body.z + 12f * Mth.sin(body);
        // Offset from the waist to the midpoint of the hips, rotated back into the body frame.
        float hipY = (base.leftLeg.y + base.rightLeg.y) * 0.5f;
        float hipZ = (base.leftLeg.z + base.rightLeg.z) * 0.5f;
        // With no lean (body = 0) this gives ly = waistY - hipY and lz = hipZ - waistZ.
        float ty = waistY - hipY;
        float tz = hipZ - waistZ;
        float c = Mth.cos(body);
        float s = Mth.sin(body);
        // This is a 2D rotation by the body angle, taking the offset into the torso's local frame.
        float ly = ty * c - tz * s;
        float lz = ty * s + tz * c;
        snapshots.ifPresent("skirtFront", snap -> snap.setRotX(front).setTranslation(0f, ly, lz));
        snapshots.ifPresent("skirtBack", snap -> snap.setRotX(back).setTranslation(0f, ly, lz));
    }

}
