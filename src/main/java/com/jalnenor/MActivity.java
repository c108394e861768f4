/*
 * Base activity that owns a DefaultDataContextClass and relays its change events.
 * DataContextListeners are asked first, and any of them can stop the event. Otherwise every
 * DataContextChange listener gets it. The activity also runs a pool of three background threads
 * with blocking and asynchronous wait-for-all, like the dialog base. Back presses go to registered
 * listeners, newest first. onDestroy clears all of these and shuts the pool down.
 */
package com.jalnenor;

import android.os.Bundle;

import com.autowire.BaseAutowireActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MActivity extends BaseAutowireActivity implements IBindingContentProvider {

    @Override
    protected void postCreate(Bundle savedInstanceState) {

    }

    // Swapped by the waiter threads and read by the UI thread, so each sees the latest.
    volatile ExecutorService executor = Executors.newFixedThreadPool(3);
    volatile Thread waitBackground;
    private ArrayList<DataContextListener> dataChangeListenerList = new ArrayList<>();

    public interface DataContextListener {
        boolean OnAsign(String id);

        boolean OnUpdate(String id, String campo);
    }

    public void addDataContextListener(DataContextListener listener) {
        // The same listener is never added twice.
        if (dataChangeListenerList.indexOf(listener) == -1) {
            dataChangeListenerList.add(listener);
        }
    }

    public void removeDataContextListener(DataContextListener listener) {
        dataChangeListenerList.remove(listener);
    }

    protected final DefaultDataContextClass DefaultDataContext = new DefaultDataContextClass();

    /**
     * Field initializers, including AsignListener, run before this body, so the listener is
     * already set here.
     */
    public MActivity() {
        DefaultDataContext.setOnChangeListener(AsignListener);
    }

    private DefaultDataContextClass.OnChangeListener AsignListener = new DefaultDataContextClass.OnChangeListener() {
        @Override
        public void OnAsign(String id) {
            try {
                // A listener that handles the change stops further notification
                for (DataContextListener listener : new ArrayList<>(MActivity.this.dataChangeListenerList)) {
                    if (listener.OnAsign(id)) {
                        return;
                    }
                }
                // DataContextChange listeners are reached only when no DataContextListener
                // returned true. Any exception silently skips the remaining listeners.
                // A copy, so a listener that removes itself or another does not end the loop.
                ArrayList<DataContextChange> notified = new ArrayList<>(listeners);
                int size = notified.size();
                for (int i = 0; i < size; i += 1) {
                    notified.get(i).onAsign(id);
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void OnUpdate(String id, String campo) {
            try {
                // Same order as OnAsign: a DataContextListener returning true stops delivery to
                // everyone after it.
                for (DataContextListener listener : new ArrayList<>(MActivity.this.dataChangeListenerList)) {
                    if (listener.OnUpdate(id, campo)) {
                        return;
                    }
                }
                ArrayList<DataContextChange> notified = new ArrayList<>(listeners);
                int size = notified.size();
                for (int i = 0; i < size; i += 1) {
                    notified.get(i).onUpdate(id, campo);
                }
            } catch (Exception ex) {

            }
        }
    };

    @Override
    protected void onDestroy() {
        // The waiter is interrupted and cleared before the pool stops, so its catch block leaves
        // the pool alone.
        listeners.clear();
        listeners = null;
        DefaultDataContext.clear();
        if (waitBackground != null)
            waitBackground.interrupt();
        waitBackground = null;
        executor.shutdownNow();
        executor = null;
        dataChangeListenerList.clear();
        dataChangeListenerList = null;
        super.onDestroy();
    }

    /**
     * Wraps the task in an Asyncs.Future and submits it to the current pool, returning the future
     * for stopBackgroundTask.
     */
    public Asyncs.Future doOnBackground(Callable task) {
        Asyncs.Future future = new Asyncs.Future(task);
        executor.submit(future);
        return future;
    }

    public void stopBackgroundTask(Asyncs.Future task){
        task.cancel(true);
    }

    /**
     * Synchronized so concurrent callers cannot both swap the pool; running tasks stop and a new
     * three-thread pool takes over.
     */
    public synchronized void stopAllBackgroundTask() {
        if (executor != null)
            executor.shutdownNow();
        executor = Executors.newFixedThreadPool(3);
    }

    /**
     * Unlike the dialog version, both onStart and onEnd run on the waiter thread, not the UI
     * thread. An interrupted waiter leaves the pool to whoever interrupted it: the newer waiter
     * that awaits the same tasks, or onDestroy.
     */
    public void waitForAllBackgroundTaskEndAsynk(final BackgroundTaskListener listener) {
        if (waitBackground != null)
            waitBackground.interrupt();
        waitBackground = new Thread() {
            @Override
            public void run() {
                // Stops new submissions while letting queued tasks run to completion.
                executor.shutdown();
                try {
                    if (!isInterrupted()) {
                        if (listener != null)
                            listener.onStart();
                        // Waits with a maximum of Long.MAX_VALUE nanoseconds, that is until all
                        // tasks end or the thread is interrupted.
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                        if (!isInterrupted()) {
                            // A fresh pool is in place before onEnd, so onEnd can submit tasks
                            // again.
                            stopAllBackgroundTask();
                            if (listener != null)
                                listener.onEnd();
                        }
                    }
                } catch (InterruptedException e) {
                    // Only a waiter still current owns the pool; a newer waiter or onDestroy has it now.
                    if (waitBackground == this)
                        stopAllBackgroundTask();
                    e.printStackTrace();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
        waitBackground.start();
    }

    /**
     * Blocks the caller until every task ends; an interrupt is swallowed and the pool is replaced
     * anyway.
     */
    public void waitForAllBackgroundTaskEnd() {
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
        }
        stopAllBackgroundTask();
    }


    private ArrayList<DataContextChange> listeners = new ArrayList<>();

    @Override
    public void addOnDataContextChange(DataContextChange listener) {
        // Unlike addDataContextListener there is no duplicate check, so a listener added twice is
        // notified twice.
        listeners.add(listener);
    }

    @Override
    public void removeOnDataContextChange(DataContextChange listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized DefaultDataContextClass getDefaultDataContext() {
        return DefaultDataContext;
    }

    ArrayList<BackPressedListener> mBackPressedListener = new ArrayList<>();

    public void addOnMBackPressed(BackPressedListener listener) {
        if (mBackPressedListener.indexOf(listener) == -1) {
            mBackPressedListener.add(listener);
        }
    }

    public void removeOnMBackPressed(BackPressedListener listener) {
        mBackPressedListener.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // Walks from the last added listener back, so the newest gets the first chance. A true
        // return stops the walk and skips the default back handling.
        for (int i = mBackPressedListener.size() - 1; i >= 0; i--) {
            if (mBackPressedListener.get(i).onMBackPressed())
                return;
        }
        super.onBackPressed();
    }

    public interface BackgroundTaskListener {
        void onStart();
        void onEnd();
    }

    public interface BackPressedListener {
        boolean onMBackPressed();
    }
}
