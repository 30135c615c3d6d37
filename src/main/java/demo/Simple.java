package demo;

import joyistar.eip.bs.BusinessObjectBean;
import joyistar.eip.vo.XmlPost;
import joyistar.eip.vo.XmlRequest;

public class Simple extends BusinessObjectBean{
  private String dbName="sysdb";
  private String SQL="select * from product";
  private String tableName="product";
  /**
   * 服务function
   * @param request XmlRequest
   * @throws Exception
   * @return XmlRequest
   */
  public XmlRequest query_XML(XmlRequest request) throws Exception{
    //设置用户请求所需的属性信息
    request.SetDatabase(dbName);
    // Only the database name and SQL text are set here; paging and building the result are left to
    // the base class query.
    request.SetSQL(SQL);
    return super.query_XML(request);
  }
  /**
   * 服务function
   * @param post XmlPost
   * @throws Exception
   * @return XmlPost
   */
  public XmlPost update_XML(XmlPost post) throws Exception{
    //设置用户提交所需的属性信息
    post.SetDatabase(dbName);
    // Writes go to the same database as queries, and the base class uses this table name to apply
    // each posted action.
    post.SetTableName(tableName);
    return super.update_XML(post);
  }
}
