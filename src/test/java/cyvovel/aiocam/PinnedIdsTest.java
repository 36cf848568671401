/*
 * Resolves the numeric resource ids held in AppConstants, ResourceIds and ResourceIdsSecondary
 * against the app's resources under Robolectric and checks each one's kind: a six-entry string
 * array, a string, a format string whose output contains its second argument, and a mipmap.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest {
    @Test
    public void numericIdsResolveAtRunTime() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(6, context.getResources().getStringArray(AppConstants.clipLengthLabels).length);
        assertEquals("string", context.getResources().getResourceTypeName(ResourceIds.albumFullToast));
        assertTrue(context.getString(ResourceIds.limitMessage, "1:00", "2:00").contains("2:00"));
        assertEquals("mipmap", context.getResources().getResourceTypeName(ResourceIdsSecondary.launcherIcon));
    }
}
