package com.melberel.jjk.sorcerer;

import com.melberel.jjk.Config;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.item.FingerAftermath;
import com.melberel.jjk.lore.VesselRegistry;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Awakening into sorcery: trait rolls, technique rolls and rerolls, undoing a reroll, and
 * applying a fresh roll.
 */
public final class Awakening {


    public static final long DAY = 24000L;

    private static final String TRAITS_ROLLED = "v101_traits_rolled";
    public static final float VESSEL_CHANCE = 0.20f;

    /**
     * Rolls the player's traits once, unless they already hold a trait other than Sukuna's
     * vessel.
     */
    public static void rollTraits(ServerPlayer player) {
        SorcererData data = SorcererManager.data(player);
        // Set true when any held trait is not Sukuna's vessel; the vessel alone does not count as
        // rolled.
        boolean moon = false;
        for (String id : data.traits()) {
            if (!id.equals(Trait.SUKUNAS_VESSEL.id)) {
                moon = true;
            }
        }
        // Returns only when traits were already rolled and a trait other than the vessel is held;
        // a player holding only the vessel, or nothing, gets a roll.
        if (data.extra().getBooleanOr(TRAITS_ROLLED, false) && (moon)) return;
        data.extra().putBoolean(TRAITS_ROLLED, true);
        if (!moon) {
            for (Trait t : Trait.roll(player.getRandom())) {
                data.addTrait(t);
            }
        }
        GradeBody.apply(player, data);
        SorcererManager.sync(player);
    }

    public static long now(ServerPlayer player) {
        return player.level().getOverworldClockTime();
    }

    /* Awakening */

    /**
     * Called when the player eats a finger: the player awakens and the finger aftermath stands
     * in for the ceremony. Returns {@code false} if already awake.
     */
    public static boolean onFingerEaten(ServerPlayer player) {
        SorcererData data = SorcererManager.data(player);
        if (data.awakened()) return false;

        // Grant silently: the aftermath runs the ceremony instead.
        quiet = true;
        // The finally resets the silent flag even if awakening throws, so later grants still play
        // their ceremony.
        try {
            awaken(player, false);
        } finally {
            quiet = false;
        }

        // The aftermath gets the ceremony to run later, in place of the one the silent grant
        // skipped.
        FingerAftermath.play(player, data.has(Trait.SUKUNAS_VESSEL),
                () -> ceremony(player));

        // Count the eaten finger and flag the tutorial menu to open.
        if (data.fingers() < 1) data.setFingers(1);
        data.extra().putBoolean(OPEN_MENU, true);
        data.markExtraChanged();

        SorcererManager.sync(player);
        return true;
    }

    public static void awakenNow(ServerPlayer player) {
        SorcererData data = SorcererManager.data(player);
        if (!data.awakened()) awaken(player, false);
    }

    /**
     * Takes a sorcerer back down to a human: no fingers, no techniques, no heavenly restriction,
     * no stored previous roll. Traits and roll blocks stay.
     */
    public static void unawaken(ServerPlayer player) {
        SorcererData data = SorcererManager.data(player);
        data.setFingers(0);
        if (data.awakened()) {
            // Toggles and casts are stopped before each technique's loss hook runs.
            for (CursedTechnique t : data.techniques()) {
                Casting.clearToggles(player, data);
                Casting.stopAll(player, data);
                t.onLost(player, data);
            }
            data.setTechniques(List.of());
            data.setHeavenly(false);
            data.setAwakened(false);
        }
        // Dropping the stored roll means an unawakened player has nothing to undo.
        data.extra().remove("r7_prev_roll");
        data.markExtraChanged();
        GradeBody.apply(player, data);
        SorcererManager.sync(player);
    }

