/*
 * Sends MailObject messages through a Spring JavaMailSender that afterPropertiesSet builds from
 * MailProperties, so that method must run before any send. Every send overload ends in
 * send(newSession, mailObject), and the asynchronous form first hands that call to the
 * TaskHandler. That method makes a MimeMessage from the sender's session or from a new javax.mail
 * Session made with the stored properties and credentials. It then fills sender, recipients,
 * subject, body, inline parts and attachments through MimeMessageHelper and sends it with the
 * shared sender.
 */
package id.meteor.springboot.mail;

import id.meteor.springboot.task.TaskHandler;

import java.util.Optional;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailHandlerImpl implements MailHandler, InitializingBean {

    /**
     * Kept for building new sessions; afterPropertiesSet stores an empty string when nothing is
     * configured.
     */
    private String username;
    private String password;
    private JavaMailSender mailSender;
    /**
     * Used as the sender whenever a MailObject gives no from address.
     */
    private InternetAddress defaultFrom;
    private Properties properties;

    /**
     * Needed only for asynchronous sends.
     */
    private TaskHandler taskHandler;

    private MailProperties mailProperties;

    public TaskHandler getTaskHandler() {
        return taskHandler;
    }

    public void setTaskHandler(TaskHandler taskHandler) {
        this.taskHandler = taskHandler;
    }

    public MailProperties getMailProperties() {
        return mailProperties;
    }

    public void setMailProperties(MailProperties mailProperties) {
        this.mailProperties = mailProperties;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after the setters, so mailProperties must have been set by then.
        if(mailProperties == null) throw new Exception("mailProperties is required");

        JavaMailSenderImpl javaMailSender = new JavaMailSenderImpl();
        javaMailSender.setHost(mailProperties.getHost());

        javaMailSender.setPort(mailProperties.getPort());

        Optional<String> optUsername = mailProperties.getUsername();
        // The Optional itself may be null or empty, and both cases become an empty string.
        String username = optUsername != null ? optUsername.orElse("") : "";
        Optional<String> optPassword = mailProperties.getPassword();
        String password = optPassword != null ? optPassword.orElse("") : "";

        // Credentials are set only when a username exists; a password given alone is not passed to
        // the sender.
        if(!username.isEmpty()) {
            javaMailSender.setUsername(username);
            javaMailSender.setPassword(password);
        }

        Properties properties = mailProperties.getProperties();
        // Null properties become an empty set, so the sender and any new Session get a non-null
        // Properties.
        properties = properties != null ? properties : new Properties();
        javaMailSender.setJavaMailProperties(properties);

        String mfrom = mailProperties.getFrom() != null ? mailProperties.getFrom().orElse("") : "";
        InternetAddress defaultFrom = null;
        // The from address is used as both address and display name; when none is set, the
        // username takes its place.
        if(!mfrom.isEmpty()) {
            defaultFrom = new InternetAddress(mfrom, mfrom);
        }else {
            defaultFrom = new InternetAddress(username, username);
        }

        // Fields are set only after all steps above succeed, so an exception leaves them as they
        // were.
        this.defaultFrom = defaultFrom;
        this.mailSender = javaMailSender;
        this.password = password;
        this.username = username;
        this.properties = properties;
    }

    @Override
    public void send(boolean newSession, MailObject mailObject, boolean asynchronous) throws Exception {
        if(asynchronous) {
            taskHandler.execute(new Runnable() {
                @Override
                public void run() {
                    try{
                        send(newSession, mailObject);
                    }catch (Exception e) {
                        // Runnable.run cannot throw checked exceptions, so a failed send is
                        // wrapped in a RuntimeException inside the task.
                        throw new RuntimeException(e);
                    }
                }
            });
        }else {
            send(newSession, mailObject);
        }
    }

    @Override
    public void send(MailObject mailObject) throws Exception {
        // Defaults to the sender's own session and a synchronous send.
        send(false, mailObject, false);
    }

    @Override
    public void send(MailObject mailObject, boolean asynchronous) throws Exception {
        send(false, mailObject, asynchronous);
    }

    @Override
    public void send(boolean newSession, MailObject mailObject) throws Exception {
        MimeMessage mimeMessage = null;
        if(newSession) {
            Session session;
            // The stored username picks whether the new session gets an Authenticator that
            // supplies the stored password.
            if(username.isEmpty()) {
                session = Session.getInstance(properties);
            }else {
                session = Session.getInstance(properties, new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, password);
                    }
                });
            }
            mimeMessage = new MimeMessage(session);
        }else {
            mimeMessage = mailSender.createMimeMessage();
        }

        String encoding = mailObject.getEncoding();
        // MailObject already defaults to UTF-8, so this fallback applies only when the encoding
        // was set to null.
        encoding = encoding != null ? encoding : "UTF-8";
        // MimeMessageHelper accepts inline parts, attachments and the plain-plus-HTML pair only
        // when the multipart flag is true.
        MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, mailObject.isMultipart(), encoding);
        InternetAddress from = mailObject.getFrom();
        if(from == null) from = defaultFrom;
        mimeMessageHelper.setFrom(from);

        mimeMessageHelper.setTo(mailObject.getTo());

        InternetAddress[] cc = mailObject.getCc();
        // Cc and bcc are left unset when null or empty; to gets no such check.
        if(cc != null && cc.length != 0)
            mimeMessageHelper.setCc(cc);
        InternetAddress[] bcc = mailObject.getBcc();
        if(bcc != null && bcc.length != 0)
            mimeMessageHelper.setBcc(bcc);

        mimeMessageHelper.setSubject(mailObject.getSubject());

        String plainText = mailObject.getPlainText();
        String htmlText = mailObject.getHtmlText();
        if(plainText != null && htmlText != null) {
            // With both texts the message carries them as alternatives.
            mimeMessageHelper.setText(plainText, htmlText);
        }else if(htmlText != null) {
            // HTML alone is sent as HTML; otherwise the plain text is used, empty when there is
            // none, as in a mail of attachments only.
            mimeMessageHelper.setText(htmlText, true);
        }else {
            mimeMessageHelper.setText(plainText != null ? plainText : "");
        }

        MailObject.Inline[] inlines = mailObject.getInline();
        // Inline parts are added before attachments, each under its content id with its bytes
        // wrapped as a resource.
        if(inlines != null)
            for(MailObject.Inline inline: inlines) {
                mimeMessageHelper.addInline(
                        inline.getContentId(),
                        new ByteArrayResource(inline.getContentData()),
                        inline.getContentType()
                );
            }

        MailObject.Attachment[] attachments = mailObject.getAttachment();
        if(attachments != null)
            for(MailObject.Attachment attachment: attachments) {
                mimeMessageHelper.addAttachment(
                        attachment.getName(),
                        new ByteArrayResource(attachment.getData()),
                        attachment.getContentType()
                );
            }

        // Whichever session made the message, it goes out through the sender built in
        // afterPropertiesSet.
        mailSender.send(mimeMessage);
    }
}
