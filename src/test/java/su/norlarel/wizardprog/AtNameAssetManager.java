/*
 * Shadows the framework AssetManager on SDK 34 and above, keeping every other native method of
 * ShadowArscAssetManager14 as it is.
 */
package su.norlarel.wizardprog;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host set-up: Android resolves resource names written "@type/name", as the app writes them, but
 * Robolectric's port of the lookup does not skip the "@". This passes the name on without it.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class AtNameAssetManager extends ShadowArscAssetManager14 {

    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        // Only one leading "@" is removed, so "@string/app_name" becomes "string/app_name", and a
        // name without it passes unchanged. The lookup itself is left to
        // ShadowArscAssetManager10's static method.
        return ShadowArscAssetManager10.nativeGetResourceIdentifier(ptr,
                name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }
}
