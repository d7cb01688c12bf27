/**
 * Decompresses a stream made of blocks, each holding a bitmap of used byte values, Huffman tables,
 * move-to-front coded symbols and a Burrows-Wheeler index, writing at most a given number of bytes
 * into the caller's buffer from index 0. decompress resets a single static DecoderState under its
 * lock, and decodeBlock then reads each block header and its tables through readBits and decodes
 * the symbols into the static solid array. decodeBlock also links solid into a chain for the
 * inverse transform, and decodeSymbols walks that chain, expanding runs into the output until the
 * block or the output space ends. All calls are serialized on sharedState, and solid is allocated
 * once and reused by later calls.
 */
final class BlockDecompressor {
    /**
     * One state object serves every call; decompress locks on it, and any field it does not reset
     * keeps its value from the previous call.
     */
    private static final DecoderState sharedState = new DecoderState();
    private static final String debugMessage = "";

    /**
     * Returns the number of bytes written, for example 60 when outputLength is 100 and 40 bytes of
     * space remain unused.
     */
    public static int decompress(byte[] output, int outputLength, byte[] input, int inputLength, int inputOffset) {
        synchronized (sharedState) {
            DecoderState s = sharedState;

            s.input = input;
            s.inputLen = inputLength;
            s.output = output;
            s.outPos = 0;
            s.inputPos = inputOffset;
            s.outRemaining = outputLength;
            // Clearing the bit buffer keeps leftover bits from a previous call out of this stream.
            s.bitCount = 0;
            s.bitBuf = 0;
            s.totalIn = 0;
            s.totalInHigh = 0;
            s.count = 0;
            s.wraps = 0;
            s.blockCount = 0;

            decodeBlock(s);

            return outputLength - s.outRemaining;
        }
    }

    /**
     * Copies the state into locals, loops, then writes them back, so a stop caused by full output
     * keeps the pending run and chain position in the state. Four equal bytes in a row are
     * followed by a count byte of extra repeats: A A A A 3 yields seven A bytes.
     */
    private static void decodeSymbols(DecoderState s) {
        byte last = s.lastByte;
        int runLen = s.runLength;
        int pos = s.blockPos;
        int prev = s.prevByte;
        int[] solid = DecoderState.solid;
        int cursor = s.cursor;
        byte[] out = s.output;
        int outPos = s.outPos;
        int remaining = s.outRemaining;
        int initialRemaining = remaining;
        // pos counts chain entries consumed, and the block is done once it reaches lastIndex + 1.
        int blockEnd = s.lastIndex + 1;

        mainLoop:
        while (true) {
            // flush what is left of the current run
            if (runLen > 0) {
                // Writes runLen - 1 copies here and the last one below, so runLen never drops to
                // zero while a byte is still owed.
                while (true) {
                    if (remaining == 0) {
                        break mainLoop;
                    }
                    if (runLen == 1) {
                        break;
                    }
                    out[outPos++] = last;
                    runLen--;
                    remaining--;
                }
                // Output filled with one copy still owed: runLen 1 records that last must be
                // written first.
                if (remaining == 0) {
                    runLen = 1;
                    break;
                }
                out[outPos++] = last;
                remaining--;
            }

            // copy single bytes until two equal bytes follow each other
            boolean copying = true;
            while (copying) {
                copying = false;
                if (pos == blockEnd) {
                    runLen = 0;
                    break mainLoop;
                }

                // Each solid entry keeps a byte in its low 8 bits and the index of the next entry
                // above them, so one lookup gives both the next byte and the next link.
                last = (byte) prev;
                cursor = solid[cursor];
                byte nextByte = (byte) (cursor & 0xFF);
                cursor >>= 8;
                pos++;
                // A differing byte ends any repeat, so last goes out as a single byte; if no space
                // is left, runLen 1 marks it as pending.
                if (nextByte != prev) {
                    prev = nextByte;
                    if (remaining == 0) {
                        runLen = 1;
                        break mainLoop;
                    }
                    out[outPos++] = last;
                    remaining--;
                    copying = true;
                } else if (pos == blockEnd) {
                    if (remaining == 0) {
                        runLen = 1;
                        break mainLoop;
                    }
                    out[outPos++] = last;
                    remaining--;
                    copying = true;
                }
            }

            // Two equal bytes have been seen; a differing third byte becomes prev and continue
            // flushes a run of two.
            runLen = 2;
            cursor = solid[cursor];
            byte nextByte = (byte) (cursor & 0xFF);
            cursor >>= 8;
            pos++;
            if (pos == blockEnd) {
                continue;
            }
            if (nextByte != prev) {
                prev = nextByte;
                continue;
            }

            runLen = 3;
            cursor = solid[cursor];
            nextByte = (byte) (cursor & 0xFF);
            cursor >>= 8;
            pos++;
            if (pos == blockEnd) {
                continue;
            }
            if (nextByte != prev) {
                prev = nextByte;
                continue;
            }

            // After four equal bytes the next chain byte is a repeat count from 0 to 255, giving a
            // run of count + 4, and the byte after it starts the next sequence.
            cursor = solid[cursor];
            nextByte = (byte) (cursor & 0xFF);
            cursor >>= 8;
            pos++;

            runLen = (nextByte & 0xFF) + 4;
            cursor = solid[cursor];
            prev = (byte) (cursor & 0xFF);
            cursor >>= 8;
            pos++;
        }

        // count sums the bytes written as an int; when the addition overflows and the sum drops
        // below its old value, wraps is incremented.
        int previousCount = s.count;
        int written = initialRemaining - remaining;

        s.count += written;
        if (s.count < previousCount) {
            s.wraps++;
        }

        s.lastByte = last;
        s.runLength = runLen;
        s.blockPos = pos;
        s.prevByte = prev;
        DecoderState.solid = solid;
        s.cursor = cursor;
        s.output = out;
        s.outPos = outPos;
        s.outRemaining = remaining;
    }

