/*
 * Checks IdentityCardVerification's result for valid 18- and 15-digit numbers and the message
 * chosen for each kind of invalid one.
 */
package com.drameVio.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdCardUtilTest {
    private static String check(String id) {
        return IdCardUtil.IdentityCardVerification(id);
    }

    @Test
    public void acceptsValidNumbers() {
        assertEquals("correct", check("110101199003071233"));
        assertEquals("correct", check("11010119900101119X"));
        // A lower-case x passes too, because the check digit is compared after toUpperCase.
        assertEquals("correct", check("11010119900101119x"));
        assertEquals("correct", check("110101900307123")); // old 15 digits, born 1990
    }

    @Test
    public void givesTheReasonForInvalidNumbers() {
        assertEquals("身份证号码长度应该为15位或18位", check(""));
        assertEquals("身份证号码长度应该为15位或18位", check("11010119900307123"));
        // An X anywhere but the last place of 18 characters, or anywhere in 15, fails the digit
        // check before any later check is tried.
        assertEquals("身份证号码除最后一位外都应为数字", check("1101011990030712X3"));
        assertEquals("身份证号码除最后一位外都应为数字", check("11010190030712X"));
        assertEquals("身份证校验码错误", check("110101199003071234"));
        assertEquals("身份证出生日期无效", check("110101199002301236")); // 30 February
        assertEquals("身份证出生日期无效", check("110101209901011239")); // in the future
        assertEquals("身份证地区编码错误", check("990101199003071237"));
    }
}
