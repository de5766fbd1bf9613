/*
 * Stores a piece's renderer extra, trim flag and tier, and feeds them to the tooltip and the
 * Geckolib renderer. The tier indexes JJKArmor.TIER_CE both here and in JJKArmor.ceBonus, so it
 * must lie in 0-4, the length of that array. The item itself keeps no per-stack state; only the
 * tooltip's stealth line depends on the stack.
 */
package com.melberel.jjk.armor;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.melberel.jjk.armor.client.JJKArmorRenderer;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A cursed-armor piece: vanilla humanoid armor rendered through a Geckolib
 * model. {@link Extra} selects the extra part the renderer adds.
 */
public class JJKArmorItem extends Item implements GeoItem {
    /** The extra part a piece's renderer adds. */
    public enum Extra { NONE, WAIST, SKIRT, HOOD }

    /**
     * One cache per item instance, returned unchanged by getAnimatableInstanceCache for Geckolib
     * to use.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final Extra extra;
    private final boolean trimmable;
    private final int tier;

    public JJKArmorItem(Item.Properties properties, Extra extra, boolean trimmable, int tier) {
        super(properties);
        this.extra = extra;
        this.trimmable = trimmable;
        this.tier = tier;
    }

    public Extra extra() {
        return extra;
    }

    public boolean trimmable() {
        return trimmable;
    }

    /**
     * JJKArmor.ceBonus reads this to pick the worn piece's cursed-energy share.
     */
    public int tier() {
        return tier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                java.util.function.Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("tooltip.jjk.armor.tier." + tier)
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        // Shows the bonus as a whole percent, e.g. tier 3 gives 0.05 * 100 = 5.
        builder.accept(Component.translatable("tooltip.jjk.armor.ce",
                        Math.round(JJKArmor.TIER_CE[tier] * 100))
                .withStyle(net.minecraft.ChatFormatting.BLUE));
        // Only the shadow hood stack gets the stealth line, checked through its registered item in
        // JJKArmor.ITEMS.
        if (MaskedIdentity.isMask(stack)) {
            builder.accept(Component.translatable("tooltip.jjk.armor.stealth")
                    .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
        }
    }

    // armor pieces have no animations
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer receives the extra part and trim flag so it knows which part to add and
        // whether trims apply.
        consumer.accept(JJKArmorRenderer.provider(this, extra, trimmable));
    }
}
