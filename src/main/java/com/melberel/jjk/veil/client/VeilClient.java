package com.melberel.jjk.veil.client;

import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilSyncPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side mirror of the server's veils: the list for rendering, the ink
 * particles, and the fog that closes in while the camera is inside a veil.
 */
public final class VeilClient {
    /** Dark violet fog tint inside a veil (22, 19, 31). */
    private static final int DUSK = 0x16131F;

    public static final class ClientVeil {
        public final int id;
        public Vec3 center;
        public float radius;
        public int age;
        public int duration;
        public int lift = -1;
        public final long seed;

        ClientVeil(VeilSyncPayload.View v) {
            this.id = v.id();
            // Multiplying the id by a large odd 64-bit constant spreads neighbouring ids into
            // unrelated seeds for the edge and stripe hashes.
            this.seed = v.id() * 0x9E3779B97F4A7C95L;
            update(v);
            // Age is set after update() so a new veil starts at the server's age instead of
            // creeping toward it one tick at a time.
            this.age = v.age();
        }

        void update(VeilSyncPayload.View v) {
            this.center = new Vec3(v.x(), v.y(), v.z());
            this.radius = v.radius();
            this.duration = v.duration();
            // A drift of 40 ticks or less is closed by one tick per sync so the animation never
            // jumps; anything larger snaps straight to the server age.
            int drift = v.age() - this.age;
            if (Math.abs(drift) > 40) this.age = v.age();
            else if (drift != 0) this.age += Integer.signum(drift);
        }

        /** 0..1: how far the shell has closed down from the crown. */
        public float cover(float pt) {
            if (lift >= 0) {
                // While lifting, smoothstep runs cover from 1 down to 0 over 22 ticks, for example
                // lift 11 gives t 0.5 and cover 0.5.
                float t = Mth.clamp((lift + pt) / 22f, 0f, 1f);
                return 1f - t * t * (3f - 2f * t);
            }
            // While closing, cover is t to the power 1.5, so it starts slowly and speeds up; at
            // age 11 cover is about 0.35.
            float t = Mth.clamp((age + pt) / 22f, 0f, 1f);
            return (float) Math.pow(t, 1.5);
        }

        /** A veil is sealed once fully closed and not lifting. */
        public boolean sealed() {
            return lift < 0 && age >= 22;
        }

        public boolean contains(Vec3 pos) {
            // Colony veils test only horizontal distance, an infinite vertical cylinder, instead
            // of the sphere test.
            if (ColonyVeils.isColony(id)) {
                return Math.hypot(pos.x - center.x, pos.z - center.z) < radius;
            }
            return Veil.contains(center, radius, pos);
        }
    }

    private static final Map<Integer, ClientVeil> VEILS = new LinkedHashMap<>();
    /** Camera-inside blend, this tick and the previous one. */
    private static float insideBlend;
    private static float insideBlendO;

    // Tick at which the eased closing reaches half cover, i.e. the shell's edge meets the ground.
    private static final int GROUND_TICK = Math.round(22f * (float) Math.pow(0.5, 1.0 / 1.5));
    /** The veil the camera is (blending) inside; drives fog. */
    @Nullable private static ClientVeil fogVeil;

    public static Collection<ClientVeil> veils() { return VEILS.values(); }

    /**
     * Veils present in a payload are created or updated, and lifting is cancelled for them; veils
     * missing from it start lifting instead of being removed at once.
     */
    static void handle(VeilSyncPayload payload) {
        Set<Integer> seen = new java.util.HashSet<>();
        for (VeilSyncPayload.View v : payload.veils()) {
            seen.add(v.id());
            ClientVeil c = VEILS.get(v.id());
            if (c == null) VEILS.put(v.id(), new ClientVeil(v));
            else { c.update(v); c.lift = -1; }
        }
        for (ClientVeil c : VEILS.values()) {
            // The lift < 0 check keeps a veil that is already lifting from restarting its
            // animation on every payload that leaves it out.
            if (!seen.contains(c.id) && c.lift < 0) c.lift = 0;
        }
    }

