package com.melberel.jjk.sorcerer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.melberel.jjk.JJK;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * The one advancement trigger: a criterion matches when it names the fired id.
 * <p>
 * Milestones are checked in {@link #poll} as facts about the player rather than fired
 * once when they happen, so one missed at that moment still completes later.
 */
public final class JJKTrigger extends SimpleCriterionTrigger<JJKTrigger.Instance> {
    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "jjk");

    public static final Supplier<JJKTrigger> EVENT = TRIGGERS.register("event", JJKTrigger::new);

    public static void init(IEventBus modBus) {
        TRIGGERS.register(modBus);
    }

    public record Instance(Optional<Holder<LootItemCondition>> player, String id)
            implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                Codec.STRING.fieldOf("id").forGetter(Instance::id)
        ).apply(i, Instance::new));
    }

    @Override
    public Codec<Instance> codec() {
        return Instance.CODEC;
    }

    /** Completes the advancement named {@code id}, for {@code entity} if it is a server player. */
    public static void fire(@Nullable Entity entity, String id) {
        // Only server-side players are credited. Other entities and client-side calls return
        // silently.
        if (!(entity instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        try {
            // Only criteria whose id equals the fired id match. An id no advancement uses
            // completes nothing.
            EVENT.get().trigger(player, inst -> inst.id().equals(id));
        } catch (Exception ex) {
            // A failing advancement is logged and never breaks the caller.
            JJK.LOGGER.debug("JJKTrigger {} failed", id, ex);
        }
    }

    /** Completes every grade advancement above ungraded up to {@code data.grade()}. */
    public static void fireGrades(ServerPlayer player, SorcererData data) {
        if (!data.awakened()) {
            return;
        }
        for (Grade grade : Grade.values()) {
            // This relies on Grade ordinals rising with rank, so the loop stops at the player's
            // grade.
            if (grade.ordinal() > data.grade().ordinal()) {
                break;
            }
            // There is no call for UNGRADED here, although gradeId still maps it.
            if (grade != Grade.UNGRADED) {
                fire(player, gradeId(grade));
            }
        }
    }

    /** The advancement id for each grade. */
    public static String gradeId(Grade grade) {
        return switch (grade) {
            case UNGRADED -> "grade_ungraded";
            case GRADE_4 -> "grade_4";
            case GRADE_3 -> "grade_3";
            case GRADE_2 -> "grade_2";
            case SEMI_GRADE_1 -> "grade_semi_1";
            case GRADE_1 -> "grade_1";
            case SPECIAL -> "grade_special";
            case SPECIAL_PLUS -> "grade_special_plus";
        };
    }

    private static final List<String> STRUCTURES = List.of("shibuya_aftermath", "dojo");

    /** Polls the milestone facts that have no event of their own. Runs every 60 ticks of
     *  the sorcerer's age; the structure checks only every 120. */
    public static void poll(ServerPlayer player, SorcererData data) {
        // The offset 7 keeps this poll off the ticks where age is a multiple of 20 and the body
        // reapplies.
        if (data.age % 60 != 7) {
            return;
        }
        if (data.awakened()) {
            fire(player, "awaken");
            fireGrades(player, data);
        }
        if (data.domainActive()) {
            fire(player, "domain_open");
        }
        if (data.rctActive()) {
            fire(player, "rct");
        }
        if (data.flightMode() > 0) {
            fire(player, "flight");
        }
        if (data.fingers() >= 20) {
            fire(player, "all_fingers");
        }

        // This check only passes on every other 60-tick poll, since 7 modulo 120 is a subset of 7
        // modulo 60.
        if (data.age % 120 != 7) {
            return;
        }
        Registry<Structure> registry = player.level().registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (String structure : STRUCTURES) {
            Holder.Reference<Structure> key = registry
                    .get(ResourceKey.create(Registries.STRUCTURE, JJK.id(structure))).orElse(null);
            // A structure id missing from the registry is skipped rather than throwing.
            if (key != null && player.level().structureManager().getStructureWithPieceAt(
                    player.blockPosition(), h -> h.is(key.unwrapKey().orElseThrow())).isValid()) {
                // The structure name shibuya_aftermath fires the advancement id "shibuya". Other
                // names fire unchanged.
                fire(player, structure.equals("shibuya_aftermath") ? "shibuya" : structure);
            }
        }
    }
}
