/*
 * Constant holder with arrays of framework attribute ids and small index constants. Each ATTR_
 * index gives the position of an attribute within these arrays, and the class is abstract, holding
 * only static members.
 */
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
     * ATTR_FIRST to ATTR_SIXTH (0 to 5) address these entries in order. For example, ATTR_FIFTH =
     * 4 selects enterFadeDuration.
     */
    public static final int[] ATTRS_SIX = { android.R.attr.dither, android.R.attr.visible,
        android.R.attr.variablePadding, android.R.attr.constantSize,
        android.R.attr.enterFadeDuration, android.R.attr.exitFadeDuration };

    /**
     * Index 0 (ATTR_FIRST) is id and index 1 (ATTR_SECOND) is drawable.
     */
    public static final int[] ATTRS_TWO = { android.R.attr.id, android.R.attr.drawable };

    /**
     * The indices run 0 to 3: drawable, toId, fromId, reversible.
     */
    public static final int[] ATTRS_FOUR = { android.R.attr.drawable, android.R.attr.toId,
        android.R.attr.fromId, android.R.attr.reversible };

    /**
     * The same attribute ids in the same order as ATTRS_SIX, so the same ATTR_ indices apply, but
     * this is a separate array object.
     */
    public static final int[] ATTRS_SIX_ALT = { android.R.attr.dither, android.R.attr.visible,
        android.R.attr.variablePadding, android.R.attr.constantSize,
        android.R.attr.enterFadeDuration, android.R.attr.exitFadeDuration };

    /**
     * Its only entry, drawable, is at index 0.
     */
    public static final int[] ATTRS_ONE = { android.R.attr.drawable };

}
