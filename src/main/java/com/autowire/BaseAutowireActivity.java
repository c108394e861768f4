package com.autowire;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity that shows its @AndroidLayout, injects its @AndroidView fields and then calls
 * postCreate. Without a layout annotation the window is left to the subclass.
 */
public abstract class BaseAutowireActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidLayout layout = getClass().getAnnotation(AndroidLayout.class);
        if (layout == null)
            return;
        setContentView(layout.value());
        Autowire.inject(this, BaseAutowireActivity.class, getWindow().getDecorView());
        postCreate(savedInstanceState);
    }

    protected abstract void postCreate(Bundle savedInstanceState);
}
