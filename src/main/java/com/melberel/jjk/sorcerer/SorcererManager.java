package com.melberel.jjk.sorcerer;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.ability.CursedArmor;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.ability.FlightDrain;
import com.melberel.jjk.ability.HeavenlyAbilities;
import com.melberel.jjk.ability.HeavenlyRestriction;
import com.melberel.jjk.ability.ReverseCursedTechnique;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModStats;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.copy.RikaTechnique;
import com.melberel.jjk.util.ServerRules;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side sorcerer logic: ticking, input, presets and progression.
 */
public final class SorcererManager {

    public static SorcererData data(Player player) {
        return player.getData(ModAttachments.SORCERER);
    }

    public static void sync(ServerPlayer player) {
        data(player).consumeDirty();
        noteSync(player);
        player.syncData(ModAttachments.SORCERER);
    }

    private static final AtomicInteger DEAD_SYNCS =
            new AtomicInteger();

    /** Autotest-only: log the first few syncs of dead/removed entities with a stack trace. */
    public static void noteSync(Entity e) {
        if (JJK.AUTOTEST && (e.isRemoved() || !e.isAlive())
                && DEAD_SYNCS.incrementAndGet() <= 20) {
            JJK.LOGGER.info("[sync-diag] attachment sync for {} #{} (removed={}, " +
                    "alive={})", e.getType(), e.getId(), e.isRemoved(), e.isAlive(),
                    new Throwable("sync-diag"));
        }
    }

    /** Server tick for a player. */
    public static void tick(ServerPlayer player) {
        SorcererData d = data(player);
        // Age counts every tick from the first, and the trait roll and slot fill below key off
        // exact ages, so it is bumped before anything reads it.
        d.age++;
        // Traits are rolled shortly after spawning.
        if (d.age == 3) Awakening.rollTraits(player);

        // Dormant players stop here: no CE regen, cooldowns or technique ticks run until
        // awakening, and the dirty flag is flushed only every 20 ticks.
        if (!d.awakened()) {
            GradeBody.tick(player, d);
            // Dormant players still sync their data periodically.
            if (d.age % 20 == 0 && d.consumeDirty()) sync(player);
            return;
        }
        // A dead awakened player skips all upkeep, including the periodic sync at the end.
        if (!player.isAlive()) return;
        // Fill empty slots once, on the player's second tick.
        if (d.age == 2) d.fillEmptySlots();

        // CE regeneration.
        float max = d.maxCe();
        if (d.infiniteCe()) {
            d.setCe(max);
        } else if (d.ce() < max) {
            float regen = Progression.ceRegen(d) * CursedArmor.regenMultiplier(player);
            // Penalties stack in order: channeling quarters regen, then Hollow Wicker, sustains or
            // flight drain zero it outright.
            if (d.held != null || d.rctActive()) regen *= 0.25F;     // channeling keeps you drained
            // Hollow Wicker: no CE regeneration while active.
            if (HollowWicker.active(player)) regen = 0;
            // No CE regen while sustaining anything.
            if (!d.sustaining().isEmpty()) regen = 0;
            // Flight drain can pause regeneration.
            if (FlightDrain.pausesRegen(player, d)) regen = 0;
            // Regen never overshoots the cap; with max 100, ce 99.5 and regen 2, the pool lands on
            // 100.
            d.setCe(Math.min(max, d.ce() + regen));
        } else if (d.ce() > max) {
            // Clamp an over-charged pool down.
            d.setCe(max);
        }

        d.tickCooldowns();

        // Innate / sustained technique tick.
        for (CursedTechnique t : d.techniques()) {
            // Each technique is isolated so one throwing tick cannot stop the rest of the list or
            // the upkeep after it.
            try { t.tick(player, d); }
            catch (Exception e) { JJK.LOGGER.error("Technique tick failed", e); }
        }
        // Copy: Rika wearer upkeep.
        RikaTechnique.tickWearer(player, d);
        // Casting upkeep.
        Casting.tick(player, d, null);
        ReverseCursedTechnique.tick(player, d);
        // CE Flight upkeep.
        CursedFlight.serverTick(player, d);
        FlightDrain.tick(player, d);
        // Heavenly Restriction upkeep.
        HeavenlyRestriction.tick(player, d);
        GradeBody.tick(player, d);
        // Black Flash zone and ready-state upkeep.
        BlackFlash.tickZone(player, d);
        BlackFlash.tickReady(player, d);
        // Periodic stat sync.
        if (d.age % 100 == 50) ModStats.sync(player, d);
        CursedArmor.tick(player, d);
        JJKTrigger.poll(player, d);

        // Refresh the Black Flash chance and sync dirty data every few ticks.
        if (d.age % 10 == 0) d.setBlackFlashChance(BlackFlash.currentChance(player));
        // Dirty data is flushed at most every 4 ticks, batching changes made by the upkeep calls
        // above.
        if (d.age % 4 == 0 && d.consumeDirty()) sync(player);
    }

