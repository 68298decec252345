import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Adaptive arithmetic coder on 23-bit integers with 256 byte symbols plus one end symbol, every
 * count starting at 1.
 */
public final class ArithmeticCodec {

    public static byte[] encode(final byte[] array) {
        class BitWriter
        {
            public ByteArrayOutputStream out = new ByteArrayOutputStream();
            public byte[] buffer;
            public byte bitCount;

            BitWriter()
            {
                this.buffer = new byte[1];
                this.bitCount = 0;
                this.buffer[0] = 0;
                this.bitCount = 0;
            }
            
            public final void writeBit(final byte input) throws IOException {

                // Bits are packed most significant first; a byte is output once eight have been
                // collected.
                this.buffer[0] = (byte)(this.buffer[0] << 1);
                final byte[] buffer = this.buffer;
                final int n = 0;
                buffer[n] += input;
                ++this.bitCount;
                if (this.bitCount == 8) {
                    out.write(buffer);
                    this.buffer[n] = 0;
                    this.bitCount = 0;
                }

            }

            /**
             * Pads the last partial byte with zero bits.
             */
            public final void flushBits() throws IOException {
                while (this.bitCount != 0) {
                    writeBit((byte) 0);
                }
                this.out.flush();
            }

            public final byte[] toByteArray() {
                try {
                    this.out.flush();
                    return this.out.toByteArray();
                } catch (IOException ex) {
                    return null;
                }
            }
        }

        final BitWriter bitWriter = new BitWriter();

        // 8388607 is 2^23 - 1, the top of the coding range; 4194304 is half, 2097152 a quarter and
        // 6291456 three quarters.
        int n = 8388607;
        // low and high ends of the coding range
        int n2 = 0;
        int n3 = 8388607;
        int n4 = 0;
        // current symbol
        int n5 = 0;
        // pending underflow bits
        int n6 = 0;

        int n8;
        final int[] array2 = new int[n8 = 257];
        for (int i = 0; i < n8; ++i) {
            array2[i] = 1;
        }
        n8 = 257;

        try {
            for (int j = 0; j < array.length + 1; ++j) {
                int n9;
                int n10;
                // After the last byte the end symbol, index 256, is coded with range 256 to 257 of
                // the total.
                if (j == array.length) {
                    n9 = n8 - 1;
                    n10 = n8;
                } else {
                    n5 = (array[j] & 0xFF);
                    n9 = 0;
                    for (int k = 0; k < n5; ++k) {
                        n9 += array2[k];
                    }
                    n10 = n9 + array2[n5];
                }

                int n11 = n10;
                // Each count unit gets this width; the total n8 grows by one per symbol, so a very
                // long input would shrink it toward zero.
                int n12 = (n3 - n2 + 1) / n8;

                n3 = n12 * n11 + n2 - 1;
                n2 += n12 * n9;

                while (true) {
                    // When the range sits in one half, that bit is settled: output it, then the
                    // pending opposite bits.
                    if (n3 < 4194304 || n2 >= 4194304) {
                        if (n3 < 4194304) {
                            bitWriter.writeBit((byte)0);
                            n2 = n2 * 2;
                            n3 = n3 * 2 + 1;
                            while (n6 > 0) {
                                bitWriter.writeBit((byte)1);
                                --n6;
                            }
                            continue;
                        } else if (n2 >= 4194304) {
                            bitWriter.writeBit((byte)1);
                            n2 = (n2 - 4194304) * 2;
                            n3 = (n3 - 4194304) * 2 + 1;
                            while (n6 > 0) {
                                bitWriter.writeBit((byte)0);
                                --n6;
                            }
                            continue;
                        }
                    }

                    // A range straddling the middle quarters is widened and the bit decision is
                    // deferred in n6.
                    while (2097152 <= n2 && n3 < 6291456) {
                        n2 = (n2 - 2097152) * 2;
                        n3 = (n3 - 2097152) * 2 + 1;
                        ++n6;
                    }
                    // After the end symbol this increments the count of the last byte, which is
                    // harmless because coding has finished.
                    ++array2[n5];
                    ++n8;
                    break;
                }
            }

            // Two final bits plus pending ones pick a value inside the last range.
            if (n2 < 2097152) {
                bitWriter.writeBit((byte) 0);
                int l = 0;

                while (l < n6 + 1) {
                    bitWriter.writeBit((byte) 1);
                    ++l;
                }

            } else {
                bitWriter.writeBit((byte) 1);
            }
            bitWriter.flushBits();
        }
        catch (IOException ex) {
            return null;
        }


        return bitWriter.toByteArray();
    }

    /**
     * Null or empty input yields an empty array; the model must stay in step with encode, update
     * for update.
     */
    public static byte[] decode(final byte[] array) {
        if (array == null || array.length == 0) {
            return new byte[0];
        }
        class BitReader
        {
            public byte[] data;
            public int byteIndex = 0;
            public int bitIndex = 0;
            public byte current = 0;

            BitReader(final byte[] data)
            {
                this.data = data;
                this.current = data[0];
            }

            public final int readBit() {
                final int bit = this.current >> 7 & 1;
                this.current <<= 1;
                if (this.bitIndex++ == 7) {
                    ++this.byteIndex;
                    if (this.byteIndex > this.data.length - 1) {
                        // past the end only zero bits follow
                        this.current = 0;
                    } else {
                        this.current = this.data[this.byteIndex];
                        this.bitIndex = 0;
                    }
                }
                return bit;
            }
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i = 0;
        final int[] array2 = new int[257];
        int n = 0;
        int n2 = 0;
        for (i = 0; i < array2.length; ++i) {
            array2[i] = 1;
        }
        int n3 = 257;
        int n4 = 0;
        int n5 = 0;
        // low and high ends of the coding range, and the code value
        int j = 0;
        int n9 = 8388607;
        int n10 = 0;
        final BitReader bitReader = new BitReader(array);
        int k;
        // The first 23 bits fill the code value.
        for (k = 0; k < 23; ++k) {
            n10 = n10 * 2 + bitReader.readBit();
        }
        while (true) {
            n = n3;
            n2 = (n9 - j + 1) / n;
            n4 = (n10 - j) / n2;
            n5 = 0;
            // Finds the symbol whose cumulative range holds the scaled value; reaching 256 is the
            // end symbol.
            for (i = 0; i < 256; ++i) {
                if (array2[i] + n5 > n4) {
                    break;
                }
                n5 += array2[i];
            }
            if (i == 256) {
                break;
            }
            byteArrayOutputStream.write(i);
            n9 = n2 * (n5 + array2[i]) + j - 1;
            j += n2 * n5;
            while (n9 < 4194304 || j >= 4194304) {
                if (n9 < 4194304) {
                    j *= 2;
                    n9 = n9 * 2 + 1;
                    n10 *= 2;
                }
                else if (j >= 4194304) {
                    int n12 = (j - 4194304) * 2;

                    int n13 = (n9 - 4194304) * 2 + 1;
                    n10 = (n10 - 4194304) * 2;
                    j = n12;
                    n9 = n13;
                }
                n10 += bitReader.readBit();
            }
            while (2097152 <= j && n9 < 6291456) {
                int n14 = (j - 2097152) * 2;

                int n15 = (n9 - 2097152) * 2 + 1;
                n10 = (n10 - 2097152) * 2 + bitReader.readBit();
                j = n14;
                n9 = n15;
            }
            ++array2[i];
            ++n3;
        }
        return byteArrayOutputStream.toByteArray();
    }
}
