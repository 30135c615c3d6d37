package joyistar.eip.vo;

/**
 * A named value: a request's parameter, or a field of a posted action.
 */
public class Param {
    /**
     * getField and GetParam match Name exactly, case included.
     */
    public String Name;
    public String Value;

    public Param(String name, String value) {
        Name = name;
        Value = value;
    }
}
