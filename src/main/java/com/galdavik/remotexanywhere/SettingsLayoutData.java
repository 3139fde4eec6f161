/*
 * Holds one settings row: an integer type, its text and an optional description, which stays null
 * when the two-argument constructor is used.
 */
package com.galdavik.remotexanywhere;

public class SettingsLayoutData {
	private int mType;
    private String mText;
    private String mDescription;

    public SettingsLayoutData(int type, String text) {
        mType = type;
        mText = text;
    }
    
    public SettingsLayoutData(int type, String text, String description) {
    	this(type, text);
        mDescription = description;
    }

    public int getType() {
        return mType;
    }

    public String getText() {
        return mText;
    }

    public String getDesc() {
        return mDescription;
    }
}
