/*
 * Stand-in for the SMS billing service behind ItemShop's purchases: no message is ever sent.
 * open refuses (an IOException: the purchase is unpaid) unless a test has itself handed it a
 * connection through the package-private field below; nothing in the game sets it.
 */
package javay.microedition.in;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Connector {

    /**
     * Set only by a test in this package; null means every purchase is refused.
     */
    static Connection handed;

    private Connector() {
    }

    public static Connection open(String name) throws IOException {
        if (handed == null) {
            throw new IOException("SMS billing is not available: " + name);
        }
        return handed;
    }
}
