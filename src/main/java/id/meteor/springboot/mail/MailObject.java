/*
 * Holds one mail to be sent: sender, recipient arrays, subject, plain and HTML bodies, inline
 * parts, attachments, a multipart flag and a charset. MailHandlerImpl reads it only through the
 * getters, and the setters store arrays and byte data as given without copying them. Inline and
 * Attachment each carry raw bytes with a MIME type, and Attachment can also be read as a
 * javax.activation DataSource.
 */
package id.meteor.springboot.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.InternetAddress;

public class MailObject {

    /**
     * When left null, the handler uses its configured default sender.
     */
    private InternetAddress from;
    private InternetAddress[] to;
    private InternetAddress[] cc;
    private InternetAddress[] bcc;
    private String subject;
    private String plainText;
    private String htmlText;
    /**
     * Parts that the HTML body can refer to by their content id.
     */
    private Inline[] inline;
    private Attachment[] attachment;

    /**
     * False by default; it must be set true before inline parts, attachments or both text forms
     * can be sent.
     */
    private boolean multipart = false;

    /**
     * UTF-8 by default; setting null makes the handler fall back to UTF-8 as well.
     */
    private String encoding = "UTF-8";

    public void setFrom(final InternetAddress from) {
        this.from = from;
    }

    public void setTo(final InternetAddress[] to) {
        this.to = to;
    }

    public void setCc(final InternetAddress[] cc) {
        this.cc = cc;
    }

    public void setBcc(final InternetAddress[] bcc) {
        this.bcc = bcc;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public void setPlainText(final String plainText) {
        this.plainText = plainText;
    }

    public void setHtmlText(final String htmlText) {
        this.htmlText = htmlText;
    }

    public void setInline(final Inline[] inline) {
        this.inline = inline;
    }

    public void setAttachment(final Attachment[] attachment) {
        this.attachment = attachment;
    }

    public void setMultipart(final boolean multipart) {
        this.multipart = multipart;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    public MailObject() {
    }

    public InternetAddress getFrom() {
        return this.from;
    }

    public InternetAddress[] getTo() {
        return this.to;
    }

    public InternetAddress[] getCc() {
        return this.cc;
    }

    public InternetAddress[] getBcc() {
        return this.bcc;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getPlainText() {
        return this.plainText;
    }

    public String getHtmlText() {
        return this.htmlText;
    }

    public Inline[] getInline() {
        return this.inline;
    }

    public Attachment[] getAttachment() {
        return this.attachment;
    }

    public boolean isMultipart() {
        return this.multipart;
    }

    public String getEncoding() {
        return this.encoding;
    }

    /**
     * Describes one embedded part: the id the body refers to, its bytes and its MIME type.
     */
    public static class Inline {
        private String contentId;
        private byte[] contentData;
        private String contentType;

        public Inline() {
        }

        public Inline(String contentId, byte[] contentData, String contentType) {
            this.contentId = contentId;
            this.contentData = contentData;
            this.contentType = contentType;
        }

        public void setContentId(final String contentId) {
            this.contentId = contentId;
        }

        public void setContentData(final byte[] contentData) {
            this.contentData = contentData;
        }

        public void setContentType(final String contentType) {
            this.contentType = contentType;
        }


        public String getContentId() {
            return this.contentId;
        }

        public byte[] getContentData() {
            return this.contentData;
        }

        public String getContentType() {
            return this.contentType;
        }
    }

    /**
     * Describes one attached file by name, bytes and MIME type, and also serves those bytes
     * through the DataSource interface.
     */
    public static class Attachment implements DataSource {

        private String name;
        private byte[] data;
        private String contentType;

        public Attachment() {
        }

        public Attachment(String name, byte[] data, String contentType) {
            this.name = name;
            this.data = data;
            this.contentType = contentType;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call gives a new stream reading from the start of the bytes, or null when no
            // data is set.
            return data != null ? new ByteArrayInputStream(data) : null;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Returns null, so the data can only be changed through the constructor or setData.
            return null;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public void setData(final byte[] data) {
            this.data = data;
        }

        public void setContentType(final String contentType) {
            this.contentType = contentType;
        }

        @Override
        public String getName() {
            return this.name;
        }

        public byte[] getData() {
            return this.data;
        }

        @Override
        public String getContentType() {
            return this.contentType;
        }
    }
}
