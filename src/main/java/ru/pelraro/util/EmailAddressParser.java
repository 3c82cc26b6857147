/*
 * Matches an optional quoted name, an angle-bracketed address and an optional trailing number. The
 * getters read groups from the last Matcher, so call parse first and use them only after it
 * returns true.
 */
package ru.pelraro.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "EmailRegext")
public class EmailAddressParser {
	
	private static final Log LOG = Log.forClass(EmailAddressParser.class);

	Matcher m;
	
	Pattern p = Pattern.compile(addressRegex); 
	/**
	 * Example: "Team" <box>, 3 gives name Team, email box and count 3; with no number the count
	 * group is empty.
	 */
	public final static String addressRegex="^\\s{0,}\\\"{0,1}(.*?)\\\"{0,1}\\s{0,}\\<(.*?)>\\,?\\s{0,}(\\d*)\\,?$";
	
    public boolean parse(CharSequence  val) {
    	boolean result=false;
    	try {
	    	    m= p.matcher(val); 
	    	    result = m.find();
	    	    m.groupCount();
    	} catch (Exception ex) {
    		result=false;
    	}
		return result;
	}
    
    public String getName()
    {
    	return m.group(1); //"name"
    }
    
    public String getEmail()
    {
    	return m.group(2); //"email"
    }
    
    public String getCount()
    {
    	return m.group(3); //"count"
    }

}
