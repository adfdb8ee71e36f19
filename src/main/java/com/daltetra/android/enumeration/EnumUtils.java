/*
 * Maps numeric codes for observation trust, plumage, bird condition and circumstance to localized
 * display strings and back, and picks an indicator drawable from a trust code and a direction
 * code. Each category is held as two parallel arrays filled in the constructor: a key array of
 * codes in display order, and a value array whose entry at the same index is that code's label.
 * The String methods turn a code into its label, the Key methods turn a list position into a code,
 * and the Tag methods turn a code back into its position. A static table, filled once when the
 * class loads, holds the indicator drawables by trust level and direction.
 */
package com.daltetra.android.enumeration;

import android.content.Context;
import android.util.Log;

import com.daltetra.android.R;
import com.daltetra.android.utils.PreferencesUtils;

public class EnumUtils {
    /**
     * Log tag used by the Key methods when a position falls outside the key array.
     */
    private final String TAG = "EnumUtils";

    /**
     * Row indexes into indicatorId, one per colour of indicator.
     */
    public static final int TRUST_GREEN = 0;
    public static final int TRUST_YELLOW = 1;
    public static final int TRUST_RED = 2;
    /**
     * Column indexes into indicatorId: column 0 holds the dot and columns 1 to 8 hold arrows,
     * going clockwise from north.
     */
    public static final int CIRC_CIRC = 0;
    public static final int DIR_N = 1;
    public static final int DIR_NE = 2;
    public static final int DIR_E = 3;
    public static final int DIR_SE = 4;
    public static final int DIR_S = 5;
    public static final int DIR_SW = 6;
    public static final int DIR_W = 7;
    public static final int DIR_NW = 8;

    /**
     * Indexed as indicatorId[trust row][direction column], giving 3 rows by 9 columns of drawable
     * resource ids; getIndicatorId reads it.
     */
    public static int[][] indicatorId;

    static {
        // The two sizes are the row count (three trust colours) and the column count (dot plus
        // eight arrows).
        int[] imgIdLength = {3,9};
        indicatorId = new int[imgIdLength[0]][imgIdLength[1]];
        indicatorId[TRUST_GREEN][0] = R.drawable.dot_g;
        indicatorId[TRUST_GREEN][1] = R.drawable.arrow_g_n;
        indicatorId[TRUST_GREEN][2] = R.drawable.arrow_g_ne;
        indicatorId[TRUST_GREEN][3] = R.drawable.arrow_g_e;
        indicatorId[TRUST_GREEN][4] = R.drawable.arrow_g_se;
        indicatorId[TRUST_GREEN][5] = R.drawable.arrow_g_s;
        indicatorId[TRUST_GREEN][6] = R.drawable.arrow_g_sw;
        indicatorId[TRUST_GREEN][7] = R.drawable.arrow_g_w;
        indicatorId[TRUST_GREEN][8] = R.drawable.arrow_g_nw;

        indicatorId[TRUST_YELLOW][0] = R.drawable.dot_y;
        indicatorId[TRUST_YELLOW][1] = R.drawable.arrow_y_n;
        indicatorId[TRUST_YELLOW][2] = R.drawable.arrow_y_ne;
        indicatorId[TRUST_YELLOW][3] = R.drawable.arrow_y_e;
        indicatorId[TRUST_YELLOW][4] = R.drawable.arrow_y_se;
        indicatorId[TRUST_YELLOW][5] = R.drawable.arrow_y_s;
        indicatorId[TRUST_YELLOW][6] = R.drawable.arrow_y_sw;
        indicatorId[TRUST_YELLOW][7] = R.drawable.arrow_y_w;
        indicatorId[TRUST_YELLOW][8] = R.drawable.arrow_y_nw;

        indicatorId[TRUST_RED][0] = R.drawable.dot_r;
        indicatorId[TRUST_RED][1] = R.drawable.arrow_r_n;
        indicatorId[TRUST_RED][2] = R.drawable.arrow_r_ne;
        indicatorId[TRUST_RED][3] = R.drawable.arrow_r_e;
        indicatorId[TRUST_RED][4] = R.drawable.arrow_r_se;
        indicatorId[TRUST_RED][5] = R.drawable.arrow_r_s;
        indicatorId[TRUST_RED][6] = R.drawable.arrow_r_sw;
        indicatorId[TRUST_RED][7] = R.drawable.arrow_r_w;
        indicatorId[TRUST_RED][8] = R.drawable.arrow_r_nw;
    }

