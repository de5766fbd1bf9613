/*
 * Turns off player skin overlay layers on avatar render states so they do not show through JJK
 * armor, and hides the real skin of masked avatars. The render-state modifier registered at
 * startup calls apply for each avatar state, and the renderer then reads the edited flags. apply
 * checks MaskedIdentity.hidesSkin first and returns early; otherwise the head, chest and leg slots
 * decide which layers to hide. Flags are only ever set to false, never back to true.
 */
package com.melberel.jjk.armor.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.JJKArmor;
import com.melberel.jjk.armor.JJKArmorItem;
import com.melberel.jjk.armor.MaskedIdentity;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Hides player skin layers under worn JJK armor (the hat layer under the cursed steel helmet,
 * any {@code _wig} item and items for which {@link JJKArmor#hidesHat(String)} holds) and swaps
 * in a stealth skin with all layers hidden for entities whose skin is hidden by
 * {@link MaskedIdentity#hidesSkin}.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class SkinLayerHider {
    private SkinLayerHider() {}

    /**
     * Built on the first masked avatar, then shared by every later masked render state.
     */
    private static PlayerSkin stealth;

    @SubscribeEvent
    public static void onRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                SkinLayerHider.apply(avatar, state);
            }
        });
    }

    static void apply(Avatar avatar, AvatarRenderState state) {
        if (MaskedIdentity.hidesSkin(avatar)) {
            if (stealth == null) {
                // A wide-armed model whose only texture is the mod's stealth skin; the cape and
                // elytra textures are null.
                stealth = new PlayerSkin(
                        new ClientAsset.ResourceTexture(JJK.id("entity/stealth_skin")),
                        null, null, PlayerModelType.WIDE, true);
            }
            state.skin = stealth;
            state.showRightSleeve = false;
            state.showLeftSleeve = false;
            state.showJacket = false;
            state.showHat = false;
            state.showExtraEars = false;
            state.showCape = false;
            state.showRightPants = false;
            state.showLeftPants = false;
            // Every layer is already hidden, so the armor checks below would change nothing.
            return;
        }

        // An empty slot yields an empty stack, whose item is never a JJKArmorItem, so the checks
        // below need no null test.
        ItemStack head = avatar.getItemBySlot(EquipmentSlot.HEAD);
        ItemStack chest = avatar.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack legs = avatar.getItemBySlot(EquipmentSlot.LEGS);

        // Hide the hat layer under head-covering pieces.
        if (coversHead(head) || coversHead(chest)) {
            state.showHat = false;
        }

        if (chest.getItem() instanceof JJKArmorItem armor) {
            state.showRightSleeve = false;
            state.showLeftSleeve = false;
            state.showJacket = false;

            // These variants also render leg segments in JJKArmorRenderer, so the pants layer
            // would show through them.
            if (armor.extra() == JJKArmorItem.Extra.SKIRT || armor.extra() == JJKArmorItem.Extra.HOOD) {
                state.showRightPants = false;
                state.showLeftPants = false;
            }
        }
        // Any JJK leggings hide the pants, whatever their variant.
        if (legs.getItem() instanceof JJKArmorItem) {
            state.showRightPants = false;
            state.showLeftPants = false;
        }
    }

    static boolean coversHead(ItemStack stack) {
        if (!(stack.getItem() instanceof JJKArmorItem armor)) {
            return false;
        }
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // Because && binds tighter than ||, trimmable only gates the cursed steel helmet test; an
        // item whose registry path ends in "_wig" hides the hat even if it is not trimmable.
        return armor.trimmable() && stack.is((Item) JJKArmor.ITEMS.get("cursed_steel_helmet").get())
                || id.endsWith("_wig") || JJKArmor.hidesHat(id);
    }
}
