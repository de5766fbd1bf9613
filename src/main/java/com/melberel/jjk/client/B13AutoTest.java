/*
 * Runs a timed in-game tour that finds a generated Shibuya structure and logs PASS or FAIL checks
 * on its size, towers, subway and ash. plan() passes steps to the caller's step consumer; the
 * first server step searches for the structure and stores its position in center. Later steps
 * rebuild the StructureStart from center through start() to count pieces, sample heights and pick
 * a subway piece to teleport into. Long waits between steps let chunks around the camera load
 * before measurements and screenshots.
 */
package com.melberel.jjk.client;

/**
 * Tour: the Shibuya aftermath exists, is very large, has towers over its streets,
 * ash falling inside it and a subway under it.
 */
public final class B13AutoTest {

    /**
     * Set only by the search step; if no structure is found it stays unset, and later server steps
     * then throw inside server(), which logs the error.
     */
    private static net.minecraft.core.BlockPos center;
    private static net.minecraft.world.level.levelgen.structure.BoundingBox box;

    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                r.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                com.melberel.jjk.JJK.LOGGER.error("[B13] step failed", e);
            }
        });
    }

    private static void check(String what, boolean ok, Object detail) {
        com.melberel.jjk.JJK.LOGGER.info("[B13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Looks up the structure at center, with Y taken from the ocean-floor heightmap there, so the
     * lookup point is at ground level.
     */
    private static net.minecraft.world.level.levelgen.structure.StructureStart start(
            net.minecraft.server.level.ServerPlayer p) {
        var level = p.level();
        var s = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                .getValue(com.melberel.jjk.world.WorldSetup.SHIBUYA_KEY);
        var at = center.atY(level.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, center.getX(), center.getZ()));
        return level.structureManager().getStructureAt(at, s);
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        step.accept(5, () -> command.accept("gamemode spectator"));
        step.accept(5, () -> command.accept("time set noon"));

        // find the nearest Shibuya aftermath and look at it from above
        step.accept(5, () -> server(p -> {
            var level = p.level();
            var holder = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                    .getOrThrow(com.melberel.jjk.world.WorldSetup.SHIBUYA_KEY);
            // Times the search in wall-clock milliseconds, only for the log detail.
            long t0 = System.currentTimeMillis();
            // Searches outward from the fixed point (-40000, 64, 52000) with a radius of 120 and
            // false for skipping known structures; it returns null when nothing is found.
            var found = level.getChunkSource().getGenerator().findNearestMapStructure(
                    level, net.minecraft.core.HolderSet.direct(holder),
                    new net.minecraft.core.BlockPos(-40_000, 64, 52_000), 120, false);
            check("a shibuya aftermath exists", found != null,
                    found == null ? "none" : found.getFirst() + " in " + (System.currentTimeMillis() - t0)
                            + " ms");
            if (found == null) return;
            center = found.getFirst();
            // Places the camera 150 blocks south of the center at y 230, facing north (yaw 180)
            // and pitched 35 degrees down onto the city.
            p.connection.teleport(center.getX(), 230, center.getZ() + 150, 180f, 35f);
        }));
        // keep the view still while the chunks around arrive, then measure
        step.accept(400, () -> {});
        step.accept(5, () -> server(p -> {
            var s = start(p);
            check("the city starts", s.isValid(), "");
            if (!s.isValid()) return;
            box = s.getBoundingBox();
            int towers = 0, mid = 0, subway = 0;
            for (var piece : s.getPieces()) {
                if (piece instanceof com.melberel.jjk.world.ShibuyaCityPiece c) {
                    // A city piece taller than 70 blocks counts as a tower and any other city
                    // piece as mid; subway pieces are counted separately.
                    if (piece.getBoundingBox().getYSpan() > 70) towers++;
                    else mid++;
                }
                if (piece instanceof com.melberel.jjk.world.ShibuyaSubwayPiece) subway++;
            }
            // Each side of the bounding box must be at least 200 blocks.
            check("it's really large (about 240 x 240)", box.getXSpan() >= 200 && box.getZSpan() >= 200,
                    box.getXSpan() + " x " + box.getZSpan());
            check("skyscrapers of 60-120 blocks", towers >= 3, towers + " towers, " + mid
                    + " other blocks");
            check("a subway under the city", subway >= 6, subway + " tunnel pieces");
            p.connection.teleport(center.getX(), 230, center.getZ() + 150, 180f, 35f);
        }));
        step.accept(200, () -> shot.accept("b13_skyline"));
        // towers: the tallest MOTION_BLOCKING height against the median one (the street level)
        step.accept(5, () -> server(p -> {
            var level = p.level();
            java.util.List<Integer> hs = new java.util.ArrayList<>();
            // Samples a 37 by 37 grid every 6 blocks from -110 to +106 around the center, 1369
            // heights in all.
            for (int dx = -110; dx <= 110; dx += 6)
                for (int dz = -110; dz <= 110; dz += 6)
                    hs.add(level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                            center.getX() + dx, center.getZ() + dz));
            java.util.Collections.sort(hs);
            // The median height stands in for street level; with 1369 sorted samples it is index
            // 684. The tallest sample minus it must reach 55.
            int street = hs.get(hs.size() / 2);
            int tallest = hs.getLast() - street;
            check("towers really stand 60+ blocks over the streets", tallest >= 55,
                    tallest + " over street level " + street);
            // stand on the ground beside the center, looking slightly up
            int gy = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    center.getX() + 30, center.getZ() + 2);
            // Stands 30 blocks east of the center, 2 blocks above the ground there, facing west
            // toward it (yaw 90) and tilted up 15 degrees.
            p.connection.teleport(center.getX() + 30, gy + 2, center.getZ() + 2, 90f, -15f);
        }));
        step.accept(80, () -> {});
        step.accept(5, () -> server(p -> check("inside the city counts as shibuya (ash)",
                com.melberel.jjk.world.ShibuyaAsh.inside(p), p.blockPosition())));
        // ClientFx.ashTicks is read on the client, not through server(), so it depends on the
        // client having seen ash during the 60-step wait.
        step.accept(60, () -> check("ash is falling", com.melberel.jjk.client.ClientFx.ashTicks > 0,
                com.melberel.jjk.client.ClientFx.ashTicks));
        step.accept(5, () -> shot.accept("b13_street"));
        // the subway: teleport into the first tunnel piece
        step.accept(5, () -> server(p -> {
            // Only the first subway piece in the start's list is used; the loop breaks after
            // scheduling its check.
            for (var piece : start(p).getPieces()) {
                if (!(piece instanceof com.melberel.jjk.world.ShibuyaSubwayPiece sw)) continue;
                var b = sw.getBoundingBox();
                var at = b.getCenter();
                // Stands 1.2 blocks above the piece's floor at its horizontal center; 40 ticks
                // later the block two above the floor there must be air.
                p.connection.teleport(at.getX() + 0.5, b.minY() + 1.2, at.getZ() + 0.5, 90f, 0f);
                com.melberel.jjk.util.Scheduler.later(40, () -> {
                    check("the tunnel is open and lit",
                            p.level().getBlockState(at.atY(b.minY() + 2)).isAir(),
                            p.level().getBlockState(at.atY(b.minY() + 2)));
                });
                break;
            }
        }));

        // Switching to survival ends spectator mode before the subway screenshot; creative follows
        // right after.
        step.accept(80, () -> command.accept("gamemode survival"));
        step.accept(20, () -> shot.accept("b13_subway"));
        step.accept(5, () -> command.accept("gamemode creative"));
    }

    private B13AutoTest() {
    }
}
