/*
 * Registers two ImageView properties with a picker registry. The first has a boolean value, bound
 * through a PickerBinding on ImageView for boolean.class. The second has a Drawable value, whose
 * type is taken from the context's source and whose binding is wrapped in a DrawableAccessor over
 * that same source. The Drawable setting is also aliased in the registry for the Drawable class.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ViewPropertyBinder {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    public static void bindImageDrawable(PickerConfigurator registry, BindingContext context) {
        registry.register(PickerSetting.create(STRINGS[3], PropertyKind.BOOLEAN, PropertyKind.of(Boolean.class),
                PickerBinding.create(ImageView.class, boolean.class, STRINGS[5], STRINGS[6], STRINGS[2])));
        // The context's source is read twice, once to derive the value type and once for the
        // accessor, so both calls should return the same source.
        registry.register(PickerSetting.create(STRINGS[8], DrawableKinds.DRAWABLE, DrawableKinds.typeOf(context.getSource()),
                new DrawableAccessor(context.getSource(),
                        PickerBinding.create(ImageView.class, Drawable.class, STRINGS[7], STRINGS[1], STRINGS[4]))))
                .alias(registry, STRINGS[0], Drawable.class);
    }

    // Each character is XORed with a key that repeats every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Empty input returns early because the do-while body would otherwise index position zero
        // of an empty array.
        if (chars.length == 0) {
            return "";
        }
        int index = 0;

        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);

        // Interning makes each decoded string share one instance with equal string constants.
        return new String(chars).intern();
    }
}
