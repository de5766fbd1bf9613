/*
 * Handles eating a Sukuna finger. finishUsingItem lets the base item finish first, then calls
 * SukunaFingers.eaten and Awakening.onFingerEaten in that order, and either one can end the
 * handling. Otherwise it grants experience and effects depending on whether the player was already
 * the vessel, gives non-vessels a vessel roll through rollVessel, and plays FingerAftermath with a
 * reveal showing the finger count. rollVessel is also reached from the awakening branch.
 */
package com.melberel.jjk.item;

import com.melberel.jjk.Config;
import com.melberel.jjk.lore.VesselRegistry;
import com.melberel.jjk.sorcerer.Awakening;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Eating a finger (see {@link FingerAftermath}) empowers Sukuna's Vessel and
 * sickens everyone else, who may become the vessel instead.
 */
public class SukunaFingerItem extends Item {

    public SukunaFingerItem(Properties props) {
        super(props);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) {
        ItemStack result = super.finishUsingItem(stack, level, living);
        if (living instanceof ServerPlayer player) {
            SorcererData d = SorcererManager.data(player);
            // This is read before the calls below, so it reflects the player as they were before
            // this finger.
            boolean wasVessel = d.has(Trait.SUKUNAS_VESSEL);
            // already handled by SukunaFingers
            if (SukunaFingers.eaten(player)) return result;
            // the finger drove the awakening; it still gets a vessel roll
            if (Awakening.onFingerEaten(player)) {
                rollVessel(player);
                return result;
            }
            // Vessels get 5 levels plus Strength II and Absorption III for 60 seconds. Everyone
            // else gets 2 levels plus short Nausea, Wither II and Slowness.
            player.giveExperienceLevels(wasVessel ? 5 : 2);
            if (wasVessel) {
                player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 20 * 60, 1));
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 20 * 60, 2));
            } else {
                player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 20 * 10, 0));
                player.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 6, 1));
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20 * 8, 0));
            }
            // non-vessels get a chance to become one
            boolean becameVessel = !wasVessel && rollVessel(player);
            int n = d.fingers();
            boolean vessel = wasVessel || becameVessel;
            // Becoming the vessel outranks the count: a new vessel sees the vessel line whatever n
            // is, while an existing vessel at 20 fingers sees the max line.
            String sub = becameVessel ? "jjk.finger.vessel"
                    : n >= 20 ? "jjk.finger.max"
                    : vessel ? "jjk.finger.stirs" : "jjk.finger.rejects";
            // The reveal is handed to FingerAftermath as a callback and shows n out of 20 in the
            // finger's colour.
            FingerAftermath.play(player, vessel, () -> FingerAftermath.reveal(player,
                    Component.translatable("item.jjk.sukuna_finger"),
                    Component.literal(n + " / 20"), Component.translatable(sub), 0xD4182B));
            SorcererManager.sync(player);
        }
        return result;
    }

    /** Rolls the configured chance to become Sukuna's Vessel; returns whether it happened. */
    static boolean rollVessel(ServerPlayer player) {
        SorcererData d = SorcererManager.data(player);
        // Existing vessels, heavenly players and players that VesselRegistry refuses never get a
        // roll.
        if (d.has(Trait.SUKUNAS_VESSEL) || d.heavenly() || !VesselRegistry.canBecome(player)) return false;
        double chance;
        try {
            chance = Config.VESSEL_CHANCE.get();
        } catch (IllegalStateException notLoaded) {
            // config not loaded yet
            chance = 0.5;
        }
        // nextDouble returns a value in [0, 1), so a chance of 0.5 passes for rolls below 0.5, a
        // chance of 0 never passes and a chance of 1 always does.
        if (player.getRandom().nextDouble() >= chance) return false;
        d.addTrait(Trait.SUKUNAS_VESSEL);
        VesselRegistry.claim(player);
        // After the trait is added and the vessel claimed, empty slots are filled and the change
        // is synced before returning true.
        d.fillEmptySlots();
        SorcererManager.sync(player);
        return true;
    }

    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.jjk.sukuna_finger")
                .withStyle(ChatFormatting.DARK_RED));
        tooltip.accept(Component.translatable("tooltip.jjk.sukuna_finger.eat")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.jjk.sukuna_finger.bonus")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
