package app.content;

import java.util.UUID;

/** Event ids of outgoing messages. */
public class IdGenerator {
    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
