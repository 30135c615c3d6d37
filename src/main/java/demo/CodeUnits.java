/*
 * Ties the OFIC_UNITS table in sysdb to the inherited handlers: queries get a fixed unfiltered
 * select, updates get the table name, then the superclass does the work.
 */
package demo;

import joyistar.eip.bs.BusinessObjectBean;
import joyistar.eip.vo.XmlPost;
import joyistar.eip.vo.XmlRequest;

public class CodeUnits extends BusinessObjectBean {
    private String m_sDatabase = "sysdb";
    private String m_sSQL = "select * from OFIC_UNITS";
    private String m_sTable = "OFIC_UNITS";

    public XmlRequest query_XML(XmlRequest xmlRequest) throws Exception {
	// set common table's sql here
	xmlRequest.SetDatabase(m_sDatabase);
	xmlRequest.SetSQL(m_sSQL);
        return super.query_XML(xmlRequest);
    }

    public XmlPost update_XML(XmlPost xmlPost) throws Exception {
	// set common table's name here
	xmlPost.SetDatabase(m_sDatabase);
	xmlPost.SetTableName(m_sTable);
        // The target is set before delegating so the superclass call receives it.
        return super.update_XML(xmlPost);
    }
}
