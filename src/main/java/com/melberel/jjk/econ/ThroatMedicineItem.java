package com.melberel.jjk.econ;

import com.melberel.jjk.technique.cursedspeech.SpeechQuirks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Throat medicine: soothes a Cursed Speech user's throat like honey, one use of eight a dose. */
public class ThroatMedicineItem extends Item {

    public ThroatMedicineItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server soothes; a dose is spent only when a throat was soothed.
        if (player instanceof ServerPlayer sp && SpeechQuirks.soothe(sp)) {
            // The slot matches the hand used, so one point of durability comes off the stack that
            // was used.
            player.getItemInHand(hand).hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        // Returned on the client and the server alike, even when nothing was soothed and no dose
        // was spent.
        return InteractionResult.SUCCESS;
    }
}
