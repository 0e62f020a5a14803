package id.meteor.springboot.mail;

import java.util.Optional;
import java.util.Properties;

/**
 * Konfigurasi Mail
 */
public class MailProperties {

    private String host;
    /**
     * Host and port stay null until set; this class supplies no defaults for them.
     */
    private Integer port;
    /**
     * An empty username turns authentication off; the username is also the from address when
     * no from is configured.
     */
    private Optional<String> username = Optional.empty();
    /**
     * The Optional defaults avoid null checks, but the setters store whatever is passed, so
     * setting null makes the getter return null instead of an empty Optional.
     */
    private Optional<String> password = Optional.empty();
    private Optional<String> from = Optional.empty();
    /**
     * JavaMail session properties, e.g. mail.smtp.auth or mail.smtp.starttls.enable.
     */
    private Properties properties = new Properties();

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public void setUsername(final Optional<String> username) {
        this.username = username;
    }

    public void setPassword(final Optional<String> password) {
        this.password = password;
    }

    public void setFrom(final Optional<String> from) {
        this.from = from;
    }

    /**
     * Replaces the whole Properties object rather than merging into the default empty one.
     */
    public void setProperties(final Properties properties) {
        this.properties = properties;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public Optional<String> getUsername() {
        return username;
    }

    public Optional<String> getPassword() {
        return password;
    }

    public Optional<String> getFrom() {
        return from;
    }

    public Properties getProperties() {
        return properties;
    }

}
