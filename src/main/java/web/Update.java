/*
 * Applies POSTed XML changes. It builds an XmlPost from the request body and creates a BOClient
 * for the optional "datasource" parameter, or the default one. It logs in with the session's ring,
 * then sends the post to update_XML, or to updateDO_XML for the data object named by "dataobject".
 * It writes the resulting XML back. Any failure, including a rejected ring, writes the exception
 * message as the body instead.
 */
package web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import joyistar.eip.bs.BOClient;
import joyistar.eip.util.HttpParser;
import joyistar.eip.vo.XmlPost;

public class Update extends HttpServlet
{

    private static final String  CONTENT_TYPE="text/xml; charset=GB2312";

    public void init() throws ServletException
    {
    }

    /**
     * Process the HTTP Post request
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse  response)
                                                    throws ServletException, IOException
    {
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();
        try
        {
            String ejbName = request.getParameter("datasource");
            String doname = request.getParameter("dataobject");
            BOClient client = new BOClient();
            if (ejbName != null)
                client.create(ejbName);
            else
                client.create();
            XmlPost xmlpost = new XmlPost();
            String xml = HttpParser.getXML(request);
            xmlpost.Open(xml);
            // A newly created session has no Ringname attribute, so in that case the ring passed
            // to login is null.
            HttpSession session=request.getSession(true);		    
            String ringStr = (String)session.getAttribute("Ringname");
			// Login happens after the body is parsed but before any update, so a rejected ring
			// applies no change.
			boolean is_OK = client.login(ringStr);
            if (!is_OK)
                throw new Exception("Your ring has invalidated, please login again.");
            // Without "dataobject" the post goes to the general update; with it, the update
            // targets that named data object.
            if (doname == null)
                xmlpost = client.update_XML(xmlpost);
            else
                xmlpost = client.updateDO_XML(doname, xmlpost);
            out.print(xmlpost.GetXml());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The error text is sent in the same text/xml response as a successful result would
            // be.
            out.println(e.getMessage());
        }
        out.flush();
    }
   /**
    * Cleanup resources (if needed) here
    */
	public void destroy()
	{
	}
}
