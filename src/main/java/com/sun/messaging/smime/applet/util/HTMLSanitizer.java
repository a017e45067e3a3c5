/*
 * Cleans untrusted HTML with an OWASP policy built from a fixed default whitelist and blacklist
 * plus extra lists and flags supplied at runtime. All state is static, so every instance shares
 * one policy. The three list setters and setAllowURLInStyle store their value and then call init,
 * which rebuilds the whole policy from scratch, while setEnabled builds it only when enabling with
 * none built yet. init applies styling first, then whitelist entries, then the data: URL limits,
 * then blacklist entries, then the style URL flag, and finally freezes the builder into the shared
 * factory that sanitize uses.
 */
package com.sun.messaging.smime.applet.util;

import com.google.common.collect.ImmutableSet;
import com.sun.messaging.smime.applet.AppletLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.owasp.html.AttributePolicy;
import org.owasp.html.CssSchema;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

public class HTMLSanitizer {
	/**
	 * Replaced wholesale by each init and null until the first build; setEnabled(true) triggers
	 * that build when it is null, so sanitize reads it only after enabling.
	 */
	private static PolicyFactory htmlPolicy;
	/**
	 * Extra CSS properties joined with the library default in every styling branch of init, so
	 * float and display survive even when the configured CSS list is rejected.
	 */
	private static final CssSchema ADDITIONAL_DEFAULT_CSS = CssSchema.withProperties(
			ImmutableSet.of("float", "display"));
	/**
	 * Returns null, which tells the library to drop the attribute, when the trimmed value starts
	 * with data: in any letter case; for example ' DATA:text/html,x' is dropped while 'cid:part1'
	 * is returned unchanged.
	 */
	private static final AttributePolicy NO_DATA_URL = new AttributePolicy() {
		public String apply(String elementName, String attributeName, String value) {
			// regionMatches with ignoreCase compares only the first five characters and returns
			// false for a value shorter than five, so such values are kept.
			return value.trim().regionMatches(true, 0, "data:", 0, 5) ? null : value;
		}
	};

	/**
	 * Reads only static fields, so the result does not depend on which instance is used.
	 */
	public String sanitize(String untrustedHTML) {
		if (enabled) {
			return htmlPolicy.sanitize(untrustedHTML);
		} else {
			// While disabled the markup passes through unchanged, with no escaping at all.
			return untrustedHTML;
		}
		
	}

