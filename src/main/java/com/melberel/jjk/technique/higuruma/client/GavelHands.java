package com.melberel.jjk.technique.higuruma.client;

import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.technique.higuruma.Gavel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Puts the gavel in a player's right hand while a gavel move plays, sized
 * big for the raise and smash moves.
 */
public final class GavelHands {

    /** Whether a hand animation is a gavel move. */
    public static boolean gavelMove(String anim) {
        // A prefix test on the animation name; null gives false.
        return anim != null && anim.startsWith("hg_gavel");
    }

    /** Stand-in stacks, built lazily on first use. */
    private static ItemStack small, big;

    static void register(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(
                new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar
                    & ClientAvatarEntity>
                    void accept(T avatar,
                            AvatarRenderState state) {
                // Non-player avatars keep their render state untouched.
                if (!(avatar instanceof Player p)) {
                    return;
                }
                String cur = AnimHandler.current(p);
                // Both checks must pass: the animation is a gavel move and AnimHandler says a
                // technique is playing.
                if (!gavelMove(cur)
                        || !AnimHandler
                                .techniquePlaying(p)) {
                    return;
                }
                // Raise and smash moves want the big gavel; every other hg_gavel move wants the
                // small one.
                boolean enlarged = cur.startsWith("hg_gavel_raise")
                        || cur.startsWith("hg_gavel_smash");
                // A held gavel of the right size is rendered as-is;
                // otherwise a stand-in of the right size is shown.
                var held = p.getMainHandItem();
                ItemStack stack;
                if (held.is(Gavel.GAVEL.get())
                        && Gavel.big(held) == enlarged) {
                    stack = held;
                } else {
                    if (small == null) {
                        small = new ItemStack(
                                Gavel.GAVEL.get());
                        big = new ItemStack(
                                Gavel.GAVEL.get());
                        Gavel.setBig(big, true);
                    }
                    stack = enlarged ? big : small;
                }
                // The model is resolved for the third-person right hand, and the render state's
                // stack and arm pose are overwritten, so the gavel is drawn whatever the player
                // really holds.
                Minecraft.getInstance()
                        .getItemModelResolver().updateForLiving(
                        state.rightHandItemState, stack,
                        ItemDisplayContext
                                .THIRD_PERSON_RIGHT_HAND, p);
                state.rightHandItemStack = stack;
                state.rightArmPose = HumanoidModel.ArmPose.ITEM;
            }
        });
    }

    private GavelHands() {}
}
