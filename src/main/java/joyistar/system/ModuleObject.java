package joyistar.system;

/**
 * A module of the dictionary: where it is served, and whether access to it is controlled.
 */
public class ModuleObject {

    public String url;
    public boolean ac_Object;
    /**
     * Set only by the constructor; url and ac_Object are public fields.
     */
    private String id;

    public ModuleObject(String id, String url, boolean ac_Object) {
        this.id = id;
        this.url = url;
        this.ac_Object = ac_Object;
    }

    /** The module's id, the name its access control is kept under. */
    public String getString() {
        return id;
    }
}
