package com.melberel.jjk.client;

import com.melberel.jjk.technique.NewTech;
import com.melberel.jjk.technique.construction.InsectArmour;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client presentation for the custom techniques.
 *
 * <p><b>Nanako phone</b>: while an {@code nk_*} technique animation plays, the
 * player's render state holds the phone in the right hand.</p>
 *
 * <p><b>Insect Armour</b>: while worn, a player's render state shows the
 * conjured armour set in the equipment slots.</p>
 */
public final class NewTechClient {
    /** Item stacks shown on the render state, created on first use. */
    private static ItemStack phone;
    /**
     * The four armour stacks are created together and read together, so a non-null helmet implies
     * all four exist.
     */
    private static ItemStack helmet, chest, legs, boots;

    public static boolean phoneMove(String anim) {
        // A null animation name counts as no phone move.
        return anim != null && anim.startsWith("nk_");
    }

    /** The conjured armour piece for the slot while a player wears Insect Armour, otherwise null. */
    @Nullable
    public static ItemStack conjuredArmour(LivingEntity e, EquipmentSlot slot) {
        // Only players wearing Insect Armour get conjured pieces; every other entity returns null
        // for all slots.
        if (!(e instanceof Player) || !InsectArmour.worn(e)) return null;
        if (helmet == null) {
            helmet = new ItemStack(InsectArmour.HELMET.get());
            chest = new ItemStack(InsectArmour.CHEST.get());
            legs = new ItemStack(InsectArmour.LEGS.get());
            boots = new ItemStack(InsectArmour.BOOTS.get());
        }
        // Hand and body slots have no conjured piece and return null.
        return switch (slot) {
            case HEAD -> helmet;
            case CHEST -> chest;
            case LEGS -> legs;
            case FEET -> boots;
            default -> null;
        };
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(NewTechClient::register);
    }

    static void register(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(
                    T avatar, AvatarRenderState state) {
                if (!(avatar instanceof Player p)) return;
                // Conjured armour replaces the shown equipment while worn.
                if (conjuredArmour(p, EquipmentSlot.HEAD) != null) {
                    state.headEquipment = helmet;
                    state.chestEquipment = chest;
                    state.legsEquipment = legs;
                    state.feetEquipment = boots;
                }
                // The phone is held while a Nanako technique animation plays.
                var cur = AnimHandler.current(p);
                // The phone is shown only while a technique is playing and its animation name
                // starts with nk_.
                if (!phoneMove(cur) || !AnimHandler.techniquePlaying(p)) return;
                if (phone == null) phone = new ItemStack(NewTech.NANAKO_PHONE.get());
                // The item model state is refreshed along with the stack, so the renderer draws
                // the phone and not the previously resolved hand item.
                Minecraft.getInstance().getItemModelResolver()
                        .updateForLiving(state.rightHandItemState, phone,
                                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, p);
                state.rightHandItemStack = phone;
                state.rightArmPose = HumanoidModel.ArmPose.ITEM;
            }
        });
    }

    private NewTechClient() {
    }
}
