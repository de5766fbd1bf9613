/*
 * Runs a scripted walkthrough of curse and NPC techniques. plan() queues timed steps through the
 * caller's step sink: scene steps rebuild a flat stage around base and spawn casters and husk
 * targets, cast steps fire one move, and later steps compare health, block counts or entity counts
 * against snapshots in the static fields. check() tallies a PASS or FAIL for each comparison, and
 * the last step logs the totals. The fields are static because each lambda runs at a later tick
 * and must reach the entities and numbers an earlier step left. The stage step must run first,
 * since at(), clear(), props() and insects() all read base.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcScripts;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.idletransfiguration.IdleTransfigurationTechnique;
import com.melberel.jjk.technique.idletransfiguration.SoulMark;
import com.melberel.jjk.technique.npconly.LoveRendezvousTechnique;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted walkthrough of the curse techniques: Mahito's Idle Transfiguration
 * and his clone, Hanami's Disaster Plants and Sea of Light, Jogo's ember
 * insects, Kirara's Love Rendezvous, Reggie's Contract Repossession and
 * Mechamaru's puppet weapons, each fired in place, checked and captured.
 */
public final class B8CursesAutoTest {

    private B8CursesAutoTest() {}

    /**
     * Anchor block, set by the stage step four blocks above the reset position or the player;
     * every placement offset is measured from it.
     */
    static BlockPos base;
    /**
     * Running PASS and FAIL counts for the final log line; nothing in this class resets them.
     */
    static int pass;
    static int fail;

    /**
     * Entities from the current scene. Each scene's clear() kills every non-player entity within
     * 60 blocks, so any reference left from an earlier scene points at a removed entity.
     */
    static CursedSpirit mahito;
    static CursedSpirit hanami;
    static CursedSpirit jogo;
    static CursedSpirit clone;
    static SorcererNpc kirara;
    static SorcererNpc reggie;
    static SorcererNpc mecha;
    static Zombie z1;
    static Zombie z2;
    static Zombie z3;
    /**
     * Health snapshots taken just before a cast, so a later step can test that health fell (or,
     * for the clone, rose).
     */
    static float h1;
    static float h2;
    static float h3;
    /**
     * Closest distance seen by the Scheduler.repeat callbacks in the Kirara scene; it is reset to
     * 99 before each tracking run so that the first real distance replaces it.
     */
    static double minDist;
    static Vec3 start;

    /**
     * Records a result and keeps going: nothing here throws, so a failed check never stops the
     * rest of the script.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Wraps an action for R5AutoTest.server, which supplies the player. Any exception, for example
     * from an entity field that was never set, is logged and counted as a failed "step ran" check,
     * so one broken step does not end the walkthrough.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Converts offsets from base into a world position centred on the block: x and z get +0.5, and
     * y gets +1, the air layer just above the grass that clear() lays at base's height. With base
     * (10, 64, -3), at(0, 0, 6) gives (10.5, 65, 3.5).
     */
    static Vec3 at(double dx, double dy, double dz) {
        return new Vec3(base.getX() + 0.5 + dx, base.getY() + 1 + dy, base.getZ() + 0.5 + dz);
    }

