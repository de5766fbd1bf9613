package com.melberel.jjk.client;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.sixeyes.SixEyesTechnique;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The client side of Six-Eyes perception: outlines for cursed spirits,
 * crit-marked and tool-bearing entities, curse-residue footprints behind
 * cursed-energy carriers, and sight of invisible carriers within range.
 */
public final class SixEyes {

    private static boolean curses;
    private static double sight;
    private static boolean eyes;

    private static final int SHIMMER_COLOR = 0xCFEFFF;

    /** Recompute the local player's perception mode. Called once per client tick. */
    public static void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        // No player or no sorcerer data switches perception off; eyes keeps its last value here.
        if (p == null || !p.hasData(ModAttachments.SORCERER)) {
            curses = false;
            sight = 0;
            return;
        }
        SorcererData d = p.getData(ModAttachments.SORCERER);
        eyes = d.awakened() && d.hasTechnique("six_eyes");
        // Heavenly Restriction also perceives cursed spirits.
        curses = eyes || d.heavenly();
        sight = eyes ? SixEyesTechnique.sightRange(d) : 0;
        if (eyes) {
            try {
                residuals(p);
            } catch (Exception e) {
                // Particles are a luxury; never let an edge case break the Six-Eyes render path.
            }
        } else if (!PRINTS.isEmpty()) {
            PRINTS.clear();
            LAST_STEP.clear();
        }
    }

    /**
     * Whether the local Six-Eyes user sees the invisible entity: it carries
     * cursed energy and is within sight (at least 16 blocks).
     */
    public static boolean seesInvisible(Entity e, Player viewer) {
        if (!eyes) return false;
        if (viewer != Minecraft.getInstance().player) return false;
        if (e == viewer) return false;
        // Range is sight, but never under 16 blocks, compared squared to skip a root.
        if (e.distanceToSqr(viewer) >= Math.max(16.0, sight) * Math.max(16.0, sight)) return false;
        return SixEyesTechnique.carriesCursedEnergy(e);
    }

    // ── Curse residue ──────────────────────────────────────────────────────

    /** A residue footprint: position, tint and the game time it was left. */
    private record Print(double x, double y, double z, int color, long born) {}

    /**
     * Oldest prints first; capped at PRINT_MAX by dropping from the head.
     */
    private static final Deque<Print> PRINTS = new ArrayDeque<>();
    /**
     * Last position per entity id where a print was left.
     */
    private static final Map<Integer, Vec3> LAST_STEP = new HashMap<>();
    /**
     * In game ticks: 200 ticks is 10 seconds.
     */
    private static final int PRINT_LIFE = 200;
    private static final int PRINT_MAX = 240;

    /** Glow colour for entities showing a wrapped tool. */
    public static final int TOOL_COLOR = 0xC46BFF;

    /**
     * Leaves footprints of cursed-energy dust behind nearby carriers on the
     * ground, tinted by their author, and spawns particles from the prints
     * until they age out.
     */
    private static void residuals(LocalPlayer p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // No new residue or particles while paused.
        if (level == null || mc.isPaused()) return;
        long now = level.getGameTime();
        // New prints are considered only every 4 ticks.
        if (now % 4 == 0) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(28), SixEyes::leavesResidue)) {
                if (e == p || !e.onGround() || e.isInvisible()) continue;
                Vec3 last = LAST_STEP.get(e.getId());
                Vec3 pos = e.position();
                // Needs 0.8 blocks of travel since the last print.
                if (last != null && last.distanceToSqr(pos) < 0.8 * 0.8) continue; // still
                LAST_STEP.put(e.getId(), pos);
                // offset sideways from the heading — two alternating prints, not a streak
                Vec3 dir = last == null ? Vec3.ZERO : pos.subtract(last).normalize();
                // Alternates side by print count, giving a left/right stride; the offset is
                // perpendicular to the heading, 0.18 blocks.
                double side = (PRINTS.size() % 2 == 0) ? 0.18 : -0.18;
                PRINTS.addLast(new Print(pos.x - dir.z * side, pos.y + 0.03, pos.z + dir.x * side,
                        residueColor(e), now));
                while (PRINTS.size() > PRINT_MAX) PRINTS.removeFirst();
            }
            // Every 100 ticks (also a multiple of 4) forget ids no longer in the level so the map
            // doesn't grow.
            if (now % 100 == 0) LAST_STEP.keySet().removeIf(id -> level.getEntity(id) == null);
        }

        RandomSource r = level.getRandom();
        for (Iterator<Print> it = PRINTS.iterator(); it.hasNext(); ) {
            Print print = it.next();
            long age = now - print.born;
            if (age > PRINT_LIFE) {
                it.remove();
                continue;
            }
            float fresh = 1f - (float) age / PRINT_LIFE; // fades with age
            // Spawn chance falls from 37% on a fresh print to 12% at end of life.
            if (r.nextFloat() > 0.12f + 0.25f * fresh) continue;
            level.addParticle(new DustParticleOptions(print.color, 0.35f + 0.35f * fresh),
                    print.x + (r.nextDouble() - 0.5) * 0.2, print.y,
                    print.z + (r.nextDouble() - 0.5) * 0.2, 0, 0.004, 0);
        }
    }

    /** Whether this entity leaves curse residue. */
    private static boolean leavesResidue(LivingEntity e) {
        return SixEyesTechnique.carriesCursedEnergy(e);
    }

    /** Residue tint: a curse's grade colour, an awakened technique user's colour, else the default tint. */
    private static int residueColor(Entity e) {
        if (e instanceof CursedSpirit cs) return cs.kind().grade.color;
        if (e instanceof LivingEntity le && le.hasData(ModAttachments.SORCERER)) {
            SorcererData d = le.getData(ModAttachments.SORCERER);
            if (d.awakened() && d.hasTechnique()) return d.color();
        }
        return SHIMMER_COLOR;
    }

    // ── Crit highlight ─────────────────────────────────────────────────────

    /** entity id -> game time the highlight fades */
    private static final Int2LongOpenHashMap MARKS = new Int2LongOpenHashMap();

    /** Highlight `entityId` for `ticks` of game time. */
    public static void mark(int entityId, int ticks) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) MARKS.put(entityId, level.getGameTime() + ticks);
    }

    /** Whether `e` is currently crit-marked; expired marks are dropped. */
    public static boolean marked(Entity e) {
        if (MARKS.isEmpty()) return false;
        long end = MARKS.getOrDefault(e.getId(), Long.MIN_VALUE);
        // Inclusive: a mark lasts through its end tick.
        if (end >= e.level().getGameTime()) return true;
        // MIN_VALUE means absent, so only a real expired mark is removed.
        if (end != Long.MIN_VALUE) MARKS.remove(e.getId());
        return false;
    }

    // ── Glow ───────────────────────────────────────────────────────────────

    /**
     * Whether this entity should show an outline to the local player: it's
     * crit-marked (see `mark`), it shows a wrapped tool within sight, it's a
     * cursed spirit within perception range, or it carries cursed energy
     * within sight, both scaled by {@code SixEyesTechnique.ceReach}.
     */
    public static boolean shouldGlow(Entity e) {
        if (marked(e)) return true;
        // Neither perception mode active: only crit marks glow.
        if (!curses && sight <= 0.0) return false;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || e == p) return false;
        // Tools are gated by sight alone, not by `curses`: with sight == 0 no tool glows.
        if (sight > 0.0 && toolInSight(e, p)) return true;
        // Without Six Eyes the reach scale is 1.
        double reach = eyes ? SixEyesTechnique.ceReach(e) : 1.0;
        if (curses && e instanceof CursedSpirit) {
            // 48 * reach blocks
            return e.distanceToSqr(p) < 48.0 * reach * 48.0 * reach;
        }
        // Other carriers: within sight, scaled by reach.
        return sight > 0.0 && e.distanceToSqr(p) < sight * sight * reach * reach
                && SixEyesTechnique.carriesCursedEnergy(e);
    }

    /**
     * Per-entity render hook. `animatable` is the entity being drawn and `state`
     * its extracted render state; when the entity appears glowing and the state
     * has no outline colour yet, its team colour is set as the outline colour.
     */
    public static void outline(Object animatable, Object state) {
        if (animatable instanceof Entity e && state instanceof EntityRenderState renderState) {
            // A colour already set by something else is left as is.
            if (renderState.outlineColor == 0 && Minecraft.getInstance().shouldEntityAppearGlowing(e)) {
                renderState.outlineColor = e.getTeamColor();
            }
        }
    }

    /**
     * Whether `e` shows a wrapped tool the local player can perceive — within
     * sight range, at least 20 blocks.
     */
    private static boolean toolInSight(Entity e, Player p) {
        double r = Math.max(sight, 20.0); // tools glow within 20 blocks at least
        return e.distanceToSqr(p) < r * r && Gear.showsTool(e);
    }

    /** The glow colour for an entity — the tool colour for a wrapped tool in sight,
     *  its grade's colour for cursed spirits, otherwise the default tint. */
    public static int color(Entity e) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Tool colour wins over spirit grade colour, mirroring shouldGlow's order.
        if (p != null && sight > 0.0 && toolInSight(e, p)) return TOOL_COLOR;
        return e instanceof CursedSpirit cs ? cs.kind().grade.color : SHIMMER_COLOR;
    }

    private SixEyes() {}
}
