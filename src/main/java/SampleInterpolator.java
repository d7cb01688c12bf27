final class SampleInterpolator {

    private int length;
    private int[] scales;
    private int[] values;
    int start;
    int end;
    int shift;
    private int threshold;
    private int index;
    private int slope;
    private int accumulator;
    private int position;

    public SampleInterpolator() {
    }

    // Reads the waveform, the start and end settings, then the breakpoints: each a position as a
    // fraction of 65536 of the tone and a value.
    void decode(BitReader reader) {
        shift = reader.readUnsignedByte();
        start = reader.readInt();
        end = reader.readInt();
        length = reader.readUnsignedByte();
        scales = new int[length];
        values = new int[length];
        for (int i = 0; i < length; i++) {
            scales[i] = reader.readUnsignedShort();
            values[i] = reader.readUnsignedShort();
        }
    }

    void reset() {
        threshold = 0;
        index = 0;
        slope = 0;
        accumulator = 0;
        position = 0;
    }

    // steps linearly between breakpoints; the accumulator carries 15 fraction bits
    int nextSample(int sample) {
        if (position >= threshold) {
            accumulator = values[index++] << 15;
            if (index >= length) {
                index = length - 1;
            }
            threshold = (int) (scales[index] / 65536.0 * sample);
            if (threshold > position) {
                slope = ((values[index] << 15) - accumulator) / (threshold - position);
            }
        }
        accumulator += slope;
        position++;
        return (accumulator - slope) >> 15;
    }

}