	// Builds the policy from the default and additional lists. Entries are mapped onto
	// allowElements and allowAttributes:
	// attr@element allows the attribute (the part before @) only on the element (the part after @)
	// If a single word is present, it means allow the attribute globally [for all the elements]
	// If @ is at the begining then it means allow the element which is after @
	//
	// An entry ending with ':' allows that URL protocol
	public static synchronized void init()  {
		
		// Entries follow the formats described above; alt, @form, @base and formaction also appear
		// in the default blacklist, which is applied after this list.
		String[] defaultWhiteListData = {"@a"
				,"@abbr"
				,"@acronym"
				,"@address"
				,"@area"
				,"@article"
				,"@aside"
				,"@audio"
				,"@b"
				,"@base"
				,"@basefont"
				,"@bdi"
				,"@bdo"
				,"@big"
				,"@blockquote"
				,"@body"
				,"@br"
				,"@button"
				,"@canvas"
				,"@caption"
				,"@center"
				,"@cite"
				,"@code"
				,"@col"
				,"@colgroup"
				,"@datalist"
				,"@dd"
				,"@del"
				,"@details"
				,"@dfn"
				,"@dir"
				,"@div"
				,"@dl"
				,"@dt"
				,"@em"
				,"@fieldset"
				,"@figcaption"
				,"@figure"
				,"@font"
				,"@footer"
				,"@form"
				,"@frame"
				,"@frameset"
				,"@h1"
				,"@h2"
				,"@h3"
				,"@h4"
				,"@h5"
				,"@h6"
				,"@head"
				,"@header"
				,"@hr"
				,"@html"
				,"@i"
				,"@iframe"
				,"@img"
				,"@input"
				,"@ins"
				,"@kbd"
				,"@keygen"
				,"@label"
				,"@legend"
				,"@li"
				,"@main"
				,"@map"
				,"@mark"
				,"@menu"
				,"@menuitem"
				,"@meta"
				,"@meter"
				,"@nav"
				,"@noframes"
				,"@noscript"
				,"@ol"
				,"@optgroup"
				,"@option"
				,"@output"
				,"@p"
				,"@param"
				,"@pre"
				,"@progress"
				,"@q"
				,"@rp"
				,"@rt"
				,"@ruby"
				,"@s"
				,"@samp"
				,"@section"
				,"@select"
				,"@small"
				,"@source"
				,"@span"
				,"@strike"
				,"@strong"
				,"@style"
				,"@sub"
				,"@summary"
				,"@sup"
				,"@table"
				,"@tbody"
				,"@td"
				,"@textarea"
				,"@tfoot"
				,"@th"
				,"@thead"
				,"@time"
				,"@title"
				,"@tr"
				,"@track"
				,"@tt"
				,"@u"
				,"@ul"
				,"@var"
				,"@video"
				,"@wbr"
				,"attribute"
				,"accesskey"
				,"class"
				,"contenteditable"
				,"contextmenu"
				,"data-*"
				,"dir"
				,"draggable"
				,"dropzone"
				,"hidden"
				,"id"
				,"lang"
				,"name"
				,"spellcheck"
				,"style"
				,"tabindex"
				,"title"
				,"translate"
				,"charset@a"
				,"coords@a"
				,"download@a"
				,"href@a"
				,"hreflang@a"
				,"media@a"
				,"rel@a"
				,"rev@a"
				,"shape@a"
				,"target@a"
				,"type@a"
				,"alt@area"
				,"coords@area"
				,"download@area"
				,"href@area"
				,"hreflang@area"
				,"media@area"
				,"nohref@area"
				,"rel@area"
				,"shape@area"
				,"target@area"
				,"type@area"
				,"autoplay@audio"
				,"controls@audio"
				,"loop@audio"
				,"muted@audio"
				,"preload@audio"
				,"src@audio"
				,"href@base"
				,"target@base"
				,"color@font"
				,"face@font"
				,"size@font"
				,"dir@bdo"
				,"cite@blockquote"
				,"alink@body"
				,"background@body"
				,"bgcolor@body"
				,"link@body"
				,"text@body"
				,"vlink@body"
				,"disabled@button"
				,"type@button"
				,"value@button"
				,"height@canvas"
				,"width@canvas"
				,"align@caption"
				,"align@col"
				,"char@col"
				,"charoff@col"
				,"span@col"
				,"valign@col"
				,"width@col"
				,"align@colgroup"
				,"char@colgroup"
				,"charoff@colgroup"
				,"span@colgroup"
				,"valign@colgroup"
				,"width@colgroup"
				,"cite@del"
				,"datetime@del"
				,"open@details"
				,"compact@dir"
				,"align@div"
				,"disabled@fieldset"
				,"form@fieldset"
				,"name@fieldset"
				,"color@font"
				,"face@font"
				,"size@font"
				,"accept@form"
				,"accept-charset@form"
				,"action@form"
				,"autocomplete@form"
				,"enctype@form"
				,"method@form"
				,"novalidate@form"
				,"target"
				,"frameborder@frame"
				,"longdesc@frame"
				,"marginheight@frame"
				,"marginwidth@frame"
				,"name@frame"
				,"noresize@frame"
				,"scrolling@frame"
				,"src@frame"
				,"cols@frameset"
				,"rows@frameset"
				,"align@h1"
				,"align@h2"
				,"align@h3"
				,"align@h4"
				,"align@h5"
				,"align@h6"
				,"profile@head"
				,"align@hr"
				,"noshade@hr"
				,"size@hr"
				,"width@hr"
				,"manifest@html"
				,"xmlns@html"
				,"align@iframe"
				,"frameborder@iframe"
				,"height@iframe"
				,"longdesc@iframe"
				,"marginheight@iframe"
				,"marginwidth@iframe"
				,"name@iframe"
				,"sandbox@iframe"
				,"scrolling@iframe"
				,"src@iframe"
				,"width@iframe"
				,"align@img"
				,"alt@img"
				,"border@img"
				,"crossorigin@img"
				,"height@img"
				,"hspace@img"
				,"ismap@img"
				,"longdesc@img"
				,"src@img"
				,"usemap@img"
				,"vspace@img"
				,"width@img"
				,"accept@input"
				,"align@input"
				,"alt@input"
				,"autocomplete@input"
				,"autofocus@input"
				,"checked@input"
				,"disabled@input"
				,"form@input"
				,"formaction@input"
				,"formenctype@input"
				,"formmethod@input"
				,"formnovalidate@input"
				,"formtarget@input"
				,"height@input"
				,"list@input"
				,"max@input"
				,"maxlength@input"
				,"min@input"
				,"multiple@input"
				,"name@input"
				,"pattern@input"
				,"placeholder@input"
				,"readonly@input"
				,"required@input"
				,"size@input"
				,"src@input"
				,"step@input"
				,"type@input"
				,"value@input"
				,"width@input"
				,"cite@ins"
				,"datetime@ins"
				,"autofocus@keygen"
				,"challenge@keygen"
				,"disabled@keygen"
				,"form@keygen"
				,"keytype@keygen"
				,"name@keygen"
				,"for@label"
				,"form@label"
				,"align@legend"
				,"type@li"
				,"value@li"
				,"name@map"
				,"label@menu"
				,"type@menu"
				,"checked@menuitem"
				,"command@menuitem"
				,"default@menuitem"
				,"disabled@menuitem"
				,"icon@menuitem"
				,"label@menuitem"
				,"radiogroup@menuitem"
				,"type@menuitem"
				,"charset@meta"
				,"content@meta"
				,"scheme@meta"
				,"form@meter"
				,"high@meter"
				,"low@meter"
				,"max@meter"
				,"min@meter"
				,"optimum@meter"
				,"value@meter"
				,"alink@noframes"
				,"background@noframes"
				,"bgcolor@noframes"
				,"link@noframes"
				,"text@noframes"
				,"vlink@noframes"
				,"align@object"
				,"archive@object"
				,"border@object"
				,"classid@object"
				,"codebase@object"
				,"codetype@object"
				,"data@object"
				,"declare@object"
				,"form@object"
				,"height@object"
				,"hspace@object"
				,"name@object"
				,"standby@object"
				,"type@object"
				,"usemap@object"
				,"vspace@object"
				,"width@object"
				,"compact@ol"
				,"reversed@ol"
				,"start@ol"
				,"type@ol"
				,"disabled@optgroup"
				,"label@optgroup"
				,"disabled@option"
				,"label@option"
				,"selected@option"
				,"value@option"
				,"for@output"
				,"form@output"
				,"name@output"
				,"align@p"
				,"name@param"
				,"type@param"
				,"value@param"
				,"valuetype@param"
				,"width@pre"
				,"max@progress"
				,"value@progress"
				,"cite@q"
				,"autofocus@select"
				,"disabled@select"
				,"form@select"
				,"multiple@select"
				,"name@select"
				,"required@select"
				,"size@select"
				,"media@source"
				,"src@source"
				,"type@source"
				,"media@style"
				,"scoped@style"
				,"type@style"
				,"align@"
				,"bgcolor@table"
				,"border@table"
				,"cellpadding@table"
				,"cellspacing@table"
				,"frame@table"
				,"rules@table"
				,"sortable@table"
				,"summary@table"
				,"width@table"
				,"align@tbody"
				,"char@tbody"
				,"charoff@tbody"
				,"valign@tbody"
				,"abbr@td"
				,"align@td"
				,"axis@td"
				,"bgcolor@td"
				,"char@td"
				,"charoff@td"
				,"colspan@td"
				,"headers@td"
				,"height@td"
				,"nowrap@td"
				,"rowspan@td"
				,"scope@td"
				,"valign@td"
				,"width@td"
				,"autofocus@textarea"
				,"cols@textarea"
				,"disabled@textarea"
				,"form@textarea"
				,"maxlength@textarea"
				,"name@textarea"
				,"placeholder@textarea"
				,"readonly@textarea"
				,"required@textarea"
				,"rows@textarea"
				,"wrap@textarea"
				,"align@tfoot"
				,"char@tfoot"
				,"charoff@tfoot"
				,"valign@tfoot"
				,"abbr@th"
				,"align@th"
				,"axis@th"
				,"bgcolor@th"
				,"char@th"
				,"charoff@th"
				,"colspan@th"
				,"headers@th"
				,"height@th"
				,"nowrap@th"
				,"rowspan@th"
				,"scope@th"
				,"sorted@th"
				,"valign@th"
				,"width@th"
				,"align@thead"
				,"char@thead"
				,"charoff@thead"
				,"valign@thead"
				,"datetime@time"
				,"align@tr"
				,"bgcolor@tr"
				,"char@tr"
				,"charoff@tr"
				,"valign@tr"
				,"default@track"
				,"kind@track"
				,"label@track"
				,"src@track"
				,"srclang@track"
				,"compact@ul"
				,"type@ul"
				,"autoplay@video"
				,"controls@video"
				,"height@video"
				,"loop@video"
				,"muted@video"
				,"poster@video"
				,"preload@video"
				,"src@video"
				,"width@video"
				,"xmlns"
			    ,"signature@br"
			    ,"xmlns:v@html"
				,"xmlns:o@html"
				,"xmlns:w@html"
				,"xmlns:m@html"
				};
		
		// Get the additional elements
		ArrayList<String> whiteList = new ArrayList<String>(Arrays.asList(defaultWhiteListData));
		// Configured entries are appended after the defaults and parsed by the same loop below;
		// the setters split them on commas without trimming, so an entry such as ' id' keeps its
		// leading space.
		whiteList.addAll(addlWhitelist);
		
		AppletLogger.log("HTML Sanitizer's configured additional whitelist: " + addlWhitelist);
		
		// Every init starts from a fresh builder, so entries removed from a configured list since
		// the last build no longer apply.
		HtmlPolicyBuilder htmlPolicyBuilder = null;

		//Starting with allowing standard protocols
		htmlPolicyBuilder =
				new HtmlPolicyBuilder()
				.allowCommonBlockElements()
				.allowStandardUrlProtocols()
				.allowCommonInlineFormattingElements() //Add the common in line
				.allowUrlProtocols("cid", "data");
		
		AppletLogger.log("HTML Sanitizer's configured additional css whitelist: " + addlCssWhitelist);

		// With a configured CSS list the schema is the default properties, float and display, and
		// the listed names; if building it throws IllegalArgumentException, which the log treats
		// as an unsupported property name, the catch retries without the listed names.
		if (!addlCssWhitelist.isEmpty()) {
			try{
				// Let's add the additional whitelist to this schema
				CssSchema cssSchemaAddlCssWhiteList = CssSchema.withProperties(addlCssWhitelist);
				htmlPolicyBuilder.allowStyling(CssSchema.union(CssSchema.DEFAULT, ADDITIONAL_DEFAULT_CSS, cssSchemaAddlCssWhiteList));

			} catch (IllegalArgumentException ex) {
				AppletLogger.log("Error while allowing addition CSS one of the property is not supported: " + ex.getMessage(), ex);
				try {
					// The fallback drops every configured CSS name, not only the rejected one: in
					// a list of two names where only the second is rejected, the first is lost as
					// well.
					htmlPolicyBuilder.allowStyling(CssSchema.union(CssSchema.DEFAULT, ADDITIONAL_DEFAULT_CSS));
					AppletLogger.log("Allowing only default CSS properties");
				} catch (IllegalArgumentException illegalArg) {
					// If even the default union throws, styling is never enabled on the builder
					// and the method continues without it.
					AppletLogger.log("Error while allowing default CSS, one of the property is not supported: " + illegalArg.getMessage(), illegalArg);
				}
			}
		} else {
			try {
				// Add the default css schema which would contain float and display as well
				htmlPolicyBuilder.allowStyling(CssSchema.union(CssSchema.DEFAULT, ADDITIONAL_DEFAULT_CSS));
			} catch (IllegalArgumentException ex) {
				AppletLogger.log("Error while allowing default css, one of the property is not supported:" + ex.getMessage(), ex);
			}
		}
		
		AppletLogger.log("HTML Sanitizer - Preparing whitelist");

		// The order of tests matters: only an entry ending in a colon is a protocol, so 'ftp:'
		// allows the ftp protocol, while 'xmlns:v@html' has a colon that is not at the end and is
		// parsed as attribute xmlns:v on html.
		for (String dataPair:whiteList) {

			// Just allow the protocol;
			if (dataPair.endsWith(AppConstants.HTML_SANITIZER_PROTOCOL_TERMINATOR)) {

				// This is used for protocol and not for elements
				htmlPolicyBuilder.allowUrlProtocols(dataPair.substring(0,dataPair.length()-1));

			} else if (!dataPair.contains(AppConstants.HTML_SANITIZER_ATTRIBUTE_SEPARATOR)) {
				// Global attributes
				htmlPolicyBuilder.allowAttributes(dataPair).globally();	 
			} else {
				// indexOf finds the first @, so for 'href@a' the index is 4, giving attribute href
				// on element a; everything after the first @ is taken whole as the element name.
				int index = dataPair.indexOf(AppConstants.HTML_SANITIZER_ATTRIBUTE_SEPARATOR);
					if (index == 0) {
						// '@video' has index 0 and allows the element video.
						htmlPolicyBuilder.allowElements(dataPair.substring(1));	 
					// else allow the attribute only on the elements
					} else {
						htmlPolicyBuilder.allowAttributes(dataPair.substring(0,index)).onElements(dataPair.substring(index+1));	 
					}
					 
				}
			}


		// data: URLs are kept for embedded images, but not where they open a document
		htmlPolicyBuilder.allowAttributes("src").matching(NO_DATA_URL).onElements("iframe", "frame");
		// Registered after the whitelist loop, these two calls add the data: check to the plain
		// src and href entries for these four elements; img src gets no such check.
		htmlPolicyBuilder.allowAttributes("href").matching(NO_DATA_URL).onElements("a", "area");

		// Prepare the blacklist
		AppletLogger.log("HTML Sanitizer - Preparing blacklist");

		//By default alt is blacklist and this is in the default whitelist as well.
		//Forms, form actions and base would send input or links of the page elsewhere.
		String[] defaultBlackListData = {
				"alt"
				,"script"
				,"t:set"
				,"@form"
				,"@base"
				,"formaction"};

		// Do the same parsing for the blacklist
		ArrayList<String> blackList = new ArrayList<String>(Arrays.asList(defaultBlackListData));
		// The blacklist loop runs after the whitelist loop, so an entry named in both, such as
		// @form, ends up disallowed.
		blackList.addAll(addlBlacklist);
		
		AppletLogger.log("HTML Sanitizer's configured additional blacklist: " + addlBlacklist);

		
		// Same parsing as the whitelist loop with each allow call replaced by its disallow
		// counterpart: 'x:' disallows a protocol, a bare word an attribute everywhere, '@x' an
		// element and 'a@x' an attribute on one element.
		for (String dataPair:blackList) {
			// Just disallow the protocol
			if (dataPair.endsWith(AppConstants.HTML_SANITIZER_PROTOCOL_TERMINATOR)) {
				// This is used for protocols and not for elements
				htmlPolicyBuilder.disallowUrlProtocols(dataPair.substring(0,dataPair.length()-1));

			} else if (!dataPair.contains(AppConstants.HTML_SANITIZER_ATTRIBUTE_SEPARATOR)) {
				// Global attributes
				htmlPolicyBuilder.disallowAttributes(dataPair).globally();;
			} else {
				// As in the whitelist loop, only the first @ splits attribute from element.
				int index = dataPair.indexOf(AppConstants.HTML_SANITIZER_ATTRIBUTE_SEPARATOR);
				// @ at the start names an element to disallow
				if (index == 0) {
					htmlPolicyBuilder.disallowElements(dataPair.substring(1));
				} else {
					// else disallow the attribute only on the elements
					htmlPolicyBuilder.disallowAttributes(dataPair.substring(0,index)).onElements(dataPair.substring(index+1));	 
				}
			}
		}
		
		AppletLogger.log("HTML Sanitizer: allowUrlInStyle is " + allowUrlInStyle);
		if (allowUrlInStyle) {
			// Only when the flag is set are URLs inside CSS kept; the identity policy passes each
			// URL through as given.
			htmlPolicyBuilder.allowUrlsInStyles(AttributePolicy.IDENTITY_ATTRIBUTE_POLICY);
		}
		
		// Freezes the builder; the new factory replaces the shared one, and sanitize calls made
		// afterwards use it.
		htmlPolicy = htmlPolicyBuilder.toFactory();
	}
	