    /**
     * Yaw in Minecraft's convention, where 0 looks toward +Z and -90 toward +X: atan2(-dx, dz).
     * From the origin to (1, 0, 0) this is atan2(-1, 0) = -90 degrees.
     */
    static float yawTo(Vec3 from, Vec3 to) {
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    /**
     * Sets body, head and current yaw together, plus yRotO, the previous-tick yaw, so the turn
     * takes effect at once; pitch is levelled to 0.
     */
    static void face(LivingEntity e, Vec3 to) {
        float yaw = yawTo(e.position(), to);
        e.setYRot(yaw); e.setYBodyRot(yaw); e.setYHeadRot(yaw);
        e.yRotO = yaw; e.setXRot(0);
    }

    /**
     * Points the spectator player's eye at t from c. Pitch is negated because Minecraft pitch is
     * positive when looking down: a camera 1.4 above a target 5 blocks away gets atan2(-1.4, 5) of
     * about -15.6 degrees, negated to 15.6.
     */
    static void cam(ServerPlayer p, Vec3 c, Vec3 t) {
        float pitch = (float) -Math.toDegrees(Math.atan2(t.y - c.y, Math.hypot(t.x - c.x, t.z - c.z)));
        // The teleport sets the feet, so the eye height is subtracted to put the eye exactly at c.
        p.connection.teleport(c.x, c.y - p.getEyeHeight(), c.z, yawTo(c, t), pitch);
    }

    /**
     * Camera mode is a client option, so the change is queued onto the client thread with
     * mc.execute; callers run inside server steps.
     */
    static void camera(CameraType t) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.options.setCameraType(t));
    }

    static SorcererData data(LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }

    // ---- building ----

    static void tough(LivingEntity m, float hp) {
        // Max health is raised before healing because LivingEntity.setHealth clamps to the current
        // maximum. Entities without the attribute still get setHealth, clamped to whatever maximum
        // they have.
        AttributeInstance a = m.getAttribute(Attributes.MAX_HEALTH);
        if (a != null) a.setBaseValue(hp);
        m.setHealth(hp);
    }

    static Zombie zombie(ServerPlayer p, double dx, double dz, boolean ai) {
        // Spawns a husk, a Zombie subtype that does not burn in sunlight, so at noon any health
        // loss or fire on it comes from the techniques. Each target is made persistent and is then
        // raised to 400 health.
        Zombie z = EntityTypes.HUSK.create(p.level(), EntitySpawnReason.COMMAND);
        Vec3 v = at(dx, 0, dz);
        z.snapTo(v.x, v.y, v.z, 0.0F, 0.0F);
        z.setPersistenceRequired();
        // Every call in this class passes ai=false; the Kirara scene turns AI on later, and only
        // for its route tests.
        z.setNoAi(!ai);
        p.level().addFreshEntity(z);
        tough(z, 400F);
        return z;
    }

    /**
     * Spawns a sorcerer NPC of the given kind with AI off, facing yaw 0 (+Z), at the stage offset.
     * Its health is left as spawned.
     */
    static SorcererNpc npc(ServerPlayer p, NpcKind k, double dx, double dz) {
        SorcererNpc n = NpcSetup.type(k).create(p.level(), EntitySpawnReason.COMMAND);
        Vec3 v = at(dx, 0, dz);
        n.snapTo(v.x, v.y, v.z, 0F, 0F);
        n.setPersistenceRequired();
        n.setNoAi(true);
        p.level().addFreshEntity(n);
        return n;
    }

    /**
     * Cursed spirits spawn at yaw 180, facing -Z, toward targets that the scenes place at smaller
     * z offsets.
     */
    static CursedSpirit curse(ServerPlayer p, SpiritKind kind, double dx, double dz) {
        CursedSpirit cs = ModEntities.spirit(kind).create(p.level(), EntitySpawnReason.COMMAND);
        Vec3 v = at(dx, 0, dz);
        cs.snapTo(v.x, v.y, v.z, 180F, 0F);
        cs.setPersistenceRequired();
        cs.setNoAi(true);
        p.level().addFreshEntity(cs);
        return cs;
    }

    /**
     * Zeroes this move's cooldown (keyed by MoveRef.key()) and refills cursed energy before
     * pressing, so each cast starts from the same state whatever ran earlier. It turns the caster
     * toward the target first; a null target keeps the current facing.
     */
    static void cast(LivingEntity who, String tech, String move, LivingEntity target) {
        SorcererData d = data(who);
        MoveRef ref = new MoveRef(tech, move);
        d.setCooldown(ref.key(), 0);
        d.setCe(d.maxCe());
        if (target != null) face(who, target.position());
        Casting.press(who, d, ref, target);
    }

    // ---- shot recipe ----

    static void shot(BiConsumer<Integer, Runnable> step, Consumer<String> shot, String name) {
        // Adds two steps to the queue: first close any open client screen on the client thread,
        // then capture under the prefixed name. For example, "mahito_palm" is saved as
        // "r13_b8c_mahito_palm".
        step.accept(2, () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> mc.gui.setScreen(null));
        });
        step.accept(3, () -> shot.accept("r13_b8c_" + name));
    }

    // ---- stage ----

    static void clear(ServerPlayer p) {
        // Rebuilds a 49 by 49 stage around base: dirt from three layers below up to one below,
        // grass at base's own height, then air for 20 layers above.
        R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
        int x = base.getX(), y = base.getY(), z = base.getZ();
        R5AutoTest.run(p, String.format(
                "fill %d %d %d %d %d %d minecraft:dirt", x - 24, y - 3, z - 24, x + 24, y - 1, z + 24));
        R5AutoTest.run(p, String.format(
                "fill %d %d %d %d %d %d minecraft:grass_block", x - 24, y, z - 24, x + 24, y, z + 24));
        // The air is filled in two slabs, from y+1 to y+10 and from y+11 to y+20. Each slab is 49
        // x 10 x 49 = 24,010 blocks, which stays under vanilla's default fill limit of 32,768. One
        // 20-layer fill would need 48,020.
        for (int y0 = y + 1; y0 <= y + 20; y0 += 10) {
            R5AutoTest.run(p, String.format(
                    "fill %d %d %d %d %d %d minecraft:air", x - 24, y0, z - 24, x + 24, y0 + 9, z + 24));
        }
        // A second kill clears item entities left in range, such as drops from the mobs just
        // killed.
        R5AutoTest.run(p, "kill @e[type=item,distance=..60]");
    }

    /**
     * Counts matching blocks in an inclusive box from 2 below to 12 above the centre block and r
     * either side. With r = 6 that scans 13 x 15 x 13 = 2,535 positions. Each listed block that a
     * state matches adds one.
     */
    static int count(ServerLevel level, Vec3 c, int r, Block... blocks) {
        int n = 0;
        BlockPos o = BlockPos.containing(c);
        for (BlockPos q : BlockPos.betweenClosed(o.offset(-r, -2, -r), o.offset(r, 12, r))) {
            BlockState s = level.getBlockState(q);
            for (Block b : blocks) if (s.is(b)) n++;
        }
        return n;
    }

    /**
     * new AABB(base) is the single block at base, so inflate(40) searches an 81-block-wide cube
     * around the stage.
     */
    static int props(ServerLevel level, PropKind kind) {
        return level.getEntitiesOfClass(DomainProp.class,
                new AABB(base).inflate(40), e -> e.kind == kind).size();
    }

    /**
     * Counts only ember-insect shikigami, over the same 81-block cube that props() uses.
     */
    static int insects(ServerLevel level) {
        return level.getEntitiesOfClass(Shikigami.class,
                new AABB(base).inflate(40), e -> e.kind() == ShikigamiKind.EMBER_INSECT).size();
    }

    // ---- the walkthrough ----

    public static void plan(
            BiConsumer<Integer, Runnable> rawStep, Consumer<String> command, Consumer<String> shot) {
        // Every step is queued as an empty entry of n followed by the action with 1. The numbers
        // passed to step below are therefore pauses that come before each action, and each wrapped
        // step adds one more unit.
        BiConsumer<Integer, Runnable> step = (n, r) -> {
            rawStep.accept(n, () -> {});
            rawStep.accept(1, r);
        };

        // ---- intro ----
        step.accept(100, () -> {});

        // ---- scene: the stage ----
        step.accept(30, () -> server(p -> {
            // base must be set here before any other helper runs, because clear() on the next line
            // already reads it.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            clear(p);
            R5AutoTest.run(p, "time set noon");
            // Time is frozen at noon, natural spawning is off and the weather is cleared, so the
            // scene and its light stay the same from shot to shot.
            R5AutoTest.run(p, "gamerule advance_time false");
            R5AutoTest.run(p, "gamerule spawn_mobs false");
            R5AutoTest.run(p, "gamerule mob_griefing true");
            R5AutoTest.run(p, "weather clear");
            p.level().getServer().setDifficulty(Difficulty.NORMAL, true);
            Speech.chatterOn = false;
            // Gives the player a fixed profile: awakened, level 60, only divergent_fist, and full
            // energy. The profile is synced to the client before the player becomes a spectator,
            // which lets cam() place the view freely.
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setLevel(60);
            d.setTechniques(List.of("divergent_fist"));
            d.setCe(d.maxCe());
            SorcererManager.sync(p);
            p.setGameMode(GameType.SPECTATOR);
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> {
                // toggle() flips the HUD, so it is called only while the HUD is visible; after
                // this the HUD is hidden whatever its state before.
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            });
        }));
        step.accept(20, () -> server(p -> {
            clear(p);
            // Mahito stands at z+6 with one husk 2.4 blocks in front of him and a second husk 6
            // blocks behind the centre.
            mahito = curse(p, SpiritKind.MAHITO, 0, 6);
            z1 = zombie(p, 0, 3.6, false);
            z2 = zombie(p, 0, -6, false);
            face(mahito, z1.position());
            cam(p, at(-5, 2.4, 2), at(0, 1, 4.5));
        }));

        // ---- Mahito: soul touch ----
        step.accept(10, () -> server(p -> {
            // Takes the health snapshot, applies Hits.noFrames, and then hurts z1 with a 2-point
            // melee hit credited to Mahito, which the next check inspects.
            h1 = z1.getHealth();
            Hits.noFrames(z1);
            z1.hurtServer(p.level(), p.level().damageSources().mobAttack(mahito), 2.0F);
        }));
        shot(step, shot, "mahito_palm");
        step.accept(12, () -> server(p -> {
            check("soul touch (passive): his fist is a soul blow - it lands and leaves his touch on the soul",
                    IdleTransfigurationTechnique.soulBlow(p.level().damageSources().mobAttack(mahito), z1)
                            && SoulMark.marked(mahito, z1)
                            && z1.getHealth() < h1, h1 + " -> " + z1.getHealth());
            // and the other half of it - his own soul is the thing to hit
            ServerLevel l = p.level();
            // Hits Mahito twice for 20, once with a plain melee source and once with the SOUL
            // damage type, calling Hits.noFrames and taking a fresh snapshot before each, so the
            // two losses can be compared.
            Hits.noFrames(mahito);
            float a0 = mahito.getHealth();
            mahito.hurtServer(l, l.damageSources().mobAttack(z1), 20.0F);
            float plain = a0 - mahito.getHealth();
            Hits.noFrames(mahito);
            float b0 = mahito.getHealth();
            mahito.hurtServer(l, ModDamage.source(l, ModDamage.SOUL, z1, z1), 20.0F);
            float soul = b0 - mahito.getHealth();
            // The 0.85 factor leaves slack around the quarter cut in the message. If the soul hit
            // takes 20, a plain hit of 15 passes (15 < 17), while 18 would fail.
            check("soul reshape: a blow that misses the soul loses a quarter",
                    plain > 0 && plain < soul * 0.85F, "plain " + plain + " soul " + soul);
            // Restores full health before the shrink cast, so the clone built later is measured
            // against an undamaged Mahito.
            mahito.setHealth(mahito.getMaxHealth());
            cast(mahito, "idle_transfiguration", "body_shrink", null);
            cam(p, at(3, 1.4, 8.5), at(0, 0.6, 6));
        }));
        step.accept(10, () -> server(p -> {
            check("shrink: the body squeezes down",
                    IdleTransfigurationTechnique.shrunk(mahito) && mahito.getScale() < 0.6F,
                    "scale " + mahito.getScale());
        }));
        shot(step, shot, "mahito_shrink");
        // By the next check, roughly 115 wrapped ticks have passed since the shrink cast: 11 for
        // the first check, 7 for the shot, 86 here and 11 more. That is about 5.75 seconds at 20
        // ticks per second, past the 4 seconds in the message.
        step.accept(85, () -> {});
        step.accept(10, () -> server(p -> {
            check("shrink: back to full size after 4 s",
                    !IdleTransfigurationTechnique.shrunk(mahito) && mahito.getScale() > 0.9F,
                    "scale " + mahito.getScale());
            // a twin assembled from him
            clone = NpcScripts.mahitoClone(mahito, p.level(), null);
            clone.setNoAi(true);
            // The limits 0.11 and 0.31 add slack to "a tenth" and "a third" for float rounding: a
            // Mahito with 200 maximum health allows a clone of up to 22.
            check("clone: a tenth of his health, under a third of his strength",
                    clone.getMaxHealth() <= mahito.getMaxHealth() * 0.11F
                            && clone.getAttributeBaseValue(Attributes.ATTACK_DAMAGE)
                                    <= mahito.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) * 0.31,
                    clone.getMaxHealth() + " / " + mahito.getMaxHealth());
            // The clone starts at half health and the check needs a gain of more than 1 point; a
            // clone at full health could not show that gain.
            clone.setHealth(clone.getMaxHealth() * 0.5F);
            h3 = clone.getHealth();
            cam(p, at(-4, 2, 3), clone.position().add(0, 1, 0));
        }));
        step.accept(45, () -> {});
        shot(step, shot, "mahito_clone_reshaping");
        step.accept(10, () -> server(p -> check(
                "clone: reshapes itself whole (its RCT)", clone.getHealth() > h3 + 1.0F,
                h3 + " -> " + clone.getHealth())));

        // ---- Hanami: wooden ball, structures that STAY ----
        step.accept(20, () -> server(p -> {
            clear(p);
            hanami = curse(p, SpiritKind.HANAMI, 0, 8);
            z1 = zombie(p, 0, -4, false);
            cam(p, at(-9, 3, 2), at(0, 1.5, 2));
        }));
        step.accept(5, () -> server(p -> {
            h1 = z1.getHealth();
            cast(hanami, "disaster_plants", "wooden_ball", z1);
        }));
        step.accept(12, () -> {});
        shot(step, shot, "hanami_wooden_ball");
        step.accept(30, () -> server(p -> {
            // Counts around at(0,0,2), halfway between Hanami at z+8 and the husk at z-4, where
            // the wooden ball's branches would stand. At least three stripped oak logs or mangrove
            // roots must remain.
            int wood = count(p.level(), at(0, 0, 2), 6,
                    Blocks.STRIPPED_OAK_LOG, Blocks.MANGROVE_ROOTS);
            check("wooden ball: the branches skewer the target",
                    z1.getHealth() < h1, h1 + " -> " + z1.getHealth());
            check("wooden ball: the branches grew and stay",
                    wood >= 3, wood + " blocks");
        }));
        shot(step, shot, "hanami_branches_stay");

        // ---- Hanami: cursed forest ----
        step.accept(10, () -> server(p -> {
            // A second husk is placed off to the side at (9, -6) and Hanami is turned toward it,
            // so the forest grows away from the wooden-ball branches left from the last cast.
            z2 = zombie(p, 9, -6, false);
            h2 = z2.getHealth();
            face(hanami, z2.position());
            cast(hanami, "disaster_plants", "cursed_forest", z2);
            cam(p, at(-6, 9, -16), at(8, 2, -5));
        }));
        step.accept(20, () -> {});
        shot(step, shot, "hanami_forest_growing");
        step.accept(45, () -> server(p -> {
            // Logs and leaves are counted in separate boxes of radius 9 around the husk. The scene
            // passes only when both thresholds are met: at least 12 logs and at least 15 leaves.
            int logs = count(p.level(), z2.position(), 9,
                    Blocks.DARK_OAK_LOG, Blocks.OAK_LOG, Blocks.JUNGLE_LOG);
            int leaves = count(p.level(), z2.position(), 9,
                    Blocks.AZALEA_LEAVES, Blocks.FLOWERING_AZALEA_LEAVES, Blocks.OAK_LEAVES);
            check("cursed forest: trees grew round the target", logs >= 12 && leaves >= 15,
                    logs + " logs, " + leaves + " leaves");
            check("cursed forest: speared / bound the target",
                    z2.getHealth() < h2, h2 + " -> " + z2.getHealth());
        }));
        shot(step, shot, "hanami_forest");

        // ---- Hanami: root wave (must NOT destroy terrain) ----
        step.accept(10, () -> server(p -> {
            // The stage is rebuilt before the root wave so that only blocks placed by this cast
            // can reach the column scan below.
            clear(p);
            hanami = curse(p, SpiritKind.HANAMI, 0, 14);
            face(hanami, at(0, 0, -20));
            cam(p, at(-12, 6, 10), at(0, 1, -6));
        }));
        step.accept(5, () -> server(p -> {
            // Hanami is turned toward z-20 again just before casting, since the wave has no target
            // and goes wherever she faces.
            face(hanami, at(0, 0, -20));
            cast(hanami, "disaster_plants", "root_wave", null);
        }));
        step.accept(30, () -> {});
        shot(step, shot, "hanami_root_wave");
        step.accept(40, () -> server(p -> {
            // The row in front rose into roots — and the ground's top is INTACT.
            ServerLevel l = p.level();
            // Scans a 9-wide strip from z-20 to z+10, 279 columns in all. An air block at grass
            // level counts as a hole, and a root or log directly above it counts as growth. The
            // scene passes only with zero holes and at least three roots.
            int holes = 0, roots = 0;
            for (int z = -20; z <= 10; z++) {
                for (int x = -4; x <= 4; x++) {
                    BlockPos g = new BlockPos(base.getX() + x, base.getY(), base.getZ() + z);
                    if (l.getBlockState(g).isAir()) holes++;
                    BlockState up = l.getBlockState(g.above());
                    if (up.is(Blocks.MANGROVE_ROOTS) || up.is(Blocks.DARK_OAK_LOG)
                            || up.is(Blocks.OAK_LOG) || up.is(Blocks.JUNGLE_LOG)) roots++;
                }
            }
            check("root wave: grows (roots rose and stay), never tears the ground",
                    holes == 0 && roots >= 3, holes + " holes, " + roots + " roots");
        }));
        shot(step, shot, "hanami_root_wave_after");

        // ---- Hanami: plant travel ----
        step.accept(10, () -> server(p -> {
            // Another fresh stage, with Hanami at z+8 and a husk at z-6.
            clear(p);
            hanami = curse(p, SpiritKind.HANAMI, 0, 8);
            z1 = zombie(p, 0, -6, false);
            cam(p, at(-10, 3, 1), at(0, 1, 0));
        }));
        step.accept(5, () -> server(p -> cast(hanami, "disaster_plants", "plant_travel", z1)));
        step.accept(4, () -> {});
        shot(step, shot, "hanami_sinking");
        // Behind means on the far side from where Hanami started: her z must be below the husk's,
        // and she must be within 4.5 blocks of it.
        step.accept(20, () -> server(p -> check("plant travel: came up behind the target",
                hanami.distanceTo(z1) < 4.5 && hanami.getZ() < z1.getZ(),
                "dist " + hanami.distanceTo(z1) + " z " + hanami.getZ() + " vs " + z1.getZ())));
        shot(step, shot, "hanami_surfaced");

        // ---- Hanami: sea of light (the flower garden) ----
        step.accept(10, () -> server(p -> {
            // Reads the charge rate with the same extra argument of 1 both here and for the roots
            // move inside the domain, and with 2 for the boosted case. The domain is then forced
            // open on Hanami against the husk from the previous scene, which is still alive
            // because no clear() ran.
            CursedTechnique t = TechniqueRegistry.get("disaster_plants");
            Move sol = t.move("sea_of_light");
            check("sea of light: normal charge rate outside the domain",
                    t.chargeRate(hanami, sol, 1) == 1, t.chargeRate(hanami, sol, 1));
            DomainManager.forceExpand(hanami, t.domain(), z1);
        }));
        step.accept(170, () -> server(p -> {
            CursedTechnique t = TechniqueRegistry.get("disaster_plants");
            Move sol = t.move("sea_of_light");
            // After 170 units the domain must report ready(); only sea_of_light should then charge
            // at 3, while roots stays at 1.
            DomainManager.Domain d = DomainManager.domainOf(hanami);
            check("sea of light: charges 3x inside the Flower Garden",
                    d != null && d.ready()
                            && t.chargeRate(hanami, sol, 2) == 3
                            && t.chargeRate(hanami, t.move("roots"), 1) == 1,
                    d == null ? "no domain" : "ready " + d.ready()
                            + " rate " + t.chargeRate(hanami, sol, 2));
            // The domain is closed here, and the 80-unit pause below gives it time to end before
            // the Jogo scene clears the stage.
            if (d != null) DomainManager.close(d);
        }));
        step.accept(80, () -> {});

        // ---- Jogo: ember insects ----
        step.accept(20, () -> server(p -> {
            clear(p);
            // Jogo at z+8 and the husk at z-8, 16 blocks apart, with health taken before the
            // embers are cast.
            jogo = curse(p, SpiritKind.JOGO, 0, 8);
            z1 = zombie(p, 0, -8, false);
            h1 = z1.getHealth();
            cam(p, at(-7, 3, 4), at(0, 2.2, 6));
        }));
        step.accept(5, () -> server(p -> cast(jogo, "disaster_flames", "embers", z1)));
        // At least two ember insects must exist about ten units after the cast, and after the
        // longer wait none may remain.
        step.accept(10, () -> server(p -> check("ember insects: real insects crawl out of the vent",
                insects(p.level()) >= 2, insects(p.level()))));
        shot(step, shot, "jogo_insects_vent");
        step.accept(2, () -> server(p -> cam(p, at(-8, 2.5, -2), at(0, 1.5, -4))));
        step.accept(6, () -> {});
        shot(step, shot, "jogo_insects_dart");
        step.accept(8, () -> {});
        shot(step, shot, "jogo_insects_scream");
        step.accept(50, () -> server(p -> {
            check("ember insects: they reached the target and burst",
                    z1.getHealth() < h1, h1 + " -> " + z1.getHealth());
            check("ember insects: none left (each one goes off)",
                    insects(p.level()) == 0, insects(p.level()));
        }));

        // ---- Kirara: the star march ----
        step.accept(20, () -> server(p -> {
            clear(p);
            // Kirara stands at the centre with a husk 4.5 blocks toward -Z.
            kirara = npc(p, NpcKind.KIRARA, 0, 0);
            z1 = zombie(p, 0, -4.5, false);
            cam(p, at(-7, 2.5, -2), at(0, 1.5, -2));
        }));
        step.accept(5, () -> server(p -> cast(kirara, "love_rendezvous", "star_mark", z1)));
        step.accept(8, () -> server(p -> {
            // After star_mark, star() must read 1 on the target and 4 on Kirara.
            check("star mark: the target carries Acrux, Kirara Gacrux",
                    LoveRendezvousTechnique.star(z1) == 1
                            && LoveRendezvousTechnique.star(kirara) == 4,
                    LoveRendezvousTechnique.star(z1) + " / "
                            + LoveRendezvousTechnique.star(kirara));
            // The husk gets AI and is aimed at Kirara, while the repeat callback records its
            // closest approach; returning true on every call keeps the callback registered for its
            // run. A closest distance above 3.0 counts as being held off.
            z1.setNoAi(false);
            z1.setTarget(kirara);
            minDist = 99;
            Scheduler.repeat(80, i -> {
                if (z1.isAlive()) minDist = Math.min(minDist, z1.distanceTo(kirara));
                return true;
            });
        }));
        step.accept(30, () -> {});
        shot(step, shot, "kirara_keep_out");
        step.accept(50, () -> server(p -> {
            check("route: Acrux can't close on Gacrux (held at the edge)",
                    minDist > 3.0, "closest " + minDist);
            cast(kirara, "love_rendezvous", "southern_cross", null);
            cam(p, at(-6, 3, 5), at(0, 2, 0));
        }));
        step.accept(4, () -> {});
        shot(step, shot, "kirara_southern_cross");
        step.accept(6, () -> server(p -> {
            // southern_cross must leave exactly two relay stars; the teleports only run when both
            // exist, so a wrong count reports failures instead of throwing on get().
            java.util.List<Vec3> nodes = LoveRendezvousTechnique.relayStars(kirara);
            check("southern cross: the relay stars Mimosa and Ginan are on the field",
                    nodes.size() == 2, nodes);
            // walk Acrux to the first relay (no AI: touching IS the arrival)
            z1.setNoAi(true);
            // The husk's AI is off while it is placed 1.2 below each relay position. The next
            // check expects route() to step to 2 after the first relay and to 3 after the second.
            if (nodes.size() == 2) z1.teleportTo(nodes.get(0).x, nodes.get(0).y - 1.2, nodes.get(0).z);
        }));
        step.accept(6, () -> server(p -> {
            check("route: touching Mimosa moves Acrux on",
                    LoveRendezvousTechnique.route(z1) == 2, LoveRendezvousTechnique.route(z1));
            java.util.List<Vec3> nodes = LoveRendezvousTechnique.relayStars(kirara);
            if (nodes.size() == 2) z1.teleportTo(nodes.get(1).x, nodes.get(1).y - 1.2, nodes.get(1).z);
        }));
        step.accept(6, () -> server(p -> {
            check("route: ...then Ginan", LoveRendezvousTechnique.route(z1) == 3,
                    LoveRendezvousTechnique.route(z1));
            // From the last relay Acrux can reach Gacrux: close the gap.
            z1.setNoAi(false);
            z1.setTarget(kirara);
            minDist = 99;
            Scheduler.repeat(100, i -> {
                if (z1.isAlive()) minDist = Math.min(minDist, z1.distanceTo(kirara));
                return true;
            });
        }));
        step.accept(105, () -> server(p -> {
            check("route: from Ginan it can reach Gacrux",
                    minDist < 2.6, "closest " + minDist);
            // The route husk is discarded and a fresh target is placed at (7, -7) for
            // constellation.
            z1.discard();
            z2 = zombie(p, 7, -7, false);
            h2 = z2.getHealth();
            cast(kirara, "love_rendezvous", "constellation", z2);
            cam(p, at(-4, 3, -14), at(6, 1, -6));
        }));
        step.accept(5, () -> server(p -> {
            // Counts block-display entities within 14 blocks of the target as the pieces of the
            // torn-up chunk; at least three are required.
            int n = p.level().getEntitiesOfClass(
                    Display.BlockDisplay.class,
                    z2.getBoundingBox().inflate(14)).size();
            check("attraction: with nothing near, a chunk of ground torn up and charged with the star (b19: was a car)",
                    n >= 3, n);
        }));
        shot(step, shot, "kirara_chunk");
        step.accept(25, () -> server(p -> {
            check("attraction: a torn-up chunk of ground slams into the target (b19: was a car)",
                    z2.getHealth() < h2, h2 + " -> " + z2.getHealth());
            // The snapshot is retaken after the chunk hit, so the shooting_star check measures
            // only the new damage.
            h2 = z2.getHealth();
            cast(kirara, "love_rendezvous", "shooting_star", z2);
        }));
        step.accept(6, () -> {});
        shot(step, shot, "kirara_debris");
        step.accept(30, () -> server(p -> check("charged debris: a chunk of ground slams into the target",
                z2.getHealth() < h2, h2 + " -> " + z2.getHealth())));

        // ---- Reggie: Contract Repossession ----
        step.accept(20, () -> server(p -> {
            clear(p);
            reggie = npc(p, NpcKind.REGGIE, 0, 6);
            z3 = zombie(p, 0, -6, false);
            // tough() runs again after zombie(), raising this target from 400 to 1000 health, so
            // it survives the full series of Reggie's attacks.
            tough(z3, 1000F);
            h3 = z3.getHealth();
            cam(p, at(-8, 3, 3), at(0, 1.5, 0));
        }));
        step.accept(5, () -> server(p -> cast(reggie, "contract_repossession", "receipt_storm", z3)));
        step.accept(4, () -> {});
        shot(step, shot, "reggie_knives");
        step.accept(15, () -> server(p -> {
            check("kitchen knives: receipts turn into knives that hit", z3.getHealth() < h3,
                    h3 + " -> " + z3.getHealth());
            // Each Reggie attack is measured against a snapshot taken just before its own cast.
            h3 = z3.getHealth();
            cast(reggie, "contract_repossession", "car_drop", z3);
            cam(p, at(-10, 6, -2), at(0, 6, -6));
        }));
        step.accept(5, () -> server(p -> check("car drop: a car hangs over the target",
                props(p.level(), PropKind.CAR) >= 1, props(p.level(), PropKind.CAR))));
        shot(step, shot, "reggie_car_falling");
        step.accept(25, () -> server(p -> {
            // This must be exactly three cars, not at least three, and 60 units later none may
            // remain.
            check("car drop: three cars for a Grade 2",
                    props(p.level(), PropKind.CAR) == 3, props(p.level(), PropKind.CAR));
            check("car drop: the cars crush the target", z3.getHealth() < h3,
                    h3 + " -> " + z3.getHealth());
            cam(p, at(-7, 3, -2), at(0, 0.8, -6));
        }));
        shot(step, shot, "reggie_cars_landed");
        step.accept(60, () -> server(p -> {
            check("car drop: the cars crumble back into paper",
                    props(p.level(), PropKind.CAR) == 0, props(p.level(), PropKind.CAR));
            h3 = z3.getHealth();
            cast(reggie, "contract_repossession", "truck_rush", z3);
            cam(p, at(-12, 4, 0), at(0, 1.5, 0));
        }));
        step.accept(7, () -> server(p -> check("truck rush: trucks are re-created",
                props(p.level(), PropKind.TRUCK) >= 1, props(p.level(), PropKind.TRUCK))));
        shot(step, shot, "reggie_trucks");
        step.accept(30, () -> server(p -> {
            check("truck rush: they barrel through the target", z3.getHealth() < h3,
                    h3 + " -> " + z3.getHealth());
            // z3 is returned to its starting spot at z-6 before the gas tank cast, wherever the
            // trucks left it.
            z3.teleportTo(at(0, 0, -6).x, at(0, 0, -6).y, at(0, 0, -6).z);
            h3 = z3.getHealth();
            cast(reggie, "contract_repossession", "gas_tank", z3);
            cam(p, at(-6, 2.5, -3), at(0, 1.2, -6));
        }));
        step.accept(10, () -> {});
        shot(step, shot, "reggie_gasoline");
        step.accept(15, () -> server(p -> {
            // Both damage and burning are required; since a husk does not ignite in daylight, the
            // fire has to come from the cast.
            check("gasoline: drenched, then lit", z3.getHealth() < h3 && z3.isOnFire(),
                    h3 + " -> " + z3.getHealth() + " fire " + z3.isOnFire());
            // Reggie is dropped to 40% health, and inn_stay must bring him to at least 79% within
            // about six units.
            reggie.setHealth(reggie.getMaxHealth() * 0.4F);
            cast(reggie, "contract_repossession", "inn_stay", null);
        }));
        step.accept(5, () -> server(p -> check("five-star inn: rested and healed",
                reggie.getHealth() >= reggie.getMaxHealth() * 0.79F,
                reggie.getHealth() + " / " + reggie.getMaxHealth())));

        // ---- Mechamaru: the puppet's weapons ----
        step.accept(20, () -> server(p -> {
            clear(p);
            // Mechamaru stands at z+6, turned toward a husk at z-10, for front and rear portrait
            // shots before any cast.
            mecha = npc(p, NpcKind.MECHAMARU, 0, 6);
            z1 = zombie(p, 0, -10, false);
            face(mecha, z1.position());
            cam(p, at(0, 2.2, 1.5), at(0, 1.6, 6));
        }));
        shot(step, shot, "mecha_front");
        step.accept(2, () -> server(p -> cam(p, at(2, 2.4, 10.5), at(0, 1.6, 6))));
        shot(step, shot, "mecha_back");
        step.accept(2, () -> server(p -> {
            h1 = z1.getHealth();
            cast(mecha, "puppet_manipulation", "rockets", z1);
            cam(p, at(-9, 4, 2), at(0, 3, 2));
        }));
        // At least two missile props must be in flight shortly after the volley, and none after
        // the 45-unit wait.
        step.accept(9, () -> server(p -> check("rocket volley: real missile models in flight",
                props(p.level(), PropKind.MISSILE) >= 2, props(p.level(), PropKind.MISSILE))));
        shot(step, shot, "mecha_missiles");
        step.accept(45, () -> server(p -> {
            check("rocket volley: hits", z1.getHealth() < h1, h1 + " -> " + z1.getHealth());
            check("rocket volley: the missiles are gone after",
                    props(p.level(), PropKind.MISSILE) == 0, props(p.level(), PropKind.MISSILE));
            // A fresh snapshot is taken before pigeon_viola, so its check sees only the bullets'
            // damage.
            h1 = z1.getHealth();
            cast(mecha, "puppet_manipulation", "pigeon_viola", z1);
            cam(p, at(-5, 2.5, 3), at(0, 1.8, 6));
        }));
        step.accept(8, () -> {});
        shot(step, shot, "mecha_viola_cores");
        step.accept(50, () -> server(p -> check("pigeon viola: the bullets chase it down",
                z1.getHealth() < h1, h1 + " -> " + z1.getHealth())));

        // ---- the player suite ----
        String[][] clips = {
            {"idle_transfiguration", "body_shrink"},
            {"disaster_plants", "wooden_ball"},
            {"disaster_plants", "cursed_forest"},
            {"disaster_flames", "embers"},
            {"puppet_manipulation", "pigeon_viola"},
            {"contract_repossession", "truck_rush"},
            {"contract_repossession", "inn_stay"},
            {"love_rendezvous", "southern_cross"},
        };
        // ticks to wait after each clip's cast before its shot
        int[] waits = {5, 8, 8, 8, 10, 6, 14, 9};
        // Replays each move as the player. clips and waits are parallel arrays of eight, so index
        // k picks both a move and its pause before the shot. Every pass clears the stage, puts the
        // player in survival at the centre facing -Z toward a husk at z-9, and gives the player
        // only that clip's technique. k is a final copy of i for the lambdas.
        for (int i = 0; i < clips.length; i++) {
            String[] c = clips[i];
            final int k = i;
            step.accept(10, () -> server(p -> {
                clear(p);
                z1 = zombie(p, 0, -9, false);
                p.setGameMode(GameType.SURVIVAL);
                Vec3 v = at(0, 0, 0);
                p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 180.0F, 0.0F, true);
                p.removeAllEffects();
                // Only inn_stay starts the player at half health, so the heal has room to show;
                // all other clips start at full health.
                p.setHealth(p.getMaxHealth() * (c[1].equals("inn_stay") ? 0.5F : 1));
                SorcererData d = SorcererManager.data(p);
                d.setTechniques(List.of(c[0]));
                d.setLevel(60);
                SorcererManager.sync(p);
                // Index 3, the embers clip, is filmed in first person and then again in third
                // person. Its names become "player_embers_fp" and "player_embers_tp".
                camera(k == 3 ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_FRONT);
            }));
            // cast() works on the player too: it zeroes the cooldown and refills energy in the
            // player's attachment data, then presses the move aimed at z1.
            step.accept(6, () -> server(p -> cast(p, c[0], c[1], z1)));
            step.accept(waits[k], () -> {});
            shot(step, shot, "player_" + c[1] + (k == 3 ? "_fp" : "_tp"));
            if (k == 3) {
                // the embers get a third-person shot as well
                step.accept(2, () -> camera(CameraType.THIRD_PERSON_FRONT));
                shot(step, shot, "player_" + c[1] + "_tp");
            }
            step.accept(30, () -> {});
        }

        // The player goes back to spectator with a first-person camera, the state the walkthrough
        // set at the start.
        step.accept(5, () -> server(p -> {
            p.setGameMode(GameType.SPECTATOR);
            camera(CameraType.FIRST_PERSON);
        }));

        // Logs the totals from check(); nothing in this class resets them, so a second run in the
        // same session would add to the same totals.
        step.accept(5, () -> JJK.LOGGER.info("[R13] b8_curses DONE pass={} fail={}", pass, fail));
    }
}
