/*
 * Runs queries and applies posted changes over JDBC, with connection settings read once, when the
 * class loads, from database.properties. query_XML opens a connection for the request's Database
 * and fills the request with field descriptions, the total row count and one page of rows, then
 * does the same for each detail. updateDO_XML applies a post's actions in order inside one
 * transaction, mapping each field name to a real column of the target table and binding every
 * value as a string. Errors raised by the work itself are written to Error on the returned object
 * instead of being thrown.
 */
package joyistar.eip.bs;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import joyistar.eip.vo.XmlAction;
import joyistar.eip.vo.XmlPost;
import joyistar.eip.vo.XmlRequest;

/**
 * The base of every business object: runs the SQL a request holds and applies the actions a post
 * holds, on the databases named in database.properties.
 */
public class BusinessObjectBean {

    /**
     * Keys are <name>.driver, <name>.url, <name>.user and <name>.password, where name is the
     * Database of a request or post.
     */
    private static final Properties databases = new Properties();

    static {
        // A missing file gives a null stream, so load throws and the class cannot initialize.
        try (InputStream in = BusinessObjectBean.class.getResourceAsStream("/database.properties")) {
            databases.load(in);
            // Loading each driver class registers it with DriverManager; only keys ending in
            // .driver are taken as class names.
            for (String key : databases.stringPropertyNames())
                if (key.endsWith(".driver"))
                    Class.forName(databases.getProperty(key));
        } catch (Exception e) {
            // After this error, every later use of the class fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * An unknown database name gives a null url, for which DriverManager throws SQLException.
     */
    private static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection(databases.getProperty(database + ".url"),
            databases.getProperty(database + ".user"), databases.getProperty(database + ".password"));
    }

    public XmlRequest query_XML(XmlRequest request) throws Exception {
        try (Connection con = connect(request.Database)) {
            query(con, request);
            for (XmlRequest detail : request.Details) {
                // A detail naming no database, or the master's, reuses the master's connection;
                // any other database gets its own connection, closed right after that detail's
                // query.
                if (detail.Database == null || detail.Database.equals(request.Database)) {
                    query(con, detail);
                } else {
                    try (Connection other = connect(detail.Database)) {
                        query(other, detail);
                    }
                }
            }
        } catch (Exception e) {
            // Fields and rows filled before the failure stay in the request, next to the message.
            request.Error = e.getMessage();
        }
        return request;
    }

    private static void query(Connection con, XmlRequest request) throws SQLException {
        // The result set must be scrollable, so that last() can count the rows and absolute() can
        // jump to the start of the page.
        try (PreparedStatement ps = con.prepareStatement(request.SQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // Params are bound by position, in list order, all as strings; their names play no
            // part.
            for (int i = 0; i < request.Params.size(); i++)
                ps.setString(i + 1, request.Params.get(i).Value);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            // On an empty result, getRow() after last() returns 0, so RecordCount is 0 and no rows
            // are read.
            rs.last();
            int count = rs.getRow();
            request.SetRecordCount(count);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Only columns whose type name is STRING get a Precision attribute.
                if (meta.getColumnTypeName(i).equals("STRING"))
                    request.AddField(meta.getColumnName(i), meta.getColumnTypeName(i), meta.getPrecision(i));
                else
                    request.AddField(meta.getColumnName(i), meta.getColumnTypeName(i));
            }
            // Reads rows RecNo+1 to RecNo+MaxRows and stops at count. For example, RecNo=1,
            // MaxRows=1 and count=3 read only row 2; the defaults 0 and Integer.MAX_VALUE read
            // every row.
            for (int i = 1; i <= request.MaxRows && request.RecNo + i <= count; i++) {
                rs.absolute(request.RecNo + i);
                // Append opens the row that the following SetValue calls fill.
                request.Append();
                for (int j = 1; j <= meta.getColumnCount(); j++)
                    request.SetValue(meta.getColumnName(j), rs.getString(j));
            }
        }
    }

    public XmlPost update_XML(XmlPost post) throws Exception {
        return updateDO_XML(post.TableName, post);
    }

    /**
     * Applies the post's actions in one transaction, those of a detail's QueryName to that detail's
     * table and all others to doName. An "old" action holds the key of the next "update".
     */
    public XmlPost updateDO_XML(String doName, XmlPost post) throws Exception {
        // Declared outside the try so that catch can roll back and finally can close.
        Connection con = null;
        try {
            con = connect(post.Database);
            // With autocommit off, the actions are committed together at the end or not at all.
            con.setAutoCommit(false);
            // Holds no fields until the first "old" action replaces it.
            XmlAction key = new XmlAction(null, "old");
            // Caches each table's column map, so each table is read once per post.
            Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();
            for (XmlAction action : post.Actions) {
                // If several details share the action's QueryName, the last one listed wins.
                String table = doName;
                for (XmlPost detail : post.Details)
                    if (action.QueryName.equals(detail.QueryName))
                        table = detail.TableName;
                Map<String, String> columns = tables.get(table);
                if (columns == null)
                    tables.put(table, columns = columns(con, table));
                // The key stays in force for every later update until another "old" replaces it;
                // an "old" action writes nothing, and unknown action types do nothing.
                if (action.ActionType.equals("old"))
                    key = action;
                // The values are bound as the action's fields, then the key's, matching the
                // placeholder order. For example, set PRODUCT_NAME=? where PRODUCT_ID=? takes New,
                // then 401.
                if (action.ActionType.equals("update"))
                    execute(con, "update " + table + " set " + names(columns, action, "=?", ", ")
                        + " where " + names(columns, key, "=?", " and "), action, key);
                if (action.ActionType.equals("delete"))
                    execute(con, "delete from " + table + " where " + names(columns, action, "=?", " and "), action);
                if (action.ActionType.equals("insert"))
                    execute(con, "insert into " + table + " (" + names(columns, action, "", ", ") + ") values ("
                        + String.join(", ", Collections.nCopies(action.getFieldCount(), "?")) + ")", action);
            }
            // Reached only when every action succeeded.
            con.commit();
        } catch (Exception e) {
            // con is null when connect itself failed.
            if (con != null)
                con.rollback();
            post.Error = e.getMessage();
        } finally {
            if (con != null)
                con.close();
        }
        return post;
    }

    /** The table's real column names, keyed by their upper case. */
    private static Map<String, String> columns(Connection con, String table) throws SQLException {
        // Keys are upper case, so a field named product_id maps to the real PRODUCT_ID.
        Map<String, String> columns = new HashMap<String, String>();
        // The condition 1=0 returns no rows but full metadata; a missing table throws here.
        try (PreparedStatement ps = con.prepareStatement("select * from " + table + " where 1=0")) {
            ResultSetMetaData meta = ps.executeQuery().getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                columns.put(meta.getColumnName(i).toUpperCase(), meta.getColumnName(i));
        }
        return columns;
    }

    private static String names(Map<String, String> columns, XmlAction action, String suffix, String separator) throws SQLException {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < action.getFieldCount(); i++) {
            String column = columns.get(action.getField(i).Name.toUpperCase());
            // Throwing before any SQL is built for this action lets the catch in updateDO_XML roll
            // back the whole post.
            if (column == null)
                throw new SQLException("Unknown column: " + action.getField(i).Name);
            // Fields A and B with suffix "=?" and separator " and " give "A=? and B=?"; the empty
            // suffix gives the bare column list for insert.
            names.append(i == 0 ? "" : separator).append(column).append(suffix);
        }
        return names.toString();
    }

    private static void execute(Connection con, String sql, XmlAction... actions) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // The index runs across all the actions, so the key's placeholders follow the
            // action's.
            int index = 0;
            for (XmlAction action : actions)
                for (int i = 0; i < action.getFieldCount(); i++)
                    ps.setString(++index, action.getField(i).Value);
            ps.executeUpdate();
        }
    }
}
