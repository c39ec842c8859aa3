/*
 * Builds 32-character uppercase hex identifiers from four 8-digit parts. The parts are the low 32
 * bits of the current time in milliseconds, the local address bytes, this instance's identity
 * hash, and a random int from either SecureRandom or Random. The constructor fixes the middle two
 * parts for each instance, so IDs from one instance differ only in their time and random parts.
 */
package comms;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

public class UUIDGenerator {

    private Random rand;
    private SecureRandom secureRand;
    private String midValue;

    /**
     * If the local host lookup fails, the loopback address stands in for the local address.
     */
    public UUIDGenerator(boolean secure) {
        InetAddress inet = InetAddress.getLoopbackAddress();
        try {
            inet = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        byte[] bytes = inet.getAddress();

        String hexInetAddress = this.hexFormat(getInt(bytes), 8);
        String thisHashCode = this.hexFormat(System.identityHashCode(this), 8);

        midValue = hexInetAddress + thisHashCode;

        if (secure) {
            secureRand = new SecureRandom();
            secureRand.nextInt();
        } else {
            rand = new Random();
        }
    }

    public String getUUID() {
        long timeNow = System.currentTimeMillis();
        long timeLow = timeNow & 0xFFFFFFFF;
        // Exactly one of the two generators is non-null, chosen by the constructor's secure flag.
        int node = rand == null ? secureRand.nextInt() : rand.nextInt();

        return this.hexFormat((int) timeLow, 8) + midValue + this.hexFormat(node, 8);
    }

    /**
     * Only pads with leading zeros: 255 with length 8 gives "000000FF". Longer strings are not
     * cut, and a negative int always gives 8 digits.
     */
    public String hexFormat(int nInt, int nLength) {
        String strHex = Integer.toHexString(nInt).toUpperCase();
        while (strHex.length() < nLength) {
            strHex = "0" + strHex;
        }

        return strHex;
    }

    /**
     * Folds the bytes big-endian so only the last four remain: {1,2,3,4} gives 0x01020304, and for
     * a 16-byte address the earlier bytes are shifted out.
     */
    public int getInt(byte[] bytes) {
        int n = 0;
        for (int i = 0; i < bytes.length; i++) {
            n <<= 8;
            n |= bytes[i] & 0xFF;
        }
        return n;
    }
}