    private static void decodeBlock(DecoderState s) {
        // The 100000-entry table is allocated on the first call only and kept in the static field
        // for later calls.
        s.blockSize100k = 1;
        int[] solidRef = DecoderState.solid;

        if (solidRef == null) {
            solidRef = new int[s.blockSize100k * 100000];
            DecoderState.solid = solidRef;
        }

        boolean needBlock = true;
        while (needBlock) {
            // Nine further header bytes follow; only reading them matters, to advance the bit
            // position, and their values are dropped.
            byte marker = readByte(s);
            if (marker == 23) return; // end-of-stream marker
            marker = readByte(s);
            marker = readByte(s);
            marker = readByte(s);
            marker = readByte(s);
            marker = readByte(s);
            s.blockCount++;
            marker = readByte(s);
            marker = readByte(s);
            marker = readByte(s);
            marker = readByte(s);

            // The flag bit must be consumed to keep the stream aligned; setting it triggers only
            // diagnostic output here.
            s.randomised = readBit(s) != 0;
            if (s.randomised) {
                Thread.dumpStack();
                System.out.println(debugMessage);
            }

            // origin is a 24-bit big-endian position, for example bytes 0x00 0x01 0x02 give 258;
            // it starts the chain walk below.
            s.origin = 0;
            byte originByte1 = readByte(s);
            s.origin |= originByte1 & 0xFF;
            s.origin <<= 8;

            byte originByte2 = readByte(s);
            s.origin |= originByte2 & 0xFF;
            s.origin <<= 8;

            byte originByte3 = readByte(s);
            s.origin |= originByte3 & 0xFF;

            // Two-level bitmap: 16 bits mark which groups of 16 byte values occur, then 16 bits
            // per marked group mark single values, so seen[4] with bit 1 set marks byte 65.
            for (int i = 0; i < 16; i++) {
                boolean useBit = readBit(s) == 1;
                s.seen[i] = useBit;
            }
            for (int j = 0; j < 256; j++) {
                s.usedBytes[j] = false;
            }
            for (int l = 0; l < 16; l++) {
                if (s.seen[l]) {
                    for (int i1 = 0; i1 < 16; i1++) {
                        boolean bit = readBit(s) == 1;
                        if (bit) {
                            s.usedBytes[l * 16 + i1] = true;
                        }
                    }
                }
            }

            // Two symbols are added to the used byte values: symbols 0 and 1 code runs, and the
            // highest symbol, alphabetSize - 1, ends the block.
            collectUsedBytes(s);
            int alphabetSize = s.symbolCount + 2;
            int tableCount = readBits(3, s);
            int selectorCount = readBits(15, s);

            int i;
            // Each selector is unary coded as the number of 1 bits before a 0; the count is a
            // move-to-front index, held in lengths until decoded below.
            for (i = 0; i < selectorCount; i++) {
                int cont = 0;
                while (true) {
                    int bit = readBit(s);
                    if (bit == 0) break;
                    cont++;
                }
                s.lengths[i] = (byte) cont;
            }

            byte[] tablePointers = new byte[6];
            for (i = 0; i < tableCount; i++) {
                tablePointers[i] = (byte) i;
            }

            // undo the move-to-front coding of the selectors
            for (i = 0; i < selectorCount; i++) {
                byte temp = s.lengths[i];
                // The chosen table moves to the front and the entries before it shift back one;
                // with pointers [0,1,2] and index 2 the result is table 2 and list [2,0,1].
                byte selected = tablePointers[temp];
                while (true) {
                    if (temp > 0) {
                        tablePointers[temp] = tablePointers[temp - 1];
                        temp--;
                        continue;
                    }
                    tablePointers[0] = selected;
                    s.orderSymbols[i] = selected;
                    break;
                }
            }

            // delta-coded code lengths of each table
            for (i = 0; i < tableCount; i++) {
                // The length carries from symbol to symbol: while a 1 bit follows, the next bit
                // decrements it on 1 or increments it on 0, so a start of 5 with bits 1 0 1 0 0
                // gives 7.
                int len = readBits(5, s);
                for (int k = 0; k < alphabetSize; k++) {
                    while (readBit(s) != 0) {
                        if (readBit(s) != 0) len--;
                        else len++;
                    }
                    s.codeLengths[i][k] = (byte) len;
                }
            }

            // find the shortest and longest code of each table and build its decoding tables
            for (int t = 0; t < tableCount; t++) {
                // The starting bounds lie outside any real code length, so the first symbol
                // replaces both.
                int minLen = 32;
                int maxLen = 0;
                int u = 0;
                while (u < alphabetSize) {
                    int codeLength = s.codeLengths[t][u];
                    if (codeLength > maxLen) maxLen = s.codeLengths[t][u];
                    codeLength = s.codeLengths[t][u];
                    if (codeLength < minLen) minLen = s.codeLengths[t][u];
                    u++;
                }
                buildHuffmanTable(s.limit[t], s.permute[t], s.baseTab[t], s.codeLengths[t], minLen, maxLen, alphabetSize);
                // Decoding starts by reading minLen bits, the shortest code in this table.
                s.minLengths[t] = minLen;
            }

            // counts holds the number of each byte value in the block, used for the inverse
            // transform.
            for (i = 0; i <= 255; i++) {
                s.counts[i] = 0;
            }

            // move-to-front list, filled from the end in 16 blocks of 16 entries
            int idx = 4095;
            for (int i1 = 15; i1 >= 0; i1--) {
                for (int i2 = 15; i2 >= 0; i2--) {
                    s.mtf[idx] = (byte) (i1 * 16 + i2);
                    idx--;
                }
                // mtfBase[k] is where group k starts; the list first fills 3840..4095, and the
                // free space in front lets a move to the front lower a base instead of shifting
                // all 256 entries.
                s.mtfBase[i1] = idx + 1;
            }
            // Each selector covers 50 symbols; when loopIdx reaches 0 the next selector chooses
            // the table, and totalValue, arr, data and perm are its minimum length, limit, base
            // and permute arrays.
            int blockSize = 0;
            int selectorIndex = -1;
            int loopIdx = 0;
            int totalValue = 0;
            int[] arr = null;
            int[] data = null;
            int[] perm = null;

            if (loopIdx == 0) {
                selectorIndex++;
                loopIdx = 50;
                byte currentType = s.orderSymbols[selectorIndex];
                totalValue = s.minLengths[currentType];
                arr = s.limit[currentType];
                data = s.baseTab[currentType];
                perm = s.permute[currentType];
            }

            loopIdx--;
            int tempVal = totalValue;

            // Canonical decoding: read minLen bits and append one bit at a time while the code
            // exceeds that length's limit, then map the code to a symbol through base.
            int code = readBits(tempVal, s);
            int value = tempVal;
            while (code > arr[value]) {
                value++;
                code = (code << 1) | readBit(s);
            }
            int nextSym = data[code - perm[value]];

            // Symbol alphabetSize - 1 ends the block's symbols.
            while (nextSym != alphabetSize - 1) {
                // Symbols 0 and 1 form a bijective base-2 run count, adding one or two times the
                // place value; the -1 start and final n++ cancel, so 1 then 0 gives 2 + 2 = 4.
                if (nextSym == 0 || nextSym == 1) {
                    int n = -1;
                    int multiplier = 1;
                    do {
                        if (nextSym == 0) {
                            n += multiplier;
                        } else if (nextSym == 1) {
                            n += 2 * multiplier;
                        }
                        multiplier *= 2;

                        if (loopIdx == 0) {
                            selectorIndex++;
                            loopIdx = 50;
                            byte currentType = s.orderSymbols[selectorIndex];
                            totalValue = s.minLengths[currentType];
                            arr = s.limit[currentType];
                            data = s.baseTab[currentType];
                            perm = s.permute[currentType];
                        }

                        loopIdx--;
                        tempVal = totalValue;

                        code = readBits(tempVal, s);
                        value = tempVal;

                        while (code > arr[value]) {
                            value++;
                            code = (code << 1) | readBit(s);
                        }

                        nextSym = data[code - perm[value]];
                    } while (nextSym == 0 || nextSym == 1);
                    n++;

                    // A run repeats the byte at the front of the list and leaves the list order
                    // unchanged.
                    byte nextByte = s.symbols[s.mtf[s.mtfBase[0]] & 0xFF];
                    s.counts[nextByte & 0xFF] += n;
                    while (n > 0) {
                        DecoderState.solid[blockSize] = nextByte & 0xFF;
                        blockSize++;
                        n--;
                    }
                    continue;
                }

                // n is the move-to-front position. Below 16 it lies in the first group, shifted
                // four entries per step, and otherwise it is group n / 16 at offset n % 16, so n =
                // 37 is group 2 at offset 5.
                int n = nextSym - 1;
                byte nextByte;
                if (n < 16) {
                    int front = s.mtfBase[0];
                    nextByte = s.mtf[front + n];
                    while (n > 3) {
                        int at = front + n;
                        s.mtf[at] = s.mtf[at - 1];
                        s.mtf[at - 1] = s.mtf[at - 2];
                        s.mtf[at - 2] = s.mtf[at - 3];
                        s.mtf[at - 3] = s.mtf[at - 4];
                        n -= 4;
                    }
                    while (n > 0) {
                        s.mtf[front + n] = s.mtf[front + n - 1];
                        n--;
                    }
                    s.mtf[front] = nextByte;
                } else {
                    int movementBase = n / 16;
                    int originPointer = n % 16;
                    int movementEntry = s.mtfBase[movementBase] + originPointer;
                    nextByte = s.mtf[movementEntry];

                    // Closes the gap in the source group; then each earlier group hands its last
                    // entry to the front of the next group and moves its own start back one place.
                    while (movementEntry > s.mtfBase[movementBase]) {
                        s.mtf[movementEntry] = s.mtf[movementEntry - 1];
                        movementEntry--;
                    }

                    s.mtfBase[movementBase]++;
                    while (movementBase > 0) {
                        s.mtfBase[movementBase]--;
                        s.mtf[s.mtfBase[movementBase]] = s.mtf[s.mtfBase[movementBase - 1] + 16 - 1];
                        movementBase--;
                    }
                    s.mtfBase[0]--;
                    s.mtf[s.mtfBase[0]] = nextByte;

                    // front of the list reached the start: repack all blocks at the end
                    if (s.mtfBase[0] == 0) {
                        // Repacking rebuilds all 16 groups contiguously at the end of mtf and
                        // resets their starts, restoring free space before the front.
                        int positionIndex = 4095;
                        for (int yY = 15; yY >= 0; yY--) {
                            for (int xX = 15; xX >= 0; xX--) {
                                s.mtf[positionIndex] = s.mtf[s.mtfBase[yY] + xX];
                                positionIndex--;
                            }
                            s.mtfBase[yY] = positionIndex + 1;
                        }
                    }
                }
                // mtf entries index into symbols, so the real byte value is what gets counted and
                // stored.
                s.counts[s.symbols[nextByte & 0xFF] & 0xFF]++;
                DecoderState.solid[blockSize++] = s.symbols[nextByte & 0xFF] & 0xFF;

                if (loopIdx == 0) {
                    selectorIndex++;
                    loopIdx = 50;

                    byte currentType = s.orderSymbols[selectorIndex];
                    totalValue = s.minLengths[currentType];
                    arr = s.limit[currentType];
                    data = s.baseTab[currentType];
                    perm = s.permute[currentType];
                }

                loopIdx--;
                tempVal = totalValue;
                code = readBits(tempVal, s);
                value = tempVal;
                while (code > arr[value]) {
                    value++;
                    code = (code << 1) | readBit(s);
                }

                nextSym = data[code - perm[value]];
            }

            // cumulative[c] becomes the number of bytes in the block smaller than c, the first
            // slot for byte c in sorted order.
            s.runLength = 0;
            s.lastByte = 0;
            s.cumulative[0] = 0;
            for (i = 1; i <= 256; i++) {
                s.cumulative[i] = s.counts[i - 1];
            }

            for (i = 1; i <= 256; i++) {
                s.cumulative[i] += s.cumulative[i - 1];
            }

            // Each entry holds only a byte when this loop starts, so OR-ing i << 8 stores the link
            // cleanly: the k-th byte c found is linked from slot cumulative[c] + k.
            for (i = 0; i < blockSize; i++) {
                byte key = (byte) (DecoderState.solid[i] & 0xff);
                DecoderState.solid[s.cumulative[key & 0xff]] |= i << 8;
                s.cumulative[key & 0xff]++;
            }

            // The walk starts at origin and follows one link, so the first byte is in prevByte and
            // blockPos is 1 before decodeSymbols runs.
            s.cursor = DecoderState.solid[s.origin];
            s.cursor >>= 8;
            s.blockPos = 0;

            s.cursor = DecoderState.solid[s.cursor];
            s.prevByte = (byte) (s.cursor & 0xff);
            s.cursor >>= 8;
            s.blockPos++;

            s.lastIndex = blockSize;

            decodeSymbols(s);
            // Another block is read only when this one was used up with no run pending; otherwise
            // the output is full and decoding stops.
            if (s.blockPos == s.lastIndex + 1) {
                needBlock = s.runLength == 0;
            } else {
                needBlock = false;
            }
        }
    }

