/*
 * Holds the applet's separator strings and a catalogue of error entries, where each entry is a
 * message string, a negative int code and an ErrorValue built from that pair. Code that implements
 * or names this interface reads the entries as plain constants. The String and int constants are
 * compile-time constants, so the compiler copies their values into each class that uses them. Each
 * ERR_ object, by contrast, is created once when the interface is initialized and is then shared
 * by every reader. Codes are grouped into numeric bands by the operation that reports them, and
 * most message texts start with that operation's name followed by a colon.
 */
package com.sun.messaging.smime.applet;

/**
 * Every field here is implicitly public, static and final even where the keywords were left off,
 * and the nested ErrorValue is implicitly public and static. A class that implements this
 * interface can use all of these names without qualifying them. Each ERR_ initializer refers by
 * simple name to constants declared above it, so a new entry must be declared below the message
 * and code it uses.
 */
public interface AppletConstants {

    public static final String ADDRESS_SEPERATOR = ";"; // char to separate
			       // email addresses that are returned from methods
    public static final String CERT_SEPERATOR = ";";  // this is probably a duplicate of ADDRESS_SEPERATOR !!
    /**
     * A vertical bar is the alternation operator in Java regular expressions. Any String.split on
     * this value must quote it with Pattern.quote or "\\|". Without the quoting, "a|b".split("|")
     * matches the empty string and yields "a", "|", "b" instead of "a" and "b".
     */
    public static final String CERT_ID_SEPERATOR = "|";
    /**
     * A colon has no special meaning in a regular expression, so splitting on this value needs no
     * escaping. For example, "x:y".split(":") gives "x" and "y".
     */
    public static final String CERT_FIELD_SEPERATOR = ":";

    /**
     * Opens the -1000 band, which holds errors not tied to one operation, such as -1001 for an
     * invalid message ID through -1033 for a read that ran out of memory. Its message and
     * ErrorValue are declared much further down, as INVALID_SENDMETHOD and ERR_INVALID_SENDMETHOD.
     * That order compiles because this declaration comes before both of them.
     */
    public static final int CODE_INVALID_SENDMETHOD = -1000;

    /**
     * The text names the server-side setting that was exceeded, so a user can tell this limit
     * apart from the post-size limit reported by OVER_MAX_POST_SIZE with code -5101.
     */
    public static final String OVER_MAX_MESSAGE_SIZE =
        "Message too big, over server-side setting: service.http.maxmessagesize";
    /**
     * Sits in the -5100 band with -5101 (post size), -5103 (file unreadable) and -5104 (file
     * missing). Those are the size and file checks, which are kept apart from the -5200
     * attachment-data errors.
     */
    public static final int CODE_OVER_MAX_MESSAGE_SIZE = -5102;
    public static final ErrorValue ERR_OVER_MAX_MESSAGE_SIZE =
        new ErrorValue(CODE_OVER_MAX_MESSAGE_SIZE, OVER_MAX_MESSAGE_SIZE);

    /**
     * The codes closest to zero, from -1 to -60, cover setup and setter calls. For example, -14
     * and -15 belong to message type and signing setup, -20 and -21 to the signing algorithm, -30
     * and -31 to hashing, -40 and -41 to encoding, -50 and -51 to content type, and -60 to
     * detached signatures.
     */
    public static final String INV_SIGN_ALG1 = "SetMessageType: Invalid message type";
    public static final int CODE_INV_SIGN_ALG1 = -15;
    public static final ErrorValue ERR_INV_SIGN_ALG1 = new ErrorValue(CODE_INV_SIGN_ALG1, INV_SIGN_ALG1);

    /**
     * setMessage uses two codes: -111 when the message ID is rejected and -112 (MSG_REC_UPD_MSG)
     * when the message record cannot be updated.
     */
    public static final String INV_MSG_ID35 = "setMessage: Invalid MessageID";
    public static final int CODE_INV_MSG_ID35 = -111;
    public static final ErrorValue ERR_INV_MSG_ID35 = new ErrorValue(CODE_INV_MSG_ID35, INV_MSG_ID35);

    /**
     * One of the getAttachmentSize codes, which run from -481 to -489: -481 for an invalid ID,
     * -482 for an empty attachment, -484 and -485 for count failures, -486 here, -487 for an
     * attachment not found, -488 for an exception in getAttachmentSize, and -489 for a general
     * exception.
     */
    public static final String GET_SMIME_ATCH = "GetAttachmentSize: Exception encountered getting attachment from SMime";
    public static final int CODE_GET_SMIME_ATCH = -486;
    public static final ErrorValue ERR_GET_SMIME_ATCH = new ErrorValue(CODE_GET_SMIME_ATCH, GET_SMIME_ATCH);
    /**
     * removeRecipientList reports -205 for an invalid ID and -206 here when no address is given.
     * These follow the addRecipientList codes -201 to -204.
     */
    public static final String NO_EMAIL1 = "removeRecipientList: No email address specified";
    public static final int CODE_NO_EMAIL1 = -206;
    public static final ErrorValue ERR_NO_EMAIL1 = new ErrorValue(CODE_NO_EMAIL1, NO_EMAIL1);

    /**
     * Attachment saving reports -1013, a general-band code, rather than one of the per-operation
     * attachment codes in the -100 to -400 range.
     */
    public static final String ATTACH_SAVE_ERROR = "Failed to save attachment";
    public static final int CODE_ATTACH_SAVE_ERROR = -1013;
    public static final ErrorValue ERR_ATTACH_SAVE_ERROR = new ErrorValue(CODE_ATTACH_SAVE_ERROR, ATTACH_SAVE_ERROR);
    /**
     * The getCert lookup uses codes -821 to -830: -821 for an empty server identifier, -822 for an
     * empty address, -823 here, -825 for a failed connection, -826 for a failed search, -828 for a
     * failed attribute, -829 for a search failure and -830 for an empty search filter.
     */
    public static final String LDAP_URL_PARSE_FAIL1 = "getCert: Exception parsing LDAP URL";
    public static final int CODE_LDAP_URL_PARSE_FAIL1 = -823;
    public static final ErrorValue ERR_LDAP_URL_PARSE_FAIL1 = new ErrorValue(CODE_LDAP_URL_PARSE_FAIL1, LDAP_URL_PARSE_FAIL1);

    /**
     * INV_MSG_ID43 has exactly the same text with code -20. Only m_iCode tells the two ERR_
     * entries apart, so any logic that maps back from a message string would conflate them.
     */
    public static final String INV_MSG_ID44 = "SetSignAlgitthm: Invalid MessageID";
    public static final int CODE_INV_MSG_ID44 = -14;
    public static final ErrorValue ERR_INV_MSG_ID44 = new ErrorValue(CODE_INV_MSG_ID44, INV_MSG_ID44);
    /**
     * The send codes run from -211 to -226. They include -211 for an invalid ID, -213 for an empty
     * SMTP server, -214 here, -215 for missing data, -216 for an empty From address, -217 for no
     * recipients, -223 for a missing SMTP password, -225 for IO and -226 for an SMTP failure.
     */
    public static final String LDAP_FILE_SPEC_EPTY = "send: LDAP file specifier empty";
    public static final int CODE_LDAP_FILE_SPEC_EPTY = -214;
    public static final ErrorValue ERR_LDAP_FILE_SPEC_EPTY = new ErrorValue(CODE_LDAP_FILE_SPEC_EPTY, LDAP_FILE_SPEC_EPTY);

    /**
     * addRecipientList covers -201 to -204: an invalid ID, no address list, an invalid recipient
     * type, and a failed record update for the address and type.
     */
    public static final String INV_MSG_ID27 = "addRecipientList: Invalid MessageID";
    public static final int CODE_INV_MSG_ID27 = -201;
    public static final ErrorValue ERR_INV_MSG_ID27 = new ErrorValue(CODE_INV_MSG_ID27, INV_MSG_ID27);

    /**
     * setAttachments uses -141 to -144 in order: an invalid ID, an empty parameter, a missing
     * file, and a failure to add the attachment.
     */
    public static final String EPTY_ATCH_PARAM = "SetAttachments: NewAttachments parameter found to be empty";
    public static final int CODE_EPTY_ATCH_PARAM = -142;
    public static final ErrorValue ERR_EPTY_ATCH_PARAM = new ErrorValue(CODE_EPTY_ATCH_PARAM, EPTY_ATCH_PARAM);

    /**
     * A general configuration error in the -1000 band. It sits beside -1027 for certificate
     * verification and -1028 for certificate decoding.
     */
    public static final String CFG_ERROR = "Applet config error";
    public static final int CODE_CFG_ERROR = -1026;
    public static final ErrorValue ERR_CFG_ERROR = new ErrorValue(CODE_CFG_ERROR, CFG_ERROR);

    /**
     * SignData has its own band from -600 to -606: -600 and -601 for empty inputs, -602 and -603
     * for certificate decoding, -604 for signing, and -605 and -606 for base64 encoding of the
     * signature.
     */
    public static final String CERT_DECODE1 = "SignData: Failed to decode certificate";
    public static final int CODE_CERT_DECODE1 = -602;
    public static final ErrorValue ERR_CERT_DECODE1 = new ErrorValue(CODE_CERT_DECODE1, CERT_DECODE1);

    /**
     * -11 is one of the seven codes -3, -5, -7, -9, -11, -12 and -13. Each of them carries a
     * message text ending in "Not implemented", each naming a different operation.
     */
    public static final String UNIMPLEMENTED5 = "getInvalidRecipientListErrors: Not implemented";
    public static final int CODE_UNIMPLEMENTED5 = -11;
    public static final ErrorValue ERR_UNIMPLEMENTED5 = new ErrorValue(CODE_UNIMPLEMENTED5, UNIMPLEMENTED5);

    /**
     * Code -226 closes the send band. It is separate from the general SMTP_ERROR (-1005) and from
     * the two codes with the text "SMTP server unavailable".
     */
    public static final String SMTP_SEND1 = "send:  SMTP send error";
    public static final int CODE_SMTP_SEND1 = -226;
    public static final ErrorValue ERR_SMTP_SEND1 = new ErrorValue(CODE_SMTP_SEND1, SMTP_SEND1);
    /**
     * SetContentType pairs -50 for a rejected message ID with -51 (INV_CNT_TYPE) for a rejected
     * content type value.
     */
    public static final String INV_MSG_ID39 = "SetContentType: Invalid MessageID";
    public static final int CODE_INV_MSG_ID39 = -50;
    public static final ErrorValue ERR_INV_MSG_ID39 = new ErrorValue(CODE_INV_MSG_ID39, INV_MSG_ID39);

    /**
     * removeRecipient uses -196 for an invalid ID and -197 here. These sit just after
     * addRecipient's -191 to -195.
     */
    public static final String NO_EMAIL2 = "removeRecipient: No email address specified";
    public static final int CODE_NO_EMAIL2 = -197;
    public static final ErrorValue ERR_NO_EMAIL2 = new ErrorValue(CODE_NO_EMAIL2, NO_EMAIL2);

    /**
     * Second of the two removeRecipientList codes, between the addRecipientList block and -206.
     */
    public static final String INV_MSG_ID26 = "removeRecipientList: Invalid MessageID";
    public static final int CODE_INV_MSG_ID26 = -205;

    public static final ErrorValue ERR_INV_MSG_ID26 = new ErrorValue(CODE_INV_MSG_ID26, INV_MSG_ID26);

    /**
     * The getCert search failure has two entries: -829 here and -826 (LDAP_CERT_SRCH_FAIL_MSG3). A
     * caller has to pick one deliberately, because they differ in both text and code.
     */
    public static final String LDAP_CERT_SRCH_FAIL_MSG1 = "getCert: LDAP_CERT_SEARCH_FAILURE_MSG";
    public static final int CODE_LDAP_CERT_SRCH_FAIL_MSG1 = -829;
    public static final ErrorValue ERR_LDAP_CERT_SRCH_FAIL_MSG1 = new ErrorValue(CODE_LDAP_CERT_SRCH_FAIL_MSG1,
LDAP_CERT_SRCH_FAIL_MSG1);
    /**
     * GET_ATCH_CNT1 has identical text with code -485. Both fall in the getAttachmentSize band, so
     * the code is the only distinguishing value.
     */
    public static final String GET_ATCH_CNT2 = "GetAttachmentSize: Exception encountered getting attachment count";
    public static final int CODE_GET_ATCH_CNT2 = -484;
    public static final ErrorValue ERR_GET_ATCH_CNT2 = new ErrorValue(CODE_GET_ATCH_CNT2, GET_ATCH_CNT2);
    /**
     * The text ends with a colon, and this file adds nothing after it. ERR_SEND_IO's m_sError
     * therefore holds exactly that string, colon included.
     */
    public static final String SEND_IO = "send: IOException Error received:";
    public static final int CODE_SEND_IO = -225;
    public static final ErrorValue ERR_SEND_IO = new ErrorValue(CODE_SEND_IO, SEND_IO);

