package com.sun.messaging.smime.applet.message;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents a header field.
 * A header field takes the following form: <br>
 * Name: Field; attribute1=value; attribute2=value...
 *  
 */

public class HeaderField {
	
	protected String field = null;
	protected String value = null;
	protected Hashtable attributes = null;
	
	/* Possible enclosure terminator */
	protected static Hashtable terminators = new Hashtable();
	
	static {
		terminators.put(new Character('{'), new Character('}'));
		terminators.put(new Character('('), new Character(')'));
		terminators.put(new Character('\"'), new Character('\"'));		
		terminators.put(new Character('['), new Character(']'));
		terminators.put(new Character('<'), new Character('>'));
	}
	
	/**
	 * Creates a default header field.
	 */
	public HeaderField() {
	}
	
	/**
	 * Creates a new header field with the specfied 
	 * name value pair
	 * 
	 * @param field name the header field
	 * @param value value the header
	 */
	public HeaderField(String field, String value) {
		this.field = field.trim();
		this.value = value.trim();
	}
	
	/**
	 * Creates a new header field instance from a String.
	 *
	 * @param headerLine the string representation of this header field
	 */
	public HeaderField(String headerLine) throws MimeHeaderException {
		int iPos = 0;
		String line = headerLine.trim();
		
		// The first token, up to the colon, is the field name; a line with no colon makes the
		// whole line the name.
		Object []tmp = HeaderField.token(line, ':', iPos);		
		
		// A line made only of ignored characters, or starting with the colon, gives a null token.
		if(tmp[0] == null)
			throw new MimeHeaderException("Header field name could not be read in \'" + headerLine + "\'.");
		
		field = ((String)tmp[0]).trim();
		
		iPos = ((Integer)tmp[1]).intValue();

		// Only Content-Type and Content-Disposition carry attributes; any other field, such as
		// the subject, keeps its whole text with its semicolons, comments and quotes.
		if(!field.equalsIgnoreCase("Content-Type") && !field.equalsIgnoreCase("Content-Disposition"))
		{
			value = line.substring(iPos).trim();
			return;
		}

		tmp = HeaderField.token(line, ';', iPos);
		
		if(tmp == null)
			throw new MimeHeaderException("Header line is null!");
		
		if(tmp.length < 2)
			throw new MimeHeaderException("Invalid Header Field!");
		
		if(tmp[1] == null)
			throw new MimeHeaderException("Invalid Header Field!");
		
		// An empty value is allowed and becomes "".
		if(tmp[0] == null)
			value = "";
		else
		    value = ((String)tmp[0]).trim();
		
		if(value == null)
			throw new MimeHeaderException("Header field value could not be read in \'" + headerLine + "\'.");
		
		iPos = ((Integer)tmp[1]).intValue();
		String attr = null;
		// Each segment after the first semicolon is parsed as a name=value attribute; a segment
		// with no equals sign is dropped.
		while(iPos < line.length())
		{
			tmp = HeaderField.token(line, ';', iPos);
			attr = (String)tmp[0];			
			if(attr == null)
				break;
			iPos = ((Integer)tmp[1]).intValue();
			addAttribute(attr);
		}
		
	}
	
	/**
	 * Reads text from pos up to the delimiter, keeping quoted strings,
	 * skipping comments and unescaping backslashes.
	 *
	 * @return the token (or null if empty) and the position after the delimiter
	 */
	protected static Object[] token(String text, char delimiter, int pos) throws MimeHeaderException {
		StringBuffer sb = new StringBuffer();
		boolean bDone = false;
		int iEnd = -1;
		int i;		
		for(i = pos; i < text.length(); i++)
		{
			if(text.charAt(i) != delimiter)
			{
				switch(text.charAt(i))
				{
					case '\"':					
						// Quoted text is copied with its quotes and may contain the delimiter; a
						// missing closing quote raises MimeHeaderException.
						iEnd = text.indexOf(getTerminator(text.charAt(i)), i + 1);
						if(iEnd > 0)
						{
							sb.append(text.substring(i, iEnd + 1));
							i = iEnd;
						}
						else
				    		throw new MimeHeaderException("Unclosed quote in header!");
					break;
					case '\\':
						// A trailing backslash is kept as it is.
						sb.append(i + 1 < text.length() ? text.charAt(++i) : '\\');
					break;
					case '{':
					case '(':
						// Brace or parenthesis sections are skipped as comments. Nesting is not
						// tracked, and an unclosed opener is simply dropped.
						iEnd = text.indexOf(getTerminator(text.charAt(i)), i + 1);
						if(iEnd > 0)
							i = iEnd;							
					break;
					default:
				    	sb.append(text.charAt(i));
				}
			}
			else
			{
				bDone = true;
				// The returned position is one past the delimiter, or the text length if no
				// delimiter was found.
				i++;
				break;
			}
		}
		
		if(sb.length() > 0)
		{			
			Object []ret = {sb.toString(), new Integer(i)}; 
			return ret;
		}
		else
		{
			Object []ret = {null, new Integer(i)}; 
			return ret;
		}
	}
	
