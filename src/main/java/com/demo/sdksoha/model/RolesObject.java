package com.demo.sdksoha.model;

/**
 * One role of the signed-in user in an area, as the game server lists it.
 */
public class RolesObject {
    private int roleId;
    private String roleName;
    private int roleLevel;

    public RolesObject(int roleId, String roleName, int roleLevel) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
    }

    public int getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }
}
