/*
 * Signs a workflow work item from the request. If signing succeeds, it redirects to the module
 * named by "module" with the query string appended. Otherwise, or on any exception, it redirects
 * to control.html, so the caller never sees an error page. No ring login or ACL check is done
 * here.
 */
package web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import joyistar.system.DictionaryManager;
import joyistar.system.ModuleObject;

import workflow.web.WorkflowClient;

public class ReceiveWorkItem extends HttpServlet
{
    private static final String  CONTENT_TYPE = "text/html; charset=GBK";

    public void init() throws ServletException
    {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
                            throws ServletException, IOException
    {
        response.setContentType(CONTENT_TYPE);
        response.getWriter();

        boolean result = false;
        try
        {
            // The signing result alone decides between the module redirect and control.html.
            result = WorkflowClient.signWorkItem(request);

            if (result)
            {
                String moduleID = request.getParameter("module");
                ModuleObject  mdobj = null;
                try
                {
                    DictionaryManager manager = DictionaryManager.getInstance();
                    mdobj = manager.getDictionary(moduleID);
                    if (mdobj == null)
                        throw new Exception("Unknown module: " + moduleID);
                }
                catch (Exception e)
                {
                    // This ServletException is caught by the outer catch, so an unknown module
                    // also ends on control.html.
                    throw new ServletException(e.getMessage());
                }

                String url = mdobj.url;
                String params = request.getQueryString();
                // Same appending rule as module startup: "?" when the module URL has no query yet,
                // "&" otherwise.
                if (! params.trim().equals(""))
                {
                    int pos = url.indexOf("?");
                    if (pos == -1)
                        url += "?" + params;
                    else
                        url += "&" + params;
                }
                response.sendRedirect(url);
            }
            else
                response.sendRedirect("control.html");
        }
        catch (Exception e)
        {
            // The failure is only printed to standard output before falling back to control.html.
            System.out.println(e);
            response.sendRedirect("control.html");
        }
    }

    public void destroy()
    {
    }
}
