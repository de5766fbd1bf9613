/*
 * Registers a GeckoLib renderer for every NpcKind when the mod bus fires the renderer-registration
 * event, and adjusts the renderer per kind. Each render runs in two phases. In extraction, layers
 * copy values from the live entity into DataTickets on the render state: grip class, glow
 * intensity and afterimage offsets. In submission, those same tickets are read back without the
 * entity. Per-pass bone tweaks handle locomotion, hidden bones and head rotation. The static
 * glowmask cache and SorcererNpc.playerGait are shared by all renderers.
 */
package com.melberel.jjk.client.npc;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.geckolib.renderer.layer.builtin.ItemArmorGeoLayer;
import com.geckolib.renderer.layer.builtin.ItemInHandGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.SixEyes;
import com.melberel.jjk.client.anim.Locomotion;
import com.melberel.jjk.client.anim.Motion;
import com.melberel.jjk.client.fx.GeoOutline;
import com.melberel.jjk.client.fx.ProjectionGhosts;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client wiring for the sorcerer NPCs: one registerEntityRenderer per kind, each with the
 * shared {@link NpcModel}, the glow layer, the held-item layer and (where configured) an
 * afterimage layer or a worn-item layer.
 */
public final class NpcClientSetup {
    /**
     * Written in the glow layer's addRenderData and read back in its getBrightness, so both phases
     * must use this same ticket.
     */
    private static final DataTicket<Float> INTENSITY = DataTicket.create("jjk_npc_intensity", Float.class);
    /**
     * Caches both present and missing results per kind, so each texture lookup happens at most
     * once until the next registration clears it.
     */
    private static final Map<NpcKind, Boolean> HAS_GLOWMASK = new EnumMap<>(NpcKind.class);

    // Grip class of a held item
    static final int GRIP_NONE = 0, GRIP_STAFF = 1, GRIP_BLADE = 2, GRIP_HEAVY = 3;
    // Extra X rotation (degrees) applied to a held item per grip class.
    static float GRIP_STAFF_DEG = 80f, GRIP_BLADE_DEG = 35f, GRIP_HEAVY_DEG = 70f;
    /**
     * Filled from the entity's two hands during extraction and read in submitItemStackRender,
     * which chooses between the two tickets by bone name.
     */
    static final DataTicket<Integer> GRIP_MAIN = DataTicket.create("jjk_grip_main", Integer.class);
    static final DataTicket<Integer> GRIP_OFF = DataTicket.create("jjk_grip_off", Integer.class);
    /**
     * The order of checks decides overlaps: a path ending in spear or staff wins even if the item
     * is also tagged as a sword. Only the registry path is compared, so the namespace is ignored.
     * Example: iron_sword misses the suffix, bow and mace checks and then matches ItemTags.SWORDS,
     * giving GRIP_BLADE.
     */
    static int grip(ItemStack held) {
        // Returns before the registry lookup, so an empty hand always yields GRIP_NONE.
        if (held.isEmpty()) return GRIP_NONE;
        String id = BuiltInRegistries.ITEM.getKey(held.getItem()).getPath();
        if (id.endsWith("spear") || id.endsWith("staff")) return GRIP_STAFF;
        // vanilla bow grips like the spear
        if (held.is(Items.BOW)) return GRIP_STAFF;
        // mace: heavy grip
        if (held.is(Items.MACE)) return GRIP_HEAVY;
        if (held.is(ItemTags.SWORDS) || held.is(ItemTags.AXES)) return GRIP_BLADE;
        // Anything outside these checks is drawn with the stock item transform and no extra
        // rotation.
        return GRIP_NONE;
    }

    // Bones that carry the main-hand and off-hand items.
    public static final String HELD_BONE = "item_r", OFF_BONE = "item_l";

