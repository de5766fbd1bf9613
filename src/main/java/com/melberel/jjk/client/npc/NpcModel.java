package com.melberel.jjk.client.npc;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.fx.BloodFx;
import com.melberel.jjk.client.fx.GazeFx;
import com.melberel.jjk.client.gui.SpeechBubbles;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Shared GeckoLib model for sorcerer NPCs: resource ids derive from the kind. Generic kinds
 * share the sharedModel resources and pick one of the texture variants by entity UUID.
 */
public class NpcModel extends DefaultedEntityGeoModel<SorcererNpc> {
    /**
     * Resource base name shared by generic kinds.
     */
    public static final String SHARED_SORCERER = "npc_sorcerer";
    /** Number of generic sorcerer texture variants (npc_sorcerer_0..5.png). */
    public static final int SORCERER_VARIANTS = 6;
    /**
     * Whether the alternate look is active: Panda's gorilla state, or for Gojo the lowest UUID
     * bit.
     */
    private static final DataTicket<Boolean> ALT = DataTicket.create("jjk_npc_alt_look", Boolean.class);
    private static final DataTicket<Integer> VARIANT = DataTicket.create("jjk_npc_variant", Integer.class);
    /**
     * Eased action-animation weight in 0..1, read by locomotion to damp walking and idle motion.
     */
    static final DataTicket<Float> BUSY = DataTicket.create("jjk_npc_busy", Float.class);
    // per-entity: eased busy value + last real-time stamp in seconds
    private static final Map<SorcererNpc, float[]> BUSY_EASE =
            new WeakHashMap<>();
    /** Idle-variation seed: stable per-entity [0,1) phase offset so idle motion of several
     *  NPCs doesn't run in sync. */
    static final DataTicket<Float> SEED = DataTicket.create("jjk_npc_seed", Float.class);
    // Per-expression texture swaps: the face suffix is appended to the base texture name.
    private static final DataTicket<String> FACE = DataTicket.create("jjk_npc_face", String.class);
    /** Choso's blood mark bone: hidden unless a marking action animation plays. */
    public static final DataTicket<Boolean> BLOOD_MARK = DataTicket.create("jjk_npc_blood_mark", Boolean.class);
    public static final String BLOOD_MARK_BONE = "blood_mark";
    // bare phase: model and texture swapped to the _bare resources
    static final DataTicket<Boolean> BARE = DataTicket.create("jjk_npc_bare", Boolean.class);
    // Ranta only: 0 = no gaze eyes, 1 = eye_strain, 2 = eye_blood.
    static final DataTicket<Integer> GAZE_EYES = DataTicket.create("jjk_npc_gaze_eyes", Integer.class);
    // kinds with a _domain face
    private static final Set<NpcKind> DOMAIN_FACES = EnumSet.of(
            NpcKind.GOJO, NpcKind.YUTA, NpcKind.MEGUMI, NpcKind.NAOYA, NpcKind.HAKARI,
            NpcKind.RYU, NpcKind.URO, NpcKind.HIGURUMA);
    // kinds without face overlays
    private static final Set<NpcKind> NO_FACES = EnumSet.of(
            NpcKind.PANDA, NpcKind.MECHAMARU, NpcKind.KOGANE);
    // kinds with a _sig face; others show _talk2 instead
    private static final Set<NpcKind> SIGNATURE = EnumSet.of(
            NpcKind.NAOYA, NpcKind.GOJO, NpcKind.TODO, NpcKind.HAKARI, NpcKind.YUJI,
            NpcKind.TOJI, NpcKind.NOBARA);

    /**
     * Cache of face texture ids per base texture and face suffix, so the path string is built once
     * per pair.
     */
    private final Map<Identifier, Map<String, Identifier>> faces = new HashMap<>();

    private final NpcKind kind;
    private final Identifier altModel;
    private final Identifier altTexture;
    private final Identifier bareModel;    // bare phase (null when no bare rig)
    private final Identifier bareTexture;
    private final Identifier altBareModel; // bare + alternate look
    private final Identifier altBareTexture;
    private final Identifier[] variants;

