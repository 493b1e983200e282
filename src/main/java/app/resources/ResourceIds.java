package app.resources;

/**
 * Android attribute id arrays and index constants.
 */
public abstract class ResourceIds {

    public static final int ATTR_FIRST = 0;
    public static final int ATTR_SECOND = 1;
    public static final int ATTR_THIRD = 2;
    public static final int ATTR_FOURTH = 3;
    public static final int ATTR_FIFTH = 4;
    public static final int ATTR_SIXTH = 5;

    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;

    public static final int ORIENTATION_FIRST = 0;
    public static final int ORIENTATION_SECOND = 1;
    public static final int ORIENTATION_THIRD = 2;
    public static final int ORIENTATION_FOURTH = 3;

    /**
     * Attribute id arrays for styled-attribute lookups, kept in ascending order as
     * obtainStyledAttributes expects. Each index constant is a position in an array of matching
     * length, e.g. ATTR_SIXTH = 5 is the last of six entries.
     */
    public static final int[] ATTRS_SIX = { 16843036, 16843156, 16843157,
        16843158, 16843532, 16843533 };

    public static final int[] ATTRS_TWO = { 16842960, 16843161 };

    public static final int[] ATTRS_FOUR = { 16843161, 16843849, 16843850,
        16843851 };

    /**
     * Same ids, in the same order, as ATTRS_SIX.
     */
    public static final int[] ATTRS_SIX_ALT = { 16843036, 16843156, 16843157,
        16843158, 16843532, 16843533 };

    public static final int[] ATTRS_ONE = { 16843161 };

}
