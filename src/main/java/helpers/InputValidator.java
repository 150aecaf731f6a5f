package helpers;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Format checks for the login screen's input. The boolean argument says whether the value is
 * required: a required value that is empty fails; an optional empty value passes. The EditText
 * variants also put an error on the field when the check fails.
 */
public final class InputValidator {

    private static final Pattern HN_ACCOUNT = Pattern.compile("^HN\\d{8}$", Pattern.CASE_INSENSITIVE);
    private static final Pattern MOBILE = Pattern.compile("^09\\d{8}$");
    private static final Pattern LANDLINE = Pattern.compile("^0[2-8]\\d{7,8}$");
    private static final Pattern ID_FORMAT = Pattern.compile("^[A-Z][1289]\\d{8}$", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAX_ID = Pattern.compile("^\\d{8}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    private static final Pattern ACCOUNT = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._\\-]*$");

    /** Letters of the national ID in the order of their check values 10 to 35. */
    private static final String ID_LETTERS = "ABCDEFGHJKLMNPQRSTUVXYWZIO";

    private InputValidator() {
    }

    /** HiNet account: "HN" and 8 digits. */
    public static boolean isHnAccount(String value, boolean required) {
        if (isEmpty(value)) return !required;
        return HN_ACCOUNT.matcher(value.trim()).matches();
    }

    /** A device number: a mobile number, a landline number with area code, or a HiNet account. */
    public static boolean isDeviceNumber(String value, boolean required) {
        if (isEmpty(value)) return !required;
        String v = value.trim();
        return MOBILE.matcher(v).matches() || LANDLINE.matcher(v).matches() || HN_ACCOUNT.matcher(v).matches();
    }

    /** Member account: an e-mail address or an account name of letters, digits, '.', '_' and '-'. */
    public static boolean isMemberAccount(EditText field, boolean required) {
        String v = text(field);
        boolean ok = v.isEmpty() ? !required : (EMAIL.matcher(v).matches() || ACCOUNT.matcher(v).matches());
        return mark(field, ok);
    }

    /** National ID shape: a letter, 1/2 (or 8/9 for residents) and 8 digits; no check digit test. */
    public static boolean isIdFormat(String value, boolean required) {
        if (isEmpty(value)) return !required;
        return ID_FORMAT.matcher(value.trim()).matches();
    }

    /** Mobile phone number: 09 and 8 digits. */
    public static boolean isPhoneNumber(EditText field, boolean required) {
        String v = text(field);
        boolean ok = v.isEmpty() ? !required : MOBILE.matcher(v).matches();
        return mark(field, ok);
    }

    /** National ID number with a valid check digit. */
    public static boolean isIdNumber(EditText field, boolean required) {
        String v = text(field).toUpperCase();
        boolean ok;
        if (v.isEmpty()) {
            ok = !required;
        } else if (!ID_FORMAT.matcher(v).matches()) {
            ok = false;
        } else {
            int n = ID_LETTERS.indexOf(v.charAt(0)) + 10;
            int sum = n / 10 + (n % 10) * 9;
            for (int i = 1; i <= 8; i++) {
                sum += (v.charAt(i) - '0') * (9 - i);
            }
            sum += v.charAt(9) - '0';
            ok = sum % 10 == 0;
        }
        return mark(field, ok);
    }

    /** Business tax id (8 digits) with a valid check: weights 1,2,1,2,1,2,4,1, digit sums, divisible by 5. */
    public static boolean isTaxId(EditText field, boolean required) {
        String v = text(field);
        boolean ok;
        if (v.isEmpty()) {
            ok = !required;
        } else if (!TAX_ID.matcher(v).matches()) {
            ok = false;
        } else {
            int[] weights = {1, 2, 1, 2, 1, 2, 4, 1};
            int sum = 0;
            for (int i = 0; i < 8; i++) {
                int p = (v.charAt(i) - '0') * weights[i];
                sum += p / 10 + p % 10;
            }
            // With 7 in the seventh place, 7*4=28 gives 10, which may count as 1 or as 0.
            ok = sum % 5 == 0 || (v.charAt(6) == '7' && (sum + 1) % 5 == 0);
        }
        return mark(field, ok);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String text(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    private static boolean mark(EditText field, boolean ok) {
        field.setError(ok ? null : "格式錯誤");
        return ok;
    }
}
