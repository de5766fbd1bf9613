/*
 * Runs a scripted, timed walkthrough of the hidden Taijutsu move set by queuing actions through
 * the step callback given to plan. Each action either runs on the client or is wrapped by server()
 * to act on the server-side player. The actions share static state (arena base, spawned mobs,
 * health samples, flags, counters), so a later action reads what an earlier one recorded or
 * scheduled. The tick counts passed with each action leave time for Scheduler callbacks to finish
 * before a check reads their results. The first server action saves the player's sorcerer data and
 * the last restores it, so the queued order must be kept.
 */
package com.melberel.jjk.client.r10;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.client.ClientInput;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.Keys;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gui.Gfx;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.client.gui.TechniqueWheel;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.network.CastPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Briefs;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.copy.CopyTechnique;
import com.melberel.jjk.technique.taijutsu.TaijutsuTechnique;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Taijutsu walkthrough. Server steps check the hidden move set, its costs and
 * gates, the Shoulder Throw, key lending on level-up, Copy, Heavenly
 * Restriction casts and NPC use; client steps check the menu tooltip, hover,
 * wheel and take screenshots. Restores the player's data afterwards.
 */
public final class TaijutsuAutoTest {
    private TaijutsuAutoTest() {}

    /**
     * Move keys shared by many steps; COUNTER is the key of the move whose translated name the
     * data step expects to read "Shoulder Throw".
     */
    private static final String COMBO = "taijutsu/combination";
    private static final String COUNTER = "taijutsu/counter";

    /**
     * Arena origin, set by the first server step; every spawn, teleport and NPC placement is
     * offset from it, so no other step may run before that one.
     */
    static BlockPos base;
    /**
     * Tallies kept by check, reset in the first server step and logged by the restore step.
     */
    static int pass, fail;
    /**
     * Snapshot of the player's sorcerer data and Heavenly flag, taken before anything is changed
     * and written back at the end.
     */
    static CompoundTag saved;
    static boolean savedHeavenly;

    /**
     * Current test mobs; clear() kills them and nulls these fields, so a step after a clear must
     * spawn its own.
     */
    static Mob dummy, big;
    static SorcererNpc npc;
    /**
     * HP holds four health samples from sampleBlows (before, then 4, 8 and 13 ticks later); some
     * steps use HP[0] alone as a before value.
     */
    static final float[] HP = new float[4];
    /**
     * FLAG[0] records a stun seen by watchThrow, FLAG[1] a consumed Black Flash, FLAG[2] a
     * severing seen after the spear Combination.
     */
    static final boolean[] FLAG = new boolean[4];
    /**
     * Start height and highest rise above it, kept up to date by watchThrow.
     */
    static double y0, maxRise;
    static float before;
    /**
     * counted and trials are reused: trials counts fired Combinations in the cost step and blows
     * in the NPC counter step.
     */
    static int counted, trials, npcLevel, seenCombo;