    /**
     * Both blend values are zeroed so no fog carries over into the next world or connection.
     */
    static void clear() {
        VEILS.clear();
        insideBlendO = 0f;
        insideBlend = 0f;
        fogVeil = null;
    }

    /** Is {@code pos} inside a fully-sealed veil? */
    public static boolean insideSealedVeil(Vec3 pos) {
        for (ClientVeil v : VEILS.values()) {
            if (v.sealed() && v.contains(pos)) return true;
        }
        return false;
    }

    /**
     * The non-colony veil around {@code pos} that is closing and has covered
     * enough of the sky to drive the fog, or null. Always null in the colony
     * dimension.
     */
    @Nullable
    static ClientVeil containing(Vec3 pos) {
        net.minecraft.client.multiplayer.ClientLevel lvl = Minecraft.getInstance().level;
        // The level can be null between worlds, so the dimension is checked only once a level
        // exists.
        if (lvl != null && lvl.dimension() == Colony.DIMENSION) return null;
        for (ClientVeil v : VEILS.values()) {
            // Colony veils never count as being inside a veil.
            if (ColonyVeils.isColony(v.id)) continue;
            // Only a veil that is closing and already covers enough drives the fog.
            if (v.lift >= 0 || !(v.cover(0f) > 0.3f)) continue;
            if (Veil.contains(v.center, v.radius, pos)) return v;
        }
        return null;
    }

    static Vec3 cameraPos() {
        return Minecraft.getInstance().gameRenderer.mainCamera().position();
    }

    static void tick(ClientTickEvent.Post event) {
        Guard.accept("VeilClient.tick", event, ev -> tickBody(ev));
    }

    private static void tickBody(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, all state is dropped; this runs on every tick while out of a
        // world.
        if (mc.level == null) { clear(); return; }
        // Nothing advances while paused, so ages stay in step with the server's ticks.
        if (mc.isPaused()) return;
        List<Integer> dead = new ArrayList<>();
        Vec3 cam = cameraPos();
        for (ClientVeil v : VEILS.values()) {
            if (v.lift >= 0) {
                // A veil is removed once lift exceeds 22, one tick after cover has reached 0.
                if (++v.lift > 22) dead.add(v.id);
            } else {
                v.age++;
            }
            // Particles only for non-colony veils near the camera.
            if (cam.distanceToSqr(v.center) < 110 * 110 && !ColonyVeils.isColony(v.id)) drips(mc.level, v);
        }
        // Removal waits until after the loop because removing from the map during iteration would
        // throw.
        dead.forEach(VEILS::remove);
        // fogVeil sticks to the last veil the camera was inside until the blend has
        // fully faded out; the blend itself follows containment.
        ClientVeil in = containing(cam);
        // fogVeil stays on the last veil the camera was in, so the fog can fade out after the
        // camera leaves it.
        if (in != null) fogVeil = in;
        insideBlendO = insideBlend;
        // Fog builds at 0.06 per tick, about 17 ticks to full, and clears at 0.08, about 13 ticks.
        insideBlend = Mth.clamp(insideBlend + (in != null ? 0.06f : -0.08f), 0f, 1f);
        if (insideBlend <= 0f && insideBlendO <= 0f) fogVeil = null;
    }

