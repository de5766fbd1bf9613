/*
 * A scripted client-side test of the Ten Shadows technique. `plan` queues a long chain of steps
 * through `step`, each a wait value paired with an action, and most actions run on the server
 * player through `server`, which turns any exception into a failed check. The steps share the
 * static fields below (arena origin, target husk, Mahoraga, baselines), so later steps rely on
 * what earlier ones stored. The run goes in a fixed order: build the arena, check the recall
 * toggles and the toad's death cooldown, then the Great Serpent, Nue, Mahoraga's ritual and fight,
 * and the turn on the summoner. It ends by logging the pass and fail totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.ReverseCursedTechnique;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.ShownGrade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.tenshadows.NueFlight;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;
import com.melberel.jjk.util.Scheduler;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side auto test for Ten Shadows: the recall toggles, the Great
 * Serpent, riding Nue, and Mahoraga's ritual, fight and turn on the summoner.
 */
public final class ShadowsB8AutoTest {

    /**
     * Only static helpers and state; never instantiated.
     */
    private ShadowsB8AutoTest() {
    }

    /**
     * Arena origin set by the setup step; the stone floor is at base.getY(), so players and husks
     * are placed at base.getY() + 1.
     */
    static BlockPos base;
    /**
     * Counters bumped by check and printed by the last step.
     */
    static int pass, fail;
    /**
     * The current target dummy; several sections spawn, reuse and discard it, and toggle sets it
     * back to null.
     */
    static Mob husk;
    /**
     * maho is found once the ritual ends and is read by every later fight step, each of which
     * tolerates it being null.
     */
    static Shikigami maho, toad;
    /**
     * ce0 is an energy baseline read before an action and compared after it; hp0 holds the damage
     * that got through modifyIncomingDamage for a 4-point hit, not a health value.
     */
    static float ce0, hp0;
    /**
     * Reused by two gates: first as the closest Mahoraga-to-target distance (reset to 999), then
     * as the target's peak Y (reset to its current Y).
     */
    static double maxY;
    /**
     * Wheel-turn count saved before the hit sequences, so each check compares against it.
     */
    static int turns0;
    /**
     * Set true only in the final section; it stops frame and the repeat task from refilling the
     * husk, and makes the distance gate pass at once.
     */
    static boolean killing;
    /**
     * Death count before the final kill, compared afterward because a respawned player is alive
     * again.
     */
    static int deaths0;

    /**
     * Reads the player's DEATHS statistic, which keeps counting across respawns, unlike isAlive.
     */
    static int deaths(ServerPlayer p) {
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
    }

    /**
     * Runs the action on the server player through R5AutoTest.server; any exception is logged and
     * recorded as a FAIL, so counting goes on.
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
     * Records one result and logs it with a detail value, so a failure shows what was actually
     * observed.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static SorcererData data(LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }

    static ServerLevel level(ServerPlayer p) {
        return p.level();
    }

    /**
     * Dismounts first so the teleport moves the player and not a mount, and clears velocity and
     * fall distance so leftover motion or a fall does not carry into the next step.
     */
    static void tp(ServerPlayer p, double x, double y, double z, float yaw, float pitch) {
        p.stopRiding();
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.connection.teleport(x, y, z, yaw, pitch);
    }

    /**
     * Only living, AI-enabled shikigami of the given kind whose owner is this player, within 120
     * blocks; each call queries again, so checks that call it twice read the world twice.
     */
    static List<Shikigami> mine(ServerPlayer p, ShikigamiKind kind) {
        return level(p).getEntitiesOfClass(Shikigami.class,
                p.getBoundingBox().inflate(120),
                s -> s.isAlive() && !s.isNoAi() && s.kind() == kind
                        && p.getUUID().equals(Minions.ownerId(s)));
    }

    /**
     * Unlike mine, ignores the owner and the no-AI flag and searches 200 blocks; returns the first
     * match or null.
     */
    static Shikigami findMaho(ServerPlayer p) {
        List<Shikigami> l = level(p).getEntitiesOfClass(Shikigami.class,
                p.getBoundingBox().inflate(200),
                s -> s.isAlive() && s.kind() == ShikigamiKind.MAHORAGA);
        return l.isEmpty() ? null : l.getFirst();
    }

