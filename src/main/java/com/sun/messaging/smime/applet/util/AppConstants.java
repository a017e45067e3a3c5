/*
 * Holds string constants: five setting names, and the comma, @ and colon separators that
 * HTMLSanitizer uses to split configured lists into entries and to parse each entry.
 */
package com.sun.messaging.smime.applet.util;

public interface AppConstants {
	public static final String HTML_SANITIZER_ENABLED = "HTMLSanitizerEnabled";
	public static final String ADDITIONAL_WHITELIST = "WhiteList";
	public static final String ADDITIONAL_BLACKLIST = "BlackList";
	public static final String ADDITIONAL_CSS_WHITELIST = "CSSWhiteList";
	public static final String ALLOW_URL_IN_STYLE = "AllowURLInStyle";
	
	public static final String HTML_SANITIZER_ATTRIBUTE_SEPARATOR
	= "@";

	public static final String HTML_SANITIZER_TOKEN_SEPARATOR
	= ",";
	
	public static final String HTML_SANITIZER_PROTOCOL_TERMINATOR
	= ":";
}
