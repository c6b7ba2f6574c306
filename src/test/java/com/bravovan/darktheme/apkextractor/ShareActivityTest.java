/*
 * Robolectric tests check where ShareActivity sends an extracted APK. The user picks a target from
 * its list, and the activity starts that app with either a store link or the file itself, then
 * finishes. Share targets are registered through TestApps.addActivity.
 */
package com.bravovan.darktheme.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * This content URI is passed to the activity as the "uri" extra, and file targets must get it
     * back unchanged as EXTRA_STREAM.
     */
    private final Uri uri = Uri.parse("content://com.bravovan.darktheme.apkextractor.fileprovider/external/APK_Extractor/Notes_1.3.apk");

    /**
     * Launches ShareActivity with the uri, app name and package name extras, then clicks every row
     * whose ResolveInfo belongs to packageName. It returns the intent the activity started next.
     * If no row matches, nothing is clicked and the isFinishing assertion fails.
     */
    private Intent shareTo(String packageName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("uri", uri).putExtra("app_name", "Notes").putExtra("package_name", "com.example.notes");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview_share);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName.equals(packageName)) {
                // Calling getView with a null convertView builds a fresh row view for the click,
                // and the position also serves as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void messengerGetsTheStoreLinkAnyOtherTargetTheFile() throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        // Both targets accept plain-text ACTION_SEND, so each can appear in the share list.
        TestApps.addActivity(new ComponentName("com.whatsapp", "com.whatsapp.Send"), send);
        TestApps.addActivity(new ComponentName("com.example.mail", "com.example.mail.Compose"), send);

        Intent text = shareTo("com.whatsapp");
        assertEquals("com.whatsapp", text.getPackage());
        assertEquals("text/plain", text.getType());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("/store/apps/details?id=com.example.notes"));
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent file = shareTo("com.example.mail");
        assertEquals("com.example.mail", file.getPackage());
        assertEquals(uri, file.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
