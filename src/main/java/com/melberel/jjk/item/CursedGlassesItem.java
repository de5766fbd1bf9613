/*
 * Makes a wearable head item that GeckoLib renders. properties() attaches an equippable component
 * that points at the cursed_glasses equipment asset. The tooltip adds one gray description line,
 * and GeckoLib asks the item for its animatable cache and for a renderer provider, which comes
 * from the shared armor renderer.
 */
package com.melberel.jjk.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.JJKArmorItem;
import com.melberel.jjk.armor.client.JJKArmorRenderer;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Cursed Glasses — wearable decorative head item. */
public class CursedGlassesItem extends Item implements GeoItem {

    /**
     * Created once per item instance from this item, and handed back unchanged each time GeckoLib
     * asks for it.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CursedGlassesItem(Properties properties) {
        super(properties);
    }

    /**
     * The equipment asset key under the equipment-assets root; properties() passes this same key
     * to setAsset, so a renamed asset must be changed here only.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.item.equipment.EquipmentAsset> ASSET =
            net.minecraft.resources.ResourceKey.create(
                    net.minecraft.world.item.equipment.EquipmentAssets.ROOT_ID, JJK.id("cursed_glasses"));

    /** Head-slot equippable: single stack, chain equip sound, not damaged when the wearer is hurt. */
    public static Properties properties(Properties properties) {
        // Returns the given Properties with the stack size capped at 1 and the EQUIPPABLE
        // component added; without that component the item cannot go into the head slot.
        return properties.stacksTo(1).component(net.minecraft.core.component.DataComponents.EQUIPPABLE,
                net.minecraft.world.item.equipment.Equippable.builder(net.minecraft.world.entity.EquipmentSlot.HEAD)
                        .setAsset(ASSET).setEquipSound(net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_CHAIN)
                        .setDamageOnHurt(false).build());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("item.jjk.cursed_glasses.desc").withStyle(ChatFormatting.GRAY));
    }

    /**
     * No controllers are registered, so no animation ever plays on this item.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // Rendering goes through the shared armor renderer provider with Extra.NONE instead of a
        // renderer of its own.
        consumer.accept(JJKArmorRenderer.provider(this, JJKArmorItem.Extra.NONE, false));
    }
}
