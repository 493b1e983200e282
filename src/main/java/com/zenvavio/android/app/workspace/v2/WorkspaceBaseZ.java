/*
 * Abstract class with no members beyond a public no-argument constructor.
 */
package com.zenvavio.android.app.workspace.v2;

public abstract class WorkspaceBaseZ {
    public WorkspaceBaseZ() {
    }
}
