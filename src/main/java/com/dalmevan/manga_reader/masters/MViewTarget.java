/*
 * Displays a Glide-loaded bitmap in a SubsamplingScaleImageView by way of a JPEG file in Glide's
 * photo cache directory, since the view is given a file URI rather than the bitmap. When a bitmap
 * arrives, onResourceReady picks the minimum scale type from the view and bitmap aspect ratios. It
 * then either shows the existing cache file after a short delay, or starts a writer thread that
 * compresses, writes and renames the file before posting the same delayed display. Each target
 * keeps only its latest writer in t, and interrupting it makes that writer drop its work.
 */
package com.dalmevan.manga_reader.masters;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class MViewTarget extends ViewTarget<SubsamplingScaleImageView, Bitmap> {
    /**
     * Held weakly so a running writer or a posted Runnable does not keep the view alive; each use
     * re-reads it and does nothing once it has been cleared.
     */
    WeakReference<SubsamplingScaleImageView> imgageView;
    String url="";

    public MViewTarget(SubsamplingScaleImageView view, String url) {
        super(view);
        this.url=url.replace("/","_").replace(":","_").replace("-","_").replace(".","_");
        imgageView=new WeakReference<SubsamplingScaleImageView>(view);
    }
    // Alternates between 100 and 200 ms so consecutive images are not set at the same instant
    static int timing=100;

    /**
     * Latest writer started by this target; read and replaced only inside the synchronized
     * onResourceReady.
     */
    Thread t;
    /**
     * Synchronized so two deliveries to the same target cannot both start writers or race on t.
     */
    @Override
    public synchronized void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        try{
            SubsamplingScaleImageView img=imgageView.get();
            if(img!=null){
                // Compares height per unit width: a view 500 wide and 1000 high gives 2.0, so an
                // 800x1200 bitmap (1.5) gets CENTER_INSIDE and an 800x2400 bitmap (3.0) gets
                // CENTER_CROP. With a zero view width the float division gives Infinity or NaN
                // instead of throwing, choosing CENTER_INSIDE or CENTER_CROP respectively.
                float ratioImg = (float)img.getMeasuredHeight()/img.getWidth();
                float ratioBmp = (float)resource.getHeight()/resource.getWidth();
                if(ratioBmp < ratioImg )
                    img.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                else
                    img.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);

                final File f=new File(Glide.getPhotoCacheDir(img.getContext()),url);

                // One writer per target: a newer load interrupts the previous writer, which then
                // deletes its own part file. A writer writes its part file and renames it to the
                // shared file only when complete, so the shared file is never partial and never
                // removed by a superseded writer.
                if(!f.exists()){
                    if(t!=null && t.isAlive()){
                        t.interrupt();
                    }
                    t=new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            // The part name includes this thread's id, so writers for the same URL
                            // started by different targets use different part files.
                            final File part = new File(f.getPath() + "." + getId());
                            if(isInterrupted()){
                                part.delete();
                            }
                            else{
                                try {
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    // Quality 100 is the highest JPEG setting, and the whole
                                    // encoded image is held in memory before any byte reaches
                                    // disk.
                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                    byte[] bitmapdata = bos.toByteArray();
//write the bytes in file
                                    part.createNewFile();
                                    FileOutputStream fos = new FileOutputStream(part);
                                    // Writes in 1024-byte chunks so an interrupt is noticed
                                    // between chunks; e.g. 2500 bytes go out as 1024, 1024 and a
                                    // final 452, while exactly 2048 bytes end after two full
                                    // chunks with no short write.
                                    for (int i=0;i<bitmapdata.length;i=i+1024){
                                        if(i+1024>bitmapdata.length) {
                                            fos.write(bitmapdata, i, bitmapdata.length - i);
                                            if(isInterrupted())
                                                break;
                                        }
                                        else {
                                            fos.write(bitmapdata, i, 1024);
                                            if(isInterrupted())
                                                break;
                                        }
                                    }
                                    fos.flush();
                                    fos.close();

                                    // A partial file must not survive; only a complete one takes
                                    // the shared name, which a later load shows without rewriting.
                                    if(isInterrupted()){
                                        part.delete();
                                        return;
                                    }
                                    part.renameTo(f);
                                }catch (Exception ignore){
                                    Log.e("getimagen_otaku_1", ignore.toString());
                                    ignore.printStackTrace();
                                    // Any failure removes the part file and returns before a
                                    // display is posted, so nothing is shown for this load.
                                    try {part.delete();} catch(Exception ignored){}
                                    return;
                                }

                                if(isInterrupted()){
                                    part.delete();
                                }
                                else {
                                    final SubsamplingScaleImageView img = imgageView.get();
                                    if (img != null) {
                                        // timing is shared by every target, so the delay this load
                                        // gets depends on every load flipped before it.
                                        if (timing == 100)
                                            timing = 200;
                                        else
                                            timing = 100;
                                        // Posting to the view runs the display on its UI thread
                                        // instead of this writer thread.
                                        img.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Inside this Runnable, isInterrupted() is the
                                                    // writer thread's flag, so a newer load arriving
                                                    // during the delay still skips display; the
                                                    // complete shared file stays.
                                                    if(isInterrupted()){
                                                        part.delete();
                                                    }
                                                    else {
                                                        // Re-read because the view may have been released
                                                        // during the delay.
                                                        final SubsamplingScaleImageView img = imgageView.get();
                                                        if (img != null)
                                                            img.setImage(ImageSource.uri(f.getAbsolutePath()), new ImageViewState(0, new PointF(0, 0), 0));
                                                    }
                                                }catch (Exception ignore){
                                                    Log.e("getimagen_otaku_2", ignore.toString());
                                                }
                                            }
                                        },timing);
                                    }
                                }


                            }
                        }
                    };
                    t.start();
                }
                else{
                    // The file already exists from an earlier load, so no writer starts and any
                    // writer still running for this target is left alone.
                    if(timing==100)
                        timing=200;
                    else
                        timing=100;
                    // Each display passes a new ImageViewState of scale 0 at point (0,0) with
                    // orientation 0 instead of reusing the view's previous state.
                    img.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final SubsamplingScaleImageView img = imgageView.get();
                                if (img != null)
                                    img.setImage(ImageSource.uri(f.getAbsolutePath()), new ImageViewState(0, new PointF(0, 0), 0));
                            }catch (Exception ignore){
                                Log.e("getimagen_otaku_2", ignore.toString());
                            }
                        }
                    },timing);
                }
            }
        }
        catch(Exception ignore){
            // Any exception thrown before the writer starts or the display is posted is only
            // logged, so no image is shown for this load.
            Log.e("getimagen_otaku_3", ignore.toString());
        }
    }

}
