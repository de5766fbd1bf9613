/*
 * Runs a scripted client-side visual test by queuing timed steps through the supplied step
 * callback, with chat commands sent through command and screenshots through shot. Changes to
 * server state go through R5AutoTest.server on the server player. Results from check go into
 * static pass/fail counters, and the last step logs them. The tick listener registered in plan
 * keeps the view at the angles stored by camera while lock is set. Entity ids are kept in static
 * fields so that later server and client steps can find the entities that earlier steps spawned.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.SixEyes;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.client.title.TrainTitleScreen;
import com.melberel.jjk.compat.FirstPersonCompat;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Honour;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.limitless.InfinityShield;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side visual pass: the title screen, the CE/honour HUD, the J-menu tabs, item names,
 * Six Eyes, Show of Force, the charge visuals and the gesture layer, each checked and/or
 * screenshotted. {@link #lock} re-applies the survey camera every client tick.
 */
public final class D10UiAutoTest {

    /**
     * Only check changes these and only the final step reads them; plan never resets them, so they
     * keep growing across repeated runs in the same JVM.
     */
    static int pass, fail;
    /**
     * Set by camera and cleared only by the final step; while true, the tick listener overwrites
     * the player's rotation every tick.
     */
    static boolean lock;
    static float yaw;
    /**
     * Starts at 10 to match the pitch the player is teleported to.
     */
    static float pitch = 10f;

    private D10UiAutoTest() {}

    /**
     * Counts failures instead of throwing, so one failed assertion does not stop the remaining
     * steps; detail is logged beside the result for diagnosis.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Only the camera type changes at once; the angles reach the player on the next post-tick
     * through the listener in plan.
     */
    static void camera(CameraType type, float y, float p) {
        Minecraft.getInstance().options.setCameraType(type);
        yaw = y;
        pitch = p;
        lock = true;
    }

    /**
     * Linear search of allMoves for the first move whose id matches; a missing id throws, which
     * ends the step that asked for it.
     */
    static MoveRef move(SorcererData d, String id) {
        for (MoveRef r : d.allMoves()) {
            if (r.move().equals(id)) return r;
        }
        throw new IllegalStateException("no move " + id);
    }

    /**
     * Stays -1 until a spawn step stores the id; entity ids match between server and client, so
     * the same value is looked up on both sides.
     */
    static int npcId = -1;
    static int curseId = -1;

    /** Turns the NPC's Show of Force toggle on if it isn't already. */
    static void flauntNpc() {
        // Does nothing if the entity is gone, is not a SorcererNpc or has no technique.
        R5AutoTest.server(p -> {
            var e = p.level().getEntity(npcId);
            if (!(e instanceof SorcererNpc n)) return;
            var nd = n.getData(ModAttachments.SORCERER);
            var t = nd.technique();
            // The guard skips the toggle when any toggle key already ends in "/flaunt", so the
            // many repeated calls never turn on a second one.
            if (t != null && nd.toggles().stream().noneMatch(k -> k.endsWith("/flaunt"))) {
                Casting.setToggle(n, nd, t, t.flauntMove(), true, null);
            }
        });
    }

    /**
     * Clears cooldowns, refills CE to its maximum and heals to full, so a pass does not depend on
     * what earlier casts left behind.
     */
    static void fresh(ServerPlayer p) {
        var d = SorcererManager.data(p);
        d.clearCooldowns();
        d.setCe(d.maxCe());
        p.setHealth(p.getMaxHealth());
    }

