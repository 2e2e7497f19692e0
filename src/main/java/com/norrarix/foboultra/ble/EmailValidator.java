package com.norrarix.foboultra.ble;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailValidator {
   /**
    * Needs at least two word characters before @ and a final label of 2 to 4 characters. A null
    * email throws.
    */
   public static boolean isValidEmail(String email) {
      String exp = "^\\w[\\w\\+\\.-]*\\w@([\\w-]+\\.)+\\w{2,4}$";
      Pattern p = Pattern.compile(exp, Pattern.CASE_INSENSITIVE);
      Matcher m = p.matcher(email);
      return m.matches();
   }
}
