/*
 * Creative-only item that, used on a mob whose sorcerer data holds a technique with a domain,
 * forces that mob to expand its domain against the player. Any invalid case produces smoke and a
 * fizzle sound. All the work runs on the server, while the client only reports success.
 */
package com.melberel.jjk.item;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class DomainStickItem extends Item {

    public DomainStickItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only mobs can be driven, so other living entities fall through to normal interaction.
        if (!(target instanceof Mob mob)) {
            return InteractionResult.PASS;
        }
        // Non-creative players get no effect, and the click passes on.
        if (!player.isCreative()) {
            return InteractionResult.PASS;
        }
        // The client returns success without acting, and the server instance does the work.
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }

        ServerLevel level = sp.level();
        SorcererData d = mob.getExistingDataOrNull(ModAttachments.SORCERER);
        CursedTechnique t = d == null ? null : d.domainTechnique();

        // The attempt fizzles when the mob has no technique, the technique has no domain, or
        // DomainManager already reports a domain for either the mob or the player.
        if (t == null || t.domain() == null || DomainManager.domainOf(mob) != null || DomainManager.domainOf(sp) != null) {
            Fx.spawn(level, ParticleTypes.SMOKE, mob.position().add(0, mob.getBbHeight() + 0.2, 0), 6, 0.20, 0.02);
            Fx.sound(level, mob.position(), SoundEvents.FIRE_EXTINGUISH, 0.5F, 1.4F);
            return InteractionResult.SUCCESS;
        }

        // The mob is made to target and face the player before the expansion.
        mob.setTarget(sp);
        mob.lookAt(EntityAnchorArgument.Anchor.EYES, sp.getEyePosition());

        // Forcing the expansion must not touch the mob's own domain cooldown
        int cooldown = d.domainCooldown();
        DomainManager.Domain dom = DomainManager.forceExpand(mob, t.domain(), sp);
        // Writing the saved value back undoes any cooldown that forceExpand set on the mob.
        d.setDomainCooldown(cooldown);
        // A null result means the expansion did not start, so only smoke is shown, and the
        // interaction still counts as handled.
        if (dom == null) {
            Fx.spawn(level, ParticleTypes.SMOKE, mob.position().add(0, mob.getBbHeight() + 0.2, 0), 6, 0.20, 0.02);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("item.jjk.domain_stick.desc").withStyle(ChatFormatting.GRAY));
    }
}
