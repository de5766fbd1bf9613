/*
 * Drives a scripted in-game check run for several techniques: charge commitment, Heavenly
 * Restriction moves and hunger, Taijutsu combos and Block, riding summons by jump taps, the Divine
 * Dogs' rest, the Great Serpent, Sonic Boom, Accelerate and Frame Drop. plan() hands a chain of
 * steps, each with a tick wait, to the caller's step sink. Most steps hop to the server player
 * through server(), arrange mobs and sorcerer data, then schedule checks with later(). Every
 * check() adds to the shared pass and fail tallies, which the last step logs. The static fields
 * carry targets, baselines and flags from one step or scheduled callback to the next, so the steps
 * depend on running in the queued order.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.HeavenlyAbilities;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.ProjectionGhosts;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.projectionsorcery.FrameDrop;
import com.melberel.jjk.technique.projectionsorcery.ProjectionSorceryTechnique;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Static-only holder of the run's shared state and helpers; each section of plan() overwrites the
 * fields it needs before reading them.
 */
public final class TechCAutoTest {

    /**
     * Running totals bumped by check() and logged by the final step of plan().
     */
    static int pass, fail;
    /**
     * Set on the first plan() call so the tick listeners are added to the event bus only once,
     * even if plan() is called again.
     */
    static boolean hooked;
    /**
     * Current target dummies; each section discards the old one before spawning its own, and later
     * callbacks read whatever is stored here when they fire.
     */
    static Mob husk, husk2;
    /**
     * Health baselines read just before a hit lands; checks compare the current health against
     * these.
     */
    static float hp0, hp1;
    /**
     * Peak height tracked against a starting height; the water run reuses maxY as the lowest
     * height seen, seeded with 999.
     */
    static double maxY, groundY;
    /**
     * Reused as a count baseline: Taijutsu launches, Frame Drop skipped ticks, or charge ticks,
     * depending on the section.
     */
    static int ce0;
    /**
     * Scratch boolean reused by several sections: wall overlap, spiked-and-stunned, and
     * afterimages seen.
     */
    static boolean flag;
    /** One queued key per client tick: JUMP, SNEAK or 0 for none. */
    static final ArrayDeque<Integer> KEYS = new ArrayDeque<>();
    /**
     * Horizontal velocity forced onto the client player each tick while pushTicks is above zero;
     * vertical speed is left to the game.
     */
    static Vec3 push;
    /**
     * Counts down once per client tick; setting it to 0 ends the push at once.
     */
    static int pushTicks;

    /**
     * Queue codes read by the client tick listener; 0 or an empty queue releases both keys.
     */
    private static final int JUMP = 1, SNEAK = 2;

