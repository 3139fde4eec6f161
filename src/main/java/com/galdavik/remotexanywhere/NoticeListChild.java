/*
 * Holds one child row of a notice: a content string that is either body text or an image URL,
 * tagged TYPE_TEXT by default or TYPE_IMAGE.
 */
package com.galdavik.remotexanywhere;

public class NoticeListChild
{
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;

    private String mContent;
    private int mType = TYPE_TEXT;
    public NoticeListChild(String content)
    {
        mContent = content;
    }
    public NoticeListChild(int type, String content)
    {
        this(content);
        mType = type;
    }
    public String getContent()
    {
        return mContent;
    }
    public int getType()
    {
        return mType;
    }
}
