/*
 * Decrypts a buffer in chained 8-byte blocks with a 16-byte key. decrypt passes the whole buffer
 * to decryptPayload, which deciphers the first block to learn the pad count. It then moves through
 * later blocks with nextBlock, copies out the payload and requires the trailing bytes to decode to
 * zero. All progress lives in instance fields, so one instance must not decrypt two buffers at
 * once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class TeaCipher {

	private byte[] key;
	private byte[] keyBlock;
	private int blockPos;
	private int cursor;
	private int round;
	private int padLength;
	private int bitOffset;
	private byte[] output;
	private Random random = new Random();
	private boolean firstBlock = true;

	public TeaCipher() {
	}

	/**
	 * Packs up to four bytes big-endian from start, so 01 02 03 04 gives 0x01020304. A length
	 * above 4 is capped at 4, and the result is masked to an unsigned 32-bit value.
	 */
	public static long readLong(byte bytes[], int start, int length) {
		long l = 0L;
		int end = length > 4 ? (start + 4) : (start + length);
		for (int i = start; i < end; i++)
			l = l << 8 | (long) (255 & bytes[i]);

		return l & 0xffffffffL;
	}

	/**
	 * Returns null when length is not a multiple of 8 or is under 16. Payload size is length minus
	 * pad count minus 10, so length 24 with pad 3 gives 11. The 10 covers the header byte, two
	 * skipped bytes and seven trailing zero bytes.
	 */
	private byte[] decryptPayload(byte in[], int offset, int length, byte key[]) {
		blockPos = 0;
		bitOffset = 0;
		this.key = key;
		byte tmp[] = new byte[offset + 8];
		if (length % 8 != 0 || length < 16)
			return null;
		keyBlock = decryptBlock(in, offset);
		if (keyBlock == null)
			return null;
		// The low three bits of the first deciphered byte give the pad count, from 0 to 7.
		padLength = keyBlock[0] & 7;
		int count = (length - padLength) - 10;
		if (count < 0)
			return null;
		for (int k = offset; k < tmp.length; k++)
			tmp[k] = 0;

		output = new byte[count];
		blockPos = 0;
		bitOffset = 8;
		cursor = 8;
		// Steps past the header byte; the pad bytes sit at indexes 1 to the pad count, so
		// padLength now points just past them.
		padLength++;
		for (round = 1; round <= 2;) {
			if (padLength < 8) {
				padLength++;
				round++;
			}
			if (padLength == 8) {
				if (!nextBlock(in, offset, length))
					return null;
				tmp = in;
			}
		}

		int outOffset;
		for (outOffset = 0; count != 0;) {
			if (padLength < 8) {
				output[outOffset] = (byte) (tmp[blockPos + offset + padLength] ^ keyBlock[padLength]);
				outOffset++;
				count--;
				padLength++;
			}
			if (padLength == 8) {
				blockPos = bitOffset - 8;
				if (!nextBlock(in, offset, length))
					return null;
				tmp = in;
			}
		}

		// Each of the seven trailing bytes must decode to zero, or the whole result is null.
		for (round = 1; round < 8;) {
			if (padLength < 8) {
				if ((tmp[blockPos + offset + padLength] ^ keyBlock[padLength]) != 0)
					return null;
				padLength++;
			}
			if (padLength == 8) {
				blockPos = bitOffset;
				if (!nextBlock(in, offset, length))
					return null;
				tmp = in;
			}
			round++;
		}

		return output;
	}

	/**
	 * Returns null on a bad length, a failed block or non-zero trailing bytes.
	 */
	public byte[] decrypt(byte buffer[], byte pwd[]) {
		return decryptPayload(buffer, 0, buffer.length, pwd);
	}

	/**
	 * Deciphers the 8 bytes at offset in sixteen rounds, reading data and key as big-endian 32-bit
	 * words, and writes y then z back as 8 bytes.
	 */
	private byte[] decryptBlock(byte in[], int offset) {
		try {
			long y = readLong(in, offset, 4);
			long z = readLong(in, offset + 4, 4);
			long a = readLong(key, 0, 4);
			long b = readLong(key, 4, 4);
			long c = readLong(key, 8, 4);
			long d = readLong(key, 12, 4);
			long sum = ~0x1c88646fL & 0xffffffffL;
			long delta = ~0x61c88646L & 0xffffffffL;
			for (int i = 16; i-- > 0;) {
				// By Java precedence this groups as (c + (y << 4)) ^ (sum + y) ^ (d + (y >>> 5)),
				// and the subtraction happens before the 32-bit mask.
				z = z - (c + (y << 4) ^ sum + y ^ d + (y >>> 5)) & 0xffffffffL;
				y = y - (a + (z << 4) ^ sum + z ^ b + (z >>> 5)) & 0xffffffffL;
				sum = sum - delta & 0xffffffffL;
			}

			ByteArrayOutputStream _bos = new ByteArrayOutputStream(8);
			DataOutputStream _dos = new DataOutputStream(_bos);
			_dos.writeInt((int) y);
			_dos.writeInt((int) z);
			_dos.close();
			return _bos.toByteArray();
		} catch (IOException _ex) {
			return null;
		}
	}

	private byte[] decryptBlock(byte in[]) {
		return decryptBlock(in, 0);
	}

	/**
	 * XORs the input block at bitOffset into keyBlock, deciphers it, and then moves cursor and
	 * bitOffset on by 8. If the input ends first, it returns true without deciphering; it returns
	 * false only when decryptBlock gives null.
	 */
	private boolean nextBlock(byte in[], int offset, int length) {
		padLength = 0;
		do {
			if (padLength >= 8)
				break;
			if (cursor + padLength >= length)
				return true;
			keyBlock[padLength] = (byte) (keyBlock[padLength] ^ in[bitOffset + offset + padLength]);
			padLength++;
		} while (true);
		keyBlock = decryptBlock(keyBlock);
		if (keyBlock == null) {
			return false;
		} else {
			cursor += 8;
			bitOffset += 8;
			padLength = 0;
			return true;
		}
	}
}