    private PreferencesUtils pUtil;
    private Context context;
    /**
     * Parallel to trustValues: trustValues[i] is the label for trustKeys[i], so both arrays must
     * keep the same length and order.
     */
    public int[] trustKeys;
    public String[] trustValues;
    public int[] circumstanceKeys;
    public String[] circumstanceValues;
    public int[] costumeKeys;
    public String[] costumeValues;
    public int[] conditionKeys;
    public String[] conditionValues;
    public String[] quantityValues;

    public EnumUtils(Context cntx){
        context = cntx;
        pUtil = new PreferencesUtils(cntx);
        // Keys follow display order rather than numeric order, so a code is not its own index; for
        // example, key 0 sits at index 5 and key 1 at index 0.
        trustKeys = new int[]{1, 3, 2, 5, 6, 0, 4, 7, 8};
        trustValues = new String[] {
                cntx.getResources().getString(R.string.UnderObservationConfirmed),
                cntx.getResources().getString(R.string.SpeciesIdUnconfirmedObservation),
                cntx.getResources().getString(R.string.SecondaryData),
                cntx.getResources().getString(R.string.SpeciesIdUncertainSecondary),
                cntx.getResources().getString(R.string.NonObserver),
                cntx.getResources().getString(R.string.NotApplicable),
                cntx.getResources().getString(R.string.ObserverNeedHelp),
                cntx.getResources().getString(R.string.ProbablyIncorrectId),
                cntx.getResources().getString(R.string.IncorrectId)
        };
        // Here each key equals its index, so codes 0 to 9 map to themselves as positions.
        costumeKeys = new int[]{0,1,2,3,4,5,6,7,8,9};
        costumeValues = new String[] {
                cntx.getResources().getString(R.string.NotApplicable), //0
                cntx.getResources().getString(R.string.MatureMale), //1
                cntx.getResources().getString(R.string.ImmatureMale), //2
                cntx.getResources().getString(R.string.BasicPlumage), //3
                cntx.getResources().getString(R.string.JuvenileBird), //4
                cntx.getResources().getString(R.string.Subadult), //5
                cntx.getResources().getString(R.string.SummerPlumage), //6
                cntx.getResources().getString(R.string.WinterPlumage), //7
                cntx.getResources().getString(R.string.DifferentSpeciesForm), //8
                cntx.getResources().getString(R.string.Adult) //9
        };
        // Condition codes are sparse and out of order; the trailing comment on each value gives
        // its key, for example position 4 holds key 12.
        conditionKeys = new int[]{0,17,18,15,12,2,19,13,3,16};
        conditionValues = new String[] {
                cntx.getResources().getString(R.string.NotApplicable), //0
                cntx.getResources().getString(R.string.ObservationSpot), //17
                cntx.getResources().getString(R.string.ParkingLot), //18
                cntx.getResources().getString(R.string.SensitiveSite), //15
                cntx.getResources().getString(R.string.BirdUnderObservation), //12
                cntx.getResources().getString(R.string.LeavingBird), //2
                cntx.getResources().getString(R.string.EscapedIndividual), //19
                cntx.getResources().getString(R.string.BirdInPoorCondition), //13
                cntx.getResources().getString(R.string.Dead), //3
                cntx.getResources().getString(R.string.FrequentPassing) //16
        };
        // Codes 11 to 18 are the passing directions N to NW, the same range that getIndicatorId
        // turns into arrow columns 1 to 8.
        circumstanceKeys = new int[]{1, 2, 6, 3, 5, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 9, 10};
        circumstanceValues = new String[] {
                cntx.getResources().getString(R.string.SeenStationary), //1
                cntx.getResources().getString(R.string.HeardStationary), //2
                cntx.getResources().getString(R.string.MobileStationary), //6
                cntx.getResources().getString(R.string.MarkedCaptured), //3
                cntx.getResources().getString(R.string.RareRecently), //5
                cntx.getResources().getString(R.string.FlewAwayInArea), //7
                cntx.getResources().getString(R.string.FlewAwayNotInArea), //8
                cntx.getResources().getString(R.string.PassingN), //11
                cntx.getResources().getString(R.string.PassingNE), //12
                cntx.getResources().getString(R.string.PassingE), //13
                cntx.getResources().getString(R.string.PassingSE), //14
                cntx.getResources().getString(R.string.PassingS), //15
                cntx.getResources().getString(R.string.PassingSW), //16
                cntx.getResources().getString(R.string.PassingW), //17
                cntx.getResources().getString(R.string.PassingNW), //18
                cntx.getResources().getString(R.string.SoughtNotYetFound), //9
                cntx.getResources().getString(R.string.SoughtNotFound) //10
        };

        // Index 0 holds the not-applicable label, and indexes 1 to 10 hold their own number as
        // text, so a position here is also the quantity.
        quantityValues = new String[11];
        quantityValues[0] = cntx.getResources().getString(R.string.NotApplicable);
        for (int i = 1; i < 11; ++i) {
            quantityValues[i] = (i) + "";
        }


    }
    //trust
    public String getTrustString(int key){
        // Key 0 gets a separate string when the stored language preference is "svenska", ignoring
        // case. The preference is read again on every call. Any other key, and key 0 in other
        // languages, falls through to the table lookup.
        if (key == 0 && pUtil.getActiveMobileLanguageFromSharedPreferences().equalsIgnoreCase("svenska")){
            return context.getResources().getString(R.string.SNotApplicable);
        }
        // Linear search of the parallel arrays; a key that is not found returns the NotApplicable
        // label.
        for (int i = 0; i < trustKeys.length; ++i){
            if (trustKeys[i] == key) return trustValues[i];
        }
        return (context.getResources().getString(R.string.NotApplicable));
    }

