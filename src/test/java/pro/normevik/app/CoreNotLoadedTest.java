package pro.normevik.app;

import static org.junit.Assert.*;
import static pro.normevik.app.OmegaForegroundServiceTest.*;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the service without MainActivity, so this JVM never loads the native core. */
@RunWith(RobolectricTestRunner.class)
public class CoreNotLoadedTest {
    @Test
    public void pollWithoutCorePostsNoAlertAndGoesOn() throws IOException {
        events(ALERT + "}");
        start();
        tick();
        assertTrue(posted("omega_alerts").isEmpty());
        assertTrue(polling());
    }
}
