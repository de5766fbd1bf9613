/*
 * Runs a talisman that re-rolls an awakened player's awakening once it has been held to the end.
 * use turns away players whose cursed energy hasn't awakened and otherwise starts the warding
 * animation before handing the hold to the base item. While the item is held, onUseTick draws a
 * timed sequence of rings, flames, ash, technique-coloured pops and a rising chime, all keyed to
 * the elapsed tick count. finishUsingItem lets the base item finish the use, plays a closing flash
 * and calls Awakening.awaken.
 */
package com.melberel.jjk.item;

import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Awakening;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.ArrayList;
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
 * Re-rolls its holder's awakening after a short warding sequence.
 */
public class RerollTalismanItem extends Item {

    /**
     * Length of the hold that the effect schedule is timed against. onUseTick subtracts the
     * remaining ticks from it to get elapsed ticks, so the tick-20 ring and the tick-34 lift
     * assume the hold runs this long.
     */
    private static final int USE_TICKS = 40;

    public RerollTalismanItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The awakening check runs only for a server player. A FAIL here stops the hold from
        // starting.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            if (!SorcererManager.data(sp).awakened()) {
                Fx.actionBar(sp, "Your cursed energy hasn't awakened yet.", 0xB0B0B0);
                return InteractionResult.FAIL;
            }
            // warding gesture animation
            Anim.play(sp, "reroll");
        }
        return super.use(level, player, hand);
    }

    @Override
    public void onUseTick(Level level, LivingEntity living, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel s)) return;
        // Elapsed ticks: as remaining falls from 40 to 0, e rises from 0 to 40.
        int e = USE_TICKS - remaining;
        Vec3 look = living.getLookAngle();
        // This is a horizontal vector at right angles to the gaze, used to push the hand point
        // sideways. For example, looking along +z (0,0,1) gives (-1,0,0).
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
        // the hand lifts over the last few ticks (from tick 34)
        double lift = e < 34 ? 0.0 : ((e - 34) / 6.0) * 0.5;
        // The hand point sits half a block ahead of the eyes, a quarter block to the side and 0.10
        // below eye height. It is raised by lift, which climbs 0.5 over the last six ticks (e=37
        // gives 0.25).
        Vec3 hand = living.getEyePosition().add(look.scale(0.5)).add(side.scale(0.25))
                .add(0, -0.10 + lift, 0);
        // glyph rings under the caster: a small one at the start, a wider one halfway
        Vec3 feet = living.position().add(0, 0.05, 0);
        if (e == 1) Fx.glyphs(s, feet, 0xE8C070, 1.4, 10, 50);
        if (e == 20) Fx.glyphs(s, feet, 0xE8C070, 2.2, 14, 30);
        if (e % 3 == 0) Fx.spawn(s, ParticleTypes.SMALL_FLAME, hand, 1, 0.04, 0.005);
        if (e % 4 == 0) Fx.spawn(s, ParticleTypes.WHITE_ASH, hand.add(0, -0.2, 0), 3, 0.15, 0.02);
        // accelerating pops in the color of a random technique
        int every = Math.max(2, 8 - e / 6);
        // every shrinks as e grows, with a floor of 2: e=0..5 gives 8, e=30 gives 3, and from e=36
        // it stays at 2, so the pops come faster.
        if (e % every == 0) {
            // The registry is copied into a list for random index access. The empty check keeps
            // nextInt from being called with zero.
            ArrayList<CursedTechnique> all = new ArrayList<>(TechniqueRegistry.all());
            if (!all.isEmpty()) {
                CursedTechnique t = all.get(s.getRandom().nextInt(all.size()));
                Fx.embers(s, hand, t.color(), 3, 0.18);
                // The glow size grows with e, from 0.35 at the start to 0.85 at e=40.
                Fx.glow(s, hand, t.color(), 0.35f + e / 80f, 6);
            }
        }
        // the gather around the body; the chime's pitch rises as it charges
        if (e % 10 == 5) Fx.gather(s, living.position().add(0, 1.0, 0), 0xE8C070, 2.6, 14, 10);
        // The chime plays every eighth tick, with pitch 0.6 + e/40 rising from 0.6 at e=0 to 1.6
        // at e=40.
        if (e % 8 == 0)
            Fx.sound(s, hand, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 0.6f + e / 40f);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) {
        // The base item finishes the use first. The flash, the ash and the re-roll below happen
        // only for a server player.
        ItemStack result = super.finishUsingItem(stack, level, living);
        if (living instanceof ServerPlayer player) {
            Fx.sound(player.level(), player.position(), SoundEvents.FIRECHARGE_USE, 1.5f, 0.8f);
            Fx.sound(player.level(), player.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 1.5f, 0.8f);
            Fx.burst(player.level(), ParticleTypes.FLAME, player.position().add(0, 1.3, 0), 40, 0.2f);
            // a flash and falling ash above the head
            Vec3 top = player.getEyePosition().add(0, 0.5, 0);
            Fx.flash(player.level(), top, 0xFFF2C8, 1.2f, 8);
            Fx.spawn(player.level(), ParticleTypes.WHITE_ASH, top, 30, 0.4, 0.02);
            Awakening.awaken(player, true);
        }
        return result;
    }

    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.jjk.reroll_talisman")
                .withStyle(ChatFormatting.GOLD));
        tooltip.accept(Component.translatable("tooltip.jjk.reroll_talisman.keeps")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
