/*
 * Generates white, pink or brown noise one sample at a time, fading the gain in and out and
 * switching to a new noise kind only after the old one has faded to silence. Each render call
 * fills one buffer. The instance keeps its random state, filter memory and gain between calls, so
 * blocks join without clicks. State separately combines the user's choice, a timer, pauses,
 * interruptions and calls into one playing flag.
 */
package vip.wuven.nativeapp;

import java.util.Arrays;

final class NativeFocusNoise {
    static final String WHITE = "white";
    static final String PINK = "pink";
    static final String BROWN = "brown";
    static final String[] KINDS = {WHITE, PINK, BROWN};

    static float level(String kind) {
        if (WHITE.equals(kind)) return 0.085f;
        if (PINK.equals(kind)) return 0.32f;
        return 0.42f;
    }

    static boolean known(String kind) {
        return WHITE.equals(kind) || PINK.equals(kind) || BROWN.equals(kind);
    }

    private final float[] pink = new float[7];
    private final float slow;
    private final float fast;
    private String kind;
    private long seed;
    private float brown;
    private float gain;

    NativeFocusNoise(String kind, double rate, long seed) {
        // The rate is floored at 8000. Slow ramps gain across about one second of samples and fast
        // across 0.15 s; at 48000 Hz, slow is 1/48000 and fast is about 1/7200.
        double safe = Math.max(8000, rate);
        slow = (float) (1.0 / (safe * 1.0));
        fast = (float) (1.0 / (safe * 0.15));
        this.kind = known(kind) ? kind : BROWN;
        // A xorshift state of zero would stay zero forever, so zero is replaced.
        this.seed = seed == 0L ? 0x9E3779B97F4A7C15L : seed;
    }

    boolean silent() {
        return gain <= 0f;
    }

    private float white() {
        long x = seed;
        x ^= x >>> 12;
        x ^= x << 25;
        x ^= x >>> 27;
        seed = x;
        // The top 32 bits of the product are read as a signed int, and dividing by 2^31 maps them
        // into [-1, 1).
        int value = (int) ((x * 2685821657736338717L) >>> 32);
        return value / 2_147_483_648.0f;
    }

    private float raw() {
        float n = white();
        if (WHITE.equals(kind)) return n;
        if (PINK.equals(kind)) {
            // Six leaky sums plus a one-sample delayed term shape the white input. The sum is
            // scaled by 0.11 and clamped.
            pink[0] = 0.99886f * pink[0] + n * 0.0555179f;
            pink[1] = 0.99332f * pink[1] + n * 0.0750759f;
            pink[2] = 0.96900f * pink[2] + n * 0.1538520f;
            pink[3] = 0.86650f * pink[3] + n * 0.3104856f;
            pink[4] = 0.55000f * pink[4] + n * 0.5329522f;
            pink[5] = -0.7616f * pink[5] - n * 0.0168980f;
            float out = pink[0] + pink[1] + pink[2] + pink[3] + pink[4] + pink[5] + pink[6] + n * 0.5362f;
            pink[6] = n * 0.115926f;
            return Math.max(-1f, Math.min(1f, out * 0.11f));
        }
        // Dividing by 1.02 makes this integrator leaky, so the random walk stays bounded before
        // the 3.5 boost and clamp.
        brown = (brown + 0.02f * n) / 1.02f;
        return Math.max(-1f, Math.min(1f, brown * 3.5f));
    }

    static float curve(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        // Smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5, so fades start and end gently.
        return clamped * clamped * (3f - 2f * clamped);
    }

    void render(float[] output, int frames, boolean playing, String requested, boolean releaseContinuously) {
        String target = known(requested) ? requested : kind;
        for (int i = 0; i < Math.min(frames, output.length); i++) {
            // Recomputed each frame because kind can change partway through the loop.
            boolean same = kind.equals(target);
            float desired = playing && same ? 1f : 0f;
            if (gain < desired) gain = Math.min(desired, gain + slow);
            else if (gain > desired) gain = Math.max(desired, gain - (same && !releaseContinuously ? slow : fast));
            // The kind swaps only at zero gain, and filter memory is cleared so the new kind
            // starts fresh.
            if (!same && gain <= 0f) {
                kind = target;
                Arrays.fill(pink, 0f);
                brown = 0f;
            }
            if (gain <= 0f) { output[i] = 0f; continue; }
            float sample = raw() * level(kind) * curve(gain);
            output[i] = Float.isNaN(sample) || Float.isInfinite(sample) ? 0f : Math.max(-1f, Math.min(1f, sample));
        }
    }

    static final class State {
        String choice;
        boolean timerRunning;
        boolean paused;
        boolean interrupted;
        boolean inCall;

        boolean wanted() { return choice != null && timerRunning; }
        boolean playing() { return wanted() && !interrupted && !paused && !inCall; }
        void choose(String value) { choice = value; paused = false; }
        void timer(boolean value) {
            if (value == timerRunning) return;
            timerRunning = value;
            paused = false;
            interrupted = false;
        }
        void interruptionBegan() { if (wanted()) interrupted = true; }
        /**
         * If the interruption ended without resuming, it becomes a user-visible pause.
         */
        void interruptionEnded(boolean shouldResume) {
            if (!interrupted) return;
            interrupted = false;
            if (!shouldResume) paused = true;
        }
        void outputLost() { if (playing()) paused = true; }
        void toggle() {
            if (playing()) paused = true;
            else { paused = false; interrupted = false; }
        }
        void callBegan() { inCall = true; }
        void callEnded() {
            if (!inCall) return;
            inCall = false;
            // After a call, playback stays paused instead of resuming on its own.
            if (wanted()) paused = true;
        }
    }
}