    private static byte readByte(DecoderState s) {
        return (byte) readBits(8, s);
    }

    private static byte readBit(DecoderState s) {
        return (byte) readBits(1, s);
    }

    /**
     * Reads bits most significant first, adding input one byte at a time; with 0b1011 buffered and
     * count 3 the result is 0b101 and one bit remains. totalIn and totalInHigh together count
     * input bytes, the high part rising when the low part wraps to 0.
     */
    private static int readBits(int count, DecoderState s) {
        int result;

        for (; ; ) {
            if (s.bitCount >= count) {
                result = (s.bitBuf >> (s.bitCount - count)) & ((1 << count) - 1);
                s.bitCount -= count;
                break;
            }

            s.bitBuf = (s.bitBuf << 8) | (s.input[s.inputPos] & 0xFF);
            s.bitCount += 8;
            s.inputPos++;
            s.inputLen--;
            s.totalIn++;

            if (s.totalIn == 0) s.totalInHigh++;
        }

        return result;
    }

    /**
     * Lists the used byte values in ascending order, so symbol index k maps to the k-th smallest
     * used value.
     */
    private static void collectUsedBytes(DecoderState s) {
        s.symbolCount = 0;
        for (int i = 0; i < 256; i++) {
            if (s.usedBytes[i]) {
                s.symbols[s.symbolCount] = (byte) i;
                s.symbolCount++;
            }
        }
    }

