/*
 * Runs a scripted counter-domain acceptance test by queueing timed steps through the supplied step
 * callback, doing world work inside server(...) and screenshots through the shot callback. The run
 * goes in phases: it reads which counter-domain each NPC kind and the player get, has NPCs raise
 * theirs inside the player's domain, has the player crouch inside Megumi's domain, and sets Miwa
 * against Gojo and then Toji. The steps share static state: the NPC references, the holding flag
 * for crouch, the CAST list, and the ce0/hp0 baselines that one step records and a later one
 * compares against. The order of steps therefore matters, since each check reads values set by
 * earlier steps. check tallies pass and fail, and the last step logs the totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSureHit;
import com.melberel.jjk.domain.client.CounterDomainFx;
import com.melberel.jjk.domain.client.WickerHint;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.gear.NewShadow;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.technique.ModTechniques;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Scheduler;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * Acceptance test for the Hollow Wicker Basket and the other counter-domains: which one each
 * NPC kind and player gets, NPCs raising theirs inside an enemy domain, the player raising theirs by
 * crouching (its delay, rooting, cursed-energy burn, turning aside a sure-hit, dropping it on standing
 * up), and Miwa's Simple Domain stance cutting Gojo and Toji in a fight.
 */
public final class F12BasketAutoTest {

    /**
     * Every check call adds to one of these counters, and the shown code never resets them, so the
     * final log line reports totals across the whole run.
     */
    static int pass;
    static int fail;

    /**
     * Adds one to pass or fail and logs a PASS or FAIL line; an empty detail string logs as "()".
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(java.util.function.Consumer<ServerPlayer> task) { D10TechAutoTest.server(task); }

    static SorcererData data(LivingEntity entity) { return D10TechAutoTest.data(entity); }

    /** NPCs spawned by {@link #live}, discarded at cleanup. */
    static final java.util.List<com.melberel.jjk.entity.npc.SorcererNpc> CAST = new java.util.ArrayList<>();

    /**
     * Spawns through D10TechAutoTest.npc, then calls setNoAi(false) so the NPC can react by itself
     * to domains and targets. It also records the NPC in CAST so the cleanup steps can discard it.
     */
    static com.melberel.jjk.entity.npc.SorcererNpc live(ServerPlayer player, com.melberel.jjk.entity.npc.NpcKind kind,
                                                       double dx, double dz) {
        com.melberel.jjk.entity.npc.SorcererNpc npc = D10TechAutoTest.npc(player, kind, dx, dz);
        npc.setNoAi(false);
        CAST.add(npc);
        return npc;
    }

    /** While set, {@link #crouch} keeps the player's shift key down, up to its tick limit. */
    static volatile boolean holding;

    /**
     * Sets holding before scheduling so the first callback already presses shift. Each callback
     * writes holding to the shift key and returns it, so once holding is cleared the key is
     * released and the callback returns false. The ticks argument caps the run: 900 while in
     * Megumi's domain, 40 for the no-domain check.
     */
    static void crouch(ServerPlayer player, int ticks) {
        holding = true;
        Scheduler.repeat(ticks, t -> {
            player.setShiftKeyDown(holding);
            return holding;
        });
    }

    /** Holds the run until {@code ticks} server ticks have passed. */
    static void serverTicks(java.util.function.BiConsumer<Integer, Runnable> step, int ticks) {
        // Inside a zero-delay step, gate is given the flag and a limit of ticks * 40 (for example
        // 21 ticks gives 840). A server task then sets the flag after the given number of ticks.
        step.accept(0, () -> {
            java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
            DevAutoTest.gate(done::get, ticks * 40);
            server(p -> Scheduler.later(ticks, () -> done.set(true)));
        });
    }

