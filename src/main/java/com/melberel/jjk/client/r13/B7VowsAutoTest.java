/*
 * Drives a scripted in-game check of binding vow scrolls, the Technique Orb and Throat Medicine in
 * a running client, and logs each result as PASS or FAIL. plan queues every stage through the
 * caller's step consumer as a wait count plus a runnable, so the stages run strictly in order.
 * Server-side work goes through server, which hands over the server player and turns a thrown
 * exception into a failed check. Values measured in one step, such as max CE, max health, food and
 * level, are kept in static fields and compared in later steps. The pass and fail totals are
 * written to the log by the last step.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.Keys;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.econ.EconRegistry;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.item.SukunaFingers;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Awakening;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.vow.TechniqueOrbItem;
import com.melberel.jjk.vow.VowItems;
import com.melberel.jjk.vow.VowScrollItem;
import com.melberel.jjk.vow.VowTerm;
import com.melberel.jjk.vow.Vows;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/** Binding vows and the Technique Orb, tested in a running client. */
public final class B7VowsAutoTest {

    /**
     * Running totals across the whole plan; the final step logs both, so a run's outcome is one
     * log line.
     */
    static int pass, fail;
    /**
     * Counts the outcome and logs it with its detail object, so a failing line shows the measured
     * values next to the expectation.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Wraps a server-side step so an exception is logged and recorded as a failed "step ran" check
     * instead of escaping, which lets the remaining steps still run.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> { try { r.accept(p); } catch (Exception e) {
            JJK.LOGGER.error("[R13] step failed", e);
            check("step ran", false, e.toString()); } });
    }

    static float f0, f1;
    /**
     * Builds a written scroll by storing the term ids, in the given order, as a "terms" string
     * list inside the SEALED component; a stack without that component is what the plan treats as
     * a blank scroll.
     */
    static ItemStack scroll(boolean pact, VowTerm... terms) {
        ItemStack s = new ItemStack(VowItems.BINDING_VOW_SCROLL.get());
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (VowTerm v : terms) l.add(net.minecraft.nbt.StringTag.valueOf(v.id));
        t.put("terms", l);
        s.set(ModItems.SEALED.get(), t);
        return s;
    }

    /**
     * Puts the stack in hot-bar slot 0 and selects that slot, so the stack is the main-hand item
     * that the client's held use key then acts on.
     */
    static void use(ServerPlayer p, ItemStack s) {
        p.getInventory().setItem(0, s); p.getInventory().setSelectedSlot(0); }

    /** Whether holdUntil still holds the use key down. */
    static boolean holding;
    /**
     * Selecting slot 0 on the client as well keeps the client's main hand on the item that use
     * placed on the server.
     */
    static void hold(boolean down) {
        var mc = Minecraft.getInstance();
        if (down) mc.player.getInventory().setSelectedSlot(0);
        key(mc.options.keyUse, down);
    }
    /**
     * Queues 2 + watchdog/2 × 2 + 10 wait units: one press, then a check every 2 units that
     * releases the key once done holds, then a final forced release. With watchdog 160 that is 80
     * checks, and the log line fires only if done never held during them.
     */
    static void holdUntil(BiConsumer<Integer, Runnable> step, Predicate<LocalPlayer> done, int watchdog) {
        step.accept(2, () -> { holding = true; hold(true); });
        for (int i = 0; i < watchdog / 2; i++)
            step.accept(2, () -> { if (holding && done.test(Minecraft.getInstance().player)) { holding = false; hold(false); } });
        step.accept(10, () -> { if (holding) JJK.LOGGER.info("[R13] use key held the whole {} ticks", watchdog); holding = false; hold(false); });
    }

    /** Clears cooldowns and burnout, refills CE, health and food. */
    static void ready(ServerPlayer p) {
        // Clearing cooldowns and burnout and filling CE lets the next cast start from a known
        // state, so a later cooldown or CE reading reflects only that cast.
        SorcererData d = SorcererManager.data(p);
        d.clearCooldowns(); d.setBurnout(0); d.setCe(d.maxCe());
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(5f);
    }

