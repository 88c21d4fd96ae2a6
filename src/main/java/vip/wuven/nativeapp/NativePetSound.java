/*
 * Synthesizes a short tone into a 16-bit mono PCM buffer at 44100 Hz and plays it through a static
 * AudioTrack. Only the latest track is kept in playing, and the previous one is released before a
 * new one starts.
 */
package vip.wuven.nativeapp;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

// 合成宠物提示音
final class NativePetSound {
    private static AudioTrack playing;
    private NativePetSound() { }

    static void ring(String identity) {
        // pri gets a 1.7 s beat pattern; others get 0.75 s, which is 33075 samples.
        boolean dance = "pri".equals(identity); int sampleRate = 44100; double seconds = dance ? 1.7 : 0.75;
        short[] pcm = new short[(int) (sampleRate * seconds)]; final double BPM = 120;
        for (int i = 0; i < pcm.length; i++) {
            double t = i / (double) sampleRate; double env = Math.pow(0.002857142857142857, Math.min(t, 0.65) / 0.65); double value;
            if (dance) {
                // At 120 BPM a beat lasts 0.5 s. Only the first 0.06 s of beats 0 to 3 sound, at
                // 2600 on even beats and 2200 on odd ones. For example, t = 0.53 gives beat 1, bt
                // 0.03 and 2200.
                int beat = (int) (t / (60 / BPM)); double bt = t - beat * 60 / BPM;
                if (beat >= 4 || bt >= 0.06) value = 0; else { double freq = beat % 2 == 1 ? 2200 : 2600; double phase = (t * freq) % 1; value = 0.02 * Math.pow(0.005, Math.min(bt, 0.05) / 0.05) * (Math.abs(phase - 0.5) * 4 - 1); }
            } else value = 0.035 * env * (Math.sin(8284.379827516284 * t) + Math.sin(t * 16568.75965503257));
            // Samples are scaled by three times full range and clamped into the short range.
            pcm[i] = (short) Math.max(-32768, Math.min(32767, value * 3 * 32767));
        }
        // Any RuntimeException from building or playing the track is swallowed, so failure simply
        // means silence.
        try { if(playing != null) { playing.release(); playing = null; }
            AudioTrack track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.length * 2).build();
            track.write(pcm, 0, pcm.length); track.play(); playing = track;
        } catch (RuntimeException ignored) { }
    }
}
