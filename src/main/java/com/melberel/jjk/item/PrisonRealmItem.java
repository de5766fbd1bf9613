/*
 * Makes a hold-to-cast sealing tool that can also place traps. use() and interactLivingEntity()
 * hand a target to PrisonSealing.start. While the button is held, onUseTick passes the elapsed
 * tick count to PrisonSealing.tick, and both releaseUsing and onStopUsing call PrisonSealing.stop.
 * Sneak-using the top face of a block places a trap block owned by the player and spends one item.
 * Stacks that carry the legacy SEALED component are swapped for a sealed item in use(), and the
 * other gestures skip them.
 */
package com.melberel.jjk.item;

import com.melberel.jjk.prison.PrisonRegistry;
import com.melberel.jjk.prison.PrisonSealing;
import com.melberel.jjk.prison.PrisonTrapBlockEntity;
import com.melberel.jjk.prison.SealedPrisonRealmItem;
import com.melberel.jjk.registry.ModItems;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Prison Realm. Gestures:
 * <ul>
 *   <li><b>hold right-click</b> on a valid target = start sealing it;</li>
 *   <li><b>sneak + use on top of a block</b> = place a trap owned by the player.</li>
 * </ul>
 * Stacks carrying the legacy sealed data turn into a {@link SealedPrisonRealmItem} on use.
 */
public class PrisonRealmItem extends Item {

    public PrisonRealmItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Legacy sealed stacks convert to the sealed item.
        ItemStack stack = player.getItemInHand(hand);
        // This check comes first, so a legacy sealed stack is converted and never starts a
        // sealing.
        CompoundTag legacy = stack.get(ModItems.SEALED.get());
        if (legacy != null) {
            // The whole stack in that hand is replaced by the converted sealed item.
            player.setItemInHand(hand, SealedPrisonRealmItem.fromLegacy(legacy));
            return InteractionResult.SUCCESS;
        }
        LivingEntity target = PrisonSealing.pickTarget(player);
        // PASS lets the normal use handling carry on when no valid target is found.
        if (target == null) return InteractionResult.PASS; // nothing to seal
        PrisonSealing.start(player, hand, target);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // The guard needs a real player, sneaking, a click on the UP face and a stack without
        // legacy sealed data; if any of these fails, it returns PASS so right-click falls through
        // to the other gestures.
        if (player == null || !player.isSecondaryUseActive()
                || context.getClickedFace() != net.minecraft.core.Direction.UP
                || context.getItemInHand().has(ModItems.SEALED.get())) return InteractionResult.PASS;
        Level level = context.getLevel();
        // The trap goes into the block above the clicked one, so placing on top of stone fills the
        // air space over it.
        BlockPos where = context.getClickedPos().above();
        // A solid block above yields FAIL rather than PASS, which ends the interaction here.
        if (!level.getBlockState(where).canBeReplaced()) return InteractionResult.FAIL;
        // The client only reports success; the block, owner, sound and item cost are all applied
        // on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(where, PrisonRegistry.TRAP.get().defaultBlockState(), 3);
        // setBlock creates the block entity, so the owner can only be set after that call.
        if (level.getBlockEntity(where) instanceof PrisonTrapBlockEntity trap) trap.setOwner(player.getUUID());
        level.playSound(null, where, net.minecraft.sounds.SoundEvents.SLIME_BLOCK_PLACE,
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 0.6f);
        // Spends one item; ItemStack.consume leaves the stack alone for creative players.
        context.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // Skips when an item is already in use, so a clicked entity does not restart a sealing in
        // progress; legacy sealed stacks and targets PrisonSealing rejects also pass.
        if (player.isUsingItem() || stack.has(ModItems.SEALED.get())
                || !PrisonSealing.isValidTarget(player, target)) return InteractionResult.PASS;
        PrisonSealing.start(player, hand, target);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72,000 ticks is an hour at 20 ticks per second, so the use lasts until the player lets
        // go or is interrupted.
        return 72_000; // effectively hold-to-cast
    }

    @Override
    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(ItemStack stack) {
        // The bow pose is shown while the sealing is held.
        return net.minecraft.world.item.ItemUseAnimation.BOW;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {
        // Converts remaining ticks into elapsed ticks: with 71,990 remaining, PrisonSealing.tick
        // receives 10.
        PrisonSealing.tick(level, entity, stack, getUseDuration(stack, entity) - remainingTicks);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingTicks) {
        // Letting go ends the sealing.
        PrisonSealing.stop(entity);
        return false;
    }

    @Override
    public void onStopUsing(ItemStack stack, LivingEntity entity, int count) {
        // Covers use ending in other ways, so sealing state is cleared however the hold stops.
        PrisonSealing.stop(entity);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("item.jjk.prison_realm.desc").withStyle(ChatFormatting.DARK_PURPLE));
        builder.accept(Component.translatable("item.jjk.prison_realm.use").withStyle(ChatFormatting.GRAY));
        builder.accept(Component.translatable("item.jjk.prison_realm.special").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        builder.accept(Component.translatable("item.jjk.prison_realm.place").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Returning false lets the normal item-entity tick run; the check re-applies protection on
     * ticks 0, 1, 100, 200 and so on.
     */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Keep the dropped item forever: re-assert on the first tick and every 100 ticks after.
        if (entity.tickCount <= 1 || entity.tickCount % 100 == 0) {
            entity.setPermanentlyInvulnerable(true);
            entity.setUnlimitedLifetime();
        }
        return false;
    }

    // Never shows the enchantment glint.
    @Override
    public boolean isFoil(ItemStack stack) { return false; }

}
