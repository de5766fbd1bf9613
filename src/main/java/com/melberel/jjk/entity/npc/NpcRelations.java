package com.melberel.jjk.entity.npc;

import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.games.StarVessel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Stance questions between an NPC and another entity: who it protects and who it hunts.
 * These are pure functions of the entities involved.
 */
public final class NpcRelations {
    private NpcRelations() {}

    /** The entity that owns or commands {@code e}: its owner when it is a minion, else its
     * owner when it is an ownable pet with a living owner, else the entity itself.
     * {@code null} when {@code e} is null or not a living entity. */
    @Nullable
    public static LivingEntity principal(@Nullable Entity e) {
        if (e == null) return null;
        // A minion whose owner cannot be resolved stands for itself rather than falling through to
        // the pet check.
        if (Minions.hasOwner(e)) {
            LivingEntity owner = Minions.owner(e);
            return owner != null ? owner : (e instanceof LivingEntity le ? le : null);
        }
        if (e instanceof OwnableEntity pet && pet.getOwner() instanceof LivingEntity owner) return owner;
        return e instanceof LivingEntity le ? le : null;
    }

    /** Whether {@code a} and {@code b} are rivals, either side's stored rival id naming the other. */
    public static boolean isRival(Entity a, @Nullable Entity b) {
        if (b == null) return false;
        // An empty stored id means no rival, so an entity with no id can never match.
        String id = a.getPersistentData().getStringOr("jjk_rival", "");
        if (!id.isEmpty() && id.equals(b.getStringUUID())) return true;
        id = b.getPersistentData().getStringOr("jjk_rival", "");
        return !id.isEmpty() && id.equals(a.getStringUUID());
    }

    /** Whether {@code e} is a curse user NPC. */
    public static boolean isGeto(@Nullable Entity e) {
        return e instanceof SorcererNpc n && n.kind().faction == NpcKind.Faction.CURSE_USER;
    }

    /** Rogues and Kenjaku do not spare players. */
    static boolean spareNoOne(SorcererNpc npc) {
        return npc.kind().faction == NpcKind.Faction.ROGUE || npc.kind() == NpcKind.KENJAKU;
    }

    /** Reggie hunts players. */
    static boolean pointHunter(SorcererNpc npc) {
        return npc.kind() == NpcKind.REGGIE;
    }

    /** Whether one side is an unowned Disaster Curse and the other a curse user,
     * outside a colony. */
    public static boolean disasterCamp(@Nullable Entity a, @Nullable Entity b) {
        // Only a's colony membership is checked; b inside a colony with a outside still counts.
        if (Colony.in(a)) return false;
        return (isDisaster(a) && isGeto(b)) || (isDisaster(b) && isGeto(a));
    }

    /** An unowned Disaster Curse. */
    static boolean isDisaster(@Nullable Entity e) {
        if (!(e instanceof CursedSpirit cs) || cs.isOwned()) return false;
        return switch (cs.kind()) {
            case JOGO, HANAMI, DAGON, MAHITO -> true;
            default -> false;
        };
    }

    /** Whether {@code e} is a sorcerer NPC whose kind counts as a jujutsu sorcerer. */
    public static boolean isJujutsuSorcerer(@Nullable Entity e) {
        return e instanceof SorcererNpc n && n.kind().isSorcerer();
    }

    /**
     * Whether {@code npc} stands with {@code other} and should not attack it.
     */
    public static boolean protects(SorcererNpc npc, LivingEntity other) {
        // Self-protection comes first so no later rule can make an NPC hunt itself.
        if (other == npc) return true;
        if (Colony.freeForAll(npc, other)) return false;
        if (isRival(npc, other) || SendaiColony.rivals(npc, other)) return false;
        // A grudge or current target on the entity itself overrides every faction rule below.
        if (npc.hasGrudge(other) || npc.getTarget() == other) return false;
        LivingEntity who = principal(other);
        // A non-living principal leaves nothing to stand with, so it is not protected.
        if (who == null) return false;
        if (who == npc) return true;
        // a summon whose owner is targeted or hated is not protected
        if (who != other && (npc.hasGrudge(who) || npc.getTarget() == who)) return false;
        // Players are spared by every faction except rogues, Kenjaku and Reggie, who fall through
        // to the faction switch.
        if (who instanceof Player && !spareNoOne(npc) && !pointHunter(npc)) return true;
        return switch (npc.kind().faction) {
            // Sorcerers stand with sorcerer NPCs and with anything that is not a curse or hostile,
            // except shikigami that are wild or not owned by a player.
            case SORCERER -> who instanceof SorcererNpc n ? n.kind().isSorcerer()
                : !(who instanceof CursedSpirit) && !(who instanceof Enemy)
                    && (!(who instanceof Shikigami s) || (!s.isWild() && s.owner() instanceof Player));
            // Kenjaku is excluded so he protects no curse user or Disaster Curse.
            case CURSE_USER -> npc.kind() != NpcKind.KENJAKU
                && (isGeto(who) || isDisaster(who));
            case MERCENARY -> false;
            case ROGUE -> false;
        };
    }

