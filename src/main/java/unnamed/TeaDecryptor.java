/*
 * Decrypts a buffer with 16-round TEA in a chained mode. Before deciphering, each ciphertext block
 * is XORed with the previous deciphered block. After deciphering, the result is XORed with the
 * previous ciphertext block to give plaintext. decrypt calls decryptPayload, which strips a header
 * byte, the padding and two more bytes, copies the payload, then requires a zero tail.
 * advanceBlock moves from block to block. All progress lives in instance fields, so one instance
 * must not decrypt on two threads at once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

class TeaDecryptor
{
  private int round;
  private byte[] key;
  private byte[] block;
  private byte[] output;
  private Random random = new Random();
  private int prevOffset;
  private int padIndex;
  private int pos;
  private int processed;
  private boolean firstBlock = true;
  
  /**
   * Packs at most four bytes big-endian into an unsigned value, and a longer length is clamped to
   * four. For example, {0x01, 0x02} with length 2 gives 258.
   */
  public static long readBigEndianInt(byte[] data, int offset, int length)
  {
    long l = 0L;
    int end;
    if (length > 4) {
      end = offset + 4;
    } else {
      end = offset + length;
    }
    for (; offset < end; offset++) {
      l = l << 8 | data[offset] & 0xFF;
    }
    return 0xFFFFFFFFL & l;
  }
  
  private byte[] decryptPayload(byte[] data, int offset, int length, byte[] keyBytes)
  {
    pos = 0;
    prevOffset = 0;
    key = keyBytes;
    // acts as an all-zero previous block until the first block has been consumed
    byte[] prevBlock = new byte[offset + 8];
    // Input must be whole 8-byte blocks and at least two of them; the fixed overhead alone is 10
    // to 17 bytes.
    if ((length % 8 != 0) || (length < 16)) {
      return null;
    }
    block = decipherBlock(data, offset);
    if (block == null) {
      return null;
    }
    // The low three bits of the first plaintext byte give a padding count of 0 to 7. remaining
    // also subtracts 10 overhead bytes: 1 header, 2 extra and a 7-byte zero tail. For example,
    // length 24 with padding 3 leaves 11 payload bytes, since 1+3+2+11+7 = 24.
    padIndex = (block[0] & 0x7);
    int remaining = length - padIndex - 10;
    if (remaining < 0) {
      return null;
    }
    for (int m = offset; m < prevBlock.length; m++) {
      prevBlock[m] = 0;
    }
    output = new byte[remaining];
    pos = 0;
    prevOffset = 8;
    processed = 8;
    // Steps past the header byte so that padIndex points past the padding; with padding 3 it
    // becomes 4.
    padIndex += 1;
    round = 1;
    // Discards two more bytes and crosses into the next block if they run past its end. With
    // padIndex 4 they are bytes 4 and 5, so copying starts at 6.
    while (round <= 2)
    {
      if (padIndex < 8)
      {
        padIndex += 1;
        round += 1;
      }
      if (padIndex == 8)
      {
        if (!advanceBlock(data, offset, length)) {
          return null;
        }
        prevBlock = data;
      }
    }
    int outIndex = 0;
    while (remaining != 0)
    {
      if (padIndex < 8)
      {
        // Each plaintext byte is the deciphered byte XOR the matching byte of the previous
        // ciphertext block, found at pos + offset in data. In the first block prevBlock is the
        // zero array, so bytes pass through unchanged.
        output[outIndex] = ((byte)(prevBlock[(pos + offset + padIndex)] ^ block[padIndex]));
        outIndex += 1;
        remaining -= 1;
        padIndex += 1;
      }
      if (padIndex == 8)
      {
        // pos is set one block behind prevOffset, so it names the ciphertext block just consumed,
        // before advanceBlock moves prevOffset on.
        pos = (prevOffset - 8);
        if (!advanceBlock(data, offset, length)) {
          return null;
        }
        prevBlock = data;
      }
    }
    round = 1;
    // The last seven plaintext bytes must decode to zero; any other value returns null.
    while (round < 8)
    {
      if (padIndex < 8)
      {
        if ((prevBlock[(pos + offset + padIndex)] ^ block[padIndex]) != 0) {
          return null;
        }
        padIndex += 1;
      }
      if (padIndex == 8)
      {
        pos = prevOffset;
        if (!advanceBlock(data, offset, length)) {
          return null;
        }
        prevBlock = data;
      }
      round += 1;
    }
    return output;
  }
  
  public byte[] decrypt(byte[] data, byte[] keyBytes)
  {
    return decryptPayload(data, 0, data.length, keyBytes);
  }
  
  /**
   * Reads the block and the key as big-endian words and runs 16 inverse rounds. It writes v0 and
   * v1 back as a new 8-byte array. The key must hold at least 16 bytes.
   */
  private byte[] decipherBlock(byte[] data, int offset)
  {
    int rounds = 16;
    try
    {
      long v0 = readBigEndianInt(data, offset, 4);
      long v1 = readBigEndianInt(data, offset + 4, 4);
      long k0 = readBigEndianInt(key, 0, 4);
      long k1 = readBigEndianInt(key, 4, 4);
      long k2 = readBigEndianInt(key, 8, 4);
      long k3 = readBigEndianInt(key, 12, 4);
      // TEA decryption: sum starts at delta * 16
      long sum = ~0x1c88646fL & 0xffffffffL;
      long delta = ~0x61c88646L & 0xffffffffL;
      while (rounds > 0)
      {
        v1 = v1 - ((v0 << 4) + k2 ^ v0 + sum ^ (v0 >>> 5) + k3) & 0xffffffffL;
        v0 = v0 - ((v1 << 4) + k0 ^ v1 + sum ^ (v1 >>> 5) + k1) & 0xffffffffL;
        sum = sum - delta & 0xffffffffL;
        rounds -= 1;
      }
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(8);
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeInt((int)v0);
      localDataOutputStream.writeInt((int)v1);
      localDataOutputStream.close();
      return localByteArrayOutputStream.toByteArray();
    }
    catch (IOException localIOException) {}
    return null;
  }
  
  private byte[] decipherFromStart(byte[] data)
  {
    return decipherBlock(data, 0);
  }
  
  /**
   * XORs the next ciphertext block, found at prevOffset, into the current deciphered block and
   * deciphers the result into a new block. It then moves prevOffset and processed on by 8. It
   * returns true without deciphering once processed + padIndex reaches length, and false only if
   * deciphering fails.
   */
  private boolean advanceBlock(byte[] data, int offset, int length)
  {
    padIndex = 0;
    while (padIndex < 8)
    {
      if (processed + padIndex >= length) {
        return true;
      }
      block[padIndex] ^= data[(prevOffset + offset + padIndex)];
      padIndex += 1;
    }
    block = decipherFromStart(block);
    if (block == null) {
      return false;
    }
    processed += 8;
    prevOffset += 8;
    padIndex = 0;
    return true;
  }
}
