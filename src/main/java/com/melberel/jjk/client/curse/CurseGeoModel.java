package com.melberel.jjk.client.curse;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.entity.curse.CurseVariants;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * GeckoLib model of a {@link CursedSpirit}: picks the kind's geo, animation and texture, with
 * Mahito's true form, Sukuna's vessel form, texture variants and the domain face overlay.
 */
public class CurseGeoModel extends DefaultedEntityGeoModel<CursedSpirit> {

    private static final DataTicket<Integer> VARIANT = DataTicket.create("jjk_curse_variant", Integer.class);
    private static final DataTicket<Boolean> DOMAIN_FACE = DataTicket.create("jjk_curse_domain_face", Boolean.class);
    /** Mahito's true form flag — carried from {@code addAdditionalStateData}. */
    private static final DataTicket<Boolean> TRUE_FORM = DataTicket.create("jjk_curse_true_form", Boolean.class);
    /** Texture existence, cached per id until {@link #clearCache}. */
    private static final Map<Identifier, Boolean> EXISTS = new HashMap<>();
    /** Humanoid body skin for the vessel form. */
    private static final Identifier VESSEL_SKIN = JJK.id("textures/entity/npc_yuji_sukuna.png");

    private final SpiritKind kind;
    /** Mahito's true form geo+animation — Mahito only. */
    private final DefaultedEntityGeoModel<CursedSpirit> trueForm;
    /** Sukuna's vessel form: own humanoid geo/animation/skin — Sukuna only. */
    private final DefaultedEntityGeoModel<CursedSpirit> vessel;

    public CurseGeoModel(SpiritKind kind) {
        super(JJK.id(kind.id));
        this.kind = kind;
        this.trueForm = kind == SpiritKind.MAHITO ? new DefaultedEntityGeoModel<>(JJK.id("mahito_true")) : null;
        this.vessel = kind == SpiritKind.SUKUNA ? new DefaultedEntityGeoModel<>(JJK.id("npc_yuji")) : null;
        // Lets the entity ask whether a kind's animation file has a domain clip.
        CursedSpirit.hasDomainAnim = CurseGeoModel::hasDomainAnim;
    }

    /** Whether this kind's animation file has a {@code domain} animation. Cached per kind. */
    private static final Map<SpiritKind, Boolean> DOMAIN_ANIM = new EnumMap<>(SpiritKind.class);

    static boolean hasDomainAnim(SpiritKind kind) {
        // Cached per kind for the rest of the session; clearCache does not reset this map, so a
        // resource reload leaves old answers in place.
        return DOMAIN_ANIM.computeIfAbsent(kind, k -> {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                    .getResource(JJK.id("geckolib/animations/entity/" + k.id + ".animation.json"));
            if (res.isEmpty()) return false;
            try (InputStream in = res.get().open()) {
                JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                return json.getAsJsonObject("animations").has("domain");
            } catch (Exception e) {
                // A malformed or missing animations object counts as having no domain clip instead
                // of failing.
                return false;
            }
        });
    }

    @Override
    public void addAdditionalStateData(CursedSpirit animatable, Object relatedObject, GeoRenderState state) {
        super.addAdditionalStateData(animatable, relatedObject, state);
        state.addGeckolibData(VARIANT, animatable.variant());
        state.addGeckolibData(DOMAIN_FACE, DomainClient.domainFace(animatable.getId()));
        // TRUE_FORM is stored only for Mahito; other kinds read the default false.
        if (trueForm != null) state.addGeckolibData(TRUE_FORM, animatable.isTrueForm());
    }

    private boolean trueForm(GeoRenderState state) {
        return trueForm != null && state.getOrDefaultGeckolibData(TRUE_FORM, false);
    }

    /** The vessel form is its own full-body model+animation — Sukuna's variant 5 only. */
    private boolean isVessel(int variant) {
        return vessel != null && variant == 5;
    }

    @Override
    public Identifier getModelResource(GeoRenderState state) {
        if (trueForm(state)) return trueForm.getModelResource(state);
        // Missing variant data reads as 0, the base form, so only an explicit 5 on Sukuna switches
        // to the vessel geo.
        return isVessel(state.getOrDefaultGeckolibData(VARIANT, 0)) ? vessel.getModelResource(state) : super.getModelResource(state);
    }

    @Override
    public Identifier getAnimationResource(CursedSpirit animatable) {
        // Reads the entity directly rather than render state, so it must agree with the TRUE_FORM
        // flag that addAdditionalStateData stores.
        if (trueForm != null && animatable.isTrueForm()) return trueForm.getAnimationResource(animatable);
        return isVessel(animatable.variant()) ? vessel.getAnimationResource(animatable) : super.getAnimationResource(animatable);
    }

    @Override
    public Identifier getTextureResource(GeoRenderState state) {
        int v = state.getOrDefaultGeckolibData(VARIANT, 0);
        if (isVessel(v)) return VESSEL_SKIN; // the human's skin
        Identifier base = trueForm(state) ? trueForm.getTextureResource(state) : super.getTextureResource(state);
        // A variant texture is used only when it exists; otherwise the base sheet stays.
        if (v > 0) {
            Identifier id = CurseVariants.texture(base, kind, v);
            // Variant 0 or less always keeps the base sheet; a missing variant file silently falls
            // back to it as well.
            if (exists(id)) base = id;
        }
        // Domain expansion: the `<base>_domain` face texture, when one exists.
        if (state.getOrDefaultGeckolibData(DOMAIN_FACE, false)) {
            // Drops the last four characters, which assumes the path ends in ".png", e.g.
            // "curse.png" becomes "curse_domain.png".
            Identifier face = base.withPath(p -> p.substring(0, p.length() - 4) + "_domain.png");
            if (exists(face)) base = face;
        }
        return base;
    }

    /** Asset existence, cached until {@link #clearCache}. */
    private static boolean exists(Identifier id) {
        // Lookups are cached, so assets added by a reload are not seen until clearCache runs.
        return EXISTS.computeIfAbsent(id,
                i -> Minecraft.getInstance().getResourceManager().getResource(i).isPresent());
    }

    /** Drop the texture-existence cache. */
    public static void clearCache() {
        EXISTS.clear();
    }
}
