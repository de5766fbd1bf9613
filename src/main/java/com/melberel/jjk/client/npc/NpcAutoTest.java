/*
 * Runs a scripted visual check of NPCs and cursed spirits. plan queues every action up front
 * through the step sink, and those actions later spawn entities on the integrated server, move a
 * flying player camera and ask for named screenshots and log lines. npc and curse both record each
 * entity in SPAWNED, so clear can discard a whole scene and the scenes can find their actors by
 * index in spawn order. view splits a camera move into a client step that sets the locked yaw and
 * pitch and a server step that teleports the player, and tick reapplies that rotation on every
 * client tick while lock is set.
 */
package com.melberel.jjk.client.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.technique.cursemanipulation.CurseManipulationTechnique;
import com.melberel.jjk.technique.cursemanipulation.CurseMount;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted client test for the NPC layer: spawns NPCs and cursed spirits,
 * moves a locked camera around them, takes screenshots and logs their state
 * from the server side.
 */
public final class NpcAutoTest {
    /**
     * Sinks handed in by plan. They must be set before any helper queues a step, because step
     * forwards to one of them straight away.
     */
    private static java.util.function.BiConsumer<Integer, Runnable> step;
    private static java.util.function.Consumer<String> shot;
    private static java.util.function.Consumer<String> command;
    /**
     * Entities of the current scene, in spawn order, filled by npc and curse on the server thread.
     * Scenes read it by index, which only works because each scene calls clear before it spawns
     * anything.
     */
    private static final java.util.List<Entity> SPAWNED = new java.util.ArrayList<>();
    /**
     * Rotation that tick forces onto the client player while lock is true. view's first step sets
     * it, and the final step queued by plan releases it.
     */
    private static float yaw, pitch;
    private static boolean lock;

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> stepSink,
                            java.util.function.Consumer<String> commandSink,
                            java.util.function.Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        command = commandSink;
        // The listener is in place before any step runs, and it does nothing until a view step
        // sets lock.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(NpcAutoTest::tick);

