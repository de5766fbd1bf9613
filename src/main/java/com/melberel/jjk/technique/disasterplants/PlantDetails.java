package com.melberel.jjk.technique.disasterplants;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.TempBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Disaster Plants passive details: temporary flowers bloom on grass around moving feet, CE slowly recovers under the
 * open daytime sky, and sweet berry bush and cactus damage is voided.
 *
 * <p>Shift-using a sapling with an empty hand spends CE to grow it with bone meal on the spot. */
public final class PlantDetails {

    private static final Block[] FLOWERS = {
            Blocks.DANDELION, Blocks.POPPY, Blocks.CORNFLOWER, Blocks.AZURE_BLUET,
            Blocks.OXEYE_DAISY, Blocks.ALLIUM, Blocks.PINK_TULIP, Blocks.WHITE_TULIP, Blocks.BLUE_ORCHID};
    /**
     * Base lifetime in ticks for a bloomed flower. Up to 199 ticks more are added at random per
     * flower.
     */
    private static final int BLOOM_LIFE = 600;

    private PlantDetails() {}

    static void tick(LivingEntity user, SorcererData d) {
        if (!(user instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) return;

        // the garden path: a flower may bloom where you stand, briefly.
        if (sp.tickCount % 4 == 0 && sp.onGround() && Feel.speed(sp) > 0.08 && sp.getRandom().nextInt(2) == 0) {
            // This is checked every 4 ticks with a half chance, so on average one bloom attempt
            // every 8 ticks while moving.
            bloom(level, sp);
        }
        // steady, quiet CE recovery under open sky in daylight without rain
        if (sp.tickCount % 20 == 11 && level.isBrightOutside() && !level.isRainingAt(sp.blockPosition())
                && level.canSeeSky(sp.blockPosition().above())) {
            // Gains 0.4% of max CE once a second, capped at max. With 200 max CE that is +0.8 per
            // second.
            if (d.ce() < d.maxCe()) d.setCe(Math.min(d.maxCe(), d.ce() + d.maxCe() * 0.004f));
            if (sp.getRandom().nextInt(3) == 0) Fx.spawn(level, ParticleTypes.SPORE_BLOSSOM_AIR, sp.position().add(0, 1.2, 0), 2, 0.8, 0.01);
        }
    }

    private static void bloom(ServerLevel level, ServerPlayer sp) {
        // The target is a random cell in the 3x3 around the feet, at foot height.
        BlockPos feet = sp.blockPosition().offset(sp.getRandom().nextInt(3) - 1, 0, sp.getRandom().nextInt(3) - 1);
        if (level.getBlockState(feet.below()).is(Blocks.GRASS_BLOCK) && level.getBlockState(feet).isAir()) {
            Block flower = FLOWERS[sp.getRandom().nextInt(FLOWERS.length)];
            // When TempBlocks refuses the placement, no particles or sound are produced.
            if (!TempBlocks.place(level, feet, flower.defaultBlockState(), BLOOM_LIFE + sp.getRandom().nextInt(200))) return;
            Vec3 c = Vec3.atBottomCenterOf(feet).add(0, 0.3, 0);
            Fx.spawn(level, ParticleTypes.CHERRY_LEAVES, c, 1, 0.2, 0.01);
            if (sp.getRandom().nextInt(3) == 0) Fx.sound(level, c, SoundEvents.FLOWERING_AZALEA_PLACE, 0.3f, 1.3f);
        }
    }

    /** Plants cannot touch you: sweet berry bush and cactus damage is reduced to zero. */
    static float plantsAreFriends(DamageSource source, float amount) {
        // Only these two damage types are zeroed. Every other amount passes through unchanged.
        return (source.is(DamageTypes.SWEET_BERRY_BUSH) || source.is(DamageTypes.CACTUS)) ? 0f : amount;
    }

    /** Coax a sapling to grow on the spot with bone meal. */
    @EventBusSubscriber(modid = "jjk")
    public static final class Events {
        @SubscribeEvent
        public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
            if (event.getHand() != InteractionHand.MAIN_HAND) return;
            Player p = event.getEntity();
            if (!p.isShiftKeyDown() || !p.getMainHandItem().isEmpty()) return;
            if (!p.level().getBlockState(event.getPos()).is(BlockTags.SAPLINGS)) return;
            SorcererData d = p.getData(ModAttachments.SORCERER);
            if (!d.awakened() || !d.hasTechnique("disaster_plants")) return;
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // Cancelled on the client too so nothing else happens there. CE, the cooldown and
            // growth are handled only on the server.
            if (!(p instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) return;
            // The CE is spent only once the cooldown is ready. The 20-tick cooldown then starts
            // even if the sapling fails to grow.
            if (!Passive.ready(sp, "hanami_coax") || !d.trySpend(8f)) return;
            Passive.cooldown(sp, "hanami_coax", 20);
            // up to four bone-meal applications, stopping once it is no longer a sapling
            BlockPos pos = event.getPos();
            // The loop stops early once the sapling becomes a tree. Each application uses a fresh
            // throwaway bone meal stack, so no player item is consumed.
            for (int i = 0; i < 4 && level.getBlockState(pos).is(BlockTags.SAPLINGS); i++) {
                BoneMealItem.growCrop(new ItemStack(Items.BONE_MEAL), level, pos);
            }
            level.levelEvent(1505, pos, 15); // green bone-meal spread puff
            Fx.spawn(level, ParticleTypes.CHERRY_LEAVES, Vec3.atCenterOf(pos).add(0, 1, 0), 6, 1.2, 0.02);
            Fx.sound(level, Vec3.atCenterOf(pos), SoundEvents.BONE_MEAL_USE, 0.8f, 0.8f);
        }

        private Events() {}
    }
}
