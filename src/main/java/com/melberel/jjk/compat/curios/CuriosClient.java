/*
 * Registers client-side Curios renderers. register walks the HEAD ids, skips any that have no
 * registered item, and gives each remaining item its own HeadPiece with a texture path and cube
 * inflation built from the id. It then registers the inventory curse renderer. A HeadPiece builds
 * its humanoid model on the first getModel call and hides the body, arms and legs, so its texture
 * is drawn only on the head parts.
 */
package com.melberel.jjk.compat.curios;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gear.InventoryCurseRenderer;
import com.melberel.jjk.gear.Gear;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Client-side Curios rendering: head pieces and the inventory curse.
 */
public final class CuriosClient {

    /**
     * Each id is used both as the item path and as the texture file name under
     * textures/entity/equipment/humanoid/.
     */
    private static final String[] HEAD = {
            "cursed_glasses", "sorcerer_blindfold", "white_blindfold",
            "tinted_goggles", "round_sunglasses", "temple_kasa"
    };

    public static void register() {
        for (String id : HEAD) {
            Item item = BuiltInRegistries.ITEM.getValue(JJK.id(id));

            // An unregistered id resolves to air in the item registry, so checking for air skips
            // ids that have no real item.
            if (item == null || BuiltInRegistries.ITEM.getKey(item).getPath().equals("air")) {
                continue;
            }

            // One renderer per item, and the supplier below returns that same object each time, so
            // its lazily built model is reused.
            HeadPiece renderer = new HeadPiece(
                    JJK.id("textures/entity/equipment/humanoid/" + id + ".png"),
                    deformation(id)
            );

            ICurioRenderer.register(item, () -> renderer);
        }

        registerCurse();
    }

    /**
     * Gives the cube inflation for an id: "white_blindfold" ends with "blindfold" and gets 0.54,
     * "temple_kasa" gets 1.0, and "cursed_glasses" falls through to 0.58.
     */
    static float deformation(String id) {
        if (id.endsWith("blindfold")) return 0.54f;

        // The kasa is inflated further than the other head pieces.
        if (id.equals("temple_kasa")) return 1.0f;

        return 0.58f;
    }

    /**
     * Registers the curio renderer for the inventory curse, which draws only on humanoid render
     * states with a known wearer.
     */
    public static void registerCurse() {
        // Unlike the head pieces, this supplier builds a new anonymous renderer on every call.
        ICurioRenderer.register(Gear.INVENTORY_CURSE.get(), () -> new ICurioRenderer() {
            @Override
            @SuppressWarnings("unchecked")
            public <S extends LivingEntityRenderState, M extends EntityModel<? super S>> void render(
                    ItemStack stack,
                    SlotContext slotContext,
                    PoseStack poseStack,
                    SubmitNodeCollector collector,
                    int packedLight,
                    S renderState,
                    RenderLayerParent<S, M> parent,
                    EntityRendererProvider.Context context,
                    float limbSwing,
                    float partialTick
            ) {
                // Any other render state, or a slot with no entity, draws nothing.
                if (renderState instanceof HumanoidRenderState state
                        && slotContext.entity() != null) {
                    InventoryCurseRenderer.renderCurio(
                            stack, slotContext.identifier(), slotContext.entity(), state, poseStack, collector
                    );
                }
            }
        });
    }

    static final class HeadPiece implements ICurioRenderer.HumanoidRender {
        private final Identifier texture;
        private final float deformation;
        /**
         * Stays null until the first getModel call; after that, the same model is returned on
         * every call.
         */
        private HumanoidModel<HumanoidRenderState> model;

        HeadPiece(Identifier texture, float deformation) {
            this.texture = texture;
            this.deformation = deformation;
        }

        @Override
        public EntityModel<HumanoidRenderState> getModel(ItemStack stack, SlotContext slotContext) {
            if (model == null) {
                // The mesh uses the instance's deformation with no y offset, baked on a 64 by 32
                // texture layout.
                model = new HumanoidModel<>(
                        LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(deformation), 0.0f), 64, 32).bakeRoot()
                );
                model.body.visible = false;
                model.rightArm.visible = false;
                model.leftArm.visible = false;
                model.rightLeg.visible = false;
                model.leftLeg.visible = false;
            }

            return model;
        }

        @Override
        public Identifier getModelTexture(ItemStack stack, SlotContext slotContext) {
            return texture;
        }
    }

    private CuriosClient() {
    }
}
