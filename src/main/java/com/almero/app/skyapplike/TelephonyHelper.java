/*
 * Reads the device's network operator, model, SIM state, line number and device ID once, and keeps
 * them in public static fields that other code reads directly. A fixed table, built on the first
 * initPhoneInfo call, maps standardized model names to a model code, provider number and model
 * level. The three lookup methods return 0 or an empty string until that call has run, because the
 * table is null before it. The provider is taken from the two-digit network code first and falls
 * back to the table's provider for the model. Small helpers compare full operator codes and strip
 * hyphens from phone numbers.
 */
package com.almero.app.skyapplike;

import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.StringTokenizer;

public final class TelephonyHelper
{
    private static final String TAG = "TelephonyHelper";

    /**
     * Set only at the end of initPhoneInfo; once it is true, later calls return at once, so the
     * fields keep the values read from the first TelephonyManager passed in.
     */
    public static boolean PHONE_INITIALIZED = false;
    /**
     * These defaults hold until initPhoneInfo runs. After that, PHONE_FULL_OPERATOR is the
     * operator string from the TelephonyManager and PHONE_OPERATOR holds its last two characters.
     */
    public static String PHONE_FULL_OPERATOR = "45005";
    public static String PHONE_OPERATOR = "02";
    public static int    PHONE_PROVIDER = TelephonyHelper.PROVIDER_NUM_SKT;
    /**
     * After initPhoneInfo this is 0 when the model is not in the table, since getModelProvider
     * returns 0 for unknown names.
     */
    public static int    PHONE_MODEL_PROVIDER = TelephonyHelper.PROVIDER_NUM_SKT;  //  Default value is PROVIDER_NUM_SKT.
    public static String MDN = "";
    public static String IMEI = "";
    public static String PHONE_MODEL = "IM";
    public static boolean PHONE_USIM = false;
    /**
     * 0 means the model was not found in hModelMap; otherwise it is one of the MODEL_LEVEL_
     * values.
     */
    public static int     PHONE_MODEL_LEVEL = 0;
    public static String  PHONE_MODEL_CODE = "";

    public static final int PROVIDER_NUM_KT = 1;
    public static final int PROVIDER_NUM_SKT = 2;
    public static final int PROVIDER_NUM_LGT = 3;

    public static final String COUNTRY_KOREA = "450";
    public static final String OPERATOR_SKT = "05";
    public static final String OPERATOR_KT = "02";
    public static final String OPERATOR_KT2 = "08";
    public static final String OPERATOR_LGU_PLUS = "06";

    public static int MODEL_LEVEL_SIRIUS = 1;
    public static int MODEL_LEVEL_IZAR   = 2;
    public static int MODEL_LEVEL_VEGA   = 3;
    public static int MODEL_LEVEL_MIRACH = 4;
    public static int MODEL_LEVEL_VEGA_X  = 5;
    public static int MODEL_LEVEL_MIRACH_A = 6;
    public static int MODEL_LEVEL_VEGA_RACER = 7;
    public static int MODEL_LEVEL_VEGA_4G = 8;
    public static int MODEL_LEVEL_VEGA_LTE = 9;

    /**
     * Null until the first initPhoneInfo call. Keys are full model names such as "IM-A760S", and
     * getStdModelName output must match them exactly, case included.
     */
    public static HashMap<String, PhoneModelItem> hModelMap = null;