    /**
     * The text ends with a trailing space and no item after "missing". The LDAP configuration
     * reader's codes are -551, -553 and -555, together with -1029 to -1031 for password, time
     * delta and time format.
     */
    public static final String LDAP_CFG_LINE = "Line missing ";
    public static final int CODE_LDAP_CFG_LINE = -553;
    public static final ErrorValue ERR_LDAP_CFG_LINE = new ErrorValue(CODE_LDAP_CFG_LINE, LDAP_CFG_LINE);

    /**
     * Code -346 sits next to -345, the getCc invalid-ID code. The getTo entries are -341 and -342.
     */
    public static final String GET_TO1 = "GetCC: Exception encountered getting to";
    public static final int CODE_GET_TO1 = -346;
    public static final ErrorValue ERR_GET_TO1 = new ErrorValue(CODE_GET_TO1, GET_TO1);
    /**
     * Pairs with LDAP_CFG_TIME (-1031) and LDAP_CFG_PW (-1029). These are the configuration value
     * errors placed in the general band rather than beside -551 to -555.
     */
    public static final String LDAP_CFG_TSDELTA = "timestampdelta is not a number";
    public static final int CODE_LDAP_CFG_TSDELTA = -1030;
    public static final ErrorValue ERR_LDAP_CFG_TSDELTA = new ErrorValue(CODE_LDAP_CFG_TSDELTA, LDAP_CFG_TSDELTA);
    /**
     * Recipient and signer certificate checks use adjacent codes: -1019 for the signing
     * certificate and -1020 here for a recipient certificate.
     */
    public static final String RECIPIENT_CERT_VERIFY = "A recipient cert was not verified";
    public static final int CODE_RECIPIENT_CERT_VERIFY = -1020;
    public static final ErrorValue ERR_RECIPIENT_CERT_VERIFY = new ErrorValue(CODE_RECIPIENT_CERT_VERIFY,
RECIPIENT_CERT_VERIFY);
    /**
     * Attachment data errors occupy -5201 to -5203: size, hash code, and a file already in the
     * list.
     */
    public static final String ATTACH_GET_HASHCODE_ERROR = "Failed to get attachment hascode";
    public static final int CODE_ATTACH_GET_HASHCODE_ERROR = -5202;
    public static final ErrorValue ERR_ATTACH_GET_HASHCODE_ERROR = new ErrorValue(CODE_ATTACH_GET_HASHCODE_ERROR,
ATTACH_GET_HASHCODE_ERROR);
    /**
     * Code -813 sits inside the VerifyCert range from -805 to -814, even though its text names no
     * method.
     */
    public static final String LDAP_USER_CERT = "User cert not in ldap";
    public static final int CODE_LDAP_USER_CERT = -813;
    public static final ErrorValue ERR_LDAP_USER_CERT = new ErrorValue(CODE_LDAP_USER_CERT,
LDAP_USER_CERT);

    /**
     * -488 and -489 both report exceptions in getAttachmentSize. -488's text names
     * getAttachmentSize itself, while -489's text is the shorter general form.
     */
    public static final String GET_ATCH6 = "GetAttachmentSize: Exception encountered in getAttachmentSize";
    public static final int CODE_GET_ATCH6 = -488;
    public static final ErrorValue ERR_GET_ATCH6 = new ErrorValue(CODE_GET_ATCH6, GET_ATCH6);
    /**
     * VerifyCert and verifyCert codes run from -805 to -812, plus -814. -809 is the case where the
     * revocation list's signature could not be checked, so the certificate's status is left
     * undetermined.
     */
    public static final String UNVERIF_CRL_SIGN = "VerifyCert: Unable to verify signature for CRL, status undetermined";
    public static final int CODE_UNVERIF_CRL_SIGN = -809;
    public static final ErrorValue ERR_UNVERIF_CRL_SIGN = new ErrorValue(CODE_UNVERIF_CRL_SIGN, UNVERIF_CRL_SIGN);

    /**
     * setMessageData uses -301, -305, -307 and -309, and FAIL_REC_UPD1 (-308) also falls in this
     * range.
     */
    public static final String MSG_URL_EPTY = "setMessageData: Message URL was empty";
    public static final int CODE_MSG_URL_EPTY = -301;
    public static final ErrorValue ERR_MSG_URL_EPTY = new ErrorValue(CODE_MSG_URL_EPTY, MSG_URL_EPTY);
    /**
     * getAttachmentList covers -311 to -315: an invalid ID, a count failure, no attachments, a
     * name failure, and this general exception.
     */
    public static final String GENERAL15 = "getAttachmentList: Exception encountered";
    public static final int CODE_GENERAL15 = -315;
    public static final ErrorValue ERR_GENERAL15 = new ErrorValue(CODE_GENERAL15, GENERAL15);
    /**
     * addMimeHeader uses -241 for an invalid ID and -243 here. -242 sits between them under
     * EPTY_HEADER.
     */
    public static final String MSG_REC_UPD_HEADER = "AddMimeHeader: Failed to update message record [msgid, header]";
    public static final int CODE_MSG_REC_UPD_HEADER = -243;
    public static final ErrorValue ERR_MSG_REC_UPD_HEADER = new ErrorValue(CODE_MSG_REC_UPD_HEADER, MSG_REC_UPD_HEADER);

    /**
     * LDAP_ADD_CERT2 (-805) has nearly the same text, differing by the word "for". The codes are
     * the reliable way to tell which path reported the error.
     */
    public static final String LDAP_ADD_CERT1 = "VerifyCert: Exception encountered adding certificate ldap server for given email";
    public static final int CODE_LDAP_ADD_CERT1 = -806;
    public static final ErrorValue ERR_LDAP_ADD_CERT1 = new ErrorValue(CODE_LDAP_ADD_CERT1, LDAP_ADD_CERT1);
    /**
     * Sits just before ATTACH_GET_HASHCODE_ERROR (-5202) in the attachment data band.
     */
    public static final String ATTACH_GETSIZE_ERROR = "Failed to get attachment size";
    public static final int CODE_ATTACH_GETSIZE_ERROR = -5201;
    public static final ErrorValue ERR_ATTACH_GETSIZE_ERROR = new ErrorValue(CODE_ATTACH_GETSIZE_ERROR, ATTACH_GETSIZE_ERROR);

    /**
     * A general certificate verification code. The more specific VerifyCert failures use the -805
     * to -814 band instead.
     */
    public static final String CERT_VERIFY = "Cert Verification Error";
    public static final int CODE_CERT_VERIFY = -1027;
    public static final ErrorValue ERR_CERT_VERIFY = new ErrorValue(CODE_CERT_VERIFY, CERT_VERIFY);
    /**
     * Differs from FILE_NON_EXISTENT1 (-165) and FILE_NON_EXISTENT2 (-143), which carry an
     * operation prefix in their text. This one is in the -5100 file band and has no prefix.
     */
    public static final String NONEXISTENT_FILE = "File does not exists";
    public static final int CODE_NONEXISTENT_FILE = -5104;
    public static final ErrorValue ERR_NONEXISTENT_FILE = new ErrorValue(CODE_NONEXISTENT_FILE, NONEXISTENT_FILE);
    /**
     * addAttachment uses -161 to -170, except -163. -306 (OPEN_INPUTSTREAM) also has AddAttachment
     * text.
     */
    public static final String EPTY_FILE_PARAM = "AddAttachment: File parameter is empty";
    public static final int CODE_EPTY_FILE_PARAM = -162;
    public static final ErrorValue ERR_EPTY_FILE_PARAM = new ErrorValue(CODE_EPTY_FILE_PARAM, EPTY_FILE_PARAM);

    /**
     * The count failure for getAttachmentList. The same wording is used with other prefixes at
     * -462, -472, -484 and -485.
     */
    public static final String GET_ATCH_CNT5 = "GetAttachmentList: Exception encountered getting attachment count";
    public static final int CODE_GET_ATCH_CNT5 = -312;
    public static final ErrorValue ERR_GET_ATCH_CNT5 = new ErrorValue(CODE_GET_ATCH_CNT5, GET_ATCH_CNT5);
    /**
     * setForwardMessageID and SetForwardMessage use -231 and -232 for invalid IDs and -233 here
     * for the record update.
     */
    public static final String MSG_REC_UPD_FWMSGID = "SetForwardMessage: Failed to update message record [fwdmsgid]";
    public static final int CODE_MSG_REC_UPD_FWMSGID = -233;
    public static final ErrorValue ERR_MSG_REC_UPD_FWMSGID = new ErrorValue(CODE_MSG_REC_UPD_FWMSGID, MSG_REC_UPD_FWMSGID);
    /**
     * A setFromWithCert failure coded -308, outside that method's -103 to -109 block, so a range
     * test on -100 to -109 alone would miss it.
     */
    public static final String FAIL_REC_UPD1 = "setFromWithCert: Failed to update message record";
    public static final int CODE_FAIL_REC_UPD1 = -308;
    public static final ErrorValue ERR_FAIL_REC_UPD1 = new ErrorValue(CODE_FAIL_REC_UPD1, FAIL_REC_UPD1);
    /**
     * GENERAL8 carries exactly this text with code -444. getMessageSigningCert therefore has two
     * general-exception codes, -444 and -446, besides -443 for an invalid ID.
     */
    public static final String GENERAL7 = "getMessageSigningCert: Exception encountered";
    public static final int CODE_GENERAL7 = -446;
    public static final ErrorValue ERR_GENERAL7 = new ErrorValue(CODE_GENERAL7, GENERAL7);

    /**
     * Sits between -216 (empty From address) and -218 (validateCertificates) in the send band.
     */
    public static final String NO_RECIPIENTS = "send: No recipients specified";
    public static final int CODE_NO_RECIPIENTS = -217;
    public static final ErrorValue ERR_NO_RECIPIENTS = new ErrorValue(CODE_NO_RECIPIENTS, NO_RECIPIENTS);

    /**
     * The first code of the addAttachment block, which the rest of that block follows in steps up
     * to -170.
     */
    public static final String INV_MSG_ID31 = "addAttachment: Invalid MessageID";
    public static final int CODE_INV_MSG_ID31 = -161;
    public static final ErrorValue ERR_INV_MSG_ID31 = new ErrorValue(CODE_INV_MSG_ID31, INV_MSG_ID31);
    /**
     * The general band has one code per transport: -1005 for SMTP here and -1012 (HTTP_ERROR) for
     * HTTP.
     */
    public static final String SMTP_ERROR = "Failed to send using SMTP";
    public static final int CODE_SMTP_ERROR = -1005;
    public static final ErrorValue ERR_SMTP_ERROR = new ErrorValue(CODE_SMTP_ERROR, SMTP_ERROR);
    /**
     * getSubject has two codes, -361 for an invalid ID and -362 here.
     */
    public static final String GET_SUBJECT = "GetSubject: Exception encountered in getting subject";
    public static final int CODE_GET_SUBJECT = -362;
    public static final ErrorValue ERR_GET_SUBJECT = new ErrorValue(CODE_GET_SUBJECT, GET_SUBJECT);
    /**
     * Record updates for setFromWithCert are split by field: -107 for the From string and -108
     * (MSG_REC_UPD_CERT) for the certificate.
     */
    public static final String MSG_REC_UPD_FROM = "setFromWithCert: Failed to update message record [strfrom]";
    public static final int CODE_MSG_REC_UPD_FROM = -107;
    public static final ErrorValue ERR_MSG_REC_UPD_FROM = new ErrorValue(CODE_MSG_REC_UPD_FROM, MSG_REC_UPD_FROM);
    /**
     * Certificate selection errors are adjacent in the general band: -1016 for an invalid index,
     * -1017 for an invalid issuer and serial number, and -1018 for no signing certificate.
     */
    public static final String INVALID_CERT_INDEX =  "Invalid certificate index";
    public static final int CODE_INVALID_CERT_INDEX = -1016;
    public static final ErrorValue ERR_INVALID_CERT_INDEX =
        new ErrorValue(CODE_INVALID_CERT_INDEX, INVALID_CERT_INDEX);

