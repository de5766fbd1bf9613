/*
 * Lists the event kinds. Each constant has a config id, a weight, a big flag, a hostile flag, a
 * default description and a starter function. start passes the player to that kind's static start
 * method, which may return null when the event cannot begin there. byId maps a stored id string
 * back to its constant.
 */
package com.melberel.jjk.events;

import com.melberel.jjk.util.Tr;

import java.util.function.Function;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** The kinds of small encounters that can spring up around a player. */
public enum EventKind {
    /**
     * Arguments go in this order: id, weight, big, hostile, description, starter. The weights
     * listed add up to 69, and NIGHT_OF_CURSES has 0.
     */
    CURSE_OUTBREAK("curse_outbreak", 10, true, true,
            "Curse Outbreak: a wave of curses of mixed grades converges on you over a minute; clear it for a reward.", CurseOutbreak::start),
    NEARBY_FIGHT("nearby_fight", 16, false, true,
            "Nearby Fight: a jujutsu sorcerer and a curse of the same grade fighting somewhere close.", NearbyFight::start),
    VEIL_DROP("veil_drop", 9, false, true,
            "Veil Drop: a veil comes down nearby with curses inside it.", VeilDropEvent::start),
    CURSED_OBJECT("cursed_object", 8, false, true,
            "Cursed Object Found: a glowing cursed object turns up nearby, guarded by a curse.", CursedObjectEvent::start),
    FLEEING_CIVILIAN("fleeing_civilian", 10, false, true,
            "Fleeing Civilian: a villager runs toward you with a curse on their heels.", FleeingCivilian::start),
    WANDERING_SORCERER("wandering_sorcerer", 9, false, false,
            "Wandering Sorcerer: a friendly sorcerer walks by; hold out emeralds to trade.", WanderingSorcerer::start),
    SORCERER_DUEL("sorcerer_duel", 7, false, false,
            "Sorcerer Duel: two sorcerers sparring nearby (they stop before anyone gets hurt).", SorcererDuel::start),
    NIGHT_OF_CURSES("night_of_curses", 0, true, true,
            "Night of Curses: a rare night with more and stronger curses and a faintly red sky.", NightOfCurses::start);

    public final String id;
    public final int weight;
    /**
     * True only for CURSE_OUTBREAK and NIGHT_OF_CURSES.
     */
    public final boolean big;
    /** Whether the event brings hostile curses. */
    public final boolean hostile;
    public final String description;
    /**
     * Each starter is the kind's own static start(ServerPlayer) method.
     */
    private final Function<ServerPlayer, RunningEvent> starter;

    EventKind(String id, int weight, boolean big, boolean hostile, String description,
              Function<ServerPlayer, RunningEvent> starter) {
        this.id = id;
        this.weight = weight;
        this.big = big;
        this.hostile = hostile;
        this.description = description;
        this.starter = starter;
    }

    /** The description as a translatable component, keyed like the config option's tooltip. */
    public MutableComponent descComponent() {
        // VEIL_DROP, for example, uses the key "jjk.configuration.veil_drop.tooltip", with the
        // English description as the fallback.
        return Tr.c("jjk.configuration." + id + ".tooltip", description);
    }

    /** Try to build this kind of event near the player; null if it can't start right now. */
    @Nullable
    public RunningEvent start(ServerPlayer player) {
        // A null from the starter is passed straight back to the caller.
        return starter.apply(player);
    }

    @Nullable
    public static EventKind byId(String id) {
        // The match is exact and case-sensitive. The listed ids are distinct, so at most one
        // constant matches, and an unknown id gives null.
        for (var k : values()) if (k.id.equals(id)) return k;
        return null;
    }
}
