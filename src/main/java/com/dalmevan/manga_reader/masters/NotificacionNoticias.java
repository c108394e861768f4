/*
 * Polls remote sources on background threads and shows the results: news from an RSS feed,
 * plain-text notifications and an app version number. Each public entry point starts its own
 * thread. Shared preferences record what has already been shown, so the same item is not announced
 * twice. When the remote version is newer, getVersion posts to the main-thread handler: an
 * MActivity gets an update dialog and any other context gets a system notification. Accepting the
 * dialog runs DownloadTask, which saves the package, checks its signatures against the installed
 * app and launches the installer; mProgressDialog is shared with that task and must be created
 * first.
 */
package com.dalmevan.manga_reader.masters;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnenor.MActivity;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.dalmevan.manga_reader.frgConfiguracion;
import com.dalmevan.manga_reader.iuMenuPrincipal;
import com.dalmevan.manga_reader.masters.rss.RssItem;
import com.dalmevan.manga_reader.masters.rss.RssReader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NotificacionNoticias
{
	/**
	 * Callback for getVersion. true is delivered on the main thread through the handler; false is
	 * delivered on the background thread that did the check.
	 */
	public interface VersionListener
	{
		void onVersionChecked(boolean hayAct);
	}

	/**
	 * Returns null instead of throwing when the connection or stream cannot be opened, so callers
	 * must check for null.
	 */
	public static InputStream getInputStream(URL url)
	{
		InputStream in = null;
		try
		{
			in = url.openConnection().getInputStream();
		} catch (IOException failed)
		{
		}
		return in;
	}

	/**
	 * Shared with DownloadTask. getVersion assigns it before the task executes, and the task's
	 * onPreExecute, onProgressUpdate and onPostExecute all dereference it.
	 */
	static ProgressDialog mProgressDialog;

	/**
	 * Feed titles are read as "<number>-<language>"; for example "1200-es" gives the number 1200
	 * and the language "es". The first item in the device language whose number is above the
	 * stored "lastNew" is broadcast. If there is none, the first English item is tried instead.
	 */
	public static void getNoticias()
	{
		Thread hilo = new Thread()
		{

			public void run()
			{
				try
				{
					RssReader reader = new RssReader(Sistema.rssFeed);
					List<RssItem> items = reader.getItems();
					boolean tieneRss = false;
					RssItem itemEnglish = null;
					for (int i = 0; i < items.size(); i++)
					{
						RssItem item = items.get(i);
						String title = item.getTitle();
						// With no "-" in the title, indexOf gives -1 and the whole lowercased
						// title becomes the language. The substring on the next number line then
						// throws, which ends the scan in the catch below.
						String idioma = title.substring(title.indexOf("-") + 1).toLowerCase();
						// Only the first English item in feed order is kept as the fallback.
						if (idioma.equals("en") && itemEnglish == null)
							itemEnglish = item;

						Long date = Sistema.parseLong(title.substring(0, title.indexOf("-")));
						String languaje = Locale.getDefault().getLanguage().toLowerCase();
						if (idioma.equals(languaje))
						{
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
							long lastDate = preferences.getLong("lastNew", 0);
							// On first run the number is stored as a baseline and nothing is
							// announced, so existing news is not shown as new.
							if (lastDate == 0)
							{
								preferences.edit().putLong("lastNew", date).commit();
								return;
							} else if (lastDate < date)
							{
								// Only a strictly newer number triggers the broadcast. It is saved
								// before broadcasting so the next run skips it, and break stops at
								// the first match; equal or older items let the loop continue.
								tieneRss = true;
								preferences.edit().putLong("lastNew", date).commit();

								NoticiasNotification.sendNoticiasBroadcast(item.getLink());
								break;
							}
						}
					}
					// Fallback when no device-language item was newer. It applies the same
					// baseline and newer-than rules to the English item.
					if (!tieneRss && itemEnglish != null)
					{
						String title = itemEnglish.getTitle();
						Long date = Sistema.parseLong(title.substring(0, title.indexOf("-")));
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
						long lastDate = preferences.getLong("lastNew", 0);
						if (lastDate == 0)
						{
							preferences.edit().putLong("lastNew", date).commit();
							return;
						} else if (lastDate < date)
						{
							preferences.edit().putLong("lastNew", date).commit();
							NoticiasNotification.sendNoticiasBroadcast(itemEnglish.getLink());
							return;
						}
					}
				} catch (Exception e)
				{
					// Network, parsing and malformed-title failures are only printed; nothing is
					// retried and the stored number is unchanged.
					e.printStackTrace();
				}
			}
		};
		hilo.start();
	}

	/**
	 * The response is split on "#". Field 0 is an integer version, and each later field is
	 * "language;title;text" with an optional fourth ";url". For example "3#es;T;B" with a stored
	 * version of 2 stores 3 and shows title T with text B for a matching language.
	 */
	public static void getNotificaciones()
	{
		Thread hilo = new Thread()
		{

			public void run()
			{
				try
				{
					String url = Sistema.source + "/notificaciones.txt";
					OkHttpClient client = new OkHttpClient();
					Request get = new Request.Builder().url(url).get().build();
					Response httpResponse = client.newCall(get).execute();
					String response = httpResponse.body().string();
					String[] norificaciones = response.split("#");
					// A non-numeric first field throws NumberFormatException into the catch below,
					// and the stored version is left untouched.
					int version = Integer.parseInt(norificaciones[0]);
					int ultimaVersion = frgConfiguracion.getPreferences().getInt("VersionNotificacion_new", 0);
					if (version > ultimaVersion)
					{
						// The version is saved before the entries are scanned. If no entry matches
						// the language, that version is still marked as seen and is not checked
						// again.
						frgConfiguracion.getPreferences().edit().putInt("VersionNotificacion_new", version).commit();
						for (int i = 1; i < norificaciones.length; i++)
						{
							String[] n = norificaciones[i].split(";");

							// Only the first entry whose trimmed language field matches is shown,
							// because the return after notify ends the thread.
							if (n[0].trim().equals(CoreIdiomas.getIdioma(Sistema.idioma)))
							{

								PendingIntent contentIntent = null;
								// With a fourth field, tapping the notification opens that URI.
								// Without it, the notification has no tap action. An entry with
								// fewer than three fields throws at n[2] and lands in the catch.
								if (n.length > 3)
								{
									Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(n[3].trim()));
									notificationIntent.setData(Uri.parse(n[3].trim()));
									contentIntent = PendingIntent.getActivity(Application.getContext(), 0, notificationIntent, 0);
								}

								NotificationCompat.Builder mBuilder =
										new NotificationCompat.Builder(Application.getInstance())
												.setSmallIcon(Sistema.getNotificationIcon())
												.setContentIntent(n.length > 3 ? contentIntent : null)
												.setContentTitle(n[1].trim())
												.setContentText(n[2].trim());

								// A fixed id means a newer notification from this method replaces
								// one still on screen.
								int mNotificationId = 555;
								NotificationManager mNotifyMgr = (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
								mNotifyMgr.notify(mNotificationId, mBuilder.build());
								return;
							}
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		hilo.start();
	}

	/**
	 * Does nothing, and never calls the listener, once "mostrarVersion" is false; the "Never"
	 * button below sets it.
	 */
	public static void getVersion(final Context context, final VersionListener listener)
	{
		SharedPreferences preferences = frgConfiguracion.getPreferences();
		boolean mostrarVersion = preferences.getBoolean("mostrarVersion", true);

		if (mostrarVersion)
		{
			Thread hilo = new Thread()
			{

				public void run()
				{

					String url = Sistema.source + "/MangaOtaku_Android_Version.txt";
					String response = Sistema.getWebString(url);
					String downloadUrlAux = "";
					// The version text may be "<number>@<url>". For "42@u", downloadUrl becomes
					// "u" and response becomes "42" before parsing. Without "@", downloadUrl stays
					// empty.
					if (response.indexOf("@") > -1)
					{
						downloadUrlAux = response.substring(response.indexOf("@") + 1);
						response = response.replace("@" + downloadUrlAux, "");
					}
					final String downloadUrl = downloadUrlAux;
					int version = Sistema.parseInt(response);
					if (version > Sistema.getAppVersion())
					{
						Application.getInstance();
						// Dialogs and notifications are created inside the posted Runnable so that
						// they run on the main thread.
						Application.mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Only an MActivity gets the interactive dialog; any other context
								// falls through to the notification branch.
								if (context instanceof MActivity)
								{
									final MActivity activity = (MActivity) context;
									mProgressDialog = new ProgressDialog(activity);
									DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											switch (which)
											{
												case DialogInterface.BUTTON_POSITIVE:

													// Defaults to allowed, so if reading the setting
													// throws, the download proceeds.
													boolean isNonPlayAppAllowed = true;

													try
													{
														// INSTALL_NON_MARKET_APPS is 1 when installing
														// packages from outside the store is permitted.
														if (Settings.Secure.getInt(Application.getContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1)
														{
															isNonPlayAppAllowed = true;
														} else
														{
															isNonPlayAppAllowed = false;
														}
													} catch (Exception e)
													{
													}

													if (!isNonPlayAppAllowed)
													{

														final String msg = "You must Enable Unknown Sources(Origenes desconocidos) from security settings on your phone (http://manual.example/installation/manual/) Do you want to enable it?";

														final SpannableString s = new SpannableString(msg);
														Linkify.addLinks(s, Linkify.ALL);
														AlertDialog d = new AlertDialog.Builder(activity)
																.setMessage(msg)
																.setTitle("Go to security tab and enable unknowns sources?")
																.setPositiveButton(activity.getString(R.string.yes),
																		new DialogInterface.OnClickListener()
																		{
																			@Override
																			public void onClick(DialogInterface dialogInterface, int whichButton)
																			{
																				// Opens the system security settings so the user can
																				// change the setting and then retry.
																				activity.startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 0);
																			}
																		}
																).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialogInterface, int whichButton)
															{
																final AlertDialog d = new AlertDialog.Builder(activity)
																		.setMessage("Manga Otaku can not be updated so you will not have lastest bug fixes or improvements.")
																		.create();
																d.show();
															}
														}
														).create();
														d.show();
														try
														{
															// Runs after show(), because the dialog's message
															// view only exists once the dialog has been created
															// and shown. A missing view or failed cast is
															// ignored.
															Linkify.addLinks((TextView) d.findViewById(android.R.id.message), Linkify.ALL);
														} catch (Exception e)
														{

														}

													} else
													{

														// The shared dialog is configured before execute,
														// because onPreExecute shows it. It stays
														// indeterminate until the first progress update.
														mProgressDialog.setMessage("Downloading MangaOtaku");
														mProgressDialog.setIndeterminate(true);
														mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
														mProgressDialog.setCancelable(false);

														final DownloadTask downloadTask = new DownloadTask(activity);
														downloadTask.execute(downloadUrl);

														// Cancelling the dialog cancels the task. The read
														// loop checks isCancelled between chunks.
														mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
														{
															@Override
															public void onCancel(DialogInterface dialog)
															{
																downloadTask.cancel(true);
															}
														});
													}
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													final AlertDialog d = new AlertDialog.Builder(activity)
															.setMessage("Manga Otaku will not be updated so you will not have latest bug fixes or improvements.")
															.create();
													d.show();
													break;
												case DialogInterface.BUTTON_NEUTRAL:
													// "Never" stores false, so every later getVersion
													// call returns immediately.
													frgConfiguracion.getPreferences().edit().putBoolean("mostrarVersion", false).commit();
													break;
											}
										}
									};

									String msg = Application.getContext().getString(R.string.android_last_build);
									final SpannableString s = new SpannableString(msg);
									Linkify.addLinks(s, Linkify.ALL);

									AlertDialog d = new AlertDialog.Builder(activity)
											.setMessage(msg)
											.setPositiveButton("Yes", dialogClickListener)
											.setNeutralButton("Never", dialogClickListener)
											.setNegativeButton("No", dialogClickListener)
											.create();
									d.show();
									try
									{
										Linkify.addLinks((TextView) d.findViewById(android.R.id.message), Linkify.ALL);
									} catch (Exception e)
									{
									}

								} else
								{
									NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

									NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

									String title = "New MangaOtaku version for download";
									mBuilder.setSmallIcon((Sistema.getNotificationIcon()))
											.setContentTitle(title).setAutoCancel(true)
											.setContentText("Update MangaOtaku as soon as you can or you can have problems using it");

									// CLEAR_TOP and SINGLE_TOP bring an existing menu activity to
									// the front instead of stacking a new one. The random request
									// code falls in 0 to 99.
									Intent alarmDetailsIntent = new Intent(context, iuMenuPrincipal.class);
									alarmDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									PendingIntent pi = PendingIntent.getActivity(context, (int) (Math.random() * 100), alarmDetailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									mBuilder.setContentIntent(pi);

									mNotifyMgr.notify(677, mBuilder.build());
								}

								// Reported only after the dialog or notification has been shown,
								// still on the main thread.
								if (listener != null)
									listener.onVersionChecked(true);
							}
						});
					} else if (listener != null)
					{
						listener.onVersionChecked(false);
					}
				}
			};
			hilo.start();
		}
	}

	/**
	 * Downloads the single URL passed to execute. doInBackground returns error text, or null on
	 * success or cancel, and onPostExecute shows it as a toast.
	 */
	private static class DownloadTask extends AsyncTask<String, Integer, String>
	{

		private Context context;
		private PowerManager.WakeLock mWakeLock;

		public DownloadTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl)
		{
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try
			{
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				// FileOutputStream replaces any package file left by an earlier download.
				output = new FileOutputStream(Sistema.BD_PATH + "MangaOtaku.apk");

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1)
				{
					// stop if the task was cancelled
					if (isCancelled())
					{
						// On cancel the partial file stays on disk. The finally block below still
						// closes both streams and disconnects.
						input.close();
						return null;
					}

					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e)
			{
				// The exception text becomes the result and reaches the "Download error" toast.
				return e.toString();
			} finally
			{
				try
				{
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored)
				{
				}

				if (connection != null)
					connection.disconnect();
			}

			// Reached only after a complete download, because error, exception and cancel paths
			// have already returned.
			File file = new File(Sistema.BD_PATH + "MangaOtaku.apk");
			if (file.exists())
			{
				// A package whose signatures differ from the installed app is not offered for
				// installation.
				if (!firmaCoincide(file))
					return "The downloaded file does not match the installed application";

				Intent promptInstall = new Intent(Intent.ACTION_VIEW);
				promptInstall.setDataAndType(Uri.fromFile(new File(Sistema.BD_PATH + "MangaOtaku.apk")), "application/vnd.android.package-archive");
				// NEW_TASK is needed because the activity is started from a background thread with
				// a context that may not belong to a task.
				promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(promptInstall);
				// Ends the process right after launching the installer, so onPostExecute does not
				// run on this path.
				System.exit(0);
			}
			return null;
		}

		/**
		 * Compares the archive's package name and signature array with the installed package's.
		 * Returns false when the archive cannot be parsed, has no signatures, or the installed
		 * package lookup fails. Arrays.equals compares element by element, so order matters.
		 */
		private boolean firmaCoincide(File apk)
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo descargado = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			if (descargado == null || descargado.signatures == null || descargado.signatures.length == 0)
				return false;
			try
			{
				PackageInfo instalado = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				return instalado.signatures != null
						&& instalado.packageName.equals(descargado.packageName)
						&& Arrays.equals(instalado.signatures, descargado.signatures);
			} catch (PackageManager.NameNotFoundException e)
			{
				return false;
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen is off; it is released in
			// onPostExecute.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
			// Requires mProgressDialog to have been set by getVersion before execute.
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);

			// The first update turns the bar from indeterminate into a 0 to 100 percentage.
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Releases the wake lock taken in onPreExecute whenever a result is delivered, whether
			// it is an error or a success.
			mWakeLock.release();
			mProgressDialog.dismiss();
			if (result != null)
				Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
		}
	}
}
