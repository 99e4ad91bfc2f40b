/*
 * Shows a dialog listing countries with their flag icons and reacts to a pick by putting that flag
 * on the given image button and passing the country's prefix string to the login fragment. The
 * countries, images and prefix arrays are parallel, and the dialog's click position indexes all
 * three. ArrayAdapterWithIcon renders each row as the platform dialog item with the flag drawn
 * left of the label.
 */
package com.elsario;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class CountryAdapter {


    MainActivity mainActivity;
    private static final String TAG = "com.autotaxi";
    ImageButton imgButton;

    /**
     * The context must be a MainActivity; the cast throws otherwise.
     */
    public CountryAdapter(Context context,ImageButton imgButton){

        this.mainActivity = (MainActivity)context;
        this.imgButton=imgButton;

    }


    public void displayListAlert(){

        String[] countries={"Ελλάδα","Κύπρος","Australia","Brasil","Srbija","България","Россия","España","Türkiye","United Kingdom","Deutschland","Other"};
        final Integer [] images = { R.drawable.greece, R.drawable.cyprus, R.drawable.australia, R.drawable.brazil,R.drawable.serbia,R.drawable.bulgaria,R.drawable.russia,R.drawable.spain,R.drawable.turkey,R.drawable.uk,R.drawable.germany,R.drawable.other };

        // All three arrays must keep the same length and order: position 0 pairs "Ελλάδα",
        // R.drawable.greece and "30", while the last, "Other", gives an empty prefix.
        final String prefix[]={"30","357","61","55","381","359","7","34","90","44","49",""};

        ListAdapter adapter = new ArrayAdapterWithIcon(mainActivity, countries, images);

        new AlertDialog.Builder(mainActivity)

                .setTitle("Επιλέξτε χώρα: ")
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {

                        Log.d(TAG,"Selected prefix:"+prefix[position]);
                        imgButton.setBackgroundResource(images[position]);
                        // Needs mainActivity.loginFragment to be set, which happens only once the
                        // login screen has been shown.
                        mainActivity.loginFragment.setPrefix(prefix[position]);
                    }
                }).show();


    }


    /**
     * images.get(position) assumes the image list is at least as long as the item list.
     */
    public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
        private List<Integer> images;

        public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
            super(context, android.R.layout.select_dialog_item, items);
            this.images = images;

        }

        public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
            super(context, android.R.layout.select_dialog_item, items);
            this.images = Arrays.asList(images);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // text1 is the label view in select_dialog_item; further down, 12 dp is converted to
            // pixels with the screen density, so at density 2.0 the gap between icon and text is
            // 24 px.
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            //Put the image on the TextView
            textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
            //Add margin between image and text
            textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
            return view;
        }

    }


}
