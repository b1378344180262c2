/*
 * Plays the guest's sound: connects to the sound port on this device, reads 48 kHz stereo 16-bit
 * little-endian PCM with no header and writes it to an AudioTrack. Like PanelLink it reconnects
 * every 500 ms until stopped. stop() ends the thread and releases the track.
 */
package dev.zalnetec.panel;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

final class AudioLink {

    static final int PORT = 27043;
    private static final int RATE = 48_000;

    private volatile boolean running = true;
    private volatile Socket socket;
    private Thread reader;

    void start() {
        reader = new Thread(this::readLoop, "audio-link");
        reader.start();
    }

    void stop() {
        running = false;
        Socket current = socket;
        if (current != null) try { current.close(); } catch (IOException ignored) {}
        reader.interrupt();
    }

    private void readLoop() {
        AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
        int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT), RATE / 10 * 4);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(format)
                .setBufferSizeInBytes(size)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        try {
            track.play();
            byte[] buffer = new byte[size];
            while (running) {
                try (Socket link = new Socket()) {
                    link.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
                    socket = link;
                    InputStream in = link.getInputStream();
                    // Samples are 4 bytes a frame; an odd tail waits for the next read.
                    int kept = 0;
                    for (int read; running && (read = in.read(buffer, kept, buffer.length - kept)) > 0; ) {
                        int whole = (kept + read) / 4 * 4;
                        track.write(buffer, 0, whole);
                        kept = kept + read - whole;
                        System.arraycopy(buffer, whole, buffer, 0, kept);
                    }
                } catch (IOException lost) {
                    // The guest is not up or went away: try again after the pause.
                } finally {
                    socket = null;
                }
                try { Thread.sleep(500); } catch (InterruptedException stop) { return; }
            }
        } finally {
            track.release();
        }
    }
}
