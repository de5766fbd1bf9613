package com.melberel.jjk.sorcerer;

import com.mojang.serialization.MapCodec;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.copy.RikaTechnique;
import com.melberel.jjk.technique.vessel.VesselTechnique;
import com.melberel.jjk.vow.Vows;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/** Sorcerer profile, persisted and synced. */
public class SorcererData {
    public static final int SLOTS = 4;
    public static final int PRESETS = 3;

    private boolean awakened;
    private boolean curseWorn;
    private long awakenAt = -1;

    private Side side = Side.SORCERER;
    /** Whether the sorcerer/curse-user choice has been made; legacy awakened data counts as chosen. */
    private boolean sideChosen;

    /** Equipped technique ids; the first registered one is the primary technique. */
    private final List<String> techniques = new ArrayList<>();

    private boolean heavenly;
    private boolean mob;
    private final Set<String> traits = new LinkedHashSet<>();

    private int level = 1;
    private float xp;
    private float ce = 100;

    private boolean rct;
    private boolean domain;
    private boolean flightUnlock;
    private boolean allUnlocked;
    private boolean infiniteCe;
    private String domainTech = "";
    private int mastery;
    private int blackFlashes;
    private int exorcised;
    private int fingers;
    private int nearDeaths;
    private final Map<String, Integer> domainCds = new HashMap<>();
    private final Map<String, Integer> domainCdMax = new HashMap<>();
    private int burnout;

    private final Map<String, Integer> cooldowns = new HashMap<>();
    private final Map<String, Integer> maxCooldowns = new HashMap<>();
    private final Set<String> toggles = new LinkedHashSet<>();

    /** presets[p][s] = stored MoveRef key ("<tech>/<move>") or "" for empty. */
    private final String[][] presets = new String[PRESETS][SLOTS];
    /** Every unlocked ability key ever slotted — autofill skips these, so a removed ability stays removed. */
    private final Set<String> offered = new LinkedHashSet<>();
    private int preset;
    /** How many presets are unlocked (1 to PRESETS). */
    private int presetCount = 1;

    private boolean flightEnabled;
    /** Free-form extra data (persisted and synced). */
    private CompoundTag extra = new CompoundTag();

    // ---- Live state, written only for sync ----
    private boolean rctActive;
    private int flightMode;
    private int stun;
    private String charging = "";
    private int chargeTicks, chargeMax = 1;
    private int chargeMin;
    private int chargeRate = 1;
    private boolean domainActive;
    private int domainLeft;
    private float blackFlashChance;
    private int bfReady;
    private float infMeter = -1;
    private int infState;
    public static final int INF_UP = 0, INF_SHATTERED = 1, INF_LOW_CE = 2;
    private float intensity;
    /** Key of the move currently being sustained ("" = not sustaining). */
    private String sustaining = "";
    /** Channel key as last synced; shown when no move is held locally. */
    private String channelShown = "";
    public int age;
    /** The move currently held; takes precedence over the synced channel key. */
    @Nullable public MoveRef held;
    public int channelTicks;
    /** Ticks before intensity starts to decay. */
    public int intensityHold;
    /** CE cost accumulated as food while a vow pays in food. */
    public float vowFood;
    public boolean vowStarving;
    /** Total CE or food spent, for grade challenges. */
    public float vowSpent;
    private boolean dirty = true;
    // ---- smooth charge bar: the client holds its own clock and projects the ticks ----
    private static long clientTicks, clientTickNanos;
    private float syncedAt = -1;
    private static final float MAX_CHARGE_LEAD = 8.0F;
    public static final MapCodec<SorcererData> CODEC = CompoundTag.CODEC.fieldOf("sorcerer")
            .xmap(SorcererData::fromTag, d -> d.toTag(false));
    public static final StreamCodec<ByteBuf, SorcererData> STREAM_CODEC = ByteBufCodecs.TRUSTED_COMPOUND_TAG.map(SorcererData::fromTag,
            d -> d.toTag(true));
    private static final String TJ_AUTO = "tj_auto/";
    public static final int LEVEL_SCALE = 2;
    public static final String SHOWN_GRADE = "b7_shown_grade";

    public SorcererData() {
        for (String[] p : presets) Arrays.fill(p, "");
    }

    private String[] loadout() {
        return presets[preset];
    }

    private static ListTag strings(Iterable<String> values) {
        ListTag l = new ListTag();
        for (String s : values) l.add(StringTag.valueOf(s));
        return l;
    }

    private static void readStrings(ListTag l, Collection<String> into) {
        for (int i = 0; i < l.size(); i++) {
            String s = l.getStringOr(i, "");
            if (!s.isEmpty()) into.add(s);
        }
    }

