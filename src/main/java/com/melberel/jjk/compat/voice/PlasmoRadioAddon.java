package com.melberel.jjk.compat.voice;

import com.melberel.jjk.JJK;
import com.melberel.jjk.item.RadioItem;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.audio.codec.AudioDecoder;
import su.plo.voice.api.audio.codec.AudioEncoder;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.event.EventSubscribe;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.event.audio.source.PlayerSpeakEndEvent;
import su.plo.voice.api.server.event.audio.source.PlayerSpeakEvent;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.data.audio.capture.VoiceActivation;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

/**
 * PlasmoVoice server addon: the {@link RadioRelay} audio sink for PlasmoVoice. Relays the
 * talker's proximity voice, decoded, radio-filtered and re-encoded, through direct sources to
 * the listeners {@link RadioRelay} resolves for the talker's frequency.
 *
 * <p>The addon is registered explicitly through {@link #load()}.
 */
@Addon(id = "jjk-radio", name = "Kaisen Crafting radio", version = "1.0.3.1", authors = "example-author")
public final class PlasmoRadioAddon implements AddonInitializer {

    /** Radio scratch line for one talker; each line owns its own codec instances. */
    private static final class Line {
        /**
         * Created lazily on the first relayed packet and reused for every later packet of the same
         * talker.
         */
        AudioDecoder decoder;    // opus, decrypted input
        AudioEncoder encoder;    // opus, re-encoded after the filter
        /**
         * Filter state carried between packets so the radio effect stays continuous across frames.
         */
        final float[] filter = new float[4];
        final Random noise = new Random();
        /** Direct source per listener id. */
        final Map<UUID, ServerDirectSource> sources = new ConcurrentHashMap<>();
    }

    /** Registers this addon with PlasmoVoice. */
    public static void load() {
        PlasmoVoiceServer.getAddonsLoader().load(new PlasmoRadioAddon());
    }

    @InjectPlasmoVoice
    private PlasmoVoiceServer voice;

    /**
     * Talker uuid to that talker's line; entries are only removed at addon shutdown.
     */
    private final Map<UUID, Line> lines = new ConcurrentHashMap<>();

    @Override
    public void onAddonInitialize() {}

    @Override
    public void onAddonShutdown() {
        lines.values().forEach(PlasmoRadioAddon::close);
        lines.clear();
    }

    private static void close(Line line) {
        if (line.decoder != null) line.decoder.close();
        if (line.encoder != null) line.encoder.close();
        line.sources.values().forEach(ServerAudioSource::remove);
    }

    @EventSubscribe
    public void onSpeak(PlayerSpeakEvent e) {
        PlayerAudioPacket packet = e.getPacket();
        // Other activations, such as a group line, are not relayed.
        if (!VoiceActivation.PROXIMITY_ID.equals(packet.getActivationId())) return; // proximity activation only
        if (!(e.getPlayer() instanceof VoiceServerPlayer sender)) return;
        try {
            UUID id = sender.getInstance().getUuid();
            double range = packet.getDistance();
            // The reported distance lets the relay leave out listeners who already hear the talker
            // directly.
            List<UUID> to = RadioRelay.onVoice(id, range);

            // Drop the sources of listeners no longer targeted.
            Line line = lines.computeIfAbsent(id, k -> new Line());
            // Removing a stale source here keeps a listener who drops out and later comes back
            // from receiving a source that was already closed.
            line.sources.entrySet().removeIf(en -> {
                if (to.contains(en.getKey())) return false;
                en.getValue().remove();
                return true;
            });
            // Stale sources are dropped before this return, so an empty target list still tears
            // them down.
            if (to.isEmpty()) return;

            // Listeners get the relayed voice through direct sources on the proximity line,
            // attributed to the talker.
            ServerSourceLine prox = voice.getSourceLineManager()
                    .getLineByName("proximity").orElse(null);
            if (prox == null) return;

            if (line.decoder == null) {
                line.decoder = voice.createOpusDecoder(false);
                line.encoder = voice.createOpusEncoder(false);
            }
            Encryption enc = voice.getDefaultEncryption();
            byte[] data = packet.getData();
            // Decode, apply the radio filter, re-encode.
            short[] pcm = line.decoder.decode(enc == null ? data : enc.decrypt(data));
            RadioItem.distort(pcm, line.filter, line.noise);
            byte[] out = line.encoder.encode(pcm);
            if (enc != null) out = enc.encrypt(out);

            // The copy removes duplicate uuids, so no listener gets the same frame twice.
            for (UUID listenerId : new HashSet<>(to)) {
                ServerDirectSource src = line.sources.get(listenerId);
                if (src == null) {
                    var listener = voice.getPlayerManager().getPlayerById(listenerId).orElse(null);
                    // Listeners offline or without voice chat are skipped and get no source, so
                    // they are checked again on the next packet.
                    if (listener == null || !listener.hasVoiceChat()) continue;
                    src = prox.createDirectSource(listener, false); // mono: re-encoded stream
                    // Attributing the source to the talker makes listeners' clients show the
                    // relayed audio as coming from them.
                    src.setSender(sender);
                    line.sources.put(listenerId, src);
                }
                // The talker's own sequence number is reused, so frame order follows the original
                // stream.
                src.sendAudioFrame(out, packet.getSequenceNumber());
            }
        } catch (Exception ex) {
            // Any failure only drops this one frame; it must not break PlasmoVoice's event
            // handling.
            JJK.LOGGER.debug("[Radio] Plasmo relay failed", ex);
        }
    }

    @EventSubscribe
    public void onSpeakEnd(PlayerSpeakEndEvent e) {
        if (!(e.getPlayer() instanceof VoiceServerPlayer sender)) return;
        Line line = lines.get(sender.getInstance().getUuid());
        if (line == null) return;
        // End the relayed streams together with the talker's own.
        long seq = e.getPacket().getSequenceNumber();
        // Sources stay in the map after the end marker and are reused by the next talkspurt.
        line.sources.values().forEach(s -> s.sendAudioEnd(seq));
        // Fresh codec state for the next talkspurt.
        if (line.decoder != null) line.decoder.reset();
        if (line.encoder != null) line.encoder.reset();
    }

}
