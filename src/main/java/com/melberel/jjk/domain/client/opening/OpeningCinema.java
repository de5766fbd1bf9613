package com.melberel.jjk.domain.client.opening;

import com.melberel.jjk.client.ClientFx;
import com.melberel.jjk.client.fx.SfxPlayer;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.opening.ImplodeStyle;
import com.melberel.jjk.domain.opening.OpeningPayload;
import com.melberel.jjk.domain.opening.OpeningStage;
import com.melberel.jjk.fx.Sfx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
    Client presentation of a domain opening for a player caught inside it: screen shake,
    camera roll, a screen tint and impact flashes at the burst, plus a black cut while a
    cutting domain closes around the camera.
*/
public final class OpeningCinema {

    /**
        Domains this client was told it is inside of. A flag is dropped once its domain has
        been missing from the client's domain list for 60 ticks in a row (counted in MISSING).
    */
    private static final Set<Integer> CAUGHT = new HashSet<>();
    /**
     * Consecutive-tick counts for flagged domains that are absent from the client's list; a
     * reappearance resets the count.
     */
    private static final Map<Integer, Integer> MISSING = new HashMap<>();
    private static long ticks;

    /**
     * Kind 0 marks this client as caught in the domain and clears any pending miss count. Every
     * other kind plays a sound cue, and an unknown cue id is ignored.
     */
    public static void handle(final OpeningPayload p) {
        if (p.kind() == 0) {
            CAUGHT.add(p.domain());
            MISSING.remove(p.domain());
            return;
        }

        final Sfx.Cue cue = Sfx.byId(p.cue());
        if (cue != null) {
            SfxPlayer.play(cue, new Vec3(p.x(), p.y(), p.z()), p.volume(), p.pitch(), false, true);
        }
    }

    /**
        Whether the client learned it was inside this domain during its opening.
    */
    public static boolean caught(final int domain) {
        return CAUGHT.contains(domain);
    }

    /**
        Drops flags whose domain is gone and applies the opening's screen shake.
    */
    public static void tick(final ClientTickEvent.Post event) {
        ticks++;
        final Minecraft mc = Minecraft.getInstance();
        // With no level loaded every flag is dropped immediately, so leaving a world never carries
        // flags into the next one.
        if (mc.level == null) {
            CAUGHT.clear();
            return;
        }
        // Returning before the sweep means paused ticks neither count toward the 60-tick grace nor
        // shake the screen.
        if (mc.isPaused()) {
            return;
        }

        // grace before dropping a flag, see CAUGHT
        CAUGHT.removeIf(id -> {
            if (DomainClient.domains().stream().anyMatch(d -> d.id == id)) {
                MISSING.remove(id);
                return false;
            }
            // The merge starts a missing domain at 1 and adds 1 per tick, so the flag is removed
            // on the 60th consecutive missing tick.
            if (MISSING.merge(id, 1, Integer::sum) < 60) {
                return false;
            }
            MISSING.remove(id);
            return true;
        });

        // the shake builds up with the opening until the burst
        final var d = mine();
        if (d != null && d.shake > 0f) {
            var stage = d.stage();
            if (stage == OpeningStage.SURGE || stage == OpeningStage.HUSH) {
                ClientFx.shake(3, d.shake * build(d, 0f));
            }
        }
    }

    /*
        Camera roll: builds up with the opening and fades out over the first ticks of the burst.
    */
    public static void camera(final ViewportEvent.ComputeCameraAngles event) {
        final var d = mine();
        if (d == null || d.tilt == 0f) {
            return;
        }
        final float t = event.getPartialTick();
        var stage = d.stage();

        // Roll factor: it eases 0 to 1 through SURGE and HUSH. In BURST it falls linearly over 2
        // ticks, e.g. 0.5 at stageTime 1. It is 0 in any other stage.
        float k = stage == OpeningStage.SURGE || stage == OpeningStage.HUSH ? build(d, t)
            : stage == OpeningStage.BURST ? Math.max(0f, 1f - d.stageTime(t) / 2f) : 0f;

        if (k > 0f) {
            event.setRoll(event.getRoll() + d.tilt * k);
        }
    }

