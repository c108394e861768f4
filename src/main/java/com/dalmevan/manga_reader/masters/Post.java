/*
 * Sends form-encoded POST requests with OkHttp and turns the response into text or a Gson
 * JsonArray. conectaPost appends the app_code, country, email, app_version and app_mode fields
 * when app_code is missing, sends the request, retries failures with a shared counter, and leaves
 * the open response stream in the is field. getServerData and getServerString call it and then
 * read that stream, so it must run before any read. The stream, respuesta, lastText and
 * errorConectando are instance state overwritten by each call, so one Post object serves one
 * request at a time.
 */
package com.dalmevan.manga_reader.masters;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.dalmevan.manga_reader.Application;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class Post {

	/**
	 * Response body stream from the last successful conectaPost; it stays open until a reader
	 * method consumes and closes it.
	 */
	private InputStream is = null;
	private String respuesta = "";
	private ArrayList<BasicNameValuePair> lastParametros;
	private String lastURL;
	/**
	 * Upper bound on retries: with the first attempt, conectaPost makes at most 4 tries per outer
	 * call.
	 */
	private final int MaxIntentos = 3;
	private int Intentos = 0;
	/**
	 * Full raw body read by getServerData, kept so the JSON can be parsed several times and
	 * returned by getData.
	 */
	String lastText = "";
	public boolean errorConectando = false;

    /**
     * Adds each pair to the builder in list order and returns the same builder, so callers can
     * chain build().
     */
    public static FormEncodingBuilder fill(FormEncodingBuilder builder, ArrayList<BasicNameValuePair> parametros) {
        for (BasicNameValuePair valor : parametros) {
            builder.add(valor.key,valor.value);
        }
        return builder;
    }

	/**
	 * A null parametros list sends nothing and leaves is unchanged. The caller's list is modified
	 * in place with the extra fields. Both failure paths log the exception and set errorConectando
	 * before retrying.
	 */
	public void conectaPost(ArrayList<BasicNameValuePair> parametros, String URL) {
		// Retries call this again with the counter above 0; only the first call resets it at the end
		boolean primerIntento = Intentos == 0;
		try {
			String debug = URL+"?";
			if (parametros != null) {
				// A retry gets the list back with these already added
				boolean conCodigo = false;
				for (BasicNameValuePair p : parametros) conCodigo |= "app_code".equals(p.key);
				if(!conCodigo) {
					parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
					// The country is fetched from the server once and cached in the static
					// Sistema.country, so later calls reuse it.
					if(Sistema.country == null || Sistema.country.equals("")){
						String app_mode = "";
						try {
							// app_mode becomes "0" only if the package lookup succeeds; otherwise
							// the query sends an empty value.
							Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
							app_mode = String.valueOf(0);
						} catch (Exception e){}
						Sistema.country = Sistema.getWebString(Sistema.source + "app_userCountry.php?app_mode=" + app_mode);
						try {
							Answers.getInstance().logCustom(new CustomEvent("Paises").putCustomAttribute("Pais", Sistema.country));
						} catch (Exception e) {}
					}
					parametros.add(new BasicNameValuePair("country", Sistema.country));
					// email is sent only when a user is signed in.
					if(Application.getInstance().getCurrentUser()!=null){parametros.add(new BasicNameValuePair("email", Application.getInstance().getCurrentUser().eMail));}
					try {
						PackageInfo  pInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
						parametros.add(new BasicNameValuePair("app_version", String.valueOf(pInfo.versionCode)));
					} catch (Exception e) {
						Sistema.c_ControlErrores.addToLog(e.toString());
					}
					try {
						Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
						parametros.add(new BasicNameValuePair("app_mode", String.valueOf(0)));
					} catch (Exception e) {
						Sistema.c_ControlErrores.addToLog(e.toString());
					}
				}
				// Only pairs at even indexes below size-1 are logged; for example, with 5 pairs
				// the debug string shows indexes 0 and 2.
				for (int i = 0; i < parametros.size() - 1; i+=2) {
					debug += parametros.get(i).key + "=" + parametros.get(i).value + "&";
				}
				debug += "debug=DEBUG";
				if(Sistema.isDebug) {
					Log.e("DEBUG", debug);
				}
				OkHttpClient client = new OkHttpClient();
				// Both timeouts are 300000 ms, which is five minutes per attempt.
				client.setConnectTimeout(300000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(300000L, TimeUnit.MILLISECONDS);
				FormEncodingBuilder builder = new FormEncodingBuilder();
                fill(builder,parametros);
				RequestBody formBody = builder.build();
				Request request = new Request.Builder().url(URL).post(formBody).build();

				Response response = client.newCall(request).execute();
				// A non-2xx status becomes an IOException, so the generic catch below logs it and
				// the retry check runs.
				if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

				is = response.body().byteStream();
			}
		} catch (SocketTimeoutException e) {
			Sistema.c_ControlErrores.addToLog(e.toString());
			if(!Sistema.checkIfURLExists(URL)) {
			}
			// The nested call can fail and recurse again. Because Intentos is shared, the check at
			// the end of this method sees the raised count and adds no extra attempts beyond the
			// limit.
			if(is == null && Intentos < MaxIntentos) {
				Intentos++;
				conectaPost(parametros, URL);
			}
			errorConectando = true;
	    } catch (Exception e) {
	    	Sistema.c_ControlErrores.addToLog(e.toString());
			errorConectando = true;
		}
		if(is == null && Intentos < MaxIntentos) {
			Intentos++;
			conectaPost(parametros, URL);
		}
		if (primerIntento) {
			Intentos = 0;
		}
	}
	
	/**
	 * Decodes is as ISO-8859-1 line by line and adds "\n" after each line, so the text ends with a
	 * newline. If is is null or reading fails, the error is logged and respuesta keeps its
	 * previous value.
	 */
	private void getRespuestaPost() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			this.respuesta = sb.toString();
		} catch (Exception e) {
			Log.e("MangaOtaku", e.toString());
		}
	}
	
	/**
	 * Takes a flat list of alternating key and value: ["id","5","page","2"] becomes id=5 and
	 * page=2. An odd-sized list throws IndexOutOfBoundsException on the last key.
	 */
	public JsonArray getServerData2(ArrayList<String> parametros, String URL) {
		ArrayList<BasicNameValuePair> parametrosBuenos = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < parametros.size(); i+=2) {
			parametrosBuenos.add(new BasicNameValuePair(parametros.get(i), parametros.get(i+1)));
		}
		return getServerData(parametrosBuenos, URL);
	}
	
	/**
	 * Because app_code is added here, conectaPost skips its own field block, so requests from this
	 * method carry no app_mode field. Returns null when no stream arrives or when the body parses
	 * to neither an array nor an object.
	 */
	public JsonArray getServerData(ArrayList<BasicNameValuePair> parametros, String URL){
		boolean conCodigo = false;
		for (BasicNameValuePair p : parametros) conCodigo |= "app_code".equals(p.key);
	 	if(!conCodigo) {
			parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
			if(Sistema.country == null || Sistema.country.equals("")){
				String app_mode = "";
				try {
					Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
					app_mode = String.valueOf(0);
				} catch (Exception e){}
				Sistema.country = Sistema.getWebString(Sistema.source + "app_userCountry.php?app_mode=" + app_mode);
				try {
					Answers.getInstance().logCustom(new CustomEvent("Paises").putCustomAttribute("Pais", Sistema.country));
				} catch (Exception e) {}
			}
			parametros.add(new BasicNameValuePair("country", Sistema.country));
			if(Application.getInstance().getCurrentUser()!=null){parametros.add(new BasicNameValuePair("email", Application.getInstance().getCurrentUser().eMail));}
			try {
				PackageInfo  pInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
				parametros.add(new BasicNameValuePair("app_version", String.valueOf(pInfo.versionCode)));
			} catch (Exception e) {
				Sistema.c_ControlErrores.addToLog(e.toString());
			}
		}
		
		JsonArray array = null;
		JsonParser parser;
		BufferedReader reader;
		// Marked as failed up front, and cleared only once a response stream exists.
		errorConectando = true;
		lastParametros = parametros;
		lastURL = URL;
		conectaPost(parametros, URL);
		lastText = "";
		if(is != null) {
			try {
				// This consumes the whole stream, so every parse below works on lastText rather
				// than on is.
				lastText = BuffToString(is);
			} catch (Exception e) {}
			try {
				parser = new JsonParser();
				reader = new BufferedReader(new InputStreamReader(is));
	
				JsonElement elemento;
				JsonReader jsonReader;
				errorConectando = false;
				// A strict parse is retried while it yields no array. If it still fails after 5
				// extra passes over the same text, the code falls through to the lenient reader.
				int intentos = 0;
				while (array == null) {
					// Set when the strict parse reports malformed JSON, to go straight to the lenient reader
					boolean usarLenient = false;
					try {
						elemento = parser.parse(lastText);
						if(elemento instanceof JsonArray)
						{
							 array  = elemento.getAsJsonArray();
						} else if(elemento instanceof JsonObject) {
							array = new JsonArray();
							Set<Map.Entry<String, JsonElement>> conjunto = elemento.getAsJsonObject().entrySet();
							Iterator it = conjunto.iterator();
							      JsonObject objeto = new JsonObject();
							      while ( it.hasNext()){
							    	  Map.Entry<String, JsonElement> elementMap = (Map.Entry<String, JsonElement>) it.next();
							    	  objeto.add(elementMap.getKey(), elementMap.getValue());
							      }
							      array.add(objeto);
						}
					} catch(JsonSyntaxException e) {
						try {
							// A syntax error whose message mentions Lenient, or that has a null
							// message, rethrows into the inner catch and sets usarLenient. Any
							// other syntax error is counted as a strict retry.
							if(e.getMessage().contains("Lenient")) {
								throw e;
							}
						} catch (Exception ex) {
							usarLenient = true;
						}
					} catch (Exception e) {}
					// After a successful strict parse this continue makes the while test see a
					// non-null array and leave the loop.
					if(!usarLenient) {
						intentos++;
						if(intentos <= 5) {
							continue;
						}
						try {
							throw new Exception("");
						} catch (Exception e) {}
					}
					try {
						// The stream was already read into lastText
						reader = new BufferedReader(new StringReader(lastText));
						jsonReader = new JsonReader(reader);
						jsonReader.setLenient(true);
	
						// parser.parse consumes the whole value, so the beginArray below normally
						// throws and the catch returns array without reaching the closes after the
						// loop.
						elemento = parser.parse(jsonReader);
						if(elemento instanceof JsonArray)
						{
							 array  = elemento.getAsJsonArray();
						} else if(elemento instanceof JsonObject) {
							array = new JsonArray();
							Set<Map.Entry<String, JsonElement>> conjunto = elemento.getAsJsonObject().entrySet();
							Iterator it = conjunto.iterator();
						      JsonObject objeto = new JsonObject();
						      while ( it.hasNext()){
						    	  Map.Entry<String, JsonElement> elementMap = (Map.Entry<String, JsonElement>) it.next();
						    	  objeto.add(elementMap.getKey(), elementMap.getValue());
						      }
						      array.add(objeto);
						}
						// Walks the remaining stream; the values read are discarded
						jsonReader.beginArray();
						while (jsonReader.hasNext()) {
							jsonReader.beginObject();
							while (jsonReader.hasNext()) {
								String nombre = jsonReader.nextName();
								switch (nombre) {
									case "especie":
										jsonReader.nextString();
										break;
									case "descripcion":
										jsonReader.nextString();
										break;
									case "imagen":
										jsonReader.nextString();
										break;
									default:
										jsonReader.skipValue();
										break;
								}
							}
							jsonReader.endObject();
						}
						jsonReader.endArray();
					} catch (Exception ex) {
						return array;
					}
					break;
				}
				// Each close is wrapped separately, so a failure closing reader still lets is be
				// closed.
				try {
					try {
						reader.close();
					} catch (IOException ex) {
	
					}
					try {
						is.close();
					} catch (IOException ex) {
					}
				} catch (Exception ex) {
				}
			} catch (Exception e) {
			}
		}
		return array;
	}
	
	/**
	 * Returns the text read by getRespuestaPost. If reading fails, the previous call's respuesta
	 * is returned.
	 */
	public String getServerString(ArrayList<BasicNameValuePair> parametros, String URL){
		conectaPost(parametros, URL);
		
		getRespuestaPost();
		
		return respuesta;
	}

    /**
     * Reads in 2048-char chunks with the platform default charset and does not close the stream.
     * An OutOfMemoryError while reading makes it return "".
     */
    public String BuffToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String result = "";
        char[] buff = new char[2048];

        StringBuilder response = new StringBuilder();
        try {
            int count;
            while((count = reader.read(buff)) != -1) {
                response.append(buff, 0, count);
            }
            result = response.toString();
        } catch (OutOfMemoryError er){}

        response.setLength(0);
        return result;
    }

	public String getData() {
		return lastText;
	}
}
