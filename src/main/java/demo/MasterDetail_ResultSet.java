/*
 * Loads SALE rows together with their ITEM rows into an XML request, and applies the insert,
 * update and delete actions posted back for both tables. query_XML fills the request's own fields
 * and rows from SALE. For each sale row it then runs a parameterised ITEM query keyed by that
 * SALE_ID and appends the results to the request's first detail. update_XML walks the posted
 * actions in order on one connection, and an "old" action must come before an "update" because it
 * sets the shared where clause and parameters. Posted column names are checked with columnNames
 * and column, and values are bound through bind.
 */
package demo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import joyistar.eip.bs.BusinessObjectBean;
import joyistar.eip.vo.Param;
import joyistar.eip.vo.XmlAction;
import joyistar.eip.vo.XmlPost;
import joyistar.eip.vo.XmlRequest;
import joyistar.util.Util;

public class MasterDetail_ResultSet extends BusinessObjectBean {

/**
 * Every public call sets the jdbc.drivers system property to this driver class before opening
 * connections from url with these credentials.
 */
String drivers = "sun.jdbc.odbc.JdbcOdbcDriver";
String username = "";
String password = "";
String url = "jdbc:odbc:driver={Microsoft Access Driver (*.mdb)};DBQ=..\\..\\database\\demo.mdb";

  /**
   * SQL and detailSQL are bare selects, and query_XML appends its where clauses to them.
   */
  private String SQL;

  private String tableName;


  private String detailSQL;

  private String detailTableName;

  public MasterDetail_ResultSet() {
    super();

    SQL = "select * from SALE";
    tableName = "SALE";

    detailSQL = "select * from ITEM";
    detailTableName = "ITEM";
  }

