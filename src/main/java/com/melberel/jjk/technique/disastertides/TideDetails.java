/*
 * Gives holders of the disaster_tides technique small water-themed effects. While a server player
 * is in water, tick records the current tick in the shared LEFT_WATER map and, once a second,
 * steers nearby fish toward the player. After the player leaves water, that stored tick drives
 * dripping particles for 200 ticks. In rain, tick refills air and grants a short Speed effect. The
 * nested Events handlers work from events instead: a fishing catch may throw one extra fish from
 * the hook toward the player, and an empty-handed right click on a cauldron that is not full fills
 * it to level 3.
 */
package com.melberel.jjk.technique.disastertides;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.feel.Feel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Disaster Tides 细节：水中引鱼靠近、钓鱼时偶尔多引一条鱼飞向玩家、空手右键炼药锅注满水、离水后一段时间仍滴水、雨中补满气息并加速。 */
public final class TideDetails {
    /**
     * Maps player UUID to that player's tickCount on the last tick they were in water. It is
     * shared by all calls to tick, and an entry is removed only by tick, once the 200-tick window
     * has passed.
     */
    private static final Map<UUID, Integer> LEFT_WATER = new HashMap<>();
    /**
     * Cod is listed twice, so a uniform pick gives cod 2 chances in 5 and each other fish 1 in 5.
     */
    private static final Item[] FISH = {Items.COD, Items.COD, Items.SALMON, Items.TROPICAL_FISH, Items.PUFFERFISH};

    private TideDetails() {}

    static void tick(LivingEntity user, SorcererData d) {
        // Only server players in a server level get any of these effects; other casters return
        // here.
        if (!(user instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) return;
        if (sp.isInWater()) {
            // This is rewritten every tick spent in water, so the stored value is always the
            // latest in-water tick.
            LEFT_WATER.put(sp.getUUID(), sp.tickCount);
            if (sp.tickCount % 20 == 9) {
                // The search box is the player's bounding box grown by 12 blocks on every side.
                for (AbstractFish f : level.getEntitiesOfClass(AbstractFish.class,
                        sp.getBoundingBox().inflate(12), LivingEntity::isAlive)) {
                    // A squared distance above 6 means farther than about 2.45 blocks, so fish
                    // already close are left alone instead of being pushed into the player.
                    if (f.distanceToSqr(sp) > 6) f.getNavigation().moveTo(sp, 1.4);
                }
            }
            // Returning here means the drip and rain effects never run while the player is in
            // water.
            return;
        }
        Integer left = LEFT_WATER.get(sp.getUUID());
        // Example: a player who left water at tick 1000 drips from tick 1001 through 1199, and at
        // tick 1200 the entry is dropped.
        if (left != null && sp.tickCount - left < 200) {
            // Drips show every sixth tick, and only while the player is on the ground and
            // Feel.speed is above 0.05.
            if (sp.tickCount % 6 == 0 && sp.onGround() && Feel.speed(sp) > 0.05) {
                Fx.spawn(level, ParticleTypes.DRIPPING_WATER, sp.position().add(0, 0.05, 0), 2, 0.2, 0);
                Fx.spawn(level, ParticleTypes.FALLING_WATER, sp.position().add(0, 1.2, 0), 1, 0.25, 0);
            }
        } else if (left != null) LEFT_WATER.remove(sp.getUUID());

        // The rain test looks at the block above the player's position. It runs every 10 ticks,
        // and the 40-tick Speed is renewed before it expires, so it stays on in rain and lasts up
        // to 40 ticks after.
        if (sp.tickCount % 10 == 4 && level.isRainingAt(sp.blockPosition().above())) {
            sp.setAirSupply(sp.getMaxAirSupply());
            sp.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 0, false, false, false));
            Fx.spawn(level, ParticleTypes.FALLING_WATER, sp.position().add(0, sp.getBbHeight() * 0.8, 0), 2, 0.3, 0);
        }
    }

    /**
     * Registered on the jjk mod bus through the annotation, so these handlers run without tick
     * being called.
     */
    @EventBusSubscriber(modid = "jjk")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onFished(ItemFishedEvent event) {
            // Client-side fishing events and non-player anglers are ignored.
            if (!(event.getEntity() instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) return;
            SorcererData d = sp.getData(ModAttachments.SORCERER);
            if (!d.awakened() || !d.hasTechnique("disaster_tides")) return;
            // nextInt(3) is 0 for one of its three values, so the extra fish comes on one catch in
            // three.
            if (level.getRandom().nextInt(3) != 0) return;
            Vec3 hook = event.getHookEntity().position();
            ItemEntity fish = new ItemEntity(level, hook.x, hook.y + 0.3, hook.z,
                    new ItemStack(FISH[level.getRandom().nextInt(FISH.length)]));
            // This is the offset from the hook to a point one block above the player's feet.
            Vec3 to = sp.position().add(0, 1, 0).subtract(hook);
            // Horizontal speed is a tenth of the offset, and the vertical part adds a lift that
            // grows with the square root of distance. Example: a hook 16 blocks out and 1 below
            // gives about 1.6 horizontal and 0.1 + 4×0.08 + 0.1 = 0.52 upward.
            fish.setDeltaMovement(to.x * 0.1, to.y * 0.1 + Math.sqrt(to.length()) * 0.08 + 0.1, to.z * 0.1);
            level.addFreshEntity(fish);
            Fx.spawn(level, ParticleTypes.SPLASH, hook, 10, 0.3, 0.1);
            Fx.sound(level, hook, SoundEvents.FISH_SWIM, 0.8f, 1.2f);
        }

        @SubscribeEvent
        public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
            // Off-hand events are dropped, so one click is handled once.
            if (event.getHand() != InteractionHand.MAIN_HAND) return;
            Player p = event.getEntity();
            // This needs an empty main hand; sneaking skips it so normal sneak-use still works.
            if (!p.getMainHandItem().isEmpty() || p.isShiftKeyDown()) return;
            BlockState st = p.level().getBlockState(event.getPos());
            boolean empty = st.is(Blocks.CAULDRON);
            // Full water cauldrons and cauldrons holding other contents fall through here.
            boolean partial = st.is(Blocks.WATER_CAULDRON) && st.getValue(LayeredCauldronBlock.LEVEL) < 3;
            if (!empty && !partial) return;
            SorcererData d = p.getData(ModAttachments.SORCERER);
            if (!d.awakened() || !d.hasTechnique("disaster_tides")) return;
            // Cancel and SUCCESS are set before the server-side and cost checks. The vanilla use
            // is therefore suppressed on both sides, even when trySpend fails and nothing is
            // filled.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The block changes only on the server and only if trySpend(5f) succeeds.
            if (!(p.level() instanceof ServerLevel level) || !d.trySpend(5f)) return;
            // This always sets level 3, whatever the earlier level was. Flag 3 both notifies
            // neighbours and sends the change to clients.
            level.setBlock(event.getPos(),
                    Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3), 3);
            Vec3 c = Vec3.atCenterOf(event.getPos()).add(0, 0.4, 0);
            Fx.spawn(level, ParticleTypes.SPLASH, c, 10, 0.25, 0.05);
            Fx.sound(level, c, SoundEvents.BUCKET_EMPTY, 0.8f, 1.1f);
        }
    }
}