    /** Movement speed; {@code 0} means rooted. */
    static double speed(LivingEntity entity) {
        // Checks compare this value exactly against 0, so "rooted" means a movement speed of
        // exactly zero.
        return entity.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /** Points the camera at an actor and takes a screenshot. */
    static void shotOf(java.util.function.BiConsumer<Integer, Runnable> step, Consumer<String> shot,
                       java.util.function.Supplier<LivingEntity> who, double yaw, String name) {
        // Aims the camera 2 ticks into the step and takes the shot 4 ticks after that; every file
        // name gets the r13_f12_ prefix.
        step.accept(2, () -> D10TechAutoTest.watch(who.get(), yaw, 4.2, 1.1));
        step.accept(6, () -> shot.accept("r13_f12_" + name));
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            Consumer<String> command, Consumer<String> shot) {
        // The shared listening flag registers InventoryCurseAutoTest::tick only once, so calling
        // plan again does not add a second listener.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }

        // Wait before starting.
        step.accept(100, () -> {
        });

        // Set up the arena: a floor, a fixed noon, no mobs, level 30, no NPC chatter.
        step.accept(30, () -> server(p -> {
            // Anchors the arena 4 blocks above the dev reset position, or above the player when
            // none is set, and shares that base with R5AutoTest.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            D10TechAutoTest.floor(p);
            for (String c : java.util.List.of(
                    "time set noon",
                    "gamerule advance_time false",
                    "gamerule spawn_mobs false",
                    "weather clear",
                    "difficulty normal",
                    "gamerule send_command_feedback false",
                    "jjk level @s 30")) {
                D10TechAutoTest.run(p, c);
            }

            // Turns NPC speech off for the rest of the run.
            com.melberel.jjk.speech.Speech.chatterOn = false;
        }));

        // Which counter-domain each NPC kind gets, read off a freshly spawned one.
        step.accept(30, () -> server(p -> {
            StringBuilder all = new StringBuilder();
            for (com.melberel.jjk.entity.npc.NpcKind k : com.melberel.jjk.entity.npc.NpcKind.values()) {
                // Each kind is spawned 30 blocks along z. Setting tickCount to 1 and calling
                // tick() once lets the NPC run an update before its variant is read, and the NPC
                // is discarded straight after.
                com.melberel.jjk.entity.npc.SorcererNpc n = D10TechAutoTest.npc(p, k, 0, 30);
                n.tickCount = 1;
                n.tick();
                all.append(k.name()).append('=').append(HollowWicker.variant(n)).append(' ');
                n.discard();
            }
            JJK.LOGGER.info("[R13] info counter-domains: {}", all.toString().trim());
            // The checks are substring tests on "KIND=VARIANT " pairs; a null variant prints as
            // "null", so "TOJI=null" means Toji has no counter-domain.
            String s = all.toString();
            check("Gojo and Yuta weave the Hollow Wicker Basket", s.contains("GOJO=BASKET") && s.contains("YUTA=BASKET"), "");
            check("Miwa: Simple Domain; the Zen'in: their style; the Kamo: Falling Blossom Emotion",
                    s.contains("MIWA=SIMPLE") && s.contains("NAOYA=ZENIN") && s.contains("NAOBITO=ZENIN")
                            && s.contains("NORITOSHI=BLOSSOM"), "");
            check("Yuji (no canon one) gets a look-alike, never the basket",
                    !s.contains("YUJI=BASKET") && !s.contains("YUJI=null"), "");
            check("Heavenly Restriction (Toji, Maki): none", s.contains("TOJI=null") && s.contains("MAKI=null"), "");

            // Reset the player: awakened, not Heavenly Restricted, Ratio only, no counter-domain chosen yet.
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setTechniques(java.util.List.of("ratio"));
            // Removing the f12_counter_domain key clears any chosen counter-domain, so the variant
            // is picked again; the Simple Domain phase writes this same key later.
            d.extra().remove("f12_counter_domain");
            SorcererManager.sync(p);
        }));
        // Waits 21 server ticks before reading the player's variant.
        serverTicks(step, 21);
        step.accept(0, () -> server(p -> {
            HollowWicker.Variant v = HollowWicker.variant(p);
            check("a player with no canon one is given the least-used look-alike",
                    v != null && v != HollowWicker.Variant.BASKET, v);

            // A clan technique picks the counter-domain.
            SorcererData d = SorcererManager.data(p);
            // The techniques are swapped and the variant is read straight after each swap, without
            // a sync. The last swap leaves the player on blood_manipulation.
            d.setTechniques(java.util.List.of("ten_shadows"));
            HollowWicker.Variant z = HollowWicker.variant(p);
            d.setTechniques(java.util.List.of("blood_manipulation"));
            HollowWicker.Variant b = HollowWicker.variant(p);
            check("a player's clan technique decides it (Ten Shadows: Zen'in, Blood Manipulation: Falling Blossom)",
                    z == HollowWicker.Variant.ZENIN && b == HollowWicker.Variant.BLOSSOM, z + "/" + b);
        }));

        // The player expands a domain of their own, for the NPCs to counter.
        step.accept(10, () -> server(p -> {
            // Puts the player in creative at at(0,0,8), facing yaw 180 and pitch 10, then
            // force-expands true_love with no target.
            p.setGameMode(GameType.CREATIVE);
            net.minecraft.world.phys.Vec3 v = D10TechAutoTest.at(0, 0, 8);
            p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 180, 10, true);
            DomainManager.forceExpand(p, D10DomainsAutoTest.spec("true_love"), null);
        }));
        // Polls until the player's domain exists and is ready, with 400 as the limit.
        D10DomainsAutoTest.until(step, "the player's domain sealed",
                p -> DomainManager.domainOf(p) != null && DomainManager.domainOf(p).ready(), 400);

        // NPCs inside the player's domain raise their own counters and are rooted while they hold them.
        step.accept(5, () -> server(p -> {
            // All four NPCs are spawned through live, so they act on their own and are listed in
            // CAST for the cleanup below.
            gojo = live(p, NpcKind.GOJO, -4, 0);
            miwa = live(p, NpcKind.MIWA, 4, 0);
            naoya = live(p, NpcKind.NAOYA, -4, -5);
            noritoshi = live(p, NpcKind.NORITOSHI, 4, -5);
        }));
        // Gives the NPCs 40 ticks to notice the domain and raise their counters.
        step.accept(40, () -> {
        });
        step.accept(1, () -> server(p -> {
            check("NPC Gojo weaves his basket in an enemy domain",
                    HollowWicker.raised(gojo) == HollowWicker.Variant.BASKET && CounterDomainFx.shown() >= 1,
                    HollowWicker.raised(gojo) + ", " + CounterDomainFx.shown());
            check("NPC Naoya raises the Zen'in-style Simple Domain",
                    HollowWicker.raised(naoya) == HollowWicker.Variant.ZENIN, HollowWicker.raised(naoya));
            check("NPC Noritoshi raises Falling Blossom Emotion",
                    HollowWicker.raised(noritoshi) == HollowWicker.Variant.BLOSSOM, HollowWicker.raised(noritoshi));
            check("NPC Miwa holds her katana's Simple Domain in it", NewShadow.active(miwa), NewShadow.active(miwa));
            // Checks all three NPCs, but the detail logs only Gojo's and Naoya's speeds.
            check("...and they can't move while it's up",
                    speed(gojo) == 0 && speed(naoya) == 0 && speed(noritoshi) == 0, speed(gojo) + "/" + speed(naoya));
        }));
        shotOf(step, shot, () -> gojo, 160, "npc_basket_gojo");
        shotOf(step, shot, () -> miwa, 200, "npc_simple_miwa");
        shotOf(step, shot, () -> naoya, 160, "npc_zenin_naoya");
        shotOf(step, shot, () -> noritoshi, 200, "npc_blossom_noritoshi");
        step.accept(2, D10TechAutoTest::unwatch);
        // Clear the NPCs and close the domain.
        step.accept(5, () -> server(p -> {
            // Clearing CAST after discarding means the final cleanup loop does not touch these
            // NPCs again.
            for (com.melberel.jjk.entity.npc.SorcererNpc n : CAST) n.discard();
            CAST.clear();
            D10DomainsAutoTest.closeAll();
        }));
        // Waits until no domain is active, with a limit of 600, before Megumi's phase starts.
        D10DomainsAutoTest.until(step, "domains closed", p -> !DomainManager.anyActive(), 600);
        step.accept(2, () -> D10DomainsAutoTest.hud(true));

        // Megumi expands his domain over the player, with Yuji standing inside it.
        step.accept(10, () -> server(p -> {
            // Gives the player Resistance level 5 (amplifier 4) for an unlimited time with hidden
            // particles. Megumi and Yuji come from D10TechAutoTest.npc rather than live, so they
            // are not in CAST and are discarded by hand once the crouch phase ends. The domain is
            // expanded with the player as its target.
            D10TechAutoTest.stand(p, "blood_manipulation", 0, 0, 3, D10TechAutoTest.at(0, 1, -3));
            D10TechAutoTest.run(p, "effect give @s resistance infinite 4 true");
            owner = D10TechAutoTest.npc(p, NpcKind.MEGUMI, 0, -3);
            yuji = D10TechAutoTest.npc(p, NpcKind.YUJI, 3, -1);
            DomainManager.forceExpand(owner, D10DomainsAutoTest.spec("chimera_shadow_garden"), p);
        }));
        D10DomainsAutoTest.until(step, "Megumi's domain sealed",
                p -> DomainManager.domainOf(owner) != null && DomainManager.domainOf(owner).ready(), 400);
        step.accept(30, () -> {
        });

        // The reminder names the player's counter; Megumi and his own side need none.
        step.accept(1, () -> server(p -> {
            // WickerHint.shown is checked with contains for the name of the player's Blossom
            // counter.
            check("9C.14: the reminder names the player's counter (Falling Blossom Emotion)",
                    WickerHint.shown.contains("Falling Blossom Emotion"), WickerHint.shown);
            check("his own side caught in his domain (Yuji): no counter needed", HollowWicker.hostile(yuji) == null, "");
            check("Megumi in his own domain: none", HollowWicker.hostile(owner) == null, "");
        }));
        // Crouch: not up after 0.3 s, up after 0.5 s.
        step.accept(0, () -> server(p -> crouch(p, 900)));
        // 6 ticks is 0.3 s at 20 ticks a second. The next check comes after a further 8 ticks, 14
        // in all, which is past the 10-tick, 0.5 s mark.
        serverTicks(step, 6);
        step.accept(0, () -> server(p -> {
            check("not up after 0.3 s of crouch", !HollowWicker.active(p), "");
        }));
        serverTicks(step, 8);
        step.accept(0, () -> server(p -> {
            check("up after 0.5 s of crouch: Falling Blossom Emotion",
                    HollowWicker.raised(p) == HollowWicker.Variant.BLOSSOM, HollowWicker.raised(p));
            check("rooted while it's up (no walking, no jumping)",
                    speed(p) == 0 && p.getAttributeValue(Attributes.JUMP_STRENGTH) == 0, speed(p));
            // Records the cursed-energy baseline for the burn check.
            ce0 = SorcererManager.data(p).ce();
        }));
        // Burn: 3 cursed energy a second.
        serverTicks(step, 20);
        step.accept(0, () -> server(p -> {
            float ce = SorcererManager.data(p).ce();
            check("it burns about 3 cursed energy a second", ce0 - ce > 2.0f && ce0 - ce < 4.5f, ce0 + " -> " + ce);
            ce0 = ce;
            // Resets both baselines just before the sure-hit, so the next check measures only what
            // happens from here on.
            hp0 = p.getHealth();

            // A sure-hit from Megumi's domain is turned aside for cursed energy, and the counter holds.
            Move blunt = ModTechniques.RATIO.moves().stream().filter(m -> m.id().equals("blunt_strike"))
                    .findFirst().orElseThrow();
            // Fires a domain sure-hit from Megumi using his own data, Ratio's blunt_strike and a
            // power of 1.0.
            DomainSureHit.onFire(owner, data(owner), ModTechniques.RATIO, blunt, 1.0f);
        }));
        serverTicks(step, 12);
        step.accept(1, () -> server(p -> {
            float ce = SorcererManager.data(p).ce();
            // The window allows for the 20-point deflection cost plus the burn over the 12-tick
            // wait: 20 + 3 × 0.6 = 21.8, which stays under 23.
            check("a sure-hit is turned aside: no harm, 20 cursed energy",
                    p.getHealth() >= hp0 && ce0 - ce >= 20.0f && ce0 - ce < 23.0f,
                    hp0 + " -> " + p.getHealth() + ", " + ce0 + " -> " + ce);
            check("...and the counter holds", HollowWicker.active(p), "");
        }));
        shotOf(step, shot, () -> Minecraft.getInstance().player, 150, "player_blossom");
        step.accept(2, D10TechAutoTest::unwatch);
        // Switches to first person for a second shot of the same counter.
        step.accept(2, () -> D10TechAutoTest.camera(CameraType.FIRST_PERSON));
        step.accept(8, () -> shot.accept("r13_f12_player_blossom_fp"));

        // Switch to Ten Shadows: the Zen'in style comes up instead.
        step.accept(25, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setTechniques(java.util.List.of("ten_shadows"));
            // Refills cursed energy after the burn and the sure-hit cost.
            d.setCe(d.maxCe());
            SorcererManager.sync(p);
        }));
        // Read one tick after the sync, while the player is still crouching.
        step.accept(1, () -> server(p -> check("a new technique: the Zen'in style comes up instead",
                HollowWicker.raised(p) == HollowWicker.Variant.ZENIN, HollowWicker.raised(p))));
        shotOf(step, shot, () -> Minecraft.getInstance().player, 150, "player_zenin");

        // A player given Simple Domain raises its circle.
        step.accept(25, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setTechniques(java.util.List.of("ratio"));
            // With Ratio alone the player earlier got a look-alike, so SIMPLE here can only come
            // from this stored key.
            d.extra().putString("f12_counter_domain", "SIMPLE");
            SorcererManager.sync(p);
        }));
        step.accept(1, () -> server(p -> check("a player given Simple Domain raises its circle",
                HollowWicker.raised(p) == HollowWicker.Variant.SIMPLE, HollowWicker.raised(p))));
        shotOf(step, shot, () -> Minecraft.getInstance().player, 150, "player_simple");
        step.accept(2, D10TechAutoTest::unwatch);

        // Stand up: the counter drops.
        step.accept(5, () -> holding = false);
        step.accept(1, () -> server(p -> {
            // Checks the counter is down and the player walks again, then closes all domains and
            // discards Megumi and Yuji.
            check("standing up drops it, and you walk again", !HollowWicker.active(p) && speed(p) > 0, speed(p));
            D10DomainsAutoTest.closeAll();
            owner.discard();
            yuji.discard();
        }));
        // Wait until the domains are closed.
        D10DomainsAutoTest.until(step, "domains closed", p -> !DomainManager.anyActive(), 600);

        // With no domain around, crouching raises nothing.
        step.accept(20, () -> server(p -> crouch(p, 40)));
        step.accept(3, () -> server(p -> check("no domain around: crouching raises nothing",
                !HollowWicker.active(p), "")));
        step.accept(3, () -> holding = false);

        // Miwa in a fight with Gojo, the player watching as a spectator.
        step.accept(40, () -> server(p -> {
            // Puts the player in spectator so only the two NPCs fight. Miwa comes from live, so
            // she acts and is in CAST; Gojo comes from D10TechAutoTest.npc. A 2400 grudge and
            // targets on both sides set them against each other.
            p.setGameMode(GameType.SPECTATOR);
            miwa = live(p, NpcKind.MIWA, 0, 0);
            gojo = D10TechAutoTest.npc(p, NpcKind.GOJO, 0, -6);
            miwa.addGrudge(gojo, 2400);
            miwa.setTarget(gojo);
            gojo.setTarget(miwa);
        }));
        serverTicks(step, 20);
        step.accept(0, () -> server(p -> {
            check("in a fight Miwa sets her feet in the Simple Domain",
                    NewShadow.active(miwa) && speed(miwa) == 0,
                    NewShadow.active(miwa) + ", speed " + speed(miwa));

            // A plain blow doesn't get through Gojo's Infinity.
            float plain = D10TechAutoTest.melee(p, gojo, 8.0f);
            check("(Gojo's Infinity is up: a plain blow of 8 doesn't reach him)", plain < 1.0f, plain);

            // Keep Gojo inside her circle until her cut lands.
            hp0 = gojo.getHealth();
            gojo.teleportTo(miwa.getX(), miwa.getY(), miwa.getZ() - 1.6);
            Scheduler.repeat(120, t -> {
                if (!gojo.isAlive() || gojo.getHealth() < hp0) return false;
                if (gojo.distanceTo(miwa) > 1.9) gojo.teleportTo(miwa.getX(), miwa.getY(), miwa.getZ() - 1.6);
                return true;
            });
        }));
        // Waits up to 120 for any drop in Gojo's health below hp0.
        D10DomainsAutoTest.until(step, "Miwa's cut on Gojo", p -> gojo.getHealth() < hp0, 120);
        step.accept(1, () -> server(p -> check("Gojo walks into the 2.21 m circle: cut on reflex, through Infinity",
                gojo.getHealth() < hp0, hp0 + " -> " + gojo.getHealth())));
        shotOf(step, shot, () -> miwa, 140, "miwa_stance_cut");
        step.accept(2, D10TechAutoTest::unwatch);

        // The same against Toji stepping into her circle.
        step.accept(40, () -> server(p -> {
            // Replaces Gojo with Toji, who is given the same grudge and targets.
            gojo.discard();
            foe = D10TechAutoTest.npc(p, NpcKind.TOJI, 0, -6);
            miwa.addGrudge(foe, 2400);
            miwa.setTarget(foe);
            foe.setTarget(miwa);
        }));
        step.accept(0, () -> server(p -> {
            // Toji gets a fresh baseline and is placed 1.4 blocks along +x, with no keeper task
            // this time.
            hp0 = foe.getHealth();
            foe.teleportTo(miwa.getX() + 1.4, miwa.getY(), miwa.getZ());
        }));
        D10DomainsAutoTest.until(step, "Miwa's cut on Toji", p -> foe.getHealth() < hp0, 120);
        step.accept(1, () -> server(p -> {
            check("Toji (who dodges nearly everything) steps in: the cut lands every time",
                    foe.getHealth() < hp0, hp0 + " -> " + foe.getHealth());
            // Returns the player to survival once the last check has run.
            p.setGameMode(GameType.SURVIVAL);
        }));
        step.accept(20, () -> server(p -> {
            // Discards the fight NPCs and anything left in CAST, then empties the player's main
            // hand.
            miwa.discard();
            foe.discard();
            for (com.melberel.jjk.entity.npc.SorcererNpc n : CAST) n.discard();
            CAST.clear();
            p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }));
        // Logs the run's pass and fail totals.
        step.accept(20, () -> JJK.LOGGER.info("[R13] f12_basket DONE pass={} fail={}", pass, fail));
    }

    /**
     * NPC references shared between steps; miwa and gojo are reassigned for the fight phase.
     */
    static com.melberel.jjk.entity.npc.SorcererNpc miwa;
    static com.melberel.jjk.entity.npc.SorcererNpc gojo;
    static com.melberel.jjk.entity.npc.SorcererNpc naoya;
    static com.melberel.jjk.entity.npc.SorcererNpc noritoshi;
    static com.melberel.jjk.entity.npc.SorcererNpc yuji;
    static SorcererNpc owner, foe;
    /**
     * Baselines written by one step and compared by a later one; ce0 is reused in the burn and
     * sure-hit checks, and hp0 in the player, Gojo and Toji checks.
     */
    static float ce0;
    static float hp0;

    /**
     * Private constructor; the class is used only through its static members.
     */
    private F12BasketAutoTest() {
    }
}
