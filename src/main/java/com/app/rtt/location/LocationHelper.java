/*
 * Builds the serving-cell string that LocationData carries, from the cells the TelephonyManager
 * reports.
 */
package com.app.rtt.location;

import android.content.Context;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import java.util.List;

public class LocationHelper {
    private final Context context;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /** The serving cell as "mcc,mnc,lac,cid", or "" when there is none or it may not be read. */
    public String createLbsInfo() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            List<CellInfo> cells = manager.getAllCellInfo();
            // The first registered GSM or LTE cell wins and other technologies are skipped. A null
            // list, no match, or a SecurityException when permission is missing all give "". For
            // LTE the tracking area code and cell identity take the lac and cid places, e.g.
            // "250,1,1234,56789".
            if (cells != null) for (CellInfo cell : cells) {
                if (cell.isRegistered() && cell instanceof CellInfoGsm) {
                    CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
                    return id.getMcc() + "," + id.getMnc() + "," + id.getLac() + "," + id.getCid();
                }
                if (cell.isRegistered() && cell instanceof CellInfoLte) {
                    CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                    return id.getMcc() + "," + id.getMnc() + "," + id.getTac() + "," + id.getCi();
                }
            }
        } catch (SecurityException e) {
            return "";
        }
        return "";
    }
}
