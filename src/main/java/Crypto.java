/**
 * Login challenge digest (DeviceInfo.hashPassword).
 */
public final class Crypto {

    private Crypto() {
    }

    /** SHA-1 (FIPS 180-4) of password bytes followed by challenge bytes; 20 bytes, sent Base64-encoded in LI. */
    public static byte[] digest(byte[] password, byte[] challenge) {
        int length = password.length + challenge.length;
        // Rounds the padded message up to whole 64-byte blocks with room for the 0x80 byte and an
        // 8-byte length: a length of 55 gives (63 / 64) + 1 = 1 block because 55 + 1 + 8 = 64,
        // while 56 gives (64 / 64) + 1 = 2 blocks because 65 bytes no longer fit.
        int blocks = (length + 8) / 64 + 1;
        byte[] msg = new byte[blocks * 64];
        System.arraycopy(password, 0, msg, 0, password.length);
        System.arraycopy(challenge, 0, msg, password.length, challenge.length);
        // A new Java array is zero-filled, so only the 0x80 byte and the length need to be written
        // for the padding.
        msg[length] = (byte) 0x80;
        long bits = (long) length * 8;
        for (int i = 0; i < 8; i++) {
            // Writes the bit count big-endian into the last 8 bytes, with i = 0 storing the lowest
            // byte at the final index.
            msg[msg.length - 1 - i] = (byte) (bits >>> (8 * i));
        }
        int h0 = 0x67452301;
        int h1 = 0xEFCDAB89;
        int h2 = 0x98BADCFE;
        int h3 = 0x10325476;
        int h4 = 0xC3D2E1F0;
        int[] w = new int[80];
        for (int b = 0; b < blocks; b++) {
            for (int t = 0; t < 16; t++) {
                int o = b * 64 + t * 4;
                // The first byte needs no 0xFF mask because the shift by 24 pushes its
                // sign-extension bits out of the int.
                w[t] = (msg[o] << 24) | ((msg[o + 1] & 0xFF) << 16) | ((msg[o + 2] & 0xFF) << 8) | (msg[o + 3] & 0xFF);
            }
            for (int t = 16; t < 80; t++) {
                int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
                // Rotates the XOR left by one bit.
                w[t] = (x << 1) | (x >>> 31);
            }
            int a = h0;
            int bb = h1;
            int c = h2;
            int d = h3;
            int e = h4;
            for (int t = 0; t < 80; t++) {
                int f;
                int k;
                if (t < 20) {
                    f = (bb & c) | (~bb & d);
                    k = 0x5A827999;
                } else if (t < 40) {
                    f = bb ^ c ^ d;
                    k = 0x6ED9EBA1;
                } else if (t < 60) {
                    f = (bb & c) | (bb & d) | (c & d);
                    k = 0x8F1BBCDC;
                } else {
                    f = bb ^ c ^ d;
                    k = 0xCA62C1D6;
                }
                // The int additions wrap modulo 2^32, which is the overflow SHA-1 expects, so no
                // masking is needed.
                int temp = ((a << 5) | (a >>> 27)) + f + e + k + w[t];
                e = d;
                d = c;
                c = (bb << 30) | (bb >>> 2);
                bb = a;
                a = temp;
            }
            h0 += a;
            h1 += bb;
            h2 += c;
            h3 += d;
            h4 += e;
        }
        int[] h = {h0, h1, h2, h3, h4};
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++) {
            // Writes each word big-endian: for i = 5, h[1] is shifted right by 16 to take its
            // second byte.
            out[i] = (byte) (h[i / 4] >>> (24 - 8 * (i % 4)));
        }
        return out;
    }
}
