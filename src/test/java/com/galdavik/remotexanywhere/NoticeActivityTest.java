/*
 * Opens the notices through the first settings row, as a user would, and checks what
 * NoticeActivity builds from the web API's answer: an expandable list whose groups carry a
 * notice's title and time and whose children are its text and, in the first notice, an image.
 * Under a French locale the answer is an error, which shows as a toast and leaves no list.
 */
package com.galdavik.remotexanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

public class NoticeActivityTest extends AppTestBase {

    private static NoticeActivity noticesFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickRow(settings, 0);
        // The intent the settings screen started is handed to the new activity, so NoticeActivity
        // receives the same extras it would in the app.
        return Robolectric.buildActivity(NoticeActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsTheNoticesAndExpandsOneToItsTextAndImage() {
        NoticeActivity notices = noticesFromSettings();
        ExpandableListView list = notices.findViewById(R.id.notice_list_view);
        // The adapter is set once the answer has arrived, so its presence marks the load as done,
        // and by then the loading dialog must be closed.
        StandIns.await("the notices", () -> list.getExpandableListAdapter() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View first = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Welcome to RemoteX Anywhere", ((TextView) first.findViewById(R.id.notice_title)).getText());
        assertEquals("2026-12-01", ((TextView) first.findViewById(R.id.notice_time)).getText());

        list.expandGroup(0);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        View content = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("Scan the QR code on your PC to start.", ((TextView) content.findViewById(R.id.notice_content)).getText());
        NetworkImageView image = (NetworkImageView) list.getExpandableListAdapter().getChildView(0, 1, true, null, list);
        // NetworkImageView starts its request on layout, so the test lays it out at 160 by 90
        // pixels and expects a bitmap 160 pixels wide.
        image.layout(0, 0, 160, 90);
        StandIns.await("the notice image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    @Config(qualifiers = "fr")
    public void anErrorAnswerShowsItsMessageAndNoList() {
        NoticeActivity notices = noticesFromSettings();
        StandIns.await("the error message", () -> "No notices in this language.".equals(ShadowToast.getTextOfLatestToast()));
        // Both the toast and the closed dialog are awaited, and the list is left with no adapter.
        StandIns.await("the loading dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(((ExpandableListView) notices.findViewById(R.id.notice_list_view)).getExpandableListAdapter());
    }
}
