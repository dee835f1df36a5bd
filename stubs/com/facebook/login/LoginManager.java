// Stand-in for the Facebook SDK's LoginManager (not served): a login succeeds at once with a stand-in
// access token for one stand-in Facebook user.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() { return INSTANCE; }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        FacebookCallback<LoginResult> target = callback;
        LoginResult result = new LoginResult(new AccessToken("standin-token-100000000000001", "100000000000001"));
        new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(result));
    }
}
