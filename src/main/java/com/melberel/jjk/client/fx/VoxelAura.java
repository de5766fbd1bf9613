/*
 * Simulates and draws a flame-like aura made of small cubes, either around living entities or on
 * standalone panels placed by a pose. Callers report a desired level each tick through want(), and
 * tick() eases each aura's level toward that target and retires auras that stop being reported.
 * Each frame, submitBody() culls every aura, calls frame() to step and spawn its particles and
 * tendrils in entity-local space, and submits two custom-geometry passes. Those passes are
 * renderSoft for shaded, ink-outlined cubes and renderGlow for halo cubes and a ground patch.
 * bands() keeps two lagging points behind the entity so the upper parts of the aura trail its
 * movement. When the anime style is on, the same simulation is drawn as tongues, glows and a disc
 * through AnimeFlame instead of cubes.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.voxel.VoxDraw;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * The constructor is private, so instances come only from want(), newPanel() or the FREE pool.
 * Each instance holds the whole simulation for one entity or one panel.
 */
public final class VoxelAura {
    /**
     * Particle capacity per aura. spawn() silently drops new particles once count reaches this.
     */
    static final int MAX = 900;
    /**
     * Size of the tendril arrays. spawnAll asks for at most 12 tendrils, which keeps tcount within
     * this bound.
     */
    static final int TENDRILS = 26;
    /**
     * Upper bound on cubes drawn per tendril in tendril(). It is also the weight each tendril gets
     * in the live-primitive totals.
     */
    static final int SEG = 20;
    /**
     * Frame-wide primitive budget, indexed by the FxBudget quality ordinal and clamped to the last
     * entry. When the previous frame's total exceeded it, every aura's spawn budget is scaled down
     * by global / liveLast.
     */
    private static final int[] GLOBAL = {800, 1900, 3200};
    /**
     * Kind codes stored per particle in kind[]. The render and step paths branch on these values.
     */
    private static final byte FLAME = 0, CORE = 1, SMOKE = 2, EMBER = 3, DEBRIS = 4, LICK = 5;
    private static final Random RNG = new Random();
    /**
     * Packed light value written on every vertex by vertex() and cube().
     */
    private static final int FULL = 0x00F000F0;

    /**
     * BY_ID and LIST hold the same live entity auras, one for lookup by entity id and one for
     * iteration. FREE keeps up to 16 reset instances for reuse.
     */
    static final Map<Integer, VoxelAura> BY_ID = new HashMap<>();
    private static final ArrayList<VoxelAura> LIST = new ArrayList<>();
    private static final ArrayList<VoxelAura> FREE = new ArrayList<>();
    /**
     * Primitive totals for the previous and the current frame. liveLast drives the share factor in
     * submitBody.
     */
    private static int liveLast, liveNow;
    private static long frameTime;

    /**
     * id is the entity id. level is the current strength, levelO the value from the previous tick
     * for interpolation, target the requested level and power the smoothed strength input.
     */
    int id;
    float level, levelO, target, power;
    int color = 0x5DB4F0;
    /**
     * Ticks since the last want() call. tick() uses it to fade out and retire the aura.
     */
    int unseen;
    /**
     * Map colour of the block under the entity, or -1 when there is no solid ground. Ground glow
     * is drawn only when this is 0 or more.
     */
    int ground = -1;

    /**
     * Particles are stored as parallel arrays, with live slots in [0, count). Removal moves the
     * last slot into the hole, so slot order is not stable across steps.
     */
    private final float[] particleX = new float[MAX];
    private final float[] particleY = new float[MAX];
    private final float[] particleZ = new float[MAX];
    private final float[] velocityX = new float[MAX];
    private final float[] velocityY = new float[MAX];
    private final float[] velocityZ = new float[MAX];
    private final float[] age = new float[MAX];
    private final float[] life = new float[MAX];
    private final float[] size = new float[MAX];
    private final float[] seed = new float[MAX];
    private final byte[] kind = new byte[MAX];
    private int count;

    /**
     * Tendril state uses the same parallel-array layout over [0, tcount). The origin and direction
     * are local to the entity's feet.
     */
    private final float[] tendrilOriginX = new float[TENDRILS];
    private final float[] tendrilOriginY = new float[TENDRILS];
    private final float[] tendrilOriginZ = new float[TENDRILS];
    private final float[] tendrilDirX = new float[TENDRILS];
    private final float[] tendrilDirY = new float[TENDRILS];
    private final float[] tendrilDirZ = new float[TENDRILS];
    private final float[] tlen = new float[TENDRILS];
    private final float[] tage = new float[TENDRILS];
    private final float[] tlife = new float[TENDRILS];
    private final float[] tseed = new float[TENDRILS];
    private final float[] tcurl = new float[TENDRILS];
    private final float[] twid = new float[TENDRILS];
    private int tcount;
    /**
     * nanoTime of the last frame() call. A value of 0 marks the aura as fresh, which makes frame()
     * prewarm the simulation.
     */
    private long last;
    /**
     * Fractional spawn counts carried between frames, so low spawn rates still add up to whole
     * particles.
     */
    private float accFlame, accCore, accSmoke, accEmber, accDebris, accLick;
    /**
     * Entity feet relative to the camera, set each frame. Panels use the pose origin (0, 0, 0).
     */
    private float originX, originY, originZ;

    /**
     * World-space mid and top band points that chase the feet. NaN in bandMidX means uninitialised
     * and forces a snap in bands().
     */
    private double bandMidX = Double.NaN, bandMidY, bandMidZ;
    private double bandTopX, bandTopY, bandTopZ;
    /**
     * Offsets of the band points from the feet. blendX/Y/Z read these to shift particles by
     * height.
     */
    private float midDeltaX, midDeltaY, midDeltaZ;
    private float topDeltaX, topDeltaY, topDeltaZ;
    private long bandAt;
    /**
     * Exponential chase time constants in seconds. BAND_CAP is the longest lag allowed per stage,
     * scaled by scaleHeight.
     */
    static final float MID_CHASE = 0.075f;
    static final float TOP_CHASE = 0.085f;
    static final float BAND_CAP = 0.30f;

    /**
     * Derived per frame by frame() and read by the render methods.
     */
    private float width, height, scaleHeight, magnitude, alpha, time;
    private float colorRed, colorGreen, colorBlue;
    private float groundRed, groundGreen, groundBlue;
    /**
     * Camera look direction, used by viewFade to hide cubes sitting right in front of the eye.
     */
    private float forwardX, forwardY, forwardZ;
    private float toCameraX, toCameraZ;
    /**
     * Unit vector from the aura's mid-height centre toward the camera. Panels fix it to -Z, and
     * mirror() reflects across the plane it defines.
     */
    private float normalX, normalY, normalZ;
    /**
     * Output slots written by mirror() and place(), read right after each call.
     */
    private float mirrorX, mirrorY, mirrorZ;
    boolean panel, anime;

    /**
     * Renderer method references are kept as fields so each frame submits the same objects for
     * this aura.
     */
    private final SubmitNodeCollector.CustomGeometryRenderer softR = this::renderSoft;
    private final SubmitNodeCollector.CustomGeometryRenderer glowR = this::renderGlow;

    private VoxelAura() {}

    /**
     * Called per entity per tick with the wanted level, power and colour. A missing aura is
     * created only when level exceeds 0.01. Power snaps to the new value while the aura is nearly
     * off (level < 0.02); otherwise it moves 20% of the way each call. For example, power 0.5 with
     * input 1 becomes 0.6.
     */
    static void want(LivingEntity e, float level, float power, int color) {
        VoxelAura au = BY_ID.get(e.getId());
        if (au == null) {
            if (level <= 0.01f) return;
            // Reuse a pooled instance when one exists. reset() clears whatever state it kept from
            // its last entity.
            au = FREE.isEmpty() ? new VoxelAura() : FREE.removeLast();
            au.reset();
            au.id = e.getId();
            BY_ID.put(au.id, au);
            LIST.add(au);
        }
        // Clearing unseen here stops tick() from zeroing the target on the next tick.
        au.unseen = 0;
        au.target = Mth.clamp(level, 0f, 1f);
        au.power += (Mth.clamp(power, 0f, 1f) - au.power) * (au.level < 0.02f ? 1f : 0.2f);
        au.color = color;
        // Ground is re-sampled on every call. It stays -1 unless the entity stands on a block that
        // is not air and holds no fluid.
        au.ground = -1;
        if (e.onGround()) {
            var below = e.blockPosition().below();
            var st = e.level().getBlockState(below);
            if (!st.isAir() && st.getFluidState().isEmpty())
                au.ground = st.getMapColor(e.level(), below).col;
        }
    }

    /**
     * Runs once per game tick. Level rises by at most 0.17 and falls by at most 0.085 per tick, so
     * going from 0 to 1 takes 6 ticks and going from 1 to 0 takes 12.
     */
    static void tick() {
        for (int i = 0; i < LIST.size(); i++) {
            var au = LIST.get(i);
            au.levelO = au.level;
            // More than 2 ticks without want() sets the target to 0, so the aura starts fading.
            if (++au.unseen > 2) au.target = 0f;
            au.level = au.target > au.level
                    ? Math.min(au.target, au.level + 0.17f)
                    : Math.max(au.target, au.level - 0.085f);
            // An aura is retired once it has fully faded while unreported, or after 60 unreported
            // ticks whatever its level. The i-- keeps the loop from skipping the element that
            // shifts into slot i.
            if ((au.level <= 0f && au.levelO <= 0f && au.unseen > 2) || au.unseen > 60) {
                BY_ID.remove(au.id);
                LIST.remove(i--);
                au.reset();
                // The pool keeps at most 16 instances; the rest are dropped.
                if (FREE.size() < 16) FREE.add(au);
            }
        }
    }

