package com.elnotec.util;

import android.content.res.Resources;
import android.location.Address;
import android.view.View;
import android.widget.TextView;

import com.elnotec.data.DataEnums;

public class GUIUtil {

    /**
     * -1 means no text and hides the view.
     */
    public static void setTextView(TextView v, int textRid, Resources r) {
        String text = (textRid == -1 ? null : r.getString(textRid));

        GUIUtil.setTextView(v, text);
    }

    /**
     * null hides the view with GONE, so it takes no layout space. Any other text, even empty,
     * shows it.
     */
    public static void setTextView(TextView v, String text) {
        if (text != null) {
            v.setText(text);
            v.setVisibility(View.VISIBLE);

        } else {
            v.setVisibility(View.GONE);
        }
    }

    // return an array of two strings - line 1 and line 2
    public static String[] formatAddress(Address address, DataEnums.CountryConfig countryConfig) {
        // An entry stays null when address is null or that line is absent.
        String addressLines[] = {null, null};

        if (address != null) {
            addressLines[0] = address.getAddressLine(0);
            addressLines[1] = address.getAddressLine(1);

            if (countryConfig != DataEnums.CountryConfig.CHINA) {
                // strip the postal code from line 2
                String postalCode = address.getPostalCode();
                if (addressLines[1] != null && postalCode != null) {
                    // Removes every occurrence of the code but keeps the separators, e.g.
                    // "Springfield, IL 62701" becomes "Springfield, IL ".
                    addressLines[1] = addressLines[1].replace(postalCode, "");
                }
            }
        }

        return addressLines;
    }

    // get the identifier for a string from the string resource
    // isModelS is a boolean that tells us if we want to replace the X with an S
    public static int getStringResourceIdentifier (String nameOfKey, boolean isModelS, Resources resources) {
        // key name of the string resource, prefixed by model
        String name = (isModelS ? "model_s_" : "model_x_") + nameOfKey;
        // e.g. "greeting" with isModelS false looks up "model_x_greeting". getIdentifier returns 0
        // when no such string exists.
        return resources.getIdentifier(name, "string", "com.elnotec.tesla");
    }

}