    /**
     * Part of the addAttachment file-copy steps: -166 for opening the input, -167 here, -168 for
     * opening the output and -169 for writing.
     */
    public static final String TEMP_DIR_CREATE = "AddAttachment: Failed to create temporary directory";
    public static final int CODE_TEMP_DIR_CREATE = -167;
    public static final ErrorValue ERR_TEMP_DIR_CREATE = new ErrorValue(CODE_TEMP_DIR_CREATE, TEMP_DIR_CREATE);
    /**
     * One of the small codes tied to initialization and server settings: -2 and -4 for the SMTP
     * server, -6 and -8 for LDAP, and -10 here.
     */
    public static final String READ_LDAP_INIT_FILE = "InitMessage: Failed to read LDAP initialization file";
    public static final int CODE_READ_LDAP_INIT_FILE = -10;
    public static final ErrorValue ERR_READ_LDAP_INIT_FILE = new ErrorValue(CODE_READ_LDAP_INIT_FILE, READ_LDAP_INIT_FILE);
    /**
     * setEncodeAlgorithm pairs -40 for an invalid ID with -41 (INV_ENCODING_ALG) for an invalid
     * algorithm.
     */
    public static final String INV_MSG_ID41 = "setEncodeAlgorithm: Invalid MessageID";
    public static final int CODE_INV_MSG_ID41 = -40;
    public static final ErrorValue ERR_INV_MSG_ID41 = new ErrorValue(CODE_INV_MSG_ID41, INV_MSG_ID41);
    /**
     * The first of the addMimeHeader codes described at MSG_REC_UPD_HEADER.
     */
    public static final String INV_MSG_ID20 = "addMimeHeader: Invalid MessageID";
    public static final int CODE_INV_MSG_ID20 = -241;
    public static final ErrorValue ERR_INV_MSG_ID20 = new ErrorValue(CODE_INV_MSG_ID20, INV_MSG_ID20);
    /**
     * getAttachmentCount uses -471 to -473: an invalid ID, a count failure, and this general
     * exception.
     */
    public static final String GENERAL2 = "GetAttachmentCount: Exception encountered";
    public static final int CODE_GENERAL2 = -473;
    public static final ErrorValue ERR_GENERAL2 = new ErrorValue(CODE_GENERAL2, GENERAL2);
    /**
     * getHashingAlgorithm has -449 for an invalid ID and -450 (GENERAL5) for an exception.
     */
    public static final String INV_MSG_ID5 = "getHashingAlgorithm: Invalid MessageID";
    public static final int CODE_INV_MSG_ID5 = -449;
    public static final ErrorValue ERR_INV_MSG_ID5 = new ErrorValue(CODE_INV_MSG_ID5, INV_MSG_ID5);
    /**
     * isCertificateVerified has -421 for an invalid ID and -422 here.
     */
    public static final String GENERAL10 = "isCertificateVerified: Exception encountered";
    public static final int CODE_GENERAL10 = -422;
    public static final ErrorValue ERR_GENERAL10 = new ErrorValue(CODE_GENERAL10, GENERAL10);
    /**
     * Card configuration errors are -1010 here, for a failed read, and -1011 (JCE_CFG_ERROR), for
     * an invalid URL.
     */
    public static final String JCE_CFG_READERROR = "Failed to read card config URL";
    public static final int CODE_JCE_CFG_READERROR = -1010;
    public static final ErrorValue ERR_JCE_CFG_READERROR = new ErrorValue(CODE_JCE_CFG_READERROR, JCE_CFG_READERROR);
    /**
     * The read and decode failures in the general band run from -1006 to -1009: a bad URL, an
     * unsupported MIME format, a connection error, and decoding here.
     */
    public static final String DECODE_ERROR = "Failed to decode message";
    public static final int CODE_DECODE_ERROR = -1009;
    public static final ErrorValue ERR_DECODE_ERROR = new ErrorValue(CODE_DECODE_ERROR, DECODE_ERROR);
    /**
     * setFrom covers -100 to -102: an invalid ID, an invalid From value here, and a failed record
     * update.
     */
    public static final String INV_FROM_PARAM1 = "setFrom: From parameter was invalid";
    public static final int CODE_INV_FROM_PARAM1 = -101;
    public static final ErrorValue ERR_INV_FROM_PARAM1 = new ErrorValue(CODE_INV_FROM_PARAM1, INV_FROM_PARAM1);
    /**
     * The setter for the signing algorithm uses -20 and -21. -14 and -15 cover message ID and
     * message type in the same setup group.
     */
    public static final String INV_SIGN_ALG = "setSignAlgorithm: Invalid signing algorithm";
    public static final int CODE_INV_SIGN_ALG = -21;
    public static final ErrorValue ERR_INV_SIGN_ALG = new ErrorValue(CODE_INV_SIGN_ALG, INV_SIGN_ALG);
    /**
     * -464 has GetAttachments text but sits in the getFileAttachments block from -461 to -465.
     */
    public static final String GET_ATCH7 = "GetAttachments: Exception encountered getting attachment";
    public static final int CODE_GET_ATCH7 = -464;
    public static final ErrorValue ERR_GET_ATCH7 = new ErrorValue(CODE_GET_ATCH7, GET_ATCH7);
    /**
     * First of the three getAttachmentCount codes.
     */
    public static final String INV_MSG_ID2 = "getAttachmentCount: Invalid MessageID";
    public static final int CODE_INV_MSG_ID2 = -471;
    public static final ErrorValue ERR_INV_MSG_ID2 = new ErrorValue(CODE_INV_MSG_ID2, INV_MSG_ID2);
    /**
     * removeAttachment uses -181 to -185: an invalid ID, no attachments, an invalid index, missing
     * data, and a failed removal.
     */
    public static final String INV_MSG_ID30 = "removeAttachment: Invalid MessageID";
    public static final int CODE_INV_MSG_ID30 = -181;
    public static final ErrorValue ERR_INV_MSG_ID30 = new ErrorValue(CODE_INV_MSG_ID30, INV_MSG_ID30);
    /**
     * addRecipientList reports an invalid type as -203, while addRecipient reports it as -193
     * (INV_RECP_TYPE2). The texts differ only in the method prefix.
     */
    public static final String INV_RECP_TYPE1 = "addRecipientList: Invalid recipient type";
    public static final int CODE_INV_RECP_TYPE1 = -203;
    public static final ErrorValue ERR_INV_RECP_TYPE1 = new ErrorValue(CODE_INV_RECP_TYPE1, INV_RECP_TYPE1);
    /**
     * Pairs with GET_SUBJECT (-362).
     */
    public static final String INV_MSG_ID15 = "getSubject: Invalid MessageID";
    public static final int CODE_INV_MSG_ID15 = -361;
    public static final ErrorValue ERR_INV_MSG_ID15 = new ErrorValue(CODE_INV_MSG_ID15, INV_MSG_ID15);
    /**
     * isMessageEncrypted uses -391 for an invalid ID and -392 here.
     */
    public static final String GENERAL12 = "isMessageEncrypted: Exception encountered";
    public static final int CODE_GENERAL12 = -392;
    public static final ErrorValue ERR_GENERAL12 = new ErrorValue(CODE_GENERAL12, GENERAL12);
    /**
     * getMessageBody uses -371 for an invalid ID and -372 here.
     */
    public static final String GENERAL14 = "getMessageBody: Exception encountered";
    public static final int CODE_GENERAL14 = -372;
    public static final ErrorValue ERR_GENERAL14 = new ErrorValue(CODE_GENERAL14, GENERAL14);
    /**
     * Between -1016 (index) and -1018 (no signing certificate) in the certificate selection codes.
     */
    public static final String INVALID_ISSUER_SERIAL = "Invalid certificate issuer and serial number";
    public static final int CODE_INVALID_ISSUER_SERIAL = -1017;
    public static final ErrorValue ERR_INVALID_ISSUER_SERIAL = new ErrorValue(CODE_INVALID_ISSUER_SERIAL,INVALID_ISSUER_SERIAL);
    /**
     * isMessageSigned uses -381 here and -382 (GENERAL13) for an exception.
     */
    public static final String INV_MSG_ID13 = "isMessageSigned: Invalid MessageID";
    public static final int CODE_INV_MSG_ID13 = -381;
    public static final ErrorValue ERR_INV_MSG_ID13 = new ErrorValue(CODE_INV_MSG_ID13, INV_MSG_ID13);
    /**
     * The general band's output-side errors: -1004 for building the S/MIME message and -1005 for
     * SMTP sending.
     */
    public static final String MIME_ERROR = "Failed to generate SMIME message";
    public static final int CODE_MIME_ERROR = -1004;
    public static final ErrorValue ERR_MIME_ERROR = new ErrorValue(CODE_MIME_ERROR, MIME_ERROR);
    /**
     * The CRL check inside verifyCert reports -810 when the server URL cannot be parsed and -811
     * (LDAP_CONN_FAIL2) when the connection fails.
     */
    public static final String LDAP_URL_PARSE_FAIL2 = "verifyCert: Failed to parse LDAP Server URL for CRL verification";
    public static final int CODE_LDAP_URL_PARSE_FAIL2 = -810;
    public static final ErrorValue ERR_LDAP_URL_PARSE_FAIL2 = new ErrorValue(CODE_LDAP_URL_PARSE_FAIL2, LDAP_URL_PARSE_FAIL2);
    /**
     * The general exception code for setMessageData, closing its range at -309.
     */
    public static final String GENERAL16 = "setMessageData: Exception encountered";
    public static final int CODE_GENERAL16 = -309;
    public static final ErrorValue ERR_GENERAL16 = new ErrorValue(CODE_GENERAL16, GENERAL16);
    /**
     * Signing certificate problems are split: -1018 here when none is found or selected, and -1019
     * when the chosen one fails verification.
     */
    public static final String NO_SIGN_CERT = "No signing cert found or selected";
    public static final int CODE_NO_SIGN_CERT = -1018;
    public static final ErrorValue ERR_NO_SIGN_CERT = new ErrorValue(CODE_NO_SIGN_CERT, NO_SIGN_CERT);
    /**
     * Second code of the addRecipientList range, for a missing list rather than a missing single
     * address.
     */
    public static final String NO_EMAIL_LIST = "addRecipientList: No email address list specified";
    public static final int CODE_NO_EMAIL_LIST = -202;
    public static final ErrorValue ERR_NO_EMAIL_LIST = new ErrorValue(CODE_NO_EMAIL_LIST, NO_EMAIL_LIST);
    /**
     * getEncodingAlgorithm uses -445 here and -448 (GENERAL6). These interleave with
     * getMessageSigningCert's -443, -444 and -446.
     */
    public static final String INV_MSG_ID7 = "getEncodingAlgorithm: Invalid MessageID";
    public static final int CODE_INV_MSG_ID7 = -445;
    public static final ErrorValue ERR_INV_MSG_ID7 = new ErrorValue(CODE_INV_MSG_ID7, INV_MSG_ID7);
    /**
     * Webmail rejections use -1022 to -1025: file too large, message too large, session timeout,
     * and a general webmail error.
     */
    public static final String WMAP_FILE_TOLARGE = "Webmail could not accept the file because it was too large.";
    public static final int CODE_WMAP_FILE_TOLARGE = -1022;
    public static final ErrorValue ERR_WMAP_FILE_TOLARGE = new ErrorValue(CODE_WMAP_FILE_TOLARGE, WMAP_FILE_TOLARGE);
    /**
     * First of the two isCertificateVerified codes.
     */
    public static final String INV_MSG_ID10 = "isCertificateVerified: Invalid MessageID";
    public static final int CODE_INV_MSG_ID10 = -421;
    public static final ErrorValue ERR_INV_MSG_ID10 = new ErrorValue(CODE_INV_MSG_ID10, INV_MSG_ID10);
    /**
     * Between -301 (empty URL) and -307 (private key access) in setMessageData's range.
     */
    public static final String CREATE_URL = "SetMessageData: Failed to create URL object";
    public static final int CODE_CREATE_URL = -305;
    public static final ErrorValue ERR_CREATE_URL = new ErrorValue(CODE_CREATE_URL, CREATE_URL);
    /**
     * The catch-all of the webmail group that starts at -1022.
     */
    public static final String WMAP_UNKNOWN = "Webmail error";
    public static final int CODE_WMAP_UNKNOWN = -1025;
    public static final ErrorValue ERR_WMAP_UNKNOWN = new ErrorValue(CODE_WMAP_UNKNOWN, WMAP_UNKNOWN);
    /**
     * The record-update failure for setFrom. setFromWithCert's failures use -107, -108 and -308.
     */
    public static final String FAIL_REC_UPD4 = "setFrom: Failed to update message record";
    public static final int CODE_FAIL_REC_UPD4 = -102;
    public static final ErrorValue ERR_FAIL_REC_UPD4 = new ErrorValue(CODE_FAIL_REC_UPD4, FAIL_REC_UPD4);
    /**
     * Follows -107 for the From field. Both report a failed update of one named field of the
     * message record.
     */
    public static final String MSG_REC_UPD_CERT = "SetFromWithCert: Failed to update message record [strcert]";
    public static final int CODE_MSG_REC_UPD_CERT = -108;
    public static final ErrorValue ERR_MSG_REC_UPD_CERT = new ErrorValue(CODE_MSG_REC_UPD_CERT, MSG_REC_UPD_CERT);
    /**
     * First of the two isMessageEncrypted codes.
     */
    public static final String INV_MSG_ID12 = "isMessageEncrypted: Invalid MessageID";
    public static final int CODE_INV_MSG_ID12 = -391;
    public static final ErrorValue ERR_INV_MSG_ID12 = new ErrorValue(CODE_INV_MSG_ID12, INV_MSG_ID12);
    /**
     * LDAP setup has -6 (NULL_LDAP) for null and -8 here for empty. SMTP setup follows the same
     * pattern with -2 and -4.
     */
    public static final String EPTY_LDAP = "InitMessage: LDAP was empty";
    public static final int CODE_EPTY_LDAP = -8;
    public static final ErrorValue ERR_EPTY_LDAP = new ErrorValue(CODE_EPTY_LDAP, EPTY_LDAP);
    /**
     * setAttachments reports the same condition as -143 (FILE_NON_EXISTENT2), so the two texts
     * differ only in their prefix.
     */
    public static final String FILE_NON_EXISTENT1 = "AddAttachment: The specified file does not exist";
    public static final int CODE_FILE_NON_EXISTENT1 = -165;
    public static final ErrorValue ERR_FILE_NON_EXISTENT1 = new ErrorValue(CODE_FILE_NON_EXISTENT1, FILE_NON_EXISTENT1);
    /**
     * getMessageHeaders uses -441 for an invalid ID and -442 here.
     */
    public static final String GENERAL9 = "getMessageHeaders: Exception encountered";
    public static final int CODE_GENERAL9 = -442;
    public static final ErrorValue ERR_GENERAL9 = new ErrorValue(CODE_GENERAL9, GENERAL9);
    /**
     * The count failure in getAttachmentCount, between its -471 and -473.
     */
    public static final String GET_ATCH_CNT3 = "GetAttachmentCount: Exception encountered getting attachment count";
    public static final int CODE_GET_ATCH_CNT3 = -472;
    public static final ErrorValue ERR_GET_ATCH_CNT3 = new ErrorValue(CODE_GET_ATCH_CNT3, GET_ATCH_CNT3);
    /**
     * releaseMessage uses -451 to -453: an invalid ID, data not found here, and a general
     * exception.
     */
    public static final String MSG_DATA_NOT_FOUND1 = "releaseMessage: Message data not found";
    public static final int CODE_MSG_DATA_NOT_FOUND1 = -452;
    public static final ErrorValue ERR_MSG_DATA_NOT_FOUND1 = new ErrorValue(CODE_MSG_DATA_NOT_FOUND1, MSG_DATA_NOT_FOUND1);
    /**
     * The HTTP counterpart of SMTP_ERROR (-1005).
     */
    public static final String HTTP_ERROR = "Failed to send using HTTP";
    public static final int CODE_HTTP_ERROR = -1012;
    public static final ErrorValue ERR_HTTP_ERROR = new ErrorValue(CODE_HTTP_ERROR, HTTP_ERROR);
    /**
     * One of the seven "Not implemented" codes near zero. This one and -13 both name
     * setSignCertificate, with different bracketed argument lists.
     */
    public static final String UNIMPLEMENTED4 = "setSignCertificate: Not implemented [idxCert, sEmail]";
    public static final int CODE_UNIMPLEMENTED4 = -9;
    public static final ErrorValue ERR_UNIMPLEMENTED4 = new ErrorValue(CODE_UNIMPLEMENTED4, UNIMPLEMENTED4);
    /**
     * Second of the hashing setter codes, after -30 for an invalid ID.
     */
    public static final String INV_HASHING_ALG = "SetHashAlgorithm: Invalid hashing algorithm";
    public static final int CODE_INV_HASHING_ALG = -31;
    public static final ErrorValue ERR_INV_HASHING_ALG = new ErrorValue(CODE_INV_HASHING_ALG, INV_HASHING_ALG);
    /**
     * INV_MSG_ID21 has identical text with code -232. setForwardMessageID therefore has two
     * invalid-ID codes, told apart only by number.
     */
    public static final String INV_MSG_ID22 = "setForwardMessageID: Invalid MessageID";
    public static final int CODE_INV_MSG_ID22 = -231;
    public static final ErrorValue ERR_INV_MSG_ID22 = new ErrorValue(CODE_INV_MSG_ID22, INV_MSG_ID22);
    /**
     * The getCc invalid-ID code, just before -346.
     */
    public static final String INV_MSG_ID17 = "getCc: Invalid MessageID";
    public static final int CODE_INV_MSG_ID17 = -345;
    public static final ErrorValue ERR_INV_MSG_ID17 = new ErrorValue(CODE_INV_MSG_ID17, INV_MSG_ID17);
    /**
     * Last of the addAttachment file-copy steps before -170's record update.
     */
    public static final String WRITE_FILE = "AddAttachment: Exception encountered writing file";
    public static final int CODE_WRITE_FILE = -169;
    public static final ErrorValue ERR_WRITE_FILE = new ErrorValue(CODE_WRITE_FILE, WRITE_FILE);
    /**
     * The last code of addRecipient's range from -191 to -195.
     */
    public static final String GENERAL19 = "AddRecipient: Exception encountered";
    public static final int CODE_GENERAL19 = -195;
    public static final ErrorValue ERR_GENERAL19 = new ErrorValue(CODE_GENERAL19, GENERAL19);
    /**
     * -1 is the code closest to zero in this file.
     */
    public static final String INV_MSG_ID37 = "setWMAPParameters: Invalid MessageID";
    public static final int CODE_INV_MSG_ID37 = -1;
    public static final ErrorValue ERR_INV_MSG_ID37 = new ErrorValue(CODE_INV_MSG_ID37, INV_MSG_ID37);
    /**
     * The text names the post-size setting, so it can be told apart from the message-size limit at
     * -5102.
     */
    public static final String OVER_MAX_POST_SIZE =
        "Message too big, over server-side setting: service.http.maxpostsize";
    public static final int CODE_OVER_MAX_POST_SIZE = -5101;
    public static final ErrorValue ERR_OVER_MAX_POST_SIZE =
        new ErrorValue(CODE_OVER_MAX_POST_SIZE, OVER_MAX_POST_SIZE);
    /**
     * getFileAttachments: -461 for an invalid ID, -462 for the count, -463 here, and -465 for an
     * exception.
     */
    public static final String NO_ATCHMENTS_FOUND1 = "getFileAttachments: No attachments found";
    public static final int CODE_NO_ATCHMENTS_FOUND1 = -463;
    public static final ErrorValue ERR_NO_ATCHMENTS_FOUND1 = new ErrorValue(CODE_NO_ATCHMENTS_FOUND1, NO_ATCHMENTS_FOUND1);
    /**
     * Second of the two setMessage codes, after -111.
     */
    public static final String MSG_REC_UPD_MSG = "SetMessage: Failed to update message record [strMessage]";
    public static final int CODE_MSG_REC_UPD_MSG = -112;
    public static final ErrorValue ERR_MSG_REC_UPD_MSG = new ErrorValue(CODE_MSG_REC_UPD_MSG, MSG_REC_UPD_MSG);
    /**
     * The first code of the getFileAttachments block.
     */
    public static final String INV_MSG_ID3 = "getFileAttachments: Invalid MessageID";
    public static final int CODE_INV_MSG_ID3 = -461;
    public static final ErrorValue ERR_INV_MSG_ID3 = new ErrorValue(CODE_INV_MSG_ID3, INV_MSG_ID3);
    /**
     * Between -183 (invalid index) and -185 (failed removal) in removeAttachment's range.
     */
    public static final String MSG_DATA_NOT_FOUND3 = "removeAttachment: Message data not found";
    public static final int CODE_MSG_DATA_NOT_FOUND3 = -184;
    public static final ErrorValue ERR_MSG_DATA_NOT_FOUND3 = new ErrorValue(CODE_MSG_DATA_NOT_FOUND3, MSG_DATA_NOT_FOUND3);

