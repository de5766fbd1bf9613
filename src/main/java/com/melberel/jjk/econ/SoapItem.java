package com.melberel.jjk.econ;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Soap: washes blood off the player or any other living entity. */
public class SoapItem extends Item {

    /** Uses before the durability bar would run out. */
    public static final int USES = 16;

    /**
     * Durability, and with it USES, comes from the properties supplied in ProgItems.
     */
    public SoapItem(Properties props) {
        super(props);
    }

    /** On the player: wash the blood off the user. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Without blood the use passes so other interactions can run; the client also returns
        // SUCCESS so the hand swings, while only the server washes.
        if (!player.hasData(ModAttachments.BLOOD)) return InteractionResult.PASS;
        if (level instanceof ServerLevel sl) wash(sl, player, player, hand);
        return InteractionResult.SUCCESS;
    }

    /** On mobs/people: wash the blood off whoever was right-clicked. */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Same rule for a clicked entity: no blood attachment means PASS and no durability is
        // spent.
        if (!target.hasData(ModAttachments.BLOOD)) return InteractionResult.PASS;
        if (player.level() instanceof ServerLevel sl) wash(sl, player, target, hand);
        return InteractionResult.SUCCESS;
    }

    /** Clears the attachment, plays the lather, and spends one durability out of the wielded stack. */
    public static void wash(ServerLevel level, Player user, LivingEntity who, InteractionHand hand) {
        who.removeData(ModAttachments.BLOOD);
        lather(level, who);
        // The slot is derived from the hand so the durability damage, and the break animation,
        // land on the stack that was actually used.
        user.getItemInHand(hand).hurtAndBreak(1, user, hand == InteractionHand.MAIN_HAND
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** The lather itself: bubble and splash particles plus washing sounds. */
    public static void lather(ServerLevel level, LivingEntity who) {
        // The effect centres at 55% of the body height; particle spread scales with width so large
        // mobs get wider lather.
        Vec3 mid = who.position().add(0, who.getBbHeight() * 0.55, 0);
        Fx.spawn(level, ParticleTypes.BUBBLE_POP, mid, 24, who.getBbWidth() * 0.45, 0.02);
        Fx.spawn(level, ParticleTypes.SPLASH, mid, 16, who.getBbWidth() * 0.4, 0.05);
        Fx.sound(level, who.position(), SoundEvents.BUCKET_EMPTY, 0.5f, 1.6f);
        Fx.sound(level, who.position(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1.0f, 1.2f);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> adder,
                                TooltipFlag flag) {
        adder.accept(Component.translatable("item.jjk.soap.desc").withStyle(ChatFormatting.GRAY));
    }
}
