/*
 * Implements a 64-bit block cipher over 16-bit words. Byte arrays are turned into big-endian
 * shorts and back at each step. SDBIEncryptData pads the data, expands a 16-byte user key into
 * subkeys once, and runs cip on each 8-byte block on its own. SDBIDecryptData expands the same
 * key, turns the subkeys into decryption subkeys with genDeckey, runs the same cip routine, and
 * strips the padding. Multiplication modulo 65537 (mul), its inverse (inv) and 16-bit addition are
 * paired, so decryption undoes each encryption step.
 */
package com.alderel;

public class Sdbi {
    /**
     * Modulus for inv. 65537 is prime, and with 0 standing for 65536 every 16-bit value is nonzero
     * in this field, so each one has an inverse.
     */
    private final int MAX_IM = 65537;

    public Sdbi() {
    }

    /**
     * Packs byte pairs big-endian and drops a trailing odd byte. The low byte is masked with 255
     * so its sign does not reach the high byte: {0x12, 0xF0} gives 0x12F0 rather than 0x11F0.
     */
    public short[] byte2short(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        int pos = 0;

        for(int i = 0; i < shorts.length; ++i) {
            shorts[i] = (short)((bytes[pos] << 8) + (bytes[pos + 1] & 255));
            pos += 2;
        }

        return shorts;
    }

    /**
     * Inverse of byte2short: writes the high byte, then the low byte, so the result is twice as
     * long as the input.
     */
    public byte[] short2byte(short[] shorts) {
        int pos = 0;
        byte[] bytes = new byte[shorts.length * 2];

        for(int i = 0; i < shorts.length; ++i) {
            bytes[pos++] = (byte)((shorts[i] & 0xffff) >>> 8);
            bytes[pos++] = (byte)shorts[i];
        }

        return bytes;
    }

    /**
     * Turns the 52 encryption subkeys read by cip into decryption subkeys, taking the encryption
     * rounds in reverse. Each decryption round takes the inverses of the first and fourth input
     * subkeys and the negatives of the second and third (swapped in every round but the first and
     * last). It also takes the two mixing subkeys of the encryption round before. Only slots 0 to
     * 51 of the 64 are filled, and cip reads no further.
     */
    byte[] genDeckey(byte[] encKeyBytes) {
        short[] decKey = new short[64];
        short[] encKey = this.byte2short(encKeyBytes);
        int pos = 0;
        decKey[pos++] = this.inv(encKey[48]);
        decKey[pos++] = (short)(-encKey[49]);
        decKey[pos++] = (short)(-encKey[50]);
        decKey[pos++] = this.inv(encKey[51]);
        decKey[pos++] = encKey[46];
        decKey[pos++] = encKey[47];
        // base 40 selects input subkeys 42 to 45 of the last encryption round together with mixing
        // subkeys 40 and 41 of the round before it.
        int base = 40;

        for(int round = 0; round < 7; ++round) {
            decKey[pos++] = this.inv(encKey[base + 2]);
            decKey[pos++] = (short)(-encKey[base + 4]);
            decKey[pos++] = (short)(-encKey[base + 3]);
            decKey[pos++] = this.inv(encKey[base + 5]);
            decKey[pos++] = encKey[base];
            decKey[pos++] = encKey[base + 1];
            // On the last pass base is 4, reading subkeys 6 to 9 and 4, 5. base is not read after
            // the loop, so the decrement is skipped.
            if (round != 6) {
                base -= 6;
            }
        }

        // The final group inverts the first encryption round's subkeys 0 to 3 without a swap, to
        // match cip's output transform.
        decKey[pos++] = this.inv(encKey[0]);
        decKey[pos++] = (short)(-encKey[1]);
        decKey[pos++] = (short)(-encKey[2]);
        decKey[pos] = this.inv(encKey[3]);
        return this.short2byte(decKey);
    }

