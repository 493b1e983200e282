package modifiers;

/*
 * The modifiers for annotations, fields, methods, classes and interfaces
 */

public enum Modifier {
    // Public and private modifiers for fields, methods, classes and interfaces
    PUBLIC,

    /**
     * Declaration order sets each constant's ordinal, so inserting or reordering changes ordinal
     * values and compareTo results.
     */
    PROTECTED,


    /**
     * Ordinals follow this list: PUBLIC is 0, PRIVATE 2, ABSTRACT 3, and STRICTFP, the last, is
     * 11.
     */
    PRIVATE,

    /*
     * Other kind of modifiers for classes and methods
     */

    ABSTRACT,

    DEFAULT,

    STATIC,

    FINAL,

    TRANSIENT,

    VOLATILE,

    SYNCHRONIZED,

    NATIVE,

    STRICTFP
}
