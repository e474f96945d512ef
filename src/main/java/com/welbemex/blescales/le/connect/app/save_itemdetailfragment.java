/*
 * Shows the stored details of one measurement card: its name, info text, timestamp, total weight,
 * four single weights m1 to m4, and the sums of four pairs of them, each with its share of the
 * total. newInstance puts the card into the fragment arguments under "messkarte". onCreate reads
 * it back into the messkarte field, and onCreateView fills the layout from that field. The
 * fragment therefore has to be built through newInstance, because onCreate expects the argument to
 * be there.
 */
package com.welbemex.blescales.le.connect.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.Messkarte;

import java.text.DecimalFormat;

public class save_itemdetailfragment  extends Fragment {
    private Messkarte messkarte;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the card back from the arguments bundle, which Android keeps when it recreates the
        // fragment.
        messkarte = (Messkarte) getArguments().getSerializable("messkarte");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_itemdetails, container, false);
        TextView tvName = (TextView) view.findViewById(R.id.displayName);
        TextView tvInfo = (TextView) view.findViewById(R.id.displayInfo);
        TextView tvDate = (TextView) view.findViewById(R.id.displayDate);
        tvName.setText(messkarte.name);
        tvInfo.setText(messkarte.infos);

        String timestamp = messkarte.datum;
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String lang = conf.locale.getLanguage();
        // For every locale language other than German, each "um" in the stored timestamp becomes
        // "at".
        if(!lang.equalsIgnoreCase("de"))
            timestamp=timestamp.replace("um", "at");

        tvDate.setText(timestamp);

        float m1 = messkarte.m1;
        float m2 = messkarte.m2;
        float m3 = messkarte.m3;
        float m4 = messkarte.m4;

        // fges is the sum of the enabled weights only, and it is the denominator of every
        // percentage below.
        float fges = 0.0f;
        String b1_1 = "-off-";
        String b1_2 = "-off-";
        String b2_1 = "-off-";
        String b2_2 = "-off-";
        String output3 = "-off-";
        String output4 = "-off-";

        // The default of 50 keeps a seek bar at its middle when its pair of weights is not
        // complete.
        int b1_percent = 50;
        int b2_percent = 50;

        // -1 marks a disabled scale
        if(m1!=-1.0f)
            fges+=m1;
        if(m2!=-1.0f)
            fges+=m2;
        if(m3!=-1.0f)
            fges+=m3;
        if(m4!=-1.0f)
            fges+=m4;

        // A pair is shown only if both of its weights are enabled. Its sum is rounded to one
        // decimal and its share is taken of fges. For example, with m1=10, m2=20, m3=30 and m4=40,
        // fges is 100 and m2+m4 gives "60.0 kg\n60 %". If fges is 0, then 0/0 is NaN and
        // Math.round turns it into 0 %.
        if(m2!=-1.0f && m4!=-1.0f){
            float s = measurementActivity.roundFloat((m2+m4),1);
            int s2 = Math.round(s/fges*100);
            b1_1 = (s+" kg\n"+s2)+" %";
        }
        if(m1!=-1.0f && m3!=-1.0f){
            float s = measurementActivity.roundFloat((m1+m3),1);
            int s2 = Math.round(s/fges*100);
            b1_2 = s+" kg\n"+s2+" %";
            // Only the m1+m3 and m3+m4 shares drive the seek bars, and each bar gets 100 minus the
            // share. A 40 % share sets progress 60.
            b1_percent = s2;
        }
        if(m3!=-1.0f && m4!=-1.0f){
            float s = measurementActivity.roundFloat((m3+m4),1);
            int s2 = Math.round(s/fges*100);
            b2_2 = s+" kg\n"+s2+" %";
            b2_percent = s2;
        }
        if(m1!=-1.0f && m2!=-1.0f){
            float s = measurementActivity.roundFloat((m1+m2),1);
            int s2 = Math.round(s/fges*100);
            b2_1= s+" kg\n"+s2+" %";
        }




        // Single weights are printed as raw floats without rounding, while their percentages are
        // rounded like the pair values.
        String output1 = "-off-";
        if (m1!=-1.0f)
            output1 = (m1+" kg\n")+Math.round((m1/fges)*100)+" %";
        String output2 = "-off-";
        if (m2!=-1.0f)
            output2 = m2+" kg\n"+Math.round((m2/fges)*100)+" %";
        if (m3!=-1.0f)
            output3 = m3+" kg\n"+Math.round((m3/fges)*100)+" %";
        if (m4!=-1.0f)
            output4 = m4+" kg\n"+Math.round((m4/fges)*100)+" %";

        // The total gets two decimals, so 100 shows as "100.00 kg".
        DecimalFormat df = new DecimalFormat("#0.00");
        // If a view id is missing from the layout, the error is logged instead of crashing. Views
        // filled before that point keep their text.
        try {
            ((TextView) view.findViewById(R.id.display_Total)).setText(df.format(fges)+" kg");

            ((TextView) view.findViewById(R.id.displayB1_1)).setText(b1_1);
            ((TextView) view.findViewById(R.id.displayB1_2)).setText(b1_2);
            ((SeekBar) view.findViewById(R.id.seekBarB1)).setProgress(100-b1_percent);

            ((TextView) view.findViewById(R.id.displayB2_1)).setText(b2_1);
            ((TextView) view.findViewById(R.id.displayB2_2)).setText(b2_2);
            ((SeekBar) view.findViewById(R.id.seekBarB2)).setProgress(100-b2_percent);

            ((TextView) view.findViewById(R.id.displayB3_1)).setText(output1);
            ((TextView) view.findViewById(R.id.displayB3_2)).setText(output2);
            ((TextView) view.findViewById(R.id.displayB3_3)).setText(output3);
            ((TextView) view.findViewById(R.id.displayB3_4)).setText(output4);
        }
        catch (NullPointerException e){
            Log.e("save_itemdetails", "display: "+e.getMessage());
        }
        return view;
    }

    /**
     * Wraps the card in a Serializable argument so that onCreate can recover it after recreation.
     */
    public static save_itemdetailfragment newInstance(Messkarte messkarte) {
        save_itemdetailfragment fragment = new save_itemdetailfragment();
        Bundle args = new Bundle();
        args.putSerializable("messkarte", messkarte);
        fragment.setArguments(args);
        return fragment;
    }

}
