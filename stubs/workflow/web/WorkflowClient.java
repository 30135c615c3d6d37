/*
 * STAND-IN for the workflow service: signs the work item named by the workitem parameter for the
 * session's user, and remembers who signed which item for the life of the server.
 */
package workflow.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WorkflowClient {

    private static Map<String, String> signed = new ConcurrentHashMap<String, String>();

    /** False when the work item or the user is missing, or another user already signed the item. */
    public static boolean signWorkItem(HttpServletRequest request) {
        String workItem = request.getParameter("workitem");
        HttpSession session = request.getSession(false);
        String userID = session == null ? null : (String) session.getAttribute("username");
        if (workItem == null || userID == null)
            return false;
        String signer = signed.putIfAbsent(workItem, userID);
        return signer == null || signer.equals(userID);
    }
}
