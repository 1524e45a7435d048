/*
 * Classifies Android connections into one ranked enum and picks the best connected network by that
 * rank. getType maps a ConnectivityManager type onto NETWORK_TYPE, using the TelephonyManager
 * subtype as well for mobile connections. getNetworkInfo keeps the connected network whose mapped
 * constant has the highest ordinal.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {
    /**
     * Declaration order is the ranking used by getNetworkInfo: later constants win, so ETHERNET
     * beats WIFI and WIFI beats LTE. Each value equals the constant's ordinal, from 0 to 17.
     */
    public enum NETWORK_TYPE {
        NO_NETWORK(0),
        NETWORK_TYPE_UNKNOWN(1),
        IDEN(2),
        GPRS(3),
        EGDE(4),
        CDMA_1xRTT(5),
        CDMA_EVDO_0(6),
        CDMA_EVDO_A(7),
        CDMA_EVDO_B(8),
        UMTS(9),
        EHRPD(10),
        HSDPA(11),
        HSPA(12),
        HSPAP(13),
        HSUPA(14),
        LTE(15),
        WIFI(16),
        ETHERNET(17);

        private int value;

        NETWORK_TYPE(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    public static NETWORK_TYPE getType(int networkType, int networkSubtype) {
        // Wifi and ethernet are decided by type alone, whatever the subtype.
        if (networkType == ConnectivityManager.TYPE_WIFI)
        {
            return NETWORK_TYPE.WIFI;
        }
        if (networkType == ConnectivityManager.TYPE_ETHERNET){
            return NETWORK_TYPE.ETHERNET;
        }
        if (networkType==ConnectivityManager.TYPE_MOBILE) {
            switch (networkSubtype) {
                // Plain CDMA is reported as CDMA_1xRTT, so both subtypes get the same rank.
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return NETWORK_TYPE.CDMA_1xRTT;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return NETWORK_TYPE.CDMA_1xRTT;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return NETWORK_TYPE.EGDE;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return NETWORK_TYPE.CDMA_EVDO_0;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return NETWORK_TYPE.CDMA_EVDO_A;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return NETWORK_TYPE.GPRS;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return NETWORK_TYPE.HSDPA;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return NETWORK_TYPE.HSPA;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return NETWORK_TYPE.HSUPA;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return NETWORK_TYPE.UMTS;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return NETWORK_TYPE.EHRPD;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return NETWORK_TYPE.CDMA_EVDO_B;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NETWORK_TYPE.HSPAP;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NETWORK_TYPE.IDEN;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NETWORK_TYPE.LTE;
                // Mobile subtypes not listed here fall to NETWORK_TYPE_UNKNOWN, as does any other
                // connection type below. That constant ranks just above NO_NETWORK.
                default:
                    return NETWORK_TYPE.NETWORK_TYPE_UNKNOWN;
            }
        }
        return NETWORK_TYPE.NETWORK_TYPE_UNKNOWN;
    }

    /**
     * @param context Application Context.
     * @return the Best NetworkInfo, or null if there is no network connected
     */
    public static NetworkInfo getNetworkInfo(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only connected networks are considered. If none is connected, or the array is null, the
        // result is null.
        NetworkInfo[] nets = manager.getAllNetworkInfo();
        NetworkInfo bestResult = null;
        if (nets!=null)
        {
            for (NetworkInfo net:nets)
            {
                if (net.isConnected())
                {
                    NETWORK_TYPE type = getType(net.getType(), net.getSubtype());
                    // The comparison is strict, so on a tie the network listed first by the
                    // manager is kept. E.g. an LTE network (15) followed by wifi (16) ends with
                    // wifi.
                    if (bestResult==null || type.ordinal() >getType(bestResult.getType(), bestResult.getSubtype()).ordinal())
                        bestResult = net;
                }
            }
        }
        return bestResult;
    }
}
