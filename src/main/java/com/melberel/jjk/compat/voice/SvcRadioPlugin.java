package com.melberel.jjk.compat.voice;

import com.melberel.jjk.JJK;
import com.melberel.jjk.item.RadioItem;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple Voice Chat plugin: the {@link RadioRelay} audio sink for SVC. The talker's voice is
 * decoded, radio-filtered, re-encoded and sent over a static audio channel to the listeners
 * {@link RadioRelay} resolves, using the server's voice chat distance as the proximity range.
 */
@ForgeVoicechatPlugin
public class SvcRadioPlugin implements VoicechatPlugin {

    /** Radio scratch line for one talker; each line owns its own codec instances. */
    private static final class Line {
        final OpusDecoder decoder;
        final OpusEncoder encoder;
        final float[] filter = new float[4];
        final Random noise = new Random();
        final StaticAudioChannel channel;

        Line(VoicechatServerApi api, UUID sender) {
            decoder = api.createDecoder();
            encoder = api.createEncoder();
            // Stable channel id per sender.
            channel = api.createStaticAudioChannel(UUID.nameUUIDFromBytes(
                    ("jjk_radio:" + sender).getBytes(StandardCharsets.UTF_8)));
        }

        void close() {
            decoder.close();
            encoder.close();
        }
    }

    /**
     * Lines are created on the first relayed packet and freed on disconnect.
     */
    private final Map<UUID, Line> lines = new ConcurrentHashMap<>();

    @Override
    public String getPluginId() {
        return "jjk_radio";
    }

    @Override
    public void registerEvents(EventRegistration r) {
        r.registerEvent(MicrophonePacketEvent.class, this::onMic);
        r.registerEvent(PlayerDisconnectedEvent.class, e -> {
            Line line = lines.remove(e.getPlayerUuid());
            if (line != null) line.close(); // free the talker's codecs
        });
    }

    /** Re-send the talker's voice to the players resolved by the relay. */
    private void onMic(MicrophonePacketEvent e) {
        try {
            var from = e.getSenderConnection();
            MicrophonePacket packet = e.getPacket();
            byte[] data = packet.getOpusEncodedData();
            if (from == null || data.length == 0) return; // nothing to relay
            VoicechatServerApi api = e.getVoicechat();
            UUID sender = from.getPlayer().getUuid();
            // SVC packets carry no distance, so the server-wide voice chat distance is used as the
            // talker's proximity range.
            List<UUID> to = RadioRelay.onVoice(sender, api.getVoiceChatDistance());
            if (to.isEmpty()) return;

            // computeIfAbsent builds at most one line, with its own codecs, per talker.
            Line line = lines.computeIfAbsent(sender, id -> new Line(api, id));
            // Creating the static channel can give null; in that case relaying is skipped for this
            // talker.
            if (line.channel == null) return;
            // Targets are rebuilt for each packet, so listeners who leave the relay stop receiving
            // audio at once.
            line.channel.clearTargets();
            int on = 0;
            for (UUID listener : to) {
                VoicechatConnection conn = api.getConnectionOf(listener);
                // Only connected listeners with voice chat turned on are counted in on and added
                // as targets.
                if (conn != null && conn.isConnected() && !conn.isDisabled()) {
                    line.channel.addTarget(conn);
                    on++;
                }
            }
            // No decoding happens when no one can hear, which saves codec work.
            if (on == 0) return; // no reachable listener
            // Decode, apply the radio filter, re-encode.
            short[] pcm = line.decoder.decode(data);
            RadioItem.distort(pcm, line.filter, line.noise);
            line.channel.send(line.encoder.encode(pcm));
        } catch (RuntimeException ex) {
            JJK.LOGGER.debug("[Radio] SVC relay failed", ex);
        }
    }

}