    /*
        Overlay: the black cut for cutting closes, the domain's screen tint while it forms,
        and the two impact flashes over the first burst ticks.
    */
    public static void render(final GuiGraphicsExtractor g, final DeltaTracker delta) {
        final int w = g.guiWidth();
        final int h = g.guiHeight();
        final float t = delta.getGameTimeDeltaPartialTick(false);

        // The cut is drawn before the caught check, so it blackens the screen even for a domain
        // this client was never flagged in.
        cut(g, w, h, t);

        final var d = mine();
        if (d == null) {
            return;
        }
        var stage = d.stage();
        final float build = build(d, t);

        // the domain's own screen tint: settling in while it forms, fading out at the burst
        if (d.screenColor >= 0) {
            // The tint uses the same build curve but lingers longer at the burst: alpha 0.45 at
            // its start, about 0.225 after 3 ticks, gone after 6.
            float vig = stage == OpeningStage.SURGE || stage == OpeningStage.HUSH ? build
                : stage == OpeningStage.BURST ? Math.max(0f, 1f - d.stageTime(t) / 6f) : 0f;
            if (vig > 0f) {
                vignette(g, w, h, d.screenColor, 0.45f * vig);
            }
        }

        if (stage != OpeningStage.BURST) {
            return;
        }
        final float age = d.stageTime(t);

        // Only the first two burst ticks flash, impactA in [0,1) and impactB in [1,2). A negative
        // impact colour skips that flash.
        final int impact = age < 1f ? d.impactA : age < 2f ? d.impactB : -1;
        if (impact >= 0) {
            // Alpha is forced to 0xE0 and the low 24 bits of the impact value supply the colour.
            g.fill(0, 0, w, h, 0xE0000000 | (impact & 0xFFFFFF));
        }
    }

    /**
        While a cutting domain's close has swallowed the camera, the screen is black.
    */
    private static void cut(final GuiGraphicsExtractor g, final int w, final int h, final float t) {
        final Minecraft mc = Minecraft.getInstance();

        for (var d : DomainClient.domains()) {
            // Only CUT domains in the first two ticks of their close that haven't popped qualify.
            // closing + t reaches 2 partway through tick 1 at high partial ticks.
            if (d.implodeStyle != ImplodeStyle.CUT || d.closing < 0 || d.closing + t >= 2f || d.pop >= 0) {
                continue;
            }
            final Vec3 cam = mc.gameRenderer.mainCamera().position();
            // The camera must be inside the sphere and no more than one block below the floor top.
            if (cam.distanceTo(d.center) < d.radius && cam.y > d.floorTop() - 1) {
                g.fill(0, 0, w, h, 0xFF000000);
                return;
            }
        }
    }

    /**
        A color vignette: full alpha at the screen edges fading out inward.
    */
    private static void vignette(final GuiGraphicsExtractor g, final int w, final int h, final int rgb, final float alpha) {
        // Each band covers 35% of the shorter screen side, e.g. 168 px on a 480-high screen.
        final int band = Math.round(Math.min(w, h) * 0.35f);
        final int a = Mth.clamp((int) (alpha * 255f), 0, 255);

        // the full-width top/bottom bands with vertical falloff
        g.fillGradient(0, 0, w, band, (a << 24) | rgb, rgb & 0xFFFFFF);
        g.fillGradient(0, h - band, w, h, rgb & 0xFFFFFF, (a << 24) | rgb);

        // the side bands fade inward through stepped columns
        final int steps = 10;
        for (int i = 0; i < steps; i++) {
            int x0 = band * i / steps;
            int x1 = band * (i + 1) / steps;
            // Each side column steps its alpha down by a tenth and is capped at 80% of the edge
            // alpha. The innermost column gets 0.1 × 0.8 = 8%.
            int al = (int) (a * (1f - (float) i / steps) * 0.8f);
            g.fill(x0, 0, x1, h, (al << 24) | rgb);
            g.fill(w - x1, 0, w - x0, h, (al << 24) | rgb);
        }
    }

    /**
        The first domain this client is caught in that is still opening: not closing or
        popped, and at most 12 ticks past the end of its expansion.
    */
    @Nullable
    static DomainClient.ClientDomain mine() {
        if (CAUGHT.isEmpty()) {
            return null;
        }
        for (var d : DomainClient.domains()) {
            // A domain stops counting as "mine" 12 ticks after its expansion ends, or as soon as
            // it closes or pops.
            if (CAUGHT.contains(d.id) && d.closing < 0 && d.pop < 0 && d.age <= d.burstTick + d.expandTicks + 12) {
                return d;
            }
        }
        return null;
    }

    /**
     * Eased progress from the SURGE start to the burst tick. The divisor is held at 1 or more so
     * that a burst at or before the start cannot divide by zero or go negative.
     */
    private static float build(final DomainClient.ClientDomain d, final float t) {
        float start = OpeningStage.start(OpeningStage.SURGE, d.chargeTicks, d.burstTick, d.expandTicks);
        return ease((d.age + t - start) / Math.max(1f, d.burstTick - start));
    }

    private static float ease(final float x) {
        float t = Mth.clamp(x, 0f, 1f);
        // Smoothstep: 3t² − 2t³, e.g. 0.5 → 0.5, 0.25 → 0.15625.
        return t * t * (3f - 2f * t);
    }

    private OpeningCinema() {
    }
}
