package joyistar.eip.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * One posted action (old, update, delete or insert) on the data set QueryName, with its fields.
 */
public class XmlAction {
    public String QueryName;
    /**
     * Compared exactly against "old", "update", "delete" and "insert"; any other value is ignored
     * by the bean.
     */
    public String ActionType;
    public List<Param> Fields = new ArrayList<Param>();

    public XmlAction(String queryName, String actionType) {
        QueryName = queryName;
        ActionType = actionType;
    }

    /**
     * The first field with exactly that name, case included; null if there is none.
     */
    public Param getField(String name) {
        for (Param f : Fields)
            if (f.Name.equals(name))
                return f;
        return null;
    }

    public Param getField(int i) {
        return Fields.get(i);
    }

    public int getFieldCount() {
        return Fields.size();
    }
}
