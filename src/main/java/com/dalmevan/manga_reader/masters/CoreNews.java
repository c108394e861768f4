/*
 * A news item for a list-binding framework, whose Tipo decides how many grid columns and rows it
 * spans, plus a generator of items run as a background task. getNewsAsynk wraps the item-building
 * work in a FutureTask that is not started; getNews runs that task on a one-thread executor and
 * blocks until it returns. News is an incremental-loading list that asks getNews for 40 more items
 * per call, using the load count as the starting offset.
 */
package com.dalmevan.manga_reader.masters;

import android.view.View;

import com.jalnenor.IObjetcListBinding;
import com.jalnenor.ISupportIncrementalLoading;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class CoreNews implements IObjetcListBinding {
    public int mangaid = -1;
    public int source = -1;
    public String fecha = "";
    public String hora = "";
    public Tipo tipo = Tipo.SIMPLE;
    public String imagen = "";
    public String imagenAmpliada = "";
    public String texto = "";

    /**
     * Each kind carries a numeric code from 1 to 4, returned by getValue.
     */
    public static enum Tipo {
        SIMPLE(1), IMPORTANTE(2), SUPERIMPORTANTE(3), FASHION(4);

        int tipo = -1;

        Tipo(int tipo) {
            this.tipo = tipo;
        }

        public int getValue() {
            return tipo;
        }
    }

    @Override
    public int getAssociatedView() {
        int result;

        // The switch has only a default branch, so every tipo maps to view 0.
        switch (tipo) {
            default:
                result = 0;
        }

        return result;
    }

    @Override
    public void startShowing(int position, View v) {
    }

    @Override
    public Object getAssociatedDataSourceObject(int viewId, View parentView) {
        Object result = null;

        switch (getAssociatedView()) {
            case 0:
                break;
        }

        return result;
    }

    /**
     * IMPORTANTE and SUPERIMPORTANTE are two columns wide, every other kind one.
     */
    @Override
    public int getColSpan() {
        int result = 1;

        switch (tipo) {
            case IMPORTANTE:
                result = 2;
                break;
            case SUPERIMPORTANTE:
                result = 2;
                break;
        }

        return result;
    }

    /**
     * Only SUPERIMPORTANTE is two rows high, so it fills a 2 by 2 block while IMPORTANTE fills 2
     * by 1.
     */
    @Override
    public int getRowSpan() {
        int result = 1;

        switch (tipo) {
            case SUPERIMPORTANTE:
                result = 2;
                break;
        }

        return result;
    }

    /**
     * Blocks the calling thread until the task finishes; any failure, including an interrupted
     * wait or an exception thrown from the task, is printed and turned into null.
     */
    public static ArrayList<CoreNews> getNews(int from, int to) {
        ArrayList<CoreNews> result;

        try {
            ExecutorService executor = Executors.newFixedThreadPool(1);
            FutureTask<ArrayList<CoreNews>> task = getNewsAsynk(from, to);

            executor.execute(task);
            // Its one thread ends once the task is done
            executor.shutdown();

            // get() waits for call() to finish on the executor thread and rethrows its exception
            // wrapped, which the catch below absorbs.
            result = task.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * The returned task has not run yet; the caller must execute it, as getNews does. from acts
     * only as a cutoff and to is the number of items built, not an end index.
     */
    public static FutureTask<ArrayList<CoreNews>> getNewsAsynk(final int from, final int to) {
        FutureTask<ArrayList<CoreNews>> result = new FutureTask<>(
                new Callable<ArrayList<CoreNews>>() {
                    Integer f = from;
                    Integer t = to;

                    @Override
                    public ArrayList<CoreNews> call() throws Exception {
                        try {
                            ArrayList<CoreNews> result = new ArrayList<>();

                            // Offsets of 80 or more return null instead of a list; from=40 with
                            // to=40 builds 40 items, from=80 builds none.
                            if (f < 80) {
                                for (int i = 0; i < t; i++) {
                                    CoreNews noticia = new CoreNews();
                                    noticia.tipo = Tipo.SIMPLE;
                                    noticia.imagen = "R.drawable.ic_launcher2";
                                    // With to=40, items 0, 10, 20 and 30 become FASHION, item 15
                                    // becomes SUPERIMPORTANTE and all the rest stay SIMPLE.
                                    if (i % 10 == 0)
                                        noticia.tipo = Tipo.FASHION;
                                    else if (i % 10 == 0)
                                        noticia.tipo = Tipo.IMPORTANTE;
                                    else if (i % 15 == 0)
                                        noticia.tipo = Tipo.SUPERIMPORTANTE;
                                    noticia.texto = "Esto es un texto de " + i;
                                    result.add(noticia);
                                }
                            } else result = null;

                            return result;
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            try {
                                return null;
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }

                        return null;
                    }
                });

        return result;
    }

    /**
     * The list is its own item list; each load asks getNews for TO items.
     */
    public static class News extends ArrayList<CoreNews> implements ISupportIncrementalLoading {
        static final int TO = 40;

        @Override
        public ArrayList<?> LoadMoreItemsAsync(int count) {
            ArrayList<CoreNews> result = new ArrayList<>();
            try {
                // count is passed as the offset, so once count reaches 80 getNews returns null and
                // that null is what this method returns.
                result = getNews(count, TO);
            } catch (Exception ignore) {
            }
            return result;
        }

        @Override
        public ArrayList getItemList() {
            return this;
        }
    }
}