    /**
     * Sits in the getCert range, between -826 and -829.
     */
    public static final String LDAP_ATTR_FAILED = "Ldap attribute failed";
    public static final int CODE_LDAP_ATTR_FAILED = -828;
    public static final ErrorValue ERR_LDAP_ATTR_FAILED = new ErrorValue(CODE_LDAP_ATTR_FAILED, LDAP_ATTR_FAILED);

    /**
     * Shares -104 with INV_FROM_PARAM, whose text names setFromWithCert. A caller that sees
     * m_iCode -104 cannot tell from the number alone which of the two it has.
     */
    public static final String EPTY_FROM_PARAM = "AddMimeHeader: From parameter is empty";
    public static final int CODE_EPTY_FROM_PARAM = -104;
    public static final ErrorValue ERR_EPTY_FROM_PARAM = new ErrorValue(CODE_EPTY_FROM_PARAM, EPTY_FROM_PARAM);
    /**
     * SignData has two base64 entries: -605 here for a failure and -606 for an exception while
     * encoding.
     */
    public static final String BASE64_ENCODE_SIGN2 = "SignData: Failed to base64 encode signature";
    public static final int CODE_BASE64_ENCODE_SIGN2 = -605;
    public static final ErrorValue ERR_BASE64_ENCODE_SIGN2 = new ErrorValue(CODE_BASE64_ENCODE_SIGN2, BASE64_ENCODE_SIGN2);
    /**
     * The second card configuration code, after -1010.
     */
    public static final String JCE_CFG_ERROR = "Invalid card config URL";
    public static final int CODE_JCE_CFG_ERROR = -1011;
    public static final ErrorValue ERR_JCE_CFG_ERROR = new ErrorValue(CODE_JCE_CFG_ERROR, JCE_CFG_ERROR);
    /**
     * The message-size rejection in the webmail group, next to -1022 for a file.
     */
    public static final String WMAP_MSG_TOLARGE = "Webmail could not accept the message because it was too large.";
    public static final int CODE_WMAP_MSG_TOLARGE = -1023;
    public static final ErrorValue ERR_WMAP_MSG_TOLARGE = new ErrorValue(CODE_WMAP_MSG_TOLARGE, WMAP_MSG_TOLARGE);
    /**
     * Sits between NO_SIGN_CERT (-1018) and RECIPIENT_CERT_VERIFY (-1020).
     */
    public static final String SIGN_CERT_VERIFY = "The signing cert was not verified";
    public static final int CODE_SIGN_CERT_VERIFY = -1019;
    public static final ErrorValue ERR_SIGN_CERT_VERIFY = new ErrorValue(CODE_SIGN_CERT_VERIFY, SIGN_CERT_VERIFY);
    /**
     * The last of -551, -553 and -555 in the LDAP configuration reader's band.
     */
    public static final String LDAP_CFG_IO = "LDAP Read error";
    public static final int CODE_LDAP_CFG_IO = -555;
    public static final ErrorValue ERR_LDAP_CFG_IO = new ErrorValue(CODE_LDAP_CFG_IO, LDAP_CFG_IO);
    /**
     * The lowest-numbered code in the VerifyCert range, paired in wording with LDAP_ADD_CERT1
     * (-806).
     */
    public static final String LDAP_ADD_CERT2 = "VerifyCert: Exception encountered adding certificate ldap server given email";
    public static final int CODE_LDAP_ADD_CERT2 = -805;
    public static final ErrorValue ERR_LDAP_ADD_CERT2 = new ErrorValue(CODE_LDAP_ADD_CERT2, LDAP_ADD_CERT2);
    /**
     * The input-stream code for a file, versus -164 (OPEN_URL_INPUTSTREAM) for a URL.
     */
    public static final String OPEN_FILE_INPUTSTREAM = "AddAttachment: Failed to open InputStream from file";
    public static final int CODE_OPEN_FILE_INPUTSTREAM = -166;
    public static final ErrorValue ERR_OPEN_FILE_INPUTSTREAM = new ErrorValue(CODE_OPEN_FILE_INPUTSTREAM, OPEN_FILE_INPUTSTREAM);
    /**
     * The exception path for certificate decoding in SignData, next to -602 for a plain decode
     * failure.
     */
    public static final String DECODE_CERT1 = "SignData: Exception encountered decoding certificate";
    public static final int CODE_DECODE_CERT1 = -603;
    public static final ErrorValue ERR_DECODE_CERT1 = new ErrorValue(CODE_DECODE_CERT1, DECODE_CERT1);
    /**
     * REVOKED_CERT1 has exactly this text with code -814. Revocation can therefore surface under
     * two codes, only one of which is in the -805 to -812 run.
     */
    public static final String REVOKED_CERT2 = "verifyCert: Certificate was revoked for given email";
    public static final int CODE_REVOKED_CERT2 = -807;
    public static final ErrorValue ERR_REVOKED_CERT2 = new ErrorValue(CODE_REVOKED_CERT2, REVOKED_CERT2);
    /**
     * Shares -192 with NO_EMAIL3, so an address that is missing and one that is invalid in
     * addRecipient report the same number with different texts.
     */
    public static final String INV_EMAIL_PARAM = "addRecipient: Email parameter was invalid";
    public static final int CODE_INV_EMAIL_PARAM = -192;
    public static final ErrorValue ERR_INV_EMAIL_PARAM = new ErrorValue(CODE_INV_EMAIL_PARAM, INV_EMAIL_PARAM);
    /**
     * The URL-side input-stream failure, paired with the file-side -166.
     */
    public static final String OPEN_URL_INPUTSTREAM = "AddAttachment: Failed to open InputStream from URL";
    public static final int CODE_OPEN_URL_INPUTSTREAM = -164;
    public static final ErrorValue ERR_OPEN_URL_INPUTSTREAM = new ErrorValue(CODE_OPEN_URL_INPUTSTREAM, OPEN_URL_INPUTSTREAM);
    /**
     * Between -5102 (message size) and -5104 (missing file) in the -5100 file band.
     */
    public static final String CANNOT_READ_FILE = "Cannot read file";
    public static final int CODE_CANNOT_READ_FILE = -5103;
    public static final ErrorValue ERR_CANNOT_READ_FILE = new ErrorValue(CODE_CANNOT_READ_FILE, CANNOT_READ_FILE);
    /**
     * The setFromWithCert invalid-value code. The same number is used by EPTY_FROM_PARAM.
     */
    public static final String INV_FROM_PARAM = "setFromWithCert: From parameter was invalid";
    public static final int CODE_INV_FROM_PARAM = -104;
    public static final ErrorValue ERR_INV_FROM_PARAM = new ErrorValue(CODE_INV_FROM_PARAM, INV_FROM_PARAM);
    /**
     * The MIME-format read failure in the general band's read errors, which run from -1006 to
     * -1009.
     */
    public static final String READ_ERROR_MIME = "Failed to read message; The mime format is not supported or invalid";
    public static final int CODE_READ_ERROR_MIME = -1007;
    public static final ErrorValue ERR_READ_ERROR_MIME = new ErrorValue(CODE_READ_ERROR_MIME, READ_ERROR_MIME);
    /**
     * The first code of getAttachmentList's range from -311 to -315.
     */
    public static final String INV_MSG_ID19 = "getAttachmentList: Invalid MessageID";
    public static final int CODE_INV_MSG_ID19 = -311;
    public static final ErrorValue ERR_INV_MSG_ID19 = new ErrorValue(CODE_INV_MSG_ID19, INV_MSG_ID19);
    /**
     * The exception code for getHashingAlgorithm, after -449.
     */
    public static final String GENERAL5 = "GetHashingAlgorithm: Exception encountered";
    public static final int CODE_GENERAL5 = -450;
    public static final ErrorValue ERR_GENERAL5 = new ErrorValue(CODE_GENERAL5, GENERAL5);
    /**
     * setFromWithCert's catch-all, at the top of its -103 to -109 block.
     */
    public static final String UNKNOWN = "setFromWithCert: Unknown exception encountered";
    public static final int CODE_UNKNOWN = -109;
    public static final ErrorValue ERR_UNKNOWN = new ErrorValue(CODE_UNKNOWN, UNKNOWN);
    /**
     * The second search failure code for getCert, alongside -829.
     */
    public static final String LDAP_CERT_SRCH_FAIL_MSG3 = "getCert: LDAP Search failed";
    public static final int CODE_LDAP_CERT_SRCH_FAIL_MSG3 = -826;
    public static final ErrorValue ERR_LDAP_CERT_SRCH_FAIL_MSG3 = new ErrorValue(CODE_LDAP_CERT_SRCH_FAIL_MSG3, LDAP_CERT_SRCH_FAIL_MSG3);
    /**
     * GetCertificateFromLDAP uses -801 to -803: an empty address, an empty certificate server
     * list, and an empty trusted server list.
     */
    public static final String EPTY_EMAIL_ID1 = "GetCertificateFromLDAP: Email address was empty";
    public static final int CODE_EPTY_EMAIL_ID1 = -801;
    public static final ErrorValue ERR_EPTY_EMAIL_ID1 = new ErrorValue(CODE_EPTY_EMAIL_ID1, EPTY_EMAIL_ID1);
    /**
     * The lowest-magnitude "Not implemented" code; the series continues -5, -7, -9, -11, -12, -13.
     */
    public static final String UNIMPLEMENTED1 = "setDigestAlg: Not implemented";
    public static final int CODE_UNIMPLEMENTED1 = -3;
    public static final ErrorValue ERR_UNIMPLEMENTED1 = new ErrorValue(CODE_UNIMPLEMENTED1, UNIMPLEMENTED1);
    /**
     * INV_MSG_ID25 has the same text and the same code, -207. ErrorValue does not override equals,
     * so the two ERR_ objects are not equal, and == against one never matches the other.
     */
    public static final String INV_MSG_ID24 = "removeAllRecipients: Invalid MessageID";
    public static final int CODE_INV_MSG_ID24 = -207;
    public static final ErrorValue ERR_INV_MSG_ID24 = new ErrorValue(CODE_INV_MSG_ID24, INV_MSG_ID24);
    /**
     * The second setSignCertificate "Not implemented" code, beside -9.
     */
    public static final String UNIMPLEMENTED7 = "setSignCertificate: Not implemented [certId, sProvider]";
    public static final int CODE_UNIMPLEMENTED7 = -13;
    public static final ErrorValue ERR_UNIMPLEMENTED7 = new ErrorValue(CODE_UNIMPLEMENTED7, UNIMPLEMENTED7);
    /**
     * Same number as INV_EMAIL_PARAM, described there.
     */
    public static final String NO_EMAIL3 = "addRecipient: No email address specified";
    public static final int CODE_NO_EMAIL3 = -192;
    public static final ErrorValue ERR_NO_EMAIL3 = new ErrorValue(CODE_NO_EMAIL3, NO_EMAIL3);
    /**
     * SMTP_SRVR_UNAVAIL has the same text with code -827. The send path code here is -220 and the
     * other sits in the getCert range.
     */
    public static final String SMTP_SRVR_UNAVAIL1 = "SMTP server unavailable";
    public static final int CODE_SMTP_SRVR_UNAVAIL1 = -220;
    public static final ErrorValue ERR_SMTP_SRVR_UNAVAIL1 = new ErrorValue(CODE_SMTP_SRVR_UNAVAIL1, SMTP_SRVR_UNAVAIL1);
    /**
     * Last of the GetCertificateFromLDAP codes from -801 to -803.
     */
    public static final String EPTY_TRUSTED_LDAPSRVER = "GetCertificateFromLDAP: TrustedLdapServer vector was empty";
    public static final int CODE_EPTY_TRUSTED_LDAPSRVER = -803;
    public static final ErrorValue ERR_EPTY_TRUSTED_LDAPSRVER = new ErrorValue(CODE_EPTY_TRUSTED_LDAPSRVER, EPTY_TRUSTED_LDAPSRVER);
    /**
     * The general validation failure of the VerifyCert range, just before -813.
     */
    public static final String CERT_VALIDATION = "VerifyCert: Certificate validation failed for email";
    public static final int CODE_CERT_VALIDATION = -812;
    public static final ErrorValue ERR_CERT_VALIDATION = new ErrorValue(CODE_CERT_VALIDATION, CERT_VALIDATION);
    /**
     * First of the two removeRecipient codes.
     */
    public static final String INV_MSG_ID28 = "removeRecipient: Invalid MessageID";
    public static final int CODE_INV_MSG_ID28 = -196;
    public static final ErrorValue ERR_INV_MSG_ID28 = new ErrorValue(CODE_INV_MSG_ID28, INV_MSG_ID28);
    /**
     * addRecipient's record-update failure, between -193 and -195.
     */
    public static final String FAIL_REC_UPD2 = "addRecipient: Failed to update message record";
    public static final int CODE_FAIL_REC_UPD2 = -194;
    public static final ErrorValue ERR_FAIL_REC_UPD2 = new ErrorValue(CODE_FAIL_REC_UPD2, FAIL_REC_UPD2);
    /**
     * The general exception code that closes getFileAttachments' range.
     */
    public static final String GENERAL3 = "GetFileAttachments: Exception encountered";
    public static final int CODE_GENERAL3 = -465;
    public static final ErrorValue ERR_GENERAL3 = new ErrorValue(CODE_GENERAL3, GENERAL3);
    /**
     * One of the "Not implemented" codes, between -11 and -13.
     */
    public static final String UNIMPLEMENTED6 = "setTokenConfiguration: Not implemented";
    public static final int CODE_UNIMPLEMENTED6 = -12;
    public static final ErrorValue ERR_UNIMPLEMENTED6 = new ErrorValue(CODE_UNIMPLEMENTED6, UNIMPLEMENTED6);
    /**
     * The first code of SignData's range from -600 to -606.
     */
    public static final String EPTY_CERT_SRCH_FILTER2 = "SignData: Certificate was empty";
    public static final int CODE_EPTY_CERT_SRCH_FILTER2 = -600;
    public static final ErrorValue ERR_EPTY_CERT_SRCH_FILTER2 = new ErrorValue(CODE_EPTY_CERT_SRCH_FILTER2, EPTY_CERT_SRCH_FILTER2);
    /**
     * Sits between -1027 (certificate verification) and -1029 (LDAP password).
     */
    public static final String DECODE_CERT = "Decoding cert not available";
    public static final int CODE_DECODE_CERT = -1028;
    public static final ErrorValue ERR_DECODE_CERT = new ErrorValue(CODE_DECODE_CERT, DECODE_CERT);
    /**
     * Its code constant is declared near the top of the interface. ERR_INVALID_SENDMETHOD
     * therefore reads a value declared far above it.
     */
    public static final String INVALID_SENDMETHOD =
        "The current send method does not supported this operation";
    public static final ErrorValue ERR_INVALID_SENDMETHOD =
        new ErrorValue(CODE_INVALID_SENDMETHOD, INVALID_SENDMETHOD);
    /**
     * setSubject uses -121 for an invalid ID and -122 here.
     */
    public static final String MSG_REC_UPD_SUBJ = "SetSubject: Failed to update message record [strSubject]";
    public static final int CODE_MSG_REC_UPD_SUBJ = -122;
    public static final ErrorValue ERR_MSG_REC_UPD_SUBJ = new ErrorValue(CODE_MSG_REC_UPD_SUBJ, MSG_REC_UPD_SUBJ);
    /**
     * The crypto errors in the general band are -1014 (card) and -1015 (provider) here.
     */
    public static final String JCE_ERROR = "Crypto provider error";
    public static final int CODE_JCE_ERROR = -1015;
    public static final ErrorValue ERR_JCE_ERROR = new ErrorValue(CODE_JCE_ERROR, JCE_ERROR);
    /**
     * setFromWithCert's certificate decode failure. SignData reports its own decode failure as
     * -602.
     */
    public static final String CERT_DECODE2 = "SetFromWithCert: Failed to decode certificate";
    public static final int CODE_CERT_DECODE2 = -106;
    public static final ErrorValue ERR_CERT_DECODE2 = new ErrorValue(CODE_CERT_DECODE2, CERT_DECODE2);
    /**
     * -5500 is the only code in its band.
     */
    public static final String SSL_ERROR = "SSL Error";
    public static final int CODE_SSL_ERROR = -5500;
    public static final ErrorValue ERR_SSL_ERROR = new ErrorValue(CODE_SSL_ERROR, SSL_ERROR);
    /**
     * Between -486 and -488 in getAttachmentSize's range.
     */
    public static final String NOT_FOUND_ATCH = "getAttachmentSize: Attachment was not found";
    public static final int CODE_NOT_FOUND_ATCH = -487;
    public static final ErrorValue ERR_NOT_FOUND_ATCH = new ErrorValue(CODE_NOT_FOUND_ATCH, NOT_FOUND_ATCH);
    /**
     * The last of setAttachments' four codes.
     */
    public static final String ADD_ATCHMENT = "SetAttachments: Failed to add attachment";
    public static final int CODE_ADD_ATCHMENT = -144;
    public static final ErrorValue ERR_ADD_ATCHMENT = new ErrorValue(CODE_ADD_ATCHMENT, ADD_ATCHMENT);
    /**
     * Memory errors use -1032 when sending and -1033 here when reading. The text asks the user to
     * change a runtime setting.
     */
    public static final String READ_MEMORY_ERROR =
        "The message is too large to read, please change your JRE plugin runtime settings";
    public static final int CODE_READ_MEMORY_ERROR = -1033;
    public static final ErrorValue ERR_READ_MEMORY_ERROR = new ErrorValue(CODE_READ_MEMORY_ERROR, READ_MEMORY_ERROR);
    /**
     * The card half of the crypto pair whose other half is -1015.
     */
    public static final String CARD_ERROR = "Crypto card error";
    public static final int CODE_CARD_ERROR = -1014;
    public static final ErrorValue ERR_CARD_ERROR = new ErrorValue(CODE_CARD_ERROR, CARD_ERROR);
    /**
     * Applet-level errors are -5000 (APPLET_ERROR) and -5001 here.
     */
    public static final String DLL_LOAD_ERROR = "DLL Load error";
    public static final int CODE_DLL_LOAD_ERROR = -5001;
    public static final ErrorValue ERR_DLL_LOAD_ERROR = new ErrorValue(CODE_DLL_LOAD_ERROR, DLL_LOAD_ERROR);
    /**
     * The invalid-ID entry that opens setFromWithCert's block.
     */
    public static final String INV_MSG_ID36 = "setFromWithCert: Invalid MessageID";
    public static final int CODE_INV_MSG_ID36 = -103;
    public static final ErrorValue ERR_INV_MSG_ID36 = new ErrorValue(CODE_INV_MSG_ID36, INV_MSG_ID36);
    /**
     * The middle code of removeAttachment's range.
     */
    public static final String INV_ATCH_INDEX = "removeAttachment: Invalid attachment index";
    public static final int CODE_INV_ATCH_INDEX = -183;
    public static final ErrorValue ERR_INV_ATCH_INDEX = new ErrorValue(CODE_INV_ATCH_INDEX, INV_ATCH_INDEX);
    /**
     * First of the two getMessageHeaders codes.
     */
    public static final String INV_MSG_ID9 = "getMessageHeaders: Invalid MessageID";
    public static final int CODE_INV_MSG_ID9 = -441;
    public static final ErrorValue ERR_INV_MSG_ID9 = new ErrorValue(CODE_INV_MSG_ID9, INV_MSG_ID9);
    /**
     * The record-update failure of addRecipientList, closing its range at -204.
     */
    public static final String MSG_REC_UPD_EMAIL_TYPE = "AddRecipientList: Failed to update message record [strEmail, type]";
    public static final int CODE_MSG_REC_UPD_EMAIL_TYPE = -204;
    public static final ErrorValue ERR_MSG_REC_UPD_EMAIL_TYPE = new ErrorValue(CODE_MSG_REC_UPD_EMAIL_TYPE, MSG_REC_UPD_EMAIL_TYPE);
    /**
     * The second entry with code -207, equal in text and number to INV_MSG_ID24's entry but a
     * separate object.
     */
    public static final String INV_MSG_ID25 = "removeAllRecipients: Invalid MessageID";
    public static final int CODE_INV_MSG_ID25 = -207;
    public static final ErrorValue ERR_INV_MSG_ID25 = new ErrorValue(CODE_INV_MSG_ID25, INV_MSG_ID25);
    /**
     * The null case of LDAP setup; the empty case is -8.
     */
    public static final String NULL_LDAP = "LDAP was null";
    public static final int CODE_NULL_LDAP = -6;
    public static final ErrorValue ERR_NULL_LDAP = new ErrorValue(CODE_NULL_LDAP, NULL_LDAP);
    /**
     * The exception path of certificate chain checking within VerifyCert's range.
     */
    public static final String CERT_CHN_VERIF = "VerifyCert: Exception encountered verifying certificate chain for given email";
    public static final int CODE_CERT_CHN_VERIF = -808;
    public static final ErrorValue ERR_CERT_CHN_VERIF = new ErrorValue(CODE_CERT_CHN_VERIF, CERT_CHN_VERIF);
    /**
     * The getTo exception code, after -341.
     */
    public static final String GET_TO2 = "GetTo: Exception encountered getting to";
    public static final int CODE_GET_TO2 = -342;
    public static final ErrorValue ERR_GET_TO2 = new ErrorValue(CODE_GET_TO2, GET_TO2);
    /**
     * The first code of the hashing setter pair.
     */
    public static final String INV_MSG_ID42 = "SetHashAlgorithm: Invalid MessageID";
    public static final int CODE_INV_MSG_ID42 = -30;
    public static final ErrorValue ERR_INV_MSG_ID42 = new ErrorValue(CODE_INV_MSG_ID42, INV_MSG_ID42);
    /**
     * The second of the CRL-check codes, after -810.
     */
    public static final String LDAP_CONN_FAIL2 = "verifyCert: Failed to connect to LDAP Server for CRL verification";
    public static final int CODE_LDAP_CONN_FAIL2 = -811;
    public static final ErrorValue ERR_LDAP_CONN_FAIL2 = new ErrorValue(CODE_LDAP_CONN_FAIL2, LDAP_CONN_FAIL2);
    /**
     * First of the two getMessageBody codes.
     */
    public static final String INV_MSG_ID14 = "getMessageBody: Invalid MessageID";
    public static final int CODE_INV_MSG_ID14 = -371;
    public static final ErrorValue ERR_INV_MSG_ID14 = new ErrorValue(CODE_INV_MSG_ID14, INV_MSG_ID14);
    /**
     * The generic applet error at the bottom of the -5000 band.
     */
    public static final String APPLET_ERROR = "Applet Error";
    public static final int CODE_APPLET_ERROR = -5000;
    public static final ErrorValue ERR_APPLET_ERROR = new ErrorValue(CODE_APPLET_ERROR, APPLET_ERROR);
    /**
     * SignData's empty-input code; -600 covers an empty certificate.
     */
    public static final String EPTY_DATA = "SignData: Data was empty";
    public static final int CODE_EPTY_DATA = -601;
    public static final ErrorValue ERR_EPTY_DATA = new ErrorValue(CODE_EPTY_DATA, EPTY_DATA);
    /**
     * The general exception of getAttachmentSize, the deepest code in its range.
     */
    public static final String GENERAL1 = "GetAttachmentSize: Exception encountered";
    public static final int CODE_GENERAL1 = -489;
    public static final ErrorValue ERR_GENERAL1 = new ErrorValue(CODE_GENERAL1, GENERAL1);
    /**
     * Same text as GET_ATCH_CNT2 (-484), as described there.
     */
    public static final String GET_ATCH_CNT1 = "GetAttachmentSize: Exception encountered getting attachment count";
    public static final int CODE_GET_ATCH_CNT1 = -485;
    public static final ErrorValue ERR_GET_ATCH_CNT1 = new ErrorValue(CODE_GET_ATCH_CNT1, GET_ATCH_CNT1);
    /**
     * The send band's check that each recipient has a certificate, at -222.
     */
    public static final String INC_REC_CERTS = "Not all recipients have certificates";
    public static final int CODE_INC_REC_CERTS = -222;
    public static final ErrorValue ERR_INC_REC_CERTS = new ErrorValue(CODE_INC_REC_CERTS, INC_REC_CERTS);
    /**
     * Same text as GENERAL7 (-446). getMessageSigningCert has both.
     */
    public static final String GENERAL8 = "getMessageSigningCert: Exception encountered";
    public static final int CODE_GENERAL8 = -444;
    public static final ErrorValue ERR_GENERAL8 = new ErrorValue(CODE_GENERAL8, GENERAL8);
    /**
     * Sits between the decoding codes (-602, -603) and the encoding codes (-605, -606) of
     * SignData.
     */
    public static final String SIGN_DATA = "SignData: Exception encountered signing data";
    public static final int CODE_SIGN_DATA = -604;
    public static final ErrorValue ERR_SIGN_DATA = new ErrorValue(CODE_SIGN_DATA, SIGN_DATA);
    /**
     * The From-address check of send, just before -217.
     */
    public static final String EPTY_FROM_ADDR = "Send: From address empty";
    public static final int CODE_EPTY_FROM_ADDR = -216;
    public static final ErrorValue ERR_EPTY_FROM_ADDR = new ErrorValue(CODE_EPTY_FROM_ADDR, EPTY_FROM_ADDR);
    /**
     * The count failure of getFileAttachments.
     */
    public static final String GET_ATCH_CNT4 = "GetFileAttachments: Exception encountered getting attachment count";
    public static final int CODE_GET_ATCH_CNT4 = -462;
    public static final ErrorValue ERR_GET_ATCH_CNT4 = new ErrorValue(CODE_GET_ATCH_CNT4, GET_ATCH_CNT4);
    /**
     * Same text as INV_MSG_ID44, which uses -14.
     */
    public static final String INV_MSG_ID43 = "SetSignAlgitthm: Invalid MessageID";
    public static final int CODE_INV_MSG_ID43 = -20;
    public static final ErrorValue ERR_INV_MSG_ID43 = new ErrorValue(CODE_INV_MSG_ID43, INV_MSG_ID43);
    /**
     * getAttachments uses -151 for an invalid ID and -152 for missing data.
     */
    public static final String INV_MSG_ID32 = "getAttachments: Invalid MessageID";
    public static final int CODE_INV_MSG_ID32 = -151;
    public static final ErrorValue ERR_INV_MSG_ID32 = new ErrorValue(CODE_INV_MSG_ID32, INV_MSG_ID32);
    /**
     * The first of setAttachments' four codes.
     */
    public static final String INV_MSG_ID33 = "setAttachments: Invalid MessageID";
    public static final int CODE_INV_MSG_ID33 = -141;
    public static final ErrorValue ERR_INV_MSG_ID33 = new ErrorValue(CODE_INV_MSG_ID33, INV_MSG_ID33);
    /**
     * The invalid-ID code of getMessageSigningCert.
     */
    public static final String INV_MSG_ID8 = "getMessageSigningCert: Invalid MessageID";
    public static final int CODE_INV_MSG_ID8 = -443;
    public static final ErrorValue ERR_INV_MSG_ID8 = new ErrorValue(CODE_INV_MSG_ID8, INV_MSG_ID8);
    /**
     * The first of the LDAP configuration reader's codes.
     */
    public static final String LDAP_CFG = "LDAP file identifier empty";
    public static final int CODE_LDAP_CFG = -551;
    public static final ErrorValue ERR_LDAP_CFG = new ErrorValue(CODE_LDAP_CFG, LDAP_CFG);
    /**
     * The detached-signature setter has the single code -60, the farthest from zero among the
     * setter codes.
     */
    public static final String INV_MSG_ID40 = "SetSignatureDetached: Invalid MessageID";
    public static final int CODE_INV_MSG_ID40 = -60;
    public static final ErrorValue ERR_INV_MSG_ID40 = new ErrorValue(CODE_INV_MSG_ID40, INV_MSG_ID40);
    /**
     * Its text names AddAttachment, but -306 falls inside the -300 codes rather than the -161 to
     * -170 addAttachment range.
     */
    public static final String OPEN_INPUTSTREAM = "AddAttachment: Failed to open InputStream";
    public static final int CODE_OPEN_INPUTSTREAM = -306;
    public static final ErrorValue ERR_OPEN_INPUTSTREAM = new ErrorValue(CODE_OPEN_INPUTSTREAM, OPEN_INPUTSTREAM);
    /**
     * The first getCert connection code, separate from verifyCert's -811.
     */
    public static final String LDAP_CONN_FAIL1 = "getCert: LDAP Connection failed";
    public static final int CODE_LDAP_CONN_FAIL1 = -825;
    public static final ErrorValue ERR_LDAP_CONN_FAIL1 = new ErrorValue(CODE_LDAP_CONN_FAIL1, LDAP_CONN_FAIL1);
    /**
     * Sits in the addMimeHeader codes between -241 and -243.
     */
    public static final String EPTY_HEADER = "VerifyCert: Header was empty";
    public static final int CODE_EPTY_HEADER = -242;
    public static final ErrorValue ERR_EPTY_HEADER = new ErrorValue(CODE_EPTY_HEADER, EPTY_HEADER);
    /**
     * Ends with a colon, like SEND_IO and GENERAL18, and this file appends nothing after it.
     */
    public static final String GENERAL17 = "send: Exception encountered(2):";
    public static final int CODE_GENERAL17 = -221;
    public static final ErrorValue ERR_GENERAL17 = new ErrorValue(CODE_GENERAL17, GENERAL17);
    /**
     * The last code of removeAttachment's range.
     */
    public static final String FAIL_REM_ATCH = "removeAttachment: Failed to remove attachment";
    public static final int CODE_FAIL_REM_ATCH = -185;
    public static final ErrorValue ERR_FAIL_REM_ATCH = new ErrorValue(CODE_FAIL_REM_ATCH, FAIL_REM_ATCH);
    /**
     * The name lookup step of getAttachmentList, after -313.
     */
    public static final String GET_ATCH_NAME = "GetAttachmentList: Exception encountered getting attachment name";
    public static final int CODE_GET_ATCH_NAME = -314;
    public static final ErrorValue ERR_GET_ATCH_NAME = new ErrorValue(CODE_GET_ATCH_NAME, GET_ATCH_NAME);
    /**
     * First of the two setSubject codes.
     */
    public static final String INV_MSG_ID34 = "setSubject: Invalid MessageID";
    public static final int CODE_INV_MSG_ID34 = -121;
    public static final ErrorValue ERR_INV_MSG_ID34 = new ErrorValue(CODE_INV_MSG_ID34, INV_MSG_ID34);
    /**
     * The empty-server case of SMTP setup; -2 covers the null case.
     */
    public static final String EPTY_SMTP_SRVR = "SMTPServer was empty";
    public static final int CODE_EPTY_SMTP_SRVR = -4;
    public static final ErrorValue ERR_EPTY_SMTP_SRVR = new ErrorValue(CODE_EPTY_SMTP_SRVR, EPTY_SMTP_SRVR);
    /**
     * The exception counterpart of -605 for base64 encoding.
     */
    public static final String BASE64_ENCODE_SIGN1 = "SignData: Exception encountered base64 encoding signature";
    public static final int CODE_BASE64_ENCODE_SIGN1 = -606;
    public static final ErrorValue ERR_BASE64_ENCODE_SIGN1 = new ErrorValue(CODE_BASE64_ENCODE_SIGN1, BASE64_ENCODE_SIGN1);
    /**
     * The send-side memory error, paired with -1033 on the read side.
     */
    public static final String SEND_MEMORY_ERROR =
        "The message is too large to send, please change your JRE plugin runtime settings";
    public static final int CODE_SEND_MEMORY_ERROR = -1032;
    public static final ErrorValue ERR_SEND_MEMORY_ERROR = new ErrorValue(CODE_SEND_MEMORY_ERROR, SEND_MEMORY_ERROR);
    /**
     * Same text as REVOKED_CERT2 (-807).
     */
    public static final String REVOKED_CERT1 = "verifyCert: Certificate was revoked for given email";
    public static final int CODE_REVOKED_CERT1 = -814;
    public static final ErrorValue ERR_REVOKED_CERT1 = new ErrorValue(CODE_REVOKED_CERT1, REVOKED_CERT1);
    /**
     * The last of the three LDAP configuration value errors in the general band.
     */
    public static final String LDAP_CFG_TIME = "timeformat is not a valid time format";
    public static final int CODE_LDAP_CFG_TIME = -1031;
    public static final ErrorValue ERR_LDAP_CFG_TIME = new ErrorValue(CODE_LDAP_CFG_TIME, LDAP_CFG_TIME);
    /**
     * isSignatureVerified uses -401 here and -402 (GENERAL11).
     */
    public static final String INV_MSG_ID11 = "isSignatureVerified: Invalid MessageID";
    public static final int CODE_INV_MSG_ID11 = -401;
    public static final ErrorValue ERR_INV_MSG_ID11 = new ErrorValue(CODE_INV_MSG_ID11, INV_MSG_ID11);
    /**
     * The invalid-ID code opening setFrom's range at -100.
     */
    public static final String INV_MSG_ID38 = "SetFrom: Invalid MessageID";
    public static final int CODE_INV_MSG_ID38 = -100;
    public static final ErrorValue ERR_INV_MSG_ID38 = new ErrorValue(CODE_INV_MSG_ID38, INV_MSG_ID38);
    /**
     * Webmail session expiry, in the middle of the webmail codes from -1022 to -1025.
     */
    public static final String WMAP_SESSIONTIMOUT = "Your webmail session has timed out please login again.";
    public static final int CODE_WMAP_SESSIONTIMOUT = -1024;
    public static final ErrorValue ERR_WMAP_SESSIONTIMOUT = new ErrorValue(CODE_WMAP_SESSIONTIMOUT, WMAP_SESSIONTIMOUT);
    /**
     * The missing-certificate case of setFromWithCert, before decoding (-106) is tried.
     */
    public static final String NO_CERTIFICATE = "setFromWithCert: No certificate specified";
    public static final int CODE_NO_CERTIFICATE = -105;
    public static final ErrorValue ERR_NO_CERTIFICATE = new ErrorValue(CODE_NO_CERTIFICATE, NO_CERTIFICATE);
    /**
     * The empty-attachment case of getAttachmentSize.
     */
    public static final String EPTY_ATCH = "GetAttachmentSize: Attachment was empty";
    public static final int CODE_EPTY_ATCH = -482;
    public static final ErrorValue ERR_EPTY_ATCH = new ErrorValue(CODE_EPTY_ATCH, EPTY_ATCH);
    /**
     * The general invalid-ID code, apart from the per-operation INV_MSG_ID entries.
     */
    public static final String INVALID_MSGID = "Invalid Message ID";
    public static final int CODE_INVALID_MSGID = -1001;
    public static final ErrorValue ERR_INVALID_MSGID = new ErrorValue(CODE_INVALID_MSGID, INVALID_MSGID);
    /**
     * The first of the two getTo codes.
     */
    public static final String INV_MSG_ID18 = "getTo: Invalid MessageID";
    public static final int CODE_INV_MSG_ID18 = -341;
    public static final ErrorValue ERR_INV_MSG_ID18 = new ErrorValue(CODE_INV_MSG_ID18, INV_MSG_ID18);
    /**
     * The first code of releaseMessage's range.
     */
    public static final String INV_MSG_ID4 = "releaseMessage: Invalid MessageID";
    public static final int CODE_INV_MSG_ID4 = -451;
    public static final ErrorValue ERR_INV_MSG_ID4 = new ErrorValue(CODE_INV_MSG_ID4, INV_MSG_ID4);
    /**
     * The invalid-value half of the content-type pair.
     */
    public static final String INV_CNT_TYPE = "setcontenttype: Invalid content type";
    public static final int CODE_INV_CNT_TYPE = -51;
    public static final ErrorValue ERR_INV_CNT_TYPE = new ErrorValue(CODE_INV_CNT_TYPE, INV_CNT_TYPE);
    /**
     * The empty-list case of removeAttachment, after -181.
     */
    public static final String NO_ATCHMENTS_FOUND3 = "removeAttachment: No attachments found";
    public static final int CODE_NO_ATCHMENTS_FOUND3 = -182;
    public static final ErrorValue ERR_NO_ATCHMENTS_FOUND3 = new ErrorValue(CODE_NO_ATCHMENTS_FOUND3, NO_ATCHMENTS_FOUND3);
    /**
     * getFrom uses -351 for an invalid ID and -352 here.
     */
    public static final String GET_FROM = "GetFrom: Exception encountered getting from";
    public static final int CODE_GET_FROM = -352;
    public static final ErrorValue ERR_GET_FROM = new ErrorValue(CODE_GET_FROM, GET_FROM);
    /**
     * The invalid-ID code opening addRecipient's range.
     */
    public static final String INV_MSG_ID29 = "addRecipient: Invalid MessageID";
    public static final int CODE_INV_MSG_ID29 = -191;
    public static final ErrorValue ERR_INV_MSG_ID29 = new ErrorValue(CODE_INV_MSG_ID29, INV_MSG_ID29);
    /**
     * The certificate validation catch-all of send, after -217.
     */
    public static final String GENERAL18 = "validateCertificates: Exception Encountered:";
    public static final int CODE_GENERAL18 = -218;
    public static final ErrorValue ERR_GENERAL18 = new ErrorValue(CODE_GENERAL18, GENERAL18);
    /**
     * The invalid-ID code opening getAttachmentSize's range.
     */
    public static final String INV_MSG_ID1 = "getAttachmentSize: Invalid MessageID";
    public static final int CODE_INV_MSG_ID1 = -481;
    public static final ErrorValue ERR_INV_MSG_ID1 = new ErrorValue(CODE_INV_MSG_ID1, INV_MSG_ID1);
    /**
     * Sits between -1020 (recipient certificate) and -1022 (webmail file size).
     */
    public static final String INVALID_VERIFY_OPTION =  "Invalid varification option";
    public static final int CODE_INVALID_VERIFY_OPTION = -1021;
    public static final ErrorValue ERR_INVALID_VERIFY_OPTION =
        new ErrorValue(CODE_INVALID_VERIFY_OPTION, INVALID_VERIFY_OPTION);
    /**
     * The highest-magnitude code of the getCert range.
     */
    public static final String EPTY_CERT_SRCH_FILTER1 = "GetCert: User Cert Search Filter empty";
    public static final int CODE_EPTY_CERT_SRCH_FILTER1 = -830;
    public static final ErrorValue ERR_EPTY_CERT_SRCH_FILTER1 = new ErrorValue(CODE_EPTY_CERT_SRCH_FILTER1, EPTY_CERT_SRCH_FILTER1);
    /**
     * Same text as INV_MSG_ID22 (-231).
     */
    public static final String INV_MSG_ID21 = "setForwardMessageID: Invalid MessageID";
    public static final int CODE_INV_MSG_ID21 = -232;
    public static final ErrorValue ERR_INV_MSG_ID21 = new ErrorValue(CODE_INV_MSG_ID21, INV_MSG_ID21);
    /**
     * The null case of SMTP setup. Apart from -1, this is the code closest to zero.
     */
    public static final String NULL_SMTP_SRVR = "SMTPServer was null";
    public static final int CODE_NULL_SMTP_SRVR = -2;
    public static final ErrorValue ERR_NULL_SMTP_SRVR = new ErrorValue(CODE_NULL_SMTP_SRVR, NULL_SMTP_SRVR);
    /**
     * Second code of the general band, after -1001.
     */
    public static final String INVALID_EMAILADDRESS = "Invalid Email Address";
    public static final int CODE_INVALID_EMAILADDRESS = -1002;
    public static final ErrorValue ERR_INVALID_EMAILADDRESS =
        new ErrorValue(CODE_INVALID_EMAILADDRESS, INVALID_EMAILADDRESS);
    /**
     * The connection-error read failure among -1006 to -1009.
     */
    public static final String READ_ERROR_IO =
        "Failed to read message; There was connection error";
    public static final int CODE_READ_ERROR_IO = -1008;
    public static final ErrorValue ERR_READ_ERROR_IO =
        new ErrorValue(CODE_READ_ERROR_IO, READ_ERROR_IO);

