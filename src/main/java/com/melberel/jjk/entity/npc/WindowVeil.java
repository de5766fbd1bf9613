package com.melberel.jjk.entity.npc;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.veil.VeilManager;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Window's veil behaviour: he veils the midpoint of a nearby sorcerer's fight, lifts it once things
 * have stayed calm for a while, always lifts it when he dies, and now and then turns up alongside a
 * newly spawned sorcerer.
 */
public final class WindowVeil {
    /**
     * Radius in blocks around Window within which other sorcerers count as his mates, both for
     * spotting fights and for following.
     */
    private static final double NEAR = 40.0;

    public static void init() {
        NeoForge.EVENT_BUS.addListener(WindowVeil::onJoin);
        NeoForge.EVENT_BUS.addListener(WindowVeil::onDeath);
    }

    /** Calm ticks he waits with no fight in sight before lifting his veil. */
    private static final int CALM = 100;
    private static final String CALM_TAG = "jjk_window_calm";

    /** Window's own behaviour; acts every 10 ticks. */
    static void tick(SorcererNpc window, ServerLevel level) {
        // Runs on one tick in ten; the calm count below adds 10 per call to match, so CALM of 100
        // means ten quiet calls.
        if (window.tickCount % 10 != 0) return;
        // Window and Kogane are left out, so neither of them can start or keep a veil, and Window
        // never follows one of them.
        var mates = level.getEntitiesOfClass(SorcererNpc.class,
                new AABB(window.blockPosition()).inflate(NEAR),
                n -> n != window && n.isAlive() && n.kind().isSorcerer()
                        && n.kind() != NpcKind.WINDOW && n.kind() != NpcKind.KOGANE);
        SorcererNpc fighting = null;
        for (var n : mates) {
            var t = n.getTarget();
            // 1024 is 32 squared, so a fight only counts while the target is within 32 blocks of
            // the sorcerer.
            if (t != null && t.isAlive() && t.distanceToSqr(n) < 1024.0) { fighting = n; break; }
        }
        // Veil the fight - only when he's not already holding one (his own veil is one at a time).
        var own = VeilManager.ownedBy(window.getUUID());
        var tag = window.getPersistentData();
        if (fighting != null) {
            tag.putInt(CALM_TAG, 0); // an ongoing fight resets the calm count
            // Say why he keeps his veil up.
            if (own != null && window.tickCount % 50 == 0)
                JJK.devLog("[Window] {} keeps its veil: {} is fighting {}", window.getId(),
                        fighting.kind(), fighting.getTarget().getType());
            // He never drops a veil over a spot another veil already covers, and he holds only one
            // of his own.
            if (own == null && VeilManager.containing(level, fighting.position()) == null) {
                window.triggerAnim("action", "special");
                // Midpoint between Window and the fighter, e.g. fighter at x=20 and Window at x=0
                // puts the veil at x=10.
                var at = fighting.position().add(window.position()).scale(0.5);
                VeilManager.drop(level, at, window.getUUID(), 30, 6000); // keyed to him, so death can lift it
            }
        } else if (own != null) {
            // Counts up only while he holds a veil and no fight is seen; any fight sets it back to
            // 0.
            int calm = tag.getIntOr(CALM_TAG, 0) + 10;
            tag.putInt(CALM_TAG, calm);
            // Lift the veil once things have stayed calm long enough (so a brief lull doesn't flicker it).
            if (calm >= CALM) VeilManager.liftOwned(level.getServer(), window.getUUID());
        }
        // Keep up with the nearest sorcerer.
        SorcererNpc lead = nearest(window, mates);
        // 100 is 10 squared: he only walks after the lead when more than 10 blocks off, and only
        // once his last path is done, so repeat calls don't keep replacing the route.
        if (lead != null && window.distanceToSqr(lead) > 100 && window.getNavigation().isDone())
            window.getNavigation().moveTo(lead, 1.0);
    }

    @Nullable
    private static SorcererNpc nearest(SorcererNpc w, List<SorcererNpc> list) {
        SorcererNpc best = null;
        // Ties keep the earlier entry; an empty list gives null.
        for (var n : list) if (best == null || n.distanceToSqr(w) < best.distanceToSqr(w)) best = n;
        return best;
    }

    /** A Window who dies puts his veil down with him. */
    private static void onDeath(LivingDeathEvent event) {
        // Fires for any dying Window on the server side, whether or not he holds a veil.
        if (event.getEntity() instanceof SorcererNpc n && n.kind() == NpcKind.WINDOW
                && n.level() instanceof ServerLevel level)
            VeilManager.liftOwned(level.getServer(), n.getUUID());
    }

    /** Now and then, a newly spawned sorcerer brings Window along. */
    private static void onJoin(EntityJoinLevelEvent event) {
        // Entities reloaded from disk are skipped, so chunk reloads never bring in a second
        // Window.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof SorcererNpc n)) return;
        var k = n.kind();
        // Riko is also excluded here, though she still counts as a mate in tick.
        if (!k.isSorcerer() || k == NpcKind.WINDOW || k == NpcKind.KOGANE || k == NpcKind.RIKO) return;
        // Natural and structure spawns only.
        var why = n.getSpawnType();
        if (why != EntitySpawnReason.NATURAL && why != EntitySpawnReason.STRUCTURE) return;
        double chance;
        try {
            chance = Config.WINDOW_CHANCE.get();
        } catch (RuntimeException e) {
            // Fallback of 15 percent when the config value can't be read yet.
            chance = 0.15; // event fired before the config loaded
        }
        // Draws from the spawning sorcerer's own random source; a chance of 0 never spawns, 1
        // always does.
        if (n.getRandom().nextDouble() >= chance) return;
        // Defer: don't add an entity in the middle of this join pass.
        var at = n.position();
        Scheduler.later(2, () -> {
            // Checked when the deferred task runs, not at the join: a Window already within 48
            // blocks stops a second one.
            if (!level.getEntitiesOfClass(SorcererNpc.class, new AABB(at, at).inflate(48),
                    s -> s.kind() == NpcKind.WINDOW).isEmpty()) return;
            var w = NpcSetup.type(NpcKind.WINDOW).create(level, EntitySpawnReason.EVENT);
            if (w == null) return;
            // Placed 2 blocks off on x and z, facing the way the sorcerer faced, at the position
            // it had when it joined.
            w.snapTo(at.x + 2, at.y, at.z + 2, n.getYRot(), 0);
            w.finalizeSpawn(level, level.getCurrentDifficultyAt(w.blockPosition()), EntitySpawnReason.EVENT, null);
            // Copies persistence so Window does not despawn while the sorcerer he came with stays.
            if (n.isPersistenceRequired()) w.setPersistenceRequired();
            level.addFreshEntity(w);
        });
    }

    private WindowVeil() {}
}
