package com.melberel.jjk.registry;

import com.mojang.serialization.Codec;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Data attachments the mod keeps on its holders. Every type syncs to
 *  clients via {@code .sync}; all but {@link #CARRIES_TOOL} are also saved. */
public final class ModAttachments {

    /**
     * All four types below hang off this register, so it must be attached to the mod event bus
     * before registration runs or none of them exist.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "jjk");

    /** The whole sorcerer profile — kept across death. */
    public static final Supplier<AttachmentType<SorcererData>> SORCERER =
            ATTACHMENTS.register("sorcerer", () -> AttachmentType
                    .builder(() -> new SorcererData())
                    .serialize(SorcererData.CODEC)
                    .sync(SorcererData.STREAM_CODEC)
                    .copyOnDeath()
                    .build());

    /** Whether the entity carries a tool; synced, never saved. */
    public static final Supplier<AttachmentType<Boolean>> CARRIES_TOOL =
            ATTACHMENTS.register("carries_tool", () -> AttachmentType
                    .builder(() -> Boolean.FALSE)
                    .sync(ByteBufCodecs.BOOL)
                    .build());

    /** A per-holder tally, saved under the "fights" field. */
    public static final Supplier<AttachmentType<Integer>> SCARS =
            ATTACHMENTS.register("scars", () -> AttachmentType
                    .builder(() -> 0)
                    .serialize(Codec.INT.fieldOf("fights"))
                    .sync(ByteBufCodecs.VAR_INT)
                    .build());

    /** Blood stains, starting empty. Not copied on death. */
    public static final Supplier<AttachmentType<Blood.Stains>> BLOOD =
            ATTACHMENTS.register("blood", () -> AttachmentType
                    .builder(() -> new Blood.Stains(0, 0, new long[0]))
                    .serialize(Blood.Stains.CODEC)
                    .sync(Blood.Stains.SYNC)
                    .build());

    /**
     * Holds only static registrations; never instantiated.
     */
    private ModAttachments() {}
}
