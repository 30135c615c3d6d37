package demo;

import joyistar.eip.bs.BusinessObjectBean;
import joyistar.eip.vo.XmlPost;
import joyistar.eip.vo.XmlRequest;

public class MasterDetail extends BusinessObjectBean {
    private String m_sDatabase = "sysdb";
    private String m_sMasterSQL = "select * from SALE";
    private String m_sMasterTable = "SALE";
    private String m_sDetailSQL= "select * from ITEM";
    private String m_sDetailTable = "ITEM";

    public XmlRequest query_XML(XmlRequest xmlRequest) throws Exception {
	xmlRequest.SetDatabase(m_sDatabase);

	// append where clause when a SALE_ID parameter is given
	String sMasterSQL = m_sMasterSQL;
	// The placeholder is added only when SALE_ID is present, so the statement's parameter count
	// matches the parameters given.
	if (xmlRequest.GetParam("SALE_ID") != null)
	    sMasterSQL += " where SALE_ID=?";
	xmlRequest.SetSQL(sMasterSQL);

	// set sql for detail table
	xmlRequest.GetDetail(0).SetSQL(m_sDetailSQL);
        return super.query_XML(xmlRequest);
    }

    public XmlPost update_XML(XmlPost xmlPost) throws Exception {
	// set master table name here
	xmlPost.SetDatabase(m_sDatabase);
	xmlPost.SetTableName(m_sMasterTable);
	// set detail table name here
	xmlPost.GetDetail(0).SetTableName(m_sDetailTable);
        return super.update_XML(xmlPost);
    }
}
