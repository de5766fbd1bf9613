package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.projectionsorcery.FrameDrop;
import com.melberel.jjk.technique.projectionsorcery.GhostPathPayload;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Projection Sorcery client visuals: translucent after-images trailing accelerating users,
 * ghosts along the paths sent by the server, and the frame-drop overlay and mouse slowdown.
 */
public final class ProjectionGhosts {
    /** Projection sorcery blue. */
    public static final int BLUE = 0x6FB6FF;

    /**
     * Each trail keeps 12 positions, so the oldest after-image (9 ticks back) always sits inside
     * the buffer; ghosts() waits until all 12 slots are filled.
     */
    static final int HISTORY = 12;
    // Ticks back for each after-image, and their alphas.
    static final int[] AGO = {3, 6, 9};
    static final int[] ALPHA = {120, 80, 44};

    /** Recent positions of one entity, as a ring buffer. */
    static final class Trail {
        /**
         * Ring buffer indexed by head; slot head is the newest position and (head - n + HISTORY) %
         * HISTORY is the one n ticks older.
         */
        final Vec3[] pos = new Vec3[HISTORY];
        int head;
        int filled;
        /**
         * Ticks since the entity was last recorded; reset to 0 on each sighting and the trail is
         * dropped once it passes 40.
         */
        int quiet;
        long hotUntil;
    }

    /**
     * Keyed by entity id, which is only meaningful within one level, so the map is cleared
     * whenever the level is null.
     */
    static final Map<Integer, Trail> TRAILS = new HashMap<>();