    /**
     * Position 0 gives key 1. A position outside 0 to 8, such as -1 or 9, throws
     * ArrayIndexOutOfBoundsException, which is caught and logged, and the position itself is
     * returned as the key.
     */
    public int getTrustKey(int position){
        try{
            return trustKeys[position];
        } catch (Exception e) {
            Log.d(TAG, "getTrustKey: " + e.toString());
            return position;
        }
    }
    /**
     * Inverse of getTrustKey: key 0 gives position 5. An unknown key also returns 0, the same
     * position as key 1, so callers cannot tell the two apart.
     */
    public int getTrustTag(int key){
        for(int i = 0; i<trustKeys.length; ++i){
            if (trustKeys[i] == key) return i;
        }
        return 0;
    }

    /**
     * Unknown keys return the NotApplicable label, which is also the label for key 0.
     */
    public String getCostumeString(int key){
        for (int i = 0; i < costumeKeys.length; ++i){
            if (costumeKeys[i] == key) return costumeValues[i];
        }
        return (context.getResources().getString(R.string.NotApplicable));
    }
    /**
     * Out-of-range positions are logged and returned unchanged; because keys equal positions here,
     * the result is the position in every case.
     */
    public int getCostumeKey(int position){
        try{
            return costumeKeys[position];
        } catch (Exception e) {
            Log.d(TAG, "getCostumeKey: " + e.toString());
            return position;
        }
    }
    public int getCostumeTag(int key){
        for(int i = 0; i<costumeKeys.length; ++i){
            if (costumeKeys[i] == key) return i;
        }
        return 0;
    }

