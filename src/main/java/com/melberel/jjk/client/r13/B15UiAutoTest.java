/*
 * A scripted client-side test run that queues timed steps through the supplied step callback and
 * logs PASS/FAIL lines tagged [R13]. Each step runs either on the client or, through server,
 * against the server-side player. plan prepares a quiet world and a level 45 sorcerer, then runs
 * five scenario groups in a fixed order: confiscation of the capture book, the Domain key, tile
 * and clash, Piercing Blood toggling, vow-scroll notices, and the amber heat bar. Steps share
 * values only through the static map V, so a step that reads a key such as "ids", "yuta", "z", "w"
 * or "a" depends on an earlier step having stored it.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientInput;
import com.melberel.jjk.client.gui.AmberHeatBar;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.client.opening.OpeningSplice;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.cursemanipulation.CaptureBook;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.vow.VowItems;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;

/**
 * Holds no instance state; every member is static and is driven entirely by plan.
 */
public final class B15UiAutoTest {

    /**
     * Running tallies reported at the end of plan; nothing here resets them, so a second run in
     * the same session adds to the first.
     */
    static int pass, fail;
    /**
     * Records one verdict: bumps exactly one of the two counters and logs the label with the
     * detail object, which is only for the log.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }
    /**
     * Every step that touches the server-side player or world goes through this delegate rather
     * than using the client player.
     */
    static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }
    static SorcererData data(net.minecraft.world.entity.LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }
    /**
     * Reads the client player's copy of the sorcerer data, so comparing it with the server copy
     * shows whether a sync reached the client; it assumes a client player exists.
     */
    static SorcererData mine() {
        return Minecraft.getInstance().player.getData(ModAttachments.SORCERER);
    }

    /**
     * Scratch store that carries values from one step's lambda to a later one; get casts without
     * checking, so a missing key yields null and a wrong type fails only where the value is used.
     */
    static final java.util.Map<String, Object> V = new java.util.HashMap<>();
    @SuppressWarnings("unchecked")
    static <T> T get(String k) { return (T) V.get(k); }

    /**
     * Queues the key click on the client thread instead of running it on the caller's thread.
     */
    static void tap(net.minecraft.client.KeyMapping k) {
        Minecraft.getInstance().execute(() -> net.minecraft.client.KeyMapping.click(k.getKey()));
    }
    /**
     * Toggles only when the current hidden flag equals the requested show flag; for example
     * hud(true) with the HUD hidden toggles it on, and calling hud(true) again leaves it as is.
     */
    static void hud(boolean show) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            boolean hidden = mc.gui.hud.isHidden();
            if (hidden == show) mc.gui.hud.toggle();
        });
    }

    /**
     * Entry point: the step callback receives an integer alongside each action, command is not
     * used here, and shot takes a screenshot name; the scenario groups are queued in the order
     * called below.
     */
    public static void plan(BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // ---- clean slate: quiet world, a level 45 sorcerer, HUD on ----
        step.accept(100, () -> {});
        // Picks one origin four blocks above the reset position, or above the player when none is
        // set, and copies it to three other test classes so their spawns and staging share it.
        step.accept(30, () -> server(p -> {
            D10TechAutoTest.base = (com.melberel.jjk.client.DevAutoTest.resetPos != null
                           ? com.melberel.jjk.client.DevAutoTest.resetPos : p.blockPosition()).above(4);
            com.melberel.jjk.client.R5AutoTest.base = D10TechAutoTest.base;
            B13DomAutoTest.base = D10TechAutoTest.base;
            B14FxbAutoTest.ground(p);
            // World commands run in list order against the player: fixed noon, no time advance, no
            // mob spawns, clear weather, and no command feedback cluttering screenshots.
            for (String c : java.util.List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false", "effect clear @s")) {
                D10TechAutoTest.run(p, c);
            }
            // Turns speech chatter off for the whole run.
            com.melberel.jjk.speech.Speech.chatterOn = false;
            com.melberel.jjk.sorcerer.SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // Sets a known baseline sorcerer; the sync afterwards is what lets client-side checks
            // such as mine() see these values.
            d.setAwakened(true); d.setHeavenly(false); d.setInfiniteCe(false);
            d.setLevel(45); d.setFingers(0);
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
        }));
        // HUD must be visible before any tile, bar or notice checks and screenshots.
        step.accept(2, () -> hud(true));

        confiscated(step, shot);
        domainKey(step, shot);
        piercing(step, shot);
        notices(step, shot);
        amber(step, shot);

        // ---- done: stop watching and report the tally ----
        step.accept(5, () -> {
            // Ends the watch started elsewhere, then logs the final tally.
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b15_ui DONE pass={} fail={}", pass, fail);
        });
    }

    // ================================================================================
    // 15.13 — Confiscate takes every found curse back, and the book refuses to re-summon
    // ================================================================================
    static void confiscated(BiConsumer<Integer, Runnable> step,
                                    java.util.function.Consumer<String> shot) {
        // Equips curse manipulation, empties the stored capture book and marks the extra data
        // changed so the book starts with no entries.
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "curse_manipulation",
                    0, 0, 0, D10TechAutoTest.at(0, 1, 6));
            var d = data(p);
            d.extra().remove("capture_book");
            d.markExtraChanged();
            // Spawns a curse of each kind, stores it in the book, then discards the live entity,
            // leaving only the two book entries.
            for (com.melberel.jjk.entity.curse.SpiritKind k
                    : java.util.List.of(com.melberel.jjk.entity.curse.SpiritKind.GRUB,
                                        com.melberel.jjk.entity.curse.SpiritKind.HORNED_CURSE)) {
                com.melberel.jjk.entity.curse.CursedSpirit cs =
                        com.melberel.jjk.client.R5AutoTest.curse(p, k, 0, 30);
                CaptureBook.store(p, cs);
                cs.discard();
            }
            // Summons the first entry and keeps all ids in book order, so ids.get(0) is out and
            // ids.get(1) is still stored.
            var book = CaptureBook.list(d);
            CaptureBook.summon(p, book.get(0).id());
            V.put("ids", book.stream().map(CaptureBook.Entry::id).toList());
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
        }));
        step.accept(10, () -> server(p -> {
            java.util.List<String> ids = get("ids");
            // Guard check: the confiscation verdict below is meaningful only if a curse is out
            // beforehand.
            check("15.13 setup: a curse is out", CaptureBook.summoned(p, ids.get(0)) != null, ids);
            // The verdict:
            com.melberel.jjk.technique.higuruma.Confiscation.apply(p, null);
            check("15.13 the verdict sends the book's curses back",
                    CaptureBook.summoned(p, ids.get(0)) == null, "");
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
        }));
        step.accept(5, () -> {
            // A player Summon/Release click in the J menu while confiscated:
            java.util.List<String> ids = get("ids");
            // Sends the client-side menu requests while confiscated: summon the stored entry and
            // release the summoned one.
            com.melberel.jjk.technique.cursemanipulation.client.CaptureClient.summon(ids.get(1));
            com.melberel.jjk.technique.cursemanipulation.client.CaptureClient.release(ids.get(0));
        });
        step.accept(10, () -> server(p -> {
            java.util.List<String> ids = get("ids");
            check("15.13 J menu Summon is refused while confiscated",
                    CaptureBook.summoned(p, ids.get(1)) == null, "");
            // A refused release leaves both entries in the book, so the list size must still be 2.
            check("15.13 J menu Release is refused too",
                    CaptureBook.list(data(p)).size() == 2, CaptureBook.list(data(p)).size());
            // The Release key, pressed while confiscated:
            var d = data(p);
            // Cooldowns are cleared so that a refused press can only be due to confiscation, not
            // to a cooldown.
            d.clearCooldowns();
            Casting.press(p, d, MoveRef.parse("curse_manipulation/release"), null);
            V.put("t0", p.level().getGameTime());
        }));
        step.accept(15, () -> server(p -> {
            java.util.List<String> ids = get("ids");
            // Passes only if no entry is marked out after the Release key press.
            check("15.13 the Release key summons nothing",
                    CaptureBook.list(data(p)).stream().noneMatch(CaptureBook.Entry::out), "");
        }));
        // Open the J menu on the Curses tab for the screenshot:
        step.accept(3, () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> {
                // Sets the screen's static lastTab field by reflection to the CURSES enum constant
                // so the new screen opens on that tab; if the field or constant cannot be found it
                // logs and still opens the screen on its default tab.
                try {
                    java.lang.reflect.Field f = com.melberel.jjk.client.gui.SorcererScreen.class
                            .getDeclaredField("lastTab");
                    f.setAccessible(true);
                    Object tab = Enum.valueOf((Class) f.getType(), "CURSES");
                    f.set(null, tab);
                } catch (ReflectiveOperationException e) {
                    JJK.LOGGER.info("[R13] info no Curses tab: {}", e.toString());
                }
                mc.gui.setScreen(new com.melberel.jjk.client.gui.SorcererScreen());
            });
        });
        // Screenshot is taken while the menu is open, then the screen is closed before
        // confiscation is lifted.
        step.accept(15, () -> shot.accept("r15ui_confiscated_menu"));
        step.accept(3, () -> { Minecraft mc = Minecraft.getInstance();
                               mc.execute(() -> mc.gui.setScreen(null)); });
        // Lifts confiscation, then repeats the client summon of the second id to show it is
        // accepted now.
        step.accept(3, () -> server(p -> Confiscation.release(p, "test")));
        step.accept(3, () -> com.melberel.jjk.technique.cursemanipulation.client.CaptureClient
                .summon(((java.util.List<String>) get("ids")).get(1)));
        step.accept(10, () -> server(p -> {
            java.util.List<String> ids = get("ids");
            check("15.13 ...and works again once the technique is back",
                    CaptureBook.summoned(p, ids.get(1)) != null, "");
            // Recalls every summoned curse so later groups start without curses out.
            CaptureBook.dismissAll(p);
        }));
    }

    // ================================================================================
    // 15.10 — no Domain key, the Domain tile on the HUD, Yuta's clash
    // ================================================================================
    static void domainKey(BiConsumer<Integer, Runnable> step,
                                  java.util.function.Consumer<String> shot) {
        // The key is gone from Minecraft's controls:
        step.accept(3, () -> {
            // Scans every registered key mapping; finding one named key.jjk.domain fails the
            // check.
            Minecraft mc = Minecraft.getInstance();
            boolean gone = true;
            for (net.minecraft.client.KeyMapping k : mc.options.keyMappings)
                if (k.getName().equals("key.jjk.domain")) gone = false;
            check("16.21 there is no Domain key any more", gone, "");
        });

        // ---- unchanged behaviour: a confiscated sorcerer's Domain key does nothing ----
        step.accept(10, () -> server(p -> {
            // Stages the Domain scene, zeroes the Domain cooldown and fills CE, so confiscation is
            // the only thing left that can block expansion.
            B13DomAutoTest.stage(p);
            D10TechAutoTest.stand(p, "limitless", 0, 0, 8, D10TechAutoTest.at(0, 1.6, 0));
            var d = data(p);
            d.setDomainCooldown(0);
            d.setCe(d.maxCe());
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
            Confiscation.apply(p, null);
        }));
        // Presses whatever move the client input maps to the player's Domain, using the server
        // copy of the data.
        step.accept(5, () -> server(p -> Casting.press(p, data(p),
                ClientInput.domainRef(data(p)), null)));
        step.accept(15, () -> server(p -> {
            check("15.10/15.13 the Domain key does nothing while the technique is confiscated",
                    DomainManager.domainOf(p) == null, "");
            // Lifts confiscation and refills CE so the player can afford a Domain in the clash
            // below.
            Confiscation.release(p, "test");
            var d = data(p); d.setCe(d.maxCe());
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
        }));

        // ---- the tile is on the HUD, at standing rest ----
        step.accept(10, () -> {
            // A non-negative domainX is taken as the sign that the tile was laid out; both
            // coordinates go to the log.
            check("15.10 the Domain tile is on the HUD by the hotbar",
                    com.melberel.jjk.client.gui.Hud.domainX >= 0,
                    com.melberel.jjk.client.gui.Hud.domainX + ","
                  + com.melberel.jjk.client.gui.Hud.domainY);
            shot.accept("r15ui_domain_tile");
        });

        // ---- Yuta clashes: the opening splice AND the random-key clash window ----
        step.accept(5, () -> server(p -> {
            // Yuta is placed, then forced to expand his Domain against the player:
            net.minecraft.world.entity.LivingEntity yuta =
                    B13DomAutoTest.npc(p.level(),
                            com.melberel.jjk.entity.npc.NpcKind.YUTA, 0.5, 0.5);
            // Yuta is kept in V so the following steps can force his Domain and later discard him.
            V.put("yuta", yuta);
        }));
        step.accept(10, () -> server(p -> {
            net.minecraft.world.entity.LivingEntity yuta = get("yuta");
            var d = yuta.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            // Expands Yuta's own Domain technique against the player, which starts the opening
            // splice and clash window checked next.
            com.melberel.jjk.domain.DomainManager.forceExpand(yuta, d.domainTechnique().domain(), p);
        }));
        step.accept(8, () -> {
            // Open, visible splice on the client:
            check("15.10 a splice is up", OpeningSplice.shownSlices > 0, OpeningSplice.shownSlices);
            check("15.10 ...and the Domain tile is drawn above it",
                    com.melberel.jjk.client.gui.Hud.domainX >= 0,
                    com.melberel.jjk.client.gui.Hud.domainX);
            // The clash QTE: a key from the free pool, big on the tile:
            check("15.10 the clash window asks for a random key, shown big on the tile",
                    ClientInput.clashKey >= 0 && !com.melberel.jjk.client.gui.Hud.clashLabel.isEmpty(),
                    com.melberel.jjk.client.gui.Hud.clashLabel);
            // An empty pool fails the check at once, since safe starts false.
            java.util.List<Integer> pool = ClientInput.clashPool();
            boolean safe = !pool.isEmpty();
            // The pool holds scan codes (letters 4..29, digits 1..9 at 30..38, 0 at 39); their
            // library key codes must not be bound to any keyboard binding. Mouse bindings are
            // skipped, since their codes are a different key space.
            java.util.List<Integer> keys = new java.util.ArrayList<>();
            for (int k : pool) keys.add(ClientInput.glfwKey(k));
            for (net.minecraft.client.KeyMapping k : Minecraft.getInstance().options.keyMappings)
                if (keys.contains(k.getKey().getValue())
                        && k.getKey().getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD)
                    safe = false;
            // A fixed set of five reserved scan codes must also be absent from the pool.
            for (int k : java.util.List.of(26, 20, 8, 23, 28))
                if (pool.contains(k)) safe = false;
            // Display names are collected for the log detail only and do not affect the verdict.
            StringBuilder names = new StringBuilder();
            for (int k : keys) names.append(com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD
                    .getOrCreate(k).getDisplayName().getString()).append(' ');
            check("15.10 the pool: free letters / digits only (nothing bound, no W/Q/E/T/Y)",
                    safe, names);
            // The current clash key is saved so the next step can confirm it has not changed
            // during the window.
            V.put("ck", ClientInput.clashKey);
            // Three picks in a row; only neighbours must differ, so a sequence like 5 7 5 passes
            // while 5 5 7 fails.
            int a = ClientInput.pickClashKey(), b = ClientInput.pickClashKey(),
                c = ClientInput.pickClashKey();
            check("15.10 a fresh key every clash - never the last one again",
                    a != b && b != c, a + " " + b + " " + c);
            shot.accept("r15ui_domain_tile_splice");
        });
        step.accept(4, () -> {
            check("15.10 the clash key holds for the whole window (no re-roll)",
                    (int) ((Integer) V.get("ck")) == ClientInput.clashKey,
                    V.get("ck") + " -> " + ClientInput.clashKey);
        });
        // During the clash window neither the Domain key nor the Domain move opens a Domain.
        step.accept(2, () -> server(p -> {
            // The player must have no Domain yet; debugLastResult goes to the log to explain a
            // failure.
            check("15.10 during the clash window the Domain key does nothing",
                    DomainManager.domainOf(p) == null,
                    DomainManager.debugLastResult);
            var d = data(p);
            // Pressing the Domain move directly must also be refused while the window is open.
            Casting.press(p, d, ClientInput.domainRef(d), null);
            check("15.10 ...nor the Domain move on a slot / the wheel",
                    DomainManager.domainOf(p) == null,
                    DomainManager.debugLastResult);
        }));
        // Answering with the random key opens the player's Domain into the clash.
        step.accept(8, () -> Minecraft.getInstance().execute(ClientInput::answerClash));
        step.accept(1, () -> server(p -> check("15.10 the random key opens your Domain into the opening: a clash",
                DomainManager.domainOf(p) != null, DomainManager.debugLastResult)));
        // With both Domains open the client should show at least two slices.
        step.accept(6, () -> {
            check("15.10 two slices now", OpeningSplice.shownSlices >= 2,
                    OpeningSplice.shownSlices);
            shot.accept("r15ui_domain_clash");
        });
        // Clean up: both Domains down, Yuta gone.
        step.accept(10, () -> server(p -> {
            // Closes any Domain still open for either side before Yuta is discarded, so the next
            // group starts clean.
            for (net.minecraft.world.entity.LivingEntity e
                    : java.util.List.<net.minecraft.world.entity.LivingEntity>of(
                            p, (net.minecraft.world.entity.LivingEntity) get("yuta"))) {
                var dm = DomainManager.domainOf(e);
                if (dm != null) DomainManager.close(dm);
            }
            ((net.minecraft.world.entity.LivingEntity) get("yuta")).discard();
        }));
        // An empty action, giving the closed Domains time before the next group.
        step.accept(40, () -> {});
    }

    // ================================================================================
    // 15.6 — the scroll's terms on screen, in the J menu too
    // ================================================================================
    static void notices(BiConsumer<Integer, Runnable> step,
                                java.util.function.Consumer<String> shot) {
        // Puts a vow scroll in the main hand and calls its use method directly, standing in for a
        // right-click.
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.stand(p, "limitless", 0, 0, 0, D10TechAutoTest.at(0, 1.6, 6));
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(
                            VowItems.BINDING_VOW_SCROLL.get()));
            // Right-click the scroll:
            VowItems.BINDING_VOW_SCROLL.get().use(
                    p.level(), p, net.minecraft.world.InteractionHand.MAIN_HAND);
        }));
        // The panel's shown text must start with the terms heading and include the reuse hint.
        step.accept(60, () -> {
            String shown = com.melberel.jjk.client.gui.NoticePanel.shown;
            check("15.6 a vow scroll's terms are shown on screen",
                    shown.startsWith("The scroll's terms:") && shown.contains("Use it again"),
                    shown);
            shot.accept("r15ui_vow_notice");
        });
        // Over the J menu as well:
        step.accept(5, () -> { Minecraft mc = Minecraft.getInstance();
                               mc.execute(() -> mc.gui.setScreen(
                                       new com.melberel.jjk.client.gui.SorcererScreen())); });
        step.accept(10, () -> {
            check("15.6 ...and over the J menu too",
                    !com.melberel.jjk.client.gui.NoticePanel.shown.isEmpty(),
                    com.melberel.jjk.client.gui.NoticePanel.shown);
            shot.accept("r15ui_vow_notice_menu");
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> mc.gui.setScreen(null));
        });
        // Empties the main hand so the scroll does not carry into later groups.
        step.accept(3, () -> server(p ->
                p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        net.minecraft.world.item.ItemStack.EMPTY)));
    }

    // ================================================================================
    // 15.8 — the amber heat bar: shake + warn past half, harder + the alarm near full
    // ================================================================================
    static void heatTo(net.minecraft.server.level.ServerPlayer p, float to) {
        // Drive the heat to the given ratio of capacity.
        var d = data(p);
        // Gains the difference between the target and current ratio times capacity, scaled by the
        // environment factor; with capacity 100, heat 30, target 0.60 and a factor of 1, the gain
        // is 100 × 0.30 = 30, and a target below the current heat gives a negative gain.
        float now = com.melberel.jjk.technique.kashimo.AmberHeat.heat(d);
        float cap = com.melberel.jjk.technique.kashimo.AmberHeat.capacity(d);
        com.melberel.jjk.technique.kashimo.AmberHeat.gain(p, cap * (to - now)
                * com.melberel.jjk.technique.EnvBuffs.heatCapacity(p));
        // Keep stamping ka_out_at with the current game time for the next 40 ticks.
        com.melberel.jjk.util.Scheduler.repeat(40, i -> {
            d.extra().putLong("ka_out_at", p.level().getGameTime());
            return true;
        });
    }

    static void amber(BiConsumer<Integer, Runnable> step,
                              java.util.function.Consumer<String> shot) {
        Class<AmberHeatBar> bar = AmberHeatBar.class;
        // Equips the amber technique and removes any stored heat, so heatTo starts from zero and
        // the first target gives 30 percent.
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.stand(p, "mythical_beast_amber", 0, 0, 0,
                    D10TechAutoTest.at(0, 1.6, 6));
            data(p).extra().remove("ka_heat");
            heatTo(p, 0.30F);
        }));
        // At 30 percent the bar must not shake; the warning count is saved as the baseline for the
        // next check.
        step.accept(20, () -> {
            check("15.8 cool: the bar is still",
                    com.melberel.jjk.client.gui.AmberHeatBar.shake == 0,
                    com.melberel.jjk.client.gui.AmberHeatBar.shake);
            V.put("w", com.melberel.jjk.client.gui.AmberHeatBar.warnings);
        });
        step.accept(20, () -> server(p -> heatTo(p, 0.60F)));
        // At 60 percent the bar must shake and at least one new warning must have played; shake
        // and count are saved for the near-full comparison.
        step.accept(2, () -> {
            float a = com.melberel.jjk.client.gui.AmberHeatBar.shake;
            check("15.8 past half heat it trembles and sizzles",
                    a > 0 && com.melberel.jjk.client.gui.AmberHeatBar.warnings
                          > (int) ((Integer) V.get("w")),
                    a + " px, " + (com.melberel.jjk.client.gui.AmberHeatBar.warnings
                            - (int) ((Integer) V.get("w"))) + " sounds");
            V.put("a", a);
            V.put("w", com.melberel.jjk.client.gui.AmberHeatBar.warnings);
        });
        // Raises heat to 95 percent; the screenshot is taken one step before the check.
        step.accept(20, () -> server(p -> heatTo(p, 0.95F)));
        step.accept(1, () -> shot.accept("r15ui_amber_hot"));
        step.accept(1, () -> {
            float a = com.melberel.jjk.client.gui.AmberHeatBar.shake;
            // Near full the shake must exceed the 60 percent value and at least three more
            // warnings must have played since then.
            check("15.8 near full: harder, with the alarm",
                    a > (float) V.get("a")
                    && com.melberel.jjk.client.gui.AmberHeatBar.warnings
                            >= (int) ((Integer) V.get("w")) + 3,
                    a + " px, " + (com.melberel.jjk.client.gui.AmberHeatBar.warnings
                            - (int) ((Integer) V.get("w"))) + " sounds");
        });
        // Removes the heat and marks the data dirty so the cleared value is not left behind.
        step.accept(5, () -> server(p -> { data(p).extra().remove("ka_heat");
                                           data(p).markDirty(); }));
    }

    // ================================================================================
    // 15.12 — Piercing Blood toggles (tap ON / tap OFF-starts-the-rest) + CE drain
    // ================================================================================
    static void piercing(BiConsumer<Integer, Runnable> step,
                                 java.util.function.Consumer<String> shot) {
        // One move key is used for press, release, cooldown and channel checks, so these must all
        // agree on the same name.
        String key = "blood_manipulation/piercing_blood";
        // Start the beam on a husk with a single tap.
        step.accept(10, () -> server(p -> {
            // Infinite CE keeps the beam from ending on its own; the husk is kept in V as the
            // target for this group.
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "blood_manipulation", 0, 0, 0,
                    D10TechAutoTest.at(0, 1, 10));
            var d = data(p);
            d.setInfiniteCe(true);
            V.put("z", B14FxbAutoTest.husk(p, 0, 10, 600));
            // A press followed at once by a release is a tap, which should start the channel and
            // leave it running.
            Casting.press(p, d, MoveRef.parse(key), get("z"));
            Casting.release(p, d, MoveRef.parse(key), get("z")); // tap: START, stay up
            B14FxbAutoTest.holdAim(p, 70);
        }));
        // ---- a tap starts it and it KEEPS GOING with the key UP ----
        step.accept(40, () -> server(p -> check(
                "15.12 a tap starts it and it keeps going with the key up",
                key.equals(data(p).channeling()), data(p).channeling())));
        // ---- the HUD knows (synced), and the screenshot proves it's working ----
        step.accept(5, () -> {
            // The client copy must name the same channel, showing the state was synced.
            check("15.12 the HUD knows it's running (synced)",
                    key.equals(mine().channeling()), mine().channeling());
            shot.accept("r15ui_piercing_running");
        });
        // ---- a second press STOPS it (and it rests) ----
        step.accept(2, () -> server(p -> Casting.press(p, data(p), MoveRef.parse(key), null)));
        step.accept(5, () -> server(p -> {
            var d = data(p);
            // Stopped means nothing is held and the move has a cooldown running.
            check("15.12 a second press stops it (and it rests)",
                    d.held == null && d.cooldown(key) > 0, d.held + " cd=" + d.cooldown(key));
            // Empty CE: it must END.
            d.setInfiniteCe(false); d.clearCooldowns(); d.setCe(90);
            Casting.press(p, d, MoveRef.parse(key), get("z"));
        }));
        step.accept(80, () -> {});
        step.accept(2, () -> server(p -> check("15.12 ...or it ends when the cursed energy runs out",
                data(p).held == null, "ce=" + data(p).ce())));

        // ---- server side: an NPC's beam ends the moment its AI lets go ----
        step.accept(5, () -> server(p -> {
            // Sets held directly to stand in for an NPC AI holding the beam, then releases as the
            // AI would.
            var choso = D10TechAutoTest.npc(p,
                    com.melberel.jjk.entity.npc.NpcKind.CHOSO, 3, 4);
            var d = data(choso);
            d.setInfiniteCe(true);
            d.held = MoveRef.parse(key);
            boolean on = d.held != null;
            Casting.release(choso, d, MoveRef.parse(key), get("z"));
            check("15.12 an NPC's beam still ends when its AI lets go",
                    on && d.held == null, on + " " + d.held);
            // Discards the NPC and the husk so no entity is left for later groups.
            choso.discard();
            ((net.minecraft.world.entity.LivingEntity) get("z")).discard();
        }));
    }
}
