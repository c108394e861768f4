/*
 * Binds each CoreManga of a grid's item list into a row inflated from the layout the grid reports,
 * filling badges, cover and header images, labels and a new-chapter marker. Image loads go through
 * Application.tryLoadImage and are skipped when the row's view tags show the same image is already
 * bound, so recycled rows reload only on a change. The avoidAnimateGif flag is passed to each
 * load. Changing it through avoidAnimaateGif redraws all rows, and the header tag records the flag
 * so headers reload with it.
 */
package com.dalmevan.manga_reader.masters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnenor.MGridView;
import com.jalnenor.MTextView;
import com.jalnenor.Tools;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MangaAdapter extends Tools.OS.ItemsAdapter<CoreManga> {
    /**
     * Held weakly; createView and bindView read the grid's current item layout through it, so the
     * constructor that takes a grid must have been used.
     */
    WeakReference<MGridView> grid;
    private boolean avoidAnimateGif = false;

    public MangaAdapter(Context context) {
        super(context);
    }

    public MangaAdapter(Context context, MGridView grid, ArrayList<CoreManga> mangas) {
        super(context);
        this.grid = new WeakReference<>(grid);
        setItemsList(mangas);
    }

    /**
     * Tag value for the license badge view, recording which header URL and GIF setting that row
     * last loaded.
     */
    static class ImgCabecera
    {
        public String imagen="";
        public boolean avoidAnimateGif=false;

        public ImgCabecera(String imagen, boolean avoidAnimateGif) {
            this.imagen = imagen;
            this.avoidAnimateGif = avoidAnimateGif;
        }
    }

    /**
     * Rebinds all rows only when the setting actually changes, so repeated calls with the same
     * value cost nothing.
     */
    public void avoidAnimaateGif(boolean avoid)
    {
        if(this.avoidAnimateGif!=avoid){
            this.avoidAnimateGif=avoid;
            this.notifyDataSetChanged();
        }
    }

    @Override
    protected View createView(final CoreManga object, int position, ViewGroup parent, LayoutInflater inflater) {
        // Inflates with a null parent, so the root's layout params from the item layout are not
        // applied against the grid.
        return inflater.inflate(this.grid.get().getItemView(), null);
    }

    @Override
    protected void bindView(final CoreManga manga, int position, View convertView) {

        try {


            final ImageView imgLicenciado = (ImageView) Tools.ViewHolder.get(convertView, R.id.img_manga_licenciado);
            imgLicenciado.setVisibility(manga.isLicenciado() ? View.VISIBLE : View.INVISIBLE);
            // When Sistema.stupidVariable is set, the licensed badge stays hidden whatever the
            // manga says.
            if (Sistema.stupidVariable)
                imgLicenciado.setVisibility(View.INVISIBLE);
            final ImageView imgFavorito = (ImageView) Tools.ViewHolder.get(convertView, R.id.row_manga_fav);
            imgFavorito.setVisibility(manga.isFavorito() ? View.VISIBLE : View.GONE);
            // The favourite icon's tag holds the cover URL last loaded into this row; the cover is
            // keyed only by URL, so a change of the GIF setting alone does not reload it.
            if(!manga.imagen.equals(imgFavorito.getTag())){
                imgFavorito.setTag(manga.imagen);
                // True for the row_manga_list and row_manga_fashion2 layouts, and passed on to
                // tryLoadImage.
                boolean isList=(this.grid.get().getItemView()==R.layout.row_manga_list || this.grid.get().getItemView()==R.layout.row_manga_fashion2);
                ImageView imgPortada=(ImageView) Tools.ViewHolder.get(convertView, R.id.imgCover);
                Application.getInstance().tryLoadImage(getContext(),imgPortada,manga.imagen,
                        isList,
                        R.drawable.mw_simple,
                        avoidAnimateGif);
            }

            String cabecera=manga.getCabecera();
            ImgCabecera oldCabecera=(ImgCabecera)imgLicenciado.getTag();
            // Reloads the header when the row has no tag yet, shows a different header URL or was
            // loaded with the other GIF setting.
            if(oldCabecera==null || !cabecera.equals(oldCabecera.imagen) || avoidAnimateGif!=oldCabecera.avoidAnimateGif){
                imgLicenciado.setTag(new ImgCabecera(cabecera,avoidAnimateGif));
                ImageView imgCabecera=(ImageView) Tools.ViewHolder.get(convertView, R.id.imgCabecera);
                Application.getInstance().tryLoadImage(getContext(),imgCabecera,cabecera,
                        false,
                        R.drawable.no_pic_big,
                        avoidAnimateGif);
            }

            ImageView imgNuevoCap = (ImageView) Tools.ViewHolder.get(convertView, R.id.lbl_manga_nuevocap);
            // Runs a database check on every bind for any notificacion row with this manga's ID;
            // at least one shows the new-chapter marker.
            imgNuevoCap.setVisibility(c_ConexionesBD.getInstance().alMenosUnRegistro("notificacion", " where mangaid=" + manga.ID) ? View.VISIBLE : View.INVISIBLE);

            MTextView lblTitulo = (MTextView) Tools.ViewHolder.get(convertView, R.id.lblTitulo);
            lblTitulo.setText(manga.titulo);

            MTextView lblAutor = (MTextView) Tools.ViewHolder.get(convertView, R.id.lblAutor);
            lblAutor.setText(manga.autor);

            MTextView lblPuntuacion = (MTextView) Tools.ViewHolder.get(convertView, R.id.lblPuntuacion);
            // The score, genre and last-chapter labels are null-checked, so item layouts lacking
            // them still bind; local mangas show a folder icon beside the score, others a star.
            if (lblPuntuacion != null) {
                lblPuntuacion.setText(manga.puntuacion);
                if(manga.local)
                    lblPuntuacion.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_folder),null,null,null);
                else
                    lblPuntuacion.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_star_rate_black),null,null,null);
            }

            MTextView lblGeneros = (MTextView) Tools.ViewHolder.get(convertView, R.id.lblGeneros);
            if (lblGeneros != null)
                lblGeneros.setText(manga.getListaEstilos(null));

            MTextView lblUltimoCapitulos = (MTextView) Tools.ViewHolder.get(convertView, R.id.lbl_row_listado_manga_capitulos);
            if (lblUltimoCapitulos != null)
                lblUltimoCapitulos.setText((manga.ultimoCapitulo).toString());
        }
        catch (Exception ex)
        {
            // Any exception stops binding at that point and is only printed, so the remaining
            // views keep what the recycled row showed before.
            ex.printStackTrace();
        }
    }
}
