package com.demo.sdksoha.model;

import java.util.ArrayList;

/**
 * One game area (server) with the user's roles in it, as the game server lists it.
 */
public class AreaObject {
    private int areaId;
    private String areaName;
    private ArrayList<RolesObject> roles;

    public AreaObject(int areaId, String areaName, ArrayList<RolesObject> roles) {
        this.areaId = areaId;
        this.areaName = areaName;
        this.roles = roles;
    }

    public int getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public ArrayList<RolesObject> getRoles() {
        return roles;
    }
}
