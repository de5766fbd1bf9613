/*
 * Runs a scripted self-test of the mod's weapons. plan hands an ordered series of (count, action)
 * pairs to a scheduler supplied by the caller. Each action works either on the server player
 * through server() or on the client's camera and key state directly. Every assertion goes through
 * check, which adds to static pass/fail totals and logs an [R10] line, and the last step logs the
 * totals. Steps pass state to each other through static fields (base, the three targets, their
 * saved health values and the rope's damage), so a setup step must stay ahead of the steps that
 * read what it stored.
 */
package com.melberel.jjk.client.r10;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.client.ClientFlight;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gear.FlailRenderer;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.gear.NewShadow;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Self-test - the new cursed tools, their registration and loot, how every weapon renders in
 * hand and on the hotbar, the new abilities, and that flail chains hang free of blocks.
 */
public final class WeaponsAutoTest {

    /**
     * Origin of every placement in the test, four blocks above the reset position. It stays null
     * until the floor step assigns it, and home and the pit step dereference it, so they must run
     * after that step.
     */
    static net.minecraft.core.BlockPos base;

    /**
     * Running totals over the whole run. Nothing here resets them, so calling plan a second time
     * adds to the first run's counts.
     */
    static int pass;
    static int fail;

    /**
     * Every assertion funnels through here: it bumps exactly one counter and logs PASS or FAIL
     * with the label, and the detail fills the last placeholder.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Passes the action to R5AutoTest.server. Any Exception thrown inside is logged and recorded
     * as one failed check instead of escaping, so one broken step still leaves a visible failure
     * in the totals.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R10] weapons step failed", e);
                check("weapons step ran", false, e.toString());
            }
        });
    }

    /**
     * The five tools that the registration, creative-tab, cursed-tool and moveset loops walk over.
     * ALL lists them again after the eight older weapons.
     */
    static final String[] NEW = {"slaughter_demon", "black_rope", "miwa_katana",
            "kusakabe_katana", "momo_broom"};

    /** Every weapon, photographed from behind and in front. */
    static final String[] ALL = {"inverted_spear_of_heaven", "playful_cloud", "split_soul_katana",
            "chain_of_a_thousand_miles", "dragon_bone", "yuta_katana", "nanami_blade", "haruta_sword",
            "slaughter_demon", "black_rope", "miwa_katana", "kusakabe_katana", "momo_broom"};

    static Item item(String id) {
        // Resolves an id in the mod's namespace. The registration check treats both a null result
        // and air as missing.
        return BuiltInRegistries.ITEM.getValue(JJK.id(id));
    }