  public XmlRequest query_XML(XmlRequest xmlin) throws Exception {

    Connection con1 = null;
    Connection con2 = null;
    Connection con3 = null;

    PreparedStatement stmt1 = null;
    Statement stmt2 = null;
    PreparedStatement stmt3 = null;

    ResultSet rs1 = null;
    ResultSet rs2 = null;
    ResultSet rs3 = null;

    // Master fields and rows go into xmlin itself, while detail fields and rows go into its first
    // detail.
    XmlRequest dtlInfo=xmlin.GetDetail(0);

    Param saleID = xmlin.GetParam("SALE_ID");
    String strSQL1 = SQL;
    // With a SALE_ID parameter the query gets one placeholder, bound as a string further down.
    // Without it, every SALE row is returned.
    if (saleID != null) {
      strSQL1 = strSQL1 + " where SALE_ID=?";
    }

    try {
      System.setProperty("jdbc.drivers", drivers);
      // Each of the three statements runs on its own connection, so the master result stays open
      // while the metadata and per-row detail queries execute.
      con1 = DriverManager.getConnection(url, username, password);
      con2 = DriverManager.getConnection(url, username, password);
      con3 = DriverManager.getConnection(url, username, password);
      stmt1 = con1.prepareStatement(strSQL1, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      stmt2 = con2.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      // The detail statement is prepared once and re-bound for each master row, and ITEM_ID is
      // matched against the parent's SALE_ID.
      stmt3 = con3.prepareStatement(detailSQL + " where ITEM_ID=?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      if (saleID != null) {
        stmt1.setString(1, saleID.Value);
      }

      // returns no rows, only used for the detail column metadata
      String strSQL2=detailSQL + " where 1=2";

      rs1 = stmt1.executeQuery();
      ResultSetMetaData rsmd1 = rs1.getMetaData();
      rs2 = stmt2.executeQuery(strSQL2);
      ResultSetMetaData rsmd2 = rs2.getMetaData();

      for (int ii=1;ii<=rsmd1.getColumnCount();ii++) {
        // Only columns whose type name is STRING pass a precision to AddField; others pass just
        // name and type.
        if ((rsmd1.getColumnTypeName(ii)).equals("STRING")) {
          xmlin.AddField(rsmd1.getColumnName(ii),rsmd1.getColumnTypeName(ii),rsmd1.getPrecision(ii));
        } else {
          xmlin.AddField(rsmd1.getColumnName(ii),rsmd1.getColumnTypeName(ii));
        }
      }
      int j=0;
      while (rs1.next()) {
        j++;
        // The sale key is read as an int because it is bound into the detail query with setInt.
        int masterID=rs1.getInt("SALE_ID");
        xmlin.Append();
        for (int i = 1; i <= rsmd1.getColumnCount(); i++) {
          // SALE_DATE is sent as epoch milliseconds, so a timestamp 1500 ms after the epoch
          // becomes "1500". A null date stays null.
          if (rsmd1.getColumnName(i).equals("SALE_DATE")) {
            Timestamp tt=rs1.getTimestamp(i);
            String s = null;
            if (tt!=null) s = Long.toString(tt.getTime());
            xmlin.SetValue(rsmd1.getColumnName(i), s);
          } else {
            xmlin.SetValue(rsmd1.getColumnName(i), rs1.getString(i));
          }
        }

        stmt3.setInt(1, masterID);
        // Re-executing the statement replaces the detail result from the previous master row.
        rs3=stmt3.executeQuery();
        ResultSetMetaData rsmd3 = rs3.getMetaData();
        // Detail fields are declared only on the first master row, using the empty where 1=2
        // result. If no sale rows match, the detail gets no fields.
        if (j==1) {
          for (int ii=1;ii<=rsmd2.getColumnCount();ii++) {
            if ((rsmd2.getColumnTypeName(ii)).equals("STRING")) {
              dtlInfo.AddField(rsmd2.getColumnName(ii),rsmd2.getColumnTypeName(ii),rsmd2.getPrecision(ii));
            } else {
              dtlInfo.AddField(rsmd2.getColumnName(ii),rsmd2.getColumnTypeName(ii));
            }
          }
        }
        int k=0;
        while (rs3.next()) {
          k++;
          dtlInfo.Append();
          for (int i = 1; i <= rsmd3.getColumnCount(); i++) {
            // absolute(k) moves the cursor to the k-th row, which is the row next() just reached
            // (on the second row, k is 2). This relies on the scrollable result type requested
            // above.
            rs3.absolute(k);
            dtlInfo.SetValue(rsmd3.getColumnName(i), rs3.getString(i));
          }
        }
      }
    } catch (Exception ex) {
      // A failure is reported through Error, and the request is returned with whatever rows were
      // appended before it.
      xmlin.Error = ex.getMessage();
    } finally {
      // Result sets, then statements, then connections are closed. An exception from close leaves
      // the method, since it declares throws Exception.
      if (rs1 != null) rs1.close();
      if (rs2 != null) rs2.close();
      if (rs3 != null) rs3.close();
      if (stmt1 != null) stmt1.close();
      if (stmt2 != null) stmt2.close();
      if (stmt3 != null) stmt3.close();
      if (con1 != null) con1.close();
      if (con2 != null) con2.close();
      if (con3 != null) con3.close();
    }
    return xmlin;
  }

  public XmlPost update_XML(XmlPost xmlin) throws Exception {
    Connection con = null;
    PreparedStatement ps;
    String strSql = "";
    String whereS = "";
    String fieldS = "";
    String valueS = "";
    // orgID, whereS and whereParams survive from one action to the next. An "old" action sets
    // them, and the following "update" uses them.
    String orgID = null;
    String newID = null;
    List<Object> whereParams = new ArrayList<Object>();
    Set<String> saleColumns = null;
    Set<String> itemColumns = null;
    try {
      System.setProperty("jdbc.drivers", drivers);
      con = DriverManager.getConnection(url, username, password);
      for (int r = 0; r < xmlin.Actions.size(); r++) {

        XmlAction xa = xmlin.GetAction(r);

        if (xa.QueryName.equals("DataSet1")) {
          // Each table's column set is read at most once per call, on the first action for that
          // dataset.
          if (saleColumns == null) saleColumns = columnNames(con, "sale");

          String aAction = xa.ActionType;
          if (aAction.equals("old")) {
            orgID = xa.getField("SALE_ID").Value;
            // column returns the posted name unchanged when the table has it. Otherwise it throws,
            // and the remaining actions are skipped.
            whereS = " where " + column(saleColumns, xa.getField("SALE_ID").Name) + "=?";
            whereParams = new ArrayList<Object>();
            whereParams.add(xa.getField("SALE_ID").Value);
          }
          if (aAction.equals("update")) {
            List<Object> params = new ArrayList<Object>();
            newID = null;
            strSql = " set ";
            for (int f = 0; f < xa.getFieldCount(); f++) {
              // Fields SALE_ID and SALE_DATE build " set SALE_ID=?,SALE_DATE=?". Field values fill
              // params in placeholder order, and the where values are appended after them.
              strSql = strSql + column(saleColumns, xa.getField(f).Name) + "=?";
              if (xa.getField(f).Name.equals("SALE_ID")) {
                params.add(xa.getField(f).Value);
                newID = xa.getField(f).Value;
              } else if (xa.getField(f).Name.equals("SALE_DATE")) {
                // bind sends this value with setTimestamp only if the conversion yields a
                // Timestamp.
                params.add(Util.timeStrToSqlDate(xa.getField(f).Value));
              } else {
                params.add(xa.getField(f).Value);
              }
              if (f < xa.getFieldCount() - 1)
                strSql = strSql + ",";
            }
            params.addAll(whereParams);
            ps = con.prepareStatement("update sale" + strSql + whereS);
            bind(ps, params);
            ps.executeUpdate();
            ps.close();
            // When the master key changes, detail rows still keyed by the old SALE_ID are moved to
            // the new one so they stay attached. orgID carries over between actions; newID is set
            // only by this update's own SALE_ID field.
            if ((newID != null) && !newID.equals(orgID)) {
              // SQL statement to update detail table item primary key
              String strUpdate = "update item set ITEM_ID=? where ITEM_ID=?";
              ps = con.prepareStatement(strUpdate);
              ps.setString(1, newID);
              ps.setString(2, orgID);
              ps.executeUpdate();
              ps.close();
            }
          }
          // Deleting a sale runs no statement against ITEM.
          if (aAction.equals("delete")) {
            String deleteS = "delete from sale where " + column(saleColumns, xa.getField("SALE_ID").Name) + "=?";
            ps = con.prepareStatement(deleteS);
            ps.setString(1, xa.getField("SALE_ID").Value);
            ps.executeUpdate();
            ps.close();
          }
          if (aAction.equals("insert")) {
            List<Object> params = new ArrayList<Object>();
            fieldS = "";
            valueS = "";
            for (int f = 0; f < xa.getFieldCount(); f++) {
              fieldS = fieldS + column(saleColumns, xa.getField(f).Name);
              valueS = valueS + "?";
              if (xa.getField(f).Name.equals("SALE_DATE")) {
                params.add(Util.timeStrToSqlDate(xa.getField(f).Value));
              } else {
                params.add(xa.getField(f).Value);
              }
              if (f < xa.getFieldCount() - 1) {
                fieldS = fieldS + ",";
                valueS = valueS + ",";
              }
            }
            // Fields SALE_ID and SALE_DATE give "insert into sale (SALE_ID,SALE_DATE) values
            // (?,?)".
            strSql = "insert into sale (" + fieldS + ") values (" + valueS + ")";

            ps = con.prepareStatement(strSql);
            bind(ps, params);
            ps.executeUpdate();
            ps.close();
          }
        } else
        if (xa.QueryName.equals("DataSet2")) {
          if (itemColumns == null) itemColumns = columnNames(con, "item");

          String aAction = xa.ActionType;
          if (aAction.equals("old")) {
            // An item row is identified by the pair ITEM_ID and ITEM_PRODUCT_ID, so the where
            // clause takes two values in that order.
            whereS = " where " + column(itemColumns, xa.getField("ITEM_ID").Name) + "=?" +
                          " and "+column(itemColumns, xa.getField("ITEM_PRODUCT_ID").Name) + "=? ";
            whereParams = new ArrayList<Object>();
            whereParams.add(xa.getField("ITEM_ID").Value);
            whereParams.add(xa.getField("ITEM_PRODUCT_ID").Value);
          }
          if (aAction.equals("update")) {
            List<Object> params = new ArrayList<Object>();
            strSql = " set ";
            for (int f = 0; f < xa.getFieldCount(); f++) {
              strSql = strSql + column(itemColumns, xa.getField(f).Name) + "=?";
              // Item values get no date conversion and are all bound as strings.
              params.add(xa.getField(f).Value);
              if (f < xa.getFieldCount() - 1)
                strSql = strSql + ",";
            }
            params.addAll(whereParams);
            strSql = "update item" + strSql + whereS;

            ps = con.prepareStatement(strSql);
            bind(ps, params);
            ps.executeUpdate();
            ps.close();
          }
          if (aAction.equals("delete")) {
             String deleteWhere = " where " + column(itemColumns, xa.getField("ITEM_ID").Name) + "=?" +
                           " and "+column(itemColumns, xa.getField("ITEM_PRODUCT_ID").Name) + "=? ";
            strSql = "delete from item" + deleteWhere;
            ps = con.prepareStatement(strSql);
            ps.setString(1, xa.getField("ITEM_ID").Value);
            ps.setString(2, xa.getField("ITEM_PRODUCT_ID").Value);
            ps.executeUpdate();
            ps.close();
          }
          if (aAction.equals("insert")) {
            List<Object> params = new ArrayList<Object>();
            fieldS = "";
            valueS = "";
            for (int f = 0; f < xa.getFieldCount(); f++) {
              fieldS = fieldS + column(itemColumns, xa.getField(f).Name);
              valueS = valueS + "?";
              params.add(xa.getField(f).Value);
              if (f < xa.getFieldCount() - 1) {
                fieldS = fieldS + ",";
                valueS = valueS + ",";
              }
            }

            strSql = "insert into item (" + fieldS + ") values (" + valueS + ")";
            ps = con.prepareStatement(strSql);
            bind(ps, params);
            ps.executeUpdate();
            ps.close();
          }
        }
      }
    } catch (Exception ex) {
      // JDBC connections start in auto-commit mode and nothing here changes that, so actions
      // executed before the failure remain applied.
      xmlin.Error = ex.getMessage();
    } finally {
      if (con != null) con.close();
    }
    return xmlin;
  }

  /**
   * Runs an always-empty select only to read the table's column names, stored upper-cased for
   * case-insensitive lookup.
   */
  private static Set<String> columnNames(Connection con, String table) throws SQLException {
    Set<String> names = new HashSet<String>();
    Statement st = con.createStatement();
    try {
      ResultSet crs = st.executeQuery("select * from " + table + " where 1=2");
      ResultSetMetaData md = crs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        names.add(md.getColumnName(i).toUpperCase());
      }
      crs.close();
    } finally {
      st.close();
    }
    return names;
  }

  /**
   * The match ignores case, but the name is returned as posted, so "sale_id" passes against
   * SALE_ID and is used as "sale_id".
   */
  private static String column(Set<String> names, String name) throws SQLException {
    if (name == null || !names.contains(name.toUpperCase())) {
      throw new SQLException("Unknown column: " + name);
    }
    return name;
  }

  /**
   * Placeholders are 1-based, so list element i goes to parameter i+1. Anything that is not a
   * Timestamp is cast to String, so values must be strings, timestamps or null.
   */
  private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
    for (int i = 0; i < values.size(); i++) {
      Object value = values.get(i);
      if (value instanceof Timestamp) {
        ps.setTimestamp(i + 1, (Timestamp) value);
      } else {
        ps.setString(i + 1, (String) value);
      }
    }
  }
}
