package com.melberel.jjk.ability;

import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.copy.RikaTechnique;
import com.melberel.jjk.technique.iceformation.IceTactics;
import com.melberel.jjk.technique.kashimo.MythicalBeastAmberTechnique;
import com.melberel.jjk.technique.npconly.LoveRendezvousTechnique;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Combat AI for mobs carrying sorcerer data. Chosen moves are cast through
 * {@link com.melberel.jjk.technique.Casting}; charge and channel moves are held and released later.
 *
 * <p>Domain tactics: expand at close range against a worthy target or a Limitless user, and
 * Higuruma courts a player for a while before opening his domain.
 */
public final class MobSorcery {

    /**
     * Per-mob decision state. It holds only plain ages and refs, so losing it just resets timing
     * and anti-spam.
     */
    private static final class Brain {
        /** Move being channeled / charged, and the age at which to release it. */
        MoveRef holding;
        /**
         * Compared against SorcererData.age, not game time, so it pauses while the mob is not
         * ticked.
         */
        int releaseAt;
        /** Age before which the mob won't pick a new move. */
        int nextThink;
        /**
         * -1 means no target. It matches the tid that tick computes for a null target, so losing
         * the target counts as an engagement change.
         */
        int engagedId = -1;
        int engagedAt;
        /** Anti-spam: the move picked last, weighted down next time. */
        MoveRef last;
    }

    /** Weak-keyed so a mob's brain doesn't outlive the mob. */
    private static final Map<Mob, Brain> BRAINS = new WeakHashMap<>();

