/**
 * Decodes a tone description from a BitReader and renders it into integer samples clamped to the
 * signed 16-bit range. decode must run before synthesize, because synthesize uses the envelopes
 * and the filter that decode creates. synthesize adds up to five harmonic oscillators driven by
 * the pitch and volume envelopes, with optional vibrato and tremolo, then applies an optional
 * gate, echo and time-varying filter before clamping. Every instance shares the static samples
 * buffer, so each call overwrites the previous result, and the array it returns is that shared
 * buffer, of which only the first duration entries belong to the tone.
 */
final class Synthesizer {

    private SampleInterpolator pitchEnvelope,
                       volumeEnvelope;
    private SampleInterpolator vibratoRate,
                       vibratoDepth;
    private SampleInterpolator tremoloRate,
                       tremoloDepth;
    private SampleInterpolator filterSweepEnvelope,
                       filterSweepRate;
    private final int[] harmonicVolumes = new int[5];
    private final int[] harmonicSemitones = new int[5];
    private final int[] harmonicDelays = new int[5];
    /**
     * reverbMix is a percentage; it starts at 100 until decode reads a value.
     */
    private int reverbDelay, reverbMix = 100;
    private Filter filter;
    private SampleInterpolator noiseEnvelope;
    int sampleLength = 500;
    int phase;
    private static int[] samples;
    private static int[] noiseTable, sineTable;
    /**
     * Per-harmonic working state shared by all instances, rebuilt at the start of each synthesize
     * call for every harmonic whose volume is not zero.
     */
    private static final int[] harmonicPhase = new int[5];
    private static final int[] harmonicStep = new int[5];
    private static final int[] harmonicGain = new int[5];
    private static final int[] harmonicPhaseStep = new int[5];
    private static final int[] harmonicOffset = new int[5];
    /**
     * duration is a count of samples and must fit the 220500-entry buffer. ratio converts the
     * tone's time units into samples: duration 22050 with sampleRate 1000 gives 22.05, so a
     * harmonic delay of 100 becomes 2205 samples.
     */
    public int[] synthesize(int duration, int sampleRate) {
        for (int i = 0; i < duration; i++) {
            Synthesizer.samples[i] = 0;
        }
        // The buffer is zeroed first, so this early return yields silence of the requested length.
        if (sampleRate < 10) return Synthesizer.samples;

        final double ratio = duration / (sampleRate + 0.0);
        this.pitchEnvelope.reset();
        this.volumeEnvelope.reset();

        int phaseStep = 0;
        int phaseDelta = 0;
        int vibratoPhase = 0;
        if (this.vibratoRate != null) {
            this.vibratoRate.reset();
            this.vibratoDepth.reset();
            // Each sample advances the vibrato phase by phaseDelta plus phaseStep scaled by the
            // rate envelope's current value shifted down 16 bits, so the rate envelope moves the
            // speed between its start and end values.
            phaseStep =
            (int) ((this.vibratoRate.end - this.vibratoRate.start) *
                     32.768 / ratio);
            phaseDelta =
                (int) (this.vibratoRate.start * 32.768 / ratio);
        }
        int tremoloStep = 0;
        int tremoloDelta = 0;
        int tremoloPhase = 0;
        if (this.tremoloRate != null) {
            this.tremoloRate.reset();
            this.tremoloDepth.reset();
            tremoloStep =
                (int) ((this.tremoloRate.end -
                          this.tremoloRate.start) * 32.768 /
                         ratio);
            tremoloDelta =
                (int) (this.tremoloRate.start * 32.768 / ratio);
        }

        for (int i = 0; i < 5; i++) {
            if (this.harmonicVolumes[i] != 0) {
                Synthesizer.harmonicPhase[i] = 0;
                Synthesizer.harmonicStep[i] =
                    (int) (this.harmonicDelays[i] * ratio);
                // A volume of 100 percent gives a gain of 16384, and the volume*gain>>15 step
                // below then yields half of the envelope volume.
                Synthesizer.harmonicGain[i] = (this.harmonicVolumes[i] << 14) / 100;
                // Both the sweep and the base phase step are scaled by the same power of the
                // harmonic's semitone value, so the whole pitch envelope is shifted for that
                // harmonic.
                Synthesizer.harmonicPhaseStep[i] =
                    (int) ((this.pitchEnvelope.end -
                             this.pitchEnvelope.start) *
                            32.768 *
                            Math.pow(1.0057929410678534,
                                                this.harmonicSemitones[i]) /
                            ratio);
                Synthesizer.harmonicOffset[i] =
                    (int) (this.pitchEnvelope.start * 32.768 *
                            Math.pow(1.0057929410678534,
                                                this.harmonicSemitones[i]) / ratio);
            }
        }

        for (int i = 0; i < duration; i++) {
            int frequency = this.pitchEnvelope.nextSample(duration);
            int volume = this.volumeEnvelope.nextSample(duration);

            // vibrato modulates the pitch
            if (this.vibratoRate != null) {
                final int rate = this.vibratoRate.nextSample(duration);
                final int depth = this.vibratoDepth.nextSample(duration);
                final int vibrato =
                    this.sampleWaveform(depth, vibratoPhase,
                             this.vibratoRate.shift);
                // Half of the vibrato waveform is added to the pitch envelope's output before it
                // drives the harmonics.
                frequency += vibrato >> 1;
                vibratoPhase += (rate * phaseStep >> 16) + phaseDelta;
            }

            // tremolo modulates the volume
            if (this.tremoloRate != null) {
                final int rate = this.tremoloRate.nextSample(duration);
                final int depth = this.tremoloDepth.nextSample(duration);
                final int tremolo =
                    this.sampleWaveform(depth, tremoloPhase,
                             this.tremoloRate.shift);
                // A tremolo value of 0 leaves the volume unchanged, and 16384 gives
                // (8192+32768)>>15 scaling, that is 1.25 times the volume.
                volume = volume * ((tremolo >> 1) + 32768) >> 15;
                tremoloPhase += (rate * tremoloStep >> 16) + tremoloDelta;
            }

            for (int harmonic = 0; harmonic < 5; harmonic++) {
                if (this.harmonicVolumes[harmonic] != 0) {
                    final int position = i + Synthesizer.harmonicStep[harmonic];
                    // Samples pushed past the end by a harmonic's delay are dropped, and that
                    // harmonic's phase stops advancing from then on.
                    if (position < duration) {
                        Synthesizer.samples[position] +=
                            this.sampleWaveform(volume *
                                      Synthesizer.harmonicGain[harmonic] >>
                                                 15,
                                             Synthesizer.harmonicPhase[harmonic],
                                             this.pitchEnvelope.shift);
                        Synthesizer.harmonicPhase[harmonic] +=
                            (frequency *
                              Synthesizer.harmonicPhaseStep[harmonic] >>
                             16) + Synthesizer.harmonicOffset[harmonic];
                    }
                }
            }
        }

        // gate: alternately silences runs of samples
        if (this.filterSweepEnvelope != null) {
            this.filterSweepEnvelope.reset();
            this.filterSweepRate.reset();
            int counter = 0;
            boolean flag = true;
            // The counter gains 256 per sample and flips the gate when it reaches the threshold
            // for the current state; with a threshold of 2560 the state changes every 10 samples.
            // The gate starts in the silencing state, so the first run is zeroed.
            for (int i = 0; i < duration; i++) {
                int onSample = this.filterSweepEnvelope.nextSample(duration);
                int offSample = this.filterSweepRate.nextSample(duration);
                int threshold;
                if (flag) {
                    threshold = this.filterSweepEnvelope.start +
                          ((this.filterSweepEnvelope.end -
                            this.filterSweepEnvelope.start) *
                           onSample >> 8);
                } else {
                    threshold = this.filterSweepEnvelope.start +
                          ((this.filterSweepEnvelope.end -
                            this.filterSweepEnvelope.start) *
                           offSample >> 8);
                }
                counter += 256;
                if (counter >= threshold) {
                    counter = 0;
                    flag = !flag;
                }
                if (flag) {
                    Synthesizer.samples[i] = 0;
                }
            }
        }

        if (this.reverbDelay > 0 && this.reverbMix > 0) {
            final int delay = (int) (this.reverbDelay * ratio);
            // The loop runs forward in place, so echoes feed later echoes: with a mix of 50 and a
            // delay of 100, sample 200 gets half of sample 100, which already holds half of sample
            // 0.
            for (int i = delay; i < duration; i++) {
                Synthesizer.samples[i] +=
                    Synthesizer.samples[i - delay] *
                    this.reverbMix / 100;
            }
        }

        // time-varying filter, orders re-evaluated every 128 samples
        if (this.filter.spans[0] > 0 || this.filter.spans[1] > 0) {
            // The filter orders come from Filter.span, given the noise envelope value divided by
            // 65536, and the taps use Filter's static coefficients and gain. The filter only runs
            // when the tone holds at least as many samples as both orders together.
            this.noiseEnvelope.reset();
            int noise = this.noiseEnvelope.nextSample(duration + 1);
            int forwardOrder = this.filter.span(0, noise / 65536.0F);
            int backwardOrder = this.filter.span(1, noise / 65536.0F);
            if (duration >= forwardOrder + backwardOrder) {
                int pos = 0;
                int limit = backwardOrder;
                if (limit > duration - forwardOrder) {
                    limit = duration - forwardOrder;
                }
                // Filtering in place works because the forward taps read only positions at or
                // after pos, which are still unfiltered, while the backward taps read only
                // positions before pos, which already hold output. In this first stretch the
                // backward taps are limited to pos so no index goes below 0.
                while (pos < limit) {
                    int sample = (int) ((long) Synthesizer.samples[pos + forwardOrder] * Filter.gain >> 16);
                    for (int k = 0; k < forwardOrder; k++) {
                        sample += (int) ((long) Synthesizer.samples[pos + forwardOrder - 1 - k] *
                                     Filter.coefficients[0][k] >>
                                     16);
                    }
                    for (int k = 0; k < pos; k++) {
                        sample -= (int) ((long) Synthesizer.samples[pos - 1 - k] *
                                 Filter.coefficients[1][k] >> 16);
                    }
                    Synthesizer.samples[pos] = sample;
                    // The noise envelope is stepped once per sample to stay in time, but its value
                    // only changes the orders at each 128-sample boundary.
                    noise = this.noiseEnvelope.nextSample(duration + 1);
                    pos++;
                }
                // The rest is filtered in blocks ending at multiples of 128, each clipped so
                // pos+forwardOrder stays inside the tone, with the orders recomputed from the
                // latest noise value between blocks.
                limit = 128;
                while (true) {
                    if (limit > duration - forwardOrder) {
                        limit = duration - forwardOrder;
                    }
                    while (pos < limit) {
                        int sample = (int) ((long) Synthesizer.samples[pos + forwardOrder] * Filter.gain >> 16);
                        for (int k = 0; k < forwardOrder; k++) {
                            sample += (int) ((long) Synthesizer.samples[pos + forwardOrder - 1 - k] *
                                    Filter.coefficients[0][k] >>
                                         16);
                        }
                        for (int k = 0; k < backwardOrder; k++) {
                            sample -= (int) ((long) Synthesizer.samples[pos - 1 - k] *
                                    Filter.coefficients[1][k] >> 16);
                        }
                        Synthesizer.samples[pos] = sample;
                        noise = this.noiseEnvelope.nextSample(duration + 1);
                        pos++;
                    }

                    if (pos >= duration - forwardOrder) {
                        break;
                    }
                    forwardOrder = this.filter.span(0, noise / 65536.0F);
                    backwardOrder = this.filter.span(1, noise / 65536.0F);
                    limit += 128;
                }

                // In the tail the forward taps that would reach past the end are skipped and the
                // gain term is dropped: with duration 1000, forwardOrder 4 and pos 997, k starts
                // at 1 and the highest index read is 999.
                for (; pos < duration; pos++) {
                    int sample = 0;
                    for (int k = pos + forwardOrder - duration; k < forwardOrder; k++) {
                        sample += (int) ((long) Synthesizer.samples[pos + forwardOrder - 1 - k] *
                                     Filter.coefficients[0][k] >>
                                     16);
                    }

                    for (int k = 0; k < backwardOrder; k++) {
                        sample -= (int) ((long) Synthesizer.samples[pos - 1 - k] *
                                     Filter.coefficients[1][k] >> 16);
                    }

                    Synthesizer.samples[pos] = sample;
                    this.noiseEnvelope.nextSample(duration + 1);
                }
            }
        }
        for (int i = 0; i < duration; i++) {
            if (Synthesizer.samples[i] < -32768) {
                Synthesizer.samples[i] = -32768;
            }
            if (Synthesizer.samples[i] > 32767) {
                Synthesizer.samples[i] = 32767;
            }
        }
        return Synthesizer.samples;
    }
    /**
     * The low 15 bits of the phase form one cycle. Waveform 1 is a square wave, 2 reads the Q14
     * sine table, 3 is a sawtooth that rises from -amplitude at phase 0 through 0 at 16384, and 4
     * reads the noise table; any other value gives silence.
     */
    private int sampleWaveform(int amplitude, int phase, int waveform) {
        if (waveform == 1)
            if ((phase & 0x7FFF) < 16384) return amplitude;
            else return -amplitude;

        if (waveform == 2)
            return Synthesizer.sineTable[phase & 0x7FFF] *
                   amplitude >>
                   14;

        if (waveform == 3)
            return ((phase & 0x7FFF) * amplitude >> 14) -
                   amplitude;

        if (waveform == 4)
            return Synthesizer.noiseTable[phase / 2607 & 0x7FFF] *
                   amplitude;

        return 0;
    }