    /**
     * Casts a move directly on the server, skipping key handling, so a step can test a vow's
     * effect on one cast.
     */
    static void press(ServerPlayer p, String tech, String move) {
        Casting.press(p, SorcererManager.data(p), new MoveRef(tech, move), null); }

    /** Moves the mouse onto hot-bar slot {@code slot} of the open inventory
     *  screen, so that slot's tooltip shows. */
    static void hover(int slot) {
        // Sets the mouse position through reflection so that hovering needs no real pointer
        // movement.
        var mc = Minecraft.getInstance();
        try {
            net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> s =
                    (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) mc.gui.screen();
            // leftPos and topPos are the screen's GUI-space origin; field searches superclasses
            // because they are declared on the container screen base class.
            int left = (int) field(s, "leftPos"), top = (int) field(s, "topPos");
            // MouseHandler stores window pixels while slot positions are in GUI-scaled units. For
            // example, with scale 1920/480 = 4, slot 2 sits at x = (left + 16 + 36) × 4.
            double scale = (double) mc.getWindow().getScreenWidth() / mc.getWindow().getGuiScaledWidth();
            var fx = net.minecraft.client.MouseHandler.class.getDeclaredField("xpos");
            var fy = net.minecraft.client.MouseHandler.class.getDeclaredField("ypos");
            fx.setAccessible(true); fy.setAccessible(true);
            // Each hot-bar slot is 18 units wide; the first slot starts 8 in from the left, and
            // the extra 8 aims at the slot's centre.
            fx.set(mc.mouseHandler, (left + 8 + 8 + slot * 18) * scale);
            // The hot-bar row begins 142 units below the top of the inventory background, and the
            // extra 8 aims at the middle of the row.
            fy.set(mc.mouseHandler, (top + 142 + 8) * scale);
        } catch (ReflectiveOperationException e) { check("inventory reflection", false, e); }
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, so the loop walks up to
     * Object and throws only when no class in the chain declares the name.
     */
    static Object field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                var f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignore) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Holds (or releases) a mapping; a press also queues a click. */
    static void key(net.minecraft.client.KeyMapping k, boolean down) {
        // Setting the held state alone would not register a single press, so a press also queues
        // one click; a release only clears the held state.
        net.minecraft.client.KeyMapping.set(k.getKey(), down);
        if (down) net.minecraft.client.KeyMapping.click(k.getKey());
    }

