/*
 * Runs AdMarvel banner loads one after another so that only one ad request is in flight at a time.
 * addRequest queues a request and schedules the shared runnable on a single-thread executor. The
 * runnable takes the list head, posts the requestNewAd call through the request's handler, and
 * blocks on the request's semaphore until the listener wrapper releases it on receive or failure;
 * then it removes the head. onPause releases every queued semaphore and empties the list, so a
 * blocked wait returns. The controller's own monitor guards the list.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.models.AdSyncData;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

@Singleton
public class AdMarvelRequestController {

    /**
     * Changed only inside addRequest's synchronized block, so ids start at 1 and grow by one per
     * added request.
     */
    private static int requestId = 0;

    private ExecutorService executor;
    /**
     * Index 0 is the request being loaded or about to be; later entries wait in order.
     */
    private ArrayList<AdMarvelBannerRequest> requests;

    /**
     * Runs once per addRequest call. Because duplicates get dropped and onPause clears the list,
     * some runs find it empty and only log. The head is read without removing it, so addRequest's
     * dedup loop, which starts at index 1, cannot drop the in-flight request.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            log("run");

            AdMarvelBannerRequest request = null;
            synchronized (AdMarvelRequestController.this) {
                if (requests.size() > 0)
                    request = requests.get(0);
            }

            if (request != null) {

                log("have request");

                if (request != null && request.getHandlerWrapper() != null) {
                    final AdMarvelBannerRequest localRequest = request;
                    request.getHandlerWrapper().post(new Runnable() {
                        @Override
                        public void run() {
                            AdMarvelView adMarvelView = localRequest.getAdMarvelView();

                            adMarvelView.setEnableAutoScaling(true);
                            adMarvelView.setEnableFitToScreenForTablets(true);

                            String partnerId = localRequest.getPartnerId();
                            String siteId = localRequest.getSiteId();

                            Map<String, Object> adParameters = localRequest.getAdParameters();

                            Activity activity = localRequest.getActivity();
                            // A new wrapper replaces the view's listener for each request; it
                            // forwards events to the request's own listener and releases this
                            // request's semaphore when the load ends.
                            adMarvelView.setListener(new AdMarvelViewListenerWrapper(localRequest, localRequest.getSemaphore()));
                            adMarvelView.requestNewAd(adParameters, partnerId, siteId, activity);
                            log("AdMarvel - requestNewAd: " + localRequest.toString());
                        }
                    });


                    // wait until the listener reports the ad was received or failed
                    try {
                        log("acquire");
                        // Blocks the executor thread, so the next queued request cannot start
                        // until a receive, a failure or onPause releases a permit. A release that
                        // comes before this acquire still lets it pass at once.
                        request.getSemaphore().acquire();
                        log("acquire-complete");
                    } catch (InterruptedException ex) {
                        AdSyncData.log_e("RequestControllerListener: Interrrupted. ", ex);
                    }


                    // Removes by position, not by object; the size check keeps a list already
                    // emptied by onPause from throwing.
                    synchronized (AdMarvelRequestController.this) {
                        if (requests.size() > 0)
                            requests.remove(0);
                    }
                }
            } else {
                log("no more requests");
            }

        }
    };

    @Inject
    public AdMarvelRequestController() {
        executor = Executors.newSingleThreadExecutor();
        requests = new ArrayList<>();
    }

    public void onPause() {
        log("Pause");

        // Releasing each semaphore wakes the executor thread if it is waiting on the head request.
        synchronized (this) {
            for (AdMarvelBannerRequest r : requests) {
                log("Clear request: " + r);
                if (r.getSemaphore() != null)
                    r.getSemaphore().release();
            }
            requests.clear();
        }
    }

    private int getRequestId() {
        requestId++;
        return requestId;
    }

    public void addRequest(AdMarvelBannerRequest request) {

        synchronized (this) {
            // Zero permits, so the runnable's acquire blocks until the listener wrapper or onPause
            // releases one.
            request.setSemaphore(new Semaphore(0));
            request.setId(getRequestId());

            // drop queued (not in-flight) requests for the same view
            ArrayList<AdMarvelBannerRequest> toRemove = new ArrayList<>();
            // Starts at 1 to leave the head alone, e.g. with [A(view1, head), B(view2), C(view1)],
            // adding D for view1 removes C and gives [A, B, D]. Views are matched by identity, and
            // removal by object also uses identity, since the request class does not override
            // equals.
            for (int i = 1; i < requests.size(); i++) {
                if(requests.get(i).getAdMarvelView() == request.getAdMarvelView())
                    toRemove.add(requests.get(i));
            }

            for(AdMarvelBannerRequest r : toRemove)
                requests.remove(r);

            requests.add(request);
        }
        log("Added request : " + request.toString());
        executor.execute(runnable);
    }

    private void log(String message) {
        AdSyncData.log("RequestController: " + message);
    }

    /**
     * Links AdMarvel callbacks to one request: each event is forwarded to the request's listener
     * when one is set. Only the receive and failure callbacks release the semaphore, and each does
     * so after forwarding, so the caller's callback has run before the executor moves on.
     */
    private static class AdMarvelViewListenerWrapper implements AdMarvelView.AdMarvelViewListener {

        private AdMarvelBannerRequest request;
        private Semaphore semaphore;

        public AdMarvelViewListenerWrapper(AdMarvelBannerRequest request, Semaphore semaphore) {
            this.request = request;
            this.semaphore = semaphore;
        }

        @Override
        public void onClickAd(AdMarvelView adMarvelView, String url) {
            if (request != null && request.getListener() != null) {
                request.getListener().onClickAd(adMarvelView, url);
                log("onClock, by :" + request.toString());
            }

        }

        private void log(String message) {
            AdSyncData.log("RequestControllerListener: " + message);
        }

        @Override
        public void onClose() {
            if (request != null && request.getListener() != null) {
                request.getListener().onClose();
                log("onClose, by :" + request.toString());
            }
        }

        @Override
        public void onExpand() {
            if (request != null && request.getListener() != null) {
                request.getListener().onExpand();
                log("onExpand, by :" + request.toString());
            }
        }

        @Override
        public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {

            if (request != null && request.getListener() != null) {
                request.getListener().onFailedToReceiveAd(adMarvelView, errorCode, errorReason);
                // The code calls errorReason.toString() without a null check, so this callback assumes
                // the SDK always supplies an ErrorReason.
                AdSyncData.log_e("RequestControllerListener: onFailToReceiveAd (" + errorCode + ", " + errorReason.toString() + "), by :" + request.toString());
            }

            // The release does not depend on a listener being set, so a request without one still
            // lets the queue go on.
            if (semaphore != null) {
                AdSyncData.log_e("RequestControllerListener: release-on-fail");
                semaphore.release();
            }
        }

        @Override
        public void onReceiveAd(AdMarvelView adMarvelView) {
            if (request != null && request.getListener() != null) {
                request.getListener().onReceiveAd(adMarvelView);
                log("onReceiveAd, by :" + request.toString());
            }
            if (semaphore != null) {
                log("release-on-receive");
                semaphore.release();
            }
        }

        @Override
        public void onRequestAd(AdMarvelView adMarvelView) {
            if (request != null && request.getListener() != null) {
                request.getListener().onRequestAd(adMarvelView);
                log("on request ad, by :" + request.toString());
            }
        }

    }
}
