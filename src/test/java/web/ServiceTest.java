/*
 * Starts the web app with Jetty on a free port before the tests and stops it afterwards, then
 * drives its Query, Update, ModuleControl and ReceiveWorkItem endpoints over HTTP and checks the
 * XML or redirects that come back. Tests put their rows straight into the demo database, each with
 * its own ids, and read results back through plain Query requests. Each client keeps its cookies,
 * so the cookies set by /Login are sent on its later calls.
 */
package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import joyistar.eip.bs.BOClient;

/**
 * The web app started in-process from src/main/webapp, driven over HTTP as a client would.
 */
public class ServiceTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Classes on the test's class path are found before the web app's own.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Puts the test's own rows into the demo database, through the same ODBC URL the beans use. */
    private static void sql(String... statements) throws Exception {
        // Loading the driver class registers it with DriverManager.
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        try (Connection con = DriverManager.getConnection("jdbc:odbc:DBQ=demo.mdb");
             Statement st = con.createStatement()) {
            for (String s : statements)
                st.execute(s);
        }
    }

    private static HttpClient client(String user) throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // A null user gives a client that never signs in.
        if (user != null)
            assertEquals(200, get(http, "/Login?username=" + user).statusCode());
        return http;
    }

    private static HttpResponse<String> get(HttpClient http, String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String post(HttpClient http, String path, String xml) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "text/xml")
            .POST(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String query(String datasource, String xml) throws Exception {
        return post(client(null), datasource == null ? "/Query" : "/Query?datasource=" + datasource, xml);
    }

    private static String rows(String sql) throws Exception {
        // The sql goes into the attribute as it is, so it must hold no double quote, < or &.
        return query(null, "<Request Database=\"sysdb\" SQL=\"" + sql + "\"/>");
    }

    // Query

    @Test
    public void plainBeanRunsTheRequestsSqlWithItsParamsInOrder() throws Exception {
        sql("insert into PRODUCT values (101, 'Pen', 1.5)", "insert into PRODUCT values (102, 'Ink', 2)");
        String xml = query(null, "<Request Database=\"sysdb\" SQL=\"select PRODUCT_NAME from PRODUCT where PRODUCT_ID=? and PRODUCT_PRICE=?\">"
            + "<Param Name=\"ID\">102</Param><Param Name=\"PRICE\">2</Param></Request>");
        // The params are bound by position, ID then PRICE, so only 102 at price 2 matches.
        assertTrue(xml, xml.contains("RecordCount=\"1\"") && xml.contains("<Value Name=\"PRODUCT_NAME\">Ink</Value>"));
    }

    @Test
    public void tableBeansPageTheirTable() throws Exception {
        sql("insert into client values (1, 'Ann')", "insert into client values (2, 'Bob')", "insert into client values (3, 'Cid')",
            "insert into OFIC_UNITS values (1, 'Sales office')", "insert into seller values (1, 'Dan')",
            "insert into PRODUCT values (111, 'Cup', 3)");
        // RecNo=1 skips Ann and MaxRows=1 takes only Bob, while RecordCount still counts all
        // three.
        String xml = query("demo.Client", "<Request RecNo=\"1\" MaxRows=\"1\"/>");
        assertTrue(xml, xml.contains("RecordCount=\"3\"") && xml.contains(">Bob<") && !xml.contains(">Ann<") && !xml.contains(">Cid<"));
        assertTrue(query("demo.CodeUnits", "<Request/>").contains(">Sales office<"));
        assertTrue(query("demo.Seller", "<Request/>").contains(">Dan<"));
        assertTrue(query("demo.Simple", "<Request/>").contains(">Cup<"));
    }

    @Test
    public void masterDetailGivesTheAskedSaleAndTheItems() throws Exception {
        sql("insert into SALE values (201, null)", "insert into SALE values (202, null)", "insert into ITEM values (201, 7, 1)");
        // The SALE_ID param narrows the master to 201, and the empty Detail comes back filled,
        // carrying its SQL and the sale's item.
        String one = query("demo.MasterDetail", "<Request><Param Name=\"SALE_ID\">201</Param><Detail/></Request>");
        assertTrue(one, one.contains("<Value Name=\"SALE_ID\">201</Value>") && !one.contains(">202<")
            && one.contains("<Detail SQL=\"select * from ITEM\"") && one.contains("<Value Name=\"ITEM_PRODUCT_ID\">7</Value>"));
        String all = query("demo.MasterDetail", "<Request><Detail/></Request>");
        assertTrue(all, all.contains(">201<") && all.contains(">202<"));
    }

    @Test
    public void simpleResultSetPagesProducts() throws Exception {
        sql("insert into PRODUCT values (121, 'Box', 4)", "insert into PRODUCT values (122, 'Bag', 5)");
        // The regex keeps only the digits of the counted value, so the expected count includes
        // rows that other tests added.
        String total = rows("select count(*) from PRODUCT").replaceAll(".*<Value Name=\"[^\"]*\">(\\d+)<.*", "$1");
        String xml = query("demo.Simple_ResultSet", "<Request RecNo=\"1\" MaxRows=\"1\"/>");
        assertTrue(xml, xml.contains("RecordCount=\"" + total + "\""));
        // Splitting on <Row> gives one more piece than there are rows.
        assertEquals(xml, 1, xml.split("<Row>").length - 1);
    }

    @Test
    public void masterDetailResultSetGivesEpochDatesAndEachSalesItems() throws Exception {
        sql("insert into SALE values (301, TIMESTAMP '1970-01-01 00:00:01')", "insert into ITEM values (301, 5, 2)");
        String xml = query("demo.MasterDetail_ResultSet", "<Request><Param Name=\"SALE_ID\">301</Param><Detail/></Request>");
        // The expected milliseconds are computed with Timestamp.valueOf in the local time zone
        // rather than written as a fixed number.
        assertTrue(xml, xml.contains("<Value Name=\"SALE_DATE\">" + java.sql.Timestamp.valueOf("1970-01-01 00:00:01").getTime() + "</Value>")
            && xml.contains("<Row><Value Name=\"ITEM_ID\">301</Value><Value Name=\"ITEM_PRODUCT_ID\">5</Value>"));
    }

    @Test
    public void queryFailuresComeBackAsMessages() throws Exception {
        String xml = rows("select * from NO_SUCH_TABLE");
        // The error text carries the database's message, which names the missing table.
        assertTrue(xml, xml.contains("<Error>") && xml.contains("NO_SUCH_TABLE"));
        assertTrue(query("demo.NoSuchBean", "<Request/>").contains("demo.NoSuchBean"));
    }

    // Update

    private static String action(String queryName, String type, String... fields) {
        // Names and values are inserted without escaping.
        StringBuilder xml = new StringBuilder("<Action QueryName=\"" + queryName + "\" ActionType=\"" + type + "\">");
        for (int i = 0; i < fields.length; i += 2)
            xml.append("<Field Name=\"" + fields[i] + "\">" + fields[i + 1] + "</Field>");
        return xml.append("</Action>").toString();
    }

    private static String update(String path, String... actions) throws Exception {
        // Each post signs in as admin and declares DataSet2 as a detail on ITEM, so DataSet2
        // actions go to ITEM and DataSet1 actions to the bean's own table.
        return post(client("admin"), "/Update?datasource=" + path,
            "<Post Database=\"sysdb\"><Detail QueryName=\"DataSet2\" TableName=\"ITEM\"/>" + String.join("", actions) + "</Post>");
    }

    @Test
    public void tableBeanInsertsUpdatesAndDeletes() throws Exception {
        // The lower-case product_id still maps to PRODUCT_ID, since column lookup ignores case.
        update("demo.Simple", action("DataSet1", "insert", "PRODUCT_ID", "401", "PRODUCT_NAME", "Old"),
            action("DataSet1", "insert", "product_id", "402", "PRODUCT_NAME", "Gone"));
        String xml = update("demo.Simple", action("DataSet1", "old", "PRODUCT_ID", "401"),
            action("DataSet1", "update", "PRODUCT_NAME", "New"), action("DataSet1", "delete", "PRODUCT_ID", "402"));
        assertFalse(xml, xml.contains("<Error>"));
        xml = rows("select PRODUCT_NAME from PRODUCT where PRODUCT_ID in (401, 402)");
        // 402 is deleted and 401 renamed, so one row remains, named New.
        assertTrue(xml, xml.contains("RecordCount=\"1\"") && xml.contains(">New<"));
    }

    @Test
    public void masterDetailSendsDetailActionsToItems() throws Exception {
        update("demo.MasterDetail", action("DataSet1", "insert", "SALE_ID", "501"),
            action("DataSet2", "insert", "ITEM_ID", "501", "ITEM_PRODUCT_ID", "8"));
        assertTrue(rows("select * from SALE where SALE_ID=501").contains("RecordCount=\"1\""));
        assertTrue(rows("select * from ITEM where ITEM_ID=501 and ITEM_PRODUCT_ID=8").contains("RecordCount=\"1\""));
    }

    @Test
    public void simpleResultSetAppliesAllOrNothing() throws Exception {
        // The price is sent with spaces around it and read back as 12.50; 601 is renamed Kept and
        // 602 deleted within the same post.
        update("demo.Simple_ResultSet", action("DataSet1", "insert", "PRODUCT_ID", "601", "PRODUCT_PRICE", " 12.50 "),
            action("DataSet1", "insert", "PRODUCT_ID", "602"), action("DataSet1", "old", "PRODUCT_ID", "601"),
            action("DataSet1", "update", "PRODUCT_NAME", "Kept"), action("DataSet1", "delete", "PRODUCT_ID", "602"));
        String xml = rows("select * from PRODUCT where PRODUCT_ID in (601, 602)");
        assertTrue(xml, xml.contains("RecordCount=\"1\"") && xml.contains(">Kept<") && xml.contains(">12.50<"));
        // The price "cheap" makes the second insert fail, so 603 from the same post is rolled back
        // too.
        xml = update("demo.Simple_ResultSet", action("DataSet1", "insert", "PRODUCT_ID", "603"),
            action("DataSet1", "insert", "PRODUCT_ID", "604", "PRODUCT_PRICE", "cheap"));
        assertTrue(xml, xml.contains("<Error>"));
        assertTrue(rows("select * from PRODUCT where PRODUCT_ID=603").contains("RecordCount=\"0\""));
    }

    @Test
    public void masterDetailResultSetMovesItemsWithTheSale() throws Exception {
        update("demo.MasterDetail_ResultSet", action("DataSet1", "insert", "SALE_ID", "701", "SALE_DATE", "86400000"),
            action("DataSet2", "insert", "ITEM_ID", "701", "ITEM_PRODUCT_ID", "3"));
        // Changing the sale's key takes its items with it: afterwards they sit under 702 and none
        // remain under 701.
        update("demo.MasterDetail_ResultSet", action("DataSet1", "old", "SALE_ID", "701"), action("DataSet1", "update", "SALE_ID", "702"));
        String xml = query("demo.MasterDetail_ResultSet", "<Request><Param Name=\"SALE_ID\">702</Param><Detail/></Request>");
        assertTrue(xml, xml.contains(">86400000<") && xml.contains("<Value Name=\"ITEM_ID\">702</Value><Value Name=\"ITEM_PRODUCT_ID\">3</Value>"));
        assertTrue(rows("select * from ITEM where ITEM_ID=701").contains("RecordCount=\"0\""));
        update("demo.MasterDetail_ResultSet", action("DataSet1", "insert", "SALE_ID", "703"),
            action("DataSet2", "insert", "ITEM_ID", "703", "ITEM_PRODUCT_ID", "4"));
        // Each update uses the key of the "old" just before it, so the second changes only the
        // SALE_DATE of 703, and its item stays under 703.
        update("demo.MasterDetail_ResultSet", action("DataSet1", "old", "SALE_ID", "702"), action("DataSet1", "update", "SALE_ID", "704"),
            action("DataSet1", "old", "SALE_ID", "703"), action("DataSet1", "update", "SALE_DATE", "0"));
        assertTrue(rows("select * from ITEM where ITEM_ID=703").contains("RecordCount=\"1\""));
    }

    @Test
    public void dataObjectNamesTheTable() throws Exception {
        // The dataobject parameter sends DataSet1 actions to ITEM instead of the bean's own table.
        update("demo.Simple&dataobject=ITEM", action("DataSet1", "insert", "ITEM_ID", "801", "ITEM_PRODUCT_ID", "9"));
        assertTrue(rows("select * from ITEM where ITEM_ID=801").contains("RecordCount=\"1\""));
    }

    @Test
    public void updateIsRefusedWithoutAValidRing() throws Exception {
        // Without sign-in the post is refused and its insert never happens.
        String answer = post(client(null), "/Update?datasource=demo.Simple",
            "<Post>" + action("DataSet1", "insert", "PRODUCT_ID", "901") + "</Post>");
        assertTrue(answer, answer.contains("Your ring has invalidated, please login again."));
        assertFalse(new BOClient().login("forged-ring"));
        assertTrue(rows("select * from PRODUCT where PRODUCT_ID=901").contains("RecordCount=\"0\""));
    }

    @Test
    public void unknownColumnWritesNothingOfThePost() throws Exception {
        String xml = update("demo.Simple", action("DataSet1", "insert", "PRODUCT_ID", "902"),
            action("DataSet1", "insert", "PRODUCT_ID", "903", "PRODUCT_ID=0 or 1", "x"));
        // The field named "PRODUCT_ID=0 or 1" matches no column, so the post stops there and 902,
        // inserted earlier in the same post, is rolled back.
        assertTrue(xml, xml.contains("<Error>Unknown column"));
        assertTrue(rows("select * from PRODUCT where PRODUCT_ID=902").contains("RecordCount=\"0\""));
    }

    // ModuleControl

    /** Enters the module, checking that the entry adds one line to the log. */
    private static HttpResponse<String> enter(String user, String query) throws Exception {
        Path log = Path.of("ModuleControl.log");
        // The log is read from the working directory; every entry, allowed or refused, must add
        // one line.
        long before = Files.exists(log) ? Files.readAllLines(log).size() : 0;
        HttpResponse<String> response = get(client(user), "/ModuleControl?" + query);
        assertEquals(before + 1, Files.readAllLines(log).size());
        return response;
    }

    private static String location(HttpResponse<String> response) {
        // Without a Location header, status and body are returned, so that a failing assertion
        // shows them.
        return response.headers().firstValue("Location").orElse(response.statusCode() + " " + response.body());
    }

    @Test
    public void adminEntersAnyModule() throws Exception {
        // The module's name is added as view and the rest of the query is kept.
        assertTrue(location(enter("admin", "module=sales&x=1")).endsWith("/control.html?view=sales&module=sales&x=1"));
    }

    @Test
    public void accessControlledModuleNeedsSelect() throws Exception {
        // clerk holds select on sales, while guest is refused with status 500.
        assertTrue(location(enter("clerk", "module=sales")).endsWith("/control.html?view=sales&module=sales"));
        HttpResponse<String> refused = enter("guest", "module=sales");
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("access this page!"));
        HttpClient admin = client("admin"), guest = client("guest");
        // admin enters the module repeatedly on another thread while guest tries 300 times; none
        // of guest's tries may pass.
        Thread entering = new Thread(() -> {
            try {
                for (int i = 0; i < 300; i++) get(admin, "/ModuleControl?module=sales");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        entering.start();
        int passed = 0;
        for (int i = 0; i < 300; i++)
            if (get(guest, "/ModuleControl?module=sales").statusCode() != 500) passed++;
        entering.join();
        assertEquals(0, passed);
    }

    @Test
    public void moduleWithoutAccessControlLetsAnyUserIn() throws Exception {
        // A module without access control gets no view parameter.
        assertTrue(location(enter("guest", "module=demo&y=2")).endsWith("/control.html?module=demo&y=2"));
    }

    @Test
    public void moduleEntryNeedsSignIn() throws Exception {
        HttpResponse<String> refused = enter(null, "module=demo");
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("Your ring has invalidated"));
    }

    // ReceiveWorkItem

    @Test
    public void signedWorkItemGoesToTheModule() throws Exception {
        assertTrue(location(get(client("clerk"), "/ReceiveWorkItem?workitem=11&module=demo")).endsWith("/control.html?workitem=11&module=demo"));
    }

    @Test
    public void unsignableWorkItemGoesToControlPage() throws Exception {
        get(client("clerk"), "/ReceiveWorkItem?workitem=12&module=demo");
        assertTrue(location(get(client("guest"), "/ReceiveWorkItem?workitem=12&module=demo")).endsWith("/control.html"));
        assertTrue(location(get(client(null), "/ReceiveWorkItem?workitem=13&module=demo")).endsWith("/control.html"));
        // The control page itself needs no sign-in.
        assertEquals(200, get(client(null), "/control.html").statusCode());
    }
}
