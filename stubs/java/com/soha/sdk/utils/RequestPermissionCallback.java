// Stand-in for the game SDK's permission callback (the real SDK is not served).
package com.soha.sdk.utils;

import java.util.List;

public interface RequestPermissionCallback {
    void onPermissionFail(int requestCode, List<String> listPermissionDeny, List<String> listPermissionBlock);

    void onPermissionSuccess(int requestCode, List<String> listPermissionGrant);
}
