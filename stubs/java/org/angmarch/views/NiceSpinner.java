// Stand-in for org.angmarch.views.NiceSpinner (not served): a TextView that shows the selected
// item and offers the list in a dialog on a tap.
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends TextView {
    private List<?> items = new ArrayList<>();
    private int selectedIndex;
    private OnSpinnerItemSelectedListener listener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> showList());
    }

    public void attachDataSource(List<?> dataset) {
        items = dataset;
        setSelectedIndex(0);
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
        setText(String.valueOf(items.get(position)));
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        this.listener = listener;
    }

    private void showList() {
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // Lists every item, the current one checked; the library's dropdown leaves the selected
        // item out.
        new AlertDialog.Builder(getContext()).setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
            dialog.dismiss();
            setSelectedIndex(which);
            if (listener != null) {
                // The library passes the tapped row here, not the spinner.
                listener.onItemSelected(this, this, which, which);
            }
        }).show();
    }

    public interface OnSpinnerItemSelectedListener {
        void onItemSelected(NiceSpinner parent, View view, int position, long id);
    }
}
