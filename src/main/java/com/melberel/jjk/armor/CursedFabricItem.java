package com.melberel.jjk.armor;

import net.minecraft.world.item.Item;

/** Cursed Cloth, plain or dyed: crafts and repairs the fabric armour. */
public class CursedFabricItem extends Item {

    /**
     * Adds nothing to Item; the cloth only gets its own type.
     */
    public CursedFabricItem(Properties props) {
        super(props);
    }
}
