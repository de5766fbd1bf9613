/*
 * Drives a timed, scripted run of Geto's curse stock on the integrated server from the client
 * side. plan stores the caller's scheduler and screenshot sinks in static fields, registers a
 * client tick listener and a damage listener, then queues every stage in order through step. Each
 * queued action that touches the world goes through server, which hands the first player to it on
 * the server thread. The stages share geto, golem and friendlyHits as static state, so plan must
 * run before any helper, and the spawn step must run before any step that reads geto or golem.
 */
package com.melberel.jjk.technique.cursemanipulation.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.technique.cursemanipulation.GetoStock;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Development-only scripted test of Geto's curse stock: spawns Geto against a
 * dummy iron golem, logs periodic reports of the stock curses that are out,
 * kills one stock curse mid-fight, removes the golem to watch the calm phase,
 * starts a second fight, then kills Geto and counts the stock curses left.
 * Hits from stock curses on Geto, on other stock curses or on Geto's minions
 * are counted as friendly hits.
 */
public final class GetoStockAutoTest {

    private GetoStockAutoTest() {}

    /**
     * Scheduler given to plan; the step method forwards every queued action through it, so calling
     * step before plan has set this fails.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> shot;
    /**
     * While true, tick forces the client player's view to yaw and pitch each tick; set when the
     * camera is staged and cleared in the summary step.
     */
    private static boolean lock;
    private static float yaw;
    private static float pitch;
    /**
     * Stays null until the spawn step runs; onHurt, follow and report return early while it is
     * null, and spawnGolem only links targets once it is set.
     */
    private static SorcererNpc geto;
    private static LivingEntity golem;
    /**
     * Raised only by onHurt and logged in the summary step; nothing resets it.
     */
    private static int friendlyHits;

    /** @param stepSink runs the action after {@code delayTicks}
     *  @param commandSink dispatches a server command as the player
     *  @param shotSink takes a named screenshot */
    public static void plan(BiConsumer<Integer, Runnable> stepSink,
            Consumer<String> commandSink, Consumer<String> shotSink) {
        // The sinks are stored before any step is queued because step and the screenshot lambdas
        // read these fields; commandSink is only captured by the lambdas below.
        step = stepSink;
        shot = shotSink;
        NeoForge.EVENT_BUS.addListener(GetoStockAutoTest::tick);
        // LOWEST priority runs the counter after the other listeners on the bus for this event, so
        // the logged amount is the damage as they left it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, GetoStockAutoTest::onHurt);

        // ── Stage: creative flying player, area cleared ──
        step(5, () -> commandSink.accept("gamemode creative @s"));
        step(5, () -> commandSink.accept("time set noon"));
        step(5, () -> commandSink.accept("gamerule doMobSpawning false"));
        // The player starts 14 blocks west, 6 up and 3 south of Geto's spawn point (0.5, 200,
        // 10.5), facing the same yaw -90 and pitch 22 that the camera lock holds.
        step(5, () -> server(p -> {
            clearArea(p);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.teleportTo(p.level(), -13.5, 206, 13.5, Set.of(), -90.0F, 22.0F, true);
        }));
        // first-person, locked pose, HUD hidden
        step(5, () -> {
            var mc = Minecraft.getInstance();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            yaw = -90.0F;
            pitch = 22.0F;
            lock = true;
            // toggle flips the HUD state, so it is called only when the HUD is shown; the summary
            // step undoes it the same way.
            if (!mc.gui.hud.isHidden())
                mc.gui.hud.toggle();
        });
        // Geto and the dummy golem
        step(5, () -> server(p -> {
            // Geto is spawned before the golem so spawnGolem sees a non-null geto and sets their
            // grudge and targets both ways.
            geto = spawnGeto(p.level());
            golem = spawnGolem(p.level(), 0.5, 18.5);
            log("fight 1: geto {} vs golem hp {}", geto.getUUID(), golem.getMaxHealth());
        }));

        // ── Fight 1: ten wave reports ──
        for (int i = 0; i < 10; i++) {
            final int n = i;
            // The first report comes 20 ticks after the spawn step, then each of the ten reports
            // comes 100 ticks (5 s at 20 ticks per second) after the one before.
            step(i == 0 ? 20 : 100, () -> {
                shot.accept("geto7_wave_" + n);
                server(p -> {
                    report("wave report " + n);
                    follow(p);
                    // re-aim Geto if it lost its target while the golem still lives
                    if (golem.isAlive() && geto.getTarget() == null) {
                        geto.setTarget(golem);
                        log("(test re-aimed Geto at the golem)");
                    }
                });
            });
            // player kills one stock curse mid-fight
            if (i == 5)
                killOne();
        }
        // remove the golem, then observe the calm
        step(5, () -> server(p -> {
            // discard removes the golem without a death, and the log shows whether Geto still
            // holds it as a target.
            golem.discard();
            log("golem removed; geto target={} ; stock out={}", geto.getTarget(),
                    GetoStock.alive(geto).size());
        }));
        for (int i = 0; i < 4; i++) {
            final int n = i;
            step(100, () -> server(p -> {
                // Labels go 5s, 10s, 15s, 20s: for n = 0 this gives (0 + 1) * 5 = 5.
                report("calm " + (n + 1) * 5 + "s");
                follow(p);
            }));
        }
        // dissolve frames: six screenshots 6 ticks apart
        for (int i = 0; i < 6; i++) {
            final int n = i;
            step(6, () -> {
                shot.accept("geto7_dissolve_" + n);
                server(p -> report("dissolve frame " + n));
            });
        }
        step(40, () -> server(p -> report("after calm")));

        // ── New fight: drop a fresh dummy 7 m from Geto, order the attack ──
        step(5, () -> server(p -> {
            follow(p);
            // Fresh golem 7 blocks south (+z) of Geto's current spot; spawnGolem already sets the
            // grudge and targets because geto is set, and the next two lines set them again.
            golem = spawnGolem(p.level(), geto.getX(), geto.getZ() + 7.0);
            geto.addGrudge(golem, 6000);
            geto.setTarget(golem);
            log("fight 2 begins");
        }));
        step(120, () -> server(GetoStockAutoTest::follow));
        step(120, () -> {
            shot.accept("geto7_fight2");
            server(p -> report("fight 2 +12s"));
        });

        // ── Geto death ──
        step(2, () -> server(p -> {
            p.getAbilities().invulnerable = true; // safe executioner hit
            geto.removeAllEffects(); // strip resistance and regeneration
            geto.hurtServer(p.level(), p.damageSources().playerAttack(p), 100000.0F);
            log("geto killed: alive={}", geto.isAlive());
        }));
        step(3, () -> shot.accept("geto7_death_0"));
        step(8, () -> {
            shot.accept("geto7_death_1");
            server(p -> {
                // Counts stock curses still in the world within a box grown by 64 blocks around
                // the player's block, using isStock as the filter.
                long left = p.level()
                        .getEntitiesOfClass(CursedSpirit.class,
                                new AABB(p.blockPosition()).inflate(64),
                                GetoStock::isStock).size();
                // Drops are counted around Geto's spawn point, not where Geto died.
                log("after Geto's death: stock curses left in the world = {} ; items+xp near = {}",
                        left, drops(p.level(), new Vec3(0.5, 200, 10.5)));
            });
        });

        // ── summary ──
        step(40, () -> server(p -> {
            log("FRIENDLY HITS total = {}", friendlyHits);
            lock = false;
            if (Minecraft.getInstance().gui.hud.isHidden())
                Minecraft.getInstance().gui.hud.toggle();
            log("done");
        }));
    }

