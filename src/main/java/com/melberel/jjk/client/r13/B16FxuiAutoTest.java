/*
 * Registers client-facing checks as steps for the `step` callback. Server work goes through
 * `server` and client work through `client`, and both turn an exception into a failed check so
 * later steps still run. The server sets colour states on the player's sorcerer data and summons a
 * Toad. Repeated client polls latch `toadOut`, and a later client step reads it. Screens, Kogane,
 * pencil strokes and speech bubbles are checked directly on the client. A server-spawned dragon is
 * found again on the client through the id kept in `DRAGON`.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.Eyewear;
import com.melberel.jjk.armor.JJKArmor;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.PenStrokes;
import com.melberel.jjk.client.fx.PunchFx;
import com.melberel.jjk.client.fx.VoxelAura;
import com.melberel.jjk.client.gui.KoganeHelp;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.client.gui.SpeechBubbles;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxSetup;
import com.melberel.jjk.network.SpeechPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.MoveRef;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client checks.
 *
 * <ul>
 *   <li>16.28: cursed energy takes the technique's colour. Shrine, Disaster Flames and
 *       Blood are purple; Limitless and the Divergent Fist blue; both together mix;
 *       healing is white; Rika out is pink; Hakari's jackpot is green.</li>
 *   <li>16.22: the client knows which shikigami is out.</li>
 *   <li>16.38: Kogane calls on a fresh install and stops once clicked.</li>
 *   <li>16.39: the Moves tab of the real SorcererScreen draws with folded sets.</li>
 *   <li>17.15: a CE blow draws its pencil strokes.</li>
 *   <li>16.40: you never see your own speech bubble.</li>
 *   <li>16.41: the blindfold is worn.</li>
 *   <li>17.17: the Rainbow Dragon's fire wraps its whole body.</li>
 * </ul>
 */
public final class B16FxuiAutoTest {
    private B16FxuiAutoTest() {
    }

