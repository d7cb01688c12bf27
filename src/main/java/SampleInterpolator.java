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
