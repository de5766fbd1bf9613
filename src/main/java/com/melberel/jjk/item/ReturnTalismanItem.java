/*
 * Runs a talisman that undoes an awakened player's last reroll through Awakening.undoReroll. use
 * checks both conditions before the hold starts, so a talisman that could do nothing is not spent.
 * onUseTick sprinkles soul-fire and enchant particles in front of the holder. finishUsingItem
 * checks again for a previous roll before letting the base item finish the use and undoing the
 * reroll.
 */
package com.melberel.jjk.item;

import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Awakening;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Takes back the holder's last reroll.
 */
public class ReturnTalismanItem extends Item {

    public ReturnTalismanItem(Properties props) { super(props); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // gate up front so an unusable talisman isn't wasted on the hold
        SorcererData d = SorcererManager.data(player);
        // Awakening is checked before the previous roll, so an unawakened player is told that
        // first. A null reason means both checks passed.
        String why = !d.awakened() ? "Your cursed energy hasn't awakened yet."
                : !Awakening.hasPrevious(d) ? "There's no roll to take back." : null;
        // This gate runs on both sides, but only a server player receives the action-bar message.
        if (why != null) {
            if (player instanceof ServerPlayer sp) Fx.actionBar(sp, why, 0xB0B0B0);
            return InteractionResult.FAIL;
        }
        // warding gestures shared with the reroll talisman
        if (player instanceof ServerPlayer sp) Anim.play(sp, "reroll");
        return super.use(level, player, hand);
    }

    @Override
    public void onUseTick(Level level, LivingEntity living, ItemStack stack, int remaining) {
        // Particles appear only on the server, and only on ticks where remaining is divisible by
        // 3.
        if (!(level instanceof ServerLevel s) || remaining % 3 != 0) return;
        // The particles sit roughly at hand height: 1.3 above the feet and 0.6 along the gaze.
        Vec3 hand = living.position().add(living.getLookAngle().scale(0.6)).add(0, 1.3, 0);
        Fx.spawn(s, ParticleTypes.SOUL_FIRE_FLAME, hand, 2, 0.1, 0.02);
        Fx.spawn(s, ParticleTypes.ENCHANT, hand, 3, 0.2, 0.3);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) {
        // The previous roll can be gone by the time the hold ends, so it is checked again.
        // Returning the stack untouched skips the base item's finish.
        if (living instanceof ServerPlayer player && !Awakening.hasPrevious(SorcererManager.data(player)))
            return stack; // nothing left to undo: the talisman is kept
        ItemStack result = super.finishUsingItem(stack, level, living);
        if (living instanceof ServerPlayer player) {
            Fx.sound(player.level(), player.position(), SoundEvents.FIRECHARGE_USE, 1.5f, 0.6f);
            Fx.sound(player.level(), player.position(), SoundEvents.BEACON_DEACTIVATE, 1.2f, 0.8f);
            Fx.burst(player.level(), ParticleTypes.SOUL_FIRE_FLAME, player.position().add(0, 1.3, 0), 40, 0.2f);
            // The undo runs only after the base item has finished the use and the closing effects
            // have played.
            Awakening.undoReroll(player);
        }
        return result;
    }

    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.jjk.return_talisman")
                .withStyle(ChatFormatting.GOLD));
        tooltip.accept(Component.translatable("tooltip.jjk.return_talisman.returns")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.jjk.return_talisman.rare")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