    /**
     * Must be called with a TelephonyManager before the PHONE_ fields or the model lookups give
     * device values. The table is filled first because the model lookups below read it.
     */
    public static void initPhoneInfo(TelephonyManager tm)
    {
        if (!PHONE_INITIALIZED) {

            //  Sirius
            //  IM-A600S EF10S SKT
            //
            //  Izar
            //  IM-A630K SP33K KT
            //
            //  Vega
            //  IM-A650S EF12S SKT
            //
            //  Mirach
            //  IM-A690S EF13S SKT
            //  IM-A690L EF13L LGU+
            //
            //  VegaX
            //  IM-A710K EF18K KT
            //  IM-A720L EF18L LGU+
            //  IM-A725L EF19L LGU+
            //  IM-A730S EF30S SKT
            //
            //  MirachA
            //  IM-A740S EF31S SKT
            //  IM-A750K EF32K KT
            //
            //  Vega Racer
            //  IM-A760S EF33S SKT
            //  IM-A770K EF34K KT
            //  IM-A780L EF35L LGU+
            //  IM-T100K EFT100K KT
            //
            //  Vega 4G
            //  IM-A800S EF39S SKT
            //
            //  Vega LTE
            //  IM-A810S EF40S SKT
            //  IM-A810K EF40K KT
            //  IM-A820L EF65L LGU+
            //
            //  Vega Racer
            //  IM-A775C EF34C LGU+

            hModelMap = new HashMap<String, PhoneModelItem>();

            hModelMap.put("IM-A600S", new PhoneModelItem("IM-A600S", "EF10S", PROVIDER_NUM_SKT, MODEL_LEVEL_SIRIUS));
            hModelMap.put("IM-A630K", new PhoneModelItem("IM-A630K", "SP33K", PROVIDER_NUM_KT, MODEL_LEVEL_IZAR));
            hModelMap.put("IM-A650S", new PhoneModelItem("IM-A650S", "EF12S", PROVIDER_NUM_SKT, MODEL_LEVEL_VEGA));
            hModelMap.put("IM-A690S", new PhoneModelItem("IM-A690S", "EF13S", PROVIDER_NUM_SKT, MODEL_LEVEL_MIRACH));
            hModelMap.put("IM-A690L", new PhoneModelItem("IM-A690L", "EF13L", PROVIDER_NUM_LGT, MODEL_LEVEL_MIRACH));
            hModelMap.put("IM-A710K", new PhoneModelItem("IM-A710K", "EF18K", PROVIDER_NUM_KT, MODEL_LEVEL_VEGA_X));
            hModelMap.put("IM-A720L", new PhoneModelItem("IM-A720L", "EF18L", PROVIDER_NUM_LGT, MODEL_LEVEL_VEGA_X));
            hModelMap.put("IM-A725L", new PhoneModelItem("IM-A725L", "EF19L", PROVIDER_NUM_LGT, MODEL_LEVEL_VEGA_X));
            hModelMap.put("IM-A730S", new PhoneModelItem("IM-A730S", "EF30S", PROVIDER_NUM_SKT, MODEL_LEVEL_VEGA_X));
            hModelMap.put("IM-A740S", new PhoneModelItem("IM-A740S", "EF31S", PROVIDER_NUM_SKT, MODEL_LEVEL_MIRACH_A));
            hModelMap.put("IM-A750K", new PhoneModelItem("IM-A750K", "EF32K", PROVIDER_NUM_KT, MODEL_LEVEL_MIRACH_A));
            hModelMap.put("IM-A760S", new PhoneModelItem("IM-A760S", "EF33S", PROVIDER_NUM_SKT, MODEL_LEVEL_VEGA_RACER));
            hModelMap.put("IM-A770K", new PhoneModelItem("IM-A770K", "EF34K", PROVIDER_NUM_KT, MODEL_LEVEL_VEGA_RACER));
            hModelMap.put("IM-A780L", new PhoneModelItem("IM-A780L", "EF35L", PROVIDER_NUM_LGT, MODEL_LEVEL_VEGA_RACER));
            hModelMap.put("IM-T100K", new PhoneModelItem("IM-T100K", "EFT100K", PROVIDER_NUM_KT, MODEL_LEVEL_VEGA_RACER));
            hModelMap.put("IM-A800S", new PhoneModelItem("IM-A800S", "EF39S", PROVIDER_NUM_SKT, MODEL_LEVEL_VEGA_4G));
            hModelMap.put("IM-A810S", new PhoneModelItem("IM-A810S", "EF40S", PROVIDER_NUM_SKT, MODEL_LEVEL_VEGA_LTE));
            hModelMap.put("IM-A810K", new PhoneModelItem("IM-A810K", "EF40K", PROVIDER_NUM_KT, MODEL_LEVEL_VEGA_LTE));
            hModelMap.put("IM-A820L", new PhoneModelItem("IM-A820L", "EF65L", PROVIDER_NUM_LGT, MODEL_LEVEL_VEGA_LTE));
            hModelMap.put("IM-A775C", new PhoneModelItem("IM-775C", "EF34C", PROVIDER_NUM_LGT, MODEL_LEVEL_VEGA_RACER));
            
            //  Operator Information
            PHONE_FULL_OPERATOR = getNetworkOperator(tm);
            // A null or empty operator keeps the previous PHONE_OPERATOR, although
            // PHONE_FULL_OPERATOR is still overwritten; otherwise, for example, "45008" gives
            // "08".
            if (PHONE_FULL_OPERATOR != null && PHONE_FULL_OPERATOR.length() != 0)
                PHONE_OPERATOR = PHONE_FULL_OPERATOR.substring(PHONE_FULL_OPERATOR.length() - 2);

            //  Model Name
            PHONE_MODEL = Build.MODEL;

            //  USIM Checking
            PHONE_USIM = (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT);

            //  Model Level
            PHONE_MODEL_LEVEL = getModelLevel(getStdModelName(PHONE_MODEL));

            //  Model Provider
            PHONE_MODEL_PROVIDER = getModelProvider(getStdModelName(PHONE_MODEL));
            
            //  Model Code
            PHONE_MODEL_CODE = getModelCode(getStdModelName(PHONE_MODEL));

            //  Phone number (MDN)
            MDN = getMDN(tm);

            //  IMEI value
            IMEI = getDeviceId(tm);

            // The network code wins over the model: "08" gives PROVIDER_NUM_KT even on a model
            // listed with another provider. Only an unmatched code such as "11" takes
            // PHONE_MODEL_PROVIDER, which may be 0.
            if (PHONE_OPERATOR.equals(TelephonyHelper.OPERATOR_SKT))
                PHONE_PROVIDER = TelephonyHelper.PROVIDER_NUM_SKT;
            else if (PHONE_OPERATOR.equals(TelephonyHelper.OPERATOR_LGU_PLUS))
                PHONE_PROVIDER = TelephonyHelper.PROVIDER_NUM_LGT;
            else if (PHONE_OPERATOR.equals(TelephonyHelper.OPERATOR_KT) ||
                     PHONE_OPERATOR.equals(TelephonyHelper.OPERATOR_KT2))
                PHONE_PROVIDER = TelephonyHelper.PROVIDER_NUM_KT;
            else
                PHONE_PROVIDER = PHONE_MODEL_PROVIDER;

            // Set last, so a call that throws part way leaves the flag false and the next call
            // rebuilds everything.
            PHONE_INITIALIZED = true;
        }
    }