    /**
     * Must be called with the mod event bus before the registration event fires, or no NPC kind
     * gets a renderer.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(NpcClientSetup::onRenderers);
    }

    private static void onRenderers(EntityRenderersEvent.RegisterRenderers e) {
        HAS_GLOWMASK.clear(); // resources may reload; re-check textures lazily
        for (NpcKind kind : NpcKind.values()) {
            // Computed once per kind outside the factory, so every renderer the factory builds
            // captures the same values.
            boolean playerShaped = kind.playerShaped();
            Locomotion.Gait gait = Locomotion.Gait.of(kind);
            e.registerEntityRenderer(NpcSetup.type(kind), ctx -> {
                // Each kind gets its own anonymous subclass whose bone adjustments branch on the
                // captured kind.
                var renderer = new GeoEntityRenderer<SorcererNpc, LivingEntityRenderState>(ctx, new NpcModel(kind)) {
                    @Override
                    public void adjustModelBonesForRender(RenderPassInfo pass, BoneSnapshots bones) {
                    // Only living render states carry the xRot and yRot used below; any other
                    // state skips every adjustment.
                    if (pass.renderState() instanceof LivingEntityRenderState st) {
                        if (playerShaped) {
                            // The flag is static and nothing here resets it, so one motion frame
                            // on any player-shaped NPC switches all of them for the rest of the
                            // session.
                            if (!SorcererNpc.playerGait && Motion.get(st) != Motion.Frame.NONE)
                                SorcererNpc.playerGait = true; // any motion frame seen once switches all NPCs to the player gait
                            // locomotion and idle smoothing, damped by the action-animation weight
                            float busy = pass.renderState().getOrDefaultGeckolibData(NpcModel.BUSY, 0f);
                            // BUSY defaults to 0 when unset, which gives undamped locomotion.
                            Locomotion.applyToGeo(st, bones, busy);
                            // With no SEED stored, every NPC uses phase 0.
                            Locomotion.naturalize(st, bones, busy,
                                    pass.renderState().getOrDefaultGeckolibData(NpcModel.SEED,
                                            0f), gait);
                        }
                        // blood mark bone only shown while a marking animation plays
                        if (kind == NpcKind.CHOSO) {
                            boolean bleeding = pass.renderState()
                                    .getOrDefaultGeckolibData(NpcModel.BLOOD_MARK, false);
                            // ifPresent leaves rigs without this bone untouched. When the bone is
                            // shown, its scale is reset to 1.
                            bones.ifPresent(NpcModel.BLOOD_MARK_BONE, b -> {
                                b.skipRender(!bleeding);
                                if (bleeding) b.setScale(1, 1, 1);
                            });
                        }
                        // the staff bone is hidden; its animated rotation is forwarded to the
                        // main-hand item bone so the held staff follows the animation
                        if (kind == NpcKind.KASHIMO) {
                            bones.ifPresent("staff", b -> {
                                // The rotation is read before the bone is hidden and is added on
                                // top of whatever rotation the item bone already has.
                                float rx = b.getRotX(), ry = b.getRotY(), rz = b.getRotZ();
                                b.skipRender(true);
                                bones.ifPresent(HELD_BONE, i -> i
                                        .setRotX(i.getRotX() + rx)
                                        .setRotY(i.getRotY() + ry)
                                        .setRotZ(i.getRotZ() + rz));
                            });
                        }
                        // gaze eyes: 1 = eye_strain, 2 = eye_blood, otherwise both hidden
                        if (kind == NpcKind.RANTA) {
                            // An unset GAZE_EYES reads as 0, so both eye bones stay hidden.
                            int gaze = pass.renderState().getOrDefaultGeckolibData(NpcModel.GAZE_EYES, 0);
                            bones.ifPresent("eye_strain", b -> { b.skipRender(gaze != 1); if (gaze == 1) b.setScale(1, 1, 1); });
                            bones.ifPresent("eye_blood", b -> { b.skipRender(gaze != 2); if (gaze == 2) b.setScale(1, 1, 1); });
                        }
                        // cancel the entity's look rotation on the head bone so the animated head pose wins
                        bones.ifPresent("head", b -> b
                                .setRotX(b.getRotX() - st.xRot * Mth.DEG_TO_RAD)
                                .setRotY(b.getRotY() - st.yRot * Mth.DEG_TO_RAD));
                    }
                }
                };
                // Layers are added in this order: glow, afterimages for two kinds, held items,
                // then worn items for one kind.
                renderer.withRenderLayer(r -> glowLayer(r, kind));
                if (kind == NpcKind.NAOYA || kind == NpcKind.NAOBITO)
                    renderer.withRenderLayer(r -> afterimageLayer(r, kind));
                // A null off-hand bone means only the main-hand bone receives an item.
                renderer.withRenderLayer(r -> heldItemLayer(ctx, r, null));
                if (kind == NpcKind.TOJI)
                    renderer.withRenderLayer(r -> wornCurseLayer(ctx, r));
                return renderer;
            });
        }
    }

    /**
     * Held items via the stock {@code ItemInHandGeoLayer} on {@link #HELD_BONE} (and
     * {@code offBone} when non-null), each rotated by the grip class of the held item.
     */
    private static GeoRenderLayer heldItemLayer(EntityRendererProvider.Context ctx,
                                                  GeoEntityRenderer renderer, String offBone) {
        return new ItemInHandGeoLayer(ctx, renderer, HELD_BONE, offBone) {
            @Override public void addPerBoneRender(RenderPassInfo info,
                                                   BiConsumer consumer) {
                // skip rigs without a held-item bone
                if (info.model().getBone(HELD_BONE).isEmpty()) return;
                // Only reached when the rig has the held-item bone.
                super.addPerBoneRender(info, consumer);
            }
            @Override
            protected List getRelevantBones(LivingEntity entity,
                    Object animatable, GeoRenderState state, float partialTick) {
                // Grips are taken from the live entity during extraction because the later submit
                // call only sees the render state.
                state.addGeckolibData(GRIP_MAIN, grip(entity.getMainHandItem()));
                state.addGeckolibData(GRIP_OFF, grip(entity.getOffhandItem()));
                return super.getRelevantBones(entity, animatable, state, partialTick);
            }
            @Override
            protected void submitItemStackRender(PoseStack poseStack,
                    GeoBone bone, ItemStackRenderState stack,
                    ItemDisplayContext displayContext,
                    GeoRenderState renderState, SubmitNodeCollector collector,
                    int light) {
                // The HELD_BONE name selects the main-hand grip and any other bone reads the
                // off-hand grip. A missing value falls back to GRIP_NONE.
                int g = renderState.getOrDefaultGeckolibData(
                        bone.name().equals(HELD_BONE) ? GRIP_MAIN : GRIP_OFF, GRIP_NONE);
                // The push/pop pair keeps the grip rotation from leaking into later submissions on
                // the same pose stack.
                poseStack.pushPose();
                // GRIP_NONE has no case, so the item keeps the stock transform. Example: a staff
                // turns 80 degrees about positive X before the stock item render.
                switch (g) {
                    case GRIP_STAFF -> poseStack.rotateDegrees(Axis.XP, GRIP_STAFF_DEG);
                    case GRIP_BLADE -> poseStack.rotateDegrees(Axis.XP, GRIP_BLADE_DEG);
                    case GRIP_HEAVY -> poseStack.rotateDegrees(Axis.XP, GRIP_HEAVY_DEG);
                }
                super.submitItemStackRender(poseStack, bone, stack, displayContext, renderState, collector, light);
                poseStack.popPose();
            }
        };
    }

