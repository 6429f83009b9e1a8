/*
 * Applies a view binding's property diff to one view and records the values it replaces. A first
 * pass collects the picker settings the diff resolves to on this view and passes them to
 * applyExpectedValues. A second pass reads each setting, stores its current value as the expected
 * value if none is stored yet, and writes the diff value only where it differs. The binding's
 * suspended flag is raised around each read and write.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ApplyViewPropertiesTask extends BaseRunnable {
    final ViewBinding viewBinding;
    final View view;

    ApplyViewPropertiesTask(ViewBinding viewBinding, View view) {
        this.viewBinding = viewBinding;
        this.view = view;
    }

    @Override public void run() {
        // A set collapses duplicates, so two diff entries that resolve to the same setting are
        // passed on once.
        Set<PickerSetting> bindingPaths = new HashSet<PickerSetting>();
        for (PropertyBinding property : viewBinding.diff.getDiff()) {
            PickerSetting pickerSetting = viewBinding.matcher.findSetting(view, property.getPath());
            if (pickerSetting != null) {
                bindingPaths.add(pickerSetting);
            }
        }

        viewBinding.applyExpectedValues(bindingPaths);

        boolean invalidate = false;

        for (PropertyBinding property : viewBinding.diff.getDiff()) {
            PickerSetting pickerSetting = viewBinding.matcher.findSetting(view, property.getPath());
            // An unresolved path is logged and skipped, and the remaining diff entries are still
            // processed.
            if (pickerSetting == null) {
                Logger.warn(ViewBinding.TAG, String.format(MESSAGES[1], view.toString(), property.getPath()));
                continue;
            }

            // The previous flag is saved and restored in finally rather than cleared, so a caller
            // that was already suspended stays suspended even when read or write throws.
            boolean oldFlag = viewBinding.suspended;
            viewBinding.suspended = true;
            try {
                Object currentValue = pickerSetting.read(view);
                // Only the first value seen is kept, so a setting that already has an expected
                // value keeps it instead of taking the current value.
                if (!viewBinding.expectedValues.containsKey(pickerSetting)) {
                    viewBinding.expectedValues.put(pickerSetting, currentValue);
                }
                if (!JsonUtil.valuesEqual(currentValue, property.getValue())) {
                    pickerSetting.write(view, property.getValue());
                    invalidate = true;
                }
            } catch (JSONException e) {
                Logger.error(ViewBinding.TAG, MESSAGES[0] + pickerSetting.getName(), e);
            } catch (ApptimizeException e) {
                Logger.error(ViewBinding.TAG, MESSAGES[2] + pickerSetting.getName(), e);
            } finally {
                viewBinding.suspended = oldFlag;
            }
        }

        // Every write follows a put or an existing entry in expectedValues, so in practice layout
        // is requested exactly when at least one value was written.
        if (!viewBinding.expectedValues.isEmpty() && invalidate) {
            view.requestLayout();
        }
    }

    private static final String[] MESSAGES = { decode(""), decode(""), decode("") };

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Required because the do-while runs its body before testing the bound.
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 94; break;
                case 1:
                    key = 82; break;
                case 2:
                    key = 41; break;
                case 3:
                    key = 102; break;
                default:
                    key = 7; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
