/*
 * Full-screen dialog-style activity that promotes the web version: it shows the web_version string
 * and opens that URL when its button or image is tapped, then closes.
 */
package com.dalmevan.manga_reader;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalnenor.MTextView;
import com.jalnenor.Tools;

public class iuMenuActuFull extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is picked from the screen shape before super.onCreate so it applies to the
        // window: Theme2_Dialog when wider than tall, e.g. 1920x1080, otherwise Theme2_Dialog2.
        Point size = Tools.OS.getScreenSize(this);
        if (size.x > size.y)
            this.setTheme(R.style.Theme2_Dialog);
        else
            this.setTheme(R.style.Theme2_Dialog2);
        super.onCreate(savedInstanceState);

        // The no-title and full-screen settings come before setContentView, since window features
        // must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_iu_menu_actu_full);
        MTextView lblWeb = (MTextView) findViewById(R.id.lbl_iu_menu_actu_full);
        lblWeb.setText(Html.fromHtml(Application.getContext().getString(R.string.web_version)));
        // Shared by the button and the image; it finishes the activity whether or not the browser
        // could be opened.
        View.OnClickListener click = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    String url = Application.getContext().getString(R.string.web_version);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(url));
                    Application.getContext().startActivity(i);
                } catch (Exception ex) {

                }
                finish();
            }
        };
        findViewById(R.id.btn_iu_menu_actu_full).setOnClickListener(click);
        findViewById(R.id.img_iu_menu_actu_full).setOnClickListener(click);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_iu_menu_actu_full, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
