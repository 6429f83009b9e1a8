package com.apptimize;

/**
 * Background part of {@link SdkBootstrap}: runs the pairing work and, when it ends well, asks for a refresh.
 */
class BootstrapTask implements Runnable {
    final SdkBootstrap bootstrap;
    final ApplicationRunnableProvider provider;
    final String appKey;

    BootstrapTask(SdkBootstrap bootstrap, ApplicationRunnableProvider provider, String appKey) {
        this.bootstrap = bootstrap;
        this.provider = provider;
        this.appKey = appKey;
    }

    @Override
    public void run() {
        if (provider == null) {
            return;
        }
        Runnable work = provider.provide(appKey, bootstrap.deviceHash);
        if (work == null) {
            return;
        }
        work.run();
        bootstrap.refreshRequested.set(true);
    }
}
