package com.apptimize;

/**
 * Records a spec as the current event of a session and runs allocation for it.
 */
interface SpecRecorder {
    void record(ExperimentSpec spec, String sessionId, String eventId, boolean force);
}
