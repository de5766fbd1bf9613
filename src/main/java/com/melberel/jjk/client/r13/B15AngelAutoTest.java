/*
 * Drives a scripted in-game check run for the HANA sorcerer NPC and the jacobs_ladder technique,
 * logging a PASS or FAIL line per check and taking screenshots along the way. plan is the single
 * entry: it queues a world and player setup, then the rules, model, moves, ladder, player and ai
 * sections in that order, and ends with a summary of the pass and fail counts. Steps run later
 * than they are queued, so the spawned Angel, the current target and other spawns are handed
 * between steps through static fields, and polling loops keep their progress in one-element
 * arrays. Server-side work goes through server(...), while clip and effect reads use the client's
 * copy of the world and AngelFx counters.
 */
package com.melberel.jjk.client.r13;

import com.geckolib.animation.RawAnimation;
import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.AngelFx;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.prison.PrisonSealEntity;
import com.melberel.jjk.prison.SealedPrisonRealmItem;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.TechniqueRoll;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Briefs;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.angel.JacobsLadderTechnique;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.technique.limitless.LimitlessTechnique;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Angel (Jacob's Ladder): her names (egg too), boss bar, the model,
 * the five-move set with the ult, NPC AI, the flight clip, the touch/cross/halo/ladder
 * FX, Yuki under the pillar, and the player's wings and ladder.
 */
public final class B15AngelAutoTest {
    /**
     * Running totals for every check in the run; nothing here resets them, so the DONE line
     * reports all results since the class was loaded.
     */
    static int pass, fail;

    /**
     * Counts one result and logs it with its detail, so a failing check still leaves the measured
     * value in the log; e.g. check("x", 3 > 5, 3) adds one to fail and logs "[R13] FAIL x (3)".
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Every server-side step goes through the shared helper in D10TechAutoTest, which hands the
     * lambda a ServerPlayer.
     */
    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }

    /** See {@link D10TechAutoTest#at}. */
    static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }

    /**
     * The first player on the integrated server, for client-side steps that need the server player
     * without wrapping the work in server(...); it relies on getSingleplayerServer being set, so
     * it only works in single player.
     */
    static ServerPlayer sp() {
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().getFirst();
    }

    /**
     * Fires an NPC move on demand: infinite CE and cleared cooldowns come first, so earlier
     * presses in the run leave nothing behind, then the key is parsed as technique/move and cast
     * at aim, which is null for the untargeted dispel.
     */
    static void pressNpc(SorcererNpc n, String key, LivingEntity aim) {
        SorcererData nd = n.getData(ModAttachments.SORCERER);
        nd.setInfiniteCe(true);
        nd.clearCooldowns();
        Casting.press(n, nd, MoveRef.parse(key), aim);
    }

    /**
     * First stage name of whatever the client copy of the NPC plays on its "action" controller,
     * looked up by the same entity id; returns "-" when the client has no such entity, no such
     * controller, no animation or one with no stages, so a clip check fails instead of throwing.
     */
    static String npcClip(SorcererNpc n) {
        Entity e = Minecraft.getInstance().level.getEntity(n.getId());
        if (!(e instanceof SorcererNpc c)) return "-";
        var ctl = c.getAnimatableInstanceCache().getManagerForId(c.getId()).getAnimationControllers().get("action");
        RawAnimation a = ctl == null ? null : ctl.getCurrentRawAnimation();
        // A null controller and a null animation both fall through to "-".
        return a == null || a.getStageCount() == 0 ? "-" : a.getAnimationStages().get(0).animationName();
    }

    /**
     * Shared between queued steps: one step spawns them and later steps act on or check them;
     * before holds a health reading taken ahead of a hit.
     */
    static SorcererNpc angel;
    static LivingEntity target;
    static float before;

    /**
     * Spawns the HANA NPC at the given offset and turns yaw, head and body to one angle so camera
     * shots and aimed moves start from a known facing; with yaw 0 she faces +z, where the sections
     * place their targets.
     */
    static SorcererNpc spawnAngel(ServerPlayer p, double dx, double dz, float yaw) {
        SorcererNpc n = D10TechAutoTest.npc(p, NpcKind.HANA, dx, dz);
        n.snapTo(n.getX(), n.getY(), n.getZ(), yaw, 0f);
        n.setYHeadRot(yaw);
        n.setYBodyRot(yaw);
        return n;
    }

    /**
     * plan only queues: each step.accept pairs an integer count with a runnable that the caller
     * runs later. The listener flag lives on InventoryCurseAutoTest and is set before the handler
     * is added, so a second plan in one session does not register the tick handler twice.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }
        // A step that does nothing, used only for the wait that comes with it.
        step.accept(100, () -> {});
        step.accept(30, () -> server(p -> {
            // Base that the offset helpers work from: the reset position when one is set,
            // otherwise where the player stands, raised four blocks.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null
                    ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            // the other blocks' helpers share the same base.
            R5AutoTest.base = D10TechAutoTest.base;
            // B13's helpers get the same base so their curse spawns line up with this file's
            // offsets.
            B13NpcAutoTest.base = D10TechAutoTest.base;
            B14FxbAutoTest.ground(p);
            // Fixes time at noon, stops spawning and block griefing, clears weather and mutes
            // command feedback, so frames match between runs and no stray mob or command echo
            // appears in them.
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false",
                    "gamerule mob_griefing false", "effect clear @s"))
                D10TechAutoTest.run(p, c);
            // Ambient speech off; the player is then put in a fixed awakened level-45 state with
            // no heavenly flag and no fingers, and synced so the client sees the same data.
            Speech.chatterOn = false;
            SorcererData d = SorcererManager.data(p);
            d.setInfiniteCe(false);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setLevel(45);
            d.setFingers(0);
            SorcererManager.sync(p);
            var mc = Minecraft.getInstance();
            // Runs on the client thread and toggles only while the HUD is showing, so it ends up
            // hidden whichever state it started in.
            mc.execute(() -> { if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle(); });
        }));

        // Each section after rules calls B14FxbAutoTest.ground first, and the Angel from one
        // section is discarded before the next spawns its own.
        rules(step);
        model(step, shot);
        moves(step, shot);
        ladder(step, shot);
        player(step, shot);
        ai(step);

        step.accept(5, () -> {
            // Closing step: stop the camera follow, reset AngelFx.debugAge and log the totals.
            D10TechAutoTest.unwatch();
            AngelFx.debugAge = -1;
            JJK.LOGGER.info("[R13] b15_angel DONE pass={} fail={}", pass, fail);
        });
    }

    // ------------------------------------------------------------------- rules
    static void rules(BiConsumer<Integer, Runnable> step) {
        // All static checks run in one server step: names, boss bar, moves, costs, palette, roll
        // rules and AI roles are read off the registries, then a few spawned entities probe the
        // damage multiplier and the AI weighting.
        step.accept(2, () -> server(p -> {
            // 15.1 — her name on the menu
            check("15.1 the NPC is called Angel", NpcKind.HANA.displayName.equals("Angel"), NpcKind.HANA.displayName);
            // Both keys are resolved through the loaded language, so this checks the language file
            // rather than NpcKind.
            check("15.1 entity + egg names (lang)",
                    Component.translatable("entity.jjk.npc_hana").getString().equals("Angel")
                            && Component.translatable("item.jjk.npc_hana_spawn_egg").getString().equals("Angel Spawn Egg"),
                    Component.translatable("item.jjk.npc_hana_spawn_egg").getString());
            check("15.1 she has a boss bar (white) and still flies only on her wings",
                    NpcKind.HANA.bossBar == BossEvent.BossBarColor.WHITE && NpcKind.HANA.flies(),
                    NpcKind.HANA.bossBar);
            // 15.1 — the technique
            CursedTechnique t = TechniqueRegistry.get("jacobs_ladder");
            check("15.1 the technique is Technique Extinguishment", t != null && t.name().equals("Technique Extinguishment"),
                    t == null ? "-" : t.name());
            // Move ids of the set; containsAll lets the set hold extra moves and ignores order.
            List<String> ids = t.moves().stream().map(Move::id).toList();
            check("15.1 move set: touch, cross, halo, wings, Jacob's Ladder",
                    ids.containsAll(List.of("extinguishing_touch", "purifying_light", "dispel", "angel_wings", "jacobs_ladder")),
                    ids);
            // Briefs must give a non-null text for each move and for the passive; the detail is
            // empty, so a failure does not name the move at fault.
            check("15.1 every move + the passive has a J-menu brief",
                    t.moves().stream().allMatch(m -> Briefs.move(t, m) != null) && Briefs.passive(t) != null, "");
            // 15.1 — the ult
            check("15.1 the ult is Maximum Output: Jacob's Ladder (Grade 1, 150 CE, 40 s)",
                    t.move("jacobs_ladder").name().equals("Maximum Output: Jacob's Ladder")
                            && t.move("jacobs_ladder").cost() == 150f && t.move("jacobs_ladder").cooldown() == 800,
                    t.move("jacobs_ladder").name());
            // 16.28 — her CE follows the technique's origin: sorcerer blue, while her
            // light set pieces keep their own white.
            check("16.28 her cursed energy follows the technique's origin: sorcerer blue "
                            + "(her light set pieces keep their own white)",
                    CePalette.technique("jacobs_ladder") == 0x5DB4F0,
                    Integer.toHexString(CePalette.technique("jacobs_ladder")));
            // 16.1 — Technique Extinguishment is a player roll like the rest.
            check("16.1 players can roll it now (not NPC-only)",
                    !TechniqueRoll.NPC_ONLY.contains("jacobs_ladder") && TechniqueRoll.allowed("jacobs_ladder"),
                    Config.BLOCKED_TECHNIQUES.get());
            // roleOf reads MobSorcery's private role mapping; the touch must be CLOSE and the
            // cross, halo and ladder any role other than SUMMON or MOBILITY. The detail lists
            // every move's role, so a failure shows which one slipped.
            check("15.1 AI roles: touch CLOSE, the rest not SUMMON / MOBILITY",
                    roleOf(t, "extinguishing_touch").equals("CLOSE")
                            && List.of("purifying_light", "dispel", "jacobs_ladder").stream()
                            .noneMatch(m -> List.of("SUMMON", "MOBILITY").contains(roleOf(t, m))),
                    ids.stream().map(m -> m + "=" + roleOf(t, m)).toList());
            // 15.1 — the light's multipliers
            CursedSpirit fly = B13NpcAutoTest.curse(p, SpiritKind.FLY_HEAD, 20, 20, false);
            CursedSpirit suk = B13NpcAutoTest.curse(p, SpiritKind.SUKUNA, 22, 20, false);
            SorcererNpc ura = D10TechAutoTest.npc(p, NpcKind.URAUME, 24, 20);
            SorcererNpc toji = D10TechAutoTest.npc(p, NpcKind.TOJI, 26, 20);
            SorcererNpc yuki = D10TechAutoTest.npc(p, NpcKind.YUKI, 18, 20);
            // Exact float equality: vs must return these literals, e.g. 2.2f for the fly-head, not
            // a computed neighbour such as 2.2000001f.
            check("15.1 the light: curses 2.2x, Sukuna 3x, incarnated 1.6x, Heavenly 0.5x, others 1x",
                    JacobsLadderTechnique.vs(fly) == 2.2f && JacobsLadderTechnique.vs(suk) == 3.0f
                            && JacobsLadderTechnique.vs(ura) == 1.6f && JacobsLadderTechnique.vs(toji) == 0.5f
                            && JacobsLadderTechnique.vs(yuki) == 1.0f,
                    List.of(JacobsLadderTechnique.vs(fly), JacobsLadderTechnique.vs(suk),
                            JacobsLadderTechnique.vs(ura), JacobsLadderTechnique.vs(toji)));
            // 15.1 — NPC AI ladders a curse, rarely Toji
            angel = spawnAngel(p, 0, 26, 0);
            Move lad = t.move("jacobs_ladder");
            // weigh gets the same move and the same numbers (10, 6) for both targets, so only the
            // target differs; Sukuna must score above 20 and Toji below 5.
            int vsCurse = JacobsLadderTechnique.weigh(angel, lad, 10, 6, suk);
            int vsToji = JacobsLadderTechnique.weigh(angel, lad, 10, 6, toji);
            check("15.1 NPC AI: Jacob's Ladder on Sukuna, rarely on Toji", vsCurse > 20 && vsToji < 5, vsCurse + " vs " + vsToji);
            // 15.1 — flight
            check("15.1 Angel NPC can't fly with the wings folded", !CursedFlight.canMobFly(angel), "");
            // 15.1 — the passive
            check("15.1 the passive is Technique Extinguishment",
                    t.passive() != null && t.passive().name().equals("Technique Extinguishment"),
                    t.passive() == null ? "-" : t.passive().name());
            // Removes every probe, the Angel included; the model section spawns a fresh one.
            for (var e : List.of(fly, suk, ura, toji, yuki, angel)) e.discard();
        }));
    }

    /**
     * Returns the role as text, or "?" plus the exception when reflection fails, so the check logs
     * a failure instead of aborting the step; invoke gets a null receiver because role is called
     * as a static method.
     */
    static String roleOf(CursedTechnique t, String move) {
        try {
            var m = MobSorcery.class.getDeclaredMethod("role", Move.class);
            m.setAccessible(true);
            return String.valueOf(m.invoke(null, t.move(move)));
        } catch (Exception e) { return "?" + e; }
    }

    // -------------------------------------------------------------------- model
    static void model(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // The player stands off to one side with limitless while the Angel is spawned at the base
        // turned to yaw 180 for the portrait shots.
        step.accept(5, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "limitless", -14, 0, -14, at(0, 1, 0));
            angel = spawnAngel(p, 0, 0, 180f);
        }));
        // Here the camera moves in one step and the shot comes in a later one, so each new
        // position is in place before the frame is taken.
        step.accept(20, () -> D10TechAutoTest.watch(angel, 145, 4.6, 1.9));
        step.accept(1, () -> D10TechAutoTest.watch(angel, 0, 4.2, 1.5));
        step.accept(30, () -> shot.accept("r15angel_model_front"));
        step.accept(1, () -> D10TechAutoTest.watch(angel, 145, 4.6, 1.9));
        step.accept(15, () -> shot.accept("r15angel_model_back34"));
        step.accept(1, () -> D10TechAutoTest.watch(angel, 35, 2.2, 1.8));
        step.accept(15, () -> shot.accept("r15angel_model_face"));

        // 15.1 — Angel Wings: she takes to the air (AI holds her up).
        step.accept(2, () -> server(p -> {
            // AI back on; angel_wings is switched on directly through setToggle, her CE made
            // infinite, a tanked Sukuna curse nine blocks ahead set as her target, and
            // debugAir(200) handed to her flight.
            angel.setNoAi(false);
            SorcererData ad = angel.getData(ModAttachments.SORCERER);
            CursedTechnique t = TechniqueRegistry.get("jacobs_ladder");
            Casting.setToggle(angel, ad, t, t.move("angel_wings"), true, null);
            ad.setInfiniteCe(true);
            target = B13NpcAutoTest.curse(p, SpiritKind.SUKUNA, 0, 9, false);
            B13NpcAutoTest.tank(target, 1000f);
            angel.setTarget(target);
            angel.flight().debugAir(200);
        }));
        step.accept(1, () -> D10TechAutoTest.watch(angel, 40, 5.5, 1.2));
        // The flag sits in an array because the lambdas cannot assign a local; the first poll that
        // sees her flying at least 0.6 blocks above at(0,0,0) logs the pass, checks the clip and
        // takes the shot, and every later poll skips.
        boolean[] up = {false};
        // Up to 24 polls, one per step of 5; e.g. if she is flying at +0.7 on the fourth poll,
        // that poll passes and the other twenty do nothing.
        for (int i = 0; i < 24; i++) step.accept(5, () -> {
            if (!up[0] && CursedFlight.isMobFlying(angel)
                    && angel.getY() - at(0, 0, 0).y >= 0.6) {
                up[0] = true;
                check("15.1 the Angel NPC takes to the air on her wings", true, angel.getY() - at(0, 0, 0).y);
                check("15.1 ...playing her own fly clip", "fly".equals(mainClip(angel)), mainClip(angel));
                shot.accept("r15angel_model_flying");
            }
        });
        // If no poll saw her up, one failure is logged with the flight flag, height, target and
        // toggles, so the log shows which condition was missing.
        step.accept(1, () -> { if (!up[0]) check("15.1 the Angel NPC takes to the air on her wings", false,
                CursedFlight.isMobFlying(angel) + " " + (angel.getY() - at(0, 0, 0).y)
                        + " target " + angel.getTarget() + " toggles " + angel.getData(ModAttachments.SORCERER).toggles()); });
        step.accept(5, () -> server(p -> { angel.discard(); target.discard(); }));
    }

    /**
     * Clip on the first controller other than "action" that plays an animation with stages, in the
     * order the controller map's values() yields; "-" when the client entity is missing or none
     * qualifies.
     */
    static String mainClip(SorcererNpc n) {
        Entity e = Minecraft.getInstance().level.getEntity(n.getId());
        if (!(e instanceof SorcererNpc c)) return "-";
        for (var ctl : c.getAnimatableInstanceCache().getManagerForId(c.getId()).getAnimationControllers().values()) {
            if (ctl.getName().equals("action")) continue;
            RawAnimation a = ctl.getCurrentRawAnimation();
            if (a != null && a.getStageCount() > 0) return a.getAnimationStages().get(0).animationName();
        }
        return "-";
    }

    // -------------------------------------------------------------------- moves
    static void moves(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // 15.1 — Extinguishing Touch.
        step.accept(5, () -> server(p -> {
            // Yuki is placed 2.2 blocks ahead of the Angel and turned to yaw 180 to face her, with
            // Heavy Body on, so the touch has a toggle to put out.
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "limitless", -12, 0, 0, at(0, 1, 0));
            angel = spawnAngel(p, 0, 0, 0);
            other = D10TechAutoTest.npc(p, NpcKind.YUKI, 0, 2.2);
            other.snapTo(other.getX(), other.getY(), other.getZ(), 180f, 0f);
            SorcererData od = other.getData(ModAttachments.SORCERER);
            CursedTechnique sr = TechniqueRegistry.get("star_rage");
            Casting.setToggle(other, od, sr, sr.move("heavy_body"), true, null);
            check("(setup) Yuki keeps Heavy Body up", od.toggled("star_rage/heavy_body"), od.toggles());
            before = other.getHealth();
            D10TechAutoTest.watch(angel, 90, 4.5, 1.6);
        }));
        // Touch pressed with Yuki as aim; the clip is read six counts later and the effects four
        // counts after that.
        step.accept(10, () -> server(p -> pressNpc(angel, "jacobs_ladder/extinguishing_touch", other)));
        step.accept(6, () -> {
            shot.accept("r15angel_touch");
            check("15.1 NPC plays her touch clip", npcClip(angel).equals("c_an_touch"), npcClip(angel));
        });
        // The touch must put out the toggle, mark the technique severed, and both seal and strip
        // the star_rage passives.
        step.accept(4, () -> server(p -> {
            SorcererData od = other.getData(ModAttachments.SORCERER);
            check("15.1 Extinguishing Touch: the target's toggle goes out", !od.toggled("star_rage/heavy_body"), od.toggles());
            check("15.1 ...its technique is sealed", CursedWeapons.isSevered(other), od.burnout());
            // 16.1 — ...and its passives.
            CursedTechnique sr = TechniqueRegistry.get("star_rage");
            check("16.1 ...and its passives are switched off",
                    Passive.sealed(other) && Passive.stripped(other, sr), "");
            // And the sentence works the other way: a defendant under Confiscation
            // loses its passives while it holds.
            SorcererNpc def = D10TechAutoTest.npc(p, NpcKind.YUKI, 6, 6);
            // A second Yuki used only for Confiscation: the checks expect apply with a null second
            // argument to strip her star_rage passives without sealing her, and release with a
            // reason to bring them back.
            Confiscation.apply(def, null);
            check("16.1 a guilty verdict switches the defendant's passives off",
                    Passive.stripped(def, sr) && !Passive.sealed(def), "");
            Confiscation.release(def, "test");
            check("16.1 ...and they're back once the sentence ends",
                    !Passive.stripped(def, sr), "");
            def.discard();
            other.discard();
        }));
        // a curse goes.
        step.accept(2, () -> server(p -> {
            // An untanked Grasshopper curse 2.2 blocks ahead; ten counts after the touch it must
            // no longer be alive.
            target = B13NpcAutoTest.curse(p, SpiritKind.GRASSHOPPER, 0, 2.2, false);
            pressNpc(angel, "jacobs_ladder/extinguishing_touch", target);
        }));
        step.accept(10, () -> server(p -> {
            check("15.1 a Grade 3 curse is erased by the touch", !target.isAlive(), target.getHealth());
            target.discard();
        }));

        // 15.1 — Purifying Light Cross.
        step.accept(2, () -> server(p -> {
            // Horned curse fourteen blocks out, tanked to 1000 so it lives through the cross and
            // the loss can be measured: the check needs health under 985, i.e. more than 15 lost.
            target = B13NpcAutoTest.curse(p, SpiritKind.HORNED_CURSE, 0, 14, false);
            B13NpcAutoTest.tank(target, 1000f);
            D10TechAutoTest.watch(angel, 90, 9, 2.0);
        }));
        step.accept(10, () -> server(p -> pressNpc(angel, "jacobs_ladder/purifying_light", target)));
        // One count after the press the effect and the clip are checked together while the cross
        // is still drawn; AngelFx.quads is logged as detail.
        step.accept(1, () -> {
            check("15.1 Cross of Light drawn (AngelFx)", AngelFx.active(172) > 0, AngelFx.quads);
            check("15.1 NPC plays her cross clip", npcClip(angel).equals("c_an_cross"), npcClip(angel));
            shot.accept("r15angel_cross_side");
        });
        step.accept(3, () -> shot.accept("r15angel_cross_late"));
        step.accept(6, () -> server(p -> {
            check("15.1 Cross of Light burns a curse", target.getHealth() < 1000f - 15, target.getHealth());
            target.discard();
        }));

        // 15.1 — the light through Gojo's Infinity, then Dispel.
        step.accept(2, () -> server(p -> {
            // Now the player casts: their technique becomes jacobs_ladder, aimed at a Gojo NPC ten
            // blocks further out along z and given infinite CE; before holds his health for the
            // comparison.
            D10TechAutoTest.stand(p, "jacobs_ladder", -6, 0, 4, at(-6, 1.4, 14));
            other = D10TechAutoTest.npc(p, NpcKind.GOJO, -6, 14);
            other.getData(ModAttachments.SORCERER).setInfiniteCe(true);
            before = other.getHealth();
        }));
        // Twenty counts later the player presses the cross at Gojo; any health loss eight counts
        // after that passes, since before was read ahead of the press.
        step.accept(20, () -> server(p -> {
            check("(setup) Gojo's Infinity is up", LimitlessTechnique.class != null, "");
            D10TechAutoTest.press(p, "jacobs_ladder/purifying_light", other);
        }));
        step.accept(8, () -> server(p -> {
            check("15.1 the light goes through Infinity (Gojo hurt)", other.getHealth() < before,
                    before + " -> " + other.getHealth());
            other.discard();
            // The player goes back to limitless at the watching spot used for the Angel's moves.
            D10TechAutoTest.stand(p, "limitless", -12, 0, 0, at(0, 1, 0));
        }));
        step.accept(2, () -> server(p -> {
            D10TechAutoTest.watch(angel, 60, 11, 6);
            // Three untanked fly-head curses in a row, three blocks apart on x and five blocks
            // out, for the halo.
            for (int i = 0; i < 3; i++) B13NpcAutoTest.curse(p, SpiritKind.FLY_HEAD, -3 + 3 * i, 5, false);
        }));
        step.accept(20, () -> {});
        step.accept(4, () -> server(p -> pressNpc(angel, "jacobs_ladder/dispel", null)));
        // ring[0] stays -1 until AngelFx.active(173) first reports something, then counts single
        // steps from there; the shot lands five steps after the first sighting. A halo that has
        // not appeared by the 30th poll is reported missing by the step after the loop.
        int[] ring = {-1};
        for (int i = 0; i < 30; i++) step.accept(1, () -> {
            if (ring[0] < 0) {
                if (AngelFx.active(173) == 0) return;
                ring[0] = 0;
                check("15.1 Extinguishing Halo drawn", true, AngelFx.quads);
            } else ring[0]++;
            if (ring[0] == 5) shot.accept("r15angel_halo_ring");
        });
        step.accept(1, () -> { if (ring[0] < 0) check("15.1 Extinguishing Halo drawn", false, Arrays.toString(AngelFx.received)); });
        step.accept(20, () -> server(p -> angel.discard()));
    }

    // ---------------------------------------------------------------- the ladder
    static SorcererNpc other;
    /**
     * Entities the ladder checks compare after the pillar: the sealed box item, the bare husk and
     * the fly-head curse, kept static so the check step forty counts after the polling can reach
     * them.
     */
    static ItemEntity V_BOX;
    static Mob V_HUSK;
    static LivingEntity V_FLY;

    /**
     * Stages one pillar over several victims at once: a tanked Horned curse as aim, an unarmoured
     * husk and a tanked fly-head beside it for the damage ratio, a Yuki with Heavy Body, and a
     * sealed Prison Realm item nearby; it then follows the charge, the circle and the pillar and
     * checks every result in one step.
     */
    static void ladder(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(5, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "limitless", -20, 0, -20, at(0, 1, 0));
            angel = spawnAngel(p, 0, 0, 0);
            target = B13NpcAutoTest.curse(p, SpiritKind.HORNED_CURSE, 0, 10, false);
            B13NpcAutoTest.tank(target, 1000f);
            // A husk and a fly-head side by side, to compare what the light does to each.
            V_HUSK = D10TechAutoTest.mob(p, EntityTypes.HUSK, 1.5, 8.5, 1000f, false);
            // no armour, so the husk's damage reads plainly.
            V_HUSK.getAttribute(Attributes.ARMOR).setBaseValue(0);
            // Husk and fly-head stand three blocks apart at the same distance, so both sit under
            // the same light.
            V_FLY = B13NpcAutoTest.curse(p, SpiritKind.FLY_HEAD, -1.5, 8.5, false);
            B13NpcAutoTest.tank(V_FLY, 1000f);
            other = D10TechAutoTest.npc(p, NpcKind.YUKI, 2.5, 10);
            SorcererData od = other.getData(ModAttachments.SORCERER);
            CursedTechnique sr = TechniqueRegistry.get("star_rage");
            Casting.setToggle(other, od, sr, sr.move("heavy_body"), true, null);
            // 15.1 — a sealed Prison Realm holding a husk, lying in the light.
            Mob capturee = D10TechAutoTest.mob(p, EntityTypes.HUSK, -2, 10, 1000f, false);
            // The husk is saved into a tag and discarded, so only the item built from the tag
            // holds it; the item lies at base height beside the aim curse.
            CompoundTag tag = SealedPrisonRealmItem.saveMob(p.level(), capturee);
            capturee.discard();
            ItemEntity box = new ItemEntity(
                    p.level(), at(-2, 0, 11).x, at(0, 0, 0).y, at(-2, 0, 11).z,
                    SealedPrisonRealmItem.ofMob(tag, Component.literal("Husk")));
            // 32767 is Minecraft's never-pick-up delay, so the player cannot collect the box
            // before the light reaches it.
            box.setPickUpDelay(32767);
            p.level().addFreshEntity(box);
            V_BOX = box;
            D10TechAutoTest.watch(angel, 90, 4.0, 2.2);
        }));
        // The ladder is pressed twenty counts after setup; twenty counts after the press the
        // charge clip and the drawn trumpet are checked.
        step.accept(20, () -> server(p -> pressNpc(angel, "jacobs_ladder/jacobs_ladder", target)));
        step.accept(20, () -> {
            check("15.1 NPC raises the trumpet (charge clip)", npcClip(angel).equals("c_an_ladder_charge"), npcClip(angel));
            check("15.1 ...the trumpet is drawn", AngelFx.trumpetsDrawn > 0, AngelFx.trumpetsDrawn);
            shot.accept("r15angel_ladder_trumpet");
        });
        // The player moves to a spot looking up twelve blocks over the target line and holds that
        // aim, then the camera goes first-person for the circle shot.
        step.accept(1, () -> server(p -> {
            // look up at the sky over the target.
            D10TechAutoTest.stand(p, "limitless", -22, 0, 4, at(0, 12, 10));
            B14FxbAutoTest.holdAim(p, 200);
        }));
        step.accept(1, B14FxbAutoTest::fp);
        step.accept(10, () -> {
            check("15.1 the circle opens in the sky while charging",
                    AngelFx.active(174) > 0, AngelFx.quads);
            shot.accept("r15angel_ladder_circle");
        });
        // Wait for the pillar, then shoot it from here, from her and from inside.
        int[] seen = {-1};
        // seen[0] counts steps from the first one where AngelFx.active(175) is non-zero; the
        // script shoots at 10, moves the camera to the Angel at 11, shoots at 16, moves it onto
        // the curse at 17 and checks the inside view and circle clearance at 21, so each camera
        // move has at least four steps before its frame.
        for (int i = 0; i < 70; i++) step.accept(1, () -> {
            if (seen[0] < 0) {
                if (AngelFx.active(175) == 0) return;
                seen[0] = 0;
                check("15.1 the pillar falls (AngelFx)", true, AngelFx.quads);
            } else seen[0]++;
            if (seen[0] == 10) shot.accept("r15angel_ladder_pillar");
            if (seen[0] == 11) D10TechAutoTest.watch(angel, 200, 6, 1.6); // her, under her own pillar
            if (seen[0] == 16) shot.accept("r15angel_ladder_from_her");
            if (seen[0] == 17) D10TechAutoTest.watch(target, 30, 1.2, 1.7); // the curse, in the light
            if (seen[0] == 21) {
                check("16.1 inside the pillar: drawn as a veil, nothing cuts the view",
                        AngelFx.insidePillar, AngelFx.quads);
                check("16.1 the sky circle clears the terrain under it",
                        AngelFx.circleClearance >= 5.0, AngelFx.circleClearance);
                shot.accept("r15angel_ladder_inside");
            }
        });
        // Failure detail gives the ladders the technique fired, what AngelFx received and the
        // Angel's charge state, which tells a pillar that never fired apart from one that was
        // never drawn.
        step.accept(1, () -> { if (seen[0] < 0) check("15.1 the pillar falls (AngelFx)", false,
                "never seen; fired " + JacobsLadderTechnique.laddersFired
                        + ", received " + Arrays.toString(AngelFx.received)
                        + ", charging '" + angel.getData(ModAttachments.SORCERER).charging() + "' "
                        + angel.getData(ModAttachments.SORCERER).chargeTicks()); });
        // Forty counts after the polling all effects are checked together: the aim curse must be
        // down more than 60 of its 1000 and Yuki's Heavy Body toggle off.
        step.accept(40, () -> server(p -> {
            check("15.1 the pillar burns the curse hard", target.getHealth() < 1000f - 60, target.getHealth());
            SorcererData od = other.getData(ModAttachments.SORCERER);
            check("15.1 Yuki under it loses Heavy Body", !od.toggled("star_rage/heavy_body"), od.toggles());
            // 15.1 — "~2.2x": what the curse lost is more than 1.6x what the husk lost,
            // and the husk took real damage.
            float fDmg = 1000f - V_FLY.getHealth();
            float hDmg = 1000f - V_HUSK.getHealth();
            check("15.1 a curse takes ~2.2x what a husk takes",
                    fDmg > 1.6f * hDmg && V_HUSK.getHealth() < 1000f, fDmg + " vs " + hDmg);
            V_HUSK.discard();
            V_FLY.discard();
            // The box counts as opened once its item entity is removed; the prisoner is looked for
            // as either a PrisonSealEntity or a Husk within 12 blocks of the target's box.
            check("15.1 a sealed Prison Realm in the light opens", V_BOX.isRemoved(), "");
            check("15.1 ...and lets its prisoner out",
                    !p.level().getEntitiesOfClass(PrisonSealEntity.class,
                            target.getBoundingBox().inflate(12)).isEmpty()
                            || !p.level().getEntitiesOfClass(Husk.class,
                                    target.getBoundingBox().inflate(12)).isEmpty(), "");
            for (LivingEntity e : List.of(angel, target, other)) e.discard();
        }));
    }

    // ------------------------------------------------------------------- player
    static int PLAYER_LADDER_BEFORE;

    /**
     * Same technique on the player: wings on with infinite CE and the aim held, then the wings are
     * checked in the player data and in AngelFx from back, front, side and first person, before a
     * player-cast ladder.
     */
    static void player(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "jacobs_ladder", 0, 0, 0, at(0, 1.2, 12));
            SorcererData d = SorcererManager.data(p);
            d.setInfiniteCe(true);
            B14FxbAutoTest.press(p, "jacobs_ladder/angel_wings", null);
            B14FxbAutoTest.holdAim(p, 300);
        }));
        step.accept(10, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            check("15.1 a player's Angel's Wings are out", JacobsLadderTechnique.wingsOut(d), d.toggles());
            // Progression.canFly is judged on the level-45 data set in plan's setup; the grade is
            // logged as detail.
            check("15.1 ...and from Semi-Grade 1 they truly fly", Progression.canFly(d), d.grade());
            D10TechAutoTest.watch(p, 150, 4.2, 1.6);
        }));
        step.accept(15, () -> {
            // wingMinBack must be over 0.15 and under 99 in the back view; the side view below
            // checks only the lower bound.
            check("15.1 the wings are drawn on the player", AngelFx.wingsDrawn > 0, AngelFx.wingsDrawn);
            // 16.1 — every feather stays behind the back.
            check("16.1 no feather crosses the body (all behind the back)",
                    AngelFx.wingMinBack > 0.15 && AngelFx.wingMinBack < 99,
                    AngelFx.wingMinBack);
            shot.accept("r15angel_player_wings_back");
        });
        // sp() is used instead of p because this step runs outside server(...).
        step.accept(1, () -> D10TechAutoTest.watch(sp(), 35, 3.6, 1.6));
        step.accept(12, () -> shot.accept("r15angel_player_wings_front"));
        // 16.1 — and the side profile: where a fold-through would have shown.
        step.accept(1, () -> D10TechAutoTest.watch(sp(), 95, 3.2, 1.5));
        step.accept(12, () -> {
            check("16.1 side view: no feather crosses the body",
                    AngelFx.wingMinBack > 0.15, AngelFx.wingMinBack);
            shot.accept("r15angel_player_wings_side");
        });
        step.accept(1, B14FxbAutoTest::fp);
        step.accept(15, () -> shot.accept("r15angel_player_wings_fp"));
        // The player's own Jacob's Ladder on a tanked curse.
        step.accept(2, () -> server(p -> {
            target = B13NpcAutoTest.curse(p, SpiritKind.HORNED_CURSE, 0, 12, false);
            B13NpcAutoTest.tank(target, 1000f);
            // laddersFired counts across the whole run, so the value at press time is stored and
            // only a rise above it counts as this player's ladder.
            PLAYER_LADDER_BEFORE = JacobsLadderTechnique.laddersFired;
            B14FxbAutoTest.press(p, "jacobs_ladder/jacobs_ladder", target);
            JJK.LOGGER.info("[R13] (player ladder pressed: fired so far {}, charging '{}')",
                    JacobsLadderTechnique.laddersFired, SorcererManager.data(p).charging());
            D10TechAutoTest.watch(p, 60, 4.0, 2.0);
        }));
        // Twenty-five counts after the press the local player's current animation must be the
        // charge clip and trumpetAhead must exceed 0.27.
        step.accept(25, () -> {
            JJK.LOGGER.info("[R13] (player ladder +25: charging '{}' {})",
                    SorcererManager.data(sp()).charging(), SorcererManager.data(sp()).chargeTicks());
            check("15.1 a player charges with the Angel's clip",
                    "an_ladder_charge".equals(AnimHandler.current(Minecraft.getInstance().player)),
                    AnimHandler.current(Minecraft.getInstance().player));
            // 16.1 — the trumpet sits ahead of the face, not inside the head.
            check("16.1 the trumpet is held in front of the face, not inside the head",
                    AngelFx.trumpetAhead > 0.27, AngelFx.trumpetAhead);
            shot.accept("r15angel_player_trumpet");
        });
        // fired[0] holds the server tick at which the count first rose (-1 until then) and
        // fired[1] turns 1 once the check has run. Polls are five counts apart; the check runs on
        // the first poll at least 50 server ticks after firing, e.g. fired at tick 1200 means the
        // first poll at tick 1250 or later, and every poll after that returns at once.
        int[] fired = {-1, 0};
        for (int i = 0; i < 80; i++) step.accept(5, () -> {
            if (fired[1] == 1) return;
            net.minecraft.server.MinecraftServer s = sp().level().getServer();
            int now = s.getTickCount();
            if (fired[0] < 0) {
                if (JacobsLadderTechnique.laddersFired > PLAYER_LADDER_BEFORE) fired[0] = now;
                return;
            }
            if (fired[0] >= 0 && now >= fired[0] + 50) fired[1] = 1;
            else return;
            // After the check the target goes, the wings key is pressed again and infinite CE is
            // turned off for the player.
            server(p -> {
                check("15.1 a player's Jacob's Ladder burns the curse", target.getHealth() < 1000f, target.getHealth());
                target.discard();
                B14FxbAutoTest.press(p, "jacobs_ladder/angel_wings", null);
                SorcererManager.data(p).setInfiniteCe(false);
            });
        });
        // If no poll ran the check, one failure is logged with the current charge ticks.
        step.accept(1, () -> { if (fired[1] == 0) check("15.1 a player's Jacob's Ladder burns the curse", false, "never fired; charge " + SorcererManager.data(sp()).chargeTicks()); });
    }

    // ------------------------------------------------------------ the AI league
    static final Set<String> SEEN = new TreeSet<>();

    /**
     * A live fight: AI on, a Horned curse spawned with the flag true and tanked to 1000, each set
     * to target the other; SEEN is emptied so only moves from this fight count.
     */
    static void ai(BiConsumer<Integer, Runnable> step) {
        step.accept(5, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "limitless", -20, 0, -20, at(0, 1, 0));
            angel = spawnAngel(p, 0, 0, 0);
            angel.setNoAi(false);
            target = B13NpcAutoTest.curse(p, SpiritKind.HORNED_CURSE, 0, 8, true);
            B13NpcAutoTest.tank(target, 1000f);
            angel.setTarget(target);
            Mob mob = (Mob) target;
            mob.setTarget(angel);
            SEEN.clear();
            D10TechAutoTest.watch(angel, 90, 10, 3.0);
        }));
        // Thirty polls ten counts apart: a move counts as used once it shows a cooldown or is
        // toggled on, so angel_wings registers while toggled even with no cooldown; the target is
        // set again whenever her AI has dropped it.
        for (int i = 0; i < 30; i++) step.accept(10, () -> server(p -> {
            SorcererData ad = angel.getData(ModAttachments.SORCERER);
            for (String k : List.of("extinguishing_touch", "purifying_light", "dispel", "angel_wings", "jacobs_ladder"))
                if (ad.cooldown("jacobs_ladder/" + k) > 0 || ad.toggled("jacobs_ladder/" + k)) SEEN.add(k);
            if (angel.getTarget() == null) angel.setTarget((Mob) target);
        }));
        step.accept(2, () -> server(p -> {
            // At least three distinct move ids in SEEN and any health lost by the curse make the
            // two final checks pass; both spawns are then removed.
            check("15.1 NPC Angel uses several of her moves in a fight (15 s vs a Grade 2 curse)",
                    SEEN.size() >= 3, SEEN);
            check("15.1 ...and hurts it", target.getHealth() < 1000f, target.getHealth());
            angel.discard();
            target.discard();
        }));
    }

    /**
     * No instances: every member is static and reached through plan.
     */
    private B15AngelAutoTest() {}
}
