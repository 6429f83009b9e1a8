package com.apptimize;

/**
 * Settings a {@link BindingFactory} hands to its view hooks; the hooks only keep them.
 */
final class HookSettings {
}
