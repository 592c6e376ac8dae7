/*
 * Shows the roles of one area so the player can pick one. setRoles must be called before the view
 * is created, because buildReChar fills the adapter only with roles already stored. Continue logs
 * character creation the first time, guarded by a stored flag, and logs the selection every time.
 * It then passes the area and the chosen role to MainActivity and removes this fragment.
 */
package com.demo.sdksoha.character;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.sdksoha.MainActivity;
import com.demo.sdksoha.model.AreaObject;
import com.demo.sdksoha.model.RolesObject;
import com.soha.sdk.SohaSDK;
import com.soha.sdk.utils.PrefUtils;

import java.util.ArrayList;

import vn.shgame.sg220.R;

public class CharacterFragment extends Fragment {
    public static final String TAG = "characterFragment";
    RecyclerView reChar;
    private ArrayList<RolesObject> roles;
    private AreaObject area;

    CharacterAdapter characterAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_roles, container, false);
        reChar = root.findViewById(R.id.reCharacter);
        root.findViewById(R.id.btnContinue).setOnClickListener(view -> {
            RolesObject rolesObject = characterAdapter.getSelItem();
            // The flag defaults to true, so the create-character event is logged on the first
            // Continue only; clearing it afterwards stops later logs, even after a restart.
            if (PrefUtils.getBoolean("createCharacter", true)) {
                // IDs and the level become strings by concatenation with an empty string.
                SohaSDK.getInstance().logCreateCharacter(getActivity(), area.getAreaId() + "", rolesObject.getRoleId() + "",
                        rolesObject.getRoleName(), rolesObject.getRoleLevel() + "");
                PrefUtils.putBoolean("createCharacter", false);
            }
            // The selection event is logged on every Continue, including the first.
            SohaSDK.getInstance().logSelectCharacter(getActivity(), area.getAreaId() + "",
                    rolesObject.getRoleId() + "", rolesObject.getRoleName(), rolesObject.getRoleLevel() + "");
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // MainActivity receives the area together with the role the adapter reports as
                // selected.
                activity.selectCharacter(area, rolesObject);
            }
            activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
        });
        buildReChar();
        return root;
    }
    private void buildReChar() {
        characterAdapter = new CharacterAdapter();
        reChar.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        reChar.setAdapter(characterAdapter);
        // If setRoles has not been called yet, the list stays empty.
        if (roles != null) {
            characterAdapter.setData(roles);
        }
    }

    /**
     * The area is kept for the area ID used by the log calls, and its roles fill the list.
     */
    public void setRoles( AreaObject areaObject) {
        this.area = areaObject;
        this.roles = areaObject.getRoles();
    }
}
