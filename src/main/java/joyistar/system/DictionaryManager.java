/*
 * Loads modules.properties once, on the first getInstance call, and answers lookups by module id
 * from it. getInstance is synchronized, so concurrent first calls build a single instance. A
 * module exists only if <id>.url is set; a missing <id>.ac_Object, or any value other than true in
 * any case, leaves access control off.
 */
package joyistar.system;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The module dictionary, read from modules.properties: &lt;id&gt;.url and &lt;id&gt;.ac_Object.
 */
public class DictionaryManager {

    private static DictionaryManager instance;
    private Properties modules = new Properties();

    private DictionaryManager() throws IOException {
        try (InputStream in = DictionaryManager.class.getResourceAsStream("/modules.properties")) {
            modules.load(in);
        }
    }

    public static synchronized DictionaryManager getInstance() throws IOException {
        if (instance == null)
            instance = new DictionaryManager();
        return instance;
    }

    /** The module with that id; null for an unknown id. */
    public ModuleObject getDictionary(String id) {
        String url = modules.getProperty(id + ".url");
        if (url == null)
            return null;
        return new ModuleObject(id, url, Boolean.parseBoolean(modules.getProperty(id + ".ac_Object")));
    }
}
