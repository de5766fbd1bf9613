package com.melberel.jjk.client.anim;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.registry.ModEntities;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Scripted animation-preview session.
 *
 * <p>Two capture styles, both scheduled in ticks:
 * <ul>
 * <li><b>Player segments</b> hold one key pattern while a burst of screenshots
 *     is taken, and log the player's speed and walk animation.</li>
 * <li><b>The mob gallery</b> spawns each mob with AI off, drives it along a
 *     straight line (or a circle for fliers) and captures bursts while it walks
 *     and, where asked, jumps.</li>
 * </ul>
 *
 * <p>Frames are named {@code anim_<subject>_<state>_<n>}. The camera sits on an
 * unspawned armor stand that trails the current subject, with the hud hidden.
 */
public final class AnimAutoTest {

    /** Schedules an action: (afterTicks, action). */
    private static BiConsumer<Integer, Runnable> step;
    /** Takes a named screenshot. */
    private static Consumer<String> shot;
    /** The tick listener, kept so the session can remove it when it ends. */
    private static final Consumer<ClientTickEvent.Post> TICK = AnimAutoTest::tick;

    private static boolean fwd, sprint, jump, sneak, drivePlayer;
    /** Camera rig: a non-player entity the camera is parked on so the hud can be
     * hidden. It follows {@link #follow} from behind at {@link #camDist}, looking
     * down by {@link #camPitch}. */
    private static Entity cam;
    private static Entity follow;
    private static double camDist = 4.0;
    private static double camEye = 1.0;
    private static float camPitch = 4.0f;
    // Written from the client and server threads; -1 when no subject is live.
    private static volatile int mobId = -1;
    private static volatile double mobSpeed;
    private static volatile boolean mobJump;
    /** Ride a circle instead of a straight line — keeps a roaming mob on screen. */
    private static volatile boolean mobCircle;
    /** Hovering gallery mob: bob instead of falling and jumping. */
    private static volatile boolean mobFlier;
    private static double mobVy;
    private static double mobAngle;

    private AnimAutoTest() {
    }

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink,
            Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        // The listener is added on every call, so calling plan twice drives and moves the camera
        // twice per tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, TICK);

