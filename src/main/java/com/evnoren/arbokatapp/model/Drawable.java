package com.evnoren.arbokatapp.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.FileController;

import java.io.File;

/**
 * A photo with its comment, capture date and whether it came from the mobile device. The comment
 * and, with each save of a new photo, its date can change.
 */
public class Drawable {
    private final Bitmap image;
    private final String foto_name;
    private String kommentar;
    private String datum_aufnahme;
    private final boolean fromMobile;

    public Drawable(Bitmap image, String foto_name, String kommentar, String datum_aufnahme, boolean fromMobile) {
        this.image = image;
        this.foto_name = foto_name;
        this.kommentar = kommentar;
        this.datum_aufnahme = datum_aufnahme;
        this.fromMobile = fromMobile;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getFoto_name() {
        return foto_name;
    }

    /**
     * The path joins the app's photo folder and foto_name, so it depends on the current context.
     */
    public String getFoto_path(){
        Context context = CContext.getContext();
        return FileController.getPathFoto(context) + File.separator + this.foto_name;
    }

    public String getKommentar() {
        return kommentar;
    }

    public String getDatum_aufnahme(){
        return datum_aufnahme;
    }

    /**
     * Formatierter Wert, um es in der View anzuzeigen.
     * @return Bsp.: 13.05.2020.
     */
    public String getDatum_aufnahme_for_view(){
        // An empty date gives an empty string. A null date is not caught here and fails on
        // isEmpty.
        if(datum_aufnahme.isEmpty()){
            return "";
        }
        return CProperties.FORMAT_DATE.format(CUtil.getDateFromString(datum_aufnahme));
    }

    public boolean isFromMobile() {
        return fromMobile;
    }

    public void setKommentar(String kommentar) {
        this.kommentar = kommentar;
    }

    public void setDatum_aufnahme(String datum_aufnahme) {
        this.datum_aufnahme = datum_aufnahme;
    }
}
