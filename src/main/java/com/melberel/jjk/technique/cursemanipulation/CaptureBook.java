package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The curse manipulation user's book of captured spirits. Each caster keeps up to {@link #MAX} pages
 * in the extra tag of their sorcerer data. A page can be summoned out to fight, which costs CE by
 * {@link Grade} up front and a small upkeep every second; it can be dismissed back into the book,
 * keeping its health, or released for good.
 *
 * <p>A summoned spirit that dies is removed from the book. When the caster dies, every page that
 * is out is lost with its spirit.</p>
 */
public final class CaptureBook {
    private CaptureBook() {}

    public static final String KEY = "capture_book";
    static final String SEQ = "capture_seq";
    /** Cap on how many spirits the book holds. */
    public static final int MAX = 12;
    /** Persistent-data flag on a spirit summoned from the book. */
    public static final String SUMMON_TAG = "jjk_book_summon";
    /** Health an idle page regains per heal step. */
    static final float HEAL = 1.0F;
    /** Ticks between heal steps for idle pages. */
    static final int HEAL_EVERY = 40;
    /** Per-second upkeep as a share of the summon cost. */
    static final float UPKEEP = 0.03F;

    /** One book page. {@code out} means currently summoned; {@code seq} grows with each store
     *  or dismissal, so higher is newer. */
    public record Entry(String id, String type, String name, Grade grade, String kind,
                        boolean out, int color, int seq, float hp, float max) {
        /** Health as a 0..1 fraction. */
        public float health() { return max <= 0 ? 1 : Math.max(0, Math.min(1, hp / max)); }
    }

    /** Summoned spirits per owner: book id -> entity UUID. Held in memory only. */
    private static final Map<UUID, Map<String, UUID>> OUT = new HashMap<>();

    // ----------------------------------------------------- data (server & client)

    public static List<Entry> list(Player p) { return list(p.getData(ModAttachments.SORCERER)); }

