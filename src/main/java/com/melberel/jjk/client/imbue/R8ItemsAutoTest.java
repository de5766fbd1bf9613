package com.melberel.jjk.client.imbue;

import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.EconRegistry;
import com.melberel.jjk.maps.WindowReports;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * A scripted client capture run: the Window's Report map, the cursed trader's map trades, and
 * cursed enchanted gear in first and third person. Every step waits its delay, then runs; shots
 * are taken through the given sink.
 */
public final class R8ItemsAutoTest {

    /** Schedules a runnable after the given delay. */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> shot;

    /** The cursed trader's map trades, by level. */
    private static final String[] MAPS = {
            "1/map_roadside_shrine", "2/map_dojo", "2/map_curse_nest",
            "3/map_cursed_school", "4/map_shibuya_aftermath", "5/map_sealed_grave"
    };

    public static void plan(BiConsumer<Integer, Runnable> stepSink,
                            Consumer<String> commandSink, Consumer<String> shotSink) {
        step = stepSink;
        // Every shot name gets the r8i_ prefix, so the captures from this run can be picked out.
        shot = s -> shotSink.accept("r8i_" + s);
        commandSink.accept("gamemode survival @s");

        // ── 1. WINDOW'S REPORT ──
        // Log whether the first-join map was already given.
        server(p -> log("login flag set (map given on this player's first join): {}", WindowReports.given(p)));
        // Clear the inventory and force a fresh Window's Report into the selected slot.
        server(p -> {
            p.getInventory().clearContent();
            p.getInventory().setSelectedSlot(0);
            ItemStack map = WindowReports.give(p, true);
            log("forced Window's Report: {}", map == null ? "none" : describe(map));
        });
        // The client keeps its own selected slot, so it is set here too, after the server gets its
        // change.
        step(5, () -> Minecraft.getInstance().player.getInventory().setSelectedSlot(0));
        // First person, looking down at the held map.
        camera(CameraType.FIRST_PERSON, 0f, 22f);
        // Empty steps act as pure waits, here about 80 ticks for the map to render.
        step(80, () -> {});
        step(5, () -> shot.accept("spawn_map_held"));

        // ── 2. CURSED TRADER MAP TRADES ──
        // The traded maps are kept for the inventory shots below.
        final List<ItemStack> bought = new ArrayList<>();
        // Single-element arrays let the server-thread lambdas hand results to later steps.
        final Villager[] trader = new Villager[1];
        final MerchantOffers[] mapOffers = new MerchantOffers[1];
        server(p -> {
            ServerLevel l = p.level();
            // A level-5 cursed trader just in front of the player.
            Villager v = EntityTypes.VILLAGER.create(l, EntitySpawnReason.COMMAND);
            v.setVillagerData(v.getVillagerData().withProfession(EconRegistry.CURSED_TRADER).withLevel(5));
            v.snapTo(p.getX(), p.getY(), p.getZ() + 2.5, 180, 0);
            // No AI, so it stays where it was placed.
            v.setNoAi(true);
            v.setPersistenceRequired();
            l.addFreshEntity(v);
            trader[0] = v;
            // The trade's loot functions read origin, entity and the extra-cost flag from this
            // context, so these parameters must be present.
            LootContext ctx = new LootContext.Builder(new LootParams.Builder(l)
                    .withParameter(LootContextParams.ORIGIN, v.position())
                    .withParameter(LootContextParams.THIS_ENTITY, v)
                    .withParameter(LootContextParams.ADDITIONAL_COST_COMPONENT_ALLOWED, Unit.INSTANCE)
                    .create(LootContextParamSets.VILLAGER_TRADE)).create(Optional.empty());
            MerchantOffers offers = new MerchantOffers();
            var reg = l.registryAccess().lookupOrThrow(Registries.VILLAGER_TRADE);
            for (String m : MAPS) {
                // Each trade is timed because map trades may search for structures; a null offer
                // is logged as having none in range.
                long t0 = System.nanoTime();
                var holder = reg.get(ResourceKey.create(Registries.VILLAGER_TRADE, JJK.id("cursed_trader/" + m)));
                // A trade absent from the registry is logged and skipped, so the run goes on with
                // fewer maps.
                if (holder.isEmpty()) { log("trade {} MISSING", m); continue; }
                VillagerTrade t = holder.get().value();
                MerchantOffer o = t.getOffer(ctx);
                log("trade {} -> {} in {} ms", m,
                        o == null ? "null (no structure in range)" : describe(o.getCostA())
                                + " + " + describe(o.getCostB()) + " => " + describe(o.getResult()),
                        (System.nanoTime() - t0) / 1_000_000);
                if (o != null) {
                    offers.add(o);
                    // A copy is kept so the stack in the offer is not the one later put in the
                    // inventory.
                    bought.add(o.getResult().copy());
                }
            }
            mapOffers[0] = offers;
            // The trader's own level-5 offers, for comparison.
            log("natural level-5 offers: {}", v.getOffers().stream()
                    .map(o -> describe(o.getResult())).toList());
        });
        // A long wait lets the server tasks above finish before the screen opens.
        step(300, () -> {});
        step(10, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
        camera(CameraType.FIRST_PERSON, 0f, 10f);
        // Open the trader's screen showing only the map offers.
        server(p -> {
            // Replacing the offers means the screen shows only the map trades.
            trader[0].getOffers().clear();
            trader[0].getOffers().addAll(mapOffers[0]);
            log("trader shows {} offers", trader[0].getOffers().size());
            // Right-clicking as the player opens the trading screen on the client.
            trader[0].mobInteract(p, InteractionHand.MAIN_HAND);
        });
        step(40, () -> shot.accept("trader_maps"));
        step(5, () -> Minecraft.getInstance().player.closeContainer());
        // Remove the trader and hold one of the traded maps.
        server(p -> {
            trader[0].discard();
            if (!bought.isEmpty()) {
                // 1 % size picks the second map when there are two or more, and the only one
                // otherwise.
                p.getInventory().setItem(0, bought.get(1 % bought.size()));
                log("holding bought map {}", describe(bought.get(1 % bought.size())));
            }
        });
        camera(CameraType.FIRST_PERSON, 0f, 22f);
        step(80, () -> {});
        step(5, () -> shot.accept("dojo_map_held"));

        // ── 3 + 4. CURSED GEAR ──
        server(p -> {
            Registry<Enchantment> ench = p.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            ItemStack cursed = new ItemStack(Items.NETHERITE_SWORD);
            cursed.enchant(ench.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, JJK.id("nullify"))), 1);
            // A sword with only a vanilla enchant, for comparison.
            ItemStack plain = new ItemStack(Items.NETHERITE_SWORD);
            plain.enchant(ench.getOrThrow(Enchantments.SHARPNESS), 3);
            // An axe with a cursed enchant, to check the look follows the weapon kind.
            ItemStack axe = new ItemStack(Items.DIAMOND_AXE);
            axe.enchant(ench.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, JJK.id("overwhelm"))), 1);
            p.getInventory().setItem(1, cursed);
            p.getInventory().setItem(2, plain);
            p.getInventory().setItem(3, axe);
            // An unenchanted sword.
            p.getInventory().setItem(4, new ItemStack(Items.NETHERITE_SWORD));
            // The traded maps go into the main inventory.
            for (int i = 0; i < bought.size(); i++) p.getInventory().setItem(9 + i, bought.get(i));
            log("cursed? nullify sword={} sharpness sword={} overwhelm axe={}",
                    CursedImbue.isCursed(cursed),
                    CursedImbue.isCursed(plain),
                    CursedImbue.isCursed(axe));
            // Faces the player south at yaw 0, the same way the camera steps face.
            p.setYRot(0f);
        });
        step(5, () -> Minecraft.getInstance().player.getInventory().setSelectedSlot(1));
        // A screen opened directly, so the hotbar and the cursed items show in one shot.
        step(20, () -> Minecraft.getInstance().gui.setScreen(new InventoryScreen(Minecraft.getInstance().player)));
        step(10, () -> shot.accept("inventory"));
        step(5, () -> Minecraft.getInstance().gui.setScreen(null));

        // ── 5. CURSED SUBTLE BOB ──
        // Slot 1: the cursed sword, in first person.
        camera(CameraType.FIRST_PERSON, 0f, 10f);
        step(30, () -> shot.accept("sword_1p_a"));
        // A 9-tick gap between the two shots catches a different moment of the bob.
        step(9, () -> shot.accept("sword_1p_b"));

        // First person, looking up.
        camera(CameraType.FIRST_PERSON, 0f, -30f);
        step(15, () -> shot.accept("sword_1p_up"));

        // Third person, from the front and from the back.
        camera(CameraType.THIRD_PERSON_FRONT, 0f, 10f);
        step(30, () -> shot.accept("sword_3p_front"));
        camera(CameraType.THIRD_PERSON_BACK, 30f, 20f);
        step(25, () -> shot.accept("sword_3p_back"));

        // ── 5b. PLAIN SWORD, then the AXE ──
        // Slot 2: the sword with only a vanilla enchant.
        step(5, () -> Minecraft.getInstance().player.getInventory().setSelectedSlot(2));
        camera(CameraType.FIRST_PERSON, 0f, 10f);
        step(25, () -> shot.accept("plain_sword_1p"));

        // Slot 3: the cursed axe.
        step(5, () -> Minecraft.getInstance().player.getInventory().setSelectedSlot(3));
        step(25, () -> shot.accept("axe_1p"));

        // Leave the camera in first person.
        step(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
    }

    private static String describe(ItemStack s) {
        if (s.isEmpty()) return "-";
        MapDecorations deco = s.get(DataComponents.MAP_DECORATIONS);
        return s.getCount() + "x " + s.getHoverName().getString()
                + " model=" + s.get(DataComponents.ITEM_MODEL)
                + (s.has(DataComponents.MAP_ID)
                        ? " map#" + s.get(DataComponents.MAP_ID).id() : "")
                + (deco == null ? "" : " markers=" + deco.decorations().values().stream()
                        .map(d -> d.type().unwrapKey().map(k -> k.identifier().toString())
                                .orElse("?") + "@" + (int) d.x() + "," + (int) d.z())
                        .toList());
    }

    private static void log(String f, Object... a) {
        JJK.LOGGER.info("[R8I] " + f, a);
    }

    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /** Runs {@code r} on the integrated server's thread against its first player. */
    private static void server(Consumer<ServerPlayer> r) {
        // Every server step waits 2 ticks on the client and then hands the work to the server
        // thread; it assumes singleplayer with at least one player.
        step(2, () -> {
            MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
            server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
        });
    }

    /** Sets the camera type and the player's angle together. */
    private static void camera(CameraType type, float yaw, float pitch) {
        step(1, () -> {
            var mc = Minecraft.getInstance();
            mc.options.setCameraType(type);
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
            // Previous-tick angles are set too, so interpolation does not sweep from the old view
            // in the next frame.
            mc.player.yRotO = yaw;
            mc.player.xRotO = pitch;
            // Head and body take the same yaw as the camera.
            mc.player.setYHeadRot(yaw);
            mc.player.yBodyRot = yaw;
        });
    }

    private R8ItemsAutoTest() {}
}
