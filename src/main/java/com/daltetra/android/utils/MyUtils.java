/*
 * Static helpers that format strings (location, comma-joined lists, decimals, two-digit numbers,
 * device name) and validate text, coordinates and email addresses. They also scale every TextView
 * in a view tree by a ratio chosen from the text size stored through PreferencesUtils. The date
 * formatters are public static instances shared by all callers.
 */
package com.daltetra.android.utils;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyUtils {
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat sdf_today = new SimpleDateFormat("HH:mm");

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Country gets a ", " only when it is non-empty, and Region is appended whenever it is
     * non-null, so ("A", "B") gives "A, B", ("A", null) gives "A, " and (null, "B") gives "B".
     */
    public static String GetLocationString(String Country, String Region) {
        String string = "";

        if (Country != null && Country.length() > 0)
            string += Country + ", ";

        if (Region != null)
            string += Region;

        return string;
    }

    /**
     * Joins the elements with ", ", so {"a", "b"} becomes "a, b"; a null or empty array gives "".
     * Elements that themselves contain ", " will not split back the same way in getDBString.
     */
    public static String createDBString(String[] stringArray) {
        String stringBuilder = "";

        if (stringArray != null) {
            for (int i = 0; i < stringArray.length; i++) {
                if (i == 0)
                    stringBuilder = stringArray[i];
                else
                    stringBuilder += ", " + stringArray[i];
            }
        }

        return stringBuilder;
    }

    /**
     * Splits on ", ", the separator createDBString uses; an empty string yields a one-element
     * array holding "", not an empty array.
     */
    public static String[] getDBString(String DBString) {
        String[] stringArray = new String[]{};

        if (DBString != null) {
            stringArray = DBString.split(", ");
        }

        return stringArray;
    }

    /**
     * Always shows 2 to 6 fraction digits and at least one integer digit, using the default
     * locale's symbols and grouping: 3 gives "3.00", 0.1234567 rounds to "0.123457".
     */
    public static String getDecimalString(double number) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(6);
        df.setMinimumFractionDigits(2);
        df.setMinimumIntegerDigits(1);
        df.setDecimalSeparatorAlwaysShown(true);
        return df.format(number);
    }

    public static boolean validateText(String text) {
        // trim drops leading and trailing whitespace, so "   " counts as empty and returns false.
        if (text == null || text.trim().length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Both ranges are inclusive, so exactly 90 and -180 are accepted.
     */
    public static boolean ValidateCoordinate(double lat, double lon) {
        if (lat < -90.0 || lat > 90.0
                || lon < -180 || lon > 180) {
            return false;
        }
        return true;
    }

    public static boolean ValidateEmailFormat(String email) {
        // matches() requires the whole string to fit: 1 to 256 allowed characters, an @, a domain
        // label, then at least one dot-separated label.
        Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(email);
        return matcher.matches();
    }

    public static String changeSingleDigit(int digit) {
        // Pads one-digit values, so 7 becomes "07" while 12 stays "12".
        if (digit < 10) {
            return "0" + digit;
        }
        return digit + "";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix test; when the model already starts with the manufacturer, the
        // manufacturer is not repeated.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and leaves the rest unchanged; null or empty input
     * gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    // text size setting: 0 = small, 1 = medium, 2 = large
    public static float fixTextSize(View rootView, int activityView) {
        // Maps the stored index to a ratio: 0 gives 0.8, 1 gives 1.0, 2 gives 1.2, and any other
        // value keeps 0.8. Sizes are multiplied, so calling this twice on the same tree compounds,
        // for example 0.8 × 0.8 = 0.64.
        PreferencesUtils preferencesUtils = new PreferencesUtils(rootView.getContext());
        float ratio = 0.8f;
        switch (preferencesUtils.getTextSizeFromSharedPreferences(activityView)){
            case 0:
                ratio = 0.8f;
                break;
            case 1:
                ratio = 1.0f;
                break;
            case 2:
                ratio = 1.2f;
                break;
        }
        fixTextSizeRecursive(rootView,ratio);
        return ratio;
    }

    /**
     * Recurses into ViewGroups and scales only leaf views that are TextViews. Any other leaf
     * throws a ClassCastException on the cast, which is swallowed, so that view is skipped.
     */
    private static void fixTextSizeRecursive(View view, float ratio){
        ViewGroup viewGroup = null;
        try{
            viewGroup = (ViewGroup)view;
        }catch (Exception e){
        }
        if(viewGroup != null){
            if(viewGroup.getChildCount() > 0){
                for (int i=0;i<viewGroup.getChildCount();i++){
                    fixTextSizeRecursive(viewGroup.getChildAt(i),ratio);
                }
            }
        }else{
            try{
                TextView textView = (TextView)view;
                // getTextSize is in pixels, so setting it back in COMPLEX_UNIT_PX keeps units
                // consistent; 40 px × 1.2 gives 48 px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * ratio);
            }catch (Exception e){
            }
        }
    }


}
