/*
 * Relays lifecycle events to a SessionController. On stop, under the controller's lock, an active
 * controller is moved to STOPPING; on start, its scheduler is asked to schedule with a value of 5.
 */
package com.apptimize;

class StateCallback implements Lifecycle {
    final SessionController controller;

    StateCallback(SessionController controller) {
        this.controller = controller;
    }

    @Override
    public void onStop() {
        synchronized (controller) {
            check: {
                // An IDLE controller gets handleIdle. After an ACTIVE controller is stopped, the
                // IDLE check is skipped while StateControl.mode is 0.
                if (controller.state == LifecycleState.ACTIVE) {
                    controller.state = LifecycleState.STOPPING;
                    controller.handleStopping();
                    if (StateControl.mode == 0) {
                        break check;
                    }
                }
                if (controller.state == LifecycleState.IDLE) {
                    controller.handleIdle();
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Unlike onStop, this does not lock the controller.
        controller.scheduler.schedule(5L);
    }
}
