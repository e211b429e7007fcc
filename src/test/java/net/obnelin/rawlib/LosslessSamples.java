package net.obnelin.rawlib;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Writers for the small synthetic raw files of the tests. */
class LosslessSamples {

  /** Bits with a 0 stuffed after each 0xFF byte, padded with ones. */
  static class Bits {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int acc, n;

    void put(int value, int len) {
      for (int i = len - 1; i >= 0; i--) {
        acc = acc << 1 | (value >> i & 1);
        if (++n == 8) {
          out.write(acc);
          // A zero after each 0xFF byte keeps the decoder from taking data for a marker.
          if (acc == 0xff) out.write(0);
          acc = n = 0;
        }
      }
    }

    /** The code of symbol (run << 4 | bit length of diff), then the bits of diff. */
    void value(int[] codes, int run, int diff) {
      // This is the bit-length category. A diff of 0 has length 0 and writes no extra bits.
      int len = 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
      int symbol = run << 4 | len;
      put(codes[symbol] >> 8, codes[symbol] & 0xff);
      // A negative diff is written as its ones' complement in len bits. For example, -5 has len 3
      // and is written as -5 + 7 = 2, binary 010.
      put(diff < 0 ? diff + (1 << len) - 1 : diff, len);
    }

    byte[] bytes() {
      while (n != 0) put(1, 1);
      return out.toByteArray();
    }
  }

  /** Canonical codes of a table (16 counts, then the symbols): code << 8 | length by symbol. */
  static int[] codes(int[] table) {
    int[] codes = new int[256];
    // Codes of one length are consecutive, and the next length continues from the last code
    // shifted left by one.
    for (int len = 1, code = 0, k = 16; len <= 16; len++, code <<= 1)
      for (int n = 0; n < table[len - 1]; n++) codes[table[k++]] = code++ << 8 | len;
    return codes;
  }

  /** Lossless JPEG, 2 components (one DHT segment with both tables), predictor 1. */
  static byte[] ljpeg(int[] samples, int wide, int precision) {
    int[] table = new int[32];   // categories 0..15, all 5 bits long
    table[4] = 16;
    for (int i = 0; i < 16; i++) table[16 + i] = i;
    ByteBuffer b = ByteBuffer.allocate(100);
    // SOI, then DHT of length 68 = 2 + 2 × (1 class/id byte + 16 counts + 16 symbols).
    b.putInt(0xffd8ffc4).putShort((short) 68);
    for (int t = 0; t < 2; t++) {
      b.put((byte) t);
      for (int v : table) b.put((byte) v);
    }
    // SOF3 of length 14 = 8 + 3 × 2 components. Two interleaved components halve the frame width
    // to wide / 2.
    b.putShort((short) 0xffc3).putShort((short) 14).put((byte) precision)
        .putShort((short) (samples.length / wide)).putShort((short) (wide / 2))
        .put(new byte[] {2, 1, 0x11, 0, 2, 0x11, 0});
    // SOS of length 10 = 6 + 2 × 2. Component 1 uses table 0 and component 2 uses table 1. The
    // byte 1 that follows selects predictor 1.
    b.putShort((short) 0xffda).putShort((short) 10).put(new byte[] {2, 1, 0, 2, 0x11, 1, 0, 0});
    Bits bits = new Bits();
    int[] codes = codes(table);
    for (int i = 0; i < samples.length; i++) {
      // Predictor 1 takes the same component's left neighbour, two samples back. The first two
      // columns of a row take the sample above instead. The first row starts from 1 << (precision
      // - 1), which is 2048 for 12 bits.
      int pred = i % wide >= 2 ? samples[i - 2] : i >= wide ? samples[i - wide] : 1 << (precision - 1);
      bits.value(codes, 0, samples[i] - pred);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(b.array(), 0, b.position());
    out.writeBytes(bits.bytes());
    out.writeBytes(new byte[] {(byte) 0xff, (byte) 0xd9});
    return out.toByteArray();
  }

  /** An IFD at the buffer's position: entries of tag, type, count, value (SHORT count 1 inline). */
  static void ifd(ByteBuffer b, int next, int... e) {
    b.putShort((short) (e.length / 4));
    for (int i = 0; i < e.length; i += 4) {
      b.putShort((short) e[i]).putShort((short) e[i + 1]).putInt(e[i + 2]);
      // A SHORT value of count 1 fills the first two bytes of its 4-byte field, as a big-endian
      // reader expects.
      if (e[i + 1] == 3 && e[i + 2] == 1) b.putShort((short) e[i + 3]).putShort((short) 0);
      else b.putInt(e[i + 3]);
    }
    b.putInt(next);
  }
}
