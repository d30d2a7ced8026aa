/*
 * Shows one tree photo full screen with pinch zoom, with a caption of its date and comment below
 * it, and lets the user edit that comment. onCreate reads the photo's name, date, caption date,
 * comment and file path from the intent. It decodes the image scaled to the screen size and
 * inserts it above the caption. setView then builds the caption. Saving from the comment dialog
 * writes the comment to the local database and the selected tree, and hands name, comment and date
 * back to the caller as the activity result.
 */
package com.evnoren.arbokatapp.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Display;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.ArbokatCamera;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.Progress;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.view.ArbokatEditText;
import com.evnoren.arbokatapp.view.TouchImageView;

import java.io.File;

public class FotoActivity extends AppCompatActivity {
    private String name = "";
    private String date = "";
    private String date_string = "";
    private String kommentar_string = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.foto);

            /** getting the data from the previous Activity **/
            name = CUtil.makeObjectToString(getIntent().getStringExtra("name"));
            date = CUtil.makeObjectToString(getIntent().getStringExtra("date"));
            date_string = getIntent().getStringExtra("date_string");
            kommentar_string = CUtil.makeObjectToString(getIntent().getStringExtra("kommentar"));
            //** set the view
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;

            Bitmap bmp = ArbokatCamera.getRotatedBitmap(this, new File(getIntent().getStringExtra("path")), false, screenWidth, screenHeight);
            TouchImageView image = new TouchImageView(this);
            image.setImageBitmap(bmp);
            // Height 0 with weight 1 lets the image take all the space the caption leaves free.
            image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

            LinearLayout fotoLayout = findViewById(R.id.foto_layout2);
            // Index 0 puts the image before the layout's existing children, so it sits above the
            // caption.
            fotoLayout.addView(image,0);

            setView();

        }catch (Exception e){
            ExceptionController.logException(e);
        }
        // Placed after the try/catch so the progress dialog closes even when loading the photo
        // fails.
        Progress.hideDialog();
    }

    private void setView(){
        // With date_string "D" and comment "Rinde" the caption reads "D - Rinde". With an empty
        // comment it shows only "D".
        String caption = date_string;
        if(!kommentar_string.isEmpty())
            caption = date_string + " - " + kommentar_string;

        TextView tv_kommentar = findViewById(R.id.foto_kommentar);
        tv_kommentar.setText(caption);
        // Called again after each save, so the caption text and this listener are refreshed with
        // the new comment.
        tv_kommentar.setOnClickListener(view -> showFotoKommentarDialog());
    }
    private void showFotoKommentarDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(RP.string(R.string.title_kommentar));

        final ArbokatEditText edt = new ArbokatEditText(this);
        edt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        edt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edt.setTypeface(null, Typeface.ITALIC);
        edt.setText(kommentar_string);
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        builder.setView(edt);

        // Set up the buttons
        builder.setPositiveButton(RP.string(R.string.btn_speichern_title), (dialog, which) -> {
            kommentar_string = edt.getText().toString();
            // The date returned by insertFoto replaces the field, so that returned value is what
            // goes back to the caller.
            date = LocalDBHandler.getInstance().insertFoto(CSelectedBaum.getInstance().getGuid_Baum(), name, date, kommentar_string);
            CSelectedBaum.getInstance().setFoto(name, kommentar_string, true);
            Intent intent = new Intent();
            //** send the data back
            intent.putExtra("name", name);
            intent.putExtra("kommentar", kommentar_string);
            intent.putExtra("date", date);
            // The result is set only on save. Cancelling leaves any earlier result unchanged.
            setResult(RESULT_OK, intent);
            setView();
        });
        builder.setNegativeButton(RP.string(R.string.btn_abbrechen), (dialog, which) -> dialog.cancel());

        // Not cancelable, so only the two buttons can close the dialog.
        builder.setCancelable(false);
        builder.show();
    }
}
