/*
 * Serves the seller table through the base bean by setting database "sysdb" together with the
 * select SQL or table name on the request, then delegating query_XML and update_XML to it.
 */
package demo;

import joyistar.eip.bs.BusinessObjectBean;
import joyistar.eip.vo.XmlPost;
import joyistar.eip.vo.XmlRequest;

public class Seller extends BusinessObjectBean {

  private String dbName;
  private String SQL;
  private String tableName;

  public Seller() {
    super();
    dbName="sysdb";
    SQL = "select * from seller";
    tableName = "seller";
  }

  public XmlRequest query_XML(XmlRequest xmlin) throws Exception {
    xmlin.SetDatabase(dbName);
    xmlin.SetSQL(SQL);
    return super.query_XML(xmlin);
  }

  public XmlPost update_XML(XmlPost xmlin) throws Exception {
    xmlin.SetDatabase(dbName);
    xmlin.SetTableName(tableName);
    return super.update_XML(xmlin);
  }
}
