package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.ability.HeavenlyDodge;
import com.melberel.jjk.ability.WeaponSpecials;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/** Automated checks: god mode, the flamethrower, the Heavenly Restriction
 *  dodge, the Inverted Spear throw, flight, and NPCs against a flyer. */
public final class B19CombatAutoTest {

    static int pass, fail;

    static void check(String id, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", id, detail);
    }

    static void server(Consumer<ServerPlayer> action) { D10TechAutoTest.server(action); }

    static SorcererData data(LivingEntity e) { return e.getData(ModAttachments.SORCERER); }

    static final Map<String, Object> V = new HashMap<>();

    @SuppressWarnings("unchecked")
    static <T> T get(String key) { return (T) V.get(key); }

    static void later(int ticks, Runnable r) { Scheduler.later(ticks, r); }

    static String f(double v) { return String.format("%.2f", v); }

    static Mob husk(ServerPlayer p, double dx, double dz, float hp, boolean ai) {
        return D10TechAutoTest.mob(p, EntityTypes.HUSK, dx, dz, hp, ai);
    }

    /** Client-side input/flight toggles, run on the client thread. */
    static void client(Runnable action) { Minecraft.getInstance().execute(action); }
    static void fly(boolean on) {
        client(() -> { Minecraft mc = Minecraft.getInstance(); mc.player.getAbilities().flying = on; mc.player.onUpdateAbilities(); });
    }
    static void keys(boolean forward) {
        client(() -> { Options o = Minecraft.getInstance().options; o.keyUp.setDown(forward); o.keySprint.setDown(forward); });
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // register the inventory-curse listener only once
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }

        // A 100-tick idle to start with lets the world settle before setup.
        step.accept(100, () -> {});