    /**
     * Wraps a server action so that an exception is logged and tallied as a failed "step ran"
     * check instead of propagating out of the action.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); }
            catch (Exception e) {
                JJK.LOGGER.error("[R10] taijutsu step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Counts the result and logs PASS or FAIL with the detail object, which is printed only to
     * explain the outcome.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R10] {} taijutsu: {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static SorcererData data(ServerPlayer p) { return SorcererManager.data(p); }

    /**
     * Renders the four keys of preset 0, with "-" for empty, e.g. "[taijutsu/combination,
     * taijutsu/counter, -, -]" after a fresh level-1 start.
     */
    static String slots(SorcererData d) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 4; i++) {
            MoveRef r = d.slot(0, i);
            sb.append(i > 0 ? ", " : "").append(r == null ? "-" : r.key());
        }
        return sb.append("]").toString();
    }

    /**
     * Like slots but for one key of preset 0; empty gives "-", so checks can compare with equals
     * and never see null.
     */
    static String key(SorcererData d, int i) {
        MoveRef r = d.slot(0, i);
        return r == null ? "-" : r.key();
    }

    /** {@code true} if any preset slot holds the move. */
    static boolean onKeys(SorcererData d, String key) {
        // Unlike key and slots, this scans every preset, so a move counts as placed wherever it
        // sits.
        for (int p = 0; p < d.presetCount(); p++)
            for (int i = 0; i < 4; i++) {
                MoveRef r = d.slot(p, i);
                if (r != null && r.key().equals(key)) return true;
            }
        return false;
    }

    /** A clean awakened survival sorcerer owning exactly [tech]. */
    static void fresh(ServerPlayer p, String tech) {
        // Resets the player to an awakened level-1 survival sorcerer: flags, traits, burnout and
        // readied Black Flash cleared, full CE, health and food, empty hands, standing on the
        // arena centre.
        SorcererData d = data(p);
        d.setAwakened(true);
        d.setHeavenly(false);
        d.setLevel(1);
        d.setAllUnlocked(false);
        d.setDomainUnlocked(false);
        d.setRct(false);
        d.setTraits(List.of());
        d.setBurnout(0);
        d.setBfReady(0);
        d.clearPresets();
        // Keeps dropping the last preset until removePreset reports false, so only presets it
        // refuses to remove remain.
        while (d.removePreset(d.presetCount() - 1)) {}
        // The technique list is set before the CE refill and fillEmptySlots, so both work from the
        // new technique; the data step then expects Combination and Shoulder Throw in the first
        // two keys.
        d.setTechniques(List.of(tech));
        d.setCe(d.maxCe());
        d.fillEmptySlots();
        // Pushes the changed data to the client before the next client step reads it.
        SorcererManager.sync(p);
        p.setGameMode(GameType.SURVIVAL);
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(10f);
        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // Teleports to the block centre one above base facing yaw 0 (+Z); mobs spawn further along
        // +Z facing 180, so the two face each other.
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0f, 0f);
    }

    /**
     * 200 health gives room for several blows without the husk dying mid-measurement.
     */
    static Mob husk(ServerPlayer p, double dz, boolean ai) {
        return mob(p, EntityTypes.HUSK, dz, ai, 200);
    }

    static Mob mob(ServerPlayer p, EntityType<? extends Mob> type, double dz, boolean ai, double hp) {
        // Spawns the mob dz blocks along +Z from the player's spot, persistent so it is not
        // despawned between steps.
        Mob m = type.create(p.level(), EntitySpawnReason.COMMAND);
        m.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5 + dz, 180f, 0f);
        m.setPersistenceRequired();
        m.setNoAi(!ai);
        // Max health is raised before setHealth, because health is clamped to the current maximum
        // and a 200 would otherwise be cut down.
        AttributeInstance a = m.getAttribute(Attributes.MAX_HEALTH);
        if (a != null) a.setBaseValue(hp);
        m.setHealth((float) hp);
        p.level().addFreshEntity(m);
        return m;
    }

    static void clear(ServerPlayer p) {
        // Kills every non-player entity within 60 blocks by command and forgets the references
        // held here.
        R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
        p.removeAllEffects();
        dummy = null;
        big = null;
        npc = null;
    }

    static MoveRef ref(String key) { return MoveRef.parse(key); }

    static void press(ServerPlayer p, String key, LivingEntity aim) {
        Casting.press(p, data(p), ref(key), aim);
    }

    static void sampleBlows(LivingEntity t) {
        // Samples health now and 4, 8 and 13 ticks later; the three differences bracket the three
        // Combination blows, e.g. 200 -> 196 -> 191 -> 185 gives blows of 4, 5 and 6.
        HP[0] = t.getHealth();
        Scheduler.later(4, () -> HP[1] = t.getHealth());
        Scheduler.later(8, () -> HP[2] = t.getHealth());
        Scheduler.later(13, () -> HP[3] = t.getHealth());
    }

    static void watchThrow(LivingEntity e) {
        // Resets the throw record, then for 30 ticks tracks the highest rise above the start and
        // whether the entity was ever stunned; returning false ends the watch early if it dies.
        y0 = e.getY();
        maxRise = 0;
        FLAG[0] = false;
        Scheduler.repeat(30, t -> {
            if (!e.isAlive()) return false;
            maxRise = Math.max(maxRise, e.getY() - y0);
            if (Stun.isStunned(e)) FLAG[0] = true;
            return true;
        });
    }

    // ---- client ----

    static void hoverCard(String key) {
        // Client only: does nothing unless the sorcerer screen is open.
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.gui.screen() instanceof SorcererScreen s)) return;
        // The rect is read with r[0] and r[1] as the card's left and top and r[3] as its height.
        float[] r = s.debugCardRects().get(key);
        check("the J menu shows the " + key + " card", r != null, s.debugCardRects().keySet());
        if (r == null) return;
        try {
            // Converts GUI-scaled coordinates to window pixels; e.g. a 1920-wide window at 480
            // scaled width gives 4, so a card at x = 100 puts the cursor at (100 + 30) * 4 = 520.
            double scale = (double) mc.getWindow().getScreenWidth() / mc.getWindow().getGuiScaledWidth();
            // Writes the mouse handler's private position fields by reflection, so the screen sees
            // a hover over the card without any real mouse movement.
            Field fx = MouseHandler.class.getDeclaredField("xpos");
            Field fy = MouseHandler.class.getDeclaredField("ypos");
            fx.setAccessible(true);
            fy.setAccessible(true);
            fx.set(mc.mouseHandler, (r[0] + 30) * scale);
            fy.set(mc.mouseHandler, (r[1] + r[3] / 2) * scale);
        } catch (ReflectiveOperationException e) {
            JJK.LOGGER.warn("[R10] taijutsu: mouse", e);
        }
    }

    static void wheelKey(KeyMapping k, boolean down) {
        // Sets the key's held state; on press it also registers one click, as a real key press
        // would.
        KeyMapping.set(k.getKey(), down);
        if (down) KeyMapping.click(k.getKey());
    }

    static void setWheelPage(int page) {
        try {
            // The wheel's page is a static field, so it is written with a null target.
            Field f = TechniqueWheel.class.getDeclaredField("page");
            f.setAccessible(true);
            f.setInt(null, page);
        } catch (Exception e) {
            JJK.LOGGER.warn("[R10] taijutsu: wheel page", e);
        }
    }

    /**
     * Only enqueues actions: each step.accept pairs a tick count with an action, and shot takes a
     * screenshot name; nothing runs inside plan itself.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // lobby
        step.accept(60, () -> {});

        // capture the arena, save the player's data, start as plain limitless
        step.accept(20, () -> server(p -> {
            // The arena sits four blocks above the reset position, or above the player if none is
            // set.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            // Shares the base with R5AutoTest so its floor and npc helpers build at the same spot.
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            SorcererData d = data(p);
            // Saved before any change so the restore step can bring back the player's own data.
            saved = d.toTag(false);
            savedHeavenly = d.heavenly();
            fail = pass = 0;
            R5AutoTest.run(p, "time set noon");
            // Sets the technique by command first, then fresh() wipes everything else back to
            // level 1.
            R5AutoTest.run(p, "jjk technique @s limitless");
            clear(p);
            fresh(p, "limitless");
        }));

        // data: the hidden move set is on every awakened sorcerer, lent at level 1
        step.accept(10, () -> server(p -> {
            SorcererData d = data(p);
            List<CursedTechnique> sets = d.moveTechniques();
            // Taijutsu must be the last of the move sets.
            check("every awakened sorcerer has Taijutsu (last move set)",
                d.hasTechnique("taijutsu") && !sets.isEmpty()
                    && "taijutsu".equals(sets.getLast().id()),
                sets.stream().map(CursedTechnique::id).toList());
            // Listed among hidden techniques but absent from the full list, which is what keeps it
            // out of rolls.
            check("...a hidden move set, never rolled",
                TechniqueRegistry.hidden("taijutsu") != null
                    && TechniqueRegistry.all().stream().noneMatch(t -> t.id().equals("taijutsu")),
                "");
            check("level 1 keys: Combination and Shoulder Throw, nothing else yet",
                key(d, 0).equals(COMBO) && key(d, 1).equals(COUNTER)
                    && key(d, 2).equals("-") && key(d, 3).equals("-"), slots(d));
            // The "tj_auto/<move>" extra flags mark keys filled automatically; the progression
            // steps rely on them to decide which keys may be taken back.
            check("...both marked as only lent",
                d.extra().getBooleanOr("tj_auto/" + COMBO, false)
                    && d.extra().getBooleanOr("tj_auto/" + COUNTER, false), d.extra());
            CursedTechnique tj = TechniqueRegistry.hidden("taijutsu");
            Move cm = ref(COMBO).resolve();
            // The cooldown is in ticks: 12 ticks is 0.6 s at 20 ticks per second; the cost is a
            // float, so it is compared within 0.0001.
            check("Combination: tap, 0.3 food, 0.6 s (b13), no target needed (b16, 16.25)",
                tj != null && tj.paysHunger()
                    && cm != null && cm.kind() == Move.Kind.TAP
                    && Math.abs(cm.cost() - 0.3f) < 0.0001 && cm.cooldown() == 12
                    && cm.needsTarget() == 0,
                cm == null ? "null" : cm.cost() + " / " + cm.cooldown());
            Move ct = ref(COUNTER).resolve();
            // 40 ticks is the 2 s rest; the translated name is checked as well as the move key.
            check("Shoulder Throw (b16, was Counter Throw): a tap, 0.4 food, 2 s",
                ct != null && ct.kind() == Move.Kind.TAP
                    && Math.abs(ct.cost() - 0.4f) < 0.0001 && ct.cooldown() == 40
                    && "Shoulder Throw".equals(Component
                        .translatable("jjk.move.taijutsu.counter").getString()),
                ct == null ? "null" : ct.cost() + " / " + ct.cooldown());
        }));

        // client: stat line, briefs, icons and glyphs, then the menu
        step.accept(5, () -> {
            // Reads the client's synced copy of the data, which is why fresh() ended with a sync.
            SorcererData d = Minecraft.getInstance().player.getData(ModAttachments.SORCERER);
            CursedTechnique tj = TechniqueRegistry.hidden("taijutsu");
            try {
                // statLine is private and static, so it is made accessible and invoked with a null
                // receiver.
                Method m = SorcererScreen.class.getDeclaredMethod("statLine", SorcererData.class, CursedTechnique.class, Move.class);
                m.setAccessible(true);
                // Formatting codes are stripped so the contains checks match plain text.
                String line = ChatFormatting.stripFormatting((String) m.invoke(null, d, tj, ref(COMBO).resolve()));
                check("tooltip stat line shows the hunger cost",
                    line.contains("Hunger: 0.3") && line.contains("Cooldown: 0.6s"), line);
            } catch (Exception e) { check("tooltip stat line", false, e.toString()); }
            check("hover briefs for both moves",
                Briefs.move(tj, ref(COMBO).resolve()) != null
                    && Briefs.move(tj, ref(COUNTER).resolve()) != null, "");
            check("move icons + ink glyphs exist (no initials fallback)",
                Gfx.exists(JJK.id("move/taijutsu_combination"))
                    && Gfx.exists(JJK.id("move/taijutsu_counter"))
                    && Gfx.exists(JJK.id("scroll/glyph/taijutsu_counter")), "");
            // foodText must print whole amounts without a trailing ".0": 0.3 gives "0.3", 2 gives
            // "2".
            check("Taijutsu = " + TaijutsuTechnique.foodText(0.3f) + " / "
                    + TaijutsuTechnique.foodText(2f) + " in the menus",
                TaijutsuTechnique.foodText(0.3f).equals("0.3")
                    && TaijutsuTechnique.foodText(2f).equals("2"), "");
            SorcererScreen.openOn("MOVES", null);
        });
        step.accept(10, () -> {});
        // Array so the queued actions can update the count. Each of the 16 actions scrolls the
        // moves page down one notch until the Combination card has been found on two actions;
        // those two still scroll, then scrolling stops so the card stays put for the screenshot
        // and hover.
        int[] seen = {0};
        for (int i = 0; i < 16; i++)
            step.accept(3, () -> {
                if (!(Minecraft.getInstance().gui.screen() instanceof SorcererScreen s)) return;
                if (seen[0] <= 1) {
                    if (s.debugCardRects().containsKey(COMBO)) seen[0]++;
                    s.mouseScrolled(0, 0, 0, -1);
                }
            });
        step.accept(10, () -> {});
        step.accept(2, () -> shot.accept("r10_taijutsu_menu"));
        step.accept(6, () -> hoverCard(COMBO));
        step.accept(2, () -> shot.accept("r10_taijutsu_tip_combination"));

        // client: the wheel path
        step.accept(5, () -> Minecraft.getInstance().gui.setScreen(null));
        // Holds the wheel key, sets the page, then fakes a cursor 30 units above centre for the
        // screenshot.
        step.accept(8, () -> wheelKey(Keys.WHEEL, true));
        step.accept(4, () -> setWheelPage(-1));
        step.accept(6, () -> TechniqueWheel.testCursor = new float[] {0, -30});
        step.accept(1, () -> shot.accept("r10_taijutsu_wheel"));
        // Cursor is brought back to centre before the key is released.
        step.accept(3, () -> TechniqueWheel.testCursor = new float[] {0, 0});
        step.accept(3, () -> wheelKey(Keys.WHEEL, false));
        step.accept(5, () -> {
            // Clears the fake cursor and any wheel selection so later client input is not
            // affected.
            TechniqueWheel.testCursor = null;
            ClientInput.setWheelMove(null);
        });

        // server: Combination's three blows + its cost + the hunger gates
        step.accept(5, () -> server(p -> {
            // No AI, so the husk stands still at 2.5 blocks and every blow can reach it.
            dummy = husk(p, 2.5, false);
        }));
        step.accept(1, () -> server(p -> {
            // Sampling starts before the press so HP[0] is the health before any blow.
            sampleBlows(dummy);
            press(p, COMBO, dummy);
            // Read in the same tick as the press, so the cooldown must already be set.
            check("Combination: its (b13: short) cooldown right away",
                data(p).cooldown(COMBO) >= 8, data(p).cooldown(COMBO));
        }));
        // Waits past the 13-tick final sample before reading HP.
        step.accept(20, () -> {});
        step.accept(2, () -> server(p -> {
            // Per-blow damage from consecutive samples.
            float a = HP[0] - HP[1], b = HP[1] - HP[2], c = HP[2] - HP[3];
            String hp = String.format("%.2f -> %.2f -> %.2f -> %.2f (blows %.2f / %.2f / %.2f)",
                HP[0], HP[1], HP[2], HP[3], a, b, c);
            check("Combination: three blows land", a > 0 && b > 0 && c > 0, hp);
            check("...the hook (3rd) hits hardest of the plain blows", c > b, hp);
        }));
        step.accept(2, () -> shot.accept("r10_taijutsu_combination"));

        // cost: seven Combinations are paid from saturation, food stays full
        step.accept(2, () -> server(p -> {
            // Full food (20) and 10 saturation so the cost comes from saturation alone.
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(10f);
            before = p.getFoodData().getSaturationLevel();
            trials = 0;
        }));
        // Seven presses 13 ticks apart; the cooldown is zeroed first so each can fire, and a press
        // counts only if the cooldown rose above the value read just before it.
        for (int i = 0; i < 7; i++)
            step.accept(13, () -> server(p -> {
                data(p).setCooldown(COMBO, 0);
                dummy.setHealth(dummy.getMaxHealth());
                int cd = data(p).cooldown(COMBO);
                press(p, COMBO, dummy);
                if (data(p).cooldown(COMBO) > cd) trials++;
            }));
        step.accept(15, () -> {});
        step.accept(2, () -> server(p -> {
            float drop = before - p.getFoodData().getSaturationLevel();
            check("7 Combinations went off", trials == 7, trials);
            // The label's 8.4 is 7 × 0.3 food × 4 exhaustion per food point, about 2.1 saturation;
            // the window allows 2 to 3 saturation, and food must stay at 20 because saturation is
            // drained first.
            check("...and cost ~8.4 exhaustion (2-3 saturation, food untouched)",
                drop >= 1.99f && drop <= 3.01f && p.getFoodData().getFoodLevel() == 20,
                String.format("saturation %.1f -> %.1f, food %d", before,
                    p.getFoodData().getSaturationLevel(), p.getFoodData().getFoodLevel()));
        }));
        step.accept(20, () -> server(p -> {
            // With the dummy gone and a null aim, the press has no target at all.
            dummy.discard();
            data(p).setCooldown(COMBO, 0);
            before = p.getFoodData().getSaturationLevel();
            press(p, COMBO, null);
            check("Combination at thin air: still goes (a whiff, on cooldown)",
                data(p).cooldown(COMBO) > 0, data(p).cooldown(COMBO));
            // A fresh husk for the hunger-gate steps that follow.
            dummy = husk(p, 2.5, false);
        }));
        step.accept(16, () -> server(p -> {
            // Low food and no saturation, so the hunger gate should refuse the press.
            p.getFoodData().setFoodLevel(2);
            p.getFoodData().setSaturation(0f);
            data(p).setCooldown(COMBO, 0);
            sampleBlows(dummy);
            press(p, COMBO, dummy);
            check("Combination at 2 food: refused (no cooldown)",
                data(p).cooldown(COMBO) == 0, data(p).cooldown(COMBO));
        }));
        // Equal first and last samples mean the refused press landed no blow.
        step.accept(12, () -> server(p -> check("...and no blow landed", HP[3] == HP[0], HP[0] + " -> " + HP[3])));
        step.accept(12, () -> server(p -> {
            // Creative at the same 2 food: the move must fire and cost nothing.
            p.setGameMode(GameType.CREATIVE);
            data(p).setCooldown(COMBO, 0);
            press(p, COMBO, dummy);
            check("creative at 2 food: Combination fires", data(p).cooldown(COMBO) > 0,
                data(p).cooldown(COMBO));
        }));
        step.accept(15, () -> server(p -> {
            check("...and pays nothing",
                p.getFoodData().getFoodLevel() == 2
                    && p.getFoodData().getSaturationLevel() == 0f,
                p.getFoodData().getFoodLevel() + " / " + p.getFoodData().getSaturationLevel());
            // Back to survival with full food for the following steps.
            p.setGameMode(GameType.SURVIVAL);
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(10f);
        }));

        // burnout refuses the cursed technique but not Taijutsu
        step.accept(12, () -> server(p -> {
            SorcererData d = data(p);
            // Burnout blocks the cursed technique: Blue must neither start charging nor gain a
            // cooldown.
            d.setBurnout(200);
            d.setCooldown(COMBO, 0);
            press(p, "limitless/blue", dummy);
            check("burnt out: Blue is refused",
                d.charging().isEmpty() && d.cooldown("limitless/blue") == 0, d.charging());
            press(p, COMBO, dummy);
            check("burnt out: Combination still goes", d.cooldown(COMBO) > 0,
                d.cooldown(COMBO));
            // Synced so the HUD screenshot shows the burnout state.
            SorcererManager.sync(p);
        }));
        step.accept(4, () -> shot.accept("r10_taijutsu_burnout_hud"));
        step.accept(12, () -> server(p -> {
            data(p).setBurnout(0);
            data(p).setCe(data(p).maxCe());
        }));

        // Black Flash through the strike: the FIRST blow lands it, the cross and
        // the hook are plain hits
        step.accept(18, () -> server(p -> {
            SorcererData d = data(p);
            dummy.setHealth(dummy.getMaxHealth());
            d.setCooldown(COMBO, 0);
            // Readies Black Flash; 4 ticks after the press FLAG[1] records whether the first blow
            // used it up, then it is readied again so the cross and hook could consume it if they
            // were able to.
            d.setBfReady(100);
            FLAG[1] = false;
            sampleBlows(dummy);
            press(p, COMBO, dummy);
            Scheduler.later(4, () -> {
                FLAG[1] = d.bfReady() == 0;
                d.setBfReady(100);
            });
        }));
        step.accept(2, () -> server(p -> {
            check("readied Black Flash: the first blow lands it", FLAG[1], "");
            // It must still be readied, and health must keep dropping across the later samples.
            check("...the cross and hook are plain hits (it stays readied)",
                data(p).bfReady() > 0 && HP[1] > HP[2] && HP[2] > HP[3],
                data(p).bfReady() + String.format(" (health %.1f -> %.1f -> %.1f)",
                    HP[1], HP[2], HP[3]));
            data(p).setBfReady(0);
        }));

        // the spear gate: five spear swings sever as a baseline, then a
        // Combination with the spear in hand must NOT
        step.accept(5, () -> server(p -> {
            // Yuji is spawned at 2.5 blocks with no AI, and the player is given the inverted
            // spear.
            clear(p);
            npc = R5AutoTest.npc(p, NpcKind.YUJI, 0, 2.5, false);
            npc.setHealth(npc.getMaxHealth());
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Gear.INVERTED_SPEAR.get()));
        }));
        step.accept(30, () -> server(p -> {
            // Each swing clears the NPC's hurt frames and resets attack strength so all five count
            // as full hits.
            for (int j = 0; j < 5; j++) {
                Hits.noFrames(npc);
                p.resetAttackStrengthTicker();
                p.attack(npc);
            }
            check("(baseline) five spear swings sever Yuji's technique",
                CursedWeapons.isSevered(npc), "");
        }));
        step.accept(20, () -> server(p -> {
            data(p).setCooldown(COMBO, 0);
            FLAG[2] = false;
            press(p, COMBO, npc);
            // Watches 14 ticks after the press for any severing.
            Scheduler.repeat(14, t -> {
                if (CursedWeapons.isSevered(npc)) FLAG[2] = true;
                return true;
            });
        }));
        step.accept(18, () -> server(p -> {
            // A maximum cooldown above 1 shows the Combination actually fired with the spear held.
            check("Combination with the spear in hand never severs",
                !FLAG[2] && CursedWeapons.spearHits(npc) == 0
                    && data(p).maxCooldown(COMBO) > 1,
                data(p).cooldown(COMBO) + " / spear hits " + CursedWeapons.spearHits(npc));
            p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            clear(p);

            // Shoulder Throw: empty hands, a tap, thrown + stunned, 2 s rest
            fresh(p, "divergent_fist");
            dummy = husk(p, 2.0, false);
        }));
        step.accept(1, () -> server(p -> {
            p.setHealth(p.getMaxHealth());
            data(p).setCooldown(COUNTER, 0);
            HP[0] = dummy.getHealth();
            // AI is switched on just before the press so the husk can fall and land after the
            // throw.
            dummy.setNoAi(false);
            press(p, COUNTER, dummy);
            // Starts tracking height and stun in the same tick as the press.
            watchThrow(dummy);
            check("Shoulder Throw: an attack on press (no guard to wait behind)",
                data(p).cooldown(COUNTER) > 0 && !Taijutsu.guarding(p), data(p).cooldown(COUNTER));
        }));
        step.accept(6, () -> {});
        step.accept(26, () -> shot.accept("r10_taijutsu_counter"));
        step.accept(2, () -> server(p -> {
            check("the husk took the throw", dummy.getHealth() < HP[0],
                HP[0] + " -> " + dummy.getHealth());
            check("...was thrown (airborne)", maxRise > 0.8, String.format("rose %.2f", maxRise));
            check("...and stunned on landing", FLAG[0], "");
            // More than 24 ticks (1.2 s) tells the full 40-tick rest apart from the shorter one.
            check("a throw that caught something rests the full 2 s",
                data(p).maxCooldown(COUNTER) > 24, data(p).maxCooldown(COUNTER));
            clear(p);
        }));

        // a Shoulder Throw makes no guard: the next blow lands like any other
        step.accept(25, () -> server(p -> {
            data(p).setCooldown(COUNTER, 0);
            p.setHealth(p.getMaxHealth());
            // Pressed with no target, so the throw catches nothing; the husk is spawned afterwards
            // and strikes at once.
            press(p, COUNTER, null);
            dummy = husk(p, 2.0, false);
            before = p.getHealth();
            // The player's hurt frames are cleared so the husk's blow cannot be swallowed by them.
            Hits.noFrames(p);
            dummy.doHurtTarget(p.level(), p);
            check("no guard any more: a blow right after a Shoulder Throw lands",
                p.getHealth() < before && !Taijutsu.guarding(p),
                before + " -> " + p.getHealth());
        }));
        // At most 24 ticks, the 1.2 s rest of a throw that caught nothing.
        step.accept(20, () -> server(p -> check("a throw that caught nothing rests only 1.2 s",
            data(p).cooldown(COUNTER) >= 0 && data(p).cooldown(COUNTER) <= 24,
            data(p).cooldown(COUNTER))));

        // a big mob is not thrown, just struck
        step.accept(20, () -> server(p -> {
            clear(p);
            p.setHealth(p.getMaxHealth());
            // A Ravager with 100 health, standing 2.6 blocks away.
            big = mob(p, EntityTypes.RAVAGER, 2.6, false, 100);
        }));
        step.accept(1, () -> server(p -> {
            data(p).setCooldown(COUNTER, 0);
            HP[0] = big.getHealth();
            big.setNoAi(false);
            press(p, COUNTER, big);
            watchThrow(big);
        }));
        step.accept(32, () -> {});
        step.accept(2, () -> server(p -> {
            check("the Ravager took a palm strike", big.getHealth() < HP[0],
                HP[0] + " -> " + big.getHealth());
            // A rise under 0.6 blocks is struck, not thrown; the husk had to rise more than 0.8.
            check("...not a throw", maxRise < 0.6, String.format("rose %.2f", maxRise));
            check("...and was staggered (stunned)", FLAG[0], "");
            clear(p);
            p.setHealth(p.getMaxHealth());
        }));

        // ---- progression: lent Taijutsu keys give way to the technique's moves ----

        // back to plain limitless at level 1
        step.accept(5, () -> server(p -> {
            fresh(p, "limitless");
        }));
        step.accept(5, () -> server(p -> {
            // Level 5 per the check: the first free key gets Blue while the lent keys stay.
            SorcererManager.setLevel(p, Grade.GRADE_4.minLevel);
            SorcererData d = data(p);
            check("level 5: Blue takes the free 3rd key",
                key(d, 2).equals("limitless/blue") && key(d, 0).equals(COMBO)
                    && key(d, 1).equals(COUNTER), slots(d));

            // a hand-placed Shoulder Throw is no longer lent
            SorcererManager.setSlot(p, 0, 1, COUNTER);
            check("...a hand-placed Shoulder Throw is no longer lent",
                !d.extra().getBooleanOr("tj_auto/" + COUNTER, false), "");

            // Level 10: the remaining free key gets Spin Kick, itself marked lent.
            SorcererManager.setLevel(p, Grade.GRADE_3.minLevel);
            check("level 10: Spin Kick takes the free 4th key (lent too)",
                key(d, 3).equals("taijutsu/spin_kick")
                    && d.extra().getBooleanOr("tj_auto/taijutsu/spin_kick", false),
                slots(d));
        }));
        step.accept(5, () -> server(p -> {
            // Level 15: lent keys give way to Red and RCT, while the hand-placed key 2 is kept.
            SorcererManager.setLevel(p, Grade.GRADE_2.minLevel);
            SorcererData d = data(p);
            check("level 15: Red and RCT take the lent keys, the hand-placed Shoulder Throw stays",
                onKeys(d, "limitless/red") && onKeys(d, "limitless/rct")
                    && key(d, 1).equals(COUNTER)
                    && !onKeys(d, COMBO) && !onKeys(d, "taijutsu/spin_kick"), slots(d));
            SorcererManager.setLevel(p, Grade.SEMI_GRADE_1.minLevel);
            check("...Blink and Rush wait for a free key (they never take a hand-placed one)",
                !onKeys(d, "limitless/blink") && !onKeys(d, "limitless/rush")
                    && key(d, 1).equals(COUNTER), slots(d));
        }));

        // Copy: a hand-placed Taijutsu key and its cooldown survive a copy
        step.accept(5, () -> server(p -> {
            fresh(p, "copy");
            SorcererManager.setSlot(p, 0, 3, COMBO);
            SorcererData d = data(p);
            // 60 ticks of cooldown; the check allows down to 55 in case a few ticks pass.
            d.setCooldown(COMBO, 60);
            CopyTechnique.applyCopy(p, d, "shrine");
            check("Copy: the Taijutsu key survives a copy", COMBO.equals(key(d, 3)), slots(d));
            check("...and so does its cooldown", d.cooldown(COMBO) >= 55, d.cooldown(COMBO));
        }));

        // ---- while Heavenly Restriction: the HR moves keep the keys and
        // Taijutsu is still a move set ----
        step.accept(5, () -> server(p -> {
            fresh(p, "limitless");
            // Heavenly Restriction is applied by command after the reset.
            R5AutoTest.run(p, "jjk technique @s heavenly");
        }));
        step.accept(10, () -> server(p -> {
            SorcererData d = data(p);
            boolean hrKeys = true;
            // All four keys must hold a "heavenly/" move.
            for (int j = 0; j < 4; j++)
                hrKeys &= key(d, j).startsWith("heavenly/");
            check("HR: the 4 Heavenly Restriction moves keep the keys", d.heavenly() && hrKeys, slots(d));
            check("HR: Taijutsu is in the move list too",
                d.hasTechnique("taijutsu")
                    && d.moveTechniques().getLast().id().equals("taijutsu"),
                d.moveTechniques().stream().map(CursedTechnique::id).toList());

            // cast through the real wire: client payload -> server handler ->
            // Casting -> technique
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(10f);
            d.setCooldown(COMBO, 0);
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0f, 0f);
            dummy = husk(p, 2.5, false);
            HP[0] = dummy.getHealth();
        }));
        // Press and release sent as client payloads 16 ticks apart, so the cast goes through the
        // server handler rather than a direct call.
        step.accept(5, () -> ClientPacketDistributor.sendToServer(new CastPayload(COMBO, true)));
        step.accept(16, () -> ClientPacketDistributor.sendToServer(new CastPayload(COMBO, false)));
        step.accept(2, () -> server(p -> {
            check("HR: Combination from the wheel fires (Casting)", dummy.getHealth() < HP[0],
                data(p).cooldown(COMBO) + " / " + HP[0] + " -> " + dummy.getHealth());
            // Cleared so the Flash Step cast below can show a new cooldown.
            data(p).setCooldown("heavenly/flash_step", 0);
        }));
        step.accept(3, () -> ClientPacketDistributor.sendToServer(new CastPayload("heavenly/flash_step", true)));
        step.accept(5, () -> ClientPacketDistributor.sendToServer(new CastPayload("heavenly/flash_step", false)));
        step.accept(2, () -> server(p -> check("HR: Flash Step still goes through HeavenlyAbilities",
            data(p).cooldown("heavenly/flash_step") > 0, data(p).cooldown("heavenly/flash_step"))));

        // ---- NPC Yuji counters plain blows at about his chance ----
        step.accept(5, () -> server(p -> {
            clear(p);
            R5AutoTest.run(p, "jjk technique @s limitless");
            fresh(p, "limitless");
            // Invulnerable so Yuji's counters cannot harm the player over 40 blows;
            // onUpdateAbilities sends the change to the client.
            p.getAbilities().invulnerable = true;
            p.onUpdateAbilities();
            npc = R5AutoTest.npc(p, NpcKind.YUJI, 0, 2, true);
        }));
        step.accept(10, () -> server(p -> {
            SorcererData nd = npc.getData(ModAttachments.SORCERER);
            // Re-placed 2.5 blocks in front of the player, facing back toward them.
            npc.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 2.5, 180f, 0f);
            npcLevel = nd.level();
            counted = trials = 0;
            boolean tookNothing = true;
            // Forty blows, each with a cleared cooldown, full health and no hurt frames; a blow
            // counts as countered when Yuji's Shoulder Throw cooldown rises, and a countered blow
            // must leave his health unchanged.
            for (int j = 0; j < 40; j++) {
                nd.setCooldown(COUNTER, 0);
                npc.setHealth(npc.getMaxHealth());
                Hits.noFrames(npc);
                float hp = npc.getHealth();
                p.attack(npc);
                trials++;
                if (nd.cooldown(COUNTER) > 0) {
                    counted++;
                    tookNothing &= npc.getHealth() == hp;
                }
            }
            // Expected chance is min(0.45, 0.12 + 0.01 × level), e.g. level 20 gives 0.32 and a
            // passing rate of 0.10 to 0.54, and level 40 is capped at 0.45; ±0.22 allows for
            // chance over 40 blows.
            float chance = Math.min(0.45f, 0.12f + 0.01f * npcLevel);
            float rate = (float) counted / trials;
            check("Yuji reads plain blows at about his chance",
                rate > chance - 0.22f && rate < chance + 0.22f,
                String.format("%d/%d = %.2f, chance %.2f (level %d)", counted, trials, rate, chance, npcLevel));
            check("...and takes nothing from a blow he counters", tookNothing, "");
        }));
        // Toji never counters
        step.accept(20, () -> server(p -> {
            clear(p);
            npc = R5AutoTest.npc(p, NpcKind.TOJI, 0, 2, true);
        }));
        step.accept(10, () -> server(p -> {
            SorcererData nd = npc.getData(ModAttachments.SORCERER);
            npc.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 2.5, 180f, 0f);
            int toji = 0;
            // Twenty blows; any rise of Toji's Shoulder Throw cooldown counts as a counter.
            for (int j = 0; j < 20; j++) {
                nd.setCooldown(COUNTER, 0);
                Hits.noFrames(npc);
                p.attack(npc);
                if (nd.cooldown(COUNTER) > 0) toji++;
            }
            check("Toji never Taijutsu-counters (his own reads)", toji == 0, toji + "/20");
        }));

        // NPC Combination: Yuji fighting a sturdy husk up close uses it now and then
        step.accept(20, () -> server(p -> {
            clear(p);
            // The player is moved 8 blocks aside while Yuji is placed at the centre and set on the
            // husk.
            p.connection.teleport(base.getX() + 8.5, base.getY() + 1, base.getZ() + 0.5, 0f, 0f);
            dummy = husk(p, 2.0, false);
            // 1000 health so the husk lasts through the 500-tick watch.
            AttributeInstance hp = dummy.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) hp.setBaseValue(1000);
            dummy.setHealth(1000);
            npc = R5AutoTest.npc(p, NpcKind.YUJI, 0, 0, true);
            npc.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0f, 0f);
            npc.setTarget(dummy);
            seenCombo = 0;
            SorcererData nd = npc.getData(ModAttachments.SORCERER);
            // For 500 ticks, retargets the husk if Yuji loses his target and counts ticks the
            // Combination is on cooldown, so seenCombo counts ticks rather than uses.
            Scheduler.repeat(500, t -> {
                if (!npc.isAlive()) return false;
                if (npc.getTarget() == null && dummy.isAlive()) npc.setTarget(dummy);
                if (nd.cooldown(COMBO) > 0) seenCombo++;
                return true;
            });
        }));
        // Waits out the 500-tick watch before reading the count.
        step.accept(505, () -> {});
        step.accept(2, () -> server(p -> check("NPC Yuji throws Combinations up close",
            seenCombo > 0, seenCombo + " ticks seen on cooldown")));
        step.accept(2, () -> shot.accept("r10_taijutsu_npc"));

        // restore
        step.accept(5, () -> server(p -> {
            clear(p);
            // Invulnerability is turned off and sent to the client before the data is restored.
            p.getAbilities().invulnerable = false;
            p.onUpdateAbilities();
            // Heavenly is reapplied by command first, then the saved tag replaces the data and is
            // synced.
            if (savedHeavenly) R5AutoTest.run(p, "jjk technique @s heavenly");
            p.setData(ModAttachments.SORCERER, SorcererData.fromTag(saved));
            SorcererManager.sync(p);
            p.setHealth(p.getMaxHealth());
            JJK.LOGGER.info("[R10] taijutsu DONE pass={} fail={}", pass, fail);
        }));
    }
}
