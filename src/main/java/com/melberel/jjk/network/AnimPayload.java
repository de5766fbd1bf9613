/*
 * Names a body animation for an entity, sent as a VarInt entity id followed by a UTF-8 string. The
 * record defines only the type and the codec and has no handle method of its own.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Body animation by name for an entity. */
public record AnimPayload(int entityId, String anim) implements CustomPacketPayload {
    public static final Type<AnimPayload> TYPE = new Type<>(JJK.id("anim"));
    public static final StreamCodec<ByteBuf, AnimPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AnimPayload::entityId,
            ByteBufCodecs.STRING_UTF8, AnimPayload::anim,
            AnimPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