    public static void onAction(ServerPlayer player, int action, int arg, boolean pressed) {
        SorcererData d = data(player);
        if (!d.awakened() || !player.isAlive()) return;

        // Preset commands are handled even while stunned; other actions drop.
        if (action == 5) {             // switch preset
            if (pressed) switchPreset(player, d, arg);
            return;
        }
        if (action == 7 || action == 8) {   // add / remove preset
            if (pressed) editPresets(player, d, action == 7, arg);
            return;
        }

        // Every other action is dropped while stunned, press and release alike.
        if (d.stun() > 0) return;

        switch (action) {
            case 0 -> onSlot(player, d, arg, pressed);
            case 1 -> {
                if (pressed) DomainManager.toggle(player, null);
            }
            case 2 -> {
                if (pressed) ReverseCursedTechnique.toggle(player, d);
            }
            case 3 -> {
                if (pressed) CursedFlight.toggle(player, d);
            }
            case 6 -> {
                if (pressed) train(player);
            }
            case 10 -> {
                if (pressed) clash(player, d);
            }
            default -> { }
        }
    }

    /** Answer a domain clash with the domain technique's domain move. */
    private static void clash(ServerPlayer player, SorcererData d) {
        CursedTechnique t = d.domainTechnique();
        Move m = t == null ? null : t.domainMove();
        if (m == null) return;
        // The flag is set only around this one press and always cleared in finally, even if the
        // cast throws.
        DomainManager.clashAnswer = true;
        try { Casting.press(player, d, MoveRef.of(t, m), null); }
        finally { DomainManager.clashAnswer = false; }
        if (d.consumeDirty()) player.syncData(ModAttachments.SORCERER);
    }

    private static void onSlot(ServerPlayer player, SorcererData d, int slot, boolean pressed) {
        MoveRef ref = d.slot(slot);
        // An empty slot or a key that no longer resolves to a move is ignored.
        if (ref == null || ref.resolve() == null) return;

        // Heavenly Restriction slots are handled by HeavenlyAbilities.
        if (d.heavenly() && "heavenly".equals(ref.tech())) {
            HeavenlyAbilities.press(player, d, ref, pressed);
            if (d.consumeDirty()) player.syncData(ModAttachments.SORCERER);
            return;
        }

        if (pressed) Casting.press(player, d, ref, null);
        else Casting.release(player, d, ref, null);
        if (d.consumeDirty()) player.syncData(ModAttachments.SORCERER);
    }

    /** Switch to another loadout set. */
    public static void switchPreset(ServerPlayer player, SorcererData d, int arg) {
        // Ignored when there is one preset or fewer, the index is past the end, or it is already
        // active; a negative arg steps forward by one.
        if (d.presetCount() <= 1 || arg >= d.presetCount() || arg == d.preset()) return;
        // Live casts are stopped before the switch so none keeps running on a binding that is no
        // longer shown.
        Casting.stopAll(player, d);
        d.setPreset(arg < 0 ? d.preset() + 1 : arg);
        Fx.sound(player.level(), player.position(), SoundEvents.ARMOR_EQUIP_GENERIC.value(), 0.6F, 1.4F);
        sync(player);
    }

    /** Add a loadout set or remove one. */
    public static void editPresets(ServerPlayer player, SorcererData d, boolean add, int index) {
        if (add) {
            int p = d.addPreset();
            // A negative index means no preset was added; the player is still synced so the client
            // view resets.
            if (p < 0) { sync(player); return; }
            Casting.stopAll(player, d);
            d.setPreset(p);
            // Equip the new set with default moves.
            d.fillEmptySlots();
        } else {
            // Casts stop only when the active preset is removed.
            if (index == d.preset()) Casting.stopAll(player, d);
            d.removePreset(index);
        }
        sync(player);
    }

    /** The client rebinds a button by sending a move key (or empty to clear). */
    public static void setSlot(ServerPlayer player, int preset, int slot, String refKey) {
        SorcererData d = data(player);
        // The whole body sits in try so the finally sync also runs on every early return,
        // resetting a rejected client-side change.
        try {
        // Slot -1 selects the technique used for domain expansion.
        if (slot == -1) {
            // The domain technique is set only if the player owns it; otherwise the change is
            // dropped.
            if (d.hasTechnique(refKey)) d.setDomainTech(refKey);
            return;
        }

        // Range-check before touching anything.
        if (slot < 0 || slot >= 4 || preset < 0 || preset >= d.presetCount()) return;

        // Validate before any cast abort: a rejected change must not cancel a live cast.
        MoveRef ref = MoveRef.parse(refKey);
        if (ref != null) {
            Move m = ref.resolve();
            // Unknown moves, techniques the player lacks and locked moves are refused; a null ref
            // (empty or unparseable key) passes and clears the slot.
            if (m == null || !d.hasTechnique(ref.tech()) || !d.unlocked(m)) {
                JJK.LOGGER.debug("Rejected loadout change {} -> slot {} of set {} for {}",
                        refKey, slot, preset, player.getName().getString());
                return;
            }
        }

        // Stop a cast riding the old binding on the active preset.
        MoveRef old = d.slot(preset, slot);
        // A cast is aborted only when the replaced binding is the one charging or held on the
        // active preset.
        if (preset == d.preset() && old != null
                && (old.key().equals(d.charging()) || old.equals(d.held))) {
            Casting.stopAll(player, d);
        }
        d.setSlot(preset, slot, ref);
        // Mark rebound slots as set by the player.
        d.markManual(old);
        d.markManual(ref);
        } finally {
            // Always sync, even after an early return.
            sync(player);
        }
    }