    public static List<Entry> list(SorcererData d) {
        List<Entry> out = new ArrayList<>();
        ListTag list = d.extra().getListOrEmpty(KEY);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            Grade g;
            // An unknown or missing grade name falls back to grade 2 rather than failing the whole
            // list.
            try { g = Grade.valueOf(t.getStringOr("grade", Grade.GRADE_2.name())); }
            catch (IllegalArgumentException e) { g = Grade.GRADE_2; }
            out.add(new Entry(t.getStringOr("id", ""), t.getStringOr("type", ""),
                    t.getStringOr("name", "?"), g, t.getStringOr("kind", ""),
                    t.getBooleanOr("out", false), t.getIntOr("color", 0x6A4A8A),
                    t.getIntOr("seq", 0), t.getFloatOr("hp", 0), t.getFloatOr("max", 0)));
        }
        return out;
    }
    public static int indexOf(SorcererData d, String id) {
        List<Entry> es = list(d);
        for (int i = 0; i < es.size(); i++) if (es.get(i).id().equals(id)) return i;
        return -1;
    }

    /** The page <em>not</em> out with the highest {@code seq}. */
    @Nullable
    public static Entry newestIdle(SorcererData d) {
        Entry best = null;
        // Using >= means that of pages sharing a seq, the one later in book order wins.
        for (Entry e : list(d)) if (!e.out() && (best == null || e.seq() >= best.seq())) best = e;
        return best;
    }

    /** The first page not out, in book order. */
    @Nullable
    public static Entry topIdle(SorcererData d) {
        for (Entry e : list(d)) if (!e.out()) return e;
        return null;
    }

    // ------------------------------------------------------------------- rules

    /** CE/s upkeep one summoned spirit of grade {@code g} drains at max CE {@code maxCe}. */
    public static float upkeep(Grade g, float maxCe) { return summonCost(g, maxCe) * UPKEEP; }

    /** CE cost of pulling a spirit of grade {@code g} out to fight, as a share of the caster's
     *  max CE: the strongest grades cost most, a weak curse barely anything. */
    public static float summonCost(Grade g, float maxCe) {
        float share = switch (g) {
            case SPECIAL, SPECIAL_PLUS -> 0.95f;
            case GRADE_1 -> 0.60f;
            case SEMI_GRADE_1 -> 0.45f;
            case GRADE_2 -> 0.30f;
            case GRADE_3 -> 0.18f;
            case UNGRADED, GRADE_4 -> 0.10f;
        };
        return maxCe * share;
    }

    /** Next sequence number for this book, strictly increasing. */
    static int nextSeq(SorcererData d) {
        // The counter lives beside the pages in the same extra tag, so it keeps growing across
        // releases and never reuses a number.
        int n = d.extra().getIntOr(SEQ, 0) + 1;
        d.extra().putInt(SEQ, n);
        return n;
    }

    // --------------------------------------------------------------- capturing

    /** What the book will accept: a cursed spirit, a shikigami other than Mei's crows, or a boss mob. */
    public static boolean isCurse(Entity e) {
        if (e instanceof CursedSpirit) return true;
        if (e instanceof Shikigami s) return s.kind() != ShikigamiKind.MEI_CROW;
        return e instanceof Mob && isBoss(e);
    }

    /** True for an entity whose class lives in the mod's boss package. */
    static boolean isBoss(Entity e) {
        return e.getClass().getName().startsWith("com.melberel.jjk.entity.boss.");
    }

    /** True for something the book may take right now: a living curse not already being sealed,
     *  either unowned or owned by someone who is neither the caster nor allied with them. */
    public static boolean canCapture(LivingEntity caster, LivingEntity target) {
        if (!isCurse(target) || !target.isAlive() || CaptureSeal.isSealing(target)) return false;
        if (!Minions.hasOwner(target)) return true;
        LivingEntity owner = Minions.owner(target);
        return !caster.getUUID().equals(Minions.ownerId(target))
                && !Aim.isAlly(target, caster)
                && (owner == null || !Factions.allies(owner, caster));
    }
    /** The grade a captured entity is booked under. */
    static Grade gradeOf(LivingEntity e) {
        if (e instanceof CursedSpirit cs) return cs.kind().grade;
        if (e instanceof Shikigami s) return switch (s.kind()) {
            case MAHORAGA, RIKA -> Grade.SPECIAL;
            case DIVINE_DOG_TOTALITY, MAX_ELEPHANT, GREAT_SERPENT -> Grade.GRADE_1;
            default -> Grade.GRADE_2;
        };
        if (isBoss(e)) return Grade.SPECIAL;
        return Grade.GRADE_2;
    }

    /** True once {@link #MAX} spirits occupy the book. */
    static boolean isFull(LivingEntity caster) {
        return caster.hasData(ModAttachments.SORCERER)
                && caster.getData(ModAttachments.SORCERER).extra().getListOrEmpty(KEY).size() >= MAX;
    }

    /** Add a target to the book. Fails when the caster's book is full. */
    public static boolean store(LivingEntity caster, LivingEntity target) {
        return storeEntry(caster, describe(target));
    }
    public static CompoundTag describe(LivingEntity target) {
        CompoundTag t = new CompoundTag();
        t.putString("type", EntityType.getKey(target.getType()).toString());
        t.putString("name", target.getName().getString());
        t.putString("grade", gradeOf(target).name());
        String kind = target instanceof CursedSpirit cs ? cs.kind().name()
                : target instanceof Shikigami s ? s.kind().name() : "";
        t.putString("kind", kind);
        t.putInt("color", target instanceof CursedSpirit cs ? cs.kind().color
                : target instanceof Shikigami s ? s.kind().color : 0x6A4A8A);
        t.putFloat("max", target.getMaxHealth());
        t.putFloat("hp", target.getMaxHealth());   // a captured spirit enters at full health
        return t;
    }
    /** The book entry for a curse kind (idle, full health). */
    static CompoundTag describe(SpiritKind kind) {
        CompoundTag t = new CompoundTag();
        t.putString("type", EntityType.getKey(ModEntities.spirit(kind)).toString());
        t.putString("name", kind.displayName);
        t.putString("grade", kind.grade.name());
        t.putString("kind", kind.name());
        t.putInt("color", kind.color);
        t.putFloat("max", (float) kind.health);
        t.putFloat("hp", (float) kind.health);
        return t;
    }
    /** Move one page within the caster's book by {@code delta} slots, clamped to the book's ends. */
    public static boolean move(LivingEntity owner, String id, int delta) {
        if (!owner.hasData(ModAttachments.SORCERER) || delta == 0) return false;
        SorcererData d = owner.getData(ModAttachments.SORCERER);
        ListTag list = d.extra().getListOrEmpty(KEY);
        int i = indexOf(d, id);
        // The target slot is clamped to the book's ends, so a large delta moves the page to the
        // first or last slot; a move that ends where it started reports false.
        int j = Math.max(0, Math.min(list.size() - 1, i + delta));
        // The i < 0 check comes after the clamp but before any removal, so an unknown id leaves
        // the list untouched.
        if (i < 0 || i == j) return false;
        Tag t = list.remove(i);
        list.add(j, t);
        d.extra().put(KEY, list);
        changed(owner, d);
        return true;
    }
    /** Shuffle the whole book. */
    public static void shuffle(LivingEntity owner) {
        if (!owner.hasData(ModAttachments.SORCERER)) return;
        SorcererData d = owner.getData(ModAttachments.SORCERER);
        ListTag list = d.extra().getListOrEmpty(KEY);
        List<Tag> tags = new ArrayList<>(list);
        // The shuffle is seeded from the owner's random source so a single call gives one fixed
        // order.
        Collections.shuffle(tags, new Random(owner.getRandom().nextLong()));
        ListTag out = new ListTag();
        for (Tag t : tags) out.add(t);
        d.extra().put(KEY, out);
        changed(owner, d);
    }
    // --------------------------------------------------- per-player tick upkeep

    /** Runs once a second on the server: charges upkeep for summoned spirits, syncs their health
     *  into the book and slowly heals idle pages. If the upkeep can't be paid, the newest spirit
     *  out is dismissed. */
    static void tick(LivingEntity owner, SorcererData d) {
        // Runs only every 20th tick of the owner, so each pass accounts for one second; idle
        // healing then runs every HEAL_EVERY ticks, e.g. every 40 ticks gives 1.0 hp every two
        // seconds.
        if (owner.level().isClientSide() || owner.tickCount % 20 != 0) return;
        ListTag list = d.extra().getListOrEmpty(KEY);
        if (list.isEmpty()) return;
        boolean dirty = false;
        boolean heal = owner.tickCount % HEAL_EVERY == 0;
        float cost = 0;
        String newestOut = null;
        int newestSeq = Integer.MIN_VALUE;
        for (Tag t : list) {
            if (!(t instanceof CompoundTag c)) continue;
            String id = c.getStringOr("id", "");
            if (c.getBooleanOr("out", false)) {
                Grade g;
                try { g = Grade.valueOf(c.getStringOr("grade", Grade.GRADE_2.name())); }
                catch (IllegalArgumentException e) { g = Grade.GRADE_2; }
                LivingEntity mob = summoned(owner, id);
                // Technique-bearing curses draw on the owner's CE pool instead of paying upkeep.
                boolean onOwner = mob instanceof CursedSpirit cs && cs.kind().hasTechnique()
                        && Config.CURSE_TECHNIQUES_USE_OWNER_CE.get();
                if (onOwner) {
                    shareEnergy(owner, d, c, mob);
                } else {
                    cost += upkeep(g, d.maxCe());
                    // Ties go to the later page in book order, since the comparison is >=; onOwner
                    // spirits are never picked for dismissal here.
                    if (c.getIntOr("seq", 0) >= newestSeq) { newestSeq = c.getIntOr("seq", 0); newestOut = id; }
                }
                // The page's stored health is rewritten only when it differs from the live mob by
                // half a point or more, so small changes don't mark the book dirty and trigger a
                // client sync every second.
                if (mob != null && Math.abs(c.getFloatOr("hp", -1) - mob.getHealth()) >= 0.5f) {
                    c.putFloat("hp", mob.getHealth());
                    c.putFloat("max", mob.getMaxHealth());
                    dirty = true;
                }
            } else if (heal) {
                // In the book it can rest. Slowly.
                if (c.getFloatOr("max", 0) > 0 && c.getFloatOr("hp", 0) < c.getFloatOr("max", 0)) {
                    c.putFloat("hp", Math.min(c.getFloatOr("max", 0), c.getFloatOr("hp", 0) + HEAL));
                    dirty = true;
                }
            }
        }
        if (dirty) { d.extra().put(KEY, list); changed(owner, d); }

        // Infinite CE, creative players and mob casters pay no upkeep, but their spirits' health
        // is still synced above.
        boolean free = d.infiniteCe() || owner instanceof Player p && p.isCreative() || d.mob();
        // At most one spirit is dismissed per second when upkeep can't be paid, and nothing is
        // spent that second; if the shortfall continues, the next newest goes on the following
        // tick.
        if (cost > 0 && !free && !d.trySpend(cost) && newestOut != null) {
            JJK.devLog("[Capture] {} can't keep up {} CE/s - the newest curse out goes back",
                    owner.getName().getString(), cost);
            dismiss(owner, newestOut);
        }
    }
    /** Couple a technique-bearing summoned curse to its owner's CE pool (see
     *  {@link Config#CURSE_TECHNIQUES_USE_OWNER_CE}). What the curse spent since the last sync is
     *  charged to the owner, then the curse's CE is set to the owner's remaining pool, capped at its
     *  own max, and that level is recorded in the page for the next sync. */
    static void shareEnergy(LivingEntity owner, SorcererData d, CompoundTag c, LivingEntity mob) {
        if (!mob.hasData(ModAttachments.SORCERER)) return;
        SorcererData md = mob.getData(ModAttachments.SORCERER);
        boolean free = d.infiniteCe() || owner instanceof Player p && p.isCreative() || d.mob();
        // On the first sync after a summon there is no ce_sync yet, so last equals the curse's
        // current CE and nothing is charged.
        float last = c.getFloatOr("ce_sync", md.ce());
        float spent = last - md.ce();                  // what the curse spent since the last sync
        // The charge is clamped to what the owner has left, so the owner's pool can't be pushed
        // below zero by the curse's spending.
        if (spent > 0 && !free) d.trySpend(Math.min(spent, d.ce()));
        // The curse's CE is then pinned to the owner's remaining pool, capped by its own max; with
        // free owners it is simply refilled to max.
        float give = Math.min(md.maxCe(), free ? md.maxCe() : d.ce());
        md.setCe(give);
        c.putFloat("ce_sync", give);
    }

    /** Pay for a technique of a summoned curse out of its owner's pool. {@code share} is the
     *  fraction of the curse's summon cost the act is worth. Always succeeds when sharing is off,
     *  the mob wasn't summoned from a book, it has no owner with sorcerer data, or the owner has
     *  infinite CE, is in creative or is a mob. */
    public static boolean payForTechnique(LivingEntity mob, float share) {
        if (!Config.CURSE_TECHNIQUES_USE_OWNER_CE.get() || !mob.getPersistentData().getBooleanOr(SUMMON_TAG, false)) return true;
        LivingEntity owner = Minions.owner(mob);
        if (owner == null || !owner.hasData(ModAttachments.SORCERER)) return true;
        SorcererData d = owner.getData(ModAttachments.SORCERER);
        if (d.infiniteCe() || owner instanceof Player p && p.isCreative() || d.mob()) return true;
        // Entities that aren't cursed spirits are priced as grade 2. With maxCe 100 and a grade 1
        // curse, a share of 0.5 costs 100 * 0.60 * 0.5 = 30 CE.
        return d.trySpend(summonCost(mob instanceof CursedSpirit cs ? cs.kind().grade : Grade.GRADE_2, d.maxCe()) * share);
    }

    /** Store a raw entry {type,name,grade,kind,color,max,hp} into {@code caster}'s book, giving it
     *  a fresh id and the next {@link #nextSeq}. Fails without a type or when the book is full. */
    public static boolean storeEntry(LivingEntity caster, CompoundTag entry) {
        // A type is required because spawn falls back to looking up the entity type when the kind
        // doesn't match a spirit or shikigami.
        if (!caster.hasData(ModAttachments.SORCERER) || entry.getStringOr("type", "").isEmpty()) return false;
        SorcererData d = caster.getData(ModAttachments.SORCERER);
        ListTag list = d.extra().getListOrEmpty(KEY);
        // This is the same cap as isFull, checked again here so every way into the book respects
        // MAX.
        if (list.size() >= MAX) return false;
        // The caller's tag is copied so adding id and seq leaves the passed-in entry unchanged.
        CompoundTag t = entry.copy();
        // The id is the first eight characters of a random UUID; lookups use the first page with a
        // matching id.
        t.putString("id", UUID.randomUUID().toString().substring(0, 8));
        t.putInt("seq", nextSeq(d));
        list.add(t);
        d.extra().put(KEY, list);
        changed(caster, d);
        return true;
    }

    /** {@link #summon(LivingEntity, String)} by current book order. */
    public static boolean summon(LivingEntity owner, int idx) {
        String id = idAt(owner, idx);
        return id != null && summon(owner, id);
    }
    /** {@link #dismiss(LivingEntity, String)} by current book order. */
    public static boolean dismiss(LivingEntity owner, int idx) {
        String id = idAt(owner, idx);
        return id != null && dismiss(owner, id);
    }
    /** {@link #release(LivingEntity, String)} by current book order. */
    public static boolean release(LivingEntity owner, int idx) {
        String id = idAt(owner, idx);
        return id != null && release(owner, id);
    }
    @Nullable
    private static String idAt(LivingEntity owner, int idx) {
        if (!owner.hasData(ModAttachments.SORCERER)) return null;
        List<Entry> es = list(owner.getData(ModAttachments.SORCERER));
        return idx >= 0 && idx < es.size() ? es.get(idx).id() : null;
    }
    @Nullable
    private static Entry find(SorcererData d, String id) {
        for (Entry e : list(d)) if (e.id().equals(id)) return e;
        return null;
    }

    /** Pull the entry out into the world to fight (kept in the book). */
    public static boolean summon(LivingEntity owner, String id) {
        if (!(owner.level() instanceof ServerLevel level) || !owner.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = owner.getData(ModAttachments.SORCERER);
        Entry e = find(d, id);
        if (e == null) return false;
        // A page whose spirit is still alive and loaded can't be summoned twice; a stale OUT
        // mapping to a dead or unloaded mob doesn't block it.
        if (summoned(owner, e.id()) != null) return false;   // already out
        boolean free = owner instanceof Player p && p.isCreative();
        // Only creative players skip the summon cost here, unlike upkeep, which also lets infinite
        // CE and mob owners off.
        if (!free && !d.trySpend(summonCost(e.grade(), d.maxCe()))) {
            CurseManipulationTechnique.swirl(level, owner.position().add(0, 0.1, 0), Fx.UP, 0.6, 8, false);
            return false;
        }
        Vec3 look = owner.getLookAngle();
        Vec3 f = new Vec3(look.x, 0, look.z);
        // When the owner looks almost straight up or down the horizontal look vector is near zero,
        // so it falls back to +Z before normalizing.
        f = f.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : f.normalize();
        Vec3 at = owner.position().add(f.scale(3.0));
        LivingEntity mob = spawn(level, e, at, owner);
        if (mob == null) return false;
        mob.getPersistentData().putBoolean(SUMMON_TAG, true);
        // A spirit stored hurt comes back at its stored health fraction.
        if (e.max() > 0 && e.hp() > 0) mob.setHealth(Math.min(mob.getMaxHealth(), e.hp() * mob.getMaxHealth() / e.max()));

        // The OUT map lives only in memory, so onLogin clears the out flags that a restart would
        // leave without a live spirit.
        OUT.computeIfAbsent(owner.getUUID(), k -> new HashMap<>()).put(e.id(), mob.getUUID());
        setOut(d, e.id(), true);
        changed(owner, d);
        surfaceFx(level, at, mob, e.color());

        // The repeat runs every tick for at most four hours of ticks (4 * 60 * 60 * 20 = 288000);
        // keep returns false to end it sooner, and it does so once the OUT map no longer maps this
        // id to this mob's UUID.
        Scheduler.repeat(4 * 60 * 60 * 20, i -> keep(owner, e.id(), mob));
        return true;
    }

    /** Send a summoned spirit back inside the book. */
    public static boolean dismiss(LivingEntity owner, String id) {
        if (!owner.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = owner.getData(ModAttachments.SORCERER);
        Entry e = find(d, id);
        if (e == null) return false;
        LivingEntity mob = summoned(owner, e.id());
        setOut(d, e.id(), false);
        Map<String, UUID> m = OUT.get(owner.getUUID());
        if (m != null) m.remove(e.id());
        if (mob != null) {
            // Only a spirit that is actually present gets a new seq and its health saved;
            // otherwise the page is just marked idle.
            setSeq(d, e.id(), nextSeq(d));   // becomes the newest idle page
            setHealth(d, e.id(), mob.getHealth(), mob.getMaxHealth());
            backIntoBook(owner, mob, e);
        }
        changed(owner, d);
        // Returns false when the page was marked out but its spirit was gone, even though the page
        // is now idle.
        return mob != null;
    }

    /** Dismiss every summoned spirit. Returns the count. */
    public static int dismissAll(LivingEntity owner) {
        if (!owner.hasData(ModAttachments.SORCERER)) return 0;
        int n = 0;
        for (Entry e : list(owner.getData(ModAttachments.SORCERER))) {
            if (e.out() && dismiss(owner, e.id())) n++;
        }
        return n;
    }

    /** Remove an entry from the book for good, dismissing it first if it is out. Returns whether
     *  it was removed. */
    public static boolean release(LivingEntity owner, String id) {
        if (!owner.hasData(ModAttachments.SORCERER) || !(owner.level() instanceof ServerLevel level)) return false;
        SorcererData d = owner.getData(ModAttachments.SORCERER);
        Entry e = find(d, id);
        if (e == null) return false;
        // The page is dismissed first so a spirit that is out is sealed away rather than left in
        // the world after its page is gone.
        if (e.out()) dismiss(owner, id);
        ListTag list = d.extra().getListOrEmpty(KEY);
        boolean removed = list.removeIf(t -> t instanceof CompoundTag c && id.equals(c.getStringOr("id", "")));
        d.extra().put(KEY, list);
        changed(owner, d);
        JJK.devLog("[Capture] {} released {} ({}) for good: removed={} book={}",
                owner.getName().getString(), e.name(), id, removed, list(d).size());
        Vec3 at = owner.position().add(0, owner.getBbHeight() + 0.6, 0);
        CurseManipulationTechnique.swirl(level, at, Fx.UP, 1.2, 16, true);
        Fx.embers(level, at, e.color(), 16, 1.4);
        Fx.sound(level, at, SoundEvents.SOUL_ESCAPE.value(), 1.0f, 0.8f);
        return removed;
    }

    /** Remove an idle entry quietly, without effects. Entries that are out are left alone. */
    static boolean consume(LivingEntity owner, String id) {
        if (!owner.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = owner.getData(ModAttachments.SORCERER);
        ListTag list = d.extra().getListOrEmpty(KEY);
        // Pages that are out are never consumed, so a live spirit never loses its page this way.
        boolean removed = list.removeIf(t -> t instanceof CompoundTag c
                && id.equals(c.getStringOr("id", "")) && !c.getBooleanOr("out", false));
        d.extra().put(KEY, list);
        changed(owner, d);
        return removed;
    }

    /** The live summoned spirit for an entry, if it's out and loaded. */
    @Nullable
    public static LivingEntity summoned(LivingEntity owner, String id) {
        Map<String, UUID> m = OUT.get(owner.getUUID());
        if (m == null || !(owner.level() instanceof ServerLevel level)) return null;
        UUID u = m.get(id);
        // A UUID that resolves to a dead or non-living entity counts as not out.
        return u == null ? null : level.getEntity(u) instanceof LivingEntity le && le.isAlive() ? le : null;
    }

    /** Mark the book changed and push it to the owner's client right away if they are a connected player. */
    private static void changed(LivingEntity owner, SorcererData d) {
        d.markExtraChanged();
        // The connection is checked so no sync is sent for a player who isn't connected.
        if (owner instanceof ServerPlayer sp && sp.connection != null) SorcererManager.sync(sp);
    }
    private static void setOut(SorcererData d, String id, boolean out) {
        ListTag list = d.extra().getListOrEmpty(KEY);
        for (Tag t : list) if (t instanceof CompoundTag c && id.equals(c.getStringOr("id", ""))) c.putBoolean("out", out);
        d.extra().put(KEY, list);
        d.markExtraChanged();
    }
    private static void setHealth(SorcererData d, String id, float hp, float max) {
        for (Tag t : d.extra().getListOrEmpty(KEY)) if (t instanceof CompoundTag c && id.equals(c.getStringOr("id", ""))) {
            c.putFloat("hp", hp);
            c.putFloat("max", max);
        }
        d.markExtraChanged();
    }
    private static void setSeq(SorcererData d, String id, int seq) {
        for (Tag t : d.extra().getListOrEmpty(KEY)) if (t instanceof CompoundTag c && id.equals(c.getStringOr("id", ""))) c.putInt("seq", seq);
        d.markExtraChanged();
    }

    /** Spawn a fresh instance of the entry at {@code at} under {@code owner}: a cursed spirit by
     *  its kind, else a shikigami by its kind, else a plain entity of the stored type. */
    @Nullable
    private static LivingEntity spawn(ServerLevel level, Entry e, Vec3 at, LivingEntity owner) {
        if (!e.kind().isEmpty()) {
            try {
                SpiritKind k = SpiritKind.valueOf(e.kind());
                // The cast assumes every spirit kind's entity type creates a CursedSpirit.
                CursedSpirit cs = ModEntities.spirit(k).create(level, EntitySpawnReason.MOB_SUMMONED);
                if (cs != null) {
                    // Flying spirits appear 1.5 blocks above the spot so they don't start on the
                    // ground.
                    cs.setPos(at.x, at.y + (k.flying ? 1.5 : 0.0), at.z);
                    level.addFreshEntity(cs);
                    cs.setOwner(owner);
                    // A lifetime of 0 is set after adding the entity, alongside the owner.
                    cs.setLifetime(0);
                    return cs;
                }
            } catch (IllegalArgumentException ignored) { /* not a spirit - try shikigami */ }
            try {
                ShikigamiKind sk = ShikigamiKind.valueOf(e.kind());
                return Shikigami.summon(sk, level, owner, at, 0,
                        sk == ShikigamiKind.MAHORAGA ? TenShadowsTechnique.mahoragaBehavior() : null);
            } catch (IllegalArgumentException ignored) { /* not a shikigami either - plain recreation */ }
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(e.type())).orElse(null);
        if (type == null) return null;
        Entity ent = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (!(ent instanceof LivingEntity le)) return null;
        le.setPos(at.x, at.y, at.z);
        // For a plain recreated entity the owner is set before the entity is added to the level,
        // unlike the spirit path.
        Minions.setOwner(le, owner);
        level.addFreshEntity(le);
        return le;
    }

    // ---------------------------------------------------------- out-spirit upkeep

    /** Per-summoned-spirit timer: keeps plain mobs targeting sensibly and following the owner.
     *  When the spirit dies while the owner lives its page is removed; otherwise, if the spirit or
     *  owner is gone, the page is marked idle and the spirit discarded. Returns {@code false} to stop. */
    private static boolean keep(LivingEntity owner, String id, LivingEntity mob) {
        Map<String, UUID> m = OUT.get(owner.getUUID());
        // A dismissed, released or re-summoned page replaces or drops the OUT mapping, so an older
        // timer for the same id stops here instead of acting on a newer spirit.
        boolean tracked = m != null && mob.getUUID().equals(m.get(id));
        if (!tracked) return false;
        if (mob.isAlive() && owner.isAlive() && !owner.isRemoved() && owner.level() == mob.level()) {
            // Cursed spirits and shikigami aren't steered here; only other mobs are, and only
            // every fifth tick.
            if (!(mob instanceof CursedSpirit) && !(mob instanceof Shikigami) && mob instanceof Mob mb && mob.tickCount % 5 == 0) {
                Minions.updateTarget(mb);
                // The update may pick the owner, so that target is cleared.
                if (mb.getTarget() == owner) mb.setTarget(null);
                // Keep it near the owner: catch up from far away, walk back when idle and drifting.
                if (mob.tickCount % 20 == 0) Minions.catchUp(mb, 32.0 * Minions.roam());
                // With roam 1, a mob without a target walks back once it is more than 6 blocks
                // from its owner, and catches up from 32.
                if (mb.getTarget() == null && mb.distanceTo(owner) > 6.0 * Minions.roam()) mb.getNavigation().moveTo(owner, 1.2);
            }
            return true;
        }
        // The mapping is removed before the page is touched, so a later keep call for this spirit
        // stops at the tracked check above.
        m.remove(id);
        if (owner.hasData(ModAttachments.SORCERER)) {
            SorcererData d = owner.getData(ModAttachments.SORCERER);
            // A spirit killed in the field is gone from the book; anything else just returns it as idle.
            boolean died = mob.isDeadOrDying() || mob.getRemovalReason() == Entity.RemovalReason.KILLED;
            // If the owner is dead too, the page is only marked idle here; loseSummoned on the
            // owner's death decides which pages are lost.
            if (died && owner.isAlive()) {
                ListTag list = d.extra().getListOrEmpty(KEY);
                list.removeIf(t -> t instanceof CompoundTag c && id.equals(c.getStringOr("id", "")));
                d.extra().put(KEY, list);
                JJK.devLog("[Capture] {}'s summoned curse {} died - removed from the book", owner.getName().getString(), id);
            } else {
                setOut(d, id, false);
            }
            changed(owner, d);
        }
        // A spirit that outlived its owner or changed level is discarded so no ownerless summon
        // stays in the world.
        if (mob.isAlive()) mob.discard();
        return false;
    }

    // ------------------------------------------------------------ VFX (all server)

    /** Summon burst: swirl, ring, glow, ground kick and spill sound, scaled to the summoned body's width. */
    private static void surfaceFx(ServerLevel level, Vec3 at, LivingEntity mob, int color) {
        double r = Math.max(1.0, mob.getBbWidth() * 0.8);
        CurseManipulationTechnique.swirl(level, at.add(0, 0.12, 0), Fx.UP, r, 18, false);
        Fx.one(level, Fx.particle(FxKind.RING).color(0xC8B070).to(color)
                .size(0.2f, (float) r * 2.2f).life(14).flat(Fx.UP).easeOut().flash().build(),
                at.add(0, 0.1, 0), Vec3.ZERO);
        Fx.glow(level, at.add(0, mob.getBbHeight() * 0.5, 0), color, (float) r, 12);
        Feel.groundKick(level, at.add(0, 0.2, 0), 0x9A72C8, (float) Math.min(2.0, r));
        Sfx.play(level, at, CurseManipulationTechnique.SPILL, 1.2f);
    }

    /** Sound of a spirit being sealed back into the book. */
    static final Sfx.Cue SEAL = Sfx.cue("curse_capture_seal",
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.9f, 0.5f),
            Sfx.layer(SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.6f),
            Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 0.7f, 0.5f, 2),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.6f, 4));

    /** Seal the spirit back into the book: a closing ring and motes drawn to the caster's hand. */
    private static void backIntoBook(LivingEntity owner, LivingEntity mob, Entry e) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        Vec3 mid = mob.position().add(0, mob.getBbHeight() * 0.5, 0);
        Fx.one(level, Fx.particle(FxKind.RING).color(0x9A72C8).to(e.color())
                .size(mob.getBbWidth() + 1.0f, 0.1f).life(8).easeIn().build(), mid, Vec3.ZERO);
        Fx.line(level, Fx.particle(FxKind.MOTE).color(e.color()).to(0x9A72C8)
                .size(0.08f, 0.02f).life(12).attract(Aim.hand(owner, false)).glowing().build(),
                mid, Aim.hand(owner, false), 3, 0.0f);
        Sfx.play(level, mid, SEAL, 0.8f);
        mob.discard();
    }

    /** On the caster's death: every summoned spirit dissolves and its page is removed from the
     *  book; idle pages are kept. Returns how many pages were lost. */
    static int loseSummoned(LivingEntity dead) {
        if (!dead.hasData(ModAttachments.SORCERER)) return 0;
        SorcererData d = dead.getData(ModAttachments.SORCERER);
        // The owner's map is taken out of OUT first, so every keep timer for these spirits stops
        // at its tracked check.
        Map<String, UUID> m = OUT.remove(dead.getUUID());
        if (m != null && dead.level() instanceof ServerLevel level) {
            for (UUID u : m.values()) {
                if (level.getEntity(u) instanceof LivingEntity le && le.isAlive()) {
                    Fx.spawn(level, ParticleTypes.SQUID_INK,
                            le.position().add(0, le.getBbHeight() * 0.5, 0), 14, le.getBbWidth() * 0.5, 0.05);
                    le.discard();
                }
            }
        }
        // Pages that were out are lost with their spirits.
        ListTag list = d.extra().getListOrEmpty(KEY);
        int before = list.size();
        // Pages are lost by their out flag, not by whether a live spirit was found, so a page
        // marked out with an unloaded spirit is lost too.
        list.removeIf(t -> t instanceof CompoundTag c && c.getBooleanOr("out", false));
        int lost = before - list.size();
        if (lost > 0) { d.extra().put(KEY, list); d.markExtraChanged(); }
        if (before > 0) JJK.devLog("[Capture] {} died: {} summoned curse(s) lost, {} kept in the book",
                dead.getName().getString(), lost, list.size());
        return lost;
    }

    /** True when a player's summoned spirit is hit by a different player of an allied faction,
     *  with the attacker resolved to the principal behind it. */
    public static boolean factionSafe(LivingEntity summon, @Nullable Entity attacker) {
        LivingEntity owner = Minions.owner(summon);
        LivingEntity who = NpcRelations.principal(attacker);
        // Only player-owned summons hit by a different player are covered; mobs, non-players and
        // the owner's own hits are never cancelled here.
        if (!(owner instanceof Player) || !(who instanceof Player) || who == owner) return false;
        return Factions.allies(owner, who);
    }

    @EventBusSubscriber(modid = "jjk")
    public static final class Events {
        private Events() {}

        // Death of the caster takes their summoned spirits with them.
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent ev) {
            Guard.accept("CaptureBook.onDeath", ev, e -> {
                LivingEntity dead = e.getEntity();
                if (dead.level().isClientSide() || !dead.hasData(ModAttachments.SORCERER)) return;
                SorcererData d = dead.getData(ModAttachments.SORCERER);
                // Casters without the technique and with an empty book are skipped.
                if (!d.hasTechnique("curse_manipulation") && d.extra().getListOrEmpty(KEY).isEmpty()) return;
                loseSummoned(dead);
                CurseManipulationTechnique.loseReleased(dead);
            });
        }
        // Book summons take no damage from players allied with their owner.
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onIncomingDamage(LivingIncomingDamageEvent ev) {
            LivingEntity victim = ev.getEntity();
            // The highest priority lets the cancel happen before other handlers react to the
            // damage.
            if (victim.level().isClientSide() || !victim.getPersistentData().getBooleanOr(SUMMON_TAG, false)) return;
            if (factionSafe(victim, ev.getSource().getEntity())) ev.setCanceled(true);
        }

        // Nothing is out after a login, so clear stale out flags.
        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent ev) {
            if (!(ev.getEntity() instanceof ServerPlayer sp)) return;
            SorcererData d = sp.getData(ModAttachments.SORCERER);
            // Every out flag is cleared at login, since no summoned spirit survives in the
            // in-memory OUT map.
            for (Entry e : list(d)) if (e.out()) setOut(d, e.id(), false);
        }
    }
}
