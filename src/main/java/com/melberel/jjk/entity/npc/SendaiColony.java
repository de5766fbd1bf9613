package com.melberel.jjk.entity.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.games.StarVessel;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.copy.RikaTechnique;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ryu, Uro and Yuta: when all three kinds meet within range they fall into a three-way battle.
 * Yuta later opens his domain (the others answer with theirs) and clashes beams with Ryu.
 * Hooked into {@link SorcererNpc}'s tick; battle state lives in the NPCs' persistent data.
 */
@EventBusSubscriber(modid = "jjk")
public final class SendaiColony {

    private SendaiColony() {
    }

    /**
     * Ryu, Uro, Yuta.
     */
    public static final Set<NpcKind> TRIO = EnumSet.of(NpcKind.RYU, NpcKind.URO, NpcKind.YUTA);
    /**
     * Rivals inside this range and battle state begins.
     */
    public static final double RANGE = 48.0;
    /**
     * How long a battle and a grudge lasts without being seen again.
     */
    public static final int BATTLE = 2400; // 2 min
    static final String UNTIL = "jjk_sendai_until";
    /**
     * One in this many players gets a trio spawned nearby on each spawn roll.
     */
    public static final int CHANCE = 8;
    static final int FAR_MIN = 55, FAR_MAX = 80;
    /**
     * Yuta opens his domain this many ticks after the duel begins (10 s).
     */
    public static int DOMAIN_AFTER = 200;
    /**
     * Ticks after Yuta's domain before Ryu and Uro expand their own.
     */
    static final int RYU_JOINS = 12, URO_JOINS = 30;
    static final String DOMAIN_AT = "jjk_sendai_domain_at";
    /**
     * Yuta and Ryu clash beams this many ticks after the duel begins (30 s).
     */
    public static int BEAMS_AFTER = 600;
    static final String BEAMS_AT = "jjk_sendai_beams_at";
    public static int beamScripts, domains, started;

    /**
     * Whether the entity is one of the trio in an active battle.
     */
    public static boolean battling(@Nullable LivingEntity e) {
        // Active means the stored expiry tick is still ahead of game time; a missing key reads as
        // 0, so an NPC that never fought is never battling.
        return e instanceof SorcererNpc n && TRIO.contains(n.kind())
                && n.getPersistentData().getLongOr(UNTIL, 0) > n.level().getGameTime();
    }

    /**
     * Battle-rivals: two different trio kinds, both in an active battle.
     */
    public static boolean rivals(SorcererNpc a, @Nullable LivingEntity b) {
        // Summons and companions count through their principal, so hitting a rival's helper still
        // counts as a rival; two NPCs of the same kind are never rivals.
        return NpcRelations.principal(b) instanceof SorcererNpc n && n != a && n.kind() != a.kind()
                && battling(a) && battling(n);
    }

    /**
     * Target preference, subtracted from distance: Ryu and Uro lean towards Yuta.
     */
    static double pull(SorcererNpc self, LivingEntity e) {
        // Subtracted from distance when picking a target, so Yuta seems 6 blocks closer to Ryu and
        // Uro than he is, e.g. Yuta at 20 beats Uro at 15. The flat 50 shifts every candidate
        // equally and does not change the order.
        return 50 + (self.kind() != NpcKind.YUTA && e instanceof SorcererNpc n && n.kind() == NpcKind.YUTA ? 6 : 0);
    }

