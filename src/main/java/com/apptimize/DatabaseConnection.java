package com.apptimize;

/**
 * Opens transactions over the stored events of a {@link DatabaseHolder}.
 */
class DatabaseConnection {
    private final DatabaseHolder holder;

    DatabaseConnection(DatabaseHolder holder) {
        this.holder = holder;
    }

    DatabaseTransaction beginTransaction() {
        return new DatabaseTransaction(holder.open());
    }
}
