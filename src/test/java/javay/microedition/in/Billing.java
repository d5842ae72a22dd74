package javay.microedition.in;

import java.lang.reflect.Proxy;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A test's own hand on the SMS billing stand-in: it can give it a connection that accepts every
 * message, so that purchases are paid, and take it back.
 */
public final class Billing {

    /**
     * Counts send calls on every proxy; nothing here resets it, so a test zeroes it itself.
     */
    public static int sent;

    public static void pay(boolean accept) {
        // False puts back null, so Connector.open throws again.
        Connector.handed = accept ? (MessageConnection) proxy(MessageConnection.class) : null;
    }

    private static Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(Billing.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "newMessage":
                    // Another proxy, so callers can cast it to TextMessage.
                    return proxy(TextMessage.class);
                case "send":
                    ++sent;
                    return null;
                default:
                    return null;
            }
        });
    }
}
