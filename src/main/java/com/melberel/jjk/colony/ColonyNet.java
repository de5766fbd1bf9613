/*
 * Registers the colony's four network payloads under one protocol version, plus the colony city
 * world feature, through NeoForge event listeners. State and Prompt go from server to client and
 * get no handler here. Answer and Leave come back from the client, and their handlers call into
 * Colony only when the sender is a ServerPlayer. Each record pairs a Type id with a StreamCodec
 * that writes its fields in component order.
 */
package com.melberel.jjk.colony;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Colony payloads: the kill counter and the gate prompt go out to the client, the prompt's answer and
 * the leave request come back to the server. Also registers the colony city feature.
 */
@EventBusSubscriber(modid = "jjk")
public final class ColonyNet {

    private ColonyNet() {}

    @SubscribeEvent
    static void onPayloads(RegisterPayloadHandlersEvent event) {
        // The string is the version of this payload channel, so client and server must register
        // the same value for these payloads to be accepted.
        PayloadRegistrar r = event.registrar("jjk-colony-2");
        r.playToClient(State.TYPE, State.CODEC);
        r.playToClient(Prompt.TYPE, Prompt.CODEC);
        r.playToServer(Answer.TYPE, Answer.CODEC, (m, ctx) -> {
            // The pattern match skips any context whose player is not a ServerPlayer, so
            // Colony.answer always receives a server-side player.
            if (ctx.player() instanceof ServerPlayer p) Colony.answer(p, m.gate(), m.yes());
        });
        r.playToServer(Leave.TYPE, Leave.CODEC, (m, ctx) -> {
            if (ctx.player() instanceof ServerPlayer p) Colony.leave(p);
        });
    }

    @SubscribeEvent
    static void onRegister(RegisterEvent event) {
        event.register(Registries.FEATURE_TYPE, helper ->
                helper.register(com.melberel.jjk.JJK.id("colony_city"), ColonyCityFeature.CODEC));
    }

    /**
     * Both counts are VAR_INT, so small non-negative values stay short on the wire, for example 3
     * kills takes one byte, while a negative value takes five.
     */
    public record State(int kills, int need) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(com.melberel.jjk.JJK.id("colony_state"));
        public static final StreamCodec<ByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, State::kills, ByteBufCodecs.VAR_INT, State::need, State::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Leave() implements CustomPacketPayload {
        public static final Leave INSTANCE = new Leave();
        public static final Type<Leave> TYPE = new Type<>(com.melberel.jjk.JJK.id("colony_leave"));
        /**
         * A unit codec writes no bytes and always decodes to the shared INSTANCE.
         */
        public static final StreamCodec<ByteBuf, Leave> CODEC = StreamCodec.unit(INSTANCE);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Prompt(int gate) implements CustomPacketPayload {
        public static final Type<Prompt> TYPE = new Type<>(com.melberel.jjk.JJK.id("colony_prompt"));
        /**
         * The gate id is sent as a fixed four-byte int, the same encoding Answer uses for its gate
         * field.
         */
        public static final StreamCodec<ByteBuf, Prompt> CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, Prompt::gate, Prompt::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Answer(int gate, boolean yes) implements CustomPacketPayload {
        public static final Type<Answer> TYPE = new Type<>(com.melberel.jjk.JJK.id("colony_answer"));
        /**
         * Fields are written as gate then yes, so changing this order changes the wire format on
         * both sides.
         */
        public static final StreamCodec<ByteBuf, Answer> CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, Answer::gate, ByteBufCodecs.BOOL, Answer::yes, Answer::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
