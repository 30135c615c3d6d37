/*
 * Reads and writes a product table over JDBC. query_XML scrolls to the last row to count rows,
 * copies the column descriptions into the request, then copies one page of rows that begins after
 * RecNo and holds at most MaxRows rows. update_XML learns the real column names from a query that
 * returns no rows, then runs each posted action in order inside one transaction and commits once
 * at the end. An "old" action must come before the "update" it qualifies, because it sets the
 * where clause and value, and these carry over across loop iterations. Both methods catch
 * exceptions, store the message in the request or post's Error field and close their resources in
 * finally.
 */
package demo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import joyistar.eip.bs.BusinessObjectBean;
import joyistar.eip.vo.XmlAction;
import joyistar.eip.vo.XmlPost;
import joyistar.eip.vo.XmlRequest;

public class Simple_ResultSet extends BusinessObjectBean{
  /**
   * Connection settings shared by both methods; each call opens and closes its own connection.
   */
  String drivers="sun.jdbc.odbc.JdbcOdbcDriver";//数据库驱动
  String username="";//用户名
  String password="";//口令
  String url="jdbc:odbc:driver={Microsoft Access Driver (*.mdb)};DBQ=..\\..\\database\\demo.mdb";//JDBC URL
  public XmlRequest query_XML(XmlRequest request) throws Exception{
    Connection con=null;//连接
    String query="";//查询语句
    Statement stmt=null;//Statement
    ResultSet rs=null;//ResultSet
    try{
      System.setProperty("jdbc.drivers",drivers);//设定JDBC驱动
      con= DriverManager.getConnection(url, username, password);//取得连接
      // RecNo is the number of rows to skip and MaxRows is the page size; e.g. RecNo=10 and
      // MaxRows=5 over 12 rows reads rows 11 and 12, then 10+3=13 exceeds 12 and the loop stops.
      int MaxRows=request.MaxRows;//取得最大返回的记录数
      int RecNo=request.RecNo;//取得起始记录位置
      //查询语句
      query="select * from PRODUCT";
      //根据给定的类型生成Statement实例
      stmt=con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
      //使用查询语句创建ResultSet
      rs=stmt.executeQuery(query);
      //取得结果集元数据
      ResultSetMetaData meta=rs.getMetaData();
      //跳到ResultSet的最后一个记录
      rs.last();
      //得到总记录数
      int resultCount=rs.getRow();
      //设置总记录数
      request.SetRecordCount(resultCount);
      //获取字段信息
      for(int i=1;i<=meta.getColumnCount();i++){
        //加入字段信息
        //String类型的处理，不同的数据仓库有不同的数据类型。这个地方使用了String类型。
        //如果有其他数据类型，请参照下面的String类型作适当的处理。
        //请注意，其中必须对String类型的特殊处理，如果你使用的驱动在处理String类型
        //发生异常，请尝试不带第三个参数的AddField。
        if(meta.getColumnTypeName(i).equals("STRING")){
          // Only columns whose type name is STRING pass their precision as a third argument.
          request.AddField(meta.getColumnName(i),meta.getColumnTypeName(i),meta.getPrecision(i));
        }
        else{//不带第三个参数的AddField。
          request.AddField(meta.getColumnName(i),meta.getColumnTypeName(i));
        }

      }
      //获取二维表中的数据
      for(int i=1;i<=MaxRows;i++){
        //如果大于结果的最大条数则跳转
        if(RecNo+i>resultCount) break;
        //ResultSet指针跳转到正确的位置
        rs.absolute(RecNo+i);
        //在XmlRequest中插入一条数据
        request.Append();
        //设置每项字段的值
        for(int j=1;j<=meta.getColumnCount();j++){
          // Values are read with getString, so every column type reaches the request as text.
          request.SetValue(meta.getColumnName(j),rs.getString(j));
        }
      }
    }
    catch(Exception e){
      //设置异常
      request.Error=e.getMessage();
    }
    finally{
      //关闭ResultSet、Statement和Connection
      if(rs!=null)rs.close();
      // Closing goes from result set to statement to connection, the reverse of the order they
      // were opened.
      if(stmt!=null)stmt.close();
      if(con!=null)con.close();
    }
    //返回应答
    return request;
  }
  //取得表中与字段名对应的列名
  private static String column(Map<String,String> columns,Object name) throws SQLException{
    // Keys are upper-cased, so a field named "Price" matches a column named "PRICE"; an unknown
    // name throws, which ends the whole post before the commit.
    String col=columns.get(String.valueOf(name).toUpperCase());
    if(col==null) throw new SQLException("Unknown column: "+name);
    return col;
  }
  //按字段类型设置参数值
  private static void bind(PreparedStatement ps,int index,String name,Object value) throws SQLException{
    // Only PRODUCT_PRICE is bound as a BigDecimal, after trimming, so " 12.50 " becomes 12.50;
    // text that isn't a number throws, and update_XML catches it.
    if(name.equals("PRODUCT_PRICE")){
      ps.setBigDecimal(index,new BigDecimal(String.valueOf(value).trim()));
    }else{
      ps.setString(index,String.valueOf(value));
    }
  }
  public XmlPost update_XML(XmlPost post) throws Exception{
    Connection con=null;//连接
    String query=null;//查询语句
    Statement stmt=null;//Statement
    PreparedStatement ps=null;//PreparedStatement
    ResultSet rs=null;//ResultSet
    XmlAction action=null;//XmlAction
    Object whereValue=null;//where条件值
    String where=null;//where语句
    String set=null;//set条件语句
    String columns=null;//列集合
    String values=null;//值集合
    try{
      System.setProperty("jdbc.drivers",drivers);//设定JDBC驱动
      con= DriverManager.getConnection(url, username, password);//取得连接
      //根据给定的类型生成Statement实例
      stmt=con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
      //取得表的列名
      Map<String,String> tableColumns=new HashMap<String,String>();
      // The condition 1=0 returns no rows, yet the metadata still gives every column name for the
      // lookup map.
      rs=stmt.executeQuery("select * from product where 1=0");
      ResultSetMetaData meta=rs.getMetaData();
      for(int c=1;c<=meta.getColumnCount();c++){
        tableColumns.put(meta.getColumnName(c).toUpperCase(),meta.getColumnName(c));
      }
      rs.close();
      rs=null;
      //设定连接的AutoCommit属性,这里关闭自动连接,统一提交
      con.setAutoCommit(false);
      //循环处理客户端提交的动作,一次提交可能有多个动作
      for(int m=0;m<post.Actions.size();m++){
        action=post.GetAction(m);
        //取得动作的类型
        String actionType=action.ActionType;
        //处理数据修改的旧值条件
        if(actionType.equals("old")){
          where=" where ";
          where+="PRODUCT_ID";
          where+="=?";
          // where and whereValue persist, so every later update in the same post uses this key
          // until another "old" action replaces it.
          whereValue=action.getField("PRODUCT_ID").Value;
        }
        //处理数据修改新值
        if(actionType.equals("update")){
          // Two fields A and B give " set A=?,B=?", and the key value then binds as parameter 3.
          set=" set ";
          for(int i=0;i<action.getFieldCount();i++){
            set+=column(tableColumns,action.getField(i).Name);
            set+="=?";
            if(i<action.getFieldCount()-1) set+=",";
          }
          query="update ";
          query+="product";
          query+=set;
          query+=where;
          ps=con.prepareStatement(query);
          for(int i=0;i<action.getFieldCount();i++){
            bind(ps,i+1,action.getField(i).Name,action.getField(i).Value);
          }
          // The key parameter is bound only once an earlier action has set where.
          if(where!=null) ps.setString(action.getFieldCount()+1,String.valueOf(whereValue));
          ps.executeUpdate();
          ps.close();
          ps=null;
        }
        //处理数据删除
        if(actionType.equals("delete")){
          where=" where ";
          where+=column(tableColumns,action.getField("PRODUCT_ID").Name);
          where+="=?";
          whereValue=action.getField("PRODUCT_ID").Value;
          query="delete from ";
          query+="product";
          query+=where;
          ps=con.prepareStatement(query);
          ps.setString(1,String.valueOf(whereValue));
          ps.executeUpdate();
          ps.close();
          ps=null;
        }
        //处理数据插入
        if(actionType.equals("insert")){
          // Three fields A, B and C give "(A,B,C) values (?,?,?)", with values bound in field
          // order.
          columns="";
          values="";
          for(int j=0;j<action.getFieldCount();j++){
            columns+=column(tableColumns,action.getField(j).Name);
            values+="?";
            if(j<action.getFieldCount()-1){
              columns+=",";
              values+=",";
            }
          }
          query="insert into ";
          query+="product";
          query+=" (";
          query+=columns;
          query+=") values (";
          query+=values;
          query+=")";
          ps=con.prepareStatement(query);
          for(int j=0;j<action.getFieldCount();j++){
            bind(ps,j+1,action.getField(j).Name,action.getField(j).Value);
          }
          ps.executeUpdate();
          ps.close();
          ps=null;
        }
      }
      // One commit covers all actions, so an exception in any action skips the commit for the
      // whole post.
      con.commit();
    }
    catch(Exception e){
      // The method returns post normally, and the caller sees the failure only through Error.
      post.Error=e.getMessage();
    }
    finally{
      //关闭ResultSet、Statement和Connection
      if(rs!=null)rs.close();
      if(ps!=null)ps.close();
      if(stmt!=null)stmt.close();
      if(con!=null)con.close();
    }
    return post;
  }
}
