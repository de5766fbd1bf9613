package com.melberel.jjk.gear;

import com.melberel.jjk.ability.WeaponSpecials;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Base of the cursed tools. Which items count as cursed tools is decided by
 * {@link Gear#isCursedTool} and {@link Gear#isAnyCursedTool}; using one fires its {@link WeaponSpecials} move.
 */
public class CursedToolItem extends Item {

    public CursedToolItem(Properties p) {
        super(p);
    }

    /** Using it fires its weapon special. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // All use behaviour, including which stack is used and the result returned, comes from
        // WeaponSpecials. This class only forwards the call.
        return WeaponSpecials.use(level, player, hand);
    }
}