    /**
     * Panel auras keyed by caller-chosen ints, kept apart from the entity maps.
     */
    private static final Map<Integer, VoxelAura> PANELS = new HashMap<>();
    static final float MAX_SCALE = 6.0f;
    static final float LIFE_K = 1.4f;
    static final float SPEED_K = 0.62f;
    /**
     * Incremented once for each tongue drawn by renderAnime.
     */
    public static int animeTongues;

    /**
     * Fetches or creates the keyed panel and draws it. When the map grows past 16 entries, every
     * panel except the current key is dropped, and a dropped key that returns gets a new, freshly
     * prewarmed panel.
     */
    static void panel(int key, PoseStack pose, SubmitNodeCollector collector, float width, float height, int color, float power, float level, float budget) {
        var au = PANELS.computeIfAbsent(key, k -> newPanel());
        if (PANELS.size() > 16) PANELS.keySet().removeIf(k -> k != key);
        au.drawPanel(pose, collector, width, height, color, power, level, budget);
    }

    /** A flame panel of its own, outside the keyed ones: each {@link VoxelFire} keeps one. */
    static VoxelAura newPanel() {
        var n = new VoxelAura();
        n.panel = true;
        n.reset();
        return n;
    }

    /** Steps this panel and submits its flames at the pose, rising along the pose's +y. */
    void drawPanel(PoseStack pose, SubmitNodeCollector collector, float width, float height, int color, float power, float level, float budget) {
        // Panels reset all entity-facing state on every call. The origin sits at the pose origin,
        // the mirror normal is -Z, and the band offsets are zero with bandMidX set to NaN, so
        // nothing trails and blend offsets stay at zero.
        target = level; this.level = level; levelO = level; this.power = power;
        this.color = color; ground = -1;
        originX = 0f; originY = 0f; originZ = 0f;
        normalX = 0f; normalY = 0f; normalZ = -1f;
        bandMidX = Double.NaN;
        midDeltaX = 0; midDeltaY = 0; midDeltaZ = 0;
        topDeltaX = 0; topDeltaY = 0; topDeltaZ = 0;
        forwardX = 0f; forwardY = 0f; forwardZ = 1f;
        // frame() uses this panel's own last timestamp, so each panel steps at its own rate and
        // prewarms after a gap of more than 0.3 s.
        frame(System.nanoTime(), width, height, level, budget);
        // Set after frame() because frame() recomputes the to-camera vector from the zero origin
        // and sets it to 0.
        toCameraX = 0f; toCameraZ = -1f;
        // Two submissions share one pose: CUBES for the shaded cubes and GLOW for the halo pass.
        collector.submitCustomGeometry(pose, VoxDraw.CUBES, softR);
        collector.submitCustomGeometry(pose, VoxDraw.GLOW, glowR);
    }

    /**
     * Resets and forgets every live entity aura. These instances are not returned to FREE, and
     * panels are left alone.
     */
    static void clear() {
        for (var au : LIST) au.reset();
        BY_ID.clear(); LIST.clear();
    }

    /**
     * Returns -1 when the entity has no aura, otherwise the weighted primitive count from cubes().
     */
    static int debugCount(int id) {
        var au = BY_ID.get(id);
        return au == null ? -1 : au.cubes();
    }

    /** Live primitives: particles plus tendril segments. */
    int cubes() {
        // Each tendril counts as SEG here even when tendril() draws fewer segments for it.
        return count + tcount * SEG;
    }

    /**
     * Counts particles of kind DEBRIS in the entity's aura, or 0 when it has none.
     */
    public static int debugDebris(int id) {
        var au = BY_ID.get(id);
        int n = 0;
        if (au != null) for (int i = 0; i < au.count; i++) if (au.kind[i] == DEBRIS) n++;
        return n;
    }

    /**
     * Returns the mid band's lag from the feet and the top band's lag from the mid band. Both are
     * bounded by the cap in bands(). Returns {-1, -1} when there is no aura.
     */
    public static float[] debugBands(int id) {
        var au = BY_ID.get(id);
        if (au == null) return new float[]{-1f, -1f};
        float tx = au.topDeltaX - au.midDeltaX, ty = au.topDeltaY - au.midDeltaY,
              tz = au.topDeltaZ - au.midDeltaZ;
        return new float[]{Mth.sqrt(au.midDeltaX * au.midDeltaX + au.midDeltaY * au.midDeltaY + au.midDeltaZ * au.midDeltaZ),
                           Mth.sqrt(tx * tx + ty * ty + tz * tz)};
    }

    /**
     * Returns the magnitude from the last frame() call, or -1 when there is no aura.
     */
    static float debugMagnitude(int id) {
        var au = BY_ID.get(id);
        return au == null ? -1f : au.magnitude;
    }

    /**
     * Clears the simulation and level state so a pooled instance starts empty and prewarms (last =
     * 0). Colour, ground, band points and the panel flag are kept. bands() re-snaps if the kept
     * points are more than 4 blocks from the new feet.
     */
    void reset() {
        count = 0;
        tcount = 0;
        last = 0;
        target = 0f;
        levelO = 0f;
        level = 0f;
        power = 0f;
        unseen = 0;
        accLick = 0f;
        accDebris = 0f;
        accEmber = 0f;
        accSmoke = 0f;
        accCore = 0f;
        accFlame = 0f;
    }

    /**
     * Combines level and power into one strength in [0, level]. Power 0 still gives 10% of level.
     * For example, level 1 with power 1 gives 1.0, and level 0.5 with power 0.5 gives 0.5 × (0.1 +
     * 0.9 × 0.4506) ≈ 0.253.
     */
    static float magnitude(float level, float power) {
        if (level <= 0.005f) return 0f;
        float p = Mth.clamp(power, 0f, 1f);
        return level * (0.1f + 0.9f * (float) Math.pow(p, 1.15));
    }

    /**
     * Runs submitBody through ClientGuard.pose with a label, the event's pose stack and the event.
     */
    static void submit(SubmitCustomGeometryEvent event) { ClientGuard.pose("VoxelAura.submit", event.getPoseStack(), event, VoxelAura::submitBody); }

