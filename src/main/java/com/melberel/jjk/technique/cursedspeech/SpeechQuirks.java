package com.melberel.jjk.technique.cursedspeech;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

// Small passive extras for cursed speech users.
@EventBusSubscriber(modid = "jjk")
public final class SpeechQuirks {

    // ========================================================================
    //  "Stay" (shift+right-click a mob with an empty main hand)
    // ========================================================================

    private static final String KEY = "speech_stay";

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Both conditions keep normal shift-use of held items intact.
        if (!player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()) return;   // shift + empty mainhand only
        if (!(event.getTarget() instanceof Mob mob) || !mob.isAlive()) return;
        // Non-speakers fall through to the normal vanilla interaction.
        SorcererData d = speaker(player);
        if (d == null) return;

        // Cancel the vanilla interaction for speakers, even when the command below doesn't go through.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Needs the passive off cooldown and 3 to spend; then a 30 cooldown starts.
        if (!Passive.ready(player, KEY) || !d.trySpend(3f)) return;
        Passive.cooldown(player, KEY, 30);

        ServerLevel lvl = player.level();
        // A pale flash at the mouth and a glow under the target.
        Vec3 mouth = player.getEyePosition().add(0, -0.15, 0).add(player.getLookAngle().scale(0.3));
        // The result is discarded; this line has no effect.
        mob.getEyePosition().subtract(mouth).normalize();
        Fx.one(lvl, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(0xD8D8E8)
            .size(0.04f, 0.25f).life(9).easeOut().flash().build(), mouth, Vec3.ZERO);
        Fx.one(lvl, Fx.particle(FxKind.GLOW).color(0xD8D8E8).to(0x7A5AAA)
            .size(0.10f, 0.35f).life(10).easeOut().build(), mob.position().add(0, 0.05, 0), Vec3.ZERO);
        Sfx.play(lvl, mouth, CursedSpeechTechnique.MURMUR, 0.6f);

        // Owned pets sit; other mobs are held: enemies 15 ticks, mobs over 60 max health 20, the rest 100.
        int seconds;
        if (mob instanceof TamableAnimal tame && tame.isOwnedBy(player)) {
            tame.setOrderedToSit(true);
            tame.setInSittingPose(true);
            seconds = 0;   // sitting pets need no hold
        } else {
            // The order matters: an Enemy with over 60 max health still gets 15. Despite the
            // variable's name, these values are used as effect durations in ticks.
            seconds = (mob instanceof Enemy) ? 15 : (mob.getMaxHealth() > 60f) ? 20 : 100;
        }
        // Hold the mob in place, facing the speaker.
        if (seconds > 0) {
            mob.getNavigation().stop();
            // Drop horizontal and upward motion, keep any fall.
            mob.setDeltaMovement(0.0D, Math.min(0.0D, mob.getDeltaMovement().y), 0.0D);
            // Amplifier 9 is Slowness level 10, enough to pin the mob; the last three flags hide
            // particles and the icon.
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, seconds, 9, false, false, false));
            // Looking at the speaker with 30-degree turn limits per tick.
            mob.getLookControl().setLookAt(player, 30f, 30f);
        }
        Passive.trace(player, "cursed speech: stay -> " + mob.getType().toShortString() + " " + seconds);
    }


    //  Honey bottle — "throat lozenge"
    //  Finishing a honey bottle soothes the voice and shortens the word cooldowns.


    @SubscribeEvent
    public static void onDrink(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getItem().is(Items.HONEY_BOTTLE)) return;
        soothe(player);
    }

    /** Soothes a Cursed Speech user's throat (honey, throat medicine); false for anyone else. */
    public static boolean soothe(ServerPlayer player) {
        SorcererData d = speaker(player);
        if (d == null) return false;
        CursedTechnique tech = TechniqueRegistry.get("cursed_speech");
        if (tech == null) return false;

        // Soothe the throat: trim ~40% off each word's remaining delay, down to a one-tick floor (dont trim below 1).
        for (Move m : tech.moves()) {
            // Keys must match the cursed_speech/<move id> form used for word cooldowns.
            String wordKey = "cursed_speech/" + m.id();
            int left = d.cooldown(wordKey);
            if (left > 1) d.setCooldown(wordKey, Math.max(1, Math.round(left * 0.6f)));
        }

        Vec3 mouth = player.getEyePosition().add(0, -0.3, 0)
            .add(player.getLookAngle().multiply(1, 0, 1).scale(0.2));
        for (int i = 0; i < 4; i++) {
            Fx.one(player.level(), Fx.particle(FxKind.MOTE).color(0xFFD27A).to(0xE8A030)
                    .size(0.03f, 0.01f).life(16).gravity(-0.02f).glowing().build(), mouth,
                new Vec3((player.getRandom().nextFloat() - 0.5) * 0.03, 0.01,
                    (player.getRandom().nextFloat() - 0.5) * 0.03));
        }
        Passive.trace(player, "cursed speech: throat soothed");
        return true;
    }

    @Nullable
    private static SorcererData speaker(ServerPlayer player) {
        // The hasData check comes first, so that merely checking a player who was never a sorcerer
        // does not create the attachment.
        if (!player.hasData(ModAttachments.SORCERER)) return null;
        SorcererData d = player.getData(ModAttachments.SORCERER);
        if (!d.awakened() || d.heavenly() || !d.hasTechnique("cursed_speech")) return null;
        return d;
    }

    private SpeechQuirks() {}
}
