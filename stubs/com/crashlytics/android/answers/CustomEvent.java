// Stand-in for the Answers analytics event (com.crashlytics.android.answers.CustomEvent): it records nothing.
package com.crashlytics.android.answers;

public class CustomEvent {
    public CustomEvent(String name) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
