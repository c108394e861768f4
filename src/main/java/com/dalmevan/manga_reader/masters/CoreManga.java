/*
 * Represents one manga with its metadata and genre flags, and gathers the ways such entries are
 * produced: rows from the server's PHP scripts, info.txt folders under Sistema.rutaMangas, and ids
 * from the local fav table. Each server parser fills the same fields and then derives puntuacion,
 * AgeRating, generos, the last read chapter and the license fields. Several list queries return
 * null only when no data came back and the Post reports a connection error, so callers can tell a
 * failure from an empty page. The nested loader classes wrap these static queries for incremental
 * paging, and the comment section fetches threads, counts and likes, partly on background threads.
 * An instance loads its sources through SourcesTask or getSources into fuentes, and its chapters
 * through getCapitulos into each CoreSources, reporting progress to one weakly held
 * CapitulosNotification. serializar and deserializar keep a single manga in a fixed file through
 * the hand-ordered writeObject and readObject pair.
 */
package com.dalmevan.manga_reader.masters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.jalnenor.ISupportIncrementalLoading;
import com.jalnenor.MButton;
import com.jalnenor.Tools;
import com.core.database.c_Cursor;
import com.core.database.iBindable;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreManga implements Serializable
  {
  private static final int TO = 20;
  static NameGenerator nameGenerator = new NameGenerator();
  public MButton.OnClickListener onBorrarClick;

  /**
   * The Integer ids default to -1. equals treats -1 on both sides as "no id" and then compares
   * titles instead. writeObject unboxes all five, so none of them may be null when the manga is
   * serialized.
   */
  public Integer  ID                 = -1,
                  IDManga            = -1,
                  autorID            = -1,
                  idioma             = -1,
                  source             = -1;
  /**
   * Server rows store a score with two decimals here: PUNTUACION divided by VOTOS, or "0" when
   * there are no votes. Local folders store the folder's size text from
   * Sistema.getStringSizeLengthFile instead, so the field is not always numeric.
   */
  public String   puntuacion         = "0";
  /**
   * Read count taken from the LECTURAS column; local mangas keep 0.
   */
  public Integer  lecturas           = 0;
  /**
   * getCabecera chooses between cabecera1 and cabecera2. For local mangas cabecera1 and imagen
   * become "file:" paths built from info.txt. Sinopsis comes from info.txt or is filled lazily by
   * the instance getSinopsis.
   */
  public String   cabecera1          = "",
                  cabecera2          = "",
                  fecha              = "",
                  autor              = "",
                  titulo             = "",
                  Sinopsis           = "",
                  web                = "",
                  imagen             = "";
  public int[]    colorPredominante;
  /**
   * When true, sources and chapters come from the folder stored in web instead of the server.
   * SourcesTask and getSources then build a single LOCAL source, and getCapitulos lists the
   * folder's files.
   */
  public boolean  local              = false;
  /**
   * ultimoCapitulo comes from ULTIMOCAP. ultimoCapituloLeido is filled by the parsers from
   * getUltimoCapituloLeido and is not written by writeObject. Field initializers do not run when a
   * Serializable object is rebuilt, so after deserialization it is null.
   */
  public Float    ultimoCapitulo     = 0f,
                  ultimoCapituloLeido= 0f;
  public boolean  isListado          = false;
  /**
   * Nullable, unlike the other counters. It is written with writeObject rather than writeInt, so a
   * null value survives the round trip.
   */
  public Integer  sinLeer            = null;
  /**
   * Comma-separated, localized genre names built by getListaEstilos from the flags below.
   * similares and the AgeRating choice read the flags, not this text.
   */
  public String   generos            = "";
  /**
   * One flag per genre. Server rows set them from 0/1 columns with the same names, and local
   * folders set them from the estilos array of info.txt. The order here matches writeObject and
   * readObject, and those two must stay in step.
   */
  public boolean  ACTION             = false,
                  ADULT              = false,
                  ADVENTURE          = false,
                  COMEDY             = false,
                  DOUJINSHI          = false,
                  DRAMA              = false,
                  ECCHI              = false,
                  FANTASY            = false,
                  GENDER_BENDER      = false,
                  HAREM              = false,
                  HISTORICAL         = false,
                  HORROR             = false,
                  JOSEI              = false,
                  MARTIAL_ARTS       = false,
                  MATURE             = false,
                  MECHA              = false,
                  MYSTERY            = false,
                  ONE_SHOT           = false,
                  PSYCHOLOGICAL      = false,
                  ROMANCE            = false,
                  SCHOOL_LIFE        = false,
                  SCI_FI             = false,
                  SEINEN             = false,
                  SHOUJO             = false,
                  SHOUJO_AI          = false,
                  SHOUNEN            = false,
                  SHOUNEN_AI         = false,
                  SLICE_OF_LIFE      = false,
                  SMUT               = false,
                  SPORTS             = false,
                  SUPERNATURAL       = false,
                  TRAGEDY            = false,
                  MANHWA             = false,
                  YAOI               = false,
                  YURI               = false;
  /**
   * PG, PG13 o NC17 segun los generos del manga
   */
  public String    AgeRating         = "PG";

  /**
   * Prepended with no space when a server row is rated NC17, so a title "Abc" becomes "(+17)Abc".
   * toString and getLocalPath therefore include the prefix.
   */
  public static final String Adult_Prefix   = "(+17)";

  /**
   * Current source list. The constructor seeds it with one blank CoreSources, and SourcesTask,
   * getSources or setFuentes each replace it whole. It is the only collection that writeObject
   * stores as an object graph.
   */
  protected ArrayList<CoreSources> fuentes   = new ArrayList<CoreSources>();

  /** Tarea que obtiene las fuentes del manga y las ordena por el idioma preferente*/
  public Callable<ArrayList<CoreSources>> getSourcesTask = new SourcesTask();
  /**
   * An inner, non-static class, so call() can read the enclosing manga's ID, idioma, web and local
   * and assign its fuentes. A local manga gets one LOCAL source. A remote one gets the parsed list
   * in preferred-language order. A failure while building the request or parsing returns the
   * sources read so far. An exception that escapes past that returns null.
   */
  private class SourcesTask implements Callable<ArrayList<CoreSources>>
    {
    /**
     * Runs on whatever thread executes the task. Off the main looper it lowers the current thread
     * to minimum priority first, and nothing here restores that priority after the call returns.
     */
    @Override
    public ArrayList<CoreSources> call()
        throws Exception
      {
      // Fuera del hilo principal se baja la prioridad del hilo
      if(Looper.getMainLooper()!=Looper.myLooper())
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      try
        {
        ArrayList<CoreSources> result = new ArrayList<CoreSources>();
        // Local mangas never contact the server. fuentes is assigned before returning, so
        // getFuentes sees the same list the task returned.
        if(local)
          {
          // The local source reuses the manga's own ID, folder path and language, with
          // CoreSources.LOCAL as its source id and empty chapter and Segura texts.
          CoreSources dato = new CoreSources();
          dato.MangaID = ID;
          dato.Web = web;
          dato.ID = CoreSources.LOCAL;
          dato.UltimoCapitulo = "";
          dato.Segura = "";
          dato.Idioma = idioma;
          dato.mangaPadre = CoreManga.this;
          // Named from R.string.collection in the current locale. The local source built by
          // getSources gets no name.
          dato.Name = Application.getContext().getString(R.string.collection);
          result.add(dato);
          fuentes = result;
          return result;
          }
        try
          {
          // user_id is sent empty when no one is signed in. The alarm icons below then come from
          // the local notif_capitulos table instead of the server's NOTIFICACION column.
          ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
          parametros.add(new BasicNameValuePair("id", ID.toString()));
          parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
          if(Application.getInstance().getCurrentUser()!=null)
            parametros.add(new BasicNameValuePair("user_id", Application.getInstance().getCurrentUser()._id.toString()));
          else
            parametros.add(new BasicNameValuePair("user_id", ""));
          Post post = new Post();
          // Every request in this class appends a script name to Sistema.source, so changing that
          // base changes every endpoint at once.
          String php = Sistema.source + "app_getSourcesOfManga.php";
          JsonArray datos = null;
          int intentos = 0;
          // Repeats the request while the answer is null or empty. intentos counts calls, so at
          // most four requests are made. After the fourth call intentos is 4, the log line is
          // written and the loop ends, whatever that call returned.
          while(datos==null||datos.size()==0)
            {
            datos = post.getServerData(parametros, php);
            intentos++;
            if(intentos>3)
              {
              Sistema.c_ControlErrores.addToLog("Se ha intentado obtener el numero maximo de fuentes");
              break;
              }
            }
          Sistema.tryStartDebug(post, "app_getSourcesOfManga.txt");
          // datos can still be null or empty here. In both cases nothing is added, and an empty
          // list ends up in fuentes.
          if (datos != null)
            {
            int size = datos.size();
            for(int i = 0;i<size;i++)
              {
              // A missing column makes get return Java null and the getAs call throw. That jumps
              // to the inner catch, which returns the sources parsed before that row.
              JsonObject json_data = datos.get(i).getAsJsonObject();
              CoreSources dato = new CoreSources();
              // MangaID comes from the row's ID column. It keys the notif_capitulos lookup below
              // and, later, the chapter request in getCapitulos.
              dato.MangaID = json_data.get("ID").getAsInt();
              dato.Web = json_data.get("WEB").getAsString();
              dato.ID = json_data.get("FUENTE").getAsInt();
              dato.UltimoCapitulo = json_data.get("ULTIMOCAPITULO").getAsString();
              dato.Segura = json_data.get("SEGURA").getAsString();
              dato.Idioma = json_data.get("IDIOMA").getAsInt();
              dato.Name = json_data.get("NAME").getAsString();
              dato.IMG = json_data.get("IMG").getAsString();
              dato.mangaPadre = CoreManga.this;
              if(Application.getInstance().getCurrentUser()!=null)
                {
                // JsonElement.toString() of a JSON null is the text "null". A null NOTIFICACION
                // shows the alarm icon, and any other value shows no_alarm.
                if("null".equals(json_data.get("NOTIFICACION").toString()))
                  dato.drawableAdded = R.drawable.alarm;
                else
                  dato.drawableAdded = R.drawable.no_alarm;
                }
              else
                {
                // Signed-out subscriptions live in the local notif_capitulos table. An existing
                // row for this MangaID shows no_alarm, so both branches show no_alarm for a
                // recorded subscription and alarm when there is none.
                if(c_ConexionesBD.getInstance().alMenosUnRegistro("notif_capitulos", "where mangadataid="+dato.MangaID))
                  dato.drawableAdded = R.drawable.no_alarm;
                else
                  dato.drawableAdded = R.drawable.alarm;
                }
              result.add(dato);
              }
            }

          //Reordeno por defecto por idioma preferente.
          int size = result.size();
          // Each source in Sistema.idioma is inserted at index 0 and the others are appended, so
          // preferred sources come first in reverse arrival order. Example: arrivals A(es), B(en),
          // C(es) with es preferred give [A], then [A,B], then [C,A,B].
          ArrayList<CoreSources> resultOrdenadoIdioma = new ArrayList<CoreSources>();
          for(int i = 0;i<size;i++)
            {
            if(result.get(i).Idioma== Sistema.idioma)
              resultOrdenadoIdioma.add(0,result.get(i));
            else
              resultOrdenadoIdioma.add(result.get(i));
            }

          // Renombra las fuentes como "Server N", numeradas por idioma
          if(Sistema.stupidVariable&&resultOrdenadoIdioma.size()>0)
            {
            // Numbering starts at 1 and restarts whenever an entry's language differs from the
            // previous entry's. Example: [C(es), A(es), B(en), D(en)] become Server 1, Server 2,
            // Server 1, Server 2. A language that reappears after another one starts again at 1.
            int lastIdioma = resultOrdenadoIdioma.get(0).Idioma;
            int indice=1;
            for(int i = 0;i<size;i++)
              {
              if(lastIdioma==resultOrdenadoIdioma.get(i).Idioma)
                {
                resultOrdenadoIdioma.get(i).Name="Server "+indice;
                indice++;
                }
              else
                {
                indice=1;
                resultOrdenadoIdioma.get(i).Name="Server "+indice;
                lastIdioma=resultOrdenadoIdioma.get(i).Idioma;
                }
              }
            }

          // fuentes is stored only on this path. The catch below returns the unordered list
          // without touching fuentes, so getFuentes can still hold the previous list.
          fuentes = resultOrdenadoIdioma;
          // If the thread is interrupted, this sleep throws. The inner catch then returns the
          // unordered list while fuentes already holds the ordered one. The throw clears the
          // interrupt flag, so the sleep in the catch normally completes.
          Thread.sleep(1);
          return resultOrdenadoIdioma;
          }
        catch (Exception e)
          {
          Thread.sleep(1);
          return result;
          }
        }
      catch (InterruptedException e)
        {
        e.printStackTrace();
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }
      // Reached only through the outer catches, so whoever runs getSourcesTask must handle a null
      // list.
      return null;
      }
    };

  /** Constructor de la clase*/
  public CoreManga()
    {
    super();
    // Seeds fuentes with one blank source, so getFuentes is not empty on a fresh instance. Every
    // parser below creates its results through this constructor and therefore starts from this
    // list.
    fuentes.add(new CoreSources());
    }
  CoreSources temp;
  public void setFuentes(ArrayList<CoreSources> dato)     {fuentes=dato;}
  public ArrayList<CoreSources> getFuentes()              {return fuentes;}

  /**
   * Null counts as not licensed, as does the empty string. The null case matters because
   * LICENCIADOR is not restored by readObject.
   */
  public boolean isLicenciado(){return LICENCIADOR!=null&&!"".equals(LICENCIADOR);}
  /**
   * Copied from the LICENCIADOR and LICENCIAWEB columns when they are not JSON null, or given
   * fixed values when Sistema.country is JP or KR. isLicenciado and openLicenciaWeb read them.
   */
  public String LICENCIADOR     = "",
                WEBLICENCIADOR  = "";
  /**
   * Static, and it reads the manga from Application.getMangaActual() rather than from an instance.
   * FLAG_ACTIVITY_NEW_TASK is needed because the intent starts from the application context, not
   * from an Activity. Any failure, such as no current manga or no app able to show the URI, is
   * swallowed and nothing opens.
   */
  public static void openLicenciaWeb()
    {
    try
      {
      String url = Application.getInstance().getMangaActual().WEBLICENCIADOR;
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.setData(Uri.parse(url));
      Application.getContext().startActivity(i);
      }catch (Exception e)
      {
      }
    }


  //SERIALIZAR
  private static final long serialVersionUID = 7731134232691916830L;

  /**
   * ObjectInputStream calls this instead of reading fields by default. It must read exactly the
   * sequence writeObject wrote, type by type, or every later read gets misaligned data. Fields not
   * read here (LICENCIADOR, WEBLICENCIADOR, AgeRating, ultimoCapituloLeido, colorPredominante,
   * favorito, the listeners and tCapitulos) stay null or zero, because initializers do not run
   * during deserialization.
   */
  private void readObject(java.io.ObjectInputStream stream)
      throws IOException, ClassNotFoundException
    {
    // getSourcesTask is not in the stream and would otherwise be null after deserialization. A new
    // task bound to this instance is therefore created before anything else.
    getSourcesTask = new SourcesTask();
    // readInt results are boxed back into the Integer fields. The reads follow writeObject's order
    // one for one.
    ID = stream.readInt();
    IDManga = stream.readInt();
    autorID = stream.readInt();
    idioma = stream.readInt();
    source = stream.readInt();
    puntuacion = (String) stream.readObject();
    lecturas = stream.readInt();
    cabecera1 = (String) stream.readObject();
    cabecera2 = (String) stream.readObject();
    fecha = (String) stream.readObject();
    autor = (String) stream.readObject();
    titulo = (String) stream.readObject();
    Sinopsis = (String) stream.readObject();
    web = (String) stream.readObject();
    imagen = (String) stream.readObject();
    // Mirrors the guarded write of fuentes. A failure is only printed, and fuentes then stays
    // null, since its initializer did not run.
    try{fuentes=(ArrayList<CoreSources>)stream.readObject();}catch (Exception e){e.printStackTrace();}
    local = stream.readBoolean();
    ultimoCapitulo = stream.readFloat();
    isListado = stream.readBoolean();
    // Read as an object, so a null sinLeer comes back as null.
    sinLeer = (Integer) stream.readObject();
    generos = (String) stream.readObject();
    ACTION = stream.readBoolean();
    ADULT = stream.readBoolean();
    ADVENTURE = stream.readBoolean();
    COMEDY = stream.readBoolean();
    DOUJINSHI = stream.readBoolean();
    DRAMA = stream.readBoolean();
    ECCHI = stream.readBoolean();
    FANTASY = stream.readBoolean();
    GENDER_BENDER = stream.readBoolean();
    HAREM = stream.readBoolean();
    HISTORICAL = stream.readBoolean();
    HORROR = stream.readBoolean();
    JOSEI = stream.readBoolean();
    MARTIAL_ARTS = stream.readBoolean();
    MATURE = stream.readBoolean();
    MECHA = stream.readBoolean();
    MYSTERY = stream.readBoolean();
    ONE_SHOT = stream.readBoolean();
    PSYCHOLOGICAL = stream.readBoolean();
    ROMANCE = stream.readBoolean();
    SCHOOL_LIFE = stream.readBoolean();
    SCI_FI = stream.readBoolean();
    SEINEN = stream.readBoolean();
    SHOUJO = stream.readBoolean();
    SHOUJO_AI = stream.readBoolean();
    SHOUNEN = stream.readBoolean();
    SHOUNEN_AI = stream.readBoolean();
    SLICE_OF_LIFE = stream.readBoolean();
    SMUT = stream.readBoolean();
    SPORTS = stream.readBoolean();
    SUPERNATURAL = stream.readBoolean();
    TRAGEDY = stream.readBoolean();
    MANHWA = stream.readBoolean();
    YAOI = stream.readBoolean();
    YURI = stream.readBoolean();
    }
  /**
   * Writes a fixed sequence that readObject replays. Adding, removing or reordering a field means
   * changing both methods together. A file written with the old sequence cannot be read by the new
   * one, even though serialVersionUID stays the same.
   */
  private void writeObject(java.io.ObjectOutputStream stream)
      throws IOException
    {
    // writeInt unboxes the Integer, so a null ID throws NullPointerException, and serializar
    // catches only IOException.
    stream.writeInt(ID);
    stream.writeInt(IDManga);
    stream.writeInt(autorID);
    stream.writeInt(idioma);
    stream.writeInt(source);
    stream.writeObject(puntuacion);
    stream.writeInt(lecturas);
    stream.writeObject(cabecera1);
    stream.writeObject(cabecera2);
    stream.writeObject(fecha);
    stream.writeObject(autor);
    stream.writeObject(titulo);
    stream.writeObject(Sinopsis);
    stream.writeObject(web);
    stream.writeObject(imagen);
    // fuentes is written as an object graph, so every CoreSources in it and what it references
    // must be serializable. A failure here is only printed and the remaining fields are still
    // written.
    try{stream.writeObject(fuentes);}catch (Exception e){e.printStackTrace();}
    stream.writeBoolean(local);
    stream.writeFloat(ultimoCapitulo);
    stream.writeBoolean(isListado);
    stream.writeObject(sinLeer);
    stream.writeObject(generos);
    stream.writeBoolean(ACTION);
    stream.writeBoolean(ADULT);
    stream.writeBoolean(ADVENTURE);
    stream.writeBoolean(COMEDY);
    stream.writeBoolean(DOUJINSHI);
    stream.writeBoolean(DRAMA);
    stream.writeBoolean(ECCHI);
    stream.writeBoolean(FANTASY);
    stream.writeBoolean(GENDER_BENDER);
    stream.writeBoolean(HAREM);
    stream.writeBoolean(HISTORICAL);
    stream.writeBoolean(HORROR);
    stream.writeBoolean(JOSEI);
    stream.writeBoolean(MARTIAL_ARTS);
    stream.writeBoolean(MATURE);
    stream.writeBoolean(MECHA);
    stream.writeBoolean(MYSTERY);
    stream.writeBoolean(ONE_SHOT);
    stream.writeBoolean(PSYCHOLOGICAL);
    stream.writeBoolean(ROMANCE);
    stream.writeBoolean(SCHOOL_LIFE);
    stream.writeBoolean(SCI_FI);
    stream.writeBoolean(SEINEN);
    stream.writeBoolean(SHOUJO);
    stream.writeBoolean(SHOUJO_AI);
    stream.writeBoolean(SHOUNEN);
    stream.writeBoolean(SHOUNEN_AI);
    stream.writeBoolean(SLICE_OF_LIFE);
    stream.writeBoolean(SMUT);
    stream.writeBoolean(SPORTS);
    stream.writeBoolean(SUPERNATURAL);
    stream.writeBoolean(TRAGEDY);
    stream.writeBoolean(MANHWA);
    stream.writeBoolean(YAOI);
    stream.writeBoolean(YURI);
    }
  //SERIALIZAR

//***************************************FAVORITOS METHODS*****************************************************
  Boolean favorito = null;
  /**
   * Delegates to the static form so both forms share the same cache check.
   */
  public boolean isFavorito(){return isFavorito(this);}
  /**
   * Uses favorito when it has been set and otherwise asks coreFavoritos on every call. The answer
   * is not stored back into favorito here. dato must not be null.
   */
  public static boolean isFavorito(CoreManga dato)
    {
    boolean result;
    if(dato.favorito==null)
      {
      result = coreFavoritos.isFavorito(dato);
      }
    else
      {
      result = dato.favorito;
      }
    return result;
    }
//***************************************FAVORITOS METHODS*****************************************************

  public String getListaEstilos(String languaje)
    {
    // Builds the localized genre list from a separate Resources whose configuration uses the
    // requested language, reading each set flag's string in flag order. A null languaje means the
    // device's default language, which is what every caller in this class passes.
    CoreManga temp = this;
    String sDefLocal = Locale.getDefault().getLanguage();

    String language = languaje;
    if(language==null)
      language=sDefLocal;

    // conf is the configuration object taken from the application resources. Its locale is changed
    // here and set back to the default language at the end of the method.
    Configuration conf = Application.getContext().getResources().getConfiguration();
    conf.locale = new Locale(language);
    DisplayMetrics metrics = Application.getContext().getResources().getDisplayMetrics();
    // A new Resources over the same assets and metrics resolves strings in the chosen language
    // without reconfiguring the application's own Resources instance.
    Resources lResources = new Resources(Application.getContext().getAssets(), metrics, conf);

    StringBuilder sb = new StringBuilder();

    // Each set flag adds its localized name followed by ", ", in declaration order; the trailing
    // separator is cut below.
    if(temp.ACTION)sb.append(lResources.getString(R.string.ACTION)).append(", ");
    if(temp.ADULT)sb.append(lResources.getString(R.string.ADULT)).append(", ");
    if(temp.ADVENTURE)sb.append(lResources.getString(R.string.ADVENTURE)).append(", ");
    if(temp.COMEDY)sb.append(lResources.getString(R.string.COMEDY)).append(", ");
    if(temp.DOUJINSHI)sb.append(lResources.getString(R.string.DOUJINSHI)).append(", ");
    if(temp.DRAMA)sb.append(lResources.getString(R.string.DRAMA)).append(", ");
    if(temp.ECCHI)sb.append(lResources.getString(R.string.ECCHI)).append(", ");
    if(temp.FANTASY)sb.append(lResources.getString(R.string.FANTASY)).append(", ");
    if(temp.GENDER_BENDER)sb.append(lResources.getString(R.string.GENDER_BENDER)).append(", ");
    if(temp.HAREM)sb.append(lResources.getString(R.string.HAREM)).append(", ");
    if(temp.HISTORICAL)sb.append(lResources.getString(R.string.HISTORICAL)).append(", ");
    if(temp.HORROR)sb.append(lResources.getString(R.string.HORROR)).append(", ");
    if(temp.JOSEI)sb.append(lResources.getString(R.string.JOSEI)).append(", ");
    if(temp.MARTIAL_ARTS)sb.append(lResources.getString(R.string.MARTIAL_ARTS)).append(", ");
    if(temp.MATURE)sb.append(lResources.getString(R.string.MATURE)).append(", ");
    if(temp.MECHA)sb.append(lResources.getString(R.string.MECHA)).append(", ");
    if(temp.MYSTERY)sb.append(lResources.getString(R.string.MYSTERY)).append(", ");
    if(temp.ONE_SHOT)sb.append(lResources.getString(R.string.ONE_SHOT)).append(", ");
    if(temp.PSYCHOLOGICAL)sb.append(lResources.getString(R.string.PSYCHOLOGICAL)).append(", ");
    if(temp.ROMANCE)sb.append(lResources.getString(R.string.ROMANCE)).append(", ");
    if(temp.SCHOOL_LIFE)sb.append(lResources.getString(R.string.SCHOOL_LIFE)).append(", ");
    if(temp.SCI_FI)sb.append(lResources.getString(R.string.SCI_FI)).append(", ");
    if(temp.SEINEN)sb.append(lResources.getString(R.string.SEINEN)).append(", ");
    if(temp.SHOUJO)sb.append(lResources.getString(R.string.SHOUJO)).append(", ");
    if(temp.SHOUJO_AI)sb.append(lResources.getString(R.string.SHOUJO_AI)).append(", ");
    if(temp.SHOUNEN)sb.append(lResources.getString(R.string.SHOUNEN)).append(", ");
    if(temp.SHOUNEN_AI)sb.append(lResources.getString(R.string.SHOUNEN_AI)).append(", ");
    if(temp.SLICE_OF_LIFE)sb.append(lResources.getString(R.string.SLICE_OF_LIFE)).append(", ");
    if(temp.SMUT)sb.append(lResources.getString(R.string.SMUT)).append(", ");
    if(temp.SPORTS)sb.append(lResources.getString(R.string.SPORTS)).append(", ");
    if(temp.SUPERNATURAL)sb.append(lResources.getString(R.string.SUPERNATURAL)).append(", ");
    if(temp.TRAGEDY)sb.append(lResources.getString(R.string.TRAGEDY)).append(", ");
    if(temp.MANHWA)sb.append(lResources.getString(R.string.MANHWA)).append(", ");
    if(temp.YAOI)sb.append(lResources.getString(R.string.YAOI)).append(", ");
    if(temp.YURI)sb.append(lResources.getString(R.string.YURI)).append(", ");

    String result = sb.toString();
    // Cuts at the last comma, removing the final ", ". Example: "Action, Drama, " becomes "Action,
    // Drama". With no flag set the string is empty, index is -1 and the result stays "".
    int index = result.lastIndexOf(",");
    if(index>-1)
      result = result.substring(0, index).trim();

    // Sets the configuration's locale back to the default language captured at the start, undoing
    // the change made above before returning.
    conf = Application.getContext().getResources().getConfiguration();
    conf.locale = new Locale(sDefLocal);
    metrics = Application.getContext().getResources().getDisplayMetrics();
    lResources = new Resources(Application.getContext().getAssets(), metrics, conf);

    return result;
    }

  /**
   * Asks app_getSimilares.php for mangas that share up to three of dato's genres, excluding dato
   * itself, paged by from and to. It returns null only when no data came back and the Post reports
   * a connection error. It returns an empty list when no data came back without that error. When a
   * row fails to parse it returns the mangas parsed so far.
   */
  public static ArrayList<CoreManga> similares(CoreManga dato, Integer idioma, Integer from, Integer to)
    {
    ArrayList<CoreManga> result = new ArrayList<CoreManga>();
    try{
      int generoCantidadMinimo = 0;
      CoreManga actual = dato;
      StringBuilder sb = new StringBuilder();
      // Each set flag appends " AND NAME = 1 " in flag order. The string exists only to be split
      // into individual conditions below.
      if(actual.ACTION&&generoCantidadMinimo<3){sb.append(" AND ACTION = 1 ");}
      if(actual.ADULT&&generoCantidadMinimo<3){sb.append(" AND ADULT = 1 ");}
      if(actual.ADVENTURE&&generoCantidadMinimo<3){sb.append(" AND ADVENTURE = 1 ");}
      if(actual.COMEDY&&generoCantidadMinimo<3){sb.append(" AND COMEDY = 1 ");}
      if(actual.DOUJINSHI&&generoCantidadMinimo<3){sb.append(" AND DOUJINSHI = 1 ");}
      if(actual.DRAMA&&generoCantidadMinimo<3){sb.append(" AND DRAMA = 1 ");}
      if(actual.ECCHI&&generoCantidadMinimo<3){sb.append(" AND ECCHI = 1 ");}
      if(actual.FANTASY&&generoCantidadMinimo<3){sb.append(" AND FANTASY = 1 ");}
      if(actual.GENDER_BENDER&&generoCantidadMinimo<3){sb.append(" AND GENDER_BENDER = 1 ");}
      if(actual.HAREM&&generoCantidadMinimo<3){sb.append(" AND HAREM = 1 ");}
      if(actual.HISTORICAL&&generoCantidadMinimo<3){sb.append(" AND HISTORICAL = 1 ");}
      if(actual.HORROR&&generoCantidadMinimo<3){sb.append(" AND HORROR = 1 ");}
      if(actual.JOSEI&&generoCantidadMinimo<3){sb.append(" AND JOSEI = 1 ");}
      if(actual.MARTIAL_ARTS&&generoCantidadMinimo<3){sb.append(" AND MARTIAL_ARTS = 1 ");}
      if(actual.MATURE&&generoCantidadMinimo<3){sb.append(" AND MATURE = 1 ");}
      if(actual.MECHA&&generoCantidadMinimo<3){sb.append(" AND MECHA = 1 ");}
      if(actual.MYSTERY&&generoCantidadMinimo<3){sb.append(" AND MYSTERY = 1 ");}
      if(actual.ONE_SHOT&&generoCantidadMinimo<3){sb.append(" AND ONE_SHOT = 1 ");}
      if(actual.PSYCHOLOGICAL&&generoCantidadMinimo<3){sb.append(" AND PSYCHOLOGICAL = 1 ");}
      if(actual.ROMANCE&&generoCantidadMinimo<3){sb.append(" AND ROMANCE = 1 ");}
      if(actual.SCHOOL_LIFE&&generoCantidadMinimo<3){sb.append(" AND SCHOOL_LIFE = 1 ");}
      if(actual.SCI_FI&&generoCantidadMinimo<3){sb.append(" AND SCI_FI = 1 ");}
      if(actual.SEINEN&&generoCantidadMinimo<3){sb.append(" AND SEINEN = 1 ");}
      if(actual.SHOUJO&&generoCantidadMinimo<3){sb.append(" AND SHOUJO = 1 ");}
      if(actual.SHOUJO_AI&&generoCantidadMinimo<3){sb.append(" AND SHOUJO_AI = 1 ");}
      if(actual.SHOUNEN&&generoCantidadMinimo<3){sb.append(" AND SHOUNEN = 1 ");}
      if(actual.SHOUNEN_AI&&generoCantidadMinimo<3){sb.append(" AND SHOUNEN_AI = 1 ");}
      if(actual.SLICE_OF_LIFE&&generoCantidadMinimo<3){sb.append(" AND SLICE_OF_LIFE = 1 ");}
      if(actual.SMUT&&generoCantidadMinimo<3){sb.append(" AND SMUT = 1 ");}
      if(actual.SPORTS&&generoCantidadMinimo<3){sb.append(" AND SPORTS = 1 ");}
      if(actual.SUPERNATURAL&&generoCantidadMinimo<3){sb.append(" AND SUPERNATURAL = 1 ");}
      if(actual.TRAGEDY&&generoCantidadMinimo<3){sb.append(" AND TRAGEDY = 1 ");}
      if(actual.MANHWA&&generoCantidadMinimo<3){sb.append(" AND MANHWA = 1 ");}
      if(actual.YAOI&&generoCantidadMinimo<3){sb.append(" AND YAOI = 1 ");}
      if(actual.YURI&&generoCantidadMinimo<3){sb.append(" AND YURI = 1 ");}

      String cadena = sb.toString();
      // Splitting on " AND " leaves an empty first element, so the conditions are opciones[1]
      // onward. Example: " AND ACTION = 1  AND DRAMA = 1 " splits into "", "ACTION = 1 " and
      // "DRAMA = 1 ". With no genre set, opciones is [""] and no condition is added.
      String []opciones = cadena.split(" AND ");
      ArrayList<String> generoSimilar = new ArrayList<String>();

      //se cogen como mucho 3 generos, al azar si hay mas
      if(opciones.length-1<=3)
        {
        // With three or fewer genres, every condition is used in flag order.
        for(int i=1;i<opciones.length;i++)
          generoSimilar.add(opciones[i]);
        }
      else
        {
        // With more than three, three distinct conditions are drawn, redrawing any index already
        // picked. Each genre appears once in opciones, so at least four distinct choices exist and
        // the do-while ends.
        for(int i=1;i<4;i++)
          {
          int index = 0;
          do
            {
            index=Tools.OS.getRandom(1, opciones.length-1);
            }
          while(generoSimilar.contains(opciones[index]));
          generoSimilar.add(opciones[index]);
          }
        }

      // Example for ID 42 with ACTION and DRAMA: " AND MANGAS.ID != 42 AND ACTION = 1  AND DRAMA =
      // 1 ". The fragment is sent as the where parameter for the server script to apply.
      String where = " AND MANGAS.ID != "+dato.ID;
      for(int i=0;i<generoSimilar.size();i++)
        where+=" AND "+generoSimilar.get(i);

      ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
      parametros.add(new BasicNameValuePair("where", where));
      parametros.add(new BasicNameValuePair("from", from.toString()));
      parametros.add(new BasicNameValuePair("to", to.toString()));
      parametros.add(new BasicNameValuePair("idioma", idioma.toString()));

      Post post = new Post();
      String php = Sistema.source + "app_getSimilares.php";
      // A single request with no retries, unlike the source and chapter loaders.
      JsonArray datos = post.getServerData(parametros, php);

      Sistema.tryStartDebug(post, "app_getSimilares.txt");

      if (datos != null)
        {
        int size = datos.size();
        for (int i=0;i<size;i++)
          {
          JsonObject json_data = datos.get(i).getAsJsonObject();
          CoreManga Dato = new CoreManga();
          Dato.titulo = json_data.get("TITULIN").getAsString();
          Dato.imagen = json_data.get("IMG").getAsString();
          Dato.ID = json_data.get("ID").getAsInt();
          int votos = json_data.get("VOTOS").getAsInt();
          // VOTOS 0 gives "0" and avoids dividing by zero. Otherwise the PUNTUACION total is
          // divided by the vote count: 47 over 10 gives 4.7, formatted as "4.70". String.format
          // uses the default locale, so the separator can be a comma, as in "4,70".
          if(votos==0)
            {
            Dato.puntuacion = "0";
            }
          else
            {
            float temp = (float) json_data.get("PUNTUACION").getAsDouble() / votos;
            Dato.puntuacion = String.format("%.2f", temp);
            }
          Dato.lecturas = json_data.get("LECTURAS").getAsInt();
          Dato.fecha = json_data.get("FECHA").getAsString();
          Dato.autorID = json_data.get("AUTOR").getAsInt();
          Dato.autor = json_data.get("NOMBREAUTOR").getAsString();
          // Here the language comes from the row's IDIOMA column. The top-100 and search queries
          // stamp the idioma argument instead.
          Dato.idioma = json_data.get("IDIOMA").getAsInt();
          Dato.cabecera1 = json_data.get("CABECERA1").getAsString();
          Dato.cabecera2 = json_data.get("CABECERA2").getAsString();
          Dato.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();
          // A flag is true only for the value 1. Any other integer gives false, and a missing
          // column throws and ends the parse.
          Dato.ACTION = json_data.get("ACTION").getAsInt()==1?true:false;
          Dato.ADULT = json_data.get("ADULT").getAsInt()==1?true:false;
          Dato.ADVENTURE = json_data.get("ADVENTURE").getAsInt()==1?true:false;
          Dato.COMEDY = json_data.get("COMEDY").getAsInt()==1?true:false;
          Dato.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt()==1?true:false;
          Dato.DRAMA = json_data.get("DRAMA").getAsInt()==1?true:false;
          Dato.ECCHI = json_data.get("ECCHI").getAsInt()==1?true:false;
          Dato.FANTASY = json_data.get("FANTASY").getAsInt()==1?true:false;
          Dato.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt()==1?true:false;
          Dato.HAREM = json_data.get("HAREM").getAsInt()==1?true:false;
          Dato.HISTORICAL = json_data.get("HISTORICAL").getAsInt()==1?true:false;
          Dato.HORROR = json_data.get("HORROR").getAsInt()==1?true:false;
          Dato.JOSEI = json_data.get("JOSEI").getAsInt()==1?true:false;
          Dato.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt()==1?true:false;
          Dato.MATURE = json_data.get("MATURE").getAsInt()==1?true:false;
          Dato.MECHA = json_data.get("MECHA").getAsInt()==1?true:false;
          Dato.MYSTERY = json_data.get("MYSTERY").getAsInt()==1?true:false;
          Dato.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt()==1?true:false;
          Dato.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt()==1?true:false;
          Dato.ROMANCE = json_data.get("ROMANCE").getAsInt()==1?true:false;
          Dato.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt()==1?true:false;
          Dato.SCI_FI = json_data.get("SCI_FI").getAsInt()==1?true:false;
          Dato.SEINEN = json_data.get("SEINEN").getAsInt()==1?true:false;
          Dato.SHOUJO = json_data.get("SHOUJO").getAsInt()==1?true:false;
          Dato.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt()==1?true:false;
          Dato.SHOUNEN = json_data.get("SHOUNEN").getAsInt()==1?true:false;
          Dato.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt()==1?true:false;
          Dato.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt()==1?true:false;
          Dato.SMUT = json_data.get("SMUT").getAsInt()==1?true:false;
          Dato.SPORTS = json_data.get("SPORTS").getAsInt()==1?true:false;
          Dato.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt()==1?true:false;
          Dato.TRAGEDY = json_data.get("TRAGEDY").getAsInt()==1?true:false;
          Dato.MANHWA = json_data.get("MANHWA").getAsInt()==1?true:false;
          Dato.YAOI = json_data.get("YAOI").getAsInt()==1?true:false;
          Dato.YURI = json_data.get("YURI").getAsInt()==1?true:false;
          // NC17 takes precedence and adds Adult_Prefix to the title. PG13 applies when none of
          // the NC17 genres is set but one from the second list is. Every other combination is PG.
          // Examples: DRAMA with YURI gives NC17, DRAMA with COMEDY gives PG13, COMEDY alone gives
          // PG.
          if(Dato.MATURE||Dato.ADULT||Dato.ECCHI||Dato.YAOI||Dato.YURI)
            {
            Dato.AgeRating = "NC17";
            Dato.titulo = Adult_Prefix + Dato.titulo;
            }
          else if(Dato.ACTION||Dato.GENDER_BENDER||Dato.HAREM||Dato.DRAMA||Dato.HORROR||Dato.JOSEI||
              Dato.SEINEN||Dato.SHOUJO||Dato.SHOUJO_AI||Dato.SHOUNEN_AI||Dato.SHOUNEN)
            {
            Dato.AgeRating = "PG13";
            }
          else
            Dato.AgeRating = "PG";
          // Runs only after all flags are assigned, because getListaEstilos reads them.
          Dato.generos = Dato.getListaEstilos(null);
          // Computed after the other fields are filled, because getUltimoCapituloLeido hands this
          // whole manga to coreMarcador. Element 0 of the returned array goes through
          // Sistema.parseFloat.
          Dato.ultimoCapituloLeido = Sistema.parseFloat(Dato.getUltimoCapituloLeido()[0]);

          // For JP and KR the license fields get fixed values and the columns are not read.
          // Elsewhere a column is copied only when it is not JSON null, leaving "" otherwise. An
          // absent column yields Java null, which is not a JsonNull, so getAsString throws and
          // parsing stops there.
          if("JP".equals(Sistema.country)||"KR".equals(Sistema.country))
            {
            Dato.LICENCIADOR = "AUTHOR";
            Dato.WEBLICENCIADOR = "www.google.com";
            }
          else
            {
            if(!(json_data.get("LICENCIADOR") instanceof JsonNull))
              Dato.LICENCIADOR = json_data.get("LICENCIADOR").getAsString();
            if(!(json_data.get("LICENCIAWEB") instanceof JsonNull))
              Dato.WEBLICENCIADOR = json_data.get("LICENCIAWEB").getAsString();
            }
          result.add(Dato);
          }
        }
      else
        {
        // null tells the caller that the connection failed. Without that flag, the empty list
        // means the server sent nothing.
        if(post.errorConectando)
          {
          result = null;
          }
        }
      }
    catch (Exception e)
      {
      }
    // A row that throws ends the loop. The catch leaves result as it was, so the mangas already
    // added are still returned.
    return result;
    }

  /**
   * Same parse as similares against the most-viewed script, with no genre filter. Each manga is
   * stamped with the idioma argument instead of a column, so the loader's -1 ends up in every
   * result's idioma.
   */
  public static ArrayList<CoreManga> top100Vistos(Integer idioma, Integer from, Integer to)
    {
    ArrayList<CoreManga> result = new ArrayList<CoreManga>();
    try{
      ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
      parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
      parametros.add(new BasicNameValuePair("from", from.toString()));
      parametros.add(new BasicNameValuePair("to", to.toString()));
      Post post = new Post();
      String php = Sistema.source + "app_top100visitas_frag.php";
      JsonArray datos = post.getServerData(parametros, php);

      Sistema.tryStartDebug(post, "app_top100visitas_frag.txt");

      // Returns the same three ways as similares: a full list, null on a connection error, or the
      // rows parsed before a failure.
      if (datos != null)
        {
        int size = datos.size();
        for (int i=0;i<size;i++)
          {
          JsonObject json_data = datos.get(i).getAsJsonObject();
          CoreManga Dato = new CoreManga();
          Dato.titulo = json_data.get("TITULIN").getAsString();
          Dato.imagen = json_data.get("IMG").getAsString();
          Dato.ID = json_data.get("ID").getAsInt();
          int votos = json_data.get("VOTOS").getAsInt();
          if(votos==0)
            {
            Dato.puntuacion = "0";
            }
          else
            {
            float temp = (float) json_data.get("PUNTUACION").getAsDouble() / votos;
            Dato.puntuacion = String.format("%.2f", temp);
            }
          Dato.lecturas = json_data.get("LECTURAS").getAsInt();
          Dato.fecha = json_data.get("FECHA").getAsString();
          Dato.autorID = json_data.get("AUTOR").getAsInt();
          Dato.autor = json_data.get("NOMBREAUTOR").getAsString();
          // Taken from the argument; this query does not read an IDIOMA column.
          Dato.idioma = idioma;
          Dato.cabecera1 = json_data.get("CABECERA1").getAsString();
          Dato.cabecera2 = json_data.get("CABECERA2").getAsString();
          Dato.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();
          Dato.ACTION = json_data.get("ACTION").getAsInt()==1?true:false;
          Dato.ADULT = json_data.get("ADULT").getAsInt()==1?true:false;
          Dato.ADVENTURE = json_data.get("ADVENTURE").getAsInt()==1?true:false;
          Dato.COMEDY = json_data.get("COMEDY").getAsInt()==1?true:false;
          Dato.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt()==1?true:false;
          Dato.DRAMA = json_data.get("DRAMA").getAsInt()==1?true:false;
          Dato.ECCHI = json_data.get("ECCHI").getAsInt()==1?true:false;
          Dato.FANTASY = json_data.get("FANTASY").getAsInt()==1?true:false;
          Dato.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt()==1?true:false;
          Dato.HAREM = json_data.get("HAREM").getAsInt()==1?true:false;
          Dato.HISTORICAL = json_data.get("HISTORICAL").getAsInt()==1?true:false;
          Dato.HORROR = json_data.get("HORROR").getAsInt()==1?true:false;
          Dato.JOSEI = json_data.get("JOSEI").getAsInt()==1?true:false;
          Dato.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt()==1?true:false;
          Dato.MATURE = json_data.get("MATURE").getAsInt()==1?true:false;
          Dato.MECHA = json_data.get("MECHA").getAsInt()==1?true:false;
          Dato.MYSTERY = json_data.get("MYSTERY").getAsInt()==1?true:false;
          Dato.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt()==1?true:false;
          Dato.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt()==1?true:false;
          Dato.ROMANCE = json_data.get("ROMANCE").getAsInt()==1?true:false;
          Dato.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt()==1?true:false;
          Dato.SCI_FI = json_data.get("SCI_FI").getAsInt()==1?true:false;
          Dato.SEINEN = json_data.get("SEINEN").getAsInt()==1?true:false;
          Dato.SHOUJO = json_data.get("SHOUJO").getAsInt()==1?true:false;
          Dato.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt()==1?true:false;
          Dato.SHOUNEN = json_data.get("SHOUNEN").getAsInt()==1?true:false;
          Dato.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt()==1?true:false;
          Dato.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt()==1?true:false;
          Dato.SMUT = json_data.get("SMUT").getAsInt()==1?true:false;
          Dato.SPORTS = json_data.get("SPORTS").getAsInt()==1?true:false;
          Dato.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt()==1?true:false;
          Dato.TRAGEDY = json_data.get("TRAGEDY").getAsInt()==1?true:false;
          Dato.MANHWA = json_data.get("MANHWA").getAsInt()==1?true:false;
          Dato.YAOI = json_data.get("YAOI").getAsInt()==1?true:false;
          Dato.YURI = json_data.get("YURI").getAsInt()==1?true:false;
          if(Dato.MATURE||Dato.ADULT||Dato.ECCHI||Dato.YAOI||Dato.YURI)
            {
            Dato.AgeRating = "NC17";
            Dato.titulo = Adult_Prefix + Dato.titulo;
            }
          else if(Dato.ACTION||Dato.GENDER_BENDER||Dato.HAREM||Dato.DRAMA||Dato.HORROR||Dato.JOSEI||
              Dato.SEINEN||Dato.SHOUJO||Dato.SHOUJO_AI||Dato.SHOUNEN_AI||Dato.SHOUNEN)
            {
            Dato.AgeRating = "PG13";
            }
          else
            Dato.AgeRating = "PG";
          Dato.generos = Dato.getListaEstilos(null);
          Dato.ultimoCapituloLeido = Sistema.parseFloat(Dato.getUltimoCapituloLeido()[0]);

          if("JP".equals(Sistema.country)||"KR".equals(Sistema.country))
            {
            Dato.LICENCIADOR = "AUTHOR";
            Dato.WEBLICENCIADOR = "www.google.com";
            }
          else
            {
            if(!(json_data.get("LICENCIADOR") instanceof JsonNull))
              Dato.LICENCIADOR = json_data.get("LICENCIADOR").getAsString();
            if(!(json_data.get("LICENCIAWEB") instanceof JsonNull))
              Dato.WEBLICENCIADOR = json_data.get("LICENCIAWEB").getAsString();
            }
          result.add(Dato);
          }
        }
      else
        {
        if(post.errorConectando)
          {
          result = null;
          }
        }
      }
    catch (Exception e)
      {
      }
    return result;
    }

  /**
   * Same parse as top100Vistos against the best-rated script. The result keeps the server's order,
   * since nothing here sorts it.
   */
  public static ArrayList<CoreManga> top100Rated(Integer idioma, Integer from, Integer to)
    {
    ArrayList<CoreManga> result = new ArrayList<CoreManga>();
    try{
      ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
      parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
      parametros.add(new BasicNameValuePair("from", from.toString()));
      parametros.add(new BasicNameValuePair("to", to.toString()));
      Post post = new Post();
      String php = Sistema.source + "app_top100rated_frag.php";
      JsonArray datos = post.getServerData(parametros, php);

      Sistema.tryStartDebug(post, "app_top100rated_frag.txt");

      // An empty array from the server gives an empty list, not null, unless the Post flags a
      // connection error.
      if (datos != null)
        {
        int size = datos.size();
        for (int i=0;i<size;i++)
          {
          JsonObject json_data = datos.get(i).getAsJsonObject();
          CoreManga Dato = new CoreManga();
          Dato.titulo = json_data.get("TITULIN").getAsString();
          Dato.imagen = json_data.get("IMG").getAsString();
          Dato.ID = json_data.get("ID").getAsInt();
          int votos = json_data.get("VOTOS").getAsInt();
          if(votos==0)
            {
            Dato.puntuacion = "0";
            }
          else
            {
            float temp = (float) json_data.get("PUNTUACION").getAsDouble() / votos;
            Dato.puntuacion = String.format("%.2f", temp);
            }
          Dato.lecturas = json_data.get("LECTURAS").getAsInt();
          Dato.fecha = json_data.get("FECHA").getAsString();
          Dato.autorID = json_data.get("AUTOR").getAsInt();
          Dato.autor = json_data.get("NOMBREAUTOR").getAsString();
          Dato.idioma = idioma;
          Dato.cabecera1 = json_data.get("CABECERA1").getAsString();
          Dato.cabecera2 = json_data.get("CABECERA2").getAsString();
          Dato.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();
          Dato.ACTION = json_data.get("ACTION").getAsInt()==1?true:false;
          Dato.ADULT = json_data.get("ADULT").getAsInt()==1?true:false;
          Dato.ADVENTURE = json_data.get("ADVENTURE").getAsInt()==1?true:false;
          Dato.COMEDY = json_data.get("COMEDY").getAsInt()==1?true:false;
          Dato.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt()==1?true:false;
          Dato.DRAMA = json_data.get("DRAMA").getAsInt()==1?true:false;
          Dato.ECCHI = json_data.get("ECCHI").getAsInt()==1?true:false;
          Dato.FANTASY = json_data.get("FANTASY").getAsInt()==1?true:false;
          Dato.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt()==1?true:false;
          Dato.HAREM = json_data.get("HAREM").getAsInt()==1?true:false;
          Dato.HISTORICAL = json_data.get("HISTORICAL").getAsInt()==1?true:false;
          Dato.HORROR = json_data.get("HORROR").getAsInt()==1?true:false;
          Dato.JOSEI = json_data.get("JOSEI").getAsInt()==1?true:false;
          Dato.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt()==1?true:false;
          Dato.MATURE = json_data.get("MATURE").getAsInt()==1?true:false;
          Dato.MECHA = json_data.get("MECHA").getAsInt()==1?true:false;
          Dato.MYSTERY = json_data.get("MYSTERY").getAsInt()==1?true:false;
          Dato.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt()==1?true:false;
          Dato.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt()==1?true:false;
          Dato.ROMANCE = json_data.get("ROMANCE").getAsInt()==1?true:false;
          Dato.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt()==1?true:false;
          Dato.SCI_FI = json_data.get("SCI_FI").getAsInt()==1?true:false;
          Dato.SEINEN = json_data.get("SEINEN").getAsInt()==1?true:false;
          Dato.SHOUJO = json_data.get("SHOUJO").getAsInt()==1?true:false;
          Dato.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt()==1?true:false;
          Dato.SHOUNEN = json_data.get("SHOUNEN").getAsInt()==1?true:false;
          Dato.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt()==1?true:false;
          Dato.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt()==1?true:false;
          Dato.SMUT = json_data.get("SMUT").getAsInt()==1?true:false;
          Dato.SPORTS = json_data.get("SPORTS").getAsInt()==1?true:false;
          Dato.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt()==1?true:false;
          Dato.TRAGEDY = json_data.get("TRAGEDY").getAsInt()==1?true:false;
          Dato.MANHWA = json_data.get("MANHWA").getAsInt()==1?true:false;
          Dato.YAOI = json_data.get("YAOI").getAsInt()==1?true:false;
          Dato.YURI = json_data.get("YURI").getAsInt()==1?true:false;
          if(Dato.MATURE||Dato.ADULT||Dato.ECCHI||Dato.YAOI||Dato.YURI)
            {
            Dato.AgeRating = "NC17";
            Dato.titulo = Adult_Prefix + Dato.titulo;
            }
          else if(Dato.ACTION||Dato.GENDER_BENDER||Dato.HAREM||Dato.DRAMA||Dato.HORROR||Dato.JOSEI||
              Dato.SEINEN||Dato.SHOUJO||Dato.SHOUJO_AI||Dato.SHOUNEN_AI||Dato.SHOUNEN)
            {
            Dato.AgeRating = "PG13";
            }
          else
            Dato.AgeRating = "PG";
          Dato.generos = Dato.getListaEstilos(null);
          Dato.ultimoCapituloLeido = Sistema.parseFloat(Dato.getUltimoCapituloLeido()[0]);

          if("JP".equals(Sistema.country)||"KR".equals(Sistema.country))
            {
            Dato.LICENCIADOR = "AUTHOR";
            Dato.WEBLICENCIADOR = "www.google.com";
            }
          else
            {
            if(!(json_data.get("LICENCIADOR") instanceof JsonNull))
              Dato.LICENCIADOR = json_data.get("LICENCIADOR").getAsString();
            if(!(json_data.get("LICENCIAWEB") instanceof JsonNull))
              Dato.WEBLICENCIADOR = json_data.get("LICENCIAWEB").getAsString();
            }
          result.add(Dato);
          }
        }
      else
        {
        if(post.errorConectando)
          {
          result = null;
          }
        }
      }
    catch (Exception e)
      {
      }
    return result;
    }

  /**
   * Same parse against the adult script, with one extra step before each manga is added: its image
   * is blanked when Sistema.stupidVariable is set.
   */
  public static ArrayList<CoreManga> top100Adult(Integer idioma, Integer from, Integer to)
    {
    ArrayList<CoreManga> result = new ArrayList<CoreManga>();
    try{
      ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
      parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
      parametros.add(new BasicNameValuePair("from", from.toString()));
      parametros.add(new BasicNameValuePair("to", to.toString()));
      Post post = new Post();
      String php = Sistema.source + "app_top100adult_frag.php";
      JsonArray datos = post.getServerData(parametros, php);

      Sistema.tryStartDebug(post, "app_top100adult_frag.txt");

      if (datos != null)
        {
        int size = datos.size();
        for (int i=0;i<size;i++)
          {
          JsonObject json_data = datos.get(i).getAsJsonObject();
          CoreManga Dato = new CoreManga();
          Dato.titulo = json_data.get("TITULIN").getAsString();
          Dato.imagen = json_data.get("IMG").getAsString();
          Dato.ID = json_data.get("ID").getAsInt();
          int votos = json_data.get("VOTOS").getAsInt();
          if(votos==0)
            {
            Dato.puntuacion = "0";
            }
          else
            {
            float temp = (float) json_data.get("PUNTUACION").getAsDouble() / votos;
            Dato.puntuacion = String.format("%.2f", temp);
            }
          Dato.lecturas = json_data.get("LECTURAS").getAsInt();
          Dato.fecha = json_data.get("FECHA").getAsString();
          Dato.autorID = json_data.get("AUTOR").getAsInt();
          Dato.autor = json_data.get("NOMBREAUTOR").getAsString();
          Dato.idioma = idioma;
          Dato.cabecera1 = json_data.get("CABECERA1").getAsString();
          Dato.cabecera2 = json_data.get("CABECERA2").getAsString();
          Dato.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();
          Dato.ACTION = json_data.get("ACTION").getAsInt()==1?true:false;
          Dato.ADULT = json_data.get("ADULT").getAsInt()==1?true:false;
          Dato.ADVENTURE = json_data.get("ADVENTURE").getAsInt()==1?true:false;
          Dato.COMEDY = json_data.get("COMEDY").getAsInt()==1?true:false;
          Dato.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt()==1?true:false;
          Dato.DRAMA = json_data.get("DRAMA").getAsInt()==1?true:false;
          Dato.ECCHI = json_data.get("ECCHI").getAsInt()==1?true:false;
          Dato.FANTASY = json_data.get("FANTASY").getAsInt()==1?true:false;
          Dato.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt()==1?true:false;
          Dato.HAREM = json_data.get("HAREM").getAsInt()==1?true:false;
          Dato.HISTORICAL = json_data.get("HISTORICAL").getAsInt()==1?true:false;
          Dato.HORROR = json_data.get("HORROR").getAsInt()==1?true:false;
          Dato.JOSEI = json_data.get("JOSEI").getAsInt()==1?true:false;
          Dato.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt()==1?true:false;
          Dato.MATURE = json_data.get("MATURE").getAsInt()==1?true:false;
          Dato.MECHA = json_data.get("MECHA").getAsInt()==1?true:false;
          Dato.MYSTERY = json_data.get("MYSTERY").getAsInt()==1?true:false;
          Dato.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt()==1?true:false;
          Dato.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt()==1?true:false;
          Dato.ROMANCE = json_data.get("ROMANCE").getAsInt()==1?true:false;
          Dato.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt()==1?true:false;
          Dato.SCI_FI = json_data.get("SCI_FI").getAsInt()==1?true:false;
          Dato.SEINEN = json_data.get("SEINEN").getAsInt()==1?true:false;
          Dato.SHOUJO = json_data.get("SHOUJO").getAsInt()==1?true:false;
          Dato.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt()==1?true:false;
          Dato.SHOUNEN = json_data.get("SHOUNEN").getAsInt()==1?true:false;
          Dato.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt()==1?true:false;
          Dato.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt()==1?true:false;
          Dato.SMUT = json_data.get("SMUT").getAsInt()==1?true:false;
          Dato.SPORTS = json_data.get("SPORTS").getAsInt()==1?true:false;
          Dato.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt()==1?true:false;
          Dato.TRAGEDY = json_data.get("TRAGEDY").getAsInt()==1?true:false;
          Dato.MANHWA = json_data.get("MANHWA").getAsInt()==1?true:false;
          Dato.YAOI = json_data.get("YAOI").getAsInt()==1?true:false;
          Dato.YURI = json_data.get("YURI").getAsInt()==1?true:false;
          if(Dato.MATURE||Dato.ADULT||Dato.ECCHI||Dato.YAOI||Dato.YURI)
            {
            Dato.AgeRating = "NC17";
            Dato.titulo = Adult_Prefix + Dato.titulo;
            }
          else if(Dato.ACTION||Dato.GENDER_BENDER||Dato.HAREM||Dato.DRAMA||Dato.HORROR||Dato.JOSEI||
              Dato.SEINEN||Dato.SHOUJO||Dato.SHOUJO_AI||Dato.SHOUNEN_AI||Dato.SHOUNEN)
            {
            Dato.AgeRating = "PG13";
            }
          else
            Dato.AgeRating = "PG";
          Dato.generos = Dato.getListaEstilos(null);
          Dato.ultimoCapituloLeido = Sistema.parseFloat(Dato.getUltimoCapituloLeido()[0]);

          if("JP".equals(Sistema.country)||"KR".equals(Sistema.country))
            {
            Dato.LICENCIADOR = "AUTHOR";
            Dato.WEBLICENCIADOR = "www.google.com";
            }
          else
            {
            if(!(json_data.get("LICENCIADOR") instanceof JsonNull))
              Dato.LICENCIADOR = json_data.get("LICENCIADOR").getAsString();
            if(!(json_data.get("LICENCIAWEB") instanceof JsonNull))
              Dato.WEBLICENCIADOR = json_data.get("LICENCIAWEB").getAsString();
            }
          // Runs after every other field is filled, so only imagen is cleared; cabecera1 and
          // cabecera2 keep their values.
          if(Sistema.stupidVariable)
            Dato.imagen = "";
          result.add(Dato);
          }
        }
      else
        {
        if(post.errorConectando)
          {
          result = null;
          }
        }
      }
    catch (Exception e)
      {
      }
    return result;
    }

  /**
   * Search query with a text, included and excluded genres, optional language and source, an
   * ordering and paging. Unlike the list queries above, it returns null both when no data comes
   * back and on any exception, so a null here does not by itself mean a connection error.
   */
  public static ArrayList<CoreManga> buscarOnline(String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGeneros, Integer from, Integer to, Integer fuente, Integer orderBy)
    {
    ArrayList<CoreManga> result = new ArrayList<CoreManga>();
    try{
      String s = "";
      // A lone "#" is sent as "*". Any other title, including "", is sent uppercased in the
      // default locale. titulo and autor must not be null.
      if(titulo.equals("#"))
        s = "*";
      else
        s = titulo;

      ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
      parametros.add(new BasicNameValuePair("titulo", s.toUpperCase(Locale.getDefault())));
      parametros.add(new BasicNameValuePair("autor",autor.toUpperCase(Locale.getDefault())));

      String genero = "";
      // Entries are joined with "@" and no trailing separator. Example: ["ACTION", "DRAMA"] gives
      // "ACTION@DRAMA". A single entry is appended as it is, and an empty list sends "".
      if(generos.size()>0)
        {
        int i=0;
        for(;i<generos.size()-1;i++)
          genero += generos.get(i).toUpperCase(Locale.getDefault())+"@";
        genero+=generos.get(i);
        }
      parametros.add(new BasicNameValuePair("genero", genero));
      String nogenero = "";
      if(noGeneros.size()>0)
        {
        int i=0;
        for(;i<noGeneros.size()-1;i++)
          nogenero += noGeneros.get(i).toUpperCase(Locale.getDefault())+"@";
        nogenero+=noGeneros.get(i);
        }
      parametros.add(new BasicNameValuePair("nogenero", nogenero));

      // A negative idioma or fuente leaves that parameter out entirely rather than sending -1.
      if(idioma>-1)
        parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
      if(fuente>-1)
        parametros.add(new BasicNameValuePair("fuente", fuente.toString()));
      parametros.add(new BasicNameValuePair("orderby", orderBy.toString()));
      parametros.add(new BasicNameValuePair("from", from.toString()));
      parametros.add(new BasicNameValuePair("to", to.toString()));
      Post post = new Post();
      String php = Sistema.source + "app_search_frag.php";
      JsonArray datos = post.getServerData(parametros, php);
      Sistema.tryStartDebug(post, "app_search_frag.txt");
      if (datos != null)
        {
        int size = datos.size();
        for (int i=0;i<size;i++)
          {
          JsonObject json_data = datos.get(i).getAsJsonObject();
          CoreManga Dato = new CoreManga();
          Dato.titulo = json_data.get("TITULIN").getAsString();
          Dato.imagen = json_data.get("IMG").getAsString();
          Dato.ID = json_data.get("ID").getAsInt();
          int votos = json_data.get("VOTOS").getAsInt();
          // Same vote average as the list queries; VOTOS 0 gives "0".
          if(votos==0)
            Dato.puntuacion = "0";
          else
            {
            float temp = (float) json_data.get("PUNTUACION").getAsDouble() / votos;
            Dato.puntuacion = String.format("%.2f", temp);
            }
          Dato.lecturas = json_data.get("LECTURAS").getAsInt();
          Dato.fecha = json_data.get("FECHA").getAsString();
          Dato.autorID = json_data.get("AUTOR").getAsInt();
          Dato.autor = json_data.get("NOMBREAUTOR").getAsString();
          // Each result gets the idioma argument, which is -1 when the language parameter was left
          // out.
          Dato.idioma = idioma;
          Dato.cabecera1 = json_data.get("CABECERA1").getAsString();
          Dato.cabecera2 = json_data.get("CABECERA2").getAsString();
          Dato.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();
          Dato.ACTION = json_data.get("ACTION").getAsInt()==1?true:false;
          Dato.ADULT = json_data.get("ADULT").getAsInt()==1?true:false;
          Dato.ADVENTURE = json_data.get("ADVENTURE").getAsInt()==1?true:false;
          Dato.COMEDY = json_data.get("COMEDY").getAsInt()==1?true:false;
          Dato.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt()==1?true:false;
          Dato.DRAMA = json_data.get("DRAMA").getAsInt()==1?true:false;
          Dato.ECCHI = json_data.get("ECCHI").getAsInt()==1?true:false;
          Dato.FANTASY = json_data.get("FANTASY").getAsInt()==1?true:false;
          Dato.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt()==1?true:false;
          Dato.HAREM = json_data.get("HAREM").getAsInt()==1?true:false;
          Dato.HISTORICAL = json_data.get("HISTORICAL").getAsInt()==1?true:false;
          Dato.HORROR = json_data.get("HORROR").getAsInt()==1?true:false;
          Dato.JOSEI = json_data.get("JOSEI").getAsInt()==1?true:false;
          Dato.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt()==1?true:false;
          Dato.MATURE = json_data.get("MATURE").getAsInt()==1?true:false;
          Dato.MECHA = json_data.get("MECHA").getAsInt()==1?true:false;
          Dato.MYSTERY = json_data.get("MYSTERY").getAsInt()==1?true:false;
          Dato.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt()==1?true:false;
          Dato.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt()==1?true:false;
          Dato.ROMANCE = json_data.get("ROMANCE").getAsInt()==1?true:false;
          Dato.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt()==1?true:false;
          Dato.SCI_FI = json_data.get("SCI_FI").getAsInt()==1?true:false;
          Dato.SEINEN = json_data.get("SEINEN").getAsInt()==1?true:false;
          Dato.SHOUJO = json_data.get("SHOUJO").getAsInt()==1?true:false;
          Dato.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt()==1?true:false;
          Dato.SHOUNEN = json_data.get("SHOUNEN").getAsInt()==1?true:false;
          Dato.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt()==1?true:false;
          Dato.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt()==1?true:false;
          Dato.SMUT = json_data.get("SMUT").getAsInt()==1?true:false;
          Dato.SPORTS = json_data.get("SPORTS").getAsInt()==1?true:false;
          Dato.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt()==1?true:false;
          Dato.TRAGEDY = json_data.get("TRAGEDY").getAsInt()==1?true:false;
          Dato.MANHWA = json_data.get("MANHWA").getAsInt()==1?true:false;
          Dato.YAOI = json_data.get("YAOI").getAsInt()==1?true:false;
          Dato.YURI = json_data.get("YURI").getAsInt()==1?true:false;
          if(Dato.MATURE||Dato.ADULT||Dato.ECCHI||Dato.YAOI||Dato.YURI)
            {
            Dato.AgeRating = "NC17";
            Dato.titulo = Adult_Prefix + Dato.titulo;
            }
          else if(Dato.ACTION||Dato.GENDER_BENDER||Dato.HAREM||Dato.DRAMA||Dato.HORROR||Dato.JOSEI||
              Dato.SEINEN||Dato.SHOUJO||Dato.SHOUJO_AI||Dato.SHOUNEN_AI||Dato.SHOUNEN)
            {
            Dato.AgeRating = "PG13";
            }
          else
            Dato.AgeRating = "PG";
          Dato.generos = Dato.getListaEstilos(null);
          Dato.ultimoCapituloLeido = Sistema.parseFloat(Dato.getUltimoCapituloLeido()[0]);

          if("JP".equals(Sistema.country)||"KR".equals(Sistema.country))
            {
            Dato.LICENCIADOR = "AUTHOR";
            Dato.WEBLICENCIADOR = "www.google.com";
            }
          else
            {
            if(!(json_data.get("LICENCIADOR") instanceof JsonNull))
              Dato.LICENCIADOR = json_data.get("LICENCIADOR").getAsString();
            if(!(json_data.get("LICENCIAWEB") instanceof JsonNull))
              Dato.WEBLICENCIADOR = json_data.get("LICENCIAWEB").getAsString();
            }
          result.add(Dato);
          }
        }
      else
        result = null;
      }
    catch (Exception e)
      {
      // Any exception discards the whole list here, unlike the list queries, which keep the rows
      // already parsed.
      result = null;
      }
    return result;
    }

  /**
   * Loads one manga by id from app_getMangaFromMangaData.php. It returns null when cancel is
   * interrupted before or after the request, when nothing came back, or on any exception. Only the
   * first row is read. Unlike the list queries, it also fills web from the WEB column. cancel may
   * be null, which disables the checks.
   */
  public static CoreManga getMangaOnlineFromMangadata(Integer manga_id, Thread cancel)
    {
    CoreManga Dato = null;
    try{
      // An interrupted cancel thread skips the request and leaves Dato null.
      if(cancel!=null&&cancel.isInterrupted())
        {
        }
      else
        {
        ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
        parametros.add(new BasicNameValuePair("id", manga_id.toString()));
        Post post = new Post();
        String php = Sistema.source + "app_getMangaFromMangaData.php";
        JsonArray datos = post.getServerData(parametros, php);
        if (datos != null)
          {
          // Checked again after the request, so a load cancelled while waiting returns null
          // instead of a manga.
          if(cancel!=null&&cancel.isInterrupted())
            {
            }
          else if(cancel!=null&&cancel.isInterrupted())
            {
            }
          else
            {
            // get(0) on an empty array throws, and the catch turns that into null.
            JsonObject json_data = datos.get(0).getAsJsonObject();
            Dato = new CoreManga();
            Dato.titulo = json_data.get("TITULIN").getAsString();
            Dato.imagen = json_data.get("IMG").getAsString();
            Dato.ID = json_data.get("ID").getAsInt();
            int votos = json_data.get("VOTOS").getAsInt();
            if(votos==0)
              {
              Dato.puntuacion = "0";
              }
            else
              {
              float temp = (float) json_data.get("PUNTUACION").getAsDouble() / votos;
              Dato.puntuacion = String.format("%.2f", temp);
              }
            Dato.lecturas = json_data.get("LECTURAS").getAsInt();
            Dato.fecha = json_data.get("FECHA").getAsString();
            Dato.autorID = json_data.get("AUTOR").getAsInt();
            Dato.autor = json_data.get("NOMBREAUTOR").getAsString();
            Dato.cabecera1 = json_data.get("CABECERA1").getAsString();
            Dato.cabecera2 = json_data.get("CABECERA2").getAsString();
            Dato.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();

            // Among the server parsers, only this one fills web. idioma is not set here and stays
            // at -1.
            Dato.web = json_data.get("WEB").getAsString();
            Dato.ACTION = json_data.get("ACTION").getAsInt()==1?true:false;
            Dato.ADULT = json_data.get("ADULT").getAsInt()==1?true:false;
            Dato.ADVENTURE = json_data.get("ADVENTURE").getAsInt()==1?true:false;
            Dato.COMEDY = json_data.get("COMEDY").getAsInt()==1?true:false;
            Dato.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt()==1?true:false;
            Dato.DRAMA = json_data.get("DRAMA").getAsInt()==1?true:false;
            Dato.ECCHI = json_data.get("ECCHI").getAsInt()==1?true:false;
            Dato.FANTASY = json_data.get("FANTASY").getAsInt()==1?true:false;
            Dato.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt()==1?true:false;
            Dato.HAREM = json_data.get("HAREM").getAsInt()==1?true:false;
            Dato.HISTORICAL = json_data.get("HISTORICAL").getAsInt()==1?true:false;
            Dato.HORROR = json_data.get("HORROR").getAsInt()==1?true:false;
            Dato.JOSEI = json_data.get("JOSEI").getAsInt()==1?true:false;
            Dato.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt()==1?true:false;
            Dato.MATURE = json_data.get("MATURE").getAsInt()==1?true:false;
            Dato.MECHA = json_data.get("MECHA").getAsInt()==1?true:false;
            Dato.MYSTERY = json_data.get("MYSTERY").getAsInt()==1?true:false;
            Dato.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt()==1?true:false;
            Dato.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt()==1?true:false;
            Dato.ROMANCE = json_data.get("ROMANCE").getAsInt()==1?true:false;
            Dato.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt()==1?true:false;
            Dato.SCI_FI = json_data.get("SCI_FI").getAsInt()==1?true:false;
            Dato.SEINEN = json_data.get("SEINEN").getAsInt()==1?true:false;
            Dato.SHOUJO = json_data.get("SHOUJO").getAsInt()==1?true:false;
            Dato.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt()==1?true:false;
            Dato.SHOUNEN = json_data.get("SHOUNEN").getAsInt()==1?true:false;
            Dato.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt()==1?true:false;
            Dato.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt()==1?true:false;
            Dato.SMUT = json_data.get("SMUT").getAsInt()==1?true:false;
            Dato.SPORTS = json_data.get("SPORTS").getAsInt()==1?true:false;
            Dato.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt()==1?true:false;
            Dato.TRAGEDY = json_data.get("TRAGEDY").getAsInt()==1?true:false;
            Dato.MANHWA = json_data.get("MANHWA").getAsInt()==1?true:false;
            Dato.YAOI = json_data.get("YAOI").getAsInt()==1?true:false;
            Dato.YURI = json_data.get("YURI").getAsInt()==1?true:false;
            if(Dato.MATURE||Dato.ADULT||Dato.ECCHI||Dato.YAOI||Dato.YURI)
              {
              Dato.AgeRating = "NC17";
              Dato.titulo = Adult_Prefix + Dato.titulo;
              }
            else if(Dato.ACTION||Dato.GENDER_BENDER||Dato.HAREM||Dato.DRAMA||Dato.HORROR||Dato.JOSEI||
                Dato.SEINEN||Dato.SHOUJO||Dato.SHOUJO_AI||Dato.SHOUNEN_AI||Dato.SHOUNEN)
              {
              Dato.AgeRating = "PG13";
              }
            else
              Dato.AgeRating = "PG";
            Dato.generos = Dato.getListaEstilos(null);
            Dato.ultimoCapituloLeido = Sistema.parseFloat(Dato.getUltimoCapituloLeido()[0]);

            if("JP".equals(Sistema.country)||"KR".equals(Sistema.country))
              {
              Dato.LICENCIADOR = "AUTHOR";
              Dato.WEBLICENCIADOR = "www.google.com";
              }
            else
              {
              if(!(json_data.get("LICENCIADOR") instanceof JsonNull))
                Dato.LICENCIADOR = json_data.get("LICENCIADOR").getAsString();
              if(!(json_data.get("LICENCIAWEB") instanceof JsonNull))
                Dato.WEBLICENCIADOR = json_data.get("LICENCIAWEB").getAsString();
              }
            }
          }
        }
      }
    catch (Exception e)
      {
      Dato = null;
      }
    return Dato;
    }

  public static CoreManga getMangaOnline(Integer manga_id, Thread cancel)
    {
    CoreManga Dato = null;
    try{
      if(cancel!=null&&cancel.isInterrupted())
        {
        }
      else
        {
        ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
        parametros.add(new BasicNameValuePair("id", manga_id.toString()));
        Post post = new Post();
        String php = Sistema.source + "app_getManga.php";
        JsonArray datos = post.getServerData(parametros, php);
        if (datos != null)
          {
          // Same cancel checks as getMangaOnlineFromMangadata. This script's row is read without
          // the WEB column, so web stays "" and idioma stays -1.
          if(cancel!=null&&cancel.isInterrupted())
            {
            }
          else if(cancel!=null&&cancel.isInterrupted())
            {
            }
          else
            {
            JsonObject json_data = datos.get(0).getAsJsonObject();
            Dato = new CoreManga();
            Dato.titulo = json_data.get("TITULIN").getAsString();
            Dato.imagen = json_data.get("IMG").getAsString();
            Dato.ID = json_data.get("ID").getAsInt();
            int votos = json_data.get("VOTOS").getAsInt();
            if(votos==0)
              {
              Dato.puntuacion = "0";
              }
            else
              {
              float temp = (float) json_data.get("PUNTUACION").getAsDouble() / votos;
              Dato.puntuacion = String.format("%.2f", temp);
              }
            Dato.lecturas = json_data.get("LECTURAS").getAsInt();
            Dato.fecha = json_data.get("FECHA").getAsString();
            Dato.autorID = json_data.get("AUTOR").getAsInt();
            Dato.autor = json_data.get("NOMBREAUTOR").getAsString();

            Dato.cabecera1 = json_data.get("CABECERA1").getAsString();
            Dato.cabecera2 = json_data.get("CABECERA2").getAsString();
            Dato.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();
            Dato.ACTION = json_data.get("ACTION").getAsInt()==1?true:false;
            Dato.ADULT = json_data.get("ADULT").getAsInt()==1?true:false;
            Dato.ADVENTURE = json_data.get("ADVENTURE").getAsInt()==1?true:false;
            Dato.COMEDY = json_data.get("COMEDY").getAsInt()==1?true:false;
            Dato.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt()==1?true:false;
            Dato.DRAMA = json_data.get("DRAMA").getAsInt()==1?true:false;
            Dato.ECCHI = json_data.get("ECCHI").getAsInt()==1?true:false;
            Dato.FANTASY = json_data.get("FANTASY").getAsInt()==1?true:false;
            Dato.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt()==1?true:false;
            Dato.HAREM = json_data.get("HAREM").getAsInt()==1?true:false;
            Dato.HISTORICAL = json_data.get("HISTORICAL").getAsInt()==1?true:false;
            Dato.HORROR = json_data.get("HORROR").getAsInt()==1?true:false;
            Dato.JOSEI = json_data.get("JOSEI").getAsInt()==1?true:false;
            Dato.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt()==1?true:false;
            Dato.MATURE = json_data.get("MATURE").getAsInt()==1?true:false;
            Dato.MECHA = json_data.get("MECHA").getAsInt()==1?true:false;
            Dato.MYSTERY = json_data.get("MYSTERY").getAsInt()==1?true:false;
            Dato.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt()==1?true:false;
            Dato.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt()==1?true:false;
            Dato.ROMANCE = json_data.get("ROMANCE").getAsInt()==1?true:false;
            Dato.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt()==1?true:false;
            Dato.SCI_FI = json_data.get("SCI_FI").getAsInt()==1?true:false;
            Dato.SEINEN = json_data.get("SEINEN").getAsInt()==1?true:false;
            Dato.SHOUJO = json_data.get("SHOUJO").getAsInt()==1?true:false;
            Dato.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt()==1?true:false;
            Dato.SHOUNEN = json_data.get("SHOUNEN").getAsInt()==1?true:false;
            Dato.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt()==1?true:false;
            Dato.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt()==1?true:false;
            Dato.SMUT = json_data.get("SMUT").getAsInt()==1?true:false;
            Dato.SPORTS = json_data.get("SPORTS").getAsInt()==1?true:false;
            Dato.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt()==1?true:false;
            Dato.TRAGEDY = json_data.get("TRAGEDY").getAsInt()==1?true:false;
            Dato.MANHWA = json_data.get("MANHWA").getAsInt()==1?true:false;
            Dato.YAOI = json_data.get("YAOI").getAsInt()==1?true:false;
            Dato.YURI = json_data.get("YURI").getAsInt()==1?true:false;
            if(Dato.MATURE||Dato.ADULT||Dato.ECCHI||Dato.YAOI||Dato.YURI)
              {
              Dato.AgeRating = "NC17";
              Dato.titulo = Adult_Prefix + Dato.titulo;
              }
            else if(Dato.ACTION||Dato.GENDER_BENDER||Dato.HAREM||Dato.DRAMA||Dato.HORROR||Dato.JOSEI||
                Dato.SEINEN||Dato.SHOUJO||Dato.SHOUJO_AI||Dato.SHOUNEN_AI||Dato.SHOUNEN)
              {
              Dato.AgeRating = "PG13";
              }
            else
              Dato.AgeRating = "PG";
            Dato.generos = Dato.getListaEstilos(null);
            Dato.ultimoCapituloLeido = Sistema.parseFloat(Dato.getUltimoCapituloLeido()[0]);

            if("JP".equals(Sistema.country)||"KR".equals(Sistema.country))
              {
              Dato.LICENCIADOR = "AUTHOR";
              Dato.WEBLICENCIADOR = "www.google.com";
              }
            else
              {
              if(!(json_data.get("LICENCIADOR") instanceof JsonNull))
                Dato.LICENCIADOR = json_data.get("LICENCIADOR").getAsString();
              if(!(json_data.get("LICENCIAWEB") instanceof JsonNull))
                Dato.WEBLICENCIADOR = json_data.get("LICENCIAWEB").getAsString();
              }
            }
          }
        }
      }
    catch (Exception e)
      {
      Dato = null;
      }
    return Dato;
    }

  /*                                   Favoritos                                									*/
  public static ArrayList<CoreManga> getMangasFavoritosOnline(String user_id, String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGeneros, Integer from, Integer to)
    {
    // With a user id, favourites come from the server. Without one, the local fav table supplies
    // the manga ids, which are then sent together to app_getFavoritos.php. The result is null when
    // no local row matches or the request fails to connect. Otherwise it is the parsed list, cut
    // short if a row throws.
    ArrayList<CoreManga> result = null;
    if(user_id!=null)
      result = getMangasFavoritosUserOnline(user_id, titulo, idioma, autor, generos, noGeneros, from, to);
    else
      {
      ArrayList<String> MangaDataIDs = new ArrayList<String>();

      // Se escapan las comillas simples del titulo para el literal SQL
      String tituloSql = titulo.replace("'", "''");
      // A one-character title is a prefix search and anything longer a substring search, with
      // single quotes doubled. Example: "a" gives " where titulo like 'a%' " and "one" gives "
      // where titulo like '%one%' ". The empty string gives '%%', which matches every non-null
      // title.
      String where = " where titulo like";
      if(titulo.length()==1)
        where+=" '"+tituloSql+"%' ";
      else
        where+=" '%"+tituloSql+"%' ";

      // In "limit a,b" the first number is an offset and the second a row count. Example: from 20
      // and to 10 skip 20 rows and read 10.
      c_Cursor cursor = c_ConexionesBD.getInstance().ExecuteCursor("select mangaid from fav " + where+" limit "+from+","+to);
      // moveToFirst false means no matching favourite. The method then returns null without
      // contacting the server.
      if(c_Cursor.moveToFirst(cursor))
        {
        result = new ArrayList<CoreManga>();
        do
          {
          MangaDataIDs.add(cursor.getString(0));
          }
        while(cursor.moveToNext());
        // Closed once every id has been read, before the network request starts.
        cursor.close();

        if(MangaDataIDs.size()==0)
          {
          result = null;
          }
        else
          {
          try{
            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            StringBuilder mangas = new StringBuilder();
            // Ids are joined with a trailing "@". Example: 12 and 34 give "12@34@".
            for (String mangadataID : MangaDataIDs)
              {
              mangas.append(mangadataID);
              mangas.append("@");
              }
            parametros.add(new BasicNameValuePair("mangas", mangas.toString()));
            Post post = new Post();
            String php = Sistema.source + "app_getFavoritos.php";
            JsonArray datos = post.getServerData(parametros, php);
            if (datos != null)
              {
              int size = datos.size();
              for (int i=0;i<size;i++)
                {
                JsonObject json_data = datos.get(i).getAsJsonObject();
                CoreManga Dato = new CoreManga();
                // This script returns the title as TITULO, not TITULIN. The license columns are
                // not read, so those fields keep "".
                Dato.titulo = json_data.get("TITULO").getAsString();
                Dato.imagen = json_data.get("IMG").getAsString();
                Dato.ID = json_data.get("ID").getAsInt();
                int votos = json_data.get("VOTOS").getAsInt();
                if(votos==0)
                  {
                  Dato.puntuacion = "0";
                  }
                else
                  {
                  float temp = (float) json_data.get("PUNTUACION").getAsDouble() / votos;
                  Dato.puntuacion = String.format("%.2f", temp);
                  }
                Dato.lecturas = json_data.get("LECTURAS").getAsInt();
                Dato.fecha = json_data.get("FECHA").getAsString();
                Dato.autorID = json_data.get("AUTOR").getAsInt();
                Dato.autor = json_data.get("NOMBREAUTOR").getAsString();
                Dato.cabecera1 = json_data.get("CABECERA1").getAsString();
                Dato.cabecera2 = json_data.get("CABECERA2").getAsString();
                Dato.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();
                Dato.ACTION = json_data.get("ACTION").getAsInt()==1?true:false;
                Dato.ADULT = json_data.get("ADULT").getAsInt()==1?true:false;
                Dato.ADVENTURE = json_data.get("ADVENTURE").getAsInt()==1?true:false;
                Dato.COMEDY = json_data.get("COMEDY").getAsInt()==1?true:false;
                Dato.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt()==1?true:false;
                Dato.DRAMA = json_data.get("DRAMA").getAsInt()==1?true:false;
                Dato.ECCHI = json_data.get("ECCHI").getAsInt()==1?true:false;
                Dato.FANTASY = json_data.get("FANTASY").getAsInt()==1?true:false;
                Dato.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt()==1?true:false;
                Dato.HAREM = json_data.get("HAREM").getAsInt()==1?true:false;
                Dato.HISTORICAL = json_data.get("HISTORICAL").getAsInt()==1?true:false;
                Dato.HORROR = json_data.get("HORROR").getAsInt()==1?true:false;
                Dato.JOSEI = json_data.get("JOSEI").getAsInt()==1?true:false;
                Dato.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt()==1?true:false;
                Dato.MATURE = json_data.get("MATURE").getAsInt()==1?true:false;
                Dato.MECHA = json_data.get("MECHA").getAsInt()==1?true:false;
                Dato.MYSTERY = json_data.get("MYSTERY").getAsInt()==1?true:false;
                Dato.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt()==1?true:false;
                Dato.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt()==1?true:false;
                Dato.ROMANCE = json_data.get("ROMANCE").getAsInt()==1?true:false;
                Dato.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt()==1?true:false;
                Dato.SCI_FI = json_data.get("SCI_FI").getAsInt()==1?true:false;
                Dato.SEINEN = json_data.get("SEINEN").getAsInt()==1?true:false;
                Dato.SHOUJO = json_data.get("SHOUJO").getAsInt()==1?true:false;
                Dato.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt()==1?true:false;
                Dato.SHOUNEN = json_data.get("SHOUNEN").getAsInt()==1?true:false;
                Dato.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt()==1?true:false;
                Dato.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt()==1?true:false;
                Dato.SMUT = json_data.get("SMUT").getAsInt()==1?true:false;
                Dato.SPORTS = json_data.get("SPORTS").getAsInt()==1?true:false;
                Dato.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt()==1?true:false;
                Dato.TRAGEDY = json_data.get("TRAGEDY").getAsInt()==1?true:false;
                Dato.MANHWA = json_data.get("MANHWA").getAsInt()==1?true:false;
                Dato.YAOI = json_data.get("YAOI").getAsInt()==1?true:false;
                Dato.YURI = json_data.get("YURI").getAsInt()==1?true:false;
                if(Dato.MATURE||Dato.ADULT||Dato.ECCHI||Dato.YAOI||Dato.YURI)
                  {
                  Dato.AgeRating = "NC17";
                  Dato.titulo = Adult_Prefix + Dato.titulo;
                  }
                else if(Dato.ACTION||Dato.GENDER_BENDER||Dato.HAREM||Dato.DRAMA||Dato.HORROR||Dato.JOSEI||
                    Dato.SEINEN||Dato.SHOUJO||Dato.SHOUJO_AI||Dato.SHOUNEN_AI||Dato.SHOUNEN)
                  {
                  Dato.AgeRating = "PG13";
                  }
                else
                  Dato.AgeRating = "PG";
                Dato.generos = Dato.getListaEstilos(null);
                Dato.ultimoCapituloLeido = Sistema.parseFloat(Dato.getUltimoCapituloLeido()[0]);
                result.add(Dato);
                }
              }
            else
              {
              // Only a connection error turns the list into null. An empty answer otherwise leaves
              // the empty list created above.
              if(post.errorConectando)
                result = null;
              }
            }
          catch (Exception e)
            {
            }
          }
        }
      else result=null;
      }
    return result;
    }

  /*                                   Favoritos                                									*/

  public String[] getUltimoCapituloLeido()
    {
    // Returns what coreMarcador.getUltimoLeido gives for this manga. The parsers read element 0
    // through Sistema.parseFloat, so the array must have at least one element.
    return coreMarcador.getUltimoLeido(this);
    }


  /**
   * Server-side favourites of user_id, with the same filter encoding as buscarOnline but without
   * fuente or orderby. It never returns null: any failure, including a connection error, leaves
   * the list empty or partly filled.
   */
  public static ArrayList<CoreManga> getMangasFavoritosUserOnline(String user_id, String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGeneros, Integer from, Integer to)
    {
    ArrayList<CoreManga> result = new ArrayList<CoreManga>();
    try
      {
      ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
      // titulo and autor are uppercased in the default locale and must not be null.
      parametros.add(new BasicNameValuePair("titulo", titulo.toUpperCase(Locale.getDefault())));
      parametros.add(new BasicNameValuePair("autor", autor.toUpperCase(Locale.getDefault())));
      String genero = "";
      if(generos.size()>0)
        {
        int i=0;
        for(;i<generos.size()-1;i++)
          genero += generos.get(i).toUpperCase(Locale.getDefault())+"@";
        genero+=generos.get(i);
        }
      parametros.add(new BasicNameValuePair("genero", genero));
      String nogenero = "";
      if(noGeneros.size()>0)
        {
        int i=0;
        for(;i<noGeneros.size()-1;i++)
          nogenero += noGeneros.get(i).toUpperCase(Locale.getDefault())+"@";
        nogenero+=noGeneros.get(i);
        }
      parametros.add(new BasicNameValuePair("nogenero", nogenero));
      if(idioma>-1)
        parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
      parametros.add(new BasicNameValuePair("from", from.toString()));
      parametros.add(new BasicNameValuePair("to", to.toString()));
      // user_id is sent as given, after the paging values.
      parametros.add(new BasicNameValuePair("user_id", user_id));

      Post post = new Post();
      String php = Sistema.source + "app_getFavoritosUser_frag2.php";
      JsonArray datos = post.getServerData(parametros, php);
      if (datos != null)
        {
        int size = datos.size();
        for (int i=0;i<size;i++)
          {
          JsonObject json_data = datos.get(i).getAsJsonObject();
          CoreManga Dato = new CoreManga();
          Dato.titulo = json_data.get("TITULO").getAsString();
          Dato.imagen = json_data.get("IMG").getAsString();
          Dato.ID = json_data.get("ID").getAsInt();
          int votos = json_data.get("VOTOS").getAsInt();
          if(votos==0)
            {
            Dato.puntuacion = "0";
            }
          else
            {
            float temp = (float) json_data.get("PUNTUACION").getAsDouble() / votos;
            Dato.puntuacion = String.format("%.2f", temp);
            }
          Dato.lecturas = json_data.get("LECTURAS").getAsInt();
          Dato.fecha = json_data.get("FECHA").getAsString();
          Dato.autorID = json_data.get("AUTOR").getAsInt();
          Dato.autor = json_data.get("NOMBREAUTOR").getAsString();
          Dato.cabecera1 = json_data.get("CABECERA1").getAsString();
          Dato.cabecera2 = json_data.get("CABECERA2").getAsString();
          Dato.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();
          Dato.ACTION = json_data.get("ACTION").getAsInt()==1?true:false;
          Dato.ADULT = json_data.get("ADULT").getAsInt()==1?true:false;
          Dato.ADVENTURE = json_data.get("ADVENTURE").getAsInt()==1?true:false;
          Dato.COMEDY = json_data.get("COMEDY").getAsInt()==1?true:false;
          Dato.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt()==1?true:false;
          Dato.DRAMA = json_data.get("DRAMA").getAsInt()==1?true:false;
          Dato.ECCHI = json_data.get("ECCHI").getAsInt()==1?true:false;
          Dato.FANTASY = json_data.get("FANTASY").getAsInt()==1?true:false;
          Dato.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt()==1?true:false;
          Dato.HAREM = json_data.get("HAREM").getAsInt()==1?true:false;
          Dato.HISTORICAL = json_data.get("HISTORICAL").getAsInt()==1?true:false;
          Dato.HORROR = json_data.get("HORROR").getAsInt()==1?true:false;
          Dato.JOSEI = json_data.get("JOSEI").getAsInt()==1?true:false;
          Dato.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt()==1?true:false;
          Dato.MATURE = json_data.get("MATURE").getAsInt()==1?true:false;
          Dato.MECHA = json_data.get("MECHA").getAsInt()==1?true:false;
          Dato.MYSTERY = json_data.get("MYSTERY").getAsInt()==1?true:false;
          Dato.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt()==1?true:false;
          Dato.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt()==1?true:false;
          Dato.ROMANCE = json_data.get("ROMANCE").getAsInt()==1?true:false;
          Dato.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt()==1?true:false;
          Dato.SCI_FI = json_data.get("SCI_FI").getAsInt()==1?true:false;
          Dato.SEINEN = json_data.get("SEINEN").getAsInt()==1?true:false;
          Dato.SHOUJO = json_data.get("SHOUJO").getAsInt()==1?true:false;
          Dato.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt()==1?true:false;
          Dato.SHOUNEN = json_data.get("SHOUNEN").getAsInt()==1?true:false;
          Dato.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt()==1?true:false;
          Dato.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt()==1?true:false;
          Dato.SMUT = json_data.get("SMUT").getAsInt()==1?true:false;
          Dato.SPORTS = json_data.get("SPORTS").getAsInt()==1?true:false;
          Dato.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt()==1?true:false;
          Dato.TRAGEDY = json_data.get("TRAGEDY").getAsInt()==1?true:false;
          Dato.MANHWA = json_data.get("MANHWA").getAsInt()==1?true:false;
          Dato.YAOI = json_data.get("YAOI").getAsInt()==1?true:false;
          Dato.YURI = json_data.get("YURI").getAsInt()==1?true:false;
          if(Dato.MATURE||Dato.ADULT||Dato.ECCHI||Dato.YAOI||Dato.YURI)
            {
            Dato.AgeRating = "NC17";
            Dato.titulo = Adult_Prefix + Dato.titulo;
            }
          else if(Dato.ACTION||Dato.GENDER_BENDER||Dato.HAREM||Dato.DRAMA||Dato.HORROR||Dato.JOSEI||
              Dato.SEINEN||Dato.SHOUJO||Dato.SHOUJO_AI||Dato.SHOUNEN_AI||Dato.SHOUNEN)
            {
            Dato.AgeRating = "PG13";
            }
          else
            Dato.AgeRating = "PG";
          Dato.generos = Dato.getListaEstilos(null);
          Dato.ultimoCapituloLeido = Sistema.parseFloat(Dato.getUltimoCapituloLeido()[0]);

          if("JP".equals(Sistema.country)||"KR".equals(Sistema.country))
            {
            Dato.LICENCIADOR = "AUTHOR";
            Dato.WEBLICENCIADOR = "www.google.com";
            }
          else
            {
            if(!(json_data.get("LICENCIADOR") instanceof JsonNull))
              Dato.LICENCIADOR = json_data.get("LICENCIADOR").getAsString();
            if(!(json_data.get("LICENCIAWEB") instanceof JsonNull))
              Dato.WEBLICENCIADOR = json_data.get("LICENCIAWEB").getAsString();
            }
          result.add(Dato);
          }
        }
      }
    catch (Exception e){}
    // Callers get the same empty list for "no favourites" and for a failed request.
    return result;
    }

  /*                                   Local                                			*/
  public static CoreManga getMangaLocal(String ruta)
    {
    // Builds a local manga from one folder. A non-directory, a folder named cache or temp, or any
    // exception gives null. A folder with info.txt gives a manga filled from that JSON. A folder
    // holding only subfolders or nothing gives a manga titled with the folder name. A folder with
    // files but no info.txt gives null.
    CoreManga result = null;
    try{
      File folder = new File(ruta);
      if (folder.isDirectory())
        {
        // Compared in lowercase, so "Cache" or "TEMP" are skipped as well.
        String root = folder.getName().toLowerCase(Locale.getDefault());
        if(root.equals("cache") || root.equals("temp"))
          return null;
        result = new CoreManga();
        result.web = folder.getAbsolutePath();
        boolean conInfo = false;
        // listFiles returns null when the folder cannot be listed. The loop then throws and the
        // catch gives null.
        for (File subfile : folder.listFiles())
          {
          if (!subfile.isDirectory())
            {
            // Any plain file marks the folder as having content, even one that is not info.txt.
            // Only a folder without plain files falls back to its name below.
            conInfo = true;
            if (subfile.getName().equalsIgnoreCase("info.txt"))
              {
              StringBuilder text = new StringBuilder();
              try
                {
                BufferedReader br = new BufferedReader(new FileReader(subfile));
                String line;

                // Lines are concatenated without separators. A read error leaves text empty, the
                // JSONObject constructor then throws, and the result becomes null.
                while ((line = br.readLine()) != null)
                  text.append(line);

                br.close();
                }
              catch (IOException e)
                {
                }
              // Expects an object {"manga": {...}} whose title, author, year, sinopse, top,
              // header1 and estilos keys are all required. A missing key throws, and the folder
              // yields null.
              JSONObject json = new JSONObject(text.toString());
              JSONObject base = (JSONObject) json.get("manga");
              result.local = true;
              result.titulo = base.getString("title");
              result.autor = base.getString("author");
              result.fecha = base.getString("year");
              result.Sinopsis = base.getString("sinopse");
              // Image names become "file:" URIs under the folder. Example: web "/m/Abc" with top
              // "cover.jpg" gives "file:/m/Abc/cover.jpg".
              result.imagen = "file:"+result.web+"/" +base.getString("top");
              result.cabecera1 = "file:"+result.web+"/" +base.getString("header1");
              JSONArray tipos = base.getJSONArray("estilos");
              for(int i=0;i<tipos.length();i++)
                {
                // Names match the flag names case-insensitively; unknown names are ignored.
                if(tipos.getString(i).equalsIgnoreCase("ACTION"))
                  result.ACTION=true;
                else if(tipos.getString(i).equalsIgnoreCase("ADULT"))
                  result.ADULT=true;
                else if(tipos.getString(i).equalsIgnoreCase("ADVENTURE"))
                  result.ADVENTURE=true;
                else if(tipos.getString(i).equalsIgnoreCase("COMEDY"))
                  result.COMEDY=true;
                else if(tipos.getString(i).equalsIgnoreCase("DOUJINSHI"))
                  result.DOUJINSHI=true;
                else if(tipos.getString(i).equalsIgnoreCase("DRAMA"))
                  result.DRAMA=true;
                else if(tipos.getString(i).equalsIgnoreCase("ECCHI"))
                  result.ECCHI=true;
                else if(tipos.getString(i).equalsIgnoreCase("FANTASY"))
                  result.FANTASY=true;
                else if(tipos.getString(i).equalsIgnoreCase("GENDER_BENDER"))
                  result.GENDER_BENDER=true;
                else if(tipos.getString(i).equalsIgnoreCase("HAREM"))
                  result.HAREM=true;
                else if(tipos.getString(i).equalsIgnoreCase("HISTORICAL"))
                  result.HISTORICAL=true;
                else if(tipos.getString(i).equalsIgnoreCase("HORROR"))
                  result.HORROR=true;
                else if(tipos.getString(i).equalsIgnoreCase("JOSEI"))
                  result.JOSEI=true;
                else if(tipos.getString(i).equalsIgnoreCase("MARTIAL_ARTS"))
                  result.MARTIAL_ARTS=true;
                else if(tipos.getString(i).equalsIgnoreCase("MATURE"))
                  result.MATURE=true;
                else if(tipos.getString(i).equalsIgnoreCase("MECHA"))
                  result.MECHA=true;
                else if(tipos.getString(i).equalsIgnoreCase("MYSTERY"))
                  result.MYSTERY=true;
                else if(tipos.getString(i).equalsIgnoreCase("ONE_SHOT"))
                  result.ONE_SHOT=true;
                else if(tipos.getString(i).equalsIgnoreCase("PSYCHOLOGICAL"))
                  result.PSYCHOLOGICAL=true;
                else if(tipos.getString(i).equalsIgnoreCase("ROMANCE"))
                  result.ROMANCE=true;
                else if(tipos.getString(i).equalsIgnoreCase("SCHOOL_LIFE"))
                  result.SCHOOL_LIFE=true;
                else if(tipos.getString(i).equalsIgnoreCase("SCI_FI"))
                  result.SCI_FI=true;
                else if(tipos.getString(i).equalsIgnoreCase("SEINEN"))
                  result.SEINEN=true;
                else if(tipos.getString(i).equalsIgnoreCase("SHOUJO"))
                  result.SHOUJO=true;
                else if(tipos.getString(i).equalsIgnoreCase("SHOUJO_AI"))
                  result.SHOUJO_AI=true;
                else if(tipos.getString(i).equalsIgnoreCase("SHOUNEN"))
                  result.SHOUNEN=true;
                else if(tipos.getString(i).equalsIgnoreCase("SHOUNEN_AI"))
                  result.SHOUNEN_AI=true;
                else if(tipos.getString(i).equalsIgnoreCase("SLICE_OF_LIFE"))
                  result.SLICE_OF_LIFE=true;
                else if(tipos.getString(i).equalsIgnoreCase("SMUT"))
                  result.SMUT=true;
                else if(tipos.getString(i).equalsIgnoreCase("SPORTS"))
                  result.SPORTS=true;
                else if(tipos.getString(i).equalsIgnoreCase("SUPERNATURAL"))
                  result.SUPERNATURAL=true;
                else if(tipos.getString(i).equalsIgnoreCase("TRAGEDY"))
                  result.TRAGEDY=true;
                else if(tipos.getString(i).equalsIgnoreCase("MANHWA"))
                  result.MANHWA=true;
                else if(tipos.getString(i).equalsIgnoreCase("YAOI"))
                  result.YAOI=true;
                else if(tipos.getString(i).equalsIgnoreCase("YURI"))
                  result.YURI=true;
                }
              // Here puntuacion holds the folder's size text, not a score.
              result.puntuacion = Sistema.getStringSizeLengthFile(Sistema.getFileSize(new File(result.web)));
              result.generos = result.getListaEstilos(null);
              result.ultimoCapituloLeido = Sistema.parseFloat(result.getUltimoCapituloLeido()[0]);
              return result;
              }
            }
          }
        if(!conInfo)
          {
          if(result!=null)
            {
            // A folder with no plain files is still returned, titled with the folder name and
            // without any info.txt fields.
            result.local = true;
            result.titulo = folder.getName();
            return result;
            }
          }
        }
      // Una carpeta con archivos pero sin info.txt no se toma como manga
      result = null;
      }
    catch (Exception e)
      {
      result = null;
      }
    return result;
    }

  public static ArrayList<CoreManga> buscarLocal(String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGenero)
    {
    // Scans every folder directly under Sistema.rutaMangas. A folder with info.txt whose name
    // passes the title filter is parsed as in getMangaLocal. A folder without info.txt is added
    // under its folder name, whether or not it matches. Folders named cache or temp are skipped.
    ArrayList<CoreManga> result = new ArrayList<CoreManga>();
    try{
      File mangas = new File(Sistema.rutaMangas);
      for (File manga : mangas.listFiles())
        {
        if(manga.isDirectory())
          {
          String root = manga.getName().toLowerCase(Locale.getDefault());
          if(!(root.equals("cache") || root.equals("temp")))
            {
            CoreManga dato = new CoreManga();
            dato.web = manga.getAbsolutePath();
            boolean conInfo = false;
            // Unlike getMangaLocal, only info.txt itself marks a folder as described; other plain
            // files do not.
            for(File archivo:manga.listFiles())
              {
              if(!archivo.isDirectory()&&archivo.getName().equalsIgnoreCase("info.txt"))
                {
                conInfo = true;
                boolean cumple;
                // The filter checks the folder name, not the JSON title, in lowercase. One
                // character means a prefix match, "" matches everything, and anything else is a
                // substring match. Example: "o" matches "one_x" but not "bone".
                if(titulo != null && titulo.length()==1)
                  cumple = manga.getName().toLowerCase(Locale.getDefault()).startsWith(titulo.toLowerCase());
                else
                  cumple = "".equals(titulo)||manga.getName().toLowerCase(Locale.getDefault()).contains(titulo.toLowerCase());
                if(cumple)
                  {
                  StringBuilder text = new StringBuilder();
                  try
                    {
                    BufferedReader br = new BufferedReader(new FileReader(archivo));
                    String line;

                    while ((line = br.readLine()) != null)
                      text.append(line);

                    br.close();
                    }
                  catch (IOException e)
                    {
                    }
                  // A JSON error in one folder's info.txt escapes to the outer catch. That ends
                  // the whole scan and returns only the folders added before it.
                  JSONObject json = new JSONObject(text.toString());
                  JSONObject base = (JSONObject) json.get("manga");
                  dato.local = true;
                  dato.titulo = base.getString("title");
                  dato.autor = base.getString("author");
                  dato.fecha = base.getString("year");
                  dato.Sinopsis = base.getString("sinopse");
                  dato.imagen = "file:"+dato.web+"/" +base.getString("top");
                  dato.cabecera1 = "file:"+dato.web+"/" +base.getString("header1");
                  JSONArray tipos = base.getJSONArray("estilos");
                  for(int i=0;i<tipos.length();i++)
                    {
                    if(tipos.getString(i).equalsIgnoreCase("ACTION"))
                      dato.ACTION=true;
                    else if(tipos.getString(i).equalsIgnoreCase("ADULT"))
                      dato.ADULT=true;
                    else if(tipos.getString(i).equalsIgnoreCase("ADVENTURE"))
                      dato.ADVENTURE=true;
                    else if(tipos.getString(i).equalsIgnoreCase("COMEDY"))
                      dato.COMEDY=true;
                    else if(tipos.getString(i).equalsIgnoreCase("DOUJINSHI"))
                      dato.DOUJINSHI=true;
                    else if(tipos.getString(i).equalsIgnoreCase("DRAMA"))
                      dato.DRAMA=true;
                    else if(tipos.getString(i).equalsIgnoreCase("ECCHI"))
                      dato.ECCHI=true;
                    else if(tipos.getString(i).equalsIgnoreCase("FANTASY"))
                      dato.FANTASY=true;
                    else if(tipos.getString(i).equalsIgnoreCase("GENDER_BENDER"))
                      dato.GENDER_BENDER=true;
                    else if(tipos.getString(i).equalsIgnoreCase("HAREM"))
                      dato.HAREM=true;
                    else if(tipos.getString(i).equalsIgnoreCase("HISTORICAL"))
                      dato.HISTORICAL=true;
                    else if(tipos.getString(i).equalsIgnoreCase("HORROR"))
                      dato.HORROR=true;
                    else if(tipos.getString(i).equalsIgnoreCase("JOSEI"))
                      dato.JOSEI=true;
                    else if(tipos.getString(i).equalsIgnoreCase("MARTIAL_ARTS"))
                      dato.MARTIAL_ARTS=true;
                    else if(tipos.getString(i).equalsIgnoreCase("MATURE"))
                      dato.MATURE=true;
                    else if(tipos.getString(i).equalsIgnoreCase("MECHA"))
                      dato.MECHA=true;
                    else if(tipos.getString(i).equalsIgnoreCase("MYSTERY"))
                      dato.MYSTERY=true;
                    else if(tipos.getString(i).equalsIgnoreCase("ONE_SHOT"))
                      dato.ONE_SHOT=true;
                    else if(tipos.getString(i).equalsIgnoreCase("PSYCHOLOGICAL"))
                      dato.PSYCHOLOGICAL=true;
                    else if(tipos.getString(i).equalsIgnoreCase("ROMANCE"))
                      dato.ROMANCE=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SCHOOL_LIFE"))
                      dato.SCHOOL_LIFE=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SCI_FI"))
                      dato.SCI_FI=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SEINEN"))
                      dato.SEINEN=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SHOUJO"))
                      dato.SHOUJO=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SHOUJO_AI"))
                      dato.SHOUJO_AI=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SHOUNEN"))
                      dato.SHOUNEN=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SHOUNEN_AI"))
                      dato.SHOUNEN_AI=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SLICE_OF_LIFE"))
                      dato.SLICE_OF_LIFE=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SMUT"))
                      dato.SMUT=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SPORTS"))
                      dato.SPORTS=true;
                    else if(tipos.getString(i).equalsIgnoreCase("SUPERNATURAL"))
                      dato.SUPERNATURAL=true;
                    else if(tipos.getString(i).equalsIgnoreCase("TRAGEDY"))
                      dato.TRAGEDY=true;
                    else if(tipos.getString(i).equalsIgnoreCase("MANHWA"))
                      dato.MANHWA=true;
                    else if(tipos.getString(i).equalsIgnoreCase("YAOI"))
                      dato.YAOI=true;
                    else if(tipos.getString(i).equalsIgnoreCase("YURI"))
                      dato.YURI=true;
                    }
                  dato.puntuacion = Sistema.getStringSizeLengthFile(Sistema.getFileSize(new File(dato.web)));
                  dato.generos = dato.getListaEstilos(null);
                  dato.ultimoCapituloLeido = Sistema.parseFloat(dato.getUltimoCapituloLeido()[0]);
                  result.add(dato);
                  }
                }
              }
            // A directory named .nomedia is never added as a manga.
            if(!".nomedia".equals(manga.getName()))
              {
              if(!conInfo)
                {
                if(dato!=null)
                  {
                  dato.local = true;
                  dato.titulo = manga.getName();
                  result.add(dato);
                  }
                }
              }
            }
          }
        }
      }
    catch (Exception e)
      {
      }
    return result;
    }

  /*                                   Local                                		*/

  public ArrayList<CoreSources> getSources(Thread cancel)
    {
    // Synchronous counterpart of SourcesTask. It builds the same request, retries the same way and
    // orders by Sistema.idioma. It also checks cancel between steps, keeps the server's source
    // names and gives the local source no name. cancel is read without a null check for a remote
    // manga, so it must be non-null. An interrupted cancel gives an empty list.
    ArrayList<CoreSources> result = new ArrayList<CoreSources>();
    if(local)
      {
      CoreSources dato = new CoreSources();
      dato.MangaID = ID;
      dato.Web = web;
      dato.ID = CoreSources.LOCAL;
      dato.UltimoCapitulo = "";
      dato.Segura = "";
      dato.Idioma = this.idioma;
      dato.mangaPadre = this;
      result.add(dato);
      this.fuentes = result;
      }
    else
      {
      try{
        if(!cancel.isInterrupted())
          {
          ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
          parametros.add(new BasicNameValuePair("id", this.ID.toString()));
          parametros.add(new BasicNameValuePair("idioma", this.idioma.toString()));
          if(Application.getInstance().getCurrentUser()!=null)
            parametros.add(new BasicNameValuePair("user_id", Application.getInstance().getCurrentUser()._id.toString()));
          else
            parametros.add(new BasicNameValuePair("user_id", ""));
          Post post = new Post();
          String php = Sistema.source + "app_getSourcesOfManga.php";
          JsonArray datos = null;
          int intentos = 0;
          while(datos==null||datos.size()==0)
            {
            datos = post.getServerData(parametros, php);
            intentos++;
            if(intentos>3)
              {
              Sistema.c_ControlErrores.addToLog("Se ha intentado obtener el numero maximo de fuentes");
              break;
              }
            }
          Sistema.tryStartDebug(post, "app_getSourcesOfManga.txt");
          if (datos != null)
            {
            // Each interruption check returns a new empty list and leaves fuentes unchanged.
            if(cancel.isInterrupted())
              {
              result = new ArrayList<CoreSources>();
              return result;
              }
            int size = datos.size();
            for(int i = 0;i<size;i++)
              {
              if(cancel.isInterrupted())
                {
                result = new ArrayList<CoreSources>();
                return result;
                }
              JsonObject json_data = datos.get(i).getAsJsonObject();
              CoreSources dato = new CoreSources();
              dato.MangaID = json_data.get("ID").getAsInt();
              dato.Web = json_data.get("WEB").getAsString();
              dato.ID = json_data.get("FUENTE").getAsInt();
              dato.UltimoCapitulo = json_data.get("ULTIMOCAPITULO").getAsString();
              dato.Segura = json_data.get("SEGURA").getAsString();
              dato.Idioma = json_data.get("IDIOMA").getAsInt();
              dato.Name = json_data.get("NAME").getAsString();
              dato.IMG = json_data.get("IMG").getAsString();
              dato.mangaPadre = this;
              if(Application.getInstance().getCurrentUser()!=null)
                {
                if("null".equals(json_data.get("NOTIFICACION").toString()))
                  dato.drawableAdded = R.drawable.alarm;
                else
                  dato.drawableAdded = R.drawable.no_alarm;
                }
              else
                {
                if(c_ConexionesBD.getInstance().alMenosUnRegistro("notif_capitulos", "where mangadataid="+dato.MangaID))
                  dato.drawableAdded = R.drawable.no_alarm;
                else
                  dato.drawableAdded = R.drawable.alarm;
                }
              result.add(dato);
              }//FIN FOR
            }//FIN NULL

          //Reordeno por defecto por idioma preferente.
          int size = result.size();
          ArrayList<CoreSources> resultOrdenadoIdioma = new ArrayList<CoreSources>();
          for(int i = 0;i<size;i++)
            {
            if(result.get(i).Idioma== Sistema.idioma)
              resultOrdenadoIdioma.add(0,result.get(i));
            else
              resultOrdenadoIdioma.add(result.get(i));
            }

          // fuentes is replaced only here. The catch below returns the sources parsed so far
          // without storing them.
          this.fuentes = resultOrdenadoIdioma;
          return resultOrdenadoIdioma;
          }//FIN IF INTERRUMPIDO
        else
          {
          result = new ArrayList<CoreSources>();
          }
        }
      catch (Exception e){}
      }
    return result;
    }

  //**********************************COMENTARIOS****************************************
  public static class Comentarios implements iBindable
    {
    public static final int bloqueoComentarioCantidad = 10;
    /**
     * One comment as read by getComentarios. fecha holds relative-time text, avatar holds an
     * absolute URL or "", idPadre holds the ID_ORIGEN column, and titulo and mangaid keep their
     * defaults when those columns are absent.
     */
    public String flag,
                  avatar = "",
                  autor,
                  titulo = "",
                  fecha = "",
                  comentario;
    public Long user_id = -1L;
    public Integer
                  like = 0,
                  dislike = 0,
                  comments = 0,
                  id = -1,
                  idPadre = -1,
                  mangaid = -1;
    /**
     * Click handlers that ComentariosLoader copies from its own fields into each comment it loads.
     */
    public MButton.OnClickListener upVote,
                                    downVote,
                                    seeCommments,
                                    OnClickFicha;

    @Override
    public boolean Insert()
      {
      return true;
      }

    @Override
    public boolean Update()
      {
      return true;
      }

    @Override
    public boolean Delete()
      {
      return true;
      }
    }

  /**
   * Pages the comments of one manga and parent for an incremental list. It calls getComentarios
   * with the page number as from and hasta as to, and copies its four click handlers into every
   * comment.
   */
  public static class ComentariosLoader extends ArrayList<Comentarios> implements ISupportIncrementalLoading
    {
    public MButton.OnClickListener downVote,
                                    seeCommments,
                                    OnClickFicha;
    public MButton.OnClickListener upVote;
    String MangaID = "";
    String user_id = "";
    String id_origen = "";
    /**
     * -1 means no page cap. With any other value, a page number at or past limit returns null
     * without a request.
     */
    int limit = -1;
    /**
     * Sent as the to parameter of every page request.
     */
    public int hasta = 20;

    public ComentariosLoader(String MangaID, String user_id, String id_origen)
      {
      this.MangaID = MangaID;
      this.user_id = user_id;
      this.id_origen = id_origen;
      }

    @Override
    public ArrayList<Comentarios> LoadMoreItemsAsync(int pagina)
      {
      ArrayList<Comentarios> result;
      try{
        if(limit!=-1&&pagina>=limit)
          result = null;
        else
          {
          // id_origen is passed as the parent id, so one loader covers either top-level comments
          // or replies to one comment.
          result = getComentarios(MangaID, user_id, id_origen, pagina, hasta);
          for(Comentarios c:result)
            {
            c.upVote = upVote;
            c.downVote = downVote;
            c.seeCommments = seeCommments;
            c.OnClickFicha = OnClickFicha;
            }
          // An empty page is returned as null. So is any exception, including one from iterating a
          // null list.
          if(result.size()==0) result = null;
          }
        }
      catch (Exception e){result = null;}
      return result;
      }
    @Override
    public ArrayList getItemList(){return this;}
    }

  /**
   * Asks app_getComentarios.php for the count only (solocantidad true, range 0 to 999999999) and
   * returns the raw reply with newlines removed. A null user_id is sent as "". Any exception gives
   * "0".
   */
  public static String getCantidadComentarios(String MangaID, String user_id, String id_padre)
    {
    String result = "0";
    try
      {
      ArrayList<Comentarios> result1 = new ArrayList<Comentarios>();
      try{
        ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
        String user_id_temp = user_id;
        if(user_id_temp==null)
          user_id_temp = "";
        parametros.add(new BasicNameValuePair("user_id", user_id_temp));
        parametros.add(new BasicNameValuePair("mangaid", MangaID));
        parametros.add(new BasicNameValuePair("id_padre", id_padre));
        parametros.add(new BasicNameValuePair("solocantidad", "true"));
        parametros.add(new BasicNameValuePair("from", "0"));
        parametros.add(new BasicNameValuePair("to", "999999999"));
        Post post = new Post();
        String php = Sistema.source + "app_getComentarios.php";
        // Returns straight from inside the try. The assignments below run only after an exception
        // has been caught.
        return post.getServerString(parametros, php).replace("\n","");
        }
      catch(CancellationException e)
        {
        result1.clear();
        }
      catch(Exception e)
        {

        }
        result = "0";
      }
    catch (Exception e)
      {
      result = "0";
      }
    return  result;
    }

  /**
   * Runs two requests on a new thread: the first notr_cantcomments comments starting at 0, then
   * the total count. It calls the listener once, on that same background thread, so a listener
   * that touches views has to move to the UI thread itself.
   */
  public static void getComments(
      Context ctx,
      String MangaID,
      String user_id,
      String id_padre,
      int notr_cantcomments,
      @NonNull final CommentsListener listener)
    {
    // Copied into final locals so the anonymous Thread can capture them.
    final String _MangaID = MangaID;
    final String _user_id = user_id;
    final String _id_padre = id_padre;
    final int _notr_cantcomments = notr_cantcomments;
    new Thread()
      {
      @Override
      public void run()
        {
        super.run();
        ArrayList<Comentarios> result = getComentarios(_MangaID,_user_id,_id_padre,0, _notr_cantcomments);
        String cantidad = getCantidadComentarios(_MangaID, _user_id, _id_padre);
        listener.onCommentsRecived(result, cantidad);
        }
      }.start();
    }

  /**
   * Fetches the users who liked a comment on a new thread and calls the listener on that thread.
   * Failures give an empty or partial list, and an exception thrown by the listener is swallowed.
   */
  public static void getLikesAsync(
      Integer comentario_id,
      final ComentariosLikesListener listener)
    {
    final Integer _comentario_id = comentario_id;
    new Thread()
      {
      @Override
      public void run()
        {
        super.run();
        ArrayList<ComentariosLikes> result = new ArrayList<ComentariosLikes>();
        try{
          ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
          parametros.add(new BasicNameValuePair("comentario_id", _comentario_id.toString()));
          Post post = new Post();
          String php = Sistema.source + "app_getLikes.php";
          JsonArray datos = post.getServerData(parametros, php);
          if (datos != null)
            {
            int size = datos.size();
            for (int i=0;i<size;i++)
              {
              JsonObject json_data = datos.get(i).getAsJsonObject();
              ComentariosLikes Dato = new ComentariosLikes();
              try
                {
                Dato.avatar = json_data.get("user_avatar").getAsString();
                if(Dato.avatar!=null&&Dato.avatar.length()>0)
                  {
                  String temp = Dato.avatar.toLowerCase();
                  // Absolute http or https avatars are kept. A relative one keeps the part from
                  // its first "/" onward, appended to Sistema.web. Example: "./img/a.png" becomes
                  // Sistema.web + "/img/a.png". A value without any "/" makes substring(-1) throw,
                  // and the catch turns that into "".
                  if(temp.startsWith("https:")||temp.startsWith("http:")) {}
                  else
                    {
                    Dato.avatar = Sistema.web+ Dato.avatar.substring(Dato.avatar.indexOf("/"));
                    }
                  }
                else
                  Dato.avatar = "";
                }
              catch (Exception e)
                {
                Dato.avatar = "";
                }
              Dato.id = json_data.get("USER_ID").getAsInt();
              Dato.username = json_data.get("username").getAsString();
              result.add(Dato);
              }//FIN FOR
            }//FIN NULL
          }//FIN TRY
        catch (CancellationException e)
          {
          // If even clearing fails, the thread ends without calling the listener.
          try
            {
            result.clear();
            }
          catch (Exception e2)
            {
            return;
            }
          }
        catch (Exception e)
          {
          }
        try
          {listener.onComentariosLikes(result);}
        catch(Exception e){}
        }//FIN RUN
      }.start();
    }

  /**
   * Fetches by comentario_id alone, with empty manga, user and parent ids, and returns the first
   * row or null.
   */
  public static Comentarios getComentario(String comentario_id)
    {
    ArrayList<Comentarios> dato = getComentarios("", "", "", comentario_id,0, 100);
    return dato==null||dato.size()==0?null:dato.get(0);
    }
  /**
   * Same as the full form with an empty comentario_id, so rows are selected by manga and parent
   * only.
   */
  public static ArrayList<Comentarios> getComentarios(String MangaID, String user_id, String id_padre, Integer from, Integer to)
    {
    return getComentarios(MangaID, user_id, id_padre, "", from, to);
    }
  /**
   * Parses app_getComentarios.php rows into Comentarios. A failure inside the inner try keeps the
   * comments parsed so far, and a CancellationException empties them. The outer catch, which
   * yields null, is reached only by failures outside that inner try.
   */
  public static ArrayList<Comentarios> getComentarios(String MangaID, String user_id, String id_padre, String comentario_id, Integer from, Integer to)
    {
    ArrayList<Comentarios> result;
    try
      {
      result = new ArrayList<Comentarios>();
      try{
        ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
        String user_id_temp = user_id;
        // A null user_id is sent as ""; the other ids are sent as given.
        if(user_id_temp==null)
          user_id_temp = "";
        parametros.add(new BasicNameValuePair("user_id", user_id_temp));
        parametros.add(new BasicNameValuePair("mangaid", MangaID));
        parametros.add(new BasicNameValuePair("id_padre", id_padre));
        parametros.add(new BasicNameValuePair("comentario_id", comentario_id));
        parametros.add(new BasicNameValuePair("from", from.toString()));
        parametros.add(new BasicNameValuePair("to", to.toString()));
        Post post = new Post();
        String php = Sistema.source + "app_getComentarios.php";
        JsonArray datos = post.getServerData(parametros, php);
        if (datos != null)
          {
          int size = datos.size();
          for (int i=0;i<size;i++)
            {
            JsonObject json_data = datos.get(i).getAsJsonObject();
            Comentarios Dato = new Comentarios();
            Dato.autor = json_data.get("username").getAsString();
            Dato.comentario = json_data.get("COMENTARIO").getAsString();
            Dato.user_id = json_data.get("user_id").getAsLong();
            try
              {
              Dato.avatar = json_data.get("user_avatar").getAsString();
              if(Dato.avatar!=null&&Dato.avatar.length()>0)
                {
                String temp = Dato.avatar.toLowerCase();
                // Absolute URLs are kept. Any other non-empty value is taken as an avatar file
                // name and appended to a fixed download URL, unlike getLikesAsync, which builds
                // avatars from Sistema.web.
                if(temp.startsWith("https:")||temp.startsWith("http:")) {}
                else
                  {
                  Dato.avatar = "http://comics.example/forums/download/file.php?avatar="+Dato.avatar;
                  }
                }
              else
                Dato.avatar = "";
              }
            catch (Exception e)
              {
              Dato.avatar = "";
              }
            Dato.fecha = json_data.get("FECHA").getAsString();
            // Replaces the stored date with text relative to now at minute resolution, such as "5
            // minutes ago", after converting the server text through Sistema.getDate and
            // Sistema.getDateInMillis. A date that fails to convert throws and stops parsing at
            // this row.
            Dato.fecha = DateUtils.getRelativeTimeSpanString(
                Sistema.getDateInMillis(
                    Sistema.getDate(Dato.fecha)),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
            Dato.like = json_data.get("LIKES").getAsInt();
            Dato.dislike = json_data.get("DISLIKES").getAsInt();
            Dato.comments = json_data.get("SUBCOMMENTS").getAsInt();
            Dato.id = json_data.get("ID").getAsInt();
            Dato.idPadre = json_data.get("ID_ORIGEN").getAsInt();
            // TITULO and MANGAID are optional. When absent, get returns null, the call throws, the
            // local catch ignores it, and "" and -1 stay.
            try
              {
              Dato.titulo = json_data.get("TITULO").getAsString();
              }
            catch (Exception e)
              {
              }
            try
              {
              Dato.mangaid = json_data.get("MANGAID").getAsInt();
              }
            catch (Exception e)
              {
              }
            result.add(Dato);
            }//FIN FOR
          }//FIN NULL
        }//FIN TRY
      catch (CancellationException e)
        {
        result.clear();
        }
      catch (Exception e)
        {
        }
      }
    catch (Exception e)
      {
      result = null;
      }
    return result;
    }



  public static class ComentariosLikes
    {
    public Integer id;
    public String avatar,username;
    }
  public interface CommentsListener
    {
    /**
     * Called once from getComments' background thread with the comment list and the raw count
     * text.
     */
    public void onCommentsRecived(ArrayList<Comentarios> comentarios, String cantidad);
    }
  public interface ComentariosLikesListener
    {
    /**
     * Called once from getLikesAsync's background thread, with an empty list when the request
     * failed.
     */
    public void onComentariosLikes(ArrayList<ComentariosLikes> likes);
    }
  //**********************************COMENTARIOS****************************************

//****************************************LOADERS************************************************
  public static class BuscarOnline
      extends ArrayList<CoreManga>
      implements ISupportIncrementalLoading
    {
    /**
     * Search criteria fixed at construction; each page repeats the same search with a page size of
     * 20.
     */
    public final String titulo, autor;
    public final Integer idioma, fuente, orderBy;
    public final ArrayList<String> generos, noGeneros;

    public BuscarOnline(String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGeneros, int fuente, int orderBy)
      {
      this.titulo = titulo;
      this.idioma = idioma;
      this.fuente = fuente;
      this.autor = autor;
      this.generos = generos;
      this.noGeneros = noGeneros;
      this.orderBy = orderBy;
      }

    @Override
    public ArrayList<?> LoadMoreItemsAsync(int pagina)
      {
      ArrayList<CoreManga> result = new ArrayList<CoreManga>();
      try{
        // pagina goes in as from and 20 as to. A failed search returns null from buscarOnline, and
        // that null is passed through unchanged.
        result = CoreManga.buscarOnline(this.titulo, this.idioma, this.autor, this.generos, this.noGeneros, pagina, 20, this.fuente, this.orderBy);
        }
      catch (Exception e){}
      return result;
      }
    @Override
    public ArrayList getItemList(){return this;}
    }
  public static class BuscarLocal
      extends ArrayList<CoreManga>
      implements ISupportIncrementalLoading
    {
    public final String titulo, autor;
    public final Integer idioma;
    public final ArrayList<String> generos, noGeneros;

    public BuscarLocal(String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGeneros)
      {
      this.titulo = titulo;
      this.idioma = idioma;
      this.autor = autor;
      this.generos = generos;
      this.noGeneros = noGeneros;
      }

    /**
     * pagina is ignored: every call rescans the whole folder and returns all matches again.
     */
    @Override
    public ArrayList<?> LoadMoreItemsAsync(int pagina)
      {
      ArrayList<CoreManga> result = new ArrayList<CoreManga>();
      try{
        result = CoreManga.buscarLocal(this.titulo, this.idioma, this.autor, this.generos, this.noGeneros);
        }
      catch (Exception e){}
      return result;
      }
    /**
     * Fills this list from one full scan and returns it, for callers that load without paging.
     * Calling it twice adds every manga a second time.
     */
    public BuscarLocal LoadItems()
      {
      ArrayList<CoreManga> temp = new ArrayList<CoreManga>();
      try{
        temp = CoreManga.buscarLocal(this.titulo, this.idioma, this.autor, this.generos, this.noGeneros);
        }
      catch (Exception e){}
      for(CoreManga dato:temp)
        add(dato);
      return this;
      }
    @Override
    public ArrayList getItemList(){return this;}
    }
  public static class BuscarFavoritos
      extends ArrayList<CoreManga>
      implements ISupportIncrementalLoading
    {
    /**
     * userid decides inside getMangasFavoritosOnline whether the server or the local fav table is
     * used.
     */
    public final String userid, titulo, autor;
    public final Integer idioma;
    public final ArrayList<String> generos, noGeneros;
    int intetos = 0;

    public BuscarFavoritos(String userid, String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGeneros)
      {
      this.userid = userid;
      this.titulo = titulo;
      this.idioma = idioma;
      this.autor = autor;
      this.generos = generos;
      this.noGeneros = noGeneros;
      }

    @Override
    public ArrayList<?> LoadMoreItemsAsync(int pagina)
      {
      ArrayList<CoreManga> result = new ArrayList<CoreManga>();
      try{
        // Pages of 10. For signed-out users, pagina becomes the offset of the local fav query.
        // Both an empty list and null come back as null.
        result = CoreManga.getMangasFavoritosOnline(this.userid, this.titulo, this.idioma, this.autor, this.generos, this.noGeneros, pagina, 10);
        if(result==null||result.size()==0)
          result = null;
        }
      catch (Exception e){}
      return result;
      }
    @Override
    public ArrayList getItemList(){return this;}
    }
  public static class Top100Vistos
      extends ArrayList<CoreManga>
      implements ISupportIncrementalLoading
    {
    @Override
    public ArrayList<?> LoadMoreItemsAsync(int pagina)
      {
      ArrayList<CoreManga> result = new ArrayList<CoreManga>();
      try{
        // idioma -1 is sent as "-1", and each result's idioma is stamped -1.
        result = CoreManga.top100Vistos(-1, pagina, 20);
        }
      catch (Exception e){}
      return result;
      }
    @Override
    public ArrayList getItemList(){return this;}

    }
  public static class Top100Valorados
      extends ArrayList<CoreManga>
      implements ISupportIncrementalLoading
    {
    @Override
    public ArrayList<?> LoadMoreItemsAsync(int pagina)
      {
      ArrayList<CoreManga> result = new ArrayList<CoreManga>();
      try{
        // Same paging as Top100Vistos against the best-rated query.
        result = CoreManga.top100Rated(-1, pagina, 20);
        }
      catch (Exception e){}
      return result;
      }
    @Override
    public ArrayList getItemList(){return this;}
    }
  public static class Top100Adultos
      extends ArrayList<CoreManga>
      implements ISupportIncrementalLoading
    {
    @Override
    public ArrayList<?> LoadMoreItemsAsync(int pagina)
      {
      ArrayList<CoreManga> result = new ArrayList<CoreManga>();
      try{
        // Same paging against the adult query, whose images may be blanked as described there.
        result = CoreManga.top100Adult(-1, pagina, 20);
        }
      catch (Exception e){}
      return result;
      }
    @Override
    public ArrayList getItemList(){return this;}
    }
  public static class similares extends ArrayList<CoreManga> implements ISupportIncrementalLoading
    {
    final CoreManga manga;
    public similares(CoreManga dato)
      {
      this.manga = dato;
      }
    @Override
    public ArrayList<?> LoadMoreItemsAsync(int pagina)
      {
      ArrayList<CoreManga> result = new ArrayList<CoreManga>();
      try{
        // Pages of 20 with language -1. Each page draws its genres again, and when dato has more
        // than three the draw is random, so pages may use different genre sets.
        result = CoreManga.similares(manga, -1, pagina, 20);
        }
      catch (Exception e){}
      return result;
      }
    @Override
    public ArrayList getItemList(){return this;}
    }
//****************************************LOADERS************************************************

  public static String getSinopsis(Integer IDManga, Integer Idioma, Thread cancel)
    {
    // Fetches the synopsis for IDManga in Idioma and reads SINOPSIS from the first row only. It
    // returns "" when cancel is interrupted before or after the request, when nothing came back,
    // or on any error. cancel may be null.
    String result;
    try{
      if(cancel!=null&&cancel.isInterrupted())
        {
        result = "";
        }
      else
        {
        ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
        parametros.add(new BasicNameValuePair("mangaid", IDManga.toString()));
        parametros.add(new BasicNameValuePair("idioma", Idioma.toString()));
        Post post = new Post();
        String php = Sistema.source + "app_getSinopsis.php";
        JsonArray datos = post.getServerData(parametros, php);
        if(datos!=null)
          {
          if(cancel!=null && cancel.isInterrupted())
            {
            result = "";
            }
          else
            {
            JsonObject json_data = datos.get(0).getAsJsonObject();
            result = json_data.get("SINOPSIS").getAsString();
            }
          }
        else
          result = "";
        }
      }
    catch (Exception e)
      {
      result = "";
      }
    return result;
    }
  /**
   * Uses the stored Sinopsis when it is non-empty. Otherwise it fetches with this manga's ID and
   * stores the answer, so an empty answer is fetched again on the next call.
   */
  public String getSinopsis(Integer idioma, Thread cancel)
    {
    String result;
    if(this.Sinopsis.length()>0)
      result = this.Sinopsis;
    else
      {
      this.Sinopsis = CoreManga.getSinopsis(this.ID, idioma, cancel);
      return this.Sinopsis;
      }
    return result;
    }


  public FutureTask<String> getImagenFromGoogleAsynk()
    {
    return new FutureTask<String>(new Callable<String>()
    {
    @Override
    public String call()
        throws Exception
      {
      return "";
      }
    });
    }

  /**
   * Builds four labelled paragraphs, with an empty paragraph before the synopsis. Values are
   * inserted as given, without escaping. Example: titulo "A" starts the result with "<p>Titulo :
   * A</P>".
   */
  public static String htmlSinopsis(String titulo, String autor, String genero, String resumen)
    {
    String titulotmp = "<p>Titulo : " + titulo + "</P>";
    String autortmp = "<p>Autor : " + autor + "</P>";
    String generotmp = "<p>Genero : " + genero + "</P>";
    String resumentmp = "<p>Sinopsis : " + resumen + "</P>";
    return titulotmp + autortmp + generotmp + "<p></p>" + resumentmp;
    }


  /**
   * With Sistema.avoidGlobalAnimation set, always cabecera1. Otherwise cabecera2 when it is
   * non-empty, falling back to cabecera1.
   */
  public String getCabecera()
    {
    String result="";
    if(Sistema.avoidGlobalAnimation)
      result = this.cabecera1;
    else
      result = ("".equals(this.cabecera2))?this.cabecera1:this.cabecera2;
    return result;
    }

  /**
   * Example: titulo "Abc Def" gives rutaMangas + "Abc_Def/". Only spaces are replaced, and an NC17
   * title keeps its "(+17)" prefix in the path.
   */
  public String getLocalPath()
    {
    return Sistema.rutaMangas + titulo.replace(" ", "_") + "/";
    }

/**
 * Fixed file name under Sistema.BD_PATH, so only one serialized manga exists at a time and each
 * serializar call overwrites it.
 */
public static final String SERIALNAME = "tmp_mang";

  /**
   * Writes this manga through the custom writeObject and reports success by checking that the file
   * exists afterwards. Only IOException is caught, so a null in a field that writeObject unboxes
   * leaves the method as a NullPointerException.
   */
  public boolean serializar()
    {
    boolean result;
    try
      {
      FileOutputStream fileOut = new FileOutputStream(Sistema.BD_PATH+SERIALNAME);
      ObjectOutputStream out = new ObjectOutputStream(fileOut);
      out.writeObject(this);
      out.close();
      fileOut.close();
      result = new File(Sistema.BD_PATH+SERIALNAME).exists();
      }
    catch (IOException e)
      {
      result = false;
      }
    return result;
    }

  /**
   * Reads the manga saved by serializar. A missing file, a stream written with another field
   * sequence, or any other failure gives null.
   */
  public static CoreManga deserializar()
    {
    CoreManga manga = null;
    try
      {
      FileInputStream fileIn = new FileInputStream(Sistema.BD_PATH+SERIALNAME);
      ObjectInputStream in = new ObjectInputStream(fileIn);
      manga = (CoreManga) in.readObject();
      in.close();
      fileIn.close();
      }
    catch (Exception e)
      {
      manga = null;
      }
    return manga;
    }

  /**
   * Finds the smallest multiple of 100 greater than ID and builds Sistema.web +
   * "/mangas/<bucket>/<ID>". Examples: ID 250 gives bucket 300, ID 99 gives 100, ID 300 gives 400.
   * IDs of 100000000 or more keep the default text.
   */
  public String getMangaDirectorio()
    {
    String result="No hay tanto manga";
    int finVector = 100;
    while(finVector<100000000)
      {
      if(ID<finVector)
        {
        result = Sistema.web+"/mangas/"+String.valueOf(finVector)+"/"+ID;
        break;
        }
      finVector+=100;
      }
    return result;
    }

  /**
   * Loads one source's chapters into param.capitulos and reports through the CapitulosNotification
   * listener. A negative source ID returns null. If the current loader already holds an equal
   * source with a non-empty list, that list is reported again and the same thread is returned.
   * Otherwise the previous loader is interrupted and a new one either starts in the background or
   * runs on the caller's thread.
   */
  public Thread getCapitulos(CoreSources param, boolean async)
    {
    Thread result;
    if(param.ID<0)
      result = null;
    else
      {
      // A reload happens when there is no loader yet, when the source differs by CoreSources' own
      // equals, or when the earlier load left an empty chapter list.
      if((tCapitulos==null)||(!param.equals(tCapitulos.data))||!(tCapitulos.data instanceof CoreSources)||((CoreSources)tCapitulos.data).capitulos.size()==0)
        {
        // Interrupting makes the old loader stop at its next isInterrupted check and report
        // onCapitulosCancelled for its own source.
        if(tCapitulos!=null)
          tCapitulos.interrupt();
        tCapitulos = new MThread(param)
        {
        @Override
        public void run()
          {
          ArrayList<CoreCapitulo> result = new ArrayList<CoreCapitulo>();
          int error = 0;
          // Up to three passes. An exception anywhere in a pass adds one to error and starts the
          // pass again. A pass that ends normally reaches the break below. After three failed
          // passes nothing is reported.
          while(error<3)
          try
            {
              CoreSources datafinal = (CoreSources) this.data;

              // Started is reported here only when run() executes on the main looper thread, which
              // is the synchronous call from the UI. The async path reports it in start() instead,
              // and a synchronous call from a background thread reports no start.
              if(Looper.myLooper() == Looper.getMainLooper())
                callCapitulosStarted(datafinal);

              if(isInterrupted())
                {}
              else
                {
                // Decided by the source's parent manga, the manga that built the source, not by a
                // field of this loader.
                if(datafinal.mangaPadre.local)
                  {
                  File folder = new File(((CoreSources) data).mangaPadre.web);
                  if (folder.exists())
                    {
                    File[] listOfFiles = folder.listFiles();
                    // Sorted with AlphanumComparator before parsing, so chapters are listed in
                    // that order.
                    Arrays.sort(listOfFiles, new AlphanumComparator());//ordena por numero
                    for (File subfile : listOfFiles)
                      {
                      String fileName = subfile.getName().toUpperCase();
                      // Chapters are subfolders or files whose uppercased name ends in ZIP, CBR or
                      // CBZ; other files are ignored.
                      if (subfile.isDirectory() || fileName.endsWith("ZIP") || fileName.endsWith("CBR") || fileName.endsWith("CBZ"))
                        {
                        // Skips .nomedia and any path ending in .dwnl.
                        if (!".nomedia".equals(subfile.getName())&&!subfile.getAbsolutePath().endsWith(".dwnl"))
                          {
                          boolean add = true;
                          // A leftover "_temp" folder is deleted and skipped; if the deletion
                          // fails, it is listed as a chapter.
                          if(subfile.getAbsolutePath().endsWith("_temp"))
                            if(Sistema.deleteDirectory(subfile)) add=false;
                          if(add)
                            {
                            CoreCapitulo dato = new CoreCapitulo();
                            dato.ID = -1;
                            dato.IDMangaData = -1;
                            dato.IDManga = -1;
                            // Every occurrence of ZIP, CBR and CBZ is removed from the uppercased
                            // name, including any inside the title text.
                            String aux = fileName.replace("ZIP", "").replace("CBR", "").replace("CBZ", "");

                            String capitulo = "";
                            String titulo = "";

                            // Text before the first "-" is the chapter number, and the rest, with
                            // every "-" removed, is the title. Example: "12 - First Day.cbz"
                            // uppercases to "12 - FIRST DAY.CBZ", becomes "12 - FIRST DAY." and
                            // splits into capitulo "12" and titulo "FIRST DAY.".
                            int index = aux.indexOf("-");
                            if (index > -1)
                              {
                              capitulo = aux.substring(0, index).trim();
                              titulo = aux.substring(index);
                              titulo = titulo.replace("-", "").trim();
                              }
                            else
                              {
                              // Without a "-", the uppercased name is used, with the extension
                              // text removed and a trailing dot dropped. Example: "12.cbz" gives
                              // capitulo "12" and the title "12.cbz".
                              capitulo = fileName.replace("ZIP", "").replace("CBR", "").replace("CBZ", "");
                              if (capitulo.endsWith("."))
                                capitulo = capitulo.substring(0, capitulo.length() - 1);
                              titulo = subfile.getName();
                              }
                            String size = Sistema.getStringSizeLengthFile(Sistema.getFileSize(subfile));
                            dato.capitulo = Sistema.parseFloat(capitulo);
                            // The file or folder size is appended in parentheses after two spaces,
                            // such as "FIRST DAY.  (3 MB)" if the size text is "3 MB".
                            dato.titulo = titulo+"  ("+size+")";
                            dato.source = (CoreSources) this.data;
                            dato.RutaLocal = subfile.getAbsolutePath();
                            dato.OnClickDownload = null;

                            // Status 1 is read, 0 is in progress and any other value unread;
                            // server chapters use the same mapping.
                            int status = coreMarcador.getStatus(dato);
                            if (status == 1)
                              {
                              dato.estado = CoreCapitulo.LEIDO;
                              dato.icon = R.drawable.read_end;
                              }
                            else if (status == 0)
                              {
                              dato.estado = CoreCapitulo.LEYENDO;
                              dato.icon = R.drawable.read_pause;
                              }
                            else
                              {
                              dato.estado = CoreCapitulo.LEER;
                              dato.icon = R.drawable.read;
                              }
                            result.add(dato);
                            }
                          }
                        }
                      }
                      // Checked once, after the whole folder is listed. An interruption discards
                      // the list and leaves capitulos as it was.
                      if(isInterrupted())
                        {
                        callCapitulosCancelled(datafinal);
                        return;
                        }
                      // Set only when the folder exists. A missing folder still ends in
                      // callCapitulosRecived with the previous list.
                      datafinal.capitulos = result;
                    }//FIN EXISTE
                  }//FIN IF LOCAL
                  else
                    {
                    ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                    parametros.add(new BasicNameValuePair("id", datafinal.MangaID.toString()));
                    parametros.add(new BasicNameValuePair("idioma", datafinal.Idioma.toString()));
                    Post post = new Post();
                    String php = Sistema.source + "app_getCapitulos.php";
                    JsonArray datos = null;
                    int intentos = 0;
                    // Same four-call retry as for sources, except that interruption is checked
                    // before each call and ends the load with a cancel notice.
                    while(datos==null||datos.size()==0)
                      {
                      if(isInterrupted())
                        {
                        callCapitulosCancelled(datafinal);
                        return;
                        }
                      datos = post.getServerData(parametros, php);
                      intentos++;
                      if(intentos>3)
                        {
                        Sistema.c_ControlErrores.addToLog("Se ha intentado obtener el numero maximo de capitulos");
                        break;
                        }
                      }

                    Sistema.tryStartDebug(post, "app_getCapitulos.txt");
                    if (datos != null)
                      {
                      if(isInterrupted())
                        {
                        callCapitulosCancelled(datafinal);
                        return;
                        }
                      int size = datos.size();
                      for (int i=0;i<size;i++)
                        {
                        if(isInterrupted())
                          {
                          callCapitulosCancelled(datafinal);
                          return;
                          }
                        JsonObject json_data = datos.get(i).getAsJsonObject();
                        CoreCapitulo dato = new CoreCapitulo();
                        dato.ID = json_data.get("ID").getAsInt();
                        dato.IDMangaData = json_data.get("MANGADATAID").getAsInt();
                        dato.IDManga = ((CoreSources) this.data).mangaPadre.ID;
                        dato.capitulo = (float)json_data.get("CAPITULO").getAsDouble();
                        // Builds the chapter text: 12.0 gives "12" and 12.5 gives "12-5", since a
                        // trailing ".0" is cut and any remaining dot becomes "-".
                        dato.stCapitulo = dato.capitulo.toString();
                        if(dato.stCapitulo.endsWith(".0"))
                          {
                          dato.stCapitulo = dato.stCapitulo.substring(0,dato.stCapitulo.length()-2);
                          }
                        dato.stCapitulo = dato.stCapitulo.replace(".","-");
                        dato.titulo = json_data.get("CAPTITULO").getAsString();
                        dato.Web = json_data.get("WEB").getAsString();
                        // An empty title falls back to "Chapter " plus the Float value, such as
                        // "Chapter 12.0".
                        if("".equals(dato.titulo))
                          dato.titulo = "Chapter " + dato.capitulo;
                        dato.source = (CoreSources) this.data;

                        int status = coreMarcador.getStatus(dato);
                        if (status == 1)
                          {
                          dato.estado = CoreCapitulo.LEIDO;
                          dato.icon = R.drawable.read_end;
                          }
                        else if (status == 0)
                          {
                          dato.estado = CoreCapitulo.LEYENDO;
                          dato.icon = R.drawable.read_pause;
                          }
                        else
                          {
                          dato.estado = CoreCapitulo.LEER;
                          dato.icon = R.drawable.read;
                          }

                        if(!json_data.get("ESTADO").getAsString().equals("B"))//SI ESTA BORRADO NO SE AÑADE A LA LISTA
                          result.add(dato);
                        }
                      if(isInterrupted())
                        {
                        callCapitulosCancelled(datafinal);
                        return;
                        }
                      // capitulos is replaced only when data came back and no interruption
                      // happened; a null answer keeps the earlier list.
                      datafinal.capitulos = result;
                      }//FIN IF NULL
                  }//FIN IF LOCAL OR REMOTE
                // Final notice of the pass: cancelled if the thread was interrupted meanwhile,
                // received otherwise. A pass that finds the thread already interrupted at its
                // start reports nothing.
                if(isInterrupted())
                  callCapitulosCancelled(datafinal);
                else
                  callCapitulosRecived(datafinal);
                }//FIN IF INTERRUMPIDO
                break;
            }//FIN TRY
          catch (Exception e)
            {
            error+=1;
            }
          }

        // Reports onCapitulosStarted on the caller's thread before the new thread begins, so the
        // listener hears of the load before any other notice.
        @Override
        public synchronized void start()
          {
          CoreSources fuente = (CoreSources)data;
          callCapitulosStarted(fuente);
          super.start();
          }
        };
        // The synchronous mode calls run() directly, so the method returns only after the load has
        // finished, and the returned thread was never started.
        if(async)
          tCapitulos.start();
        else
          tCapitulos.run();
        result = tCapitulos;
        }
      else
        {
        // Cached path: the earlier loader's source is reported as received again through a posted
        // runnable, without any new request.
        callCapitulosRecived((CoreSources) tCapitulos.data);
        result = tCapitulos;
        }
      }
    return result;
    }

  /**
   * Returns the title, including any "(+17)" prefix.
   */
  @Override
  public String toString()
    {
    return this.titulo;
    }
  /**
   * Two mangas both without an id (ID -1) are equal when their titles match. Otherwise ID and
   * IDManga must both match. A null or non-CoreManga argument gives false, the second through the
   * caught ClassCastException.
   */
  @Override
  public boolean equals(Object o)
    {
    boolean result;
    try{
      CoreManga obj = (CoreManga)o;
      if(obj!=null)
        {
        // With only one side at -1, the ID comparison decides, and the two are not equal.
        if(this.ID==-1&&obj.ID==-1)
          result = this.titulo.equals(obj.titulo);
        else
          result = (this.ID.equals(obj.ID) && this.IDManga.equals(obj.IDManga));
        }
      else
        result = false;
      }catch(Exception e){result=false;}
    return result;
    }

  //*************************LISTENER**************************************
    public static interface CapitulosNotification
      {
      /**
       * Delivered through Application.mHandler.post, so it runs on that handler's thread, not on
       * the loader thread.
       */
      public void onCapitulosRecived(CoreSources source);
      /**
       * Called directly on the thread that starts the load.
       */
      public void onCapitulosStarted(CoreSources source);
      /**
       * Posted like onCapitulosRecived when a load stops on interruption.
       */
      public void onCapitulosCancelled(CoreSources source);
      }
    /**
     * Only one listener is kept, and each call to addCapitulosNotification replaces it. It is held
     * weakly, so a listener can be collected while a load is still running; a collected listener
     * is then skipped, also when it goes between posting a notice and running it.
     */
    private WeakReference<CapitulosNotification> _CaputulosNotification;
    /**
     * Replaces any earlier listener. No method here removes it; it simply stops receiving once it
     * has been garbage collected.
     */
    public void addCapitulosNotification(CapitulosNotification listener)
      {
      _CaputulosNotification = new WeakReference<CapitulosNotification>(listener);
      }

    /**
     * Skips sources with ID -1 and absent or collected listeners before posting. It is
     * synchronized on this manga, so notices from overlapping loaders are posted one at a time,
     * and the listener call itself runs later on the handler's thread.
     */
    public synchronized void callCapitulosRecived(final CoreSources source)
      {
      if((source.ID!=-1)&&(_CaputulosNotification!=null)&&(_CaputulosNotification.get()!=null))
        {
        Application.mHandler.post(new Runnable(){
        @Override
        public void run()
          {
          CapitulosNotification listener = _CaputulosNotification.get();
          if(listener!=null)
            listener.onCapitulosRecived(source);
          }
        });
        }
      }
    /**
     * Unlike the other two, it calls the listener at once on the current thread: the thread
     * calling start(), or the main thread in a synchronous load.
     */
    public synchronized void callCapitulosStarted(final CoreSources source)
      {
      CapitulosNotification listener = _CaputulosNotification!=null ? _CaputulosNotification.get() : null;
      if((source.ID!=-1)&&(listener!=null))
        listener.onCapitulosStarted(source);
      }
    /**
     * Same checks and posting as callCapitulosRecived, but it delivers onCapitulosCancelled.
     */
    public synchronized void callCapitulosCancelled(final CoreSources source)
      {
      if((source.ID!=-1)&&(_CaputulosNotification!=null)&&(_CaputulosNotification.get()!=null))
        {
        Application.mHandler.post(new Runnable(){
        @Override
        public void run()
          {
          CapitulosNotification listener = _CaputulosNotification.get();
          if(listener!=null)
            listener.onCapitulosCancelled(source);
          }
        });
        }
      }
    /**
     * The single loader of this manga. getCapitulos interrupts it before replacing it, and reuses
     * it when it already loaded the requested source.
     */
    private MThread tCapitulos;
    //*************************LISTENER**************************************
  }
