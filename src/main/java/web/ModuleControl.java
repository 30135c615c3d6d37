/*
 * Opens a module for the user on a GET request. It logs into the business-object client with the
 * session's ring and looks up the module's dictionary entry from the "module" parameter. Unless
 * the user is an admin, it then checks the user's "select" right, and finally redirects to the
 * module's URL with the original query string appended. Any failure during these checks is logged
 * with the client IP and rethrown as a ServletException. The log is opened in init and written
 * only through the synchronized logMessage.
 */
package web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import joyistar.eip.bs.BOClient;
import joyistar.eip.util.Log;
import joyistar.system.ACLManager;
import joyistar.system.DictionaryManager;
import joyistar.system.ModuleObject;
import joyistar.user.User;
import joyistar.user.ring.RingManager;

/**
 * This servlet is to start all module service.
 */
public class ModuleControl extends HttpServlet {

	private static final String CONTENT_TYPE = "text/html; charset=GBK";
    /**
     * logMessage writes only while this equals 1, so any other value silences the log.
     */
    private int logLevel = 1;
    private static Log log;
    private String logFile = "ModuleControl.log";

	/**
	 * initial function
	 * 
	 * @throws ServletException
	 */
	public void init() throws ServletException {
		// Opens the log once when the servlet starts; logMessage depends on it being set before
		// any request arrives.
		this.log = new Log(this.logFile);
	}

	/**
	 * override HttpServlet's doGet method
	 * 
	 * @return void
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		HttpSession session = request.getSession(true);
		response.setContentType(CONTENT_TYPE);
		response.getWriter();
		ModuleObject mdobj=null;
		String client_IP=request.getRemoteAddr();

		try {

			//access control state of this request alone
			boolean accessControl=true;
			// Stays false unless the user is not an admin and the module flags object-level access
			// control; acl is loaded only in that case.
			boolean ac_Object=false;
			Hashtable acl=null;

			//login in for start module
            BOClient client = new BOClient();
            client.create();
            String ring = (String) session.getAttribute("Ringname");
            // The ring stored in the session at login must still be accepted before the module is
            // looked up; a false result aborts with a request to log in again.
            boolean is_OK = client.login(ring);
            if (!is_OK) 
				throw new Exception("Your ring has invalidated, please login again.");
			String userID=(String)session.getAttribute("username");
			
            //use moduleid to get the module attribute
            String moduleID=request.getParameter("module");
            DictionaryManager manager =  DictionaryManager.getInstance();
			mdobj=manager.getDictionary(moduleID);
			if (mdobj == null)
				throw new Exception("Unknown module: "+moduleID);

			//use userID to produce hashtable for access control
			User user = RingManager.getInstance().getUserByUserID(userID);
			// Admins skip both the ACL lookup and the check below, so isPass stays true for them.
			if (user.isAdmin) {
				accessControl=false;
			}
			if (mdobj != null) {
				if (accessControl){
					ac_Object=mdobj.ac_Object;
					if (ac_Object)
					acl=ACLManager.getACL(userID,mdobj);
				}
			}

			boolean isPass=true;
			if (ac_Object&&accessControl){
				// Asks whether the user's ACL grants "select" on the module, identified by its
				// string form.
				isPass = ACLManager.isPass(acl,mdobj.getString(), "select");
			}
			if (!isPass)
				throw new Exception("You can't access this page!");

		} catch (Exception e) {
			
			// The message becomes the ServletException text, so the client gets an error response
			// instead of a redirect.
			String msg=e.getMessage();
			e.printStackTrace();
			logMessage(client_IP+" fire error:"+msg);
			throw new ServletException(msg);
		}

		// Reached only when the try block completed, so mdobj is the module found above.
		String url=mdobj.url;
		String params=request.getQueryString();
		// Forwards the whole query string, including the module parameter: url "a.jsp" with query
		// "module=x" gives "a.jsp?module=x", and url "a.jsp?t=1" gives "a.jsp?t=1&module=x".
		if (! params.trim().equals(""))
		{
			int pos=url.indexOf("?");
			if (pos==-1)
				url+="?"+params;
			else
				url+="&"+params;
		}

		logMessage(client_IP+" redirect:"+url);
		response.sendRedirect(url);

	}

	/**
	 * override HttpServlet's destroy method
	 * 
	 * @return void
	 */
	public void destroy() {
	}
	
	/**
	 * Synchronized because one servlet instance serves many request threads, which keeps log lines
	 * from interleaving; write errors are only printed so logging never fails a request.
	 */
	private synchronized void logMessage(String msg)
    {
        try{
            if (this.logLevel==1)
                this.log.println(msg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