    // ---- Path ghosts: posed models along a path received through GhostPathPayload. ----
    static final class PathGhost {
        final int entityId;
        final Vec3 pos, prev;        // end and start of this hop
        final float yaw;             // facing along this hop (degrees, atan2(-dx, dz))
        final float phase;           // walk-animation position for the pose
        final long born;             // tick on which the ghost is built and appears
        long passed = -1;            // tick when the entity reached it, or -1
        // Render data built once, on the birth tick, not per frame.
        @Nullable LivingEntityRenderState state;
        @Nullable EntityModel<?> model;
        @Nullable Identifier tex;
        PathGhost(int entityId, Vec3 pos, Vec3 prev, float yaw, float phase, long born) {
            this.entityId = entityId; this.pos = pos; this.prev = prev;
            this.yaw = yaw; this.phase = phase; this.born = born;
        }
    }
    static final List<PathGhost> PATH = new ArrayList<>();
    /** Number of path ghosts built so far. */
    public static int pathDrawn;
    /** True while some living entity has an active frame drop aimed at the local player
     * (unless the player is exempt); mouse turning is slowed while this is set. */
    public static boolean frameDropped;
    /** Client tick counter. */
    static long ticks;
    /** Eased 0..1 intensity of the frame-drop overlay. */
    public static float frameLook;
    static final int PATH_LIFE = 50, POP = 2, FADE = 5, BOOM = BLUE;

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ProjectionGhosts::onTick);
        NeoForge.EVENT_BUS.addListener(RenderLivingEvent.Pre.class, ProjectionGhosts::onRenderPre);
        NeoForge.EVENT_BUS.addListener(RenderLivingEvent.Post.class, ProjectionGhosts::onRenderPost);
        // Path ghosts are submitted as real entity models.
        NeoForge.EVENT_BUS.addListener(SubmitCustomGeometryEvent.class, ProjectionGhosts::submitPath);
        // Slows mouse turning during a frame drop.
        NeoForge.EVENT_BUS.addListener(CalculatePlayerTurnEvent.class, ProjectionGhosts::turn);
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, ProjectionGhosts::frameOverlay);
    }

    static boolean user(Entity e) {
        return e instanceof LivingEntity le
                && le.hasData(ModAttachments.SORCERER)
                && le.getData(ModAttachments.SORCERER).hasTechnique("projection_sorcery");
    }

    /** No-op. */
    public static void cast(int entityId) {}

    /** Whether the entity has the Projection Sorcery acceleration toggled on. */
    static boolean accelerating(Entity e) {
        return e instanceof LivingEntity le
            && le.hasData(ModAttachments.SORCERER)
            && le.getData(ModAttachments.SORCERER).toggled("projection_sorcery/accelerate");
    }

    static void onTick(ClientTickEvent.Post event) {
        Guard.accept("ProjectionGhosts.onTick", event, ev -> onTickBody(ev));
    }

    private static void onTickBody(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, all per-level state is dropped so ids from an old world cannot match
        // entities in the next one.
        if (mc.level == null) { TRAILS.clear(); PATH.clear(); GhostPathPayload.PENDING.clear(); frameDropped = false; return; }
        ticks++;
        pathTick(mc);
        waterRun(mc);
        boolean dropped = false;
        boolean exempt = mc.player != null && FrameDrop.exempt(mc.player);
        // The frame-drop check runs in the same loop as trail recording so the entity list is
        // walked once per tick.
        for (Entity e : mc.level.entitiesForRendering()) {
            // A frame drop counts when some entity's drop is still running and targets the local player.
            if (!dropped && !exempt && mc.player != null && e instanceof LivingEntity le
                    && le.hasData(ModAttachments.SORCERER)
                    && le.getData(ModAttachments.SORCERER).extra().getLongOr("frame_drop", 0) > mc.level.getGameTime()
                    && le.getData(ModAttachments.SORCERER).extra().getIntOr("frame_drop_target", -1) == mc.player.getId()) {
                dropped = true;
            }
            if (!user(e)) continue;
            Trail t = TRAILS.computeIfAbsent(e.getId(), k -> new Trail());
            // Advancing head before writing means head always points at the newest position, e.g.
            // head 11 wraps to 0.
            t.head = (t.head + 1) % HISTORY;
            t.pos[t.head] = e.position();
            t.filled = Math.min(HISTORY, t.filled + 1);
            t.quiet = 0;
        }
        // Drop trails of entities not seen for more than 40 ticks.
        TRAILS.values().removeIf(t -> ++t.quiet > 40);
        // Written once after the loop, so the flag stays false on any tick where no running drop
        // targets the player.
        frameDropped = dropped;
    }

    /** While accelerating in water, a moving local player is held up at the surface: vertical
     * speed is raised to at least 0.2, unless sneaking or sinking fast underwater. */
    static void waterRun(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || !p.isInWater()) return;
        // Falling faster than 0.3 underwater is left alone so the player is not yanked back up
        // after diving.
        if (p.isUnderWater() && p.getDeltaMovement().y < -0.3) return;
        if (p.isShiftKeyDown() || !accelerating(p)) return;
        Vec3 v = p.getDeltaMovement();
        // 0.015 is squared horizontal speed, about 0.12 blocks per tick; slower players are not
        // lifted.
        if (v.horizontalDistanceSqr() < 0.015) return;
        p.setDeltaMovement(v.x, Math.max(v.y, 0.2), v.z);
    }

    /** Frame-drop HUD overlay: tinted film strips down both screen edges with crawling
     * sprocket holes and thin lines along the top and bottom. */
    static void frameOverlay(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Eased both ways.
        frameLook = Math.max(0f, Math.min(1f, frameLook + (frameDropped ? 0.05f : -0.05f)));
        if (frameLook <= 0f || mc.gui.hud.isHidden()) return;
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // The pattern steps at about 12 Hz.
        long step = System.nanoTime() / 83_333_333L;
        float a = frameLook * (step % 2 == 0 ? 1f : 0.85f);
        int strip = Math.max(6, w / 64);         // strip width
        int hole = Math.max(3, strip / 2);      // hole size
        // The alpha goes into the top byte over a fixed RGB; at full intensity 34 gives a faint
        // band, on odd steps 85% of that.
        int band = Math.round(a * 34f) << 24 | 0xCFEFFF;
        int holeCol = Math.round(a * 60f) << 24 | 0xFFFFFF;
        g.fill(0, 0, strip, h, band);
        g.fill(w - strip, 0, w, h, band);
        // Holes repeat every three hole sizes and shift by one hole each step, so the pattern
        // cycles every three steps.
        int pitch = hole * 3, off = (int) (step % 3) * hole; // holes crawl one hole per step
        // Starting one pitch above the top keeps the screen edge covered while the holes are
        // offset downward.
        for (int y = -pitch + off; y < h; y += pitch) {
            g.fill((strip - hole) / 2, y, (strip + hole) / 2, y + hole, holeCol);
            g.fill(w - (strip + hole) / 2, y, w - (strip - hole) / 2, y + hole, holeCol);
        }
        int line = Math.round(a * 40f) << 24 | 0x8AD0FF;
        g.fill(strip, 0, w - strip, 1, line);
        g.fill(strip, h - 1, w - strip, h, line);
    }

    /** Halves mouse turning speed while a frame drop is active. */
    static void turn(CalculatePlayerTurnEvent event) {
        if (!frameDropped) return;
        // Vanilla scale f = sens*0.6+0.2 with a cubic response; scaling f by cbrt(0.5)
        // halves the turn speed.
        double s = event.getMouseSensitivity();
        double f = s * 0.6 + 0.2;
        // Example: sensitivity 0.5 gives f = 0.5; cbrt(0.5)*0.5 ≈ 0.397, giving sensitivity ≈
        // 0.328, and f³ halves from 0.125 to 0.0625. Clamped at 0 for very low sensitivities.
        event.setMouseSensitivity(Math.max(0.0, (Math.cbrt(0.5) * f - 0.2) / 0.6));
    }

    /** Turns queued path payloads into ghosts, builds each ghost's render state on its birth
     * tick, marks ghosts the entity has reached, and removes expired ones. */
    static void pathTick(Minecraft mc) {
        GhostPathPayload p;
        while ((p = GhostPathPayload.PENDING.poll()) != null) {
            List<Vec3> pts = p.points();
            // An empty path gives no hops because the loop below starts at index 1.
            Vec3 start = pts.isEmpty() ? Vec3.ZERO : pts.get(0);
            for (int i = 1; i < pts.size(); i++) {
                Vec3 a = pts.get(i - 1), b = pts.get(i);
                // No ghosts within three blocks of the path's start.
                if (b.distanceTo(start) < 3.0) continue;
                Vec3 d = b.subtract(a);
                float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
                // The phase grows with the hop index so consecutive ghosts show successive walk
                // poses.
                PATH.add(new PathGhost(p.entityId(), b, a, yaw, i * 1.9f,
                        ticks + (i - 1) / Math.max(1, p.perTick()))); // perTick hops appear per tick
            }
        }
        if (PATH.isEmpty()) return;
        for (PathGhost g : PATH) {
            Entity e = mc.level.getEntity(g.entityId);
            // Build the render state once, on the ghost's birth tick.
            if (g.born == ticks && e instanceof LivingEntity le
                    && mc.getEntityRenderDispatcher().getRenderer(le) instanceof LivingEntityRenderer r) {
                // The state is captured once, so the ghost keeps the entity's look at birth rather
                // than following it.
                LivingEntityRenderState st = (LivingEntityRenderState) r.createRenderState(le, 1f);
                st.walkAnimationPos = g.phase; st.walkAnimationSpeed = 1f;
                st.yRot = 0f; st.xRot = 0f; st.bodyRot = g.yaw;            // facing along the hop
                st.nameTag = null; st.outlineColor = 0;
                g.state = st; g.model = r.getModel(); g.tex = r.getTextureLocation(st);
                PenStrokes.line(g.prev.add(0, 0.06, 0), g.pos.add(0, 0.06, 0), 0.05f, BOOM, 1.1f, 0.15f, false);
                pathDrawn++;
            }
            // Once the entity reaches the ghost, it starts fading out.
            if (g.passed < 0 && g.state != null && e != null
                    && (e.position().distanceTo(g.pos) < 1.4
                        || e.position().distanceTo(g.prev) < 0.6)) g.passed = ticks;
        }
        PATH.removeIf(g -> ticks - g.born > PATH_LIFE
                || (g.passed >= 0 && ticks - g.passed > FADE)
                || (mc.level.getEntity(g.entityId) == null && ticks > g.born));
    }

    /** Draws the path ghosts as translucent, emissive models, fading in on birth, out once
     * passed, and out at the end of their life. */
    static void submitPath(SubmitCustomGeometryEvent event) {
        if (PATH.isEmpty()) return;
        ClientGuard.pose("ProjectionGhosts.submitPath", event.getPoseStack(), event, ev -> {
        Vec3 cam = ev.getLevelRenderState().cameraRenderState.pos;
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        PoseStack ps = ev.getPoseStack();
        for (PathGhost g : PATH) {
            if (g.state == null || g.model == null || g.tex == null) continue;
            // Age includes the partial tick so fades are smooth between ticks.
            float age = ticks - g.born + pt;
            // Fades in over POP (2) ticks; later factors multiply, so passing and end-of-life
            // fades combine.
            float a = Math.min(1f, age / POP);
            if (g.passed >= 0) a *= Math.max(0f, 1f - (ticks - g.passed + pt) / FADE);
            // The last 10 of PATH_LIFE's 50 ticks fade linearly to 0.
            if (age > PATH_LIFE - 10) a *= Math.max(0f, (PATH_LIFE - age) / 10f);
            // Nearly invisible ghosts are skipped to save the submit.
            if (a <= 0.02f) continue;
            ps.pushPose();
            ps.translate(g.pos.x - cam.x, g.pos.y - cam.y, g.pos.z - cam.z);
            ps.rotateDegrees(Axis.YP, 180f - g.yaw);  // face the hop's travel direction
            // Negative x and y scale with the 1.501 shift below match how living entity models are
            // posed for drawing.
            ps.scale(-g.state.scale, -g.state.scale, g.state.scale);
            ps.translate(0, -1.501f, 0);              // the vanilla living-entity model offset
            // Alpha peaks at 152 of 255, so path ghosts are always translucent.
            int tint = ((int) (152f * a) << 24) | BLUE;
            // 15728880 is full block and sky light, so ghosts render fully bright regardless of
            // surroundings.
            ev.getSubmitNodeCollector().submitModel(g.model, g.state, ps,
                    RenderTypes.entityTranslucentEmissive(g.tex), 15728880,
                    OverlayTexture.NO_OVERLAY, tint, null, 0);
            ps.popPose();
        }
        });
    }

    static boolean hot(Entity e, Trail t) {
        return accelerating(e);
    }

    /** Offsets from the entity's interpolated position to its positions 3, 6 and 9 ticks back,
     * with their alphas written to {@code alphaOut}. Null unless the trail is full and the
     * entity is accelerating; slots too close to the current position stay null. */
    public static Vec3[] ghosts(Entity e, float partialTick, int[] alphaOut) {
        Trail t = TRAILS.get(e.getId());
        if (t == null || t.filled < HISTORY || !hot(e, t)) return null;
        Vec3 here = e.getPosition(partialTick);
        Vec3[] out = new Vec3[AGO.length];
        for (int i = 0; i < AGO.length; i++) {
            Vec3 p = t.pos[(t.head - AGO[i] + HISTORY) % HISTORY];
            // Samples within 0.35 blocks of the current position are skipped so a slow or still
            // entity shows no overlapping after-images.
            if (p == null || p.distanceToSqr(here) < 0.35 * 0.35) continue;
            out[i] = p.subtract(here);
            alphaOut[i] = ALPHA[i];
        }
        return out;
    }

    /** Whether the entity is outlined: it has a trail of at least two positions and is accelerating. */
    public static boolean outlined(Entity e) {
        Trail t = TRAILS.get(e.getId());
        // POP (2) is reused as the minimum trail length here.
        return t != null && t.filled >= POP && hot(e, t);
    }

    static void onRenderPre(RenderLivingEvent.Pre<?, ?, ?> event) {
        if (TRAILS.isEmpty()) return;
        LivingEntityRenderState s = event.getRenderState();
        // Render events carry only a state, so the entity is found again by position; only
        // entities with a trail can match.
        Entity e = byState(s, event.getPartialTick());
        if (e != null && outlined(e)) s.outlineColor = BOOM;
    }

    /** Draws the translucent after-images at the trail offsets. */
    static void onRenderPost(RenderLivingEvent.Post<?, ?, ?> event) {
        if (TRAILS.isEmpty()) return;
        LivingEntityRenderState s = event.getRenderState();
        Entity e = byState(s, event.getPartialTick());
        if (e == null) return;
        int[] alpha = new int[AGO.length];
        Vec3[] offs = ghosts(e, event.getPartialTick(), alpha);
        if (offs == null) return;
        LivingEntityRenderer renderer = event.getRenderer();
        EntityModel model = renderer.getModel();
        Identifier tex = renderer.getTextureLocation(s);
        PoseStack ps = event.getPoseStack();
        for (int i = 0; i < offs.length; i++) {
            if (offs[i] == null) continue;
            ps.pushPose();
            ps.translate(offs[i].x, offs[i].y, offs[i].z);
            // The after-images reuse the current pose and facing, only shifted to the older
            // positions.
            ps.rotateDegrees(Axis.YP, 180f - s.bodyRot);
            ps.scale(-s.scale, -s.scale, s.scale);
            ps.translate(0, -1.501f, 0);
            int tint = (alpha[i] << 24) | BLUE;
            event.getSubmitNodeCollector().submitModel(model, s, ps,
                    RenderTypes.entityTranslucentEmissive(tex), 15728880,
                    OverlayTexture.NO_OVERLAY, tint, null, 0);
            ps.popPose();
        }
    }

    /** Map a render state back to a tracked entity via world position (the state carries x/y/z). */
    static Entity byState(LivingEntityRenderState s, float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        for (Map.Entry<Integer, Trail> en : TRAILS.entrySet()) {
            Entity e = level.getEntity(en.getKey());
            if (e == null) continue;
            Vec3 p = e.getPosition(pt);
            // A 0.05-block tolerance per axis; two tracked entities that close may be confused and
            // the first match wins.
            if (Math.abs(p.x - s.x) < 0.05 && Math.abs(p.y - s.y) < 0.05 && Math.abs(p.z - s.z) < 0.05) {
                return e;
            }
        }
        return null;
    }

    /** Prepend a world-space translation to the current pose. */
    public static void shiftWorld(PoseStack ps, Vec3 off) {
        Matrix4f m = ps.last().pose();
        // Multiplying the translation on the left applies it in world space before the existing
        // transform.
        m.set(new Matrix4f().translation((float) off.x, (float) off.y, (float) off.z).mul(m));
    }

    private ProjectionGhosts() {}
}
