package com.melberel.jjk.vow;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.item.FingerAftermath;
import com.melberel.jjk.network.NoticePayload;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The scroll that seals a vow. The first use rolls and reveals its terms; using it again
 * (holding it through the ritual) binds those terms to the player.
 */
public class VowScrollItem extends Item {

    public VowScrollItem(Properties properties) {
        super(properties);
    }

    /** Roll the scroll's terms once; a scroll that already carries a contract is never touched again. */
    public static void roll(ItemStack stack, RandomSource random) {
        // Re-rolling a rolled scroll would silently swap terms the player has already read, so an
        // existing contract is kept as is.
        if (contract(stack) != null) return;
        stack.set(ModItems.SEALED.get(), Vows.roll(random));
        // Dropping the custom model data lets a rolled scroll render differently from an unrolled
        // one.
        stack.remove(DataComponents.CUSTOM_MODEL_DATA);
    }

    /** The rolled terms, or null for a scroll that was never rolled or whose contract is marked undying. */
    @Nullable
    public static CompoundTag contract(ItemStack stack) {
        CompoundTag tag = stack.get(ModItems.SEALED.get());
        // An "undying" tag reads as no contract, so such a scroll is rolled afresh and revealed on
        // the next use instead of binding.
        return tag == null || tag.getBooleanOr("undying", false) ? null : tag;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // No terms yet: roll and reveal them instead of starting the ritual.
        if (contract(stack) == null) {
            if (player instanceof ServerPlayer sp) reveal(sp, stack);
            return InteractionResult.SUCCESS;
        }

        // The server denies the ritual before it starts when the terms can't be bound.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            CompoundTag tag = contract(stack);
            // Checked before the ritual so the player doesn't hold the scroll for the full consume
            // time only to have the bind refused at the end.
            if (tag == null || !Vows.canBind(sp, Vows.terms(tag))) {
                Fx.sound(sp.level(), sp.position(), SoundEvents.BOOK_PUT, 0.8f, 0.7f);
                return InteractionResult.FAIL;
            }
        }

        // Defers to the item's CONSUMABLE component, which starts the held use that ends in
        // finishUsingItem.
        return super.use(level, player, hand);
    }

    /** Rolls the scroll if needed, then shows the player the boon/price counts and the list of terms. */
    static void reveal(ServerPlayer sp, ItemStack stack) {
        roll(stack, sp.getRandom());
        CompoundTag tag = contract(stack);
        // Null here only when roll left an undying tag in place, in which case there is nothing to
        // show.
        if (tag == null) return;

        int colour = 0xB0142C;
        List<VowTerm> terms = Vows.terms(tag);
        long boons = terms.stream().filter(t -> t.good).count();
        // Every term is either a boon or a price, so prices are the remainder; e.g. 5 terms with 3
        // boons gives 2 prices.
        long prices = terms.size() - boons;
        // Roughly where the held item sits: half a block along the view and a quarter block below
        // the eyes.
        Vec3 hand = sp.getEyePosition().add(sp.getLookAngle().scale(0.55)).add(0, -0.25, 0);
        Fx.embers(sp.level(), hand, colour, 10, 0.2);
        Fx.sound(sp.level(), sp.position(), SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.6f);
        Fx.sound(sp.level(), sp.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 0.6f, 1.4f);

        FingerAftermath.reveal(sp,
                Component.translatable("jjk.vow.kicker"),
                Component.translatable("jjk.vow.count",
                        Component.translatable(boons == 1 ? "jjk.vow.boons.one" : "jjk.vow.boons", boons),
                        Component.translatable(prices == 1 ? "jjk.vow.prices.one" : "jjk.vow.prices", prices)),
                Component.translatable("jjk.vow.use_again"), colour);

        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("jjk.vow.terms").withColor(colour));
        SorcererData d = SorcererManager.data(sp);
        // + boons and - prices on their own coloured lines; a term the player already holds says so,
        // capped at 3 stacks.
        for (VowTerm v : terms) {
            var line = Component.literal("  " + (v.good ? "+ " : "- ")).append(v.nameComponent());
            // A term already held shows the stack it would reach, never above 3: held 1 shows 2,
            // held 3 or more shows 3 with the "full" text.
            int had = Vows.count(d, v);
            if (had > 0) line.append(Component.literal(" ")).append(
                    Component.translatable(had >= 3 ? "jjk.vow.stack.full" : "jjk.vow.stack.again",
                            Math.min(had + 1, 3)));
            lines.add(line.withColor(v.color()));
        }
        lines.add(Component.translatable("jjk.vow.keep_unread").withStyle(ChatFormatting.GRAY));
        NoticePayload.send(sp, lines.toArray(Component[]::new));
    }

    /** Ritual effects while the scroll is held: glyphs at the start, embers and page sounds on a beat. */
    @Override
    public void onUseTick(Level level, net.minecraft.world.entity.LivingEntity entity, ItemStack stack, int ticksRemaining) {
        // Effects are spawned only on the server, which broadcasts them; the client tick does
        // nothing.
        if (!(level instanceof ServerLevel sl)) return;
        // Converts remaining ticks to elapsed ticks; assumes a 32-tick use, matching the 1.6 s
        // consume time (1.6 × 20 = 32).
        int e = 32 - ticksRemaining;
        int colour = 0xB0142C;
        net.minecraft.world.phys.Vec3 look = entity.getLookAngle();
        net.minecraft.world.phys.Vec3 hand = entity.getEyePosition().add(look.scale(0.55)).add(0, -0.25, 0);
        if (e == 1) {
            Fx.glyphs(sl, entity.position().add(0, 0.05, 0), colour, 1.2, 10, 40);
        }
        // Embers every 3 ticks; a page sound every 8 ticks whose pitch rises with elapsed time,
        // e.g. tick 24 gives 0.7 + 0.4 = 1.1.
        if (e % 3 == 0) {
            Fx.embers(sl, hand, colour, 2, 0.15);
        }
        if (e % 8 == 0) {
            Fx.sound(sl, hand, SoundEvents.BOOK_PAGE_TURN, 0.5f, 0.7f + e / 60f);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Read the terms before super() changes the stack.
        CompoundTag tag = contract(stack);
        // Binding is checked again at the end because the player's state can change during the
        // ritual; a failed check binds nothing, though super has already consumed the scroll.
        ItemStack result = super.finishUsingItem(stack, level, entity);
        if (entity instanceof ServerPlayer sp && tag != null && Vows.canBind(sp, Vows.terms(tag))) {
            Vows.bind(sp, Vows.terms(tag));
        }
        return result;
    }
}
