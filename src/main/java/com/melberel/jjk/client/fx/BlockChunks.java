package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * A rigid cube carved out of a real block, shattered and flung. Drawn as solid geometry
 * ({@code SubmitCustomGeometry}), textured with a patch of the block's own faces.
 *
 * <p>Each chunk has its own tumble and its own bounce, and it comes to rest where it lands.
 * Hot chunks cool over their life and shed smoke and embers while airborne.
 */
public final class BlockChunks {

    private static final int MAX = 700;

    private static final net.minecraft.client.renderer.rendertype.RenderType TYPE =
            net.minecraft.client.renderer.rendertype.RenderTypes.entityCutout(
                    net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);

    // Six faces by construction. A chunk carries a sprite and tint for each face, indexed by the
    // direction's ordinal, so a piece keeps the block's distinct faces.
    private static final Direction[] DIRS = Direction.values();
    private record Faces(net.minecraft.client.renderer.texture.TextureAtlasSprite[] sprites, int[] tints) {}

    private static final class Chunk {
        BlockState state;
        Faces faces;
        float u0, v0, du, dv;          // which patch of each face this cube wears
        double x, y, z, xo, yo, zo;    // current centre, and where it was last tick (for interpolation)
        double vx, vy, vz;
        final Quaternionf rot = new Quaternionf();
        final Quaternionf rotO = new Quaternionf();
        // Chosen at the moment of landing and slerped towards while grounded.
        @Nullable Quaternionf rest;
        final org.joml.Vector3f axis = new org.joml.Vector3f();
        float spin;
        float hx, hy, hz;              // half-extents
        int age, life;
        boolean hot, grounded;
        float heat = 0f, heatO = 0f;   // 0..1, and last tick's, for interpolation
        int light = 15728880;
    }

    private static final List<Chunk> CHUNKS = new ArrayList<>();
    private static final Map<BlockState, Faces> FACES = new HashMap<>();

    /** Spawns a single chunk of the given block. Fluids other than lava are skipped; lava becomes magma. */
    public static void spawn(BlockState state, net.minecraft.world.phys.Vec3 pos,
                             net.minecraft.world.phys.Vec3 vel, float size, int life, boolean hot) {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null || state == null || state.isAir()
                || state.getRenderShape() == net.minecraft.world.level.block.RenderShape.INVISIBLE) return;
        if (!state.getFluidState().isEmpty()) {
            if (!state.getFluidState().is(net.minecraft.tags.FluidTags.LAVA)) return;
            state = Blocks.MAGMA_BLOCK.defaultBlockState();
        }
        var faces = faces(level, state, net.minecraft.core.BlockPos.containing(pos));
        if (faces == null) return;
        // The cap depends on the effects budget: 700 on high, 250 on low, 450 otherwise.
        int max = FxBudget.high() ? MAX : FxBudget.low() ? 250 : 450;
        // Evicts the oldest chunks so that after the add the list holds exactly max; with 450
        // allowed and 450 present, one is removed. The list is in spawn order, so index 0 is
        // always the oldest.
        if (CHUNKS.size() >= max) CHUNKS.subList(0, CHUNKS.size() - max + 1).clear();