    /**
     * Queues the whole run: step pairs each action with an integer for the caller's scheduler,
     * command gets command strings without a slash, and shot gets a screenshot name; each call
     * registers one more tick listener.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // Hold the player's view at the survey angles while locked.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            var pl = Minecraft.getInstance().player;
            // The player is null while no world is loaded, as on the title screen.
            if (!lock || pl == null) return;
            // Setting the previous-tick rotation too stops frame interpolation from blending back
            // toward the old angle.
            pl.setYRot(yaw); pl.yRotO = yaw;
            pl.setXRot(pitch); pl.xRotO = pitch;
            // Head yaw is set as well, so third-person views show the head facing the same way.
            pl.setYHeadRot(yaw);
        });

        // Only compat mods detected at plan time decide which steps are queued, so a mod loaded
        // later changes nothing.
        final boolean fm = ModList.get().isLoaded("fancymenu");
        final boolean fpMod = FirstPersonCompat.loaded();
        // Screenshot name prefix for the installed compat mods.
        final String pre = (fpMod ? "fp_" : "") + (fm ? "fm_" : "");
        step.accept(60, () -> JJK.LOGGER.info("[R13] d10_ui start (fancymenu={}, firstperson={})", fm, fpMod));
        // -- title screen ----------------------------------------------------------------------
        step.accept(60, () -> Minecraft.getInstance().gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen()));
        // The FancyMenu case compares the exact class, so a subclass such as TrainTitleScreen
        // counts as a failure there.
        step.accept(10, () -> {
            var s = Minecraft.getInstance().gui.screen();
            // With FancyMenu the vanilla title screen stays; otherwise the mod's own replaces it.
            check(fm ? "title: FancyMenu's own title screen" : "title: the train title screen",
                fm ? s != null && s.getClass() == net.minecraft.client.gui.screens.TitleScreen.class : s instanceof TrainTitleScreen, s);
        });
        step.accept(30, () -> shot.accept("r13_d10_" + pre + "title"));
        // Focus the multiplayer button to capture the focus ring.
        step.accept(10, () -> {
            var s = Minecraft.getInstance().gui.screen();
            if (s == null) return;
            // Matches the translation key rather than the visible text, so the button is found in
            // any language.
            for (var c : s.children()) {
                if (c instanceof net.minecraft.client.gui.components.Button b
                        && b.getMessage().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                        && t.getKey().equals("menu.multiplayer")) s.setFocused(b);
            }
        });
        step.accept(10, () -> shot.accept("r13_d10_" + pre + "title_focus"));
        step.accept(10, () -> Minecraft.getInstance().gui.setScreen(null));

        // -- clean canvas: day, clear weather, a flat pad -----------------------------------------
        step.accept(5, () -> command.accept("gamemode survival @s"));
        step.accept(5, () -> command.accept("time set 6000"));
        step.accept(5, () -> command.accept("weather clear"));
        // Removes every non-player entity, including items and curses left over from earlier runs.
        step.accept(5, () -> command.accept("kill @e[type=!player]"));
        step.accept(5, () -> command.accept("item replace entity @s weapon.mainhand with air"));
        step.accept(5, () -> command.accept("jjk technique @s limitless"));
        step.accept(5, () -> command.accept("jjk addtechnique @s six_eyes"));
        step.accept(5, () -> command.accept("jjk level @s 40"));
        // Lays a 25 by 25 floor at y 199 from -12 to 12, then the next step clears seven layers of
        // air above it.
        step.accept(5, () -> command.accept("fill -12 199 -12 12 199 12 minecraft:smooth_stone"));
        step.accept(5, () -> command.accept("fill -12 200 -12 12 206 12 minecraft:air"));
        // Stores the pad as R5AutoTest's shared base and teleports to the block centre on top of
        // the floor, with yaw 0 and pitch 10 matching the camera call that follows.
        step.accept(40, () -> R5AutoTest.server(p -> {
            R5AutoTest.base = new BlockPos(0, 199, 0);
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 10f, true);
            fresh(p);
        }));
        step.accept(10, () -> camera(CameraType.FIRST_PERSON, 0f, 10f));
        // The HUD, menu, item and Six Eyes passes are skipped under a first-person mod.
        if (!fpMod) {
        // An empty step that only waits before the HUD pass.
        step.accept(60, () -> {});

        // -- HUD: pin CE and the shield meter each step so the bars hold steady --------------------
        for (int i = 0; i < 12; i++) {
            // Captured per iteration so that only the first of the twelve steps lowers honour by
            // 12.
            final boolean first = i == 0;
            step.accept(3, () -> R5AutoTest.server(p -> {
                var d = SorcererManager.data(p);
                d.setCe(d.maxCe() * 0.55f);
                InfinityShield.setMeter(p, 0.60f * InfinityShield.capacity(d));
                // Sync sends the pinned values to the client so the HUD reads them before the
                // checks.
                SorcererManager.sync(p);
                if (first) Honour.shift(p, -12f);
            }));
        }
        step.accept(1, () -> {
            // Passes only once the CE bar's blend is above 0.9.
            check("CE meter up", com.melberel.jjk.client.gui.CeBar.blend() > 0.9f, com.melberel.jjk.client.gui.CeBar.blend());
            check("honour bar up", com.melberel.jjk.client.gui.HonourBar.showing(), "");
            shot.accept("r13_d10_hud");
        });
        // Raises honour by 20 after the earlier -12, a net +8, for the honour-up screenshot.
        step.accept(120, () -> R5AutoTest.server(p -> Honour.shift(p, 20f)));
        for (int i = 0; i < 10; i++)
            step.accept(3, () -> R5AutoTest.server(p -> {
                var d = SorcererManager.data(p);
                // Pins CE at 12 percent and the shield at 15 percent of capacity, so this shot
                // shows low bars.
                d.setCe(d.maxCe() * 0.12f);
                InfinityShield.setMeter(p, 0.15f * InfinityShield.capacity(d));
                SorcererManager.sync(p);
            }));
        step.accept(1, () -> shot.accept("r13_d10_hud_honour_up"));

        // -- J-menu --------------------------------------------------------------------------
        step.accept(10, () -> check("roman grades",
            SorcererScreen.roman("Grade 4").equals("Grade IV")
                && SorcererScreen.roman("Semi-Grade 1 (level 20)").equals("Semi-Grade I (level 20)"),
            SorcererScreen.roman("Grade 3")));
        // A lower level so the level tab shows a partly filled bar.
        step.accept(30, () -> command.accept("jjk level @s 12"));
        // Tabs are chosen by name strings; the null second argument is passed the same way for
        // both tabs.
        step.accept(30, () -> SorcererScreen.openOn("MOVES", null));
        step.accept(5, () -> shot.accept("r13_d10_jmenu_moves"));
        step.accept(30, () -> SorcererScreen.openOn("LEVEL", null));
        step.accept(5, () -> shot.accept("r13_d10_jmenu_level"));
        step.accept(5, () -> Minecraft.getInstance().gui.setScreen(null));
        // Restores level 40 for the casts that follow.
        step.accept(20, () -> command.accept("jjk level @s 40"));

        // -- items ---------------------------------------------------------------------------
        step.accept(5, () -> check("named Cursed Cloth",
            new net.minecraft.world.item.ItemStack(com.melberel.jjk.armor.JJKArmor.FABRIC.get())
                .getHoverName().getString().equals("Cursed Cloth"),
            new net.minecraft.world.item.ItemStack(com.melberel.jjk.armor.JJKArmor.FABRIC.get())
                .getHoverName().getString()));
        step.accept(5, () -> R5AutoTest.server(p -> {
            fresh(p);
            var items = new net.minecraft.world.item.ItemStack[] {
                new net.minecraft.world.item.ItemStack(com.melberel.jjk.armor.JJKArmor.FABRIC.get()),
                new net.minecraft.world.item.ItemStack(com.melberel.jjk.armor.JJKArmor.DYED_FABRIC.get(
                    net.minecraft.world.item.DyeColor.RED).get()),
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND),
            };
            // Spreads the three stacks in a row at x -0.2, 0.5 and 1.2, z 2.5 with no velocity, in
            // front of a player at yaw 0 who faces +z.
            for (int i = 0; i < items.length; i++) {
                var it = new net.minecraft.world.entity.item.ItemEntity(
                    p.level(), -0.7 + i * 0.7 + 0.5, 200, 2.5, items[i], 0, 0, 0);
                // Without these the nearby player could pick the stacks up or they could despawn
                // before the screenshots.
                it.setNeverPickUp();
                it.setUnlimitedLifetime();
                p.level().addFreshEntity(it);
            }
        }));
        // Look down at the items on the ground.
        step.accept(40, () -> camera(CameraType.FIRST_PERSON, 0f, 45f));
        step.accept(15, () -> shot.accept("r13_d10_items_a"));
        step.accept(5, () -> shot.accept("r13_d10_items_b"));
        // Needed because the stacks were given unlimited lifetime and would otherwise stay.
        step.accept(5, () -> command.accept("kill @e[type=item]"));

        // -- Six Eyes: Read on a motionless curse ------------------------------------------------
        step.accept(20, () -> R5AutoTest.server(p -> {
            var cs = R5AutoTest.curse(p, com.melberel.jjk.entity.curse.SpiritKind.GRUB, 0, 5);
            // Turning off AI keeps the curse still for the Read check.
            cs.setNoAi(true);
            curseId = cs.getId();
        }));
        step.accept(5, () -> camera(CameraType.FIRST_PERSON, 0f, 15f));
        step.accept(10, () -> R5AutoTest.server(p -> {
            var d = SorcererManager.data(p);
            var cs = p.level().getEntity(curseId);
            // The target is passed only when the entity is a CursedSpirit; otherwise null is sent.
            Casting.press(p, d, move(d, "read"), cs instanceof CursedSpirit c ? c : null);
        }));
        step.accept(1, () -> {
            // The client level is searched with the server id, and the test passes only if Six
            // Eyes marks that entity locally.
            var cs = Minecraft.getInstance().level.getEntity(curseId);
            check("Six Eyes: Read marks the target on our screen",
                cs != null && com.melberel.jjk.client.SixEyes.marked(cs), cs);
        });
        // Runs on the server, where a Glowing effect would be visible to every client, and then
        // discards the curse.
        step.accept(5, () -> R5AutoTest.server(p -> {
            var cs = p.level().getEntity(curseId);
            check("Six Eyes: no Glowing effect (nobody else sees it)",
                cs instanceof CursedSpirit cc
                    && !cc.hasEffect(net.minecraft.world.effect.MobEffects.GLOWING), cs);
            if (cs != null) cs.discard();
        }));

        }

        // -- Show of Force: player and an NPC both flaunting, from several cameras ---------------
        step.accept(10, () -> R5AutoTest.server(p -> {
            fresh(p);
            var d = SorcererManager.data(p);
            Casting.press(p, d, move(d, "flaunt"), null);
            var n = R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.GOJO, 3.5, 4, false);
            // Body and head are set to the same yaw as the entity, so the model keeps facing one
            // way in the screenshots.
            n.snapTo(n.getX(), n.getY(), n.getZ(), 139f, 0);
            n.setYHeadRot(139f); n.setYBodyRot(139f);
            npcId = n.getId();
        }));
        step.accept(20, D10UiAutoTest::flauntNpc);
        // Re-applies the NPC's toggle over twelve steps; the guard in flauntNpc makes extra calls
        // harmless.
        for (int i = 0; i < 12; i++) {
            step.accept(5, D10UiAutoTest::flauntNpc);
        }
        step.accept(10, () -> camera(CameraType.THIRD_PERSON_FRONT, 0f, 5f));
        step.accept(1, () -> {
            check("Show of Force: no outline on the player", !Minecraft.getInstance().player.isCurrentlyGlowing(), "");
            var n = Minecraft.getInstance().level.getEntity(npcId);
            check("Show of Force: no outline on the NPC",
                n != null && (!n.isCurrentlyGlowing() || SixEyes.shouldGlow(n)), n);
            shot.accept("r13_d10_" + pre + "sof_front");
        });
        // Every camera change re-applies the NPC's toggle before the next screenshot.
        step.accept(10, () -> {
            camera(CameraType.THIRD_PERSON_BACK, 0f, 5f);
            flauntNpc();
        });
        step.accept(5, () -> shot.accept("r13_d10_" + pre + "sof_back"));
        step.accept(10, () -> {
            camera(CameraType.THIRD_PERSON_BACK, 0f, 70f);
            flauntNpc();
        });
        step.accept(5, () -> shot.accept("r13_d10_" + pre + "sof_above"));
        step.accept(10, () -> {
            camera(CameraType.FIRST_PERSON, -41f, 8f);
            flauntNpc();
        });
        step.accept(5, () -> shot.accept("r13_d10_" + pre + "sof_npc"));
        step.accept(10, () -> {
            camera(CameraType.FIRST_PERSON, -60f, 8f);
            flauntNpc();
        });
        step.accept(5, () -> shot.accept("r13_d10_" + pre + "sof_npc_side"));
        // Pressing flaunt again turns it off; the NPC goes too.
        step.accept(10, () -> R5AutoTest.server(p -> {
            var d = SorcererManager.data(p);
            Casting.press(p, d, move(d, "flaunt"), null);
            var n = p.level().getEntity(npcId);
            if (n != null) n.discard();
        }));

        // -- charge and cast of Blue and Red, first person and front view --------------------------
        for (String mv : new String[] { "blue", "red" })
        for (var cam : new CameraType[] { CameraType.FIRST_PERSON, CameraType.THIRD_PERSON_FRONT }) {
            // Four iterations: blue then red, each in first person then front view; for example
            // "r13_d10_blue_charge_1p".
            final String v = cam == CameraType.FIRST_PERSON ? "1p" : "f5";
            step.accept(20, () -> {
                camera(cam, 0f, 8f);
                R5AutoTest.server(D10UiAutoTest::fresh);
            });
            step.accept(12, () -> R5AutoTest.server(p -> {
                var d = SorcererManager.data(p);
                // The press starts the charge; two shots capture it before release performs the
                // cast.
                Casting.press(p, d, move(d, mv), null);
            }));
            step.accept(1, () -> shot.accept("r13_d10_" + pre + mv + "_charge_" + v));
            step.accept(20, () -> shot.accept("r13_d10_" + pre + mv + "_charge2_" + v));
            step.accept(3, () -> R5AutoTest.server(p -> {
                var d = SorcererManager.data(p);
                Casting.release(p, d, move(d, mv), null);
            }));
            step.accept(1, () -> {
                shot.accept("r13_d10_" + pre + mv + "_cast_" + v);
                // Logs the player's current animation right after release, beside the cast
                // screenshot.
                JJK.LOGGER.info("[R13] {} {} anim={}", mv, v, AnimHandler.current(Minecraft.getInstance().player));
            });
            step.accept(4, () -> shot.accept("r13_d10_" + pre + mv + "_cast2_" + v));
            step.accept(40, () -> {});
        }

        // -- gesture layer: standalone animations on our own model --------------------------------
        for (String anim : new String[] { "hand_sign", "heavy_punch", "domain_sign", "palm_push" }) {
            step.accept(10, () -> camera(CameraType.FIRST_PERSON, 0f, 8f));
            // Plays the gesture on the local player's model by entity id; after the shot a further
            // call with an empty name is made before the next gesture.
            step.accept(8, () -> com.melberel.jjk.client.AnimHandler.play(
                Minecraft.getInstance().player.getId(), anim));
            step.accept(1, () -> shot.accept("r13_d10_" + pre + "gesture_" + anim));
            step.accept(25, () -> com.melberel.jjk.client.AnimHandler.play(
                Minecraft.getInstance().player.getId(), ""));
        }

        step.accept(5, () -> {
            // Releases the view lock so the listener stops forcing angles, returns to first person
            // and logs the final totals.
            lock = false;
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] d10_ui DONE pass={} fail={}", pass, fail);
        });
    }
}
