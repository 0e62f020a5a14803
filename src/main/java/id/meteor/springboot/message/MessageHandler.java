/*
 * Declares lookups of localized messages by code with positional string parameters, returned as
 * plain text or as a CodeMessage.
 */
package id.meteor.springboot.message;

import id.meteor.springboot.object.CodeMessage;

import java.util.Locale;

public interface MessageHandler {

    /**
     * Both keys are prefixed with this interface's fully qualified name.
     */
    static final String LOCALE = MessageHandler.class.getName() + "_LOCALE";

    static final String LANGUAGE = MessageHandler.class.getName() + "_LANGUAGE";

    Locale getLocale();

    String getMessage(String code, boolean useDefault, String... param);

    String getMessage(String code, String... param);

    CodeMessage getCodeMessage(String code, boolean useDefault, String... param);

    CodeMessage getCodeMessage(String code, String... param);

}
