/*
 * Checks two helpers of _global_function on fixed inputs: getOTP against a known token and against
 * a hand-built digit string, and md5 against a short input whose digest starts with a zero digit.
 */
package id.miroto.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobalFunctionTest {

    // the fixed token LoginVerification sends for the review number 080000000000
    private static final String REVIEW_TOKEN = "1032903633414136121200099883648176475691246321941055418204724474527810051571478061118331543566835415818032104646071953181150827595145041468705614786848130300935570641625671149635737554007186558671051034517294122797396556704331691782311352340215484472151301805572532116198450651623175389781221803493152047278633008166621069450055150238547897042146953721092406613946932146184491095109317598349123652118187213048804114652953793731500306459822832712709261551355815917179777172920433481931688248042005802533222164271799701614";

    @Test
    public void otpIsTheSumsOfTheTokensDigitPairsCutToFiveDigits() {
        assertEquals("11121", _global_function.getOTP(REVIEW_TOKEN));

        // All zeros, so only the positions set below add anything to the sums.
        char[] digits = new char[430];
        java.util.Arrays.fill(digits, '0');
        digits[219] = '9';
        digits[218] = '8'; // 17
        digits[89] = '1';
        digits[401] = '2'; // 3, and 2 + digit 12
        digits[12] = '5'; // 7
        digits[0] = '4'; // 0 + 0 + 4
        // "17" + "3" + "7" + "0" + "4" = "173704", cut to five digits
        assertEquals("17370", _global_function.getOTP(new String(digits)));
    }

    @Test
    public void md5KeepsTheLeadingZeroOfSmallBytes() {
        // The digest's first byte is 0x0c, and the expected text keeps it as "0c", where a
        // conversion that drops leading zeros would print just "c".
        assertEquals("0cc175b9c0f1b6a831c399e269772661", _global_function.md5("a"));
    }
}
