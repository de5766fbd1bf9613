package com.melberel.jjk.veil;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Burned to drop a Veil around the user, or to lift the Veil the user already owns. Each drop costs one
 * point of durability; a spent talisman crumbles away.
 */
public class VeilTalismanItem extends Item {

    public static final int USES = 4;

    public VeilTalismanItem(Properties properties) { super(properties); }

    /**
     * Lifts the player's own Veil if there is one; otherwise drops a new Veil carrying the talisman's rules,
     * unless the talisman is spent or the player already holds or stands inside a Veil.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneak-use does nothing here.
        if (player.isSecondaryUseActive()) return InteractionResult.SUCCESS;
        if (level instanceof ServerLevel serverLevel) {
            Vec3 at = handPos(player, hand);

            // Lifting the player's own Veil comes first and costs no use.
            if (VeilManager.liftOwned(serverLevel.getServer(), player.getUUID())) {
                com.melberel.jjk.fx.Sfx.play(serverLevel, at, VeilSetup.BURN, 0.7f);
                com.melberel.jjk.fx.Fx.spawn(serverLevel, ParticleTypes.WHITE_ASH, at.add(0, 0.25, 0), 8, 0.25, 0.02);
                player.getCooldowns().addCooldown(stack, 30);

                // A spent talisman crumbles once its Veil is lifted, except in creative.
                if (spent(stack) && !player.hasInfiniteMaterials()) crumble(serverLevel, at, stack);
                return InteractionResult.SUCCESS;
            }

            // A spent talisman crumbles instead of dropping a Veil.
            if (spent(stack)) {
                crumble(serverLevel, at, stack);
                return InteractionResult.SUCCESS;
            }

            // The player must neither own a Veil nor stand inside any Veil.
            if (!VeilManager.holds(player) && VeilManager.containing(serverLevel, player.position()) == null) {
                burn(serverLevel, at);
                VeilManager.drop(serverLevel, player.position(), player.getUUID())
                    // The new Veil takes the rules written on the talisman.
                    .rules = VeilRules.of(stack);
                com.melberel.jjk.sorcerer.JJKTrigger.fire(player, "veil");
                player.getCooldowns().addCooldown(stack, 40);
                // Creative does not wear the talisman down.
                if (!player.hasInfiniteMaterials()) {
                    // Capped at max damage so the stack reaches exactly spent instead of breaking;
                    // the next use or inventory tick crumbles it.
                    stack.setDamageValue(Math.min(stack.getMaxDamage(), stack.getDamageValue() + 1));
                }
            }
            else {
                // Already holding a Veil or standing inside one.
                Fx.spawn(serverLevel, ParticleTypes.SMOKE, at, 6, 0.08, 0.01);
                Fx.sound(serverLevel, at, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.6f);
                player.getCooldowns().addCooldown(stack, 20);
                return InteractionResult.FAIL;
            }
        }
        return InteractionResult.SUCCESS;
    }

    public static boolean spent(ItemStack stack) {
        return stack.isDamageableItem() && stack.getDamageValue() >= stack.getMaxDamage();
    }

    /** Ash and a hiss; one talisman is used up and any left in the stack start fresh. */
    static void crumble(ServerLevel level, Vec3 at, ItemStack stack) {
        Fx.spawn(level, ParticleTypes.WHITE_ASH, at.add(0, 0.2, 0), 16, 0.3, 0.02);
        Fx.spawn(level, ParticleTypes.ASH, at.add(0, 0.3, 0), 8, 0.3, 0.02);
        Fx.sound(level, at, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.4f);
        // Shrink comes before the reset, so only the talismans still left in the stack get full
        // uses again.
        stack.shrink(1);
        if (!stack.isEmpty()) {
            stack.setDamageValue(0);
        }
    }

    /**
     * Once a second, on the server: keeps a single talisman in this slot and crumbles a spent one once its
     * owner has no Veil standing.
     */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        // Runs only on game ticks divisible by 20, that is once a second.
        if (!(owner instanceof ServerPlayer sp) || level.getGameTime() % 20 != 0) return;
        // Only one talisman stays in this slot; the rest go back into the inventory.
        if (stack.getCount() > 1) {
            // Splitting off all but one keeps the damage value on a single talisman instead of
            // shared across a stack.
            sp.getInventory().placeItemBackInInventory(stack.split(stack.getCount() - 1), net.minecraft.util.Prediction.SERVER_ONLY);
        }

        // A spent talisman is kept while a Veil still answers to its owner, so that Veil can still be lifted.
        if (spent(stack) && !sp.hasInfiniteMaterials() && VeilManager.ownedBy(sp.getUUID()) == null) {
            crumble(level, sp.position().add(0, 1.1, 0), stack);
        }
    }

    /** Flame, ash and the burn cue played when a talisman is lit. */
    static void burn(ServerLevel level, Vec3 at) {
        Fx.spawn(level, ParticleTypes.SMALL_FLAME, at, 4, 0.06, 0.01);
        Fx.spawn(level, ParticleTypes.WHITE_ASH, at.add(0, 0.25, 0), 14, 0.30, 0.02);
        Fx.spawn(level, ParticleTypes.ASH, at.add(0, 0.35, 0), 8, 0.35, 0.02);
        Sfx.play(level, at, VeilSetup.BURN, 1.0f);
    }

    static Vec3 handPos(Player player, InteractionHand hand) {
        // The use hand is on the right when main hand and right arm agree, or when off hand and
        // left arm agree.
        boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
        Vec3 look = player.getLookAngle();
        // Horizontal perpendicular to the look direction; normalize fails to give a usable side
        // offset when looking straight up or down.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize().scale(right ? 0.35 : -0.35);
        // Example: 0.85 blocks forward, 0.35 to the side and 0.5 below the eyes, near the held
        // hand.
        return player.getEyePosition().add(look.scale(0.85)).add(side).subtract(0, 0.5, 0);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("item.jjk.veil_talisman.desc").withStyle(net.minecraft.ChatFormatting.GRAY));
        builder.accept(Component.translatable("item.jjk.veil_talisman.desc2").withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC));
        builder.accept(Component.translatable("item.jjk.veil_talisman.desc3").withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC));

        // Shown only when the talisman's rules differ from the default.
        VeilRules rules = VeilRules.of(stack);
        if (!rules.equals(VeilRules.DEFAULT)) {
            builder.accept(Component.translatable("item.jjk.veil_talisman.conditions").withStyle(net.minecraft.ChatFormatting.DARK_AQUA));
        }

        builder.accept(Component.translatable("item.jjk.veil_talisman.menu_hint").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));

        // Durability shown as remaining uses, or "spent" once none are left.
        if (stack.isDamageableItem()) {
            int max = stack.getMaxDamage();
            // Example: USES 4 with damage 1 shows 3 of 4 uses; at damage 4 the spent line shows
            // instead.
            int left = max - stack.getDamageValue();
            builder.accept(left > 0
                ? Component.translatable("item.jjk.veil_talisman.uses", left, max).withStyle(net.minecraft.ChatFormatting.GRAY)
                : Component.translatable("item.jjk.veil_talisman.spent").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
    }
}
