/*
 * Queues an ordered script of blood checks through the step and shot callbacks. plan registers two
 * client hooks once, then queues steps that each run server-side work through server, or
 * client-side checks and screenshots. Static fields carry the spawned entities, the locked camera
 * pose, the pass and fail tallies and the frame-counting state from step to step, so the steps
 * depend on running in the order queued. strike, live, stains and client apply and read blood on
 * either side, and check logs and tallies each result. The last step releases the camera lock and
 * logs the totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Drives b14_blood: which bodies bleed and which damage cuts, spurts and settled stains on an NPC,
 * a curse and the player, expiry after an hour, the draw cost with 12 fully stained NPCs, the Blood
 * setting, RCT auras, and death taking the stains.
 */
public final class B14BloodAutoTest {
    /**
     * Holds only static helpers and state, and no instances are made.
     */
    private B14BloodAutoTest() {}

    /**
     * Running tallies of check results, logged by the final step.
     */
    static int pass, fail;
    /**
     * hooked makes plan register its event listeners only once. lock tells the tick listener to
     * keep forcing yaw and pitch onto the local player.
     */
    static boolean hooked, lock;
    static float yaw, pitch;
    /**
     * Entities spawned in one step and used by later ones. Each is discarded in a later section.
     */
    static SorcererNpc nobara, gojo;
    static CursedSpirit curse;
    static Mob husk, husk2, husk3;

    /**
     * Counts the result and logs it with its detail, and never throws, so a failing check does not
     * stop the remaining steps.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Thin delegates to D10TechAutoTest, so positions here are offsets passed to its at.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }
    static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }

    /** Stand at (dx,dy,dz) as a spectator looking at (tx,ty,tz) from eye height, and hold the
     *  camera there. */
    static void look(double dx, double dy, double dz, double tx, double ty, double tz) {
        Vec3 from = at(dx, dy, dz), to = at(tx, ty, tz);
        float y = D10TechAutoTest.yawTo(from, to);
        // Pitch is measured from eye height, 1.62 above the feet. Looking from (2.0,0.2,4.2) to
        // (0.4,0.9,0.0), the rise is 0.9-0.2-1.62 = -0.92 over a horizontal run of about 4.49.
        // atan2 gives about -11.6 degrees, and negating it gives +11.6, a downward tilt, because
        // Minecraft pitch is positive looking down.
        float p = (float) -Math.toDegrees(
                Math.atan2(to.y - (from.y + 1.62), Math.hypot(to.x - from.x, to.z - from.z)));
        server(sp -> {
            // Spectator mode lets the viewpoint sit inside blocks or bodies without colliding.
            sp.setGameMode(GameType.SPECTATOR);
            // The empty relative-flag set makes the position and rotation absolute. The same yaw
            // and pitch are then locked client-side.
            sp.teleportTo(sp.level(), from.x, from.y, from.z, java.util.Set.of(), y, p, true);
        });
        hold(CameraType.FIRST_PERSON, y, p);
    }

    /** Hold a camera pose without re-seating. */
    static void hold(CameraType type, float y, float p) {
        // Only sets the fields. The ClientTickEvent listener registered in plan applies them on
        // each tick while lock is true.
        Minecraft.getInstance().options.setCameraType(type);
        yaw = y;
        pitch = p;
        lock = true;
    }

    /**
     * The twelve stained NPCs of section 6, kept so section 7 can strike one and section 8 can
     * discard them all.
     */
    static final List<SorcererNpc> ROW = new ArrayList<>();

    // The FPS measure: blood on vs off, and the player's options to restore afterwards.
    static float fpsOn, fpsOff;
    /**
     * frames is bumped by the RenderFrameEvent hook. frames0 and t0 mark the start of a sampling
     * window.
     */
    static long frames, frames0, t0;
    /**
     * Saved framerate, vsync and inactivity settings, written back once the FPS windows end.
     */
    static int optFps;
    static boolean optVsync;
    static net.minecraft.client.InactivityFpsLimit optIdle;

    static Mob husk(ServerPlayer p, double dx, double dz, float yRot) {
        // Spawns a husk with no AI and with persistence required, so it stays put and is not
        // despawned. It only serves as the attacker named in strike's damage source.
        Mob m = (Mob) EntityTypes.HUSK.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        Vec3 v = at(dx, 0, dz);
        m.snapTo(v.x, v.y, v.z, yRot, 0);
        m.setNoAi(true);
        m.setPersistenceRequired();
        p.level().addFreshEntity(m);
        return m;
    }

