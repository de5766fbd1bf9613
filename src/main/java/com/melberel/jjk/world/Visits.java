/*
 * Tracks which jjk site each player stands in, by polling from a per-player tick listener every 40
 * ticks. When the site found differs from the one recorded, it stores the new id in the shared
 * INSIDE map and fires the visit triggers. Leaving every site clears the record, and logging out
 * removes it. init must run for any of this to happen.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/** Watches players step in and out of our named structures and fires matching goal triggers
 *  (visit_shrine, visit_temple, ...). */
public final class Visits {

    /** Where each player currently is inside our sites. */
    private static final Map<UUID, String> INSIDE = new HashMap<>();

    static void init() {
        // Listeners are registered only here.
        NeoForge.EVENT_BUS.addListener(Visits::onTick);
        // Clearing on logout means that logging back in inside a site fires its triggers again.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> INSIDE.remove(e.getEntity().getUUID()));
    }

    public static ResourceKey<Structure> key(SiteKind kind) {
        // The key is the kind's id under the mod namespace, and siteAt uses it to look up each
        // site's registered structure.
        return ResourceKey.create(Registries.STRUCTURE, JJK.id(kind.id));
    }

    /** The site with a piece containing this position, or null. */
    @Nullable
    public static SiteKind siteAt(ServerLevel level, BlockPos pos) {
        var reg = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // Kinds are tried in declaration order and the first match wins, so where sites overlap,
        // the earliest kind is reported. Kinds with no registered structure are skipped.
        for (SiteKind k : SiteKind.values()) {
            Structure s = reg.getValue(key(k));
            if (s == null) continue;
            StructureStart start = level.structureManager().getStructureWithPieceAt(pos.getX(), pos.getY(), pos.getZ(), s);
            if (start != null && start.isValid()) return k;
        }
        return null;
    }

    /** Checked every two seconds, staggered per player. */
    private static void onTick(PlayerTickEvent.Post event) {
        Guard.accept("Visits.onTick", event, Visits::onTickBody);
    }

    private static void onTickBody(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator()) return;
        // The check passes once every 40 ticks, in a phase set by the entity id. For example, id
        // 10 passes at tickCount 37, since 47 % 40 == 7.
        if ((p.tickCount + p.getId()) % 40 != 7) return;
        SiteKind at = siteAt(p.level(), p.blockPosition());
        String id = at == null ? null : at.id;
        String was = INSIDE.get(p.getUUID());
        // Clearing the record on exit lets a later return to the same site fire again.
        if (id == null) {
            INSIDE.remove(p.getUUID());
            return;
        }
        // Staying in the same site between checks fires nothing.
        if (id.equals(was)) return;
        INSIDE.put(p.getUUID(), id);
        JJKTrigger.fire(p, "visit_" + id);
        // Dojo and Shibuya also fire their extra named triggers on entry.
        if (at == SiteKind.DOJO) JJKTrigger.fire(p, "dojo");
        if (at == SiteKind.SHIBUYA) {
            JJKTrigger.fire(p, "shibuya");
            JJKTrigger.fire(p, "visit_shibuya");
        }
    }

    private Visits() {}
}
