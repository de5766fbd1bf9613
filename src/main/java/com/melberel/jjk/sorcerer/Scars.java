package com.melberel.jjk.sorcerer;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.util.Guard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Fight scars: when a player, cursed spirit or sorcerer NPC dies, every player it recently hurt
 * counts one more fight survived. */
public final class Scars
{
    /** Fight counts at which each scar tier is reached. */
    public static final int[] TIERS = {3, 10, 25};

    /**
     * Registers the death listener; call once, or each death is credited more than once.
     */
    public static void init()
    {
        // Guard.run wraps the handler under a named label.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> Guard.run("Scars.onDeath", () -> onDeath(e)));
    }

    private static void onDeath(LivingDeathEvent e)
    {
        LivingEntity dead = e.getEntity();
        // Client-side copies and cancelled deaths give no credit.
        if (!(dead.level() instanceof ServerLevel level) || e.isCanceled())
            return;
        if (!(dead instanceof Player) && !(dead instanceof CursedSpirit) && !(dead instanceof SorcererNpc))
            return;
        // Credit every living player the dead entity hurt within the last 200 ticks.
        for (ServerPlayer p : level.players())
            if (p != dead && p.isAlive() && !p.isSpectator() && p.getLastHurtByMob() == dead
                && p.tickCount - p.getLastHurtByMobTimestamp() <= 200)
                add(p, 1);
    }

    /** Add {@code fights} to the player's counter, never going below zero. */
    public static void add(Player p, int fights)
    {
        // Negative counts may be passed to remove fights; the result is floored at 0.
        p.setData(ModAttachments.SCARS, Math.max(0, p.getData(ModAttachments.SCARS) + fights));
    }

    /** The scar tier for a fight count: how many {@link #TIERS} thresholds it has reached. */
    public static int tier(int fights)
    {
        int t = 0;
        // TIERS must be ascending; 12 fights reaches 3 and 10, giving tier 2.
        while (t < TIERS.length && fights >= TIERS[t])
            t++;
        return t;
    }

    private Scars() {}
}
