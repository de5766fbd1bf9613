/*
 * Shows JJK domains and flares as Distant Horizons render boxes beyond normal chunk rendering. The
 * client calls tick() repeatedly and flare() once per incoming flare payload. Both fetch the
 * per-level render register through register(), which also resets the shared DOMAINS and FLARES
 * bookkeeping when the level wrapper changes. tick() creates one shell group per qualifying domain
 * and switches it on only while the domain lies past the view cutoff. It also drops groups for
 * domains that no longer qualify and removes flares whose expiry game time has passed.
 */
package com.melberel.jjk.compat.dh;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.network.FarFlarePayload;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiCustomRenderRegister;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderableBoxGroup;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.math.DhApiVec3d;
import com.seibel.distanthorizons.api.objects.render.DhApiRenderableBox;
import com.seibel.distanthorizons.api.objects.render.DhApiRenderableBoxGroupShading;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Distant Horizons far-sight through DH's custom render registry: boxes rendered beyond chunk range.
 *
 * The whole path is wrapped in try/catch so a failing DH API call never crashes the client.
 *
 *  - Domain shell: one absolute-positioned box group per live walled domain, active only while the
 *    domain lies beyond the real view distance, and removed again once the domain is gone or closing.
 *  - Flare: a glowing box with a shaft above it, removed after its lifetime.
 */
public final class DhFarSight {

    /**
     * Shell groups currently added to the register, keyed by domain id; an entry lives exactly as
     * long as its domain keeps passing the filters in tick().
     */
    private static final Map<Integer, IDhApiRenderableBoxGroup> DOMAINS = new HashMap<>();
    private record Flare(IDhApiRenderableBoxGroup group, long until) {}
    /**
     * Flare groups added to the register, each with the game time at which tick() removes it.
     */
    private static final List<Flare> FLARES = new ArrayList<>();
    /**
     * Cached render register, valid only for the level wrapper in registerLevel; the two are
     * compared by identity.
     */
    private static IDhApiCustomRenderRegister register;
    private static Object registerLevel;
    /**
     * Call counter used by tick() to run its update only on every tenth call.
     */
    private static int ticks;

    /**
     * Returns null whenever no DH world is loaded or no single-player level wrapper exists, so
     * callers silently skip their work.
     */
    private static IDhApiCustomRenderRegister register() {
        try {
            if (DhApi.Delayed.worldProxy == null || !DhApi.Delayed.worldProxy.worldLoaded()) return null;
            IDhApiLevelWrapper lw = DhApi.Delayed.worldProxy.getSinglePlayerLevel();
            if (lw == null) return null;
            // A new level wrapper means the old register's groups are no longer tracked here, so
            // both collections are emptied before caching the new register.
            if (lw != registerLevel) {
                DOMAINS.clear();
                FLARES.clear();
                registerLevel = lw;
                register = lw.getRenderRegister();
            }
            return register;
        } catch (Throwable t) {
            // Any failure of the DH API yields null, which callers treat the same as "no world".
            return null;
        }
    }

    public static void tick() {
        // Calls 10, 20, 30, … pass; the other nine of every ten return immediately.
        if (++ticks % 10 != 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || DhApi.Delayed.customRenderObjectFactory == null) return;
        IDhApiCustomRenderRegister reg = register();
        if (reg == null) return;
        try {
            Vec3 cam = mc.gameRenderer.mainCamera().position();
            // Cutoff slightly inside the real view distance, e.g. 12 chunks * 16 * 0.85 = 163.2
            // blocks.
            double near = mc.options.renderDistance().get() * 16 * 0.85;
            // Spawn / despawn domain shell groups as the domain approaches / leaves the cutoff.
            Set<Integer> live = new HashSet<>();
            for (DomainClient.ClientDomain d : DomainClient.domains()) {
                // only walled domains that are not closing
                if (!d.walls || d.closing >= 0) continue;
                // Domains with a non-negative pop counter are skipped like closing ones, so their
                // shell is removed below.
                if (d.pop >= 0) continue;
                int growth = d.expandTicks;
                // Only once age reaches burstTick + expandTicks is the radius final; the shell
                // geometry is built just once, so it must not be built mid-growth.
                if (d.age < d.burstTick + growth) continue;  // growth not settled yet

                live.add(d.id);
                IDhApiRenderableBoxGroup g = DOMAINS.get(d.id);
                if (g == null) {
                    // The shell boxes are computed only when the group is first created and are
                    // not rebuilt while the domain stays live.
                    g = DhApi.Delayed.customRenderObjectFactory.createAbsolutePositionedGroup(
                            "jjk:domain_" + d.id, shell(d));
                    g.setBlockLight(15);
                    g.setSkyLight(15);
                    g.setShading(DhApiRenderableBoxGroupShading.getUnshaded());
                    reg.add(g);
                    DOMAINS.put(d.id, g);
                }
                // Active only when the nearest point of the sphere is past the cutoff: camera 300
                // blocks away, radius 40, cutoff 163.2 gives 260 > 163.2, so the far shell shows;
                // at 180 blocks, 140 is under the cutoff and normal rendering takes over.
                g.setActive(cam.distanceTo(d.center) - d.radius > near);
            }
            // Drop shells of gone / closing domains.
            Iterator<Map.Entry<Integer, IDhApiRenderableBoxGroup>> it = DOMAINS.entrySet()
                    .iterator();
            while (it.hasNext()) {
                var e = it.next();
                // Ids not collected in live this pass are removed from both the register and the
                // map through the iterator, avoiding a concurrent modification.
                if (!live.contains(e.getKey())) {
                    reg.remove(e.getValue().getId());
                    it.remove();
                }
            }
            // Expire flares.
            long now = mc.level.getGameTime();

            Iterator<Flare> fi = FLARES.iterator();
            while (fi.hasNext()) {
                var f = fi.next();
                // Expiry is checked only on tick's update passes, so a flare is removed on the
                // first pass at or after its until time.
                if (now < f.until) continue;
                reg.remove(f.group.getId());
                fi.remove();
            }
        } catch (Throwable t) {
            JJK.devLog("[DH] far sight update failed: {}", t.toString());
        }
    }

