/*
 * Runs on the main looper one second after a page reaches 100 percent. It removes the https scheme
 * and host from the current URL and compares the remainder with the activity's last logged path.
 * Only when the two differ does it log a screen view with the page title and store the new path.
 */
package com.galvonex.custservice;

import android.net.Uri;
import android.webkit.WebView;

import com.galvonex.custservice.utils.utilitys;

public class WebViewActivity$ChromeClient$UrlSyncTask implements Runnable {
            public final WebViewActivity$ChromeClient chromeClient;
            public final WebView webView;

            public WebViewActivity$ChromeClient$UrlSyncTask(WebViewActivity$ChromeClient chromeClient, WebView webView) {
                this.chromeClient = chromeClient;
                this.webView = webView;
            }
            @Override
            public void run() {
                if (webView != null && webView.getUrl() != null) {
                    String currentUrl = webView.getUrl().replace("https://" + Uri.parse(webView.getUrl()).getHost(), "");
                    String lastUrl = WebViewActivity.getLastUrl(chromeClient.activity);
                    // Comparing against the stored path means repeated completions of the same
                    // page log only one screen view.
                    if(lastUrl.equals(currentUrl) == false) {
                        String webTitle = webView.getTitle();
                        utilitys.getInstance().logScreenView(chromeClient.activity, webTitle, currentUrl);
                        WebViewActivity.setLastUrl(chromeClient.activity, currentUrl);
                    }
                }
            }
        }
