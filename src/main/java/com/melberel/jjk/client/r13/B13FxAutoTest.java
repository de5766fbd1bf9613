/*
 * Scripts an automated client-side pass over the cursed-energy visuals. It queues timed steps
 * through the `step` consumer, screenshots through `shot`, and yes/no checks through `check`. Most
 * steps hop to the server side via `server` to stage the world, spawn NPCs and edit sorcerer data,
 * then read client-side effect counters and debug hooks to judge the result. The static fields are
 * shared state between steps: `gojoId` and `zombieId` are reused for whichever two entities the
 * current section needs. `lock`, `yaw`, `pitch` and `crouch` drive a tick listener that pins the
 * local player's view and shift key. The steps only make sense in the order `plan` enqueues them,
 * because later sections rely on the base, the player data and the cleanup set up by earlier ones.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.client.opening.OpeningSplice;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;

import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * b13_fx automated pass: the cursed-energy palette, the fist flames of a
 * punch, the impact and black flash, the Show of Force aura, the speech
 * bubble shapes, the stance-blended animations and the Domain opening splice.
 */
public final class B13FxAutoTest {
    /**
     * No instances: every member is static and reached through `plan`.
     */
    private B13FxAutoTest() {}

    /**
     * Running tallies bumped by `check` and printed in the final summary line.
     */
    static int pass, fail;

    /**
     * Counts the result and logs it with the `[R13]` tag. `detail` carries the observed value, so
     * a FAIL line shows what actually came out, for example the hex colour or the flame strength.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static int gojoId = -1, zombieId = -1;
    /**
     * While true, the client tick listener installed in `plan` forces the player's rotation to
     * `yaw`/`pitch` every tick.
     */
    static boolean lock;
    static float yaw, pitch;
    /**
     * Guards the listener registration so repeated `plan` calls don't stack listeners on the event
     * bus.
     */
    static boolean hooked;
    /**
     * Mirrored onto the sneak key by the tick listener while the look is locked; the stance-blend
     * section flips it to make the player crouch.
     */
    static boolean crouch;

