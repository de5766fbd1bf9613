package com.melberel.jjk.speech;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainOpening;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.games.StarVessel;
import com.melberel.jjk.gear.CurseStorage;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.gear.InventoryCursePet;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Tr;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Sorcerers and cursed spirits near a player comment on what they notice. Templates live in
 * data/jjk/speech/reactions.json, keyed by situation, then by voice; {weapon} is replaced by
 * the name of the item that set the line off, and a line may carry a leading "[to=..;not=..]"
 * tag that gates it on the tags of whoever it is about.
 */
@EventBusSubscriber(modid = "jjk")
public final class Reactions {

    static final double NOTICE = 10, HEAR = 16;
    static final int SLOW = 6000, QUICK = 2400;
    static final int STARE_TICKS = 80;
    static final String SAID = "jjk_react";

    /** situation → voice → lines, loaded once from reactions.json. */
    private static JsonObject data;

    static synchronized JsonObject data() {
        // The parse result is cached, including the empty object left when the file is missing or
        // fails to parse, so a broken file is tried only once per run.
        if (data != null) return data;
        data = new JsonObject();
        try (var in = Reactions.class.getResourceAsStream("/data/jjk/speech/reactions.json")) {
            if (in != null) {
                data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            JJK.LOGGER.error("Couldn't load speech reactions", e);
        }
        return data;
    }

    /** The voices a unit can pick lines from, most specific first — null = silent. */
    @Nullable public static List<String> voices(LivingEntity e) {
        if (!e.isAlive()) return null;
        if (e instanceof SorcererNpc n) {
            if (n.isInvisible()) return null;
            var side = n.kind().isSorcerer() ? "@sorcerer" : "@curse_user";
            // Order runs most specific to least: the kind's own name, then the side, then "*".
            // Generic kinds skip their name.
            return n.kind().isGeneric() ? List.of(side, "*") : List.of(n.kind().name(), side, "*");
        }
        if (e instanceof CursedSpirit cs) {
            if (cs.isOwned() || cs.isPuppet() || cs.kind().isStationary()) return null;
            // Only wild, mobile spirits of at least Special grade get a voice.
            if (!cs.kind().grade.atLeast(Grade.SPECIAL)) return null;
            return List.of(cs.kind().name(), "@curse", "*");
        }
        return null;
    }

    /** A line for the unit in a situation, with {weapon} filled in. */
    @Nullable static String line(LivingEntity e, String situation, @Nullable String fallback, String weapon, @Nullable LivingEntity about) {
        var t = template(e, situation, fallback, about);
        return t == null ? null : t.replace("{weapon}", weapon);
    }

    /** A random line template for the unit, trying its voices from most specific first.
     *  Tagged lines ("[to=..]", "[not=..]") count only when they fit {@code about}. */
    @Nullable static String template(LivingEntity e, String situation, @Nullable String fallback, @Nullable LivingEntity about) {
        var keys = voices(e);
        if (keys == null) return null;
        var sits = fallback == null ? new String[] { situation } : new String[] { situation, fallback };
        for (var k : keys) {
            var pool = new ArrayList<JsonElement>();
            for (int i = 0; i < sits.length; i++) {
                var by = data().getAsJsonObject(sits[i]);
                if (by != null) {
                    if (by.has(k)) pool.addAll(by.getAsJsonArray(k).asList());
                    else if (i == 0 && sits.length > 1 && k.startsWith("@") && by.has("*")) {
                        // A group voice missing from the specific situation borrows its catch-all lines.
                        pool.addAll(by.getAsJsonArray("*").asList());
                    }
                }
            }
            // With no partner the tag set is empty, so any "[to=..]" line drops out, while
            // "[not=..]" lines stay.
            var tags = about == null ? Set.<String>of() : Speech.tags(about);
            pool.removeIf(lineEl -> !fitsAbout(lineEl, tags));
            // Voices are tried in order, so a named unit's own lines shadow its group's lines
            // completely. Lines from the situation and its fallback are mixed into one pool.
            if (!pool.isEmpty()) return text(pool.get(e.getRandom().nextInt(pool.size())));
        }
        return null;
    }

    /** Says a line unless the situation is still on cooldown for this unit; false when it stayed quiet. */
    static boolean react(LivingEntity e, String situation, @Nullable String fallback, Component weapon, int cooldown, @Nullable LivingEntity about) {
        if (!(e.level() instanceof ServerLevel level)) return false;
        var said = e.getPersistentData().getCompoundOrEmpty(SAID);
        long now = level.getGameTime();
        // Never-said situations read as -1,000,000, so the first line is never held back by any
        // cooldown up to that size. The gap is measured in game ticks, e.g. said at 5000 with
        // cooldown 2400: quiet until tick 7400.
        if (now - said.getLongOr(situation, -1_000_000L) < cooldown) return false;
        var l = template(e, situation, fallback, about);
        if (l == null) return false;
        // The time is stamped only after a template was found, so a unit with nothing to say keeps
        // its cooldown open for the next try.
        said.putLong(situation, now);
        // This writes the compound back under SAID, which covers the case where getCompoundOrEmpty
        // handed out a fresh compound not yet stored in the persistent data.
        e.getPersistentData().put(SAID, said);
        Speech.say(e, l.replace("{weapon}", weapon.getString()), "",
                l.contains("{weapon}") ? Tr.c(Tr.hashKey("jjk.speech.", l), l.replace("{weapon}", "%s"), weapon) : null);
        return true;
    }

    /** A line minus any leading "[..]" tag. */
    static String text(JsonElement el) {
        var s = el.getAsString();
        // A line starting with "[" but with no closing "]" is kept whole as text and treated as
        // untagged.
        int end = s.startsWith("[") ? s.indexOf(']') : -1;
        return end < 0 ? s : s.substring(end + 1).trim();
    }

    /** A "[to=..]" tag in a line survives only when true of who we're talking to; an untagged
     *  line fits any partner or none. */
    static boolean fitsAbout(JsonElement el, Set<String> tags) {
        var s = el.getAsString();
        int end = s.startsWith("[") ? s.indexOf(']') : -1;
        if (end < 0) return true;
        // Conditions split on ';' and are all required. Values split on ',' and match if any one
        // matches; malformed conditions without '=' are ignored.
        for (var cond : s.substring(1, end).split(";")) {
            var kv = cond.trim().split("=", 2);
            if (kv.length < 2) continue;
            boolean any = Arrays.stream(kv[1].split(",")).map(String::trim).anyMatch(tags::contains);
            if ((kv[0].trim().equals("to") && !any) || (kv[0].trim().equals("not") && any)) return false;
        }
        return true;
    }

    /** A greeting for the player; bypasses the reaction cooldowns. */
    public static void greet(Mob mob, ServerPlayer p) {
        boolean escort = StarVessel.inEscort(mob);
        var l = line(mob, escort ? "greet_escort" : "greet", escort ? "greet" : null, "", p);
        if (l != null) Speech.say(mob, l);
    }

    /** Up to two nearby watchers react to a Black Flash. */
    public static void blackFlash(ServerPlayer p, LivingEntity target) {
        int n = 0;
        for (var e : near(p, HEAR, true)) {
            if (e == target || Speech.quiet(e, 40)) continue;
            // The counter goes up only when a line was actually said, so silent units don't use up
            // either of the two slots.
            if (react(e, "black_flash", null, Component.empty(), 200, p) && ++n >= 2) return;
        }
    }

    /** A player's domain just opened — one unit outside it comments shortly after. */
    public static void domainSeen(LivingEntity owner) {
        if (!(owner instanceof ServerPlayer p)) return;
        List<LivingEntity> caught = caught(owner);
        // The caught list is captured before the 25-tick delay, and units inside the domain are
        // skipped at that later time.
        Scheduler.later(25, () -> {
            for (var e : near(p, 32, false)) {
                if (caught.contains(e) || Speech.quiet(e, 30)) continue;
                if (react(e, "domain_seen", null, Component.empty(), 600, p)) return;
            }
        });
    }

    /** The two nearest voiced units closed inside {@code owner}'s domain react, one after the other. */
    public static void trapped(LivingEntity owner) {
        var in = caught(owner);
        // Only units that have something to say.
        in.removeIf(e -> (!(e instanceof SorcererNpc) && !(e instanceof CursedSpirit)) || voices(e) == null);
        // Sorting nearest first means only the two closest trapped speakers get a line.
        in.sort(Comparator.comparingDouble(e -> e.distanceToSqr(owner)));
        for (int i = 0; i < Math.min(2, in.size()); i++) {
            var e = in.get(i);
            // The delays are staggered, at 30 and 65 ticks, so the two lines don't overlap.
            // Aliveness is checked again when each line runs.
            Scheduler.later(30 + 35 * i, () -> {
                if (e.isAlive() && !Speech.quiet(e, 60)) react(e, "trapped", null, Component.empty(), 600, null);
            });
        }
    }

    /** Whoever just got closed inside {@code owner}'s domain. */
    private static List<LivingEntity> caught(LivingEntity owner) {
        var d = DomainManager.domainOf(owner);
        return d == null ? new ArrayList<>() : new ArrayList<>(DomainOpening.caughtList(d));
    }

    /** A player exorcised a wild cursed spirit; the first nearby watcher not fighting them comments. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Guard.accept("Reactions.onDeath", event, ev -> onDeathBody(ev));
    }

    private static void onDeathBody(LivingDeathEvent event) {
        var p = KillCredit.player(event.getSource());
        if (p == null || !(event.getEntity() instanceof CursedSpirit dead) || dead.isOwned()) return;
        for (var e : near(p, HEAR, true)) {
            // Units already targeting the killer are in the fight and stay quiet about the kill.
            if (e == dead || (e instanceof Mob m && m.getTarget() == p)) continue;
            if (Speech.quiet(e, 100) || !Speech.roomFor(e)) continue;
            if (react(e, "exorcise", null, Component.empty(), QUICK, p)) return;
        }
    }

    /** Watches for drawn cursed tools every tick; stares, fights and noticed situations twice a second. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Guard.accept("Reactions.onPlayerTick", event, ev -> onPlayerTickBody(ev));
    }

    private static void onPlayerTickBody(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator() || !p.isAlive()) return;
        var w = WATCH.computeIfAbsent(p.getUUID(), u -> new Watch());
        var hand = p.getMainHandItem();
        // The comparison is by item type, not by stack, so switching between two stacks of the
        // same tool doesn't trigger a new comment.
        if (hand.getItem() != w.held) {
            w.held = hand.getItem();
            if (Gear.isAnyCursedTool(hand)) drew(p, hand);
        }
        // The tick-based checks run on one tick in ten, offset to 3. Drawn weapons above are still
        // checked every tick.
        if (p.tickCount % 10 != 3) return; // ~2/s — plenty for "notice"
        long now = p.level().getGameTime();
        var near = near(p, HEAR, true);
        // Stare tracking is cleared when no one is near, so returning listeners start a fresh
        // stare.
        if (near.isEmpty()) { w.stared = -1; return; }
        stare(p, w, near, now);
        if (fighting(p)) { fight(p, near); }
        notice(p, SorcererManager.data(p), near);
    }

    // ── Drawing weapons ──

    /** Up to two nearby watchers comment on the cursed tool the player just drew. */
    private static void drew(ServerPlayer p, ItemStack tool) {
        var id = BuiltInRegistries.ITEM.getKey(tool.getItem()).getPath();
        var name = tool.getHoverName();
        int n = 0;
        for (var e : near(p, HEAR, true)) {
            if (Speech.quiet(e, 40)) continue;
            if (react(e, "weapon:" + id, Gear.isCursedTool(tool) ? "weapon" : "weapon_tool", name, QUICK, p)
                    && ++n >= 2) return;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the player's entry on logout keeps WATCH from growing with every player who
        // joins.
        WATCH.remove(event.getEntity().getUUID());
    }

    private static final class Watch {
        @Nullable Item held;
        int stared = -1;
        long since;
    }

    private static final Map<UUID, Watch> WATCH = new HashMap<>();

    // ── Staring ──

    private static void stare(ServerPlayer p, Watch w, List<LivingEntity> near, long now) {
        var eye = p.getEyePosition();
        var look = p.getLookAngle();
        LivingEntity best = null;
        // The dot product of two unit vectors is the cosine of the angle between them. 0.985 is
        // roughly cos(10°), so only a near-centred target counts, and the closest match to the
        // view wins.
        double bestDot = 0.985; // ~10 degrees — a stare, not a glance
        for (var e : near) {
            // 196 is 14 squared, so stares only count within 14 blocks, tighter than the HEAR
            // radius.
            if (e.distanceToSqr(p) > 196.0) continue;
            // The aim point sits a quarter of the body height above the box centre, toward the
            // head, so looking at the face counts.
            var to = e.getBoundingBox().getCenter().add(0, e.getBbHeight() * 0.25, 0).subtract(eye).normalize();
            double dot = to.dot(look);
            if (dot > bestDot) { bestDot = dot; best = e; }
        }
        // Entity ids identify the target across checks. Any change of target, or no target,
        // restarts the stare clock rather than carrying it over.
        if (best == null || best.getId() != w.stared) {
            w.stared = best == null ? -1 : best.getId();
            w.since = now; // a new target (or none) — the clock restarts
            return;
        }
        if (now - w.since < STARE_TICKS || Speech.quiet(best, 60)) return;
        // Pushing the start a million ticks ahead keeps the same look from speaking again. Looking
        // away or at someone else resets the clock in the branch above.
        if (react(best, "stare", null, Component.empty(), QUICK, p)) w.since = now + 1_000_000L; // one line per look
    }

    // ── Fighting ──

    /** Whether the player hit, or was hit by, a still-living mob within the last 60 ticks. */
    public static boolean fighting(ServerPlayer p) {
        var hit = p.getLastHurtMob();
        var by = p.getLastHurtByMob();
        return (hit != null && hit.isAlive() && p.tickCount - p.getLastHurtMobTimestamp() < 60)
                || (by != null && by.isAlive() && p.tickCount - p.getLastHurtByMobTimestamp() < 60);
    }

    private static void fight(ServerPlayer p, List<LivingEntity> near) {
        var hit = p.getLastHurtMob();
        var by = p.getLastHurtByMob();
        for (var e : near) {
            if (e == hit || e == by) continue;                     // they're already in it
            if (e instanceof Mob m && m.getTarget() == p) continue; // already targeting the player
            if (Speech.quiet(e, 200) || !Speech.roomFor(e)) continue;
            if (react(e, "fight", null, Component.empty(), QUICK, p)) return;
        }
    }

    // ── Your world, noticed ──

    private static void notice(ServerPlayer p, SorcererData d, List<LivingEntity> near) {
        var what = situations(p, d);
        if (what.isEmpty()) return;
        for (var e : near) {
            // Only units within the notice radius.
            if (e.distanceToSqr(p) > NOTICE * NOTICE) continue;
            if (Speech.quiet(e, 900) || !Speech.roomFor(e)) continue;
            for (var s : what) {
                // Sneaking is only noticed within 6 blocks (36 is 6 squared), and never by a unit
                // hunting the player.
                if (s.equals("sneaking") && (e.distanceToSqr(p) > 36 || e instanceof Mob m && m.getTarget() == p)) continue;
                // Situations are tried in the order situations() lists them. The first one that
                // speaks ends all noticing for this check.
                if (react(e, s, null, Component.empty(), SLOW, p)) return;
            }
        }
    }

    /** Which situations currently describe {@code p}'s condition. */
    public static List<String> situations(ServerPlayer p, SorcererData d) {
        var out = new ArrayList<String>();
        if (p.getMainHandItem().is(ModItems.SUKUNA_FINGER.get()) || p.getOffhandItem().is(ModItems.SUKUNA_FINGER.get())) {
            out.add("finger_held");
        }
        if (!CurseStorage.worn(p).isEmpty()
                || !p.level().getEntitiesOfClass(InventoryCursePet.class, p.getBoundingBox().inflate(12),
                c -> c.ownerPlayer() == p).isEmpty()) {
            out.add("inventory_curse");
        }
        // These tiers exclude each other: 12 or more fingers reports only "fingers_many".
        if (d.fingers() >= 12) out.add("fingers_many");
        else if (d.fingers() >= 5) out.add("fingers");
        if (d.awakened() && d.grade().atLeast(Grade.SPECIAL)) out.add("special_grade");
        if (d.awakened() && d.hasTechnique("six_eyes")) out.add("six_eyes");
        if (d.heavenly()) out.add("heavenly");
        if (p.getHealth() < p.getMaxHealth() * 0.3f) out.add("low_health");
        if (p.isCrouching()) out.add("sneaking");
        return out;
    }

    // ── Who hears you ──

    /** Voiced units {@code r} blocks around, optionally with a line of sight, nearest first. */
    static List<LivingEntity> near(ServerPlayer p, double r, boolean see) {
        var out = new ArrayList<>(p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(r),
                e -> e != p && (e instanceof SorcererNpc || e instanceof CursedSpirit)
                        && voices(e) != null && e.distanceToSqr(p) < r * r
                        && (!see || e.hasLineOfSight(p))));
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        return out;
    }

    private Reactions() {}
}