    /**
     * Per-frame pass over every live entity aura. It skips auras that cannot or should not be
     * seen, computes each one's spawn budget, steps it, and submits its two geometry passes. A
     * skipped aura has its particles cleared and last set to 0, so it prewarms when it shows
     * again.
     */
    private static void submitBody(SubmitCustomGeometryEvent event) {
        if (LIST.isEmpty()) return;
        if (!CeVision.canSee()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // begin() is paired with end() in the finally block, so the budget scope closes even if an
        // aura throws.
        FxBudget.begin();
        try {
        // Partial tick used to interpolate both level and feet position between ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        var cam = event.getLevelRenderState().cameraRenderState.pos;
        var fw = mc.gameRenderer.mainCamera().forwardVector();
        long now = System.nanoTime();
        frameTime = now;
        // Move this frame's running total into liveLast, then start counting again from zero.
        liveLast = liveNow; liveNow = 0;
        int q = FxBudget.quality().ordinal();
        int global = GLOBAL[Mth.clamp(q, 0, GLOBAL.length - 1)];
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        var camEntity = mc.getCameraEntity();
        var ps = event.getPoseStack();
        for (int i = 0; i < LIST.size(); i++) {
            var au = LIST.get(i);
            var e = mc.level.getEntity(au.id);
            float lv = Mth.lerp(pt, au.levelO, au.level);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || le.isInvisible() || lv <= 0.005f) {
                au.count = 0; au.tcount = 0; au.last = 0;
                continue;
            }
            // The camera entity's own aura is hidden in first person, where it would fill the
            // view.
            if (le == camEntity && firstPerson) {
                au.count = 0; au.tcount = 0; au.last = 0;
                continue;
            }
            var feet = le.getPosition(pt);
            double d2 = feet.distanceToSqr(cam);
            // Range is the FxBudget aura range with a base of 64. Auras at full target level (0.99
            // or more) stay visible out to at least a squared distance of 2304, which is 48
            // blocks.
            if (d2 > Math.max(FxBudget.auraRangeSqr(64), lv >= 0.99f ? 2304 : 0)) {
                au.count = 0; au.tcount = 0; au.last = 0;
                continue;
            }
            // The culling box is padded by height scale. A 0.6 × 1.8 entity gives sHc 1, pad 5 and
            // half-width 5.3, with the box running from 5 below the feet to 11.8 above them.
            float sHc = Mth.clamp(visualHeight(le) / 1.8f, 0.5f, 6f);
            float pad = 1.5f + 3.5f * sHc;
            float hw = visualWidth(le) * 0.5f + pad;
            if (!event.getLevelRenderState().cameraRenderState.cullFrustum.isVisible(new AABB(
                    feet.x - hw, feet.y - pad, feet.z - hw, feet.x + hw, feet.y + visualHeight(le) + 2f * pad, feet.z + hw))) {
                au.count = 0; au.tcount = 0; au.last = 0;
                continue;
            }
            // Distance level of detail: the budget drops to 0.3 beyond 40 blocks and to 0.55
            // beyond 24 blocks.
            float lod = d2 > 40 * 40 ? 0.3f : d2 > 24 * 24 ? 0.55f : 1f;
            // Shares the global budget out when the previous frame went over it. For example, a
            // global of 1900 with liveLast of 3800 halves every aura's budget.
            float share = liveLast > global ? (float) global / liveLast : 1f;
            // Camera-relative origin keeps vertex coordinates small. It also places the camera at
            // (0, 0, 0) for viewFade and behindFactor.
            au.originX = (float) (feet.x - cam.x);
            au.originY = (float) (feet.y - cam.y);
            au.originZ = (float) (feet.z - cam.z);
            // bands() runs before frame(), so its cap uses scaleHeight from the previous frame.
            au.bands(feet, now);
            au.forwardX = fw.x();
            au.forwardY = fw.y();
            au.forwardZ = fw.z();
            float vw = visualWidth(le);
            float vh = visualHeight(le);
            // A target of 0.99 or more selects the show-of-force style category instead of the
            // regular aura category.
            boolean sof = au.target >= 0.99f;
            // In anime style the cube simulation is cleared and AnimeAura.draw renders the aura
            // instead, so no cubes are submitted for it.
            if (AnimeStyle.on(sof ? AnimeStyle.Category.SHOW_OF_FORCE : AnimeStyle.Category.CE_AURA)) {
                au.count = 0; au.tcount = 0; au.last = 0;
                AnimeAura.draw(event.getSubmitNodeCollector(), ps, le, cam, pt,
                        lv, magnitude(lv, au.power), au.color, sof, vw, vh);
                continue;
            }
            // Large entities get a spawn multiplier of sqrt(heightScale × widthScale / 1.8),
            // clamped to [1, 3]. A 0.6 × 1.8 body gives 0.745, which clamps to 1. A 1.8 × 5.4 body
            // gives sqrt(3 × 3 / 1.8) ≈ 2.24.
            float big = Mth.clamp((float) Math.sqrt(vh / 1.8f * Math.max(1f, vw / 0.6f) / 1.8f), 1f, 3f);
            // The final spawn budget is the global factor times distance LOD times the share of
            // the frame budget times the size multiplier.
            au.frame(now, vw, vh, lv, FxBudget.factor() * lod * Math.min(1f, share) * big);
            if (au.count + au.tcount == 0) continue;
            // Counted with the same weights as cubes(), so the totals and the GLOBAL limits are in
            // the same units.
            liveNow += au.count + au.tcount * SEG;
            FxRender.afterTerrain(event.getSubmitNodeCollector(), ps, VoxDraw.CUBES, au.softR);
            FxRender.afterTerrain(event.getSubmitNodeCollector(), ps, VoxDraw.GLOW, au.glowR);
        }
        } finally { FxBudget.end(); }
    }

    /**
     * Uniform float in [lo, hi) from the shared RNG.
     */
    private static float randRange(float lo, float hi) { return lo + RNG.nextFloat() * (hi - lo); }

    /**
     * Two-stage exponential follow: the mid point chases the feet, and the top point chases the
     * mid point, so upper flames lag more. At dt 0.016, km = 1 − e^(−0.213) ≈ 0.19 and kt ≈ 0.17
     * per frame.
     */
    private void bands(Vec3 feet, long now) {
        // The first call gets dt 0, so nothing moves. Later gaps are capped at 0.1 s so a stall
        // does not overshoot.
        double dt = bandAt == 0 ? 0 : Math.min(0.1, (now - bandAt) / 1e9);
        bandAt = now;
        // Snap both points to the feet when they are uninitialised or more than 4 blocks away
        // (squared distance 16), so teleports do not streak.
        if (Double.isNaN(bandMidX) || feet.distanceToSqr(bandMidX, bandMidY, bandMidZ) > 16) {
            bandMidX = bandTopX = feet.x;
            bandMidY = bandTopY = feet.y;
            bandMidZ = bandTopZ = feet.z;
        } else {
            double km = 1 - Math.exp(-dt / MID_CHASE);
            double kt = 1 - Math.exp(-dt / TOP_CHASE);
            bandMidX += (feet.x - bandMidX) * km;
            bandMidY += (feet.y - bandMidY) * km;
            bandMidZ += (feet.z - bandMidZ) * km;
            bandTopX += (bandMidX - bandTopX) * kt;
            bandTopY += (bandMidY - bandTopY) * kt;
            bandTopZ += (bandMidZ - bandTopZ) * kt;
            // Each stage's lag is clamped to cap, so the top can end up at most twice cap from the
            // feet. For example, 0.6 blocks at scaleHeight 1.
            double cap = BAND_CAP * Math.max(1, scaleHeight);
            double mx = bandMidX - feet.x, my = bandMidY - feet.y, mz = bandMidZ - feet.z;
            double ml = Math.sqrt(mx * mx + my * my + mz * mz);
            if (ml > cap) {
                bandMidX = feet.x + mx * cap / ml;
                bandMidY = feet.y + my * cap / ml;
                bandMidZ = feet.z + mz * cap / ml;
            }
            double tx = bandTopX - bandMidX, ty = bandTopY - bandMidY, tz = bandTopZ - bandMidZ;
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (tl > cap) {
                bandTopX = bandMidX + tx * cap / tl;
                bandTopY = bandMidY + ty * cap / tl;
                bandTopZ = bandMidZ + tz * cap / tl;
            }
        }
        // Stored as float offsets from the feet, which is the form the blend functions need.
        midDeltaX = (float) (bandMidX - feet.x);
        midDeltaY = (float) (bandMidY - feet.y);
        midDeltaZ = (float) (bandMidZ - feet.z);
        topDeltaX = (float) (bandTopX - feet.x);
        topDeltaY = (float) (bandTopY - feet.y);
        topDeltaZ = (float) (bandTopZ - feet.z);
    }

    /**
     * Smoothstep weights by fraction of body height. weightMid rises from 0 at 22% to 1 at 42%,
     * and weightTop rises from 0 at 55% to 1 at 75%. A floor of 0.1 on height avoids division by
     * zero.
     */
    private float weightMid(float y) { return smooth((y / Math.max(0.1f, height) - 0.22f) / 0.20f); }

    private float weightTop(float y) { return smooth((y / Math.max(0.1f, height) - 0.55f) / 0.20f); }

    /**
     * Standard smoothstep on t clamped to [0, 1].
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Offset for a particle at local height y. Below 22% of height there is none; between the
     * bands it is the mid offset times weightMid; from 75% up it is the full top offset. At 0.6 ×
     * height, weightTop is 0.156, giving lerp(0.156, mid, top).
     */
    private float blendX(float y) { return Mth.lerp(weightTop(y), midDeltaX * weightMid(y), topDeltaX); }

    private float blendY(float y) { return Mth.lerp(weightTop(y), midDeltaY * weightMid(y), topDeltaY); }

    private float blendZ(float y) { return Mth.lerp(weightTop(y), midDeltaZ * weightMid(y), topDeltaZ); }

    /**
     * The overhang is added on both sides for width but only once for height.
     */
    public static float visualWidth(LivingEntity le) { return le.getBbWidth() + 2f * overhang(le); }

    public static float visualHeight(LivingEntity le) { return le.getBbHeight() + overhang(le); }

    /**
     * Extra visual reach for large cursed spirits, set to half their reach: 4.5 for
     * RAINBOW_DRAGON, 3.5 for outbreak kinds and 0 otherwise.
     */
    private static float overhang(LivingEntity le) {
        if (le instanceof CursedSpirit cs && cs.kind() != null) {
            var k = cs.kind();
            float reach = k == SpiritKind.RAINBOW_DRAGON ? 9f : k.isOutbreak() ? 7f : 0f;
            return reach * 0.5f;
        }
        return 0f;
    }

