/*
 * Lets a player pair two mobs into a feud by clicking them in turn. The first click stores the
 * mob's UUID string in the stack's SELECTED component, and inventoryTick keeps marking or drops
 * that pick while the stick is held. A click on a second living mob clears the pick and calls
 * makeRivals, which writes each partner's UUID under RIVAL in the other's persistent data.
 * tickRival reads that key on each call to chase and strike the partner, and removes the key when
 * the feud ends.
 */
package com.melberel.jjk.item;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModItems;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pick two mobs in turn and they become rivals: each targets the other, follows
 * it and attacks it until one is gone.
 */
public class RivalryStickItem extends Item {

    /**
     * This is the persistent-data key under which a mob stores its partner's UUID as a string. An
     * absent or empty value means the mob has no rival.
     */
    public static final String RIVAL = "jjk_rival";

    public RivalryStickItem(Properties props) { super(props); }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(target instanceof Mob mob)) return InteractionResult.PASS;
        // On the client the click is accepted without touching the stack. The selection logic runs
        // only on the server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS; // swing client-side
        ItemStack held = player.getItemInHand(hand);
        ServerLevel level = sp.level();
        Entity a = picked(held, level);
        // Every other case falls through to a fresh first pick on this mob: no stored pick, a lost
        // or dead one, or the same mob clicked again.
        if (a instanceof Mob other && other.isAlive() && other != mob) {
            // second pick: the heads meet
            held.remove(ModItems.SELECTED);
            makeRivals(other, mob);
            // A red dust line joins the two mobs at 60% of each one's height.
            Fx.line(level, Fx.dust(0xFF3030, 1.2f),
                    other.position().add(0, other.getBbHeight() * 0.6, 0),
                    mob.position().add(0, mob.getBbHeight() * 0.6, 0), 3, 0f);
            Fx.sound(level, mob.position(), SoundEvents.PLAYER_ATTACK_WEAK, 0.8f, 0.9f);
            Fx.sound(level, mob.position(), SoundEvents.RAID_HORN.value(), 0.6f, 1.4f);
        } else {
            // first pick: remember it, visibly
            held.set(ModItems.SELECTED, mob.getStringUUID());
            Fx.spawn(level, ParticleTypes.ANGRY_VILLAGER,
                    mob.position().add(0, mob.getBbHeight() + 0.3, 0), 3, 0.2, 0);
            Fx.sound(level, mob.position(), SoundEvents.PLAYER_ATTACK_WEAK, 0.8f, 1.2f);
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    private static Entity picked(ItemStack held, ServerLevel level) {
        // picked returns null when nothing is selected, when the string isn't a UUID, or when the
        // level can't find the entity.
        String id = held.getOrDefault(ModItems.SELECTED, "");
        if (id.isEmpty()) return null;
        try {
            return level.getEntity(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity holder, @Nullable EquipmentSlot slot) {
        // if the first pick dies or strays too far, the selection lapses
        if ((slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) || holder.tickCount % 12 != 0) return;
        Entity a = picked(stack, level);
        if (a == null) return;
        // 64 * 64 = 4096 is compared with the squared distance, so the limit is 64 blocks.
        if (!a.isAlive() || a.distanceToSqr(holder) > 64 * 64) {
            stack.remove(ModItems.SELECTED);
        } else {
            Fx.spawn(level, ParticleTypes.ANGRY_VILLAGER,
                    a.position().add(0, a.getBbHeight() + 0.35, 0), 1, 0.15, 0);
        }
    }

    public static void makeRivals(Mob a, Mob b) {
        a.getPersistentData().putString(RIVAL, b.getStringUUID());
        b.getPersistentData().putString(RIVAL, a.getStringUUID());
        // Both mobs are marked as needing persistence, so neither despawns mid-feud.
        a.setPersistenceRequired();
        b.setPersistenceRequired();
        a.setTarget(b);
        b.setTarget(a);
        a.setLastHurtByMob(b);   // alert each to the other
        b.setLastHurtByMob(a);
        // The level cast relies on both mobs being on the server, which holds when makeRivals is
        // reached from interactLivingEntity.
        for (Mob m : new Mob[]{a, b})
            Fx.spawn((ServerLevel) m.level(), ParticleTypes.ANGRY_VILLAGER,
                    m.position().add(0, m.getBbHeight() + 0.3, 0), 4, 0.3, 0);
    }

    /** Per-tick for rivaled mobs: chase the partner, then clash. */
    public static void tickRival(Mob mob) {
        String id = mob.getPersistentData().getStringOr(RIVAL, "");
        if (id.isEmpty()) return;
        if (!(mob.level() instanceof ServerLevel level)) return;
        Entity rival = null;
        try {
            // A malformed UUID leaves rival null, so it is handled like a partner that isn't
            // loaded.
            rival = level.getEntity(UUID.fromString(id));
        } catch (IllegalArgumentException ignored) {}
        if (!(rival instanceof LivingEntity partner) || !partner.isAlive()) {
            // rival dead, or still not found after the first 200 ticks: the feud ends
            if (rival != null || mob.tickCount >= 200) mob.getPersistentData().remove(RIVAL);
            return;
        }
        if (mob.getTarget() != partner) mob.setTarget(partner);
        // Beyond 2.5 blocks the mob walks toward its partner at speed 1.2. Within that range it
        // strikes on about half the calls, and never while riding.
        if (mob.distanceTo(partner) > 2.5) {
            mob.getNavigation().moveTo(partner, 1.2);
        } else if (mob.getRandom().nextInt(2) == 0 && !mob.isPassenger()) {
            Vec3 d = partner.position().subtract(mob.position());
            if (mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)) {
                mob.doHurtTarget(level, partner);
            } else {
                // mobs without attack damage still butt heads
                partner.hurtServer(level, mob.damageSources().mobAttack(mob), 2f);
                // d is not normalized, so the shove grows with the gap: two blocks apart along x
                // gives 0.2 sideways and 0.1 up.
                partner.push(d.x * 0.1, 0.1, d.z * 0.1);
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.jjk.rivalry_stick")
                .withStyle(ChatFormatting.GRAY));
    }
}