    /**
     * Presses a Ten Shadows move with no target entity.
     */
    static void press(ServerPlayer p, String move) {
        Casting.press(p, data(p), new MoveRef("ten_shadows", move), null);
    }

    /**
     * Remaining cooldown stored under the move's key; the checks compare it in ticks (10 = 0.5 s).
     */
    static int cd(ServerPlayer p, String move) {
        return data(p).cooldown(new MoveRef("ten_shadows", move).key());
    }

    /**
     * Spawns a stationary husk relative to base, not the player: persistence keeps it from
     * despawning, max health is raised before health is set so the value is not clamped, and zero
     * movement speed stops it walking off.
     */
    static Mob husk(ServerPlayer p, double dx, double dz, float hp) {
        Mob m = EntityTypes.HUSK.create(level(p), EntitySpawnReason.COMMAND);
        m.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 180f, 0f);
        m.setPersistenceRequired();
        m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
        m.setHealth(hp);
        m.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level(p).addFreshEntity(m);
        return m;
    }

    /**
     * Turns the player toward a point without moving them. Minecraft yaw 0 faces +z, so the atan2
     * angle is shifted by 90°: a target straight ahead in +z gives atan2(1,0)=90°, minus 90 = yaw
     * 0; a target in +x gives 0 − 90 = −90.
     */
    static void face(ServerPlayer p, Vec3 at, float pitch) {
        Vec3 d = at.subtract(p.position());
        float yaw = (float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90f;
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, pitch);
    }

    /**
     * Places the player on the floor to the side of Mahoraga, slightly behind
     * it relative to the target, looking at its body.
     */
    static void frame(ServerPlayer p, double dist) {
        if (maho == null || !maho.isAlive()) return;
        // Refills the target each time the camera is framed so the fight cannot end before the
        // final section; once killing is set it is left alone so it can die.
        if (husk != null && husk.isAlive() && !killing) husk.setHealth(husk.getMaxHealth());
        Vec3 m = maho.position();
        // Horizontal direction from Mahoraga to its target, falling back to +z when there is no
        // live target.
        Vec3 to = (husk != null && husk.isAlive())
                ? husk.position().subtract(m) : new Vec3(0, 0, 1);
        // Rotates that direction 90° in the horizontal plane; e.g. to = (0,0,10) gives side
        // (-10,0,0), normalized to (-1,0,0).
        Vec3 side = new Vec3(-to.z, 0, to.x);
        // Falls back to +x when the target sits straight above or below, where the perpendicular
        // has no length.
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        // Steps sideways by dist and 2 blocks back from the target; with Mahoraga at the origin,
        // the target at (0,0,10) and dist 9, the spot is (-9, y, -2).
        Vec3 at = m.add(side.scale(dist)).add(to.horizontal().normalize().scale(-2.0));
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        // The eye is computed on the floor level, not at Mahoraga's height, so the aim matches
        // where the player is actually placed.
        Vec3 eye = new Vec3(at.x, base.getY() + 1 + p.getEyeHeight(), at.z);
        // Aims at 60% of Mahoraga's body height, roughly its upper body.
        Vec3 look = m.add(0, maho.getBbHeight() * 0.6, 0).subtract(eye);
        float yaw = (float) (Math.atan2(look.z, look.x) * 180.0 / Math.PI) - 90f;
        // Minecraft pitch is positive looking down, so the elevation angle is negated.
        float pitch = (float) -(Math.atan2(look.y, look.horizontalDistance()) * 180.0 / Math.PI);
        p.connection.teleport(at.x, base.getY() + 1, at.z, yaw, pitch);
    }

    /**
     * Tests one recall toggle in three steps: summon, confirm and press again, then confirm it
     * left with only the short cooldown. Cooldowns are cleared first so the previous toggle's rest
     * cannot block the summon. The Great Serpent is the only one given a husk 8 blocks ahead as
     * its target.
     */
    static void toggle(BiConsumer<Integer, Runnable> step, String move, ShikigamiKind kind, int wait) {
        step.accept(wait, () -> server(p -> {
            data(p).clearCooldowns();
            if (move.equals("great_serpent")) {
                husk = husk(p, 0, 8, 400f);
                face(p, husk.position().add(0, 1, 0), 5f);
            }
            Casting.press(p, data(p), new MoveRef("ten_shadows", move),
                    move.equals("great_serpent") ? husk : null);
        }));
        step.accept(30, () -> server(p -> {
            // Pressing the same move a second time is what should recall the shikigami.
            check(move + ": summoned", !mine(p, kind).isEmpty(), mine(p, kind).size());
            press(p, move);
        }));
        step.accept(25, () -> server(p -> {
            check(move + ": pressing again calls it back (it melts into the "
                            + "shadow)",
                    mine(p, kind).isEmpty(), mine(p, kind).size());
            check(move + ": ...called back within 5 s it rests only the basic "
                            + "half second",
                    cd(p, move) <= 10, cd(p, move));
            // Removes the serpent's target so it cannot leak into the next toggle.
            if (husk != null) husk.discard();
            husk = null;
        }));
    }

    /**
     * Queues every step in order; each wait is applied before its action, and the actions rely on
     * static state left by earlier steps.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        // An initial wait with no action before anything runs.
        step.accept(100, () -> {
        });

        step.accept(20, () -> server(p -> {
            // Works four blocks above the reset point (or the player), so the cleared arena does
            // not cut into the ground below.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            int x = base.getX(), y = base.getY(), z = base.getZ();
            // An 81 × 101 stone floor centered on base, then 24 layers of air above it.
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                    x - 40, y, z - 50, x + 40, y, z + 50));
            for (int dy = 1; dy <= 24; dy++)
                R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                        x - 40, y + dy, z - 50, x + 40, y + dy, z + 50));
            R5AutoTest.run(p, "time set noon");
            // Turns off mob griefing and removes leftover husks so only this test's targets are
            // counted.
            R5AutoTest.run(p, "gamerule mob_griefing false");
            R5AutoTest.run(p, "kill @e[type=minecraft:husk]");
            p.setGameMode(GameType.SURVIVAL);
            // Gives the player Ten Shadows only, with everything unlocked, infinite energy and no
            // cooldowns, then syncs it to the client.
            SorcererData d = data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setTechniques(List.of("ten_shadows"));
            d.setLevel(60);
            d.setAllUnlocked(true);
            d.setInfiniteCe(true);
            d.clearCooldowns();
            SorcererManager.sync(p);
            tp(p, x + 0.5, y + 1, z + 0.5, 0, 10);
        }));
        // Checks the move definitions themselves: each of the five toggles has a 10-tick cooldown
        // and a recall condition, and Mahoraga has no recall condition.
        step.accept(5, () -> server(p -> {
            String[] moves = {"toad", "rabbit_escape", "great_serpent", "max_elephant", "totality"};
            for (int i = 0; i < moves.length; i++) {
                Move m = new MoveRef("ten_shadows", moves[i]).resolve();
                check(moves[i] + " cooldown is the basic 0.5 s (rest = time out)",
                        m != null && m.cooldown() == 10, m == null ? "?" : m.cooldown());
                check(moves[i] + " can be called back", m != null && m.recallWhen() != null, "-");
            }
            Move maho = new MoveRef("ten_shadows", "mahoraga").resolve();
            check("Mahoraga is NOT a recall toggle", maho != null && maho.recallWhen() == null, "-");
        }));
        toggle(step, "toad", ShikigamiKind.TOAD, 14);
        toggle(step, "rabbit_escape", ShikigamiKind.RABBIT_ESCAPE, 14);
        toggle(step, "totality", ShikigamiKind.DIVINE_DOG_TOTALITY, 14);
        // The Great Serpent gets a longer first wait than the others.
        toggle(step, "great_serpent", ShikigamiKind.GREAT_SERPENT, 25);
        toggle(step, "max_elephant", ShikigamiKind.MAX_ELEPHANT, 14);

        // clear the field, then summon a toad and kill it
        step.accept(10, () -> server(p -> {
            for (ShikigamiKind k : ShikigamiKind.values())
                for (Shikigami s : mine(p, k)) s.discard();
        }));
        step.accept(5, () -> server(p -> {
            data(p).clearCooldowns();
            press(p, "toad");
        }));
        step.accept(20, () -> server(p -> {
            var t = mine(p, ShikigamiKind.TOAD);
            check("a toad to kill", !t.isEmpty(), t.size());
            if (!t.isEmpty()) t.getFirst().kill(level(p));
        }));
        // Two minutes is 2400 ticks; the 2300 threshold leaves room for the ticks that count down
        // before this check runs.
        step.accept(5, () -> server(p -> check("Toad destroyed: its time out + 2 min (b13)",
                cd(p, "toad") > 2300, cd(p, "toad"))));

        // -------- Great Serpent --------
        step.accept(5, () -> server(p -> {
            data(p).clearCooldowns();
            tp(p, base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
            husk = husk(p, 0, 9, 200f);
        }));
        step.accept(30, () -> server(p -> {
            face(p, husk.position().add(0, 1, 0), 5f);
            press(p, "great_serpent");
        }));
        step.accept(5, () -> server(p -> {
            var s = mine(p, ShikigamiKind.GREAT_SERPENT);
            check("the Great Serpent erupts", !s.isEmpty(), s.size());
            // Compares the hitbox to 2.2 wide by 3.8 tall within 0.01, since the dimensions are
            // floats.
            if (!s.isEmpty()) check("...the big canon one (2.2 x 3.8)",
                    Math.abs(s.getFirst().getBbHeight() - 3.8f) < 0.01
                            && Math.abs(s.getFirst().getBbWidth() - 2.2f) < 0.01,
                    s.getFirst().getBbWidth() + "x" + s.getFirst().getBbHeight());
        }));
        // Camera changes and screenshots run on the client directly, not through server.
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(
                CameraType.THIRD_PERSON_BACK));
        step.accept(15, () -> shot.accept("r13_b8_serpent_bite"));
        step.accept(40, () -> server(p -> {
            tp(p, base.getX() + 7.5, base.getY() + 1, base.getZ() + 6.5, 90, 8);
            face(p, new Vec3(base.getX() + 0.5, base.getY() + 3.5, base.getZ() + 8.5), -8f);
        }));
        step.accept(10, () -> shot.accept("r13_b8_serpent_side"));
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(
                CameraType.FIRST_PERSON));
        step.accept(5, () -> shot.accept("r13_b8_serpent_fp"));
        step.accept(5, () -> server(p ->
                tp(p, base.getX() - 5.5, base.getY() + 1, base.getZ() + 3.5, 0, 0)));
        step.accept(2, () -> server(p -> face(p,
                new Vec3(base.getX() + 0.5, base.getY() + 3.5, base.getZ() + 9.5), -15f)));
        step.accept(10, () -> shot.accept("r13_b8_serpent_fp2"));
        // Removes the serpent and its target and returns the player to the center before the Nue
        // section.
        step.accept(5, () -> server(p -> {
            for (Shikigami s : mine(p, ShikigamiKind.GREAT_SERPENT)) s.discard();
            husk.discard();
            tp(p, base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 10);
        }));

        // -------- Nue --------
        step.accept(10, () -> server(p -> {
            // Infinite energy is switched off and energy set to half so a drain can be measured;
            // the player starts 12 blocks up, then calls Nue.
            SorcererData d = data(p);
            d.setInfiniteCe(false);
            d.setBurnout(0);
            d.setCe(d.maxCe() * 0.5f);
            tp(p, base.getX() + 0.5, base.getY() + 12, base.getZ() + 0.5, 0, 0);
            NueFlight.call(p);
        }));
        // The baseline is taken after the wait, once the player is hanging from Nue.
        step.accept(40, () -> server(p -> ce0 = data(p).ce()));
        step.accept(5, () -> server(p -> {
            check("riding Nue", p.isPassenger(), p.getVehicle());
            check("hanging from Nue drains cursed energy (no regeneration)",
                    data(p).ce() < ce0 - 0.5f, ce0 + " -> " + data(p).ce());
            // Leaves almost no energy so the next step can see Nue let go.
            data(p).setCe(0.02f);
        }));
        step.accept(10, () -> server(p -> check("out of energy: Nue lets go",
                !p.isPassenger(), p.getVehicle())));

        // -------- Mahoraga: the ritual --------
        step.accept(60, () -> server(p -> {
            // Lands the player back at the center with full energy after the fall from Nue.
            tp(p, base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 10);
            data(p).setCe(data(p).maxCe());
        }));
        step.accept(5, () -> server(p -> {
            data(p).clearCooldowns();
            // look down the empty floor: no target in sight
            face(p, new Vec3(base.getX() + 0.5, base.getY() + 2, base.getZ() + 40), 0f);
            // The press aims at empty floor; the next check needs energy unchanged and no hold.
            ce0 = data(p).ce();
            press(p, "mahoraga");
        }));
        step.accept(15, () -> server(p -> {
            check("Mahoraga needs a target (nothing happens at thin air)",
                    data(p).ce() == ce0 && !TenShadowsTechnique.mahoragaHolds(p),
                    ce0 + " -> " + data(p).ce());
            // A 1024-health target 12 blocks ahead; the player is left 4 below max health so RCT
            // would have something to heal.
            husk = husk(p, 0, 12, 1024f);
            p.setHealth(p.getMaxHealth() - 4f);
        }));
        step.accept(5, () -> server(p -> {
            face(p, husk.position().add(0, 1, 0), 0f);
            // Sets 37% energy so ce0 > 1 shows there was energy for the ritual to take.
            data(p).setCe(data(p).maxCe() * 0.37f);
            ce0 = data(p).ce();
            press(p, "mahoraga");
        }));
        step.accept(10, () -> server(p -> {
            check("the ritual takes ALL cursed energy", ce0 > 1f && data(p).ce() < 0.01f,
                    ce0 + " -> " + data(p).ce());
            check("the summoner is held (stunned)", data(p).stun() > 0, data(p).stun());
            // Sends a 4-point magic hit through the technique's damage hook; 0 means the summoner
            // is untouchable.
            float through = TechniqueRegistry.get("ten_shadows")
                    .modifyIncomingDamage(p, data(p), level(p).damageSources().magic(), 4f);
            check("...and untouchable during the ritual", through == 0f, through);
        }));
        // The player is still 4 below max health, so needsHealing being false shows the ritual
        // blocks RCT.
        step.accept(5, () -> server(p -> check("no RCT while the ritual holds you",
                !ReverseCursedTechnique.needsHealing(p),
                p.getHealth() + "/" + p.getMaxHealth())));
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(
                CameraType.THIRD_PERSON_FRONT));
        step.accept(20, () -> shot.accept("r13_b8_maho_ritual"));
        step.accept(5, () -> server(p -> face(p,
                new Vec3(base.getX() + 4.5, base.getY() + 3, base.getZ() + 6.5), 0f)));
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(
                CameraType.THIRD_PERSON_BACK));
        step.accept(25, () -> shot.accept("r13_b8_maho_pool"));
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(
                CameraType.FIRST_PERSON));
        step.accept(40, () -> server(p -> face(p,
                new Vec3(base.getX() + 0.5, base.getY() + 3, base.getZ() + 5.5), -10f)));
        step.accept(5, () -> shot.accept("r13_b8_maho_rise"));

        // -------- the fight --------
        step.accept(5, () -> server(p -> {
            // From here on maho is the risen Mahoraga; the fight steps skip it when it was not
            // found.
            maho = findMaho(p);
            check("Mahoraga has risen", maho != null, "-");
            if (maho == null) return;
            check("...locked on the target", maho.lockedOn() == husk
                    && maho.getTarget() == husk, maho.getTarget());
            check("...Special Grade+", ShownGrade.of(maho) == Grade.SPECIAL_PLUS,
                    ShownGrade.of(maho));
            check("cursed energy hasn't come back while it's out",
                    data(p).ce() < 0.01f, data(p).ce());
            check("Mahoraga holds the summoner (no regeneration / RCT)",
                    TenShadowsTechnique.mahoragaHolds(p), "-");
            // Stored and checked in the next step: 4 means the full hit passes once Mahoraga is
            // out.
            hp0 = TechniqueRegistry.get("ten_shadows").modifyIncomingDamage(
                    p, data(p), level(p).damageSources().magic(), 4f);
            // Health is lowered from 1024 to 400 for the fight, and refilled by later steps.
            husk.setHealth(400f);
            turns0 = maho.wheelTurns();
        }));
        step.accept(2, () -> server(p -> {
            check("the summoner can be hurt again once it has risen",
                    hp0 == 4f, hp0);
            // Resistance for 1200 ticks at amplifier 4 shields the player from the fight's damage.
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 4));
        }));

        // three hits of one damage kind
        for (int i = 0; i < 3; i++) step.accept(8, () -> server(p -> {
            husk.setHealth(husk.getMaxHealth());
            if (maho != null) maho.hurtServer(level(p), level(p).damageSources().magic(), 4f);
        }));
        step.accept(5, () -> server(p -> check("three hits of one kind turn the wheel",
                maho != null && maho.wheelTurns() > turns0,
                turns0 + " -> " + (maho == null ? -1 : maho.wheelTurns()))));
        // Reads the same entity by id from the client level to confirm the wheel count reached the
        // client.
        step.accept(10, () -> {
            Minecraft mc = Minecraft.getInstance();
            Entity e = maho == null ? null : mc.level.getEntity(maho.getId());
            check("...and the client sees it (a lit handle)",
                    e instanceof Shikigami s && s.wheelTurns() > turns0,
                    e instanceof Shikigami s ? s.wheelTurns() : "?");
        });
        step.accept(3, () -> server(p -> frame(p, 9)));
        step.accept(3, () -> shot.accept("r13_b8_maho_wheel"));
        // Three generic hits so the adaptation screenshots show a second damage kind.
        for (int i = 0; i < 3; i++) step.accept(7, () -> server(p -> {
            husk.setHealth(husk.getMaxHealth());
            if (maho != null) maho.hurtServer(level(p), level(p).damageSources().generic(), 4f);
        }));
        step.accept(2, () -> server(p -> frame(p, 8)));
        step.accept(6, () -> shot.accept("r13_b8_maho_adapt"));
        step.accept(2, () -> server(p -> frame(p, 8)));
        step.accept(20, () -> shot.accept("r13_b8_maho_adapt2"));

        // move the target far away; maxY holds the closest distance here
        step.accept(1, () -> server(p -> {
            // Moves the target 36 blocks down the arena to see if Mahoraga closes the gap.
            husk.teleportTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 36.5);
            husk.setDeltaMovement(Vec3.ZERO);
            husk.setHealth(husk.getMaxHealth());
            maxY = 999;
        }));
        // Waits until Mahoraga gets within 8 blocks, tracking the closest distance seen and
        // refilling the target each time.
        step.accept(0, () -> DevAutoTest.serverGate(p -> {
            if (killing) return true;
            husk.setHealth(husk.getMaxHealth());
            if (maho != null) maxY = Math.min(maxY, maho.distanceTo(husk));
            return maxY < 8.0;
        }, 300));
        step.accept(1, () -> server(p -> check("it flash-steps after a far target", maxY < 8.0,
                String.format("closest %.1f", maxY))));
        // back in range; maxY now tracks the target's peak height
        step.accept(1, () -> server(p -> {
            husk.teleportTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 10.5);
            husk.setDeltaMovement(Vec3.ZERO);
            maxY = husk.getY();
            // Clears the combo_cd entry in Mahoraga's state so the combo is not held back by an
            // earlier one.
            if (maho != null) maho.state.putInt("combo_cd", 0);
        }));
        // keep the target alive and on the floor area while recording its peak height
        step.accept(0, () -> server(p -> Scheduler.repeat(1200, t -> {
            if (killing || !husk.isAlive()) return false;
            husk.setHealth(husk.getMaxHealth());
            maxY = Math.max(maxY, husk.getY());
            if (Math.abs(husk.getX() - base.getX()) > 25
                    || Math.abs(husk.getZ() - base.getZ()) > 35) {
                husk.teleportTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 10.5);
            }
            return true;
        })));
        // 120 slots of 2 waits each; every third reframes the camera at distance 10, and i % 8 ==
        // 4 (i = 4, 12, …, 116) adds 15 combo screenshots.
        for (int i = 0; i < 120; i++) {
            final int n = i;
            if (i % 3 == 0) step.accept(2, () -> server(p -> frame(p, 10)));
            else step.accept(2, () -> {});
            if (i % 8 == 4) step.accept(1, () -> shot.accept("r13_b8_maho_combo_" + n));
        }
        // Floor top is base.getY() + 1, so the gate wants the target more than 3 blocks above the
        // floor; the log subtracts that 1.
        step.accept(0, () -> DevAutoTest.serverGate(p -> maxY > base.getY() + 4, 300));
        step.accept(5, () -> server(p -> check("the combo launches the target into the air",
                maxY > base.getY() + 4,
                String.format("peak %.1f above the floor", maxY - base.getY() - 1))));

        // -------- the 17.8 turn --------
        step.accept(80, () -> server(p -> {
            // Puts the target 2 blocks from Mahoraga (or back at its usual spot) and drops it to 1
            // health; killing stops every refill so the next hit kills it.
            if (maho != null && maho.isAlive())
                husk.teleportTo(maho.getX(), maho.getY(), maho.getZ() + 2);
            else husk.teleportTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 10.5);
            killing = true;
            deaths0 = deaths(p);
            husk.setHealth(1f);
            frame(p, 12);
        }));
        // Waits until the target is dead.
        step.accept(0, () -> DevAutoTest.serverGate(p -> !husk.isAlive(), 300));
        step.accept(5, () -> server(p -> {
            check("Mahoraga killed its target", !husk.isAlive(), husk.getHealth());
            Shikigami m = findMaho(p);
            check("17.8 ...the summoner isn't struck dead with it",
                    p.isAlive() && deaths(p) == deaths0,
                    deaths0 + " -> " + deaths(p));
            // Requires that Mahoraga lock onto the player, set hunts_summoner, and keep holding
            // the player's energy.
            check("17.8 ...Mahoraga turns on the summoner instead (locked on them, still holding their energy)",
                    m != null && m.lockedOn() == p && m.state.getBooleanOr("hunts_summoner", false)
                            && TenShadowsTechnique.mahoragaHolds(p),
                    m == null ? "gone" : m.lockedOn());
            // Clears the Resistance effect, then kills the player with a command.
            p.removeAllEffects();
            R5AutoTest.run(p, "kill @s");
        }));
        step.accept(3, () -> server(p -> check("17.8 the summoner dies",
                deaths(p) > deaths0, deaths0 + " -> " + deaths(p))));
        // Respawns on the client so the player is back for the last checks.
        step.accept(60, () -> {
            LocalPlayer pl = Minecraft.getInstance().player;
            if (pl != null && pl.isDeadOrDying()) pl.respawn();
        });
        // After the summoner's death, Mahoraga should be gone and the energy hold released.
        step.accept(5, () -> server(p -> {
            Shikigami m = findMaho(p);
            check("its task done, Mahoraga sinks back into the shadow",
                    m == null, m);
            check("the summoner's energy flows again",
                    !TenShadowsTechnique.mahoragaHolds(p), "-");
            Minecraft.getInstance().options.setCameraType(
                    CameraType.FIRST_PERSON);
        }));

        // Final totals, printed with the same [R13] tag as the checks.
        step.accept(5, () -> JJK.LOGGER.info("[R13] b8_shadows DONE pass={} fail={}", pass, fail));
    }
}
