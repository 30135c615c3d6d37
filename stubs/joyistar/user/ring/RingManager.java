/*
 * STAND-IN for the sign-in service: users come from users.properties (<userID>=<isAdmin>), with no
 * passwords; a ring is a random token issued to a user and kept for the life of the server.
 */
package joyistar.user.ring;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import joyistar.user.User;

public class RingManager {

    private static RingManager instance;
    private Properties users = new Properties();
    private Map<String, String> rings = new ConcurrentHashMap<String, String>();

    private RingManager() {
        try (InputStream in = RingManager.class.getResourceAsStream("/users.properties")) {
            users.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized RingManager getInstance() {
        if (instance == null)
            instance = new RingManager();
        return instance;
    }

    /** The user with that id; null when unknown. */
    public User getUserByUserID(String userID) {
        String isAdmin = userID == null ? null : users.getProperty(userID);
        return isAdmin == null ? null : new User(Boolean.parseBoolean(isAdmin));
    }

    /** A new ring for a known user. */
    public String issueRing(String userID) {
        String ring = UUID.randomUUID().toString();
        rings.put(ring, userID);
        return ring;
    }

    /** True only for a ring that this service issued. */
    public boolean isRing(String ring) {
        return ring != null && rings.containsKey(ring);
    }
}
