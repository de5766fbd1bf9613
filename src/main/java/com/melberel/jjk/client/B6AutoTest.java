/*
 * Queues a scripted in-game scenario of chat commands, server-side checks and screenshots, each
 * handed to the step sink with a delay, so they run in the order they are planned. plan or
 * planGrips must be called first, because they store the step and command sinks in static fields
 * that every queued lambda reads. World work goes through server(), which runs on the integrated
 * server thread with the first connected player and logs failures instead of rethrowing. Spawned
 * NPCs and the dodge counters live in static fields, so later steps can inspect what earlier steps
 * created.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.tenshadows.NueFlight;
import com.melberel.jjk.util.Scheduler;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * In-game screenshot checks: Maki's gear, speed and dodging, the NPC
 * tool grips and Panda's gorilla form, Nue as an air vehicle, and Megumi's
 * closed domain. Driven from the client; world changes run on the server thread.
 */
public final class B6AutoTest {
    /**
     * Delay-and-runnable sink that is null until plan or planGrips assigns it, so step() cannot be
     * used before then.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> command;

    private static void step(int delay, Runnable r) { step.accept(delay, r); }
    /**
     * Hands the first player in the server's list to the callback on the server thread; any
     * exception, including one from an empty player list, is logged as a failed step so later
     * queued steps still run.
     */
    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try { r.accept(server.getPlayerList().getPlayers().getFirst()); }
            catch (Exception e) { JJK.LOGGER.error("[B6] step failed", e); }
        });
    }
    /**
     * Only logs the outcome and never throws, so a FAIL line does not stop the rest of the
     * scenario.
     */
    private static void check(String what, boolean ok, Object detail) {
        JJK.LOGGER.info("[B6] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    private static SorcererNpc npc(
            ServerLevel level, NpcKind kind, Vec3 at, boolean still) {
        // BlockPos.containing floors each coordinate, for example x 14994.5 to 14994, so the spawn
        // lands on a whole block and setPos below restores the exact offset.
        var n = NpcSetup.type(kind).spawn(level, BlockPos.containing(at), EntitySpawnReason.COMMAND);
        n.setPos(at.x, at.y, at.z);
        // Disabling AI keeps the NPC in place for screenshots; callers that need movement or
        // targeting pass still as false or turn AI back on later.
        if (still) n.setNoAi(true);
        // Keeps spawned NPCs from despawning while the steps wait between checks.
        n.setPersistenceRequired();
        // Yaw 180 faces negative z, toward the player, because every caller places the NPC at a
        // higher z; body and head yaw are set too so the whole model turns.
        n.setYRot(180f);
        n.yBodyRot = 180f;
        n.yHeadRot = 180f;
        return n;
    }

    /**
     * Filled by spawn steps and read by later check steps, so each check assumes its spawn step
     * ran first.
     */
    private static SorcererNpc maki, naoya, panda, megumi;

    public static void plan(BiConsumer<Integer, Runnable> stepSink,
                            Consumer<String> cmd,
                            Consumer<String> shot) {
        // Both sinks are stored before the first step is queued, since every queued lambda reads
        // them through the static fields.
        step = stepSink;
        command = cmd;

        // A clean plateau at x=15k so nothing else interferes.
        step(5, () -> command.accept("gamemode survival"));
        step(5, () -> command.accept("time set day"));
        step(5, () -> command.accept("weather clear"));
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("tp @s 15000 100 15000 0 0"));
        // The longer delay lets the teleport finish first, because the tilde coordinates are
        // relative to the player; the fill lays a 31 by 31 grass floor from x-15 to x+15 and z-5
        // to z+25.
        step(60, () -> command.accept("fill ~-15 ~-1 ~-5 ~15 ~-1 ~25 grass_block"));
        // Clears 11 layers of air above the floor so terrain cannot block the NPCs or the camera.
        step(5, () -> command.accept("fill ~-15 ~ ~-5 ~15 ~10 ~25 air"));

        // ---- maki: the loaner set and the war ----
        step(10, () -> server(p -> {
            var level = p.level();
            maki = npc(level, NpcKind.MAKI, p.position().add(-6, 0, 6), true);
            naoya = npc(level, NpcKind.NAOYA, p.position().add(-3, 0, 6), true);
        }));
        step(20, () -> server(p -> {
            var held = maki.getMainHandItem();
            check("maki carries Playful Cloud", held.is(Gear.PLAYFUL_CLOUD.get()), held);
            check("maki is quicker",
                    maki.getAttribute(Attributes.MOVEMENT_SPEED)
                            .getBaseValue() >= 0.44,
                    maki.getAttribute(Attributes.MOVEMENT_SPEED)
                            .getBaseValue());
            check("maki and the zen'in are at war",
                    NpcRelations.hunts(maki, naoya)
                            && NpcRelations.hunts(naoya, maki), "");
            // Dodge sampling: restore health every hit so it measures maki, not health.
            maki.setNoAi(false);
            // Thirty samples 28 ticks apart; the last starts at 29*28 = 812, inside the 860 wait
            // queued below.
            for (int i = 0; i < 30; i++) {
                Scheduler.later(i * 28, () -> {
                    float before;
                    // Heal first so every sample starts from full health.
                    maki.position();
                    // Each sample starts from full health, so a 4-point hit always lowers health
                    // unless the damage is negated.
                    maki.setHealth(maki.getMaxHealth());
                    before = maki.getHealth();
                    // The hit is counted before hurtServer, so a hit that throws still counts
                    // toward the total.
                    hits[0]++;
                    maki.hurtServer(level(p), p.damageSources().playerAttack(p), 4f);
                    // A sample counts as a dodge only when health did not drop below the full
                    // value set just above.
                    if (maki.getHealth() >= before) dodged[0]++;
                });
            }
        }));
        step(5, () -> shot.accept("b6_maki")); // maki mid-dance
        // 860 covers the 812-tick spread of samples plus a margin for the last hit to resolve.
        step(860, () -> { }); // samples land over the next ~42s (x30 @28t)
        // The accepted band of 1 to 9 out of 30 brackets an expected 3 at 10% while allowing
        // random spread.
        step(5, () -> check("maki negates ~10% of plain hits", dodged[0] >= 1 && dodged[0] <= 9,
                dodged[0] + "/" + hits[0]));

        // ---- rare actives: the grip row and panda ----
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(10, () -> server(p -> {
            var level = p.level();
            // Pitch 10 tilts the view slightly downward onto the row.
            p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0f, 10f);
            NpcKind[] row = {NpcKind.NANAMI, NpcKind.NOBARA, NpcKind.YUTA,
                    NpcKind.TOJI, NpcKind.MAKI, NpcKind.NAOYA};
            for (int i = 0; i < row.length; i++) {
                // Offsets -6.5 + i*2.6 give -6.5, -3.9, -1.3, 1.3, 3.9, 6.5, so the six NPCs are
                // centred on the player.
                npc(level, row[i], p.position().add(-6.5 + i * 2.6, 0, 7), true);
            }
            panda = npc(level, NpcKind.PANDA, p.position().add(0, 0, 13), true);
        }));
        step(40, () -> shot.accept("b6_grips")); // the full row gripping their tools
        step(5, () -> server(p -> { // spook panda into gorilla
            panda.setNoAi(false);
            // Dropping Panda to 40% of max health with AI on is the trigger; the check runs 30
            // ticks later to give it time to react.
            panda.setHealth(panda.getMaxHealth() * 0.4f);
        }));
        step(30, () -> server(p -> check("panda goes gorilla", panda.isGorilla(),
                "hp=" + panda.getHealth())));
        step(5, () -> shot.accept("b6_gorilla"));

        // ---- nue: air call, ride, dismount melt ----
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("jjk technique @s ten_shadows"));
        step(5, () -> command.accept("jjk level @s 40"));
        step(10, () -> server(p -> {
            var d = SorcererManager.data(p);
            // CE is filled so the air call cannot fail for lack of energy.
            d.setCe(d.maxCe());
            // Rising 6 blocks puts the player in the air before the air call.
            p.connection.teleport(p.getX(), p.getY() + 6, p.getZ(), 0f, 0f);
        }));
        step(3, () -> server(p -> {
            NueFlight.airCall(p,
                    SorcererManager.data(p));
            JJK.LOGGER.info("[B6] info after call: vehicle={} grade={} ce={} nues={}",
                    p.getVehicle(), SorcererManager.data(p).grade(),
                    SorcererManager.data(p).ce(),
                    p.level().getEntitiesOfClass(Shikigami.class, p.getBoundingBox().inflate(6)).size());
        }));
        step(10, () -> Minecraft.getInstance().options
                .setCameraType(CameraType.THIRD_PERSON_BACK));
        step(30, () -> server(p -> {
            Entity vehicle = p.getVehicle();
            // Passes only when the vehicle is a carrier Shikigami and the rider hangs below it,
            // that is, rider y is less than Nue y.
            check("nue carries you", vehicle instanceof Shikigami s
                            && s.isCarrier() && p.getY() < s.getY(),
                    p.getVehicle() == null ? "not riding"
                            : "rider y " + p.getY() + " nue y " + p.getVehicle().getY());
        }));
        step(5, () -> shot.accept("b6_nue"));
        step(5, () -> Minecraft.getInstance().options
                .setCameraType(CameraType.FIRST_PERSON));
        step(5, () -> server(p -> p.stopRiding()));
        // After dismounting, no carrier Shikigami may remain within 10 blocks.
        step(10, () -> server(p -> check("nue melts away when you let go",
                p.level().getEntitiesOfClass(Shikigami.class, p.getBoundingBox().inflate(10),
                        Shikigami::isCarrier).isEmpty(), "")));

        // ---- domains: megumi's closed garden ----
        step(20, () -> server(p -> {
            var level = p.level();
            megumi = npc(level, NpcKind.MEGUMI, p.position().add(0, 0, 4), false);
            // A still zombie 4 blocks beyond Megumi gives her a target for the expansion.
            Zombie z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            z.setPos(megumi.getX(), megumi.getY(), megumi.getZ() + 4);
            z.setNoAi(true);
            level.addFreshEntity(z);
            megumi.setTarget(z);
            // Unlock the domain and fill CE so the expansion goes through.
            var d = megumi.getData(ModAttachments.SORCERER);
            d.setDomainUnlocked(true);
            d.setDomainCooldown(0);
            d.setCe(d.maxCe());
            // Expansion is attempted right after CE, cooldown and unlock are set, so none of them
            // can block it.
            DomainManager.tryExpand(megumi,
                    d.technique());
        }));
        step(20, () -> server(p -> {
            // domainOf yields null when no expansion happened, and the check reports that as none.
            var d = DomainManager.domainOf(megumi);
            check("npc megumi's domain is the closed garden",
                    d != null && d.spec.id.equals("chimera_shadow_garden")
                            && !d.spec.incomplete && d.spec.walls,
                    d == null ? "none" : d.spec.id);
            // Closing the domain keeps it from spilling into the final screenshot.
            if (d != null) DomainManager.close(d);
        }));
        step(60, () -> shot.accept("b6_done"));
    }

    /**
     * Single-element arrays let the scheduled lambdas update the counts; they are never reset, so
     * a second plan run in the same session adds to them.
     */
    private static final int[] dodged = new int[1];
    private static final int[] hits = new int[1];

    /** The tool-grip review: four Maki variants side by side, then a front view of the Nue ride. */
    public static void planGrips(BiConsumer<Integer, Runnable> stepSink,
                                 Consumer<String> cmd,
                                 Consumer<String> shot) {
        // planGrips rebinds the same static sinks, replacing whatever plan stored.
        step = stepSink;
        command = cmd;
        step(5, () -> cmd.accept("time set day"));
        step(5, () -> cmd.accept("weather clear"));
        step(5, () -> cmd.accept("kill @e[type=!player]"));
        step(10, () -> server(p -> {
            var level = p.level();
            p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0, 15);
            for (int i = 0; i < 4; i++) {
                // Offsets -3.9, -1.3, 1.3 and 3.9 centre the four Makis on the player.
                var m = npc(level, NpcKind.MAKI, p.position().add(-3.9 + i * 2.6, 0, 4), true);
                // Each copy stores its index 0 to 3 under jjk_maki_tool and has its main hand
                // emptied.
                m.getPersistentData().putInt("jjk_maki_tool", i);
                m.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
        }));
        step(40, () -> shot.accept("b6grip_front"));
        // The player moves to x+7, z+5 and yaw 90 faces negative x, looking down the row of Makis
        // from the side.
        step(5, () -> server(p -> p.connection.teleport(p.getX() + 7, p.getY(), p.getZ() + 5, 90, 15)));
        step(30, () -> shot.accept("b6grip_side"));
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("jjk technique @s ten_shadows"));
        step(5, () -> command.accept("jjk level @s 40"));
        step(10, () -> server(p -> {
            var d = SorcererManager.data(p);
            d.setCe(d.maxCe());
            // Raises the player 4 blocks so the air call starts off the ground.
            p.connection.teleport(p.getX(), p.getY() + 4, p.getZ(), 0f, 0f);
        }));
        step(3, () -> server(p -> NueFlight.airCall(
                p, SorcererManager.data(p))));
        // A front camera shows the rider and Nue facing the viewer.
        step(10, () -> Minecraft.getInstance().options
                .setCameraType(CameraType.THIRD_PERSON_FRONT));
        step(30, () -> shot.accept("b6grip_nue"));
        step(5, () -> Minecraft.getInstance().options
                .setCameraType(CameraType.FIRST_PERSON));
    }

    /**
     * Gives the ServerLevel that hurtServer needs, taken from the player's level.
     */
    private static ServerLevel level(ServerPlayer p) { return p.level(); }

    private B6AutoTest() { }
}
