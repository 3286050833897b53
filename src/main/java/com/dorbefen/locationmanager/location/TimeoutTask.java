/*
 * Runnable that sets its request's timedOut flag before calling finish, so finish already sees the
 * timeout.
 */
package com.dorbefen.locationmanager.location;

/**
 * Ends a single-location request once its timeout has passed.
 */
class TimeoutTask implements Runnable {
    final SingleLocationRequest request;

    TimeoutTask(SingleLocationRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        request.timedOut = true;
        request.finish();
    }
}