    /** Puts the item in the main hand and empties the off hand. */
    static void hold(ServerPlayer p, String id) {
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item(id)));
        // The off hand is cleared so that only the named item is equipped for the following shot
        // or hit.
        p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    /**
     * Puts the sorcerer data into one fixed baseline, with awakened as the only variable: level
     * 20, only divergent_fist, not heavenly, finite CE at its maximum and flight not unlocked. It
     * then syncs and heals the player, so hits or drains from an earlier test don't carry over.
     */
    static void sorcerer(ServerPlayer p, boolean awakened) {
        SorcererData d = SorcererManager.data(p);
        d.setAwakened(awakened);
        d.setHeavenly(false);
        d.setInfiniteCe(false);
        d.setLevel(20);
        d.setTechniques(List.of("divergent_fist"));
        d.setFlightUnlocked(false);
        d.setCe(d.maxCe());
        SorcererManager.sync(p);
        p.setHealth(p.getMaxHealth());
    }

    static void home(ServerPlayer p) {
        // Kills every non-player entity within 60 blocks first, so targets and curses from the
        // previous test can't stand in the next test's area or take its hits.
        R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
        // The +0.5 offsets centre the player on the block above base. Yaw 0 looks along +Z, and
        // pitch 5 tilts the view slightly down.
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0.0f, 5.0f);
    }

    /**
     * Spawns a target dx/dz blocks from the player at the player's height. Because home leaves the
     * player facing +Z, a positive dz puts the target in front, and yaw 180 turns it back toward
     * the player.
     */
    static LivingEntity mob(ServerPlayer p, net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type,
                                    double dx, double dz) {
        net.minecraft.world.entity.Mob m = type.create(p.level(), EntitySpawnReason.COMMAND);
        m.snapTo(p.getX() + dx, p.getY(), p.getZ() + dz, 180.0f, 0.0f);
        // With no AI and persistence set, the target stays where it was placed and doesn't despawn
        // between the setup step and the check step.
        m.setNoAi(true);
        m.setPersistenceRequired();
        // At noon a zombie without a helmet catches fire in daylight. The helmet keeps burn damage
        // from lowering health, which would otherwise pass a "was cut" check or fail a "wasn't
        // cut" one on its own.
        m.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        p.level().addFreshEntity(m);
        return m;
    }

    /** Presses or releases the use key. */
    static void useKey(boolean down) {
        // Sets the client's own key state, so the normal client input path starts or stops using
        // the held item. Every press in plan is matched by a later release, so use doesn't leak
        // into the next test.
        net.minecraft.client.KeyMapping.set(Minecraft.getInstance().options.keyUse.getKey(), down);
    }

    /** Forces the camera type. */
    static void camera(CameraType t) {
        Minecraft.getInstance().options.setCameraType(t);
    }

    /** No node of {@code id}'s hang sits inside a block (and, with {@code reach}, none strays past its rest length). */
    static void nodesFree(String what, String id, boolean reach) {
        // Reads the renderer's simulated nodes for one hang. It counts the nodes that sit inside a
        // block and tracks the largest distance of any node from the first node.
        java.util.List<Vec3> n = FlailRenderer.debugNodes(id);
        int inside = 0;
        double far = 0.0;
        for (Vec3 v : n) {
            if (FlailRenderer.debugInside(v)) inside++;
            if (!n.isEmpty()) far = Math.max(far, v.distanceTo(n.getFirst()));
        }
        double rest = FlailRenderer.debugRest(id);
        // With reach, no node may be farther from the first one than the rest length (5% + 0.05 slack)
        boolean ok = !n.isEmpty() && inside == 0 && (!reach || far <= rest * 1.05 + 0.05);
        check(what, ok, String.format("%d nodes, %d inside, farthest %.2f / rest %.2f",
                n.size(), inside, far, rest));
    }

    /**
     * Only queues the run; every lambda executes later, when the caller plays that step. The count
     * in each pair is what the comments treat as settle time, and screenshots are requested by
     * name through shot. The enhanced-for variables captured below are effectively final, so each
     * queued lambda keeps its own tool and view.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // --- Settle ---
        step.accept(60, () -> {});

        // --- Test floor above the reset position ---
        step.accept(20, () -> server(p -> {
            // Uses DevAutoTest.resetPos when it is set and falls back to where the player stands,
            // then lifts that point four blocks. The same origin is copied into R5AutoTest.base
            // before R5AutoTest.floor runs.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            // Survival matters for later checks. In creative the player can fly regardless and
            // items take no durability damage, so the broom flight and rope fray checks would
            // prove nothing.
            p.setGameMode(GameType.SURVIVAL);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "difficulty normal");
            home(p);
            sorcerer(p, true);
        }));

        // --- The five new tools: registered, in the creative tab, cursed tools, their grades, and
        // Black Rope frays instead of being unbreakable ---
        step.accept(2, () -> server(p -> {
            // Builds the tab's item list by handing Gear.creativeTab an Output that records the
            // item of each stack. contains then compares those items by identity.
            java.util.List<Item> tab = new java.util.ArrayList<>();
            Gear.creativeTab(new CreativeModeTab.Output() {
                @Override public void accept(ItemStack stack, CreativeModeTab.TabVisibility v) {
                    tab.add(stack.getItem());
                }
            });
            for (String id : NEW) {
                Item it = item(id);
                check("registered: " + id, it != null && it != Items.AIR, it);
                // The detail logs the tab's size, so a failure shows whether the tab was empty or
                // was only missing this tool.
                check("in the creative tab: " + id, tab.contains(it), tab.size());
                check("a cursed tool: " + id, Gear.isAnyCursedTool(new ItemStack(it)), id);
            }
            // The test expects isCursedTool to hold for special grade only, while isAnyCursedTool
            // above also accepts graded tools. Black Rope must pass the stricter test and the
            // other four must fail it.
            check("Black Rope is special grade", Gear.isCursedTool(new ItemStack(item("black_rope"))), "");
            boolean graded = true;
            for (String id : new String[]{"slaughter_demon", "miwa_katana", "kusakabe_katana", "momo_broom"}) {
                // Once any one of the four counts as special grade, &= keeps graded false.
                graded &= !Gear.isCursedTool(new ItemStack(item(id)));
            }
            check("the other four are graded, not special grade", graded, "");
            ItemStack rope = new ItemStack(item("black_rope"));
            // Black Rope must be damageable with exactly 150 max damage. Only Slaughter Demon is
            // sampled for the check that graded tools are undamageable.
            check("Black Rope frays (150 uses, damageable)",
                    rope.isDamageableItem() && rope.getMaxDamage() == 150, rope.getMaxDamage());
            check("the graded tools never break", !new ItemStack(item("slaughter_demon")).isDamageableItem(), "");
        }));

        // --- All five get Better Combat movesets with three attacks ---
        step.accept(2, () -> server(p -> {
            // Each moveset is read from the server's resource manager as
            // weapon_attributes/<id>.json, and attributes.attacks is counted. attacks stays -1
            // when the file can't be opened or lacks that path, so the detail tells a missing file
            // apart from a wrong count.
            var rm = p.level().getServer().getResourceManager();
            for (String id : NEW) {
                int attacks = -1;
                try (java.io.BufferedReader r = rm.openAsReader(
                        JJK.id("weapon_attributes/" + id + ".json"))) {
                    var o = com.google.gson.JsonParser.parseReader(r).getAsJsonObject();
                    attacks = o.getAsJsonObject("attributes").getAsJsonArray("attacks").size();
                } catch (Exception e) {
                    JJK.LOGGER.error("[R10] weapon_attributes {}", id, e);
                }
                check("Better Combat moveset: " + id, attacks == 3, attacks);
            }
            // The loot modifiers name items that actually exist
            for (String f : new String[]{"rare_tools_world", "rare_tool_slaughter_demon",
                    "rare_tool_black_rope", "rare_tools_new_shadow"}) {
                // These files are read from the classpath, not the resource manager. Every pool
                // entry must parse as an identifier and be registered. A missing file, a parse
                // error or an empty pool makes the check fail. Because n is counted before each
                // lookup, an error partway through a pool also leaves ok below n.
                int ok = 0, n = 0;
                try (java.io.InputStream in = WeaponsAutoTest.class.getResourceAsStream(
                        "/data/jjk/loot_modifiers/" + f + ".json")) {
                    var o = com.google.gson.JsonParser.parseReader(
                            new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                    for (var e : o.getAsJsonArray("pool")) {
                        n++;
                        if (BuiltInRegistries.ITEM.containsKey(Identifier.parse(e.getAsString()))) ok++;
                    }
                } catch (Exception e) {
                    JJK.LOGGER.error("[R10] loot {}", f, e);
                }
                check("loot modifier " + f + " has a valid pool", n > 0 && ok == n, ok + "/" + n);
            }
            // op_weapons may only roll special grade tools other than Black Rope, or Nanami's and
            // Haruta's blades
            boolean onlySpecial = true;
            // Makes 200 rolls of OpWeaponLootModifier.make with the player's random and 0f as the
            // third argument. A single roll outside the allowed set turns onlySpecial false for
            // the rest of the loop.
            net.minecraft.util.RandomSource rnd = p.getRandom();
            for (int i = 0; i < 200; i++) {
                ItemStack s = com.melberel.jjk.econ.OpWeaponLootModifier.make(p.level().registryAccess(), rnd, 0f);
                onlySpecial &= (Gear.isCursedTool(s) && !Gear.isBlackRope(s)) || s.is(Gear.NANAMI_BLADE.get())
                        || s.is(Gear.HARUTA_SWORD.get());
            }
            check("op_weapons still rolls only the eight old tools (6 special grade + Nanami's / Haruta's)",
                    onlySpecial, "");
        }));

        // --- The hang tools: nothing inside the floor right after equipping, in third and first
        // person, then a forced bury that must climb back out ---
        for (String flail : new String[]{"chain_of_a_thousand_miles", "playful_cloud", "black_rope"}) {
            for (CameraType view : new CameraType[]{CameraType.THIRD_PERSON_BACK, CameraType.FIRST_PERSON}) {
                String v = view == CameraType.FIRST_PERSON ? "1st person" : "3rd person";
                step.accept(5, () -> {
                    camera(view);
                    server(p -> {
                        home(p);
                        // Emptying the hand first makes the equip two steps later a fresh one,
                        // instead of continuing the hold from the previous view.
                        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    });
                });
                step.accept(40, () -> {}); // let it settle
                step.accept(3, () -> server(p -> hold(p, flail)));
                step.accept(2, () -> nodesFree(flail
                        + ": nothing inside the floor right after equipping (" + v + ")", flail, false));
            }
            step.accept(5, () -> camera(CameraType.THIRD_PERSON_BACK));
            step.accept(25, () -> FlailRenderer.debugBury(flail, 0.6)); // sink it 0.6 into the floor
            step.accept(6, () -> {}); // a few frames to settle
            step.accept(2, () -> nodesFree(flail + ": forced 0.6 into the floor, it climbs back out", flail, true));
            step.accept(2, () -> shot.accept("r10_weapons_hang_" + flail));
        }

        // --- The chain carried into a pit ---
        step.accept(5, () -> server(p -> {
            home(p);
            // The pit spans x+7 to x+9 and z−1 to z+1 on base's layer, the one home stands on,
            // with bedrock one block below. A teleport to x+8.5 at base's Y therefore lands the
            // player in the pit's centre on the bedrock, 8 blocks from the home spot at x+0.5.
            int x = base.getX(), y = base.getY(), z = base.getZ();
            // a 3x3 hole one block deep with a bedrock bottom
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x + 7, y, z - 1, x + 9, y, z + 1));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:bedrock",
                    x + 7, y - 1, z - 1, x + 9, y - 1, z + 1));
            hold(p, "chain_of_a_thousand_miles");
        }));
        // Jump 8 blocks over into the pit
        step.accept(25, () -> server(p ->
                p.connection.teleport(base.getX() + 8.5, base.getY(), base.getZ() + 0.5, 0.0f, 5.0f)));
        step.accept(4, () -> {});
        // Reach is off here: only overlap with blocks counts right after the jump.
        step.accept(2, () -> nodesFree("chain: anchor jumped 8 blocks into a pit - nothing inside a block",
                "chain_of_a_thousand_miles", false));
        step.accept(2, () -> shot.accept("r10_weapons_pit_chain"));

        // --- Every weapon, back + front view ---
        for (String id : ALL) {
            // Each weapon gets a cleared area and a fresh hold before both camera views are shot.
            step.accept(4, () -> server(p -> {
                home(p);
                hold(p, id);
            }));
            step.accept(30, () -> camera(CameraType.THIRD_PERSON_BACK));
            step.accept(2, () -> shot.accept("r10_weapons_" + id + "_back"));
            step.accept(30, () -> camera(CameraType.THIRD_PERSON_FRONT));
            step.accept(2, () -> shot.accept("r10_weapons_" + id + "_front"));
            // Dragon Bone also gets its tail's hang checked, under the node id dragon_bone_tail_l.
            if (id.equals("dragon_bone")) {
                step.accept(2, () -> nodesFree("Dragon-Bone's ribbon tail hangs on physics",
                        "dragon_bone_tail_l", false));
            }
        }

        // --- Two full hotbars of weapons, in first person ---
        step.accept(5, () -> {
            camera(CameraType.FIRST_PERSON);
            server(p -> {
                home(p);
                var inv = p.getInventory();
                // Nine ids, one per hotbar slot; the loop below reads exactly nine, so the array
                // must keep that length.
                String[] bar = {"minecraft:diamond_sword", "jjk:slaughter_demon", "jjk:black_rope",
                        "jjk:miwa_katana", "jjk:kusakabe_katana", "jjk:momo_broom", "minecraft:trident",
                        "jjk:yuta_katana", "jjk:dragon_bone"};
                for (int i = 0; i < 9; i++) {
                    inv.setItem(i, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(bar[i]))));
                }
                // Selecting the slot on the server is paired with the held-slot packet, which
                // makes the client select slot 8 too, so the first-person shot shows that item.
                inv.setSelectedSlot(8);
                p.connection.send(new net.minecraft.network.protocol.game
                        .ClientboundSetHeldSlotPacket(8));
            });
        });
        step.accept(15, () -> shot.accept("r10_weapons_hotbar_a"));
        step.accept(5, () -> server(p -> {
            var inv = p.getInventory();
            String[] bar = {"minecraft:iron_sword", "jjk:inverted_spear_of_heaven", "jjk:playful_cloud",
                    "jjk:split_soul_katana", "jjk:chain_of_a_thousand_miles", "jjk:nanami_blade",
                    "jjk:haruta_sword", "minecraft:mace", "minecraft:lead"};
            for (int i = 0; i < 9; i++) {
                inv.setItem(i, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(bar[i]))));
            }
            // Slot 0 this time, again pushed to the client with the packet.
            inv.setSelectedSlot(0);
            p.connection.send(new net.minecraft.network.protocol.game
                    .ClientboundSetHeldSlotPacket(0));
        }));
        step.accept(15, () -> shot.accept("r10_weapons_hotbar_b"));

        // --- Track each new ability ---
        step.accept(5, () -> { // back to the third person for the abilities
            camera(CameraType.THIRD_PERSON_BACK);
            // Clearing the inventory removes both hotbars before the ability tests equip single
            // items.
            server(p -> p.getInventory().clearContent());
        });

        // Slaughter Demon: plain damage on a zombie, at least x2.6 on a curse, and x1.25 more
        // again in the hands of an unawakened wielder.
        step.accept(5, () -> server(p -> {
            home(p);
            sorcerer(p, true);
            hold(p, "slaughter_demon");
            // The zombie stands three blocks ahead and the curse at (2, 3). The curse is cast to
            // Mob below so that its AI can be turned off.
            primaryTarget = mob(p, EntityTypes.ZOMBIE, 0, 3);
            secondaryTarget = R5AutoTest.curse(p, SpiritKind.FLY_HEAD, 2, 3);
            ((net.minecraft.world.entity.Mob) secondaryTarget).setNoAi(true);
        }));
        step.accept(3, () -> server(p -> {
            DamageSource src = p.damageSources().playerAttack(p);
            // onHit is called directly with a base of 10, not through a swing. The zombie must get
            // back 10 within 0.01, and the curse at least 25.99, which is 10 × 1.3 × 2 = 26 less a
            // rounding margin.
            float z = CursedWeapons.onHit(p, primaryTarget, src, 10.0f);
            check("Slaughter Demon vs a zombie: plain damage", Math.abs(z - 10.0f) < 0.01f, z);
            float cu = CursedWeapons.onHit(p, secondaryTarget, src, 10.0f);
            check("Slaughter Demon vs a curse: x1.3 x2 (v1.0.2 b9: graded bane 1.5 -> 1.3)",
                    cu >= 25.99f, cu);
            // An unawakened wielder: the extra bonus joins the chain
            sorcerer(p, false);
            float cu2 = CursedWeapons.onHit(p, secondaryTarget, src, 10.0f);
            check("...x1.25 more in hands with no cursed energy", cu2 >= cu * 1.25f - 0.01f, cu2);
            sorcerer(p, true);
        }));

        // Black Rope: goes through Gojo's Infinity, severs the technique, pulls CE out, and frays
        // 2 uses per hit.
        step.accept(5, () -> server(p -> {
            home(p);
            hold(p, "black_rope");
            // A Gojo NPC three blocks ahead; its SORCERER attachment supplies the CE readings
            // below.
            primaryTarget = R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.GOJO, 0, 3, false);
        }));
        step.accept(5, () -> server(p -> {
            DamageSource src = p.damageSources().playerAttack(p);
            // piercesInfinity receives only the damage source, so this checks the source built
            // from a player attack.
            check("Black Rope goes through Infinity", CursedWeapons.piercesInfinity(src), "");
            // rope is the live main-hand stack. The fray checks read it after onHit, so they see
            // damage only if the hit changes this same stack.
            net.minecraft.world.item.ItemStack rope = p.getMainHandItem();
            ropeDamageBefore = rope.getDamageValue();
            // CE is read from the target's SORCERER attachment before and after one hit with a
            // base of 4. A target flagged with infinite CE passes the drain check without any
            // drop.
            float ce0 = primaryTarget.getData(ModAttachments.SORCERER).ce();
            CursedWeapons.onHit(p, primaryTarget, src, 4.0f);
            float ce1 = primaryTarget.getData(ModAttachments.SORCERER).ce();
            check("Black Rope unravels the technique (severed)",
                    CursedWeapons.isSevered(primaryTarget), "");
            check("...and pulls cursed energy loose", ce1 < ce0
                    || primaryTarget.getData(ModAttachments.SORCERER).infiniteCe(),
                    ce0 + " -> " + ce1);
            check("...and the rope frays (+2)", rope.getDamageValue() == ropeDamageBefore + 2,
                    ropeDamageBefore + " -> " + rope.getDamageValue());
            // A second hit inside the cooldown must not fray the rope again
            int d1 = rope.getDamageValue();
            CursedWeapons.onHit(p, primaryTarget, src, 4.0f);
            check("a second hit inside the cooldown doesn't unravel again",
                    rope.getDamageValue() == d1, d1 + " -> " + rope.getDamageValue());
        }));

        // Miwa's Simple Domain: raised while use is held; it cuts the zombie inside, spares the
        // one outside and the villager, and keeps a domain's sure-hit off the wielder.
        step.accept(5, () -> server(p -> {
            home(p);
            sorcerer(p, true);
            hold(p, "miwa_katana");
            // Zombies stand 1.8 ahead and 3.5 behind, and a villager 1.5 to the side. For every
            // check to pass, the domain must reach past 1.8 but not to 3.5, and must leave the
            // villager uncut.
            primaryTarget = mob(p, EntityTypes.ZOMBIE, 0, 1.8);    // inside
            secondaryTarget = mob(p, EntityTypes.ZOMBIE, 0, -3.5); // outside
            tertiaryTarget = mob(p, EntityTypes.VILLAGER, 1.5, 0); // inside, must be left alone
            primaryTargetHealth = primaryTarget.getHealth();
            secondaryTargetHealth = secondaryTarget.getHealth();
            tertiaryTargetHealth = tertiaryTarget.getHealth();
        }));
        // Use is pressed for the wind-up and stays down through the cut checks until it is
        // released further on.
        step.accept(20, () -> useKey(true)); // hold use
        step.accept(2, () -> server(p -> {
            var mc = net.minecraft.client.Minecraft.getInstance();
            // The long detail bundles the server and client hands, the selected slots,
            // NewShadowKatanaItem.able, the open screen and the hit result. A failure then shows
            // whether use never reached the item or the item refused it.
            check("Miwa's katana: the Simple Domain is up after the wind-up", NewShadow.active(p),
                    "using " + p.isUsingItem() + " server hand " + p.getMainHandItem()
                            + " slot " + p.getInventory().getSelectedSlot()
                            + " / client hand " + (mc.player == null ? "-"
                            : mc.player.getMainHandItem() + " slot " + mc.player.getInventory().getSelectedSlot())
                            + " able " + com.melberel.jjk.gear.NewShadowKatanaItem.able(p)
                            + " screen " + mc.gui.screen()
                            + " hit " + (mc.hitResult == null ? "-" : mc.hitResult.getType()));
            // DomainManager.affects is given null as its first argument. It must report false
            // while the domain is up and true after the release.
            check("a domain's sure-hit can't reach them", !com.melberel.jjk.domain.DomainManager.affects(null, p), "");
        }));
        step.accept(10, () -> camera(CameraType.THIRD_PERSON_FRONT));
        step.accept(2, () -> shot.accept("r10_weapons_miwa_simple_domain"));
        step.accept(20, () -> {}); // give it time to cut
        step.accept(2, () -> server(p -> {
            // These comparisons use the health saved in the setup step. The >= checks on the
            // spared targets allow no damage at all, so burning or a stray hit fails them.
            check("the zombie that stepped inside (1.8) was cut",
                    primaryTarget.getHealth() < primaryTargetHealth, primaryTargetHealth + " -> " + primaryTarget.getHealth());
            check("the one outside (3.5) wasn't", secondaryTarget.getHealth() >= secondaryTargetHealth,
                    secondaryTargetHealth + " -> " + secondaryTarget.getHealth());
            check("the villager inside was never cut",
                    tertiaryTarget.getHealth() >= tertiaryTargetHealth,
                    tertiaryTargetHealth + " -> " + tertiaryTarget.getHealth());
        }));
        // Releasing use lowers the Simple Domain
        step.accept(5, () -> useKey(false));
        step.accept(2, () -> server(p -> {
            check("letting go lowers it", !NewShadow.active(p), "");
            check("the sure-hit reaches them again",
                    com.melberel.jjk.domain.DomainManager.affects(null, p), "");
        }));

        // Kusakabe's katana: cuts intruders on both sides and drains the wielder's CE while held.
        step.accept(5, () -> server(p -> {
            home(p);
            sorcerer(p, true);
            hold(p, "kusakabe_katana");
            primaryTarget = mob(p, EntityTypes.ZOMBIE, 0, 2.0);
            secondaryTarget = mob(p, EntityTypes.ZOMBIE, 0, -2.0);
            primaryTargetHealth = primaryTarget.getHealth();
            secondaryTargetHealth = secondaryTarget.getHealth();
            SorcererData d = SorcererManager.data(p);
            // CE is halved so that both a drain and any regeneration toward the maximum would show
            // up as a change.
            d.setCe(d.maxCe() * 0.5f);
            SorcererManager.sync(p);
        }));
        // Use is pressed here; the next step takes its CE snapshot after the field has had time to
        // come up.
        step.accept(20, () -> useKey(true));
        // here the third slot holds the wielder's CE while the field is up (NaN if it isn't)
        step.accept(20, () -> server(p -> tertiaryTargetHealth = NewShadow.active(p)
                ? com.melberel.jjk.sorcerer.SorcererManager.data(p).ce() : Float.NaN));
        // If the field wasn't up when the snapshot was taken, the saved value is NaN. ce < NaN is
        // false, so the drain check then fails instead of passing by chance.
        step.accept(2, () -> server(p -> {
            // The zombies stand 2 ahead and 2 behind, and both must lose health.
            check("Kusakabe's katana: both intruders cut",
                    primaryTarget.getHealth() < primaryTargetHealth && secondaryTarget.getHealth() < secondaryTargetHealth,
                    primaryTarget.getHealth() + " / " + secondaryTarget.getHealth());
            check("it drains cursed energy (no regeneration while it's held)",
                    SorcererManager.data(p).ce() < tertiaryTargetHealth,
                    tertiaryTargetHealth + " -> " + SorcererManager.data(p).ce());
        }));
        // Released so that the broom tests start without use held.
        step.accept(5, () -> useKey(false));

        // --- Momo's broom ---
        // Flight needs an awakened sorcerer
        step.accept(5, () -> server(p -> {
            home(p);
            // Unawakened first: holding the broom must not grant cursed flight, and awakening two
            // steps later must grant it.
            sorcerer(p, false);
            hold(p, "momo_broom");
        }));
        step.accept(4, () -> server(p ->
                check("an unawakened player can't fly on it", !CursedFlight.hasCursedFlight(p), "")));
        step.accept(2, () -> server(p -> sorcerer(p, true)));
        step.accept(4, () -> server(p -> {
            check("an awakened sorcerer on the broom gets flight", CursedFlight.hasCursedFlight(p), "");
            // toggle flight on
            CursedFlight.toggle(p, SorcererManager.data(p));
        }));
        // toggle turned flight on in the previous step. The 2-block lift puts the player in the
        // air for the flying and pose checks.
        step.accept(10, () -> server(p ->
                p.connection.teleport(p.getX(), p.getY() + 2.0, p.getZ(), 0.0f, 5.0f)));
        step.accept(10, () -> {
            // This step isn't wrapped in server: it reads the local client player's abilities and
            // ClientFlight.pose directly.
            var me = Minecraft.getInstance().player;
            check("riding the broom: flying", me != null && me.getAbilities().flying, "");
            check("riding pose fly_broom", me != null && "fly_broom".equals(ClientFlight.pose(me)),
                    me == null ? "" : ClientFlight.pose(me) + " client hand "
                            + me.getMainHandItem() + " slot " + me.getInventory().getSelectedSlot());
            camera(CameraType.THIRD_PERSON_FRONT);
        });
        step.accept(15, () -> shot.accept("r10_weapons_broom_ride_front"));
        step.accept(15, () -> camera(CameraType.THIRD_PERSON_BACK));
        step.accept(2, () -> shot.accept("r10_weapons_broom_ride_back"));
        // Empty the hand mid-air: flight ends, with slow falling
        step.accept(5, () -> server(p ->
                p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY)));
        step.accept(6, () -> server(p -> {
            // Emptying the main hand mid-air must end cursed flight and must leave slow falling on
            // the player.
            check("the broom left the hand mid-air: flight ends", !CursedFlight.hasCursedFlight(p), "");
            check("...with the slow-fall grace", p.hasEffect(MobEffects.SLOW_FALLING), "");
        }));

        // The broom as a weapon: judged by the horizontal push its hit gives the target.
        step.accept(40, () -> server(p -> {
            home(p);
            hold(p, "momo_broom");
            primaryTarget = mob(p, EntityTypes.ZOMBIE, 0, 2.0);
        }));
        step.accept(3, () -> server(p -> {
            // Only the change in motion counts, since the motion before the direct onHit is
            // subtracted. Its horizontal length must exceed 0.5; for example, a push of (0.3, 0.2,
            // 0.45) has a horizontal length of about 0.54 and passes.
            Vec3 v0 = primaryTarget.getDeltaMovement();
            CursedWeapons.onHit(p, primaryTarget, p.damageSources().playerAttack(p), 4.0f);
            Vec3 push = primaryTarget.getDeltaMovement().subtract(v0);
            check("the broom's gust pushes the target away",
                    push.horizontalDistance() > 0.5, String.format("%.2f", push.horizontalDistance()));
        }));

        // --- Done ---
        step.accept(5, () -> server(p -> {
            home(p);
            // Empties the hand and logs the totals, which include the failures recorded by server
            // when a step threw.
            p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            JJK.LOGGER.info("[R10] weapons done: {} passed, {} failed", pass, fail);
        }));
    }

    /** Test targets shared between steps. */
    static LivingEntity primaryTarget;
    /**
     * Each ability test reuses these fields: its setup step overwrites them and its later steps
     * read them, so a test's checks only see what that test's own setup stored.
     */
    static LivingEntity secondaryTarget;
    static LivingEntity tertiaryTarget;

    /** The targets' health before a test (the third also holds the wielder's CE in the Kusakabe test). */
    static float primaryTargetHealth;
    static float secondaryTargetHealth;
    /**
     * NaN here marks a Kusakabe snapshot taken while the field was down.
     */
    static float tertiaryTargetHealth;

    /** The rope's damage value before the Black Rope hit. */
    static int ropeDamageBefore;

    private WeaponsAutoTest() {}
}
