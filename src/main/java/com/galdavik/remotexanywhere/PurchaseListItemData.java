/*
 * Holds one purchasable item: product code, display name and price string, as read from the server
 * list; code stays null with the two-argument constructor.
 */
package com.galdavik.remotexanywhere;

public class PurchaseListItemData {
    private String mName;
    private String mValue;
    private String mCode;

    public PurchaseListItemData(String name, String value) {
        mName = name;
        mValue = value;
    }
    public PurchaseListItemData(String code, String name, String value) {
        this(name, value);
        mCode = code;
    }

    public String getName() { return mName; }
    public String getValue() { return mValue; }
    public String getCode() { return mCode; }

}
