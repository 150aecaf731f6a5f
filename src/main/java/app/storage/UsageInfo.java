/*
 * Turns one usage JSON object into flat fields that a screen can read: flags for unlimited or
 * throttled service, plus used and limit figures for data, voice, SMS, timed plans, hotspot,
 * add-ons and transferred or received data. The constructor runs parseUsage once; every section is
 * optional, and a field whose section is absent keeps its initial value. The two getters then
 * combine the general-data figures, which by then already include the bonus amounts.
 */
package app.storage;

import com.galvonex.custservice.utils.utilitys;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UsageInfo {
    public boolean isThrottled = false;
    public boolean hasOverageBonus = false;
    public boolean hasAddOnOverage = false;
    public boolean unlimitedAction = false;
    public boolean unlimitedHotspot = false;
    public boolean unlimitedData = false;
    /**
     * Keeps this default text when the data section has no plan entry or the entry is null.
     */
    public String planName = "一般用量";

    /**
     * After parsing, basicGeneralUsage and basicGeneralLimit also hold the bonus usage and bonus
     * limit, so nothing else needs to add the bonus fields in again.
     */
    public Double basicGeneralUsage = 0.0;
    public Double basicGeneralLimit = 0.0;
    public Double bonusGeneralUsage = 0.0;
    public Double bonusGeneralLimit = 0.0;
    public Double addonGeneralUsage = 0.0;
    public Double addonGeneralLimit = 0.0;
    public Double extensionGeneralUsage = 0.0;
    public Double extensionGeneralLimit = 0.0;
    public Double basicWifiUsage = 0.0;
    public Double basicWifiLimit = 0.0;
    public Double basicOutNetUsage = 0.0;
    public Double basicOutNetLimit = 0.0;
    public Double basicVoiceUsage = 0.0;
    public Double basicVoiceLimit = 0.0;
    public Double basicInNetSmsUsage = 0.0;
    public Double basicInNetSmsLimit = 0.0;
    public Double basicOutNetSmsUsage = 0.0;
    public Double basicOutNetSmsLimit = 0.0;
    public Double timedPlanAvailable = 0.0;
    public Double timedPlanUsed = 0.0;
    public Double timedPlanRemaining = 0.0;
    /**
     * These flags start false and only parseUsage sets them true, based on whether the matching
     * usage is non-zero or the matching section is non-empty.
     */
    public boolean hasGeneralUsage = false;
    public boolean hasCallUsage = false;
    public boolean hasSmsUsage = false;
    public boolean hasUnbilledUsage = false;
    /**
     * Set true by any one of three cases: hotspot sharing is unlimited while data is not, the
     * hotspot limit is above 0, or timed hotspot time remains; nothing sets it back to false.
     */
    public boolean hasExtraQuota = false;
    public boolean canBuyHotspotBonus = false;
    public boolean hotspotShareUnlimited = false;
    public Double hotspotUsed = 0.0;
    public Double hotspotLimit = 0.0;
    public Double addOnUsed = 0.0;
    public Double addOnLimit = 0.0;
    public Double timedHotspotAvailable = 0.0;
    public Double timedHotspotUsed = 0.0;
    public Double timedHotspotRemaining = 0.0;
    public boolean hasTransferredFlow = false;
    public Double transferredAmount = 0.0;
    public Double transferLimit = 0.0;
    public Double receivedGiftUsed = 0.0;
    public Double receivedGiftLimit = 0.0;
    public boolean hasRechargeFlag = false;
    public boolean hasExtraFlag = false;

    /**
     * Parses when the object is built, so a parse exception from parseUsage escapes the
     * constructor and no object is created.
     */
    public UsageInfo(JSONObject json) {
        parseUsage(json);
    }

    // Sums each usage figure, each capped at its own limit.
    public Double getAvailableGeneralQuota() {
        // For example, basic 12 with limit 10 counts as 10, extension 1 with limit 2 counts as 1,
        // addon 0 counts as 0, and received 4 with limit 3 counts as 3, giving 14.
        Double basic = this.basicGeneralUsage;
        Double extension = this.extensionGeneralUsage;
        Double addon = this.addonGeneralUsage;
        Double received = this.receivedGiftUsed;
        if (basic > this.basicGeneralLimit) {
            basic = this.basicGeneralLimit;
        }

        if (this.extensionGeneralUsage > this.extensionGeneralLimit) {
            extension = this.extensionGeneralLimit;
        }

        if (this.addonGeneralUsage > this.addonGeneralLimit) {
            addon = this.addonGeneralLimit;
        }

        if (this.receivedGiftUsed > this.receivedGiftLimit) {
            received = this.receivedGiftLimit;
        }

        return basic + extension + addon + received;
    }

    /**
     * This limit total pairs with getAvailableGeneralQuota; with the limits in that example, 10 +
     * 2 + 0 + 3 gives 15.
     */
    public Double getTotalGeneralLimit() {
        return this.basicGeneralLimit + this.extensionGeneralLimit + this.addonGeneralLimit + this.receivedGiftLimit;
    }

    /**
     * addOnUsed, addOnLimit, receivedGiftUsed and receivedGiftLimit are added to rather than
     * assigned, so calling this again on the same object adds the new amounts on top of the ones
     * already there.
     */
    public final void parseUsage(JSONObject json) {
        // Boolean.valueOf gives true only for the text true in any letter case; any other value
        // gives false.
        if (json.containsKey("行動上網無限")) {
            this.unlimitedData = Boolean.valueOf(json.get("行動上網無限").toString());
        }

        if (json.containsKey("熱點分享無限")) {
            this.hotspotShareUnlimited = Boolean.valueOf(json.get("熱點分享無限").toString());
            // The data flag is read just above, so this check sees this JSON's value; if the data
            // key is missing, unlimitedData stays false and an unlimited hotspot alone sets
            // hasExtraQuota.
            if (!this.unlimitedData && this.hotspotShareUnlimited) {
                hasExtraQuota = true;
            }
        }

        if (json.containsKey("可加購熱點分享優惠")) {
            this.canBuyHotspotBonus = Boolean.valueOf(json.get("可加購熱點分享優惠").toString());
        }

        if (json.containsKey("降速上網中")) {
            this.isThrottled = Boolean.valueOf(json.get("降速上網中").toString());
        }

        JSONObject section;
        JSONArray array;
        if (json.containsKey("數據用量")) {
            section = (JSONObject) json.get("數據用量");
            if (section.containsKey("資費方案") && section.get("資費方案") != null) {
                this.planName = section.get("資費方案").toString();
            }

            // Each figure is the string that utilitys' parseDurationMinutes returns for the key,
            // with "0" passed as the default text; Double.parseDouble throws if that string is not
            // numeric, and outside the two timed sections nothing catches the error.
            this.basicGeneralUsage = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic一般時段用量", "0"));
            this.basicGeneralLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic一般時段用量上限", "0"));
            this.extensionGeneralUsage = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "extension一般時段用量", "0"));
            this.extensionGeneralLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "extension一般時段用量上限", "0"));
            this.bonusGeneralUsage = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "bonus一般時段用量", "0"));
            this.bonusGeneralLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "bonus一般時段用量上限", "0"));
            this.addonGeneralUsage = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "addon一般時段用量", "0"));
            this.addonGeneralLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "addon一般時段用量上限", "0"));
            // Merges the bonus into the basic figures, for example usage 3 + 2 becomes 5 and limit
            // 10 + 5 becomes 15, so hasGeneralUsage tests the combined usage.
            this.basicGeneralUsage += this.bonusGeneralUsage;
            this.basicGeneralLimit += this.bonusGeneralLimit;
            if (this.basicGeneralUsage != 0.0) {
                this.hasGeneralUsage = true;
            }
        }

        if (json.containsKey("語音用量")) {
            section = (JSONObject) json.get("語音用量");
            this.basicWifiUsage = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic網內用量", "0"));
            this.basicWifiLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic網內用量上限", "0"));
            this.basicOutNetUsage = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic網外用量", "0"));
            this.basicOutNetLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic網外用量上限", "0"));
            this.basicVoiceUsage = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic市話用量", "0"));
            this.basicVoiceLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic市話用量上限", "0"));
            if (this.basicWifiUsage != 0.0 || this.basicOutNetUsage != 0.0 || this.basicVoiceUsage != 0.0) {
                this.hasCallUsage = true;
            }
        }

        if (json.containsKey("簡訊用量")) {
            section = (JSONObject) json.get("簡訊用量");
            this.basicInNetSmsUsage = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic網內簡訊用量", "0"));
            this.basicInNetSmsLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic網內簡訊用量上限", "0"));
            this.basicOutNetSmsUsage = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic網外簡訊用量", "0"));
            this.basicOutNetSmsLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "basic網外簡訊用量上限", "0"));
            if (this.basicInNetSmsUsage != 0.0 || this.basicOutNetSmsUsage != 0.0) {
                this.hasSmsUsage = true;
            }
        }

        // Only whether the list is non-empty is recorded; its entries are not read.
        if (json.containsKey("其他未出帳用量")) {
            array = (JSONArray) json.get("其他未出帳用量");
            if (array.size() > 0) {
                this.hasUnbilledUsage = true;
            }
        }

        // A failure in either timed section is swallowed, so fields assigned before the failing
        // key keep their new values and the remaining ones stay at 0.0.
        try {
            if (json.containsKey("計時型上網")) {
                section = (JSONObject) json.get("計時型上網");
                this.timedPlanAvailable = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "可使用時間", "0.0"));
                this.timedPlanUsed = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "已使用時間", "0.0"));
                this.timedPlanRemaining = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "剩餘可使用時間", "0.0"));
            }
        } catch (Exception e) {
        }

        if (json.containsKey("熱點用量")) {
            JSONObject hotspot = (JSONObject) json.get("熱點用量");
            JSONObject entry;
            if (hotspot.containsKey("一般用量")) {
                entry = (JSONObject) hotspot.get("一般用量");
                this.hotspotUsed = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(entry, "已使用量", "0"));
                this.hotspotLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(entry, "用量上限", "0"));
                if (this.hotspotLimit > 0.0) {
                    this.hasExtraQuota = true;
                }
            }

            if (hotspot.containsKey("加購用量")) {
                array = (JSONArray) hotspot.get("加購用量");

                // Each add-on entry adds its used amount and limit to the running totals, so two
                // entries of 1 and 2 give addOnUsed 3.
                for (int i = 0; i < array.size(); ++i) {
                    entry = (JSONObject) array.get(i);
                    this.addOnUsed += Double.parseDouble(utilitys.getInstance().parseDurationMinutes(entry, "已使用量", "0"));
                    this.addOnLimit += Double.parseDouble(utilitys.getInstance().parseDurationMinutes(entry, "用量上限", "0"));
                }
            }
        }

        try {
            if (json.containsKey("計時型熱點")) {
                section = (JSONObject) json.get("計時型熱點");
                this.timedHotspotAvailable = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "可使用時間", "0.0"));
                this.timedHotspotUsed = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "已使用時間", "0.0"));
                this.timedHotspotRemaining = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "剩餘可使用時間", "0.0"));
                if (this.timedHotspotRemaining > 0.0) {
                    this.hasExtraQuota = true;
                }
            }
        } catch (Exception e) {
        }

        if (json.containsKey("流量轉贈")) {
            JSONObject transfer = (JSONObject) json.get("流量轉贈");
            if (transfer.containsKey("本期轉贈資訊")) {
                section = (JSONObject) transfer.get("本期轉贈資訊");
                this.transferredAmount = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "已轉贈量", "0"));
                this.transferLimit = Double.parseDouble(utilitys.getInstance().parseDurationMinutes(section, "流量上限", "0"));
            }

            // If the current-period block is missing, transferLimit stays 0.0 and
            // hasTransferredFlow stays false even though the transfer section exists.
            if (this.transferLimit > 0.0) {
                this.hasTransferredFlow = true;
            }
        }

        if (json.containsKey("受贈流量")) {
            array = (JSONArray) json.get("受贈流量");

            // Received gifts add up the same way; these totals feed the received term in
            // getAvailableGeneralQuota and getTotalGeneralLimit.
            for (int i = 0; i < array.size(); ++i) {
                JSONObject entry = (JSONObject) array.get(i);
                this.receivedGiftUsed += Double.parseDouble(utilitys.getInstance().parseDurationMinutes(entry, "已使用量", "0"));
                this.receivedGiftLimit += Double.parseDouble(utilitys.getInstance().parseDurationMinutes(entry, "用量上限", "0"));
            }
        }

        if (json.containsKey("優惠超額累積使用量資訊")) {
            this.hasOverageBonus = true;
            section = (JSONObject) json.get("優惠超額累積使用量資訊");
            if (section.containsKey("行動用量無限")) {
                this.unlimitedAction = Boolean.valueOf(section.get("行動用量無限").toString());
            }

            if (section.containsKey("熱點分享無限")) {
                this.unlimitedHotspot = Boolean.valueOf(section.get("熱點分享無限").toString());
            }
        }

        // Read after the bonus-overage section, so when both sections carry the same unlimited
        // key, the values from this section replace the earlier ones.
        if (json.containsKey("加購超額累積使用量資訊")) {
            this.hasAddOnOverage = true;
            section = (JSONObject) json.get("加購超額累積使用量資訊");
            if (section.containsKey("行動用量無限")) {
                this.unlimitedAction = Boolean.valueOf(section.get("行動用量無限").toString());
            }

            if (section.containsKey("熱點分享無限")) {
                this.unlimitedHotspot = Boolean.valueOf(section.get("熱點分享無限").toString());
            }
        }

    }
}