    /**
     * Builds canonical Huffman tables: base lists symbols by length and then index, limit[len]
     * holds the largest code of each length, and permute[len] becomes the offset from code to base
     * index. With lengths A=1, B=2, C=2, code 0 gives A, 10 gives B and 11 gives C.
     */
    private static void buildHuffmanTable(int[] limit, int[] permute, int[] base, byte[] lengths, int minLen, int maxLen, int alphabetSize) {
        int pp = 0;
        for (int len = minLen; len <= maxLen; len++) {
            for (int i = 0; i < alphabetSize; i++) {
                if (lengths[i] == len) {
                    base[pp] = i;
                    pp++;
                }
            }
        }

        for (int i2 = 0; i2 < 23; i2++) {
            permute[i2] = 0;
        }

        for (int i3 = 0; i3 < alphabetSize; i3++) {
            // Counting at lengths + 1 makes the prefix sum give permute[len] as the number of
            // symbols shorter than len.
            permute[lengths[i3] + 1]++;
        }

        for (int i4 = 1; i4 < 23; i4++) {
            permute[i4] += permute[i4 - 1];
        }

        for (int i5 = 0; i5 < 23; i5++) {
            limit[i5] = 0;
        }

        int vec = 0;
        // vec is the first code of the next length: it advances by the count at this length, and
        // the shift doubles it for one more bit.
        for (int i6 = minLen; i6 <= maxLen; i6++) {
            vec += (permute[i6 + 1] - permute[i6]);
            limit[i6] = vec - 1;
            vec <<= 1;
        }

        for (int i7 = minLen + 1; i7 <= maxLen; i7++) {
            permute[i7] = ((limit[i7 - 1] + 1) << 1) - permute[i7];
        }
    }

}
