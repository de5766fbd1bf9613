/*
 * Holds a radio's switch and its frequency (0 to 99,999) in the CUSTOM_MODEL_DATA component. use()
 * flips the switch and setFrequency tunes a held radio. activeFrequency reads the first
 * switched-on radio a player has, and listeners uses it to find other players on the same
 * frequency within the configured range. beep plays its notes to that group. distort filters audio
 * samples and keeps its filter memory in a caller-owned array between buffers.
 */
package com.melberel.jjk.item;

import com.melberel.jjk.Config;
import com.melberel.jjk.network.NoticePayload;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * The Mechamaru radio (item.jjk.mechamaru_radio): an on/off switch and a tuned frequency on one
 * item. Needs a voice chat mod — without it, the item says so and won't switch on.
 */
public class RadioItem extends Item {

    /**
     * The largest frequency; format shows it as 999.99.
     */
    public static final int MAX_FREQ = 99_999;

    public RadioItem(Properties properties) {
        super(properties);
    }

    /** Whether a supported voice chat mod is loaded. */
    public static boolean voiceMod() {
        // Checks the mod ids voicechat and plasmovoice.
        return ModList.get().isLoaded("voicechat") || ModList.get().isLoaded("plasmovoice");
    }

    // State lives in CUSTOM_MODEL_DATA: the frequency in the first float, the switch in the first flag.
    public static boolean isOn(ItemStack stack) {
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // A stack without the component or without flags reads as off, so a new radio starts
        // switched off.
        return data != null && !data.flags().isEmpty() && data.flags().getFirst();
    }

    public static int frequency(ItemStack stack) {
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // Rounds, then clamps: a stored 123.6 reads as 124, a missing component as 0, and 150000
        // as 99,999.
        return data == null || data.floats().isEmpty() ? 0
                : Math.clamp(Math.round(data.floats().getFirst()), 0, MAX_FREQ);
    }