    /**
     * Only the first 16 bytes (8 shorts) of userKey are read, so shorter keys fail. The result
     * holds 56 subkeys: the key itself plus six rotated blocks. cip reads the first 52.
     */
    byte[] genEnckey(byte[] userKey) {
        short[] encKey = new short[56];
        short[] key = this.byte2short(userKey);
        int pos = 0;

        for(int i = 0; i < 8; ++i) {
            encKey[pos++] = key[i];
        }

        int base = 0;

        // each further block of 8 subkeys is the previous block rotated left by 25 bits
        for(int round = 0; round < 6; ++round) {
            // New word i takes the low 7 bits of word i+1 as its top bits and the high 9 bits of
            // word i+2 as its low bits. The & 0xffff stops a negative short's sign bits from
            // coming in through >>> 7. Indices wrap at the end of the block.
            encKey[pos++] = (short)(encKey[base + 1] << 9 | (encKey[base + 2] & 0xffff) >>> 7);
            encKey[pos++] = (short)(encKey[base + 2] << 9 | (encKey[base + 3] & 0xffff) >>> 7);
            encKey[pos++] = (short)(encKey[base + 3] << 9 | (encKey[base + 4] & 0xffff) >>> 7);
            encKey[pos++] = (short)(encKey[base + 4] << 9 | (encKey[base + 5] & 0xffff) >>> 7);
            encKey[pos++] = (short)(encKey[base + 5] << 9 | (encKey[base + 6] & 0xffff) >>> 7);
            encKey[pos++] = (short)(encKey[base + 6] << 9 | (encKey[base + 7] & 0xffff) >>> 7);
            encKey[pos++] = (short)(encKey[base + 7] << 9 | (encKey[base] & 0xffff) >>> 7);
            encKey[pos++] = (short)(encKey[base] << 9 | (encKey[base + 1] & 0xffff) >>> 7);
            base += 8;
        }

        return this.short2byte(encKey);
    }

    // multiplicative inverse modulo 65537 (extended Euclid)
    short inv(short value) {
        // Zero maps to zero, because 0 stands for 65536, which is its own inverse modulo 65537.
        // result and previous track the value's coefficient, and a negative final coefficient gets
        // 65537 added. Example inv(2): 65537 = 32768·2 + 1 sets result to -32768. Then 2 % 1 == 0
        // ends the loop with 32769, and 2·32769 = 65538 ≡ 1.
        int result = 0;
        if (value != 0) {
            result = 1;
            int divisor = 0xffff & value;
            int dividend = MAX_IM;
            int previous = 0;
            int remainder;

            do {
                remainder = dividend % divisor;
                int quotient = dividend / divisor;
                if (remainder == 0) {
                    if (result < 0) {
                        result += MAX_IM;
                    }
                } else {
                    dividend = divisor;
                    divisor = remainder;
                    int next = previous - quotient * result;
                    previous = result;
                    result = next;
                }
            } while (remainder != 0);
        }

        return (short)result;
    }

    /**
     * The same routine encrypts or decrypts one 8-byte block, depending on the subkeys passed in.
     * key must hold at least 104 bytes (52 subkeys). Each of the 8 rounds mixes the words with 4
     * subkeys through mul and wrapping 16-bit addition, then uses subkeys k+4 and k+5 in two
     * further mul steps and XORs the results back.
     */
    byte[] cip(byte[] block, byte[] key) {
        short[] output = new short[4];
        short[] input = this.byte2short(block);
        short[] subKey = this.byte2short(key);
        short x1 = input[0];
        short x2 = input[1];
        short x3 = input[2];
        short x4 = input[3];
        int k = 0;

        for(int round = 0; round < 8; ++round) {
            short t1 = this.mul(x1, subKey[k]);
            short t2 = (short)(x2 + subKey[k + 1]);
            short t3 = (short)(x3 + subKey[k + 2]);
            short t4 = this.mul(x4, subKey[k + 3]);
            short t5 = this.mul((short)(t1 ^ t3), subKey[k + 4]);
            short t6 = this.mul((short)((t2 ^ t4) + t5), subKey[k + 5]);
            short t7 = (short)(t5 + t6);
            x1 = (short)(t1 ^ t6);
            x4 = (short)(t4 ^ t7);
            // t2 goes to x3 and t3 to x2, which swaps the middle words each round. The output step
            // reads x3 before x2 to undo the last swap.
            x3 = (short)(t2 ^ t7);
            x2 = (short)(t3 ^ t6);
            k += 6;
        }

        // k is 48 here, so the output transform uses subkeys 48 to 51.
        output[0] = this.mul(x1, subKey[k]);
        output[1] = (short)(x3 + subKey[k + 1]);
        output[2] = (short)(x2 + subKey[k + 2]);
        output[3] = this.mul(x4, subKey[k + 3]);
        return this.short2byte(output);
    }