    /**
     * A mob counts only if it has the attachment, is awakened and has a technique. The hasData
     * check comes first so getData does not attach a fresh default.
     */
    public static boolean isSorcerer(Mob mob) {
        if (!mob.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = mob.getData(ModAttachments.SORCERER);
        return d.awakened() && d.hasTechnique();
    }

    public static void tick(Mob mob) {
        SorcererData d = mob.getData(ModAttachments.SORCERER);
        d.age++;

        // CE: regenerate up to the pool, clamp anything above it.
        float pool = mobPool(d);
        // Regeneration stops while reverse cursed technique runs or anything is sustained. The
        // 1-point slack above the pool avoids clamping a value that only just went over.
        if (d.ce() < pool && !d.rctActive() && d.sustaining().isEmpty()) {
            d.setCe(Math.min(pool, d.ce() + mobRegen(d)));
        } else if (d.ce() > pool + 1f) {
            d.setCe(pool);
        }
        d.tickCooldowns();
        // Techniques and passives tick every tick, even out of combat.
        for (com.melberel.jjk.technique.CursedTechnique t : d.techniques()) {
            // One failing technique is logged and skipped, so the others and the AI still run this
            // tick.
            try { t.tick(mob, d); }
            catch (Exception e) { com.melberel.jjk.JJK.LOGGER.error("Technique tick failed for {}", mob, e); }
        }
        com.melberel.jjk.technique.Passive.tickAll(mob, d);

        // No target while peaceful rules are on.
        LivingEntity target = com.melberel.jjk.entity.curse.PeacefulRules.on(mob.level()) ? null : mob.getTarget();
        // A dead target, or one in another level, is treated as no target for everything below,
        // including releasing held moves.
        if (target != null && (!target.isAlive() || target.level() != mob.level())) target = null; // never act on a ghost

        // Sync runs at most every 10 ticks. consumeDirty is only called on those ticks, so
        // dirtiness gathers in between.
        if (d.age % 10 == 0 && d.consumeDirty()) {
            com.melberel.jjk.sorcerer.SorcererManager.noteSync(mob);
            mob.syncData(ModAttachments.SORCERER);
        }

        // Advance whatever is already being cast; this runs before the stun check.
        com.melberel.jjk.technique.Casting.tick(mob, d, target);
        // Stunned mobs don't think.
        if (d.stun() > 0) return;
        // Outbreak spirits don't cast.
        if (mob instanceof com.melberel.jjk.entity.curse.CursedSpirit cs && cs.kind().isOutbreak()) return;
        if (mob instanceof com.melberel.jjk.entity.npc.SorcererNpc s && com.melberel.jjk.technique.kashimo.KashimoAmber.active(s)) return;
        // Scripted set-pieces own the mob's actions; thinking would fight them.
        if (mob.getPersistentData().getLongOr("jjk_scripted_until", 0) > mob.level().getGameTime()) return;

        // The brain is made only once the mob gets past the stun, scripted and outbreak returns.
        Brain b = BRAINS.computeIfAbsent(mob, m -> new Brain());
        // Engagement time resets when the target changes, so court timings stay target-specific.
        int tid = target == null ? -1 : target.getId();
        if (tid != b.engagedId) { b.engagedId = tid; b.engagedAt = d.age; }
        // Held charge / channel in progress: release it when due or when the target is gone;
        // a charge that is no longer active is dropped.
        if (b.holding != null) {
            com.melberel.jjk.technique.Move held = b.holding.resolve();
            // Only a CHARGE whose key no longer matches d.charging() is dropped. A channel, or a
            // move that no longer resolves, is released as usual.
            boolean over = held != null && held.kind() == com.melberel.jjk.technique.Move.Kind.CHARGE && !b.holding.key().equals(d.charging());
            if (over) b.holding = null;
            else {
                // A held move blocks all new thinking until release, since the branch returns
                // either way.
                if (d.age >= b.releaseAt || target == null) {
                    com.melberel.jjk.technique.Casting.release(mob, d, b.holding, target);
                    b.holding = null;
                }
                return;
            }
        }
        if (target == null) {
            // Out of a fight: clear active toggles every 100 ticks.
            if (!d.toggles().isEmpty() && d.age % 100 == 0) com.melberel.jjk.technique.Casting.clearToggles(mob, d);
            return;
        }
        // A stunned or scripted mob returns before this check, so nextThink is not pushed back for
        // it.
        if (d.age < b.nextThink) return;
        net.minecraft.util.RandomSource r = mob.getRandom();
        boolean boss = d.level() >= 30;
        boolean ranged = mob instanceof com.melberel.jjk.entity.npc.SorcererNpc hn
                && com.melberel.jjk.entity.npc.NpcPersonality.range(hn.kind()) == com.melberel.jjk.entity.npc.NpcPersonality.Range.RANGED;
        // Think gap in ticks. A boss waits 8 to 19, a ranged NPC 9 to 16, others 14 to 25.
        b.nextThink = d.age + (boss ? 8 : ranged ? 9 : 14) + r.nextInt(ranged ? 8 : 12);
        double dist = mob.distanceTo(target);
        boolean sees = mob.getSensing().hasLineOfSight(target);
        // Lava awareness: the target stands in lava this mob isn't in and would burn in.
        boolean inLava = mob.isInLava();
        boolean intoLava = target.isInLava() && !inLava && !mob.fireImmune();
        boolean hurt = mob.getHealth() < mob.getMaxHealth() * 0.35f;
        boolean guard = com.melberel.jjk.games.StarVessel.isGuard(mob);
        // Too far to fight.
        if (dist > 48) return;

        // The personality may hold casting off.
        if (com.melberel.jjk.entity.npc.NpcPersonality.castsHeld(mob)) return;

        // Higuruma courts a player for a while before opening his domain.
        if (earlyCourt(mob, d, target, b, dist, sees, guard)) {
            com.melberel.jjk.domain.DomainManager.tryExpand(mob);
            return;
        }

        // Restraint from the level gap, never below the personality's floor.
        int restraint = restraint(mob, d, target);
        restraint = Math.max(restraint,
                com.melberel.jjk.entity.npc.NpcPersonality.restraintFloor(mob));
        // At restraint 2, an unhurt mob skips 70% of thinks.
        if (restraint >= 2 && !hurt && r.nextFloat() < 0.7f) return;

        // Expand a domain at close range against a worthy target or a Limitless user.
        boolean worthy = restraint == 0 && (target.getMaxHealth() >= 40f || target instanceof net.minecraft.world.entity.player.Player);
        boolean infinity = hasLimitless(target);
        // The lastResort and domainOf checks keep a mob from stacking a second domain or expanding
        // too early.
        if (sees && d.domainUnlocked() && d.domainTechnique() != null && d.domainCooldown() <= 0 && dist < 16
                && (worthy || infinity) && !guard && com.melberel.jjk.domain.DomainManager.lastResort(mob)
                && com.melberel.jjk.domain.DomainManager.domainOf(mob) == null) {
            // Chance per qualifying think is 1 in 3 against a Limitless user and 1 in 5 otherwise.
            if (r.nextInt(infinity ? 3 : 5) == 0) {
                com.melberel.jjk.domain.DomainManager.tryExpand(mob);
                return;
            }
        }
        // Skip some thinks so mobs don't cast every time they could.
        if (r.nextFloat() > (boss ? 0.75f : 0.5f)) return;

        java.util.List<MoveRef> options = new java.util.ArrayList<>();
        java.util.List<Integer> weights = new java.util.ArrayList<>();
        int total = 0;
        for (MoveRef ref : d.allMoves()) {
            com.melberel.jjk.technique.Move m = ref.resolve();
            // Domain expansions are never weighted here. They come only through tryExpand.
            if (m == null || m.isDomainExpansion() || !d.unlocked(m)) continue;
            if (d.cooldown(ref.key()) > 0) continue;
            if (guard && (m.unlock().atLeast(Grade.GRADE_1) || ref.tech().equals("copy") || ref.tech().equals("rika"))) continue; // guards keep to low-grade moves
            if (RikaTechnique.rikaLocked(d, ref)) continue;
            if (ref.key().equals("rika/rika") && mob instanceof com.melberel.jjk.entity.npc.SorcererNpc rk && rk.rikaHeld()) continue; // only one Rika
            // Don't re-press a toggle that's already on.
            if (m.kind() == com.melberel.jjk.technique.Move.Kind.TOGGLE && d.toggled(ref.key())) continue;

            // Skip locked moves and moves held back for balance.
            if (com.melberel.jjk.technique.Casting.locked(mob, m, target)) continue;
            if (com.melberel.jjk.entity.CanonBalance.holdsCut(mob, m.id(), target)) continue;
            // Reverse cursed technique only below a third of max health.
            if (m.isReverseCursed()) {
                // Reverse cursed technique gets a flat weight of 26 and skips every role, lava and
                // anti-spam adjustment.
                if (mob.getHealth() < mob.getMaxHealth() * 0.33f) {
                    options.add(ref);
                    weights.add(26);
                    total += 26;
                }
                continue;
            }
            // Limitless' zero_two is never picked by the AI.
            if (ref.tech().equals("limitless") && m.id().equals("zero_two")) continue;

            // Weight each move by the role it plays and the geometry of this fight.
            Role role = role(m);
            // Base weight grows with grade. For example, GRADE_4 gives 4, and a grade three
            // ordinals higher gives 7. A grade ordered below GRADE_4 would give less than 4.
            int w = 4 + m.unlock().ordinal() - Grade.GRADE_4.ordinal();
            switch (role) {
                case MOBILITY:
                    // Mobility is off when the target stands in lava. It is tripled when in lava,
                    // hurt or more than 10 blocks away. Otherwise it is 0 within 4 blocks and 1
                    // beyond.
                    w = intoLava ? 0 : (inLava || hurt || dist > 10) ? w * 3 : (dist < 4 ? 0 : 1);
                    break;
                case BUFF: w *= 2; break;
                case CLOSE: w = dist < 5 && !intoLava ? w * 3 : 0; break;
                case RANGED: {
                    // Ranged moves need line of sight (unless a flying NPC lost the target long ago)
                    // and prefer distance.
                    if (!sees && !(mob instanceof com.melberel.jjk.entity.npc.SorcererNpc rn && rn.flight().lostLong())) {
                        w = 0;
                    } else if (dist < 3) {
                        w = w / 2;
                    } else {
                        w = w * 2;
                    }
                    break;
                }
                case SUMMON: w = worthy ? w * 2 : w; break;
            }
            // No mobility moves while the mob's Infinity is down.
            if (role == Role.MOBILITY && com.melberel.jjk.technique.limitless.InfinityShield.isDown(mob)) w = 0;
            // Taijutsu: NPCs only, at close range, rushers favour it; never block.
            if (ref.tech().equals("taijutsu")) {
                // Taijutsu replaces the role weight with 14 for rushers or 7 for others, inside
                // 3.5 blocks only. The later cuts still apply.
                if (!(mob instanceof com.melberel.jjk.entity.npc.SorcererNpc fk) || m.id().equals("block")) continue;
                w = dist < 3.5 ? (com.melberel.jjk.entity.npc.NpcPersonality.range(fk.kind()) == com.melberel.jjk.entity.npc.NpcPersonality.Range.RUSH ? 14 : 7) : 0;
            }
            // Grade-1 and higher moves are cut against unworthy targets unless hurt.
            if (m.unlock().atLeast(Grade.GRADE_1) && !worthy && !hurt) w /= 3;
            // Restraint caps the move tier unless hurt.
            int tier = m.unlock().ordinal() - Grade.GRADE_4.ordinal();
            // Restraint 1 zeroes tiers 4 and up. Restraint 2 keeps only tiers 0 and 1, doubles
            // close moves and zeroes summons.
            if (!hurt && restraint == 1 && tier >= 4) w = 0;
            if (!hurt && restraint >= 2) w = tier < 2 && role != Role.SUMMON ? (role == Role.CLOSE ? w * 2 : w) : 0;
            // In lava, only mobility and buffs keep full weight.
            if (inLava && role != Role.MOBILITY && role != Role.BUFF) w /= 4;
            // Anti-spam: the last move is weighted down.
            if (ref.equals(b.last)) w /= 4;
            // Yuta favours Copy and, at full power, Pure Love.
            if (mob instanceof com.melberel.jjk.entity.npc.SorcererNpc yuta && yuta.kind() == com.melberel.jjk.entity.npc.NpcKind.YUTA) {
                if (m.id().equals("copy")) w *= 4;
                if (m.id().equals("pure_love") && restraint == 0) w *= 3;
            }
            // Technique-specific tactics.
            if (ref.tech().equals("ice_formation")) w = IceTactics.weigh(mob, m, w, dist, sees, hurt, target);
            if (ref.tech().equals("mythical_beast_amber")) w = MythicalBeastAmberTechnique.weigh(mob, m, w, dist, target);
            if (ref.tech().equals("ten_shadows")) w = com.melberel.jjk.technique.tenshadows.ShadowTactics.weigh(mob, m, w, target, dist, restraint);
            if (ref.tech().equals("love_rendezvous")) w = LoveRendezvousTechnique.weigh(mob, m, w, dist, target);
            if (ref.tech().equals("jacobs_ladder")) w = com.melberel.jjk.technique.angel.JacobsLadderTechnique.weigh(mob, m, w, dist, target);
            if (ref.tech().equals("curse_manipulation")) w = com.melberel.jjk.technique.cursemanipulation.CurseTactics.weigh(mob, m, w, target);
            if (w <= 0) continue;
            options.add(ref);
            weights.add(w);
            total += w;
        }
        // The weight total is an int. The sum of many large weights would overflow it.
        if (options.isEmpty() || total <= 0) return;
        // Weighted roll. With weights 4, 6 and total 10, rolls 0 to 3 pick the first move and 4 to
        // 9 the second.
        int roll = r.nextInt(total);
        // This fallback is only a default. With total equal to the weight sum, the loop always
        // breaks on some entry.
        MoveRef pick = options.getLast();
        for (int i = 0; i < options.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) { pick = options.get(i); break; }
        }
        b.last = pick;
        com.melberel.jjk.technique.Move m = pick.resolve();
        // Cast through the engine; charges and channels are held and released later.
        com.melberel.jjk.technique.Casting.press(mob, d, pick, target);
        switch (m.kind()) {
            case CHARGE -> {
                b.holding = pick;
                // For example, minCharge 10 and maxCharge 29 give span 20. A boss then releases at
                // offset 15 to 19 past the minimum, and others at 0 to 19.
                int span = Math.max(1, m.maxCharge() - m.minCharge() + 1);
                // Bosses release near full charge, others at a random point.
                int pick2 = boss ? span - 1 - r.nextInt(Math.max(1, span / 4)) // top quarter
                        : r.nextInt(span);
                b.releaseAt = d.age + m.minCharge() + pick2;
            }
            case CHANNEL -> {
                b.holding = pick;
                // Channels are held 20 to 59 ticks, or 70 to 109 for piercing_blood.
                b.releaseAt = d.age + 20 + r.nextInt(40) + (m.id().equals("piercing_blood") ? 50 : 0); // piercing blood channels longer
            }
            default -> { }
        }
    }

