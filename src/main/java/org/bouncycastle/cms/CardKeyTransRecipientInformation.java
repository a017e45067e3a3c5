package org.bouncycastle.cms;

import com.sun.messaging.smime.security.PrivateKeyActionListener;
import com.sun.messaging.smime.security.PrivateKeyActor;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A key transport recipient of an enveloped message whose content encryption key is decrypted
 * by a PrivateKeyActionListener (the token), while the content itself is decrypted by the JCE.
 * It lives in this package because Bouncy Castle's RecipientInformation constructors are
 * package private. Without a listener it behaves like KeyTransRecipientInformation.
 */
public class CardKeyTransRecipientInformation extends KeyTransRecipientInformation
        implements PrivateKeyActor {

    private KeyTransRecipientInfo info;
    private List listeners = new ArrayList();

    CardKeyTransRecipientInformation(KeyTransRecipientInfo info,
            AlgorithmIdentifier messageAlgorithm, CMSSecureReadable secureReadable) {
        super(info, messageAlgorithm, secureReadable, null);
        // Kept so getSessionKey can read the encrypted key itself.
        this.info = info;
    }

    /**
     * Returns the key transport recipients of an enveloped-data content info; other kinds of
     * recipient are left out, as a token cannot use them.
     */
    public static RecipientInformationStore buildRecipientInformationStore(
            ContentInfo contentInfo) {
        EnvelopedData envData = EnvelopedData.getInstance(contentInfo.getContent());
        EncryptedContentInfo encInfo = envData.getEncryptedContentInfo();
        AlgorithmIdentifier encAlg = encInfo.getContentEncryptionAlgorithm();
        // One readable is shared by all recipients, as they all decrypt the same content.
        CMSSecureReadable readable = new CMSEnvelopedHelper.CMSEnvelopedSecureReadable(encAlg,
                new CMSProcessableByteArray(encInfo.getEncryptedContent().getOctets()));

        List recipients = new ArrayList();
        ASN1Set infos = envData.getRecipientInfos();
        for (int i = 0; i != infos.size(); i++) {
            RecipientInfo recipInfo = RecipientInfo.getInstance(infos.getObjectAt(i));
            // Key agreement, KEK and password recipients are dropped, so the store can be empty.
            if (recipInfo.getInfo() instanceof KeyTransRecipientInfo) {
                recipients.add(new CardKeyTransRecipientInformation(
                        (KeyTransRecipientInfo) recipInfo.getInfo(), encAlg, readable));
            }
        }
        return new RecipientInformationStore(recipients);
    }

    public void addPrivateKeyActionListener(PrivateKeyActionListener listener) {
        listeners.add(listener);
    }

    public void removePrivateKeyActionListener(PrivateKeyActionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Has the listeners decrypt the content encryption key; key is not used then and may be
     * null.
     */
    protected Key getSessionKey(Key key, Provider prov) throws CMSException {
        // Without listeners, key must be a private key the JCE can use.
        if (listeners.isEmpty()) {
            return super.getSessionKey(key, prov);
        }
        byte[] encryptedKey = info.getEncryptedKey().getOctets();
        // Listeners are asked in the order added; the first non-null answer wins. An exception
        // from any of them ends the loop with no further tries.
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            PrivateKeyActionListener listener = (PrivateKeyActionListener) it.next();
            byte[] sessionKey;
            try {
                listener.initDecrypt(getKeyEncryptionAlgOID(),
                        prov == null ? null : prov.getName());
                sessionKey = listener.decrypt(encryptedKey);
            } catch (GeneralSecurityException e) {
                throw new CMSException("can't decrypt the content encryption key: "
                        + e.getMessage(), e);
            }
            if (sessionKey != null) {
                // Named after the content algorithm so the content cipher accepts the key.
                return new SecretKeySpec(sessionKey, getContentAlgorithmName());
            }
        }
        // Reached only when every listener returned null.
        throw new CMSException("the token did not decrypt the content encryption key");
    }
}