    private static void set(ItemStack stack, boolean on, int frequency) {
        // Replaces the whole component, so callers must pass the current frequency or switch to
        // keep it; strings and colours are always left empty.
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of((float) frequency), List.of(on), List.of(), List.of()));
    }

    /** XXX.XX display form. */
    public static String format(int frequency) {
        // Splits hundredths off the integer: 12345 becomes "123.45" and 5 becomes "000.05".
        return String.format(Locale.ROOT, "%03d.%02d", frequency / 100, frequency % 100);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneak-use returns SUCCESS and changes nothing in this method.
        if (player.isSecondaryUseActive()) return InteractionResult.SUCCESS;
        // On the client this only reports success; the switch is flipped on the server.
        if (!(player instanceof ServerPlayer server)) return InteractionResult.SUCCESS;
        boolean on = !isOn(stack);
        // Only switching on needs the voice mod, so a radio can always be switched off.
        if (on && !voiceMod()) {
            NoticePayload.send(server, Component.translatable("item.jjk.mechamaru_radio.no_voice"));
            level.playSound(null, player.blockPosition(), SoundEvents.STONE_BUTTON_CLICK_OFF,
                    SoundSource.PLAYERS, 0.6f, 0.6f);
            return InteractionResult.SUCCESS;
        }
        set(stack, on, frequency(stack));
        // The pitch is higher when switching on (1.6) than when switching off (1.1).
        level.playSound(null, player.blockPosition(), SoundEvents.LEVER_CLICK, SoundSource.PLAYERS,
                0.5f, on ? 1.6f : 1.1f);
        level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.PLAYERS, 0.35f, on ? 1.4f : 1.0f);
        return InteractionResult.SUCCESS;
    }

    /** Tune whichever radio the player holds. */
    public static void setFrequency(ServerPlayer player, int frequency) {
        // Hands are checked main hand first; only the first radio found is tuned, and the loop
        // then returns.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (!(stack.getItem() instanceof RadioItem)) continue;
            set(stack, isOn(stack), Math.clamp(frequency, 0, MAX_FREQ));
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.3f, 1.8f);
            return;
        }
    }

    /** Tuned frequency if the player is on (held or carried anywhere), else -1. */
    public static int activeFrequency(ServerPlayer player) {
        // Held radios are checked before the inventory, so a switched-on radio in hand wins over
        // one in a pocket; radios that are off are never counted.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof RadioItem && isOn(stack)) return frequency(stack);
        }
        for (ItemStack stack : player.getInventory())
            if (stack.getItem() instanceof RadioItem && isOn(stack)) return frequency(stack);
        return -1;
    }

    /** Everyone else on the sender's exact frequency, within range (0 = unlimited). */
    public static List<ServerPlayer> listeners(ServerPlayer sender) {
        List<ServerPlayer> out = new ArrayList<>();
        int freq = activeFrequency(sender);
        // If the sender has no radio on, or radio is disabled in the config, the result is an
        // empty list.
        if (freq < 0 || !Config.RADIO_ENABLED.get()) return out;
        int range = Config.RADIO_RANGE.get();
        for (ServerPlayer p : sender.level().getServer().getPlayerList().getPlayers()) {
            // Each candidate must have an active radio on exactly the sender's frequency.
            if (p == sender || activeFrequency(p) != freq) continue;
            boolean sameLevel = p.level() == sender.level();
            if (!sameLevel && !Config.RADIO_CROSS_DIMENSION.get()) continue;
            // With a range set, players in another dimension are left out even when
            // cross-dimension is on; the square is done in long, so a range of 64 compares against
            // 4,096.
            if (range > 0 && (!sameLevel || p.distanceToSqr(sender) > (long) range * range)) continue;
            out.add(p);
        }
        return out;
    }

    /** A beep for the sender and everyone listening; stopping adds a second, lower beep. */
    public static void beep(ServerPlayer sender, boolean on) {
        List<ServerPlayer> listeners = listeners(sender);
        // listeners returns a new list each time, so adding the sender here is allowed.
        listeners.add(sender);
        for (ServerPlayer player : listeners) {
            player.level().playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.PLAYERS, 0.25f, on ? 1.6f : 1.2f);
            // The lower beep plays 3 ticks later at the player's position at that moment.
            if (!on) Scheduler.later(3, () -> player.level().playSound(null, player.blockPosition(),
                    SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.25f, 0.9f));
        }
    }

    // --- Radio voice filter ---------

    /** Small-speaker sound: high-pass, low-pass, soft clip and a faint hiss. */
    public static void distort(short[] pcm, float[] state, Random random) {
        // Filter coefficients: hpA for the one-pole high-pass, lpA for the one-pole low-pass.
        final float hpA = 0.962f, lpA = 0.36f;
        // state needs at least three entries (previous input, high-pass output, low-pass value);
        // they are written back at the end, so buffers of one stream join without a jump.
        float hpIn = state[0], hpOut = state[1], lp = state[2];
        for (int i = 0; i < pcm.length; i++) {
            // Scales the sample to roughly -1..1: 16384 becomes 0.5.
            float x = pcm[i] / 32768f;
            hpOut = hpA * (hpOut + x - hpIn);
            hpIn = x;
            lp += lpA * (hpOut - lp);
            // tanh gives soft clipping instead of a hard cut, and dividing by 1.15 lowers the
            // level.
            float e = (float) Math.tanh(lp * 1.3f) / 1.15f;
            // Adds noise within ±0.003 for the hiss.
            e += (random.nextFloat() - 0.5f) * 0.006f;
            // Clamps after the noise, so the result times 32767 always fits in a short.
            e = Math.max(-1f, Math.min(1f, e));
            pcm[i] = (short) Math.round(e * 32767f);
        }
        state[0] = hpIn;
        state[1] = hpOut;
        state[2] = lp;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        // The frequency line turns red while the radio is on.
        out.accept(Component.translatable("item.jjk.mechamaru_radio.frequency", format(frequency(stack)))
                .withStyle(isOn(stack) ? ChatFormatting.RED : ChatFormatting.GRAY));
        out.accept(Component.translatable(isOn(stack) ? "item.jjk.mechamaru_radio.on" : "item.jjk.mechamaru_radio.off")
                .withStyle(ChatFormatting.DARK_GRAY));
        out.accept(Component.translatable("item.jjk.mechamaru_radio.use").withStyle(ChatFormatting.DARK_GRAY));
        // The warning line only appears when no supported voice mod is loaded.
        if (!voiceMod()) out.accept(Component.translatable("item.jjk.mechamaru_radio.needs").withStyle(ChatFormatting.DARK_RED));
    }
}
