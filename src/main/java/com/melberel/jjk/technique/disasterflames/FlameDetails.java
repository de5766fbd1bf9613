/*
 * Adds passive fire effects to a server player each tick, and lights unlit campfires, candles and
 * candle cakes when clicked with an empty hand. `tick` is the entry point. It runs `scorch` and
 * `steam` only on certain `tickCount` remainders, calls `cook` every tick, and puffs smoke while
 * the player has hurt or been hurt within the last 100 ticks. `cook` counts steady ticks per
 * player in the shared static `COOKING` map. After `COOK_TICKS` it spends CE to turn one raw item
 * into its cooked form. The nested `Events` class handles right-clicks on its own, apart from
 * `tick`.
 */
package com.melberel.jjk.technique.disasterflames;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Disaster Flames passive details: moving feet melt snow and scorch grass, water and rain turn to steam, and a raw
 * food item held steadily in the main hand cooks over time for a little CE. Right-clicking an unlit campfire, candle
 * or candle cake with an empty hand lights it. */
public final class FlameDetails {

    /**
     * Player UUID mapped to the count of consecutive ticks the player has held cookable food
     * steadily; the entry is removed on any interruption or on completion.
     */
    private static final Map<java.util.UUID, Integer> COOKING = new HashMap<>();
    /**
     * Ticks of steady holding needed to cook one item, three seconds at the usual 20 ticks per
     * second.
     */
    private static final int COOK_TICKS = 60;
    /**
     * Items missing from this map return null from get, which `cook` treats as not cookable.
     */
    private static final Map<Item, Item> COOKED = Map.of(
            Items.BEEF, Items.COOKED_BEEF, Items.PORKCHOP, Items.COOKED_PORKCHOP,
            Items.CHICKEN, Items.COOKED_CHICKEN, Items.MUTTON, Items.COOKED_MUTTON,
            Items.RABBIT, Items.COOKED_RABBIT, Items.COD, Items.COOKED_COD,
            Items.SALMON, Items.COOKED_SALMON, Items.POTATO, Items.BAKED_POTATO,
            Items.KELP, Items.DRIED_KELP);

    private FlameDetails() {}

