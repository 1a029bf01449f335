/*
 * Binds a list of fault-code strings to rows, each with a delete button that is visible only on
 * the row whose index equals selectedItemRow. Visibility is applied only in getView, so after
 * setSelectedItemRow the list must be redrawn for the change to show. Pressing delete asks the
 * hosting ASOdb2Activity to show its delete dialog, so the context must be that activity.
 */
package com.brisania.shadowmotor_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brisania.shadowmotor_android.ASOdb2Activity;
import com.brisania.shadowmotor_android.R;

import java.util.ArrayList;

public class ASOdb2ListAdapter extends BaseAdapter {

    private LayoutInflater mLayInf;

    private ArrayList<String> faultCodeArray = new ArrayList<>();

    private Context mContext;

    /**
     * -1 matches no position, so no delete button shows until a row is selected.
     */
    private int selectedItemRow = -1;

    public ASOdb2ListAdapter(Context context, ArrayList<String> faultCodeArray) {
        mLayInf = LayoutInflater.from(context);
        // Replaces the initial empty list with the caller's list by reference; later changes
        // appear once the list is refreshed.
        this.faultCodeArray = faultCodeArray;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return this.faultCodeArray.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {

            convertView = this.mLayInf.inflate(R.layout.list_view_item_odb2, null);
            viewHolder = new ViewHolder(convertView.findViewById(R.id.tv_fault_code), convertView.findViewById(R.id.btn_delete));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String faultCodeString = faultCodeArray.get(position);
        viewHolder.tvFaultCode.setText(faultCodeString);

        // The click does not pass the position; the activity decides which code the dialog acts
        // on.
        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ASOdb2Activity)mContext).showDeleteDialog();
            }
        });

        // Set in both branches because rows are recycled; otherwise a reused row could keep
        // another row's visible button.
        if (position == selectedItemRow) {
            viewHolder.btnDelete.setVisibility(View.VISIBLE);
        } else {
            viewHolder.btnDelete.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setSelectedItemRow (int selectedItemRow) {
        this.selectedItemRow = selectedItemRow;
    }

    private class ViewHolder {
        TextView tvFaultCode;
        Button btnDelete;

        public ViewHolder(TextView tvFaultCode, Button btnDelete) {
            this.tvFaultCode = tvFaultCode;
            this.btnDelete = btnDelete;
        }
    }

}
