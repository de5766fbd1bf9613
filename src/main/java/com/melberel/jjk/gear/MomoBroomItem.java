package com.melberel.jjk.gear;

import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Momo's broom: using it toggles Cursed Flight for a rider who qualifies. */
public class MomoBroomItem extends Item {

    public MomoBroomItem(Properties props) {
        super(props);
    }

    /** Can this player ride the broom right now? */
    public static boolean rides(Player p, SorcererData d) {
        // Either hand may hold the broom, and the rider must be awakened, not heavenly, and have
        // some max CE.
        return (Gear.isBroom(p.getMainHandItem()) || Gear.isBroom(p.getOffhandItem()))
                && d.awakened() && !d.heavenly() && d.maxCe() > 0;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client this always answers SUCCESS; whether the broom lifts is decided on the
        // server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        SorcererData d = SorcererManager.data(sp);
        if (!rides(sp, d)) {
            Fx.actionBar(sp, "It won't lift you.", 0xAAAAAA);
            return InteractionResult.FAIL;
        }
        // only players with Cursed Flight get it toggled
        if (CursedFlight.hasCursedFlight(sp)) CursedFlight.toggle(sp, d);
        return InteractionResult.SUCCESS;
    }
}
