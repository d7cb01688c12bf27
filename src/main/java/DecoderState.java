/**
 * The working state of BlockDecompressor while it decodes a bzip2 stream.
 */
final class DecoderState {

    /** The block, one entry a byte, then the links that undo its sort. */
    static int[] solid;

    byte[] input;
    int inputLen;
    int inputPos;
    byte[] output;
    int outPos;
    int outRemaining;
    int bitCount;
    int bitBuf;
    int totalIn;
    int totalInHigh;
    int count;
    int wraps;
    int blockCount;

    byte lastByte;
    int runLength;
    int blockPos;
    int prevByte;
    int cursor;
    int lastIndex;
    int blockSize100k;
    boolean randomised;
    int origin;

    final boolean[] seen = new boolean[16];
    final boolean[] usedBytes = new boolean[256];
    final byte[] symbols = new byte[256];
    int symbolCount;

    /** The selectors as read, then the Huffman table each group of 50 symbols uses. */
    final byte[] lengths = new byte[18002];
    final byte[] orderSymbols = new byte[18002];

    final byte[][] codeLengths = new byte[6][258];
    final int[][] limit = new int[6][258];
    final int[][] baseTab = new int[6][258];
    final int[][] permute = new int[6][258];
    final int[] minLengths = new int[6];

    final int[] counts = new int[256];
    final int[] cumulative = new int[257];

    /** The move-to-front list, kept in 16 blocks of 16 whose starts are in mtfBase. */
    final byte[] mtf = new byte[4096];
    final int[] mtfBase = new int[16];
}
