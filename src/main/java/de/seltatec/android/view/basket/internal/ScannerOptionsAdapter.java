/*
 * Supplies the two rows of the scanner options list, Barcode and QR-Code, and shows the check icon
 * only on the row matching the mode given at construction. Rows are recycled through a ViewHolder
 * kept in each row view's tag.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.herder.kindergartenheute.R;

public class ScannerOptionsAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Fixed per adapter, so a mode change shows up only in a newly built adapter.
     */
    private final BarcodeScannerProcessor.ScanningMode scanningMode;

    private LayoutInflater inflater;

    public class ViewHolder {
        private TextView title;
        private TextView description;
        private ImageView checkedIcon;
    }

    ScannerOptionsAdapter(Activity activity, BarcodeScannerProcessor.ScanningMode scanningMode) {
        this.activity = activity;
        this.scanningMode = scanningMode;
        inflater = activity.getLayoutInflater();
    }


    @Override
    public int getCount() {
        // Always two rows: position 0 is Barcode, position 1 is QR-Code.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object or ID; the list click handler works from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View rowView;
        // Inflates and caches the row's views only when no recycled view is given.
        if(convertView==null){
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.scanner_options_list_item, null);
            holder.title = rowView.findViewById(R.id.textview_scanner_options_title);
            holder.description = rowView.findViewById(R.id.textview_scanner_options_description);
            holder.checkedIcon = rowView.findViewById(R.id.imageview_scanner_options_checked);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        String title = position == 0 ? "Barcode" : "QR-Code";
        String description = position == 0 ? "Rechteckig" : "Quadratisch";
        // True only for the row whose position matches the mode; the other row's icon is hidden
        // but keeps its space.
        boolean checked = (position == 0 && scanningMode == BarcodeScannerProcessor.ScanningMode.BARCODE) ||
                (position == 1 && scanningMode == BarcodeScannerProcessor.ScanningMode.QR);

        holder.title.setText(title);
        holder.description.setText(description);
        holder.checkedIcon.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        return rowView;
    }


}
