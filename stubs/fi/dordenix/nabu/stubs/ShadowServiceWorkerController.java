/*
 * Stand-in for the host's WebView provider, for Robolectric runs only (registered in
 * src/test/resources/robolectric.properties). On a phone ServiceWorkerController.getInstance()
 * is answered by the system's WebView; under Robolectric it throws. This shadow hands out one
 * process-wide controller whose service-worker settings keep the cache mode set on them.
 */
package fi.dordenix.nabu.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static ServiceWorkerController instance;

  @Implementation
  protected static synchronized ServiceWorkerController getInstance() {
    if (instance == null) instance = new Controller();
    return instance;
  }

  @Resetter
  public static synchronized void reset() {
    instance = null;
  }

  private static final class Controller extends ServiceWorkerController {
    private final Settings settings = new Settings();

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return settings;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {}
  }

  private static final class Settings extends ServiceWorkerWebSettings {
    private int cacheMode = WebSettings.LOAD_DEFAULT;

    @Override
    public void setCacheMode(int mode) {
      cacheMode = mode;
    }

    @Override
    public int getCacheMode() {
      return cacheMode;
    }

    @Override
    public void setAllowContentAccess(boolean allow) {}

    @Override
    public boolean getAllowContentAccess() {
      return true;
    }

    @Override
    public void setAllowFileAccess(boolean allow) {}

    @Override
    public boolean getAllowFileAccess() {
      return true;
    }

    @Override
    public void setBlockNetworkLoads(boolean flag) {}

    @Override
    public boolean getBlockNetworkLoads() {
      return false;
    }
  }
}