    // Worn items on Toji, pinned to the body bone.
    private static GeoRenderLayer wornCurseLayer(EntityRendererProvider.Context ctx,
                                                 GeoEntityRenderer renderer) {
        return new ItemArmorGeoLayer(renderer, ctx) {
            protected List getRelevantBones(RenderPassInfo pass) {
                // A single entry for the bone named body, so every worn item handled by this layer
                // is drawn there.
                return List.of(RenderData.body("body"));
            }
            @Override
            protected void submitGeckoLibArmorRender(RenderPassInfo pass,
                    SubmitNodeCollector collector,
                    RenderData data, GeoBone bone,
                    ItemStack stack,
                    GeoArmorRenderer armour) {
                // raise the worn items along the body bone
                pass.poseStack().pushPose();
                // A fixed Y offset is pushed before the stock armor render and popped afterwards,
                // so it affects only this item.
                pass.poseStack().translate(0, 0.7617187499999999, 0);
                super.submitGeckoLibArmorRender(pass, collector, data, bone, stack, armour);
                pass.poseStack().popPose();
            }
        };
    }

    private static boolean hasGlowmask(NpcKind kind) {
        // Generic kinds check the variant-0 glowmask of their shared model, so all of their
        // texture variants follow that one file. Other kinds check entityId plus _glowmask.png. A
        // missing file is cached as false.
        return HAS_GLOWMASK.computeIfAbsent(kind, k -> Minecraft.getInstance()
                .getResourceManager()
                .getResource(JJK.id("textures/entity/"
                        + (k.isGeneric() ? k.sharedModel() + "_0" : k.entityId()) + "_glowmask.png")).isPresent());
    }

    /** Afterimage offsets (up to three) and their alphas, filled by {@link ProjectionGhosts}. */
    static final DataTicket<Vec3[]> GHOSTS = DataTicket.create("jjk_ghosts", Vec3[].class);
    /**
     * Per-slot alpha values whose indices line up with the GHOSTS offsets.
     */
    static final DataTicket<int[]> GHOST_ALPHA = DataTicket.create("jjk_ghost_alpha", int[].class);

