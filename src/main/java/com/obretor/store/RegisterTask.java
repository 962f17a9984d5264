/*
 * Background job that runs RequestStore's update check, passing false.
 */
package com.obretor.store;

/**
 * The store's background job: the plugin update check.
 */
final class RegisterTask implements Runnable {

    @Override
    public void run() {
        RequestStore.checkUpdate(false);
    }
}
