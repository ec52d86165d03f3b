package bluetooth;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * A short sine tone on the media stream. The samples are built once; the track is made on the
 * first start() and freed by cancel().
 */
public class TonePlayer {

    private static final int SAMPLE_RATE = 44100;

    /**
     * 16-bit mono PCM, low byte first.
     */
    private final byte[] samples;
    private AudioTrack track;

    public TonePlayer(double frequencyHz, int durationMs) {
        // For example, 200 ms gives 44100 * 200 / 1000 = 8820 samples, or 17640 bytes. The int
        // product overflows beyond about 48 seconds.
        int count = SAMPLE_RATE * durationMs / 1000;
        samples = new byte[count * 2];
        for (int i = 0; i < count; ++i) {
            // The peak amplitude is full scale, Short.MAX_VALUE.
            short value = (short) (Math.sin(2 * Math.PI * frequencyHz * i / SAMPLE_RATE) * Short.MAX_VALUE);
            // The low byte comes first, then the high byte from the shift, the order the samples
            // field states.
            samples[2 * i] = (byte) value;
            samples[2 * i + 1] = (byte) (value >> 8);
        }
    }

    /**
     * Plays the tone from its beginning, cutting short one still playing.
     */
    public void start() {
        if (track == null) {
            // In static mode the buffer must hold the whole tone. So its size is exactly the
            // sample bytes, and the data is written once before the first play.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples.length)
                    .build();
            track.write(samples, 0, samples.length);
        } else {
            // A static track must be stopped before it can be rewound.
            track.stop();
            track.reloadStaticData();
        }
        track.play();
    }

    public void cancel() {
        if (track != null) {
            // A released track cannot be used again; clearing it makes the next start build a new
            // one.
            track.release();
            track = null;
        }
    }
}