    /**
     * Keeps a running battle going or starts one when all three kinds are near.
     */
    static void tick(SorcererNpc npc, ServerLevel level) {
        // Runs only on one tick in 40, at offset 11, so trio members do not all scan on the same
        // tick; escorted NPCs neither start nor keep a battle.
        if (!TRIO.contains(npc.kind())
                || npc.tickCount % 40 != 11 || StarVessel.inEscort(npc)) return;
        var near = level.getEntitiesOfClass(SorcererNpc.class, npc.getBoundingBox().inflate(RANGE),
                n -> n != npc && n.isAlive() && TRIO.contains(n.kind()) && n.kind() != npc.kind()
                        && !StarVessel.inEscort(n));
        long now = level.getGameTime();
        if (battling(npc)) {
            // the feud stays hot as long as a battling rival is still near
            if (near.stream().anyMatch(SendaiColony::battling)) {
                // Refreshing only while a battling rival is within range lets the battle lapse
                // BATTLE ticks after the trio drifts apart.
                npc.getPersistentData().putLong(UNTIL, now + BATTLE);
            }
            if (npc.getTarget() == null || !rivals(npc, npc.getTarget())) {
                var next = near.stream().filter(n -> rivals(npc, n))
                        .min(Comparator.comparingDouble(x -> x.distanceTo(npc) - pull(npc, x)))
                        .orElse(null);
                // Only replaces a missing target or another sorcerer, so a player or mob the NPC
                // is already fighting keeps its attention.
                if (next != null && (npc.getTarget() == null || npc.getTarget() instanceof SorcererNpc)) {
                    npc.setTarget(next);
                }
            }
            if (npc.kind() == NpcKind.YUTA) {
                domains(npc, near);
            }
            if (npc.kind() == NpcKind.YUTA) {
                beams(npc, near);
            }
            return;
        }
        // no battle state yet: are all three kinds here?
        var kinds = EnumSet.of(npc.kind());
        for (var n : near) {
            kinds.add(n.kind());
        }
        // The set holds this NPC's kind plus each other kind within range, so all three kinds must
        // be present; extra NPCs of one kind add nothing.
        if (kinds.size() < TRIO.size()) {
            return;
        }
        begin(level, npc, near);
    }

    /**
     * Every NPC within range gets the same expiry, so the whole group starts and ends the battle
     * together, along with Yuta's domain and beam clocks.
     */
    static void begin(ServerLevel level, SorcererNpc first, List<SorcererNpc> near) {
        long until = level.getGameTime() + BATTLE;
        var all = new HashSet<>(near);
        all.add(first);
        for (var n : all) {
            n.getPersistentData().putLong(UNTIL, until);
        }
        for (var n : all) {
            if (n.kind() == NpcKind.YUTA) {
                n.getPersistentData().putLong(DOMAIN_AT, level.getGameTime() + DOMAIN_AFTER);
            }
        }
        for (var n : all) {
            if (n.kind() == NpcKind.YUTA) {
                n.getPersistentData().putLong(BEAMS_AT, level.getGameTime() + BEAMS_AFTER);
            }
        }
        // each picks its preferred rival of another kind, then Ryu gestures and the others speak, staggered
        for (var n : all) {
            var foe = all.stream()
                    .filter(o -> o.kind() != n.kind())
                    .min(Comparator.comparingDouble(x -> x.distanceTo(n) - pull(n, x)))
                    .orElse(null);
            if (foe != null) {
                n.addGrudge(foe, BATTLE);
                n.setTarget(foe);
            }
            // Ryu gestures first, then Uro speaks, then Yuta, so their lines do not overlap.
            int delay = (n.kind() == NpcKind.RYU) ? 10
                    : (n.kind() == NpcKind.URO) ? 50 : 90;
            Scheduler.later(delay, () -> {
                // The callback fires ticks later, so the NPC may have died in the meantime.
                if (!n.isAlive()) {
                    return;
                }
                if (n.kind() == NpcKind.RYU) {
                    NpcGestures.perform(n, n.getTarget());
                } else {
                    Speech.say(n, Speech.eventLine("sendai", n.kind().name()));
                }
            });
        }
        started++;
        JJK.LOGGER.info("[Sendai] three-way battle at {}", first.blockPosition());
    }

