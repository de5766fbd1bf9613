package com.melberel.jjk.client.fx;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.event.entity.CompileEntityRenderLayersEvent;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.registry.ModAttachments;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SplittableRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Blood stains painted into pooled per-entity dynamic textures and drawn as translucent overlays
 * on player models (third person and the first-person arm) and on GeckoLib entities.
 */
public final class BloodStains {
    /** Number of pooled stain textures; a stained entity holds one. */
    static final int SLOTS = 40;
    /** Stains beyond this distance are not drawn, except on the camera entity. */
    static final double DRAW_RANGE = 24;
    /** Per-frame budget for stained GeckoLib entities. */
    public static final int GEO_PER_FRAME = 8;
    private static int geoThisFrame;
    /** Textures wider or taller than this get no stain mask. */
    private static final int MAX_TEX = 512;

    public static final ContextKey<Identifier> KEY = new ContextKey<>(JJK.id("blood_stains"));
    // The stains and the owner id are captured into the GeckoLib render state in addRenderData
    // and read back at submit time.
    private static final DataTicket<Blood.Stains> STAINS = DataTicket.create("jjk_blood_stains", Blood.Stains.class);
    private static final DataTicket<Integer> OWNER = DataTicket.create("jjk_blood_owner", Integer.class);

    /** One pooled texture and the entity currently using it. */
    private static final class Slot {
        final Identifier id;
        @Nullable DynamicTexture tex;
        int owner = -1;
        long key;
        long used;

        Slot(int i) {
            this.id = JJK.id("dynamic/blood_stains_" + i);
        }
    }

    private static final Slot[] POOL = new Slot[SLOTS];
    /** Entity id → slot. Cleared on level change. */
    private static final Map<Integer, Slot> BY_OWNER = new HashMap<>();
    private static final Map<Identifier, @Nullable Mask> MASKS = new HashMap<>();

    private static @Nullable Object levelSeen;

