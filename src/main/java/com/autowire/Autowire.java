/*
 * Walks from the target's runtime class up through its superclasses, stopping before stopAt, and
 * sets each @AndroidView field to root.findViewById of its id, which is null when no such view
 * exists.
 */
package com.autowire;

import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills the @AndroidView fields of an object with the views found under a root.
 */
final class Autowire {

    private Autowire() {
    }

    static void inject(Object target, Class<?> stopAt, View root) {
        // If stopAt is not an ancestor, the walk ends after Object.
        for (Class<?> c = target.getClass(); c != null && c != stopAt; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                AndroidView view = field.getAnnotation(AndroidView.class);
                if (view == null)
                    continue;
                try {
                    field.setAccessible(true);
                    field.set(target, root.findViewById(view.value()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot inject " + field.getName(), e);
                }
            }
        }
    }
}
