/*
 * Keeps jjk sites from generating on top of villages or larger jjk sites. others builds, once per
 * RegistryAccess, a list of random-spread structure sets with each set's largest reach and a rank.
 * crowded finds the caller's own entry, then walks every higher-ranked set's placement grid around
 * the chunk. It predicts each nearby start, and reports crowding when an estimated center lies
 * within both reaches plus the gap and that set can spawn in the biome there.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.Config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/** Site spacing vs other structures, from the structure sets loaded this run. Only villages
 *  and our own sites with random-spread placement take part. */
public final class Spacing {

    private record Other(StructureSet set, RandomSpreadStructurePlacement placement, int reach, int rank) {}

    private static volatile RegistryAccess cachedFor;
    private static volatile List<Other> cached = List.of();

    /**
     * Falls back to 24 blocks whenever reading the config value throws.
     */
    static int gap() {
        try {
            return Config.STRUCTURE_GAP.get();
        } catch (RuntimeException e) {
            return 24;
        }
    }

    /**
     * Reach is half the footprint's diagonal, rounded up. For example, width 20 and length 30 give
     * sqrt(400 + 900) / 2 ≈ 18.03, which becomes 19.
     */
    static int reach(SiteKind kind) {
        if (kind == SiteKind.SHIBUYA) return 170;
        int w = kind.width;
        int l = kind.length;
        if (kind == SiteKind.DOJO) {
            // Takes the widest and deepest of layouts 0 to 2, so one reach covers whichever dojo
            // variant is built.
            for (int v = 0; v < 3; v++) {
                DojoPiece.Layout layout = DojoPiece.Layout.of(v, 0L);
                w = Math.max(w, layout.width());
                l = Math.max(l, layout.depth());
            }
        }
        return (int) Math.ceil(Math.sqrt((double) w * w + (double) l * l) / 2);
    }

    private static int reach(Structure s) {
        if (s instanceof SiteStructure site) return reach(site.kind());
        if (s instanceof DojoStructure) return reach(SiteKind.DOJO);
        return 56; // villages
    }

    private static List<Other> others(RegistryAccess access) {
        // The cache is keyed by the identity of the registry access, so a new world's registries
        // trigger a rebuild.
        if (cachedFor == access) return cached;
        List<Other> list = new ArrayList<>();
        access.lookupOrThrow(Registries.STRUCTURE_SET).listElements().forEach(h -> {
            var key = h.key().identifier();
            boolean ours = key.getNamespace().equals("jjk");
            if (!ours && !key.toString().equals("minecraft:villages")) return;
            var placement = h.value().placement();
            if (!(placement instanceof RandomSpreadStructurePlacement p)) return;
            int reach = 0;
            for (var e : h.value().structures()) reach = Math.max(reach, reach(e.structure().value()));
            // Rank: villages above our sites, bigger footprint above smaller; lower ranks yield.
            list.add(new Other(h.value(), p, reach, ours ? reach * 1000 + Math.floorMod(key.hashCode(), 1000) : Integer.MAX_VALUE));
        });
        // The list is stored before the key, so a thread that reads the new cachedFor also sees
        // its list.
        cached = List.copyOf(list);
        cachedFor = access;
        return cached;
    }

    /** True when the candidate would overlap a higher-ranked structure that could actually spawn. */
    public static boolean crowded(Structure.GenerationContext ctx, Structure self, int reach) {
        List<Other> all = others(ctx.registryAccess());
        Other me = null;
        for (Other o : all) {
            for (var e : o.set.structures()) {
                if (e.structure().value() == self) me = o;
            }
        }
        // A structure with no set entry gets the lowest rank for its reach, with no tie-break
        // added.
        int myRank = me == null ? reach * 1000 : me.rank;
        int gap = gap();
        var at = ctx.chunkPos();
        // The center is estimated as the chunk's minimum corner plus 0.7 times the reach. The same
        // estimate is applied to the other structures below.
        double mx = at.getMinBlockX() + reach * 0.7;
        double mz = at.getMinBlockZ() + reach * 0.7;
        for (Other o : all) {
            // Only strictly higher ranks make this site yield, so of two nearby sets the
            // lower-ranked one backs off.
            if (o == me || o.rank <= myRank) continue;
            // For example, reach 19, another reach of 56 and a gap of 24 give 115 blocks, so r =
            // ceil(115 / 16) + 1 = 9 chunks.
            double limit = reach + o.reach + gap + 16;
            int r = (int) Math.ceil(limit / 16) + 1;
            int s = o.placement.spacing();
            // floorDiv turns the chunk range into grid-cell indexes. gx * s is the cell's origin
            // chunk, from which the placement derives its start chunk.
            for (int gx = Math.floorDiv(at.x() - r, s); gx <= Math.floorDiv(at.x() + r, s); gx++) {
                for (int gz = Math.floorDiv(at.z() - r, s); gz <= Math.floorDiv(at.z() + r, s); gz++) {
                    ChunkPos c = o.placement.getPotentialStructureChunk(ctx.seed(), gx * s, gz * s);
                    double ox = c.getMinBlockX() + o.reach * 0.7;
                    double oz = c.getMinBlockZ() + o.reach * 0.7;
                    // Compares squared distances, which avoids a square root.
                    if ((ox - mx) * (ox - mx) + (oz - mz) * (oz - mz) >= limit * limit) continue;
                    if (couldSpawn(ctx, o, (int) ox, (int) oz)) return true;
                }
            }
        }
        return false;
    }

    private static boolean couldSpawn(Structure.GenerationContext ctx, Other o, int x, int z) {
        // Samples the noise biome at the estimated center, four blocks above sea level, in quart
        // coordinates. The set counts as able to spawn when any of its structures allows that
        // biome.
        Holder<Biome> b = ctx.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(ctx.chunkGenerator().getSeaLevel() + 4), QuartPos.fromBlock(z));
        for (var e : o.set.structures()) {
            if (e.structure().value().biomes().contains(b)) return true;
        }
        return false;
    }

    private Spacing() {}
}