    /**
     * Advances one aura by wall-clock time. It refreshes the derived per-frame values and then
     * either prewarms or takes a single step-and-spawn.
     */
    private void frame(long now, float width, float height, float lv, float budget) {
        // dt is capped at 0.05 s, and the first frame uses 0.05.
        float dt = last == 0 ? 0.05f : Math.min(0.05f, (now - last) / 1e9f);
        // A gap of more than 0.3 s counts as fresh, so the aura is rebuilt instead of resuming a
        // stale simulation.
        boolean fresh = last == 0 || now - last > 300_000_000L;
        last = now;
        this.width = width;
        this.height = height;
        // Height scale relative to a 1.8-tall body, clamped to [0.5, 6]. A 1.8 body gives 1.
        scaleHeight = Mth.clamp(height / 1.8f, 0.5f, 6f);
        // Alpha reaches full once the interpolated level is 0.25 or more.
        alpha = Mth.clamp(lv * 4f, 0f, 1f);
        // Panels and full-target auras use the show-of-force style category; the others use the
        // aura category.
        anime = AnimeStyle.on(!panel && !(target >= 0.99f) ? AnimeStyle.Category.CE_AURA : AnimeStyle.Category.SHOW_OF_FORCE);
        magnitude = magnitude(lv, power);
        // Seconds taken from milliseconds modulo 10,000,000, so time wraps every 10,000 s and
        // stays precise enough for the sine animations.
        time = (now / 1_000_000L % 10_000_000L) / 1000f;
        // The colour is normalised so its brightest channel is 1. The default 0x5DB4F0 (93, 180,
        // 240) becomes about (0.39, 0.75, 1.0). The 0.01 floor avoids dividing by zero for black.
        float r0 = ((color >> 16) & 0xff) / 255f;
        float g0 = ((color >> 8) & 0xff) / 255f;
        float b0 = (color & 0xff) / 255f;
        float mx = Math.max(0.01f, Math.max(r0, Math.max(g0, b0)));
        colorRed = r0 / mx;
        colorGreen = g0 / mx;
        colorBlue = b0 / mx;
        float hd = (float) Math.sqrt(originX * originX + originZ * originZ);
        toCameraX = hd < 0.001f ? 0f : -originX / hd;
        toCameraZ = hd < 0.001f ? 0f : -originZ / hd;
        // Entity auras point the normal from their mid-height centre to the camera. If the camera
        // sits at that centre, the previous normal is kept.
        if (!panel) {
            float cy = originY + height * 0.5f;
            float cl = (float) Math.sqrt(originX * originX + cy * cy + originZ * originZ);
            if (cl > 0.001f) {
                normalX = -originX / cl;
                normalY = -cy / cl;
                normalZ = -originZ / cl;
            }
        }
        // Ground colour channels are refreshed only when a ground colour was sampled.
        if (ground >= 0) {
            groundRed = ((ground >> 16) & 0xff) / 255f;
            groundGreen = ((ground >> 8) & 0xff) / 255f;
            groundBlue = (ground & 0xff) / 255f;
        }
        // Prewarm runs 40 steps of 0.05 s, about 2 s of simulated time, so a new aura appears
        // fully formed. The normal path steps first and then spawns, so new particles are drawn at
        // their spawn point on their first frame.
        if (fresh) {
            count = 0;
            tcount = 0;
            for (int k = 0; k < 40; k++) {
                spawnAll(0.05f, budget);
                step(0.05f);
            }
        } else {
            step(dt);
            spawnAll(dt, budget);
        }
    }

    /**
     * Spawn rates are per second and scale with magnitude and with budget / 1.4. At magnitude 1
     * and budget 1.4, flames come at 664/s, about 33 per 0.05 s step, with the fraction carried
     * forward. Licks start only above magnitude 0.15.
     */
    private void spawnAll(float dt, float budget) {
        float mm = magnitude;
        if (mm <= 0.004f) return;
        float k = budget / 1.4f;
        accFlame += (24f + 640f * (float) Math.pow(mm, 1.25)) * k * dt;
        accLick += (mm < 0.15f ? 0f : 230f * (mm - 0.15f)) * k * dt;
        accCore += (10f + 170f * mm) * k * dt;
        accSmoke += (4f + 240f * mm * mm) * k * dt;
        accEmber += (4f + 45f * mm) * k * dt;
        // Kinds are spawned in this order. Once MAX is reached, spawn() returns early but the
        // accumulator is still reduced, so no backlog builds up.
        while (accFlame >= 1f) { accFlame--; spawn(FLAME); }
        while (accLick >= 1f) { accLick--; spawn(LICK); }
        while (accCore >= 1f) { accCore--; spawn(CORE); }
        while (accSmoke >= 1f) { accSmoke--; spawn(SMOKE); }
        while (accEmber >= 1f) { accEmber--; spawn(EMBER); }
        // Wanted tendril count grows with magnitude above 0.08, up to 12. At magnitude 0.5 and
        // full budget, 12 × 0.457^1.3 ≈ 4.3 rounds to 4. Extra tendrils are not removed here; they
        // expire through step().
        int want = Math.min(12, Math.round(12f * (float) Math.pow(Math.max(0f, mm - 0.08f) / 0.92f, 1.3) * Math.min(1f, budget * 1.2f)));
        while (tcount < want) spawnTendril();
    }

    /**
     * Appends one particle and then stretches its life by 1.4 and scales its velocity by 0.62, on
     * top of the kind-specific values from spawn0.
     */
    private void spawn(byte k) {
        if (count >= MAX) return;
        int i = count++;
        spawn0(i, k);
        life[i] *= 1.4f;
        velocityX[i] *= 0.62f;
        velocityY[i] *= 0.62f;
        velocityZ[i] *= 0.62f;
    }

    /**
     * Fills slot i in entity-local space, with the feet at the origin and y up, on a random angle
     * around the vertical axis. rBody is the body radius and rCol the outer flame column. At width
     * 0.6, magnitude 1 and scaleHeight 1, these give rBody 0.3, rCol 0.76 and rise 2.6.
     */
    private void spawn0(int i, byte k) {
        float mm = magnitude;
        float rBody = width * 0.5f;
        float rCol = rBody + (0.08f + 0.38f * mm) * scaleHeight;
        var th = RNG.nextDouble() * Math.PI * 2;
        float c = (float) Math.cos(th), s = (float) Math.sin(th);
        float rise = (0.9f + 1.7f * mm) * scaleHeight;
        kind[i] = k;
        seed[i] = RNG.nextFloat() * 100f;
        age[i] = 0f;
        float x, y, z, vx, vy, vz, lifeS, sz;
        switch (k) {
            // Core bits hug the body and are biased low by the 1.5 power. About 12–22% of them are
            // larger chunks.
            case CORE -> {
                y = height * (float) Math.pow(RNG.nextFloat(), 1.5) * 0.95f;
                float r = rBody + randRange(0f, 0.12f) * scaleHeight;
                boolean chunk = RNG.nextFloat() < 0.12f + 0.1f * mm;
                x = c * r;
                z = s * r;
                vx = c * 0.05f;
                vz = s * 0.05f;
                vy = rise * randRange(0.4f, 0.8f);
                lifeS = randRange(0.22f, 0.45f);
                sz = (chunk ? randRange(0.14f, 0.24f) : randRange(0.05f, 0.1f)) * (0.6f + 0.6f * mm) * scaleHeight;
            }
            // Smoke starts outside the column and rises slowly with a long life.
            case SMOKE -> {
                y = height * randRange(0.1f, 1.1f) * (0.6f + 0.6f * mm);
                float r = rCol * randRange(0.85f, 1.25f);
                x = c * r;
                z = s * r;
                vy = rise * randRange(0.45f, 0.8f);
                vx = c * randRange(0.05f, 0.25f);
                vz = s * randRange(0.05f, 0.25f);
                lifeS = randRange(0.6f, 1.1f);
                sz = (0.10f + 0.20f * mm) * scaleHeight * randRange(0.7f, 1.3f);
            }
            // 55% of embers pop outward fast and fall under gravity; the rest drift upward. The
            // seed's sign records which: popping embers keep a positive seed and drifting ones get
            // a negative one, which step() uses to apply gravity.
            case EMBER -> {
                y = height * RNG.nextFloat();
                float r = rBody + (rCol - rBody) * RNG.nextFloat();
                x = c * r;
                z = s * r;
                boolean pop = RNG.nextFloat() < 0.55f;
                float sp = pop ? randRange(0.6f, 1.6f) * (0.6f + 0.6f * mm) : randRange(0.1f, 0.3f);
                vx = c * sp + randRange(-0.3f, 0.3f);
                vz = s * sp + randRange(-0.3f, 0.3f);
                vy = pop ? randRange(1.5f, 3.5f) * (0.7f + 0.5f * mm) : rise * randRange(0.8f, 1.4f);
                lifeS = pop ? randRange(0.3f, 0.6f) : randRange(0.5f, 0.9f);
                sz = randRange(0.022f, 0.04f) * Math.min(1.5f, scaleHeight);
                seed[i] = pop ? seed[i] : -seed[i] - 1f;
            }
            // Licks start in the upper half and rise faster than flames, giving tall tips.
            case LICK -> {
                float r = rBody + (rCol - rBody) * randRange(0f, 0.6f);
                x = c * r;
                z = s * r;
                y = height * randRange(0.45f, 0.95f);
                vx = c * 0.1f;
                vz = s * 0.1f;
                vy = rise * randRange(1.3f, 2.0f);
                lifeS = randRange(0.5f, 0.95f);
                sz = (0.08f + 0.12f * mm) * scaleHeight * randRange(0.8f, 1.3f);
            }
            // Catches every remaining kind, including DEBRIS: a ring at ground level outside the
            // body that rises slowly and lives the longest.
            default -> {
                float r = rBody + randRange(0.2f, 1.0f + 1.8f * mm) * scaleHeight;
                x = c * r;
                z = s * r;
                y = 0.02f;
                vy = randRange(0.35f, 0.9f) * (0.6f + 0.6f * mm);
                vx = c * randRange(-0.05f, 0.1f);
                vz = s * randRange(-0.05f, 0.1f);
                lifeS = randRange(1.4f, 2.6f);
                sz = randRange(0.05f, 0.14f) * (0.7f + 0.5f * mm) * Math.min(1.5f, scaleHeight);
            }
            // Half of the flames start low, biased toward the base because they use the product of
            // two uniforms. The rest spread up the body with a radius that narrows with height.
            // The swirl term adds tangential velocity, since (−s, c) is perpendicular to the
            // radial (c, s).
            case FLAME -> {
                float zone = RNG.nextFloat();
                float r;
                if (zone < 0.5f) {
                    y = height * 0.3f * RNG.nextFloat() * RNG.nextFloat();
                    r = rBody + (rCol - rBody) * (0.3f + 0.9f * RNG.nextFloat());
                } else {
                    y = height * RNG.nextFloat() * 0.9f;
                    r = rBody + (rCol - rBody) * randRange(0.1f, 0.8f) * (1f - 0.3f * y / height);
                }
                x = c * r;
                z = s * r;
                vy = rise * randRange(0.6f, 1.25f);
                float out = randRange(-0.05f, 0.25f) * (0.4f + mm);
                float swirl = 0.35f * (0.3f + mm);
                vx = c * out - s * swirl;
                vz = s * out + c * swirl;
                lifeS = randRange(0.35f, 0.75f);
                sz = (0.065f + 0.12f * mm) * scaleHeight * randRange(0.7f, 1.35f);
            }
        }
        particleX[i] = x;
        particleY[i] = y;
        particleZ[i] = z;
        velocityX[i] = vx;
        velocityY[i] = vy;
        velocityZ[i] = vz;
        life[i] = lifeS;
        size[i] = sz;
    }

