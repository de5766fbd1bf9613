/*
 * Carries a client request made of an action code and a capture id, and on the server routes it to
 * CaptureBook. Handling drops the request unless the sender is a living server player who is
 * awakened and has the curse_manipulation technique. Codes with no case do nothing.
 */
package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.higuruma.Confiscation;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Capture book actions from the client: summon, dismiss, release, or reorder the book. */
public record CapturePayload(int action, String id) implements CustomPacketPayload {

    /**
     * Summon, dismiss and release are the lowest three codes, so the check "action <= RELEASE"
     * covers exactly them; renumbering would change which actions Confiscation can block.
     */
    public static final int SUMMON = 0, DISMISS = 1, RELEASE = 2, UP = 3, DOWN = 4, SHUFFLE = 5;

    public static final Type<CapturePayload> TYPE = new Type<>(JJK.id("capture_book"));
    /**
     * The action travels as a VarInt and the id as UTF-8 capped at 64 characters.
     */
    public static final StreamCodec<ByteBuf, CapturePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CapturePayload::action,
            ByteBufCodecs.stringUtf8(64), CapturePayload::id,
            CapturePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CapturePayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp) || !sp.isAlive()) return;
        SorcererData d = sp.getData(ModAttachments.SORCERER);
        if (!d.awakened() || !d.hasTechnique("curse_manipulation")) return;
        // Summoning, dismissing and releasing can be refused by Confiscation;
        // reordering the book cannot.
        if (p.action() <= RELEASE && Confiscation.refuses(sp)) return;
        switch (p.action()) {
            case SUMMON -> CaptureBook.summon(sp, p.id());
            case DISMISS -> CaptureBook.dismiss(sp, p.id());
            case RELEASE -> CaptureBook.release(sp, p.id());
            case UP -> CaptureBook.move(sp, p.id(), -1);
            case DOWN -> CaptureBook.move(sp, p.id(), 1);
            case SHUFFLE -> CaptureBook.shuffle(sp);
            // A negative code also counts as at most RELEASE, so it passes the Confiscation check
            // above before landing here and doing nothing.
            default -> {}
        }
    }
}
