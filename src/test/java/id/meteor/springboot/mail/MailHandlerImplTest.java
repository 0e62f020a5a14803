/*
 * Runs a GreenMail SMTP server on a free port with one user, and builds a MailHandlerImpl from
 * MailProperties pointing at it. Each test sends a MailObject and inspects what the server stored:
 * recipients and the sender fallback, the MIME tree for html, inline and attachment parts, a new
 * authenticated session, background sending through a TaskHandlerImpl, and the error when
 * properties are missing. Mailboxes are purged before each test and between sends, so one() can
 * expect exactly one message.
 */
package id.meteor.springboot.mail;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import id.meteor.springboot.task.TaskHandlerImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import org.junit.jupiter.api.*;

class MailHandlerImplTest {

    static GreenMail mail;

    @BeforeAll
    static void start() {
        // Port 0 lets the server choose a free port, which handler reads back through getSmtp().
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        // Login and email are the same string, so the handler's username also serves as the
        // fallback sender address.
        mail.setUser("u@x.id", "u@x.id", "pw");
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    @BeforeEach
    void purge() throws Exception {
        mail.purgeEmailFromAllMailboxes();
    }

    /**
     * setMailProperties must come before afterPropertiesSet, which fails without them, as
     * requiresMailProperties shows.
     */
    static MailHandlerImpl handler(String from, Properties props) throws Exception {
        MailProperties p = new MailProperties();
        p.setHost("127.0.0.1");
        p.setPort(mail.getSmtp().getPort());
        p.setUsername(Optional.of("u@x.id"));
        p.setPassword(Optional.of("pw"));
        p.setFrom(Optional.ofNullable(from));
        p.setProperties(props);
        MailHandlerImpl h = new MailHandlerImpl();
        h.setMailProperties(p);
        h.afterPropertiesSet();
        return h;
    }

    static MailObject mo(String to) throws Exception {
        MailObject m = new MailObject();
        m.setTo(InternetAddress.parse(to));
        m.setSubject("subj");
        m.setPlainText("plain");
        return m;
    }

    /**
     * Waits up to 5 seconds for a message and fails if more than one arrived.
     */
    static MimeMessage one() {
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage[] r = mail.getReceivedMessages();
        assertEquals(1, r.length);
        return r[0];
    }

    static String from(MimeMessage m) throws Exception {
        return ((InternetAddress) m.getFrom()[0]).getAddress();
    }

    @Test
    void sendsPlainToCcBccWithFromFallback() throws Exception {
        MailObject o = mo("a@to.id");
        o.setCc(InternetAddress.parse("b@cc.id"));
        o.setBcc(InternetAddress.parse("c@bcc.id"));
        handler("f@x.id", null).send(o);
        // One send to To, Cc and Bcc stores three messages, one per recipient mailbox. The Bcc
        // mailbox gets its copy although that address is not in the headers.
        assertEquals(3, mail.getReceivedMessages().length);
        for (String a : new String[] {"a@to.id", "b@cc.id", "c@bcc.id"}) {
            MimeMessage m = mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUserByEmail(a))
                .getMessages().get(0).getMimeMessage();
            assertEquals("subj", m.getSubject());
            assertEquals("plain", m.getContent());
            assertEquals("f@x.id", from(m));
        }
        mail.purgeEmailFromAllMailboxes();
        // With no from address configured, the sender falls back to the SMTP username.
        handler(null, null).send(mo("a@to.id"));
        assertEquals("u@x.id", from(one()));
    }

    /**
     * Flattens the MIME tree depth first. A multipart adds its bare type and then recurses into
     * each body part. A leaf adds its type, disposition, content id, file name and text, using an
     * empty string for non-text content.
     */
    static void parts(Part p, List<String> out) throws Exception {
        if (p.getContent() instanceof Multipart mp) {
            out.add(mp.getContentType().split(";")[0]);
            for (int i = 0; i < mp.getCount(); i++) parts(mp.getBodyPart(i), out);
        } else {
            out.add(p.getContentType().split(";")[0] + " " + p.getDisposition() + " " + ((MimePart) p).getContentID() + " "
                + p.getFileName() + " " + (p.getContent() instanceof String t ? t : ""));
        }
    }

    @Test
    void sendsHtmlAlternativesInlineAndAttachment() throws Exception {
        MailHandlerImpl h = handler(null, null);
        MailObject o = mo("a@to.id");
        o.setPlainText(null);
        o.setHtmlText("<b>hi</b>");
        h.send(o);
        MimeMessage m = one();
        // Html without multipart is sent as a single text/html body with no wrapper.
        assertTrue(m.isMimeType("text/html"));
        assertEquals("<b>hi</b>", m.getContent());
        mail.purgeEmailFromAllMailboxes();
        o = mo("a@to.id");
        o.setHtmlText("<img src='cid:img1'>");
        o.setMultipart(true);
        o.setInline(new MailObject.Inline[] {new MailObject.Inline("img1", new byte[] {1, 2}, "image/png")});
        o.setAttachment(new MailObject.Attachment[] {new MailObject.Attachment("a.txt", "att".getBytes(), "text/plain")});
        h.send(o);
        List<String> out = new ArrayList<>();
        parts(one(), out);
        // mixed holds related plus the attachment, related holds alternative plus the inline
        // image, and alternative holds the plain text then the html. The inline part carries its
        // id in angle brackets, and the attachment carries its file name.
        assertEquals(List.of("multipart/mixed", "multipart/related", "multipart/alternative",
            "text/plain null null null plain", "text/html null null null <img src='cid:img1'>",
            "image/png inline <img1> null ", "text/plain attachment null a.txt att"), out);
        mail.purgeEmailFromAllMailboxes();
        // The same attachment array is sent again on a new object, and the attachment part comes
        // out the same.
        MailObject.Attachment[] attachment = o.getAttachment();
        o = mo("a@to.id");
        o.setPlainText(null);
        o.setMultipart(true);
        o.setAttachment(attachment);
        h.send(o);
        out.clear();
        parts(one(), out);
        // With neither plain nor html text, related holds only an empty text/plain part and no
        // alternative.
        assertEquals(List.of("multipart/mixed", "multipart/related", "text/plain null null null ", "text/plain attachment null a.txt att"), out);
    }

    @Test
    void sendsOnNewSessionWithAuth() throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.auth", "true");
        // The true flag requests a new session; mail.smtp.auth makes it log in with the configured
        // username and password.
        handler(null, props).send(true, mo("a@to.id"));
        assertEquals("subj", one().getSubject());
    }

    @Test
    void sendsInBackground() throws Exception {
        MailHandlerImpl h = handler(null, null);
        TaskHandlerImpl t = new TaskHandlerImpl();
        t.afterPropertiesSet();
        h.setTaskHandler(t);
        // With the flag true the send runs through the task handler, so one() has to wait for the
        // message to arrive.
        h.send(mo("a@to.id"), true);
        assertEquals("subj", one().getSubject());
    }

    @Test
    void requiresMailProperties() {
        assertEquals("mailProperties is required",
            assertThrows(Exception.class, () -> new MailHandlerImpl().afterPropertiesSet()).getMessage());
    }
}