    // region: domain courting

    /** Ticks engaged before Higuruma may open his domain on a player. */
    public static final int COURT_FROM = 160;
    /** Ticks engaged after which he opens it whenever he can. */
    public static final int COURT_BY = 300;
    /** Persistent-data key: game time until which a scripted set-piece owns the mob. */
    public static final String SCRIPTED = "jjk_scripted_until";

    /**
     * Whether Higuruma, engaged with a player long enough, should open his domain now: he must see
     * the player within 16 blocks, not be a guard, and have a ready domain he may open.
     */
    private static boolean earlyCourt(Mob mob, SorcererData d, LivingEntity target, Brain b,
            double dist, boolean sees, boolean guard) {
        if (!(mob instanceof com.melberel.jjk.entity.npc.SorcererNpc npc)) return false;
        if (npc.kind() != com.melberel.jjk.entity.npc.NpcKind.HIGURUMA || !(target instanceof net.minecraft.world.entity.player.Player)) return false;

        // Measured from engagedAt, which resets on any target change, so switching targets
        // restarts the courtship.
        int t = d.age - b.engagedAt;
        if (t < COURT_FROM) return false;
        if (!sees || dist >= 16 || guard) return false;
        if (!d.domainUnlocked() || d.domainTechnique() == null || d.domainCooldown() > 0) return false;
        if (com.melberel.jjk.domain.DomainManager.domainOf(mob) != null || !com.melberel.jjk.domain.DomainManager.mayOpenOwn(mob)) return false;
        // Between COURT_FROM and COURT_BY there is a 1 in 3 chance per think. From COURT_BY on it
        // is certain, once the other checks pass.
        return t >= COURT_BY || mob.getRandom().nextInt(3) == 0;
    }

