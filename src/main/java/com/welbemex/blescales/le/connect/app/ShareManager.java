package com.welbemex.blescales.le.connect.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.print.PrintHelper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welbemex.blescales.le.connect.app.database.Messkarte;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Builds share and print output either for a saved Messkarte or, when that is null, for the last
 * live readings in lastDataPack.
 */
public class ShareManager {

    private View view;
    private Context context;
    private Messkarte messkarte;
    /**
     * The constructor copies entries into this map, so later changes to the caller's map do not
     * show here. A null argument leaves it empty.
     */
    private HashMap<Integer, String> lastDataPack = new HashMap<Integer, String>();

    public ShareManager (Context context, View view, Messkarte messkarte, HashMap<Integer, String> lastDataPack){

        this.context = context;
        this.view = view;
        this.messkarte = messkarte;



       if(lastDataPack!=null) {
           this.lastDataPack.putAll(lastDataPack);

       }

    }

    /**
     * Renders the view to a PNG in the external storage root and attaches it by file URI, if it was
     * written. The caption text is added only when a Messkarte is present.
     */
    public Intent ShareAsPicture() {

        String Photoname = expoortToBitmap(null);
        Intent share = new Intent(Intent.ACTION_SEND);
        File dir = Environment.getExternalStorageDirectory();
        share.setType("image/png");
        // Without a written file only the caption is shared.
        if(Photoname!=null)
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, Photoname)));
        if(messkarte!=null)
        share.putExtra(Intent.EXTRA_TEXT,"Wägeergebnisse vom " + messkarte.datum+" von " + messkarte.name );
            return share;

        }

    public Intent ShareAsText() {
        String UsText = "";

        if(messkarte!=null) {
            // The total is the sum of the four scale values m1 to m4.
            UsText = "Wägeergebnisse vom "+messkarte.datum+" von "+messkarte.name+
                    "<br><br>Waage 1: "+" "+messkarte.m1+
                    "<br>Waage 2: "+" "+messkarte.m2+
                    "<br>Waage 3: "+" "+messkarte.m3+
                    "<br>Waage 4: "+" "+messkarte.m4+
                    "<br>Gewicht Total: "+" "+(messkarte.m1+messkarte.m2+messkarte.m3+messkarte.m4) +"<br>";
            // The comment line is added only when infos is non-null and non-empty.
            if(messkarte.infos!=null&&!messkarte.infos.isEmpty())
                UsText+="<br>Kommentar: "+messkarte.infos;
        }
        else {
            // Without a Messkarte, keys 0 to 3 of lastDataPack stand for scales 1 to 4. A missing
            // key prints as "null"; the total adds up the readings that are numbers.
            float total = 0;
            for (String value : lastDataPack.values()) {
                try {
                    total += Float.parseFloat(value);
                } catch (NumberFormatException | NullPointerException e) {
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd 'um' HH:mm:ss");
            String currentDateAndTime = sdf.format(new Date());
            UsText = "Wägeergebnisse vom "+ currentDateAndTime+
                    "<br><br>Waage 1: "+" "+lastDataPack.get(0)+
                    "<br>Waage 2: "+" "+lastDataPack.get(1)+
                    "<br>Waage 3: "+" "+lastDataPack.get(2)+
                    "<br>Waage 4: "+" "+lastDataPack.get(3)+
                    "<br>Gewicht Total: "+" " + measurementActivity.roundFloat(total, 2) +"<br>";
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        // Html.fromHtml turns the <br> tags into line breaks in the shared text.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(UsText));
        return sharingIntent;
    }

    public void ShareAsPrint(){

        doPhotoPrint();

    }

    /**
     * Writes a fresh PNG, reads it back, rotates it 90 degrees and prints it scaled to fit the
     * page. If writing or reading fails, the user is told and nothing is printed.
     */
    private void doPhotoPrint() {
        String Photoname = expoortToBitmap(null);
        if (Photoname == null)
            return;
        Intent share = new Intent(Intent.ACTION_SEND);
        File dir = Environment.getExternalStorageDirectory();
        File photoFile = new File(dir, Photoname);

        //Set the MIME Type Of Photo
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
        PrintHelper photoPrinter = new PrintHelper(context);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.fromFile(photoFile));
            bitmap = rotateBitmap(bitmap, 90f);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, Photoname+" not readable", Toast.LENGTH_LONG).show();
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String currentDateAndTime = sdf.format(new Date());
        String title = "Messkarte_"+currentDateAndTime;
        photoPrinter.printBitmap(title, bitmap);

    }


    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
    /**
     * Draws the view at its current size, so the view must already be laid out. A width or height
     * of zero makes createBitmap throw.
     */
    private String expoortToBitmap(String screen_name) {

        //Create a bitmap and canvas to draw our chart on later on
        Bitmap bitmap =  Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas iCanvas = new Canvas(bitmap);

        //Paint the view onto the canvas
        view.draw(iCanvas);

        // The default name is "Messkarte_" plus a timestamp to the second, so two exports within
        // the same second write to the same file.
        if (screen_name == null) {
            //Set The Media Name
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String currentDateandTime = sdf.format(new Date());
            screen_name = "Messkarte_"+currentDateandTime;
        }

        try {

            //Get the location to store the bitmap
            String location = Environment.getExternalStorageDirectory() + "/" + screen_name + ".png";

            //Create a new file output stream
            FileOutputStream mFileOutputStream = new FileOutputStream(location);

            Log.i("TEST","saveScreenToBitmap:  " + location);

            //Compress and save as PNG
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);

            //Close the file output stream
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // No name is returned when writing the file failed.
            Toast.makeText(context, screen_name+".png not saved", Toast.LENGTH_LONG).show();
            return null;
        }

        return screen_name+".png";
    }



}