    static int pass;
    static int fail;
    /**
     * The id of the server-spawned dragon, which the later client step uses to find the entity in
     * its own level.
     */
    static int DRAGON;

    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * An exception from the action is logged and counted as a failed check instead of propagating.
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
     * Same guard for actions that run directly on the client.
     */
    static void client(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            JJK.LOGGER.error("[R13] client step failed", e);
            check("client step ran", false, e.toString());
        }
    }

    /** Builds the test plan. */
    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command,
                            Consumer<String> shot) {
        // A clean player with every technique unlocked.
        step.accept(5, () -> command.accept("effect clear @s"));
        step.accept(10, () -> command.accept("jjk technique @s limitless"));
        step.accept(10, () -> command.accept("jjk unlock @s all"));

        // The cursed energy colours per technique and state.
        step.accept(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Checks the fixed per-technique colours before any player state is involved.
            check("16.28 Shrine / Disaster Flames / Blood are purple, "
                            + "Limitless / Divergent Fist blue",
                    CePalette.technique("shrine") == 0x8A2BE2
                            && CePalette.technique("disaster_flames") == 0x8A2BE2
                            && CePalette.technique("blood_manipulation") == 0x8A2BE2
                            && CePalette.technique("limitless") == 0x5DB4F0
                            && CePalette.technique("divergent_fist") == 0x5DB4F0,
                    "");
            // With only "limitless" set and no other state, the player's colour must be the blue.
            d.setTechniques(java.util.List.of("limitless"));
            check("16.28 a Limitless player burns blue",
                    CePalette.of(d, p) == 0x5DB4F0, hex(CePalette.of(d, p)));
            // One blue and one purple technique together must give `CePalette.MIX`.
            d.setTechniques(java.util.List.of("limitless", "shrine"));
            check("16.28 blue + purple techniques mix",
                    CePalette.of(d, p) == CePalette.MIX, hex(CePalette.of(d, p)));
            // RCT active must win over the technique mix. It is switched off again before the Rika
            // case.
            d.setRctActive(true);
            check("16.28 healing with RCT is white",
                    CePalette.of(d, p) == 0xF4F7FF, hex(CePalette.of(d, p)));
            d.setRctActive(false);
            // The Rika toggle gives pink and is undone before the jackpot case.
            d.setToggled("rika/rika", true);
            check("16.28 Rika out is pink",
                    CePalette.of(d, p) == 0xFF5FB8, hex(CePalette.of(d, p)));
            d.setToggled("rika/rika", false);
            // The jackpot flag in `extra` gives green. It is removed afterwards so it does not
            // tint the rest of the run.
            d.extra().putBoolean("jjk_ce_jackpot", true);
            check("16.28 Hakari's jackpot is green",
                    CePalette.of(d, p) == 0x3EDB5C, hex(CePalette.of(d, p)));
            d.extra().remove("jjk_ce_jackpot");

            // Summon one Toad so the client can see it is out (16.22).
            d.setTechniques(java.util.List.of("ten_shadows", "limitless", "shrine"));
            // Slot 0 is set to the Toad move, and the data is marked dirty, before the Toad is
            // summoned 3 blocks along +X and 2 along +Z from the player.
            d.setSlot(0, MoveRef.of(com.melberel.jjk.technique.TechniqueRegistry.get("ten_shadows"),
                    com.melberel.jjk.technique.TechniqueRegistry.get("ten_shadows").move("toad")));
            d.markDirty();
            com.melberel.jjk.entity.shikigami.Shikigami.summon(
                    com.melberel.jjk.entity.shikigami.ShikigamiKind.TOAD, p, p.position().add(3, 0, 2),
                    0, null);
        }));
        // Watch for the client's summon sync.
        for (int i = 0; i < 40; i++) {
            // 40 polls, each with 5, read the client's own copy of the data. `toadOut` only ever
            // becomes true, so one sighting is enough for the check.
            step.accept(5, () -> {
                if (FxSetup.summoned(Minecraft.getInstance().player.getData(ModAttachments.SORCERER),
                        "ten_shadows/toad")) {
                    toadOut = true;
                }
            });
        }
        step.accept(1, () -> client(() -> {
            SorcererData d = Minecraft.getInstance().player.getData(ModAttachments.SORCERER);
            // The detail shows the raw "jjk_summoned" string, or "-" when it is absent.
            check("16.22 the client knows the Toad is out", toadOut, d.extra().getStringOr("jjk_summoned", "-"));
            check("16.22 ...and nothing else", !FxSetup.summoned(d, "ten_shadows/nue"), "");
            shot.accept("r13_b16fxui_summon_out");
        }));

        // Kogane and the Moves tab.
        step.accept(10, () -> client(() -> {
            // Clears the seen state so `calling` reports the behaviour of a fresh install.
            KoganeHelp.forgetSeen();
            check("16.38 Kogane calls on a fresh install", KoganeHelp.calling(), "");
            SorcererScreen.openOn("MOVES", null);
        }));
        step.accept(15, () -> shot.accept("r13_b16fxui_moves_open"));
        step.accept(10, () -> client(() -> {
            // Folds two technique sets while the Moves tab is open, so the next screenshot shows
            // them collapsed.
            SorcererScreen.COLLAPSED.add("ten_shadows");
            SorcererScreen.COLLAPSED.add("limitless");
        }));
        step.accept(10, () -> {
            shot.accept("r13_b16fxui_moves_folded");
            // Passes if the screen is still a `SorcererScreen` after drawing the folded sets.
            check("16.39 the Moves tab draws with folded sets",
                    Minecraft.getInstance().gui.screen() instanceof SorcererScreen,
                    Minecraft.getInstance().gui.screen());
        });
        step.accept(5, () -> client(() -> {
            // Unfolds the sets, toggles Kogane as a click, closes the screen and goes to first
            // person for the crosshair shot.
            SorcererScreen.COLLAPSED.clear();
            KoganeHelp.toggle();
            Minecraft.getInstance().gui.setScreen(null);
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        }));
        step.accept(15, () -> {
            check("16.38 once clicked Kogane stops calling", !KoganeHelp.calling(), "");
            shot.accept("r13_b16fxui_kogane_crosshair");
        });

        // Pencil strokes on a CE blow, and your own speech bubble stays hidden.
        step.accept(5, () -> client(() -> {
            KoganeHelp.toggle();
            Minecraft mc = Minecraft.getInstance();
            // The impact point is 3 blocks ahead of the player's eyes along the look direction.
            Vec3 at = mc.player.getEyePosition().add(mc.player.getLookAngle().scale(3));
            // Counts strokes by the difference in `PenStrokes.started`, so earlier strokes do not
            // matter. At least 20 new ones are needed.
            int before = PenStrokes.started;
            PenStrokes.debugT = 0.3f;
            PunchFx.hit(at, mc.player.getLookAngle(), CePalette.MIX, 1.5f, true);
            check("17.15 a CE blow draws its pencil strokes", PenStrokes.started - before >= 20,
                    PenStrokes.started - before);
            // Shows a bubble for the player's own id. `peek` must still return null for it.
            SpeechBubbles.show(new SpeechPayload(mc.player.getId(), "Hollow Purple!", "", 60, 0xFFFFFF));
            check("16.40 you never see your own bubble", SpeechBubbles.peek(mc.player.getId()) == null,
                    Arrays.toString(SpeechBubbles.peek(mc.player.getId())));
        }));
        step.accept(4, () -> shot.accept("r13_b16fxui_pencil_impact"));

        // Blindfold on, and a Rainbow Dragon wrapped in its fire.
        step.accept(2, () -> {
            // Sets `debugT` back to -1 after the 0.3 used for the pencil impact.
            PenStrokes.debugT = -1f;
            server(p -> {
                p.setItemSlot(EquipmentSlot.HEAD, new ItemStack((Item) JJKArmor.ITEMS.get("sorcerer_blindfold").get()));
                CursedSpirit dragon = ModEntities.spirit(SpiritKind.RAINBOW_DRAGON)
                        .create(p.level(), EntitySpawnReason.COMMAND);
                // The dragon goes 16 blocks ahead along the horizontal part of the look direction,
                // and 3 blocks up.
                dragon.setPos(p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(16))
                        .add(0, 3, 0));
                // No AI, so the dragon stays where it was placed for the screenshot.
                dragon.setNoAi(true);
                p.level().addFreshEntity(dragon);
                Fx.aura(dragon, 0x8A2BE2, 200, 1f);
                DRAGON = dragon.getId();
            });
        });
        // If the client cannot find a living entity with that id, a failed check records the id.
        step.accept(30, () -> {
            check("16.41 the blindfold is on", Eyewear.blindfolded(Minecraft.getInstance().player), "");
            shot.accept("r13_b16fxui_blindfold");
            Entity found = Minecraft.getInstance().level.getEntity(DRAGON);
            if (found instanceof LivingEntity le) {
                // The fire's visual width must be more than twice the hitbox width.
                check("17.17 the Rainbow Dragon's fire wraps its whole body, not its hitbox",
                        VoxelAura.visualWidth(le) > le.getBbWidth() * 2f,
                        VoxelAura.visualWidth(le) + " vs " + le.getBbWidth());
            } else {
                check("17.17 dragon spawned", false, DRAGON);
            }
        });
        // Takes the blindfold off before the dragon screenshot.
        step.accept(2, () -> server(p -> p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY)));
        step.accept(15, () -> shot.accept("r13_b16fxui_dragon_fire"));
        step.accept(2, () -> {
            PenStrokes.debugT = -1f;
            JJK.LOGGER.info("[R13] b16_fxui DONE pass={} fail={}", pass, fail);
        });
    }

    static boolean toadOut;

    /**
     * Lowercase hex without padding, so 0x5DB4F0 becomes "5db4f0" and leading zeros are dropped.
     */
    static String hex(int c) {
        return Integer.toHexString(c);
    }
}
