package com.melberel.jjk.domain.client;

import com.melberel.jjk.client.ClientFx;
import com.melberel.jjk.domain.DomainSyncPayload;
import com.melberel.jjk.domain.Metronome;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.opening.BurstRenderers;
import com.melberel.jjk.domain.client.shell.ShellPainters;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.ImplodeStyle;
import com.melberel.jjk.domain.opening.OpeningStage;
import com.melberel.jjk.registry.ModBlocks;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Tr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side domain registry fed by {@link DomainSyncPayload}.
 *
 * <p>Each {@link ClientDomain} is refreshed in place on every sync and animated
 * locally between syncs. The camera's containing domain drives the fog blend
 * ({@link #insideBlend}) and the metronome.</p>
 */
public final class DomainClient {

    /** Length of the cosmetic pop, in ticks. */
    public static final int POP_TICKS = 8;

    /**
     * Client mirror of one domain. Fields are updated in place from the server;
     * {@link #pop} is purely client-side.
     */
    public static final class ClientDomain {
        public final int id;
        /** Center/radius/progress from the last sync. */
        public Vec3 center;
        public float radius;
        public int age;
        public int burstTick;
        public int expandTicks;
        public int outside;
        public int skyTop;
        public int horizon;
        public int fogColor;
        public int accent;
        public float fogDistance;
        public ShellLook outsideLook;
        public ShellLook insideLook;
        public boolean walls;
        public Metronome metronome = Metronome.NONE;
        /** Closing progress (implode tick), or {@code -1} if still open. */
        public int closing = -1;
        public int implodeTicks = 20;
        /** Pop frame (0..{@link #POP_TICKS}), or {@code -1} if not popping. */
        public int pop = -1;
        /** Implode destination: the domain glides here while closing. */
        public Vec3 implodeTo;
        /** Clash frame, or {@code -1} when not clashing. */
        public int clashAge = -1;
        /** Clash color and "from" point. */
        public int clashColor;
        public Vec3 clashFrom = Vec3.ZERO;
        /** Takeover frame, or {@code -1} when not mid-takeover. */
        public int takeoverAge = -1;
        /** Pre-takeover colors, lerped to the new ones by {@link #blend} over the {@link #takeoverAge} cycle. */
        public int prevOutside;
        public int prevTop;
        public int prevHorizon;
        public int prevFog;
        /** Stable per-domain seed. */
        public final long seed;
        /** Spec id; also keys the translated name. */
        public String specId = "";
        /** Caster entity id. */
        public int ownerId = -1;
        /** Charge ticks of the cast. */
        public int chargeTicks;
        /** Burst style — which opening to play. */
        public BurstStyle burstStyle = BurstStyle.SHELL_BLAST;
        /** Style-specific parameter. */
        public int burstParam;
        /** Implode style — how it collapses. */
        public ImplodeStyle implodeStyle = ImplodeStyle.DEFAULT;
        /** Screen flash color. */
        public int screenColor = 0xFFFFFFFF;
        /** Signature colors ({@code -1} = unset). */
        public int impactA = -1;
        public int impactB = -1;
        // Style knobs from the effect preset.
        public float tilt;
        public float bars;
        public float shake;
        public float lookYaw;
        public int lookSeed;
        public float[] params = new float[0];
        /** Sibling group id ({@code -1} = single domain) + join order. */
        public int group = -1;
        public int joinOrder;
        public int groupSeed;
        /** Sector start yaw and span (a full turn = whole sphere). */
        public float sectorFrom;
        public float sectorSpan = (float) (Math.PI * 2);
        public boolean held;
        /** Localized display name (falls back to the synced name) and subtitle. */
        public String name = "";
        public String subtitle = "";
        /** Synced window in ticks, counted down locally; while positive, age holds just before the burst. */
        public int windowLeft;

        ClientDomain(DomainSyncPayload.View v) {
            this.id = v.id();
            // The seed mixes the id with the first-seen position, so it stays fixed for the
            // object's life even if later syncs move the center.
            this.seed = v.id() * -7046029254386353131L + (long) (v.x() * 31.0 + v.z() * 17.0);
            update(v);
            // First sight: take the server's age and closing as they are.
            this.age = v.age();
            this.closing = v.closing();
        }

        /** Refresh fields from a sync; age and closing are stepped rather than snapped when close. */
        void update(DomainSyncPayload.View v) {
            // Takeover: a fresh cycle captures the current colors as the "before" look;
            // a large mismatch on an ongoing cycle snaps to the server's age.
            boolean newTakeover = v.takeoverAge() >= 0
                    && (takeoverAge < 0 || v.takeoverAge() < takeoverAge - 5);
            // Skipped on first sight, where center is still null and no "before" colors exist yet,
            // so blend() would lerp from zeros.
            if (newTakeover && center != null) {
                this.prevOutside = outside;
                this.prevTop = skyTop;
                this.prevHorizon = horizon;
                this.prevFog = fogColor;
                takeoverAge = v.takeoverAge();
            } else if (v.takeoverAge() >= 0 && Math.abs(v.takeoverAge() - takeoverAge) > 10) {
                takeoverAge = v.takeoverAge();
            }
            // Clash: a fresh or drifted clash age snaps; otherwise it keeps running locally.
            if (v.clashAge() < 0) {
                clashAge = -1;
            } else if (clashAge < 0 || Math.abs(clashAge - v.clashAge()) > 3) {
                clashAge = v.clashAge();
            }
            // The clash origin and color are copied every sync, even when no clash is running.
            clashFrom = new Vec3(v.cx(), v.cy(), v.cz());
            clashColor = v.clashColor();
            center = new Vec3(v.x(), v.y(), v.z());
            radius = v.radius();
            burstTick = v.burstTick();
            // Clamped to at least 1 because expansion() and classicRadius() divide by it.
            expandTicks = Math.max(1, v.expandTicks());
            outside = v.outside();
            skyTop = v.skyTop();
            horizon = v.horizon();
            fogColor = v.fogColor();
            fogDistance = v.fogDistance();
            outsideLook = ShellLook.byId(v.outsideLook());
            insideLook = ShellLook.byId(v.insideLook());
            accent = v.accent();
            walls = v.walls();
            metronome = Metronome.byId(v.metronome());
            // Clamped to at least 1 because implosion() divides by it.
            implodeTicks = Math.max(1, v.implodeTicks());
            implodeTo = new Vec3(v.ix(), v.iy(), v.iz());
            // Spec extras, re-read every sync.
            DomainSyncPayload.Extra x = v.extra();
            specId = x.specId();
            ownerId = x.ownerId();
            chargeTicks = x.chargeTicks();
            burstStyle = BurstStyle.byId(x.burstStyle());
            burstParam = x.burstParam();
            implodeStyle = ImplodeStyle.byId(x.implodeStyle());
            screenColor = x.screenColor();
            impactA = x.impactA();
            impactB = x.impactB();
            tilt = x.tilt();
            bars = x.bars();
            shake = x.shake();
            lookYaw = x.lookYaw();
            lookSeed = x.lookSeed();
            params = x.params();
            group = x.group();
            joinOrder = x.joinOrder();
            groupSeed = x.groupSeed();
            sectorFrom = x.sectorFrom();
            sectorSpan = x.sectorSpan();
            held = x.held();
            // Translated name, with the synced name as fallback.
            this.name = Tr.s(
                    "jjk.domain." + x.specId(), x.name());
            this.subtitle = x.subtitle();
            // Window: take the server's value when it grew or drifted by more than 2.
            if (Math.abs(this.windowLeft - x.windowLeft()) > 2
                    || x.windowLeft() > this.windowLeft) {
                this.windowLeft = x.windowLeft();
            }
            // Smooth the age correction one tick at a time; jump only on a big discontinuity.
            int drift = v.age() - age;
            if (Math.abs(drift) > 20) {
                age = v.age();
            } else if (drift != 0) {
                age += Integer.signum(drift);
            }
            // Closing: step toward the server's value when close, otherwise snap.
            if (v.closing() < 0) {
                closing = -1;
            } else if (closing < 0 || Math.abs(closing - v.closing()) > 12) {
                closing = v.closing();
            } else if (closing != v.closing()) {
                closing += Integer.signum(v.closing() - closing);
            }
        }

        /** Takeover progress eased 0 → 1 over 24 ticks; 1 when no takeover is running. */
        public float flood(float partialTick) {
            if (takeoverAge < 0) {
                return 1f;
            }
            // Linear ramp; takeoverAge 12 with partialTick 0 gives 0.5. The 24-tick length is
            // fixed here, not synced.
            return Mth.clamp((takeoverAge + partialTick) / 24f, 0f, 1f);
        }

        /** Color blend during a takeover cycle (smoothstep-eased). */
        public int blend(int before, int now, float partialTick) {
            float f = flood(partialTick);
            if (f >= 1f) {
                return now;
            }
            // Smoothstep 3f^2 - 2f^3; f = 0.5 stays 0.5, while f = 0.25 eases to about 0.16.
            float e = f * f * (3f - 2f * f);
            // The alpha byte is cleared, so callers get 0xRRGGBB only.
            return DomainShellRenderer.lerpColor(before, now, e) & 0xFFFFFF;
        }

        /** The floor plane just under the center. */
        public double floorTop() {
            return center.y - 0.5;
        }

        /** 0..1 expansion at {@code partialTick}. */
        public float expansion(float partialTick) {
            float t = age + partialTick - burstTick;
            return Mth.clamp(t / expandTicks, 0f, 1f);
        }

        /** &lt;0 while open; otherwise the implosion progress (pop frames are forced to 1). */
        public float implosion(float partialTick) {
            // A popping domain counts as fully imploded, so a pop that starts after the implode
            // keeps the collapsed look.
            if (pop >= 0) {
                return 1f;
            }
            return closing < 0 ? -1f : Mth.clamp((closing + partialTick) / implodeTicks, 0f, 1f);
        }

        /** 0..1 progress toward the burst. */
        public float buildUp(float partialTick) {
            // Max(1, ...) guards a burstTick of 0, where the result is 1 for any non-negative age.
            return Mth.clamp((age + partialTick) / Math.max(1, burstTick), 0f, 1f);
        }

        /** Effect scalar {@code i}, or 0 when out of range. */
        public float param(int i) {
            return i >= 0 && i < params.length ? params[i] : 0f;
        }

        /** The opening stage at {@code age}. */
        public OpeningStage stage() {
            return OpeningStage.of(
                    age, chargeTicks, burstTick, expandTicks);
        }

        /** Ticks elapsed within the current {@link #stage}. */
        public float stageTime(float partialTick) {
            return age + partialTick - OpeningStage.start(
                    stage(), chargeTicks, burstTick, expandTicks);
        }

        /** The radius actually drawn — the implode style while closing, else the burst style. */
        public float visualRadius(float partialTick) {
            float imp = implosion(partialTick);
            if (imp >= 0f) {
                return BurstRenderers
                        .implode(implodeStyle).radius(this, partialTick, imp);
            }
            return BurstRenderers
                    .burst(burstStyle).radius(this, partialTick);
        }

        /** The classic power-ease collapse. */
        public float classicCloseRadius(float imp) {
            return radius * (1f - (float) Math.pow(imp, 2.2));
        }

        /** The classic ease-out-back grow. */
        public float classicRadius(float partialTick) {
            float t = age + partialTick - burstTick;
            // Before the burst, or exactly at it, nothing is drawn.
            if (t <= 0f) {
                return 0f;
            }
            float k = Math.min(1f, t / expandTicks);
            // Nothing for the first part of the expansion, then an ease-out-back
            // from 0.9 of the radius with a slight overshoot.
            final float seed = 0.6f;
            if (k < seed) {
                return 0f;
            }
            float w = (k - seed) / (1f - seed);
            float c1 = 1.1f;
            float c3 = c1 + 1f;
            // Ease-out-back on w in 0..1: e is 0 at w = 0 and 1 at w = 1, and goes slightly above
            // 1 just before the end. With c1 = 1.1 the drawn radius peaks a little over radius
            // before settling.
            float e = 1f + c3 * (float) Math.pow(w - 1f, 3) + c1 * (float) Math.pow(w - 1f, 2);
            // Once visible, the dome is already 0.9 of its radius, so it appears to snap into
            // existence and not grow from a point.
            return radius * (0.9f + 0.1f * e);
        }

        /** Where the dome is drawn — fixed while open, gliding to {@link #implodeTo} while closing. */
        public Vec3 visualCenter(float partialTick) {
            float imp = implosion(partialTick);
            // A value of 0 or below covers both "open" (-1) and the first frame of closing, which
            // both keep the dome at its synced center.
            if (imp <= 0f) {
                return center;
            }
            if (implodeStyle == ImplodeStyle.DRAIN) {
                // Example: imp 0.6 maps to 0 and imp 0.8 maps to 0.5, so the center holds still
                // for the first 60% of the collapse.
                imp = Math.max(0f, (imp - 0.6f) / 0.4f); // hold through the shrink, glide late
            }
            return center.lerp(implodeTo, Math.pow(imp, 1.6));
        }

        /** A sector rather than the full sphere. */
        public boolean split() {
            // The 0.001 margin makes a span that is a full turn after float rounding still count
            // as the whole sphere.
            return sectorSpan < Math.PI * 2 - 0.001;
        }

        /** Whether {@code pos} lies inside this domain's sector. */
        public boolean inSection(Vec3 pos) {
            if (!split()) {
                return true;
            }
            double a = Math.atan2(pos.z - center.z, pos.x - center.x) - sectorFrom;
            // Wraps the angle into [0, 2π) so the sector test works whichever side of ±π
            // sectorFrom falls on.
            a -= Math.floor(a / (Math.PI * 2)) * Math.PI * 2;
            return a < sectorSpan;
        }

        /** Fully expanded and not closing or popping. */
        public boolean sealed() {
            return closing < 0 && pop < 0 && age >= burstTick + expandTicks;
        }
    }

    /**
     * Insertion order is kept, so containing() returns the oldest matching domain when domains
     * overlap.
     */
    private static final Map<Integer, ClientDomain> DOMAINS = new LinkedHashMap<>();
    /** Eased blend toward being inside a domain — drives the fog. */
    private static float insideBlend;
    private static float insideBlendO;
    @Nullable
    private static ClientDomain fogDomain;

    /** True while the entity owns an unclosed domain within 80 ticks past its full expansion. */
    public static boolean domainFace(int entityId) {
        for (ClientDomain d : DOMAINS.values()) {
            if (d.ownerId == entityId && d.closing < 0
                    && d.age < d.burstTick + d.expandTicks + 80) {
                return true;
            }
        }
        return false;
    }

    public static Collection<ClientDomain> domains() {
        return DOMAINS.values();
    }

    /** Apply a full snapshot. */
    static void handle(DomainSyncPayload payload) {
        Set<Integer> seen = new HashSet<>();
        for (DomainSyncPayload.View v : payload.domains()) {
            seen.add(v.id());
            ClientDomain d = DOMAINS.get(v.id());
            if (d == null) {
                DOMAINS.put(v.id(), new ClientDomain(v));
            } else {
                d.update(v);
                d.pop = -1; // seen again → cancel an in-flight pop
            }
        }
        // Domains missing from the snapshot: pop before the burst, otherwise implode in place.
        for (ClientDomain d : DOMAINS.values()) {
            // Domains already popping or closing are left alone so a repeated absence doesn't
            // restart their animation.
            if (!seen.contains(d.id) && d.pop < 0 && d.closing < 0) {
                if (d.age < d.burstTick) {
                    d.pop = POP_TICKS;
                } else {
                    d.closing = 0;
                    // A vanished domain is always collapsed over 14 ticks, toward its own center,
                    // whatever implode settings it was last synced with.
                    d.implodeTicks = 14;
                    d.implodeTo = d.center;
                }
            }
        }
    }

    /**
     * Runs every client tick. Each domain is in one phase: popping, then closing, then the open
     * age stepping; closing leads into popping, and popping ends in removal.
     */
    static void tick(ClientTickEvent.Post event) {
        Guard.accept("DomainClient.tick", event, ev -> {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        // Ids are collected and removed after the loop, because removing from DOMAINS while
        // iterating its values would throw.
        List<Integer> dead = new ArrayList<>();
        for (ClientDomain d : DOMAINS.values()) {
            if (d.pop >= 0) {
                if (++d.pop > POP_TICKS) {
                    dead.add(d.id); // pop complete → done rendering it
                }
                continue;
            }
            if (d.closing >= 0) {
                if (++d.closing >= d.implodeTicks) {
                    d.pop = 0; // implode complete → start the pop
                }
                continue;
            }
            // While the synced window runs, age stops one tick before the burst.
            if (d.windowLeft > 0) {
                d.windowLeft--;
            }
            // Held domains freeze completely. A domain in its window stops at burstTick - 1, and
            // its clash and takeover clocks freeze with it.
            if (d.held || (d.windowLeft > 0 && d.age >= d.burstTick - 1)) {
                continue;
            }
            d.age++; // animate client-side between syncs
            if (d.clashAge >= 0) {
                d.clashAge++;
            }
            if (d.takeoverAge >= 0) {
                d.takeoverAge++;
            }
        }
        dead.forEach(DOMAINS::remove);

        // Resolve the camera's domain, then the eased inside blend.
        Vec3 cam = cameraPos();
        // Containment is tested at partialTick 0, matching tick-rate state; the fog hooks
        // interpolate instead.
        ClientDomain in = containing(cam, 0f);
        for (ClientDomain d : DOMAINS.values()) {
            ShellPainters.tick(d, d == in);
        }
        if (in != null) {
            // fogDomain is kept after the camera leaves, so fog can fade out with the last
            // domain's colors until the blend reaches 0.
            fogDomain = in;
        }
        insideBlendO = insideBlend;
        // Rises 0.1 per tick and falls 0.08 per tick, so fog fully builds in 10 ticks and clears
        // in about 13.
        insideBlend = Mth.clamp(insideBlend + (in != null ? 0.1f : -0.08f), 0f, 1f);
        if (insideBlend <= 0f) {
            fogDomain = null;
        }
        metronome(in);
        });
    }

    /**
     * Plays the {@link Metronome} sound while the camera is inside a sealed domain,
     * every {@link Metronome#period} ticks after full expansion. A period of 0 or a
     * null sound is silent.
     */
    private static void metronome(@Nullable ClientDomain d) {
        if (d == null || !d.sealed() || d.metronome.period <= 0) {
            return;
        }
        int t = d.age - d.burstTick - d.expandTicks;
        // t is checked against 0, so no beat plays on the very tick expansion completes; the first
        // beat comes one full period later.
        if (t <= 0 || t % d.metronome.period != 0) {
            return;
        }
        SoundEvent s = d.metronome.sound.get();
        if (s == null) {
            return;
        }
        // Every other beat a touch lower.
        float pitch = d.metronome.pitch * ((t / d.metronome.period) % 2 == 0 ? 1f : 0.97f);
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance
                        .forLocalAmbience(s, pitch, d.metronome.volume));
    }

    static void clear() {
        DOMAINS.clear();
        insideBlendO = 0f;
        insideBlend = 0f;
        fogDomain = null;
    }

    /** The main camera's position. */
    static Vec3 cameraPos() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gameRenderer.mainCamera().position();
    }

    /** The first non-popping domain whose drawn sphere contains {@code pos}, or null. */
    public static @Nullable ClientDomain containing(Vec3 pos, float partialTick) {
        for (ClientDomain d : DOMAINS.values()) {
            if (d.pop >= 0) {
                continue; // popping → not a live barrier
            }
            float r = d.visualRadius(partialTick);
            // Only a positive drawn radius can contain anything.
            if (r > 0f && pos.y > d.floorTop() - 1 && pos.distanceToSqr(d.visualCenter(partialTick)) < r * r
                    && d.inSection(pos)) {
                return d;
            }
        }
        return null;
    }

    /** Fog strength from the eased inside blend; zero when not inside. */
    private static float fogStrength(float pt) {
        if (fogDomain == null) {
            return 0f;
        }
        float b = Mth.lerp(pt, insideBlendO, insideBlend);
        // Smoothstep on the interpolated blend, so fog starts and stops softly and not linearly.
        float k = b * b * (3f - 2f * b);
        // Fade back out while the domain is closing.
        float imp = fogDomain.implosion(pt);
        if (imp > 0f) {
            k *= 1f - imp;
        }
        return k;
    }

    /**
     * Tints the fog toward the domain's fog color while inside; otherwise
     * defers to {@link ClientFx}.
     */
    static void fogColor(ViewportEvent.ComputeFogColor event) {
        Guard.accept("DomainClient.fogColor", event, ev -> {
        // Capped at 0.8, so at least 20% of the vanilla fog color always remains.
        final float k = fogStrength(ev.getPartialTick()) * 0.8f;
        if (k <= 0f || fogDomain == null) {
            ClientFx.domainFogColor(ev);
            return;
        }
        int c = fogDomain.blend(fogDomain.prevFog, fogDomain.fogColor, ev.getPartialTick());
        float r = ((c >> 16) & 0xFF) / 255f;
        float g = ((c >> 8) & 0xFF) / 255f;
        float b = (c & 0xFF) / 255f;
        ev.setRed(Mth.lerp(k, ev.getRed(), r));
        ev.setGreen(Mth.lerp(k, ev.getGreen(), g));
        ev.setBlue(Mth.lerp(k, ev.getBlue(), b));
        });
    }

    /**
     * Pulls the fog planes in while inside the dome, ramped with the eased
     * {@link #insideBlend}; otherwise defers to {@link ClientFx}.
     */
    static void fog(ViewportEvent.RenderFog event) {
        Guard.accept("DomainClient.fog", event, ev -> {
        float k = fogStrength(ev.getPartialTick());
        if (k <= 0f || fogDomain == null) {
            ClientFx.domainFog(ev);
            return;
        }
        // The fog distance never drops below 2.2 radii; a radius 10 dome keeps fog at least 22
        // blocks out.
        float dist = Math.max(fogDomain.fogDistance, fogDomain.radius * 2.2f);
        // Fog only ever moves closer: far is never set beyond the current far plane.
        float far = Math.min(ev.getFarPlaneDistance(), Mth.lerp(k, ev.getFarPlaneDistance(), dist));
        // Near sits at most 55% of far, so the fog band keeps some depth.
        float near = Math.min(ev.getNearPlaneDistance(), far * 0.55f);
        ev.setFarPlaneDistance(far);
        ev.setNearPlaneDistance(near);
        });
    }

    /** Hides the block outline on barrier and seal blocks. */
    static void outline(ExtractBlockOutlineRenderStateEvent event) {
        BlockState s = event.getBlockState();
        // Both blocks are tested so the shell and seal show no selection box.
        if (s.is(ModBlocks.DOMAIN_BARRIER.get())
                || s.is(ModBlocks.DOMAIN_SEAL.get())) {
            event.setCanceled(true);
        }
    }

    private DomainClient() {
    }
}
