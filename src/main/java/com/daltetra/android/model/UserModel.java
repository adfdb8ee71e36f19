/*
 * Immutable pair of a permission level and a club id, both fixed by the constructor.
 */
package com.daltetra.android.model;

public class UserModel {

    private int permission;
    private int clubId;

    public UserModel(int permission, int clubId) {
        this.permission = permission;
        this.clubId = clubId;
    }

    public int getPermission() {
        return permission;
    }

    public int getClubId() {
        return clubId;
    }
}