    public static void awaken(ServerPlayer player, boolean reroll) {
        SorcererData data = SorcererManager.data(player);
        // Keep the old roll so the reroll can be undone.
        if (reroll && data.awakened()) remember(data);
        RandomSource rng = player.getRandom();
        boolean heavenly = rng.nextFloat() < Config.HEAVENLY_CHANCE.get();

        Map<String, Integer> blocks = rollBlocks(data);
        if (reroll) {
            // Block the techniques being rerolled away.
            for (String id : data.techniqueIds()) {
                // Techniques held before the reroll get the full block, so this roll cannot give
                // them back.
                blocks.put(id, TechniqueRoll.blockStart());
            }
        }

        // A heavenly roll gets no techniques at all.
        List<String> techniques = heavenly
                ? new ArrayList<>()
                : TechniqueRoll.rollTechniques(rng, TechniqueRoll.pairChance(), blocks, othersHold(player));
        // Counts down old blocks and blocks the new techniques before granting, so the next roll
        // sees them.
        noteRolled(data, techniques);

        List<Trait> moon = new ArrayList<>();
        for (String id : data.traits()) {
            Trait t = Trait.byId(id);
            if (t != null && t != Trait.SUKUNAS_VESSEL) {
                moon.add(t);
            }
        }

        String main = techniques.isEmpty() ? "" : techniques.getFirst();

        // The vessel is added last so the other traits keep their order ahead of it.
        if (data.has(Trait.SUKUNAS_VESSEL)) moon.add(Trait.SUKUNAS_VESSEL);
        grant(player, techniques, heavenly, moon);
    }

    public static final String PREV = "r7_prev_roll";
    private static boolean quiet;

    /**
     * Each technique's remaining roll block.
     */
    public static Map<String, Integer> rollBlocks(SorcererData data) {
        Map<String, Integer> out = new HashMap<>();
        CompoundTag blocks = data.extra().getCompoundOrEmpty("jjk_roll_block");
        for (String id : blocks.keySet()) out.put(id, blocks.getIntOr(id, 0));
        return out;
    }

    /**
     * Counts every blocked technique down one step, and blocks the ones just rolled. Six Eyes
     * is never blocked.
     */
    static void noteRolled(SorcererData data, List<String> rolled) {
        CompoundTag next = new CompoundTag();
        rollBlocks(data).forEach((id, n) -> {
            // A block at or below one step is dropped rather than kept at zero or less.
            if (n - TechniqueRoll.blockStep() > 0) next.putInt(id, n - TechniqueRoll.blockStep());
        });
        for (String id : rolled) {
            // A block start of zero or less turns blocking off, so nothing is stored.
            if (!id.equals("six_eyes") && TechniqueRoll.blockStart() > 0) next.putInt(id, TechniqueRoll.blockStart());
        }
        data.extra().put("jjk_roll_block", next);
        data.markExtraChanged();
    }

