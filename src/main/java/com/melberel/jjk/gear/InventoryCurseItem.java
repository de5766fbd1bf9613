package com.melberel.jjk.gear;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gear.InventoryCurseRenderer;
import com.melberel.jjk.fx.Fx;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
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
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;

/**
 * The Inventory Curse item: an animated GeckoLib item worn in the chest or legs slot (or the Curios
 * {@code inventory_curse} slot when Curios is loaded). Its {@link CurseBond} decides who may hold it, and a
 * sneaking player can pass it on to another player.
 */
public class InventoryCurseItem extends Item implements GeoItem {

    /** Looping idle animation. */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    /** One-shot mouth-opening animation, triggered by {@link #gape}. */
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");

    /** Geckolib cache. */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public InventoryCurseItem(Item.Properties properties) {
        super(properties);
        // Lets the server trigger animations that clients see.
        GeoItem.registerSyncedAnimatable(this);
    }

    /** Wearable in the chest or legs slot, and by a player only if the bond allows them to hold it. */
    @Override
    public boolean canEquip(ItemStack stack, EquipmentSlot slot, LivingEntity entity) {
        // Non-player entities skip the bond check and may wear the curse in either slot.
        return (slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS)
                && (!(entity instanceof Player p) || CurseBond.mayHold(stack, p));
    }

    /**
     * Refuses players the bond locks out. With Curios loaded it goes into an empty {@code inventory_curse} slot;
     * otherwise the normal item use applies.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The bond is checked before the Curios path, so a locked-out player fails on both the
        // client and the server.
        if (!CurseBond.mayHold(stack, player)) return InteractionResult.FAIL;
        if (com.melberel.jjk.compat.CuriosCompat.loaded()) {
            // The client reports success without acting, and the server performs the real equip.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // A copy is equipped so the hand can be cleared separately. If equipping fails, the
            // original stays in hand and the default use runs.
            ItemStack copy = stack.copy();
            if (com.melberel.jjk.compat.CuriosCompat.equipEmpty(player, "inventory_curse", copy)) {
                player.setItemInHand(hand, ItemStack.EMPTY);
                if (level instanceof ServerLevel sl) {
                    Fx.sound(sl, player.position(), SoundEvents.SLIME_SQUISH_SMALL, 0.8f, 0.8f);
                    Fx.sound(sl, player.position(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.0f, 1.0f);
                }
                gape(player, copy);
                // The held item is reported as turned into empty, which matches the hand that was
                // just cleared.
                return InteractionResult.SUCCESS_SERVER.heldItemTransformedTo(ItemStack.EMPTY);
            }
        }
        return super.use(level, player, hand);
    }

    /** Sneak-using the held curse on another player binds it to them and hands it over. */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // The action needs another player as the target and the player to be sneaking. Anything
        // else passes through to normal interaction.
        if (!(target instanceof Player other) || other == player || !player.isSecondaryUseActive()) return InteractionResult.PASS;
        if (!CurseBond.mayHold(stack, player)) return InteractionResult.FAIL;
        // The client returns success without acting, and the server does the transfer.
        if (!(player.level() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack given = stack.copy();
        // The hand is cleared before the curse is bound and placed, so it is never held by both
        // players at once.
        player.setItemInHand(hand, ItemStack.EMPTY);
        CurseBond.bind(given, other);
        Fx.line(level, ParticleTypes.SQUID_INK, player.position().add(0, 1.0, 0), other.position().add(0, 1.0, 0), 3, 0.01f);
        // The snap result describes where the curse ended up on the receiver, and it is used only
        // for the log line.
        String where = CurseBond.snap(other, given);
        Fx.sound(level, other.position(), SoundEvents.SLIME_SQUISH, 1.0f, 0.7f);
        gape(other, given);
        JJK.devLog("[CurseBond] {} passed the Inventory Curse to {} ({})", player.getName().getString(), other.getName().getString(), where);
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Shows the bound owner and the pass-along hint; nothing while unbound. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
        String name = CurseBond.ownerName(stack);
        // An unbound stack shows no extra tooltip lines at all.
        if (name.isEmpty()) return;
        builder.accept(Component.translatable("item.jjk.inventory_curse.bound", name).withStyle(ChatFormatting.DARK_PURPLE));
        builder.accept(Component.translatable("item.jjk.inventory_curse.pass").withStyle(ChatFormatting.GRAY));
    }

    // ---- the Equippable component -----------------------------------------------------------------------------

    /** Equippable for the given slot, with the leather equip sound and the {@code inventory_curse} asset. */
    public static Equippable equippable(EquipmentSlot slot) {
        return Equippable.builder(slot)
                .setEquipSound(SoundEvents.ARMOR_EQUIP_LEATHER)
                .setAsset(ResourceKey.create(EquipmentAssets.ROOT_ID, JJK.id("inventory_curse")))
                .build();
    }

    /**
     * When the curse lands in the chest or legs slot, its {@link Equippable} is rewritten for that slot
     * unless it already matches.
     */
    public static void onEquip(net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent event) {
        EquipmentSlot slot = event.getSlot();
        ItemStack to = event.getTo();
        // Only the chest and legs slots of an Inventory Curse stack are handled here. All other
        // equipment changes are ignored.
        if ((slot != EquipmentSlot.CHEST && slot != EquipmentSlot.LEGS) || !(to.getItem() instanceof InventoryCurseItem)) return;
        net.minecraft.world.item.equipment.Equippable expected = equippable(slot);
        var current = to.get(DataComponents.EQUIPPABLE);
        // The component is rewritten only when it is missing or names another slot, so equipping
        // into the matching slot changes nothing.
        if (current == null || current.slot() != slot) to.set(DataComponents.EQUIPPABLE, expected);
    }

    // ---- animations -------------------------------------------------------------------------------------------

    /** Plays the "open" animation on the wearer's stack (server side only). */
    public static void gape(net.minecraft.world.entity.LivingEntity wearer, ItemStack curse) {
        // Animations are triggered only on the server and only for this item type. Other calls do
        // nothing.
        if (!(wearer.level() instanceof ServerLevel level) || !(curse.getItem() instanceof InventoryCurseItem item)) return;
        item.triggerAnim(wearer, GeoItem.getOrAssignId(curse, level), "action", "open");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 5, state -> state.setAndContinue(IDLE)));
        // The action controller stays stopped until "open" is triggered, and the idle loop keeps
        // running on "main".
        controllers.add(new AnimationController<>("action", 2, state -> PlayState.STOP)
                .triggerableAnim("open", OPEN));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Rendered by {@link InventoryCurseRenderer}. */
    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(InventoryCurseRenderer.provider(this));
    }
}
