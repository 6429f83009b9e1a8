package com.apptimize;

/**
 * Codec of a setting holding a long; bad text throws NumberFormatException.
 */
class LongSetting extends SettingKey<Long> {
    @Override
    Long parse(String stored) {
        return Long.valueOf(stored.trim());
    }
}
