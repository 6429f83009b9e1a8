package com.apptimize;

class StateCallback implements Lifecycle {
    final SessionController this$0;

    StateCallback(SessionController controller) {
        this.this$0 = controller;
    }

    @Override
    public void onStop() {
        synchronized (this$0) {
            check: {
                if (this$0.state == LifecycleState.ACTIVE) {
                    this$0.state = LifecycleState.STOPPING;
                    this$0.handleStopping();
                    if (StateControl.mode == 0) {
                        break check;
                    }
                }
                if (this$0.state == LifecycleState.IDLE) {
                    this$0.handleIdle();
                }
            }
        }
    }

    @Override
    public void onStart() {
        this$0.scheduler.schedule(5L);
    }
}
