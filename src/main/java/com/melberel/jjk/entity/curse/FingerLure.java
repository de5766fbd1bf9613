package com.melberel.jjk.entity.curse;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.ai.Stalk;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.npc.NpcScripts;
import com.melberel.jjk.item.SukunaFingers;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 *  Carried Sukuna fingers draw nearby curses and hostile monsters toward the carrier.
 *  More fingers widen the radius and raise how many mobs get pulled.
 */
@EventBusSubscriber(modid = "jjk")
public final class FingerLure {

    /** Ticks between scans of a player. */
    public static final int EVERY = 40;

    /** Fingers beyond this no longer widen the radius. */
    public static final int CAP = 6;

    /** Lure radius in blocks: base, per finger, and the ceiling. */
    static final double BASE       = 24;
    /**
     * The radius is 24 + 12 × min(n, 6). For example, 2 fingers give 48. The 88 ceiling is never
     * reached, since 6 fingers give 96, which the cap reduces to 88.
     */
    static final double PER        = 12;
    static final double MAX_RADIUS = 88;

    /** Ticks a pulled mob stays bound to its carrier. */
    static final int HOLD = 300;

    /** Id of the transient follow range modifier given to pulled mobs. */
    public static final Identifier RANGE = JJK.id("finger_lure_range");

    /** Which player a mob was pulled toward, and until which game time. */
    private record Lured(UUID player, long until) { }

    /** Finger count per player from the last scan. */
    private static final Map<UUID, Integer> CARRIED = new ConcurrentHashMap<>();

    /** Pulled mobs, weak so an entry goes when the mob does. */
    private static final Map<Mob, Lured> LURED = new WeakHashMap<>();

    /** Sukuna fingers in the player's inventory. */
    public static int count(Player p) {
        int n = 0;
        for (ItemStack s : p.getInventory()) {
            if (s.is((Item) ModItems.SUKUNA_FINGER.get())) {
                n += s.getCount();
            }
        }
        return n;
    }

    /** Count from the last scan, 0 if none. */
    public static int carried(Player p) {
        return CARRIED.getOrDefault(p.getUUID(), 0);
    }

    /** Lure radius for n fingers. */
    public static double radius(int n) {
        // Finger counts of 0 or less give radius 0. Counts above CAP are clamped to CAP.
        return n <= 0 ? 0 : Math.min(MAX_RADIUS, BASE + PER * Math.min(n, CAP));
    }

    /**
     *  How many free mobs one scan may pull for n fingers.
     */
    public static int pulls(int n) {
        // For example, n=3 gives 1+3+1 = 5, and n=9 gives 13, which is capped to 10.
        return n <= 0 ? 0 : Math.min(10, 1 + n + n / 3);
    }

    /**
     * Most mobs that may be hunting the carrier at once for n fingers.
     */
    public static int hunters(int n) {
        // For example, n=2 gives 10. The cap of 20 is reached at n=6 (22 → 20).
        return n <= 0 ? 0 : Math.min(20, 4 + 3 * n);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        //  Offset by entity id so players are scanned on different ticks.
        if ((p.tickCount + p.getId()) % EVERY != 0) {
            return;
        }
        scan(p);
    }

    static boolean enabled() {
        // The config can be read before the config is loaded. In that case the lure counts as
        // enabled.
        try {
            return Config.FINGER_LURE.get();
        } catch (IllegalStateException notLoaded) {
            //  Config not loaded yet.
            return true;
        }
    }

    /** Scans around this player. Returns how many mobs were pulled. */
    public static int scan(ServerPlayer p) {
        ServerLevel level = p.level();
        // Spectators, creative players, dead players and players with the feature disabled count
        // as carrying 0, which also clears their cached count.
        int n = p.isSpectator() || p.isCreative() || !p.isAlive() || !enabled() ? 0 : count(p);
        if (n > 0) {
            CARRIED.put(p.getUUID(), n);
        } else {
            CARRIED.remove(p.getUUID());
        }

        // The cached count is updated before these early exits, so carried() stays accurate even
        // in peaceful or berserk.
        if (n == 0 || PeacefulRules.on(level) || SukunaFingers.isBerserk(p)) {
            return 0;
        }

        double r = radius(n);
        Veil   veil = VeilManager.containing(level, p.position());
        // The box is half as tall as it is wide, and a spherical distance check then trims it.
        List<Mob> found = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(r, r * 0.5, r), m1 -> m1.distanceToSqr(p) <= r * r && lurable(m1, p, veil, level));

        //  Mobs already on the player count against the budget; lured ones get their hold renewed.
        long now = level.getGameTime();
        int after = 0;
        List<Mob> free = new ArrayList<>();
        for (Mob m  : found) {
            LivingEntity t = m.getTarget();
            // Mobs already targeting the player are not re-pulled. Only those this class pulled
            // have their hold extended.
            if (t == p) {
                after++;
                if (LURED.containsKey(m)) {
                    LURED.put(m, new Lured(p.getUUID(), now + HOLD));
                }
                continue;
            }

            // Mobs targeting someone else are left alone. Only idle mobs can be pulled.
            if (t == null) {
                free.add(m);
            }
        }

