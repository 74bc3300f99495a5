/*
 * Stand-in for the maker's mail service and e-mail gateway, which are not available here: each
 * mail is written as a .eml file into the folder of the configuration "mail.drop", and logged. A
 * mail without sender gets "mail.from". A mail that cannot be written fails with an
 * IllegalStateException.
 */
package mac.standin;

import com.day.cq.mailer.MailService;
import com.day.cq.mailer.MessageGateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service({ MailService.class, MessageGateway.class })
public class MailStandIn implements MailService, MessageGateway<Email> {

    private static final Logger log = LoggerFactory.getLogger(MailStandIn.class);

    private final AtomicInteger counter = new AtomicInteger();
    private File drop;
    private String from;

    @Activate
    protected void activate(Map<String, Object> properties) {
        drop = new File(PropertiesUtil.toString(properties.get("mail.drop"), "maildrop"));
        from = PropertiesUtil.toString(properties.get("mail.from"), "noreply@localhost");
        drop.mkdirs();
    }

    @Override
    public void send(Email email) {
        try {
            if (email.getFromAddress() == null) {
                email.setFrom(from);
            }
            email.setHostName("localhost");
            email.buildMimeMessage();
            File file = new File(drop, System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".eml");
            OutputStream out = new FileOutputStream(file);
            try {
                email.getMimeMessage().writeTo(out);
            } finally {
                out.close();
            }
            log.info("Mail \"{}\" to {} written to {}", email.getSubject(), email.getToAddresses(), file);
        } catch (EmailException | MessagingException | IOException e) {
            throw new IllegalStateException("Unable to send the mail", e);
        }
    }
}
