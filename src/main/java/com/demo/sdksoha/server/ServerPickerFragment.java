/*
 * Shows the game server's areas as a vertical list and, on a tap, hands the chosen AreaObject to
 * the hosting MainActivity so it can show that area's roles. The inner adapter reads the
 * fragment's areas field directly, so the list given to setArea is exactly what the rows show, in
 * the same order.
 */
package com.demo.sdksoha.server;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.sdksoha.MainActivity;
import com.demo.sdksoha.model.AreaObject;

import java.util.ArrayList;

import vn.shgame.sg220.R;

/**
 * Lists the areas from the game server; a tap opens that area's roles in MainActivity. setArea
 * must run before the view is created.
 */
public class ServerPickerFragment extends Fragment {
    private ArrayList<AreaObject> areas = new ArrayList<>();

    /**
     * Keeps the list reference passed in rather than copying it; the default empty list shows no
     * rows.
     */
    public void setArea(ArrayList<AreaObject> areas) {
        this.areas = areas;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout's root must itself be a RecyclerView, or this cast fails.
        RecyclerView reServer = (RecyclerView) inflater.inflate(R.layout.fragment_server, container, false);
        reServer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        reServer.setAdapter(new ServerAdapter());
        return reServer;
    }

    class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            AreaObject area = areas.get(position);
            holder.tvServer.setText(area.getAreaName());
            holder.itemView.setOnClickListener(view -> {
                // getActivity is null once the fragment is detached, so a tap then does nothing;
                // any host other than MainActivity would fail the cast.
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.openListRole(area);
                }
            });
        }

        @Override
        public int getItemCount() {
            return areas.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvServer;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                // The mask view is hidden so each row shows only the area name.
                tvServer = itemView.findViewById(butterknife.R.id.text);
                itemView.findViewById(R.id.mask).setVisibility(View.INVISIBLE);
            }
        }
    }
}
