/*
 * Base dialog fragment that builds an untitled, transparent, undimmed window, sized to fill the
 * screen or wrap its width. It keeps a result object that is handed to the dismiss and destroy
 * listeners. Each dialog owns a pool of three background threads. Callers can wait for all queued
 * tasks, either blocking or on a waiter thread; the pool is then replaced so new tasks are
 * accepted. onDestroy interrupts the waiter and shuts the pool down before notifying the destroy
 * listener.
 */
package com.jalnenor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.autowire.BaseAutowireDialogFragment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class BaseDialogFragment extends BaseAutowireDialogFragment {

    // Swapped by the waiter thread and read by the UI thread, so each sees the latest.
    volatile ExecutorService executor = Executors.newFixedThreadPool(3);
    volatile Thread waitBackground;

    /**
     * Set through the three-argument show before the dialog is created; onCreateDialog and onStart
     * both read it.
     */
    public boolean fullScreen = false;

    /**
     * Returns the back stack id that super.show gives for the transaction.
     */
    public int show(FragmentTransaction transaction, String tag, boolean fullScreen) {
        this.fullScreen = fullScreen;
        return super.show(transaction, tag);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full screen fills both directions; otherwise the width wraps the content and the
            // height still fills the screen.
            if(fullScreen) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            else{
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Sets the window's enter and exit animation style once the dialog exists.
        if (getDialog() != null)
            getDialog().getWindow().getAttributes().windowAnimations = R.style.CustomDialog;
    }

    protected OnActivityDestroy _OnActivityDestroy;

    public BaseDialogFragment setOnDestroyListener(OnActivityDestroy listener){
        this._OnActivityDestroy = listener;
        return this;
    }

    private boolean onResumeOnce = false;

    public void onResumeOnce(){

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag makes the onResumeOnce hook run on the first onResume only; later resumes skip
        // it.
        if(!onResumeOnce){
            onResumeOnce = true;
            onResumeOnce();
        }
    }

    /**
     * Subclasses set this; both dismiss and onDestroy pass it to their listeners.
     */
    protected Object result;

    @Override
    public void onDestroy() {
        // The waiter is interrupted and cleared before the pool is shut down. Its catch block then
        // sees it is no longer current and leaves the pool alone.
        if (waitBackground != null)
            waitBackground.interrupt();
        waitBackground = null;
        executor.shutdownNow();
        executor = null;
        // The destroy listener gets the result after background work is stopped; both listeners
        // are then dropped.
        if(_OnActivityDestroy!=null) {
            _OnActivityDestroy.destroy(result);
        }
        _OnActivityDestroy = null;
        _OnDismissListener = null;
        super.onDestroy();
    }

    /**
     * Wraps the task in an Asyncs.Future and submits it to the current pool; the returned future
     * is what stopBackgroundTask takes.
     */
    public Asyncs.Future doOnBackground(Callable task) {
        Asyncs.Future future = new Asyncs.Future(task);
        executor.submit(future);
        return future;
    }

    public Asyncs.Future doOnBackground(Runnable task) {
        Asyncs.Future future = new Asyncs.Future(task);
        executor.submit(future);
        return future;
    }

    public void stopBackgroundTask(Asyncs.Future task){
        task.cancel(true);
    }

    /**
     * Synchronized so two callers cannot both swap the pool. Running tasks are stopped, then a
     * fresh pool of three threads is created so later submissions are accepted.
     */
    public synchronized void stopAllBackgroundTask() {
        if (executor != null)
            executor.shutdownNow();
        executor = Executors.newFixedThreadPool(3);
    }

    /**
     * Only one waiter exists; starting a new one interrupts the previous one, which leaves the pool
     * to the new one (or to onDestroy). The pool stops accepting tasks until it is replaced.
     * onStart is posted to the UI thread, but onEnd runs on the waiter thread.
     */
    public void waitForAllBackgroundTaskEndAsynk(final BackgroundTaskListener listener) {
        if (waitBackground != null)
            waitBackground.interrupt();
        waitBackground = new Thread() {
            @Override
            public void run() {
                super.run();
                // shutdown lets queued and running tasks finish but refuses new ones.
                executor.shutdown();
                try {
                    if (!isInterrupted()) {

                        if (listener != null) {
                            // The activity reference is taken on the waiter thread, so the dialog
                            // must still be attached when the waiter starts.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStart();
                                }
                            });
                        }


                        // A maximum wait of Long.MAX_VALUE nanoseconds means waiting until every
                        // task ends or this thread is interrupted.
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                        if (!isInterrupted()) {
                            // The pool is replaced before onEnd, so the listener can submit new
                            // tasks straight away.
                            stopAllBackgroundTask();
                            if (listener != null) {
                                listener.onEnd();
                            }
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
     * Blocks the calling thread until all tasks end; an interrupt is ignored and the pool is still
     * replaced.
     */
    public void waitForAllBackgroundTaskEnd() {
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
        }
        stopAllBackgroundTask();
    }

    protected OnDismissListener _OnDismissListener;

    public BaseDialogFragment setOnDismissListener(OnDismissListener listener){
        this._OnDismissListener = listener;
        return this;
    }

    @Override
    public void dismiss() {
        // super.dismiss runs only when a dialog window exists, but the dismiss listener is told
        // the result in either case.
        if(getDialog()!=null) {
            super.dismiss();
        }
        if(_OnDismissListener!=null) {
            _OnDismissListener.dismiss(result);
        }
    }

    /**
     * The base version always returns false; subclasses override it.
     */
    public boolean OnKeyDown(int KeyCode) {
        return false;
    }


    private MActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity stays null unless the host is an MActivity, so getMActivity can return null.
        if(getActivity() instanceof MActivity) {
            mActivity = (MActivity)activity;
        }
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    public boolean isParentMActivity(){
        boolean result = false;
        try{
            if(getActivity() instanceof MActivity) {
                result = true;
            }
        }catch (Exception ex){ }
        return result;
    }

    public MActivity getMActivity(){
        return mActivity;
    }

    public interface OnDismissListener{
        void dismiss(Object result);
    }

    public interface OnActivityDestroy{
        void destroy(Object result);
    }

    public interface BackgroundTaskListener {
        void onStart();
        void onEnd();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog  = super.onCreateDialog(savedInstanceState);

        // An empty full-size RelativeLayout becomes the dialog content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Transparent background, with no dimming of the screen behind the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Full-screen sizing is applied here and again in onStart.
        if(fullScreen) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
	    return dialog;
    }
}