    public NpcModel(NpcKind kind) {
        // Generic kinds use the shared model name as their default resource base; others use their
        // own entity id.
        super(JJK.id(kind.isGeneric() ? kind.sharedModel() : kind.entityId()));
        this.kind = kind;
        // Alternate looks: Gojo's glasses, Panda's gorilla form.
        String alt = kind == NpcKind.GOJO ? kind.entityId() + "_glasses"
                : kind == NpcKind.PANDA ? kind.entityId() + "_gorilla" : null;
        // alt is null for every kind but Gojo and Panda, so altModel and altTexture are null
        // elsewhere.
        this.altModel = alt == null ? null : buildFormattedModelPath(JJK.id(alt));
        this.altTexture = alt == null ? null : buildFormattedTexturePath(JJK.id(alt));
        // bare rig (Gojo only)
        boolean gojo = kind == NpcKind.GOJO;
        this.bareModel = gojo ? buildFormattedModelPath(JJK.id(kind.entityId() + "_bare")) : null;
        this.bareTexture = gojo ? buildFormattedTexturePath(JJK.id(kind.entityId() + "_bare")) : null;
        // Only built for Gojo, where alt is always non-null, so these paths never contain "null".
        this.altBareModel = gojo ? buildFormattedModelPath(JJK.id(alt + "_bare")) : null;
        this.altBareTexture = gojo ? buildFormattedTexturePath(JJK.id(alt + "_bare")) : null;
        // Non-generic kinds get an empty array, which getTextureResource uses to skip variant
        // selection.
        this.variants = kind.isGeneric() ? new Identifier[SORCERER_VARIANTS] : new Identifier[0];
        for (int i = 0; i < variants.length; i++)
            variants[i] = buildFormattedTexturePath(JJK.id(kind.sharedModel() + "_" + i));
    }

    // player-shaped rigs fall back to the shared npc_b13 animation file
    private final Identifier[] playerAnimationFallbacks =
            { buildFormattedAnimationPath(JJK.id("npc_b13")) };

    @Override
    public Identifier[] getAnimationResourceFallbacks(SorcererNpc animatable) {
        // Only player-shaped kinds get the npc_b13 fallback; others use the default fallbacks.
        return kind.playerShaped() ? playerAnimationFallbacks
                : super.getAnimationResourceFallbacks(animatable);
    }

    @Override
    public void addAdditionalStateData(SorcererNpc animatable, Object relatedObject, GeoRenderState state) {
        super.addAdditionalStateData(animatable, relatedObject, state);
        if (altModel != null)
            state.addGeckolibData(ALT, kind == NpcKind.PANDA ? animatable.isGorilla()
                    : (animatable.getUUID().getLeastSignificantBits() & 1L) == 1L);
        // VARIANT is only stored for generic kinds, the only ones with variant textures.
        if (variants.length > 0) state.addGeckolibData(VARIANT, variantOf(animatable));
        state.addGeckolibData(BUSY, busy(animatable));
        if (kind == NpcKind.CHOSO) state.addGeckolibData(BLOOD_MARK, bloodMarkActive(animatable));
        if (bareModel != null) state.addGeckolibData(BARE, animatable.unveiled());
        if (kind == NpcKind.RANTA) state.addGeckolibData(GAZE_EYES,
                BloodFx.on()
                        ? GazeFx.eyeState(animatable.getId()) : 0);
        // Seed uses UUID bits 11 and up, modulo 1000, scaled into [0, 0.999]: a masked value of
        // 2500 gives 0.5.
        state.addGeckolibData(SEED, (animatable.getUUID().getLeastSignificantBits() >>> 11)
                % 1000 / 1000f);
        if (!NO_FACES.contains(kind)) {
            String face = SpeechBubbles.face(animatable.getId(), kind.name());
            // A _domain face overrides any face chosen before it for kinds in DOMAIN_FACES.
            if (face.equals("_sig") && !SIGNATURE.contains(kind)) face = "_talk2"; // no signature face for this kind
            if (DOMAIN_FACES.contains(kind) && DomainClient.domainFace(animatable.getId()))
                face = "_domain";
            state.addGeckolibData(FACE, face);
        }
    }