    /** Trailing afterimages for Naoya/Naobito: the posed model is re-submitted with a
     *  translucent emissive ghost texture, shifted by each afterimage offset. */
    private static GeoRenderLayer afterimageLayer(GeoEntityRenderer renderer, NpcKind kind) {
        // The ghost texture path comes from the kind's id and is resolved once per renderer
        // instance.
        Identifier ghostTex = JJK.id("textures/entity/npc_" + kind.id + "_ghost.png");
        return new GeoRenderLayer(renderer) {
            public void addRenderData(GeoAnimatable animatable, Object relatedObject,
                                                GeoRenderState state, float partialTick) {
                if (!(animatable instanceof SorcererNpc npc)) return;
                // Three slots, passed as an output array for ProjectionGhosts.ghosts to fill.
                int[] alpha = new int[3];
                Vec3[] ghosts = ProjectionGhosts.ghosts(npc, partialTick, alpha);
                // When there are no ghosts, neither ticket is stored, and submitRenderTask reads
                // its null default and draws nothing.
                if (ghosts != null) {
                    state.addGeckolibData(GHOSTS, ghosts);
                    state.addGeckolibData(GHOST_ALPHA, alpha);
                }
                // outline tint while ProjectionGhosts reports the NPC as outlined
                if (ProjectionGhosts.outlined(npc) && state instanceof EntityRenderState es)
                    es.outlineColor = 0x6FB6FF;
            }
            public void submitRenderTask(RenderPassInfo info, SubmitNodeCollector collector) {
                Vec3[] ghosts = info.getOrDefaultGeckolibData(GHOSTS, null);
                if (ghosts == null) return;
                // Each ghost reuses the already posed bones and only swaps in the ghost texture's
                // translucent emissive type.
                RenderType type = RenderTypes.entityTranslucentEmissive(ghostTex);
                for (Vec3 off : ghosts) {
                    if (off == null) continue; // no afterimage in this slot
                    info.poseStack().pushPose();
                    // Every non-null slot shifts a pushed pose by its offset and re-submits the
                    // whole model. Popping afterwards makes the next slot start from the unshifted
                    // pose. Three non-null offsets therefore add three extra model submissions.
                    ProjectionGhosts.shiftWorld(info.poseStack(), off);
                    info.renderer().submitRenderTasks(info, collector, type);
                    info.poseStack().popPose();
                }
            }
        };
    }

    private static GeoRenderLayer glowLayer(GeoEntityRenderer renderer,
                                                                                     NpcKind kind) {
        return new AutoGlowingGeoLayer(renderer) {
            @Override
            public void addRenderData(GeoAnimatable animatable, Object relatedObject,
                                      GeoRenderState renderState, float partialTick) {
                // Stays 0 when the NPC lacks the SORCERER attachment, which gives no glow
                // brightness.
                float intensity = 0f;
                if (animatable instanceof SorcererNpc npc && npc.hasData(ModAttachments.SORCERER))
                    intensity = npc.getData(ModAttachments.SORCERER).intensity();
                renderState.addGeckolibData(INTENSITY, intensity);
                // Runs for every animatable passing through this layer, whatever the intensity.
                SixEyes.outline(animatable, renderState);
            }
            // Block light is round(15 × min(1, intensity × 1.2)) and sky light is fixed at 15.
            // Example: intensity 0.5 gives 0.6, which rounds to 9. Any intensity from about 0.84
            // upward reaches 15.
            protected int getBrightness(GeoRenderState state) {
                float intensity = state.getOrDefaultGeckolibData(INTENSITY, 0f);
                // BARE is only stored for models with a bare rig, so other kinds never take this
                // branch.
                if (state.getOrDefaultGeckolibData(NpcModel.BARE, false)) intensity = 1f; // bare phase glows fully
                return LightCoordsUtil.pack(
                        java.lang.Math.round(15 * java.lang.Math.min(1f, intensity * 1.2f)), 15);
            }
            @Override
            public void submitRenderTask(RenderPassInfo info, SubmitNodeCollector collector) {
                // only kinds with a glowmask texture render the glow pass
                if (hasGlowmask(kind)) super.submitRenderTask(info, collector);
                // The outline is submitted even when the glow pass is skipped for lack of a
                // glowmask.
                GeoOutline.submit(info, collector);
            }
        };
    }

    /**
     * A private constructor with all members static, so the class is never instantiated.
     */
    private NpcClientSetup() {}
}