    static void init(IEventBus modBus) {
        modBus.addListener(BloodStains::onAddLayers);
        modBus.addListener(BloodStains::onRenderStateModifiers);
        NeoForge.EVENT_BUS.addListener(
                (CompileEntityRenderLayersEvent e) -> e.addLayer(new GeoLayer(e.getRenderer())));
        // First person: the same stain texture over the rendered arm.
        NeoForge.EVENT_BUS.addListener(
                (RenderArmEvent e) -> ClientGuard.pose("BloodStains.arm", e.getPoseStack(), e, BloodStains::arm));
        // The per-frame budget above resets with the frame.
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre e) -> geoThisFrame = 0);
    }

    /** Writes every in-use stain texture to {@code dir} as a PNG. */
    public static void debugDump(Path dir) {
        for (Slot sl : POOL) {
            if (sl == null || sl.tex == null || sl.owner < 0 || sl.tex.getPixels() == null) continue;
            try {
                Files.createDirectories(dir);
                sl.tex.getPixels().writeToFile(dir.resolve(sl.id.getPath().replace('/', '_') + "_" + sl.owner + ".png"));
            } catch (IOException e) {
                JJK.LOGGER.warn("[blood] dump failed", e);
            }
        }
    }

    /** Releases all stain textures and forgets slot owners and cached masks. */
    static void clear() {
        for (Slot s : POOL) {
            if (s == null || s.tex == null) continue;
            Minecraft.getInstance().getTextureManager().release(s.id);
            s.tex = null;
        }
        BY_OWNER.clear();
        MASKS.clear();
        // The slots themselves stay in the pool, so their owners must be freed too.
        for (Slot s : POOL) {
            if (s != null) s.owner = -1;
        }
    }

    // --- skin mask ----------------------------------------------------------

    /** A paintable texture surface. {@code at} lists pickable texel indices, {@code on} marks paintable
     *  texels. {@code twin} maps a texel to its outer-layer counterpart and {@code face} holds each
     *  texel's face bounds; both are null for masks read from a GeckoLib texture. */
    record Mask(int w, int h, int[] at, boolean[] on, int @Nullable [] twin, int @Nullable [] face) {}

    private static final Mask SKIN = skinMask();

    private static Mask skinMask() {
        int w = 64, h = 64;
        boolean[] on = new boolean[w * h];
        int[] twin = new int[w * h];
        int[] face = new int[w * h * 4];
        Arrays.fill(twin, -1);
        List<Integer> at = new ArrayList<>();
        // {x,y,w,h,depth,outer x,outer y,weight} per box, and each box's side faces {u,v,w,h}
        // (vanilla texOffs layout). The weight is how many times each of the box's texels enters
        // the pick list.
        int[][] boxes = {
                {0, 0, 8, 8, 8, 32, 0, 1},    // head
                {16, 16, 8, 12, 4, 16, 32, 3}, // body
                {40, 16, 4, 12, 4, 40, 32, 2}, // right arm
                {32, 48, 4, 12, 4, 48, 48, 2}, // left arm
                {0, 16, 4, 12, 4, 0, 32, 2},  // right leg
                {16, 48, 4, 12, 4, 0, 48, 2}, // left leg
        };
        for (int[] b : boxes) {
            int bw = b[2], bh = b[3], d = b[4];
            int[][] faces = {
                    {0, d, d, bh},          // right (-x)
                    {d, d, bw, bh},         // front (-z)
                    {d + bw, d, d, bh},     // left (+x)
                    {2 * d + bw, d, bw, bh} // back (+z)
            };
            for (int[] f : faces) {
                for (int y = 0; y < f[3]; y++)
                    for (int x = 0; x < f[2]; x++) {
                        int px = b[0] + f[0] + x, py = b[1] + f[1] + y, i = px + py * w;
                        on[i] = true;
                        // The twin is the same face position offset into the outer-layer box, for
                        // example head (0,0) maps to (32,0).
                        twin[i] = b[5] + f[0] + x + (b[6] + f[1] + y) * w;
                        face[i * 4] = b[0] + f[0];
                        face[i * 4 + 1] = b[1] + f[1];
                        face[i * 4 + 2] = b[0] + f[0] + f[2] - 1;
                        face[i * 4 + 3] = b[1] + f[1] + f[3] - 1;
                        // The box weight sets how often its texels are added. Body texels enter
                        // the list 3 times, limbs 2 and the head once.
                        for (int k = 0; k < b[7]; k++) at.add(i); // weighted by the box
                    }
            }
        }
        return new Mask(w, h, at.stream().mapToInt(Integer::intValue).toArray(), on, twin, face);
    }

    /** A GeckoLib texture's paintable surface: its texels with alpha above 128. Cached per texture,
     *  including textures that yield no mask. */
    private static @Nullable Mask geoMask(Identifier tex) {
        // containsKey is used instead of get so that a cached null ("no mask") is not read again
        // on every frame.
        if (MASKS.containsKey(tex)) return MASKS.get(tex);
        Mask m = null;
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(tex);
            if (res.isPresent()) {
                try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                    int w = img.getWidth(), h = img.getHeight();
                    // Textures over 512 in either dimension are cached as null, which keeps the
                    // boolean array and the scan bounded.
                    if (w <= MAX_TEX && h <= MAX_TEX) {
                        boolean[] on = new boolean[w * h];
                        int n = 0;
                        for (int y = 0; y < h; y++)
                            for (int x = 0; x < w; x++)
                                if (img.getPixel(x, y) >>> 24 > 128) {
                                    on[x + y * w] = true;
                                    n++;
                                }
                        int[] at = new int[n];
                        int k = 0;
                        for (int i = 0; i < on.length; i++) if (on[i]) at[k++] = i;
                        // A texture with no opaque texels yields null, because stamp cannot pick
                        // from an empty list.
                        if (n > 0) m = new Mask(w, h, at, on, null, null);
                    }
                }
            }
        } catch (Exception e) {
            // A texture that cannot be read gets no mask; keep the reason findable.
            JJK.LOGGER.debug("[blood] no stain mask for {}: {}", tex, e.toString());
        }
        MASKS.put(tex, m);
        return m;
    }

    // --- painting -----------------------------------------------------------

    /** The entity's stain texture, or null when nothing should be drawn.
     *  {@code mask} is the surface to paint on: the skin mask for the player model, or one read
     *  from the model's own texture for anything else. */
    static @Nullable Identifier overlay(Entity e, Blood.@Nullable Stains s, @Nullable Mask mask) {
        if (s == null || s.live() <= 0 || mask == null || !BloodFx.on() || e.isInvisible()) return null;
        int kind = Blood.kind(e);
        if (kind == 0) return null;
        Minecraft mc = Minecraft.getInstance();
        if (e.distanceToSqr(mc.gameRenderer.mainCamera().position()) > DRAW_RANGE * DRAW_RANGE && e != mc.getCameraEntity())
            return null;

        // Entity ids are only unique within a level, so slot owners from the previous level are
        // dropped before any lookup by id.
        if (levelSeen != mc.level) {
            levelSeen = mc.level;
            BY_OWNER.clear();
            for (Slot sl : POOL) if (sl != null) sl.owner = -1;
        }

        long now = System.currentTimeMillis();
        Slot slot = BY_OWNER.get(e.getId());
        if (slot == null) {
            Slot best = null;
            // A free slot ends the search at once. Otherwise the oldest slot idle for over 500 ms
            // is taken, so entities drawn this frame keep their textures. If none qualifies, the
            // entity gets no overlay this frame.
            for (int i = 0; i < SLOTS; i++) {
                if (POOL[i] == null) POOL[i] = new Slot(i);
                Slot c = POOL[i];
                if (c.owner < 0) {
                    best = c;
                    break;
                }
                // Otherwise take the least recently used slot that has been idle for over half a second.
                if (now - c.used > 500 && (best == null || c.used < best.used)) best = c;
            }
            if (best == null) return null;
            // Drop the evicted owner's mapping so it cannot keep pointing at a slot that now
            // paints someone else.
            if (best.owner >= 0) BY_OWNER.remove(best.owner);
            slot = best;
            slot.owner = e.getId();
            // Long.MIN_VALUE forces the first overlay call after taking a slot to repaint, since a
            // reused slot still holds the previous owner's picture.
            slot.key = Long.MIN_VALUE;
            BY_OWNER.put(e.getId(), slot);
        }
        slot.used = now;

        // How many live stains to show, scaled by the amount setting. The key changes whenever the
        // painted picture would, so the texture is only repainted then.
        int shown = Math.max(1, Math.min(s.live(), Math.round(s.live() * Math.min(1f, BloodFx.amount()))));
        // The key mixes seed, total, shown count, mask identity and kind, so a new stain, a
        // changed amount setting or a different mask forces a repaint. Collisions are possible but
        // would only skip one repaint.
        long key = (s.seed() * 31L + s.total()) * 131L + shown * 7L + System.identityHashCode(mask) * 17L + kind;
        if (slot.key != key) {
            long t0 = System.nanoTime();
            paint(slot, s, mask, kind, shown);
            paintNanos += System.nanoTime() - t0;
            repaints++;
            slot.key = key;
        }
        draws++;
        return slot.id;
    }

    /** Repaint and draw counters for debugging; render thread only. */
    public static int repaints, draws;
    /** Total nanoseconds spent repainting; divide by {@code repaints} for the cost per texture. */
    public static long paintNanos;

    private static void paint(Slot slot, Blood.Stains s, Mask m, int kind, int shown) {
        // Recreate the texture when it is missing or sized for a different mask, for example when
        // a slot moves from a 64x64 skin to a larger GeckoLib texture. Registering under the same
        // id replaces the old texture.
        if (slot.tex == null || slot.tex.getPixels() == null
                || slot.tex.getPixels().getWidth() != m.w() || slot.tex.getPixels().getHeight() != m.h()) {
            slot.tex = new DynamicTexture(() -> "jjk blood stains", m.w(), m.h(), true);
            Minecraft.getInstance().getTextureManager().register(slot.id, slot.tex);
        }
        NativeImage img = slot.tex.getPixels();
        // Clear to transparent first, since a repaint redraws every shown stain from scratch.
        img.fillRect(0, 0, m.w(), m.h(), 0);
        // Oldest first, so newer stains paint over older ones; each stain's shape is fixed by the
        // seed and its index.
        for (int i = s.total() - shown; i < s.total(); i++) stamp(img,
                m, new SplittableRandom(s.seed() * 0x9E3779B97F4A7C15L + (long) i * 0xBF58476D1CE4E5B9L), kind);
        slot.tex.upload();
    }

    /** Body, rim and wet-centre colours; kind 2 has its own palette. */
    private static int[] tones(int kind) { // body, rim, wet
        return kind == 2
                ? new int[]{0xFF4E1868, 0xFF2C0C3C, 0xFF64227F}
                : new int[]{0xFF820C11, 0xFF55070A, 0xFFA3141A};
    }

    // --- stamping -----------------------------------------------------------

    /** One stain: a ragged round splat, a few satellite specks and often a short drip downwards,
     *  all kept within the face of the picked texel. */
    private static void stamp(NativeImage img, Mask m, SplittableRandom r, int kind) {
        // Picks from the weighted list, so on the skin a body texel is three times as likely as a
        // head texel.
        int c = m.at()[r.nextInt(m.at().length)], cx = c % m.w(), cy = c / m.w();
        // Without face bounds (GeckoLib masks) the whole texture bounds the stain, and only the
        // mask limits it.
        int x0 = 0, y0 = 0, x1 = m.w() - 1, y1 = m.h() - 1;
        if (m.face() != null) {
            x0 = m.face()[c * 4];
            y0 = m.face()[c * 4 + 1];
            x1 = m.face()[c * 4 + 2];
            y1 = m.face()[c * 4 + 3];
        }
        int[] t = tones(kind);
        int body = t[0], rim = t[1], wet = t[2];
        // Skin faces are only 4 to 12 texels wide, so skin splats use a radius of 0.6 to 1.7.
        // Other textures use 1.1 to 3.0.
        double rad = m.twin() != null ? 0.6 + r.nextDouble() * 1.1 : 1.1 + r.nextDouble() * 1.9;
        int ri = (int) Math.ceil(rad);
        for (int dy = -ri; dy <= ri; dy++)
            for (int dx = -ri; dx <= ri; dx++) {
                double d = Math.sqrt(dx * dx + dy * dy);
                // The threshold jitters by up to ±0.4 per texel, which roughens the outline. It
                // also consumes randomness, so changing this loop changes every later stain shape.
                if (d > rad + (r.nextDouble() - 0.5) * 0.8) continue; // ragged edge
                put(img, m, cx + dx, cy + dy, x0, y0, x1, y1,
                        d < rad * 0.45 ? wet : d > rad - 0.6 ? rim : body);
            }
        // Satellite specks.
        for (int k = r.nextInt(3); k > 0; k--)
            put(img, m, cx + r.nextInt(7) - 3, cy + r.nextInt(7) - 3, x0, y0, x1, y1, rim);
        // Drip.
        if (r.nextInt(5) < 3) {
            int len = 1 + r.nextInt(m.twin() != null ? 3 : 5), x = cx + r.nextInt(3) - 1;
            // The drip starts at the splat's lower edge and runs len texels further. Only its last
            // texel gets the rim colour.
            for (int k = 1; k <= ri + len; k++)
                put(img, m, x, cy + k, x0, y0, x1, y1, k > ri + len - 1 ? rim : body);
        }
    }

    /** Paints a texel if it lies inside the face bounds and on the mask, and also its twin on the
     *  skin's outer layer when there is one. */
    private static void put(NativeImage img, Mask m, int x, int y,
                            int x0, int y0, int x1, int y1, int argb) {
        // The bounds check comes before indexing, so out-of-face coordinates never reach on[] or
        // setPixel.
        if (x < x0 || y < y0 || x > x1 || y > y1) return;
        int i = x + y * m.w();
        if (!m.on()[i]) return;
        img.setPixel(x, y, argb);
        if (m.twin() == null || m.twin()[i] < 0) return; // GeckoLib masks have no twin
        // Painting the outer-layer twin as well keeps the stain visible when the skin's hat or
        // jacket layer covers the inner texel.
        img.setPixel(m.twin()[i] % m.w(), m.twin()[i] / m.w(), argb);
    }

    // --- consumers ----------------------------------------------------------

    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            if (renderer != null) renderer.addLayer(new Layer(renderer));
        }
    }

    private static void onRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                state.setRenderData(KEY, overlay(avatar,
                        avatar.getExistingDataOrNull(ModAttachments.BLOOD), SKIN));
            }
        });
    }

    /** Third-person stain overlay on the player model. */
    public static final class Layer extends RenderLayer<AvatarRenderState, PlayerModel> {
        Layer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
            super(renderer);
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state, float yRot, float xRot) {
            Identifier tex = state.getRenderData(KEY);
            // isInvisible is checked here as well, since the render state can outlive the overlay
            // call that set KEY.
            if (tex == null || state.isInvisible) return;
            // The overlay is drawn at order 1 so it lands above the base model pass.
            collector.order(1).submitModel(getParentModel(), state, poseStack,
                    RenderTypes.entityTranslucent(tex), lightCoords, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor);
        }
    }

    /** Counts first-person arm overlay submissions. */
    public static int armSubmits;
    private static void arm(RenderArmEvent e) {
        Minecraft mc = Minecraft.getInstance();
        // When spectating another player, their stains are shown on the arm. The local player is
        // the fallback otherwise.
        AbstractClientPlayer p = mc.getCameraEntity() instanceof AbstractClientPlayer ap ? ap : mc.player;
        if (p == null) return;
        Identifier tex = overlay(p, p.getExistingDataOrNull(ModAttachments.BLOOD), SKIN);
        if (tex == null) return;
        armSubmits++;
        e.getSubmitNodeCollector().submitModelPart(e.getArmPart(), e.getPoseStack(),
                RenderTypes.entityTranslucent(tex), e.getLightCoords(), OverlayTexture.NO_OVERLAY, null);
    }

    /** Stain overlay for GeckoLib entities, painted on a mask read from the entity's own texture and
     *  limited to {@link #GEO_PER_FRAME} entities per frame. */
    public static final class GeoLayer extends GeoRenderLayer {
        GeoLayer(GeoRenderer renderer) {
            super(renderer);
        }

        @Override
        public void addRenderData(GeoAnimatable animatable, @Nullable Object relatedObject, GeoRenderState state, float partialTick) {
            if (!(animatable instanceof LivingEntity le)) return;
            Blood.Stains s = le.getExistingDataOrNull(ModAttachments.BLOOD);
            if (s == null || s.live() <= 0) return;
            state.addGeckolibData(STAINS, s);
            state.addGeckolibData(OWNER, le.getId());
        }

        @Override
        public void submitRenderTask(RenderPassInfo info, SubmitNodeCollector collector) {
            if (!info.willRender()) return;
            Blood.Stains s = info.getOrDefaultGeckolibData(STAINS, null);
            if (s == null) return;
            ClientLevel level = Minecraft.getInstance().level;
            // The owner id is read back at submit time because the entity may have unloaded since
            // addRenderData ran.
            Entity e = level == null ? null : level.getEntity(info.getOrDefaultGeckolibData(OWNER, -1));
            // The budget is counted only when a texture is actually returned, so entities that are
            // skipped or out of range do not use it up.
            if (e == null || geoThisFrame >= GEO_PER_FRAME) return;
            Identifier tex = overlay(e, s, geoMask(getTextureResource(info.renderState())));
            if (tex != null) geoThisFrame++;
            if (tex != null)
                renderer.submitRenderTasks(info, collector.order(1), RenderTypes.entityTranslucent(tex));
        }
    }

    private BloodStains() {
    }
}