    /**
     * Techniques currently held by other online players, Six Eyes excepted.
     */
    static Set<String> othersHold(ServerPlayer player) {
        Set<String> out = new HashSet<>();
        // Uses the server's full player list, so players in every dimension count; fake players
        // and the player itself are skipped.
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            if (other == player || other instanceof FakePlayer) continue;
            out.addAll(SorcererManager.data(other).techniqueIds());
        }
        out.remove("six_eyes");
        return out;
    }

    /**
     * Stores the current roll so it can be restored later.
     */
    public static void remember(SorcererData data) {
        CompoundTag prev = new CompoundTag();
        ListTag ids = new ListTag();
        for (String id : data.techniqueIds()) ids.add(StringTag.valueOf(id));
        prev.put("techniques", ids);
        prev.putBoolean("heavenly", data.heavenly());
        prev.putInt("mastery", data.mastery());
        data.extra().put(PREV, prev);
        data.markExtraChanged();
    }

    /**
     * Whether a stored roll exists that is non-empty and differs from the current one.
     */
    public static boolean hasPrevious(SorcererData data) {
        if (!data.awakened() || !data.extra().contains(PREV)) return false;
        List<String> prev = previousTechniques(data);
        boolean heavenly = data.extra().getCompoundOrEmpty(PREV).getBooleanOr("heavenly", false);
        // A stored roll that is neither heavenly nor holds any technique has nothing worth
        // restoring.
        if (heavenly == false && prev.isEmpty()) return false;
        // Compares after unregistered and blocked ids are removed, so a stored roll that only
        // differs in those counts as the same.
        return !prev.equals(data.techniqueIds()) || heavenly != data.heavenly();
    }

    /** The stored roll, minus techniques no longer registered or now blocked. */
    static List<String> previousTechniques(SorcererData data) {
        ListTag stored = data.extra().getCompoundOrEmpty(PREV).getListOrEmpty("techniques");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < stored.size(); i++) {
            String id = stored.getStringOr(i, "");
            if (TechniqueRegistry.get(id) != null && !blocked(id)) out.add(id);
        }
        return out;
    }

    private static boolean blocked(String id) {
        try {
            return Config.BLOCKED_TECHNIQUES.get().contains(id);
        } catch (IllegalStateException notLoaded) {
            // Config not loaded yet: nothing is blocked.
            return false;
        }
    }

    /**
     * Restores the stored roll: its techniques, heavenly restriction and mastery. The current
     * roll is stored in its place, so the undo can itself be undone.
     */
    public static boolean undoReroll(ServerPlayer player) {
        SorcererData data = SorcererManager.data(player);
        if (!hasPrevious(data)) return false;
        CompoundTag prev = data.extra().getCompoundOrEmpty(PREV);
        List<String> techniques = previousTechniques(data);
        boolean heavenly = prev.getBooleanOr("heavenly", false);
        int mastery = prev.getIntOr("mastery", 0);
        List<Trait> traits = new ArrayList<>();
        for (String id : data.traits()) {
            Trait t = Trait.byId(id);
            if (t != null) traits.add(t);
        }
        // Swap: store the current roll, then grant the previous one.
        remember(data);
        // Traits are passed in full, including the vessel, so grant can check the vessel claim
        // again.
        grant(player, heavenly ? new ArrayList<>() : techniques, heavenly, traits);
        // Set after grant, because a changed roll makes grant reset mastery to zero.
        data.setMastery(mastery);
        SorcererManager.sync(player);
        return true;
    }


    /**
     * Applies a roll: replaces the techniques, merges the traits, and resets progress if the
     * roll changed. An empty, non-heavenly roll unawakens the player.
     */
    public static void grant(ServerPlayer player, List<String> techniques, boolean heavenly, List<Trait> player2nd) {
        SorcererData data = SorcererManager.data(player);
        // An empty, non-heavenly roll unawakens the player and skips all of the rest.
        if (techniques.isEmpty() && heavenly == false) {
            unawaken(player);
            return;
        }

        List<Trait> moon = player2nd;
        if (moon.contains(Trait.SUKUNAS_VESSEL)) {
            if (VesselRegistry.canBecome(player)) {
                VesselRegistry.claim(player);
            } else {
                // If the vessel cannot be claimed, it is dropped from the traits to add.
                moon = moon.stream().filter(t -> t != Trait.SUKUNAS_VESSEL).toList();
            }
        }
        // Computed before the techniques are replaced; equality depends on order too.
        boolean changed = !data.techniqueIds().equals(techniques) || data.heavenly() != heavenly;
        for (CursedTechnique t : data.techniques()) {
            Casting.clearToggles(player, data);
            Casting.stopAll(player, data);
            t.onLost(player, data);
        }
        data.setTechniques(techniques);
        data.setHeavenly(heavenly);
        List<Trait> keep = new ArrayList<>();
        for (String id : data.traits()) {
            Trait t = Trait.byId(id);
            // Keeps held traits except special-rarity ones and those already in the new list;
            // special traits survive only if passed in again.
            if (t != null && t.rarity != Trait.Rarity.SPECIAL && !moon.contains(t)) {
                keep.add(t);
            }
        }
        keep.addAll(moon);
        data.setTraits(keep);
        data.setAwakened(true);
        if (changed) {
            data.setMastery(0);
            data.setDomainUnlocked(false);
            data.clearPresets();
        }
        if (heavenly) data.setRct(false);
        for (CursedTechnique t : data.techniques()) {
            t.onGained(player, data);
        }
        data.fillEmptySlots();
        // Filled only after new techniques are gained and slots filled, so the cap matches the new
        // roll.
        data.setCe(data.maxCe());
        GradeBody.apply(player, data);
        SorcererManager.sync(player);
        // Set only while a finger is eaten, so the finger aftermath runs the ceremony instead.
        if (!quiet) ceremony(player);
    }

    /**
     * The awakening visual: reveal card, triggers, animation, sounds and particles.
     */
    public static void ceremony(ServerPlayer player) {
        SorcererData data = SorcererManager.data(player);
        int clr = data.color();
        revealCard(player, data);
        ServerLevel level = player.level();
        Vec3 pos = player.position();
        JJKTrigger.fire(player, "awaken");
        if (data.heavenly()) JJKTrigger.fire(player, "heavenly");
        Anim.play(player, "awaken");
        Fx.rumble(player, 50, 20);

        Fx.sound(level, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0F, 0.6F);
        Fx.sound(level, pos, SoundEvents.ENCHANTMENT_TABLE_USE, 1.0F, 0.75F);
        Fx.sound(level, pos, SoundEvents.BEACON_ACTIVATE, 0.6F, 0.7F);
        if (data.heavenly()) {
            // Heavenly restriction: a dust wave instead of cursed energy effects.
            Fx.dustWave(level, pos.add(0, 0.1, 0), 3.5, 14);
            // A heavenly player gets none of the cursed energy effects below.
            return;
        }
        Fx.shockwave(level, pos.add(0, 0.1, 0), Fx.UP, clr, 6, 16);

        Fx.glyphs(level, pos.add(0, 0.05, 0), clr, 2.0, 8, 24);
        Fx.glow(level, pos.add(0, 0.9, 0), clr, 1.4f, 12);
        Fx.embers(level, pos.add(0, 0.4, 0), clr, 16, 1.4);
        Fx.aura(player, clr, 60, 0.8f);
    }

    /**
     * The awakening reveal card: the heavenly restriction, or the main technique with the rest
     * joined by " & ". Shows nothing when there are no techniques.
     */
    private static void revealCard(ServerPlayer player, SorcererData data) {
        if (data.heavenly()) {
            FingerAftermath.reveal(player, Component.translatable("jjk.reveal.innate"),
                    Component.translatable("jjk.heavenly_restriction"),
                    Component.translatable("jjk.reveal.heavenly"), 0xC8C8C8);
            return;
        }
        List<CursedTechnique> techs = data.techniques();
        if (techs.isEmpty()) return;
        CursedTechnique main = techs.getFirst();
        List<Component> more = new ArrayList<>();
        for (int i = 1; i < techs.size(); i++) more.add(techs.get(i).nameComponent());
        // The vessel is listed after the extra techniques on the card.
        if (data.has(Trait.SUKUNAS_VESSEL)) more.add(Trait.SUKUNAS_VESSEL.nameComponent());
        Component extras = more.isEmpty() ? Component.empty()
                : Component.translatable("jjk.reveal.with",
                ComponentUtils.formatList(more, Component.literal(" & ")));
        FingerAftermath.reveal(player, Component.translatable("jjk.reveal.technique"),
                main.nameComponent(), extras, main.color());
    }

    private Awakening() {
    }

    public static final String OPEN_MENU = "b16_j_tutorial";
    static final String ROLL_BLOCK = "jjk_roll_block";
}