    /** Stable texture variant of a generic sorcerer, mixed from its UUID. */
    public static int variantOf(SorcererNpc npc) {
        // Mixing both UUID halves spreads variants; floorMod keeps the result in 0..5 even when
        // the long overflows or is negative.
        long h = npc.getUUID().getMostSignificantBits() * 31
                + (npc.getUUID().getLeastSignificantBits() >>> 7);
        return java.lang.Math.floorMod(h, SORCERER_VARIANTS);
    }

    /** True while a triggered "special" or "c_*" animation plays on the action controller. */
    public static boolean bloodMarkActive(SorcererNpc npc) {
        // Looks up the controller named action; a missing controller means no blood mark.
        AnimationController<?> c = npc.getAnimatableInstanceCache().getManagerForId(npc.getId())
                .getAnimationControllers().get("action");
        if (c == null || !c.isPlayingTriggeredAnimation() || c.hasAnimationFinished()) return false;
        RawAnimation a = c.getCurrentRawAnimation();
        // Only the first stage's name is checked.
        if (a == null || a.getStageCount() == 0) return false;
        String n = a.getAnimationStages().get(0).animationName();
        return n.equals("special") || n.startsWith("c_");
    }

    /** Action-controller activity (1 while a triggered animation plays) eased with
     *  asymmetric exponential smoothing; dt is clamped to 0.25 s. */
    private static float busy(SorcererNpc npc) {
        // Same controller as the blood mark check; a missing controller gives target 0.
        AnimationController<?> c = npc.getAnimatableInstanceCache().getManagerForId(npc.getId())
                .getAnimationControllers().get("action");
        float target = (c != null && c.isPlayingTriggeredAnimation()
                && !c.hasAnimationFinished()) ? 1f : 0f;
        // Per-entity state lives in a WeakHashMap so unloaded NPCs drop out with their entities.
        float[] e = BUSY_EASE.computeIfAbsent(npc, k -> new float[2]);
        // real-time stamp in seconds, wrapped to keep float precision
        float now = (float) ((System.nanoTime() / 1_000_000_000.0) % 100_000.0);
        // A zero stamp marks first use and assumes a 50 ms step; negative gaps, such as after the
        // 100000 s wrap, clamp to 0.
        float dt = e[1] == 0 ? 0.05f : Mth.clamp(now - e[1], 0f, 0.25f);
        e[1] = now;
        float rate = target > e[0] ? 14f : 4.5f; // time constant: enter ~70 ms / leave ~220 ms
        // Exponential approach: with rate 14 and dt 0.05, the value moves about 50% of the way to
        // the target.
        e[0] = Mth.clamp(e[0] + (target - e[0]) * (1f - (float) Math.exp(-rate * dt)), 0f, 1f);
        return e[0];
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        // Bare takes priority over the alternate look; Gojo bare plus glasses uses the combined
        // bare rig.
        boolean alt = altModel != null && renderState.getOrDefaultGeckolibData(ALT, false);
        if (bareModel != null && renderState.getOrDefaultGeckolibData(BARE, false))
            return alt ? altBareModel : bareModel;
        return alt ? altModel : super.getModelResource(renderState);
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        Identifier base;
        // For generic kinds the variant texture takes precedence over bare and alt textures;
        // floorMod keeps any stored value in range.
        if (variants.length > 0)
            base = variants[java.lang.Math.floorMod(renderState.getOrDefaultGeckolibData(VARIANT, 0),
                    variants.length)];
        else if (bareTexture != null && renderState.getOrDefaultGeckolibData(BARE, false))
            base = renderState.getOrDefaultGeckolibData(ALT, false) ? altBareTexture : bareTexture;
        else if (altTexture != null && renderState.getOrDefaultGeckolibData(ALT, false))
            base = altTexture;
        else base = super.getTextureResource(renderState);
        String face = renderState.getOrDefaultGeckolibData(FACE, "");
        // No face data, or kinds in NO_FACES, return the base texture unchanged.
        if (face.isEmpty()) return base;
        // face texture: base path with the face suffix inserted before ".png"
        return faces.computeIfAbsent(base, b -> new HashMap<>())
                .computeIfAbsent(face, f -> base.withPath(p -> p.substring(0, p.length() - 4) + f + ".png"));
    }

    public NpcKind kind() { return kind; }
}
