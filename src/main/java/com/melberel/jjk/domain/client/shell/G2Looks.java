package com.melberel.jjk.domain.client.shell;

import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.technique.projectionsorcery.MoonPalace;
import com.melberel.jjk.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Registers the ink, womb and rope-field look painters and keeps the
 * snapped render positions of living entities framed inside a sealed
 * Moon Palace time cell.
 */
public final class G2Looks {

    private G2Looks() {}

    /** Ticks between refreshes of a snapped position. */
    public static final int SNAP_TICKS = 4;

    public static void init() {
        ShellPainters.register(ShellLook.INK_DEPTHS, new InkDepthsPainter(), true);
        ShellPainters.register(ShellLook.WOMB_VOID, new WombVoidPainter(), true);
        ShellPainters.register(ShellLook.ROPE_FIELD, new RopeFieldPainter(), true);

        NeoForge.EVENT_BUS.addListener(G2Looks::tick);
        NeoForge.EVENT_BUS.addListener(RenderLivingEvent.Pre.class, G2Looks::snap);
    }

    // ---- snapped living world ---------------------------------------------

    private static final Map<Integer, Vec3> SNAP = new HashMap<>();

    /** Entity id → snapped render position, refreshed every
     *  {@link #SNAP_TICKS} ticks and kept while the entity stays framed in
     *  a sealed Moon Palace domain. */
    public static Map<Integer, Vec3> snaps() { return SNAP; }

    private static void tick(ClientTickEvent.Post e) {
        Guard.accept("G2Looks.tick", e, ev -> {
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded the snaps are dropped, so stale entity ids do not carry over
            // into another world.
            if (mc.level == null) { SNAP.clear(); return; }
            Set<Integer> alive = new HashSet<>();
            long t = mc.level.getGameTime();
            Entity cam = mc.getCameraEntity();
            // In first person the camera entity itself is never snapped.
            boolean pov = mc.options.getCameraType().isFirstPerson();
            for (DomainClient.ClientDomain d : DomainClient.domains()) {
                if (!"time_cell_moon_palace".equals(d.specId) || !d.sealed()
                        || d.closing >= 0) continue;
                double r = d.radius;
                AABB box = new AABB(d.center.x - r, d.center.y - r, d.center.z - r,
                        d.center.x + r, d.center.y + r, d.center.z + r);
                for (LivingEntity le : mc.level.getEntitiesOfClass(LivingEntity.class,
                        box, x -> x.isAlive() && x.getId() != d.ownerId)) {
                    if ((!pov || le != cam) && MoonPalace.framedClient(le)
                            && le.position().distanceTo(d.center) <= r - 0.5) {
                        alive.add(le.getId());
                        // An entity newly framed is snapped at once instead of waiting up to
                        // SNAP_TICKS - 1 ticks.
                        if (t % SNAP_TICKS == 0
                                || !SNAP.containsKey(le.getId())) {
                            SNAP.put(le.getId(), le.position());
                        }
                    }
                }
            }
            // Entities that have left the frame, or died, lose their snaps here.
            SNAP.keySet().retainAll(alive);
        });
    }

    /** Draws a snapped entity at its snapped position: the render state is
     *  matched to an entity by its interpolated position, and the pose is
     *  translated from there to the stored one. */
    private static void snap(RenderLivingEvent.Pre<?, ?, ?> e) {
        if (SNAP.isEmpty()) return;
        ClientLevel level =
                Minecraft.getInstance().level;
        if (level == null) return;
        LivingEntityRenderState st = e.getRenderState();
        for (Map.Entry<Integer, Vec3> en : SNAP.entrySet()) {
            Entity src = level.getEntity(en.getKey());
            if (src == null) continue;
            Vec3 live = src.getPosition(e.getPartialTick());
            // The render state does not carry the entity id, so it is matched by position within
            // 0.05 blocks. Two entities this close together could be swapped.
            if (Math.abs(live.x - st.x) > 0.05 || Math.abs(live.y - st.y) > 0.05
                    || Math.abs(live.z - st.z) > 0.05) continue;
            Vec3 s = en.getValue();
            // Only the pose is moved, so the entity is drawn at its snapped spot while its real
            // position keeps changing.
            e.getPoseStack().translate(s.x - st.x, s.y - st.y, s.z - st.z);
            return;
        }
    }
}