    /**
     * Both helpers delegate to `D10TechAutoTest`, so all positions are offsets from its shared
     * `base`.
     */
    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }
    static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }

    /**
     * Places a spectator camera and locks the look. For example, `view(FIRST_PERSON, 3.4, 0.5,
     * -9.3, 90, 4)` teleports the player to base+(3.4, 0.5, -9.3) facing yaw 90 (toward -x) and
     * pins that angle on the client. Spectator mode keeps gravity and collisions from moving the
     * camera off its mark.
     */
    static void view(net.minecraft.client.CameraType type, double dx, double dy, double dz,
                     float y, float p) {
        server(sp -> {
            sp.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
            Vec3 v = at(dx, dy, dz);
            sp.teleportTo(sp.level(), v.x, v.y, v.z, java.util.Set.of(), y, p, true);
        });
        net.minecraft.client.Minecraft.getInstance().options.setCameraType(type);
        yaw = y; pitch = p; lock = true;
    }

    /** Switch the camera and lock the look to the given angles. */
    static void hold(net.minecraft.client.CameraType type, float y, float p) {
        // Unlike `view`, the player is not moved; only the camera mode and the locked angles
        // change.
        net.minecraft.client.Minecraft.getInstance().options.setCameraType(type);
        yaw = y; pitch = p; lock = true;
    }

    /**
     * Resets the arena around `base`: removes every non-player entity within 90 blocks, then
     * rebuilds a 49×49 patch (x and z from -24 to +24) as dirt, topped with grass and cleared air
     * above.
     */
    static void clear(ServerPlayer p) {
        var r = D10TechAutoTest.base;
        int x = r.getX(), y = r.getY(), z = r.getZ();
        D10TechAutoTest.run(p, "kill @e[type=!player,distance=..90]");
        // Dirt fills the four layers y-4 to y-1, and grass is laid at exactly y, so the ground
        // surface sits at base height.
        D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:dirt",
                x - 24, y - 4, z - 24, x + 24, y - 1, z + 24));
        D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
                x - 24, y, z - 24, x + 24, y, z + 24));
        // The air is cleared in three 8-high slabs (y+1..y+8, y+9..y+16, y+17..y+24). Each slab is
        // 49×49×8 = 19,208 blocks, below vanilla `/fill`'s default 32,768-block limit, whereas a
        // single 24-high fill would be 57,624.
        for (int k = 0; k < 3; k++) {
            D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 24, y + 1 + 8 * k, z - 24, x + 24, y + 8 + 8 * k, z + 24));
        }
    }

    /**
     * Shorthand for the entity's SORCERER attachment, used for NPCs and curses alike.
     */
    static com.melberel.jjk.sorcerer.SorcererData data(net.minecraft.world.entity.LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }

    /** Re-cast Gojo's Show of Force unless it is already toggled on. */
    static void flauntGojo() {
        // Looks up whatever entity `gojoId` currently names and does nothing if it is missing or
        // not a `SorcererNpc`. A technique must be present, and any toggle key ending in `/flaunt`
        // counts as already on, so repeated calls don't toggle the move back off.
        server(p -> {
            if (!(p.level().getEntity(gojoId) instanceof SorcererNpc n)) return;
            var d = data(n);
            var t = d.technique();
            if (t != null && d.toggles().stream().noneMatch(k -> k.endsWith("/flaunt"))) {
                com.melberel.jjk.technique.Casting.setToggle(n, d, t, t.flauntMove(), true, null);
            }
        });
    }

    /**
     * Constant-height overload: wraps `dy` in a supplier and defers to the lazy version.
     */
    static void sofShot(java.util.function.BiConsumer<Integer, Runnable> step,
                        Consumer<String> shot, String name, net.minecraft.client.CameraType type,
                        double dx, double dy, double dz, float y, float p) {
        sofShot(step, shot, name, type, dx, () -> dy, dz, y, p);
    }

    /**
     * `dy` is a supplier so the height is read when the step runs rather than when `plan` enqueues
     * it. This matters for heights derived from `D10TechAutoTest.base`, which is only assigned
     * inside the staging step.
     */
    static void sofShot(java.util.function.BiConsumer<Integer, Runnable> step,
                        Consumer<String> shot, String name, net.minecraft.client.CameraType type,
                        double dx, DoubleSupplier dy, double dz, float y, float p) {
        // Two steps per shot: the first places the camera and re-casts the flaunt so the aura is
        // live, the second captures `r13_b13_<name>` after a count of 4.
        step.accept(12, () -> { view(type, dx, dy.getAsDouble(), dz, y, p); flauntGojo(); });
        step.accept(4, () -> shot.accept("r13_b13_" + name));
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            Consumer<String> command, Consumer<String> shot) {
        // The listener runs on every client tick before the game logic and only acts while `lock`
        // is set and a local player exists.
        if (!hooked) {
            hooked = true;
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> {
                LocalPlayer p = Minecraft.getInstance().player;
                if (!lock || p == null) return;
                // Writing the previous-tick rotations (`yRotO`, `xRotO`) too keeps the renderer
                // from interpolating between an old angle and the locked one.
                p.setYRot(yaw); p.yRotO = yaw;
                p.setXRot(pitch); p.xRotO = pitch;
                p.setYHeadRot(yaw);
                // Sets the sneak key each locked tick, so clearing `crouch` releases it as well as
                // setting it presses it.
                Minecraft.getInstance().options.keyShift.setDown(crouch);
            });
        }
        // An empty leading step; its only effect is its count before the staging step.
        step.accept(100, () -> {});

        // stage: cleared flat ground, a level 45 Limitless player.
        step.accept(30, () -> server(p -> {
            // The arena anchor is the dev reset position when one is set, otherwise the player's
            // block, lifted 4 blocks.
            var r = DevAutoTest.resetPos != null
                    ? DevAutoTest.resetPos : p.blockPosition();
            D10TechAutoTest.base = r.above(4);
            // `R5AutoTest` spawns relative to its own base, so it is pointed at the same block to
            // keep NPCs and the camera in one frame.
            R5AutoTest.base = D10TechAutoTest.base;
            clear(p);
            // Freezes time at noon, stops natural spawns and command feedback, and clears the
            // weather, so screenshots stay consistent between runs.
            for (String c : java.util.List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false")) D10TechAutoTest.run(p, c);
            // Turns off ambient NPC chatter so only the deliberate `Speech.say` lines appear in
            // the bubble section.
            Speech.chatterOn = false;
            p.removeAllEffects();
            var d = SorcererManager.data(p);
            // A known player state for the CE checks: awakened, not Heavenly Restricted, finite CE
            // at full, level 45, no fingers, Limitless only. `sync` then pushes it to the client.
            d.setAwakened(true); d.setHeavenly(false); d.setInfiniteCe(false);
            d.setLevel(45); d.setFingers(0);
            d.setTechniques(java.util.List.of("limitless"));
            d.setCe(d.maxCe());
            SorcererManager.sync(p);
            Minecraft mc = Minecraft.getInstance();
            // The HUD toggle is queued with `mc.execute` onto the client's executor instead of
            // being flipped directly inside the server callback. It only toggles when the HUD is
            // visible, so the result is always hidden.
            mc.execute(() -> { if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle(); });
        }));

        // — THE CE PALETTE, BY WHOSE CE IT IS (b16) —
        step.accept(10, () -> server(p -> {
            // Seven NPCs in a row at x = 10..22, z = 10, and three curses behind them at z = 14,
            // all clear of the origin where later sections work.
            var gojo = R5AutoTest.npc(p, NpcKind.GOJO, 10, 10, false);
            var yuji = R5AutoTest.npc(p, NpcKind.YUJI, 12, 10, false);
            var hakari = R5AutoTest.npc(p, NpcKind.HAKARI, 14, 10, false);
            var yuta = R5AutoTest.npc(p, NpcKind.YUTA, 16, 10, false);
            var choso = R5AutoTest.npc(p, NpcKind.CHOSO, 18, 10, false);
            var kenjaku = R5AutoTest.npc(p, NpcKind.KENJAKU, 20, 10, false);
            var nobara = R5AutoTest.npc(p, NpcKind.NOBARA, 22, 10, false);
            var mahito = R5AutoTest.curse(p, SpiritKind.MAHITO, 10, 14);
            var jogo = R5AutoTest.curse(p, SpiritKind.JOGO, 12, 14);
            var grub = R5AutoTest.curse(p, SpiritKind.GRUB, 14, 14);
            // Each palette check compares `CePalette.of(data, entity)` to a fixed RGB constant and
            // logs the returned hex, so a mismatch shows the colour actually chosen.
            check("palette (b16): Gojo the sorcerer blue (no more cyan)",
                    CePalette.of(data(gojo), gojo) == 0x5DB4F0,
                    Integer.toHexString(CePalette.of(data(gojo), gojo)));
            check("palette (b16): Yuji (Divergent Fist) the sorcerer blue (no more vessel crimson)",
                    CePalette.of(data(yuji), yuji) == 0x5DB4F0,
                    Integer.toHexString(CePalette.of(data(yuji), yuji)));
            check("palette (b16): Hakari blue outside his jackpot",
                    CePalette.of(data(hakari), hakari) == 0x5DB4F0,
                    Integer.toHexString(CePalette.of(data(hakari), hakari)));
            // Setting `jjk_ce_jackpot` in Hakari's extra data is how the jackpot state is
            // simulated; the flag is never cleared because he is discarded at the end of this
            // step.
            data(hakari).extra().putBoolean("jjk_ce_jackpot", true);
            check("palette (b16): ...green while the jackpot lasts",
                    CePalette.of(data(hakari), hakari) == 0x3EDB5C, "");
            check("palette (b16): Yuta blue while Rika isn't out",
                    CePalette.of(data(yuta), yuta) == 0x5DB4F0,
                    Integer.toHexString(CePalette.of(data(yuta), yuta)));
            check("palette (b16): Choso (Blood Manipulation, curse-born) the curse purple",
                    CePalette.of(data(choso), choso) == 0x8A2BE2, "");
            check("palette (b16): Kenjaku the curse purple",
                    CePalette.of(data(kenjaku), kenjaku) == 0x8A2BE2, "");
            check("palette: Nobara (unlisted sorcerer) blue",
                    CePalette.of(data(nobara), nobara) == 0x5DB4F0,
                    Integer.toHexString(CePalette.of(data(nobara), nobara)));
            // Passes Mahito's sorcerer data only when the attachment exists, otherwise null, so
            // the check holds whichever path `CePalette.of` takes.
            check("palette: Mahito (unlisted curse) purple",
                    CePalette.of(mahito.hasData(ModAttachments.SORCERER) ? data(mahito) : null, mahito)
                            == 0x8A2BE2, "");
            // Jogo and the grub are checked with null data, which exercises the colour choice from
            // the entity alone.
            check("palette: Jogo the curse purple (b14, 14.57)",
                    CePalette.of(null, jogo) == 0x8A2BE2, "");
            check("palette: a Grade 4 curse purple",
                    CePalette.of(null, grub) == 0x8A2BE2, "");
            // The player's technique list is swapped in place to probe each case without spawning
            // more entities; nothing is synced until the restore below.
            var d = SorcererManager.data(p);
            d.setTechniques(java.util.List.of("straw_doll"));
            check("palette: a Straw Doll player blue",
                    CePalette.of(d, p) == 0x5DB4F0, "");
            d.setTechniques(java.util.List.of("copy"));
            check("palette (b16): a Copy player blue (Rika not out)",
                    CePalette.of(d, p) == 0x5DB4F0, "");
            // The `rika/rika` toggle stands for Rika being out, and is switched off again right
            // after the pink check.
            d.setToggled("rika/rika", true);
            check("palette (b16): ...pink while Rika is out",
                    CePalette.of(d, p) == 0xFF5FB8, "");
            d.setToggled("rika/rika", false);
            d.setTechniques(java.util.List.of("disaster_plants"));
            check("palette: a Disaster Plants player the curse purple (b14, 14.57)",
                    CePalette.of(d, p) == 0x8A2BE2, "");
            // Sukuna's fingers don't turn the CE red.
            d.setTechniques(java.util.List.of("divergent_fist"));
            // Fingers set to 3 to show they no longer affect the colour; they are reset to 0 in
            // the restore.
            d.setFingers(3);
            check("palette (b16): a Divergent Fist player with Sukuna's fingers stays blue (no vessel crimson)",
                    CePalette.of(d, p) == 0x5DB4F0, "");
            // a sorcerer technique together with a curse-born one mixes.
            d.setTechniques(java.util.List.of("limitless", "shrine"));
            // The mix case also asserts `MIX` differs from both single-side constants, so a blend
            // that collapsed to either one would fail.
            check("palette (b16): a sorcerer + a curse-born technique mix to violet",
                    CePalette.of(d, p) == CePalette.MIX
                            && CePalette.MIX != 0x5DB4F0 && CePalette.MIX != 0x8A2BE2,
                    Integer.toHexString(CePalette.of(d, p)));
            // Restores the staging state (Limitless, no fingers), syncs it, and removes every
            // entity spawned for the palette.
            d.setFingers(0);
            d.setTechniques(java.util.List.of("limitless"));
            SorcererManager.sync(p);
            for (var e : java.util.List.of(gojo, yuji, hakari, yuta, choso, kenjaku, nobara))
                e.discard();
            mahito.discard(); jogo.discard(); grub.discard();
        }));

        // — THE PUNCH (13.32) —
        step.accept(10, () -> {
            server(p -> {
                // Survival mode, facing yaw 180 with full CE, because the punch checks rely on the
                // player having cursed energy.
                p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
                Vec3 v = at(0, 0, -8);
                p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), 180, -15, true);
                var d = SorcererManager.data(p);
                d.setCe(d.maxCe());
                SorcererManager.sync(p);
            });
            // Third-person front view shows the fists. Hand heat is pumped to 0.9 right after, so
            // the resting check proves heat alone doesn't light them.
            hold(net.minecraft.client.CameraType.THIRD_PERSON_FRONT, 180, -15);
            // pump the hand heat as if mid-fight.
            com.melberel.jjk.client.fx.HandFlames.debugHeat(
                    Minecraft.getInstance().player.getId(), 0.9F, 60);
        });
        step.accept(20, () -> {});
        // resting (no swing recorded) 13.32: the fists do NOT burn, even
        // though heat is pumped.
        step.accept(1, () -> {
            int id = Minecraft.getInstance().player.getId();
            // Both values of the boolean argument to `HandFlames.strength` must read exactly 0
            // before any swing.
            check("13.32 no fist fire while not punching (even mid-fight)",
                    com.melberel.jjk.client.fx.HandFlames.strength(id, true, 1) == 0F
                    && com.melberel.jjk.client.fx.HandFlames.strength(id, false, 1) == 0F,
                    com.melberel.jjk.client.fx.HandFlames.debugInfo(id));
            // Baselines for the swoosh counters. The later checks compare against them, so any
            // swing or pen stroke added by this punch shows up as a non-zero difference.
            swings0 = com.melberel.jjk.client.fx.PunchFx.swings;
            strokes0 = com.melberel.jjk.client.fx.PenStrokes.started;
            // A client-side main-hand swing with the default animation; this is what `HandFlames`
            // should react to.
            Minecraft.getInstance().player.swing(
                    net.minecraft.world.InteractionHand.MAIN_HAND,
                    net.minecraft.world.item.component.SwingAnimation.DEFAULT, false);
        });
        step.accept(2, () -> {
            int id = Minecraft.getInstance().player.getId();
            // Takes the higher of the two `HandFlames.strength` readings two counts after the
            // swing; the later check needs it above 0.30.
            flareMax = Math.max(
                    com.melberel.jjk.client.fx.HandFlames.strength(id, true, 1),
                    com.melberel.jjk.client.fx.HandFlames.strength(id, false, 1));
            shot.accept("r13_b13_punch_swing_f5");
        });
        // A second frame one count later to catch the flame as it evolves.
        step.accept(1, () -> shot.accept("r13_b13_punch_swing_f5_late"));
        step.accept(1, () -> {
            // 13.32: the fist flares; 14.14: a bare-fisted punch draws no swoosh.
            check("13.32 a punch with cursed energy lights the fist",
                    flareMax > 0.30F, flareMax);
            // Zero new `PunchFx` swings and zero new `PenStrokes` mean a bare-fisted punch drew no
            // swoosh; the detail logs both deltas.
            check("14.14 a bare-fisted punch draws no swoosh",
                    com.melberel.jjk.client.fx.PunchFx.swings == swings0
                    && com.melberel.jjk.client.fx.PenStrokes.started == strokes0,
                    (com.melberel.jjk.client.fx.PunchFx.swings - swings0) + " swings, "
                    + (com.melberel.jjk.client.fx.PenStrokes.started - strokes0) + " strokes");
        });
        // An empty step that spaces the cooling check 30 counts after the swing.
        step.accept(30, () -> {});
        step.accept(1, () -> {
            int id = Minecraft.getInstance().player.getId();
            check("13.32 ...and goes out after the blow",
                    com.melberel.jjk.client.fx.HandFlames.strength(id, true, 1) < 0.05F,
                    com.melberel.jjk.client.fx.HandFlames.debugInfo(id));
            // back to first person with the HUD shown: the hands on screen.
            hold(net.minecraft.client.CameraType.FIRST_PERSON, 180, -15);
            // Back in first person with the HUD shown so the held hand is on screen for the 1p
            // shot.
            Minecraft mc = Minecraft.getInstance();
            if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        });
        // A fresh swing for the first-person screenshot two counts later.
        step.accept(5, () -> Minecraft.getInstance().player.swing(
                net.minecraft.world.InteractionHand.MAIN_HAND,
                net.minecraft.world.item.component.SwingAnimation.DEFAULT, false));
        step.accept(2, () -> shot.accept("r13_b13_punch_swing_1p"));
        step.accept(1, () -> {
            Minecraft mc = Minecraft.getInstance();
            // Hides the HUD again for the rest of the section.
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        });
        // no-CE guard: Heavenly Restriction flips on, the same swing must
        // NOT light the fists.
        step.accept(30, () -> server(p -> {
            var d = SorcererManager.data(p);
            // Heavenly Restriction stands for "no cursed energy"; the same swing must now leave
            // the fist below 0.05.
            d.setHeavenly(true);
            SorcererManager.sync(p);
        }));
        step.accept(10, () -> Minecraft.getInstance().player.swing(
                net.minecraft.world.InteractionHand.MAIN_HAND,
                net.minecraft.world.item.component.SwingAnimation.DEFAULT, false));
        step.accept(3, () -> {
            int id = Minecraft.getInstance().player.getId();
            check("13.32 no cursed energy (Heavenly Restriction): the punch doesn't burn",
                    com.melberel.jjk.client.fx.HandFlames.strength(id, true, 1) < 0.05F,
                    com.melberel.jjk.client.fx.HandFlames.debugInfo(id));
            server(p -> {
                var d = SorcererManager.data(p);
                // Undoes the restriction and refills CE so later sections start from the staged
                // state.
                d.setHeavenly(false);
                d.setCe(d.maxCe());
                SorcererManager.sync(p);
            });
        });

        // — THE IMPACT: an NPC's bare-fisted blow, then a black flash —
        step.accept(10, () -> server(p -> {
            // A husk at z -10 and Yuji 1.4 blocks in front of it, both turned to yaw 180 (facing
            // -z), so Yuji faces the husk. His id goes into `gojoId` for the lookups that follow.
            var z = D10TechAutoTest.mob(p, EntityTypes.HUSK, 0, -10, 400, false);
            zombieId = z.getId();
            var yuji = R5AutoTest.npc(p, NpcKind.YUJI, 0, -8.6, false);
            yuji.snapTo(yuji.getX(), yuji.getY(), yuji.getZ(), 180F, 0F);
            yuji.setYHeadRot(180F); yuji.setYBodyRot(180F);
            gojoId = yuji.getId();
        }));
        // A side-on first-person view from x +3.4 facing yaw 90 (toward -x), looking across the
        // pair.
        step.accept(20, () -> view(net.minecraft.client.CameraType.FIRST_PERSON, 3.4, 0.5, -9.3, 90F, 4F));
        step.accept(1, () -> {
            // Baselines taken just before the blow, so only this hit can move the `PunchFx`
            // counters.
            hits0 = com.melberel.jjk.client.fx.PunchFx.hits;
            swings0 = com.melberel.jjk.client.fx.PunchFx.swings;
            server(p -> {
                if (!(p.level().getEntity(gojoId) instanceof SorcererNpc n)) return;
                if (!(p.level().getEntity(zombieId) instanceof Mob z)) return;
                // Runs the NPC's own melee attack on the husk server-side; it silently skips if
                // either entity has gone.
                n.doHurtTarget(p.level(), z);
            });
        });
        step.accept(2, () -> shot.accept("r13_b13_punch_hit"));
        step.accept(1, () -> {
            check("14.14 a bare-fisted blow landing gets no impact burst",
                    com.melberel.jjk.client.fx.PunchFx.hits == hits0,
                    com.melberel.jjk.client.fx.PunchFx.hits - hits0);
            check("14.14 ...and an NPC's bare-fisted combo blow no swoosh",
                    com.melberel.jjk.client.fx.PunchFx.swings == swings0,
                    com.melberel.jjk.client.fx.PunchFx.swings - swings0);
            // Flames are read on the client by the NPC's entity id, so they must reach the client
            // for this to pass.
            check("13.32 ...and its fist burns (he has cursed energy)",
                    Math.max(com.melberel.jjk.client.fx.HandFlames.strength(gojoId, true, 1),
                            com.melberel.jjk.client.fx.HandFlames.strength(gojoId, false, 1)) > 0.2F,
                    com.melberel.jjk.client.fx.HandFlames.debugInfo(gojoId));
        });

        // a black flash on the husk.
        step.accept(15, () -> {});
        step.accept(1, () -> server(p -> {
            if (!(p.level().getEntity(zombieId) instanceof Mob z)) return;
            // Spawns the black flash 1.2 blocks above the husk's feet, with a -z direction (Yuji's
            // facing), strength 1.0 and the husk as target.
            Fx.blackFlash(p.level(), z.position().add(0, 1.2, 0), new Vec3(0, 0, -1), 1.0F, z);
        }));
        step.accept(3, () -> shot.accept("r13_b13_black_flash"));
        step.accept(20, () -> server(p -> {
            // Removes both the husk and Yuji before the Show of Force section reuses `gojoId`.
            if (p.level().getEntity(zombieId) instanceof Mob z) z.discard();
            if (p.level().getEntity(gojoId) instanceof SorcererNpc n) n.discard();
        }));

        // — THE SHOW OF FORCE (13.30, 13.33) —
        step.accept(10, () -> server(p -> {
            // Gojo stands at the base origin facing yaw 180, so cameras placed at negative z look
            // back at his front.
            var n = R5AutoTest.npc(p, NpcKind.GOJO, 0, 0, false);
            n.snapTo(n.getX(), n.getY(), n.getZ(), 180F, 0F);
            n.setYHeadRot(180F); n.setYBodyRot(180F);
            gojoId = n.getId();
        }));
        // flaunt, and keep re-casting it so it stays on for the shots.
        step.accept(20, () -> flauntGojo());
        // Ten extra `flauntGojo` calls, 5 counts apart; each re-casts only if the toggle has
        // dropped, keeping the aura on through the shots.
        for (int i = 0; i < 10; i++) step.accept(5, () -> flauntGojo());
        // Front shot from 5.5 blocks down -z, yaw 0 (facing +z) back toward Gojo.
        sofShot(step, shot, "sof_front", net.minecraft.client.CameraType.FIRST_PERSON,
                0, 0.2, -5.5, 0F, 6F);
        step.accept(1, () -> {
            // More than 50 aura elements, zero debris cubes, and unlit fists while only flaunting.
            check("13.30 Show of Force fire drawn",
                    com.melberel.jjk.client.fx.AuraFx.debugAuraCount(gojoId) > 50,
                    com.melberel.jjk.client.fx.AuraFx.debugAuraCount(gojoId));
            check("13.33 no green grass-coloured cubes rising round the feet",
                    com.melberel.jjk.client.fx.AuraFx.debugDebris(gojoId) == 0,
                    com.melberel.jjk.client.fx.AuraFx.debugDebris(gojoId));
            check("13.32 Show of Force alone doesn't light the fists",
                    com.melberel.jjk.client.fx.HandFlames.strength(gojoId, true, 1) < 0.05F,
                    com.melberel.jjk.client.fx.HandFlames.debugInfo(gojoId));
        });
        sofShot(step, shot, "sof_side", net.minecraft.client.CameraType.FIRST_PERSON,
                5.5, 0.2, 0, 90F, 6F);
        // Three-quarter back view: from (-4, 4) at yaw -135 the look points along (+0.71, -0.71),
        // straight back at Gojo at the origin.
        sofShot(step, shot, "sof_back3q", net.minecraft.client.CameraType.FIRST_PERSON,
                -4, 1.2, 4, -135F, 14F);
        sofShot(step, shot, "sof_low", net.minecraft.client.CameraType.FIRST_PERSON,
                1.5, -0.6, -3.2, 25F, -18F);
        // a pool of water behind Gojo.
        step.accept(5, () -> server(p -> {
            var b = D10TechAutoTest.base;
            // Water 25 wide and 3 deep, from z +2 to +22, lies behind Gojo (he faces -z), so the
            // front cameras see the aura against it.
            D10TechAutoTest.run(p, String.format(
                    "fill %d %d %d %d %d %d minecraft:water",
                    b.getX() - 12, b.getY() - 2, b.getZ() + 2,
                    b.getX() + 12, b.getY(), b.getZ() + 22));
        }));
        sofShot(step, shot, "sof_water", net.minecraft.client.CameraType.FIRST_PERSON,
                0, 1.6, -5.5, 0F, 16F);
        sofShot(step, shot, "sof_water_close", net.minecraft.client.CameraType.FIRST_PERSON,
                -1.2, 1.1, -3.0, 20F, 18F);
        // up at cloud height: a stone platform at y=200 with Gojo on it.
        step.accept(5, () -> server(p -> {
            var b = D10TechAutoTest.base;
            // A 9×15 smooth-stone slab at absolute y 200; Gojo is moved to its centre block at y
            // 201.
            int cy = 200;
            D10TechAutoTest.run(p, String.format(
                    "fill %d %d %d %d %d %d minecraft:smooth_stone",
                    b.getX() - 4, cy, b.getZ() - 10, b.getX() + 4, cy, b.getZ() + 4));
            if (p.level().getEntity(gojoId) instanceof SorcererNpc n) {
                n.teleportTo(b.getX() + 0.5, cy + 1, b.getZ() + 0.5);
                n.snapTo(n.getX(), n.getY(), n.getZ(), 180F, 0F);
            }
        }));
        // Moves the camera up before the cloud shots so the client is near the platform when they
        // start. The height is computed at run time from `base`; for example, base y 68 gives an
        // offset of 133.4.
        step.accept(10, () -> view(net.minecraft.client.CameraType.FIRST_PERSON,
                0, 200 - D10TechAutoTest.base.getY() + 1.4, -6.5,
                0F, 9F));
        // Cloud shots pass their heights as suppliers for the same reason: `base` is only known
        // once the staging step has run.
        sofShot(step, shot, "sof_clouds", net.minecraft.client.CameraType.FIRST_PERSON,
                0, () -> 200 - D10TechAutoTest.base.getY() + 1.4, -6.5, 0F, 9F);
        sofShot(step, shot, "sof_clouds_side", net.minecraft.client.CameraType.FIRST_PERSON,
                5.0, () -> 200 - D10TechAutoTest.base.getY() + 0.6, -2.0, 60F, 4F);
        step.accept(5, () -> server(p -> {
            var b = D10TechAutoTest.base;
            int cy = 200;
            // Removes the slab and Gojo, then rebuilds the arena for the next section.
            D10TechAutoTest.run(p, String.format(
                    "fill %d %d %d %d %d %d minecraft:air",
                    b.getX() - 4, cy, b.getZ() - 10, b.getX() + 4, cy, b.getZ() + 4));
            if (p.level().getEntity(gojoId) instanceof SorcererNpc n) n.discard();
            clear(p);
        }));

        // — THE SPRINT: the top trails (13.33) —
        // survival physics, so the run stays on the ground.
        step.accept(10, () -> server(p -> {
            // Survival so gravity keeps the run on the ground. `Casting.press` with the flaunt
            // move switches Show of Force on for the player.
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            Vec3 v = at(-10, 0, 0);
            p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), -90F, 10F, true);
            var d = SorcererManager.data(p);
            d.setCe(d.maxCe());
            // toggle Show of Force on.
            com.melberel.jjk.technique.Casting.press(p, d, D10UiAutoTest.move(d, "flaunt"), null);
        }));
        // Third-person front at yaw -90 with the look locked, so the trailing bands are in frame.
        step.accept(30, () -> hold(net.minecraft.client.CameraType.THIRD_PERSON_FRONT, -90, 10));
        // Sixteen steps of count 1, each setting a +z speed of 0.32 while keeping the current
        // vertical speed so gravity still acts.
        for (int i = 0; i < 16; i++) step.accept(1, () -> {
            // run along +z, keeping the vertical motion.
            LocalPlayer pl = Minecraft.getInstance().player;
            pl.setDeltaMovement(0, pl.getDeltaMovement().y, 0.32);
        });
        step.accept(0, () -> {
            // `debugBands` returns the lag of the middle band behind the body at index 0 and of
            // the top behind the middle at index 1; both must exceed 0.05 while running.
            float[] bands = com.melberel.jjk.client.fx.AuraFx
                    .debugBands(Minecraft.getInstance().player.getId());
            check("13.33 running: the middle band trails the body", bands[0] > 0.05F, bands[0]);
            check("13.33 ...and the top trails the middle", bands[1] > 0.05F, bands[1]);
            shot.accept("r13_b13_bands_run");
        });
        // toggle Show of Force off.
        step.accept(20, () -> server(p -> {
            var d = SorcererManager.data(p);
            // A second press of the same move turns Show of Force back off.
            com.melberel.jjk.technique.Casting.press(p, d, D10UiAutoTest.move(d, "flaunt"), null);
        }));

        // — THE BUBBLES (13.39): three NPCs, three categories, one each —
        step.accept(10, () -> server(p -> {
            var a = R5AutoTest.npc(p, NpcKind.GOJO, -3.2, 5, false);
            var b = R5AutoTest.npc(p, NpcKind.YUJI, 0, 5, false);
            var c = R5AutoTest.npc(p, NpcKind.TODO, 3.2, 5, false);
            for (var n : java.util.List.of(a, b, c)) {
                n.snapTo(n.getX(), n.getY(), n.getZ(), 180F, 0F);
                n.setYHeadRot(180F);
            }
            // straight at them, near eye level, so the three bubbles read on one plane.
            p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
            // A spectator camera 3 blocks in front of them at +0.6 height, pitched 8 degrees up,
            // so the three bubbles fall on one plane.
            Vec3 v = at(0, 0.6, -3.0);
            p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), 0F, -8F, true);
            // Three lines of increasing length, one per bubble category.
            Speech.say(a, "Nah, I'd win.");
            Speech.say(b, "I'm not gonna lose!");
            Speech.say(c, "Brother! What's your type of woman? Tell me now, or I will never forgive you.");
            gojoId = a.getId(); zombieId = c.getId();
        }));
        step.accept(10, () -> {
            hold(net.minecraft.client.CameraType.FIRST_PERSON, 0, -8);
            Minecraft mc = Minecraft.getInstance();
            // The HUD is shown here so the bubbles render in the screenshot.
            if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        });
        step.accept(1, () -> {
            // each category draws its own bubble SHAPE: the stubby chatter,
            // the louder shout, the long quote.
            check("13.39 three bubble shapes at once (stubby, shout, long)",
                    com.melberel.jjk.client.gui.SpeechBubbles.shape(gojoId) == 0
                            && com.melberel.jjk.client.gui.SpeechBubbles.shape(zombieId) == 2
                            && com.melberel.jjk.client.gui.SpeechBubbles.LAST_AT.size() == 3,
                    com.melberel.jjk.client.gui.SpeechBubbles.shape(gojoId) + "/"
                            + com.melberel.jjk.client.gui.SpeechBubbles.shape(zombieId)
                            + " shown=" + com.melberel.jjk.client.gui.SpeechBubbles.LAST_AT.size());
            shot.accept("r13_b13_bubbles");
        });
        step.accept(30, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            // Hides the HUD and discards every `SorcererNpc` within 20 blocks of the player's
            // bounding box.
            server(p -> p.level().getEntitiesOfClass(SorcererNpc.class,
                    p.getBoundingBox().inflate(20)).forEach(n -> n.discard()));
        });

        // — THE ANIMATION (13.38): the stance blend —
        step.accept(10, () -> server(p -> {
            // Survival at the origin facing yaw 0, so the player can crouch and jump for real.
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            Vec3 v = at(0, 0, 0);
            p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), 0F, 0F, true);
        }));
        step.accept(20, () -> {
            hold(net.minecraft.client.CameraType.THIRD_PERSON_FRONT, 30F, 5F);
            // The camera is angled 30 degrees off the front so the body's stance is readable; the
            // clip then starts on the local player.
            AnimHandler.play(Minecraft.getInstance().player.getId(), "blue_charge");
        });
        // standing: the whole body plays the clip.
        step.accept(8, () -> {
            // While standing, `StanceBlend.lastWeight` must stay under 0.1, meaning the clip
            // drives the whole body.
            check("13.38 standing: the clip plays whole (no stance blend)",
                    AnimHandler.StanceBlend.lastWeight < 0.1F, AnimHandler.StanceBlend.lastWeight);
            shot.accept("r13_b13_anim_stand");
            // Arms the sneak key through the tick listener, so the player is crouching by the next
            // check.
            crouch = true;
        });
        // crouching: the lower body follows the crouch.
        step.accept(10, () -> AnimHandler.play(Minecraft.getInstance().player.getId(), "blue_charge"));
        step.accept(8, () -> {
            // The player must actually be crouching, and the blend weight must exceed 0.85,
            // meaning the legs follow the crouch.
            check("13.38 crouching: the legs and lean follow the crouch",
                    Minecraft.getInstance().player.isCrouching()
                            && AnimHandler.StanceBlend.lastWeight > 0.85F,
                    Minecraft.getInstance().player.isCrouching()
                            + " w=" + AnimHandler.StanceBlend.lastWeight);
            shot.accept("r13_b13_anim_crouch");
            // Releases the sneak key before the jump test.
            crouch = false;
        });
        // jumping: the legs follow the jump.
        step.accept(10, () -> {
            LocalPlayer pl = Minecraft.getInstance().player;
            // An upward speed of 0.6 puts the player in the air, then a different clip is started
            // mid-jump.
            pl.setDeltaMovement(0, 0.6, 0);
            AnimHandler.play(pl.getId(), "heavy_punch");
        });
        step.accept(4, () -> {
            // Checked 4 counts later, while still airborne, with a blend weight above 0.5.
            check("13.38 in a jump: the legs follow the jump",
                    !Minecraft.getInstance().player.onGround()
                            && AnimHandler.StanceBlend.lastWeight > 0.5F,
                    "w=" + AnimHandler.StanceBlend.lastWeight);
            shot.accept("r13_b13_anim_jump");
        });

        // — THE DOMAIN OPENING: Yuta's domain forced on, its splice shown —
        step.accept(20, () -> server(p -> {
            // Rebuilds the arena, switches to creative, and stands the player 5 blocks in front of
            // Yuta, who faces them; his id goes into `gojoId`.
            clear(p);
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            Vec3 v = at(0, 0, -5);
            p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), 0F, 4F, true);
            var y = R5AutoTest.npc(p, NpcKind.YUTA, 0, 0, false);
            y.snapTo(y.getX(), y.getY(), y.getZ(), 180F, 0F);
            y.setYHeadRot(180F);
            gojoId = y.getId();
        }));
        step.accept(10, () -> {
            hold(net.minecraft.client.CameraType.FIRST_PERSON, 0, 4);
            server(p -> {
                // `forceOn` opens Yuta's domain with the player as target, skipping the normal
                // cast.
                if (p.level().getEntity(gojoId) instanceof SorcererNpc y)
                    D10DomainsAutoTest.forceOn(y, p);
            });
        });
        step.accept(25, () -> {
            Minecraft mc = Minecraft.getInstance();
            // The HUD is turned on 25 counts later so the splice overlay is visible.
            if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        });
        step.accept(1, () -> {
            // Passes once `OpeningSplice.shownSlices` is at least 1.
            check("the Domain opening's splice shows (its panel fire is VoxelAura's panel mode)",
                OpeningSplice.shownSlices >= 1, OpeningSplice.shownSlices);
        });
        // Two frames, 3 and then 12 counts apart, to catch the splice at different moments.
        step.accept(3, () -> shot.accept("r13_b13_splice_fire"));
        step.accept(12, () -> shot.accept("r13_b13_splice_fire2"));
        step.accept(5, () -> {
            // Closes all domains, hides the HUD, removes Yuta and returns the player to survival.
            D10DomainsAutoTest.closeAll();
            Minecraft mc = Minecraft.getInstance();
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            server(p -> {
                if (p.level().getEntity(gojoId) instanceof SorcererNpc y) y.discard();
                p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            });
        });

        step.accept(60, () -> {
            // Releases the look lock (which also stops the listener touching the sneak key) and
            // restores first person.
            lock = false;
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        });
        // The summary line reports the pass and fail totals for the whole run.
        step.accept(10, () -> JJK.LOGGER.info("[R13] b13_fx DONE pass={} fail={}", pass, fail));
    }

    // — tallies —
    static int swings0, hits0, strokes0;
    /**
     * The highest fist-flame strength seen just after the player's swing; it is compared against
     * 0.30 a couple of steps later.
     */
    static float flareMax;
}
