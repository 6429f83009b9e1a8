/*
 * Builds a property map from the fragment's class, a fixed event name and the position. It passes
 * that map, together with the tracker owner's state, to the root view binder's update.
 */
package com.apptimize;

class FragmentDispatchTask extends BaseRunnable {
    final FragmentTracker tracker;
    final Object fragment;
    final int position;
    final ViewBinder rootNode;

    FragmentDispatchTask(FragmentTracker tracker, Object fragment, int position, ViewBinder rootNode) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.position = position;
        this.rootNode = rootNode;
    }

    @Override public void run() {
        // The int position is boxed to an Integer because the map stores objects.
        PropertyMap args = MapUtils.forClass(fragment.getClass(), EVENT_NAME, Integer.valueOf(position));
        rootNode.update(args, tracker.owner.state);
    }

    private static final String EVENT_NAME = decode("");

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Required because the do-while body runs once before its bound is checked.
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int key;
            // i % 5 picks the key slot, so indexes 0 and 5 share a key, as do 1 and 6.
            switch (i % 5) {
                case 0:
                    key = 84; break;
                case 1:
                    key = 28; break;
                case 2:
                    key = 27; break;
                case 3:
                    key = 65; break;
                default:
                    key = 58; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
