/*
 * Queues a scripted in-game check of the vessel event and the faction system, then reports the
 * results. plan only enqueues: each step goes to the caller's sink with a delay, and nothing runs
 * until that sink drives it. World work is sent to the integrated server thread through server(),
 * or delayed there further through later() and Scheduler. Results are logged as PASS or FAIL lines
 * by check rather than thrown, so later steps still run after a failure. The static fields carry
 * entities from one step to the next, so every step depends on earlier steps having set them, in
 * queue order.
 */
package com.melberel.jjk.client;

import com.mojang.authlib.GameProfile;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.games.CullingNet;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.games.StarVessel;
import com.melberel.jjk.network.CullingMapPayload;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Scheduler;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/// Scripted check of the Culling Game.
/// A flat arena; the player joins the games at level 24; the vessel shows on the
/// map, guarded by special grade sorcerers who ignore other mobs; she runs from
/// survival players; her death pays out 25 levels in points; she and her guards
/// leave when their escort time is up. Then factions: founding, inviting,
/// friendly fire, handing on ownership and disbanding.
public final class B9AutoTest {

    /**
     * Assigned by plan before any step is queued; step() forwards every call to it.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> command;
    /**
     * The current vessel; it is replaced when the second vessel is spawned, so every check after
     * that reads the new one.
     */
    private static SorcererNpc riko;
    /**
     * Read again from StarVessel.guards for each vessel, so the escort-expiry check sees the
     * second vessel's guards.
     */
    private static List<SorcererNpc> guards;
    private static Zombie zombie;
    private static CursedSpirit curse;
    private static FakePlayer ally;
    /**
     * Captured before the killing blow so the orb search stays centred on where she died, even
     * after she is removed.
     */
    private static Vec3 rikoAt;
    /**
     * Baseline for the flight check: the player is placed 3 blocks off her on x, and she passes
     * only beyond 3 + 2 = 5 blocks.
     */
    private static double startDist;

    private static void step(int delay, Runnable r) { step.accept(delay, r); }

