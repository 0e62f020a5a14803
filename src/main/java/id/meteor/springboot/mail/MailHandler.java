/*
 * Operations that send a MailObject, optionally as a background task and optionally through a
 * newly built mail session.
 */
package id.meteor.springboot.mail;

public interface MailHandler {
    void send(MailObject mailObject) throws Exception;
    void send(MailObject mailObject, boolean asynchronous) throws Exception;
    void send(boolean newSession, MailObject mailObject) throws Exception;
    void send(boolean newSession, MailObject mailObject, boolean asynchronous) throws Exception;
}