    /** The player lands a killing blow on one stock curse mid-fight. */
    private static void killOne() {
        // Kills the first curse in the alive list and counts items and orbs within 12 blocks of
        // its position just before and just after the blow.
        step(10, () -> server(p -> {
            var level = p.level();
            List<CursedSpirit> out = GetoStock.alive(geto);
            if (out.isEmpty()) {
                log("no stock curse to kill");
                return;
            }
            var cs = out.getFirst();
            var at = cs.position();
            int before = drops(level, at);
            cs.hurtServer(level, p.damageSources().playerAttack(p), 100000.0F);
            log("player killed {} ({}): alive={} | items+xp near before={} after={}",
                    cs.kind().displayName, cs.kind().grade, cs.isAlive(), before,
                    drops(level, at));
        }));
        // One second (20 ticks) later the count is taken around Geto's current position.
        step(20, () -> server(p -> log("1 s later: items+xp near the kill = {}",
                drops(p.level(), geto.position()))));
    }

    /**
     * Keeps the player 13 blocks west, 6 up and 2 south of Geto with the staged view; once Geto is
     * null or dead the player stays where they are.
     */
    private static void follow(ServerPlayer p) {
        if (geto == null || !geto.isAlive())
            return;
        p.teleportTo(p.level(), geto.getX() - 13, geto.getY() + 6, geto.getZ() + 2, Set.of(),
                -90.0F, 22.0F, true);
    }

    /** Queues an action to run after the given number of ticks. */
    private static void step(int afterTicks, Runnable action) {
        GetoStockAutoTest.step.accept(afterTicks, action);
    }

