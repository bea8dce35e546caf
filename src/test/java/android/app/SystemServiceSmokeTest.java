/*
 * Checks that the download service comes from the ContextImpl$15 fetcher registered under its
 * name, and that the fetcher's class loader can find the nested class ContextImpl$15$Linkage.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemServiceSmokeTest {
  @Test
  public void downloadServiceIsBuiltByTheProjectsFetcher() throws Exception {
    Object manager = RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

    assertTrue(manager instanceof DownloadManager);
    ContextImpl.ServiceFetcher fetcher = ContextImpl.SYSTEM_SERVICE_MAP.get(Context.DOWNLOAD_SERVICE);
    assertEquals(ContextImpl$15.class, fetcher.getClass());
    // false loads the class without initializing it; a missing class throws ClassNotFoundException
    // and fails the test.
    Class.forName("android.app.ContextImpl$15$Linkage", false, fetcher.getClass().getClassLoader());
  }
}
