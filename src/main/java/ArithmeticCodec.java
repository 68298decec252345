/*
 * Compresses a byte array with adaptive arithmetic coding over a 23-bit integer range, and
 * restores it. encode narrows the range by each byte's share of a running count table and sends
 * the settled high bits through a local bit writer. It ends the stream with an extra symbol 256
 * that marks the end. decode starts from the same table of 257 counts set to one, repeats the same
 * narrowing and count updates, and stops when it meets that marker. Both sides must scale the
 * range and adapt counts in exactly the same order, or the decoder loses step with the encoder.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ArithmeticCodec {

    public static byte[] encode(final byte[] data) {
        // Packs bits most significant first into a one-byte buffer and moves each full byte to
        // out.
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
            
            /**
             * Callers pass only 0 or 1; the value is added into the low bit after the shift.
             */
            public final void writeBit(final byte input) throws IOException {

                this.buffer[0] = (byte)(this.buffer[0] << 1);
                this.buffer[0] += input;
                ++this.bitCount;
                if (this.bitCount == 8) {
                    out.write(this.buffer);
                    this.buffer[0] = 0;
                    this.bitCount = 0;
                }

            }

            /**
             * Pads with zero bits until the partial byte is written, so the last byte holds its
             * data in the high bits; when bitCount is already zero nothing is added.
             */
            public final void flushBits() throws IOException {
                while (this.bitCount != 0) {
                    writeBit((byte) 0);
                }
                this.out.flush();
            }

            /**
             * Returns null if flushing throws.
             */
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
        // low and high ends of the coding range
        int low = 0;
        int high = 8388607;
        // current symbol
        int symbol = 0;
        // pending underflow bits
        int pending = 0;

        // Slots 0 to 255 count byte values and slot 256 is the end marker. Starting every count at
        // one gives each symbol a nonzero width, and total holds their sum.
        int total = 257;
        final int[] counts = new int[total];
        for (int i = 0; i < total; ++i) {
            counts[i] = 1;
        }

        try {
            // The extra pass at j == data.length codes the end marker, so an empty array still
            // yields the marker and the flush bits.
            for (int j = 0; j < data.length + 1; ++j) {
                int cumLow;
                int cumHigh;
                // The marker's interval is the top count unit, [total - 1, total), because
                // counts[256] is never raised in this loop.
                if (j == data.length) {
                    cumLow = total - 1;
                    cumHigh = total;
                } else {
                    // Masking with 0xFF turns the signed byte into 0 to 255; cumLow is the sum of
                    // the counts of all smaller byte values.
                    symbol = (data[j] & 0xFF);
                    cumLow = 0;
                    for (int k = 0; k < symbol; ++k) {
                        cumLow += counts[k];
                    }
                    cumHigh = cumLow + counts[symbol];
                }

                // Each count unit gets this width; the total grows by one per symbol, so a very
                // long input would shrink it toward zero.
                int step = (high - low + 1) / total;

                // Example with 65 as the first byte: step is 8388608 / 257 = 32640, so high
                // becomes 32640 * 66 - 1 = 2154239 and low becomes 32640 * 65 = 2121600. high is
                // computed first because it needs the old low.
                high = step * cumHigh + low - 1;
                low += step * cumLow;

                while (true) {
                    // While the range lies wholly in one half its top bit is settled, so that bit
                    // is emitted, then any pending opposite bits, and the range is doubled. In the
                    // example high is below 4194304, so 0 is emitted and the range becomes 4243200
                    // to 4308479; that lies in the upper half and emits 1.
                    if (high < 4194304 || low >= 4194304) {
                        if (high < 4194304) {
                            bitWriter.writeBit((byte)0);
                            low = low * 2;
                            high = high * 2 + 1;
                            while (pending > 0) {
                                bitWriter.writeBit((byte)1);
                                --pending;
                            }
                            continue;
                        } else if (low >= 4194304) {
                            bitWriter.writeBit((byte)1);
                            low = (low - 4194304) * 2;
                            high = (high - 4194304) * 2 + 1;
                            while (pending > 0) {
                                bitWriter.writeBit((byte)0);
                                --pending;
                            }
                            continue;
                        }
                    }

                    // A range straddling the middle quarters is widened and the bit decision is
                    // deferred in pending.
                    while (2097152 <= low && high < 6291456) {
                        low = (low - 2097152) * 2;
                        high = (high - 2097152) * 2 + 1;
                        ++pending;
                    }
                    // Counts adapt only after the symbol is coded, as in decode. On the marker
                    // pass symbol still holds the previous byte, and decode stops before its own
                    // update, so this last change does not affect decoding.
                    ++counts[symbol];
                    ++total;
                    break;
                }
            }

            // The final bits pick a value inside the last range: either 0 followed by pending + 1
            // ones, or a single 1. The zero bits the decoder reads past the end then keep the
            // value within low and high.
            if (low < 2097152) {
                bitWriter.writeBit((byte) 0);
                int i = 0;

                while (i < pending + 1) {
                    bitWriter.writeBit((byte) 1);
                    ++i;
                }

            } else {
                bitWriter.writeBit((byte) 1);
            }
            // Pads the last partial byte with zero bits.
            bitWriter.flushBits();
        }
        catch (IOException ex) {
            // Returns null when the writer throws.
            return null;
        }


        return bitWriter.toByteArray();
    }

    public static byte[] decode(final byte[] data) {
        // Null or empty input decodes to an empty array.
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        // Yields the bits of data most significant first.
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
                // After the eighth bit of a byte the next byte is loaded. Once past the end
                // bitIndex is not reset, so no further byte is fetched and every later call
                // returns 0.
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
        final int[] counts = new int[257];
        int step = 0;
        for (i = 0; i < counts.length; ++i) {
            counts[i] = 1;
        }
        int total = 257;
        int target = 0;
        int cumLow = 0;
        // low and high ends of the coding range, and the code value
        int low = 0;
        int high = 8388607;
        int code = 0;
        final BitReader bitReader = new BitReader(data);
        int k;
        // The first 23 bits fill code to the width of the range, matching the encoder's 2^23
        // scale.
        for (k = 0; k < 23; ++k) {
            code = code * 2 + bitReader.readBit();
        }
        while (true) {
            step = (high - low + 1) / total;
            // target is the code's position in count units. The scan below finds the symbol i
            // whose interval [cumLow, cumLow + counts[i]) holds it, using the same cumulative sums
            // as the encoder.
            target = (code - low) / step;
            cumLow = 0;
            for (i = 0; i < 256; ++i) {
                if (counts[i] + cumLow > target) {
                    break;
                }
                cumLow += counts[i];
            }
            // target falls outside every byte's interval only when it lies in the marker's top
            // unit, so i == 256 ends decoding.
            if (i == 256) {
                break;
            }
            byteArrayOutputStream.write(i);
            // Same update as the encoder, with high computed before low.
            high = step * (cumLow + counts[i]) + low - 1;
            low += step * cumLow;
            // Each scaling mirrors one encoder step and shifts one more bit into code, so code
            // keeps tracking the encoder's output window.
            while (high < 4194304 || low >= 4194304) {
                if (high < 4194304) {
                    low *= 2;
                    high = high * 2 + 1;
                    code *= 2;
                }
                else if (low >= 4194304) {
                    low = (low - 4194304) * 2;
                    high = (high - 4194304) * 2 + 1;
                    code = (code - 4194304) * 2;
                }
                code += bitReader.readBit();
            }
            // Widens the middle quarters as the encoder does, consuming one bit for each step it
            // deferred.
            while (2097152 <= low && high < 6291456) {
                low = (low - 2097152) * 2;
                high = (high - 2097152) * 2 + 1;
                code = (code - 2097152) * 2 + bitReader.readBit();
            }
            // Counts adapt after the byte is written, in step with encode.
            ++counts[i];
            ++total;
        }
        return byteArrayOutputStream.toByteArray();
    }
}
