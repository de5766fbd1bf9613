/*
 * Defines the two network messages of a Trial and registers them under registrar version "1".
 * Trial goes from server to client and carries one whole frame: the question, up to four answer
 * key and text pairs, timing, flags, names and verdict, all through a hand-written codec. Action
 * goes from client to server with three integers, and its handler passes them to Court.onAction,
 * but only when the sender is a ServerPlayer.
 */
package com.melberel.jjk.technique.higuruma;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The Trial's two packets, registered under protocol version 1.
 */
public final class CourtPayloads {

    /** One frame of the Trial, as seen by the defendant or an onlooker. */
    public record Trial(int trial, int role, int phase, int number, int total, String qKey,
                        String qText, List<String> aKeys, List<String> aTexts, int removed,
                        int chosen, int correct, int ticksLeft, int lifelines,
                        String defendant, String judge, int verdict, int right) implements CustomPacketPayload {
        /**
         * Values for the role field; close() builds a CLOSE frame.
         */
        public static final int CLOSE = 0;
        public static final int DEFENDANT = 1;
        public static final int ONLOOKER = 2;

        /**
         * Values for the phase field.
         */
        public static final int ASK = 0;
        public static final int REVEAL = 1;
        public static final int VERDICT = 2;

        /**
         * Distinct powers of two, so several can be combined with OR in the lifelines int.
         */
        public static final int FIFTY_USED = 1;
        public static final int PASS_USED = 2;
        public static final int NO_SPARE = 4;

        public static final Type<Trial> TYPE = new Type<>(JJK.id("court_trial"));
        public static final StreamCodec<ByteBuf, Trial> CODEC = StreamCodec.of(Trial::write, Trial::read);

        /**
         * Only trial and role carry meaning here; chosen and correct are -1, which write sends as
         * 1 and 0.
         */
        public static Trial close(int trial) {
            return new Trial(trial, CLOSE, 0, 0, 0, "", "", List.of(), List.of(),
                    0, -1, -1, 0, 0, "", "", 0, 0);
        }

        /**
         * The field order must match read exactly. The answer count comes from aTexts and aKeys is
         * read at the same indexes, so aKeys needs at least as many entries as aTexts or get
         * throws.
         */
        private static void write(ByteBuf b, Trial p) {
            FriendlyByteBuf f = new FriendlyByteBuf(b);
            f.writeVarInt(p.trial);
            f.writeVarInt(p.role);
            f.writeVarInt(p.phase);
            f.writeVarInt(p.number);
            f.writeVarInt(p.total);
            f.writeUtf(p.qKey);
            f.writeUtf(p.qText);
            f.writeVarInt(p.aTexts.size());
            for (int i = 0; i < p.aTexts.size(); i++) {
                f.writeUtf(p.aKeys.get(i));
                f.writeUtf(p.aTexts.get(i));
            }
            f.writeVarInt(p.removed);
            // shifted so the negative "none" values go out as small non-negative varints
            f.writeVarInt(p.chosen + 2);
            // Example: a chosen of -1 goes out as 1 and a correct of -1 as 0, and read subtracts
            // the same offsets to get them back.
            f.writeVarInt(p.correct + 1);
            f.writeVarInt(p.ticksLeft);
            f.writeVarInt(p.lifelines);
            f.writeUtf(p.defendant);
            f.writeUtf(p.judge);
            f.writeVarInt(p.verdict);
            f.writeVarInt(p.right);
        }

        private static Trial read(ByteBuf b) {
            FriendlyByteBuf f = new FriendlyByteBuf(b);
            int trial = f.readVarInt();
            int role = f.readVarInt();
            int phase = f.readVarInt();
            int number = f.readVarInt();
            int total = f.readVarInt();
            String qKey = f.readUtf();
            String qText = f.readUtf();
            // At most four answer pairs are read, even if the count on the wire is larger.
            int n = Math.min(4, f.readVarInt());
            List<String> keys = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                keys.add(f.readUtf());
                texts.add(f.readUtf());
            }
            // Java evaluates arguments left to right, so these reads consume the buffer in the
            // order write produced them. Moving an argument would misassign the fields.
            return new Trial(trial, role, phase, number, total, qKey, qText, keys, texts,
                    f.readVarInt(), f.readVarInt() - 2, f.readVarInt() - 1,
                    f.readVarInt(), f.readVarInt(), f.readUtf(), f.readUtf(), f.readVarInt(), f.readVarInt());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** What the defendant does back. */
    public record Action(int trial, int number, int action) implements CustomPacketPayload {
        public static final int FIFTY = 10;
        public static final int PASS = 11;

        public static final Type<Action> TYPE = new Type<>(JJK.id("court_action"));
        /**
         * Three varints in the order trial, number, action, turned back into an Action by the
         * canonical constructor.
         */
        public static final StreamCodec<ByteBuf, Action> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::trial,
                ByteBufCodecs.VAR_INT, Action::number,
                ByteBufCodecs.VAR_INT, Action::action,
                Action::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Any sender that is not a ServerPlayer is dropped without calling Court.
         */
        static void handle(Action p, IPayloadContext ctx) {
            if (ctx.player() instanceof ServerPlayer sp) {
                Court.onAction(sp, p.trial(), p.number(), p.action());
            }
        }
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads belong to protocol version "1"; the string must be the same on both ends.
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(Action.TYPE, Action.CODEC, Action::handle);
        // Trial is registered with only its type and codec; no handler is passed here.
        r.playToClient(Trial.TYPE, Trial.CODEC);
    }

    /**
     * Only a holder for the payload types and register, so it is never instantiated.
     */
    private CourtPayloads() {
    }
}
