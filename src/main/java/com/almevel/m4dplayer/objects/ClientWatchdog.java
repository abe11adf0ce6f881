package com.almevel.m4dplayer.objects;

import com.almevel.m4dplayer.util.LogUtil;

/**
 * Started for each page load of a {@link WebRenderClient}: a page still loading after the timeout
 * is taken as loaded, so WebRenderer.play, which waits for it, goes on.
 */
class ClientWatchdog implements Runnable {
    private static final long PAGE_LOAD_TIMEOUT = 30000L;

    final WebRenderClient client;

    ClientWatchdog(WebRenderClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        long deadline = System.currentTimeMillis() + PAGE_LOAD_TIMEOUT;

        try {
            while (!client.pageLoaded && !client.isAborted() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            return;
        }

        if (!client.pageLoaded && !client.isAborted()) {
            LogUtil.warning("M4DWebViewClient", "ClientWatchdog", "Page load timed out after " + PAGE_LOAD_TIMEOUT + " ms");
            client.loading = false;
            client.pageLoaded = true;
        }
    }
}
