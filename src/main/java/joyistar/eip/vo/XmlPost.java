/*
 * Reads and writes the update post XML. Open parses a Post element into Database, TableName,
 * QueryName, nested Detail posts and Action elements with their Field children, and GetXml writes
 * the same shape back under a Post root, adding Error when it is set. Reading and writing both
 * recurse through details, so a detail may carry its own details and actions. Root and detail
 * attributes that are absent read as null and are left out when written. Parsing, attribute and
 * escaping helpers are shared with XmlRequest.
 */
package joyistar.eip.vo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An update post: the database and table it goes to, its details (each a QueryName with its own
 * table) and the actions to apply, in order.
 */
public class XmlPost {
    public String Database;
    public String TableName;
    public String QueryName;
    public String Error;
    public List<XmlPost> Details = new ArrayList<XmlPost>();
    public List<XmlAction> Actions = new ArrayList<XmlAction>();

    public void Open(String xml) throws Exception {
        read(XmlRequest.parse(xml));
    }

    private void read(Element e) {
        Database = XmlRequest.attribute(e, "Database");
        TableName = XmlRequest.attribute(e, "TableName");
        QueryName = XmlRequest.attribute(e, "QueryName");
        // Only child elements named Detail and Action are taken; text nodes and other elements are
        // skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("Detail")) {
                XmlPost detail = new XmlPost();
                detail.read((Element) n);
                Details.add(detail);
            }
            if (n.getNodeName().equals("Action")) {
                Element a = (Element) n;
                // getAttribute returns an empty string for a missing attribute, so an action's
                // QueryName and ActionType are never null.
                XmlAction action = new XmlAction(a.getAttribute("QueryName"), a.getAttribute("ActionType"));
                for (Node f = a.getFirstChild(); f != null; f = f.getNextSibling())
                    if (f.getNodeName().equals("Field"))
                        action.Fields.add(new Param(((Element) f).getAttribute("Name"), f.getTextContent()));
                Actions.add(action);
            }
        }
    }

    public String GetXml() {
        StringBuilder xml = new StringBuilder();
        write(xml, "Post");
        return xml.toString();
    }

    private void write(StringBuilder xml, String tag) {
        xml.append('<').append(tag);
        XmlRequest.attribute(xml, "Database", Database);
        XmlRequest.attribute(xml, "QueryName", QueryName);
        XmlRequest.attribute(xml, "TableName", TableName);
        xml.append('>');
        // Details are written before actions, and Error comes last, which Open does not read back.
        for (XmlPost detail : Details)
            detail.write(xml, "Detail");
        for (XmlAction a : Actions) {
            xml.append("<Action");
            XmlRequest.attribute(xml, "QueryName", a.QueryName);
            XmlRequest.attribute(xml, "ActionType", a.ActionType);
            xml.append('>');
            for (Param f : a.Fields)
                XmlRequest.named(xml, "Field", f.Name, f.Value);
            xml.append("</Action>");
        }
        if (Error != null)
            xml.append("<Error>").append(XmlRequest.escape(Error)).append("</Error>");
        xml.append("</").append(tag).append('>');
    }

    public void SetDatabase(String database) {
        Database = database;
    }

    public void SetTableName(String tableName) {
        TableName = tableName;
    }

    public XmlPost GetDetail(int i) {
        return Details.get(i);
    }

    public XmlAction GetAction(int i) {
        return Actions.get(i);
    }
}
