package com.melberel.jjk.domain.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.AnimeTechFx;
import com.melberel.jjk.client.fx.CeVision;
import com.melberel.jjk.client.fx.FxRender;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.opening.BurstRenderer;
import com.melberel.jjk.domain.client.opening.BurstRenderers;
import com.melberel.jjk.domain.client.opening.ImplodeRenderer;
import com.melberel.jjk.domain.client.shell.AnimeSky;
import com.melberel.jjk.domain.client.shell.SectorClip;
import com.melberel.jjk.domain.client.shell.ShellCtx;
import com.melberel.jjk.domain.client.shell.ShellPainters;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.AbstractEndPortalRenderer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The visible domain shell, drawn in the submit stage. The dome is tessellated: its vertex colours
 * blend the {@code skyTop} overhead with the {@code horizon} band, smoothstep'd toward the rim.
 */
public final class DomainShellRenderer {

    /** Opaque flat fill for the dome. */
    public static final RenderPipeline FLAT_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(JJK.id("pipeline/domain_shell"))
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false)
            .build();
    /** Depth-tested additive glow that writes no depth: solid surfaces still hide it. */
    public static final RenderPipeline GLOW_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(JJK.id("pipeline/domain_glow"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();
    /** Additive glow with the depth comparison reversed; writes no depth. */
    public static final RenderPipeline GLOW_DEPTH_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(JJK.id("pipeline/glow_depth"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();
    /** Translucent blend with the depth comparison reversed; writes no depth. */
    public static final RenderPipeline TRANSLUCENT_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(JJK.id("pipeline/domain_translucent"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();
    /** Textured quads with the snippet's own blending; depth comparison reversed, no depth write. */
    public static final RenderPipeline TEX_ALPHA_PIPELINE = RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
            .withLocation(JJK.id("pipeline/domain_tex_alpha"))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();
    /** Additive textured glow; depth comparison reversed, no depth write. */
    public static final RenderPipeline TEX_GLOW_PIPELINE = RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
            .withLocation(JJK.id("pipeline/domain_tex_glow"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();
    /** End-portal look with 15 portal layers. */
    public static final RenderPipeline PORTAL_PIPELINE = RenderPipeline.builder(RenderPipelines.END_PORTAL_SNIPPET)
            .withLocation(JJK.id("pipeline/domain_portal"))
            .withShaderDefine("PORTAL_LAYERS", 15)
            .withCull(false)
            .build();
    /** End-gateway look with 16 portal layers. */
    public static final RenderPipeline GATEWAY_PIPELINE = RenderPipeline.builder(RenderPipelines.END_PORTAL_SNIPPET)
            .withLocation(JJK.id("pipeline/domain_gateway"))
            .withShaderDefine("PORTAL_LAYERS", 16)
            .withCull(false)
            .build();

    public static final RenderType FLAT = RenderType.create("jjk_domain_shell",
            RenderSetup.builder(FLAT_PIPELINE).createRenderSetup());
    /** Depth-tested additive emissive pass. */
    public static final RenderType GLOW = RenderType.create("jjk_domain_glow",
            RenderSetup.builder(GLOW_PIPELINE).createRenderSetup());
    /** Like {@link #GLOW} but with the depth test reversed. */
    public static final RenderType GLOW_DEPTH = RenderType.create("jjk_domain_glow_depth",
            RenderSetup.builder(GLOW_DEPTH_PIPELINE).createRenderSetup());
    /** Translucent overlay with the depth test reversed. */
    public static final RenderType TRANSLUCENT = RenderType.create("jjk_domain_translucent",
            RenderSetup.builder(TRANSLUCENT_PIPELINE).createRenderSetup());
    /** Textured render types, cached per texture and blend mode. */
    private static final Map<String, RenderType> TEXTURED = new HashMap<>();

    public static RenderType textured(Identifier texture, boolean additive) {
        // The "+" suffix keeps additive and alpha variants of the same texture under separate
        // keys.
        String key = texture + (additive ? "+" : "");
        // The render type name uses the cache size when the entry is created, so each new texture
        // and blend combination gets a distinct name.
        return TEXTURED.computeIfAbsent(key, k -> RenderType.create("jjk_domain_tex_" + TEXTURED.size(),
                RenderSetup.builder(additive ? TEX_GLOW_PIPELINE : TEX_ALPHA_PIPELINE)
                        .withTexture("Sampler0", texture)
                        .createRenderSetup()));
    }
    private static final RenderType PORTAL = RenderType.create("jjk_domain_portal",
            RenderSetup.builder(PORTAL_PIPELINE)
                    .withTexture("Sampler0", AbstractEndPortalRenderer.END_SKY_LOCATION)
                    .withTexture("Sampler1", AbstractEndPortalRenderer.END_PORTAL_LOCATION)
                    .createRenderSetup());
    private static final RenderType GATEWAY = RenderType.create("jjk_domain_gateway",
            RenderSetup.builder(GATEWAY_PIPELINE)
                    .withTexture("Sampler0", AbstractEndPortalRenderer.END_SKY_LOCATION)
                    .withTexture("Sampler1", AbstractEndPortalRenderer.END_PORTAL_LOCATION)
                    .createRenderSetup());

    /** Surface shimmer amplitude and time for the CURRENT shell; set per shell, read per vertex. */
    private static float wobbleAmp, wobbleTime;
    /** Boundary swelling is disabled. */
    private static final boolean SWELL = false;

    /** Cached star fields of the cosmos look, keyed by domain seed. */
    private static final Map<Long, float[]> STARS;
    /** Floats per star: direction xyz, size, brightness, tint, twinkle speed, twinkle phase. */
    private static final int STAR_FIELDS = 8;
    /** Stars spread over the upper sky. */
    private static final int STAR_COUNT = 1500;
    /** Stars clustered along the galactic band. */
    private static final int BAND_STARS = 900;
    /** Normal of the galactic band's plane. */
    private static final Vector3f BAND_N;

    /** Ticks after the burst that the cosmos warp runs at full strength, then fades over {@link #WARP_FADE}. */
    static final int WARP_TICKS = 144;
    static final int WARP_FADE = 20;

    static {
        // The cosmos look registers through the same painter registry as any other look
        ShellPainters.register(ShellLook.COSMOS, ctx -> cosmos(ctx.d, ctx.pt, ctx.rr, ctx.poseStack(), ctx.collector(), ctx.yClip, ctx.vis), true);
        STARS = new HashMap<>();
        BAND_N = new Vector3f(0.35f, 0.62f, 0.7f).normalize();
    }

    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(FLAT_PIPELINE);
        event.registerPipeline(GLOW_PIPELINE);
        event.registerPipeline(GLOW_DEPTH_PIPELINE);
        event.registerPipeline(TRANSLUCENT_PIPELINE);
        event.registerPipeline(TEX_ALPHA_PIPELINE);
        event.registerPipeline(TEX_GLOW_PIPELINE);
        event.registerPipeline(PORTAL_PIPELINE);
        event.registerPipeline(GATEWAY_PIPELINE);
    }

    private static RenderType type(ShellLook look) {
        return switch (look) {
            case END_PORTAL -> PORTAL;
            case END_GATEWAY -> GATEWAY;
            default -> FLAT;
        };
    }

    /** Linear RGB blend of two 0xRRGGBB colours; the result is opaque. */
    static int lerpColor(int a, int b, float t) {
        // t outside 0..1 is clamped, so the result never leaves the range between the two colours.
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        // The inputs' alpha bytes are ignored; the result always has alpha 0xFF.
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** 0xAARRGGBB for this renderer's vertex colours: rgb as-is, alpha 0..1 clamped to a byte. */
    private static int argb(int rgb, float alpha) {
        // Alpha is clamped after scaling, so values outside 0..1 saturate; for example 0.5 gives
        // 127.
        return Mth.clamp((int) (alpha * 255f), 0, 255) << 24 | (rgb & 0x00FFFFFF);
    }

    static void submit(SubmitCustomGeometryEvent event) {
        // A failing draw must not take the frame down
        ClientGuard.pose("DomainShellRenderer.submit", event.getPoseStack(), event, e -> submitBody(e));
    }

    private static void submitBody(SubmitCustomGeometryEvent event) {
        Collection<DomainClient.ClientDomain> domains = DomainClient.domains();
        if (domains.isEmpty()) return;
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        // Every domain in this frame draws through this collector.
        SubmitNodeCollector collector = FxRender.afterWater(event.getSubmitNodeCollector());
        for (DomainClient.ClientDomain d : domains) {
            Vec3 c = d.visualCenter(pt);
            poseStack.pushPose();
            poseStack.translate(c.x - cam.x, c.y - cam.y, c.z - cam.z);
            try {
                // A split domain draws only inside its own sector
                SubmitNodeCollector col = d.split()
                        ? SectorClip.wrap(collector, poseStack.last().pose(), d.sectorFrom, d.sectorSpan) : collector;
                // The pose is pushed before the try and popped after the catch, so a failure in
                // one domain still leaves the stack balanced for the next.
                submitDomain(d, pt, c, cam, poseStack, col);
            } catch (RuntimeException ex) {
                JJK.LOGGER.error("Domain shell render failed", ex);
            }
            poseStack.popPose();
        }
    }

    /** Radial displacement of shell vertices; currently always 1 (no displacement). */
    private static float wobble(float x, float y, float z) {
        // This early return and the final one give the same result; the radial scale is always 1.
        if (wobbleAmp <= 0f) return 1f;
        return 1f;
    }

    /**
     * Shimmer: a faint brightness ripple moving around the sphere, multiplicative around neutral
     * 1.0 and applied per vertex. Off when the shell has no amplitude.
     */
    private static int shimmer(int color, float x, float y, float z) {
        if (wobbleAmp <= 0f) return color;
        // The ripple has 9 bands over the height and 3 around the axis, drifting with time; the
        // result k stays in 0..1.
        float k = 0.5f + 0.5f * Mth.sin(y * 9f + Mth.atan2(z, x) * 3.0 - wobbleTime * 0.11f);
        // The brightness factor ranges from 0.85 to 1.15; channels are capped at 255 so
        // brightening cannot carry into the next byte.
        float f = 1f + 0.30f * (k - 0.5f);
        // Unsigned shift so a high alpha byte is not sign-extended.
        int a = color >>> 24;
        int r = Math.min(255, (int)(((color >> 16) & 0xFF) * f));
        int g = Math.min(255, (int)(((color >> 8) & 0xFF) * f));
        int bl = Math.min(255, (int)((color & 0xFF) * f));
        return (a << 24) | (r << 16) | (g << 8) | bl;
    }

    private static void submitDomain(DomainClient.ClientDomain d, float pt, Vec3 c, Vec3 cam, PoseStack ps, SubmitNodeCollector col) {
        // wobbleAmp and wobbleTime are shared statics; they are set here for the current domain
        // before any of its vertices are built and are overwritten by the next domain.
        wobbleTime = d.age + pt;
        // Only a sealed domain shimmers, more faintly the larger it is
        wobbleAmp = SWELL ? 0f
                : d.sealed() ? Math.min(0.03f, 0.9f / Math.max(8f, d.radius))
                : 0f;

        boolean ce = CeVision.canSee();
        // The pop: an expanding, fading glow ball at the centre
        if (d.pop >= 0) {
            // Without cursed-energy sight the pop phase draws nothing at all, not even the dome.
            if (!ce) return;
            // The pop ball grows over 8 ticks: at pop 4 it has radius 0.3 + 0.5 * 1.8 = 1.2 and
            // alpha 0.5 * 0.45 = 0.225.
            float k = Mth.clamp((d.pop + pt) / 8f, 0f, 1f);
            glowBall(ps, col, 0.3f + k * 1.8f, d.accent, (1f - k) * 0.45f, 0f);
            glowBall(ps, col, 0.12f + k * 0.5f, 0xFFFFFF, (1f - k) * 0.7f, 0f);
            return;
        }
        float r = d.visualRadius(pt);
        if (r <= 0f) {
            // Before the dome opens, the owner's hand sign plays in its place
            if (d.closing < 0 && d.ownerId >= 0 && AnimeStyle.on(AnimeStyle.Category.DOMAINS)
                    && Minecraft.getInstance().level != null
                    && Minecraft.getInstance().level.getEntity(d.ownerId) instanceof LivingEntity o) {
                // Hand-sign progress runs from 0 to 1 over the ticks until the burst; burstTick is
                // floored at 1 to avoid dividing by zero.
                float k = Mth.clamp((d.age + pt) / Math.max(1f, d.burstTick), 0f, 1f);
                Vec3 feet = o.getPosition(pt).subtract(c);
                Vec3 hands = feet.add(0, o.getBbHeight() * 0.62, 0)
                        .add(o.getViewVector(pt).multiply(1, 0, 1).scale(0.45));
                AnimeTechFx.domainSign(col, ps, hands, feet, k, d.accent, d.age + pt, (int) d.seed);
            }
            return;
        }
        float imp = d.implosion(pt);
        float exp = d.expansion(pt);
        float yClip = (float)(d.floorTop() - c.y);
        // the camera is enclosed when it is inside the sphere AND above the domain floor
        boolean inside = cam.distanceTo(c) < r && cam.y > d.floorTop() - 1.0;
        BurstRenderer burst = BurstRenderers.burst(d.burstStyle);
        ImplodeRenderer close = BurstRenderers.implode(d.implodeStyle);
        var mask = imp >= 0f ? close.mask(d, pt, imp)
                : exp < 1f ? burst.mask(d, pt, exp) : null;
        // While closing, visibility falls as the implosion advances; while opening, it reaches
        // full halfway through the expansion, for example exp 0.3 gives 0.6.
        float vis = imp >= 0f ? 1f - imp : Math.min(1f, exp * 2f);

        float floorRel = (float)(d.floorTop() - c.y);
        if (d.walls) {
            // A walled domain is a full sphere, not clipped at the floor
            yClip = -r - 2f;
            // drawn just off the surface, and always beyond the camera when inside
            float drawR = Math.max(0.05f, inside ? r - 0.45f : r + 0.45f);
            // Inside the dome the draw radius stays at least 0.6 beyond the camera's distance from
            // the centre, so the surface is never drawn between the camera and the centre.
            if (inside) drawR = Math.max(drawR, (float) cam.distanceTo(c) + 0.6f);
            ShellLook look = inside ? d.insideLook : d.outsideLook;
            var painter = ShellPainters.get(look);
            int lon = Mth.clamp(Math.round(drawR * 2f), 24, 144);
            // finer tessellation while the dome is expanding in anime style
            if (imp < 0f && exp < 1f && AnimeStyle.on(AnimeStyle.Category.DOMAINS))
                lon = Mth.clamp(Math.round(drawR * 4.2f), 48, 200);
            // Rounds the longitude count up to even, so the latitude count derived from lon / 2 in
            // dome and shellGlow comes out whole; for example 25 becomes 26.
            lon += lon & 1;
            if (look == ShellLook.END_PORTAL || look == ShellLook.END_GATEWAY) {
                dome(type(look), ps, col, drawR, lon, 0, 0, true, yClip, mask);
            } else if (painter == null || painter.flatBase()) {
                // The outside look uses one colour for both top and horizon, so dome draws it flat
                // with no gradient.
                int top = inside ? d.blend(d.prevTop, d.skyTop, pt) : d.blend(d.prevOutside, d.outside, pt);
                int horizon = inside ? d.blend(d.prevHorizon, d.horizon, pt) : d.blend(d.prevOutside, d.outside, pt);
                float flash = imp >= 0f ? 0f : burst.whiteHot(d, exp);
                if (flash > 0f) {
                    top = lerpColor(top, 0xFFFFFF, flash * 0.85f);
                    horizon = lerpColor(horizon, 0xFFFFFF, flash * 0.85f);
                }
                // Anime style inks the dome: fully during the expansion, fading out at its end;
                // the outside settles to a strong ink, the inside to none.
                if (AnimeStyle.on(AnimeStyle.Category.DOMAINS)) {
                    float settled = inside ? 0f : 0.72f;
                    // During the expansion the ink is full until exp reaches 0.85, then fades to
                    // the settled level by exp 1.0; for example exp 0.925 gives max(settled, 0.5).
                    float ink = imp < 0f && exp < 1f
                            ? Math.max(settled, 1f - Mth.clamp((exp - 0.85f) / 0.15f, 0f, 1f)) : settled;
                    if (ink > 0f) {
                        top = lerpColor(top, 0x07050C, ink);
                        // While the ink is still above its settled level the horizon gets the same
                        // ink as the top; once settled, the outside horizon gets 80% of it.
                        horizon = lerpColor(horizon, 0x07050C, ink > settled ? ink : ink * (inside ? 1f : 0.8f));
                    }
                }
                dome(FLAT, ps, col, drawR, lon, 0xFF000000 | top, 0xFF000000 | horizon, false, yClip, mask);
            }
            if (painter != null || (inside && AnimeSky.on())) {
                paint(painter, new ShellCtx(
                        d, pt, cam, c, drawR - 0.3f, floorRel, inside, vis, ps, col));
            }
            if (!ce) return; // the rest needs cursed-energy sight
            if (imp < 0f && exp < 1f) {
                burst.front(d, pt, exp, r, lon, yClip, true, ps, col);
            } else if (imp >= 0f) {
                close.rim(d, pt, imp, r, lon, yClip, true, ps, col);
            }
            // glow shell that fades out as the domain floods
            float fl = d.flood(pt);
            if (fl < 1f)
                shellGlow(ps, col, inside ? r - 0.9f : r + 0.9f, lon, 0xFFFFFF, d.outside, (1f - fl) * 0.7f, yClip);
            clash(d, pt, c, ps, col);
        } else {
            // Open domain: no enclosing dome. Paint the inside look while the camera is within the
            // barrier's horizontal radius.
            var painter = ShellPainters.get(d.insideLook);
            double hx = cam.x - c.x, hz = cam.z - c.z;
            if ((painter != null || AnimeSky.on()) && hx * hx + hz * hz < r * r) {
                paint(painter, new ShellCtx(
                        d, pt, cam, c, r, floorRel, true, vis, ps, col));
            }
            if (!ce) return;
            int lon = Mth.clamp(Math.round(r * 1.6f), 24, 128);
            lon += lon & 1;
            if (imp < 0f && exp < 1f) {
                burst.front(d, pt, exp, r, lon, yClip, false, ps, col);
            } else if (imp >= 0f) {
                close.rim(d, pt, imp, r, lon, yClip, false, ps, col);
            }
        }
    }

    /**
     * Runs the look's painter (and the anime sky when inside). A painter crash must never kill the
     * frame, so it is guarded and logged.
     */
    private static void paint(@Nullable ShellPainters.Entry painter, ShellCtx ctx) {
        try {
            if (painter != null) painter.painter().paint(ctx);
            if (ctx.inside && AnimeSky.on()) AnimeSky.paint(ctx);
        } catch (RuntimeException e) {
            JJK.LOGGER.error("Domain look painter failed ({})", ctx.d.specId, e);
        }
        // finish this shell's paintings before the next shell paints anything
        ctx.flush();
    }

    // ---- clash: a glow dome from the clash origin out to the contact point, plus a pulse there ----

    private static void clash(DomainClient.ClientDomain d, float pt, Vec3 c, PoseStack ps, SubmitNodeCollector col) {
        if (d.clashAge < 0) return;
        int CRUSH = 22; // ticks before the contact dome appears
        float t = d.clashAge + pt - CRUSH;
        Vec3 from = d.clashFrom;
        Vec3 dir = from.subtract(c);
        // Falls back to +X when the clash origin sits within a block of the centre, which would
        // make normalize unstable.
        if (dir.lengthSqr() < 1) dir = new Vec3(1, 0, 0);
        // The direction is lifted to a small minimum upward component, so the contact point never
        // falls below the centre's height.
        dir = new Vec3(dir.x, Math.max(0.05, dir.y), dir.z).normalize();
        Vec3 contact = c.add(dir.scale(d.radius));
        // The contact point is computed before this check but is only used once the crush delay
        // has passed.
        if (t < 0) return;

        float k = Math.min(1f, t / 6f);                       // snap out fast, hold
        float reach = (float) contact.distanceTo(from);
        // Ease-out cubic over the first 6 ticks: at t = 3, k = 0.5 and the dome reaches 87.5% of
        // the distance; it never shrinks below 0.3.
        float rr = Math.max(0.3f, reach * (1f - (1f - k) * (1f - k) * (1f - k)));
        float strain = Math.min(1f, t / 36f);                 // the pulse grows stronger as it holds
        ps.pushPose();
        ps.translate(from.x - c.x, from.y - c.y, from.z - c.z);
        int lon = Mth.clamp(Math.round(rr * 1.5f), 24, 96);
        lon += lon & 1;
        // fainter when the camera is inside the clash dome
        boolean within = Minecraft.getInstance().gameRenderer.mainCamera().position().distanceTo(from) < rr;
        float a = (within ? 0.12f : 0.4f) + 0.15f * Mth.sin((d.clashAge + pt) * 0.9f) * strain;
        // The clip plane is below the bottom pole, so the clash glow is a full sphere.
        shellGlow(ps, col, rr, lon, d.clashColor, d.clashColor, a, -rr - 2f);
        ps.popPose();
        // a pulsing additive glow at the contact point
        ps.pushPose();
        ps.translate(contact.x - c.x, contact.y - c.y - 0.7, contact.z - c.z);
        float pulse = 0.7f + 0.3f * Mth.sin((d.clashAge + pt) * 1.7f);
        glowBall(ps, col, (1.5f + 3.5f * strain) * pulse, d.clashColor, 0.5f, 0.7f);
        glowBall(ps, col, (0.8f + 1.6f * strain) * pulse, 0xFFFFFF, 0.9f, 0.7f);
        ps.popPose();
    }

    // ---- the seamless dome ----

    /**
     * A tessellated dome from the top pole down to {@code yClip}, coloured from {@code top} to
     * {@code horizon}. A mask scales vertices toward the centre and drops quads with a collapsed corner.
     */
    private static void dome(RenderType type, PoseStack ps, SubmitNodeCollector col, float r, int lon,
            int top, int horizon, boolean positionOnly, float yClip, @Nullable BurstRenderer.DomeMask mask) {
        // The clip height is clamped to the radius before acos, so a floor above the top pole
        // gives an empty sweep and a floor below the bottom gives the full sphere instead of NaN.
        float thetaMax = (float) Math.acos(Mth.clamp(yClip / r, -1f, 1f));
        // Latitude rings scale with the swept polar angle, so a dome clipped at the equator gets
        // half the rings of a full sphere; at least 6 are kept. For example, lon 48 with thetaMax
        // = PI / 2 gives round(24 * 0.5) = 12 rings.
        int lat = Math.max(6, Math.round(lon / 2f * thetaMax / (float) Math.PI));
        boolean gradient = top != horizon;
        // precompute the rings' angles and colour once (shared by every longitude)
        float[] cosT = new float[lat + 1], sinT = new float[lat + 1];
        int[] rowColor = new int[lat + 1];
        for (int i = 0; i <= lat; i++) {
            double th = thetaMax * i / lat;
            cosT[i] = (float) Math.cos(th);
            sinT[i] = (float) Math.sin(th);
            // smoothstep falloff from the top tint to the horizon band
            float y = cosT[i];
            rowColor[i] = gradient
                    ? lerpColor(horizon, top, y <= 0f ? 0f : y * y * (3f - 2f * y))
                    : 0xFF000000 | top;
        }
        float[] cosP = new float[lon + 1], sinP = new float[lon + 1];
        for (int j = 0; j <= lon; j++) {
            double ph = 2 * Math.PI * j / lon;
            cosP[j] = (float) Math.cos(ph);
            sinP[j] = (float) Math.sin(ph);
        }
        // mask values, precomputed per vertex
        float[][] k = mask == null ? null : new float[lat + 1][lon + 1];
        // Mask factors are sampled once per grid vertex outside the draw callback; each quad reads
        // its four corners from this table.
        if (k != null) {
            for (int i = 0; i <= lat; i++) {
                for (int j = 0; j <= lon; j++) k[i][j] = mask.at(sinT[i] * cosP[j], cosT[i], sinT[i] * sinP[j]);
            }
        }

        col.submitCustomGeometry(ps, type, (pose, buffer) -> {
            // two rows of positions and colours, swapped as the sweep moves down
            float[] a = new float[(lon + 1) * 3], bb = new float[(lon + 1) * 3];
            int[] ac = new int[lon + 1], bc = new int[lon + 1];
            // Ring 0 is the top pole; all its vertices coincide, so the first band is a fan of
            // degenerate-edged quads.
            domeRow(a, ac, sinT[0], cosT[0], cosP, sinP, r, lon, positionOnly, rowColor[0]);
            for (int i = 0; i < lat; i++) {
                domeRow(bb, bc, sinT[i + 1], cosT[i + 1], cosP, sinP, r, lon, positionOnly, rowColor[i + 1]);
                for (int j = 0; j < lon; j++) {
                    if (k != null) {
                        // A quad is dropped whole when any corner's mask factor is zero or below,
                        // so a collapsing region opens a hole instead of folding its faces inward
                        // to the centre.
                        if (k[i][j] <= 0f || k[i + 1][j] <= 0f || k[i + 1][j + 1] <= 0f || k[i][j + 1] <= 0f) continue;
                        put(buffer, pose, a, ac, j, positionOnly, k[i][j]);
                        put(buffer, pose, bb, bc, j, positionOnly, k[i + 1][j]);
                        put(buffer, pose, bb, bc, j + 1, positionOnly, k[i + 1][j + 1]);
                        put(buffer, pose, a, ac, j + 1, positionOnly, k[i][j + 1]);
                        continue;
                    }
                    put(buffer, pose, a, ac, j, positionOnly);
                    put(buffer, pose, bb, bc, j, positionOnly);
                    put(buffer, pose, bb, bc, j + 1, positionOnly);
                    put(buffer, pose, a, ac, j + 1, positionOnly);
                }
                float[] ft = a;
                a = bb;
                bb = ft;
                int[] ct = ac;
                ac = bc;
                bc = ct;
            }
        });
    }

    private static void domeRow(float[] out, int[] col, float sinT, float cosT, float[] cosP, float[] sinP,
            float r, int lon, boolean positionOnly, int color) {
        for (int j = 0; j <= lon; j++) {
            float x = sinT * cosP[j] * r, y = cosT * r, z = sinT * sinP[j] * r;
            float len = Mth.sqrt(x * x + y * y + z * z);
            // Normalisation is skipped near the origin, for example the pole ring at tiny radii,
            // to avoid dividing by zero.
            float f = len > 1e-3f ? wobble(x / len, y / len, z / len) : 1f;
            out[j * 3] = x * f;
            out[j * 3 + 1] = y * f;
            out[j * 3 + 2] = z * f;
            if (!positionOnly) col[j] = len > 1e-3f ? shimmer(color, x / len, y / len, z / len) : color;
        }
    }

    /** Per-vertex mask factor: collapsing corners shrink toward the sphere center. */
    private static void put(VertexConsumer c, PoseStack.Pose pose, float[] v, int[] col, int j, boolean positionOnly, float scale) {
        VertexConsumer vc = c.addVertex(pose, v[j * 3] * scale, v[j * 3 + 1] * scale, v[j * 3 + 2] * scale);
        if (!positionOnly) vc.setColor(col[j]);
    }

    private static void put(VertexConsumer c, PoseStack.Pose pose, float[] v, int[] col, int j, boolean positionOnly) {
        VertexConsumer vc = c.addVertex(pose, v[j * 3], v[j * 3 + 1], v[j * 3 + 2]);
        if (!positionOnly) vc.setColor(col[j]);
    }

    /** A shell vertex with wobble and shimmer for its direction. */
    private static void shellVertex(VertexConsumer c, PoseStack.Pose pose, float x, float y, float z, boolean positionOnly, int color) {
        float len = Mth.sqrt(x * x + y * y + z * z);
        float f = len > 1e-3f ? wobble(x / len, y / len, z / len) : 1f;
        VertexConsumer vc = c.addVertex(pose, x * f, y * f, z * f);
        if (!positionOnly) vc.setColor(len > 1e-3f ? shimmer(color, x / len, y / len, z / len) : color);
    }

    /** Depth-tested additive glow shell, brighter and rim-coloured toward the equator. */
    public static void shellGlow(PoseStack ps, SubmitNodeCollector col, float r, int lon,
            int rim, int body, float alpha, float yClip) {
        if (alpha <= 0.01f) return;
        float thetaMax = (float) Math.acos(Mth.clamp(yClip / r, -1f, 1f));
        int lat = Math.max(6, Math.round(lon / 2f * thetaMax / (float) Math.PI));
        // Ordered after the base shell, so the additive glow is drawn over the dome.
        col.order(1).submitCustomGeometry(ps, GLOW, (pose, buffer) -> {
            double[] sinP = new double[lon + 1], cosP = new double[lon + 1];
            for (int j = 0; j <= lon; j++) {
                double p = 2 * Math.PI * j / lon;
                sinP[j] = Math.sin(p);
                cosP[j] = Math.cos(p);
            }
            float[] a = new float[(lon + 1) * 3], b = new float[(lon + 1) * 3];
            int[] ac = new int[lon + 1], bc = new int[lon + 1];
            glowRow(a, ac, thetaMax * 0 / lat, sinP, cosP, r, lon, rim, body, alpha);
            for (int i = 0; i < lat; i++) {
                glowRow(b, bc, thetaMax * (i + 1) / lat, sinP, cosP, r, lon, rim, body, alpha);
                for (int j = 0; j < lon; j++) {
                    put(buffer, pose, a, ac, j, false);
                    put(buffer, pose, b, bc, j, false);
                    put(buffer, pose, b, bc, j + 1, false);
                    put(buffer, pose, a, ac, j + 1, false);
                }
                float[] ft = a;
                a = b;
                b = ft;
                int[] ct = ac;
                ac = bc;
                bc = ct;
            }
        });
    }

    /** A glow ring at polar angle {@code th}, coloured and faded by sin(th). */
    private static void glowRow(float[] out, int[] col, double th, double[] sinP, double[] cosP,
            float r, int lon, int rim, int body, float alpha) {
        double st = Math.sin(th);
        float s = (float) st;
        // toward the equator: more rim colour and more alpha
        int c = argb(lerpColor(body, rim, s), alpha * (0.3f + 0.7f * s));
        float y = (float) Math.cos(th);
        for (int j = 0; j <= lon; j++) {
            float x = (float) (st * cosP[j]), z = (float) (st * sinP[j]);
            float f = r * wobble(x, y, z);
            out[j * 3] = x * f;
            out[j * 3 + 1] = y * f;
            out[j * 3 + 2] = z * f;
            col[j] = shimmer(c, x, y, z);
        }
    }

    /** A vertex at spherical angles {@code th}/{@code ph} with wobble and shimmer. */
    private static void sphereVertex(VertexConsumer c, PoseStack.Pose pose, float r, double th, double ph, int color) {
        float x = (float)(Math.sin(th) * Math.cos(ph)), y = (float)Math.cos(th), z = (float)(Math.sin(th) * Math.sin(ph));
        float f = r * wobble(x, y, z);
        c.addVertex(pose, x * f, y * f, z * f).setColor(shimmer(color, x, y, z));
    }

    /**
     * An additive ring where a sphere of radius {@code r} meets the plane {@code yClip}: white in
     * the middle, fading to transparent on both sides.
     */
    public static void groundRing(PoseStack ps, SubmitNodeCollector col, float r, float yClip, int color,
            float alpha) {
        if (alpha <= 0.01f) return;
        float y = yClip + 0.06f;
        // h2 is the squared radius of the circle where the sphere meets the plane; with the plane
        // at or beyond the radius there is no circle and nothing is drawn.
        float h2 = r * r - yClip * yClip;
        if (h2 <= 0f) return;
        float rr = (float) Math.sqrt(h2);
        // The inner edge sits 1.2 plus 4% of the ring radius inside the circle, never below zero;
        // for example rr 20 gives 18.0.
        float in = Math.max(0f, rr - 1.2f - rr * 0.04f);
        float out = rr + 0.6f;
        int seg = Mth.clamp(Math.round(rr * 2f), 24, 160);
        // Both edges are fully transparent and only the middle is lit, so the ring fades to
        // nothing on each side.
        int ci = argb(color, 0f);
        int cm = argb(0xFFFFFF, alpha);
        int co = argb(color, 0f);
        float mid = rr - 0.2f;
        col.order(1).submitCustomGeometry(ps, GLOW, (pose, buffer) -> {
            for (int j = 0; j < seg; j++) {
                double a0 = 2 * Math.PI * j / seg;
                double a1 = 2 * Math.PI * (j + 1) / seg;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                // inner half
                buffer.addVertex(pose, c0 * in, y, s0 * in).setColor(ci);
                buffer.addVertex(pose, c0 * mid, y, s0 * mid).setColor(cm);
                buffer.addVertex(pose, c1 * mid, y, s1 * mid).setColor(cm);
                buffer.addVertex(pose, c1 * in, y, s1 * in).setColor(ci);
                // outer half
                buffer.addVertex(pose, c0 * mid, y, s0 * mid).setColor(cm);
                buffer.addVertex(pose, c0 * out, y, s0 * out).setColor(co);
                buffer.addVertex(pose, c1 * out, y, s1 * out).setColor(co);
                buffer.addVertex(pose, c1 * mid, y, s1 * mid).setColor(cm);
            }
        });
    }

    /** An additive, depth-tested ball centred {@code up} blocks above the current origin. */
    private static void glowBall(PoseStack ps, SubmitNodeCollector col, float r, int color, float alpha,
            float up) {
        if (alpha <= 0.01f || r <= 0f) return;
        int lon = 16;
        int lat = 8;
        int c = argb(color, alpha);
        ps.pushPose();
        ps.translate(0f, up, 0f);
        col.order(1).submitCustomGeometry(ps, GLOW, (pose, buffer) -> {
            for (int i = 0; i < lat; i++) {
                double t0 = Math.PI * i / lat;
                double t1 = Math.PI * (i + 1) / lat;
                for (int j = 0; j < lon; j++) {
                    double p0 = 2 * Math.PI * j / lon;
                    double p1 = 2 * Math.PI * (j + 1) / lon;
                    sphereVertex(buffer, pose, r, t0, p0, c);
                    sphereVertex(buffer, pose, r, t1, p0, c);
                    sphereVertex(buffer, pose, r, t1, p1, c);
                    sphereVertex(buffer, pose, r, t0, p1, c);
                }
            }
        });
        ps.popPose();
    }

    // ---- the COSMOS look: a star sky inside the dome ----

    /**
     * The star field for a seed: {@link #STAR_COUNT} stars spread over the upper sky, then
     * {@link #BAND_STARS} clustered along the galactic band. A small cache, cleared when it grows.
     */
    private static float[] stars(long seed) {
        // cleared outside computeIfAbsent, which forbids changing the map from its mapping function
        if (STARS.size() > 6 && !STARS.containsKey(seed)) STARS.clear();
        return STARS.computeIfAbsent(seed, s -> {
            Random r = new Random(s);
            int n = STAR_COUNT + BAND_STARS;
            float[] a = new float[n * STAR_FIELDS];
            Vector3f bu = new Vector3f();
            Vector3f bv = new Vector3f();
            // One Gram-Schmidt step: X minus its component along the band normal gives a vector in
            // the band's plane; bv completes the in-plane basis.
            bu.set(1f, 0f, 0f).sub(new Vector3f(BAND_N).mul(BAND_N.x)).normalize();
            BAND_N.cross(bu, bv);
            for (int i = 0; i < n; i++) {
                Vector3f p;
                if (i < STAR_COUNT) {
                    // uniform on the sphere, slightly below the horizon and up
                    double u = r.nextDouble() * 1.12 - 0.12;
                    double ph = r.nextDouble() * Math.PI * 2;
                    double sq = Math.sqrt(1 - u * u);
                    p = new Vector3f((float) (sq * Math.cos(ph)), (float) u, (float) (sq * Math.sin(ph)));
                } else {
                    // gaussian around the band's plane, mirrored above the horizon
                    double ph = r.nextGaussian() * 1.1;
                    double off = r.nextGaussian() * 0.07;
                    p = new Vector3f(bu).mul((float) Math.cos(ph)).add(new Vector3f(bv).mul((float) Math.sin(ph)))
                            .add(new Vector3f(BAND_N).mul((float) off)).normalize();
                    // Band stars far below the horizon are mirrored upward; those between -0.1 and
                    // the horizon stay put.
                    if (p.y < -0.1f) p.y = -p.y;
                }
                int k = i * STAR_FIELDS;
                float big = r.nextFloat();
                a[k] = p.x;
                a[k + 1] = p.y;
                a[k + 2] = p.z;
                // Cubing the random value makes most sky stars small and a few large; band stars
                // get a narrower size range.
                a[k + 3] = i < STAR_COUNT ? 0.0035f + 0.008f * big * big * big : 0.0025f + 0.003f * big;
                a[k + 4] = 0.55f + 0.45f * r.nextFloat();
                a[k + 5] = r.nextFloat();
                a[k + 6] = 0.04f + r.nextFloat() * 0.12f;
                a[k + 7] = r.nextFloat() * 6.28f;
            }
            return a;
        });
    }

    /**
     * The cosmos sky: a warp at first, then a horizon haze, the galactic band with its bright core,
     * twinkling stars and shooting stars, all slowly spinning.
     */
    private static void cosmos(DomainClient.ClientDomain d, float pt, float rr, PoseStack ps,
            SubmitNodeCollector col, float yClip, float shown) {
        if (shown <= 0.01f) return;
        float since = d.age + pt - d.burstTick;
        // The warp runs at full strength for WARP_TICKS after the burst, then fades linearly over
        // WARP_FADE; for example since = 154 gives 0.5.
        float warp = since < WARP_TICKS ? 1f : Mth.clamp(1f - (since - WARP_TICKS) / WARP_FADE, 0f, 1f);
        if (warp > 0.01f) warp(d, pt, rr, ps, col, yClip, shown * warp);
        // Stars stay at 10% while the warp is at full strength and reach full once it fades.
        float vis = shown * (1f - 0.9f * warp);
        if (vis <= 0.01f) return;
        float time = d.age + pt;
        float[] stars = stars(d.seed);
        Quaternionf spin = new Quaternionf().rotateAxis(time * 0.0012f, 0.2f, 0.95f, 0.1f);
        // Converts the floor clip to a unit-sphere height, with a small margin so features do not
        // sit exactly on the floor plane.
        float minY = yClip / rr + 0.01f;
        col.order(1).submitCustomGeometry(ps, GLOW_DEPTH, (pose, buffer) -> {
            Vector3f p = new Vector3f();
            Vector3f u = new Vector3f();
            Vector3f w = new Vector3f();
            // horizon haze
            int seg = 96;
            float y0 = Math.max(minY, -0.02f);
            float y1 = 0.22f;
            for (int j = 0; j < seg; j++) {
                double a0 = 2 * Math.PI * j / seg;
                double a1 = 2 * Math.PI * (j + 1) / seg;
                int lo = argb(4875480, 0.6f * vis);
                int hi = argb(1054776, 0f);
                ring(buffer, pose, rr, a0, a1, y0, y1, lo, hi);
            }
            // the galactic band, fading out to both sides of its centre line
            Vector3f bu = new Vector3f(1f, 0f, 0f).sub(new Vector3f(BAND_N).mul(BAND_N.x)).normalize();
            Vector3f bv = new Vector3f(BAND_N).cross(bu);
            int bands = 120;
            for (int j = 0; j < bands; j++) {
                double f0 = 2 * Math.PI * j / bands;
                double f1 = 2 * Math.PI * (j + 1) / bands;
                float b0 = bandBright(f0);
                float b1 = bandBright(f1);
                for (int side = -1; side <= 1; side += 2) {
                    Vector3f a = onBand(bu, bv, f0, 0f, spin);
                    Vector3f b = onBand(bu, bv, f1, 0f, spin);
                    Vector3f ea = onBand(bu, bv, f0, side * (0.2f + 0.14f * b0), spin);
                    Vector3f eb = onBand(bu, bv, f1, side * (0.2f + 0.14f * b1), spin);
                    // A band quad is skipped only when both centre points are below the floor;
                    // otherwise every point is clamped up to the floor height.
                    if (!(a.y < minY) || !(b.y < minY)) {
                        int ca = argb(lerpColor(6977791, 15265535, b0), (0.25f + 0.55f * b0) * vis);
                        int cb = argb(lerpColor(6977791, 15265535, b1), (0.25f + 0.55f * b1) * vis);
                        int ce = argb(3162304, 0f);
                        buffer.addVertex(pose, a.x * rr, Math.max(minY, a.y) * rr, a.z * rr).setColor(ca);
                        buffer.addVertex(pose, ea.x * rr, Math.max(minY, ea.y) * rr, ea.z * rr).setColor(ce);
                        buffer.addVertex(pose, eb.x * rr, Math.max(minY, eb.y) * rr, eb.z * rr).setColor(ce);
                        buffer.addVertex(pose, b.x * rr, Math.max(minY, b.y) * rr, b.z * rr).setColor(cb);
                    }
                }
            }
            // the band's bright core, when high enough in the sky
            Vector3f core = onBand(bu, bv, 0.35, 0f, spin);
            if (core.y > Math.max(minY, 0.35f)) {
                glowDisc(buffer, pose, core, rr * 0.995f, rr * 0.07f, 9413375, 0.35f * vis, u, w);
                glowDisc(buffer, pose, core, rr * 0.994f, rr * 0.025f, 0xFFFFFF, 0.8f * vis, u, w);
            }
            // twinkling stars
            int n = stars.length / STAR_FIELDS;
            for (int i = 0; i < n; i++) {
                int k = i * STAR_FIELDS;
                p.set(stars[k], stars[k + 1], stars[k + 2]);
                spin.transform(p);
                if (!(p.y < minY + 0.01f)) {
                    float tw = 0.7f + 0.3f * Mth.sin(time * stars[k + 6] + stars[k + 7]);
                    int c = lerpColor(0xFFFFFF, 10335999, stars[k + 5]);
                    quad(buffer, pose, p, rr, stars[k + 3] * rr, c, stars[k + 4] * tw * vis, u, w);
                }
            }
            // shooting stars on great circles, each fading in and out over its own period
            Random r = new Random(d.seed ^ 0x5deece66dL);
            for (int s = 0; s < 14; s++) {
                Vector3f axis = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian() * 0.5f,
                        (float) r.nextGaussian()).normalize();
                Vector3f ax = new Vector3f(axis.y, -axis.x, 0f).add(0f, 0f, axis.x * 0.1f);
                if (ax.lengthSquared() < 0.0001f) ax.set(1f, 0f, 0f);
                ax.normalize();
                Vector3f ay = new Vector3f(axis).cross(ax);
                float period = 60 + r.nextInt(80);
                float speed = 0.02f + r.nextFloat() * 0.03f;
                float off = r.nextFloat() * period;
                // Each shooting star's phase runs 0..1 over its own period; env is a half-sine, so
                // it fades in and out and is skipped near the ends of the cycle.
                float phase = (time + off) % period / period;
                float env = Mth.sin(phase * (float) Math.PI);
                // Every star draws its random values whether it shows or not, so one star fading
                // in or out doesn't shift the later stars' values.
                double head = r.nextFloat() * 6.28 + (time + off) * speed;
                float len = 0.35f + r.nextFloat() * 0.4f;
                float width = rr * (0.004f + r.nextFloat() * 0.004f);
                if (!(env < 0.05f)) {
                    int segs = 10;
                    for (int i = 0; i < segs; i++) {
                        double f0 = head - len * i / segs;
                        double f1 = head - len * (i + 1) / segs;
                        Vector3f a = new Vector3f(ax).mul((float) Math.cos(f0))
                                .add(new Vector3f(ay).mul((float) Math.sin(f0)));
                        Vector3f b = new Vector3f(ax).mul((float) Math.cos(f1))
                                .add(new Vector3f(ay).mul((float) Math.sin(f1)));
                        if (!(a.y < minY) && !(b.y < minY)) {
                            float al0 = env * (1f - (float) i / segs) * 0.9f * vis;
                            float al1 = env * (1f - (float) (i + 1) / segs) * 0.9f * vis;
                            int c0 = argb(15922943, al0);
                            int c1 = argb(12110079, al1);
                            float wx = axis.x * width;
                            float wy = axis.y * width;
                            float wz = axis.z * width;
                            buffer.addVertex(pose, a.x * rr + wx, a.y * rr + wy, a.z * rr + wz).setColor(c0);
                            buffer.addVertex(pose, a.x * rr - wx, a.y * rr - wy, a.z * rr - wz).setColor(c0);
                            buffer.addVertex(pose, b.x * rr - wx, b.y * rr - wy, b.z * rr - wz).setColor(c1);
                            buffer.addVertex(pose, b.x * rr + wx, b.y * rr + wy, b.z * rr + wz).setColor(c1);
                        }
                    }
                }
            }
        });
    }

    /** Warp streaks flying from the front pole to the back along meridians, in a fixed palette. */
    private static void warp(DomainClient.ClientDomain d, float pt, float rr, PoseStack ps,
            SubmitNodeCollector col, float yClip, float vis) {
        float time = d.age + pt;
        float minY = yClip / rr + 0.01f;
        int[] palette = {16777215, 10475775, 5209087, 11563263, 16743128, 7405552, 16769162};
        // the travel direction is picked from the seed
        double ang = (d.seed & 0xFFFFL) / 65535.0 * Math.PI * 2;
        Vector3f fwd = new Vector3f((float) Math.cos(ang), 0f, (float) Math.sin(ang));
        Vector3f side = new Vector3f(fwd).cross(0f, 1f, 0f).normalize();
        Vector3f up = new Vector3f(side).cross(fwd).normalize();
        col.order(1).submitCustomGeometry(ps, GLOW_DEPTH, (pose, buffer) -> {
            // Reseeded every frame, so each streak keeps its meridian, speed, colour and width;
            // only time moves it.
            Random r = new Random(d.seed * 31L + 7L);
            int n = 420;
            for (int k = 0; k < n; k++) {
                double phi = r.nextDouble() * Math.PI * 2;
                float speed = 0.035f + r.nextFloat() * 0.05f;
                float phase = r.nextFloat();
                float len = 0.25f + r.nextFloat() * 0.45f;
                float width = rr * (0.0025f + r.nextFloat() * 0.004f);
                int rgb = palette[r.nextInt(palette.length)];
                float s0 = (phase + time * speed) % 1f;
                // The head travels from 0 to PI + len, so the tail also passes the back pole
                // before the streak wraps.
                double head = s0 * (Math.PI + len);
                double tail = head - len;
                Vector3f meridian = new Vector3f(side).mul((float) Math.cos(phi))
                        .add(new Vector3f(up).mul((float) Math.sin(phi)));
                int segs = 6;
                for (int i = 0; i < segs; i++) {
                    // Segment ends are clamped to 0..PI; segments fully outside that range
                    // collapse and are skipped below.
                    double t0 = Math.max(0.0, Math.min(Math.PI, tail + len * i / segs));
                    double t1 = Math.max(0.0, Math.min(Math.PI, tail + len * (i + 1) / segs));
                    if (!(t1 - t0 < 0.0001)) {
                        Vector3f a = new Vector3f(fwd).mul((float) Math.cos(t0))
                                .add(new Vector3f(meridian).mul((float) Math.sin(t0)));
                        Vector3f b = new Vector3f(fwd).mul((float) Math.cos(t1))
                                .add(new Vector3f(meridian).mul((float) Math.sin(t1)));
                        if (!(a.y < minY) && !(b.y < minY)) {
                            float side0 = (float) Math.sin(t0);
                            float side1 = (float) Math.sin(t1);
                            float al0 = vis * (0.15f + 0.85f * side0) * (i + 0.5f) / segs;
                            float al1 = vis * (0.15f + 0.85f * side1) * (i + 1.5f) / segs;
                            Vector3f wa = new Vector3f(fwd).cross(a).normalize().mul(width * (0.3f + side0));
                            Vector3f wb = new Vector3f(fwd).cross(b).normalize().mul(width * (0.3f + side1));
                            // skip segments at the poles, where the width direction degenerates
                            if (Float.isFinite(wa.x) && Float.isFinite(wb.x)) {
                                buffer.addVertex(pose, a.x * rr + wa.x, a.y * rr + wa.y, a.z * rr + wa.z)
                                        .setColor(argb(rgb, al0));
                                buffer.addVertex(pose, a.x * rr - wa.x, a.y * rr - wa.y, a.z * rr - wa.z)
                                        .setColor(argb(rgb, al0));
                                buffer.addVertex(pose, b.x * rr - wb.x, b.y * rr - wb.y, b.z * rr - wb.z)
                                        .setColor(argb(rgb, Math.min(1f, al1)));
                                buffer.addVertex(pose, b.x * rr + wb.x, b.y * rr + wb.y, b.z * rr + wb.z)
                                        .setColor(argb(rgb, Math.min(1f, al1)));
                            }
                        }
                    }
                }
            }
        });
    }

    /** Brightness along the band: a core around angle 0.35 plus a gentle ripple. */
    private static float bandBright(double f) {
        // The core is a Gaussian in degrees around angle 0.35, wrapped so it stays continuous
        // across the angle seam, with a width of about 50 degrees.
        double core = Math.exp(-Math.pow(Mth.wrapDegrees(Math.toDegrees(f - 0.35)) / 50.0, 2.0));
        double ripple = 0.5 + 0.25 * Math.sin(f * 5.0 + 1.0) + 0.15 * Math.sin(f * 11.0 + 2.0);
        // The core contributes 75% and the ripple 25%, clamped to 0..1.
        return (float) Mth.clamp(0.25 * ripple + 0.75 * core, 0.0, 1.0);
    }

    /** A spun unit direction at angle {@code f} along the band, offset {@code off} off its plane. */
    private static Vector3f onBand(Vector3f bu, Vector3f bv, double f, float off, Quaternionf spin) {
        Vector3f p = new Vector3f(bu).mul((float) Math.cos(f)).add(new Vector3f(bv).mul((float) Math.sin(f)))
                .add(new Vector3f(BAND_N).mul(off)).normalize();
        return spin.transform(p);
    }

    /** A flat square facing the centre at direction {@code n}, distance {@code rr}. */
    private static void quad(VertexConsumer c, PoseStack.Pose pose, Vector3f n, float rr, float size, int rgb,
            float alpha, Vector3f u, Vector3f w) {
        if (alpha <= 0.01f) return;
        // tangent frame, avoiding a degenerate cross product near the poles
        if (Math.abs(n.y) < 0.9f) u.set(0, 1, 0).cross(n).normalize();
        else u.set(1, 0, 0).cross(n).normalize();
        w.set(n).cross(u);
        float cx = n.x * rr, cy = n.y * rr, cz = n.z * rr;
        float ux = u.x * size, uy = u.y * size, uz = u.z * size;
        float wx = w.x * size, wy = w.y * size, wz = w.z * size;
        int col = argb(rgb, alpha);
        c.addVertex(pose, cx - ux - wx, cy - uy - wy, cz - uz - wz).setColor(col);
        c.addVertex(pose, cx + ux - wx, cy + uy - wy, cz + uz - wz).setColor(col);
        c.addVertex(pose, cx + ux + wx, cy + uy + wy, cz + uz + wz).setColor(col);
        c.addVertex(pose, cx - ux + wx, cy - uy + wy, cz - uz + wz).setColor(col);
    }

    /** A round glow facing the centre at direction {@code n}: bright middle, transparent edge. */
    private static void glowDisc(VertexConsumer c, PoseStack.Pose pose, Vector3f n, float rr, float size, int rgb,
            float alpha, Vector3f u, Vector3f w) {
        if (alpha <= 0.01f) return;
        if (Math.abs(n.y) < 0.9f) u.set(0, 1, 0).cross(n).normalize();
        else u.set(1, 0, 0).cross(n).normalize();
        w.set(n).cross(u);
        float cx = n.x * rr, cy = n.y * rr, cz = n.z * rr;
        int ci = argb(rgb, alpha), co = argb(rgb, 0);
        int seg = 20;
        for (int k = 0; k < seg; k++) {
            double a0 = 2 * Math.PI * k / seg;
            double a1 = 2 * Math.PI * (k + 1) / seg;
            float c0 = (float) Math.cos(a0) * size, s0 = (float) Math.sin(a0) * size;
            float c1 = (float) Math.cos(a1) * size, s1 = (float) Math.sin(a1) * size;
            // Each slice is a quad with a repeated centre vertex, so it forms a triangle in a
            // quad-based buffer.
            c.addVertex(pose, cx, cy, cz).setColor(ci);
            c.addVertex(pose, cx + u.x * c0 + w.x * s0, cy + u.y * c0 + w.y * s0, cz + u.z * c0 + w.z * s0).setColor(co);
            c.addVertex(pose, cx + u.x * c1 + w.x * s1, cy + u.y * c1 + w.y * s1, cz + u.z * c1 + w.z * s1).setColor(co);
            c.addVertex(pose, cx, cy, cz).setColor(ci);
        }
    }

    /** One segment of a sphere band between heights {@code y0} and {@code y1} (unit sphere, scaled by rr). */
    private static void ring(VertexConsumer c, PoseStack.Pose pose, float rr, double a0, double a1, float y0,
            float y1, int c0, int c1) {
        // Heights past the poles give a ring radius of 0 instead of NaN.
        float r0 = (float) Math.sqrt(Math.max(0f, 1f - y0 * y0));
        float r1 = (float) Math.sqrt(Math.max(0f, 1f - y1 * y1));
        float x0 = (float) Math.cos(a0), z0 = (float) Math.sin(a0);
        float x1 = (float) Math.cos(a1), z1 = (float) Math.sin(a1);
        c.addVertex(pose, x0 * r0 * rr, y0 * rr, z0 * r0 * rr).setColor(c0);
        c.addVertex(pose, x0 * r1 * rr, y1 * rr, z0 * r1 * rr).setColor(c1);
        c.addVertex(pose, x1 * r1 * rr, y1 * rr, z1 * r1 * rr).setColor(c1);
        c.addVertex(pose, x1 * r0 * rr, y0 * rr, z1 * r0 * rr).setColor(c0);
    }

    private DomainShellRenderer() {}
}
