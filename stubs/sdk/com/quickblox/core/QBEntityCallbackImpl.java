/** Stand-in for the chat SDK's callback: told on the main thread of a result, of success, or of errors. */
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public class QBEntityCallbackImpl<T> {
    public void onSuccess() {
    }

    public void onSuccess(T result, Bundle params) {
    }

    public void onError(List<String> errors) {
    }
}
