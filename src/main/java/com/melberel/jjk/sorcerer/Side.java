package com.melberel.jjk.sorcerer;

import com.melberel.jjk.registry.ModAttachments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The side a body fights on: sorcerer or curse.
 */
public enum Side
{
    SORCERER("sorcerer"),
    CURSE("curse");

    public final String id;

    Side(String id)
    {
        // Ids are matched by byId; keep them unique.
        this.id = id;
    }

    /** The side with this id, or SORCERER if none matches. */
    public static Side byId(@Nullable String id)
    {
        // Null or unknown ids fall back to SORCERER instead of failing.
        for (Side s : values())
            if (s.id.equals(id))
                return s;
        return SORCERER;
    }

    /** A player's side. Non-players (and players without sorcerer data) are sorcerer-side. */
    public static Side of(@Nullable Entity e)
    {
        // hasData is checked first so that reading a side never creates sorcerer data on a player.
        if (e instanceof Player p && p.hasData(ModAttachments.SORCERER))
            return p.getData(ModAttachments.SORCERER).side();
        return SORCERER;
    }

    /** Whether the entity is on the curse side. */
    public static boolean isCurse(@Nullable Entity e)
    {
        return of(e) == CURSE;
    }
}