    /**
     * Yuta opens his domain once its time has come; Ryu and Uro answer with their own.
     */
    static void domains(SorcererNpc yuta, List<SorcererNpc> near) {
        // A value of 0 or below means the domain has already opened or was never scheduled; Yuta
        // holding a domain also blocks it.
        long at = yuta.getPersistentData().getLongOr(DOMAIN_AT, 0);
        if (at <= 0 || yuta.level().getGameTime() < at || DomainManager.domainOf(yuta) != null) {
            return;
        }
        var foes = near.stream().filter(n -> rivals(yuta, n)).toList();
        // both other kinds must still be rivals in range; hold the clock until they gather again
        if (foes.stream().map(SorcererNpc::kind).distinct().count() < TRIO.size() - 1) {
            return;
        }
        var d = yuta.getData(ModAttachments.SORCERER);
        if (d.domainCooldown() > 0 || d.burnout() > 0 || d.stun() > 0) {
            return; // not able now, try again mid-fight
        }
        // The domain centres on Yuta's target, so point it at the nearest rival unless he already
        // aims at one.
        if (!(yuta.getTarget() instanceof SorcererNpc t) || !foes.contains(t)) {
            yuta.setTarget(foes.stream().min(Comparator.comparingDouble(x -> x.distanceToSqr(yuta)))
                    .orElse(null));
        }
        if (!DomainManager.tryExpand(yuta, null)) {
            return;
        }
        // Cleared only after a successful expand, so a failed attempt is retried on a later scan.
        yuta.getPersistentData().putLong(DOMAIN_AT, 0);
        domains++;
        JJK.LOGGER.info("[Sendai] Yuta opens his domain at {}", yuta.blockPosition());
        // every rival answers with its own domain, aimed at Yuta
        for (var f : foes) {
            Scheduler.later(f.kind() == NpcKind.RYU ? RYU_JOINS : URO_JOINS, () -> {
                // Each rival checks again when its turn comes, so a death or a domain it already
                // holds skips its answer.
                if (f.isAlive() && yuta.isAlive() && DomainManager.domainOf(f) == null) {
                    f.setTarget(yuta);
                    DomainManager.tryExpand(f, null);
                }
            });
        }
    }

    /**
     * Once the beam time has come, starts the clash with a visible Ryu between 8 and 40 blocks away.
     */
    static void beams(SorcererNpc yuta, List<SorcererNpc> near) {
        long at = yuta.getPersistentData().getLongOr(BEAMS_AT, 0);
        // Waits while Yuta holds a domain, so the beam clash cannot start inside it.
        if (at <= 0 || yuta.level().getGameTime() < at || DomainManager.domainOf(yuta) != null) {
            return;
        }
        var ryu = near.stream().filter(n -> n.kind() == NpcKind.RYU && rivals(yuta, n))
                .filter(yuta::hasLineOfSight)
                .filter(n -> n.distanceTo(yuta) > 8 && n.distanceTo(yuta) < 40)
                .findFirst().orElse(null);
        if (ryu == null) {
            return; // no Ryu in view yet, try again later
        }
        // Cleared before the clash starts, so the script runs only once per battle.
        yuta.getPersistentData().putLong(BEAMS_AT, 0);
        beamClash(yuta, ryu);
    }

