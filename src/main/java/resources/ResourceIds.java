/*
 * Holds four int constants, assigned in a static initializer rather than at their declarations.
 */
package resources;

public abstract class ResourceIds {
    public static final int firstId;
    public static final int fourthId;
    public static final int secondId;
    public static final int thirdId;

    static {
        firstId = 2131755012;
        secondId = 2131755325;
        thirdId = 2131755337;
        fourthId = 2131755338;
    }
}
