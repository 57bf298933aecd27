/*
 * Runs its checks in a fixed order: length, digits, province, birth date, then the check digit.
 * The first check that fails decides the message returned, so a number that is wrong in several
 * ways reports only the earliest of them. Callers compare the result with "correct" and show any
 * other text to the user.
 */
package com.drameVio.login;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Checks a mainland ID number: 18 digits whose last one is the ISO 7064 MOD 11-2 check digit
 * (0-9 or X), or the old 15 digits; a real province code and a real birth date not in the future.
 */
public class IdCardUtil {
    private static final List<String> provinces = Arrays.asList("11", "12", "13", "14", "15", "21", "22", "23",
            "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53",
            "54", "61", "62", "63", "64", "65", "71", "81", "82", "91");
    private static final int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String checkCodes = "10X98765432";

    /**
     * @return "correct" for a valid number, else the reason, to be shown to the user
     */
    public static String IdentityCardVerification(String idStr) {
        if (idStr == null || (idStr.length() != 15 && idStr.length() != 18)) {
            return "身份证号码长度应该为15位或18位";
        }
        // For 18 characters only the first 17 must be digits, which leaves the last one free to be
        // X; a 15-character number must be all digits.
        String digits = idStr.length() == 18 ? idStr.substring(0, 17) : idStr;
        if (!digits.matches("[0-9]+")) {
            return "身份证号码除最后一位外都应为数字";
        }
        if (!provinces.contains(idStr.substring(0, 2))) {
            return "身份证地区编码错误";
        }
        if (!realBirthDate(idStr)) {
            return "身份证出生日期无效";
        }
        if (idStr.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                // The digit check above makes charAt(i) - '0' a value from 0 to 9. Example: for
                // the tests' valid 18-digit number ending in 3, the weighted sum of the first 17
                // digits is 174, 174 % 11 is 9, and checkCodes.charAt(9) is '3'.
                sum += (idStr.charAt(i) - '0') * weights[i];
            }
            if (Character.toUpperCase(idStr.charAt(17)) != checkCodes.charAt(sum % 11)) {
                return "身份证校验码错误";
            }
        }
        return "correct";
    }

    /**
     * Whether the birth date in a number whose digits were checked is a real date, not in the future.
     */
    private static boolean realBirthDate(String idStr) {
        // A 15-digit number holds yyMMdd at positions 6 to 11, read as 19yy, so 900307 becomes
        // 19900307. Non-lenient parsing throws on days such as 30 February instead of rolling them
        // over, and the catch turns that into false.
        String birth = idStr.length() == 18 ? idStr.substring(6, 14) : "19" + idStr.substring(6, 12);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            return !format.parse(birth).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
