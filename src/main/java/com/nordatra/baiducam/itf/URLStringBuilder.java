/*
 * Appends query parameters to a base URL as given, without encoding. The first addParam uses ? and
 * later ones use &, so base B with a=1 then b=2 builds B?a=1&b=2. The copy constructor duplicates
 * the buffer and flag, so copies can diverge.
 */
package com.nordatra.baiducam.itf;

public class URLStringBuilder implements Cloneable {

    private StringBuilder mStringBuilder;
    private boolean mHasParams;

    URLStringBuilder(String baseURL) {
        mStringBuilder = new StringBuilder();
        mStringBuilder.append(baseURL);
        mHasParams = false;
    }

    URLStringBuilder(URLStringBuilder another) {
        mStringBuilder = new StringBuilder(another.mStringBuilder);
        mHasParams = another.mHasParams;
    }

    URLStringBuilder addParam(String name, String value) {
        char concatSymbol = mHasParams ? '&' : '?';
        mHasParams = true;
        mStringBuilder
                .append(concatSymbol)
                .append(name)
                .append("=")
                .append(value);
        return this;
    }

    String build() {
        return mStringBuilder.toString();
    }
}
