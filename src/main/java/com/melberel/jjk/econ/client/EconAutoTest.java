/*
 * Runs a scripted in-game check of the cursed economy content: plan stores three callbacks, then
 * queues a long chain of delayed steps through the scheduler callback. Each queued step is a
 * client action, a chat command, a screenshot, an empty pause, or a closure run on the integrated
 * server's thread against the first connected player. Steps pass state to later steps through
 * captured lists of spawned entities, fixed block positions and the PLAIN array, so they rely on
 * the scheduler running them in the order queued. Results go to the mod logger with an
 * "[EconTest]" prefix, and most server steps discard what they spawned once they have logged it.
 */
package com.melberel.jjk.econ.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.EconPotions;
import com.melberel.jjk.econ.EconRegistry;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted developer self-test for the cursed economy: builds a showroom,
 * runs each feature on the integrated server, logs the results and takes
 * screenshots through the supplied callbacks.
 */
public final class EconAutoTest {

    /**
     * Scheduler supplied to plan; it receives a delay and an action. The log labels treat delays
     * as ticks counted from the previous step: step(40) is reported as "after 2s".
     */
    private static BiConsumer<Integer, Runnable> step;
    /**
     * Command and screenshot sinks; like step they are null until plan assigns them, so any helper
     * called earlier throws NullPointerException.
     */
    private static Consumer<String> command, shot;

    private static void step(int delay, Runnable action) { step.accept(delay, action); }

    private static void cmd(String text) { command.accept(text); }
    /**
     * Screenshot names get an "econ_" prefix, so shot("blocks") asks for "econ_blocks".
     */
    private static void shot(String name) { shot.accept("econ_" + name); }
    /**
     * The format uses the logger's {} placeholders, filled from args in order.
     */
    private static void log(String format, Object... args) {
        JJK.LOGGER.info("[EconTest] " + format, args);
    }