    public CompoundTag toTag(boolean forSync) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("awakened", awakened);
        t.putLong("awaken_at", awakenAt);
        t.putString("side", side.id);
        t.putBoolean("side_chosen", sideChosen);
        t.put("techniques", strings(techniques));
        t.putBoolean("heavenly", heavenly);
        t.putBoolean("curse_worn", curseWorn);
        t.putBoolean("mob", mob);
        t.put("traits", strings(traits));
        t.putInt("level", level);
        t.putInt("lv_scale", LEVEL_SCALE);
        t.putFloat("xp", xp);
        t.putFloat("ce", ce);
        t.putBoolean("rct", rct);
        t.putBoolean("domain", domain);
        t.putBoolean("flight_unlock", flightUnlock);
        t.putBoolean("all_unlocked", allUnlocked);
        t.putBoolean("infinite_ce", infiniteCe);
        t.putString("domain_tech", domainTech);
        t.putInt("mastery", mastery);
        t.putInt("black_flashes", blackFlashes);
        t.putInt("exorcised", exorcised);
        t.putInt("fingers", fingers);
        t.putInt("near_deaths", nearDeaths);
        t.put("domain_cds", mapTag(domainCds));
        t.put("domain_cd_maxes", mapTag(domainCdMax));
        t.putInt("burnout", burnout);
        t.put("cooldowns", mapTag(cooldowns));
        t.put("max_cooldowns", mapTag(maxCooldowns));
        t.put("toggles", strings(toggles));
        for (int p = 0; p < PRESETS; p++) t.put("loadout" + p, strings(Arrays.asList(presets[p])));
        t.putInt("preset", preset);
        t.putInt("preset_count", presetCount);
        t.put("offered", strings(offered));
        t.putBoolean("flight", flightEnabled);
        // The save path copies extra so the written tag does not share mutable state with this
        // live object. Sync sends the live tag, because it is encoded at once.
        t.put("extra", forSync ? extra : extra.copy());
        if (forSync) {
            t.putBoolean("rct_active", rctActive);
            t.putInt("flight_mode", flightMode);
            t.putInt("stun", stun);
            t.putString("charging", charging);
            t.putInt("charge_ticks", chargeTicks);
            t.putInt("charge_max", chargeMax);
            t.putInt("charge_min", chargeMin);
            t.putInt("charge_rate", chargeRate);
            t.putBoolean("domain_active", domainActive);
            t.putInt("domain_left", domainLeft);
            t.putFloat("bf_chance", blackFlashChance);
            t.putInt("bf_ready", bfReady);
            t.putFloat("inf_meter", infMeter);
            t.putInt("inf_state", infState);
            t.putFloat("intensity", intensity);
            t.putString("sustaining", sustaining);
            t.putString("channeling", channeling());
        }
        return t;
    }

    public static SorcererData fromTag(CompoundTag t) {
        SorcererData d = new SorcererData();
        d.awakened = t.getBooleanOr("awakened", false);
        d.awakenAt = t.getLongOr("awaken_at", -1);
        d.side = Side.byId(t.getStringOr("side", "sorcerer"));
        // If side_chosen is absent, an older save that was already awakened counts as having
        // chosen.
        d.sideChosen = t.getBooleanOr("side_chosen", d.awakened); // legacy: awakened ⇒ chose
        readStrings(t.getListOrEmpty("techniques"), d.techniques);
        // Migrate the single-technique save format.
        String legacy = t.getStringOr("technique", "");
        if (d.techniques.isEmpty() && !legacy.isEmpty()) d.techniques.add(legacy);
        d.heavenly = t.getBooleanOr("heavenly", false);
        d.curseWorn = t.getBooleanOr("curse_worn", false);
        d.mob = t.getBooleanOr("mob", false);
        // Old-scale data: "construction" is dropped for mobs and becomes "straw_doll" for players.
        if (t.getIntOr("lv_scale", 1) < LEVEL_SCALE) {
            if (d.mob) d.techniques.remove("construction");
            else d.techniques.replaceAll(id -> id.equals("construction") ? "straw_doll" : id);
        }
        readStrings(t.getListOrEmpty("traits"), d.traits);
        d.level = Math.max(1, t.getIntOr("level", 1));
        boolean oldScale = t.getIntOr("lv_scale", 1) < LEVEL_SCALE;
        // Only players that had progressed get their level converted; mob levels stay on the old
        // scale, and notch() converts them when read.
        if (oldScale && !d.mob && (d.awakened || d.level > 1))
            d.level = Progression.fromLegacy(d.level);
        // Old-scale data awakened with neither a technique nor a heavenly body counts as not awakened.
        if (oldScale && d.awakened && !d.mob && !d.heavenly && d.techniques.isEmpty())
            d.awakened = false;
        d.xp = t.getFloatOr("xp", 0);
        d.ce = t.getFloatOr("ce", 100);
        d.rct = t.getBooleanOr("rct", false);
        d.domain = t.getBooleanOr("domain", false);
        d.flightUnlock = t.getBooleanOr("flight_unlock", false);
        d.allUnlocked = t.getBooleanOr("all_unlocked", false);
        d.infiniteCe = t.getBooleanOr("infinite_ce", false);
        d.domainTech = t.getStringOr("domain_tech", "");
        d.mastery = t.getIntOr("mastery", 0);
        d.blackFlashes = t.getIntOr("black_flashes", 0);
        d.exorcised = t.getIntOr("exorcised", 0);
        d.fingers = t.getIntOr("fingers", 0);
        d.nearDeaths = t.getIntOr("near_deaths", 0);
        readMap(t.getCompoundOrEmpty("domain_cds"), d.domainCds);
        readMap(t.getCompoundOrEmpty("domain_cd_maxes"), d.domainCdMax);
        d.burnout = t.getIntOr("burnout", 0);
        readMap(t.getCompoundOrEmpty("cooldowns"), d.cooldowns);
        readMap(t.getCompoundOrEmpty("max_cooldowns"), d.maxCooldowns);
        readStrings(t.getListOrEmpty("toggles"), d.toggles);
        for (int p = 0; p < PRESETS; p++) {
            // An older save kept one list named "loadout"; it is read into preset 0 only when
            // "loadout0" is absent.
            ListTag lo = t.getListOrEmpty(p == 0 && !t.contains("loadout0") ? "loadout" : "loadout" + p);
            for (int i = 0; i < SLOTS && i < lo.size(); i++) d.presets[p][i] = lo.getStringOr(i, "");
        }
        d.extra = t.getCompoundOrEmpty("extra").copy();
        // This must run before preset migration, so presets whose only moves were retired count as
        // empty and get packed away.
        d.dropRetiredMoves(); // cleanup rules before preset migration so emptiness means empty
        // floorMod keeps a corrupt or negative stored index within 0..PRESETS-1; for example, -1
        // becomes 2.
        d.preset = Math.floorMod(t.getIntOr("preset", 0), PRESETS);
        if (t.contains("preset_count")) {
            d.presetCount = Math.max(1, Math.min(PRESETS, t.getIntOr("preset_count", 1)));
            // The active preset is clamped so it never points past the unlocked presets.
            d.preset = Math.min(d.preset, d.presetCount - 1);
        } else {
            d.migratePresets();
        }
        readStrings(t.getListOrEmpty("offered"), d.offered);
        d.flightEnabled = t.getBooleanOr("flight", false);
        d.rctActive = t.getBooleanOr("rct_active", false);
        d.flightMode = t.getIntOr("flight_mode", 0);
        d.stun = t.getIntOr("stun", 0);
        d.charging = t.getStringOr("charging", "");
        d.chargeTicks = t.getIntOr("charge_ticks", 0);
        d.chargeMax = Math.max(1, t.getIntOr("charge_max", 1));
        d.chargeMin = t.getIntOr("charge_min", 0);
        d.chargeRate = Math.max(1, t.getIntOr("charge_rate", 1));
        // Only sync packets carry charge_ticks, so only client copies get a sync timestamp; server
        // copies keep syncedAt at -1 and never project stun, charge or cooldowns.
        if (t.contains("charge_ticks")) d.syncedAt = clientNow();
        d.domainActive = t.getBooleanOr("domain_active", false);
        d.domainLeft = t.getIntOr("domain_left", 0);
        d.blackFlashChance = t.getFloatOr("bf_chance", 0);
        d.bfReady = t.getIntOr("bf_ready", 0);
        d.infMeter = t.getFloatOr("inf_meter", -1);
        d.infState = t.getIntOr("inf_state", 0);
        d.intensity = t.getFloatOr("intensity", 0);
        d.sustaining = t.getStringOr("sustaining", "");
        d.channelShown = t.getStringOr("channeling", "");
        // Migrate the old single domain cooldown to the current domain (per-domain maps exist now).
        int oldCd = t.getIntOr("domain_cd", 0);
        // A positive single domain_cd from an older save goes to the current domain, but only when
        // the per-domain map is still empty.
        if (oldCd > 0 && d.domainCds.isEmpty()) d.setDomainCooldown(oldCd);
        return d;
    }

    private static CompoundTag mapTag(Map<String, Integer> map) {
        CompoundTag t = new CompoundTag();
        map.forEach((k, v) -> {
            // Zero or negative timers are dropped on write, so a finished cooldown never lingers
            // in the save or the packet.
            if (v > 0) t.putInt(k, v); // only live timers
        });
        return t;
    }

    private static void readMap(CompoundTag t, Map<String, Integer> into) {
        for (String k : t.keySet()) into.put(k, t.getIntOr(k, 0));
    }

    public boolean awakened() {
        return awakened;
    }

    public void setAwakened(boolean v) {
        awakened = v;
        dirty = true;
    }

    /** The chosen side. Defaults to SORCERER. */
    public Side side() {
        return side;
    }

    public void setSide(Side s) {
        side = s == null ? Side.SORCERER : s;
        sideChosen = true; // making the choice ends the question for good
        dirty = true;
    }

    /** True once the sorcerer/curse-user choice has been made. */
    public boolean sideChosen() {
        return sideChosen;
    }

    public void setSideChosen(boolean v) {
        sideChosen = v;
        dirty = true;
    }

    public long awakenAt() {
        return awakenAt;
    }

    public void setAwakenAt(long tick) {
        awakenAt = tick;
        dirty = true;
    }

    /** 1-based in-world day the player awakened, or -1 if never awakened. */
    public long awakenDay() {
        // A day is 24000 ticks; for example, awakenAt 50000 is day 3.
        return awakenAt < 0 ? -1 : awakenAt / 24000L + 1;
    }

    public List<String> techniqueIds() {
        return techniques;
    }

    public List<CursedTechnique> techniques() {
        List<CursedTechnique> list = new ArrayList<>();
        for (String id : techniques) {
            CursedTechnique t = TechniqueRegistry.get(id);
            if (t != null) list.add(t);
        }
        return list;
    }

    public boolean hasTechnique() {
        int n = techniques.size();
        for (int i = 0; i < n; i++) if (TechniqueRegistry.get(techniques.get(i)) != null) return true;
        return false;
    }

    public boolean hasTechnique(String id) {
        return techniques.contains(id)
            || heavenly && !mob && "heavenly".equals(id)
            || awakened && "taijutsu".equals(id)
            || !mob && "inventory_curse".equals(id)
            || "rika".equals(id) && RikaTechnique.worn(this)
            || vesselSet() != null && vesselSet().id().equals(id);
    }

    /** Techniques whose moves are usable: the equipped ones plus the implicit hidden ones
     *  (heavenly body, taijutsu, inventory curse, vessel set, Rika). */
    public List<CursedTechnique> moveTechniques() {
        List<CursedTechnique> list = techniques();
        if (heavenly && !mob) {
            CursedTechnique hr = TechniqueRegistry.hidden("heavenly");
            if (hr != null) list.add(hr);
        }
        if (awakened) {
            CursedTechnique tj = TechniqueRegistry.hidden("taijutsu");
            if (tj != null) list.add(tj);
        }
        if (curseWorn && !mob) {
            CursedTechnique ic = TechniqueRegistry.hidden("inventory_curse");
            if (ic != null) list.add(ic);
        }
        CursedTechnique vs = vesselSet();
        if (vs != null) list.add(vs);
        if (RikaTechnique.worn(this)) {
            CursedTechnique rk = TechniqueRegistry.hidden("rika");
            if (rk != null) list.add(rk);
        }
        return list;
    }

    /** Vessel move set for awakened holders without a heavenly body, if any. */
    @Nullable
    public CursedTechnique vesselSet() {
        return awakened && !heavenly ? VesselTechnique.of(this) : null;
    }

    /** First equipped technique that is registered. */
    @Nullable
    public CursedTechnique technique() {
        int n = techniques.size();
        for (int i = 0; i < n; i++) {
            CursedTechnique t = TechniqueRegistry.get(techniques.get(i));
            if (t != null) return t;
        }
        return null;
    }

    /** Effect colour: gold for heavenly body, else the primary technique's, else a default. */
    public int color() {
        CursedTechnique t = technique();
        // A heavenly body overrides the technique colour even when a technique is equipped.
        return heavenly ? 0xC8B090 : t == null ? 0xB8C4D6 : t.color();
    }

    /**
     * Changing techniques resets cooldowns, toggles, charge, presets, offered and domain choice,
     * because the old keys may not exist in the new set.
     */
    public void setTechniques(List<String> ids) {
        techniques.clear();
        techniques.addAll(ids);
        cooldowns.clear();
        maxCooldowns.clear();
        toggles.clear();
        charging = "";
        held = null;
        for (String[] p : presets) Arrays.fill(p, "");
        offered.clear();
        preset = 0;
        domainTech = "";
        dirty = true;
    }

    public boolean heavenly() {
        return heavenly;
    }

    public void setHeavenly(boolean v) {
        heavenly = v;
        dirty = true;
    }

    public boolean curseWorn() {
        return curseWorn;
    }

    public void setCurseWorn(boolean v) {
        if (curseWorn != v) {
            curseWorn = v;
            dirty = true;
        }
    }

    public boolean mob() {
        return mob;
    }

    public void setMob(boolean v) {
        mob = v;
        dirty = true;
    }

    public Set<String> traits() {
        return traits;
    }

    public boolean has(Trait trait) {
        return Vows.trait(this, trait, traits.contains(trait.id));
    }

    public void setTraits(Iterable<Trait> newTraits) {
        traits.clear();
        for (Trait t : newTraits) traits.add(t.id);
        dirty = true;
    }

    public void addTrait(Trait t) {
        if (traits.add(t.id)) dirty = true;
    }

    public void removeTrait(Trait t) {
        if (traits.remove(t.id)) dirty = true;
    }

    /** Free-form extra data (persisted and synced). */
    public CompoundTag extra() {
        return extra;
    }

    public void markExtraChanged() {
        dirty = true;
    }

    public int preset() {
        return preset;
    }

    public void setPreset(int p) {
        // The index wraps modulo presetCount, so cycling past the last unlocked preset returns to
        // 0.
        preset = Math.floorMod(p, presetCount); // only unlocked presets are reachable
        dirty = true;
    }

    /** How many presets are unlocked (1-3). Players start with one. */
    public int presetCount() {
        return presetCount;
    }

    /** Unlock the next preset slot; returns its index, or -1 if all are already open. */
    public int addPreset() {
        if (presetCount >= PRESETS) return -1;
        Arrays.fill(presets[presetCount], "");
        presetCount++;
        dirty = true;
        return presetCount - 1;
    }

    /** Remove a preset (never the last one); loadouts after it shift down, the active
     *  selection follows its loadout. Returns whether it removed. */
    public boolean removePreset(int p) {
        if (presetCount <= 1 || p < 0 || p >= presetCount) return false;
        // Rows are cloned rather than aliased, so two preset indices never share one array that
        // later edits would change together.
        for (int i = p; i < presetCount - 1; i++) presets[i] = presets[i + 1].clone();
        Arrays.fill(presets[presetCount - 1], "");
        presetCount--;
        // The active preset follows its own loadout when a lower one is removed; if the removed
        // preset was the active one, the clamp below picks the next one or the new last one.
        if (preset > p) preset--;
        preset = Math.min(preset, presetCount - 1);
        dirty = true;
        return true;
    }

    /** Does preset p hold any ability? */
    public boolean presetUsed(int p) {
        if (p < 0 || p >= PRESETS) return false;
        for (String s : presets[p]) if (!s.isEmpty()) return true;
        return false;
    }

    /** One-time migration for data without explicit preset counts: packs used presets into
     *  the low slots in order and unlocks only as many as were in use. */
    private void migratePresets() {
        String[][] kept = new String[PRESETS][];
        int n = 0;
        int newActive = 0;
        for (int p = 0; p < PRESETS; p++) {
            if (presetUsed(p)) {
                // The active preset keeps its loadout after packing; if the active preset was
                // empty, the first used one becomes active.
                if (p == preset) newActive = n;
                kept[n++] = presets[p].clone();
            }
        }
        for (int p = 0; p < PRESETS; p++) {
            if (p < n) presets[p] = kept[p];
            else Arrays.fill(presets[p], "");
        }
        // Data with no used presets still unlocks one preset, so preset 0 stays valid.
        presetCount = Math.max(1, n); // always at least one preset
        preset = n == 0 ? 0 : newActive;
        dirty = true;
    }

    @Nullable
    public MoveRef slot(int i) {
        return i < 0 || i >= SLOTS ? null : MoveRef.parse(loadout()[i]);
    }

    @Nullable
    public MoveRef slot(int preset, int i) {
        return i < 0 || i >= SLOTS || preset < 0 || preset >= presetCount
            ? null
            : MoveRef.parse(presets[preset][i]);
    }

    public void setSlot(int i, @Nullable MoveRef ref) {
        setSlot(preset, i, ref);
    }

    public void setSlot(int preset, int i, @Nullable MoveRef ref) {
        if (i < 0 || i >= SLOTS) return;
        // floorMod lets this write to any of the PRESETS rows, even ones past presetCount, unlike
        // slot(preset, i), which only reads unlocked rows.
        String[] loadout = presets[Math.floorMod(preset, PRESETS)];
        String key = ref == null ? "" : ref.key();
        // A move sits in at most one slot per preset: equipping it here clears any other slot in
        // the same loadout that holds it.
        if (!key.isEmpty()) for (int j = 0; j < SLOTS; j++)
            if (key.equals(loadout[j])) loadout[j] = "";
        loadout[i] = key;
        dirty = true;
    }

    /** Purge a technique's moves from every preset and from the offered set. */
    public void unslotTechnique(String tech) {
        String prefix = tech + "/";
        for (String[] loadout : presets)
            for (int i = 0; i < SLOTS; i++)
                if (loadout[i].startsWith(prefix)) loadout[i] = "";
        offered.removeIf(k -> k.startsWith(prefix));
        dirty = true;
    }

    public List<MoveRef> allMoves() {
        List<MoveRef> list = new ArrayList<>();
        for (CursedTechnique t : moveTechniques())
            for (Move m : t.moves()) list.add(MoveRef.of(t, m));
        return list;
    }

    /** Whether a move is unlocked. Domain expansion and reverse cursed technique
     *  follow their own gates. */
    public boolean unlocked(Move m) {
        if (m.isDomainExpansion()) return domainUnlocked();
        if (m.isReverseCursed()) return rctUnlocked();
        // Mobs gate moves on the move's own unlock grade, while players use the Progression
        // mapping.
        return allUnlocked || grade().atLeast(mob ? m.unlock() : Progression.unlockGrade(m))
            // mobs shown as SPECIAL_PLUS unlock SPECIAL_PLUS moves
            || mob && m.unlock() == Grade.SPECIAL_PLUS && displayGrade() == Grade.SPECIAL_PLUS;
    }

    public Grade unlockGrade(Move m) {
        if (m.isReverseCursed()) return Progression.rctGrade(this);
        if (m.isDomainExpansion()) return domainGrade();
        return mob ? m.unlock() : Progression.unlockGrade(m);
    }

    /** Drop unlocked-but-unslotted moves into the first free preset slots, once each. */
    public void fillEmptySlots() {
        dropRetiredMoves();
        // Each unlocked move is offered once. After it enters offered it is never auto-slotted
        // again, so a move the user removed stays removed.
        move: for (MoveRef ref : allMoves()) {
            Move m = ref.resolve();
            if (m == null || !unlocked(m) || offered.contains(ref.key())) continue;
            if ("flaunt".equals(ref.move())) continue; // retired, never auto-slotted
            // Already equipped somewhere: just remember it as offered.
            for (String[] loadout : presets)
                for (String s : loadout)
                    if (ref.key().equals(s)) { offered.add(ref.key()); continue move; }
            boolean martial = "taijutsu".equals(ref.tech());
            // Heavenly bodies get no auto-slotted taijutsu.
            if (martial && heavenly) continue;
            for (int p = 0; p < presetCount; p++) {
                String[] loadout = presets[p];
                for (int i = 0; i < SLOTS; i++) {
                    if (loadout[i].isEmpty()) {
                        loadout[i] = ref.key();
                        offered.add(ref.key());
                        // Taijutsu placed automatically is flagged in extra, so only these entries
                        // can later be evicted to make room for other moves.
                        if (martial) extra.putBoolean("tj_auto/" + ref.key(), true);
                        dirty = true;
                        continue move;
                    }
                }
            }
            if (martial) continue; // taijutsu never evicts another entry
            // All presets full — evict an auto-slotted taijutsu entry for the new move.
            for (int p = 0; p < presetCount; p++) {
                String[] loadout = presets[p];
                // The scan runs from the last slot backwards, so the rightmost auto taijutsu entry
                // in the lowest preset is evicted first.
                for (int i = SLOTS - 1; i >= 0; i--) {
                    MoveRef held = MoveRef.parse(loadout[i]);
                    if (held != null && "taijutsu".equals(held.tech())
                            && extra.getBooleanOr("tj_auto/" + held.key(), false)) {
                        loadout[i] = ref.key();
                        offered.add(ref.key());
                        extra.remove("tj_auto/" + held.key());
                        dirty = true;
                        continue move;
                    }
                }
            }
        }
    }

    /** A manually-equipped taijutsu entry is pinned: not eligible for auto-eviction. */
    public void markManual(@Nullable MoveRef ref) {
        if (ref != null && "taijutsu".equals(ref.tech())
                && extra.contains("tj_auto/" + ref.key())) {
            extra.remove("tj_auto/" + ref.key());
            dirty = true;
        }
    }

    /** Cleanup rules: flaunt leaves the loadouts once, and any equipped move
     *  whose technique no longer resolves it is dropped the moment it's noticed. */
    private void dropRetiredMoves() {
        // The flag in extra makes flaunt's removal a one-time pass; later manual equipping of
        // flaunt survives.
        if (!extra.getBooleanOr("r6_flaunt_unequipped", false)) {
            extra.putBoolean("r6_flaunt_unequipped", true);
            for (String[] loadout : presets)
                for (int i = 0; i < SLOTS; i++) {
                    MoveRef ref = MoveRef.parse(loadout[i]);
                    if (ref != null && "flaunt".equals(ref.move())) loadout[i] = "";
                }
            dirty = true;
        }
        for (String[] loadout : presets)
            for (int i = 0; i < SLOTS; i++) {
                MoveRef ref = MoveRef.parse(loadout[i]);
                // An entry is dropped only when its technique resolves but the move does not. Keys
                // whose technique is unregistered are left alone, so they come back if the
                // technique does.
                if (ref != null && ref.technique() != null && ref.resolve() == null) {
                    loadout[i] = "";
                    dirty = true;
                }
            }
        toggles.removeIf(k -> {
            MoveRef m = MoveRef.parse(k);
            return m != null && m.technique() != null && m.resolve() == null;
        });
    }

    /** Empty every preset and forget which moves were offered. */
    public void clearPresets() {
        for (String[] p : presets) Arrays.fill(p, "");
        offered.clear();
        preset = 0;
        dirty = true;
    }

    /** The chosen domain technique if it is still equipped and owns a domain, else the
     *  first equipped technique that owns one; null when there is none. */
    @Nullable
    public CursedTechnique domainTechnique() {
        CursedTechnique chosen = TechniqueRegistry.get(domainTech);
        // The stored choice counts only while it is still equipped and owns a usable domain;
        // otherwise the first qualifying equipped technique is used.
        if (chosen != null && ownsDomain(chosen) && techniques.contains(domainTech)) return chosen;
        for (CursedTechnique t : techniques()) if (ownsDomain(t)) return t;
        return null;
    }

    private boolean ownsDomain(CursedTechnique t) {
        // A counter-only domain counts as owned only for mobs.
        return t.domain() != null && (mob || !t.domain().counterOnly);
    }

    /** Grade that unlocks the domain: the domain technique's, or the default when there is none. */
    public Grade domainGrade() {
        CursedTechnique t = domainTechnique();
        return t == null ? Progression.DOMAIN_GRADE : t.domain().unlock;
    }

    public void setDomainTech(String id) {
        domainTech = id;
        dirty = true;
    }

    public int level() {
        return level;
    }

    /** Level on the grade scale; mob levels are converted from the legacy scale. */
    public int notch() {
        return mob ? Progression.fromLegacy(level) : level;
    }

    /** Level used for stats: raw for mobs, converted for players. */
    public float statLevel() {
        return mob ? level : Progression.statLevel(level);
    }

    /** Grade for the current notch. */
    public Grade grade() {
        return Grade.forLevel(notch());
    }

    /** Grade shown for this holder: a mob's stored shown grade if valid, else the grade. */
    public Grade displayGrade() {
        String shown = mob ? extra.getStringOr(SHOWN_GRADE, "") : "";
        // An unknown stored name falls back to the computed grade instead of failing.
        if (!shown.isEmpty()) try { return Grade.valueOf(shown); } catch (IllegalArgumentException ignored) {}
        return grade();
    }

    public float xp() {
        return xp;
    }

    public void setLevel(int lvl) {
        // Levels are clamped to 1..500.
        level = Math.max(1, Math.min(500, lvl));
        dirty = true;
    }

    public void setXp(float v) {
        xp = Math.max(0, v);
        dirty = true;
    }

    public boolean rctUnlocked() {
        return !heavenly && Progression.hasRct(this)
            && (rct || allUnlocked || grade().atLeast(Progression.rctGrade(this)));
    }

    public void setRct(boolean v) {
        rct = v;
        if (!rctUnlocked()) rctActive = false; // can't keep something you can't use
        dirty = true;
    }

    public boolean domainUnlocked() {
        if (heavenly) return false; // no CE means no domain — the trade-off
        if (mob) return domain || level >= 30; // mob level stays the old scale
        if (domainTechnique() == null) return false; // no owned domain technique
        return domain || allUnlocked || grade().atLeast(domainGrade());
    }

    public void setDomainUnlocked(boolean v) {
        domain = v;
        dirty = true;
    }

    /** Explicit flight unlock override. */
    public boolean flightUnlockedOverride() {
        return flightUnlock;
    }

    public void setFlightUnlocked(boolean v) {
        flightUnlock = v;
        dirty = true;
    }

    public boolean allUnlocked() {
        return allUnlocked;
    }

    public void setAllUnlocked(boolean v) {
        allUnlocked = v;
        dirty = true;
    }

    public boolean infiniteCe() {
        return infiniteCe;
    }

    public void setInfiniteCe(boolean v) {
        infiniteCe = v;
        dirty = true;
    }

    /** Domain mastery points (never negative). */
    public int mastery() {
        return mastery;
    }

    public void setMastery(int v) {
        mastery = Math.max(0, v);
        dirty = true;
    }

    /** Black Flashes landed. */
    public int blackFlashes() {
        return blackFlashes;
    }

    public void addBlackFlash() {
        blackFlashes++;
        dirty = true;
    }

    /** Exorcisms counted. */
    public int exorcised() {
        return exorcised;
    }

    public void addExorcised() {
        exorcised++;
        dirty = true;
    }

    /** Fingers consumed. */
    public int fingers() {
        return fingers;
    }

    public void addFinger() {
        fingers++;
        dirty = true;
    }

    /** Set the finger count, clamped to 0-20. */
    public void setFingers(int n) {
        fingers = Math.max(0, Math.min(20, n));
        dirty = true;
    }

    /** Near-death triggers fired. */
    public int nearDeaths() {
        return nearDeaths;
    }

    public void addNearDeath() {
        nearDeaths++;
        dirty = true;
    }

    public float ce() {
        return ce;
    }

    public void setCe(float v) {
        if (v != ce) {
            ce = v;
            // Mob CE changes do not set dirty; they reach the client only when another change
            // marks this data dirty.
            if (!mob) dirty = true; // mob CE changes don't mark for sync
        }
    }

    /** The level-based ceiling ({@link Progression#maxCe}). */
    public float maxCe() {
        return Progression.maxCe(this);
    }

    /**
     * Attempt to spend CE; true = it was paid (and the spend is counted for grade
     * challenges). Free for mobs and with infinite CE; a vow that pays in food charges
     * food instead. Refused while a CE lock is active.
     */
    public boolean trySpend(float amount) {
        // A CE lock refuses any positive cost, even for mobs and with infinite CE; a zero or
        // negative amount still passes.
        if (amount > 0 && extra.getIntOr("ce_lock", 0) > 0) return false; // CE locked
        if (mob || infiniteCe) return true;
        if (Vows.paysInFood(this)) {
            if (vowStarving) return false; // starving: can't pay
            vowFood += amount;
            vowSpent += amount;
            GradeChallenges.onSpend(this, amount);
            return true;
        }
        // The 0.001 tolerance lets float rounding pay for a cost equal to the remaining CE.
        if (ce + 0.001f < amount) return false;
        setCe(ce - amount);
        vowSpent += amount;
        GradeChallenges.onSpend(this, amount);
        return true;
    }

    public int cooldown(String key) {
        return cooldowns.getOrDefault(key, 0);
    }

    public int maxCooldown(String key) {
        // The maximum is at least 1, so cooldownFraction never divides by zero.
        return Math.max(1, maxCooldowns.getOrDefault(key, 1));
    }

    /** 0 when ready, up to 1 right after casting. */
    public float cooldownFraction(String key) {
        float left = cooldowns.getOrDefault(key, 0);
        if (left <= 0) return 0;
        // On the client the remaining ticks are projected from the time since sync, so the overlay
        // drains smoothly.
        if (syncedAt >= 0) left -= Math.max(0, clientNow() - syncedAt);
        return left <= 0 ? 0 : Math.min(1, left / maxCooldown(key));
    }

    public void setCooldown(String key, int ticks) {
        cooldowns.put(key, ticks);
        maxCooldowns.put(key, Math.max(1, ticks));
        dirty = true;
    }

    public void clearCooldowns() {
        cooldowns.clear();
        dirty = true;
    }

    /** Scale every running cooldown by factor, never below one tick. */
    public void scaleCooldowns(float factor) {
        for (var e : cooldowns.entrySet())
            if (e.getValue() > 0) e.setValue(Math.max(1, Math.round(e.getValue() * factor)));
        dirty = true;
    }

    /** Take an extra tick off every cooldown above one tick; none finishes here. */
    public void hurryCooldowns() {
        for (var e : cooldowns.entrySet())
            if (e.getValue() > 1) e.setValue(e.getValue() - 1);
    }

    /** One tick down; returns true if any cooldown just finished (caller resyncs). */
    public boolean tickCooldowns() {
        boolean finished = false;
        if (intensityHold > 0) intensityHold--;
        else if (intensity > 0) setIntensity(intensity - 0.0025f);
        for (var e : cooldowns.entrySet()) {
            if (e.getValue() > 0) {
                e.setValue(e.getValue() - 1);
                if (e.getValue() == 0) finished = true;
            }
        }
        var it = domainCds.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Domain cooldowns are removed at 1 instead of being kept at zero, so the map only
            // ever holds running timers.
            if (e.getValue() <= 1) { it.remove(); dirty = true; finished = true; }
            else e.setValue(e.getValue() - 1);
        }
        if (burnout > 0 && --burnout == 0) { dirty = true; finished = true; }
        if (stun > 0 && --stun == 0) { dirty = true; finished = true; } // syncs "no longer stunned"
        return finished;
    }

    public boolean toggled(String key) {
        return toggles.contains(key);
    }

    public void setToggled(String key, boolean on) {
        if (on ? toggles.add(key) : toggles.remove(key)) dirty = true;
    }

    public Set<String> toggles() {
        return toggles;
    }

    // Domain cooldowns are kept per domain id; these overloads use the current domain technique's.
    private String domainKey() { CursedTechnique t = domainTechnique(); return t == null ? "" : t.domain().id; }
    public int domainCooldown() { return domainCooldown(domainKey()); }
    public int domainCooldownMax() { return domainCooldownMax(domainKey()); }

    public int domainCooldown(String specId) { return domainCds.getOrDefault(specId, 0); }
    public int domainCooldownMax(String specId) { return Math.max(1, domainCdMax.getOrDefault(specId, 1)); }

    public void setDomainCooldown(int ticks) {
        // A non-positive value clears every domain's cooldown, not just the current one.
        if (ticks <= 0) { if (!domainCds.isEmpty()) dirty = true; domainCds.clear(); return; }
        setDomainCooldown(domainKey(), ticks);
    }

    public void setDomainCooldown(String specId, int ticks) {
        if (ticks <= 0) domainCds.remove(specId);
        else { domainCds.put(specId, ticks); domainCdMax.put(specId, Math.max(1, ticks)); }
        dirty = true;
    }

    /** Burnout ticks left. */
    public int burnout() {
        return burnout;
    }

    public void setBurnout(int ticks) {
        burnout = ticks;
        dirty = true;
    }

    public boolean flightEnabled() {
        return flightEnabled;
    }

    public void setFlightEnabled(boolean v) {
        if (flightEnabled != v) {
            flightEnabled = v;
            if (!v) flightMode = 0;
            dirty = true;
        }
    }

    public int flightMode() {
        return flightMode;
    }

    public void setFlightMode(int m) {
        if (flightMode != m) {
            flightMode = m;
            dirty = true;
        }
    }

    public boolean rctActive() {
        return rctActive;
    }

    public void setRctActive(boolean v) {
        if (rctActive != v) {
            rctActive = v;
            dirty = true;
        }
    }

    /** @deprecated No longer has any effect. */
    @Deprecated
    public void setSimpleDomain(boolean v) {}

    public int stun() {
        if (syncedAt >= 0 && stun > 0)
            return (int) Math.max(0, stun - Math.max(0, clientNow() - syncedAt));
        return stun;
    }

    public void setStun(int ticks) {
        // Never shorten an active stun.
        if (ticks > stun) {
            stun = ticks;
            dirty = true;
        }
    }

    public void clearStun() {
        stun = 0;
        dirty = true; // resync right away
    }

    /** Key of the move being charged; empty when idle. */
    public String charging() {
        return charging;
    }

    public int chargeTicks() {
        return chargeTicks;
    }

    public int chargeMax() {
        return chargeMax;
    }

    public int chargeMin() {
        return chargeMin;
    }

    public int chargeRate() {
        return chargeRate;
    }

    private float chargeNow() {
        if (charging.isEmpty()) return 0;
        float t = chargeTicks;
        // The client adds the time since the last sync, capped at MAX_CHARGE_LEAD ticks and scaled
        // by the rate, so the bar keeps moving between syncs without running far ahead of a
        // stalled server. For example, chargeTicks 10, rate 2 and 3 ticks since sync gives 16,
        // never more than chargeMax.
        if (syncedAt >= 0) t += Math.min(MAX_CHARGE_LEAD, Math.max(0, clientNow() - syncedAt)) * chargeRate;
        return Math.min(chargeMax, t);
    }

    /** 0-1, smoothly projected on the client from the synced charge state. */
    public float chargeProgress() {
        return charging.isEmpty() ? 0 : Math.min(1, chargeNow() / chargeMax);
    }

    /** Wall-clock ticks until the current charge completes at its current rate. */
    public int chargeMaxTicks() {
        // Ceiling division turns charge units into ticks at the current rate; for example,
        // chargeMax 25 at rate 2 gives 13 ticks.
        return charging.isEmpty() ? 0 : (chargeMax + chargeRate - 1) / chargeRate;
    }

    /** Whether the current charge has crossed its castable minimum. */
    public boolean chargeReady() {
        return !charging.isEmpty() && chargeNow() >= chargeMin;
    }

    /** Start a charge with no minimum. */
    @Deprecated
    public void startCharging(String key, int max) {
        startCharging(key, 0, max);
    }

    public void startCharging(String key, int min, int max) {
        charging = key;
        chargeTicks = 0;
        chargeMax = Math.max(1, max);
        // The minimum is clamped into 0..chargeMax, so a charge can always become ready.
        chargeMin = Math.max(0, Math.min(min, chargeMax));
        chargeRate = 1;
        dirty = true;
    }

    /** Advance the charge by one tick; syncs every other tick. */
    public void tickCharge() {
        chargeTicks++;
        // Syncing every other tick halves packet traffic; the client projection fills the gaps.
        if (chargeTicks % 2 == 0) dirty = true;
    }

    public void setChargeRate(int rate) {
        rate = Math.max(1, rate);
        if (rate != chargeRate) {
            chargeRate = rate;
            dirty = true;
        }
    }

    public void stopCharging() {
        if (!charging.isEmpty()) {
            charging = "";
            chargeTicks = 0;
            chargeRate = 1;
            dirty = true;
        }
    }

    /** Key of the move being sustained ("" = idle). */
    public String sustaining() {
        return sustaining;
    }

    /** The held move's key, else the synced channel key. */
    public String channeling() {
        return held != null ? held.key() : channelShown;
    }

    public void setSustaining(String key) {
        key = key == null ? "" : key;
        if (!key.equals(sustaining)) {
            sustaining = key;
            dirty = true;
        }
    }

    /** Advances the shared charge clock; called once per client tick. */
    public static void clientClock() {
        clientTicks++;
        clientTickNanos = System.nanoTime();
    }

    private static float clientNow() {
        // One game tick is 50 ms, so the nanoseconds since the last client tick divided by
        // 50,000,000 give the fraction of a tick; clamping to 0-1 stops a long pause from running
        // ahead by more than one tick.
        float frac = clientTickNanos == 0 ? 0 : (System.nanoTime() - clientTickNanos) / 50_000_000f;
        return clientTicks + Math.max(0, Math.min(1, frac));
    }

    public boolean domainActive() {
        return domainActive;
    }

    public void setDomainActive(boolean v) {
        if (domainActive != v) {
            domainActive = v;
            if (!v) domainLeft = 0;
            dirty = true;
        }
    }

    public int domainLeft() {
        return domainLeft;
    }

    public void setDomainLeft(int ticks) {
        // Sync only on changes of a second or more, or when it reaches zero.
        if (Math.abs(ticks - domainLeft) >= 20 || ticks == 0 && domainLeft != 0) dirty = true;
        domainLeft = ticks;
    }

    public float blackFlashChance() {
        return blackFlashChance;
    }

    /** Ticks left in the Black Flash window. */
    public int bfReady() {
        return bfReady;
    }

    public void setBfReady(int ticks) {
        if (ticks != bfReady) { bfReady = ticks; dirty = true; }
    }

    /** Infinity meter and its state ({@link #INF_UP} &c). */
    public float infinityMeter() {
        return infMeter;
    }

    public int infinityState() {
        return infState;
    }

    public void setInfinity(float meter, int state) {
        // The meter syncs when the state changes, when it moves by more than 0.01, or when it
        // crosses 1 in either direction.
        if (state != infState || Math.abs(meter - infMeter) > 0.01f || meter >= 1 != infMeter >= 1) {
            infMeter = meter;
            infState = state;
            dirty = true;
        }
    }

    /** Intensity, 0-1. */
    public float intensity() {
        return intensity;
    }

    public void setIntensity(float v) {
        v = Math.max(0, Math.min(1, v));
        // Changes of 0.02 or less are stored without a sync, but reaching zero always syncs.
        if (Math.abs(v - intensity) > 0.02f || v == 0 && intensity != 0) dirty = true;
        intensity = v;
    }

    public void setBlackFlashChance(float v) {
        if (Math.abs(v - blackFlashChance) > 0.0001f) {
            blackFlashChance = v;
            dirty = true;
        }
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Reading the flag clears it, so each change triggers one save or sync.
     */
    public boolean consumeDirty() {
        boolean d = dirty;
        dirty = false;
        return d;
    }
}
