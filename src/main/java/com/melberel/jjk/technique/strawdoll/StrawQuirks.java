package com.melberel.jjk.technique.strawdoll;

import com.melberel.jjk.util.Scheduler;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;

/** Les petits détails du Doll Technique : le clou qui reste planté dans le bloc
 * touché, et les clous restés au sol qu'on peut retrouver ou reprendre. */
final class StrawQuirks {

    /**
     * Thirty seconds at 20 ticks per second: 600 ticks before a planted nail is looked for and
     * removed.
     */
    private static final int NAIL_STAYS = 20 * 30; // durée de vie du clou planté, en ticks
    private static final String TAG = "jjk_stray_nail";
    private static final String OWNER = "jjk_nail_by_";
    /**
     * Count of planted nails believed alive, shared by every level; it only feeds the cap of 24
     * and is lowered whenever a nail is removed here, never below 0.
     */
    private static int live = 0;

    /** Un clou qui vient de se planter dans le bloc touché, qui dépasse
     * vaguement comme un vrai clou de maquette. Décoratif : max 24 vivants
     * à la fois, puis on n'en pose plus. */
    static void strayNail(ServerLevel level, BlockHitResult hit, java.util.UUID owner) {
        // Cap reached: the nail is simply skipped, nothing is queued.
        if (live >= 24) return;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        // Unit normal of the struck face, e.g. (0, 1, 0) for a hit on top of a block.
        net.minecraft.world.phys.Vec3 n = new net.minecraft.world.phys.Vec3(
                hit.getDirection().getStepX(), hit.getDirection().getStepY(), hit.getDirection().getStepZ());
        float s = 0.40f;
        // Pushed 0.05 out along the normal so the head sits just outside the face, with a small
        // Gaussian jitter on x and y only.
        net.minecraft.world.phys.Vec3 at = hit.getLocation().add(n.scale(0.05))
                .add(level.getRandom().nextGaussian() * 0.02, level.getRandom().nextGaussian() * 0.02, 0);
        // Orienté le long de la normale (pointe vers le bloc), légère rotation
        // aléatoire pour que les clous n'aient jamais la même tête.
        org.joml.Quaternionf q = new org.joml.Quaternionf()
                .rotationTo(new org.joml.Vector3f(0, 1, 0), new org.joml.Vector3f((float) -n.x, (float) -n.y, (float) -n.z));
        // A random full turn about the nail's own axis (about 2π) and a tilt of at most ±0.125
        // radians.
        q.rotateY(level.getRandom().nextFloat() * 6.28f);
        q.rotateX((level.getRandom().nextFloat() - 0.5f) * 0.25f);
        // Locale.ROOT keeps a dot as decimal separator; a comma would break the summon command.
        // The owner tag lets groundNails and groundNailSpots find this player's nails.
        String cmd = String.format(Locale.ROOT,
                "summon item_display %.4f %.4f %.4f {Tags:[\"%s\",\"%s\"],item_display:\"none\","
                        + "item:{id:\"minecraft:end_rod\",count:1},"
                        + "transformation:{left_rotation:[%.5ff,%.5ff,%.5ff,%.5ff],right_rotation:[0f,0f,0f,1f],"
                        + "translation:[0f,0f,0f],scale:[%.3ff,%.3ff,%.3ff]},"
                        + "brightness:{sky:12,block:12}}",
                at.x, at.y, at.z, TAG, OWNER + owner, q.x, q.y, q.z, q.w, s, s, s);
        // Any failure of the command leaves the counter unchanged, so only nails that were
        // summoned are counted.
        try {
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withLevel(level).withSuppressedOutput(), cmd);
        } catch (Exception e) {
            com.melberel.jjk.JJK.LOGGER.debug("stray nail failed", e);
            return;
        }
        live++;
        // Removal finds the nail again by tag inside 0.2 blocks of where it was placed; a nail
        // already taken by groundNails is not found, and the count is then left alone.
        Scheduler.later(NAIL_STAYS, () -> {
            // Entities of the nail's chunk not loaded: free its place under the cap now and
            // remove the nail once the chunk is back.
            if (!level.areEntitiesLoaded(ChunkPos.pack(BlockPos.containing(at)))) {
                live = Math.max(0, live - 1);
                retireLater(level, at);
                return;
            }
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(at, at).inflate(0.2);
            var found = level.getEntitiesOfClass(Display.ItemDisplay.class, box,
                    e -> e.entityTags().contains(TAG));
            if (!found.isEmpty()) {
                Display.ItemDisplay d = found.get(0);
                // Counted down only when a nail is really found, so a nail removed twice is not
                // counted twice.
                live = Math.max(0, live - 1);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        level.getBlockState(hit.getBlockPos())), at.x, at.y, at.z, 3, .05, .05, .05, .02);
                d.discard();
            }
        });
    }

    /** Positions des clous plantés vivants de ce joueur autour d'un point,
     * sans les consommer. */
    static java.util.List<net.minecraft.world.phys.Vec3> groundNailSpots(ServerLevel level,
            java.util.UUID owner, net.minecraft.world.phys.Vec3 around, double radius) {
        // Same owner tag as strayNail; without it, another player's nails would be returned.
        String tag = OWNER + owner;
        java.util.List<net.minecraft.world.phys.Vec3> out = new java.util.ArrayList<>();
        // The box is a cube, so the squared distance check trims it down to a true sphere of the
        // radius.
        for (var e : level.getEntitiesOfClass(Display.ItemDisplay.class,
                new net.minecraft.world.phys.AABB(around, around).inflate(radius),
                e -> e.entityTags().contains(tag) && e.distanceToSqr(around) <= radius * radius))
            out.add(e.position());
        return out;
    }

    /** Retire les clous restés au sol de ce joueur autour d'un point et
     * retourne leurs positions (les plus proches d'abord). */
    static java.util.List<net.minecraft.world.phys.Vec3> groundNails(ServerLevel level,
            java.util.UUID owner, net.minecraft.world.phys.Vec3 around, double radius) {
        // Same owner tag and sphere test as groundNailSpots, but these nails are consumed.
        String tag = OWNER + owner;
        var found = level.getEntitiesOfClass(Display.ItemDisplay.class,
                new net.minecraft.world.phys.AABB(around, around).inflate(radius),
                e -> e.entityTags().contains(tag) && e.distanceToSqr(around) <= radius * radius);
        // Nearest first: callers get positions sorted by distance from the point.
        found.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(around)));
        java.util.List<net.minecraft.world.phys.Vec3> out = new java.util.ArrayList<>();
        for (Display.ItemDisplay e : found) {
            out.add(e.position());
            e.discard();
            // Each removed nail lowers the shared count, which frees room under the cap of 24.
            live = Math.max(0, live - 1);
        }
        return out;
    }

    /** Removes a nail already uncounted, waiting until its chunk's entities are loaded. */
    private static void retireLater(ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        Scheduler.later(NAIL_STAYS, () -> {
            if (!level.areEntitiesLoaded(ChunkPos.pack(BlockPos.containing(at)))) {
                retireLater(level, at);
                return;
            }
            var found = level.getEntitiesOfClass(Display.ItemDisplay.class,
                    new net.minecraft.world.phys.AABB(at, at).inflate(0.2), e -> e.entityTags().contains(TAG));
            if (!found.isEmpty()) found.get(0).discard();
        });
    }

    private StrawQuirks() {}
}