    public Synthesizer() {}

    /**
     * Reads a tone: the pitch and volume envelopes; the vibrato, tremolo and gate pairs, each after
     * a byte that is 1 when the pair is there; up to five harmonics, each a volume in percent (0
     * ends the list), tenths of a semitone (signed) and a delay in ms; the reverb delay and mix;
     * the length in ms; the filter and, when it has pole pairs, its envelope.
     */
    void decode(BitReader reader) {
        // Fields are read in a fixed order, so the order of these reads must match the encoded
        // layout.
        this.pitchEnvelope = envelope(reader);
        this.volumeEnvelope = envelope(reader);
        if (reader.readUnsignedByte() != 0) {
            this.vibratoRate = envelope(reader);
            this.vibratoDepth = envelope(reader);
        }
        if (reader.readUnsignedByte() != 0) {
            this.tremoloRate = envelope(reader);
            this.tremoloDepth = envelope(reader);
        }
        if (reader.readUnsignedByte() != 0) {
            this.filterSweepEnvelope = envelope(reader);
            this.filterSweepRate = envelope(reader);
        }
        for (int i = 0; i < 5; i++) {
            this.harmonicVolumes[i] = reader.readUnsignedShort();
            // A stored zero ends the list, and synthesize skips any slot whose volume is zero.
            if (this.harmonicVolumes[i] == 0) break;
            this.harmonicSemitones[i] = reader.readShort();
            this.harmonicDelays[i] = reader.readUnsignedShort();
        }
        this.reverbDelay = reader.readUnsignedShort();
        this.reverbMix = reader.readUnsignedShort();
        this.sampleLength = reader.readUnsignedShort();
        this.filter = new Filter();
        this.filter.decode(reader);
        // The noise envelope is read under the same condition that synthesize checks before using
        // it.
        if (this.filter.spans[0] > 0 || this.filter.spans[1] > 0) {
            this.noiseEnvelope = envelope(reader);
        }
    }

    private static SampleInterpolator envelope(BitReader reader) {
        final SampleInterpolator envelope = new SampleInterpolator();
        envelope.decode(reader);
        return envelope;
    }

    // Ten seconds of samples at 22050 Hz; table 2 is a sine in Q14 and table 4 noise of +1 and -1.
    static {
        Synthesizer.samples = new int[220500];
        Synthesizer.sineTable = new int[32768];
        Synthesizer.noiseTable = new int[32768];
        // A fixed seed makes the noise table the same on every run.
        final java.util.Random random = new java.util.Random(0);
        for (int i = 0; i < 32768; i++) {
            Synthesizer.sineTable[i] = (int) (Math.sin(i * Math.PI / 16384) * 16384);
            Synthesizer.noiseTable[i] = (random.nextInt() & 2) - 1;
        }
    }
}
