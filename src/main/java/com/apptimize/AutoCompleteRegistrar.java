/*
 * Decodes a table of property names once, when the class loads. registerBindings uses them to
 * register two picker settings for AutoCompleteTextView: a text setting bound to a CharSequence
 * property and an integer setting bound to an int property. The static block has always run before
 * registerBindings reads the table.
 */
package com.apptimize;

import android.widget.AutoCompleteTextView;

/**
 * Description of bindings for AutoCompleteTextView.
 */
public class AutoCompleteRegistrar {
    /**
     * Indices 2 and 3 name the two settings; indices 1 and 0 name the view properties they bind
     * to.
     */
    private final static String[] names;
    static {
        // property names are stored XOR-obfuscated
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The five masks cycle by character position; for example, position 7 gives 7 % 5
                // = 2, which selects mask 41.
                switch (pos % 5) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 3;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 59;
                        break;
                    default:
                        mask = 64;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interning makes each decoded name the shared canonical instance for equal strings.
            decoded[index] = new String(chars).intern();
        }
        names = decoded;
    }

    /**
     * Registers the AutoCompleteTextView bindings.
     *
     * @param registry registry the bindings are added to.
     */
    public static void registerBindings(PickerConfigurator registry) {
        registry.register(PickerSetting.create(AutoCompleteRegistrar.names[2], PropertyKind.TEXT, new TextPickerValidator(), PickerBinding.of(AutoCompleteTextView.class, CharSequence.class, AutoCompleteRegistrar.names[1])));
        // Integer.TYPE binds the primitive int rather than the boxed Integer. This binding is
        // built with the constructor, not with PickerBinding.of.
        registry.register(PickerSetting.create(AutoCompleteRegistrar.names[3], PropertyKind.INTEGER, new PickerValidator(), new PickerBinding(AutoCompleteTextView.class, Integer.TYPE, AutoCompleteRegistrar.names[0])));
    }
}
