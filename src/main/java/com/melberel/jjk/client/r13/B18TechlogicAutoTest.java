/*
 * Builds a scripted in-game test sequence. plan hands the step consumer a series of (integer,
 * Runnable) pairs, and most of those Runnables run on the server player through server. The steps
 * share static fields: the arena base, the CE and game-time snapshot taken when Accelerate is
 * switched on, and the spawned dummy, Sukuna and bait entities. Later steps read what earlier
 * steps stored, so the steps must run in the order given. Each result goes through check, which
 * tallies the pass/fail counters that the last step logs. The shot consumer is called with a
 * screenshot name at two points.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Technique logic auto test: the Six Eyes roll chance and the three new techniques rolling,
 * grade challenges skipped in creative, Accelerate draining CE over real time, the Freeze Frame
 * leap, and Sukuna's finger release strength (1 finger ~40%, 20 fingers the full King with his
 * Domain). Emits {@code [R13] PASS|FAIL} and {@code b18_techlogic DONE pass=N fail=M}.
 */
public final class B18TechlogicAutoTest {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private B18TechlogicAutoTest() {}

    /**
     * The counters are static and nothing in this class resets them, so running plan twice in one
     * JVM adds to the earlier totals.
     */
    static int pass;
    static int fail;

    /**
     * Counts the result and logs one PASS or FAIL line, with detail filled into the trailing
     * parentheses.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Wraps each server-side step so that a thrown Exception is logged and counted as a failed
     * "step ran" check instead of leaving the lambda; Errors are not caught.
     */
    static void server(java.util.function.Consumer<ServerPlayer> action) {
        R5AutoTest.server(p -> {
            try { action.accept(p); } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e); check("step ran", false, e.toString());
            }
        });
    }

    static SorcererData data(ServerPlayer p) { return SorcererManager.data(p); }

    /**
     * Resets the player to a known sorcerer state: not heavenly, awakened, exactly the given
     * techniques, the given level and no cooldowns. It syncs last so the client receives all of
     * these changes together.
     */
    static void techs(ServerPlayer p, int level, String... ids) {
        SorcererData d = data(p);
        d.setHeavenly(false);
        d.setAwakened(true);
        d.setTechniques(java.util.List.of(ids));
        d.setLevel(level);
        d.clearCooldowns();
        SorcererManager.sync(p);
    }

    /**
     * Centre of the test arena, placed 4 blocks above the reset position.
     */
    static net.minecraft.core.BlockPos base;
    /**
     * CE and game time recorded when Accelerate is switched on; the drain check in the next step
     * compares against them.
     */
    static float ceOn;
    static long onAt;

    static net.minecraft.world.entity.monster.zombie.Zombie dummy;

    static com.melberel.jjk.entity.curse.CursedSpirit sukuna;
    static com.melberel.jjk.entity.curse.CursedSpirit bait;

    /**
     * domainChecked makes the Malevolent Shrine check fire once across the eight polling steps,
     * and domainSeen records whether a domain was ever observed.
     */
    static boolean domainSeen;
    static boolean domainChecked;

    /**
     * Returns the first SUKUNA-kind spirit in a box grown by 12 around the player's block, in list
     * order rather than by distance, or null if there is none.
     */
    static com.melberel.jjk.entity.curse.CursedSpirit nearestSukuna(ServerPlayer p) {
        return p.level().getEntitiesOfClass(com.melberel.jjk.entity.curse.CursedSpirit.class,
                        new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(12),
                        s -> s.kind() == com.melberel.jjk.entity.curse.SpiritKind.SUKUNA).stream()
                .findFirst().orElse(null);
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
        // Runs nothing.
        step.accept(100, () -> {});

        step.accept(20, () -> server(p -> {
            // Uses DevAutoTest.resetPos when it is set, otherwise the player's current block.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            int x = base.getX(), y = base.getY(), z = base.getZ();
            // Lays a 29×29 stone floor (x−14 to x+14) at base height and clears 8 layers of air
            // above it, so the leap and spawn tests have open flat ground.
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                    x - 14, y, z - 14, x + 14, y, z + 14));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 14, y + 1, z - 14, x + 14, y + 8, z + 14));
            // Fixes the world conditions: noon, normal difficulty, no mob spawning, no effects on
            // the player, no non-player entities within 40 blocks, and no command feedback.
            for (String c : java.util.List.of("time set noon", "difficulty normal",
                    "gamerule spawn_mobs false", "effect clear @s",
                    "kill @e[type=!player,distance=..40]",
                    "gamerule send_command_feedback false")) {
                R5AutoTest.run(p, c);
            }
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            // Puts the player at the centre of the floor block, facing yaw 180.
            p.teleportTo(p.level(), x + 0.5, y + 1, z + 0.5, Set.of(), 180f, 0f, true);
        }));

        // Six Eyes chance: 20%, and the three new techniques can roll
        step.accept(10, () -> server(p -> {
            // Compares the configured chance to 0.2 with a 1e-4 tolerance to absorb float error.
            check("Six Eyes chance 20%", Math.abs(com.melberel.jjk.sorcerer.TechniqueRoll
                    .sixEyesChance() - 0.2f) < 1e-4,
                    com.melberel.jjk.sorcerer.TechniqueRoll.sixEyesChance());
            // The fixed seed makes the 4000 rolls repeat identically on every run.
            var r = net.minecraft.util.RandomSource.create(18);
            int six = 0, bb = 0, gb = 0, lr = 0, n = 4000;
            for (int i = 0; i < n; i++) {
                var roll = com.melberel.jjk.sorcerer.TechniqueRoll
                        .rollTechniques(r, 0f, java.util.Map.of(), Set.of());
                if (roll.contains("six_eyes")) six++;
                if (roll.contains("black_bird_manipulation")) bb++;
                if (roll.contains("granite_blast")) gb++;
                if (roll.contains("love_rendezvous")) lr++;
            }
            // Accepts the 17%–23% band: with n = 4000 this means more than 680 and fewer than 920
            // rolls containing six_eyes.
            check("rolls give the Six Eyes ~20%", six > n * 0.17 && six < n * 0.23,
                    six + "/" + n);
            // Each of the three techniques must appear at least once and must also be reported as
            // allowed.
            check("Black Bird / Granite Blast / Love Rendezvous roll",
                    bb > 0 && gb > 0 && lr > 0
                    && com.melberel.jjk.sorcerer.TechniqueRoll.allowed("black_bird_manipulation")
                    && com.melberel.jjk.sorcerer.TechniqueRoll.allowed("granite_blast")
                    && com.melberel.jjk.sorcerer.TechniqueRoll.allowed("love_rendezvous"),
                    bb + "/" + gb + "/" + lr);
        }));

        // grade challenges: creative skips them, survival still stops at the gate
        step.accept(10, () -> server(p -> {
            // Starts one level below the GRADE_4 minimum and removes the jjk_grade_chal extra
            // entry, so state from earlier runs cannot affect the result.
            techs(p, com.melberel.jjk.sorcerer.Grade.GRADE_4.minLevel - 1, "divergent_fist");
            SorcererData d = data(p);
            d.extra().remove("jjk_grade_chal");
            p.setExperienceLevels(0);
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            SorcererManager.train(p);
            // In creative with zero experience levels, train must still lift the player exactly to
            // GRADE_4.minLevel.
            check("creative: no grade challenges", d.level()
                    == com.melberel.jjk.sorcerer.Grade.GRADE_4.minLevel, d.level());
            // Back in survival with 50 experience levels, the level must stay one below the gate
            // after training.
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            d.setLevel(com.melberel.jjk.sorcerer.Grade.GRADE_4.minLevel - 1);
            p.setExperienceLevels(50);
            SorcererManager.train(p);
            check("survival: the gate still holds", d.level()
                    == com.melberel.jjk.sorcerer.Grade.GRADE_4.minLevel - 1, d.level());
        }));

        // Accelerate: real-time CE drain that outlasts regeneration
        step.accept(10, () -> server(p -> {
            // CE is set to 60% of max, which leaves headroom so that regeneration would show up as
            // a rise.
            techs(p, com.melberel.jjk.sorcerer.Grade.SPECIAL.minLevel, "projection_sorcery");
            SorcererData d = data(p);
            d.setCe(d.maxCe() * 0.6f);
            com.melberel.jjk.technique.Casting.press(p, d,
                    new com.melberel.jjk.technique.MoveRef("projection_sorcery", "accelerate"), null);
            // Snapshot read by the drain check.
            ceOn = d.ce();
            onAt = p.level().getGameTime();
            check("Accelerate on", d.toggled("projection_sorcery/accelerate"), d.toggles());
        }));
        step.accept(60, () -> server(p -> {
            SorcererData d = data(p);
            // Game ticks since Accelerate was switched on.
            long t = p.level().getGameTime() - onAt;
            // Requires a loss of at least 0.15 CE per tick. Example: over 60 ticks, CE must be at
            // least 9 below ceOn while the toggle is still on.
            check("Accelerate drains (no regeneration)",
                    d.toggled("projection_sorcery/accelerate") && t > 0
                    && d.ce() <= ceOn - 0.15f * t,
                    ceOn + " -> " + d.ce() + " in " + t + " ticks");
            // The same move is pressed a second time after the check, and the player is moved back
            // to the arena centre before the leap test.
            com.melberel.jjk.technique.Casting.press(p, d,
                    new com.melberel.jjk.technique.MoveRef("projection_sorcery", "accelerate"), null);
            p.teleportTo(p.level(), base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5,
                    Set.of(), 180f, 0f, true);
        }));

        // Freeze Frame leap: a dummy about 9 blocks out, the leap must close the distance
        step.accept(20, () -> server(p -> {
            SorcererData d = data(p);
            d.clearCooldowns();
            d.setCe(d.maxCe());
            // The pattern match leaves dummy null if the created entity is not a Zombie.
            dummy = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(p.level(),
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND)
                    instanceof net.minecraft.world.entity.monster.zombie.Zombie z ? z : null;
            // The player stands at z+0.5 and the dummy at z−8.5, which puts it 9 blocks away. With
            // AI off it stays in place.
            dummy.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() - 8.5, 0f, 0f);
            dummy.setNoAi(true);
            p.level().addFreshEntity(dummy);
            // Faces the dummy's eyes so that the leap heads toward it.
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    dummy.getEyePosition());
        }));
        step.accept(10, () -> server(p -> {
            // Health before the press is recorded only for the log line.
            float hp = dummy.getHealth();
            com.melberel.jjk.technique.Casting.press(p, data(p),
                    new com.melberel.jjk.technique.MoveRef("projection_sorcery", "freeze_frame"), dummy);
            JJK.LOGGER.info("[R13] freeze frame pressed at {} blocks, hp {}",
                    p.distanceTo(dummy), hp);
        }));
        step.accept(20, () -> server(p -> {
            // After the leap, the player must be within 3.5 blocks and the dummy must have taken
            // damage.
            check("Freeze Frame steps in from 9 blocks", p.distanceTo(dummy) < 3.5,
                    p.distanceTo(dummy));
            check("Freeze Frame lands at range", dummy.getHealth() < dummy.getMaxHealth(),
                    dummy.getHealth());
            dummy.discard();
        }));
        // Captures the scene after the leap.
        step.accept(10, () -> shot.accept("b18techlogic_freeze_frame"));

        // the fingers: 1 finger = ~40% and no Domain; 20 = full King + opens
        step.accept(10, () -> server(p -> {
            // Level 20, Sukuna's vessel trait and one finger; the sync pushes all of this before
            // the release.
            techs(p, 20, "divergent_fist");
            SorcererData d = data(p);
            d.addTrait(com.melberel.jjk.sorcerer.Trait.SUKUNAS_VESSEL);
            d.setFingers(1);
            SorcererManager.sync(p);
            p.teleportTo(p.level(), base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5,
                    Set.of(), 180f, 0f, true);
            // Strength must be 0.4 at 1 finger and 1.0 at 20; the value at 10 fingers is only
            // logged.
            check("strength curve 40% -> 100%",
                    Math.abs(com.melberel.jjk.item.SukunaFingers.releaseStrength(1) - 0.4f) < 0.001
                    && Math.abs(com.melberel.jjk.item.SukunaFingers.releaseStrength(20) - 1f) < 0.001,
                    com.melberel.jjk.item.SukunaFingers.releaseStrength(1) + "/"
                    + com.melberel.jjk.item.SukunaFingers.releaseStrength(10) + "/"
                    + com.melberel.jjk.item.SukunaFingers.releaseStrength(20));
            // Release spawns a Sukuna spirit near the player, which nearestSukuna then looks up.
            com.melberel.jjk.item.SukunaFingers.release(p);
            com.melberel.jjk.entity.curse.CursedSpirit s = nearestSukuna(p);
            var hpAttr = s == null ? null : s.getAttribute(
                    net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            SorcererData sd = s == null ? null : s.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            // Expects max health of 0.4 × min(1024, base). Example: a base of 2000 is capped at
            // 1024, giving about 409.6 within 1.0. sd is read only when hpAttr is non-null, which
            // means s was found.
            check("1 finger: 40% of the King",
                    hpAttr != null && Math.abs(hpAttr.getValue() - 0.4 * Math.min(1024, hpAttr.getBaseValue())) < 1.0
                    && Math.abs(sd.extra().getFloatOr("jjk_power_mult", 1f) - 0.4f) < 0.001,
                    hpAttr == null ? "no Sukuna" : hpAttr.getValue() + "/" + hpAttr.getBaseValue());
            // Positive cooldowns on both the domain and World Cutting Slash mean the one-finger
            // release has them locked.
            check("1 finger: no Domain, no World Cutting Slash",
                    sd != null && sd.domainCooldown("malevolent_shrine") > 0
                    && sd.cooldown("shrine/world_slash") > 0,
                    sd == null ? "-" : sd.domainCooldown("malevolent_shrine") + "/"
                    + sd.cooldown("shrine/world_slash"));
            // Removes the one-finger Sukuna before the 20-finger test.
            if (s != null) s.discard();
        }));

        step.accept(30, () -> server(p -> {
            // By this step the berserk state from the first release must have ended.
            check("released Sukuna back in", !com.melberel.jjk.item.SukunaFingers.isBerserk(p),
                    com.melberel.jjk.item.SukunaFingers.berserkTicks(p));
            data(p).setFingers(20);
            SorcererManager.sync(p);
            // A Roppongi spirit 8 blocks from the player, with no AI, gives Sukuna a target to
            // open his Domain on.
            bait = com.melberel.jjk.registry.ModEntities
                    .spirit(com.melberel.jjk.entity.curse.SpiritKind.ROPPONGI)
                    .create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            bait.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() - 7.5, 0f, 0f);
            // heavy resistance keeps the bait alive
            bait.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.RESISTANCE, 1200, 9));
            // AI is off so the bait stays where it was placed.
            bait.setNoAi(true);
            p.level().addFreshEntity(bait);
            // The second release happens with 20 fingers; the spirit found is kept in sukuna for
            // the polling steps.
            com.melberel.jjk.item.SukunaFingers.release(p);
            sukuna = nearestSukuna(p);
            var hpAttr = sukuna == null ? null : sukuna.getAttribute(
                    net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            SorcererData sd = sukuna == null ? null : sukuna.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            // At 20 fingers, max health must equal min(1024, base) within 1.0, and both the slash
            // cooldown and the domain cooldown must be zero.
            check("20 fingers: the full King, World Cutting Slash free",
                    hpAttr != null && Math.abs(hpAttr.getValue() - Math.min(1024, hpAttr.getBaseValue())) < 1.0
                    && sd.cooldown("shrine/world_slash") == 0 && sd.domainCooldown("malevolent_shrine") == 0,
                    hpAttr == null ? "no Sukuna" : hpAttr.getValue() + "/" + hpAttr.getBaseValue());
        }));

        // wait for the King to open his Domain, keeping the bait healed meanwhile
        for (int i = 0; i < 8; i++) {
            // last marks the eighth poll, so the check still fires there if no domain was ever
            // seen.
            boolean last = i == 7;
            step.accept(20, () -> server(p -> {
                // Healing by 1000 on each poll keeps the bait alive while Sukuna attacks it.
                if (bait != null && bait.isAlive()) bait.heal(1000);
                if (sukuna != null && com.melberel.jjk.domain.DomainManager.domainOf(sukuna) != null) {
                    domainSeen = true;
                }
                // Fires the check on the first poll that sees a domain, or on the last poll with a
                // failing result.
                if (!domainChecked && (domainSeen || last)) {
                    domainChecked = true;
                    check("20 fingers: opens Malevolent Shrine", domainSeen,
                            sukuna == null ? "no Sukuna" : "tick " + sukuna.tickCount);
                }
            }));
        }
        // Captures the scene with the domain open.
        step.accept(30, () -> shot.accept("b18techlogic_release_20"));
        // Removes both spirits and returns the player to zero fingers without the vessel trait, so
        // later runs start clean.
        step.accept(10, () -> server(p -> {
            if (sukuna != null) sukuna.discard();
            if (bait != null) bait.discard();
            data(p).setFingers(0);
            data(p).removeTrait(com.melberel.jjk.sorcerer.Trait.SUKUNAS_VESSEL);
        }));

        // Logs the summary line with the final pass and fail counts.
        step.accept(40, () -> JJK.LOGGER.info("[R13] b18_techlogic DONE pass={} fail={}", pass, fail));
    }
}
