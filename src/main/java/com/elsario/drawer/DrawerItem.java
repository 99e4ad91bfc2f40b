package com.elsario.drawer;

/**
 * One row of the navigation drawer: its label and its icon.
 */
public class DrawerItem {

    public String ItemName;
    public int imgResID;

    public DrawerItem(String itemName, int imgResID) {
        this.ItemName = itemName;
        this.imgResID = imgResID;
    }
}