    /**
     * Drops anything before the first "IM", so "SKY IM-A760S" becomes "IM-A760S". A name without
     * "IM" (the search is case-sensitive) is returned unchanged, and a null name throws
     * NullPointerException.
     */
    public static String getStdModelName(String origin)
    {
        String retString = origin;
        int findIdx = origin.indexOf("IM");

        if (findIdx != -1)
            retString = origin.substring(findIdx);
       
        return retString;
    }
    
    /**
     * Returns 0 when the table is not built yet or the name is not a key; the name must already be
     * standardized.
     */
    public static int getModelLevel(String modelName)
    {
        int retLevel = 0;
        
        if (hModelMap != null) {
            
            PhoneModelItem modelInfo = hModelMap.get(modelName);
            
            if (modelInfo != null) {
                retLevel = modelInfo.getModelLevel();
            }
        }
        
        return retLevel;
    }

    /**
     * Same lookup as getModelLevel, giving a PROVIDER_NUM_ value or 0.
     */
    public static int getModelProvider(String modelName)
    {
        int retCode = 0;
        
        if (hModelMap != null) {
            
            PhoneModelItem modelInfo = hModelMap.get(modelName);
            
            if (modelInfo != null) {
                retCode = modelInfo.getProviderNum();
            }
        }
        
        return retCode;
    }

