package com.welsalio.misc;

import java.util.Locale;

import javax.annotation.Nonnull;

class SystemInfo {

    private static final String propertyName = decode("\u003c\u006e\u0012\u0002\u0060\u0021\u0072\u001a\u0015");
    private static final String osName = System.getProperty(decode("\u0026\u006e\u0059\u001e\u002f\u0024\u0078")).toLowerCase(Locale.US);
    private static final boolean startsWithFirst = osName.startsWith(decode(""));
    private static final boolean startsWithSecond = osName.startsWith(decode("")) || osName.startsWith(decode(""));
    private static final boolean startsWithThird = osName.startsWith(decode(""));
    private static final boolean isOther = !startsWithFirst && !startsWithSecond;

    boolean hasThirdPrefix() {
        return startsWithThird;
    }

    boolean isOther() {
        return isOther;
    }

    @Nonnull
    String getProperty() {
        return System.getProperty(propertyName);
    }

    // Строки хранятся в XOR-кодировке и раскодируются при загрузке класса.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