    /** The tooltip lines of one hot-bar item, as plain text. */
    static String tooltip(int slot) {
        var mc = Minecraft.getInstance();
        java.util.List<net.minecraft.network.chat.Component> lines =
                mc.player.getInventory().getItem(slot).getTooltipLines(
                        net.minecraft.world.item.Item.TooltipContext.of(mc.level),
                        mc.player, net.minecraft.world.item.TooltipFlag.Default.NORMAL);
        // The reduce starts from "", so every line, the first included, gets a " | " prefix, as in
        // " | A | B"; the checks only use contains, so the leading separator does no harm.
        return lines.stream().map(net.minecraft.network.chat.Component::getString)
                .reduce("", (a, b) -> a + " | " + b);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        var mc = Minecraft.getInstance();
        // An empty step that gives the world and client time to settle before the first server
        // command.
        step.accept(100, () -> {
        });

        // ---------------------------------------------------------- the stage
        step.accept(40, () -> server(p -> {
            // Fixed noon, stopped time, no mob spawning, clear weather and an empty inventory keep
            // screenshots and counts repeatable.
            R5AutoTest.run(p, "time set 6000");
            R5AutoTest.run(p, "gamerule advance_time false");
            R5AutoTest.run(p, "gamerule spawn_mobs false");
            R5AutoTest.run(p, "weather clear");
            R5AutoTest.run(p, "clear @s");
            // y is one above the highest motion-blocking block, so the stone floor goes at y-1 and
            // a 9×9×4 air box above it clears room around the player.
            int x = p.getBlockX(), z = p.getBlockZ(), y = p.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 1;
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone", x - 4, y - 1, z - 4, x + 4, y - 1, z + 4));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x - 4, y, z - 4, x + 4, y + 3, z + 4));
            stage = new Vec3(x + .5, y, z + .5);
            p.teleportTo(x + .5, y, z + .5);
            p.setGameMode(GameType.SURVIVAL);
            p.removeAllEffects();
            Vows.clear(p);
            SorcererData d = SorcererManager.data(p);
            List<Trait> traits = java.util.List.of(Trait.HEAVY_HITTER);
            // The player gets Cursed Speech and Heavy Hitter as their own trait, which the Sealed
            // Gifts check later expects to be silenced.
            Awakening.grant(p, new java.util.ArrayList<>(java.util.List.of("cursed_speech")),
                    false, traits);
            d.setTraits(traits);
            d.setAllUnlocked(true);
            // Infinite CE is saved, then switched off, so that vow effects on CE are measured
            // against real costs; the last step restores it.
            savedGod = d.infiniteCe();
            d.setInfiniteCe(false);
            SorcererManager.setLevel(p, 20);
            // Five fingers are applied through SukunaFingers, so the max CE and health baselines
            // taken later already include them.
            d.setFingers(5); SukunaFingers.apply(p);
            p.setExperienceLevels(12);
            ready(p);
            // HUD and camera changes run on the client thread through mc.execute, so the
            // screenshots show the first-person HUD.
            mc.execute(() -> {
                if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            });
        }));
        step.accept(10, () -> server(p -> {
            int good = 0, bad = 0;
            for (VowTerm v : VowTerm.values()) {
                if (v.good) good++; else bad++;
            }
            // Counts every VowTerm by its good flag; the totals must be exactly 29 and 31.
            check("29 boons and 31 prices (b19)", good == 29 && bad == 31, good + "/" + bad);
            // A fixed seed makes the 500 rolls the same on each run, so a failure can be
            // reproduced.
            RandomSource r = RandomSource.create(7L);
            boolean ok = true; String sample = "";
            for (int i = 0; i < 500; i++) {
                List<VowTerm> t = Vows.terms(Vows.roll(r));
                long g = t.stream().filter(v -> v.good).count(), b = t.size() - g;
                java.util.HashSet<String> axes = new java.util.HashSet<>();
                for (VowTerm v : t) axes.add(v.axis);
                // A roll fails if it has fewer than 1 or more than 3 boons or prices, if two terms
                // share an axis (fewer distinct axes than terms), or if a term repeats; sample
                // keeps the last failing roll.
                if (g < 1 || g > 3 || b < 1 || b > 3 || axes.size() != t.size()
                        || new java.util.HashSet<>(t).size() != t.size()) { ok = false; sample = t.toString(); }
                if (i < 3) JJK.LOGGER.info("[R13] sample roll {}", t);
            }
            check("500 rolls: 1-3 boons + 1-3 prices, no axis twice", ok, sample);

            // the scroll rate in real vanilla chest loot tables, over many rolls
            var l = p.level();
            // Each row holds a vanilla chest table path and the lower and upper bounds for the
            // share of 600 draws that contain a scroll.
            for (String[] t : new String[][]{{"simple_dungeon", "0.02", "0.10"},
                    {"ancient_city", "0.07", "0.18"}, {"village/village_plains_house", "0.02", "0.10"}}) {
                var table = l.getServer().reloadableRegistries().getLootTable(
                        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                                net.minecraft.resources.Identifier.withDefaultNamespace("chests/" + t[0])));
                int with = 0, written = 0, orbs = 0;
                for (int i = 0; i < 600; i++) {
                    // A chest loot context needs an origin; the player is passed as the optional
                    // looting entity.
                    var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(l)
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                                    net.minecraft.world.phys.Vec3.atCenterOf(net.minecraft.core.BlockPos.ZERO))
                            .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, p)
                            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
                    boolean has = false;
                    for (ItemStack st : table.getRandomItems(params)) {
                        if (st.is(VowItems.BINDING_VOW_SCROLL.get())) {
                            has = true;
                            if (VowScrollItem.contract(st) != null) written++;
                        }
                        if (st.is(VowItems.TECHNIQUE_ORB.get())) orbs++;
                    }
                    if (has) with++;
                }
                // For example, 12 draws with a scroll gives 0.02, which just meets the lower bound
                // for simple_dungeon; 6 gives 0.01 and fails. Any scroll that comes out of a chest
                // with a contract already written fails the check, while orbs are only reported.
                float rate = with / 600f;
                check("chests/" + t[0] + ": scroll rate in range, every scroll blank",
                        rate >= Float.parseFloat(t[1]) && rate <= Float.parseFloat(t[2]) && written == 0,
                        with + "/600 written " + written + " orbs " + orbs);
            }
        }));

        // --------------------------------------------------- the tooltip
        step.accept(5, () -> server(p -> {
            // Slot 0 holds a written scroll with two boons and two prices, and slot 2 a blank one
            // that must stay blank while carried.
            p.getInventory().setItem(0, scroll(false, VowTerm.UNBOUND_TECHNIQUE,
                    VowTerm.BRIMMING_RESERVES, VowTerm.TOLL_OF_HUNGER, VowTerm.FRAIL_BODY));
            p.getInventory().setItem(2, new ItemStack(VowItems.BINDING_VOW_SCROLL.get()));
        }));
        step.accept(20, () -> {
            // Without details the tooltip must list names and a "Hold Shift" hint but not the "no
            // cooldown" detail text.
            String t = tooltip(0);
            check("scroll tooltip: summary, the terms' names + Hold Shift",
                    t.contains("2 boons, 2 prices") && t.contains("Hold Shift")
                            && t.contains("Unbound Technique") && !t.contains("no cooldown"), t);
            // The debugDetails flag stands in for holding Shift, so the full term lines appear
            // without a real key press.
            SorcererScreen.debugDetails = true;
            String s = tooltip(0);
            check("scroll tooltip with Shift: every term", s.contains("Unbound Technique")
                    && s.contains("Toll of Hunger") && s.contains("no cooldown"), s);
            SorcererScreen.debugDetails = false;
            check("a blank scroll stays blank while carried (b13, 13.10)",
                    VowScrollItem.contract(mc.player.getInventory().getItem(2)) == null,
                    mc.player.getInventory().getItem(2).getComponents());
            // Opens the player inventory so that hover can point at slot 0 for the tooltip
            // screenshots.
            mc.gui.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player));
        });
        step.accept(10, () -> hover(0));                              // tooltip appears
        step.accept(8, () -> shot.accept("r13_b7_tooltip"));
        step.accept(2, () -> SorcererScreen.debugDetails = true);
        step.accept(8, () -> shot.accept("r13_b7_tooltip_shift"));
        step.accept(2, () -> { SorcererScreen.debugDetails = false; mc.gui.setScreen(null); });

        // ------------------------------------- reading with the press: read
        step.accept(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Baselines taken before the scroll is read; the Brimming Reserves and Frail Body
            // checks and the post-death restore checks compare against them.
            ce0 = d.maxCe(); maxHp0 = p.getMaxHealth();
            // Unbound Technique (cooldowns) + Brimming Reserves (CE max x1.4)
            // + Toll of Hunger (hunger instead) + Frail Body (-8 max hp)
            use(p, scroll(false, VowTerm.UNBOUND_TECHNIQUE, VowTerm.BRIMMING_RESERVES,
                    VowTerm.TOLL_OF_HUNGER, VowTerm.FRAIL_BODY));
        }));
        step.accept(10, () -> {
        });
        step.accept(2, () -> hold(true));
        step.accept(15, () -> shot.accept("r13_b7_reading"));
        // Reading needs the use key held until the scroll is consumed; an empty main hand marks
        // the end, with up to 160 units allowed.
        holdUntil(step, p -> p.getMainHandItem().isEmpty(), 160);     // the scroll is used up
        step.accept(25, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            check("scroll read: one vow active, the scroll used up",
                    Vows.active(d).size() == 1 && p.getMainHandItem().isEmpty(), Vows.active(d));
            // A tolerance of 1 allows for float rounding; for example, a baseline of 100 must
            // become between 139 and 141.
            check("Brimming Reserves: max CE x1.4",
                    Math.abs(d.maxCe() - ce0 * 1.4f) < 1f, ce0 + " -> " + d.maxCe());
            check("Frail Body: -8 max health",
                    Math.abs(p.getMaxHealth() - (maxHp0 - 8f)) < .01, maxHp0 + " -> " + p.getMaxHealth());
            // the Toll of Hunger, live
            ready(p);
            // Zero saturation makes any hunger cost come straight out of the food level, so a drop
            // in food shows up in the next reading.
            p.getFoodData().setSaturation(0f);
            food0 = p.getFoodData().getFoodLevel();
            press(p, "cursed_speech", "explode");
            JJK.LOGGER.info("[R13] cast explode under Toll of Hunger: CE {} / {}", d.ce(), d.maxCe());
        }));
        step.accept(30, () -> {
        });
        step.accept(10, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            String key = new MoveRef("cursed_speech", "explode").key();
            // Under Toll of Hunger a cast must lower food while CE stays within 0.5 of the
            // maximum.
            check("Toll of Hunger: the stomach paid, CE stays full",
                    p.getFoodData().getFoodLevel() < food0 && d.ce() >= d.maxCe() - .5f,
                    "food " + food0 + " -> " + p.getFoodData().getFoodLevel() + ", CE " + d.ce());
            check("Unbound Technique: no cooldown left",
                    d.cooldown(key) == 0, d.cooldown(key));
            // canBind must accept terms that an active vow already uses, so one scroll's terms can
            // stack on another.
            check("the same scroll again stacks (b19)",
                    Vows.canBind(p, List.of(VowTerm.UNBOUND_TECHNIQUE, VowTerm.FRAIL_BODY)), "");
            // A second scroll with five terms; reading it should give a second active vow with the
            // effects checked below.
            use(p, scroll(false, VowTerm.BORROWED_DEPTHS, VowTerm.NIGHT_EYES,
                    VowTerm.HEAVY_HANDS, VowTerm.SEALED_GIFTS, VowTerm.MARKED));
        }));
        step.accept(10, () -> {
        });                                                           // the gap before holding
        holdUntil(step, p -> p.getMainHandItem().isEmpty(), 160);
        step.accept(10, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            check("two vows active", Vows.active(d).size() == 2, Vows.active(d).size());
            // has reports the lent trait as active while traits, the owned list, lacks its id;
            // Sealed Gifts is the opposite case, owned but inactive.
            check("Borrowed Depths lends Huge Cursed Energy",
                    d.has(Trait.VAST_CURSED_ENERGY) && !d.traits().contains(Trait.VAST_CURSED_ENERGY.id), d.traits());
            check("Sealed Gifts silences your own trait",
                    d.traits().contains(Trait.HEAVY_HITTER.id) && !d.has(Trait.HEAVY_HITTER), d.traits());
            check("Night Eyes / Marked: effects on",
                    p.hasEffect(MobEffects.NIGHT_VISION) && p.hasEffect(MobEffects.GLOWING), p.getActiveEffects());
            net.minecraft.world.entity.ai.attributes.AttributeInstance dmg =
                    p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            // The vow adds a modifier with id vow_damage to attack damage, whose amount must be 3
            // within 0.0001.
            check("Heavy Hands: +3 melee", dmg != null && dmg.getModifier(JJK.id("vow_damage")) != null
                    && Math.abs(dmg.getModifier(JJK.id("vow_damage")).amount() - 3.0) < .0001, dmg == null ? "-" : dmg.getModifiers());
        }));
        step.accept(10, () -> SorcererScreen.openOn("PROGRESS", null));
        step.accept(20, () -> shot.accept("r13_b7_jmenu_vows"));
        step.accept(2, () -> mc.gui.setScreen(null));

        // ----------------------------------- death drops the contract
        step.accept(5, () -> server(p -> NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(p, p.damageSources().generic()))));
        step.accept(30, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // After death, no vow may stay active and the vow mask must be 0, and max health, max
            // CE, effects and Heavy Hitter must be back at their baselines.
            check("death: every vow ended", Vows.active(d).isEmpty() && Vows.mask(d) == 0, Vows.active(d));
            check("death: max health / CE / effects back",
                    Math.abs(p.getMaxHealth() - maxHp0) < .01 && Math.abs(d.maxCe() - ce0) < 1f
                            && !p.hasEffect(MobEffects.NIGHT_VISION) && d.has(Trait.HEAVY_HITTER),
                    p.getMaxHealth() + " " + d.maxCe());
        }));

        // ---------------------------------------- the Technique Orb
        step.accept(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // The player gets Cursed Speech and 6 fingers before pouring, so the check can see
            // both taken out while the level stays the same.
            Vows.grantTechniques(p, List.of("cursed_speech"));
            d.setFingers(6);
            lvl0 = d.level();
            ready(p);
            use(p, new ItemStack(VowItems.TECHNIQUE_ORB.get()));
        }));
        step.accept(10, () -> {
        });
        step.accept(2, () -> hold(true));
        step.accept(36, () -> shot.accept("r13_b7_orb_pouring"));
        // Pouring ends when the main-hand orb reports a stored technique; it is given up to 240
        // units, more than reading a scroll.
        holdUntil(step, p -> !TechniqueOrbItem.stored(p.getMainHandItem()).isEmpty(), 240);
        step.accept(10, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            ItemStack orb = p.getMainHandItem();
            check("orb poured: technique and fingers out, level kept",
                    d.techniqueIds().isEmpty() && d.fingers() == 0 && d.level() == lvl0,
                    d.techniqueIds() + " fingers " + d.fingers());
            check("orb now holds Cursed Speech", TechniqueOrbItem.stored(orb).equals(List.of("cursed_speech")), orb.getHoverName().getString());
            // at grade 3 with Limitless, then eat the filled orb
            d.setAllUnlocked(false);
            // Drops to the grade 3 minimum with unlocks off and gives Limitless, so eating the orb
            // adds a second technique rather than replacing a single one.
            d.setLevel(Grade.GRADE_3.minLevel);
            Vows.grantTechniques(p, List.of("limitless"));
            check("an orb's technique: the player has Limitless now",
                    d.techniqueIds().equals(List.of("limitless")), d.techniqueIds());
            use(p, orb);
        }));
        step.accept(10, () -> {
        });
        step.accept(2, () -> hold(true));
        step.accept(25, () -> shot.accept("r13_b7_orb_eating"));
        holdUntil(step, p -> p.getMainHandItem().isEmpty(), 160);
        step.accept(10, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // The order matters: the existing Limitless must stay first, with the eaten Cursed
            // Speech after it.
            check("orb eaten: both techniques", d.techniqueIds().equals(List.of("limitless", "cursed_speech"))
                    && p.getMainHandItem().isEmpty(), d.techniqueIds());
            // any preset key holding a Cursed Speech move
            boolean keys = false;
            // keys is computed before setSlot places a move by hand, so it reflects only what
            // eating the orb assigned, across every preset's four slots.
            for (int ps = 0; ps < d.presetCount(); ps++) for (int s = 0; s < 4; s++) {
                MoveRef ref = d.slot(ps, s);
                if (ref != null && ref.tech().equals("cursed_speech")) keys = true;
            }
            JJK.LOGGER.info("[R13] info move sets: {}", d.presetCount());
            JJK.LOGGER.info("[R13] keys: {} {} {} {}", d.slot(0), d.slot(1), d.slot(2), d.slot(3));
            check("moves of both techniques exist (allMoves)",
                    d.allMoves().stream().anyMatch(r -> r.tech().equals("cursed_speech"))
                    && d.allMoves().stream().anyMatch(r -> r.tech().equals("limitless")), d.allMoves().size());
            // put a Cursed Speech move on key 3 and press it
            ready(p);
            // The move is put on key index 3 and synced before the press so the action uses the
            // new slot.
            d.setSlot(3, new MoveRef("cursed_speech", "dont_move"));
            SorcererManager.sync(p);
            // A press followed by a release; a cooldown above 0 afterwards shows the move was
            // actually cast.
            SorcererManager.onAction(p, 0, 3, true);
            SorcererManager.onAction(p, 0, 3, false);
            check("the orb's technique was put on free keys", keys, d.slot(0)+" "+d.slot(1)+" "+d.slot(2)+" "+d.slot(3));
            check("a key casts the orb's technique",
                    d.cooldown(new MoveRef("cursed_speech", "dont_move").key()) > 0,
                    d.cooldown(new MoveRef("cursed_speech", "dont_move").key()));
            // Restores unlocks and the level recorded before pouring, so later steps run on the
            // earlier progression.
            d.setAllUnlocked(true);
            d.setLevel(lvl0);
        }));
        step.accept(20, () -> shot.accept("r13_b7_two_techniques_hud"));
        step.accept(5, () -> SorcererScreen.openOn("MOVES", null));
        step.accept(20, () -> shot.accept("r13_b7_jmenu_moves"));
        step.accept(5, () -> SorcererScreen.openOn("PROGRESS", null));
        step.accept(15, () -> shot.accept("r13_b7_jmenu_progress"));
        step.accept(2, () -> mc.gui.setScreen(null));

        // ------------------------------------- the wheel
        step.accept(8, () -> key(Keys.WHEEL, true));
        step.accept(12, () -> shot.accept("r13_b7_wheel"));
        step.accept(3, () -> key(Keys.WHEEL, false));

        // ----------------------------- a raid boss drops an orb
        step.accept(10, () -> server(p -> {
            // Clearing the inventory first makes the orb count below equal the number of orbs
            // dropped by this one death.
            R5AutoTest.run(p, "clear @s");
            var u = ModEntities.spirit(SpiritKind.TEKE_TEKE)
                    .create(p.level(), EntitySpawnReason.COMMAND);
            u.snapTo(p.getX() + 20, p.getY(), p.getZ(), 0, 0);
            p.level().addFreshEntity(u);
            // force the drop chance to 1 for this death, then restore it
            double was = Config.ORB_RAID_BOSS.get();
            Config.ORB_RAID_BOSS.set(1.0);
            // A player-attack damage source makes the player the killer who should receive the
            // orb.
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(
                    u, p.damageSources().playerAttack(p)));
            Config.ORB_RAID_BOSS.set(was);
            int orbs = p.getInventory().countItem(VowItems.TECHNIQUE_ORB.get());
            check("a raid boss's death: an empty Technique Orb to its killer", orbs == 1, orbs);
            // The spirit never really died, since only the event was posted, so it is removed by
            // hand.
            u.discard();
        }));

        // ---------------------------------- crafting: items, the menu, the brew
        step.accept(5, () -> {
            // Tab contents are built lazily; rebuilding with the operator flag on fills them so
            // their display items can be searched.
            net.minecraft.world.item.CreativeModeTabs.tryRebuildTabContents(
                    mc.player.connection.enabledFeatures(), true, mc.level.registryAccess());
            var tabs = net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB;
            var food = tabs.getValue(net.minecraft.world.item.CreativeModeTabs.FOOD_AND_DRINKS);
            check("Throat Medicine (the inhaler) in vanilla's Food & Drinks tab",
                    food.getDisplayItems().stream().anyMatch(st -> st.is(EconRegistry.THROAT_MEDICINE.get())),
                    food.getDisplayItems().size());
            var main = tabs.getValue(JJK.id("main"));
            // Exactly one scroll stack must be in the mod's tab, along with at least one orb.
            check("scroll and orb in the mod's tab (b19: no pact)",
                    main.getDisplayItems().stream().filter(st -> st.is(VowItems.BINDING_VOW_SCROLL.get())).count() == 1
                    && main.getDisplayItems().stream().anyMatch(st -> st.is(VowItems.TECHNIQUE_ORB.get())),
                    main.getDisplayItems().size());
        });
        // no brewing recipe from awkward potion + honey, but a crafting recipe
        step.accept(40, () -> server(p -> {
            net.minecraft.world.item.crafting.RecipeManager rm = p.level().getServer().getRecipeManager();
            // An awkward potion with honey must match no brewing recipe, while the crafting recipe
            // key must exist.
            var in = new net.minecraft.world.item.crafting.BrewingInput(
                    net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                            net.minecraft.world.item.Items.POTION, net.minecraft.world.item.alchemy.Potions.AWKWARD),
                    new ItemStack(net.minecraft.world.item.Items.HONEY_BOTTLE));
            java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.BrewingRecipe>> r =
                    rm.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.BREWING, in, p.level());
            java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<?>> crafted = rm.byKey(
                    net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.RECIPE,
                            JJK.id("throat_medicine")));
            check("Throat Medicine is crafted (inhaler), no longer brewed",
                    r.isEmpty() && crafted.isPresent(), r.isPresent() + " " + crafted.isPresent());
            // the effect, end to end: no medicine -> backlash; medicine -> none
            Vows.stripTechnique(p, false);
            Vows.grantTechniques(p, List.of("cursed_speech"));
            SorcererManager.data(p).setInfiniteCe(true);
            ready(p);
            // Food 16 with no saturation keeps food-based healing low, so a drop in health reads
            // as backlash.
            p.getFoodData().setFoodLevel(16); p.getFoodData().setSaturation(0);
            hp0 = p.getHealth();
            press(p, "cursed_speech", "explode");
        }));
        step.accept(40, () -> server(p -> {
            check("no medicine: the backlash hurts", p.getHealth() < hp0 - .5f, hp0 + " -> " + p.getHealth());
            ready(p);
            p.removeAllEffects();
            p.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(EconRegistry.THROAT_MEDICINE.get()));
            p.getMainHandItem().use(p.level(), p, InteractionHand.MAIN_HAND);
            p.getFoodData().setFoodLevel(16); p.getFoodData().setSaturation(0);
            var e = p.getEffect(com.melberel.jjk.econ.effect.CursedEffects.THROAT_MEDICINE);
            // 30 seconds is 600 ticks; the lower bound of 580 allows for the ticks that pass
            // before the reading.
            check("Throat Medicine: the effect, 30 s", e != null && e.getDuration() > 580 && e.getDuration() <= 600, e);
            hp0 = p.getHealth();
            press(p, "cursed_speech", "explode");
        }));
        step.accept(40, () -> server(p -> {
            // Unchanged health together with a set cooldown shows that the cast happened and the
            // medicine blocked the backlash.
            check("with Throat Medicine: no backlash (the word was spoken)",
                    p.getHealth() >= hp0 - .01f
                    && SorcererManager.data(p).cooldown(new MoveRef("cursed_speech", "explode").key()) > 0,
                    hp0 + " -> " + p.getHealth());
        }));
        step.accept(5, () -> mc.gui.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player)));
        // The inventory screen shows active effects, so this screenshot captures the Throat
        // Medicine indicator.
        step.accept(20, () -> shot.accept("r13_b7_throat_effect")); // the inventory's effect indicator
        step.accept(2, () -> mc.gui.setScreen(null));
        step.accept(5, () -> server(p -> {
            // Restores the infinite-CE setting saved at the start, then logs the final totals.
            SorcererManager.data(p).setInfiniteCe(savedGod);
            JJK.LOGGER.info("[R13] b7_vows DONE pass={} fail={}", pass, fail);
        }));
    }

    // ------------------------------------------------ shared between steps
    static boolean savedGod;
    /**
     * Floor centre of the built stage, set when the stage is built.
     */
    static Vec3 stage;
    /**
     * Baselines taken before reading the first scroll (ce0, maxHp0) and before each backlash cast
     * (hp0).
     */
    static float ce0, maxHp0, hp0;
    /**
     * The level before pouring and the food level before the Toll of Hunger cast.
     */
    static int lvl0, food0;

    /**
     * Only static members; no instances are made.
     */
    private B7VowsAutoTest() {}
}
