/*
 * Stores a package name, pid and uid as a UserInfo whose equality and hash use all three. equals
 * matches only other UserInfoImpl instances and uses TextUtils.equals, so two null names count as
 * equal.
 */
package session;

import android.text.TextUtils;

import util.HashUtils;

/**
 * Remote user info compared by package name, pid and uid.
 */
class UserInfoImpl implements UserInfo {
    private int pid;
    private int uid;
    private String name;

    UserInfoImpl(String packageName, int pid, int uid) {
        name = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof UserInfoImpl) {
            UserInfoImpl other = (UserInfoImpl) obj;
            return TextUtils.equals(name,other.name)
                    && uid == other.uid && pid == other.pid;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(name,pid,uid);
    }
}
