/*
 * Builds the platform's MediaSessionManager.RemoteUserInfo from a package name, pid and uid and
 * holds it in a package-visible field.
 */
package session;

import android.media.session.MediaSessionManager;

/**
 * Wraps the platform's {@link MediaSessionManager.RemoteUserInfo}.
 */
final class RemoteUserInfoWrapper implements UserInfo {
    MediaSessionManager.RemoteUserInfo remoteUserInfo;
    RemoteUserInfoWrapper(String packageName, int pid, int uid) {
        remoteUserInfo = new MediaSessionManager.RemoteUserInfo(packageName,pid,uid);
    }
}
