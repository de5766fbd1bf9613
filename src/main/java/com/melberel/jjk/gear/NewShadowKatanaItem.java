/*
 * Turns holding right-click into a channel run on the server. use checks able and starts an
 * effectively endless use. Each server tick onUseTick passes NewShadow.tick the radius, the multi
 * flag and the ticks held so far. Releasing calls NewShadow.lower. able is checked only when use
 * begins; onUseTick does not check it again.
 */
package com.melberel.jjk.gear;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

/** A non-technique tool: hold right-click to channel {@link NewShadow} each tick; release (stop using) to lower it. */
public class NewShadowKatanaItem extends Item {
    /**
     * Passed unchanged to NewShadow.tick on every use tick.
     */
    public final double radius;
    public final boolean multi;

    public NewShadowKatanaItem(Properties p, double radius, boolean multi) {
        super(p);
        this.radius = radius;
        this.multi = multi;
    }

    /**
     * Needs the sorcerer attachment, an awakened and not heavenly user, and a positive max CE. The
     * user must also have infinite CE or strictly more than 1 CE.
     */
    public static boolean able(LivingEntity user) {
        if (!user.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = user.getData(ModAttachments.SORCERER);
        return d.awakened() && !d.heavenly() && d.maxCe() > 0 && (d.infiniteCe() || d.ce() > 1);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Fails on both sides, but only a server player gets the action-bar message.
        if (!able(player)) {
            if (player instanceof ServerPlayer sp) Fx.actionBar(sp, "No cursed energy.", 0xAAAAAA);
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand); // hold to channel; released -> onStopUsing
        return InteractionResult.CONSUME;
    }

    /**
     * A very long use duration, so a hold does not time out in practice; onUseTick also subtracts
     * from it.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 72000; }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int ticksRemaining) {
        // Elapsed ticks are the full duration minus the ticks remaining, so 71990 remaining gives
        // 10.
        if (level instanceof ServerLevel sl)
            NewShadow.tick(sl, user, radius, multi, getUseDuration(stack, user) - ticksRemaining);
    }

    @Override
    public void onStopUsing(ItemStack stack, LivingEntity entity, int count) {
        // Lowering happens only on the server side.
        if (entity.level() instanceof ServerLevel sl) NewShadow.lower(sl, entity);
    }
}
