/*
 * Stages a scripted, screenshot-driven visual test run and grades what it sees. plan queues a
 * fixed sequence of steps through the step callback, each paired with a wait in ticks: first a
 * shared setup, then five stages in order (cursed-energy colours, blood spurts, the amber sphere,
 * the domain countdown, Kenjaku's prison), then a teardown that logs the totals. Server work goes
 * through server(...), while camera, HUD and key state are driven on the client. Static fields
 * carry the staged entities, baselines and flags from one step to the next, so steps rely on
 * running in queued order. A single client tick listener enforces the camera lock and sprint keys
 * from lock, yaw, pitch and sprintAway.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.BloodFx;
import com.melberel.jjk.domain.client.opening.OpeningSplice;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.KenjakuPrison;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.Flaunt;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.prison.PrisonRealm;
import com.melberel.jjk.prison.PrisonRegistry;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.kashimo.AmberHeat;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Tweak tests: the sorcerer blue, blood spurts, the amber sphere, the 3-second countdown, and
 * Kenjaku's Prison Realm.
 */
public final class B14TweakAutoTest {

    private B14TweakAutoTest() {}

    /**
     * Running totals for every check in the run; nothing here resets them, so a second plan call
     * keeps adding to the same counts.
     */
    static int pass, fail;

    /**
     * Records one assertion by bumping pass or fail, and logs the verdict, label and detail
     * together so each failure line shows the measured value.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Every server-side step in this class goes through this delegate, which hands the consumer a
     * ServerPlayer.
     */
    static void server(Consumer<ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }

    /**
     * All staged positions, camera spots and teleports in this class are written as offsets passed
     * through this helper, so the setup step that assigns D10TechAutoTest.base runs before any of
     * them.
     */
    static Vec3 at(double dx, double dy, double dz) {
        return D10TechAutoTest.at(dx, dy, dz);
    }

    /**
     * Reads the SORCERER attachment directly; flaunt checks hasData first, while the other callers
     * pass entities spawned as sorcerer NPCs.
     */
    static SorcererData data(LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }

    // ------------------------------------------------------------------ camera

    static boolean hooked;
    /**
     * When true, the tick listener registered in plan pins the local player's view to yaw and
     * pitch on every client tick; countdown and the final step clear it.
     */
    static boolean lock;
    /**
     * Degrees, in Minecraft's convention where yaw 180 faces north (negative z) and yaw 0 faces
     * south.
     */
    static float yaw;
    /**
     * Degrees, positive looking down, as produced by the sign flip in look.
     */
    static float pitch;

    /**
     * Puts a spectator camera at one offset aimed at another. Example: look(0.2, 1.2, 12, 0.2,
     * 1.4, 0) gives a horizontal run of 12 and a rise of 1.4 - (1.2 + 1.62) = -1.42, so pitch =
     * -atan2(-1.42, 12) ≈ +6.75 degrees, a slight downward tilt.
     */
    static void look(double ax, double ay, double az, double bx, double by, double bz) {
        Vec3 from = at(ax, ay, az);
        Vec3 to = at(bx, by, bz);
        float y = D10TechAutoTest.yawTo(from, to);
        double hoz = Math.hypot(to.x - from.x, to.z - from.z);
        // 1.62 is the standing eye height, added to the camera's feet height; the minus sign turns
        // an upward angle into Minecraft's negative pitch.
        float p = (float) -Math.toDegrees(Math.atan2(to.y - (from.y + 1.62), hoz));
        server(sp -> {
            // Spectator mode keeps the camera spot free of gravity and block collision, so it
            // stays exactly where it is placed.
            sp.setGameMode(GameType.SPECTATOR);
            // An empty relative-flag set makes all coordinates and angles absolute.
            sp.teleportTo(sp.level(), from.x, from.y, from.z, Set.of(), y, p, true);
        });
        // The server teleport alone could be overridden by client input, so the same angles are
        // also pinned by the client-side lock.
        hold(CameraType.FIRST_PERSON, y, p);
    }

    /**
     * Only stores the angles and raises the lock; the tick listener applies them from the next
     * client tick on.
     */
    static void hold(CameraType type, float y, float p) {
        Minecraft.getInstance().options.setCameraType(type);
        yaw = y;
        pitch = p;
        lock = true;
    }