        step.accept(5, () -> commandSink.accept("gamemode survival @s"));
        // Lay a flat stone strip for the arena.
        step.accept(5, () -> server(level -> {
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-40, 199, -2), new BlockPos(40, 199, 3))) {
                level.setBlock(b, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }));
        playerSegment();
        mobs();
        step.accept(10, () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setCameraEntity(mc.player);
            // The hud is a toggle, so it is flipped only when hidden; toggling blindly could leave
            // it hidden after the session.
            if (mc.gui.hud.isHidden()) {
                mc.gui.hud.toggle();
            }
            // Clearing the id stops tick from queueing driveMob and lets the camera stop chasing a
            // mob.
            mobId = -1;
            drivePlayer = false;
            NeoForge.EVENT_BUS.unregister(TICK);
        });
    }

    /** Schedules {@code r} {@code delay} ticks after the previous step. */
    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /**
     * A state's capture burst: {@code count} screenshots, one every
     * {@code every} ticks.
     */
    private static void burst(String name, int count, int every) {
        for (int i = 0; i < count; i++) {
            int n = i;
            step(every, () -> shot.accept("anim_" + name + "_" + n));
        }
    }

    private static void server(Consumer<ServerLevel> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // Every server-side step assumes a single player is online; with none, getFirst throws on
        // the server thread.
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst().level()));
    }

    private static void teleportPlayer(double x, double y, double z) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayers().getFirst();
            // Yaw -90 faces +X; the drivers hold that rotation.
            p.teleportTo(p.level(), x, y, z, Set.of(), -90f, 0f, true);
            // Clearing fall distance stops the drop capture and earlier teleports from dealing
            // fall damage.
            p.resetFallDistance();
        });
    }

    private static void playerSegment() {
        // Start of the runway, facing +X.
        step(10, () -> teleportPlayer(-30.5, 200, 0.5));
        step(5, () -> {
            Minecraft mc = Minecraft.getInstance();
            drivePlayer = true;
            // Park the camera on an unspawned armor stand and hide the hud. The
            // pivot's position is overwritten every tick from the player below.
            cam = EntityTypes.ARMOR_STAND.create(mc.level, EntitySpawnReason.COMMAND);
            follow = mc.player;
            camDist = 3.4;
            camEye = 0.95;
            camPitch = 2.0f;
            mc.setCameraEntity(cam);
            if (!mc.gui.hud.isHidden()) {
                mc.gui.hud.toggle();
            }
        });
        // An empty step only adds delay, here 30 ticks for the camera and player to settle before
        // the idle shots.
        step(30, () -> {});
        burst("p_idle", 3, 12);
        step(28, () -> fwd = true);
        burst("p_walk", 6, 2);
        step(24, () -> sprint = true);
        burst("p_sprint", 6, 2);
        // Sprint-jump.
        step(2, () -> jump = true);
        // Jump is held for a single tick so exactly one jump fires rather than repeated hops.
        step(1, () -> jump = false);
        burst("p_runjump", 9, 2);
        // STOP, then plain jump from standstill.
        step(10, () -> {
            sprint = false;
            fwd = false;
        });
        step(25, () -> {});
        step(2, () -> jump = true);
        step(1, () -> jump = false);
        burst("p_jump", 8, 2);
        step(20, () -> {});
        // Drop: teleport a few blocks up and capture the fall and landing.
        step(1, () -> teleportPlayer(Minecraft.getInstance().player.getX(), 204.5, 0.5));
        burst("p_drop", 12, 2);

        // Crouch-walk, then crouch idle.
        step(25, () -> {
            sneak = true;
            fwd = true;
        });
        burst("p_crouchwalk", 6, 2);
        step(1, () -> fwd = false);
        // One frame only, taken after 15 ticks so the crouch pose has settled once forward is
        // released.
        step(15, () -> shot.accept("anim_p_crouch_idle"));
        step(10, () -> {
            sneak = false;
            drivePlayer = false;
        });
    }

    private static void mobs() {
        // Move the player off the mob runway.
        step(5, () -> teleportPlayer(0.5, 200, -14));

        // Vanilla mobs.
        vanilla("minecraft:zombie", 0.12, true);
        vanilla("minecraft:skeleton", 0.12, false);
        vanilla("minecraft:villager", 0.10, true);
        vanilla("minecraft:pillager", 0.13, false);
        vanilla("minecraft:piglin", 0.13, false);
        vanilla("minecraft:witch", 0.10, false);
        vanilla("minecraft:cow", 0.10, true);
        vanilla("minecraft:wolf", 0.16, true);
        vanilla("minecraft:horse", 0.18, false);

        // Yuji NPC: a walk, then a run.
        mob("npc_yuji", level -> NpcSetup.type(NpcKind.YUJI).create(level, EntitySpawnReason.COMMAND),
                0.13, true, false);
        mob("npc_yuji_run", level -> NpcSetup.type(NpcKind.YUJI).create(level, EntitySpawnReason.COMMAND),
                0.30, false, false);

        // Spirits (walking family).
        for (SpiritKind k : new SpiritKind[]{SpiritKind.GRASSHOPPER, SpiritKind.STONE_ONI, SpiritKind.GRUB,
                SpiritKind.HAND_SPIDER, SpiritKind.SLIT_MOUTH}) {
            // The loop variable is effectively final per pass, so each lambda captures its own
            // kind.
            mob(k.id, level -> ModEntities.spirit(k).create(level, EntitySpawnReason.COMMAND),
                    0.12, true, false);
        }
        // Hovering Fly Head: circles and bobs.
        mob("fly_head", level -> ModEntities.spirit(SpiritKind.FLY_HEAD).create(level, EntitySpawnReason.COMMAND),
                0.20, false, true);
        // Four-legged shikigami.
        mob("divine_dog_white",
                level -> ModEntities.shikigami(ShikigamiKind.DIVINE_DOG_WHITE).create(level, EntitySpawnReason.COMMAND),
                0.20, true, false);
    }

    private static void vanilla(String id, double speed, boolean jumps) {
        // The name drops the namespace, so "minecraft:zombie" gives frames named anim_m_zombie_….
        mob(id.substring(id.indexOf(':') + 1), level -> {
            EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
            return t.create(level, EntitySpawnReason.COMMAND);
        }, speed, jumps, false);
    }

    private static void mob(String name, Function<ServerLevel, Entity> factory, double speed, boolean jumps,
            boolean flier) {
        // Spawn on the runway facing +X (yaw -90), AI off so the script drives it.
        step(3, () -> server(level -> {
            Entity e = factory.apply(level);
            if (e instanceof Mob m) {
                // Fliers start three blocks up.
                m.snapTo(flier ? 0.5 : -12.5, flier ? 203.0 : 200.0, 0.5, -90f, 0f);
                m.setYHeadRot(-90f);
                m.setYBodyRot(-90f);
                m.setNoAi(true);
                m.setPersistenceRequired();
                level.addFreshEntity(m);
                // The shared drive state is reset before mobId is published, so tick never drives
                // the new mob with the last one's velocity or angle.
                mobVy = 0;
                mobAngle = 0;
                mobSpeed = speed;
                mobJump = false;
                // Fliers circle; ground mobs run dead ahead.
                mobCircle = flier;
                mobFlier = flier;
                mobId = m.getId();
            } else {
                JJK.LOGGER.warn("[AnimTest] no mob for {}", name);
            }
        }));
        // Frame the subject: pull back by its size and aim at mid-height.
        step(4, () -> {
            Minecraft mc = Minecraft.getInstance();
            follow = mc.level.getEntity(mobId);
            float h = follow == null ? 2.0f : follow.getBbHeight();
            // Example: a 1.95-tall, 0.6-wide mob gives 1.6 + 2.05 + 0.48, about 4.13 blocks back.
            camDist = 1.6 + h * 1.05 + (follow == null ? 0 : follow.getBbWidth() * 0.8);
            camEye = h * 0.5;
            camPitch = 2.0f;
        });
        step(26, () -> {});
        burst("m_" + name, 5, 2);
        // The jump flag is consumed by driveMob on the first grounded tick, so the burst starts
        // before takeoff.
        if (jumps) {
            step(1, () -> mobJump = true);
            burst("m_" + name + "_jump", 7, 2);
        }
        step(2, () -> server(level -> {
            Entity e = level.getEntity(mobId);
            if (e != null) {
                e.discard();
            }
            mobId = -1;
        }));
    }

    /** True while the player is being driven for a capture or filmed externally. */
    public static boolean filmingPlayer() {
        return drivePlayer || externalFilm;
    }

    /** Set externally to mark the player as being filmed. */
    public static volatile boolean externalFilm;

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // Keys are written every tick, so every key is released whenever driving is off.
        mc.options.keyUp.setDown(drivePlayer && fwd);
        mc.options.keySprint.setDown(drivePlayer && sprint);
        mc.options.keyJump.setDown(drivePlayer && jump);
        mc.options.keyShift.setDown(drivePlayer && sneak);
        if (drivePlayer) {
            // Hold one heading: -90 faces +X, pitch level, head matching the look yaw.
            mc.player.setYRot(-90f);
            // Old rotations are set too, so the rendered heading does not interpolate from a stray
            // look.
            mc.player.yRotO = -90f;
            mc.player.setXRot(0f);
            mc.player.xRotO = 0f;
            mc.player.setYHeadRot(-90f);
            // Log the driven state every 5 ticks.
            if (mc.player.tickCount % 5 == 0) {
                LocalPlayer pl = mc.player;
                JJK.LOGGER.info("[AnimTest] keys fwd={} sprint={} sneak={} speed={} b/t sprinting={} walkAnim={}",
                        fwd, sprint, sneak,
                        String.format("%.3f", Math.hypot(pl.getX() - pl.xo, pl.getZ() - pl.zo)),
                        pl.isSprinting(), String.format("%.2f", pl.walkAnimation.speed()));
            }
        }
        if (mobId >= 0) {
            // Keep the camera on the mob and drive it on the server thread.
            Entity f = mc.level.getEntity(mobId);
            if (f != null) {
                follow = f;
            }
            IntegratedServer server = mc.getSingleplayerServer();
            // The move is queued on the server thread because the mob is moved on the server-side
            // entity.
            server.execute(AnimAutoTest::driveMob);
        }
        // Park the follow camera behind the subject along -Z (camera yaw 0 looks +Z).
        if (cam != null && follow != null && mc.getCameraEntity() == cam) {
            // The camera's own eye height is taken off, so its eye, not its feet, ends up camEye
            // above the subject's feet.
            double eye = camEye - cam.getEyeHeight();
            cam.setPos(follow.getX(), follow.getY() + eye, follow.getZ() - camDist);
            // Previous positions copy the subject's, so partial-tick interpolation keeps the
            // camera locked to it without lag.
            cam.xo = follow.xo;
            cam.yo = follow.yo + eye;
            cam.zo = follow.zo - camDist;
            cam.xOld = cam.xo;
            cam.yOld = cam.yo;
            cam.zOld = cam.zo;
            cam.setYRot(0f);
            cam.yRotO = 0f;
            cam.setXRot(camPitch);
            cam.xRotO = camPitch;
        }
    }

    /**
     * Moves the tracked mob one tick: straight along +X or round a circle, with
     * gravity and a scripted jump, or a hover bob for fliers, facing its travel.
     */
    private static void driveMob() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null || mobId < 0) {
            return;
        }
        ServerLevel level = server.getPlayerList().getPlayers().getFirst().level();
        // Returns once the mob has been discarded or is not a Mob.
        if (!(level.getEntity(mobId) instanceof Mob m)) {
            return;
        }
        double dx;
        double dz;
        if (mobCircle) {
            // Circle of radius 5.
            double r = 5.0;
            double prevX = Math.cos(mobAngle) * r;
            double prevZ = Math.sin(mobAngle) * r;
            // Angle step is arc length over radius, so the mob covers mobSpeed blocks per tick; at
            // 0.20 that is 0.04 rad.
            mobAngle += mobSpeed / r;
            dx = Math.cos(mobAngle) * r - prevX;
            dz = Math.sin(mobAngle) * r - prevZ;
        } else {
            dx = mobSpeed;
            dz = 0.0;
        }
        if (mobFlier) {
            // Hover bob — the fly glides level, never takes the ground hop.
            mobVy = 0.03 * Math.sin(mobAngle * 3);
        } else {
            if (mobJump && m.onGround()) {
                // 0.42 upward with the following 0.08 gravity and 0.98 drag is vanilla-style jump
                // physics.
                mobVy = 0.42;
                mobJump = false;
            }
            mobVy = (mobVy - 0.08) * 0.98;
        }
        m.move(MoverType.SELF, new Vec3(dx, mobVy, dz));
        // Landing zeroes the fall speed so gravity does not build up while standing.
        if (m.onGround() && mobVy < 0) {
            mobVy = 0;
        }
        // Face the direction of travel.
        float yaw = (float) (Mth.atan2(-dx, dz) * 57.2957763671875);
        m.setYRot(yaw);
        m.setYBodyRot(yaw);
        m.setYHeadRot(yaw);
    }
}
