/*
 * Holds one notice group: its title, a display date and the child rows shown under it. The
 * two-argument constructor leaves the children null until setChildren is called, which the adapter
 * counts as zero children.
 */
package com.galdavik.remotexanywhere;

import java.util.ArrayList;

public class NoticeListParent
{
    private String mTitle;
    private String mDate;
    private ArrayList<NoticeListChild> mChildren;

    public NoticeListParent(String title, String date)
    {
        mTitle = title;
        mDate = date;
    }
    public NoticeListParent(String title, String date, ArrayList<NoticeListChild> children)
    {
        this(title, date);

        mChildren = children;
    }
    public String getTitle()
    {
        return mTitle;
    }
    public String getDate()
    {
        return mDate;
    }
    public ArrayList<NoticeListChild> getChildren()
    {
        return mChildren;
    }
    public void setChildren(ArrayList<NoticeListChild> children)
    {
        mChildren = children;
    }
}