    /**
     * Scripted beam clash: both are held for 140 ticks, Yuta brings Rika out if needed and charges
     * Pure Love, and Ryu answers with Granite Blast 30 ticks later.
     */
    public static void beamClash(SorcererNpc yuta, SorcererNpc ryu) {
        var level = (ServerLevel) yuta.level();
        var yd = yuta.getData(ModAttachments.SORCERER);
        var rd = ryu.getData(ModAttachments.SORCERER);
        long now = level.getGameTime();
        // Both are held for 140 ticks, covering Rika's 30-tick lead, the 30-tick gap before Ryu,
        // and the charge time.
        yuta.getPersistentData().putLong("jjk_scripted_until", now + 140);
        ryu.getPersistentData().putLong("jjk_scripted_until", now + 140);
        yuta.setTarget(ryu);
        ryu.setTarget(yuta);
        // Rika has to be worn and out before Pure Love can be cast
        int lead = 0;
        // Setting the ring flag directly makes Rika count as worn without going through equipment.
        if (!RikaTechnique.worn(yd)) {
            yd.extra().putBoolean("rika_ring", true);
            yd.markExtraChanged();
        }
        if (!RikaTechnique.out(yd)) {
            Casting.press(yuta, yd, MoveRef.parse("rika/rika"), ryu);
            // Summoning Rika takes its own cast, so Pure Love waits 30 ticks; if Rika is already
            // out it starts at once.
            lead = 30;
        }
        Scheduler.later(lead, () -> {
            if (!yuta.isAlive() || !ryu.isAlive()) return;
            // Clears the cooldown and tops CE up to at least 600 so the scripted cast cannot fail
            // for lack of either.
            yd.setCooldown("rika/pure_love", 0);
            yd.setCe(Math.max(yd.ce(), 600.0F));
            Casting.press(yuta, yd, new MoveRef("rika", "pure_love"), ryu);
            JJK.devLog("[Sendai] Yuta charging {} (Rika out {})", yd.charging(), RikaTechnique.out(yd));
        });
        Scheduler.later(lead + 30, () -> {
            if (!yuta.isAlive() || !ryu.isAlive()) return;
            rd.setCooldown("granite_blast/granite_blast", 0);
            rd.setCe(Math.max(rd.ce(), 300.0F));
            Casting.press(ryu, rd, new MoveRef("granite_blast", "granite_blast"), yuta);
            JJK.devLog("[Sendai] Ryu charging {}", rd.charging());
        });
        beamScripts++;
        JJK.LOGGER.info("[Sendai] Yuta and Ryu square up for a beam clash at {}", yuta.blockPosition());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Guard.accept("SendaiColony.onServerTick", event, ev -> {
            // one spawn roll every 6000 ticks (5 min), at an offset slot
            if (ev.getServer().getTickCount() % 6000 != 2711) {
                return;
            }
            var server = ev.getServer();
            for (var p : CullingGames.online(server)) {
                // Skips players outside the overworld, players who miss the 1-in-CHANCE roll, and
                // players with any trio member within 160 blocks.
                if (p.level().dimension() != Level.OVERWORLD || p.getRandom().nextInt(CHANCE) != 0
                        || !p.level().getEntitiesOfClass(SorcererNpc.class, p.getBoundingBox().inflate(160),
                                n -> TRIO.contains(n.kind())).isEmpty()) {
                    continue;
                }
                double a = p.getRandom().nextDouble() * Math.PI * 2;
                // Distance is spread evenly between 55 and 80 blocks, at a random angle around the
                // player.
                double d = FAR_MIN + p.getRandom().nextDouble() * (FAR_MAX - FAR_MIN);
                spawnTrio(p.level(), p.position().add(Math.cos(a) * d, 0, Math.sin(a) * d));
            }
        });
    }

    public static int spawnTrio(ServerLevel level, Vec3 at) {
        int n = 0;
        int i = 0;
        for (var k : TRIO) {
            // Members stand 120° apart on a circle of radius 8, one per kind.
            double a = (i++) * Math.PI * 2 / 3;
            int x = (int) Math.floor(at.x + Math.cos(a) * 8);
            int z = (int) Math.floor(at.z + Math.sin(a) * 8);
            // Unloaded chunks are skipped rather than loaded, so a trio can come out with fewer
            // than three members; the return value counts those actually spawned.
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                continue;
            }
            var top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            // A surface that holds fluid (water or lava) is skipped for that member.
            if (!level.getFluidState(top.below()).isEmpty()) {
                continue;
            }
            if (NpcSetup.type(k).spawn(level, top, EntitySpawnReason.EVENT) != null) {
                n++;
            }
        }
        return n;
    }
}
