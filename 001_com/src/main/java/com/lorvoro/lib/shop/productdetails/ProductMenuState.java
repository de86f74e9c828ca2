package com.lorvoro.lib.shop.productdetails;

/**
 * What the details page's menu shows for the loaded product: whether it can be bought from the
 * menu, whose account is signed in and whether that account owns the product, whether the
 * product may only be read (no library actions), whether sharing shows and whether the menu is
 * updated at all.
 */
public class ProductMenuState {
    public boolean purchasable;
    public String accountName;
    public boolean ownedByAccount;
    public boolean readOnly;
    public boolean visible = true;
    public boolean enabled = true;
    public boolean lendEnabled;
    public boolean archived;
    public boolean deleteEnabled;

    public void reset() {
        purchasable = false;
        accountName = null;
        ownedByAccount = false;
        readOnly = false;
        visible = true;
        enabled = true;
        lendEnabled = false;
        archived = false;
        deleteEnabled = false;
    }
}