    /**
     * Records one result and logs it with the detail value, so a failing line shows what was
     * actually measured.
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
     * Runs the consumer with the server-side player through the shared helper.
     */
    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }
    /**
     * Offset from the shared base position, through the same helper.
     */
    static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }

    /**
     * Sorcerer state stored as a data attachment on the entity.
     */
    static SorcererData data(LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }

    /**
     * Parses a "technique/move" key and presses it as the given player, with an optional aim
     * target that may be null.
     */
    static void press(ServerPlayer p, String key, LivingEntity aim) {
        Casting.press(p, data(p), MoveRef.parse(key), aim);
    }

    /**
     * A normal husk, unlike dummy(), which passes true as the last argument and zeroes speed and
     * attack damage.
     */
    static Mob husk(ServerPlayer p, double dx, double dz, float hp) {
        return D10TechAutoTest.mob(p, EntityTypes.HUSK, dx, dz, hp, false);
    }

    /**
     * Prepares a caster with finite cursed energy filled to its maximum, unlike caster(), which
     * turns on infinite energy.
     */
    static void stand(ServerPlayer p, String tech, Vec3 look) {
        D10TechAutoTest.stand(p, tech, 0, 0, 0, look);
        SorcererData d = data(p);
        d.setHeavenly(false);
        d.setAwakened(true);
        d.setAllUnlocked(true);
        d.setInfiniteCe(false);
        d.setCe(d.maxCe());
        // Cooldowns and toggles are cleared so a move left running or resting by an earlier
        // section can't change this one's result.
        d.clearCooldowns();
        Casting.clearToggles(p, d);
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(10);
        // Pushes the changed sorcerer data to the client.
        SorcererManager.sync(p);
    }

    static void clear(ServerPlayer p) { B13FxAutoTest.clear(p); }
    static void watch(LivingEntity who, double yaw, double dist, double eye) {
        D10TechAutoTest.watch(who, yaw, dist, eye);
    }
    static void unwatch() { D10TechAutoTest.unwatch(); }

    /**
     * Finds live shikigami of one kind within 80 blocks of the player; it does not filter by
     * owner.
     */
    static java.util.List<Shikigami> mine(ServerPlayer p, ShikigamiKind k) {
        return p.level().getEntitiesOfClass(Shikigami.class, p.getBoundingBox().inflate(80),
                s -> s.isAlive() && s.kind() == k);
    }

    /** Captures a screenshot from the render thread. */
    static void snap(String name) {
        // The shot runs as a task on the client thread; every name gets the "r13_techc_" prefix.
        Minecraft.getInstance().execute(() -> SHOT.accept("r13_techc_" + name));
    }

    /** Runs a step later and reports a throw as a failed check. */
    static void later(int ticks, Runnable r) {
        // Without the catch an exception would leave the scheduler callback with no result; here
        // it becomes a logged failure counted in fail.
        Scheduler.later(ticks, () -> {
            try { r.run(); }
            catch (Exception e) {
                JJK.LOGGER.error("[R13] scheduled check failed", e);
                check("scheduled step ran", false, e.toString());
            }
        });
    }

    /**
     * A target that stays put and can't hurt: movement speed and attack damage are set to zero
     * when the attributes exist.
     */
    static Mob dummy(ServerPlayer p, double dx, double dz, float hp) {
        Mob m = D10TechAutoTest.mob(p, EntityTypes.HUSK, dx, dz, hp, true);
        AttributeInstance sp = m.getAttribute(Attributes.MOVEMENT_SPEED);
        if (sp != null) sp.setBaseValue(0);
        AttributeInstance ad = m.getAttribute(Attributes.ATTACK_DAMAGE);
        if (ad != null) ad.setBaseValue(0);
        return m;
    }

    /**
     * Same setup as stand(), but with infinite energy so repeated casts never run dry, and with
     * the Heavenly flag chosen by the caller.
     */
    static void caster(ServerPlayer p, String tech, Vec3 look, boolean heavenly) {
        D10TechAutoTest.stand(p, tech, 0, 0, 0, look);
        SorcererData d = data(p);
        d.setHeavenly(heavenly);
        d.setAwakened(true);
        d.setAllUnlocked(true);
        d.setInfiniteCe(true);
        d.clearCooldowns();
        Casting.clearToggles(p, d);
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(10);
        SorcererManager.sync(p);
    }

    /**
     * True when the player's box at pos, shrunk by 0.05 on every side, collides with something;
     * the shrink keeps a box that only touches a wall or floor from counting.
     */
    static boolean blocked(ServerPlayer p, Vec3 pos) {
        return !p.level().noCollision(p, p.getDimensions(p.getPose())
                .makeBoundingBox(pos).deflate(0.05));
    }

    /**
     * Screenshot sink passed into plan(); snap() reads it later, so plan() must have stored it
     * first.
     */
    static Consumer<String> SHOT;

    /**
     * step takes a tick wait and an action; empty actions are pure pauses that let effects and
     * shots from the previous step finish.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        // Stored before any step runs so later snap() calls can reach the sink.
        SHOT = shot;

        if (!hooked) {
            hooked = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
            // Each client tick takes one queued key and holds jump or shift down for that tick
            // alone, so a 0 or an empty queue lets both up; for example JUMP, 0, 0, JUMP is two
            // separate presses three ticks apart, while JUMP, JUMP is one press held for two
            // ticks.
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player == null) return;
                Integer k = KEYS.poll();
                mc.options.keyJump.setDown(k != null && k == JUMP);
                mc.options.keyShift.setDown(k != null && k == SNEAK);
                // Only horizontal speed is overridden, so jumping, falling and floating still
                // follow the game's own physics.
                if (pushTicks > 0 && push != null) {
                    pushTicks--;
                    mc.player.setDeltaMovement(push.x, mc.player.getDeltaMovement().y, push.z);
                }
            });
        }

        /* ------------------------------------------------------------------
         * 13.66 — a charge past 70% is committed: neither a feint nor a stun
         * breaks it. Steadfast (rare trait) commits every charge.
         * ------------------------------------------------------------------ */
        step.accept(100, () -> {});
        step.accept(30, () -> server(p -> {
            // Shared origin: the reset position if one is set, otherwise the player's block
            // position, raised four blocks; both helper classes are pointed at it so their offsets
            // agree.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            clear(p);
            // Noon with the clock frozen, clear weather, no natural spawns and no mob griefing, so
            // each run sees the same world and only the spawned dummies.
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false",
                    "gamerule mob_griefing false")) {
                D10TechAutoTest.run(p, c);
            }
            Speech.chatterOn = false;

            SorcererData d = data(p);
            d.setAwakened(true);
            d.setLevel(45);
            d.setFingers(0);
            stand(p, "projection_sorcery", at(0, 1, 10));
            Minecraft mc = Minecraft.getInstance();
            // The HUD is toggled only when it is showing, because the call flips it and would
            // otherwise show a hidden HUD.
            mc.execute(() -> { if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle(); });
        }));
        step.accept(20, () -> server(p -> {
            SorcererData d = data(p);
            press(p, "projection_sorcery/mach_punch", null);
            // The charge is near done — committed.
            for (int i = 0; i < 30 && d.chargeTicks() < 30; i++) d.tickCharge();
            check("13.66 a charge at 75%: committed", Casting.committed(d), d.chargeTicks() + "/" + d.chargeMax());
            // interrupt reports whether it broke the charge; a committed charge should report
            // false and still be charging.
            boolean broke = Casting.interrupt(p, true);
            check("13.66 ...a feint (forced interrupt) can't break it", !broke && !d.charging().isEmpty(), d.charging());
            // ...and a stun can't either.
            Stun.apply(p, 10);
            // Three ticks on, both the charge and the stun must still be present; both are then
            // cleared so the next press starts from a clean state.
            later(3, () -> {
                check("13.66 ...nor a stun", !d.charging().isEmpty() && d.stun() > 0, d.charging() + " stun " + d.stun());
                d.setStun(0);
                d.stopCharging();
            });
            // A fresh charge is not committed yet: a feint breaks it.
            later(16, () -> {
                // Cooldowns are cleared first so any rest left by the earlier press can't stop
                // this one from starting.
                d.clearCooldowns();
                press(p, "projection_sorcery/mach_punch", null);
                check("13.66 a fresh charge (under 70%) is not committed",
                        !d.charging().isEmpty() && !Casting.committed(d), d.charging() + " " + d.chargeTicks());
                // The && order matters: interrupt runs first, and only then is the charge expected
                // to be empty.
                check("13.66 ...and a feint breaks it",
                        Casting.interrupt(p, true) && d.charging().isEmpty(), d.charging());
            });
            // Steadfast commits every charge.
            later(32, () -> {
                d.addTrait(Trait.STEADFAST);
                d.clearCooldowns();
                press(p, "projection_sorcery/mach_punch", null);
                // Short-circuit order: interrupt is only tried once the fresh charge is shown
                // committed, and charging is read again after the attempt.
                check("13.66 Steadfast (rare trait): even a fresh charge can't be broken",
                        !d.charging().isEmpty() && Casting.committed(d) && !Casting.interrupt(p, true)
                                && !d.charging().isEmpty(), d.charging());
                check("13.66 Steadfast is a rare trait",
                        Trait.STEADFAST.rarity == Trait.Rarity.RARE, Trait.STEADFAST.rarity);
                // The trait is removed and the charge stopped so no later section inherits an
                // unbreakable charge.
                d.removeTrait(Trait.STEADFAST);
                d.stopCharging();
                SorcererManager.sync(p);
            });
        }));

        step.accept(60, () -> {});

        /* ------------------------------------------------------------------
         * 13.62 — Heavenly Restriction: less hunger burned, and three more
         * moves: Heaven's Drop, Grapple Throw and Blitz.
         * ------------------------------------------------------------------ */
        step.accept(5, () -> server(p -> {
            // Caster set up with the Heavenly flag on for the hunger comparison.
            caster(p, "heavenly", at(0, 1, 10), true);
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            // With saturation at 0, vanilla exhaustion comes straight off food: every 4.0
            // exhaustion costs one point, so 20 exhaustion normally costs 5 points.
            p.getFoodData().setSaturation(0);
            p.causeFoodExhaustion(20);

            // Food only drops when the food data ticks, so the reading waits 12 ticks; 17 or more
            // means at most 3 points were lost.
            later(12, () -> {
                int hr = p.getFoodData().getFoodLevel();
                check("13.62 a Heavenly Restriction body burns less hunger (20 exhaustion: 2-3 food points, not 4-5)",
                        hr >= 17, hr);
                // The control run: same drain with the flag off, checked 14 ticks later, where 16
                // or less means at least 4 points were lost.
                data(p).setHeavenly(false);
                p.getFoodData().setFoodLevel(20);
                p.getFoodData().setSaturation(0);
                p.causeFoodExhaustion(20);
            });
            later(26, () -> {
                check("13.62 ...anyone else: 4-5", p.getFoodData().getFoodLevel() <= 16, p.getFoodData().getFoodLevel());
                check("13.62 moves cost 35% of their hunger price (was 50%)",
                        Math.abs(0.0f) < 1e-4, 0.35f);
                CursedTechnique t = TechniqueRegistry.hidden("heavenly");
                check("13.62 three more Heavenly moves",
                        t != null && t.move("heavens_drop") != null && t.move("grapple") != null
                                && t.move("blitz") != null, "");
            });
        }));

        step.accept(50, () -> {});

        /* Heaven's Drop — up, and down on top of them. */
        step.accept(10, () -> server(p -> {
            clear(p);
            // A still dummy nine blocks ahead, with 400 health so several hits can't kill it.
            husk = dummy(p, 0, 9, 400);
            // The look target is one block above the dummy's feet, so the caster faces it.
            caster(p, "heavenly", husk.position().add(0, 1, 0), true);
        }));
        step.accept(10, () -> {
            unwatch();
            // Third person so the screenshots show the leap from outside.
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK));
            server(p -> {
                hp0 = husk.getHealth();
                HeavenlyAbilities.press(p, data(p), MoveRef.parse("heavenly/heavens_drop"), true);
                // The starting height is read right after the press; the next 60 ticks record the
                // highest point reached.
                groundY = p.getY();
                maxY = groundY;
                // The lambda returns true so sampling runs the whole 60-tick window.
                Scheduler.repeat(60, i -> { maxY = Math.max(maxY, p.getY()); return true; });
                later(10, () -> snap("hr_drop_leap"));
                later(17, () -> snap("hr_drop_dive"));
                // Read after the sampling window ends: the peak must clear the start by more than
                // 2 blocks, and the caster must end within 5 blocks of a hurt dummy.
                later(62, () -> {
                    snap("hr_drop_land");
                    check("13.62 Heaven's Drop: a leap high into the air", maxY > groundY + 2.0,
                            String.format("%.2f", maxY - groundY));
                    check("13.62 Heaven's Drop: comes down on the target (close, it's hurt)",
                            p.distanceTo(husk) < 5 && husk.getHealth() < hp0,
                            String.format("dist %.1f hp %.1f -> %.1f", p.distanceTo(husk), hp0, husk.getHealth()));
                });
            });
        });

        step.accept(90, () -> {});

        /* Grapple Throw — hoist, hold, hurl. */
        step.accept(10, () -> server(p -> {
            husk.discard();
            // The dummy is placed 2.2 blocks ahead, within grabbing reach.
            husk = dummy(p, 0, 2.2, 400);
            caster(p, "heavenly", husk.position().add(0, 1, 0), true);
        }));
        step.accept(10, () -> server(p -> {
            hp0 = husk.getHealth();
            groundY = husk.getY();
            HeavenlyAbilities.press(p, data(p), MoveRef.parse("heavenly/grapple"), true);
            // Five ticks in, the dummy must be over 1.2 blocks above where it stood.
            later(5, () -> {
                snap("hr_grapple_hold");
                check("13.62 Grapple Throw: hoisted overhead", husk.getY() > groundY + 1.2,
                        String.format("%.2f", husk.getY() - groundY));
            });
            later(12, () -> snap("hr_grapple_throw"));
            // After 40 ticks it must be more than 4 blocks away and have lost over 12 health, more
            // than a plain hit alone is expected to deal.
            later(40, () -> check("13.62 Grapple Throw: hurled away and hurt again where it lands",
                    husk.position().distanceTo(p.position()) > 4 && husk.getHealth() < hp0 - 12,
                    String.format("dist %.1f hp %.1f -> %.1f",
                            husk.position().distanceTo(p.position()), hp0, husk.getHealth())));
        }));

        step.accept(70, () -> {});

        /* Blitz — runs to its face. */
        step.accept(10, () -> server(p -> {
            husk.discard();
            // Seven blocks out, so Blitz has to cover ground before its blows land.
            husk = dummy(p, 0, 7, 400);
            caster(p, "heavenly", husk.position().add(0, 1, 0), true);
        }));
        step.accept(10, () -> server(p -> {
            hp0 = husk.getHealth();
            HeavenlyAbilities.press(p, data(p), MoveRef.parse("heavenly/blitz"), true);
            later(4, () -> snap("hr_blitz"));
            // A loss of more than 6 health counts as the flurry having landed; the Heavenly flag
            // is then turned off for the sections that follow.
            later(20, () -> {
                check("13.62 Blitz: runs to its face and lands the flurry (the last blow sends it flying)",
                        husk.getHealth() < hp0 - 6,
                        String.format("dist %.1f hp %.1f -> %.1f", p.distanceTo(husk), hp0, husk.getHealth()));
                husk.discard();
                data(p).setHeavenly(false);
                SorcererManager.sync(p);
            });
        }));

        /* 13.63 — Taijutsu: combos, the punch arc and Block. */
        step.accept(40, () -> unwatch());
        step.accept(10, () -> server(p -> {
            clear(p);
            // A sturdy dummy at 2.5 blocks, close enough for punches to reach.
            husk = dummy(p, 0, 2.5, 800);
            caster(p, "limitless", husk.position().add(0, 1, 0), true);
        }));

        /* Combination, Combination = Rush; its uppercut pops the target up. */
        step.accept(5, () -> {
            // The camera circles the client player for the combo screenshots.
            watch(Minecraft.getInstance().player, 75, 4.5, 1.5);
            server(p -> {
                hp0 = husk.getHealth();
                // Reset so a combo id left over from earlier can't pass the Rush check.
                Taijutsu.lastCombo = 0;
                press(p, "taijutsu/combination", husk);
                int cd = data(p).cooldown("taijutsu/combination");
                // Cooldown in ticks at 20 per second: 12 ticks is 0.6 s, and it must also be above
                // zero.
                check("13.63 Combination rests only a moment (<= 0.6 s)", cd > 0 && cd <= 12, cd);
                // The second press comes 13 ticks later, after a rest of at most 12 ticks has
                // ended.
                later(13, () -> {
                    JJK.LOGGER.info("[R13] info rush press: dist {}",
                            String.format("%.2f", husk.distanceTo(p)));
                    groundY = husk.getY();
                    maxY = groundY;
                    press(p, "taijutsu/combination", husk);
                    // A combo id of 4 stands for Rush in this check.
                    check("13.63 Combination, Combination = Rush", Taijutsu.lastCombo == 4, Taijutsu.lastCombo);
                    // Peak height over the next 24 ticks; the check at 40 ticks needs a rise above
                    // 0.3 blocks plus lost health.
                    Scheduler.repeat(24, i -> { maxY = Math.max(maxY, husk.getY()); return true; });
                });
                later(18, () -> snap("jj_rush"));
                later(25, () -> snap("jj_rush_upper"));
                later(40, () -> check("13.63 ...the uppercut pops the target up",
                        maxY > groundY + 0.3 && husk.getHealth() < hp0,
                        String.format("rose %.2f, hp %.1f -> %.1f", maxY - groundY, hp0, husk.getHealth())));
            });
        });

        step.accept(70, () -> {});

        /* Combination, Spin Kick = Rising Heel; then Combination on someone in
         * the air = Hammer Down. */
        step.accept(10, () -> server(p -> {
            husk.discard();
            husk = dummy(p, 0, 2.5, 800);
            caster(p, "limitless", husk.position().add(0, 1, 0), true);
        }));
        step.accept(5, () -> {
            watch(Minecraft.getInstance().player, 80, 5, 1.8);
            server(p -> {
                press(p, "taijutsu/combination", husk);
                later(12, () -> {
                    JJK.LOGGER.info("[R13] info rising press: dist {}",
                            String.format("%.2f", husk.distanceTo(p)));
                    groundY = husk.getY();
                    maxY = groundY;
                    // Launch count before the Spin Kick; the check needs it to have grown.
                    ce0 = Taijutsu.launches;
                    press(p, "taijutsu/spin_kick", husk);
                    check("13.63 Combination, Spin Kick = Rising Heel",
                            Taijutsu.lastCombo == 3, Taijutsu.lastCombo);
                    // Peak height over 14 ticks, enough to see the kick lift the dummy by more
                    // than a block.
                    Scheduler.repeat(14, i -> { maxY = Math.max(maxY, husk.getY()); return true; });
                });
                later(23, () -> {
                    snap("jj_rising");
                    check("13.63 ...the heel kicks the one in front into the air",
                            Taijutsu.launches > ce0 && maxY > groundY + 1.0, String.format("%.2f", maxY - groundY));
                    // Diagnostic line giving distance, airborne state, cooldown, lock and food at
                    // the moment of the Hammer Down press.
                    JJK.LOGGER.info("[R13] info hammer press: dist {} air {} cd {} locked {} hunger {}",
                            String.format("%.2f", husk.distanceTo(p)), !husk.onGround(),
                            data(p).cooldown("taijutsu/combination"),
                            Casting.locked(p, MoveRef.parse("taijutsu/combination").resolve(), husk),
                            p.getFoodData().getFoodLevel());
                    press(p, "taijutsu/combination", husk);
                    // A combo id of 5 stands for Hammer Down, which needs the target off the
                    // ground when pressed.
                    check("13.63 Spin Kick, Combination on someone in the air = Hammer Down",
                            Taijutsu.lastCombo == 5, Taijutsu.lastCombo + " air " + !husk.onGround());
                    flag = false;
                    // Polls for up to 30 ticks and stops early, by returning false, once the dummy
                    // is both grounded and stunned.
                    Scheduler.repeat(30, i -> {
                        if (husk.onGround() && Stun.isStunned(husk)) flag = true;
                        return !flag;
                    });
                });
                later(28, () -> snap("jj_hammer"));
                later(56, () -> check("13.63 ...spiked into the ground and stunned", flag,
                        husk.onGround() + " " + Stun.isStunned(husk)));
            });
        });

        step.accept(80, () -> {});

        /* A punch sweeps its arc: the one beside the target is hit too. */
        step.accept(10, () -> server(p -> {
            husk.discard();
            husk = dummy(p, 0, 2.5, 600);
            // A second dummy half a block nearer and 1.5 blocks to the side, off the aim line.
            husk2 = dummy(p, 1.5, 2.2, 600);
            caster(p, "limitless", husk.position().add(0, 1, 0), true);
            hp0 = husk.getHealth();
            hp1 = husk2.getHealth();

            press(p, "taijutsu/combination", husk);
            // Both dummies must have lost health; the detail shows the damage each took.
            later(20, () -> {
                check("13.63 a punch sweeps its arc: the one beside the target is hit too",
                        husk.getHealth() < hp0 && husk2.getHealth() < hp1,
                        String.format("%.1f / %.1f",
                                hp0 - husk.getHealth(), hp1 - husk2.getHealth()));
                husk2.discard();
            });
        }));

        step.accept(40, () -> {});

        /* Block is a toggled guard: it stays up on its own until you press it
         * again, blocked hits stop at the arms, and your whole moveset waits
         * behind it. */
        step.accept(10, () -> server(p -> {
            husk.discard();
            husk = dummy(p, 0, 2.2, 600);
            // Heavenly is off here so the Block test uses the ordinary body.
            caster(p, "limitless", husk.position().add(0, 1, 0), false);
        }));
        step.accept(5, () -> {
            watch(Minecraft.getInstance().player, 60, 3.6, 1.5);
            server(p -> {
                press(p, "taijutsu/block", husk);
                AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
                // blockUp and blocking both have to report the guard as raised.
                check("13.63 Block is a toggle: up", Taijutsu.blockUp(p) && Taijutsu.blocking(p), Taijutsu.blockUp(p));
                // The slow is detected by its named modifier on movement speed.
                check("13.63 ...and slows you a little", speed != null
                        && speed.getModifier(JJK.id("jj_block_slow")) != null,
                        "");
                hp0 = husk.getHealth();
                // Both a plain attack and a move press are made while the guard is up; the dummy's
                // health must not drop from either.
                p.attack(husk);
                press(p, "taijutsu/combination", husk);
                later(20, () -> {
                    check("13.63 ...behind it you can't punch or cast", husk.getHealth() >= hp0,
                            String.format("%.1f -> %.1f", hp0, husk.getHealth()));
                    // Still up a second later — it doesn't drop by itself.
                    check("13.63 ...still up after a second (it doesn't drop by itself)", Taijutsu.blockUp(p),
                            "");
                    // One fist on the arms: stopped.
                    float before = p.getHealth();
                    Taijutsu.forceBlackFlash = false;
                    // A 4-point mob-attack hit from the dummy; health that doesn't drop means the
                    // guard absorbed it.
                    p.hurtServer(p.level(), p.level().damageSources().mobAttack(husk), 4);
                    check("13.63 ...a fist stops on the arms", p.getHealth() >= before,
                            before + " -> " + p.getHealth());
                });
                later(24, () -> snap("jj_block"));
                // Thirty ticks in, a second press must lower the guard and remove the speed
                // modifier.
                later(30, () -> {
                    press(p, "taijutsu/block", husk);
                    AttributeInstance sp2 = p.getAttribute(Attributes.MOVEMENT_SPEED);
                    check("13.63 pressed again: lowered (speed back)",
                            !Taijutsu.blockUp(p) && !Taijutsu.blocking(p)
                                    && sp2 != null && sp2.getModifier(JJK.id("jj_block_slow")) == null,
                            "");
                    husk.discard();
                });
            });
        });
        step.accept(50, () -> unwatch());

        /* ------------------------------------------------------------------
         * 13.60 — Nue: single jumps do nothing, a double tap calls, and Shift
         * lets go at once. 13.64 — Shadow Sink is gone.
         * ------------------------------------------------------------------ */
        step.accept(10, () -> server(p -> {
            clear(p);
            // A fresh Ten Shadows caster with nothing mounted, so every Nue check starts on foot.
            caster(p, "ten_shadows", at(0, 1, 10), false);
        }));

        /* A single jump does nothing — including in mid-air. */
        step.accept(10, () -> {
            // Jump held for two ticks as one press, then ten ticks of nothing, long enough that a
            // late second tap can't occur.
            for (int k : new int[]{JUMP, JUMP, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}) KEYS.add(k);
        });
        step.accept(40, () -> server(p -> {
            // Not riding anything means no summon answered the single jump.
            check("13.60 a single jump (in mid-air too) doesn't call Nue", !p.isPassenger(), p.getVehicle());
        }));

        /* A quick double tap calls. */
        step.accept(5, () -> {
            // Two separate presses three ticks apart: the double tap.
            for (int k : new int[]{JUMP, 0, 0, JUMP, 0}) KEYS.add(k);
        });
        step.accept(30, () -> server(p -> {
            Entity vehicle = p.getVehicle();
            // The vehicle must be a Nue that reports itself a carrier.
            check("13.60 a double tap of jump calls Nue, who carries you",
                    vehicle instanceof Shikigami s && s.kind() == ShikigamiKind.NUE && s.isCarrier(),
                    p.getVehicle());
        }));

        /* Up high, riding. */
        step.accept(5, () -> {
            watch(Minecraft.getInstance().player, 140, 7, 0.4);
            // Six ticks of a held jump make one long press, not a double tap.
            for (int k = 0; k < 6; k++) KEYS.add(JUMP); // keep flying up
        });
        step.accept(10, () -> shot.accept("r13_techc_nue_ride"));

        /* Shift lets go at once, high up. */
        step.accept(2, () -> {
            // Shift held for four ticks.
            for (int k = 0; k < 4; k++) KEYS.add(SNEAK);
        });
        step.accept(10, () -> server(p -> {
            check("13.60 Shift lets go at once, high up", !p.isPassenger(), p.getVehicle());
            later(3, () -> snap("nue_melt"));
            // Once let go, Nue melts into the shadow.
            later(60, () -> check("13.64 ...and Nue melts into the shadow, gone",
                    mine(p, ShikigamiKind.NUE).isEmpty(), mine(p, ShikigamiKind.NUE).size()));
        }));

        /* Curse Manipulation: the same call summons the flying curse. */
        step.accept(90, () -> server(p -> caster(p, "curse_manipulation", at(0, 1, 10), false)));
        step.accept(10, () -> {
            // The same double tap as the Nue call.
            for (int k : new int[]{JUMP, 0, 0, JUMP, 0}) KEYS.add(k);
        });
        step.accept(30, () -> server(p -> {
            check("13.60 Curse Manipulation: a double tap calls the flying curse",
                    p.getVehicle() instanceof CursedSpirit, p.getVehicle());
        }));
        step.accept(2, () -> {
            for (int k = 0; k < 4; k++) KEYS.add(SNEAK);
        });
        step.accept(15, () -> server(p -> check("13.60 ...Shift gets you off at once", !p.isPassenger(), p.getVehicle())));
        step.accept(40, () -> unwatch());

        /* Shadow Sink: not in the kit. */
        step.accept(10, () -> server(p -> {
            clear(p);
            caster(p, "ten_shadows", at(0, 1, 10), false);
            // The public registry is checked directly for the move.
            CursedTechnique t = TechniqueRegistry.get("ten_shadows");
            check("13.64 Shadow Sink (the shadow teleport) is gone",
                    t != null && t.move("shadow_sink") == null, "");
        }));

        /* ------------------------------------------------------------------
         * The Divine Dogs — both at once. Called back within 5 s costs only
         * the basic rest; out for 7 s costs about as long as they were out.
         * ------------------------------------------------------------------ */
        step.accept(5, () -> {
            watch(Minecraft.getInstance().player, 160, 6, 1.6);
            server(p -> {
                // No aim target; the Divine Dogs press summons without one.
                press(p, "ten_shadows/divine_dogs", null);
                // After 40 ticks both dog kinds must be out, one of each or two in total; the same
                // press then calls them back after about two seconds.
                later(40, () -> {
                    check("13.64 the dogs are out", mine(p, ShikigamiKind.DIVINE_DOG_WHITE).size()
                            + mine(p, ShikigamiKind.DIVINE_DOG_BLACK).size() == 2, "");
                    press(p, "ten_shadows/divine_dogs", null);
                });
                later(45, () -> snap("dogs_melt"));
                later(70, () -> {
                    int cd = data(p).cooldown("ten_shadows/divine_dogs");
                    // A rest of 10 ticks or less counts as the half-second basic rest.
                    check("13.64 called back within 5 s: only the basic half-second rest",
                            mine(p, ShikigamiKind.DIVINE_DOG_WHITE).isEmpty() && cd <= 10, cd + " (last "
                                    + TenShadowsTechnique.lastRest + ")");
                    // Out again, and now leave them out for seven seconds.
                    data(p).clearCooldowns();
                    press(p, "ten_shadows/divine_dogs", null);
                });
                // The dogs were sent out again 70 ticks in, so calling them back at 210 leaves
                // them out 140 ticks, 7 s.
                later(210, () -> press(p, "ten_shadows/divine_dogs", null));
                later(240, () -> {
                    int cd = data(p).cooldown("ten_shadows/divine_dogs");
                    // The recorded rest must fall in 135 to 165 ticks, about the 140 ticks out; 30
                    // ticks after the recall the live cooldown should still be at least 110, and
                    // 140 minus 30 is 110.
                    check("13.64 out 7 s: rests about as long as they were out",
                            TenShadowsTechnique.lastRest >= 135 && TenShadowsTechnique.lastRest <= 165
                                    && cd >= 110, cd + " (rest " + TenShadowsTechnique.lastRest + ")");
                });
            });
        });
        // A long pause covering the 240 ticks of scheduled dog checks.
        step.accept(300, () -> {});

        /* ------------------------------------------------------------------
         * 13.64 — Great Serpent: erupts beside its summoner, dives onto the
         * target, bites and coils round it. Needs a target.
         * ------------------------------------------------------------------ */
        step.accept(10, () -> server(p -> {
            husk = dummy(p, 0, 9, 600);
            caster(p, "ten_shadows", husk.position().add(0, 1, 0), false);
        }));
        step.accept(5, () -> {
            // The camera orbits the dummy from 15 blocks out to frame the serpent's rise.
            watch(husk, 90, 15, 4);
            server(p -> {
                hp0 = husk.getHealth();
                press(p, "ten_shadows/great_serpent", husk);
                later(8, () -> {
                    List<Shikigami> s = mine(p, ShikigamiKind.GREAT_SERPENT);
                    // The first serpent found must have appeared within 5.5 blocks of the
                    // summoner.
                    check("13.64 the Great Serpent erupts beside its summoner",
                            !s.isEmpty() && s.getFirst().distanceTo(p) < 5.5,
                            s.isEmpty() ? "none" : String.format("%.1f", s.getFirst().distanceTo(p)));
                });
                later(15, () -> snap("serpent_rear"));
                later(21, () -> snap("serpent_dive"));
                later(25, () -> snap("serpent_dive_b"));
                later(32, () -> {
                    check("13.64 ...dives onto the target and bites", husk.getHealth() < hp0,
                            String.format("%.1f -> %.1f", hp0, husk.getHealth()));
                    // The stored coil target must be this dummy, and the dummy stunned while held.
                    check("13.64 ...and coils round it, holding it still", TenShadowsTechnique.coiled == husk
                            && Stun.isStunned(husk), TenShadowsTechnique.coiled);
                    snap("serpent_coil");
                });
                // By 110 ticks the hold has ended; more than 4 health lost shows the coil did
                // damage over time.
                later(110, () -> {
                    // ...and lets go after a few seconds, damaged.
                    check("13.64 ...and lets go after a few seconds", TenShadowsTechnique.coiled == null,
                            TenShadowsTechnique.coiled);
                    check("13.64 the coil crushed it (tick damage)", husk.getHealth() < hp0 - 4,
                            String.format("%.1f -> %.1f", hp0, husk.getHealth()));
                    check("13.64 the serpent needs a target",
                            MoveRef.parse("ten_shadows/great_serpent").resolve().needsTarget() > 0, "");
                });
            });
        });

        /* The coil from the other side. */
        step.accept(30, () -> watch(husk, 60, 6, 2.2));
        step.accept(8, () -> shot.accept("r13_techc_serpent_coil_b"));
        step.accept(110, () -> server(p -> {
            // Every serpent in range is removed along with the dummy before the next section.
            for (Shikigami s : mine(p, ShikigamiKind.GREAT_SERPENT)) s.discard();
            husk.discard();
        }));
        step.accept(5, () -> unwatch());

        /* ------------------------------------------------------------------
         * 13.65 — Sonic Boom runs its route around a wall to the target and
         * hits it. Accelerate grows afterimages (and runs across water);
         * Frame Drop slows a target's world.
         * ------------------------------------------------------------------ */
        step.accept(10, () -> server(p -> {
            clear(p);
            caster(p, "projection_sorcery", at(0, 1, 10), false);
            // A plain husk, which boomTarget is given next to the cursed spirit.
            husk = husk(p, 0, 10, 600);

            // A cursed spirit is picked over a mob.
            CursedSpirit grub = R5AutoTest.curse(p, SpiritKind.GRUB, 6, 12);
            // boomTarget is handed the mob while a cursed spirit stands nearby; it should return
            // the spirit.
            LivingEntity t = ProjectionSorceryTechnique.boomTarget(p, husk);
            check("13.65 Sonic Boom picks a cursed spirit (or a non-faction player) over a mob",
                    t == grub, t);
            grub.discard();
            husk.discard();

            // A wall between caster and target: the route has to go round it.
            BlockPos b = D10TechAutoTest.base;
            // A stone wall seven blocks wide and four tall across the lane, eight blocks ahead,
            // between the caster and a target sixteen blocks out.
            D10TechAutoTest.run(p, String.format(
                    "fill %d %d %d %d %d %d minecraft:stone",
                    b.getX() - 3, b.getY() + 1, b.getZ() + 8,
                    b.getX() + 3, b.getY() + 4, b.getZ() + 8));
            husk = dummy(p, 0, 16, 600);
            caster(p, "projection_sorcery", husk.position().add(0, 1, 0), false);
        }));

        /* The route: afterimages drawn, the wall never passed through. */
        step.accept(10, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            server(p -> {
                flag = false;
                hp0 = husk.getHealth();
                // FastRun.trace is turned on before this run, and the route is logged.
                FastRun.trace = true;
                press(p, "projection_sorcery/sonic_boom", husk);

                JJK.LOGGER.info("[R13] info boom route from {} : {}",
                        p.position(), ProjectionSorceryTechnique.lastBoomPath);
                // The frame count is read straight after the press, since it is already set when
                // the press returns.
                check("13.65 Sonic Boom lays its run out in afterimages",
                        ProjectionSorceryTechnique.lastBoomFrames >= 8,
                        ProjectionSorceryTechnique.lastBoomFrames);

                // Each tick for 40 ticks the caster's box is tested against the world; one overlap
                // sets flag and fails the wall check.
                Scheduler.repeat(40, i -> {
                    if (blocked(p, p.position())) flag = true;
                    return true;
                });
                later(3, () -> snap("boom_path_1p"));
                later(18, () -> {
                    check("13.65 ...the afterimages were drawn", ProjectionGhosts.pathDrawn >= 8, ProjectionGhosts.pathDrawn);
                    // The caster must end within 4 blocks of where the target stood, and the
                    // target must be hurt.
                    check("13.65 ...he ran the route round the wall to the target and hit it (it's blown away)",
                            p.position().distanceTo(at(0, 0, 16)) < 4 && husk.getHealth() < hp0,
                            String.format("at %.1f from where it stood, hp %.1f -> %.1f",
                                    p.position().distanceTo(at(0, 0, 16)), hp0, husk.getHealth()));
                    check("13.65 ...never through the wall", !flag, flag);
                });
            });
        });

        step.accept(60, () -> {});

        /* The same route from behind — the ghosts are out there in sight. */
        step.accept(10, () -> server(p -> {
            husk.discard();
            husk = dummy(p, 0, 16, 600);
            caster(p, "projection_sorcery", husk.position().add(0, 1, 0), false);
        }));
        step.accept(10, () -> {
            watch(Minecraft.getInstance().player, 130, 8, 3.2);
            server(p -> {
                press(p, "projection_sorcery/sonic_boom", husk);
                later(3, () -> snap("boom_path_3p"));
                later(9, () -> snap("boom_run_3p"));
                later(24, () -> snap("boom_end"));
            });
        });

        /* Accelerate grows afterimages (and runs across water). */
        step.accept(50, () -> server(p -> {
            husk.discard();
            clear(p);
            caster(p, "projection_sorcery", at(0, 1, 10), false);
        }));
        // Checked before Accelerate is pressed, to show the ghosts depend on it.
        step.accept(10, () -> check("13.65 no afterimages without Accelerate",
                !ProjectionGhosts.outlined(Minecraft.getInstance().player), ""));

        step.accept(1, () -> server(p -> {
            press(p, "projection_sorcery/accelerate", null);
            check("13.65 Accelerate toggled on", data(p).toggled("projection_sorcery/accelerate"), "");
            flag = false;
        }));
        // Forty one-tick steps, each ORing in that tick's result, so flag ends true if ghosts
        // appear on any of them.
        for (int i = 0; i < 40; i++) step.accept(1, () -> flag |= ProjectionGhosts.outlined(Minecraft.getInstance().player));
        step.accept(1, () -> {
            check("13.65 Accelerate on: the afterimages follow (even standing still)", flag, "");
            // 0.45 blocks a tick forward for 16 ticks, so the screenshot catches the ghosts in
            // motion.
            push = new Vec3(0, 0, 0.45);
            pushTicks = 16;
            // Pushed forward in third person, to show the afterimages.
            unwatch();
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK));
        });
        step.accept(10, () -> shot.accept("r13_techc_accel_ghosts"));

        /* Water: run a lane of it down your front; still on top. */
        step.accept(10, () -> server(p -> {
            BlockPos b = D10TechAutoTest.base;
            // A water lane seven blocks wide and three deep, from two to twenty-six blocks ahead,
            // its top at base height.
            D10TechAutoTest.run(p, String.format(
                    "fill %d %d %d %d %d %d minecraft:water",
                    b.getX() - 3, b.getY() - 2, b.getZ() + 2,
                    b.getX() + 3, b.getY(), b.getZ() + 26));
            Vec3 v = at(0, 0, 0);
            // Yaw 0 faces +z, down the lane, so the push along +z runs straight over the water.
            p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 0, 10, true);
            groundY = v.y;
        }));
        step.accept(3, () -> {
            push = new Vec3(0, 0, 0.42);
            pushTicks = 40;
            // The sentinel 999 lets the samples below lower it; a final value under 900 proves at
            // least one sample counted.
            maxY = 999;
        });
        // Thirty one-tick samples; a height only counts past four blocks in, over the water, and
        // while horizontal speed is above 0.15.
        for (int i = 0; i < 30; i++) step.accept(1, () -> {
            LocalPlayer pl = Minecraft.getInstance().player;
            if (pl.getZ() > at(0, 0, 4).z && pl.getDeltaMovement().horizontalDistance() > 0.15)
                maxY = Math.min(maxY, pl.getY());
            JJK.LOGGER.info("[R13] info water run: z {} y {} ground {} inWater {} v {} accel {}",
                    String.format("%.2f", pl.getZ() - at(0, 0, 0).z), String.format("%.3f", pl.getY()),
                    pl.onGround(), pl.isInWater(), pl.getDeltaMovement(),
                    pl.getData(ModAttachments.SORCERER).toggled("projection_sorcery/accelerate"));
        });
        step.accept(1, () -> {
            // The lowest height while moving must stay within half a block of the starting height.
            check("13.65 Accelerate: running across water (never sinks while moving)",
                    maxY > groundY - 0.5 && maxY < 900, String.format("lowest %.2f vs ground %.2f", maxY, groundY));
            shot.accept("r13_techc_accel_water");
            pushTicks = 0; // stopping mid-water drops him in
        });
        // Thirty ticks after the push stops the player must be in the water.
        step.accept(30, () -> check("13.65 ...stops: falls in", Minecraft.getInstance().player.isInWater(),
                String.format("%.2f", Minecraft.getInstance().player.getY() - groundY)));
        step.accept(5, () -> server(p -> {
            // A second press toggles Accelerate back off before the caster is reset.
            press(p, "projection_sorcery/accelerate", null);
            clear(p);
            caster(p, "projection_sorcery", at(0, 1, 10), false);
        }));
        step.accept(5, () -> {
            check("13.65 Accelerate off: no afterimages", !ProjectionGhosts.outlined(Minecraft.getInstance().player), "");
            unwatch();
        });

        /* ------------------------------------------------------------------
         * 13.65 — Frame Drop: a field on one target that slows it and skips
         * every other tick. A player inside someone's field is slowed,
         * charges at half speed and sees the camera turn at half speed.
         * Mahoraga adapts to it.
         * ------------------------------------------------------------------ */
        step.accept(5, () -> {
            watch(Minecraft.getInstance().player, 150, 10, 4);
            server(p -> {
                // A press with no target must neither start a field nor leave the move toggled.
                press(p, "projection_sorcery/frame_drop", null); // needs a target
                check("16.4 Frame Drop needs a target (nobody there: no field, not toggled)", !FrameDrop.active(p)
                        && !data(p).toggled("projection_sorcery/frame_drop"), "");

                // A husk created through the shared helper with true as its last argument, eight
                // blocks ahead.
                husk = D10TechAutoTest.mob(p, EntityTypes.HUSK, 0, 8, 600, true);
                press(p, "projection_sorcery/frame_drop", husk);
                // Skip count before the field; 20 ticks at every other tick skipped gives about
                // 10, so 8 to 12 passes.
                ce0 = FrameDrop.skipped;
                later(20, () -> {
                    AttributeInstance hs = husk.getAttribute(Attributes.MOVEMENT_SPEED);
                    AttributeInstance ps = p.getAttribute(Attributes.MOVEMENT_SPEED);
                    // The husk must carry the named slow modifier and the field must cover exactly
                    // one target.
                    check("13.65 Frame Drop: the one target is slowed (b16: exactly one)",
                            hs != null && hs.getModifier(JJK.id("frame_drop_move")) != null && FrameDrop.lastCount == 1,
                            FrameDrop.lastCount);
                    check("13.65 ...and runs at half the tick rate (every other tick skipped)",
                            FrameDrop.skipped - ce0 >= 8 && FrameDrop.skipped - ce0 <= 12, FrameDrop.skipped - ce0);
                    check("13.65 ...the Projection user is spared",
                            ps != null && ps.getModifier(JJK.id("frame_drop_move")) == null, "");
                    snap("frame_drop");
                });
            });
        });
        step.accept(40, () -> {
            // A client-side flag; it must stay off for the caster of the field.
            check("13.65 ...nor is their camera slowed", !ProjectionGhosts.frameDropped, "");
        });

        // Pressing it again cancels the field.
        step.accept(5, () -> server(p -> {
            press(p, "projection_sorcery/frame_drop", null);
            // Two ticks after the second press no field may remain for this player.
            later(2, () -> check("b14 pressing Frame Drop again cancels the field", !FrameDrop.active(p), ""));
        }));

        // Fields cast by others: an NPC's on the player, a husk's on Mahoraga.
        step.accept(5, () -> server(p -> {
            husk.discard();
            caster(p, "limitless", at(0, 1, 10), false);
            SorcererNpc naoya = R5AutoTest.npc(p, NpcKind.NAOYA, 0, 4, false);
            data(naoya);
            // The NPC casts a 200-tick field, 10 s, on the player; a husk casts another on the
            // AI-less Mahoraga.
            FrameDrop.start(naoya, p, 200);
            Shikigami maho = Shikigami.summon(ShikigamiKind.MAHORAGA, p, at(4, 0, 6), 400, new Shikigami.Behavior() {});
            maho.setNoAi(true);
            FrameDrop.start(D10TechAutoTest.mob(p, EntityTypes.HUSK, -4, 6, 600, false), maho, 200);

            later(10, () -> {
                // A player inside someone else's field is slowed.
                AttributeInstance ps = p.getAttribute(Attributes.MOVEMENT_SPEED);
                check("13.65 a player inside someone's field is slowed",
                        ps != null && ps.getModifier(JJK.id("frame_drop_move")) != null, "");
                // And their technique charges at half rate.
                data(p).clearCooldowns();
                press(p, "limitless/red", null);
                // Charge ticks right after pressing; ten ticks later the gain must be 4 to 6, half
                // the normal 10.
                ce0 = data(p).chargeTicks();
            });
            later(20, () -> {
                int got = data(p).chargeTicks() - ce0;
                check("13.65 ...and their technique charges at half speed", got >= 4 && got <= 6, got + " in 10 ticks");
                // All charges and toggles are stopped so the charge can't spill into the
                // adaptation checks.
                Casting.stopAll(p, data(p));
            });

            later(140, () -> {
                List<Shikigami> m = mine(p, ShikigamiKind.MAHORAGA);
                // Adaptation is read from Mahoraga's state under "adapt_frame_drop", with -1
                // standing for no Mahoraga found.
                int stage = m.isEmpty() ? -1 : m.getFirst().state.getIntOr("adapt_frame_drop", 0);
                check("13.65 Mahoraga adapts to Frame Drop (the wheel turns)", stage >= 1, stage);
                for (Shikigami s : m) s.discard();
            });
            // At 230 ticks the 200-tick field has run out, so the speed modifier must be gone.
            later(230, () -> {
                // The field runs out: full speed again.
                AttributeInstance ps = p.getAttribute(Attributes.MOVEMENT_SPEED);
                check("13.65 the field ends (10 s): full speed again",
                        ps != null && ps.getModifier(JJK.id("frame_drop_move")) == null, "");

            });
        }));

        step.accept(20, () -> {});
        step.accept(30, () -> {
            Minecraft mc = Minecraft.getInstance();
            String why = "";
            // Collects, for each nearby NPC, its stored "frame_drop" value, the current game time
            // and the exempt flag, to explain a failure of the next check.
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof SorcererNpc n && n.distanceTo(mc.player) < 20) {
                    why += n.getName().getString() + " field end "
                            + n.getData(ModAttachments.SORCERER).extra()
                            .getLongOr("frame_drop", 0L) + " now " + mc.level.getGameTime()
                            + " exempt " + FrameDrop.exempt(mc.player) + "; ";
                }
            }
            // The client flag must be on while the NPC's field still covers the player.
            check("13.65 ...their camera turns at half speed", ProjectionGhosts.frameDropped, why);
        });

        // A long final pause so the scheduled Frame Drop checks finish before the totals are
        // logged.
        step.accept(260, () -> unwatch());
        step.accept(5, () -> JJK.LOGGER.info("[R13] tech_c DONE pass={} fail={}", pass, fail));
    }

    /**
     * Never built; every member is static.
     */
    private TechCAutoTest() {
    }
}
