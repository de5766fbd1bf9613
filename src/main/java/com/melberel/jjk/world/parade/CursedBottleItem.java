/*
 * Potion-style item: once a server player finishes using it, they get CursedEffects.NIGHT_PARADE
 * for an hour, hear a low-pitched ominous bottle sound and see a warning on the action bar.
 */
package com.melberel.jjk.world.parade;

import com.melberel.jjk.econ.effect.CursedEffects;
import com.melberel.jjk.fx.Fx;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A bottle that gives the player who finishes using it the Night Parade effect.
 */
public class CursedBottleItem extends Item {

    /** 1 hour. */
    public static final int EFFECT_TICKS = 72_000;

    public CursedBottleItem(Properties p) { super(p); }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The base item's result is kept and returned unchanged; the extra effects are layered on
        // top.
        ItemStack result = super.finishUsingItem(stack, level, entity);
        // Client-side calls and non-player entities get only the base behaviour.
        if (entity instanceof ServerPlayer p) {
            // 72,000 ticks at 20 per second is 3,600 seconds; amplifier 0 is the effect's first
            // level.
            p.addEffect(new MobEffectInstance(CursedEffects.NIGHT_PARADE, EFFECT_TICKS, 0));
            // A null player argument sends the sound to every nearby listener, the user included;
            // pitch 0.6 plays it lower than normal.
            p.level().playSound(null, p.blockPosition(),
                    SoundEvents.OMINOUS_BOTTLE_DISPOSE.value(), SoundSource.PLAYERS, 1f, 0.6f);
            Fx.actionBar(p, "Something follows you now. Don't go near a village...", 0x9B4DFF);
        }
        return result;
    }
}
