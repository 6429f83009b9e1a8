package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Makes the handlers that turn image property values (URI strings) into URIs for a {@link UriCollector}.
 */
class ConverterFactory {

    static ImageValueHandler<String> create(final UriCollector collector) {
        return new ImageValueHandler<String>() {
            @Override
            public Class<String> valueType() {
                return String.class;
            }

            @Override
            public void apply(String value) throws ApptimizeException {
                try {
                    collector.add(new URI(value));
                } catch (URISyntaxException e) {
                    throw new ApptimizeException(e.getMessage());
                }
            }
        };
    }
}
