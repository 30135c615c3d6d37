/*
 * STAND-IN for the JDBC-ODBC bridge (removed from Java 8 on) and the Access ODBC driver behind it.
 * It accepts jdbc:odbc: URLs and hands on to an in-memory H2 database named after the file that
 * DBQ= names (demo.mdb -> jdbc:h2:mem:demo), kept for the life of the server and created from
 * <name>.sql on the classpath.
 */
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcOdbcDriver implements Driver {

    private static final Pattern DBQ = Pattern.compile("DBQ=(?:.*[\\\\/])?([^\\\\/;.]+)[^;]*", Pattern.CASE_INSENSITIVE);

    static {
        try {
            Class.forName("org.h2.Driver");
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Matcher m = DBQ.matcher(url);
        if (!m.find())
            throw new SQLException("No DBQ= file in " + url);
        String name = m.group(1);
        // The user and password in info are ignored here, unlike the real bridge, which passes
        // them to the ODBC data source.
        return DriverManager.getConnection("jdbc:h2:mem:" + name
            + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:" + name + ".sql'", "sa", "");
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:odbc:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
