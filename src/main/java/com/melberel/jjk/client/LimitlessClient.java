package com.melberel.jjk.client;

import com.melberel.jjk.client.fx.Emit;
import com.melberel.jjk.client.fx.VanillaFx;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.technique.limitless.LimitlessQol;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side Limitless effects: the rain canopy over Infinity users, the
 * particle bodies of the blue, red and purple orbs, and stepping up onto water.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class LimitlessClient {
    /** Radius of the canopy disc around an Infinity user. */
    private static final double DRY_RADIUS = 1.25;
    /** Height of the canopy centre above the user's head. */
    private static final double DRY_CROWN = 0.6;

    /** Canopies captured this client tick, one per user: (x, z, y at the centre). */
    private static final List<double[]> DRY = new ArrayList<>();
    /**
     * One shared random source for canopy splashes and all orb particle variation; used only from
     * the client tick.
     */
    private static final RandomSource R = RandomSource.create();
    /** Number of weather columns the canopy trimmed or removed during the last weather pass. */
    public static int lastCut;

    private static final int BLUE = 0x2D6BFF;
    private static final int BLUE_LIGHT = 0xBFD8FF;
    private static final int BLUE_DEEP = 0x040C2E;
    private static final int RED = 0xFF2A2A;
    private static final int MAGENTA = 0xFF1E78;
    private static final int PURPLE = 0x9B30FF;
    private static final int PURPLE_LIGHT = 0xE8D8FF;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Guard.accept("LimitlessClient.onClientTick", event, ev -> onClientTickBody(ev));
    }

    private static void onClientTickBody(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Cleared before the null checks so a canopy from the last tick never survives into a tick
        // with no level or player; umbrella then sees an empty list and cuts nothing.
        DRY.clear();
        if (level == null || mc.player == null) return;

        // Any exception in the effects is swallowed here, so a failure in one step also skips the
        // steps after it for this tick only.
        try {
            tickUsers(mc, level);
            stepOntoWater(mc);
            // Orb particles are skipped while paused; the canopy list above is still filled so
            // weather stays trimmed on a paused frame.
            if (!mc.isPaused()) orbs(mc, level);
        } catch (Exception ignored) {
            // never let effects kill the game
        }
    }

    /**
     * While it rains, captures the canopy of every visible, living Infinity user
     * near the camera and, when not paused, spawns rain splashes on the canopy of
     * users whose head is under open sky in a raining biome.
     */
    private static void tickUsers(Minecraft mc, ClientLevel level) {
        // Below a rain level of 0.01 no canopy is captured, so umbrella returns at once and no
        // columns are cut.
        if (level.getRainLevel(1F) <= 0.01F) return;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        // Only entities within 40 blocks of the camera on each axis get a canopy, since the box is
        // a cube inflated around the camera point.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(cam, cam).inflate(40), LimitlessQol::hasInfinity)) {
            if (e.isInvisible() || !e.isAlive()) continue;
            // The canopy centre sits DRY_CROWN above the top of the bounding box; a 1.8-tall
            // player at y 64 gives a centre of 66.4.
            double top = e.getY() + e.getBbHeight() + DRY_CROWN;
            DRY.add(new double[]{e.getX(), e.getZ(), top});

            // The canopy is recorded even when paused; only the splash particles depend on the
            // game running.
            if (mc.isPaused()) continue;
            BlockPos head = BlockPos.containing(e.getX(), top, e.getZ());
            if (!level.canSeeSky(head)) continue;
            if (level.getBiome(head).value()
                    .getPrecipitationAt(head, level.getSeaLevel()) != Biome.Precipitation.RAIN) continue;

            // The first particle setting gets two splashes per user per tick, any other setting
            // one.
            int n = mc.options.particles().get().ordinal() == 0 ? 2 : 1;
            for (int i = 0; i < n; i++) {
                double a = R.nextDouble() * Math.PI * 2;
                // The square root spreads splashes evenly over the disc area instead of bunching
                // them at the centre, and 0.9 keeps them inside the rim.
                double r = Math.sqrt(R.nextDouble()) * DRY_RADIUS * 0.9;
                // The splash height drops by 0.35 times the squared distance, matching the
                // parabola that cut uses, so splashes land on the visible edge of the dry zone.
                level.addParticle(ParticleTypes.RAIN,
                        e.getX() + Math.cos(a) * r, top - r * r * 0.35, e.getZ() + Math.sin(a) * r,
                        0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * The canopy, as an umbrella: rain and snow columns inside a parabolic disc
     * above an Infinity user are removed from the render state, and a column only
     * partly under the canopy keeps the part below it.
     */
    public static void umbrella(ClientLevel level, WeatherRenderState state) {
        // Reset on every call so the count covers only this weather pass, including passes with no
        // canopy.
        lastCut = 0;
        if (DRY.isEmpty()) return;
        cut(state.rainColumns);
        cut(state.snowColumns);
    }

    private static void cut(List<WeatherEffectRenderer.ColumnInstance> columns) {
        ListIterator<WeatherEffectRenderer.ColumnInstance> it = columns.listIterator();
        while (it.hasNext()) {
            WeatherEffectRenderer.ColumnInstance c = it.next();
            // Columns are keyed by block corner, so half a block is added to test the column's
            // centre against each canopy.
            double cx = c.x() + 0.5, cz = c.z() + 0.5; // column centre
            for (double[] u : DRY) {
                double dx = cx - u[0], dz = cz - u[1];
                if (dx * dx + dz * dz > DRY_RADIUS * DRY_RADIUS) continue;
                // Parabolic canopy surface rounded up to a whole block: at the centre of a canopy
                // at 66.4 the stop is 67; at 1.0 blocks out it is ceil(66.05) = 67.
                int stop = (int) Math.ceil(u[2] - (dx * dx + dz * dz) * 0.35);
                // A column that already starts at or above the canopy surface needs no change, and
                // no other canopy is tried for it.
                if (c.bottomY() >= stop) break; // already below the canopy here
                lastCut++;
                // A column whose top is at or below the surface lies wholly under the canopy and
                // is removed; otherwise its bottom is raised to the surface.
                if (c.topY() <= stop) it.remove(); // fully covered: not drawn
                else it.set(new WeatherEffectRenderer.ColumnInstance(
                        c.x(), c.z(), stop, c.topY(), c.uOffset(), c.vOffset(), c.lightCoords()));
                // Without this break a column could be counted or rewritten twice when canopies
                // overlap.
                break; // only the first covering canopy applies
            }
        }
    }

    private static void orbs(Minecraft mc, ClientLevel level) {
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (Entity en : level.entitiesForRendering()) {
            if (!(en instanceof TechniqueProjectile p)) continue;
            int s = p.style();
            // Only styles 21 to 23 are orbs; 21 is blue, 22 red and 23 purple, matching the switch
            // below.
            if (s < 21 || s > 23) continue;
            // Cheap distance cull first.
            double far = s == 23 ? 512 : 176;
            // Purple stays visible out to 512 blocks, blue and red to 176; squared distances avoid
            // a square root.
            if (p.distanceToSqr(cam) > far * far) continue;
            // Motion is the step taken this tick.
            Vec3 pos = p.position();
            Vec3 motion = pos.subtract(p.xo, p.yo, p.zo);
            // A step over 6 blocks in one tick, such as a teleport or first sync, would smear the
            // particles, so they are emitted at rest instead.
            if (motion.lengthSqr() > 36) motion = Vec3.ZERO; // implausibly large jump
            float sz = p.size();
            switch (s) {
                case 21 -> blue(pos, motion, sz, p.tickCount);
                case 22 -> red(pos, motion, sz, p.tickCount);
                default -> purple(pos, motion, sz, p.tickCount);
            }
        }
    }

    private static FxOptions.Builder particleBuilder(FxKind k) {
        return Fx.particle(k);
    }

    /**
     * Blue orb: a dark core under a blue glow, a white flare, sparks spiralling
     * in toward a point ahead of the orb, dark motes pulled in, and vanilla
     * gather particles. Size scales it.
     */
    private static void blue(Vec3 pos, Vec3 motion, float s, int age) {
        // Dark deep-navy glow at the back.
        Emit.spawn(particleBuilder(FxKind.GLOW).color(BLUE_DEEP).to(0x000000).size(0.42F * s, 0.36F * s).life(3).dark().build(), pos, motion);
        // Dark core mote.
        Emit.spawn(particleBuilder(FxKind.MOTE).color(0x000000).to(BLUE_DEEP).size(0.20F * s, 0.18F * s).life(3).dark().build(), pos, motion);
        // Blue glow shell fading to deep navy.
        Emit.spawn(particleBuilder(FxKind.GLOW).color(BLUE).to(BLUE_DEEP).size(0.62F * s, 0.50F * s).life(3).build(), pos, motion);
        // White flare on every other tick.
        if (age % 2 == 0) {
            Emit.spawn(particleBuilder(FxKind.FLARE).color(0xFFFFFF).to(BLUE_LIGHT).size(0.35F * s, 0.10F * s).life(3).randomRoll().build(), pos, motion);
        }
        // Sparks on the surface, orbiting and drawn toward the target.
        Vec3 target = pos.add(motion.scale(4.0)); // anchor the inward spiral ahead of the orb
        // Spark count grows with size but stops growing at size 2: from 3 at size 0 up to 7.
        int n = Emit.n(3F + 2F * Math.min(2F, s));
        for (int i = 0; i < n; i++) {
            Vec3 dir = Emit.randomDir();
            Vec3 from = pos.add(dir.scale((0.7 + R.nextDouble() * 0.6) * s));
            // Crossing with UP fails when dir is nearly vertical, so the x axis is used there to
            // keep the tangent non-zero.
            Vec3 tangent = dir.cross(Math.abs(dir.y) < 0.9 ? UP : new Vec3(1, 0, 0)).normalize();
            Emit.spawn(particleBuilder(FxKind.SPARK).color(BLUE_LIGHT).to(BLUE)
                    .size(0.025F * s + 0.015F, 0.005F).life(6 + R.nextInt(3)).streak().attract(target).build(),
                    from, tangent.scale(0.10 * s).add(motion));
        }
        // A dark mote pulled in on every other tick.
        if (age % 2 == 0) {
            Vec3 from = pos.add(Emit.randomDir().scale(1.6 * s));
            Emit.spawn(particleBuilder(FxKind.MOTE).color(0x0A1030).size(0.06F * s, 0.01F).life(10).dark().attract(target).build(), from, motion);
        }
        VanillaFx.gather(target, BLUE, 1.5F * s, Emit.n(1F));
    }

    /**
     * Red orb: a flickering white-hot core in a red glow, ejected sparks, a
     * periodic flare, red dust, and, when moving fast enough, trailing streaks
     * and a ring behind it. Size scales it.
     */
    private static void red(Vec3 pos, Vec3 motion, float s, int age) {
        // Random per-tick flicker of the body size.
        float flick = 0.8F + 0.4F * R.nextFloat();
        // Hot white core fading to red.
        Emit.spawn(particleBuilder(FxKind.CORE).color(0xFFFFFF).to(RED).size(0.30F * s * flick, 0.22F * s).life(3).hot().build(), pos, motion);
        // Glow shell from magenta to red.
        Emit.spawn(particleBuilder(FxKind.GLOW).color(MAGENTA).to(RED).size(0.75F * s * flick, 0.55F * s).life(3).build(), pos, motion);
        // Sparks ejected outward with drag, some white-hot.
        {
            int n = Emit.n(4F + 2F * Math.min(2F, s));
            for (int i = 0; i < n; i++) {
                Vec3 dir = Emit.randomDir();
                boolean hot = R.nextFloat() < 0.4F;
                Emit.spawn(particleBuilder(FxKind.SPARK).color(hot ? 0xFFFFFF : 0xFF90B0).to(hot ? RED : MAGENTA)
                        .size(0.06F * s + 0.03F, 0.01F).life(4 + R.nextInt(3)).streak().drag(0.8F).build(),
                        pos.add(dir.scale(0.25 * s)), dir.scale((0.35 + R.nextDouble() * 0.35) * s).add(motion));
            }
        }
        // Flare every third tick.
        if (age % 3 == 0) {
            Emit.spawn(particleBuilder(FxKind.FLARE).color(0xFFFFFF).to(MAGENTA).size(0.9F * s, 0.2F * s).life(3).randomRoll().flash().build(), pos, motion);
        }
        // Vanilla dust scattered around the orb, alternating red and magenta.
        VanillaFx.scatter(VanillaFx.dust(age % 2 == 0 ? RED : MAGENTA, 1.4F), pos, Emit.n(2F), 0.45 * s, 0.12);
        double speed = motion.length();
        // Streaks and the ring appear only above 0.2 blocks per tick, which also keeps the
        // division by speed away from zero.
        if (speed > 0.2) {
            Vec3 dir = motion.scale(1 / speed);
            // Trailing streaks behind the flight path; length grows with speed and size.
            float len = (float) Math.min(0.5, 0.06 * speed) * Math.max(1F, s);
            // Alternates two and three streaks per tick before Emit.n scales the count.
            int w = Emit.n(2 + (age & 1));
            for (int i = 0; i < w; i++) {
                Vec3 at = pos.subtract(motion.scale(R.nextDouble())).add(Emit.randomDir().scale(0.15 * s));
                Emit.spawn(particleBuilder(FxKind.SPARK).color(0xFFFFFF).to(RED)
                        .size(len, 0.01F).life(4 + R.nextInt(2)).streak().drag(0.6F).build(),
                        at, dir.scale(-0.30 * speed));
            }
            // Ring facing the flight direction every third tick.
            if (age % 3 == 0) {
                // Sizes are divided by 0.8, so at size 1 the ring grows from 0.4375 to 1.375.
                Emit.spawn(particleBuilder(FxKind.RING).color(0xFFD0D0).to(RED)
                        .size(0.35F * s / 0.8F, 1.1F * s / 0.8F).life(5).easeOut().flash().flat(dir).build(),
                        pos.subtract(motion.scale(0.5)), Vec3.ZERO);
            }
        }
    }

    /**
     * Purple orb: layered violet glows around a white core, bolts and sparks
     * across the surface, dark motes left behind, reverse-portal particles and a
     * periodic flare. Size scales it.
     */
    private static void purple(Vec3 pos, Vec3 motion, float s, int age) {
        // Every purple layer is scaled from this radius, not directly from size.
        float r = 0.55F * s;
        // Outer violet glow fading to a deep purple.
        Emit.spawn(particleBuilder(FxKind.GLOW).color(PURPLE).to(0x3A0A70).size(1.05F * r, r).life(3).build(), pos, motion);
        // Lighter inner glow and a white core.
        Emit.spawn(particleBuilder(FxKind.GLOW).color(PURPLE_LIGHT).to(PURPLE).size(0.55F * r, 0.50F * r).life(3).build(), pos, motion);
        Emit.spawn(particleBuilder(FxKind.CORE).color(0xFFFFFF).to(PURPLE_LIGHT).size(0.25F * r, 0.22F * r).life(3).build(), pos, motion);
        // Flickering bolts and sparks across the surface.
        {
            int n = Emit.n(6F);
            for (int i = 0; i < n; i++) {
                Vec3 dir = Emit.randomDir();
                Vec3 tangent = dir.cross(Emit.randomDir()).normalize();
                boolean bolt = R.nextFloat() < 0.5F;
                Emit.spawn(particleBuilder(bolt ? FxKind.BOLT : FxKind.SPARK).color(0xFFFFFF).to(PURPLE)
                        .size(bolt ? 0.20F * r : 0.05F * r + 0.03F, 0.02F).life(2 + R.nextInt(2)).along(tangent).flicker().build(),
                        pos.add(dir.scale(r * 0.95)), motion.add(tangent.scale(0.05 * r)));
            }
        }
        // Dark, lingering motes left along the path.
        for (int i = 0; i < Emit.n(3F); i++) {
            Vec3 at = pos.subtract(motion.scale(R.nextDouble() * 1.5)).add(Emit.randomDir().scale(r * (0.6 + 0.4 * R.nextDouble())));
            Emit.spawn(particleBuilder(FxKind.MOTE).color(0x05000A).to(0x14062A).size(Emit.rf(0.12F, 0.25F) * r, 0F).life(18 + R.nextInt(10)).drag(0.8F).dark().build(), at, Vec3.ZERO);
        }
        // Vanilla reverse-portal particles around the orb.
        VanillaFx.scatter(ParticleTypes.REVERSE_PORTAL, pos, Emit.n(3F), 0.8 * r, 0.02);
        if (age % 4 == 0) {
            Emit.spawn(particleBuilder(FxKind.FLARE).color(0xFFFFFF).to(PURPLE_LIGHT).size(1.3F * r, 0.3F * r).life(4).randomRoll().flash().build(), pos, motion);
        }
    }

    /**
     * Declared here but read by blue, where it is the usual cross axis for spark tangents.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Lets a player who walks on water climb out of water or lava: while jump is
     * held, not sneaking and not submerged, with fluid at the feet and none above,
     * the upward speed is raised to at least 0.36.
     */
    private static void stepOntoWater(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Only a player partly in water or lava, not submerged, not sneaking and holding jump
        // qualifies.
        if (!p.isInWater() && !p.isInLava() || p.isUnderWater() || p.isShiftKeyDown()
                || !mc.options.keyJump.isDown()) return;
        if (!LimitlessQol.walksOnWater(p)) return;
        BlockPos feet = p.blockPosition();
        // Fluid must be at the feet block with open space above it, so the boost applies only at
        // the surface.
        if (p.level().getFluidState(feet).isEmpty()
                || !p.level().getFluidState(feet.above()).isEmpty()) return;
        Vec3 v = p.getDeltaMovement();
        // Upward speed is raised, never lowered, so a stronger jump is left alone.
        if (v.y < 0.36) p.setDeltaMovement(v.x, 0.36, v.z);
    }

    private LimitlessClient() {}
}
