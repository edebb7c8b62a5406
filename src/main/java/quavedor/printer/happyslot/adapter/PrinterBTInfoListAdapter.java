package quavedor.printer.happyslot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import quavedor.printer.happyslot.data.PrinterBTInfo;

/**
 * Rows of found printers, each with its name and address. It shows the list it is given, so a
 * change to that list shows after notifyDataSetChanged.
 */
public class PrinterBTInfoListAdapter extends ArrayAdapter<PrinterBTInfo> {

    public PrinterBTInfoListAdapter(Context context, ArrayList<PrinterBTInfo> printerInfos) {
        super(context, android.R.layout.simple_list_item_2, printerInfos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        PrinterBTInfo info = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(info.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(info.getAddress());
        return row;
    }
}
