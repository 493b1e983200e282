/*
 * Single-method callback; implementers receive onRelease with no arguments.
 */
package app.ui;

public interface ReleaseListener {
    void onRelease();
}