        // The budget is limited by both the per-scan pull count and the room left under the hunter
        // cap. For example, n=2 with 8 mobs already hunting gives min(4, 10−8) = 2.
        int max = Math.min(pulls(n), hunters(n) - after);
        int pulled = 0;

        if (max <= 0) {
            return 0;
        }

        // The closest free mobs are pulled first.
        free.sort(Comparator.comparingDouble(m1 -> m1.distanceToSqr(p)));
        for (Mob m : free) {
            if (pulled >= max) {
                break;
            }

            if (pull(m, p, now)) {
                pulled++;
            }
        }
        return pulled;
    }

    /** Alive, free to move, able to attack the player, and inside the same veil as the player. */
    static boolean lurable(Mob m, ServerPlayer p, @Nullable Veil veil, ServerLevel level) {
        if (!m.isAlive() || m.isNoAi() || m.isPassenger() || m.isLeashed() || !m.canAttack(p)) {
            return false;
        }

        if (m instanceof CursedSpirit cs) {
            SpiritKind k = cs.kind();
            if (cs.isOwned() || cs.isPuppet() || cs.isDisguised() || k.isStationary() || k.isOutbreak() || NpcScripts.isClone(cs)) {
                return false;
            }
        } else if (!monster(m)) {
            return false;
        }

        // A mob counts as in the same veil as the player only when both lookups return the same
        // veil, or both return null when neither is inside one.
        return VeilManager.containing(level, m.position()) == veil;
    }

    /** Plain hostile monsters; neutral, boss and special mobs are left out. */
    static boolean monster(Mob m) {
        return m instanceof Enemy && m.getType().getCategory() == MobCategory.MONSTER && !(m instanceof NeutralMob) && !(m instanceof AbstractPiglin)
                && !(m instanceof Hoglin) && !(m instanceof Zoglin) && !(m instanceof Warden)
                && !(m instanceof Breeze) && !(m instanceof Creaking)
                && !(m instanceof Shulker) && !(m instanceof ElderGuardian) && !(m instanceof Ouroboros) && !m.is(Tags.EntityTypes.BOSSES);
    }

    /** Sets the player as target; other mobs than curses get their follow range widened to reach the player. */
    static boolean pull(Mob m, ServerPlayer p, long now) {
        // Curses are not tracked in LURED and get no range bonus. Only the target is set, after
        // skipping the stalk behaviour.
        if (m instanceof CursedSpirit cs) {
            Stalk.skip(cs, p);
            cs.setTarget(p);
            // setTarget can be refused, so success is checked by reading the target back.
            return cs.getTarget() == p;
        }

        AttributeInstance range = m.getAttribute(Attributes.FOLLOW_RANGE);
        if (range == null) {
            return false;
        }

        // The bonus is enough range to reach the player plus 16 blocks, clamped to 0..96. For
        // example, at 40 blocks away with base 32, the bonus is 24.
        double bonus = Mth.clamp(m.distanceTo(p) + 16 - range.getBaseValue(), 0, 96);
        range.addOrUpdateTransientModifier(new AttributeModifier(RANGE, bonus, AttributeModifier.Operation.ADD_VALUE));
        m.setTarget(p);
        if (m.getTarget() != p) {
            // If the target was refused, the modifier is undone so no stray range remains.
            range.removeModifier(RANGE);
            return false;
        }

        LURED.put(m, new Lured(p.getUUID(), now + HOLD));
        return true;
    }

    /**
     *  Once a second, releases pulled mobs that died, lost their carrier or ran out of hold, and removes their extra range.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // This runs once a second, at tick offset 7, and is skipped when nothing is lured.
        if (LURED.isEmpty() || event.getServer().getTickCount() % 20 != 7) {
            return;
        }
        long now = event.getServer().overworld().getGameTime();
        Iterator<Map.Entry<Mob, Lured>> it = LURED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Mob, Lured> e = it.next();
            Mob m  = e.getKey();
            Lured l = e.getValue();
            Entity t = m.getTarget();
            // The target is matched by UUID, so a target change to any other entity ends the hold.
            boolean hunting = t != null && t.getUUID().equals(l.player());
            if (m.isAlive() && !m.isRemoved() && hunting && now < l.until()) {
                //  Still held; keep the widened range.
                continue;
            }
            it.remove();
            AttributeInstance range = m.getAttribute(Attributes.FOLLOW_RANGE);
            if (range != null) {
                range.removeModifier(RANGE);
            }
            // If the hold expired while the mob was still chasing, it only drops the target when
            // the player is beyond its normal range.
            if (hunting && m.isAlive()) {
                //  Out of reach without the extra range: give up the chase.
                if (range != null && m.distanceTo(t) > range.getValue()) {
                    m.setTarget(null);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CARRIED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        CARRIED.clear();
        LURED.clear();
    }

    private FingerLure() { }

}