    /**
     * Whether {@code npc} actively hunts {@code e}.
     */
    public static boolean hunts(SorcererNpc npc, LivingEntity e) {
        // Dead, spectating and self targets are never hunted, even under a grudge.
        if (!e.isAlive() || e == npc || e.isSpectator()) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // Inside a free-for-all colony everything is fair game, before escort or grudge rules
        // apply.
        if (Colony.freeForAll(npc, e)) return true;
        // an escort only goes after players
        if (StarVessel.inEscort(npc)) return npc.kind() != NpcKind.RIKO && e instanceof Player;
        // anything under escort, or owned by something under escort, is left alone
        if (StarVessel.inEscort(e) || StarVessel.inEscort(principal(e))) return false;
        // Grudges and rivalries win over protection, so they are checked before protects.
        if (npc.hasGrudge(e) || isRival(npc, e) || SendaiColony.rivals(npc, e)) return true;
        LivingEntity who = principal(e);
        // a grudge against an owner extends to what it commands
        if (who != null && who != e && npc.hasGrudge(who)) return true;
        // Maki and the other Zenin hunt each other
        if (e instanceof SorcererNpc sorcerer
                && (npc.kind() == NpcKind.MAKI && sorcerer.kind().zenin() && sorcerer.kind() != NpcKind.MAKI
                    || sorcerer.kind() == NpcKind.MAKI && npc.kind().zenin() && npc.kind() != NpcKind.MAKI)) return true;
        // Everything past here is refused when protects holds, so faction rules only decide among
        // unprotected entities.
        if (protects(npc, e)) return false;
        return switch (npc.kind().faction) {
            case SORCERER -> {
                if (e instanceof Player) yield false;
                // Curses commanded by a player are left to that player.
                if (e instanceof CursedSpirit) yield !(who instanceof Player);
                if (e instanceof Shikigami s)
                    yield s.isWild() || (!(s.owner() instanceof Player) && !isJujutsuSorcerer(s.owner()));
                if (isGeto(e)) yield true;
                if (e instanceof SorcererNpc re && re.kind().faction == NpcKind.Faction.ROGUE) yield true;
                // A hostile mob is hunted when it has no owner or an owner who is not a player.
                if (e instanceof Enemy) yield who == e || !(who instanceof Player);
                yield false;
            }
            case CURSE_USER -> {
                // Kenjaku hunts broadly, including anything owned by another entity.
                if (npc.kind() == NpcKind.KENJAKU)
                    yield e instanceof Player || e instanceof SorcererNpc
                        || e instanceof CursedSpirit || e instanceof Shikigami
                        || e instanceof AbstractVillager || e instanceof AbstractGolem
                        || (who != e && who != null);
                if (e instanceof Player) yield pointHunter(npc);
                if (isJujutsuSorcerer(e)) yield true;
                if (e instanceof AbstractVillager || e instanceof AbstractGolem) yield true;
                // Summons are hunted when their principal is a jujutsu sorcerer.
                yield who != e && isJujutsuSorcerer(who);
            }
            // Mercenaries never target players, only sorcerer NPCs.
            case MERCENARY -> !(e instanceof Player) && isJujutsuSorcerer(e);
            case ROGUE -> e instanceof Player || e instanceof SorcererNpc || e instanceof CursedSpirit
                || e instanceof Shikigami || e instanceof AbstractVillager || e instanceof AbstractGolem
                || (who != e && who != null);
        };
    }
}
