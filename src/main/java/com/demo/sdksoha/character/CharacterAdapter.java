/*
 * Lists role names and marks the selected row by showing a mask view over it. A tap moves the
 * selection and redraws only the old and new rows. getSelItem returns the role at the selected
 * position, which starts at 0.
 */
package com.demo.sdksoha.character;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.sdksoha.model.RolesObject;

import java.util.ArrayList;

import vn.shgame.sg220.R;

public class CharacterAdapter extends RecyclerView.Adapter<CharacterAdapter.ViewHolder> {
    public OnCharacterListener onCharacterListener;
    private ArrayList<RolesObject> rolesObjects = new ArrayList<>();
    /**
     * Selection starts at the first row, so getSelItem returns element 0 before any tap; preSel
     * holds the previous index so that row can be redrawn.
     */
    int sel = 0;
    int preSel = 0;
    public void setOnCharacterListener(OnCharacterListener onCharacterListener) {
        this.onCharacterListener = onCharacterListener;

    }



    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_text, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RolesObject rolesObject = rolesObjects.get(position);
        holder.tvServer.setText(rolesObject.getRoleName());
        // INVISIBLE hides the mask but keeps its layout space, so rows do not change size when the
        // selection moves.
        if (sel == position) {
            holder.mask.setVisibility(View.VISIBLE);
        } else {
            holder.mask.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(view -> {
            // Rows are rebound after each notifyItemChanged, so the captured position is refreshed
            // whenever a row is redrawn.
            select(position);
        });
    }
    /**
     * Example: with sel 0, a tap on row 3 sets preSel to 0 and sel to 3, then rebinds both rows,
     * so row 0 loses its mask and row 3 gains it.
     */
    private void select(int position) {
        preSel = sel;
        sel = position;
        notifyItemChanged(preSel);
        notifyItemChanged(sel);
    }
    @Override
    public int getItemCount() {
        return rolesObjects.size();
    }

    /**
     * Replaces the list reference and redraws every row; sel keeps its current value.
     */
    public void setData(ArrayList<RolesObject> rolesObjects) {
        this.rolesObjects = rolesObjects;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvServer;
        View mask;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvServer = itemView.findViewById(butterknife.R.id.text);
            mask = itemView.findViewById(R.id.mask);

        }
    }
    public interface OnCharacterListener{
        void onCharacterClick(RolesObject role);
    }

    /**
     * With an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public RolesObject getSelItem() {
        return rolesObjects.get(sel);
    }

}