    /** Award sorcerer experience. */
    public static void addXp(ServerPlayer player, float amount) {
        SorcererData d = data(player);
        // Zero or negative amounts grant nothing; any positive amount grants at least 1 point, so
        // 0.2 rounds to 0 and is raised to 1.
        if (amount <= 0) return;
        // Routed through vanilla experience points.
        int points = Math.max(1, Math.round(amount * Progression.xpMultiplier(d)));
        ServerRules.earned(player);
        player.giveExperiencePoints(points);
    }

    /** Spend the level cost for +1 level. */
    public static void train(ServerPlayer player) {
        SorcererData d = data(player);
        if (!d.awakened() || d.level() >= Progression.maxLevel()) return;
        if (!Progression.levelsHere(player)) {
            Fx.sound(player.level(), player.position(), SoundEvents.VILLAGER_NO, 0.6F, 1.2F);
            sync(player);
            return;
        }
        // Grade challenges must be passed before levelling.
        if (!GradeChallenges.passed(d, player)) {
            Fx.sound(player.level(), player.position(), SoundEvents.VILLAGER_NO, 0.6F, 1.2F);
            sync(player);
            return;
        }
        int cost = Progression.levelCost(d.level());
        // Creative players level for free; others need at least the cost in vanilla levels.
        if (player.experienceLevel < cost && !player.isCreative()) return; // not enough fuel
        // Spend Minecraft experience levels as the fuel.
        if (!player.isCreative()) player.giveExperienceLevels(-cost);
        int before = d.level();
        // Grade is captured before the level changes so onLevelUp can detect a grade crossing.
        Grade gradeBefore = d.grade();
        d.setLevel(before + 1);
        Fx.sound(player.level(), player.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 1.0F, 1.0F);
        Fx.spawn(player.level(), ParticleTypes.ENCHANT, player.position().add(0, 1.5, 0), 40, 0.6, 0.6);
        onLevelUp(player, d, before, gradeBefore);
        sync(player);
    }

    /**
     * Set the sorcerer's level directly, with no cost. A raised level applies the
     * same level-up consequences as training.
     */
    public static void setLevel(ServerPlayer player, int level) {
        SorcererData d = data(player);
        int before = d.level();
        Grade gradeBefore = d.grade();
        d.setLevel(level);
        // A direct set resets stored XP to 0 even when the level goes down.
        d.setXp(0f);
        // Level-up effects fire only when the level rises; lowering it applies only the body,
        // slots and sync below.
        if (d.level() > before) onLevelUp(player, d, before, gradeBefore);
        GradeBody.apply(player, d);
        d.fillEmptySlots();
        sync(player);
    }

    /** Shared level-up consequences. */
    private static void onLevelUp(ServerPlayer player, SorcererData d, int before, Grade gradeBefore) {
        Grade now = d.grade();
        ServerLevel level = player.level();
        Vec3 pos = player.position();
        Fx.sound(level, pos, SoundEvents.PLAYER_LEVELUP, 0.8F, 1.3F);
        Fx.spawn(level, ParticleTypes.HAPPY_VILLAGER, pos.add(0, 1, 0), 12, 0.5, 0.1);

        // Grade-change effects run only when the grade actually changed, not on every level.
        if (now != gradeBefore) {
            // Grade change: extra effects.
            Fx.sound(level, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0F, 0.8F);
            Fx.sound(level, pos, SoundEvents.ENCHANTMENT_TABLE_USE, 0.8F, 0.9F);
            Fx.spawn(level, ParticleTypes.TOTEM_OF_UNDYING, pos.add(0, 1, 0), 40, 0.4, 0.5);
            // Heavenly Restriction gets a dust wave instead of a shockwave and aura.
            if (d.heavenly()) {
                Fx.dustWave(level, pos.add(0, 0.1, 0), 3.0, 12);
            } else {
                Fx.shockwave(level, pos.add(0, 0.1, 0), Fx.UP, now.color, 4.0, 14);
                Fx.aura(player, now.color, 40, 0.6F);
            }
            Fx.rumble(player, 60, 15);
            Anim.play(player, "awaken");
            d.fillEmptySlots();
            GradeBody.apply(player, d);
            JJKTrigger.fireGrades(player, d);
        }
        // Top up CE to the new cap.
        d.setCe(d.maxCe());
    }
}
