/*
 * Waits 150 ms on a background thread so the loading dialog has time to appear. It then posts a
 * dismissal to the UI thread, but only if the chrome client's progress is exactly 100 and the
 * activity's loading dialog exists and is showing.
 */
package com.galvonex.custservice;

public class WebViewActivity$ChromeClient$DismissLoadingTask implements Runnable {
            public final WebViewActivity$ChromeClient chromeClient;
            public WebViewActivity$ChromeClient$DismissLoadingTask(WebViewActivity$ChromeClient chromeClient) {
                this.chromeClient = chromeClient;
            }

            @Override
            public void run() {
                try {
                    //等待提示框秀出
                    Thread.sleep(150);
                } catch (Exception ex) {
                }
                // Progress is read after the sleep. A task started at 99 therefore dismisses
                // nothing unless a later callback has already raised progress to 100.
                if(chromeClient.progress == 100){
                    if(WebViewActivity.getLoadingDialog(chromeClient.activity) != null
                            && WebViewActivity.getLoadingDialog(chromeClient.activity).isShowing()) {
                        //取消載入提示框
                        chromeClient.activity.runOnUiThread(() -> {
                            // This task runs on a plain thread, but dialogs may only be touched on
                            // the UI thread, so the call is posted there.
                            WebViewActivity.dismissLoading(chromeClient.activity);
                        });
                    }
                }
            }
        }
