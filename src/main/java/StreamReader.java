/*
 * Static helpers that read values from an InputStream: a length-prefixed string, single bytes, a
 * big-endian short and a four-byte int.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamReader {
	
	private static byte[] buffer = new byte[4];
	
	public static String readString(InputStream instream) {
		int length = 0;
		String resultString = "";
		char nextChar;
		try {
			// The first byte gives the length, 0..255. At end of stream it is -1, so the loop is
			// skipped and the result is an empty string. Each following byte becomes one char with
			// the same code.
			length = instream.read();
			for (int i = 0; i < length; ++i) {
				nextChar = (char)instream.read();
				resultString += nextChar;
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			resultString = "";
		}
		
		return resultString;
	}
	
	public static int readUnsignedByteOrMinus(InputStream instream) {
		int value = 0;
		try {
			value = instream.read();
		} catch (Exception e) {
			value = -1;
		}
		
		return value;
	}
	
	public static byte readByte(InputStream instream) throws IOException {
		// The cast makes values above 127 negative, so 0xC8 reads as -56, and end of stream reads
		// as -1.
		return (byte)instream.read();
	}
	
	private static int readRawByte(InputStream instream) throws IOException {
		return instream.read();
	}
	
	public static short readShort(InputStream instream) throws IOException {
		int a, b;
		
		a = readRawByte(instream);
		b = readRawByte(instream);
		
		// Big-endian: bytes 0x01, 0x02 give 258.
		return (short)((a << 8) + b);
	}
	
	public static int readInt(InputStream instream) throws IOException {
		// Shared static buffer: not reentrant across threads. Short reads are repeated until all four
		// bytes are in.
		for (int read = 0, n; read < 4; read += n) {
			if ((n = instream.read(buffer, read, 4 - read)) < 0) throw new EOFException();
		}
		return GameUtil.readInt(buffer, 0);
	}
	
}