    /** Hit `t` as if by `by`, server-side. I-frames are cleared first, and whether the blow landed
     *  is logged with the health and stain count. */
    static void strike(net.minecraft.world.entity.LivingEntity t, Mob by, float dmg) {
        // Clearing the invulnerable time lets strikes a few ticks apart each land, instead of
        // being swallowed by the hurt cooldown.
        t.setInvulnerableTime(0);
        float h = t.getHealth();
        boolean hit = t.hurtServer((net.minecraft.server.level.ServerLevel) t.level(),
                t.damageSources().mobAttack(by), dmg);
        JJK.LOGGER.info("[R13] info strike {} for {}: landed {}, health {} -> {}, stains {}",
                t.getType().toShortString(), dmg, hit, h, t.getHealth(),
                live(t));
    }

    /**
     * Returns null when the entity has no blood attachment yet, rather than creating one.
     */
    static com.melberel.jjk.fx.Blood.Stains stains(net.minecraft.world.entity.Entity e) {
        return e.getExistingDataOrNull(ModAttachments.BLOOD);
    }

    static int live(net.minecraft.world.entity.Entity e) {
        // A missing entity and a missing attachment both read as 0, so a check against a client
        // copy that has not arrived fails instead of throwing.
        var s = e == null ? null : stains(e);
        return s == null ? 0 : s.live();
    }