    public static void flare(FarFlarePayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || DhApi.Delayed.customRenderObjectFactory == null) return;
        IDhApiCustomRenderRegister reg = register();
        // New flares are refused once more than 64 are held, which caps the list at 65 groups.
        if (reg == null || FLARES.size() > 64) return;
        try {
            // Core edge length is never under 2 blocks; a size of 10 gives a 10-block cube centred
            // on the flare point.
            double s = Math.max(2f, p.size());
            Color c = new Color(p.color());
            List<DhApiRenderableBox> boxes = new ArrayList<>();
            // A glowing core plus a thin shaft rising from the flare point.
            boxes.add(new DhApiRenderableBox(new DhApiVec3d(
                    p.x() - s / 2, p.y() - s / 2, p.z() - s / 2),
                    new DhApiVec3d(p.x() + s / 2, p.y() + s / 2, p.z() + s / 2), c,
                    EDhApiBlockMaterial.ILLUMINATED));
            // Shaft width is 30% of the core edge but at least 1; for s = 10 it is 3 blocks wide
            // and rises 4 * s = 40 blocks from the flare's y.
            double w = Math.max(1.0, s * 0.3);
            boxes.add(new DhApiRenderableBox(new DhApiVec3d(
                    p.x() - w / 2, p.y(), p.z() - w / 2),
                    new DhApiVec3d(p.x() + w / 2, p.y() + s * 4, p.z() + w / 2), c,
                    EDhApiBlockMaterial.ILLUMINATED));
            // The group name combines the current game time with the list size, so two flares in
            // the same tick still get different names.
            IDhApiRenderableBoxGroup g = DhApi.Delayed.customRenderObjectFactory.createAbsolutePositionedGroup(
                    "jjk:flare_" + mc.level.getGameTime() + "_" + FLARES.size(), boxes);
            g.setBlockLight(15);
            g.setSkyLight(15);
            g.setShading(DhApiRenderableBoxGroupShading.getUnshaded());
            reg.add(g);
            // Lifetime is at least 20 game ticks, whatever the payload asks for.
            FLARES.add(new Flare(g, mc.level.getGameTime() + Math.max(20, p.ticks())));
        } catch (Throwable t) {
            JJK.devLog("[DH] flare failed: {}", t.toString());
        }
    }

    /** The domain's upper hemisphere shell as coarse boxes, skipping anything below the floor. */
    private static List<DhApiRenderableBox> shell(DomainClient.ClientDomain d) {
        List<DhApiRenderableBox> out = new ArrayList<>();
        double r = d.radius;
        // Edge is a tenth of the radius but at least 3: radius 40 gives s = 4 and n = ceil(40 / 4)
        // = 10 grid steps per side.
        double s = Math.max(3, r / 10);          // box edge — coarse shell
        // Only the low 24 RGB bits of the outside colour are kept; Color(int) makes the result
        // opaque.
        Color c = new Color(d.outside & 0xFFFFFF);
        double floor = d.floorTop();
        int n = (int) Math.ceil(r / s);
        for (int i = -n; i <= n; i++) {
            for (int j = 0; j <= n; j++) {
                for (int k = -n; k <= n; k++) {
                    double x = i * s, y = j * s, z = k * s;
                    double dist = Math.sqrt(x * x + y * y + z * z);
                    // A grid cell is kept when its centre is within 0.55 * s of the sphere
                    // surface, e.g. within 2.2 blocks for s = 4, so adjacent rings overlap into a
                    // closed shell.
                    if (Math.abs(dist - r) > s * 0.55) continue;
                    // j starts at 0, so only the upper half is built, and cells whose centre is
                    // under the floor top are dropped as well.
                    if (d.center.y + y < floor) continue;  // shell starts at floorTop
                    double h = s / 2;
                    out.add(new DhApiRenderableBox(
                            new DhApiVec3d(d.center.x + x - h, d.center.y + y - h, d.center.z + z - h),
                            new DhApiVec3d(d.center.x + x + h, d.center.y + y + h, d.center.z + z + h),
                            c, EDhApiBlockMaterial.ILLUMINATED));
                }
            }
        }
        return out;
    }

    private DhFarSight() {
    }
}
