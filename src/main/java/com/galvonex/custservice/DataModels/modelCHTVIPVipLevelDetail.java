/*
 * Holds only a package-private list, vipResultList, that starts empty and has no accessors.
 */
package com.galvonex.custservice.DataModels;

import java.util.ArrayList;

public class modelCHTVIPVipLevelDetail {
    ArrayList<Object>  vipResultList= new ArrayList<>();
}
