/*
 * Holds only a package-private list, errors, that starts empty and has no accessors.
 */
package com.galvonex.custservice.DataModels;

import java.util.ArrayList;

public class modelCHTVIPVipDetail {
    ArrayList<Object> errors = new ArrayList<>();
}