    //bird condition
    public String getConditionString(int key){
        // Example: key 13 is found at index 7, which returns BirdInPoorCondition.
        for (int i = 0; i < conditionKeys.length; ++i){
            if (conditionKeys[i] == key) return conditionValues[i];
        }
        return (context.getResources().getString(R.string.NotApplicable));
    }
    /**
     * Example: position 8 gives key 3. Out-of-range positions are logged and returned as the key.
     */
    public int getConditionKey(int position){
        try{
            return conditionKeys[position];
        } catch (Exception e) {
            Log.d(TAG, "getConditionKey: " + e.toString());
            return position;
        }
    }
    /**
     * Example: key 16 returns position 9. A missing key returns 0, which is the position of key 0.
     */
    public int getConditionTag(int key){
    for(int i = 0; i<conditionKeys.length; ++i){
        if (conditionKeys[i] == key) return i;
    }
    return 0;
}

    //bird circumstance & behavior
    public String getCircumstanceString(int key){
        for (int i = 0; i < circumstanceKeys.length; ++i){
            if (circumstanceKeys[i] == key) return circumstanceValues[i];
        }
        // An unknown code returns the EnterCircumstance prompt rather than NotApplicable, so an
        // unset circumstance shows a request for input.
        return (context.getResources().getString(R.string.EnterCircumstance));
    }
    /**
     * Example: position 7 gives key 11, the north passing entry.
     */
    public int getCircumstanceKey(int position){
        try{
            return circumstanceKeys[position];
        } catch (Exception e) {
            Log.d(TAG, "getCircumstanceKey: " + e.toString());
            return position;
        }
    }
    /**
     * Unknown keys return 0, the position of key 1.
     */
    public int getCircumstanceTag(int key){
        for(int i = 0; i<circumstanceKeys.length; ++i){
            if (circumstanceKeys[i] == key) return i;
        }
        return 0;
    }


    /**
     * Codes 1 to 4 each name how a position was chosen; any other code returns an empty string.
     */
    public String getPositionSelectionString(int code){
        switch (code){
            case 1:
                return context.getResources().getString(R.string.CurrentPosition);
            case 2:
                return context.getResources().getString(R.string.ManualGPS);
            case 3:
                return context.getResources().getString(R.string.MapSelection);
            case 4:
                return context.getResources().getString(R.string.SiteSelection);
            default:
                return "";
        }
    }


    /**
     * The row is chosen first. Direction 10 or trust 7 and above gives red. Trust 1 gives green,
     * unless the direction is 7, 8 or 9. Every other case gives yellow. The column is
     * directionCode minus 10 for codes from 11 upward, and 0, the dot, otherwise. Example: trust 1
     * and direction 13 give row 0 and column 3, which is arrow_g_e. Trust 8 and direction 5 give
     * row 2 and column 0, which is dot_r.
     */
    public static int getIndicatorId(int trustCode, int directionCode){
        int trustNr = -1;
        int dirNr = -1;
        // Red takes priority, so a trust of 1 still gives red when the direction is 10.
        if(directionCode == 10 || trustCode >= 7)  trustNr = TRUST_RED;
        else if(trustCode == 1 && directionCode != 7 && directionCode != 8 && directionCode != 9) trustNr = TRUST_GREEN;
        else trustNr = TRUST_YELLOW;

        // Example: direction 14 minus 10 gives column 4, the south-east arrow.
        if(directionCode >= 11 && directionCode <= 19) dirNr = directionCode - 10;
        else  dirNr = 0;


        if (trustNr != -1 && dirNr != -1){
            return indicatorId[trustNr][dirNr];
        } else return R.drawable.ind_ua;
    }

    public enum PushNotificationType{Like, Comment};

}
