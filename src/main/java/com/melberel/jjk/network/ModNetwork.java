/*
 * Registers the mod's custom packets on one payload registrar, split into client-to-server types,
 * each bound to a static handle method, and server-to-client types. Each registration pairs a
 * payload's TYPE id with its CODEC, so both sides can decode a packet by its id.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.domain.ClashSplitPayload;
import com.melberel.jjk.gear.Breach;
import com.melberel.jjk.technique.copy.RikaStorePayload;
import com.melberel.jjk.technique.cursemanipulation.CapturePayload;
import com.melberel.jjk.technique.projectionsorcery.GhostPathPayload;
import com.melberel.jjk.technique.shrine.AirJumpPayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The whole networking surface in one place: every packet type with its codec,
 * direction and receiver.
 */
public final class ModNetwork {

    /**
     * Runs on the NeoForge payload registration event, where both sides learn each TYPE id and
     * codec.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar carries network version "1", which client and server compare, so a change
        // to any codec's wire layout calls for a new value here.
        PayloadRegistrar r = event.registrar("1");

        // client → server
        r.playToServer(ActionPayload.TYPE, ActionPayload.CODEC, ActionPayload::handle);
        // Handlers in this block receive the packet with an IPayloadContext and act on the sending
        // player, as LoadoutPayload.handle does after checking for a ServerPlayer.
        r.playToServer(LoadoutPayload.TYPE, LoadoutPayload.CODEC, LoadoutPayload::handle);
        r.playToServer(AirJumpPayload.TYPE, AirJumpPayload.CODEC, AirJumpPayload::handle);
        r.playToServer(RikaStorePayload.TYPE, RikaStorePayload.CODEC, RikaStorePayload::handle);
        r.playToServer(CapturePayload.TYPE, CapturePayload.CODEC, CapturePayload::handle);
        r.playToServer(CastPayload.TYPE, CastPayload.CODEC, CastPayload::handle);
        r.playToServer(Breach.SwingPayload.TYPE, Breach.SwingPayload.CODEC, Breach.SwingPayload::handle);
        r.playToServer(CullingActionPayload.TYPE, CullingActionPayload.CODEC, CullingActionPayload::handle);

        // server → client
        r.playToClient(AnimPayload.TYPE, AnimPayload.CODEC);
        // Most server-to-client types here register only a type and a codec, with no receiver
        // passed in this method.
        r.playToClient(ScreenFxPayload.TYPE, ScreenFxPayload.CODEC);
        r.playToClient(RevealPayload.TYPE, RevealPayload.CODEC);
        r.playToClient(NoticePayload.TYPE, NoticePayload.CODEC);
        r.playToClient(LookLockPayload.TYPE, LookLockPayload.CODEC);
        r.playToClient(ClashSplitPayload.TYPE, ClashSplitPayload.CODEC);
        r.playToClient(FarFlarePayload.TYPE, FarFlarePayload.CODEC);
        r.playToClient(FxPayload.TYPE, FxPayload.CODEC);
        r.playToClient(ToastPayload.TYPE, ToastPayload.CODEC);
        r.playToClient(DomainHushPayload.TYPE, DomainHushPayload.CODEC);
        r.playToClient(CullingBoardPayload.TYPE, CullingBoardPayload.CODEC);
        r.playToClient(CullingMapPayload.TYPE, CullingMapPayload.CODEC);
        r.playToClient(FactionPayload.TYPE, FactionPayload.CODEC);
        r.playToClient(InvitePayload.TYPE, InvitePayload.CODEC);
        r.playToClient(JitterPayload.TYPE, JitterPayload.CODEC);
        r.playToClient(BloodPayload.TYPE, BloodPayload.CODEC);
        r.playToClient(BloodDrainPayload.TYPE, BloodDrainPayload.CODEC);
        r.playToClient(SixEyesMarkPayload.TYPE, SixEyesMarkPayload.CODEC);
        // FactionTagsPayload and GhostPathPayload are the two client-bound types given a handler
        // in this method.
        r.playToClient(FactionTagsPayload.TYPE, FactionTagsPayload.CODEC, FactionTagsPayload::handle);
        r.playToClient(SpeechPayload.TYPE, SpeechPayload.CODEC);
        r.playToClient(FramePayload.TYPE, FramePayload.CODEC);
        r.playToClient(GhostPathPayload.TYPE, GhostPathPayload.CODEC, GhostPathPayload::handle);
    }

    /**
     * The private constructor blocks instances, since the class only holds the static register
     * method.
     */
    private ModNetwork() {}
}
