/*
 * Points the inherited query and update handlers at the client table in sysdb, filling in each
 * request before passing it to the superclass.
 */
package demo;

import joyistar.eip.bs.BusinessObjectBean;
import joyistar.eip.vo.XmlPost;
import joyistar.eip.vo.XmlRequest;

public class Client extends BusinessObjectBean {
    private String m_sDatabase = "sysdb";
    private String m_sSQL = "select * from client";
    private String m_sTable = "client";

    public XmlRequest query_XML(XmlRequest xmlRequest) throws Exception {
	xmlRequest.SetDatabase(m_sDatabase);
	xmlRequest.SetSQL(m_sSQL);
        // The database and SQL are set first so the superclass call receives them.
        return super.query_XML(xmlRequest);
    }

    public XmlPost update_XML(XmlPost xmlPost) throws Exception {
	xmlPost.SetDatabase(m_sDatabase);
	xmlPost.SetTableName(m_sTable);
        return super.update_XML(xmlPost);
    }
}