    static void tick(LivingEntity user, SorcererData d) {
        // Only server players in a server level are handled, so everything below runs server-side.
        if (!(user instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) return;

        // scorch the earth at your feet: snow melts, grass wilts to dirt, tall grass burns away
        if (sp.tickCount % 4 == 0 && sp.onGround() && Feel.speed(sp) > 0.08) scorch(level, sp);
        // harmless steam in water or rain
        if (sp.tickCount % 10 == 3 && sp.isInWaterOrRain()) steam(level, sp);
        // catch food in your hand
        cook(level, sp, d);
        // a quiet burning tell while fighting — smoke curling above your head
        boolean fighting = sp.tickCount - sp.getLastHurtByMobTimestamp() < 100 || sp.tickCount - sp.getLastHurtMobTimestamp() < 100;
        // Smoke shows every sixth tick of the 100-tick fighting window and is skipped in water or
        // rain, where `steam` already shows its own effect.
        if (fighting && sp.tickCount % 6 == 0 && !sp.isInWaterOrRain()) {
            Vec3 shoulder = sp.position().add(0, sp.getBbHeight() + 0.1, 0);
            Fx.one(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, shoulder, new Vec3(0, 0.03, 0));
            if (sp.getRandom().nextInt(4) == 0) Fx.spawn(level, ParticleTypes.SMALL_FLAME, shoulder, 1, 0.08, 0.01);
        }
    }

    /**
     * Snow always melts, but the grass changes happen only on a 1-in-3 roll and when
     * `Aim.canGrief` allows.
     */
    private static void scorch(ServerLevel level, ServerPlayer sp) {
        BlockPos feet = sp.blockPosition();
        BlockState at = level.getBlockState(feet);
        if (at.is(Blocks.SNOW)) {
            // Flag 3 both updates neighbours and sends the change to clients.
            level.setBlock(feet, Blocks.AIR.defaultBlockState(), 3);
            Fx.spawn(level, ParticleTypes.CLOUD, Vec3.atBottomCenterOf(feet), 3, 0.25, 0.02);
            Fx.sound(level, sp.position(), SoundEvents.FIRE_EXTINGUISH, 0.25f, 1.6f);
            // Returning here means a tick that melts snow never also turns grass to dirt.
            return;
        }
        if (sp.getRandom().nextInt(3) != 0 || !Aim.canGrief(level)) return;
        if (at.is(Blocks.SHORT_GRASS) || at.is(Blocks.FERN)) {
            level.setBlock(feet, Blocks.AIR.defaultBlockState(), 3);
            Fx.spawn(level, ParticleTypes.SMALL_FLAME, Vec3.atBottomCenterOf(feet).add(0, 0.2, 0), 2, 0.15, 0.01);
        }
        BlockPos below = feet.below();
        // `feet` is read again because the grass may just have been cleared above, so burning
        // grass and browning the block below can happen in the same call.
        if (level.getBlockState(below).is(Blocks.GRASS_BLOCK) && level.getBlockState(feet).isAir()) {
            level.setBlock(below, Blocks.DIRT.defaultBlockState(), 3);
            Vec3 mid = Vec3.atBottomCenterOf(feet);
            Fx.spawn(level, ParticleTypes.SMOKE, mid, 2, 0.2, 0.01);
            if (sp.getRandom().nextInt(3) == 0) Fx.spawn(level, ParticleTypes.SMALL_FLAME, mid, 1, 0.15, 0.005);
        }
    }

    private static void steam(ServerLevel level, ServerPlayer sp) {
        // Steam sits at 0.6 of body height when submerged and 0.8 in rain.
        Vec3 c = sp.position().add(0, sp.isInWater() ? sp.getBbHeight() * 0.6 : sp.getBbHeight() * 0.8, 0);
        Fx.spawn(level, ParticleTypes.CLOUD, c, 2, 0.3, 0.03);
        Fx.spawn(level, ParticleTypes.WHITE_SMOKE, c, 2, 0.3, 0.02);
        // `steam` runs when `tickCount % 10 == 3`, so this check plays the hiss on every fourth
        // call.
        if (sp.tickCount % 40 == 3) {
            Fx.sound(level, c, SoundEvents.FIRE_EXTINGUISH, 0.3f, 1.4f + sp.getRandom().nextFloat() * 0.3f);
        }
    }

    private static void cook(ServerLevel level, ServerPlayer sp, SorcererData d) {
        ItemStack held = sp.getMainHandItem();
        Item cooked = COOKED.get(held.getItem());
        // Sneaking counts as steady even while moving.
        boolean steady = sp.isShiftKeyDown() || Feel.stillTicks(sp) > 5;
        // Clearing the counter here means progress is lost when the player switches items, moves,
        // or gets wet.
        if (cooked == null || !steady || sp.isInWaterOrRain()) {
            COOKING.remove(sp.getUUID());
            return;
        }
        // merge starts a new entry at 1 and adds 1 on each later tick.
        int t = COOKING.merge(sp.getUUID(), 1, Integer::sum);
        Vec3 fire = Aim.hand(sp, true);
        // Smoke and crackle come at t = 10, 20 … 60; flames join only at 40 and 50, and at 60 just
        // before completion.
        if (t % 10 == 0) {
            Fx.spawn(level, ParticleTypes.SMOKE, fire, 2, 0.08, 0.01);
            if (t > 30) Fx.spawn(level, ParticleTypes.SMALL_FLAME, fire, 1, 0.05, 0.005);
            Fx.sound(level, fire, SoundEvents.CAMPFIRE_CRACKLE, 0.5f, 1.2f);
        }
        if (t < COOK_TICKS) return;
        // The counter is cleared before the spend, so if the player lacks CE the item stays raw
        // and cooking restarts from zero.
        COOKING.remove(sp.getUUID());
        if (!d.trySpend(2f)) return;
        ItemStack out = new ItemStack(cooked);
        // With 5 beef held, `left` is 4: the hand keeps 4 beef, and the cooked beef goes to the
        // inventory or drops if that is full. With 1 beef, the hand is simply replaced.
        int left = held.getCount() - 1;
        if (left <= 0) sp.setItemInHand(InteractionHand.MAIN_HAND, out);
        else { sp.setItemInHand(InteractionHand.MAIN_HAND, held.copyWithCount(left)); if (!sp.getInventory().add(out)) sp.spawnAtLocation(level, out); }
        // Pushes the changed hand and inventory slots to the client.
        sp.inventoryMenu.broadcastChanges();
        Fx.spawn(level, ParticleTypes.FLAME, fire, 4, 0.1, 0.02);
        Fx.spawn(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, fire, 1, 0.05, 0.01);
        Fx.sound(level, fire, SoundEvents.FIRECHARGE_USE, 0.35f, 1.5f);
        Fx.sound(level, fire, SoundEvents.SMOKER_SMOKE, 0.8f, 1f);
    }

    /** Right-clicking an unlit campfire, candle or candle cake with an empty main hand lights it instantly. */
    @EventBusSubscriber(modid = "jjk")
    public static final class Events {
        @SubscribeEvent
        public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
            // Only the main-hand event is handled, so one click cannot light the block twice.
            if (event.getHand() != InteractionHand.MAIN_HAND) return;
            Player p = event.getEntity();
            if (!p.getMainHandItem().isEmpty()) return;
            BlockState st = p.level().getBlockState(event.getPos());
            boolean lightable = CampfireBlock.canLight(st) || CandleBlock.canLight(st)
                    || CandleCakeBlock.canLight(st);
            if (!lightable) return;
            SorcererData d = p.getData(ModAttachments.SORCERER);
            if (!d.awakened() || !d.hasTechnique("disaster_flames")) return;
            // Cancelling happens on both client and server so the vanilla interaction is skipped,
            // while the block change itself is made only on the server.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (p.level() instanceof ServerLevel level) {
                // Sets LIT on the existing state, so the campfire's or candle's other properties
                // are kept.
                level.setBlock(event.getPos(), st.setValue(BlockStateProperties.LIT, true), 3);
                Vec3 c = Vec3.atCenterOf(event.getPos());
                Fx.spawn(level, ParticleTypes.FLAME, c, 4, 0.15, 0.02);
                Fx.sound(level, c, SoundEvents.FIRECHARGE_USE, 0.4f, 1.6f);
            }
        }

        private Events() {}
    }
}
