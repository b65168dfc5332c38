/*
 * Validates form input with Android's built-in patterns: each method returns false for null or
 * empty text, otherwise whether the whole string matches.
 */
package org.fenvavia.imsdroid.Utils;

import android.text.TextUtils;
import android.util.Patterns;

public class FormValidationUtils {
	
	public static boolean isValidEmail(String p_email) {
	
		if(!TextUtils.isEmpty(p_email))
			return Patterns.EMAIL_ADDRESS.matcher(p_email).matches();
	 
		return false;
		
	}

	 

	public static boolean isValidPhoneNumber(String p_phoneNumber) {
		
		if(!TextUtils.isEmpty(p_phoneNumber))
		      return Patterns.PHONE.matcher(p_phoneNumber).matches();
		 
		return false;
		
	}

}
