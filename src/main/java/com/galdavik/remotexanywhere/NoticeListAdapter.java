/*
 * Adapts a list of NoticeListParent groups to an ExpandableListView: each group row shows a title
 * and date, and each child row is either text or a network image, chosen by the child's type.
 * getChildType reads that type, getChildTypeCount declares two kinds, and getChildView uses the
 * type both to pick the layout to inflate and to decide how to bind it. The adapter keeps and
 * reads the parent list it was given rather than a copy.
 */
package com.galdavik.remotexanywhere;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class NoticeListAdapter extends BaseExpandableListAdapter
{
    private LayoutInflater mInflater;
    private ArrayList<NoticeListParent> mParent;
    private final int mTypeCount = 2;
    private View view;

    public NoticeListAdapter(Context context, ArrayList<NoticeListParent> parent)
    {
        this.mParent = parent;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount()
    {
        return mParent.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // A group whose children list is null, as the two-argument NoticeListParent constructor
        // leaves it, reports zero children.
        return mParent.get(groupPosition).getChildren() != null ? mParent.get(groupPosition).getChildren().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return mParent.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return mParent.get(groupPosition).getChildren().get(childPosition);
    }

    /**
     * Ids are plain positions: the child id is the index within its group, so children of
     * different groups share ids.
     */
    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (convertView == null)
        {
            view = mInflater.inflate(R.layout.activity_notice_item_title, parent, false);
        }
        TextView row_title = (TextView) view.findViewById(R.id.notice_title);
        TextView row_time = (TextView) view.findViewById(R.id.notice_time);

        String title = mParent.get(groupPosition).getTitle();
        String time = mParent.get(groupPosition).getDate();

        // Marking the title selected lets a TextView set to marquee ellipsizing scroll a long
        // title.
        row_title.setText(title); row_title.setSelected(true);
        row_time.setText(time);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View view = null;
        int type = getChildType(groupPosition, childPosition);
        // A recycled convertView is reused as is; this relies on the list handing back only a view
        // inflated for the same child type, which the two-type count and getChildType make
        // possible.
        if( convertView==null )
        {
            switch (type)
            {
                case NoticeListChild.TYPE_TEXT:
                    view = mInflater.inflate(R.layout.activity_notice_item_content, parent, false);
                    break;
                case NoticeListChild.TYPE_IMAGE:
                    view = mInflater.inflate(R.layout.activity_notice_item_image, parent, false);
                    break;
            }
        }
        else
        {
            view = convertView;
        }

        // Binding switches on the type again because a recycled view still needs its content
        // replaced.
        switch (type)
        {
            case NoticeListChild.TYPE_TEXT:
            {
                TextView row_content = (TextView) view.findViewById(R.id.notice_content);
                row_content.setText(mParent.get(groupPosition).getChildren().get(childPosition).getContent());
                break;
            }
            case NoticeListChild.TYPE_IMAGE:
            {
                // The shared image loader fetches the URL held as the child's content, and
                // setImageUrl replaces any earlier URL on a recycled view.
                ImageLoader loader = Util.getImageLoader();
                NetworkImageView row_image = (NetworkImageView) view.findViewById(R.id.notice_content_image);
                row_image.setImageUrl(mParent.get(groupPosition).getChildren().get(childPosition).getContent(), loader);
                break;
            }
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Child rows cannot be selected, so tapping content or an image does nothing.
        return false;
    }

    @Override
    public int getChildTypeCount()
    {
        return mTypeCount;
    }

    @Override
    public int getChildType (int groupPosition, int childPosition)
    {
        return mParent.get(groupPosition).getChildren().get(childPosition).getType();
    }
}