    /** Ink drips along the moving edge, and a burst where the shell meets the ground. */
    private static void drips(net.minecraft.client.multiplayer.ClientLevel level, ClientVeil v) {
        RandomSource rnd = level.getRandom();
        // The edge moves for ticks 0 to 22 of closing and for the whole lift.
        boolean moving = v.lift >= 0 || v.age <= 22;
        if (moving) {
            float cover = v.cover(0f);
            if (cover > 0.25f) {
                for (int i = 0; i < 14; i++) {
                    double phi = rnd.nextDouble() * Math.PI * 2;
                    Vec3 p = VeilRenderer.point(v.center, v.radius + 0.3f, Math.min(cover, 0.999f), phi);
                    // Points below the center are skipped so drips come only from the upper half
                    // of the shell.
                    if (p.y < v.center.y - 1) continue;
                    level.addParticle(ParticleTypes.SQUID_INK, p.x, p.y, p.z, 0, -0.08 - rnd.nextDouble() * 0.1, 0);
                }
            }
        }
        // Touchdown: ink and smoke pushed outward around the rim.
        if (v.lift < 0 && v.age == GROUND_TICK) {
            for (int i = 0; i < 90; i++) {
                double phi = rnd.nextDouble() * Math.PI * 2;
                double x = v.center.x + Math.cos(phi) * (v.radius + 0.4);
                double z = v.center.z + Math.sin(phi) * (v.radius + 0.4);
                double y = v.center.y + rnd.nextDouble() * 1.5;
                level.addParticle(ParticleTypes.SQUID_INK, x, y, z, Math.cos(phi) * 0.12, 0.05, Math.sin(phi) * 0.12);
                if (i % 3 == 0) level.addParticle(ParticleTypes.LARGE_SMOKE, x, y + 0.3, z, Math.cos(phi) * 0.05, 0.02, Math.sin(phi) * 0.05);
            }
        }
    }

    /** Fog blend × cover: the fog thickens as the camera is engulfed, clears as the veil lifts. */
    private static float fogStrength(float pt) {
        if (fogVeil == null) return 0f;
        // No veil fog in the colony dimension.
        net.minecraft.client.multiplayer.ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl != null && lvl.dimension() == Colony.DIMENSION) return 0f;
        float b = Mth.lerp(pt, insideBlendO, insideBlend);
        // Smoothstep on the blended value eases the start and the end of the fog transition.
        float k = b * b * (3f - 2f * b);
        // Cover is applied only while lifting; while closing, containing() already requires cover
        // above 0.3.
        if (fogVeil.lift >= 0) k *= fogVeil.cover(pt);
        // No veil fog while the camera is inside a domain.
        if (DomainClient.containing(cameraPos(), 0f) != null) return 0f;
        return k;
    }

    /** Tints the fog toward a dark violet while inside a veil. */
    static void fogColor(ViewportEvent.ComputeFogColor event) {
        Guard.accept("VeilClient.fogColor", event, ev -> fogColorBody(ev));
    }

    private static void fogColorBody(ViewportEvent.ComputeFogColor event) {
        // The 0.85 cap means the fog is never fully replaced by the tint.
        float k = fogStrength(event.getPartialTick()) * 0.85f;
        if (k <= 0f) return;
        float r = 22f / 255f, g = 19f / 255f, b = 31f / 255f;
        event.setRed(Mth.lerp(k, event.getRed(), r));
        event.setGreen(Mth.lerp(k, event.getGreen(), g));
        event.setBlue(Mth.lerp(k, event.getBlue(), b));
    }

    /** Pulls the far plane in toward the wall while inside a veil. */
    static void fog(ViewportEvent.RenderFog event) {
        Guard.accept("VeilClient.fog", event, ev -> fogBody(ev));
    }

    private static void fogBody(ViewportEvent.RenderFog event) {
        float k = fogStrength(event.getPartialTick());
        // fogVeil is checked again because fogStrength can be nonzero only while it is set, but
        // fogBody reads its radius directly.
        if (k <= 0f || fogVeil == null) return;
        VeilClient.ClientVeil fv = fogVeil;
        // At full strength the far plane sits at 2.6 radii; never pushed further out.
        float target = fv.radius * 2.6f;
        // Taking the min means the veil can only bring fog closer, never push it out past the
        // game's own distance.
        float far = Math.min(event.getFarPlaneDistance(), Mth.lerp(k, event.getFarPlaneDistance(), target));
        event.setFarPlaneDistance(far);
        // The near plane is kept at or below a quarter of the far plane so it stays in front of
        // the far plane.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), far * 0.25f));
    }

    private VeilClient() {}
}
