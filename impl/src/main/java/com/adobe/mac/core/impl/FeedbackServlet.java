/*
 * Handles JSON POSTs to the feedback component by turning the submitted form into a plain-text
 * mail, with optional file attachments, sent to the configured recipient. doPost creates a
 * ResponseBuilder, sendFeedbackEmail fills it with success or error messages, and the builder then
 * writes the response. The mail body is built by substituting request parameters, plus reporter
 * and user-agent values, into a fixed template. addAttachments appends file parts and reports
 * limit violations only as ERROR messages, which sendFeedbackEmail checks before sending. The mail
 * gateway is an optional dynamic reference and may be absent at any moment.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.MacConfig;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.Person;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.client.UserMsg;
import com.day.cq.mailer.MessageGateway;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(resourceTypes = "mac/components/feedback", methods = "POST", extensions = "json")
public class FeedbackServlet extends SlingAllMethodsServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(FeedbackServlet.class);

    /**
     * The servlet fills reporter.* and userAgent itself, while url and description must arrive as
     * request parameters; StrSubstitutor leaves any unresolved ${...} as literal text in the mail.
     */
    private static final String MESSAGE_TEMPLATE = "Reporter: ${reporter.name} <${reporter.email}>, ${reporter.id}\n"
            + "URL: ${url}\n"
            + "User Agent: ${userAgent}\n"
            + "\n"
            + "${description}";

    @Reference
    private MacConfig macConfig;

    @Reference
    private MacHelper macHelper;

    /**
     * Optional and dynamic, so the servlet stays active without a mail service and the field can
     * switch to another gateway or to null while a request runs; volatile makes each read see the
     * latest binding.
     */
    @Reference(
            cardinality = ReferenceCardinality.OPTIONAL_UNARY,
            policy = ReferencePolicy.DYNAMIC
    )
    private volatile MessageGateway<Email> emailGateway;

    /**
     * Upper bound on the number of files in one request; a sixth file rejects the whole set.
     */
    private int maxAttachmentsCount = 5;
    /**
     * Limit on the summed byte size of all attachments, compared against a running total in
     * addAttachments.
     */
    private long macAttachmentsSize = 10485760L; // 10MB (10 * 1024 * 1024)

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        // Every outcome, including a disabled form, ends in rb.send, so the client always gets a
        // response even when no message was added.
        ResponseBuilder rb = new ResponseBuilder();

        sendFeedbackEmail(request, rb);

        rb.send(request, response);
    }

    /**
     * Runs its checks in order: feedback enabled, gateway bound, title present; only then does it
     * build and send the mail. Failures are reported through rb rather than thrown, except that a
     * disabled form is only logged and leaves rb without messages.
     */
    private void sendFeedbackEmail(SlingHttpServletRequest request, ResponseBuilder rb) {
        rb.setIframeTransport(true);

        // The volatile field is read once so the null check and the later send use the same
        // gateway, even if it is unbound in between.
        MessageGateway<Email> gateway = emailGateway;
        if (!macConfig.isFeedbackEnabled()) {
            LOGGER.error("The feedback form is disabled.");
        } else if (gateway == null) {
            rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("The mail service is not configured."));
        } else {
            try {
                Person reporter = macHelper.getPerson(request.getResourceResolver());
                String title = request.getParameter("title");

                if (StringUtils.isEmpty(title)) {
                    // Thrown into the catch below, which reports it with the generic
                    // unexpected-error message.
                    throw new MacException("Parameter title is empty. This happens if iframe-transport is missing. URL: " + request.getHeader("Referer"));
                }

                String recipient = macConfig.getFeedbackRecipient();

                LOGGER.info("Send feedback with title [{}] from {} <{}> to {}.",
                        new Object[]{title, reporter.getName(), reporter.getEmail(), recipient});

                Map<String, String> values = new HashMap<>();

                // Every request parameter is copied, so parameters named url or description feed
                // the template directly; for a multi-valued parameter only the value returned by
                // getParameter is kept.
                Enumeration parameterNames = request.getParameterNames();

                while (parameterNames.hasMoreElements()) {
                    String parameterName = (String) parameterNames.nextElement();

                    values.put(parameterName, request.getParameter(parameterName));
                }

                // Written after the parameter loop, so these server-side values replace any
                // request parameter of the same name.
                values.put("reporter.id", reporter.getId());
                values.put("reporter.name", reporter.getName());
                // An empty reporter email would otherwise leave empty angle brackets in the
                // Reporter line.
                values.put("reporter.email", StringUtils.defaultIfEmpty(reporter.getEmail(), "no email"));
                values.put("userAgent", request.getHeader("User-Agent"));

                String message = StrSubstitutor.replace(MESSAGE_TEMPLATE, values);
                RequestParameter[] attachments = request.getRequestParameters("attachments");

                MimeMultipart multipart = new MimeMultipart();
                MimeBodyPart messagePart = new MimeBodyPart();

                messagePart.setContent(message, "text/plain; charset=UTF-8");
                multipart.addBodyPart(messagePart);
                // When limits are exceeded this adds ERROR messages instead of throwing, which is
                // why the next check gates the send.
                addAttachments(rb, multipart, attachments);

                if (!rb.hasMessages(ResponseBuilder.MessageType.ERROR)) {
                    Email email = new SimpleEmail();

                    email.setCharset("UTF-8");
                    email.addTo(recipient);
                    email.setSubject(title);
                    email.setContent(multipart);
                    gateway.send(email);

                    rb.addMessage(ResponseBuilder.MessageType.SUCCESS, new UserMsg("The feedback has been sent successfully."));
                }
            } catch (Exception e) {
                LOGGER.error("Error while sending feedback: ", e);

                // The text of an EmailException from building or sending the mail is shown to the
                // user; any other exception gets only the generic text, with the exception itself
                // handed to the builder.
                if (e instanceof EmailException) {
                    rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("An error occurred while sending the feedback: {0}", null, new Object[]{e.getMessage()}));
                } else {
                    rb.addMessage(e, new UserMsg("An unexpected error occurred while sending the feedback."));
                }
            }
        }
    }

    /**
     * A null or empty array adds nothing. Parts are added in request order until the running total
     * passes the limit; at that point an error is recorded and the method returns, leaving earlier
     * parts in the multipart, but the caller then skips sending. Example: with three 4 MB files
     * the total is 8 MB after two parts, and on the third it reaches 12 MB, which exceeds 10485760
     * bytes.
     */
    private void addAttachments(ResponseBuilder rb, MimeMultipart multipart, RequestParameter... attachments) throws MacException, MessagingException, IOException {
        if (attachments != null && attachments.length != 0) {
            if (attachments.length > maxAttachmentsCount) {
                rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("You cannot attach more than {0} files.", null, new Object[]{maxAttachmentsCount}));
            } else {
                long size = 0L;

                for (RequestParameter attachment : attachments) {
                    long attSize = attachment.getSize();

                    // Zero-size entries, such as an empty file input, are skipped without counting
                    // toward the limit or adding a part.
                    if (attSize > 0L) {
                        size += attSize;

                        if (size > macAttachmentsSize) {
                            rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("Your attachments exceed the {0} limit.", null, new Object[]{FileUtils.byteCountToDisplaySize(macAttachmentsSize)}));
                            return;
                        }

                        LOGGER.info("Add attachment: {} ({})", attachment.getFileName(), attachment.getSize());
                        ByteArrayDataSource dataSource = new ByteArrayDataSource(attachment.get(), attachment.getContentType());
                        MimeBodyPart attachmentPart = new MimeBodyPart();

                        attachmentPart.setDataHandler(new DataHandler(dataSource));
                        attachmentPart.setHeader("Content-Disposition", "attachment");
                        attachmentPart.setFileName(attachment.getFileName());
                        attachmentPart.setDisposition("attachment");
                        multipart.addBodyPart(attachmentPart);
                    }
                }

            }
        }
    }

    protected void bindMacConfig(MacConfig macConfig) {
        this.macConfig = macConfig;
    }

    protected void unbindMacConfig(MacConfig macConfig) {
        // The field is cleared only if the departing service is the one held, so a replacement
        // bound before the old one is unbound is not lost; the other unbind methods follow the
        // same rule.
        if (this.macConfig == macConfig) {
            this.macConfig = null;
        }
    }

    protected void bindMacHelper(MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(MacHelper macHelper) {
        if (this.macHelper == macHelper) {
            this.macHelper = null;
        }
    }

    protected void bindEmailGateway(MessageGateway emailGateway) {
        this.emailGateway = emailGateway;
    }

    protected void unbindEmailGateway(MessageGateway emailGateway) {
        if (this.emailGateway == emailGateway) {
            this.emailGateway = null;
        }
    }
}
