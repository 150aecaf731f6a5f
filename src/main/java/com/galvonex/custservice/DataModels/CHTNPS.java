package com.galvonex.custservice.DataModels;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One NPS survey answer per login id (Realm model). CHTNPSViewer queries the fields by name: npsID, RatingDate,
 * SkipDate and isBypass.
 */
public class CHTNPS extends RealmObject {
    @PrimaryKey
    private String npsID;
    private String serviceName;
    private int score;
    private String userId;
    private boolean isBypass;
    private Date RatingDate;
    private Date SkipDate;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBypass(boolean bypass) {
        this.isBypass = bypass;
    }

    public void setRatingDate(Date ratingDate) {
        this.RatingDate = ratingDate;
    }

    public void setSkipDate(Date skipDate) {
        this.SkipDate = skipDate;
    }
}