    /**
     * Same lookup, giving the model code, such as "EF33S" for "IM-A760S", or an empty string when
     * the model is unknown.
     */
    public static String getModelCode(String modelName)
    {
        String retCode = "";
        
        if (hModelMap != null) {
            
            PhoneModelItem modelInfo = hModelMap.get(modelName);
            
            if (modelInfo != null) {
                retCode = modelInfo.getModelCode();
            }
        }
        
        return retCode;
    }
    
    /**
     * Reflects the SIM state read once in initPhoneInfo; it is false until then.
     */
    public static boolean isSimAvailable()
    {
        return PHONE_USIM;
    }
    
    /**
     * Compares the whole country-plus-network code, unlike initPhoneInfo, which looks only at the
     * last two digits.
     */
    public static boolean isOperatorSKT(String operator)
    {
        if (operator != null && operator.equals("45005"))
            return true;
        else
            return false;
    }

    /**
     * Two network codes count as this operator, matching OPERATOR_KT and OPERATOR_KT2.
     */
    public static boolean isOperatorKT(String operator)
    {
        if (operator != null) {
            if (operator.equals("45002"))
                return true;
            else if (operator.equals("45008"))
                return true;
            else
                return false;
        }

        return false;
    }

    public static boolean isOperatorLGUPLUS(String operator)
    {
        if (operator != null && operator.equals("45006"))
            return true;
        else
            return false;
    }

    /**
     * StringTokenizer skips empty tokens, so leading, trailing and repeated hyphens all vanish.
     * For example, "010--12-34" gives "0101234", "---" gives an empty string, and null stays null.
     */
    public static String removeHyphen(String phone)
    {
        String tel = null;

        if (phone == null) {
            tel = null;
        } else {
            StringTokenizer st = new StringTokenizer(phone, "-");
            tel = "";
            while (st.hasMoreTokens()) {
                tel += st.nextToken();
            }
        }

        return tel;
    }

    /**
     * True when the manufacturer matches ignoring case, or when the upper-cased model starts with
     * "IM". Unlike getStdModelName, "IM" must be at the very start here.
     */
    public static boolean isSkyUserDevice()
    {
        if (Build.MANUFACTURER.equalsIgnoreCase("Almero") ||
            Build.MODEL.toUpperCase().startsWith("IM")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only when isOperatorKT accepts the network operator are the first three characters taken as
     * a country prefix and replaced by "0". For example, "+8210-1234-5678" becomes
     * "010-1234-5678", then "01012345678" after removeHyphen. Other numbers only lose their
     * hyphens, and null or empty is returned untouched.
     */
    public static String getMDN(TelephonyManager tm)
    {
        String tel = tm.getLine1Number();

        if (tel != null && tel.length() != 0) {
            if (isOperatorKT(getNetworkOperator(tm))) {
                tel = "0" + tel.substring( "+82".length());
            }
            return removeHyphen(tel);
        } else {
            return tel;
        }
    }

    public static String getDeviceId(TelephonyManager tm)
    {
        return tm.getDeviceId();
    }

    /**
     * Returns the country code plus the network code, such as "45005", where "450" is the country
     * part and "05" the network part that initPhoneInfo keeps.
     */
    public static String getNetworkOperator(TelephonyManager tm)
    {
        return tm.getNetworkOperator();
    }

    /**
     * Immutable record for one table entry; the level, provider and code getters are read through
     * key lookups in hModelMap.
     */
    public static class PhoneModelItem {
        private String mModelName;
        private String mModelCode;
        private int mProviderNum;
        private int mModelLevel;
        
        public PhoneModelItem(String modelName, String modelCode, int providerNum, int modelLevel)
        {
            mModelName = modelName;
            mModelCode = modelCode;
            mProviderNum = providerNum;
            mModelLevel = modelLevel;
        }

        public int getModelLevel()
        {
            return mModelLevel;
        }
        
        public int getProviderNum()
        {
            return mProviderNum;
        }

        public String getModelCode()
        {
            return mModelCode;
        }

        public String getModelName()
        {
            return mModelName;
        }
    }
}
