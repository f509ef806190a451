package com.privimex.pbibi;

import static org.junit.Assert.assertEquals;

import com.privimex.pbibi.fragments.GuildFragment;
import com.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as Android would on a new install and shows the first screen a user sees:
 * {@code mvn -B test -Dtest=AppStart}. It prints the screen and saves it to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        App app = new App();
        app.launch();
        System.out.println("SCREEN: " + app.describe());
        System.out.println("PNG: " + app.savePng(new File("target/screens/start.png")).getAbsolutePath());
        assertEquals(GuildFragment.class, app.fragment().getClass());
        assertEquals(false, Constants.getDeviceIdentifier(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
