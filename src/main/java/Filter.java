/**
 * The time-varying filter of a tone. Each direction, 0 forward (zeros) and 1 back (poles), has up
 * to four pole pairs, each with a frequency in Hz and a radius in Q16 set for the start and for the
 * end of its range; span() blends the two settings.
 */
final class Filter {

    /** The taps of the last span() of each direction, in Q16; the forward ones include the gain. */
    static final int[][] coefficients = new int[2][8];

    /** The forward gain of the last span(0, t), in Q16. */
    static int gain;

    /** The number of pole pairs of each direction. */
    final int[] spans = new int[2];

    private final int[] gains = new int[2];
    private final int[][][] frequencies = new int[2][2][4];
    private final int[][][] radii = new int[2][2][4];

    // Reads the pair counts, the start and end gains, then each direction's pairs at the start and
    // at the end, each a frequency and a radius.
    void decode(BitReader reader) {
        spans[0] = reader.readUnsignedByte();
        spans[1] = reader.readUnsignedByte();
        gains[0] = reader.readUnsignedShort();
        gains[1] = reader.readUnsignedShort();
        for (int dir = 0; dir < 2; dir++) {
            for (int end = 0; end < 2; end++) {
                for (int pair = 0; pair < spans[dir]; pair++) {
                    frequencies[dir][end][pair] = reader.readUnsignedShort();
                    radii[dir][end][pair] = reader.readUnsignedShort();
                }
            }
        }
    }

    /**
     * Fills coefficients[dir] for t between 0 (the start settings) and 1 (the end ones): the
     * product of the pairs' polynomials 1 - 2r cos(w) z^-1 + r^2 z^-2, without its leading 1.
     *
     * @return the order, two taps a pair
     */
    int span(int dir, float t) {
        if (dir == 0) {
            gain = (int) (gains[0] + (gains[1] - gains[0]) * t);
        }
        double[] polynomial = {1.0};
        for (int pair = 0; pair < spans[dir]; pair++) {
            double frequency = frequencies[dir][0][pair] + (frequencies[dir][1][pair] - frequencies[dir][0][pair]) * t;
            double radius = (radii[dir][0][pair] + (radii[dir][1][pair] - radii[dir][0][pair]) * t) / 65536.0;
            double first = -2.0 * radius * Math.cos(2.0 * Math.PI * frequency / 22050.0);
            double[] product = new double[polynomial.length + 2];
            for (int k = 0; k < polynomial.length; k++) {
                product[k] += polynomial[k];
                product[k + 1] += first * polynomial[k];
                product[k + 2] += radius * radius * polynomial[k];
            }
            polynomial = product;
        }
        double scale = dir == 0 ? gain : 65536.0;
        for (int k = 1; k < polynomial.length; k++) {
            coefficients[dir][k - 1] = (int) (polynomial[k] * scale);
        }
        return polynomial.length - 1;
    }
}
