/*
 * Writes one prepared frame to the connection's socket and flushes it. It holds the connection's
 * write lock, so frames from concurrent tasks do not interleave.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask extends BaseRunnable {
    final SocketConnection connection;
    final byte[] frame;

    FrameWriteTask(SocketConnection connection, byte[] frame) {
        this.connection = connection;
        this.frame = frame;
    }

    @Override public void run() {
        try {
            synchronized (connection.writeLock) {
                // With no socket, the frame is dropped without reporting an error.
                if (connection.socket == null) {
                    return;
                }

                OutputStream os = connection.socket.getOutputStream();
                os.write(frame);
                os.flush();
            }
        } catch (IOException e) {
            // I/O and runtime failures both go to the connection's error handler instead of
            // escaping run.
            connection.errorHandler.onError(e);
        } catch (RuntimeException e) {
            connection.errorHandler.onError(e);
        }
    }
}
