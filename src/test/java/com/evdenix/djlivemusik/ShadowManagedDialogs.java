/*
 * Sends Activity.showDialog and removeDialog to the framework's own code: each override forwards
 * through a direct reflector over Framework to realActivity, bypassing ShadowActivity's handling,
 * and Compat registers the same forwarding for AppCompatActivity.
 */
package com.evdenix.djlivemusik;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: Robolectric's Activity keeps managed dialogs apart from the framework's, so a dialog
 * shown again is not prepared again and none is saved and restored over a rotation, as a device
 * does; this lets the framework's own showDialog and removeDialog do it. Use it together with
 * Compat (@Config(shadows = {ShadowManagedDialogs.class, ShadowManagedDialogs.Compat.class})).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    /**
     * direct = true calls the real framework methods instead of going through the shadow again,
     * which would land back in these overrides.
     */
    @ForType(value = Activity.class, direct = true)
    interface Framework {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    /**
     * The same for the screens' AppCompatActivity: Robolectric binds an instance's shadow to its
     * most derived framework class, which may keep an earlier test's plain ShadowActivity.
     */
    @Implements(AppCompatActivity.class)
    public static class Compat extends ShadowManagedDialogs {
    }
}
