import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SynthesizerTest {

    /** An envelope: waveform, start, end, then breakpoints as (position, value) pairs. */
    private static TestData.Out env(TestData.Out out, int waveform, int start, int end, int... points) {
        return out.u8(waveform).u32(start, end).u8(points.length / 2).u16(points);
    }

    /** A square tone's pitch (Hz at the envelope's value 0 and 65536) and volume breakpoints. */
    private static TestData.Out tone(int from, int to, int... volume) {
        return env(env(TestData.out(), 1, from, to, 0, 0), 0, 0, 0, volume);
    }

    /** After a tone(): no modulation, the harmonics' bytes, no reverb, the length, no filter. */
    private static TestData.Out plain(TestData.Out out, int ms, int... harmonics) {
        return out.u8(0, 0, 0).u16(harmonics).u16(0, 0, ms).u8(0, 0).u16(0, 0);
    }

    private static Synthesizer decode(TestData.Out out) {
        byte[] bytes = out.toByteArray();
        BitReader reader = new BitReader(bytes);
        Synthesizer synth = new Synthesizer();
        synth.decode(reader);
        assertEquals(bytes.length, reader.position, "bytes read");
        return synth;
    }

    private static int[] render(TestData.Out out, int duration, int ms) {
        return Arrays.copyOf(decode(out).synthesize(duration, ms), duration);
    }

    private static int crossings(int[] samples) {
        int count = 0;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i] < 0 != samples[i - 1] < 0) {
                count++;
            }
        }
        return count;
    }

    private static int[] filled(int value) {
        int[] samples = new int[2205];
        Arrays.fill(samples, value);
        return samples;
    }

    @Test
    void squareToneCrossesZeroTwiceEachCycle() {
        int[] samples = render(plain(tone(441, 441, 0, 65535), 1000, 100, 0, 0, 0), 22050, 1000);
        assertEquals(882, crossings(samples), 2);
        for (int sample : samples) {
            assertEquals(32767, Math.abs(sample));
        }
    }

    @Test
    void harmonicsShiftPitchByTenthsOfSemitonesAndStartAfterTheirDelay() {
        TestData.Out steady = tone(441, 441, 0, 65535);
        assertEquals(1764, crossings(render(plain(steady, 1000, 100, 120, 0, 0), 22050, 1000)), 4);
        steady = tone(441, 441, 0, 65535);
        assertEquals(441, crossings(render(plain(steady, 1000, 100, -120, 0, 0), 22050, 1000)), 2);

        // 10 ms at 22.05 samples a ms: the harmonic starts, at phase 0, on sample 220
        int[] delayed = render(plain(tone(441, 441, 0, 65535), 100, 100, 0, 10, 0), 2205, 100);
        assertEquals(0, delayed[219]);
        assertEquals(32767, delayed[220]);
    }

    @Test
    void modulationPairsBendPitchAndScaleVolume() {
        TestData.Out out = tone(0, 882, 0, 32768).u8(1);
        // vibrato: a steady square of 0 Hz whose amplitude 65535 lifts the pitch envelope by half
        env(env(out, 1, 0, 0, 0, 0), 0, 0, 0, 0, 65535).u8(1);
        // tremolo: the same with amplitude 32768 scales the volume by 1.5
        env(env(out, 1, 0, 0, 0, 0), 0, 0, 0, 0, 32768).u8(0);
        int[] samples = render(out.u16(100, 0, 0, 0).u16(0, 0, 1000).u8(0, 0).u16(0, 0), 22050, 1000);
        assertEquals(882, crossings(samples), 4);
        for (int sample : samples) {
            assertEquals(24576, Math.abs(sample));
        }
    }

    @Test
    void volumeEnvelopeShapesTheAmplitude() {
        // 0 Hz keeps the square high, so each sample is half the volume envelope's value
        int[] samples = render(plain(tone(0, 0, 0, 0, 32768, 65535, 65535, 0), 100, 100, 0, 0, 0), 2205, 100);
        assertEquals(0, samples[0]);
        assertEquals(16384, samples[551], 20);
        assertEquals(32767, samples[1102]);
        assertEquals(16384, samples[1653], 20);
        assertEquals(0, samples[2204]);
    }

    @Test
    void belowTenMillisecondsTheResultIsSilence() {
        Synthesizer synth = decode(plain(tone(0, 0, 0, 65535), 10, 100, 0, 0, 0));
        assertEquals(32767, synth.synthesize(220, 10)[219]);
        assertArrayEquals(new int[220], Arrays.copyOf(synth.synthesize(220, 9), 220));
    }

    @Test
    void gateSilencesItsFirstRunThenAlternates() {
        TestData.Out out = tone(0, 0, 0, 65535).u8(0, 0, 1);
        // thresholds 25600 + 25600 * value / 256: closed runs of 100 samples, open runs of 200
        env(env(out, 0, 25600, 51200, 0, 0), 0, 0, 0, 0, 256);
        int[] samples = render(out.u16(100, 0, 0, 0).u16(0, 0, 100).u8(0, 0).u16(0, 0), 2205, 100);
        assertEquals(0, samples[0]);
        assertEquals(0, samples[98]);
        assertEquals(32767, samples[99]);
        assertEquals(32767, samples[298]);
        assertEquals(0, samples[299]);
        assertEquals(0, samples[398]);
        assertEquals(32767, samples[399]);
    }

    @Test
    void reverbAddsADelayedCopyThatFeedsBack() {
        // a steady 8192, reverb after 10 ms (220 samples) at 50 %
        TestData.Out out = tone(0, 0, 0, 16384).u8(0, 0, 0).u16(100, 0, 0, 0);
        int[] samples = render(out.u16(10, 50, 100).u8(0, 0).u16(0, 0), 2205, 100);
        assertEquals(8192, samples[219]);
        assertEquals(8192 + 4096, samples[220]);
        assertEquals(8192 + 4096, samples[439]);
        assertEquals(8192 + 6144, samples[440]);
    }

    @Test
    void filterAppliesItsPolesAndZerosAndNoPairsLeaveTheSignal() {
        // a steady 16384 input throughout
        TestData.Out out = tone(0, 0, 0, 32768).u8(0, 0, 0).u16(100, 0, 0, 0, 0, 0, 100);
        int[] none = render(out.u8(0, 0).u16(32768, 32768), 2205, 100);
        assertArrayEquals(filled(16384), none);

        // poles: a double pole at 0 Hz, radius 0.5, gain 0.25 at the start; the noise envelope
        // stays 0, so the end settings (radius 0, gain 1) are not used
        out = tone(0, 0, 0, 32768).u8(0, 0, 0).u16(100, 0, 0, 0, 0, 0, 100);
        out.u8(0, 1).u16(16384, 65535).u16(0, 32768, 0, 0);
        int[] poles = render(env(out, 0, 0, 0, 0, 0), 2205, 100);
        assertEquals(4096, poles[0]);
        assertEquals(8192, poles[1]);
        assertEquals(11264, poles[2]);
        assertEquals(16384, poles[2204], 4);

        // zeros: a double zero at 0 Hz, radius 1, removes the steady level, leaving the step at
        // the tone's end, where the forward taps run past the buffer
        out = tone(0, 0, 0, 32768).u8(0, 0, 0).u16(100, 0, 0, 0, 0, 0, 100);
        out.u8(1, 0).u16(65535, 65535).u16(0, 65535, 0, 65535);
        int[] zeros = render(env(out, 0, 0, 0, 0, 0), 2205, 100);
        for (int i = 0; i < 2203; i++) {
            assertEquals(0, zeros[i], 2);
        }
        assertEquals(-16384, zeros[2203], 2);
        assertEquals(16384, zeros[2204], 2);
    }

    @Test
    void samplesAreClampedTo16Bits() {
        // five full harmonics, the list needing no ending 0, add up to five times 32767
        TestData.Out out = tone(441, 441, 0, 65535).u8(0, 0, 0);
        out.u16(100, 0, 0, 100, 0, 0, 100, 0, 0, 100, 0, 0, 100, 0, 0);
        int[] samples = render(out.u16(0, 0, 100).u8(0, 0).u16(0, 0), 2205, 100);
        for (int sample : samples) {
            assertTrue(sample == 32767 || sample == -32768, "sample " + sample);
        }
        assertEquals(88, crossings(samples), 2);
    }
}