    /**
     * -8008 is the most negative code in this file and the only one in its band.
     */
    public static final String ENCODING_ERROR_IO =
        "Failed to read message; could not find Charset encoding";
    public static final int CODE_ENCODING_ERROR_IO = -8008;
    public static final ErrorValue ERR_ENCODING_ERROR_IO =
        new ErrorValue(CODE_ENCODING_ERROR_IO, ENCODING_ERROR_IO);
    /**
     * The single getSigningAlgorithm code, interleaved with the other algorithm getters' codes
     * from -445 to -450.
     */
    public static final String INV_MSG_ID6 = "getSigningAlgorithm: Invalid MessageID";
    public static final int CODE_INV_MSG_ID6 = -447;
    public static final ErrorValue ERR_INV_MSG_ID6 = new ErrorValue(CODE_INV_MSG_ID6, INV_MSG_ID6);
    /**
     * One of the "Not implemented" codes, between -5 and -9.
     */
    public static final String UNIMPLEMENTED3 = "getSignCertificates: Not implemented";
    public static final int CODE_UNIMPLEMENTED3 = -7;
    public static final ErrorValue ERR_UNIMPLEMENTED3 = new ErrorValue(CODE_UNIMPLEMENTED3, UNIMPLEMENTED3);
    /**
     * Same text as SMTP_SRVR_UNAVAIL1 (-220), but numbered inside the getCert range.
     */
    public static final String SMTP_SRVR_UNAVAIL = "SMTP server unavailable";
    public static final int CODE_SMTP_SRVR_UNAVAIL = -827;
    public static final ErrorValue ERR_SMTP_SRVR_UNAVAIL = new ErrorValue(CODE_SMTP_SRVR_UNAVAIL, SMTP_SRVR_UNAVAIL);
    /**
     * The setAttachments version of the missing-file check, paired with addAttachment's -165.
     */
    public static final String FILE_NON_EXISTENT2 = "SetAttachments: The specified file does not exist";
    public static final int CODE_FILE_NON_EXISTENT2 = -143;
    public static final ErrorValue ERR_FILE_NON_EXISTENT2 = new ErrorValue(CODE_FILE_NON_EXISTENT2, FILE_NON_EXISTENT2);
    /**
     * The recipient error of the general band, after -1002 for an invalid address.
     */
    public static final String INVALID_RECIPIENTS = "Invalid Recipients";
    public static final int CODE_INVALID_RECIPIENTS = -1003;
    public static final ErrorValue ERR_INVALID_RECIPIENTS =
        new ErrorValue(CODE_INVALID_RECIPIENTS, INVALID_RECIPIENTS);
    /**
     * The first code of the getCert range.
     */
    public static final String LDAP_SRCH_ID_EPTY = "getCert: LDAP server identifier empty";
    public static final int CODE_LDAP_SRCH_ID_EPTY = -821;
    public static final ErrorValue ERR_LDAP_SRCH_ID_EPTY = new ErrorValue(CODE_LDAP_SRCH_ID_EPTY, LDAP_SRCH_ID_EPTY);
    /**
     * The catch-all of releaseMessage.
     */
    public static final String GENERAL4 = "ReleaseMessage: Exception encountered";
    public static final int CODE_GENERAL4 = -453;
    public static final ErrorValue ERR_GENERAL4 = new ErrorValue(CODE_GENERAL4, GENERAL4);
    /**
     * The empty-address check of getCert, after -821.
     */
    public static final String EPTY_EMAIL_ID = "GetCert: Email address identifier empty";
    public static final int CODE_EPTY_EMAIL_ID = -822;
    public static final ErrorValue ERR_EPTY_EMAIL_ID = new ErrorValue(CODE_EPTY_EMAIL_ID, EPTY_EMAIL_ID);
    /**
     * The first code of the send band.
     */
    public static final String INV_MSG_ID23 = "send: Invalid MessageID";
    public static final int CODE_INV_MSG_ID23 = -211;
    public static final ErrorValue ERR_INV_MSG_ID23 = new ErrorValue(CODE_INV_MSG_ID23, INV_MSG_ID23);
    /**
     * The missing-data code of getAttachments.
     */
    public static final String MSG_DATA_NOT_FOUND4 = "getAttachments: Message data not found";
    public static final int CODE_MSG_DATA_NOT_FOUND4 = -152;
    public static final ErrorValue ERR_MSG_DATA_NOT_FOUND4 = new ErrorValue(CODE_MSG_DATA_NOT_FOUND4, MSG_DATA_NOT_FOUND4);
    /**
     * The first of the LDAP configuration value errors in the general band.
     */
    public static final String LDAP_CFG_PW = "Failed to decode LDAP password";
    public static final int CODE_LDAP_CFG_PW = -1029;
    public static final ErrorValue ERR_LDAP_CFG_PW = new ErrorValue(CODE_LDAP_CFG_PW, LDAP_CFG_PW);
    /**
     * The exception code of getEncodingAlgorithm.
     */
    public static final String GENERAL6 = "getEncodingAlgorithm: Exception encountered";
    public static final int CODE_GENERAL6 = -448;
    public static final ErrorValue ERR_GENERAL6 = new ErrorValue(CODE_GENERAL6, GENERAL6);
    /**
     * The exception code of isMessageSigned.
     */
    public static final String GENERAL13 = "isMessageSigned: Exception encountered";
    public static final int CODE_GENERAL13 = -382;
    public static final ErrorValue ERR_GENERAL13 = new ErrorValue(CODE_GENERAL13, GENERAL13);