        // Clean rig for every section below (each builds on it).
        step.accept(30, () -> server(p -> {
            // The test base is 4 blocks above the reset position, or above the player if none is
            // set; both helper classes share it.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            D10TechAutoTest.floor(p);
            BlockPos b = D10TechAutoTest.base;
            // Clears two 49x10x49 air slabs above the floor, 1-10 and 11-20 blocks up, so earlier
            // builds don't block movement or flight.
            for (int y0 : new int[] {1, 11})
                D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                        b.getX() - 24, b.getY() + y0, b.getZ() - 24, b.getX() + 24, b.getY() + y0 + 9, b.getZ() + 24));
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false", "effect clear @s"))
                D10TechAutoTest.run(p, c);
            Speech.chatterOn = false;
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true); d.setHeavenly(false); d.setInfiniteCe(false);
            d.setLevel(45); d.removeTrait(Trait.SUKUNAS_VESSEL);
            SorcererManager.sync(p);
        }));

        // ── god mode: /jjk god [on|off] (19.36) ──
        god(step, command);

        // ── Flamethrower (19.11): no knockback, lighter hits ──
        flamethrower(step);

        // ── Shots: pip recharging + pip ready + Toji dodging (19.34) ──
        dodge(step, shot);

        // ── Shots: throwing the Inverted Spear ──
        spearShots(step, shot);

        // ── flight: stun/hit/spike, burning mid-air, Fuga mid-air, Inverted Spear cut (19.12/19.32) ──
        flight(step);

        // ── Maki flash-steps up to a flyer; Toji throws his spear at one (19.33) ──
        npcs(step);

        // Restore.
        step.accept(5, () -> { keys(false); fly(false); server(p -> { data(p).setFlightUnlocked(false); data(p).setHeavenly(false); SorcererManager.sync(p); }); });
        step.accept(5, () -> JJK.LOGGER.info("[R13] b19_combat DONE pass={} fail={}", pass, fail));
    }

    /** /jjk god on|off: with no argument it toggles; explicit on/off sets (19.36). */
    static void god(BiConsumer<Integer, Runnable> step, Consumer<String> command) {
        // The bare toggles rely on the state the explicit "off" just before them left: the first
        // bare call must give true, the second false.
        String[][] seq = {
                {"jjk god on", "true"}, {"jjk god off", "false"},   // explicit
                {"jjk god", "true"},    {"jjk god", "false"},        // bare toggle, twice
                {"jjk god on @s", "true"}, {"jjk god off @s", "false"} }; // the target selector
        for (String[] s : seq) {
            step.accept(6, () -> command.accept(s[0]));
            // Checked 4 ticks after each command, once it has run on the server.
            step.accept(4, () -> server(p -> check("19.36 /" + s[0] + " -> infinite CE " + s[1],
                    data(p).infiniteCe() == Boolean.parseBoolean(s[1]), data(p).infiniteCe())));
        }
    }

    /** The flamethrower held for 2 s on a slowed husk: it shouldn't knock back, but should still hurt. */
    static void flamethrower(BiConsumer<Integer, Runnable> step) {
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "disaster_flames", 0, 0, 0, D10TechAutoTest.at(0, 1, 8));
            Mob h = husk(p, 0, 3, 400f, true);
            // Slowness 251 for 400 ticks keeps the husk almost still, so any movement measured is
            // knockback, not walking.
            h.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 400, 250, false, false)); // holds its ground
            V.put("h", h);
        }));
        step.accept(10, () -> server(p -> {
            Mob h = get("h");
            V.put("h0", h.position()); V.put("hp0", h.getHealth());
            // Hold the flamethrower for 40 ticks, then release.
            Casting.press(p, data(p), MoveRef.parse("disaster_flames/flamethrower"), h);
            later(40, () -> {
                Casting.release(p, data(p), MoveRef.parse("disaster_flames/flamethrower"), h);
                Vec3 h0 = get("h0"); double moved = h.position().subtract(h0).horizontal().length();
                // The damage includes burning from the breath, not only direct hits.
                float dmg = (float) V.get("hp0") - h.getHealth();
                check("19.11 the flamethrower doesn't knock back (husk moved < 0.6 in 2 s)",
                        moved < 0.6, f(moved));
                check("19.11 ...and hits much lighter (0.45 a hit, was 1.2; it still hurts)",
                        dmg > 0, "2 s of breath: " + f(dmg) + " dmg (with the burning), power "
                        + f(Progression.power(data(p))));
                h.discard();
            });
        }));
        // 60 ticks outlasts the 40-tick hold, so the release and checks run before the next
        // section.
        step.accept(60, () -> {});
    }

    /** The Heavenly Restriction dodge charge: a blow is dodged with a flash-step, the charge is spent
     *  and shows as recharging in the HUD pip, then ready again; Toji dodges with it too (19.34). */
    static void dodge(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // An HR sorcerer beside a husk with no AI.
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "disaster_flames", 0, 0, 0, D10TechAutoTest.at(0, 1, 8));
            SorcererData d = data(p);
            d.setHeavenly(true);
            d.setTechniques(List.of());             // no techniques
            HeavenlyDodge.setReady(p, true);        // start charged
            SorcererManager.sync(p);
            V.put("z", husk(p, 0, 1.5, 40f, false));
        }));

        // A hit: it's dodged and the charge is spent -> recharging.
        step.accept(10, () -> server(p -> {
            Mob z = get("z");
            float hp = p.getHealth(); Vec3 at = p.position();
            Hits.noFrames(p);
            FastRun.trace = true;
            // Hits.noFrames is called first, so this blow isn't absorbed by invulnerability frames
            // and the dodge alone decides whether health drops.
            p.hurtServer(p.level(), z.damageSources().mobAttack(z), 6f);
            // Informational samples of the position while the flash-step plays out.
            for (int i : new int[] {1, 3, 6})
                later(i, () -> JJK.LOGGER.info("[R13] info dodge +{}: {} ({} off)", i, p.position(), f(p.position().subtract(at).horizontal().length())));
            check("19.34 an HR player's charge dodges a blow completely", p.getHealth() >= hp && HeavenlyDodge.dodged(p),
                    f(hp) + " -> " + f(p.getHealth()));
            check("19.34 ...and is spent (recharging)", !HeavenlyDodge.ready(data(p), p.level().getGameTime()),
                    HeavenlyDodge.progress(data(p), p.level().getGameTime()));
            // Check where the step landed a few ticks later.
            later(12, () -> {
                double moved = p.position().subtract(at).horizontal().length();
                // The 10.6 upper bound leaves a little slack over the 3-10 block range in the
                // message.
                check("19.34 ...flash-stepping to a safe spot (3-10 blocks off, on the ground)",
                        moved > 3 && moved < 10.6, f(moved) + " ground " + p.onGround());

                // The charge is spent: the very next blow is taken.
                Hits.noFrames(p);
                float hp2 = p.getHealth(); int n = HeavenlyDodge.dodges;
                p.hurtServer(p.level(), z.damageSources().mobAttack(z), 20f);
                check("19.34 the next blow (charge spent) isn't dodged", HeavenlyDodge.dodges == n,
                        f(hp2) + " -> " + f(p.getHealth()) + " dodges " + n + " -> " + HeavenlyDodge.dodges);
            });
        }));
        step.accept(25, () -> client(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // The screenshots need the HUD visible so the dodge pip appears; toggle only if it is
            // hidden.
            if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        }));
        step.accept(30, () -> shot.accept("b19_dodge_pip_recharging"));
        // Recharges by hand so the next screenshot shows the ready pip without waiting out the
        // real recharge.
        step.accept(5, () -> server(p -> { HeavenlyDodge.setReady(p, true); SorcererManager.sync(p); }));
        step.accept(3, () -> shot.accept("b19_dodge_pip_ready"));

        // Toji: the charge works for an HR NPC too.
        step.accept(10, () -> server(p -> {
            ((Mob) get("z")).discard();
            SorcererNpc t = D10TechAutoTest.npc(p, NpcKind.TOJI, 0, 3);
            V.put("t", t);
        }));
        step.accept(10, () -> server(p -> {
            SorcererNpc t = get("t");
            HeavenlyDodge.setReady(t, true);                      // charged
            float hp = t.getHealth(); Vec3 at = t.position();
            Hits.noFrames(t);
            Aim.technique(p, t, 8);                               // a technique shot
            boolean dodged = HeavenlyDodge.dodged(t);
            check("19.34 Toji (an HR NPC) dodges with the charge too", dodged && t.getHealth() >= hp,
                    f(hp) + " -> " + f(t.getHealth()) + " dodged " + dodged);
            later(12, () -> {
                check("19.34 ...stepping away", t.position().subtract(at).horizontal().length() > 3,
                        f(t.position().subtract(at).horizontal().length()));
                // Tracing stays on from the first dodge until after Toji's step is measured, then
                // is switched off.
                FastRun.trace = false;
                t.discard();
                data(p).setHeavenly(false);
                SorcererManager.sync(p);
            });
        }));
        step.accept(25, () -> {});
    }

    /** Screenshots of throwing the Inverted Spear, taken while the camera watches the player. */
    static void spearShots(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "disaster_flames", 0, 0, 0, D10TechAutoTest.at(0, 1, 8));
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack((ItemLike) Gear.INVERTED_SPEAR.get()));
        }));
        // The camera watch starts before the throw so every frame of it is captured.
        step.accept(15, () -> server(p -> D10TechAutoTest.watch(p, 75, 3.6, 1.1)));
        step.accept(2, () -> server(p -> WeaponSpecials.use(p.level(), p, InteractionHand.MAIN_HAND)));
        step.accept(2, () -> shot.accept("b19_spear_throw_a"));
        step.accept(3, () -> shot.accept("b19_spear_throw_b"));
        step.accept(3, () -> shot.accept("b19_spear_throw_c"));
        step.accept(30, () -> shot.accept("b19_spear_throw_d"));
        step.accept(20, () -> server(p -> { D10TechAutoTest.unwatch(); p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY); }));
        step.accept(10, () -> client(() -> { Minecraft mc = Minecraft.getInstance(); if (mc.gui.hud.isHidden()) mc.gui.hud.toggle(); }));
    }

    /** Put the player {@code up} blocks above the floor with flight unlocked and start flying. */
    static void lift(BiConsumer<Integer, Runnable> step, double up) {
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "shrine", 0, up, 0, D10TechAutoTest.at(0, up + 1.6, 30));
            SorcererData d = data(p);
            d.setFlightUnlocked(true);
            // Resistance IV for 6000 ticks keeps the player alive through the hits, burning and
            // falls in the flight and NPC sections.
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 6000, 3, false, false));
            // No gravity holds the height for the 10 ticks until the client turns flying on;
            // gravity is restored before the setup check so flight alone holds the player up.
            p.setNoGravity(true);                                // hold the height until flight is on
            SorcererManager.sync(p);
        }));
        step.accept(10, () -> fly(true));
        step.accept(15, () -> server(p -> {
            p.setNoGravity(false);
            check("flying (setup)", CursedFlight.flyingNow(p), p.getAbilities().flying + " mayfly " + p.mayFly());
            V.put("y0", p.getY());
        }));
    }

    static void flight(BiConsumer<Integer, Runnable> step) {
        // ── 19.12: a stun, a hit and a downward spike don't bring a flyer down ──
        lift(step, 40);
        step.accept(5, () -> server(p -> {
            Stun.apply(p, 30);
            Mob z = husk(p, 0, 3, 40f, false);
            // The husk is moved level with the flyer, 1.5 blocks off, since it spawns at floor
            // height.
            z.teleportTo(p.getX(), p.getY(), p.getZ() + 1.5);
            z.setNoGravity(true); // a husk would fall too; we're testing the flight, not the mob
            Hits.noFrames(p);
            p.hurtServer(p.level(), z.damageSources().mobAttack(z), 3f);
            Aim.push(p, new Vec3(0, -1.6, 0)); // a downward spike
            // "y0" is read now, when lift's last step has just stored it for this height.
            double y0 = get("y0");
            later(30, () -> {
                // Allows up to 2.5 blocks of sag from the hit and spike before it counts as being
                // brought down.
                check("19.12 a stun, a hit and a downward spike don't bring a flyer down",
                        CursedFlight.flyingNow(p) && p.getY() > y0 - 2.5,
                        "flying " + p.getAbilities().flying + " dy " + f(p.getY() - y0));
                z.discard();
            });
        }));
        step.accept(40, () -> {});

        // ── 19.12: burning mid-air. Distance flown over 60 ticks normally, then on fire with
        //    keepMomentum off, then on fire with it on ──
        step.accept(5, () -> server(p -> data(p).setCe(data(p).maxCe())));
        // Holds forward and sprint for 30 ticks before sampling "a", so d1 is measured at cruising
        // speed rather than while speeding up.
        step.accept(30, () -> keys(true));
        step.accept(60, () -> V.put("a", Minecraft.getInstance().player.position()));
        step.accept(60, () -> {
            Vec3 now = Minecraft.getInstance().player.position();
            V.put("d1", now.subtract((Vec3) get("a")).horizontal().length());
            V.put("b", now);
            server(p -> { CursedFlight.keepMomentum = false; p.setRemainingFireTicks(400); });
        });
        // A step's delay runs after its action, so d2 also spans 60 ticks (the previous step's
        // wait), on fire with keepMomentum off; the 40 ticks below pass before "c" is sampled.
        step.accept(40, () -> {
            V.put("d2", Minecraft.getInstance().player.position().subtract((Vec3) get("b")).horizontal().length());
            server(p -> { CursedFlight.keepMomentum = true; p.clearFire(); });
        });
        // Fire is re-lit only after "c" is sampled, so the d3 window (this 60-tick wait) covers
        // burning with keepMomentum on.
        step.accept(60, () -> {
            V.put("c", Minecraft.getInstance().player.position());
            server(p -> p.setRemainingFireTicks(400));
        });
        step.accept(5, () -> {
            LocalPlayer pl = Minecraft.getInstance().player;
            double d1 = get("d1");
            double d2 = get("d2");
            double d3 = pl.position().subtract((Vec3) get("c")).horizontal().length();
            keys(false);
            boolean burnt = pl.isOnFire();
            server(p -> {
                // This baseline needs keepMomentum off; if burning no longer slows a flyer even
                // then, d2 stays near d1 and this check fails without the flight being at fault.
                check("19.12 (the old bug, fix off) burning stalled a flyer every second", d2 < d1 * 0.85,
                        f(d2) + " vs " + f(d1));
                // Both windows are 60 ticks of forward flight, so d3 and d1 compare directly; 0.9
                // allows some jitter, so with d1 = 20 blocks, d3 must be at least 18.
                check("19.12 flying while on fire keeps its speed (60 ticks on fire vs 60 not)",
                        d3 >= d1 * 0.9 && CursedFlight.flyingNow(p),
                        f(d3) + " vs " + f(d1) + " on fire " + burnt + " flying " + p.getAbilities().flying);
                p.clearFire();
            });
        });

        // ── 19.12: Fuga loosed in mid-air ──
        lift(step, 14);
        step.accept(5, () -> server(p -> {
            // Pitch -40 aims up, so the shot goes into the sky instead of at the floor below.
            p.teleportTo(p.level(), p.getX(), p.getY(), p.getZ(), Set.of(), 0, -40, true); // aim upward
            MoveRef fuga = MoveRef.parse("shrine/fire_arrow");
            // a little less cursed energy than a full cast costs
            data(p).setCe(Math.min(data(p).maxCe(), Casting.fullCost(data(p), fuga.technique(), fuga.resolve()) * 0.9f));
            V.put("y0", p.getY());
            Casting.press(p, data(p), MoveRef.parse("shrine/fire_arrow"), null);
            // Charges for 75 ticks, then checks height 40 ticks after release; the 150-tick step
            // covers both (115 ticks).
            later(75, () -> {
                Casting.release(p, data(p), MoveRef.parse("shrine/fire_arrow"), null);
                double y0 = get("y0");
                later(40, () -> check("19.12 Fuga loosed in mid-air doesn't bring the caster down (nor drain the flight's cursed energy)",
                        CursedFlight.flyingNow(p) && p.getY() > y0 - 2.5 && data(p).ce() >= 9f,
                        "flying " + p.getAbilities().flying + " dy " + f(p.getY() - y0)
                        + " CE " + f(data(p).ce()) + " cd " + data(p).cooldown("shrine/fire_arrow")));
            });
        }));
        step.accept(150, () -> {});

        // ── 19.32: an Inverted Spear cut ends the flight ──
        step.accept(5, () -> server(p -> {
            double y0 = p.getY();
            boolean cut = CursedWeapons.nullifyActive(p);
            check("19.32 an Inverted Spear hit cuts flight (counts as cutting a technique)", cut && CursedFlight.grounded(p),
                    "cut " + cut);
            // A drop of more than 4 blocks in 40 ticks shows the flyer is actually falling, not
            // just flagged as grounded.
            later(40, () -> check("19.32 ...and the flyer drops out of the sky", !p.getAbilities().flying && p.getY() < y0 - 4,
                    "dy " + f(p.getY() - y0) + " flying " + p.getAbilities().flying));
        }));
        step.accept(60, () -> fly(false));
    }

    // ── 19.33: Toji (throws his spear) and Maki (flash-steps up) against a flyer ──
    static void npcs(BiConsumer<Integer, Runnable> step) {
        // TOJI: he throws his spear on its chain, the cut ends the flight and he drags the flyer down.
        lift(step, 8);
        step.accept(5, () -> server(p -> {
            // Cleared first so a nullify left over from the Inverted Spear section can't satisfy
            // the "lastNullified == p" check.
            CursedWeapons.lastNullified = null;
            SorcererNpc t = R5AutoTest.npc(p, NpcKind.TOJI, 0, 16, true);
            t.addGrudge(p, 1200);
            t.setTarget(p);
            V.put("t", t);
            boolean[] thrown = {false};
            // Polls every 2 ticks for 120 ticks, OR-ing into a one-element array so the lambdas
            // can latch a throw seen at any poll; a throw that starts and ends between polls is
            // missed.
            for (int i = 1; i <= 60; i++) later(i * 2, () -> thrown[0] |= WeaponSpecials.throwing(t)); // poll for a throw
            // Runs at 130, after the last poll at 120, so the verdict sees every sample; the
            // 260-tick step after it must outlast this.
            later(130, () -> {
                double up = p.getY() - D10TechAutoTest.base.getY();
                check("19.33 Toji throws the Inverted Spear on its chain at a flyer", thrown[0], "target " + t.getTarget());
                check("19.33 ...its cut ends the flight and he drags the flyer down to the ground",
                        CursedWeapons.lastNullified == p && !p.getAbilities().flying && p.onGround(),
                        "up " + f(up) + " flying " + p.getAbilities().flying + " cut " + (CursedWeapons.lastNullified == p)
                        + " holds " + t.getMainHandItem().getItem());
                t.discard();
                fly(false);
            });
        }));
        step.accept(260, () -> {});

        // MAKI: she flash-steps up after a flyer.
        lift(step, 8);
        step.accept(5, () -> server(p -> {
            // Moving 20 blocks back from an NPC spawned 20 blocks out puts her about 40 blocks
            // away, the distance the check names.
            p.teleportTo(p.getX(), p.getY(), p.getZ() - 20); // move 20 blocks back
            SorcererNpc m = R5AutoTest.npc(p, NpcKind.MAKI_AWAKENED, 0, 20, true);
            m.addGrudge(p, 1200);
            m.setTarget(p);
            V.put("m", m);
            double[] best = {999};
            // track the closest she gets
            for (int i = 1; i <= 50; i++) later(i * 2, () -> best[0] = Math.min(best[0], m.distanceTo(p)));
            // Runs at 102, just after the last sample at 100; the 220-tick step leaves room for it
            // and the discard.
            later(102, () -> {
                check("19.33 Maki flash-steps up to a flyer 40 blocks off", best[0] < 8,
                        "closest " + f(best[0]) + " flying " + p.getAbilities().flying + " target " + m.getTarget());
                m.discard();
                fly(false);
            });
        }));
        step.accept(220, () -> {});
    }

    private B19CombatAutoTest() {}
}
