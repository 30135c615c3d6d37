/*
 * Answers POSTed XML queries. It opens the request body as an XmlRequest and runs it through a
 * BOClient created for the optional "datasource" parameter, or the default one. It then writes the
 * resulting XML back. No login is done here, and errors become plain text in the response body.
 */
package web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import joyistar.eip.bs.BOClient;
import joyistar.eip.util.HttpParser;
import joyistar.eip.vo.XmlRequest;

public class Query extends HttpServlet {

    private static final String CONTENT_TYPE = "text/xml; charset=GB2312";

    public void init() throws ServletException {
    }

    /**
     * Process the HTTP Post request
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();
        try {
            String javabean = request.getParameter("datasource");
            BOClient client = new BOClient();

            if (javabean != null) {
                // "datasource" names the backend the client is created for; without it the default
                // backend is used.
                client.create(javabean);
            } else {
                client.create();
            }
            XmlRequest xmlrequest = new XmlRequest();
            String xml = HttpParser.getXML(request);
            xmlrequest.Open(xml);

            // The query's result replaces the request object, and its XML is the whole response.
            xmlrequest = client.query_XML(xmlrequest);
            out.print(xmlrequest.GetXml());
        } catch (Exception e) {
			e.printStackTrace();
            // The error text goes out in the same text/xml response, so callers must tell it apart
            // from XML.
            out.println(e.getMessage());
        }
        out.flush();
    }

    /**
     * Cleanup resources (if needed) here
     */
    public void destroy() {
    }
}