    /**
     * Runs all eight rounds and the output transform of cip on one block.
     */
    byte[] sdbiOneRound(byte[] block, byte[] key) {
        return this.cip(block, key);
    }

    byte[] getEncKey(byte[] key) {
        return this.genEnckey(key);
    }

    /**
     * Decryption subkeys are built from the expanded encryption subkeys, so expansion has to run
     * first.
     */
    byte[] getDecKey(byte[] key) {
        byte[] encKey = this.genEnckey(key);
        return this.genDeckey(encKey);
    }

    /**
     * Always appends 1 to 8 bytes: a byte 1 followed by zeros. The length becomes a multiple of 8,
     * and unpadding can find the marker. Example: 13 bytes get 01 00 00 (16 in total), while 8
     * bytes get a whole extra block.
     */
    byte[] padding(byte[] data) {
        int length = data.length;
        int padLength = 8 - length % 8;
        byte[] padded = new byte[length + padLength];
        byte[] pad = new byte[padLength];
        pad[0] = 1;

        for(int i = 1; i < padLength; ++i) {
            pad[i] = 0;
        }

        System.arraycopy(data, 0, padded, 0, length);
        System.arraycopy(pad, 0, padded, length, padLength);
        return padded;
    }

    /**
     * Scans at most the last 8 bytes, from the end, for a byte equal to 1, then drops it and
     * everything after it. Example: ... 41 01 00 00 ends at 41. If there is no 1 in range, it
     * throws. Shorter input with no 1 fails earlier with an index out of bounds, and empty input
     * fails at once.
     */
    byte[] unpadding(byte[] data) throws Exception {
        int pos = data.length - 1;

        int count;
        for(count = 0; count < 8; ++count) {
            if (data[pos] == 1) {
                byte[] result = new byte[pos];
                System.arraycopy(data, 0, result, 0, pos);
                return result;
            }

            --pos;
        }

        throw new Exception("解密错误");
    }

    /**
     * Every block is encrypted alone with the same subkeys, so equal plaintext blocks give equal
     * ciphertext blocks. The output is 1 to 8 bytes longer than the input.
     */
    public byte[] SDBIEncryptData(byte[] data, byte[] key) {
        byte[] padded = this.padding(data);
        byte[] result = new byte[padded.length];
        byte[] encKey = this.getEncKey(key);

        for(int offset = 0; offset < padded.length; offset += 8) {
            byte[] block = new byte[8];
            System.arraycopy(padded, offset, block, 0, 8);
            byte[] encrypted = this.sdbiOneRound(block, encKey);
            System.arraycopy(encrypted, 0, result, offset, 8);
        }

        return result;
    }

    /**
     * data length must be a multiple of 8, or arraycopy throws on the last partial block.
     * unpadding throws if the decrypted tail has no byte 1.
     */
    public byte[] SDBIDecryptData(byte[] data, byte[] key) throws Exception {
        byte[] result = new byte[data.length];
        byte[] decKey = this.getDecKey(key);

        for(int offset = 0; offset < data.length; offset += 8) {
            byte[] block = new byte[8];
            System.arraycopy(data, offset, block, 0, 8);
            byte[] decrypted = this.sdbiOneRound(block, decKey);
            System.arraycopy(decrypted, 0, result, offset, 8);
        }

        return this.unpadding(result);
    }

    // multiplication modulo 65537, where 0 stands for 65536
    short mul(short a, short b) {
        // 0 stands for 65536 ≡ -1, so the product is -b modulo 65537, which is 65537 - b, or 1 - b
        // in 16 bits. For nonzero operands, 65536 ≡ -1 gives high·65536 + low ≡ low - high, plus 1
        // when that goes negative.
        if (a == 0) {
            return (short)(1 - (0xffff & b));
        } else if (b == 0) {
            return (short)(1 - (0xffff & a));
        } else {
            // Up to 65535·65535 overflows int and turns negative, but >>> 16 still gives the right
            // unsigned high half.
            int product = (0xffff & a) * (0xffff & b);
            int low = (0xffff & (short)product);
            int high = (0xffff & (short)(product >>> 16));
            short diff = (short)(low - high);
            short result = diff;
            // Example: 0x8000·0x8000 = 0x40000000, so low is 0 and high is 0x4000. low < high
            // gives -16384 + 1 = -16383, which is 49153, and 32768² mod 65537 = 49153.
            if (low < high) {
                result = (short)(diff + 1);
            }

            return result;
        }
    }
}