	protected void addAttribute(String attribute) throws MimeHeaderException {
		int iPos = 0;
		String attrName = null;
		String attrValue = null;
		
		Object []tmp = HeaderField.token(attribute, '=', iPos);
		if(tmp == null)
			return;
		
		if(tmp.length < 2)			
			return;
		
		if(tmp[0] == null)
			return;
		
		if(tmp[1] == null)
			return;
		
		attrName = ((String)tmp[0]).trim();
		
		if(attrName == null)
			throw new MimeHeaderException("Attribute name could not be read in \'" + attribute + "\'.");
		
		iPos = ((Integer)tmp[1]).intValue();

		tmp = HeaderField.token(attribute, ';', iPos);
		
		if(tmp == null)
			return;
		
		if(tmp.length < 2)
			return;
		
		if(tmp[0] == null)
			return;
		
		if(tmp[1] == null)
			return;
		
		attrValue = ((String)tmp[0]).trim();
		
		if(attrValue == null)
			throw new MimeHeaderException("Attribute value could not be read in \'" + attribute + "\'.");
		
		iPos = ((Integer)tmp[1]).intValue();
	    
		addAttribute(attrName, attrValue);
	}
	
	/**
	 * Adds an attribute to the field.
	 *
	 * @param name name of attribute to add
	 * @param value attibute value
	 */
	public void addAttribute(String name, String value) throws MimeHeaderException {
		
		if(attributes == null)
			attributes = new Hashtable();
		
		// Attribute names are lower-cased and a repeated name overwrites the earlier value.
		attributes.put(name.toLowerCase().trim(), value.trim());
						
	}
	
	/**
	 * Searches the field's attributes for a key
	 * matching name.
	 *
	 * @param name the name being searched for
	 * @return the value associated with name
	 */
	public String getAttribute(String name) {
		if(attributes == null)
			return null;
		else
		    return removeTerm((String)attributes.get(name.toLowerCase()));
	}
	
	/**
	 * Returns the name of this field.
	 * 
	 * @return this field's name
	 */
	public String getFieldName() {
		return field;
	}
	
	/**
	 * Returns the value of this field.
	 * 
	 * @return this field's value
	 */
	public String getFieldValue() {
		return value;
	}
	
	/**
	 * Sets the name of this field
	 * 
	 * @param name the value to set the field name to.
	 */
	public void setFieldName(String name) {
		field = name.trim().toLowerCase();
	}
	
	/**
	 * Sets the value of this field.
	 *
	 * @param text the value to set the field value to.
	 */
	public void setFieldValue(String text) {
		value = text.trim();
	}
	
	/**
	 * Returns a String representation of this field.
	 * 
	 * @return String representation of this field.
	 */
	public String toString() {
		
		StringBuffer sb  = new StringBuffer();
		sb.append(getFieldName() + ": " + getFieldValue());
		
		if (attributes != null)
		{
			// Attributes are written in Hashtable order and keep their stored quotes.
			Enumeration e = attributes.keys();
			while(e.hasMoreElements()) {
				String attrName = (String)e.nextElement();
				String attrValue = (String)attributes.get(attrName);
				sb.append(";" + attrName + "=" + attrValue);
			}
		}
		
		return sb.toString();
	    
	}
	
	protected static char getTerminator(char c)  {
		return ((Character)terminators.get(new Character(c))).charValue();
	}
	
	/**
	 * Strips enclosing characters such as quotes or brackets from a value.
	 */
	protected String removeTerm(String text) {
		if(text == null || text.length() == 0)
			return text;
		
		text.trim();
		
		Character term = null;
		char start = text.charAt(0);
		if ((term = (Character)terminators.get(new Character(start))) != null)
			if(text.lastIndexOf(term.charValue()) == text.length() - 1)
				return text.substring(1, text.length() - 1);
		
		return text;
	}
}
