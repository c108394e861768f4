package com.dalmevan.manga_reader.masters;

/**
 * A thread that carries an optional data object for subclasses; only the no-argument constructor
 * leaves data null and drops the priority to minimum.
 */
public class MThread extends Thread {
    protected Object data;

    public MThread(Object data) {
        this.data = data;
    }

    public MThread() {
        this.data = null;
        this.setPriority(Thread.MIN_PRIORITY);
    }
}