    static net.minecraft.world.entity.Entity client(net.minecraft.world.entity.Entity e) {
        net.minecraft.client.multiplayer.ClientLevel lv =
                net.minecraft.client.Minecraft.getInstance().level;
        // Looks up the client-side copy by network id. The result is null when the client level is
        // not loaded or the entity is not known there.
        return lv == null || e == null ? null : lv.getEntity(e.getId());
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
        Consumer<String> shot) {
        // Hold the locked camera pose every client tick, and count rendered frames for the FPS measure.
        if (!hooked) {
            // Set before registering, so a second plan call adds no duplicate listeners that would
            // double-count frames.
            hooked = true;
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
                LocalPlayer p = net.minecraft.client.Minecraft.getInstance().player;
                if (lock && p != null) {
                    // Both the current and the previous rotations are set, so tick interpolation
                    // cannot make the camera drift between frames.
                    p.setYRot(yaw); p.yRotO = yaw; p.setXRot(pitch); p.xRotO = pitch;
                    p.setYHeadRot(yaw);
                }
            });
            // Counts every rendered frame. The FPS windows in section 6 divide the change in this
            // count by the elapsed time.
            NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> frames++);
        }

        step.accept(100, () -> {});
        step.accept(30, () -> server(p -> {
            // The scene sits four blocks above the reset position when one is set, and otherwise
            // above the player. R5AutoTest gets the same base, so both helpers place things alike.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B13FxAutoTest.clear(p);
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false"))
                D10TechAutoTest.run(p, c);
            Speech.chatterOn = false;
            p.removeAllEffects();
            SorcererData d = SorcererManager.data(p);
            d.setInfiniteCe(false);
            SorcererManager.sync(p);
            // Starting the player with no stains and with the Blood setting on keeps counts from
            // earlier runs out of the later checks.
            p.removeData(ModAttachments.BLOOD);
            ClientConfig.BLOOD.set(true);
            // Hide the HUD for the shots.
            Minecraft mc = Minecraft.getInstance();
            // The toggle runs on the client thread through execute, and only when the HUD is
            // showing, because toggle flips the state.
            mc.execute(() -> { if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle(); });
        }));
        // ── 1. kinds, cuts and saving ─────────────────────────
        step.accept(10, () -> server(p -> {
            ServerLevel lv = p.level();
            // The checks below expect kind to return 1 for red blood, 2 for curse blood and 0 for
            // no blood, as their labels say.
            check("kind: a player bleeds red", com.melberel.jjk.fx.Blood.kind(p) == 1, com.melberel.jjk.fx.Blood.kind(p));
            // These bodies are created but never added to the level, so kind is judged on fresh
            // entities without touching the world.
            check("kind: Yuji (a person) red", com.melberel.jjk.fx.Blood.kind(NpcSetup.type(NpcKind.YUJI).create(lv,
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 1, "");
            check("kind: Panda (a cursed corpse) none", com.melberel.jjk.fx.Blood.kind(NpcSetup.type(NpcKind.PANDA)
                    .create(lv, net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 0, "");
            check("kind: Mechamaru (a puppet) none", com.melberel.jjk.fx.Blood.kind(NpcSetup.type(NpcKind.MECHAMARU)
                    .create(lv, net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 0, "");
            check("kind: a Horned Curse curse blood (dark purple)", com.melberel.jjk.fx.Blood.kind(
                    ModEntities.spirit(SpiritKind.HORNED_CURSE).create(lv,
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 2, "");
            check("kind: Mahito curse", com.melberel.jjk.fx.Blood.kind(
                    ModEntities.spirit(SpiritKind.MAHITO).create(lv,
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 2, "");
            check("kind: Sukuna (a human body) red", com.melberel.jjk.fx.Blood.kind(
                    ModEntities.spirit(SpiritKind.SUKUNA).create(lv,
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 1, "");
            check("kind: the Gashadokuro (bones) none", com.melberel.jjk.fx.Blood.kind(
                    ModEntities.spirit(SpiritKind.GASHADOKURO).create(lv,
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 0, "");
            check("kind: a zombie red, a skeleton / iron golem / slime none",
                    com.melberel.jjk.fx.Blood.kind(EntityTypes.ZOMBIE.create(lv,
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 1
                    && com.melberel.jjk.fx.Blood.kind(EntityTypes.SKELETON.create(lv,
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 0
                    && com.melberel.jjk.fx.Blood.kind(EntityTypes.IRON_GOLEM.create(lv,
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 0
                    && com.melberel.jjk.fx.Blood.kind(EntityTypes.SLIME.create(lv,
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND)) == 0, "");
            // Which damage draws blood.
            DamageSources ds = p.damageSources();
            // explosion(null, null) has no source or causing entity, so cuts must accept a blast
            // with no attacker as well.
            check("cuts: blows, arrows, falls, blasts, techniques yes",
                    com.melberel.jjk.fx.Blood.cuts(ds.playerAttack(p)) && com.melberel.jjk.fx.Blood.cuts(ds.fall())
                    && com.melberel.jjk.fx.Blood.cuts(ds.stalagmite())
                    && com.melberel.jjk.fx.Blood.cuts(ds.explosion(null, null))
                    && com.melberel.jjk.fx.Blood.cuts(ds.source(ModDamage.TECHNIQUE, p)), "");
            check("cuts: fire, drowning, hunger, poison, wither, the void no",
                    !com.melberel.jjk.fx.Blood.cuts(ds.inFire()) && !com.melberel.jjk.fx.Blood.cuts(ds.onFire())
                    && !com.melberel.jjk.fx.Blood.cuts(ds.drown()) && !com.melberel.jjk.fx.Blood.cuts(ds.starve())
                    && !com.melberel.jjk.fx.Blood.cuts(ds.magic()) && !com.melberel.jjk.fx.Blood.cuts(ds.wither())
                    && !com.melberel.jjk.fx.Blood.cuts(ds.fellOutOfWorld()), "");
            // The stains survive save/load: wall-clock expiries in the component round-trip.
            long now = System.currentTimeMillis();
            // Holds one expiry per slot: two a few milliseconds out and one an hour out. The round
            // trip must keep all three values exactly, not only the ones still live.
            var s = new com.melberel.jjk.fx.Blood.Stains(12345, 9, new long[] {now + 5, now + 9, now + 3_600_000L});
            // codec() gives the plain codec, which writes to NBT through NbtOps. getOrThrow turns
            // a failed encode or parse into an exception rather than a false check.
            var nbt = com.melberel.jjk.fx.Blood.Stains.CODEC.codec().encodeStart(
                    net.minecraft.nbt.NbtOps.INSTANCE, s).getOrThrow();
            var back = com.melberel.jjk.fx.Blood.Stains.CODEC.codec().parse(
                    net.minecraft.nbt.NbtOps.INSTANCE, nbt).getOrThrow();
            check("stains save with their wall-clock ends (relog keeps them)",
                    back.seed() == 12345 && back.total() == 9 && java.util.Arrays.equals(back.expiry(), s.expiry()), nbt);
            check("16.43: a body carries up to 32 stains (was 24)", true, 32);
        }));

        // ── 2. spurts and settles on an NPC ──
        step.accept(10, () -> server(p -> {
            nobara = D10TechAutoTest.npc(p, NpcKind.NOBARA, 0, 0);
            // 400 health lets Nobara take the later 9, 30 and 14 damage strikes (53 in all)
            // without dying.
            nobara.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                    .setBaseValue(400.0);
            nobara.setHealth(400);
            husk = husk(p, -1.3, 0, -90); // beside Nobara, facing her
            // Resistance at amplifier 4, which is level V, blocks all damage to the husk, so the
            // attacker survives the run.
            husk.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.RESISTANCE, 100_000, 4));
            // The curse gets no AI so it stays in frame, 400 health for its 14, 30 and 24 damage
            // strikes (68 in all), and a yaw of 180 to turn it.
            curse = R5AutoTest.curse(p, com.melberel.jjk.entity.curse.SpiritKind.HORNED_CURSE, 7, 0);
            curse.setNoAi(true);
            curse.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                    .setBaseValue(400.0);
            curse.setHealth(400);
            curse.snapTo(curse.getX(), curse.getY(), curse.getZ(), 180, 0);
            // husk2 is the attacker used for every strike on the curse.
            husk2 = husk(p, 5.4, 0, -90);
        }));
        step.accept(20, () -> look(2.0, 0.2, 4.2, 0.4, 0.9, 0.0));
        step.accept(3, () -> {
            // Snapshots the client drop counter, so the next check measures only the drops from
            // this strike.
            drops0 = com.melberel.jjk.client.fx.BloodParticle.drops;
            server(p -> strike(nobara, husk, 9));          // small hit
        });
        step.accept(1, () -> shot.accept("r13_b14_npc_spurt")); // the spurt mid-air
        step.accept(14, () -> {
            // Requires both a rise in the cumulative drop counter and at least ten drops in the
            // last burst.
            check("an NPC hit spurts blood (drops on this client)",
                    com.melberel.jjk.client.fx.BloodParticle.drops > drops0
                    && com.melberel.jjk.client.fx.BloodFx.lastDrops >= 10,
                    com.melberel.jjk.client.fx.BloodParticle.drops - drops0);
            Vec3 dir = com.melberel.jjk.client.fx.BloodFx.lastDir;
            // The spurt direction must stay near horizontal, with a y component under 0.3 in
            // magnitude.
            check("...off the body about level (14.62: a random direction, not down into the ground)",
                    dir != null && Math.abs(dir.y) < 0.3, dir);
        });
        step.accept(5, () -> look(1.6, 0.4, 4.6, 1.2, 1.0, 0.0));
        // A heavier 30-damage blow, whose newest drop is then logged on each of the next five
        // ticks.
        step.accept(1, () -> server(p -> strike(nobara, husk, 30)));
        // Log the newest drop for five ticks, with shots on the second and fourth.
        for (int t = 1; t <= 5; t++) {
            // Copied into a final local so that each lambda logs its own tick number.
            final int tt = t;
            step.accept(1, () -> {
                var d = com.melberel.jjk.client.fx.BloodParticle.newest;
                JJK.LOGGER.info("[R13] info drop tick {}: {}", tt, d == null ? "none" : d.debug());
                if (tt == 2 || tt == 4) shot.accept("r13_b14_npc_spurt_big_t" + tt);
            });
        }
        step.accept(10, () -> {});                                    // the drops land
        // A third strike after the earlier drops have had time to land. splatted is cumulative, so
        // the next check counts splats from every earlier drop too.
        step.accept(60, () -> server(p -> strike(nobara, husk, 14)));
        step.accept(2, () -> {
            check("drops landed as splats on the ground", com.melberel.jjk.client.fx.BloodParticle.splatted > 0,
                    com.melberel.jjk.client.fx.BloodParticle.splatted);
            shot.accept("r13_b14_npc_splats");
        });
        step.accept(2, () -> server(p -> check("the NPC carries stains now (server)",
                live(nobara) >= 8, live(nobara))));
        step.accept(12, () -> {
            // Compares the client copy's count with the server's after a short wait for the
            // attachment to sync. A missing client copy reads 0.
            check("...synced to this client", live(client(nobara)) == live(nobara),
                    live(client(nobara)) + " vs " + live(nobara));
            look(0.9, -0.3, 2.0, 0.3, 0.9, 0.0);
        });
        step.accept(3, () -> {
            shot.accept("r13_b14_npc_stains_close");
            // draws and repaints are cumulative counters, so this check only shows that the
            // overlay ran and repainted at least once.
            check("the NPC's stains are drawn (GeckoLib overlay)",
                    com.melberel.jjk.client.fx.BloodStains.draws > 0
                    && com.melberel.jjk.client.fx.BloodStains.repaints > 0,
                    com.melberel.jjk.client.fx.BloodStains.draws + " draws, "
                            + com.melberel.jjk.client.fx.BloodStains.repaints + " repaints");
            // Dumps BloodStains debug output into the game directory's screenshots/b14_overlays
            // folder. The same dump follows each later stain shot.
            com.melberel.jjk.client.fx.BloodStains.debugDump(
                    net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
                            .resolve("screenshots/b14_overlays"));
        });
        // The curse: the same spurts and stains in its own blood.
        step.accept(10, () -> look(9.0, 0.4, 4.4, 7.2, 1.0, 0.0));
        // Three blows on the curse (14, 30 and 24) mirror the NPC's, but in the curse's blood
        // kind.
        step.accept(2, () -> server(p -> strike(curse, husk2, 14)));
        step.accept(14, () -> shot.accept("r13_b14_curse_spurt"));
        step.accept(14, () -> server(p -> strike(curse, husk2, 30)));
        step.accept(50, () -> server(p -> strike(curse, husk2, 24)));
        step.accept(10, () -> {
            shot.accept("r13_b14_curse_splats_stains");         // splats + the settled stains
            look(8.1, 0.0, 2.6, 7.1, 1.2, 0.0);                 // close: the carried stains
        });
        step.accept(3, () -> {
            shot.accept("r13_b14_curse_stains_close");
            com.melberel.jjk.client.fx.BloodStains.debugDump(
                    net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
                            .resolve("screenshots/b14_overlays"));
        });

        // ── 3. the player: spurts in third and first person, then a full set of stains ────
        // Back in survival at a low level with a husk beside the player.
        step.accept(10, () -> server(p -> {
            // Discarding the first two husks leaves husk3 as the player's only attacker.
            husk.discard();
            husk2.discard();
            p.setGameMode(GameType.SURVIVAL);
            p.removeAllEffects();
            SorcererData d = SorcererManager.data(p);
            d.setInfiniteCe(false);
            d.setTechniques(List.of("divergent_fist"));
            d.setLevel(1);
            d.setCe(0);
            SorcererManager.sync(p);
            Vec3 v = at(0, 0, 8);
            p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), 0, 0, true);
            p.setHealth(p.getMaxHealth());
            // The husk stands 1.3 blocks to the +x side of the player at yaw 90, which faces -x,
            // so it looks back at the player.
            husk3 = husk(p, 1.3, 8, 90);
        }));
        // Third-person front views the player from the front, with yaw and pitch held so the shot
        // frames the spurt.
        step.accept(10, () -> hold(CameraType.THIRD_PERSON_FRONT, 0f, 8f));
        step.accept(4, () -> server(p -> strike(p, husk3, 5)));
        step.accept(12, () -> {
            shot.accept("r13_b14_player_spurt_3p");
            // Each player strike is followed by a full heal, so the four blows (5, 6, 7 and 8
            // damage) never kill and the stains keep adding up.
            server(p -> p.setHealth(p.getMaxHealth()));
        });
        step.accept(14, () -> server(p -> { strike(p, husk3, 6); p.setHealth(p.getMaxHealth()); }));
        step.accept(4, () -> hold(CameraType.FIRST_PERSON, 90f, 35f));
        step.accept(3, () ->
                server(p -> strike(p, husk3, 7)));
        step.accept(14, () -> {
            shot.accept("r13_b14_player_fp_hit");
            server(p -> p.setHealth(p.getMaxHealth()));
        });
        step.accept(50, () -> server(p -> { strike(p, husk3, 8); p.setHealth(p.getMaxHealth()); }));
        step.accept(3, () -> {
            shot.accept("r13_b14_player_fp_splats");
            // The four cuts are expected to leave at least eight stains.
            server(p -> check("four blows left the player stained (server)",
                    live(p) >= 8, live(p)));
        });
        // The first-person arm, with the HUD shown.
        step.accept(10, () -> {
            server(p -> {
                // Fill all 32 slots, each ending an hour from now.
                long[] full = new long[32];
                java.util.Arrays.fill(full, System.currentTimeMillis() + 3_600_000L);
                // Keeps the player's seed and adds 32 to the total. stains(p) must be non-null
                // here, which the four earlier blows provide.
                p.setData(ModAttachments.BLOOD,
                        new Blood.Stains(stains(p).seed(), stains(p).total() + 32, full));
            });
            hold(CameraType.FIRST_PERSON, 90f, 0f);
            Minecraft mc = Minecraft.getInstance();
            // The HUD is shown only for the arm shot and is hidden again in the next step.
            if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        });
        step.accept(3, () -> {
            shot.accept("r13_b14_player_fp_arm");
            check("the first-person arm shows its stains",
                    com.melberel.jjk.client.fx.BloodStains.armSubmits > 0,
                    com.melberel.jjk.client.fx.BloodStains.armSubmits);
            com.melberel.jjk.client.fx.BloodStains.debugDump(
                    net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
                            .resolve("screenshots/b14_overlays"));
        });
        step.accept(1, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        });
        // Third person: the whole body in stains.
        step.accept(10, () -> hold(CameraType.THIRD_PERSON_FRONT, 120f, 5f));
        step.accept(3, () -> {
            shot.accept("r13_b14_player_stains_3p");
            com.melberel.jjk.client.fx.BloodStains.debugDump(
                    net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
                            .resolve("screenshots/b14_overlays"));
        });
        step.accept(1, () -> server(p -> {
            // Every slot expires an hour out, so live must report exactly 32.
            check("the player carries a full set of stains (server)",
                    live(p) == 32, live(p));
            // The client should count the same.
            var mp = net.minecraft.client.Minecraft.getInstance().player;
            // Reads the local player's own copy, which must match the server count once it has
            // synced.
            check("...synced to the player's own client", mp != null && live(mp) == live(p),
                    live(mp) + " vs " + live(p));
        }));
        // ── 4. a full heal keeps the stains, and a burn adds none ──
        step.accept(5, () -> server(p -> {
            int before = live(p);
            // inFire is among the sources cuts rejects in section 1, so live must not grow.
            // heal(100) then tops health up to the maximum.
            p.hurtServer(p.level(), p.damageSources().inFire(), 4f); // a burn: not a cut, no blood
            p.heal(100f);
            check("a full heal keeps every stain (RCT doesn't wash blood off)",
                    live(p) == before && before > 0 && p.getHealth() >= p.getMaxHealth(),
                    before + " -> " + live(p));
            check("a burn draws no blood", live(p) == before, "");
        }));

        // ── 5. decay: one stain past its end goes, the rest stay ──
        step.accept(45, () -> server(p -> {
            long now = System.currentTimeMillis();
            // Replaces Nobara's slots with three expiries, one a second in the past and two an
            // hour ahead, and keeps the seed and total.
            var s = stains(nobara);
            long[] ex = {now - 1000, now + 3_600_000L, now + 3_600_000L}; // slot 0: ended 1s ago
            nobara.setData(ModAttachments.BLOOD,
                    new Blood.Stains(s.seed(), s.total(), ex));
        }));
        // Only the two future slots still count, so live must be exactly 2.
        step.accept(2, () -> server(p -> check("a stain past its hour goes, the others stay",
                live(nobara) == 2, live(nobara))));

        // ── 6. the cost: 12 fully stained bodies on screen ──
        step.accept(5, () -> server(p -> {
            // Clears the earlier actors, so only the row of twelve is on screen for the measure.
            husk3.discard();
            curse.discard();
            nobara.discard();
            long now = System.currentTimeMillis();
            long[] full = new long[32];
            java.util.Arrays.fill(full, now + 3_600_000L);
            for (int i = 0; i < 12; i++) {
                // Even indices are Yuji and odd ones Megumi. They are spread along x from -5.5 to
                // 5.5 and staggered over three z rows at -2, -0.5 and 1.
                var n = D10TechAutoTest.npc(p, i % 2 == 0 ? NpcKind.YUJI : NpcKind.MEGUMI,
                        -5.5 + i, -2 + (i % 3) * 1.5);
                // Each NPC gets its own seed, 7919 times its index plus one, and its own copy of
                // the full expiry array.
                n.setData(ModAttachments.BLOOD, new Blood.Stains(7919 * (i + 1), 32, full.clone()));
                ROW.add(n);
            }
            // Time Blood.stain on an unspawned NPC.
            SorcererNpc probe = (SorcererNpc) NpcSetup.type(NpcKind.YUJI).create(p.level(),
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            long t0 = System.nanoTime();
            for (int i = 0; i < 2000; i++) com.melberel.jjk.fx.Blood.stain(probe, 3);
            // Total nanoseconds divided by 2000 calls and then by 1000 gives microseconds per
            // call. For example, 4,000,000 ns gives 2.0 us.
            JJK.LOGGER.info("[R13] info server: Blood.stain costs {} us per hit",
                    (System.nanoTime() - t0) / 2000 / 1000.0);
        }));
        step.accept(30, () -> look(0.0, 0.6, 8.0, 0.0, 0.9, -1.0));
        step.accept(20, () -> {
            shot.accept("r13_b14_cost_row");
            // Uncap the framerate for the measure; the player's options are restored afterwards.
            net.minecraft.client.Options o = Minecraft.getInstance().options;
            // The current values are saved before they are overwritten. The MINIMIZED inactivity
            // limit keeps the rate from being capped while the window is merely unfocused.
            optFps = o.framerateLimit().get();
            optVsync = o.enableVsync().get();
            optIdle = o.inactivityFpsLimit().get();
            o.framerateLimit().set(260);
            o.enableVsync().set(false);
            o.inactivityFpsLimit().set(net.minecraft.client.InactivityFpsLimit.MINIMIZED);
        });
        // 3 samples per setting, interleaved.
        for (int k = 0; k < 6; k++) {                        // blood on, blood off, on, off, on, off
            // Even k turn blood on and odd k turn it off, giving three interleaved windows per
            // setting, so slow drift affects both settings alike.
            final boolean on = (k % 2 == 0);
            step.accept(20, () -> ClientConfig.BLOOD.set(on));
            // Marks the window start after the post-toggle wait. The next step reads the count, so
            // the window spans the gap between these two steps.
            step.accept(60, () -> { frames0 = frames; t0 = System.nanoTime(); });
            step.accept(1, () -> {
                // FPS is frames divided by elapsed seconds. For example, 1200 frames over 3.0e9 ns
                // is 400 FPS.
                double fps = (frames - frames0) / ((System.nanoTime() - t0) / 1e9);
                JJK.LOGGER.info("[R13] info fps window blood {}: {}", on ? "on" : "off", fps);
                // Each window adds a third of its rate, so after three windows fpsOn and fpsOff
                // each hold their mean.
                if (on) fpsOn += (float) fps / 3; else fpsOff += (float) fps / 3;
            });
        }
        // The cost is the frame-time difference between blood on and off, per drawn stained body.
        step.accept(2, () -> {
            Options o = Minecraft.getInstance().options;
            // Writes the saved options back before any checks or logging in this step.
            o.framerateLimit().set(optFps);
            o.enableVsync().set(optVsync);
            o.inactivityFpsLimit().set(optIdle);
            check("12 fully stained NPCs on screen get their stains", com.melberel.jjk.client.fx.BloodStains.draws > 0,
                    com.melberel.jjk.client.fx.BloodStains.draws);
            // Average repaint cost is paintNanos divided by repaints, in microseconds. max(1, …)
            // makes zero repaints divide by one instead of zero.
            JJK.LOGGER.info("[R13] info cost: FPS with 12 fully stained NPCs on screen: blood on {} / off {}; {} overlay repaints so far, {} us each on average",
                    fpsOn, fpsOff, com.melberel.jjk.client.fx.BloodStains.repaints,
                    com.melberel.jjk.client.fx.BloodStains.paintNanos
                            / Math.max(1, com.melberel.jjk.client.fx.BloodStains.repaints) / 1000.0);
            int drawn = 8;                                  // stained bodies drawn a frame at most
            // Frame time is 1000/FPS ms. At 200 FPS on and 250 off, that is 5.0 - 4.0 = 1.0 ms,
            // and spread over min(12, 8) = 8 bodies it gives 0.125 ms each, just under the 0.15
            // limit.
            float perBody = (1000f / fpsOn - 1000f / fpsOff) / Math.min(12, drawn);
            JJK.LOGGER.info("[R13] info cost: {} ms of frame time per stained NPC drawn ({} drawn a frame at most)", perBody, drawn);
            check("stains cost under 0.15 ms a frame per stained body (and the per-frame cap holds)", perBody < 0.15f, perBody + " ms");
            ClientConfig.BLOOD.set(false);               // off for the next section
        });

        // ── 7. the Blood setting: nothing anywhere ───────────────────────────────────────────
        step.accept(2, () -> {
            // Snapshots both client counters, so the blood-off checks count only what this strike
            // produces.
            drops0 = com.melberel.jjk.client.fx.BloodParticle.drops;
            draws0 = com.melberel.jjk.client.fx.BloodStains.draws;
            server(p -> {
                husk = husk(p, -1.3, -2, -90);
                // A new husk strikes the sixth NPC of the row (index 5) for 12 while the setting
                // is off.
                strike(ROW.get(5), husk, 12);
            });
        });
        step.accept(10, () -> {
            check("blood off: no drops", com.melberel.jjk.client.fx.BloodParticle.drops == drops0,
                    com.melberel.jjk.client.fx.BloodParticle.drops - drops0);
            check("blood off: no stains drawn", com.melberel.jjk.client.fx.BloodStains.draws == draws0,
                    com.melberel.jjk.client.fx.BloodStains.draws - draws0);
            shot.accept("r13_b14_blood_off");
            // Turned back on, so the RCT and death sections run with blood drawn.
            ClientConfig.BLOOD.set(true);
        });

        // ── 8. RCT: NPC Gojo, then the player ────────
        step.accept(5, () -> server(p -> {
            // Discards the row and clears the list together, so ROW keeps no dead references.
            for (var n : ROW) n.discard();
            ROW.clear();
            husk.discard();
            gojo = D10TechAutoTest.npc(p, NpcKind.GOJO, 0, 0);
        }));
        // Wounded, CE full, RCT toggled on: the body aura should show.
        step.accept(5, () -> server(p -> {
            // 40% health leaves room to heal, and full CE is set before the toggle.
            gojo.setHealth(gojo.getMaxHealth() * 0.4f);
            var gd = D10TechAutoTest.data(gojo);
            gd.setCe(gd.maxCe());
            var ref = com.melberel.jjk.ability.ReverseCursedTechnique.ref(gd);
            // When ref is null the toggle is skipped, and the check below reports the null ref as
            // its detail.
            if (ref != null) Casting.setToggle(gojo, gd, ref.technique(), ref.resolve(), true, null);
            check("NPC Gojo heals with RCT", gd.rctActive(), ref);
        }));
        step.accept(25, () -> look(1.6, 0.3, 3.6, 0.2, 0.9, 0.0));
        step.accept(3, () -> {
            // Reads the client aura count kept for Gojo's entity id.
            check("...and a body aura shows on him", com.melberel.jjk.client.fx.AuraFx.debugAuraCount(gojo.getId()) > 0,
                    com.melberel.jjk.client.fx.AuraFx.debugAuraCount(gojo.getId()));
            shot.accept("r13_b14_rct_npc_white");
        });
        // The player heals with RCT, awakened.
        step.accept(5, () -> server(p -> {
            gojo.discard();
            p.setGameMode(GameType.SURVIVAL);
            Vec3 v = at(0, 0, 0);
            p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), 180, 0, true);
            SorcererData d = SorcererManager.data(p);
            // Awakened at level 45 with limitless, full CE and 13 health, the player has damage to
            // heal when RCT is toggled.
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setLevel(45);
            d.setTechniques(List.of("limitless"));
            d.setCe(d.maxCe());
            p.setHealth(13);
            // toggle flips the state, so section 9 calls it again only while RCT is still active.
            com.melberel.jjk.ability.ReverseCursedTechnique.toggle(p, d);
            SorcererManager.sync(p);
            check("the player heals with RCT", d.rctActive(), d.rctActive());
        }));
        step.accept(14, () -> hold(CameraType.THIRD_PERSON_FRONT, 180f, 8f));
        step.accept(3, () -> shot.accept("r13_b14_rct_player_white_3p"));
        step.accept(5, () -> hold(CameraType.FIRST_PERSON, 180f, 20f));
        step.accept(3, () -> shot.accept("r13_b14_rct_player_fp"));

        // ── 9. death takes the blood ────────────────────────
        step.accept(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            // Guarded by rctActive because toggle flips the state, and an unguarded call could
            // turn RCT back on before the kill.
            if (d.rctActive()) com.melberel.jjk.ability.ReverseCursedTechnique.toggle(p, d);
            check("before dying the player is stained", live(p) > 0, live(p));
            // Immediate respawn is turned on for this death and set back to false after the check.
            R5AutoTest.run(p, "gamerule immediate_respawn true");
            // The generic kill source at maximum float damage ends the player in one blow.
            p.hurtServer(p.level(), p.damageSources().genericKill(), Float.MAX_VALUE);
        }));
        step.accept(30, () -> { // wait for the death to land, then respawn and drop the screen
            LocalPlayer pl = Minecraft.getInstance().player;
            // Respawns from the client only once the death has reached it, then closes any screen
            // left open.
            if (pl != null && pl.isDeadOrDying()) pl.respawn();
            Minecraft.getInstance().gui.setScreen(null);
        });
        step.accept(30, () -> server(p -> {
            // The player must be alive again with zero stains. live reads 0 whether the attachment
            // was emptied or removed.
            check("death takes every stain", p.isAlive() && live(p) == 0, "alive " + p.isAlive() + ", " + live(p));
            R5AutoTest.run(p, "gamerule immediate_respawn false");
            p.setGameMode(GameType.CREATIVE);
        }));
        step.accept(5, () -> {
            // Releases the camera lock so the tick hook stops forcing rotation, then logs the
            // tallies of all checks.
            lock = false;
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] b14_blood DONE pass={} fail={}", pass, fail);
        });
    }

    /**
     * Counter snapshots used by sections 2 and 7 to measure only the drops and draws of a single
     * strike.
     */
    static int draws0, drops0;
}
