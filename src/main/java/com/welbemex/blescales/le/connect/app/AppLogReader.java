/*
 * Dumps this process's logcat output into a CSV file on external storage and offers it through a
 * share chooser. saveLogToFile writes a header, calls getLog for the log text, splits that text
 * into semicolon-separated rows, then appends the raw log as well. getLog runs logcat once and
 * keeps only lines carrying this process id. verifyStoragePermissions stands apart: saveLogToFile
 * neither calls it nor checks its result.
 */
package com.welbemex.blescales.le.connect.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class AppLogReader {
    private final static String TAG = AppLogReader.class.getCanonicalName();
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Computed once at class load and compared against the pid column in getLog.
     */
    private static final String processId = Integer.toString(android.os.Process.myPid());
    private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public static void saveLogToFile(Activity act ){

        Log.e(TAG, "saveLogToFile: Ich mööchte hier den log lesssen _");
        // Only the time of day names the file, so a save at the same second on another day reuses
        // the name, and the FileOutputStream then truncates the earlier file.
        SimpleDateFormat sdf             = new SimpleDateFormat("HH-mm-ss");
        SimpleDateFormat sek             = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // Month-day pattern matching the date column that opens each threadtime line; the split
        // loop uses it to find record boundaries, so only records dated today are split.
        SimpleDateFormat devider         = new SimpleDateFormat("MM-dd"   );
        String filename = "LOGCAT_"+sdf. format(new Date()) + ".csv";

        try {
            File myFile = new File("/sdcard/DCIM/"+filename);
            myFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append( "Zeitstempel: " + sek.format(new Date())+ "\n" );
            myOutWriter.append("Meldeanwendung: " + act.getLocalClassName()+ "\n");
            myOutWriter.append("App Code:  24" + " | " + "App Version: 0.9.5");
            myOutWriter.append(";\n");
                // Text-Log erzeugen
                StringBuilder log = getLog();

            // split
            ArrayList<String> lines = new ArrayList<>();

            String logline = "";
            String part ="";
            String logdevider = devider.format(new Date());
            int spreader =0;
            // Walks the log one character at a time, building space-delimited parts. Because
            // getLog joins lines without separators, each line's date is glued to the last word of
            // the previous line, and a part containing today's date closes a record.
            for (int x=0; x<log.length(); x++){
                if((""+log.charAt(x)).equalsIgnoreCase(" ")){
                    // Example: 'T P I L Tag: hi there05-12' becomes the row 'T;P;I;L;Tag;hi
                    // there'. A message word that happens to contain the date also ends a row.
                    // Text after the final space is never added to any row.
                    if(part.contains(logdevider)){
                        lines.add(logline+part.replace(logdevider, "")+"\n");
                        spreader = 0;
                        logline = "";
                        part = "";
                    }else{
                        spreader++;
                        // The first five parts after a boundary become semicolon fields, and the
                        // fifth loses its colons, which strips the colon after a tag. Empty parts
                        // from repeated spaces count toward the five.
                        if(spreader<=5){
                            if( spreader==5 && part.contains(":") ){
                                logline += part.replace(":", "");
                                logline+=";";
                            }else{
                                logline+= part;
                                logline+=";";
                            }
                        }else{
                            logline+= part;
                            logline+=" ";
                        }
                        part = "";
                    }
                }else{
                    part += log.charAt(x);
                }
            }

            for(String l :lines  ){
                myOutWriter.append(l);
            }

            // The unsplit log follows the rows, so the file holds the same text twice.
            myOutWriter.append(log.toString());
            myOutWriter.close();
            fOut.close();
            Toast.makeText(act.getApplicationContext(), filename+" saved", Toast.LENGTH_LONG).show();

            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            if(myFile.exists()) {
                intentShareFile.setType("application/csv");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + myFile.getAbsolutePath()));
                intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
                intentShareFile.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
                act.startActivity(Intent.createChooser(intentShareFile, "Share File"));
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            Toast.makeText(act.getApplicationContext(), filename+" not saved", Toast.LENGTH_LONG).show();
        } catch (IOException e1) {
            e1.printStackTrace();
            Toast.makeText(act.getApplicationContext(), filename+" not saved", Toast.LENGTH_LONG).show();
        } catch(IndexOutOfBoundsException e){
            Toast.makeText(act.getApplicationContext(), "--ERROR IndexOutOfBoundsException!!!--", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private static StringBuilder getLog() {
        StringBuilder builder = new StringBuilder();
        try {
            // The -d flag makes logcat print the current buffer and exit, so readLine reaches end
            // of stream.
            String[]   command = { "logcat", "-d", "-v", "threadtime" };
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader   bufferedReader = new BufferedReader( new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Keeps only lines whose pid field, the third in threadtime order, is this process
                // id. Lines are appended without a separator, which the split loop depends on.
                String[] fields = line.trim().split("\\s+");
                if(fields.length > 2 && fields[2].equals(processId)) {
                    builder.append(line);
                }
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException ex) {
            Log.e(TAG, "getLog failed", ex);
        }
        return builder;
    }

    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Requests both read and write; the answer arrives asynchronously in the activity's
            // permission callback with request code 1.
            ActivityCompat.requestPermissions(activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
}