    /** Runs on the integrated server with the first player. */
    private static void server(Consumer<ServerPlayer> action) {
        // getSingleplayerServer returns null when no integrated server runs, so these steps need a
        // singleplayer world; execute defers the action to the server thread.
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> action.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void log(String format, Object... args) {
        // The format keeps {} placeholders, which the logger fills from args in order after the
        // prefix.
        JJK.LOGGER.info("[geto7] " + format, args);
    }

    // ── event hooks: locked camera + friendly-hit counter ──
    private static void tick(ClientTickEvent.Post e) {
        var p = Minecraft.getInstance().player;
        if (!lock || p == null)
            return;
        // Both the current and the previous-tick rotations are set, so the frame interpolation
        // between them shows no motion.
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.yRotO = yaw;
        p.xRotO = pitch;
        p.setYHeadRot(yaw);
    }

    private static void onHurt(LivingIncomingDamageEvent e) {
        // Skips client-side copies of the event and any hit before Geto exists, so each hit is
        // counted once on the server.
        if (e.getEntity().level().isClientSide() || geto == null)
            return;
        var src = e.getSource().getEntity();
        // Only hits whose causing entity is a stock curse are counted.
        if (src == null || !GetoStock.isStock(src))
            return;
        LivingEntity v = e.getEntity();
        // A hit is friendly when the victim is Geto, another stock curse, or an entity whose
        // minion owner id equals Geto's UUID.
        if (v == geto || GetoStock.isStock(v) || geto.getUUID().equals(Minions.ownerId(v))) {
            friendlyHits++;
            log("FRIENDLY HIT {} -> {} ({})", src.getName().getString(),
                    v.getName().getString(), e.getAmount());
        }
    }

    // ── stage helpers ──

    private static void clearArea(ServerPlayer p) {
        // Discards every non-player entity within 80 blocks of the player's box, dropped items
        // included.
        p.level().getEntities((Entity) null, p.getBoundingBox().inflate(80),
                x -> !(x instanceof ServerPlayer)).forEach(Entity::discard);
    }

    private static SorcererNpc spawnGeto(ServerLevel level) {
        SorcererNpc n = NpcSetup.type(NpcKind.GETO)
                .create(level, EntitySpawnReason.COMMAND);
        n.snapTo(0.5, 200, 10.5, 0.0F, 0.0F);
        n.setPersistenceRequired(); // no despawn
        // Amplifier 3 is Resistance IV and amplifier 2 below is Regeneration III, each lasting
        // 12000 ticks (10 minutes) with no particles and no icon.
        n.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12000, 3, false, false));
        n.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 12000, 2, false, false));
        level.addFreshEntity(n);
        return n;
    }

    private static LivingEntity spawnGolem(ServerLevel level,
            double x, double z) {
        var g = EntityTypes.IRON_GOLEM
                .create(level, EntitySpawnReason.COMMAND);
        g.snapTo(x, 200, z, 180.0F, 0.0F);
        var hp = g.getAttribute(Attributes.MAX_HEALTH);
        // The max-health base goes up first because setHealth clamps to the current maximum;
        // without it the golem would keep its default maximum.
        if (hp != null)
            hp.setBaseValue(1000);
        g.setHealth(1000);
        // wall-sized on purpose: 1000 hp and resistance IV
        g.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12000, 3, false, false));
        g.setPersistenceRequired();
        var kb = g.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null)
            kb.setBaseValue(1.0); // no knockback
        level.addFreshEntity(g);
        // Links the golem and Geto as each other's targets only when Geto already exists.
        if (geto != null) {
            geto.addGrudge(g, 6000);
            geto.setTarget(g);
            g.setTarget(geto);
        }
        return g;
    }

    private static int drops(ServerLevel level,
            Vec3 at) {
        // A zero-size box at the point grown by 12 in every direction gives a 24-block cube to
        // count items and experience orbs in.
        var box = new AABB(at, at).inflate(12);
        return level.getEntitiesOfClass(ItemEntity.class, box).size()
                + level.getEntitiesOfClass(ExperienceOrb.class, box).size();
    }

    private static void report(String when) {
        if (geto == null)
            return;
        StringBuilder b = new StringBuilder();
        // One bracketed entry per stock curse that is out: name, grade, rounded hp, target name or
        // none, and distance to Geto to one decimal place.
        for (var cs : GetoStock.alive(geto)) {
            b.append(cs.kind().displayName).append('[').append(cs.kind().grade)
                    .append(" hp ").append(Math.round(cs.getHealth()))
                    .append(" -> ")
                    .append(cs.getTarget() == null ? "none" : cs.getTarget().getName().getString())
                    .append(String.format(" d%.1f", cs.distanceTo(geto))).append("] ");
        }
        log("{}: geto alive={} hp={} target={} | out {}: {}", when, geto.isAlive(),
                Math.round(geto.getHealth()),
                geto.getTarget() == null ? "none" : geto.getTarget().getName().getString(),
                GetoStock.alive(geto).size(), b);
    }
}