    /**
     * Adds a tendril rooted on a ring at 45% of the width and pointing 52–84° above horizontal, so
     * mostly upward. Its life is 0.56–1.12 s after the 1.4 stretch.
     */
    private void spawnTendril() {
        int t = tcount++;
        var th = RNG.nextDouble() * Math.PI * 2;
        float c = (float) Math.cos(th), s = (float) Math.sin(th);
        float rBody = width * 0.45f;
        tendrilOriginX[t] = c * rBody;
        tendrilOriginZ[t] = s * rBody;
        tendrilOriginY[t] = height * randRange(0.4f, 0.95f);
        float elev = randRange(52f, 84f) * Mth.DEG_TO_RAD;
        tendrilDirX[t] = c * Mth.cos(elev);
        tendrilDirZ[t] = s * Mth.cos(elev);
        tendrilDirY[t] = Mth.sin(elev);
        tlen[t] = (0.35f + 1.3f * magnitude) * scaleHeight * randRange(0.55f, 1.1f);
        tage[t] = 0f;
        tlife[t] = randRange(0.4f, 0.8f) * 1.4f;
        tseed[t] = RNG.nextFloat() * 100f;
        tcurl[t] = randRange(0.35f, 0.9f);
        twid[t] = (0.07f + 0.12f * magnitude) * scaleHeight * randRange(0.8f, 1.2f);
    }

    /**
     * Ages and moves every particle and tendril by dt, removing expired ones. Horizontal drag at
     * dt 0.05 keeps 94.5% of speed. Vertical drag is lighter and is skipped for embers.
     */
    private void step(float dt) {
        float drag = Math.max(0f, 1f - 1.1f * dt);
        float top = height * 0.8f;
        for (int i = 0; i < count; i++) {
            age[i] += dt;
            // Removal swaps the last particle into slot i. The i-- processes that swapped particle
            // in this same pass.
            if (age[i] >= life[i]) {
                remove(i);
                i--;
                continue;
            }
            byte k = kind[i];
            // Only popping embers, which have a non-negative seed, get gravity. Other particles
            // except debris are pulled toward the axis once above 80% of height, so the flame top
            // narrows.
            if (k == EMBER && seed[i] >= 0)
                velocityY[i] -= 2.6908002f * dt;
            else if (k != DEBRIS && particleY[i] > top) {
                float pull = 1.6f * dt;
                velocityX[i] -= particleX[i] * pull;
                velocityZ[i] -= particleZ[i] * pull;
            }
            velocityX[i] *= drag;
            velocityZ[i] *= drag;
            if (k != EMBER) velocityY[i] *= Math.max(0f, 1f - 0.3f * dt);
            particleX[i] += velocityX[i] * dt;
            particleY[i] += velocityY[i] * dt;
            particleZ[i] += velocityZ[i] * dt;
        }
        for (int t = 0; t < tcount; t++) {
            tage[t] += dt;
            // Same swap-removal as remove(), done inline for the tendril arrays, with t-- to
            // revisit the swapped slot.
            if (tage[t] >= tlife[t]) {
                int l = --tcount;
                tendrilOriginX[t] = tendrilOriginX[l];
                tendrilOriginY[t] = tendrilOriginY[l];
                tendrilOriginZ[t] = tendrilOriginZ[l];
                tendrilDirX[t] = tendrilDirX[l];
                tendrilDirY[t] = tendrilDirY[l];
                tendrilDirZ[t] = tendrilDirZ[l];
                tlen[t] = tlen[l];
                tage[t] = tage[l];
                tlife[t] = tlife[l];
                tseed[t] = tseed[l];
                tcurl[t] = tcurl[l];
                twid[t] = twid[l];
                t--;
            }
        }
    }

    /**
     * Overwrites slot i with the last live particle and shrinks count. i must be below count
     * before the call.
     */
    private void remove(int i) {
        int l = --count;
        particleX[i] = particleX[l];
        particleY[i] = particleY[l];
        particleZ[i] = particleZ[l];
        velocityX[i] = velocityX[l];
        velocityY[i] = velocityY[l];
        velocityZ[i] = velocityZ[l];
        age[i] = age[l];
        life[i] = life[l];
        size[i] = size[l];
        seed[i] = seed[l];
        kind[i] = kind[l];
    }

    /**
     * Fade factor for a camera-relative point. It is 0 within 1 block of the camera and reaches 1
     * at 1.8 blocks. Within 10 blocks, it also hides points almost exactly along the view
     * direction: a dot of 0.999 or more gives 0, and full visibility returns at 0.9974. Panels
     * skip the fade.
     */
    private float viewFade(float x, float y, float z) {
        if (panel) return 1f;
        float d = (float) Math.sqrt(x * x + y * y + z * z);
        float f = Mth.clamp((d - 1f) / 0.8f, 0f, 1f);
        if (d < 10f && d > 0.001f) {
            float dot = (x * forwardX + y * forwardY + z * forwardZ) / d;
            f *= Mth.clamp((0.999f - dot) / 0.0016f, 0f, 1f);
        }
        return f;
    }

    /**
     * Reflects a point lying on the camera side of the plane through the mid-height centre with
     * the given normal, so all flames fold to the far side. Points already behind the plane are
     * copied unchanged.
     */
    private void mirror(float x, float y, float z) {
        float lx = x - originX, ly = y - originY - height * 0.5f, lz = z - originZ;
        float d = lx * normalX + ly * normalY + lz * normalZ;
        if (d > 0f) {
            d *= 2f;
            x -= d * normalX;
            y -= d * normalY;
            z -= d * normalZ;
        }
        mirrorX = x;
        mirrorY = y;
        mirrorZ = z;
    }

    /**
     * Panels are not pushed; entity auras use the body as a box of half-width plus 0.08 and height
     * plus 0.10.
     */
    private float behind(float x, float y, float z, float hs) {
        if (panel) return 1f;
        return behindFactor(x, y, z, hs, originX, originY, originZ, width * 0.5f + 0.08f, height + 0.10f);
    }

