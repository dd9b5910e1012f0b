/*
 * Checks that secureApp accepts the real application context and rejects a wrapper whose
 * getPackageName returns another package.
 */
package com.cynedor.systemrepairpro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void passesOnlyTheAppsOwnPackage() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(SplashScreenActivity.secureApp(app));
        // ContextWrapper lets this one method be overridden while every other call still goes to
        // the real application.
        assertFalse(SplashScreenActivity.secureApp(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.renamed";
            }
        }));
    }
}
