package com.melberel.jjk.gear;

import net.minecraft.world.item.Item;

/**
 * Base of the cursed tools. Which items count as cursed tools is decided by
 * {@link Gear#isCursedTool} and {@link Gear#isAnyCursedTool}.
 */
public class CursedToolItem extends Item {

    public CursedToolItem(Properties p) {
        super(p);
    }
}
