/*
 * Builds Glide's singleton for the Robolectric application and checks that PREFER_ARGB_8888 is the
 * decode format it ends up with.
 */
package com.mivorio.dev845013.app1023658;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideInitialisationAppliesTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3 keeps the decode format it was built with behind a package-private getter
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide 3's own default is PREFER_RGB_565, so this value can only come from the module
        // declared in the manifest.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