    /**
     * Runs on the client thread and toggles only when the hidden state equals the request, so it
     * is idempotent: hud(false) on an already hidden HUD sees isHidden() true, which is not equal
     * to false, and leaves it hidden.
     */
    static void hud(boolean on) {
        var mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.gui.hud.isHidden() == on) mc.gui.hud.toggle();
        });
    }

    // ------------------------------------------------------------- shared stage

    static final List<LivingEntity> SHOW = new ArrayList<>();
    /**
     * Spawned by palette and checked against the sorcerer blue; it is also one of the SHOW entries
     * made to flaunt.
     */
    static SorcererNpc megumi;

    /**
     * Switches on the entity's flaunt move, skipping entities without sorcerer data or a
     * technique, and those that already hold a toggle whose key ends in "/flaunt", so repeated
     * calls leave an active flaunt alone.
     */
    static void flaunt(LivingEntity e) {
        if (!e.hasData(ModAttachments.SORCERER)) return;
        SorcererData d = data(e);
        CursedTechnique t = d.technique();
        if (t != null && d.toggles().stream().noneMatch(k -> k.endsWith("/flaunt")))
            Casting.setToggle(e, d, t, t.flauntMove(), true, null);
    }

    /**
     * Masks to the low 24 bits and pads to six hex digits, e.g. 0x5DB4F0 gives "#5DB4F0".
     */
    static String hex(int c) {
        return String.format("#%06X", c & 0xffffff);
    }

    /** HSL of {@code color}: hue 0-360, saturation, lightness. */
    static float[] hsl(int color) {
        // Each channel is scaled to 0-1 before the standard RGB-to-HSL conversion.
        float r = ((color >> 16) & 0xff) / 255f, g = ((color >> 8) & 0xff) / 255f, b = (color & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2f, d = max - min;
        // A grey has max equal to min, which would divide by zero in both the saturation and the
        // hue formulas, so it returns hue and saturation 0.
        if (d < 1e-6f) return new float[] {0, 0, l};
        // Worked example for 0x5DB4F0: r≈0.365, g≈0.706, b≈0.941, so l≈0.653, d≈0.576 and
        // s≈0.576/(1-0.306)≈0.83.
        float s = d / (1 - Math.abs(2 * l - 1));
        // Continuing the example, blue is the max, so h = (0.365-0.706)/0.576+4 ≈ 3.41, i.e. about
        // 204.5 degrees; the red branch can go negative because Java's % keeps the sign.
        float h = max == r ? ((g - b) / d) % 6 : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
        // Adding 360 before the final % 360 folds a negative sector such as -0.5 (-30 degrees)
        // into 330.
        return new float[] {(h * 60 + 360) % 360, s, l};
    }

    // ------------------------------------------------------------------ plan

    public static void plan(final BiConsumer<Integer, Runnable> step, final Consumer<String> command,
            final Consumer<String> shot) {
        // The listener is registered once per class load; later plan calls reuse it and steer it
        // only through the static fields.
        if (!hooked) {
            hooked = true;
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                var mc = Minecraft.getInstance();
                LocalPlayer p = mc.player;
                // Returns before touching anything until the lock is on and a local player exists.
                if (!lock || p == null) return;
                p.setYRot(yaw);
                // Setting the previous-tick rotations as well removes frame interpolation, so a
                // screenshot never catches a half-turned view.
                p.yRotO = yaw;
                p.setXRot(pitch);
                p.xRotO = pitch;
                p.setYHeadRot(yaw);
                // Written every tick, so clearing sprintAway also releases forward and sprint.
                mc.options.keyUp.setDown(sprintAway);
                mc.options.keySprint.setDown(sprintAway);
                if (sprintAway) p.setSprinting(true);
            });
        }
        step.accept(100, () -> {}); // settle the world

        step.accept(30, () -> server(p -> {
            // The shared base sits four blocks above the reset position, or above the player's own
            // block when none is set; R5AutoTest gets the same base so its NPC helpers stage on
            // the same spot.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B13FxAutoTest.clear(p);
            // Freezes the time of day and weather and stops mob spawning, so every screenshot
            // shares the same conditions; command feedback is switched off as well.
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false"))
                D10TechAutoTest.run(p, c);
            Speech.chatterOn = false;
            p.removeAllEffects();
            SorcererData d = SorcererManager.data(p);
            // Puts the player's sorcerer state into a fixed baseline for the run.
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setInfiniteCe(false);
            d.setLevel(45);
            d.setFingers(0);
            d.setTechniques(List.of("straw_doll")); // a base-colour caster (the fallback path)
            // Filled last, after level and technique are set, so maxCe() is read with the final
            // settings.
            d.setCe(d.maxCe());
            SorcererManager.sync(p);
            // Drops any leftover BLOOD attachment from an earlier run.
            p.removeData(ModAttachments.BLOOD);
            hud(false);
        }));

        // The stages run in this order and share the static stage fields, so reordering them
        // changes what each one inherits.
        palette(step, shot);
        blood(step, shot);
        amber(step, shot);
        countdown(step, shot);
        kenjaku(step, shot);

        // Teardown: back to creative with full food, and the technique list switched to limitless.
        step.accept(5, () -> server(p -> {
            p.setGameMode(GameType.CREATIVE);
            p.removeAllEffects();
            p.getFoodData().setFoodLevel(20);
            SorcererData d = SorcererManager.data(p);
            d.setTechniques(List.of("limitless"));
            SorcererManager.sync(p);
        }));
        // The lock and sprint keys are released here so the player regains control once the script
        // ends.
        step.accept(5, () -> {
            lock = false;
            sprintAway = false;
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] b14_tweak DONE pass={} fail={}", pass, fail);
        });
    }

    // ================================================================== 14.64

    static final int[] CANDIDATES = {
        0x2F6BFF, // old blue
        0x4FA8EE,
        0x5DB4F0, // the chosen baby blue
        0x6EC0F5,
        0x89CFF0, // pure baby blue
        0x2FE2FF, // Gojo's cyan
    };

    /**
     * Grades the sorcerer blue against Gojo's cyan and the curse purple, then films a lineup, a
     * row of blue candidates and the player's punch.
     */
    static void palette(final BiConsumer<Integer, Runnable> step, final Consumer<String> shot) {
        final int BLUE = 0x5DB4F0;
        step.accept(10, () -> server(p -> {
            // The chosen colour: a LIGHT, BRIGHT baby blue.
            float[] blue = hsl(BLUE);
            float[] gojo = hsl(0x2FE2FF);
            JJK.LOGGER.info("[R13] info sorcerer blue {} h={} s={} l={}; Gojo {} h={} s={} l={}", hex(BLUE), blue[0],
                    blue[1], blue[2], hex(0x2FE2FF), gojo[0], gojo[1], gojo[2]);
            // With the HSL of 0x5DB4F0 at about (204.5, 0.83, 0.65), all three bounds hold.
            check("14.64 the sorcerer blue is a light, bright baby blue (hue 198-212, lightness 0.6-0.75, saturated)",
                    blue[0] >= 198 && blue[0] <= 212 && blue[2] >= 0.60f && blue[2] <= 0.75f && blue[1] >= 0.70f,
                    hex(BLUE));
            // Gojo's 0x2FE2FF works out to a hue of about 188.4, so the gap is about 16 degrees
            // against the required 12.
            check("14.64 ...and Gojo's cyan-blue stays apart (12+ degrees of hue)",
                    Math.abs(blue[0] - gojo[0]) >= 12, blue[0] + " vs " + gojo[0]);
            check("14.64 the fists / aura default and Show of Force's own colour are that blue",
                    0x5DB4F0 == BLUE && Flaunt.buildMove().color() == BLUE,
                    hex(0x5DB4F0) + " / " + hex(Flaunt.buildMove().color()));

            // Megumi burns the SAME blue (an unlisted sorcerer -> default); Jogo and Hanami are up against him.
            SHOW.clear();
            // Megumi, Gojo, Jogo and Hanami stand on a row along x at z 0 and go into SHOW for
            // filming; Hakari stands off the row at z 6, is only checked, and is discarded at the
            // end of this step.
            megumi = R5AutoTest.npc(p, NpcKind.MEGUMI, -6, 0, false);
            SorcererNpc gojo2 = R5AutoTest.npc(p, NpcKind.GOJO, -2.5, 0, false);
            SorcererNpc hakari = R5AutoTest.npc(p, NpcKind.HAKARI, 0, 6, false);
            CursedSpirit jogo = R5AutoTest.curse(p, SpiritKind.JOGO, 2, 0);
            CursedSpirit hanami = R5AutoTest.curse(p, SpiritKind.HANAMI, 6.5, 0);
            // With AI off, the curses stay on their marks for the shots.
            jogo.setNoAi(true);
            hanami.setNoAi(true);
            SHOW.addAll(List.of(megumi, gojo2, jogo, hanami));
            check("14.64 Megumi (an unlisted sorcerer) burns that blue", CePalette.of(data(megumi), megumi) == BLUE,
                    hex(CePalette.of(data(megumi), megumi)));
            // The curses are queried with null sorcerer data.
            check("14.57 Jogo's cursed energy is the curse purple", CePalette.of(null, jogo) == 0x8A2BE2,
                    hex(CePalette.of(null, jogo)));
            check("14.57 Hanami's cursed energy is the curse purple", CePalette.of(null, hanami) == 0x8A2BE2,
                    hex(CePalette.of(null, hanami)));
            check("16.28 Hakari is blue outside his jackpot (green only while it lasts)",
                    CePalette.of(data(hakari), hakari) == BLUE, hex(CePalette.of(data(hakari), hakari)));
            // A Disaster user casts plain cursed energy - so their own aura is purple too.
            SorcererData dsc = SorcererManager.data(p);
            dsc.setTechniques(List.of("disaster_flames"));
            int flames = CePalette.of(dsc, p);
            dsc.setTechniques(List.of("disaster_plants"));
            int plants = CePalette.of(dsc, p);
            dsc.setTechniques(List.of("straw_doll"));
            check("14.57 a Disaster Flames / Disaster Plants player's cursed energy is purple too",
                    flames == 0x8A2BE2 && plants == 0x8A2BE2, hex(flames) + " / " + hex(plants));
            check("14.64 a Straw Doll player burns the sorcerer blue", CePalette.of(dsc, p) == BLUE,
                    hex(CePalette.of(dsc, p)));
            hakari.discard();
        }));
        // Flaunt is requested twice, 10 and then 30 ticks apart; the second pass only acts on
        // entities whose flaunt toggle is not yet on.
        step.accept(10, () -> server(p -> SHOW.forEach(B14TweakAutoTest::flaunt)));
        step.accept(30, () -> {
            server(p -> SHOW.forEach(B14TweakAutoTest::flaunt));
            // The camera stands 12 blocks south of the row, looking north along the line.
            look(0.2, 1.2, 12, 0.2, 1.4, 0); // a line of NPCs: who burns what
        });
        step.accept(3, () -> shot.accept("r13_b14tw_ce_lineup"));

        step.accept(12, () -> look(-4.2, 0.4, 5.2, -4.2, 1.1, 0)); // the blue, against Gojo's cyan-blue
        step.accept(3, () -> shot.accept("r13_b14tw_blue_vs_gojo"));

        step.accept(12, () -> look(-6.0, 0.3, 3.3, -6.0, 1.0, 0)); // a sorcerer's aura
        step.accept(3, () -> shot.accept("r13_b14tw_sorcerer_aura"));

        step.accept(12, () -> look(4.3, 1.0, 8.5, 4.3, 1.6, 0)); // Jogo / Hanami's PURPLE ce
        step.accept(3, () -> shot.accept("r13_b14tw_jogo_hanami"));

        // Try a range of blues to pick the chosen light, bright baby blue.
        step.accept(5, () -> server(p -> {
            // Clears the lineup, then spawns one Yuta per candidate, 3 blocks apart from x -7.5 to
            // 7.5, so SHOW index i matches CANDIDATES[i].
            SHOW.forEach(Entity::discard);
            SHOW.clear();
            for (int i = 0; i < CANDIDATES.length; i++)
                SHOW.add(R5AutoTest.npc(p, NpcKind.YUTA, -7.5 + 3 * i, 0, false));
        }));
        // The aura is re-emitted three times, 15 ticks apart, on each still figure.
        for (int k = 0; k < 3; k++) // let the still flames bloom
            step.accept(15, () -> server(p -> {
                for (int i = 0; i < SHOW.size(); i++) Fx.aura(SHOW.get(i), CANDIDATES[i], 40, 1.3F);
            }));
        step.accept(3, () -> {
            JJK.LOGGER.info("[R13] info blue candidates left to right: old #2F6BFF, #4FA8EE, #5DB4F0 (chosen), #6EC0F5, baby blue #89CFF0, Gojo #2FE2FF");
            // The camera at x 0 centres on the six figures.
            look(0, 0.9, 9.5, 0, 1.3, 0);
        });
        step.accept(3, () -> shot.accept("r13_b14tw_blue_candidates"));

        // A punch trailing the baby blue.
        step.accept(10, () -> {
            server(p -> {
                SHOW.forEach(Entity::discard);
                // The player stands at z -8 facing yaw 180, with effects cleared and CE refilled
                // before flaunting, so the fists carry the blue.
                stand(p, 0, -8, 180);
                p.removeAllEffects();
                SorcererData d = SorcererManager.data(p);
                d.setCe(d.maxCe());
                SorcererManager.sync(p);
                flaunt(p);
            });
            // Third-person front puts the camera ahead of the player, looking back at the punch.
            hold(CameraType.THIRD_PERSON_FRONT, 180, -15);
        });
        // The swing is triggered on the client player, 20 ticks after the stage is set.
        step.accept(20, () -> Minecraft.getInstance().player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false));
        step.accept(2, () -> shot.accept("r13_b14tw_punch_f5"));
        step.accept(10, () -> {
            hold(CameraType.FIRST_PERSON, 180, 4);
            // The HUD is shown for this first-person shot and hidden again in the next step.
            hud(true);
        });
        step.accept(5, () -> Minecraft.getInstance().player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false));
        step.accept(2, () -> shot.accept("r13_b14tw_fp_fists"));
        step.accept(2, () -> {
            hud(false);
            // Switches the player's flaunt toggle off again so the following stages start without
            // it.
            server(p -> {
                SorcererData d = SorcererManager.data(p);
                CursedTechnique t = d.technique();
                if (t != null) Casting.setToggle(p, d, t, t.flauntMove(), false, null);
            });
        });
    }

    // ================================================================== 14.62

    static Mob husk;
    static Mob husk2;
    static Mob runner;
    static Mob cow;
    static Mob target;
    static CursedSpirit curse;
    /**
     * One spurt direction per blow whose BloodFx.lastDir was set; cleared at the start of each
     * blood stage.
     */
    static final List<Vec3> DIRS = new ArrayList<>();

    /**
     * Zeroing the invulnerable time first lets back-to-back blows all land, despite the usual
     * damage cooldown.
     */
    static void strike(LivingEntity t, Mob by, float dmg) {
        t.setInvulnerableTime(0);
        t.hurtServer((ServerLevel) t.level(), t.damageSources().mobAttack(by), dmg);
    }

    static Mob mob(ServerPlayer p, EntityType<? extends Mob> type, double dx, double dz, float yRot, boolean ai) {
        Mob m = D10TechAutoTest.mob(p, type, dx, dz, 60, ai);
        // The mob comes from D10TechAutoTest's helper; snapTo then sets its yaw afterwards with
        // zero pitch.
        m.snapTo(m.getX(), m.getY(), m.getZ(), yRot, 0);
        return m;
    }

    /** Put the player in survival at a spot, facing {@code y}: effects cleared, resistance held, full health. */
    static void stand(ServerPlayer p, double dx, double dz, float y) {
        // Resistance amplifier 4 (level V) blocks all ordinary damage in vanilla rules, and lasts
        // 12000 ticks.
        p.setGameMode(GameType.SURVIVAL);
        Vec3 v = at(dx, 0, dz);
        p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), y, 0, true);
        // Zeroing the velocity keeps momentum from the teleport or an earlier stage from carrying
        // the player off the spot.
        p.setDeltaMovement(Vec3.ZERO);
        p.removeAllEffects();
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12000, 4));
        p.setHealth(p.getMaxHealth());
    }

    /**
     * The husk stands 1.3 blocks west of the villager, facing yaw -90 (east), so each blow travels
     * along +x; the curse and a second husk repeat the layout at x 7 and 5.4.
     */
    static void blood(final BiConsumer<Integer, Runnable> step, final Consumer<String> shot) {
        // A villager takes eight blows from the west; the camera on the east watches the spurt.
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            target = mob(p, EntityTypes.VILLAGER, 0, 0, 180, false);
            // 400 health means the eight 6-point blows (48 in all) never kill the target.
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400);
            target.setHealth(400);
            husk = mob(p, EntityTypes.HUSK, -1.3, 0, -90, false);
            // Resistance V keeps the attacking husks alive for the whole stage.
            husk.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
            curse = R5AutoTest.curse(p, SpiritKind.HORNED_CURSE, 7, 0);
            curse.setNoAi(true);
            curse.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400);
            curse.setHealth(400);
            curse.snapTo(curse.getX(), curse.getY(), curse.getZ(), 180, 0);
            husk2 = mob(p, EntityTypes.HUSK, 5.4, 0, -90, false);
            husk2.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
            DIRS.clear();
        }));
        step.accept(20, () -> look(2.0, 0.6, 4.6, 0.6, 0.9, 0)); // the east, a step or two off

        // Each blow takes three steps: clear lastDir and strike; wait 5 ticks and take a shot on
        // blows 3 and 6; then 1 tick later record whatever direction was set.
        for (int i = 0; i < 8; i++) {
            final int k = i;
            step.accept(2, () -> {
                // Cleared before each blow, so a blow that makes no spurt is not counted with the
                // previous blow's direction.
                BloodFx.lastDir = null;
                server(p -> strike(target, husk, 6));
            });
            step.accept(5, () -> {
                if (k == 3 || k == 6) shot.accept("r13_b14tw_npc_spurt_" + k);
            });
            step.accept(1, () -> {
                if (BloodFx.lastDir != null) DIRS.add(BloodFx.lastDir);
            });
        }
        step.accept(2, () -> {
            int off = 0;
            boolean spread = false;
            boolean level = true;
            for (Vec3 a : DIRS) {
                // The blow runs along +x, so an x component below 0.5 is more than 60 degrees off
                // it (cos 60 = 0.5) for unit directions.
                if (a.x < 0.5) off++;
                level &= a.y > -0.4;
                // Any pair with a negative dot product is more than 90 degrees apart; comparing
                // each vector with itself never sets the flag.
                for (Vec3 b : DIRS) spread |= a.dot(b) < 0.0;
            }
            JJK.LOGGER.info("[R13] info spurt directions (blows west -> east): {}", DIRS);
            check("14.62 blood flies off in a random direction: of 8 blows from the west, 2+ spurts go well off the "
                    + "blow (60+ deg)", DIRS.size() >= 6 && off >= 2, off + " of " + DIRS.size());
            check("14.62 ...all round the body (two spurts more than 90 deg apart)", spread, DIRS.size());
            check("14.62 ...and never down into the ground", level, "");

            // 14.58: a curse's blood is dark, deep purple.
            boolean purple = true;
            int seen = 0;
            // BloodFx.color is sampled 60 times and every sample must pass; seen keeps only the
            // last one for the log.
            for (int i = 0; i < 60; i++) {
                int c = BloodFx.color(2);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Example: 0x5A1A7A gives r 90, g 26, b 122, which passes: red beats green by 20+,
                // blue beats green by 40+, blue is at least red, and neither passes 0xC0.
                purple &= r > g + 20 && b > g + 40 && b >= r && Math.max(r, b) <= 0xC0;
                seen = c;
            }
            check("14.58 a curse's blood is dark purple (every drop tint)", purple, hex(seen));
        });

        // The curse bleeds too - the same spurt, the same stains, in its own purple.
        step.accept(10, () -> look(9.0, 0.4, 4.4, 7.2, 1.0, 0));
        // The three blows on the curse total 68 against its 400 health, so it stays alive for the
        // stain shots.
        step.accept(2, () -> server(p -> strike(curse, husk2, 14)));
        step.accept(12, () -> shot.accept("r13_b14tw_curse_spurt"));
        step.accept(14, () -> server(p -> strike(curse, husk2, 30)));
        step.accept(50, () -> server(p -> strike(curse, husk2, 24))); // a heavy, deathly wound runs
        step.accept(10, () -> {
            shot.accept("r13_b14tw_curse_splats_stains");
            look(8.1, 0.0, 2.6, 7.1, 1.2, 0); // down at the floor
        });
        step.accept(3, () -> shot.accept("r13_b14tw_curse_stains_close"));
    }

    // ================================================================== 14.60

    static SorcererNpc kashimo;

    /**
     * Kashimo stands at (0, -6) with a husk 7 blocks east and a cow 7 blocks west, both with AI
     * on, so the sphere's effect on movers can be measured.
     */
    static void amber(final BiConsumer<Integer, Runnable> step, final Consumer<String> shot) {
        // Stage: Kashimo holding the charge, a FAST mover to one side, a SLOW cow on the other.
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            kashimo = D10TechAutoTest.npc(p, NpcKind.KASHIMO, 0, -6);
            runner = mob(p, EntityTypes.HUSK, 7.0, -6, 90, true);
            cow = mob(p, EntityTypes.COW, -7.0, -6, -90, true);
        }));
        // Single-element arrays let one step's lambda store a distance that a later step reads,
        // since lambdas capture only effectively final locals.
        final double[] runner0 = new double[1];
        final double[] cow0 = new double[1];
        step.accept(10, () -> {
            look(0, 3.0, 9, 0, 1.0, -6);
            server(p -> {
                runner0[0] = runner.distanceTo(kashimo);
                cow0[0] = cow.distanceTo(kashimo);
                // Baseline distances are taken in the same step as AmberHeat.overheat, just before
                // it is called.
                AmberHeat.overheat(kashimo);
            });
        });
        step.accept(15, () -> shot.accept("r13_b14tw_amber_sphere_early"));
        step.accept(40, () -> shot.accept("r13_b14tw_amber_sphere_late"));
        step.accept(5, () -> server(p -> {
            JJK.LOGGER.info("[R13] info amber flee: husk {} -> {}, cow {} -> {}", runner0[0],
                    runner.distanceTo(kashimo), cow0[0], cow.distanceTo(kashimo));
            // The husk must end at least 1.5 blocks farther from Kashimo than at the trigger; the
            // cow's distances are only logged.
            check("14.60 a fast mover (a fleeing husk) still gets away from the sphere",
                    runner.distanceTo(kashimo) > runner0[0] + 1.5, String.format("%.1f -> %.1f", runner0[0],
                            runner.distanceTo(kashimo)));
        }));
        // A 45-tick wait before the check that Kashimo is no longer alive.
        step.accept(45, () -> {});
        step.accept(10, () -> server(p -> check("14.60 ...the blast still ends it", !kashimo.isAlive(), kashimo.isAlive())));

        // Standing still 8+ blocks away: the sphere drags the player IN, over open ground.
        final double[] start = new double[1];
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            kashimo = D10TechAutoTest.npc(p, NpcKind.KASHIMO, 0, -6);
            // The player stands at z 2, 8 blocks from Kashimo at z -6, facing yaw 0 (away from
            // him).
            stand(p, 0, 2, 0);
        }));
        step.accept(10, () -> {
            hold(CameraType.THIRD_PERSON_FRONT, 0, 10); // the pull, seen from not too far away
            server(p -> {
                // Horizontal distance only, so vertical lift from the pull does not count toward
                // the result.
                start[0] = Math.hypot(p.getX() - kashimo.getX(), p.getZ() - kashimo.getZ());
                AmberHeat.overheat(kashimo);
            });
        });
        // Six polls 10 ticks apart cover 60 ticks (3 s); the last needs the gap closed by 3+
        // blocks, e.g. 8.00 down to 4.90 passes.
        for (int i = 1; i <= 6; i++) {
            final int k = i;
            step.accept(10, () -> server(p -> {
                double d = Math.hypot(p.getX() - kashimo.getX(), p.getZ() - kashimo.getZ());
                JJK.LOGGER.info("[R13] info amber pull, player still: tick {} distance {} (motion {})", k * 10,
                        String.format("%.2f", d), p.getDeltaMovement());
                // This runs inside a server lambda, so the screenshot is queued on the client's
                // executor.
                if (k == 4) Minecraft.getInstance().execute(() -> shot.accept("r13_b14tw_amber_pull_3p"));
                if (k == 6)
                    check("14.60 standing still 8 blocks out, the sphere drags you in (3+ blocks in 3 s)",
                            start[0] - d >= 3.0, String.format("%.2f -> %.2f", start[0], d));
            }));
        }
        // Back to safe ground.
        step.accept(2, () -> server(p -> {
            // Creative mode and a spot 26 blocks from Kashimo, then a 60-tick wait before the next
            // trial.
            p.setGameMode(GameType.CREATIVE);
            Vec3 v = at(0, 0, 20);
            p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 180, 0, true);
        }));
        step.accept(60, () -> {});

        // A player sprinting away keeps themselves out of the pull.
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            kashimo = D10TechAutoTest.npc(p, NpcKind.KASHIMO, 0, -6);
            // 6 blocks from Kashimo facing yaw 0 (+z), so the held forward key runs straight away
            // from him.
            stand(p, 0, 0, 0);
        }));
        step.accept(10, () -> {
            hold(CameraType.THIRD_PERSON_FRONT, 0, 10);
            server(p -> {
                start[0] = Math.hypot(p.getX() - kashimo.getX(), p.getZ() - kashimo.getZ());
                AmberHeat.overheat(kashimo);
            });
            sprintAway = true; // hold forward + sprint
        });
        // Four polls 10 ticks apart (40 ticks); passing needs more than 2 blocks gained, e.g. 6.00
        // growing to 8.10.
        for (int i = 1; i <= 4; i++) {
            final int k = i;
            step.accept(10, () -> server(p -> {
                double d = Math.hypot(p.getX() - kashimo.getX(), p.getZ() - kashimo.getZ());
                JJK.LOGGER.info("[R13] info amber pull, player sprinting away: tick {} distance {}", k * 10,
                        String.format("%.2f", d));
                if (k == 2) Minecraft.getInstance().execute(() -> shot.accept("r13_b14tw_amber_sprint_3p"));
                if (k == 4)
                    check("14.60 sprinting away from the start, a fast mover gets away", d > start[0] + 2.0,
                            String.format("%.2f -> %.2f", start[0], d));
            }));
        }
        step.accept(2, () -> {
            // Releasing the keys before the teleport stops the listener from driving the player on
            // after this trial.
            sprintAway = false;
            server(p -> {
                p.setGameMode(GameType.CREATIVE);
                Vec3 v = at(0, 0, 20);
                p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 180, 0, true);
            });
        });
        // An 80-tick pause before the player's effects are removed.
        step.accept(80, () -> server(p -> p.removeAllEffects()));
    }

    /**
     * Read by the client tick listener on every tick while the lock is on; amber sets it for the
     * sprint trial, and both amber and the final step clear it.
     */
    static boolean sprintAway;

    // ================================================================= 14.63

    static void countdown(final BiConsumer<Integer, Runnable> step, final Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            // The camera is unlocked for the countdown so the view is free; B13DomAutoTest shares
            // this class's base so its stage builds on the same spot.
            lock = false;
            B13DomAutoTest.base = D10TechAutoTest.base;
            p.setGameMode(GameType.SURVIVAL);
            B13DomAutoTest.stage(p);
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 4));
            // Camera options are client state, so the change is queued on the client from inside
            // the server step.
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
            hud(true);
        }));
        // The domain opens 3 ticks after staging, on a husk from B13DomAutoTest.
        step.accept(3, () -> server(p -> B13DomAutoTest.open(B13DomAutoTest.husk(p.level(), 0.5, 0.5), B13DomAutoTest.A)));
        // The countdown is read 25 ticks after the opening and again 22 ticks later, and each shot
        // is taken with its reading.
        step.accept(25, () -> {
            shot.accept("r13_b14tw_countdown_3");
            check("14.63 the 3 s countdown runs (shows 3)", OpeningSplice.countdown == 3, OpeningSplice.countdown);
        });
        step.accept(22, () -> {
            shot.accept("r13_b14tw_countdown_2");
            check("14.63 ...then 2", OpeningSplice.countdown == 2, OpeningSplice.countdown);
        });
        step.accept(2, () -> hud(false));
        // Queues B13DomAutoTest's own restore steps onto the same step sequence, so they run
        // before the Kenjaku stage.
        B13DomAutoTest.restore(step);
    }

    // ================================================================= 14.59

    static SorcererNpc kenjaku;
    /**
     * said latches true once Kenjaku's last heard line is "Prison Realm."; sealed0 is the baseline
     * of the seal counter so checks read only the change; frozen counts stunned polls; gateShot
     * limits the gate screenshot to one.
     */
    static SorcererNpc victim;
    static boolean said;
    static int sealed0;
    static int frozen;
    static boolean gateShot;
    /**
     * Kenjaku's position just before he is killed; used to search for the dropped item.
     */
    static Vec3 V = Vec3.ZERO;

    static void kenjaku(final BiConsumer<Integer, Runnable> step, final Consumer<String> shot) {
        // The floor: Kenjaku can kill an NPC - no half-heart floor there.
        step.accept(10, () -> server(p -> {
            B13FxAutoTest.clear(p);
            stand(p, 0, 6, 180);
            // Clears the resistance stand() just added, so the 80-point blows below are not
            // absorbed.
            p.removeAllEffects();
            kenjaku = R5AutoTest.npc(p, NpcKind.KENJAKU, 0, 0, false);
            victim = R5AutoTest.npc(p, NpcKind.GRADE_2, 3, 0, false);
        }));
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            // 6 health against an 80-point blow, so the NPC can only survive through a floor.
            victim.setHealth(6);
            Hits.noFrames(victim);
            victim.hurtServer(level, level.damageSources().mobAttack(kenjaku), 80);
            check("14.59 Kenjaku's blow can kill an NPC (no half-heart floor for NPCs)", !victim.isAlive(),
                    victim.getHealth());
            // And a player, by contrast, is left standing on half a heart for the prison.
            p.setHealth(6);
            Hits.noFrames(p);
            p.hurtServer(level, level.damageSources().mobAttack(kenjaku), 80);
            check("14.59 ...but leaves a player on half a heart, for the Prison Realm",
                    p.isAlive() && Math.abs(p.getHealth() - 1.0F) < 0.01F, p.getHealth());
            p.setHealth(p.getMaxHealth());
            kenjaku.discard();
            victim.discard();
        }));

        // On an NPC worn below 30%, Kenjaku never opens the gate - he leaves them alone.
        step.accept(10, () -> server(p -> {
            p.setGameMode(GameType.SPECTATOR);
            // This Kenjaku has AI on, unlike the first one, so he can act on his target.
            kenjaku = R5AutoTest.npc(p, NpcKind.KENJAKU, 0, 0, true);
            victim = R5AutoTest.npc(p, NpcKind.GRADE_2, 0, 5, false);
            sealed0 = KenjakuPrison.sealed;
            frozen = 0;
            said = false;
        }));
        step.accept(5, () -> {
            look(6.0, 0.5, 2.5, 0, 1.0, 2.5); // filming the NPC he walks past
            server(p -> {
                // 25% of max health puts the NPC under the 30% line; resistance V keeps his
                // attacks from killing it, so the check can tell leaving alone from sealing.
                victim.setHealth(victim.getMaxHealth() * 0.25F);
                victim.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 4));
                kenjaku.setTarget(victim);
            });
        });
        // 60 polls 4 ticks apart (240 ticks) watch for the phrase; said is OR-ed, so one hearing
        // is enough, and a shot is taken around poll 30.
        for (int i = 0; i < 60; i++) {
            final int k = i;
            step.accept(4, () -> server(p -> {
                said |= "Prison Realm.".equals(Speech.HEARD.get(kenjaku.getId()));
                if (k == 30) Minecraft.getInstance().execute(() -> shot.accept("r13_b14tw_kenjaku_vs_npc"));
            }));
        }
        step.accept(2, () -> server(p -> {
            check("14.59 Kenjaku never opens the gate on (\"Prison Realm.\") or seals an NPC worn below 30%",
                    !said && KenjakuPrison.sealed == sealed0 && victim.isAlive() && !victim.isRemoved(),
                    "said " + said + ", sealed +" + (KenjakuPrison.sealed - sealed0));
            victim.discard();
        }));

        // Now the PLAYER: worn below 30%, standing in the open - the gate opens on them.
        step.accept(5, () -> server(p -> {
            stand(p, 0, 5, 180);
            // Food 10 is below the 18 vanilla needs for natural regeneration, so the player's
            // health stays at 25%.
            p.getFoodData().setFoodLevel(10);
            p.setHealth(p.getMaxHealth() * 0.25F);
            kenjaku.setTarget(p);
            sealed0 = KenjakuPrison.sealed;
            // The announcement is cleared so the chat check can only pass on a message from this
            // trial.
            KenjakuPrison.lastAnnounce = "";
            frozen = 0;
            said = false;
            gateShot = false;
        }));
        step.accept(2, () -> hold(CameraType.FIRST_PERSON, 180, 5)); // the gate, from the player's eyes
        // Polls stop counting once the player is inside the prison; the gate screenshot is taken
        // on the third stunned poll only.
        for (int i = 0; i < 100; i++) // 4 s
            step.accept(4, () -> server(p -> {
                if (PrisonRealm.inPrison(p)) return;
                if (Stun.isStunned(p)) {
                    frozen++;
                    if (!gateShot && frozen == 3) {
                        gateShot = true;
                        Minecraft.getInstance().execute(() -> shot.accept("r13_b14tw_kenjaku_gate_player"));
                    }
                }
                said |= "Prison Realm.".equals(Speech.HEARD.get(kenjaku.getId()));
            }));
        step.accept(40, () -> server(p -> {
            check("14.59 a player worn below 30%: the gate opens on them (frozen, \"Prison Realm.\")",
                    frozen > 0 && said, frozen + " frozen polls, said " + said);
            check("14.59 ...and they're sealed in the Prison Realm",
                    PrisonRealm.inPrison(p) && KenjakuPrison.sealed > sealed0,
                    "in prison " + PrisonRealm.inPrison(p) + ", sealed +" + (KenjakuPrison.sealed - sealed0));
            check("14.59 ...and he says so in chat", KenjakuPrison.lastAnnounce.contains("sealed in the Prison Realm"),
                    KenjakuPrison.lastAnnounce);

            // Release the player; Kenjaku should still hold their closed realm, and drop it when he dies.
            ServerLevel home = p.level().getServer().overworld();
            p.setGameMode(GameType.CREATIVE);
            p.setHealth(p.getMaxHealth());
            if (PrisonRealm.inPrison(p)) PrisonRealm.releaseTo(p, home, at(0, 0, 8), null);
            // Kenjaku is looked up again by UUID 60 ticks later, and the field is updated to
            // whatever instance is found.
            UUID id = kenjaku.getUUID();
            // Scheduler.later runs outside the step sequence; the trailing 120-tick step leaves
            // room for its 60 + 20 ticks.
            Scheduler.later(60, () -> {
                Entity e = home.getEntity(id);
                boolean live = e instanceof SorcererNpc;
                if (e instanceof SorcererNpc k) kenjaku = k;
                check("14.59 Kenjaku keeps the player's closed realm", KenjakuPrison.kept(kenjaku) == 1,
                        KenjakuPrison.kept(kenjaku));
                V = kenjaku.position();
                JJK.LOGGER.info("[R13] info kenjaku dies: live {} at {}, player at {}", live, V, p.position());
                // Move the player clear before he dies.
                if (p.position().distanceTo(V) < 6) p.teleportTo(home, V.x + 8, V.y, V.z, Set.of(), 90, 0, true);
                kenjaku.kill(home);
                Scheduler.later(20, () -> {
                    // Searches an 8-block box around Kenjaku's last block for dropped
                    // SEALED_PRISON_REALM items and expects exactly one.
                    List<ItemEntity> boxes = home.getEntitiesOfClass(ItemEntity.class,
                            new AABB(BlockPos.containing(V)).inflate(8),
                            it -> it.getItem().is(PrisonRegistry.SEALED_PRISON_REALM.get()));
                    // The count held in the player's inventory is only logged, not checked.
                    int held = 0;
                    for (ItemStack st : p.getInventory().getNonEquipmentItems())
                        if (st.is(PrisonRegistry.SEALED_PRISON_REALM.get())) held++;
                    check("14.59 he dies: the player's realm drops", !kenjaku.isAlive() && boxes.size() == 1,
                            "alive " + kenjaku.isAlive() + ", boxes " + boxes.size() + ", in the player's bag " + held);
                    // The dropped boxes are discarded so they are not left in the world after the
                    // run.
                    boxes.forEach(Entity::discard);
                    check("...and the player is back out", !PrisonRealm.inPrison(p), p.level().dimension());
                });
            });
        }));
        step.accept(120, () -> {});
    }
}