    /**
     * Runs on the server thread with the first listed player, which is the single-player user; an
     * exception is logged so the rest of the plan still runs.
     */
    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> { try {
            r.accept(server.getPlayerList().getPlayers().getFirst());
        } catch (Exception e) {
            JJK.LOGGER.error("[B9] step failed", e);
        }});
    }

    /**
     * Hops to the server thread first and then counts ticks with Scheduler, so the delay starts
     * when the server runs the hop. The scheduled callback has its own try because it runs outside
     * server()'s guard.
     */
    private static void later(int ticks, Consumer<ServerPlayer> r) {
        server(p -> Scheduler.later(ticks, () -> { try { r.accept(p); }
            catch (Exception e) { JJK.LOGGER.error("[B9] step failed", e); }}));
    }

    /**
     * Logs instead of asserting, so one failed expectation never stops the remaining steps.
     */
    private static void check(String what, boolean ok, Object detail) {
        JJK.LOGGER.info("[B9] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> cmd,
                            Consumer<String> shot) {
        step = stepSink;
        command = cmd;

        // Arena: a flat island far from everything else.
        step(5, () -> command.accept("gamemode creative"));
        step(5, () -> command.accept("time set day"));
        // Clears leftover mobs so no stray entity disturbs the targeting checks below.
        step(5, () -> command.accept("kill @e[type=!player]"));
        // Keeps the 3900–4100 square loaded; it encloses the 3940–4060 arena and is released near
        // the end.
        step(5, () -> command.accept("forceload add 3900 3900 4100 4100"));
        step(5, () -> command.accept("tp @s 4000 120 4000"));
        // Stone from y 110 to 115, grass at 116 and air from 117 to 124 leave a clear flat floor
        // with the player standing at 117.
        step(60, () -> command.accept("fill 3940 110 3940 4060 115 4060 stone"));
        step(5, () -> command.accept("fill 3940 116 3940 4060 116 4060 grass_block"));
        step(5, () -> command.accept("fill 3940 117 3940 4060 124 4060 air"));
        step(5, () -> command.accept("tp @s 4000 117 4000"));
        step(5, () -> command.accept("jjk technique @s divergent_fist"));

        // Join the games at level 24.
        step(10, () -> server(p -> {
            SorcererManager.setLevel(p, 24);
            CullingGames.get(p.level().getServer()).join(p, false);
        }));

        // The vessel appears.
        step(10, () -> server(p -> {
            riko = StarVessel.spawn(p, 20, 30);
            // The null test comes first, so isVessel is never called on a failed spawn.
            check("the vessel appears", riko != null && StarVessel.isVessel(riko), riko);
        }));

        // Everything needed runs on the server thread: the map is server-side state.
        step(20, () -> server(p -> {
            guards = StarVessel.guards(riko);
            // Accepts only two or three guards, and each must be one of the three named kinds.
            check("2-3 special grade guards",
                guards.size() >= 2 && guards.size() <= 3
                    && guards.stream().allMatch(g -> g.kind() == NpcKind.GOJO
                        || g.kind() == NpcKind.GETO || g.kind() == NpcKind.YUTA),
                guards.size());
            CullingMapPayload m = CullingNet.map(p, CullingGames.get(p.level().getServer()));
            check("she's on the map", m.markers().stream().anyMatch(k -> k.kind() == 1),
                m.markers().size() + " markers");

            // She cannot be killed out from under the event.
            float before = riko.getHealth();
            // Passes if a 40-point player hit costs her at most 2 health.
            riko.hurtServer(p.level(), p.damageSources().playerAttack(p), 40);
            check("nearly unkillable while guarded",
                before - riko.getHealth() <= 2f, before - riko.getHealth());

            // The event ignores everyone else alive, and stays out of its own way.
            var a = guards.get(0);
            var b = guards.get(1);
            float hb = b.getHealth();
            b.hurtServer(p.level(), ModDamage.source(p.level(),
                ModDamage.TECHNIQUE, a, a), 30);
            float hr = riko.getHealth();
            riko.hurtServer(p.level(), ModDamage.source(p.level(),
                ModDamage.TECHNIQUE, a, a), 30);
            check("guards can't hurt each other or her",
                b.getHealth() == hb && riko.getHealth() == hr, "");

            ServerLevel level = p.level();
            // The zombie starts 2 blocks from guard a and is aimed at it, while the curse is
            // placed 3 blocks from her with no target; both are judged 60 ticks later.
            zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            zombie.setPos(a.getX() + 2, a.getY(), a.getZ());
            level.addFreshEntity(zombie);
            zombie.setTarget(a);
            curse = ModEntities.spirit(SpiritKind.HORNED_CURSE).create(level,
                EntitySpawnReason.COMMAND);
            curse.setPos(riko.getX() + 3, riko.getY(), riko.getZ());
            level.addFreshEntity(curse);
        }));
        // A target that is null or outside the escort passes. Both mobs are then discarded so they
        // cannot affect the survival phase.
        step(5, () -> later(60, p -> {
            check("mobs ignore the group", zombie.getTarget() == null
                || !StarVessel.inEscort(zombie.getTarget()), zombie.getTarget());
            check("curses ignore the group", curse.getTarget() == null
                || !StarVessel.inEscort(curse.getTarget()), curse.getTarget());
            check("guards ignore the mobs",
                guards.stream().noneMatch(g -> g.getTarget() == zombie
                    || g.getTarget() == curse), "");
            zombie.discard();
            curse.discard();
        }));
        // Inspect the map near her.
        step(80, () -> {});
        step(5, () -> shot.accept("b9_vessel"));
        step(5, () -> SorcererScreen.openOn("CULLING", "MAP"));
        step(60, () -> shot.accept("b9_map"));
        step(5, () -> Minecraft.getInstance().gui.setScreen(null));

        // Survival: she flees, and her guards answer for her.
        step(5, () -> server(p -> {
            p.setGameMode(GameType.SURVIVAL);
            // Amplifier 4 is Resistance V, which cancels ordinary damage, so the guards can attack
            // without killing the player; both effects last 200 ticks.
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 4, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 4, false, false));
            // Same y as her, 3 blocks along x, matching startDist.
            p.connection.teleport(riko.getX() + 3, riko.getY(), riko.getZ(), 0, 0);
            startDist = 3;
        }));
        step(5, () -> later(80, p -> {
            check("she runs from players", riko.distanceTo(p) > startDist + 2,
                "%.1f".formatted(riko.distanceTo(p)));
            // The detail lists each guard's kind, target, distance and AI flag plus the game mode,
            // so a failure can be diagnosed from the log alone.
            check("the guards come for you",
                guards.stream().anyMatch(g -> g.getTarget() == p),
                guards.stream().map(g -> g.kind() + "->" + g.getTarget()
                    + " d=" + (int) g.distanceTo(p) + " noAi=" + g.isNoAi()).toList()
                    + " mode=" + p.gameMode.getGameModeForPlayer());
        }));

        // Kill her; she is worth 25 levels.
        step(200, () -> {});
        step(5, () -> server(p -> p.setGameMode(GameType.CREATIVE)));
        step(5, () -> server(p -> {
            // The guards are discarded before the blow so their protection cannot absorb it, and
            // 10000 damage makes the kill certain.
            p.removeAllEffects();
            for (var g : guards) g.discard();
            rikoAt = riko.position();
            // Back far enough that no orb is picked up before the check.
            p.connection.teleport(rikoAt.x + 40, rikoAt.y + 5, rikoAt.z, 0, 0);
            riko.hurtServer(p.level(), p.damageSources().playerAttack(p), 10000);
        }));
        step(5, () -> later(10, p -> {
            // Only orbs within 12 blocks are summed, and the total must equal the points for 25
            // levels exactly; the 60-block count is only for the log.
            int sum = 0;
            var near = p.level().getEntitiesOfClass(
                ExperienceOrb.class,
                new AABB(rikoAt, rikoAt).inflate(12));
            for (var o : near) sum += o.getValue();
            int any = p.level().getEntitiesOfClass(
                ExperienceOrb.class,
                new AABB(rikoAt, rikoAt).inflate(60)).size();
            check("she drops 25 levels", !riko.isAlive()
                && sum == CullingGames.points(25, 0f),
                sum + " / " + CullingGames.points(25, 0f) + " alive=" + riko.isAlive()
                    + " hp=" + riko.getHealth() + " removed=" + riko.getRemovalReason()
                    + " orbs60=" + any);
            check("the event is over",
                !StarVessel.get(p.level().getServer()).active(p.level().getGameTime()), "");
            // Removes every orb within 60 blocks so none is collected later.
            for (var o : p.level().getEntitiesOfClass(
                ExperienceOrb.class,
                new AABB(rikoAt, rikoAt).inflate(60))) o.discard();
        }));

        // A fresh vessel whose escort runs out after a second instead of being waited out.
        step(60, () -> {});
        step(5, () -> server(p -> {
            riko = StarVessel.spawn(p, 20, 30);
            // After 5 ticks her escort deadline and each guard's deadline are moved to 20 ticks
            // ahead. At 40 ticks all must be dead or removed, which leaves a 20-tick margin.
            Scheduler.later(5, () -> {
                long soon = p.level().getGameTime() + 20;
                riko.getPersistentData().putLong("jjk_escort_until", soon);
                guards = StarVessel.guards(riko);
                for (var g : guards) g.getPersistentData().putLong("jjk_escort_until", soon);
                Scheduler.later(40, () -> check("they leave after their day",
                    !riko.isAlive() && guards.stream().noneMatch(LivingEntity::isAlive),
                    guards.size() + " guards"));
            });
        }));
        step(80, () -> {});

        // ===== faction =====
        step(5, () -> command.accept("gamemode survival"));
        step(5, () -> server(p -> {
            ServerLevel level = p.level();
            var fs = Factions.get(level.getServer());
            // Factions outlive a run, so both players leave any faction first so that a rerun
            // starts clean; the fixed UUID makes the same fake ally return each run.
            if (fs.of(p.getUUID()) != null) fs.leave(p);
            ally = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("1b2c3d4e-0000-4000-8000-0000000a11e5"), "Ally"));
            if (fs.of(ally.getUUID()) != null) fs.leave(ally);
            ally.setPos(p.getX() + 2, p.getY(), p.getZ());
            check("found a faction", fs.create(p, "Test Clan")
                && fs.of(p.getUUID()) != null, "");
            // The ally is in no faction at this point, so a failed create can only come from the
            // name, which differs from the founder's only in case.
            check("names are unique", !fs.create(ally, "test clan"), "");
            // Short-circuit order: accept runs only if invite succeeded, and the alliance test
            // runs only if both did.
            check("invite and accept",
                fs.invite(p, ally) && fs.accept(ally, "Test Clan")
                    && Factions.allies(p, ally), "");
            // Allies' techniques cannot hurt each other.
            p.setHealth(20f);
            p.hurtServer(level, ModDamage.source(level, ModDamage.TECHNIQUE, ally, ally), 6);
            check("members' techniques can't hurt each other",
                p.getHealth() == 20f, p.getHealth());
            p.hurtServer(level, ModDamage.source(level, ModDamage.DOMAIN, ally, ally), 6);
            check("nor their domains", p.getHealth() == 20f, p.getHealth());
            // Log whether a plain attack from an ally lands, and whether Infinity is involved.
            boolean landed = p.hurtServer(level, level.damageSources().playerAttack(ally), 4);
            JJK.LOGGER.info("[B9] info fist landed={} hp={} infinity={}", landed, p.getHealth(),
                SorcererManager.data(p).hasTechnique("limitless"));
            check("fists still land", p.getHealth() < 20f, p.getHealth());
            // Health is restored so the next phase starts at full.
            p.setHealth(20f);
        }));
        step(10, () -> SorcererScreen.openOn("FACTION", null));
        step(40, () -> shot.accept("b9_faction"));

        // Ownership passes when the founder leaves; the last one out disbands it.
        step(5, () -> server(p -> {
            var fs = Factions.get(p.level().getServer());
            // The founder leaves while the ally remains, so ownership must pass to the ally. The
            // ally then invites the founder back, and sync runs for the founder before the faction
            // screen opens.
            fs.leave(p);
            check("founder leaving hands it on", fs.of(ally.getUUID()) != null
                && fs.of(ally.getUUID()).owner.equals(ally.getUUID())
                && fs.of(p.getUUID()) == null, "");
            fs.invite(ally, p);
            fs.sync(p);
        }));
        step(20, () -> SorcererScreen.openOn("FACTION", null));
        step(40, () -> shot.accept("b9_invite"));
        step(5, () -> server(p -> {
            var fs = Factions.get(p.level().getServer());
            // The ally is the only member left; once it leaves, a lookup by name must find
            // nothing. The forceload taken at the start is dropped here.
            fs.leave(ally);
            check("the last one out disbands it", fs.named("Test Clan") == null, "");
            command.accept("forceload remove all");
        }));
        step(5, () -> Minecraft.getInstance().gui.setScreen(null));
        step(20, () -> shot.accept("b9_done"));
    }

    /**
     * Holds only static state and a static entry point, so it is never instantiated.
     */
    private B9AutoTest() {}
}
