/*
 * STAND-IN for the sign-in service's user: only whether the user is an admin.
 */
package joyistar.user;

public class User {

    public boolean isAdmin;

    public User(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
}