    /**
     * Ray-box slab test from the camera (at the origin) through the point, against the body box
     * grown by hs. If the ray meets the box, it returns the factor that moves the point to just
     * past the box's far side. For example, a point at distance 5 with an exit at 6 and hs 0.1
     * gives 6.12 / 5 ≈ 1.22. Callers scale size by the same factor, so apparent size stays the
     * same.
     */
    static float behindFactor(float x, float y, float z, float hs, float fx, float fy, float fz, float r, float bh) {
        float d = (float) Math.sqrt(x * x + y * y + z * z);
        if (d < 0.001f) return 1f;
        float dx = x / d, dy = y / d, dz = z / d;
        float g = r + hs;
        float[] lo = {fx - g, fy - hs, fz - g};
        float[] hi = {fx + g, fy + bh + hs, fz + g};
        float[] dir = {dx, dy, dz};
        // tmin starts at 0 so only the part of the ray in front of the camera counts. An
        // axis-parallel ray outside a slab misses.
        float tmin = 0f, tmax = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dir[i]) < 1e-6f) {
                if (lo[i] > 0f || hi[i] < 0f) return 1f;
            } else {
                float t1 = lo[i] / dir[i];
                float t2 = hi[i] / dir[i];
                tmin = Math.max(tmin, Math.min(t1, t2));
                tmax = Math.min(tmax, Math.max(t1, t2));
                if (tmax < tmin) return 1f;
            }
        }
        // Points already beyond the far side get a value of 1 or less here and are returned as 1,
        // so they are left in place.
        float k = (tmax + hs + 0.02f) / d;
        return k > 1f ? k : 1f;
    }

    /**
     * Brightness flicker in [0.76, 1.0] from two sines, phased by the particle seed.
     */
    private float flick(float sd) {
        return 0.88f + 0.12f * Mth.sin(time * 7.3f + sd) * Mth.sin(time * 3.1f + sd * 1.3f);
    }

    /**
     * Size over normalised life t. It grows from 0.6 at birth to 1.0 at t = 0.1, then shrinks to 0
     * at t = 1. For example, t = 0.55 gives 0.5^0.7 ≈ 0.62.
     */
    private static float grow(float t) {
        return t < 0.1f ? 0.6f + 4f * t : (float) Math.pow(1f - (t - 0.1f) / 0.9f, 0.7);
    }

    private float camX, camY, camZ;

    /**
     * Eye point passed to Ink and AnimeFlame. Entity auras are camera-relative, so the eye is the
     * origin. Panels use a point 1000 units toward −Z from their centre, matching the −Z mirror
     * normal.
     */
    private void camera() {
        camX = panel ? originX : 0f;
        camY = panel ? originY + height * 0.5f : 0f;
        camZ = panel ? originZ - 1000f : 0f;
    }

    /**
     * Ink outline width from Ink.width, using the point's distance from the camera. Panels use a
     * fixed distance of 6.
     */
    private float ink(float x, float y, float z, float hs, float sd) {
        return Ink.width(hs, panel ? 6f : (float) Math.sqrt(x * x + y * y + z * z), sd);
    }

    /**
     * Draws each non-debris particle as a shaded, outlined cube, then the tendrils. wr/wg/wb is
     * the colour 75% of the way to white and br/bg/bb is 28% of the way, used as the hot and
     * bright tones. Every position goes through the same chain: origin, local position, wobble,
     * band blend, mirror (panels only), fade, grow, then the behind push.
     */
    private void renderSoft(PoseStack.Pose pose, VertexConsumer buf) {
        if (anime) {
            renderAnime(pose, buf);
            return;
        }
        float wr = Mth.lerp(0.75f, colorRed, 1f), wg = Mth.lerp(0.75f, colorGreen, 1f), wb = Mth.lerp(0.75f, colorBlue, 1f);
        float br = Mth.lerp(0.28f, colorRed, 1f), bg = Mth.lerp(0.28f, colorGreen, 1f), bb = Mth.lerp(0.28f, colorBlue, 1f);
        camera();
        for (int i = 0; i < count; i++) {
            float t = age[i] / life[i];
            byte k = kind[i];
            if (k == DEBRIS) continue;
            float sd = seed[i];
            float wob = 0.03f * scaleHeight * Mth.sin(time * 3.7f + sd);
            float x = originX + particleX[i] + wob + blendX(particleY[i]);
            float y = originY + particleY[i] + blendY(particleY[i]);
            float z = originZ + particleZ[i] - wob + blendZ(particleY[i]);
            if (panel) {
                mirror(x, y, z);
                x = mirrorX;
                y = mirrorY;
                z = mirrorZ;
            }
            float fade = viewFade(x, y, z) * alpha;
            if (fade <= 0.02f) continue;
            float s = size[i] * grow(t);
            if (s < 0.015f) continue;
            float kb = behind(x, y, z, s * 0.5f);
            // Scaling size by the same factor as the position keeps the cube's screen size when it
            // is pushed past the body.
            x *= kb;
            y *= kb;
            z *= kb;
            s *= kb;
            float f = flick(sd);
            float r, g, b, al, inkK = 1f;
            switch (k) {
                case FLAME, LICK -> {
                    // Flames and licks shift from the bright tint to the base colour over the
                    // first 55% of life and darken to 30% from 45% of life onward. Their alpha
                    // falls to 30% over the last 30%.
                    float u = Math.min(1f, t * 1.8f);
                    float dk = t < 0.45f ? 1f : 1f - 0.7f * (t - 0.45f) / 0.55f;
                    r = Mth.lerp(u, br, colorRed) * dk;
                    g = Mth.lerp(u, bg, colorGreen) * dk;
                    b = Mth.lerp(u, bb, colorBlue) * dk;
                    al = fade * (t < 0.7f ? 1f : 1f - (t - 0.7f) / 0.3f * 0.7f);
                }
                case CORE -> {
                    // Core cubes cool from near-white to the bright tint along t^0.8.
                    float u = (float) Math.pow(t, 0.8);
                    r = Mth.lerp(u, wr, br);
                    g = Mth.lerp(u, wg, bg);
                    b = Mth.lerp(u, wb, bb);
                    al = fade;
                }
                case SMOKE -> {
                    // Smoke is dark, tinted by the colour, fades in over the first sixth of its
                    // life, and has no flicker and no ink outline.
                    float dk = 0.14f - 0.08f * t;
                    r = colorRed * dk + 0.015f;
                    g = colorGreen * dk + 0.012f;
                    b = colorBlue * dk + 0.018f;
                    al = 0.6f * (1f - t * t) * Math.min(1f, t * 6f) * fade;
                    f = 1f;
                    inkK = 0f;
                }
                default -> {
                    // Embers (and any other kind reaching this branch) cool from white to bright,
                    // with a faster flicker and a thinner outline.
                    r = Mth.lerp(t, wr, br);
                    g = Mth.lerp(t, wg, bg);
                    b = Mth.lerp(t, wb, bb);
                    al = fade * (1f - t * t);
                    f = 0.85f + 0.15f * Mth.sin(time * 14f + sd);
                    inkK = 0.6f;
                }
            }
            float hs = s * 0.5f;
            Ink.cube(buf, pose, x, y, z, hs, r * f, g * f, b * f, al, inkK * ink(x, y, z, hs, sd), camX, camY, camZ, Ink.WORLD_SHADE, 1f);
        }
        for (int t = 0; t < tcount; t++) tendril(buf, pose, t, false, wr, wg, wb, br, bg, bb);
    }

    /**
     * Halo pass: enlarged, colour-scaled cubes around hot particles and tendril roots, plus a
     * ground patch. Smoke and debris get no halo, and flames and licks only in the first half of
     * their life.
     */
    private void renderGlow(PoseStack.Pose pose, VertexConsumer buf) {
        if (anime) {
            glowAnime(pose, buf);
            return;
        }
        float gk = (0.55f + 0.45f * magnitude) * 0.85f;
        for (int i = 0; i < count; i++) {
            byte k = kind[i];
            if (k == SMOKE || k == DEBRIS) continue;
            float t = age[i] / life[i];
            float sd = seed[i];
            float wob = 0.03f * scaleHeight * Mth.sin(time * 3.7f + sd);
            float x = originX + particleX[i] + wob + blendX(particleY[i]);
            float y = originY + particleY[i] + blendY(particleY[i]);
            float z = originZ + particleZ[i] - wob + blendZ(particleY[i]);
            if ((k == FLAME || k == LICK) && t > 0.5f) continue;
            if (panel) {
                mirror(x, y, z);
                x = mirrorX;
                y = mirrorY;
                z = mirrorZ;
            }
            float fade = viewFade(x, y, z) * alpha;
            if (fade <= 0.02f) continue;
            float s = size[i] * grow(t);
            if (s < 0.015f) continue;
            // Halo strength falls with age. At t = 0 and magnitude 1, a core uses 0.16 × 0.85 ≈
            // 0.136 before flicker. The flame term 0.06 × (1 − 2t) reaches 0 at t = 0.5, where
            // those particles are already skipped.
            float kk = (k == CORE ? 0.16f : k == EMBER ? 0.30f : 0.06f * (1f - 2f * t)) * (1f - t) * fade * gk * flick(sd);
            // Padding widens each halo beyond its cube: a fixed 0.03 for embers, and scaled by
            // height for the other kinds.
            float pad = k == EMBER ? 0.03f : 0.035f * scaleHeight;
            float kb = behind(x, y, z, s * 0.5f + pad);
            cube(buf, pose, x * kb, y * kb, z * kb, (s * 0.5f + pad) * kb, colorRed * kk, colorGreen * kk, colorBlue * kk, 1f);
        }
        for (int t = 0; t < tcount; t++) tendril(buf, pose, t, true, 0f, 0f, 0f, 0f, 0f, 0f);
        groundGlow(buf, pose);
    }

    /**
     * Shared placement for the anime path: mirror for panels, fade, then the behind push. It
     * writes the pushed point into mirrorX/Y/Z and the factor into mirrorScale. On a return of 0
     * those fields are left as they were and must not be used.
     */
    private float place(float x, float y, float z, float hs) {
        if (panel) {
            mirror(x, y, z);
            x = mirrorX;
            y = mirrorY;
            z = mirrorZ;
        }
        float fade = viewFade(x, y, z) * alpha;
        if (fade <= 0.02f) return 0f;
        float kb = behind(x, y, z, hs);
        mirrorX = x * kb;
        mirrorY = y * kb;
        mirrorZ = z * kb;
        mirrorScale = kb;
        return fade;
    }

    private float mirrorScale = 1f;

    /**
     * Anime-style soft pass that draws particles and tendrils as flame tongues through AnimeFlame.
     * ir/ig/ib is a dark ink tint taken from the colour, and inkBack is passed with each tongue,
     * sized from the body radius plus a magnitude-scaled margin.
     */
    private void renderAnime(PoseStack.Pose pose, VertexConsumer buf) {
        camera();
        float ir = colorRed * 0.14f + 0.068627454f;
        float ig = colorGreen * 0.14f + 0.064705886f;
        float ib = colorBlue * 0.14f + 0.08235294f;
        float inkBack = (width) * 0.5f + (0.25f + 0.5f * magnitude) * scaleHeight;
        for (int i = 0; i < count; i++) {
            byte k = kind[i];
            if (k == DEBRIS) continue;
            if (k == SMOKE) continue;
            float sd = seed[i];
            // Flames whose seed has an even integer part are skipped, which thins them to roughly
            // half.
            if (k == FLAME && (((int) Math.abs(sd)) & 1) == 0) continue;
            float t = age[i] / life[i];
            float s = size[i] * grow(t);
            if (s < 0.015f) continue;
            float L, W;
            switch (k) {
                // Tongue length and width come from the grown size, per kind. Flames lengthen and
                // thin as they age.
                case FLAME -> { L = s * (2.6f + 1.8f * t); W = s * (1.5f - 0.5f * t); }
                case CORE -> { L = s * 1.8f; W = s * 1.15f; }
                case LICK -> { L = s * 3.4f; W = s * 0.95f; }
                case SMOKE -> { L = s * 2.2f; W = s * 1.4f; }
                default -> { L = s * 3.6f; W = s * 1.1f; }
            }
            float x = originX + particleX[i] + blendX(particleY[i]);
            float y = originY + particleY[i] + blendY(particleY[i]);
            float z = originZ + particleZ[i] + blendZ(particleY[i]);
            float fade = place(x, y, z, W * 0.5f);
            if (fade <= 0f) continue;
            L *= mirrorScale;
            W *= mirrorScale;
            float ax, ay, az;
            // Embers point along their velocity. Other tongues point mostly upward: vertical at
            // least 0.4 + 0.5 × scaleHeight, with horizontal speed reduced to 35%. A near-zero
            // axis falls back to straight up.
            if (k == EMBER) {
                ax = velocityX[i];
                ay = velocityY[i];
                az = velocityZ[i];
            } else {
                ax = velocityX[i] * 0.35f;
                ay = Math.max(0.4f, velocityY[i]) + 0.5f * scaleHeight;
                az = velocityZ[i] * 0.35f;
            }
            float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            if (al < 1e-4f) {
                ax = 0;
                ay = 1;
                az = 0;
            } else {
                ax /= al;
                ay /= al;
                az /= al;
            }
            float bend = (k == EMBER ? 0f : 0.5f) * Mth.sin(time * 4.3f + sd * 1.7f);
            float inkW = Ink.width(W * 0.5f, (float) Math.sqrt(mirrorX * mirrorX + mirrorY * mirrorY + mirrorZ * mirrorZ), sd) * 1.3f;
            float f = flick(sd);
            switch (k) {
                case CORE -> AnimeFlame.colours(1f, 1f, 1f,
                        Mth.lerp(0.55f, colorRed, 1f), Mth.lerp(0.55f, colorGreen, 1f), Mth.lerp(0.55f, colorBlue, 1f),
                        Mth.lerp(0.2f, colorRed, 1f), Mth.lerp(0.2f, colorGreen, 1f), Mth.lerp(0.2f, colorBlue, 1f),
                        fade, fade * 0.9f, 0.8f);
                case SMOKE -> {
                    float dk = 0.12f - 0.06f * t;
                    float sa = 0.5f * (1f - t * t) * Math.min(1f, t * 6f) * fade;
                    AnimeFlame.colours(colorRed * dk, colorGreen * dk, colorBlue * dk,
                            colorRed * dk, colorGreen * dk, colorBlue * dk,
                            colorRed * dk * 0.6f, colorGreen * dk * 0.6f, colorBlue * dk * 0.6f,
                            sa, sa * 0.7f, 0f);
                    inkW = 0f;
                }
                case EMBER -> {
                    AnimeFlame.colours(1f, 1f, 1f,
                            Mth.lerp(0.4f, colorRed, 1f), Mth.lerp(0.4f, colorGreen, 1f), Mth.lerp(0.4f, colorBlue, 1f),
                            colorRed, colorGreen, colorBlue,
                            fade * (1f - t * t), fade * (1f - t * t) * 0.8f, 0.6f);
                    inkW *= 0.5f;
                }
                default -> {
                    float hot = Mth.clamp(0.5f - 0.9f * t, 0.05f, 0.5f);
                    float dk = t < 0.5f ? f : f * (1f - 0.5f * (t - 0.5f) / 0.5f);
                    float fa = fade * (t < 0.75f ? 1f : 1f - (t - 0.75f) / 0.25f * 0.7f);
                    AnimeFlame.colours(Mth.lerp(hot, colorRed, 1f), Mth.lerp(hot, colorGreen, 1f), Mth.lerp(hot, colorBlue, 1f),
                            colorRed * 0.9f * dk, colorGreen * 0.9f * dk, colorBlue * 0.9f * dk,
                            colorRed * 0.5f * dk, colorGreen * 0.5f * dk, colorBlue * 0.5f * dk,
                            fa, fa * 0.92f, 0.22f * (1f - t));
                }
            }
            // The tongue base is moved back 30% of its length along the axis so it straddles the
            // particle.
            AnimeFlame.tongue(buf, pose, mirrorX - ax * L * 0.3f, mirrorY - ay * L * 0.3f, mirrorZ - az * L * 0.3f,
                    ax, ay, az, L, W, bend, camX, camY, camZ, inkW, ir, ig, ib, inkBack, 1f);
            animeTongues++;
        }
        // Each tendril becomes a single tongue. Its length eases out over the first 30% of life,
        // for example 0.75 at life01 = 0.15. After 55% of life, its base slides up to 60% of the
        // way along while it fades.
        for (int t = 0; t < tcount; t++) {
            float life01 = tage[t] / tlife[t];
            float ext = life01 < 0.3f ? 1f - (1f - life01 / 0.3f) * (1f - life01 / 0.3f) : 1f;
            float fadeT = life01 < 0.55f ? 1f : 1f - (life01 - 0.55f) / 0.45f;
            float L = tlen[t] * ext;
            if (L < 0.03f) continue;
            float u0 = life01 < 0.55f ? 0f : (life01 - 0.55f) / 0.45f * 0.6f;
            float dx = tendrilDirX[t] * L;
            // The curl is added to the vertical part of the direction, so curlier tendrils tilt
            // more upward.
            float dy = tendrilDirY[t] * L + tcurl[t] * L;
            float dz = tendrilDirZ[t] * L;
            float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            float x = originX + tendrilOriginX[t] + dx * u0 + blendX(tendrilOriginY[t]);
            float y = originY + tendrilOriginY[t] + dy * u0 + blendY(tendrilOriginY[t]);
            float z = originZ + tendrilOriginZ[t] + dz * u0 + blendZ(tendrilOriginY[t]);
            float W = twid[t] * 1.6f;
            float fade = place(x, y, z, W * 0.5f) * fadeT;
            if (fade <= 0.02f) continue;
            float len = dl * (1f - u0) * mirrorScale;
            W *= mirrorScale;
            float sd = tseed[t];
            AnimeFlame.colours(Mth.lerp(0.6f, colorRed, 1f), Mth.lerp(0.6f, colorGreen, 1f), Mth.lerp(0.6f, colorBlue, 1f),
                    colorRed, colorGreen, colorBlue,
                    colorRed * 0.35f, colorGreen * 0.35f, colorBlue * 0.35f,
                    fade, fade * 0.85f, 0.35f);
            AnimeFlame.tongue(buf, pose, mirrorX, mirrorY, mirrorZ, dx / dl, dy / dl, dz / dl,
                    len, W, 0.35f * Mth.sin(time * 3.1f + sd), camX, camY, camZ,
                    Ink.width(W * 0.5f, (float) Math.sqrt(mirrorX * mirrorX + mirrorY * mirrorY + mirrorZ * mirrorZ), sd) * 1.3f,
                    colorRed * 0.14f + 0.068627454f, colorGreen * 0.14f + 0.064705886f, colorBlue * 0.14f + 0.08235294f,
                    width * 0.5f + (0.25f + 0.5f * magnitude) * scaleHeight, 1f);
            animeTongues++;
        }
    }

    /**
     * Anime-style glow: soft glows on cores, embers and a quarter of young flames, plus a ground
     * disc. Flames are kept only when younger than 45% of life and when the integer part of their
     * seed mod 4 is 1.
     */
    private void glowAnime(PoseStack.Pose pose, VertexConsumer buf) {
        camera();
        float gk = (0.55f + 0.45f * magnitude) * 0.85f;
        for (int i = 0; i < count; i++) {
            byte k = kind[i];
            if (k == SMOKE || k == DEBRIS || k == LICK) continue;
            float t = age[i] / life[i];
            if (k == FLAME && (t > 0.45f || (((int) Math.abs(seed[i])) & 3) != 1)) continue;
            float s = size[i] * grow(t);
            if (s < 0.015f) continue;
            float x = originX + particleX[i] + blendX(particleY[i]);
            float y = originY + particleY[i] + blendY(particleY[i]);
            float z = originZ + particleZ[i] + blendZ(particleY[i]);
            float rad = s * (k == EMBER ? 2.2f : 1.9f) + 0.04f * scaleHeight;
            float fade = place(x, y, z, rad);
            if (fade <= 0f) continue;
            float kk = (k == CORE ? 0.22f : k == EMBER ? 0.35f : 0.12f) * (1f - t) * fade * gk * flick(seed[i]);
            AnimeFlame.glow(buf, pose, mirrorX, mirrorY, mirrorZ, rad * mirrorScale,
                    colorRed * kk, colorGreen * kk, colorBlue * kk, camX, camY, camZ, 1f);
        }
        // The ground disc needs sampled ground and magnitude of at least 0.12, the same rule
        // groundGlow uses.
        if (ground < 0 || magnitude < 0.12f) return;
        float k = 0.16f * (0.4f + 0.6f * magnitude) * alpha * (0.9f + 0.1f * Mth.sin(time * 5f));
        if (viewFade(originX, originY, originZ) <= 0.02f) return;
        AnimeFlame.disc(buf, pose, originX, originY + 0.015f, originZ, (0.8f + 2.4f * magnitude) * scaleHeight,
                colorRed * k, colorGreen * k, colorBlue * k);
    }

    /**
     * Draws one tendril as a chain of cubes, or its halo when glow is true. The count is length
     * over 38% of the width, clamped to [3, SEG]. For example, L 1.2 with width 0.15 gives 21,
     * clamped to 20. Because n is at least 3, the division by n − 1 is always safe.
     */
    private void tendril(VertexConsumer buf, PoseStack.Pose pose, int t, boolean glow,
                         float wr, float wg, float wb, float br, float bg, float bb) {
        float life01 = tage[t] / tlife[t];
        float ext = life01 < 0.3f ? 1f - (1f - life01 / 0.3f) * (1f - life01 / 0.3f) : 1f;
        float fadeT = life01 < 0.55f ? 1f : 1f - (life01 - 0.55f) / 0.45f;
        float u0 = life01 < 0.55f ? 0f : (life01 - 0.55f) / 0.45f * 0.6f;
        float L = tlen[t] * ext;
        int n = Mth.clamp(Math.round(L / Math.max(0.025f, twid[t] * 0.38f)), 3, SEG);
        float sd = tseed[t];
        for (int j = 0; j < n; j++) {
            // Segment positions run from u0 at the base to 1 at the tip. u0 rises late in life, so
            // the tendril retracts toward the tip.
            float u = u0 + (1f - u0) * j / (n - 1);
            // Sideways jitter uses (−dirZ, dirX), a horizontal vector perpendicular to the
            // tendril, and grows toward the tip.
            float jit = 0.04f * L * u * Mth.sin(time * 4.5f + sd + j * 0.9f);
            float jx = jit * -tendrilDirZ[t], jz = jit * tendrilDirX[t];
            // The upward bend grows with u², so the tip curls more than the base.
            float bend = tcurl[t] * L * u * u;
            float x = originX + tendrilOriginX[t] + tendrilDirX[t] * L * u + jx + blendX(tendrilOriginY[t]);
            float y = originY + tendrilOriginY[t] + tendrilDirY[t] * L * u + bend + blendY(tendrilOriginY[t]);
            float z = originZ + tendrilOriginZ[t] + tendrilDirZ[t] * L * u + jz + blendZ(tendrilOriginY[t]);
            if (panel) { mirror(x, y, z); x = mirrorX; y = mirrorY; z = mirrorZ; }
            float fade = viewFade(x, y, z) * alpha * fadeT;
            if (fade <= 0.02f) continue;
            // Width tapers to 35% at the tip.
            float s = twid[t] * (1f - 0.65f * u);
            if (s < 0.015f) continue;
            float kb = behind(x, y, z, s * 0.5f + (glow ? 0.03f * scaleHeight : 0f));
            x *= kb; y *= kb; z *= kb; s *= kb;
            if (glow) {
                // The halo covers only the first 45% of the tendril, near its root.
                if (u > 0.45f) continue;
                float kk = 0.07f * (1f - u) * fade * (0.6f + 0.4f * magnitude);
                cube(buf, pose, x, y, z, s * 0.5f + 0.03f * scaleHeight * kb, colorRed * kk, colorGreen * kk, colorBlue * kk, 1f);
                continue;
            }
            float r, g, b, al;
            // Colour goes from near-white to the bright tint within the first quarter, then to the
            // base colour, darkening to 25% at the tip.
            if (u < 0.25f) {
                float k = u / 0.25f;
                r = Mth.lerp(k, wr, br);
                g = Mth.lerp(k, wg, bg);
                b = Mth.lerp(k, wb, bb);
            } else {
                float k = (u - 0.25f) / 0.75f;
                float dk = 1f - 0.75f * k;
                r = Mth.lerp(k, br, colorRed) * dk;
                g = Mth.lerp(k, bg, colorGreen) * dk;
                b = Mth.lerp(k, bb, colorBlue) * dk;
            }
            al = fade * (u < 0.7f ? 1f : 1f - (u - 0.7f) / 0.3f * 0.6f);
            float hs = s * 0.5f;
            // The ink seed is offset by the segment index so outlines vary along the chain.
            Ink.cube(buf, pose, x, y, z, hs, r, g, b, al, ink(x, y, z, hs, sd + j), camX, camY, camZ, Ink.WORLD_SHADE, 1f);
        }
    }

    /**
     * Draws a glowing floor patch under the feet as 0.25-block quads, up to 12 cells each way (25
     * × 25). At magnitude 1 and scaleHeight 1, the radius is 2.9 and n is 12.
     */
    private void groundGlow(VertexConsumer buf, PoseStack.Pose pose) {
        if (ground < 0 || magnitude < 0.12f) return;
        float cell = 0.25f;
        float rad = (0.7f + 2.2f * magnitude) * scaleHeight;
        int n = Math.min(12, (int) Math.ceil(rad / cell));
        float y = originY + 0.015f;
        float base = 0.10f * (0.4f + 0.6f * magnitude) * alpha;
        float gx0 = originX;
        for (int ix = -n; ix <= n; ix++) for (int iz = -n; iz <= n; iz++) {
            float dx = ix * cell, dz = iz * cell;
            float d = (float) Math.sqrt(dx * dx + dz * dz) / rad;
            if (d >= 1f) continue;
            // Brightness is quantised to four rings by distance. The outermost ring rounds to 0
            // and is skipped by the threshold below.
            float lvl = (float) Math.floor((1f - d) * 4f) / 4f;
            // A per-cell sine gives the patch a shimmer, using a different phase for each cell.
            float k = base * lvl * (0.8f + 0.2f * Mth.sin(time * 7f + ix * 1.7f + iz * 2.3f));
            if (k <= 0.004f) continue;
            float x0 = gx0 + dx - cell * 0.5f;
            float z0 = originZ + dz - cell * 0.5f;
            float fade = viewFade(x0 + cell * 0.5f, y, z0 + cell * 0.5f);
            k *= fade;
            if (k <= 0.004f) continue;
            vertex(buf, pose, x0, y, z0, 0, 0, colorRed * k, colorGreen * k, colorBlue * k, 1f);
            vertex(buf, pose, x0, y, z0 + cell, 0, 1, colorRed * k, colorGreen * k, colorBlue * k, 1f);
            vertex(buf, pose, x0 + cell, y, z0 + cell, 1, 1, colorRed * k, colorGreen * k, colorBlue * k, 1f);
            vertex(buf, pose, x0 + cell, y, z0, 1, 0, colorRed * k, colorGreen * k, colorBlue * k, 1f);
        }
    }

    /**
     * Emits one vertex with colour and alpha clamped to [0, 1] and full light.
     */
    private static void vertex(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z, float u, float v,
                               float r, float g, float b, float al) {
        buf.addVertex(pose, x, y, z).setUv(u, v)
                .setColor(Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f), Mth.clamp(b, 0f, 1f), Mth.clamp(al, 0f, 1f))
                .setLight(FULL);
    }

    // Unit-cube faces, 13 floats each: shade factor, then four corners as (x, y, z).
    // Order: top (1), bottom (0.62), -Z (0.86), +Z (0.86), -X (0.76), +X (0.76).
    private static final float[] FACES = {
            1, -1,1,-1, -1,1,1, 1,1,1, 1,1,-1,
            0.62f, -1,-1,1, -1,-1,-1, 1,-1,-1, 1,-1,1,
            0.86f, -1,-1,-1, -1,1,-1, 1,1,-1, 1,-1,-1,
            0.86f, 1,-1,1, 1,1,1, -1,1,1, -1,-1,1,
            0.76f, -1,-1,1, -1,1,1, -1,1,-1, -1,-1,-1,
            0.76f, 1,-1,-1, 1,1,-1, 1,1,1, 1,-1,1,
    };
    /**
     * UV for the four corners of each face, in the order the corners are listed in FACES.
     */
    private static final float[] faceU = {0, 0, 1, 1};
    private static final float[] faceV = {1, 0, 0, 1};

    /**
     * Emits an axis-aligned cube of half-size hs centred on (x, y, z). Each face's colour is
     * multiplied by its shade factor and then clamped, so overbright input still saturates evenly.
     */
    private static void cube(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z, float hs,
                             float r, float g, float b, float al) {
        al = Mth.clamp(al, 0f, 1f);
        for (int f = 0; f < 6; f++) {
            // Each face takes 13 floats: the shade at offset o, then three coordinates per corner
            // from o + 1.
            int o = f * 13;
            float sh = FACES[o];
            float rr = Mth.clamp(r * sh, 0f, 1f), gg = Mth.clamp(g * sh, 0f, 1f), bb = Mth.clamp(b * sh, 0f, 1f);
            for (int v = 0; v < 4; v++) {
                int c = o + 1 + v * 3;
                buf.addVertex(pose, x + FACES[c] * hs, y + FACES[c + 1] * hs, z + FACES[c + 2] * hs)
                        .setUv(faceU[v], faceV[v]).setColor(rr, gg, bb, al).setLight(FULL);
            }
        }
    }
}
