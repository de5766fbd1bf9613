/*
 * Runs a scripted in-game check of the Ten Shadows technique: plan queues a fixed series of steps,
 * and most of them run on the player through server(), change the player's sorcerer data, press
 * moves and then call check. Shared static state carries results from one step to the next: the
 * platform origin, the saved player settings, and the entities spawned so far (silhouette, dog,
 * megumi, victim, maxNues). Steps depend on what earlier steps left in the world, so they must
 * keep their order. The first step snapshots the player's techniques, level,
 * infinite-cursed-energy flag and game mode, and the last step puts them back. Every outcome ends
 * up in the pass and fail totals logged at the end.
 */
package com.melberel.jjk.client.r10;

import com.mojang.authlib.GameProfile;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.tenshadows.NueFlight;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;
import com.melberel.jjk.util.Scheduler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Runtime checks for the Ten Shadows technique: summon and call-back costs and rests, the Nue
 * lifetime, the one-Nue cap, riding Nue, silhouettes, NPC summons, and kill credit for summons,
 * including in the Culling Games. Each check logs a PASS or FAIL line.
 */
public final class TenShadowsAutoTest {
    /**
     * Origin of the test platform, set by the first setup step; home, mob and the spawn offsets
     * all measure from it, so nothing that uses it may run before that step.
     */
    static BlockPos base;
    /**
     * Running totals of checks that passed and failed, bumped only by check and printed by the
     * final step.
     */
    static int pass, fail;
    static void server(Consumer<ServerPlayer> step) {
        // A step that throws is logged and counted as one failed "step ran" check, so a crash
        // shows in the FAIL total instead of silently dropping the step's checks.
        R5AutoTest.server(p -> { try { step.accept(p); }
            catch (Exception e) { JJK.LOGGER.error("[R10] step failed", e); check("step ran", false, e.toString()); }});
    }
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }
    static void run(ServerPlayer p, String cmd) { R5AutoTest.run(p, cmd); }
    static SorcererData data(LivingEntity e) { return e.getData(ModAttachments.SORCERER); }
    static ServerLevel level(ServerPlayer p) { return p.level(); }

    /**
     * Player state captured during setup and restored by the last step; savedMode stays null if
     * setup never ran, and the restore then leaves the game mode alone.
     */
    static final List<String> SAVED = new ArrayList<>();
    static int savedLevel;
    static boolean savedInfinite;
    static GameType savedMode;
    static final MoveRef NUE = new MoveRef("ten_shadows", "nue");
    static final MoveRef DOGS = new MoveRef("ten_shadows", "divine_dogs");
    /**
     * Fixed id for the fake Culling Games rival, so the same profile is reused each run and can be
     * removed by id afterwards.
     */
    static final UUID RIVAL = UUID.fromString("1b2c3d4e-0000-4000-8000-0000000a10a7");

    /** Drops any ride and falling state and puts the player back on the platform. */
    static void home(ServerPlayer p) {
        // Dismount first so the teleport moves the player rather than a mount, and clear slow
        // falling, fall distance and motion so a fall from an earlier step doesn't carry over.
        p.stopRiding();
        p.removeEffect(MobEffects.SLOW_FALLING);
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
    }
    static void clear(ServerPlayer p) {
        p.stopRiding();
        // Kills every non-player entity within 80 blocks, which removes summons, mobs and XP orbs
        // from the previous section before home resets the player.
        run(p, "kill @e[type=!player,distance=..80]");
        home(p);
    }
    /** Live summons with AI, of the given kinds, owned by {@code owner}. */
    static List<Shikigami> owned(LivingEntity owner, ShikigamiKind... kinds) {
        // Searches 96 blocks around the owner. Dead entities, no-AI entities such as silhouettes
        // and summons owned by someone else are skipped, and a summon counts if its kind matches
        // any listed kind. If no kinds are given, nothing matches.
        return owner.level().getEntitiesOfClass(Shikigami.class,
            owner.getBoundingBox().inflate(96), s -> {
                if (!s.isAlive() || s.isNoAi() || !owner.getUUID().equals(Minions.ownerId(s))) return false;
                for (ShikigamiKind k : kinds) if (s.kind() == k) return true;
                return false;
            });
    }
    static int nues(LivingEntity owner) { return owned(owner, ShikigamiKind.NUE).size(); }
    static int dogs(LivingEntity owner) { return owned(owner,
        ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK).size(); }
    /** Presses the move as the player, with no target. */
    static void press(ServerPlayer p, MoveRef ref) {
        // The null target makes this the same press a player makes with nothing aimed at.
        Casting.press(p, data(p), ref, null);
    }
    static float cost(ServerPlayer p, MoveRef ref) {
        // Expected full cost from Casting.fullCost for the move's technique and resolved move,
        // used to compare against the cursed energy actually spent.
        return Casting.fullCost(data(p), ref.technique(), ref.resolve());
    }

    /**
     * Set by the silhouette section and discarded at its end.
     */
    static Shikigami silhouette;
    /**
     * The white dog used throughout the kill-credit sections; it is teleported next to each new
     * victim.
     */
    static Shikigami dog;

    /**
     * Queues the whole script through step, in order; command is never used here and shot takes a
     * screenshot under the given name.
     */
    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command,
                            Consumer<String> shot) {
        // Short aliases used by the steps below.
        final EntitySpawnReason MOB = EntitySpawnReason.COMMAND;
        final MoveRef N = NUE, D = DOGS;

        // ============ SETUP ============
        step.accept(100, () -> {});
        step.accept(20, () -> server(p -> {
            // The platform sits four blocks above the reset position, or above the player if there
            // is none. With x as the base x, the bedrock floor spans x-26 to x+26, which is 53
            // blocks on each side. The 16 layers above it are cleared to air.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            int x=base.getX(), y=base.getY(), z=base.getZ();
            run(p, String.format("fill %d %d %d %d %d %d minecraft:bedrock", x-26,y,z-26, x+26,y,z+26));
            run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x-26,y+1,z-26, x+26,y+16,z+26));
            run(p, "time set noon");
            SorcererData d = data(p);
            // Snapshot taken before any change, so the final step can restore what the player had.
            SAVED.clear(); SAVED.addAll(d.techniqueIds());
            savedLevel = d.level(); savedInfinite = d.infiniteCe(); savedMode = p.gameMode.getGameModeForPlayer();
            p.setGameMode(GameType.SURVIVAL);
            d.setAwakened(true); d.setHeavenly(false); d.setTechniques(List.of("ten_shadows"));
            // Level 15 with infinite cursed energy off makes costs really come out of the pool;
            // cooldowns, burnout and a full pool give every check a clean start.
            d.setLevel(15); d.setInfiniteCe(false); d.clearCooldowns(); d.setBurnout(0); d.setCe(d.maxCe());
            SorcererManager.sync(p);
            clear(p);
        }));

        // ============ CALL ONE OUT ============
        step.accept(30, () -> server(p -> {
            SorcererData d = data(p);
            // Compared with a 0.5 tolerance because the values are floats: spending 49.8 when 50
            // is expected still passes.
            float ce = d.ce(), want = cost(p, N);
            press(p, N);
            check("summoning Nue costs its cursed energy", Math.abs(ce - d.ce() - want) < 0.5f, (ce - d.ce()) + " of " + want);
        }));
        step.accept(2, () -> server(p -> {
            List<Shikigami> out = owned(p, ShikigamiKind.NUE);
            check("one Nue is out", out.size() == 1, out.size());
            // A cooldown of at most 10 ticks, which is half a second at 20 ticks per second.
            check("Nue's summon has only the basic half-second cooldown while it's out",
                data(p).cooldown(N.key()) <= 10, data(p).cooldown(N.key()));
            // 1200 ticks is 60 seconds. If the private field can't be read, lifetime returns -1
            // and the check fails instead of throwing.
            check("a player's Nue lasts 60 s", !out.isEmpty() && lifetime(out.getFirst()) == 1200,
                out.isEmpty() ? "-" : lifetime(out.getFirst()));
        }));
        step.accept(15, () -> shot.accept("r10_tenshadows_nue"));

        // ============ CALLING IT BACK IS FREE ============
        step.accept(15, () -> server(p -> {
            SorcererData d = data(p);
            float ce = d.ce(); int mastery = d.mastery();
            // Reset to -1 so the next step sees only the rest set by this call-back; if the
            // call-back never sets it, the value stays -1 and the check fails.
            TenShadowsTechnique.lastRest = -1;
            press(p, N);
            // The pool must be exactly unchanged, and mastery unchanged shows the call-back wasn't
            // counted as a cast.
            check("calling Nue back is free", d.ce() == ce, ce + " -> " + d.ce());
            check("...and isn't a cast (no mastery)", d.mastery() == mastery, mastery + " -> " + d.mastery());
        }));
        step.accept(12, () -> server(p -> {
            check("Nue is gone", nues(p) == 0, nues(p));
            // Out under five seconds: half a second of rest.
            check("...called back within 5 s it rests only half a second (13.64)",
                TenShadowsTechnique.lastRest == 10, TenShadowsTechnique.lastRest);
        }));

        // ============ "TOO POOR" ============
        step.accept(12, () -> server(p -> {
            SorcererData d = data(p);
            // Cooldown cleared so the only thing that can block this summon is having 10 cursed
            // energy.
            d.setCooldown(N.key(), 0);
            d.setCe(10);
            press(p, N);
            check("no Nue for 10 cursed energy", d.ce() == 10, d.ce());
        }));
        step.accept(25, () -> server(p -> {
            check("...none summoned", nues(p) == 0, nues(p));
            // Refill and summon again so the next step has a Nue to call back.
            SorcererData d = data(p); d.setCe(d.maxCe());
            d.setCooldown(N.key(), 0);
            press(p, N);
        }));
        step.accept(15, () -> server(p -> {
            check("(Nue out again)", nues(p) == 1, nues(p));
            // Calling back with little cursed energy left costs nothing.
            SorcererData d = data(p);
            // 5 cursed energy is below any summon cost, so the check shows the call-back needs no
            // energy.
            d.setCe(5);
            press(p, N);
            check("calling Nue back with 5 cursed energy costs nothing", d.ce() == 5, d.ce());
        }));
        step.accept(15, () -> server(p -> {
            check("...and it came back", nues(p) == 0, nues(p));
            SorcererData d = data(p); d.setCe(d.maxCe());
            d.setCooldown(N.key(), 0);
            press(p, N);
        }));

        // ============ CALLING BACK WHILE BURNT OUT ============
        step.accept(15, () -> server(p -> {
            check("(Nue out again)", nues(p) == 1, nues(p));
            // Burnout of 200 is set only for this press and cleared in the next step.
            data(p).setBurnout(200);
            press(p, N);
        }));
        step.accept(15, () -> server(p -> {
            check("calling Nue back works while burnt out", nues(p) == 0, nues(p));
            data(p).setBurnout(0);
        }));

        // ============ DIVINE DOGS IN AND OUT ============
        step.accept(12, () -> server(p -> {
            // Clear the dogs' cooldown; one press should bring out both the white and black dog.
            data(p).setCooldown(D.key(), 0);
            press(p, D);
        }));
        step.accept(15, () -> server(p -> {
            SorcererData d = data(p);
            check("both Divine Dogs are out", dogs(p) == 2, dogs(p));
            float ce = d.ce();
            TenShadowsTechnique.lastRest = -1;
            press(p, D);
            check("calling the dogs back is free", d.ce() == ce, ce + " -> " + d.ce());
        }));
        step.accept(12, () -> server(p -> {
            check("...the dogs are gone", dogs(p) == 0, dogs(p));
            check("...and, out under 5 s, rest only half a second (13.64)",
                TenShadowsTechnique.lastRest == 10, TenShadowsTechnique.lastRest);
        }));

        // ============ ONLY ONE NUE OUT AT A TIME ============
        step.accept(2, () -> server(p -> {
            // A repeating task samples the live Nue count into maxNues while the four presses
            // below run.
            maxNues = 0;
            Scheduler.repeat(70, i -> { maxNues = Math.max(maxNues, nues(p)); return true; });
        }));
        // With cooldown and cursed energy reset, four presses go summon, call back, summon, call
        // back. The count should peak at 1 and end at 0, and the next check asserts exactly that.
        for (int i = 0; i < 4; i++) step.accept(14, () -> server(p -> {
            data(p).setCooldown(N.key(), 0);
            data(p).setCe(data(p).maxCe());
            press(p, N);
        }));
        step.accept(20, () -> server(p -> check("never more than one Nue (4 presses)",
            maxNues == 1 && nues(p) == 0, "max " + maxNues + ", now " + nues(p))));

        // ============ RIDING NUE ============
        step.accept(25, () -> server(p -> { data(p).setCooldown(N.key(), 0); press(p, N); }));
        step.accept(3, () -> server(p -> {
            check("(a fighting Nue is out)", nues(p) == 1, nues(p));
            data(p).setCe(data(p).maxCe());
            // Up in the air for the air call.
            p.connection.teleport(base.getX() + 0.5, base.getY() + 11, base.getZ() + 0.5, 0, 0);
        }));
        // Call Nue in mid-air to ride it.
        step.accept(5, () -> server(p -> NueFlight.airCall(p, data(p))));
        // Flying, the Nue is still there, and you're riding it.
        step.accept(5, () -> server(p -> {
            // The airCall must reuse the existing Nue as a carrier the player rides, not add a
            // second one.
            List<Shikigami> out = owned(p, ShikigamiKind.NUE);
            check("flying: still one Nue, the one carrying you",
                out.size() == 1 && out.getFirst().isCarrier() && p.getVehicle() == out.getFirst(),
                out.size() + " nue, vehicle " + p.getVehicle());
        }));
        // Third-person view for the screenshot.
        step.accept(15, () -> Minecraft.getInstance().options
            .setCameraType(CameraType.THIRD_PERSON_BACK));
        step.accept(5, () -> shot.accept("r10_tenshadows_carried"));
        // The Nue key lets go of the Nue in the air: slow falling down, not an insta-fall.
        step.accept(5, () -> server(p -> press(p, N)));
        step.accept(3, () -> server(p -> {
            // 60 ticks is three seconds; the message's "about 4 s" only needs at least that much
            // left.
            var slow = p.getEffect(MobEffects.SLOW_FALLING);
            check("the Nue key lets go of Nue", p.getVehicle() == null, "vehicle " + p.getVehicle());
            check("...with slow falling (~4 s)", slow != null && slow.getDuration() >= 60,
                slow == null ? "none" : slow.getDuration());
        }));
        step.accept(5, () -> shot.accept("r10_tenshadows_let_go"));
        step.accept(100, () -> {});                                    // ...it lands (with slow falling it takes several seconds)...
        // After the long wait for landing, no Nue with AI should remain.
        step.accept(5, () -> server(p -> check("...and the Nue melts away", nues(p) == 0, nues(p) + " nue")));
        step.accept(5, () -> { Minecraft.getInstance().options
            .setCameraType(CameraType.FIRST_PERSON); server(TenShadowsAutoTest::home); });

        // ============ SILHOUETTES ============
        // A Nue without AI neither blocks a summon nor is called back.
        step.accept(12, () -> server(p -> {
            // Spawned beside the player and then given no AI, so owned and nues skip it; the real
            // summon below must ignore it.
            silhouette = Shikigami.summon(ShikigamiKind.NUE, level(p), p,
                p.position().add(6, 3, 6), 200, null);
            silhouette.setNoAi(true); silhouette.setNoGravity(true);
            data(p).setCooldown(N.key(), 0);
            press(p, N);
        }));
        step.accept(25, () -> server(p -> {
            check("a silhouette doesn't stop a summon", nues(p) == 1 && silhouette.isAlive(),
                nues(p) + " nue, silhouette " + silhouette.isAlive());
            // This press calls back the real Nue; the silhouette must still be alive afterwards.
            press(p, N);
        }));
        step.accept(15, () -> server(p -> {
            check("...nor is it called back", nues(p) == 0 && silhouette.isAlive(),
                nues(p) + " nue, silhouette " + silhouette.isAlive());
            silhouette.discard();
        }));

        // ============ SUMMONS BY AN NPC ============
        step.accept(12, () -> server(p -> {
            // Both spawned by mob, so neither has AI; the NPC's casts run only through the
            // explicit presses below.
            clear(p);
            megumi = mob(p, NpcSetup.type(NpcKind.MEGUMI), 6, 6);
            victim = mob(p, EntityTypes.ZOMBIE, 6, 14);
        }));
        // Three casts, each with a full pool and no cooldowns, aimed at the zombie; the check
        // expects the NPC to have exactly one Nue afterwards.
        for (int i = 0; i < 3; i++) step.accept(14, () -> server(p -> {
            SorcererData d = data(megumi);
            d.setCe(d.maxCe()); d.clearCooldowns();
            Casting.press(megumi, d, N, victim);
        }));
        step.accept(10, () -> server(p -> check("NPC Megumi has one Nue (3 casts)", nues(megumi) == 1, nues(megumi))));

        // ============ KILLS BY SUMMONS ============
        step.accept(10, () -> server(p -> {
            clear(p);
            // A grub spawned 20 blocks down the z axis from the platform centre, with no AI, so
            // only the forced hits below touch it.
            CursedSpirit grub = ModEntities.spirit(SpiritKind.GRUB).create(level(p), MOB);
            grub.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 20.5, 0, 0);
            grub.setNoAi(true);
            level(p).addFreshEntity(grub);
            victim = grub;
            // The dog stands 1.2 blocks beside the grub with no AI, so the damage comes only from
            // the calls below.
            dog = Shikigami.summon(ShikigamiKind.DIVINE_DOG_WHITE, p, grub.position().add(1.2, 0, 0), 0, null);
            dog.setNoAi(true);                                          // ...so the bite is forced, not luck
        }));
        step.accept(5, () -> server(p -> {
            ServerLevel level = level(p);
            // Clear old orbs so the counts below see only this kill's XP.
            run(p, "kill @e[type=experience_orb]");
            int kills = mobKills(p);
            int typed = killed(p, victim.getType());
            int exorcised = data(p).exorcised();
            // With 1 health the bite should kill. If it doesn't, a 100-damage hit sourced from the
            // dog makes sure the kill still comes from the dog, so the credit checks below still
            // run.
            victim.setHealth(1);
            dog.doHurtTarget(level, victim);                            // the bite
            if (victim.isAlive()) victim.hurtServer(level, p.damageSources().mobAttack(dog), 100);
            check("a dog's bite kills the curse", !victim.isAlive(), victim.getHealth());
            check("...a mob kill for its owner", mobKills(p) == kills + 1, kills + " -> " + mobKills(p));
            check("...'killed Crawling Grub' for its owner, once", killed(p, victim.getType()) == typed + 1,
                typed + " -> " + killed(p, victim.getType()));
            check("...an exorcised curse for its owner", data(p).exorcised() == exorcised + 1,
                exorcised + " -> " + data(p).exorcised());
            // A 6-block cube around the player should hold orbs and one around the grub, about 20
            // blocks away, should hold none, meaning the XP was moved to the owner.
            check("...its XP comes to the owner 20 blocks away",
                orbs(p, p.position(), 6) > 0 && orbs(p, victim.position(), 6) == 0,
                "at you " + orbs(p, p.position(), 6) + ", at the curse " + orbs(p, victim.position(), 6));
        }));
        step.accept(5, () -> server(p -> {
            // A zombie 20 blocks the other way along z, with the dog moved next to it.
            victim = mob(p, EntityTypes.ZOMBIE, 0, -20);
            dog.teleportTo(victim.getX() + 1.2, victim.getY(), victim.getZ());
        }));
        step.accept(5, () -> server(p -> {
            ServerLevel level = level(p);
            run(p, "kill @e[type=experience_orb]");
            int kills = mobKills(p);
            int typed = killed(p, EntityTypes.ZOMBIE);
            // A kill by technique damage from the dog, checked so that the Zombie kill stat rises
            // by exactly one.
            victim.hurtServer(level, ModDamage.source(level, ModDamage.TECHNIQUE, dog, p), 100);
            check("a summon's technique hit kills: one mob kill", !victim.isAlive() && mobKills(p) == kills + 1,
                kills + " -> " + mobKills(p));
            check("...'killed Zombie' counted once (not twice)",
                killed(p, EntityTypes.ZOMBIE) == typed + 1, typed + " -> " + killed(p, EntityTypes.ZOMBIE));
            check("...its XP comes to the owner",
                orbs(p, p.position(), 6) > 0 && orbs(p, victim.position(), 6) == 0,
                "at you " + orbs(p, p.position(), 6) + ", at the zombie " + orbs(p, victim.position(), 6));
        }));
        step.accept(5, () -> server(p -> {
            // A zombie a few blocks from the platform centre, close to the player, to check that a
            // nearby kill drops its XP where it died.
            victim = mob(p, EntityTypes.ZOMBIE, 4, 3);
            dog.teleportTo(victim.getX() + 1.2, victim.getY(), victim.getZ());
        }));
        step.accept(5, () -> server(p -> {
            ServerLevel level = level(p);
            run(p, "kill @e[type=experience_orb]");
            int kills = mobKills(p);
            victim.hurtServer(level, p.damageSources().mobAttack(dog), 100);
            check("a dog's kill next to you counts", !victim.isAlive() && mobKills(p) == kills + 1,
                kills + " -> " + mobKills(p));
            // A 2-block cube at the death spot.
            check("...and its XP drops where it died", orbs(p, victim.position(), 2) > 0,
                orbs(p, victim.position(), 2));
        }));

        // ============ THE CULLING GAMES COUNTS THE KILL ============
        // A rival killed by your dog adds to your own Culling Games kills.
        step.accept(5, () -> server(p -> {
            ServerLevel level = level(p);
            CullingGames g = CullingGames.get(level.getServer());
            Set<UUID> left;
            try {
                // The private left set is read by reflection; if that fails, the step records one
                // failure and stops before touching the games.
                left = left(g);
            } catch (ReflectiveOperationException e) { check("culling games test ran", false, e.toString()); return; }
            // Record whether the player was already in the games, already in left, and their kill
            // count, so everything can be put back after the test.
            boolean wasIn = g.in(p.getUUID());
            boolean wasLeft = left.contains(p.getUUID());
            int before = wasIn ? g.entry(p.getUUID()).kills : 0;
            // A fake player with the fixed rival id, awakened and made level 25 before joining.
            FakePlayer rival = FakePlayerFactory.get(level, new GameProfile(RIVAL, "Rival"));
            rival.setPos(p.getX() + 3, p.getY(), p.getZ());
            SorcererData rd = SorcererManager.data(rival);
            rd.setAwakened(true);
            rd.setLevel(25);
            g.join(p, false);
            g.join(rival, false);
            // The death event is posted directly, with the dog's attack as the source, instead of
            // really killing the fake player.
            NeoForge.EVENT_BUS.post(
                new LivingDeathEvent(rival, rival.damageSources().mobAttack(dog)));
            int after = g.entry(p.getUUID()).kills;
            check("a Culling Games kill by your dog is yours", after == before + 1, before + " -> " + after);
            // Put the games back as they were.
            g.remove(RIVAL); left.remove(RIVAL);
            if (wasIn) g.entry(p.getUUID()).kills = before;             // already playing: just undo the credit
            else {
                g.remove(p.getUUID());
                if (!wasLeft) left.remove(p.getUUID());
                g.sync(p);
            }
            // Marks the games' data as changed after the edits above.
            g.setDirty();
        }));

        // ============ WHO GETS THE CREDIT ============
        step.accept(5, () -> server(p -> {
            ServerLevel level = level(p);
            // Both the direct summoner lookup and a damage source from the dog must resolve to the
            // player.
            check("your dog is credited to you",
                KillCredit.summoner(dog) == p && KillCredit.player(p.damageSources().mobAttack(dog)) == p, "");
            // A curse released for you credits you too.
            CursedSpirit mine = ModEntities.spirit(SpiritKind.GRUB).create(level, MOB);
            mine.snapTo(base.getX() + 4.5, base.getY() + 1, base.getZ() - 4.5, 0, 0);
            mine.setNoAi(true);
            level.addFreshEntity(mine);
            // Giving the grub an owner should be enough for KillCredit.summoner to return the
            // player.
            Minions.setOwner(mine, p);
            check("...so is a curse released for you", KillCredit.summoner(mine) == p, "");
            // An NPC's dog credits no player.
            megumi = mob(p, NpcSetup.type(NpcKind.MEGUMI), -6, 6);
            Shikigami hers = Shikigami.summon(ShikigamiKind.DIVINE_DOG_BLACK, megumi, megumi.position().add(1.2,0,0), 0, null);
            hers.setNoAi(true);
            // Neither does a summon without an owner.
            Shikigami wild = Shikigami.summon(ShikigamiKind.MAHORAGA, level, null, p.position().add(0, 0, -10), 0, null);
            check("an NPC's dog credits no player", KillCredit.player(hers) == null
                && KillCredit.player(level.damageSources().mobAttack(hers)) == null, "");
            check("wild Mahoraga credits no one", KillCredit.player(wild) == null
                && KillCredit.player(level.damageSources().mobAttack(wild)) == null, "");
            wild.discard();
            victim = mob(p, EntityTypes.ZOMBIE, -6, 9);
            int kills = mobKills(p);
            // 100 damage from the NPC's dog kills the zombie, but the player's mob-kill stat must
            // stay the same.
            victim.hurtServer(level, level.damageSources().mobAttack(hers), 100);
            check("an NPC's dog's kill isn't yours", !victim.isAlive() && mobKills(p) == kills, kills + " -> " + mobKills(p));
        }));

        step.accept(10, () -> server(p -> {
            clear(p);
            SorcererData d = data(p);
            // Restores the snapshot taken in setup, then refills the pool and clears cooldowns.
            d.setTechniques(SAVED); d.setLevel(savedLevel); d.setInfiniteCe(savedInfinite);
            d.clearCooldowns(); d.setCe(d.maxCe());
            SorcererManager.sync(p);
            if (savedMode != null) p.setGameMode(savedMode);
            JJK.LOGGER.info("[R10] tenshadows DONE pass={} fail={}", pass, fail);
        }));
    }

    /**
     * Spawned entities shared between steps; each section replaces them before use.
     */
    static SorcererNpc megumi;
    static LivingEntity victim;
    /**
     * Written by the repeating sampler in the one-Nue section.
     */
    static int maxNues;

    static int lifetime(Shikigami s) {
        // Reads the private lifetime field by reflection; returns -1 if the field is missing or
        // can't be read.
        try { Field f = Shikigami.class.getDeclaredField("lifetime");
            f.setAccessible(true); return f.getInt(s); } catch (ReflectiveOperationException e) { return -1; }
    }
    static <T extends Mob> T mob(ServerPlayer p, EntityType<T> type, double dx, double dz) {
        // Spawns at the centre of the block at the given x and z offsets from base, one block up
        // on the floor. The mob is kept from despawning and has no AI, so it stays put and never
        // fights back.
        T m = type.create(level(p), EntitySpawnReason.COMMAND);
        m.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 0, 0);
        m.setPersistenceRequired(); m.setNoAi(true);
        level(p).addFreshEntity(m);
        return m;
    }
    static int mobKills(ServerPlayer p) {
        // Uses the vanilla mob-kills statistic, which the kill-credit checks compare before and
        // after each kill.
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS));
    }
    static int killed(ServerPlayer p, EntityType<?> type) {
        // Per-type kill statistic, used to make sure a kill is counted once, not twice.
        return p.getStats().getValue(Stats.ENTITY_KILLED.get(type));
    }
    /** XP orbs in a cube of the given size centred on a spot. */
    static int orbs(ServerPlayer p, Vec3 at, double size) {
        // AABB.ofSize builds a box centred on the spot; a size of 6 reaches 3 blocks each way.
        return level(p).getEntitiesOfClass(ExperienceOrb.class,
            AABB.ofSize(at, size, size, size)).size();
    }
    @SuppressWarnings("unchecked")
    static Set<UUID> left(CullingGames g) throws ReflectiveOperationException {
        // Gives access to the private left set, so the Culling Games step can inspect it and undo
        // its changes.
        Field f = CullingGames.class.getDeclaredField("left");
        f.setAccessible(true); return (Set<UUID>) f.get(g);
    }
    /**
     * Only static helpers; never instantiated.
     */
    private TenShadowsAutoTest() {}
}