    /**
     * Last of the attachment data codes -5201 to -5203.
     */
    public static final String FILE_ALREADY_ATTACHED =
        "File already in attachment list";
    public static final int CODE_FILE_ALREADY_ATTACHED = -5203;
    public static final ErrorValue ERR_FILE_ALREADY_ATTACHED =
        new ErrorValue(CODE_FILE_ALREADY_ATTACHED, FILE_ALREADY_ATTACHED);
    /**
     * The missing-data check of send, after -214.
     */
    public static final String MSG_DATA_NOT_FOUND2 = "send: Message data not found";
    public static final int CODE_MSG_DATA_NOT_FOUND2 = -215;
    public static final ErrorValue ERR_MSG_DATA_NOT_FOUND2 = new ErrorValue(CODE_MSG_DATA_NOT_FOUND2, MSG_DATA_NOT_FOUND2);
    /**
     * The output-stream step of addAttachment's file copy.
     */
    public static final String OPEN_OUTPUTSTREAM = "AddAttachment: Failed to open OutputStream";
    public static final int CODE_OPEN_OUTPUTSTREAM = -168;
    public static final ErrorValue ERR_OPEN_OUTPUTSTREAM = new ErrorValue(CODE_OPEN_OUTPUTSTREAM, OPEN_OUTPUTSTREAM);
    /**
     * The first of the two getFrom codes.
     */
    public static final String INV_MSG_ID16 = "getFrom: Invalid MessageID";
    public static final int CODE_INV_MSG_ID16 = -351;
    public static final ErrorValue ERR_INV_MSG_ID16 = new ErrorValue(CODE_INV_MSG_ID16, INV_MSG_ID16);
    /**
     * The invalid-value half of the encoding pair.
     */
    public static final String INV_ENCODING_ALG = "setEncodeAlgorithm: Invalid encoding algorithm";
    public static final int CODE_INV_ENCODING_ALG = -41;
    public static final ErrorValue ERR_INV_ENCODING_ALG = new ErrorValue(CODE_INV_ENCODING_ALG, INV_ENCODING_ALG);
    /**
     * The empty SMTP server check of send, between -211 and -214.
     */
    public static final String SMTP_SERVER_EPTY = "send: SMTP Server empty";
    public static final int CODE_SMTP_SERVER_EPTY = -213;
    public static final ErrorValue ERR_SMTP_SERVER_EPTY = new ErrorValue(CODE_SMTP_SERVER_EPTY, SMTP_SERVER_EPTY);
    /**
     * getAttachmentList's empty result code.
     */
    public static final String NO_ATCHMENTS_FOUND2 = "getAttachmentList: No attachments found";
    public static final int CODE_NO_ATCHMENTS_FOUND2 = -313;
    public static final ErrorValue ERR_NO_ATCHMENTS_FOUND2 = new ErrorValue(CODE_NO_ATCHMENTS_FOUND2, NO_ATCHMENTS_FOUND2);
    /**
     * The exception half of isSignatureVerified.
     */
    public static final String GENERAL11 = "isSignatureVerified: Exception encountered";
    public static final int CODE_GENERAL11 = -402;
    public static final ErrorValue ERR_GENERAL11 = new ErrorValue(CODE_GENERAL11, GENERAL11);
    /**
     * The first of the general band's read failures.
     */
    public static final String READ_ERROR_URL = "Failed to read message; The URL was invalid";
    public static final int CODE_READ_ERROR_URL = -1006;
    public static final ErrorValue ERR_READ_ERROR_URL = new ErrorValue(CODE_READ_ERROR_URL, READ_ERROR_URL);
    /**
     * The invalid-type code of addRecipient.
     */
    public static final String INV_RECP_TYPE2 = "addRecipient: Invalid recipient type";
    public static final int CODE_INV_RECP_TYPE2 = -193;
    public static final ErrorValue ERR_INV_RECP_TYPE2 = new ErrorValue(CODE_INV_RECP_TYPE2, INV_RECP_TYPE2);
    /**
     * The + joins two literals, so the whole value is still a compile-time constant formed when
     * the class is compiled. The join leaves two spaces after the first sentence.
     */
    public static final String ACCESS_PVT_KEY = "SetMessageData: Access to user private key failed."
        + "  Either CAC not available or user";
    public static final int CODE_ACCESS_PVT_KEY = -307;
    public static final ErrorValue ERR_ACCESS_PVT_KEY = new ErrorValue(CODE_ACCESS_PVT_KEY, ACCESS_PVT_KEY);
    /**
     * One of the "Not implemented" codes, between -3 and -7.
     */
    public static final String UNIMPLEMENTED2 = "getCertificateProvider: Not implemented";
    public static final int CODE_UNIMPLEMENTED2 = -5;
    public static final ErrorValue ERR_UNIMPLEMENTED2 = new ErrorValue(CODE_UNIMPLEMENTED2, UNIMPLEMENTED2);
    /**
     * The password-prompt case of send, at -223.
     */
    public static final String SMTP_AUTH_FAIL =
        "send: User did not enter the SMTP authentication password, which was required";
    public static final int CODE_SMTP_AUTH_FAIL = -223;
    public static final ErrorValue ERR_SMTP_AUTH_FAIL = new ErrorValue(CODE_SMTP_AUTH_FAIL, SMTP_AUTH_FAIL);
    /**
     * The record-update code that closes addAttachment's range.
     */
    public static final String FAIL_REC_UPD3 = "addAttachment: Failed to update message record";
    public static final int CODE_FAIL_REC_UPD3 = -170;
    public static final ErrorValue ERR_FAIL_REC_UPD3 = new ErrorValue(CODE_FAIL_REC_UPD3, FAIL_REC_UPD3);
    /**
     * The middle code of GetCertificateFromLDAP's range.
     */
    public static final String EPTY_CERT_LDAPSRVR_VECTOR = "GetCertificateFromLDAP: CertLdapServer vector was empty";
    public static final int CODE_EPTY_CERT_LDAPSRVR_VECTOR = -802;
    public static final ErrorValue ERR_EPTY_CERT_LDAPSRVR_VECTOR = new ErrorValue(CODE_EPTY_CERT_LDAPSRVR_VECTOR, EPTY_CERT_LDAPSRVR_VECTOR);

    /**
     * Being nested in an interface makes it a static class, so it is created without any outer
     * instance. It does not override equals or hashCode, so two ErrorValue objects with the same
     * code and text are still unequal and only compare equal by identity. Comparing m_iCode is the
     * way to match by number.
     */
    public class ErrorValue {

	/**
	 * Every value assigned in this file is negative, from -1 down to -8008.
	 */
	public int m_iCode;

	/**
	 * Holds the text exactly as given to the constructor; for ERR_ entries this is the matching
	 * message constant.
	 */
	public String m_sError;

	/**
	 * Stores both arguments without checking them, so a null or empty text is kept as it is.
	 */
	public ErrorValue(int iCode, String sText) {

	    m_iCode = iCode;
	    m_sError = sText;
	}
    }

}
