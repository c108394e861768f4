// Stand-in for the Answers login event (com.crashlytics.android.answers.LoginEvent): it records nothing.
package com.crashlytics.android.answers;

public class LoginEvent {
    public LoginEvent putMethod(String method) {
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        return this;
    }
}
