package joyistar.system;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Users' rights on modules, read from acl.properties: &lt;userID&gt;.&lt;moduleID&gt;=select,update
 */
public class ACLManager {

    /** That user's rights on that module, keyed by the module's name. */
    public static Hashtable getACL(String userID, ModuleObject module) throws IOException {
        Properties rights = new Properties();
        // The file is read again on every call.
        try (InputStream in = ACLManager.class.getResourceAsStream("/acl.properties")) {
            rights.load(in);
        }
        Hashtable<String, List<String>> acl = new Hashtable<String, List<String>>();
        String granted = rights.getProperty(userID + "." + module.getString());
        // No entry gives an empty table, which isPass refuses.
        if (granted != null)
            acl.put(module.getString(), Arrays.asList(granted.replace(" ", "").split(",")));
        return acl;
    }

    /** True only when the rights under name hold operation. */
    public static boolean isPass(Hashtable acl, String name, String operation) {
        List rights = (List) acl.get(name);
        // Rights match exactly, case included.
        return rights != null && rights.contains(operation);
    }
}