    // endregion
    // region: restraint + powering

    /**
     * 0 = full power, 1 = no moves of tier 4 and up, 2 = only the lowest tiers and mostly holding
     * back. Driven by the level gap to the target: 10 levels for 1, 20 for 2.
     */
    public static int restraint(Mob mob, SorcererData d, @Nullable LivingEntity target) {
        if (target == null) return 0;
        double th;
        // A target's threat level is its grade minimum, plus 15 for boss spirits. For an awakened
        // sorcerer it is its level, otherwise max health / 4. For example, 20 health gives 5.
        if (target instanceof com.melberel.jjk.entity.curse.CursedSpirit cs) th = cs.kind().grade.minLevel + (cs.isBoss() ? 15 : 0);
        else if (target.hasData(ModAttachments.SORCERER) && target.getData(ModAttachments.SORCERER).awakened()) th = target.getData(ModAttachments.SORCERER).level();
        else th = target.getMaxHealth() / 4.0; // an ordinary person is an ordinary fight
        double gap = d.level() - th;
        // For example, a mob at level 30 against threat 15 has gap 15, so restraint is 1.
        return gap >= 20 ? 2 : gap >= 10 ? 1 : 0;
    }

    /** A mob's CE pool: none when heavenly, grows with level, 2.5x with vast cursed energy. */
    public static float mobPool(SorcererData d) {
        // For example, level 10 gives 550 CE, or 1375 with VAST_CURSED_ENERGY. Negative levels
        // count as 0.
        return d.heavenly() ? 0f : (300 + 25 * Math.max(0, d.level())) * (d.has(Trait.VAST_CURSED_ENERGY) ? 2.5f : 1f);
    }

