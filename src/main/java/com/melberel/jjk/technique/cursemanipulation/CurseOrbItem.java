/*
 * Curse orbs store either a capture-book entry or a spirit kind name in their custom data, and
 * captured and defeated build one stack of each kind. use lets only holders of the
 * curse_manipulation technique start eating, and refuses a book orb while the capture book is
 * full. finishUsingItem then reads the data back, tries to store it, and applies nausea, hunger
 * and a burp either way. The tooltip and the foil glint also branch on the book key, and reel
 * sends an orb stack to its owner as an item entity pulled along over up to 30 scheduled steps.
 */
package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Scheduler;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The curse orb: one item, two modes, read from custom data. A captured orb carries a capture-book
 * entry; a defeated orb carries a spirit kind for the stock. Only Curse Manipulation users can
 * swallow it to take in what it holds.
 */
public class CurseOrbItem extends Item {

    /**
     * Every reader here checks BOOK before STOCK, so a stack that somehow carries both keys acts
     * as a captured orb.
     */
    static final String BOOK = "jjk_orb_book";
    static final String STOCK = "jjk_orb_stock";

    public CurseOrbItem(Properties props) { super(props); }

    /** An orb holding the capture-book entry that describes the given target */
    public static ItemStack captured(LivingEntity target) {
        ItemStack stack = new ItemStack(ModItems.CURSE_ORB.get());
        CompoundTag data = new CompoundTag();
        data.put(BOOK, CaptureBook.describe(target));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable("jjk.tech_msg.curse_manipulation.orb_name", target.getName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
        return stack;
    }

    /** A defeated cursed spirit's orb, holding its kind for the stock */
    public static ItemStack defeated(SpiritKind kind) {
        ItemStack stack = new ItemStack(ModItems.CURSE_ORB.get());
        CompoundTag data = new CompoundTag();
        data.putString(STOCK, kind.name());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable("jjk.tech_msg.curse_manipulation.orb_name", kind.nameComponent())
                        .withStyle(ChatFormatting.DARK_PURPLE));
        return stack;
    }