        step(5, () -> commandSink.accept("gamemode creative @s"));
        step(5, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            // Hide the HUD so the screenshots are clean.
            if (!Minecraft.getInstance().gui.hud.isHidden())
                Minecraft.getInstance().gui.hud.toggle();
        });

        // Each scene only queues steps here. Nothing spawns until the sink runs them, in this
        // order.
        portraits();
        hands();
        combos();
        toji();
        flight();
        fight();

        // The final steps release the camera lock, show the HUD again if it is hidden, and run a
        // last clear so no test entities stay in the world.
        step(5, () -> {
            lock = false;
            if (Minecraft.getInstance().gui.hud.isHidden())
                Minecraft.getInstance().gui.hud.toggle();
        });
        clear();
    }

    /**
     * Only queues the count and action on the sink set by plan. Nothing runs here.
     */
    private static void step(int d, Runnable r) {
        step.accept(d, r);
    }

    /**
     * Writes both the current rotation and the previous-tick fields (yRotO, xRotO), so frame
     * interpolation between them gives the same angle and a shot cannot catch a half-turned view.
     */
    private static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (!lock || mc.player == null)
            return;
        // Pin the client view so every screenshot keeps the requested framing.
        mc.player.setYRot(yaw);
        mc.player.yRotO = yaw;
        mc.player.setXRot(pitch);
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
    }

    private static void server(java.util.function.Consumer<ServerPlayer> r) {
        // Runs r on the integrated server's thread with the first connected player. This needs a
        // single-player world with one player in it. Spawning and teleports go through here
        // because they act on server-side entities.
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    /** Move the test camera: lock the rotation, then fly and teleport the
        player there. */
    private static void view(double x, double y, double z, float yw, float pt) {
        // The lock is set one step before the teleport, so tick already holds the new angles when
        // the player arrives.
        step(1, () -> {
            yaw = yw;
            pitch = pt;
            lock = true;
        });
        step(4, () -> server(p -> {
            // Flying is turned on and synced through onUpdateAbilities, so the player hovers at
            // the teleport height instead of dropping from the scene near y 200.
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            // An empty relative set makes position and angles absolute. The position is the
            // player's feet, so the eye ends up 1.62 higher, and the scenes subtract that when
            // they aim.
            p.teleportTo(p.level(), x, y, z, java.util.Set.of(), yw, pt, true);
        }));
    }

    private static void clear() {
        // Discards every recorded entity on the server thread and empties the list, so the next
        // scene's indices start again at 0.
        step(2, () -> server(p -> {
            SPAWNED.forEach(Entity::discard);
            SPAWNED.clear();
        }));
    }

    /** Spawn an NPC at y=200, optionally frozen with heavy slowness so it
        holds still for the shot. */
    private static SorcererNpc npc(ServerLevel level, NpcKind kind, double x, double z,
                                   float face, boolean frozen, boolean accessory) {
        SorcererNpc n = NpcSetup.type(kind).create(level, EntitySpawnReason.COMMAND);
        // The lowest UUID bit selects the alternate look (e.g. Gojo's glasses).
        long lsb = level.getRandom().nextLong();
        // Both halves come from the level random, and only bit 0 of the low half is forced. For
        // example, a low half ending in binary 0110 becomes 0111 with accessory and stays 0110
        // without it.
        n.setUUID(new UUID(level.getRandom().nextLong(),
                accessory ? lsb | 1L : lsb & ~1L));
        n.snapTo(x, 200, z, face, 0);
        n.setYHeadRot(face);
        n.setYBodyRot(face);
        // Slowness at amplifier 20 for 12000 ticks, with the ambient and visible flags off so no
        // effect particles show in the shot.
        if (frozen)
            n.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.SLOWNESS, 12000, 20, false, false));
        // Persistence keeps the entity from despawning during long scenes, and the SPAWNED entry
        // lets clear remove it.
        n.setPersistenceRequired();
        level.addFreshEntity(n);
        SPAWNED.add(n);
        return n;
    }

    /** Spawn a cursed spirit at y=200, optionally with its AI turned off. */
    private static CursedSpirit curse(ServerLevel level, SpiritKind kind, double x, double z,
                                      float face, boolean frozen) {
        CursedSpirit s = com.melberel.jjk.registry.ModEntities.spirit(kind)
                .create(level, EntitySpawnReason.COMMAND);
        s.snapTo(x, 200, z, face, 0);
        s.setYHeadRot(face);
        s.setYBodyRot(face);
        // Unlike npc, frozen here turns the AI off completely instead of slowing movement.
        s.setNoAi(frozen);
        s.setPersistenceRequired();
        level.addFreshEntity(s);
        SPAWNED.add(s);
        return s;
    }

    // -----------------------------------------------------------------

    private static void portraits() {
        // A null kind marks the Sukuna spirit portrait, and tag names the screenshots.
        record P(String tag, NpcKind kind, boolean accessory) {}
        java.util.List<P> cast = new java.util.ArrayList<>();
        // Every non-generic kind gets one portrait, and GRADE_2 is the only generic one kept. GOJO
        // gets a second entry with the accessory bit set.
        for (NpcKind k : NpcKind.values()) {
            if (k.isGeneric() && k != NpcKind.GRADE_2) continue;
            cast.add(new P(k.id, k, false));
            if (k == NpcKind.GOJO)
                cast.add(new P("gojo_glasses", k, true)); // shades
        }
        cast.add(new P("sukuna", null, false)); // marker: curse, not NPC
        for (var p : cast) {
            clear();
            // Each subject stands at (0.5, 200, 4.5) facing yaw 180, toward the cameras placed at
            // lower z that look roughly along yaw 0.
            step(4, () -> server(sp -> {
                if (p.kind() == null)
                    curse(sp.level(), SpiritKind.SUKUNA, 0.5, 4.5, 180f, true);
                else
                    npc(sp.level(), p.kind(), 0.5, 4.5, 180f, true, p.accessory());
            }));
            // Sukuna has no NpcKind height, so 1.8 is used.
            float h = p.kind() == null ? 1.8f : p.kind().height;
            // Feet y that puts the camera eye at 90% of the subject's height. With h = 1.8 this
            // gives 200 + 1.62 − 1.62 = 200.0, so the eye sits at 201.62.
            double eye = 200 + h * 0.9 - 1.62;
            // Body shot.
            view(0.5, 200 + h * 0.55 - 1.62 + 0.2, 0.5 - (p.kind() == NpcKind.PANDA ? 1.5 : 0), 0, 4);
            // Empty steps only wait before the shot is taken.
            step(16, () -> {});
            step(2, () -> shot.accept("npc5_" + p.tag() + "_body"));
            // Face close-up at eye level.
            view(0.5, eye, 3.0 - (p.kind() == NpcKind.PANDA ? 0.6 : 0), 0, 0);
            step(10, () -> {});
            step(2, () -> shot.accept("npc5_" + p.tag() + "_face"));
            // Three-quarter view.
            view(-0.6, eye, 3.4 - (p.kind() == NpcKind.PANDA ? 0.6 : 0), -40, 0);
            step(10, () -> {});
            step(2, () -> shot.accept("npc5_" + p.tag() + "_34"));
            // Idle poses.
            view(-1.6, 200 + h * 0.55 - 1.62, 1.4, -35, 6);
            // Two shots some ticks apart, so the idle animation shows.
            step(50, () -> {});
            step(2, () -> shot.accept("npc5_" + p.tag() + "_idle_a"));
            step(60, () -> {});
            step(2, () -> shot.accept("npc5_" + p.tag() + "_idle_b"));
        }
    }

    // -----------------------------------------------------------------

    private static void hands() {
        NpcKind[] who = {NpcKind.YUJI, NpcKind.TODO, NpcKind.GOJO, NpcKind.NOBARA};
        clear();
        // A row of four at x = −2.5, −0.5, 1.5 and 3.5 on z 5.5, all facing the camera.
        step(4, () -> server(sp -> {
            for (int i = 0; i < who.length; i++)
                npc(sp.level(), who[i], -2.5 + i * 2.0, 5.5, 180f, true, false);
        }));
        view(-1.0, 200.4, 1.0, 20, 8); // wide row
        step(20, () -> { // flames on every hand
            // Runs on the client thread but uses the ids of the server entities, which their
            // client copies share.
            for (var e : SPAWNED)
                com.melberel.jjk.client.fx.HandFlames.debugHeat(e.getId(), 1f, 400);
        });
        step(30, () -> shot.accept("npc5_hands_0"));
        // Trigger the first fist swing on every NPC.
        step(1, () -> server(sp -> {
            for (var e : SPAWNED)
                if (e instanceof SorcererNpc n)
                    n.triggerAnim("action", "fist1");
        }));
        step(3, () -> shot.accept("npc5_hands_1"));
        // Back view.
        view(1.5, 200.4, 8.5, 160, 8);
        step(10, () -> shot.accept("npc5_hands_back"));
    }

    // -----------------------------------------------------------------

    /** Seven NPCs in one row, each swinging its own weapon style's combo;
        axe and hammer have two swings, the others three. Four shots per
        swing. */
    private static void combos() {
        NpcKind[] who = {NpcKind.YUTA, NpcKind.MAKI, NpcKind.NANAMI, NpcKind.NOBARA,
                NpcKind.YUJI, NpcKind.PANDA, NpcKind.MEGUMI};
        // style[i] belongs to who[i] and matches SPAWNED index i, because clear empties the list
        // and the NPCs spawn in array order.
        String[] style = {"sword", "spear", "axe", "hammer", "fist", "fist", "fist"};
        clear();
        step(4, () -> server(sp -> {
            // x runs from −6.5 in steps of 2.2 up to 6.7.
            for (int i = 0; i < who.length; i++)
                npc(sp.level(), who[i], -6.5 + i * 2.2, 5.5, 180f, true, false);
        }));
        view(-2.0, 200.6, -1.5, 20, 8);
        step(20, () -> {});
        for (int swing = 1; swing <= 3; swing++) {
            int s = swing;
            step(1, () -> server(sp -> {
                // Animations are named by style plus swing number, such as sword3. Axe and hammer
                // stop at 2, so on swing 3 NANAMI and NOBARA stay idle while the other five swing.
                for (int i = 0; i < SPAWNED.size(); i++)
                    if (SPAWNED.get(i) instanceof SorcererNpc n
                            && s <= (style[i].equals("axe") || style[i].equals("hammer") ? 2 : 3))
                        n.triggerAnim("action", style[i] + s);
            }));
            // Four shots three counts apart, then a pause of 10 before the next swing.
            for (int f = 0; f < 4; f++) {
                int ff = f;
                step(3, () -> shot.accept("npc5_combo" + s + "_" + ff));
            }
            step(10, () -> {});
        }
    }

    // -----------------------------------------------------------------

    private static void toji() {
        clear();
        step(4, () -> server(sp -> {
            // The victim is slowed in place; Toji is free to act.
            SorcererNpc victim = npc(sp.level(), NpcKind.GRADE_1, 0.5, 8.5, 180f, true, false);
            SorcererNpc t = npc(sp.level(), NpcKind.TOJI, 0.5, 16.5, 180f, false, false);
            t.addGrudge(victim, 1200);
            t.setTarget(victim);
        }));
        view(-5.5, 201.5, 6.0, -60, 12); // both in frame
        // Grudge and target are set again just before forceAmbush, 20 counts after spawning. The
        // logged distance records how far apart the two were when the ambush was forced.
        step(20, () -> server(sp -> {
            // Force Toji's ambush on the victim.
            if (SPAWNED.size() > 1 && SPAWNED.get(1) instanceof SorcererNpc t
                    && SPAWNED.get(0) instanceof SorcererNpc v) {
                t.addGrudge(v, 1200);
                t.setTarget(v);
                t.forceAmbush();
                JJK.LOGGER.info("[AutoTest] NPC5 toji ambush forced, dist {}", t.distanceTo(v));
            }
        }));
        for (int f = 0; f < 10; f++) {
            int ff = f;
            step(2, () -> shot.accept("npc5_toji_tp_" + ff));
        }
        // Logs both positions afterwards, so they can be compared with the starting spots at z 8.5
        // and 16.5.
        step(2, () -> server(sp -> {
            if (SPAWNED.size() > 1)
                JJK.LOGGER.info("[AutoTest] NPC5 toji now at {} victim at {}",
                        SPAWNED.get(1).position(), SPAWNED.get(0).position());
        }));
    }

    // -----------------------------------------------------------------

    private static void flight() {
        clear();
        // Gojo against a frozen Jogo; his flight is forced with debugAir.
        step(4, () -> server(sp -> {
            // Gojo is index 0 and free to act, and Jogo is index 1 with its AI off.
            SorcererNpc g = npc(sp.level(), NpcKind.GOJO, 0.5, 6.5, 180f, false, false);
            CursedSpirit j = curse(sp.level(), SpiritKind.JOGO, 0.5, 16.5, 180f, true);
            g.addGrudge(j, 1200);
            g.setTarget(j);
        }));
        // debugAir comes 30 counts after spawning, when Gojo already has Jogo as his target.
        step(30, () -> server(sp -> {
            if (SPAWNED.getFirst() instanceof SorcererNpc g)
                g.flight().debugAir(600);
        }));
        view(-8.0, 203, 2.0, -40, -6); // looking up
        for (int i = 0; i < 6; i++) {
            int n = i;
            step(15, () -> shot.accept("npc5_gojo_fly_" + n));
        }
        // The cast to Mob relies on index 0 still being Gojo.
        step(2, () -> server(sp -> JJK.LOGGER.info("[AutoTest] NPC5 gojo flying={} y={}",
                CursedFlight.isMobFlying((net.minecraft.world.entity.Mob) SPAWNED.getFirst()),
                SPAWNED.getFirst().getY())));
        clear();
        // Geto summons a mount and steers it upward.
        step(4, () -> server(sp ->
                npc(sp.level(), NpcKind.GETO, 0.5, 8.5, 180f, false, false)));
        // The mount from summonMount is never added to SPAWNED, so clear does not discard it. It
        // is handed to dismissMount at the end of this scene instead. The steer point is six
        // blocks straight above Geto's spawn.
        step(10, () -> server(sp -> {
            var m = CurseManipulationTechnique.summonMount(
                    (SorcererNpc) SPAWNED.getFirst());
            JJK.LOGGER.info("[AutoTest] NPC5 geto mount {}", m);
            CurseMount.steer((SorcererNpc) SPAWNED.getFirst(), new Vec3(0.5, 206, 8.5));
        }));
        view(-7.0, 203, 0, -40, -10); // looking up
        for (int i = 0; i < 4; i++) {
            int n = i;
            step(15, () -> shot.accept("npc5_geto_mount_" + n));
        }
        step(2, () -> server(sp -> CurseMount.dismissMount(
                (SorcererNpc) SPAWNED.getFirst())));
    }

    // -----------------------------------------------------------------

    private static void fight() {
        // Yuji against a horned curse; both sides' state is logged every
        // four shots.
        clear();
        step(4, () -> server(sp -> {
            // Yaw −90 faces +x and yaw 90 faces −x, so the two start six blocks apart, facing each
            // other.
            SorcererNpc y = npc(sp.level(), NpcKind.YUJI, -2.5, 8.5, -90, false, false);
            CursedSpirit c = curse(sp.level(), SpiritKind.HORNED_CURSE, 3.5, 8.5, 90, false);
            y.setTarget(c);
            c.setTarget(y);
        }));
        view(0.5, 201.5, 1.0, 0, 12); // both in frame
        for (int i = 0; i < 16; i++) {
            int n = i;
            step(8, () -> shot.accept("npc5_fight_" + n));
            // The check i % 4 == 3 logs after shots 3, 7, 11 and 15, which makes four logs in all.
            if (i % 4 == 3)
                step(1, () -> server(sp -> {
                    if (SPAWNED.size() > 1
                            && SPAWNED.get(0) instanceof SorcererNpc y
                            && SPAWNED.get(1) instanceof net.minecraft.world.entity.Mob c)
                        JJK.LOGGER.info("[AutoTest] NPC5 fight yuji hp={} swinging={} | curse hp={}/{}",
                                y.getHealth(), y.combat().swinging(),
                                c.getHealth(), c.getMaxHealth());
                }));
        }

        // Panda starts at 45% health against a cyclops; the log reports
        // whether he switched to gorilla form.
        clear();
        step(4, () -> server(sp -> {
            SorcererNpc pd = npc(sp.level(), NpcKind.PANDA, -2.5, 8.5, -90, false, false);
            CursedSpirit c = curse(sp.level(), SpiritKind.CYCLOPS, 3.5, 8.5, 90, false);
            // Health starts at 45% of the maximum, for example 18 of 40. The later log reads
            // isGorilla and attack damage to show whether the form changed.
            pd.setHealth(pd.getMaxHealth() * 0.45f);
            pd.addGrudge(c, 1200);
            pd.setTarget(c);
        }));
        view(0.5, 201.5, 0.5, 0, 12);
        for (int i = 0; i < 5; i++) {
            int n = i;
            step(16, () -> shot.accept("npc5_gorilla_" + n));
        }
        step(1, () -> server(sp -> {
            // Index 1 is the cyclops, and this log runs after five shots 16 counts apart.
            if (SPAWNED.getFirst() instanceof SorcererNpc pd
                    && SPAWNED.get(1) instanceof net.minecraft.world.entity.Mob c)
                JJK.LOGGER.info("[AutoTest] NPC5 panda gorilla={} dmg={} | cyclops hp={}/{}",
                        pd.isGorilla(), pd.getAttributeValue(
                                net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE),
                        c.getHealth(), c.getMaxHealth());
        }));

        // Yuta against a stone oni; CE, toggles and moves on cooldown are
        // logged after each shot.
        clear();
        step(4, () -> server(sp -> {
            SorcererNpc y = npc(sp.level(), NpcKind.YUTA, -3.5, 8.5, -90, false, false);
            CursedSpirit c = curse(sp.level(), SpiritKind.STONE_ONI, 4.5, 8.5, 90, false);
            y.addGrudge(c, 1200);
            y.setTarget(c);
        }));
        view(0.5, 202, 0.0, 0, 14);
        for (int i = 0; i < 6; i++) {
            int n = i;
            step(20, () -> shot.accept("npc5_yuta_fight_" + n));
            // Only move keys whose cooldown is above zero are listed.
            step(1, () -> server(sp -> {
                if (SPAWNED.getFirst() instanceof SorcererNpc y) {
                    var d = y.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
                    JJK.LOGGER.info("[AutoTest] NPC5 yuta ce={} toggles={} cooldowns={}",
                            d.ce(), d.toggles(), d.allMoves().stream()
                                    .filter(r -> d.cooldown(r.key()) > 0)
                                    .map(com.melberel.jjk.technique.MoveRef::key).toList());
                }
            }));
        }

        // Gojo against the first spirit kind; logs the restraint value.
        clear();
        step(4, () -> server(sp -> {
            SorcererNpc g = npc(sp.level(), NpcKind.GOJO, -2.5, 8.5, -90, false, false);
            // values()[0] is whichever SpiritKind is declared first. The restraint is logged in
            // the spawn step, before either entity has acted.
            CursedSpirit c = curse(sp.level(), SpiritKind.values()[0], 3.5, 8.5, 90, false);
            g.setTarget(c);
            JJK.LOGGER.info("[AutoTest] NPC5 gojo vs {} restraint={}", c.kind(),
                    MobSorcery.restraint(g, g.getData(com.melberel.jjk.registry.ModAttachments.SORCERER), c));
        }));
        for (int i = 0; i < 4; i++) {
            int n = i;
            step(20, () -> shot.accept("npc5_gojo_restraint_" + n));
        }
    }

    /**
     * All state is static, so the class is never instantiated.
     */
    private NpcAutoTest() {}
}
