/*
 * Checks every field of each nested class in the two handwritten R classes against the resources
 * Robolectric loaded. It also pins the field counts, so an added or lost field makes the test
 * fail.
 */
package com.norveren.ambienttime;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The handwritten R classes hold the numbers aapt gave their resources (pinned by res/values/public.xml). */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void handwrittenIdsEqualGetIdentifier() throws Exception {
        assertEquals(27, check(com.norveren.ambienttime.R.class));
        assertEquals(58, check(dev.norveren.ambientwidgets.R.class));
    }

    private int check(Class<?> rClass) throws Exception {
        int n = 0;
        for (Class<?> type : rClass.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // The fields are static, so null is passed as the instance.
                int id = f.getInt(null);
                String entry = res.getResourceEntryName(id);
                // Resource entry names may contain dots, which Java field names cannot, so dots
                // become underscores before comparing.
                assertEquals(f.toString(), f.getName(), entry.replace('.', '_'));
                assertEquals(f.toString(), type.getSimpleName(), res.getResourceTypeName(id));
                // Both R classes are looked up in the app package, so library resources must
                // resolve under that package too.
                assertEquals(f.toString(), id, res.getIdentifier(entry, type.getSimpleName(), "com.norveren.ambienttime"));
                n++;
            }
        }
        return n;
    }
}