    /**
     * hasData is checked first so getData is only reached for a player who already has the
     * sorcerer attachment.
     */
    private static boolean canEat(Player player) {
        return player.hasData(ModAttachments.SORCERER)
                && player.getData(ModAttachments.SORCERER).hasTechnique("curse_manipulation");
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The message and sound are only sent on the server side, but FAIL is returned on both
        // sides so the eating never starts.
        if (!canEat(player)) {
            if (player instanceof ServerPlayer sp) {
                Fx.actionBar(sp, "You can't bring yourself to swallow it.", 0xB0B0B0);
                level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.6f, 0.6f);
            }
            return InteractionResult.FAIL;
        }
        // a full book has no room for the entry: refuse before the eating starts
        ItemStack held = player.getItemInHand(hand);
        CompoundTag data = dataOf(held);
        // Only book orbs are refused up front; a stock orb always starts eating and only learns in
        // finishUsingItem whether its kind could be stored.
        if (data.contains(BOOK) && CaptureBook.isFull(player)) {
            if (player instanceof ServerPlayer sp)
                Fx.actionBar(sp, "Your capture book is full (12)", 0xB0B0B0);
            return InteractionResult.FAIL;
        }
        return super.use(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The data is copied out before the base call, which consumes the orb, so the contents
        // stay readable afterwards.
        CompoundTag data = dataOf(stack);
        ItemStack result = super.finishUsingItem(stack, level, entity);
        if (entity instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
            SorcererData s = sp.getData(ModAttachments.SORCERER);
            boolean taken;
            // name stays empty when neither key is present or the kind is unknown, so the failure
            // message then ends right after "no room for ".
            String name = "";
            // Effects start 0.3 blocks out along the look direction from the eyes and 0.2 blocks
            // lower, near the mouth.
            Vec3 mouth = sp.getEyePosition().add(sp.getLookAngle().scale(0.3)).add(0, -0.2, 0);
            if (data.contains(BOOK)) { // a captured orb: the entry goes into the capture book
                var entry = data.getCompoundOrEmpty(BOOK);
                // storeEntry's result decides success, and the curse_absorb trigger fires only
                // when the entry was actually stored.
                taken = CaptureBook.storeEntry(sp, entry);
                name = entry.getStringOr("name", "a curse");
                if (taken) JJKTrigger.fire(sp, "curse_absorb");
            } else if (data.contains(STOCK)) { // a defeated spirit's orb: straight to stock
                try {
                    // An unknown kind name, or the empty default, makes valueOf throw
                    // IllegalArgumentException, which counts as not taken.
                    SpiritKind kind = SpiritKind.valueOf(data.getStringOr(STOCK, ""));
                    taken = CurseManipulationTechnique.store(s, kind);
                    name = kind.displayName;
                } catch (IllegalArgumentException e) { taken = false; }
            } else taken = false;
            // swallowing a curse: nausea, hunger, burp
            sp.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 60, 0, false, false));
            // The effects apply whether or not the contents were taken: 60 ticks of nausea and 100
            // of hunger at level I, both ambient off and hidden.
            sp.addEffect(new MobEffectInstance(MobEffects.HUNGER, 100, 0, false, false));
            Fx.sound(sl, mouth, SoundEvents.PLAYER_BURP, 0.8f, 0.6f);
            // Only a success gets the purple gathering and gold flare particles; a failure gets
            // just the grey message.
            if (taken) {
                Fx.gather(sl, mouth, 0x9A72C8, 1.2, 12, 6);
                Fx.flare(sl, mouth, 0xC8B070, 0.5f, 6);
                Fx.actionBar(sp, "Absorbed " + name, 0xC8B070);
            } else Fx.actionBar(sp, "It dissolves on your tongue - there's no room for " + name, 0xB0B0B0);
        }
        return result;
    }

    /**
     * Callers always get a fresh tag, empty when the stack has no custom data, so they never see
     * null and can't alter the stack through it.
     */
    private static CompoundTag dataOf(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd == null ? new CompoundTag() : cd.copyTag();
    }

    @Override
    public boolean isFoil(ItemStack stack) { return dataOf(stack).contains(BOOK); } // holds a captured curse

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tip, TooltipFlag flag) {
        CompoundTag data = dataOf(stack);
        if (data.contains(BOOK)) {
            var entry = data.getCompoundOrEmpty(BOOK);
            // The grade is shown with underscores turned to spaces and lowercased, so "GRADE_2"
            // reads "grade 2"; an entry without a grade shows "?".
            tip.accept(Component.translatable("jjk.tech_msg.curse_manipulation.orb_captured", entryName(entry),
                            entry.getStringOr("grade", "?").replace('_', ' ').toLowerCase())
                    .withStyle(ChatFormatting.GRAY));
            tip.accept(Component.translatable("jjk.tech_msg.curse_manipulation.orb_swallow_book")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tip.accept(Component.translatable("jjk.tech_msg.curse_manipulation.orb_defeated")
                    .withStyle(ChatFormatting.GRAY));
            tip.accept(Component.translatable("jjk.tech_msg.curse_manipulation.orb_swallow_stock")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        tip.accept(Component.translatable("jjk.tech_msg.curse_manipulation.orb_only_cm")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    /**
     * The translated kind name is used only when the entry's kind string names a SpiritKind and
     * its stored name equals that kind's displayName; any other name, such as a player's, is shown
     * literally, or "?" if absent.
     */
    private static Component entryName(CompoundTag e) {
        String n = e.getStringOr("name", "?");
        for (SpiritKind k : SpiritKind.values())
            if (k.name().equals(e.getStringOr("kind", "")) && k.displayName.equals(n)) return k.nameComponent();
        return Component.literal(n);
    }

    /** The orb flies to its owner as a visible item entity, pulled in over a short reel */
    public static void reel(ServerLevel level, LivingEntity owner, Vec3 from, ItemStack stack, int color) {
        ItemEntity item = new ItemEntity(level, from.x, from.y, from.z, stack);
        item.setPickUpDelay(4);
        // With the owner as target, only that player can pick the item up, and the 4-tick delay
        // keeps it from being collected on its first ticks.
        item.setTarget(owner.getUUID());
        item.setThrower(owner);
        item.setGlowingTag(true); // visible through terrain while it flies
        level.addFreshEntity(item);
        Fx.sound(level, from, SoundEvents.FISHING_BOBBER_RETRIEVE, 1f, 0.6f);
        // ~1.5s pull toward the owner's middle
        Scheduler.repeat(30, i -> {
            // The callback returns false to stop pulling once the item or owner is gone or the
            // owner has changed level.
            if (!item.isAlive() || !owner.isAlive() || owner.level() != level) return false;
            // This is the offset from the item to the middle of the owner's bounding box.
            Vec3 to = owner.position().add(0, owner.getBbHeight() * 0.5, 0).subtract(item.position());
            double dist = to.length();
            // Within 1.2 blocks the push stops and the glow is cleared, leaving the final pickup
            // to normal contact.
            if (dist < 1.2) { item.setGlowingTag(false); return false; }
            // At a distance of 4 the step is 10% of the offset, a length of 0.4, plus 0.08 times
            // the square root of 4, which gives 0.16 upward.
            Vec3 v = to.scale(0.1).add(0, Math.sqrt(dist) * 0.08, 0); // slight upward arc
            // Squared lengths are compared so the usual case needs no square root; at a distance
            // of 25 the raw step is 2.5 plus 0.4 up, so it is scaled down to length 1.5.
            item.setDeltaMovement(v.lengthSqr() > 1.5 * 1.5 ? v.normalize().scale(1.5) : v);
            // The motion was set directly, so needsSync marks it to be sent to clients.
            item.needsSync = true;
            // A mote trails on even steps only, which gives at most 15 over the 30 steps.
            if (i % 2 == 0) Fx.one(level, Fx.particle(FxKind.MOTE).color(color)
                    .to(0x0A050E).size(0.12f, 0.03f).life(10).build(), item.position(), Vec3.ZERO);
            // Clearing the glow on step 29 stops an orb that never came within 1.2 blocks from
            // staying visible through terrain.
            if (i == 29) item.setGlowingTag(false);
            return true;
        });
    }
}
