package com.dalmevan.manga_reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnenor.MTextView;
import com.dalmevan.manga_reader.masters.Sistema;

public class frgNew extends FragmentActivity {
	String web = "";

	WebView wb;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Sistema.getScreenSize();

		// The theme and window feature must be set before super.onCreate and setContentView.
		// Requesting a window feature after content is set throws.
		setTheme(android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set windows layout
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frg_new);

		web = getIntent().getStringExtra("web");

		wb = (WebView)findViewById(R.id.webView);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setSupportZoom(true);
		wb.getSettings().setBuiltInZoomControls(true);
		wb.setWebViewClient(new WebViewClient());
		// The "web" extra is rendered as HTML here and also shown as plain text in the label
		// below. Outside base64 the data must be percent-encoded, or a '#' or '%' cuts it short.
		wb.loadData(Uri.encode(web),"text/html",null);

		((MTextView)findViewById(R.id.lbl_frg_new_text)).setText(web);

		findViewById(R.id.lbl_frg_new_text).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				try
				{
					String url = Application.getContext().getString(R.string.web_version);
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The intent is started from the application context, so it needs
					// FLAG_ACTIVITY_NEW_TASK.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setData(Uri.parse(url));
					Application.getContext().startActivity(i);
				}catch (Exception ex){}
			}
		});

	}


}
