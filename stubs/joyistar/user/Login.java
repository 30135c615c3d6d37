/*
 * STAND-IN for the sign-in service's login page: /Login?username=ID issues a ring to a known user
 * and puts it and the user id into the session as Ringname and username. No passwords.
 */
package joyistar.user;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import joyistar.user.ring.RingManager;

public class Login extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String userID = request.getParameter("username");
        RingManager manager = RingManager.getInstance();
        if (manager.getUserByUserID(userID) == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unknown user");
            return;
        }
        HttpSession session = request.getSession(true);
        session.setAttribute("Ringname", manager.issueRing(userID));
        session.setAttribute("username", userID);
        response.setContentType("text/plain");
        response.getWriter().println("Signed in as " + userID);
    }
}
