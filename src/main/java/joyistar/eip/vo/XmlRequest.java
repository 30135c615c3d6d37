/*
 * Carries a query in both directions. Open parses a Request element, with its paging attributes,
 * Param children and nested Detail requests, and GetXml writes it back with the answer added. A
 * query runner fills the answer through SetRecordCount, AddField, and Append followed by SetValue
 * calls, in that order, since SetValue writes into the last appended row. Fields are kept as
 * finished XML and rows as maps that keep column order. The package-level static helpers parse,
 * read attributes and escape text for XmlPost as well.
 */
package joyistar.eip.vo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A query request: the database, SQL and parameters asked for, and the fields and rows of the
 * answer. Details are requests of their own, written as Detail elements.
 */
public class XmlRequest {
    public String Database;
    public String SQL;
    /**
     * The number of rows to skip; 0 starts at the first row.
     */
    public int RecNo = 0;
    /**
     * Integer.MAX_VALUE means no limit and is left out of the written XML.
     */
    public int MaxRows = Integer.MAX_VALUE;
    public String Error;
    public List<Param> Params = new ArrayList<Param>();
    public List<XmlRequest> Details = new ArrayList<XmlRequest>();
    /**
     * Stays -1 until a count is set, and is left out while negative.
     */
    private int recordCount = -1;
    private List<String> fields = new ArrayList<String>();
    private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    public void Open(String xml) throws Exception {
        read(parse(xml));
    }

    private void read(Element e) {
        Database = attribute(e, "Database");
        SQL = attribute(e, "SQL");
        // A non-numeric RecNo or MaxRows makes Open throw NumberFormatException.
        if (e.hasAttribute("RecNo"))
            RecNo = Integer.parseInt(e.getAttribute("RecNo"));
        if (e.hasAttribute("MaxRows"))
            MaxRows = Integer.parseInt(e.getAttribute("MaxRows"));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("Param"))
                Params.add(new Param(((Element) n).getAttribute("Name"), n.getTextContent()));
            if (n.getNodeName().equals("Detail")) {
                XmlRequest detail = new XmlRequest();
                detail.read((Element) n);
                Details.add(detail);
            }
        }
    }

    public String GetXml() {
        StringBuilder xml = new StringBuilder();
        write(xml, "Request");
        return xml.toString();
    }

    private void write(StringBuilder xml, String tag) {
        xml.append('<').append(tag);
        attribute(xml, "Database", Database);
        attribute(xml, "SQL", SQL);
        // RecNo is always written, even as 0, since the boxed int is never null.
        attribute(xml, "RecNo", RecNo);
        attribute(xml, "MaxRows", MaxRows == Integer.MAX_VALUE ? null : MaxRows);
        attribute(xml, "RecordCount", recordCount < 0 ? null : recordCount);
        xml.append('>');
        for (Param p : Params)
            named(xml, "Param", p.Name, p.Value);
        // The Field tags were escaped when they were added.
        xml.append(String.join("", fields));
        for (Map<String, String> row : rows) {
            xml.append("<Row>");
            for (Map.Entry<String, String> v : row.entrySet())
                if (v.getValue() != null)
                    named(xml, "Value", v.getKey(), v.getValue());
            xml.append("</Row>");
        }
        for (XmlRequest detail : Details)
            detail.write(xml, "Detail");
        if (Error != null)
            xml.append("<Error>").append(escape(Error)).append("</Error>");
        xml.append("</").append(tag).append('>');
    }

    public void SetDatabase(String database) {
        Database = database;
    }

    public void SetSQL(String sql) {
        SQL = sql;
    }

    public Param GetParam(String name) {
        for (Param p : Params)
            if (p.Name.equals(name))
                return p;
        return null;
    }

    public XmlRequest GetDetail(int i) {
        return Details.get(i);
    }

    public void AddField(String name, String type) {
        fields.add("<Field Name=\"" + escape(name) + "\" Type=\"" + escape(type) + "\"/>");
    }

    public void AddField(String name, String type, int precision) {
        fields.add("<Field Name=\"" + escape(name) + "\" Type=\"" + escape(type) + "\" Precision=\"" + precision + "\"/>");
    }

    public void Append() {
        rows.add(new LinkedHashMap<String, String>());
    }

    public void SetValue(String name, String value) {
        // Before the first Append there is no row, and get(-1) throws IndexOutOfBoundsException.
        rows.get(rows.size() - 1).put(name, value);
    }

    public void SetRecordCount(int count) {
        recordCount = count;
    }

    /**
     * Returns the root element; malformed XML throws from parse.
     */
    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static String attribute(Element e, String name) {
        // Gives null for a missing attribute, where getAttribute would give an empty string.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** Writes the attribute, unless its value is null. */
    static void attribute(StringBuilder xml, String name, Object value) {
        if (value != null)
            xml.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
    }

    /** Writes a named value as &lt;tag Name="name"&gt;value&lt;/tag&gt;. */
    static void named(StringBuilder xml, String tag, String name, String value) {
        xml.append('<').append(tag).append(" Name=\"").append(escape(name)).append("\">").append(escape(value)).append("</").append(tag).append('>');
    }

    static String escape(String s) {
        // & is replaced first so that the entities added by the later replacements are not escaped
        // again: "<" becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