	/**
	 * Enabling builds the policy only when none exists yet, so an existing one is reused;
	 * disabling keeps the built policy, which is used again on the next enable.
	 */
	public static void setEnabled(boolean enable) {
		enabled = enable;
		
		
		if (enabled) {
			if (htmlPolicy == null) {
				init();
			}

		}
		
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * A null list clears the extra entries; otherwise the value is split on commas with no
	 * trimming, so 'a, b' yields 'a' and ' b'. The policy is rebuilt at once, even while disabled,
	 * and each setter call costs a full rebuild.
	 */
	public static void setAdditionalWhitelist(String list) {
		if (list != null) {
			addlWhitelist = new ArrayList<String>(Arrays.asList(list.split(AppConstants.HTML_SANITIZER_TOKEN_SEPARATOR)));
		} else {
			addlWhitelist = Collections.emptyList();
		}
		init();
	}
	
	/**
	 * Splits the same way as the whitelist setter; these entries are applied after every whitelist
	 * allowance.
	 */
	public static void setAdditionalBlacklist(String list) {
		if (list != null) {
			addlBlacklist = new ArrayList<String>(Arrays.asList(list.split(AppConstants.HTML_SANITIZER_TOKEN_SEPARATOR)));
		} else {
			addlBlacklist = Collections.emptyList();
		}
		init();
	}

	/**
	 * Splits the same way; the names must be CSS properties the library accepts, or init falls
	 * back to the default schema.
	 */
	public static void setAdditionalCssWhitelist(String list) {
		if (list != null) {
			addlCssWhitelist = new ArrayList<String>(Arrays.asList(list.split(AppConstants.HTML_SANITIZER_TOKEN_SEPARATOR)));
		} else {
			addlCssWhitelist = Collections.emptyList();
		}
		init();
	}
	
	/**
	 * Stores the flag and rebuilds, so a change takes effect on the next sanitize call.
	 */
	public static void setAllowURLInStyle(boolean allowUrl) {
		allowUrlInStyle = allowUrl;
		init();
	}

	/**
	 * Defaults are disabled, no extra lists and no URLs in styles; these initializers run when the
	 * class loads, before any method can call init.
	 */
	private static boolean enabled = false;
	private static List<String> addlWhitelist = Collections.emptyList();
	private static List<String> addlBlacklist = Collections.emptyList();
	private static List<String> addlCssWhitelist = Collections.emptyList();
	
	private static boolean allowUrlInStyle = false;
}
