/*
 * Reports a URI to the screenshot manager as a small JSON object. One table string is stored under
 * a second table string as its key, the URI text is stored under a third key, and the object is
 * passed to dispatchMessage. A JSONException while building the object is logged with the
 * screenshot manager's tag and a table message instead of being thrown.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class UriReportRunnable extends BaseRunnable {

    final ScreenshotManager screenshotManager;

    final URI uri;

    /**
     * Four strings read by index: 0 is the log message, 1 is the stored value, and 2 and 3 are the
     * keys.
     */
    static final String[] strings;

    UriReportRunnable(ScreenshotManager screenshotManager,URI uri) {
        this.screenshotManager = screenshotManager;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put(strings[2],strings[1]);
            jsonobject.put(strings[3],uri.toString());
            screenshotManager.dispatchMessage(jsonobject);
        }catch(JSONException e) {
            Logger.error(ScreenshotManager.TAG,strings[0],e);
        }
    }

    // Decodes the string table.
    static  {
        // Uses the same scheme as the service client's table. Each char is XORed with a key picked
        // by its position modulo 5, and the state switch fills indices 0 to 3 in order before it
        // publishes the array.
        String decoded[] = new String[4];
        String encoded = "";
        int state = -1;
        String target[] = decoded;
        int index = 0;
        decode:
        do {
            String current = encoded;
            char chars[] = current.toCharArray();
            int length = chars.length;
            int pos = 0;
            do {
                if(length <= pos) {
                    String value = (new String(chars)).intern();
                    switch(state) {
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            state = 0;
                            break;

                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            state = 1;
                            break;

                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            state = 2;
                            break;

                        case 2:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                    }
                    break;
                }
                char ch = chars[pos];
                char key;
                // Positions 0 and 3 share a key, so the five positions use four distinct keys.
                switch(pos % 5) {
                    default:
                        key = '6';
                        break;

                    case 1:
                        key = 'l';
                        break;

                    case 3:
                    case 0:
                        key = 'Q';
                        break;

                    case 2:
                        key = 'w';
                        break;
                }
                chars[pos] = (char)(ch ^ key);
                pos++;
            }while(true);
        }while(true);
    }
}
