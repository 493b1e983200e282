/*
 * Immutable value that pairs a created string with a login count; equality and hashing use both
 * fields.
 */
package com.zenvavio.android.app.workspace.v2;

import java.util.Objects;

public final class UserInfo {

    private final String created;

    private final int loginCount;

    public UserInfo(String created, int loginCount) {
        // A null created throws NullPointerException with the message "created", which is why
        // hashCode can call created.hashCode() directly.
        Objects.requireNonNull(created, "created");
        this.created = created;
        this.loginCount = loginCount;
    }

    public final String getCreated() {
        return this.created;
    }

    public final int getLoginCount() {
        return this.loginCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserInfo)) {
            return false;
        }
        UserInfo userInfo = (UserInfo) obj;
        return Objects.equals(this.created, userInfo.created) && this.loginCount == userInfo.loginCount;
    }

    @Override
    public int hashCode() {
        // Example: created "a" (hash 97) with loginCount 2 gives 97 * 31 + 2 = 3009.
        return (this.created.hashCode() * 31) + this.loginCount;
    }

    @Override
    public String toString() {
        return "UserInfo(created=" + this.created + ", loginCount=" + this.loginCount + ")";
    }
}