        var c = new Chunk();
        c.state = state; c.faces = faces;
        // Smaller chunks get uneven proportions; large ones stay cubes.
        float s = net.minecraft.util.Mth.clamp(size, 0.02f, 0.75f);
        boolean uniform = s >= 0.4f;
        c.hx = s * (uniform ? 1f : Emit.rf(0.7f, 1.25f));
        c.hy = s * (uniform ? 1f : Emit.rf(0.55f, 1.1f));
        // The upper bound is written as 1f + 0.25f, i.e. 1.25, matching hx.
        c.hz = s * (uniform ? 1f : Emit.rf(0.7f, 1f + 0.25f));
        // Smaller chunks wear a random patch of each face, sized to the chunk; large ones wear the
        // whole face.
        float span = uniform ? 1f : net.minecraft.util.Mth.clamp(s * 2f * Emit.rf(0.9f, 1.3f), 0.15f, 1f);
        c.du = span; c.dv = span;
        // Keeps the patch inside the face: u0 + span never exceeds 1, so sprite coordinates stay
        // within the sprite.
        c.u0 = Emit.R.nextFloat() * (1f - span);
        c.v0 = Emit.R.nextFloat() * (1f - span);
        c.x = c.xo = pos.x; c.y = c.yo = pos.y; c.z = c.zo = pos.z;
        c.vx = vel.x; c.vy = vel.y; c.vz = vel.z;
        c.rot.rotateXYZ(Emit.rf(0, (float) (Math.PI * 2)), Emit.rf(0, (float) (Math.PI * 2)), Emit.rf(0, (float) (Math.PI * 2)));
        // Large chunks start upright, only turned a little about Y.
        if (uniform) c.rot.identity().rotateY(Emit.rf(-0.4f, 0.4f));
        c.rotO.set(c.rot);
        // Each chunk spins about its own random axis.
        var ax = new org.joml.Vector3f(Emit.rf(-1, 1), Emit.rf(-1, 1), Emit.rf(-1, 1));
        // A near-zero vector cannot be normalised, so it falls back to the Y axis.
        if (ax.lengthSquared() < 1e-4f) ax.set(0, 1, 0);
        c.axis.set(ax.normalize());
        // Spin scales with the velocity that spawned it and inversely with size — a hurled slab turns
        // ponderously, a small chip whips round.
        double sp = vel.length();
        // Example: speed 0.5, s 0.2, factor 0.3 gives 0.3 * min(2.5, 1.4) / max(0.35, 0.6) = 0.7
        // radians per tick, in a random direction.
        c.spin = (float) (Emit.rf(0.12f, 0.45f) * Math.min(2.5, 0.4 + sp * 2.0)
                / Math.max(0.35f, s * 3f)) * (Emit.R.nextBoolean() ? 1 : -1);
        if (uniform) c.spin *= 0.3f;
        // At least ten ticks, so a zero or negative life still shows the grow-in before the
        // shrink-out.
        c.life = Math.max(10, life);
        c.hot = hot || isHot(state);
        // heat and heatO start equal so the first frame does not interpolate from cold.
        c.heat = c.heatO = c.hot ? 1f : 0f;
        // Hot chunks start fully lit; others take the world light where they spawn.
        c.light = c.hot ? 15728880
                : net.minecraft.util.LightCoordsUtil.getLightCoords(level, net.minecraft.core.BlockPos.containing(pos));
        CHUNKS.add(c);
    }

    /** Throws a burst of chunks from a point, mostly along {@code dir} and never steeply downwards.
     *  A null or air state falls back to the ground block at that point. */
    public static void burst(@Nullable BlockState state, net.minecraft.world.phys.Vec3 at,
                             net.minecraft.world.phys.Vec3 dir, int count, float speed, float size, int life, boolean hot) {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return;
        // The ground lookup is lifted 0.3 above the point so a burst at floor level samples the
        // block underneath rather than air.
        var s = state == null || state.isAir() ? VanillaFx.groundState(at.add(0, 0.3, 0), 4) : state;
        if (s == null) return;
        var d0 = dir.lengthSqr() < 1e-6 ? new net.minecraft.world.phys.Vec3(0, 1, 0) : dir.normalize();
        int n = Emit.n(count);
        for (int i = 0; i < n; i++) {
            var d = d0.add(Emit.randomDir().scale(0.85)).normalize();
            // Directions below 0.25 upward are lifted to between 0.25 and 0.75 before
            // renormalising, so no piece is thrown into the ground.
            if (d.y < 0.25) d = new net.minecraft.world.phys.Vec3(d.x, 0.25 + Emit.R.nextFloat() * 0.5, d.z).normalize();
            // Speed scales inversely with the piece's size, between 0.5x and 1.3x.
            float sz = size * Emit.rf(0.55f, 1.2f);
            // The size factor is 0.16 / size clamped to 0.5..1.3: a 0.32 piece gets 0.5x, a 0.12
            // piece about 1.3x; the divisor is at least 0.04.
            float sp  = speed * Emit.rf(0.45f, 1.1f) * net.minecraft.util.Mth.clamp(0.16f / Math.max(0.04f, sz), 0.5f, 1.3f);
            var start = at.add(Emit.randomDir().scale(0.25 + size)).add(0, 0.1, 0);
            spawn(s, start, d.scale(sp), sz,
                    life + Emit.R.nextInt(Math.max(1, life / 3)), hot);
        }
    }

    private static boolean isHot(BlockState s) {
        return s.is(Blocks.MAGMA_BLOCK) || s.getLightEmission() >= 10;
    }

    private static @Nullable Faces faces(net.minecraft.client.multiplayer.ClientLevel level, BlockState state,
                                         net.minecraft.core.BlockPos pos) {
        // Cached per block state, so the first chunk's tints, read at its position, are reused for
        // that state everywhere until clear().
        var cached = FACES.get(state);
        if (cached != null) return cached;
        var mc = net.minecraft.client.Minecraft.getInstance();
        try {
            var model = mc.getModelManager().getBlockStateModelSet().get(state);
            var parts = new java.util.ArrayList<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart>();
            // A fixed seed makes the chosen model variant the same for every chunk of a state,
            // matching the cache.
            model.collectParts(net.minecraft.util.RandomSource.create(42L), parts);
            // Faces with no quad (e.g. cross-shaped plants) use the model's particle sprite.
            var fallback = model.particleMaterial().sprite();
            // One face can have several quads. Take the first.
            var found = new java.util.EnumMap<Direction, net.minecraft.client.resources.model.geometry.BakedQuad>(Direction.class);
            for (var p : parts)
                for (var d : DIRS)
                    if (!found.containsKey(d)) {
                        var q = p.getQuads(d);
                        if (!q.isEmpty()) found.put(d, q.getFirst());
                    }
            var sprites = new net.minecraft.client.renderer.texture.TextureAtlasSprite[6];
            var tints = new int[6];
            for (var d : DIRS) {
                var q = found.get(d);
                sprites[d.ordinal()] = q == null ? fallback : q.materialInfo().sprite();
                int tint = 0xFFFFFF;
                if (q != null && q.materialInfo().isTinted()) {
                    var src = mc.getBlockColors().getTintSource(state, q.materialInfo().tintIndex());
                    if (src != null) tint = src.colorInWorld(state, level, pos) & 0xFFFFFF;
                }
                tints[d.ordinal()] = tint;
            }
            var f = new Faces(sprites, tints);
            FACES.put(state, f);
            return f;
        } catch (RuntimeException e) {
            JJK.LOGGER.debug("No chunk faces for {}", state, e);
            return null;
        }
    }

    static void tick() {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        // Leaving a world drops every chunk and the face cache, since both refer to the old
        // level's states and tints.
        if (level == null) { CHUNKS.clear(); FACES.clear(); return; }
        if (CHUNKS.isEmpty()) return;
        CHUNKS.removeIf(c -> !tick(level, c));
    }

    /** Whether the point lies within the vertical extent of its block's collision shape. */
    private static boolean solid(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
        var p = net.minecraft.core.BlockPos.containing(x, y, z);
        var s = level.getBlockState(p);
        if (s.isAir()) return false;
        var shape = s.getCollisionShape(level, p);
        if (shape.isEmpty()) return false;
        double ly = y - p.getY();
        // A small tolerance either side of the shape's vertical bounds, so a point exactly on a
        // slab's top counts as solid.
        return ly <= shape.max(Direction.Axis.Y) + 0.001 && ly >= shape.min(Direction.Axis.Y) - 0.001;
    }

    /** The top of the collision shape at this position, as a global y, or its floor when it has none. */
    private static double top(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
        var p = net.minecraft.core.BlockPos.containing(x, y, z);
        var shape = level.getBlockState(p).getCollisionShape(level, p);
        // An empty shape reports the block's floor, p.getY().
        return p.getY() + (shape.isEmpty() ? 0 : shape.max(Direction.Axis.Y));
    }

    private static boolean tick(net.minecraft.client.multiplayer.ClientLevel level, Chunk c) {
        // Snapshot first: if a later branch returns early or skips a step, the previous values
        // still equal the current ones and the chunk renders without a jump.
        c.xo = c.x; c.yo = c.y; c.zo = c.z;
        c.rotO.set(c.rot); c.heatO = c.heat;
        if (++c.age >= c.life) return false;
        // Collision radius, from the half-extents.
        float r = Math.min(c.hy, Math.max(c.hx, c.hz) * 0.75f);

        boolean wet = level.getFluidState(net.minecraft.core.BlockPos.containing(c.x, c.y, c.z)).is(net.minecraft.tags.FluidTags.WATER);
        if (!c.grounded) {
            // Gravity and drag are far weaker in water, so chunks sink slowly.
            c.vy -= wet ? 0.012 : 0.055;
            double drag = wet ? 0.80 : 0.982;
            c.vx *= drag; c.vy *= drag; c.vz *= drag;
            // Collide against the world's collision shapes.
            double ny = c.y + c.vy;
            if (c.vy < 0 && solid(level, c.x, ny - r, c.z)) {
                double t = top(level, c.x, ny - r, c.z);
                c.y = t + r;
                // Only landings faster than 0.14 per tick bounce, keeping 20 to 38 percent of the
                // speed; slower ones settle and choose a rest pose.
                if (c.vy < -0.14) {
                    // Bounce, don't stop.
                    c.vy = -c.vy * Emit.rf(0.20f, 0.38f);
                    c.vx *= 0.62; c.vz *= 0.62;
                    // And keep tumbling, slower
                    c.spin *= Emit.rf(0.4f, 0.8f) * (Emit.R.nextFloat() < 0.35f ? -1 : 1);
                    if (c.hot && Emit.R.nextFloat() < 0.5f)
                        VanillaFx.add(net.minecraft.core.particles.ParticleTypes.LAVA, new net.minecraft.world.phys.Vec3(c.x, c.y, c.z), net.minecraft.world.phys.Vec3.ZERO);
                } else { c.vy = 0; c.grounded = true; c.rest = flatRest(c.rot, c.hy <= Math.min(c.hx, c.hz)); }
            } else if (c.vy > 0 && solid(level, c.x, ny + r, c.z)) {
                c.vy = -c.vy * 0.2;             // head bumps the ceiling
            } else c.y = ny;

            double nx = c.x + c.vx;
            // The probe is offset by r in the direction of travel; at zero velocity signum is 0
            // and the centre itself is tested.
            if (solid(level, nx + Math.signum(c.vx) * r, c.y, c.z)) { c.vx = -c.vx * 0.3; } else c.x = nx;
            double nz = c.z + c.vz;
            if (solid(level, c.x, c.y, nz + Math.signum(c.vz) * r)) { c.vz = -c.vz * 0.3; } else c.z = nz;

            c.rot.premul(new Quaternionf().fromAxisAngleRad(c.axis, c.spin));
        } else {
            // Grounded chunks lose 45 percent of horizontal speed per tick, stopping within a few
            // ticks.
            c.vx *= 0.55; c.vz *= 0.55;
            // Let it slide to a stop unless something blocks it.
            double nx = c.x + c.vx, nz = c.z + c.vz;
            if (!solid(level, nx, c.y, nz)) { c.x = nx; c.z = nz; }
            if (c.rest != null) c.rot.slerp(c.rest, 0.3f);
            // No floor beneath it any more — fall again
            if (!solid(level, c.x, c.y - r - 0.05, c.z)) c.grounded = false;
        }

        // Sink slightly into the ground during the last ticks.
        int left = c.life - c.age;
        if (left < 16 && c.grounded) c.y -= 0.004;

        // Hot chunks cool over their life and shed smoke or embers while airborne.
        if (c.hot) {
            // Cooling spans 80 percent of life but at least 20 ticks: life 100 cools fully by tick
            // 80.
            c.heat = Math.max(0f, 1f - c.age / Math.max(20f, c.life * 0.8f));
            if (!c.grounded && c.age % 2 == 0 && Emit.R.nextFloat() < 0.6f) {
                var p = new net.minecraft.world.phys.Vec3(c.x, c.y, c.z);
                if (Emit.R.nextBoolean()) {
                    Emit.spawn(Emit.b(com.melberel.jjk.fx.FxKind.SMOKE)
                            .color(0x2A2420).to(0x121010).size(0.1f + r, 0.35f + r * 2f)
                            .life(20 + Emit.R.nextInt(14)).gravity(-0.03f).drag(0.9f).easeOut().lit().build(),
                            p, new net.minecraft.world.phys.Vec3(0, 0.02, 0));
                } else {
                    Emit.spawn(Emit.b(com.melberel.jjk.fx.FxKind.MOTE)
                            .color(0xFFB040).to(0x801000).size(0.03f, 0f)
                            .life(12 + Emit.R.nextInt(10)).gravity(0.3f).drag(0.95f).glowing().flicker().build(),
                            p, new net.minecraft.world.phys.Vec3(c.vx * 0.4 + Emit.R.nextGaussian() * 0.03, 0.05, c.vz * 0.4 + Emit.R.nextGaussian() * 0.03));
                }
            }
        }

        // Sample the world's light where the chunk is, every few ticks. A hot chunk glows at least
        // as bright as its remaining heat.
        if (c.age % 4 == 0) {
            int world = net.minecraft.util.LightCoordsUtil.getLightCoords(level,
                    net.minecraft.core.BlockPos.containing(c.x, c.y, c.z));
            // Heat floor as block light: heat 0.5 gives level 7; at heat 0.67 or more it is full
            // 15.
            c.light = c.hot && c.heat > 0.05f
                    ? net.minecraft.util.LightCoordsUtil.max(world,
                            net.minecraft.util.LightCoordsUtil.pack((int) (15 * Math.min(1f, c.heat * 1.5f)), 0))
                    : world;
            // Blocks that glow by themselves ignore cooling and keep full light.
            if (c.hot && isHot(c.state)) c.light = 15728880; // glowing blocks stay fully lit
        }
        // Drop chunks that fall out below the world.
        return c.y > level.getMinY() - 8;
    }

    /** A resting orientation keeping the current yaw, tipped onto its side unless {@code yUp}, or the
     *  same turned upside down — whichever is nearer the rotation it arrives with. */
    private static Quaternionf flatRest(Quaternionf rot, boolean yUp) {
        var fwd = rot.transform(new org.joml.Vector3f(1, 0, 0));
        // Yaw read from the transformed X axis, so the rest pose keeps the heading it landed with.
        float yaw = (float) Math.atan2(-fwd.z, fwd.x);
        var q = new Quaternionf().rotationY(yaw);
        if (!yUp) q.rotateX((float) (Math.PI / 2));
        var flipped = new Quaternionf(q).rotateX((float) Math.PI);
        // Chooses whichever of the two poses is closer to the current rotation, so the slerp turns
        // the least; abs handles the double cover of quaternions.
        return Math.abs(rot.dot(q)) >= Math.abs(rot.dot(flipped)) ? q : flipped;
    }

    public static void submit(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent event) {
        ClientGuard.pose("BlockChunks.submit", event.getPoseStack(), event, ev -> submitBody(ev));
    }

    private static void submitBody(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent event) {
        if (CHUNKS.isEmpty()) return;
        var pt = net.minecraft.client.Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        var cam = event.getLevelRenderState().cameraRenderState.pos;
        var poseStack = event.getPoseStack();
        // A copy, because the geometry callback may run after tick has changed the list.
        var list = new ArrayList<>(CHUNKS);
        event.getSubmitNodeCollector().submitCustomGeometry(poseStack, TYPE, (pose, buffer) -> {
            var q = new Quaternionf();
            var v = new org.joml.Vector3f();
            var n = new org.joml.Vector3f();
            for (var c : list) {
                double dx = net.minecraft.util.Mth.lerp(pt, c.xo, c.x) - cam.x;
                double dy = net.minecraft.util.Mth.lerp(pt, c.yo, c.y) - cam.y;
                double dz = net.minecraft.util.Mth.lerp(pt, c.zo, c.z) - cam.z;
                // Chunks farther than 96 blocks from the camera are not drawn.
                if (dx * dx + dy * dy + dz * dz > 96 * 96) continue;
                c.rotO.slerp(c.rot, pt, q);
                // Grow in at the start, shrink out over the last 16 ticks.
                float t = c.age + pt;
                float scale = net.minecraft.util.Mth.clamp((c.life - t) / 16f, 0f, 1f);
                // Grow-in from half size to full over the first tick; the shrink reaches zero at
                // life.
                scale = Math.min(scale, net.minecraft.util.Mth.clamp(t / 2f + 0.5f, 0f, 1f));
                if (scale <= 0.01f) continue;
                // Interpolated heat tints the faces.
                float heat = net.minecraft.util.Mth.lerp(pt, c.heatO, c.heat);
                box(buffer, pose, c, q, (float) dx, (float) dy, (float) dz,
                        c.hx * scale, c.hy * scale, c.hz * scale, heat, v, n);
            }
        });
    }

    /** Four corners per face of a unit cube, in {@link Direction} order, three coordinates each. */
    private static final float[][] CORNERS = {{-1,-1,1, -1,-1,-1, 1,-1,-1, 1,-1,1},
                                       {-1,1,-1, -1,1,1, 1,1,1, 1,1,-1},
                                       {1,1,-1, 1,-1,-1, -1,-1,-1, -1,1,-1},
                                       {-1,1,1, -1,-1,1, 1,-1,1, 1,1,1},
                                       {-1,1,-1, -1,-1,-1, -1,-1,1, -1,1,1},
                                       {1,1,1, 1,-1,1, 1,-1,-1, 1,1,-1}};

    private static void box(com.mojang.blaze3d.vertex.VertexConsumer buffer,
                            com.mojang.blaze3d.vertex.PoseStack.Pose pose, Chunk c, Quaternionf q,
                            float cx, float cy, float cz, float hx, float hy, float hz, float heat,
                            org.joml.Vector3f v, org.joml.Vector3f n) {
        for (var d : DIRS) {
            int i = d.ordinal();
            var sp = c.faces.sprites()[i];
            int tint = c.faces.tints()[i];
            // Tint channels are split so heat can be blended per channel.
            int r = (tint >> 16) & 0xff, g = (tint >> 8) & 0xff, b = tint & 0xff;
            // Heat tints blocks that do not glow by themselves towards orange.
            if (heat > 0 && !isHot(c.state)) {
                // Up to 60 percent of the way towards orange (255, 120, 40) at full heat.
                r = (int) net.minecraft.util.Mth.lerp(heat * 0.6f, r, 255);
                g = (int) net.minecraft.util.Mth.lerp(heat * 0.6f, g, 120);
                b = (int) net.minecraft.util.Mth.lerp(heat * 0.6f, b, 40);
            }
            int color = 0xFF000000 | (r << 16) | (g << 8) | b;
            n.set(d.getStepX(), d.getStepY(), d.getStepZ());
            q.transform(n);
            var k = CORNERS[i];
            float u0 = sp.getU(c.u0), u1 = sp.getU(c.u0 + c.du);
            float v0 = sp.getV(c.v0), v1 = sp.getV(c.v0 + c.dv);
            for (int j = 0; j < 4; j++) {
                // Corners 0 and 1 take u0 and 2 and 3 take u1; corners 1 and 2 take v1, which fits
                // each row's corner order.
                float u = j < 2 ? u0 : u1;
                float vv = (j == 1 || j == 2) ? v1 : v0;
                v.set(k[j * 3] * hx, k[j * 3 + 1] * hy, k[j * 3 + 2] * hz);
                q.transform(v);
                buffer.addVertex(pose, cx + v.x, cy + v.y, cz + v.z)
                        .setColor(color).setUv(u, vv)
                        .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                        .setLight(c.light)
                        .setNormal(pose, n.x, n.y, n.z);
            }
        }
    }

    static void clear() { CHUNKS.clear(); FACES.clear(); }

    public static int count() { return CHUNKS.size(); }

    private BlockChunks() {}
}
