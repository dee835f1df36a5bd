// Stand-in for the Facebook SDK's CallbackManager (not served): the stand-in login answers directly,
// so no activity result is handled here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() { return (requestCode, resultCode, data) -> false; }
    }
}
