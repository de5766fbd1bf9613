package com.melberel.jjk.client.gear;

import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.JJK;
import com.melberel.jjk.gear.CurseBond;
import com.melberel.jjk.gear.InventoryCurseItem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The inventory curse drawn as armor on its wearer (a {@link GeoArmorRenderer}). The
 * chest and waist renderers differ only in which limb segments show; the stack's
 * {@code CurseBond#pose} picks one of three model variants.
 */
public final class InventoryCurseRenderer extends GeoArmorRenderer<InventoryCurseItem, HumanoidRenderState> {

    /**
     * Both segment lists include the chest, so either renderer draws the torso part of the model.
     */
    private static final List<ArmorSegment> CHEST = List.of(ArmorSegment.CHEST, ArmorSegment.LEFT_ARM, ArmorSegment.RIGHT_ARM);
    private static final List<ArmorSegment> WAIST = List.of(ArmorSegment.CHEST, ArmorSegment.LEFT_LEG, ArmorSegment.RIGHT_LEG);

    // The stack's dye, carried as render data to pick the texture.
    private static final DataTicket<String> DYE = DataTicket.create("jjk_curse_dye", String.class);

    // One renderer per (chest/waist, variant), built on first use.
    private static final InventoryCurseRenderer[][] RENDERERS = new InventoryCurseRenderer[2][3];

    // A shared default camera state for the curio render pass.
    private static final CameraRenderState CAMERA = new CameraRenderState();

    private final boolean legs;

    /**
     * legs picks the waist segments and the legs model; pose here is already an index 0 to 2.
     */
    private InventoryCurseRenderer(boolean legs, int pose) {
        super(model(legs, pose));
        this.legs = legs;
    }

    private static GeoModel<InventoryCurseItem> model(boolean legs, int pose) {
        // Pose 0 uses the bare name; pose 1 gives suffix 2 and pose 2 gives suffix 3.
        String id = (legs ? "inventory_curse_legs" : "inventory_curse_chest") + (pose == 0 ? "" : String.valueOf(pose + 1));
        return new DefaultedGeoModel<InventoryCurseItem>(JJK.id(id)) {
            @Override
            protected String subtype() {
                return "armor"; // pose models live in models/armor/
            }
        }.withAltTexture(JJK.id("inventory_curse")).withAltAnimations(JJK.id("inventory_curse"));
    }

    static InventoryCurseRenderer get(boolean legs, int pose) {
        InventoryCurseRenderer[] row = RENDERERS[legs ? 1 : 0];
        // floorMod keeps any pose, negative or large, inside the three cached variants; pose 4
        // maps to variant 1.
        int idx = Math.floorMod(pose, row.length);
        // Renderers are built lazily and never cleared, so at most six exist.
        if (row[idx] == null) row[idx] = new InventoryCurseRenderer(legs, idx);
        return row[idx];
    }

    @Override
    public List<ArmorSegment> getSegmentsForSlot(HumanoidRenderState state, EquipmentSlot slot) {
        return legs ? WAIST : CHEST;
    }

    @Override
    public void addRenderData(InventoryCurseItem item, RenderData data, HumanoidRenderState renderState, float partialTick) {
        super.addRenderData(item, data, renderState, partialTick);
        // A stack with no dye stores an empty string, which getTextureLocation reads as the
        // default texture.
        String dye = CurseBond.dye(data.itemStack());
        ((GeoRenderState) renderState).addGeckolibData(DYE, dye == null ? "" : dye);
    }

    /** The dyed texture when the stack carries a dye, otherwise the model's default. */
    @Override
    public Identifier getTextureLocation(HumanoidRenderState state) {
        String dye = ((GeoRenderState) state).getOrDefaultGeckolibData(DYE, "");
        return dye.isEmpty()
                ? super.getTextureLocation(state)
                : JJK.id("textures/armor/inventory_curse_" + dye + ".png");
    }

    /**
     * Draws an inventory curse worn in a curio slot; stacks that are not inventory
     * curses are skipped. The belt slot, or a high pose outside the body slot, uses
     * the waist renderer.
     */
    public static void renderCurio(ItemStack stack, String slotId, LivingEntity wearer,
                                   HumanoidRenderState wearerState, PoseStack pose,
                                   SubmitNodeCollector collector) {
        if (!(stack.getItem() instanceof InventoryCurseItem item)) return;
        int idx = CurseBond.pose(stack);
        // The belt slot always uses the waist renderer; other non-body slots switch to it from
        // pose 3 up, while the body slot never does.
        boolean legs = "belt".equals(slotId) || !"body".equals(slotId) && idx >= 3;
        InventoryCurseRenderer r = get(legs, idx);
        // The equipment slot passed to the render data follows the renderer choice, keeping
        // segments and slot consistent.
        EquipmentSlot slot = legs ? EquipmentSlot.LEGS : EquipmentSlot.CHEST;
        Minecraft mc = Minecraft.getInstance();
        // The player's armor model supplies the bones, whoever wears the curio.
        if (ARMOUR == null) ARMOUR = new HumanoidModel<>(mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_ARMOR.chest()));
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Prefer the state the wearer's own renderer builds; fall back to the one passed in.
        HumanoidRenderState own = legacyStateForTest ? wearerState : ownState(wearer, wearerState, partial);
        // The fill uses the wearer's own state so limb poses match how the wearer is actually
        // drawn.
        HumanoidRenderState state = r.fillRenderState(item, new RenderData(stack, slot, wearer, ARMOUR), own, partial);
        r.performRenderPass(state, pose, collector, CAMERA);
    }

    /** Test switch: render with the state passed by the curio layer instead of the wearer's own. */
    public static boolean legacyStateForTest;

    private static HumanoidRenderState ownState(LivingEntity wearer,
            HumanoidRenderState fallback, float partial) {
        var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(wearer);
        // Any renderer whose state is not humanoid falls back to the state handed in.
        return renderer != null && renderer.createRenderState(wearer, partial) instanceof HumanoidRenderState h
                ? h : fallback;
    }

    private static HumanoidModel<HumanoidRenderState> ARMOUR;

    /** The {@link GeoRenderProvider} for the item: the slot and the stack's pose pick the renderer. */
    public static GeoRenderProvider provider(InventoryCurseItem item) {
        return new GeoRenderProvider() {
            @Override
            public GeoArmorRenderer<?, ?> getGeoArmorRenderer(ItemStack stack, EquipmentSlot slot) {
                // The LEGS slot gets the waist renderer; any other slot gets the chest one.
                return InventoryCurseRenderer.get(slot == EquipmentSlot.LEGS, CurseBond.pose(stack));
            }
        };
    }
}