    /**
     * Hops onto the server thread through execute and hands the action the first player in the
     * list. Any exception the action throws, including the one from getFirst when no player is
     * connected, is caught and logged there, so one broken probe is logged and the remaining steps
     * still run.
     */
    private static void server(Consumer<ServerPlayer> action) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                action.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                JJK.LOGGER.error("[EconTest] step failed", e);
            }
        });
    }

    /**
     * Combines both kinds of wait: the scheduler delay comes first, then the action waits for the
     * server to process its task queue.
     */
    private static void srv(int delay, Consumer<ServerPlayer> action) {
        step(delay, () -> server(action));
    }

    /** Aim the first-person camera (and the player's body) at a point. */
    private static void view(double cx, double cy, double cz,
                             double lx, double ly, double lz) {
        // The vector starts at eye height, 1.62 above the feet, so the camera rather than the feet
        // points at the target.
        double dx = lx - cx, dy = ly - (cy + 1.62), dz = lz - cz;
        // atan2 measures the angle from +X, while Minecraft yaw 0 faces +Z, hence the 90-degree
        // shift. A target straight ahead on +Z (dx 0, dz 1) gives 90 - 90 = yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Minecraft pitch is negative when looking up. A target 1 above the eye and 1 away
        // horizontally gives atan2 = 45, so pitch = -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // An empty relative-flag set makes the teleport use absolute coordinates and the computed
        // angles as given.
        srv(5, p -> p.teleportTo(p.level(), cx, cy, cz, Set.of(), yaw, pitch, true));
        // mirror the rotation on the client so the next shot renders from the new view
        step(2, () -> {
            LocalPlayer player = Minecraft.getInstance().player;
            // Copying each rotation into its previous-tick field stops the renderer from
            // interpolating from the old angle during the first frame after the change.
            if (player != null) {
                player.setYRot(yaw); player.yRotO = yaw;
                player.setXRot(pitch); player.xRotO = pitch;
                player.setYHeadRot(yaw); player.yHeadRotO = yaw;
            }
        });
    }

    /**
     * The player's sorcerer attachment; every CE read and write in this test goes through it.
     */
    private static SorcererData data(ServerPlayer player) {
        return player.getData(ModAttachments.SORCERER);
    }

    /**
     * Builds a fresh single item of the given container kind (drinkable, splash or lingering)
     * filled with the potion.
     */
    private static ItemStack potion(Item item, Holder<Potion> potion) {
        return PotionContents.createItemStack(item, potion);
    }

    /**
     * Short stack label for logs: "-" for an empty stack, otherwise count, item id and a bracketed
     * potion name when one is set, e.g. "3x minecraft:potion[minecraft:awkward]".
     */
    private static String describe(ItemStack s) {
        if (s.isEmpty()) return "-";
        PotionContents pc = s.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
        String pot = pc != null && pc.potion().isPresent()
                ? "[" + pc.potion().get().getRegisteredName() + "]" : "";
        return s.getCount() + "x " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()) + pot;
    }

    /** Instant-drink a potion and report its sorcerer effect. */
    private static void drink(ServerPlayer player, Holder<Potion> potion, String label) {
        // Applies a fresh bottle through finishUsingItem, so the effects land at once with no
        // drinking time. CE and max CE are logged rounded, before and after, along with every
        // active effect as name/amplifier.
        SorcererData d = data(player);
        float before = d.ce(), maxBefore = d.maxCe();
        ItemStack bottle = potion(Items.POTION, potion);
        bottle.finishUsingItem(player.level(), player);
        log("drink {}: CE {} -> {} (max {} -> {}), effects={}", label,
                Math.round(before), Math.round(d.ce()), Math.round(maxBefore), Math.round(d.maxCe()),
                player.getActiveEffects().stream()
                        .map(e -> e.getEffect().getRegisteredName() + "/" + e.getAmplifier()).toList());
    }

    // health lost to the unprotected technique hit, compared later against the resisted one
    private static final float[] PLAIN = {0};

    // origin of the test showroom
    private static final int OX = 0, OY = 200, OZ = 0;

    /**
     * Entry point. It only queues work: apart from the five cmd calls below, nothing runs until
     * the scheduler fires the steps, and the order of the calls here is the order of the run.
     */
    public static void plan(BiConsumer<Integer, Runnable> scheduler, Consumer<String> commands,
                            Consumer<String> screenshots) {
        // The callbacks must be stored first, because cmd below uses command at once.
        step = scheduler;
        command = commands;
        shot = screenshots;

        // These commands go out immediately through the command sink, not through the scheduler,
        // so they come before every queued step.
        cmd("jjk technique @s six_eyes");
        cmd("jjk level @s 12");
        cmd("effect clear @s");
        cmd("effect give @s saturation infinite 1 true");
        // Later probes of mining drops, tool checks and damage all happen in survival mode.
        cmd("gamemode survival @s");
        // a beat for the gamemode/technique commands to land before anything moves
        step(20, () -> {});
        // showroom: the economy blocks in a row, the altar, and two ore walls
        srv(5, p -> {
            // Also puts the player at level 12 with the six_eyes technique, given by the commands
            // above, in place for the CE potion checks.
            ServerLevel level = p.level();
            Block[] kinds = {
                    EconRegistry.RAW_CURSED_ENERGY_ORE.get(),
                    EconRegistry.DEEPSLATE_RAW_CURSED_ENERGY_ORE.get(),
                    EconRegistry.RAW_CURSE_CHUNK_BLOCK.get(),
                    EconRegistry.CURSED_ENERGY_BLOCK.get()};
            // Four blocks in a row two apart: x = OX-3+i*2 gives x = -3, -1, 1, 3 at z = 5.
            for (int i = 0; i < kinds.length; i++)
                level.setBlock(new BlockPos(OX - 3 + i * 2, OY, OZ + 5), kinds[i].defaultBlockState(), 3);
            // The altar goes at (5, 200, 5) facing north; the trader section later reuses this
            // spot for its level 1 villager.
            level.setBlock(new BlockPos(OX + 5, OY, OZ + 5),
                    EconRegistry.CURSED_ALTAR.get().defaultBlockState()
                            .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                                    net.minecraft.core.Direction.NORTH), 3);
            // stone wall with ore scattered through it
            for (int x = -3; x <= 3; x++)
                for (int y = 0; y < 4; y++) {
                    // Fixed scatter pattern. For example (0,0) gives 0 and (1,1) gives 10, both
                    // ore, while (-3,2) gives -15, also ore, since Java % keeps the sign and -15 %
                    // 5 is still 0.
                    boolean ore = (x * 7 + y * 3) % 5 == 0;
                    level.setBlock(new BlockPos(OX + x, OY + y, OZ + 10),
                            ore ? EconRegistry.RAW_CURSED_ENERGY_ORE.get().defaultBlockState()
                                    : Blocks.STONE.defaultBlockState(), 3);
                    // deepslate strip beside it to show the variant texture too
                    level.setBlock(new BlockPos(OX + x + 8, OY + y, OZ + 10),
                            ore ? EconRegistry.DEEPSLATE_RAW_CURSED_ENERGY_ORE.get()
                                        .defaultBlockState()
                                : Blocks.DEEPSLATE.defaultBlockState(), 3);
                }
        });
        // First person is needed because view only sets the player's own rotation.
        step(1, () -> net.minecraft.client.Minecraft.getInstance().options
                .setCameraType(net.minecraft.client.CameraType.FIRST_PERSON));
        // From (1.5, 200, 1.5), looking at the middle of the block row at z = 5.5.
        view(OX + 1.5, OY, OZ + 1.5, OX + 1, OY + 0.5, OZ + 5.5);
        step(20, () -> shot("blocks"));
        // the altar at close range
        view(OX + 5.5, OY + 0.3, OZ + 3.4, OX + 5.5, OY + 0.8, OZ + 5.5);
        step(10, () -> shot("altar_close"));
        // the ore walls, by day and by night
        view(OX + 4.0, OY, OZ + 5.5, OX + 4.0, OY + 1.5, OZ + 10.0);
        step(10, () -> shot("ore_wall"));
        // Midnight for the night shot; noon is restored right after so later shots are lit.
        step(1, () -> cmd("time set midnight"));
        step(15, () -> shot("ore_wall_night"));
        step(1, () -> cmd("time set noon"));
        // mine both ores with each pick tier and log tool check, speed, drops and xp
        srv(5, p -> {
            // Eight trials, four picks times two ores, all at the same spot (-6, 200, -6). The
            // spot is rebuilt with the ore before each trial.
            ServerLevel level = p.level();
            String[] picks = {"iron_pickaxe", "diamond_pickaxe",
                    "netherite_pickaxe", "stone_pickaxe"};
            Block[] ores = {EconRegistry.RAW_CURSED_ENERGY_ORE.get(),
                    EconRegistry.DEEPSLATE_RAW_CURSED_ENERGY_ORE.get()};
            for (String pick : picks)
                for (Block ore : ores) {
                    BlockPos at = new BlockPos(-6, OY, -6);
                    level.setBlock(at, ore.defaultBlockState(), 3);
                    p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                            new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                                    .getValue(net.minecraft.resources.Identifier.withDefaultNamespace(pick))));
                    // Both readings are taken with the current pick in hand. speed is the fraction
                    // of the block broken per tick, logged to four decimals.
                    boolean correct = p.hasCorrectToolForDrops(ore.defaultBlockState());
                    float speed = ore.defaultBlockState().getDestroyProgress(p, level, at);
                    // Breaks the block through the player's game mode, whatever the speed, so
                    // drops and xp follow the held tool.
                    boolean broke = p.gameMode.destroyBlock(at);
                    // Drops and orbs are gathered from a box reaching 2 blocks out on every side
                    // of the broken block.
                    net.minecraft.world.phys.AABB box =
                            new net.minecraft.world.phys.AABB(at).inflate(2);
                    java.util.List<String> drops = level.getEntitiesOfClass(
                            net.minecraft.world.entity.item.ItemEntity.class, box).stream()
                            .map(e -> describe(e.getItem())).toList();
                    int xp = level.getEntitiesOfClass(
                            net.minecraft.world.entity.ExperienceOrb.class, box).stream()
                            .mapToInt(net.minecraft.world.entity.ExperienceOrb::getValue).sum();
                    log("mine {} with {}: correctTool={} progress/tick={} broke={} drops={} xp={}",
                            net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(ore),
                            pick, correct, String.format("%.4f", speed), broke, drops, xp);
                    // Clears this trial's items and orbs so the next trial's drop and xp counts
                    // start from zero; without it they would pile up.
                    level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class, box,
                            e -> e instanceof net.minecraft.world.entity.item.ItemEntity
                                || e instanceof net.minecraft.world.entity.ExperienceOrb)
                            .forEach(net.minecraft.world.entity.Entity::discard);
                }
            // Empties the hand so no pick stays held for the later steps.
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        });
        // smelting, blasting and brewing answers through the recipe manager
        srv(5, p -> {
            // Pure recipe lookups, with no furnace block involved; a missing recipe is logged as
            // "NONE".
            net.minecraft.world.item.crafting.RecipeManager rm =
                    p.level().getServer().getRecipeManager();
            for (Item in : new Item[]{EconRegistry.RAW_CURSE_CHUNK.get(),
                    EconRegistry.RAW_CURSED_ENERGY_ORE_ITEM.get()}) {
                var input = new net.minecraft.world.item.crafting.SingleRecipeInput(
                        new ItemStack(in));
                var smelt = rm.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING,
                        input, p.level());
                var blast = rm.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.BLASTING,
                        input, p.level());
                log("smelt {}: smelting={} blasting={}",
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(in),
                        smelt.map(rcp -> rcp.id().identifier() + " -> "
                                + describe(rcp.value().assemble(input))).orElse("NONE"),
                        blast.map(rcp -> rcp.id().identifier() + " -> "
                                + describe(rcp.value().assemble(input))).orElse("NONE"));
            }
            // base potion + ingredient pairs to look up
            Object[][] brews = {
                    {Potions.AWKWARD, EconRegistry.CURSED_ESSENCE.get()},
                    {EconPotions.CURSED_ENERGY, Items.GLOWSTONE_DUST},
                    {Potions.AWKWARD, EconRegistry.RAW_CURSE_CHUNK.get()},
                    {EconPotions.CURSED_ENERGY_BOOST, Items.REDSTONE},
                    {EconPotions.CURSED_ENERGY_BOOST, Items.GLOWSTONE_DUST},
                    {EconPotions.STRONG_CURSED_ENERGY_BOOST, EconRegistry.RAW_CURSE_CHUNK.get()},
                    {EconPotions.CURSED_ENERGY, Items.FERMENTED_SPIDER_EYE},
                    {EconPotions.STRONG_CURSED_ENERGY, Items.FERMENTED_SPIDER_EYE},
                    {Potions.REGENERATION, EconRegistry.CURSED_ESSENCE.get()},
                    {EconPotions.REVERSE_FLOW, Items.GLOWSTONE_DUST},
                    {Potions.NIGHT_VISION, EconRegistry.CURSED_ESSENCE.get()},
                    {EconPotions.SIX_EYES_CLARITY, Items.REDSTONE},
                    {Potions.STRENGTH, EconRegistry.CURSED_ESSENCE.get()},
                    {EconPotions.BINDING_VOW, Items.GLOWSTONE_DUST},
                    {Potions.FIRE_RESISTANCE, EconRegistry.CURSED_ESSENCE.get()},
                    {EconPotions.CURSED_RESISTANCE, Items.REDSTONE},
                    {EconPotions.CURSED_DRAIN, Items.GUNPOWDER},
                    {EconPotions.CURSED_ENERGY_BOOST, Items.GUNPOWDER}};
            // Counts successful lookups out of 18 pairs times 3 containers, 54 in all.
            int ok = 0;
            for (Object[] b : brews) {
                @SuppressWarnings("unchecked")
                Holder<Potion> pot = (Holder<Potion>) b[0];
                // each pair is looked up in all three containers
                for (Item container : new Item[]{Items.POTION, Items.SPLASH_POTION,
                        Items.LINGERING_POTION}) {
                    var input = new net.minecraft.world.item.crafting.BrewingInput(
                            potion(container, pot), new ItemStack(((Item) b[1])));
                    var r = rm.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.BREWING,
                            input, p.level());
                    if (r.isPresent()) ok++;
                    // log the plain potion and any container without a recipe
                    if (container == Items.POTION || r.isEmpty())
                        log("brew {} + {}: {}",
                                describe(input.input()),
                                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(((Item) b[1])),
                                r.map(rcp -> describe(rcp.value().assemble(input))).orElse("NO RECIPE"));
                }
            }
            log("brewing recipes found {}/{}", ok, brews.length * 3);
        });
        // stock the brewing stand + furnace so they have real work to do
        BlockPos stand = new BlockPos(OX - 2, OY, OZ + 3);
        // The furnace sits two blocks west of the brewing stand; both are read back after the long
        // pause further down.
        BlockPos furnace = new BlockPos(OX - 4, OY, OZ + 3);
        // Vanilla slot layout: stand slots 0 to 2 hold the bottles, 3 the ingredient and 4 the
        // blaze powder fuel; furnace slot 0 is input, 1 fuel, 2 output. Filling them lets them
        // work while the later steps run.
        srv(5, p -> {
            ServerLevel level = p.level();
            level.setBlock(stand, Blocks.BREWING_STAND.defaultBlockState(), 3);
            level.setBlock(furnace, Blocks.FURNACE.defaultBlockState(), 3);
            var standBe = level.getBlockEntity(stand);
            // The instanceof check skips the fill if the block entity there is not a Container.
            if (standBe instanceof Container c) {
                for (int i = 0; i < 3; i++)
                    c.setItem(i, potion(Items.POTION, Potions.AWKWARD));
                c.setItem(3, new ItemStack(EconRegistry.CURSED_ESSENCE.get()));
                c.setItem(4, new ItemStack(Items.BLAZE_POWDER));
            }
            var furnaceBe = level.getBlockEntity(furnace);
            if (furnaceBe instanceof Container c) {
                c.setItem(0, new ItemStack(EconRegistry.RAW_CURSE_CHUNK.get(), 2));
                c.setItem(1, new ItemStack(Items.COAL, 2));
            }
        });
        // drink the CE potions and log how the player's CE changes
        srv(5, p -> {
            // CE is preset before each pair of potions: 5 so the restore potions have room to add,
            // full so the drain potions have something to remove, and 0 before the boost.
            SorcererData d = data(p);
            log("sorcerer: awakened={} level={} ce={} max={}",
                    d.awakened(), d.level(), Math.round(d.ce()), Math.round(d.maxCe()));
            d.setCe(5);
            drink(p, EconPotions.CURSED_ENERGY, "Cursed Energy");
            drink(p, EconPotions.STRONG_CURSED_ENERGY, "Cursed Energy II");
            d.setCe(d.maxCe());
            drink(p, EconPotions.CURSED_DRAIN, "Cursed Drain");
            drink(p, EconPotions.STRONG_CURSED_DRAIN, "Cursed Drain II");
            d.setCe(0);
            drink(p, EconPotions.MAX_CURSED_ENERGY_BOOST, "Cursed Energy Boost III");
        });
        // Reads CE 40 ticks after the boost to see its effect over time.
        step(40, () -> server(p -> {
            SorcererData d = data(p);
            log("boost III after 2s: ce={} max={} (regen boosted; max needs the Progression hook)",
                    String.format("%.1f", d.ce()), Math.round(d.maxCe()));
        }));
        // Reverse Flow from low health and low CE
        srv(5, p -> {
            // Clears the boost and earlier effects, then leaves both health (8) and CE (60) below
            // full so Reverse Flow has something to change. The result is read 60 ticks later.
            p.removeAllEffects();
            p.setHealth(8);
            data(p).setCe(60);
            drink(p, EconPotions.STRONG_REVERSE_FLOW, "Reverse Flow II");
        });
        step(60, () -> server(p -> log("reverse flow after 3s: health={} ce={}", p.getHealth(),
                Math.round(data(p).ce()))));
        // Binding Vow, then a plain technique hit for comparison
        srv(5, p -> {
            p.removeAllEffects();
            p.setHealth(p.getMaxHealth());
            // Baselines taken before Binding Vow II, so the log shows its change to max health and
            // attack.
            float hp0 = p.getMaxHealth();
            double atk0 = p.getAttributeValue(Attributes.ATTACK_DAMAGE);
            drink(p, EconPotions.STRONG_BINDING_VOW, "Binding Vow II");
            log("binding vow: max health {} -> {}, attack {} -> {}", hp0, p.getMaxHealth(),
                    atk0, p.getAttributeValue(Attributes.ATTACK_DAMAGE));
            // Removes the vow and refills health so the plain hit is measured without it. PLAIN
            // holds health before minus health after, e.g. 20 then 14 gives 6.
            p.removeAllEffects();
            p.setHealth(p.getMaxHealth());
            PLAIN[0] = p.getHealth();
            p.hurtServer(p.level(), ModDamage.source(p.level(), ModDamage.TECHNIQUE, null, null), 6f);
            PLAIN[0] -= p.getHealth();
        });
        // A 25-tick gap lets the post-hit invulnerability window (20 ticks in vanilla) run out, so
        // the second technique hit is not cut short by the first.
        step(25, () -> {});
        srv(5, p -> {
            p.setHealth(p.getMaxHealth());
            drink(p, EconPotions.STRONG_CURSED_RESISTANCE, "Cursed Resistance II");
            // Health is read after drinking, so the second difference counts only the hit's
            // damage.
            float h = p.getHealth();
            p.hurtServer(p.level(), ModDamage.source(p.level(), ModDamage.TECHNIQUE, null, null), 6f);
            log("cursed resistance: 6 technique damage took {} without, {} with Cursed Resistance II",
                    PLAIN[0], h - p.getHealth());
            // Reset for the rest of the run: both effects have duration -1 (infinite) and hidden
            // particles, so the player survives the later probes.
            p.removeAllEffects();
            p.setHealth(p.getMaxHealth());
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    MobEffects.SATURATION, -1, 1, true, false));
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    MobEffects.RESISTANCE, -1, 4, true, false)); // 100% mitigation
        });
        // splash Cursed Drain II onto two idle grubs and compare their health
        List<net.minecraft.world.entity.Entity> spawned = new ArrayList<>();
        // Two grubs with no AI at x = -8 and -6.8. The splash potion starts at x = -7.4, 2.5 above
        // them, moving down 0.2 per tick, so it lands between them.
        srv(5, p -> {
            ServerLevel level = p.level();
            for (int i = 0; i < 2; i++) {
                CursedSpirit cs = ModEntities.spirit(SpiritKind.GRUB)
                        .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                cs.snapTo(OX - 8 + i * 1.2, OY, OZ - 2, 0, 0);
                cs.setNoAi(true);
                cs.setPersistenceRequired();
                level.addFreshEntity(cs);
                spawned.add(cs);
            }
            // Health is logged before the splash; the follow-up step 30 ticks later prints each
            // grub's health.
            log("curses before splash: {}", spawned.stream()
                    .map(e -> ((CursedSpirit) e).getHealth()).toList());
            // splash potion dropped straight down onto the grubs
            net.minecraft.world.entity.projectile.throwableitemprojectile
                    .ThrownSplashPotion pot = new net.minecraft.world.entity.projectile
                    .throwableitemprojectile.ThrownSplashPotion(level, OX - 7.4, OY + 2.5, OZ - 2,
                    potion(Items.SPLASH_POTION, EconPotions.STRONG_CURSED_DRAIN));
            pot.setDeltaMovement(0, -0.2, 0);
            level.addFreshEntity(pot);
        });
        // A grub that is still alive shows its health, with "(burnout)" if the spirit's own
        // sorcerer attachment has burnout above zero; a dead one shows "dead".
        step(30, () -> server(p -> log("curses after Splash Cursed Drain II: {}",
                spawned.stream().map(e -> e.isAlive()
                        ? ((CursedSpirit) e).getHealth()
                                + (((CursedSpirit) e).getData(ModAttachments.SORCERER).burnout() > 0
                                        ? "(burnout)" : "") : "dead").toList())));

        // ---------------------------------------------------------------
        // Six Eyes Clarity: cursed spirits are checked for the glow.
        // ---------------------------------------------------------------
        srv(5, p -> {
            // A 5-wide, 4-high brick wall at z = -6 between the viewpoint at z = -1 and the spirit
            // at z = -10. The glow check and screenshot below look through it.
            ServerLevel l = p.level();
            // a solid stone wall between where we stand and the spirit
            for (int x = -2; x <= 2; x++)
                for (int y = 0; y < 4; y++)
                    l.setBlock(new BlockPos(OX + 14 + x, OY + y, OZ - 6),
                            Blocks.STONE_BRICKS.defaultBlockState(), 3);
            CursedSpirit cs = ModEntities.spirit(SpiritKind.FINGER_BEARER)
                    .create(l, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            cs.snapTo(OX + 16.5, OY, OZ - 10, 0, 0);
            cs.setNoAi(true);
            l.addFreshEntity(cs);
            // Added to spawned so the discard at the end of this section removes it along with the
            // two grubs.
            spawned.add(cs);
            // Six Eyes Clarity lasts 400 ticks here, long enough for both the wall shot and the
            // open shot.
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    com.melberel.jjk.econ.effect.CursedEffects.SIX_EYES_CLARITY, 400, 0));
        });
        // look at the spirit through the wall
        view(OX + 14.5, OY, OZ - 1.0, OX + 14.5, OY + 1.0, OZ - 9.0);
        // Runs on the client, not the server. It asks EconClient.shouldGlow about every cursed
        // spirit within 20 blocks of the client player, then takes the wall screenshot.
        step(40, () -> {
            List<com.melberel.jjk.entity.curse.CursedSpirit> e = Minecraft.getInstance().level
                    .getEntitiesOfClass(com.melberel.jjk.entity.curse.CursedSpirit.class,
                            Minecraft.getInstance().player.getBoundingBox().inflate(20));
            log("clarity client glow: {}", e.stream()
                    .map(x -> x.getName().getString() + "="
                            + EconClient.shouldGlow(x)).toList());
            shot("clarity_wall");
        });
        // then from the side, with no wall in the way
        view(OX + 24, OY, OZ - 10, OX + 16.5, OY + 1.5, OZ - 10);
        step(10, () -> shot("clarity_open"));
        // Removes all three spirits from spawned and ends the clarity effect.
        srv(5, p -> { spawned.forEach(net.minecraft.world.entity.Entity::discard);
            p.removeEffect(com.melberel.jjk.econ.effect.CursedEffects.SIX_EYES_CLARITY); });

        // give the brewing stand and furnace time to finish, then read them back
        step(200, () -> {});
        // Reads back after the 200-tick pause plus the earlier steps. Stand slots 0 to 2 are the
        // brewed bottles and slot 3 the leftover reagent; furnace slot 0 is leftover input and
        // slot 2 the smelted output.
        srv(5, p -> {
            ServerLevel level = p.level();
            var standBe = level.getBlockEntity(stand);
            if (standBe instanceof Container c)
                log("brewing stand (awkward x3 + cursed essence): {} | {} | {} | reagent left {}",
                        describe(c.getItem(0)), describe(c.getItem(1)), describe(c.getItem(2)),
                        describe(c.getItem(3)));
            var furnaceBe = level.getBlockEntity(furnace);
            if (furnaceBe instanceof Container c)
                log("furnace (raw curse chunk x2): in={} out={}", describe(c.getItem(0)),
                        describe(c.getItem(2)));
        });

        // ---------------------------------------------------------------
        // Cursed Trader: one villager per level, with its offers logged.
        // ---------------------------------------------------------------
        BlockPos altar = new BlockPos(OX + 5, OY, OZ + 5);
        List<Villager> traders = new ArrayList<>();
        // Five traders, one per level. Trader N is taken through levels 1 to N in turn, and
        // Villager's private updateTrades runs after each level through reflection, so trader 5
        // holds the offers added at every tier.
        srv(5, p -> {
            ServerLevel l = p.level();
            Holder<VillagerProfession> prof = EconRegistry.CURSED_TRADER;
            for (int level = 1; level <= 5; level++) {
                Villager v = EntityTypes.VILLAGER.create(l, EntitySpawnReason.COMMAND);
                // raise the level one step at a time so each tier adds its trades
                for (int lv = 1; lv <= level; lv++) {
                    v.setVillagerData(v.getVillagerData().withProfession(prof).withLevel(lv));
                    try {
                        // The lookup is repeated each time. If it fails, the error is logged and
                        // that level adds no trades, but the loop goes on.
                        Method m = Villager.class.getDeclaredMethod("updateTrades", ServerLevel.class);
                        m.setAccessible(true);
                        m.invoke(v, l);
                    } catch (ReflectiveOperationException e) {
                        log("updateTrades failed: {}", e);
                    }
                }
                // the level 1 trader stands in front of the altar, the rest in a row
                v.snapTo(level == 1 ? altar.getX() + 0.5 : OX - 12 + level * 2, OY,
                        level == 1 ? altar.getZ() - 1.2 : OZ + 14.0, 180f, 0f);
                // No AI, and marked persistent, so the villagers stay where placed for the
                // screenshots. Trader 1 stands at (5.5, 3.8), in front of the altar; traders 2 to
                // 5 stand at x = -12+2*level, that is -8, -6, -4, -2, along z = 14.
                v.setNoAi(true);
                v.setPersistenceRequired();
                l.addFreshEntity(v);
                traders.add(v);
                // One log line per offer: first cost, plus second cost when present, the result,
                // and the maximum number of uses.
                StringBuilder sb = new StringBuilder();
                for (MerchantOffer o : v.getOffers())
                    sb.append("\n    ").append(describe(o.getCostA()))
                            .append(o.getCostB().isEmpty() ? "" : " + " + describe(o.getCostB()))
                            .append(" => ").append(describe(o.getResult()))
                            .append(" (uses ").append(o.getMaxUses()).append(")");
                log("Cursed Trader level {} offers:{}", level, sb);
            }
            // Yaw, head and body rotation are all set to 180, so the rendered model of the first
            // trader faces north, away from the altar, toward the camera spots below.
            Villager first = traders.getFirst();
            first.setYRot(180f);
            first.setYHeadRot(180f);
            first.yBodyRot = 180f;
        });
        step(1, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
        // From z = 1.2, looking at trader 1 at z = 3.8; the next three views circle it from both
        // sides and from behind the altar.
        view(OX + 5.5, OY, OZ + 1.2, OX + 5.5, OY + 1.2, OZ + 3.8);
        step(15, () -> shot("trader_front"));
        view(OX + 8.2, OY, OZ + 3.8, OX + 5.5, OY + 1.2, OZ + 3.8);
        step(10, () -> shot("trader_side_left"));
        view(OX + 2.8, OY, OZ + 3.8, OX + 5.5, OY + 1.2, OZ + 3.8);
        step(10, () -> shot("trader_side_right"));
        view(OX + 7.5, OY + 0.6, OZ + 7.5, OX + 5.5, OY + 1.0, OZ + 4.5);
        step(10, () -> shot("trader_back_altar"));
        view(OX - 6.0, OY, OZ + 10.0, OX - 6.0, OY + 1.0, OZ + 14.0);
        step(10, () -> shot("trader_levels"));
        // open the level 5 trader's screen
        view(OX - 2.0, OY, OZ + 12.5, OX - 2.0, OY + 1.2, OZ + 14.0);
        // Trader 5 (index 4) stands at x = -2, the spot the view above aims at. Interacting with
        // it opens its trade screen for the screenshot, and the container is closed on the client
        // afterwards.
        srv(5, p -> traders.get(4).mobInteract(p, InteractionHand.MAIN_HAND));
        step(15, () -> shot("trader_gui"));
        step(5, () -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null)
                player.closeContainer();
        });
        // The traders are removed before the natural-profession check below.
        srv(5, p -> traders.forEach(Entity::discard));

        // a jobless villager next to a fresh altar, checked for the profession over time
        BlockPos altar2 = new BlockPos(OX + 20, OY, OZ + 20);
        List<Villager> jobless = new ArrayList<>();
        // This villager keeps its AI and is not given a profession, unlike the traders; only the
        // altar placed next to it could change that. The log shows which POI type the world
        // registers at the altar position.
        srv(5, p -> {
            ServerLevel l = p.level();
            l.setBlock(altar2, EconRegistry.CURSED_ALTAR.get().defaultBlockState(), 3);
            Villager v = EntityTypes.VILLAGER.create(l, EntitySpawnReason.BREEDING);
            v.snapTo(altar2.getX() + 2.5, OY, altar2.getZ() + 0.5, 0, 0);
            v.setPersistenceRequired();
            l.addFreshEntity(v);
            jobless.add(v);
            log("poi at altar: {}", l.getPoiManager().getType(altar2)
                    .map(h -> h.getRegisteredName()).orElse("none"));
        });
        // Six checks 100 ticks apart, labelled 5 to 30 seconds. n is a per-loop copy because a
        // lambda can only capture effectively final locals.
        for (int i = 1; i <= 6; i++) {
            int n = i;
            step(100, () -> server(p -> log("jobless villager after {}s: profession={}", n * 5,
                    jobless.getFirst().getVillagerData().profession().getRegisteredName())));
        }
        view(altar2.getX() + 0.5, OY, altar2.getZ() - 3, altar2.getX() + 1.5, OY + 1.0, altar2.getZ() + 0.5);
        step(10, () -> shot("trader_natural"));
        srv(5, p -> jobless.forEach(Entity::discard));

        // how many wandering traders carry one of our trades
        srv(5, p -> {
            // Spawns 60 wandering traders one at a time and reads each one's offers before
            // discarding it. A trader counts once, however many matching offers it has.
            ServerLevel l = p.level();
            int with = 0;
            int total = 60;
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < total; i++) {
                WanderingTrader w = EntityTypes.WANDERING_TRADER.create(l, EntitySpawnReason.COMMAND);
                w.snapTo(OX - 20.0, OY, OZ - 20.0, 0, 0);
                w.setNoAi(true);
                l.addFreshEntity(w);
                boolean has = false;
                for (MerchantOffer o : w.getOffers()) {
                    Identifier id = BuiltInRegistries.ITEM.getKey(o.getResult().getItem());
                    PotionContents pc = o.getResult().get(DataComponents.POTION_CONTENTS);
                    // && binds tighter than ||, so an offer matches on a jjk item id alone, or on
                    // a potion whose registered name starts with "jjk:".
                    boolean ours = id.getNamespace().equals("jjk") || pc != null && pc.potion().isPresent()
                            && pc.potion().get().getRegisteredName().startsWith("jjk:");
                    if (ours) {
                        has = true;
                        seen.add(describe(o.getCostA()) + " => " + describe(o.getResult()));
                    }
                }
                if (has) with++;
                w.discard();
            }
            // distinct() drops repeated cost => result lines, so each sample offer appears once.
            log("wandering traders with a cursed trade: {}/{} e.g. {}", with, total,
                    seen.stream().distinct().toList());
        });

        // kill batches of spirits and count the cursed essence they drop
        srv(5, p -> {
            // 40 grubs at z = 20 and 10 finger bearers at z = 40, all at x = -20. Each takes
            // 100000 player-attack damage; kill is a fallback for any that survive it.
            ServerLevel l = p.level();
            for (SpiritKind kind : new SpiritKind[]{SpiritKind.GRUB, SpiritKind.FINGER_BEARER}) {
                int count = kind == SpiritKind.GRUB ? 40 : 10;
                double z = kind == SpiritKind.GRUB ? 20.0 : 40.0;
                for (int i = 0; i < count; i++) {
                    CursedSpirit cs = ModEntities.spirit(kind).create(l, EntitySpawnReason.COMMAND);
                    cs.snapTo(OX - 20.0, OY, z, 0, 0);
                    cs.setNoAi(true);
                    l.addFreshEntity(cs);
                    // a player kill, so player-only drops count
                    cs.hurtServer(l, l.damageSources().playerAttack(p), 100000f);
                    if (cs.isAlive())
                        cs.kill(l);
                }
            }
        });
        // Counts 80 ticks after the kills. Each box covers x -28 to -12 and z ±8 around its batch
        // (12 to 28, and 32 to 48), so the two batches' drops never mix. Every item in a box is
        // discarded after counting, essence or not.
        step(80, () -> server(p -> {
            ServerLevel l = p.level();
            for (SpiritKind kind : new SpiritKind[]{SpiritKind.GRUB, SpiritKind.FINGER_BEARER}) {
                double z = kind == SpiritKind.GRUB ? 20.0 : 40.0;
                int essence = 0;
                AABB box = new AABB(OX - 28.0, OY - 2.0, z - 8.0, OX - 12.0, OY + 6.0, z + 8.0);
                for (ItemEntity it : l.getEntitiesOfClass(ItemEntity.class, box)) {
                    if (it.getItem().is(EconRegistry.CURSED_ESSENCE.get()))
                        essence += it.getItem().getCount();
                    it.discard();
                }
                // The 40 and 10 in the message repeat the batch sizes from the kill step and must
                // be kept in step with them.
                log("killed {} {}: {} cursed essence dropped", kind == SpiritKind.GRUB ? 40 : 10, kind.id, essence);
            }
        }));

        // roll vanilla chest loot tables and count the fingers found
        srv(5, p -> {
            // 400 rolls for each of the 12 vanilla chest tables, counting how many rolls contain
            // at least one Sukuna finger.
            ServerLevel l = p.level();
            String[] tables = {"village/village_plains_house", "village/village_weaponsmith", "shipwreck_supply",
                    "simple_dungeon", "abandoned_mineshaft", "desert_pyramid", "stronghold_library", "ancient_city",
                    "end_city_treasure", "woodland_mansion", "bastion_treasure", "buried_treasure"};
            int rolls = 400;
            for (String t : tables) {
                LootTable table = l.getServer().reloadableRegistries()
                        .getLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                                Identifier.withDefaultNamespace("chests/" + t)));
                int fingers = 0;
                int chestsWith = 0;
                for (int i = 0; i < rolls; i++) {
                    // Each roll uses the chest parameter set, with the origin at world zero and
                    // the player as the optional this-entity.
                    LootParams params = new LootParams.Builder(l)
                            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(BlockPos.ZERO))
                            .withOptionalParameter(LootContextParams.THIS_ENTITY, p)
                            .create(LootContextParamSets.CHEST);
                    int f = 0;
                    for (ItemStack st : table.getRandomItems(params))
                        if (st.is(ModItems.SUKUNA_FINGER.get()))
                            f += st.getCount();
                    fingers += f;
                    if (f > 0) chestsWith++;
                }
                // Percentage of rolls with a finger, to one decimal: 10 of 400 gives "2.5".
                log("chest {}: {}/{} chests had a finger ({}%)", t, chestsWith, rolls,
                        String.format("%.1f", 100.0 * chestsWith / rolls));
            }
        });
        // Marks the end of the queued run, 20 ticks after the last chest-loot step.
        step(20, () -> log("done"));
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private EconAutoTest() {}
}