    /**
     * CE per tick. For example, level 10 gives 2.7.
     */
    public static float mobRegen(SorcererData d) { return 1.5f + 0.12f * Math.max(0, d.level()); }

    /** Whether the entity is an awakened Limitless user. */
    public static boolean hasLimitless(@Nullable LivingEntity e) {
        if (e == null || !e.hasData(ModAttachments.SORCERER)) return false;
        SorcererData t = e.getData(ModAttachments.SORCERER);
        return t.awakened() && t.hasTechnique("limitless");
    }

    /** The move's job in a fight, classified from its text. */
    enum Role { CLOSE, RANGED, MOBILITY, BUFF, SUMMON }

    /**
     * Identity-keyed and never cleared, so each Move instance is classified once, by its first
     * text. Later text changes are ignored.
     */
    private static final java.util.Map<com.melberel.jjk.technique.Move, Role> ROLES = new java.util.IdentityHashMap<>();

    static Role role(com.melberel.jjk.technique.Move m) {
        return ROLES.computeIfAbsent(m, s -> {
            // Keywords are matched in the id, name and description.
            String t = (s.id() + " " + s.name() + " " + s.description()).toLowerCase(java.util.Locale.ROOT);
            if (s.kind() == com.melberel.jjk.technique.Move.Kind.TOGGLE) return Role.BUFF;
            // The checks run in priority order: toggle, mobility, summon, projectile, close. Any
            // move matching no keyword counts as ranged.
            if (t.matches(".*\\b(blink|dash|leap|sink|swap|teleport|frame dash|lunge|rush|escape|step)\\b.*")) return Role.MOBILITY;
            if (t.matches(".*\\b(summon|release|swarm|dogs?|nue|toad|elephant|rabbit|serpent|totality|mahoraga|rika|horde|dragon)\\b.*")) return Role.SUMMON;
            // Projectiles are ranged kits even when the description adds qualifiers like "point-blank".
            if ((s.id() + " " + s.name()).toLowerCase(java.util.Locale.ROOT).matches(".*\\b(nails?|shot|shoot|beam|cannon|arrow|bullet|missile)\\b.*")) return Role.RANGED;
            if (t.matches(".*\\b(touch|punch|kick|cleave|grab|hammer|sweep|blunt|arm|combo|close|point-blank|strike)\\b.*")) return Role.CLOSE;
            return Role.RANGED;
        });
    }

    /** Call when despawning a mob, so its weak-keyed entry is released now. */
    public static void forget(Mob mob) { BRAINS.remove(mob); }

    private MobSorcery() {}
}
