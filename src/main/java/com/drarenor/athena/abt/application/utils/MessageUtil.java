package com.drarenor.athena.abt.application.utils;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.util.StringUtils;

/**
 * Texts from the messages bundles under src/main/resources; a locale without a bundle of its own
 * gets the default (English) one.
 */
public class MessageUtil {
    private static final ResourceBundleMessageSource MESSAGE_SOURCE = new ResourceBundleMessageSource();

    static {
        MESSAGE_SOURCE.setBasename("messages");
        MESSAGE_SOURCE.setDefaultEncoding("UTF-8");
        MESSAGE_SOURCE.setFallbackToSystemLocale(false);
    }

    /**
     * The text of key in the locale of the current request or thread.
     */
    public static String getMessage(String key) {
        return MESSAGE_SOURCE.getMessage(key, null, LocaleContextHolder.getLocale());
    }

    /**
     * The text of key in a locale given as text, such as "zh_CN" or "en_US".
     */
    public static String getMessageByLocale(String key, String locale) {
        return MESSAGE_SOURCE.getMessage(key, null, StringUtils.parseLocale(locale));
    }
}
