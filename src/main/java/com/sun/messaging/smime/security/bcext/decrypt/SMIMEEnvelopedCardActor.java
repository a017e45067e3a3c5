package com.sun.messaging.smime.security.bcext.decrypt;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CardKeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;

/**
 * Reads an S/MIME enveloped-data part (a MimeMessage or a MimeBodyPart) and lists its key
 * transport recipients as PrivateKeyActors: add the token's PrivateKeyActionListener to the
 * chosen recipient and call getContent(null, provider) on it to decrypt the content.
 */
public class SMIMEEnvelopedCardActor {

    private RecipientInformationStore m_recipients;

    /**
     * The whole enveloped structure is parsed here. An unreadable part stream becomes a
     * MessagingException, and malformed CMS becomes a CMSException.
     */
    public SMIMEEnvelopedCardActor(MimePart message) throws MessagingException, CMSException {
        CMSEnvelopedData envData;
        try {
            envData = new CMSEnvelopedData(message.getInputStream());
        } catch (IOException e) {
            throw new MessagingException("can't extract input stream: " + e);
        }
        // The recipient store is built once. getRecipientInfos returns this same store on every
        // call.
        m_recipients = CardKeyTransRecipientInformation.buildRecipientInformationStore(
                envData.getContentInfo());
    }

    public RecipientInformationStore getRecipientInfos() {
        return m_recipients;
    }
}
